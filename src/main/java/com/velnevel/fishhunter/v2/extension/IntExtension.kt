package com.velnevel.fishhunter.v2.extension

import android.content.res.Resources

/**
 * Converts a dp value to pixels with the screen density.
 */
fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()
