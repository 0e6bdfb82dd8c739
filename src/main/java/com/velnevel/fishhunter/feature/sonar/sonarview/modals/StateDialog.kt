/*
 * Defines a bare 48 dp spinner and two rounded, buttonless alert dialogs that the user cannot
 * close. Back presses, outside taps and dismiss requests all do nothing, so each dialog stays
 * visible while its caller keeps composing it.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.modals

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

@Composable
fun LoadingContent() {
    CircularProgressIndicator(modifier = Modifier.size(48.dp))
}

@Composable
fun AutoRangingDialog() {
    val dialogShape = RoundedCornerShape(10.dp)
    // With both dismiss flags off and a no-op onDismissRequest, only removing this composable from
    // the caller's composition closes the dialog.
    val dialogProperties = DialogProperties(
        dismissOnBackPress = false,
        dismissOnClickOutside = false,
    )
    val buttons: @Composable () -> Unit = {}
    val textContent: @Composable () -> Unit = {
        CircularProgressIndicator(modifier = Modifier.size(48.dp))
    }

    AlertDialog(
        onDismissRequest = { },
        buttons = buttons,
        text = textContent,
        shape = dialogShape,
        properties = dialogProperties,
    )
}

@Composable
fun ClosingStreamDialog() {
    val dialogShape = RoundedCornerShape(10.dp)
    val dialogProperties = DialogProperties(
        dismissOnBackPress = false,
        dismissOnClickOutside = false,
    )

    val buttons: @Composable () -> Unit = {}
    // Title and text come from the shared composables ComposableSingletonsStateDialogKt.lambda4
    // and lambda5; only the shape, properties and empty buttons are set here.
    val titleContent: @Composable () -> Unit = ComposableSingletonsStateDialogKt.lambda4
    val textContent: @Composable () -> Unit = ComposableSingletonsStateDialogKt.lambda5

    AlertDialog(
        onDismissRequest = {},
        buttons = buttons,
        title = titleContent,
        text = textContent,
        shape = dialogShape,
        properties = dialogProperties,
    )
}
