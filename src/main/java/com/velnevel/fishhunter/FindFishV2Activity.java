/*
 * Runs one sonar screen whose data source and view are fixed when it is created. `onCreate` turns
 * the launch extras into mode flags and shared `AppInstanceData` settings, builds one `SonarData`
 * and depth finder per transducer, and attaches the scan and ruler panels. It then starts the
 * source in `startSonar`, at once or after the help tutorial closes. Pings decoded by the kernel,
 * by history loading or by demo threads land in the shared arrays. Kernels and workers call the
 * public methods, which post to the UI thread. Settings, alert results and GPS fixes arrive as one
 * broadcast that is registered only while the screen is resumed.
 */
package com.velnevel.fishhunter;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.velnevel.fishhunter.customViews.DepthTemperatureComboView;
import com.velnevel.fishhunter.customViews.PartialSwipeableViewPager;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.BathymetricData;
import com.velnevel.fishhunter.data.BathymetricMapSession;
import com.velnevel.fishhunter.data.BottomMappingSession;
import com.velnevel.fishhunter.data.PairedSonarData;
import com.velnevel.fishhunter.data.SinglePingData;
import com.velnevel.fishhunter.data.SonarDepthInfo;
import com.velnevel.fishhunter.data.SonarPingData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoadingFloatingFragment;
import com.velnevel.fishhunter.fragments.BottomMappingWizardFragment;
import com.velnevel.fishhunter.fragments.GettingGpsLocationFragment;
import com.velnevel.fishhunter.fragments.SonarGlobalSettingsFragmentV2;
import com.velnevel.fishhunter.fragments.SonarHelpFragment;
import com.velnevel.fishhunter.fragments.SonarSoundChooserFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.LocationServices;
import com.velnevel.fishhunter.map.MapBoxWrapper;
import com.velnevel.fishhunter.map.NewBathymetricMapRenderer;
import com.velnevel.fishhunter.sonar.RulerPanel;
import com.velnevel.fishhunter.sonar.SonarData;
import com.velnevel.fishhunter.sonarV2.ScanPanelV3;
import com.velnevel.fishhunter.sonarV2.SonarDepthFinderV2;
import com.velnevel.fishhunter.sonarV2.SonarKernelV3;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * The live sonar screen. MODE "SONAR" (Bluetooth) and "PC_SONAR" (WiFi) run the sonar through
 * SonarKernelV3, "DEMO" plays the asset scans, "HISTORY" shows the stored scans and
 * "BOTTOM_MAPPING_HISTORY" draws a saved 3D structure map. The view (fishing, ice fishing,
 * directional, 3D fishing, 3D structure map, bathymetric map) comes from the AppInstanceData flags
 * the caller set. Kernels, renderers and fragments call back into the public members below, many of
 * them from worker threads.
 */
public class FindFishV2Activity extends FragmentActivity {

    /**
     * Also used as the `CALLING_ENTITY` value of this screen's OK alerts, which is how
     * `performBroadcastAction` knows that an alert result belongs here.
     */
    private static final String TAG = "FindFishV2Activity";
    /**
     * Request code for the drop-pin screens; `onActivityResult` matches it to restore the
     * screenshot state and the sonar switch.
     */
    private static final int REQUEST_DROP_PIN = 1402;
    /**
     * Page count of the help adapter; `goToPreNextViewPager` keeps paging within 0..6 with it.
     */
    private static final int NUMBER_OF_HELP_PAGES = 7;
    /**
     * Demo transducers start this many frames into the demo list, so they do not show the same
     * frame at the same moment.
     */
    private static final int[] DEMO_START_OFFSETS = {0, 80, 120, 140, 60};
    /**
     * Asset path of the demo route read by `readDemoRoute`; the live route is appended to a file
     * of the same name, `pathFile`, in the session directory.
     */
    private static final String DEMO_BATHYMETRIC_ROUTE_FILE = "Demo/BathymetricData/pathFile";

    // Read by the kernels through the class
    public static String currentSSID = "";
    /**
     * Holds the screenshot handed to the drop-pin flow; it is set just before that flow launches
     * and set back to null when it returns.
     */
    public static Bitmap currentScreenShot;
    /**
     * Starts at the default sonar address and is replaced by a `SERVER_IP` extra; as a static it
     * keeps the last value given until another launch replaces it.
     */
    public static String serverIp = Constants.SONAR_IP;

    /**
     * These views are bound by `ButterKnife.bind` in `onCreate`, so they are null until after
     * `setContentView` and that bind call.
     */
    @BindView(R.id.findFishDirectionalViewChangeModeImageView)
    protected ImageView findFishDirectionalViewChangeModeImageView;
    @BindView(R.id.findFishTopMenuFullScreenTextView)
    protected TextView findFishTopMenuFullScreenTextView;
    @BindView(R.id.findFishTopMenuFullScreenButtonRelativeLayout)
    protected RelativeLayout findFishTopMenuFullScreenButtonRelativeLayout;
    @BindView(R.id.findFishTopMenuFullScreenImageView)
    protected ImageView findFishTopMenuFullScreenImageView;

    /**
     * Public so other classes can show it; it is made visible while history scans or a continued
     * bathymetric route load.
     */
    public ProgressBar loadingProgressBar;

    // Modes and options, from the intent
    /**
     * 0 live sonar, 1 stored scans history, 2 bottom mapping history, 3 live bathymetric map that
     * continues a saved session.
     */
    public int mode = 0;
    /**
     * Set only by `MODE DEMO`. Demo keeps `mode` at 0, so checks for a live sonar test this flag
     * as well as the mode.
     */
    public boolean isDemoMode;
    public boolean isHistoryMode;
    public boolean isLandscape;
    public boolean isIceFishingMode;
    public boolean isDebugWifiMode;
    public boolean isStandaloneSonar;
    public boolean isHighFrequency;
    public boolean isContinueFromPreviousPath;
    /**
     * Transducers the sonar runs. `decodeExtras` gives it a per-view default and never leaves it
     * below 1, and it decides whether the directional view starts as the quad view.
     */
    public int numOfTransducers;
    /**
     * Transducer whose pings feed the header outside the 3D views; `createSonarData` resets it to
     * 0 when it points past the created slots.
     */
    public int currentTransducer;
    /**
     * Last confirmed channel, which `resetChannelDueToChannelFail` puts the directional view back
     * on when a channel change fails.
     */
    public int previousTransducer;
    /**
     * Seconds the kernel waits before each new TX command.
     */
    public int delay;
    /**
     * Chooses the power scale (WiFi positions 0..23 or Bluetooth pulse width 1..3) and which
     * kernel request methods the settings use.
     */
    private int connectionMode; // 0 == Bluetooth, 1 == Wifi
    /**
     * Handed to the GPS wizard as the boolean `wifiMode == 0`.
     */
    private int wifiMode; // 0 == 3D, 1 == Pro
    private PairedSonarData currentlyConnectedSonar;
    /**
     * Names of the stored scans in `HISTORY` mode; `loadHistoryScans` takes the tail of this list
     * as the newest scans, and a null or empty list loads nothing.
     */
    private ArrayList<String> sonarRawDataList;
    /**
     * Asset paths of the demo scans; when the launcher passed none, `readDemoScans` fills it from
     * the default ordered list.
     */
    private ArrayList<String> sonarDemoRawDataList;
    private BathymetricMapSession bathymetricMapSession;
    private BottomMappingSession bottomMappingSession;

    // State shared with the kernels, renderers and fragments
    public boolean isCtxSwitchOn;
    public boolean isAutorangeRunning;
    public boolean isDisconnectedBefore;
    /**
     * Set when the user leaves with the back key, before the kernel is told to close the sonar and
     * exit.
     */
    public boolean pressedBackButton;
    public boolean startRecordingData;
    public boolean startSaveDataForBathymetricMap;
    public boolean isBathymetricDemoDone;
    /**
     * Gate for `internetChecker`: while it is false the checker does not test connectivity and
     * only reschedules itself.
     */
    public boolean canStartCheckingInternet = true;
    /**
     * While true, every `MY_CURRENT_LOCATION` fix is passed to the GPS wizard and, before saving
     * starts, to the map renderer; it also keeps location updates running.
     */
    public boolean isLocationForBathymetricMap;
    public boolean isLocationForBottomMapping;
    public boolean shouldShowWelcome;
    public boolean isT1onDirectionView;
    public boolean isDirectionalQuadView;
    public boolean isDirectionalFishView;
    public boolean isDirectionalFishingFullScreenMode;
    public float bottomMappingDistance;
    public String newSessionName;
    /**
     * Last GPS fix from the `LOCATION_SERVICES` broadcast, null until the first one arrives.
     * Worker-thread readers copy it to a local variable before using it.
     */
    public LatLng currentLocation;

    // Sonar
    private SonarKernelV3 sonarKernel;
    /**
     * Indexed by transducer. The kernel, depth finders and panels all hold these same arrays, so
     * clearing a slot here clears it for every reader.
     */
    private SonarData[] sonarData;
    private SonarDepthFinderV2[] sonarDepthFinder;
    /**
     * Newest ping per transducer, written by `createLastPingData` and read by the panels; a slot
     * stays null until its transducer sends a ping.
     */
    private SonarPingData[] lastSonarPingData;
    private ScanPanelV3 scanPanel;
    private ScanPanelV3 staticScanPanel;
    private RulerPanel rulerPanel;
    /**
     * Longer screen side in pixels. It is measured before `createSonarData`, which sizes the
     * column buffers from it in either orientation.
     */
    private int screenLongSide;

    // Demo playback
    private ArrayList<byte[]> demoScanList;
    /**
     * Demo bathymetric route, read lazily by the first boat move.
     */
    private ArrayList<BathymetricData> demoRoute;
    /**
     * Next demo route point. `processDemoData` does not reset it, so a restarted demo continues
     * along the route.
     */
    private int demoRouteIndex;
    /**
     * Volatile because demo threads, the UI thread and kernel callbacks all read it.
     */
    private volatile boolean isDemoRunning;
    /**
     * Each start or stop bumps this number. A demo thread keeps looping only while its own
     * generation still matches, so old threads end after their next sleep.
     */
    private volatile int demoGeneration;

    // Bathymetric map
    private NewBathymetricMapRenderer mapRenderer;
    private MapView mapView;
    /**
     * Route points. They are locked where they are added and looked up, because demo threads and
     * scan callbacks add points away from the UI thread.
     */
    private final ArrayList<BathymetricData> bathymetricPathList = new ArrayList<>();
    /**
     * The fix that produced the last route point; the same fix is never recorded twice.
     */
    private LatLng lastRecordedBathymetricLocation;
    /**
     * Once true, `internetChecker` stops rescheduling, so the warning shows at most once per
     * screen.
     */
    private boolean didWarnAboutInternet;

    // Controls
    private DepthTemperatureComboView depthTemperatureComboView;
    private TextView batteryPercentageTextView, leftDepthTextView, rightDepthTextView, rangeTextView;
    private TextView debugTestingTextView, debugFrequencyTextView, debugLogTextView;
    private SeekBar powerSeekBar;
    private ImageView onOffSwitchImageView;
    private ProgressBar takePhotoProgressBar, dropPinProgressBar;
    private LinearLayout scanLinearLayout, staticScanLinearLayout;
    private RelativeLayout helpRelativeLayout;
    private PartialSwipeableViewPager helpViewPager;
    /**
     * Rolling debug log capped at 50 lines; it is only touched inside posted UI-thread tasks.
     */
    private final ArrayList<String> debugLogLines = new ArrayList<>();
    /**
     * Once set, every later header update blanks the temperature.
     */
    private boolean isTemperatureHidden;
    /**
     * Range index behind `rangeTextView`. It is updated from kernel reports and settings, and is
     * first read from the stored index.
     */
    private int currentRangeIndex;

