/*
 * Records one task completion at one approval phase, built from a Progress and an optional
 * StepTask and turned into a CompletionReward. The companion's from fills only the identity
 * fields, so routine completion, journey and streak fields keep their defaults. reward maps phase
 * onto the approval flags and always sets showMoment.
 */
package eu.dordalix.app

data class TaskRewardEvent(
    val id: String,
    val day: String,
    val taskId: String,
    val title: String,
    val gems: Int,
    val phase: String, // pending, day or approved
    val routineId: String,
    val icon: String,
    val createdAt: Long,
    val routineComplete: Boolean = false,
    val journeyEarned: Boolean = false,
    val journeyMilestone: Int = 0,
    val streakDays: Int = 0,
    val bestStreak: Int = 0,
    val streakDate: String = ""
) {
    /**
     * Phase "day" sets both pendingApproval and dayOnly, "pending" sets only pendingApproval, and
     * "approved" sets parentConfirmed. Any other phase string leaves all three false.
     */
    fun reward(remaining: Int = 0) = CompletionReward(
        id, title, gems, routineComplete = routineComplete,
        showMoment = true,
        routineId = routineId, journeyEarned = journeyEarned,
        journeyMilestone = journeyMilestone,
        parentConfirmed = phase == "approved", streakDays = streakDays,
        bestStreak = bestStreak, streakDate = streakDate,
        pendingApproval = phase in setOf("pending", "day"), taskId = taskId, taskIcon = icon,
        taskDay = day,
        remainingMoments = remaining,
        dayOnly = phase == "day"
    )

    companion object {
        // When task is null, routineId and icon become empty strings, and createdAt copies the
        // progress completion time rather than reading a clock.
        fun from(progress: Progress, task: StepTask?, phase: String) = TaskRewardEvent(
            id = key(phase, progress.day, progress.taskId),
            day = progress.day,
            taskId = progress.taskId,
            title = progress.title,
            gems = progress.gems,
            phase = phase,
            routineId = task?.routineId ?: "",
            icon = task?.icon ?: "",
            createdAt = progress.completedAt
        )

        // Phase, day and task id are joined with slashes, so the same task on the same day gets a
        // distinct id for each phase.
        fun key(phase: String, day: String, taskId: String) = "$phase/$day/$taskId"
    }
}
