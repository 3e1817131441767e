/*
 * Holds what one task completion earned: gems, routine and journey progress, streak figures and
 * approval state.
 */
package eu.dordalix.app

/**
 * Only id and taskTitle must be given; gems defaults to 5, flags to false, counts to 0 and strings
 * to empty.
 */
data class CompletionReward(
    val id: String,
    val taskTitle: String,
    val gems: Int = 5,
    val routineComplete: Boolean = false,
    val showMoment: Boolean = false,
    val routineId: String = "",
    val journeyEarned: Boolean = false,
    val journeyMilestone: Int = 0,
    val parentConfirmed: Boolean = false,
    val streakDays: Int = 0,
    val bestStreak: Int = 0,
    val streakDate: String = "",
    val pendingApproval: Boolean = false,
    val taskId: String = "",
    val taskIcon: String = "",
    val taskDay: String = "",
    val remainingMoments: Int = 0,
    val dayOnly: Boolean = false,
)
