/*
 * Estimates the bottom depth and the weed height from sonar pings fed in one at a time, keeping
 * smoothed state from ping to ping. runDepthFinder unpacks 1000 samples, drops saturated pings,
 * then runs filterThePing, derivafy, processDeriv, windowfy, getBottoms and calcBottom to choose
 * one echo window as this ping's bottom. That reading is blended into prevBottom and a confidence
 * counter, and getBottom reports it only once the confidence passes a threshold. A reported bottom
 * deep enough then drives the weed search through getDataForWeed, hasWeed and calcWeedHeight.
 * Fields carry array lengths between pipeline steps and tracking state between pings, so calls on
 * one instance must not interleave.
 */
package com.velnevel.fishhunter.sonarV2;

import java.lang.reflect.Array;
import java.util.Arrays;

import timber.log.Timber;

public class SonarDepthFinderV2 {
    /**
     * Share of the new reading in each smoothing step: the result is 0.75 of the old value plus
     * 0.25 of the new one.
     */
    private static final float BOTTOM_WEIGHTING = 0.25F;
    /**
     * A reading this many samples or more away from prevBottom counts as a large change and does
     * not extend the track.
     */
    private static final int LARGE_CHANGE_THRESHOLD = 100;
    /**
     * largeChangeCount must exceed this before the track jumps to largeChangeBuffer.
     */
    private static final int DEPTH_CHANGE_THRESHOLD = 10;
    private static final int CERTAINTY_THRESHOLD = 10;
    private static final int BASE_REDUCTION = 40;
    /**
     * Each bad ping removes 2% of consSimDepth, and always at least 1.
     */
    private static final float CONFIDENCE_LOSS = 0.98F;
    private static final int NO_BOTTOM_THRESHOLD = 10; // loss of confidence in depth after this number of pings
    private static final int INVALID_DATA_THRESHOLD = 10; // all data really bad, get rid of everything

    private static final int FILTER_THRESHOLD = 30; // Pixels less than this are set to 0
    private static final int MARK_WIDTH = 5;
    private static final int REVERB_SIGNAL_LIMIT = 250; // If the ping is too strong, then don't allow any bottom
    private static final int REVERB_LIMIT = 200;
    private static final float SAND_CHANGE_THRESHOLD = .6F;
    /**
     * Hysteresis limit for weedCount and noWeedCount before weedHeight is set or cleared.
     */
    private static final int WEED_THRESHOLD = 5;

    /**
     * Starts at 1 and goes up by one for each ping that reaches the end of runDepthFinder.
     */
    private int currentPingCount;
    /**
     * Set after calcBottom has run, so window scoring in each ping uses the value from the
     * previous ping (0 on the first).
     */
    private int bottomCutoff;
    private double reduction;
    /**
     * Rounded prevBottom as reported by getBottom, or 0 while confidence is too low.
     */
    private int returnedBottom;
    private int noBottoms;
    /**
     * Smoothed bottom position in sample units; 0 means no track.
     */
    private float prevBottom;
    private int prevRange;

    private int largeChangeCount;
    private int invalidDataCount;

    private float largeChangeBuffer;
    /**
     * Confidence counter: +1 for each close reading (capped at 255), reduced on misses and large
     * changes.
     */
    private int consSimDepth;
    private int revWidth;

    private int filterSize;
    /**
     * The following lengths are written by one pipeline step and read as array sizes by the next.
     */
    private int inputIntArrayLength;
    private int derivsLength;
    private int processedDerivsLength;
    private int filteredDataArrayLength;
    private int currentBottom;
    private int maxSig;
    private int hhWidth;

    private int bottomNum;
    private int winStart;
    private int winStop;
    private int bottomWindowSize;

    private int weedHeight;
    private int weedCount ;
    private int noWeedCount;
    private float weedBuffer;
    private int weedDataLength;
    private int possibleWeedPositionLegth;
    private int currentBottomIntensity;
    /**
     * Reporting threshold for consSimDepth, growing by one per tracked ping up to 4.
     */
    private int consSimDepthCheck;
    private float savedPreBottomDepthForRangeChange;
    private boolean isRangeChanged;

