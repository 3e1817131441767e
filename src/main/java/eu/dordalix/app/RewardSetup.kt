/*
 * Runs a five-page parent wizard that gathers diamond values for each task, a small reward with
 * its diamond goal, optional weekly and monthly bonus goals, and one routine for the daily story,
 * then hands them to the caller as a RewardPlan. Every field is held as saveable state inside
 * RewardSetupWizard, and validity flags are recomputed from that state on each recomposition to
 * enable or disable the Continue and Save button. RewardFields and BonusFields edit the reward and
 * bonus values through callbacks that replace the whole value. BonusProgress separately shows each
 * enabled bonus from a saved Profile and reports give or restart requests with a flag that tells
 * monthly from weekly.
 */
package eu.dordalix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Nothing is saved until the last page's button calls save; cancel is only reachable from page 0,
 * and busy disables every button.
 */
@Composable
fun RewardSetupWizard(tasks: List<StepTask>, profile: Profile, busy: Boolean, cancel: () -> Unit,
    save: (RewardPlan) -> Unit) {
    val s = LocalStrings.current; var page by rememberSaveable { mutableIntStateOf(0) }
    // Awards are kept as text keyed by task id so a field can be empty while editing; if two tasks
    // share an id, associate keeps the last task's gems.
    var awards by rememberSaveable { mutableStateOf(tasks.associate { it.id to it.gems.toString() }) }
    // A first-time setup, with neither rewardSetupDone nor ready set, starts with a suggested
    // reward and a goal of "10"; otherwise the profile's saved reward and goal are used.
    var reward by rememberSaveable { mutableStateOf(if (!profile.rewardSetupDone && !profile.ready) s("Choose our next game together") else profile.reward) }
    var goal by rememberSaveable { mutableStateOf(if (!profile.rewardSetupDone && !profile.ready) "10" else profile.goal.toString()) }
    var weekly by rememberSaveable { mutableStateOf(profile.weekly) }
    var monthly by rememberSaveable { mutableStateOf(profile.monthly) }
    var agreed by rememberSaveable { mutableStateOf(false) }; var journeyRoutine by rememberSaveable { mutableStateOf(profile.journey.routineId) }
    // Keyed on page, so each page change scrolls the header back into view instead of leaving the
    // new page at the old scroll position.
    val top = remember { BringIntoViewRequester() }; LaunchedEffect(page) { top.bringIntoView() }
    // An unparsable entry gives null, which is not in 1..20 and fails; with no tasks the map is
    // empty and all() returns true.
    val awardsValid = awards.values.all { it.toIntOrNull() in 1..20 }
    val nearGoal = reward.isNotBlank() && goal.toIntOrNull() in 5..500
    // A disabled bonus passes whatever its title and goal are; an enabled one needs a non-blank
    // title and a goal of 5 to 5000.
    val bonusesValid = listOf(weekly, monthly).all { !it.enabled || (it.title.isNotBlank() && it.goal in 5..5000) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(s("Reward guide · {0} of 5", page + 1), Modifier.bringIntoViewRequester(top), color = Muted)
        // Progress is the 1-based page over five, for example page 2 gives 3/5 = 0.6.
        LinearProgressIndicator({ (page + 1) / 5f }, Modifier.fillMaxWidth())
        // This list is indexed by page, so it must keep exactly one heading for each of the five
        // when branches below.
        Text(s(listOf("Encouragement that stays interesting", "Diamonds for each activity", "A small reward soon", "Optional bigger plans", "Our reward agreement")[page]),
            Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineSmall)
        when (page) {
            0 -> {
                GuideCard(s("Start small, celebrate straight away"), s("Choose one achievable step. Say exactly what went well, then award its diamonds immediately. Help is allowed; this is not a test of perfect independence."))
                GuideCard(s("ADHD: keep the wait manageable"), s("Children differ. A distant reward may not hold your child's interest. Keep a small, reachable reward alongside optional longer goals; adjust together if motivation fades."))
                GuideCard(s("Choice without pressure"), s("Offer two appealing options and review them together each week. Examples: choose the next game, a drawing activity or a special outing. Ordinary affection, food, rest and family time never need to be earned."))
                GuideCard(s("No lost diamonds"), s("No penalties for skipping or needing help. No expiring goals or streak pressure. Pip's welcome and calming breaks stay free. This guide is not medical treatment."))
            }
            1 -> {
                Text(s("Start with 5 diamonds per task. You can choose 1–20 for each activity. Reward the agreed small step, not speed. Changes affect future completions only."))
                tasks.forEach { task ->
                    val text = awards[task.id].orEmpty(); val valid = text.toIntOrNull() in 1..20
                    // Input keeps only digits and at most two of them, so "0" or "25" can still be
                    // typed; they stay in the map but fail the 1..20 check and mark the field as
                    // an error.
                    OutlinedTextField(text, { value -> awards = awards + (task.id to value.filter { it in '0'..'9' }.take(2)) }, Modifier.fillMaxWidth(),
                        label = { Text("${task.title} · ${s(task.routineId.replaceFirstChar { it.uppercase()})}") },
                        supportingText = { Text(s("Diamonds (1–20)")) }, isError = !valid, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                }
                Text(s("Breaks are a need, not a prize. A listed recharge task is only a reminder to take one."), color = Muted)
            }
            2 -> {
                Text(s("Pick something your child wants now, ideally reachable after a few small steps. Agree what it means and when you will provide it. You can change it together later."))
                RewardFields(reward, goal, 500, { reward = it }, { goal = it })
                // Empty, non-numeric and zero entries are dropped so the estimate below never
                // divides by zero.
                val awardValues = awards.values.mapNotNull { it.toIntOrNull() }.filter { it > 0 }
                if (nearGoal && awardValues.isNotEmpty()) {
                    // goal.toInt() is safe here because nearGoal holds; for example goal 10 with
                    // values 5 and 3 gives (10+4)/5 = 2 and (10+2)/3 = 4, shown as "2–4".
                    val highest = awardValues.max(); val lowest = awardValues.min()
                    // Rounded-up number of completions at the highest and at the lowest task value
                    Text(s("At your task values, this takes about {0}–{1} completions. This is an estimate, not a deadline.",
                        (goal.toInt() + highest - 1) / highest, (goal.toInt() + lowest - 1) / lowest), color = Muted)
                }
                Text(s("Giving this small reward spends the displayed diamonds. Only a parent can confirm it was given. Keep the promise affordable and easy to deliver."))
            }
            3 -> {
                Text(s("Weekly and monthly are planning horizons, not deadlines. These optional bonus goals count new diamonds earned after enabling them, even if those diamonds are spent on small rewards. They do not spend diamonds or expire."))
                BonusFields(s("Weekly bonus"), weekly) { weekly = it }
                BonusFields(s("Monthly bonus"), monthly) { monthly = it }
                Text(s("Keep small rewards available too. If a goal takes longer than a week or month, progress carries on. No automatic reset. After giving a bonus, a parent can start the next goal."), color = Muted)
            }
            4 -> {
                Text(s("Daily adventure"), style = MaterialTheme.typography.titleLarge)
                Text(s("Choose one routine for the daily story. Diamonds are still earned for every completed task. Missed days never erase progress."))
                // One chip per distinct routine, in first-seen task order; the preselected routine
                // comes from the profile and may match none of them.
                tasks.map { it.routineId }.distinct().forEach { routine ->
                    FilterChip(journeyRoutine == routine, { journeyRoutine = routine }, label = { Text(s(routine.replaceFirstChar { it.uppercase() })) })
                }
                Text(s("A difficult day? Use Daily adventure in Parent space to approve a smaller goal."), color = Muted)
                // Shows the reward as typed, while the saved plan uses the trimmed text.
                Text(s("Small reward: {0} · {1} diamonds", reward, goal))
                if (weekly.enabled) Text(s("Weekly bonus: {0} · {1} newly earned diamonds", weekly.title, weekly.goal))
                if (monthly.enabled) Text(s("Monthly bonus: {0} · {1} newly earned diamonds", monthly.title, monthly.goal))
                Text(s("Check in after a few days: Is the step clear? Is the reward still appealing? Is the wait too long? Make the next goal easier or offer a new choice; never remove diamonds already earned."))
                Text(s("In Parent space, use Routines to shorten tasks and set reminder times. Use Profile to choose voice, sound and reduced motion. Review all starter tasks before your child begins."))
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(agreed, { agreed = it })
                    Text(s("I will explain this plan to my child, offer help and follow through on agreed rewards."), Modifier.padding(top = 10.dp).weight(1f))
                }
            }
        }
        // The last page checks every earlier condition again, because save calls toInt() on each
        // award and on the goal. Those calls only succeed while awardsValid and nearGoal hold.
        // Every button is disabled while busy.
        val valid = !busy && when (page) { 1 -> awardsValid; 2 -> nearGoal; 3 -> bonusesValid; 4 -> agreed && awardsValid && nearGoal && bonusesValid; else -> true }
        // Pages 0 to 3 only advance; on page 4 the award strings, goal and trimmed reward are
        // converted into the plan that save receives.
        Button({ if (page < 4) page += 1 else save(RewardPlan(awards.mapValues { it.value.toInt() }, reward.trim(), goal.toInt(), weekly, monthly, journeyRoutine)) },
            Modifier.fillMaxWidth().heightIn(min = 56.dp), enabled = valid) { Text(s(if (page == 4) "Save reward plan" else "Continue")) }
        // On page 0 this leaves the wizard through cancel; on later pages it only steps back,
        // keeping everything entered.
        TextButton({ if (page == 0) cancel() else page -= 1 }, enabled = !busy) { Text(s(if (page == 0) "Cancel" else "Back")) }
    }
}

