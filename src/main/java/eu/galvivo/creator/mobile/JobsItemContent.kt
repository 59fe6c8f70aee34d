/*
 * Renders one job of the lazy jobs list as a tappable rounded card built from a JSONObject. The
 * invoke operator takes the entry at index, reads its state once, and shows the title, a status
 * row with a percentage, a progress bar only for non-terminal states, and the tool name when
 * present. The status label and the tap action go through the shared surface, while progress and
 * terminal checks go through NexusRcRules.
 */
package eu.galvivo.creator.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Card for one job in the jobs list: title, status, progress and tool.
 */
internal class JobsItemContent(
    private val items: List<Any>,
    private val colors: NexusColors,
    private val surface: NexusCommanderSurface,
) {
    /**
     * index must lie within items and the entry there must be a JSONObject, or the lookup or the
     * cast throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val job = items[index] as JSONObject
        val state = job.optString("state")
        // clip comes before background and clickable so the fill and the ripple keep the 18 dp
        // corners; the click lambda is remembered per surface and job object.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(colors.surface)
                .border(1.dp, colors.outline, RoundedCornerShape(18.dp))
                .clickable(role = Role.Button, onClick = remember(surface, job) { { surface.openJob(job) } })
                .padding(14.dp),
        ) {
            Text(
                job.optString("title", "ACME"),
                color = colors.text,
                fontWeight = FontWeight.Medium,
                fontSize = 16.sp,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the exact state "completed" sets the second flag.
                NexusStatus(surface.jobStatus(state), state == "completed")
                Spacer(Modifier.weight(1f))
                Text(
                    "${NexusRcRules.progress(job)}%",
                    color = colors.mint,
                    fontSize = 12.sp,
                )
            }
            if (!NexusRcRules.terminal(state)) {
                // The percentage divided by 100f gives the 0 to 1 fraction, for example 45 becomes
                // 0.45.
                LinearProgressIndicator(
                    progress = remember(job) { JobsProgressFraction(job) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // A blank or absent tool value hides this line.
            if (job.optString("tool").isNotBlank()) {
                Text(
                    job.optString("tool"),
                    color = colors.muted,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
