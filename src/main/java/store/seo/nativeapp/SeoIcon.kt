/*
 * Draws small single-colour line icons on a Compose Canvas: the kind string picks one shape, and
 * every shape is written in grid coordinates that the three local helpers, or inline path code,
 * multiply by per-axis scale factors. Circle radii, corner radii and stroke widths scale by the
 * horizontal factor only, so a non-square modifier stretches positions but not line thickness or
 * roundness.
 */
package store.seo.nativeapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Line icons, drawn per-segment in a 24x24 grid scaled to the canvas:
 * person/search/tag/shield/cart/gear/pin/headset/home/orders/spray/bottle/share; any other kind draws a bag.
 * Lines are 1.6 grid units wide.
 */
@Composable
fun SeoIcon(kind: String, color: Color, modifier: Modifier = Modifier.size(22.dp)) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // Size is in pixels, so a 48px-wide canvas gives sx = 2 and grid x 12 lands at pixel 24.
        val sx = w / 24f; val sy = h / 24f
        // Uses sx only: on that 48px canvas every outline is 3.2px thick whatever the height.
        val stroke = Stroke(width = 1.6f * sx)

        // The radius uses sx alone, so circles stay round even when sx and sy differ.
        fun circle(cx: Float, cy: Float, r: Float) =
            drawCircle(color, radius = r * sx, center = Offset(cx * sx, cy * sy), style = stroke)

        fun line(x1: Float, y1: Float, x2: Float, y2: Float) =
            drawLine(color, Offset(x1 * sx, y1 * sy), Offset(x2 * sx, y2 * sy), strokeWidth = 1.6f * sx)

        // Every rectangle gets the same 2-unit corner radius, taken from the horizontal scale.
        fun rect(x: Float, y: Float, rw: Float, rh: Float) =
            drawRoundRect(
                color,
                topLeft = Offset(x * sx, y * sy),
                size = Size(rw * sx, rh * sy),
                cornerRadius = CornerRadius(2f * sx, 2f * sx),
                style = stroke
            )

        // Matching is exact and case-sensitive, so a mistyped kind quietly draws the bag in the
        // else branch.
        when (kind) {
            "person" -> {
                circle(12f, 7f, 3.5f)
                // Starting at 180° and sweeping 180° without the centre draws the top half of a
                // 14x13 oval whose top edge is y = 13, giving a shoulder curve that rises to y =
                // 13.
                drawArc(color, 180f, 180f, false, Offset(5 * sx, 13 * sy), Size(14 * sx, 13 * sy), style = stroke)
            }
            "search" -> { circle(10f, 10f, 6f); line(15f, 15f, 21f, 21f) }
            "tag" -> {
                // Path coordinates are pixels, so each grid value is scaled by hand here instead
                // of through the helpers.
                drawPath(Path().apply {
                    moveTo(3f * sx, 3f * sy); lineTo(13f * sx, 3f * sy); lineTo(22f * sx, 12f * sy)
                    lineTo(12f * sx, 22f * sy); lineTo(3f * sx, 13f * sy); close()
                }, color, style = stroke)
                circle(8f, 8f, 1f)
            }
            "shield" -> {
                drawPath(Path().apply {
                    moveTo(12f * sx, 2f * sy); lineTo(21f * sx, 6f * sy); lineTo(19f * sx, 16f * sy)
                    lineTo(12f * sx, 22f * sy); lineTo(5f * sx, 16f * sy); lineTo(3f * sx, 6f * sy); close()
                }, color, style = stroke)
            }
            "cart" -> {
                line(2f, 3f, 5f, 3f); line(5f, 3f, 8f, 16f); line(7f, 7f, 22f, 7f)
                line(22f, 7f, 20f, 14f); line(20f, 14f, 8f, 14f)
                circle(10f, 20f, 1.6f); circle(19f, 20f, 1.6f)
            }
            "gear" -> {
                circle(12f, 12f, 6.5f); circle(12f, 12f, 2.5f)
                // Eight spokes at 45° steps. Each runs radially from radius 6 to 10, so k = 0
                // draws from (18,12) to (22,12) and k = 2 draws from (12,18) to (12,22).
                for (k in 0 until 8) {
                    val a = k * Math.PI / 4
                    val dx = cos(a); val dy = sin(a)
                    line(
                        (12 + dx * 6).toFloat(), (12 + dy * 6).toFloat(),
                        (12 + dx * 10).toFloat(), (12 + dy * 10).toFloat()
                    )
                }
            }
            "pin" -> {
                drawPath(Path().apply {
                    moveTo(12f * sx, 22f * sy)
                    cubicTo(9f * sx, 18f * sy, 4f * sx, 12f * sy, 5f * sx, 7f * sy)
                    // The control point at y = -1 lies off the grid. The curve itself bottoms out
                    // near y = 1.6 (t ≈ 0.5), so the pin's top stays on the canvas.
                    cubicTo(7f * sx, -1f * sy, 20f * sx, 0f * sy, 19f * sx, 9f * sy)
                    cubicTo(19f * sx, 14f * sy, 14f * sx, 20f * sy, 12f * sx, 22f * sy)
                }, color, style = stroke)
                circle(12f, 8f, 2.5f)
            }
            "headset" -> {
                // The upper half of the 16x18 oval forms the band, and its ends meet the ear cups
                // drawn at rows 10 to 18.
                drawArc(color, 180f, 180f, false, Offset(4 * sx, 3 * sy), Size(16 * sx, 18 * sy), style = stroke)
                rect(3f, 10f, 4f, 8f); rect(17f, 10f, 4f, 8f)
                line(19f, 18f, 16f, 21f); line(16f, 21f, 12f, 21f)
            }
            "home" -> {
                line(3f, 11f, 12f, 3f); line(12f, 3f, 21f, 11f)
                line(5f, 10f, 5f, 21f); line(19f, 10f, 19f, 21f); line(5f, 21f, 19f, 21f)
                rect(10f, 14f, 4f, 7f)
            }
            "orders" -> {
                rect(5f, 4f, 14f, 18f); rect(9f, 2f, 6f, 4f)
                line(9f, 11f, 16f, 11f); line(9f, 15f, 16f, 15f)
            }
            "spray" -> {
                rect(5f, 9f, 11f, 13f); rect(7f, 4f, 7f, 5f)
                line(14f, 5f, 18f, 5f); line(20f, 3f, 22f, 2f); line(20f, 5f, 23f, 5f); line(20f, 7f, 22f, 8f)
            }
            "bottle" -> {
                // Three stacked outlines: a neck at the top, a body below it, and a smaller panel
                // inside the body.
                rect(8f, 2f, 8f, 4f); rect(5f, 7f, 14f, 15f); rect(8f, 12f, 8f, 5f)
            }
            "share" -> {
                circle(5f, 12f, 2.5f); circle(18f, 5f, 2.5f); circle(18f, 19f, 2.5f)
                line(7f, 11f, 16f, 6f); line(7f, 13f, 16f, 18f)
            }
            else -> { rect(4f, 8f, 16f, 14f); drawArc(color, 180f, 180f, false, Offset(8 * sx, 2 * sy), Size(8 * sx, 12 * sy), style = stroke) }
        }
    }
}
