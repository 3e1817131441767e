/*
 * Shows the Pip image inside a graphics layer whose offset, rotation and scale mix a looping idle
 * phase with a one-shot reaction value, and draws sparkles from that same reaction value. An
 * infinite transition supplies the idle phase. An Animatable driven by a LaunchedEffect supplies
 * the reaction. Both go through sin(x·π), so each rises from 0 to 1 and back to 0. With animations
 * off, both stay at 0 and the image is drawn at rest.
 */
package eu.dordalix.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * A lightly animated Pip: restrained returning idle motion, an optional event
 * reaction, and small particles for the biggest moments. Animation is turned
 * off when [reduceMotion] is set or the system has animators disabled.
 */
@Composable
fun AnimatedPip(
    modifier: Modifier = Modifier,
    motion: PipMotion = PipMotion.Idle,
    reduceMotion: Boolean = false,
    pulse: Int = 0,
    description: String? = "Pip, your friendly sprout companion",
) {
    val strings = LocalStrings.current
    // areAnimatorsEnabled is false when the system animator duration scale is zero.
    val animationsEnabled = !reduceMotion && ValueAnimator.areAnimatorsEnabled()
    val reaction = remember { Animatable(0f) }
    val idlePhase = if (!animationsEnabled) 0f else {
        val transition = rememberInfiniteTransition(label = "pip-idle")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                tween(if (motion == PipMotion.Calm) 1800 else 1250),
                RepeatMode.Reverse,
            ),
            label = "pip-idle-phase",
        ).value
    }

    // Keying on pulse restarts the reaction whenever pulse changes, even if motion stays the same.
    LaunchedEffect(motion, pulse, animationsEnabled) {
        // Snapping to 0 first makes an interrupted reaction restart from rest.
        reaction.snapTo(0f)
        // A reaction plays only for a nonzero pulse or for Celebrate or Excited.
        if (!animationsEnabled || (pulse == 0 && motion !in setOf(PipMotion.Celebrate, PipMotion.Excited))) {
            return@LaunchedEffect
        }
        // The value goes 0 to 1 and then back to 0, and event is sin(value·π), so each leg gives
        // one full rise and fall: two pops in all.
        reaction.animateTo(1f, tween(if (motion == PipMotion.Celebrate) 520 else 380))
        reaction.animateTo(0f, tween(260))
    }

    // A phase of 0.5 gives 1, and either end gives 0, so each reversing leg is one full bob.
    val idle = sin(idlePhase * PI).toFloat()
    val event = sin(reaction.value * PI).toFloat()
    val lift = when (motion) {
        PipMotion.Celebrate -> -22f
        PipMotion.Excited -> -16f
        PipMotion.Encourage -> -8f
        else -> -12f
    }
    val wiggle = when (motion) {
        PipMotion.Celebrate -> 8f
        PipMotion.Excited -> 5f
        PipMotion.Encourage -> 2f
        PipMotion.Calm -> 1f
        else -> 2.5f
    }
    val mood = when (motion) {
        PipMotion.Calm, PipMotion.Encourage -> R.drawable.pip_calm
        else -> R.drawable.pip_wave
    }

    Box(
        modifier = modifier.clearAndSetSemantics {
            description?.let { this.contentDescription = strings(it) }
        },
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Celebrate at the event peak with idle 0 gives -22dp, which moves the image
                    // up; the idle peak alone gives -3dp.
                    translationY = idle * -3.dp.toPx() + event * lift.dp.toPx()
                    // In degrees: for Celebrate the event peak is 8 and the idle peak is 0.35 × 8
                    // = 2.8.
                    rotationZ = idle * 0.35f * wiggle + event * wiggle
                    val breathe = 1f + idle * if (motion == PipMotion.Calm) 0.012f else 0.018f
                    val pop = 1f + event * if (motion == PipMotion.Celebrate) 0.08f else 0.04f
                    // For Celebrate with both peaks, 1.018 × 1.08 ≈ 1.099.
                    scaleX = breathe * pop
                    scaleY = breathe * pop
                },
        ) {
            Image(
                painter = pipPainter(mood),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }

        // Sparkles show only while the reaction is above 0, so a pulse with another motion draws
        // none.
        if (animationsEnabled && motion in setOf(PipMotion.Celebrate, PipMotion.Excited) && reaction.value > 0f) {
            PipSparkles(progress = reaction.value, modifier = Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun PipSparkles(progress: Float, modifier: Modifier) {
    Canvas(modifier = modifier) {
        val alpha = sin(progress * PI).toFloat().coerceAtLeast(0f)
        val center = Offset(size.width / 2f, size.height / 2f)
        // The ring spreads from 0.32 to 0.44 of the smaller side as progress goes from 0 to 1.
        val distance = size.minDimension * (0.32f + 0.12f * progress)
        val sparkleColors = listOf(
            Color(0xFFFFD45C),
            Color(0xFF68E5FF),
            Color(0xFFFF8BD5),
        )
        // Index 0 sits at -90°, straight up because screen y points down, and the others step
        // clockwise every 45°; colours cycle every three.
        repeat(8) { index ->
            val angle = Math.toRadians((index * 45f - 90f).toDouble())
            val point = Offset(
                center.x + distance * cos(angle).toFloat(),
                center.y + distance * sin(angle).toFloat(),
            )
            drawCircle(
                color = sparkleColors[index % sparkleColors.size].copy(alpha = alpha),
                radius = size.minDimension * 0.018f * alpha,
                center = point,
            )
        }
    }
}
