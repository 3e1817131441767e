/*
 * Derives timer time left, star totals, day eligibility and the next open step, passing timer and
 * day checks to CoreRules.
 */
package eu.dordalix.app

import java.time.LocalDate

object Rules {
    fun remaining(timer: TimerState, now: Long): Long =
        CoreRules.remaining(timer.running, timer.deadline, timer.remainingMs, now)

    /**
     * Sums gems only from entries with status "done"; an empty history yields 0.
     */
    fun stars(history: List<Progress>): Int = history.filter { it.status == "done" }.sumOf { it.gems }

    fun eligible(routine: Routine, date: LocalDate): Boolean =
        CoreRules.eligible(routine.days, date.dayOfWeek.value)

    fun current(tasks: List<StepTask>, history: List<Progress>, day: String, routineId: String): StepTask? {
        // Any history entry for that day excludes its task, whatever its status.
        val done = history.filter { it.day == day }.map { it.taskId }.toSet()
        // Lowest position among this routine's remaining tasks wins; null when none remain.
        return tasks.filter { it.routineId == routineId && it.id !in done }.minByOrNull { it.position }
    }
}
