package com.velnevel.fishhunter.feature.sonar.sonarlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.ui.theme.textStyles

/**
 * Composable lambdas used by the welcome modal.
 */
object ComposableSingletonsWelcomeModalKt {

    // Content of the modal's OK text button.
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.button_ok),
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = textStyles.body2
        )
    }
}
