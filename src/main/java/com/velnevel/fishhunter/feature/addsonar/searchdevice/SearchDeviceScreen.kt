package com.velnevel.fishhunter.feature.addsonar.searchdevice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this fill Row-based slots, such as button content.
 */
private val openSettingLabel: @Composable RowScope.() -> Unit = {
    Text("Open setting")
}
