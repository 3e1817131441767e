/*
 * Defines the app's look for Jetpack Compose: a fixed color palette, a theme wrapper, and small
 * composables that draw the header, icons, task pictures and a star counter. DordaLixTheme
 * installs a MaterialTheme, and BrandHeader and StarPill read their text styles from
 * MaterialTheme.typography, so they get the styles built here only when placed inside that theme.
 * AppGlyph and TaskPicture draw their shapes by hand on a Canvas, stretching a fixed coordinate
 * grid to whatever size the modifier gives them. BrandHeader and Pip read LocalStrings from the
 * composition and pass text through it.
 */
package eu.dordalix.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Shared palette. Each literal is 0xAARRGGBB with alpha FF, so every color is fully opaque.
 * TaskPicture and the header use these values directly rather than through the theme's color
 * scheme.
 */
val Paper = Color(0xFFFAF8F4)
val Ink = Color(0xFF29273D)
val Muted = Color(0xFF686578)
val Purple = Color(0xFF6D4CD4)
val PurpleDark = Color(0xFF5132AD)
val Lilac = Color(0xFFECE5FF)
val Mint = Color(0xFFDFF3E9)
val Forest = Color(0xFF23634E)
val Gold = Color(0xFFFFD36A)
val Peach = Color(0xFFFFE5D7)
val Sky = Color(0xFFDDEDFB)
val Line = Color(0xFFE7E3ED)
val TeenBlue = Color(0xFF235C64)

/**
 * Builds one Font entry per listed weight from the same nunito resource, setting its weight axis
 * to that weight's number (for example 800 for ExtraBold). One variable font file therefore serves
 * all four weights. The opt-in covers the variationSettings parameter.
 */
@OptIn(ExperimentalTextApi::class)
private val RoundedFont = FontFamily(
    listOf(
        FontWeight.Normal,
        FontWeight.SemiBold,
        FontWeight.Bold,
        FontWeight.ExtraBold
    ).map { weight ->
        Font(
            R.font.nunito,
            weight,
            variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight))
        )
    }
)

/**
 * The teen flag changes only the font (system sans serif instead of the rounded font), primary
 * (TeenBlue instead of Purple) and primaryContainer (Mint instead of Lilac). Every other color
 * role is the same in both modes.
 */
@Composable
fun DordaLixTheme(teen: Boolean = false, content: @Composable () -> Unit) {
    val font = if (teen) FontFamily.SansSerif else RoundedFont
    val scheme = lightColorScheme(
        primary = if (teen) TeenBlue else Purple,
        onPrimary = Color.White,
        primaryContainer = if (teen) Mint else Lilac,
        onPrimaryContainer = Ink,
        secondary = Forest,
        secondaryContainer = Mint,
        onSecondaryContainer = Forest,
        background = Paper,
        onBackground = Ink,
        surface = Color.White,
        onSurface = Ink,
        surfaceVariant = Lilac,
        onSurfaceVariant = Muted,
        outline = Muted,
        outlineVariant = Line
    )
    // Every style here uses the chosen font, with a line height 5 to 7 sp above its size (for
    // example 36 sp on 42 sp). Typography slots not listed keep the Material defaults, which do
    // not use this font.
    val typography = Typography(
        displaySmall = TextStyle(fontFamily = font, fontWeight = FontWeight.ExtraBold, fontSize = 36.sp, lineHeight = 42.sp),
        headlineLarge = TextStyle(fontFamily = font, fontWeight = FontWeight.ExtraBold, fontSize = 30.sp, lineHeight = 36.sp),
        headlineMedium = TextStyle(fontFamily = font, fontWeight = FontWeight.ExtraBold, fontSize = 26.sp, lineHeight = 32.sp),
        headlineSmall = TextStyle(fontFamily = font, fontWeight = FontWeight.Bold, fontSize = 23.sp, lineHeight = 29.sp),
        titleLarge = TextStyle(fontFamily = font, fontWeight = FontWeight.ExtraBold, fontSize = 21.sp, lineHeight = 27.sp),
        titleMedium = TextStyle(fontFamily = font, fontWeight = FontWeight.Bold, fontSize = 17.sp, lineHeight = 23.sp),
        titleSmall = TextStyle(fontFamily = font, fontWeight = FontWeight.Bold, fontSize = 15.sp, lineHeight = 21.sp),
        bodyLarge = TextStyle(fontFamily = font, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 23.sp),
        bodyMedium = TextStyle(fontFamily = font, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp),
        bodySmall = TextStyle(fontFamily = font, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 17.sp),
        labelLarge = TextStyle(fontFamily = font, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp, lineHeight = 21.sp),
        labelMedium = TextStyle(fontFamily = font, fontWeight = FontWeight.Bold, fontSize = 13.sp, lineHeight = 18.sp),
        labelSmall = TextStyle(fontFamily = font, fontWeight = FontWeight.ExtraBold, fontSize = 11.sp, lineHeight = 16.sp)
    )
    // Only small, medium and large are overridden. extraSmall and extraLarge keep their Material
    // defaults.
    val shapes = Shapes(
        small = RoundedCornerShape(14.dp),
        medium = RoundedCornerShape(20.dp),
        large = RoundedCornerShape(28.dp)
    )
    MaterialTheme(
        colorScheme = scheme,
        shapes = shapes,
        typography = typography,
        content = content
    )
}

