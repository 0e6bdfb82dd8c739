package com.velnevel.fishhunter.sonarV2;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.SonarMetricsRow;
import com.velnevel.fishhunter.sonar.BluetoothKernel;
import com.velnevel.fishhunter.sonar.UdpKernel;
import com.velnevel.fishhunter.sonar.WifiKernel;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import java.util.ArrayList;

public class SonarKernelV3 {
    private Context mContext;

    private FindFishV2Activity findFishActivity;

    /**
     * Also the number of 1026-byte blocks handled per drawing pass.
     */
    public int runningNumOfTransducers = 5;
    public  boolean sonarIsOn;
    private boolean isInitialRangeSearch;

    public UdpKernel udpKernel;
    public BluetoothKernel bluetoothKernel;
    public WifiKernel wifiKernel;

    /**
     * Lock for the pause flag and the wait/notify pairing in SendDataToDrawThread.
     */
    private Object sendDataToDrawLock;

    //database related
    private SonarMetricsRow sonarMetricsRow;
    private String sonarVersion = "";
    private String sonarMacAddress;

    //metrics to track
    private float maxDepth;
    private int maxDepthRange;
    private int maxDepthPulseWidth;
    private int maxDepthIntensityValue;

    private float minDepth;
    private int minDepthRange;
    private int minDepthPulseWidth;
    private int minDepthIntensityValue;

    public boolean hasAutoRangingDisabledOnce;
    private boolean didDetectedBadRange;
    private float badRangeDepthValue;
    private int badRangeValue;
    private int badRangeCounter;

    public float[] rangeSearchDepthArray;

    /**
     * Three-step range sweep: each call records one depth and moves to the next range, and the
     * final call picks the starting range. A reading only counts if rangeVal matches the step, so
     * late readings from an earlier range are ignored. rangeSearchDepthArray must hold at least
     * three entries.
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
                // Low-gain sonar always uses pulse width 1, whatever the table returns. The same
                // override is repeated in every branch below.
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

                // Cleared after every outcome of the third step, including the restarts. While the
                // flag stays set, later range 2 readings would take this branch again.
                isInitialRangeSearch = false; //always reset to false no matter what
            }
        }
    }

    /**
     * Tracks session extremes together with the range, pulse width and intensity of each extreme.
     * It also counts readings that fall outside the expected band for their range.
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

    private class SendDataToDrawThread extends Thread {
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
            // Prepares a Looper so this thread can create Handlers, and so can anything it calls.
            Looper.prepare();

            while (sendDataToDrawThreadRun) {
                synchronized (sendDataToDrawLock) {
                    // Looping on the flag keeps the thread waiting through spurious wakeups and
                    // swallowed interrupts until onResume clears it.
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
                            // runningNumOfTransducers blocks are handled per pass.
                            updateSynchronizedCounter(0, runningNumOfTransducers);
                            for (int j = 0; j < runningNumOfTransducers; j++)
                            {
                                //each transducer's block is 1026 bytes further on
                                processTxUdpData(null, i, false);

                                // Example with 5 transducers: offsets 0, 1026, 2052, 3078, 4104.
                                i = i + 1026;
                            }
                        }

                        if (receivedDataBufferArray.size() == 0) {
                            shouldSendData = false;
                        }

                        //sleep less when more data is waiting
                        sleepTimeForSendDataToDraw = 200;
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

        public void onPause() {
            synchronized (sendDataToDrawLock) {
                sendDataToDrawThreadPaused = true;
            }
        }
        /**
         * notifyAll wakes the wait loop in run while the lock is held.
         */
        public void onResume() {
            synchronized (sendDataToDrawLock) {
                sendDataToDrawThreadPaused = false;
                sendDataToDrawLock.notifyAll();
            }
        }
        /**
         * This does not wake a paused thread. It exits only after onResume lets it reach the loop
         * test.
         */
        public void cancel() {
            sendDataToDrawThreadRun = false;
        }
        /**
         * Returns the list itself, so callers add to the same queue this thread reads.
         */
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
        if(CommonFunctions.checkForNonEmptyAndNonNullString(sonarMacAddress))
        {
            // Colons are stripped, so "12:34:56:78:9A:BC" is stored as "123456789ABC".
            sonarMetricsRow.sonarMacAddress = sonarMacAddress.replace(":", "");
        }
        else
        {
            // Twelve-character placeholder, used when no MAC address is known.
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
     * Writes one row per metric. The auto-ranging and bad-range rows are only added when their
     * flags are set.
     */
    private void addSonarMetricsToDatabase()
    {
        addSingleSonarMetricsRowToDatabase("MAX_DEPTH", maxDepth, String.valueOf(maxDepthIntensityValue));
        // Range and pulse width go in the status string; the numeric value is left at 0.
        addSingleSonarMetricsRowToDatabase("MAX_DEPTH_RANGE", 0.0f, String.valueOf(maxDepthRange));
        addSingleSonarMetricsRowToDatabase("MAX_DEPTH_PULSEWIDTH", 0.0f, String.valueOf(maxDepthPulseWidth));

        // 999 is treated as "no minimum recorded" and is stored as 0.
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
     * True if any of the three transports reports a connection. The UDP check runs even when an
     * earlier one already matched.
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
     * Piecewise offset: above 30 subtract 5, above 20 up to 30 subtract 6, otherwise subtract 7
     * and clamp at 0. Examples: 35 gives 30, 25 gives 19, 5 gives 0.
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
     * Linear scale. Example: 200 gives 3.87.
     */
    public static float convertRawBatteryValue(int rawBatVal)
    {
        return (rawBatVal * 0.01935f);
    }

    /**
     * Step table from raw value to percent. Any value below 182 gives 0. Example: 201 gives 80,
     * 210 gives 95, 212 or more gives 100.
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
     * Types 0 to 3 map to 100, 90, 80, 70. Any other type gives 0.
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
     * Returns 0, 1 or 2. The depth cut-offs shrink as the range rises: 10/20 on range 0, 5/10 on
     * range 1, 3/6 on range 2, 2/4 on range 3. Example: range 1 at 7 feet gives 1. Any other range
     * gives 0.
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

}
