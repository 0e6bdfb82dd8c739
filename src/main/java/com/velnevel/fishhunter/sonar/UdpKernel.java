/*
 * Runs a UDP link to a sonar device through three cooperating threads. UdpThread receives
 * datagrams, parses each full 1026-byte ping into fields shared with the outer class, keeps short
 * depth and bottom histories, and forwards data to the activity and Handler. MonitorThread wakes
 * every 100 ms and runs a state machine over those fields. It compares each reported setting with
 * its requested value, queues text commands when they differ, and detects silence, reboot and
 * failure. SendThread takes one queued command every 50 ms and sends it as its own datagram to
 * port 2000 at sonarIp. connect() must run before any request* call, because those calls go to the
 * MonitorThread it creates. A stream is started with requestStreamSetup; frequency and mode are
 * confirmed first, then startStream moves the monitor from STREAM_STARTING into STREAM_ON or into
 * autoranging.
 */
package com.velnevel.fishhunter.sonar;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.sonarV2.SonarDepthFinderV2;
import com.velnevel.fishhunter.sonarV2.SonarFilterFunctions;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;

import timber.log.Timber;

/**
 * Its fields are written by UdpThread as pings arrive and read by MonitorThread on its 100 ms
 * tick; only the pause flags, the monitor mode change in setCurrentMonitorToStreamOn/stopStream
 * and the three lists guarded by their own monitors use synchronization.
 */
public class UdpKernel {
    public static final String TAG = "UdpKernel";
    public static final String THAD = "JordanMustFix";


    /**
     * Values held in MonitorThread.currentMonitorMode. STREAM_AUTORANGING_STARTING is also posted
     * to the Handler as a message code when autoranging begins from STREAM_STARTING.
     */
    private static final int STREAM_IDLE = 5000;
    private static final int STREAM_ON = 5001;
    private static final int STREAM_STARTING = 5002;
    private static final int STREAM_ENDING = 5003;

    private static final int STREAM_AUTORANGING_STARTING = 5007;
    private static final int STREAM_AUTORANGING_LOOP_THROUGH_STARTUP_RANGE = 5009;
    private static final int STREAM_AUTORANGING_CHECK_CURRENT_POSITION = 5010;

    /**
     * These three are monitor states too: SETTING_FREQUENCY and SETTING_MODE while UdpThread
     * treats 5-byte replies as status, STREAM_REBOOT while the monitor waits for pings after the
     * device is expected to restart.
     */
    private static final int SETTING_FREQUENCY = 5004;
    private static final int SETTING_MODE = 5005;
    private static final int STREAM_REBOOT = 5006;
    /**
     * Caps for the rolling lists: the current-depth list keeps at most the last 10 depths, each
     * bottom list the last 5 values; MAX_BOTTOM_ARRAY_SIZE is also the count adjustmentCount must
     * reach before the next automatic gain step.
     */
    private static final int MAX_CURRENT_DEPTH_ARRAY_SIZE = 10;
    private static final int MAX_BOTTOM_ARRAY_SIZE = 5;

    /**
     * Handler message carrying the string "20" when the ping reports 20 in its reboot byte, or
     * "60" when the monitor switches to STREAM_REBOOT.
     */
    public static final int SONAR_REBOOT_TIMESTAMP = 5101;

    /**
     * Minimum gap between "$R" bursts, compared against differences of
     * CommonFunctions.getUnixTimestamp(): CTX_TIMEOUT while streaming, CTX_REBOOT_TIMEOUT while in
     * STREAM_REBOOT.
     */
    private static final int CTX_TIMEOUT = 5000;
    private static final int CTX_REBOOT_TIMEOUT = 1000;
    public static final int START_INIT_AUTORANGING = 5100;

    /**
     * The autoranging loop counts distinct pings until the count exceeds this value, so each
     * position needs six new pings before its depth is checked; positions run from 0 up to
     * MAX_AUTORANGING_POSITION.
     */
    private static final int NUMBER_OF_AUTORANGING_READINGS = 5;
    private static final int MAX_AUTORANGING_POSITION = 5;


    /**
     * Stored in the static connectionState and posted to the Handler as message codes when the
     * socket opens, fails or is closed by disconnect().
     */
    public static final int UDP_DATAGRAMSOCKET_UNKNOWN = 0;
    public static final int UDP_DATAGRAMSOCKET_OPEN = 1;
    public static final int UDP_DATAGRAMSOCKET_CLOSED = 2;
    public static final int UDP_DATAGRAMSOCKET_FAILED = 3;

    /**
     * Handler message codes. UDP_DATAGRAMSOCKET_READ carries the byte count in arg1 and the
     * received byte array as obj; UDP_FUNCTION_FAILED carries a text reason; STUCK and SILENT are
     * posted by the monitor's silence checks.
     */
    public static final int UDP_FUNCTION_FAILED = 97;
    public static final int UDP_DATAGRAMSOCKET_READ = 14;
    public static final int UDP_DATAGRAMSOCKET_WRITE = 15;
    public static final int UDP_DATAGRAMSOCKET_STUCK = 98;
    public static final int UDP_DATAGRAMSOCKET_SILENT = 99;
    /**
     * Static, so every UdpKernel instance reads and overwrites the same state; constructors and
     * UdpThread write it through instance syntax.
     */
    private static int connectionState;

    /**
     * Set only when the activity's class is exactly FindFishV2Activity, since the check uses
     * equals on the class and not instanceof; the ip-only constructor leaves it null.
     */
    private FindFishV2Activity findFishActivity;
    /**
     * Each lock guards one thread's pause flag and its wait/notify: udpLock for UdpThread,
     * sendThreadLock for SendThread, monitorLock for MonitorThread, which also takes it when
     * changing the mode from outside its own loop.
     */
    private Object udpLock;
    private UdpKernel.UdpThread udpThread;
    private Object sendThreadLock;
    private UdpKernel.SendThread sendThread;
    /**
     * FIFO of command strings waiting for SendThread; every read and write goes through
     * updateCommandBuffer, which synchronizes on the list itself.
     */
    private ArrayList<String> sendCommandBuffer;
    private Object monitorLock;
    private UdpKernel.MonitorThread monitorThread;
    private Handler mHandler;
    private boolean mPaused;

    /**
     * Time of the last full-size ping, set by UdpThread; startStream resets it to 0, and the
     * silence checks skip their test while it is 0.
     */
    private double lastPingTimestamp;

    /**
     * Latest values decoded from pings or status replies. -1 means not reported since the last
     * reset in startStream, setupFrequency or setupMode, and every monitor comparison skips a -1
     * value.
     */
    private int sonarRangeInt;
    private int sonarPulsewidthInt;
    private int sonarGainInt;
    private int sonarTvgInt;
    private int sonarChannelInt;
    private int sonarModeInt;
    private int sonarFrequencyInt;

    private int numberOfPingsReceived;
    /**
     * Raw byte 19 of each processed ping; STREAM_ON multiplies it by 1000 to get the allowed gap
     * since the last ping before switching to STREAM_REBOOT.
     */
    private int sonarSecondsBeforeReboot;
    private String sonarIp = "";

    /**
     * Last depth and time recorded for each range, indexed by range value 0 to 7, with range 11
     * stored in slot 6 and range 14 in slot 7; -1 means never recorded.
     * checkDepthForRangeAdjustmentV2 reads them before stepping down.
     */
    private float [] sonarDepthHistoryArray = {-1,-1,-1,-1,-1,-1,-1,-1};
    private double[] sonarDepthHistoryTimingArray = {-1,-1,-1,-1,-1,-1,-1,-1};
    private int numOfTransducers;
    /**
     * Created by each UdpThread constructor and cleared by UdpThread.cancel; ping handling creates
     * a temporary finder when it is null, so a ping is never skipped for that reason.
     */
    private SonarDepthFinderV2 autorangingDepthFinder;
    /**
     * Last up to 10 depths in meters, read and written only through updateCurrentDepthArray.
     */
    private ArrayList<Float> currentAutorangingDepthArray;
    private double autorangingLastPingTimestamp;
    /**
     * Counts zero-depth checks made while already on range 4; reaching 30 sets
     * mustReintializeAutoranging so the next STREAM_ON tick restarts autoranging.
     */
    private int zeroDepthCounter = 0;
    private double currentAutorangingPingTimestamp;
    /**
     * Autoranging copies of the reported range, pulsewidth and gain.
     * setAutorangingParametersForPosition sets them to -1 after queuing a new position, and the
     * next ping overwrites them, so the loop only judges values reported after the request.
     */
    private int autorangingSonarRangeInt;
    private int autorangingSonarPulsewidthInt;
    private int autorangingSonarGainInt;
    private int autorangingRangeInequalityCount;
    private int autorangingPulsewidthInequalityCount;
    private int autorangingGainInequalityCount;
    /**
     * didSet* become true once a ping matches the requested value; readyForReadings is their
     * conjunction and gates the reading count for the current position.
     */
    private boolean didSetAutorangingRange;
    private boolean didSetAutorangingPulsewidth;
    private boolean didSetAutorangingGain;
    private int requestedAutorangingRange;
    private int requestedAutorangingPulsewidth;
    private int requestedAutorangingGain;
    private boolean readyForReadings;
    private int currentNumberOfAutorangingReadings;
    private boolean mustReintializeAutoranging;
    private int currentAutorangingPosition;
    private double afterRebootTimestamp;
    private int currentAutorangingPositionSilenceCount;

    /**
     * Last up to 5 bottom window sizes and bottom intensities from the depth finder; their trimmed
     * means drive checkForGainAdjustment.
     */
    private ArrayList<Integer> sonarBottomLast3WindowSize;
    private ArrayList<Integer> sonarBottomLast3MaxIntensity;

    /**
     * Accepted ranges for outgoing commands: range 0 to 5 (plus 11 and 14 handled specially),
     * pulsewidth and gain 1 to 15, TVG 0 to 15.
     */
    private static int FH50_MAX_PULSEWIDTH_INT = 15;
    private static int FH50_MAX_GAIN_INT = 15;
    private static int FH50_MAX_RANGE_INT = 5;

    /**
     * Debounce state for automatic range changes: expectedRangeToGo is the target being voted for
     * and rangeChangeCounter how many votes it has; ten votes commit it.
     */
    private int rangeChangeCounter = 1;
    private int expectedRangeToGo = 0;
    /**
     * Recomputed on every STREAM_ON tick; depth-based range and power adjustment only runs while
     * it is true.
     */
    private boolean isChannelCorrect = true;

    /**
     * rangeChanged is 3 after any range command is queued, 1 or 2 after an automatic step up or
     * down, and 0 once power settings match again. adjustmentCount starts at -1 so the first gain
     * check runs at once; later it counts matching ticks before the next check.
     */
    private int rangeChanged = 0;
    private boolean lastRangeChangedUp = false;
    private int adjustmentCount = -1;

    /**
     * When true, each processed ping also sets sonarFrequencyInt from byte 7; nothing shown here
     * sets it.
     */
    private boolean isLatestFirmwareVersion = false;

    /**
     * True only when a UdpThread object exists and the shared state is OPEN, which the UdpThread
     * constructor sets only when its socket was created.
     */
    public boolean checkIfConnected() {
        if (udpThread != null &&
                connectionState == UDP_DATAGRAMSOCKET_OPEN) {
            return true;
        } else {
            return false;
        }
    }

    public boolean checkIfPaused() {
        return mPaused;
    }

    public static int getConnectionState() {
        return connectionState;
    }


    /**
     * Replaces the queue with five "$P" commands, starts a fresh SendThread and blocks the caller
     * until the queue is empty. At one command per 50 ms this takes about 250 ms. It then stops
     * the sender and marks the state CLOSED without posting a Handler message; UdpThread and
     * MonitorThread are left running.
     */
    public void sendRebootCommandAndDisconnect(){
        sendRebootCommand(5);

        if (sendThread != null) {
            sendThread.cancel();
            sendThread = null;
        }

        sendThread = new SendThread();
        sendThread.start();

        // Empty until SendThread has taken every entry. The last "$P" is removed before it is
        // sent, but cancel only clears the loop flag, so that send still completes.
        while (sendCommandBuffer.size() > 0) {

        }

        if (sendThread != null) {
            sendThread.cancel();
            sendThread = null;
        }
        connectionState = UDP_DATAGRAMSOCKET_CLOSED;
    }

    /**
     * Queues the delay command five times; delayType 1 to 4 selects "$O1" to "$O4" and any other
     * value gives "$O0".
     */
    public void sendDelayCommmand(int delayType) {
        sendT1DelayCommand(delayType, 5);
    }

    /**
     * Needs the activity and handler because ping handling and the monitor call the activity's UI
     * methods and post to the Handler. The three lock objects must exist before connect() starts
     * any thread.
     */
    public UdpKernel(Activity activity, Handler handler, String ip) {
        if (activity.getClass().equals(FindFishV2Activity.class)) {
            findFishActivity = (FindFishV2Activity)activity;
        }
        mHandler = handler;
        // Resets the static state shared by all instances, not just this one.
        this.connectionState = UDP_DATAGRAMSOCKET_UNKNOWN;

        this.udpLock = new Object();
        this.monitorLock = new Object();
        this.sendThreadLock = new Object();

        sonarIp = ip;
        numOfTransducers = findFishActivity.numOfTransducers;

        sendCommandBuffer = new ArrayList<String>();
        currentAutorangingDepthArray = new ArrayList<>();

        sonarBottomLast3WindowSize = new ArrayList<>();
        sonarBottomLast3MaxIntensity = new ArrayList<>();
    }

    /**
     * Prepares only what command queuing and SendThread use: the send lock, the buffer and the
     * target address.
     */
    public UdpKernel(String ip) {
        this.sendThreadLock = new Object();

        sonarIp = ip;

        sendCommandBuffer = new ArrayList<String>();
    }

