/*
 * Checks that AppStrings, built for a language code, uses the English source text as its lookup
 * key and fills the {0} placeholder with the argument given, in English and in German.
 */
package eu.dordalix.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStringsTest {
    @Test
    fun readsTheStringResourceAndFillsPlaceholders() {
        val strings = AppStrings(ApplicationProvider.getApplicationContext(), "en")
        assertEquals("Confirmed. +5 gems!", strings("Confirmed. +{0} gems!", 5))
        assertEquals("Bestätigt. +5 Edelsteine!", AppStrings(ApplicationProvider.getApplicationContext(), "de")("Confirmed. +{0} gems!", 5))
    }
}
