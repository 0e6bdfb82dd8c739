/*
 * Wraps a Mapbox map view that can be built in code with options, a saved state and a ready
 * callback. Only the four-argument constructor runs setupView; the three standard view
 * constructors do no setup. setupView makes the view fill its parent, passes the saved state to
 * onCreate, requests the map asynchronously and restyles the logo. When the map is ready, it loads
 * a style from a URL in AppInstanceData, hides attribution and registers a camera listener. Only
 * after that does it hand the map to the caller.
 */
package com.velnevel.fishhunter.v2.customviews

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.v2.extension.getMapBoxFeatures
import com.velnevel.fishhunter.v2.extension.toPx
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.MapboxMapOptions
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style

class CMapView : MapView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context,
                options: MapboxMapOptions? = null,
                savedInstanceState: Bundle?,
                onMapReady: (MapboxMap) -> Unit) : super(context, options) {
        setupView(savedInstanceState, onMapReady)
    }

    private fun setupView(savedInstanceState: Bundle?, onMapReady: (MapboxMap) -> Unit) {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        // The saved state goes to the map's own onCreate before the map is requested; a null
        // bundle starts a fresh map.
        this.onCreate(savedInstanceState)
        this.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                mapboxMap.setStyle(Style.Builder().fromUrl(AppInstanceData.navicoStyleFilePath))
                mapboxMap.uiSettings.isAttributionEnabled = false

                this@CMapView.addOnCameraDidChangeListener(object : OnCameraDidChangeListener {
                    override fun onCameraDidChange(animated: Boolean) {
                        // Each camera change passes this view's left, top, bottom and right edges
                        // to getMapBoxFeatures, and nothing uses the result.
                        mapboxMap.getMapBoxFeatures(left, top, bottom, right)
                    }

                })

                // The caller's callback runs last, so the map it receives already has attribution
                // off and the camera listener attached.
                onMapReady.invoke(mapboxMap)
            }
        })

        // This runs right after getMapAsync returns, before the map is ready. The 64 by 24 size is
        // converted to pixels by toPx.
        findViewById<ImageView>(R.id.logoView).apply {
            setImageResource(R.drawable.cmap_logo)
            layoutParams = FrameLayout.LayoutParams(64.toPx(), 24.toPx())
        }
    }
}
