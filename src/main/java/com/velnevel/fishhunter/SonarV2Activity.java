/*
 * Runs the sonar start screen. The user picks a sonar family on a three-tab control, stored in
 * AppInstanceData.sonarVersionPicked as 0 for Bluetooth and 1 or 2 for the Wi-Fi families. The
 * screen then either lists bonded Bluetooth sonars plus a demo row, or shows a Wi-Fi option panel
 * whose buttons choose a viewing mode. Each path ends by starting FindFishV2Activity, or a history
 * screen, with extras built from shared fields such as isLandscapeMode, isIceFishingMode,
 * rangeIndex, powerIndex and connectionMode. onResume reads the Wi-Fi connection before
 * checkForDevices rebuilds the list, so isPcSonarOn and the device flags are current when the rows
 * are chosen. Bluetooth discovery, bonding and adapter state arrive through two receivers
 * registered in onCreate and unregistered in onDestroy, while child activities, permission prompts
 * and floating fragments report back through onActivityResult, onRequestPermissionsResult and
 * performBroadcastAction.
 */
package com.velnevel.fishhunter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velnevel.fishhunter.customViews.FishhunterSwitchButton;
import com.velnevel.fishhunter.customViews.SonarWebView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.AvailableSonarData;
import com.velnevel.fishhunter.data.BathymetricMapSession;
import com.velnevel.fishhunter.data.BottomMappingSession;
import com.velnevel.fishhunter.data.ConnectedSonarData;
import com.velnevel.fishhunter.data.PairedSonarData;
import com.velnevel.fishhunter.data.SonarHelpData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoadingFloatingFragment;
import com.velnevel.fishhunter.fragments.PairSonarFragment;
import com.velnevel.fishhunter.fragments.SonarGlobalSettingsFragmentV2;
import com.velnevel.fishhunter.fragments.SonarOptionsFragment;
import com.velnevel.fishhunter.fragments.SonarSoundChooserFragment;
import com.velnevel.fishhunter.fragments.StartSonarOptionsFragment;
import com.velnevel.fishhunter.interfaces.BaseV2Activity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.sonar.UdpKernel;
import com.velnevel.fishhunter.sonarV2.SonarFilterFunctions;
import com.velnevel.fishhunter.utils.AppsFlyerUtils;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.velnevel.fishhunter.v2.utils.GoogleAnalyticsHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Relies on BaseV2Activity for members used here but not declared here, such as
 * alertFloatingFragment, dismissAlertFloatingFragment, checkForValidConnection and
 * setMenuVisibility, and overrides its satellite switch hooks with empty bodies.
 */
public class SonarV2Activity extends BaseV2Activity {

    // DEFINES:
    private static final int REQUEST_FIND_FISH_ACTIVITY = 3102;
    /**
     * One request code serves both ways of opening BottomMappingHistoryActivity: the "my maps"
     * button and the prompt shown when the session limit is reached. onActivityResult handles both
     * the same way.
     */
    private static final int REQUEST_CODE_BOTTOM_MAPPING_HISTORY = 4101;
    /**
     * Pairs with REQUIRED_PERMISSIONS on the start-fishing path. onRequestPermissionsResult uses
     * this code to resume at showSonarOptions once every permission is granted.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 2000;
    /**
     * Pairs with REQUIRED_PERMISSIONS_BATHYMETRIC. The permission callback uses this code to call
     * startBathymetricMap again after a successful grant.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 8000;
    /**
     * The same tag is used when the start-options fragment is first added and when
     * onConfigurationChanged replaces it, so a rotation swaps the fragment in place instead of
     * stacking a second one.
     */
    private static final String TAG_START_SONAR_OPTIONS_FRAGMENT = "TAG_START_SONAR_OPTIONS_FRAGMENT";
    /**
     * Storage-only set, enough for opening bathymetric maps, which need no location.
     */
    private static final String[] REQUIRED_PERMISSIONS_BATHYMETRIC = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Live Wi-Fi sonar additionally needs fine location, so this set is a superset of the
     * bathymetric one.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    // user interface
    private TextView titleTextView, wifiTabTextView, bluetoothTabTextView, proTabTextView, sonarTitleTextView;
    /**
     * View fields are reassigned by createControlAndReferences each time a layout is inflated, so
     * none of them survives a rotation pointing at the old layout.
     */
    private ImageView historyImageView, landscapeModeImageView, iceFishingModeImageView, highSpeedImageView, medSpeedImageView, lowSpeedImageView, pairFishhunterImageView;
    private TextView highSpeedTextView, medSpeedTextView, lowSpeedTextView;
    private RelativeLayout bluetoothTabRelativeLayout, wifiTabRelativeLayout, proTabRelativeLayout;
    private RelativeLayout switchDeviceButtonRelativeLayout, switchDeviceRelativeLayout, switchDeviceSwitchNowButtonRelativeLayout, switchDeviceCancelButtonRelativeLayout;
    private ListView pairedSonarsListView, helpListView;
    private LinearLayout landscapeModeLinearLayout, iceFishingModeLinearLayout, helpVideoLinearLayout;
    private SonarWebView helpWebView;
    private ImageView helpDefaultImageView;
    private RelativeLayout historyRelativeLayout, sonarMainRelativeLayout, sonarMainWifiRelativeLayout, myBottomMapRelativeLayout, pairFishhunterRelativeLayout;
    private RelativeLayout myBathymetricMapRelativeLayout;
    private RelativeLayout wifiSonarOptionsRelativeLayout, wifiSonarOptionsTrollingViewRelativeLayout, wifiSonarOptionsBottomMappingRelativeLayout;
    private RelativeLayout wifiSonarOptionsIceFishingRelativeLayout, wifiSonarOptionsDirectionalViewRelativeLayout;
    private RelativeLayout wifiSonarOptionsBathymetricMapRelativeLayout;
    private RelativeLayout proSonarOptionsRelativeLayout, proSonarOptionsFishingViewRelativeLayout, proSonarOptionsBathymetricMapRelativeLayout, proSonarOptionsIceFishingRelativeLayout;
    private RelativeLayout sonarActivitySonarOptionsMainRelativeLayout;
    private ImageView sonarActivityChooseSonar3ImageView;
    private ImageView sonarActivityChooseSonar4ImageView, sonarActivityChooseSonar5ImageView;
    private ImageView sonarActivityControlImageView;

    /**
     * Filled in by ButterKnife.bind, not findViewById. It is therefore null until bind runs, which
     * is why both onCreate and onConfigurationChanged bind before createControlAndReferences
     * attaches its click listener.
     */
    @BindView(R.id.wifiSonarOptionsFishingRelativeLayout)
    protected RelativeLayout wifiSonarOptionsFishingRelativeLayout;

    private ProgressBar sonarHelpProgressBar;
    private EditText sonarTestDelayEditText, pcSonarDialogEditText;
    private Button pcSonarDialogOkButton, pcSonarDialogCancelButton;
    private RelativeLayout pcSonarDialogRelativeLayout;
    /**
     * Besides logging, this value is the fragment tag for the loading overlay and the
     * CALLING_ENTITY that alert results carry back into performBroadcastAction; the weight dialog
     * appends a suffix so its results can be told apart.
     */
    private String TAG = getClass().getSimpleName();

    // floating fragments
    private LoadingFloatingFragment loadingFragment;
    /**
     * Set by launchWeightMeasureDialog and cleared by dismissWeightMeasureFloatingFragment once a
     * LEFT, RIGHT or dismiss result arrives.
     */
    private AlertFloatingFragment weightMeasureFloatingFragment;

    // sonar
    private ArrayList<String> sonarDemoRawDataList;
    /**
     * Sent as IS_LANDSCAPE and IS_ICE_FISHING_MODE to FindFishV2Activity. Ice fishing always
     * forces landscape, and the landscape toggle is ignored while ice fishing is on.
     */
    private boolean isLandscapeMode, isIceFishingMode;
    /**
     * These three public values are not assigned anywhere in this class. startFindFishV2Activity
     * only reads them, sending the transducer count for the first Wi-Fi family and the transducer
     * index and frequency flag for every live Wi-Fi launch.
     */
    public int numOfTransducer;
    public boolean isHighFrequency;

    public int whichTransducer;
    // help
    private SonarActivity.SonarHelpDataAdapter sonarHelpDataAdapter;
    /**
     * mustAlertForNewPairing is raised by decodeExtras and consumed once by onResume.
     * didJustLaunch lets the first web-view size change load the help list, and only that one.
     */
    private boolean mustAlertForNewPairing, didJustLaunch;
    /**
     * Orientation at the last inflate. Bottom contour, bottom mapping and fishing modes copy it
     * into isLandscapeMode, while the other modes force landscape.
     */
    private int currentOrientation;
    //Bluetooth Last Paired Sonar Data
    private String fishhunter50MacAddress;
    /**
     * Replaced by updatePairedSonars on every rebuild. The list click handler indexes into its
     * current list, so row positions must match the order in which updateSonarAvailabilityStatus
     * appends entries.
     */
    private PairedSonarAdapter pairedSonarAdapter;
    /**
     * Scratch values reused while building the paired list. A MAC of "0" marks the synthetic demo
     * and PC rows, which have no real device behind them.
     */
    private String fishHunterSonarId = "";
    private String fishHunterSonarMacAddress = "";
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice deviceToPair;
    private String deviceToPairName, deviceToPairAddress;
    /**
     * isDemoModeOn decides whether an option panel button plays recorded demo data or connects
     * live. Start Demo sets it and Start Fishing clears it, so both paths share the same panels.
     * showDemoMode is never reassigned here, so a demo row is always appended.
     */
    private boolean isTestMode = false, isDemoModeOn = true, showDemoMode = true, isWifiOptionsOn = false;
    /**
     * Mirror the switch-device button and dialog visibility so onConfigurationChanged can restore
     * them on the freshly inflated layout.
     */
    private boolean isSwitchDeviceDialogOn = false, isSwitchDeviceButtonOn = false;

    // pairing - bluetooth
    private Timer discoverTimer;
    /**
     * Listens for adapter on/off changes and hands them to updateUIWithNewState, so the list
     * refreshes when the user toggles Bluetooth outside the app.
     */
    private BroadcastReceiver bluetoothBroadcastReceiver = null;
    // wifi
    private RelativeLayout startWifiSonarRelativeLayout, startWifiDemoSonarRelativeLayout;
    /**
     * Obtained in checkWifiIsConnectedToSonarSSID. switchDevice and startFindFishV2Activity use it
     * later, so it is null until that method has run at least once (onResume does this).
     */
    private WifiManager mWifiManager;
    private WifiInfo mWifiInfo;
    private DhcpInfo mDhcpInfo;
    /**
     * -1 means no tab chosen yet, 0 is Bluetooth and 1 is Wi-Fi. checkForDevices and the history
     * button react only to 0, and the value is forwarded as CONNECTION_MODE.
     */
    private int connectionMode = -1;
    /**
     * isWifi3dEvb and isWifiProEvb record which sonar network the phone is on, and
     * isLocalIpCorrect whether the phone got the expected address there. All are written by
     * checkWifiIsConnectedToSonarSSID and gate switching and live connection.
     */
    private boolean isPcSonarOn = true, isWifi3dEvb = false, isWifiProEvb = false, isLocalIpCorrect = false;
    private String connected_SSID = "", localIpAddress = "";
    /**
     * didAlreadyUploadSonarList limits the bonded MAC upload to once per activity instance.
     * isDebuggingWifiMode is set by the PC-sonar row and reset at the start of every option
     * launch.
     */
    private boolean turnWifiSonarOn = false, turnPcSonarOn = false, didAlreadyUploadSonarList = false, isDebuggingWifiMode = false;
    private StartSonarOptionsFragment startSonarOptionsFragment;
    /**
     * Values forwarded to the sonar view. optionIndex picks the mode (0 contour, 1 bottom mapping,
     * 2 directional, 3 ice, 4 fishing, 5 bathymetric). powerIndex is -1 for modes that skip the
     * start-options dialog and 0 or more otherwise. numOfRange tells that dialog how many range
     * choices to offer.
     */
    private int rangeIndex = 0, numOfRange = 5, powerIndex = -1, optionIndex = 0;
    private SonarOptionsFragment sonarOptionsFragment;
    /**
     * Defaults for the start-options dialog. startWifiSonar overwrites them, and some mode cases
     * in connectToWifiSonarBasedOnTheOption force them again.
     */
    private boolean isAutoRangingOn = true, isShallowWaterOn = false;
    private PairSonarFragment pairSonarFragment;
    /**
     * isBusyLoading is true while the loading overlay is meant to be shown and blocks
     * popupStartSonarOptions. isContinueFromPreviousContour is only read in this class and decides
     * whether a bathymetric session is attached to the launch intent.
     */
    private boolean isBusyLoading = false, isContinueFromPreviousContour = false;
    /**
     * When false, the Bluetooth tab is hidden and onResume picks the Wi-Fi tab automatically
     * instead of showing the family chooser.
     */
    private boolean isMilitarySupported = true;
    /**
     * Attached as SONAR_BATHYMETRIC_MAP_SESSION only when continuing a previous contour and the
     * session is non-null.
     */
    private BathymetricMapSession tempBathymetricMapSession;
    /**
     * Created just to send a reboot command in switchDevice and dropped right after.
     */
    private UdpKernel tempUdpKernel;

