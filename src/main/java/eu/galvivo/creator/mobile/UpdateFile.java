/*
 * Checks and stores update APKs against a signed SHA-256 digest and size. limit maps the update
 * schema to a maximum size, and path builds the download path for a digest. copy streams the data
 * while hashing it and enforcing the size. verify runs the same check again over a file on disk,
 * and commit moves a finished temporary file into place. Any broken rule throws SecurityException.
 */
package eu.galvivo.creator.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class UpdateFile {
    /**
     * Maximum sizes per schema: v1 allows 16 MiB and v2 allows 80 MiB. bounds never accepts a
     * limit above LARGE_LIMIT.
     */
    static final long LEGACY_LIMIT = 16L * 1024 * 1024;
    static final long LARGE_LIMIT = 80L * 1024 * 1024;

    private UpdateFile() {}

    static long limit(String schema) {
        if ("hive.android.update/v1".equals(schema)) return LEGACY_LIMIT;
        if ("hive.android.update/v2".equals(schema)) return LARGE_LIMIT;
        throw new SecurityException("Unknown update schema");
    }

    static String path(String schema, String sha) {
        if (sha == null || !sha.matches("[a-f0-9]{64}")) throw new SecurityException("Invalid digest");
        // Called only for its check: an unknown schema throws here before any path is built.
        limit(schema);
        return ("hive.android.update/v1".equals(schema) ? "/v1" : "/v2") + "/mobile/updates/apk/" + sha;
    }

    /**
     * Requires 1 ≤ size ≤ limit ≤ LARGE_LIMIT. A zero or negative size fails, and so does a limit
     * raised above 80 MiB.
     */
    static void bounds(long size, long limit) {
        if (size < 1 || limit < 1 || limit > LARGE_LIMIT || size > limit) {
            throw new SecurityException("Invalid signed size");
        }
    }

    /**
     * Writes each byte as two lowercase hex digits. For example, the byte -85 is masked to 171,
     * then 171>>>4 = 10 gives 'a' and 171&15 = 11 gives 'b'.
     */
    static String hex(byte[] value) {
        char[] result = new char[value.length * 2];
        for (int index = 0; index < value.length; index++) {
            int part = value[index] & 0xff;
            result[index * 2] = "0123456789abcdef".charAt(part >>> 4);
            result[index * 2 + 1] = "0123456789abcdef".charAt(part & 0x0f);
        }
        return new String(result);
    }

    /**
     * The output receives each chunk before the final digest check. After a length or digest
     * mismatch, the bytes already written are still there, so the caller should write to a
     * temporary file and commit it only after copy returns.
     */
    static void copy(
            InputStream input, OutputStream output, long expected, String sha,
            long limit, Progress progress) throws IOException {
        bounds(expected, limit);
        if (sha == null || !sha.matches("[a-f0-9]{64}")) throw new SecurityException("Invalid digest");
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException error) { throw new AssertionError(error); }
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        // Interruption is checked once per chunk of up to 64 KiB. When the thread is interrupted,
        // the loop stops and the download ends with InterruptedIOException.
        while (!Thread.currentThread().isInterrupted()) {
            int read = input.read(buffer);
            if (read < 0) {
                // At end of stream, both the exact byte count and the lowercase hex digest must
                // match the signed values.
                if (total != expected || !hex(digest.digest()).equals(sha)) {
                    throw new SecurityException("Update length or digest mismatch");
                }
                return;
            }
            // A read into a non-empty buffer returns at least one byte or -1, so a result of zero
            // is treated as a broken stream.
            if (read == 0) throw new IOException("Empty read");
            total += read;
            // The size is checked while reading, so an oversized stream fails as soon as it passes
            // the signed size, not at the end.
            if (total > expected) throw new SecurityException("Update longer than signed size");
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
            if (progress != null) progress.bytes(total);
        }
        throw new InterruptedIOException("Download cancelled");
    }

    /**
     * Rejects a file that is not regular, has a different length or is a symbolic link, and then
     * rehashes it through copy.
     */
    static void verify(File file, long signedSize, String sha, long limit) throws IOException {
        bounds(signedSize, limit);
        if (!file.isFile() || file.length() != signedSize
                || Files.isSymbolicLink(file.toPath())) {
            throw new SecurityException("Invalid APK file");
        }
        try (InputStream input = new FileInputStream(file)) {
            // The output throws the data away, so copy only hashes and counts here.
            copy(input, new OutputStream() {
                @Override public void write(int ignored) {}
                @Override public void write(byte[] ignored, int offset, int length) {}
            }, signedSize, sha, limit, null);
        }
    }

    /**
     * ATOMIC_MOVE means the target is either fully replaced or left as it was. If the two paths
     * are not on the same filesystem, Files.move throws instead of copying.
     */
    static void commit(File temporary, File target) throws IOException {
        Files.move(temporary.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Receives the running byte total after each chunk, not the size of each chunk.
     */
    interface Progress { void bytes(long done); }
}
