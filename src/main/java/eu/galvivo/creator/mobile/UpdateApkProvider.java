/*
 * Serves downloaded update APKs from the app cache to other apps as read-only streams, addressed
 * only by a content URI. Every entry point that touches a file first checks the URI with file(),
 * which allows only this app's ".updates" authority and the path "/apk/<64 hex>.apk". query
 * returns a fixed display name and the file size, and all write operations are refused.
 */
package eu.galvivo.creator.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Read-only stream provider. The installer gets access, not a filesystem path. */
public final class UpdateApkProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Three checks must all pass: the authority, the hash-shaped file name, and a path made of
        // that name under "/apk/" with nothing else. Extra segments, or a name with other
        // characters, give "not found" before any file is looked up.
        if (getContext() == null || !uri.getAuthority().equals(getContext().getPackageName() + ".updates")
                || name == null || !name.matches("[a-f0-9]{64}\\.apk")
                || !uri.getPath().equals("/apk/" + name)) throw new FileNotFoundException("Onbekende update");
        // The accepted name is resolved only under cacheDir/updates, and a name that matches but
        // has no regular file there is reported as missing.
        File file = new File(new File(getContext().getCacheDir(), "updates"), name);
        if (!file.isFile()) throw new FileNotFoundException("Update ontbreekt");
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", including "rw" or "w", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Update is alleen-lezen");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String sort) {
        try {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The display name is the same for every update, and the size is read from the cached
            // file.
            cursor.addRow(new Object[]{"Hive-Creator-Mobile.apk", file.length()});
            return cursor;
        } catch (FileNotFoundException ignored) {
            // An invalid or missing URI gives a null cursor, not an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
