/*
 * Immutable journey state whose days set holds ISO date strings that JourneyRules counts as steps,
 * while the defaults describe an uninitialized journey.
 */
package eu.dordalix.app

data class JourneyProgress(
    val initialized: Boolean = false,
    val routineId: String = "morning",
    val legacySteps: Int = 0,
    val days: Set<String> = emptySet(),
    val goalDay: String = "",
    val goalTaskIds: Set<String> = emptySet(),
    val goalTitle: String = "",
    val smallDay: String = "",
)