    /**
     * Tears down any open link first, which also posts CLOSED. It then creates threads in the
     * order receiver, monitor, sender. The UdpThread constructor opens the socket on the caller's
     * thread and posts OPEN or FAILED before run() starts. Afterwards the request* methods can
     * reach the new MonitorThread, whose state starts at STREAM_IDLE with default requests.
     */
    public void connect(int port) {
        if (this.connectionState == UDP_DATAGRAMSOCKET_OPEN) {
            disconnect();
        }
        if (udpThread != null) {
            udpThread.cancel();
            udpThread = null;
        }

        udpThread = new UdpKernel.UdpThread(port);
        udpThread.start();

        if (monitorThread != null) {
            monitorThread.cancel();
            monitorThread = null;
        }
        monitorThread = new UdpKernel.MonitorThread();
        monitorThread.start();

        if (sendThread != null) {
            sendThread.cancel();
            sendThread = null;
        }
        sendThread = new SendThread();
        sendThread.start();
    }

    /**
     * Each cancel only stops its loop at its next check; UdpThread.cancel also closes the socket
     * so a blocked receive ends. State becomes CLOSED and the Handler is told.
     */
    public void disconnect() {
        if (udpThread != null) {
            udpThread.cancel();
            udpThread = null;
        }

        if (monitorThread != null) {
            monitorThread.cancel();
            monitorThread = null;
        }

        if (sendThread != null) {
            sendThread.cancel();
            sendThread = null;
        }

        this.connectionState = UDP_DATAGRAMSOCKET_CLOSED;
        mHandler.obtainMessage(UDP_DATAGRAMSOCKET_CLOSED).sendToTarget();
    }

    /**
     * Replaces the receiver and sender but keeps the MonitorThread, so its mode, requested values
     * and counters carry over to the new socket.
     */
    public void restartSocketsThreads(int port) {
        if (udpThread != null) {
            udpThread.cancel();
            udpThread = null;
        }

        udpThread = new UdpKernel.UdpThread(port);
        udpThread.start();

        if (sendThread != null) {
            sendThread.cancel();
            sendThread = null;
        }

        sendThread = new SendThread();
        sendThread.start();
    }

    /**
     * Each thread blocks at the top of its next loop pass. A UdpThread already waiting in receive
     * stays there until a datagram arrives, then blocks on the next pass.
     */
    public void pause() {
        this.mPaused = true;
        if (this.udpThread != null) {
            this.udpThread.onPause();
        }
        if (this.monitorThread != null) {
            this.monitorThread.onPause();
        }
        if (this.sendThread != null) {
            this.sendThread.onPause();
        }
    }

    /**
     * Clears the flags and wakes each thread through notifyAll on its lock.
     */
    public void resume() {
        this.mPaused = false;
        if (this.udpThread != null) {
            this.udpThread.onResume();
        }
        if (this.monitorThread != null) {
            this.monitorThread.onResume();
        }
        if (this.sendThread != null) {
            this.sendThread.onResume();
        }
    }

    /**
     * With useWhichArray 1 it returns the trimmed mean intensity without changing the list; any
     * other value appends maxIntense, dropping the oldest when 5 are held, and returns 0. An empty
     * list yields 0. Example: [200, 250, 240, 230] totals 920, dropping max 250 and min 200 leaves
     * 470 over 2 entries, so 235.
     */
    private int updateMaxIntensityArray(int maxIntense, int useWhichArray) {
        int returnedValue = 0;
        int currentSize = this.sonarBottomLast3MaxIntensity.size();
        int whichToUse = useWhichArray;

        synchronized (this.sonarBottomLast3MaxIntensity) {
            if (whichToUse == 1) {
                if (currentSize > 0) {
                    int totalIntensity = 0;
                    int maxIntensity = -1;
                    int minIntensity = -1;
                    for (int i=0;i<currentSize;i++) {
                        int eachIntensity = this.sonarBottomLast3MaxIntensity.get(i);
                        totalIntensity = totalIntensity + eachIntensity;

                        // Both bounds start at -1, so the first element sets max and min together
                        // and later elements only widen them.
                        if (maxIntensity == -1 && minIntensity == -1) {
                            maxIntensity = eachIntensity;
                            minIntensity = eachIntensity;
                        } else {
                            if (eachIntensity > maxIntensity) {
                                maxIntensity = eachIntensity;
                            }
                            if (eachIntensity < minIntensity) {
                                minIntensity = eachIntensity;
                            }
                        }
                    }

                    // Up to 3 entries use a plain integer mean, e.g. [241, 242] gives 241; from 4
                    // entries on one largest and one smallest are removed before dividing.
                    if (currentSize <= 3) {
                        returnedValue = totalIntensity / currentSize;
                    } else {
                        currentSize = currentSize - 2;
                        totalIntensity = totalIntensity - maxIntensity - minIntensity;
                        returnedValue = totalIntensity / (currentSize);
                    }
                }
            } else {
                if (currentSize >= MAX_BOTTOM_ARRAY_SIZE) {
                    this.sonarBottomLast3MaxIntensity.remove(0);
                }
                this.sonarBottomLast3MaxIntensity.add(maxIntense);
            }
        }

        return returnedValue;
    }


    /**
     * Same read/append scheme as updateMaxIntensityArray, for bottom window sizes. Example read:
     * [30, 50, 45, 120, 40] totals 285; removing 120 and 30 leaves 135 over 3 entries, so 45.
     */
    private int updateWindowSizeArray(int windowSize, int useWhichArray) {
        int returnedValue = 0;
        int currentSize = this.sonarBottomLast3WindowSize.size();
        int whichToUse = useWhichArray;

        synchronized (this.sonarBottomLast3WindowSize) {
            if (whichToUse == 1) {
                if (currentSize > 0) {
                    int totalWindow = 0;
                    int maxSize = -1;
                    int minSize = -1;
                    for (int i=0;i<currentSize;i++) {
                        int eachSize = this.sonarBottomLast3WindowSize.get(i);
                        totalWindow = totalWindow + eachSize;

                        if (maxSize == -1 && minSize == -1) {
                            maxSize = eachSize;
                            minSize = eachSize;
                        } else {
                            if (eachSize > maxSize) {
                                maxSize = eachSize;
                            }
                            if (eachSize < minSize) {
                                minSize = eachSize;
                            }
                        }

                    }

                    if (currentSize <= 3) {
                        returnedValue = totalWindow / currentSize;
                    } else {
                        currentSize = currentSize - 2;
                        totalWindow = totalWindow - maxSize - minSize;
                        returnedValue = totalWindow / (currentSize );
                    }
                }

            } else {
                if (currentSize >= MAX_BOTTOM_ARRAY_SIZE) {
                    this.sonarBottomLast3WindowSize.remove(0);
                }
                this.sonarBottomLast3WindowSize.add(windowSize);
            }
        }

        return returnedValue;
    }


    /**
     * Mode 1 returns the newest depth, mode 2 falls back to an average when the newest is 0, and
     * any other mode appends currentDepth, dropping the oldest once 10 are held. Reads on an empty
     * list return 0.
     */
    private float updateCurrentDepthArray (float currentDepth, int useWhichArray) {
        float returnedValue = 0;
        int currentSize = this.currentAutorangingDepthArray.size();
        int whichToUse = useWhichArray;

        synchronized (this.currentAutorangingDepthArray) {
            if (whichToUse == 1) {
                // Get most recent depth when whichToUse = 1
                if (currentSize > 0) {
                    returnedValue = this.currentAutorangingDepthArray.get(currentSize-1);
                }
            } else if (whichToUse == 2) {
                // Most recent depth, or the average of all valid (non-zero) depths when it is zero
                float previousDepth = 0;
                if (currentSize > 0) {
                    previousDepth = this.currentAutorangingDepthArray.get(currentSize-1);
                }

                // Example for mode 2: [5.0, 6.0, 0.0] has newest 0, so the positive entries 5.0
                // and 6.0 average to 5.5; if none is positive the result stays 0.
                if (previousDepth == 0) {
                    float totalDepth = 0f;
                    int validDepthCount = 0;
                    float averageDepth = 0f;

                    for (int i=0;i<currentSize;i++) {
                        if (this.currentAutorangingDepthArray.get(i) > 0) {
                            totalDepth = totalDepth + this.currentAutorangingDepthArray.get(i);
                            validDepthCount = validDepthCount + 1;
                        }
                    }
                    if (validDepthCount > 0) {
                        averageDepth = totalDepth / validDepthCount;
                    }
                    returnedValue = averageDepth;
                } else {
                    returnedValue = previousDepth;
                }
            } else {
                if (currentSize >= MAX_CURRENT_DEPTH_ARRAY_SIZE) {
                    this.currentAutorangingDepthArray.remove(0);
                }
                this.currentAutorangingDepthArray.add(currentDepth);
            }

        }

        return returnedValue;
    }

    /**
     * Sends at most one queued command per 50 ms pass, about 20 per second, so a burst queued five
     * times takes about 250 ms to leave. Each send opens a new socket on a system-chosen port and
     * closes it afterwards.
     */
    public class SendThread extends Thread {
        private boolean sendThreadPaused = false;
        private boolean sendThreadRun = true;

