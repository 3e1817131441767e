/*
 * Draws outfit items as hand-placed vector shapes on a Compose Canvas, in a fixed 1000 by 1000
 * source square. That square is scaled uniformly and centred on the canvas, the same placement
 * that ContentScale.Fit gives the artwork in DressedPip. PipOutfitOverlay looks up each id, then
 * runs one of two passes. The behind pass draws only the cape's back panel. The front pass sorts
 * items by slot and branches on slot and id into fixed paths, ovals and lines. The garment helper
 * fills a path with a shared diagonal gradient and a darker outline, and star builds five-pointed
 * stars used by several items.
 */
package eu.dordalix.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws the companion's outfit ([ids]) over [modifier]'s box, using each
 * item's `colour` and `detail`.
 *
 * Geometry lives in a 0..1000 box (eye shapes: left eye (380..498, 367..480),
 * right eye (560..667, 320..431)).
 *
 * [behind] draws only the layers that sit behind the body (the cape).
 *
 * Items are drawn slot by slot, body first; shapes inside each slot go
 * back to front.
 */
@Composable
fun PipOutfitOverlay(ids: Set<String>, modifier: Modifier, behind: Boolean = false) {
    // Ids for which PipMarket.find returns null are dropped without error. The order of the set
    // does not matter for the front pass, because the items are sorted below.
    val items = ids.mapNotNull(PipMarket::find)
    Canvas(modifier) {
        // Worked example: a 400 by 300 canvas gives s = 0.3, so the source square becomes 300 by
        // 300. The translate is then left 50 and top 0, which centres it horizontally.
        val s = minOf(size.width, size.height) / 1000f
        // The source box is square; uniform scaling about (0,0) plus a centering
        // translate matches a centred fit (e.g. ContentScale.Fit).
        withTransform({
            // The translate is applied to points after the scale. Source point (1000, 1000)
            // therefore lands at (300, 300) + (50, 0) = (350, 300) in the example above.
            translate(
                left = (size.width - s * 1000f) / 2f,
                top = (size.height - s * 1000f) / 2f,
            )
            // The pivot must be Offset.Zero. With the default centre pivot the scaled square would
            // shift, and the centering offsets above would no longer line up.
            scale(s, s, Offset.Zero)
        }) {
            // The behind pass draws only the back panel of a "top_cape". Every other item is
            // ignored here, and with no cape this pass draws nothing.
            if (behind) {
                items.firstOrNull { it.id == "top_cape" }?.let { cape ->
                    garment(Path().apply {
                        moveTo(400f, 512f)
                        quadraticTo(276f, 535f, 196f, 831f)
                        quadraticTo(433f, 968f, 795f, 872f)
                        quadraticTo(759f, 588f, 655f, 500f)
                        close()
                    }, cape)
                }
                // Leaves the transform block so the front pass below is skipped entirely.
                return@withTransform
            }
            // Later items paint over earlier ones, so a scarf covers the top and glasses cover
            // hats. sortedBy is stable, so items in the same slot keep the set's iteration order.
            // Slots ranked 5 reach the empty else branch and draw nothing.
            items.sortedBy {
                when (it.slot) {
                    PipSlot.BODY -> 0; PipSlot.NECK -> 1; PipSlot.HEAD -> 2
                    PipSlot.EYES -> 3; PipSlot.FEET -> 4
                    else -> 5
                }
            }.forEach { item ->
                val c = Color(item.colour)
                val d = Color(item.detail)
                when (item.slot) {
                    PipSlot.BODY -> when (item.id) {
                        "top_cape" -> {
                            // In the front pass the cape adds only a clasp: a detail-coloured disc
                            // of radius 17 with a radius 7 centre in the item colour. Its body
                            // comes from the behind pass.
                            drawCircle(d, 17f, Offset(535f, 541f))
                            drawCircle(c, 7f, Offset(535f, 541f))
                        }
                        else -> {
                            // Every other top shares this torso shape: a neckline curve across the
                            // top, sides flaring out, and a curved hem.
                            garment(Path().apply {
                                moveTo(337f, 543f)
                                quadraticTo(480f, 598f, 696f, 518f)
                                cubicTo(724f, 609f, 792f, 735f, 755f, 826f)
                                quadraticTo(550f, 900f, 293f, 836f)
                                quadraticTo(283f, 699f, 337f, 543f)
                                close()
                            }, item)
                            // These two trims run just inside the neckline (alpha 0.8) and the hem
                            // (alpha 0.5). Later id-specific details are drawn over them.
                            drawPath(
                                Path().apply {
                                    moveTo(340f, 560f); quadraticTo(500f, 615f, 696f, 538f)
                                },
                                d.copy(alpha = .80f), style = Stroke(16f, cap = StrokeCap.Round),
                            )
                            drawPath(
                                Path().apply {
                                    moveTo(303f, 823f); quadraticTo(539f, 887f, 750f, 817f)
                                },
                                d.copy(alpha = .50f), style = Stroke(14f, cap = StrokeCap.Round),
                            )
                            when (item.id) {
                                "top_raincoat" -> {
                                    // Raincoat details are a zip line and four buttons at y = 625,
                                    // 680, 735 and 790. They are followed by two pockets at 45%
                                    // alpha; the single argument passed to copy is the alpha.
                                    drawLine(d, Offset(533f, 588f), Offset(527f, 846f), 7f)
                                    repeat(4) { drawCircle(d, 6f, Offset(551f, 625f + it * 55f)) }
                                    drawRoundRect(d.copy(.45f), Offset(350f, 720f), Size(94f, 58f), CornerRadius(14f))
                                    drawRoundRect(d.copy(.45f), Offset(624f, 703f), Size(84f, 57f), CornerRadius(14f))
                                }
                                "top_pajamas" -> {
                                    // Column is it % 3 (x = 385, 505, 625) and row is it / 3 (y =
                                    // 640, 716, 792). Seven stars fill rows of 3, 3 and 1, so the
                                    // last star sits alone at (385, 792).
                                    repeat(7) { star(Offset(385f + (it % 3) * 120f, 640f + (it / 3) * 76f), 16f, d) }
                                }
                                else -> {
                                    // Top ends step 47 apart and bottom ends step 49 apart, so the
                                    // eight faint lines fan out slightly downward.
                                    repeat(8) {
                                        drawLine(d.copy(.25f), Offset(359f + it * 47f, 614f), Offset(349f + it * 49f, 807f), 3f)
                                    }
                                    star(Offset(550f, 710f), 39f, d.copy(.70f))
                                }
                            }
                        }
                    }
                    // The neck item is drawn as two garment shapes: a band across the neck, then a
                    // hanging tail drawn over the band.
                    PipSlot.NECK -> {
                        garment(Path().apply {
                            moveTo(307f, 509f); quadraticTo(483f, 561f, 706f, 481f); lineTo(725f, 534f)
                            quadraticTo(492f, 621f, 300f, 556f); close()
                        }, item)
                        garment(Path().apply {
                            moveTo(604f, 557f); lineTo(669f, 540f); quadraticTo(707f, 637f, 671f, 693f)
                            lineTo(602f, 674f); quadraticTo(647f, 615f, 604f, 557f); close()
                        }, item)
                        // Lighter highlight oval.
                        drawOval(lerp(c, Color.White, .23f), Offset(597f, 527f), Size(61f, 61f))
                        // The rainbow scarf cycles three fixed colours by it % 3. The check scarf
                        // uses its detail colour for all three stripes, spaced 30 units apart down
                        // the tail.
                        if (item.id in setOf("scarf_check", "scarf_rainbow")) {
                            val stripes = if (item.id == "scarf_rainbow") listOf(Gold, Color(0xFF7CCBC3), Color(0xFF9DA7E8)) else listOf(d)
                            repeat(3) { drawLine(stripes[it % stripes.size], Offset(622f, 589f + it * 30f), Offset(675f, 585f + it * 30f), 12f) }
                        }
                        repeat(5) { drawLine(c, Offset(609f + it * 13f, 675f), Offset(603f + it * 13f, 695f), 5f) }
                    }
                    // Any head id not matched below falls into the else branch and is drawn as a
                    // crown.
                    PipSlot.HEAD -> when (item.id) {
                        "bow_leaf" -> {
                            garment(Path().apply {
                                moveTo(446f, 223f); cubicTo(344f, 147f, 340f, 252f, 386f, 269f)
                                lineTo(446f, 240f); cubicTo(541f, 302f, 560f, 194f, 504f, 195f); close()
                            }, item)
                            drawCircle(lerp(c, Color.White, .30f), 20f, Offset(451f, 229f))
                        }
                        "hat_beanie" -> {
                            // Beanie layers, back to front: the cap shape, a thick lighter brim
                            // stroke, a pompom, then seven faint ribs. Each rib is offset 38 right
                            // and 5 up from the one before, to follow the brim's slope.
                            garment(Path().apply {
                                moveTo(321f, 305f); quadraticTo(337f, 202f, 421f, 185f)
                                quadraticTo(525f, 191f, 630f, 275f); lineTo(321f, 323f); close()
                            }, item)
                            drawLine(lerp(c, Color.White, .30f), Offset(330f, 308f), Offset(631f, 270f), 35f, cap = StrokeCap.Round)
                            drawCircle(lerp(c, Color.White, .36f), 37f, Offset(397f, 194f))
                            repeat(7) { drawLine(c.copy(.45f), Offset(354f + it * 38f, 300f - it * 5f), Offset(356f + it * 38f, 323f - it * 5f), 5f) }
                        }
                        "hat_explorer" -> {
                            garment(Path().apply {
                                moveTo(346f, 283f); lineTo(363f, 212f); quadraticTo(452f, 243f, 541f, 199f); lineTo(606f, 250f); close()
                            }, item)
                            // The brim oval is drawn after the cap so it covers the cap's lower
                            // edge, and the band goes on top.
                            drawOval(c, Offset(296f, 256f), Size(380f, 51f))
                            drawLine(d, Offset(349f, 270f), Offset(603f, 244f), 18f, cap = StrokeCap.Round)
                        }
                        "hat_earmuffs" -> {
                            // Earmuffs do not use garment, so they have no gradient or outline.
                            // They are an arced headband stroke and two cups, each with a lighter
                            // inner oval.
                            drawPath(Path().apply { moveTo(282f, 393f); cubicTo(268f, 157f, 658f, 144f, 679f, 350f) }, c, style = Stroke(22f, cap = StrokeCap.Round))
                            drawOval(c, Offset(240f, 359f), Size(74f, 128f))
                            drawOval(lerp(c, Color.White, .24f), Offset(254f, 370f), Size(58f, 100f))
                            drawOval(c, Offset(657f, 318f), Size(70f, 118f))
                            drawOval(lerp(c, Color.White, .24f), Offset(663f, 328f), Size(51f, 93f))
                        }
                        else -> { // crowns
                            garment(Path().apply {
                                moveTo(344f, 294f); lineTo(321f, 222f); lineTo(391f, 249f); lineTo(422f, 185f)
                                lineTo(474f, 234f); lineTo(539f, 176f); lineTo(559f, 238f); lineTo(626f, 206f)
                                lineTo(619f, 270f); close()
                            }, item)
                            drawLine(d, Offset(350f, 285f), Offset(613f, 260f), 12f, cap = StrokeCap.Round)
                            // The gem colour is the only difference between crown ids.
                            val gem = if (item.id == "crown_forest") Gold else Color.White
                            star(Offset(475f, 261f), 18f, gem)
                        }
                    }
                    PipSlot.EYES -> {
                        // Lens ovals match the eye shapes given above. Sunglasses get a 0.85 alpha
                        // tint and other glasses a nearly clear 0.04. The fills go first so the
                        // 12-unit frame strokes sit on the lens edges.
                        val lens = c.copy(alpha = if (item.id == "glasses_sun") .85f else .04f)
                        drawOval(lens, Offset(380f, 367f), Size(118f, 113f))
                        drawOval(lens, Offset(560f, 320f), Size(107f, 111f))
                        drawOval(c, Offset(380f, 367f), Size(118f, 113f), style = Stroke(12f))
                        drawOval(c, Offset(560f, 320f), Size(107f, 111f), style = Stroke(12f))
                        // Bridge and arms.
                        drawPath(Path().apply { moveTo(496f, 417f); quadraticTo(523f, 380f, 562f, 373f) }, c, style = Stroke(10f, cap = StrokeCap.Round))
                        drawLine(c, Offset(382f, 414f), Offset(328f, 419f), 9f, cap = StrokeCap.Round)
                        drawLine(c, Offset(665f, 363f), Offset(700f, 348f), 9f, cap = StrokeCap.Round)
                        if (item.id == "glasses_sun") {
                            // Glare streaks appear only on sunglasses.
                            drawLine(d.copy(.6f), Offset(411f, 397f), Offset(439f, 449f), 10f, cap = StrokeCap.Round)
                            drawLine(d.copy(.6f), Offset(588f, 348f), Offset(611f, 399f), 8f, cap = StrokeCap.Round)
                        }
                    }
                    PipSlot.FEET -> {
                        // Each pair is the top-left corner of one shoe. A darker sole is drawn 19
                        // units lower, then the upper over it. For the left shoe the sole spans y
                        // 906 to 963 and the upper y 887 to 951, so only the sole's lower edge
                        // shows.
                        listOf(282f to 887f, 558f to 875f).forEach { (x, y) ->
                            drawRoundRect(lerp(c, Color.Black, .18f), Offset(x, y + 19f), Size(170f, 57f), CornerRadius(29f))
                            drawRoundRect(c, Offset(x + 3f, y), Size(167f, 64f), CornerRadius(27f))
                            if (item.id == "shoes_slippers") {
                                drawOval(lerp(c, Color.White, .40f), Offset(x + 40f, y - 4f), Size(90f, 42f))
                            } else {
                                drawLine(Color.White.copy(.72f), Offset(x + 10f, y + 56f), Offset(x + 153f, y + 56f), 9f, cap = StrokeCap.Round)
                                repeat(3) { drawLine(d, Offset(x + 70f, y + 10f + it * 12f), Offset(x + 116f, y + 10f + it * 12f), 5f, cap = StrokeCap.Round) }
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }
}

/**
 * The gradient runs from (320, 480) to (750, 900) in source units, whatever the shape. Outside
 * that span the colour is clamped. For a hat point such as (450, 230), the offset from the start
 * is (130, -250); its dot product with the direction (430, 420) is negative, so hats show only the
 * lightest stop.
 */
private fun DrawScope.garment(path: Path, item: PipItem) {
    val c = Color(item.colour)
    drawPath(
        path,
        Brush.linearGradient(
            listOf(lerp(c, Color.White, .28f), c, lerp(c, Color.Black, .12f)),
            Offset(320f, 480f), Offset(750f, 900f),
        ),
    )
    // The outline is the item colour darkened by 23%, 6 units wide, with round joins to soften the
    // corners.
    drawPath(path, lerp(c, Color.Black, .23f), style = Stroke(6f, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/**
 * Builds ten vertices 36 degrees apart, starting straight up (-π/2, with y growing downward). Even
 * vertices sit at the full radius and odd ones at 0.43 of it. With radius 16, for example, the
 * inner points lie about 6.9 from the centre.
 */
fun DrawScope.star(center: Offset, radius: Float, color: Color) {
    val path = Path()
    repeat(10) {
        val angle = -Math.PI / 2.0 + it * Math.PI / 5.0
        val r = if (it % 2 == 0) radius else radius * .43f
        val x = center.x + cos(angle).toFloat() * r
        val y = center.y + sin(angle).toFloat() * r
        if (it == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, color)
}

/** Pip's artwork, fitted into [modifier]'s box. */
@Composable
fun DressedPip(modifier: Modifier = Modifier, description: String? = null) {
    // ContentScale.Fit keeps the artwork's aspect ratio and centres it, which the overlay's
    // transform copies. A null description leaves the image with no accessibility label.
    Box(modifier) {
        Image(
            painter = pipPainter(),
            contentDescription = description,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}
