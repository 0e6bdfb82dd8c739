/*
 * Turns one received sonar ping buffer into display data, for a live device and for a demo view.
 * Both decoders copy 1000 intensity samples and map each one through the color map. They then read
 * the temperature and battery bytes, run the depth finder, and search the samples between the
 * depth finder's fish cutoff and the bottom for fish. The fish search and the append of the new
 * ping to sonarData's history run under one lock on that history, because a fish is only confirmed
 * when it lines up with candidates from the five newest stored pings. The live decoder also
 * updates the shared device status and the global minimum and maximum bottom depth.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import android.text.TextUtils

import com.velnevel.fishhunter.core.sonar.FishData
import com.velnevel.fishhunter.core.sonar.SinglePingData
import com.velnevel.fishhunter.core.sonar.SonarData
import com.velnevel.fishhunter.core.sonar.SonarDepthFinder
import com.velnevel.fishhunter.core.sonar.SonarDepthInfo
import com.velnevel.fishhunter.core.sonar.SonarDeviceStatus
import com.velnevel.fishhunter.core.sonar.getDepthInMeterForPosition
import com.velnevel.fishhunter.core.sonar.SonarPingData
import com.velnevel.fishhunter.core.sonar.isWifiSonar
import com.velnevel.fishhunter.core.utils.DateTimeUtils
import com.velnevel.fishhunter.core.utils.adjustTemperatureValues
import com.velnevel.fishhunter.core.utils.convertRawBatteryValue
import com.velnevel.fishhunter.core.utils.get50BatteryVoltageIntValue
import com.velnevel.fishhunter.core.utils.getDsPic33BatteryLevel
import com.velnevel.fishhunter.core.utils.getSonarBatteryLevel
import com.velnevel.fishhunter.core.utils.findWeedInSegment
import com.velnevel.fishhunter.core.utils.toPositiveInt
import com.velnevel.fishhunter.core.utils.toRawBatteryValue

import java.util.Random

import kotlin.math.ln
import kotlin.math.pow

import kotlinx.collections.immutable.toImmutableList

import timber.log.Timber

/**
 * Decode single Rx sonar ping data from Rx buffer
 */
