/*
 * Static helpers that clean and reduce one sonar ping by sliding-window medians, plus small depth
 * conversions and a device-name normalizer. The ping is a byte or int array read as 1000 samples
 * starting at startDepthPixel. The windowed methods share one pattern: near the start the window
 * is clipped to begin at startDepthPixel, and in the middle it spans windowSize samples. Near the
 * end it is clipped to stop at startDepthPixel + 1000, and getMedianValue or
 * getMedianValueFromIntArray then picks the middle element. The suppression variants zero a sample
 * whose local median exceeds 10, the bottom estimators threshold or cap it, and
 * getMaximumDownSample and the index-of-maximum helpers reduce arrays to their peaks.
 */
package com.velnevel.fishhunter.sonarV2;

public class SonarFilterFunctions {

    public static final String TAG = "SonarFilterFunctions";

    /**
     * Returns the sample's unsigned value when the median around it is at most 10, otherwise 0.
     * Near the start the window is [startDepthPixel, elementPosition + windowSize/2). In the
     * middle the median is computed inline over the windowSize samples starting at the sample
     * itself. From offset 1000 - windowSize onward the window ends at startDepthPixel + 1000.
     * Example: windowSize 9, startDepthPixel 0 and position 2 give a 6-sample window starting at
     * 0.
     */
    public static int broadArtifactSuppressionWithArray(byte[] pingData, int windowSize, int elementPositionInPingArray, int startDepthPixel){
        int valueToReturn = 0x00;
        int surfaceZoneWidth = 10;
        int offsetFromStart = elementPositionInPingArray - startDepthPixel;
        int offsetFromBottom = 1000 - elementPositionInPingArray;
        if (offsetFromStart < windowSize/2){
            int medianValue = getMedianValue(pingData, offsetFromStart + windowSize/2, startDepthPixel);
            if (medianValue <= surfaceZoneWidth){
                valueToReturn = pingData[elementPositionInPingArray] & 0xff;
            }
        }else if (offsetFromStart < 1000 - windowSize){
            int[] windowArray = new int[windowSize];
            int i = 0;
            for (int j = elementPositionInPingArray; j < elementPositionInPingArray + windowSize; j++) {
                windowArray[i] = pingData[j] & 0xff;
                i++;
            }

            // Partial selection sort: windowSize/2 + 1 passes each move the next smallest value
            // into slot k, which is enough to settle the middle index; [7,2,9,4,5] becomes
            // [2,4,5,...] and the median read below is 5.
            for (int k = 0; k < windowSize/2 + 1; k++) {
                int minimumValueIndex = k;
                for (int l = k; l < windowSize; l++) {
                    if(windowArray[l] < (minimumValueIndex  < windowArray.length?windowArray[minimumValueIndex ]:0))
                        minimumValueIndex  = l;
                }
                int tempVal = windowArray[k];
                windowArray[k] = windowArray[minimumValueIndex ];
                windowArray[minimumValueIndex ] = tempVal;
            }

            int medianValue = windowArray[windowSize/2];

            if (medianValue <= surfaceZoneWidth){
                valueToReturn = pingData[elementPositionInPingArray] & 0xff;
            }
        }else {
            int medianValue = getMedianValue(pingData, offsetFromBottom + startDepthPixel + windowSize/2, elementPositionInPingArray - windowSize/2);
            if (medianValue <= surfaceZoneWidth){
                valueToReturn = pingData[elementPositionInPingArray] & 0xff;
            }
        }
        return valueToReturn;
    }

    /**
     * Same rule as broadArtifactSuppressionWithArray: a median above 10 gives 0, otherwise the
     * sample's unsigned value. Here the middle window is centred, taking windowSize samples from
     * elementPosition - windowSize/2, and the middle branch runs until offset 1000 - windowSize/2.
     */
    public static int broadArtifactSuppressionWithCArray(byte[] pingData, int windowSize, int elementPositionInPingArray, int startDepthPixel){
        int valueToReturn = 0x00;
        int surfaceZoneWidth = 10;
        int offsetFromStart = elementPositionInPingArray - startDepthPixel;
        int offsetFromBottom = 1000 - elementPositionInPingArray;
        if (offsetFromStart < windowSize/2){
            int medianValue = getMedianValue(pingData, offsetFromStart + windowSize/2, startDepthPixel);
            if (medianValue > surfaceZoneWidth){
                valueToReturn = 0x00;
            }else{
                valueToReturn = pingData[elementPositionInPingArray] & 0xff;
            }
        }else if (offsetFromStart < 1000 - windowSize/2){
            int medianValue = getMedianValue(pingData, windowSize, elementPositionInPingArray - windowSize/2);
            if (medianValue > surfaceZoneWidth){
                valueToReturn = 0x00;
            }else{
                valueToReturn = pingData[elementPositionInPingArray] & 0xff;
            }
        }else{
            int medianValue = getMedianValue(pingData, offsetFromBottom + startDepthPixel + windowSize/2, elementPositionInPingArray - windowSize/2);
            if (medianValue > surfaceZoneWidth){
                valueToReturn = 0x00;
            }else{
                valueToReturn = pingData[elementPositionInPingArray] & 0xff;
            }
        }
        return valueToReturn;
    }