@Composable private fun GuideCard(title: String, body: String) {
    // A filled card with a title and a body, used for the advice on the first page.
    Surface(shape = MaterialTheme.shapes.large, color = Lilac) { Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { Text(title, style = MaterialTheme.typography.titleMedium); Text(body) } }
}

/**
 * Shared by the small reward, with max 500, and each bonus, with max 5000; the title is cut to 80
 * characters, and the goal keeps up to four digits, so values up to 9999 can be typed but are
 * flagged when outside 5..max.
 */
@Composable private fun RewardFields(title: String, goal: String, max: Int, titleChange: (String) -> Unit, goalChange: (String) -> Unit) {
    val s = LocalStrings.current
    OutlinedTextField(title, { titleChange(it.take(80)) }, Modifier.fillMaxWidth(), label = { Text(s("Agreed reward")) })
    OutlinedTextField(goal, { goalChange(it.filter { c -> c in '0'..'9' }.take(4)) }, Modifier.fillMaxWidth(),
        label = { Text(s("Diamonds needed (5–{0})", max)) }, isError = goal.toIntOrNull() !in 5..max, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
}

@Composable private fun BonusFields(title: String, value: BonusReward, change: (BonusReward) -> Unit) {
    val s = LocalStrings.current
    Row(verticalAlignment = Alignment.Top) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // Toggling keeps the previous title and goal, so turning a bonus off and on again restores
        // what was entered.
        Switch(value.enabled, { change(value.copy(enabled = it)) }, Modifier.semantics { contentDescription = title })
    }
    // A goal of 0 is shown as an empty field, and an empty field maps back to 0 through
    // toIntOrNull ?: 0, so clearing the field round-trips; 0 then fails the 5..5000 check in
    // bonusesValid.
    if (value.enabled) RewardFields(value.title, if (value.goal == 0) "" else value.goal.toString(), 5000,
        { change(value.copy(title = it)) }, { change(value.copy(goal = it.toIntOrNull() ?: 0)) })
    else Text(s("Off — small rewards are enough to start."), color = Muted)
}

/**
 * The Boolean passed to give and restart is true for the monthly bonus and false for the weekly
 * one.
 */
@Composable fun BonusProgress(p: Profile, total: Int, busy: Boolean, give: (Boolean) -> Unit, restart: (Boolean) -> Unit) {
    val s = LocalStrings.current
    // Weekly is listed before monthly, and a disabled bonus shows nothing at all.
    listOf(false to p.weekly, true to p.monthly).filter { it.second.enabled }.forEach { (monthly, reward) ->
        Text(s(if (monthly) "Monthly bonus" else "Weekly bonus"), style = MaterialTheme.typography.titleLarge)
        Text(reward.title); Text(s("{0} / {1} newly earned diamonds", reward.progress(total), reward.goal))
        // After a bonus is given only the restart action is offered; before that, giving is
        // enabled only when reward.ready(total) reports true.
        if (reward.given) {
            Text(s("Reward given. Progress stays safe until you choose the next goal."))
            OutlinedButton({ restart(monthly) }, enabled = !busy) { Text(s("Start next bonus goal")) }
        } else Button({ give(monthly) }, enabled = !busy && reward.ready(total)) { Text(s("Mark bonus given")) }
    }
}