    public SonarDepthFinderV2() {
        isRangeChanged = false;
        bottomCutoff = 0;
        noBottoms = 0;
        prevBottom = 0;
        largeChangeCount = 0;
        invalidDataCount = 0;
        largeChangeBuffer = 0;
        consSimDepth = 0;
        revWidth = 0;
        filterSize = 0;
        currentBottom = 0;
        maxSig = 0;
        hhWidth = 0;
        bottomNum = 0;
        bottomWindowSize = 0;
        weedCount = 0;
        noWeedCount = 0;
        weedBuffer = 0;
        weedDataLength = 0;
        possibleWeedPositionLegth = 0;
        returnedBottom = 0;

        prevBottom = 0;
        // 256 cannot match a range read from one unsigned byte (0..255), so the first ping always
        // takes the range-change branch that sets reduction and filterSize.
        prevRange = 256;
        reduction = BASE_REDUCTION;
        currentPingCount = 1;

        weedHeight = 0;
        currentBottomIntensity = 0;
        consSimDepthCheck = 0;

        savedPreBottomDepthForRangeChange = 0;
    }

    /**
     * Clears the tracking and weed state but keeps returnedBottom, weedHeight and filterSize;
     * setting prevRange to 256 makes the next ping recompute reduction and filterSize.
     */
    public void resetData() {
        reduction = BASE_REDUCTION;

        prevBottom = 0;
        prevRange = 256;
        currentPingCount = 1;

        consSimDepth = 0;
        largeChangeBuffer = 0;
        largeChangeCount = 0;
        noBottoms = 0;
        invalidDataCount = 0;
        weedCount = 0;
        noWeedCount = 0;
        weedBuffer = 0;
        consSimDepthCheck = 0;

    }

