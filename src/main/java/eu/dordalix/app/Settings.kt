/*
 * Owns the preference keys of one DataStore and routes all its reads and writes. Reads go through
 * profile, which turns each store snapshot into a Profile; each write is a single store.edit
 * transaction, given inline or as one of the update classes. refreshJourney, buyItem and
 * claimStreakCelebration set a local var inside the edit and return it after edit completes.
 * Unlocking needs the salt and hash that setup or changePin stores.
 */
package eu.dordalix.app

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Base64
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

private val Context.profileStore by preferencesDataStore("profile")

class Settings(private val store: DataStore<Preferences>) {
    constructor(context: Context) : this(context.profileStore)

    val ready = booleanPreferencesKey("ready")
    val name = stringPreferencesKey("name")
    val age = intPreferencesKey("age")
    // The PIN hash and salt stay private, so only setup, changePin and unlock ever read or write
    // them.
    private val hash = stringPreferencesKey("pinHash")
    private val salt = stringPreferencesKey("pinSalt")
    val failures = intPreferencesKey("pinFailures")
    // Epoch milliseconds from System.currentTimeMillis; unlock refuses attempts before this time,
    // and a missing value means unlocked.
    val lockedUntil = longPreferencesKey("lockedUntil")
    val reward = stringPreferencesKey("reward")
    val goal = intPreferencesKey("goal")
    val redeemed = intPreferencesKey("redeemed")
    // Running total of shop prices; the spendable balance is the earned total minus redeemed minus
    // this, as buyItem and redeem compute it.
    val shopSpent = intPreferencesKey("shopSpent")
    val ownedItems = stringSetPreferencesKey("pipOwnedItems")
    val equippedItems = stringSetPreferencesKey("pipEquippedItems")
    val shopEnabled = booleanPreferencesKey("pipShopEnabled")
    private val streakSeen = stringSetPreferencesKey("streakCelebrationsSeen")
    val reduceMotion = booleanPreferencesKey("reduceMotion")
    val spokenInstructions = booleanPreferencesKey("spokenInstructions")
    val soundEffects = booleanPreferencesKey("soundEffects")
    val celebrations = booleanPreferencesKey("celebrations")
    val gardenFilms = booleanPreferencesKey("gardenFilms")
    val language = stringPreferencesKey("language")
    val introSeen = booleanPreferencesKey("introSeen")
    val rewardSetupDone = booleanPreferencesKey("rewardSetupDone")
    val reminderRepeats = intPreferencesKey("reminderRepeats")
    val quietStart = intPreferencesKey("quietStart")
    val quietEnd = intPreferencesKey("quietEnd")

    val profile: Flow<Profile> = ProfileFlow(store.data, this)
    internal fun journey(p: Preferences) = JourneyProgress(p[booleanPreferencesKey("journeyReady")] == true, p[stringPreferencesKey("journeyRoutine")] ?: "morning", p[intPreferencesKey("journeyLegacy")] ?: 0, p[stringSetPreferencesKey("journeyDays")] ?: emptySet(), p[stringPreferencesKey("journeyGoalDay")] ?: "", p[stringSetPreferencesKey("journeyTasks")] ?: emptySet(), p[stringPreferencesKey("journeyTitle")] ?: "", p[stringPreferencesKey("journeySmallDay")] ?: "")

    suspend fun setJourneyRoutine(id: String) {
        require(id.isNotBlank())
        store.edit(SetJourneyRoutineUpdate(id))
    }

    suspend fun approveSmallDay(day: String) {
        LocalDate.parse(day)
        store.edit(ApproveSmallDayUpdate(day))
    }

