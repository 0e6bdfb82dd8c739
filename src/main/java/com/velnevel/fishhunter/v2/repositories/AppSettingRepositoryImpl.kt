/*
 * Returns a per-install device id. It creates a random UUID on the first call and stores it in
 * preferences, so later calls return the same value.
 */
package com.velnevel.fishhunter.v2.repositories

import com.velnevel.fishhunter.v2.utils.sharepreference.PreferenceHelper

import java.util.UUID

class AppSettingRepositoryImpl(
    private val preferenceHelper: PreferenceHelper
) : AppSettingRepository {

    override fun getDeviceId(): String {
        // The null default separates a missing key from any stored value.
        var deviceId = preferenceHelper.getString("key_device_id", null)
        if (deviceId == null) {
            // First call: generate and persist a device id
            deviceId = UUID.randomUUID().toString()
            // This writes under the same key read above. Without it, every call would return a new
            // id.
            preferenceHelper["key_device_id"] = deviceId
        }
        return deviceId
    }

}
