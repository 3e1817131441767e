/*
 * Holds a reward setup: award points per key, a main reward with a goal, and weekly and monthly
 * bonuses.
 */
package eu.dordalix.app

import java.io.Serializable

data class RewardPlan(
    val awards: Map<String, Int>,
    val reward: String,
    val goal: Int,
    val weekly: BonusReward,
    val monthly: BonusReward,
    val journeyRoutineId: String? = null
) : Serializable {
    fun validate() {
        require(awards.values.all { it in 1..20 })
        require(reward.isNotBlank() && goal in 5..500)
        // Disabled bonuses skip the title and goal checks.
        require(listOf(weekly, monthly).all { !it.enabled || (it.title.isNotBlank() && it.goal in 5..5000) })
    }
}
