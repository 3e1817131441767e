/*
 * Draws the child's daily-story screen and the parent's matching controls from the single
 * JourneyProgress held in UiState. PipJourney stacks JourneyToday, GrowingDays, three chapter
 * chips and the chapter story view. When the story view reports a step, PipJourney opens a dialog
 * for it. JourneyParent reuses JourneyToday and GrowingDays beside routine chips and a
 * small-step-day approval, and hands choices out only through its save and smallDay callbacks.
 * Counts, open chapters and completion come from JourneyRules and GrowingBondRules. Story steps
 * are 1-based and map onto journeyFilms at index step - 1.
 */
package eu.dordalix.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Built anew on every read, with 21 entries matching the completed == JourneyRules.total check
 * below. Story step n (1-based) is shown from index n - 1. gardenFilmLibrary must hold at least
 * six items.
 */
val journeyFilms: List<GardenFilm>
    get() = listOf(
        PipStories.home, gardenFilmLibrary[2], gardenFilmLibrary[0],
        PipStories.bridge, gardenFilmLibrary[5], PipStories.stars,
        gardenFilmLibrary[1], PipStories.boat, PipStories.reading,
        PipStories.diamond, gardenFilmLibrary[4], PipStories.together,
        PipStories.rainbow, gardenFilmLibrary[3], PipStories.wave,
        PipStories.garden, PipStories.rest, PipStories.night,
        PipStories.together, PipStories.stars, PipStories.rainbow
    )

/**
 * Shows the story-day count and a Monday-to-Sunday strip for the week that contains the goal day,
 * not necessarily the device's current week.
 */
