/*
 * Builds an explicit Intent for the given class, logs that class's name at verbose level with this
 * class's name as tag, and adds the no-animation flag.
 */
package com.velnevel.fishhunter.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RequirementCheckIntent extends Intent {
    private final String TAG = getClass().getName();

    public RequirementCheckIntent(Context context, Class<?> cls) {
        super(context, cls);
        checkForRequirement(context, cls);
        addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    private void checkForRequirement(Context context, Class<?> cls) {
        Log.v(TAG, cls.getName());
        cls.getName().equals("MyAccount.class");
    }
}