    // Dialogs and fragments
    private ProgressDialog sonarConnectProgressDialog;
    private ProgressDialog renderingProgressDialog;
    private AlertFloatingFragment alertFloatingFragment;
    /**
     * Metric or imperial chooser opened by `CHOOSE_WEIGHT_MEASURE`; its answer comes back with the
     * calling entity `TAG` plus `_WEIGHT_MEASURE_RESULT`.
     */
    private AlertFloatingFragment weightMeasureFloatingFragment;
    private SonarGlobalSettingsFragmentV2 sonarGlobalSettingsFragment;
    private SonarSoundChooserFragment sonarSoundChooserFragment;
    private BottomMappingWizardFragment bottomMappingWizardFragment;
    private GettingGpsLocationFragment gettingGpsLocationFragment;
    /**
     * Null while no counter shows; `launchCounterFragment` ignores calls while one exists.
     */
    private LoadingFloatingFragment counterFragment;

    /**
     * A new receiver is created in every `onResume` and unregistered in `onPause`.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Created on the first location request and then reused.
     */
    private LocationServices locationServices;
    private boolean isLocationForSaving;
    /**
     * Makes `startSonar` run at most once, whether it is reached from `onCreate` or from closing
     * the tutorial.
     */
    private boolean didStartSonar;
    /**
     * Set when the 3D structure wizard switches the sonar on. The end of autoranging clears it and
     * moves the wizard on to its counter view.
     */
    private boolean isWaitingForAutoRange;
    /**
     * Makes the dead-battery shutdown act only once, although the kernel calls it for every ping.
     */
    private boolean isKillingForDeadBattery;
    /**
     * Created during construction on the main thread, so posted `internetChecker` runs happen on
     * the UI thread.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before the map start and `setContentView` below.
        super.onCreate(savedInstanceState);
        NewCommonFunctions.updateRangeAndPulseScale();
        // Extras are read first because the layout, panels and kernel below depend on the mode,
        // the transducer count and the `AppInstanceData` flags that `decodeExtras` sets.
        decodeExtras();

        if (AppInstanceData.isBathymetricMapOn) {
            // Mapbox must be started before its map view is created
            MapBoxWrapper.start(this);
        }
        // The layout must be set before `ButterKnife.bind`, which fills the bound top-menu views
        // that `createControlReferences` uses.
        setContentView(R.layout.activity_find_fish_v2);
        ButterKnife.bind(this);

        // Orientation is fixed per launch from `IS_LANDSCAPE`.
        setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // For example a 2340 by 1080 screen gives 2340 here, whatever the orientation.
        screenLongSide = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);

        AppInstanceData.didFailAllConnectionAttempts = false;
        // The order matters: `createPanels` needs the `sonarData` arrays and the containers found
        // by `createControlReferences`, so both run first.
        createSonarData();
        createControlReferences();
        createPanels(savedInstanceState);

        // The kernel gets an empty address when no `PAIRED_SONAR_DATA` extra was passed.
        String macAddress = currentlyConnectedSonar != null ? currentlyConnectedSonar.getSonarMacAddress() : "";
        // Created in every mode, because history loading, demo playback and bottom-map drawing
        // also decode scans through `sonarKernel.decodeSinglePing`.
        sonarKernel = new SonarKernelV3(this, macAddress, sonarData, sonarDepthFinder);

        // The tutorial is shown first on the first launch of the fishing and ice fishing views; the
        // sonar starts when it is dismissed.
        boolean isFirstLaunch = isIceFishingMode ? AppInstanceData.isFirstLaunchIceFishingSonar : AppInstanceData.isFirstLaunchNormalSonar;
        // `mode` 0 also covers `DEMO`, so a first demo launch with these views shows the tutorial
        // too. History, bottom-mapping history and continued bathymetric modes never show it here.
        if (isFirstLaunch && mode == 0 && (AppInstanceData.isRawDataOn || AppInstanceData.isFishViewOn || AppInstanceData.isIceFishingOn)) {
            shouldShowWelcome = true;
            // `startSonar` is deferred until `dismissSonarHelpTutorial` runs.
            showSonarHelpTutorial();
        } else {
            startSonar();
        }
    }

    /**
     * Without a MODE extra the screen runs a live Bluetooth sonar.
     */
    private void decodeExtras() {
        // Called once from `onCreate`.
        Intent intent = getIntent();
        String modeString = intent.hasExtra("MODE") ? intent.getStringExtra("MODE") : "SONAR";
        // History modes keep the connection of the last sonar unless told
        int defaultConnectionMode = "SONAR".equals(modeString) ? 0 : ("PC_SONAR".equals(modeString) || AppInstanceData.isUsingWifiSonar ? 1 : 0);
        // For example, `HISTORY` after a WiFi session gives a default of 1, and `SONAR` always
        // gives 0; an explicit `CONNECTION_MODE` extra overrides both.
        connectionMode = intent.getIntExtra("CONNECTION_MODE", defaultConnectionMode);
        // `DEMO` leaves `mode` at 0 and only raises `isDemoMode`; any unknown `MODE` value behaves
        // as a live sonar.
        if ("HISTORY".equals(modeString)) {
            mode = 1;
            isHistoryMode = true;
            // Can be null, in which case `loadHistoryScans` returns without loading.
            sonarRawDataList = intent.getStringArrayListExtra("SONAR_RAW_DATA_LIST");
        } else if ("BOTTOM_MAPPING_HISTORY".equals(modeString)) {
            mode = 2;
            // Can be null, in which case `startSonar` draws nothing in mode 2.
            bottomMappingSession = (BottomMappingSession) intent.getSerializableExtra("SONAR_BOTTOM_MAPPING_SESSION");
        } else if ("DEMO".equals(modeString)) {
            isDemoMode = true;
        }
        isLandscape = intent.getBooleanExtra("IS_LANDSCAPE", false);
        isIceFishingMode = intent.getBooleanExtra("IS_ICE_FISHING_MODE", false);
        wifiMode = intent.getIntExtra("WIFI_MODE", 0);
        currentlyConnectedSonar = (PairedSonarData) intent.getSerializableExtra("PAIRED_SONAR_DATA");
        sonarDemoRawDataList = intent.getStringArrayListExtra("SONAR_DEMO_RAW_DATA_LIST");
        isStandaloneSonar = intent.getBooleanExtra("IS_STANDALONE_SONAR", false);
        if (intent.hasExtra("SERVER_IP")) {
            serverIp = intent.getStringExtra("SERVER_IP");
        }
        // A missing or null `CONNECTED_SSID` becomes an empty string rather than null.
        currentSSID = intent.hasExtra("CONNECTED_SSID") && intent.getStringExtra("CONNECTED_SSID") != null ? intent.getStringExtra("CONNECTED_SSID") : "";
        // Directional needs the five transducers and both 3D views the three front ones
        int defaultTransducers = AppInstanceData.isDirectionalOn ? 5 : (AppInstanceData.isBottomMappingOn || AppInstanceData.isBottomContourOn ? 3 : 1);
        // Without the extra, the directional view runs 5 transducers, 3D fishing or the 3D
        // structure map runs 3, and every other view runs 1.
        numOfTransducers = intent.getIntExtra("NUM_OF_TRANSDUCERS", defaultTransducers);
        // The 3D tab passes the count chosen in the PC sonar options, 0 until one was chosen
        if (numOfTransducers < 1) numOfTransducers = defaultTransducers;
        // Not range-checked here; `createSonarData` drops an index past the created slots back to
        // 0.
        currentTransducer = intent.getIntExtra("TRANSDUCER_INDEX", 0);
        previousTransducer = currentTransducer;
        isHighFrequency = intent.getBooleanExtra("IS_HIGH_FREQENCY", false);
        isDebugWifiMode = intent.getBooleanExtra("DEBUG_MODE", false);
        delay = intent.getIntExtra("DELAY", 0);
        // Either continue extra marks a continued bathymetric session.
        isContinueFromPreviousPath = intent.getBooleanExtra("IS_CONTINUE", false) || intent.getBooleanExtra("IS_CONTINUE_FROM_BATHYMETRIC_MAP", false);
        bathymetricMapSession = (BathymetricMapSession) intent.getSerializableExtra("SONAR_BATHYMETRIC_MAP_SESSION");
        // Mode 3 needs the map view on, a continue flag and a session object. A demo stays in mode
        // 0 even when it continues.
        if (AppInstanceData.isBathymetricMapOn && isContinueFromPreviousPath && bathymetricMapSession != null && !isDemoMode) {
            mode = 3;
        }

        // These extras overwrite the shared `AppInstanceData` settings rather than local copies,
        // so the new values outlast this screen.
        if (intent.hasExtra("AUTORANGING")) {
            AppInstanceData.isAutoRanging = intent.getBooleanExtra("AUTORANGING", true);
            // Power follows the depth while autoranging; otherwise the chosen power position holds
            AppInstanceData.isAutoAdjustPower = AppInstanceData.isAutoRanging;
        }
        if (intent.hasExtra("RANGE_INDEX")) {
            AppInstanceData.sonarRangeIndex = intent.getIntExtra("RANGE_INDEX", AppInstanceData.sonarRangeIndex);
        }
        if (intent.hasExtra("POWER_INDEX")) {
            AppInstanceData.powerSettingPosition = intent.getIntExtra("POWER_INDEX", 0);
        }
        if (intent.hasExtra("SHALLOW_WATER")) {
            AppInstanceData.isShallowWaterOn = intent.getBooleanExtra("SHALLOW_WATER", false);
        }
        // Derived from the final connection mode; demo timing in `DemoPlaybackRunnable` reads it.
        AppInstanceData.isUsingWifiSonar = connectionMode == 1;
        AppInstanceData.numOfTransducerRunning = numOfTransducers;
        // More than one transducer starts the directional view as the quad view, and a single one
        // starts it as the fish view.
        isDirectionalQuadView = numOfTransducers > 1;
        isDirectionalFishView = !isDirectionalQuadView;
        // 3D structure and bathymetric maps are built from the saved scans
        if ((mode == 0 || mode == 3) && !isDemoMode && (AppInstanceData.isBottomMappingOn || AppInstanceData.isBathymetricMapOn)) {
            // Turned on for live and continued sessions only; demo and history never record here.
            AppInstanceData.isRecordingOn = true;
        }
    }

    /**
     * One data set and depth finder per transducer; the 3D views always read the three front
     * transducers.
     */
    private void createSonarData() {
        // The 3D views always get three slots, even for one transducer. Otherwise each transducer
        // gets one slot, so the directional view with 5 gets 5 and the fishing view gets 1.
        int count = (AppInstanceData.isBottomMappingOn || AppInstanceData.isBottomContourOn) ? 3 : Math.max(numOfTransducers, 1);
        sonarData = new SonarData[count];
        sonarDepthFinder = new SonarDepthFinderV2[count];
        lastSonarPingData = new SonarPingData[count];
        for (int i = 0; i < count; i++) {
            sonarData[i] = new SonarData();
            // Two pixels is the narrowest ping column, so this fills the longest screen side
            sonarData[i].setDataSize(screenLongSide / 2);
            // The maximum matches the data size, so a 2340-pixel long side holds 1170 columns per
            // transducer.
            sonarData[i].setMaxSizeNeeded(screenLongSide / 2);
            sonarDepthFinder[i] = new SonarDepthFinderV2();
        }
        // A `TRANSDUCER_INDEX` beyond the created slots, for example 3 with a single slot, falls
        // back to transducer 0.
        if (currentTransducer >= count) {
            currentTransducer = 0;
        }
    }

