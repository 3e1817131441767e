/*
 * Builds the child's main screen from a snapshot of precomputed values and shows one of three
 * views: home, garden, or the routine view for today. Home takes priority over garden, and the
 * routine view shows only when neither applies. Callbacks write back through the three mutable
 * states to switch tabs, routines or garden steps.
 */
package eu.dordalix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.ZonedDateTime

/**
 * Apart from selectedTab, selected and gardenSteps, every field is read-only during composition.
 * The caller computes them for a single frame.
 */
class ChildExperienceContent(
    private val busy: Boolean,
    private val home: Boolean,
    private val state: UiState,
    private val now: Long,
    private val actions: ChildActions,
    private val current: StepTask?,
    private val selectedTab: MutableState<String>,
    private val garden: Boolean,
    private val teen: Boolean,
    private val dateTime: ZonedDateTime,
    private val gardenSteps: MutableIntState,
    private val available: List<Routine>,
    private val minutes: Int,
    private val stars: Int,
    private val strings: AppStrings,
    private val routineId: String,
    private val selected: MutableState<String>,
    private val tasks: List<StepTask>,
    private val submitted: List<Progress>,
    private val today: String,
    private val pending: Int,
    private val done: Int,
    private val finished: Map<String, Progress>,
    private val next: StepTask?,
) {
    /**
     * Receives the scaffold's inner padding and applies it to the outer box.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
                // Width is capped at 1000dp and centred. The padding comes after verticalScroll,
                // so it scrolls together with the content.
                Column(Modifier.widthIn(max = 1000.dp).fillMaxWidth().testTag("child-scroll").verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The home screen's callback jumps straight to the "today" tab.
                    if (home) PipHomeScreen(state, now, busy, actions, current) { selectedTab.value = "today" }
                    else if (!garden) {
                        // If routineId is not among the available routines, this is null, the
                        // progress title is empty and the overdue flag stays false.
                        val routine = available.firstOrNull { it.id == routineId }
                        // For example, a routine set at 7:30 gives 450, so the flag turns true
                        // once minutes reaches 480 while a task is still open.
                        val childKeepsTaskOpenAfterPlannedEnd = current != null && routine != null && minutes >= routine.hour * 60 + routine.minute + 30
                        Greeting(state.profile, stars, teen, actions, childKeepsTaskOpenAfterPlannedEnd, dateTime.hour)
                        // Computed once and shared by the label below and by the StreakCard.
                        val streak = state.dayStreak(dateTime.toLocalDate())
                        // The streak label is hidden at large font scales
                        if (streak.current > 0 && LocalDensity.current.fontScale <= 1.3f) Text(streakLabel(strings, streak.current), color = Forest, style = MaterialTheme.typography.labelMedium, modifier = Modifier.testTag("today-streak"))
                        // Speech is stopped before the selected routine changes.
                        RoutineTabs(available, routineId, { actions.onStopSpeech(); selected.value = it })
                        if (tasks.isNotEmpty()) {
                            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                RoutineProgress(routine?.title.orEmpty(), done, pending, tasks.size, teen)
                                // The adventure trail is shown only in the non-teen layout.
                                if (!teen) AdventureTrail(tasks, finished, current?.id)
                            }
                        }
                        // With no open task, a summary is shown. Otherwise the task box fills the
                        // available width.
                        if (current == null) {
                            SubmittedTaskCards(submitted, today)
                            // With nothing pending, the screen shows completion, and the flag
                            // tells it whether there were no routines at all.
                            if (pending > 0) PendingRoutine(pending, teen, state.profile, dateTime.hour) else RoutineComplete(available.isEmpty(), teen, state.profile, dateTime.hour)
                            StreakCard(streak, state.profile.reduceMotion, false, PlannedDayRules.awaiting(state.dayPlans, today))
                            if (state.profile.journey.initialized) {
                                JourneyToday(state)
                                // Offered only after the journey is initialized.
                                OutlinedButton(onClick = { selectedTab.value = "garden" }, modifier = Modifier.fillMaxWidth()) { GardenButtonLabel(strings) }
                            }
                        } else BoxWithConstraints { ChildExperienceBoxContent(current, state, today, now, busy, actions, next, tasks, finished, teen, dateTime, strings)(this) }
                    } else GardenScreen(state, teen, actions, dateTime.hour, gardenSteps.intValue) { gardenSteps.intValue = it }
                    // While a task is open, the submitted cards appear below the task box rather
                    // than above the summary.
                    if (!garden && !home && current != null) SubmittedTaskCards(submitted, today)
                    Spacer(Modifier.height(8.dp))
                }
                // Declared after the column, so it draws over the top of the content while busy.
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
    }
}