@Composable
fun GrowingDays(j: JourneyProgress, target: Int = 3, reduceMotion: Boolean = false) {
    val strings = LocalStrings.current
    // goalDay is read as an ISO date, and if it fails to parse the device's current date is used
    // instead, so the card still renders.
    val today = runCatching { LocalDate.parse(j.goalDay) }.getOrElse { LocalDate.now() }
    // with(DayOfWeek.MONDAY) stays inside the ISO Monday-to-Sunday week, so a Sunday goal day
    // moves back six days while a Monday stays put.
    val monday = today.with(DayOfWeek.MONDAY)
    // The headline count is computed by GrowingBondRules and is independent of the seven markers
    // drawn below.
    val days = GrowingBondRules.days(j, today)
    Surface(modifier = Modifier.testTag("growing-bond"), shape = RoundedCornerShape(28.dp), color = Mint) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(70.dp).background(Color.White, CircleShape), contentAlignment = Alignment.Center) {
                    // The icon switches from sprout to garden as soon as at least one story day
                    // has been collected.
                    AppGlyph(if (days > 0) Glyph.Garden else Glyph.Sprout, color = Forest, modifier = Modifier.size(44.dp))
                }
                Column(Modifier.weight(1f)) {
                    Text(strings("Adventure days collected"), style = MaterialTheme.typography.titleMedium, color = Forest)
                    Text(strings("{0} story days", days), style = MaterialTheme.typography.headlineMedium)
                }
            }
            Text(strings("Finish the adventure routine chosen by your parent. When they confirm it, one story day is saved."), color = Forest)
            Text(strings("These days do not need to be consecutive. They do not spend diamonds or unlock a family promise."), color = Muted, style = MaterialTheme.typography.bodySmall)
            // One marker per day of the goal day's week, Monday first
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                (0 until 7).forEach { offset ->
                    val date = monday.plusDays(offset.toLong())
                    // j.days is matched against LocalDate.toString(), so its entries must be ISO
                    // yyyy-MM-dd strings. A listed day later than today is still drawn as open:
                    // with a Wednesday goal day, only Monday to Wednesday can show a check.
                    val done = j.days.contains(date.toString()) && !date.isAfter(today)
                    // The accessibility label joins the ISO date with the localized state phrase,
                    // because the visible text is only the day of the month.
                    Column(Modifier.weight(1f).semantics { contentDescription = "$date: " + strings(if (done) "Yours to keep" else "At your own pace. In your own way.") }, horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(Modifier.size(32.dp).background(if (done) Gold else Color.White.copy(alpha = .6f), CircleShape), contentAlignment = Alignment.Center) {
                            AppGlyph(if (done) Glyph.Check else Glyph.Leaf, color = if (done) Forest else Muted, modifier = Modifier.size(20.dp))
                        }
                        Text(date.dayOfMonth.toString(), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            Text(strings("Missed days never remove flowers, diamonds or stories."), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun JourneyToday(state: UiState) {
    val strings = LocalStrings.current
    val journey = state.profile.journey
    // Completion is checked for journey.goalDay rather than the device clock, matching the day
    // GrowingDays treats as today.
    val doneToday = JourneyRules.doneToday(journey, journey.goalDay)
    Surface(shape = RoundedCornerShape(22.dp), color = if (doneToday) Mint else Lilac) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(strings(if (doneToday) "Today's adventure is complete" else "Today's little adventure"), style = MaterialTheme.typography.titleLarge)
            Text(
                when {
                    doneToday -> strings("Your story is saved. Other routines are still here when you need them.")
                    journey.smallDay == journey.goalDay -> strings("Small-step day: one completed task is enough.")
                    journey.goalTaskIds.isEmpty() -> strings("A rest day for the story. Your routines and diamonds are still available.")
                    else -> strings("{0}: {1} of {2} tasks complete", journey.goalTitle, JourneyRules.taskCount(journey, state.history, journey.goalDay), journey.goalTaskIds.size)
                }
            )
            // The reminder about one step per day is dropped once today's step is done.
            if (!doneToday) {
                Text(strings("One story step per day. Every task still earns its own diamonds."), color = Muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
fun PipJourney(state: UiState, hour: Int, stopSpeech: () -> Unit) {
    val strings = LocalStrings.current
    val journey = state.profile.journey
    // completed counts finished story steps across all chapters and is compared with
    // JourneyRules.total further down.
    val completed = JourneyRules.progress(journey)
    // The chosen chapter survives recreation through rememberSaveable and starts on the chapter
    // JourneyRules.active reports.
    var selectedWorld by rememberSaveable { mutableIntStateOf(JourneyRules.active(journey)) }
    // Holds the 1-based story step whose dialog is open, or null for none. Plain remember means
    // the dialog closes on recreation.
    var experience by remember { mutableStateOf<Int?>(null) }
    val worldNames = listOf("Pip's Home Garden", "Butterfly Meadow", "Twinkle Forest")
    // Clamped so the content and colors always use chapter 0, 1 or 2 even if selectedWorld holds
    // another value.
    val world = selectedWorld.coerceIn(0, 2)
    val position = JourneyRules.chapterStep(journey, world)
    // Movement runs only when the profile does not ask for reduced motion, the child is under 13,
    // and the system animator scale allows animation.
    val motion = !state.profile.reduceMotion && state.profile.age < 13 && ValueAnimator.areAnimatorsEnabled()
    // Keyed on world, so each chapter gets a fresh Animatable. With motion it starts one step
    // behind so the effect below slides onto the newest step: position 3 starts at 2.0, and
    // position 0 starts at 0 rather than -1.
    val animated = remember(world) { Animatable(if (motion) (position - 1).coerceAtLeast(0).toFloat() else position.toFloat()) }
    // Re-runs whenever the step, the motion setting or the chapter changes. With motion on, the
    // value animates over 800 ms from wherever it currently is. With motion off, it jumps straight
    // to position.
    LaunchedEffect(position, motion, world) {
        if (motion) animated.animateTo(position.toFloat(), tween(800)) else animated.snapTo(position.toFloat())
    }

    Column(
        modifier = Modifier.fillMaxWidth().testTag("daily-journey"),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        JourneyToday(state)
        Text(strings("Pip's moments appear with your tasks and discoveries."), style = MaterialTheme.typography.bodySmall, color = Muted)
        GrowingDays(journey, state.profile.growingGoal, state.profile.reduceMotion)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each chip's index doubles as the chapter number passed to chapterOpen and stored in
            // selectedWorld. A locked chapter shows a lock icon but can still be selected.
            worldNames.forEachIndexed { number, key ->
                FilterChip(
                    selected = selectedWorld == number,
                    onClick = { selectedWorld = number },
                    label = { Text(strings(key)) },
                    leadingIcon = { AppGlyph(if (JourneyRules.chapterOpen(journey, number)) Glyph.Sprout else Glyph.Lock, modifier = Modifier.size(20.dp), color = Forest) },
                    modifier = Modifier.testTag("journey-world-$number")
                )
            }
        }

        // The third chapter gets the lilac background; the first two share mint.
        Surface(shape = RoundedCornerShape(28.dp), color = if (world == 2) Lilac else Mint) {
            // The story view reports a tapped step number through the trailing lambda, and setting
            // experience opens the dialog below.
            PipJourneyStory(world, hour, animated, strings, position, worldNames, journey, completed) { experience = it }
        }

        // JourneyRules.total is the number of story steps across the three chapters, equal to
        // journeyFilms.size.
        if (completed == JourneyRules.total) {
            Text(strings("All three chapters are yours. Growing days and family rewards keep going."), style = MaterialTheme.typography.titleMedium)
        }
    }

    experience?.let {
        // memoryOpen only picks the dialog text, so the dialog also opens for a locked step and
        // explains how to unlock it.
        val readyToWatch = JourneyRules.memoryOpen(journey, it)
        // The title reads journeyFilms[step - 1], so the reported step must lie in 1..21 or the
        // lookup throws.
        AlertDialog(
            onDismissRequest = { experience = null },
            title = { Text(strings(journeyFilms[it - 1].title)) },
            text = {
                Text(
                    strings(
                        if (readyToWatch) {
                            "This discovery is part of your progress. Pip's videos appear with real steps."
                        } else {
                            "Complete your daily adventure to open the next story step. Missed days do not take anything away."
                        }
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = { experience = null }) { Text(strings("Close")) }
            }
        )
    }
}

@Composable
fun JourneyParent(state: UiState, busy: Boolean, save: (String) -> Unit, smallDay: () -> Unit) {
    val strings = LocalStrings.current
    val journey = state.profile.journey
    // Controls the confirmation dialog and is not kept across recreation.
    var approveSmallDay by remember { mutableStateOf(false) }
    // These texts and chips have no container of their own, so their arrangement comes from the
    // layout that calls JourneyParent.
    Text(strings("Daily adventure"), style = MaterialTheme.typography.headlineSmall)
    Text(strings("Choose one routine for the daily story. Diamonds are still earned for every completed task. Missed days never erase progress."))
    Text(strings("Routine changes start tomorrow. Today's task list stays fixed."), color = Muted)
    // One chip per routine. Tapping calls save with the routine id, but the highlight follows
    // journey.routineId, so it moves only once the saved journey comes back through state.
    state.routines.forEach { routine ->
        FilterChip(
            selected = journey.routineId == routine.id,
            enabled = !busy,
            onClick = { save(routine.id) },
            label = { Text(routine.title) }
        )
    }
    JourneyToday(state)
    Text(strings("A difficult day? Approve one completed task instead of the full routine. This never completes tasks or awards extra diamonds."))
    // Enabled only when nothing is saving, today is not already a small-step day and today's step
    // is not yet done, so a second approval for the same goal day cannot be started.
    OutlinedButton(
        enabled = !busy && journey.smallDay != journey.goalDay && !JourneyRules.doneToday(journey, journey.goalDay),
        onClick = { approveSmallDay = true }
    ) { Text(strings("Approve a small-step day")) }
    GrowingDays(journey, state.profile.growingGoal, state.profile.reduceMotion)
    if (approveSmallDay) {
        // Confirm calls smallDay before closing. Cancel and dismissing close the dialog without
        // calling it.
        AlertDialog(
            onDismissRequest = { approveSmallDay = false },
            title = { Text(strings("Approve a small-step day")) },
            text = { Text(strings("Any one task completed today will earn today's story step, including a task already completed. This applies only today.")) },
            confirmButton = { TextButton(onClick = { smallDay(); approveSmallDay = false }) { Text(strings("Confirm")) } },
            dismissButton = { TextButton(onClick = { approveSmallDay = false }) { Text(strings("Cancel")) } }
        )
    }
}

/**
 * Passes every argument unchanged to PipJourneyChapterContent and immediately invokes the function
 * value it returns, so the chapter content renders in this call's place.
 */
@Composable
private fun PipJourneyStory(
    world: Int,
    hour: Int,
    animated: Animatable<Float, AnimationVector1D>,
    strings: AppStrings,
    position: Int,
    worldNames: List<String>,
    journey: JourneyProgress,
    completed: Int,
    select: (Int) -> Unit
) {
    PipJourneyChapterContent(world, hour, animated, strings, position, worldNames, journey, completed, select).invoke()
}
