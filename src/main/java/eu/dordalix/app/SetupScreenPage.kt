/*
 * Draws one page of a multi-step setup flow, picked by the index in page, inside the caller's
 * column. Every field reads and writes state holders that the caller owns, so entered values
 * survive page changes and recomposition. Pages 0 to 4 collect the name, age and routine time,
 * explain the diamond loop, and set a reward and its cost. Any other index shows PIN creation and
 * a grown-up checkbox. Nothing here moves between pages or blocks progress; the page only shows
 * hints, such as the PIN mismatch and a task estimate worked out from cost.
 */
package eu.dordalix.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * cost is used as passed and is not parsed from rewardCost here, so the task estimate on page 4
 * shows whatever number the caller derived.
 */
@Composable
internal fun ColumnScope.SetupScreenPage(
    profile: Profile,
    name: MutableState<String>,
    strings: AppStrings,
    age: MutableIntState,
    rewards: List<String>,
    rewardChoice: MutableIntState,
    customReward: MutableState<String>,
    rewardCost: MutableState<String>,
    cost: Int?,
    page: MutableIntState,
    routine: MutableState<String>,
    pin: MutableState<String>,
    confirm: MutableState<String>,
    agreed: MutableState<Boolean>,
) {
    // Only 0 to 4 have their own pages; every other value, negatives included, falls through to
    // the PIN page in the else branch.
    when (page.intValue) {
        0 -> {
            AnimatedPip(
                Modifier.size(210.dp),
                PipMotion.Idle,
                profile.reduceMotion
            )
            // Each edit, pasted text included, is cut to its first 30 characters before it is
            // stored.
            OutlinedTextField(
                name.value,
                { name.value = it.take(30) },
                Modifier.fillMaxWidth(),
                label = { Text(strings("Name")) },
                singleLine = true,
            )
        }

        1 -> {
            AnimatedPip(
                Modifier.size(170.dp),
                PipMotion.Encourage,
                profile.reduceMotion
            )
            // The heading reads the same state the slider writes, so the number follows the thumb
            // as it moves.
            Text(
                strings("Age {0}", age.intValue),
                style = MaterialTheme.typography.displaySmall
            )
            AgeSlider(age.intValue, strings) { age.intValue = it }
            // The cutoff is inclusive: age 13 shows the first line and age 12 shows the second.
            Text(
                strings(if (age.intValue >= 13) "Their day. Their pace." else "One small start is enough."),
                color = Forest,
                textAlign = TextAlign.Center
            )
        }

        2 -> {
            AnimatedPip(
                Modifier.size(135.dp),
                PipMotion.Excited,
                profile.reduceMotion
            )
            // The ids and labels are two parallel lists that share an index, so their order must
            // match. The id is stored in routine and only the label is translated. If routine
            // holds a value that is not one of these ids, no card shows as selected.
            listOf(
                "morning",
                "afternoon",
                "evening"
            ).forEachIndexed { index, id ->
                val label = listOf(
                    "Morning",
                    "Afternoon",
                    "Evening"
                )[index]
                // Only index 2, the evening card, gets the moon glyph; the other two cards use the
                // sun.
                ChoiceCard(
                    strings(label),
                    "",
                    routine.value == id,
                    { routine.value = id },
                    "setup-routine-$id",
                    if (index == 2) Glyph.Moon else Glyph.Sun
                )
            }
        }

        3 -> {
            AnimatedPip(
                Modifier.size(155.dp),
                PipMotion.Encourage,
                profile.reduceMotion
            )
            ExplanationTile(
                Glyph.Check,
                strings("You try a little step"),
                strings("Tap I did it when you are ready.")
            )
            ExplanationTile(
                Glyph.Lock,
                strings("A grown-up confirms"),
                strings("No diamonds until they say yes.")
            )
            ExplanationTile(
                Glyph.Gem,
                strings("Celebrate with Pip"),
                strings("Help and breaks never need to be earned.")
            )
            Text(
                strings("Diamonds buy room items or your family's reward. A day streak is a separate celebration."),
                color = Muted,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }

        4 -> {
            AnimatedPip(
                Modifier.size(115.dp),
                PipMotion.Celebrate,
                profile.reduceMotion
            )
            // The index of each preset is what gets stored in rewardChoice, and it also forms the
            // test tag.
            rewards.forEachIndexed { index, reward ->
                ChoiceCard(
                    strings(reward),
                    "",
                    rewardChoice.intValue == index,
                    { rewardChoice.intValue = index },
                    "setup-reward-$index",
                    Glyph.Star
                )
            }
            // The custom card uses the fixed index 3, the same value that shows the text field
            // below.
            ChoiceCard(
                strings("Write my own reward"),
                "",
                rewardChoice.intValue == 3,
                { rewardChoice.intValue = 3 },
                "setup-reward-custom",
                Glyph.Star
            )
            if (rewardChoice.intValue == 3) {
                // The text is kept only while the custom card is selected. Input is cut to 80
                // characters and may span several lines.
                OutlinedTextField(
                    customReward.value,
                    { customReward.value = it.take(80) },
                    Modifier
                        .fillMaxWidth()
                        .testTag("setup-custom-reward"),
                    label = { Text(strings("Reward")) },
                )
            }
            OutlinedTextField(
                rewardCost.value,
                {
                    // Non-digits are dropped and only the first three digits are kept, so "1a2b34"
                    // becomes "123" and the highest possible value is 999.
                    rewardCost.value = it.filter { c -> c.isDigit() }.take(3)
                },
                Modifier
                    .fillMaxWidth()
                    .testTag("setup-reward-cost"),
                label = { Text(strings("Diamonds needed")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number
                ),
            )
            Text(
                strings("Each confirmed task earns 5 diamonds. Choose a small reward they can reach soon."),
                color = Forest,
                textAlign = TextAlign.Center
            )
            // The estimate shows only for costs from 5 to 500. A typed 600 stays in the field but
            // shows no line.
            if (cost != null && cost in 5..500) {
                // Rounded up to whole tasks
                Text(
                    strings(
                        "At 5 diamonds a task, this takes about {0} tasks. No consecutive days needed.",
                        (cost + 4) / 5
                    ),
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
            }
            Text(
                strings("Parents can change this later in Parent space → Rewards."),
                color = Muted,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                strings("Ordinary care, food and rest are never rewards."),
                color = Muted,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }

        else -> {
            AppGlyph(
                Glyph.Lock,
                color = Purple,
                modifier = Modifier.size(54.dp)
            )
            PinField(
                pin.value,
                { pin.value = it },
                strings("Create 6-digit PIN")
            )
            PinField(
                confirm.value,
                { confirm.value = it },
                strings("Confirm PIN")
            )
            // The warning waits until the confirmation has six characters, so it does not flash
            // while the user is typing. For example, pin "123456" with confirm "12345" shows
            // nothing, and confirm "123457" shows the error.
            if (confirm.value.length == 6 && pin.value != confirm.value) {
                Text(
                    strings("The PINs don't match yet."),
                    color = MaterialTheme.colorScheme.error
                )
            }
            Text(
                strings("Keep your PIN safe. There is no PIN recovery yet."),
                color = Muted,
                style = MaterialTheme.typography.bodySmall
            )
            // The row aligns to the top so that a long wrapped label starts beside the checkbox.
            // The 11dp padding on the text lowers its first line to sit level with the box.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Checkbox(
                    agreed.value,
                    { agreed.value = it },
                    Modifier.testTag("setup-grown-up")
                )
                // weight(1f) gives the label the rest of the row's width, so it wraps instead of
                // pushing the checkbox off screen.
                Text(
                    strings("I'm a grown-up. I'll review the suggested routines before my child uses them."),
                    Modifier.weight(1f).padding(
                        top = 11.dp
                    ),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Text(
                strings("Offline. No ads. Not medical treatment."),
                color = Muted,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }
    }
}

/** The child's age, as setup and parent space's profile card ask it. */
@Composable
internal fun AgeSlider(age: Int, strings: AppStrings, change: (Int) -> Unit) {
    // The range 4 to 17 with 12 steps gives 14 stops, one for each whole year. Because of this,
    // toInt receives snapped whole values, and the spoken description repeats the current age.
    Slider(
        value = age.toFloat(),
        onValueChange = { change(it.toInt()) },
        valueRange = 4f..17f,
        steps = 12,
        modifier = Modifier.semantics { contentDescription = strings("Child's age: {0}", age) }
    )
}
