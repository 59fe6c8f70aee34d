/*
 * Jumps the list to its first item, without animation, when the list, the surface rows or a stream
 * has content.
 */
package eu.galvivo.creator.mobile

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState, surface: NexusChatSurface) {
    if (
        listState.layoutInfo.totalItemsCount > 0 ||
        surface.rows.isNotEmpty() ||
        surface.streaming
    ) {
        listState.scrollToItem(0)
    }
}
