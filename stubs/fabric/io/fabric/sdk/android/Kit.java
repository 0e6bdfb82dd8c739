// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric/Crashlytics is served by no registry).
package io.fabric.sdk.android;

/** A component that Fabric.with starts. */
public abstract class Kit {
}
