/*
 * Backs the rating screen. Each of five click handlers emits Rated with its fixed value from 1 to
 * 5 on navigator, then sends the same value to the repository. The not-now handler emits Close and
 * sends nothing.
 */
package com.velnevel.fishhunter.v2.features.inappreview.viewmodel

import com.velnevel.fishhunter.v2.features.base.BaseViewModel
import com.velnevel.fishhunter.v2.repositories.InAppReviewRepository
import com.velnevel.fishhunter.v2.utils.lifecycle.SingleLiveEvent
import timber.log.Timber

class InAppReviewViewModel(private val inAppReviewRepo: InAppReviewRepository) : BaseViewModel() {

    val navigator = SingleLiveEvent<InAppReviewNavigator>()

    fun rate1Click() {
        navigator.value = InAppReviewNavigator.Rated(1)
        submitReview(1)
    }

    fun rate2Click() {
        navigator.value = InAppReviewNavigator.Rated(2)
        submitReview(2)
    }

    fun rate3Click() {
        navigator.value = InAppReviewNavigator.Rated(3)
        submitReview(3)
    }

    fun rate4Click() {
        navigator.value = InAppReviewNavigator.Rated(4)
        submitReview(4)
    }

    fun rate5Click() {
        navigator.value = InAppReviewNavigator.Rated(5)
        submitReview(5)
    }

    fun notNowButtonClick() {
        navigator.value = InAppReviewNavigator.Close
    }

    /**
     * Success is ignored and a failure is only logged, so the screen never waits for or learns the
     * result.
     */
    private fun submitReview(rating: Int) {
        inAppReviewRepo.submitInAppReview(rating).subscribe({}, {
            Timber.e(it)
        })
    }

}
