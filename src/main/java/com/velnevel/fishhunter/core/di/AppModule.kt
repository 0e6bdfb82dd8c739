/*
 * App-wide Hilt bindings: code asking for IBluetoothHandler gets BluetoothHandler, and the
 * application's Resources and cache directory come straight from the Application. The provide
 * methods carry no scope, so Hilt calls them again for each injection.
 */
package com.velnevel.fishhunter.core.di

import android.app.Application
import android.content.res.Resources
import com.velnevel.fishhunter.core.service.BluetoothHandler
import com.velnevel.fishhunter.core.service.IBluetoothHandler
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.io.File

@Module
@InstallIn(SingletonComponent::class)
abstract class AppModule {

    @Binds
    abstract fun bindsBluetoothHandler(bluetoothHandler: BluetoothHandler): IBluetoothHandler

    companion object {
        @Provides
        fun provideAppResources(application: Application): Resources = application.resources

        /**
         * Where the sonar screens keep their scan and session files.
         */
        @Provides
        fun provideSonarCacheDir(application: Application): File = application.cacheDir
    }
}
