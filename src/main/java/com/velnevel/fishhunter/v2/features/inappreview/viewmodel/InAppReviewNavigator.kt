/*
 * Events the rating screen emits: a close, or a chosen star rating.
 */
package com.velnevel.fishhunter.v2.features.inappreview.viewmodel

sealed class InAppReviewNavigator {

    object Close : InAppReviewNavigator()

    data class Rated(val rating: Int) : InAppReviewNavigator()
}
