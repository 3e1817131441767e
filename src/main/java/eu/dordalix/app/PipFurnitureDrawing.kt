/*
 * Draws each furniture piece as layered vector shapes inside a Compose draw scope. The shapes are
 * designed in a 100x100 box that is scaled to the requested width and height. The item's slot
 * picks the shape set, its variant adds or swaps details, and its colour and detail fields tint
 * the parts. A separate map gives a fixed rectangle for most slots, and FurnitureIcon draws one
 * item into a Canvas in day colours.
 */
package eu.dordalix.app

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.lerp

/**
 * Rects are left, top, right, bottom, so the TV area is 93 by 62 units. WALL has no entry, so
 * looking it up returns null.
 */
val furniturePositions: Map<PipSlot, Rect> = mapOf(
    PipSlot.ART to Rect(337f, 48f, 387f, 101f),
    PipSlot.TV to Rect(295f, 110f, 388f, 172f),
    PipSlot.STORAGE to Rect(306f, 184f, 386f, 235f),
    PipSlot.DESK to Rect(302f, 240f, 389f, 288f),
    PipSlot.SOFA to Rect(23f, 176f, 125f, 233f),
    PipSlot.BED to Rect(8f, 240f, 128f, 292f),
    PipSlot.PLANT to Rect(238f, 52f, 276f, 94f),
    PipSlot.LAMP to Rect(245f, 102f, 285f, 147f),
    PipSlot.RUG to Rect(132f, 248f, 294f, 291f)
)

/**
 * The width and height are in pixels. Every shape is painted back to front, so later calls cover
 * earlier ones.
 */
