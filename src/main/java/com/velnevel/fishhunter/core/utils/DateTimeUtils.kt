/*
 * Timestamp helpers; formatting takes Unix seconds, while getCurrentTimestamp and
 * currentTimestampString give milliseconds.
 */
package com.velnevel.fishhunter.core.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateTimeUtils {

    fun getDateTimeString(timestamp: Long, pattern: String): String {
        // Input is in seconds: 90 becomes 90000 ms, a minute and a half past the epoch.
        val date = Date(timestamp * 1000)
        val formatter = SimpleDateFormat(pattern, Locale.getDefault())
        return formatter.format(date)
    }

    fun getCurrentTimestamp(): Long {
        return System.currentTimeMillis()
    }

    val sessionTimestampString: String
        get() = (getCurrentTimestamp() / 1000).toString()

    val currentTimestampString: String
        get() = getCurrentTimestamp().toString()
}
