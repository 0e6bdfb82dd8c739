// Stand-in for Mapbox Maps v10's com.mapbox.maps.ResourceOptions (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps

import android.content.Context

class ResourceOptions private constructor(val accessToken: String) {
    class Builder {
        private var accessToken = ""

        fun accessToken(accessToken: String): Builder = apply { this.accessToken = accessToken }

        fun build(): ResourceOptions = ResourceOptions(accessToken)
    }
}

/** The SDK's defaults (tile cache place, token from resources); nothing is cached here, and the caller sets the token. */
fun ResourceOptions.Builder.applyDefaultParams(context: Context): ResourceOptions.Builder = this
