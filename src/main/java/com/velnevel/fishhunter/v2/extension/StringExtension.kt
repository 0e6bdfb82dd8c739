/*
 * Checks email format and password length.
 */
package com.velnevel.fishhunter.v2.extension

import android.util.Patterns

fun String?.isValidEmail(): Boolean {
    return !isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

/**
 * Accepts lengths 6 to 20: 5 fails, 21 fails.
 */
fun String.isValidPassword(): Boolean = 5 < this.length && this.length < 21
