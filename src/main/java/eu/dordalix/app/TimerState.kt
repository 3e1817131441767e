/*
 * Holds one timer's saved state for a task on a day, defaulting to a stopped timer.
 */
package eu.dordalix.app

data class TimerState(
    val id: Int = 1,
    val taskId: String = "",
    val day: String = "",
    val remainingMs: Long = 0L,
    val deadline: Long = 0L,
    val running: Boolean = false
)
