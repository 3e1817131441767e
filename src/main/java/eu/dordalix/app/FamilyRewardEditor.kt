/*
 * Two parent settings sections, each drawn from a Profile and reporting changes only through
 * callbacks. The reward editor keeps a draft name and diamond cost in saveable local state, checks
 * them on every recomposition, and hands a trimmed name and parsed cost to save. The notification
 * section combines the profile flag with the system permission, and its button either toggles the
 * flag or asks for permission.
 */
package eu.dordalix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Lets a parent name the family reward and set how many diamonds it costs. */
@Composable fun FamilyRewardEditor(profile: Profile, busy: Boolean, save: (String, Int) -> Unit) {
    val l = LocalStrings.current
    // Keyed on profile.reward, so the draft resets whenever the stored reward changes but
    // otherwise survives recomposition and configuration changes.
    var title by rememberSaveable(profile.reward) { mutableStateOf(profile.reward) }
    // The cost stays a String so the field can be empty while editing; value is null until it
    // parses.
    var cost by rememberSaveable(profile.goal) { mutableStateOf(profile.goal.toString()) }
    val value = cost.toIntOrNull()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(l("A family promise, not a streak prize"), style = MaterialTheme.typography.titleLarge)
        Text(
            l("You choose and give this real-life reward. Diamonds are used only when you mark it given."),
            color = Muted,
        )
        OutlinedTextField(
            title,
            { title = it.take(80) },
            Modifier.fillMaxWidth().testTag("family-reward-name"),
            label = { Text(l("Your family reward")) },
        )
        OutlinedTextField(
            cost,
            { cost = it.filter(Char::isDigit).take(3) },
            Modifier.fillMaxWidth().testTag("family-reward-cost"),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            label = { Text(l("Diamonds needed (5–500)")) },
            singleLine = true,
        )
        // For example, "4" parses but is below 5, and an empty cost gives null, so both disable
        // saving, as does a blank name.
        val enabled = !busy && title.isNotBlank() && value != null && value in 5..500
        // requireNotNull cannot fail here because the button is enabled only when value is
        // non-null; " Kite " is saved as "Kite".
        Button({ save(title.trim(), requireNotNull(value)) }, Modifier.fillMaxWidth().testTag("save-family-reward"), enabled = enabled) {
            Text(l("Save family reward"))
        }
        Text(l("Ordinary care, food and rest are never rewards."), color = Muted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable fun NotificationPreference(
    profile: Profile,
    systemAllowed: Boolean,
    busy: Boolean,
    toggle: (Boolean) -> Unit,
    request: () -> Unit,
) {
    val l = LocalStrings.current
    // Shown as on only when both the profile flag and the system permission are set.
    val enabled = profile.notificationsEnabled && systemAllowed
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(
            l(if (enabled) "Notifications are on" else "Notifications are off"),
            Modifier.testTag("notification-status"),
            style = MaterialTheme.typography.titleMedium,
        )
        OutlinedButton(
            {
                // If the profile flag is on but the system blocks notifications, the section shows
                // off and tapping requests permission rather than toggling.
                when {
                    enabled -> toggle(false)
                    !systemAllowed -> request()
                    else -> toggle(true)
                }
            },
            Modifier.testTag("notification-toggle"),
            enabled = !busy,
        ) {
            Text(l(if (enabled) "Disable notifications" else "Enable notifications"))
        }
        if (!systemAllowed) {
            Text(
                l("Android must allow notifications too. No reminders are sent while notifications are off."),
                color = Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
