package com.velnevel.fishhunter.sonarV2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;
import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.SonarMetricsRow;
import com.velnevel.fishhunter.sonar.BluetoothKernel;
import com.velnevel.fishhunter.sonar.ColorMap;
import com.velnevel.fishhunter.sonar.SonarData;
import com.velnevel.fishhunter.sonar.UdpKernel;
import com.velnevel.fishhunter.sonar.WifiKernel;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

public class SonarKernelV3 {
    public static final String TAG = "SonarKernelV3";
    public static int blankIndex;
    public static int currentDepth;
    public static int currentRangeScale;
    public static int minimumThreshold = 50;
    private static int numOfTransducerToProcess;
    // Handler to call methods on UI thread
    private Handler mHandler;
    // Class to draw sonar on UI thread
    private FindFishV2Activity findFishActivity;
    // Handler used mainly to send data to draw sonar
    private SonarMessageHandler sonarMessageHandler;
    private SonarWifiMessageHandler sonarWifiMessageHandler;
    private SonarUdpMessageHandler sonarUdpMessageHandler;
    // Context. Basically always an instance of FindFishV2Activity
    private Context mContext;
    private BluetoothAdapter bluetoothAdapter;
    public BluetoothKernel bluetoothKernel;
    public WifiKernel wifiKernel;
    private String sonarMacAddress;
    private CopyOnWriteArrayList<String> commandList = new CopyOnWriteArrayList<String>();
    // Byte array to store raw data
    public byte[] inputBuffer;
    public byte[] inputBuffer2;
    public int inputOffset = 0;
    // Tells if sonar is turned on
    public boolean sonarIsOn;
    public boolean isPaused = false;
    public boolean mustExit;
    public static boolean didStart = false;
    // autoranging
    public static boolean foundDepth = false;
    public static int otherFailedDepthFindCount;
    public static boolean receivedEndResponse = false;
    public static int failedDepthFindCount = 0;
    public static int otherDepth = 0;
    public boolean hasAutoRangingDisabledOnce = false;
    private boolean didDetectedBadRange = false;
    public boolean turnOnAutoranging = false;
    private boolean isAutoranging = false;
    private boolean isAutorangingBadCase = false;
    private boolean isInitialRangeSearch;
    public boolean isShallowWaterOn = false;
    private float minDepth;
    private float maxDepth;
    private int maxDepthIntensityValue;
    private int minDepthIntensityValue;
    public float[] rangeSearchDepthArray;
    private float previousDepth;
    private boolean skipAsFirstScan;
    private int expectedRangeToGo;
    private int minDepthRange;
    private int maxDepthRange;
    private int minDepthPulseWidth;
    private int maxDepthPulseWidth;
    private int badRangeCounter;
    private float badRangeDepthValue;
    private int badRangeValue;
    // Byte array to store the current row of sonar data
    private SonarData[]sonarData;
    // Integer array to store the index of the current row for live scan (for non recording)
    // For most cases, used to indicate where the scanning reached
    // For example, depth scan only uses [0], 2d scan uses [0] ~ [2]
    private int[] indexOfLiveScan;
    // Class to find depth with the sonarData
    private SonarDepthFinderV2[]sonarDepthFinder;
    // Bool indicating Bluetooth connection status
    private boolean isAttemptingToReconnect;
    private ColorMap colorMap;
    private Location lastGpsLocation;
    private ArrayList<String> sonarRawDataList;
    private Timer receivingTimer;
    private Object sendDataToDrawLock;

    // Bool indicate whether the setupBluetoothKernel method has completed
    private boolean isBluetoothSetupAttempted;

    // Int to keep track of how many times we have tried to connect to the bluetooth kernel
    private int numberOfBluetoothConnectionAttempts;

    // Date to keep track of how long we have tried to connect to the bluetooth kernel
    private Date timeoutStartDate;
    private SonarMetricsRow sonarMetricsRow;

    // LOGIC FOR NEW WIFI / UDP KERNEL
    public UdpKernel udpKernel;
    private String sonarGateway = "192.168.1.1";
    private int sonarPort = 2000;
    // set current packet's channel index
    private int packetChannelIndexCounter = 0; // range 0~4
    private int packetChannelIndexCounter2 = 0; // range 0~4
    private int fh50batteryVoltageIntBuffer = 0;
    private byte[][] tempGoodPacketDataFor3dBottom;

