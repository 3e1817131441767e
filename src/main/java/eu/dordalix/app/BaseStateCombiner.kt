/*
 * Packs profile, routines, tasks, history and timer into one UiState, with its first flag set
 * true.
 */
package eu.dordalix.app

internal object BaseStateCombiner {
    fun combine(profile: Profile, routines: List<Routine>, tasks: List<StepTask>, history: List<Progress>, timer: TimerState?): UiState =
        UiState(true, profile, routines, tasks, history, timer)
}