        @Override
        public void run() {

            while (this.sendThreadRun) {
                synchronized(sendThreadLock) {
                    // Checked under the lock so a pause set before the wait cannot be missed;
                    // onResume clears the flag and notifies under the same lock.
                    while (this.sendThreadPaused) {
                        try {
                            sendThreadLock.wait();
                        } catch (InterruptedException e) {}
                    }
                }

                // Takes the head of the queue; updateCommandBuffer returns null when the queue is
                // empty, and the check below skips both null and empty strings.
                String commandToSent = updateCommandBuffer("", 1, 1);
                if (CommonFunctions.checkForNonEmptyAndNonNullString(commandToSent)) {
                    final int portNumber = 2000;

                    DatagramSocket sendSocket = null;
                    try {
                        sendSocket = new DatagramSocket();
                        InetAddress sendAddr = InetAddress.getByName(sonarIp);
                        // A carriage return ends every command. The packet length is the string's
                        // char count, which equals its byte count for the ASCII commands built in
                        // this class.
                        String sendStr = commandToSent +"\r";
                        DatagramPacket sendPacket = new DatagramPacket(sendStr.getBytes(), sendStr.length(), sendAddr, portNumber);
                        sendSocket.send(sendPacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (sendSocket != null) {
                            sendSocket.close();
                        }
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {

                }
            }
        }

        public void onPause() {
            synchronized(sendThreadLock) {
                this.sendThreadPaused = true;
            }
        }

        public void onResume() {
            synchronized(sendThreadLock) {
                this.sendThreadPaused = false;
                sendThreadLock.notifyAll();
                Log.d(TAG, "SendThread RESUMED");
            }
        }

        /**
         * Only clears the run flag; the loop ends after its current send and sleep.
         */
        public void cancel() {
            try {
                this.sendThreadRun = false;
                Log.d(TAG, "SendThread CLOSED");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "SendThread datagramSocket.close failed");
            }
        }
    }

    /**
     * getOrPlace selects the operation: 1 pops and returns the head (null when empty), 2 clears
     * the queue and adds numberOfTimes copies, 3 removes every queued "$R" and then adds copies,
     * any other value appends copies. All placing modes return null. Example for 3: ["$R", "$R",
     * "$X1"] plus "$X2" becomes ["$X1", "$X2"].
     */
    private String updateCommandBuffer(String commandString, int getOrPlace, int numberOfTimes) {
        synchronized (this.sendCommandBuffer) {
            if (getOrPlace == 1) {
                // it's get
                String returnThis = "";
                if (sendCommandBuffer.size() > 0) {
                    returnThis = sendCommandBuffer.get(0);
                    sendCommandBuffer.remove(0);
                    return returnThis;
                }
            } else if (getOrPlace == 2) {
                // Erase previous commands and enter new command
                sendCommandBuffer.clear();
                for (int i = 0; i < numberOfTimes; i++) {
                    sendCommandBuffer.add(commandString);
                }
            }
            else if (getOrPlace == 3) {
                // Erase $R commands and enter new command
                if (sendCommandBuffer.size() > 0) {
                    // List.remove(Object) deletes one matching entry and returns true while any
                    // remain, so the empty loop runs until no "$R" is left.
                    while(sendCommandBuffer.remove("$R")) {

                    }
                }
                for (int i = 0; i < numberOfTimes; i++) {
                    sendCommandBuffer.add(commandString);
                }
            } else {
                for (int i = 0; i < numberOfTimes; i++) {
                    sendCommandBuffer.add(commandString);
                }
            }
            return null;
        }
    }

    /**
     * Appends the "$R" command without clearing the queue.
     */
    private void sendCtxCommand(int numberOfTimes) {
        if (numberOfTimes > 0) {
            updateCommandBuffer("$R", 0, numberOfTimes);
        }
    }

    /**
     * Replaces the whole queue with "$T", so any pending setting commands are dropped while a
     * stream is ending.
     */
    private void sendEtxCommand(int numberOfTimes) {
        if (numberOfTimes > 0) {
            updateCommandBuffer("$T", 2, numberOfTimes);
        }
        // $T
    }

    /**
     * freq 1 gives "$N2", 2 gives "$N3", any other value "$N1"; STREAM_ON passes
     * requestedFrequency, which setupStream sets to 0 or 1.
     */
    private void sendEcholessFrequencyCommand(int freq, int numberOfTimes) {
        // Echoless Frequency
        // $N
        String frequencyCommand = "$N1";

        if (freq == 1){
            frequencyCommand = "$N2";
        } else if (freq == 2){
            frequencyCommand = "$N3";
        }
        if (numberOfTimes > 0) {
            updateCommandBuffer(frequencyCommand, 0, numberOfTimes);
        }
    }

    /**
     * isHi selects "$U2", otherwise "$U1"; SETTING_FREQUENCY repeats this once per tick until a
     * "#U" reply arrives.
     */
    private void sendFrequencyCommand(boolean isHi, int numberOfTimes) {
        // Regular Frequency
        // isHi -> $U2, otherwise $U1

        String frequencyCommand = "$U1";
        if (isHi){
            frequencyCommand = "$U2";
        } else {
            frequencyCommand = "$U1";
        }
        if (numberOfTimes > 0) {
            updateCommandBuffer(frequencyCommand, 0, numberOfTimes);
        }
    }

    /**
     * Only modes 1, 3 and 5 have their own command; any other mode falls back to "$W1".
     */
    private void sendEcholessModeCommand(int mode, int numberOfTimes) {
        // Echoless Mode
        // $W
        String modeCommand = "$W1";
        if (mode == 1){
            modeCommand = "$W1";
        } else if (mode == 3){
            modeCommand = "$W3";
        } else if (mode == 5){
            modeCommand = "$W5";
        }
        if (numberOfTimes > 0) {
            updateCommandBuffer(modeCommand, 0, numberOfTimes);
        }
    }

    /**
     * Same mapping as sendEcholessModeCommand with "$V"; SETTING_MODE repeats it until a "#V"
     * reply sets sonarModeInt.
     */
    private void sendModeCommand(int mode, int numberOfTimes) {
        // Regular Mode
        // $V

        String modeCommand = "$V1";
        if (mode == 1){
            modeCommand = "$V1";
        } else if (mode == 3){
            modeCommand = "$V3";
        } else if (mode == 5){
            modeCommand = "$V5";
        }
        if (numberOfTimes > 0) {
            updateCommandBuffer(modeCommand, 0, numberOfTimes);
        }
    }

    /**
     * Ranges 0 to 5 become "$X" plus the digit, e.g. 4 gives "$X4"; 11 becomes "$XB" and 14 "$XE";
     * anything else is ignored without touching rangeChanged. Valid ranges set rangeChanged to 3
     * even when numberOfTimes is 0, and the command uses mode 3, so queued "$R" entries are
     * discarded.
     */
    private void sendRangeCommand(int range, int numberOfTimes) {
        if ((range >= 0 && range <= FH50_MAX_RANGE_INT) || range == 11 || range == 14) {
            rangeChanged = 3;
            String requestCommand= "$X"+range;
            if (range == 11) {
                requestCommand = "$XB";
            } else if (range == 14) {
                requestCommand = "$XE";
            }
            if (numberOfTimes > 0) {
                updateCommandBuffer(requestCommand, 3, numberOfTimes);
            }
        }
    }

    /**
     * Accepts 1 to 15 only; NewCommonFunctions.getPulsewidthAndGainLetter turns the value into the
     * letter sent after "$Y". Like range commands it uses mode 3, clearing queued "$R" entries.
     */
    private void sendPulsewidthCommand(int pulsewidth, int numberOfTimes) {
        if (pulsewidth > 0 && pulsewidth <= FH50_MAX_PULSEWIDTH_INT) {
            String letter = NewCommonFunctions.getPulsewidthAndGainLetter(pulsewidth);
            String requestCommand= "$Y"+letter;
            if (numberOfTimes > 0) {
                updateCommandBuffer(requestCommand, 3, numberOfTimes);
            }
        }
    }

    /**
     * Accepts 1 to 15 and uses the same letter mapping as pulsewidth, after "$Z"; this one appends
     * without clearing anything.
     */
    private void sendGainCommand(int gain, int numberOfTimes) {
        if (gain > 0 && gain <= FH50_MAX_GAIN_INT) {
            String letter = NewCommonFunctions.getPulsewidthAndGainLetter(gain);
            String requestCommand = "$Z"+letter;
            if (numberOfTimes > 0) {
                updateCommandBuffer(requestCommand, 0, numberOfTimes);
            }
        }
    }

    /**
     * Accepts 0 to 15, bounded by the gain maximum, and sends "$Q" plus the letter from
     * NewCommonFunctions.getTvgLetter.
     */
    private void sendTvgCommand(int tvg, int numberOfTimes) {
        if (tvg >= 0 && tvg <= FH50_MAX_GAIN_INT) {
            String letter = NewCommonFunctions.getTvgLetter(tvg);
            String requestCommand= "$Q"+letter;
            if (numberOfTimes > 0) {
                updateCommandBuffer(requestCommand, 0, numberOfTimes);
            }
        }
    }

    /**
     * Turns the 0-based transducer index into a 1-based digit, so indices 0 to 4 send "$S1" to
     * "$S5"; others are ignored.
     */
    private void sendChannelCommand(int transducer, int numberOfTimes) {
        if (transducer >= 0 && transducer<= 4) {
            String requestCommand = "$S"+(transducer+1);
            if (numberOfTimes > 0) {
                updateCommandBuffer(requestCommand, 0, numberOfTimes);
            }
        }
    }

    /**
     * Replaces the queue with "$P" so nothing queued earlier is sent ahead of it.
     */
    private void sendRebootCommand(int numberOfTimes) {
        // Reboot
        // $P
        if (numberOfTimes > 0) {
            updateCommandBuffer("$P", 2, numberOfTimes);
        }
    }

    private void sendT1DelayCommand(int delayType, int numberOfTimes) {
        // $O
        String delayCommand = "$O0";
        if (delayType == 1){
            delayCommand = "$O1";
        } else if (delayType == 2){
            delayCommand = "$O2";
        } else if (delayType == 3){
            delayCommand = "$O3";
        } else if (delayType == 4){
            delayCommand = "$O4";
        }
        if (numberOfTimes > 0) {
            updateCommandBuffer(delayCommand, 0, numberOfTimes);
        }
    }

    /**
     * Owns the receiving socket. Every datagram is handled on this thread, which writes the outer
     * class's sonar fields, the depth and bottom lists and the depth history.
     */
    public class UdpThread extends Thread {
        private boolean udpThreadPaused;
        private boolean udpThreadRun;
        private DatagramSocket datagramSocket;
        /**
         * A full ping is exactly 1026 bytes; shorter datagrams are only read as 5-byte status
         * replies during SETTING_FREQUENCY and SETTING_MODE.
         */
        private byte[] datagramBuffer = new byte[1026];
        private DatagramPacket datagramPacket;

        /**
         * Runs on the caller's thread. It binds the socket to the given local port on every local
         * address and replaces the shared depth finder. On failure udpThreadRun stays false, so
         * run() exits at once, and FAILED is posted.
         */
        public UdpThread(int port) {
            autorangingDepthFinder = new SonarDepthFinderV2();

            this.udpThreadPaused = false;
            try {
                this.datagramPacket = new DatagramPacket(this.datagramBuffer, this.datagramBuffer.length);
                Log.d(TAG, "port " + port);
                this.datagramSocket = new DatagramSocket(port);
                UdpKernel.this.connectionState = UDP_DATAGRAMSOCKET_OPEN;
                this.udpThreadRun = true;
                Log.d(TAG, "Creating UDP DatagramSocket......");
                mHandler.obtainMessage(UDP_DATAGRAMSOCKET_OPEN).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Creating UDP DatagramSocket FAILED......");
                UdpKernel.this.connectionState = UDP_DATAGRAMSOCKET_FAILED;
                this.udpThreadRun = false;
                e.printStackTrace();
                mHandler.obtainMessage(UDP_DATAGRAMSOCKET_FAILED).sendToTarget();
            }

        }

        /**
         * Same as the port-only constructor, but binds to the given local address and also resets
         * the ping count.
         */
        public UdpThread(String addressString, int port) {

            this.udpThreadPaused = false;
            try {
                numberOfPingsReceived = 0;
                this.datagramPacket = new DatagramPacket(this.datagramBuffer, this.datagramBuffer.length);
                InetAddress sonarAddr = InetAddress.getByName(addressString);
                Log.d(TAG, "sonarIp " + addressString);
                Log.d(TAG, "port " + port);
                Log.d(TAG, "sonarAddr " + sonarAddr.toString());
                this.datagramSocket = new DatagramSocket(port, sonarAddr);
                UdpKernel.this.connectionState = UDP_DATAGRAMSOCKET_OPEN;
                this.udpThreadRun = true;
                Log.d(TAG, "Creating UDP DatagramSocket......");
                mHandler.obtainMessage(UDP_DATAGRAMSOCKET_OPEN).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Creating UDP DatagramSocket FAILED......");
                UdpKernel.this.connectionState = UDP_DATAGRAMSOCKET_FAILED;
                this.udpThreadRun = false;
                e.printStackTrace();
                mHandler.obtainMessage(UDP_DATAGRAMSOCKET_FAILED).sendToTarget();
            }

        }

        /**
         * Looper.prepare gives the thread its own Looper; the loop itself never calls Looper.loop.
         */
        public void run() {
            Looper.prepare();

            while(this.udpThreadRun) {
                synchronized(UdpKernel.this.udpLock) {
                    while (this.udpThreadPaused) {
                        try {
                            Log.d(TAG, "UdpThread PAUSED");
                            UdpKernel.this.udpLock.wait();
                        } catch (InterruptedException e) {}
                    }
                }

                try {
                    // A new array for each receive keeps the array already posted to the Handler
                    // with UDP_DATAGRAMSOCKET_READ from being overwritten by the next datagram.
                    datagramBuffer = new byte[1026];
                    this.datagramPacket = new DatagramPacket(datagramBuffer, datagramBuffer.length);
                    UdpKernel.this.findFishActivity.updateDebuggingLogWindow("Wait : " + numberOfPingsReceived + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                    datagramPacket.setLength(datagramBuffer.length);
                    // Blocks until a datagram arrives. Closing the socket in cancel makes this
                    // throw, the catch below logs it, and the loop then sees udpThreadRun is false
                    // and exits.
                    this.datagramSocket.receive(this.datagramPacket);
                    // Read once so this datagram is judged against one MonitorThread, even if
                    // connect replaces the field meanwhile.
                    MonitorThread monitorThread = UdpKernel.this.monitorThread;

                    int numberOfBytes = datagramPacket.getLength();
                    Log.d(TAG, "numberOfBytes " + numberOfBytes);

                    // While frequency or mode is being set, only 5-byte framed replies are parsed
                    // and full pings are dropped; with no MonitorThread every datagram is ignored.
                    if (monitorThread != null &&
                            monitorThread.getCurrentMonitorMode() == SETTING_FREQUENCY) {
                        // A valid reply starts with 0xFF and ends with 0xFE, with "#U" and one
                        // digit between. Example: digit 2 gives freqInt 2 and sonarFrequencyInt 1.
                        // Leaving -1 is what lets SETTING_FREQUENCY move on to setupMode.
                        if (datagramPacket.getLength() == 5 && checkForValidStartAndEnd(datagramBuffer, datagramPacket.getLength())) {
                            String frequStatusString = new String(datagramBuffer);
                            if (frequStatusString.substring(1,3).equals("#U")) {
                                int freqInt = Integer.parseInt(frequStatusString.substring(3,4));
                                sonarFrequencyInt = freqInt - 1;
                                Log.d(TAG, "FREQ SET TO " + frequStatusString.substring(0,5) + " where freqInt = " + freqInt);
                                UdpKernel.this.findFishActivity.updateDebuggingLogWindow("FREQ_SET " + sonarFrequencyInt + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            }
                        }
                    } else if (monitorThread != null &&
                            monitorThread.getCurrentMonitorMode() == SETTING_MODE) {
                        if (datagramPacket.getLength() == 5 && checkForValidStartAndEnd(datagramBuffer, datagramPacket.getLength())) {
                            String modeStatusString = new String(datagramBuffer);
                            // The mode digit is stored unchanged, e.g. 3 stays 3. A value other
                            // than -1 lets SETTING_MODE start the stream on its next tick.
                            if (modeStatusString.substring(1,3).equals("#V")) {
                                int modeInt = Integer.parseInt(modeStatusString.substring(3,4));
                                sonarModeInt = modeInt;
                                Log.d(TAG, "MODE SET TO " + modeStatusString.substring(0,5));
                                UdpKernel.this.findFishActivity.updateDebuggingLogWindow("MODE_SET " + sonarModeInt + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            }
                        }
                    } else if (monitorThread != null) {
                        // Only full-size datagrams count as pings; anything else is logged as
                        // thrown away.
                        if (numberOfBytes == 1026) {
                            // A full-size ping moves an idle or rebooting monitor to STREAM_ON.
                            // Other states keep their own transitions.
                            if (monitorThread.getCurrentMonitorMode() != STREAM_ENDING) {
                                monitorThread.setCurrentMonitorToStreamOn();
                            }
                            UdpKernel.this.lastPingTimestamp = CommonFunctions.getUnixTimestamp();

                            numberOfPingsReceived++;

                            // Byte 3 is both the mode and the transducer count; byte 24 is the
                            // 1-based channel.
                            UdpKernel.this.sonarModeInt = datagramBuffer[3] & 0xFF;
                            UdpKernel.this.numOfTransducers = UdpKernel.this.sonarModeInt;
                            int channelByte = datagramBuffer[24] & 0xFF;

                            Timber.d("channel returned: %s", channelByte);

                            // With more than one transducer, only pings from channel index 0
                            // update settings, depth, history and the UI; pings from other
                            // channels reach only the log line and the optional Handler forward
                            // below.
                            if (UdpKernel.this.sonarModeInt > 1) {
                                UdpKernel.this.sonarChannelInt = getTransducerIndex(channelByte, false);
                                if (UdpKernel.this.sonarChannelInt == 0) {
                                    // Only for transducer index 0
                                    UdpKernel.this.sonarSecondsBeforeReboot = datagramBuffer[19] & 0xFF;

                                    // Range comes from
                                    // NewCommonFunctions.decodeSonarRangeIntFromRangeByte, which
                                    // also gets the previous range. The autoranging copies are
                                    // refreshed here so the autoranging loop sees the values this
                                    // ping reports.
                                    UdpKernel.this.sonarRangeInt = NewCommonFunctions.decodeSonarRangeIntFromRangeByte(datagramBuffer[1], UdpKernel.this.sonarRangeInt);
                                    UdpKernel.this.autorangingSonarRangeInt = UdpKernel.this.sonarRangeInt;

                                    UdpKernel.this.sonarPulsewidthInt = datagramBuffer[2] & 0xFF;
                                    UdpKernel.this.autorangingSonarPulsewidthInt = UdpKernel.this.sonarPulsewidthInt;

                                    UdpKernel.this.sonarGainInt = datagramBuffer[20] & 0xFF;
                                    UdpKernel.this.autorangingSonarGainInt = UdpKernel.this.sonarGainInt;

                                    UdpKernel.this.sonarTvgInt = datagramBuffer[17] & 0xFF;
                                    if (isLatestFirmwareVersion) {
                                        sonarFrequencyInt = datagramBuffer[7] & 0xFF;
                                    }

                                    AppInstanceData.sonarRangeIndex = UdpKernel.this.sonarRangeInt;

                                    Timber.d("channel: " + UdpKernel.this.sonarChannelInt + "  mode: " + UdpKernel.this.sonarModeInt);

                                    // Falls back to a temporary finder when cancel has cleared the
                                    // shared one; the bottom position it finds is converted to
                                    // meters using the current range.
                                    SonarDepthFinderV2 firstTransducerDepthFinder = autorangingDepthFinder;
                                    if (firstTransducerDepthFinder == null) {
                                        firstTransducerDepthFinder = new SonarDepthFinderV2();
                                    }

                                    firstTransducerDepthFinder.runDepthFinder(datagramBuffer, 1);
                                    float autorangingCurrentDepth = SonarFilterFunctions.getDepthInMeterForPosition(firstTransducerDepthFinder.getBottom(), sonarRangeInt);

                                    // Mode 0 appends to each rolling list; the monitor reads them
                                    // later with modes 1 and 2.
                                    updateCurrentDepthArray(autorangingCurrentDepth,0);
                                    updateWindowSizeArray(firstTransducerDepthFinder.getBottomWindowSize(),0);
                                    updateMaxIntensityArray(firstTransducerDepthFinder.getBottomIntensity(),0);

                                    // A changed autorangingLastPingTimestamp is how the
                                    // autoranging loop tells a new reading from a repeated tick.
                                    autorangingLastPingTimestamp = CommonFunctions.getUnixTimestamp();
                                    updateDepthHistory(autorangingCurrentDepth, autorangingLastPingTimestamp);

                                    // While autoranging the power slider follows the position's
                                    // settings. In STREAM_ON the activity gets the newest depth,
                                    // read with mode 1, and the current frequency.
                                    if (monitorThread != null &&
                                            monitorThread.getCurrentMonitorMode() == STREAM_AUTORANGING_LOOP_THROUGH_STARTUP_RANGE) {
                                        findFishActivity.updatePowerSliderOnMainThread(sonarRangeInt, autorangingSonarPulsewidthInt, autorangingSonarGainInt);
                                        findFishActivity.updateAutoRangeSelectionOnMainThread();
                                    }

                                    if (monitorThread != null &&
                                            monitorThread.getCurrentMonitorMode() == STREAM_ON) {
                                        findFishActivity.isAutorangeRunning = false;
                                        findFishActivity.updateAutoRangeSelectionOnMainThread();
                                        findFishActivity.updateBottomMappingFragmentRealTimeSetting(updateCurrentDepthArray(0f, 1));
                                        findFishActivity.updateFrequencyButtonForDebugTestingAppThread(sonarFrequencyInt);
                                    }
                                }
                            } else if (UdpKernel.this.sonarModeInt == 1) {
                                UdpKernel.this.sonarChannelInt = getTransducerIndex(channelByte, true);
                                UdpKernel.this.sonarSecondsBeforeReboot = datagramBuffer[19] & 0xFF;

                                UdpKernel.this.sonarRangeInt = NewCommonFunctions.decodeSonarRangeIntFromRangeByte(datagramBuffer[1], UdpKernel.this.sonarRangeInt);
                                UdpKernel.this.autorangingSonarRangeInt = UdpKernel.this.sonarRangeInt;

                                UdpKernel.this.sonarPulsewidthInt = datagramBuffer[2] & 0xFF;
                                UdpKernel.this.autorangingSonarPulsewidthInt = UdpKernel.this.sonarPulsewidthInt;

                                UdpKernel.this.sonarGainInt = datagramBuffer[20] & 0xFF;
                                UdpKernel.this.autorangingSonarGainInt = UdpKernel.this.sonarGainInt;

                                UdpKernel.this.sonarTvgInt = datagramBuffer[17] & 0xFF;
                                if (isLatestFirmwareVersion) {
                                    sonarFrequencyInt = datagramBuffer[7] & 0xFF;
                                }

                                AppInstanceData.sonarRangeIndex = UdpKernel.this.sonarRangeInt;

                                Timber.d("channel: " + UdpKernel.this.sonarChannelInt + "  mode: " + UdpKernel.this.sonarModeInt);

                                SonarDepthFinderV2 firstTransducerDepthFinder = autorangingDepthFinder;
                                if (firstTransducerDepthFinder == null) {
                                    firstTransducerDepthFinder = new SonarDepthFinderV2();
                                }

                                firstTransducerDepthFinder.runDepthFinder(datagramBuffer, 1);
                                float autorangingCurrentDepth = SonarFilterFunctions.getDepthInMeterForPosition(firstTransducerDepthFinder.getBottom(), sonarRangeInt);

                                updateCurrentDepthArray(autorangingCurrentDepth,0);
                                updateWindowSizeArray(firstTransducerDepthFinder.getBottomWindowSize(),0);
                                updateMaxIntensityArray(firstTransducerDepthFinder.getBottomIntensity(),0);

                                autorangingLastPingTimestamp = CommonFunctions.getUnixTimestamp();
                                updateDepthHistory(autorangingCurrentDepth, autorangingLastPingTimestamp);

                                if (monitorThread != null) {
                                    try {
                                        switch (monitorThread.getCurrentMonitorMode()) {
                                            case STREAM_AUTORANGING_LOOP_THROUGH_STARTUP_RANGE:
                                                findFishActivity.updatePowerSliderOnMainThread(sonarRangeInt, autorangingSonarPulsewidthInt, autorangingSonarGainInt);
                                                findFishActivity.updateAutoRangeSelectionOnMainThread();
                                                break;
                                            case STREAM_ON:
                                                findFishActivity.isAutorangeRunning = false;
                                                findFishActivity.updateAutoRangeSelectionOnMainThread();
                                                findFishActivity.updateBottomMappingFragmentRealTimeSetting(updateCurrentDepthArray(0f, 1));
                                                findFishActivity.updateFrequencyButtonForDebugTestingAppThread(sonarFrequencyInt);
                                                break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Byte 18 only goes into the log lines.
                            int newestStatusByte = datagramBuffer[18] & 0xFF;
                            Timber.d("RCV : " + sonarSecondsBeforeReboot + ", " + datagramPacket.getLength() + " " + UdpKernel.this.sonarRangeInt + "/" + UdpKernel.this.sonarPulsewidthInt + "/" + UdpKernel.this.sonarGainInt + "/" + UdpKernel.this.sonarTvgInt + "/" + sonarFrequencyInt + "  " + newestStatusByte);
                            UdpKernel.this.findFishActivity.updateDebuggingLogWindow("RCV : " + sonarSecondsBeforeReboot + ", " + datagramPacket.getLength() + " " + UdpKernel.this.sonarRangeInt + "/" + UdpKernel.this.sonarPulsewidthInt + "/" + UdpKernel.this.sonarGainInt + "/" + UdpKernel.this.sonarTvgInt + "/" + sonarFrequencyInt + "  " + newestStatusByte +" @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            findFishActivity.updateTestingPulseGainTvgText(sonarRangeInt, sonarPulsewidthInt, sonarGainInt, sonarTvgInt);


                            // Each processed ping is forwarded to the Handler while streaming with
                            // recording on, or always in debug Wi-Fi mode; arg1 is the byte count
                            // and obj the buffer.
                            if ((monitorThread != null && monitorThread.getCurrentMonitorMode() == STREAM_ON && UdpKernel.this.findFishActivity.startRecordingData) || UdpKernel.this.findFishActivity.isDebugWifiMode) {
                                mHandler.obtainMessage(UDP_DATAGRAMSOCKET_READ, numberOfBytes, -1, datagramBuffer).sendToTarget();
                            }
                        } else {
                            Timber.d("PING THROWN AWAY");
                        }
                    }

                    try {
                        // Short pause between receives; datagrams that arrive meanwhile wait in
                        // the socket until the next receive.
                        Thread.sleep(20);
                    } catch (InterruptedException interruptedException) {

                    }

                } catch (InterruptedIOException e) {
                    Log.d(TAG, "InterruptedIOException");
                    UdpKernel.this.findFishActivity.updateDebuggingLogWindow("InterruptedIOException");
                    e.printStackTrace();
                } catch(IOException e) {
                    Log.d(TAG, "IOException");
                    UdpKernel.this.findFishActivity.updateDebuggingLogWindow("IOException");
                    e.printStackTrace();
                }
            }
        }

        /**
         * Stores the depth under the current range: range 3 writes slot 3, 11 writes slot 6, 14
         * writes slot 7; -1 or values of 8 and up other than 11 and 14 are ignored.
         */
        private void updateDepthHistory(float currentDepth, double timeStamp) {

            if (sonarRangeInt == 11) {
                sonarDepthHistoryArray[6] = currentDepth;
                sonarDepthHistoryTimingArray[6] = timeStamp;
            } else if (sonarRangeInt == 14) {
                sonarDepthHistoryArray[7] = currentDepth;
                sonarDepthHistoryTimingArray[7] = timeStamp;
            }
            else if (sonarRangeInt >= 0 && sonarRangeInt < sonarDepthHistoryArray.length) {
                sonarDepthHistoryArray[sonarRangeInt] = currentDepth;
                sonarDepthHistoryTimingArray[sonarRangeInt] = timeStamp;
            }
        }

        public void onPause() {
            synchronized(UdpKernel.this.udpLock) {
                this.udpThreadPaused = true;
            }
        }

        public void onResume() {
            synchronized(UdpKernel.this.udpLock) {
                this.udpThreadPaused = false;
                UdpKernel.this.udpLock.notifyAll();
                Log.d(TAG, "UdpThread RESUMED");
            }
        }

        /**
         * Clearing the flag first means the exception from the closed socket ends the loop instead
         * of starting another receive. If the constructor failed the socket is null, and the
         * exception that follows is caught and logged.
         */
        public void cancel() {
            try {
                this.udpThreadRun = false;
                this.datagramSocket.close();
                autorangingDepthFinder = null;
                Log.d(TAG, "UdpThread CLOSED");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "UdpThread datagramSocket.close failed");
            }
        }

        /**
         * Turns the 1-based channel byte into a 0-based index, e.g. 2 gives 1; both branches give
         * the same result.
         */
        private int getTransducerIndex(int rawChannelValue, boolean isCheckSeparately) {
            if (isCheckSeparately) {
                return rawChannelValue - 1;
            }
            return rawChannelValue - 1;
        }
    }

    /**
     * A 100 ms state loop. Its requested* fields hold target settings, the *InequalityCount fields
     * count consecutive ticks on which a reported value differed, and the *SilenceCount fields
     * count ticks without the expected reply or ping.
     */
    public class MonitorThread extends Thread {
        private int currentMonitorMode = STREAM_IDLE;
        private boolean monitorThreadRun = true;
        private boolean monitorThreadPaused = false;
        private double currentEndPingTimestamp = 0;
        private double currentEndTimestamp = 0;
        private double requestedEndTimestamp = 0;
        private double currentCtxTimestamp = 0;
        private double lastStreamSilencePingTimestamp = 0;

        /**
         * Defaults used until setupStream or a setter replaces them; requestedFrequency is 0 for
         * low and 1 for high, set together with requestedFrequencyIsHi in setupStream.
         */
        private int requestedRange = 1;
        private int requestedPulsewidth = 2;
        private int requestedFrequency;
        private boolean requestedFrequencyIsHi = false;
        private int requestedGain = 5;
        private int requestedMode = 0;
        private int requestedChannel = 0;
        private int requestedTvg = 0;

        private int endSilenceCount = 0;
        private int startSilenceCount = 0;
        private int frequencySilenceCount = 0;
        private int modeSilenceCount = 0;

        private int rangeInequalityCount = 0;
        private int pulsewidthInequalityCount = 0;
        private int gainInequalityCount = 0;
        private int frequencyInequalityCount;
        private int modeInequalityCount;
        private int channelInequalityCount;
        private int tvgInequalityCount;

        public MonitorThread() {
        }

        @Override
        public void run() {
            Looper.prepare();

            while(this.monitorThreadRun) {
                synchronized(monitorLock) {
                    while(this.monitorThreadPaused) {
                        try {
                            Log.d(TAG, "MonitorThread PAUSED");
                            monitorLock.wait();
                        } catch (InterruptedException interruptedException) {
                        }
                    }
                }

                // Counts and limits in the states below are in ticks of this loop; thresholds on
                // time differences use getUnixTimestamp values.
                switch(this.currentMonitorMode) {
                    case STREAM_AUTORANGING_LOOP_THROUGH_STARTUP_RANGE:
                        // Change to the selected range
                        Log.d(TAG, "STREAM_AUTORANGING_LOOP_THROUGH_STARTUP_RANGE");

                        // A value of -1 means no ping has reported this setting since it was
                        // requested, and it is not confirmed yet.
                        if (autorangingSonarRangeInt != -1 && autorangingSonarRangeInt != requestedAutorangingRange) {
                            didSetAutorangingRange = false;
                            autorangingRangeInequalityCount = autorangingRangeInequalityCount + 1;
                            sendRangeCommand(requestedAutorangingRange, 1);
                            Log.d(TAG, "sendRangeCommand " + requestedAutorangingRange);
                        } else if (autorangingSonarRangeInt != -1) {
                            autorangingRangeInequalityCount = 0;
                            didSetAutorangingRange = true;
                        }

                        // More than 50 mismatched ticks, about 5 s, abandons autoranging. The checks
                        // after it still run this tick.
                        if (autorangingRangeInequalityCount > 50) {
                            Log.d(TAG, "Range Setting Ingored " + requestedAutorangingRange);
                            Log.d(TAG, "AUTORANGING RANGE SET FAIL POS: " + currentAutorangingPosition);
                            this.currentMonitorMode = STREAM_IDLE;
                            Log.d(TAG, "STREAM_IDLE");
                            mHandler.obtainMessage(UDP_FUNCTION_FAILED, "AUTORANGING RANGE SET FAIL POS: " + currentAutorangingPosition).sendToTarget();
                        }

                        // Change to the selected Pulsewidth
                        if (autorangingSonarPulsewidthInt != -1 && autorangingSonarPulsewidthInt != requestedAutorangingPulsewidth) {
                            didSetAutorangingPulsewidth = false;
                            autorangingPulsewidthInequalityCount = autorangingPulsewidthInequalityCount + 1;
                            sendPulsewidthCommand(requestedAutorangingPulsewidth, 1);
                        } else if (autorangingSonarPulsewidthInt != -1) {
                            autorangingPulsewidthInequalityCount = 0;
                            didSetAutorangingPulsewidth = true;
                        }

                        if (autorangingPulsewidthInequalityCount > 50) {
                            Log.d(TAG, "PW Setting Ingored " + requestedAutorangingPulsewidth);
                            Log.d(TAG, "AUTORANGING PW SET FAIL POS: " + currentAutorangingPosition);
                            this.currentMonitorMode = STREAM_IDLE;
                            Log.d(TAG, "STREAM_IDLE");
                            mHandler.obtainMessage(UDP_FUNCTION_FAILED, "AUTORANGING PW SET FAIL POS: " + currentAutorangingPosition).sendToTarget();
                        }

                        // Change to the selected Gain
                        if (autorangingSonarGainInt != -1 && autorangingSonarGainInt != requestedAutorangingGain) {
                            didSetAutorangingGain = false;
                            autorangingGainInequalityCount = autorangingGainInequalityCount + 1;
                            sendGainCommand(requestedAutorangingGain, 1);
                        } else if (autorangingSonarGainInt != -1) {
                            autorangingGainInequalityCount = 0;
                            didSetAutorangingGain = true;
                        }

                        if (autorangingGainInequalityCount > 50) {
                            Log.d(TAG, "GAIN Setting Ingored " + requestedAutorangingGain);
                            Log.d(TAG, "AUTORANGING GAIN SET FAIL POS: " + currentAutorangingPosition);
                            this.currentMonitorMode = STREAM_IDLE;
                            Log.d(TAG, "STREAM_IDLE");
                            mHandler.obtainMessage(UDP_FUNCTION_FAILED, "AUTORANGING GAIN SET FAIL POS: " + currentAutorangingPosition).sendToTarget();
                        }

                        // Readings only start counting once a ping has confirmed range, pulsewidth
                        // and gain for this position.
                        readyForReadings = didSetAutorangingRange&&didSetAutorangingPulsewidth&&didSetAutorangingGain;

                        if (readyForReadings) {
                            // The count rises from 0 only on ticks whose ping timestamp is new, so
                            // after six fresh pings it reaches 6, and the following tick moves to
                            // the depth check.
                            if (currentNumberOfAutorangingReadings > NUMBER_OF_AUTORANGING_READINGS) {
                                // Last Reading, check depth
                                currentMonitorMode = STREAM_AUTORANGING_CHECK_CURRENT_POSITION;
                            } else {
                                if (currentAutorangingPingTimestamp != autorangingLastPingTimestamp) {
                                    currentNumberOfAutorangingReadings = currentNumberOfAutorangingReadings + 1;
                                    currentAutorangingPingTimestamp = autorangingLastPingTimestamp;
                                } else {
                                    currentAutorangingPositionSilenceCount = currentAutorangingPositionSilenceCount + 1;
                                }
                            }
                            // The silence count is only logged; it never stops or advances
                            // autoranging.
                            if (currentAutorangingPositionSilenceCount > 50) {
                                Log.d(TAG, "AUTORANGING POSITION UDP SILENCE: " + currentAutorangingPosition);
                            }
                        }
                        break;

                    case STREAM_AUTORANGING_CHECK_CURRENT_POSITION:
                        Log.d(TAG, "STREAM_AUTORANGING_CHECK_CURRENT_POSITION " + currentAutorangingPosition);
                        Log.d(TAG, "currentAutorangingDepth " + updateCurrentDepthArray(0f, 1));

                        // Mode 1 reads the newest depth. Example: 20.0 m maps through
                        // setRangeAfterInitialization to range 2, which becomes the streaming
                        // request with the pulsewidth and gain of the position that found the
                        // bottom.
                        if (updateCurrentDepthArray(0f, 1) > 0) {
                            // Has depth, lock on the range/pulsewidth/gain
                            Log.d(TAG, "VALID DEPTH ON POSITION " + currentAutorangingPosition);

                            // Picks the streaming range from the depth found, then copies the
                            // autoranging pulsewidth and gain as the stream request.
                            setRangeAfterInitialization(updateCurrentDepthArray(0f, 1));
                            requestedRange = requestedAutorangingRange;
                            requestedPulsewidth = requestedAutorangingPulsewidth;
                            requestedGain = requestedAutorangingGain;

                            this.currentMonitorMode = STREAM_ON;
                            break;
                        }

                        // At the last position, without a depth, its settings are kept for
                        // streaming.
                        if (currentAutorangingPosition == MAX_AUTORANGING_POSITION) {
                            // End up on MAX Autoranging
                            findFishActivity.updateDebuggingLogWindow("ENDED UP ON MAX RANGE @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            Log.d(TAG, "ENDED UP ON MAX RANGE");

                            requestedRange = requestedAutorangingRange;
                            requestedPulsewidth = requestedAutorangingPulsewidth;
                            requestedGain = requestedAutorangingGain;

                            this.currentMonitorMode = STREAM_ON;
                            break;
                        }

                        // Positions 0 to 5 use ranges 0, 0, 0, 4, 4, 4, pulsewidths 5, 5, 6, 6,
                        // 10, 15 and gains 2, 4, 5, 15, 15, 15 from the V3 tables and the range
                        // table.
                        currentAutorangingPosition = currentAutorangingPosition + 1;

                        setAutorangingParametersForPosition(currentAutorangingPosition);
                        this.currentMonitorMode = STREAM_AUTORANGING_LOOP_THROUGH_STARTUP_RANGE;

                        break;

                    case STREAM_AUTORANGING_STARTING:
                        Log.d(TAG, "STREAM_AUTORANGING_STARTING");
                        // Switches straight on to the autoranging loop state and posts
                        // START_INIT_AUTORANGING.
                        initializeRangeFinder();
                        findFishActivity.updateDebuggingLogWindow("STREAM_AUTORANGING_STARTING @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                        break;

                    // Entered when STREAM_ON sees too long a gap since the last ping. It leaves
                    // only through a full ping, which turns REBOOT into STREAM_ON, or after more
                    // than 60000 time units since entry, when it goes idle and posts SILENT.
                    case STREAM_REBOOT:
                        double rebootFreeTimeStamp = CommonFunctions.getUnixTimestamp();
                        if ((rebootFreeTimeStamp - currentCtxTimestamp) > CTX_REBOOT_TIMEOUT && findFishActivity.isCtxSwitchOn) {
                            Log.d(TAG, "$CTX BURST @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            findFishActivity.updateDebuggingLogWindow("$CTX BURST @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            sendCtxCommand(5);
                            currentCtxTimestamp = rebootFreeTimeStamp;
                        }
                        // Raises the stuck alarm once the last ping is more than 2000 units old,
                        // and at most once per 2000 units.
                        if (UdpKernel.this.lastPingTimestamp != 0) {
                            if ((rebootFreeTimeStamp - UdpKernel.this.lastPingTimestamp) > 2000 && (rebootFreeTimeStamp - lastStreamSilencePingTimestamp) > 2000) {
                                lastStreamSilencePingTimestamp = rebootFreeTimeStamp;
                                Log.d(TAG, "UDP STUCK @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                                findFishActivity.updateDebuggingLogWindow("UDP STUCK @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                                NewCommonFunctions.playSoundFromAssetsWithDelay(findFishActivity, "PING");
                                mHandler.obtainMessage(UDP_DATAGRAMSOCKET_STUCK).sendToTarget();
                            }
                        }
                        if (afterRebootTimestamp != 0) {
                            if ((rebootFreeTimeStamp - afterRebootTimestamp) > 60000) {
                                this.currentMonitorMode = STREAM_IDLE;
                                Log.d(TAG, "60 SECONDS OF UDP SILENCE");
                                findFishActivity.updateDebuggingLogWindow("60-SILENCE @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                                Log.d(TAG, "STREAM_IDLE");
                                findFishActivity.updateDebuggingLogWindow("STREAM_IDLE @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                                mHandler.obtainMessage(UDP_DATAGRAMSOCKET_SILENT).sendToTarget();
                            }
                        }
                        break;

                    case STREAM_ON:
                        double newestTimeStamp = CommonFunctions.getUnixTimestamp();
                        // Posted on every tick while the ping keeps reporting 20 in its reboot
                        // byte.
                        if (sonarSecondsBeforeReboot == 20) {
                            mHandler.obtainMessage(SONAR_REBOOT_TIMESTAMP, "20").sendToTarget();
                        }
                        // Example: with 20 in the reboot byte the limit is 20000; a gap of 21000
                        // switches to STREAM_REBOOT. With 0 any gap over zero triggers it. The
                        // rest of this tick still runs after the switch.
                        if ((newestTimeStamp - UdpKernel.this.lastPingTimestamp) > (sonarSecondsBeforeReboot * 1000)) {
                            Log.d(TAG, "SONAR_WILL_REBOOT");
                            afterRebootTimestamp = newestTimeStamp;
                            this.currentMonitorMode = STREAM_REBOOT;
                            mHandler.obtainMessage(SONAR_REBOOT_TIMESTAMP, "60").sendToTarget();
                        } else {
                            // Restarts autoranging and ends this tick early, skipping the setting
                            // checks until the loop state is done.
                            if (mustReintializeAutoranging) {
                                // Reinitialize Range Finder
                                initializeRangeFinder();
                                mustReintializeAutoranging = false;
                                Log.d(TAG, "REINITIALIZING RANGE FINDER");
                                break;
                            }
                        }

                        Timber.d("STREAM_ON");

                        // Frequency and mode mismatches are resent every tick; past 10 mismatched
                        // ticks they are only logged and sending continues.
                        if (sonarFrequencyInt != -1 && sonarFrequencyInt != requestedFrequency) {
                            frequencyInequalityCount = frequencyInequalityCount + 1;
                            Log.d(TAG, "$SET FREQ " + requestedFrequency + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            findFishActivity.updateDebuggingLogWindow("$SET FREQ " + requestedFrequency + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            sendEcholessFrequencyCommand(requestedFrequency, 1);
                        } else {
                            frequencyInequalityCount = 0;
                        }

                        if (frequencyInequalityCount > 10) {
                            Log.d(TAG, "FREQ SETTING IGNORED");
                            findFishActivity.updateDebuggingLogWindow("FREQ IGNORED @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                        }

                        if (sonarModeInt != -1 && sonarModeInt != requestedMode) {
                            modeInequalityCount = modeInequalityCount +1;
                            Log.d(TAG, "$SET MODE " + requestedMode + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            findFishActivity.updateDebuggingLogWindow("$SET MODE " + requestedMode + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            sendEcholessModeCommand(requestedMode, 1);
                        } else {
                            modeInequalityCount = 0;
                        }

                        if (modeInequalityCount > 10) {
                            Log.d(TAG, "MODE SETTING IGNORED");
                            findFishActivity.updateDebuggingLogWindow("MODE IGNORED @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                        }

                        // Channel correctness is rebuilt every tick: in single-transducer mode
                        // from the channel check, otherwise true only when the last processed ping
                        // came from index 0.
                        isChannelCorrect = false;

                        if (sonarModeInt == 1) {
                            if (sonarChannelInt != -1 && sonarChannelInt != requestedChannel) {
                                channelInequalityCount = channelInequalityCount + 1;
                                Log.d(TAG, "$SET CHANNEL " + requestedChannel + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                                findFishActivity.updateDebuggingLogWindow("$SET CHANNEL " + requestedChannel + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                                sendChannelCommand(requestedChannel, 1);
                            } else {
                                channelInequalityCount = 0;
                                isChannelCorrect = true;
                                findFishActivity.previousTransducer = sonarChannelInt;
                            }

                            // Past 60 mismatched ticks the failure is posted on every further tick
                            // while the mismatch lasts.
                            if (channelInequalityCount > 60) {
                                Log.d(TAG, "CHANNEL SETTING IGNORED");
                                findFishActivity.updateDebuggingLogWindow("CHANNEL IGNORED @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                                mHandler.obtainMessage(UDP_FUNCTION_FAILED, "CHANNEL FAILED").sendToTarget();
                            }
                        } else {
                            // Skip setting Channel
                            if (sonarChannelInt == 0) {
                                isChannelCorrect = true;
                            }
                        }

                        // Depth-based range and power logic only runs on ticks when the reported
                        // range already equals the request.
                        boolean adjustPowerSetting = false;
                        if (sonarRangeInt != -1 && sonarRangeInt != requestedRange) {
                            rangeInequalityCount = rangeInequalityCount + 1;
                            Log.d(TAG, "$SET RANGE " + requestedRange + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            findFishActivity.updateDebuggingLogWindow("$SET RANGE " + requestedRange + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            sendRangeCommand(requestedRange, 1);
                        } else {
                            rangeInequalityCount = 0;
                            adjustPowerSetting = true;
                        }

                        if (rangeInequalityCount > 60) {
                            Log.d(TAG, "RANGE SETTING IGNORED");
                            findFishActivity.updateDebuggingLogWindow("RANGE IGNORED @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                        }


                        if (sonarPulsewidthInt != -1 && sonarPulsewidthInt != requestedPulsewidth) {
                            pulsewidthInequalityCount = pulsewidthInequalityCount + 1;
                            Log.d(TAG, "$SET PW " + requestedPulsewidth + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            findFishActivity.updateDebuggingLogWindow("$SET PW " + requestedPulsewidth + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            sendPulsewidthCommand(requestedPulsewidth, 1);
                        } else {
                            pulsewidthInequalityCount = 0;
                        }

                        if (pulsewidthInequalityCount > 10) {
                            Log.d(TAG, "PW SETTING IGNORED");
                            findFishActivity.updateDebuggingLogWindow("PW IGNORED @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                        }


                        if (sonarGainInt != -1 && sonarGainInt != requestedGain) {
                            gainInequalityCount = gainInequalityCount + 1;
                            Log.d(TAG, "$SET GAIN " + requestedGain + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            findFishActivity.updateDebuggingLogWindow("$SET GAIN " + requestedGain + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            sendGainCommand(requestedGain, 1);
                        } else {
                            gainInequalityCount = 0;
                        }

                        if (gainInequalityCount > 10) {
                            Log.d(TAG, "GAIN SETTING IGNORED");
                            findFishActivity.updateDebuggingLogWindow("GAIN IGNORED @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                        }

                        if (sonarTvgInt != -1 && sonarTvgInt != requestedTvg) {
                            tvgInequalityCount = tvgInequalityCount + 1;
                            Log.d(TAG, "$SET TVG " + requestedTvg + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            findFishActivity.updateDebuggingLogWindow("$SET TVG " + requestedTvg + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            sendTvgCommand(requestedTvg, 1);
                        } else {
                            tvgInequalityCount = 0;
                        }

                        if (tvgInequalityCount > 10) {
                            Log.d(TAG, "TVG SETTING IGNORED");
                            findFishActivity.updateDebuggingLogWindow("TVG IGNORED @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                        }

                        if (isChannelCorrect) {
                            // Mode 2 gives the newest depth, or the average of stored positive
                            // depths when the newest is 0.
                            float averageDepth = updateCurrentDepthArray(0f, 2);

                            Log.d("UdpKernel", "Average Depth: " + averageDepth);
                            if (adjustPowerSetting) {

                                // checkDepthForRangeAdjustmentV2 may change requestedRange here,
                                // which the auto-power branch then sees as a pending range change.
                                if (AppInstanceData.isAutoRanging) {
                                    checkDepthForRangeAdjustmentV2(averageDepth, sonarRangeInt);
                                }

                                if (AppInstanceData.isAutoAdjustPower) {
                                    // A pending range change is marked with 3 so the next settled
                                    // tick resets adjustmentCount and waits again before adjusting
                                    // gain.
                                    if (sonarRangeInt != requestedRange) {
                                        rangeChanged = 3;
                                    } else {
                                        if (rangeChanged > 0) {
                                            adjustmentCount = 0;
                                        }

                                        // With power settings confirmed, adjustment runs when
                                        // adjustmentCount is -1 or 5. After a reset to 0 it counts
                                        // up on five matching ticks and adjusts on the sixth. If
                                        // no step is needed the count stays at 5, so the check
                                        // repeats every tick.
                                        if (sonarPulsewidthInt == requestedPulsewidth && sonarGainInt == requestedGain) {
                                            rangeChanged = 0;

                                            int maxWindow = updateWindowSizeArray(0, 1);
                                            int maxIntensity = updateMaxIntensityArray(0, 1);
                                            if (adjustmentCount == MAX_BOTTOM_ARRAY_SIZE || adjustmentCount == -1) {
                                                checkForGainAdjustment(sonarRangeInt, sonarGainInt, averageDepth, maxWindow, maxIntensity);
                                            } else {
                                                adjustmentCount++;
                                            }
                                        }
                                    }
                                } else {
                                    if (sonarPulsewidthInt == requestedPulsewidth && sonarGainInt == requestedGain) {
                                        // With auto power off, the power setting position chosen
                                        // in the app maps directly to pulsewidth and gain.
                                        checkForPulsewidthGainAdjustmentForIceFishing(AppInstanceData.powerSettingPosition);
                                    }
                                }
                            }
                        }


                        // Repeats the "$R" burst once more than 5000 units have passed since the
                        // last burst or since startStream.
                        if ((newestTimeStamp - currentCtxTimestamp) > CTX_TIMEOUT && findFishActivity.isCtxSwitchOn) {
                            Log.d(TAG, "$CTX BURST @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            findFishActivity.updateDebuggingLogWindow("$CTX BURST @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            sendCtxCommand(5);
                            currentCtxTimestamp = newestTimeStamp;
                        }

                        if (UdpKernel.this.lastPingTimestamp != 0) {
                            if ((newestTimeStamp - UdpKernel.this.lastPingTimestamp) > 2000 && (newestTimeStamp - lastStreamSilencePingTimestamp) > 2000) {
                                lastStreamSilencePingTimestamp = newestTimeStamp;
                                Log.d(TAG, "UDP STUCK @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                                findFishActivity.updateDebuggingLogWindow("UDP STUCK @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                                NewCommonFunctions.playSoundFromAssetsWithDelay(findFishActivity, "PING");
                                mHandler.obtainMessage(UDP_DATAGRAMSOCKET_STUCK).sendToTarget();
                            }
                        }

                        // After more than 240000 units without a ping the monitor gives up, goes
                        // idle and posts SILENT.
                        if (UdpKernel.this.lastPingTimestamp != 0) {
                            if ((newestTimeStamp - UdpKernel.this.lastPingTimestamp) > 240000) {
                                this.currentMonitorMode = STREAM_IDLE;
                                Log.d(TAG, "240 SECONDS OF UDP SILENCE");
                                findFishActivity.updateDebuggingLogWindow("240-SILENCE @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                                Log.d(TAG, "STREAM_IDLE");
                                findFishActivity.updateDebuggingLogWindow("STREAM_IDLE @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                                mHandler.obtainMessage(UDP_DATAGRAMSOCKET_SILENT).sendToTarget();
                            }
                        }
                        break;
                    // Every tick replaces the queue with "$T". Ticks without a new ping count up,
                    // and a new ping resets the count. Six quiet ticks, or more than 2000 units
                    // since stopStream, end in STREAM_IDLE. Pings cannot switch this state to
                    // STREAM_ON.
                    case STREAM_ENDING:
                        if (this.endSilenceCount >= 6) {
                            Log.d(TAG, "STREAM_ENDING CONFIRMED");
                            findFishActivity.updateDebuggingLogWindow("STREAM_END @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            Log.d(TAG, "STREAM_IDLE");
                            findFishActivity.updateDebuggingLogWindow("STREAM_IDLE @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            this.currentMonitorMode = STREAM_IDLE;
                        } else {
                            if (UdpKernel.this.lastPingTimestamp != this.currentEndPingTimestamp) {
                                this.currentEndPingTimestamp = UdpKernel.this.lastPingTimestamp;
                                this.endSilenceCount = 0;
                            } else {
                                this.endSilenceCount = this.endSilenceCount + 1;
                            }

                            Log.d(TAG, "endSilenceCount " + this.endSilenceCount);
                            Log.d(TAG, "sent $ETX");
                            sendEtxCommand(1);

                            this.currentEndTimestamp = CommonFunctions.getUnixTimestamp();
                            if (this.currentEndTimestamp - this.requestedEndTimestamp > 2000) {
                                Log.d(TAG, "2 seconds of $ETX IGNORED");
                                findFishActivity.updateDebuggingLogWindow("$ETX IGNORED @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                                this.currentMonitorMode = STREAM_IDLE;
                                Log.d(TAG, "STREAM_IDLE");
                                findFishActivity.updateDebuggingLogWindow("STREAM_IDLE @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            }
                        }
                        break;
                    // Waits for the first ping after startStream reset lastPingTimestamp to 0; 80
                    // ticks without one, about 8 seconds, posts START STREAM FAILED. Pings do not
                    // move this state themselves, because setCurrentMonitorToStreamOn only acts on
                    // IDLE or REBOOT.
                    case STREAM_STARTING:
                        if ((this.startSilenceCount >= 80)) {
                            Log.d(TAG, "startSilenceCount " + this.startSilenceCount);
                            Log.d(TAG, "STREAM_IDLE");
                            this.currentMonitorMode = STREAM_IDLE;
                            findFishActivity.updateDebuggingLogWindow("STREAM_IDLE @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            mHandler.obtainMessage(UDP_FUNCTION_FAILED, "START STREAM FAILED").sendToTarget();
                        } else {
                            if (UdpKernel.this.lastPingTimestamp == 0) {
                                this.startSilenceCount = this.startSilenceCount + 1;
                            } else {
                                if (AppInstanceData.isAutoRanging) {
                                    this.currentMonitorMode = STREAM_AUTORANGING_STARTING;
                                    mHandler.obtainMessage(STREAM_AUTORANGING_STARTING).sendToTarget();
                                    break;
                                } else {
                                    Log.d(TAG, "STREAM_ON");
                                    findFishActivity.updateDebuggingLogWindow("STREAM_ON @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                                    this.currentMonitorMode = STREAM_ON;
                                }
                            }
                        }
                        break;

                    case SETTING_FREQUENCY:
                        // Resends the frequency command each tick until a "#U" reply sets
                        // sonarFrequencyInt; more than 80 tries fails the setup.
                        if (frequencySilenceCount > 80) {
                            Log.d(TAG, "frequencySilenceCount " + frequencySilenceCount);
                            Log.d(TAG, "FREQ_FAIL");
                            findFishActivity.updateDebuggingLogWindow("FREQ_FAIL @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            Log.d(TAG, "STREAM_IDLE");
                            this.currentMonitorMode = STREAM_IDLE;
                            findFishActivity.updateDebuggingLogWindow("STREAM_IDLE @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            mHandler.obtainMessage(UDP_FUNCTION_FAILED, "FREQ FAILED").sendToTarget();
                        } else {
                            if (sonarFrequencyInt == -1) {
                                sendFrequencyCommand(requestedFrequencyIsHi, 1);
                                frequencySilenceCount = frequencySilenceCount + 1;
                            } else {
                                // INITIALIZATION SETTING MODE
                                setupMode();
                            }
                        }
                        break;
                    case SETTING_MODE:
                        if (modeSilenceCount > 80) {
                            Log.d(TAG, "modeSilenceCount " + modeSilenceCount);
                            Log.d(TAG, "MODE_FAIL");
                            findFishActivity.updateDebuggingLogWindow("MODE_FAIL @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            Log.d(TAG, "STREAM_IDLE");
                            this.currentMonitorMode = STREAM_IDLE;
                            findFishActivity.updateDebuggingLogWindow("STREAM_IDLE @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                            mHandler.obtainMessage(UDP_FUNCTION_FAILED, "MODE FAILED").sendToTarget();
                        } else {
                            // Once a "#V" reply arrives the mode is set to IDLE first, because
                            // startStream only starts from IDLE.
                            if (sonarModeInt == -1) {
                                sendModeCommand(requestedMode, 1);
                                modeSilenceCount = modeSilenceCount + 1;
                            } else {
                                // Mode is set, start the stream
                                Log.d(TAG, "STREAM_IDLE");
                                this.currentMonitorMode = STREAM_IDLE;
                                findFishActivity.updateDebuggingLogWindow("STREAM_IDLE @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                                requestStreamStart();
                            }
                        }
                        break;

                    default:
                        break;
                }

                try {
                    // The 100 ms sleep is the tick length the counts above are measured in.
                    sleep(100);
                } catch (InterruptedException interruptedException) {
                }
            }

        }

        /**
         * Resets the position's counters and marks each reported autoranging value -1, then queues
         * range, pulsewidth and gain once each. The loop state resends any value a ping reports as
         * different.
         */
        private void setAutorangingParametersForPosition(int position) {

            currentAutorangingPositionSilenceCount = 0;

            currentNumberOfAutorangingReadings = 0;
            readyForReadings = false;

            // Send Range Command - Success or Fail
            autorangingSonarRangeInt = -1;
            autorangingRangeInequalityCount = 0;

            didSetAutorangingRange = false;
            requestedAutorangingRange = getAutorangingRangeForPosition(position, false);
            Log.d(TAG, "sendRangeCommand " + requestedAutorangingRange);
            sendRangeCommand(requestedAutorangingRange, 1);

            // Send Pulsewidth Command - Success or Fail
            autorangingSonarPulsewidthInt = -1;
            autorangingPulsewidthInequalityCount = 0;

            didSetAutorangingPulsewidth = false;

            requestedAutorangingPulsewidth = getAutorangingPulsewidthForPositionV3(position, false);

            sendPulsewidthCommand(requestedAutorangingPulsewidth, 1);
            Log.d(TAG, "sendPulsewidthCommand " + requestedAutorangingPulsewidth);

            // Send Gain Command - Success or Fail
            autorangingSonarGainInt = -1;
            autorangingGainInequalityCount = 0;

            didSetAutorangingGain = false;

            requestedAutorangingGain = getAutorangingGainForPositionV3(position, false);

            sendGainCommand(requestedAutorangingGain, 1);
            Log.d(TAG, "sendGainCommand " + requestedAutorangingGain);
        }

        /**
         * Position table: 1 gives 4, 2 gives 5, 3 to 5 give 15, any other position 3.
         */
        private int getAutorangingGainForPositionV2(int position, boolean isShallow) {
            int gainInt = 3;
            if (position == 1) {
                gainInt = 4;
            } else if (position == 2) {
                gainInt = 5;
            } else if (position == 3 || position == 4 || position == 5) {
                gainInt = 15;
            }
            return gainInt;
        }

        /**
         * Same as the V2 table except the fallback, used by position 0, is 2.
         */
        private int getAutorangingGainForPositionV3(int position, boolean isShallow) {
            int gainInt = 2;
            if (position == 1) {
                gainInt = 4;
            } else if (position == 2) {
                gainInt = 5;
            } else if (position == 3 || position == 4 || position == 5) {
                gainInt = 15;
            }
            return gainInt;
        }

        /**
         * Position table: 1 gives 4, 2 and 3 give 6, 4 gives 10, 5 gives 15, any other 3.
         */
        private int getAutorangingPulsewidthForPositionV2(int position, boolean isShallow) {
            int pulsewidthInt = 3;
            if (position == 1) {
                pulsewidthInt = 4;
            } else if (position == 2 || position == 3) {
                pulsewidthInt = 6;
            } else if (position == 4) {
                pulsewidthInt = 10;
            } else if (position == 5) {
                pulsewidthInt = 15;
            }
            return pulsewidthInt;
        }

        /**
         * Position 0 and 1 give 5, 2 and 3 give 6, 4 gives 10, 5 gives 15; other positions also
         * give 5.
         */
        private int getAutorangingPulsewidthForPositionV3(int position, boolean isShallow) {
            int pulsewidthInt = 5;
            if (position == 1) {
                return pulsewidthInt;
            } else if (position == 2 || position == 3) {
                return 6;
            } else if (position == 4) {
                return 10;
            } else if (position == 5) {
                return 15;
            }
            return pulsewidthInt;
        }

        /**
         * Positions 3, 4 and 5 give range 4, position 8 gives 5, everything else 0.
         */
        private int getAutorangingRangeForPosition(int position, boolean isShallow) {
            int rangeInt = 0;
            if (position == 3 || position == 4 || position == 5) {
                rangeInt = 4;
            } else if (position == 8) {
                rangeInt = 5;
            }
            return rangeInt;
        }

        /**
         * Starts autoranging at position 0 and puts the monitor into the loop state directly, so
         * it works both from STREAM_AUTORANGING_STARTING and from inside STREAM_ON.
         */
        private void initializeRangeFinder() {
            findFishActivity.isAutorangeRunning = true;
            currentAutorangingPosition = 0;
            mHandler.obtainMessage(START_INIT_AUTORANGING).sendToTarget();
            setAutorangingParametersForPosition(currentAutorangingPosition);

            currentMonitorMode = STREAM_AUTORANGING_LOOP_THROUGH_STARTUP_RANGE;
        }

        /**
         * Positions 0 to 23 map through the V3 tables, e.g. 16 gives pulsewidth 8 and gain 15;
         * out-of-range positions leave the requests unchanged.
         */
        private void checkForPulsewidthGainAdjustmentForIceFishing(int position) {
            if (position >= 0 && position <= 23) {
                requestedPulsewidth = getPulsewidthForPowerV3(position);
                requestedGain = getGainForPowerV3(position);
            }
        }

        /**
         * Hysteresis bands per range keep small depth swings from changing range: range 2 steps up
         * above 28 m and down below 17 m, and in between it stays. A zero depth votes one range
         * up, capped at 4.
         */
        private void checkDepthForRangeAdjustmentV2(float depth, int currentRange) {
            int rangeToGo = currentRange;

            switch (currentRange) {
                case 0:
                    if (depth > 8.5f) {
                        rangeToGo = 1;
                    }
                    break;
                case 1:
                    if (depth < 7.5f) {
                        rangeToGo = 0;
                    } else if (depth > 18) {
                        rangeToGo = 2;
                    }
                    break;
                case 2:
                    if (depth < 17f) {
                        rangeToGo = 1;
                    } else if (depth > 28) {
                        rangeToGo = 3;
                    }
                    break;
                case 3:
                    if (depth < 26f) {
                        rangeToGo = 2;
                    } else if (depth > 38f) {
                        rangeToGo = 4;
                    }
                    break;
                case 4:
                    if (depth < 37f) {
                        rangeToGo = 3;
                    }
                    break;
            }

            if (depth == 0) {
                rangeToGo = currentRange + 1;
                if (rangeToGo > 4) {
                    rangeToGo = 4;
                }
                if (currentRange == 4) {
                    zeroDepthCounter = zeroDepthCounter + 1;
                }
            }

            if (zeroDepthCounter >= 30) {
                zeroDepthCounter = 0;
                mustReintializeAutoranging = true;
            }

            // Ticks wanting no change leave the counter alone, so the ten votes need not be
            // consecutive. A vote for a different target restarts at 1. Example: ten votes for
            // range 3 from range 2 commit range 3.
            if (rangeToGo != currentRange) {
                if (expectedRangeToGo != rangeToGo) {
                    expectedRangeToGo = rangeToGo;
                    rangeChangeCounter = 1;
                } else {
                    rangeChangeCounter = rangeChangeCounter + 1;
                }

                if (rangeChangeCounter == 10) {
                    rangeChangeCounter = 1;
                    zeroDepthCounter = 0;

                    if (rangeToGo > currentRange) {
                        rangeChanged = 1;
                        lastRangeChangedUp = true;
                    }
                    else {
                        rangeChanged = 2;

                        double currentTimeStamp = CommonFunctions.getUnixTimestamp();

                        // Before stepping down after a step up, if the target range recorded a
                        // depth of exactly 0 less than 2000 units ago, the change is turned into
                        // one step up, capped at 4.
                        if (sonarDepthHistoryArray[rangeToGo] == 0 && lastRangeChangedUp) {
                            if (sonarDepthHistoryTimingArray[rangeToGo] != -1 && (currentTimeStamp - sonarDepthHistoryTimingArray[rangeToGo]) < 2000) {
                                expectedRangeToGo = Math.min(currentRange+1,4);
                                rangeChanged = 1;
                            }
                        }

                        if (rangeChanged == 1) {
                            lastRangeChangedUp = true;
                        } else if (rangeChanged == 2) {
                            lastRangeChangedUp = false;
                        }
                    }

                    // The committed target becomes both the app's range index and requestedRange,
                    // which the next STREAM_ON tick sends.
                    AppInstanceData.sonarRangeIndex = expectedRangeToGo;
                    requestedRange = expectedRangeToGo;
                }
            }
        }

        /**
         * Steps the combined power index by one: up when the mean bottom window is below the
         * range's band, down when above it. Inside the band it also steps up when mean intensity
         * is under 240. Example on range 2: window 20 is under 25, and pulsewidth 6 with gain 8 is
         * index 7, so index 8 gives pulsewidth 6 and gain 9.
         */
        private void checkForGainAdjustment(int currentRange, int currentGain, float currentDepth, int maxWindowSize, int maxIntensity) {
            int shouldAdjust = 0;
            int windowSizeLowerBound = 60;
            int windowSizeHigherBound = 140;

            // Ranges without a case, including 0, keep the 60 to 140 band.
            switch (currentRange) {
                case 1:
                    windowSizeLowerBound = 40;
                    windowSizeHigherBound = 70;
                    break;
                case 2:
                    windowSizeLowerBound = 25;
                    windowSizeHigherBound = 60;
                    break;
                case 3:
                    windowSizeLowerBound = 20;
                    windowSizeHigherBound = 50;
                    break;
                case 4:
                    windowSizeLowerBound = 15;
                    windowSizeHigherBound = 40;
                    break;
                case 5:
                    windowSizeLowerBound = 30;
                    windowSizeHigherBound = 60;
                    break;
            }

            if (maxWindowSize < windowSizeLowerBound) {
                shouldAdjust = 1;
            } else if (maxWindowSize > windowSizeHigherBound) {
                shouldAdjust = -1;
            } else {
                shouldAdjust = 0;
            }

            if (maxIntensity < 240) {
                if (shouldAdjust == 0) {
                    shouldAdjust = 1;
                }
            }

            if (shouldAdjust != 0) {
                int currentPowerArrayInt = 0;
                currentPowerArrayInt = getPowerIndexForComponentsV3(requestedPulsewidth, requestedGain);

                currentPowerArrayInt = currentPowerArrayInt + shouldAdjust;

                // Set pulsewidth and gain for newPowerArrayInt
                if (currentPowerArrayInt >= 0 && currentPowerArrayInt <= 23) {
                    requestedPulsewidth = getPulsewidthForPowerV3(currentPowerArrayInt);
                    requestedGain = getGainForPowerV3(currentPowerArrayInt);
                }
                findFishActivity.updatePowerSliderOnMainThread(currentRange, requestedPulsewidth, requestedGain);
                adjustmentCount = 0;
            }
        }

        /**
         * Bands for the first streaming range: under 7.5 m gives 0, under 17 gives 1, under 27
         * gives 2, under 37 gives 3, deeper gives 4.
         */
        private void setRangeAfterInitialization(float depth) {
            if (depth < 7.5) {
                requestedAutorangingRange = 0;
            } else if (depth < 17f) {
                requestedAutorangingRange = 1;
            } else if (depth < 27f) {
                requestedAutorangingRange = 2;
            } else if (depth < 37f) {
                requestedAutorangingRange = 3;
            } else {
                requestedAutorangingRange = 4;
            }
        }

        /**
         * Power index to gain for 25 levels: index 0 gives 3, 1 to 4 give 4, 5 to 14 give index
         * minus 1, 15 to 24 give 15; other indices 4.
         */
        private int getGainForPowerV2(int currentPower) {
            int gainInt = 4;
            switch (currentPower+1) {
                case 1:
                    gainInt = 3;
                    break;
                case 2:
                    gainInt = 4;
                    break;
                case 3:
                    gainInt = 4;
                    break;
                case 4:
                    gainInt = 4;
                    break;
                case 5:
                    gainInt = 4;
                    break;
                case 6:
                    gainInt = 5;
                    break;
                case 7:
                    gainInt = 6;
                    break;
                case 8:
                    gainInt = 7;
                    break;
                case 9:
                    gainInt = 8;
                    break;
                case 10:
                    gainInt = 9;
                    break;
                case 11:
                    gainInt = 10;
                    break;
                case 12:
                    gainInt = 11;
                    break;
                case 13:
                    gainInt = 12;
                    break;
                case 14:
                    gainInt = 13;
                    break;
                case 15:
                    gainInt = 14;
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    gainInt = 15;
                    break;
                default:
                    break;
            }
            return gainInt;
        }

        /**
         * Power index to gain for 24 levels, 0 to 23: 0 gives 2, 1 gives 3, 2 and 3 fall through
         * to 4, 4 to 13 give index plus 1, 14 to 23 give 15; other indices 4.
         */
        private int getGainForPowerV3(int currentPower) {
            int gainInt = 4;
            switch (currentPower+1) {
                case 1:
                    gainInt = 2;
                    break;
                case 2:
                    gainInt = 3;
                    break;
                case 3:
                    break;
                case 4:
                    break;
                case 5:
                    gainInt = 5;
                    break;
                case 6:
                    gainInt = 6;
                    break;
                case 7:
                    gainInt = 7;
                    break;
                case 8:
                    gainInt = 8;
                    break;
                case 9:
                    gainInt = 9;
                    break;
                case 10:
                    gainInt = 10;
                    break;
                case 11:
                    gainInt = 11;
                    break;
                case 12:
                    gainInt = 12;
                    break;
                case 13:
                    gainInt = 13;
                    break;
                case 14:
                    gainInt = 14;
                    break;
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    gainInt = 15;
                    break;
                default:
                    break;
            }
            return gainInt;
        }

        /**
         * Inverse of the V2 power tables: gain 3 gives 0, gain 4 gives pulsewidth minus 2, gains 5
         * to 14 give the gain, gain 15 gives gain plus pulsewidth minus 6.
         */
        private int getPowerIndexForComponentsV2(int pulsewidth, int gain) {
            int powerIndex = 0;
            if (gain == 3) {
                powerIndex = 0;
            } else if (gain == 4) {
                powerIndex = pulsewidth - 2;
            } else if (gain < 15) {
                powerIndex = gain;
            } else if (gain == 15) {
                powerIndex = gain + pulsewidth - 6;
            }
            return powerIndex;
        }

        /**
         * Inverse of the V3 tables, matching them for indices 0 to 23. Gain 2 or 3 gives 0 or 1,
         * gain 4 gives pulsewidth minus 3 (5 gives 2), gains 5 to 14 give gain minus 1, gain 15
         * gives pulsewidth plus 8 (6 gives 14, 15 gives 23).
         */
        private int getPowerIndexForComponentsV3(int pulsewidth, int gain) {
            int powerIndex = 0;

            if (gain < 4) {
                powerIndex = gain - 2;
            } else if (gain == 4) {
                powerIndex = pulsewidth - 3;
            } else if (gain < 15) {
                powerIndex = gain - 1;
            } else if (gain == 15) {
                powerIndex = pulsewidth + 8;
            }
            return powerIndex;
        }

        /**
         * Power index to pulsewidth for 25 levels: 0 and 1 give 3, 2 gives 4, 3 gives 5, 4 to 15
         * give 6, 16 to 24 give index minus 9; other indices 3.
         */
        private int getPulsewidthForPowerV2(int currentPower) {
            int pulsewidthInt = 3;
            switch (currentPower+1) {
                case 1:
                    pulsewidthInt = 3;
                    break;
                case 2:
                    pulsewidthInt = 3;
                    break;
                case 3:
                    pulsewidthInt = 4;
                    break;
                case 4:
                    pulsewidthInt = 5;
                    break;
                case 5:
                    pulsewidthInt = 6;
                    break;
                case 6:
                    pulsewidthInt = 6;
                    break;
                case 7:
                    pulsewidthInt = 6;
                    break;
                case 8:
                    pulsewidthInt = 6;
                    break;
                case 9:
                    pulsewidthInt = 6;
                    break;
                case 10:
                    pulsewidthInt = 6;
                    break;
                case 11:
                    pulsewidthInt = 6;
                    break;
                case 12:
                    pulsewidthInt = 6;
                    break;
                case 13:
                    pulsewidthInt = 6;
                    break;
                case 14:
                    pulsewidthInt = 6;
                    break;
                case 15:
                    pulsewidthInt = 6;
                    break;
                case 16:
                    pulsewidthInt = 6;
                    break;
                case 17:
                    pulsewidthInt = 7;
                    break;
                case 18:
                    pulsewidthInt = 8;
                    break;
                case 19:
                    pulsewidthInt = 9;
                    break;
                case 20:
                    pulsewidthInt = 10;
                    break;
                case 21:
                    pulsewidthInt = 11;
                    break;
                case 22:
                    pulsewidthInt = 12;
                    break;
                case 23:
                    pulsewidthInt = 13;
                    break;
                case 24:
                    pulsewidthInt = 14;
                    break;
                case 25:
                    pulsewidthInt = 15;
                    break;
            }
            return pulsewidthInt;
        }

        /**
         * Power index to pulsewidth for 24 levels: 0 to 2 give 5, 3 to 14 give 6, 15 to 23 give
         * index minus 8 (15 gives 7, 23 gives 15); other indices 4.
         */
        private int getPulsewidthForPowerV3(int currentPower) {
            int pulsewidthInt = 5;
            switch (currentPower+1) {
                case 1:
                    pulsewidthInt = 5;
                    break;
                case 2:
                    pulsewidthInt = 5;
                    break;
                case 3:
                    pulsewidthInt = 5;
                    break;
                case 4:
                    pulsewidthInt = 6;
                    break;
                case 5:
                    pulsewidthInt = 6;
                    break;
                case 6:
                    pulsewidthInt = 6;
                    break;
                case 7:
                    pulsewidthInt = 6;
                    break;
                case 8:
                    pulsewidthInt = 6;
                    break;
                case 9:
                    pulsewidthInt = 6;
                    break;
                case 10:
                    pulsewidthInt = 6;
                    break;
                case 11:
                    pulsewidthInt = 6;
                    break;
                case 12:
                    pulsewidthInt = 6;
                    break;
                case 13:
                    pulsewidthInt = 6;
                    break;
                case 14:
                    pulsewidthInt = 6;
                    break;
                case 15:
                    pulsewidthInt = 6;
                    break;
                case 16:
                    pulsewidthInt = 7;
                    break;
                case 17:
                    pulsewidthInt = 8;
                    break;
                case 18:
                    pulsewidthInt = 9;
                    break;
                case 19:
                    pulsewidthInt = 10;
                    break;
                case 20:
                    pulsewidthInt = 11;
                    break;
                case 21:
                    pulsewidthInt = 12;
                    break;
                case 22:
                    pulsewidthInt = 13;
                    break;
                case 23:
                    pulsewidthInt = 14;
                    break;
                case 24:
                    pulsewidthInt = 15;
                    break;
                default:
                    pulsewidthInt = 4;
                    break;
            }

            return pulsewidthInt;
        }

        public int getCurrentMonitorMode() {
            return currentMonitorMode;
        }

        /**
         * Called by UdpThread for every full ping outside STREAM_ENDING. Only IDLE and REBOOT
         * change, so a ping arriving while idle starts streaming even without startStream, and
         * other states keep their own transitions.
         */
        public void setCurrentMonitorToStreamOn() {
            synchronized(monitorLock) {
                if (this.currentMonitorMode == STREAM_IDLE || this.currentMonitorMode == STREAM_REBOOT) {
                    this.currentMonitorMode = STREAM_ON;
                }
            }
        }

        /**
         * Only from IDLE. It clears the reported range, pulsewidth, gain, channel and TVG to -1,
         * keeping the confirmed frequency and mode. It queues pulsewidth and range five times
         * each, then five "$R", and enters STREAM_STARTING. From any other state it posts a
         * failure.
         */
        public void startStream() {
            if (this.currentMonitorMode == STREAM_IDLE) {

                Log.d(TAG, "STREAM_STARTING");
                findFishActivity.updateDebuggingLogWindow("STREAM_STARTING @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));

                this.startSilenceCount = 0;

                sonarRangeInt = -1;
                sonarPulsewidthInt = -1;
                sonarGainInt = -1;
                sonarChannelInt = -1;
                sonarTvgInt = -1;

                // Setting this now makes the first periodic burst in STREAM_ON wait a full
                // CTX_TIMEOUT.
                currentCtxTimestamp = CommonFunctions.getUnixTimestamp();
                Log.d(TAG, "$CTX BURST @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                findFishActivity.updateDebuggingLogWindow("$CTX BURST @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));

                sendPulsewidthCommand(requestedPulsewidth, 5);
                sendRangeCommand(requestedRange, 5);

                lastPingTimestamp = 0;
                // Queued after the range command, because range and pulsewidth commands delete any
                // "$R" already queued.
                sendCtxCommand(5);

                this.currentMonitorMode = STREAM_STARTING;
            } else {
                Log.d(THAD, "TRIED TO START STREAM WHEN IT WASNT IDLE - MUST SET SWITCH BACK TO OFF");
                mHandler.obtainMessage(UDP_FUNCTION_FAILED, "STREAM NOT IDLE @ startStream").sendToTarget();
            }
        }

        /**
         * Only from IDLE: stores the targets and starts frequency setup, which leads to mode setup
         * and then startStream. From STREAM_ENDING it posts a failure; from any other state the
         * call does nothing.
         */
        public void setupStream(boolean isFreqHi, int mode, int range, int pulsewidth, int gain, int tvg) {
            if (this.currentMonitorMode == STREAM_IDLE) {
                Log.d(TAG, "STREAM_SETUP");
                findFishActivity.updateDebuggingLogWindow("STREAM_SETUP @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                requestedFrequencyIsHi = isFreqHi;
                requestedMode = mode;
                requestedRange = range;
                requestedPulsewidth = pulsewidth;
                requestedGain = gain;
                requestedTvg = tvg;

                this.requestedFrequency = 0;
                if (requestedFrequencyIsHi) {
                    requestedFrequency = 1;
                }

                setupFrequency();
            } else if (this.currentMonitorMode == STREAM_ENDING) {
                Log.d(TAG, "STREAM_ENDING, CAN NOT START");
                Log.d(THAD, "SHOULD SET SWITCH BACK TO OFF");
                mHandler.obtainMessage(UDP_FUNCTION_FAILED, "STREAM_ENDING @ setupStream").sendToTarget();
            }
        }

        /**
         * Same as the six-argument form, but also sets the channel that STREAM_ON enforces in
         * single-transducer mode.
         */
        public void setupStream(boolean isFreqHi, int mode, int range, int pulsewidth, int gain, int tvg, int channel) {
            if (this.currentMonitorMode == STREAM_IDLE) {
                Log.d(TAG, "STREAM_SETUP");
                findFishActivity.updateDebuggingLogWindow("STREAM_SETUP @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
                requestedFrequencyIsHi = isFreqHi;
                requestedMode = mode;
                requestedRange = range;
                requestedChannel = channel;
                requestedPulsewidth = pulsewidth;
                requestedGain = gain;
                requestedTvg = tvg;

                requestedFrequency = 0;
                if (requestedFrequencyIsHi) {
                    requestedFrequency = 1;
                }
                setupFrequency();
            } else if (this.currentMonitorMode == STREAM_ENDING) {
                Log.d(TAG, "STREAM_ENDING, CAN NOT START");
                Log.d(THAD, "SHOULD SET SWITCH BACK TO OFF");
                mHandler.obtainMessage(UDP_FUNCTION_FAILED, "STREAM_ENDING @ setupStream").sendToTarget();
            }
        }

        /**
         * Marks the frequency unknown and enters SETTING_FREQUENCY. A helper thread queues one
         * "$U" command after 100 ms, while the monitor itself resends on each tick until UdpThread
         * stores the reply.
         */
        private void setupFrequency() {
            this.frequencySilenceCount = 0;
            sonarFrequencyInt = -1;
            Log.d(TAG, "SETUP_FREQ " + requestedFrequencyIsHi);
            findFishActivity.updateDebuggingLogWindow("SETUP_FREQ " + requestedFrequencyIsHi + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));

            this.currentMonitorMode = SETTING_FREQUENCY;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e){
                        e.printStackTrace();
                    }
                    sendFrequencyCommand(requestedFrequencyIsHi, 1);
                }
            });
            thread.start();
        }

        /**
         * Marks the mode unknown and enters SETTING_MODE; like setupFrequency, a helper thread
         * queues one command after 100 ms, and the monitor repeats it each tick until a "#V"
         * reply.
         */
        private void setupMode() {
            this.modeSilenceCount = 0;
            sonarModeInt = -1;
            Log.d(TAG, "SETUP_MODE " + requestedMode);
            findFishActivity.updateDebuggingLogWindow("SETUP_MODE " + requestedMode + " @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));

            this.currentMonitorMode = SETTING_MODE;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e){
                        e.printStackTrace();
                    }
                    sendModeCommand(requestedMode, 1);
                }
            });
            thread.start();
        }

        /**
         * Does nothing when idle. Otherwise it enters STREAM_ENDING and records the time, which
         * the ending state compares against its 2000-unit limit.
         */
        public void stopStream() {
            if (this.currentMonitorMode == STREAM_IDLE) {
                return;
            }

            Log.d(TAG, "STREAM_ENDING");
            findFishActivity.updateDebuggingLogWindow("STREAM_ENDING @ " + NewCommonFunctions.getDetailedTimeStringFromDate(new Date()));
            synchronized(monitorLock) { this.currentMonitorMode = STREAM_ENDING; }
            this.endSilenceCount = 0;
            this.requestedEndTimestamp = CommonFunctions.getUnixTimestamp();
        }

        public void onPause() {
            synchronized(monitorLock) {
                this.monitorThreadPaused = true;
            }
        }

        public void onResume() {
            synchronized(monitorLock) {
                this.monitorThreadPaused = false;
                monitorLock.notifyAll();
                Log.d(TAG, "MonitorThread RESUMED");
            }
        }

        /**
         * The loop ends after its current tick and sleep.
         */
        public void cancel() {
            this.monitorThreadRun = false;
        }

        /**
         * Setters only change the target; the next STREAM_ON tick sees the mismatch and sends the
         * command until a ping reports the new value.
         */
        public void setRequestedMode(int mode) {
            this.requestedMode = mode;
        }

        public void setRequestedChannel(int channel) {
            this.requestedChannel = channel;
        }

        public void setRequestedFrequency(int frequency) {
            this.requestedFrequency = frequency;
        }

        public void setRequestedRange(int range) {
            this.requestedRange = range;
        }

        public void setRequestedPulsewidth(int pulsewidth) {
            this.requestedPulsewidth = pulsewidth;
        }

        public void setRequestedGain(int gain) {
            this.requestedGain = gain;
        }

        public void setRequestedTvg(int tvg) {
            this.requestedTvg = tvg;
        }

    }
    /**
     * These forwarders need connect() to have created the MonitorThread.
     */
    public void requestNewPulseWidth(int requestedNewPulseWidth) {
        monitorThread.setRequestedPulsewidth(requestedNewPulseWidth);
    }

    public void requestNewFrequency(int requestedNewFrequency) {
        monitorThread.setRequestedFrequency(requestedNewFrequency);
    }

    public void requestNewRange(int requestedNewRange) {
        monitorThread.setRequestedRange(requestedNewRange);
    }

    public void requestNewGain(int requestedNewGain) {
        monitorThread.setRequestedGain(requestedNewGain);
    }

    public void requestNewTvg(int requestedNewTvg) {
        monitorThread.setRequestedTvg(requestedNewTvg);
    }

    public void requestNewSonarChannel(int requestedNewSonarChannel) {
        monitorThread.setRequestedChannel(requestedNewSonarChannel);
    }

    public void requestNewTransducerMode(int requestedNewTransducerMode) {
        monitorThread.setRequestedMode(requestedNewTransducerMode);
    }

    public void requestStreamEnd() {
        monitorThread.stopStream();
    }

    /**
     * Called from the SETTING_MODE state once the mode is confirmed, after it has set the monitor
     * back to IDLE.
     */
    private void requestStreamStart() {
        monitorThread.startStream();
    }

    public void requestStreamSetup(boolean isFreqHi, int mode, int range, int pulsewidth, int gain, int tvg) {
        monitorThread.setupStream(isFreqHi, mode, range, pulsewidth, gain, tvg);
    }

    public void requestStreamSetup(boolean isFreqHi, int mode, int range, int pulsewidth, int gain, int tvg, int channel) {
        monitorThread.setupStream(isFreqHi, mode, range, pulsewidth, gain, tvg, channel);
    }

    /**
     * A framed reply has 0xFF at index 0 and 0xFE at index length - 1; length must be at least 1
     * and within the buffer.
     */
    private boolean checkForValidStartAndEnd(byte[] statusBuffer, int length) {
        boolean returnValue = false;
        int start = statusBuffer[0]& 0xFF;
        if (start == 255) {
            int max = length - 1;
            int end = statusBuffer[max]& 0xFF;
            if (end == 254) {
                returnValue = true;
            }
        }

        return returnValue;
    }

}
