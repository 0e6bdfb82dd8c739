/*
 * Registers Koin view-model factories for the login and sign-up screens, each given a dependency
 * resolved through get().
 */
package com.velnevel.fishhunter.v2.features.login.di

import com.velnevel.fishhunter.v2.features.login.viewmodel.EmailLoginActivityViewModel
import com.velnevel.fishhunter.v2.features.login.viewmodel.LoginActivityViewModel
import com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val loginActivityModule = module {
    // The caller must supply the Boolean as a parameter when it requests this view model.
    viewModel { (flag: Boolean) ->
        LoginActivityViewModel(get(), flag)
    }
    viewModel { EmailLoginActivityViewModel(get()) }
    viewModel { (argument: String) ->
        SignUpActivityViewModel(get(), argument)
    }
}
