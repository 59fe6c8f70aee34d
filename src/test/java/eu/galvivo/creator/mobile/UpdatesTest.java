/*
 * Robolectric tests of the update flow: UpdatesActivity's screen, MobileUpdater's check, manifest
 * and APK verification, UpdateFile's copy, the APK content provider, AppUpdateJob, and
 * MainActivity's foreground check. offer writes a zero-filled 64 KiB file and starts Stubs
 * offering it as version 36 with extra arguments appended; tests then open UpdatesActivity, which
 * checks on opening, and read its phase header and status line. Several tests change the offered
 * file after the offer to make the download fail a given rule, and check that the signed manifest
 * stays in the "hive-mobile" preferences under "pendingUpdate" while a rejected APK is removed.
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /** Runs the update stand-in offering a 64 KiB file as version 36, 1.3.3, plus the given options. */
    static Stubs offer(File apk, String... more) throws Exception {
        // 64 × 1024 = 65536 bytes; tests later rewrite this file to 65537 bytes or other content
        // to break the size or the hash.
        Files.write(apk.toPath(), new byte[64 * 1024]);
        String[] base = {"--update-apk", apk.getPath(), "--update-version", "36", "--update-name", "1.3.3",
            "--update-notes", "Faster sync", "--update-signer", UpdatePolicy.SIGNER};
        // copyOf extends base with nulls and arraycopy fills them, so every extra argument follows
        // the base ones in order.
        String[] args = java.util.Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, args, base.length, more.length);
        return Stubs.start(args);
    }

    static File apk() throws Exception { return File.createTempFile("offered-", ".apk"); }

    static UpdatesActivity open() throws Exception {
        UpdatesActivity activity = Robolectric.buildActivity(UpdatesActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), UpdatesActivity.class).putExtra("language", "en")).setup().get();
        WebShellTest.settle();
        return activity;
    }

    /**
     * The phase header is the first child of the status view's parent, so this breaks if the
     * layout reorders that group.
     */
    static String phase(UpdatesActivity activity) {
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.updates_status).getParent()).getChildAt(0)).getText().toString();
    }

    static String status(UpdatesActivity activity) { return ((TextView) activity.findViewById(R.id.updates_status)).getText().toString(); }

    @Test
    public void openingChecksAtOnceAndShowsTheStateAndHistory() throws Exception {
        // No Stubs run yet, so the check cannot connect and the phase says a connection is needed.
        UpdatesActivity down = open();
        assertEquals("● CONNECTION REQUIRED", phase(down));
        // Offering version 35 instead of 36 is expected to count as not newer.
        try (Stubs stubs = offer(apk(), "--update-version", "35")) {
            UpdatesActivity current = open();
            assertEquals("● LATEST STATUS", phase(current));
            assertEquals("No newer update found.", status(current));
        }
        try (Stubs stubs = offer(apk())) {
            UpdatesActivity newer = open();
            assertEquals("● UPDATE AVAILABLE", phase(newer));
            assertEquals("A new version is available.", status(newer));
            assertEquals(View.VISIBLE, newer.findViewById(R.id.updates_download).getVisibility());
            ViewGroup history = newer.findViewById(R.id.updates_history);
            ViewGroup remembered = (ViewGroup) history.getChildAt(0);
            assertEquals("HIVE Chat 1.3.3", ((TextView) remembered.getChildAt(0)).getText().toString());
            // The history holds 5 rows, the first being the offered 1.3.3.
            assertEquals(5, history.getChildCount());
            // Each click on a history row toggles its third child, the release notes, between
            // VISIBLE and GONE.
            remembered.performClick();
            assertEquals(View.VISIBLE, remembered.getChildAt(2).getVisibility());
            assertEquals("Faster sync", ((TextView) remembered.getChildAt(2)).getText().toString());
            remembered.performClick();
            assertEquals(View.GONE, remembered.getChildAt(2).getVisibility());
        }
        // An offer on channel v1 is still expected to show as available.
        try (Stubs stubs = offer(apk(), "--update-channel", "v1")) {
            assertEquals("● UPDATE AVAILABLE", phase(open()));
        }
    }

    @Test
    public void downloadChecksSizeAndHashAndEndsAtTheApkSignerCheck() throws Exception {
        File apk = apk();
        try (Stubs stubs = offer(apk)) {
            UpdatesActivity activity = open();
            // The file grows by one byte after the check, so the download no longer matches the
            // offered 65536 bytes.
            Files.write(apk.toPath(), new byte[64 * 1024 + 1]);
            activity.findViewById(R.id.updates_download).performClick();
            // The progress bar is read before settle, while the download is still running.
            ProgressBar progress = MainActivityTest.find(activity.getWindow().getDecorView(), ProgressBar.class);
            assertEquals(View.VISIBLE, progress.getVisibility());
            WebShellTest.settle();
            assertEquals("size", "Update rejected: the file or signature is invalid. Check again.", status(activity));
            // Same size, but the first byte is 1 instead of 0, so only the hash differs.
            byte[] other = new byte[64 * 1024];
            other[0] = 1;
            Files.write(apk.toPath(), other);
            activity.findViewById(R.id.updates_download).performClick();
            WebShellTest.settle();
            assertEquals("hash", "Update rejected: the file or signature is invalid. Check again.", status(activity));
            // Restores the original bytes so size and hash both match again.
            Files.write(apk.toPath(), new byte[64 * 1024]);
            activity.findViewById(R.id.updates_download).performClick();
            WebShellTest.settle();
            // Size and hash pass; the file is no APK signed by UpdatePolicy.SIGNER, so it stops there.
            assertEquals("signer", "Update rejected: the file or signature is invalid. Check again.", status(activity));
            // After the signer rejection, no .apk may remain in cache/updates apart from names
            // starting with "verified".
            assertEquals(0, new File(activity.getCacheDir(), "updates").listFiles(name -> name.getName().endsWith(".apk") && !name.getName().startsWith("verified")).length);
            assertNotNull("the manifest is kept", activity.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE).getString("pendingUpdate", null));
        }
    }

    @Test
    @Config(shadows = GatewayPin.class)
    public void whenThePublicServerFailsThePairedGatewayOffersTheUpdateAndItsDownloadEndsAtTheSignerCheck() throws Exception {
        // The public update path answers 503, so the offer can only come through the paired
        // gateway given by --gateway-code.
        try (Stubs stubs = offer(apk(), "--gateway-code", HiveCreatorActivityTest.CODE, "--fail", "/installatie/chat/v2/mobile/updates/latest:503:down")) {
            HiveCreatorActivityTest.paired();
            UpdatesActivity activity = open();
            assertEquals("● UPDATE AVAILABLE", phase(activity));
            activity.findViewById(R.id.updates_download).performClick();
            WebShellTest.settle();
            assertEquals("Update rejected: the file or signature is invalid. Check again.", status(activity));
        }
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        File apk = apk();
        try (Stubs stubs = offer(apk)) {
            UpdatesActivity activity = open();
            activity.findViewById(R.id.updates_download).performClick();
            // Cancel is found right after the download click, before settle, so it is pressed
            // while the download is in progress.
            View cancel = WebShellTest.text(activity, "Cancel");
            cancel.performClick();
            assertEquals("Download cancelled. You can try again.", status(activity));
            // After cancelling, the download button is visible again for a retry.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.updates_download).getVisibility());
        }
    }

    @Test
    public void installNeedsTheSystemPermissionAndARightlySignedApk() throws Exception {
        MobileUpdater updater = new MobileUpdater(RuntimeEnvironment.getApplication());
        // The test application has not been granted install permission, so this is false and the
        // settings intent is the way on.
        assertFalse(updater.installPermission());
        Intent screen = updater.permissionIntent();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screen.getAction());
        assertEquals("package:eu.galvivo.creator.mobile", screen.getDataString());
        File apk = apk();
        try (Stubs stubs = offer(apk)) {
            JSONObject manifest = updater.checkPublic();
            // The copy is named by the manifest's sha256 plus ".apk".
            File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), manifest.getString("sha256") + ".apk");
            Files.copy(apk.toPath(), copy.toPath());
            // The zero-filled file is not an APK signed by the expected signer, so both
            // verification and building the install intent throw.
            assertThrows(SecurityException.class, () -> updater.verifyAPK(copy, manifest));
            assertThrows(SecurityException.class, () -> updater.installIntent(copy, manifest));
        }
    }

    @Test
    public void automaticChoiceHelpAndWebsite() throws Exception {
        UpdatesActivity activity = open();
        JobScheduler jobs = activity.getSystemService(JobScheduler.class);
        // The first click turns automatic updates off and leaves no pending job; the second turns
        // them on again and schedules AppUpdates.JOB.
        activity.findViewById(R.id.updates_automatic).performClick();
        assertFalse(AppUpdates.enabled(activity));
        assertNull(jobs.getPendingJob(AppUpdates.JOB));
        activity.findViewById(R.id.updates_automatic).performClick();
        assertTrue(AppUpdates.enabled(activity));
        assertNotNull(jobs.getPendingJob(AppUpdates.JOB));
        WebShellTest.text(activity, "ⓘ  Connection help").performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        WebShellTest.text(activity, "Hive Chat on the website").performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://app-site.example/content/chat", site.getDataString());
    }

    @Test
    public void backgroundJobChecksAndDownloadsAndAReadyUpdateIsAnnounced() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = apk();
        try (Stubs stubs = offer(apk)) {
            AppUpdateJob job = Robolectric.buildService(AppUpdateJob.class).create().get();
            // Builds parameters carrying only the job id AppUpdates.JOB; the other arguments are
            // null, 0 or false.
            JobParameters parameters = new JobParameters(null, null, AppUpdates.JOB, null, null, null, 0, false, false, false, null, null, null);
            // onStartJob returning true means the work carries on off this thread, so the loop
            // polls up to 100 × 20 ms = 2 s for the job to finish.
            assertTrue(job.onStartJob(parameters));
            for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(20);
            assertTrue(shadowOf(job).getIsJobFinished());
            // The download ends at the signer check, so the job asks to be rescheduled while
            // keeping the pending manifest.
            assertTrue("the download stops at the signer check and asks again", shadowOf(job).getIsRescheduleNeeded());
            assertNotNull(context.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE).getString("pendingUpdate", null));
        }
        // Notifications are posted only after this permission is granted in the test application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Sets voiceLanguage to "en"; the notification title asserted below is English.
        context.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE).edit().putString("voiceLanguage", "en").apply();
        AppUpdates.notifyReady(context, new AppUpdates.Result(new JSONObject().put("versionName", "1.3.3"), apk));
        Notification notice = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(AppUpdates.NOTICE);
        assertEquals("hive-updates", notice.getChannelId());
        assertEquals("Hive Creator update ready", notice.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent targets UpdatesActivity.
        assertEquals(UpdatesActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void mainActivityChecksAndDownloadsInTheForeground() throws Exception {
        try (Stubs stubs = offer(apk())) {
            org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // Gives the activity window focus and advances the main looper by 2 s before settling;
            // afterwards the pending manifest must name version 1.3.3.
            controller.windowFocusChanged(true);
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            WebShellTest.settle();
            // The "{}" default makes a missing preference parse as empty JSON, so optString
            // returns "" and the assertion fails cleanly instead of throwing.
            JSONObject pending = new JSONObject(controller.get().getSharedPreferences("hive-mobile", Context.MODE_PRIVATE).getString("pendingUpdate", "{}"));
            assertEquals("1.3.3", pending.optString("versionName"));
        }
    }

    @Test
    public void apkProviderServesACommittedApkReadOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File updates = new File(context.getCacheDir(), "updates");
        updates.mkdirs();
        // A name of 64 hex characters plus ".apk", the same shape as a sha256-named update file.
        String name = "ab".repeat(32) + ".apk";
        Files.write(new File(updates, name).toPath(), new byte[]{1, 2, 3, 4});
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://eu.galvivo.creator.mobile.updates/apk/" + name);
        try (InputStream input = resolver.openInputStream(uri)) { assertEquals(4, input.readAllBytes().length); }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The display name is fixed whatever the file's hash name, and the size is the 4 bytes
            // written above.
            assertEquals("Hive-Creator-Mobile.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The provider refuses writing with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        // A name that is not 64 hex characters plus ".apk" is not served.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse("content://eu.galvivo.creator.mobile.updates/apk/other.apk")));
        // A well-formed name with no file behind it makes query return null.
        assertNull(resolver.query(Uri.parse("content://eu.galvivo.creator.mobile.updates/apk/" + "cd".repeat(32) + ".apk"), null, null, null, null));
    }

    @Test
    public void signedManifestsAreRefusedOnEveryBrokenRule() throws Exception {
        MobileUpdater updater = new MobileUpdater(RuntimeEnvironment.getApplication());
        try (Stubs stubs = offer(apk())) {
            // checkPublic returns the manifest with its signed text in "_signedPayload" and the
            // signature in "_signature".
            JSONObject good = updater.checkPublic();
            String payload = good.getString("_signedPayload");
            assertNotNull(updater.savedManifest(good));
            // The signature covers the payload plus a trailing space, so it does not match the
            // payload and must be refused.
            JSONObject forged = new JSONObject(good.toString()).put("_signature", stubs.updates.sign(payload + " "));
            assertThrows("bad signature", SecurityException.class, () -> updater.savedManifest(forged));
            JSONObject base = new JSONObject(payload);
            // far is 9 days ahead and past 60 seconds ago; both expiry values are expected to be
            // refused.
            String far = Instant.now().plus(Duration.ofDays(9)).toString(), past = Instant.now().minusSeconds(60).toString();
            // Each copy changes one field of the payload and is re-signed with a valid signature,
            // so any refusal comes from the rule on that field.
            JSONObject[] broken = {
                new JSONObject(payload).put("expiresAt", far),
                new JSONObject(payload).put("expiresAt", past),
                new JSONObject(payload).put("applicationId", "com.example.other"),
                new JSONObject(payload).put("path", "/v2/mobile/updates/apk/" + "0".repeat(64)),
                new JSONObject(payload).put("bytes", UpdateFile.LARGE_LIMIT + 1),
                new JSONObject(payload).put("signerSha256", "0".repeat(64)),
            };
            for (JSONObject manifest : broken) {
                String text = manifest.toString();
                // envelope builds the wrapper, and both signed fields are then set to the broken
                // text and its signature.
                assertThrows(text, SecurityException.class, () -> updater.savedManifest(stubs.updates.envelope(text)
                    .put("_signedPayload", text).put("_signature", stubs.updates.sign(text))));
            }
            // A validly signed manifest with versionCode 35 is not refused but returns null, as
            // the opening test treats 35 as not newer.
            String older = new JSONObject(payload).put("versionCode", 35).toString();
            assertNull("not newer", updater.savedManifest(new JSONObject().put("_signedPayload", older).put("_signature", stubs.updates.sign(older))));
            // The signed payload's size equals the 65536 bytes offer wrote.
            assertEquals(64 * 1024, base.getLong("bytes"));
        }
    }

    @Test
    public void copyRefusesAWrongHashOrSize() throws Exception {
        byte[] data = new byte[1000];
        // Lowercase hex SHA-256 of 1000 zero bytes, the value the first copy must match.
        String hash = UpdateFile.hex(java.security.MessageDigest.getInstance("SHA-256").digest(data));
        // Arguments: source, target, expected size, expected hash, size limit, and null for the
        // last one; matching size and hash complete without throwing.
        UpdateFile.copy(new java.io.ByteArrayInputStream(data), new java.io.ByteArrayOutputStream(), 1000, hash, UpdateFile.LEGACY_LIMIT, null);
        // Expecting 999 bytes while 1000 arrive must throw.
        assertThrows(Exception.class, () -> UpdateFile.copy(new java.io.ByteArrayInputStream(data), new java.io.ByteArrayOutputStream(), 999, hash, UpdateFile.LEGACY_LIMIT, null));
        assertThrows(Exception.class, () -> UpdateFile.copy(new java.io.ByteArrayInputStream(data), new java.io.ByteArrayOutputStream(), 1000, "0".repeat(64), UpdateFile.LEGACY_LIMIT, null));
    }
}
