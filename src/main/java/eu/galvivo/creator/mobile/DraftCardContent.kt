/*
 * Lays out a JSON draft's summary lines in the caller's column, ending with a button that opens
 * its montage.
 */
package eu.galvivo.creator.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// The draft card of the studio library: name, scenes, duration and revision, and Edit.
@Composable
internal fun ColumnScope.DraftCardContent(
    draft: JSONObject,
    colors: NexusColors,
    surface: NexusStudioSurface,
) {
    Text(
        text = draft.optString("name", "HIVE"),
        color = colors.text,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold
    )
    val scenes = surface.catalog.scenes(draft)
    // Counts the raw scenes array, or 0 when it is missing, whatever the catalog resolved.
    Text(
        text = "${draft.optJSONArray("scenes")?.length() ?: 0} ${surface.tr("scènes", "scenes", "sceny")} / ${surface.aspectName(draft.optString("aspect"))}",
        color = colors.muted,
        fontSize = 12.sp
    )
    // This line appears only when the catalog returns scenes; it sums each scene's track duration,
    // so tracks of 3 and 5 pass 8 to surface.duration.
    scenes?.let {
        val duration = it.sumOf { scene -> scene.track.duration }
        Text(
            text = "${surface.duration(duration)} / r${draft.optInt("revision", 0)}",
            color = colors.mint,
            fontSize = 12.sp
        )
    }

    // The host receives "montage:" followed by the draft's id field.
    NexusSecondary(
        label = surface.tr("Montage bewerken", "Edit montage", "Edytuj montaz"),
        onClick = { surface.host.open("montage:" + draft.optString("id")) },
        modifier = Modifier.fillMaxWidth()
    )
}
