/*
 * Renders the audio job at the given list index by handing it to the surface's AudioCard.
 */
package eu.galvivo.creator.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun LazyItemScope.LibraryAudioItem(
    items: List<JSONObject>,
    surface: NexusStudioSurface,
    index: Int,
) {
    val job = items[index]
    with(surface) { AudioCard(job) }
}
