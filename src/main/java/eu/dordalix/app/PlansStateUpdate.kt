/*
 * Returns a copy of a UiState with only its dayPlans replaced.
 */
package eu.dordalix.app

internal object PlansStateUpdate {
    fun apply(state: UiState, plans: List<PlannedDay>) = state.copy(dayPlans = plans)
}
