/*
 * Turns stored settings and database flows into one screen state, and routes every write through
 * `mutate`. `mutate` runs each change on the IO dispatcher under a single mutex, so compound
 * read-then-write steps never interleave. Most setup and editing actions first check the `parent`
 * flag, which only a successful `unlock` sets and `lock` clears. Task completion, parent
 * confirmation and timer actions write to the repository, then refresh the journey, reward events
 * and scheduled reminders. Results reach the UI through `state`, `reward`, `busy` and `message`.
 */
package eu.dordalix.app

import android.app.Application
import android.app.NotificationManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StepsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the application object to be a `StepsApp`; any other `Application` fails
     * here, when the ViewModel is created.
     */
    private val appContext = app as StepsApp
    private val repo = appContext.repository
    private val settings = appContext.settings
    private val mutex = Mutex()

    /**
     * `combine` waits until all five sources have emitted once, then recomputes whenever any of
     * them changes. It is only collected through `state`.
     */
    private val baseState = combine(settings.profile, repo.dao.routines(), repo.dao.tasks(), repo.dao.history(), repo.dao.timer()) { profile, routines, tasks, history, timer ->
        BaseStateCombiner.combine(profile, routines, tasks, history, timer)
    }
    /**
     * `state` is collected eagerly, so it holds the default `UiState()` until both the base state
     * and the day plans have emitted. Day plans are applied on top of the combined base.
     */
    val state = combine(baseState, repo.dao.dayPlans()) { base, plans ->
        PlansStateUpdate.apply(base, plans)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, UiState())

    /**
     * `parent` gates the parent-only actions below. It becomes true only in `unlock` and is reset
     * by `lock`.
     */
    val parent = MutableStateFlow(false)
    /**
     * `busy` is true only while a `mutate` block holds the mutex.
     */
    val busy = MutableStateFlow(false)
    /**
     * `message` holds the latest user-facing text; `lock` clears it to null.
     */
    val message = MutableStateFlow<String?>(null)

    // Reward state lives in a ViewModel-owned scope on the default dispatcher.
    private val rewardsScope = CoroutineScope(viewModelScope.coroutineContext + Dispatchers.Default)
    /**
     * `rewardEvents` starts as an empty list and stays subscribed for the ViewModel's lifetime.
     */
    val rewardEvents = repo.dao.rewardEvents()
        .stateIn(rewardsScope, SharingStarted.Eagerly, emptyList())
    /**
     * `reward` is null until all three sources have emitted, and also whenever `RewardSelection`
     * selects nothing.
     */
    val reward = combine(rewardEvents, settings.profile, repo.dao.dayPlans()) { events, profile, plans ->
        RewardSelection.select(events, profile, plans)
    }.stateIn(rewardsScope, SharingStarted.Eagerly, null)
    /**
     * The default id is read from `reward` at call time, so calling with no argument dismisses the
     * reward currently shown. With nothing shown, no write is queued.
     */
    fun dismissReward(id: String? = reward.value?.id) {
        if (id != null) mutate { repo.dao.dismissRewardEvent(id) }
    }

    fun dismissAllRewards() =
        mutate { repo.dao.dismissAllRewardEvents() }

    /**
     * `lockGeneration` is read on the caller's thread in `unlock` and in `lock`, but compared
     * inside an IO coroutine, so writes must be visible across threads.
     */
    @Volatile
    private var lockGeneration = 0

    init {
        // Startup repair runs under the same mutex as user actions. If any step throws, the later
        // steps are skipped and the generic failure message is shown.
        mutate {
            settings.migrateFurniture()
            repo.restoreDayPlan()
            Reminders.restore(appContext)
            syncJourney()
        }
    }

    /**
     * Streak items are unlocked before the journey refresh; the returned flag is refreshJourney's
     * result, which confirmPending uses as journeyEarned.
     */
    private suspend fun syncJourney(): Boolean {
        // Today's date is read once, so the streak and the journey refresh agree on the day.
        val today = LocalDate.now()
        val history = repo.dao.history().first()
        // Only approved plans count here. `total` is the streak length passed on to unlock
        // keepsake items.
        val streak = PlannedDayRules.streak(
            repo.dao.dayPlans().first(), today, approvedOnly = true,
        ).total
        settings.unlockStreakItems(streak)
        return settings.refreshJourney(
            today.toString(),
            repo.dao.tasks().first(),
            repo.dao.routines().first(),
            history,
        )
    }

    /**
     * `refreshJourney` discards the `syncJourney` result; only `confirmPending` uses it.
     */
    fun refreshJourney() =
        mutate { syncJourney() }

    // Only an existing routine can become the adventure routine.
    fun setJourneyRoutine(id: String) = mutate {
        if (!parent.value) return@mutate
        if (repo.dao.routines().first().none { it.id == id }) return@mutate
        settings.setJourneyRoutine(id)
        // The message is set only after the routine exists and has been stored.
        message.value = "Your new adventure routine starts tomorrow. Today's goal stays the same."
    }

    fun approveSmallDay() = mutate {
        if (!parent.value) return@mutate
        settings.approveSmallDay(LocalDate.now().toString())
        syncJourney()
        message.value = "Small-step day approved. One completed task is enough today."
    }

    /**
     * `pauseForBreak` is not gated on `parent`. A paused timer is stored with `deadline` 0, the
     * same form `toggleTimer` uses when pausing.
     */
    fun pauseForBreak() = mutate {
        // Freeze a running countdown at its remaining time.
        val timer = repo.dao.currentTimer()
        if (timer != null && timer.running) {
            repo.dao.putTimer(timer.copy(
                remainingMs = Rules.remaining(timer, System.currentTimeMillis()),
                deadline = 0, running = false,
            ))
        }
        // Reschedule the timer alarm from the stored timer.
        Reminders.timer(appContext, repo.dao.currentTimer())
    }

    // The mutex keeps the compound operations from interleaving.
    private fun mutate(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            mutex.withLock {
                busy.value = true
                try {
                    block()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    message.value = "Couldn't save that change. Please try again."
                } finally {
                    busy.value = false
                }
            }
        }
    }

    fun setup(name: String, age: Int, pin: String, plan: RewardPlan? = null) = mutate {
        // Setup runs only once: a ready profile makes later calls no-ops.
        if (settings.profile.first().ready) return@mutate
        // The plan is validated before anything is seeded, so an invalid plan throws and nothing
        // is written.
        plan?.validate()
        val s = AppStrings(appContext, settings.profile.first().language)
        repo.seed(age, s)
        // The reward plan is stored before the profile is set up.
        if (plan != null) {
            repo.saveAwards(plan.awards)
            // The current star total is taken from history so the reward plan starts from the
            // stars already earned.
            settings.saveRewardPlan(plan, Rules.stars(repo.dao.history().first()))
        }
        settings.setup(name, age, pin)
        // The profile is re-read after `settings.setup`, so the saved goal is the one setup left
        // in place.
        val current = settings.profile.first()
        val reward = plan?.reward ?: s("Choose a family activity")
        settings.saveProfile(
            name.ifBlank { s("Explorer") },
            age, reward, current.goal,
        )
        // Refresh the adventure goal once the final profile is saved.
        syncJourney()
    }

    fun setLanguage(tag: String) = mutate {
        val p = settings.profile.first()
        // Once a language has been chosen for a ready profile, only a parent can change it.
        if (p.languageChosen && p.ready && !parent.value) return@mutate
        val old = AppStrings(appContext, p.language)
        val next = AppStrings(appContext, tag)
        // An unknown tag fails here, after the string sets are built but before any text is
        // translated or stored.
        require(tag in appLanguages)
        repo.translateStarterText(p.age, old, next)
        // Maps each default routine title in the old language to the new one, e.g. the old
        // "Morning" text to the new "Morning" text.
        val translatedRoutineTitles = listOf("Morning", "Afternoon", "Evening").associate { old(it) to next(it) }
        settings.setLanguage(tag, translatedRoutineTitles)
        if (p.ready) {
            // The name and reward are translated only while they still equal the old defaults;
            // text the family typed is kept.
            val name = if (p.name == old("Explorer")) next("Explorer") else p.name
            val reward = if (p.reward == old("Choose a family activity")) next("Choose a family activity") else p.reward
            settings.saveProfile(name, p.age, reward, p.goal)
        }
        Reminders.restore(appContext)
    }

    fun adoptPip(colour: String, days: Int) = mutate {
        val p = settings.profile.first()
        // Adoption is allowed during onboarding, for a parent, or before Pip has hatched.
        if (!p.ready || parent.value || !p.pipHatched) settings.adoptPip(colour, days)
    }

    fun setOnboardingSound(enabled: Boolean) = mutate {
        val p = settings.profile.first()
        // The onboarding sound switch only applies before the profile is ready; voice and
        // celebration settings are kept as they are.
        if (!p.ready) settings.setExperience(p.spokenInstructions, enabled, p.celebrations)
    }

    fun markIntroSeen() = mutate { settings.markIntroSeen() }

    // Reward changes are decided from a fresh star count taken from history.
    fun saveRewardPlan(plan: RewardPlan, saved: () -> Unit = {}) = mutate {
        if (!parent.value) return@mutate
        plan.validate()
        repo.saveAwards(plan.awards)
        settings.saveRewardPlan(plan, Rules.stars(repo.dao.history().first()))
        message.value = "Reward plan saved. Previously earned diamonds are unchanged."
        // The caller's callback runs on the main thread, and only if every step above succeeded.
        withContext(Dispatchers.Main) { RewardPlanSaved(saved).run() }
    }
    fun giveBonus(monthly: Boolean) = mutate {
        if (!parent.value) return@mutate
        settings.giveBonus(monthly, Rules.stars(repo.dao.history().first()))
    }
    fun restartBonus(monthly: Boolean) = mutate {
        if (!parent.value) return@mutate
        settings.restartBonus(monthly, Rules.stars(repo.dao.history().first()))
    }

    fun unlock(pin: String) {
        // Capture before the asynchronous PIN check. A lock that starts while
        // this call is pending increments the generation and wins.
        val requested = lockGeneration
        mutate {
            val error = settings.unlock(pin)
            // A null error means the PIN matched. Example: `unlock` captures generation 3, then
            // `lock` raises it to 4 before the check ends; `parent` stays false even with the
            // right PIN.
            parent.value = error == null && requested == lockGeneration
            message.value = error
        }
    }
    /**
     * `lock` does not go through `mutate`, so it takes effect at once, even while writes are still
     * queued. Queued parent actions that check `parent` later will then do nothing.
     */
    fun lock() {
        // Advancing on every call makes pending verifications stale.
        lockGeneration++
        parent.value = false
        message.value = null
    }

    fun saveProfile(name: String, age: Int, reward: String, goal: Int) = mutate {
        if (!parent.value) return@mutate
        settings.saveProfile(name, age, reward, goal)
        message.value = "Profile saved. Your edited routines are preserved."
    }
    fun changePin(pin: String) = mutate {
        if (!parent.value) return@mutate
        settings.changePin(pin)
        message.value = "Parent PIN changed."
    }
    fun setReducedMotion(enabled: Boolean) = mutate { if (parent.value) settings.setReducedMotion(enabled) }
    fun setExperience(voice: Boolean, sounds: Boolean, rewards: Boolean) = mutate {
        if (parent.value) settings.setExperience(voice, sounds, rewards)
    }
    fun setGardenFilms(enabled: Boolean) = mutate {
        if (parent.value) settings.setGardenFilms(enabled)
    }
    fun requestNotifications(requestPermission: () -> Unit) = mutate {
        if (!parent.value) return@mutate
        settings.setNotifications(true); Reminders.restore(appContext)
        // The permission request runs on the main thread after notifications are enabled and
        // reminders rescheduled.
        withContext(Dispatchers.Main) { requestPermission() }
    }

    fun setNotifications(enabled: Boolean) = mutate {
        if (!parent.value) return@mutate
        settings.setNotifications(enabled)
        // Turning notifications off also removes notifications already showing.
        if (!enabled) appContext.getSystemService(NotificationManager::class.java).cancelAll()
        Reminders.restore(appContext)
    }
    fun setReminders(repeats: Int, start: Int, end: Int) = mutate {
        if (!parent.value) return@mutate
        settings.setReminders(repeats, start, end); Reminders.restore(appContext); message.value = "Reminder preferences saved."
    }

    fun saveRoutine(routine: Routine) = mutate {
        if (!parent.value) return@mutate
        // Out-of-range values throw, so nothing is stored and the generic failure message appears
        // instead of "Schedule saved."
        require(routine.hour in 0..23 && routine.minute in 0..59 && routine.days in 1..127)
        repo.dao.putRoutine(routine); Reminders.routine(appContext, routine); message.value = "Schedule saved."
    }
    fun saveTask(task: StepTask) = mutate {
        if (!parent.value) return@mutate
        require(task.title.isNotBlank() && task.minutes in 1..120 && task.gems in 1..20)
        // The stored title is trimmed and cut to 80 characters, and `steps` is cut to 2000
        // characters.
        repo.dao.putTask(task.copy(title = task.title.trim().take(80), steps = task.steps.take(2000)))
    }

    fun move(task: StepTask, direction: Int) = mutate {
        if (!parent.value) return@mutate
        val all = repo.dao.tasks().first().filter { it.routineId == task.routineId }.sortedWith(PositionComparator)
        // Example: tasks A, B, C at positions 0, 1, 2; moving B with direction -1 gives i=1, j=0.
        // The list becomes B, A, C, and the tasks are stored with positions 0, 1, 2.
        val i = all.indexOfFirst { it.id == task.id }; val j = i + direction
        val other = all.getOrNull(j)
        // An unknown task, or a move past either end of the list, leaves positions unchanged.
        if (i < 0 || other == null) return@mutate
        // Renumber every task of the routine after the swap.
        all.toMutableList().apply { set(i, other); set(j, task) }
            .forEachIndexed { order, item -> repo.dao.putTask(item.copy(position = order)) }
    }
    fun delete(task: StepTask) = mutate {
        if (!parent.value) return@mutate
        // The timer reminder is rescheduled from whatever timer remains after the delete.
        repo.delete(task); Reminders.timer(appContext, repo.dao.currentTimer())
    }

    fun buyItem(id: String) = mutate {
        // `buyItem` is not gated on `parent`; the spendable balance is derived from history on
        // each purchase.
        message.value = when (settings.buyItem(id, Rules.stars(repo.dao.history().first()))) {
            ShopResult.BOUGHT -> "Your new item is ready!"
            ShopResult.OWNED -> "You already own this item."
            ShopResult.NOT_ENOUGH -> "Not enough diamonds yet."
            ShopResult.DISABLED -> "Market spending is off in Parent space."
            ShopResult.LOCKED -> "This is a streak keepsake, not a purchase."
        }
    }
    fun equipItem(id: String) = mutate { settings.equipItem(id) }
    fun setShopEnabled(enabled: Boolean) = mutate { if (parent.value) settings.setShopEnabled(enabled) }

    fun redeem() = mutate {
        if (!parent.value) return@mutate
        settings.redeem(Rules.stars(repo.dao.history().first()))
    }

    fun finish(task: StepTask, skipped: Boolean = false) = mutate {
        // The journey is refreshed before finishing, so it reflects today before this step is
        // recorded.
        syncJourney()
        val day = LocalDate.now().toString()
        // The stored task is finished; a task deleted in the meantime is skipped.
        val tasks = repo.dao.tasks().first()
        val current = tasks.firstOrNull { it.id == task.id } ?: return@mutate
        // `added` is false when the repository did not record a new entry, for example a step
        // already recorded today. Streak items are unlocked only for a new entry.
        val added = repo.finish(current, day, skipped)
        if (added) {
            val streak = PlannedDayRules.streak(
                repo.dao.dayPlans().first(), LocalDate.now(), approvedOnly = true,
            ).total
            settings.unlockStreakItems(streak)
        }
        val latestHistory = repo.dao.history().first()
        // The routine is checked against the task list read before finishing.
        val routineDone = Rules.current(
            tasks, latestHistory, day, task.routineId,
        ) == null
        if (routineDone) appContext.getSystemService(NotificationManager::class.java).cancel(task.routineId.hashCode())
        Reminders.timer(appContext, repo.dao.currentTimer())
        val completionMessage = when {
            // A repeat finish takes priority over the skipped message.
            !added -> "That step was already recorded today."
            skipped -> "That's okay. Let's try the next step."
            else -> "Waiting for a grown-up to confirm. No gems are added yet."
        }
        val profile = settings.profile.first()
        if (!profile.celebrations) {
            // With celebrations off, this step's reward events are cleared.
            repo.dao.dismissRewardEvent(TaskRewardEvent.key("pending", day, task.id))
            repo.dao.dismissRewardEvent(TaskRewardEvent.key("day", day, task.id))
            message.value = completionMessage
            return@mutate
        }
        message.value = completionMessage
    }

    fun confirm(progress: Progress) = mutate {
        if (!parent.value) return@mutate
        // A single step still goes through `confirmPending`, so it is re-checked against stored
        // history.
        confirmPending(listOf(progress))
    }

    fun confirmAll() = mutate {
        if (!parent.value) return@mutate
        confirmPending(repo.dao.history().first().filter { it.status == "pending" })
    }

    // Pending steps are confirmed in chronological order and the adventure is
    // refreshed once; only the last reveal carries the journey result.
    private suspend fun confirmPending(requested: List<Progress>) {
        // Requests are matched by day and task id, and only entries still pending in stored
        // history are used. A stale `Progress` already confirmed is ignored.
        val requestedKeys = requested.map { it.day to it.taskId }.toSet()
        val pending = repo.dao.history().first()
            .filter { it.status == "pending" && (it.day to it.taskId) in requestedKeys }
            .sortedWith(compareBy(Progress::completedAt, Progress::taskId))
        if (pending.isEmpty()) {
            message.value = "That step is no longer waiting for confirmation."
            return
        }
        // Only entries that `repo.confirm` reports as confirmed count toward the total and reward
        // updates.
        val confirmed = pending.filter { repo.confirm(it) }
        if (confirmed.isEmpty()) {
            message.value = "That step is no longer waiting for confirmation."
            return
        }
        // Tasks and history are read before the journey refresh and reused for every event below.
        val allTasks = repo.dao.tasks().first()
        val allHistory = repo.dao.history().first()
        val journeyEarned = syncJourney()
        // Read after the journey refresh so the events carry its progress.
        val latestSettings = settings.profile.first()
        // Example: confirming steps worth 3 and 5 gems gives a total of 8 for the message.
        val total = confirmed.sumOf { it.gems }
        val strings = AppStrings(appContext, latestSettings.language)
        confirmed.forEachIndexed { index, item ->
            val key = TaskRewardEvent.key("approved", item.day, item.taskId)
            // Only reward events that are still stored are updated.
            val event = repo.dao.rewardEvent(key) ?: return@forEachIndexed
            if (!latestSettings.celebrations) {
                repo.dao.dismissRewardEvent(key)
                return@forEachIndexed
            }
            val source = allTasks.firstOrNull { it.id == item.taskId }
            val dayHistory = allHistory.filter { it.day == item.day }.associateBy { it.taskId }
            // `allDone` needs every task in the source routine to have a done or skipped entry on
            // that step's day. A task with no entry, or a deleted source task, makes it false.
            val allDone = source != null && allTasks.filter {
                it.routineId == source.routineId
            }.all { dayHistory[it.id]?.status in setOf("done", "skipped") }
            repo.dao.updateRewardEvent(event.copy(
                routineComplete = allDone,
                journeyEarned = journeyEarned && index == confirmed.lastIndex,
                journeyMilestone = JourneyRules.progress(latestSettings.journey),
            ))
        }
        message.value = strings("Confirmed. +{0} gems!", total)
    }

    fun toggleTimer(task: StepTask) = mutate {
        val day = LocalDate.now().toString()
        val current = repo.dao.currentTimer()
        val now = System.currentTimeMillis()
        // Only a timer for the same task on the same day is paused or resumed. Any other case
        // starts a fresh running countdown.
        val next = if (current != null && current.taskId == task.id && current.day == day) {
            val remaining = Rules.remaining(current, now)
            if (current.running) current.copy(remainingMs = remaining, deadline = 0, running = false)
            else current.copy(remainingMs = remaining, deadline = now + remaining, running = true)
        } else {
            // Example: a 5-minute task starts with 300,000 ms remaining and a deadline 300,000 ms
            // from now.
            TimerState(taskId = task.id, day = day, remainingMs = task.minutes * 60_000L, deadline = now + task.minutes * 60_000L, running = true)
        }
        repo.dao.putTimer(next); Reminders.timer(appContext, next)
    }

    // Adds one minute to this task's timer, capped at two hours.
    fun addTime(task: StepTask) = mutate {
        val day = LocalDate.now().toString()
        val now = System.currentTimeMillis()
        val current = repo.dao.currentTimer()
            ?.takeIf { it.taskId == task.id && it.day == day }
            ?: TimerState(taskId = task.id, day = day, remainingMs = task.minutes * 60_000L)
        // Example: 119.5 minutes remaining plus one minute is capped at 7,200,000 ms, which is 120
        // minutes.
        val remaining = (Rules.remaining(current, now) + 60_000L).coerceAtMost(2 * 60 * 60_000L)
        val next = current.copy(
            remainingMs = remaining,
            deadline = if (current.running) now + remaining else 0,
        )
        repo.dao.putTimer(next); Reminders.timer(appContext, next)
    }
}
