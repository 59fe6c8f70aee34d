/*
 * Checks with Robolectric that a freshly set-up MainActivity shows its navigation bar, chat tab
 * and updates view, and that its WebView has loaded the workspace address. The two find helpers
 * walk any view tree depth first, by type or by predicate, and the other test classes in this
 * package also use them.
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void freshStartShowsBarAndControlCentreAndLoadsWorkspace() {
        // setup() carries the activity through create, start and resume, so its views exist before
        // the lookups below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_navigation).getVisibility());
        assertNotNull(activity.findViewById(R.id.app_chat_tab));
        assertNotNull("control centre open", activity.findViewById(R.id.app_updates));
        // The WebView has no id to look up, so it is found by walking the decor view; its shadow
        // reports the last URL it was asked to load.
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        assertEquals("https://webchat.example/werkruimte", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Casts whatever the predicate search returns, and a null result casts to null, so callers get
     * null when no view of that type exists.
     */
    static <T extends View> T find(View view, Class<T> type) { return type.cast(find(view, type::isInstance)); }

    /** The first view, depth first, that matches. */
    static View find(View view, java.util.function.Predicate<View> match) {
        // The view is tested before its children, so a matching group is returned rather than a
        // matching child. A predicate that always returns false makes the walk visit every view
        // and return null, which NexusChatTest.texts relies on to collect text.
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
