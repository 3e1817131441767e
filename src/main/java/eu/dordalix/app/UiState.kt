/*
 * Gathers profile, routines, tasks, history, the optional timer and day plans into one immutable
 * value. The defaults describe an empty state that is not yet loaded.
 */
package eu.dordalix.app

data class UiState(
    val loaded: Boolean = false,
    val profile: Profile = Profile(),
    val routines: List<Routine> = emptyList(),
    val tasks: List<StepTask> = emptyList(),
    val history: List<Progress> = emptyList(),
    val timer: TimerState? = null,
    val dayPlans: List<PlannedDay> = emptyList()
)
