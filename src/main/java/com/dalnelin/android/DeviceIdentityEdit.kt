/*
 * Copies an optional device id and device name into a mutable preferences snapshot, under the two
 * keys taken from the ServerPreference it holds.
 */
package com.dalnelin.android

import androidx.datastore.preferences.core.MutablePreferences

private class DeviceIdentityEdit(
    private val preference: ServerPreference,
    private val deviceId: String?,
    private val deviceName: String?,
) {
    // Null or blank values leave the stored identity unchanged.
    fun write(preferences: MutablePreferences) {
        // Each field is checked on its own, so a blank id does not stop a non-blank name from
        // being written.
        deviceId?.takeIf(String::isNotBlank)?.let { preferences[preference.deviceIdKey] = it }
        deviceName?.takeIf(String::isNotBlank)?.let { preferences[preference.deviceNameKey] = it }
    }
}
