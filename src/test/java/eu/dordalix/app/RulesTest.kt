/*
 * Checks the pure rule objects with hand-built rows and a fixed Monday, with no UI or database:
 * timer time left, gem totals, the next step, weekday masks, PIN hashing, day-plan flags and
 * streaks, done-day streaks, journey progress and goal days, and the times reminders fall at. Each
 * assertion works through a small case whose expected numbers can be traced by hand.
 */
package eu.dordalix.app

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: timer, gems and next step, day plans, streaks, journey, reminders. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Builds a progress row whose title is the task id and whose completion time is 0; done rows
     * default to 5 gems and all other rows to 0.
     */
    private fun p(day: String, taskId: String, status: String, gems: Int = if (status == "done") 5 else 0) =
        Progress(day, taskId, taskId, status, 0L, gems)

    /**
     * A fixed Monday keeps the weekday and week checks independent of the day the tests run.
     */
    private val monday = LocalDate.of(2025, 3, 3)

    @Test
    fun timerGemsNextStepWeekdaysAndPin() {
        // While running, the time left is deadline minus now, 10,000 − 4,000 = 6,000, and the
        // stored remainingMs is ignored.
        assertEquals(6_000L, Rules.remaining(TimerState(remainingMs = 1, deadline = 10_000, running = true), 4_000))
        // Once now passes the deadline, the time left stops at 0 instead of going negative.
        assertEquals(0L, Rules.remaining(TimerState(remainingMs = 1, deadline = 10_000, running = true), 12_000))
        // A paused timer reports its stored remainingMs.
        assertEquals(7_000L, Rules.remaining(TimerState(remainingMs = 7_000, deadline = 10_000), 4_000))

        val day = monday.toString()
        val history = listOf(p(day, "a", "done", 3), p(day, "b", "pending", 5), p("2025-03-02", "c", "skipped"), p("2025-03-02", "d", "done", 4))
        // Only done rows count, on any day: 3 + 4 = 7, while the pending 5 and the skipped 0 are
        // left out.
        assertEquals(7, Rules.stars(history))
        // A pending step counts as recorded; another day's rows don't.
        val tasks = listOf(StepTask("a", "m", 2, "A"), StepTask("b", "m", 0, "B"), StepTask("c", "m", 1, "C"), StepTask("x", "e", 0, "X"))
        // Routine m in position order is b, c, a; b has a row today, c has a row only on another
        // day, so c comes next, and x is in another routine.
        assertEquals("c", Rules.current(tasks, history, day, "m")?.id)
        // Once c is skipped today, every task of m has a row, so there is no current step.
        assertNull(Rules.current(tasks, history + p(day, "c", "skipped"), day, "m"))

        // Monday is the lowest bit of the weekday mask, Sunday the seventh.
        assertTrue(Rules.eligible(Routine("r", "R", 7, days = 1), monday))
        // Six days later is Sunday, which mask 1 leaves out.
        assertFalse(Rules.eligible(Routine("r", "R", 7, days = 1), monday.plusDays(6)))
        // 64 is the seventh bit, Sunday.
        assertTrue(Rules.eligible(Routine("r", "R", 7, days = 64), monday.plusDays(6)))

        val salt = ByteArray(16) { it.toByte() }
        // Equal salt contents in different arrays give the same hash.
        assertEquals(CoreRules.pinHash("123456", salt), CoreRules.pinHash("123456", salt.copyOf()))
        // A PIN that differs in one digit gives a different hash.
        assertNotEquals(CoreRules.pinHash("123456", salt), CoreRules.pinHash("123457", salt))
        assertNotEquals(CoreRules.pinHash("123456", salt), CoreRules.pinHash("123456", ByteArray(16)))
    }

    @Test
    fun aDayIsCheckedInWhenEveryTaskIsRecordedAndApprovedWhenOneIsDone() {
        val day = monday.toString()
        // The plan lists a twice; the cases below treat the plan as needing both a and b.
        val plan = PlannedDay.create(day, listOf("b", "a", "a"))
        // The extra done b from the previous day must not count toward this day.
        fun flags(vararg rows: Pair<String, String>) = PlannedDayRules.evaluate(plan, rows.map { p(day, it.first, it.second) } + p("2025-03-02", "b", "done"))
            .let { it.checkedIn to it.approved }
        // b has no row, so the day is not checked in.
        assertEquals(false to false, flags("a" to "pending"))
        // Every task is recorded but none is done, so the day is checked in but not approved.
        assertEquals(true to false, flags("a" to "pending", "b" to "skipped"))
        assertEquals(true to true, flags("a" to "done", "b" to "skipped"))
        // With every task skipped, the day is neither checked in nor approved.
        assertEquals(false to false, flags("a" to "skipped", "b" to "skipped"))
        // Flags only turn on.
        val approved = plan.copy(checkedIn = true, approved = true)
        assertEquals(approved, PlannedDayRules.evaluate(approved, emptyList()))

        val plans = listOf(PlannedDay("2025-03-01", "[]", true, true), PlannedDay("2025-03-02", "[]", true, false), PlannedDay(day, "[]", true, true))
        // The three days in a row are all checked in, so the streak is 3.
        assertEquals(3, PlannedDayRules.streak(plans, monday).current)
        // Counting approved days only, the middle day breaks the run, leaving 1.
        assertEquals(1, PlannedDayRules.streak(plans, monday, approvedOnly = true).current)
        // A day that is checked in but not approved is awaiting its grown-up.
        assertTrue(PlannedDayRules.awaiting(plans, "2025-03-02"))
        assertFalse(PlannedDayRules.awaiting(plans, day))
    }

    @Test
    fun streakCountsConsecutiveDoneDaysUpToToday() {
        // Builds a done row for each number of days before the Monday.
        fun done(vararg ago: Long) = ago.map { p(monday.minusDays(it).toString(), "t", "done") }
        // Today isn't done yet, so the run up to yesterday stands; later, undone and unreadable days don't count.
        val open = StreakRules.calculate(done(1, 2, 3, 5, 6) + p(monday.toString(), "t", "pending") + p(monday.plusDays(1).toString(), "t", "done") + p("someday", "t", "done"), monday)
        // Days 1 to 3 form the current and best run of 3, and the total counts the 5 readable done
        // days up to today.
        assertEquals(listOf(3, 3, 5), listOf(open.current, open.best, open.total))
        assertFalse(open.doneToday)
        val withToday = StreakRules.calculate(done(0, 1, 5, 6, 7), monday)
        // Today and yesterday give a current run of 2, while days 5 to 7 give the best run of 3.
        assertEquals(listOf(2, 3), listOf(withToday.current, withToday.best))
        assertTrue(withToday.doneToday)
        // A single done day two days ago is broken by yesterday, so the current run is 0.
        assertEquals(0, StreakRules.calculate(done(2), monday).current)
    }

    @Test
    fun journeyStepsChaptersAndTheGoalDay() {
        // Negative counts give 0, small counts pass through, and 30 and 45 are both capped at 21.
        assertEquals(listOf(0, 1, 3, 21, 21), listOf(-2, 1, 3, 30, 45).map(JourneyRules::legacyCredit))
        val week = JourneyProgress(legacySteps = 6, days = setOf("2025-03-03"))
        // 6 legacy steps plus 1 recorded day make 7.
        assertEquals(7, JourneyRules.progress(week))
        assertTrue(JourneyRules.chapterOpen(week, 1))
        assertFalse(JourneyRules.chapterOpen(week, 2))
        assertEquals(1, JourneyRules.active(week))
        val full = week.copy(legacySteps = 40)
        // 40 + 1 is capped at 21, which puts the active chapter at 2 and its step at 7.
        assertEquals(listOf(21, 2, 7), listOf(JourneyRules.progress(full), JourneyRules.active(full), JourneyRules.chapterStep(full, 2)))
        assertFalse(JourneyRules.chapterOpen(full, 3))

        val day = "2025-03-04"
        // The goal day follows the one recorded day, with a and b as its goal tasks.
        val goal = JourneyProgress(days = setOf("2025-03-03"), goalDay = day, goalTaskIds = setOf("a", "b"))
        val both = listOf(p(day, "a", "done"), p(day, "b", "done"), p(day, "x", "pending"))
        // Both goal tasks are done; the pending x is not a goal task and does not matter.
        assertTrue(JourneyRules.earned(goal, both, day))
        assertFalse(JourneyRules.earned(goal, listOf(p(day, "a", "done"), p(day, "b", "pending")), day))
        // Progress on a day other than the goal day earns nothing.
        assertFalse(JourneyRules.earned(goal.copy(goalDay = "2025-03-05"), both, day))
        // A goal day that is already among the recorded days earns nothing.
        assertFalse(JourneyRules.earned(goal.copy(days = setOf(day)), both, day))
        // A recorded day later than the goal day also stops the goal day from earning.
        assertFalse(JourneyRules.earned(goal.copy(days = setOf("2025-03-05")), both, day))
        // A rest day (no goal tasks) earns nothing unless a grown-up made it a small-step day.
        assertFalse(JourneyRules.earned(goal.copy(goalTaskIds = emptySet()), both, day))
        // On a small-step day, any done task earns the day.
        assertTrue(JourneyRules.earned(goal.copy(goalTaskIds = emptySet(), smallDay = day), listOf(p(day, "x", "done")), day))

        // A Sunday belongs to the week that began on the Monday before it.
        val days = JourneyProgress(days = setOf("2025-03-02", "2025-03-03", "2025-03-09", "2025-03-10"))
        // For the Sunday, only that Sunday and the Monday six days before it are returned.
        assertEquals(setOf("2025-03-03", "2025-03-09"), JourneyRules.weekDays(days, LocalDate.parse("2025-03-09")))
    }

    @Test
    fun remindersSkipQuietHoursAndEndAfterTheLastStage() {
        val night = Profile(quietStart = 21, quietEnd = 7)
        // The window from 21 to 7 wraps midnight: 23 and 6 are quiet, while 7 and 20 are not, so
        // the end hour is not quiet.
        assertEquals(listOf(true, true, false, false), listOf(23, 6, 7, 20).map { ReminderPolicy.quiet(night, LocalTime.of(it, 0)) })
        val lunch = Profile(quietStart = 12, quietEnd = 14)
        // In a window that does not wrap, the start hour is quiet and the end hour is not.
        assertEquals(listOf(false, true, true, false), listOf(11, 12, 13, 14).map { ReminderPolicy.quiet(lunch, LocalTime.of(it, 0)) })

        val routine = Routine("morning", "Morning", 8, 0, reminder = true)
        val profile = night.copy(reminderRepeats = 2)
        val now = monday.atTime(6, 0).atZone(ZoneOffset.UTC)
        // At 6:00, reminder 0 falls at the routine's 8:00 on the same day.
        assertEquals(now.withHour(8), ReminderPolicy.next(routine, profile, 0, now))
        // Reminder 2 falls 30 minutes after the routine time.
        assertEquals(now.withHour(8).withMinute(30), ReminderPolicy.next(routine, profile, 2, now))
        // At 9:00, today's time has passed, so the next reminder is 8:00 tomorrow.
        assertEquals(now.plusDays(1).withHour(8), ReminderPolicy.next(routine, profile, 0, now.withHour(9)))
        // With a Monday-only mask, the next reminder is the following Monday.
        assertEquals(now.plusDays(7).withHour(8), ReminderPolicy.next(routine.copy(days = 1), profile, 0, now.withHour(9)))
        // With 1 repeat, reminder 2 lies past the last one, so there is none.
        assertNull(ReminderPolicy.next(routine, profile.copy(reminderRepeats = 1), 2, now))
        assertNull(ReminderPolicy.next(routine.copy(reminder = false), profile, 0, now))
        assertNull(ReminderPolicy.next(routine, profile.copy(notificationsEnabled = false), 0, now))
        // Never in quiet hours, and never pushed past midnight by a stage.
        assertNull(ReminderPolicy.next(routine.copy(hour = 6, minute = 30), profile, 0, now))
        // Reminder 1 after 23:50 would fall on the next day, so it is dropped.
        assertNull(ReminderPolicy.next(routine.copy(hour = 23, minute = 50), lunch.copy(reminderRepeats = 1), 1, now))
        // Reminder 0 at 23:50 itself stays on the same day and is allowed.
        assertEquals(ZonedDateTime.of(2025, 3, 3, 23, 50, 0, 0, ZoneOffset.UTC), ReminderPolicy.next(routine.copy(hour = 23, minute = 50), lunch, 0, now))
    }
}