    // Transducer settings
    private int numberOfTransducers = 5;
    public int runningNumOfTransducers = 5;
    private int activeTransducer = 0;
    public String versionString = "";
    private boolean isHighFrequency = false;
    private int rangeChangeCounter = 0;



    private int zeroDepthCounter = 0;
    private int initPingCount = 1;

    private int testCount = 0;

    // DEBUG
    private static boolean logDebugData = true;
    private int connectionMode = 0; // 0 == Bluetooth, 1 == Wifi
    private boolean isUsingUdp = true;
    private int currentPacketIndex = -1;
    private int expectedPacketIndex = -1;
    public int inputOffset2 = 0;
    private int receivedByteCount; // total bytes received
    private int receivedByteCount2; // total bytes received
    private int currentBufferIndex = 0;
    private int countOfMissingPing = 0;
    private boolean isBatteryDead = false;
    private boolean isCounterOn = false;

    private boolean showToast = true;
    private boolean isStandaloneSonar = false;
    private boolean isWifiOn = true;
    private int totalReceivedBytesCount = 0;

    private boolean isFirmwareVersionDetected = false;
    private int numOfPings = 0;
    private int currentSum = 0;
    private float currentMean = 0.0f;
    private float currentStandardDeviation = 0.0f;

    private double currentTimeInMilliSeconds = 0;
    private double finalTimeInMilliSeconds = 0;

    // New interpretation of data pkt
    private int[] startIndex = {0, 50, 100, 120, 30};

    private static final Object processLock = new Object();
    private boolean isIceFishingMode = false;
    public PowerManager.WakeLock mWakelock;
    private String sonarVersion = "";
    private double lastGpsRecordTimeStamp = 0;

    public float currentLiveDepth = 0f;

    // Re-sends the tx data every interval until the recycle limit is reached
    private int recycleIndex;
    /**
     * Every 500 ms this re-sends the tx data through processTxData(true) and counts the pass in
     * recycleIndex. Counting from 0, it runs 91 times (indices 0 to 90), about 45 seconds, before
     * it stops itself.
     */
    private Runnable dataRecycler = new Runnable() {
        final int mInterval = 500;

        @Override
        public void run() {
            if (logDebugData) {
                Log.d(TAG, "dataRecycler " + recycleIndex);
            }
            processTxData(true);
            recycleIndex++;
            // The limit is checked after the increment, so the pass that pushes recycleIndex to 91
            // is the last one. stopRecyclingData() then ends the loop instead of reposting.
            if (recycleIndex > 90) {
                stopRecyclingData();
            } else {
                // The runnable reposts itself on mHandler, so every pass runs on the thread that
                // built the kernel. That is the constructor's thread.
                mHandler.postDelayed(dataRecycler, mInterval);
            }
        }
    };

    public SonarKernelV3(Context context, String sonarMacAddress, SonarData[] sonarData, SonarDepthFinderV2[] sonarDepthFinder) {
        mContext = context;
        this.sonarData = sonarData;
        this.sonarDepthFinder = sonarDepthFinder;
        this.sonarMacAddress = sonarMacAddress;
        // Obtain a bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Initialize isAttemptingToReconnect
        isAttemptingToReconnect = false;
        colorMap = new ColorMap();
        mHandler = new Handler();
        // The cast throws if the context is not an Activity. The check needs the exact class, so a
        // subclass of FindFishV2Activity leaves findFishActivity null. Most methods below use
        // findFishActivity without a null check.
        if (((Activity) mContext).getClass().equals(FindFishV2Activity.class)){
            findFishActivity = (FindFishV2Activity) mContext;
            isStandaloneSonar = findFishActivity.isStandaloneSonar;
            numberOfTransducers = findFishActivity.numOfTransducers;
            isIceFishingMode = findFishActivity.isIceFishingMode;
            isHighFrequency = findFishActivity.isHighFrequency;
            activeTransducer = findFishActivity.currentTransducer;
            // Both counts start equal. toggleSonar sends runningNumOfTransducers only once it has
            // been changed to differ from numberOfTransducers.
            runningNumOfTransducers = numberOfTransducers; // sends 5 by default
        }

        sonarGateway = FindFishV2Activity.serverIp;
        if (isStandaloneSonar){
            sonarPort = 2000;
        }
        sendDataToDrawLock = new Object();

        // Keep the CPU awake while the sonar is in use
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FishHunter:SonarKernelWakeLock");
        // Not reference counted, so one release() frees the lock however many times acquire() ran.
        mWakelock.setReferenceCounted(false);
        Log.d(TAG, "Wakelock ACQUIRED");
        // Acquired with no timeout, so the CPU stays awake until mWakelock is released.
        mWakelock.acquire();

        sonarMetricsRow = new SonarMetricsRow();
        indexOfLiveScan = new int[sonarData.length];
        for (int i = 0; i < indexOfLiveScan.length ; i++){
            indexOfLiveScan[i] = 0;
        }

        loadSonarRawDataList();

    }

