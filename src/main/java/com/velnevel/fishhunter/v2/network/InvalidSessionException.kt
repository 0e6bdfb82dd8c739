/*
 * Throwable subtype with no message, distinguished only by its type.
 */
package com.velnevel.fishhunter.v2.network

class InvalidSessionException : Throwable()
