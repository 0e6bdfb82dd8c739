package com.velnevel.fishhunter.sonarV2;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.SinglePingData;
import com.velnevel.fishhunter.data.SonarDepthInfo;
import com.velnevel.fishhunter.sonar.ColorMap;
import com.velnevel.fishhunter.sonar.SonarData;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Decodes raw sonar pings into depth, battery, temperature and fish data, and stores raw pings as
 * .rsd files. The depth tracking fields below are static, so every instance and every scan line
 * shares one tracker.
 */
public class SonarKernelV3 {

    private FindFishV2Activity findFishActivity;

    public String versionString = "";

    /**
     * Offset added to the header positions of the temperature and battery bytes (3, 4 and 5).
     */
    private int connectionMode = 0;

    private boolean isBatteryDead = false;

    private boolean isFirmwareVersionDetected = false;

    private Context mContext;

    private SonarDepthFinderV2[] sonarDepthFinder;

    private SonarData[] sonarData;

    private ColorMap colorMap;

    private static boolean logDebugData = true;

    public static int blankIndex = 0;

    /**
     * While true, every getDepthForColumn call drops the depth lock, so each column is judged
     * fresh.
     */
    public static boolean didStart = false;
    public static int currentRangeScale = 0;
    public static int currentDepth = 0;
    public static boolean foundDepth = false;


    /**
     * Added to a quarter of the column maximum to form the echo threshold, which never goes below
     * 70.
     */
    public static int minimumThreshold = 50;
    public static int failedDepthFindCount = 0;


    /**
     * A shallower echo seen alongside the tracked bottom; it replaces currentDepth only after
     * staying steady for many pings.
     */
    public static int otherDepth = 0;
    public static int otherFailedDepthFindCount = 0;

    //Index of the last updated column of the live scan graph, per scan line.
    private int[] indexOfLiveScan;

    //When true, calculateDepth only finds the depth and skips fish detection.
    private boolean isInitialRangeSearch;

    //File names of the stored raw sonar pings, oldest first.
    private ArrayList<String> sonarRawDataList;
    /**
     * Range index r spans (r + 1) * 10 m; any index outside 1 to 4 keeps the 10m / 33ft text.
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
     * Needs at least 1026 bytes; a frame passes when byte 0 is 0xFF and byte 1025 is 0xFE.
     */
    private boolean verifyTxPing(byte[] tmpPingData) {
        return (tmpPingData[0] & 0xFF) == 255 && (tmpPingData[1025] & 0xFF) == 254;
    }

