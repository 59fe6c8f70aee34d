/*
 * Draws one chat row as a rounded, bordered card in a lazy list. User rows are set in from the
 * start and tinted mint, and other rows are set in from the end on the plain surface colour. A
 * header pairs a glyph with a label, and below it an Android view from the surface's render
 * factory shows the row's payload.
 */
package eu.galvivo.creator.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
internal fun LazyItemScope.ItemContent(
    items: List<NexusChatRow>,
    colors: NexusColors,
    surface: NexusChatSurface,
    strings: NexusStrings,
    index: Int
) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val row = items[index]
        val shape = RoundedCornerShape(20.dp)
        // The outer padding comes before clip, so the indent sits outside the card and the 12.dp
        // inner padding sits inside the border. For example, a user row gets 32.dp start and 0.dp
        // end, and other rows get 0.dp start and 12.dp end.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(
                    start = if (row.user) 32.dp else 0.dp,
                    end = if (row.user) 0.dp else 12.dp
                )
                .clip(shape)
                .background(
                    if (row.user) {
                        colors.mint.copy(alpha = 0.075f)
                    } else {
                        colors.surface
                    }
                )
                .border(
                    1.dp,
                    if (row.user) {
                        colors.mint.copy(alpha = 0.23f)
                    } else {
                        colors.outline
                    },
                    shape
                )
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                NexusGlyph(
                    if (row.user) "account" else "home",
                    if (row.user) colors.blue else colors.mint,
                    Modifier.size(19.dp)
                )
                // The user label is picked by strings.t from three variants, and every other row
                // shows the fixed text "HIVE".
                NexusEyebrow(if (row.user) strings.t("JIJ", "YOU", "TY") else "HIVE", if (row.user) colors.blue else colors.mint)
            }
            // AndroidView runs its factory only when the view is first created. Keying on revision
            // throws that view away and builds a new one when the revision changes, so an updated
            // payload is shown instead of the old view.
            key(row.revision) {
                AndroidView(
                    factory = { surface.render.apply(row.payload) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
}