fun DrawScope.furniture(item: PipItem, width: Float, height: Float, night: Boolean = false) {
    val wood = Color(0xFF8A6755)
    // The night tint is applied before pale and shadow are derived, so both of those shift too.
    val colour = Color(item.colour).let { if (night) lerp(it, Color(0xFF37394F), 0.22f) else it }
    val pale = lerp(colour, Color.White, 0.4f)
    val cream = Color(item.detail)
    val shadow = lerp(colour, Color.Black, 0.22f)
    // For example, a width of 200 gives sx = 2, so the 96-unit bed frame spans 192 px. When width
    // and height differ, the shapes stretch unevenly.
    val sx = width / 100f
    val sy = height / 100f
    // The corner radius is in design units, so it scales along with the shape.
    fun rect(x: Float, y: Float, w: Float, h: Float, c: Color, r: Float = 5f) =
        drawRoundRect(c, Offset(x, y), Size(w, h), CornerRadius(r))
    // Legs are drawn before the body so the body covers their tops.
    fun feet(x1: Float, x2: Float, y: Float) { rect(x1, y, 5f, 12f, wood, 1f); rect(x2, y, 5f, 12f, wood, 1f) }
    // The level is the y position in the design box. Variants 0 and 1 get no pattern, and variant
    // 3 gets stars at x = 29, 45, 61 and 77.
    fun pattern(level: Float) {
        when {
            item.variant == 3 -> repeat(4) { i -> star(Offset(29f + i * 16f, level), 3f, cream) }
            item.variant == 2 -> repeat(3) { i -> drawLine(cream.copy(alpha = 0.5f), Offset(26f, level + i * 5f), Offset(89f, level + i * 5f), 1.4f) }
            item.variant >= 4 -> repeat(4) { i -> drawCircle(cream.copy(alpha = 0.45f), 1.5f, Offset(26f + i * 16f, level)) }
        }
    }
    // Shapes are laid out in a 100x100 box scaled to the target size.
    scale(sx, sy, pivot = Offset.Zero) {
        when (item.slot) {
            // The frame goes first, then the mattress, the pillows and the blanket, with the
            // pattern laid across the blanket.
            PipSlot.BED -> {
                feet(7f, 88f, 84f); rect(2f, 24f, 96f, 66f, wood, 8f)
                rect(4f, 37f, 92f, 43f, pale, 7f); rect(7f, 39f, 27f, 18f, cream, 6f)
                if (item.variant >= 1) rect(10f, 62f, 20f, 13f, cream.copy(alpha = 0.8f), 5f)
                rect(37f, 39f, 57f, 43f, colour, 5f); pattern(58f)
                // Only variant 5 gets posts, a top rail and a pale triangular drape on the left.
                if (item.variant == 5) {
                    rect(1f, 4f, 4f, 75f, wood, 1f); rect(95f, 4f, 4f, 75f, wood, 1f); rect(1f, 4f, 98f, 4f, wood, 1f)
                    drawPath(Path().apply { moveTo(1f, 8f); lineTo(25f, 8f); lineTo(10f, 43f); lineTo(1f, 45f); close() }, pale)
                }
            }
            PipSlot.SOFA -> {
                feet(12f, 84f, 80f); rect(8f, 20f, 84f, 48f, shadow, 12f); rect(13f, 23f, 74f, 37f, colour, 10f)
                // Cushion size comes from the count. Two cushions step by 34 and are 32.5 wide,
                // while three step by about 22.7 and are about 21.7 wide.
                val cushions = if (item.variant < 3) 2 else 3
                repeat(cushions) { i -> rect(16f + i * (68f / cushions), 49f, 65f / cushions, 28f, pale, 5f) }
                rect(4f, 42f, 13f, 41f, colour, 5f); rect(83f, 42f, 13f, 41f, colour, 5f)
                // The second pillow appears only when the variant is above 0.
                rect(24f, 34f, 16f, 17f, cream, 5f); if (item.variant > 0) rect(61f, 34f, 15f, 17f, cream, 5f)
                pattern(68f)
            }
            PipSlot.TV -> {
                rect(44f, 68f, 12f, 17f, wood, 1f); rect(30f, 83f, 40f, 5f, wood, 2f); rect(0f, 90f, 100f, 5f, wood, 2f)
                // Variant 0 gets a rounder frame and the two antenna lines drawn below.
                rect(3f, 12f, 94f, 57f, shadow, if (item.variant == 0) 9f else 4f)
                rect(8f, 17f, 84f, 46f, Color(0xFF334758), 4f)
                drawCircle(cream, 7f, Offset(69f, 29f))
                // This closed path draws a peaked scene in the item colour under a cream disc that
                // sits above it.
                drawPath(Path().apply { moveTo(9f, 61f); lineTo(29f, 38f); lineTo(50f, 52f); lineTo(64f, 41f); lineTo(91f, 61f); close() }, colour)
                drawCircle(cream, 1.2f, Offset(88f, 66f))
                if (item.variant == 0) {
                    drawLine(wood, Offset(48f, 12f), Offset(35f, 1f), 2f)
                    drawLine(wood, Offset(52f, 12f), Offset(64f, 1f), 2f)
                }
            }
            PipSlot.STORAGE -> {
                feet(10f, 84f, 87f); rect(6f, 4f, 88f, 86f, shadow, 4f)
                // With four drawers the step is 18.5 and each drawer is 16.25 tall. With three the
                // step is about 24.7. Each knob sits 9 units below its drawer's top edge.
                val count = if (item.variant >= 3) 4 else 3
                repeat(count) { i ->
                    rect(11f, 10f + i * (74f / count), 78f, 65f / count, pale, 3f)
                    drawCircle(wood, 2.1f, Offset(50f, 19f + i * (74f / count)))
                }
                if (item.variant == 5) drawLine(cream.copy(alpha = 0.5f), Offset(21f, 5f), Offset(21f, 88f), 1.2f)
            }
            PipSlot.DESK -> {
                rect(3f, 33f, 94f, 10f, wood, 3f); rect(9f, 42f, 6f, 48f, wood, 1f); rect(85f, 42f, 6f, 48f, wood, 1f)
                rect(60f, 43f, 24f, 29f, colour, 3f); drawCircle(cream, 2f, Offset(72f, 54f))
                rect(20f, 24f, 27f, 7f, pale, 1f); rect(37f, 55f, 22f, 13f, colour, 5f)
                rect(42f, 67f, 4f, 25f, wood, 1f); rect(52f, 67f, 4f, 25f, wood, 1f)
                if (item.variant >= 3) { rect(9f, 10f, 5f, 24f, colour, 1f); rect(15f, 14f, 6f, 20f, pale, 1f) }
            }
            PipSlot.LAMP -> {
                rect(47f, 43f, 5f, 42f, wood, 2f); drawOval(wood, Offset(29f, 84f), Size(42f, 8f))
                // At night the shade uses a fixed warm colour instead of the item's detail colour.
                rect(0f, 94f, 100f, 5f, wood, 2f); val shadeLight = if (night) Color(0xFFFFD591) else cream
                drawPath(Path().apply { moveTo(29f, 12f); lineTo(71f, 12f); lineTo(87f, 49f); quadraticTo(50f, 62f, 13f, 49f); close() }, shadeLight)
                // These three lines fan out from the top of the shade to its lower edge.
                if (item.variant > 0) repeat(3) { i -> drawLine(colour.copy(alpha = 0.5f), Offset(39f + i * 11f, 15f), Offset(33f + i * 17f, 49f), 1.5f) }
                rect(29f, 10f, 42f, 4f, colour, 2f)
            }
            PipSlot.PLANT -> {
                rect(27f, 65f, 46f, 29f, colour, 6f); rect(0f, 95f, 100f, 4f, wood, 2f)
                drawLine(wood, Offset(50f, 66f), Offset(50f, 19f), 3f)
                val leaf = Color(0xFF709A6F)
                // Each leaf is rotated about a point near its own centre, so it tilts in place
                // rather than swinging off the stem.
                rotate(-34f, pivot = Offset(43f, 40f)) { drawOval(leaf, Offset(26f, 24f), Size(23f, 35f)) }
                rotate(36f, pivot = Offset(58f, 26f)) { drawOval(lerp(leaf, Color.White, 0.15f), Offset(51f, 9f), Size(23f, 37f)) }
                if (item.variant >= 2) { drawCircle(cream, 6f, Offset(51f, 16f)); drawCircle(colour, 2.5f, Offset(51f, 16f)) }
                pattern(79f)
            }
            PipSlot.RUG -> {
                drawOval(shadow, Offset(2f, 19f), Size(96f, 64f)); drawOval(colour, Offset(5f, 22f), Size(90f, 58f))
                drawOval(cream.copy(alpha = 0.6f), Offset(10f, 28f), Size(80f, 46f), style = Stroke(2.5f)); pattern(48f)
            }
            PipSlot.WALL -> {
                rect(5f, 5f, 90f, 90f, lerp(colour, Color.White, 0.8f), 3f)
                // The wall fills a 4 by 3 grid. It uses stars for variant 3 and faint ovals for
                // every other variant.
                repeat(4) { col -> repeat(3) { row -> if (item.variant == 3) star(Offset(20f + col * 20f, 23f + row * 23f), 3.5f, colour) else drawOval(colour.copy(alpha = 0.25f), Offset(15f + col * 20f, 18f + row * 23f), Size(6f, 12f)) } }
            }
            PipSlot.ART -> {
                rect(18f, 4f, 64f, 90f, wood, 3f); rect(23f, 9f, 54f, 80f, cream, 1f)
                // The id text is checked before the variant, so an id containing "star" always
                // gets a star. The sun is only reached when there is no star match, and any other
                // item gets a two-leaf sprig.
                if (item.id.contains("star") || item.variant == 3) star(Offset(50f, 47f), 21f, colour)
                else if (item.id.contains("sun")) drawCircle(colour, 20f, Offset(50f, 45f))
                else {
                    drawLine(wood, Offset(50f, 75f), Offset(50f, 26f), 2f)
                    rotate(-32f, pivot = Offset(42f, 41f)) { drawOval(colour, Offset(31f, 28f), Size(18f, 31f)) }
                    rotate(32f, pivot = Offset(59f, 57f)) { drawOval(colour, Offset(50f, 41f), Size(18f, 32f)) }
                }
            }
            else -> Unit
        }
    }
}

@Composable
fun FurnitureIcon(item: PipItem, modifier: Modifier = Modifier) {
    // The size comes from the modifier, and the night argument keeps its false default.
    Canvas(modifier) { furniture(item, size.width, size.height) }
}
