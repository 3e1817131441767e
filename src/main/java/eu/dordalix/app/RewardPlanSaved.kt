/*
 * Wraps a callback so that run just invokes it and adds nothing.
 */
package eu.dordalix.app

internal class RewardPlanSaved(private val saved: () -> Unit) {
    fun run() = saved()
}
