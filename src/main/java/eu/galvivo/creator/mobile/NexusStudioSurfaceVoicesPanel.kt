/*
 * Builds the body of one voice panel as a ColumnScope lambda. It shows the voice's name, or ORBIT
 * when the name key is absent, then a status line whose text and flag both come from the consent
 * boolean.
 */
package eu.galvivo.creator.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Panel body for one voice: its name and whether consent was recorded.
internal fun NexusStudioSurfaceVoicesPanel(
    voice: JSONObject,
    colors: NexusColors,
    surface: NexusStudioSurface,
): @Composable ColumnScope.() -> Unit = {
    Text(
        text = voice.optString("name", "ORBIT"),
        color = colors.text,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
    NexusStatus(
        if (voice.optBoolean("consent")) {
            surface.tr("Toestemming vastgelegd", "Authorization recorded", "Zgoda zapisana")
        } else {
            // optBoolean gives false for a missing consent key, so such a voice lands in this
            // branch and its status flag is false.
            surface.tr("Toestemming niet bevestigd", "Authorization not confirmed", "Brak potwierdzenia zgody")
        },
        voice.optBoolean("consent"),
    )
}
