package eu.galvivo.creator.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class CaptureProvider extends ContentProvider {
    /**
     * Requires one of five prefixes, a lowercase hex 8-4-4-4-12 group and .jpg or .mp4, for
     * example photo-0123abcd-0000-4fff-8aaa-0123456789ab.jpg; null, uppercase hex and other
     * suffixes fail.
     */
    public static boolean validName(String name) {
        return name != null && name.matches("(?:capture|photo|video|frames|preview)-[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\.(?:jpg|mp4)");
    }

    public static File directory(Context context) {
        return new File(context.getCacheDir(), "camera-captures");
    }

    public static Uri uri(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".captures")
            .appendPath("media").appendPath(file.getName()).build();
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        // Requires the content scheme, this app's .captures authority, no query or fragment, and a
        // valid name. The encoded path must be exactly /media/ plus that name, which rules out
        // extra segments and percent-encoded characters.
        if (getContext() == null || uri == null || !"content".equals(uri.getScheme())
            || !(getContext().getPackageName() + ".captures").equals(uri.getAuthority())
            || uri.getQuery() != null
            || uri.getFragment() != null
            || !validName(uri.getLastPathSegment())
            || !("/media/" + uri.getLastPathSegment()).equals(uri.getEncodedPath())) {
            throw new FileNotFoundException("Unknown capture");
        }
        File root = directory(getContext());
        File candidate = new File(root, uri.getLastPathSegment());
        try {
            // A missing file, a non-regular file, or a canonical parent other than the canonical
            // folder (as when a link leads elsewhere) are all reported like an unknown capture.
            if (!candidate.isFile() || !candidate.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())) {
                throw new FileNotFoundException("Capture unavailable");
            }
            return candidate;
        } catch (IOException cause) {
            throw new FileNotFoundException("Capture unavailable");
        }
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = resolve(uri);
        int flags;
        // w and wt both truncate, and so does rwt; append and any other mode are refused.
        switch (mode) {
            case "r":
                flags = ParcelFileDescriptor.MODE_READ_ONLY;
                break;
            case "w":
            case "wt":
                flags = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE;
                break;
            case "rw":
                flags = ParcelFileDescriptor.MODE_READ_WRITE;
                break;
            case "rwt":
                flags = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE;
                break;
            default:
                throw new FileNotFoundException("Unsupported access");
        }
        return ParcelFileDescriptor.open(file, flags);
    }

    /**
     * Decided by suffix alone: .mp4 gives video/mp4, and the only other allowed suffix, .jpg,
     * gives image/jpeg; an unresolvable Uri gives null.
     */
    @Override public String getType(Uri uri) {
        try {
            return resolve(uri).getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        } catch (FileNotFoundException cause) {
            return null;
        }
    }

    /**
     * Selection, arguments and order are ignored; the single row describes the resolved file. Only
     * display name and size get values, and any other requested column stays null.
     */
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        try {
            File file = resolve(uri);
            if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; ++i) {
                row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName()
                    : OpenableColumns.SIZE.equals(columns[i]) ? Long.valueOf(file.length()) : null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException cause) {
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
