/*
 * Checks the capture provider end to end through the app's ContentResolver: a file written into
 * CaptureProvider's directory is served at the URI CaptureProvider.uri gives, with its bytes, JPEG
 * type, name and size. URIs that differ from it are refused for both query and read, and writes
 * are refused outright.
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureProviderTest {
    @Test
    public void servesCapturesByTheirUriAndRefusesAnythingElse() throws Exception {
        File directory = CaptureProvider.directory(RuntimeEnvironment.getApplication());
        directory.mkdirs();
        // The three bytes written here are what the read length and the SIZE column are checked
        // against.
        File photo = new File(directory, "photo-0a1b2c3d-0000-4000-8000-00aa11bb22cc.jpg");
        Files.write(photo.toPath(), new byte[]{9, 8, 7});
        Uri uri = CaptureProvider.uri(RuntimeEnvironment.getApplication(), photo);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (InputStream input = resolver.openInputStream(uri)) { assertEquals(3, input.readAllBytes().length); }
        assertEquals("image/jpeg", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(photo.getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The missing URI differs from the written name only in its last character, the bad name
        // doesn't follow the photo naming at all, and the extra one is the served URI plus a
        // query, so each refusal isolates one rule.
        Uri missing = Uri.parse("content://eu.galvivo.creator.mobile.captures/media/photo-0a1b2c3d-0000-4000-8000-00aa11bb22cd.jpg");
        Uri badName = Uri.parse("content://eu.galvivo.creator.mobile.captures/media/secret.txt");
        Uri extra = Uri.parse(uri + "?x=1");
        for (Uri refused : new Uri[]{missing, badName, extra}) {
            assertNull(resolver.query(refused, null, null, null, null));
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(refused));
        }
        // Even the served URI must fail when opened with mode "x", and insert and delete must
        // throw rather than change anything.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "x"));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }
}