fun decodeSinglePingForLiveData(
    txBuffer: ByteArray,
    sonarData: SonarData,
    sonarDepthFinder: SonarDepthFinder,
    transducerIndex: Int,
    deviceStatus: SonarDeviceStatus,
    isDebugWifiMode: Boolean,
    updateMaxMinDepth: (bottomDepthInMeter: Float, sonarRangeIntValue: Int, bottomIntensity: Int) -> Unit,
    hideTemperatureDisplay: () -> Unit,
    updateIndexOfLiveScan: () -> Unit
): SinglePingData {
    // Samples per ping. The copy loop reads bytes startOfSonarData through startOfSonarData + 999,
    // so the buffer must hold at least that many bytes.
    val sonarDataSize = 1000
    val sonarPings = IntArray(sonarDataSize)
    val colorMapSonarData = IntArray(sonarDataSize)
    val colorMapArray = getColorMapArray()

    // Samples start at byte 25 in a 1026-byte buffer and at byte 16 in any other size.
    val startOfSonarData = if (txBuffer.size == 1026) 25 else 16

    var sonarRangeByte : Byte = txBuffer[1]
    // The raw range byte is used as the range index directly, with no clamp. The demo decoder
    // clamps it through decodeSonarRangeIntFromRangeByte instead.
    var sonarRangeIndex = sonarRangeByte.toPositiveInt()
    var singlePingSonarDepthInfo: SonarDepthInfo

    for (i in 0 until sonarDataSize) {
        val rxIndex = i + startOfSonarData
        sonarPings[i] = txBuffer[rxIndex].toPositiveInt()
        // Each byte is read as 0 to 255 and used as an index into the color map, so the map must
        // have at least 256 entries.
        colorMapSonarData[i] = colorMapArray[sonarPings[i]]
    }
    if (AppInstanceData.isUsingWifiSonar || isDebugWifiMode) {
        // The version is parsed only while the status still holds 0. An unreadable key leaves 0 in
        // place, so the parse and the hide call repeat on every ping. A stored value selects the
        // temperature and battery conversions below.
        val deviceVersion = deviceStatus.firmwareVersion == 0
        if (deviceVersion) {
            // Bytes 21 to 23 are read as three characters. For example, "558" is all digits and
            // parses to 558, which is below 560, so the temperature is hidden and 558 is stored.
            val key = String(byteArrayOf(txBuffer[21], txBuffer[22], txBuffer[23]))
            if (TextUtils.isDigitsOnly(key)) {
                val value = key.toInt()
                if (value < 560) {
                    // hide temperature display for firmware before 560
                    hideTemperatureDisplay()
                }
                //update sonar version
                deviceStatus.firmwareVersion = value
            } else {
                hideTemperatureDisplay() // version can't be read, hide temperature display too
            }
        }
    }

    // The connection mode's value shifts the temperature and battery bytes. With a value of 0 they
    // are bytes 3, 4 and 5, the same offsets the demo decoder uses.
    val tempui : Int = deviceStatus.connectionMode.value
    val lower = txBuffer[tempui + 3].toPositiveInt()
    val decimal = txBuffer[tempui + 4].toPositiveInt()
    val tempInCelsius = convertRawTemperatureValues(
        deviceStatus.firmwareVersion,
        lower,
        decimal,
        deviceStatus.isWifiSonar())

    // The battery byte follows the two temperature bytes.
    val batteryRaw = txBuffer[tempui + 5].toPositiveInt()
    val batteryVol = convertRawBatteryValue(batteryRaw)

    // On wifi sonar the raw byte is combined with the last stored value, and the result is written
    // back to the device status. Each ping's value therefore depends on the previous one. Other
    // devices use the raw byte unchanged.
    var batteryValue = batteryRaw
    if (AppInstanceData.isUsingWifiSonar) {
        batteryValue =  get50BatteryVoltageIntValue(deviceStatus.batteryVoltageInt, batteryRaw)
        deviceStatus.batteryVoltageInt = batteryValue //update value in device status

    }

    // From firmware 581 onward the level comes from the integer battery value. Older or unknown
    // firmware uses the voltage converted from the raw byte.
    val batteryPercent = if (deviceStatus.firmwareVersion >= 581)
        getDsPic33BatteryLevel(batteryValue)
    else getSonarBatteryLevel(AppInstanceData.isUsingWifiSonar, batteryVol)

    // This must run before the getters below, which read the results of this run.
    sonarDepthFinder.runDepthFinder(txBuffer, deviceStatus.isWifiSonar())

    val depth = sonarDepthFinder.getBottom()
    val searchForFishIndex: Int = sonarDepthFinder.getBottomCutoffForFindFish()
    var bottomIntensity = sonarDepthFinder.getBottomIntensity()
    // search for fish down to the bottom, or the whole ping when no bottom was found
    val fishSearchLength = if (depth == 0) sonarDataSize else depth

    // find weedIndex
    val weedIndex = if (sonarRangeIndex == 0) {
        // At range index 0 the weed is located in the buffer itself. At any other range the depth
        // finder's weed height is used.
        findWeedInSegment(txBuffer, depth, sonarRangeIndex)
    } else sonarDepthFinder.getWeedHeight()

    val bottomInMeters = getDepthInMeterForPosition(depth, sonarRangeIndex)
    val weedInMeters = getDepthInMeterForPosition(weedIndex, sonarRangeIndex)

    // RandomWeedType for showing different weed image
    val weedType = getRandomWeedType()

    singlePingSonarDepthInfo = SonarDepthInfo(bottomInMeters, depth, sonarRangeIndex, weedInMeters, weedType)

    // Only a found bottom, with a positive depth, moves the global minimum and maximum.
    if (bottomInMeters > 0f) {
        updateBottomMappingMinMaxValue(bottomInMeters)
    }

    // The history list is read by the fish search and appended to under this one lock, so no other
    // ping can be added between the comparison and the append.
    synchronized(sonarData.syncedV2SonarData) {
        // find possible fishes
        val fishesInfo = findPossibleFishInSegment(sonarData, txBuffer, startOfSonarData + searchForFishIndex, startOfSonarData + fishSearchLength, sonarRangeIndex)

        val pingData = SonarPingData(sonarPings, colorMapSonarData, singlePingSonarDepthInfo, fishesInfo)
        sonarData.checkAndAddSonarPingData(pingData)
    }
    // Both callbacks run after the lock is released and after the new ping is already in the
    // history.
    updateIndexOfLiveScan()

    updateMaxMinDepth(bottomInMeters, sonarRangeIndex, bottomIntensity)

    return SinglePingData(
        bottomInMeters,
        tempInCelsius,
        batteryPercent,
        sonarRangeIndex,
        transducerIndex,
        DateTimeUtils.currentTimestampString
    )
}


