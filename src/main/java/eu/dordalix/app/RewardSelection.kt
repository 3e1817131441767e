package eu.dordalix.app

internal object RewardSelection {
    fun select(unread: List<TaskRewardEvent>, profile: Profile, plans: List<PlannedDay>): CompletionReward? {
        if (!profile.celebrations) return null
        // The first element is taken as the oldest, so the list must be oldest-first.
        val oldestEvent = unread.firstOrNull() ?: return null
        // Passes the count of the other unread events, for example 3 unread gives 2.
        val reward = oldestEvent.reward((unread.size - 1).coerceAtLeast(0))
        // A day-only reward loses that flag once its day plan has been approved
        return if (reward.dayOnly && plans.any { it.day == reward.taskDay && it.approved }) {
            reward.copy(dayOnly = false)
        } else {
            reward
        }
    }
}
