/*
 * Runs a sonar over Bluetooth, Wi-Fi TCP or UDP: it queues text commands, reassembles the replies
 * delivered to its three Handler subclasses, and turns each 1026-byte ping into depth,
 * temperature, battery, weed and fish data. Bluetooth and TCP bytes collect in inputBuffer and are
 * judged by checkForEndOfData or checkForEndOfWifiData. UDP alternates between inputBuffer and
 * inputBuffer2, so one scan is decoded while the next arrives. Decoding runs on short-lived
 * threads, and each finished Bluetooth ping or TCP scan queues the next "$TX" through
 * checkAndAddTxCommand while sonarIsOn stays true. Static fields and the class lock are shared by
 * all instances and threads.
 */
package com.velnevel.fishhunter.sonarV2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.velnevel.fishhunter.BottomMappingHistoryActivity;
import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.SinglePingData;
import com.velnevel.fishhunter.data.SonarDepthInfo;
import com.velnevel.fishhunter.data.SonarMetricsRow;
import com.velnevel.fishhunter.sonar.BluetoothKernel;
import com.velnevel.fishhunter.sonar.ColorMap;
import com.velnevel.fishhunter.sonar.SonarData;
import com.velnevel.fishhunter.sonar.UdpKernel;
import com.velnevel.fishhunter.sonar.WifiKernel;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import timber.log.Timber;

public class SonarKernelV3 {
    public static final String TAG = "SonarKernelV3";
    /**
     * Written by getDepthForColumn with the end of the blank area it found, or 0 when no end was
     * found before sample 400; static, so every instance sees the last value.
     */
    public static int blankIndex;
    /**
     * Sample index of the tracked bottom in getDepthForColumn; it persists across calls so each
     * column is matched against the previous column's depth.
     */
    public static int currentDepth;
    /**
     * Range scale of the last getDepthForColumn call; a different scale clears foundDepth so
     * tracking starts over.
     */
    public static int currentRangeScale;
    /**
     * Added to a quarter of the column's peak in getDepthForColumn to form the rise threshold,
     * which is then held at 70 or more.
     */
    public static int minimumThreshold = 50;
    /**
     * Count of per-transducer decode threads still running for the current scan; changed through
     * updateSynchronizedCounter or under the class lock, and reaching 0 tells the last thread that
     * the whole scan is done.
     */
    private static int numOfTransducerToProcess;
    // Handler to call methods on UI thread
    private Handler mHandler;
    // Class to draw sonar on UI thread
    private FindFishV2Activity findFishActivity;
    // Handler used mainly to send data to draw sonar
    private SonarMessageHandler sonarMessageHandler;
    /**
     * Receives WifiKernel messages for the TCP path; created in setupWifiKernel only when
     * isUsingUdp is false.
     */
    private SonarWifiMessageHandler sonarWifiMessageHandler;
    /**
     * Receives UdpKernel messages; its UDP_DATAGRAMSOCKET_READ case does the UDP scan reassembly.
     */
    private SonarUdpMessageHandler sonarUdpMessageHandler;
    // Context. Basically always an instance of FindFishV2Activity
    private Context mContext;
    /**
     * Used only to turn sonarMacAddress into a BluetoothDevice when connecting.
     */
    private BluetoothAdapter bluetoothAdapter;
    public BluetoothKernel bluetoothKernel;
    public WifiKernel wifiKernel;
    private String sonarMacAddress;
    /**
     * Outgoing text commands such as "$TX" or "$R2"; processNextCommand sends and removes only the
     * head, so one command is in flight per reply. Copy-on-write lets handler and worker threads
     * add while another thread removes.
     */
    private CopyOnWriteArrayList<String> commandList = new CopyOnWriteArrayList<String>();
    // Byte array to store raw data
    public byte[] inputBuffer;
    /**
     * Second UDP reassembly buffer; currentBufferIndex says which of the two collects the current
     * scan.
     */
    public byte[] inputBuffer2;
    /**
     * Write position in inputBuffer; the read handlers cap it at the usable length so an oversized
     * read stops copying instead of running past the buffer.
     */
    public int inputOffset = 0;
    // Tells if sonar is turned on
    public boolean sonarIsOn;
    /**
     * While true, processNextCommand leaves the queue untouched, so commands wait until a later
     * call.
     */
    public boolean isPaused = false;
    /**
     * When set, switching the sonar off in toggleSonar finishes the host activity.
     */
    public boolean mustExit;
    /**
     * Set when the sonar is switched on and cleared by the first good Bluetooth ping; while set,
     * getDepthForColumn forgets the tracked depth on every call.
     */
    public static boolean didStart = false;
    // autoranging
    public static boolean foundDepth = false;
    /**
     * Pings a shallower second echo has been followed in getDepthForColumn; once it has reached 20
     * the echo replaces currentDepth.
     */
    public static int otherFailedDepthFindCount;
    /**
     * closedTheSonar stops retrying as soon as this turns true and returns it.
     */
    public static boolean receivedEndResponse = false;
    /**
     * Misses of the tracked depth in getDepthForColumn; on the sixth miss tracking either drops or
     * jumps to the first candidate.
     */
    public static int failedDepthFindCount = 0;
    /**
     * Sample index of a shallower candidate echo tracked alongside currentDepth; 0 means none is
     * tracked.
     */
    public static int otherDepth = 0;
    /**
     * Reported as an AUTORANGING_DISABLED metrics row when the sonar stops; toggleSonar clears it
     * on switch-on.
     */
    public boolean hasAutoRangingDisabledOnce = false;
    /**
     * Latches after 50 out-of-window depths in checkForMaximumMinimumDepth and stops further
     * counting for the session.
     */
    private boolean didDetectedBadRange = false;
    /**
     * Request flag consumed by checkForEndOfData: the next good Bluetooth ping restarts the range
     * search instead of being decoded. checkDepthForRangeAdjustmentV2 sets it after 30 no-bottom
     * readings at range 4.
     */
    public boolean turnOnAutoranging = false;
    private boolean isAutoranging = false;
    /**
     * Set by checkInitialRangesV2 for the bottom patterns it groups as odd cases; reset on
     * switch-on and at the start of each pick.
     */
    private boolean isAutorangingBadCase = false;
    /**
     * True from initializeAutoRanging until the last range reading; while set, complete pings fill
     * rangeSearchDepthArray instead of being decoded for display.
     */
    private boolean isInitialRangeSearch;
    public boolean isShallowWaterOn = false;
    /**
     * Deepest and shallowest depths since switch-on, with the range, pulse width and peak
     * intensity of those pings, written as metrics rows when the sonar stops; minDepth starts at
     * 999 so any positive reading replaces it.
     */
    private float minDepth;
    private float maxDepth;
    private int maxDepthIntensityValue;
    private int minDepthIntensityValue;
    /**
     * Depth in metres read at ranges 0 to 3 during the range search; -1 marks a range not yet read
     * and 0 a reading with no bottom.
     */
    public float[] rangeSearchDepthArray;
    private float previousDepth;
    /**
     * When set, the next complete ping is thrown away and only a new TX is queued, so the first
     * reply after the range search starts is not used.
     */
    private boolean skipAsFirstScan;
    /**
     * Range the autoranger is counting towards in checkDepthForRangeAdjustmentV2;
     * checkInitialRangesV2 seeds it with the range it picked.
     */
    private int expectedRangeToGo;
    private int minDepthRange;
    private int maxDepthRange;
    private int minDepthPulseWidth;
    private int maxDepthPulseWidth;
    /**
     * Cumulative, not consecutive, count of depths outside their range's window.
     */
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
    /**
     * File names of stored raw scans; index 0 is the entry removed first. Guarded by its own
     * monitor because saves finish on separate threads.
     */
    private ArrayList<String> sonarRawDataList;
    /**
     * Pending TCP receive deadline; null when none is armed.
     */
    private Timer receivingTimer;
    /**
     * Monitor the draw thread waits on while paused and that onResume notifies.
     */
    private Object sendDataToDrawLock;

    // Bool indicate whether the setupBluetoothKernel method has completed
    private boolean isBluetoothSetupAttempted;

    // Int to keep track of how many times we have tried to connect to the bluetooth kernel
    private int numberOfBluetoothConnectionAttempts;

    // Date to keep track of how long we have tried to connect to the bluetooth kernel
    private Date timeoutStartDate;
    /**
     * One row object reused for every metrics insert; each call overwrites all of its fields.
     */
    private SonarMetricsRow sonarMetricsRow;

    // LOGIC FOR NEW WIFI / UDP KERNEL
    public UdpKernel udpKernel;
    /**
     * Replaced in the constructor by FindFishV2Activity.serverIp.
     */
    private String sonarGateway = com.velnevel.fishhunter.utils.Constants.SONAR_IP;
    /**
     * Local UDP port and TCP port used by the connection attempts.
     */
    private int sonarPort = 2000;
    // set current packet's channel index
    private int packetChannelIndexCounter = 0; // range 0~4
    /**
     * Like packetChannelIndexCounter but for inputBuffer2: each packet adds its byte 24 plus one,
     * so with channels numbered 1 to 3 a full scan sums to 2 + 3 + 4 = 9.
     */
    private int packetChannelIndexCounter2 = 0; // range 0~4
    /**
     * Last battery value returned by get50BatteryVoltageIntValue; 0 means nothing has been seen
     * yet.
     */
    private int fh50batteryVoltageIntBuffer = 0;
    /**
     * Latest good packet of each of three channels, slot = byte 24 minus one, used to fill in one
     * missing channel of a 3D bottom scan.
     */
    private byte[][] tempGoodPacketDataFor3dBottom;

    // Transducer settings
    private int numberOfTransducers = 5;
    /**
     * Transducer count in the stream being received; UDP reassembly expects this many 1026-byte
     * blocks per scan, and directional mode updates it from packet byte 3.
     */
    public int runningNumOfTransducers = 5;
    /**
     * Transducer whose results refresh the header and scan panel in the modes that show only one
     * channel.
     */
    private int activeTransducer = 0;
    /**
     * Three-digit firmware text read once from ping bytes 21 to 23 and passed to
     * convertRawTemperatureValues.
     */
    public String versionString = "";
    private boolean isHighFrequency = false;
    /**
     * Readings pointing at expectedRangeToGo; a range change is sent when it reaches 10.
     */
    private int rangeChangeCounter = 0;



    /**
     * No-bottom readings at range 4; at 30 the range search is restarted.
     */
    private int zeroDepthCounter = 0;
    /**
     * Countdown that makes the range search take two readings per range;
     * getNumberOfDepthsForInitialRanges steps it.
     */
    private int initPingCount = 1;

    private int testCount = 0;

    // DEBUG
    private static boolean logDebugData = true;
    /**
     * Also moves the temperature and battery bytes in decodeSinglePing one place later on Wi-Fi
     * and is passed to the depth finder as its parsing mode.
     */
    private int connectionMode = 0; // 0 == Bluetooth, 1 == Wifi
    /**
     * Chooses UdpKernel over WifiKernel in setupWifiKernel and decides which send path toggleSonar
     * uses on switch-on.
     */
    private boolean isUsingUdp = true;
    /**
     * Scan index from byte 18 of the latest UDP packet, and the index the current scan's packets
     * should carry; -1 means unknown, which makes the next packet reset reassembly to its own
     * index.
     */
    private int currentPacketIndex = -1;
    private int expectedPacketIndex = -1;
    /**
     * Write position in inputBuffer2.
     */
    public int inputOffset2 = 0;
    /**
     * Bytes received for the current reply or scan, counted even when they no longer fit; the
     * checkForEnd methods switch on it. receivedByteCount2 is the same for inputBuffer2.
     */
    private int receivedByteCount; // total bytes received
    private int receivedByteCount2; // total bytes received
    /**
     * 0 while inputBuffer collects the current UDP scan, 1 while inputBuffer2 does.
     */
    private int currentBufferIndex = 0;
    /**
     * Packets already routed to the other buffer for the next scan; the second one closes the
     * current scan.
     */
    private int countOfMissingPing = 0;
    /**
     * Set by decodeSinglePing for a Wi-Fi sonar at raw battery 182 or lower; processTxUdpData then
     * ends the activity.
     */
    private boolean isBatteryDead = false;
    /**
     * Set while the reboot counter view is shown; the next UDP data read removes it.
     */
    private boolean isCounterOn = false;

    /**
     * Lets the communication warning for SONAR_REBOOT_TIMESTAMP appear only once per kernel.
     */
    private boolean showToast = true;
    /**
     * Copied from the activity; here it only decides whether sonarPort is set to 2000 again.
     */
    private boolean isStandaloneSonar = false;
    private boolean isWifiOn = true;
    private int totalReceivedBytesCount = 0;

    /**
     * Once true, decodeSinglePing stops reading the firmware text from ping bytes.
     */
    private boolean isFirmwareVersionDetected = false;
    /**
     * Counts TX commands queued after completed TCP scans.
     */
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
    /**
     * Partial wake lock taken in the constructor; with reference counting off, one release frees
     * it however many acquires ran.
     */
    public PowerManager.WakeLock mWakelock;
    private String sonarVersion = "";
    private double lastGpsRecordTimeStamp = 0;

    /**
     * Depth of the last ping saved for a bathymetric map session.
     */
    public float currentLiveDepth = 0f;

    // Re-sends the tx data every interval until the recycle limit is reached
    private int recycleIndex;
    /**
     * Re-decodes whatever ping sits in inputBuffer every 500 ms as an injection, so no new TX is
     * queued; it reposts itself through mHandler until recycleIndex passes 90, e.g. from 0 that is
     * 91 runs over about 45 s. stopRecyclingData cancels the pending run.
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
            if (recycleIndex > 90) {
                stopRecyclingData();
            } else {
                mHandler.postDelayed(dataRecycler, mInterval);
            }
        }
    };

    /**
     * The context must be an Activity; the FindFishV2Activity settings are copied only when the
     * class matches, and most later methods rely on findFishActivity being set here. mHandler
     * binds to the calling thread's looper, so construct on a thread that has one.
     */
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
        // getClass().equals rejects subclasses, unlike instanceof.
        if (((Activity) mContext).getClass().equals(FindFishV2Activity.class)){
            findFishActivity = (FindFishV2Activity) mContext;
            isStandaloneSonar = findFishActivity.isStandaloneSonar;
            numberOfTransducers = findFishActivity.numOfTransducers;
            isIceFishingMode = findFishActivity.isIceFishingMode;
            isHighFrequency = findFishActivity.isHighFrequency;
            activeTransducer = findFishActivity.currentTransducer;
            runningNumOfTransducers = numberOfTransducers; // sends 5 by default
        }

        // The gateway always comes from the activity's static serverIp, whatever the field's
        // initial value.
        sonarGateway = FindFishV2Activity.serverIp;
        if (isStandaloneSonar){
            sonarPort = 2000;
        }
        sendDataToDrawLock = new Object();

        // Keep the CPU awake while the sonar is in use
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FishHunter:SonarKernelWakeLock");
        // Without reference counting, repeated acquire calls need only one release.
        mWakelock.setReferenceCounted(false);
        Log.d(TAG, "Wakelock ACQUIRED");
        mWakelock.acquire();

        sonarMetricsRow = new SonarMetricsRow();
        // One live-scan column index per scan line, all starting at 0.
        indexOfLiveScan = new int[sonarData.length];
        for (int i = 0; i < indexOfLiveScan.length ; i++){
            indexOfLiveScan[i] = 0;
        }

        // Loads existing stored scan names so the 1600-file cap also counts files from earlier
        // sessions.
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
        // The attempt count and timeout clock reset even on a repeated call, so
        // BTMODE_CONNECT_FAILED's 50 s retry window restarts.
        timeoutStartDate = new Date();

        // If setup has already been attempted while there is an ongoing connection, just end the
        // method.
        if (isBluetoothSetupAttempted) {
            return;
        }
        // Prevent future setup attempt
        isBluetoothSetupAttempted = true;

        // If there is no ongoing connection, set up Bluetooth kernel

        // Set up the Handler to communicate with FindFishV2Activity
        sonarMessageHandler = new SonarMessageHandler(this);

        // Set up the bluetooth kernel
        bluetoothKernel = new BluetoothKernel(sonarMessageHandler);

        // sonarJustConnected closes this dialog on the first successful connection.
        findFishActivity.launchConnectDialog();

        // Try connecting to the kernel
        attemptSonarConnection();

        // Mode 0 also makes decodeSinglePing read temperature and battery one byte earlier than on
        // Wi-Fi.
        connectionMode = 0; // 0 == Bluetooth, 1 == Wifi