    // Returns whether day counts as an earned journey day, computed inside the edit and read after
    // it completes; it stays false when the profile is not ready.
    suspend fun refreshJourney(day: String, tasks: List<StepTask>, routines: List<Routine>, history: List<Progress>): Boolean {
        val date = LocalDate.parse(day)
        var earned = false
        store.edit { p ->
            if (p[ready] != true) return@edit
            // When the journey is not yet initialized, stores legacy credit derived from completed
            // history and sets journeyReady.
            if (!journey(p).initialized) {
                p[intPreferencesKey("journeyLegacy")] = JourneyRules.legacyCredit(AdventureRules.completed(history))
                p[booleanPreferencesKey("journeyReady")] = true
            }
            var j = journey(p)
            // A new goal day picks the tasks of the chosen routine if it is eligible on that date.
            if (j.goalDay != day && (j.goalDay.isEmpty() || j.goalDay < day)) {
                // Goal days are ISO strings, so < orders them by date and an earlier day never
                // replaces the goal. Without an eligible routine this is null: tasks are matched
                // against a null id and the title is cleared.
                val routine = routines.firstOrNull { it.id == j.routineId && Rules.eligible(it, date) }
                p[stringPreferencesKey("journeyGoalDay")] = day
                p[stringSetPreferencesKey("journeyTasks")] = tasks.filter { it.routineId == routine?.id }.map { it.id }.toSet()
                p[stringPreferencesKey("journeyTitle")] = routine?.title ?: ""
                j = journey(p)
            }
            earned = JourneyRules.earned(j, history, day)
            if (earned) p[stringSetPreferencesKey("journeyDays")] = j.days + day
        }
        return earned
    }

    // Reads one bonus from keys prefixed "weekly" or "monthly"; callers pass the default goal.
    internal fun bonus(p: Preferences, prefix: String, defaultGoal: Int) = BonusReward(
        p[booleanPreferencesKey("${prefix}Enabled")] ?: false,
        p[stringPreferencesKey("${prefix}Title")] ?: "",
        p[intPreferencesKey("${prefix}Goal")] ?: defaultGoal,
        p[intPreferencesKey("${prefix}Baseline")] ?: 0,
        p[booleanPreferencesKey("${prefix}Given")] ?: false,
    )

    // plan.validate() runs before any write. Titles are trimmed and cut to 80 characters, and a
    // null or blank journey routine leaves the stored one alone.
    suspend fun saveRewardPlan(plan: RewardPlan, total: Int) {
        plan.validate()
        store.edit { p ->
            p[reward] = plan.reward.trim().take(80)
            p[goal] = plan.goal
            plan.journeyRoutineId?.takeIf(String::isNotBlank)?.let { p[stringPreferencesKey("journeyRoutine")] = it }
            listOf("weekly" to plan.weekly, "monthly" to plan.monthly).forEach { (key, item) ->
                p[booleanPreferencesKey("${key}Enabled")] = item.enabled
                p[stringPreferencesKey("${key}Title")] = item.title.trim().take(80)
                p[intPreferencesKey("${key}Goal")] = item.goal
                val baseline = intPreferencesKey("${key}Baseline")
                // A baseline is written only the first time an enabled bonus has none, so later
                // saves keep it: enabled at total 40 gives baseline 40, and saving again at 70
                // leaves 40.
                if (p[baseline] == null && item.enabled) p[baseline] = total
            }
            p[rewardSetupDone] = true
        }
    }

    // Marks the bonus given only when the stored bonus reports ready for total; otherwise the edit
    // changes nothing.
    suspend fun giveBonus(monthly: Boolean, total: Int) {
        val key = if (monthly) "monthly" else "weekly"
        store.edit { p -> if (bonus(p, key, if (monthly) 300 else 100).ready(total)) p[booleanPreferencesKey("${key}Given")] = true }
    }

    suspend fun restartBonus(monthly: Boolean, total: Int) {
        val key = if (monthly) "monthly" else "weekly"
        store.edit(RestartBonusUpdate(key, total))
    }
    suspend fun setLanguage(tag: String, translatedRoutineTitles: Map<String, String> = emptyMap()) {
        require(tag in appLanguages)
        store.edit {
            it[language] = tag
            // Replace the stored journey title when a translation for it is known.
            val currentTitle = stringPreferencesKey("journeyTitle")
            // The stored title itself is the map key; a title with no entry stays unchanged.
            translatedRoutineTitles[it[currentTitle]]?.let { translated -> it[currentTitle] = translated }
        }
    }