    /**
     * int[] form of the centred variant; & 0xff keeps only the low 8 bits, so a stored 300 is
     * returned as 44 when the sample is kept.
     */
    public static int broadArtifactSuppressionWithIntCArray(int[] pingData, int windowSize, int elementPositionInPingArray, int startDepthPixel){
        int valueToReturn = 0x00;
        int surfaceZoneWidth = 10;
        int offsetFromStart = elementPositionInPingArray - startDepthPixel;
        int offsetFromBottom = 1000 - elementPositionInPingArray;
        if (offsetFromStart < windowSize/2){
            int medianValue = getMedianValueFromIntArray(pingData, offsetFromStart + windowSize/2, startDepthPixel);
            if (medianValue > surfaceZoneWidth){
                valueToReturn = 0x00;
            }else{
                valueToReturn = pingData[elementPositionInPingArray] & 0xff;
            }
        }else if (offsetFromStart < 1000 - windowSize/2){
            int medianValue = getMedianValueFromIntArray(pingData, windowSize, elementPositionInPingArray - windowSize/2);
            if (medianValue > surfaceZoneWidth){
                valueToReturn = 0x00;
            }else{
                valueToReturn = pingData[elementPositionInPingArray] & 0xff;
            }
        }else{
            int medianValue = getMedianValueFromIntArray(pingData, offsetFromBottom + startDepthPixel + windowSize/2, elementPositionInPingArray - windowSize/2);
            if (medianValue > surfaceZoneWidth){
                valueToReturn = 0x00;
            }else{
                valueToReturn = pingData[elementPositionInPingArray] & 0xff;
            }
        }
        return valueToReturn;
    }

    /**
     * Median around the sample, with any result below 30 reported as 0. The middle window starts
     * at the sample and reaches windowSize - 1 samples past it, and that branch ends at offset
     * 1000 - windowSize. The edge branches clip the window the same way as the other estimators.
     */
    public static int bottomEstimatorMedianForCurrentPing(byte[] pingData, int windowSize, int elementPositionInPingArray, int startDepthPixel){
        int windowCenter = windowSize/2;
        int valueToReturn = 0x00;
        int offsetFromStart = elementPositionInPingArray - startDepthPixel;
        int offsetFromBottom = 1000 - elementPositionInPingArray;
        if (offsetFromStart < windowCenter){
            valueToReturn = getMedianValue(pingData, offsetFromStart + windowCenter, startDepthPixel);
        }else if (offsetFromStart < 1000 - windowSize){
            valueToReturn = getMedianValue(pingData, windowSize, elementPositionInPingArray);
        }else {
            valueToReturn = getMedianValue(pingData, offsetFromBottom + startDepthPixel + windowCenter, elementPositionInPingArray - windowCenter);
        }
        if (valueToReturn < 30){
            valueToReturn = 0;
        }
        return valueToReturn;
    }

    /**
     * Fills filterBuffer[0..999] with the shallow-water estimate for each of the 1000 samples from
     * startDepthPixel, using a fixed window of 51. filterBuffer needs room for 1000 entries, and
     * pingData must reach index startDepthPixel + 999.
     */
    public static void createBottomEstimatorInputBufferFromShallowWater(byte[] pingData, int[] filterBuffer, int startDepthPixel){
        for (int i = startDepthPixel; i < startDepthPixel + 1000 ; i++) {
            filterBuffer[i - startDepthPixel] = bottomEstimatorMedianForShallowWaterMode(pingData, 51, i, startDepthPixel);
        }
    }

    /**
     * Takes the centred, edge-clipped median of the surrounding samples, then keeps either the
     * sample itself or that median depending on how far the sample rises above it.
     */
    public static int bottomEstimatorMedianForShallowWaterMode(byte[] pingData, int windowSize, int elementPositionInPingArray, int startDepthPixel){
        int windowCenter = windowSize/2;
        int valueToReturn = 0x00;
        int offsetFromStart = elementPositionInPingArray - startDepthPixel;
        int offsetFromBottom = 1000 - elementPositionInPingArray;
        if (offsetFromStart < windowCenter){
            valueToReturn = getMedianValue(pingData, offsetFromStart + windowCenter, startDepthPixel);
        }else if (offsetFromStart < 1000 - windowSize){
            valueToReturn = getMedianValue(pingData, windowSize, elementPositionInPingArray - windowCenter);
        }else {
            valueToReturn = getMedianValue(pingData, offsetFromBottom + startDepthPixel + windowCenter, elementPositionInPingArray - windowCenter);
        }

        // Index is the absolute position of the sample in pingData.
        int valueOfCurrentPosition = pingData[elementPositionInPingArray] & 0xff;

        // A sample below 1.5 times the median is kept; a higher one is replaced by the median.
        // Example: with median 40, a sample of 55 stays 55 (55 < 60), while a sample of 70 becomes
        // 40.
        if (valueOfCurrentPosition < valueToReturn * 1.5){
            valueToReturn = valueOfCurrentPosition;
        }
        return valueToReturn;
    }

