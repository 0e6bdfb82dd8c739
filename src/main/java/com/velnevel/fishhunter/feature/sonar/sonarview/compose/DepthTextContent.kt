/*
 * Renders sonar depth readings as large white text. SingleDepthText shows one reading with a
 * metric or imperial unit label. Fishing3DDepthText shows an unlabelled row of left, center and
 * right readings, held in remembered state so an update for one transducer leaves the other two
 * unchanged.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.utils.toDisplayText
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.ui.theme.textStyles

@Composable
internal fun SingleDepthText(modifier: Modifier, currentDepth: Float, units: Units) {
    val depth = currentDepth.toDisplayText(units)
    // Both Units values are covered; each wraps the already formatted number in its meter or feet
    // string resource.
    val displayValue =  when(units) {
        Units.METRIC -> stringResource(R.string.depth_meter, depth)
        Units.IMPERIAL -> stringResource(R.string.depth_feet, depth)
    }
    Text(
        text = displayValue,
        modifier = modifier,
        color = Color.White,
        style = textStyles.h1,
    )
}

@Composable
internal fun Fishing3DDepthText(modifier: Modifier, depth: Float, transducerIndex: Int, units: Units, fishing3DDepthArray: FloatArray?) {
    // Remembered so each slot survives recomposition; until a reading arrives, a slot shows 0
    // formatted for the units.
    val leftValue = remember { mutableStateOf(0f) }
    val centerValue = remember { mutableStateOf(0f) }
    val rightValue = remember { mutableStateOf(0f) }
    // A non-null array replaces all three slots at once: index 0 is the center, 1 the left and 2
    // the right. It must hold at least three values or the indexing throws.
    if (fishing3DDepthArray != null) {
        leftValue.value = fishing3DDepthArray[1]
        centerValue.value = fishing3DDepthArray[0]
        rightValue.value = fishing3DDepthArray[2]
    } else {
        // With no array, only the slot named by transducerIndex changes. For example, index 2 with
        // depth 4.5 updates just the right text, and any index other than 0 to 2 changes nothing.
        when(transducerIndex) {
            0 -> centerValue.value = depth // Center transducer
            1 -> leftValue.value = depth // Left transducer
            2 -> rightValue.value = depth // Right transducer
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unlike SingleDepthText, these texts carry no unit string, only the formatted number.
        Text(
            text = leftValue.value.toDisplayText(units),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = textStyles.h1,
        )
        Text(
            text = centerValue.value.toDisplayText(units),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = textStyles.h1,
        )
        Text(
            text = rightValue.value.toDisplayText(units),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = textStyles.h1,
        )
    }
}
