/*
 * Loads Mapbox native libraries through ReLinker rather than the default loader. Any failure is
 * caught and logged with Timber, not rethrown.
 */
package com.velnevel.fishhunter.utils

import android.content.Context

import com.getkeepsafe.relinker.ReLinker
import com.mapbox.mapboxsdk.LibraryLoader

import timber.log.Timber

class FhLibraryLoader(
    private val context: Context
) : LibraryLoader() {

    override fun load(name: String) {
        runCatching {
            Timber.d("Using ReLinker to load native library")
            ReLinker.loadLibrary(context, name)
        }.onFailure { Timber.e(it) }
    }
}
