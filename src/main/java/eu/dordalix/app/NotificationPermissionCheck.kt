/*
 * Calls the supplied permission request only while the model's parent flag is true.
 */
package eu.dordalix.app

internal class NotificationPermissionCheck(
    private val model: StepsViewModel,
    private val requestPermission: () -> Unit,
) {
    fun run() {
        if (model.parent.value) requestPermission()
    }
}
