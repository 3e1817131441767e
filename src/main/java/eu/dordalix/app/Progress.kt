/*
 * Records a task's status for a day; "done" defaults to five gems.
 */
package eu.dordalix.app

data class Progress(
    val day: String,
    val taskId: String,
    val title: String,
    val status: String,
    val completedAt: Long = System.currentTimeMillis(),
    val gems: Int = if (status == "done") 5 else 0,
)