    private void loadSonarRawDataList(){
        this.sonarRawDataList = NewCommonFunctions.getRawSonarScanFilenamesInOrder(mContext);
    }

    /**
     * Obtain a handler for FindFishV2Activity, set up and initiate the Bluetooth kernel
     */
    public void setupBluetoothKernel() {
        // Set initial value for timeoutStartDate
        numberOfBluetoothConnectionAttempts = 0;
        // These reset even when the guard below returns early, so a repeated call restarts the
        // timeout window without building a new kernel.
        timeoutStartDate = new Date();

        // If setup has already been attempted while there is an ongoing connection, just end the
        // method.
        if (isBluetoothSetupAttempted) {
            // isBluetoothSetupAttempted is never cleared here, so the handler and BluetoothKernel
            // are created at most once per instance.
            return;
        }
        // Prevent future setup attempt
        isBluetoothSetupAttempted = true;

        // If there is no ongoing connection, set up Bluetooth kernel

        // Set up the Handler to communicate with FindFishV2Activity
        sonarMessageHandler = new SonarMessageHandler(this);

        // Set up the bluetooth kernel
        bluetoothKernel = new BluetoothKernel(sonarMessageHandler);

        // The connect dialog is shown before the first attempt. sonarJustConnected closes it only
        // when this is not a reconnect.
        findFishActivity.launchConnectDialog();

        // Try connecting to the kernel
        attemptSonarConnection();

        connectionMode = 0; // 0 == Bluetooth, 1 == Wifi

        // Finally create the buffer that will hold incoming sonar packets
        inputBuffer = new byte[2052];
    }

    public void setupWifiKernel(){
        timeoutStartDate = new Date();

        if (isUsingUdp) {

            this.sonarUdpMessageHandler = new SonarUdpMessageHandler(this);
            // An existing UdpKernel is reused and only the screen is refreshed. connectionMode,
            // inputBuffer and inputBuffer2 are still replaced below, so any partial packet data is
            // dropped.
            if (udpKernel == null) {
                // Define Udp Socket
                this.udpKernel = new UdpKernel((Activity) mContext, this.sonarUdpMessageHandler, "192.168.1.1");
                // Try connecting to the kernel
                attemptSonarUdpConnection();
            } else {
                // re-connect to the wifi
                findFishActivity.updateScreenAfterSonarConnected();


            }

        }else {
            this.sonarWifiMessageHandler = new SonarWifiMessageHandler(this);
            this.wifiKernel = new WifiKernel((Activity) mContext, sonarWifiMessageHandler);
            // Try connecting to the kernel
            attemptSonarWifiConnection();
        }

        connectionMode = 1; // 0 == Bluetooth, 1 == Wifi

        // 1024 data bytes + 2 bytes for packet number per transducer
        inputBuffer = new byte[1026*numberOfTransducers];
        if (isUsingUdp){
            inputBuffer2 = new byte[1026*numberOfTransducers];
        }
        // Always 3 rows of one packet each (1026 bytes), whatever the transducer count.
        tempGoodPacketDataFor3dBottom = new byte[3][1026];
    }

    public void destroy(){
        // Each kernel is nulled after stopping, so calling destroy() again does nothing.
        if (bluetoothKernel != null) {
            bluetoothKernel.stopKernel();
            bluetoothKernel = null;
        }
        if (wifiKernel != null){
            wifiKernel.stopKernel();
            wifiKernel = null;
        }
        if (udpKernel != null){
            udpKernel.disconnect();
            udpKernel = null;
        }
    }


