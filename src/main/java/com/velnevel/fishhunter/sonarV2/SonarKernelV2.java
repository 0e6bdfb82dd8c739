/*
 * Drives a Bluetooth sonar. It connects to one device by MAC address, sends text commands one at a
 * time from a queue, collects the reply bytes, and decodes pairs of ping frames into depth, water
 * temperature, battery level, colour columns and fish runs. toggleSonar queues range and pulse
 * commands. Bluetooth events arrive in SonarMessageHandler, which appends bytes to inputBuffer and
 * calls checkForEndOfData; that method handles a finished reply and, while sonarIsOn, queues the
 * next $TX, so scanning repeats by itself. With autoranging, the first frames go to a three-step
 * range search, and later depths drive range changes. Depth tracking lives in static fields that
 * every getDepthForColumn call reads and updates.
 */
package com.velnevel.fishhunter.sonarV2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.SinglePingData;
import com.velnevel.fishhunter.data.SonarDepthInfo;
import com.velnevel.fishhunter.fragments.SonarRangeSettingsFragment;
import com.velnevel.fishhunter.sonar.BluetoothKernel;
import com.velnevel.fishhunter.sonar.ColorMap;
import com.velnevel.fishhunter.sonar.SonarData;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SonarKernelV2 {

    /**
     * Created once in setupBluetoothKernel, replaced by attemptSonarConnection when absent or
     * already connected, and set to null by destroy.
     */
    public BluetoothKernel bluetoothKernel;
    private Context mContext;
    private Handler mHandler;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Reset by setupBluetoothKernel and attemptToReconnect, incremented per connect attempt, and
     * used only for logging.
     */
    private int numberOfBluetoothConnectionAttempts;
    private SonarMessageHandler sonarMessageHandler;
    private String sonarMacAddress;
    /**
     * Number of replays dataRecycler has run since injectRecycledData reset it to 0.
     */
    private int recycleIndex;
    /**
     * FIFO of pending command strings. processNextCommand removes and sends the head. The next
     * command normally goes out only after checkForEndOfData has handled the previous reply, so
     * one command is in flight at a time.
     */
    private ArrayList<String> commandList;
    /**
     * While sonarIsOn is true, every handled reply queues another $TX. While isPaused is true,
     * queued commands are held rather than sent. mustExit makes switching the sonar off finish the
     * activity.
     */
    public boolean sonarIsOn, isPaused, mustExit;
    /**
     * While isInitialRangeSearch is true, frame pairs go to checkInitialRanges instead of the
     * display. skipAsFirstScan drops the first complete frame pair after autoranging starts.
     */
    private boolean isInitialRangeSearch, skipAsFirstScan;
    /**
     * Depth in meters of the last decoded ping; -1 means there is none yet, which suppresses the
     * depth-jump broadcast.
     */
    private float previousDepth;
    /**
     * isBluetoothSetupAttempted makes setupBluetoothKernel build the handler and kernel once.
     * isAttemptingToReconnect selects the lost-connection warning and suppresses the ready toast.
     */
    private boolean isBluetoothSetupAttempted, isAttemptingToReconnect;
    public boolean isAutoranging;
    /**
     * Depths in meters measured at ranges 0, 1 and 2 during the initial search. -1 marks a slot
     * not yet measured, and 0 means no bottom was found at that range.
     */
    public float[] rangeSearchDepthArray;
    private ColorMap colorMap;
    /**
     * Timeout for the pending $TX reply. At most one is armed, because each new $TX cancels the
     * old one first.
     */
    private Timer txTimer;
    public static final String TAG = "SonarKernelV2";
    /**
     * Static and false here, so the guarded debug logging is skipped.
     */
    private static boolean logDebugData = false;
    /**
     * Replays the frame held in recycleData every 500 ms after a $TX reply timed out. recycleIndex
     * counts from 0 to 90, giving 91 replays (about 45 seconds), unless real data or a reconnect
     * stops it first.
     */
    private Runnable dataRecycler = new Runnable() {
        final int mInterval = 1000/2; //delay, in millis

        @Override
        public void run() {

                if (logDebugData) Log.d(TAG, "dataRecycler " + recycleIndex);

                // A replay decodes the saved recycleData copy, not inputBuffer, and does not queue
                // another $TX; this runnable reschedules itself instead.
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
     * Static tracking state shared by all instances. currentDepth is the sample index of the
     * tracked bottom, blankIndex is where the near-field blank ends, and failedDepthFindCount
     * counts pings without an acceptable peak. otherDepth and otherFailedDepthFindCount follow a
     * shallower competing peak.
     */
    public static int currentDepth, currentRangeScale, blankIndex, failedDepthFindCount, otherDepth,
            otherFailedDepthFindCount;
    /**
     * didStart is set when the sonar is switched on and cleared after the first valid ping; while
     * it is set, each getDepthForColumn call drops the depth lock. foundDepth says whether
     * currentDepth is a locked track.
     */
    public static boolean didStart, foundDepth;
    /**
     * Added to 25% of the column maximum to form the echo threshold in getDepthForColumn.
     */
    public static int minimumThreshold = 50;

    /**
     * Start of the current connect window. BTMODE_CONNECT_FAILED retries until 50 seconds have
     * passed since this time.
     */
    private Date timeoutStartDate;
    private FindFishV2Activity findFishActivity;
    private SonarData sonarData;
    /**
     * receivedByteCount counts every byte since the last command was sent, including bytes dropped
     * past the buffer end. indexOfLiveScan counts the live columns passed to the display and the
     * fish search.
     */
    private int receivedByteCount, indexOfLiveScan;
    /**
     * Next write position in inputBuffer, capped at 4096 and reset to 0 by sendStringCommand.
     */
    public int inputOffset = 0;
    /**
     * Copy of the last live 2052-byte frame pair, replayed when a $TX reply times out. It also
     * serves as the lock object for copying frames.
     */
    private byte[] recycleData;
    public byte[] inputBuffer;
    /**
     * Recorded scan file names in order, oldest first, guarded by synchronizing on the list itself
     * and trimmed to 1600 entries.
     */
    private ArrayList<String> sonarRawDataList;



    /**
     * The context is cast to Activity, so it must be one. findFishActivity is assigned only when
     * the runtime class is exactly FindFishV2Activity, and most UI calls below go through it.
     */
    public SonarKernelV2(Context context, String macAddress, SonarData sonarData) {
        mContext = context;
        this.sonarData = sonarData;
        sonarMacAddress = macAddress;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        isAttemptingToReconnect = false;
        commandList = new ArrayList<>();
        colorMap = new ColorMap();
        // Bound to the constructing thread's looper. dataRecycler and the posted $TX restart run
        // on that thread.
        mHandler = new Handler();
        if (((Activity)mContext).getClass().equals(FindFishV2Activity.class)) {
            findFishActivity = (FindFishV2Activity) mContext;
        }
        indexOfLiveScan = 0;
        // Room for two 1026-byte ping frames, the size of one complete $TX reply.
        recycleData = new byte[2052];
        // Larger than one reply, so an overlong reply can be counted and rejected; bytes past
        // index 4095 are dropped.
        inputBuffer = new byte[4096];


        loadSonarRawDataList();
    }

    private void loadSonarRawDataList() {
        sonarRawDataList = NewCommonFunctions.getRawSonarScanFilenamesInOrder(mContext);
    }

    /**
     * The attempt counter and the 50 s window are reset on every call. The message handler and
     * kernel are built, the connect dialog shown and a connection started only on the first call.
     */
    public void setupBluetoothKernel() {
        numberOfBluetoothConnectionAttempts = 0;
        timeoutStartDate = new Date();
        if (isBluetoothSetupAttempted) return;
        isBluetoothSetupAttempted = true;
        sonarMessageHandler =  new SonarMessageHandler(this);
        bluetoothKernel = new BluetoothKernel(sonarMessageHandler);
        findFishActivity.launchConnectDialog();
        attemptSonarConnection();
    }

    public void destroy() {
        if (bluetoothKernel != null) {
            bluetoothKernel.stopKernel();
            bluetoothKernel = null;
        }
    }

    /**
     * Called on BTMODE_DISCONNECTED. It stops the current kernel but keeps the object, so
     * attemptSonarConnection reuses it, and it opens a fresh 50 s retry window.
     */
    private void attemptToReconnect() {
        if (bluetoothKernel != null) {
            bluetoothKernel.stopKernel();
        }
        isAttemptingToReconnect = true;
        numberOfBluetoothConnectionAttempts = 0;
        timeoutStartDate = new Date();
        attemptSonarConnection();
    }

    /**
     * Receives BluetoothKernel events on the looper of the thread that created it. It holds the
     * kernel only through a WeakReference, so queued messages do not keep the kernel reachable.
     */
    private static class SonarMessageHandler extends Handler {
        private final WeakReference<SonarKernelV2> mSonarKernel;

        public SonarMessageHandler(SonarKernelV2 sonarKernelV2) {
            mSonarKernel = new WeakReference<>(sonarKernelV2);
        }

        @Override
        public void handleMessage(Message msg) {
            SonarKernelV2 sonarKernel = mSonarKernel.get();

            switch (msg.what) {
                case BluetoothKernel.BTMODE_DISCONNECTED:
                    if (logDebugData) Log.d(TAG, "case BluetoothKernel.BTMODE_DISCONNECTED");
                    sonarKernel.attemptToReconnect();
                    break;

                case BluetoothKernel.BTMODE_CONNECTED:
                    if (logDebugData) Log.d(TAG, "case BluetoothKernel.BTMODE_CONNECTED");
                    sonarKernel.sonarJustConnected();
                    break;

                case BluetoothKernel.BTMSG_READ: // incoming data
                    // Any live bytes cancel pending replays of recycled frames, so real data takes
                    // over at once.
                    sonarKernel.stopRecyclingData();

                    int packetLength = msg.arg1;
                    byte[] data = (byte[]) msg.obj;

                    // Appends the packet at inputOffset and drops bytes past 4096, while
                    // receivedByteCount still counts all of them. For example, with inputOffset
                    // 4000 and a 200-byte packet, 96 bytes are stored, inputOffset becomes 4096
                    // and the count rises by 200.
                    for (int i = 0; i < packetLength; i++) {
                        if ((sonarKernel.inputOffset + i) < 4096) {
                            sonarKernel.inputBuffer[sonarKernel.inputOffset + i] = data[i];
                        }
                    }

                    if ((sonarKernel.inputOffset+packetLength) < 4096) {
                        sonarKernel.inputOffset = (sonarKernel.inputOffset + packetLength);
                    } else {
                        sonarKernel.inputOffset = 4096;
                    }
                    sonarKernel.receivedByteCount = (sonarKernel.receivedByteCount + packetLength);
                    sonarKernel.checkForEndOfData();
                    break;

                case BluetoothKernel.BTMODE_CONNECT_FAILED:
                    if (logDebugData) Log.d(TAG, "case BluetoothKernel.BTMODE_CONNECT_FAILED");
                    Date currentTime = new Date();
                    // Seconds since the window opened. Under 50, the connection is retried at
                    // once; otherwise the user is warned.
                    long timoutCheckInSeconds = NewCommonFunctions.getDifferenceInSecondsFromTwoDates(sonarKernel.timeoutStartDate, currentTime);
                    if (timoutCheckInSeconds < 50) {
                        sonarKernel.attemptSonarConnection();
                    } else {
                        sonarKernel.warnForLostConnection();
                    }

                    break;
            }
        }
    }

    private void saveSonarMacAddressToDatabase(String macAddress) {
        AppInstanceData.myFhDbHelper.setLastConnectedSonarMacAddress(macAddress);
    }

    /**
     * Records the first-ever connection and the MAC address. Only a first connection, not a
     * reconnect, closes the progress dialog and shows the ready toast. If the sonar was already
     * scanning, replays stop and the $TX loop restarts.
     */
    private void sonarJustConnected() {

        final boolean hasInstanceConnectedToSonar = AppInstanceData.myFhDbHelper.checkIfInstanceHasConnectedToSonar();
        if (!hasInstanceConnectedToSonar) {
            AppInstanceData.myFhDbHelper.setInstanceHasConnectedToSonar();
            AppInstanceData.hasInstanceConnectedToSonar = true;
        }
        saveSonarMacAddressToDatabase(sonarMacAddress);
        if (!isAttemptingToReconnect) {
            findFishActivity.killSonarConnectProgressDialog();
            NewCommonFunctions.showCenterToast(findFishActivity, findFishActivity.getResources().getString(R.string.sonar_is_ready), Toast.LENGTH_SHORT);
        }
        isAttemptingToReconnect = false;
        if (sonarIsOn) {
            stopRecyclingData();
            checkAndAddTxCommand();
        }


    }

    /**
     * A $TX is queued only when the queue is empty, so pending range and pulse commands go out
     * first and $TX commands never pile up. The queue head is then sent.
     */
    private void checkAndAddTxCommand() {
        if (commandList.size() == 0) {
            sendTxCommand();
        }
        processNextCommand();
    }

    /**
     * Switching off only clears sonarIsOn, and the loop ends because reply handlers queue $TX only
     * while it is set. Switching on sends the range command at once and queues a pulse command.
     * After the range reply, checkForEndOfData sends the pulse command because the queue is not
     * empty, and after the pulse reply the empty queue yields the first $TX.
     */
    public void toggleSonar() {

        if (sonarIsOn) {
            sonarIsOn = false;
            if (mustExit) {
              ((Activity) mContext).finish();
            }
        } else {
            sonarIsOn = true;
            didStart = true;
            if (AppInstanceData.isDepthFinderOn && AppInstanceData.isSaveDepthOn && AppInstanceData.isSaveLocationOn) {
                findFishActivity.getLocationForSaving();
            }
            isAutoranging = SonarRangeSettingsFragment.getSonarAutorangeSetting();

            if (isAutoranging) {
                // The search starts at range 0, with every slot at -1 (unmeasured) and the first
                // complete frame pair set to be skipped.
                isInitialRangeSearch = true;
                skipAsFirstScan = true;
                previousDepth = -1;
                rangeSearchDepthArray = new float[3];
                rangeSearchDepthArray[0] = -1;
                rangeSearchDepthArray[1] = -1;
                rangeSearchDepthArray[2] = -1;

                NewCommonFunctions.showCenterToast(findFishActivity, findFishActivity.getResources().getString(R.string.optimizing_range_settings), Toast.LENGTH_SHORT);

                int pulsesetting = NewCommonFunctions.getPulseWidthSetting(0, AppInstanceData.sonarGainIndex,
                        findFishActivity.isIceFishingMode);
                // Stores range 0 with its pulse width; low-gain units always use pulse setting 1.
                NewCommonFunctions.setNewRangeScaleInDatabase(0, AppInstanceData.isLowGainSonar ? 1 : pulsesetting);

                setInitialRangeSetting(AppInstanceData.sonarRangeIndex);
                if (AppInstanceData.isLowGainSonar) {
                    requestPulseSetting(1);
                } else {
                    requestPulseSetting(AppInstanceData.sonarPulseWidth);
                }


            } else {
                AppInstanceData.sonarPulseWidth = NewCommonFunctions.getPulseWidthSetting(AppInstanceData.sonarRangeIndex,
                        AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode);
                setInitialRangeSetting(AppInstanceData.sonarRangeIndex);
                showRangeToast(AppInstanceData.sonarRangeIndex);
                if (AppInstanceData.isLowGainSonar) {
                    requestPulseSetting(1);
                } else {
                    requestPulseSetting(AppInstanceData.sonarPulseWidth);
                }
            }
        }


    }

    /**
     * Any index other than 1 to 4, including 0 and negative values, falls to the default 10 m / 33
     * ft label.
     */
    private void showRangeToast(int rangeScale) {
        String rangeScaleString;

        switch (rangeScale) {
            default:
                rangeScaleString = AppInstanceData.isMetric ? " 10m" : " 33ft";
                break;

            case 1:
                rangeScaleString = AppInstanceData.isMetric ? " 20m" : " 66ft";
                break;

            case 2:
                rangeScaleString = AppInstanceData.isMetric ? " 30m" : " 99ft";
                break;

            case 3:
                rangeScaleString = AppInstanceData.isMetric ? " 40m" : " 132ft";
                break;

            case 4:
                rangeScaleString = AppInstanceData.isMetric ? " 50m" : " 165ft";
                break;
        }

        NewCommonFunctions.showCenterToast(mContext, (mContext.getResources().getString(R.string.range_set_to) + rangeScaleString), Toast.LENGTH_SHORT);
    }

    /**
     * A frame is valid when byte 0 is 0xFF and byte 1025 is 0xFE, the same start and end markers
     * used to recognise setup replies.
     */
    private boolean verifyTxPing(byte[] buffer) {
        int b0, b1;
        b0 = buffer[0] & 0xff;
        b1 = buffer[1025] & 0xff;
       return (b0 == 255 && b1 == 254);

    }

    /**
     * Writes the raw 1026-byte frame on a background thread to the scan cache directory, named by
     * a millisecond timestamp plus ".rsd". If the write fails, the file is not added to the list;
     * otherwise registration runs on a further thread.
     */
    private void saveSingleScan(final byte[] tmpTxBuffer) {
        new Thread(new Runnable() {
          @Override
          public void run() {
              final String filenameForScan = NewCommonFunctions.getUnixTimestampInMillescondsString();
              String filename = filenameForScan + ".rsd";
              FileOutputStream fos = null;
              try {
                  File mFile = new File(NewCommonFunctions.getRawSonarDataStoreCacheDir(mContext), filename);
                  try {
                      mFile.createNewFile();
                  } catch (IOException e) {
                      e.printStackTrace();
                  }
                  fos = new FileOutputStream(mFile);
                  try {
                      fos.write(tmpTxBuffer);
                  } catch (IOException e) {
                      e.printStackTrace();
                      return;
                  } finally {
                      //Always close the FileOutputStream
                      try {
                          fos.close();
                      } catch (IOException e) {
                          e.printStackTrace();
                      }
                  }
                  addNewAndDeleteUnneededScans(filenameForScan);
              } catch (FileNotFoundException e) {
                  e.printStackTrace();
              }
          }
      }).start();
    }

    /**
     * A removal deletes the file named by the caller and always drops list index 0, so callers
     * must pass the head's name. The lock is reentrant, so callers may already hold it.
     */
    private void addOrRemoveFromSonarRawDataList(String fileName, boolean isRemove) {
        synchronized(sonarRawDataList) {
            if (isRemove) {
                NewCommonFunctions.deleteSingleScanFromRawDataStore(mContext, fileName);
                sonarRawDataList.remove(0);
            } else {
                sonarRawDataList.add(fileName);
            }
        }
    }
    /**
     * Appends the new name, then removes the oldest when the size exceeds 1600, so each add beyond
     * the limit deletes one old file.
     */
    private void addNewAndDeleteUnneededScans(final String fileName) {
        new Thread(new Runnable() {
          @Override
          public void run() {
              synchronized (sonarRawDataList) {
                  addOrRemoveFromSonarRawDataList(fileName, false);
                  if (sonarRawDataList.size() > 1600) {
                      addOrRemoveFromSonarRawDataList(sonarRawDataList.get(0), true);
                  }
              }
          }
      }).start();

    }

    /**
     * Frame layout as read here: byte 1 is the range index, bytes 3 and 4 feed the temperature,
     * byte 5 is the raw battery value, and bytes 25 to 1024 are 1000 echo samples. Each sample is
     * mapped through the colour map. Any exception is printed and the zero defaults are returned.
     */
    private SinglePingData decodeSinglePing(byte[] buffer) {
        final SinglePingData singlePingData = new SinglePingData();
        singlePingData.depthInMeters = 0;
        singlePingData.batteryPercentage = 0;
        singlePingData.waterTemperatureInCelsius = 0;

        try {
            int[] sonarRawDataColumn = new int[1000];
            int[] sonarDataColumn = new int[1000];
            // This local hides the colorMap field, and the static table is used.
            int[] colorMap = ColorMap.getColorMap();

            for (int i = 25; i < 1025; i++) {
                sonarRawDataColumn[i-25] = (int) (buffer[i] & 0xff);
                sonarDataColumn[i-25] = colorMap[sonarRawDataColumn[i-25]];

            }

            int rawSonarScale = (int) (buffer[1] & 0xff);

            singlePingData.rangeInt = rawSonarScale;
            singlePingData.waterTemperatureInCelsius = (float) convertRawTemperatureValues( (int) (buffer[3] & 0xff), (int) (buffer[4] & 0xff));
            singlePingData.batteryPercentage = getSonarBatteryLevel(convertRawBatteryValue((int) (buffer[5] & 0xff)));

            final SonarDepthInfo sonarDepthInfo = SonarKernelV2.this.calculateDepth(sonarRawDataColumn, rawSonarScale, indexOfLiveScan);
            singlePingData.depthInMeters = sonarDepthInfo.depth;

            // During the initial range search a ping only yields a depth: nothing is added to the
            // display and indexOfLiveScan does not advance.
            if (!isInitialRangeSearch) {
                sonarData.checkAndAddIntColorColumn(sonarDataColumn);
                findFishActivity.updateRulerRange(rawSonarScale);
                sonarData.checkAndAddDepthValue(sonarDepthInfo);
                indexOfLiveScan++;
            }

            // Broadcasts a long toast when depth more than doubles between decoded pings, for
            // example 3.0 m followed by 6.5 m, except on low-gain units. previousDepth updates on
            // every decoded ping, including search pings and replays.
            if (previousDepth != -1) {
                if (sonarDepthInfo.depth > previousDepth * 2 && !AppInstanceData.isLowGainSonar) {
                    Intent localIntent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "SONAR_KERNEL");
                    String myMessage = findFishActivity.getResources().getString(R.string.choppy_or_shallow_water);
                    localIntent.putExtra("SHOW_LONG_TOAST", myMessage);
                    findFishActivity.sendBroadcast(localIntent);
                }
            }
            previousDepth = sonarDepthInfo.depth;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (logDebugData) Log.d(TAG, "data.depthInMeters " + singlePingData.depthInMeters);
        }
        return singlePingData;
    }

    /**
     * The search starts with a blank offset of 0. Outside the initial search, fish are sought
     * between the end of the blank and the bottom index.
     */
    public SonarDepthInfo calculateDepth(int[] sampleData, int rangeScale, int currentIndex) {
      final SonarDepthInfo sonarDepthInfo = getDepthForColumn(sampleData, rangeScale, 0);
      if (!isInitialRangeSearch) {
          findFishInSegment(sampleData, sonarDepthInfo.blankIndex, sonarDepthInfo.depthIndex, currentIndex, sonarDepthInfo.rangeIndex);
      }

      return sonarDepthInfo;
    }

    /**
     * Finds the end of the near-field blank, collects rising-edge echo peaks, then updates the
     * static depth track. The result is converted to meters for the given range.
     */
    public static SonarDepthInfo getDepthForColumn(int[] sampleData, int rangeScale, int blankOffset) {
        SonarDepthInfo sonarDepthInfo = new SonarDepthInfo();
        // A range change or a fresh start drops the lock, so the next peak found is taken as the
        // new depth.
        if (rangeScale != currentRangeScale || didStart) {
            foundDepth = false;
            currentRangeScale = rangeScale;
        }

        final int maxPeaks = 50;
        int degPeakArray[] = new int[50];
        int count = 0, index;
        // The static blankIndex doubles as the working blank position for this call.
        blankIndex = blankOffset;
        int maxValue = 0;
        int Threshold = 0;

        for (int i = 0; i < 50; i++) {
            degPeakArray[i] = 0;
        }

        // Minimum blank start by range: range 1 uses 25, range 2 uses 20, range 3 uses 8, any
        // other non-zero range uses 6, and range 0 uses 10 on low-gain units and 30 otherwise.
        if (rangeScale != 0) {
            switch (rangeScale) {
                case 1:
                    if (blankIndex < 25) blankIndex = 25;
                    break;
                case 2:
                    if (blankIndex < 20) blankIndex = 20;
                    break;
                case 3:
                    if (blankIndex < 8) blankIndex = 8;
                    break;
                default:
                    if (blankIndex < 6) blankIndex = 6;
                    break;
            }
        } else {
            if (AppInstanceData.isLowGainSonar) {
                if (blankIndex < 10) blankIndex = 10;
            } else {
                if (blankIndex < 30) blankIndex = 30;
            }
        }


        int blankCount;
        // Finds the first sample below 60 before index 400. Except on low-gain units, the next ten
        // samples must also be below 60. The inner loop reads at most index 409.
        for (blankCount = blankIndex; blankCount < 400 ; blankCount++) {
            if ((int) (sampleData[blankCount] & 0xff) < 60) {
                boolean blank = true;
                if (!AppInstanceData.isLowGainSonar) {
                    for (int i = (blankCount + 1); i < (blankCount + 11); i++) {
                        if ((int) (sampleData[i] & 0xff) >= 60) {
                            blank = false;
                            break;
                        }
                    }
                }
                if (blank) break;
            }
        }
        // no quiet region found within the first 400 samples
        if (blankCount >= 400) blankCount = 0;

        // A 0 here makes the maximum and the peak scan cover the whole column.
        blankIndex = blankCount;

        if (logDebugData) {
            Log.d(TAG, "blankIndex " + blankIndex);
            Log.d(TAG, "rangeScale " + rangeScale);
        }

        for (int i=blankIndex; i<1000; i++) {
            if ((int) (sampleData[i] & 0xff) > maxValue) {
                maxValue = (int) (sampleData[i] & 0xff);
            }
        }

        // Example: maxValue 200 gives cutoff 120 and threshold 50 + 50 = 100. maxValue 40 gives 10
        // + 50 = 60, which the floor raises to 70.
        int maxPeakCutoff = (int) ((float) maxValue * 0.60);
        Threshold = (int) ((float) maxValue * 0.25);
        Threshold += minimumThreshold;
        Threshold = Threshold < 70 ? 70 : Threshold;

        for (index=blankIndex+1; index<1000; index++) {

            // From a rising edge, bottom walks forward while samples stay between the threshold
            // and the cutoff. The first sample above the cutoff records the edge index as a peak,
            // and a sample below the threshold ends the run with no peak. index then jumps to
            // bottom, so walked samples are not rescanned. With threshold 100 and cutoff 120, the
            // samples 90, 105, 110, 130 record the index of 105, while 90, 105, 95 record nothing.
            if((int) (sampleData[index-1] & 0xff) < Threshold && (int) (sampleData[index] & 0xff) >= Threshold) {//Rising edge; it is a depth peak candidate only if the echo climbs above the peak cutoff

                int top = index;
                int bottom = index;
                while (bottom < 1000) {
                    if ((int) (sampleData[bottom] & 0xff) >= Threshold) {
                        if ((int) (sampleData[bottom] & 0xff) <= maxPeakCutoff) {
                            bottom++;
                            continue;
                        }
                        if (count < maxPeaks) {
                            degPeakArray[count] = top;
                            count += 1;
                        }
                    }
                    index = bottom;
                    break;
                }
            }

        }

        if (logDebugData) Log.d(TAG, "currentDepth " + currentDepth);

        // With a lock and no peak, five misses keep the old depth and the sixth clears the lock,
        // since the counter goes 0 to 5 before resetting.
        if (foundDepth) {
            if (degPeakArray[0] == 0) {
                if (failedDepthFindCount < 5) {
                    failedDepthFindCount += 1;
                } else {
                    failedDepthFindCount = 0;
                    foundDepth = false;
                }

            } else {
                // Picks the peak closest to currentDepth by index distance; on a tie the earlier
                // peak is kept because the comparison is strict.
                int newdiff = 3000;
                int nearestPeak = 0;
                index = 0;
                while((index < 50) && (degPeakArray[index] != 0)) {
                    if(degPeakArray[index] > currentDepth) {
                        if ((degPeakArray[index] - currentDepth) < newdiff) {
                            newdiff = degPeakArray[index] - currentDepth;
                            nearestPeak = index;
                        }
                    }
                    else if(currentDepth - degPeakArray[index] < newdiff){
                        newdiff = currentDepth - degPeakArray[index];
                        nearestPeak = index;
                    }
                    index++;
                }

                if (logDebugData) Log.d(TAG, "min_diff " + newdiff);
                // Within 200 samples, the bottom follows the nearest peak. When shallower peaks
                // exist, otherDepth follows the closest of them; after 20 pings in a row within
                // 100 samples, the next such ping moves currentDepth to it.
                if (newdiff < 200) {
                    failedDepthFindCount = 0;
                    currentDepth = degPeakArray[nearestPeak];
                    if (nearestPeak > 0) {
                        if (otherDepth == 0) {
                            otherDepth = degPeakArray[0];
                        } else {
                            newdiff = 3000;
                            // Only peaks shallower in the list than the chosen bottom are
                            // candidates for otherDepth.
                            for (int i = 0, limit = nearestPeak; i < limit; i++) {
                                if (degPeakArray[i] > otherDepth) {
                                    if ((degPeakArray[i] - otherDepth) < newdiff) {
                                        newdiff = degPeakArray[i] - otherDepth;
                                        nearestPeak = i;
                                    }
                                } else if (otherDepth - degPeakArray[i] < newdiff) {
                                    newdiff = otherDepth - degPeakArray[i];
                                    nearestPeak = i;
                                }
                            }
                            if (newdiff < 100) {
                                otherDepth = degPeakArray[nearestPeak];
                                if (otherFailedDepthFindCount < 20) {
                                    otherFailedDepthFindCount += 1;
                                } else {
                                    currentDepth = otherDepth;
                                    otherFailedDepthFindCount = 0;
                                }
                            } else {
                                otherDepth = degPeakArray[0];
                                otherFailedDepthFindCount = 0;
                            }
                        }
                    } else {
                        otherDepth = 0;
                        otherFailedDepthFindCount = 0;
                    }
                } else {
                    // If no peak is within 200 samples for five pings, the sixth makes the first
                    // peak the new bottom.
                    if (failedDepthFindCount < 5) {
                        failedDepthFindCount += 1;
                    } else {
                        currentDepth = degPeakArray[0];
                        failedDepthFindCount = 0;
                    }
                }
            }

        } else {
            // Without a lock, the first peak becomes the depth and the lock is set; with no peak,
            // the depth is 0.
            if (degPeakArray[0] == 0) {
                currentDepth = 0;
            } else {
                foundDepth = true;
                currentDepth = degPeakArray[0];
            }
        }

        // Each sample spans (range + 1) centimetres. Example: index 450 at range 1 gives 450 × 2 ×
        // 0.01 = 9.0 m, and range 0 spans 10 m over 1000 samples.
        sonarDepthInfo.depth = currentDepth * (rangeScale + 1) * 0.01f;
        sonarDepthInfo.depthIndex = currentDepth;
        sonarDepthInfo.blankIndex = blankIndex;
        sonarDepthInfo.rangeIndex = rangeScale;
        return sonarDepthInfo;

    }

    /**
     * Collects runs of raw samples above 160 between startInd and endInd; an endInd of 0 means the
     * whole column. Starts and lengths go into parallel arrays, each list ended by a zero entry.
     * For example, samples above 160 at 300 to 302 followed by a lower one give start 300 and
     * length 3.
     */
    public void findFishInSegment(int[] colData, int startInd, int endInd, int currentIndex, int rangeScale) {
        if (endInd == 0) {
            endInd = 1000;
        }
        int degFishFilterStartArray[] = new int[1000];
        int degFishFilterlengthArray[] = new int[1000];
        int nextFish = 0;
        degFishFilterStartArray[0] = 0;
        degFishFilterlengthArray[0] = 0;

        for (int i = startInd; i < endInd; i++) {
            if (colData[i] > 160) {
                degFishFilterStartArray[nextFish] = i;
                int fishLength = 1;

                loop:
                for (int f = i+1; f < endInd; f++) {
                    if (colData[f] > 160) {
                        fishLength++;
                        i = f;
                    } else {
                        i = f+1;
                        break loop;
                    }
                }

                degFishFilterlengthArray[nextFish] = fishLength;
                nextFish += 1;
                degFishFilterStartArray[nextFish] = 0;
                degFishFilterlengthArray[nextFish] = 0;
            }
        }
        sonarData.checkAndAddToFishPositionsArray(degFishFilterStartArray, degFishFilterlengthArray, rangeScale);
    }

    /**
     * The two raw bytes combine as t0 + t1/100, scaled by 200/10000 into the value whose logarithm
     * feeds the curve. When both bytes are 0 the logarithm is negative infinity and the result is
     * NaN.
     */
    public static double convertRawTemperatureValues(int rawWaterTemp0, int rawWaterTemp1) {
        double Rts = 200;
        double voltage = (rawWaterTemp0 + (rawWaterTemp1/100.0))*Rts/10000;
        // third-order thermistor curve, result in Kelvin converted to Celsius
        return 1.0 / (Math.log(voltage) * 0.0002864517 + 0.00335401643468053
                + Math.pow(Math.log(voltage), 2.0) * 3.252255e-06
                + Math.pow(Math.log(voltage), 3.0) * 4.594501e-08) - 273.15;


    }
    /**
     * Resumes the $TX loop if the sonar is on, queuing $TX only when no other command is waiting.
     */
    public void restartIfNecessary() {
        if (sonarIsOn) {
            checkAndAddTxCommand();
        }
    }

    /**
     * The three characters between the 5-byte reply's markers, such as "#R" plus a digit, identify
     * the acknowledgement. A range acknowledgement clears foundDepth so tracking relocks at the
     * new scale, and a pulse acknowledgement is only logged.
     */
    private void processSetupResponse() {
        byte[] returnedBytes = new byte[5];
        System.arraycopy(inputBuffer,0, returnedBytes, 0, 5);
        String returnedString = convertRawScanBytesToString(returnedBytes);
        if (logDebugData) Log.d(TAG, "convertRawScanBytesToString " + returnedString);

        if (returnedString.length() > 2 && returnedString.substring(0,2).equals("#R")) {
            String rangeString = returnedString.substring(2,3);
            if (logDebugData) Log.d(TAG, "SET SONAR RANGE TO " + rangeString);
            foundDepth = false;
        } else if (returnedString.length() > 2 && returnedString.substring(0,2).equals("#P")) {
            String pulseString = returnedString.substring(2,3);
            if (logDebugData) Log.d(TAG, "SET SONAR PULSEWIDTH TO " + pulseString);
        }


    }

    /**
     * Only 5-byte input converts: bytes 1 to 3 become characters and the marker bytes are dropped.
     * Any other length gives an empty string.
     */
    private String convertRawScanBytesToString(byte[] rawBytes) {
        String nativeString = "";
        if (rawBytes.length == 5) {
            char[] tmpChars = new char[3];
            for (int i=1; i<4; i++) {
                tmpChars[i-1] = (char) rawBytes[i];
            }
            nativeString = (new String(tmpChars));
        }
        return nativeString;
    }

    /**
     * Used during the range search. It decodes both frames, which also runs the depth tracker, and
     * returns the two results only when both frames are valid; otherwise it returns null.
     */
    private ArrayList<SinglePingData> decodeInitialPings() {
        ArrayList<SinglePingData> pingsReceived = new ArrayList<>();
        byte[] firstTxBuffer = new byte[1026];
        byte[] secondTxBuffer = new byte[1026];

        System.arraycopy(inputBuffer, 0, firstTxBuffer, 0, 1026);
        System.arraycopy(inputBuffer, 1026, secondTxBuffer, 0, 1026);

        if (verifyTxPing(firstTxBuffer)) {
            SinglePingData firstPingData = decodeSinglePing(firstTxBuffer);
            pingsReceived.add(firstPingData);
        }
        if (verifyTxPing(secondTxBuffer)) {
            SinglePingData secondPingData = decodeSinglePing(secondTxBuffer);
            pingsReceived.add(secondPingData);
        }

        if (pingsReceived.size() == 2) return pingsReceived;

        return null;
    }


    /**
     * Under the recycleData lock, copies the frame pair from recycleData for a replay, or saves
     * the live pair into recycleData so it can be replayed. Decoding runs on a new thread. The
     * first ping only feeds the display, while the second also drives the header, depth logging
     * and autoranging.
     */
    private void processTxData(final boolean isInjection) {

        final byte[] firstTxBuffer = new byte[1026];
        final byte[] secondTxBuffer = new byte[1026];

        synchronized(recycleData) {


            int len = 1026*2;
            if (isInjection) {
                System.arraycopy(recycleData, 0, firstTxBuffer, 0, 1026);
                System.arraycopy(recycleData, 1026, secondTxBuffer, 0, 1026);
            } else {
                System.arraycopy(inputBuffer, 0, recycleData, 0, len);
                System.arraycopy(inputBuffer, 0, firstTxBuffer, 0, 1026);
                System.arraycopy(inputBuffer, 1026, secondTxBuffer, 0, 1026);
            }

            new Thread(new Runnable() {
            @Override
            public void run() {
                SinglePingData singlePingData = null;
                try {
                    if (isInjection && verifyTxPing(firstTxBuffer)) Log.d(TAG, "verifyTxPing(firstTxBuffer)");
                    if (verifyTxPing(firstTxBuffer)) {
                        if (logDebugData) {
                            if (isInjection) {
                                Log.d(TAG, "INJECTION FIRST PING IS GOOD");
                            } else {
                                Log.d(TAG, "FIRST PING IS GOOD");
                            }
                        }
                        decodeSinglePing(firstTxBuffer);

                        if (AppInstanceData.isRecordingOn) {
                            saveSingleScan(firstTxBuffer);
                        }
                        // Clearing didStart after the first valid ping limits the forced lock
                        // reset in getDepthForColumn to the start of a session.
                        if (didStart) didStart = false;
                    }
                    if (isInjection && verifyTxPing(secondTxBuffer)) Log.d(TAG, "verifyTxPing(secondTxBuffer)");
                    if (verifyTxPing(secondTxBuffer)) {
                        if (logDebugData) {
                            if (isInjection) {
                                Log.d(TAG, "INJECTION SECOND PING IS GOOD");
                            } else {
                                Log.d(TAG, "SECOND PING IS GOOD");
                            }
                        }
                        singlePingData = decodeSinglePing(secondTxBuffer);
                        if (AppInstanceData.isRecordingOn) {
                            saveSingleScan(secondTxBuffer);
                        }

                        // Depth is written only when both depth-finder and save-depth are on; the
                        // location flag selects the variant that saves position.
                        if (AppInstanceData.isDepthFinderOn && AppInstanceData.isSaveDepthOn) {
                            if (AppInstanceData.isSaveLocationOn) {
                                findFishActivity.saveDepthToFile(singlePingData.depthInMeters, singlePingData.waterTemperatureInCelsius, true);
                            } else {
                                findFishActivity.saveDepthToFile(singlePingData.depthInMeters, singlePingData.waterTemperatureInCelsius, false);
                            }
                        }

                        // Autorange adjustments are based on the second ping of the pair only.
                        if (isAutoranging) checkDepthForRangeAdjustment(singlePingData.depthInMeters, singlePingData.rangeInt);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    // Only live data restarts the loop, and through mHandler, where the command
                    // queue and timer are otherwise handled. sonarIsOn is checked again when the
                    // post runs because the sonar may have been switched off in between.
                    if (sonarIsOn && !isInjection) mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (sonarIsOn) checkAndAddTxCommand();
                        }
                    });
                    if (singlePingData != null) {
                        findFishActivity.updateHeaderInfoOnMainThread(singlePingData, 0);
                        findFishActivity.updateScanPanel();
                    }

                }
            }
        }).start();
        }
    }

    /**
     * Classifies the reply by bytes received since the last command. Exactly 5 bytes with both
     * markers is a setup acknowledgement, and exactly 2052 bytes with both markers is a frame
     * pair. More than 2052 bytes ending in 0xFE is discarded and a new $TX requested. Any other
     * state waits for more bytes.
     */
    private void checkForEndOfData() {

        // inputOffset is capped at 4096, so an overlong reply is checked at index 4095.
        int numberOfBytes = inputOffset;
        if (receivedByteCount == 5 && ((int) (inputBuffer[0] & 0xff) == 255) && (((int) (inputBuffer[numberOfBytes-1] & 0xff) == 254)))  {
            processSetupResponse();
            // While scanning, the loop continues through checkAndAddTxCommand. While stopped, only
            // the next queued command, such as a range change, is sent.
            if (sonarIsOn) {
                checkAndAddTxCommand();
            } else {
                processNextCommand();
            }
        } else if (receivedByteCount == 2052) {
            if (((int) (inputBuffer[0] & 0xff) == 255)) {
                if (((int) (inputBuffer[numberOfBytes-1] & 0xff) == 254)) {
                    disableTimer();
                    if (logDebugData) Log.d(TAG,"has start and end, process data and proceed with next command");
                    // In the range search, the first complete pair is dropped and a $TX requested.
                    // Later pairs give the second ping's depth to checkInitialRanges, which sends
                    // the next range command; if either frame is invalid, a $TX is requested
                    // again.
                    if (isInitialRangeSearch) {
                        if (skipAsFirstScan) {
                            skipAsFirstScan = false;
                            if (sonarIsOn) checkAndAddTxCommand();
                        } else {
                            ArrayList<SinglePingData> readInitialPings = decodeInitialPings();
                            if (readInitialPings != null) {
                                SinglePingData secondPing = readInitialPings.get(1);
                                checkInitialRanges(secondPing.depthInMeters, secondPing.rangeInt);
                            } else {
                                if (sonarIsOn) checkAndAddTxCommand();
                            }
                        }
                    } else {
                        processTxData(false);
                    }

                } else {
                    if (logDebugData) Log.d(TAG,"has start, but no end, waiting");
                }
            } else {
                if (logDebugData) Log.d(TAG, "no start value, waiting");
            }
            if (logDebugData) Log.d(TAG, "numberOfBytes " + numberOfBytes);
        } else if (receivedByteCount > 2052) {
            if (((int) (inputBuffer[numberOfBytes-1] & 0xff) == 254)) {
                if (logDebugData) Log.d(TAG,"has end, discard data and proceed with next command");
                disableTimer();
                if (sonarIsOn) checkAndAddTxCommand();
            } else {
                if (logDebugData) Log.d(TAG, "receivedByteCount > 2052, does not have end, waiting");
            }
        }



    }

    /**
     * Only appends to the queue; processNextCommand does the sending.
     */
    private void sendTxCommand() {
        String commandString  = "$TX";
        commandList.add(commandString);
    }

    private void sendRangeCommand(int rangeIndex) {
        String commandString = "$R" + rangeIndex;
        commandList.add(commandString);
    }

    private void sendPulseCommand(String pulseCode) {
        String commandString = "$P" + pulseCode;
        commandList.add(commandString);
    }

    /**
     * Only acts when connected. While scanning, the command waits until the current reply is
     * handled; while stopped, the queue head is sent at once.
     */
    public void requestRangeSetting(int range){

        if (checkIfSonarIsConnected()) {
            sendRangeCommand(range);
            if (!sonarIsOn) processNextCommand();
        }
    }

    /**
     * Queues the range command and sends the queue head immediately, whether or not scanning is
     * on.
     */
    private void setInitialRangeSetting(int range){

        if (checkIfSonarIsConnected()) {
            sendRangeCommand(range);
            processNextCommand();
        }
    }

    /**
     * Only queues the pulse command; it goes out after the next reply is handled.
     */
    public void requestPulseSetting(int pulseIndex){
        if (checkIfSonarIsConnected()) {
            sendPulseCommand(NewCommonFunctions.getSonarPulseWidthCharacterForIndex(pulseIndex));
        }
    }

    public void disableTimer() {
        if (txTimer != null) {
            if (logDebugData) Log.d(TAG,"disableTimer");
            txTimer.cancel();
            txTimer = null;
        }
    }

    /**
     * Runs on the Timer thread when no complete $TX reply arrived in time, and starts replaying
     * the last frame pair if the sonar is on.
     */
    private void txTimerDidFinish() {
        if (logDebugData) Log.d(TAG,"txTimerDidFinish");
        if (sonarIsOn) {

            injectRecycledData();
        }
    }

    /**
     * The first replay runs on the calling thread; the rest are posted to mHandler.
     */
    private void startRecyclingData() {
        dataRecycler.run();
    }

    private void stopRecyclingData() {
        mHandler.removeCallbacks(dataRecycler);
    }
    private void injectRecycledData() {
        recycleIndex = 0;
        startRecyclingData();
    }

    /**
     * The head is removed before it is sent. While paused or not connected, commands stay queued
     * for a later call.
     */
    private void processNextCommand() {
        if (commandList.size() > 0) {
            if (isPaused) {
                if (logDebugData) Log.d(TAG, "processNextCommand isPaused");
            } else {
                // 3 = connected
                if (!(bluetoothKernel.getConnectionState() == 3)) {
                    if (logDebugData) Log.d(TAG, "no longer connected, should either be reconnecting or killing activity with error");

                } else {
                    String cmd = commandList.get(0);
                    commandList.remove(0);
                    // A $TX arms a one-shot timeout of AppInstanceData.sonarTxTimeout
                    // milliseconds. The identity check keeps a cancelled or replaced timer from
                    // starting replays.
                    if (cmd.equals("$TX")) {
                        disableTimer();
                        final Timer timer = new Timer();
                        txTimer = timer;
                        txTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // runs when no complete reply arrived within the timeout
                                timer.cancel();
                                if (txTimer == timer) {
                                    txTimer = null;
                                    txTimerDidFinish();
                                }
                            }
                        }, AppInstanceData.sonarTxTimeout);
                    }

                    sendStringCommand(cmd);
                }
            }
        }



    }

    /**
     * Empty or null commands are ignored. Offsets are reset before writing so the reply is
     * gathered from index 0. The command is sent with a trailing carriage return, and write
     * exceptions are only printed.
     */
    private void sendStringCommand(String command) {
        if (CommonFunctions.checkForNonEmptyAndNonNullString(command)) {
            inputOffset = 0;
            receivedByteCount = 0;

            byte[] send = (command+"\r").getBytes();
            try {
                bluetoothKernel.writeToSonar(send);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (logDebugData) Log.d(TAG, "sent command " + command);
        }
    }

    private void warnForLostConnection() {
        if (logDebugData) Log.d(TAG, "warnForLostConnection");
        // A reconnect failure gives the lost-connection warning; a first-connection failure gives
        // the could-not-connect warning.
        if (isAttemptingToReconnect) {
            findFishActivity.warnThatSonarConnectionWasLost();
        } else {
            findFishActivity.warnThatSonarConnectionCouldNotBeEstablished();
        }
    }
    /**
     * Connects only when a kernel exists and is not connected, posting with zero delay so the
     * connect runs after the current message. When the kernel is null or already connected, a new
     * kernel is created without connecting.
     */
    private void attemptSonarConnection() {
        // 3 = connected
        if (bluetoothKernel != null && bluetoothKernel.getConnectionState() != 3) {
            if (CommonFunctions.checkForNonEmptyAndNonNullString(sonarMacAddress)) {
                numberOfBluetoothConnectionAttempts++;
                if (logDebugData) Log.d(TAG, "numberOfBluetoothConnectionAttempts == " + numberOfBluetoothConnectionAttempts);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(sonarMacAddress);
                        bluetoothKernel.connect(bluetoothDevice);
                    }
                }, 0);
            } else {
                Log.e(TAG, "ERROR in setupBluetoothKernel sonarDeviceMacAddress is empty");
            }
        } else {
            bluetoothKernel = new BluetoothKernel(sonarMessageHandler);
        }
    }

    /**
     * Slots fill in order 0, 1, 2, so the highest measured slot gives the count.
     */
    private int getNumberOfDepthsForInitialRanges() {
        if (rangeSearchDepthArray[2] != -1) return 3;
        if (rangeSearchDepthArray[1] != -1) return 2;
        if (rangeSearchDepthArray[0] != -1) return 1;
        return 0;
    }

    /**
     * Above 18 m selects range 2, above 8 m selects range 1, and above 0 but below 7 m selects
     * range 0. Depths from 7 to 8 m change nothing. A depth of 0, meaning no bottom, steps range 0
     * up to 1 and range 1 up to 2. Example: 12 m at range 0 stores and requests range 1 with its
     * pulse and updates the ruler.
     */
    private void checkDepthForRangeAdjustment(float depthInMeters, int rawSonarScale) {
        if (depthInMeters > 18) {
            if (AppInstanceData.sonarRangeIndex != 2) {
                int pulseSetting = NewCommonFunctions.getPulseWidthSetting(2, AppInstanceData.sonarGainIndex,
                        findFishActivity.isIceFishingMode);
                if (AppInstanceData.isLowGainSonar) pulseSetting = 1;
                NewCommonFunctions.setNewRangeScaleInDatabase(2, pulseSetting);

                requestRangeSetting(2);
                requestPulseSetting(pulseSetting);

                findFishActivity.updateRulerRange(2);
            }
        } else if (depthInMeters > 8) {
            if (AppInstanceData.sonarRangeIndex != 1) {
                int pulseSetting = NewCommonFunctions.getPulseWidthSetting(1, AppInstanceData.sonarGainIndex,
                        findFishActivity.isIceFishingMode);
                if (AppInstanceData.isLowGainSonar) pulseSetting = 1;
                NewCommonFunctions.setNewRangeScaleInDatabase(1, pulseSetting);

                requestRangeSetting(1);
                requestPulseSetting(pulseSetting);


                findFishActivity.updateRulerRange(1);
            }
        } else if (depthInMeters > 0) {
            if (depthInMeters < 7 && AppInstanceData.sonarRangeIndex != 0) {
                int pulseSetting = NewCommonFunctions.getPulseWidthSetting(0, AppInstanceData.sonarGainIndex,
                        findFishActivity.isIceFishingMode);
                if (AppInstanceData.isLowGainSonar) pulseSetting = 1;
                NewCommonFunctions.setNewRangeScaleInDatabase(0, pulseSetting);

                requestRangeSetting(0);


                requestPulseSetting(pulseSetting);

                findFishActivity.updateRulerRange(0);
            }
        } else {
            if (AppInstanceData.sonarRangeIndex == 0) {
                int pulseSetting = NewCommonFunctions.getPulseWidthSetting(1, AppInstanceData.sonarGainIndex,
                        findFishActivity.isIceFishingMode);
                if (AppInstanceData.isLowGainSonar) pulseSetting = 1;

                NewCommonFunctions.setNewRangeScaleInDatabase(1, pulseSetting);

                requestRangeSetting(1);
                requestPulseSetting(pulseSetting);


                findFishActivity.updateRulerRange(1);
            } else if (AppInstanceData.sonarRangeIndex == 1) {
                int pulseSetting = NewCommonFunctions.getPulseWidthSetting(2, AppInstanceData.sonarGainIndex,
                        findFishActivity.isIceFishingMode);
                if (AppInstanceData.isLowGainSonar) pulseSetting = 1;

                NewCommonFunctions.setNewRangeScaleInDatabase(2, pulseSetting);

                requestRangeSetting(2);
                requestPulseSetting(pulseSetting);

                findFishActivity.updateRulerRange(2);
            }
        }
    }




    /**
     * Stage one records the range-0 depth and switches to range 1, stage two records the range-1
     * depth and switches to range 2, and stage three decides the final range. At each stage a ping
     * whose range byte does not match the expected range is ignored.
     */
    private void checkInitialRanges(float depthInMeters, int rawSonarScale) {

        int numberOfSavedDepths = getNumberOfDepthsForInitialRanges();

        if (numberOfSavedDepths == 0) { //FIRST SCAN, TAKEN AT RANGE 0
            if (rawSonarScale == 0) {
                rangeSearchDepthArray[0] = depthInMeters;
                int pulseSetting = NewCommonFunctions.getPulseWidthSetting(1, AppInstanceData.sonarGainIndex,
                        findFishActivity.isIceFishingMode);

                if (AppInstanceData.isLowGainSonar) {
                    pulseSetting = 1;
                }
                NewCommonFunctions.setNewRangeScaleInDatabase(1, pulseSetting);

                setInitialRangeSetting(1);

                requestPulseSetting(pulseSetting);

                findFishActivity.updateRulerRange(1);
            }
        } else if (numberOfSavedDepths == 1) { //SECOND SCAN, TAKEN AT RANGE 1
            if (rawSonarScale == 1) {
                rangeSearchDepthArray[1] = depthInMeters;

                int pulseSetting = NewCommonFunctions.getPulseWidthSetting(2, AppInstanceData.sonarGainIndex,
                        findFishActivity.isIceFishingMode);
                if (AppInstanceData.isLowGainSonar) pulseSetting = 1;
                NewCommonFunctions.setNewRangeScaleInDatabase(2, pulseSetting);

                setInitialRangeSetting(2);


                requestPulseSetting(pulseSetting);

                findFishActivity.updateRulerRange(2);
            }
        } else {
            // Decision with 0 meaning no bottom. If ranges 0 and 1 both find nothing, the sonar
            // stays at range 2; range 1 alone finding a bottom selects range 1. With range 0
            // finding bottom but not range 1, it stays at range 2 if range 2 finds bottom, else
            // picks range 0 with a shallow-water warning. If ranges 0 and 1 both find bottom,
            // range 2 finding nothing gives range 0 with the warning. Otherwise a range-0 depth
            // under 8 m gives range 0, from 8 up to 10 m gives range 1, and any other depth under
            // 10 m gives range 0 with a could-not-optimize toast. If none is under 10 m, it stays
            // at range 2.
            if (rawSonarScale == 2) {
                rangeSearchDepthArray[2] = depthInMeters;
                //start depth range location logic

                if (rangeSearchDepthArray[0] == 0 && rangeSearchDepthArray[1] == 0 && rangeSearchDepthArray[2] == 0) { //Water is too deep
                    //STAY AT RANGE 2
                    if (sonarIsOn) checkAndAddTxCommand();
                } else {
                    if (rangeSearchDepthArray[0] == 0) {
                        if (rangeSearchDepthArray[1] == 0) { //WATER IS TOO DEEP, STAY AT RANGE 2
                            if (sonarIsOn) checkAndAddTxCommand();
                        } else {
                            int pulseSetting = NewCommonFunctions.getPulseWidthSetting(1, AppInstanceData.sonarGainIndex,
                                    findFishActivity.isIceFishingMode);
                            if (AppInstanceData.isLowGainSonar) pulseSetting = 1;
                            NewCommonFunctions.setNewRangeScaleInDatabase(1, pulseSetting);

                            setInitialRangeSetting(1);


                            requestPulseSetting(pulseSetting);

                            findFishActivity.updateRulerRange(1);
                        }
                    } else {
                        if (rangeSearchDepthArray[1] == 0) {
                            if (rangeSearchDepthArray[2] > 0) { //WATER IS STILL TO DEEP, STAY AT RANGE 2
                                if (sonarIsOn) checkAndAddTxCommand();
                            } else if (rangeSearchDepthArray[2] == 0) {
                                int pulseSetting = NewCommonFunctions.getPulseWidthSetting(0, AppInstanceData.sonarGainIndex,
                                        findFishActivity.isIceFishingMode);
                                if (!AppInstanceData.isLowGainSonar) {
                                    NewCommonFunctions.showCenterToast(mContext, findFishActivity.getResources().getString(R.string.you_are_in_water_that_is_too_shallow_for_this_sonar), Toast.LENGTH_LONG);
                                } else {
                                    pulseSetting = 1;
                                }
                                NewCommonFunctions.setNewRangeScaleInDatabase(0, pulseSetting);

                                setInitialRangeSetting(0);


                                requestPulseSetting(pulseSetting);

                                findFishActivity.updateRulerRange(0);
                            }
                        } else {
                            if (rangeSearchDepthArray[2] == 0) {
                                int pulseSetting = NewCommonFunctions.getPulseWidthSetting(0, AppInstanceData.sonarGainIndex,
                                        findFishActivity.isIceFishingMode);
                                if (!AppInstanceData.isLowGainSonar) {
                                    NewCommonFunctions.showCenterToast(mContext, findFishActivity.getResources().getString(R.string.you_are_in_water_that_is_too_shallow_for_this_sonar), Toast.LENGTH_LONG);
                                } else {
                                    pulseSetting = 1;
                                }
                                NewCommonFunctions.setNewRangeScaleInDatabase(0, pulseSetting);

                                setInitialRangeSetting(0);


                                requestPulseSetting(pulseSetting);

                                findFishActivity.updateRulerRange(0);
                            } else if (rangeSearchDepthArray[0] < 8) {

                                int pulseSetting = NewCommonFunctions.getPulseWidthSetting(0, AppInstanceData.sonarGainIndex,
                                        findFishActivity.isIceFishingMode);
                                if (AppInstanceData.isLowGainSonar) pulseSetting = 1;
                                NewCommonFunctions.setNewRangeScaleInDatabase(0, pulseSetting);

                                setInitialRangeSetting(0);


                                requestPulseSetting(pulseSetting);

                                findFishActivity.updateRulerRange(0);
                            } else {
                                if (rangeSearchDepthArray[0] < 10 || rangeSearchDepthArray[1] < 10 || rangeSearchDepthArray[2] < 10) {
                                    if (rangeSearchDepthArray[0] < 10) {
                                        int pulseSetting = NewCommonFunctions.getPulseWidthSetting(1, AppInstanceData.sonarGainIndex,
                                                findFishActivity.isIceFishingMode);
                                        if (AppInstanceData.isLowGainSonar) pulseSetting = 1;
                                        NewCommonFunctions.setNewRangeScaleInDatabase(1, pulseSetting);

                                        setInitialRangeSetting(1);
                                        requestPulseSetting(pulseSetting);

                                        findFishActivity.updateRulerRange(1);
                                    } else {
                                        //could not optimize sonar range setting
                                        NewCommonFunctions.showCenterToast(mContext, findFishActivity.getResources().getString(R.string.could_not_optimize_sonar_range_setting), Toast.LENGTH_LONG);
                                        int pulseSetting = NewCommonFunctions.getPulseWidthSetting(0, AppInstanceData.sonarGainIndex,
                                                findFishActivity.isIceFishingMode);
                                        if (AppInstanceData.isLowGainSonar) pulseSetting = 1;
                                        NewCommonFunctions.setNewRangeScaleInDatabase(0, pulseSetting);

                                        setInitialRangeSetting(0);
                                        requestPulseSetting(pulseSetting);


                                        findFishActivity.updateRulerRange(0);
                                    }

                                } else {
                                    //STAY AT RANGE 2
                                    if (sonarIsOn) checkAndAddTxCommand();
                                }
                            }
                        }
                    }
                }

                // The search ends after any matching range-2 ping, whatever the outcome, and later
                // frames take the live path.
                isInitialRangeSearch = false;
            }
        }
    }

    public boolean checkIfSonarIsConnected() {

        return bluetoothKernel != null && bluetoothKernel.isConnectedToSonar;
    }

    /**
     * Linear scale of 0.01935 V per raw unit, so a raw value of 200 gives 3.87 V.
     */
    public static float convertRawBatteryValue(int rawValue) {
        float rawBatteryVoltage;
        rawBatteryVoltage = 0.01935f*rawValue;
        return rawBatteryVoltage;
    }

    /**
     * Maps 3.6 to 4.1 V linearly onto 0 to 100%, clamping outside that span. For example, 3.87 V
     * gives (0.27 / 0.5) × 100 = 54%.
     */
    public static float getSonarBatteryLevel(float sonarBatteryVoltage) {
        float batteryPercentage = 0;

        if (sonarBatteryVoltage >= 4.1f) {
            //full
            batteryPercentage = 100;
        } else if (sonarBatteryVoltage <= 3.6f) {
            //Empty
        } else {
            batteryPercentage = ((sonarBatteryVoltage - 3.6f)/.5f)*100;
        }
        return batteryPercentage;
    }



}
