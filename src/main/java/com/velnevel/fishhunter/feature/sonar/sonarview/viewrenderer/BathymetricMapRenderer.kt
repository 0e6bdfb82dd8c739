package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import java.util.Locale

fun roundingDouble(value: Double, places: Int): Double {
    require(places >= 0)
    // 設定指定格式
    val decimalFormat = "%.${places}f"
    // 變動指定格式
    val doubleFormat = String.format(Locale.US, decimalFormat, value)
    // 指定格式顯示
    return doubleFormat.toDouble()
}
