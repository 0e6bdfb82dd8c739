package com.velnevel.fishhunter.sonarV2;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.SinglePingData;
import com.velnevel.fishhunter.data.SonarDepthInfo;
import com.velnevel.fishhunter.sonar.SonarData;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import java.util.ArrayList;
import java.util.Random;

import timber.log.Timber;

public class SonarKernelV3 {
    private static boolean logDebugData = true;

    public boolean sonarIsOn = false;
    private SonarData[] sonarData;
    /**
     * These flags are static, so they are shared by every kernel instance.
     */
    public static boolean foundDepth = false;
    public static boolean didStart = false;
    private int connectionMode = 0;
    public byte[] inputBuffer;
    private FindFishV2Activity findFishActivity;

    /**
     * The per-range table applies only when connectionMode is 1; any other mode always gets 50.
     * Ranges 4 and 5 share 20.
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
     * Stage 1 collects blobs of this ping at or above a fixed cutoff. Stage 2 reports a blob only
     * when it chains through the four previous pings and is absent from the fifth. Depth, column
     * and colour data are stored for every ping either way.
     */
    public void findPossibleFishInSegmentV3(byte[] segment, int startPosition, int endPosition, int rangeValue, int pingCounter, SonarDepthInfo depthInfo, int[] intColumnScan, int[] intColumnScanColor, int blanks) {
        // An endPosition of 0 means the full 1000-sample segment. Trailing blanks are then cut
        // from the end.
        if (endPosition == 0){
            endPosition = 1000;
        }
        try {

            int cutoff = 30;

            // Holds at most 124 blobs. Unused slots stay 0, which stage 2 reads as the end of the
            // list.
            float[] fishPositionsArray = new float[124];
            int[] blobSizeArray = new int[124];
            int[] maxIntensityArray = new int[124];

            int counter3 = 0;
            int lb = 0;
            int currentIntensity = 0;
            boolean waterReached = false;
            // gap counter, kept across blobs
            int counter4 = 0;
            int offset = 25;

            if (blanks > 0) {
                endPosition -= blanks;
            }

            // Process the segment in the given range
            for (int z = startPosition; z < endPosition; z++) {
                // Masking turns the signed byte into an unsigned intensity of 0 to 255.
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
                                // Only samples at or above the cutoff extend the blob, so trailing
                                // gap samples are not counted in its size. More than 10
                                // consecutive samples below the cutoff close the blob.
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
                            // Stored positions are shifted by offset. A blob starting at sample 60
                            // is stored as 35. A zero entry marks the end of the list in stage 2.
                            fishPositionsArray[counter3] = fishPos - offset;
                            blobSizeArray[counter3] = blobSize;
                            maxIntensityArray[counter3] = fishMaxIntensity;
                            counter3++;

                        }

                        // The loop's z++ then resumes at lastBlobPosition + 2, so one sample after
                        // each blob is never tested. For example, a blob at 100..104 has size 5,
                        // and scanning resumes at 106.
                        z += blobSize;
                    }
                } else {
                    // Skip the first samples before looking for blobs
                    lb++;
                    if (lb > 10) {
                        waterReached = true;
                    }
                }
            }

            // The returned count is used as the size of the ping history; stage 2 reads
            // syncedV2SonarData entries counter-1 down to counter-5.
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


            // Stage 2 needs five stored pings, and the four newest must share the current range.
            // The fifth one's range is not compared.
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
                                // Two blobs match when the one starting deeper begins no more than
                                // 2 samples past the end of the other, e.g. an older blob at 50 of
                                // size 4 matches a current blob at 56 (50+4+2) but not at 57. An
                                // older blob lying wholly above is skipped with continue; one
                                // lying wholly below ends the loop with break, which relies on
                                // entries being in ascending position order as stage 1 produces
                                // them.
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

                                // The chain is pairwise: each older ping is compared with the blob
                                // matched in the next newer ping, not with the current blob, so a
                                // track may drift a few samples per ping.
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
                                                for (int z4 = 0; z4 < oldFishDataArray5.length; z4++) {
                                                    float posV6 = oldFishDataArray5[z4];
                                                    int sizeV6 = oldFishDataSizeIntArray5[z4];
                                                    if (posV6 == 0) {
                                                        break;
                                                    }
                                                    // This loop stops at the first older entry that does
                                                    // not lie wholly above, whether or not it overlaps.
                                                    // So isNewFish is true only when a track runs
                                                    // through the current ping and the four before it
                                                    // but has no match in the fifth older ping.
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
                                                    // The five sizes are averaged and bucketed: below 10
                                                    // gives 0, 10 up to 20 gives 1, above that gives 2.
                                                    // For example, 8, 12, 10, 14 and 16 average 12,
                                                    // which gives 1.
                                                    float sortSizeAverage = (float) (sizeV + sizeV2 + sizeV3 + sizeV4 + sizeV5) / 5;
                                                    if (sortSizeAverage < 10) {
                                                        sizeAverage = 0;
                                                    } else if (sortSizeAverage >= 10 && sortSizeAverage < 20) {
                                                        sizeAverage = 1;
                                                    } else {
                                                        sizeAverage = 2;
                                                    }
                                                    int fishMaxIntensity = Math.max(maxIntensityOldV4,
                                                            Math.max(maxIntensityOldV3, Math.max(maxIntensityOldV2, Math.max(maxIntensityOldV1, maxIntensity))));


                                                    float depthInMeters = SonarFilterFunctions.getDepthInMeterForPosition((int) posV, rangeValue);

                                                    // Results are indexed by the stored blob position,
                                                    // not by a counter, so the output is sparse and must
                                                    // stay below 1000. Two chains ending at the same
                                                    // position overwrite each other.
                                                    fishPositionsArray3[(int) posV] = depthInMeters;
                                                    blobSizeArray3[(int) posV] = sizeAverage;
                                                    maxIntensityArray3[(int) posV] = fishMaxIntensity;
                                                }


                                                // Only the first matching blob in the fourth older
                                                // ping is used for each match in the third; later
                                                // candidates are never examined.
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
            // This runs even when stage 2 was skipped, in which case all three arrays are still
            // zero.
            sonarData[pingCounter].checkAndAddToFishPositionsArray3(totalItemsCounter, fishPositionsArray3, blobSizeArray3, maxIntensityArray3, rangeValue);
            // Any exception before this point skips both the store above and this activity update
            // for the ping.
            findFishActivity.createLastPingData(fishPositionsArray3, maxIntensityArray3, depthInfo, intColumnScan, intColumnScanColor, pingCounter);

        } catch(Exception e) {
            Timber.e(e);
        }
    }

    /**
     * A run of samples above 120 is recorded only if it is at least 2 long on range 2, or at least
     * 3 long on range 0 or 1. Other ranges never record. Output indices are relative to
     * startPosition. After a recorded run, i skips one sample past its end. A run that is too
     * short is rescanned from its next sample.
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
                i = i + fishSize;
            }
        }
        currentSonarData.checkAndAddToFishPositionsArray2(fishPositionsArray, null, rangeValue);
    }


    /**
     * The method scans the bottom weedBottomOffset samples from the end upward, counting samples
     * above 40. firstWeedHit is the deepest hit and lastWeedHit the shallowest. It returns 0 when
     * that window is empty.
     */
    public int findWeedInSegment(byte[] segment, int segmentLength, int rangeNumber) {
        int weedBottomOffset = getWeedBottomOffset(rangeNumber);
        int startPosition = segmentLength - weedBottomOffset;

        if (startPosition <= 0) {
            return 0;
        }

        int weedHitTotal = 0;
        int firstWeedHit = -1;
        int lastWeedHit = segmentLength; // Initialize with a value higher than the maximum possible depth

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
            // The weed height is measured from the shallowest hit to the segment end. The deepest
            // hit must lie in the lower half of that span. For example, with length 500 and
            // shallowest 460, the height is 40, the cutoff is 480, and the deepest hit must be at
            // 480 or deeper.
            int weedBottomDiff = segmentLength - lastWeedHit;
            int cutoff = lastWeedHit + weedBottomDiff / 2;

            if (firstWeedHit >= cutoff) {
                // At least 20 hits are needed, and only ranges 0, 1 and 2 can report weed.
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
     * Returns 0 to 5 inclusive, using a new Random on each call.
     */
    public static int getRandomWeedType() {
        Random ran = new Random();
        int barWeedType = ran.nextInt(6);

        return barWeedType;
    }


    private int fh50batteryVoltageIntBuffer = 0;

    /**
     * Drops are taken at once, but rises only when they reach at least 2 above the held value.
     * With 120 held, 121 returns 120, 122 returns 122, and 119 returns 119. A held 0 counts as
     * unset, so the next input is taken as is.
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
     * Returns a percentage that is linear between the two voltage bounds and clamped to 0 to 100.
     * Wifi sonar uses 3.6378 to 4.15 V; others use 3.6 to 4.1 V, where 3.85 V gives 50.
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


    public static double convertRawTemperatureValues(String bottomDepthString, int bytePosition23, int bytePosition24) {
        // The two ints are combined as whole part and hundredths, so 50 and 25 give 50.25. Scaling
        // by 200/10000 then gives 1.005.
        double btVal = bytePosition23 + ((double) bytePosition24 / 100);
        btVal = btVal * 200 / 10000;
        // This is the Steinhart–Hart form with a cubic term: 1/T is a polynomial in ln(value),
        // giving kelvin. The next line converts to Celsius.
        btVal = 1 / (0.00335401643468053 + 0.0002864517 * Math.log(btVal) + 3.252255e-06 * Math.pow(Math.log(btVal), 2) + 4.594501e-08 * Math.pow(Math.log(btVal), 3));
        btVal = btVal - 273.15;
        if (CommonFunctions.checkForNonEmptyAndNonNullString(bottomDepthString)) {
            // The adjustment applies only to an all-digit bottomDepthString. Any other string
            // returns the unadjusted value.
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

    public void restartIfNecessary() {
        if (sonarIsOn) {
            checkAndAddTxCommand();
        }
    }


    /**
     * The response is bytes 1 to 3 of the first five. The first two characters are the command and
     * the third is the value. A range reply clears the static foundDepth flag.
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
     * Any length other than 5 gives an empty string. Each byte is cast straight to a char.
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
     * Returns a one-element list when the first 1026 bytes verify, otherwise null. The timestamp
     * passed is empty.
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
     * The ping is copied out of inputBuffer before the thread starts, so later writes to
     * inputBuffer do not reach the thread.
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
                    // Decoding here always uses range 0, whatever the current range.
                    pingData = decodeSinglePing(tmpTxBuffer, 0, tableTimestamp);

                    if (AppInstanceData.isRecordingOn) {
                        saveSingleScan(tableTimestamp, tmpTxBuffer);
                    }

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
                // Auto-ranging runs only for a ping that passed verification and decoded.
                if (AppInstanceData.isAutoRanging) {
                    if (pingData != null) {
                        checkDepthForRangeAdjustmentV2(pingData.depthInMeters, pingData.rangeInt);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                // In finally, the next TX command is queued even when decoding threw, which keeps
                // the ping cycle going. Injected pings never queue one.
                if (sonarIsOn && !isInjection) {
                    checkAndAddTxCommand();

                }


                // Header and panel updates run only for a ping that decoded.
                if(pingData != null) {
                    findFishActivity.updateHeaderInfoOnMainThread(pingData, 0);
                    findFishActivity.updateIfIceFishing();
                    findFishActivity.updateScanPanel();
                }

                // Looper.loop() blocks, so this thread keeps running after the ping is handled
                // until its looper is quit.
                Looper.loop();

            }
        }).start();
        // END THREAD
    }

}
