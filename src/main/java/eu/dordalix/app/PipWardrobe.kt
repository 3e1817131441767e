package eu.dordalix.app

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Without a provider, the starter outfit is used; changing the provided set recomposes the whole
 * subtree.
 */
val LocalPipOutfit: ProvidableCompositionLocal<Set<String>> = staticCompositionLocalOf { PipMarket.starterOutfit }

/** Earned gems minus redeemed and shop spending, clamped to 0..Int.MAX_VALUE. */
fun Profile.gemBalance(totalEarned: Int): Int =
    (totalEarned.toLong() - redeemed - shopSpent).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
