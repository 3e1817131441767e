/*
 * Runs the first-launch setup flow: a companion welcome, then six pages that collect a nickname,
 * age, starting routine, family reward and a grown-up PIN. SetupScreen keeps every answer in
 * Compose state and passes the holders to SetupScreenPage, which edits them. It derives the chosen
 * reward, cost and a validity flag on each recomposition. The final Continue bundles everything
 * into a RewardPlan for submit. ExplanationTile and PinField are shared building blocks for the
 * pages.
 */
package eu.dordalix.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun SetupScreen(
    busy: Boolean,
    profile: Profile = Profile(),
    sound: (RewardSound) -> Unit = {},
    toggleSound: (() -> Unit)? = null,
    companion: (String, Int) -> Unit = { _, _ -> },
    submit: (String, Int, String, RewardPlan) -> Unit,
) {
    val strings = LocalStrings.current
    // Until a companion is adopted, only PipWelcome is shown; colour keeps "lavender" until
    // PipWelcome reports a chosen id.
    var adopted by rememberSaveable { mutableStateOf(false) }
    var colour by rememberSaveable { mutableStateOf("lavender") }
    // Page index runs 0 to 5 and indexes titles and subtitles, which both hold six entries.
    val page = rememberSaveable { mutableIntStateOf(0) }
    val name = rememberSaveable { mutableStateOf("") }
    val age = rememberSaveable { mutableIntStateOf(8) }
    val routine = rememberSaveable { mutableStateOf("morning") }
    val rewardChoice = rememberSaveable { mutableIntStateOf(0) }
    val customReward = rememberSaveable { mutableStateOf("") }
    val rewardCost = rememberSaveable { mutableStateOf("10") }
    val agreed = rememberSaveable { mutableStateOf(false) }
    // Unlike the other answers, the PIN fields use plain remember, so they are not restored after
    // activity recreation and must be typed again.
    val pin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // Choice 3 is a custom reward typed by the grown-up instead of a preset.
    val rewards = listOf(
        "Choose our next game together",
        "Choose a story together",
        "Choose a drawing activity"
    )
    val titles = listOf(
        "What should Pip call you?",
        "How old is your explorer?",
        "Where shall we start?",
        "How do diamonds work?",
        "Grown-up: choose a family reward",
        "A grown-up's turn"
    )
    val subtitles = listOf(
        "A nickname is enough.",
        "You can change this later.",
        "You can edit every routine later.",
        "Real steps. A grown-up's yes. A little celebration.",
        "This is a real-life promise from you, not a streak prize.",
        "Only grown-ups confirm tasks and rewards."
    )
    // Non-numeric text gives null, and a null cost is never in 5..500, so the reward page stays
    // invalid; "10" parses to 10.
    val cost = rewardCost.value.toIntOrNull()
    // Choices 0 to 2 are localised presets; with choice 3 the typed text is trimmed, so "  Park
    // trip " becomes "Park trip" and all-space input counts as blank.
    val chosenReward = if (rewardChoice.intValue == 3) {
        customReward.value.trim()
    } else {
        strings(rewards[rewardChoice.intValue])
    }
    // Pages 0 to 3 depend only on busy. Page 4 needs a reward and a cost such as 5 or 500, but 4
    // fails. Page 5 re-checks both and also needs agreement and two identical 6-digit PINs.
    val valid = !busy &&
        (page.intValue != 4 || (chosenReward.isNotBlank() && cost in 5..500)) &&
        (
            page.intValue != 5 ||
                (
                    agreed.value &&
                        pin.value.length == 6 &&
                        pin.value == confirm.value &&
                        chosenReward.isNotBlank() &&
                        cost in 5..500
                    )
            )
    // Pip's welcome screen comes first, until a companion colour is picked.
    if (!adopted) {
        // The callback records the colour, forwards the id and days to companion, then flips
        // adopted so the pages below compose on the next pass.
        PipWelcome(
            profile = profile,
            busy = busy,
            sound = sound,
            toggleSound = toggleSound
        ) { id, days ->
            colour = id
            companion(id, days)
            adopted = true
        }
        // Returning here keeps the back handler and pages out of composition while the welcome
        // shows.
        return
    }

    // Only intercepts system back after page 0; on page 0 the system default applies.
    BackHandler(enabled = page.intValue > 0) {
        if (!busy) page.intValue -= 1
    }

    // Descendants read the adopted colour through LocalPipColour.
    CompositionLocalProvider(LocalPipColour provides colour) {
        // On page 5, next builds the plan: each template task for the age earns 5, with weekly and
        // monthly goals of 100 and 300. Page 5 validity needs cost in 5..500, so requireNotNull
        // finds a number whenever the button is enabled.
        WelcomePage(
            title = strings(titles[page.intValue]),
            subtitle = strings(subtitles[page.intValue]),
            step = page.intValue + 1,
            total = 6,
            button = strings(if (page.intValue == 5) "Create our day" else "Continue"),
            enabled = valid,
            next = {
                if (profile.soundEffects) sound(RewardSound.TAP)
                if (page.intValue < 5) page.intValue += 1
                else submit(
                    name.value,
                    age.intValue,
                    pin.value,
                    RewardPlan(
                        awards = Templates.tasks(age.intValue).associate { it.id to 5 },
                        reward = chosenReward,
                        goal = requireNotNull(cost),
                        weekly = BonusReward(goal = 100),
                        monthly = BonusReward(goal = 300),
                        journeyRoutineId = routine.value
                    )
                )
            },
            back = {
                if (page.intValue > 0) {
                    if (!busy) page.intValue -= 1
                } else adopted = false
            },
            soundOn = profile.soundEffects,
            toggleSound = toggleSound,
            reduceMotion = profile.reduceMotion
        ) {
            // The state holders themselves are passed down, so the page can write answers straight
            // back into this screen's state.
            SetupScreenPage(profile, name, strings, age, rewards, rewardChoice, customReward, rewardCost, cost, page, routine, pin, confirm, agreed)
        }
    }
}

/**
 * White full-width card showing a 32dp purple glyph beside a title and muted body text.
 */
@Composable
internal fun ExplanationTile(
    glyph: Glyph,
    title: String,
    body: String
) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = Color.White
    ) {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            AppGlyph(glyph = glyph, color = Purple, modifier = Modifier.size(32.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(body, style = MaterialTheme.typography.bodySmall, color = Muted)
            }
        }
    }
}

@Composable
fun PinField(value: String, change: (String) -> Unit, label: String = "6-digit PIN") {
    val strings = LocalStrings.current
    // Each edit keeps only ASCII digits and the first six of them, so "12a3456789" becomes
    // "123456"; the label goes through strings for localisation.
    OutlinedTextField(
        value,
        { change(it.filter { c -> c in '0'..'9' }.take(6)) },
        Modifier.fillMaxWidth(),
        label = { Text(strings(label)) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true
    )
}
