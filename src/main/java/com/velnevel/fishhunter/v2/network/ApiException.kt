/*
 * Wraps a nullable error message in a Throwable data class.
 */
package com.velnevel.fishhunter.v2.network

data class ApiException(val errorMessage: String?) : Throwable()