    public void runDepthFinder(byte[] rawData, int toolbar_position) {
        try {
            // Packet layout: range at byte 1, freq at byte 2, pingSpeed at byte 20, samples at
            // bytes 25 to 1024, so rawData must hold at least 1025 bytes; masking with 0xff gives
            // unsigned values 0..255.
            int range = rawData[1] & 0xff;
            int freq = rawData[2] & 0xff;
            int pingSpeed = rawData[20] & 0xff;

            int[] signalData = new int[1000];
            for (int i = 25; i < 1025; i++) {
                signalData[i - 25] = rawData[i] & 0xff;
            }

            // Must run before filtering, because it sets reduction and filterSize for the new
            // range.
            determineRangeChange(range);

            // Per-ping results are cleared first, so a ping where no window is chosen leaves
            // currentBottom 0 and counts as a miss.
            currentBottom = 0;
            bottomNum = -1;
            maxSig = 0;
            currentBottomIntensity = 0;
            bottomWindowSize = 0;

            // Saturation check on the first 200 samples: an average above 250 with a spread under
            // 50 (for example all 255, giving SD 0) skips detection for this ping.
            int revAvg = sum(signalData, 0, 200) / 200;
            float revSD = getStandardDeviation(signalData, 200);
            boolean hasBottom = false;

            if ((revAvg > REVERB_SIGNAL_LIMIT) && (revSD < 50)) {
                invalidDataCount++;
                // Tracking is wiped when the count reaches 10, or sooner when it equals
                // consSimDepth; with consSimDepth 3 the third saturated ping in a row wipes it.
                if (invalidDataCount == INVALID_DATA_THRESHOLD || invalidDataCount == consSimDepth) {
                    prevBottom = 0;
                    largeChangeBuffer = 0;
                    largeChangeCount = 0;
                    consSimDepth = 0;
                    noBottoms = 0;
                    returnedBottom = 0;

                    weedCount = 0;
                    noWeedCount = 0;
                    weedBuffer = 0;
                }
            } else {

                invalidDataCount = 0;
                try {

                    // A null result returns at once, skipping tracking, the weed search and the
                    // ping count.
                    int[] sp2 = filterThePing(signalData, FILTER_THRESHOLD, this.reduction);
                    if (sp2 == null) {
                        return;
                    }
                    // Trims the filtered ping to filterSize bins; inputIntArrayLength must be set
                    // before derivafy, which sizes its output from it.
                    sp2 = Arrays.copyOf(sp2, filterSize);
                    inputIntArrayLength = filterSize;
                    int[] derivIn = derivafy(sp2, 10);
                    derivsLength = this.inputIntArrayLength;
                    // processDeriv receives the range as its second argument.
                    int[][] newWindows = windowfy(processDeriv(derivIn, range), this.reduction);
                    // The previous smoothed bottom, truncated to int, anchors the distance term of
                    // the window score.
                    calcBottom(getBottoms(signalData, newWindows), (int) prevBottom);

                    // winStart and winStop hold the sample bounds of the chosen window, or 0 when
                    // none was chosen.
                    if (bottomNum != -1) {
                        winStart = newWindows[0][bottomNum];
                        winStop = newWindows[1][bottomNum];
                    } else {
                        winStart = 0;
                        winStop = 0;
                    }


                } catch (Exception e) {
                    // A failure before calcBottom leaves currentBottom at 0, so the ping is
                    // handled as a miss below.
                    Timber.e(e);
                }

                if (currentBottom != 0) {
                    if (prevBottom !=0 ) {
                        // Close reading: prev 400, current 420 gives 400*0.75 + 420*0.25 = 405,
                        // and confidence rises by one.
                        int change = (int) Math.abs(prevBottom - currentBottom);
                        if (change < LARGE_CHANGE_THRESHOLD) {
                            prevBottom = (prevBottom * (1 - BOTTOM_WEIGHTING)) + (currentBottom * BOTTOM_WEIGHTING);
                            largeChangeCount = 0;
                            largeChangeBuffer = 0;
                            consSimDepth = Math.min(consSimDepth + 1, 255);
                            hasBottom = true;
                        } else { // larger change in depth
                            // Far readings are smoothed separately in largeChangeBuffer; the first
                            // one seeds it directly.
                            largeChangeCount++;
                            if (largeChangeBuffer == 0) {
                                largeChangeBuffer = currentBottom;
                            } else {
                                largeChangeBuffer = (largeChangeBuffer * (1 - BOTTOM_WEIGHTING)) + (currentBottom * BOTTOM_WEIGHTING);
                            }
                            // With consSimDepth 100 this removes 2 (to 98); with 30 the 2% share
                            // truncates to 0, so 1 is removed.
                            consSimDepth = consSimDepth - Math.max(1,(int) (consSimDepth * (1 - CONFIDENCE_LOSS)));

                            // A close reading resets largeChangeCount and a miss lowers it by one,
                            // so the jump needs mostly consecutive far readings; the new track
                            // restarts with confidence 2.
                            if (largeChangeCount > DEPTH_CHANGE_THRESHOLD) {
                                prevBottom = largeChangeBuffer;
                                largeChangeBuffer = 0;
                                largeChangeCount = 0;
                                consSimDepth = 2;
                                noBottoms = 0;

                                weedCount = 0;
                                noWeedCount = 0;
                                weedBuffer = 0;
                            }
                        }
                    } else {
                        // First reading with no track is taken as is, with confidence 1.
                        prevBottom = currentBottom;
                        consSimDepth = 1;
                    }
                    noBottoms = 0;

                } else {
                    // Miss: confidence decays as for a large change, and the large-change evidence
                    // fades by one.
                    noBottoms++;
                    consSimDepth -= Math.max(1, (int)(consSimDepth * (1 - CONFIDENCE_LOSS)));
                    largeChangeCount = Math.max(0, largeChangeCount - 1);
                    if (largeChangeCount == 0) largeChangeBuffer = 0;
                    // noBottoms is reset by any detected reading, so 11 misses in a row drop the
                    // track.
                    if (noBottoms > NO_BOTTOM_THRESHOLD) {
                        prevBottom = 0;
                        largeChangeBuffer = 0;
                        largeChangeCount = 0;
                        consSimDepth = 0;

                        weedCount = 0;
                        noWeedCount = 0;
                        weedBuffer = 0;
                    }
                }


                // Toolbar position 1 uses getBottomCutoff, which returns 0; any other position
                // uses 70 samples.
                if (toolbar_position == 1) {
                    bottomCutoff = getBottomCutoff(range, freq, pingSpeed);
                } else {
                    bottomCutoff = 70;
                }

                // Drops the track when misses plus large changes outweigh the confidence
                // (consSimDepth 3, noBottoms 2, largeChangeCount 2 gives 4 > 3), or when the track
                // is shallower than the cutoff.
                if ((largeChangeCount + noBottoms > consSimDepth) || (prevBottom < bottomCutoff)) {
                    prevBottom = 0;
                    largeChangeBuffer = 0;
                    largeChangeCount = 0;
                    consSimDepth = 0;
                    noBottoms = 0;

                    weedCount = 0;
                    noWeedCount = 0;
                    weedBuffer = 0;
                }

            }

            // The bottom is reported only while consSimDepth exceeds consSimDepthCheck; maxSig is
            // cleared along with it.
            if (consSimDepth > consSimDepthCheck) {
                returnedBottom = Math.round(prevBottom);
            } else {
                returnedBottom = 0;
                maxSig = 0;
            }
            // hasBottom is set only by a close reading, so only pings that extend the track raise
            // the threshold; it goes back to 0 only on a range change or resetData.
            if (hasBottom) {
                consSimDepthCheck = Math.min(4,consSimDepthCheck +1);
            }

            currentPingCount++;

            // Factor for the minimum weed-search depth: the range itself, except 0.5 for range 11
            // and 0.2 for range 14.
            float computerAdjustment = range;
            if(range == 11) {
                computerAdjustment = .5F;
            } else if(range == 14) {
                computerAdjustment = .2F;
            }

            // Minimum depth is 2000 / ((factor + 1) * 10): range 3 gives 50 samples, range 11
            // gives about 133, range 14 about 167.
            if (returnedBottom > 2000.0F / ((computerAdjustment + 1.0F) * 10.0F)) {
                // Passes samples 0 to returnedBottom inclusive, so the top bin of the weed data
                // ends exactly at the bottom.
                int[] weedData = getDataForWeed(Arrays.copyOfRange(signalData, 0, returnedBottom + 1));
                float weedOK = hasWeed(weedData);
                if (weedOK > 0) {
                    // found weed, so get the specifics
                    int[] weedDataSubset = Arrays.copyOfRange(signalData, Math.max(1, returnedBottom - (possibleWeedPositionLegth * 10)), Math.min(returnedBottom, returnedBottom - ((possibleWeedPositionLegth - 2) * 10) + 1));
                    // The subset spans the filled weed bins above the bottom, starting at sample 1
                    // or higher; with bottom 405 and 5 bins it is samples 355..375, and 3 bins are
                    // passed as the pin offset.
                    int weedHeightNow = calcWeedHeight(weedDataSubset, Math.max(0, possibleWeedPositionLegth - 2));
                    if (weedHeightNow > 0) {
                        // weedCount saturates at 20 so it can be worked back down in a bounded
                        // number of pings.
                        if (weedCount < 20) weedCount += 1;
                        noWeedCount = Math.max(0, noWeedCount - 1);
                        weedBuffer = (0.25F * weedHeightNow) + (0.75F * weedBuffer);
                        if ((weedCount > WEED_THRESHOLD) && (noWeedCount < WEED_THRESHOLD)) {
                            // Weed height is published only after more than 5 weed pings with
                            // fewer than 5 recent misses, capped at 100.
                            weedHeight = Math.min(100, (int) weedBuffer);
                            noWeedCount = 0;
                        }
                    }
                } else {
                    // No weed this ping: after more than 5 such pings with fewer than 5 weed
                    // pings, the weed state is cleared.
                    if (noWeedCount < 20) noWeedCount += 1;
                    weedCount = Math.max(0, weedCount - 1);
                    if ((noWeedCount > WEED_THRESHOLD) && (weedCount < WEED_THRESHOLD)) {
                        weedBuffer = 0;
                        weedHeight = 0;
                        weedCount = 0;
                    }
                }
            } else {
                // Bottom too shallow for a search: both counters decay, and the weed state clears
                // once both reach 0.
                weedCount = Math.max(0, weedCount - 1);
                noWeedCount = Math.max(0, noWeedCount - 1);
                if (weedCount + noWeedCount == 0) {
                    weedBuffer = 0;
                    weedHeight = 0;
                    weedCount = 0;
                }
            }

        } catch (OutOfMemoryError error) {
            // Only OutOfMemoryError is caught here; the state is left as it was, and the next ping
            // runs normally.
            Timber.e(error);
            // Out of memory error, do nothing for now. Try again on the next set of data
        }
    }

