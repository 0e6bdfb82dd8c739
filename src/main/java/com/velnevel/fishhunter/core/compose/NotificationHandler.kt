/*
 * Composable that listens through LocalBroadcastReceiver for intents carrying title and body
 * extras, keeps the latest one in remembered state, and shows a SonarAlert for it until the user
 * closes it.
 */
package com.velnevel.fishhunter.core.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.velnevel.fishhunter.data.NotificationMessage
import com.velnevel.fishhunter.ui.view.SonarAlert

private const val PARAM_TITLE = "title"
private const val PARAM_BODY = "body"

@Composable
fun NotificationHandler() {
    val message = remember { mutableStateOf<NotificationMessage?>(null) }

    LocalBroadcastReceiver { intent ->
        val title = intent.getStringExtra(PARAM_TITLE)
        val body = intent.getStringExtra(PARAM_BODY)
        // An intent missing either extra leaves the current message untouched, while a complete
        // one replaces any alert already shown.
        if (title != null && body != null)
            message.value = NotificationMessage(title, body)
    }

    // Both dismiss and Ok clear the state, so the alert disappears on the next recomposition.
    message.value?.let {
        SonarAlert(
            description = it.body,
            title = it.title,
            primaryButtonText = "Ok",
            onDismissClick = { message.value = null },
            primaryButtonClick = { message.value = null },
        )
    }
}
