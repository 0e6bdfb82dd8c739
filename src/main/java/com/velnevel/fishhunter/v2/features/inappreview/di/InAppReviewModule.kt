/*
 * Registers the review view models with Koin, building the prompt view model from an injected
 * InAppReviewRepository and the follow-up view model with no dependencies.
 */
package com.velnevel.fishhunter.v2.features.inappreview.di

import com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewViewModel
import com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewedViewModel
import com.velnevel.fishhunter.v2.repositories.InAppReviewRepository

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val inAppReviewModule = module {
    viewModel {
        InAppReviewViewModel(get<InAppReviewRepository>())
    }
    viewModel {
        InAppReviewedViewModel()
    }
}
