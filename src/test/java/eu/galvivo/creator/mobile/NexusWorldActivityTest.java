package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NexusWorldActivityTest {
    @Test
    public void opensOnTheWorldTabInTheGivenLanguage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NexusWorldActivity.class).putExtra("language", "en");
        NexusWorldActivity activity = Robolectric.buildActivity(NexusWorldActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        assertNotNull(text(root, "GLOBAL SIGNAL ATLAS"));
        assertNotNull(text(root, "◎ World"));
    }

    static TextView text(View view, String value) {
        if (view instanceof TextView && value.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), value);
                if (found != null) return found;
            }
        }
        return null;
    }
}
