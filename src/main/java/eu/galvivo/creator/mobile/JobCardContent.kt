/*
 * Lays out a video job card in a column: a header with a video glyph and the aspect label, the
 * caption, the surface's progress view, then watch and save buttons once the job is ready. Values
 * come from the job JSON, and the button actions are passed to the surface.
 */
package eu.galvivo.creator.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun ColumnScope.JobCardContent(
    job: JSONObject,
    colors: NexusColors,
    surface: NexusStudioSurface,
) {
    val id = job.optString("id")
    // Both buttons use this one path built from the job id, so watching and saving reach the same
    // endpoint.
    val downloadPath = "/hive-media-api/videos/$id/download"
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        NexusGlyph("video", colors.purple, Modifier.size(25.dp))
        Text("Video / ${surface.aspectName(job.optString("aspect"))}", color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
    // The caption is cut to at most 260 characters; shorter captions show unchanged.
    Text(job.optString("caption").take(260), color = colors.muted, fontSize = 13.sp)
    surface.Progress(job)
    // Playback and download are only offered once the render is finished
    if (job.optString("status") == "ready") {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            NexusSecondary(surface.tr("Bekijken", "Watch", "Obejrzyj"), { surface.openVideo(downloadPath) }, Modifier.weight(1f))
            NexusSecondary(surface.tr("MP4 opslaan", "Save MP4", "Zapisz MP4"), { surface.saveVideo(downloadPath, id) }, Modifier.weight(1f))
        }
    }
}
