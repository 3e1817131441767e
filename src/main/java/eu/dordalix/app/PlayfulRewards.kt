/*
 * Builds the Compose pieces of a task-reward flow: a tappable mascot that reads out a rotating
 * line, a full-screen reward dialog with a gem chest that opens, the canvas drawing of that chest
 * and its scattered gems, a scrolling trail of step circles, and a read-aloud toggle.
 * RewardCelebration owns the state. A saveable `opened` flag, keyed by reward id, drives an
 * Animatable from 0 to 1. Its value is passed into RewardChest and GemSky on every frame, and both
 * call the shared `gem` helper. Tapping the chest or the main button calls `openChest`. A
 * LaunchedEffect then runs the opening animation and may move on through `afterOpen`. All user
 * choices leave the file through ChildActions callbacks or lambda parameters.
 */
package eu.dordalix.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Puts the animated mascot inside one clickable node with merged semantics, so screen readers see
 * a single button labelled with the greeting. Each tap raises a counter that picks the spoken line
 * and is also handed to AnimatedPip.
 */
@Composable
fun PlayfulPip(
    modifier: Modifier,
    profile: Profile,
    speak: (String) -> Unit,
    calm: Boolean = false,
) {
    val strings = LocalStrings.current
    // This uses plain remember, so the count starts again at 0 whenever the composable leaves
    // composition or the activity is recreated.
    var taps by remember { mutableIntStateOf(0) }
    // The English lines are keys; each is passed through `strings` only when spoken, and the list
    // is rebuilt on every recomposition.
    val quotes = listOf(
        "Hi! I'm Pip. Let's take one little step together.",
        "One small start is enough.",
        "You can do this with a grown-up.",
        "Your next little step is waiting."
    )
    val label = strings("Say hello to Pip")
    Box(
        modifier.clickable(role = Role.Button, onClickLabel = label) {
            // The counter is raised before speaking, so the first tap gives taps = 1 and index (1
            // - 1) % 4 = 0, the greeting. The fifth tap gives 4 % 4 = 0 and wraps back to it.
            taps += 1
            // A tap still counts and still reaches the animation when spoken instructions are off;
            // only the speech is skipped.
            if (profile.spokenInstructions) {
                speak(
                    if (calm) strings("Take your time. You can ask for help or take a break.")
                    else strings(quotes[(taps - 1) % quotes.size])
                )
            }
        }.semantics(mergeDescendants = true) { contentDescription = label },
        contentAlignment = Alignment.TopStart
    ) {
        // The calm flag switches both the motion and the spoken text. Reduced motion comes from
        // the profile.
        AnimatedPip(
            Modifier.fillMaxSize(),
            if (calm) PipMotion.Calm else PipMotion.Idle,
            profile.reduceMotion,
            taps,
            null
        )
    }
}

/**
 * Shows one reward in a full-screen dialog. The chest starts closed and opens once. After that,
 * the main button either continues through `afterOpen` or closes the dialog. The other buttons map
 * to the dismiss callbacks on ChildActions.
 */