    private SonarGlobalSettingsFragmentV2 sonarGlobalSettingsFragment;
    private SonarSoundChooserFragment sonarSoundChooserFragment;
    private BottomMappingSession bottomMappingSession;
    /**
     * Handles discovery results and bond changes registered in onCreate. Found devices go to the
     * pairing fragment, and bond changes rebuild the paired list.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ACTION_FOUND fires once per device seen during discovery, so a device can arrive
            // more than once within one scan.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Accepts only full colon-separated addresses (17 characters) whose first three
                // octets equal a fixed prefix; every other device is ignored.
                if (device.getAddress().length() == 17 && device.getAddress().substring(0, 8).equals("00:06:66")) {
                    // test for FishHunter in the name
                    String sonarName = "FishHunter_" + device.getAddress().substring(12, 14) + device.getAddress().substring(15);

                    // Found devices are offered only while deviceToPairAddress holds no value.
                    if (!CommonFunctions.checkForNonEmptyAndNonNullString(deviceToPairAddress)) {
                        AvailableSonarData availableSonarData = new AvailableSonarData();
                        availableSonarData.bluetoothDevice = device;
                        availableSonarData.sonarName = sonarName;
                        // add to my pairSonarFragment array list
                        updateAvailableSonarList(availableSonarData);
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // bond state changed
                if (AppInstanceData.bluetoothDisabled) {
                    //do nothing
                } else {
                    // A bond finishing or breaking changes getBondedDevices, so the list is
                    // rebuilt unless Bluetooth is recorded as disabled.
                    checkForDevices();
                }
            }
        }
    };

    // LIFE
    @SuppressLint("MissingPermission")
    public void onCreate(Bundle savedInstanceState) {
        // The layout is chosen from the orientation at creation, and onConfigurationChanged
        // repeats the same choice when the orientation changes.
        super.onCreate(savedInstanceState);

        // load a different layout based on the orientation
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_sonar_v3);

        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_sonar_v3_landscape);
        }
        // Binding must come right after setContentView and before createControlAndReferences,
        // because the fishing option listener is set on a field that only the binding fills.
        ButterKnife.bind(this);
        // Remembered so orientation-following modes can pick landscape without querying the
        // configuration again.
        currentOrientation = orientation;
        isLandscapeMode = false;
        isIceFishingMode = false;
        // Extras are read before the views are wired so the new-pairing flag is ready when
        // onResume runs.
        decodeExtras();
        createControlAndReferences();
        initListViews();

        // Consumed by the first SONAR_WEB_VIEW_ON_SIZE_CHANGED broadcast, which then loads the
        // help list.
        didJustLaunch = true;

        // bluetooth
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothBroadcastReceiver == null) {
            bluetoothBroadcastReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Only adapter state changes are registered for this receiver, and EXTRA_STATE
                    // carries values such as STATE_ON or STATE_OFF, falling back to ERROR if
                    // missing.
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        updateUIWithNewState(state);
                    }
                }
            };
        }

        // A PC sonar needs the Wi-Fi path, so that flag pulls the Wi-Fi flag on with it.
        if (turnPcSonarOn) {
            turnWifiSonarOn = true;
        }

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One filter serves both discovery results and bond changes, so a single receiver keeps
        // the list and the pairing fragment current.
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mReceiver, filter); // Don't forget to unregister during onDestroy
        // Registered separately because adapter state changes go to updateUIWithNewState, not to
        // the discovery handler.
        registerReceiver(bluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Only the presence of the NEW_PAIRING key matters; its value is never read.
     */
    private void decodeExtras() {

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("NEW_PAIRING")) {
                // alert for a new pairing
                mustAlertForNewPairing = true;
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();

        // Both receivers were registered in onCreate, and unregistering them here mirrors that
        // pairing exactly once per instance.
        unregisterReceiver(mReceiver);
        unregisterReceiver(bluetoothBroadcastReceiver);

        // Closing the pairing overlay before stopping discovery means turnOffDiscovery finds no
        // fragment to update.
        dismissPairSonarFragment();
        // Cancels any running discovery and the pending timeout so the timer task cannot touch the
        // activity after it is gone.
        turnOffDiscovery();
    }

    public void onPause() {
        super.onPause();

        // Stops any help page or video still loading while the screen is hidden.
        if (helpWebView != null) {
            helpWebView.stopLoading();
        }
        // Reads the default adapter afresh instead of the field, then stops discovery, which would
        // otherwise keep scanning while the screen is away.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        dismissPairSonarFragment();
    }

    /**
     * Reports the screen view each time the activity becomes visible.
     */
    public void onStart() {
        super.onStart();
        // Google Analytics
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Scan Screen");
    }

    @SuppressWarnings("deprecation")
    public void onResume() {
        // Requests a garbage collection before the resume work starts.
        System.gc();
        super.onResume();
        // Shared app state is checked and rebuilt if needed before any of it is read below.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);

        // Wi-Fi state must be read before checkForDevices, because the paired list appends a PC
        // sonar row only when isPcSonarOn and turnWifiSonarOn are both true.
        if (turnPcSonarOn) {
            if (turnWifiSonarOn) {
                // In the PC-sonar case the call still refreshes the Wi-Fi flags and addresses, and
                // the next line then sets isPcSonarOn to true whatever it returned.
                isPcSonarOn = checkWifiIsConnectedToSonarSSID();
                isPcSonarOn = true;
            } else {
                isPcSonarOn = false;
            }
        } else {
            isPcSonarOn = checkWifiIsConnectedToSonarSSID();
        }

        // Any loading overlay left from a launch is removed on return, and the busy flag is
        // cleared so the start-options dialog can open again.
        if (loadingFragment != null) {
            loadingFragment.removeFragment();
        }
        isBusyLoading = false;

        // With Bluetooth off, only the availability rows are rebuilt; otherwise checkForDevices
        // may also prompt to enable Bluetooth when the Bluetooth tab is active.
        if (AppInstanceData.bluetoothDisabled) {
            updateSonarAvailabilityStatus(checkForBluetoothConnection(false));
        } else {
            checkForDevices();
        }

        //check for SonarUsage to be uploaded to server
        if (AppInstanceData.myAppData.getIsUserLoggedIn()) {
            // Pending usage and metrics records are queued for upload only for a logged-in user.
            MasterUploaderServices.requestSonarUsageUpload(this);
            MasterUploaderServices.requestSonarMetricsUpload(this);
        }

        // Loads the last connected MAC into shared state so the adapter can highlight that row in
        // yellow.
        getLastConnectedSonarMacAddress();
        updateSonarOptions();
        updateSonarSpeed();
        checkForSavedScansAndUpdateHistoryButton();
        // The pair button is always shown, and showing it hides the sonar title text.
        showHidePairFishhunterButton(true); // always show

        // The failure flag is consumed here so the warning shows once per failed run, not on every
        // resume.
        if (AppInstanceData.didFailAllConnectionAttempts) {
            AppInstanceData.didFailAllConnectionAttempts = false;
            warnForFailedAllConnectionAttempts();
        } else {
            if (!AppInstanceData.myFhDbHelper.checkIfInstanceHasConnectedToSonar()) {
                if (pairedSonarAdapter != null) {
                    ArrayList<PairedSonarData> pairedSonars = pairedSonarAdapter.getPairedSonarList();

                    if (pairedSonars != null) {
                        if (pairedSonars.size() == 0) {
                        }
                    }
                }
            }
        }

        // may have been prompted to pair a new sonar from MainActivity
        if (mustAlertForNewPairing) {
            // Cleared first so a later resume does not show the congratulation message again.
            mustAlertForNewPairing = false;
            // show congrats
            dismissAlertFloatingFragment();
            String alertMsgContent = getResources().getString(R.string.your_sonar_is_successfully_paired);
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50,
                    getResources().getString(R.string.congratulation), alertMsgContent, this, TAG);
        }
        // ---------------------------------------------------------------------------------------------
        // Bottom Mapping session setup
        // ---------------------------------------------------------------------------------------------
        AppInstanceData.bottomMappingSessionName = "";

