package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdatesActivityTest {
    @Test
    public void opensWithStatusCheckAndHistory() {
        UpdatesActivity activity = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.updates_status).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.updates_check).getVisibility());
        assertTrue("built-in history entries", ((ViewGroup) activity.findViewById(R.id.updates_history)).getChildCount() > 0);
    }
}
