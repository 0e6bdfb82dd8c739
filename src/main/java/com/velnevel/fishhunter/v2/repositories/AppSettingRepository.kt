/*
 * Exposes one lookup that returns the device identifier as a string.
 */
package com.velnevel.fishhunter.v2.repositories

interface AppSettingRepository {
    fun getDeviceId(): String
}
