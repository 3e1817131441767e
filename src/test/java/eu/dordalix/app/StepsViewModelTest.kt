/*
 * Drives StepsViewModel against the app's own DAO and DataStore under Robolectric, asserting on
 * the messages it posts and the rows it writes. Each test empties the shared profile and builds a
 * fresh ViewModel, then start() runs setup and waits for the ten seeded tasks and a ready profile,
 * optionally unlocking parent mode with the setup PIN. Every action goes through say(), which
 * clears the message, runs the call and polls until a new message arrives. Assertions then read
 * that message, the DAO's history or its current timer.
 */
package eu.dordalix.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each job through StepsViewModel as MainActivity joins it, on the real Room database and DataStore. */
@RunWith(RobolectricTestRunner::class)
class StepsViewModelTest {
    /**
     * The tests read the repository's DAO directly, so they see exactly the rows the ViewModel
     * wrote.
     */
    private val app = ApplicationProvider.getApplicationContext<StepsApp>()
    private val dao = app.repository.dao
    private lateinit var vm: StepsViewModel

    /**
     * The profile must be emptied before the ViewModel is built, because the DataStore outlives
     * each test and would otherwise still hold an earlier test's setup.
     */
    @Before fun firstStart() { clearProfile(); vm = StepsViewModel(app) }

    // The ViewModel's calls run on Dispatchers.IO and its state is combined on the main looper, so
    // poll (by count: the clock is Robolectric's) until the value is there.
    private fun <T> await(read: suspend () -> T, ok: (T) -> Boolean): T {
        // The loop runs at most 500 rounds with 20 ms sleeps, about ten seconds of waiting before
        // it fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val value = runBlocking { read() }
            if (ok(value)) return value
            Thread.sleep(20)
        }
        // The value is read once more so that the failure shows what was there when polling
        // stopped.
        throw AssertionError("timed out; last value: ${runBlocking { read() }}")
    }

    private fun say(action: () -> Unit): String? {
        // Resetting to null first lets a repeated identical message still count as new; otherwise
        // await would return the previous text at once.
        vm.message.value = null
        action()
        return await({ vm.message.value }) { it != null }
    }

    private fun task(id: String) = runBlocking { dao.tasks().first().first { it.id == id } }
    private fun history() = runBlocking { dao.history().first() }

    private fun start(unlock: Boolean = false) {
        vm.setup("Mia", 8, "123456")
        // Polling stops on the pair (10, true): ten tasks for age 8 and a profile marked ready.
        await({ dao.tasks().first().size to app.settings.profile.first().ready }) { it == 10 to true }
        if (unlock) { vm.unlock("123456"); await({ vm.parent.value }) { it } }
    }

    @Test
    fun setupSeedsTheThreeRoutinesAndTheTasksOfTheAge() {
        vm.setup("Mia", 8, "123456")
        val state = await({ vm.state.value }) { it.profile.name == "Mia" && it.routines.size == 3 && it.tasks.size == 10 }
        assertEquals(listOf("morning", "afternoon", "evening"), state.routines.map { it.id })
        assertEquals(Templates.tasks(8).map { it.id to it.title }.sortedBy { it.first }, state.tasks.map { it.id to it.title }.sortedBy { it.first })
    }

    @Test
    fun finishWaitsForAGrownUpAndIsRecordedOncePerDay() {
        start()
        val dressed = task("morning-0")
        assertEquals("Waiting for a grown-up to confirm. No gems are added yet.", say { vm.finish(dressed) })
        assertEquals(listOf("morning-0" to "pending"), history().map { it.taskId to it.status })
        // A pending step adds nothing; gems only come after confirmation.
        assertEquals(0, Rules.stars(history()))
        assertEquals("That step was already recorded today.", say { vm.finish(dressed) })
        assertEquals(1, history().size)
    }

    @Test
    fun unlockChecksThePinAndLocksAfterFiveWrongOnes() {
        start(unlock = true)
        vm.lock()
        assertEquals("That PIN doesn't match.", say { vm.unlock("654321") })
        assertFalse(vm.parent.value)
        // Together with the first wrong try, these make five wrong PINs.
        repeat(4) { say { vm.unlock("654321") } }
        // The sixth try is refused before the PIN is checked, even the right one.
        assertEquals("Please wait a minute before trying again.", say { vm.unlock("123456") })
        assertFalse(vm.parent.value)
    }

    @Test
    fun confirmAddsTheGems() {
        start(unlock = true)
        say { vm.finish(task("morning-0")) }
        assertEquals("Confirmed. +5 gems!", say { vm.confirm(history().single()) })
        assertEquals(5, Rules.stars(history()))
        // The stored row is already confirmed, so a copy claiming to be pending is refused and the
        // total stays 5.
        assertEquals("That step is no longer waiting for confirmation.", say { vm.confirm(history().single().copy(status = "pending")) })
        assertEquals(5, Rules.stars(history()))
    }

    @Test
    fun buyItemNeedsEnoughDiamonds() {
        start(unlock = true)
        say { vm.finish(task("morning-0")) }
        say { vm.confirmAll() }
        // One confirmed step gives 5 gems, which is not enough; after a second step the total is
        // 10 and the purchase goes through.
        assertEquals("Not enough diamonds yet.", say { vm.buyItem("home_bed_0") })
        say { vm.finish(task("morning-1")) }
        assertEquals("Confirmed. +5 gems!", say { vm.confirmAll() })
        assertEquals("Your new item is ready!", say { vm.buyItem("home_bed_0") })
        assertTrue("home_bed_0" in runBlocking { app.settings.profile.first() }.ownedItems)
        // What was spent is gone: another item at 10 is now out of reach.
        assertEquals("Not enough diamonds yet.", say { vm.buyItem("home_desk_0") })
    }

    @Test
    fun timerStartsPausesAndTakesAnExtraMinute() {
        start()
        val dressed = task("morning-0")
        vm.toggleTimer(dressed)
        val running = await({ dao.currentTimer() }) { it?.running == true }!!
        // A step of, say, 5 minutes starts with 5 × 60 000 = 300 000 ms remaining.
        assertEquals(dressed.minutes * 60_000L, running.remainingMs)
        vm.toggleTimer(dressed)
        val paused = await({ dao.currentTimer()!! }) { !it.running }
        // Pausing clears the deadline and keeps only the time that is left.
        assertEquals(0L, paused.deadline)
        assertTrue(paused.remainingMs in 1..dressed.minutes * 60_000L)
        vm.addTime(dressed)
        // Only remainingMs changes, by exactly one minute; every other field of the paused timer
        // stays as it was.
        assertEquals(paused.copy(remainingMs = paused.remainingMs + 60_000), await({ dao.currentTimer()!! }) { it.remainingMs != paused.remainingMs })
        // Finishing the task clears its timer.
        say { vm.finish(dressed) }
        assertEquals(TimerState(), runBlocking { dao.currentTimer() })
    }
}
