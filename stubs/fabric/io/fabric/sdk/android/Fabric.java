// Stand-in for Fabric's io.fabric.sdk.android.Fabric (Fabric/Crashlytics is served by no registry).
package io.fabric.sdk.android;

import android.content.Context;

/** Holds the kits the app started; the first call to with wins, as in Fabric. */
public class Fabric {
    private static Fabric singleton;

    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        synchronized (Fabric.class) {
            if (singleton == null) {
                singleton = new Fabric(context.getApplicationContext(), kits);
            }
            return singleton;
        }
    }
}
