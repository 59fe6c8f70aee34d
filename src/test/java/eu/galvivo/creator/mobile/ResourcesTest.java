/*
 * Robolectric test that every field of every nested class of R resolves, through the application's
 * Resources, to an entry of the same name and type, and that app_name reads "Hive Creator".
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void everyIdOfRResolvesToTheResourceOfItsName() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // The R fields are static, so getInt takes null.
                int id = field.getInt(null);
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                // The type must equal the nested class name, e.g. a field of R.string resolves to
                // type "string".
                assertEquals(field.getName(), type.getSimpleName(), resources.getResourceTypeName(id));
                checked++;
            }
        }
        // Fixes the total number of R fields; adding or removing a resource needs this count
        // changed.
        assertEquals(33, checked);
        assertEquals("Hive Creator", resources.getString(R.string.app_name));
    }
}