        // Finally create the buffer that will hold incoming sonar packets
        inputBuffer = new byte[2052];
    }

    /**
     * Creates the UDP or TCP kernel and sizes the reassembly buffers at 1026 bytes per transducer,
     * e.g. 5130 bytes for five. A repeated UDP call keeps the existing socket and only refreshes
     * the screen.
     */
    public void setupWifiKernel(){
        timeoutStartDate = new Date();

        if (isUsingUdp) {

            this.sonarUdpMessageHandler = new SonarUdpMessageHandler(this);
            if (udpKernel == null) {
                // Define Udp Socket
                this.udpKernel = new UdpKernel((Activity) mContext, this.sonarUdpMessageHandler, sonarGateway);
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

        // The connect runs from a Runnable posted to the looper, so this mode and the buffers
        // below are in place before any read arrives.
        connectionMode = 1; // 0 == Bluetooth, 1 == Wifi

        // 1024 data bytes + 2 bytes for packet number per transducer
        inputBuffer = new byte[1026*numberOfTransducers];
        if (isUsingUdp){
            inputBuffer2 = new byte[1026*numberOfTransducers];
        }
        // Three slots of one packet each, filled by backupLast3dBottomGoodPacket.
        tempGoodPacketDataFor3dBottom = new byte[3][1026];
    }

    /**
     * Stops whichever kernels exist and nulls them, so checkIfSonarIsConnected reports false
     * afterwards and a later setupWifiKernel builds a new UDP kernel.
     */
    public void destroy(){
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
        // The fresh clock gives the reconnect its own 50 s of retries, and the reconnect flag
        // makes sonarJustConnected log DID_RECONNECT instead of toasting.
        numberOfBluetoothConnectionAttempts = 0;
        timeoutStartDate = new Date();

        // Attempt to connect to the sonar
        attemptSonarConnection();
    }
    /**
     * TCP counterpart of attemptToReconnect; WIFIMODE_FAILED calls it while fewer than 50 s have
     * passed since timeoutStartDate.
     */
    private void attemptToReconnectWifi() {
        // Stop the Wifi kernel if we are in need of a new kernel
        if (wifiKernel != null)
            wifiKernel.stopKernel();

        // Set attempting to reconnect to true
        isAttemptingToReconnect = true;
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
        // Records once in the database that this app instance has reached a sonar.
        if (!AppInstanceData.myFhDbHelper.checkIfInstanceHasConnectedToSonar()) {
            AppInstanceData.myFhDbHelper.setInstanceHasConnectedToSonar();
            AppInstanceData.hasInstanceConnectedToSonar = true;
        }

        saveSonarMacAddressToDatabase(sonarMacAddress);

        // A first connection closes the dialog and shows a ready toast; a reconnect is logged as
        // DID_RECONNECT instead.
        if (!isAttemptingToReconnect){
            findFishActivity.killSonarConnectProgressDialog();
            NewCommonFunctions.showCenterToast(findFishActivity,
                    findFishActivity.getResources().getString(R.string.sonar_is_ready), Toast.LENGTH_SHORT);

        } else {
            addSingleSonarMetricsRowToDatabase("DID_RECONNECT", 0, "");
        }

        isAttemptingToReconnect = false;

        // If scanning was on before the drop the TX loop restarts; otherwise the sonar is switched
        // on now and the button is synced.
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

    /**
     * Shared by the TCP CONNECTED and UDP OPEN events; with bottom mapping on and scanning off it
     * only restores the screen and leaves the sonar off.
     */
    private void sonarWifiJustConnected() {
        if (!AppInstanceData.myFhDbHelper.checkIfInstanceHasConnectedToSonar()) {
            AppInstanceData.myFhDbHelper.setInstanceHasConnectedToSonar();
            AppInstanceData.hasInstanceConnectedToSonar = true;
        }
        isAttemptingToReconnect = false;
        if (sonarIsOn){
            stopRecyclingData();

            if (AppInstanceData.isBottomMappingOn){
                // bring back images to the 3d bottom surface
                findFishActivity.updateScreenAfterSonarConnected();

            }
            //****** Adding the Command to the List ********************************************
            checkAndAddTxCommand();
            //**********************************************************************************
        } else {
            if (AppInstanceData.isBottomMappingOn){
                // bring back images to the 3d bottom surface
                findFishActivity.updateScreenAfterSonarConnected();
            }else {
                toggleSonar();
                findFishActivity.updateOnOffButton();
            }
        }

        // Clears the flag that WIFIMODE_DISCONNECTED sets.
        findFishActivity.isDisconnectedBefore = false;
    }

    /**
     * Keeps the scan loop going: with an empty queue it waits findFishActivity.delay seconds, then
     * queues "$TX" and sends it; otherwise it sends the queued head now, so range or pulse changes
     * go out before the next TX. new Handler binds to the calling thread's looper, which must
     * exist.
     */
    private void checkAndAddTxCommand() {
        if (commandList.size() == 0) {
            new Handler().postDelayed(() -> {
                sendTxCommand();
                processNextCommand();
            }, findFishActivity.delay * 1000);
        } else
            processNextCommand();
    }

    /**
     * Sends "$END" up to four times, 20 ms apart, dropping other queued commands first, and
     * returns whether receivedEndResponse turned true meanwhile; with no reply that is four
     * attempts, about 80 ms, and false. The sleeps block the calling thread.
     */
    public boolean closedTheSonar(){

        int limitCount = 0;
        receivedEndResponse = false;

        Log.d(TAG, "Start Time: " + NewCommonFunctions.getUnixTimestampInMillescondsString()); // DEBUG2

        // try clear the commandList and add end command then send and process again
        while (limitCount <4 && !receivedEndResponse){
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

        return receivedEndResponse;
    }



    /**
     * Flips sonarIsOn. Off: closes the usage row, writes min/max and bad-range metrics, ends the
     * UDP stream and finishes the activity when mustExit is set. On: opens a usage row tagged with
     * version and style, resets the session extremes, then either starts the Bluetooth range
     * search or sends the current settings, as a stream setup on UDP or range and pulse commands
     * otherwise.
     */
    public void toggleSonar(){

        if (sonarIsOn){

            // Make toggleSonar false
            sonarIsOn = false;


            // Update our row in the sonarUsage table so that it shows we stopped the data
            if (AppInstanceData.currentPkSonarUsage != -1){
                boolean didInsertStopTime = AppInstanceData.myFhDbHelper.setStopTimeForSonarUsage(AppInstanceData.currentPkSonarUsage, CommonFunctions.getUnixTimestampInSeconds(), "");
                if (!didInsertStopTime){
                    Log.e(TAG, "INSERT STOP TIME STAMP FAILURE");
                }
                // Reset to -1 so a second stop writes no stop time.
                AppInstanceData.currentPkSonarUsage = -1;
            }
            // Must run before the next switch-on, which resets the extremes it reads.
            addSonarMetricsToDatabase();

            /* WIFI VERSION - 8 CMD STOP THE SONAR*/
            if (udpKernel != null && isUsingUdp){
                udpKernel.requestStreamEnd();
            }

            if (mustExit){

                // close the activity
                ((Activity)mContext).finish();

            }else{
                // Only the non-UDP path sends an explicit end when bottom mapping is on; UDP
                // already ended the stream above.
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
            // Bluetooth stays "3.0"; Wi-Fi uses the model picked in settings.
            sonarVersion = "3.0";
            if (connectionMode == 1){
                if (AppInstanceData.sonarVersionPicked == 1){
                    sonarVersion = "3D";
                }
                else {
                    sonarVersion = "PRO";
                }
            }
            // The first matching mode wins, e.g. ice fishing with bottom mapping is stored as
            // "ICE".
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
            // Resets the session extremes; a minDepth still at 999 is later written as 0.
            maxDepthRange = 0;
            maxDepthPulseWidth = 0;
            minDepth = 999;
            minDepthRange = 0;
            minDepthPulseWidth = 0;

            // MINIMIZE BAD RANGE COUNTER
            isAutorangingBadCase = false;
            // Bad-range tracking starts fresh so each session is judged on its own readings.
            hasAutoRangingDisabledOnce = false;
            didDetectedBadRange = false;
            badRangeCounter = 0;


            // Create a new row in our sonar_metrics table so we can say that we turned the sonar on
            addSingleSonarMetricsRowToDatabase("SONAR_ON", 0, sonarStyle);

            // Location rows are written only if the location service reported within the last 2
            // hours (7200 s).
            double currentTime = CommonFunctions.getUnixTimestampInSeconds();
            if (AppInstanceData.lastTimestampForLocationService > 0 && (currentTime - AppInstanceData.lastTimestampForLocationService) < 2*60*60) {
                addSingleSonarMetricsRowToDatabase("SONAR_LAT", AppInstanceData.sonarLat, "");
                addSingleSonarMetricsRowToDatabase("SONAR_LON", AppInstanceData.sonarLon, "");
            }

            /* NEW AUTO RANGING FEATURE */
            if (AppInstanceData.isAutoRanging && connectionMode == 0) { // Bluetooth only
                // The range search runs only over Bluetooth; Wi-Fi autoranging happens per ping in
                // processTxWifiData.
                initializeAutoRanging();

            } else {
                /** SEND RANGE SETTING IF USING Udp
                 * if Udp, send the current range setting if autoranging is not on
                 */

                if (connectionMode == 1 && isUsingUdp && udpKernel != null) {
                    // clear the tx buffer, inputOffset and currentPacket index
                    clearInputBufferCounterAndIndex(true);
                    // Both indices at -1 make the first UDP packet reset reassembly and adopt its
                    // index.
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
                        // In debug Wi-Fi mode with one transducer the active transducer is named
                        // in the setup; otherwise only the count is sent.
                        if (numberOfTransducers == 1){
                            udpKernel.requestStreamSetup(isHighFrequency, numberOfTransducers, AppInstanceData.sonarRangeIndex,
                                    AppInstanceData.sonarPulseWidth, AppInstanceData.sonarGainInt, AppInstanceData.sonarTvgInt, activeTransducer);
                        }else {
                            udpKernel.requestStreamSetup(isHighFrequency, numberOfTransducers, AppInstanceData.sonarRangeIndex,
                                    AppInstanceData.sonarPulseWidth, AppInstanceData.sonarGainInt, AppInstanceData.sonarTvgInt);
                        }
                    }else {
                        // When the running stream has a different count, for example one set from
                        // directional packets, that count is requested instead.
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

                    // The range goes out at once; the pulse command only queues and is sent when
                    // the range reply arrives, through checkAndAddTxCommand's queued-head branch.
                    setInitialRangeSetting(AppInstanceData.sonarRangeIndex);
                    showRangeToast(AppInstanceData.sonarRangeIndex);
                    // A low-gain sonar always gets pulse width 1 and the slider moves to its first
                    // position.
                    if (AppInstanceData.isLowGainSonar){
                        requestPulseSetting(1);
                        findFishActivity.setPulseWidthProgress(0); // reset slider to 1
                    }else {
                        requestPulseSetting(AppInstanceData.sonarPulseWidth);
                        findFishActivity.setPulseWidthProgress(AppInstanceData.sonarPulseWidth - 1);
                    }


                }

            }



        }
        // Runs in both directions so the activity's flag follows sonarIsOn.
        findFishActivity.isCtxSwitchOn = sonarIsOn; // update the isCtxSwitchOn var on FindFishActivity
    }

    /**
     * Initiates the autoranging process using gain index 1
     */
    public void initializeAutoRanging(){
        // Together these make the checkForEnd methods drop the next complete ping and then feed
        // pings into rangeSearchDepthArray.
        isInitialRangeSearch = true;
        skipAsFirstScan = true;
        // reset counter and statuses
        zeroDepthCounter = 0;
        previousDepth = -1; // reset previous depth
        // With initPingCount 1 and every slot -1, the first reading lands in slot 0.
        initPingCount = 1;
        // display a toast msg
        NewCommonFunctions.showCenterToast(findFishActivity, findFishActivity.getResources().getString(R.string.optimizing_range_settings), Toast.LENGTH_SHORT);

        // set the value of the min/max range and pw in the range
        AppInstanceData.sonarGainIndex = 1; // gain that was still clear but produces the best background of all gain

        // initialize gain to 1, range and pulse width to best setting for current range setting
        NewCommonFunctions.setNewGainSettingInDatabase(AppInstanceData.sonarGainIndex); // set to gain 1

        // re-initialize arrays
        rangeSearchDepthArray = new float[4];
        // All -1 means no range has been read yet.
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

        // Sends the currently selected range now; the pulse width queues behind it.
        if (AppInstanceData.isLowGainSonar){
            requestPulseSetting(1);
        }else {
            requestPulseSetting(newPulseWidth);
        }

    }

    /**
     * Turns range index 0 to 4 into a label in feet or metres, e.g. 2 gives " 99ft" or " 30m"; any
     * other index keeps the range 0 label.
     */
    private void showRangeToast(int rangeInt) {
        String rangeStr = !AppInstanceData.isMetric ? " 33ft" : " 10m";

        switch (rangeInt) {
            case 0:
                //NO need
                break;

            case 1:
                rangeStr = !AppInstanceData.isMetric ? " 66ft" : " 20m";
                break;

            case 2:
                rangeStr = !AppInstanceData.isMetric ? " 99ft" : " 30m";
                break;

            case 3:
                rangeStr = !AppInstanceData.isMetric ? " 133ft" : " 40m";
                break;

            case 4:
                rangeStr = !AppInstanceData.isMetric ? " 166ft" : " 50m";
                break;
        }

        NewCommonFunctions.showCenterToast(mContext, this.mContext.getResources().getString(R.string.range_set_to) + rangeStr, 0);
    }


    /**
     * A ping is accepted when byte 0 is 255 and byte 1025 is 254, so the buffer must hold at least
     * 1026 bytes.
     */
    private boolean verifyTxPing(byte[] tmpPingData) {
        return (tmpPingData[0] & 0xFF) == 255 && (tmpPingData[1025] & 0xFF) == 254;
    }

    /**
     * Writes one ping to <timestamp>.rsd in the raw scan cache on a new thread, then records the
     * name. A failed write returns before recording, so unfinished files are not listed; if the
     * stream cannot be opened nothing is recorded.
     */
    private void saveSingleScan(final String timestamp, final byte[] tmpTxBuffer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fileName = timestamp + ".rsd";

                File f = null;
                try {
                    f = new File(NewCommonFunctions.getRawSonarDataStoreCacheDir(mContext), fileName);
                    try {
                        // A failing createNewFile is only logged; opening the FileOutputStream
                        // below creates or truncates the file itself.
                        f.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    FileOutputStream out = new FileOutputStream(f);
                    try {
                        out.write(tmpTxBuffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    } finally {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    //Track the saved scan and drop old ones.
                    addNewAndDeleteUnneededScans(timestamp);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same as saveSingleScan but inside the session's bathymetric directory; the name is still
     * recorded in sonarRawDataList.
     */
    private void saveSingleScanToBathymetricDirectory(final String bathymetricDirectoryName, final String timestamp, final byte[] tmpTxBuffer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fileName = timestamp + ".rsd";

                File f = null;
                try {
                    f = new File(NewCommonFunctions.getBathymetricRawSonarDataStoreCacheDir(mContext, bathymetricDirectoryName), "/" + fileName);
                    try {
                        f.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    FileOutputStream out = new FileOutputStream(f);
                    try {
                        out.write(tmpTxBuffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    } finally {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    //Track the saved scan and drop old ones.
                    addNewAndDeleteUnneededScans(timestamp);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Directional variant: the timestamp is taken on the worker thread and the directory is chosen
     * by the rotation angle.
     */
    private void saveSingleScanToDirectionalDirectory(final byte[] tmpTxBuffer, final int rotationAngleInDegrees) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String timestamp = NewCommonFunctions.getUnixTimestampInMillescondsString();
                String fileName = timestamp + ".rsd";

                File f = null;
                try {
                    f = new File(NewCommonFunctions.getDirectionalRawSonarDataStoreCacheDir(mContext, rotationAngleInDegrees), fileName);
                    try {
                        f.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    FileOutputStream out = new FileOutputStream(f);
                    try {
                        out.write(tmpTxBuffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    } finally {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    //Track the saved scan and drop old ones.
                    addNewAndDeleteUnneededScans(timestamp);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Removing deletes the file and drops list index 0 only when the delete succeeds, so callers
     * must pass the head entry's name. Adding appends.
     */
    private void addOrRemoveFromSonarRawDataList(String fileName, boolean removing) {
        synchronized (sonarRawDataList) {
            if (removing) {
                if (NewCommonFunctions.deleteSingleScanFromRawDataStore(mContext, fileName)) {
                    sonarRawDataList.remove(0);
                }
            } else {
                sonarRawDataList.add(fileName);
            }
        }
    }

    /**
     * Runs on its own thread; the outer lock holds the list across add-then-prune, and the inner
     * calls re-enter the same monitor, which Java allows. With bathymetric maps on, each add
     * removes the head, keeping the length steady; otherwise the head goes once the size passes
     * 1600, e.g. the 1601st file evicts the first.
     */
    private void addNewAndDeleteUnneededScans(String fileName) {
        new Thread(() -> {
            synchronized (sonarRawDataList) {
                addOrRemoveFromSonarRawDataList(fileName, false);
                if (AppInstanceData.isBathymetricMapOn) {
                    addOrRemoveFromSonarRawDataList(sonarRawDataList.get(0), true);
                } else {
                    if (sonarRawDataList.size() > 1600) { //Keep at most 1600 stored scans
                        addOrRemoveFromSonarRawDataList(sonarRawDataList.get(0), true);
                    }
                }
            }
        }).start();
    }

    /**
     * Decodes one ping into scan line selectedScanLineIndex: copies 1000 samples and their
     * colours, reads range, firmware text, temperature and battery from header bytes, runs the
     * depth finder, looks for weeds and fish, and appends the column under the line's lock. Any
     * exception is logged and the partly filled result returned, with depth, battery and
     * temperature defaulting to 0.
     */
    public SinglePingData decodeSinglePing(byte[] buffer, int selectedScanLineIndex, String unixTimestampInMillescondsString) {

        SinglePingData tmpPingData = new SinglePingData();
        tmpPingData.depthInMeters = 0;
        tmpPingData.batteryPercentage = 0f;
        tmpPingData.waterTemperatureInCelsius = 0F;

        try {

            int[] data = new int[1000];
            int[] color = new int[1000];
            int[] colorMap = ColorMap.getColorMap();

            //Convert the ping data to a list with int values
            int tmpRxIndex = 0x10;
            // Samples start at offset 16, or 25 in a 1026-byte ping, so buffer index ix is sample
            // ix minus that start.
            if (buffer.length == 1026) {
                tmpRxIndex = 0x19;
            }

            for (int ix = tmpRxIndex; ix < tmpRxIndex + 1000; ix++) {
                int myIndex = ix - tmpRxIndex;
                data[myIndex] = (int) (buffer[ix] & 0xff);
                color[myIndex] = colorMap[data[myIndex]];
            }

            //Get the range int
            int rangeInt = buffer[1] & 0xff;

            // The firmware text is read once, only for Wi-Fi or debug Wi-Fi pings; e.g. "581"
            // becomes version 581 if none is known yet, and non-digit text hides the temperature
            // views.
            if ((AppInstanceData.isUsingWifiSonar || findFishActivity.isDebugWifiMode) && !isFirmwareVersionDetected) {
                byte b1 = buffer[21];
                byte b2 = buffer[22];
                byte b3 = buffer[23];

                byte[] bytt = new byte[3];
                bytt[0] = b1;
                bytt[1] = b2;
                bytt[2] = b3;

                String tmpVersionString = new String(bytt);

                if (CommonFunctions.checkForNonEmptyAndNonNullString(tmpVersionString)) {
                    if (TextUtils.isDigitsOnly(tmpVersionString)) {
                        int val = Integer.parseInt(tmpVersionString);
                        if (AppInstanceData.sonarVersion == 0) {
                            AppInstanceData.sonarVersion = val;
                        }

                        if (val < 560) {
                            //Firmware below 560 does not report temperature
                            findFishActivity.hideAllTemperatureLayout();
                        }
                    } else {
                        findFishActivity.hideAllTemperatureLayout();
                    }
                    isFirmwareVersionDetected = true;
                    versionString = tmpVersionString;
                }
            }

            tmpPingData.rangeInt = rangeInt;


            // Bluetooth pings carry temperature in bytes 3 and 4 and battery in byte 5; Wi-Fi
            // pings one byte later, since connectionMode is then 1.
            int vw50RawTempVal01 = buffer[0x03+connectionMode] & 0xFF;
            int vw50RawTempVal02 = buffer[0x04+connectionMode] & 0xFF;
            tmpPingData.waterTemperatureInCelsius = (float) convertRawTemperatureValues(versionString, vw50RawTempVal01, vw50RawTempVal02);


            int vw50RawValue = buffer[0x05+connectionMode] & 0xFF;
            // e.g. raw 200 × 0.01935 = 3.87 for the voltage-based estimate.
            float battPercent = convertRawBatteryValue(vw50RawValue);
            //Convert the battery voltage level to a good battery estimate.

            int newRawValue = vw50RawValue;
            // Wi-Fi readings pass through get50BatteryVoltageIntValue, which ignores rises of a
            // single step.
            if (AppInstanceData.isUsingWifiSonar) {
                newRawValue = get50BatteryVoltageIntValue(vw50RawValue);
            }

            // Firmware 581 or newer uses the step table on the raw value; older firmware uses the
            // voltage estimate.
            if (AppInstanceData.sonarVersion >= 581) {
                tmpPingData.batteryPercentage = getDsPic33BatteryLevel(newRawValue);
                Log.d("ZAC:BATTERY", "USING DS PI 33C battery " + tmpPingData.batteryPercentage);
            } else {
                tmpPingData.batteryPercentage = getSonarBatteryLevel(battPercent);
            }

            Log.d("ZAC:BATTERY", "Raw = " + newRawValue + " ; voltage = " + battPercent + " ; % = " + tmpPingData.batteryPercentage);
            //A wifi sonar with a raw battery value of 182 or less counts as dead
            isBatteryDead = false;
            if (AppInstanceData.isUsingWifiSonar && newRawValue <= 182) {
                isBatteryDead = true;
            }

            // The depth finder must run first: the bottom, fish cutoff, window size, intensity and
            // weed height read below all come from its result for this ping.
            sonarDepthFinder[selectedScanLineIndex].runDepthFinder(buffer, connectionMode);
            int tmpBottomRawPos = sonarDepthFinder[selectedScanLineIndex].getBottom();

            int bottomCutoffForFishValue = sonarDepthFinder[selectedScanLineIndex].getBottomCutoffForFindFish(rangeInt);

            int bottomWindowSize = sonarDepthFinder[selectedScanLineIndex].getBottomWindowSize();
            int bottomPeakIntensity = sonarDepthFinder[selectedScanLineIndex].getBottomIntensity();

            if (findFishActivity.isDebugWifiMode) {
                int rawStart = (int) (buffer[0x02] & 0xFF);
                int rawEnd = (int) (buffer[0x14] & 0xFF);
                findFishActivity.updateBottomDataLog(unixTimestampInMillescondsString + ".rsd\t" + rangeInt + "\t" + rawStart + "\t" + rawEnd + "\t" + tmpBottomRawPos + "\t" + bottomPeakIntensity + "\t" + bottomWindowSize);
            }

            //Without a bottom, search for fish over the whole ping
            int fishSearchEndPos = tmpBottomRawPos;
            // Bottom 0 means none found, so the fish search covers all 1000 samples.
            if (fishSearchEndPos == 0) {
                fishSearchEndPos = 1000;
            }

            int weedBottomPosition = 0;

            // Range 0 uses the local weed scan of the 1000 samples; other ranges take the depth
            // finder's weed height. Both are turned into metres by getDepthInMeterForPosition
            // below.
            if (rangeInt == 0) { //RANGE 0
                weedBottomPosition = findWeedInSegment(Arrays.copyOfRange(buffer, tmpRxIndex, tmpRxIndex + 1000), tmpBottomRawPos, rangeInt);
            } else {
                weedBottomPosition = sonarDepthFinder[selectedScanLineIndex].getWeedHeight();
            }

            SonarDepthInfo sdi = new SonarDepthInfo();
            float depthInMeters = SonarFilterFunctions.getDepthInMeterForPosition(tmpBottomRawPos, rangeInt);

            sdi.rangeIndex = rangeInt;
            sdi.depthPosition = tmpBottomRawPos;
            sdi.depth = depthInMeters;
            sdi.weedHeight = SonarFilterFunctions.getDepthInMeterForPosition(weedBottomPosition, rangeInt);
            // The weed type is random, 0 to 5, and does not depend on the ping.
            sdi.weedType = getRandomWeedType();

            // Only positive depths widen the shared span, so a missing bottom does not pull the
            // minimum to 0.
            if (depthInMeters > 0) {
                updateBottomMappingMinMaxValue(depthInMeters);
            }

            findFishActivity.updateRulerRange(rangeInt);

            // The fish search and temperature append hold the scan line's list lock, so other
            // users of that lock do not see the column half written.
            synchronized (sonarData[selectedScanLineIndex].syncedV2SonarData) {
                // Fish are searched from the depth finder's cutoff down to the bottom, both
                // shifted by the sample start offset.
                findPossibleFishInSegmentV3(buffer, bottomCutoffForFishValue + tmpRxIndex, tmpRxIndex + fishSearchEndPos, rangeInt, selectedScanLineIndex, sdi, data, color, weedBottomPosition);

                sonarData[selectedScanLineIndex].checkAndAddWaterTemperatureValue(tmpPingData.waterTemperatureInCelsius);
            }

            //INCREMENT THE INDEX OF THE LIVE SCAN SONAR GRAPH
            if (indexOfLiveScan[selectedScanLineIndex] < sonarData[selectedScanLineIndex].getMaxNumberOfColumns() - 1) {
                // The live index stops at the last column, so it never passes
                // getMaxNumberOfColumns minus 1.
                indexOfLiveScan[selectedScanLineIndex] = indexOfLiveScan[selectedScanLineIndex] + 1;
            }

            tmpPingData.depthInMeters = depthInMeters; //Save depth so we can use it for the depth text view

            // Records extremes and bad-range counts with the pulse width the current range and
            // gain would use.
            checkForMaximumMinimumDepth(depthInMeters, rangeInt, NewCommonFunctions.getPulseWidthSetting(rangeInt, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode), bottomPeakIntensity);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return tmpPingData;
    }

    /**
     * Finds one column's depth with getDepthForColumn, whose blank search starts at the range's
     * minimum, and outside the range search marks fish between the blank end and the bottom.
     */
    public SonarDepthInfo calculateDepth(int[] gain, int rangeScale, int blankIndex) {
        SonarDepthInfo result = getDepthForColumn(gain, rangeScale, 0);

        if (!isInitialRangeSearch) //DO not find fish if we are just trying to find a range and depth
            findFishInSegment(gain, result.blankIndex, result.depthIndex, blankIndex, result.rangeIndex);

        return result;
    }

    /**
     * Column depth finder with memory: finds the end of the near blank area, collects up to 50
     * rising edges that reach 60% of the column peak, then keeps the edge nearest the previous
     * currentDepth. The static tracking fields make each result depend on earlier calls from any
     * instance. columnGain needs at least 1000 entries.
     */
    public static SonarDepthInfo getDepthForColumn(int[] columnGain, int rangeScale, int blankIndex){
        int minBlankIndex;
        SonarDepthInfo result = new SonarDepthInfo();

        // A new range scale, or a fresh switch-on, forgets the tracked depth.
        if (rangeScale != currentRangeScale || didStart){
            foundDepth = false;
            currentRangeScale = rangeScale;
        }

        int[] depthsFound = new int[50];

        for (int i = 0; i < 50; i++){
            depthsFound[i] = 0;
        }

        //Lowest index the blank area may end at for each range
        switch (rangeScale){
            // Lowest index the blank may end at: 30 at range 0 (10 on low-gain sonars), 25, 20 and
            // 8 for ranges 1 to 3, 6 for any other range.
            case 0:
                if (AppInstanceData.isLowGainSonar)
                    minBlankIndex = 10;
                else
                    minBlankIndex = 30;
                break;
            case 1:
                minBlankIndex = 25;
                break;
            case 2:
                minBlankIndex = 20;
                break;
            case 3:
                minBlankIndex = 8;
                break;
            default:
                minBlankIndex = 6;
        }

        // The caller's blankIndex can only raise the search start above that minimum.
        if (blankIndex < minBlankIndex)
            blankIndex = minBlankIndex;

        int i = 0;
        // Looks for the first sample under 60 followed by ten more under 60; on low-gain sonars
        // one quiet sample suffices. e.g. a first quiet run of eleven starting at 42 gives
        // blankIndex 42.
        for (i = blankIndex; i < 400; i++){
            if ((columnGain[i] & 0xFF) >= 60){
                continue;
            }

            boolean shouldContinue = false;
            if (!AppInstanceData.isLowGainSonar) {
                //The next 10 values must stay below 60 as well
                for (int j = i + 1; j < i + 11; j++) {
                    if ((columnGain[j] & 0xFF) >= 60) {
                        shouldContinue = true;
                        break;
                    }
                }
            }

            if (shouldContinue)
                continue;

            blankIndex = i;
            break;
        }

        //No end of the blank area found
        if (i >= 400)
            blankIndex = 0;

        // Also published in the static field.
        SonarKernelV3.blankIndex = blankIndex;

        if (logDebugData){
            Log.d("SonarKernelV3", "blankIndex " + blankIndex);
            Log.d("SonarKernelV3", "rangeScale " + rangeScale);
        }

        int max_value = 0;

        // The peak is taken from the blank end to the last sample.
        for (i = blankIndex; i < 1000; i++){
            if ((columnGain[i] & 0xFF) > max_value)
                max_value = (columnGain[i] & 0xFF);
        }

        // e.g. peak 200: top = 120, quarter = 50, hold level = 50 + minimumThreshold 50 = 100; the
        // hold level never drops below 70.
        int parts_of_depth_top = (int)(((double)max_value) * 0.6);
        int parts_of_max_sig = (int)(((double)max_value) * 0.25);
        int value_to_hold_above = parts_of_max_sig + minimumThreshold;

        if (value_to_hold_above < 70)
            value_to_hold_above = 70;

        int num_depths_found_index = 0;

        // An edge is where the signal rises through the hold level; it is kept only if some sample
        // before it falls back under the hold level exceeds the 60% top. The scan resumes where
        // that run ended.
        for (i = blankIndex + 1; i < 1000; i++){
            if ((columnGain[i-1] & 0xFF) < value_to_hold_above && (columnGain[i] & 0xFF) >= value_to_hold_above){ // To detect where the value rises to value_to_hold_above
                for (int j = i; j < 1000; j++){
                    if ((columnGain[j] & 0xFF) >= value_to_hold_above){
                        if ((columnGain[j] & 0xFF) > parts_of_depth_top){// check whether we are above 60% of the max value
                            if (num_depths_found_index < 50){
                                depthsFound[num_depths_found_index] = i;
                                num_depths_found_index++;
                            }
                            i = j;
                            break;
                        }
                    } else{
                        i = j;
                        break;
                    }
                }
            }
        }

        if (logDebugData){
            Log.d("SonarKernelV3", "currentDepth " + currentDepth);
        }

        // Tracking mode: an empty column counts a miss and the sixth miss in a row drops tracking;
        // otherwise the candidate nearest currentDepth wins.
        if (foundDepth){
            if (depthsFound[0] == 0){
                if (failedDepthFindCount < 5){
                    failedDepthFindCount++;
                }
                else {
                    failedDepthFindCount = 0;
                    foundDepth = false;
                }
            }
            else {
                // 3000 exceeds any index difference, so the first candidate always sets the
                // minimum.
                int min_diff = 3000;
                int diff;
                int index_to_keep = 0;
                int n = 0;
                for (n = 0; n < 50; n++){
                    if (depthsFound[n] == 0)
                        break;

                    if (depthsFound[n] > currentDepth) {
                        diff = depthsFound[n] - currentDepth;

                        if (diff < min_diff) {
                            index_to_keep = n;
                            min_diff = diff;
                        }
                    }

                    else {
                        diff = currentDepth - depthsFound[n];

                        if (diff < min_diff) {
                            index_to_keep = n;
                            min_diff = diff;
                        }
                    }
                }//ENd of for loop
                if (logDebugData) {Log.d("SonarKernelV3", "min_diff " + min_diff);}

                // A jump under 200 samples is accepted, e.g. from 300 to 420 (difference 120).
                if (min_diff < 200) {
                    failedDepthFindCount = 0;
                    currentDepth = depthsFound[index_to_keep];

                    // When shallower edges lie before the kept one, the nearest to otherDepth is
                    // followed as a second echo; while it stays within 100 samples the counter
                    // rises, and once it has reached 20 that echo becomes currentDepth.
                    if (index_to_keep > 0){
                        int index_to_keep_second = 0;
                        if (otherDepth == 0){
                            otherDepth = depthsFound[0];
                        }
                        else {
                            min_diff = 3000;
                            for (n = 0; n < index_to_keep; n++) {
                                if (depthsFound[n] > otherDepth) {
                                    diff = depthsFound[n] - otherDepth;

                                    if (diff < min_diff) {
                                        index_to_keep_second = n;
                                        min_diff = diff;
                                    }
                                } else {
                                    diff = otherDepth - depthsFound[n];

                                    if (diff < min_diff) {
                                        index_to_keep_second = n;
                                        min_diff = diff;
                                    }
                                }
                            }

                            if (min_diff < 100) {
                                otherDepth = depthsFound[index_to_keep_second];
                                if (otherFailedDepthFindCount < 20) {
                                    otherFailedDepthFindCount++;
                                } else {
                                    currentDepth = otherDepth;

                                    otherFailedDepthFindCount = 0;
                                }
                            } else {
                                // The second echo moved too far, so it restarts from the first
                                // edge.
                                otherDepth = depthsFound[0];
                                otherFailedDepthFindCount = 0;
                            }
                        }
                    } else{
                        // The nearest edge is the shallowest, so no second echo is followed.
                        otherDepth = 0;
                        otherFailedDepthFindCount = 0;
                    }
                }
                else{
                    // Too far from the last depth: misses are tolerated five times, and the sixth
                    // jumps to the first edge.
                    if (failedDepthFindCount < 5){
                        failedDepthFindCount++;
                    }
                    else {
                        currentDepth = depthsFound[0];//Use the first depth found
                        failedDepthFindCount = 0;
                    }
                }
            }
        }
        else {
            // Not tracking: the first edge starts tracking; with none the depth is 0.
            if (depthsFound[0] == 0){
                currentDepth = 0;
            }
            else {
                foundDepth = true;
                currentDepth = depthsFound[0];
            }
        }

        // Index to metres is index × (range + 1) × 0.01, e.g. 300 at range 1 gives 6.0 m.
        result.depth = (float)currentDepth * (rangeScale + 1) * 0.01f;
        result.depthIndex = currentDepth;
        result.blankIndex = blankIndex;
        result.rangeIndex = rangeScale;
        return result;
    }

    // Find and keep track of the fishes
    public void findFishInSegment(int[] columnGain, int blankIndex, int depthIndex, int columnIndex, int rangeScale){
        int start = blankIndex;
        int end = depthIndex;
        if (end == 0)
            end = 1000;

        int list_index = 0;
        int[] fishStarts = new int[1000];
        int[] fishLengths = new int[1000];
        fishStarts[0] = 0;
        fishLengths[0] = 0;
        for (int i = start; i < end; i++){
            if (columnGain[i] > 160){
                fishStarts[list_index] = i;
                fishStarts[list_index + 1] = 0;
                int length = 1;
                for (int j = i + 1; j < end; j++){
                    if (columnGain[j] <= 160){
                        // With the loop's own increment, scanning resumes two samples after the
                        // first quiet one.
                        i = j + 1;
                        break;
                    }
                    i = j;
                    length++;
                }
                fishLengths[list_index] = length;
                fishLengths[list_index + 1] = 0;
                list_index += 1;
            }
        }

        sonarData[0].checkAndAddToFishPositionsArray(fishStarts, fishLengths, rangeScale);
    }

    /**
     * Scans array from bottomPosition to blankIndex minus a tail of 50 samples (90 at range 0),
     * with blankIndex 0 meaning 1000. Detection starts only after 15 consecutive samples under
     * 100; then each run above the threshold of at least 2 samples at ranges 0 to 3 is stored at
     * its offset from the start with depth and size class.
     */
    public void findFishInSegmentV2(byte[] array, int bottomPosition, int blankIndex, int rangeScale, int columnIndex){
        int start = bottomPosition;
        int end = blankIndex;
        if (end == 0)
            end = 1000;

        float[] depthOfFishAtPositions = new float[1000];
        int[] sizeOfFishAtPositions = new int[1000];

        // rangeScale is passed as getThreshold's argument, giving 155 at range 0 and 120
        // otherwise.
        int threshold = getThreshold(rangeScale);

        int minLengthOfIndividualFish = 2;
        int offSetFromEndOfViewToStop = 50;

        if (rangeScale == 0)
            offSetFromEndOfViewToStop = 90;


        boolean startedFish = false;
        int noFishCount = 0;

        for (int i = start; i < end - offSetFromEndOfViewToStop; i++) {
            int rawValue = array[i] & 0xFF;

            if (startedFish) {
                if (rawValue > threshold) {
                    int length = 1;
                    for (int j = i + 1; j < end; j++) {
                        if ((array[j] & 0xFF) > threshold) {
                            length++;
                        } else {
                            break;
                        }
                    }

                    if (length >= minLengthOfIndividualFish && (rangeScale == 2 || rangeScale == 3)) {
                        int indexOfFish = i - start;
                        float fishDepthInMeters = SonarFilterFunctions.getDepthInMeterForPosition(indexOfFish, rangeScale);
                        int fishSize = getFishSize(length, rangeScale);

                        depthOfFishAtPositions[indexOfFish] = fishDepthInMeters;
                        sizeOfFishAtPositions[indexOfFish] = fishSize;
                    }
                    else if (length >= minLengthOfIndividualFish && (rangeScale == 1 || rangeScale == 0)) {
                        int indexOfFish = i - start;
                        float fishDepthInMeters = SonarFilterFunctions.getDepthInMeterForPosition(indexOfFish, rangeScale);
                        int fishSize = getFishSize(length, rangeScale);

                        depthOfFishAtPositions[indexOfFish] = fishDepthInMeters;
                        sizeOfFishAtPositions[indexOfFish] = fishSize;
                    }
                    else {
                        continue;
                    }
                    //ToDo: Check if we are still in the fish for 2-3 positions that way we can accurately measure the fish.
                    i += length;
                }

            } else {
                // Quiet samples must be consecutive: any sample of 100 or more resets the count.
                if (rawValue < 100) {
                    noFishCount++;
                    if (noFishCount >= 15) {
                        if (findFishActivity.isIceFishingMode) {
                            i += 20;//Skip the next 20 positions in ice fishing mode
                        }
                        startedFish = true;
                    }
                } else {
                    noFishCount = 0;
                }
            }
        }
        sonarData[columnIndex].checkAndAddToFishPositionsArray2(depthOfFishAtPositions, sizeOfFishAtPositions, rangeScale);
    }

    /**
     * Wi-Fi gets a cutoff per range, e.g. range 1 gives 40, range 2 gives 30, ranges 4 and 5 give
     * 20, range 0 or others 50; Bluetooth always gets 50.
     */
    private int getFishCutoffForRange(int rangeValue) {
        int cutoff = 20;

        switch (rangeValue) {
            case 1:
                cutoff = 40;
                break;
            case 2:
                cutoff = 30;
                break;
            case 3:
                cutoff = 25;
                break;
            case 4:
            case 5:
                cutoff = 20;
                break;
            default:
                // Any other range uses the highest cutoff
                cutoff = 50;
                break;
        }

        // Apply the additional modification based on connectionMode
        if (connectionMode == 1) {
            return cutoff;

        } else {
            return 50;
        }
    }

    /**
     * Two stages. First it finds echo blobs in one ping and stores them with the column in
     * sonarData[pingCounter]. Then, when the last five stored rows allow it, a blob is kept only
     * if it chains through overlapping blobs in the four newest rows but not the fifth, and is
     * recorded with an averaged size class and the strongest intensity. Errors are logged and
     * swallowed.
     */
    public void findPossibleFishInSegmentV3(byte[] segment, int startPosition, int endPosition, int rangeValue, int pingCounter, SonarDepthInfo depthInfo, int[] intColumnScan, int[] intColumnScanColor, int blanks) {
        if (endPosition == 0){
            endPosition = 1000;
        }
        try {

            // Stage 1 uses a fixed cutoff of 30 on raw intensity.
            int cutoff = 30;

            // Room for 124 blobs; a position of 0 marks the end of a list in stage 2.
            float[] fishPositionsArray = new float[124];
            int[] blobSizeArray = new int[124];
            int[] maxIntensityArray = new int[124];

            int counter3 = 0;
            int lb = 0;
            int currentIntensity = 0;
            boolean waterReached = false;
            // gap counter, kept across blobs
            int counter4 = 0;
            // Stored positions are the sample index minus 25.
            int offset = 25;

            // A positive weed height shortens the search, so weeds above the bottom are not taken
            // for fish.
            if (blanks > 0) {
                endPosition -= blanks;
            }

            // Process the segment in the given range
            for (int z = startPosition; z < endPosition; z++) {
                currentIntensity = segment[z] & 0xff;
                if (waterReached) {
                    // Water has already been reached, check if we're in a blob
                    if (currentIntensity >= cutoff) {
                        // We're in a blob, find its last position and max intensity
                        int fishPos = z;
                        int lastBlobPosition = z;
                        int fishMaxIntensity = currentIntensity;
                        boolean reachedEnd;
                        int v = z + 1;
                        // Extends the blob until 11 samples in a row fall under the cutoff, e.g.
                        // 12 hits, 5 quiet, 3 hits, then 11 quiet is one blob of 20 samples.
                        while (true) {
                            if (v >= endPosition) {
                                reachedEnd = true;
                                break;
                            }
                            int nextIntensity = segment[v] & 0xff;
                            if (nextIntensity >= cutoff) {
                                if (nextIntensity > fishMaxIntensity) {
                                    fishMaxIntensity = nextIntensity;
                                }
                                lastBlobPosition = v;
                                counter4 = 0;
                            } else {
                                counter4++;
                                if (counter4 > 10) {
                                    reachedEnd = false;
                                    counter4 = 0;
                                    break;
                                }
                            }
                            v++;
                        }

                        int blobSize = lastBlobPosition - fishPos + 1;

                        // A blob that runs into the end of the segment is not stored
                        if (!reachedEnd) {
                            // Only blobs that closed before endPosition are kept.
                            fishPositionsArray[counter3] = fishPos - offset;
                            blobSizeArray[counter3] = blobSize;
                            maxIntensityArray[counter3] = fishMaxIntensity;
                            counter3++;

                        }

                        // With the loop's own increment, scanning resumes one past the blob's
                        // span, e.g. a blob at 200 of size 20 resumes at 221.
                        z += blobSize;
                    }
                } else {
                    // Skip the first samples before looking for blobs
                    lb++;
                    // The first 11 samples are never tested for blobs.
                    if (lb > 10) {
                        waterReached = true;
                    }
                }
            }

            // Stores this ping's blobs and column; the returned count locates the latest rows for
            // stage 2.
            int totalItemsCounter = sonarData[pingCounter].checkAndAddToFishPossiblyPositionsArray2(fishPositionsArray, blobSizeArray, maxIntensityArray, rangeValue);
            sonarData[pingCounter].checkAndAddDepthValue(totalItemsCounter, depthInfo);
            sonarData[pingCounter].checkAndAddSingleIntColumn(totalItemsCounter, intColumnScan);
            sonarData[pingCounter].checkAndAddIntColorColumn(totalItemsCounter, intColumnScanColor);


            //stage 2 starts here with filtering

            float posV = 0.0f;
            int sizeV = 0;

            int sizeAverage = 0;
            int maxIntensity = 0;

            float[] fishPositionsArray3 = new float[1000];
            int[] blobSizeArray3 = new int[1000];
            int[] maxIntensityArray3 = new int[1000];


            // Stage 2 needs five stored rows, with the four newest on this ping's range; a range
            // change skips filtering.
            if (totalItemsCounter >= 5) {
                int rangeX2 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 1).sonarDepthInfo.rangeIndex;
                int rangeX3 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 2).sonarDepthInfo.rangeIndex;
                int rangeX4 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 3).sonarDepthInfo.rangeIndex;
                int rangeX5 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 4).sonarDepthInfo.rangeIndex;
                if (rangeValue == rangeX2 && rangeValue == rangeX3 && rangeValue == rangeX4 && rangeValue == rangeX5) {
                    float[] oldFishDataArray1 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 1).fishPossiblyPositionsArray;
                    float[] oldFishDataArray2 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 2).fishPossiblyPositionsArray;
                    float[] oldFishDataArray3 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 3).fishPossiblyPositionsArray;
                    float[] oldFishDataArray4 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 4).fishPossiblyPositionsArray;
                    float[] oldFishDataArray5 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 5).fishPossiblyPositionsArray;

                    int[] oldFishDataSizeArray1 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 1).fishPossiblySizesArray;
                    int[] oldFishDataSizeArray2 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 2).fishPossiblySizesArray;
                    int[] oldFishDataSizeArray3 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 3).fishPossiblySizesArray;
                    int[] oldFishDataSizeIntArray4 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 4).fishPossiblySizesArray;
                    int[] oldFishDataSizeIntArray5 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 5).fishPossiblySizesArray;

                    int[] oldFishDataIntensityArray1 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 1).fishPossiblyMaxIntensityArray;
                    int[] oldFishDataIntensityArray2 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 2).fishPossiblyMaxIntensityArray;
                    int[] oldFishDataIntensityArray3 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 3).fishPossiblyMaxIntensityArray;
                    int[] oldFishDataIntensityArray4 = sonarData[pingCounter].syncedV2SonarData.get(totalItemsCounter - 4).fishPossiblyMaxIntensityArray;

                    //proceed if older fish data has any fish in it
                    if (oldFishDataArray1.length > 0
                            && oldFishDataArray2.length > 0
                            && oldFishDataArray3.length > 0
                            && oldFishDataArray4.length > 0) {
                        // For each current blob, walks chains of overlapping blobs back through
                        // rows 1 to 4. Two blobs overlap when the deeper start is at most the
                        // shallower start plus its size plus 2, e.g. 100 with size 5 and 104: 100
                        // + 5 + 2 = 107 ≥ 104. Lists are read in position order, so a blob past
                        // the current one ends that row's scan.
                        for (int x = 0; x < 124; x++) {
                            posV = fishPositionsArray[x];
                            sizeV = blobSizeArray[x];
                            maxIntensity = maxIntensityArray[x];
                            if (posV == 0) {
                                break;
                            }

                            for (int y = 0; y < oldFishDataArray1.length; y++) {

                                float posV2 = oldFishDataArray1[y];
                                int sizeV2 = oldFishDataSizeArray1[y];
                                int maxIntensityOldV1 = oldFishDataIntensityArray1[y];
                                if (posV2 == 0) {
                                    break;
                                }
                                // An older blob wholly above moves on to the next one; one wholly
                                // below ends this row.
                                if (posV > posV2) {
                                    if (posV2 + sizeV2 + 2 >= posV) {
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (posV + sizeV + 2 >= posV2) {
                                    } else {
                                        break;
                                    }
                                }

                                for (int z = 0; z < oldFishDataArray2.length; z++) {

                                    float posV3 = oldFishDataArray2[z];
                                    int sizeV3 = oldFishDataSizeArray2[z];
                                    int maxIntensityOldV2 = oldFishDataIntensityArray2[z];
                                    if (posV3 == 0) {
                                        break;
                                    }
                                    if (posV2 > posV3) {
                                        if (posV3 + sizeV3 + 2 >= posV2) {
                                        } else {
                                            continue;
                                        }
                                    } else {
                                        if (posV2 + sizeV2 + 2 >= posV3) {
                                        } else {
                                            break;
                                        }
                                    }

                                    for (int z2 = 0; z2 < oldFishDataArray3.length; z2++) {

                                        float posV4 = oldFishDataArray3[z2];
                                        int sizeV4 = oldFishDataSizeArray3[z2];
                                        int maxIntensityOldV3 = oldFishDataIntensityArray3[z2];
                                        if (posV4 == 0) {
                                            break;
                                        }
                                        if (posV3 > posV4) {
                                            if (posV4 + sizeV4 + 2 >= posV3) {
                                                // Do nothing
                                            } else {
                                                continue;
                                            }
                                        } else {
                                            if (posV3 + sizeV3 + 2 >= posV4) {
                                                // Do nothing
                                            } else {
                                                break;
                                            }
                                        }

                                        for (int z3 = 0; z3 < oldFishDataArray4.length; z3++) {
                                            float posV5 = oldFishDataArray4[z3];
                                            int sizeV5 = oldFishDataSizeIntArray4[z3];
                                            int maxIntensityOldV4 = oldFishDataIntensityArray4[z3];
                                            if (posV5 == 0) {
                                                break;
                                            }
                                            if (posV4 > posV5) {
                                                if (posV5 + sizeV5 + 2 >= posV4) {
                                                    // Do nothing
                                                } else {
                                                    continue;
                                                }
                                            } else {
                                                if (posV4 + sizeV4 + 2 >= posV5) {
                                                    // Do nothing
                                                } else {
                                                    break;
                                                }
                                            }

                                                // Only keep the fish if it did not overlap anything in the fifth older ping
                                                boolean isNewFish = true;
                                                // A chain that also overlaps the fifth row counts as
                                                // already seen, so only newly appearing fish are
                                                // recorded.
                                                for (int z4 = 0; z4 < oldFishDataArray5.length; z4++) {
                                                    float posV6 = oldFishDataArray5[z4];
                                                    int sizeV6 = oldFishDataSizeIntArray5[z4];
                                                    if (posV6 == 0) {
                                                        break;
                                                    }
                                                    if (posV5 > posV6) {
                                                        if (posV6 + sizeV6 + 2 >= posV5) {
                                                            isNewFish = false;
                                                            break;
                                                        }
                                                    } else {
                                                        if (posV5 + sizeV5 + 2 >= posV6) {
                                                            isNewFish = false;
                                                        }
                                                        break;
                                                    }
                                                }

                                                if (isNewFish) {
                                                    // Average of the five sizes in the chain, classed
                                                    // under 10 as 0, under 20 as 1, else 2; e.g. 8, 12,
                                                    // 10, 14 and 11 average 11, class 1.
                                                    float sortSizeAverage = (float) (sizeV + sizeV2 + sizeV3 + sizeV4 + sizeV5) / 5;
                                                    if (sortSizeAverage < 10) {
                                                        sizeAverage = 0;
                                                    } else if (sortSizeAverage >= 10 && sortSizeAverage < 20) {
                                                        sizeAverage = 1;
                                                    } else {
                                                        sizeAverage = 2;
                                                    }
                                                    // Strongest intensity across the current blob and
                                                    // the four older ones.
                                                    int fishMaxIntensity = Math.max(maxIntensityOldV4,
                                                            Math.max(maxIntensityOldV3, Math.max(maxIntensityOldV2, Math.max(maxIntensityOldV1, maxIntensity))));


                                                    float depthInMeters = SonarFilterFunctions.getDepthInMeterForPosition((int) posV, rangeValue);

                                                    // Results are indexed by the current blob's
                                                    // position, so one fish per position survives.
                                                    fishPositionsArray3[(int) posV] = depthInMeters;
                                                    blobSizeArray3[(int) posV] = sizeAverage;
                                                    maxIntensityArray3[(int) posV] = fishMaxIntensity;
                                                }


                                                // Only the first matching fourth-row blob is used
                                                // per chain.
                                                break;



                                        }
                                    }

                                }
                            }
                        }
                    }

                } else {
                    Log.d("SonarKernelV3", "RANGE CHANGE");
                }
            }
            // The filtered fish, all zeros when filtering was skipped, are stored and handed to
            // the activity's last-ping view.
            sonarData[pingCounter].checkAndAddToFishPositionsArray3(totalItemsCounter, fishPositionsArray3, blobSizeArray3, maxIntensityArray3, rangeValue);
            findFishActivity.createLastPingData(fishPositionsArray3, maxIntensityArray3, depthInfo, intColumnScan, intColumnScanColor, pingCounter);

        } catch(Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Marks runs above 120 in an int column: range 2 needs at least 2 samples, ranges 0 and 1 at
     * least 3, other ranges none. Depth is stored at the run's offset from startPosition, and the
     * array goes to currentSonarData without sizes.
     */
    public void findFishInSegmentFromIntArrayV2(int[] segment, SonarData currentSonarData, float[] fishPositionsArray, int startPosition, int endPosition, int rangeValue) {
        if (endPosition == 0) {
            endPosition = 1000;
        }
        for (int i = startPosition; i < endPosition; i++) {
            if (segment[i] > 120) {
                int fishSize = 1;
                int currentPosition = i + 1;
                while (currentPosition < endPosition && segment[currentPosition] > 120) {
                    fishSize++;
                    currentPosition++;
                }
                if (fishSize > 1 && rangeValue == 2) {
                    fishPositionsArray[i - startPosition] = SonarFilterFunctions.getDepthInMeterForPosition(i - startPosition, rangeValue);
                } else if (fishSize > 2 && (rangeValue == 1 || rangeValue == 0)) {
                    fishPositionsArray[i - startPosition] = SonarFilterFunctions.getDepthInMeterForPosition(i - startPosition, rangeValue);
                } else {
                    continue;
                }
                // Jumps past the run; the loop's increment skips one more sample.
                i = i + fishSize;
            }
        }
        currentSonarData.checkAndAddToFishPositionsArray2(fishPositionsArray, null, rangeValue);
    }


    /**
     * segmentLength is the bottom sample. Scans upward from just above the bottom over the range's
     * offset for samples above 40, and returns the height from the shallowest hit to the bottom
     * when there are at least 20 hits, the deepest hit lies in the lower half of that span and the
     * range is 0 to 2; otherwise 0.
     */
    public int findWeedInSegment(byte[] segment, int segmentLength, int rangeNumber) {
        int weedBottomOffset = getWeedBottomOffset(rangeNumber);
        int startPosition = segmentLength - weedBottomOffset;

        // A bottom within the offset of the top, including no bottom (0), gives no weeds.
        if (startPosition <= 0) {
            return 0;
        }

        int weedHitTotal = 0;
        int firstWeedHit = -1;
        int lastWeedHit = segmentLength; // Initialize with a value higher than the maximum possible depth

        // firstWeedHit ends as the deepest hit and lastWeedHit as the shallowest.
        for (int depth = segmentLength - 1; depth >= startPosition; depth--) {
            int currentIntensity = segment[depth] & 0xff;
            if (currentIntensity > 40) {
                if (firstWeedHit == -1) {
                    firstWeedHit = depth;
                    lastWeedHit = firstWeedHit;
                }
                lastWeedHit = depth;
                weedHitTotal++;
            }
        }

        if (firstWeedHit != -1) {
            // e.g. bottom 400 with hits at 350 to 399: difference 50, midpoint 375, deepest 399 ≥
            // 375 and 50 hits ≥ 20, so 50 is returned.
            int weedBottomDiff = segmentLength - lastWeedHit;
            int cutoff = lastWeedHit + weedBottomDiff / 2;

            if (firstWeedHit >= cutoff) {
                if (weedHitTotal >= 20 && rangeNumber == 2) {
                    return weedBottomDiff;
                } else if (weedHitTotal >= 20 && (rangeNumber == 1 || rangeNumber == 0)) {
                    return weedBottomDiff;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Uniform over 0 to 5; a new Random is made per call.
     */
    public static int getRandomWeedType() {
        Random ran = new Random();
        int barWeedType = ran.nextInt(6);

        return barWeedType;
    }

    /**
     * Smooths the raw battery value: drops are taken at once, rises only when at least 2 above the
     * held value, so one-step jitter is hidden. e.g. held 190: 191 keeps 190, 192 gives 192, 189
     * gives 189. A held 0 takes the first value.
     */
    public int get50BatteryVoltageIntValue(int batteryVoltageInt) {
        if (fh50batteryVoltageIntBuffer == 0) {
            fh50batteryVoltageIntBuffer = batteryVoltageInt;
        } else if (batteryVoltageInt >= fh50batteryVoltageIntBuffer) {
            if (batteryVoltageInt >= fh50batteryVoltageIntBuffer + 2) {
                fh50batteryVoltageIntBuffer = batteryVoltageInt;
            }
        } else {
            fh50batteryVoltageIntBuffer = batteryVoltageInt;
        }
        return fh50batteryVoltageIntBuffer;
    }

    /**
     * Linear map from voltage to percent, clamped: Wi-Fi from 3.6378 V (0) to 4.15 V (100), e.g.
     * 3.9 V gives about 51%; Bluetooth from 3.6 V to 4.1 V, e.g. 3.85 V gives 50%.
     */
    public static float getSonarBatteryLevel(float inputVoltage) {
        float levelDelta;
        float voltage;
        if (AppInstanceData.isUsingWifiSonar) {
            voltage = inputVoltage;
            if (voltage >= 4.1500f) {
                levelDelta = 100.0f;
            } else if (voltage <= 3.6378000f) {
                levelDelta = 0.0f;
            } else {
                levelDelta = (((voltage - 3.6378000f) / 0.5122001f) * 100.0f);
            }
        } else {
            voltage = inputVoltage;
            if (voltage >= 4.1f) {
                levelDelta = 100.0f;
            } else if (voltage <= 3.6f) {
                levelDelta = 0.0f;
            } else {
                levelDelta = (((voltage - 3.6f) / 0.5f) * 100.0f);
            }
        }
        return levelDelta;
    }


    /**
     * Joins two bytes as byte23 + byte24/100, scales by 0.02, evaluates 1 / (a + b·ln x + c·ln²x +
     * d·ln³x) and subtracts 273.15, the Kelvin-to-Celsius offset; e.g. bytes 10 and 50 give x =
     * 0.21. The first argument is the firmware text decodeSinglePing passes: 571 and 601 go
     * through adjustTemperatureValues, other numeric text loses 2 degrees when currentSSID is
     * empty.
     */
    public static double convertRawTemperatureValues(String bottomDepthString, int bytePosition23, int bytePosition24) {
        double btVal = bytePosition23 + ((double) bytePosition24 / 100);
        btVal = btVal * 200 / 10000;
        btVal = 1 / (0.00335401643468053 + 0.0002864517 * Math.log(btVal) + 3.252255e-06 * Math.pow(Math.log(btVal), 2) + 4.594501e-08 * Math.pow(Math.log(btVal), 3));
        btVal = btVal - 273.15;
        if (CommonFunctions.checkForNonEmptyAndNonNullString(bottomDepthString)) {
            if (TextUtils.isDigitsOnly(bottomDepthString)) {
                if (Integer.parseInt(bottomDepthString) == 571 || Integer.parseInt(bottomDepthString) == 601) {
                    return adjustTemperatureValues(btVal);
                } else if (FindFishV2Activity.currentSSID.equals("")) {
                    return btVal - 2;
                }
            }
        }
        return btVal;
    }

    /**
     * Resumes the TX loop only while the sonar is switched on.
     */
    public void restartIfNecessary() {
        if (sonarIsOn) {
            checkAndAddTxCommand();
        }
    }


    /**
     * Reads a 5-byte reply framed by 255 and 254: bytes 1 to 3 such as '#', 'R', '2' form "#R2",
     * split into command "#R" and value "2". A range reply clears foundDepth so getDepthForColumn
     * picks the bottom up again; a pulse reply is only logged.
     */
    private void processSetupResponse() {
        byte[] tempTxBuffer = new byte[5];
        System.arraycopy(inputBuffer, 0, tempTxBuffer, 0, 5);
        String response = convertRawScanBytesToString(tempTxBuffer);
        if (logDebugData) {
            Log.d("SonarKernelV3", "convertRawScanBytesToString " + response);
        }
        if (response.length() > 2) {
            String command = response.substring(0, 2);
            String value = response.substring(2, 3);
            if (command.equals("#R")) {
                if (logDebugData) {
                    Log.d("SonarKernelV3", "SET SONAR RANGE TO " + value);
                }
                foundDepth = false;
            } else if (command.equals("#P")) {
                if (logDebugData) {
                    Log.d("SonarKernelV3", "SET SONAR PULSEWIDTH TO " + value);
                }
            }
        }
    }

    /**
     * Characters from bytes 1 to 3 of a 5-byte array; any other length gives an empty string.
     */
    private String convertRawScanBytesToString(byte[] data) {
        String dataString = "";
        if (data.length == 5) {
            char[] result = new char[3];

            for (int i = 1; i < 4; i++) {
                result[i - 1] = (char) data[i];
            }

            dataString = new String(result);

        }

        return dataString;
    }


    /**
     * Decodes the first 1026 bytes of inputBuffer when framed correctly and returns them as a
     * one-element list; otherwise null.
     */
    private ArrayList<SinglePingData> decodeInitialPings(int rangeValue) {
        ArrayList<SinglePingData> initPingsArray = new ArrayList<>();

        byte[] singlePingBuffer1 = new byte[1026];
        System.arraycopy(inputBuffer, 0, singlePingBuffer1, 0, 1026);
        if (verifyTxPing(singlePingBuffer1)) {
            String timestamp = "";
            SinglePingData pingData1 = decodeSinglePing(singlePingBuffer1, rangeValue, timestamp);
            initPingsArray.add(pingData1);
        }

        if (initPingsArray.size() == 1) {
            return initPingsArray;
        }
        return null;
    }


    /**
     * Bluetooth ping handling: the first 1026 bytes of inputBuffer are copied before the thread
     * starts, so the next reply can reuse the buffer. The thread decodes a framed ping, saves it
     * when recording, writes depth to file, runs autoranging, posts the next TX unless injected,
     * and updates the screen. Injected runs from dataRecycler never queue a TX.
     */
    private void processTxData(boolean isInjection) {
        byte[] tmpTxBuffer = new byte[1026];
        if (isInjection) {
            System.arraycopy(inputBuffer, 0, tmpTxBuffer, 0, 1026);
        } else {
            System.arraycopy(inputBuffer, 0, tmpTxBuffer, 0, 1026);
        }

        // START THREAD
        new Thread(() -> {
            SinglePingData pingData = null;
            try {
                // The thread gets its own Looper so Handlers made on it, such as the one in
                // finally, have a queue; Looper.loop blocks until the delayed quitSafely runs
                // findFishActivity.delay seconds later.
                Looper.prepare();
                if (isInjection) {
                    if (verifyTxPing(tmpTxBuffer)) {
                        Timber.d("verifyTxPing(firstTxBuffer)");
                    }
                }
                if (verifyTxPing(tmpTxBuffer)) {
                    if (logDebugData) {
                        if (isInjection) {
                            Timber.d("INJECTION FIRST PING IS GOOD");
                        } else {
                            Timber.d("FIRST PING IS GOOD");
                        }
                    }
                    String tableTimestamp = NewCommonFunctions.getUnixTimestampInMillescondsString();
                    pingData = decodeSinglePing(tmpTxBuffer, 0, tableTimestamp);

                    if (AppInstanceData.isRecordingOn) {
                        saveSingleScan(tableTimestamp, tmpTxBuffer);
                    }

                    // The first good ping after switch-on clears didStart, ending
                    // getDepthForColumn's forced reset.
                    if (didStart) {
                        didStart = false;
                    }
                    if (AppInstanceData.isDepthFinderOn) {
                        if (AppInstanceData.isSaveDepthOn) {
                            if (AppInstanceData.isSaveLocationOn) {
                                findFishActivity.saveDepthToFile(pingData.depthInMeters, pingData.waterTemperatureInCelsius, true);
                            } else {
                                findFishActivity.saveDepthToFile(pingData.depthInMeters, pingData.waterTemperatureInCelsius, false);
                            }
                        }
                    }

                }
                // Autoranging runs on every decoded Bluetooth ping, with the hysteresis rules of
                // the V2 method.
                if (AppInstanceData.isAutoRanging) {
                    if (pingData != null) {
                        checkDepthForRangeAdjustmentV2(pingData.depthInMeters, pingData.rangeInt);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if (sonarIsOn && !isInjection) {
                    // checkAndAddTxCommand creates a Handler, so it is posted to mHandler's
                    // thread; sonarIsOn is checked again there in case the sonar was switched off
                    // meanwhile.
                    mHandler.post(() -> { if (sonarIsOn) checkAndAddTxCommand(); });

                }


                if(pingData != null) {
                    findFishActivity.updateHeaderInfoOnMainThread(pingData, 0);
                    findFishActivity.updateIfIceFishing();
                    findFishActivity.updateScanPanel();
                }

                new Handler().postDelayed(() -> Looper.myLooper().quitSafely(), findFishActivity.delay * 1000);
                Looper.loop();

            }
        }).start();
        // END THREAD
    }

	
	
	/**
	 * Decodes one transducer's 1026-byte block of a TCP scan, starting at
	 * finalIndexOfStartSendShift, on a new thread. Each thread decrements numOfTransducerToProcess
	 * under the class lock, and the one that brings it to 0 queues the next TX, so a new scan is
	 * requested only after every block is done.
	 */
	private void processTxWifiData(int finalIndexOfStartSendShift,boolean isInjection){
		/// process transmit wifi data
		final byte [] firstTxBuffer = new byte[1026];
		if( isInjection ){
			// Copied before the thread starts, so later reads into inputBuffer cannot change this
			// ping.
			System.arraycopy(inputBuffer, finalIndexOfStartSendShift, firstTxBuffer, 0, firstTxBuffer.length);
		} else {
			System.arraycopy(inputBuffer, finalIndexOfStartSendShift, firstTxBuffer, 0, firstTxBuffer.length);
		}
		
		new Thread( new Runnable() {
			
			@Override
			public void run() {
				
				int transducerIndex = -1;
				SinglePingData resultData = null;
				try {
					
					
					if( isInjection && verifyTxPing(firstTxBuffer) ){
						Log.d(TAG, "verifyTxPing(firstTxBuffer)");
						
					}
					if( verifyTxPing(firstTxBuffer) ){
						if( logDebugData ){
							if( isInjection ){
								Log.d(TAG, "INJECTION FIRST PING IS GOOD");
							} else {
								Log.d(TAG, "FIRST PING IS GOOD");
							}
						}
						transducerIndex = (firstTxBuffer[24]&0xFF);
						transducerIndex = getTransducerIndex(transducerIndex,runningNumOfTransducers);
						Log.d(TAG, "Process Transducer# "+transducerIndex);
						String unixTimestampInMillescondsString = (NewCommonFunctions.getUnixTimestampInMillescondsString());

						 resultData = decodeSinglePing(firstTxBuffer,transducerIndex, unixTimestampInMillescondsString);
						 
						 if( AppInstanceData.isRecordingOn ){

								if( AppInstanceData.isBottomMappingOn ){
									saveSingleBottomMappingScan(firstTxBuffer, findFishActivity.newSessionName, transducerIndex);
									
								} else {

									saveSingleScan(unixTimestampInMillescondsString,firstTxBuffer);
								}
							}


						
						
					}
					
					// Wi-Fi uses the plain thresholds of checkDepthForRangeAdjustment.
					if( AppInstanceData.isAutoRanging && resultData != null ){
						checkDepthForRangeAdjustment(resultData.depthInMeters, resultData.rangeInt);
					}
					
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					
					// The decrement and the zero test share one lock hold, so exactly one thread
					// sees the count reach 0.
					synchronized (SonarKernelV3.class) {
						
						updateSynchronizedCounter(1, 0);
						Log.d(TAG, "Process@ "+numOfTransducerToProcess+" for"+transducerIndex);
						findFishActivity.updateDebuggingLogWindow("Process@ "+numOfTransducerToProcess+" for sensor# "+transducerIndex);

						if(sonarIsOn && !isInjection ){
							if( numOfTransducerToProcess == 0 ){
								
								Log.d(TAG, "SEND NEW TX COMMAND @"+transducerIndex);
								findFishActivity.updateDebuggingLogWindow("SEND NEW TX COMMAND");
								checkAndAddTxCommand();
								numOfPings++;
							}

						}
					}
					
					if( resultData != null ){
						
						// Bottom contour redraws once, from the last thread; other modes redraw
						// only for the active transducer, and bottom mapping not at all.
						if( AppInstanceData.isBottomContourOn && numOfTransducerToProcess == 0 ){
								
							if( !findFishActivity.isBottomContourStopDrawing() )
							{	
								findFishActivity.updateHeaderInfoOnMainThread(resultData,transducerIndex);
								findFishActivity.updateIfIceFishing();
								findFishActivity.updateScanPanel();	
								
							}
						} else {
							if( !AppInstanceData.isBottomMappingOn ){
								if( activeTransducer == transducerIndex  ){
									findFishActivity.updateHeaderInfoOnMainThread(resultData,transducerIndex);
									findFishActivity.updateIfIceFishing();
									findFishActivity.updateScanPanel();
								}
							}
						}
						
						
					}
					
					
					
				}

				
			}
		}).start();
	}
	
	
	/**
	 * UDP counterpart: copies this transducer's block out of the shared buffer on the worker
	 * thread, decodes it into its scan line, saves it according to the mode, ends the activity on
	 * a dead battery, then updates the screen. No TX is queued here.
	 */
	private void processTxUdpData(final byte[] finalInputBuffer, final int startOffset, final boolean isInjection){
			
		new Thread( new Runnable() {
			
			@Override
			public void run() {
				// The copy runs on the worker thread, so finalInputBuffer must keep this scan
				// until the thread starts; the reassembler has already moved on to the other
				// buffer before dispatching.
				byte [] pingBuffer = new byte[1026];
				if( isInjection ){
					System.arraycopy(finalInputBuffer, startOffset, pingBuffer, 0, pingBuffer.length);
				} else {
					System.arraycopy(finalInputBuffer, startOffset, pingBuffer, 0, pingBuffer.length);
				}
				int transducerIndex = -1;
				SinglePingData resultData = null;
				try {
					
					if( isInjection && verifyTxPing(pingBuffer) ){
						Log.d(TAG, "verifyTxPing(firstTxBuffer)");
						
					}
				
					// check if the incoming ping is actually a tx command
					if( verifyTxPing(pingBuffer) ){
						if( logDebugData ){
							if( isInjection ){
								Log.d(TAG, "INJECTION FIRST PING IS GOOD");
							} else {
								Log.d(TAG, "FIRST PING IS GOOD");
							}
						}
						transducerIndex = (pingBuffer[24]&0xFF);
						transducerIndex = getTransducerIndex(transducerIndex,runningNumOfTransducers);
						Log.d(TAG, "Process Transducer# "+transducerIndex);
						// With one directional transducer, the packet's channel becomes the active
						// one and its depth finder is reset when it changes.
						if( ( AppInstanceData.isDirectionalOn || findFishActivity.isDebugWifiMode ) && runningNumOfTransducers == 1){
							if (activeTransducer != transducerIndex ){
								activeTransducer = transducerIndex;
								sonarDepthFinder[activeTransducer].resetData();
							}
						}
						
						String unixTimestampInMillescondsString = ( NewCommonFunctions.getUnixTimestampInMillescondsString());

						 resultData = decodeSinglePing(pingBuffer,transducerIndex, unixTimestampInMillescondsString);
						 
						 // Recording: bottom mapping saves per channel; otherwise debug mode saves
						 // every ping, and a bathymetric session outside ice fishing saves only
						 // once it has started with a session name.
						 if( AppInstanceData.isRecordingOn ){
								if( AppInstanceData.isBottomMappingOn ){
									saveSingleBottomMappingScan(pingBuffer, findFishActivity.newSessionName, transducerIndex);
								} else {
									if( !AppInstanceData.isDirectionalOn ){
										
										if( findFishActivity.isDebugWifiMode ){
											saveSingleScan(unixTimestampInMillescondsString,pingBuffer);
										} else {
											if( !AppInstanceData.isIceFishingOn && AppInstanceData.isBathymetricMapOn ){
												if( findFishActivity.startSaveDataForBathymetricMap && CommonFunctions.checkForNonEmptyAndNonNullString(findFishActivity.newSessionName) ){
													
													
													// save to bathymetric directory
													saveSingleScanToBathymetricDirectory(findFishActivity.newSessionName,unixTimestampInMillescondsString,pingBuffer);
													currentLiveDepth = resultData.depthInMeters;
													
													findFishActivity.updateCurrentBathymetricRawDataList(unixTimestampInMillescondsString);
												}
												
												
											}
											
										}
										
										
									}
								}
							}
						
					}
				
					// isBatteryDead was just set by decodeSinglePing for this ping.
					if( isBatteryDead ){
						findFishActivity.killActivityDueToBatteryDead();
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Multi-channel scans count finished threads; a single channel skips the
					// counter.
					if( runningNumOfTransducers != 1 ){
						updateSynchronizedCounter(1, 0);
						Log.d(TAG, "Process@ "+updateSynchronizedCounter(2, 0)+" for"+transducerIndex);
						findFishActivity.updateDebuggingLogWindow("Process@ "+numOfTransducerToProcess+" for sensor# "+transducerIndex);	
					}
					
					if( resultData != null ){
						
						if( AppInstanceData.isBottomContourOn ){
							if( !findFishActivity.isBottomContourStopDrawing() ){
								if( transducerIndex == 0 ){
									findFishActivity.updateHeaderInfoOnMainThread(resultData,transducerIndex);
									findFishActivity.updateIfIceFishing();

								}
								
								findFishActivity.update3dBottomDepthValue(resultData,transducerIndex);
								
								// The scan panel is redrawn only by a thread that reads the count
								// as 0 after its decrement.
								if( updateSynchronizedCounter(2, 0) == 0 ){
									findFishActivity.updateScanPanel();
								}
								
							}
						} else {
							if( AppInstanceData.isBottomMappingOn ){
								if( transducerIndex == 0  ){
									findFishActivity.updateHeaderInfoOnMainThread(resultData, transducerIndex);
								}
							} else {
								if( AppInstanceData.isDirectionalOn ){
									if( runningNumOfTransducers != 1 ){
										if( transducerIndex == 0  ){
											findFishActivity.updateHeaderInfoOnMainThread(resultData,transducerIndex);
											findFishActivity.updateIfIceFishing();
											
										}
										if( updateSynchronizedCounter(2, 0) == 0 ){
											findFishActivity.updateScanPanel();	
										}
									} else {
										findFishActivity.updateHeaderInfoOnMainThread(resultData,transducerIndex);
										findFishActivity.updateIfIceFishing();
										findFishActivity.updateScanPanel();
									}
									
									
								} else {
									if( activeTransducer == transducerIndex  ){
										findFishActivity.updateHeaderInfoOnMainThread(resultData,transducerIndex);
										findFishActivity.updateIfIceFishing();
										findFishActivity.updateScanPanel();
									}
								}
								
							}
						}
						
						
					}
				}
			}
		}).start();
	}
	

	/**
	 * Widens the shared depth span with one reading; both bounds at 0 count as unset, so the first
	 * reading sets both. e.g. span 5 to 9 with 12 becomes 5 to 12.
	 */
	private void updateBottomMappingMinMaxValue(float sonarMinDepth) {

		synchronized (SonarKernelV3.class) {
			if( AppInstanceData.sonarMinDepth == 0 && AppInstanceData.sonarMaxDepth == 0 ){
				AppInstanceData.sonarMinDepth = sonarMinDepth;
				AppInstanceData.sonarMaxDepth = sonarMinDepth;
			} else {
				if( sonarMinDepth < AppInstanceData.sonarMinDepth ){
					AppInstanceData.sonarMinDepth = sonarMinDepth;
				} else if( sonarMinDepth > AppInstanceData.sonarMaxDepth ){
					AppInstanceData.sonarMaxDepth = sonarMinDepth;
				}				
			}
		}
		
	}
	/**
	 * One lock for the decode counter: command 1 decrements, 2 returns the count, anything else
	 * sets it to value. Only command 2 returns the count; the others return 0.
	 */
	private int updateSynchronizedCounter(int command, int value){
		
		synchronized (SonarKernelV3.class) {
			if( command == 1 ){ // action
				--numOfTransducerToProcess;
			} else if( command == 2 ){ // check
				return numOfTransducerToProcess;
			} else { // reset
				numOfTransducerToProcess = value;
			} 

			return 0;
			
		}
	}
	

	/**
	 * Turns the one-based channel byte into an index, e.g. 3 gives 2; 0, or an index past the
	 * depth finders, throws IllegalArgumentException, which the callers' catch blocks turn into a
	 * skipped decode.
	 */
	private int getTransducerIndex(int i, int numOfTransducers){
		int index = i -1;
		if( index < 0 || ( sonarDepthFinder != null && index >= sonarDepthFinder.length ) ){
			throw new IllegalArgumentException("Transducer index out of range: " + index);
		}
		if( runningNumOfTransducers == 1){
			return index;
		}
		
		return index;
	}
	
	

    /**
     * Writes one ping to the session's per-sensor directory under a fresh timestamp; these files
     * are not added to sonarRawDataList, so the 1600 cap does not prune them.
     */
    private void saveSingleBottomMappingScan(byte [] tmpTxBuffer, String newSessionName, int currentSensor) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String currentTimeStamp = NewCommonFunctions.getUnixTimestampInMillescondsString();
                String saveFileName = currentTimeStamp + ".rsd";

                try {
                    File f = new File(BottomMappingHistoryActivity.getBottomMappingSessionDirectionDirectory(newSessionName, currentSensor, mContext), saveFileName);
                    try {
                        f.createNewFile();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    FileOutputStream fo = new FileOutputStream(f);
                    try {
                        fo.write(tmpTxBuffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            fo.flush();
                            fo.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // A packet starts with the byte 255 and ends with the byte 254.
    private void checkForEndOfData () {
        // Bluetooth reply check, run after each read. Exactly 5 bytes framed by 255 and 254 is a
        // setting reply; fewer than 1026 bytes ending in 254 is discarded with a new TX; 1026 or
        // more resets the counters, and a framed ping then feeds the range search or is decoded.
        int numberOfBytes = inputOffset;
        int switchNumber = receivedByteCount;

        switch (switchNumber) {
            case 5: {
                if ((inputBuffer[0] & 0xff) == 255) {
                    if ((inputBuffer[numberOfBytes - 1] & 0xff) == 254) {
                        totalReceivedBytesCount = 0;
                        processSetupResponse();
                        // After a setting reply the loop continues: with the sonar on, queued
                        // settings or a TX follow; with it off, only queued commands.
                        if (sonarIsOn) {
                            checkAndAddTxCommand();
                        } else {
                            processNextCommand();
                        }
                    }
                }
                break;
            }
            default:
                if (switchNumber < 1026) {
                    if ((inputBuffer[numberOfBytes - 1] & 0xff) == 254) {
                        if (logDebugData) Log.d(TAG, "has end, discard data and proceed with next command");
                        if (sonarIsOn) {
                            checkAndAddTxCommand();
                        }
                    } else {
                        if (logDebugData) Log.d(TAG, "receivedByteCount < 1026, does not have end, waiting");
                    }
                } else if (switchNumber >= 1026) {
                    // Counters reset before processing, so the next reply starts at offset 0 while
                    // processTxData works on its own copy.
                    receivedByteCount = 0;
                    inputOffset = 0;

                    if ((inputBuffer[0] & 0xff) == 255) {
                        if ((inputBuffer[numberOfBytes - 1] & 0xff) == 254) {
                            if (logDebugData)
                                Log.d(TAG, "has start and end, process data and proceed with next command");

                            // Range search: each framed ping fills the slot
                            // getNumberOfDepthsForInitialRanges returns; a slot's first reading is
                            // stored, the second averaged with it, then the next range is
                            // requested. e.g. range 0 reads 4 m then 5 m, slot 0 holds 4.5 and
                            // range 1 is sent; after slot 3's second reading checkInitialRangesV2
                            // picks the range.
                            if (isInitialRangeSearch) {
                                if (skipAsFirstScan) {
                                    skipAsFirstScan = false;
                                    if (sonarIsOn) {
                                        checkAndAddTxCommand();
                                    }
                                } else {
                                    // This call changes initPingCount, so it must run once per
                                    // ping and before initPingCount is tested below.
                                    int currentRangeProcessed = getNumberOfDepthsForInitialRanges();
                                    sonarDepthFinder[0].runDepthFinder(inputBuffer, connectionMode);

                                    int bottom = sonarDepthFinder[0].getBottom();
                                    // Byte 1 is the range the ping was taken at, as
                                    // getDepthInMeterForPosition needs.
                                    int depthPosition = inputBuffer[1] & 0xff;
                                    if (initPingCount > 0) {
                                        rangeSearchDepthArray[currentRangeProcessed] = SonarFilterFunctions.getDepthInMeterForPosition(bottom, depthPosition);
                                    } else {
                                        rangeSearchDepthArray[currentRangeProcessed] = (rangeSearchDepthArray[currentRangeProcessed] + SonarFilterFunctions.getDepthInMeterForPosition(bottom, depthPosition)) / 2f;
                                    }

                                    if (currentRangeProcessed == 0) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(1);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(1, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 1) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(2);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(2, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 2) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(3);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(3, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 3) {
                                        if (initPingCount == 0) {
                                            checkInitialRangesV2();
                                            isInitialRangeSearch = false;
                                        } else {
                                            if (sonarIsOn) {
                                                checkAndAddTxCommand();
                                            }
                                        }
                                    }

                                }
                            } else {
                                if (skipAsFirstScan) {
                                    skipAsFirstScan = false;
                                    if (sonarIsOn) {
                                        checkAndAddTxCommand();
                                    }
                                } else {
                                    // A pending turnOnAutoranging spends this ping restarting the
                                    // range search instead of decoding it.
                                    if (turnOnAutoranging) {

                                        turnOnAutoranging = false;

                                        initializeAutoRanging();
                                    } else {
                                        processTxData(false);
                                    }
                                }
                            }

                        } else {
                            if (logDebugData)
                                Log.d(TAG, "has start, but no end, waiting");
                        }
                    } else {
                        if (logDebugData)
                            Log.d(TAG, "no start value, waiting");
                    }
                    if (logDebugData)
                        Log.d(TAG, "numberOfBytes " + numberOfBytes);

                }

                break;
        }
    }

    /**
     * TCP scan check: a full scan is numberOfTransducers blocks of 1026 bytes, each framed by 255
     * and 254. While partial, the last complete block is checked: a good one rearms the receive
     * timer, a bad one drops the scan and requests another. When complete, each block gets its own
     * processTxWifiData thread.
     */
    private void checkForEndOfWifiData () {
        int numberOfBytes = inputOffset;
        int switchNumber = receivedByteCount;

        switch (switchNumber) {
            case 5: {
                if ((inputBuffer[0] & 0xff) == 255) {
                    if ((inputBuffer[numberOfBytes - 1] & 0xff) == 254) {
                        totalReceivedBytesCount = 0;
                        processSetupResponse();
                        if (sonarIsOn) {
                            checkAndAddTxCommand();
                        } else {
                            processNextCommand();
                        }
                    }
                }
                break;
            }
            default:
                if (switchNumber < 1026 * numberOfTransducers) {
                    // Number of complete blocks so far, e.g. 2100 bytes gives 2, so bytes 1026 and
                    // 2051 are checked.
                    int currentByte = switchNumber / 1026;
                    if ( currentByte > 0 ) {
                        if ((inputBuffer[(currentByte - 1) * 1026] & 0xff) == 255) {
                            if ((inputBuffer[currentByte * 1026 - 1] & 0xff) == 254) {
                                if (logDebugData)
                                    Log.d(TAG, "receivedByteCount > 1026, does not have end, waiting");
                                Log.d(TAG, "data correct, waiting for the rest of data");
                                // Rearming gives the rest of the scan a fresh sonarTxTimeout.
                                disableReceivingTimer();
                                enableReceivingTimer();
                            } else {
                                if (logDebugData)
                                    Log.d(TAG, "has end, discard data and proceed with next command");
                                // Incomplete section received, disregard.
                                Log.d(TAG, "end byte not correct, send new TX command");
                                disableReceivingTimer();
                                receivedByteCount = 0;
                                if (sonarIsOn) {
                                    checkAndAddTxCommand();
                                }
                            }
                        } else {
                            if (logDebugData)
                                Log.d(TAG, "has end, discard data and proceed with next command");
                            // Incomplete section received, disregard.
                            Log.d(TAG, "start byte not correct, send new TX command");
                            disableReceivingTimer();
                            receivedByteCount = 0;
                            if (sonarIsOn) {
                                checkAndAddTxCommand();
                            }
                        }
                    }
                } else if (switchNumber == 1026 * numberOfTransducers) {
                    receivedByteCount = 0;
                    inputOffset = 0;

                    // No deadline is needed once the scan is complete.
                    disableReceivingTimer();

                    // Only the last block's framing is checked here; each block is verified again
                    // in processTxWifiData.
                    if ((inputBuffer[numberOfBytes - 1026] & 0xff) == 255) {
                        if ((inputBuffer[numberOfBytes - 1] & 0xff) == 254) {
                            if (logDebugData)
                                Log.d(TAG, "has start and end, process data and proceed with next command");
                            if (isInitialRangeSearch) {
                                if (skipAsFirstScan) {
                                    skipAsFirstScan = false;
                                    if (sonarIsOn) {
                                        checkAndAddTxCommand();
                                    }
                                } else {
                                    int currentRangeProcessed = getNumberOfDepthsForInitialRanges();
                                    sonarDepthFinder[0].runDepthFinder(inputBuffer, connectionMode);

                                    int bottom = sonarDepthFinder[0].getBottom();
                                    int depthPosition = inputBuffer[1] & 0xff;
                                    if (initPingCount > 0) {
                                        rangeSearchDepthArray[currentRangeProcessed] = SonarFilterFunctions.getDepthInMeterForPosition(bottom, depthPosition);
                                    } else {
                                        rangeSearchDepthArray[currentRangeProcessed] = (rangeSearchDepthArray[currentRangeProcessed] + SonarFilterFunctions.getDepthInMeterForPosition(bottom, depthPosition)) / 2f;
                                    }


                                    if (currentRangeProcessed == 0) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(1);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(1, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 1) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(2);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(2, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 2) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(3);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(3, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 3) {
                                        if (initPingCount == 0) {
                                            checkInitialRangesV2();
                                            isInitialRangeSearch = false;
                                        } else {
                                            if (sonarIsOn) {
                                                checkAndAddTxCommand();
                                            }
                                        }
                                    }

                                }
                            } else {
                                if (skipAsFirstScan) {
                                    skipAsFirstScan = false;
                                    if (sonarIsOn) {
                                        checkAndAddTxCommand();
                                    }
                                } else {
                                    // The counter is set before any thread starts, so none can
                                    // reach 0 early.
                                    updateSynchronizedCounter(0, numberOfTransducers);
                                    int processPosition = 0;
                                    for (int i = 0; i < numberOfTransducers; i++) {
                                        processTxWifiData(processPosition, false);
                                        processPosition += 1026;
                                    }
                                }
                            }
                        } else {
                            if (logDebugData)
                                Log.d(TAG, "has start, but no end, waiting");
                            // A badly framed scan is dropped and a new one requested.
                            if (sonarIsOn) {
                                checkAndAddTxCommand();
                            }
                        }
                    } else {
                        if (logDebugData)
                            Log.d(TAG, "no start value, waiting");
                        if (sonarIsOn) {
                            checkAndAddTxCommand();
                        }
                    }

                    if (logDebugData)
                        Log.d(TAG, "numberOfBytes " + numberOfBytes);
                }
                break;
        }

    }

    /**
     * UDP scan check on one of the two buffers; switchNumber is the bytes received and
     * finalByteCount the write position. A partial scan whose last complete block is badly framed
     * is abandoned. A complete scan switches reassembly to the other buffer first, then feeds the
     * range search or starts one processTxUdpData thread per transducer on this buffer.
     */
    private void checkForEndOfUdpData (byte [] finalInputBuffer, int switchNumber, int finalByteCount) {
        int numberOfBytes = finalByteCount;
        switch ( switchNumber ) {
            default:
                if (switchNumber < 1026 * runningNumOfTransducers) {
                    int currentByte = switchNumber / 1026;
                    if ( currentByte > 0 ) {
                        if ((finalInputBuffer[(currentByte - 1) * 1026] & 0xff) == 255) {
                            if ((finalInputBuffer[currentByte * 1026 - 1] & 0xff) == 254) {
                                if (logDebugData)
                                    Log.d(TAG, "finalByteCount > 1026, does not have end, waiting");
                                Log.d(TAG, "data correct, waiting for the rest of data");
                            } else {
                                if (logDebugData)
                                    Log.d(TAG, "has end, discard data and proceed with next command");
                                // Incomplete section received, disregard.
                                Log.d(TAG, "end byte not correct, send new TX command");
                                // Abandoning moves on to the other buffer and the next packet
                                // index.
                                clearInputBufferCounterAndIndex(false);
                            }
                        } else {
                            if (logDebugData)
                                Log.d(TAG, "has end, discard data and proceed with next command");
                            // Incomplete section received, disregard.
                            Log.d(TAG, "start byte not correct, send new TX command");
                            clearInputBufferCounterAndIndex(false);
                        }
                    }
                } else if (switchNumber == 1026 * runningNumOfTransducers) {

                    // Switching first lets the next scan fill the other buffer while this one is
                    // decoded.
                    clearInputBufferCounterAndIndex(false);

                    // e.g. three transducers: complete at 3078 bytes, with the last block running
                    // from 2052 to 3077.
                    if ((finalInputBuffer[numberOfBytes - 1026] & 0xff) == 255) {
                        if ((finalInputBuffer[numberOfBytes - 1] & 0xff) == 254) {
                            if (logDebugData)
                                Log.d(TAG, "has start and end, process data and proceed with next command");
                            if (isInitialRangeSearch) {
                                if (skipAsFirstScan) {
                                    skipAsFirstScan = false;
                                    if (sonarIsOn) {
                                        checkAndAddTxCommand();
                                    }
                                } else {
                                    int currentRangeProcessed = getNumberOfDepthsForInitialRanges();
                                    sonarDepthFinder[0].runDepthFinder(finalInputBuffer, connectionMode);

                                    int bottom = sonarDepthFinder[0].getBottom();
                                    int depthPosition = finalInputBuffer[1] & 0xff;
                                    if (initPingCount > 0) {
                                        rangeSearchDepthArray[currentRangeProcessed] = SonarFilterFunctions.getDepthInMeterForPosition(bottom, depthPosition);
                                    } else {
                                        rangeSearchDepthArray[currentRangeProcessed] = (rangeSearchDepthArray[currentRangeProcessed] + SonarFilterFunctions.getDepthInMeterForPosition(bottom, depthPosition)) / 2f;
                                    }


                                    if (currentRangeProcessed == 0) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(1);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(1, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 1) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(2);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(2, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 2) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(3);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(3, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 3) {
                                        if (initPingCount == 0) {
                                            checkInitialRangesV2();
                                            isInitialRangeSearch = false;
                                        } else {
                                            if (sonarIsOn) {
                                                checkAndAddTxCommand();
                                            }
                                        }
                                    }

                                }
                            } else {
                                if (skipAsFirstScan) {
                                    skipAsFirstScan = false;
                                    if (sonarIsOn) {
                                        checkAndAddTxCommand();
                                    }
                                } else {
                                    updateSynchronizedCounter(0, runningNumOfTransducers);

                                    // With three channels, each channel's packet is kept as a
                                    // backup for filling a gap in a later scan.
                                    if(AppInstanceData.isBottomContourOn && runningNumOfTransducers == 3) {
                                        // keep the latest good packets for the 3D bottom contour
                                        backupLast3dBottomGoodPacket(finalInputBuffer);
                                    }

                                    int processPosition = 0;
                                    for (int i = 0; i < runningNumOfTransducers; i++) {
                                        processTxUdpData(finalInputBuffer, processPosition, false);
                                        processPosition += 1026;
                                    }
                                }
                            }
                        } else {
                            if (logDebugData)
                                Log.d(TAG, "has start, but no end, waiting");
                            Log.d(TAG, "has start, but no end, waiting");
                        }
                    } else {
                        if (logDebugData) Log.d(TAG, "no start value, waiting");
                        Log.d(TAG, "no start value, waiting");
                    }

                    if (logDebugData) Log.d(TAG, "numberOfBytes " + numberOfBytes);
                }
                break;
        }


    }

    /**
     * Copies each of the first three 1026-byte blocks into the slot given by its byte 24 minus
     * one, clamped to 0 to 2, e.g. byte 24 of 3 goes to slot 2; a block with an out-of-range byte
     * shares slot 0 or 2.
     */
    private void backupLast3dBottomGoodPacket(byte[] finalInputBuffer) {

        int processPosition = 0;
        for (int channel = 0; channel < 3; channel ++) {
            // keep latest packet for 3D bottom mapping
            // based on flag byte [24]
            int fishDetectFlag = Math.max(0, Math.min(finalInputBuffer[processPosition + 24] - 1, 2));
            System.arraycopy(finalInputBuffer, processPosition, tempGoodPacketDataFor3dBottom[fishDetectFlag], 0, 1026);
            processPosition += 1026;
        }
    }


    /**
     * The send methods only queue; processNextCommand adds the carriage return and writes.
     */
    private void sendTxCommand () {
        commandList.add("$TX");
    }

    private void sendRangeCommand (int range) {
        String rangeCommand = "$R" + range;
        commandList.add(rangeCommand);
    }

    private void sendPulseCommand (String pulseCharacter) {
        String pulseCommand = "$P" + pulseCharacter;
        commandList.add(pulseCommand);
    }

    private void sendGainCommand (String gainCharacter) {
        String gainCommand = "$G" + gainCharacter;
        commandList.add(gainCommand);
    }

    private void sendFrequencyCommand (int frequency) {
        String freqCommand = "$F" + frequency;
        commandList.add(freqCommand);
    }

    private void sendTransducerCommand (int transducerCount) {
        String transducerCommand = "$T" + transducerCount;
        commandList.add(transducerCommand);
    }

    private void sendEndCommand () {
        commandList.add("$END");
    }

    /**
     * While scanning, the command waits for the TX loop, which sends queued commands before the
     * next TX; while stopped it goes out at once. Nothing is queued when no kernel is connected.
     */
    public void requestRangeSetting (int range) {
        if (checkIfSonarIsConnected()) {
            sendRangeCommand(range);
            if (!sonarIsOn) {
                processNextCommand();
            }
        }
    }

    /**
     * Sends at once even while scanning, so the range change is the next command written.
     */
    private void setInitialRangeSetting (int range) {
        if (checkIfSonarIsConnected()) {
            sendRangeCommand(range);
            processNextCommand();
        } else {
            Log.d(TAG, "NOT CONNECTED..........");
        }
    }

    /**
     * Only queues; it goes out with the next processNextCommand call, such as the one after a
     * range reply.
     */
    public void requestPulseSetting (int pulseSetting) {
        if (checkIfSonarIsConnected()) {
            sendPulseCommand(NewCommonFunctions.getSonarPulseWidthCharacterForIndex(pulseSetting));
        }
    }

    /**
     * Like requestPulseSetting, but sends at once while the sonar is off.
     */
    public void requestPulseSettingV2 (int pulseSetting) {
        if (checkIfSonarIsConnected()) {
            sendPulseCommand(NewCommonFunctions.getSonarPulseWidthCharacterForIndex(pulseSetting));
            if (!sonarIsOn) {
                processNextCommand();
            }
        }
    }

    /***
     * The following methods send settings over UDP only.
     */
    public void requestUdpFrequencySetting (int frequencyId) {
        // These bypass commandList and the TX loop entirely.
        if (checkIfSonarIsConnected()) {
            udpKernel.requestNewFrequency(frequencyId);
        }
    }

    public void requestUdpRangeSetting (int rangeId) {
        if (checkIfSonarIsConnected()) {
            udpKernel.requestNewRange(rangeId);
        }
    }

    public void requestUdpPulseSetting (int pulseWidth) {
        if (checkIfSonarIsConnected()) {
            udpKernel.requestNewPulseWidth(pulseWidth);
        }
    }

    public void requestUdpGainSetting (int gainId) {
        if (checkIfSonarIsConnected()) {
            udpKernel.requestNewGain(gainId);
        }
    }

    /**
     * Three-step search from depths read at ranges 0, 1 and 2; rangeVal must match the step. It
     * records each depth, moves on, and at range 2 picks a range: all zero or no reading at 0 and
     * 1 restarts with a TX, under 8 m at range 0 picks 0, any depth under 10 m picks 1 if range 0
     * was under 10 else falls back to 0, and all 10 m or more restarts. The count it reads also
     * steps initPingCount.
     */
    private void checkInitialRanges(float maxDepthValue, int rangeVal)
    {
        int pw;
        int numberOfDepthValuesForInitialRange = getNumberOfDepthsForInitialRanges();

        //if initial range search just started
        if(numberOfDepthValuesForInitialRange == 0)
        {
            if(rangeVal == 0)
            {
                //record depth
                rangeSearchDepthArray[0] = maxDepthValue;
                pw = NewCommonFunctions.getPulseWidthSetting(1, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode);
                if(AppInstanceData.isLowGainSonar)
                {
                    pw = 1;
                }
                NewCommonFunctions.setNewRangeScaleInDatabase(1, pw);
                setInitialRangeSetting(1);
                requestPulseSetting(pw);
                findFishActivity.updateRulerRange(1);
            }
        }
        else if(numberOfDepthValuesForInitialRange == 1)
        {
            if(rangeVal == 1)
            {
                //record depth
                rangeSearchDepthArray[1] = maxDepthValue;
                pw = NewCommonFunctions.getPulseWidthSetting(2, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode);
                if(AppInstanceData.isLowGainSonar)
                {
                    pw = 1;
                }
                NewCommonFunctions.setNewRangeScaleInDatabase(2, pw);
                setInitialRangeSetting(2);
                requestPulseSetting(pw);
                findFishActivity.updateRulerRange(2);
            }
        }
        else
        {
            if(rangeVal == 2)
            {
                rangeSearchDepthArray[2] = maxDepthValue;

                //now check each depth. Check if invalid depth. If so, restart the scan
                if(rangeSearchDepthArray[0] == 0 && rangeSearchDepthArray[1] == 0 && rangeSearchDepthArray[2] == 0)
                {
                    //restart search
                    if(sonarIsOn)
                    {
                        checkAndAddTxCommand();
                    }
                }
                else
                {
                    //check depths for correct range...
                    //first verify the reading of range 0
                    if(rangeSearchDepthArray[0] == 0.0)
                    {
                        if(rangeSearchDepthArray[1] == 0)
                        {
                            //don't know what the depth is?
                            if(sonarIsOn)
                            {
                                checkAndAddTxCommand();
                            }
                        }
                        else
                        {
                            int twoPulseWidth = NewCommonFunctions.getPulseWidthSetting(1, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode);
                            if(AppInstanceData.isLowGainSonar)
                            {
                                twoPulseWidth = 1;
                            }
                            NewCommonFunctions.setNewRangeScaleInDatabase(1, twoPulseWidth);
                            setInitialRangeSetting(1);
                            requestPulseSetting(twoPulseWidth);
                            findFishActivity.updateRulerRange(1);
                        }
                    }
                    else if(rangeSearchDepthArray[1] == 0)
                    {
                        if(rangeSearchDepthArray[2] > 0)
                        {
                            //valid depth, but we don't know range
                            if(sonarIsOn)
                            {
                                checkAndAddTxCommand();
                            }
                        }
                        else if(rangeSearchDepthArray[2] == 0)
                        {
                            int zeroPulseWidth = NewCommonFunctions.getPulseWidthSetting(0, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode);
                            if(AppInstanceData.isLowGainSonar)
                            {
                                zeroPulseWidth = 1;
                            }
                            else
                            {
                                //inform user we are in water that is too shallow
                                NewCommonFunctions.showCenterToast(mContext, findFishActivity.getResources().getString(R.string.you_are_in_water_that_is_too_shallow_for_this_sonar), Toast.LENGTH_LONG);
                            }
                            NewCommonFunctions.setNewRangeScaleInDatabase(0, zeroPulseWidth);
                            setInitialRangeSetting(0);
                            requestPulseSetting(zeroPulseWidth);
                            findFishActivity.updateRulerRange(0);
                        }
                    }
                    else if(rangeSearchDepthArray[2] == 0)
                    {
                        //we don't know the depth, so just set pw for 0 range
                        int zeroPulseWidth = NewCommonFunctions.getPulseWidthSetting(0, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode);
                        if(AppInstanceData.isLowGainSonar)
                        {
                            zeroPulseWidth = 1;
                        }
                        else
                        {
                            //inform user we are in water that is too shallow
                            NewCommonFunctions.showCenterToast(mContext, findFishActivity.getResources().getString(R.string.you_are_in_water_that_is_too_shallow_for_this_sonar), Toast.LENGTH_LONG);
                        }
                        NewCommonFunctions.setNewRangeScaleInDatabase(0, zeroPulseWidth);
                        setInitialRangeSetting(0);
                        requestPulseSetting(zeroPulseWidth);
                        findFishActivity.updateRulerRange(0);
                    }
                    else if(rangeSearchDepthArray[0] < 8)
                    {
                        //set new depth to be initial range
                        int zeroPulseWidth = NewCommonFunctions.getPulseWidthSetting(0, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode);
                        if (AppInstanceData.isLowGainSonar)
                        {
                            zeroPulseWidth = 1;
                        }
                        NewCommonFunctions.setNewRangeScaleInDatabase(0, zeroPulseWidth);
                        setInitialRangeSetting(0);
                        requestPulseSetting(zeroPulseWidth);
                        findFishActivity.updateRulerRange(0);
                    }
                    else if(rangeSearchDepthArray[0] < 10 || rangeSearchDepthArray[1] < 10 || rangeSearchDepthArray[2] < 10)
                    {
                        if(rangeSearchDepthArray[0] < 10)
                        {
                            int onePulseWidth = NewCommonFunctions.getPulseWidthSetting(1, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode);
                            if(AppInstanceData.isLowGainSonar)
                            {
                                onePulseWidth = 1;
                            }
                            NewCommonFunctions.setNewRangeScaleInDatabase(1, onePulseWidth);
                            setInitialRangeSetting(1);
                            requestPulseSetting(onePulseWidth);
                            findFishActivity.updateRulerRange(1);
                        }
                        else
                        {
                            //could not decide, fall back to range 0
                            NewCommonFunctions.showCenterToast(mContext, findFishActivity.getResources().getString(R.string.could_not_optimize_sonar_range_setting), Toast.LENGTH_LONG);
                            int zeroPulseWidth = NewCommonFunctions.getPulseWidthSetting(0, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode);
                            if(AppInstanceData.isLowGainSonar)
                            {
                                zeroPulseWidth = 1;
                            }
                            NewCommonFunctions.setNewRangeScaleInDatabase(0, zeroPulseWidth);
                            setInitialRangeSetting(0);
                            requestPulseSetting(zeroPulseWidth);
                            findFishActivity.updateRulerRange(0);
                        }
                    }
                    else
                    {
                        //all depths are 10 or more, restart search
                        if(sonarIsOn)
                        {
                            checkAndAddTxCommand();
                        }
                    }
                }

                // Ends the search after the range 2 reading, whichever branch ran.
                isInitialRangeSearch = false; //always reset to false no matter what
            }
        }
    }

    /**
     * Updates the session extremes and counts readings outside their range's window: range 0 over
     * 8 m, 1 outside 8 to 18, 2 outside 18 to 28, 3 under 28; range 4 is never counted. After 50
     * such readings didDetectedBadRange latches and counting stops.
     */
    private void checkForMaximumMinimumDepth(float depthInReading, int range, int pulseWidth, int intensity)
    {
        //check MAX
        if (depthInReading > maxDepth)
        {
            maxDepth = depthInReading;
            maxDepthRange = range;
            maxDepthPulseWidth = pulseWidth;
            maxDepthIntensityValue = intensity;
        }

        //check MIN, also needs to make sure depth is more than 0
        if(depthInReading < minDepth && depthInReading > 0)
        {
            minDepth = depthInReading;
            minDepthRange = range;
            minDepthPulseWidth = pulseWidth;
            minDepthIntensityValue = intensity;
        }

        //check for bad ranges, if we already found a bad depth range, no point checking
        if(!didDetectedBadRange)
        {
            //if bad depth range, simply increment the count...
            switch(range)
            {
                case 0:
                {
                    if(depthInReading > 8)
                    {
                        //BAD DEPTH RANGE
                        badRangeDepthValue = depthInReading;
                        badRangeValue = range;
                        badRangeCounter++;
                    }
                    break;
                }
                case 1:
                {
                    if(depthInReading < 8 || depthInReading > 18)
                    {
                        //BAD DEPTH RANGE
                        badRangeDepthValue = depthInReading;
                        badRangeValue = range;
                        badRangeCounter++;
                    }
                    break;
                }
                case 2:
                {
                    if(depthInReading < 18 || depthInReading > 28)
                    {
                        //BAD DEPTH RANGE
                        badRangeDepthValue = depthInReading;
                        badRangeValue = range;
                        badRangeCounter++;
                    }
                    break;
                }
                case 3:
                {
                    if(depthInReading < 28)
                    {
                        //BAD DEPTH RANGE
                        badRangeDepthValue = depthInReading;
                        badRangeValue = range;
                        badRangeCounter++;
                    }
                    break;
                }
            }

            //check bad range counter
            if(badRangeCounter >= 50)
            {
                didDetectedBadRange = true;
                badRangeCounter = 0; //reset back to 0, to prevent it from getting too large
            }
        }
    }

    /**
     * Thread that paces drawing of buffered UDP scans: it waits on sendDataToDrawLock while
     * paused, starts once 10 buffers wait, dispatches one processTxUdpData per transducer each
     * round, and sleeps between rounds, less when more is waiting.
     */
    private class SendDataToDrawThread extends Thread {
        /**
         * Filled through getReceivedDataBufferArray by other code; the loop only reads its size.
         */
        ArrayList<byte[]> receivedDataBufferArray;
        boolean sendDataToDrawThreadPaused;
        boolean sendDataToDrawThreadRun;
        boolean shouldSendDataToDraw;
        boolean shouldSendData;
        long sleepTimeForSendDataToDraw;

        public SendDataToDrawThread()
        {
            receivedDataBufferArray = new ArrayList<>();

            sendDataToDrawThreadRun = true;
        }

        @Override
        public void run() {
            // The loop never calls Looper.loop, so this Looper only allows Handlers to be created
            // on the thread.
            Looper.prepare();

            while (sendDataToDrawThreadRun) {
                synchronized (sendDataToDrawLock) {
                    // The while loop re-checks the flag in case the thread wakes without onResume
                    // having cleared it.
                    while (sendDataToDrawThreadPaused) {
                        try {
                            Log.d("SonarKernelV3", "SendDataToDraw PAUSED");
                            sendDataToDrawLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }

                try {
                    //start drawing once at least 10 buffers are waiting
                    if (!shouldSendData && receivedDataBufferArray.size() >= 10) {
                        shouldSendData = true;

                        findFishActivity.loadingProgressBar.setVisibility(View.GONE);
                    }
                    if (shouldSendData)
                    {
                        if (receivedDataBufferArray.size() > 0) {
                            int i = 0;
                            updateSynchronizedCounter(0, runningNumOfTransducers);
                            for (int j = 0; j < runningNumOfTransducers; j++)
                            {
                                //each transducer's block is 1026 bytes further on
                                processTxUdpData(null, i, false);

                                i = i + 1026;
                            }
                        }

                        // Drawing stops once the list empties and resumes only after 10 buffers
                        // have built up again.
                        if (receivedDataBufferArray.size() == 0) {
                            shouldSendData = false;
                        }

                        //sleep less when more data is waiting
                        sleepTimeForSendDataToDraw = 200;
                        // One transducer: 200 ms, 40 ms above 15 waiting, 20 ms above 20; several:
                        // 600 ms, or 120 ms above 15.
                        if (runningNumOfTransducers == 1)
                        {
                            int theSize = receivedDataBufferArray.size();
                            if (theSize > 20)
                            {
                                sleepTimeForSendDataToDraw = 20;
                            }
                            else if (theSize > 15)
                            {
                                sleepTimeForSendDataToDraw = 40;
                            }
                        }
                        else
                        {
                            sleepTimeForSendDataToDraw = 600;
                            if (receivedDataBufferArray.size() > 15)
                            {
                                sleepTimeForSendDataToDraw = 120;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Thread.sleep(sleepTimeForSendDataToDraw);
                } catch (InterruptedException e) {
                    Log.d("SonarKernelV3", "UdpThread Sleep FAILURE");
                }
            }
        }

        /**
         * Takes effect at the top of the next round.
         */
        public void onPause() {
            synchronized (sendDataToDrawLock) {
                sendDataToDrawThreadPaused = true;
            }
        }
        /**
         * notifyAll wakes the run loop waiting in the paused state.
         */
        public void onResume() {
            synchronized (sendDataToDrawLock) {
                sendDataToDrawThreadPaused = false;
                sendDataToDrawLock.notifyAll();
            }
        }
        /**
         * The thread ends after its current sleep; it is not interrupted.
         */
        public void cancel() {
            sendDataToDrawThreadRun = false;
        }
        public ArrayList<byte[]> getReceivedDataBufferArray() {
            return receivedDataBufferArray;
        }
    }

    //writes one metrics row to the local database
    private void addSingleSonarMetricsRowToDatabase(String sonarItem, float sonarValue, String sonarStatus)
    {
        if(sonarMetricsRow == null)
        {
            sonarMetricsRow = new SonarMetricsRow();

        }

        //set data
        sonarMetricsRow.fkUser = AppInstanceData.myUserInfo.getUseridx();
        sonarMetricsRow.sonarVersion = sonarVersion;
        // Colons are stripped, so six two-character pairs are stored as twelve characters.
        if(CommonFunctions.checkForNonEmptyAndNonNullString(sonarMacAddress))
        {
            sonarMetricsRow.sonarMacAddress = sonarMacAddress.replace(":", "");
        }
        else
        {
            sonarMetricsRow.sonarMacAddress = "AAAAAAAAAAAA";
        }
        sonarMetricsRow.submissionStatus = 0;

        sonarMetricsRow.creationTimestamp = CommonFunctions.getUnixTimestampInSeconds();

        //set data that changes
        sonarMetricsRow.sonarItem = sonarItem;
        sonarMetricsRow.sonarValue = sonarValue;
        sonarMetricsRow.sonarStatus = sonarStatus;

        //add row
        AppInstanceData.myFhDbHelper.addNewSonarMetrics(sonarMetricsRow);
    }

    /**
     * Writes the session's max and min depth, each with range and pulse width, as separate rows,
     * then AUTORANGING_DISABLED and BAD_RANGE rows when those flags are set. A minDepth still at
     * its starting 999 is written as 0.
     */
    private void addSonarMetricsToDatabase()
    {
        addSingleSonarMetricsRowToDatabase("MAX_DEPTH", maxDepth, String.valueOf(maxDepthIntensityValue));
        addSingleSonarMetricsRowToDatabase("MAX_DEPTH_RANGE", 0.0f, String.valueOf(maxDepthRange));
        addSingleSonarMetricsRowToDatabase("MAX_DEPTH_PULSEWIDTH", 0.0f, String.valueOf(maxDepthPulseWidth));

        if(minDepth == 999)
        {
            addSingleSonarMetricsRowToDatabase("MIN_DEPTH", 0.0f, String.valueOf(minDepthIntensityValue));
        }
        else
        {
            addSingleSonarMetricsRowToDatabase("MIN_DEPTH", minDepth, String.valueOf(minDepthIntensityValue));
        }
        addSingleSonarMetricsRowToDatabase("MIN_DEPTH_RANGE", 0.0f, String.valueOf(minDepthRange));
        addSingleSonarMetricsRowToDatabase("MIN_DEPTH_PULSEWIDTH", 0.0f, String.valueOf(minDepthPulseWidth));

        if(hasAutoRangingDisabledOnce)
        {
            addSingleSonarMetricsRowToDatabase("AUTORANGING_DISABLED", 0.0f, "");
        }

        if(didDetectedBadRange)
        {
            addSingleSonarMetricsRowToDatabase("BAD_RANGE", badRangeDepthValue, String.valueOf(badRangeValue));
        }
    }

    /**
     * True when any of the three kernels reports a connection; connectionMode is not consulted.
     */
    public boolean checkIfSonarIsConnected() {
        boolean isSonarConnected = false;

        if (bluetoothKernel != null && bluetoothKernel.isConnectedToSonar) {
            isSonarConnected = true;
        }
        if (wifiKernel != null && wifiKernel.isConnectedToSonar) {
            isSonarConnected = true;
        }

        //double check UDP
        if (udpKernel != null && udpKernel.checkIfConnected())
        {
            isSonarConnected = true;
        }

        return isSonarConnected;
    }

    public void sendUdpDelayCommand(int newDelay)
    {
        if(udpKernel != null)
        {
            udpKernel.sendDelayCommmand(newDelay);
        }
    }

    /**
     * Piecewise offset applied for firmware 571 and 601 in convertRawTemperatureValues: above 30
     * subtract 5, above 20 up to 30 subtract 6, otherwise subtract 7 and clamp at 0. e.g. 25 gives
     * 19, 10 gives 3, 5 gives 0.
     */
    public static double adjustTemperatureValues(double tempInKelvin)
    {
        if(tempInKelvin > 30)
        {
            return (tempInKelvin - 5);
        }
        else if(tempInKelvin > 20 && tempInKelvin <= 30)
        {
            return (tempInKelvin - 6);
        }
        else
        {
            tempInKelvin = tempInKelvin - 7;
            if(tempInKelvin < 0)
            {
                return 0;
            }
            else
            {
                return tempInKelvin;
            }
        }
    }

    /**
     * Linear scale of the raw byte, e.g. 200 gives 3.87 and 255 about 4.93.
     */
    public static float convertRawBatteryValue(int rawBatVal)
    {
        return (rawBatVal * 0.01935f);
    }

    /**
     * Step table from raw value to percent: 212 or more is 100, each lower threshold drops 5 down
     * to 182 at 5, and under 182 is 0. e.g. 201 gives 80, 194 gives 60.
     */
    public static float getDsPic33BatteryLevel(int batValue)
    {
        //battery percentage for DsPic33 boards
        float batPer = 0;

        if(batValue >= 212)
        {
            batPer = 100;
        }
        else if (batValue >= 208)
        {
            batPer = 95;
        }
        else if (batValue >= 205)
        {
            batPer = 90;
        }
        else if (batValue >= 203)
        {
            batPer = 85;
        }
        else if (batValue >= 200)
        {
            batPer = 80;
        }
        else if (batValue >= 199)
        {
            batPer = 75;
        }
        else if (batValue >= 196)
        {
            batPer = 70;
        }
        else if (batValue >= 195)
        {
            batPer = 65;
        }
        else if (batValue >= 193)
        {
            batPer = 60;
        }
        else if (batValue >= 192)
        {
            batPer = 55;
        }
        else if (batValue >= 191)
        {
            batPer = 50;
        }
        else if (batValue >= 190)
        {
            batPer = 45;
        }
        else if (batValue >= 189)
        {
            batPer = 40;
        }
        else if (batValue >= 188)
        {
            batPer = 35;
        }
        else if (batValue >= 187)
        {
            batPer = 30;
        }
        else if (batValue >= 186)
        {
            batPer = 25;
        }
        else if (batValue >= 185)
        {
            batPer = 20;
        }
        else if (batValue >= 184)
        {
            batPer = 15;
        }
        else if (batValue >= 183)
        {
            batPer = 10;
        }
        else if (batValue >= 182)
        {
            batPer = 5;
        }

        return batPer;
    }

    /**
     * ******************************************** FISH AND THRESHOLD *******************************************
     */
    //threshold depends on the pulse width setting
    private int getThreshold(int pw)
    {
        // 0 gives 155; any other value gives 120.
        int curThr;
        if (pw == 0)
        {
            curThr = 155;
        }
        else
        {
            curThr = 120;
        }

        return curThr;
    }

    /**
     * Samples above the bottom that findWeedInSegment searches: 100 at 0 down to 70 at 3; any
     * other value gives 0, which makes the search find nothing.
     */
    public static int getWeedBottomOffset(int typeOfBottom)
    {
        switch(typeOfBottom)
        {
            case 0:
            {
                return 100;
            }
            case 1:
            {
                return 90;
            }
            case 2:
            {
                return 80;
            }
            case 3:
            {
                return 70;
            }
            default:
            {
                return 0;
            }
        }
    }

    /**
     * Classes the first argument, which findFishInSegmentV2 passes as a run length in samples,
     * into 0, 1 or 2 with limits that fall as the range rises: range 0 splits at 10 and 20, 1 at 5
     * and 10, 2 at 3 and 6, 3 at 2 and 4. e.g. 15 at range 0 gives 1, 5 at range 3 gives 2; other
     * ranges give 0.
     */
    public int getFishSize(int depthInFeet, int rangeForFishSizeCalc)
    {
        int fishSizeValue = 0;
        switch (rangeForFishSizeCalc)
        {
            case 0:
            {
                if (depthInFeet > 10 && depthInFeet <= 20)
                {
                    fishSizeValue = 1;
                }
                else if (depthInFeet > 20)
                {
                    fishSizeValue = 2;
                }
                else
                {
                    fishSizeValue = 0;
                }
                break;
            }
            case 1:
            {
                if(depthInFeet > 5 && depthInFeet <= 10)
                {
                    fishSizeValue = 1;
                }
                else if(depthInFeet > 10)
                {
                    fishSizeValue = 2;
                }
                else
                {
                    fishSizeValue = 0;
                }
                break;
            }
            case 2:
            {
                if(depthInFeet > 3 && depthInFeet <= 6)
                {
                    fishSizeValue = 1;
                }
                else if(depthInFeet > 6)
                {
                    fishSizeValue = 2;
                }
                else
                {
                    fishSizeValue = 0;
                }
                break;
            }
            case 3:
            {
                if(depthInFeet > 2 && depthInFeet <= 4)
                {
                    fishSizeValue = 1;
                }
                else if(depthInFeet > 4)
                {
                    fishSizeValue = 2;
                }
                else
                {
                    fishSizeValue = 0;
                }
                break;
            }
        }

        return fishSizeValue;
    }

    /**
     * Bluetooth connect. When the kernel exists but is not connected, the connect is posted to the
     * current thread's looper. Otherwise a fresh kernel is created and no connect starts.
     */
    private void attemptSonarConnection() {
        // 3 = connected
        if (bluetoothKernel != null && bluetoothKernel.getConnectionState() != 3) {
            // Each posted attempt is counted; an empty MAC only logs.
            if (CommonFunctions.checkForNonEmptyAndNonNullString(sonarMacAddress)) {
                numberOfBluetoothConnectionAttempts++;
                if (logDebugData) Log.d(TAG, "numberOfBluetoothConnectionAttempts == " + numberOfBluetoothConnectionAttempts);
                // Posted with no delay to the current thread's looper, so the connect runs after
                // this call returns.
                new Handler().postDelayed(() -> {
                    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(sonarMacAddress);
                    bluetoothKernel.connect(bluetoothDevice);
                }, 0);
            } else {
                Log.e(TAG, "ERROR in setupBluetoothKernel sonarDeviceMacAddress is empty");
            }
        } else {
            bluetoothKernel = new BluetoothKernel(sonarMessageHandler);
        }
    }

    // Binds the UDP kernel to sonarPort; the kernel reports OPEN to sonarUdpMessageHandler.
    private void attemptSonarUdpConnection() {
        if (udpKernel != null) {
            new Handler().postDelayed(() -> udpKernel.connect(sonarPort), 0);
        }
    }

    // TCP connect to the gateway taken from FindFishV2Activity.serverIp.
    private void attemptSonarWifiConnection() {
        if (wifiKernel != null) {
            new Handler().postDelayed(() -> wifiKernel.connect(sonarGateway, sonarPort), 0);
        }
    }

    /**
     * Removes any pending dataRecycler run from mHandler; does nothing when none is pending.
     */
    private void stopRecyclingData() {
        mHandler.removeCallbacks(dataRecycler);
    }

    /**
     * A reset keeps the current UDP buffer; otherwise the other buffer becomes current and the
     * expected packet index moves on, cycling through 0..10.
     */
    private void clearInputBufferCounterAndIndex(boolean isReset) {
        // e.g. expected 10 moves to 0; a reset instead adopts currentPacketIndex.
        if (isReset) {
            expectedPacketIndex = currentPacketIndex;
        } else {
            if (++expectedPacketIndex > 10) expectedPacketIndex = 0;
            countOfMissingPing = 0;
        }
        // Only the current buffer's offsets and counts are cleared, not its bytes; when switching,
        // the other buffer keeps any next-scan packets already placed in it.
        if (currentBufferIndex == 0) {
            inputOffset = 0;
            receivedByteCount = 0;
            packetChannelIndexCounter = 0;
            currentBufferIndex = isReset ? 0 : 1;
        } else {
            inputOffset2 = 0;
            receivedByteCount2 = 0;
            packetChannelIndexCounter2 = 0;
            currentBufferIndex = isReset ? 1 : 0;
        }
    }

    /**
     * A connection that worked and then dropped gets one warning; one never established gets the
     * other.
     */
    private void warnForLostConnection() {
        if (logDebugData) Log.d(TAG, "warnForLostConnection");
        if (isAttemptingToReconnect) {
            findFishActivity.warnThatSonarConnectionWasLost();
        } else {
            findFishActivity.warnThatSonarConnectionCouldNotBeEstablished();
        }
    }

    /**
     * Sends the head of commandList, one command per reply, over Bluetooth or the Wi-Fi TCP
     * kernel. The receive counters are reset first so the reply lands at offset 0 of inputBuffer.
     * The UDP kernel sends its own commands, so on UDP the head is only dropped.
     */
    private void processNextCommand() {
        if (commandList.size() > 0) {
            // Paused or disconnected leaves the command queued for a later call.
            if (isPaused) {
                if (logDebugData) Log.d(TAG, "processNextCommand isPaused");
            } else if (!checkIfSonarIsConnected()) {
                if (logDebugData) Log.d(TAG, "no longer connected, should either be reconnecting or killing activity with error");
            } else {
                String cmd = commandList.remove(0);
                // e.g. "$R2" is written as "$R2" followed by a carriage return.
                byte[] send = (cmd + "\r").getBytes();
                try {
                    if (connectionMode == 0 && bluetoothKernel != null) {
                        inputOffset = 0;
                        receivedByteCount = 0;
                        bluetoothKernel.writeToSonar(send);
                    } else if (connectionMode == 1 && wifiKernel != null) {
                        inputOffset = 0;
                        receivedByteCount = 0;
                        wifiKernel.writeToSonar(send);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (logDebugData) Log.d(TAG, "sent command " + cmd);
            }
        }
    }

    /**
     * Cancels and forgets the pending deadline; does nothing when none is armed.
     */
    private void disableReceivingTimer() {
        if (receivingTimer != null) {
            receivingTimer.cancel();
            receivingTimer = null;
        }
    }

    /**
     * When the rest of a Wi-Fi scan does not arrive within sonarTxTimeout ms, the partial data is
     * dropped and a new TX is queued on the kernel's thread.
     */
    private void enableReceivingTimer() {
        receivingTimer = new Timer();
        receivingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer runs on its own thread; posting to mHandler keeps the counter reset on
                // the handler thread that also writes them.
                mHandler.post(() -> {
                    if (logDebugData) Log.d(TAG, "receivingTimer expired, discard data and send new TX command");
                    receivingTimer = null;
                    receivedByteCount = 0;
                    inputOffset = 0;
                    if (sonarIsOn) {
                        checkAndAddTxCommand();
                    }
                });
            }
        }, AppInstanceData.sonarTxTimeout);
    }

    /**
     * Returns the rangeSearchDepthArray slot for this ping. Each slot takes two readings: while
     * initPingCount counts down the last filled slot is returned again, then the next slot.
     */
    private int getNumberOfDepthsForInitialRanges() {
        // Trace from all slots -1 and initPingCount 1: returns 0; after slot 0 is filled it
        // returns 0 again and drops the count to 0, so the caller averages; the next call sees 0,
        // sets it back to 1 and returns 1.
        for (int lastIndex = rangeSearchDepthArray.length - 1; lastIndex >= 0; lastIndex--) {
            if (rangeSearchDepthArray[lastIndex] == -1) continue;
            if (initPingCount == 0) {
                initPingCount = 1;
                return lastIndex + 1;
            }
            initPingCount--;
            return lastIndex;
        }
        // Every slot unfilled: the search is at slot 0.
        return 0;
    }

    /**
     * Picks the starting range from the depths found at ranges 0 to 3 (a bit mask of the ranges
     * that saw a bottom) and requests it.
     */
    private void checkInitialRangesV2() {
        isAutorangingBadCase = false;
        int summedUpValue = 0;
        // Bits: range 0 gives 1, range 1 gives 2, range 2 gives 4, range 3 gives 8; a depth of 0
        // or -1 leaves its bit clear.
        if (rangeSearchDepthArray[0] > 0f) summedUpValue += 1;
        if (rangeSearchDepthArray[1] > 0f) summedUpValue += 2;
        if (rangeSearchDepthArray[2] > 0f) summedUpValue += 4;
        if (rangeSearchDepthArray[3] > 0f) summedUpValue += 8;

        int rangeToGo;
        switch (summedUpValue) {
            // Range 0 saw a bottom: go to 1 if that depth exceeds 8 m, else stay at 0, e.g. 9.2 m
            // gives 1.
            case 1: case 3: case 5: case 7: case 9: case 11: case 13:
                isAutorangingBadCase = true;
                rangeToGo = rangeSearchDepthArray[0] > 8.0f ? 1 : 0;
                break;
            // Range 1 saw a bottom but range 0 did not: e.g. 20 m gives 2, 6 m gives 0, 12 m gives
            // 1.
            case 2: case 6: case 10:
                isAutorangingBadCase = true;
                if (rangeSearchDepthArray[1] > 18.0f) {
                    rangeToGo = 2;
                } else if (rangeSearchDepthArray[1] < 8.0f) {
                    rangeToGo = 0;
                } else {
                    rangeToGo = 1;
                }
                break;
            // Only range 2 saw a bottom: over 28 m gives 3, under 18 m gives 1, else 2.
            case 4:
                isAutorangingBadCase = true;
                if (rangeSearchDepthArray[2] > 28.0f) {
                    rangeToGo = 3;
                } else if (rangeSearchDepthArray[2] < 18.0f) {
                    rangeToGo = 1;
                } else {
                    rangeToGo = 2;
                }
                break;
            // Only range 3 saw a bottom: under 28 m gives 2, else 3.
            case 8:
                rangeToGo = rangeSearchDepthArray[3] < 28.0f ? 2 : 3;
                break;
            // Ranges 2 and 3 give 2; 1, 2 and 3 give 1; all four give 0.
            case 12:
                rangeToGo = 2;
                break;
            case 14:
                rangeToGo = 1;
                break;
            case 15:
                rangeToGo = 0;
                break;
            // Only reached when no range saw a bottom.
            default:
                rangeToGo = 3;
                break;
        }
        // Seeds the target that checkDepthForRangeAdjustmentV2 counts towards.
        expectedRangeToGo = rangeToGo;

        int pulseSetting = NewCommonFunctions.getPulseWidthSetting(rangeToGo, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode);
        if (AppInstanceData.isLowGainSonar) pulseSetting = 1;
        NewCommonFunctions.setNewRangeScaleInDatabase(rangeToGo, pulseSetting);
        setInitialRangeSetting(rangeToGo);
        requestPulseSetting(pulseSetting);
        findFishActivity.updateRulerRange(rangeToGo);
        if (AppInstanceData.isBottomMappingOn) {
            findFishActivity.updateAutoRangeSelectionOnMainThread();
        }
    }

    /**
     * Wi-Fi autorange: above 18 m range 2, above 8 m range 1, under 7 m range 0; 7 to 8 m keeps the
     * range. No bottom (0) steps up one range from range 0 or 1.
     */
    private void checkDepthForRangeAdjustment(float depthInMeters, int rawSonarScale) {
        int rangeToGo = AppInstanceData.sonarRangeIndex;
        if (depthInMeters > 18) {
            rangeToGo = 2;
        } else if (depthInMeters > 8) {
            rangeToGo = 1;
        } else if (depthInMeters > 0) {
            if (depthInMeters < 7) rangeToGo = 0;
        } else if (AppInstanceData.sonarRangeIndex < 2) {
            rangeToGo = AppInstanceData.sonarRangeIndex + 1;
        }

        // Only a change is sent: the choice is saved, the range sent at once or queued, the pulse
        // queued and the ruler updated; e.g. range 0 with 12 m moves to 1.
        if (rangeToGo != AppInstanceData.sonarRangeIndex) {
            int pulseSetting = NewCommonFunctions.getPulseWidthSetting(rangeToGo, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode);
            if (AppInstanceData.isLowGainSonar) pulseSetting = 1;
            NewCommonFunctions.setNewRangeScaleInDatabase(rangeToGo, pulseSetting);
            requestRangeSetting(rangeToGo);
            requestPulseSetting(pulseSetting);
            findFishActivity.updateRulerRange(rangeToGo);
        }
    }

    /**
     * Bluetooth autorange with hysteresis: each range steps down under its lower bound and up over
     * its upper bound, and a move happens only after 10 readings point at the same range. No
     * bottom (0) points one range deeper; 30 of those at range 4 restart the range search.
     */
    private void checkDepthForRangeAdjustmentV2(float depthInMeters, int currentRange) {
        int rangeToGo = currentRange;
        // Windows overlap so a depth near a boundary does not bounce, e.g. at range 1 moving down
        // needs under 7.5 m while moving back up from 0 needs over 8.5 m.
        switch (currentRange) {
            case 0:
                if (depthInMeters > 8.5f) rangeToGo = 1;
                break;
            case 1:
                if (depthInMeters < 7.5f) rangeToGo = 0;
                else if (depthInMeters > 18) rangeToGo = 2;
                break;
            case 2:
                if (depthInMeters < 17f) rangeToGo = 1;
                else if (depthInMeters > 28) rangeToGo = 3;
                break;
            case 3:
                if (depthInMeters < 26f) rangeToGo = 2;
                else if (depthInMeters > 38f) rangeToGo = 4;
                break;
            case 4:
                if (depthInMeters < 37f) rangeToGo = 3;
                break;
        }

        // No bottom overrides the switch: one range deeper, capped at 4.
        if (depthInMeters == 0) {
            rangeToGo = Math.min(currentRange + 1, 4);
            if (currentRange == 4) zeroDepthCounter++;
        }
        // turnOnAutoranging is consumed by the next good Bluetooth ping in checkForEndOfData.
        if (zeroDepthCounter >= 30) {
            zeroDepthCounter = 0;
            turnOnAutoranging = true;
        }

        if (rangeToGo != currentRange) {
            // A new target restarts the count at 1; readings that keep the current range leave the
            // count unchanged.
            if (expectedRangeToGo != rangeToGo) {
                expectedRangeToGo = rangeToGo;
                rangeChangeCounter = 1;
            } else {
                rangeChangeCounter++;
            }

            // e.g. ten readings over 18 m at range 1 send range 2; the count then restarts at 1.
            if (rangeChangeCounter == 10) {
                rangeChangeCounter = 1;
                zeroDepthCounter = 0;
                int pulseSetting = NewCommonFunctions.getPulseWidthSetting(rangeToGo, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode);
                if (AppInstanceData.isLowGainSonar) pulseSetting = 1;
                NewCommonFunctions.setNewRangeScaleInDatabase(rangeToGo, pulseSetting);
                requestRangeSetting(rangeToGo);
                requestPulseSetting(pulseSetting);
                findFishActivity.updateRulerRange(rangeToGo);
            }
        }
    }

    /**
     * Samples per packet; with two more bytes a transducer block is 1026.
     */
    private static final int PACKET_SIZE = 1024; //constant, no need to change


    /**
     * Receives UdpKernel events on its looper; the weak reference lets the kernel object be
     * collected while messages are still queued.
     */
    private static class SonarUdpMessageHandler extends Handler
    {
        private final WeakReference<SonarKernelV3> mSonarKernel;

        SonarUdpMessageHandler(SonarKernelV3 sonarKernel){
            mSonarKernel = new WeakReference<>(sonarKernel);
        }

        @Override
        public void handleMessage(Message message)
        {
            SonarKernelV3 sonarKernel = mSonarKernel.get();
            if(sonarKernel == null){
                return;
            }

            switch (message.what)
            {
                // Frequency and mode failures only warn, then continue to the bathymetric step and
                // leaving the screen; any other named failure resets the channel and stops there.
                // An empty text skips the toasts.
                case UdpKernel.UDP_FUNCTION_FAILED: {
                    String errorMode = (String) message.obj;
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(errorMode)) {
                        if (errorMode.equals("FREQ FAILED")) {
                            NewCommonFunctions.showCenterToast(sonarKernel.mContext, sonarKernel.mContext.getResources().getString(R.string.sonar_not_responding), 0);
                        } else if (errorMode.equals("MODE FAILED")) {
                            NewCommonFunctions.showCenterToast(sonarKernel.mContext, sonarKernel.mContext.getResources().getString(R.string.communication_with_sonar_is_unstable), 0);

                        } else {
                            NewCommonFunctions.showCenterToast(sonarKernel.mContext, sonarKernel.mContext.getResources().getString(R.string.communication_with_sonar_is_unstable), 0);
                            sonarKernel.findFishActivity.resetChannelDueToChannelFail();
                            break;
                        }
                    }

                    if(AppInstanceData.isBathymetricMapOn){
                        sonarKernel.findFishActivity.nextStepForBathymetricMap(false);
                    }

                    if(sonarKernel.sonarIsOn) {
                        sonarKernel.findFishActivity.onBackPressed();
                    }}
                    break;

                // Silent and failed sockets both switch scanning off through the activity's switch
                // handler and leave the screen.
                case UdpKernel.UDP_DATAGRAMSOCKET_SILENT: {
                    if (logDebugData) {
                        Log.d(TAG, "case UdpKernel.UDP_DATAGRAMSOCKET_SILENT");
                    }
                    NewCommonFunctions.showCenterToast(sonarKernel.mContext, "SONAR SILENT, PLEASE REBOOT THE SONAR!", 0);
                    if(sonarKernel.sonarIsOn) {
                        sonarKernel.findFishActivity.didPressOnOffSwitch();
                    }
                    sonarKernel.findFishActivity.onBackPressed();
                }
                break;

                case UdpKernel.UDP_DATAGRAMSOCKET_FAILED: {
                    if (logDebugData) {
                        Log.d(TAG, "case UdpKernel.UDP_DATAGRAMSOCKET_FAILED");
                    }
                    NewCommonFunctions.showCenterToast(sonarKernel.mContext, "CONNECTION INITIATION FAILURE", 0);
                    if(sonarKernel.sonarIsOn) {
                        sonarKernel.findFishActivity.didPressOnOffSwitch();
                    }
                    sonarKernel.findFishActivity.onBackPressed();
                }

                break;

                // Forgetting both indices makes the next packet reset reassembly to its own index.
                case UdpKernel.UDP_DATAGRAMSOCKET_STUCK: {
                    if (logDebugData) {
                        Log.d(TAG, "case UdpKernel.UDP_DATAGRAMSOCKET_STUCK");
                    }

                    sonarKernel.expectedPacketIndex = -1;
                    sonarKernel.currentPacketIndex = -1;

                }
                break;

                // The text "20" shows a one-time warning; any other value opens the reboot counter
                // view, which the next data read removes.
                case UdpKernel.SONAR_REBOOT_TIMESTAMP: {
                    String lastTimestamp = (String) message.obj;
                    if (logDebugData) {
                        Log.d(TAG, "SONAR_REBOOT_TIMESTAMP " + lastTimestamp);
                    }

                    if(lastTimestamp.equals("20")){
                        if(sonarKernel.showToast) {
                            sonarKernel.showToast = false;
                            NewCommonFunctions.showCenterToast(sonarKernel.mContext, sonarKernel.mContext.getResources().getString(R.string.communication_with_sonar_is_unstable), 0);
                        }
                    }
                    else{
                        sonarKernel.isCounterOn = true;
                        sonarKernel.findFishActivity.launchCounterFragment();
                    }

                }
                break;

                case UdpKernel.UDP_DATAGRAMSOCKET_OPEN:{
                    if (logDebugData) {
                        Log.d(TAG, "case UdpKernel.UDP_DATAGRAMSOCKET_OPEN");
                    }
                    sonarKernel.sonarWifiJustConnected();
                    Log.d(TAG, "UDP SOCKET OPENED");
                }
                break;


                case UdpKernel.START_INIT_AUTORANGING: {
                    NewCommonFunctions.showCenterToast(sonarKernel.mContext, sonarKernel.mContext.getResources().getString(R.string.optimizing_range_settings), 0);
                    sonarKernel.findFishActivity.loadingProgressBar.setVisibility(View.VISIBLE);
                }
                break;

                // Reassembly. Each datagram of 1026 bytes or more is one packet, with a scan index
                // 0 to 10 at byte 18 and its channel at byte 24; shorter ones are logged as text.
                // Packets of the expected index go to the current buffer, those one index ahead go
                // to the other buffer, and the second such packet closes the current scan. Larger
                // gaps reset the current buffer.
                case UdpKernel.UDP_DATAGRAMSOCKET_READ: { // data read
                    sonarKernel.findFishActivity.loadingProgressBar.setVisibility(View.GONE);
                    if(AppInstanceData.isBathymetricMapOn){
                        sonarKernel.findFishActivity.nextStepForBathymetricMap(true);
                    }

                    if(sonarKernel.isCounterOn){
                        sonarKernel.isCounterOn = false;
                        sonarKernel.findFishActivity.removeCounterFragment();
                    }

                    int numberOfBytes = message.arg1;
                    byte[] buffer = (byte[]) message.obj;

                    if (numberOfBytes < PACKET_SIZE + 2) {
                        byte[] sonarRouterWifiName = buffer;

                        String receivedSonarWifiName = new String(sonarRouterWifiName);
                        Log.e(TAG, receivedSonarWifiName);
                    } else {
                        sonarKernel.currentPacketIndex = buffer[18] & 0xFF;

                        // Directional streams announce their transducer count in byte 3; a count
                        // whose scan would not fit either buffer drops the packet, and a changed
                        // count restarts reassembly.
                        if (AppInstanceData.isDirectionalOn) {
                            int n = buffer[3] & 0xFF;

                            if (n * (PACKET_SIZE + 2) > sonarKernel.inputBuffer.length
                                    || n * (PACKET_SIZE + 2) > sonarKernel.inputBuffer2.length) {
                                Log.e(TAG, "Unsupported transducer count: " + n);
                                return;
                            }

                            {
                                if (sonarKernel.runningNumOfTransducers != n) {
                                    sonarKernel.clearInputBufferCounterAndIndex(true);
                                }
                            }
                                sonarKernel.runningNumOfTransducers = n;
                                AppInstanceData.numOfTransducerRunning = n;
                                sonarKernel.findFishActivity.isT1onDirectionView = sonarKernel.runningNumOfTransducers == 1;
                        }

                        // With one transducer each packet is a whole scan, so it is always treated
                        // as the expected one.
                        if(sonarKernel.runningNumOfTransducers == 1)
                            sonarKernel.expectedPacketIndex = sonarKernel.currentPacketIndex;

                            // e.g. expected 3 and packet 6: the buffer is reset to index 6 and the
                            // packet starts a new scan. The wrap from 10 to 0 also differs by more
                            // than one and takes this path.
                            if (sonarKernel.expectedPacketIndex == -1 || Math.abs(sonarKernel.currentPacketIndex - sonarKernel.expectedPacketIndex) > 1)  //SKIP MORE THAN 1 CHANNEL
                            {
                                // For 3D bottom with some channels in (counter above 4), the one
                                // missing channel is copied from the backups and the buffer
                                // checked before the reset. reverseProgress = 7 − counter:
                                // channels 1 and 2 sum 2 + 3 = 5 and give slot 2; 1 and 3 give 6
                                // and slot 1; 2 and 3 give 7 and slot 0.
                                if (AppInstanceData.isBottomContourOn) {
                                    if (sonarKernel.currentBufferIndex == 0){
                                        if(sonarKernel.packetChannelIndexCounter > 4){
                                            int reverseProgress = 9 - sonarKernel.packetChannelIndexCounter - 2;

                                            if(reverseProgress >= 0 && reverseProgress < 3) {
                                                for(int g = 0; g < PACKET_SIZE+2; g++)
                                                    sonarKernel.inputBuffer[sonarKernel.inputOffset + g] = sonarKernel.tempGoodPacketDataFor3dBottom[reverseProgress][g];
                                            }

                                            sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer, sonarKernel.inputBuffer.length, sonarKernel.inputBuffer.length);
                                        }

                                    }else{
                                        if(sonarKernel.packetChannelIndexCounter2 > 4) {
                                            int reverseProgress = 9 - sonarKernel.packetChannelIndexCounter2 - 2;
                                            if(reverseProgress >= 0 && reverseProgress < 3) {
                                                for(int g = 0; g < PACKET_SIZE+2; g++)
                                                    sonarKernel.inputBuffer2[sonarKernel.inputOffset2 + g] = sonarKernel.tempGoodPacketDataFor3dBottom[reverseProgress][g];
                                            }

                                            sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer2, sonarKernel.inputBuffer2.length, sonarKernel.inputBuffer2.length);
                                        }


                                    }
                                }



                                sonarKernel.clearInputBufferCounterAndIndex(true);
                            }


                        if (sonarKernel.currentPacketIndex == sonarKernel.expectedPacketIndex)
                        {
                            if (sonarKernel.currentBufferIndex == 0)
                            {
                                for (int i = 0; i < numberOfBytes; i++)   //if currentBufferIndex ==0 then only fiil inputBuffer 1
                                {
                                    // Copies only what fits in runningNumOfTransducers blocks;
                                    // extra bytes are dropped but still counted in
                                    // receivedByteCount.
                                    if (sonarKernel.inputOffset + i < (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2))) {
                                        sonarKernel.inputBuffer[sonarKernel.inputOffset + i] = buffer[i];
                                    }
                                }

                                if (sonarKernel.inputOffset + numberOfBytes < (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2)))
                                    sonarKernel.inputOffset += numberOfBytes;
                                else
                                    sonarKernel.inputOffset = (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2));

                                sonarKernel.receivedByteCount += numberOfBytes;

                                if(numberOfBytes > 24) {
                                    // Adds the channel byte plus one, so the channel sum later
                                    // shows which channel is missing.
                                    int packetChannelIndexCounterPositionIndex = buffer[24] + 1;
                                    sonarKernel.packetChannelIndexCounter += packetChannelIndexCounterPositionIndex;
                                }
                            }
                            else
                            {
                                for (int i = 0; i < numberOfBytes; i++)    //if currentBufferIndex ==1 then only fiil inputBuffer 2
                                {
                                    if (sonarKernel.inputOffset2 + i < (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2))) {
                                        sonarKernel.inputBuffer2[sonarKernel.inputOffset2 + i] = buffer[i];
                                    }
                                }

                                if (sonarKernel.inputOffset2 + numberOfBytes < (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2)))
                                    sonarKernel.inputOffset2 += numberOfBytes;
                                else
                                    sonarKernel.inputOffset2 = (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2));

                                sonarKernel.receivedByteCount2 += numberOfBytes;

                                if(numberOfBytes > 24) {
                                    int packetChannelIndexCounter2Position = buffer[24] + 1;
                                    sonarKernel.packetChannelIndexCounter2 += packetChannelIndexCounter2Position;
                                }
                            }
                        }
                        else//SKIP 1 CHANNEL:
                            {
                            // A packet whose index is at or below the expected one is stale and
                            // dropped, except expected 10 with packet 0.
                            if((sonarKernel.expectedPacketIndex != 10 || sonarKernel.currentPacketIndex != 0) && sonarKernel.currentPacketIndex <= sonarKernel.expectedPacketIndex) {
                                Log.e(TAG, "PING SKIPPED: expected Index: " + sonarKernel.expectedPacketIndex + "  currentIndex: " + sonarKernel.currentPacketIndex);

                                return;
                            }

                            //switching buffer: fill the buffer that is not the current one
                            if (sonarKernel.currentBufferIndex == 0) {
                                // A packet one index ahead belongs to the next scan, so it goes
                                // into the buffer that is not current.
                                for (int i = 0; i < numberOfBytes; i++)
                                {
                                    if (sonarKernel.inputOffset2 + i < (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2))) {
                                        sonarKernel.inputBuffer2[sonarKernel.inputOffset2 + i] = buffer[i];
                                    }
                                }

                                if (sonarKernel.inputOffset2 + numberOfBytes < (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2)))
                                    sonarKernel.inputOffset2 += numberOfBytes;
                                else
                                    sonarKernel.inputOffset2 = (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2));

                                sonarKernel.receivedByteCount2 += numberOfBytes;

                                if(numberOfBytes > 24) {
                                    int packetChannelIndexCounter2Position2 = buffer[24] + 1;
                                    sonarKernel.packetChannelIndexCounter2 += packetChannelIndexCounter2Position2;
                                }

                            } else {
                                for (int i = 0; i < numberOfBytes; i++)
                                {
                                    if (sonarKernel.inputOffset + i < (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2))) {
                                        sonarKernel.inputBuffer[sonarKernel.inputOffset + i] = buffer[i];
                                    }
                                }

                                if (sonarKernel.inputOffset + numberOfBytes < (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2)))
                                    sonarKernel.inputOffset += numberOfBytes;
                                else
                                    sonarKernel.inputOffset = (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2));

                                sonarKernel.receivedByteCount += numberOfBytes;

                                if(numberOfBytes > 24) {
                                    int packetChannelIndexCounterPositionIndex2 = buffer[24] + 1;
                                    sonarKernel.packetChannelIndexCounter += packetChannelIndexCounterPositionIndex2;
                                }
                            }

                            // The first early packet is only counted; the second means the current
                            // scan will not complete, so it is patched for 3D bottom where
                            // possible and then abandoned, making the other buffer current.
                            if(sonarKernel.countOfMissingPing < 1){
                                sonarKernel.countOfMissingPing += 1;
                            }else {
                                if (AppInstanceData.isBottomContourOn) {
                                    if (sonarKernel.currentBufferIndex == 0) {

                                        if(sonarKernel.packetChannelIndexCounter > 4){
                                            int reverseProgress = 9 - sonarKernel.packetChannelIndexCounter - 2;
                                            if(reverseProgress >= 0 && reverseProgress < 3){
                                                for(int g = 0; g < PACKET_SIZE+2; g++) {
                                                    sonarKernel.inputBuffer[sonarKernel.inputOffset + g] = sonarKernel.tempGoodPacketDataFor3dBottom[reverseProgress][g];
                                                }
                                            }
                                            sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer, sonarKernel.inputBuffer.length, sonarKernel.inputBuffer.length);

                                        }


                                    } else {

                                        if(sonarKernel.packetChannelIndexCounter2 > 4) {
                                            int reverseProgress = 9 - sonarKernel.packetChannelIndexCounter2 - 2;
                                            if(reverseProgress >= 0 && reverseProgress < 3) {
                                                for (int g = 0; g < PACKET_SIZE + 2; g++)
                                                    sonarKernel.inputBuffer2[sonarKernel.inputOffset2 + g] = sonarKernel.tempGoodPacketDataFor3dBottom[reverseProgress][g];
                                            }

                                            sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer2, sonarKernel.inputBuffer2.length, sonarKernel.inputBuffer2.length);
                                        }
                                    }
                                }

                                // Switches buffers and advances the expected index by one.
                                sonarKernel.clearInputBufferCounterAndIndex(false);
                            }
                        }

                        Log.d(TAG, "case receivedByteCount " + sonarKernel.receivedByteCount);
                        Log.d(TAG, "case receivedByteCount2 " + sonarKernel.receivedByteCount2);
                        {
                            // The end check looks at whichever buffer is current after any switch
                            // above.
                            if (sonarKernel.currentBufferIndex == 0)
                            {
                                sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer, sonarKernel.receivedByteCount, sonarKernel.inputOffset);
                            }
                            else
                                sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer2, sonarKernel.receivedByteCount2, sonarKernel.inputOffset2);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Receives WifiKernel events for the TCP path, appending read bytes to inputBuffer and
     * reacting to connection changes.
     */
    private static class SonarWifiMessageHandler extends Handler
    {
        private final WeakReference<SonarKernelV3> mSonarKernel;

        public SonarWifiMessageHandler(SonarKernelV3 sonarKernel){
            mSonarKernel = new WeakReference<>(sonarKernel);
        }

        /*
         * handle inbound messages
         */
        @Override
        public void handleMessage(Message message)
        {
            SonarKernelV3 sonarKernel = mSonarKernel.get();
            if(sonarKernel == null){
                return;
            }
            int i;
            byte[] readBuffer;

            switch (message.what)
            {
                case WifiKernel.WIFIMODE_READ: {
                    int numberOfBytes = message.arg1;
                    readBuffer = (byte[]) message.obj;

                    // 7-byte messages are not written to the input buffer
                    if(numberOfBytes == 7)
                        break;

                    // Bytes past numberOfTransducers blocks are not stored, while
                    // receivedByteCount still grows by the full read.
                    for (i = 0; i < numberOfBytes; i++)
                    {
                        if (sonarKernel.inputOffset + i < (sonarKernel.numberOfTransducers * (PACKET_SIZE + 2))) {
                            sonarKernel.inputBuffer[sonarKernel.inputOffset + i] = readBuffer[i];
                        }
                    }

                    if (sonarKernel.inputOffset + numberOfBytes < (sonarKernel.numberOfTransducers * (PACKET_SIZE + 2)))
                        sonarKernel.inputOffset += numberOfBytes;
                    else
                        sonarKernel.inputOffset = (sonarKernel.numberOfTransducers * (PACKET_SIZE + 2));

                    sonarKernel.receivedByteCount += numberOfBytes;

                    String data = "received bytes: " + sonarKernel.receivedByteCount;
                    Log.d(TAG, data);
                    sonarKernel.findFishActivity.updateDebuggingLogWindow(data);


                    sonarKernel.checkForEndOfWifiData();
                }
                break;

                case WifiKernel.WIFIMODE_FAILED: {
                    if (logDebugData) {
                        Log.d(TAG, "case WifiKernel.WIFIMODE_CONNECT_FAILED");
                    }

                    // Reconnects while fewer than 50 s have passed since timeoutStartDate,
                    // otherwise warns; with no start time the clock starts now, so that failure
                    // retries.
                    Date currentDate = new Date();
                    if (sonarKernel.timeoutStartDate != null) {
                        int timeDiff = NewCommonFunctions.getDifferenceInSecondsFromTwoDates(sonarKernel.timeoutStartDate, currentDate);
                        if (timeDiff < 50)
                            sonarKernel.attemptToReconnectWifi();
                        else
                            sonarKernel.warnForLostConnection();
                    } else {
                        sonarKernel.timeoutStartDate = new Date();
                        int timeDiff = NewCommonFunctions.getDifferenceInSecondsFromTwoDates(sonarKernel.timeoutStartDate, currentDate);
                        if (timeDiff < 50)
                            sonarKernel.attemptToReconnectWifi();
                        else
                            sonarKernel.warnForLostConnection();
                    }
                }
                break;

                case WifiKernel.WIFIMODE_CONNECTING: {
                    if (logDebugData) {
                        Log.d(TAG, "case WifiKernel.WIFIMODE_CONNECTING");
                    }
                }
                break;

                case WifiKernel.WIFIMODE_CONNECTED: {
                    if (logDebugData) {
                        Log.d(TAG, "case WifiKernel.WIFIMODE_CONNECTED");
                    }
                    sonarKernel.sonarWifiJustConnected();
                }
                break;

                case WifiKernel.WIFIMODE_DISCONNECTED: {
                    if (logDebugData) {
                        Log.d(TAG, "case WifiKernel.WIFIMODE_DISCONNECTED");
                    }
                    // Unless the user is leaving with back, bottom mapping pauses its counter and
                    // other modes toggle the sonar state.
                    sonarKernel.findFishActivity.isDisconnectedBefore = true;

                    if (!sonarKernel.findFishActivity.pressedBackButton) {
                        if (AppInstanceData.isBottomMappingOn) {
                            sonarKernel.findFishActivity.disableBottomMappingCounter(false);
                        } else {
                            sonarKernel.toggleSonar();
                        }
                    }

                }
                break;
            }

        }
    }

    /**
     * Receives BluetoothKernel events: reads are appended to inputBuffer and checked, a disconnect
     * starts a reconnect, and a failed connect retries for 50 s from timeoutStartDate before
     * warning.
     */
    private static class SonarMessageHandler extends Handler {

        private final WeakReference<SonarKernelV3> mSonarKernel;

        SonarMessageHandler(SonarKernelV3 sonarKernel){
            mSonarKernel = new WeakReference<>(sonarKernel);
        }

        /*
         * handle inbound messages
         */
        @Override
        public void handleMessage(Message message) {
            SonarKernelV3 sonarKernel = mSonarKernel.get();
            if(sonarKernel == null){
                return;
            }

            byte[] readBuffer;
            int numberOfBytes;
            int i;

            switch (message.what)
            {
                case BluetoothKernel.BTMSG_READ: {
                    // Any incoming data cancels a pending dataRecycler run.
                    sonarKernel.stopRecyclingData();
                    numberOfBytes = message.arg1;
                    readBuffer = (byte[]) message.obj;
                    Timber.d("handleMessage numberOfBytes %s",numberOfBytes);
                    for (i = 0; i < numberOfBytes; i++)
                    {
                        // Stores at most 2048 bytes per reply; receivedByteCount still counts
                        // everything, so a long reply reaches the 1026-or-more branch.
                        if (sonarKernel.inputOffset + i < 2048) {
                            sonarKernel.inputBuffer[sonarKernel.inputOffset + i] = readBuffer[i];
                        }
                    }

                    if (sonarKernel.inputOffset + numberOfBytes < 2048)
                        sonarKernel.inputOffset += numberOfBytes;
                    else
                        sonarKernel.inputOffset = 2048;

                    sonarKernel.receivedByteCount += numberOfBytes;
                    Timber.d("case BluetoothKernel.BTMSG_READ %s",sonarKernel.receivedByteCount);
                    sonarKernel.checkForEndOfData();
                }
                break;

                case BluetoothKernel.BTMODE_CONNECTED: {
                    if (logDebugData) {
                        Timber.d("case BluetoothKernel.BTMODE_CONNECTED");
                    }
                    sonarKernel.sonarJustConnected();
                }
                break;

                case BluetoothKernel.BTMODE_DISCONNECTED:
                    if (logDebugData)
                        Timber.d("case BluetoothKernel.BTMODE_DISCONNECTED");
                    sonarKernel.attemptToReconnect();
                    break;

                case BluetoothKernel.BTMODE_CONNECT_FAILED:
                    if (logDebugData)
                        Timber.d("case BluetoothKernel.BTMODE_CONNECT_FAILED");
                    Date currentDate = new Date();
                    // setupBluetoothKernel and attemptToReconnect both reset timeoutStartDate, so
                    // each restarts the 50 s window.
                    int timeDiff = NewCommonFunctions.getDifferenceInSecondsFromTwoDates(sonarKernel.timeoutStartDate, currentDate);
                    if (timeDiff < 50)
                        sonarKernel.attemptSonarConnection();
                    else
                        sonarKernel.warnForLostConnection();
                    break;
            }

        }
    }
}
