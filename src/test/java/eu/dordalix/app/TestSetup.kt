package eu.dordalix.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Robolectric gives each test a new app and database, but the profile's DataStore is one per
 * process (a top-level delegate): each test starts by emptying it.
 */
fun clearProfile() = runBlocking {
    val settings = ApplicationProvider.getApplicationContext<StepsApp>().settings
    @Suppress("UNCHECKED_CAST")
    val store = Settings::class.java.getDeclaredField("store").apply { isAccessible = true }.get(settings) as DataStore<Preferences>
    store.edit { it.clear() }
    // The ViewModel factory is one per process too and keeps the first test's app, so a later
    // MainActivity's StepsViewModel would use that app's database: forget it.
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/** Empties the profile before the activity rule (ordered after it) starts MainActivity. */
class FreshProfile : ExternalResource() {
    override fun before() { clearProfile() }
}

/** The app as first start and setup leave it (English, Mia, age 8, PIN 123456), through its own Settings and Repository. */
fun setUpApp(language: String = "en") = runBlocking {
    val app = ApplicationProvider.getApplicationContext<StepsApp>()
    app.settings.setLanguage(language)
    app.repository.seed(8, AppStrings(app, language))
    app.settings.saveRewardPlan(RewardPlan(emptyMap(), "Choose a story together", 10, BonusReward(goal = 100), BonusReward(goal = 300), "morning"), 0)
    app.settings.setup("Mia", 8, "123456")
    app.settings.adoptPip("lavender", 3)
    app.settings.markIntroSeen()
}

/**
 * Waits for a condition while the main looper runs: data loads on background threads and arrives
 * through it. Rounds are counted, since Robolectric's clock moves with the looper.
 */
fun ComposeTestRule.until(condition: () -> Boolean) {
    repeat(500) {
        waitForIdle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("Timed out waiting")
}

fun ComposeTestRule.see(text: String) = until { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** Waits for an enabled node with the text: while the ViewModel saves (busy), its buttons are disabled. */
fun ComposeTestRule.ready(text: String) = until { onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the first enabled node with the text, once there is one. */
fun ComposeTestRule.click(text: String) {
    ready(text)
    onAllNodes(hasText(text) and isEnabled()).onFirst().apply { runCatching { performScrollTo() } }.performClick()
}
