/*
 * Defines a dark and a light palette and a set of Compose building blocks that draw with them.
 * NexusTheme picks a palette from one flag, maps it into a Material 3 color scheme and also
 * publishes it through LocalNexusColors. Every other composable here reads its colors from that
 * local rather than taking them as arguments. NexusGlyph draws line icons chosen by a string key,
 * and NexusCore draws a decorative hexagon emblem. NexusTileGrid splits WorkspaceTile items into
 * responsive rows of NexusTile cards and passes each tapped tile's key to one callback.
 */
package eu.galvivo.creator.mobile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The palette is passed by position, so the order must follow the NexusColors constructor;
 * swapping two entries still compiles but swaps their roles everywhere. This palette is also the
 * fallback for LocalNexusColors.
 */
private val darkNexus = NexusColors(
    Color(0xFF080F1A),
    Color(0xFF101D2D),
    Color(0xFF18283D),
    Color(0xFF304158),
    Color(0xFFF0F5FC),
    Color(0xFFA8B9CC),
    Color(0xFF87F3D0),
    Color(0xFF91B7FF),
    Color(0xFFCFB4FF),
    Color(0xFFFFC5A3)
)

/**
 * Uses the same positional order as darkNexus; only the values differ.
 */
private val lightNexus = NexusColors(
    Color(0xFFF4F7FA),
    Color.White,
    Color(0xFFE9EFF7),
    Color(0xFFD4DDE8),
    Color(0xFF122439),
    Color(0xFF52657B),
    Color(0xFF146C5A),
    Color(0xFF3058A4),
    Color(0xFF714B99),
    Color(0xFFA14D2C)
)

/**
 * A static local does not track its readers, so a new value recomposes the whole provided subtree;
 * here it changes only when the dark flag flips. Because the default is darkNexus, composables
 * used outside NexusTheme render with dark colors instead of failing.
 */
val LocalNexusColors: ProvidableCompositionLocal<NexusColors> = staticCompositionLocalOf { darkNexus }

@Composable
fun NexusTheme(dark: Boolean, content: @Composable () -> Unit) {
    // The Material scheme and the custom palette both come from this one flag, so Material widgets
    // and the custom composables always agree on light or dark.
    val nexus = if (dark) darkNexus else lightNexus
    val scheme = if (dark) {
        darkColorScheme(
            primary = nexus.mint, onPrimary = nexus.canvas,
            secondary = nexus.blue, background = nexus.canvas,
            onBackground = nexus.text, surface = nexus.surface, onSurface = nexus.text,
            outline = nexus.outline
        )
    } else {
        // Unlike the dark branch, which sets onPrimary to the canvas color, the light branch puts
        // white text on the primary color. Scheme roles not listed here keep Material's defaults.
        lightColorScheme(
            primary = nexus.mint, onPrimary = Color.White,
            secondary = nexus.blue, background = nexus.canvas,
            onBackground = nexus.text, surface = nexus.surface, onSurface = nexus.text,
            outline = nexus.outline
        )
    }
    // The provider wraps MaterialTheme, so content can read both the Material scheme and
    // LocalNexusColors.
    CompositionLocalProvider(LocalNexusColors provides nexus) {
        MaterialTheme(colorScheme = scheme, typography = Typography(), content = content)
    }
}

@Composable
fun NexusEyebrow(text: String, color: Color = LocalNexusColors.current.mint) {
    Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.7.sp)
}

@Composable
fun NexusSection(title: String, subtitle: String? = null) {
    val colors = LocalNexusColors.current
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(title, color = colors.text, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
        // With a null subtitle, only the title is emitted, so the 3.dp spacing never leaves a gap.
        if (subtitle != null) {
            Text(subtitle, color = colors.muted, fontSize = 12.sp, lineHeight = 17.sp)
        }
    }
}

