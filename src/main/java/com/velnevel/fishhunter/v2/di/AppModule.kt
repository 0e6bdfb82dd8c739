/*
 * Starts Koin dependency injection with the given context. It registers an application singleton,
 * the local, remote and repository modules, and several feature modules, all in one list.
 */
package com.velnevel.fishhunter.v2.di

import android.content.Context

import com.velnevel.fishhunter.v2.FishHunterApplication
import com.velnevel.fishhunter.v2.features.dashboard.di.dashBoardModule
import com.velnevel.fishhunter.v2.features.help.di.helpSupportActivityModule
import com.velnevel.fishhunter.v2.features.inappreview.di.inAppReviewModule
import com.velnevel.fishhunter.v2.features.login.di.loginActivityModule
import com.velnevel.fishhunter.v2.features.signup.di.splashActivityModule
import com.velnevel.fishhunter.v2.repositories.di.repositoryModule

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.dsl.module

/**
 * Koin resolves this lazily, so it returns whatever FishHunterApplication.instance holds at first
 * request.
 */
private val appModule = module {

    // provide application
    single { FishHunterApplication.instance }
}

fun startKoinDi(context: Context) {

    // startKoin throws if Koin is already running, so this must run only once per process.
    startKoin {
        // declare used Android context
        androidLogger(Level.ERROR)
        // androidContext() calls inside modules, such as the preference builders in localModule,
        // resolve to this context.
        androidContext(context)
        modules(listOf(appModule, localModule, remoteModule,
            repositoryModule, dashBoardModule, splashActivityModule,
            loginActivityModule, helpSupportActivityModule, inAppReviewModule))
    }
}