    /**
     * Scales a depth to a sample index as depth * 100 / (frequency + 1), truncated toward zero by
     * the int cast; depth 3.0 with frequency 4 gives 60.
     */
    public static int getDepthPositionFromDepthInMeter(float inputDepth, int ultrasoundFrequency){
        int depthPosition = 0;
        depthPosition = (int)(inputDepth * (100.0 / (ultrasoundFrequency + 1.0)));
        return depthPosition;
    }

    /**
     * Median of the 21 entries (windowSize * 3) just before bottomApprox, i.e. indices
     * bottomApprox - 21 to bottomApprox - 1. When bottomApprox is under 21 it uses every entry
     * from 0 to bottomApprox - 1. A bottomApprox of 0 makes an empty window, and reading its
     * median throws ArrayIndexOutOfBoundsException.
     */
    public static int getSurfaceValue(int[] filterBuffer, int bottomApprox, int startDepthPixel){
        int medianVal = 0x00;
        int windowSize = 7;
        if (bottomApprox < windowSize*3){
            medianVal = getMedianValueFromIntArray(filterBuffer, bottomApprox, 0);
        }else {
            medianVal = getMedianValueFromIntArray(filterBuffer, windowSize*3, bottomApprox - windowSize*3);
        }
        return medianVal;
    }

    /**
     * Copies windowSize entries from startHandlingPosition, partially sorts the copy and returns
     * the value at index windowSize/2, leaving the input untouched. For an even size this is the
     * upper of the two middle values, so [1,2,3,4] gives 3. A window running past the array end,
     * or a size of 0, throws ArrayIndexOutOfBoundsException.
     */
    public static int getMedianValueFromIntArray(int[] pingData, int windowSize, int startHandlingPosition){
        int valueToReturn;
        int[] windowArray = new int[windowSize];
        int i = 0;
        for (int j = startHandlingPosition; j < startHandlingPosition + windowSize; j++) {
            windowArray[i] = pingData[j];
            i++;
        }

        for (int k = 0; k < windowSize/2 + 1; k++) {
            int minimumValueIndex = k;
            for (int l = k; l < windowSize; l++) {
                if(windowArray[l] < windowArray[minimumValueIndex ])
                    minimumValueIndex  = l;
            }
            int tempVal = windowArray[k];
            windowArray[k] = windowArray[minimumValueIndex ];
            windowArray[minimumValueIndex ] = tempVal;
        }

        int medianValue = windowArray[windowSize/2];

        valueToReturn = medianValue;
        return valueToReturn;
    }

    /**
     * Byte form of getMedianValueFromIntArray: each byte is read unsigned through & 0xff, so -1
     * counts as 255 and the median lies between 0 and 255.
     */
    public static int getMedianValue(byte[] pingData, int windowSize, int startHandlingPosition){
        int valueToReturn = 0x00;
        int[] windowArray = new int[windowSize];
        int i = 0;
        for (int j = startHandlingPosition; j < startHandlingPosition + windowSize; j++) {
            windowArray[i] = pingData[j] & 0xff;
            i++;
        }

        for (int k = 0; k < windowSize/2 + 1; k++) {
            int minimumValueIndex = k;
            for (int l = k; l < windowSize; l++) {
                if(windowArray[l] < windowArray[minimumValueIndex ])
                    minimumValueIndex  = l;
            }
            int tempVal = windowArray[k];
            windowArray[k] = windowArray[minimumValueIndex ];
            windowArray[minimumValueIndex ] = tempVal;
        }

        int medianValue = windowArray[windowSize/2];

        valueToReturn = medianValue;
        return valueToReturn;
    }