/**
 * Decode single Rx sonar ping data from Rx buffer for Demo Sonar View
 */
fun decodeSinglePingForDemo(
    txBuffer: ByteArray,
    sonarData: SonarData,
    sonarDepthFinder: SonarDepthFinder,
    currentSensor: Int,
    testingIndex: Int,
    versionString: String,
    isWifiSonar: Boolean,
    isFor3DBottom: Boolean
): SinglePingData {

    val sonarDataSize = 1000
    val fsonarData = IntArray(sonarDataSize)
    val fcolorMapSonarData = IntArray(sonarDataSize)
    val colorMapArray = getColorMapArray()
    var result: SinglePingData
    var singlePingSonarDepthInfo: SonarDepthInfo

    val startOfSonarData = if (txBuffer.size == 1026) 25 else 16

    var sonarRangeByte : Byte = txBuffer[1]
    // A last value of 0 means any range byte of 5 or more falls back to index 0.
    var sonarRangeIndex = decodeSonarRangeIntFromRangeByte(sonarRangeByte, 0)

    for (i in 0 until sonarDataSize) {
        val rxIndex = i + startOfSonarData
        fsonarData[i] = txBuffer[rxIndex].toPositiveInt()
        fcolorMapSonarData[i] = colorMapArray[fsonarData[i]]
    }

    val lower = txBuffer[3].toPositiveInt()
    val decimal = txBuffer[4].toPositiveInt()

    val depth: Float
    // versionString must be empty or an integer, because toInt throws on anything else. An empty
    // string selects version 0, which returns the temperature with no adjustment.
    val tempInFahrenheit = convertRawTemperatureValues(
        if (versionString == "") 0 else versionString.toInt(),
        lower,
        decimal,
        isWifiSonar)
    // The battery byte is at the fixed offset 5 here. This call goes to the one-argument
    // getSonarBatteryLevel in this file.
    val batteryPercentFromVoltage = getSonarBatteryLevel(txBuffer[5].toPositiveInt().toRawBatteryValue())

    sonarDepthFinder.runDepthFinder(txBuffer, isWifiSonar)
    val sonarDepth = sonarDepthFinder.getBottom()
    val searchForFishIndex: Int = sonarDepthFinder.getBottomCutoffForFindFish()
    // search for fish down to the bottom, or the whole ping when no bottom was found
    val fishSearchLength = if (sonarDepth == 0) sonarDataSize else sonarDepth

    var weedIndex = sonarDepthFinder.getWeedHeight()
    if (isFor3DBottom) {
        var inOneFrameIndex = testingIndex
        // testingIndex is wrapped below 200. For example, 437 becomes 37.
        if (inOneFrameIndex >= 200) {
            inOneFrameIndex %= 200
        }
        // In 3D bottom mode the depth comes from testingData and the range index is fixed at 1.
        // depthPosition still holds the depth finder's bottom.
        depth = testingData[currentSensor][inOneFrameIndex].toFloat()
        sonarRangeIndex = 1
        weedIndex = weedIndexTestingArray[currentSensor][inOneFrameIndex] * 10
    } else {
        depth = getDepthInMeterForPosition(sonarDepth, sonarRangeIndex)
        // With fish view on, the weed height comes from the fish-view array. With it off, the
        // depth finder's weed height is kept.
        if (AppInstanceData.isFishViewOn) {
            var fishViewIndex = testingIndex
            if (fishViewIndex >= 200) {
                fishViewIndex %= 200
            }
            weedIndex = weedIndexDemoForFishViewArray[fishViewIndex] * 10
        }
    }

    // RandomWeedType for showing different weed image
    val weedType = getRandomWeedType()

    singlePingSonarDepthInfo = SonarDepthInfo(
        depth = depth,
        depthPosition = sonarDepth,
        rangeIndex = sonarRangeIndex,
        weedHeight = getDepthInMeterForPosition(weedIndex, sonarRangeIndex),
        weedType = weedType)

    synchronized(sonarData.syncedV2SonarData) {
        // find possible fishes
        val fishesInfo = findPossibleFishInSegment(sonarData, txBuffer, startOfSonarData + searchForFishIndex, startOfSonarData + fishSearchLength - weedIndex  , sonarRangeIndex)

        val pingData = SonarPingData(fsonarData, fcolorMapSonarData, singlePingSonarDepthInfo, fishesInfo)
        sonarData.checkAndAddSonarPingData(pingData)

        // Unlike the live result, this one carries no timestamp.
        result = SinglePingData(
            depth,
            tempInFahrenheit,
            batteryPercentFromVoltage,
            sonarRangeIndex,
            currentSensor)
    }

    return result
}