        // With the Bluetooth family available, an unchosen family (-1) brings up the full-screen
        // chooser and hides the history button until a choice is made.
        if (isMilitarySupported) {
            if (AppInstanceData.sonarVersionPicked == -1) {
                sonarActivitySonarOptionsMainRelativeLayout.setVisibility(View.VISIBLE);
                historyRelativeLayout.setVisibility(View.INVISIBLE);
            } else {
                sonarActivitySonarOptionsMainRelativeLayout.setVisibility(View.GONE);
            }
        } else {
            sonarActivitySonarOptionsMainRelativeLayout.setVisibility(View.GONE);
            // assuming a tab has been chosen
            if (AppInstanceData.sonarVersionPicked == -1) {
                // Without the Bluetooth family, the Wi-Fi tab is picked automatically so the
                // screen never waits on a chooser it does not show.
                AppInstanceData.sonarVersionPicked = 1;
                didSonarTabClick(1);
            }
        }
    }

    /**
     * Closes the topmost overlay first, in this order: pairing, PC options, start options, sound
     * chooser, global settings, then the Wi-Fi option panel. Only when none is open does back
     * leave the activity.
     */
    public void onBackPressed() {

        if (pairSonarFragment != null) {
            dismissPairSonarFragment();
        } else if (sonarOptionsFragment != null) {
            dismissSonarOptionsFragment();
        } else if (startSonarOptionsFragment != null) {
            dismissStartSonarOptionsFragment();
        } else if (sonarSoundChooserFragment != null) {
            dismissSonarSoundChooserFragment();
        } else if (sonarGlobalSettingsFragment != null) {
            // saveAndHide does not clear the field here. It is cleared only by
            // dismissSonarGlobalSettingsFragments, reached from the SONAR_GLOBAL_SETTINGS_FRAGMENT
            // broadcast carrying SAVE.
            sonarGlobalSettingsFragment.saveAndHide();
        } else {
            // Both panels are hidden because the flag does not record which family opened them.
            if (isWifiOptionsOn) {
                wifiSonarOptionsRelativeLayout.setVisibility(View.GONE);
                proSonarOptionsRelativeLayout.setVisibility(View.GONE);
                isWifiOptionsOn = false;
            } else {
                super.onBackPressed();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // create references and initialize setup
    // ---------------------------------------------------------------------------------------------
    private void createControlAndReferences() {

        // Called after every inflate, on create and on rotation, so it must look up every view and
        // attach every listener again; references from the previous layout would point at views
        // that are no longer shown.
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.sonar);
        sonarTitleTextView = (TextView) findViewById(R.id.sonarTitleTextView);
        // add event listeners
        // top right menu buttons
        historyImageView = (ImageView) findViewById(R.id.historyImageView);
        historyRelativeLayout = (RelativeLayout) findViewById(R.id.historyRelativeLayout);
        historyRelativeLayout.setVisibility(View.VISIBLE);
        // History opens recorded Bluetooth scans, and its button is visible only in Bluetooth mode
        // with saved data.
        historyImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressHistoryButton();
                return false;
            }
        });
        bluetoothTabRelativeLayout = (RelativeLayout) findViewById(R.id.bluetoothTabRelativeLayout);
        bluetoothTabTextView = (TextView) findViewById(R.id.bluetoothTabTextView);

        wifiTabRelativeLayout = (RelativeLayout) findViewById(R.id.wifiTabRelativeLayout);
        wifiTabTextView = (TextView) findViewById(R.id.wifiTabTextView);

        proTabRelativeLayout = (RelativeLayout) findViewById(R.id.proTabRelativeLayout);
        proTabTextView = (TextView) findViewById(R.id.proTabTextView);

        sonarActivityControlImageView = (ImageView) findViewById(R.id.sonarActivityControlImageView);
        // Hides the Bluetooth tab, which leaves the two Wi-Fi tabs.
        if (!isMilitarySupported) {
            bluetoothTabRelativeLayout.setVisibility(View.GONE);
        }
        sonarMainRelativeLayout = (RelativeLayout) findViewById(R.id.sonarMainRelativeLayout);
        sonarMainWifiRelativeLayout = (RelativeLayout) findViewById(R.id.sonarMainWifiRelativeLayout);
        startWifiSonarRelativeLayout = findViewById(R.id.startWifiSonarRelativeLayout);
        startWifiDemoSonarRelativeLayout = findViewById(R.id.startWifiDemoSonarRelativeLayout);
        myBottomMapRelativeLayout = findViewById(R.id.myBottomMapRelativeLayout);
        myBathymetricMapRelativeLayout = findViewById(R.id.myBathymetricMapRelativeLayout);

        // Each tab writes the shared family value before didSonarTabClick, because
        // updateConnectionSegmentedControl decides which panel and highlight to show from that
        // value, not from its argument.
        bluetoothTabRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppInstanceData.sonarVersionPicked = 0;
                didSonarTabClick(0);
            }
        });
        wifiTabRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppInstanceData.sonarVersionPicked = 1;
                didSonarTabClick(1);
            }
        });
        proTabRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppInstanceData.sonarVersionPicked = 2;
                didSonarTabClick(2);
            }
        });

        wifiSonarOptionsRelativeLayout = (RelativeLayout) findViewById(R.id.wifiSonarOptionsRelativeLayout);
        wifiSonarOptionsTrollingViewRelativeLayout = (RelativeLayout) findViewById(R.id.wifiSonarOptionsTrollingViewRelativeLayout);
        wifiSonarOptionsBottomMappingRelativeLayout = (RelativeLayout) findViewById(R.id.wifiSonarOptionsBottomMappingRelativeLayout);
        wifiSonarOptionsDirectionalViewRelativeLayout = (RelativeLayout) findViewById(R.id.wifiSonarOptionsDirectionalViewRelativeLayout);
        wifiSonarOptionsIceFishingRelativeLayout = (RelativeLayout) findViewById(R.id.wifiSonarOptionsIceFishingRelativeLayout);
        wifiSonarOptionsBathymetricMapRelativeLayout = (RelativeLayout) findViewById(R.id.wifiSonarOptionsBathymetricMapRelativeLayout);

        proSonarOptionsRelativeLayout = (RelativeLayout) findViewById(R.id.proSonarOptionsRelativeLayout);


        // Start Fishing opens the live option panel only once both location and storage are
        // granted. If a request is needed, onRequestPermissionsResult calls showSonarOptions after
        // approval.
        startWifiSonarRelativeLayout.setOnClickListener(view -> {
            dismissLoadingFloatingFragment();
            // Any value other than 1 counts as the Pro family for analytics here.
            if (AppInstanceData.sonarVersionPicked == 1) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Section CTA", "3D: Start Fishing");
            } else {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Section CTA", "Pro: Start Fishing");
            }

            // A true result means every permission is already held. A false result means a request
            // went out and the flow continues in the permission callback.
            if (NewCommonFunctions.checkAndRequestPermissions(SonarV2Activity.this, REQUIRED_PERMISSIONS, PERMISSIONS_REQUEST_CODE)) {
                showSonarOptions();
            }
        });
        // Demo mode opens the same option panel as live mode; only isDemoModeOn differs, and the
        // option buttons branch on it.
        startWifiDemoSonarRelativeLayout.setOnClickListener(view -> {
            dismissLoadingFloatingFragment();
            isDemoModeOn = true;
            if (AppInstanceData.sonarVersionPicked == 1) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Section CTA", "3D: Start Demo");
                wifiSonarOptionsRelativeLayout.setVisibility(View.VISIBLE);
            } else {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Section CTA", "Pro: Start Demo");
                proSonarOptionsRelativeLayout.setVisibility(View.VISIBLE);
            }
            isWifiOptionsOn = true;
        });

        // The bottom-map history result may return a session, which onActivityResult then opens
        // for playback.
        myBottomMapRelativeLayout.setOnClickListener(view -> {
            GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Section CTA", "3D: My 3D Structure Maps");
            startActivityForResult(new Intent(SonarV2Activity.this, BottomMappingHistoryActivity.class), REQUEST_CODE_BOTTOM_MAPPING_HISTORY);
        });

        // Clears demo mode first so startBathymetricMap opens the saved map list instead of
        // playing demo data.
        myBathymetricMapRelativeLayout.setOnClickListener(view -> {
            if (AppInstanceData.sonarVersionPicked == 1) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Section CTA", "3D: My Bathymetric Maps");
            } else {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Section CTA", "Pro: My Bathymetric Maps");
            }
            isDemoModeOn = false;
            startBathymetricMap();
        });

        // Tapping the panel background closes it, and the flag is cleared so back and rotation
        // know it is gone.
        proSonarOptionsRelativeLayout.setOnClickListener(view -> {
            proSonarOptionsRelativeLayout.setVisibility(View.GONE);
            isWifiOptionsOn = false;
        });

        wifiSonarOptionsRelativeLayout.setOnClickListener(view -> {
            wifiSonarOptionsRelativeLayout.setVisibility(View.GONE);
            isWifiOptionsOn = false;
        });

        // Option 0 needs no start-options dialog, so powerIndex is set to -1 and the launch
        // happens immediately.
        wifiSonarOptionsTrollingViewRelativeLayout.setOnClickListener(view -> {

            if (isDemoModeOn) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Demo CTA", "3D Demo: 3D Fishing");
            }
            optionIndex = 0;
            powerIndex = -1;
            connectToWifiSonarBasedOnTheOption(0);
        });
        wifiSonarOptionsBottomMappingRelativeLayout.setOnClickListener(view -> {
            if (isDemoModeOn) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Demo CTA", "3D Demo: 3D Structure Maps");
            }
            // When the saved bottom-mapping sessions are at their limit, the user is sent to
            // delete some instead of starting a new one.
            if (BottomMappingHistoryActivity.checkForMaximumBottomMappingSessions(getApplicationContext())) {
                // yes simply show dialog to delete sessions
                Intent bottomMappingHistoryActivityIntent = new Intent(getApplicationContext(), BottomMappingHistoryActivity.class);
                bottomMappingHistoryActivityIntent.putExtra("PROMPT_FOR_MAXIMUM_REACHED", true);
                startActivityForResult(bottomMappingHistoryActivityIntent, REQUEST_CODE_BOTTOM_MAPPING_HISTORY);
            } else {
                optionIndex = 1;
                powerIndex = -1;
                connectToWifiSonarBasedOnTheOption(1);
            }
        });

        // Directional mode offers range and power settings when live. The demo skips the dialog
        // and launches directly with power 0.
        wifiSonarOptionsDirectionalViewRelativeLayout.setOnClickListener(view -> {
            optionIndex = 2;
            powerIndex = 0;
            if (isDemoModeOn) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Demo CTA", "3D Demo: Directional Casting");
                connectToWifiSonarBasedOnTheOption(optionIndex);
            } else {
                numOfRange = 5;
                // A negative slider value is clamped to 0, for example -1 becomes 0 while 3 stays
                // 3, so the dialog always receives a usable power choice.
                powerIndex = Math.max(0, NewCommonFunctions.getSliderValue("DIRECTIONAL_DC_POWER_SLIDER"));
                // The dialog hands its choices back through startWifiSonar, which then runs
                // connectToWifiSonarBasedOnTheOption with the optionIndex set here.
                popupStartSonarOptions();
            }
        });

        wifiSonarOptionsIceFishingRelativeLayout.setOnClickListener(view -> {
            if (isDemoModeOn) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Demo CTA", "3D Demo: Ice Fishing");
            }
            optionIndex = 3;
            powerIndex = -1;
            connectToWifiSonarBasedOnTheOption(3);
        });

        // Bathymetric maps go through startBathymetricMap because they need storage access and,
        // outside demo mode, open the saved map list instead of a live view.
        wifiSonarOptionsBathymetricMapRelativeLayout.setOnClickListener(view -> {
            if (isDemoModeOn) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Demo CTA", "3D Demo: Bathymetric Maps");
            }
            optionIndex = 5;
            powerIndex = 0;
            startBathymetricMap();
        });
        // Same flow as the directional button but with mode 4 and the fishing power slider.
        wifiSonarOptionsFishingRelativeLayout.setOnClickListener(view -> {
            optionIndex = 4;
            powerIndex = 0;
            if (isDemoModeOn) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Demo CTA", "3D Demo: Fishing");
                connectToWifiSonarBasedOnTheOption(optionIndex);
            } else {
                numOfRange = 5;
                powerIndex = Math.max(0, NewCommonFunctions.getSliderValue("PRO_2DF_POWER_SLIDER"));
                popupStartSonarOptions();
            }
        });

        proSonarOptionsFishingViewRelativeLayout = (RelativeLayout) findViewById(R.id.proSonarOptionsFishingViewRelativeLayout);
        proSonarOptionsIceFishingRelativeLayout = (RelativeLayout) findViewById(R.id.proSonarOptionsIceFishingRelativeLayout);
        proSonarOptionsBathymetricMapRelativeLayout = (RelativeLayout) findViewById(R.id.proSonarOptionsBathymetricMapRelativeLayout);

        // The Pro panel's fishing button runs the same mode 4 flow as the Wi-Fi panel's fishing
        // button.
        proSonarOptionsFishingViewRelativeLayout.setOnClickListener(view -> {
            optionIndex = 4;
            powerIndex = 0;
            if (isDemoModeOn) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Demo CTA", "Pro Demo: Fishing");
                connectToWifiSonarBasedOnTheOption(optionIndex);
            } else {
                powerIndex = Math.max(0, NewCommonFunctions.getSliderValue("PRO_2DF_POWER_SLIDER"));
                numOfRange = 5;
                popupStartSonarOptions();
            }
        });

        // Ice fishing skips the start-options dialog; its case in
        // connectToWifiSonarBasedOnTheOption turns autoranging and shallow water off.
        proSonarOptionsIceFishingRelativeLayout.setOnClickListener(view -> {
            if (isDemoModeOn) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Demo CTA", "Pro Demo: Ice Fishing");
            }
            optionIndex = 3;
            powerIndex = -1;
            connectToWifiSonarBasedOnTheOption(3);
        });

        // Shares the bathymetric path of the Wi-Fi panel, including the storage permission check.
        proSonarOptionsBathymetricMapRelativeLayout.setOnClickListener(view -> {
            if (isDemoModeOn) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Demo CTA", "Pro Demo: Bathymetric Maps");
            }
            optionIndex = 5;
            powerIndex = 0;
            startBathymetricMap();
        });

        sonarActivitySonarOptionsMainRelativeLayout = (RelativeLayout) findViewById(R.id.sonarActivitySonarOptionsMainRelativeLayout);
        sonarActivityChooseSonar3ImageView = (ImageView) findViewById(R.id.sonarActivityChooseSonar3ImageView);
        sonarActivityChooseSonar4ImageView = (ImageView) findViewById(R.id.sonarActivityChooseSonar4ImageView);
        sonarActivityChooseSonar5ImageView = (ImageView) findViewById(R.id.sonarActivityChooseSonar5ImageView);
        // The three chooser images map to families 0, 2 and 1 in that order. Each hides the
        // chooser before switching tabs.
        sonarActivityChooseSonar3ImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                AppInstanceData.sonarVersionPicked = 0;
                sonarActivitySonarOptionsMainRelativeLayout.setVisibility(View.GONE);
                didSonarTabClick(0);
                return false;
            }
        });
        sonarActivityChooseSonar4ImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                AppInstanceData.sonarVersionPicked = 2;
                sonarActivitySonarOptionsMainRelativeLayout.setVisibility(View.GONE);
                didSonarTabClick(2);
                return false;
            }
        });
        sonarActivityChooseSonar5ImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                AppInstanceData.sonarVersionPicked = 1;
                sonarActivitySonarOptionsMainRelativeLayout.setVisibility(View.GONE);
                didSonarTabClick(1);
                return false;
            }
        });
        pairedSonarsListView = (ListView) findViewById(R.id.pairedSonarsListView);
        // The help view gets a reference back to this activity, and the page is zoomed out to fit
        // its full width.
        helpWebView = (SonarWebView) findViewById(R.id.helpWebView);
        helpWebView.caller = this;
        helpWebView.setInitialScale(1);
        helpWebView.getSettings().setLoadWithOverviewMode(true);
        helpWebView.getSettings().setUseWideViewPort(true);

        // Enable Javascript
        helpWebView.getSettings().setJavaScriptEnabled(true);
        helpWebView.setVerticalScrollBarEnabled(false);
        helpWebView.setHorizontalScrollBarEnabled(false);
        // removes the ability to use the webview scroller
        helpWebView.setOnTouchListener((view, event) -> event.getAction() == MotionEvent.ACTION_MOVE);

        helpListView = (ListView) findViewById(R.id.helpListView);

        landscapeModeLinearLayout = (LinearLayout) findViewById(R.id.landscapeModeLinearLayout);
        // The row and its checkbox image toggle the same way.
        landscapeModeLinearLayout.setOnClickListener(view -> didPressLandscapeMode());
        landscapeModeImageView = (ImageView) findViewById(R.id.landscapeModeImageView);
        landscapeModeImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressLandscapeMode();
                return false;
            }
        });

        iceFishingModeLinearLayout = (LinearLayout) findViewById(R.id.iceFishingModeLinearLayout);
        // The row and its checkbox image both toggle ice fishing.
        iceFishingModeLinearLayout.setOnClickListener(view -> didPressIceFishinigMode());
        iceFishingModeImageView = (ImageView) findViewById(R.id.iceFishingModeImageView);
        iceFishingModeImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressIceFishinigMode();
                return false;
            }
        });

        helpDefaultImageView = (ImageView) findViewById(R.id.helpDefaultImageView);
        sonarHelpProgressBar = (ProgressBar) findViewById(R.id.sonarHelpProgressBar);

        helpVideoLinearLayout = (LinearLayout) findViewById(R.id.helpVideoLinearLayout);
        // Tapping the video area hides it but keeps its layout space (INVISIBLE, not GONE).
        helpVideoLinearLayout.setOnClickListener(view -> showHideHelpVideoSection(false));

        pairFishhunterRelativeLayout = (RelativeLayout) findViewById(R.id.pairFishhunterRelativeLayout);
        pairFishhunterImageView = (ImageView) findViewById(R.id.pairFishhunterImageView);
        pairFishhunterImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Section CTA", "Military: Pair FishHunter");
                didPressPairFishhunter();
                return false;
            }
        });
        lowSpeedImageView = (ImageView) findViewById(R.id.lowSpeedImageView);
        lowSpeedImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                // Speed is stored in shared app state as 0 low, 1 medium or 2 high, and the labels
                // are then recolored to match.
                AppInstanceData.sonarScreenSpeed = 0;
                updateSonarSpeed();
                return false;
            }
        });
        lowSpeedTextView = (TextView) findViewById(R.id.lowSpeedTextView);
        medSpeedImageView = (ImageView) findViewById(R.id.medSpeedImageView);
        medSpeedImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                AppInstanceData.sonarScreenSpeed = 1;
                updateSonarSpeed();
                return false;
            }
        });
        medSpeedTextView = (TextView) findViewById(R.id.medSpeedTextView);
        highSpeedImageView = (ImageView) findViewById(R.id.highSpeedImageView);
        highSpeedImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                AppInstanceData.sonarScreenSpeed = 2;
                updateSonarSpeed();
                return false;
            }
        });
        highSpeedTextView = (TextView) findViewById(R.id.highSpeedTextView);
        sonarTestDelayEditText = (EditText) findViewById(R.id.sonarTestDelayEditText);

        // In test mode the delay field is shown with a default, and connectToSonarByMacAddress
        // parses it as an integer DELAY extra.
        if (isTestMode) {
            sonarTestDelayEditText.setVisibility(View.VISIBLE);
            sonarTestDelayEditText.setText("500");
        }
        switchDeviceButtonRelativeLayout = (RelativeLayout) findViewById(R.id.switchDeviceButtonRelativeLayout);
        switchDeviceRelativeLayout = (RelativeLayout) findViewById(R.id.switchDeviceRelativeLayout);
        switchDeviceSwitchNowButtonRelativeLayout = (RelativeLayout) findViewById(R.id.switchDeviceSwitchNowButtonRelativeLayout);
        switchDeviceCancelButtonRelativeLayout = (RelativeLayout) findViewById(R.id.switchDeviceCancelButtonRelativeLayout);

        // The switch dialog opens only on a recognized sonar network with the expected local
        // address. Otherwise the button is hidden, since there is nothing to switch.
        switchDeviceButtonRelativeLayout.setOnClickListener(view -> {
            if (AppInstanceData.sonarVersionPicked == 1) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Section CTA", "3D: Switch Device");
            } else {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Section CTA", "Pro: Switch Device");
            }
            if ((isWifi3dEvb || isWifiProEvb) && isLocalIpCorrect) {
                switchDeviceRelativeLayout.setVisibility(View.VISIBLE);
                isSwitchDeviceDialogOn = true;
            } else {
                switchDeviceButtonRelativeLayout.setVisibility(View.GONE);
                isSwitchDeviceButtonOn = false;
            }
        });
        switchDeviceRelativeLayout.setOnClickListener(view -> {
            switchDeviceRelativeLayout.setVisibility(View.GONE);
            isSwitchDeviceDialogOn = false;
        });
        switchDeviceSwitchNowButtonRelativeLayout.setOnClickListener(view -> {
            // Sends the reboot command and disconnects Wi-Fi so another phone can join the sonar.
            switchDevice();
        });
        switchDeviceCancelButtonRelativeLayout.setOnClickListener(view -> {
            switchDeviceRelativeLayout.setVisibility(View.GONE);
            isSwitchDeviceDialogOn = false;
        });

        pcSonarDialogRelativeLayout = (RelativeLayout) findViewById(R.id.pcSonarDialogRelativeLayout);
        pcSonarDialogOkButton = (Button) findViewById(R.id.pcSonarDialogOkButton);
        // OK launches a PC sonar at the address typed in the dialog, because passing true makes
        // startFindFishV2Activity read the edit text.
        pcSonarDialogOkButton.setOnClickListener(view -> {
            pcSonarDialogRelativeLayout.setVisibility(View.INVISIBLE);
            connectToPCSonarByIpAdress(null, true);
        });
        pcSonarDialogCancelButton = (Button) findViewById(R.id.pcSonarDialogCancelButton);
        pcSonarDialogCancelButton.setOnClickListener(view -> {
            pcSonarDialogRelativeLayout.setVisibility(View.INVISIBLE);
        });

        pcSonarDialogEditText = (EditText) findViewById(R.id.pcSonarDialogEditText);
        // Pre-fills the dialog with a fixed address that the user can edit.
        pcSonarDialogEditText.setText("192.168.140.18");
    }

    /**
     * Needs storage access first. When a request has to be made, the STORAGE_PERMISSION_REQUEST
     * callback calls this method again. Demo mode plays optionIndex, otherwise the saved map list
     * opens.
     */
    private void startBathymetricMap() {
        if (NewCommonFunctions.checkAndRequestPermissions(SonarV2Activity.this, REQUIRED_PERMISSIONS_BATHYMETRIC, STORAGE_PERMISSION_REQUEST)) {
            if (isDemoModeOn) {
                connectToWifiSonarBasedOnTheOption(optionIndex);
            } else {
                startActivity(new Intent(this, BathymetricHistoryListActivity.class));
            }
        }
    }

    /**
     * Sets connectionMode from the tab. Only Bluetooth mode refreshes the device list and shows
     * the history button.
     */
    private void didSonarTabClick(int sonarType) {

        if (sonarType == 0) {
            // bluetooth connection mode
            connectionMode = 0;
            // In Bluetooth mode the list is rebuilt immediately, possibly prompting to enable
            // Bluetooth.
            checkForDevices();
            historyRelativeLayout.setVisibility(View.VISIBLE);
            updateConnectionSegmentedControl();
        } else {
            // wifi connection mode
            connectionMode = 1;
            historyRelativeLayout.setVisibility(View.INVISIBLE);
            updateConnectionSegmentedControl();
        }
    }

    /**
     * Reached only after the location and storage permissions are held, and always means a live
     * connection, so demo mode is cleared.
     */
    private void showSonarOptions() {
        isDemoModeOn = false;
        if (AppInstanceData.sonarVersionPicked == 1) {
            wifiSonarOptionsRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            proSonarOptionsRelativeLayout.setVisibility(View.VISIBLE);
        }

        isWifiOptionsOn = true;

    }

    /**
     * Acts only when connected to a recognized sonar with the expected local address. It sends a
     * reboot over UDP to the fixed sonar address, then drops the Wi-Fi link. The toast and hiding
     * of controls happen even if nothing was sent.
     */
    private void switchDevice() {
        if ((isWifi3dEvb || isWifiProEvb) && isLocalIpCorrect) {
            tempUdpKernel = new UdpKernel(com.velnevel.fishhunter.utils.Constants.SONAR_IP);
            tempUdpKernel.sendRebootCommandAndDisconnect();
            // mWifiManager was set by checkWifiIsConnectedToSonarSSID, which ran in onResume
            // before this button could be tapped.
            mWifiManager.disconnect();
            Timber.d("WiFi disassociated");
        }
        switchDeviceRelativeLayout.setVisibility(View.GONE);
        switchDeviceButtonRelativeLayout.setVisibility(View.GONE);
        isSwitchDeviceButtonOn = false;
        isSwitchDeviceDialogOn = false;
        NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.you_may_now_connect_your_new_device), 0);
        tempUdpKernel = null;
    }

    /**
     * Shows the panel for the family in AppInstanceData.sonarVersionPicked: 1 and 2 show the Wi-Fi
     * panel (only 1 has bottom maps), and any other value, including 0 and -1, shows the Bluetooth
     * panel. It also highlights the matching tab and logs the choice.
     */
    private void updateConnectionSegmentedControl() {

        switch (AppInstanceData.sonarVersionPicked) {
            case 1:
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Section CTA", "3D");
                sonarMainRelativeLayout.setVisibility(View.GONE);
                sonarMainWifiRelativeLayout.setVisibility(View.VISIBLE);
                myBottomMapRelativeLayout.setVisibility(View.VISIBLE);
                myBathymetricMapRelativeLayout.setVisibility(View.VISIBLE);
                // The highlight image depends on whether the control has three tabs or two.
                sonarActivityControlImageView.setImageResource(isMilitarySupported ? R.drawable.catches_selected_right : R.drawable.catch_filter_date_btn_2_selected);
                bluetoothTabTextView.setTextColor(getResources().getColor(R.color.white));
                wifiTabTextView.setTextColor(getResources().getColor(R.color.base_v2));
                proTabTextView.setTextColor(getResources().getColor(R.color.white));

                // The switch button appears only when the phone is on the network of the family
                // being shown.
                if (isWifi3dEvb) {
                    switchDeviceButtonRelativeLayout.setVisibility(View.VISIBLE);
                    isSwitchDeviceButtonOn = true;
                } else {
                    switchDeviceButtonRelativeLayout.setVisibility(View.GONE);
                    isSwitchDeviceButtonOn = false;
                }
                break;
            case 2:
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Section CTA", "Pro");
                sonarMainRelativeLayout.setVisibility(View.GONE);
                sonarMainWifiRelativeLayout.setVisibility(View.VISIBLE);
                myBottomMapRelativeLayout.setVisibility(View.GONE);
                myBathymetricMapRelativeLayout.setVisibility(View.VISIBLE);
                sonarActivityControlImageView.setImageResource(isMilitarySupported ? R.drawable.catches_selected_middle : R.drawable.catch_filter_date_btn_1_selected);
                bluetoothTabTextView.setTextColor(getResources().getColor(R.color.white));
                wifiTabTextView.setTextColor(getResources().getColor(R.color.white));
                proTabTextView.setTextColor(getResources().getColor(R.color.base_v2));

                if (isWifiProEvb) {
                    switchDeviceButtonRelativeLayout.setVisibility(View.VISIBLE);
                    isSwitchDeviceButtonOn = true;
                } else {
                    switchDeviceButtonRelativeLayout.setVisibility(View.GONE);
                    isSwitchDeviceButtonOn = false;
                }
                break;
            default:
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Section CTA", "Military");
                sonarMainRelativeLayout.setVisibility(View.VISIBLE);
                sonarMainWifiRelativeLayout.setVisibility(View.GONE);
                sonarActivityControlImageView.setImageResource(R.drawable.catches_selected_left);
                bluetoothTabTextView.setTextColor(getResources().getColor(R.color.base_v2));
                wifiTabTextView.setTextColor(getResources().getColor(R.color.white));
                proTabTextView.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * Marks the screen busy before adding the overlay, so a second tap cannot open the
     * start-options dialog during a launch. The overlay goes into whichever option panel belongs
     * to the current family.
     */
    private void launchLoadingFragment() {
        isBusyLoading = true;
        loadingFragment = new LoadingFloatingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", getResources().getString(R.string.preparing_the_view));
        bundle.putBoolean("COUNTER", false);
        loadingFragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Skips adding when a fragment with this tag already exists, which prevents stacked
        // overlays when launches repeat.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            if (AppInstanceData.sonarVersionPicked == 1) {
                fragmentManager.beginTransaction()
                        .add(R.id.wifiSonarOptionsRelativeLayout, loadingFragment, TAG)
                        .commitAllowingStateLoss();
            } else {
                fragmentManager.beginTransaction()
                        .add(R.id.proSonarOptionsRelativeLayout, loadingFragment, TAG)
                        .commitAllowingStateLoss();
            }

        }
    }

    /**
     * Receives the chosen range, autoranging, shallow-water and power values, stores them in
     * fields, closes the dialog and continues with the optionIndex chosen before the dialog
     * opened.
     */
    @SuppressLint("WrongConstant")
    public void startWifiSonar(int rangeIndex, boolean autoranging, boolean shallow, int powerIndex) {
        this.rangeIndex = rangeIndex;
        this.isAutoRangingOn = autoranging;
        this.isShallowWaterOn = shallow;
        this.powerIndex = powerIndex;

        dismissStartSonarOptionsFragment();
        connectToWifiSonarBasedOnTheOption(optionIndex);
    }

    /**
     * Sets the shared mode flags for the index, exactly one of which is true, then either plays
     * demo data or connects live. Cases 0, 1 and 4 follow the device orientation; 2, 3 and 5 force
     * landscape. Cases 0 and 1 force autoranging on and shallow off, and case 3 turns both off.
     * Any index outside 0 to 5 changes only the debug flag.
     */
    private void connectToWifiSonarBasedOnTheOption(int index) {

        // Demo launches show the overlay here. Live launches add it later in
        // connectToPCSonarByIpAdress, only once the network checks pass.
        if (isDemoModeOn) {
            launchLoadingFragment();
        }
        // Each option launch is a normal connection, so debug mode from an earlier PC-sonar tap
        // does not carry over.
        isDebuggingWifiMode = false;
        switch (index) {
            case 1: // Bottom Mapping
                AppInstanceData.isRawDataOn = false;
                AppInstanceData.isFishViewOn = false;
                AppInstanceData.isIceFishingOn = false;

                AppInstanceData.isBottomMappingOn = true;
                AppInstanceData.isBottomContourOn = false;
                AppInstanceData.isDirectionalOn = false;
                AppInstanceData.isBathymetricMapOn = false;

                // isIceFishingMode is set before loadDemoDataListFromAsset because that call picks
                // ice or normal demo data from this flag.
                isIceFishingMode = false;
                isAutoRangingOn = true;
                isShallowWaterOn = false;
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    isLandscapeMode = false;

                } else {
                    isLandscapeMode = true;
                }
                if (isDemoModeOn) {
                    loadDemoDataListFromAsset();
                    connectToDemoSonar();
                } else {
                    connectToPCSonarByIpAdress(null, false);
                }
                break;
            case 2: // directional view
                AppInstanceData.isRawDataOn = false;
                AppInstanceData.isFishViewOn = false;
                AppInstanceData.isIceFishingOn = false;

                AppInstanceData.isBottomMappingOn = false;
                AppInstanceData.isBottomContourOn = false;
                AppInstanceData.isDirectionalOn = true;
                AppInstanceData.isBathymetricMapOn = false;

                isIceFishingMode = false;
                isLandscapeMode = true;
                if (isDemoModeOn) {

                    loadDemoDataListFromAsset();
                    connectToDemoSonar();
                } else {
                    connectToPCSonarByIpAdress(null, false);
                }
                break;
            case 3: // ice fishing
                AppInstanceData.isRawDataOn = false;
                AppInstanceData.isFishViewOn = false;
                AppInstanceData.isIceFishingOn = true;

                AppInstanceData.isBottomMappingOn = false;
                AppInstanceData.isBottomContourOn = false;
                AppInstanceData.isDirectionalOn = false;
                AppInstanceData.isBathymetricMapOn = false;

                // Ice fishing is fixed to landscape with manual ranging.
                isIceFishingMode = true;
                isLandscapeMode = true;
                isAutoRangingOn = false;
                isShallowWaterOn = false;
                if (isDemoModeOn) {
                    loadDemoDataListFromAsset();
                    connectToDemoSonar();
                } else {
                    connectToPCSonarByIpAdress(null, false);
                }
                break;
            case 4: // fishing
                // Fishing is the only mode that turns on raw data. trackSonarEventToAppsFlyer
                // checks raw data first and reports it as fishing.
                AppInstanceData.isRawDataOn = true;
                AppInstanceData.isFishViewOn = false;
                AppInstanceData.isIceFishingOn = false;

                AppInstanceData.isBottomMappingOn = false;
                AppInstanceData.isBottomContourOn = false;
                AppInstanceData.isDirectionalOn = false;
                AppInstanceData.isBathymetricMapOn = false;

                isIceFishingMode = false;
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    isLandscapeMode = false;

                } else {
                    isLandscapeMode = true;
                }

                if (isDemoModeOn) {
                    loadDemoDataListFromAsset();
                    connectToDemoSonar();
                } else {
                    connectToPCSonarByIpAdress(null, false);
                }
                break;
            case 5: // bathymetric maps
                AppInstanceData.isRawDataOn = false;
                AppInstanceData.isFishViewOn = false;
                AppInstanceData.isIceFishingOn = false;

                AppInstanceData.isBottomMappingOn = false;
                AppInstanceData.isBottomContourOn = false;
                AppInstanceData.isDirectionalOn = false;
                AppInstanceData.isBathymetricMapOn = true;

                isIceFishingMode = false;
                isLandscapeMode = true;
                if (isDemoModeOn) {
                    loadDemoDataListFromAsset();
                    connectToDemoSonar();
                } else {
                    connectToPCSonarByIpAdress(null, false);
                }
                break;
            case 0: // bottom contour
                AppInstanceData.isRawDataOn = false;
                AppInstanceData.isFishViewOn = false;
                AppInstanceData.isIceFishingOn = false;

                AppInstanceData.isBottomMappingOn = false;
                AppInstanceData.isBottomContourOn = true;
                AppInstanceData.isDirectionalOn = false;
                AppInstanceData.isBathymetricMapOn = false;

                isIceFishingMode = false;
                isAutoRangingOn = true;
                isShallowWaterOn = false;
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    isLandscapeMode = false;

                } else {
                    isLandscapeMode = true;
                }
                if (isDemoModeOn) {
                    loadDemoDataListFromAsset();
                    connectToDemoSonar();
                } else {
                    connectToPCSonarByIpAdress(null, false);
                }
                break;
        }
    }

    /**
     * Wires item clicks for the help list and the paired sonar list. Adapters are set separately
     * as data arrives.
     */
    private void initListViews() {

        // set custom adapters for listViews
        helpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes the current help adapter's list. This listener is attached
                // before any adapter exists, so clicks depend on checkAndLoadHelpVideos having set
                // one.
                SonarHelpData sonarHelpData = sonarHelpDataAdapter.getSonarHelpDataList().get(position);

                // Help type 1 opens a page in WebActivity; type 2 plays a video inline in the help
                // web view. Other types do nothing.
                if (sonarHelpData.getHelpType() == 1) {
                    // Link
                    Intent nextActivityIntent;
                    nextActivityIntent = new Intent(SonarV2Activity.this, WebActivity.class);
                    nextActivityIntent.putExtra("TITLE", sonarHelpData.getHelpItemSubject());
                    nextActivityIntent.putExtra("CONTENT_URL", sonarHelpData.getHelpItemContent());
                    nextActivityIntent.putExtra("IS_CALLED_FROM_HELP_ACTIVITY", true);
                    nextActivityIntent.putExtra("SCREEN_NAME", "HELP ITEM SCREEN");
                    startActivity(nextActivityIntent);
                } else if (sonarHelpData.getHelpType() == 2) {
                    // video
                    String frameVideo = NewCommonFunctions.getYoutubeLink(sonarHelpData.getHelpItemContent(), helpDefaultImageView);
                    // Loading a blank page first stops any earlier video before the new embed
                    // markup is loaded.
                    helpWebView.loadUrl("about:blank");
                    helpWebView.loadData(frameVideo, "text/html", "UTF-8");
                    showHideHelpVideoSection(true);
                }
            }
        });

        // Stops the scrolling parent from taking the gesture, so the nested list can scroll on its
        // own, and returns false so the list still handles the touch.
        pairedSonarsListView.setOnTouchListener((v, event) -> {
            // Disallow the touch request for parent scroll on touch of child view
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });

        // Row meaning depends on position because synthetic rows are appended last. With a PC
        // sonar row, the last row is the PC sonar and the one before it is the demo; otherwise the
        // last row is the demo. All earlier rows are bonded devices.
        pairedSonarsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // connect to Sonar
                PairedSonarData pairedSonarData = pairedSonarAdapter.getPairedSonarList().get(position);

                // Mirrors the condition under which updateSonarAvailabilityStatus appends the PC
                // sonar row, so positions line up with the list.
                if (turnWifiSonarOn && isPcSonarOn) {
                    if (position == pairedSonarAdapter.getPairedSonarList().size() - 1) {
                        // Refreshes the Wi-Fi flags before choosing between the options fragment
                        // and the manual IP dialog.
                        checkWifiIsConnectedToSonarSSID();
                        isDebuggingWifiMode = true;
                        // On a recognized sonar network the options fragment opens. Otherwise the
                        // user types an address in the PC sonar dialog.
                        if (isWifi3dEvb || isWifiProEvb) {
                            didPressPcSonar();
                        } else {
                            pcSonarDialogRelativeLayout.setVisibility(View.VISIBLE);
                        }
                    } else if (position == pairedSonarAdapter.getPairedSonarList().size() - 2) {
                        // demo sonar
                        loadDemoDataListFromAsset();
                        connectToDemoSonar();
                    } else {
                        connectToSonarByMacAddress(pairedSonarData);
                    }
                } else {
                    if (position == (pairedSonarAdapter.getPairedSonarList().size() - 1)) {
                        Timber.d("DEMO SONAR");
                        GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar Section CTA", "Military: Demo Sonar");
                        loadDemoDataListFromAsset();
                        connectToDemoSonar();
                    } else {
                        connectToSonarByMacAddress(pairedSonarData);
                    }
                }
            }
        });
    }

    /**
     * Opens recorded scans, passing the file list after trimming it to its cap, along with the
     * current landscape setting.
     */
    private void didPressHistoryButton() {
        Intent nextActivityIntent;
        nextActivityIntent = new Intent(SonarV2Activity.this, FindFishV2Activity.class);
        nextActivityIntent.putExtra("MODE", "HISTORY");
        nextActivityIntent.putStringArrayListExtra("SONAR_RAW_DATA_LIST", checkAndRemoveOldScanData());
        nextActivityIntent.putExtra("IS_LANDSCAPE", isLandscapeMode);
        startActivity(nextActivityIntent);
    }

    /**
     * Landscape cannot be switched off while ice fishing, since that mode requires landscape.
     */
    private void didPressLandscapeMode() {
        if (isIceFishingMode) {
            // do nothing
        } else {
            isLandscapeMode = !isLandscapeMode;
            updateSonarOptions();
        }
    }

    /**
     * Toggling ice fishing in either direction leaves landscape on.
     */
    private void didPressIceFishinigMode() {
        isIceFishingMode = !isIceFishingMode;
        isLandscapeMode = true;
        updateSonarOptions();
    }

    /**
     * Adds the settings fragment only once. The field stays set until
     * dismissSonarGlobalSettingsFragments clears it.
     */
    private void didPressSettings() {
        if (sonarGlobalSettingsFragment == null) {
            sonarGlobalSettingsFragment = new SonarGlobalSettingsFragmentV2();
            sonarGlobalSettingsFragment.callingActivity = this;
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.baseV2RelativeLayout, sonarGlobalSettingsFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Keeps at most 1600 scans. With 1650 files the first 50 entries are deleted, and the returned
     * list drops whichever of those deletions succeeded.
     */
    private ArrayList<String> checkAndRemoveOldScanData() {
        ArrayList<String> sonarScans = NewCommonFunctions.getRawSonarScanFilenamesInOrder(this);
        int numberOfScans = sonarScans.size();

        if (numberOfScans > 0) {
            if (numberOfScans > 1600) {
                // delete older scans
                int numberOfScansToDelete = numberOfScans - 1600;
                deleteScansFromSonarRawDataStore(numberOfScansToDelete, sonarScans);
            }
        }
        return sonarScans;
    }

    /**
     * Keeps the previous list when the new one is empty, so sonarDemoRawDataList stays null until
     * a non-empty list has been loaded once.
     */
    private void loadDemoDataListFromAsset() {
        ArrayList<String> sonarScans = NewCommonFunctions.getRawSonarDemoFilenamesInOrder(this, isIceFishingMode);

        if (sonarScans.size() > 0) {
            sonarDemoRawDataList = sonarScans;
        }
    }

    /**
     * Deletes the first count entries one file at a time, recording the index of each success. A
     * failed delete is logged and its name stays in the list.
     */
    private void deleteScansFromSonarRawDataStore(int numberOfScansToDelete, ArrayList<String> sonarScans) {

        if (numberOfScansToDelete > 0) {
            ArrayList<String> successfulFilenameCount = new ArrayList<String>();

            for (int i = 0; i < numberOfScansToDelete; i++) {
                String scanFilename = sonarScans.get(i);

                if (NewCommonFunctions.deleteSingleScanFromRawDataStore(this, scanFilename)) {
                    // remember the index of the deleted scan
                    successfulFilenameCount.add("" + i);
                } else {
                    Log.e(TAG, "error deleting scanfile from sonar raw data store " + scanFilename);
                }
            }
            // remove deleted scans from the list, last index first
            if (successfulFilenameCount.size() > 0) {
                for (int k = 0; k < successfulFilenameCount.size(); k++) {
                    // Removes recorded indices from the highest down so earlier indices do not
                    // shift. With successes at 0, 1 and 3 it removes 3, then 1, then 0.
                    sonarScans.remove(Integer.parseInt(successfulFilenameCount.get(successfulFilenameCount.size() - 1 - k)));
                }
            }
        }
    }

    /**
     * The scans here are Bluetooth recordings, so the button appears only in Bluetooth mode and
     * only when stored scan data has a nonzero size.
     */
    private void checkForSavedScansAndUpdateHistoryButton() {

        if (NewCommonFunctions.getRawSonarScanFileSize(getApplicationContext()) > 0 && connectionMode == 0) {
            // we have data
            historyRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            // don't show; otherwise width of segmented control changes
            historyRelativeLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void warnForFailedAllConnectionAttempts() {

        dismissAlertFloatingFragment();
        String message = "50 " + getResources().getString(R.string.attempts_were_made_to_connect_to_your_chosen_sonar);
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), message, this, TAG);
    }

    /**
     * Uses the cached help list when present and refreshes it from the server once per app run.
     * isBusyGettingSonarHelp keeps two fetches from starting at once, and with no connection it
     * only shows a toast.
     */
    private void checkAndLoadHelpVideos() {

        if (checkForValidConnection(false)) {
            if (AppInstanceData.isBusyGettingSonarHelp) {
                // do nothing
            } else {
                // With no cached list a fetch starts, and the list appears when
                // DID_FINISH_GETTING_SONAR_HELP_CONTENT is handled.
                if (AppInstanceData.sonarHelpDataList == null) {
                    // get data from server
                    if (checkForValidConnection(false)) {
                        AppInstanceData.isBusyGettingSonarHelp = true;
                        startService(new Intent(this, GetDataFromServerServices.GetSonarHelpContentIntentService.class));
                    }
                } else {
                    // update menu
                    if (AppInstanceData.sonarHelpDataList != null) {
                        sonarHelpDataAdapter = new SonarActivity.SonarHelpDataAdapter(this, R.layout.list_item_help, AppInstanceData.sonarHelpDataList);
                        helpListView.setAdapter(sonarHelpDataAdapter);
                        helpListView.invalidate();
                    }
                    // Even with a cached list, a fresh fetch is started until the latest list has
                    // been received.
                    if (AppInstanceData.didGetLatestSonarHelpList) {
                        // do nothing
                    } else {
                        // get data from server
                        if (checkForValidConnection(false)) {
                            AppInstanceData.isBusyGettingSonarHelp = true;
                            startService(new Intent(this, GetDataFromServerServices.GetSonarHelpContentIntentService.class));
                        }
                    }
                }
            }
        } else {
            NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.no_internet_connection_help_videos_could_not_be_loaded), 1);
        }
    }

    /**
     * Only repaints the two checkboxes from the fields; it changes no state.
     */
    private void updateSonarOptions() {
        if (isLandscapeMode) {
            landscapeModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_checked_41x39));
        } else {
            landscapeModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_unchecked_41x39));
        }

        if (isIceFishingMode) {
            iceFishingModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_checked_41x39));
        } else {
            iceFishingModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_unchecked_41x39));
        }
    }

    /**
     * The default branch covers 0 and any unexpected value, so one label is always highlighted.
     */
    private void updateSonarSpeed() {
        switch (AppInstanceData.sonarScreenSpeed) {
            default: // low speed
                lowSpeedTextView.setTextColor(getResources().getColor(R.color.fishhunter_contest_red));
                medSpeedTextView.setTextColor(getResources().getColor(R.color.black));
                highSpeedTextView.setTextColor(getResources().getColor(R.color.black));
                break;
            case 1: // med speed
                lowSpeedTextView.setTextColor(getResources().getColor(R.color.black));
                medSpeedTextView.setTextColor(getResources().getColor(R.color.fishhunter_contest_red));
                highSpeedTextView.setTextColor(getResources().getColor(R.color.black));
                break;
            case 2: // high speed
                lowSpeedTextView.setTextColor(getResources().getColor(R.color.black));
                medSpeedTextView.setTextColor(getResources().getColor(R.color.black));
                highSpeedTextView.setTextColor(getResources().getColor(R.color.fishhunter_contest_red));
                break;
        }
    }

    private void showHideHelpVideoSection(boolean showVideoSection) {
        if (showVideoSection) {
            helpVideoLinearLayout.setVisibility(View.VISIBLE);
        } else {
            helpVideoLinearLayout.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Bluetooth
     **/

    private void updateUIWithNewState(int state) {

        // Only the settled states act: off and on update the shared flag and rebuild the list,
        // while the transitional states are ignored.
        switch (state) {

            case BluetoothAdapter.STATE_OFF:
                AppInstanceData.bluetoothDisabled = true;

                checkForDevices();

                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                break;
            case BluetoothAdapter.STATE_ON:
                AppInstanceData.bluetoothDisabled = false;

                checkForDevices();

                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                break;
        }
    }

    /**
     * A new adapter is created for each call. A null list clears the adapter, leaving an empty
     * list view.
     */
    private void updatePairedSonars(ArrayList<PairedSonarData> pairedSonarDataList) {

        if (pairedSonarDataList != null) {
            // set the adapter
            pairedSonarAdapter = new PairedSonarAdapter(this, pairedSonarDataList);
            pairedSonarsListView.setAdapter(pairedSonarAdapter);
        } else {
            pairedSonarsListView.setAdapter(null);
        }
        // invalidate the view so that #'s will update
        pairedSonarsListView.invalidate();
    }

    /**
     * The pair button and the sonar title share one spot, so exactly one of the two is visible.
     */
    private void showHidePairFishhunterButton(boolean showButton) {

        if (showButton) {
            pairFishhunterRelativeLayout.setVisibility(View.VISIBLE);
            sonarTitleTextView.setVisibility(View.INVISIBLE);
        } else {
            pairFishhunterRelativeLayout.setVisibility(View.INVISIBLE);
            sonarTitleTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the rows in this order: bonded sonars (only when Bluetooth is on), then the demo row,
     * then the PC sonar row when both Wi-Fi flags allow it. It also sets the title text for each
     * case. The list click handler relies on this order.
     */
    private void updateSonarAvailabilityStatus(boolean isBluetoothSupported) {

        // update the availability status - label and make it visible
        ArrayList<PairedSonarData> pairedSonarDataList = new ArrayList<PairedSonarData>();
        PairedSonarData pairedSonarData;

        // Without Bluetooth hardware, only the demo row is offered.
        if (!isBluetoothSupported) {
            sonarTitleTextView.setText(getResources().getString(R.string.your_device_does_not_support_bluetooth));
            // show demo sonars
            if (showDemoMode) {
                fishHunterSonarId = getResources().getString(R.string.demo_sonar);
                fishHunterSonarMacAddress = "0";
                pairedSonarData = new PairedSonarData();
                pairedSonarData.setSonarId(fishHunterSonarId);
                pairedSonarData.setSonarMacAddress(fishHunterSonarMacAddress);
                pairedSonarDataList.add(pairedSonarData);
                updatePairedSonars(pairedSonarDataList);
            }
        } else {
            // check if Bluetooth is enabled for this device
            if (!bluetoothAdapter.isEnabled()) {
                sonarTitleTextView.setText(getResources().getString(R.string.bluetooth_is_disabled));
                // show demo sonars
                if (showDemoMode) {
                    fishHunterSonarId = getResources().getString(R.string.demo_sonar);
                    fishHunterSonarMacAddress = "0";
                    pairedSonarData = new PairedSonarData();
                    pairedSonarData.setSonarId(fishHunterSonarId);
                    pairedSonarData.setSonarMacAddress(fishHunterSonarMacAddress);
                    pairedSonarDataList.add(pairedSonarData);
                    updatePairedSonars(pairedSonarDataList);
                }
            } else {
                // Bluetooth enabled: list the paired devices on the screen or demo sonar
                // test for all paired FishHunters in BluetoothDevice array list
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                // If there are paired devices
                ArrayList<String> macAddresses = new ArrayList<String>();
                // record paired sonar macAddresses
                if (pairedDevices.size() > 0) {
                    // Loop through paired devices
                    ArrayList<ConnectedSonarData> connectedSonarDataArray = AppInstanceData.myFhDbHelper.getConnectedSonars();

                    for (BluetoothDevice device : pairedDevices) {
                        // Add paired devices FishHunters in the name to available sonars
                        String deviceName = device.getName();
                        // must be fishhunter
                        if (deviceName != null && !deviceName.isEmpty() && (deviceName.length() > 11 && deviceName.substring(0, 11).equals("FishHunter_") || (deviceName.length() > 7 && deviceName.substring(0, 7).equals("SONA.r_")) || (deviceName.length() > 11 && deviceName.substring(0, 11).equals("SONA.rBall_")))) {
                            String filteredDeviceName = SonarFilterFunctions.getFilteredAccesoryName(deviceName);

                            // A device whose filtered name is empty is left out of the list.
                            if (CommonFunctions.checkForNonEmptyAndNonNullString(filteredDeviceName)) {
                                fishHunterSonarId = filteredDeviceName;
                                fishHunterSonarMacAddress = device.getAddress(); // MAC address
                                pairedSonarData = new PairedSonarData();
                                pairedSonarData.setSonarId(fishHunterSonarId);
                                pairedSonarData.setSonarMacAddress(fishHunterSonarMacAddress);
                                // add to my macAddresses array list
                                macAddresses.add(fishHunterSonarMacAddress.replace(":", ""));
                                checkAndAddSonarUserDefinedName(pairedSonarData, connectedSonarDataArray);
                                // add to my pairSonarFragment array list
                                pairedSonarDataList.add(pairedSonarData);
                            }
                        }
                    }
                    // update the list
                    updatePairedSonars(pairedSonarDataList);
                    // Any pairing overlay is closed once bonded devices exist, so the refreshed
                    // list is visible.
                    dismissPairSonarFragment();
                }

                if (showDemoMode) {
                    // add a demo sonar
                    fishHunterSonarId = getResources().getString(R.string.demo_sonar);
                    fishHunterSonarMacAddress = "0";
                    pairedSonarData = new PairedSonarData();
                    pairedSonarData.setSonarId(fishHunterSonarId);
                    pairedSonarData.setSonarMacAddress(fishHunterSonarMacAddress);
                    pairedSonarDataList.add(pairedSonarData);
                    updatePairedSonars(pairedSonarDataList);
                }

                if (isPcSonarOn && turnWifiSonarOn) {
                    // add a pc sonar
                    fishHunterSonarId = getResources().getString(R.string.pc_sonar);
                    fishHunterSonarMacAddress = "0";
                    pairedSonarData = new PairedSonarData();
                    pairedSonarData.setSonarId(fishHunterSonarId);
                    pairedSonarData.setSonarMacAddress(fishHunterSonarMacAddress);
                    pairedSonarDataList.add(pairedSonarData);
                    updatePairedSonars(pairedSonarDataList);
                }
                // The synthetic rows count here, so with the demo row always added this branch is
                // the one taken.
                if (pairedSonarDataList.size() > 0) {
                    sonarTitleTextView.setText(getResources().getString(R.string.your_device_is_paired_with_the_following_sonars));

                    // upload MAC addresses
                    if (!didAlreadyUploadSonarList && macAddresses.size() > 0) {
                        MasterUploaderServices.checkAndUploadMyMacAddresses(getApplicationContext(), macAddresses);
                        didAlreadyUploadSonarList = true;
                    }
                } else {
                    // not paired to any FishHunter Sonar
                    sonarTitleTextView.setText(getResources().getString(R.string.your_device_isnt_paired_with_any_sonars));
                }
            }
        }
    }

    /**
     * Discovery results are dropped when no pairing fragment is open.
     */
    private void updateAvailableSonarList(AvailableSonarData availableSonarData) {
        // add to available sonar list in PairSonarFragment using Main Thread
        if (pairSonarFragment != null) {
            pairSonarFragment.addAvailableSonarAndUpdateListOnMainThread(availableSonarData);
        }
    }

    /**
     * Writes 1 for metric or 0 for imperial into the settings table, then sets the shared flag
     * from what the database returns, so the flag matches what was stored.
     */
    private void updateDbForMetric(boolean isMetric) {
        ContentValues cv = new ContentValues();
        cv.put("setting_name", "isMetric");
        if (isMetric) {
            cv.put("setting_value", 1);
        } else {
            cv.put("setting_value", 0);
        }
        AppInstanceData.myFhDbHelper.updateDatabase("t_settings", "setting_name='isMetric'", cv);
        AppInstanceData.isMetric = AppInstanceData.myFhDbHelper.getIntFromDatabase("t_settings", "setting_name='isMetric'", 2).equals(1);
    }

    // ---------------------------------------------------------------------------------------------
    // fragment management
    // ---------------------------------------------------------------------------------------------
    private void dismissSonarGlobalSettingsFragments() {
        // Each dismiss helper removes its fragment and clears the field, so the matching open
        // helper can create a new one later.
        if (sonarGlobalSettingsFragment != null) {
            sonarGlobalSettingsFragment.removeFragment();
            sonarGlobalSettingsFragment = null;
        }
    }

    private void dismissWeightMeasureFloatingFragment() {
        if (weightMeasureFloatingFragment != null) {
            weightMeasureFloatingFragment.removeFragment();
            weightMeasureFloatingFragment = null;
        }
    }

    private void dismissLoadingFloatingFragment() {
        // The busy flag is cleared even when there is no overlay to remove, which lets the
        // start-options dialog open again.
        isBusyLoading = false;
        if (loadingFragment != null) {
            loadingFragment.removeFragment();
            loadingFragment = null;
        }
    }

    /**
     * Copies the stored name of the first saved record whose MAC matches. When nothing matches,
     * the row keeps its sonar id as the label.
     */
    private void checkAndAddSonarUserDefinedName(PairedSonarData pairedSonarData, ArrayList<ConnectedSonarData> connectedSonarDataArray) {

        for (int i = 0; i < connectedSonarDataArray.size(); i++) {

            if (connectedSonarDataArray.get(i).getSonarMacAddress().equals(pairedSonarData.getSonarMacAddress())) {
                // found sonar name
                pairedSonarData.setSonarUserDefinedName(connectedSonarDataArray.get(i).getSonarName());
                break;
            }
        }
    }

    /**
     * Overwrites the shared value only when the database returns a non-empty MAC, so an empty
     * lookup keeps the old highlight.
     */
    private void getLastConnectedSonarMacAddress() {
        String lastPairedSonarMacAddress = AppInstanceData.myFhDbHelper.getLastConnectedSonarMacAddress();

        if (CommonFunctions.checkForNonEmptyAndNonNullString(lastPairedSonarMacAddress)) {
            AppInstanceData.lastPairedSonarMacAddress = lastPairedSonarMacAddress;
        }
    }

    /**
     * Shows a waiting toast, then asks the device to bond. Any failure inside createBond is caught
     * and reported as false. Completion is seen later through ACTION_BOND_STATE_CHANGED, which
     * rebuilds the list.
     */
    private boolean startPairingProcess() {

        boolean isBonded = false;
        String toastString = getResources().getString(R.string.attempting_to_pair_with) + " " + deviceToPairName + ". " + getResources().getString(R.string.pleaseWait);
        NewCommonFunctions.showCenterToast(getApplicationContext(), toastString, 0);

        try {

            isBonded = createBond(deviceToPair);

            if (isBonded) {
                Log.d(TAG, "isBonded ");
            } else {
                Log.d(TAG, "NOT Bonded ");
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return isBonded;
    }

    /**
     * Calls the device's createBond method by reflection and unboxes its Boolean result. A missing
     * method or a failed invocation throws to the caller.
     */
    private boolean createBond(BluetoothDevice btDevice) throws Exception {
        Class class1 = Class.forName("android.bluetooth.BluetoothDevice");
        Method createBondMethod = class1.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    // ---------------------------------------------------------------------------------------------
    // fragment management
    // ---------------------------------------------------------------------------------------------

    private void dismissPairSonarFragment() {

        // removeFragment runs before the field is cleared, so later calls become no-ops.
        if (pairSonarFragment != null) {
            pairSonarFragment.removeFragment();
            pairSonarFragment = null;
        }
    }

    private void dismissSonarOptionsFragment() {

        if (sonarOptionsFragment != null) {
            sonarOptionsFragment.removeOptionsFragment();
            sonarOptionsFragment = null;
        }
    }

    public void dismissStartSonarOptionsFragment() {

        if (startSonarOptionsFragment != null) {
            startSonarOptionsFragment.removeOptionsFragment();
            startSonarOptionsFragment = null;
        }
    }

    /**
     * Safe to call at any point: it stops the adapter's discovery, cancels and clears the timeout,
     * and resets the pairing fragment's progress state.
     */
    private void turnOffDiscovery() {

        Log.d(TAG, "turnOffDiscovery");
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        if (discoverTimer != null) {
            discoverTimer.cancel();
            discoverTimer = null;
        }
        if (pairSonarFragment != null) {
            pairSonarFragment.isDiscovering = false;
            pairSonarFragment.hideProgressBarFromMainThread();
        }
    }

    /**
     * Needs both adapter support and Bluetooth on. A disabled adapter shows an alert instead of
     * prompting to enable it.
     */
    private void turnOnDiscovery() {

        if (checkForBluetoothConnection(true)) {
            // check if Bluetooth is enabled for this device
            if (!bluetoothAdapter.isEnabled()) {
                dismissAlertFloatingFragment();
                String alertMsgContent = getResources().getString(R.string.bluetooth_is_disabled);
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), alertMsgContent, this, TAG);
            } else {
                // Bluetooth is enabled
                searchForSonarToPair();
            }
        }
    }

    /**
     * Starts a scan and arms a timeout. When startDiscovery returns false, an alert says discovery
     * is not possible and no timer is set.
     */
    private void searchForSonarToPair() {

        // start discovery process
        if (bluetoothAdapter != null && bluetoothAdapter.startDiscovery()) {
            if (pairSonarFragment != null) {
                pairSonarFragment.isDiscovering = true;
            }
            // An earlier timer is cancelled so a restarted scan gets a full window and the old
            // task cannot end it early.
            if (discoverTimer != null) {
                discoverTimer.cancel();
            }
            discoverTimer = new Timer();
            // set interval for timer (20 secs) once timer expires turn off discovery
            discoverTimer.schedule(new TimerTask() {

                // Runs on the Timer's background thread. It clears the field before finishing, so
                // the finish step's turnOffDiscovery does not cancel the timer from inside its own
                // task, and the fragment is touched only through its FromMainThread methods.
                public void run() {
                    // 20 - seconds
                    if (discoverTimer != null) {
                        discoverTimer = null;
                        discoveryTimeoutDidFinish();
                    }
                }
            }, 20000); // Delay in milliseconds - 20 seconds

        } else {
            dismissAlertFloatingFragment();
            String alertMsgContent = getResources().getString(R.string.can_not_discover_bluetooth_devices);
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), alertMsgContent, this, TAG);
        }
    }

    /**
     * The device and name are stored in fields because startPairingProcess reads them from there.
     */
    public void attemptToPair(AvailableSonarData availableSonarData) {

        deviceToPair = availableSonarData.bluetoothDevice;
        deviceToPairName = availableSonarData.sonarName;
        // begin pairing
        startPairingProcess();
    }

    /**
     * Opens the pairing fragment only once, then starts discovery either way, so a second tap
     * restarts the scan.
     */
    private void didPressPairFishhunter() {

        if (pairSonarFragment == null) {
            pairSonarFragment = new PairSonarFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.pairSonarFragmentRelativeLayout, pairSonarFragment);
            fragmentTransaction.commit();
        }

        turnOnDiscovery();
    }

    /**
     * Opens the PC sonar options fragment only once, and it stays until
     * dismissSonarOptionsFragment clears the field.
     */
    private void didPressPcSonar() {

        if (sonarOptionsFragment == null) {
            sonarOptionsFragment = new SonarOptionsFragment(this);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.pairSonarFragmentRelativeLayout, sonarOptionsFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Does nothing while a launch overlay is busy or the dialog is already open. Each opening
     * resets autoranging to on and shallow to off and passes the stored range index and current
     * power setting.
     */
    private void popupStartSonarOptions() {

        if (isBusyLoading) {

        } else {
            if (startSonarOptionsFragment == null) {
                isAutoRangingOn = true;
                isShallowWaterOn = false;

                startSonarOptionsFragment = StartSonarOptionsFragment.newInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("RANGE_INDEX", AppInstanceData.sonarRangeIndex);
                bundle.putInt("NUM_OF_RANGE", numOfRange);
                bundle.putInt("POWER_INDEX", powerIndex);
                bundle.putBoolean("IS_AUTORANGING_ON", isAutoRangingOn);
                bundle.putBoolean("IS_SHALLOW_WATER_ON", isShallowWaterOn);
                startSonarOptionsFragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                fragmentTransaction.add(R.id.baseV2RelativeLayout, startSonarOptionsFragment, TAG_START_SONAR_OPTIONS_FRAGMENT);
                // State loss is allowed so the dialog can still be added after the activity's
                // state has been saved.
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Ends discovery, then titles the fragment by whether any sonar was found during the window.
     */
    private void discoveryTimeoutDidFinish() {

        turnOffDiscovery();
        if (pairSonarFragment != null) {
            if (pairSonarFragment.availableDevices.size() > 0) {
                pairSonarFragment.updateTitleTextFromMainThread(getResources().getString(R.string.available_sonars));
            } else {
                pairSonarFragment.updateTitleTextFromMainThread(getResources().getString(R.string.could_not_find_any_sonars));
            }
        }
    }

    /**
     * Acts only in Bluetooth mode. When Bluetooth is off it asks the system to enable it, and the
     * list is rebuilt right away either way; the enable result arrives in onActivityResult.
     */
    private void checkForDevices() {

        if (connectionMode == 0) {
            if (checkForBluetoothConnection(true)) {
                // check if user has Bluetooth enabled
                if (!bluetoothAdapter.isEnabled()) {
                    // user has Bluetooth disabled: prompt user
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, Constants.REQUEST_ENABLE_BT);
                }
                updateSonarAvailabilityStatus(true);
            } else {
                updateSonarAvailabilityStatus(false);
            }
        }
    }

    /**
     * Returns false only when the phone has no Bluetooth adapter, optionally showing an alert. A
     * disabled adapter still returns true.
     */
    private boolean checkForBluetoothConnection(boolean warnForBluetoothDisabled) {

        boolean isBlueToothSupported = true;

        if (bluetoothAdapter == null) {
            Log.d(TAG, "Device does not support Bluetooth");
            isBlueToothSupported = false;
            if (warnForBluetoothDisabled) {
                dismissAlertFloatingFragment();
                String alertMsgContent = getResources().getString(R.string.your_device_does_not_support_bluetooth);
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), alertMsgContent, this, TAG);
            }
        }
        return isBlueToothSupported;
    }

    /**
     * Needs Bluetooth present and on. With it off, the shared flag is set and the list is rebuilt;
     * with it on, FindFishV2Activity opens in SONAR mode for the row. Returns true only when that
     * activity was started.
     */
    @SuppressLint("MissingPermission")
    private boolean connectToSonarByMacAddress(PairedSonarData pairedSonarData) {

        boolean didSuccessed = false;

        if (checkForBluetoothConnection(true)) {
            // check if Bluetooth is enabled for this device
            if (!bluetoothAdapter.isEnabled()) {
                AppInstanceData.bluetoothDisabled = true;
                updateSonarAvailabilityStatus(true);
            } else {
                // Bluetooth enabled
                // begin connecting process to sonar
                // record Sonar Data to analytics

                trackSonarEventToAppsFlyer();

                // A row missing its id or MAC opens nothing, and the method returns false.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(pairedSonarData.getSonarId()) && CommonFunctions.checkForNonEmptyAndNonNullString(pairedSonarData.getSonarMacAddress())) {

                    Intent nextActivityIntent = new Intent(SonarV2Activity.this, FindFishV2Activity.class);
                    nextActivityIntent.putExtra("MODE", "SONAR");
                    nextActivityIntent.putExtra("PAIRED_SONAR_DATA", pairedSonarData);
                    nextActivityIntent.putExtra("IS_LANDSCAPE", isLandscapeMode);
                    nextActivityIntent.putExtra("IS_ICE_FISHING_MODE", isIceFishingMode);

                    // Autoranging is the inverse of ice fishing, for example ice fishing on sends
                    // AUTORANGING false.
                    isAutoRangingOn = !isIceFishingMode;
                    nextActivityIntent.putExtra("AUTORANGING", isAutoRangingOn);
                    if (isTestMode) {
                        // Throws if the delay field holds text that is not an integer.
                        nextActivityIntent.putExtra("DELAY", Integer.valueOf(sonarTestDelayEditText.getText().toString()));
                    }
                    // The result comes back with REQUEST_FIND_FISH_ACTIVITY and is used to warn
                    // about lost or failed connections.
                    startActivityForResult(nextActivityIntent, REQUEST_FIND_FISH_ACTIVITY);
                    didSuccessed = true;
                }
            }
        } else {
            updateSonarAvailabilityStatus(false);
        }

        return didSuccessed;
    }

    /**
     * Reports the family and the first active mode in a fixed order: raw or fish view, ice
     * fishing, bottom mapping, contour, directional, then bathymetric. It reports nothing when the
     * family is outside 0 to 2 or no mode flag is set.
     */
    private void trackSonarEventToAppsFlyer() {
        String deviceVariant = "";
        switch (AppInstanceData.sonarVersionPicked) {
            case 0:
                deviceVariant = "military";
                break;
            case 1:
                deviceVariant = "3d";
                break;
            case 2:
                deviceVariant = "pro";
                break;
            default:
                return;
        }

        String accessory = "";
        if (AppInstanceData.isRawDataOn || AppInstanceData.isFishViewOn) {
            accessory = "fishing";
        } else if (AppInstanceData.isIceFishingOn) {
            accessory = "ice_fishing";
        } else if (AppInstanceData.isBottomMappingOn) {
            accessory = "3d_structure_maps";
        } else if (AppInstanceData.isBottomContourOn) {
            accessory = "3d_fishing";
        } else if (AppInstanceData.isDirectionalOn) {
            accessory = "directional_casting";
        } else if (AppInstanceData.isBathymetricMapOn) {
            accessory = "bathymetric_maps";
        } else {
            return;
        }

        AppsFlyerUtils.trackSonarUsageEvent(this.getApplicationContext(), deviceVariant, accessory);
    }


    /**
     * Closes the PC options fragment, reports usage, then launches only when the phone is on the
     * network matching the chosen family, or in debug mode. Otherwise a toast says what to fix.
     * The usage event is sent before the checks, even when the launch is refused.
     */
    public void connectToPCSonarByIpAdress(PairedSonarData pairedSonarData, boolean editNetworkIp) {
        dismissSonarOptionsFragment();
        trackSonarEventToAppsFlyer();
        // Debug mode bypasses the family match, which lets a PC sonar row connect from either
        // Wi-Fi family.
        if ((AppInstanceData.sonarVersionPicked == 1 && isWifi3dEvb) || (AppInstanceData.sonarVersionPicked == 2 && isWifiProEvb) || isDebuggingWifiMode) {
            // check connectionIP
            if (CommonFunctions.checkForNonEmptyAndNonNullString(localIpAddress) && localIpAddress.substring(0, 3).equals("192")) {
                // check for correct IP
                if (isLocalIpCorrect) {
                    // The overlay goes up only once all checks pass, just before the launch.
                    launchLoadingFragment();
                    startFindFishV2Activity(pairedSonarData, editNetworkIp);
                } else {
                    NewCommonFunctions.showCenterToast(getApplicationContext(), "PLEASE DISCONNECT FROM OTHER DEVICES AND REBOOT THE SONAR!", 0);
                }
            } else {
                NewCommonFunctions.showCenterToast(getApplicationContext(), "PLEASE REBOOT THE SONAR!", 0);
            }
        } else if (AppInstanceData.sonarVersionPicked == 1) {
            // you must be connected to the FishHunter3d
            NewCommonFunctions.showCenterToast(getApplicationContext(), "PLEASE CONNECT TO FishHunterWiFi FIRST!", 0);
        } else if (AppInstanceData.sonarVersionPicked == 2) {
            // you must be connected to the FishHunterPro
            NewCommonFunctions.showCenterToast(getApplicationContext(), "PLEASE CONNECT TO FishHunterPro FIRST!", 0);
        }
    }

    /**
     * Builds a PC_SONAR launch from the Wi-Fi state, the start options and the mode flags set
     * earlier. Without a Wi-Fi manager it only rebuilds the sonar list instead of launching.
     */
    private void startFindFishV2Activity(PairedSonarData pairedSonarData, boolean editNetworkIp) {

        // editNetworkIp is true only from the PC sonar dialog's OK button, so every other path
        // uses the fixed sonar address.
        String serverIpAdress = editNetworkIp ? pcSonarDialogEditText.getText().toString() : com.velnevel.fishhunter.utils.Constants.SONAR_IP;

        PairedSonarData tempSonarData = new PairedSonarData();
        // The sonar is identified by the access point's BSSID captured in
        // checkWifiIsConnectedToSonarSSID, not by a Bluetooth address.
        tempSonarData.setSonarMacAddress(fishhunter50MacAddress);

        Intent nextActivityIntent;
        if (mWifiManager != null) {
            // Asks to turn Wi-Fi on when it is off before handing over the connection.
            if (!mWifiManager.isWifiEnabled()) {
                mWifiManager.setWifiEnabled(true);
            }

            nextActivityIntent = new Intent(SonarV2Activity.this, FindFishV2Activity.class);
            nextActivityIntent.putExtra("MODE", "PC_SONAR");
            nextActivityIntent.putExtra("PAIRED_SONAR_DATA", tempSonarData);
            nextActivityIntent.putExtra("IS_LANDSCAPE", isLandscapeMode);
            nextActivityIntent.putExtra("IS_ICE_FISHING_MODE", isIceFishingMode);
            nextActivityIntent.putExtra("IS_STANDALONE_SONAR", editNetworkIp);
            nextActivityIntent.putExtra("SERVER_IP", serverIpAdress);
            nextActivityIntent.putExtra("CONNECTED_SSID", connected_SSID);
            // The first Wi-Fi family sends the stored transducer count and the Pro family sends 1.
            // In debug mode with neither flag set, no count is sent.
            if (isWifi3dEvb) {
                nextActivityIntent.putExtra("NUM_OF_TRANSDUCERS", numOfTransducer);
            } else if (isWifiProEvb) {
                nextActivityIntent.putExtra("NUM_OF_TRANSDUCERS", 1);
            }

            nextActivityIntent.putExtra("TRANSDUCER_INDEX", whichTransducer);
            nextActivityIntent.putExtra("IS_HIGH_FREQENCY", isHighFrequency);
            // Converts the family to a zero-based Wi-Fi mode: 1 becomes 0, 2 becomes 1, and family
            // 0 would become -1.
            nextActivityIntent.putExtra("WIFI_MODE", AppInstanceData.sonarVersionPicked - 1);

            if (sonarDemoRawDataList != null) {
                nextActivityIntent.putStringArrayListExtra("SONAR_DEMO_RAW_DATA_LIST", sonarDemoRawDataList);
            }
            nextActivityIntent.putExtra("DEBUG_MODE", isDebuggingWifiMode);
            // Debug mode forces Wi-Fi connection mode and manual ranging before those extras are
            // written.
            if (isDebuggingWifiMode) {
                connectionMode = 1;
                isAutoRangingOn = false;
            }
            nextActivityIntent.putExtra("CONNECTION_MODE", connectionMode);

            nextActivityIntent.putExtra("RANGE_INDEX", rangeIndex);
            nextActivityIntent.putExtra("AUTORANGING", isAutoRangingOn);
            nextActivityIntent.putExtra("SHALLOW_WATER", isShallowWaterOn);
            nextActivityIntent.putExtra("POWER_INDEX", powerIndex);
            nextActivityIntent.putExtra("IS_CONTINUE", isContinueFromPreviousContour);
            // A bathymetric session is attached only when continuing a contour and a session is
            // held.
            if (isContinueFromPreviousContour && tempBathymetricMapSession != null) {
                nextActivityIntent.putExtra("SONAR_BATHYMETRIC_MAP_SESSION", tempBathymetricMapSession);
            }
            startActivityForResult(nextActivityIntent, REQUEST_FIND_FISH_ACTIVITY);

        } else {
            updateSonarAvailabilityStatus(false);
        }
    }

    /**
     * Returns true only when Wi-Fi is on, the SSID matches one of the two sonar families and the
     * DHCP server is the fixed sonar gateway. It resets the family flags and hides the switch
     * button first, so a false result leaves no stale family from an earlier check.
     */
    private boolean checkWifiIsConnectedToSonarSSID() {

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        isWifi3dEvb = false;
        isWifiProEvb = false;
        isSwitchDeviceButtonOn = false;
        switchDeviceButtonRelativeLayout.setVisibility(View.GONE);

        if (mWifiManager.isWifiEnabled()) {
            mWifiInfo = mWifiManager.getConnectionInfo();
            mDhcpInfo = mWifiManager.getDhcpInfo();

            // When no BSSID is reported, a fixed placeholder keeps the MAC extra non-empty.
            if (CommonFunctions.checkForNonEmptyAndNonNullString(mWifiInfo.getBSSID())) {
                // Connected mac address
                fishhunter50MacAddress = mWifiInfo.getBSSID();
            } else {
                fishhunter50MacAddress = "AAAAAAAAAAAA";
            }

            if (CommonFunctions.checkForNonEmptyAndNonNullString(mWifiInfo.getSSID())) {
                // is connected to a FishHunterWiFi
                String ssid = mWifiInfo.getSSID().substring(1, mWifiInfo.getSSID().length() - 1);
                String mDeviceName = mWifiInfo.getSSID();

                if (NewCommonFunctions.checkForValidFishHunterWiFi(ssid) || NewCommonFunctions.checkForValidFishHunterWiFi(mDeviceName)) {
                    // Picks whichever form starts with F. For "\"Fxyz\"" the stripped Fxyz is
                    // kept; for an unquoted Fxyz the stripped form is xy, so the raw Fxyz is kept.
                    if (ssid.charAt(0) == 'F') {
                        connected_SSID = ssid;
                    } else {
                        connected_SSID = mDeviceName;
                    }
                    Log.d(TAG, "Connected To: " + connected_SSID);

                    // check for IP address
                    if (NewCommonFunctions.convertIntToIpAdress(mDhcpInfo.serverAddress).equals("192.168.1.1")) {
                        Log.d(TAG, "Connected To Sonar Wifi");
                        isWifi3dEvb = true;
                        localIpAddress = NewCommonFunctions.convertIntToIpAdress(mDhcpInfo.ipAddress);

                        // Only the one expected local address allows switching and live
                        // connection; any other address on the sonar network leaves
                        // isLocalIpCorrect false.
                        if (localIpAddress.equals("192.168.1.11")) {
                            isLocalIpCorrect = true;

                            switchDeviceButtonRelativeLayout.setVisibility(View.VISIBLE);
                            isSwitchDeviceButtonOn = true;

                        } else {
                            isLocalIpCorrect = false;
                        }
                        return true;
                    }
                } else if (NewCommonFunctions.checkForValidFishHunterPro(ssid) || NewCommonFunctions.checkForValidFishHunterPro(mDeviceName)) {
                    if (ssid.charAt(0) == 'F') {
                        connected_SSID = ssid;
                    } else {
                        connected_SSID = mDeviceName;
                    }
                    Log.d(TAG, "Connected To: " + connected_SSID);

                    // check for IP address
                    if (NewCommonFunctions.convertIntToIpAdress(mDhcpInfo.serverAddress).equals("192.168.1.1")) {
                        Log.d(TAG, "Connected To Sonar Wifi");
                        isWifiProEvb = true;
                        localIpAddress = NewCommonFunctions.convertIntToIpAdress(mDhcpInfo.ipAddress);

                        if (localIpAddress.equals("192.168.1.11")) {
                            isLocalIpCorrect = true;

                            switchDeviceButtonRelativeLayout.setVisibility(View.VISIBLE);
                            isSwitchDeviceButtonOn = true;

                        } else {
                            isLocalIpCorrect = false;
                        }
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        // Reached when the SSID matched a family but the DHCP server was not the sonar gateway.
        return false;
    }

    /**
     * Plays recorded data in FindFishV2Activity. The list may be null when no demo list has loaded
     * yet, and no result is requested.
     */
    private void connectToDemoSonar() {
        Intent nextActivityIntent;
        nextActivityIntent = new Intent(SonarV2Activity.this, FindFishV2Activity.class);
        nextActivityIntent.putExtra("MODE", "DEMO");
        nextActivityIntent.putStringArrayListExtra("SONAR_DEMO_RAW_DATA_LIST", sonarDemoRawDataList);
        nextActivityIntent.putExtra("IS_LANDSCAPE", isLandscapeMode);
        nextActivityIntent.putExtra("IS_ICE_FISHING_MODE", isIceFishingMode);
        nextActivityIntent.putExtra("CONNECTION_MODE", connectionMode);
        // Uses the same zero-based Wi-Fi mode conversion as the live launch.
        nextActivityIntent.putExtra("WIFI_MODE", (AppInstanceData.sonarVersionPicked - 1));
        startActivity(nextActivityIntent);
    }

    /**
     * Replays a saved bottom-mapping session in landscape without a live connection. It sets the
     * bottom-mapping flag and clears the raw, fish view, ice, contour and directional flags first.
     */
    private void connectToBottomMappingHistorySonar(BottomMappingSession bottomMappingSession) {

        AppInstanceData.isRawDataOn = false;
        AppInstanceData.isFishViewOn = false;
        AppInstanceData.isIceFishingOn = false;

        AppInstanceData.isBottomMappingOn = true;
        AppInstanceData.isBottomContourOn = false;
        AppInstanceData.isDirectionalOn = false;

        isIceFishingMode = false;
        isLandscapeMode = true;

        Intent nextActivityIntent;
        nextActivityIntent = new Intent(SonarV2Activity.this, FindFishV2Activity.class);
        nextActivityIntent.putExtra("MODE", "BOTTOM_MAPPING_HISTORY");
        nextActivityIntent.putExtra("SONAR_BOTTOM_MAPPING_SESSION", bottomMappingSession);
        nextActivityIntent.putExtra("IS_LANDSCAPE", isLandscapeMode);
        nextActivityIntent.putExtra("IS_ICE_FISHING_MODE", isIceFishingMode);
        nextActivityIntent.putExtra("CONNECTION_MODE", connectionMode);
        nextActivityIntent.putExtra("WIFI_MODE", (AppInstanceData.sonarVersionPicked - 1));

        startActivity(nextActivityIntent);
    }

    /**
     * The metric label is passed first and imperial second, which performBroadcastAction reads
     * back as LEFT for metric and RIGHT for imperial.
     */
    private void launchWeightMeasureDialog() {
        weightMeasureFloatingFragment = DialogUtils.customFloatingFragment(R.id.baseV2RelativeLayout, 50, getString(R.string.weight_and_measures), getString(R.string.choose_your_measurement_type), getString(R.string.metric), getString(R.string.imperial), this, TAG + "_WEIGHT_MEASURE_RESULT");
    }

    /**
     * Opens only when no chooser is open, passing the current sound file as an argument.
     */
    public void launchSonarSoundChooserFragment(String soundFileName) {

        if (sonarSoundChooserFragment == null) {
            sonarSoundChooserFragment = new SonarSoundChooserFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("SOUND_FILE_NAME", soundFileName);
            sonarSoundChooserFragment.setArguments(bundle);
            fragmentTransaction.add(R.id.baseV2RelativeLayout, sonarSoundChooserFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Passes the chosen sound to the settings fragment when it is open, then closes the chooser
     * either way.
     */
    public void setNewChosenSound(String soundFileName) {
        if (sonarGlobalSettingsFragment != null) {
            sonarGlobalSettingsFragment.updateSoundFile(soundFileName);
        }
        dismissSonarSoundChooserFragment();
    }

    public void dismissSonarSoundChooserFragment() {

        if (sonarSoundChooserFragment != null) {
            sonarSoundChooserFragment.removeFragment();
            sonarSoundChooserFragment = null;
        }
    }

    /**
     * Callbacks;
     ***/

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Routes results by request code: the Bluetooth enable prompt, FindFishV2Activity
        // launches, and bottom-mapping history.
        super.onActivityResult(requestCode, resultCode, data);

        // REQUEST_ENABLE_BT matches the enable-Bluetooth request started in checkForDevices.
        if (requestCode == Constants.REQUEST_ENABLE_BT) {
            // BLUETOOTH
            if (resultCode == Activity.RESULT_OK) {
                // Both outcomes record the Bluetooth state and then load the help list.
                AppInstanceData.bluetoothDisabled = false;
                checkAndLoadHelpVideos();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                AppInstanceData.bluetoothDisabled = true;
                Timber.d("Bluetooth Enable was CANCELED");
                checkAndLoadHelpVideos();
            }
        } else if (requestCode == REQUEST_FIND_FISH_ACTIVITY) {
            // SONAR CONNECTION

            if (resultCode == 1) {
                dismissAlertFloatingFragment();
                String alertMsgContent = getResources().getString(R.string.the_sonar_disconnected);
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), alertMsgContent, this, TAG);
            } else if (resultCode == RESULT_OK) {

                // Returning with RESULT_OK and no extras shows nothing.
                if (data.hasExtra("WARN_THAT_SONAR_CONNECTION_WAS_LOST")) {
                    // sonar & FindFishV2Activity - sonar connection was lost
                    dismissAlertFloatingFragment();
                    String alertMsgContent = getResources().getString(R.string.the_sonar_disconnected);
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), alertMsgContent, this, TAG);
                    // insert time data
                    NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);

                    // Closes the open usage record with the current time and a DISCONNECT reason.
                    // A failed write is only logged.
                    boolean successInsert = AppInstanceData.myFhDbHelper.setStopTimeForSonarUsage(AppInstanceData.currentPkSonarUsage, CommonFunctions.getUnixTimestamp(), "DISCONNECT");

                    if (!successInsert) {
                        Timber.e("INSERT STOP TIME STAMP FAILURE");
                    }
                    // -1 marks that no usage record is open.
                    AppInstanceData.currentPkSonarUsage = -1;

                } else if (data.hasExtra("WARN_THAT_SONAR_CONNECTION_COULD_NOT_BE_ESTABLISHED")) {
                    // and alert that the Sonar did not connect
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.could_not_connect_to_sonar), this, TAG);
                }
            }
        } else if (requestCode == REQUEST_CODE_BOTTOM_MAPPING_HISTORY) {
            // BOTTOM MAPPING HISTORY
            if (resultCode == RESULT_OK) {
                // A session returned by the history screen is stored in a field, then replayed
                // through connectToBottomMappingHistorySonar.
                if (data.hasExtra("BOTTOM_MAPPING_HISTORY_SESSION")) {
                    bottomMappingSession = (BottomMappingSession) data.getSerializableExtra("BOTTOM_MAPPING_HISTORY_SESSION");
                }

                if (bottomMappingSession == null) {
                    // something went wrong
                    Timber.d("SESSION IS INVALID");
                } else {
                    // start sonar minus connection
                    connectToBottomMappingHistorySonar(bottomMappingSession);
                }
            }
        }
    }

    /**
     * Sets bathymetric as the only active mode, forces landscape, and launches the live Wi-Fi view
     * with the fixed sonar address.
     */
    private void connectToBathymetricMapSonar() {

        AppInstanceData.isRawDataOn = false;
        AppInstanceData.isFishViewOn = false;
        AppInstanceData.isIceFishingOn = false;

        AppInstanceData.isBottomMappingOn = false;
        AppInstanceData.isBottomContourOn = false;
        AppInstanceData.isDirectionalOn = false;
        AppInstanceData.isBathymetricMapOn = true;

        isIceFishingMode = false;
        isLandscapeMode = true;
        startFindFishV2Activity(null, false);
    }

    /**
     * Rebuilds the whole screen for the new orientation: inflate, bind, wire, then restore lists,
     * panels, switch controls and the start-options dialog from fields. No saved instance state is
     * used, so any UI state not kept in a field resets.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // load a different layout based on the orientation
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_sonar_v3);

        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_sonar_v3_landscape);
        }
        ButterKnife.bind(this);
        currentOrientation = newConfig.orientation;
        createControlAndReferences();
        initListViews();
        // Mirrors onResume's check, so the list comes back the same way after a rotation.
        if (AppInstanceData.bluetoothDisabled) {
            updateSonarAvailabilityStatus(checkForBluetoothConnection(false));
        } else {
            checkForDevices();
        }

        updateSonarOptions();
        updateSonarSpeed();
        checkForSavedScansAndUpdateHistoryButton();
        showHidePairFishhunterButton(true);
        // Restores the tab highlight and panel, which a fresh layout would otherwise show in its
        // default state.
        updateConnectionSegmentedControl();

        if (isWifiOptionsOn) {
            if (AppInstanceData.sonarVersionPicked == 1) {
                wifiSonarOptionsRelativeLayout.setVisibility(View.VISIBLE);
            } else {
                proSonarOptionsRelativeLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (AppInstanceData.sonarVersionPicked == 1) {
                wifiSonarOptionsRelativeLayout.setVisibility(View.GONE);
            } else {
                proSonarOptionsRelativeLayout.setVisibility(View.GONE);
            }
        }

        if (isSwitchDeviceButtonOn) {
            switchDeviceButtonRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            switchDeviceButtonRelativeLayout.setVisibility(View.GONE);
        }
        if (isSwitchDeviceDialogOn) {
            switchDeviceRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            switchDeviceRelativeLayout.setVisibility(View.GONE);
        }

        // The new layout needs the chooser visibility applied again from the shared family value.
        if (AppInstanceData.sonarVersionPicked == -1) {
            sonarActivitySonarOptionsMainRelativeLayout.setVisibility(View.VISIBLE);
            historyRelativeLayout.setVisibility(View.INVISIBLE);
        } else {
            sonarActivitySonarOptionsMainRelativeLayout.setVisibility(View.GONE);
        }

        // Reads the user's current choices from the old dialog, creates a new one with them, and
        // replaces it under the same tag so unsaved edits survive the rotation.
        if (startSonarOptionsFragment != null) {
            int rangeOptionIndex = startSonarOptionsFragment.getRangeOptions();
            int powerOptionIndex = startSonarOptionsFragment.getPowerOptions();
            boolean isAutoRangingOn = startSonarOptionsFragment.getIsAutoRangingOn();
            boolean isShallowWaterOn = startSonarOptionsFragment.getIsShallowWaterOn();
            startSonarOptionsFragment = StartSonarOptionsFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("RANGE_INDEX", rangeOptionIndex);
            bundle.putInt("POWER_INDEX", powerOptionIndex);
            bundle.putBoolean("IS_AUTORANGING_ON", isAutoRangingOn);
            bundle.putBoolean("IS_SHALLOW_WATER_ON", isShallowWaterOn);
            bundle.putInt("NUM_OF_RANGE", numOfRange);
            startSonarOptionsFragment.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.baseV2RelativeLayout, startSonarOptionsFragment, TAG_START_SONAR_OPTIONS_FRAGMENT)
                    .commitAllowingStateLoss();
        }
    }

    // broadcast action callback

    public void performBroadcastAction(Context context, Intent intent, String action) {
        // Dispatches broadcasts by action string. Alert results are matched to this screen or to
        // its weight dialog by CALLING_ENTITY, and the other actions cover notifications,
        // settings, help loading, errors and pairing commands.
        if (action.equals("ALERT_FRAGMENT_RESULT")) {
            if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("OK")) {
                    dismissAlertFloatingFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            } else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_WEIGHT_MEASURE_RESULT")) {
                String result = intent.getStringExtra("RESULT");
                // LEFT means the first button, metric, as passed in launchWeightMeasureDialog.
                // Both choices save to the database and refresh the settings fragment when it is
                // open.
                if (result.equals("LEFT")) {
                    AppInstanceData.isMetric = true;
                    updateDbForMetric(AppInstanceData.isMetric);
                    dismissWeightMeasureFloatingFragment();
                    if (sonarGlobalSettingsFragment != null) {
                        sonarGlobalSettingsFragment.updateWeightMeasureValue();
                    }
                } else if (result.equals("RIGHT")) {
                    AppInstanceData.isMetric = false;
                    updateDbForMetric(AppInstanceData.isMetric);
                    dismissWeightMeasureFloatingFragment();
                    if (sonarGlobalSettingsFragment != null) {
                        sonarGlobalSettingsFragment.updateWeightMeasureValue();
                    }
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissWeightMeasureFloatingFragment();
                }
            }
        } else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            // alert
            dismissAlertFloatingFragment();
            // Makes the menu visible before showing the notification text in an alert.
            setMenuVisibility(true);
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, TAG);
        } else if (action.equals("SONAR_GLOBAL_SETTINGS_FRAGMENT")) {
            if (intent.hasExtra("SAVE")) {
                // hide fragment;
                dismissSonarGlobalSettingsFragments();
            } else if (intent.hasExtra("CHOOSE_WEIGHT_MEASURE")) {
                launchWeightMeasureDialog();
            }
        } else if (action.equals("SONAR_WEB_VIEW_ON_SIZE_CHANGED")) {
            // Help content loads on the first size change after launch only.
            if (didJustLaunch) {
                didJustLaunch = false;
                checkAndLoadHelpVideos();
            }
        } else if (action.equals("DID_FINISH_GETTING_SONAR_HELP_CONTENT")) {
            Log.d(TAG, "DID_FINISH_GETTING_SONAR_HELP_CONTENT");
            sonarHelpProgressBar.setVisibility(View.INVISIBLE);
            // update menu
            if (AppInstanceData.sonarHelpDataList != null) {
                sonarHelpDataAdapter = new SonarActivity.SonarHelpDataAdapter(this, R.layout.list_item_help, AppInstanceData.sonarHelpDataList);
                helpListView.setAdapter(sonarHelpDataAdapter);
                helpListView.invalidate();
            }
        } else if (action.equals("ERROR_NO_STRING")) {
            // Both error actions treat a help-fetch failure the same: the spinner stops and an
            // alert shows. Upload errors are only logged.
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if (errorEntity.equals("GetSonarHelpContentIntentService")) {
                sonarHelpProgressBar.setVisibility(View.INVISIBLE);
                // alert user
                dismissAlertFloatingFragment();
                String alertMsgContent = getResources().getString(R.string.an_error_occurred_while_trying_to_get_the_help_menu);
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), alertMsgContent, this, TAG);
            } else if (errorEntity.equals("UploadSonarListIntentService")) {
                Log.e(TAG, "ERROR_NO_STRING in UploadSonarListIntentService");
            }

        } else if (action.equals("ERROR_WITH_STRING")) {
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if (errorEntity.equals("GetSonarHelpContentIntentService")) {
                sonarHelpProgressBar.setVisibility(View.INVISIBLE);
                // alert user
                dismissAlertFloatingFragment();
                String alertMsgContent = getResources().getString(R.string.an_error_occurred_while_trying_to_get_the_help_menu);
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), alertMsgContent, this, TAG);
            } else if (errorEntity.equals("UploadSonarListIntentService")) {
                Log.e(TAG, "ERROR_WITH_STRING in UploadSonarListIntentService");
            }

        } else if (action.equals("PAIR_SONAR_FRAGMENT")) {
            // set-up my OK button click from the fragment instance here
            String pairSonarFragmentCommand = intent.getStringExtra("function");
            // The pairing fragment can close itself or restart discovery through this command
            // string.
            if (pairSonarFragmentCommand.equals("DISMISS_PAIR_SONAR_FRAGMENT")) {
                dismissPairSonarFragment();
            } else if (pairSonarFragmentCommand.equals("START_DISCOVERY")) {
                searchForSonarToPair();
            }

        } else if (action.equals("DID_UPLOAD_MAC_ADDRESSES_SONAR_LIST")) {
            Log.d(TAG, "DID_UPLOAD_MAC_ADDRESSES_SONAR_LIST");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Timber.d("Permission callback called-------");
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0) {
                boolean allGranted = true;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    showSonarOptions();
                } else {
                    Timber.d("Some permissions are not granted ask again ");
                    boolean showRationale = false;
                    for (String permission : permissions) {
                        // When no permission allows a rationale, the user has likely declined for
                        // good, so the settings hint is shown instead.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            showRationale = true;
                            break;
                        }
                    }
                    if (showRationale) {
                        NewCommonFunctions.showCenterToast(this, getString(R.string.storage_and_location_permissions_required_for_this_feature), 0);
                    } else {
                        Toast.makeText(this, R.string.go_to_settings_and_enable_permissions, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (requestCode == STORAGE_PERMISSION_REQUEST) {
            if (grantResults.length > 0) {
                boolean allGranted = true;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    startBathymetricMap();
                } else {
                    Timber.d("Some permissions are not granted ask again ");
                    boolean showRationale = false;
                    for (String permission : permissions) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            showRationale = true;
                            break;
                        }
                    }
                    if (showRationale) {
                        NewCommonFunctions.showCenterToast(this, getString(R.string.storage_permissions_required_for_this_feature), 0);
                    } else {
                        Toast.makeText(this, R.string.go_to_settings_and_enable_permissions, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Empty: the satellite switch hooks do nothing on this screen.
     */
    @Override
    public void didPressSatelliteSwitch(boolean isUpdatedToOn) {

    }

    @Override
    public void setSatelliteSwitchClickable(FishhunterSwitchButton satelliteSwitch) {

    }

    /**
     * PairedSonar Adapter
     ***/

    private class PairedSonarAdapter extends BaseAdapter {

        /**
         * Adapter over the list built by updateSonarAvailabilityStatus. It holds that same list
         * object, which the click handler reads back to find a row.
         */
        private Context mContext;
        private ArrayList<PairedSonarData> pairedSonars = null;

        public PairedSonarAdapter(Context c, ArrayList<PairedSonarData> pairedSonarDataList) {
            this.mContext = c;
            this.pairedSonars = pairedSonarDataList;
        }

        public int getCount() {
            return pairedSonars.size();
        }

        public Object getItem(int position) {
            return pairedSonars.get(position);
        }

        public long getItemId(int position) {
            // Item ids come from each entry's hashCode.
            return pairedSonars.get(position).hashCode();
        }

        public ArrayList<PairedSonarData> getPairedSonarList() {
            return pairedSonars;
        }

        /**
         * Reuses recycled rows through a ViewHolder. It shows the user-defined name when set,
         * otherwise the sonar id, and colors the last connected sonar yellow and the others white.
         * A row with an empty id keeps its recycled text.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // make the view upon request
            // get the current sonar data item
            View rowView = convertView;
            ViewHolder viewHolder = null;
            if (rowView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                rowView = inflater.inflate(R.layout.list_item_paired_sonar, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.pairedSonarTextView = rowView.findViewById(R.id.pairedSonarTextView);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            PairedSonarData pairedSonarData = pairedSonars.get(position);

            if (pairedSonarData != null) {
                if (CommonFunctions.checkForNonEmptyAndNonNullString(pairedSonarData.getSonarId())) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pairedSonarData.getSonarUserDefinedName())) {
                        // using the user defined name
                        viewHolder.pairedSonarTextView.setText(pairedSonarData.getSonarUserDefinedName());
                    } else {
                        // use the sonar id
                        viewHolder.pairedSonarTextView.setText(pairedSonarData.getSonarId());
                    }

                    // Compares against the MAC loaded by getLastConnectedSonarMacAddress, so the
                    // synthetic rows ("0") are highlighted only if that stored value is also "0".
                    if (AppInstanceData.lastPairedSonarMacAddress != null && AppInstanceData.lastPairedSonarMacAddress.equals(pairedSonarData.getSonarMacAddress())) {
                        viewHolder.pairedSonarTextView.setTextColor(mContext.getResources().getColor(R.color.fishhunter_yellow));
                    } else {
                        viewHolder.pairedSonarTextView.setTextColor(mContext.getResources().getColor(R.color.white));
                    }
                }
            }
            return rowView;
        }
    }

    /**
     * Caches the row's text view so getView does not repeat the lookup on recycled rows.
     */
    private class ViewHolder {
        TextView pairedSonarTextView;
    }
}
