/*
 * Lays out the child-facing task screen inside a constrained box, choosing between a two-pane row
 * and a single column from the available width and font scale. The constructor captures every
 * value the screen shows, and invoking the instance emits the composables. The wide layout always
 * shows the routine list and, for non-teen users, a garden picture chosen by the hour. The narrow
 * layout hides the list behind a toggle whose open state survives recreation.
 */
package eu.dordalix.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.time.ZonedDateTime

internal class ChildExperienceBoxContent(
    private val current: StepTask,
    private val state: UiState,
    private val today: String,
    private val now: Long,
    private val busy: Boolean,
    private val actions: ChildActions,
    private val next: StepTask?,
    private val tasks: List<StepTask>,
    private val finished: Map<String, Progress>,
    private val teen: Boolean,
    private val dateTime: ZonedDateTime,
    private val strings: AppStrings,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Side-by-side layout only on wide screens without a large font scale
        val wide = boxScope.maxWidth >= 720.dp && LocalDensity.current.fontScale <= 1.4f
        // For example, 800dp wide at font scale 1.5 fails the font check and falls through to the
        // single column, as does 700dp at scale 1.0.
        if (wide) Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(22.dp)) {
            // Weights of 1.2 to 1 give the current task about 55% of the row width left after the
            // 22dp gap.
            CurrentTask(current, state, today, now, busy, actions, Modifier.weight(1.2f))
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                NextTask(next)
                RoutineList(tasks, finished, current.id)
                // The picture switches to the night variant when AdventureRules.night accepts the
                // hour of dateTime, and its null content description leaves it out of
                // accessibility reading.
                if (!teen) Image(
                    painterResource(if (AdventureRules.night(dateTime.hour)) R.drawable.garden_night else R.drawable.pip_garden),
                    null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth().height(180.dp),
                )
            }
        } else Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            CurrentTask(current, state, today, now, busy, actions)
            NextTask(next)
            // On narrow screens the routine list is collapsed behind a toggle button
            var more by rememberSaveable { mutableStateOf(false) }
            TextButton(onClick = { more = !more }, Modifier.align(Alignment.CenterHorizontally)) {
                ChildExperienceButtonText(strings, more)
            }
            if (more) RoutineList(tasks, finished, current.id)
        }
    }
}
