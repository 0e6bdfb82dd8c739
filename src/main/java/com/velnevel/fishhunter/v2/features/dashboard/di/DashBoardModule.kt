/*
 * Declares the dashboard Koin module, which currently registers no definitions.
 */
package com.velnevel.fishhunter.v2.features.dashboard.di

import org.koin.dsl.module

val dashBoardModule = module {
}
