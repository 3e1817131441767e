package eu.dordalix.app

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * The 21-day journey is split into three 7-day chapters. Each unique recorded date earns a step,
 * and legacy credit from older completed tasks adds to the total.
 */
object JourneyRules {
    const val total = 21
    const val chapterCount = 3
    const val chapterSize = 7

    /**
     * Seven tenths of the tasks, rounded up, counting at most 30 tasks: 3 tasks give 3 steps, 30
     * or more give 21.
     */
    fun legacyCredit(tasks: Int): Int =
        (tasks.coerceAtLeast(0).coerceAtMost(30) * chapterSize + 9) / 10

    /**
     * Capped at total, so extra days never push past the last chapter.
     */
    fun progress(j: JourneyProgress): Int = (j.legacySteps + j.days.size).coerceIn(0, total)
    fun chapterOpen(j: JourneyProgress, chapter: Int): Boolean = chapter in 0 until chapterCount && progress(j) >= chapter * chapterSize
    fun chapterStep(j: JourneyProgress, chapter: Int): Int = (progress(j) - chapter * chapterSize).coerceIn(0, chapterSize)
    fun active(j: JourneyProgress): Int = (progress(j) / chapterSize).coerceAtMost(chapterCount - 1)
    fun doneToday(j: JourneyProgress, day: String): Boolean = j.days.contains(day)

    fun taskCount(j: JourneyProgress, history: List<Progress>, day: String): Int =
        history.filter { it.day == day && it.status == "done" && it.taskId in j.goalTaskIds }
            .map { it.taskId }.toSet().size

    /**
     * Only the goal day counts, once, and only while no later day is recorded, so an earlier day
     * cannot be filled in later.
     */
    fun earned(j: JourneyProgress, history: List<Progress>, day: String): Boolean =
        j.goalDay == day && day !in j.days && j.days.none { it > day } &&
            (
                (j.smallDay == day && history.any { it.day == day && it.status == "done" }) ||
                    (j.goalTaskIds.isNotEmpty() && taskCount(j, history, day) == j.goalTaskIds.size)
                )

    fun weekDays(j: JourneyProgress, date: LocalDate): Set<String> {
        // Moves to the Monday of the same week, even from a Sunday.
        val start = date.with(DayOfWeek.MONDAY)
        return (0L..6L).map { start.plusDays(it).toString() }.filter { it in j.days }.toSet()
    }

    /** A milestone memory opens once the journey progress has reached that milestone. */
    fun memoryOpen(j: JourneyProgress, milestone: Int): Boolean =
        milestone in 1..total && progress(j) >= milestone
}
