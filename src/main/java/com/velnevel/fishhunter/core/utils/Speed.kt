/*
 * Inline value class that gives a float speed its own type.
 */
package com.velnevel.fishhunter.core.utils

import kotlin.jvm.JvmInline

@JvmInline
value class Speed(val value: Float)
