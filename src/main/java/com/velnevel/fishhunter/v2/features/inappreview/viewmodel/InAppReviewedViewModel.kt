/*
 * Turns the follow-up screen's two buttons into navigator events. The action button emits GoNext
 * and not-now emits Close, and the class holds no other state.
 */
package com.velnevel.fishhunter.v2.features.inappreview.viewmodel

import com.velnevel.fishhunter.v2.features.base.BaseViewModel
import com.velnevel.fishhunter.v2.utils.lifecycle.SingleLiveEvent

class InAppReviewedViewModel() : BaseViewModel() {

    val navigator = SingleLiveEvent<InAppReviewedNavigator>()

    fun actionButtonClick() {
        navigator.value = InAppReviewedNavigator.GoNext
    }

    fun notNowButtonClick() {
        navigator.value = InAppReviewedNavigator.Close
    }

}
