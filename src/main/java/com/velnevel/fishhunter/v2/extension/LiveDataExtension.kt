/*
 * Sets a MutableLiveData's value inline and returns the same instance.
 */
package com.velnevel.fishhunter.v2.extension

import androidx.lifecycle.MutableLiveData

fun <T> MutableLiveData<T>.default_(initialValue: T) = apply { setValue(initialValue) }
