/*
 * Provides the app-wide DataStore of user preferences, kept in user_preferences.json in the app's
 * DataStore directory and encoded by UserPreferencesSerializer. The application context is taken
 * so the store is tied to no activity, and produceFile is a lambda left for DataStore to call, so
 * nothing touches the file here.
 */
package com.velnevel.fishhunter.core.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.dataStoreFile
import com.velnevel.fishhunter.core.datastore.UserPreferences
import com.velnevel.fishhunter.core.datastore.UserPreferencesSerializer
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class LocalModule {

    companion object {
        /**
         * One DataStore per file, so it is a singleton.
         */
        @Provides
        @Singleton
        fun provideDataStore(@ApplicationContext appContext: Context): DataStore<UserPreferences> =
            DataStoreFactory.create(
                serializer = UserPreferencesSerializer,
                produceFile = { appContext.dataStoreFile("user_preferences.json") }
            )
    }
}
