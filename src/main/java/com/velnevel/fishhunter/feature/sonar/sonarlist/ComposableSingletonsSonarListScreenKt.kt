package com.velnevel.fishhunter.feature.sonar.sonarlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration

import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.VerticalSpacer

/**
 * Composable lambdas used by the sonar list screen.
 */
object ComposableSingletonsSonarListScreenKt {

    // List header: title followed by a vertical spacer.
    internal val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "My FishHunters",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Start,
            style = textStyles.h3
        )
        VerticalSpacer(Spacings.two)
    }

    // Content of the "Buy FishHunter" text button.
    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Buy FishHunter",
            textDecoration = TextDecoration.Underline
        )
    }
}
