/*
 * Drives MainActivity end to end under Robolectric through the Compose test rule, from first-start
 * setup to check-ins, timer and routine alarms, read aloud, reduced motion, streak cards and a
 * language change. The FreshProfile rule has the lower order, so it wraps the activity rule and
 * does its work before the activity launches. Most tests call setUpApp first, then seed rows
 * through app.repository.dao or app.settings and poll with ui.until until the screen or the
 * StepsViewModel state catches up. Alarms, notifications and speech are checked through
 * Robolectric shadows of the system services.
 */
package eu.dordalix.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val fresh = FreshProfile()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()
    /**
     * The StepsApp instance gives the tests its repository and settings, and it is the context for
     * the shadowed system services.
     */
    private val app = ApplicationProvider.getApplicationContext<StepsApp>()

    private fun see(text: String) = ui.see(text)
    private fun click(text: String) = ui.click(text)
    /**
     * Polls the shadow NotificationManager until any posted notification carries exactly this text
     * as its EXTRA_TEXT.
     */
    private fun notified(text: String) = ui.until {
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == text }
    }
    /** Quiet hours away from now, so that reminders may post. */
    private fun awake() = runBlocking {
        val hour = ZonedDateTime.now().hour
        // The % 24 wraps the window past midnight: at 23:00 the values are 1 and 2.
        app.settings.setReminders(0, (hour + 2) % 24, (hour + 3) % 24)
        // Without this grant, the app would not be allowed to post the reminder notifications the
        // tests wait for.
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun firstStartAndSetupLeadToTheMorningRoutinesFirstTask() {
        see("Choose your language")
        click("English")
        click("Continue")
        // The countdown reads 3, 2 and then 1 as it goes 0 to 2, and each pass taps the egg
        // through its test tag.
        repeat(3) { see("Tap the egg · ${3 - it} left"); ui.onNodeWithTag("welcome-next").performClick() }
        // After the last tap, either the skip button or the start button may appear first, so the
        // wait accepts either one.
        ui.until { ui.onAllNodes(hasText("Let's begin")).fetchSemanticsNodes().isNotEmpty() || ui.onAllNodes(hasText("Skip animation")).fetchSemanticsNodes().isNotEmpty() }
        if (ui.onAllNodes(hasText("Skip animation")).fetchSemanticsNodes().isNotEmpty()) click("Skip animation")
        click("Let's begin")
        see("Name"); ui.onNodeWithText("Name").performTextInput("Mia")
        // Leaves each screen between the name and the PIN at its default.
        repeat(5) { click("Continue") }
        ui.onNodeWithText("Create 6-digit PIN").performTextInput("123456")
        ui.onNodeWithText("Confirm PIN").performTextInput("123456")
        // The grown-up control can sit below the fold, so it is scrolled into view before the
        // click.
        ui.onNodeWithTag("setup-grown-up").performScrollTo().performClick()
        click("Create our day")
        // Setup ends on the morning routine's first task, with the greeting using the name entered
        // above.
        see("Get dressed")
        see("Hey, Mia!")
    }

    @Test
    fun germanOnFirstStartShowsTheSetupInGerman() {
        click("Deutsch")
        click("Weiter")
        // Choosing Deutsch on the first screen switches the next screens to German.
        see("Tippe auf das Ei · noch 3")
    }

    @Test
    fun checkInWaitsForAGrownUpAndItsFilmOpens() {
        setUpApp()
        click("I did it!")
        // The check-in only records the task; it waits for a grown-up before any gems are added.
        see("Waiting for a grown-up to confirm. No gems are added yet.")
        click("Open my chest")
        click("Keep going")
        // The film may open on any of the dressing moments, so the wait accepts any of their
        // titles.
        val film = PipTaskMoments.dressing.map { it.title }
        ui.until { film.any { ui.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } }
        // The 5 diamonds for the task stay listed as waiting until a parent approves them.
        see("5 diamonds waiting for parent approval")
    }

    @Test
    fun theTimersAlarmPostsACheckInOnceItsDeadlineHasPassed() {
        // Reminders are moved out of quiet hours before the timer starts, so its alarm may post.
        setUpApp(); awake()
        click("Start timer")
        see("Pause")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Starting the timer schedules an alarm whose PendingIntent operation is waited for here.
        ui.until { alarms.scheduledAlarms.any { it.operation != null } }
        runBlocking {
            val timer = app.repository.dao.timer().first { it?.running == true }!!
            // Setting the deadline 1 ms in the past means the alarm, once fired, finds the timer
            // already expired.
            app.repository.dao.putTimer(timer.copy(deadline = System.currentTimeMillis() - 1))
        }
        // single() also checks that exactly one alarm is scheduled; send() fires it as the system
        // would.
        alarms.scheduledAlarms.single().operation!!.send()
        notified("Time to check in. Need a little more time?")
    }

    @Test
    fun aRoutinesAlarmAtItsTimePostsItsReminder() {
        setUpApp(); awake()
        // The routine's time is set to the current hour and minute, so the reminder below arrives
        // at the routine's own time.
        val now = ZonedDateTime.now().withSecond(0).withNano(0)
        runBlocking { app.repository.dao.putRoutine(Routine("morning", "Morning", now.hour, now.minute, reminder = true)) }
        see("Hey, Mia!")
        // The action names the routine's id and reminder 0, whose text ReminderPolicy.message(0)
        // gives, and the scheduled extra is that time in epoch milliseconds.
        app.sendBroadcast(Intent(app, ReminderReceiver::class.java).setAction("routine:morning:0").putExtra("scheduled", now.toInstant().toEpochMilli()))
        notified(ReminderPolicy.message(0))
    }

    @Test
    fun readAloudSpeaksTheTaskWhileItsSwitchIsOn() {
        // An installed US English voice gives the speech engine a voice to choose.
        ShadowTextToSpeech.addVoice(Voice("en-offline", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        setUpApp()
        click("Hear this step")
        // The engine answers as a device's would, once it is up.
        ui.until { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // Reports a successful start to the app's init listener, which the shadow engine does not
        // do by itself.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        ui.until { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText != null }
        // The spoken text is the task's title, followed by each of its steps as a sentence.
        assertEquals(
            "Get dressed. Find your clothes. Put on your top. Put on your bottoms and socks.",
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText,
        )
        // This settings change turns read aloud off, and the button must then leave the screen.
        runBlocking { app.settings.setExperience(false, true, true) }
        ui.until { ui.onAllNodes(hasText("Hear this step")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aStretchBreakFromTheGardenTabPausesTheRunningTimer() {
        setUpApp()
        click("Start timer")
        see("Pause")
        click("My garden")
        click("Stretch break")
        // The DAO is read again on each poll until the stored timer shows it is no longer running.
        ui.until { runBlocking { app.repository.dao.currentTimer() }?.running == false }
    }

    @Test
    fun pipStandsInItsHomeRoomAndStaysStillWithReducedMotion() {
        setUpApp()
        // Reduced motion is switched on before Pip's room is opened.
        runBlocking { app.settings.setReducedMotion(true) }
        click("Home")
        val pip = ui.onNodeWithContentDescription("Pip, your friendly sprout companion")
        pip.assertIsDisplayed()
        // The top edge is Pip's resting height, which the check below compares against.
        val rest = pip.getUnclippedBoundsInRoot().top
        // Infinite animations run only while the test drives the clock.
        ui.mainClock.autoAdvance = false
        // Equipping an item changes the room, so Pip is drawn again while the clock is driven by
        // hand.
        runBlocking { app.settings.equipItem("home_plant_0") }
        val model = ViewModelProvider(ui.activity)[StepsViewModel::class.java]
        // Each poll steps one frame, because with autoAdvance off nothing recomposes unless the
        // test advances the clock.
        ui.until { ui.mainClock.advanceTimeByFrame(); "home_plant_0" in model.state.value.profile.equippedItems }
        ui.mainClock.advanceTimeBy(200)
        // A top edge that has not moved after 200 ms shows that Pip is not bobbing.
        assertEquals(rest, pip.getUnclippedBoundsInRoot().top)
    }

    @Test
    fun aCheckInAwaitingItsGrownUpHasNoKeepsakeYet() {
        setUpApp()
        runBlocking {
            val dao = app.repository.dao
            val today = LocalDate.now()
            (1L..2L).forEach { dao.putDayPlan(PlannedDay.create(today.minusDays(it).toString(), listOf("morning-0")).copy(checkedIn = true, approved = true)) }
            // Today's plan holds only the last task, so its check-in completes the day.
            dao.putDayPlan(PlannedDay.create(today.toString(), listOf("morning-3")))
            // Every other step of the day is done, so the day's view ends on its streak card.
            dao.tasks().first().filter { it.id != "morning-3" }.forEach { dao.putProgress(Progress(today.toString(), it.id, it.title, "done", gems = 5)) }
        }
        val model = ViewModelProvider(ui.activity)[StepsViewModel::class.java]
        // Waits for the ViewModel's history to reach nine rows, so the seeded progress is loaded
        // before the check-in.
        ui.until { model.state.value.history.size == 9 }
        click("I did it!")
        // The streak counts today, even though today is checked in but not yet approved.
        see("3-day streak")
        // No keepsake is awarded while today is still waiting for its grown-up.
        assertTrue(ui.onAllNodes(hasText("A new streak keepsake is in your wardrobe.")).fetchSemanticsNodes().isEmpty())
        click("Back to my day")
        see("Your grown-up still needs to check today’s tasks.")
    }

    @Test
    fun italianRenamesStarterTextButKeepsWhatTheParentRenamed() {
        setUpApp()
        // The rename is written straight to the DAO, standing for a change a parent made to a
        // starter task.
        runBlocking { app.repository.dao.putTask(app.repository.dao.tasks().first().first { it.id == "morning-1" }.copy(title = "Pancakes")) }
        see("Get dressed")
        val model = ViewModelProvider(ui.activity)[StepsViewModel::class.java]
        // Only parent mode can change the language, so the setup PIN unlocks it first.
        model.unlock("123456")
        ui.until { model.parent.value }
        model.setLanguage("it")
        see("Mattina")
        runBlocking {
            // Waits for the tasks flow to emit the Italian starter title, then maps each id to its
            // title.
            val titles = app.repository.dao.tasks().first { tasks -> tasks.any { it.title == "Mettiti i vestiti" } }.associate { it.id to it.title }
            // The renamed task keeps the parent's title through the translation.
            assertEquals("Pancakes", titles["morning-1"])
        }
        // Routine titles are translated along with the tasks.
        assertTrue(runBlocking { app.repository.dao.routines().first() }.any { it.title == "Mattina" })
    }
}
