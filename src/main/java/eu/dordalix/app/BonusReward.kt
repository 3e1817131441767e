/*
 * Tracks a one-time bonus earned from points gained after baseline.
 */
package eu.dordalix.app

import java.io.Serializable

data class BonusReward(
    val enabled: Boolean = false,
    val title: String = "",
    val goal: Int = 100,
    val baseline: Int = 0,
    val given: Boolean = false
) : Serializable {
    /**
     * With baseline 40, total 140 and goal 100, progress is 100, so the bonus is ready.
     */
    fun progress(total: Int) = (total - baseline).coerceAtLeast(0)
    fun ready(total: Int) = enabled && !given && progress(total) >= goal
}
