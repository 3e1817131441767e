/*
 * Derives a plan's check-in and approval flags from that day's progress rows, and turns qualifying
 * plans into synthetic done rows for StreakRules.
 */
package eu.dordalix.app

import java.time.LocalDate

object PlannedDayRules {
    fun evaluate(plan: PlannedDay, history: List<Progress>): PlannedDay {
        val ids = plan.taskIds()
        // A plan with no tasks is returned unchanged, so evaluation never sets its flags.
        if (ids.isEmpty()) return plan
        val rows = history.filter { it.day == plan.day && it.taskId in ids }.associateBy { it.taskId }
        val finalized = ids.all { rows[it]?.status in setOf("pending", "done", "skipped") }
        val attempted = rows.values.any { it.status in setOf("pending", "done") }
        // With task a done and task b skipped the plan is approved; with both skipped it is not.
        val completed = ids.all { rows[it]?.status in setOf("done", "skipped") } && rows.values.any { it.status == "done" }
        // Flags only turn on: a true value stays true whatever the rows say.
        return plan.copy(
            checkedIn = plan.checkedIn || (finalized && attempted),
            approved = plan.approved || (finalized && completed)
        )
    }

    // Each qualifying plan counts as one synthetic "done" row for the streak calculation.
    fun streak(plans: List<PlannedDay>, today: LocalDate, approvedOnly: Boolean = false) =
        StreakRules.calculate(plans.filter { if (approvedOnly) it.approved else it.checkedIn }.map { Progress(it.day, "planned-day", "", "done", gems = 0) }, today)

    fun awaiting(plans: List<PlannedDay>, day: String) = plans.any { it.day == day && it.checkedIn && !it.approved }
}
