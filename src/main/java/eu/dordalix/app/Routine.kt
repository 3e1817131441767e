/*
 * Value type for one routine: id, title, time of day, days setting and reminder flag.
 */
package eu.dordalix.app

data class Routine(val id: String, val title: String, val hour: Int, val minute: Int = 0, val days: Int = 127, val reminder: Boolean = false)
