package eu.dordalix.app

/**
 * Every field has a default, so Profile() gives a fresh profile before any setup, and fields
 * change through copy(). The default quietStart (20) is greater than quietEnd (7), so code reading
 * this pair must not assume start is below end.
 */
data class Profile(
    val ready: Boolean = false,
    val name: String = "Explorer",
    val age: Int = 8,
    val reward: String = "Choose a family activity",
    val goal: Int = 50,
    val redeemed: Int = 0,
    val reduceMotion: Boolean = false,
    val spokenInstructions: Boolean = true,
    val soundEffects: Boolean = true,
    val celebrations: Boolean = true,
    val reminderRepeats: Int = 0,
    val quietStart: Int = 20,
    val quietEnd: Int = 7,
    val gardenFilms: Boolean = true,
    val language: String = "en",
    val languageChosen: Boolean = false,
    val introSeen: Boolean = false,
    val rewardSetupDone: Boolean = false,
    val weekly: BonusReward = BonusReward(goal = 100),
    val monthly: BonusReward = BonusReward(goal = 300),
    val journey: JourneyProgress = JourneyProgress(),
    // Pip garden: the chosen egg colour, the growing goal, and whether it has hatched yet.
    val pipColour: String = "lavender",
    val growingGoal: Int = 3,
    val pipHatched: Boolean = false,
    // Pip's wardrobe: the amount spent in the shop, the item ids owned, and the outfit
    // currently worn.
    val shopSpent: Int = 0,
    val ownedItems: Set<String> = PipMarket.freeIds,
    val equippedItems: Set<String> = PipMarket.starterOutfit,
    val shopEnabled: Boolean = true,
    val notificationsEnabled: Boolean = true,
    /** One-time migration guard. */
    val furnitureMigrated: Boolean = false,
)
