/*
 * Shows a dialog where the user sets range, power, auto-range and shallow-water options before
 * starting. The four incoming values only seed local state. RangeSettingItem and PowerSettingItem
 * edit that state through callbacks. Nothing is reported until Start, which passes the current
 * values to onStart as one InitialConfigState. Back press calls onDismiss without reporting any
 * edits.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.modals

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.data.SonarView
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.feature.sonar.sonarview.InitialConfigState
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.PowerSettingItem
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.RangeSettingItem
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.view.HorizontalDivider
import com.velnevel.fishhunter.ui.view.SonarButton
import com.velnevel.fishhunter.ui.view.VerticalSpacer
import kotlin.math.roundToInt

@Composable
fun PreStartConfigModal(
    sonarView: SonarView,
    isAutoRange: Boolean,
    isShallowWater: Boolean,
    rangeInt: Int,
    powerInt: Int,
    units: Units,
    onStart: (InitialConfigState) -> Unit,
    onDismiss: () -> Unit
) {
    // remember keeps these values across recompositions, so if the caller later passes different
    // arguments while the dialog stays shown, the local copies are not reset to them.
    var isAutoRangeChecked by remember { mutableStateOf(isAutoRange) }
    var isShallowWaterChecked by remember { mutableStateOf(isShallowWater) }
    var currentRangeInt by remember { mutableStateOf(rangeInt) }
    var currentPowerInt by remember { mutableStateOf(powerInt) }

    // Tapping outside does not close the dialog, so the user can leave only through back press or
    // the Start button.
    Dialog(
        onDismissRequest = onDismiss, properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
        ),
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape(10.dp),
            backgroundColor = Color.Black.copy(alpha = 0.8f),
            border = BorderStroke(2.dp, Color.White),
            elevation = 5.dp,
        ) {
            Column(
                modifier = Modifier.padding(Spacings.one),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                RangeSettingItem(
                    isAutoRangeChecked,
                    isShallowWaterChecked,
                    showAutoRangeSelector = sonarView != SonarView.IceFishing,
                    showShallowWaterSelector = sonarView != SonarView.IceFishing,
                    rangeInt = currentRangeInt,
                    units = units,
                    { isAutoRangeChecked = it },
                    { isShallowWaterChecked = it },
                    { currentRangeInt = it },
                    { currentPowerInt = it }
                )
                HorizontalDivider()
                PowerSettingItem(
                    isAutoRangeChecked,
                    isShallowWaterChecked,
                    powerInt = currentPowerInt.toFloat(),
                    updatePowerInt = { currentPowerInt = it.roundToInt() })
                HorizontalDivider()
                VerticalSpacer(Spacings.two)
                SonarButton(
                    text = stringResource(R.string.button_start),
                    onClick = {
                        onStart(
                            InitialConfigState(
                                isAutoRangeChecked,
                                isShallowWaterChecked,
                                currentRangeInt,
                                currentPowerInt
                            )
                        )
                    })
            }
        }
    }
}
