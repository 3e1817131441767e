package eu.dordalix.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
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
    var adopted by rememberSaveable { mutableStateOf(false) }
    var colour by rememberSaveable { mutableStateOf("lavender") }
    var page by rememberSaveable { mutableIntStateOf(0) }
    var name by rememberSaveable { mutableStateOf("") }
    var age by rememberSaveable { mutableIntStateOf(8) }
    var routine by rememberSaveable { mutableStateOf("morning") }
    var rewardChoice by rememberSaveable { mutableIntStateOf(0) }
    var customReward by rememberSaveable { mutableStateOf("") }
    var rewardCost by rememberSaveable { mutableStateOf("10") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    // The PIN and its confirmation use plain remember, so they are not put into saved instance
    // state and come back empty after the activity is recreated, while every other field survives.
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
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
    // Null when the text is not a number; a null cost is never in 5..500, so it keeps pages 4 and
    // 5 invalid.
    val cost = rewardCost.toIntOrNull()
    // Values 0 to 2 index the preset rewards; only 3 takes the custom text, trimmed so a reward of
    // spaces counts as blank.
    val chosenReward = if (rewardChoice == 3) {
        customReward.trim()
    } else {
        strings(rewards[rewardChoice])
    }
    // Pages 0 to 3 only need the screen not to be busy, so a blank name does not block Continue.
    // Page 5 checks the reward and cost again because they are what gets submitted.
    val valid = !busy &&
        (page != 4 || (chosenReward.isNotBlank() && cost in 5..500)) &&
        (
            page != 5 ||
                (
                    agreed &&
                        pin.length == 6 &&
                        pin == confirm &&
                        chosenReward.isNotBlank() &&
                        cost in 5..500
                    )
            )
    // Pip's welcome screen comes first, until a companion colour is picked.
    if (!adopted) {
        // Nothing below is composed until a companion is picked; the chosen id is also kept as the
        // colour for the setup pages.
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
        return
    }

    // On page 0 the system back goes to the outer handler rather than to Pip's welcome; only the
    // on-screen back returns there.
    BackHandler(enabled = page > 0) {
        // Going back is ignored while busy, so the page cannot change during a submit.
        if (!busy) page -= 1
    }

    CompositionLocalProvider(LocalPipColour provides colour) {
        // Titles and subtitles both have six entries, indexed by page 0 to 5, shown as step 1 to
        // 6.
        WelcomePage(
            title = strings(titles[page]),
            subtitle = strings(subtitles[page]),
            step = page + 1,
            total = 6,
            primaryLabel = strings(if (page == 5) "Create our day" else "Continue"),
            canContinue = valid,
            onPrimary = {
                if (profile.soundEffects) sound(RewardSound.TAP)
                if (page < 5) page += 1
                else submit(
                    name,
                    age,
                    pin,
                    RewardPlan(
                        bonusTaskTrials = Templates.tasks(age).associate { it.id to 5 },
                        familyReward = chosenReward,
                        familyRewardCost = requireNotNull(cost),
                        secondBonus = BonusReward(threshold = 100),
                        thirdBonus = BonusReward(threshold = 300),
                        familyRewardReluctantMode = routine
                    )
                )
            },
            onBack = {
                if (page > 0) {
                    // On page 0 the on-screen back returns to the welcome screen instead of going
                    // back a page.
                    if (!busy) page -= 1
                } else adopted = false
            },
            soundEffects = profile.soundEffects,
            toggleSound = toggleSound,
            reducedMotion = profile.reduceMotion,
            menuItems = {
                when (page) {
                    0 -> {
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true
                        )
                        // The hint only changes the message; it does not disable Continue.
                        when {
                            name.isBlank() -> {
                                Text(strings("Use the name on the letter."), color = glowingRed)
                            }

                            else -> {
                                Text(
                                    strings(
                                        "Welcome home, {name}.",
                                        mapOf("name" to name)
                                    ),
                                    color = rose
                                )
                            }
                        }
                        Text(strings("The name you enter matches the letter."), color = Muted)
                    }

                    1 -> {
                        // The dial keeps age within 4 to 12; the starting value is 8.
                        UnitDial(
                            label = strings("years"),
                            value = age,
                            minimum = 4,
                            maximum = 12
                        ) {
                            age = it
                        }
                    }

                    2 -> {
                        routines.forEachIndexed { index, choice ->
                            RoutineChoice(
                                title = choice,
                                body = strings(routineBodies[choice].toString()),
                                emoji = routineEmojis[choice].toString(),
                                selected = routine == choice,
                                select = { routine = choice }
                            )
                            // The spacer goes between routine cards only, not after the last one.
                            if (index < routines.lastIndex) Spacer(
                                Modifier.height(
                                    8.dp
                                )
                            )
                        }
                        Text(strings("You can edit every routine later."), color = Muted)
                    }

                    3 -> {
                        ExplanationTile(
                            glyph = Glyph.Rocket,
                            title = strings(
                                "Tick done",
                                mapOf("goal" to strings(Goals.twoMinuteName(age)))
                            ),
                            body = strings("Pause if it ends early or someone says stop.")
                        )
                        Spacer(Modifier.height(8.dp))
                        ExplanationTile(
                            Glyph.Spark,
                            strings("Pip reacts together"),
                            strings("Stickers and wardrobe pieces use no streak or diamonds.")
                        )
                        Spacer(Modifier.height(8.dp))
                        ExplanationTile(
                            Glyph.Gift,
                            strings("Grown-up takes over"),
                            strings("Help when this is kind and useful.")
                        )
                    }

                    4 -> {
                        rewards.forEachIndexed { index, reward ->
                            RoutineChoice(
                                title = strings(reward),
                                body = strings("You can add any real-life treat instead."),
                                emoji = "",
                                selected = rewardChoice == index,
                                select = { rewardChoice = index }
                            )
                            // Unlike the routine list, a spacer follows every reward, including
                            // the last, to separate it from the text field.
                            Spacer(Modifier.height(8.dp))
                        }
                        InviteField(
                            customReward,
                            { customReward = it },
                            strings("Reward in a sentence"),
                            0,
                            strings("The grown-up console changes anything.")
                        )
                        Text(strings("How many diamonds make this real?"), color = Muted)
                        // The dial shows the typed cost clamped to 5..500, or 10 if it is not a
                        // number: "3" shows 5. The validity check still uses the raw value, so "3"
                        // keeps Continue disabled until the dial is moved, which writes the value
                        // back.
                        UnitDial(
                            label = strings("diamonds"),
                            value = rewardCost.toIntOrNull()?.coerceIn(
                                5,
                                500
                            ) ?: 10,
                            minimum = 5,
                            maximum = 500
                        ) { rewardCost = it.toString() }
                    }

                    else -> {
                        Text(
                            strings("Keep the promise as route: {card1}, then {card2}.", mapOf("card1" to strings("Firm"), "card2" to strings("Brave"))),
                            color = Muted
                        )
                        Spacer(Modifier.height(8.dp))
                        PinField(pin, { pin = it })
                        PinField(confirm, { confirm = it }, "Confirm PIN")
                        Spacer(Modifier.height(8.dp))
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Checkbox(checked = agreed, onCheckedChange = { agreed = it })
                            Text(strings("I understand that reward approval is the meaningful promise this family makes together."))
                        }
                    }
                }
            }
        )
    }
}

/**
 * A white card with the glyph on the left; the text column takes the remaining width through
 * weight.
 */
@Composable
private fun ExplanationTile(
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
            AppGlyph(glyph = glyph, tint = Purple, modifier = Modifier.size(32.dp))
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
    // Non-digits are dropped and only the first 6 digits are kept: typing "12a3456789" gives
    // "123456".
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
