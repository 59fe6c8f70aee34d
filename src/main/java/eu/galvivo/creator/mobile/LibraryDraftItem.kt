/*
 * Renders the draft at the given list index as DraftCardContent inside a NexusPanel, passing
 * colors and surface through.
 */
package eu.galvivo.creator.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun LazyItemScope.LibraryDraftItem(
    items: List<JSONObject>,
    colors: NexusColors,
    surface: NexusStudioSurface,
    index: Int,
) {
    val draft = items[index]
    NexusPanel(content = { DraftCardContent(draft, colors, surface) })
}
