/*
 * Turns the FAQ screen's three clicks into navigator events: the FAQ click opens the FAQ, yes
 * finishes, and no leads to the issue-reporting page.
 */
package com.velnevel.fishhunter.v2.features.help.viewmodel

import com.velnevel.fishhunter.v2.features.base.BaseViewModel
import com.velnevel.fishhunter.v2.utils.lifecycle.SingleLiveEvent

class HelpFaqViewModel(

): BaseViewModel() {
    private val _navigator = SingleLiveEvent<HelpFaqNavigator>()
    val navigator = _navigator

    fun onFaqClick() {
        _navigator.value = HelpFaqNavigator.Faq
    }

    fun onYesClick() {
        _navigator.value = HelpFaqNavigator.Finish
    }

    fun onNoClick() {
        _navigator.value = HelpFaqNavigator.HelpIssuePage
    }
}
