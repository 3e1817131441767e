/*
 * Maps a count of distinct finished tasks onto three worlds of ten steps each: 25 completions
 * unlock worlds 0 to 2, make world 2 active and put it at step 5.
 */
package eu.dordalix.app

object AdventureRules {
    const val stepsPerWorld = 10
    const val worlds = 3

    fun completed(history: List<Progress>): Int =
        history.filter { it.status == "done" }.distinctBy { it.day to it.taskId }.size

    fun unlocked(completed: Int, world: Int) = world in 0 until worlds && completed >= world * stepsPerWorld

    fun active(completed: Int) =
        (completed.coerceAtLeast(0) / stepsPerWorld).coerceAtMost(worlds - 1)

    fun step(completed: Int, world: Int) = (completed - world * stepsPerWorld).coerceIn(0, stepsPerWorld)
    fun night(hour: Int) = hour >= 18 || hour < 7
}
