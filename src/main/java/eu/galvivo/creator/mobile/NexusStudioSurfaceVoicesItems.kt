package eu.galvivo.creator.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Item content for the voices list: one panel per JSON entry.
internal fun NexusStudioSurfaceVoicesItems(
    items: List<Any>,
    colors: NexusColors,
    surface: NexusStudioSurface,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val voice = items[i] as JSONObject
    NexusPanel(
        content = NexusStudioSurfaceVoicesPanel(voice, colors, surface),
    )
}
