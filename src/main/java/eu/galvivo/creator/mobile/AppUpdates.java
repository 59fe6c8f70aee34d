/*
 * Finds, downloads and announces app updates. It first uses a public update server through
 * MobileUpdater and, when that fails with anything other than a SecurityException, falls back to a
 * paired endpoint authenticated with the secret from SecretStore. The "hive-mobile" preferences
 * hold the pending manifest, the last check time and the last error for other screens to read. One
 * fair lock makes check and download exclusive. schedule registers AppUpdateJob, which calls check
 * and then notifyReady.
 */
package eu.galvivo.creator.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public final class AppUpdates {
    public static final int JOB = 48110;
    public static final int NOTICE = 48111;
    /**
     * 15 × 60 × 1,000 = 900,000 ms, the period schedule gives the background job.
     */
    public static final long BACKGROUND_INTERVAL = 15L * 60L * 1_000L;
    public static final long FOREGROUND_INTERVAL = 60L * 1_000L;
    /**
     * Held by check and download for their whole run, so two downloads never write the same cache
     * file at once.
     */
    private static final ReentrantLock updateLock = new ReentrantLock(true);

    private AppUpdates() { }

    /**
     * Either field may be null: no manifest means no update is known, and a manifest without an
     * apk means the file is not downloaded or verified yet.
     */
    public static final class Result {
        public final JSONObject manifest;
        public final File apk;

        Result(JSONObject manifest, File apk) {
            this.manifest = manifest;
            this.apk = apk;
        }
    }

    /**
     * Thrown when the update lock could not be acquired in time; carries no message.
     */
    public static final class Busy extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public static boolean enabled(Context context) {
        return context.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE)
            .getBoolean("automaticUpdates", true);
    }

    public static String version(Context context) {
        try {
            return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            // Any lookup failure yields a fixed placeholder text instead of an exception.
            return "onbekend";
        }
    }

    /**
     * Rebuilds the last known update from preferences without network access; the saved manifest
     * is checked again by savedManifest before use.
     */
    public static Result pending(Context context) throws Exception {
        String encoded = context.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE)
            .getString("pendingUpdate", "");
        if (encoded.isEmpty()) return new Result(null, null);
        MobileUpdater updater = new MobileUpdater(context);
        JSONObject manifest = updater.savedManifest(new JSONObject(encoded));
        // A saved manifest that no longer passes savedManifest is removed, so later calls return
        // an empty result immediately.
        if (manifest == null) {
            context.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE).edit()
                .remove("pendingUpdate").apply();
            return new Result(null, null);
        }
        // The cache file is named after the manifest's sha256 value, the same path the fallback
        // branch of check looks for.
        File apk = new File(new File(context.getCacheDir(), "updates"),
            manifest.getString("sha256") + ".apk");
        if (!apk.isFile()) return new Result(manifest, null);
        // The file is returned only after verifyAPK, and any exception from it reaches the caller.
        updater.verifyAPK(apk, manifest);
        return new Result(manifest, apk);
    }

    public static Result check(Context context, boolean download) throws Exception {
        // With download set, as in the background job, the lock is tried once without waiting; an
        // interactive check waits up to 60 seconds.
        boolean locked = download
            ? updateLock.tryLock()
            : updateLock.tryLock(60, TimeUnit.SECONDS);
        // Thrown before the try block, so a lock never taken is never unlocked and no error text
        // is stored.
        if (!locked) throw new Busy();
        try {
            SharedPreferences settings = context.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE);
            MobileUpdater updater = new MobileUpdater(context);
            try {
                JSONObject manifest;
                File apk = null;
                manifest = updater.checkPublic();
                if (manifest != null) {
                    // The manifest is stored before the download starts, so pending can still
                    // report it if the download then fails.
                    settings.edit().putString("pendingUpdate", manifest.toString()).apply();
                    if (download) apk = updater.downloadPublic(manifest);
                } else {
                    settings.edit().remove("pendingUpdate").apply();
                }
                // Reached only after the public path succeeded; records the time and clears any
                // earlier error text.
                settings.edit()
                    .putLong("updateCheckAt", System.currentTimeMillis())
                    .putString("updateError", "").apply();
                return new Result(manifest, apk);
            } catch (SecurityException rejected) {
                // Rethrown so a rejected public result never falls back to the paired endpoint;
                // the outer catch still records the error.
                throw rejected;
            } catch (Exception publicFailure) {
                String secret = new SecretStore(context).read();
                // Without a paired secret there is no fallback, and the public failure is kept as
                // the cause.
                if (secret.isEmpty()) {
                    throw new IOException("De openbare updateserver is niet bereikbaar. Probeer later opnieuw.",
                        publicFailure);
                }
                // The endpoint comes from preferences, with a built-in default when none was
                // saved.
                HiveHttp http = new HiveHttp(context, settings.getString("endpoint",
                    "https://192.168.68.107:8943"), secret);
                updater = new MobileUpdater(context);
                JSONObject manifest = updater.check(http);
                File apk = null;
                if (manifest != null) {
                    settings.edit().putString("pendingUpdate", manifest.toString()).apply();
                    if (download) {
                        apk = new File(new File(context.getCacheDir(), "updates"),
                            manifest.getString("sha256") + ".apk");
                        try {
                            // A cached file that already matches the manifest is reused; only when
                            // verifyAPK throws is the apk downloaded again.
                            updater.verifyAPK(apk, manifest);
                        } catch (Exception invalid) {
                            apk = updater.download(http, manifest);
                        }
                    }
                } else {
                    // No update on the paired endpoint also removes any update notification shown
                    // earlier.
                    settings.edit().remove("pendingUpdate").apply();
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(NOTICE);
                }
                settings.edit()
                    .putLong("updateCheckAt", System.currentTimeMillis())
                    .putString("updateError", "").apply();
                return new Result(manifest, apk);
            }
        } catch (Exception failure) {
            context.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE).edit()
                .putString("updateError", "Controle niet gelukt; controleer je verbinding en probeer opnieuw.")
                .apply();
            throw failure;
        } finally {
            updateLock.unlock();
        }
    }

    public static Result download(Context context, JSONObject candidate, WebsiteTransport.Progress progress)
            throws Exception {
        // Unlike check, always waits up to 60 seconds for the lock, even for a background caller.
        if (!updateLock.tryLock(60, TimeUnit.SECONDS)) throw new Busy();
        try {
            MobileUpdater updater = new MobileUpdater(context);
            JSONObject manifest = updater.savedManifest(candidate);
            // The candidate is checked again, so a manifest that has gone stale since it was shown
            // cannot be downloaded.
            if (manifest == null) throw new IllegalStateException("Update is niet meer beschikbaar");
            File apk;
            try {
                apk = updater.downloadPublic(manifest, progress);
            } catch (SecurityException rejected) {
                throw rejected;
            } catch (IOException publicFailure) {
                String secret = new SecretStore(context).read();
                if (secret.isEmpty()) {
                    throw new IOException("Openbare updateserver onbereikbaar; koppel HIVE-MIND of probeer later.",
                        publicFailure);
                }
                SharedPreferences settings = context.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE);
                apk = updater.download(new HiveHttp(context, settings.getString("endpoint",
                    "https://192.168.68.107:8943"), secret), manifest);
                // The fallback download gives no progress while it runs, so the full file length
                // is reported once at the end.
                if (progress != null) progress.bytes(apk.length());
            }
            // Stored only after a successful download; this method never writes the check time or
            // the error text.
            context.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE).edit()
                .putString("pendingUpdate", manifest.toString()).apply();
            return new Result(manifest, apk);
        } finally {
            updateLock.unlock();
        }
    }

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        // Turning automatic updates off also cancels an already scheduled job.
        if (!enabled(context)) {
            scheduler.cancel(JOB);
            return;
        }
        // An existing job is left alone, so calling this again does not reset its periodic timing.
        if (scheduler.getPendingJob(JOB) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB,
            new ComponentName(context, AppUpdateJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(BACKGROUND_INTERVAL)
            .setPersisted(true)
            .build());
    }

    public static void notifyReady(Context context, Result result) {
        // Only fires when an apk is actually ready; a manifest alone shows nothing.
        if (result.manifest == null || result.apk == null) return;
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!notifications.areNotificationsEnabled()) return;
        // From Android 13 on, posting also needs the runtime notification permission, and the
        // method returns quietly without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        NotificationChannel channel = new NotificationChannel("hive-updates",
            "Hive Chat-updates", NotificationManager.IMPORTANCE_DEFAULT);
        // Creating a channel that already exists does not change it, so this is repeated on every
        // call.
        notifications.createNotificationChannel(channel);
        Intent intent = new Intent(context, UpdatesActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, NOTICE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Reusing the NOTICE id replaces any earlier update notification, and setOnlyAlertOnce
        // keeps a replacement from alerting again.
        notifications.notify(NOTICE, new Notification.Builder(context, "hive-updates")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(AppLanguage.t(context, "Hive Creator-update klaar"))
            .setContentText(AppLanguage.t(context, "Versie ") + result.manifest.optString("versionName")
                + " · " + AppLanguage.t(context, "tik om te installeren"))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build());
    }
}
