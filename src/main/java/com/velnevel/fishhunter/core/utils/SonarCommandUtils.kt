/*
 * Converts raw sonar readings into range indexes, temperatures, volts and battery percentages, and
 * picks the pulse width and the hex characters used to encode settings. No function keeps state.
 * Callers hold values such as the previous range or the buffered voltage and pass them back in.
 */
package com.velnevel.fishhunter.core.utils

import android.text.TextUtils
import kotlin.math.pow

/**
 * Reads the byte as unsigned and accepts 0 to 4. Otherwise it keeps the previous range if that is
 * 0 to 4, else returns 0, so byte 7 with previous 2 gives 2.
 */
fun decodeSonarRangeIntFromRangeByte(
    rangeByte: Byte,
    previousSonarRangeInt: Int,
) = rangeByte.toPositiveInt().let {
    if (it < 5) {
        it
    } else {
        if (previousSonarRangeInt in 0..4) {
            previousSonarRangeInt
        } else {
            0
        }
    }
}

fun convertRawTemperatureValues(
    versionString: String,
    rawTemperatureBeforeDecimalInt: Int,
    rawTemperatureAfterDecimalInt: Int,
    currentSSID: String,
): Float {

    val t2 = (rawTemperatureBeforeDecimalInt + rawTemperatureAfterDecimalInt / 100f).toDouble()
    // Scales the reading by 200/10000, so a reading of 50.00 gives rt 1.0 and ln 0, which the
    // equation below turns into about 25 °C.
    val rt = t2 * 200 / 10_000
    val ln = Math.log(rt)

    // Steinhart-Hart thermistor equation, result converted from Kelvin to Celsius
    val temp = ((1 / (0.0002864517 * ln + 0.00335401643468053 + 0.000003252255 * ln.pow(2) + 0.00000004594501 * ln.pow(3))) - 273.15).toFloat()

    val revision = if (TextUtils.isDigitsOnly(versionString)) versionString.toIntOrNull() else null

    // Revisions 601 and 571 get the stepped correction, so 25 °C becomes 19. A version that does
    // not parse returns the uncorrected result.
    return when (revision) {
        601, 571 -> adjustTemperatureValues(temp)
        null -> temp
        else -> when (currentSSID) {
            "" -> temp - 2
            else -> temp
        }
    }
}

/**
 * Subtracts 5 above 30 and 6 from 21 to 30. Anything else loses 7 and is floored at zero, so 20.5
 * gives 13.5.
 */
fun adjustTemperatureValues(temperatureValue: Float): Float {
    return when {
        temperatureValue > 30f -> temperatureValue - 5f
        temperatureValue in 21f..30f -> temperatureValue - 6f
        else -> maxOf(0f, temperatureValue - 7f)
    }
}

fun convertRawBatteryValue(batteryVoltageInt: Int): Float {
    return (batteryVoltageInt * 0.00645 * 3).toFloat()
}

fun get50BatteryVoltageIntValue(
    fh50batteryVoltageIntBuffer: Int,
    currentBatteryVoltageInt: Int,
): Int {
    // Keeps the buffered value when the reading equals it or is one higher. With buffer 200, a
    // reading of 201 stays 200, while 202 or 199 pass through. A zero buffer counts as unset.
    return if (fh50batteryVoltageIntBuffer != 0 && currentBatteryVoltageInt in fh50batteryVoltageIntBuffer until (fh50batteryVoltageIntBuffer + 2)) {
        fh50batteryVoltageIntBuffer
    } else {
        currentBatteryVoltageInt
    }
}

/**
 * Steps down a threshold table, so 201 maps to 80. Anything below 182 maps to 0.
 */
