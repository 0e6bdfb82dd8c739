/*
 * Events the follow-up screen emits: dismiss, or go on to the next page.
 */
package com.velnevel.fishhunter.v2.features.inappreview.viewmodel

sealed class InAppReviewedNavigator {

    object Close : InAppReviewedNavigator()

    object GoNext : InAppReviewedNavigator()
}
