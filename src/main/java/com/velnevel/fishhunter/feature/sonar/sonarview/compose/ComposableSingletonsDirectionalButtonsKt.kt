/*
 * Holds two composable lambdas. Each one draws a single drawable that fills the available space
 * and has a null content description, so accessibility services treat it as decorative.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.velnevel.fishhunter.R

// Icon contents shared by the directional buttons
internal object ComposableSingletonsDirectionalButtonsKt {
    /**
     * Declared as var, so other code can replace this content at runtime.
     */
    internal var lambda1: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.directional_expand_icon),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
    }

    /**
     * Draws the rotate-front drawable, sized the same way as lambda1.
     */
    internal var lambda2: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.directional_rotate_front_icon),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
    }
}
