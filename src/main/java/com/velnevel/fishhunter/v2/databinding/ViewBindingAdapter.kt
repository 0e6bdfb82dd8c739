/*
 * Binds visibleOrGone: false sets GONE, which frees the view's layout space.
 */
package com.velnevel.fishhunter.v2.databinding

import android.view.View

import androidx.databinding.BindingAdapter

@BindingAdapter("visibleOrGone")
fun View.setVisibleOrGone(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.GONE
}
