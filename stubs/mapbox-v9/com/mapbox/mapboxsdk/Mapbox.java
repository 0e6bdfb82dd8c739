// Stand-in for mapbox-android-sdk 9.2.1's com.mapbox.mapboxsdk.Mapbox (served, but its native map library runs only on a device).
package com.mapbox.mapboxsdk;

import android.content.Context;

/** Holds the access token; no native library or accounts module is started. */
public final class Mapbox {
    private static Mapbox instance;
    private static ModuleProvider moduleProvider;

    private final Context context;
    private String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    /** The SDK's module provider: its LibraryLoader takes the default loader from it. */
    public static synchronized ModuleProvider getModuleProvider() {
        if (moduleProvider == null) {
            moduleProvider = new ModuleProviderImpl();
        }
        return moduleProvider;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
        } else {
            instance.accessToken = accessToken;
        }
        return instance;
    }
}
