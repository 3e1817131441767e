/*
 * Builds a cozy room scene for Pip that changes with the time of day, using the hour for the time
 * and the equipped items for wall colour, rug colour, a lamp and furniture. The backdrop is drawn
 * on a Canvas in a 400 x 300 design space scaled to the real size, so every coordinate below is in
 * that space. One looping phase value in 0..1 drives the stars, clouds, curtain sway, steam and
 * birds, and is fixed at 0.25 when motion is off. Above the backdrop, AnimatedPip slides in from
 * the left and bounces after outfit changes or while celebrating, and optional banners show the
 * title for the time of day.
 */
package eu.dordalix.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import kotlin.math.PI
import kotlin.math.sin

/**
 * Maps an hour to a time of day after clamping it to 0..23, so 5..11 is morning, 12..17 afternoon,
 * and anything else evening; for example 4 and 18 give EVENING, and 30 clamps to 23 and also gives
 * EVENING.
 */
fun homeTime(hour: Int): HomeTime = when (hour.coerceIn(0, 23)) {
    in 5 until 12 -> HomeTime.MORNING
    in 12 until 18 -> HomeTime.AFTERNOON
    else -> HomeTime.EVENING
}

/**
 * Gives one English title per time of day; callers pass it through strings before showing it.
 */
fun homeTitle(time: HomeTime): String = when (time) {
    HomeTime.MORNING -> "Sunrise at Pip's cottage"
    HomeTime.AFTERNOON -> "A little afternoon at home"
    HomeTime.EVENING -> "A cozy evening with Pip"
}

/**
 * Draws the room and Pip for the given profile and hour, with outfit defaulting to the profile's
 * equipped items; taps on Pip report RewardSound.TAP through onSound, but only if the profile
 * enables sound effects, then call onPip.
 */
