/*
 * Base activity that, while in the foreground, receives the app's own broadcasts and passes those
 * carrying a "broadcastAction" string extra on to the subclass. On resume it first runs the
 * instance-data check and the image load, then sets the foreground flag and registers the
 * receiver. On pause it unregisters, saves the instance data and clears the flag, in that order.
 * Register and unregister stay paired, since each resume replaces the stored receiver.
 */
package com.velnevel.fishhunter.interfaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

public abstract class BroadcastFragmentActivity extends FragmentActivity {
    BroadcastReceiver mReceiver;
    /**
     * getClass runs on the created instance, so this holds the concrete subclass's name, not this
     * base class's.
     */
    public final String TAG = this.getClass().getName();

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String intentMsg = intent.getStringExtra("broadcastAction");

                // Broadcasts lacking the extra are ignored rather than forwarded with null.
                if(intentMsg != null)
                {
                    performBroadcastAction(context, intent, intentMsg);
                }
            }
        };
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    private void unregisterReceiver() 
    {
        this.unregisterReceiver(mReceiver);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }



    @Override
    public void onResume()
    {
        super.onResume();
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        NewCommonFunctions.loadAnonymousFishhunterImage(this);
        AppInstanceData.isAppInForeground = true;
        registerReceiver();
    }


    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceiver();
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }




    public abstract void performBroadcastAction(Context context, Intent intent, String broadcastAction);

}
