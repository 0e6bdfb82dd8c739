package com.velnevel.fishhunter.core.utils

/**
 * A generic class that holds a value with its loading status.
 * @param <T>
 */
sealed interface Result<out T> {
    /**
     * data is nullable, so Success may carry null.
     */
    data class Success<T>(val data: T?) : Result<T>
    data class Error(val exception: Throwable? = null) : Result<Nothing>
    /**
     * Error and Loading use Nothing, so they fit any Result<T>.
     */
    object Loading : Result<Nothing>
}
