/*
 * Lays out two 40 dp icon buttons at the top corners of a full-width padded box and passes their
 * taps straight to the caller's callbacks. It holds no state of its own.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.ui.theme.Spacings

@Composable
internal fun DirectionalButtons(
    modifier: Modifier,
    isExpand: Boolean,
    onExpandClick: () -> Unit,
    onFrontRotateClick: () -> Unit
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(Spacings.two)
    ) {
        // The expand button is hidden while isExpand is true. Nothing here changes isExpand, so
        // the caller must update it after onExpandClick for the button to disappear.
        if(!isExpand) {
            IconButton(
                onClick = onExpandClick,
                modifier = Modifier.size(BUTTON_SIZE.dp).align(Alignment.TopStart),
                content = {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_arrow_left),
                        contentDescription = "Arrow Left",
                    )
                }
            )
        }

        // The front-rotate button is always shown at the top end, whatever isExpand is.
        IconButton(
            onClick = onFrontRotateClick,
            modifier = Modifier.size(BUTTON_SIZE.dp).align(Alignment.TopEnd),
            content = {
                Icon(
                    painter = painterResource(id = R.drawable.ic_arrow_down),
                    contentDescription = "Arrow Down",
                )
            }
        )
    }
}

/**
 * Side length in dp shared by both buttons and converted with .dp at each use.
 */
private const val BUTTON_SIZE = 40