    /**
     * Must run after `ButterKnife.bind` and after `decodeExtras`, because both the bound views and
     * the mode flags are used here.
     */
    private void createControlReferences() {
        loadingProgressBar = findViewById(R.id.loadingProgressBar);
        depthTemperatureComboView = findViewById(R.id.findFishDepthTemperatureComboView);
        // The combo view switches its layout for the bathymetric map.
        depthTemperatureComboView.changeContentView(AppInstanceData.isBathymetricMapOn);
        batteryPercentageTextView = findViewById(R.id.findFishBatteryPercentageTextView);
        leftDepthTextView = findViewById(R.id.findFish3dBottomLeftDepthTextView);
        rightDepthTextView = findViewById(R.id.findFish3dBottomRightDepthTextView);
        // The left and right depth texts are shown only in 3D fishing, where
        // `update3dBottomDepthValue` fills them.
        if (AppInstanceData.isBottomContourOn) {
            leftDepthTextView.setVisibility(View.VISIBLE);
            rightDepthTextView.setVisibility(View.VISIBLE);
        }
        rangeTextView = findViewById(R.id.findFishRangeTextView);
        // The range text starts from the stored index until the kernel or the settings report a
        // new one.
        currentRangeIndex = AppInstanceData.sonarRangeIndex;
        scanLinearLayout = findViewById(R.id.findFishScanLinearLayout);
        staticScanLinearLayout = findViewById(R.id.findFishStaticScanLinearLayout);
        helpRelativeLayout = findViewById(R.id.findFishHelpRelativeLayout);
        helpViewPager = findViewById(R.id.findFishHelpViewPager);

        onOffSwitchImageView = findViewById(R.id.findFishSonarOnOffSwitchImageView);
        onOffSwitchImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressOnOffSwitch();
                return false;
            }
        });
        ImageView settingsImageView = findViewById(R.id.findFishSettingsImageView);
        settingsImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressSettings();
                return false;
            }
        });
        takePhotoProgressBar = findViewById(R.id.takePhotoProgressBar);
        // The photo and pin buttons each ignore taps while their own progress bar is visible.
        findViewById(R.id.takePhotoLinearLayout).setOnClickListener(v -> didPressTakePhoto());
        dropPinProgressBar = findViewById(R.id.dropPinProgressBar);
        findViewById(R.id.dropPinLinearLayout).setOnClickListener(v -> didPressDropPin());

        // Power is a position 0..23 on WiFi and the pulse width 1..3 over Bluetooth
        powerSeekBar = findViewById(R.id.findFishPowerSeekBar);
        // Bluetooth pulse width 1..3 maps to progress 0..2, so a stored width of 3 shows as
        // progress 2; WiFi uses the stored position directly.
        powerSeekBar.setMax(connectionMode == 1 ? 23 : 2);
        powerSeekBar.setProgress(connectionMode == 1 ? AppInstanceData.powerSettingPosition : AppInstanceData.sonarPulseWidth - 1);
        powerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send settings. `setProgress` calls from kernel reports arrive
                // with `fromUser` false and are ignored, so reports do not echo back to the sonar.
                if (fromUser) {
                    didChangePower(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        if (AppInstanceData.isDirectionalOn) {
            findFishDirectionalViewChangeModeImageView.setVisibility(View.VISIBLE);
            // The lambda reads `isDirectionalFishView` at tap time: from the fish view a tap
            // switches to all transducers, and from the quad view it switches to one.
            findFishDirectionalViewChangeModeImageView.setOnClickListener(v -> didPressModeSwitch(isDirectionalFishView));
            findFishTopMenuFullScreenButtonRelativeLayout.setVisibility(View.VISIBLE);
            findFishTopMenuFullScreenButtonRelativeLayout.setOnClickListener(v -> didPressFullScreen());
            updateDirectionalButtons();
        }

        if (isDebugWifiMode) {
            findViewById(R.id.findFishDebugLinearLayout).setVisibility(View.VISIBLE);
            debugTestingTextView = findViewById(R.id.findFishDebugTestingTextView);
            debugLogTextView = findViewById(R.id.findFishDebugLogTextView);
            debugFrequencyTextView = findViewById(R.id.findFishDebugFrequencyTextView);
            debugFrequencyTextView.setText(isHighFrequency ? "HI" : "LO");
            // Asks for the opposite frequency, 0 while high and 1 while low. The label changes
            // only when the kernel reports back through
            // `updateFrequencyButtonForDebugTestingAppThread`.
            debugFrequencyTextView.setOnClickListener(v -> {
                if (sonarKernel != null) {
                    sonarKernel.requestUdpFrequencySetting(isHighFrequency ? 0 : 1);
                }
            });
        }

        // Only a live sonar can be switched and tuned
        if (mode == 1 || mode == 2) {
            // History modes hide the switch; demo keeps it to start and stop playback.
            onOffSwitchImageView.setVisibility(View.GONE);
        }
        // Demo and both history modes have no power slider.
        if (mode == 1 || mode == 2 || isDemoMode) {
            powerSeekBar.setVisibility(View.GONE);
        }
        updateRangeText();
    }

    /**
     * The main panel draws the chosen view. Ice fishing and directional add a static panel with
     * raw data or the fish view of the current transducer; the bathymetric map shows the map and
     * the static raw data panel.
     */
    private void createPanels(Bundle savedInstanceState) {
        // The fish, ice fishing and directional views use a fixed ruler.
        boolean isFixedRuler = AppInstanceData.isFishViewOn || AppInstanceData.isIceFishingOn || AppInstanceData.isDirectionalOn;
        rulerPanel = new RulerPanel(this, isFixedRuler);
        ((LinearLayout) findViewById(R.id.findFishRulerLinearLayout)).addView(rulerPanel);

        // With the map, the single scan panel goes into the static container and the scrolling
        // container is hidden, the reverse of the other views.
        if (AppInstanceData.isBathymetricMapOn) {
            scanPanel = new ScanPanelV3(this, sonarData, lastSonarPingData, rulerPanel, true);
            staticScanLinearLayout.addView(scanPanel);
            staticScanLinearLayout.setVisibility(View.VISIBLE);
            scanLinearLayout.setVisibility(View.GONE);

            mapRenderer = new NewBathymetricMapRenderer(this);
            // The renderer builds the map view from the saved state; this activity forwards each
            // lifecycle call to it.
            mapView = mapRenderer.setupMapView(savedInstanceState);
            FrameLayout mapFrameLayout = findViewById(R.id.findFishBathymetricMapFrameLayout);
            mapFrameLayout.addView(mapView);
            mapFrameLayout.setVisibility(View.VISIBLE);
        } else {
            scanPanel = new ScanPanelV3(this, sonarData, lastSonarPingData, rulerPanel, false);
            scanLinearLayout.addView(scanPanel);
            // Ice fishing and the directional view get a second, static panel that shares the same
            // data arrays.
            if (AppInstanceData.isIceFishingOn || AppInstanceData.isDirectionalOn) {
                staticScanPanel = new ScanPanelV3(this, sonarData, lastSonarPingData, rulerPanel, true);
                staticScanLinearLayout.addView(staticScanPanel);
                staticScanLinearLayout.setVisibility(View.VISIBLE);
            }
        }
        // Both panels start with this screen's mode and the stored range index.
        scanPanel.setMode(mode);
        scanPanel.setNewRangeIndex(AppInstanceData.sonarRangeIndex);
        if (staticScanPanel != null) {
            staticScanPanel.setMode(mode);
            staticScanPanel.setNewRangeIndex(AppInstanceData.sonarRangeIndex);
        }
    }

    /**
     * Runs once, after the tutorial when it is shown.
     */
    private void startSonar() {
        // Both `onCreate` and `dismissSonarHelpTutorial` reach this method, so the flag keeps the
        // kernel from being set up twice.
        if (didStartSonar) {
            return;
        }
        didStartSonar = true;

        // The branches are tested in order, so history and demo are decided before
        // `connectionMode`: a `DEMO` launch with `CONNECTION_MODE` 0 still plays the demo.
        if (mode == 1) {
            loadHistoryScans();
        } else if (mode == 2) {
            // A null session leaves the screen empty.
            if (bottomMappingSession != null) {
                newSessionName = bottomMappingSession.sessionDirectoryName;
                bottomMappingDistance = BottomMappingHistoryActivity.getBottomMappingDistance(newSessionName, this);
                startBottomMappingDrawing(true);
            }
        } else if (isDemoMode) {
            // In demo, the 3D structure map still goes through the wizard first instead of
            // starting playback here.
            if (AppInstanceData.isBottomMappingOn) {
                launchBottomMappingWizard();
            } else {
                processDemoData();
            }
        } else if (connectionMode == 0) {
            // Bluetooth sets up the same way for every view; the WiFi branches below differ per
            // view.
            sonarKernel.setupBluetoothKernel();
        } else if (AppInstanceData.isBottomMappingOn) {
            // When the history is full the screen finishes here, so the wizard is only launched
            // with a fresh session.
            if (createNewBottomMappingSession()) {
                launchBottomMappingWizard();
            }
        } else if (AppInstanceData.isBathymetricMapOn) {
            // A continued session loads its earlier route first; the GPS wizard then runs for both
            // new and continued sessions.
            if (mode == 3) {
                loadPreviousBathymetricPath();
            }
            launchBathymetricMapGpsFragment();
        } else {
            // The plain WiFi views connect straight away.
            startSettingUpWifiSonar();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Find Fish V2 Screen");
        // The map view exists only with the bathymetric map and needs every lifecycle call
        // forwarded.
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    protected void onResume() {
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        super.onResume();
        registerReceiver();

        // The panels and ruler are resumed before the render request below.
        scanPanel.onResume();
        scanPanel.redrawBottomMappingOnResume();
        scanPanel.redrawBottomContourOnResume();
        if (staticScanPanel != null) {
            staticScanPanel.onResume();
        }
        rulerPanel.resume();
        if (mapView != null) {
            mapView.onResume();
        }
        // Forces a render, so a resumed screen shows its data without waiting for the next ping.
        updateScanPanel();
        updateIfIceFishing();

        // The sonar WiFi may have been chosen in the system settings in step 1 of the bathymetric
        // wizard
        if (gettingGpsLocationFragment != null && gettingGpsLocationFragment.getStepInt() == 1) {
            // The GPS wizard's step-1 connection check is refreshed on return from the system
            // settings.
            gettingGpsLocationFragment.updateConnectToSonar(checkIfConnectedToSonarWifi());
        }
        // The internet check starts 5 s after each resume and is removed again in `onPause`.
        if (AppInstanceData.isBathymetricMapOn) {
            mHandler.postDelayed(internetChecker, 5000);
        }
    }

    @Override
    protected void onPause() {
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;
        super.onPause();
        // Paired with `registerReceiver` in `onResume`; broadcasts sent while paused are missed.
        unregisterReceiver(mReceiver);

        scanPanel.onPause();
        if (staticScanPanel != null) {
            staticScanPanel.onPause();
        }
        rulerPanel.pause();
        if (mapView != null) {
            mapView.onPause();
        }
        // Stops the pending internet check, so it can only run while resumed.
        mHandler.removeCallbacks(internetChecker);
        // Clears a pending pin spinner, so the pin button works again after returning.
        dropPinProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bumps the demo generation, so playback threads exit after their current sleep.
        stopDemoPlayback();
        stopUpdatingLocation();
        killSonarConnectProgressDialog();
        endRenderingProgressDialog();
        // A null token removes every pending callback and message, `internetChecker` included.
        mHandler.removeCallbacksAndMessages(null);
        if (sonarKernel != null) {
            sonarKernel.destroy();
            // If the kernel still holds its wakelock after `destroy`, it is released here.
            if (sonarKernel.mWakelock.isHeld()) {
                sonarKernel.mWakelock.release();
            }
        }
        if (mapRenderer != null) {
            mapRenderer.removeListeners();
            mapRenderer.clearMemory();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Open panels close first. Leaving turns a running sonar off and finishes through the kernel.
     */
    @Override
    public void onBackPressed() {
        // The sound chooser opens over the settings, so it closes before them.
        if (sonarSoundChooserFragment != null) {
            dismissSonarSoundChooserFragment();
            return;
        }
        if (sonarGlobalSettingsFragment != null) {
            // saveAndHide broadcasts SAVE, which dismisses the fragment
            sonarGlobalSettingsFragment.saveAndHide();
            return;
        }
        // Once finishing, further back presses do nothing.
        if (isFinishing()) {
            return;
        }
        pressedBackButton = true;
        // Demo threads and location updates stop before leaving by either path.
        stopDemoPlayback();
        stopUpdatingLocation();
        if (sonarKernel != null && sonarKernel.sonarIsOn) {
            // The kernel finishes the activity once the sonar stream is closed
            sonarKernel.mustExit = true;
            // The `mustExit` flag is set before the switch, so the kernel knows to finish the
            // screen once the stream closes.
            sonarKernel.toggleSonar();
        } else {
            // Demo, history and a live sonar that is off leave at once.
            super.onBackPressed();
        }
    }

    // region Sonar control

    public void startSettingUpWifiSonar() {
        // Called from `startSonar` and by the other classes that drive the WiFi setup.
        sonarKernel.setupWifiKernel();
    }

    public boolean isSonarOn() {
        // A running demo counts as a sonar that is on, so the switch, pin and drawing logic treat
        // both alike.
        if (isDemoMode) {
            return isDemoRunning;
        }
        return sonarKernel != null && sonarKernel.sonarIsOn;
    }

    /**
     * Range settings are only offered for a connected, running live sonar in mode 0 or 3.
     */
    public boolean checkIfCanShowRangeSettings() {
        return !isDemoMode && (mode == 0 || mode == 3) && sonarKernel != null
                && sonarKernel.checkIfSonarIsConnected() && sonarKernel.sonarIsOn;
    }

    public PairedSonarData getCurrentlyConnectedSonarData() {
        return currentlyConnectedSonar;
    }

    /**
     * In demo mode the switch starts and stops the demo playback. A live sonar is only switched on
     * once connected.
     */
    public void didPressOnOffSwitch() {
        // The switch toggles the demo using its running state, not the kernel's.
        if (isDemoMode) {
            if (isDemoRunning) {
                stopDemoPlayback();
            } else {
                processDemoData();
            }
        } else if (mode == 0 || mode == 3) {
            // A sonar that is off and not connected ignores the tap, though the button image below
            // is still refreshed.
            if (sonarKernel.sonarIsOn || sonarKernel.checkIfSonarIsConnected()) {
                sonarKernel.toggleSonar();
                // The 3D structure wizard shows its counter once the UDP kernel reports the stream
                // on, after any autoranging
                isWaitingForAutoRange = bottomMappingWizardFragment != null && sonarKernel.sonarIsOn;
            }
        }
        // Also corrects the image after a tap that changed nothing.
        updateOnOffButton();
    }

    public void updateOnOffButton() {
        // Posted to the UI thread because kernels call this from their own threads.
        runOnUiThread(() -> onOffSwitchImageView.setImageDrawable(ContextCompat.getDrawable(this,
                isSonarOn() ? R.drawable.switch_on_118x67 : R.drawable.switch_off_114x66)));
    }

    public void updateScreenAfterSonarConnected() {
        // Posted to the UI thread. While the wizard waits with the sonar still off it moves on;
        // otherwise the panels redraw with the connected data.
        runOnUiThread(() -> {
            if (bottomMappingWizardFragment != null && !isSonarOn()) {
                // connected: the wizard asks for the distance or speed next
                bottomMappingWizardFragment.updateScreenView(2);
            } else {
                // Redraws the 3D structure map and then requests a render.
                scanPanel.redrawBottomMappingOnResume();
                updateScanPanel();
            }
        });
    }

    public void launchConnectDialog() {
        // Any earlier dialog is dismissed first, so at most one shows.
        killSonarConnectProgressDialog();
        sonarConnectProgressDialog = NewCommonFunctions.launchProgressDialog(this, getString(R.string.checking_fishhunter_connection));
    }

    public void killSonarConnectProgressDialog() {
        if (sonarConnectProgressDialog != null) {
            sonarConnectProgressDialog.dismiss();
            sonarConnectProgressDialog = null;
        }
    }

    public void warnThatSonarConnectionWasLost() {
        // Both warnings finish the screen with a `RESULT_OK` whose extras name the warning.
        finishWithSonarWarning("WARN_THAT_SONAR_CONNECTION_WAS_LOST");
    }

    public void warnThatSonarConnectionCouldNotBeEstablished() {
        finishWithSonarWarning("WARN_THAT_SONAR_CONNECTION_COULD_NOT_BE_ESTABLISHED");
    }

    private void finishWithSonarWarning(String warning) {
        killSonarConnectProgressDialog();
        Intent returnIntent = new Intent();
        // The caller learns which warning applies from which key is true in the result data.
        returnIntent.putExtra(warning, true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Called for every ping of a dead battery; the first call closes the sonar and the screen.
     */
    public void killActivityDueToBatteryDead() {
        // Posted to the UI thread; the flag and `isFinishing` make later calls return at once.
        runOnUiThread(() -> {
            if (isKillingForDeadBattery || isFinishing()) {
                return;
            }
            isKillingForDeadBattery = true;
            NewCommonFunctions.showCenterToast(this, "SONAR BATTERY IS TOO LOW, PLEASE CHARGE THE SONAR!", Toast.LENGTH_LONG);
            // A running sonar exits through the kernel, as the back key does; a sonar that is off
            // just finishes.
            if (sonarKernel.sonarIsOn) {
                sonarKernel.mustExit = true;
                sonarKernel.toggleSonar();
            } else {
                finish();
            }
        });
    }

    public void changeChannelOnT1(int channel) {
        // Ignored while there is no UDP kernel.
        if (sonarKernel != null && sonarKernel.udpKernel != null) {
            sonarKernel.udpKernel.requestNewSonarChannel(channel);
        }
    }

    /**
     * The sonar did not switch channel, so the view goes back to the last confirmed one.
     */
    public void resetChannelDueToChannelFail() {
        // Posted because the kernel reports the failure from its own thread.
        runOnUiThread(() -> scanPanel.changeDirectionForDirectionalView(previousTransducer));
    }

    /**
     * Switches the directional view between all transducers (quad view) and the single tapped one.
     */
    public void didPressModeSwitch(boolean isAllTransducers) {
        // The two flags are always set as opposites.
        isDirectionalQuadView = isAllTransducers;
        isDirectionalFishView = !isAllTransducers;
        // With 5 transducers, for example, the quad view runs 5 and the fish view runs 1.
        int running = isAllTransducers ? numOfTransducers : 1;
        // Only a running WiFi sonar is told; in demo or while off, only the view changes.
        if (!isDemoMode && sonarKernel.udpKernel != null && isSonarOn()) {
            sonarKernel.udpKernel.requestNewTransducerMode(running);
        }
        // The kernel corrects both from the next pings
        AppInstanceData.numOfTransducerRunning = running;
        // The single-transducer view is flagged for classes that read it.
        isT1onDirectionView = running == 1;
        // Combo view mode 1 is used for the quad view and 0 for a single transducer.
        updateDepthTemperatureComboViewMode(isAllTransducers ? 1 : 0);
        updateDirectionalButtons();
        updateScanPanel();
    }

    private void didPressFullScreen() {
        // Full screen hides the scrolling scan container and leaves the static one in place.
        isDirectionalFishingFullScreenMode = !isDirectionalFishingFullScreenMode;
        scanLinearLayout.setVisibility(isDirectionalFishingFullScreenMode ? View.GONE : View.VISIBLE);
        updateDirectionalButtons();
        updateScanPanel();
    }

    private void updateDirectionalButtons() {
        // The icons and text follow the two flags, so this runs again after each toggle.
        findFishDirectionalViewChangeModeImageView.setImageResource(isDirectionalFishView ? R.drawable.sonar_view_directionalview : R.drawable.sonar_view_fishing);
        findFishTopMenuFullScreenImageView.setImageResource(isDirectionalFishingFullScreenMode ? R.drawable.sonar_view_directionalview : R.drawable.directional_expand_icon);
        findFishTopMenuFullScreenTextView.setText(isDirectionalFishingFullScreenMode ? R.string.sonar_view_directional_casting : R.string.sonar_view_fishing);
    }

    public void updateDepthTemperatureComboViewMode(int viewMode) {
        runOnUiThread(() -> depthTemperatureComboView.setMode(viewMode));
    }

    private void didChangePower(int progress) {
        // WiFi only stores the new position; nothing is sent to the sonar here.
        if (connectionMode == 1) {
            // The UDP kernel follows the manual position while auto power is off
            AppInstanceData.isAutoAdjustPower = false;
            // The stored position is what the UDP kernel reads.
            AppInstanceData.powerSettingPosition = progress;
        } else {
            // Bluetooth progress 0..2 becomes pulse width 1..3, which is stored and sent; progress
            // 1 sends 2.
            AppInstanceData.sonarPulseWidth = progress + 1;
            sonarKernel.requestPulseSettingV2(progress + 1);
        }
    }

    public void setPulseWidthProgress(int progress) {
        runOnUiThread(() -> powerSeekBar.setProgress(progress));
    }

    public void updatePowerSliderOnMainThread(int range, int pulseWidth, int gain) {
        runOnUiThread(() -> {
            // Trace: gain 1 gives -1, which is skipped and leaves the slider as it was, while gain
            // 10 gives 9. The range text updates either way.
            int powerIndex = getPowerIndexForComponents(pulseWidth, gain);
            if (powerIndex >= 0 && powerIndex <= 23) {
                powerSeekBar.setProgress(powerIndex);
            }
            currentRangeIndex = range;
            updateRangeText();
        });
    }

    /**
     * The UDP kernel's power table: gain below 4 gives gain-2, gain 4 gives pulsewidth-3, gain 5..14
     * gives gain-1 and gain 15 gives pulsewidth+8.
     */
    private int getPowerIndexForComponents(int pulseWidth, int gain) {
        // For example gain 3 gives 1, gain 4 with pulse width 5 gives 2, and gain 15 with pulse
        // width 4 gives 12.
        if (gain < 4) {
            return gain - 2;
        } else if (gain == 4) {
            return pulseWidth - 3;
        } else if (gain < 15) {
            return gain - 1;
        } else if (gain == 15) {
            return pulseWidth + 8;
        }
        // A gain above 15 maps to position 0.
        return 0;
    }

    public void updateAutoRangeSelectionOnMainThread() {
        runOnUiThread(() -> {
            // The slider stays disabled while autoranging runs.
            powerSeekBar.setEnabled(!isAutorangeRunning);
            updateRangeText();
            if (isWaitingForAutoRange && !isAutorangeRunning && bottomMappingWizardFragment != null) {
                isWaitingForAutoRange = false;
                // the counter screen
                bottomMappingWizardFragment.updateScreenView(5);
            }
        });
    }

    /**
     * Range index r spans (r + 1) * 10 m.
     */
    private void updateRangeText() {
        // For example index 4 is 50 m, shown as `50m`, or as `164ft` after rounding 164.04.
        int rangeInMeters = (currentRangeIndex + 1) * 10;
        if (AppInstanceData.isMetric) {
            rangeTextView.setText(rangeInMeters + "m");
        } else {
            rangeTextView.setText(Math.round(NewCommonFunctions.convertMetersToFeet(rangeInMeters)) + "ft");
        }
    }

    public void updateRulerRange(int range) {
        // The text changes, on the UI thread, only when the index differs; the panels and ruler
        // below are updated on every call.
        if (range != currentRangeIndex) {
            currentRangeIndex = range;
            runOnUiThread(this::updateRangeText);
        }
        scanPanel.currentRangeScale = range;
        scanPanel.setNewRangeIndex(range);
        if (staticScanPanel != null) {
            staticScanPanel.currentRangeScale = range;
            staticScanPanel.setNewRangeIndex(range);
        }
        rulerPanel.setNewRangeIndex(range);
        // Lets the ruler redraw with its new scale.
        rulerPanel.allowScreenUpdate = true;
    }

    // endregion

    // region Pings

    /**
     * Keeps the newest ping of each transducer for the flasher and directional views.
     */
    public void createLastPingData(float[] fishPositions, int[] fishMaxIntensities, SonarDepthInfo depthInfo, int[] singleIntArray, int[] colorIntColumn, int transducerIndex) {
        // A new object every ping, so panels holding the previous one are not changed under them.
        SonarPingData pingData = new SonarPingData();
        pingData.fishPositionsArrayV2 = fishPositions;
        pingData.fishMaxIntensityArrayV2 = fishMaxIntensities;
        pingData.sonarDepthInfo = depthInfo;
        pingData.singleIntArray = singleIntArray;
        pingData.colorIntColumn = colorIntColumn;
        // Out-of-range indices are dropped, for example index 3 when only three slots exist.
        if (transducerIndex >= 0 && transducerIndex < lastSonarPingData.length) {
            lastSonarPingData[transducerIndex] = pingData;
        }
    }

    public void updateScanPanel() {
        requestRender(scanPanel);
        // The directional view also renders its static panel; ice fishing does that through
        // `updateIfIceFishing`.
        if (AppInstanceData.isDirectionalOn) {
            requestRender(staticScanPanel);
        }
    }

    /**
     * In ice fishing the static panel shows the raw data beside the flasher.
     */
    public void updateIfIceFishing() {
        if (AppInstanceData.isIceFishingOn) {
            requestRender(staticScanPanel);
        }
    }

    private void requestRender(ScanPanelV3 panel) {
        // Null panels are skipped, since the static panel only exists in some views.
        if (panel != null) {
            panel.setAllowScreenUpdate(true);
            panel.requestRender();
        }
    }

    public boolean isBottomContourStopDrawing() {
        return scanPanel != null && scanPanel.isBottomContourStopDrawing();
    }

    /**
     * Depth, temperature and battery of a ping. In 3D fishing, transducers 1 and 2 (left and right)
     * have their own depth text.
     */
    public void updateHeaderInfoOnMainThread(SinglePingData pingData, int transducerIndex) {
        // A null ping, such as from an empty history load, changes nothing.
        if (pingData == null) {
            return;
        }
        // In 3D fishing only the front transducer fills the combo view; the side transducers go to
        // their own texts.
        if (AppInstanceData.isBottomContourOn && transducerIndex != 0) {
            update3dBottomDepthValue(pingData, transducerIndex);
            return;
        }
        // Copied out before posting, so the posted task shows the values of this ping.
        final float depth = pingData.depthInMeters;
        final float temperature = pingData.waterTemperatureInCelsius;
        final float batteryPercentage = pingData.batteryPercentage;
        runOnUiThread(() -> {
            // Shows N/A when the depth finder setting is off.
            depthTemperatureComboView.updateDepthValue(AppInstanceData.isDepthFinderOn ? formatDepth(depth) : getString(R.string.na));
            if (isTemperatureHidden) {
                depthTemperatureComboView.updateTemperatureValue("");
            } else if (AppInstanceData.isMetric) {
                depthTemperatureComboView.updateTemperatureValue(String.format(Locale.ENGLISH, "%.1f", temperature) + " C");
            } else {
                depthTemperatureComboView.updateTemperatureValue(String.format(Locale.ENGLISH, "%.1f", NewCommonFunctions.convertCelsuisToFahrenheit(temperature)) + " F");
            }
            // Battery is shown only for a live sonar: green above 20 % and red at 20 % or below.
            // Demo and history show N/A in green.
            if (AppInstanceData.isBatteryLifeOn && (mode == 0 || mode == 3) && !isDemoMode) {
                batteryPercentageTextView.setTextColor(ContextCompat.getColor(this, batteryPercentage > 20 ? R.color.comment_green : R.color.plain_red));
                batteryPercentageTextView.setText(String.format(Locale.ENGLISH, "%.0f", batteryPercentage) + "%");
            } else {
                batteryPercentageTextView.setTextColor(ContextCompat.getColor(this, R.color.comment_green));
                batteryPercentageTextView.setText(getString(R.string.na));
            }
            // In demo, the wizard's current depth is fed from each header update.
            if (bottomMappingWizardFragment != null && isDemoMode) {
                bottomMappingWizardFragment.updateCurrentSettings(depth);
            }
        });
    }

    /**
     * Two decimals below 2 m, one from 2 m up, in metres or feet.
     */
    private String formatDepth(float depthInMeters) {
        // For example 1.234 m gives `1.23m` and 5.67 m gives `5.7m`. Feet use the same cutoff in
        // metres, so 1.5 m shows as `4.92F`.
        String format = depthInMeters < 2 ? "%.2f" : "%.1f";
        if (AppInstanceData.isMetric) {
            return String.format(Locale.ENGLISH, format, depthInMeters) + "m";
        }
        return String.format(Locale.ENGLISH, format, NewCommonFunctions.convertMetersToFeet(depthInMeters)) + "F";
    }

    public void update3dBottomDepthValue(SinglePingData pingData, int transducerIndex) {
        if (pingData == null || transducerIndex == 0) {
            return;
        }
        final String depthText = formatDepth(pingData.depthInMeters);
        // Index 1 goes to the left text and any other index to the right one.
        runOnUiThread(() -> (transducerIndex == 1 ? leftDepthTextView : rightDepthTextView).setText(depthText));
    }

    /**
     * Firmware that does not report the water temperature hides it.
     */
    public void hideAllTemperatureLayout() {
        // The flag also keeps later header updates from writing it back.
        isTemperatureHidden = true;
        runOnUiThread(() -> depthTemperatureComboView.updateTemperatureValue(""));
    }

    // endregion

    // region History and demo

    /**
     * Loads the newest stored scans that fit the screen.
     */
    private void loadHistoryScans() {
        // Nothing to load, so the progress bar never appears.
        if (sonarRawDataList == null || sonarRawDataList.isEmpty()) {
            return;
        }
        loadingProgressBar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            // At most one screen of columns: 2000 names with room for 1170 columns loads the last
            // 1170.
            int count = Math.min(sonarRawDataList.size(), sonarData[0].getMaxNumberOfColumns());
            // The tail is copied, so the worker thread has its own list.
            ArrayList<String> names = new ArrayList<>(sonarRawDataList.subList(sonarRawDataList.size() - count, sonarRawDataList.size()));
            ArrayList<byte[]> scans = NewCommonFunctions.getScanByteArrayListForNames(this, names);
            SinglePingData lastPingData = null;
            // Decoding each scan in order fills `sonarData` as live pings would; only the last
            // ping's header is shown.
            for (byte[] scan : scans) {
                lastPingData = sonarKernel.decodeSinglePing(scan, 0, NewCommonFunctions.getUnixTimestampInMillescondsString());
            }
            // With no decoded scans `lastPingData` is null, which the header update ignores.
            updateHeaderInfoOnMainThread(lastPingData, 0);
            runOnUiThread(() -> loadingProgressBar.setVisibility(View.GONE));
            updateScanPanel();
            updateIfIceFishing();
        }).start();
    }

    /**
     * (Re)starts the demo playback from empty data, one thread per transducer.
     */
    public void processDemoData() {
        // Stopping first bumps the generation, so threads from an earlier run exit instead of
        // doubling the playback.
        stopDemoPlayback();
        // The asset bytes are read once and reused on every restart.
        if (demoScanList == null) {
            demoScanList = readDemoScans();
        }
        for (int i = 0; i < sonarData.length; i++) {
            sonarData[i].clearSonarData();
            sonarDepthFinder[i].resetData();
            lastSonarPingData[i] = null;
        }
        isDemoRunning = true;
        // All threads of this run share one generation number.
        final int generation = ++demoGeneration;
        for (int i = 0; i < sonarData.length; i++) {
            // One thread per data slot, so the directional view with 5 transducers plays on 5
            // threads.
            new Thread(new DemoPlaybackRunnable(i, generation)).start();
        }
        updateOnOffButton();
    }

    private void stopDemoPlayback() {
        isDemoRunning = false;
        demoGeneration++;
    }

    private ArrayList<byte[]> readDemoScans() {
        ArrayList<byte[]> scans = new ArrayList<>();
        if (sonarDemoRawDataList == null) {
            // Falls back to the default ordered list for the current view.
            sonarDemoRawDataList = NewCommonFunctions.getRawSonarDemoFilenamesInOrder(this, isIceFishingMode);
        }
        for (String path : sonarDemoRawDataList) {
            // A file that fails to read is logged and skipped, so the list can hold fewer scans
            // than names.
            try (InputStream in = getAssets().open(path)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int count;
                // Reads until `read` reports no more bytes, joining the 2048-byte chunks.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                scans.add(out.toByteArray());
            } catch (IOException e) {
                Log.e(TAG, "demo scan " + path, e);
            }
        }
        return scans;
    }

    /**
     * Rows "lat TAB lng TAB depth TAB timestamp".
     */
    private ArrayList<BathymetricData> readDemoRoute() {
        ArrayList<BathymetricData> route = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(DEMO_BATHYMETRIC_ROUTE_FILE)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t");
                // Rows with fewer than four fields are skipped. A bad number stops reading
                // altogether and keeps the rows parsed so far.
                if (fields.length >= 4) {
                    route.add(new BathymetricData(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]), Float.parseFloat(fields[2]), fields[3]));
                }
            }
        } catch (IOException | NumberFormatException e) {
            Log.e(TAG, "demo route", e);
        }
        return route;
    }

    /**
     * Plays the demo scans for one transducer at the sonar's ping rate: 80 ms per frame on WiFi,
     * 200 ms over Bluetooth. The front transducer also moves the bathymetric demo boat one route
     * point every 100 frames.
     */
    private class DemoPlaybackRunnable implements Runnable {
        /**
         * A data slot index, also used to stagger the start frame.
         */
        private final int transducerIndex;
        private final int generation;

        DemoPlaybackRunnable(int transducerIndex, int generation) {
            this.transducerIndex = transducerIndex;
            this.generation = generation;
        }

        @Override
        public void run() {
            // An empty scan list ends the thread at once.
            if (demoScanList.isEmpty()) {
                return;
            }
            // Transducer 2 with 100 scans starts at 120 % 100 = 20; a sixth transducer would wrap
            // back to offset 0.
            int index = DEMO_START_OFFSETS[transducerIndex % DEMO_START_OFFSETS.length] % demoScanList.size();
            // Ends when a stop or restart bumps the generation, or when the screen is finishing.
            while (generation == demoGeneration && !isFinishing()) {
                SinglePingData pingData = sonarKernel.decodeSinglePing(demoScanList.get(index), transducerIndex, NewCommonFunctions.getUnixTimestampInMillescondsString());
                boolean is3dView = AppInstanceData.isBottomContourOn || AppInstanceData.isBottomMappingOn;
                // The 3D views take the header from the front transducer, and the other views from
                // the chosen one.
                if (transducerIndex == (is3dView ? 0 : currentTransducer)) {
                    updateHeaderInfoOnMainThread(pingData, transducerIndex);
                }
                if (AppInstanceData.isBottomContourOn) {
                    update3dBottomDepthValue(pingData, transducerIndex);
                }
                // Only the front transducer's thread requests renders, so the panels redraw once
                // per frame rather than once per transducer.
                if (transducerIndex == 0) {
                    updateIfIceFishing();
                    updateScanPanel();
                    // With 250 scans the boat moves at frames 0, 100 and 200 of each pass through
                    // the list.
                    if (AppInstanceData.isBathymetricMapOn && index % 100 == 0) {
                        moveBathymetricDemoBoat();
                    }
                }
                try {
                    // Waits between frames: 80 ms on WiFi and 200 ms on Bluetooth.
                    Thread.sleep(AppInstanceData.isUsingWifiSonar ? 80 : 200);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread.
                    return;
                }
                // Wraps to the first scan after the last one.
                index = (index + 1) % demoScanList.size();
            }
        }
    }

    private void moveBathymetricDemoBoat() {
        if (demoRoute == null) {
            // The route asset is read on the first move only.
            demoRoute = readDemoRoute();
        }
        if (demoRouteIndex < demoRoute.size()) {
            // Demo points are drawn on the map but not saved to a file.
            addBathymetricPathPoint(demoRoute.get(demoRouteIndex++), false);
        } else {
            // After the last point the boat stays at the end and the done flag is set.
            isBathymetricDemoDone = true;
        }
    }

    // endregion

    // region 3D structure map (bottom mapping)

    /**
    * A new session directory for the recording; at the maximum number of maps the history screen
    * asks to delete one first.
    */
    private boolean createNewBottomMappingSession() {
        // A full history opens the history screen and finishes this one, so no wizard launches.
        if (BottomMappingHistoryActivity.checkForMaximumBottomMappingSessions(this)) {
            Intent intent = new Intent(this, BottomMappingHistoryActivity.class);
            intent.putExtra("PROMPT_FOR_MAXIMUM_REACHED", true);
            startActivity(intent);
            finish();
            return false;
        }
        // Named by the current Unix timestamp, so each session gets its own directory.
        newSessionName = NewCommonFunctions.getUnixTimestampAsString();
        BottomMappingHistoryActivity.createNewBottomMappingSession(this, newSessionName);
        // The depth limits restart for the new map.
        AppInstanceData.sonarMinDepth = 0;
        AppInstanceData.sonarMaxDepth = 0;
        // On a wizard restart the wizard is told the new name.
        if (bottomMappingWizardFragment != null) {
            bottomMappingWizardFragment.currentSessionName = newSessionName;
        }
        return true;
    }

    private void launchBottomMappingWizard() {
        bottomMappingWizardFragment = new BottomMappingWizardFragment();
        bottomMappingWizardFragment.currentSessionName = newSessionName;
        // `commitAllowingStateLoss` lets the add go through even after the state was saved.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.findFishMainRelativeLayout, bottomMappingWizardFragment)
                .commitAllowingStateLoss();
    }

    /**
     * The wizard's restart: it deleted the session, so the recording starts over in a new one.
     */
    public void resetSonarForBottomMappingWizard() {
        for (int i = 0; i < sonarData.length; i++) {
            sonarData[i].clearSonarData();
            sonarDepthFinder[i].resetData();
        }
        // Demo has no session files, so only the depth limits reset.
        if (isDemoMode) {
            AppInstanceData.sonarMinDepth = 0;
            AppInstanceData.sonarMaxDepth = 0;
        } else {
            createNewBottomMappingSession();
        }
    }

    public void disableBottomMappingCounter(boolean updateScreen) {
        if (bottomMappingWizardFragment != null) {
            bottomMappingWizardFragment.disableCounter(updateScreen);
        }
    }

    public void updateBottomMappingFragmentRealTimeSetting(float depth) {
        runOnUiThread(() -> {
            if (bottomMappingWizardFragment != null) {
                bottomMappingWizardFragment.updateCurrentSettings(depth);
            }
        });
    }

    /**
     * Ends the recording and draws the map from the session's saved scans (demo: from the played
     * data). Without valid data the session is dropped and the screen closes.
     */
    public void startBottomMappingDrawing(boolean isDataValid) {
        startRecordingData = false;
        // A running sonar or demo is stopped through the same switch path as a tap.
        if (isSonarOn()) {
            didPressOnOffSwitch();
        }
        // Later header and autorange updates no longer reach the wizard.
        bottomMappingWizardFragment = null;
        if (!isDataValid) {
            // Demo has no session to delete.
            if (!isDemoMode && CommonFunctions.checkForNonEmptyAndNonNullString(newSessionName)) {
                BottomMappingHistoryActivity.deleteSingleBottomMapSession(this, newSessionName);
            }
            finish();
            return;
        }
        renderingProgressDialog = NewCommonFunctions.launchProgressDialog(this, getString(R.string.preparing_the_view));
        // Demo draws from what playback has already put into `sonarData`.
        if (isDemoMode) {
            redrawBottomMapping();
            return;
        }
        // The name is captured before the thread starts.
        final String sessionName = newSessionName;
        new Thread(() -> {
            for (int i = 0; i < sonarData.length; i++) {
                // Transducer i reads its own saved scans in order.
                ArrayList<String> names = BottomMappingHistoryActivity.getBottomMappingScanFilenamesInOrder(sessionName, this, i);
                ArrayList<byte[]> scans = BottomMappingHistoryActivity.getScanByteArrayListForNames(sessionName, this, i, names);
                sonarData[i].clearSonarData();
                // The data size is set to the scan count, so the whole recording fits rather than
                // only one screen of it.
                sonarData[i].setDataSize(scans.size());
                sonarDepthFinder[i].resetData();
                for (byte[] scan : scans) {
                    sonarKernel.decodeSinglePing(scan, i, NewCommonFunctions.getUnixTimestampInMillescondsString());
                }
            }
            // The redraw itself must run on the UI thread.
            runOnUiThread(this::redrawBottomMapping);
        }).start();
    }

    private void redrawBottomMapping() {
        scanPanel.redrawBottomMappingOnResume();
        updateScanPanel();
    }

    public void endRenderingProgressDialog() {
        // Posted so worker threads can call it; a second call finds null and does nothing.
        runOnUiThread(() -> {
            if (renderingProgressDialog != null) {
                renderingProgressDialog.dismiss();
                renderingProgressDialog = null;
            }
        });
    }

    public void launchCounterFragment() {
        if (counterFragment != null) {
            return;
        }
        counterFragment = new LoadingFloatingFragment();
        Bundle bundle = new Bundle();
        // The counter shows the reboot-sonar title.
        bundle.putString(LoadingFloatingFragment.BUNDLE_KEY_TITLE_STRING, getString(R.string.button_reboot_sonar));
        bundle.putBoolean(LoadingFloatingFragment.BUNDLE_KEY_COUNTER_STRING, true);
        counterFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.findFishMainRelativeLayout, counterFragment)
                .commitAllowingStateLoss();
    }

    public void removeCounterFragment() {
        if (counterFragment != null) {
            counterFragment.removeFragment();
            counterFragment = null;
        }
    }

    // endregion

    // region Bathymetric map

    private void launchBathymetricMapGpsFragment() {
        // `wifiMode` 0 is passed as true.
        gettingGpsLocationFragment = GettingGpsLocationFragment.newInstance(this, wifiMode == 0);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.findFishMainRelativeLayout, gettingGpsLocationFragment)
                .commitAllowingStateLoss();
    }

    public void dismissBathymetricMapGpsFragment() {
        if (gettingGpsLocationFragment != null) {
            gettingGpsLocationFragment.removeFragment();
            gettingGpsLocationFragment = null;
        }
    }

    /**
     * Close button of the GPS wizard: leaves the map.
     */
    public void stopLocationUpdateForBathymetricMap() {
        // Clearing the flag first stops fixes from reaching the wizard while it closes.
        isLocationForBathymetricMap = false;
        stopUpdatingLocation();
        dismissBathymetricMapGpsFragment();
        // Leaves through the normal back path, which also closes a running sonar.
        onBackPressed();
    }

    /**
     * Step 2 of the GPS wizard waits for the sonar's first data; a failure leaves only its close
     * button.
     */
    public void nextStepForBathymetricMap(boolean isConnected) {
        if (gettingGpsLocationFragment == null) {
            return;
        }
        if (!isConnected) {
            // -1 is the failure view.
            gettingGpsLocationFragment.changeView(-1);
        } else if (gettingGpsLocationFragment.getStepInt() == 2) {
            // Only step 2 moves on to 3; a success at any other step is ignored.
            gettingGpsLocationFragment.changeView(3);
        }
    }

    public void turnOnAndOffWifi(boolean isOn) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Changes the state only when it differs from the one asked for.
        if (wifiManager != null && wifiManager.isWifiEnabled() != isOn) {
            wifiManager.setWifiEnabled(isOn);
        }
        // After turning WiFi on, the wizard's sonar connection check is refreshed.
        if (isOn && gettingGpsLocationFragment != null) {
            gettingGpsLocationFragment.updateConnectToSonar(checkIfConnectedToSonarWifi());
        }
    }

    private boolean checkIfConnectedToSonarWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !wifiManager.isWifiEnabled() || wifiManager.getConnectionInfo() == null) {
            return false;
        }
        String ssid = wifiManager.getConnectionInfo().getSSID();
        if (!CommonFunctions.checkForNonEmptyAndNonNullString(ssid)) {
            return false;
        }
        // `getSSID` wraps the name in double quotes, so they are stripped before matching.
        ssid = ssid.replace("\"", "");
        return NewCommonFunctions.checkForValidFishHunterWiFi(ssid) || NewCommonFunctions.checkForValidFishHunterPro(ssid);
    }

    /**
     * A continued session keeps its directory; a new one is named by the current time.
     */
    public void createFolderForBathymetricMapSession() {
        if (isContinueFromPreviousPath && bathymetricMapSession != null) {
            newSessionName = bathymetricMapSession.getSessionName();
        } else {
            newSessionName = NewCommonFunctions.getUnixTimestampAsString();
        }
        // Called for its effect of creating the session cache directory; the returned path is not
        // kept.
        NewCommonFunctions.getBathymetricRawSonarDataStoreCacheDir(this, newSessionName);
    }

    private void loadPreviousBathymetricPath() {
        List<BathymetricData> path = bathymetricMapSession.travellingPathList;
        // Falls back to reading the route from disk when the session object carries none.
        if (path == null) {
            path = BathymetricHistoryListActivity.getTravellingPathArrayList(this, bathymetricMapSession);
        }
        bathymetricPathList.addAll(path);
        loadingProgressBar.setVisibility(View.VISIBLE);
        // The renderer gets its own copy of the route.
        mapRenderer.fillUpHistoryRasterDataWithBitmap(new ArrayList<>(path));
    }

    /**
     * Called for each scan saved into the bathymetric session; a new GPS fix adds a route point
     * with the depth of that scan.
     */
    public void updateCurrentBathymetricRawDataList(String scanTimestamp) {
        // Local copy, because the broadcast handler replaces the field.
        LatLng location = currentLocation;
        // Ten scans during one fix add one point; a null fix adds none.
        if (location != null && !location.equals(lastRecordedBathymetricLocation)) {
            lastRecordedBathymetricLocation = location;
            addBathymetricPathPoint(new BathymetricData(location.latitude, location.longitude, sonarKernel.currentLiveDepth, scanTimestamp), true);
        }
    }

    /**
     * Adds the point to the route (and to the session's path file when saving) and draws it.
     */
    private void addBathymetricPathPoint(final BathymetricData point, boolean save) {
        synchronized (bathymetricPathList) {
            bathymetricPathList.add(point);
        }
        if (save) {
            // Appended in append mode, so a continued session extends its earlier file.
            File pathFile = new File(NewCommonFunctions.getBathymetricRawSonarDataStoreCacheDir(this, newSessionName), "pathFile");
            try (FileWriter writer = new FileWriter(pathFile, true)) {
                writer.append(point.toString());
            } catch (IOException e) {
                Log.e(TAG, "pathFile", e);
            }
        }
        // Drawing is posted to the UI thread because callers include demo threads.
        runOnUiThread(() -> {
            if (mapRenderer != null) {
                mapRenderer.fillUpDemoRasterDataWithBitmap(point.getLat(), point.getLng(), point.getDepthInMeters());
            }
        });
    }

    public float getBathymetricViewClickedDepth(int routeIndex) {
        synchronized (bathymetricPathList) {
            if (bathymetricPathList.isEmpty()) {
                return 0f;
            }
            // The index is clamped: with 10 points, -3 reads point 0 and 15 reads point 9.
            return bathymetricPathList.get(Math.max(0, Math.min(routeIndex, bathymetricPathList.size() - 1))).getDepthInMeters();
        }
    }

    public void stopDrawingDueToOverLimit(boolean isOverLimit) {
        if (isOverLimit) {
            NewCommonFunctions.showCenterToast(this, "THE MAP HAS REACHED ITS MAXIMUM SIZE!", Toast.LENGTH_LONG);
            // The sonar or demo is switched off, which stops further points.
            if (isSonarOn()) {
                didPressOnOffSwitch();
            }
        }
    }

    public void goToNavigationActivity(Location currentPosition, Location lastPathPosition) {
        // Does nothing unless both positions are known.
        if (currentPosition == null || lastPathPosition == null) {
            return;
        }
        Intent intent = new Intent(this, NavigationActivity.class);
        intent.putExtra("CURRENT_LOCATION", currentPosition);
        intent.putExtra("LAST_PATH_LOCATION", lastPathPosition);
        startActivity(intent);
    }

    /**
     * Navigation from the current position to a tapped map point.
     */
    public void goToNavigationActivity(double latitude, double longitude) {
        // Without a fix, it starts location updates and asks the user to tap again.
        if (currentLocation == null) {
            NewCommonFunctions.showCenterToast(this, getString(R.string.searching_for_your_location), Toast.LENGTH_SHORT);
            getMyCurrentLocation();
            return;
        }
        // The provider names only label the two `Location` objects.
        Location currentPosition = new Location("currentLocation");
        currentPosition.setLatitude(currentLocation.latitude);
        currentPosition.setLongitude(currentLocation.longitude);
        Location target = new Location("lastLocation");
        target.setLatitude(latitude);
        target.setLongitude(longitude);
        goToNavigationActivity(currentPosition, target);
    }

    /**
     * Tells once that map tiles need the internet, after the GPS wizard allows it.
     */
    private final Runnable internetChecker = new Runnable() {
        @Override
        public void run() {
            if (didWarnAboutInternet) {
                return;
            }
            // While checking is not allowed it only reschedules.
            if (canStartCheckingInternet) {
                if (!IOUtils.checkConnectivity(FindFishV2Activity.this)) {
                    didWarnAboutInternet = true;
                    NewCommonFunctions.showCenterToast(FindFishV2Activity.this, getString(R.string.you_do_not_have_an_internet_connection_so_map_tiles_may_not_load_the_app_will_attempt_to_find_tiles_cached_in_memory), Toast.LENGTH_LONG);
                    // After the warning it returns without rescheduling.
                    return;
                }
            }
            // Polls every 5 s until a warning is shown or `onPause` removes it.
            mHandler.postDelayed(this, 5000);
        }
    };

    // endregion

    // region Location and saving

    /**
     * The fix arrives as a LOCATION_SERVICES broadcast. The bathymetric map keeps updating.
     */
    public void getMyCurrentLocation() {
        if (locationServices == null) {
            locationServices = new LocationServices(this, "MY_CURRENT_LOCATION");
        }
        // Does nothing while location services are off.
        if (locationServices.checkIfLocationEnabled(this)) {
            // The keep-updating setting follows the bathymetric flag on every call.
            locationServices.setIsKeepUpdatingLocation(isLocationForBathymetricMap);
            if (!locationServices.checkIfLocationManagerIsUpdating()) {
                // Starts updates only when none are running, so repeated calls do not stack.
                locationServices.toggleLocationUpdates(true, 200);
            }
        }
    }

    public void stopUpdatingLocation() {
        if (locationServices != null && locationServices.checkIfLocationManagerIsUpdating()) {
            locationServices.toggleLocationUpdates(false, 50);
        }
    }

    public void getLocationForSaving() {
        isLocationForSaving = true;
        NewCommonFunctions.showCenterToast(getApplicationContext(), getString(R.string.searching_for_your_location), Toast.LENGTH_LONG);
        getMyCurrentLocation();
    }

    /**
     * Appends "date,<date>,depth(m),<depth>,temp(C),<temp>[,lat,<lat>,lon,<lon>]" to
     * depth_data.txt.
     */
    public synchronized void saveDepthToFile(float depthInMeters, float temperatureInCelsius, boolean askForLocation) {
        String dateString = NewCommonFunctions.getDateStringFromTimestamp((long) CommonFunctions.getUnixTimestamp() / 1000);
        String line = "date," + dateString + ",depth(m)," + depthInMeters + ",temp(C)," + temperatureInCelsius;
        LatLng location = currentLocation;
        // Coordinates are added only when asked for and a fix exists.
        if (askForLocation && location != null) {
            line += ",lat," + location.latitude + ",lon," + location.longitude;
        }
        File depthFile = new File(NewCommonFunctions.getSonarDepthDataStoreCacheDir(this), "depth_data.txt");
        // Append mode with a newline per row; the method is synchronized so rows from different
        // threads do not interleave.
        try (FileWriter writer = new FileWriter(depthFile, true)) {
            writer.append(line).append("\n");
        } catch (IOException e) {
            Log.e(TAG, "depth_data.txt", e);
        }
    }

    private void handleLocationBroadcast(Intent intent) {
        // The broadcast action is shared with other location requests; only `MY_CURRENT_LOCATION`
        // ones are handled here.
        if (!"MY_CURRENT_LOCATION".equals(intent.getStringExtra("mapType"))) {
            return;
        }
        String result = intent.getStringExtra("RESULT");
        if ("LOCATION_UPDATE_TIMEOUT".equals(result)) {
            dropPinProgressBar.setVisibility(View.INVISIBLE);
            NewCommonFunctions.showCenterToast(this, getString(R.string.the_gps_timed_out_while_searching_for_you), Toast.LENGTH_SHORT);
        } else if ("LOCATION_UPDATE".equals(result)) {
            // The coordinates arrive as strings in the `lat` and `lon` extras.
            float latitude = Float.parseFloat(intent.getStringExtra("lat"));
            float longitude = Float.parseFloat(intent.getStringExtra("lon"));
            currentLocation = new LatLng(latitude, longitude);
            isLocationForSaving = false;
            if (isLocationForBathymetricMap) {
                if (gettingGpsLocationFragment != null) {
                    float lastLatitude = 0f, lastLongitude = 0f;
                    // A continued route gives the wizard its last point; otherwise 0,0 is sent.
                    if (isContinueFromPreviousPath && !bathymetricPathList.isEmpty()) {
                        BathymetricData lastPoint = bathymetricPathList.get(bathymetricPathList.size() - 1);
                        lastLatitude = (float) lastPoint.getLat();
                        lastLongitude = (float) lastPoint.getLng();
                    }
                    gettingGpsLocationFragment.updateLocation(latitude, longitude, lastLatitude, lastLongitude);
                }
                // Before saving starts the map follows the fix; after that, points come in through
                // the route.
                if (!startSaveDataForBathymetricMap && mapRenderer != null) {
                    mapRenderer.setCurrentLocation(latitude, longitude);
                }
            }
        }
    }

    // endregion

    // region Photo and pin

    private void didPressTakePhoto() {
        // A capture already in progress ignores the tap.
        if (takePhotoProgressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        takePhotoProgressBar.setVisibility(View.VISIBLE);
        if (mapRenderer != null) {
            // the map snapshot arrives in executeCopyCanvasAndSaveAsScanImage
            mapRenderer.getSnapshotBitmap();
        } else {
            // Without a map, the scan panel and ruler are copied instead.
            executeCopyCanvasAndSaveAsScanImage(null);
        }
    }

    /**
     * Saves the given image, or the scan with its ruler, to the sonar gallery.
     */
    public void executeCopyCanvasAndSaveAsScanImage(Bitmap bitmap) {
        new Thread(() -> {
            // Copying the screen waits for the GL thread, so it runs on this worker thread.
            Bitmap image = bitmap != null ? bitmap : getCopyOfScreen();
            // False when there is no image or the write failed; both cases show the error alert.
            boolean didSave = image != null && NewCommonFunctions.writeSonarImageFile(image, getApplicationContext());
            runOnUiThread(() -> {
                takePhotoProgressBar.setVisibility(View.INVISIBLE);
                dismissAlertFloatingFragment();
                // Any older alert is removed first, so only one shows.
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishMainRelativeLayout, 50,
                        getString(didSave ? R.string.success : R.string.sorry),
                        getString(didSave ? R.string.your_sonar_scan_image_was_successfully_saved : R.string.an_error_occurred_while_trying_to_save_your_sonar_scan_image),
                        this, TAG);
            });
        }).start();
    }

    /**
     * The scan with the ruler drawn over it; null when the panel gave no image. Not on the UI
     * thread: it waits for the GL thread.
     */
    private Bitmap getCopyOfScreen() {
        Bitmap scan = scanPanel.getCopyOfCanvas();
        if (scan == null) {
            return null;
        }
        Bitmap ruler = rulerPanel.getCopyOfCanvas();
        // The ruler is drawn over the scan; if the ruler gives no image, the scan alone is
        // returned.
        return ruler == null ? scan : NewCommonFunctions.overlayTwoBitmaps(scan, ruler);
    }

    /**
     * The pin gets the current screen as its first image; the sonar pauses while the pin is made
     * and comes back on when the pin screens return.
     */
    private void didPressDropPin() {
        // Without a logged-in user, only an alert is shown.
        if (AppInstanceData.myAppData == null || !AppInstanceData.myAppData.getIsUserLoggedIn()) {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.you_must_login_to_use_this_function), this, TAG);
            return;
        }
        // A capture already in progress ignores the tap.
        if (dropPinProgressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        dropPinProgressBar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            // Captured off the UI thread because `getCopyOfScreen` blocks.
            Bitmap screenShot = getCopyOfScreen();
            runOnUiThread(() -> {
                dropPinProgressBar.setVisibility(View.INVISIBLE);
                currentScreenShot = screenShot;
                // The sonar state before the pin travels as `SONAR_ON`, and a running sonar or
                // demo is paused.
                boolean wasSonarOn = isSonarOn();
                if (wasSonarOn) {
                    didPressOnOffSwitch();
                }
                Intent intent = new Intent(this, DropPinStepOneActivity.class);
                intent.putExtra("SONAR_CALL", true);
                intent.putExtra("SONAR_ON", wasSonarOn);
                startActivityForResult(intent, REQUEST_DROP_PIN);
            });
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DROP_PIN) {
            // The pin screens are done with the screenshot and the sonar flag
            DropPinStepOneActivity.fromSonar = false;
            // Frees the screenshot once the pin screens are done.
            currentScreenShot = null;
            // Switches the sonar back on only when the pin screens return `SONAR_ON` true and it
            // is now off.
            if (data != null && data.getBooleanExtra("SONAR_ON", false) && !isSonarOn()) {
                didPressOnOffSwitch();
            }
        }
    }

    // endregion

    // region Fragments

    private void showSonarHelpTutorial() {
        helpRelativeLayout.setVisibility(View.VISIBLE);
        // Only the visible help page is resumed; each page gets its position through
        // `ARG_SECTION_NUMBER`.
        helpViewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                SonarHelpFragment fragment = new SonarHelpFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(SonarHelpFragment.ARG_SECTION_NUMBER, position);
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public int getCount() {
                return NUMBER_OF_HELP_PAGES;
            }
        });
    }

    public void goToPreNextViewPager(int step) {
        // Moves relative to the current page; step -1 on page 0 or +1 on page 6 does nothing.
        int page = helpViewPager.getCurrentItem() + step;
        if (page >= 0 && page < NUMBER_OF_HELP_PAGES) {
            helpViewPager.setCurrentItem(page, true);
        }
    }

    public void dismissSonarHelpTutorial() {
        helpRelativeLayout.setVisibility(View.GONE);
        // Clearing the adapter drops the help pages before the deferred sonar start runs.
        helpViewPager.setAdapter(null);
        startSonar();
    }

    private void didPressSettings() {
        if (sonarGlobalSettingsFragment == null) {
            // The ruler hides behind the settings and is asked to redraw once.
            rulerPanel.hideRuler = true;
            rulerPanel.allowScreenUpdate = true;
            sonarGlobalSettingsFragment = new SonarGlobalSettingsFragmentV2();
            sonarGlobalSettingsFragment.callingActivity = this;
            // A second tap while the settings are open does nothing.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.findFishMainRelativeLayout, sonarGlobalSettingsFragment)
                    .commit();
        }
    }

    private void dismissSonarGlobalSettingsFragment() {
        if (sonarGlobalSettingsFragment != null) {
            sonarGlobalSettingsFragment.removeFragment();
            sonarGlobalSettingsFragment = null;
        }
        // The ruler is shown and redrawn even if no fragment was open.
        rulerPanel.hideRuler = false;
        rulerPanel.allowScreenUpdate = true;
    }

    public void launchSonarSoundChooserFragment(String soundFileName) {
        if (sonarSoundChooserFragment == null) {
            sonarSoundChooserFragment = new SonarSoundChooserFragment();
            Bundle bundle = new Bundle();
            bundle.putString("SOUND_FILE_NAME", soundFileName);
            sonarSoundChooserFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.findFishMainRelativeLayout, sonarSoundChooserFragment)
                    .commit();
        }
    }

    public void setNewChosenSound(String soundFileName) {
        // The chosen sound goes to the settings before the chooser closes.
        if (sonarGlobalSettingsFragment != null) {
            sonarGlobalSettingsFragment.updateSoundFile(soundFileName);
        }
        dismissSonarSoundChooserFragment();
    }

    private void dismissSonarSoundChooserFragment() {
        if (sonarSoundChooserFragment != null) {
            sonarSoundChooserFragment.removeFragment();
            sonarSoundChooserFragment = null;
        }
    }

    private void dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    private void dismissWeightMeasureFloatingFragment() {
        if (weightMeasureFloatingFragment != null) {
            weightMeasureFloatingFragment.removeFragment();
            weightMeasureFloatingFragment = null;
        }
    }

    // endregion

    // region Debugging (DEBUG_MODE)

    public void updateDebuggingLogWindow(String line) {
        if (!isDebugWifiMode) {
            return;
        }
        runOnUiThread(() -> {
            debugLogLines.add(line);
            // The 51st line drops the oldest one.
            if (debugLogLines.size() > 50) {
                debugLogLines.remove(0);
            }
            // The whole window is rewritten on each line.
            debugLogTextView.setText(TextUtils.join("\n", debugLogLines));
        });
    }

    /**
     * One tab separated row per decoded scan, in bottom_data_log.txt beside the depth file.
     */
    public synchronized void updateBottomDataLog(String row) {
        // Synchronized so rows from different threads do not interleave in the file.
        File logFile = new File(NewCommonFunctions.getSonarDepthDataStoreCacheDir(this), "bottom_data_log.txt");
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.append(row).append("\n");
        } catch (IOException e) {
            Log.e(TAG, "bottom_data_log.txt", e);
        }
    }

    public void updateTestingPulseGainTvgText(int range, int pulseWidth, int gain, int tvg) {
        if (!isDebugWifiMode) {
            return;
        }
        // Skipped outside debug mode, where the debug views were never looked up.
        runOnUiThread(() -> debugTestingTextView.setText("R " + range + "  P " + pulseWidth + "  G " + gain + "  T " + tvg));
    }

    public void updateFrequencyButtonForDebugTestingAppThread(int frequency) {
        if (!isDebugWifiMode) {
            return;
        }
        // Frequency 1 means high.
        isHighFrequency = frequency == 1;
        runOnUiThread(() -> debugFrequencyTextView.setText(isHighFrequency ? "HI" : "LO"));
    }

    // endregion

    // region Broadcasts

    private void registerReceiver() {
        // A single app-wide action; the `broadcastAction` extra picks the handler.
        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastAction = intent.getStringExtra("broadcastAction");
                if (broadcastAction != null) {
                    performBroadcastAction(intent, broadcastAction);
                }
            }
        };
        // Registered as not exported, so only broadcasts from this app arrive.
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void performBroadcastAction(Intent intent, String broadcastAction) {
        if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            String result = intent.getStringExtra("RESULT");
            // Results of this screen's OK alerts just close them.
            if (TAG.equals(callingEntity)) {
                dismissAlertFloatingFragment();
            } else if ((TAG + "_WEIGHT_MEASURE_RESULT").equals(callingEntity)) {
                dismissWeightMeasureFloatingFragment();
                // LEFT is metric and RIGHT imperial
                if ("LEFT".equals(result) || "RIGHT".equals(result)) {
                    // Any other answer leaves the units unchanged.
                    AppInstanceData.isMetric = "LEFT".equals(result);
                    // The choice is stored in the settings table as 1 for metric and 0 for
                    // imperial.
                    AppInstanceData.myFhDbHelper.inserSettingValueToSettingTableDB("isMetric", AppInstanceData.isMetric ? 1 : 0);
                    if (sonarGlobalSettingsFragment != null) {
                        sonarGlobalSettingsFragment.updateWeightMeasureValue();
                    }
                    if (mapRenderer != null) {
                        mapRenderer.updateInfoMarkerText();
                    }
                    // Range text, ruler and panels redraw in the new units.
                    updateRangeText();
                    rulerPanel.allowScreenUpdate = true;
                    updateScanPanel();
                    updateIfIceFishing();
                }
            }
        } else if (broadcastAction.equals("SONAR_GLOBAL_SETTINGS_FRAGMENT")) {
            performSettingsAction(intent);
        } else if (broadcastAction.equals("LOCATION_SERVICES")) {
            handleLocationBroadcast(intent);
        }
    }

    private void performSettingsAction(Intent intent) {
        if (intent.hasExtra("SET_NEW_RANGE_SCALE")) {
            int range = intent.getIntExtra("SET_NEW_RANGE_SCALE", 0);
            // The pulse width defaults to 3 when the extra is missing.
            int pulseWidth = intent.getIntExtra("SET_NEW_PULSE_SCALE", 3);
            // Stored before sending, so the database matches what is requested.
            NewCommonFunctions.setNewRangeScaleInDatabase(range, pulseWidth);
            // a chosen range replaces the autoranging
            AppInstanceData.isAutoRanging = false;
            // WiFi sends the range only; Bluetooth sends both range and pulse width.
            if (connectionMode == 1) {
                sonarKernel.requestUdpRangeSetting(range);
            } else {
                sonarKernel.requestRangeSetting(range);
                sonarKernel.requestPulseSettingV2(pulseWidth);
            }
            // The ruler and panels switch at once rather than waiting for the sonar to report.
            updateRulerRange(range);
        } else if (intent.hasExtra("SET_NEW_GAIN_INDEX")) {
            // The gain index defaults to 1 when the extra is missing.
            int gainIndex = intent.getIntExtra("SET_NEW_GAIN_INDEX", 1);
            NewCommonFunctions.setNewGainSettingInDatabase(gainIndex);
            // Over Bluetooth the gain becomes a pulse width for the current range; WiFi sends
            // nothing here.
            if (connectionMode == 0) {
                sonarKernel.requestPulseSettingV2(NewCommonFunctions.getPulseWidthSetting(AppInstanceData.sonarRangeIndex, gainIndex, isIceFishingMode));
            }
        } else if (intent.hasExtra("SAVE")) {
            // Saving closes the settings and then applies the view flags and the shallow-water
            // option they set.
            dismissSonarGlobalSettingsFragment();
            scanPanel.updateViewMode(AppInstanceData.isFishViewOn, AppInstanceData.isRawDataOn, AppInstanceData.isIceFishingOn,
                    AppInstanceData.isDirectionalOn, AppInstanceData.isBottomMappingOn, AppInstanceData.isBottomContourOn,
                    AppInstanceData.isBathymetricMapOn, true);
            scanPanel.updateScreenForShallowWater(AppInstanceData.isShallowWaterOn);
        } else if (intent.hasExtra("CHOOSE_WEIGHT_MEASURE")) {
            // Any older chooser is removed first.
            dismissWeightMeasureFloatingFragment();
            weightMeasureFloatingFragment = DialogUtils.customFloatingFragment(R.id.findFishMainRelativeLayout, 50, getString(R.string.weight_and_measures),
                    getString(R.string.choose_your_measurement_type), getString(R.string.metric), getString(R.string.imperial), this, TAG + "_WEIGHT_MEASURE_RESULT");
            // Returns early, so this action skips the redraw below.
            return;
        }
        // Can close the settings alongside any of the actions above.
        if (intent.hasExtra("DISMISS_GLOBAL_SETTINGS_FRAGMENT")) {
            dismissSonarGlobalSettingsFragment();
        }
        // Every other settings action ends with a ruler and panel redraw.
        rulerPanel.allowScreenUpdate = true;
        updateScanPanel();
        updateIfIceFishing();
    }

    // endregion
}
