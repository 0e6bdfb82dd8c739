/*
 * Reads and writes nullable string preferences by key; `helper[key] = value` writes.
 */
package com.velnevel.fishhunter.v2.utils.sharepreference

interface PreferenceHelper {
    fun getString(key: String, defaultValue: String? = null): String?

    operator fun set(key: String, value: String?)
}
