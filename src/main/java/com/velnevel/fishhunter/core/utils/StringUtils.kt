/*
 * Collapses whitespace runs to single spaces and maps booleans to 1 or 0.
 */
package com.velnevel.fishhunter.core.utils

fun String.condenseWhitespace() = replace("\\s+".toRegex(), " ")

fun Boolean.toInt(): Int = if (this) 1 else 0
