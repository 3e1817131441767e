/*
 * Each collect starts a new collection of the store data, turning every snapshot into a Profile
 * via a fresh ProfileCollector.
 */
package eu.dordalix.app

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileFlow(
	private val upstream: Flow<Preferences>,
	private val settings: Settings,
) : Flow<Profile> {
	override suspend fun collect(collector: FlowCollector<Profile>) {
		upstream.collect(ProfileCollector(collector, settings))
	}
}
