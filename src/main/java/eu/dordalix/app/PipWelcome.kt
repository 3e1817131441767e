/*
 * Builds the onboarding screen where the user taps an egg three times to hatch Pip, plus a
 * selectable choice card. PipWelcome keeps the tap count and a hatched flag in saveable state. A
 * LaunchedEffect drives a hatch Animatable from 0 to 1, and that value goes to PipHatchingScene as
 * progress. The scene derives crack, split, fade, wiggle and emergence values from that progress
 * and draws PipEgg over the Pip image. Everything sits inside WelcomePage, which supplies the
 * header, progress bar, a scrolling area that fades in on each step, and the bottom action button.
 */
package eu.dordalix.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** Onboarding page with a header, a progress bar, scrolling content and a bottom action button. */
@Composable
fun WelcomePage(title: String, subtitle: String, step: Int, total: Int, button: String, enabled: Boolean = true,
                next: () -> Unit, back: (() -> Unit)? = null, soundOn: Boolean = true,
                toggleSound: (() -> Unit)? = null, reduceMotion: Boolean = false,
                content: @Composable ColumnScope.() -> Unit) {
    val strings = LocalStrings.current
    // Remembered as a lambda keyed on step and total, so LinearProgressIndicator reads a fresh
    // fraction only when they change. total is raised to at least 1 so a zero total cannot divide
    // by zero, and the result is clamped. For example, step 3 of 2 gives 1.5, which is clamped to
    // 1.
    val progress = remember(step, total) { { (step.toFloat() / total.coerceAtLeast(1)).coerceIn(0f, 1f) } }
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFFFBFAFF), Paper, Color(0xFFECF7EF))))) {
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding(), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.widthIn(max = 580.dp).fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                AppGlyph(Glyph.Sprout, Purple, Modifier.size(26.dp))
                Text("little steps", Modifier.weight(1f).padding(start = 8.dp),
                    style = MaterialTheme.typography.titleLarge, color = Ink)
                if (toggleSound != null) TextButton(onClick = toggleSound, modifier = Modifier.heightIn(min = 48.dp).testTag("welcome-sound")) {
                    Text(strings(if (soundOn) "Sound on" else "Sound off"), style = MaterialTheme.typography.labelMedium) }
            }
            LinearProgressIndicator(progress, Modifier.widthIn(max = 532.dp).fillMaxWidth().padding(horizontal = 24.dp),
                color = Purple, trackColor = Lilac)
            // weight(1f) gives the scrolling content only the height left between the header rows
            // and the bottom button column, so the button stays on screen however long the content
            // is.
            Box(Modifier.weight(1f).widthIn(max = 560.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
                val scroll = rememberScrollState()
                // Starts at 1 so content is fully visible whenever the effect snaps instead of
                // animating.
                val reveal = remember { Animatable(1f) }
                // Keyed on step, so each new step scrolls back to the top and replays the fade.
                // Motion is skipped both for the reduceMotion flag and when the system has
                // animators turned off.
                LaunchedEffect(step) {
                    scroll.scrollTo(0)
                    if (reduceMotion || !ValueAnimator.areAnimatorsEnabled()) reveal.snapTo(1f)
                    else { reveal.snapTo(0f); reveal.animateTo(1f, tween(240)) }
                }
                // reveal.value is read inside the graphicsLayer block, so the fade changes layer
                // properties each frame without recomposing the column. At reveal 0 the content is
                // transparent and sits 10dp lower, then rises into place as reveal reaches 1.
                Column(Modifier.fillMaxWidth().verticalScroll(scroll).graphicsLayer {
                    alpha = reveal.value
                    translationY = if (reduceMotion) 0f else (1f - reveal.value) * 10.dp.toPx()
                }.padding(horizontal = 24.dp, vertical = 18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(title, Modifier.semantics { heading() }.testTag("welcome-question"),
                        style = MaterialTheme.typography.headlineLarge,
                        color = Ink, textAlign = TextAlign.Center)
                    if (subtitle.isNotBlank()) Text(subtitle, color = Muted, textAlign = TextAlign.Center)
                    content()
                }
            }
            Column(Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Button(onClick = next, enabled = enabled, shape = RoundedCornerShape(20.dp),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp).testTag("welcome-next")) { Text(button) }
                // When there is no back handler, a 12dp spacer keeps some room under the main
                // button.
                if (back != null) TextButton(onClick = back, modifier = Modifier.heightIn(min = 46.dp)) {
                    Text(strings("Back"))
                } else Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * `crack`: 0 intact -> 1 split-line; `split`: 0 closed -> 1 fully open.
 */
@Composable
fun PipEgg(colour: PipColour, modifier: Modifier, crack: Float = 0f,
           split: Float = 0f, sceneMargins: Boolean = false) {
    // All egg geometry is written in a 180 by 220 design space and scaled to fit the canvas.
    Canvas(modifier) {
        // With scene margins, the egg is inset by 14.4% of the width and 9.6% of the height on
        // each side. For a 250px-wide canvas, insetX is 36, and the horizontal scale is (250 - 72)
        // / 180, about 0.99.
        val insetX = if (sceneMargins) size.width * .144f else 0f
        val insetY = if (sceneMargins) size.height * .096f else 0f
        translate(insetX, insetY) {
        // The scale pivot is Offset.Zero, so the design origin lands on the already translated
        // top-left corner.
        withTransform({ scale((size.width - 2 * insetX) / 180f, (size.height - 2 * insetY) / 220f, Offset.Zero) }) {
            // The outline starts at the top point (90,12), then traces the right side, the bottom
            // and the left side back to the start with three cubic curves.
            val egg = Path().apply {
                moveTo(90f, 12f)
                cubicTo(145f, 12f, 176f, 111f, 172f, 155f)
                cubicTo(169f, 222f, 11f, 222f, 8f, 155f)
                cubicTo(4f, 111f, 35f, 12f, 90f, 12f)
                close()
            }
            // A zigzag across the egg, from x 0 to 180 with y between 114 and 133, that marks
            // where the shell splits.
            val halfPoints = listOf(
                0f to 122f, 27f to 114f, 44f to 132f,
                64f to 115f, 88f to 133f, 112f to 114f, 136f to 132f,
                155f to 115f, 180f to 123f
            )
            // top encloses everything above the zigzag and bottom everything below it. Both follow
            // the same reversed points, so the two clip regions meet exactly along the crack.
            val top = Path().apply { moveTo(0f, 0f); lineTo(180f, 0f); halfPoints.asReversed().forEach { (x, y) -> lineTo(x, y) }; close() }
            val bottom = Path().apply { moveTo(0f, 220f); lineTo(180f, 220f); halfPoints.asReversed().forEach { (x, y) -> lineTo(x, y) }; close() }

            // Paints one shell inside the given outline: a diagonal gradient fill, a faint accent
            // stroke, then speckles and a highlight clipped to the outline so none of them spill
            // past the edge.
            fun DrawScope.shell(outline: Path) {
                drawPath(outline, Brush.linearGradient(
                    listOf(Color.White, colour.light, colour.light, colour.accent.copy(alpha = .65f)),
                    start = Offset(28f, 25f), end = Offset(180f, 210f)
                ))
                drawPath(outline, colour.accent.copy(alpha = .35f), style = Stroke(2f))
                clipPath(outline) {
                    val dashes = listOf(46f to 62f, 111f to 91f, 60f to 154f, 135f to 172f)
                    // The four speckles alternate between -34 and 35 degrees by index parity. Each
                    // is an 18 by 36 oval centred on its point and rotated about that point.
                    for ((i, p) in dashes.withIndex()) {
                        val angle = if (i % 2 == 0) -34f else 35f
                        withTransform({ rotate(angle, Offset(p.first, p.second)) }) {
                            drawOval(colour.accent.copy(alpha = .25f), Offset(p.first - 9f, p.second - 18f),
                                Size(18f, 36f))
                        }
                    }
                    drawOval(Color.White.copy(alpha = .45f), Offset(33f, 43f), Size(12f, 43f))
                }
            }

            // A split of 0.001 or less is treated as closed, and the whole egg is drawn once
            // without clipping.
            if (split <= .001f) shell(egg)
            else {
                // Both halves draw the full egg clipped to their own region, so their shading
                // lines up. At split 1, the top half moves by (-16, -35) and tilts 16 degrees
                // counterclockwise about (90,110), while the bottom half moves by (8, 16).
                translate(-16f * split, -35f * split) {
                    rotate(-16f * split, Offset(90f, 110f)) {
                        clipPath(top) { shell(egg) }
                    }
                }
                translate(8f * split, 16f * split) {
                    clipPath(bottom) { shell(egg) }
                }
            }

            // The crack is drawn only while the halves are still almost together (split under
            // 0.04). Above a crack value of 0.35 it gains two more segments toward the bottom. The
            // crack value also sets the stroke's alpha.
            if (crack > 0f && split < .04f) {
                val zig = Path().apply {
                    moveTo(85f, 60f); lineTo(105f, 93f); lineTo(84f, 117f)
                    if (crack > .35f) { lineTo(103f, 146f); lineTo(77f, 174f) }
                }
                clipPath(egg) { drawPath(zig, colour.accent.copy(alpha = crack.coerceIn(0f, 1f)), style = Stroke(3.5f, cap = StrokeCap.Round)) }
            }
        }
        }
    }
}

/** Hatching egg and the revealed Pip. */
@Composable
fun PipHatchingScene(colourId: String, progress: Float, reduceMotion: Boolean, modifier: Modifier = Modifier, eggCrack: Float = 0f) {
    val strings = LocalStrings.current
    val colour = PipColours.get(colourId)
    // The shell opens over progress 0.42 to 0.80. For example, progress 0.61 gives (0.19 / 0.38) =
    // 0.5.
    val opened = ((progress - .42f) / .38f).coerceIn(0f, 1f)
    // Pip emerges over progress 0.30 to 0.55, so it starts showing before the shell begins to
    // open.
    val emerged = ((progress - .30f) / .25f).coerceIn(0f, 1f)
    val p = if (reduceMotion && progress > 0f) 1f else progress
    // The idle rocking runs only before hatching starts and when motion is allowed. It swings
    // between -2.5 and 2.5 degrees, taking 1400 ms each way.
    val idleSway = if (!reduceMotion && progress == 0f) {
        val transition = rememberInfiniteTransition(label = "egg-idle")
        transition.animateFloat(-2.5f, 2.5f,
            infiniteRepeatable(tween(1400), RepeatMode.Reverse),
            label = "egg-rock").value
    } else 0f
    // sin(p·9π) makes 4.5 swings over the whole hatch, damped as the shell opens. At progress 0.5,
    // opened is about 0.21 and the sine is 1, giving 5 × 0.79 ≈ 3.95 degrees plus any idle sway.
    val wiggle = if (!reduceMotion) sin(p * 9f * PI).toFloat() * (1f - opened) * 5f + idleSway else 0f
    // The scene has a fixed 250 by 270 dp size. Its spoken description switches to the greeting
    // only once progress reaches 1.
    Box(modifier.size(250.dp, 270.dp).semantics {
        contentDescription = strings(if (progress >= 1f) "Hello, little Pip!" else "Your Pip egg")
    }, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            drawCircle(Brush.radialGradient(listOf(colour.light, colour.light.copy(alpha = .08f))),
                radius = size.minDimension * .48f, center = Offset(size.width * .5f, size.height * .46f))
            drawOval(colour.accent.copy(alpha = .12f), Offset(size.width * .2f, size.height * .87f),
                Size(size.width * .6f, size.height * .07f))
            // Eight sparkle dots are spaced 45 degrees apart and alternate between gold and
            // accent. As the shell opens, their ring radius grows from 0.23 to 0.47 of the smaller
            // side, and the dots shrink to 60% of their starting size.
            if (opened > 0f && !reduceMotion) {
                for (i in 0 until 8) {
                    val angle = Math.PI * i / 4
                    val radius = size.minDimension * (.23f + .24f * opened)
                    drawCircle(if (i % 2 == 0) Gold else colour.accent.copy(alpha = .65f),
                        radius = size.minDimension * .016f * (1f - .4f * opened),
                        center = Offset(size.width * .5f + cos(angle).toFloat() * radius, size.height * .47f + sin(angle).toFloat() * radius))
                }
            }
        }
        CompositionLocalProvider(LocalPipColour provides colourId) {
            // At emerged 0 the image is invisible, scaled to 0.55 and 28dp lower. At emerged 1 it
            // is opaque, full size and in place.
            Image(pipPainter(), null, Modifier.size(232.dp).graphicsLayer {
                alpha = emerged
                val s = .55f + .45f * emerged
                scaleX = s; scaleY = s
                translationY = if (reduceMotion) 0f else (1f - emerged) * 28.dp.toPx()
            })
        }
        // Once the shell is fully open the egg leaves composition. Just before that, at opened
        // 0.99, its alpha is already near 0.06.
        if (opened < 1f) {
            PipEgg(colour, Modifier.fillMaxSize().graphicsLayer {
                // Fade the egg pieces as one layer over the revealed Pip.
                compositingStrategy = CompositingStrategy.ModulateAlpha
                rotationZ = wiggle; alpha = (1f - .95f * opened).coerceIn(0f, 1f)
            }, crack = max(eggCrack, (progress * 3f).coerceIn(0f, 1f)), split = opened, sceneMargins = true)
        }
    }
}

/** Egg-hatching welcome that introduces Pip. */
@Composable
fun PipWelcome(
    profile: Profile,
    busy: Boolean = false,
    sound: (RewardSound) -> Unit = {},
    toggleSound: (() -> Unit)? = null,
    later: (() -> Unit)? = null,
    finished: (String, Int) -> Unit,
) {
    val strings = LocalStrings.current
    // Welcome state survives configuration changes.
    val taps = rememberSaveable { mutableIntStateOf(0) }
    val hatched = rememberSaveable { mutableStateOf(false) }
    // The hatch value itself is not saved. It is rebuilt from the saved flag, so after a
    // configuration change a finished hatch shows at 1, while an unfinished one restarts from 0
    // and the effect replays it.
    val hatch = remember { Animatable(if (hatched.value) 1f else 0f) }
    val animated = !profile.reduceMotion && ValueAnimator.areAnimatorsEnabled()
    // The effect is keyed on taps, on animated and on hatched. If animation gets turned off
    // mid-hatch, it restarts and snaps to the end; a skip that sets hatched snaps it there too.
    // The hatched check stops a replay once Pip is born.
    LaunchedEffect(taps.intValue, animated, hatched.value) {
        // Pip counts as born only after the hatch animation finishes (or is skipped).
        if (taps.intValue >= 3 && !hatched.value) {
            // animateTo suspends for 1500 ms at constant speed. Setting hatched afterwards changes
            // an effect key, so the effect reruns once and takes the snap branch, which leaves the
            // value at 1.
            if (animated) {
                hatch.animateTo(1f, tween(1500, easing = LinearEasing))
                hatched.value = true
            } else {
                hatch.snapTo(1f)
                hatched.value = true
            }
        } else if (hatched.value) hatch.snapTo(1f)
    }

    // Taps are ignored while busy and after the third. When sound effects are on, the third tap
    // plays the hatch sound and the earlier taps play the tap sound.
    fun tapEgg() {
        if (!busy && taps.intValue < 3) {
            taps.intValue++
            if (profile.soundEffects) sound(if (taps.intValue == 3) RewardSound.HATCH else RewardSound.TAP)
        }
    }

    // The title has three states: waiting, hatching (three taps made but not yet hatched), and
    // hatched.
    val title = strings(if (hatched.value) "Hello, little Pip!" else if (taps.intValue >= 3) "Someone is waking up…" else "A little friend is waiting.")
    val subtitle = strings(if (hatched.value) "Pip will be your little routine companion." else "Tap the egg three times. Take your time.")
    // Before the third tap, the button counts down the taps left. After one tap it reads "Tap the
    // egg · 2 left".
    val button = if (hatched.value) strings("Let's begin") else if (taps.intValue >= 3) strings("Skip animation") else strings("Tap the egg · {0} left", 3 - taps.intValue)
    val advance = {
        // The revealed egg advances; during hatching the same safe-area button gives an accessible skip affordance.
        if (hatched.value) finished("lavender", 3)
        else if (taps.intValue >= 3) hatched.value = true
        else tapEgg()
    }

    // With step and total both 1, the progress bar is full, and WelcomePage's reveal runs once
    // here rather than on each tap.
    WelcomePage(title = title, subtitle = subtitle, step = 1,
        total = 1, button = button, enabled = !busy, next = advance, back = null, soundOn = profile.soundEffects,
        toggleSound = toggleSound,
        reduceMotion = profile.reduceMotion) {
            // The welcome always shows the lavender Pip without an outfit.
            CompositionLocalProvider(LocalPipColour provides "lavender", LocalPipOutfit provides emptySet()) {
                // Tapping the scene also taps the egg.
                val sceneModifier = Modifier
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null,
                        enabled = !busy && taps.intValue < 3, onClick = { tapEgg() })
                    .semantics { role = Role.Button; onClick { tapEgg(); true } }
                // Reading hatch.value here recomposes the scene on every animation frame. Passing
                // !animated also stills the scene when system animations are off. The tap-driven
                // crack goes 0, 0.33, 0.67, 1, so the longer crack (above 0.35) first appears on
                // the second tap.
                PipHatchingScene("lavender", hatch.value, !animated, sceneModifier, eggCrack = taps.intValue / 3f)
            }
            // The tap counter shows only until the third tap.
            if (!hatched.value && taps.intValue < 3) Text(strings("{0} of 3 gentle taps", taps.intValue), Modifier.testTag("egg-tap-count"), color = Muted)
            if (hatched.value) Text(strings("Try a step. Get encouragement. Make Pip's room your own."),
                color = Forest, textAlign = TextAlign.Center)
            // The later button appears only when a handler is given, and it is disabled while
            // busy.
            if (later != null) TextButton(onClick = later, enabled = !busy) { LaterLabel(strings) }
        }
}

