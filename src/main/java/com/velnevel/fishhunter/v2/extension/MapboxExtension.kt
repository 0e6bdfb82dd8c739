/*
 * Reads country codes from rendered map features at screen points and records them, or uploads the
 * stored list instead when a flag requires it. getCountryCodeAtPoint supplies the codes that
 * getMapBoxFeatures records.
 */
package com.velnevel.fishhunter.v2.extension

import android.graphics.PointF
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.v2.FishHunterApplication
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.maps.MapboxMap
import timber.log.Timber

fun MapboxMap.getCountryCodeAtPoint(point: PointF): String? {
    // Only the first rendered feature of the ATTRIBUTION_OVERLAY layer at this pixel is searched.
    val features: MutableList<Feature> = queryRenderedFeatures(point, "ATTRIBUTION_OVERLAY")
    if (features.size > 0) {
        val properties: JsonObject? = features[0].properties()
        properties?.entrySet()?.forEach {
            val keyName = it.key
            val keyValue = it.value
            // A missing feature, properties object or srcprv key gives null.
            if (keyName == "srcprv") {
                Timber.d("$keyName = $keyValue")
                return keyValue.asString
            }
        }
    }
    return null
}

fun MapboxMap.getMapBoxFeatures(left: Int, top: Int, bottom: Int, right: Int) {
    if (AppInstanceData.mustSendSourceProviderList) {
        AppInstanceData.myFhDbHelper.getCountryCodeEntry().also {
            FishHunterApplication.instance.uploadSourceProviderList(it)
        }
    } else {
        /* TOP-RIGHT coordinates */
        val testAreaTr: PointF = PointF(right.toFloat(), top.toFloat())
        // Bottom-left, then top-right corners are queried; each non-null code goes to
        // checkAndAddNewCountryCode.
        val bottomLeftCountryCode: String? = getCountryCodeAtPoint(PointF(left.toFloat(), bottom.toFloat()))
        bottomLeftCountryCode?.run { AppInstanceData.myFhDbHelper.checkAndAddNewCountryCode(this) }
        val topRightCountryCode: String? = getCountryCodeAtPoint(testAreaTr)
        topRightCountryCode?.run { AppInstanceData.myFhDbHelper.checkAndAddNewCountryCode(this) }
    }
}