    public int getBottomCutoffForFindFish(int range) {
        // Returns 20 for every range.
        return 20;
    }

    public int getBottom() {
        return returnedBottom;
    }

    public int getWeedHeight() {
        return weedHeight;
    }

    public int getBottomIntensity() {
        return currentBottomIntensity;
    }

    /**
     * Detects a new range, saves the old bottom through SonarFilterFunctions and resets tracking,
     * then derives the downsampling factor and bin count for the new range.
     */
    private void determineRangeChange(int range) {
        isRangeChanged = false;
        //calculate things should be dependent on the range. If the range changes, reset everything
        if (range != prevRange) {
            isRangeChanged = true;

            // Computed before prevBottom is cleared, while prevRange still holds the old range.
            savedPreBottomDepthForRangeChange = SonarFilterFunctions.getDepthPositionFromDepthInMeter(prevBottom, prevRange);

            prevRange = range;
            prevBottom = 0;
            consSimDepth = 0;
            largeChangeBuffer = 0;
            largeChangeCount = 0;
            noBottoms = 0;
            invalidDataCount = 0;
            weedCount = 0;
            noWeedCount = 0;
            weedBuffer = 0;
            consSimDepthCheck = 0;

            // prevRange already holds the new range here, so getReduction divides by it: range 3
            // gives 40 / 4 = 10, range 20 gives 40.
            reduction = getReduction(range);
            // Ceiling of 1000 / reduction, with the remainder test using the integer part: range
            // 10 gives reduction 3.64, 274 + 1 = 275 bins.
            filterSize = (int) (1000.0 / reduction);
            if ((1000 % ((int) reduction)) != 0) filterSize += 1;
        }
    }

