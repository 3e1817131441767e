/*
 * Drives parent space and Pip's market through a running MainActivity. Each test clears the
 * profile, runs setUpApp and only then launches the activity through ActivityScenario, so the
 * activity starts on the child view of a set-up app; @After closes it. The unlock helper opens
 * parent space with a PIN, and results are checked both on screen and in the stored state read
 * through steps.settings and steps.repository.dao.
 */
package eu.dordalix.app

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** Parent space and Pip's market through MainActivity, on an app set up as first start leaves it. */
@RunWith(RobolectricTestRunner::class)
class ParentSpaceTest {
    /**
     * An empty rule is used because ActivityScenario, not the rule, launches the activity.
     */
    @get:Rule val app = createEmptyComposeRule()
    // Read per use: Robolectric gives each test its own application.
    private val steps get() = ApplicationProvider.getApplicationContext<StepsApp>()

    /**
     * Set in start() before each test and closed in close().
     */
    private lateinit var activity: ActivityScenario<MainActivity>

    @Before
    fun start() {
        // The profile is cleared and set up before launch, so the activity reads the set-up state
        // when it starts.
        clearProfile()
        setUpApp()
        activity = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() = activity.close()

    /**
     * Waits up to 10 s until no node shows the text.
     */
    private fun gone(text: String) = app.waitUntil(10_000) { app.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /**
     * Reads only the first emission of the profile flow, which is the value stored at that moment.
     */
    private fun profile() = runBlocking { steps.settings.profile.first() }

    /** Confirmed history worth [gems], so the market and the family reward have diamonds to spend. */
    private fun earn(gems: Int) = runBlocking {
        // The row is dated yesterday under its own task id, so it is separate from today's rows
        // for real tasks, whose key is day and task id.
        steps.repository.dao.putProgress(Progress(LocalDate.now().minusDays(1).toString(), "earned", "Earned", "done", gems = gems))
    }

    private fun unlock(pin: String = "123456") {
        app.see("Parent")
        app.onNodeWithText("Parent").performClick()
        // Replaces the contents of the editable field whose label is 6-digit PIN.
        app.onNode(hasSetTextAction() and hasText("6-digit PIN")).performTextReplacement(pin)
        app.click("Unlock")
        // Only the setup PIN is expected to open parent space, so only then does it wait for the
        // parent screen's guide button.
        if (pin == "123456") app.ready("Open reward setup guide")
    }

    @Test
    fun aWrongPinIsRefusedAndTheRightOneOpensParentSpace() {
        // A PIN that differs from the setup one.
        unlock("654321")
        // The message shows in the dialog, above its scrim, as well as in the bar below.
        app.waitUntil(10_000) { app.onAllNodes(hasText("That PIN doesn't match.") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        // The wrong PIN leaves parent space closed.
        assertTrue(app.onAllNodes(hasText("Pending confirmations")).fetchSemanticsNodes().isEmpty())
        app.onNode(hasSetTextAction() and hasText("6-digit PIN")).performTextReplacement("123456")
        app.click("Unlock")
        app.see("Pending confirmations")
        // A successful unlock clears the earlier error.
        gone("That PIN doesn't match.")
        app.onNodeWithText("Child view").performClick()
        app.see("Parent")
        // Going back to the child view removes the parent content.
        gone("Pending confirmations")
    }

    @Test
    fun aCheckInIsConfirmedInParentSpaceAndCelebratedInTheChildView() {
        // Checking in the first task opens the treasure dialog.
        app.click("I did it!")
        app.see("Your task treasure!")
        // Matching only inside the dialog makes sure the click reaches the dialog's own Not now
        // button.
        app.onNode(hasText("Not now") and hasAnyAncestor(isDialog())).performClick()
        unlock()
        app.see("Get dressed")
        app.click("Confirm")
        // Confirming adds the task's 5 gems, and the bar reports it.
        app.see("Confirmed. +5 gems!")
        app.onNodeWithText("Child view").performClick()
        // The bar's message is cleared on leaving; the approved reward's celebration carries the same words.
        gone("Pending confirmations")
        app.see("Confirmed. +5 gems!")
        // Confirmation stores today's first task as done.
        assertEquals("done", runBlocking { steps.repository.dao.progress(LocalDate.now().toString(), "morning-0")?.status })
    }

    @Test
    fun aTaskIsEditedAndSavedAndAnotherDeleted() {
        unlock()
        // Edit buttons are found by a tag holding the task id, and they are scrolled into view
        // because the list is longer than the screen.
        app.onNodeWithTag("task-edit-morning-1").performScrollTo().performClick()
        app.onNode(hasSetTextAction() and hasText("Task name")).performTextReplacement("Pancakes")
        app.onNodeWithText("Save task").performClick()
        // The list shows the task's icon in front of its new name.
        app.see("🥣 Pancakes")
        app.ready("Delete")
        app.onNodeWithTag("task-delete-morning-3").performScrollTo().performClick()
        // The confirmation dialog names the task about to be deleted.
        app.see("Delete Check your bag?")
        app.onNodeWithText("Delete task").performClick()
        gone("🎒 Check your bag")
        val tasks = runBlocking { steps.repository.dao.tasks().first() }
        // The rename and the deletion both reach the database, not only the screen.
        assertEquals("Pancakes", tasks.first { it.id == "morning-1" }.title)
        assertTrue(tasks.none { it.id == "morning-3" })
    }

    @Test
    fun reminderPreferencesAreSaved() {
        unlock()
        app.click("2 extra")
        // A quiet window from 21 to 6 wraps past midnight.
        app.onNode(hasSetTextAction() and hasText("Quiet from (0–23)")).performScrollTo().performTextReplacement("21")
        app.onNode(hasSetTextAction() and hasText("Until (0–23)")).performTextReplacement("6")
        app.click("Save reminder preferences")
        app.see("Reminder preferences saved.")
        // The three choices are stored in the profile as reminderRepeats, quietStart and quietEnd.
        with(profile()) { assertEquals(listOf(2, 21, 6), listOf(reminderRepeats, quietStart, quietEnd)) }
    }

    @Test
    fun aNewNicknameIsSavedAndGreetsTheChild() {
        unlock()
        app.onNode(hasSetTextAction() and hasText("Nickname")).performScrollTo().performTextReplacement("Leo")
        app.click("Save profile")
        // Saving the profile leaves routines the parent has edited as they are.
        app.see("Profile saved. Your edited routines are preserved.")
        app.onNodeWithText("Child view").performClick()
        // The child view greets the child by the new nickname.
        app.see("Hey, Leo!")
    }

    @Test
    fun theNotificationCardShowsThePromptsAnswer() {
        val notifications = shadowOf(steps.getSystemService(NotificationManager::class.java))
        // The system switch is turned off before the activity reads it.
        notifications.setNotificationsEnabled(false)
        // The system's switch is read as the activity starts.
        activity.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        unlock()
        app.see("Notifications are off")
        app.click("Enable notifications")
        // Waits until tapping the card has made the activity ask for a permission.
        activity.onActivity { main -> app.until { shadowOf(main).lastRequestedPermission != null } }
        // The prompt stays up while the ViewModel finishes; then the parent allows, and the answer comes back.
        app.ready("Enable notifications")
        activity.onActivity { main ->
            val request = shadowOf(main).lastRequestedPermission
            notifications.setNotificationsEnabled(true)
            shadowOf(main.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // Passes the granted answer back to the activity for the request it made, as the
            // system would after the prompt.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // The card follows the answer and now shows notifications as on.
        app.see("Notifications are on")
    }

    @Test
    fun theFamilyRewardIsMarkedGiven() {
        // 10 diamonds, which is the plan's goal, are earned before opening parent space.
        earn(10)
        unlock()
        app.click("Mark reward given")
        app.see("Reward received?")
        app.onNodeWithText("Confirm").performClick()
        // The plan's goal is 10 diamonds: marking it given spends all of them.
        app.waitUntil(10_000) { profile().redeemed == 10 }
        // After the 10 diamonds are spent, the card shows 0 of the 10 needed.
        app.see("Choose a story together\n0 available gems / 10 needed")
    }

    @Test
    fun aPurchaseNeedsEnoughDiamondsAndTheItemIsThenPlacedInPipsRoom() {
        // The first room item for sale: First room · Bed, 10 diamonds.
        val item = PipMarket.items.first { it.milestone == 0 && it.id !in profile().ownedItems }
        app.see("Pip's market")
        app.onNodeWithText("Pip's market").performClick()
        // Waits for the buy button showing the item's price.
        app.ready("Buy for ${item.price}")
        // The first attempt is made with no diamonds and must be refused.
        app.onNodeWithTag("buy-${item.id}").performScrollTo().performClick()
        app.see("Not enough diamonds yet.")
        // Exactly the item's price is earned, so the purchase can just be afforded.
        earn(item.price)
        // The balance label must leave its zero before the second attempt, or the click could
        // still see the old balance.
        gone("0 diamonds")
        app.onNodeWithTag("buy-${item.id}").performScrollTo().performClick()
        app.see("Your new item is ready!")
        app.ready("Place it")
        app.onNodeWithTag("equip-${item.id}").performScrollTo().performClick()
        // Placing the item stores it among the profile's equipped items.
        app.waitUntil(10_000) { item.id in profile().equippedItems }
        app.see("Equipped")
    }
}
