/*
 * Builds two Compose pieces for the sonar screen: a box that animates in and out horizontally when
 * its visibility flag changes, and a host that embeds a ScanPanelGLView inside a FrameLayout
 * through AndroidView. The panel is created once in the factory from the config, state, drawing
 * view and callbacks. Later updates do not rebuild it: the update block finds it by id and passes
 * it to the caller's viewUpdater.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.compose

import android.widget.FrameLayout
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.data.SonarDrawingView
import com.velnevel.fishhunter.feature.sonar.sonarview.ResultHandler
import com.velnevel.fishhunter.feature.sonar.sonarview.ScanPanelGLView
import com.velnevel.fishhunter.feature.sonar.sonarview.SonarConfigData
import com.velnevel.fishhunter.feature.sonar.sonarview.SonarViewState
import com.velnevel.fishhunter.feature.sonar.sonarview.UiStateUpdater

/**
 * Duration in milliseconds, shared by the enter and exit tweens.
 */
private const val ANIMATION_INTERVAL = 1000

/**
 * The modifier applies to the animated container, so its size constraints hold while the content
 * expands or shrinks.
 */
@Composable
fun AnimatedBox(
    modifier: Modifier,
    isVisible: Boolean,
    content: @Composable BoxScope.() -> Unit
) {
    // Both transitions run for 1000 ms with no delay and LinearOutSlowInEasing. The width lambdas
    // return 0, so the content grows from zero width to full width when shown and collapses back
    // to zero when hidden.
    AnimatedVisibility(
        modifier = modifier,
        visible = isVisible,
        enter = expandHorizontally(
            tween(
                ANIMATION_INTERVAL,
                0,
                LinearOutSlowInEasing
            )
        ) { 0 },
        exit = shrinkHorizontally(
            tween(
                ANIMATION_INTERVAL,
                0,
                LinearOutSlowInEasing
            )
        ) { 0 }
    ) {
        // Fills the animated area and centres the content, which keeps it centred while the width
        // changes.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
            content = content
        )
    }
}

/**
 * Declared on BoxScope so that align can centre the view within the caller's Box.
 */
@Composable
fun BoxScope.SonarGLView(
    sonarConfigData: SonarConfigData,
    sonarViewState: SonarViewState,
    drawingView: SonarDrawingView,
    uiStateUpdater: UiStateUpdater,
    resultHandler: ResultHandler,
    viewUpdater: (ScanPanelGLView) -> Unit
) {

    // wrapContentSize lets the view use its own measured size, with a black background behind it.
    AndroidView(
        modifier = Modifier
            .wrapContentSize()
            .align(Alignment.Center) // Aligns SonarView to center
            .background(Color.Black),
        factory = { ctx ->
            FrameLayout(ctx).apply {
                // MATCH_PARENT makes the FrameLayout fill whatever space AndroidView gives it.
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, // Fill parent
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                // Add ScanPanelGLView
                addView(
                    ScanPanelGLView(
                        context = ctx,
                        sonarDataArray = sonarViewState.sonarDataArray,
                        initConfigData = sonarConfigData,
                        sonarView = sonarViewState.sonarView,
                        sonarDrawingView = drawingView,
                        uiStateUpdater = uiStateUpdater,
                        resultHandler = resultHandler
                    ).apply {
                        // The update block looks the panel up by this id, so the id must stay
                        // unique within the FrameLayout.
                        id = R.id.compose_scan_panel_view
                    }
                )
            }
        },
        update = remember(viewUpdater) {
            { layout ->
                val sonarPanelView =
                    layout.findViewById<ScanPanelGLView>(R.id.compose_scan_panel_view)
                // Because the update lambda is remembered with viewUpdater as its key, it is
                // recreated only when a different viewUpdater instance is passed in.
                viewUpdater(sonarPanelView)
            }
        }
    )
}
