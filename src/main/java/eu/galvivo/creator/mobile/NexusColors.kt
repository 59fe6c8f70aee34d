/*
 * Groups ten Compose colors into one immutable value, so palettes compare by field and vary via
 * copy.
 */
package eu.galvivo.creator.mobile

import androidx.compose.ui.graphics.Color

data class NexusColors(
    val canvas: Color,
    val surface: Color,
    val raised: Color,
    val outline: Color,
    val text: Color,
    val muted: Color,
    val mint: Color,
    val blue: Color,
    val purple: Color,
    val peach: Color,
)
