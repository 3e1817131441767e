/*
 * Orders StepTask values by ascending position, ignoring routine and all other fields.
 */
package eu.dordalix.app

internal object PositionComparator : Comparator<StepTask> {
    override fun compare(a: StepTask, b: StepTask) = compareValues(a.position, b.position)
}
