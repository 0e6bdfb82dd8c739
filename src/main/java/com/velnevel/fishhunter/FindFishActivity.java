/*
 * Runs the sonar scan screen in one of two modes chosen from launch extras. Live mode needs an
 * enabled Bluetooth adapter and can close itself when Bluetooth turns off or the device link
 * drops; history mode pages through a list of stored scan names, which a worker thread loads into
 * the shared SonarData that a ScanPanelV2 draws beside a RulerPanel. Buttons and broadcast results
 * drive short chains: dropping a pin requests a location, which arrives as a broadcast, asks
 * whether to attach a sonar image, saves the pin in a background task and then offers an editor.
 * Dialog and settings results come back through an in-app broadcast whose receiver exists only
 * between onResume and onPause. Units, fish view, range index and the sonar background bitmap are
 * shared with the rest of the app through static AppInstanceData fields.
 */
package com.velnevel.fishhunter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.PairedSonarData;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.data.SonarDepthInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.fragments.SonarGlobalSettingsFragment;
import com.velnevel.fishhunter.fragments.SonarSoundChooserFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.LocationServices;
import com.velnevel.fishhunter.sonar.ColorMap;
import com.velnevel.fishhunter.sonar.RulerPanel;
import com.velnevel.fishhunter.sonar.SonarData;
import com.velnevel.fishhunter.sonarV2.ScanPanelV2;
import com.velnevel.fishhunter.sonarV2.SonarKernelV2;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FindFishActivity extends FragmentActivity {


    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "FindFishActivity";
    /**
     * Live-mode disconnect handling checks this dialog: while it is showing, an ACL disconnect
     * does not close the screen.
     */
    public ProgressDialog sonarConnectProgressDialog;
    private BluetoothAdapter bluetoothAdapter;
    private BroadcastReceiver mReceiver;
    /**
     * Listens for adapter on/off changes for the whole life of the activity; it is registered in
     * onCreate and removed only in onDestroy.
     */
    private BroadcastReceiver bluetoothBroadcastReceiver;
    /**
     * Listens for ACL connect and disconnect events. It is registered in onResume and removed in
     * onPause or onDestroy, and isDeviceReceiverRegistered keeps those two paths from
     * unregistering it twice.
     */
    private BroadcastReceiver bluetoothDeviceBroadcastReceiver;
    private boolean isDeviceReceiverRegistered;
    /**
     * Comes from the IS_LANDSCAPE extra and fixes the requested orientation; it is separate from
     * isLandscape(), which reads the live display rotation.
     */
    private boolean isLandscape;
    /**
     * Set once in onCreate so that width is the longer side in landscape and the shorter side in
     * portrait; half of it is the number of scan columns loaded per history page.
     */
    private int screenWidth;
    private int screenHeight;
    /*
    *
    * CONTROLS
    *
    * */

    private LinearLayout findFishScanLinearLayout;
    private LinearLayout findFishRulerLinearLayout;
    private RelativeLayout findFishOnOffRelativeLayout;
    private TextView depthValueTextView;
    private TextView waterTemperatureValueTextView;
    private TextView findFishBatteryPercentageTextView;
    private ImageView findFishSettingsImageView;
    private ImageView findFishSonarOnOffSwitchImageView;
    /**
     * Chooses which switch drawable updateOnOffButton shows.
     */
    public boolean onOffButtonIsOn;
    private LinearLayout takePhotoLinearLayout;
    private ProgressBar takePhotoProgressBar;
    private LinearLayout dropPinLinearLayout;
    private ProgressBar dropPinProgressBar;
    public ProgressBar loadingProgressBar;
    private LinearLayout sonarScrollerLayout;
    private ImageView scrollLeftImageView;
    private ImageView scrollRightImageView;
    private TextView leftTimestampTextView;
    private TextView rightTimestampTextView;
    private RelativeLayout historyTimestampRelativeLayout;
    private RulerPanel rulerPanel;
    // FEEDBACK
    private double previousToastTimestamp;
    private LocationServices locationServices;
    /**
     * Set while a location request is in flight so that repeated presses do not start a second
     * one; it is cleared by a location result, a timeout, stopUpdatingLocation or onPause.
     */
    private boolean isBusyGettingLocation;
    /**
     * Last location received from LOCATION_SERVICES; it is cleared when each new request starts
     * and is passed into SaveNewPin and the depth log.
     */
    private LatLng currentLocation;
    private boolean isRepairingConnection;
    private LinearLayout noiseHiderLinearLayout;
    private SonarSoundChooserFragment sonarSoundChooserFragment;
    /**
     * Used here only for its depth calculation while replaying stored scans in processSavedTxData.
     */
    public SonarKernelV2 sonarKernel;
    /*
    *
    *
    * SONAR
    *
    * */
    private SonarData sonarData;
    /**
     * The scan-line loop in processSavedTxData uses a local color table of the same name from
     * ColorMap.getColorMap(), not this field.
     */
    private ColorMap colorMap;
    /**
     * Local copy of AppInstanceData.isFishViewOn, resynced on resume and after settings changes;
     * it decides whether the noise hider overlay shows.
     */
    private boolean isFishView = false;
    private SonarGlobalSettingsFragment sonarGlobalSettingsFragment;
    private AlertFloatingFragment alertFloatingFragment;
    private AlertFloatingFragment weightMeasureFloatingFragment;
    private PairedSonarData currentlyConnectedSonar; // can be null when in history mode
    private int mode = 0; // 0 is live, 1 is history
    private ArrayList<String> sonarRawDataList; // fully loaded into memory, only applicable in mode 1
    private AlertFloatingFragment yesNoAddImageToPinFloatingFragment;
    /**
     * Filled by SaveNewPin on its worker thread and read later by launchEditPinActivity for the
     * saved pin's key.
     */
    private PinInfoModel pinInfoModelForDroppedPin;
    private AlertFloatingFragment yesNoEditPinFloatingFragment;
    /**
     * How far the scan panel has been panned inside the already loaded columns, in columns; it
     * moves in the same steps as scanPanel.dataStartOffset and returns to 0 after an orientation
     * reset.
     */
    private int currentScrollOffset;
    /**
     * True when the pending location request is for the depth log rather than a pin. The location
     * handler uses it to skip the add-image dialog, and it changes the busy toast and the update
     * argument.
     */
    private boolean isLocationForSaving;
    /**
     * Set when Back asks the settings fragment to save and hide; the next Back press is then
     * consumed instead of leaving the screen.
     */
    private boolean didJustExitSonarGlobalSettings;
    private Date repairStartDate;
    /**
     * Index of the first name loaded from sonarRawDataList, stored before clamping, so it can be
     * negative when the page reaches past the oldest entry. The scroll handlers recover the
     * current page offset as rawDataSize - screenWidth/2 - currentStartIndex.
     */
    private int currentStartIndex;
    private ScanPanelV2 scanPanel;
    /**
     * Range index of the last replayed scan line, also pushed to the ruler.
     */
    private int currentSonarRangeIndex;

    /**
     * Returns null in history mode, or whenever no PAIRED_SONAR_DATA extra was supplied.
     */
    public PairedSonarData getCurrentlyConnectedSonarData() {
        return currentlyConnectedSonar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_fish);

        // Extras are decoded first because mode, the paired sonar and isLandscape decide
        // everything that follows, including screen size and which Bluetooth checks run.
        this.decodeExtras();

        // Resets the shared connection-failure flag so that a result left by an earlier session
        // does not carry into this one.
        AppInstanceData.didFailAllConnectionAttempts = false;

        currentScrollOffset = 0;
        sonarData = new SonarData();
        sonarKernel = new SonarKernelV2(this, "", sonarData);

        // Must run after decodeExtras, since it depends on isLandscape.
        this.setScreenSizeParameters();

        colorMap = new ColorMap();

        if (mode == 0) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Calling finish inside onCreate makes Android skip onStart and onResume and go
            // straight to onDestroy, so the panels and receivers set up later are never touched on
            // this path.
            if (bluetoothAdapter == null) {
                // Device does not support Bluetooth
                NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.your_device_does_not_support_bluetooth), Toast.LENGTH_LONG);
                FindFishActivity.this.finish();
                FindFishActivity.this.overridePendingTransition(0, android.R.anim.fade_out);
                return;
            }

            //keep screen on
            Window w = FindFishActivity.this.getWindow();
            // Live scanning keeps the display awake for as long as this window is showing.
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        NewCommonFunctions.updateRangeAndPulseScale();
        // Control lookup must come before the panels are added to the layouts and before the
        // history load, which uses the progress bar and timestamp views.
        this.createControlReferences();

        bluetoothBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Any adapter state change is forwarded to updateWithNewBluetoothState, which
                // closes the screen in live mode when the adapter is turning off.
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    FindFishActivity.this.updateWithNewBluetoothState(state);
                }
            }
        };

        bluetoothDeviceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    Log.d(TAG, "DEVICE FOUND");
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

                    Log.d(TAG, "DEVICE ACTION_ACL_CONNECTED");
                    // A connection ping sound plays only when the user's sound setting allows it;
                    // the music stream is selected first so the volume keys control that sound.
                    if (NewCommonFunctions.checkIfSoundsAreAllowed(FindFishActivity.this)) {
                        FindFishActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                        NewCommonFunctions.playSoundFromAssetsWithDelay(FindFishActivity.this, "PING");
                    }

                } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                    //Device is about to disconnect
                    Log.d(TAG, "DEVICE ACTION_ACL_DISCONNECT_REQUESTED");

                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    //Device has disconnected
                    Log.d(TAG, "ACTION_ACL_DISCONNECTED");
                    boolean onOffButtonIsOn = FindFishActivity.this.onOffButtonIsOn;
                    // While the connect progress dialog is showing, the drop is treated as part of
                    // connecting and the screen stays open.
                    if ((FindFishActivity.this.sonarConnectProgressDialog == null || !FindFishActivity.this.sonarConnectProgressDialog.isShowing())) {

                        if (mode == 0) {

                            if (isRepairingConnection && repairStartDate != null) {

                                Date currentDate = new Date();
                                long diff = currentDate.getTime() - repairStartDate.getTime();

                                TimeUnit.MILLISECONDS.toSeconds(diff);
                            }
                            Intent returnIntent = new Intent();
                            // Result code 1 together with finish tells the launching screen that
                            // the live session ended because the device disconnected.
                            FindFishActivity.this.setResult(1, returnIntent);
                            FindFishActivity.this.finish();
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // This adapter-state receiver stays registered until onDestroy, so Bluetooth being
        // switched off is noticed even while the screen is paused.
        registerReceiver(bluetoothBroadcastReceiver, filter);

        rulerPanel = new RulerPanel(this, false);
        // In fish view the ruler places the depth marker 15 percent of the way down the panel.
        rulerPanel.fishViewDepthPositionPercentage = .15f;
        // The scan panel draws from the same SonarData that the history loader fills and reads its
        // scale from this ruler, so both panels are created before any data is loaded.
        scanPanel = new ScanPanelV2(this, sonarData, rulerPanel);
        findFishScanLinearLayout.addView(scanPanel);
        findFishRulerLinearLayout.addView(rulerPanel);

        if (mode == 0) {
            String sonarMacAddress = currentlyConnectedSonar.getSonarMacAddress();
            CommonFunctions.checkForNonEmptyAndNonNullString(sonarMacAddress);
        }
        if (mode == 1) {
            // History mode opens on the newest page: offset 0 loads the last screenWidth/2 names
            // of the list.
            loadScansFromSonarRawDataStore(0);

            // Hide switch
            findFishOnOffRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The display can still report the previous orientation's size before the requested
     * orientation is applied, so the two sides are sorted by the wanted orientation instead of
     * read as given. For example, a 1080x2160 report with isLandscape true gives screenWidth 2160
     * and screenHeight 1080; with isLandscape false it gives 1080 and 2160.
     */
    private void setScreenSizeParameters() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        if (isLandscape) {// landscape

            if (size.x > size.y) {
                screenWidth = size.x;
                screenHeight = size.y;
            } else {
                screenWidth = size.y;
                screenHeight = size.x;
            }

        } else {// portrait

            if (size.y > size.x) {
                screenWidth = size.x;
                screenHeight = size.y;
            } else {
                screenWidth = size.y;
                screenHeight = size.x;
            }
        }
    }

    private void didPressOnOffSwitch() {

    }

    /**
     * Sets the window's dim amount to its maximum of 1.
     */
    private void dimScreen() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 1f;
        getWindow().setAttributes(lp);
    }

    /**
     * Sets the window's dim amount to 0, the opposite of dimScreen.
     */
    private void brightenScreen() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0f;
        getWindow().setAttributes(lp);
    }

    /**
     * Starts a one-shot location request; the result comes back later as a LOCATION_SERVICES
     * broadcast tagged MY_CURRENT_LOCATION, which performBroadcastAction handles. If location is
     * disabled the method returns quietly and the busy flag stays false.
     */
    public void getMyCurrentLocation() {
        // Only one request at a time; the toast is shown only when the pending request is for the
        // depth log.
        if (isBusyGettingLocation) {
            Log.d(TAG, "isBusyGettingLocation");
            if (isLocationForSaving) {
                NewCommonFunctions.showCenterToast(FindFishActivity.this, getResources().getString(R.string.busy_getting_location_to_save_to_depth_file), Toast.LENGTH_LONG);
            }
            return;
        }
        // Cleared so that a location from an earlier request cannot be used by this one.
        this.currentLocation = null;
        if (locationServices == null) {
            // The tag given here must match the mapType that performBroadcastAction checks on the
            // location broadcast.
            locationServices = new LocationServices(FindFishActivity.this, "MY_CURRENT_LOCATION");
        }
        if (locationServices.checkIfLocationEnabled(FindFishActivity.this)) {
            isBusyGettingLocation = true;
            // If updates are already running, no new start is requested and the busy flag waits
            // for the running request's result.
            if (!locationServices.checkIfLocationManagerIsUpdating()) {
                // Only a pin request shows the drop-pin spinner; a depth-log request runs with no
                // spinner and uses a different argument.
                if (!isLocationForSaving) {
                    dropPinProgressBar.setVisibility(View.VISIBLE);
                    locationServices.toggleLocationUpdates(true, 60);
                } else {
                    locationServices.toggleLocationUpdates(true, 200);

                }
            }
        }
    }

    /**
     * The busy flag is cleared first, even when no updates are running, so that a new request can
     * always start afterwards.
     */
    public void stopUpdatingLocation() {
        this.isBusyGettingLocation = false;
        if (locationServices != null && locationServices.checkIfLocationEnabled(FindFishActivity.this)) {
            if (locationServices.checkIfLocationManagerIsUpdating()) {

                locationServices.toggleLocationUpdates(false, 50);
            }
        }
    }

    /**
     * Each dismiss helper removes its fragment and nulls the field, so calling it again or with
     * nothing showing does nothing.
     */
    private void dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {

            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    private void dismissYesNoAddImageToPinFloatingFragment() {
        if (yesNoAddImageToPinFloatingFragment != null) {
            yesNoAddImageToPinFloatingFragment.removeFragment();
            yesNoAddImageToPinFloatingFragment = null;
        }
    }

    private void dismissYesNoEditPinFloatingFragment() {
        if (yesNoEditPinFloatingFragment != null) {
            yesNoEditPinFloatingFragment.removeFragment();
            yesNoEditPinFloatingFragment = null;
        }
    }

    private void dismissWeightMeasureFloatingFragment() {
        if (weightMeasureFloatingFragment != null) {
            weightMeasureFloatingFragment.removeFragment();
            weightMeasureFloatingFragment = null;
        }
    }

    /**
     * A MODE extra of HISTORY selects history mode and any other MODE value selects live mode;
     * with no MODE extra, mode keeps its default of 0 (live). History mode without
     * SONAR_RAW_DATA_LIST leaves the list null, and the loader then loads nothing.
     */
    private void decodeExtras() {
        if (getIntent().hasExtra("MODE")) {
            if (getIntent().getStringExtra("MODE").equals("HISTORY")) {
                mode = 1; // HISTORY MODE
                if (getIntent().hasExtra("SONAR_RAW_DATA_LIST")) {
                    sonarRawDataList = getIntent().getStringArrayListExtra("SONAR_RAW_DATA_LIST");
                }
            } else {
                mode = 0; // LIVE MODE
            }
        }
        if (getIntent().hasExtra("PAIRED_SONAR_DATA")) {
            currentlyConnectedSonar = (PairedSonarData) getIntent().getSerializableExtra("PAIRED_SONAR_DATA");
        }
        if (getIntent().hasExtra("IS_LANDSCAPE")) {
            isLandscape = getIntent().getBooleanExtra("IS_LANDSCAPE", false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(FindFishActivity.this, "Find Fish Screen");
        // Bluetooth is not enabled
        if (mode == 0) {
            // Live mode cannot run with Bluetooth turned off, so the screen closes with a toast;
            // onResume repeats the check for when the user turns it off while the screen is in the
            // background.
            if (!bluetoothAdapter.isEnabled()) {

                NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.bluetooth_is_disabled), Toast.LENGTH_LONG);
                FindFishActivity.this.finish();
                FindFishActivity.this.overridePendingTransition(0, android.R.anim.fade_out);
            }
        }
    }

    /**
     * Reads the current display rotation, returning true for 90 and 270 degrees, whatever the
     * IS_LANDSCAPE extra said.
     */
    public boolean isLandscape() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return true;
            default:
                return false;
        }
    }

    @Override
    public synchronized void onResume() {
        // App-wide data is checked, and reset when needed, before anything below reads
        // AppInstanceData.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(FindFishActivity.this);
        AppInstanceData.isAppInForeground = true;
        super.onResume();

        // A new in-app broadcast receiver is created on each resume and removed in onPause, so
        // dialog and settings results are only handled while this screen is in front.
        this.registerReceiver();

        scanPanel.resume();
        rulerPanel.resume();

        IntentFilter connected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disconnectRequested = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter disconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        registerReceiver(bluetoothDeviceBroadcastReceiver, connected);
        registerReceiver(bluetoothDeviceBroadcastReceiver, disconnectRequested);
        registerReceiver(bluetoothDeviceBroadcastReceiver, disconnected);
        // Records the registration so that onPause and onDestroy unregister the device receiver
        // only once.
        isDeviceReceiverRegistered = true;


        if (isFishView != AppInstanceData.isFishViewOn) {
            isFishView = AppInstanceData.isFishViewOn;
        }

        // Fish view may have been toggled elsewhere, so the panel is cleared and redrawn after
        // resyncing the flag.
        scanPanel.resetScanPanel();
        scanPanel.allowScreenUpdate = true;

        // The background bitmap is shared through AppInstanceData and built only when missing;
        // onDestroy recycles it and sets it to null so the next resume rebuilds it.
        if (AppInstanceData.sonarBackgroundImage == null) {
            BitmapFactory.Options dimensions = new BitmapFactory.Options();
            dimensions.inJustDecodeBounds = true;
            Bitmap mybitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sonar_background, dimensions);
            mybitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sonar_background);

            // Scales the background to a square whose side is the longer screen side, so it covers
            // the panel in either orientation; for example a 1080x2160 screen gets a 2160x2160
            // bitmap.
            int size = this.screenHeight;
            if (this.screenWidth > this.screenHeight) {
                size = this.screenWidth;
            }
            mybitmap = Bitmap.createScaledBitmap(mybitmap, size, size, true);
            if (mybitmap == null) {
                Log.d(TAG, "findFishActivity background is NULL");
            }
            AppInstanceData.sonarBackgroundImage = mybitmap;
        }
        // Requests the orientation fixed by the IS_LANDSCAPE extra and then shows or hides the
        // noise hider to match fish view.
        this.setInitialOrientation();
        this.setNoiseHiderVisibility();

        if (mode == 0) {
            if (!bluetoothAdapter.isEnabled()) {

                NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.bluetooth_is_disabled), Toast.LENGTH_LONG);
                FindFishActivity.this.finish();
                FindFishActivity.this.overridePendingTransition(0, android.R.anim.fade_out);
            }
        }
    }

    @Override
    public synchronized void onPause() {
        // App data is saved before the foreground flag is cleared and the receivers are removed.
        NewCommonFunctions.saveAppInstanceData(FindFishActivity.this);
        AppInstanceData.isAppInForeground = false;

        super.onPause();

        // Removing the in-app receiver here means dialog results broadcast while paused are not
        // handled.
        this.unregisterReceiver();
        if (isDeviceReceiverRegistered) {
            FindFishActivity.this.unregisterReceiver(bluetoothDeviceBroadcastReceiver);
            isDeviceReceiverRegistered = false;
        }

        scanPanel.pause();
        rulerPanel.pause();

        // Stops any running location request; clearing the flag again lets the next resume start a
        // new request.
        this.stopUpdatingLocation();
        this.isBusyGettingLocation = false;

        // Hides the spinner of an interrupted pin request, since its result will not arrive.
        dropPinProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both receivers are null-checked because onCreate may have finished early, before
        // creating them, when the device has no Bluetooth.
        if (bluetoothBroadcastReceiver != null) {
            FindFishActivity.this.unregisterReceiver(bluetoothBroadcastReceiver);
        }
        if (bluetoothDeviceBroadcastReceiver != null && isDeviceReceiverRegistered) {
            FindFishActivity.this.unregisterReceiver(bluetoothDeviceBroadcastReceiver);
            isDeviceReceiverRegistered = false;
        }

        // The background bitmap is shared, so it is recycled here and the field set to null, which
        // forces the next onResume to rebuild it.
        if (AppInstanceData.sonarBackgroundImage != null) {
            AppInstanceData.sonarBackgroundImage.recycle();
            AppInstanceData.sonarBackgroundImage = null;
        }
    }

    /**
     * Listens on the app's private broadcast action and sends every message that carries a
     * broadcastAction extra to performBroadcastAction; messages without that extra are ignored.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastAction = intent.getStringExtra("broadcastAction");
                if (broadcastAction != null) {
                    FindFishActivity.this.performBroadcastAction(context, intent, broadcastAction);
                }
            }
        };
        // Registered as not exported, so only broadcasts from inside this app reach it.
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Must only run after registerReceiver, which creates mReceiver; onResume and onPause keep the
     * two calls paired.
     */
    private void unregisterReceiver() {
        FindFishActivity.this.unregisterReceiver(mReceiver);
    }

    /**
     * Records whether Bluetooth is off in AppInstanceData. When the adapter turns off in live mode
     * the screen finishes with a toast; history mode keeps running, and the other states are only
     * logged.
     */
    private void updateWithNewBluetoothState(int state) {
        Log.d(TAG, "state " + state);
        switch (state) {
            case BluetoothAdapter.STATE_OFF: {
                AppInstanceData.bluetoothDisabled = true;
                if (mode == 0) {

                    FindFishActivity.this.finish();
                    NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.bluetooth_is_disabled), Toast.LENGTH_LONG);
                }
            }
            break;
            case BluetoothAdapter.STATE_DISCONNECTING:
                Log.d(TAG, "STATE_DISCONNECTING");
                break;
            case BluetoothAdapter.STATE_ON:
                AppInstanceData.bluetoothDisabled = false;
                break;
            case BluetoothAdapter.STATE_CONNECTED:
                Log.d(TAG, "STATE_CONNECTED");
                break;
            case BluetoothAdapter.STATE_DISCONNECTED:
                Log.d(TAG, "STATE_DISCONNECTED");
                break;
        }
    }

    /**
     * Locks the screen to plain portrait or landscape according to the launch extra.
     */
    private void setInitialOrientation() {
        if (isLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Locks the activity to its current orientation, including the reversed variants. The
     * configuration gives portrait or landscape and the display rotation gives the direction; for
     * example, portrait at ROTATION_180 gives reverse portrait, and landscape at ROTATION_270
     * gives reverse landscape. Any other configuration value falls back to plain landscape.
     */
    public void lockOrientation(Activity activity) {

        Display display = ((WindowManager) activity.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
        }
        activity.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Runs the reset 500 ms later so the scan panel's surface already has its new size when its
     * parameters and cache canvas are rebuilt. The panel offset is reset, so currentScrollOffset
     * goes back to 0 to stay in step with it.
     */
    private void waitAndRunOrientationReset() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanPanel.allowScreenUpdate = false;
                scanPanel.updateSurfaceParameters();
                currentScrollOffset = 0;
                scanPanel.resetCacheCanvas();
                scanPanel.resetForOrientationChange();
                updateScrollerVisibility();
            }
        }, 500);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The activity handles orientation changes itself here, so the panels are rebuilt in place
        // rather than by recreating the activity.
        waitAndRunOrientationReset();
    }

    /**
     * Looks up every view and attaches the button handlers; fields used later by onResume, the
     * loader and the broadcast handler stay null until this runs.
     */
    private void createControlReferences() {

        findFishOnOffRelativeLayout = (RelativeLayout) findViewById(R.id.findFishOnOffRelativeLayout);
        findFishScanLinearLayout = (LinearLayout) findViewById(R.id.findFishScanLinearLayout);
        findFishRulerLinearLayout = (LinearLayout) findViewById(R.id.findFishRulerLinearLayout);
        depthValueTextView = (TextView) findViewById(R.id.depthValueTextView);
        waterTemperatureValueTextView = (TextView) findViewById(R.id.waterTemperatureValueTextView);
        findFishBatteryPercentageTextView = (TextView) findViewById(R.id.findFishBatteryPercentageTextView);
        findFishSettingsImageView = (ImageView) findViewById(R.id.findFishSettingsImageView);
        findFishSettingsImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                FindFishActivity.this.didPressSettings();
                return false;
            }
        });


        findFishSonarOnOffSwitchImageView = (ImageView) findViewById(R.id.findFishSonarOnOffSwitchImageView);
        findFishSonarOnOffSwitchImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                FindFishActivity.this.didPressOnOffSwitch();
                return false;
            }
        });
        takePhotoLinearLayout = (LinearLayout) findViewById(R.id.takePhotoLinearLayout);
        takePhotoLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FindFishActivity.this.takePhoto();

            }
        });
        takePhotoProgressBar = (ProgressBar) findViewById(R.id.takePhotoProgressBar);

        dropPinLinearLayout = (LinearLayout) findViewById(R.id.dropPinLinearLayout);
        dropPinLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FindFishActivity.this.didPressDropPin();

            }
        });
        dropPinProgressBar = (ProgressBar) findViewById(R.id.dropPinProgressBar);

        loadingProgressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);

        sonarScrollerLayout = (LinearLayout) findViewById(R.id.sonarScrollerLayout);
        scrollLeftImageView = (ImageView) findViewById(R.id.scrollLeftImageView);
        scrollLeftImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                FindFishActivity.this.didPressScrollLeft();
                return false;
            }
        });
        scrollRightImageView = (ImageView) findViewById(R.id.scrollRightImageView);
        scrollRightImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                FindFishActivity.this.didPressScrollRight();
                return false;
            }
        });
        leftTimestampTextView = (TextView) findViewById(R.id.leftTimestampTextView);
        rightTimestampTextView = (TextView) findViewById(R.id.rightTimestampTextView);

        historyTimestampRelativeLayout = (RelativeLayout) findViewById(R.id.historyTimestampRelativeLayout);
        // The timestamp bar, showing the dates of the page on screen, is visible only in history
        // mode.
        if (mode == 1) {
            historyTimestampRelativeLayout.setVisibility(View.VISIBLE);
        }
        noiseHiderLinearLayout = (LinearLayout) findViewById(R.id.noiseHiderLinearLayout);
    }

    /**
     * In fish view the noise hider overlay is hidden, and it is shown otherwise.
     */
    private void setNoiseHiderVisibility() {
        if (isFishView) {

            noiseHiderLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            noiseHiderLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setScrollerLayoutVisibility(boolean shouldShow) {
        if (shouldShow) {
            sonarScrollerLayout.setVisibility(View.VISIBLE);
        } else {
            sonarScrollerLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Moves the history view one step, at most 100 columns, toward the newer end of the list. If
     * the panel holds more than half a screen width of columns it first pans inside the loaded
     * data; once that pan reaches 0 it reloads a page with a smaller offset. For example, with
     * 2000 names, a width of 1080 and a page at offset 300 (currentStartIndex 1160), remaining is
     * 300 and the new offset is 200; at offset 0 remaining is 0 and the end toast shows.
     */
    private void didPressScrollLeft() {

        // A page load is running while the loading bar is visible, so presses are ignored until it
        // finishes.
        if (loadingProgressBar != null && loadingProgressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        int increment = 100;

        int halfScreen = screenWidth / 2;

        int sonarListSize = sonarData.syncedV2SonarData.size();
        // The scroll buttons are only reached in history mode, where sonarRawDataList comes from
        // the launch extras.
        int rawDataSize = sonarRawDataList.size();

        if (sonarListSize > halfScreen) {

            if (currentScrollOffset > 0) {
                if (currentScrollOffset < increment) {
                    increment = currentScrollOffset;
                }
                // An in-panel step moves the local offset and the panel's dataStartOffset by the
                // same amount, then redraws.
                currentScrollOffset -= increment;

                scanPanel.resetScanPanel();
                scanPanel.dataStartOffset -= increment;
                scanPanel.allowScreenUpdate = true;
            } else {
                int halfScreenWidth = screenWidth / 2;

                // Because currentStartIndex = rawDataSize - screenWidth/2 - offset, this works out
                // to the current page offset, which is how far the page can still move toward the
                // newest scans.
                int remaining = rawDataSize - currentStartIndex - halfScreenWidth;

                if (remaining < increment) {
                    increment = remaining;
                }
                if (increment > 0) {
                    // delta go FORWARD
                    loadScansFromSonarRawDataStore(rawDataSize - halfScreenWidth - currentStartIndex - increment);
                } else {
                    NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.reached_the_end), Toast.LENGTH_SHORT);
                }
            }
        } else {

            int halfScreenWidth = screenWidth / 2;

            int remaining = rawDataSize - currentStartIndex - halfScreenWidth;

            if (remaining < increment) {
                increment = remaining;
            }
            if (increment > 0) {
                // delta go FORWARD
                loadScansFromSonarRawDataStore(rawDataSize - halfScreenWidth - currentStartIndex - increment);
            } else {
                NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.reached_the_end), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Moves the history view one step, at most 100 columns, toward the older start of the list: it
     * pans inside the loaded data while columns remain, then reloads with a larger offset. The
     * step is capped by currentStartIndex so the new page does not start before index 0. For
     * example, at offset 300 with 2000 names and a width of 1080, currentStartIndex is 1160 and
     * the new offset is 400. If the page was clamped, currentStartIndex is negative, the capped
     * step is not positive, and the end toast shows.
     */
    private void didPressScrollRight() {
        if (loadingProgressBar != null && loadingProgressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        int increment = 100;

        int halfScreen = screenWidth / 2;

        int sonarListSize = sonarData.syncedV2SonarData.size();

        int rawDataSize = sonarRawDataList.size();

        if (sonarListSize > halfScreen) {

            // Columns still hidden past the visible half screen. For example, 800 loaded columns
            // with a half screen of 540 and offset 0 leave 260, so the first press pans 100.
            int remaining = sonarListSize - halfScreen - currentScrollOffset;

            if (remaining > 0) {
                if (remaining < increment) {
                    increment = remaining;
                }
                currentScrollOffset += increment;
                scanPanel.resetScanPanel();
                scanPanel.dataStartOffset += increment;
                scanPanel.allowScreenUpdate = true;
            } else {

                if (currentStartIndex < increment) {
                    increment = currentStartIndex;
                }

                if (increment > 0) {
                    // delta go FORWARD
                    loadScansFromSonarRawDataStore(rawDataSize - (screenWidth / 2) - currentStartIndex + increment);

                } else {
                    NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.reached_the_end), Toast.LENGTH_SHORT);
                }
            }
        } else {
            if (currentStartIndex < increment) {
                increment = currentStartIndex;
            }

            if (increment > 0) {
                // delta go FORWARD
                loadScansFromSonarRawDataStore(rawDataSize - (screenWidth / 2) - currentStartIndex + increment);
            } else {
                NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.reached_the_end), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * The progress bar doubles as a busy flag: a capture starts only when it is INVISIBLE, and the
     * task sets it back in onPostExecute.
     */
    private void takePhoto() {
        if (scanPanel != null && takePhotoProgressBar.getVisibility() == View.INVISIBLE) {
            takePhotoProgressBar.setVisibility(View.VISIBLE);
            new CopyCanvasAndSaveAsScanImage().execute();
        }
    }

    /**
     * Appends one comma-separated line to depth_data.txt in the sonar depth cache directory, for
     * example date,<date>,depth(m),3.2,temp(C),14.5, with lat and lon added when askForLocation is
     * set and a location has already arrived. A write failure is only printed, and the caller is
     * not told.
     */
    public void saveDepthToFile(float depthValueToSave, float temperatureValueToSave, boolean askForLocation) {

        // The app timestamp is cast to long and divided by 1000 before formatting.
        String dateString = NewCommonFunctions.getDateStringFromTimestamp((long) CommonFunctions.getUnixTimestamp() / 1000);

        String stringToSave = "date," + dateString + ",depth(m)," + depthValueToSave + ",temp(C)," + temperatureValueToSave + "\n"; // add newline character

        if (askForLocation && currentLocation != null) {
            stringToSave = "date," + dateString + ",depth(m)," + depthValueToSave + ",temp(C)," + temperatureValueToSave + ",lat," + currentLocation.latitude + ",lon," + currentLocation.longitude + "\n"; // add newline character

        }
        String fileName = "depth_data.txt";

        try {
            File gpxfile = new File(NewCommonFunctions.getSonarDepthDataStoreCacheDir(this), fileName);
            if (!gpxfile.exists()) {
                Log.d(TAG, "createNewFile");
                gpxfile.createNewFile();
            }
            // Opened in append mode so each call adds a line and earlier readings are kept.
            FileWriter writer = new FileWriter(gpxfile, true);

            writer.append(stringToSave);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the coming location request as a depth-log request, so its result only updates
     * currentLocation and shows no pin dialog.
     */
    public void getLocationForSaving() {
        isLocationForSaving = true;
        NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.searching_for_your_location), Toast.LENGTH_LONG);
        getMyCurrentLocation();
    }

    /**
     * Dropping a pin needs a logged-in user; otherwise only an alert appears. When logged in, the
     * flow continues in the LOCATION_SERVICES branch of performBroadcastAction once a location
     * arrives.
     */
    private void didPressDropPin() {
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {


            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), this, "FindFishActivity");
            return;
        }

        NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.searching_for_your_location), Toast.LENGTH_LONG);
        getMyCurrentLocation();
    }

    /**
     * Saves the pin through the shared database helper, then nulls all four image slots so the
     * model keeps no bitmap references after the save; SaveNewPin recycles the bitmap it attached.
     */
    private boolean saveNewPinToDatabse(PinInfoModel pinInfoModelForSaving) {
        boolean didSavePin = AppInstanceData.myFhDbHelper.addOrUpdatePin(pinInfoModelForSaving, 0, false, false);

        pinInfoModelForSaving.setPinImage1(null);
        pinInfoModelForSaving.setPinImage2(null);
        pinInfoModelForSaving.setPinImage3(null);
        pinInfoModelForSaving.setPinImage4(null);
        return didSavePin;
    }

    /**
     * Updates the switch image to match onOffButtonIsOn; the caller must set the field first and
     * call this on the UI thread.
     */
    public void updateOnOffButton() {

        if (onOffButtonIsOn) {
            findFishSonarOnOffSwitchImageView.setImageDrawable(getResources().getDrawable(R.drawable.switch_on_118x67));
        } else {
            findFishSonarOnOffSwitchImageView.setImageDrawable(getResources().getDrawable(R.drawable.switch_off_114x66));

        }
    }

    /**
     * Removes the settings fragment and makes the ruler visible and redrawn again, since
     * didPressSettings hides it while settings are open.
     */
    private void dismissSonarGlobalSettingsFragments() {

        if (sonarGlobalSettingsFragment != null) {
            sonarGlobalSettingsFragment.removeFragment();
            sonarGlobalSettingsFragment = null;
        }

        if (rulerPanel != null) {
            rulerPanel.hideRuler = false;
            rulerPanel.allowScreenUpdate = true;
        }


    }

    /**
     * Back closes overlays in a fixed order: the sound chooser first, then the settings fragment,
     * which saves before hiding. The next press after that is consumed by the flag, and only then
     * does Back leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (sonarSoundChooserFragment != null) {
            this.dismissSonarSoundChooserFragment();
            return;
        }

        if (sonarGlobalSettingsFragment != null) {
            didJustExitSonarGlobalSettings = true;
            // saveAndHide will dismiss the fragment eventually
            sonarGlobalSettingsFragment.saveAndHide();
            return;
        }

        if (didJustExitSonarGlobalSettings) {
            didJustExitSonarGlobalSettings = false;
            return;
        }

        super.onBackPressed();
    }

    /**
     * Any existing settings fragment is removed first, so the null check below always passes and a
     * fresh fragment is added each time. The ruler is hidden while settings cover the panel.
     */
    private void didPressSettings() {
        this.dismissSonarGlobalSettingsFragments();
        if (rulerPanel != null) {
            rulerPanel.hideRuler = true;
            rulerPanel.allowScreenUpdate = true;
        }

        if (sonarGlobalSettingsFragment == null) {
            sonarGlobalSettingsFragment = new SonarGlobalSettingsFragment();
            // The fragment holds a direct reference to this activity in addition to the broadcasts
            // it sends.
            sonarGlobalSettingsFragment.callingActivity = this;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.findFishMainRelativeLayout, sonarGlobalSettingsFragment);
            ft.commit();


        }
    }

    /**
     * The left button is metric and the right is imperial; the choice comes back as an
     * ALERT_FRAGMENT_RESULT broadcast with this calling-entity tag.
     */
    public void launchWeightMeasureDialog() {
        weightMeasureFloatingFragment = DialogUtils.customFloatingFragment(R.id.findFishMainRelativeLayout, 50, this.getString(R.string.weight_and_measures), this.getString(R.string.choose_your_measurement_type), this.getString(R.string.metric), this.getString(R.string.imperial), this, "FindFishActivity_WEIGHT_MEASURE_RESULT");
    }

    /**
     * Writes 1 or 0 for the isMetric setting and then reads the stored value back, so
     * AppInstanceData.isMetric ends up matching the database rather than the argument: only a
     * stored 1 counts as metric.
     */
    private void updateDbForMetric(boolean newIsMetric) {
        ContentValues cv = new ContentValues();
        cv.put("setting_name", "isMetric");
        if (newIsMetric) {
            cv.put("setting_value", 1);
        } else {
            cv.put("setting_value", 0);

        }

        AppInstanceData.myFhDbHelper.updateDatabase("t_settings", "setting_name='isMetric'", cv);

        Integer fromDB = AppInstanceData.myFhDbHelper.getIntFromDatabase("t_settings", "setting_name='isMetric'", 2);

        AppInstanceData.isMetric = fromDB.equals(1);
    }

    /**
     * Handles every in-app broadcast while the screen is in front. Dialog results are routed by
     * the CALLING_ENTITY tag given when the dialog was created, and the other branches handle
     * kernel toasts, location results, notifications and settings changes. Extras such as
     * CALLING_ENTITY, RESULT and mapType are expected to be present for their actions.
     */
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
        if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
            if (intent.getStringExtra("CALLING_ENTITY").equals("FindFishActivity")) {
                String RESULT = intent.getStringExtra("RESULT");

                if (RESULT.equals("OK")) {
                    this.dismissAlertFloatingFragment();
                } else if (RESULT.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    this.dismissAlertFloatingFragment();

                }
            } else if (intent.getStringExtra("CALLING_ENTITY").equals("FindFishActivityYES_NO_ADD_IMAGE_TO_PIN")) {
                String RESULT = intent.getStringExtra("RESULT");

                if (RESULT.equals("YES")) {
                    this.dismissYesNoAddImageToPinFloatingFragment();


                    // The pin is saved with the location captured now, so a later location update
                    // does not change the pin being written.
                    new SaveNewPin(true, currentLocation).execute();

                } else if (RESULT.equals("NO")) {

                    this.dismissYesNoAddImageToPinFloatingFragment();
                    new SaveNewPin(false, currentLocation).execute();
                } else if (RESULT.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    this.dismissYesNoAddImageToPinFloatingFragment();

                }
            } else if (intent.getStringExtra("CALLING_ENTITY").equals("FindFishActivityYES_NO_EDIT_PIN")) {
                String RESULT = intent.getStringExtra("RESULT");

                if (RESULT.equals("YES")) {
                    this.dismissYesNoEditPinFloatingFragment();
                    launchEditPinActivity();
                } else if (RESULT.equals("NO")) {

                    this.dismissYesNoEditPinFloatingFragment();
                    // Declining to edit, or dismissing the dialog, asks the uploader to send pins
                    // at once; choosing to edit leads to the editor instead.
                    MasterUploaderServices.requestPinUpload(getApplicationContext());
                } else if (RESULT.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    this.dismissYesNoEditPinFloatingFragment();
                    MasterUploaderServices.requestPinUpload(getApplicationContext());
                }
            } else if (intent.getStringExtra("CALLING_ENTITY").equals("FindFishActivity_WEIGHT_MEASURE_RESULT")) {
                String RESULT = intent.getStringExtra("RESULT");
                // LEFT is the metric button and RIGHT the imperial one. Both redraw the panels and
                // refresh the value shown in settings when settings are open.
                if (RESULT.equals("LEFT")) {
                    this.dismissWeightMeasureFloatingFragment();
                    AppInstanceData.isMetric = true;
                    this.updateDbForMetric(true);
                    rulerPanel.allowScreenUpdate = true;
                    scanPanel.allowScreenUpdate = true;
                    if (sonarGlobalSettingsFragment != null) {
                        sonarGlobalSettingsFragment.updateWeightMeasureValue();
                    }
                } else if (RESULT.equals("RIGHT")) {
                    this.dismissWeightMeasureFloatingFragment();
                    AppInstanceData.isMetric = false;
                    this.updateDbForMetric(false);
                    rulerPanel.allowScreenUpdate = true;
                    scanPanel.allowScreenUpdate = true;
                    if (sonarGlobalSettingsFragment != null) {
                        sonarGlobalSettingsFragment.updateWeightMeasureValue();
                    }

                } else if (RESULT.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    this.dismissWeightMeasureFloatingFragment();

                }
            }
        } else if (broadcastAction.equals("SONAR_KERNEL")) {

            if (intent.hasExtra("SHOW_LONG_TOAST")) {

                double currentTimeStamp = NewCommonFunctions.getUnixTimestampInSeconds();

                // Kernel toasts are limited to one every 5 seconds; messages arriving sooner are
                // dropped, not queued.
                if (currentTimeStamp - previousToastTimestamp > 5) {
                    NewCommonFunctions.showCenterToast(getApplicationContext(), intent.getStringExtra("SHOW_LONG_TOAST"), Toast.LENGTH_LONG);
                    previousToastTimestamp = currentTimeStamp;
                }
            }
        } else if (broadcastAction.equals("LOCATION_SERVICES")) {

            if (intent.getStringExtra("mapType").equals("MY_CURRENT_LOCATION")) {
                // A GPS timeout ends both kinds of request: the busy and depth-log flags are
                // cleared so the next press can try again.
                if (intent.getStringExtra("RESULT").equals("LOCATION_UPDATE_TIMEOUT")) {

                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.the_gps_timed_out_while_searching_for_you), this, "FindFishActivity");

                    dropPinProgressBar.setVisibility(View.INVISIBLE);
                    isBusyGettingLocation = false;
                    isLocationForSaving = false;


                } else if (intent.getStringExtra("RESULT").equals("LOCATION_UPDATE")) {
                    float lat;
                    float lon;

                    // Latitude and longitude arrive as strings and are parsed as floats before
                    // building the LatLng.
                    lat = Float.parseFloat(intent.getStringExtra("lat"));
                    lon = Float.parseFloat(intent.getStringExtra("lon"));
                    currentLocation = new LatLng(lat, lon);

                    // A depth-log request only stores the location; a pin request goes on to ask
                    // whether a sonar image should be attached.
                    if (isLocationForSaving) {
                        Log.d(TAG, "GOT LOCATION FOR SAVING");
                        isLocationForSaving = false;
                    } else {

                        this.dismissYesNoAddImageToPinFloatingFragment();

                        yesNoAddImageToPinFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.findFishMainRelativeLayout, 50, getString(R.string.found_you), getString(R.string.add_sonar_image_to_your_pin_question_mark), this, "FindFishActivityYES_NO_ADD_IMAGE_TO_PIN");
                        dropPinProgressBar.setVisibility(View.INVISIBLE);

                    }
                    isBusyGettingLocation = false;
                }
            }
        } else if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            this.dismissAlertFloatingFragment();

            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishMainRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, "FindFishActivity");

        } else if (broadcastAction.equals("SONAR_GLOBAL_SETTINGS_FRAGMENT")) {
            if (intent.hasExtra("SET_NEW_RANGE_SCALE")) {

                // Stores the new range, with pulse scale 3 when no pulse extra is given, then
                // reads the shared range index back for the ruler.
                NewCommonFunctions.setNewRangeScaleInDatabase(intent.getIntExtra("SET_NEW_RANGE_SCALE", 0), intent.getIntExtra("SET_NEW_PULSE_SCALE", 3));

                rulerPanel.setNewRangeIndex(AppInstanceData.sonarRangeIndex);

                rulerPanel.allowScreenUpdate = true;


                if (intent.hasExtra("DISMISS_GLOBAL_SETTINGS_FRAGMENT")) {

                    dismissSonarGlobalSettingsFragments();
                }
                if (intent.hasExtra("SHOW_LONG_TOAST")) {

                    NewCommonFunctions.showCenterToast(getApplicationContext(), intent.getStringExtra("SHOW_LONG_TOAST"), Toast.LENGTH_LONG);
                }

            } else if (intent.hasExtra("SET_AUTORANGE")) {

            } else {
                if (intent.hasExtra("SAVE")) {
                    this.dismissSonarGlobalSettingsFragments();

                } else if (intent.hasExtra("CHOOSE_WEIGHT_MEASURE")) {

                    // Returns early so that opening the units dialog does not reset or redraw the
                    // scan panel.
                    this.launchWeightMeasureDialog();
                    return;
                }
            }
            // Every other settings message, including a save, ends by resyncing fish view and
            // redrawing the scan panel with the matching noise hider state.
            if (isFishView != AppInstanceData.isFishViewOn) {
                isFishView = AppInstanceData.isFishViewOn;
            }
            scanPanel.resetScanPanel();
            scanPanel.allowScreenUpdate = true;
            this.setNoiseHiderVisibility();

        }
    }

    /**
     * Opens the pin editor for the pin just saved; it relies on SaveNewPin having filled
     * pinInfoModelForDroppedPin, and the result is handled in onActivityResult.
     */
    private void launchEditPinActivity() {
        Log.d(TAG, "launchEditPinActivity");
        Intent editPinIntent = new Intent(this, EditPinActivity.class);
        editPinIntent.putExtra("PK_MY_PINS", pinInfoModelForDroppedPin.getPkMyPins());
        editPinIntent.putExtra("IS_UPDATED_SONAR_PIN", true);
        startActivityForResult(editPinIntent, Constants.EDIT_PIN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.EDIT_PIN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Only a successful edit shows an alert; a cancelled edit shows nothing.
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishMainRelativeLayout, 50, this.getResources().getString(R.string.success), this.getResources().getString(R.string.your_pin_has_been_successfully_saved), this, "FindFishActivity");
            }
        }
    }

    /**
     * Builds and saves a sonar pin off the UI thread, optionally with an image of the scan and
     * ruler panels combined. The result decides whether the edit-pin question or an error alert is
     * shown.
     */
    private class SaveNewPin extends AsyncTask<Boolean, Void, Boolean> {
        private boolean includeImage;
        /**
         * Location captured when the task is created, which may be null if no location has
         * arrived.
         */
        private LatLng location;

        public SaveNewPin(boolean tempIncludeImage, LatLng tempLocation) {
            includeImage = tempIncludeImage;
            location = tempLocation;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean didSavePin = false;
            if (includeImage) {
                // When either panel copy is null the task returns false without creating a pin
                // model, and onPostExecute shows the save error.
                Bitmap copyOfCurrentCanvasWithoutRuler = scanPanel.getCopyOfCanvas();

                if (copyOfCurrentCanvasWithoutRuler == null) {
                    return false;
                }
                Bitmap copyOfRulerCache = rulerPanel.getCopyOfCanvas();

                if (copyOfRulerCache == null) {
                    return false;
                }
                // The ruler copy is drawn over the scan copy so the saved image shows the depth
                // scale.
                Bitmap copyWithRuler = NewCommonFunctions.overlayTwoBitmaps(copyOfCurrentCanvasWithoutRuler, copyOfRulerCache);

                if (copyWithRuler != null) {

                    if (copyWithRuler != null) {
                        pinInfoModelForDroppedPin = new PinInfoModel();
                        pinInfoModelForDroppedPin.setUserInfo(AppInstanceData.myUserInfo);
                        pinInfoModelForDroppedPin.setPinType(6); // sonar pin
                        pinInfoModelForDroppedPin.setPkMyPins(-1);
                        pinInfoModelForDroppedPin.setPinLocationName("NEW SONAR LOCATION");
                        pinInfoModelForDroppedPin.setCreationTimestamp(NewCommonFunctions.getUnixTimestampAsString());
                        pinInfoModelForDroppedPin.setPinLocation(location);
                        pinInfoModelForDroppedPin.setPinImage1(copyWithRuler);
                        didSavePin = saveNewPinToDatabse(pinInfoModelForDroppedPin);
                    }

                    // The combined bitmap is recycled right after the save; saveNewPinToDatabse
                    // has already cleared the model's reference to it.
                    copyWithRuler.recycle();
                }

                copyOfRulerCache.recycle();
            } else {

                // Without an image the pin gets the same fields, with no image slot filled.
                pinInfoModelForDroppedPin = new PinInfoModel();
                pinInfoModelForDroppedPin.setUserInfo(AppInstanceData.myUserInfo);
                pinInfoModelForDroppedPin.setPinType(6); // sonar pin
                pinInfoModelForDroppedPin.setPkMyPins(-1);
                pinInfoModelForDroppedPin.setPinLocationName("NEW SONAR LOCATION");
                pinInfoModelForDroppedPin.setCreationTimestamp(NewCommonFunctions.getUnixTimestampAsString());
                pinInfoModelForDroppedPin.setPinLocation(location);
                didSavePin = saveNewPinToDatabse(pinInfoModelForDroppedPin);

            }

            return didSavePin;
        }

        @Override
        protected void onPostExecute(Boolean didSavePin) {
            super.onPostExecute(didSavePin);

            // On success the edit question replaces any open alert; its answer comes back under
            // the YES_NO_EDIT_PIN tag.
            if (didSavePin) {

                dismissAlertFloatingFragment();
                yesNoEditPinFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.findFishMainRelativeLayout, 50, getString(R.string.edit_pin), FindFishActivity.this.getString(R.string.your_new_pin_has_been_saved_would_you_like_to_edit_your_pin_now), FindFishActivity.this, "FindFishActivityYES_NO_EDIT_PIN");
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_save_your_pin), FindFishActivity.this, "FindFishActivity");

            }

        }
    }

    /**
     * Captures the scan panel with the ruler drawn over it and writes the image to a file on a
     * worker thread, then hides the capture spinner and reports success or failure in an alert.
     */
    private class CopyCanvasAndSaveAsScanImage extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean didSave = false;

            // A null copy from either panel ends the task with false, so the user sees the error
            // alert and the spinner is still hidden.
            Bitmap copyOfCurrentCanvasWithoutRuler = scanPanel.getCopyOfCanvas();

            if (copyOfCurrentCanvasWithoutRuler == null) {
                return false;
            }
            Bitmap copyOfRulerCache = rulerPanel.getCopyOfCanvas();

            if (copyOfRulerCache == null) {
                return false;
            }
            Bitmap copyWithRuler = NewCommonFunctions.overlayTwoBitmaps(copyOfCurrentCanvasWithoutRuler, copyOfRulerCache);

            if (copyWithRuler != null) {
                if (copyWithRuler != null) {
                    // Only a successful file write counts as saved; a failure is logged and
                    // reported by onPostExecute.
                    if (!NewCommonFunctions.writeSonarImageFile(copyWithRuler, getApplicationContext())) {
                        // error occurred
                        Log.e(TAG, "ERROR in writeSonarImageFile");
                    } else {
                        // no error
                        didSave = true;
                    }
                }
                // The combined bitmap is recycled once written.
                copyWithRuler.recycle();
            }
            return didSave;
        }

        @Override
        protected void onPostExecute(Boolean didSave) {
            takePhotoProgressBar.setVisibility(View.INVISIBLE);
            if (didSave) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishMainRelativeLayout, 50, getResources().getString(R.string.success), getResources().getString(R.string.your_sonar_scan_image_was_successfully_saved), FindFishActivity.this, "FindFishActivity");
            } else {

                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_save_your_sonar_scan_image), FindFishActivity.this, "FindFishActivity");

            }
        }
    }

    /**
     * Header views may only be changed on the UI thread, so the values are wrapped in an
     * UpdateHeaderInfo and posted there; processSavedTxData calls this from the loader thread.
     */
    public void updateHeaderInfoFromThread(float depth, float temperature, float batteryPercentage) {

        runOnUiThread(new UpdateHeaderInfo(depth, temperature, batteryPercentage));
    }

    public void dismissSonarSoundChooserFragment() {
        if (sonarSoundChooserFragment != null) {
            sonarSoundChooserFragment.removeFragment();
            sonarSoundChooserFragment = null;
        }
    }

    /**
     * Only one chooser is shown at a time; the current sound file name is passed in its arguments
     * so the chooser can start from it.
     */
    public void launchSonarSoundChooserFragment(String currentSoundFileName) {
        if (sonarSoundChooserFragment == null) {
            sonarSoundChooserFragment = new SonarSoundChooserFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Bundle args = new Bundle();
            args.putString("SOUND_FILE_NAME", currentSoundFileName);
            sonarSoundChooserFragment.setArguments(args);
            ft.add(R.id.findFishMainRelativeLayout, sonarSoundChooserFragment);
            ft.commit();
        }
    }

    /**
     * Passes the chosen sound to the settings fragment when it is open, then closes the chooser.
     */
    public void setNewChosenSound(String soundFileName) {
        if (sonarGlobalSettingsFragment != null) {
            sonarGlobalSettingsFragment.updateSoundFile(soundFileName);
        }
        this.dismissSonarSoundChooserFragment();

    }

    /**
     * Loads one page of history scans, screenWidth/2 names ending dataOffset names before the end
     * of the list, on a new thread, then refreshes the panels on the UI thread. For example, 2000
     * names, a width of 1080 and offset 300 give start 1160 and end 1700. If start is negative,
     * the page is clamped to the whole list, from 0 to its size. A null or empty list loads
     * nothing and leaves the spinner hidden.
     */
    private void loadScansFromSonarRawDataStore(int dataOffset) {
        if (sonarRawDataList != null && sonarRawDataList.size() > 0) {

            final int sonarRawDataListSize = sonarRawDataList.size();
            final int dataWidth = screenWidth / 2;

            // The visible spinner also blocks the scroll buttons until the UI-thread block below
            // hides it again.
            loadingProgressBar.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                public void run() {

                    int start = (sonarRawDataListSize - dataWidth) - dataOffset;

                    // Stored before clamping, so the scroll handlers can detect a page that
                    // already reaches index 0 from a negative value.
                    currentStartIndex = start;
                    int end = 0;
                    if (start < 0) {

                        start = 0;
                        end = sonarRawDataListSize;
                    } else {
                        end = sonarRawDataListSize - dataOffset;
                    }

                    // The page is copied out of the list before the scan bytes are read for those
                    // names.
                    final ArrayList<String> listToLoad = new ArrayList<String>(sonarRawDataList.subList(start, end));
                    ArrayList<byte[]> allTxData = NewCommonFunctions.getScanByteArrayListForNames(
                            getApplicationContext(), listToLoad);

                    // The old columns are cleared and the panel reset before replaying, so the
                    // panel shows only this page.
                    sonarData.clearSonarData();
                    scanPanel.resetScanPanel();
                    processSavedTxData(allTxData);

                    FindFishActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            loadingProgressBar.setVisibility(View.INVISIBLE);
                            scanPanel.allowScreenUpdate = true;
                            rulerPanel.allowScreenUpdate = true;
                            updateScrollerVisibility();
                            if (mode == 1) {
                                updateHistoryTimestamps(listToLoad);
                            }
                        }
                    });

                }
            }).start();

        }
    }

    /**
     * Fills the history timestamp labels from the numeric names of the loaded page, each parsed as
     * a number and divided by 1000 before formatting. An empty page clears both labels, and one
     * name fills the left label with the right one showing n/a. With more names, the left label
     * gets the last name's date and the right label gets the first name's date.
     */
    private void updateHistoryTimestamps(ArrayList<String> sonarFileStoreList) {
        if (sonarFileStoreList == null || sonarFileStoreList.size() <= 0) {
            leftTimestampTextView.setText("");
            rightTimestampTextView.setText("");
            return;
        }
        if (sonarFileStoreList.size() == 1) {

            long epochSeconds = Long.parseLong(sonarFileStoreList.get(0)) / 1000;

            String formattedDate = NewCommonFunctions.getDateStringFromTimestamp(epochSeconds);
            leftTimestampTextView.setText(formattedDate);
            rightTimestampTextView.setText(this.getResources().getString(R.string.na));
            return;
        }
        if (sonarFileStoreList.size() > 1) {
            long epochSecondsLeft = Long.parseLong(sonarFileStoreList.get(0)) / 1000;
            long epochSecondsRight = Long.parseLong(sonarFileStoreList.get(sonarFileStoreList.size() - 1)) / 1000;

            String formattedDateLeft = NewCommonFunctions.getDateStringFromTimestamp(epochSecondsLeft);

            String formattedDateRight = NewCommonFunctions.getDateStringFromTimestamp(epochSecondsRight);
            leftTimestampTextView.setText(formattedDateRight);
            rightTimestampTextView.setText(formattedDateLeft);
            return;
        }
    }

    /**
     * Shows the scroll buttons only when there is more history than one screen holds. halfScreen
     * is half the longer side; for example, on a 1080x2160 portrait screen it is 1080. With 900
     * names the buttons hide if the screen is not taller than wide, or if no more than 540 columns
     * are loaded.
     */
    private void updateScrollerVisibility() {

        int halfScreen = screenWidth / 2;

        if (screenHeight > screenWidth) {
            halfScreen = screenHeight / 2;
        }
        boolean shouldShowScroller = true;
        if (sonarRawDataList == null || sonarRawDataList.size() <= 0) {

            shouldShowScroller = false;
        } else if (sonarRawDataList.size() <= halfScreen && (screenHeight / 2 <= screenWidth / 2 || sonarData.syncedV2SonarData.size() <= screenWidth / 2)) {

            shouldShowScroller = false;
        }

        setScrollerLayoutVisibility(shouldShowScroller);
    }

    /**
     * Replays stored scan lines into SonarData on the loader thread: each line becomes a color
     * column and a depth value, and the last line also sets the header values and the range scale.
     * An empty list changes nothing.
     */
    private void processSavedTxData(ArrayList<byte[]> scanByteList) {

        if (scanByteList.size() > 0) {

            float lastDepth = 0;
            float temperatureCelsius = 0;
            float batteryPercentage = 0;
            float sonarBatteryVoltage;
            int depthCalculationsProcessed = 0;
            // Values from the last line processed are kept across iterations so the finally block
            // can publish them after the final line.
            int sonarRangeIndex = 0;

            for (int currentIndex = 0; currentIndex < scanByteList.size(); currentIndex++) {

                try {
                    int startIndex = 16;
                    byte[] scanLineData = scanByteList.get(currentIndex);
                    int endIndex = 16 + 1000;
                    int arrayLength = 1000;


                    int[] scalarData = new int[arrayLength];

                    int[] colorColumn = new int[1000];
                    colorColumn = new int[scalarData.length];
                    int[] colorMap = ColorMap.getColorMap();
                    int alteredIndex = 0;

                    // longer scan lines carry a larger header
                    if (scanLineData.length == 25 + arrayLength + 1) {
                        startIndex = 25;
                        endIndex = 25 + 1000;
                    }

                    int scalarDataIndex = 0;

                    for (alteredIndex = startIndex; alteredIndex < endIndex; alteredIndex++) {
                        scalarDataIndex = alteredIndex - startIndex;
                        // Masking with 0xFF turns each signed byte into 0 to 255, which is then
                        // used as an index into the color table.
                        scalarData[scalarDataIndex] = scanLineData[alteredIndex] & 0xFF;

                        colorColumn[scalarDataIndex] = colorMap[scalarData[scalarDataIndex]];
                    }
                    sonarData.checkAndAddIntColorColumn(colorColumn);

                    // The second byte of the line is its range index, which the scan panel and the
                    // depth calculation use for this line.
                    sonarRangeIndex = scanLineData[1] & 0xFF;
                    scanPanel.currentRangeScale = sonarRangeIndex;

                    // The running count of processed lines is passed into the depth calculation
                    // with the samples and range.
                    SonarDepthInfo sonarDepthInfo = sonarKernel.calculateDepth(scalarData, sonarRangeIndex, depthCalculationsProcessed);
                    lastDepth = sonarDepthInfo.depth;
                    sonarData.checkAndAddDepthValue(sonarDepthInfo);

                    depthCalculationsProcessed++;


                    // Temperature comes from bytes 3 and 4 and battery voltage from byte 5,
                    // converted by the kernel's helpers.
                    temperatureCelsius = (float) SonarKernelV2.convertRawTemperatureValues(scanLineData[3] & 0xFF, scanLineData[4] & 0xFF);
                    sonarBatteryVoltage = SonarKernelV2.convertRawBatteryValue(scanLineData[5] & 0xFF);


                    batteryPercentage = SonarKernelV2.getSonarBatteryLevel(sonarBatteryVoltage);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on the final index even if that line failed, so the header, range and
                    // redraw flags are always published once per page, using the last values that
                    // did parse.
                    if (currentIndex == scanByteList.size() - 1) {
                        updateHeaderInfoFromThread(lastDepth, temperatureCelsius, batteryPercentage);
                        scanPanel.allowScreenUpdate = true;
                        currentSonarRangeIndex = sonarRangeIndex;
                        rulerPanel.setNewRangeIndex(sonarRangeIndex);
                        rulerPanel.allowScreenUpdate = true;
                    }
                }
            }
        }
    }

    /**
     * Runnable posted to the UI thread to write depth, water temperature and battery into the
     * header, using the unit and visibility settings in AppInstanceData at the moment it runs.
     */
    public class UpdateHeaderInfo implements Runnable {
        private float depth;
        private float temperature;
        private float batteryPercentage;

        public UpdateHeaderInfo(float x, float y, float battery) {
            this.depth = x;
            this.temperature = y;
            this.batteryPercentage = battery;
        }

        public void run() {
            if (AppInstanceData.isDepthFinderOn) {

                // Depths under 2 meters show two decimals and deeper ones show one, for example
                // 1.5 gives 1.50m and 12.34 gives 12.3m. The feet branch tests the same meter
                // value before converting.
                if (AppInstanceData.isMetric) {

                    if (this.depth < 2) {
                        depthValueTextView.setText(String.format(Locale.ENGLISH, "%.2f", this.depth) + "m");
                    } else {
                        depthValueTextView.setText(String.format(Locale.ENGLISH, "%.1f", this.depth) + "m");
                    }
                } else {
                    float feetDepth = NewCommonFunctions.convertMetersToFeet(this.depth);
                    if (this.depth < 2) {
                        depthValueTextView.setText(String.format(Locale.ENGLISH, "%.2f", feetDepth) + "F");
                    } else {
                        depthValueTextView.setText(String.format(Locale.ENGLISH, "%.1f", feetDepth) + "F");
                    }
                }
            } else {

                depthValueTextView.setText(getResources().getString(R.string.na));
            }

            // Temperature is stored in Celsius and converted only for display when imperial units
            // are chosen.
            if (AppInstanceData.isMetric) {
                waterTemperatureValueTextView.setText(String.format(Locale.ENGLISH, "%.1f", temperature) + " C");
            } else {
                float fahrenheitTemperature = NewCommonFunctions.convertCelsuisToFahrenheit(temperature);
                waterTemperatureValueTextView.setText(String.format(Locale.ENGLISH, "%.1f", fahrenheitTemperature) + " F");
            }
            if (AppInstanceData.isBatteryLifeOn) {

                // The battery text turns red at 20 percent or less and is green above that.
                if (batteryPercentage > 20) {
                    findFishBatteryPercentageTextView.setTextColor(getResources().getColor(R.color.comment_green));
                } else {
                    findFishBatteryPercentageTextView.setTextColor(getResources().getColor(R.color.plain_red));
                }


                findFishBatteryPercentageTextView.setText(String.format(Locale.ENGLISH, "%.0f", batteryPercentage) + "%");
            } else {
                findFishBatteryPercentageTextView.setTextColor(getResources().getColor(R.color.comment_green));
                findFishBatteryPercentageTextView.setText(getResources().getString(R.string.na));
            }


        }
    }


}
