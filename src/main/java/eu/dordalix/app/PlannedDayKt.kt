package eu.dordalix.app

import java.time.LocalDate

/**
 * Counts checked-in plans, not just approved ones, because approvedOnly defaults to false.
 */
fun UiState.dayStreak(day: LocalDate) = PlannedDayRules.streak(dayPlans, day)