    /**
     * Stops the connection to the bluetooth kernel that is no longer working and attempts to reconnect to the sonar via
     * the initial MAC address so that we can get a fresh Bluetooth kernel.
     */
    private void attemptToReconnect() {
        // Stop the Bluetooth kernel if we are in need of a new kernel
        if (bluetoothKernel != null)
            bluetoothKernel.stopKernel();

        // Set attempting to reconnect to true and set number of bluetooth connection attempts to 0
        isAttemptingToReconnect = true;
        // The attempt counter and timeout restart, so a reconnect gets a full new window.
        // isAttemptingToReconnect makes sonarJustConnected log DID_RECONNECT instead of showing
        // the ready toast.
        numberOfBluetoothConnectionAttempts = 0;
        timeoutStartDate = new Date();

        // Attempt to connect to the sonar
        attemptSonarConnection();
    }
    private void attemptToReconnectWifi() {
        // Stop the Wifi kernel if we are in need of a new kernel
        if (wifiKernel != null)
            wifiKernel.stopKernel();

        // Set attempting to reconnect to true
        isAttemptingToReconnect = true;
        // Only the timeout restarts here. numberOfBluetoothConnectionAttempts belongs to the
        // Bluetooth path.
        timeoutStartDate = new Date();

        // Attempt to connect to the sonar
        attemptSonarWifiConnection();
    }

    /**
     * Add the passed in MAC address to the Database
     *
     * @param macAddress the macAddress you want to associate with the current application instance
     */
    private void saveSonarMacAddressToDatabase(String macAddress) {
        AppInstanceData.myFhDbHelper.setLastConnectedSonarMacAddress(macAddress);
    }

    /**
     * Called by the Handler when the sonar has connected or reconnected
     */
    private void sonarJustConnected() {
        // The first-ever connection is recorded once, both in the database and in memory.
        if (!AppInstanceData.myFhDbHelper.checkIfInstanceHasConnectedToSonar()) {
            AppInstanceData.myFhDbHelper.setInstanceHasConnectedToSonar();
            AppInstanceData.hasInstanceConnectedToSonar = true;
        }

        // The MAC address is saved on every connect, including reconnects.
        saveSonarMacAddressToDatabase(sonarMacAddress);

        if (!isAttemptingToReconnect){
            findFishActivity.killSonarConnectProgressDialog();
            NewCommonFunctions.showCenterToast(findFishActivity,
                    findFishActivity.getResources().getString(R.string.sonar_is_ready), Toast.LENGTH_SHORT);

        } else {
            addSingleSonarMetricsRowToDatabase("DID_RECONNECT", 0, "");
        }

        isAttemptingToReconnect = false;

        // If the sonar was already on, the connection is resuming. Recycling stops and the tx
        // command is queued again instead of toggling the sonar.
        if (sonarIsOn){
            // RESUME scanning or tx data
            stopRecyclingData();

            //****** Adding the Command to the List ********************************************
            checkAndAddTxCommand();
            //**********************************************************************************

        } else {
            toggleSonar();
            findFishActivity.updateOnOffButton();
        }

    }

    private void sonarWifiJustConnected() {
        if (!AppInstanceData.myFhDbHelper.checkIfInstanceHasConnectedToSonar()) {
            AppInstanceData.myFhDbHelper.setInstanceHasConnectedToSonar();
            AppInstanceData.hasInstanceConnectedToSonar = true;
        }
        isAttemptingToReconnect = false;
        if (sonarIsOn){
            stopRecyclingData();

            // With bottom mapping on, the 3D bottom view is refreshed in both branches.
            if (AppInstanceData.isBottomMappingOn){
                // bring back images to the 3d bottom surface
                findFishActivity.updateScreenAfterSonarConnected();

            }
            //****** Adding the Command to the List ********************************************
            checkAndAddTxCommand();
            //**********************************************************************************
        } else {
            // While bottom mapping is on, a reconnect with the sonar off only refreshes the screen
            // and does not turn the sonar on.
            if (AppInstanceData.isBottomMappingOn){
                // bring back images to the 3d bottom surface
                findFishActivity.updateScreenAfterSonarConnected();
            }else {
                toggleSonar();
                findFishActivity.updateOnOffButton();
            }
        }

        findFishActivity.isDisconnectedBefore = false;
    }

