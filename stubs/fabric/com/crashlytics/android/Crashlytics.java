// Stand-in for com.crashlytics.android.Crashlytics (Fabric/Crashlytics is served by no registry); logs go to logcat.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static volatile Crashlytics instance;

    final CrashlyticsCore core;
    /** The user that crash reports name. */
    private static volatile String userIdentifier;
    private static volatile String userEmail;
    private static volatile String userName;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
        instance = this;
    }

    /** Writes the message to logcat, unless the core was built disabled. */
    public static void log(int priority, String tag, String msg) {
        Crashlytics kit = instance;
        if (kit != null && kit.core.isDisabled()) {
            return;
        }
        Log.println(priority, tag, msg);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
