/*
 * Gathers network strings: two URLs copied from Constants, three API names, and session error
 * texts and key.
 */
package com.velnevel.fishhunter.v2.di

import com.velnevel.fishhunter.utils.Constants

object NetworkConstants {
    /**
     * Copied when the object is first accessed.
     */
    val BASE_URL: String = Constants.BASE_URL
    val IMAGE_URL: String = Constants.SERVER_URL

    const val AUTH_API = "AUTH_API"
    const val PUBLIC_API = "PUBLIC_API"
    const val IMAGE_API = "IMAGE_API"

    const val ERROR_UNDEFINED_SESSION = "Undefined SessionID"
    const val ERROR_INVALID_SESSION = "Invalid SessionID"
    const val KEY_SESSION_ID = "SessionID"
}
