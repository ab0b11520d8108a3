/*
 * Writes the generated value under the installation-id key, replacing any value already stored
 * there.
 */
package com.dalnelin.android

import androidx.datastore.preferences.core.MutablePreferences

private class InstallationIdEdit(
    private val preference: ServerPreference,
    private val generated: String,
) {
    fun write(preferences: MutablePreferences) {
        preferences[preference.installationIdKey] = generated
    }
}
