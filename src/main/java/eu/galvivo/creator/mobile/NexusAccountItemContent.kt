/*
 * Draws one account list row, found by index in the list held since construction, with text colors
 * taken from the given palette.
 */
package eu.galvivo.creator.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Row content of the account list: a panel with the entry's title and, when present, its detail line. */
internal class NexusAccountItemContent(
    private val items: List<AccountEntry>,
    private val colors: NexusColors,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the held list, or the lookup throws.
        val entry = items[index]
        NexusPanel {
            Text(
                entry.title,
                color = colors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            // A blank detail, including one of only whitespace, skips the second line, so the
            // panel shows just the title.
            if (entry.detail.isNotBlank()) {
                Text(
                    entry.detail,
                    color = colors.muted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
