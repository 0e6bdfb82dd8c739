/*
 * Renders a scrollable pairing-instruction page with a fixed title, a numbered list built from
 * string resources, and a centred button that runs the caller's next callback. The public route
 * only forwards that callback to the private screen. The screen stacks everything top to bottom in
 * one column, and each list entry becomes a row of number and text. Step numbers come from list
 * positions, so reordering or adding resource ids renumbers the steps on screen.
 */
package com.velnevel.fishhunter.feature.addsonar.instruction

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.HorizontalSpacer
import com.velnevel.fishhunter.ui.view.SonarButton
import com.velnevel.fishhunter.ui.view.VerticalSpacer

@Composable
fun PairInstructionRoute(
    onNextButtonClick : () -> Unit
) {
    PairInstructionScreen(
        onNextButtonClick = onNextButtonClick
    )
}

@Composable
private fun PairInstructionScreen(
    onNextButtonClick : () -> Unit
) {
    // Scroll is applied before padding, so the padding is part of the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Spacings.two),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Turn on your FishHunter",
            style = textStyles.h3
        )
        VerticalSpacer(height = Spacings.three)
        // Indices start at zero, so the first resource is shown as "1."; a spacer follows every
        // item, including the last.
        instructionList.forEachIndexed { index, instruction ->
            BulletPointItem(
                count = index + 1,
                text = stringResource(instruction)
            )
            VerticalSpacer(height = Spacings.two)
        }
        Spacer(modifier = Modifier.weight(1f))
        SonarButton(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .fillMaxWidth()
                .padding(horizontal = Spacings.six),
            text = stringResource(R.string.pair_instruction_button_next),
            onClick = onNextButtonClick
        )
    }
}

@Composable
private fun BulletPointItem(modifier: Modifier = Modifier, count: Int, text: String) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Count 3 renders as "3."; the number has its own Text so a long instruction wraps beside
        // it rather than under it.
        Text(
            text = "$count.",
            style = textStyles.body1
        )
        HorizontalSpacer(Spacings.one)
        Text(
            text = text,
            style = textStyles.body1
        )
    }
}

/**
 * This order sets the displayed step numbers; each id is resolved to text with stringResource
 * during composition.
 */
private val instructionList = listOf(
    R.string.pair_instruction_1,
    R.string.pair_instruction_2,
    R.string.pair_instruction_3,
    R.string.pair_instruction_4
)
