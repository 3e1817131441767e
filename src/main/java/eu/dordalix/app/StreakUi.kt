/*
 * Shows a child's day streak in Compose as a card, in compact or full form, and as a full-screen
 * celebration dialog shown after a finished day. Both draw the same vector flame on a fixed design
 * grid and use the same label helpers, which pick singular or plural wording before the text goes
 * through AppStrings. The celebration keeps one Animatable that runs once when the dialog enters
 * composition. Its value both scales the flame and serves as the flame's progress, so the white
 * glow shows only while the pop is under way. Each visible phrase is passed as English text to the
 * strings from LocalStrings.
 */
package eu.dordalix.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * A count of 1 takes the singular key. Every other count, including 0 and negatives, fills the {0}
 * template; for example, 5 passes "{0}-day streak" with 5.
 */
internal fun streakLabel(l: AppStrings, count: Int): String =
    if (count == 1) l("1-day streak") else l("{0}-day streak", count)

/**
 * Splits the best count the same way as streakLabel, so the best line matches the current-streak
 * wording.
 */
internal fun bestStreakLabel(l: AppStrings, count: Int): String =
    if (count == 1) l("Best streak: 1 day") else l("Best streak: {0} days", count)

/**
 * A progress below 1 adds a translucent white circle over the flame. Callers that keep the default
 * of 1 never draw it.
 */
@Composable
private fun StreakFlame(modifier: Modifier = Modifier, progress: Float = 1f) {
    Canvas(modifier) {
        // The flame is drawn on a 100 x 112 design grid and scaled to the canvas.
        val scaleX = size.width / 100f
        // Width and height are scaled separately, so a canvas that isn't 100:112 stretches the
        // flame; a 62x70 dp canvas gives 0.62 and 0.625.
        val scaleY = size.height / 112f
        // Pivoting at the origin maps grid point (0,0) to the canvas's top-left corner, so every
        // coordinate below is in grid units.
        withTransform({ scale(scaleX, scaleY, pivot = Offset.Zero) }) {
            // A faint ellipse under the base acts as a ground shadow. It is drawn first so the
            // flame paints over it.
            drawOval(Color(0xFFE6AD57).copy(alpha = 0.2f), Offset(7f, 94f), Size(85f, 16f))
            // Outer flame. Control points at x 111 and -7 lie outside the 100-wide grid, so the
            // sides can swell past its nominal width. The gradient runs from y 0 to 110 in grid
            // units.
            drawPath(
                Path().apply {
                    moveTo(54f, 4f)
                    cubicTo(66f, 25f, 46f, 34f, 60f, 47f)
                    quadraticTo(70f, 40f, 72f, 31f)
                    cubicTo(111f, 76f, 86f, 105f, 51f, 105f)
                    cubicTo(8f, 105f, -7f, 65f, 26f, 38f)
                    quadraticTo(22f, 58f, 35f, 60f)
                    cubicTo(45f, 51f, 31f, 32f, 54f, 4f)
                    close()
                },
                brush = Brush.verticalGradient(listOf(Color(0xFFFFCD73), Color(0xFFED8C56)), 0f, 110f),
            )
            // The paler inner core is drawn after the outer body so it sits on top.
            drawPath(
                Path().apply {
                    moveTo(52f, 57f)
                    cubicTo(61f, 72f, 53f, 75f, 67f, 84f)
                    cubicTo(75f, 105f, 28f, 109f, 33f, 87f)
                    quadraticTo(43f, 81f, 52f, 57f)
                    close()
                },
                color = Color(0xFFFFEDBD),
            )
            if (progress < 1f) {
                // A radius of 50 centred at (50,55) covers most of the grid. During the
                // celebration pop this glow shows until the value reaches 1.
                drawCircle(Color.White.copy(alpha = 0.22f), 50f, Offset(50f, 55f))
            }
        }
    }
}

/**
 * The compact form is a single row and returns early. The full form adds the day's status, an
 * optional approval note and a seven-day strip.
 */
