/*
 * Koin module that provides SplashActivityViewModel, resolving its one constructor argument
 * through get().
 */
package com.velnevel.fishhunter.v2.features.signup.di

import com.velnevel.fishhunter.v2.features.splash.viewmodel.SplashActivityViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val splashActivityModule = module {
    viewModel { SplashActivityViewModel(get()) }
}