    /**
     * Plain centred median with the same edge clipping and no threshold; unlike the bottom
     * estimators, its middle branch runs until offset 1000 - windowSize/2.
     */
    public static int detectionMaskMedianForCurrentPing(byte[] pingData, int windowSize, int elementPositionInPingArray, int startDepthPixel){
        int windowCenter = windowSize/2;
        int valueToReturn = 0;
        int offsetFromStart = elementPositionInPingArray - startDepthPixel;
        int offsetFromBottom = 1000 - elementPositionInPingArray;
        if (offsetFromStart < windowCenter){
            valueToReturn = getMedianValue(pingData, offsetFromStart + windowCenter, startDepthPixel);
        }else if (offsetFromStart < 1000 - windowCenter){
            valueToReturn = getMedianValue(pingData, windowSize, elementPositionInPingArray - windowCenter);
        }else {
            valueToReturn = getMedianValue(pingData, offsetFromBottom + startDepthPixel + windowCenter, elementPositionInPingArray - windowCenter);
        }
        return valueToReturn;
    }

    /**
     * Splits the 1000 samples into consecutive windows of samplingLength and stores the maximum of
     * each in a 63-entry array, comparing and storing by low 8 bits. The window count is 1000 /
     * samplingLength rounded up, so samplingLength must be at least 16; 16 gives 63 windows, the
     * last covering 8 samples. A samplingLength of 0 never advances windowPosition.
     */
    public static int[] getMaximumDownSample(int[] denoisedData, int samplingLength){
        int windowPosition = 0;
        int windowSize = samplingLength;
        int newBufferPosition = 0;
        int[] computedBuffer = new int[63];
        while (windowPosition < 1000){
            // Last, shorter window: only the 1000 - windowPosition remaining samples are scanned.
            if (windowPosition + windowSize > 1000){
                int maxValueIndexInWindow = windowPosition;
                for (int i = 0; i < 1000 - windowPosition; i++) {
                    if ((denoisedData[i + windowPosition] & 0xff) > (denoisedData[maxValueIndexInWindow] & 0xff)){
                        maxValueIndexInWindow = i + windowPosition;
                    }
                }
                computedBuffer[newBufferPosition] = denoisedData[maxValueIndexInWindow] & 0xff;
                newBufferPosition++;
                windowPosition += windowSize;
            }else {
                int maxValueIndexInWindow = windowPosition;
                for (int i = 0; i < windowSize; i++) {
                    if ((denoisedData[i + windowPosition] & 0xff) > (denoisedData[maxValueIndexInWindow] & 0xff)){
                        maxValueIndexInWindow = i + windowPosition;
                    }
                }
                computedBuffer[newBufferPosition] = denoisedData[maxValueIndexInWindow] & 0xff;
                newBufferPosition++;
                windowPosition += windowSize;
            }
        }
        return computedBuffer;
    }

    /**
     * Index of the first maximum among inputArray[0..searchedRange), with bytes read unsigned.
     * Ties keep the earlier index because the test is strict, and a searchedRange of 0 returns 0.
     */
    public static int getIndexOfMaximumValueFromArray(byte[] inputArray, int searchedRange){
        int maxIndex = 0;
        for (int i = 0; i < searchedRange; i++) {
            if ((inputArray[i] & 0xff) > (inputArray[maxIndex] & 0xff)){
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    /**
     * Index of the first maximum in [startRange, endRange); when endRange is not above startRange
     * the loop is skipped and startRange is returned.
     */
    public static int getIndexOfMaximumValueFromIntArray(int[] inputArray, int startRange, int endRange){
        int maxIndex = startRange;
        int i = startRange;
        while (i < endRange){
            if (inputArray[i] > inputArray[maxIndex]){
                maxIndex = i;
            }
            i++;
        }
        return maxIndex;
    }

    /**
     * Returns the name unchanged when it already contains the FishHunter_ prefix and rewrites the
     * two other prefixes to it. Any other name returns null, so callers must handle null. A null
     * argument throws NullPointerException at the first contains.
     */
    public static String getFilteredAccesoryName(String bluetoothAccesoryName){
        if (bluetoothAccesoryName.contains("FishHunter_")){
            return bluetoothAccesoryName;
        }else if (bluetoothAccesoryName.contains("SONA.r_")){
            return bluetoothAccesoryName.replace("SONA.r_", "FishHunter_");
        }else if (bluetoothAccesoryName.contains("SONA.rBall_")){
            return bluetoothAccesoryName.replace("SONA.rBall_", "FishHunter_");
        }
        return null;
    }

    /**
     * Positions 11 and 14 use fixed factors of 0.002 and 0.005 times pointFrequencyValue. Every
     * other position scales linearly as 0.01 * (position + 1) * pointFrequencyValue, so position 4
     * with value 100 gives 5.0.
     */
    public static float getDepthInMeterForPosition(int pointFrequencyValue, int position){
        float depth = 0;
        if (position == 11){
            depth = 0.002f * pointFrequencyValue;
        }else if (position == 14){
            depth = 0.005f * pointFrequencyValue;
        }else {
            depth = 0.01f * (position + 1) * pointFrequencyValue;
        }
        return depth;
    }

}