@Composable
fun RewardCelebration(
    reward: CompletionReward,
    profile: Profile,
    actions: ChildActions,
    viewStory: (() -> Unit)? = null,
    afterOpen: (() -> Unit)? = null,
) {
    val strings = LocalStrings.current
    // Keying on reward.id resets both flags for each new reward. The same reward keeps them across
    // recreation, so the chest stays open and the completion sound is not replayed.
    var opened by rememberSaveable(reward.id) { mutableStateOf(false) }
    var playedCompletion by rememberSaveable(reward.id) { mutableStateOf(false) }
    // The start value is taken from the restored `opened` flag, so a recreated dialog shows an
    // already opened chest at 1 instead of animating again from 0.
    val opening = remember(reward.id) { Animatable(if (opened) 1f else 0f) }
    // Motion needs all three conditions. `areAnimatorsEnabled` is a plain call read during
    // composition, not observed state, so a change to the system animation setting is only seen on
    // the next recomposition.
    val motionAllowed = !profile.reduceMotion && profile.age < 13 && ValueAnimator.areAnimatorsEnabled()
    // Runs once per reward id. The saved `playedCompletion` flag stops the sound from replaying
    // when the effect restarts after recreation.
    LaunchedEffect(reward.id) {
        if (!playedCompletion) {
            playedCompletion = true
            if (profile.soundEffects) actions.onSound(RewardSound.COMPLETE)
        }
    }
    // Restarts whenever `opened` or `motionAllowed` changes. `animateTo` suspends for the full 1.6
    // s tween, so `afterOpen` fires about 250 ms after the lid finishes. A key change cancels both
    // the animation and the pending delay.
    LaunchedEffect(opened, motionAllowed) {
        if (opened && motionAllowed) opening.animateTo(1f, tween(1_600))
        else opening.snapTo(if (opened) 1f else 0f)
        // Only moves on by itself when the opening was animated
        if (opened && afterOpen != null && motionAllowed) {
            // Without motion this branch is skipped, and the user moves on by pressing the main
            // button instead.
            delay(250)
            afterOpen()
        }
    }
    // The guard makes opening happen once. The chest tap and the main button both call this, but
    // only the first call flips the flag and plays the gem sound.
    fun openChest() {
        if (!opened) {
            opened = true
            if (profile.soundEffects) actions.onSound(RewardSound.GEMS)
        }
    }
    // A back press or outside tap goes to `onDismissReward`. Turning off the platform width lets
    // the gradient fill the whole screen.
    Dialog(
        onDismissRequest = actions.onDismissReward,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        ),
    ) {
        Box(
            Modifier.fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF32206B), Color(0xFF743FBD),
                            Color(0xFFB451B5)
                        )
                    )
                )
                .testTag("reward-dialog"),
            contentAlignment = Alignment.TopStart
        ) {
            // With motion off, the sky gets 1 so its gems appear in their settled spread at once.
            // GemSky draws those gems only when `opened` is true, so the 1 has no effect before
            // the chest opens.
            GemSky(if (motionAllowed) opening.value else 1f, opened, Modifier.fillMaxSize())
            // Centred spacing keeps short content in the middle of the screen, while the scroll
            // state lets tall content, for example with large fonts, be scrolled.
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState())
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically)
            ) {
                TextButton(
                    onClick = actions.onDismissReward,
                    modifier = Modifier.align(Alignment.End)
                ) { Text(strings("Close")) }
                Text(
                    strings("LITTLE STEP · BIG SPARKLE"),
                    color = Color(0xFFFFE4A3), style = MaterialTheme.typography.labelLarge
                )
                // Pending approval is checked first, then age. For example, a 14-year-old with a
                // pending reward sees "Your task treasure!", not "Step complete".
                Text(
                    if (reward.pendingApproval) strings("Your task treasure!")
                    else if (profile.age >= 13) strings("Step complete")
                    else strings("You did it!"),
                    Modifier.semantics { heading() },
                    color = Color.White, style = MaterialTheme.typography.displaySmall,
                    textAlign = TextAlign.Center
                )
                Text(
                    reward.taskTitle, color = Color(0xFFEADFFF),
                    style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center
                )
                Box(
                    Modifier.widthIn(max = 580.dp).fillMaxWidth().height(300.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The chest gets the raw animated value. The click is disabled once opened so
                    // it cannot fire again, and the spoken description changes to match the
                    // chest's state.
                    RewardChest(
                        opening.value,
                        Modifier.fillMaxSize().clickable(
                            enabled = !opened,
                            role = Role.Button, onClickLabel = strings("Open your gem chest")
                        ) { openChest() }
                            .semantics {
                                contentDescription =
                                    if (opened) strings("Opened gem chest")
                                    else strings("Open your gem chest")
                            }
                    )
                    // The mascot overlay appears only for ages under 13. Its fourth argument goes
                    // from 0 to 1 exactly once, when the chest opens.
                    if (profile.age < 13) {
                        AnimatedPip(
                            Modifier.size(90.dp).align(Alignment.TopEnd),
                            if (opened) PipMotion.Celebrate else PipMotion.Idle,
                            profile.reduceMotion,
                            if (opened) 1 else 0,
                            null
                        )
                    }
                }
                // Merged semantics with a polite live region let accessibility services announce
                // the gem line as one phrase when its text changes.
                Row(
                    modifier = Modifier.semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AppGlyph(Glyph.Gem, Color(0xFF7EFAFF), Modifier.size(42.dp))
                    // `reward.gems` fills `{0}`. Rewards waiting for approval are worded as
                    // pending diamonds, not added gems.
                    Text(
                        if (reward.pendingApproval) strings(
                            "{0} pending diamonds", reward.gems
                        ) else strings("+{0} gems", reward.gems),
                        color = Color.White,
                        style = MaterialTheme.typography.displaySmall
                    )
                }
                // Precedence is pending approval, then journey complete, then opened. A finished
                // journey keeps its message whether or not the chest is open.
                Text(
                    if (reward.pendingApproval)
                        strings("Waiting for parent approval")
                    else if (reward.journeyEarned)
                        strings("Today's adventure is complete")
                    else if (opened) strings("A little sparkle for a real-life step.")
                    else strings("A little treasure, earned by you."),
                    color = Color(0xFFEADFFF), textAlign = TextAlign.Center
                )
                // Before opening, the button opens the chest. Afterwards it calls `afterOpen` if
                // one was given, or closes the dialog otherwise. The test tag changes with the
                // state so each stage can be found separately.
                Button(
                    onClick = {
                        if (opened) (afterOpen ?: actions.onDismissReward)()
                        else openChest()
                    },
                    modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().heightIn(min = 64.dp)
                        .testTag(if (opened) "reward-next" else "open-chest"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFFDB67),
                        contentColor = Color(0xFF3F246F)
                    )
                ) {
                    // The label follows the same three cases as the click handler above it.
                    Text(
                        if (!opened) strings("Open my chest")
                        else if (afterOpen != null) strings("Keep going")
                        else strings("Done")
                    )
                }
                // The story link appears only after opening, and only when a handler is supplied.
                if (opened && viewStory != null) {
                    TextButton(
                        onClick = viewStory,
                        modifier = Modifier.testTag("reward-story")
                    ) {
                        Text(strings("Watch my new story"))
                    }
                }
                // "Not now" is offered only before opening. Afterwards a spacer of the same 48 dp
                // keeps the rows below from shifting up.
                if (!opened) {
                    TextButton(
                        actions.onDismissReward,
                        Modifier.heightIn(min = 48.dp)
                    ) { Text(strings("Not now")) }
                } else Spacer(Modifier.height(48.dp))
                // The count and "Skip remaining animations" appear only when more rewards are queued after
                // this one.
                if (reward.remainingMoments > 0) {
                    Text(
                        strings(
                            "{0} more task rewards",
                            reward.remainingMoments
                        ),
                        color = Color.White
                    )
                    // Hands the whole queue to `onDismissAllRewards` rather than closing only this
                    // reward.
                    TextButton(
                        actions.onDismissAllRewards
                    ) { Text(strings("Skip remaining animations")) }
                }
                // The footer says the reward is already stored, so opening the chest changes
                // nothing but the display.
                Text(
                    if (reward.pendingApproval) strings(
                        "Your check-in is saved. Diamonds become spendable after approval."
                    )
                    else strings("Already saved. Opening the chest is just for fun."),
                    color = Color(0xFFEADFFF), textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Paints the dialog background: a warm glow, 18 fixed sparkles, and, once opened, 24 gems that
 * spread out with `progress`.
 */
@Composable
private fun GemSky(progress: Float, opened: Boolean, modifier: Modifier) {
    Canvas(modifier) {
        // The centre sits at 42% of the height, near the chest, and both the glow and the gem
        // spiral use it.
        val center = Offset(size.width / 2, size.height * 0.42f)
        drawCircle(
            Brush.radialGradient(
                listOf(Color(0xFFFFCE70).copy(alpha = 0.35f), Color.Transparent),
                center, size.width * 0.7f
            ), size.width * 0.7f, center
        )
        // Positions come from modular steps, so they look scattered but stay the same every frame.
        // For index 3, x = (111 % 97) / 97 ≈ 0.14 of the width and y = (159 % 101) / 101 ≈ 0.57 of
        // the height. Every third sparkle has the larger 3 dp radius.
        repeat(18) { index ->
            val x = size.width * (index * 37 % 97 / 97f)
            val y = size.height * (index * 53 % 101 / 101f)
            drawCircle(
                Color.White.copy(alpha = 0.35f),
                if (index % 3 == 0) 3.dp.toPx() else 1.5.dp.toPx(), Offset(x, y)
            )
        }
        if (opened) {
            // Gems spread out along a golden-angle spiral and drift down as they fade
            repeat(24) { index ->
                val angle = index * 137.5 * PI / 180
                // `index % 4` gives four rings at 0.25, 0.38, 0.51 and 0.64 of the width. All of
                // them grow with progress, capped at 1. Index 5 lands on the 0.38 ring.
                val radius = size.width * (0.25f + index % 4 * 0.13f) * progress.coerceAtMost(1f)
                val x = center.x + cos(angle).toFloat() * radius
                // The downward drift grows with progress squared and reaches 16% of the height at
                // 1.
                val y = center.y + sin(angle).toFloat() * radius + progress * progress * size.height *
                        0.16f
                // While animating, alpha falls from 1 to about 0.36 near the end. At exactly 1 it
                // settles at 0.20, so resting gems stay faint behind the text.
                val gemAlpha = if (progress < 1f) 1f - progress * 0.65f else 0.20f
                // Each gem turns about its own centre. Its size of 22, 32, 42 or 52 dp and its
                // colour variant both cycle with `index % 4`.
                rotate(index * 29f + progress * 100f, Offset(x, y)) {
                    gem(Offset(x, y), (22 + index % 4 * 10).dp.toPx(), gemAlpha, index % 4)
                }
            }
        }
    }
}

/**
 * Draws the chest for a progress value from 0 (closed) to 1 (open). Interior gems, rising jewels
 * and a burst appear only once progress is above 0.
 */
@Composable
private fun RewardChest(progress: Float, modifier: Modifier) {
    Canvas(modifier) {
        val p = progress.coerceIn(0f, 1f)
        // The chest is drawn on a 360x250 design grid centred on the origin
        val factor = minOf(size.width / 360f, size.height / 250f)
        withTransform({
            translate(size.width / 2, size.height / 2 + 24f)
            scale(factor, factor, Offset.Zero)
        }) {
            val outline = Color(0xFF3C246F)
            val deep = Color(0xFF5530A2)
            val mid = Color(0xFF8D62E9)
            val light = Color(0xFFB99AFD)
            val brass = Color(0xFFD18C20)
            val brassLight = Color(0xFFFFE28A)
            // The glow behind the chest brightens from alpha 0.55 to 0.80 as the chest opens.
            drawCircle(
                Brush.radialGradient(
                    listOf(
                        Color(0xFFFFDF76).copy(alpha = 0.55f + 0.25f * p),
                        Color.Transparent
                    ), Offset(0f, -18f), 150f
                ), 150f, Offset(0f, -18f)
            )
            drawOval(Color.Black.copy(alpha = 0.20f), Offset(-128f, 91f), Size(256f, 28f))
            // The dark interior and its gems are skipped while closed, so a closed chest shows
            // nothing inside.
            if (p > 0f) {
                drawRoundRect(
                    Color(0xFF241544), Offset(-112f, -31f), Size(224f, 66f),
                    CornerRadius(18f)
                )
                drawRoundRect(
                    Gold.copy(alpha = 0.9f), Offset(-108f, -28f),
                    Size(216f, 10f), CornerRadius(5f)
                )
                // Each triple gives x, y and width. A gem rises from (1 - p)·(34 + index % 3 · 8)
                // units below its place and fades in with alpha p. At p = 0.5, index 1 is still 21
                // units low. Indexes 0, 5 and 10 use variant 3.
                listOf(
                    Triple(-78f, 12f, 33f), Triple(-45f, -3f, 39f), Triple(-10f, 8f, 36f),
                    Triple(25f, -6f, 41f), Triple(64f, 10f, 34f), Triple(88f, -1f, 27f),
                    Triple(-67f, -25f, 31f), Triple(-28f, -34f, 37f),
                    Triple(10f, -31f, 42f), Triple(48f, -30f, 35f), Triple(76f, -22f, 28f)
                ).forEachIndexed { index, (x, y, width) ->
                    val offset = (1f - p) * (34f + index % 3 * 8f)
                    gem(
                        Offset(x, y + offset), width, p, if (index % 5 == 0) 3 else 0
                    )
                }
            }
            // The body is drawn after the interior so its front covers the lower half of those
            // gems, which then look as if they sit inside.
            drawRoundRect(
                Brush.verticalGradient(
                    listOf(
                        light, mid,
                        deep
                    ), -2f, 103f
                ), Offset(-118f, 10f), Size(236f, 96f), CornerRadius(18f)
            )
            drawRoundRect(
                outline, Offset(-118f, 10f), Size(236f, 96f),
                CornerRadius(18f), style = Stroke(6f)
            )
            drawLine(
                Color.White.copy(alpha = 0.24f),
                Offset(-102f, 27f), Offset(102f, 27f), strokeWidth = 4f
            )
            // Two brass straps at x = ±78, each filled first and then outlined.
            listOf(-78f, 78f).forEach { x ->
                drawRoundRect(
                    Brush.horizontalGradient(
                        listOf(brass, Gold, brassLight)
                    ), Offset(x - 10f, 12f), Size(20f, 91f),
                    CornerRadius(6f)
                )
                drawRoundRect(
                    brass, Offset(x - 10f, 12f), Size(20f, 91f),
                    CornerRadius(6f), style = Stroke(3f)
                )
            }
            // The lid lifts and tilts back as the chest opens
            withTransform({
                // At p = 0 the lid's bottom edge, at -16, lands at y = 8, just above the body top
                // at 10. At p = 1 it has risen 82 units and tilted 8°, pivoting on the translated
                // origin.
                translate(0f, 24f - 82f * p)
                rotate(-8f * p, Offset.Zero)
            }) {
                // The closed shape has a flat bottom at -16 and straight sides up to -55. Two
                // mirrored cubics then meet at the dome top, -121.
                val lid = Path().apply {
                    moveTo(-120f, -16f)
                    lineTo(-120f, -55f)
                    cubicTo(-110f, -101f, -66f, -121f, 0f, -121f)
                    cubicTo(66f, -121f, 110f, -101f, 120f, -55f)
                    lineTo(120f, -16f)
                    close()
                }
                drawPath(
                    lid,
                    Brush.verticalGradient(listOf(light, mid, deep), -121f, -16f)
                )
                drawPath(lid, outline, style = Stroke(6f))
                drawLine(
                    Color.White.copy(alpha = 0.3f),
                    Offset(-80f, -92f), Offset(52f, -105f), strokeWidth = 5f
                )
                listOf(-78f, 78f).forEach { x ->
                    drawRoundRect(
                        Brush.horizontalGradient(
                            listOf(brass, Gold, brassLight)
                        ), Offset(x - 10f, -108f), Size(20f, 90f),
                        CornerRadius(7f)
                    )
                    drawRoundRect(
                        brass, Offset(x - 10f, -108f), Size(20f, 90f),
                        CornerRadius(7f), style = Stroke(3f)
                    )
                }
                // The lock plate and its gem sit inside the lid transform, so they lift and tilt
                // with the lid.
                drawRoundRect(Gold, Offset(-25f, -44f), Size(50f, 32f), CornerRadius(9f))
                drawRoundRect(
                    brass, Offset(-25f, -44f), Size(50f, 32f),
                    CornerRadius(9f), style = Stroke(3f)
                )
                gem(Offset(0f, -28f), 23f, 1f)
            }
            // The front plate is drawn outside the lid transform, so it stays on the body.
            drawRoundRect(Gold, Offset(-24f, 36f), Size(48f, 48f), CornerRadius(11f))
            drawRoundRect(
                brass, Offset(-24f, 36f), Size(48f, 48f),
                CornerRadius(11f), style = Stroke(3f)
            )
            gem(Offset(0f, 60f), 27f, 1f)
            // Three large gems rise above the chest. At p = 1 the centre one reaches y = -118, the
            // left one -93 and the right one -94.
            if (p > 0f) {
                gem(Offset(-48f, -65f - p * 28f), 54f, 1f)
                gem(Offset(48f, -71f - 23f * p), 50f, 1f)
                gem(Offset(0f, -80f - 38f * p), 68f, 1f)
            }
            // Small gems burst out of the chest while it is opening
            if (p in 0.001f..0.999f) {
                // The burst spreads at full range from p ≈ 0.69, since 1 / 1.45 ≈ 0.69, and the
                // gems fade linearly to 0 at p = 1.
                val burst = (1.45f * p).coerceAtMost(1f)
                val fade = (1f - p).coerceIn(0f, 1f)
                repeat(12) { index ->
                    val angle = (index * 28 - 168) * PI / 180
                    val distance = 38 + 112 * burst
                    val x = cos(angle).toFloat() * distance
                    val y = sin(angle).toFloat() * distance - 18f + p * 34f * p
                    // Sizes cycle through 13, 17 and 21 units.
                    gem(Offset(x, y), index % 3 * 4f + 13f, fade)
                }
            }
        }
    }
}

/**
 * Draws one faceted gem: a crown-shaped body, a darker right facet, a white shine on the left, an
 * outline and a highlight line. `variant` indexes the four-entry colour lists, so it must be 0 to
 * 3 or the lookup throws.
 */
private fun DrawScope.gem(center: Offset, width: Float, alpha: Float, variant: Int = 0) {
    val halfW = width / 2
    // All points scale with `halfW`. For width 20, the top corners sit 7 above the centre, the
    // shoulders 1 above it, and the tip 10 below it.
    val crown = Path().apply {
        moveTo(center.x - halfW * 0.55f, center.y - halfW * 0.70f)
        lineTo(center.x + halfW * 0.55f, center.y - halfW * 0.70f)
        lineTo(center.x + halfW, center.y - halfW * 0.10f)
        lineTo(center.x, center.y + halfW)
        lineTo(center.x - halfW, center.y - halfW * 0.10f)
        close()
    }
    val gemColors = listOf(
        Color(0xFF54E8FF), Color(0xFFFF83CF),
        Color(0xFF96FFAA), Color(0xFFFFD46E)
    )
    val gemDarks = listOf(
        Color(0xFF1689B5), Color(0xFFC333A0),
        Color(0xFF239D83), Color(0xFFDA822B)
    )
    val color = gemColors[variant]
    val darkColor = gemDarks[variant]
    // The alpha argument fades the fill without changing the base colour, so the same gem can fade
    // in or out.
    drawPath(crown, color, alpha)
    val side = Path().apply {
        moveTo(center.x, center.y + halfW); lineTo(center.x, center.y - halfW * 0.70f)
        lineTo(center.x + halfW * 0.55f, center.y - halfW * 0.70f)
        lineTo(center.x + halfW, center.y - halfW * 0.10f); close()
    }
    drawPath(side, darkColor, alpha)
    val shine = Path().apply {
        moveTo(center.x - halfW * 0.55f, center.y - halfW * 0.70f)
        lineTo(center.x, center.y - halfW * 0.70f)
        lineTo(center.x - halfW * 0.20f, center.y - halfW * 0.10f)
        lineTo(center.x - halfW, center.y - halfW * 0.10f); close()
    }
    drawPath(shine, Color.White.copy(alpha = alpha * 0.65f))
    // The outline width is 4.5% of the gem's width, so strokes stay in proportion at every size.
    drawPath(
        crown,
        Color(0xFF14607E),
        alpha,
        style = Stroke(
            width * 0.045f
        )
    )
    drawLine(
        Color.White.copy(alpha = alpha * 0.8f),
        Offset(center.x - halfW * 0.6f, center.y - halfW * 0.25f),
        Offset(center.x + halfW * 0.6f, center.y - halfW * 0.25f),
        strokeWidth = width * 0.06f
    )
}

/**
 * Shows tasks as numbered circles joined by short bars, scrolling sideways. Each circle's colour,
 * mark and spoken description come from that task's entry in `finished` and from whether it is
 * `current`.
 */
@Composable
fun AdventureTrail(
    tasks: List<StepTask>,
    finished: Map<String, Progress>,
    current: String?,
) {
    val strings = LocalStrings.current
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        tasks.forEachIndexed { index, task ->
            if (index > 0) {
                Box(
                    Modifier.width(18.dp).height(4.dp).background(
                        Line,
                        CircleShape
                    )
                )
            }
            // A task with no entry in `finished` has all three flags false, so it is shown as
            // current or later.
            val done = finished[task.id]?.status == "done"
            val pending = finished[task.id]?.status == "pending"
            val skipped = finished[task.id]?.status == "skipped"
            val active = task.id == current
            // Skipped has no colour of its own. A skipped task that is also current gets a purple
            // fill with a muted dash, but its description says "Left for today".
            val container =
                when {
                    done -> Mint
                    pending -> Gold
                    active -> Purple
                    else -> Color.White
                }
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape).background(container)
                    .semantics {
                        // The step number is 1-based. The status phrase is looked up through
                        // `strings` on its own and then placed into `{2}`.
                        contentDescription = strings(
                            "Step {0}: {1}. {2}",
                            index + 1,
                            task.title,
                            strings(
                                if (done) "Done"
                                else if (pending) "Waiting for parent confirmation"
                                else if (skipped) "Left for today"
                                else if (active) "Current"
                                else "Later"
                            )
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                // Marks follow the same order as the description: check, ellipsis, dash, then the
                // number. The number is white only on the purple current circle.
                when {
                    done -> AppGlyph(
                        Glyph.Check,
                        Forest,
                        Modifier.size(20.dp)
                    )

                    pending ->
                        Text(
                            "…",
                            color = Ink,
                            fontWeight = FontWeight.ExtraBold
                        )

                    skipped ->
                        Text(
                            "–",
                            color = Muted,
                            fontWeight = FontWeight.ExtraBold
                        )

                    else ->
                        Text(
                            (index + 1).toString(),
                            color = if (active) Color.White else Muted,
                            fontWeight = FontWeight.ExtraBold
                        )
                }
            }
        }
    }
}

/**
 * Toggles read-aloud. The icon and label switch to a pause or stop state while `actions.speaking`
 * is true.
 */
@Composable
fun HearButton(text: String, actions: ChildActions, compact: Boolean = false) {
    val strings = LocalStrings.current
    val label =
        if (actions.speaking) strings("Stop reading")
        else if (compact) strings("Hear task") else strings("Hear this step")
    // While anything is being read, this stops it rather than starting this text, so a second tap
    // stops speech started by any button.
    val action = {
        if (actions.speaking) actions.onStopSpeech()
        else actions.onSpeak(text)
    }
    // The compact form is a 48 dp icon button whose label exists only as a content description.
    // The full form shows the label next to the icon and keeps at least a 48 dp height.
    if (compact) {
        IconButton(
            onClick = action,
            modifier = Modifier.size(48.dp).semantics { contentDescription = label }
        ) {
            AppGlyph(
                if (actions.speaking) Glyph.Pause else Glyph.Speaker,
                Purple,
                Modifier.size(24.dp)
            )
        }
    } else {
        TextButton(action, Modifier.heightIn(min = 48.dp)) {
            AppGlyph(
                if (actions.speaking) Glyph.Pause else Glyph.Speaker,
                MaterialTheme.colorScheme.primary,
                Modifier.size(22.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(label)
        }
    }
}
