package eu.dordalix.app

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps one DataStore for the "profile" file.
 */
private val Context.profileStore by preferencesDataStore("profile")
