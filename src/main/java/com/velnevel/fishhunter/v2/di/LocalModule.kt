/*
 * Registers two Koin PreferenceHelper singletons, told apart by qualifier. One wraps the app's
 * default SharedPreferences. The other wraps a private file whose name is passed as a parameter
 * when it is resolved.
 */
package com.velnevel.fishhunter.v2.di

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.velnevel.fishhunter.v2.utils.sharepreference.PreferenceHelper
import com.velnevel.fishhunter.v2.utils.sharepreference.PreferenceHelperImpl

import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

const val QUALIFIER_DEFAULT_PREFERENCE = "default_preference"
const val QUALIFIER_CUSTOM_PREFERENCE = "custom_preference"

val localModule = module {
    single<PreferenceHelper>(named(QUALIFIER_DEFAULT_PREFERENCE)) {
        PreferenceHelperImpl(provideDefaultSharePreference(androidContext()))
    }

    // As a single, it is built on first resolution only, so later requests with a different
    // prefsName get the same helper.
    single<PreferenceHelper>(named(QUALIFIER_CUSTOM_PREFERENCE)) { (prefsName: String) ->
        PreferenceHelperImpl(provideCustomSharePreference(androidContext(), prefsName))
    }

}

fun provideDefaultSharePreference(context: Context): SharedPreferences {
    return PreferenceManager.getDefaultSharedPreferences(context)
}

fun provideCustomSharePreference(context: Context, prefsName: String): SharedPreferences {
    // MODE_PRIVATE limits the file to this app.
    return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
}