    suspend fun adoptPip(colour: String, days: Int) {
        require(PipColours.all.any { it.id == colour } && days in setOf(3, 5, 7))
        store.edit(AdoptPipUpdate(days, this))
    }

    suspend fun markIntroSeen() {
        store.edit { it[introSeen] = true }
    }

    suspend fun setNotifications(enabled: Boolean) {
        store.edit(SetNotificationsUpdate(enabled))
    }

    // Runs once: the furnitureMigrated015 flag is checked and set in the same transaction. Owned
    // ids PipMarket cannot find are ignored, and owned items stay owned.
    internal suspend fun migrateFurniture() = store.edit { p ->
        if (p[booleanPreferencesKey("furnitureMigrated015")] == true) return@edit
        val owned = p[ownedItems] ?: emptySet()
        val items = owned.mapNotNull(PipMarket::find)
        val refund = items.filterNot(PipMarket::isRoom).sumOf { it.price }
        // Refunds the prices of owned non-room items, capped at what was spent: spent 120 with
        // refund 200 gives 0, and spent 120 with refund 50 gives 70.
        p[shopSpent] = ((p[shopSpent] ?: 0) - refund.coerceAtMost(p[shopSpent] ?: 0)).coerceAtLeast(0)
        p[equippedItems] = (p[equippedItems] ?: emptySet()).filter { PipMarket.find(it)?.let(PipMarket::isRoom) == true }.toSet()
        p[stringPreferencesKey("pipColour")] = "lavender"
        p[booleanPreferencesKey("furnitureMigrated015")] = true
    }
    suspend fun setGardenFilms(enabled: Boolean) {
        store.edit { it[gardenFilms] = enabled }
    }

    suspend fun setReminders(repeats: Int, start: Int, end: Int) {
        require(repeats in 0..2 && start in 0..23 && end in 0..23 && start != end)
        store.edit {
            it[reminderRepeats] = repeats
            it[quietStart] = start
            it[quietEnd] = end
        }
    }

    suspend fun setExperience(voice: Boolean, sounds: Boolean, rewards: Boolean) {
        store.edit {
            it[spokenInstructions] = voice
            it[soundEffects] = sounds
            it[celebrations] = rewards
        }
    }

    suspend fun setReducedMotion(enabled: Boolean) {
        store.edit { it[reduceMotion] = enabled }
    }

    suspend fun setup(n: String, a: Int, pin: String) {
        require(Regex("[0-9]{6}").matches(pin) && a in 4..17)
        // A fresh 16-byte salt on every call; hashing happens before the edit, so the transaction
        // only writes.
        val bytes = ByteArray(16).also(SecureRandom()::nextBytes)
        val digest = derive(pin, bytes)
        store.edit {
            it[name] = n.trim().take(30).ifBlank { "Explorer" }
            it[age] = a
            it[salt] = Base64.getEncoder().encodeToString(bytes)
            it[hash] = digest
            it[ready] = true
        }
    }

    // Returns null on success or a message for the caller to show. A missing lockedUntil counts as
    // 0, so no lock applies; a missing salt returns before any counter changes.
    suspend fun unlock(pin: String): String? {
        val p = store.data.first()
        val now = System.currentTimeMillis()
        if (now < (p[lockedUntil] ?: 0L)) return "Please wait a minute before trying again."
        val encoded = p[salt] ?: return "Complete parent setup first."
        val saltBytes = Base64.getDecoder().decode(encoded)
        // Compares the freshly derived hash with the stored one via MessageDigest.isEqual on their
        // bytes; the counter update then runs in a separate edit.
        val valid = MessageDigest.isEqual(derive(pin, saltBytes).toByteArray(), (p[hash] ?: "").toByteArray())
        // A correct PIN resets the counter; the fifth wrong PIN sets a 60-second lock and starts
        // the count again.
        store.edit(UnlockUpdate(valid, this, now))
        return if (valid) null else "That PIN doesn't match."
    }

    suspend fun changePin(pin: String) {
        require(Regex("[0-9]{6}").matches(pin))
        val bytes = ByteArray(16).also(SecureRandom()::nextBytes)
        val digest = derive(pin, bytes)
        store.edit { it[salt] = Base64.getEncoder().encodeToString(bytes); it[hash] = digest }
    }

