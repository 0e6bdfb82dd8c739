/*
 * Shows the about screen. It picks the pro or standard layout from the shared AppInstanceData
 * flag, fills in the title and a version line read from the package manager, and enlarges the body
 * text on tablets. While resumed, it listens for in-app broadcasts. A new-notification broadcast
 * opens an OK floating fragment tagged with this class's name, and a matching alert-result
 * broadcast removes it. onResume and onPause also set the shared foreground flag, and onPause
 * saves the instance data.
 */
package com.velnevel.fishhunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

public class AboutActivity extends FragmentActivity {

    /**
     * Full class name. It is passed as the caller tag when the alert fragment is created and
     * compared with CALLING_ENTITY, so only results addressed to this screen are acted on.
     */
    private String TAG = this.getClass().getName();

    private boolean hasDataInit = false;

    private BroadcastReceiver mReceiver;

    private TextView titleTextView;
    private TextView versionTextView;
    private TextView aboutTextView;

    private AlertFloatingFragment alertFloatingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppInstanceData.isProVersion) {
            setContentView(R.layout.activity_about_pro);
        } else {
            setContentView(R.layout.activity_about);
        }

        if (!hasDataInit) {
            createConrolReferences();

            hasDataInit = true;
        }
    }

    private void createConrolReferences() {
        titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.about_fishhunter);

        versionTextView = findViewById(R.id.versionTextView);

        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            // Flag 0 asks only for basic package info. If the lookup fails, the catch shows the
            // version label followed by N/A.
            info = manager.getPackageInfo(
                    this.getPackageName(), 0);

            // For example, versionName 2.1 and versionCode 40 give the version label followed by
            // ", 2.1 b-40", with " LGS" appended when the low-gain sonar flag is set.
            if (AppInstanceData.isLowGainSonar) {
                versionTextView.setText(getResources().getString(R.string.version) + ", " + info.versionName + " b-" + info.versionCode + " LGS");
            } else {
                versionTextView.setText(getResources().getString(R.string.version) + ", " + info.versionName + " b-" + info.versionCode);
            }

        } catch (PackageManager.NameNotFoundException e) {
            versionTextView.setText(getResources().getString(R.string.version) + " N/A");
            e.printStackTrace();
        }

        aboutTextView = findViewById(R.id.aboutTextView);
        if (NewCommonFunctions.checkIfDeviceIsTablet(getApplicationContext())) {
            aboutTextView.setTextSize(24);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(this, "About Screen");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so the receiver only runs while this screen is
        // in the foreground.
        unregisterReceiver();

        AppInstanceData.isAppInForeground = false;
        NewCommonFunctions.saveAppInstanceData(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver();

        AppInstanceData.isAppInForeground = true;
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
    }

    private void registerReceiver() {

        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        // A new receiver object is built on each resume and stored in mReceiver, so onPause
        // unregisters that same instance. Broadcasts with no broadcastAction extra are ignored.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastAction = intent.getStringExtra("broadcastAction");
                if (broadcastAction != null) {
                    performBroadcastAction(context, intent, broadcastAction);
                }

            }
        };

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver() {
        unregisterReceiver(mReceiver);
    }

    public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
        if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            // Removing any existing alert first means a second notification replaces the first,
            // instead of leaving one on screen with no reference to remove it.
            dismissAlertFloatingFragment();

            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.aboutActivityMainRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, TAG);
        } else if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {

            String callingClass = intent.getStringExtra("CALLING_ENTITY");
            // Results from alerts opened by other screens carry a different tag and are ignored.
            // Both OK and an explicit dismiss request simply close the alert.
            if (callingClass.equals(TAG)) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("OK")) {

                    dismissAlertFloatingFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }
        }
    }

    private void dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }
}
