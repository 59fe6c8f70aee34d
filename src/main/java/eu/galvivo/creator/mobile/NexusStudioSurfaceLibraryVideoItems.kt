package eu.galvivo.creator.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Item content for the library's videos: one video card per JSON entry.
internal fun NexusStudioSurfaceLibraryVideoItems(
    items: List<Any>,
    colors: NexusColors,
    surface: NexusStudioSurface,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val item = items[i] as JSONObject
    NexusPanel(
        content = { JobCardContent(item, colors, surface) },
    )
}
