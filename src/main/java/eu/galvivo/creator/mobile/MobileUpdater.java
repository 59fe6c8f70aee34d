/*
 * Finds, downloads, verifies and prepares the install of signed app updates. Every manifest goes
 * through envelope, whether it comes from the public update site, from HiveHttp or from a saved
 * copy. envelope checks the payload signature against a bundled public key, drops versions that
 * are not newer than the installed one, and checks path, identity, size and expiry before
 * returning the manifest with the raw signed payload and signature attached. Download, verifyAPK
 * and installIntent all re-run that check from the attached fields through current, so edited
 * manifest fields are ignored. Downloads go to a temp file, are checked by hash and APK signer,
 * and are then committed as cache/updates/<sha256>.apk, the only location installIntent accepts.
 */
package eu.galvivo.creator.mobile;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONObject;

public final class MobileUpdater {
    /**
     * Root for public manifest and APK paths; manifest paths are appended to it directly.
     */
    private static final String BASE = "https://updates.example/installatie/chat";
    private final Context c;

    public MobileUpdater(Context context) { c = context; }

    /**
     * getLongVersionCode includes the major version bits and exists from API 28; older releases
     * only have the int versionCode.
     */
    private long version(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }

    private static byte[] readKey(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096]; int n;
        // The size check runs before each write, so the buffer never grows past 16 KiB.
        while ((n = input.read(buffer)) != -1) { if (out.size() + n > 16 * 1024) throw new IOException("Update key too large"); out.write(buffer, 0, n); }
        return out.toByteArray();
    }

    /**
     * Tries v2 first; a 404 falls back to v1 and other HTTP errors propagate, and a null v2 result
     * (no update) also leads to a v1 check.
     */
    public JSONObject checkPublic() throws Exception {
        try {
            JSONObject response = publicEnvelope("/v2/mobile/updates/latest");
            if (response != null) return response;
        } catch (WebsiteTransport.HttpStatus status) { if (status.code != 404) throw status; }
        return publicEnvelope("/v1/mobile/updates/latest");
    }

    private JSONObject publicEnvelope(String path) throws Exception {
        byte[] data = WebsiteTransport.read(BASE + path, 64 * 1024);
        JSONObject envelope = new JSONObject(new String(data, StandardCharsets.UTF_8));
        return envelope(envelope);
    }

    public JSONObject check(HiveHttp http) throws Exception {
        return envelope(http.request("GET", "/v1/mobile/updates/latest", null, null).json());
    }

    /**
     * Rebuilds an envelope from only the two fields envelope attached, so a saved manifest is
     * verified from scratch and its other fields play no part.
     */
    public JSONObject savedManifest(JSONObject saved) throws Exception {
        String payload = saved.getString("_signedPayload");
        String signature = saved.getString("_signature");
        return envelope(new JSONObject().put("available", true).put("payload", payload).put("signature", signature));
    }

    private JSONObject envelope(JSONObject envelope) throws Exception {
        // A missing or false available flag means no update and yields null.
        if (!envelope.optBoolean("available")) return null;
        String payload = envelope.getString("payload");
        String signature = envelope.getString("signature");
        String publicKey;
        try (InputStream key = c.getAssets().open("hive-update-public.pem")) {
            publicKey = new String(readKey(key), StandardCharsets.UTF_8);
        }
        // The payload is parsed only after this call returns, so the fields below are read from
        // the signed text.
        UpdatePolicy.signature(payload, signature, publicKey);
        JSONObject manifest = new JSONObject(payload);
        long current = version(c.getPackageManager().getPackageInfo(c.getPackageName(), 0));
        // An equal or lower versionCode returns null, which also makes a saved manifest raise "no
        // longer available" in current once the update is installed.
        if (manifest.getLong("versionCode") <= current) return null;
        String schema = manifest.getString("schema"), hash = manifest.getString("sha256");
        // The path must be exactly the one UpdateFile derives from schema and hash.
        if (!manifest.getString("path").equals(UpdateFile.path(schema, hash))) throw new SecurityException("Update path invalid");
        UpdatePolicy.identity(manifest.getString("applicationId"), manifest.getLong("versionCode"), current,
            manifest.getString("signerSha256"), hash, manifest.getLong("bytes"),
            Instant.parse(manifest.getString("expiresAt")).toEpochMilli(), System.currentTimeMillis(), UpdateFile.limit(schema));
        // Reached only after every check above has passed.
        UpdateHistory.remember(c, manifest);
        // Keeping the raw signed payload and signature lets savedManifest verify this manifest
        // again later.
        manifest.put("_signedPayload", payload);
        manifest.put("_signature", signature);
        return manifest;
    }

    private JSONObject current(JSONObject saved) throws Exception {
        JSONObject current = savedManifest(saved);
        if (current == null) throw new SecurityException("Update no longer available");
        return current;
    }

    public File downloadPublic(JSONObject manifest) throws Exception { return downloadPublic(manifest, null); }

    public File downloadPublic(JSONObject manifest, WebsiteTransport.Progress progress) throws Exception {
        // The path is taken from the freshly verified copy, not from the caller's manifest.
        JSONObject current = current(manifest);
        try (InputStream input = WebsiteTransport.open(BASE + current.getString("path"), null)) { return store(input, current, progress); }
    }

    public File download(HiveHttp http, JSONObject manifest) throws Exception {
        JSONObject current = current(manifest);
        // This channel only carries the v1 schema and loads the whole APK into memory; other
        // schemas must use downloadPublic.
        if (!"hive.android.update/v1".equals(current.getString("schema")))
            throw new IOException("Large updates require the public v2 channel");
        byte[] bytes = http.request("GET", current.getString("path"), null, null).bytes();
        try (ByteArrayInputStream input = new ByteArrayInputStream(bytes)) { return store(input, current, null); }
    }

    private File store(InputStream input, JSONObject manifest, WebsiteTransport.Progress progress) throws Exception {
        File dir = new File(c.getCacheDir(), "updates");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Update directory unavailable");
        long bytes = manifest.getLong("bytes"), limit = UpdateFile.limit(manifest.getString("schema"));
        String hash = manifest.getString("sha256");
        // Requires the expected size plus 4 MiB of headroom; a 30 MiB APK needs 34 MiB free.
        if (dir.getUsableSpace() < bytes + 4 * 1024 * 1024) throw new IOException("Insufficient update storage");
        File output = new File(dir, hash + ".apk");
        // The temp file lives in the same directory as the final file and is only committed after
        // verification.
        File temporary = File.createTempFile("verified-download-", ".apk", dir);
        try {
            try (FileOutputStream file = new FileOutputStream(temporary)) {
                // copy is given the expected size, hash and schema limit; the Progress is adapted
                // to a callback only when one was passed.
                UpdateFile.copy(input, file, bytes, hash, limit, progress == null ? null : progress::bytes);
                // Syncing forces the bytes to disk before verifyFile reads the file back.
                file.getFD().sync();
            }
            verifyFile(temporary, manifest);
            UpdateFile.commit(temporary, output);
            return output;
        } finally { if (temporary.exists() && !temporary.delete()) temporary.deleteOnExit(); }
    }

    public void verifyAPK(File file, JSONObject manifest) throws Exception { verifyFile(file, current(manifest)); }

    /**
     * Checks size and hash first, then requires exactly one APK signer and passes the archive's
     * own package name, version and signer digest through UpdatePolicy, then requires the version
     * to equal the manifest's.
     */
    private void verifyFile(File file, JSONObject manifest) throws Exception {
        long size = manifest.getLong("bytes"), limit = UpdateFile.limit(manifest.getString("schema"));
        UpdateFile.verify(file, size, manifest.getString("sha256"), limit);
        PackageManager pm = c.getPackageManager();
        // GET_SIGNING_CERTIFICATES and signingInfo exist from API 28; older releases use the
        // signatures array.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags), current = pm.getPackageInfo(c.getPackageName(), 0);
        if (archive == null) throw new SecurityException("APK not readable");
        Signature[] signers;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (archive.signingInfo == null || archive.signingInfo.hasMultipleSigners()) throw new SecurityException("APK signer missing");
            signers = archive.signingInfo.getApkContentsSigners();
        } else signers = archive.signatures;
        if (signers == null || signers.length != 1) throw new SecurityException("APK signer missing");
        UpdatePolicy.identity(archive.packageName, version(archive), version(current), ClientPolicy.sha256(signers[0].toByteArray()),
            manifest.getString("sha256"), size, Instant.parse(manifest.getString("expiresAt")).toEpochMilli(),
            System.currentTimeMillis(), limit);
        if (version(archive) != manifest.getLong("versionCode")) throw new SecurityException("APK version mismatch");
    }

    public boolean installPermission() { return c.getPackageManager().canRequestPackageInstalls(); }
    public Intent permissionIntent() { return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + c.getPackageName())); }

    public Intent installIntent(File file, JSONObject manifest) throws Exception {
        JSONObject current = current(manifest);
        // The name must be <sha256>.apk and the canonical parent must be cache/updates, so a path
        // that reaches the file through links or ".." segments is rejected.
        if (!file.getName().equals(current.getString("sha256") + ".apk") || !file.getCanonicalFile().getParentFile().equals(new File(c.getCacheDir(), "updates").getCanonicalFile()))
            throw new SecurityException("Invalid update path");
        verifyFile(file, current);
        // A content URI under the <package>.updates authority; the read-grant flag together with
        // ClipData passes read access to the installer.
        Uri uri = Uri.parse("content://" + c.getPackageName() + ".updates/apk/" + file.getName());
        Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.setClipData(ClipData.newRawUri("Hive update", uri));
        return install;
    }
}