/** Label of the welcome's optional "later" button. */
@Composable
private fun LaterLabel(strings: AppStrings) = Text(strings("Maybe later"))

/**
 * A full-width tappable card whose selected flag drives its fill, border width and colour, icon
 * badge colours, trailing check mark and the selected accessibility state. The tag defaults to
 * empty, and a blank detail line is omitted.
 */
@Composable
fun ChoiceCard(title: String, detail: String, selected: Boolean, click: () -> Unit,
               tag: String = "", glyph: Glyph = Glyph.Sprout) {
    Surface(
        onClick = click, shape = RoundedCornerShape(22.dp),
        color = if (selected) Lilac else Color.White,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) Purple else Line),
        modifier = Modifier.fillMaxWidth().heightIn(min = 68.dp).testTag(tag).semantics { this.selected = selected }
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(Modifier.size(38.dp).background(if (selected) Color.White else Mint, CircleShape),
                contentAlignment = Alignment.Center) {
                AppGlyph(glyph, if (selected) Purple else Forest, Modifier.size(24.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                if (detail.isNotBlank()) Text(detail, color = Muted, style = MaterialTheme.typography.bodySmall)
            }
            if (selected) AppGlyph(Glyph.Check, Purple, Modifier.size(22.dp))
        }
    }
}
