package eu.galvivo.creator.mobile

import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import java.util.function.Consumer
import org.json.JSONObject

/**
 * Compose screens wrapped in plain Views for Java callers; every user action
 * is reported as a string to the given [Consumer].
 */
object NexusWorkspaceScreens {
    /**
     * Every screen is built through here, so each one gets the same theme and disposal strategy.
     */
    private fun host(
        activity: ComponentActivity,
        dark: Boolean,
        body: @Composable () -> Unit,
    ): View = ComposeView(activity).apply {
        // The composition is disposed when the view leaves the window, so state kept in it is lost
        // if the view is attached again.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        setContent {
            NexusTheme(dark, body)
        }
    }

    /**
     * Any theme other than "light", including empty or unknown values, gives the dark theme.
     */
    @JvmStatic
    fun home(
        activity: ComponentActivity, lang: String, theme: String,
        name: String, role: String, authenticated: Boolean, creator: Boolean,
        research: Boolean, documents: Boolean, media: Boolean, version: String,
        action: Consumer<String>,
    ): View = host(activity, theme != "light") {
        NexusHome(
            WorkspaceIdentity(name, role, authenticated, creator, research, documents, media, version),
            NexusStrings(lang),
        ) { action.accept(it) }
    }

    @JvmStatic
    fun studio(
        activity: ComponentActivity, lang: String, theme: String,
        snapshot: JSONObject, action: Consumer<String>,
    ): View {
        // The snapshot is read once when the view is created, not on each recomposition.
        val summary = MediaSummary.from(snapshot)
        return host(activity, theme != "light") {
            NexusStudio(summary, NexusStrings(lang)) { action.accept(it) }
        }
    }

    @JvmStatic
    fun account(
        activity: ComponentActivity, lang: String, theme: String,
        owner: String, name: String, role: String, creator: Boolean,
        media: Boolean, version: String, action: Consumer<String>,
    ): View = host(activity, theme != "light") {
        NexusAccount(
            owner,
            // Always authenticated; research and documents are off here.
            WorkspaceIdentity(name, role, true, creator, false, false, media, version),
            NexusStrings(lang),
        ) { action.accept(it) }
    }
}