    private void checkAndAddTxCommand() {
        // The tx command is queued only when nothing is pending. Otherwise the existing queue is
        // processed right away and no new tx command is added.
        if (commandList.size() == 0) {
            // The Handler binds to the calling thread's Looper, so this must be called on a thread
            // that has one. The delay is in seconds: a delay of 2 waits 2000 ms before sending the
            // tx command.
            new Handler().postDelayed(() -> {
                sendTxCommand();
                processNextCommand();
            }, findFishActivity.delay * 1000);
        } else
            processNextCommand();
    }

    public boolean closedTheSonar(){

        // This blocks the calling thread for up to 4 rounds with a 20 ms sleep each, so at least
        // 80 ms when no end response arrives.
        int limitCount = 0;
        receivedEndResponse = false;

        Log.d(TAG, "Start Time: " + NewCommonFunctions.getUnixTimestampInMillescondsString()); // DEBUG2

        // try clear the commandList and add end command then send and process again
        while (limitCount <4 && !receivedEndResponse){
            // Each round empties the queue so the end command is the only one pending when
            // processNextCommand runs.
            if (commandList.size() > 0) { commandList.clear();  }
            sendEndCommand();
            processNextCommand();
            try {
                Thread.sleep(20);
            } catch (Exception e) {
                e.printStackTrace();
            }
            limitCount++;
        }

        Log.d(TAG, "Count: " + limitCount); // DEBUG2
        Log.d(TAG, "End Time: " + NewCommonFunctions.getUnixTimestampInMillescondsString()); // DEBUG2

        // Returns false when none of the 4 rounds saw receivedEndResponse set. The flag is reset
        // to false at the start of every call.
        return receivedEndResponse;
    }



