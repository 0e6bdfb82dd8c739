/*
 * Backs PreferenceHelper with SharedPreferences. Writes use apply(), so a getString right after
 * sees the new value in memory.
 */
package com.velnevel.fishhunter.v2.utils.sharepreference

import android.content.SharedPreferences

class PreferenceHelperImpl(private val prefs: SharedPreferences) : PreferenceHelper {

    override fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    override fun set(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }
}
