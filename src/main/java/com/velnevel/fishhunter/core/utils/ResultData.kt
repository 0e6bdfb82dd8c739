/*
 * Turns a flow's values into Result states: Loading first, then a Success for each value, or an
 * Error if upstream throws.
 */
package com.velnevel.fishhunter.core.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/**
 * catch comes last, so it also traps exceptions thrown in map and onStart; once Error is emitted,
 * the flow completes.
 */
fun <T> Flow<T>.asResult(): Flow<Result<T>> {
    return this
        .map<T, Result<T>> { Result.Success(it) }
        .onStart { emit(Result.Loading) }
        .catch { emit(Result.Error(it)) }
}