    public void toggleSonar(){

        // sonarIsOn flips before the database and stream calls, so anything reading it during
        // shutdown already sees the sonar as off.
        if (sonarIsOn){

            // Make toggleSonar false
            sonarIsOn = false;


            // Update our row in the sonarUsage table so that it shows we stopped the data
            if (AppInstanceData.currentPkSonarUsage != -1){
                boolean didInsertStopTime = AppInstanceData.myFhDbHelper.setStopTimeForSonarUsage(AppInstanceData.currentPkSonarUsage, CommonFunctions.getUnixTimestampInSeconds(), "");
                if (!didInsertStopTime){
                    Log.e(TAG, "INSERT STOP TIME STAMP FAILURE");
                }
                // -1 marks that no sonarUsage row is open, so a second stop does not write another
                // stop time.
                AppInstanceData.currentPkSonarUsage = -1;
            }
            addSonarMetricsToDatabase();

            /* WIFI VERSION - 8 CMD STOP THE SONAR*/
            if (udpKernel != null && isUsingUdp){
                // The stream end request is sent only on the UDP path.
                udpKernel.requestStreamEnd();
            }

            // When mustExit is set, the activity finishes and the Bluetooth bottom-mapping end
            // handshake below is skipped.
            if (mustExit){

                // close the activity
                ((Activity)mContext).finish();

            }else{
                // The result of closedTheSonar() is not used. The sonar is treated as off either
                // way.
                if (!isUsingUdp && AppInstanceData.isBottomMappingOn){
                    closedTheSonar();
                }
            }
        }else {

            // toggle sonar state to true
            sonarIsOn = true;
            didStart = true;

            /** DETERMINE SONAR VERSION AND SONAR STYLE
             */
            if (AppInstanceData.isDepthFinderOn
                    && AppInstanceData.isSaveDepthOn
                    && AppInstanceData.isSaveLocationOn){
                // get Latitude and Longitude
                findFishActivity.getLocationForSaving();
            }
            // Bluetooth always reports "3.0". Wifi reports "3D" when sonarVersionPicked is 1,
            // otherwise "PRO".
            sonarVersion = "3.0";
            if (connectionMode == 1){
                if (AppInstanceData.sonarVersionPicked == 1){
                    sonarVersion = "3D";
                }
                else {
                    sonarVersion = "PRO";
                }
            }
            // The order sets priority when several modes are on: ice, then directional, then
            // bottom contour, then bottom mapping. 2DF is used only when none of these is on.
            String sonarStyle;
            if (AppInstanceData.isIceFishingOn){
                sonarStyle = "ICE";
            }else if (AppInstanceData.isDirectionalOn){
                sonarStyle = "DC";
            }else if (AppInstanceData.isBottomContourOn){
                sonarStyle = "3DB";
            }else if (AppInstanceData.isBottomMappingOn){
                sonarStyle = "BM";
            }else {
                sonarStyle = "2DF";
            }
            // Create a new row in the sonarUsage table so we can keep track of when we are collecting data
            AppInstanceData.currentPkSonarUsage = AppInstanceData.myFhDbHelper.addNewSonarUsage(String.valueOf(AppInstanceData.myUserInfo.getUseridx()),
                    sonarVersion, sonarMacAddress != null ? sonarMacAddress.replace(":", ""):"", sonarStyle); // added sonar style

            // Reset maxDepth, minDepth, and initialDepth
            /** DETERMINE MIN AND MAX DEPTH
             * set the max and min depth to its initial value
             */
            maxDepth = 0;
            // The max starts at 0 and the min at 999, so the first real depth reading replaces
            // both.
            maxDepthRange = 0;
            maxDepthPulseWidth = 0;
            minDepth = 999;
            minDepthRange = 0;
            minDepthPulseWidth = 0;

            // MINIMIZE BAD RANGE COUNTER
            isAutorangingBadCase = false;
            hasAutoRangingDisabledOnce = false;
            didDetectedBadRange = false;
            badRangeCounter = 0;


            // Create a new row in our sonar_metrics table so we can say that we turned the sonar on
            addSingleSonarMetricsRowToDatabase("SONAR_ON", 0, sonarStyle);

            double currentTime = CommonFunctions.getUnixTimestampInSeconds();
            // The position is logged only if the location service reported within the last 2*60*60
            // = 7200 seconds (2 hours).
            if (AppInstanceData.lastTimestampForLocationService > 0 && (currentTime - AppInstanceData.lastTimestampForLocationService) < 2*60*60) {
                addSingleSonarMetricsRowToDatabase("SONAR_LAT", AppInstanceData.sonarLat, "");
                addSingleSonarMetricsRowToDatabase("SONAR_LON", AppInstanceData.sonarLon, "");
            }

            /* NEW AUTO RANGING FEATURE */
            if (AppInstanceData.isAutoRanging && connectionMode == 0) { // Bluetooth only
                // Autoranging runs only over Bluetooth. Over wifi the fixed range settings below
                // are sent even when autoranging is enabled.
                initializeAutoRanging();

            } else {
                /** SEND RANGE SETTING IF USING Udp
                 * if Udp, send the current range setting if autoranging is not on
                 */

                if (connectionMode == 1 && isUsingUdp && udpKernel != null) {
                    // clear the tx buffer, inputOffset and currentPacket index
                    clearInputBufferCounterAndIndex(true);
                    // -1 means no packet has been seen yet, so the first packet of the new stream
                    // is not counted as missing.
                    currentPacketIndex = -1; // reset the current index to -1
                    expectedPacketIndex = -1;
                    currentBufferIndex = 0;
                    countOfMissingPing = 0;

                    // asks the app to check first if you can watch the monitor
                    findFishActivity.startRecordingData = (!AppInstanceData.isAutoRanging
                            || !AppInstanceData.isBottomMappingOn) ? true:false;

                    /** SEND THE STREAM SETUP COMMAND
                     sends the range seek value, pulse width, gain and tvg settings
                     */
                    if (findFishActivity.isDebugWifiMode){
                        // A single-transducer debug stream also passes activeTransducer so the
                        // sonar knows which one to use.
                        if (numberOfTransducers == 1){
                            udpKernel.requestStreamSetup(isHighFrequency, numberOfTransducers, AppInstanceData.sonarRangeIndex,
                                    AppInstanceData.sonarPulseWidth, AppInstanceData.sonarGainInt, AppInstanceData.sonarTvgInt, activeTransducer);
                        }else {
                            udpKernel.requestStreamSetup(isHighFrequency, numberOfTransducers, AppInstanceData.sonarRangeIndex,
                                    AppInstanceData.sonarPulseWidth, AppInstanceData.sonarGainInt, AppInstanceData.sonarTvgInt);
                        }
                    }else {
                        // The running count is sent only when it has been changed to differ from
                        // the configured count. The two calls are otherwise identical.
                        if (runningNumOfTransducers != numberOfTransducers){
                            udpKernel.requestStreamSetup(isHighFrequency, runningNumOfTransducers, AppInstanceData.sonarRangeIndex,
                                    AppInstanceData.sonarPulseWidth, AppInstanceData.sonarGainInt, AppInstanceData.sonarTvgInt);
                        }else {
                            udpKernel.requestStreamSetup(isHighFrequency, numberOfTransducers, AppInstanceData.sonarRangeIndex,
                                    AppInstanceData.sonarPulseWidth, AppInstanceData.sonarGainInt, AppInstanceData.sonarTvgInt);
                        }
                    }

                } else {
                    /** SEND PULSE WIDTH SETTING IF USING BLUETOOTH
                     * if Bluetooth, send the current pulse width setting
                     */
                    AppInstanceData.sonarPulseWidth = NewCommonFunctions.getPulseWidthSetting(AppInstanceData.sonarRangeIndex,
                            AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode);

                    // This branch also runs on wifi when UDP is off or udpKernel is null. Range
                    // and pulse width are then sent the Bluetooth way.
                    setInitialRangeSetting(AppInstanceData.sonarRangeIndex);
                    showRangeToast(AppInstanceData.sonarRangeIndex);
                    if (AppInstanceData.isLowGainSonar){
                        requestPulseSetting(1);
                        // The slider is zero-based: pulse width 1 is progress 0, and pulse width 3
                        // is progress 2.
                        findFishActivity.setPulseWidthProgress(0); // reset slider to 1
                    }else {
                        requestPulseSetting(AppInstanceData.sonarPulseWidth);
                        findFishActivity.setPulseWidthProgress(AppInstanceData.sonarPulseWidth - 1);
                    }


                }

            }



        }
        // Kept in step with sonarIsOn after both the on and off branches.
        findFishActivity.isCtxSwitchOn = sonarIsOn; // update the isCtxSwitchOn var on FindFishActivity
    }

