package eu.dordalix.app

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay

/** The app's start: joins the ViewModel, audio and screens. */
class MainActivity : ComponentActivity() {
    private val model: StepsViewModel by viewModels()
    private lateinit var audio: AppAudio
    /** The system's notification switch, read on each start and as the permission prompt returns. */
    private val notificationsAllowed = mutableStateOf(false)
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { readNotificationsAllowed() }

    private fun readNotificationsAllowed() { notificationsAllowed.value = NotificationManagerCompat.from(this).areNotificationsEnabled() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        audio = AppAudio(this) { model.message.value = it }
        setContent { App() }
    }

    override fun onStart() {
        super.onStart()
        readNotificationsAllowed()
        model.refreshJourney()
    }

    // Parent space locks when you leave the app.
    override fun onStop() {
        model.lock()
        super.onStop()
    }

    override fun onDestroy() {
        audio.close()
        super.onDestroy()
    }

    /** The permission prompt that requestNotifications runs once parent space is open. */
    internal fun requestNotificationPermission() =
        NotificationPermissionCheck(model) { notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }.run()

    @Composable
    private fun App() {
        val state by model.state.collectAsState()
        val profile = state.profile
        val strings = remember(profile.language) { AppStrings(this, profile.language) }
        LaunchedEffect(profile.language) { audio.setLanguage(profile.language) }
        CompositionLocalProvider(LocalStrings provides strings) {
            DordaLixTheme(teen = profile.age >= 13) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    if (state.loaded) Screens(state)
                }
            }
        }
    }

    @Composable
    private fun Screens(state: UiState) {
        val profile = state.profile
        val busy by model.busy.collectAsState()
        val parent by model.parent.collectAsState()
        val reward by model.reward.collectAsState()
        val speaking by audio.speaking.collectAsState()
        val message by model.message.collectAsState()
        var pinDialog by rememberSaveable { mutableStateOf(false) }
        // The PIN dialog closes once parent space opens.
        LaunchedEffect(parent) { if (parent) pinDialog = false }
        val actions = ChildActions(
            speaking, audio::speak, audio::stop, audio::play,
            { model.dismissReward() }, model::dismissAllRewards, model::pauseForBreak,
            model::finish, model::toggleTimer, model::addTime,
        )
        when {
            !profile.languageChosen -> Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState())) {
                LanguagePicker(current = suggestedLanguage(), busy = busy, save = model::setLanguage)
            }
            !profile.ready -> SetupScreen(
                busy, profile, sound = audio::play, toggleSound = { model.setOnboardingSound(!profile.soundEffects) },
                companion = model::adoptPip, submit = model::setup,
            )
            !profile.introSeen -> PipOpeningVideo(profile) { model.markIntroSeen() }
            else -> Scaffold(
                topBar = { BrandHeader(parent) { if (parent) model.lock() else { model.message.value = null; pinDialog = true } } },
                bottomBar = { Message() },
            ) { padding ->
                if (parent) ParentSpace(state, busy, model, notificationsAllowed.value, ::requestNotificationPermission, audio::play, padding)
                else {
                    ChildView(state, busy, actions, padding)
                    reward?.let { TaskRewardMoment(it, profile, actions) }
                }
                if (pinDialog && !parent) ParentPinDialog(busy, message, model::unlock) { pinDialog = false }
            }
        }
    }

    /** The ViewModel's message, through LocalStrings, until it is closed or replaced. */
    @Composable
    private fun Message() {
        val message by model.message.collectAsState()
        val strings = LocalStrings.current
        message?.let {
            Surface(color = Lilac) {
                Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                    Text(strings(it))
                    TextButton(onClick = { model.message.value = null }) { Text(strings("Close")) }
                }
            }
        }
    }

    @Composable
    private fun ChildView(state: UiState, busy: Boolean, actions: ChildActions, padding: PaddingValues) {
        val tab = rememberSaveable { mutableStateOf("today") }
        val selected = rememberSaveable { mutableStateOf("") }
        val gardenSteps = rememberSaveable { mutableIntStateOf(0) }
        var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
        // A running timer ticks the clock once a second; any other change of state reads it anew.
        LaunchedEffect(state) {
            now = System.currentTimeMillis()
            while (state.timer?.running == true) { delay(1_000); now = System.currentTimeMillis() }
        }
        val dateTime = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
        val date = dateTime.toLocalDate()
        val today = date.toString()
        val available = state.routines.filter { Rules.eligible(it, date) }
        // The chosen routine, else the first one with a step still open, else the first.
        val routineId = available.firstOrNull { it.id == selected.value }?.id
            ?: available.firstOrNull { Rules.current(state.tasks, state.history, today, it.id) != null }?.id
            ?: available.firstOrNull()?.id.orEmpty()
        val tasks = state.tasks.filter { it.routineId == routineId }.sortedWith(PositionComparator)
        val finished = state.history.filter { it.day == today && tasks.any { t -> t.id == it.taskId } }.associateBy { it.taskId }
        val current = Rules.current(state.tasks, state.history, today, routineId)
        // current is the routine's lowest open step, so the next is the first other open one.
        val next = tasks.firstOrNull { it.id !in finished && it.id != current?.id }
        val teen = state.profile.age >= 13
        Column(Modifier.padding(padding)) {
            TabRow(when (tab.value) { "garden" -> 1; "home" -> 2; "market" -> 3; else -> 0 }) {
                Tab(tab.value == "today", { tab.value = "today" }, text = { Text(LocalStrings.current("Today")) })
                Tab(tab.value == "garden", { tab.value = "garden" }, text = { Text(LocalStrings.current("My garden")) })
                Tab(tab.value == "home", { tab.value = "home" }, text = { Text(LocalStrings.current("Home")) })
                Tab(tab.value == "market", { tab.value = "market" }, text = { Text(LocalStrings.current("Pip's market")) })
            }
            if (tab.value == "market") PipMarketScreen(state, busy, model::buyItem, model::equipItem)
            else ChildExperienceContent(
                busy, tab.value == "home", state, now, actions, current, tab, tab.value == "garden", teen, dateTime,
                gardenSteps, available, dateTime.hour * 60 + dateTime.minute, Rules.stars(state.history), LocalStrings.current,
                routineId, selected, tasks, finished.values.filter { it.status != "skipped" }, today,
                finished.values.count { it.status == "pending" }, finished.values.count { it.status == "done" }, finished, next,
            )(PaddingValues())
        }
    }
}
