/*
 * Wraps a Room database of routines, tasks, day plans, progress, timers and reward events, and
 * runs each multi-step change inside one transaction. Seeding and translation write the starter
 * routines and tasks. ensurePlan creates a day's plan on first use, and finish, confirm and delete
 * record progress, re-evaluate that plan with PlannedDayRules and queue reward events. Current
 * lists are read as the first emission of a DAO flow, so each step works on a snapshot.
 */
package eu.dordalix.app

import android.content.Context
import androidx.room.Room
import androidx.room.withTransaction
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import org.json.JSONArray

class Repository(private val db: StepsDatabase) {
    val dao = db.dao()

    /**
     * Builds the database file and registers the migration chain from schema 1 through 4.
     */
    constructor(context: Context) : this(
        Room.databaseBuilder(context, StepsDatabase::class.java, "little-steps.db")
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).build()
    )

    /**
     * Does nothing once any routine exists. The check and the inserts share the transaction, so
     * they form one unit. Each step line is translated on its own and the lines are rejoined with
     * newlines.
     */
    internal suspend fun seed(age: Int, strings: AppStrings = AppStrings()) = db.withTransaction {
        if (dao.routines().first().isNotEmpty()) return@withTransaction
        listOf(Routine("morning", strings("Morning"), 7, 30), Routine("afternoon", strings("Afternoon"), 16), Routine("evening", strings("Evening"), 19, 30))
            .forEach { dao.putRoutine(it) }
        Templates.tasks(age).forEach { task ->
            dao.putTask(task.copy(title = strings(task.title), steps = task.steps.lines().joinToString("\n") { strings(it) }))
        }
    }

    internal suspend fun translateStarterText(age: Int, old: AppStrings, next: AppStrings) = db.withTransaction {
        // Templates for ages 4, 8 and 15 plus the given age are pooled, so a task made from any of
        // them can be matched by id.
        val starters = Templates.tasks(4) + Templates.tasks(8) + Templates.tasks(15) + Templates.tasks(age)
        dao.tasks().first().forEach { task ->
            val starter = starters.filter { it.id == task.id }
            // Only text that still matches the old language's starter text is replaced
            val newTitle = starter.firstOrNull { old(it.title) == task.title }?.let { next(it.title) } ?: task.title
            // Steps count as untouched only if every starter line, passed through old and
            // rejoined, equals the stored text exactly. Any edit keeps the user's text.
            val newSteps = starter.firstOrNull { it.steps.lines().joinToString("\n") { line -> old(line) } == task.steps }?.let { s -> s.steps.lines().joinToString("\n") { line -> next(line) } } ?: task.steps
            if (newTitle != task.title || newSteps != task.steps) dao.putTask(task.copy(title = newTitle, steps = newSteps))
        }
        // A routine is renamed only when its id is one of these three keys and its title still
        // equals the old translation.
        val titles = mapOf("morning" to "Morning", "afternoon" to "Afternoon", "evening" to "Evening")
        dao.routines().first().forEach { routine ->
            val title = titles[routine.id]
            if (title != null && routine.title == old(title)) dao.putRoutine(routine.copy(title = next(title)))
        }
    }

    /**
     * An existing plan is returned unchanged. Otherwise tasks are kept when their routine is
     * eligible today, or all tasks when no routines exist. For example, with morning eligible and
     * evening not, only tasks whose routineId is "morning" are planned.
     */
    suspend fun ensurePlan(day: String): PlannedDay {
        dao.dayPlan(day)?.let { return it }
        val today = LocalDate.parse(day)
        val routines = dao.routines().first()
        val active = routines.filter { Rules.eligible(it, today) }.map { it.id }.toSet()
        val plan = PlannedDay.create(day, dao.tasks().first().filter { routines.isEmpty() || it.routineId in active }.map { it.id })
        dao.putDayPlan(plan)
        return plan
    }

    suspend fun restoreDayPlan() = db.withTransaction {
        val day = LocalDate.now().toString()
        val history = dao.history().first()
        // Recovery runs only when today has history but no stored plan.
        if (dao.dayPlan(day) != null || history.none { it.day == day }) return@withTransaction
        // ensurePlan stores a fresh plan, which the evaluated one then overwrites.
        val recovered = PlannedDayRules.evaluate(ensurePlan(day), history)
        dao.putDayPlan(recovered)
        if (recovered.checkedIn) enqueueDayMoment(recovered, history)
    }

    private suspend fun enqueueDayMoment(recovered: PlannedDay, history: List<Progress>) {
        // Uses the most recent completion among today's planned tasks. With none, no event is
        // queued.
        val latest = history.filter { it.day == recovered.day && it.taskId in recovered.taskIds() }.maxByOrNull { it.completedAt } ?: return
        val plans = dao.dayPlans().first()
        val streak = PlannedDayRules.streak(plans, LocalDate.parse(recovered.day))
        val task = dao.tasks().first().firstOrNull { it.id == latest.taskId }
        dao.putRewardEvent(TaskRewardEvent.from(latest, task, "day").copy(gems = 0, streakDays = streak.current, bestStreak = streak.best, streakDate = recovered.day))
    }

    /**
     * A putProgress result of -1L is treated as no insert. In that case the plan and events stay
     * untouched, and the result is false.
     */
    suspend fun finish(task: StepTask, day: String, skipped: Boolean): Boolean = db.withTransaction {
        val item = Progress(day, task.id, task.title, if (skipped) "skipped" else "pending", gems = if (skipped) 0 else task.gems)
        val plan = ensurePlan(day)
        val inserted = dao.putProgress(item) != -1L
        if (inserted) {
            val evaluated = PlannedDayRules.evaluate(plan, dao.history().first())
            dao.putDayPlan(evaluated)
            // True only for the step that completes the day
            val completesDay = evaluated.checkedIn && !plan.checkedIn
            val streak = PlannedDayRules.streak(dao.dayPlans().first(), LocalDate.parse(day))
            // Streak and streak date are filled only on the step that completes the day. Other
            // pending events carry 0, 0 and an empty streak date.
            if (!skipped) dao.putRewardEvent(TaskRewardEvent.from(item, task, "pending").copy(streakDays = if (completesDay) streak.current else 0, bestStreak = if (completesDay) streak.best else 0, streakDate = if (completesDay) day else ""))
            else if (completesDay) dao.putRewardEvent(TaskRewardEvent.from(item, task, "day").copy(streakDays = streak.current, bestStreak = streak.best, streakDate = day))
        }
        // The timer is reset for this task even when nothing was inserted.
        dao.currentTimer()?.takeIf { it.taskId == task.id }?.let { dao.putTimer(TimerState()) }
        inserted
    }

    /**
     * Returns false unless the progress is pending and confirmProgress reports exactly one changed
     * row.
     */
    suspend fun confirm(progress: Progress): Boolean = db.withTransaction {
        if (progress.status != "pending") return@withTransaction false
        val item = dao.progress(progress.day, progress.taskId) ?: return@withTransaction false
        if (dao.confirmProgress(item.day, item.taskId) != 1) return@withTransaction false
        val task = dao.tasks().first().firstOrNull { it.id == item.taskId }
        ensurePlan(item.day); val pendingEventId = TaskRewardEvent.key("pending", item.day, item.taskId)
        // The pending event is read before it is dismissed. A positive streak marks it as the
        // day-completing step, so it is re-keyed as a day event with zero gems.
        val pendingEvent = dao.rewardEvent(pendingEventId); dao.dismissRewardEvent(pendingEventId)
        if (pendingEvent?.streakDays?.let { it > 0 } == true) {
            dao.putRewardEvent(pendingEvent.copy(id = TaskRewardEvent.key("day", item.day, item.taskId), gems = 0, phase = "day"))
        }
        dao.putRewardEvent(TaskRewardEvent.from(item, task, "approved"))
        // Returns true even when no plan is found, since the confirmation already stands.
        val refreshed = dao.dayPlan(item.day) ?: return@withTransaction true
        dao.putDayPlan(PlannedDayRules.evaluate(refreshed, dao.history().first()))
        true
    }

    suspend fun delete(task: StepTask): Unit = db.withTransaction {
        dao.deleteTask(task.id)
        val today = LocalDate.now().toString()
        val history = dao.history().first()
        // Drop the task from today's open plan unless it already has progress today
        dao.dayPlan(today)
            ?.takeUnless { it.checkedIn || it.taskIds().contains(task.id).not() || history.any { p -> p.day == today && p.taskId == task.id } }
            ?.let { plan -> PlannedDayRules.evaluate(plan.copy(taskIdsJson = JSONArray(plan.taskIds().minus(task.id).sorted()).toString()), history).also { dao.putDayPlan(it); if (it.checkedIn) enqueueDayMoment(it, history) } }
        // As in finish, a running timer for the deleted task is cleared.
        dao.currentTimer()?.takeIf { it.taskId == task.id }?.let { dao.putTimer(TimerState()) }
    }

    suspend fun saveAwards(awards: Map<String, Int>) = db.withTransaction {
        // Any award outside 1..20 throws IllegalArgumentException before any write. Ids with no
        // matching task are ignored.
        require(awards.values.all { it in 1..20 })
        dao.tasks().first().forEach { task -> awards[task.id]?.let { dao.putTask(task.copy(gems = it)) } }
    }
}
