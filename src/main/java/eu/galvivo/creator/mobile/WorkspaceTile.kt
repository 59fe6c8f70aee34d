/*
 * Holds one workspace tile's key, title, detail text and tint colour.
 */
package eu.galvivo.creator.mobile

import androidx.compose.ui.graphics.Color

data class WorkspaceTile(val key: String, val title: String, val detail: String, val tint: Color)