fun getDsPic33BatteryLevel(sonarVoltageInt: Int) = when {
    sonarVoltageInt >= 212 -> 100f
    sonarVoltageInt >= 208 -> 95f
    sonarVoltageInt >= 205 -> 90f
    sonarVoltageInt >= 203 -> 85f
    sonarVoltageInt >= 200 -> 80f
    sonarVoltageInt >= 199 -> 75f
    sonarVoltageInt >= 196 -> 70f
    sonarVoltageInt >= 195 -> 65f
    sonarVoltageInt >= 193 -> 60f
    sonarVoltageInt >= 192 -> 55f
    sonarVoltageInt >= 191 -> 50f
    sonarVoltageInt >= 190 -> 45f
    sonarVoltageInt >= 189 -> 40f
    sonarVoltageInt >= 188 -> 35f
    sonarVoltageInt >= 187 -> 30f
    sonarVoltageInt >= 186 -> 25f
    sonarVoltageInt >= 185 -> 20f
    sonarVoltageInt >= 184 -> 15f
    sonarVoltageInt >= 183 -> 10f
    sonarVoltageInt >= 182 -> 5f
    else -> 0f
}

/**
 * Interpolates linearly between the selected minimum and maximum and clamps to 0 to 100, so 3.85 V
 * on the non-wifi branch gives 50.
 */
fun getSonarBatteryLevel(isUsingWifiSonar: Boolean, sonarVoltageLevel: Float) = if (isUsingWifiSonar) {
    when {
        sonarVoltageLevel >= SonarConstants.FH50_MAX_SONAR_VOLTAGE -> 100f
        sonarVoltageLevel <= SonarConstants.FH50_MIN_SONAR_VOLTAGE -> 0f
        else -> (sonarVoltageLevel - SonarConstants.FH50_MIN_SONAR_VOLTAGE) / (SonarConstants.FH50_MAX_SONAR_VOLTAGE - SonarConstants.FH50_MIN_SONAR_VOLTAGE) * 100f
    }
} else {
    when {
        sonarVoltageLevel >= SonarConstants.FH30_MAX_SONAR_VOLTAGE -> 100f
        sonarVoltageLevel <= SonarConstants.FH30_MIN_SONAR_VOLTAGE -> 0f
        else -> (sonarVoltageLevel - SonarConstants.FH30_MIN_SONAR_VOLTAGE) / (SonarConstants.FH30_MAX_SONAR_VOLTAGE - SonarConstants.FH30_MIN_SONAR_VOLTAGE) * 100f
    }
}

fun getSonarPulseWidthCharacterForIndex(pulseWidthIndex: Int) = when (pulseWidthIndex) {
    1 -> "1"
    2 -> "2"
    3 -> "3"
    4 -> "4"
    5 -> "5"
    6 -> "6"
    7 -> "7"
    8 -> "8"
    9 -> "9"
    10 -> "A"
    11 -> "B"
    12 -> "C"
    13 -> "D"
    14 -> "E"
    15 -> "F"
    else -> "1"
}

fun getTvgLetter(tvgValue: Int) = when (tvgValue) {
    0 -> "0"
    1 -> "1"
    2 -> "2"
    3 -> "3"
    4 -> "4"
    5 -> "5"
    6 -> "6"
    7 -> "7"
    8 -> "8"
    9 -> "9"
    10 -> "A"
    11 -> "B"
    12 -> "C"
    13 -> "D"
    14 -> "E"
    15 -> "F"
    else -> "0"
}

fun getPulseWidthAndGainLetter(pulseWidthValue: Int) = when (pulseWidthValue) {
    1 -> "1"
    2 -> "2"
    3 -> "3"
    4 -> "4"
    5 -> "5"
    6 -> "6"
    7 -> "7"
    8 -> "8"
    9 -> "9"
    10 -> "A"
    11 -> "B"
    12 -> "C"
    13 -> "D"
    14 -> "E"
    15 -> "F"
    else -> "1"
}

/**
 * Ice fishing ignores range. Otherwise range sets a base that gain 0 lowers by two and gain 2
 * raises by two, so range 1 with gain 2 gives 10. Every result falls in 1 to 15.
 */
fun getPulseWidthSetting(rangeIndex: Int, gainIndex: Int, isIceFishingMode: Boolean) = if (isIceFishingMode) {
    when (gainIndex) {
        0 -> 11
        2 -> 15
        else -> 13
    }
} else {
    val base = when (rangeIndex) {
        0 -> 3
        1 -> 8
        2 -> 12
        3, 4, 5 -> 13
        else -> 3
    }

    when (gainIndex) {
        0 -> base - 2
        2 -> base + 2
        else -> base
    }
}