/**
 * Random weed type from 0 to 5 for showing different weed images.
 */
private fun getRandomWeedType(): Int {
    // A new generator is created on each call. The result does not depend on the ping data.
    val weedRandomGenerator = Random()
    val weedTypeRange = weedRandomGenerator.nextInt(6) // 0 to less than 6
    return weedTypeRange
}
/**
 * convert Sonar range byte to range index. Range index is less than 5. For other bytes the
 * previous range index is kept if it is valid, otherwise 0.
 */
private fun decodeSonarRangeIntFromRangeByte(rangeByte: Byte, lastSonarIntValue: Int): Int {
    // Masking with 0xff reads the byte as 0 to 255, so 0xFF counts as 255, not -1. For example,
    // byte 3 returns 3. Byte 7 returns lastSonarIntValue if it is 0 to 4, and 0 otherwise.
    return if (0xff and rangeByte.toInt() < 5) (0xff and rangeByte.toInt())
    else {
        if (lastSonarIntValue in 0..4) {
            lastSonarIntValue
        } else {
            0
        }
    }
}

/**
 * convert temperature values to Float and Celsius value.
 */
private fun convertRawTemperatureValues(firmwareVersion: Int, lower: Int, decimal: Int, isWifiSonar: Boolean):
        Float{
    // lower is the whole part and decimal the hundredths. For example, lower 50 and decimal 0 give
    // adc = 200 × 50 / 10000 = 1.0. Then ln(adc) is 0, so temp = 1 / 0.00335401643468053 − 273.15
    // ≈ 25.0.
    val adc = 200 * (lower + decimal / 100.0) / 10000.0
    // A polynomial in ln(adc), up to the cube, gives the reciprocal of the temperature in kelvin.
    // Subtracting 273.15 converts it to Celsius.
    val temp = (1 / (ln(adc) * 0.0002864517 + 0.00335401643468053 + ln(adc).pow(2.0) * 3.252255e-06 + ln(adc).pow(3.0) * 4.594501e-08) - 273.15).toFloat()

    // Version 0 skips every adjustment and offset.
    return if (firmwareVersion > 0) {
        when (firmwareVersion) {
            // temp adjust for firmware 571 and 601
            571 -> adjustTemperatureValues(temp)
            // For other firmware, wifi sonar keeps the value, and every other device subtracts 2
            // degrees.
            601 -> adjustTemperatureValues(temp)
            // no offset for wifi sonar, others are offset by -2 Celsius
            else -> if (isWifiSonar) temp else temp - 2
        }
    } else {
        temp
    }
}

/**
 * Convert from sonar voltageLevel to sonar battery percentage
 */