@Composable
fun NexusPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val colors = LocalNexusColors.current
    // Clip runs before background so the fill follows the rounded corners, and the border comes
    // next so it sits on the clipped edge. Padding comes last so content is inset inside the
    // border. The caller's modifier is applied first and so acts outside the frame.
    Column(
        modifier = modifier.clip(RoundedCornerShape(22.dp)).background(colors.surface)
            .border(1.dp, colors.outline, RoundedCornerShape(22.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content
    )
}

@Composable
fun NexusPrimary(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The 48.dp minimum height keeps a standard touch target; fill and text colors come from the
    // Material scheme's primary roles.
    Button(
        onClick = onClick, modifier = modifier.heightIn(min = 48.dp),
        shape = RoundedCornerShape(15.dp), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp)
    ) {
        Text(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun NexusSecondary(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick = onClick, modifier = modifier.heightIn(min = 48.dp),
        shape = RoundedCornerShape(14.dp), border = ButtonDefaults.outlinedButtonBorder(enabled = true)
    ) {
        Text(label, fontSize = 13.sp)
    }
}

@Composable
fun NexusStatus(text: String, positive: Boolean = true) {
    val colors = LocalNexusColors.current
    // A status that is not positive switches every part of the chip to peach. The pill uses 9%
    // alpha of the tone, while the dot and text use the full tone.
    val tone = if (positive) colors.mint else colors.peach
    Row(
        modifier = Modifier.clip(RoundedCornerShape(50)).background(tone.copy(alpha = 0.09f))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 50 percent corner on a 6.dp square turns it into a circle.
        Box(modifier = Modifier.size(6.dp).clip(RoundedCornerShape(50)).background(tone))
        Text(text, color = tone, fontSize = 10.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun NexusGlyph(kind: String, tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Glyphs are drawn on a 24x24 grid scaled to the canvas size
        val sx = size.width / 24f
        val sy = size.height / 24f
        // Maps a point on the 24-unit grid to canvas pixels. Lines are 2 units thick, while
        // rectangles and rings use a 1.7-unit stroke.
        fun p(x: Float, y: Float) = androidx.compose.ui.geometry.Offset(x * sx, y * sy)
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(
            tint, p(x1, y1), p(x2, y2), sx * 2f, cap = androidx.compose.ui.graphics.StrokeCap.Round
        )
        fun rect(x: Float, y: Float, w: Float, h: Float) = drawRoundRect(
            tint, p(x, y), androidx.compose.ui.geometry.Size(w * sx, h * sy),
            androidx.compose.ui.geometry.CornerRadius(sx * 2f), androidx.compose.ui.graphics.drawscope.Stroke(sx * 1.7f)
        )
        fun ring(cx: Float, cy: Float, r: Float) = drawCircle(
            tint, r * sx, p(cx, cy), style = androidx.compose.ui.graphics.drawscope.Stroke(sx * 1.7f)
        )
        // Keys must match exactly. Any unknown key, including one in a different case, falls to
        // the hexagon. Several keys share one drawing.
        when (kind) {
            "account" -> {
                ring(12f, 7f, 4f)
                // A ring forms the head, and two quadratic curves form the shoulders, rising from
                // (3,21) to a peak at y 13 and back down to (21,21).
                val path = androidx.compose.ui.graphics.Path()
                path.moveTo(sx * 3f, sy * 21f)
                path.quadraticTo(sx * 4f, sy * 13f, sx * 12f, sy * 13f)
                path.quadraticTo(sx * 20f, sy * 13f, sx * 21f, sy * 21f)
                drawPath(path, tint, style = androidx.compose.ui.graphics.drawscope.Stroke(sx * 1.7f))
            }
            "projects", "documents" -> {
                // A rectangle forms the folder body, three lines form the tab above it, and two
                // shorter lines suggest text.
                rect(3f, 6f, 18f, 14f); line(4f, 6f, 4f, 3f); line(4f, 3f, 10f, 3f)
                line(10f, 3f, 13f, 6f); line(7f, 11f, 17f, 11f); line(7f, 15f, 14f, 15f)
            }
            "studio", "video" -> { rect(3f, 5f, 13f, 14f); line(16f, 10f, 21f, 7f); line(21f, 7f, 21f, 17f); line(21f, 17f, 16f, 14f) }
            "research" -> { ring(10f, 10f, 6.5f); line(15f, 15f, 21f, 21f) }
            "updates" -> { line(12f, 3f, 12f, 16f); line(7f, 11f, 12f, 16f); line(12f, 16f, 17f, 11f); line(4f, 18f, 4f, 21f); line(4f, 21f, 20f, 21f); line(20f, 21f, 20f, 18f) }
            "rc" -> { rect(2f, 4f, 20f, 13f); line(12f, 17f, 12f, 21f); line(7f, 21f, 17f, 21f) }
            "chat" -> { rect(3f, 4f, 18f, 13f); line(7f, 17f, 5f, 21f); line(5f, 21f, 11f, 17f); line(7f, 9f, 17f, 9f); line(7f, 13f, 13f, 13f) }
            "image" -> { rect(3f, 4f, 18f, 16f); ring(8f, 9f, 2f); line(4f, 17f, 10f, 11f); line(10f, 11f, 15f, 16f); line(15f, 16f, 18f, 13f); line(18f, 13f, 21f, 16f) }
            "voice" -> listOf(4f to 6f, 8f to 12f, 12f to 18f, 16f to 10f, 20f to 5f).forEach { (x, h) -> line(x, 12f - h / 2f, x, 12f + h / 2f) }
            "world" -> { ring(12f, 12f, 9f); line(3f, 12f, 21f, 12f); drawOval(tint, p(8f, 3f), androidx.compose.ui.geometry.Size(8f * sx, 18f * sy), style = androidx.compose.ui.graphics.drawscope.Stroke(sx * 1.5f)) }
            "creator" -> { line(8f, 5f, 2f, 12f); line(2f, 12f, 8f, 19f); line(16f, 5f, 22f, 12f); line(22f, 12f, 16f, 19f); line(14f, 3f, 10f, 21f) }
            else -> { // hexagon with a ring in the middle
                // Vertices are placed every 60° starting at -30° on radius 9 around (12,12). For i
                // = 0 this gives roughly (19.8, 7.5), and i = 2 and i = 5 land at (12,21) and
                // (12,3), so the hexagon points up and down.
                val path = androidx.compose.ui.graphics.Path()
                (0 until 6).forEachIndexed { i, _ ->
                    val a = ((i * 60 - 30) * Math.PI / 180.0)
                    val x = 12f + 9f * kotlin.math.cos(a).toFloat()
                    val y = 12f + 9f * kotlin.math.sin(a).toFloat()
                    if (i == 0) path.moveTo(x * sx, y * sy) else path.lineTo(x * sx, y * sy)
                }
                path.close()
                drawPath(path, tint, style = androidx.compose.ui.graphics.drawscope.Stroke(sx * 1.8f))
                ring(12f, 12f, 3.8f)
            }
        }
    }
}

@Composable
fun NexusCore(modifier: Modifier = Modifier, tint: Color = LocalNexusColors.current.mint) {
    val colors = LocalNexusColors.current
    Canvas(modifier) {
        // The emblem is placed right of center at 58% of the width. Its radius is 40% of the
        // shorter side, so a 200×100 canvas gives r = 40 and a center at (116, 48).
        val center = androidx.compose.ui.geometry.Offset(size.width * 0.58f, size.height * 0.48f)
        val r = minOf(size.width, size.height) * 0.40f
        drawCircle(Brush.radialGradient(listOf(tint.copy(alpha = 0.16f), Color.Transparent), center, r * 1.25f), r * 1.25f, center)
        // Ring i has radius (0.53 + 0.18i)·r and alpha 0.11 + 0.055i, so the four rings run from
        // 0.53r to 1.07r and grow more opaque outward.
        repeat(4) { i -> drawCircle(tint.copy(alpha = 0.11f + 0.055f * i), r * (0.53f + 0.18f * i), center, style = androidx.compose.ui.graphics.drawscope.Stroke(1.dp.toPx())) }
        // The rotation applies only inside this block. The oval stays centered because its offset
        // is exactly half its size (1.08r of 2.16r, and 0.49r of 0.98r).
        withTransform({ rotate(-27f, center) }) {
            drawOval(colors.blue.copy(alpha = 0.48f), androidx.compose.ui.geometry.Offset(center.x - 1.08f * r, center.y - 0.49f * r), androidx.compose.ui.geometry.Size(2.16f * r, 0.98f * r), style = androidx.compose.ui.graphics.drawscope.Stroke(1.dp.toPx()))
        }
        withTransform({ rotate(37f, center) }) {
            drawOval(tint.copy(alpha = 0.42f), androidx.compose.ui.geometry.Offset(center.x - 1.10f * r, center.y - 0.40f * r), androidx.compose.ui.geometry.Size(2.20f * r, 0.80f * r), style = androidx.compose.ui.graphics.drawscope.Stroke(1.dp.toPx()))
        }
        // The hexagon uses the same -30° starting angle as the glyph fallback, on a radius of
        // 0.67r.
        val spoke = r * 0.67f
        val points = (0 until 6).map { i ->
            val a = (i * 60 - 30) * Math.PI / 180.0
            androidx.compose.ui.geometry.Offset(center.x + spoke * kotlin.math.cos(a).toFloat(), center.y + spoke * kotlin.math.sin(a).toFloat())
        }
        val path = androidx.compose.ui.graphics.Path()
        points.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
        path.close()
        // The gradient fill is drawn before the outline so the stroke stays on top.
        drawPath(path, Brush.linearGradient(listOf(tint.copy(alpha = 0.22f), colors.blue.copy(alpha = 0.04f))))
        drawPath(path, tint.copy(alpha = 0.85f), style = androidx.compose.ui.graphics.drawscope.Stroke(1.8.dp.toPx()))
        // Each spoke is drawn before its vertex dot so the dot covers the spoke's end.
        // Even-indexed vertices use the tint, and odd ones use blue.
        points.forEachIndexed { i, p ->
            drawLine(tint.copy(alpha = 0.20f), p, center, 1.dp.toPx())
            drawCircle(if (i % 2 == 0) tint else colors.blue, 2.4.dp.toPx(), p)
        }
        drawCircle(Brush.radialGradient(listOf(Color.White, tint.copy(alpha = 0.90f), tint.copy(alpha = 0.04f)), center, r * 0.25f), r * 0.25f, center)
        // This small dot sits just inside the outermost ring, at 0.97r to the right and slightly
        // above center.
        drawCircle(tint, 2.dp.toPx(), androidx.compose.ui.geometry.Offset(center.x + r * 0.97f, center.y - r * 0.12f))
    }
}

@Composable
fun NexusTile(tile: WorkspaceTile, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = LocalNexusColors.current
    // Clip runs before clickable so the ripple keeps the rounded shape. Padding comes after
    // clickable, so the padded edge is tappable too. The 134.dp minimum height lets cards grow but
    // not shrink below it.
    Column(
        modifier = modifier.heightIn(min = 134.dp).clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(colors.raised, colors.surface)))
            .border(1.dp, colors.outline, RoundedCornerShape(22.dp)).clickable(role = Role.Button, onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(42.dp).clip(RoundedCornerShape(13.dp)).background(tile.tint.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) { NexusGlyph(tile.key, tile.tint, Modifier.size(24.dp)) }
            // The weighted spacer pushes the arrow to the right edge of the header.
            Spacer(Modifier.weight(1f))
            Text("↗", color = tile.tint, fontSize = 16.sp)
        }
        Text(tile.title, color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(tile.detail, color = colors.muted, fontSize = 12.sp, lineHeight = 16.sp,
            maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun NexusTileGrid(tiles: List<WorkspaceTile>, onAction: (String) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The column count depends on the available width. For example, 600.dp gives 3 columns,
        // 920.dp or more gives 4, and anything under 560.dp gives 2.
        val columns = when {
            maxWidth >= 920.dp -> 4
            maxWidth >= 560.dp -> 3
            else -> 2
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // With 7 tiles and 3 columns, chunked yields rows of 3, 3 and 1. An empty list
            // produces no rows.
            tiles.chunked(columns).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { tile ->
                        NexusTile(tile, { onAction(tile.key) }, Modifier.weight(1f))
                    }
                    // The last row is padded with weighted spacers, so a lone tile keeps one
                    // column's width instead of filling the row. In the 7-tile example, two
                    // spacers are added.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
fun NexusListAction(title: String, detail: String, kind: String, tint: Color, onClick: () -> Unit) {
    val colors = LocalNexusColors.current
    // Clip comes first so the ripple is rounded. Clickable is placed before the height and
    // padding, so the whole padded row, at least 60.dp tall, responds to taps.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(15.dp))
            .clickable(role = Role.Button, onClick = onClick).heightIn(min = 60.dp).padding(horizontal = 8.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center
        ) { NexusGlyph(kind, tint, Modifier.size(21.dp)) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // An empty detail string drops the second line, leaving the title alone beside the
            // glyph.
            if (detail.isNotEmpty()) Text(detail, color = colors.muted, fontSize = 11.sp, lineHeight = 15.sp)
        }
        Text("›", color = colors.muted, fontSize = 24.sp)
    }
}