    suspend fun saveProfile(n: String, a: Int, r: String, g: Int) {
        // Age 4 to 17 and goal 5 to 500; blank name or reward falls back to the ProfileCollector
        // defaults.
        require(a in 4..17 && g in 5..500)
        store.edit {
            it[name] = n.trim().take(30).ifBlank { "Explorer" }
            it[age] = a
            it[reward] = r.trim().take(80).ifBlank { "Choose a family activity" }
            it[goal] = g
        }
    }

    internal suspend fun buyItem(id: String, earned: Int): ShopResult {
        val item = PipMarket.find(id) ?: return ShopResult.LOCKED
        var result = ShopResult.LOCKED
        store.edit {
            val unlockedItems = PipMarket.owned(it[ownedItems] ?: emptySet())
            val spent = (it[shopSpent] ?: 0).coerceAtLeast(0)
            // Long arithmetic keeps the subtraction from overflowing Int: earned 100, redeemed 50
            // and spent 30 give 20, so a room priced 25 is NOT_ENOUGH.
            val balance = earned.toLong() - (it[redeemed] ?: 0) - spent
            // Order matters: ownership wins over every other outcome, milestone and non-room items
            // are LOCKED, the shop is disabled only by an explicit false, and the second
            // NOT_ENOUGH test keeps shopSpent within Int.
            result = when {
                id in unlockedItems -> ShopResult.OWNED
                item.milestone > 0 || !PipMarket.isRoom(item) -> ShopResult.LOCKED
                it[shopEnabled] == false -> ShopResult.DISABLED
                balance < item.price || spent.toLong() + item.price > Int.MAX_VALUE -> ShopResult.NOT_ENOUGH
                else -> { it[ownedItems] = unlockedItems + id; it[shopSpent] = spent + item.price; ShopResult.BOUGHT }
            }
        }
        return result
    }

    internal suspend fun equipItem(id: String) {
        val purchasable = PipMarket.find(id) ?: return
        store.edit {
            val unlockedItems = PipMarket.owned(it[ownedItems] ?: emptySet())
            if (id !in unlockedItems || !PipMarket.isRoom(purchasable)) return@edit
            val current = PipMarket.equipped(it[equippedItems] ?: PipMarket.starterOutfit, unlockedItems)
            // Toggles: an equipped item is removed, otherwise the set becomes what
            // PipMarket.preview gives for the item.
            it[equippedItems] = if (id in current) current - id else PipMarket.preview(current, purchasable)
        }
    }
    suspend fun setShopEnabled(enabled: Boolean) {
        store.edit { it[shopEnabled] = enabled }
    }
    internal suspend fun unlockStreakItems(best: Int) {
        // Grants every item with a milestone in 1..best, so best 7 grants milestones 1 to 7; best
        // 0 or no match skips the edit.
        val earned = PipMarket.items.filter { it.milestone in 1..best }.map(PipItem::id).toSet()
        if (earned.isEmpty()) return
        store.edit { it[ownedItems] = PipMarket.owned(it[ownedItems] ?: emptySet()) + earned }
    }

    // Returns true only the first time a given day is claimed; the day must parse as an ISO date.
    internal suspend fun claimStreakCelebration(day: String): Boolean {
        LocalDate.parse(day)
        var claimed = false
        store.edit { p ->
            val seen = p[streakSeen] ?: emptySet()
            if (day !in seen) { p[streakSeen] = seen + day; claimed = true }
        }
        return claimed
    }

    suspend fun redeem(total: Int) {
        store.edit {
            val g = it[goal] ?: 50
            val used = it[redeemed] ?: 0
            // Redeems one goal's worth only if the balance covers it: total 120, redeemed 50,
            // spent 10 and goal 50 leave 60, so redeemed becomes 100. Otherwise nothing changes.
            if (total.toLong() - used - (it[shopSpent] ?: 0) >= g && used.toLong() + g <= Int.MAX_VALUE) it[redeemed] = used + g
        }
    }

    private fun derive(pin: String, salt: ByteArray): String = CoreRules.pinHash(pin, salt)
}
