/*
 * Koin module that builds the help screens' view models; the FAQ one needs no arguments.
 */
package com.velnevel.fishhunter.v2.features.help.di

import com.velnevel.fishhunter.v2.features.help.viewmodel.HelpFaqViewModel
import com.velnevel.fishhunter.v2.features.help.viewmodel.HelpSupportViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val helpSupportActivityModule = module {
    // Callers must pass both arrays as injection parameters in this order; get() resolves the
    // third argument from the graph.
    viewModel { (notLoggedInContextList: Array<String>, loggedInContextList: Array<String>) ->
        HelpSupportViewModel(
            notLoggedInContextList,
            loggedInContextList,
            get()
        )
    }
    viewModel { HelpFaqViewModel() }
}