@Composable
fun CozyPipRoom(
    profile: Profile,
    hour: Int,
    modifier: Modifier = Modifier,
    outfit: Set<String> = profile.equippedItems,
    celebrate: Boolean = false,
    onPip: (() -> Unit)? = null,
    showLabel: Boolean = true,
    onSound: (RewardSound) -> Unit = {},
    interactive: Boolean = true
) {
    val strings = LocalStrings.current
    val time = homeTime(hour)
    // Motion needs both the profile's reduceMotion to be off and system animations to be on, since
    // areAnimatorsEnabled is false when the system animator duration scale is zero.
    val motion = !profile.reduceMotion && ValueAnimator.areAnimatorsEnabled()
    val phase = if (motion) {
        rememberInfiniteTransition("cozy-room").animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(if (time == HomeTime.EVENING) 9_000 else 6_500, easing = LinearEasing)),
            "cozy-room-phase"
        ).value
    } else {
        // With motion off the phase is fixed at 0.25, where sin(2π·0.25) = 1, so the clouds are
        // drawn at their full +7 drift and the stars at steady, differing brightness.
        0.25f
    }
    // Both values are remembered across recompositions, and LaunchedEffect keys on set equality,
    // so a new set with the same item ids neither restarts the effect nor counts as a change.
    var outfitChanges by remember { mutableIntStateOf(0) }
    var lastOutfit by remember { mutableStateOf(outfit) }
    // On first composition lastOutfit equals outfit, so nothing is counted. From the first real
    // outfit change on, outfitChanges stays above zero and, unless reduceMotion is set, the bounce
    // below keeps looping for as long as this composition lives.
    LaunchedEffect(outfit) {
        if (lastOutfit != outfit) {
            lastOutfit = outfit
            outfitChanges++
        }
    }
    // Item ids that PipMarket.find returns null for are dropped, so unknown ids do not affect
    // colours or furniture.
    val room = outfit.mapNotNull(PipMarket::find)
    // For wall and rug, only the first item in that slot counts, and a fixed default colour is
    // used when none is equipped.
    val wall = Color(room.firstOrNull { it.slot == PipSlot.WALL }?.colour ?: 0xFFE5E4CE)
    val rug = Color(room.firstOrNull { it.slot == PipSlot.RUG }?.colour ?: 0xFF82B9A2)
    // The 4:3 aspect ratio matches the 400 x 300 design space, so the horizontal and vertical
    // scale factors normally come out equal.
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(28.dp))
            .testTag("cozy-room-${time.name.lowercase()}")
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The scene is laid out in a 400 x 300 design space and scaled to the canvas.
            val sx = size.width / 400f
            val sy = size.height / 300f
            // The size and the canvas state are saved before scaling and restored in finally, so
            // the scale does not outlast this block even if drawing throws.
            val previousSize = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.scale(sx, sy, Offset.Zero)
                val evening = time == HomeTime.EVENING
                // In the evening the equipped wall colour is pulled 62% toward a dark colour, so
                // equipped wall colours still tint the night scene.
                val baseWall = if (evening) lerp(wall, Color(0xFF37344F), .62f) else wall
                // The wall fills y 0..218 and is lighter at the top, mixed 25% toward white by day
                // and only 3% in the evening.
                drawRect(
                    Brush.verticalGradient(
                    listOf(lerp(baseWall, Color.White, if (evening) .03f else .25f), baseWall)
                    ),
                    size = Size(400f, 218f)
                )
                // Faint wallpaper pattern.
                for (column in 0..8) for (row in 0..4) {
                    val x = 20f + column * 44f; val y = 25f + row * 38f
                    val mark = if (evening) Color.White.copy(alpha = .025f) else Forest.copy(alpha = .035f)
                    drawOval(mark, topLeft = Offset(x, y), size = Size(7f, 13f))
                }
                val floor = if (evening) Color(0xFF5E4950) else Color(0xFFB88864)
                drawRect(
                    Brush.verticalGradient(
                        listOf(if (evening) Color(0xFF9D715E) else Color(0xFFC89370), lerp(if (evening) Color(0xFF9D715E) else Color(0xFFC89370), Color(0xFFFADEC1), if (evening) .02f else .42f)),
                        startY = 218f,
                        endY = 300f
                    ),
                    topLeft = Offset(0f, 218f),
                    size = Size(400f, 82f))
                // This strip spans y 211..220 and covers the seam between the wall and the floor
                // gradient that starts at 218.
                drawRect(floor, topLeft = Offset(0f, 211f), size = Size(400f, 9f))
                listOf(244f, 273f, 299f).forEach { y -> drawLine(floor.copy(alpha = .33f), Offset(0f, y), Offset(400f, y), 1f) }
                // These six lines fan out, from (-36, 220)→(-75, 300) at i = 0 to (349, 220)→(395,
                // 300) at i = 5, as plank lines in perspective.
                repeat(6) { i -> drawLine(floor.copy(alpha = .21f), Offset(-36f + i * 77f, 220f), Offset(-75f + i * 94f, 300f), 1f) }
                // The window spans x 41..158 and runs down to y 174, with a cubic curve forming
                // the rounded top.
                val arch = Path().apply {
                    moveTo(41f, 174f)
                    lineTo(41f, 76f)
                    cubicTo(41f, 16f, 158f, 16f, 158f, 76f)
                    lineTo(158f, 174f)
                    close()
                }
                // The frame stroke is drawn before the clip, so half of its width shows outside
                // the window opening.
                drawPath(arch, floor, style = Stroke(14f, join = StrokeJoin.Round))
                clipPath(arch) {
                    val skyColours = when {
                    evening -> listOf(Color(0xFF303756), Color(0xFF747398))
                    time == HomeTime.MORNING -> listOf(Color(0xFFF3C991), Color(0xFFFFE6BF))
                    else -> listOf(Color(0xFF9CCFCF), Color(0xFFE0EAC6))
                    }
                    // This rectangle covers the whole window outline, and clipPath trims it to the
                    // window shape.
                    drawRect(
                        Brush.verticalGradient(skyColours, 28f, 174f),
                        topLeft = Offset(36f, 20f),
                        size = Size(130f, 160f)
                    )
                    if (evening) {
                        // A sky-coloured disk drawn over the moon, shifted 7 right and 5 up,
                        // leaves a crescent.
                        drawCircle(Color(0xFFF6D99C), 15f, Offset(127f, 67f))
                        drawCircle(skyColours.first(), 13f, Offset(134f, 62f))
                        repeat(7) { index ->
                            val alpha = 0.45f + sin((PI * 2 * phase) + index).toFloat() * .35f
                            // Index % 4 and index / 4 put stars 0..3 in a row at y 62 and stars
                            // 4..6 at y 86, at x 56, 82, 108 and 134.
                            val x = 56f + (index % 4) * 26f
                            val y = 62f + (index / 4) * 24f
                            star(Offset(x, y), 2.2f, Color.White.copy(alpha = alpha))
                        }
                    } else {
                        // Sun with a soft halo (left in the morning, right in the afternoon) and two drifting clouds.
                        val sunX = if(time==HomeTime.MORNING)78f else 127f
                        drawCircle(Color(0xFFFFE7A6).copy(alpha=.4f),29f,Offset(sunX,67f))
                        drawCircle(Color(0xFFFFE6A5),17f,Offset(sunX,67f))
                        // The two clouds drift by up to 7 in opposite directions.
                        val drift=sin(2*PI*phase).toFloat()*7f
                        drawOval(Color.White.copy(alpha=.65f),Offset(101f+drift,93f),Size(55f,12f))
                        drawOval(Color.White.copy(alpha=.42f),Offset(29f-drift,107f),Size(52f,10f))
                    }
                    // Both hills are still inside clipPath, so they show only through the window.
                    drawOval(if (evening) Color(0xFF485D66) else Color(0xFF8CAC83), topLeft = Offset(7f, 139f), size = Size(180f, 73f))
                    drawOval(if (evening) Color(0xFF344D55) else Color(0xFF648A72), topLeft = Offset(89f, 150f), size = Size(160f, 74f))
                }
                // These two bars divide the window into four panes.
                drawLine(floor, Offset(99f, 37f), Offset(99f, 174f), 5f)
                drawLine(floor, Offset(41f, 113f), Offset(158f, 113f), 4f)
                drawRoundRect(
                    lerp(floor, Color.White, .12f),
                    Offset(31f, 172f),
                    Size(139f, 10f),
                    CornerRadius(3f, 3f)
                )
                // The sway is zero when motion is off, which freezes the left curtain's lower edge
                // and the morning steam.
                val sway = if (motion) sin(2 * PI * phase).toFloat() * 1.8f else 0f
                val curtain = if (evening) Color(0xFF9C849C) else Color(0xFFD6ADAA)
                drawPath(Path().apply {
                    moveTo(31f, 41f); lineTo(52f, 41f); quadraticTo(58f, 95f, 40f + sway, 132f)
                    lineTo(38f, 166f); lineTo(22f, 166f); close()
                }, curtain)
                drawPath(Path().apply {
                    moveTo(149f, 41f); lineTo(169f, 41f); lineTo(177f, 167f); lineTo(157f, 165f)
                    lineTo(159f, 130f); quadraticTo(148f, 100f, 149f, 41f); close()
                }, curtain)
                drawLine(lerp(curtain, Color.White, .28f), Offset(35f, 44f), Offset(31f, 161f), 2f)
                drawLine(Gold.copy(alpha=.75f),Offset(24f,129f),Offset(43f,131f),4f,StrokeCap.Round)
                // The glow is drawn only in the evening and only if an item in the LAMP slot is
                // equipped; it is a radial fade of radius 60 centred at (266, 124).
                val lamp = room.any { it.slot == PipSlot.LAMP }
                if (lamp && evening) {
                    val lampX=266f;drawCircle(Brush.radialGradient(listOf(Color(0xFFFFDCA0).copy(alpha=.23f),Color.Transparent),Offset(lampX,124f),60f),60f,Offset(lampX,124f))
                }
                // For each slot in furniturePositions, the first equipped item in that slot is
                // drawn by furniture inside its rectangle, and slots with no item are skipped; the
                // list order sets which piece is painted on top.
                furniturePositions.forEach { (slot,rect) -> room.firstOrNull{it.slot==slot}?.let{item->translate(rect.left,rect.top){furniture(item,rect.width,rect.height,evening)}} }
                // Time-of-day details: a steaming mug in the morning, two birds in the afternoon.
                if(time==HomeTime.MORNING){drawRoundRect(Color(0xFFFFEDCD),Offset(128f,157f),Size(14f,16f),CornerRadius(4f,4f));drawCircle(Color(0xFFFFEDCD),5f,Offset(144f,164f),style=Stroke(3f));drawPath(Path().apply{moveTo(135f,153f);quadraticTo(129f+sway,146f,136f,138f)},Color.White.copy(alpha=.35f+.15f*sin(2*PI*phase).toFloat()),style=Stroke(2f,cap=StrokeCap.Round))}
                // Both birds bob together by up to 6 around y 121.
                if(time==HomeTime.AFTERNOON){val birdY=121f+sin(2*PI*phase).toFloat()*6f;drawOval(Color(0xFFF4D88C),Offset(70f,birdY),Size(7f,9f));drawOval(Color(0xFFE7A887),Offset(76f,birdY),Size(7f,9f))}
            } finally {
                drawContext.canvas.restore()
                drawContext.size = previousSize
            }
        }
        // Pip in the room gets the colour value "lavender" and an empty outfit through these
        // locals, whatever the outfit parameter holds.
        CompositionLocalProvider(LocalPipColour provides "lavender", LocalPipOutfit provides emptySet()) {
            // Pip takes 60% of the shorter side, or 72% while celebrating; a 400 x 300 dp room
            // gives 180 dp or 216 dp.
            val pipSize = (if (celebrate) .72f else .6f) * maxWidth.coerceAtMost(maxHeight)
            // An offset of twice Pip's size parks it fully off the left edge. The spring then
            // slides it in once the room shows; with motion off it stands in place from the start.
            val hiddenX = with(LocalDensity.current) { (pipSize * 2).roundToPx() }
            // Starting shown as true when motion is off makes the animation target zero from the
            // start, so no slide runs; with motion on, the effect flips it after the first
            // composition and the spring brings Pip in.
            var shown by remember { mutableStateOf(!motion) }
            LaunchedEffect(Unit) { shown = true }
            val offset by animateIntOffsetAsState(
                if (shown) IntOffset.Zero else IntOffset(-hiddenX, 0),
                spring(Spring.DampingRatioLowBouncy, Spring.StiffnessLow),
                label = "cozy-room-pip"
            )
            // A change-triggered bounce takes priority over the celebration bounce. Neither runs
            // with reduceMotion.
            val bounce = if (outfitChanges > 0 && !profile.reduceMotion) {
                // Raises Pip up to 12 dp over 340 ms and reverses, so one full hop takes 680 ms.
                val value by rememberInfiniteTransition("cozy-room-bounce").animateFloat(
                    0f,
                    -12f,
                    infiniteRepeatable(tween(340, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                    "bounce"
                )
                value
            } else if (celebrate && !profile.reduceMotion) {
                // The celebration bounce is gentler and slower, rising 8 dp over 520 ms each way.
                val value by rememberInfiniteTransition("cozy-room-happy").animateFloat(
                    0f,
                    -8f,
                    infiniteRepeatable(tween(520, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                    "happy"
                )
                value
            } else 0f
            // The slide offset is in pixels and the bounce in dp; when not celebrating, the bottom
            // padding is 3% of the height, for example 9 dp for a 300 dp room.
            Box(
                Modifier
                    .align(if (celebrate) Alignment.Center else Alignment.BottomCenter)
                    .padding(bottom = if (celebrate) 0.dp else (maxHeight.value * .03f).dp)
                    .offset { offset }
                    .offset(y = bounce.dp)
            ) {
                AnimatedPip(
                    Modifier.size(pipSize).clickable(enabled = interactive) {
                        if (profile.soundEffects) onSound(RewardSound.TAP)
                        onPip?.invoke()
                    },
                    reduceMotion = profile.reduceMotion
                )
            }
            if (celebrate) {
                Surface(
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 14.dp, start = 12.dp, end = 12.dp)
                        .testTag("bonnie-room-cheer"),
                    shape = RoundedCornerShape(50),
                    color = Color.White.copy(alpha = .9f)
                ) {
                    // While celebrating, this banner shows the same title as the label below, 4 dp
                    // lower.
                    Text(strings(homeTitle(time)), Modifier.padding(horizontal = 14.dp, vertical = 7.dp), color = Ink)
                }
            }
        }
        // The label is a single bold line that ends in an ellipsis if the title is too long for
        // the width.
        if (showLabel) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 10.dp),
                shape = RoundedCornerShape(50),
                color = Color.White.copy(alpha = .9f)
            ) {
                Text(
                    strings(homeTitle(time)),
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    color = Ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