private fun getSonarBatteryLevel(sonarVoltageLevel: Float): Float {
    // Readings are clamped to 0 to 100, and values between the thresholds are scaled linearly. On
    // wifi, 3.8939 V gives (0.2561 / 0.5122) × 100 = 50.
    return if (AppInstanceData.isUsingWifiSonar) {
        when {
            sonarVoltageLevel >= 4.15f -> return 100.0f
            sonarVoltageLevel <= 3.6378f -> return 0.0f
            else -> ((sonarVoltageLevel - 3.6378f) / 0.5122001f) * 100.0f
        }
    } else {
        // Without wifi, 3.85 V gives (0.25 / 0.5) × 100 = 50.
        when {
            sonarVoltageLevel >= 4.10f -> return 100.0f
            sonarVoltageLevel <= 3.6f -> return 0.0f
            else -> ((sonarVoltageLevel - 3.6f) / 0.5f) * 100.0f
        }
    }
}

/**
 * Update the global minimum and maximum depth values with the given depth.
 */
@Synchronized
private fun updateBottomMappingMinMaxValue(
    depthInMeters: Float
) {
    // Both values being 0 is treated as unset, so the first depth sets both. The only caller in
    // this file passes positive depths only. The function is synchronized on the file's JVM class,
    // so concurrent callers update the pair one at a time.
    if (AppInstanceData.sonarMinDepth == 0F && AppInstanceData.sonarMaxDepth == 0F) {
        // init value if min and max equal to 0
        AppInstanceData.sonarMinDepth = depthInMeters
        AppInstanceData.sonarMaxDepth = depthInMeters
    } else {
        when {
            // Only one bound can move per call. Once both are set from a real depth, a value below
            // the minimum cannot also exceed the maximum.
            depthInMeters < AppInstanceData.sonarMinDepth -> {
                AppInstanceData.sonarMinDepth = depthInMeters
            }

            depthInMeters > AppInstanceData.sonarMaxDepth -> {
                AppInstanceData.sonarMaxDepth = depthInMeters
            }
        }
    }
}

// ===================================  FishFinder Logic ==========================
private const val NumOfWaterPositionsBetweenFish = 10

/**
 * find possible fish in sonar return data, from surface to bottom.
 * @return FishData with the fish confirmed over the last pings and the possible fish of this ping
 */