/**
 * Lays out one row: a logo tile, a title that takes all remaining width through weight(1f), and an
 * optional text button. When showParent is false the title simply extends to the end padding.
 * statusBarsPadding pushes the row below the system status bar, so the Paper surface shows behind
 * the bar area.
 */
@Composable
fun BrandHeader(parent: Boolean = false, showParent: Boolean = true, onParent: () -> Unit = {}) {
    val strings = LocalStrings.current
    Surface(color = Paper) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 22.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            // The 24 dp glyph is centered in a 34 dp tile, leaving 5 dp of Lilac on each side.
            Box(Modifier.size(34.dp).clip(RoundedCornerShape(12.dp)).background(Lilac), contentAlignment = Alignment.Center) { AppGlyph(Glyph.Sprout, Purple, Modifier.size(24.dp)) }
            Text("little steps", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            if (showParent) TextButton(onClick = onParent, contentPadding = PaddingValues(horizontal = 10.dp)) {
                // brandHeaderButtonContent(parent, strings) returns a lambda, which is then
                // invoked with the TextButton's RowScope receiver. Which label or icon the button
                // shows is decided there from the parent flag.
                brandHeaderButtonContent(parent, strings)(this)
            }
        }
    }
}

/**
 * The default description is an English sentence that is passed through strings before it reaches
 * DressedPip. A null description skips the lookup and is passed on as null.
 */
@Composable
fun Pip(modifier: Modifier = Modifier, description: String? = "Pip, your friendly sprout companion") {
    val strings = LocalStrings.current
    DressedPip(modifier, description?.let { strings(it) })
}

