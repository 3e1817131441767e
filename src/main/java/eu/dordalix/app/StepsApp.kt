/*
 * Application subclass that creates its Repository and Settings lazily, once, on first access.
 */
package eu.dordalix.app

import android.app.Application

class StepsApp : Application() {
    val repository by lazy { Repository(this) }
    val settings by lazy { Settings(this) }
}
