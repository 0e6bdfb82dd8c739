/*
 * A Throwable that keeps its optional error text in errorMessage, not in Throwable's own message.
 */
package com.velnevel.fishhunter.data

data class ApiException(val errorMessage: String?) : Throwable()
