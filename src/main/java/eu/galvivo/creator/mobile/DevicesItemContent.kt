/*
 * Draws one device row of a lazy list from the JSON object at index i of items, and compares the
 * device's "id" with surface.selected to decide the highlight. NexusRcRules.state picks the
 * accent: mint when the device is ready, peach otherwise. That accent tints the icon tile, the
 * glyph and the status line. A tap hands the device to DevicesSelectAction, which writes its id
 * into surface.selected.
 */
package eu.galvivo.creator.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class DevicesItemContent(
    private val items: List<JSONObject>,
    private val surface: NexusCommanderSurface,
    private val colors: NexusColors,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // i must be a valid index into items, because List.get throws IndexOutOfBoundsException
        // otherwise.
        val device = items[i]
        val selected = device.optString("id") == surface.selected
        // Only the exact state string "ready" counts as ready, so any other value, including an
        // unknown one, gets the peach accent.
        val ready = NexusRcRules.state(device) == "ready"
        val accent = if (ready) colors.mint else colors.peach
        // Selected rows get the raised background and a mint border at 65% alpha, while other rows
        // use the plain surface and outline colours. Clip and border share the same 17dp corners
        // so the outline follows the clipped shape.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(17.dp))
                .background(if (selected) colors.raised else colors.surface)
                .border(
                    1.dp,
                    if (selected) colors.mint.copy(alpha = 0.65f) else colors.outline,
                    RoundedCornerShape(17.dp),
                ).clickable(
                    role = Role.Button,
                    onClick =
                        remember(surface, device) {
                            // Keyed on surface and device, so the click handler is rebuilt only when
                            // one of them changes, not on every recomposition.
                            DevicesSelectAction(surface, device)
                        },
                ).heightIn(min = 66.dp)
                .padding(11.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon tile is tinted with the accent at 10% alpha behind the glyph, so ready and
            // not-ready devices differ at a glance.
            Box(
                Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(accent.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center,
            ) {
                NexusGlyph("rc", accent, Modifier.size(23.dp))
            }
            // weight(1f) gives the text column all the width left after the icon tile, which keeps
            // the checkmark at the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    surface.name(device),
                    color = colors.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The status line uses the accent colour, so its colour matches the ready or
                // not-ready tile.
                Text(surface.deviceStatus(device), color = accent, fontSize = 11.sp)
                // Platform and agent version, skipping blank or "null" values
                val caption =
                    listOf(device.optString("platform"), device.optString("agent_version"))
                        .filter { !it.isBlank() && it != "null" }
                        .joinToString(" / ")
                // If both values are filtered out, the joined caption is empty and the row shows
                // only the name and status lines.
                if (!caption.isBlank()) {
                    Text(
                        caption,
                        color = colors.muted,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The checkmark appears only on the selected row.
            if (selected) Text("✓", color = colors.mint, fontSize = 20.sp)
        }
    }
}