    /**
     * Writes on a new thread, so this returns before the file exists. A failed write returns
     * before the scan is tracked, so that file never counts toward the stored scan limit.
     */
    private void saveSingleScan(final String timestamp, final byte[] tmpTxBuffer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fileName = timestamp + ".rsd";

                File f = null;
                try {
                    f = new File(NewCommonFunctions.getRawSonarDataStoreCacheDir(mContext), fileName);
                    // A failure here is only logged; FileOutputStream creates or truncates the
                    // file anyway.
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

    private void saveSingleScanToBathymetricDirectory(final String bathymetricDirectoryName, final String timestamp, final byte[] tmpTxBuffer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fileName = timestamp + ".rsd";

                File f = null;
                try {
                    // On Unix-like systems the leading slash is resolved under the parent, so the
                    // file still lands inside the bathymetric directory.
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

    private void saveSingleScanToDirectionalDirectory(final byte[] tmpTxBuffer, final int rotationAngleInDegrees) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The name is taken when the thread runs, not when the ping arrived.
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
     * Guarded by the list's own lock. Removing always drops index 0 rather than fileName, so
     * callers must pass the current oldest entry. If the file delete fails, the entry stays and is
     * tried again on the next add.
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
     * Runs on its own thread. Each call adds one entry and removes at most one, so the list
     * settles at 1600 entries once deletes succeed.
     */
    private void addNewAndDeleteUnneededScans(String fileName) {
        new Thread(() -> {
            addOrRemoveFromSonarRawDataList(fileName, false);
            // With the bathymetric map on, the oldest scan is deleted on every add, whatever the
            // count, so the list does not grow.
            if (AppInstanceData.isBathymetricMapOn) {
                addOrRemoveFromSonarRawDataList(sonarRawDataList.get(0), true);
            } else {
                if (sonarRawDataList.size() > 1600) { //Keep at most 1600 stored scans
                    addOrRemoveFromSonarRawDataList(sonarRawDataList.get(0), true);
                }
            }
        }).start();
    }

    /**
     * Never throws: any failure is logged and the result keeps the zero depth, battery and
     * temperature set below.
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

            // Done once per kernel. If the check below fails, the flag stays false and the next
            // ping tries again.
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
                        // Only the first detected version is kept in the shared AppInstanceData.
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


            int vw50RawTempVal01 = buffer[0x03+connectionMode] & 0xFF;
            int vw50RawTempVal02 = buffer[0x04+connectionMode] & 0xFF;
            tmpPingData.waterTemperatureInCelsius = (float) convertRawTemperatureValues(versionString, vw50RawTempVal01, vw50RawTempVal02);


            int vw50RawValue = buffer[0x05+connectionMode] & 0xFF;
            float battPercent = convertRawBatteryValue(vw50RawValue);
            //Convert the battery voltage level to a good battery estimate.

            int newRawValue = vw50RawValue;
            if (AppInstanceData.isUsingWifiSonar) {
                newRawValue = get50BatteryVoltageIntValue(vw50RawValue);
            }

            // Firmware 581 and later is rated from the raw value, converted first for wifi sonar;
            // older firmware from the voltage.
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
            if (fishSearchEndPos == 0) {
                fishSearchEndPos = 1000;
            }

            int weedBottomPosition = 0;

            // Range 0 searches the raw ping for weed; other ranges take the depth finder's weed
            // height.
            if (rangeInt == 0) { //RANGE 0
                weedBottomPosition = findWeedInSegment(buffer, tmpBottomRawPos, rangeInt);
            } else {
                weedBottomPosition = sonarDepthFinder[selectedScanLineIndex].getWeedHeight();
            }

            SonarDepthInfo sdi = new SonarDepthInfo();
            float depthInMeters = SonarFilterFunctions.getDepthInMeterForPosition(tmpBottomRawPos, rangeInt);

            sdi.rangeIndex = rangeInt;
            sdi.depthPosition = tmpBottomRawPos;
            sdi.depth = depthInMeters;
            sdi.weedHeight = SonarFilterFunctions.getDepthInMeterForPosition(weedBottomPosition, rangeInt);
            sdi.weedType = getRandomWeedType();

            // A zero depth means no bottom, so it stays out of the mapping minimum and maximum.
            if (depthInMeters > 0) {
                updateBottomMappingMinMaxValue(depthInMeters);
            }

            findFishActivity.updateRulerRange(rangeInt);

            // Holding the column's data lock makes the fish update and the temperature add one
            // step for other users of that lock.
            synchronized (sonarData[selectedScanLineIndex].syncedV2SonarData) {
                // Search bounds are buffer positions, so sample offsets get tmpRxIndex added.
                findPossibleFishInSegmentV3(buffer, bottomCutoffForFishValue + tmpRxIndex, tmpRxIndex + fishSearchEndPos, rangeInt, selectedScanLineIndex, sdi, data, color, weedBottomPosition);

                sonarData[selectedScanLineIndex].checkAndAddWaterTemperatureValue(tmpPingData.waterTemperatureInCelsius);
            }

            //INCREMENT THE INDEX OF THE LIVE SCAN SONAR GRAPH
            if (indexOfLiveScan[selectedScanLineIndex] < sonarData[selectedScanLineIndex].getMaxNumberOfColumns() - 1) {
                // Stops at the last column, so later pings keep landing in that column.
                indexOfLiveScan[selectedScanLineIndex] = indexOfLiveScan[selectedScanLineIndex] + 1;
            }

            tmpPingData.depthInMeters = depthInMeters; //Save depth so we can use it for the depth text view

            checkForMaximumMinimumDepth(depthInMeters, rangeInt, NewCommonFunctions.getPulseWidthSetting(rangeInt, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode), bottomPeakIntensity);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return tmpPingData;
    }

    /**
     * The blank search always starts from the per-range minimum because 0 is passed; the third
     * argument goes on to findFishInSegment as its column index.
     */
    public SonarDepthInfo calculateDepth(int[] gain, int rangeScale, int blankIndex) {
        SonarDepthInfo result = getDepthForColumn(gain, rangeScale, 0);

        if (!isInitialRangeSearch) //DO not find fish if we are just trying to find a range and depth
            findFishInSegment(gain, result.blankIndex, result.depthIndex, blankIndex, result.rangeIndex);

        return result;
    }

    /**
     * columnGain must hold at least 1000 values. The result depth is currentDepth * (rangeScale +
     * 1) * 0.01 m; for example, index 500 at range 1 gives 10.0 m. Updates the shared static
     * tracking state.
     */
    public static SonarDepthInfo getDepthForColumn(int[] columnGain, int rangeScale, int blankIndex){
        int minBlankIndex;
        SonarDepthInfo result = new SonarDepthInfo();

        // A changed range or didStart drops the lock, so the next candidate is taken as the depth.
        if (rangeScale != currentRangeScale || didStart){
            foundDepth = false;
            currentRangeScale = rangeScale;
        }

        // Zero marks an empty slot; candidates start at blankIndex + 1, so a real one is never 0.
        // At most 50 are kept and any extra are dropped.
        int[] depthsFound = new int[50];

        for (int i = 0; i < 50; i++){
            depthsFound[i] = 0;
        }

        //Lowest index the blank area may end at for each range
        switch (rangeScale){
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

        // The passed value can only raise the start, never lower it below the range minimum.
        if (blankIndex < minBlankIndex)
            blankIndex = minBlankIndex;

        int i = 0;
        // The blank area ends at the first sample below 60 before index 400. High-gain sonar also
        // needs the next 10 below 60, which reads up to index 409.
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

        // Kept static, holding the value from the last column processed.
        SonarKernelV3.blankIndex = blankIndex;

        if (logDebugData){
            Log.d("SonarKernelV3", "blankIndex " + blankIndex);
            Log.d("SonarKernelV3", "rangeScale " + rangeScale);
        }

        int max_value = 0;

        // The maximum ignores the blank area.
        for (i = blankIndex; i < 1000; i++){
            if ((columnGain[i] & 0xFF) > max_value)
                max_value = (columnGain[i] & 0xFF);
        }

        // For example, a max of 200 gives a top of 120 and a hold of 50 + 50 = 100. A max of 100
        // gives a top of 60 and a hold of 75, so any rise through the hold already passes the top.
        int parts_of_depth_top = (int)(((double)max_value) * 0.6);
        int parts_of_max_sig = (int)(((double)max_value) * 0.25);
        int value_to_hold_above = parts_of_max_sig + minimumThreshold;

        if (value_to_hold_above < 70)
            value_to_hold_above = 70;

        int num_depths_found_index = 0;

        for (i = blankIndex + 1; i < 1000; i++){
            // A candidate is a rise through value_to_hold_above whose run climbs above
            // parts_of_depth_top. Moving i past the run counts each echo once, and candidates are
            // stored shallowest first.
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

        // While locked, misses keep the old depth; the sixth miss in a row drops the lock.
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
                // Picks the candidate nearest currentDepth.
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

                // Accepted only within 200 samples. Otherwise the old depth is kept, and the sixth
                // miss in a row jumps to the shallowest candidate.
                if (min_diff < 200) {
                    failedDepthFindCount = 0;
                    currentDepth = depthsFound[index_to_keep];

                    // When a shallower candidate exists than the one kept, it is watched as
                    // otherDepth; only candidates before index_to_keep are compared.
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

                            // Within 100 samples the shallower echo counts as steady. After 20
                            // steady pings, the next one makes it the depth.
                            if (min_diff < 100) {
                                otherDepth = depthsFound[index_to_keep_second];
                                if (otherFailedDepthFindCount < 20) {
                                    otherFailedDepthFindCount++;
                                } else {
                                    currentDepth = otherDepth;

                                    otherFailedDepthFindCount = 0;
                                }
                            } else {
                                // Otherwise, watching restarts from the shallowest candidate.
                                otherDepth = depthsFound[0];
                                otherFailedDepthFindCount = 0;
                            }
                        }
                    } else{
                        // Nothing shallower, so watching stops.
                        otherDepth = 0;
                        otherFailedDepthFindCount = 0;
                    }
                }
                else{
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
            // Not locked: the shallowest candidate is taken, or 0 is reported when there is none.
            if (depthsFound[0] == 0){
                currentDepth = 0;
            }
            else {
                foundDepth = true;
                currentDepth = depthsFound[0];
            }
        }

        result.depth = (float)currentDepth * (rangeScale + 1) * 0.01f;
        result.depthIndex = currentDepth;
        result.blankIndex = blankIndex;
        result.rangeIndex = rangeScale;
        return result;
    }

    // Find and keep track of the fishes
    public void findFishInSegment(int[] columnGain, int blankIndex, int depthIndex, int columnIndex, int rangeScale){
        // Runs above 160 between the blank area and the bottom become fish; a depth of 0 scans to
        // 1000. Each list ends at the first entry after the last run, which is set to 0.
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
                        i = j + 1;
                        break;
                    }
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
     * Scans from bottomPosition up to blankIndex, stopping 50 samples early (90 at range 0); a
     * blankIndex of 0 means 1000.
     */
    public void findFishInSegmentV2(byte[] array, int bottomPosition, int blankIndex, int rangeScale, int columnIndex){
        int start = bottomPosition;
        int end = blankIndex;
        if (end == 0)
            end = 1000;

        float[] depthOfFishAtPositions = new float[1000];
        int[] sizeOfFishAtPositions = new int[1000];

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

                    // Runs of 2 or more samples above the range threshold are recorded at their
                    // offset from start, and the scan then jumps past the run. The run may extend
                    // past the stop point up to end. Ranges outside 0 to 3 record nothing.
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
                // Fish are looked for only after 15 samples in a row below 100; ice fishing mode
                // then skips 20 more.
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


}
