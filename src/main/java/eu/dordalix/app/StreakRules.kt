/*
 * Derives streak figures from progress history: the current run ending today or yesterday, the
 * longest run, and the number of distinct done days.
 */
package eu.dordalix.app

import java.time.LocalDate

object StreakRules {
    fun calculate(history: List<Progress>, today: LocalDate): DayStreak {
        // Keeps the distinct done days that are not after today, and silently drops day strings
        // that don't parse.
        val successfulDays = history
            .asSequence()
            .filter { it.status == "done" }
            .mapNotNull { runCatching { LocalDate.parse(it.day) }.getOrNull() }
            .filterNot(today::isBefore)
            .toSortedSet()
        var currentRun = 0
        var bestRun = 0
        var previousDay: LocalDate? = null
        for (day in successfulDays) {
            currentRun = if (previousDay?.plusDays(1) == day) currentRun + 1 else 1
            bestRun = maxOf(bestRun, currentRun)
            previousDay = day
        }
        // Counting starts at yesterday while today isn't done yet, so done on the 3rd and 4th with
        // today the 5th gives 2.
        var cursor = if (successfulDays.contains(today)) today else today.minusDays(1)
        var current = 0
        while (successfulDays.contains(cursor)) {
            current++
            cursor = cursor.minusDays(1)
        }
        return DayStreak(current, bestRun, successfulDays.size, successfulDays.contains(today), successfulDays, today)
    }
}