@Composable
internal fun StreakCard(
    streak: DayStreak,
    reduceMotion: Boolean = false,
    compact: Boolean = false,
    awaitingApproval: Boolean = false,
) {
    val strings = LocalStrings.current
    if (compact) {
        Surface(modifier = Modifier.fillMaxWidth().testTag("daily-streak-card"), shape = RoundedCornerShape(17.dp), color = Color(0xFFFFEBD0)) {
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                StreakFlame(Modifier.size(24.dp, 28.dp))
                // A current streak of 0 shows a fresh-start line instead of "0-day streak".
                Text(
                    if (streak.current > 0) streakLabel(strings, streak.current) else strings("A fresh little start"),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.labelLarge,
                )
                // The compact best label uses one template for every count, without the singular
                // split of bestStreakLabel.
                Text(
                    strings("Best: {0}", streak.best),
                    color = Muted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        return
    }
    Surface(Modifier.fillMaxWidth().testTag("daily-streak-card"), shape = RoundedCornerShape(26.dp), color = Color(0xFFFFEBD0)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                StreakFlame(Modifier.size(62.dp, 70.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        if (streak.current > 0) streakLabel(strings, streak.current) else strings("A fresh little start"),
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Text(
                        bestStreakLabel(strings, streak.best),
                        color = Muted,
                    )
                }
            }
            // Only doneToday picks this message; the approval note below is shown on its own,
            // whatever doneToday is.
            Text(
                strings(if (streak.doneToday) "Today is checked in. Look at you go!" else "Finish today’s planned activities to add a day."),
                color = Ink,
            )
            if (awaitingApproval) {
                Text(
                    strings("Your grown-up still needs to check today’s tasks."),
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Index 0 is asOf minus 6 days and index 6 is asOf itself, so an asOf on the 10th
            // shows the 4th through the 10th.
            val asOf = streak.asOf
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The last seven days, ending with the streak's reference date.
                repeat(7) { index ->
                    val date = asOf.minusDays((6 - index).toLong())
                    // A day counts as complete only if it is in streak.days; any other day shows
                    // the leaf and the gentler description.
                    val complete = date in streak.days
                    Column(
                        Modifier.weight(1f).semantics(mergeDescendants = false) {
                            // Each day column gets its own description. The date part uses the
                            // date's own string form and is not passed through strings.
                            contentDescription = "$date: ${strings(if (complete) "Completed" else "At your own pace. In your own way.")}"
                        },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            Modifier.size(32.dp).background(if (complete) Color(0xFFF2B66C) else Color.White.copy(alpha = 0.7f), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            AppGlyph(
                                if (complete) Glyph.Check else Glyph.Leaf,
                                if (complete) Ink else Muted,
                                Modifier.size(18.dp)
                            )
                        }
                        // Only the day of month is shown, so a strip across a month change reads
                        // like 29, 30, 31, 1.
                        Text(date.dayOfMonth.toString(), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            Text(strings("A missed day can restart the count, never your collection."), color = Muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Shows the celebration in a dialog without the platform default width, so the Surface fills the
 * screen. Back or outside-dismiss requests call dismiss.
 */
@Composable
internal fun StreakCelebration(
    reward: CompletionReward,
    profile: Profile,
    next: () -> Unit,
    dismiss: () -> Unit,
) {
    val strings = LocalStrings.current
    val pop = remember { Animatable(0f) }
    // Keyed on Unit, the effect runs once while the dialog stays composed, and a new reward does
    // not replay it. The pop skips straight to 1 when the profile asks for reduced motion or the
    // system has animators turned off.
    LaunchedEffect(Unit) {
        if (profile.reduceMotion || !ValueAnimator.areAnimatorsEnabled()) pop.snapTo(1f)
        else pop.animateTo(1f, tween(650, easing = FastOutSlowInEasing))
    }
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Color(0xFFFFF2DD)) {
            StreakCelebrationContent(strings, pop, reward, profile, next, dismiss)
        }
    }
}

/**
 * The flame pops in with pop. The approval note follows reward.pendingApproval, and the keepsake
 * note shows when this streak reaches an owned keepsake's milestone as a new best.
 */
@Composable
private fun StreakCelebrationContent(
    strings: AppStrings,
    pop: Animatable<Float, AnimationVector1D>,
    reward: CompletionReward,
    profile: Profile,
    next: () -> Unit,
    dismiss: () -> Unit,
) {
    // Safe-drawing padding keeps content clear of system bars and cutouts. Scrolling lets short
    // screens still reach the buttons.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp).testTag("streak-celebration"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The same value drives scale and progress, so the flame grows from nothing while its
            // glow shows and loses the glow at full size.
            StreakFlame(Modifier.size(124.dp, 140.dp).graphicsLayer { scaleX = pop.value; scaleY = pop.value }, pop.value)
            // Pip joins the celebration only for ages under 13, as on the gem chest.
            if (profile.age < 13) AnimatedPip(Modifier.size(72.dp).align(Alignment.BottomEnd), PipMotion.Celebrate, profile.reduceMotion)
        }
        Text(
            streakLabel(strings, reward.streakDays),
            Modifier.semantics { heading() },
            style = MaterialTheme.typography.displaySmall,
            textAlign = TextAlign.Center,
        )
        Text(strings("You checked in your last planned activity today!"), color = Ink, textAlign = TextAlign.Center)
        Text(
            strings(
                if (reward.pendingApproval) "Your grown-up still needs to check today’s tasks. Diamonds are not spendable yet."
                else "Your day has been checked by a grown-up."
            ),
            color = Muted,
            textAlign = TextAlign.Center,
        )
        Text(bestStreakLabel(strings, reward.bestStreak), color = Muted)
        // The note needs the current streak to equal the best and an owned market item with
        // exactly that milestone. Streak 7 with best 7 and an owned milestone-7 item shows it;
        // streak 7 with best 10 does not.
        if (reward.streakDays == reward.bestStreak && PipMarket.items.any { it.milestone == reward.streakDays && it.id in profile.ownedItems }) {
            Text(strings("A new streak keepsake is in your wardrobe."), color = Forest, textAlign = TextAlign.Center)
        }
        Text(
            strings("Furniture, diamonds and stories stay yours, even after a missed day."),
            color = Muted,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        // The width is capped at 480 dp for wide screens, with at least 56 dp of height as the
        // main action.
        Button(next, Modifier.widthIn(max = 480.dp).fillMaxWidth().heightIn(min = 56.dp).testTag("streak-next")) {
            Text(strings("My next little step"))
        }
        // At least 48 dp of height keeps the secondary action a comfortable touch target.
        TextButton(dismiss, Modifier.heightIn(min = 48.dp)) { Text(strings("Back to my day")) }
    }
}
