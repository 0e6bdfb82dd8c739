/*
 * Base fragment that listens for the app's own broadcast only while resumed, and passes each
 * broadcast carrying a "broadcastAction" string extra on to the subclass. A fresh receiver is
 * built and registered in onResume and unregistered in onPause. The two calls must stay paired,
 * because each resume overwrites the stored receiver and the next pause removes only that one.
 */
package com.velnevel.fishhunter.interfaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public abstract class BroadcastFragment extends Fragment
{
    BroadcastReceiver mReceiver;

    private void registerReceiver()
    {
        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");

        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String intentMsg = intent.getStringExtra("broadcastAction");

                // Broadcasts without the extra are dropped, so performBroadcastAction never gets a
                // null action.
                if(intentMsg != null)
                {
                    performBroadcastAction(context, intent, intentMsg);
                }
            }
        };
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    private void unregisterReceiver()
    {
        getActivity().unregisterReceiver(mReceiver);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        registerReceiver();
    }


    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceiver();
    }


    public abstract void performBroadcastAction(Context context, Intent intent, String broadcastAction);
}
