/*
 * Holds a day streak's current, best and total counts, whether today is done, and the counted days
 * as of one date.
 */
package eu.dordalix.app

import java.time.LocalDate

data class DayStreak(val current: Int, val best: Int, val total: Int, val doneToday: Boolean, val days: Set<LocalDate>, val asOf: LocalDate)