    /**
     * Initiates the autoranging process using gain index 1
     */
    public void initializeAutoRanging(){
        // The first scan after autoranging starts is flagged to be skipped.
        isInitialRangeSearch = true;
        skipAsFirstScan = true;
        // reset counter and statuses
        zeroDepthCounter = 0;
        // -1 means there is no previous depth yet.
        previousDepth = -1; // reset previous depth
        initPingCount = 1;
        // display a toast msg
        NewCommonFunctions.showCenterToast(findFishActivity, findFishActivity.getResources().getString(R.string.optimizing_range_settings), Toast.LENGTH_SHORT);

        // set the value of the min/max range and pw in the range
        AppInstanceData.sonarGainIndex = 1; // gain that was still clear but produces the best background of all gain

        // initialize gain to 1, range and pulse width to best setting for current range setting
        NewCommonFunctions.setNewGainSettingInDatabase(AppInstanceData.sonarGainIndex); // set to gain 1

        // re-initialize arrays
        rangeSearchDepthArray = new float[4];
        // -1 marks a range slot whose depth has not been measured yet.
        for (int i = 0; i < rangeSearchDepthArray .length; i++){
            rangeSearchDepthArray[i] = -1;
        }

        // get the maximum pulse width for this range setting
        int newPulseWidth = NewCommonFunctions.getPulseWidthSetting(0,
                AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode);

        // if lowgain sonar... switch to min pulse width
        if (AppInstanceData.isLowGainSonar){
            newPulseWidth = 1;
        }

        // request initial range setting
        setInitialRangeSetting(AppInstanceData.sonarRangeIndex);

        // The pulse width was looked up for range index 0 at gain 1. A low-gain sonar always gets
        // pulse width 1.
        if (AppInstanceData.isLowGainSonar){
            requestPulseSetting(1);
        }else {
            requestPulseSetting(newPulseWidth);
        }

    }

}
