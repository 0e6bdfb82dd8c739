/*
 * Rotates the layer by 270 degrees about its top-left corner, shared as one stateless instance for
 * any graphicsLayer call.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.compose

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

internal object ColorMapScaleLayerBlock: (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        with(scope)  {
            rotationZ = 270f
            transformOrigin = TransformOrigin(0f, 0f)
        }
    }
}