    /**
     * Reads prevRange, not its argument, for ranges 0..10, so callers must update prevRange first.
     */
    private double getReduction(int range) {
        if (range > 10)
            return BASE_REDUCTION;
        else
            return BASE_REDUCTION / (prevRange + 1.0);
    }

    /**
     * Downsamples the ping by averaging blocks of about reduction samples and zeroes averages at
     * or below whiteCutoff.
     */
    private int[] filterThePing(int[] pixels, int whiteCutoff, double reduction) {
        int[] outarray;
        try {
            int inputLength = pixels.length;
            // The length uses the integer part of reduction: 1000 / 40 = 25 bins, while reduction
            // 3.64 gives 334.
            int outlength = inputLength / (int) reduction;
            if (inputLength % ((int) reduction) != 0) outlength += 1; //if the division does not round to a round
            outarray = new int[outlength];

            filteredDataArrayLength = outlength;

            for (int i = 0; i < outlength; i++) {
                int from = (int) (i * reduction);
                // Bin edges use the fractional reduction, and the end is clamped to the input
                // length.
                int to = (int) Math.min((i + 1) * reduction, inputLength);
                double avg = sum(pixels, from, to) / (double) (to - from);
                int avgInt = (int) Math.round(avg);
                // A block averaging 25 becomes 0 and one averaging 80 stays 80 with the cutoff of
                // 30.
                if (avgInt > whiteCutoff)
                    outarray[i] = avgInt;
                else
                    outarray[i] = 0;
            }
            return outarray;
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * Integer sum over [start, stop); an empty range gives 0.
     */
    private int sum(int[] arrayOfSignal, int start, int stop) { // stop is exclusive
        int output = 0;
        for (int i = start; i < stop; i++) {
            output += arrayOfSignal[i];
        }
        return output;
    }

    /**
     * Marks edges in the filtered ping: differences larger than threshold are stored, and smaller
     * ones are accumulated so that gradual slopes add up. [0, 6, 12, 12] with threshold 10 gives
     * [0, 12, 0, 0]: the two rises of 6 combine and are stored at the bin where the rise began.
     */
    private int[] derivafy(int[] input, int threshold) {
        int[] output = new int[inputIntArrayLength];
        output[0] = 0;
        int left = 1;
        int accum = 0;
        for (int i = 1; i < inputIntArrayLength; i++) {
            output[i] = 0;
            int thisDeriv = input[i] - input[i - 1];
            // A rise keeps adding to an earlier small rise, and any fall discards it; after a
            // small fall or flat step, a rise starts fresh while further falls keep adding up.
            if (accum > 0) {
                if (thisDeriv > 0) {
                    thisDeriv += accum;
                } else {
                    accum = 0;
                    left = i;
                }
            } else {
                if (thisDeriv > 0) {
                    accum = 0;
                } else {
                    thisDeriv += accum;
                }
                left = i;
            }
            // left stays at the start of a gradual rise, so rising edges are stored where the rise
            // began; falls are stored at the bin where they cross the threshold.
            if (Math.abs(thisDeriv) > threshold) {
                output[left] = thisDeriv;
                left = i + 1;
                accum = 0;
            } else {
                accum = thisDeriv;
            }
        }
        return output;
    }

    /**
     * Turns edge marks into bin windows: each window opens on a positive mark and closes on the
     * next negative one. Row 0 holds starts and row 1 holds ends; processedDerivsLength holds the
     * count.
     */
    private int[][] processDeriv(int[] deriv, int pingSpeedIndex) {
        int previousDeriv = derivsLength;
        int[][] outarray = new int[2][previousDeriv];
        int leftSqueeze = 0;
        // For ranges 1 to 10, no window may open until three flat bins have been seen; zeroCount
        // is never reset, so this only holds back the first windows.
        if ((pingSpeedIndex != 0) && (pingSpeedIndex <= 10)) {
            leftSqueeze = 3;
        }
        int start = -1;
        int i = 1;
        int j = -1;
        int zeroCount = 0; // flat samples seen while looking for a rising edge
        while (i < previousDeriv) {
            if (start != -1) {
                if (deriv[i] < 0) {
                    // The window ends one bin later when the fall keeps steepening.
                    outarray[0][j] = start;
                    if ((i + 1) < previousDeriv) {
                        if (deriv[i + 1] < deriv[i])
                            outarray[1][j] = i + 1;
                        else
                            outarray[1][j] = i;
                    } else {
                        outarray[1][j] = i;
                    }

                    start = -1;
                }
            } else if (deriv[i] > 0 && zeroCount >= leftSqueeze) {
                j++;
                start = i;
            } else if (deriv[i] == 0) {
                zeroCount++;
            }
            i++;
        }
        // A window still open at the end closes on the last bin.
        if (start != -1) {
            outarray[0][j] = start;
            outarray[1][j] = previousDeriv - 1;
        }
        processedDerivsLength = j + 1;
        return outarray;
    }

    /**
     * Converts bin windows back to sample indices: with reduction 40, bins 5..7 become samples
     * 200..320.
     */
    private int[][] windowfy(int[][] windows, double reduction) {
        int i;
        int previousWindow = processedDerivsLength;
        int[][] outarray = new int[2][previousWindow];
        for (i = 0; i < previousWindow; i++) {
            int start = windows[0][i];
            int stop = windows[1][i];
            int newStart = (int) (start * reduction);
            int newStop = (int) (((stop + 1) * reduction));
            outarray[0][i] = newStart;
            // Capped at 999, the last sample index.
            outarray[1][i] = Math.min(newStop, 999);
        }
        return outarray;
    }

    /**
     * Measures the peak in each window of raw samples. Row 0 holds its absolute position, row 1
     * its intensity and row 2 its width; the copy excludes the window's end sample.
     */
    private int[][] getBottoms(int[] rawSig, int[][] windows) {
        int[][] outarray;
        int previousWindow = processedDerivsLength;
        outarray = new int[3][previousWindow];
        if (previousWindow != 0) {
            int i;
            for (i = 0; i < previousWindow; i++) {
                int[] peakInfo = getPeakInfo(Arrays.copyOfRange(rawSig, windows[0][i], windows[1][i]));
                // A window with no signal comes back with position -100000 plus its start, so its
                // distance score is far below zero.
                outarray[0][i] = peakInfo[0] + windows[0][i];
                outarray[1][i] = peakInfo[1];
                outarray[2][i] = peakInfo[2];
            }
        }
        return outarray;

    }

    /**
     * Finds a window's peak and width, then shifts the position toward the leading edge.
     */
    private int[] getPeakInfo(int[] sig) {
        int[] peakInfo = {0, 0, 0};
        int i = 0;
        while (i < sig.length) {

            // A later sample must beat the current peak by more than 5, so an early peak is kept
            // over one only slightly stronger.
            if (sig[i] > peakInfo[1] + 5) {
                peakInfo[1] = sig[i];
                peakInfo[0] = i;
            }
            i += 1;
        }

        // Edges are placed where the signal falls below a quarter of the peak.
        float leftCutoff = (float) (peakInfo[1] / 4.0);

        int left = peakInfo[0];
        while (left > 0) {
            if (sig[left - 1] < leftCutoff)
                break;
            left -= 1;
        }

        i = peakInfo[0];
        // The right edge stops at the first sub-cutoff sample that is followed by a lower one, or
        // near the end.
        while (i < sig.length - 1) {
            int i2 = i + 1;
            if (sig[i2] < leftCutoff && (i + 2 >= sig.length - 1 || sig[i + 2] < sig[i2]))
                break;
            i += 1;
        }

        int right = i + 1;
        peakInfo[2] = right - left;
        // An all-zero or empty window gives peak 0 and the sentinel position.
        if (peakInfo[1] == 0) {
            peakInfo[0] = -100000;
        } else {
            // Peak 200 at 10 with left edge 6 at value 60: weight 0.3 - 0.1 = 0.2, position 0.2*6
            // + 0.8*10 = 9.2, rounded to 9.
            double weight = ((double) sig[left] / peakInfo[1]) - 0.1;
            double fpos = (weight * left) + ((1.0 - weight) * peakInfo[0]);
            peakInfo[0] = (int) Math.round(fpos);
        }
        return peakInfo;
    }

    /**
     * Picks the best window: score = 1 - distance from previousBottom / 1000 + intensity * width *
     * 8 / 253000. Window at 420 with intensity 200 and width 30 against previous 400: 1 - 0.02 +
     * 0.19 = 1.17.
     */
    private void calcBottom(int[][] bottoms, int previousBottom) {
        int previousWindow = processedDerivsLength;
        float bestWindowScore = 0F;
        for (int i = 0; i < previousWindow; i++) {
            float score = 1.0F - (Math.abs(previousBottom - bottoms[0][i]) / 1000F) + (((bottoms[1][i] * bottoms[2][i]) * 8F) / 253000F);
            // A window ending above bottomCutoff scores 0.
            if ((bottoms[0][i] + bottoms[2][i]) < bottomCutoff) score = 0;

            // The score must beat the best so far, so the first window wins ties; a window at
            // position 0 raises the bar but is never chosen.
            if (score > bestWindowScore) {
                if (bottoms[0][i] != 0) {
                    currentBottom = bottoms[0][i];
                    currentBottomIntensity = bottoms[1][i];
                    maxSig = bottoms[1][i];
                    bottomWindowSize = bottoms[2][i];
                    bottomNum = i;
                }
                bestWindowScore = score;
            }
        }
    }

    public int getBottomWindowSize() {
        if (returnedBottom > 0) return bottomWindowSize;
        return 0;
    }

    /**
     * Quality = consSimDepth / (sharp + 1 + (255 - maxSig) / 50); consSimDepth 40 with maxSig 205
     * and hhWidth 0 gives 40 / 3 ≈ 13.3 > 10, which counts only if there are no misses or large
     * changes.
     */
    private boolean evalCertainty() {
        boolean sharpHHeight = hhWidth < 10;

        float qual = consSimDepth / ((sharpHHeight ? 1F : 0F) + 1F + ((255F - maxSig) / 50F));
        boolean bigDiff = noBottoms > 0 || largeChangeCount > 0;

        return (qual > CERTAINTY_THRESHOLD) && !bigDiff;
    }

    /**
     * Averages the samples above the bottom in 10-sample bins, filling the array from its end
     * upward and stopping after the first bin below FILTER_THRESHOLD. Bottom 405 gives
     * ceil(405/10) = 41 slots; possibleWeedPositionLegth counts the filled ones.
     */
    private int[] getDataForWeed(int[] input) {
        int previousBottom = returnedBottom;
        int i = 0;
        weedDataLength = ((previousBottom - (previousBottom % 10)) / 10) + ((previousBottom % 10 > 0) ? 1 : 0);
        int[] weedData = new int[weedDataLength];

        if (previousBottom != 0) {
            int dataPt = previousBottom + 1;
            // The first bin is the 10 samples ending at the bottom; each later bin is the 10
            // samples above the previous one.
            int left = Math.max(0, previousBottom - 9);
            possibleWeedPositionLegth = 0;
            i = weedDataLength - 1;
            while (i >= 0) {
                int avg = (int) (((float) sum(input, left, dataPt)) / (float) (dataPt - left));
                weedData[i] = avg;
                possibleWeedPositionLegth += 1;

                if (avg < FILTER_THRESHOLD) {
                    break;
                } else {
                    dataPt -= 10;
                    left = Math.max(0, dataPt - 10);
                    i -= 1;
                }
            }
        }
        return weedData;
    }

    /**
     * Scores how the filled bins change above the bottom; a positive result means weed.
     */
    private float hasWeed(int[] input) {
        if (possibleWeedPositionLegth < 2) return 0F;

        float percentLarge = 0F;

        // find the largest rise between neighbouring bins, scanning up from the bottom
        int maxPos = -1;
        int maxDiff = 0;
        // Each step compares a filled bin with the one above it and stays within the filled range.
        for (int left = weedDataLength - 1; left > weedDataLength - possibleWeedPositionLegth; left--) {
            int curDiff = input[left] - input[left - 1];
            if (curDiff > maxDiff) {
                maxDiff = curDiff;
                maxPos = left;
            }
        }

        // From the largest rise upward, each further rise adds a growing reward (1, 2, 3, …) and
        // each fall subtracts a growing penalty, so long runs dominate.
        int success = 0;
        int yt = 1;
        int xt = 1;
        for (int i = maxPos; i > weedDataLength - this.possibleWeedPositionLegth; i--) {
            if (input[i] > input[i - 1]) {
                success += xt;
                xt += 1;
                yt = 1;

            } else {
                success -= yt;
                yt += 1;
                xt = 1;
            }
        }

        // percentLarge is the rise as a share of the deeper bin's average.
        if (maxDiff != 0) percentLarge = (float) maxDiff / input[maxPos];
        // move counts the filled bins from the top of the filled range down to maxPos.
        float move = possibleWeedPositionLegth - (weedDataLength - (maxPos + 1));
        // With no rising step, maxPos stays -1 and move is at most 0, so the result is never
        // positive.
        return move / 7F + success / (move * 2F + 1F) - ((maxDiff / 80F) + percentLarge);
    }

    /**
     * Counts samples from the end of the subset upward while they stay at 40 or more, then adds 10
     * per skipped pin. Length 21 with the first weak sample at index 15 and pin 3 gives 5 + 30 =
     * 35; if no sample is weak, the result is 0.
     */
    private int calcWeedHeight(int[] a, int startPin) {
        int i = a.length - 1;
        while (i >= 0) {
            if (a[i] < 40) {
                break;
            }
            i--;
        }
        if (i < 0) return 0;

        return ((a.length - 1) - i) + startPin * 10;
    }

    /**
     * Population standard deviation of the first num values; num must be at least 1.
     */
    private float getStandardDeviation(int[] arr, int num) {
        float total = 0;
        for (int i = 0; i < num; i++) {
            total += arr[i];
        }

        float eX = total / num;

        float diffTotal = 0;
        for (int i = 0; i < num; i++) {
            diffTotal += (arr[i] - eX) * (arr[i] - eX);
        }
        return (float) Math.sqrt(diffTotal / num);
    }

    private int getBottomCutoff(int range, int motor, int speed) {
        // Returns 0 for all inputs, so toolbar position 1 disables the cutoff.
        return 0;
    }
}