@Composable
fun AppGlyph(glyph: Glyph, color: Color, modifier: Modifier = Modifier) {
    // clearAndSetSemantics with an empty block removes the drawing from the accessibility tree, so
    // any spoken label has to come from the surrounding content.
    Canvas(modifier.clearAndSetSemantics { }) {
        // Glyphs are drawn on a 24x24 grid stretched to the canvas size.
        val scaleX = size.width / 24f
        // X and Y are scaled independently, so a non-square canvas stretches the glyph. A 48x24
        // canvas doubles it horizontally only. The scale also applies to stroke widths: at 20 px
        // square the 1.8-unit stroke draws about 1.5 px wide.
        val scaleY = size.height / 24f
        scale(scaleX, scaleY, Offset.Zero) {
            val strokeWidth = 1.8f
            // Straight line with round caps in the glyph color, used for the strokes that are not
            // part of a path.
            fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(color, Offset(x1, y1), Offset(x2, y2), strokeWidth, StrokeCap.Round)
            // Reads the values as x,y pairs: the first pair is moveTo and each later pair is
            // lineTo. It needs an even count of at least two. The path is left open, and filled
            // shapes add close() themselves.
            fun poly(vararg pts: Float) = Path().apply { moveTo(pts[0], pts[1]); var i = 2; while (i < pts.size) { lineTo(pts[i], pts[i + 1]); i += 2 } }
            // Shared outline style. Round caps and joins keep corners soft at any scale.
            val stroke = Stroke(strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
            when (glyph) {
                Glyph.Gem -> {
                    drawPath(poly(6f, 3f, 18f, 3f, 23f, 9f, 12f, 23f, 1f, 9f).apply { close() }, color)
                    // Translucent white triangle over the lower facet, with a brighter line at y=8
                    // as the girdle highlight.
                    drawPath(poly(12f, 23f, 8f, 9f, 16f, 9f).apply { close() }, Color.White.copy(alpha = .3f))
                    drawLine(Color.White.copy(alpha = .7f), Offset(5f, 8f), Offset(19f, 8f), 1.6f)
                }
                Glyph.Speaker -> {
                    drawPath(poly(3f, 9f, 7f, 9f, 12f, 4f, 12f, 20f, 7f, 15f, 3f, 15f).apply { close() }, color)
                    // Both sound waves sweep 130 degrees centered on 0 degrees (3 o'clock), so
                    // they open to the right. The small arc is centered at (14,12) and the large
                    // one at (17,12).
                    drawArc(color, -65f, 130f, false, Offset(10f, 7f), Size(8f, 10f), style = stroke)
                    drawArc(color, -65f, 130f, false, Offset(10f, 3f), Size(14f, 18f), style = stroke)
                }
                Glyph.Star -> drawPath(poly(12f, 2f, 15f, 8f, 22f, 9f, 17f, 14f, 18f, 21f, 12f, 18f, 6f, 21f, 7f, 14f, 2f, 9f, 9f, 8f).apply { close() }, color)
                Glyph.Check -> drawPath(poly(5f, 12f, 10f, 17f, 19f, 7f), color, style = stroke)
                Glyph.Play -> drawPath(poly(8f, 4f, 20f, 12f, 8f, 20f).apply { close() }, color)
                Glyph.Pause -> { drawRoundRect(color, Offset(6f, 4f), Size(4f, 16f), CornerRadius(1f)); drawRoundRect(color, Offset(14f, 4f), Size(4f, 16f), CornerRadius(1f)) }
                Glyph.Plus -> { line(12f, 5f, 12f, 19f); line(5f, 12f, 19f, 12f) }
                // Eight rays at 45 degree steps, each running from radius 8 to radius 10. For
                // example i=2 gives a=pi/2 and a ray from (12,20) to (12,22); y grows downward, so
                // this is the bottom ray.
                Glyph.Sun -> { drawCircle(color, 4f, Offset(12f, 12f), style = stroke); repeat(8) { i -> val a = i * Math.PI / 4; line(12f + cos(a).toFloat() * 8f, 12f + sin(a).toFloat() * 8f, 12f + cos(a).toFloat() * 10f, 12f + sin(a).toFloat() * 10f) } }
                // The crescent is a filled path of two cubic curves, the inner bite curve and the
                // outer rim, closed back at (19,17).
                Glyph.Moon -> drawPath(Path().apply { moveTo(19f, 17f); cubicTo(7f, 20f, 5f, 7f, 11f, 3f); cubicTo(-2f, 3f, 1f, 25f, 19f, 17f); close() }, color)
                // Leaf, Sprout and Garden share one drawing: a stem from y=21 to y=11 and two
                // filled leaves. Garden only adds a ground line at y=22.
                Glyph.Leaf, Glyph.Sprout, Glyph.Garden -> { line(12f, 21f, 12f, 11f); drawPath(Path().apply { moveTo(12f, 14f); cubicTo(1f, 14f, 2f, 3f, 3f, 3f); cubicTo(13f, 3f, 13f, 10f, 12f, 14f); close() }, color); drawPath(Path().apply { moveTo(12f, 10f); cubicTo(12f, 2f, 21f, 2f, 21f, 2f); cubicTo(22f, 10f, 16f, 12f, 12f, 10f); close() }, color); if (glyph == Glyph.Garden) line(5f, 22f, 20f, 22f) }
                // The shackle is the top half of an 8x15 oval centered at y=9.5 (sweep 180 to 360
                // degrees), so its ends stop just above the body's top edge at y=10.
                Glyph.Lock -> { drawRoundRect(color, Offset(5f, 10f), Size(14f, 11f), CornerRadius(3f), style = stroke); drawArc(color, 180f, 180f, false, Offset(8f, 2f), Size(8f, 15f), style = stroke); line(12f, 14f, 12f, 17f) }
                Glyph.Today -> { drawRoundRect(color, Offset(4f, 5f), Size(16f, 16f), CornerRadius(3f), style = stroke); line(8f, 2f, 8f, 7f); line(16f, 2f, 16f, 7f); line(4f, 10f, 20f, 10f); drawPath(poly(8f, 15f, 11f, 18f, 16f, 13f), color, style = stroke) }
                Glyph.Back -> drawPath(poly(14f, 5f, 7f, 12f, 14f, 19f), color, style = stroke)
                Glyph.Arrow -> { line(4f, 12f, 19f, 12f); drawPath(poly(14f, 6f, 20f, 12f, 14f, 18f), color, style = stroke) }
                // Circle of radius 9 containing a question mark: a curved hook ending in a short
                // line down to y=14, plus a filled dot of radius 1 at (12,18).
                Glyph.Help -> { drawCircle(color, 9f, Offset(12f, 12f), style = stroke); drawPath(Path().apply { moveTo(9f, 8f); cubicTo(9f, 4f, 18f, 7f, 13f, 11f); lineTo(12f, 14f) }, color, style = stroke); drawCircle(color, 1f, Offset(12f, 18f)) }
            }
        }
    }
}

/**
 * The icon string chooses both the tile tint and the drawing. The nine listed icons get a
 * hand-drawn picture, and any other string is shown as plain text. Bowl, ball, basket and unlisted
 * icons all fall to the Peach tint.
 */
@Composable
fun TaskPicture(task: StepTask, modifier: Modifier = Modifier) {
    // This list decides whether a drawn picture is used. 🌿 is listed but has no branch of its own
    // below, so it is drawn by the else branch (the plant).
    val known = task.icon in listOf("👕", "🥣", "🪥", "🎒", "🌿", "📚", "⚽", "🧺", "🌙")
    // The background is applied after the clip, and the 2 dp white border uses the same 22 dp
    // shape, so the border follows the rounded corners.
    Box(
        modifier.clip(RoundedCornerShape(22.dp)).background(when (task.icon) {
            "👕", "📚" -> Lilac
            "🪥", "🌿" -> Mint
            "🌙", "🎒" -> Sky
            else -> Peach
        }).border(2.dp, Color.White, RoundedCornerShape(22.dp)),
        contentAlignment = Alignment.Center
    ) {
        if (!known) {
            // An unknown icon is shown as 30 sp text and hidden from accessibility, just like the
            // drawn pictures.
            Text(task.icon, fontSize = 30.sp, modifier = Modifier.clearAndSetSemantics { })
        } else {
            // The 13 dp padding shrinks the canvas inside the tile. An 80 dp tile leaves a 54 dp
            // canvas, a scale of about 0.84 per grid unit.
            Canvas(Modifier.fillMaxSize().padding(13.dp).clearAndSetSemantics { }) {
                // Pictures are drawn on a 64x64 grid stretched to the canvas size.
                val scaleX = size.width / 64f
                val scaleY = size.height / 64f
                scale(scaleX, scaleY, Offset.Zero) {
                    // A 3-unit stroke on the 64-unit grid. It is scaled along with the drawing,
                    // like the glyph strokes.
                    val stroke = Stroke(3f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                    fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Color = Ink) = drawLine(color, Offset(x1, y1), Offset(x2, y2), 3f, cap = StrokeCap.Round)
                    // Unlike AppGlyph's helper, this one always closes the path, so one result can
                    // be both filled and outlined.
                    fun poly(vararg p: Float) = Path().apply { moveTo(p[0], p[1]); var i = 2; while (i < p.size) { lineTo(p[i], p[i + 1]); i += 2 }; close() }
                    // Most pictures fill a shape first and then stroke the same geometry in a
                    // darker color, so the outline lies on top of the fill.
                    when (task.icon) {
                        "👕" -> { val shirt = poly(20f, 10f, 7f, 18f, 3f, 32f, 16f, 37f, 18f, 30f, 18f, 55f, 47f, 55f, 47f, 30f, 49f, 37f, 61f, 32f, 57f, 18f, 44f, 10f); drawPath(shirt, Color(0xFFB3A0EE)); drawPath(shirt, PurpleDark, style = stroke); drawArc(PurpleDark, 0f, 180f, false, Offset(23f, 4f), Size(17f, 18f), style = stroke); drawCircle(Color.White, 3f, Offset(34f, 33f)) }
                        "🪥" -> { drawRoundRect(Color(0xFF60BCA2), Offset(22f, 26f), Size(12f, 35f), CornerRadius(6f)); drawRoundRect(Forest, Offset(22f, 26f), Size(12f, 35f), CornerRadius(6f), style = stroke); drawRoundRect(Color.White, Offset(18f, 7f), Size(24f, 23f), CornerRadius(5f)); drawRoundRect(Forest, Offset(18f, 7f), Size(24f, 23f), CornerRadius(5f), style = stroke); listOf(24f, 30f, 36f).forEach { line(it, 9f, it, 20f, Forest) }; line(48f, 6f, 48f, 15f, Purple); line(44f, 10f, 52f, 10f, Purple) }
                        "🥣" -> { line(41f, 27f, 51f, 8f, PurpleDark); drawOval(Gold, Offset(7f, 24f), Size(50f, 14f)); drawOval(Ink, Offset(7f, 24f), Size(50f, 14f), style = stroke); drawPath(Path().apply { moveTo(7f, 31f); cubicTo(12f, 65f, 52f, 65f, 57f, 31f); close() }, Color(0xFFEA9C70)); drawPath(Path().apply { moveTo(7f, 31f); cubicTo(12f, 65f, 52f, 65f, 57f, 31f); close() }, Ink, style = stroke); line(21f, 57f, 43f, 57f) }
                        "🎒" -> { drawRoundRect(PurpleDark, Offset(24f, 3f), Size(17f, 17f), CornerRadius(5f), style = stroke); drawRoundRect(Color(0xFF90B7E8), Offset(12f, 13f), Size(41f, 45f), CornerRadius(12f)); drawRoundRect(Ink, Offset(12f, 13f), Size(41f, 45f), CornerRadius(12f), style = stroke); drawRoundRect(Color(0xFFC9DCF6), Offset(19f, 33f), Size(27f, 17f), CornerRadius(5f)); line(20f, 34f, 45f, 34f); line(36f, 34f, 36f, 39f) }
                        "📚" -> { val left = poly(4f, 13f, 17f, 10f, 32f, 17f, 32f, 56f, 17f, 49f, 4f, 52f); val right = poly(32f, 17f, 47f, 10f, 60f, 13f, 60f, 52f, 47f, 49f, 32f, 56f); drawPath(left, Color.White); drawPath(right, Color(0xFFD2C4F7)); drawPath(left, PurpleDark, style = stroke); drawPath(right, PurpleDark, style = stroke); line(11f, 24f, 23f, 26f, Purple); line(11f, 33f, 23f, 35f, Purple); line(42f, 24f, 52f, 22f, Purple) }
                        "⚽" -> { drawCircle(Color.White, 26f, Offset(32f, 32f)); drawCircle(Ink, 26f, Offset(32f, 32f), style = stroke); drawPath(poly(32f, 21f, 43f, 28f, 39f, 41f, 25f, 41f, 21f, 28f), Purple); line(32f, 21f, 32f, 6f); line(43f, 28f, 57f, 24f); line(39f, 41f, 48f, 52f); line(25f, 41f, 16f, 52f); line(21f, 28f, 7f, 24f) }
                        "🧺" -> { drawRoundRect(Lilac, Offset(17f, 8f), Size(29f, 31f), CornerRadius(5f)); drawRoundRect(PurpleDark, Offset(17f, 8f), Size(29f, 31f), CornerRadius(5f), style = stroke); drawPath(poly(6f, 25f, 58f, 25f, 51f, 57f, 13f, 57f), Gold); drawPath(poly(6f, 25f, 58f, 25f, 51f, 57f, 13f, 57f), Ink, style = stroke); line(20f, 33f, 22f, 49f); line(32f, 33f, 32f, 49f); line(44f, 33f, 42f, 49f) }
                        "🌙" -> { drawPath(Path().apply { moveTo(40f, 5f); cubicTo(9f, 2f, 1f, 45f, 28f, 57f); cubicTo(41f, 62f, 55f, 54f, 59f, 43f); cubicTo(22f, 53f, 19f, 19f, 40f, 5f); close() }, Gold); drawPath(Path().apply { moveTo(40f, 5f); cubicTo(9f, 2f, 1f, 45f, 28f, 57f); cubicTo(41f, 62f, 55f, 54f, 59f, 43f); cubicTo(22f, 53f, 19f, 19f, 40f, 5f); close() }, Ink, style = stroke); line(50f, 9f, 50f, 23f, Purple); line(43f, 16f, 57f, 16f, Purple) }
                        else -> { line(31f, 56f, 31f, 25f, Forest); drawPath(Path().apply { moveTo(31f, 37f); cubicTo(2f, 39f, 5f, 9f, 8f, 8f); cubicTo(32f, 6f, 36f, 26f, 31f, 37f); close() }, Color(0xFF67B89B)); drawPath(Path().apply { moveTo(31f, 26f); cubicTo(30f, 6f, 56f, 6f, 57f, 8f); cubicTo(58f, 27f, 39f, 32f, 31f, 26f); close() }, Forest); drawArc(Forest, 0f, 180f, false, Offset(16f, 45f), Size(31f, 15f), style = stroke) }
                    }
                }
            }
        }
    }
}

/**
 * Shows the count exactly as stars.toString() gives it: no grouping or shortening, so 12000 shows
 * as "12000" and a negative value keeps its minus sign.
 */
@Composable
fun StarPill(stars: Int, modifier: Modifier = Modifier) {
    // CircleShape on a row wider than it is tall gives semicircular ends, a pill shape.
    Surface(modifier, shape = CircleShape, color = Color(0xFFDDF6FC)) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) { AppGlyph(Glyph.Gem, Color(0xFF167D9B), Modifier.size(20.dp)); Text(stars.toString(), color = Color(0xFF15516A), style = MaterialTheme.typography.labelLarge) }
    }
}