private fun findPossibleFishInSegment(
    sonarDataV2 : SonarData,
    sonarArray: ByteArray,
    bottomSearchingFromIndex : Int, //start searching for fish from here
    bottomIndex : Int,
    rangeIndex: Int
): FishData {
    // This array holds this ping's candidate races. Unused slots stay 0, and the confirmation
    // loops read 0 as the end of a list.
    val sizeOfFishArray = 124

    var isInWater = false
    val fishArray = FloatArray(sizeOfFishArray)
    val fishSizeArray = IntArray(sizeOfFishArray)
    val fishColorArray = IntArray(sizeOfFishArray)


    //result variables for outside function
    val fishPositionsArray = FloatArray(1000)
    // The confirmed arrays are indexed by relative sample position, not by fish count. A confirmed
    // position holds its depth in meters, a size of 0 and the strongest intensity along its match
    // chain.
    val fishSizeArray1 = IntArray(1000)
    val fishColorArray1 = IntArray(1000)

    var noWaterCensus = 0
    // counter for weak values inside a race
    var raceGapCensus = 0
    // counter for fish array
    var entryNum = 0

    // Both bounds are absolute buffer indices that include the header offset.
    var i = bottomSearchingFromIndex
    while (i < bottomIndex) { // from surface to bottom. ignore bottom.
        val sonarValue = sonarArray[i].toPositiveInt()
        if (isInWater) {
            // A sample of 30 or more starts a race. The inner loop extends it over strong samples
            // and tolerates up to 10 weak samples in a row.
            if (sonarValue >= 30) { // found race around i
                var continuousWaterIndex = i
                // This stays true if the scan reaches bottomIndex before 11 weak samples in a row.
                // Such a race touches the bottom and is not recorded.
                var reachedBottom = true
                var maxIntensity = sonarValue

                for (j in (i + 1) until bottomIndex) {
                    val subValue = sonarArray[j].toPositiveInt()
                    if (subValue >= 30) {
                        continuousWaterIndex = j
                        maxIntensity = maxIntensity.coerceAtLeast(subValue)
                        // For example, strong samples at 100 through 103 followed by 11 weak ones
                        // end the race at the 11th weak sample, with width 4, and reset the gap
                        // counter.
                        raceGapCensus = 0
                    } else if (++raceGapCensus > NumOfWaterPositionsBetweenFish) {
                        // race ended before the bottom
                        reachedBottom = false
                        raceGapCensus = 0
                        break
                    }
                }
                // The width runs from the race's start to its last strong sample, so trailing weak
                // samples are not counted.
                val width = continuousWaterIndex - i + 1

                if (!reachedBottom) {
                    // Positions are stored relative to the first sample index, 25 for a 1026-byte
                    // buffer and 16 otherwise. The first 11 searched indices are spent before any
                    // race is accepted. With the search starting at the first sample index or
                    // later, a position is at least 11, so it never equals the 0 end marker.
                    fishArray[entryNum] = (i - if (sonarArray.size == 1026) 25 else 16).toFloat()
                    fishSizeArray[entryNum] = width
                    fishColorArray[entryNum] = maxIntensity

                    // add entry position
                    entryNum += 1
                }
                // make I jump
                i += width
            }
        } else {
            // The first 11 searched indices only count up here. None of them is tested for a race.
            if (++noWaterCensus > 10) {
                // found water after more than 10 positions
                isInWater = true
            } //else keep looping
        }
        // Together with the width jump, the next test starts two samples past the race's last
        // strong sample.
        i += 1
    }//end of loop


    // detection for random fishes
    if (sonarDataV2.syncedV2SonarData.size >= 5) {
        // At least 5 stored pings are needed. The caller holds the lock on this list, so the
        // entries read below stay fixed during the search.
        val sonarDataList = sonarDataV2.syncedV2SonarData.toImmutableList()
        // Cross-ping matching is skipped if any of the three newest stored pings used a different
        // range index.
        val rangeMatched = sonarDataList
            .takeLast(3).all { it.sonarDepthInfo.rangeIndex == rangeIndex}

        if (!rangeMatched) {
            Timber.d("RANGE CHANGE so skip finding fish")

        } else {

            // var a0, a1, a2, a3 and a4, newest to oldest (a0 newest and a4 oldest)
            val a0 = sonarDataList[sonarDataV2.syncedV2SonarData.size -1].fishData.fishPossiblyPositionsArray
            val a1 = sonarDataList[sonarDataV2.syncedV2SonarData.size -2].fishData.fishPossiblyPositionsArray
            val a2 = sonarDataList[sonarDataV2.syncedV2SonarData.size -3].fishData.fishPossiblyPositionsArray
            val a3 = sonarDataList[sonarDataV2.syncedV2SonarData.size -4].fishData.fishPossiblyPositionsArray
            val a4 = sonarDataList[sonarDataV2.syncedV2SonarData.size -5].fishData.fishPossiblyPositionsArray

            val s0 = sonarDataList[sonarDataV2.syncedV2SonarData.size -1].fishData.fishPossiblySizesArray
            val s1 = sonarDataList[sonarDataV2.syncedV2SonarData.size -2].fishData.fishPossiblySizesArray
            val s2 = sonarDataList[sonarDataV2.syncedV2SonarData.size -3].fishData.fishPossiblySizesArray
            val s3 = sonarDataList[sonarDataV2.syncedV2SonarData.size -4].fishData.fishPossiblySizesArray
            val s4 = sonarDataList[sonarDataV2.syncedV2SonarData.size -5].fishData.fishPossiblySizesArray

            val c0 = sonarDataList[sonarDataV2.syncedV2SonarData.size -1].fishData.fishPossiblyMaxIntensityArray
            val c1 = sonarDataList[sonarDataV2.syncedV2SonarData.size -2].fishData.fishPossiblyMaxIntensityArray
            val c2 = sonarDataList[sonarDataV2.syncedV2SonarData.size -3].fishData.fishPossiblyMaxIntensityArray
            val c3 = sonarDataList[sonarDataV2.syncedV2SonarData.size -4].fishData.fishPossiblyMaxIntensityArray

            // Each candidate of this ping must chain through overlapping candidates in a0, then
            // a1, a2 and a3. The a3 match must also overlap no entry in a4.
            if (a0.isNotEmpty() && a1.isNotEmpty() && a2.isNotEmpty() && a3.isNotEmpty()) {
                // outer loop over the possible fish of this ping, inner loops over arrays 0, 1, 2, 3 and 4
                for (entry in 0 until sizeOfFishArray) {
                    val a = fishArray[entry]
                    val width = fishSizeArray[entry]
                    val color = fishColorArray[entry]

                    if (a == 0F) break // end of fish array

                    for (k0 in a0.indices) {
                        val l0 = a0[k0]
                        val w0 = s0[k0]
                        val color0 = c0[k0]

                        if (l0 == 0f) break //end of array0

                        // Two races match when their spans, widened by 2, overlap. Take a = 50
                        // with width 4. An entry at 44 with width 3 ends at 49, which is below 50,
                        // so the loop skips to the next entry. An entry at 47 with width 3 reaches
                        // 52, which overlaps. An entry at 60 lies past 56, so the loop stops,
                        // because positions are recorded from surface to bottom.
                        if (a > l0) {
                            if (l0 + w0 + 2 < a) continue
                        } else if (width + a + 2 < l0) break

                        for (k1 in a1.indices) {
                            val l1 = a1[k1]
                            val w1 = s1[k1]
                            val color1 = c1[k1]

                            if (l1 == 0f) break //end of array1

                            if (l0 > l1) {
                                if (l1 + w1 + 2 < l0) continue
                            } else if (l0 + w0 + 2 < l1) break

                            for (k2 in a2.indices) {
                                val l2 = a2[k2]
                                val w2 = s2[k2]
                                val color2 = c2[k2]

                                if (l2 == 0f) break //end of array2

                                if (l1 > l2) {
                                    if (l2 + w2 + 2 < l1) continue
                                } else if (l1 + w1 + 2 < l2) break

                                for (k3 in a3.indices) {
                                    val l3 = a3[k3]
                                    val w3 = s3[k3]
                                    val color3 = c3[k3]

                                    if (l3 == 0f) break //end of array3

                                    if (l2 > l3) {
                                        if (l3 + w3 + 2 < l2) continue
                                    } else if (l2 + w2 + 2 < l3) break

                                    // only a fish that doesn't collide with array4 is collected
                                    var isNewFish = true
                                    for (k4 in a4.indices) {
                                        val l4 = a4[k4]
                                        val w4 = s4[k4]

                                        if (l4 == 0f) break //end of array4

                                        // An a4 entry that lies entirely above is skipped. The
                                        // first a4 entry that is not entirely above decides the
                                        // result: it overlaps or it lies below, and either way the
                                        // loop stops. If the list ends without an overlap, the
                                        // fish counts as new.
                                        if (l3 > l4) {
                                            if (l4 + w4 + 2 < l3) continue
                                            isNewFish = false
                                            break
                                        }
                                        if (l3 + w3 + 2 >= l4) {
                                            isNewFish = false
                                        }
                                        break
                                    }

                                    if (isNewFish) {
                                        // collect fish here
                                        val bestColor = maxOf(color3, maxOf(color2, maxOf(color1, maxOf(color0, color))))

                                        // The candidate's relative position is the slot index, so
                                        // several matching chains for one candidate write the same
                                        // slot.
                                        fishPositionsArray[a.toInt()] = getDepthInMeterForPosition(a.toInt(), rangeIndex)
                                        fishSizeArray1[a.toInt()] = 0
                                        fishColorArray1[a.toInt()] = bestColor
                                    }
                                    // Only the first a3 match decides the result for this a2
                                    // entry. The outer loops still go on to further entries.
                                    break
                                }
                            }
                        }
                    }
                }
            } else return FishData(fishPositionsArray, fishSizeArray1, fishColorArray1, fishArray, fishSizeArray, fishColorArray)
        }
    } else return FishData(fishPositionsArray, fishSizeArray1, fishColorArray1, fishArray, fishSizeArray, fishColorArray)
    // The first three arrays hold the confirmed fish. The last three hold this ping's raw
    // candidates, which later pings compare against.
    return FishData(fishPositionsArray, fishSizeArray1, fishColorArray1, fishArray, fishSizeArray, fishColorArray)
}
