/*
 * Holds reusable composable lambdas for dialog content: two empty slots and three centered texts
 * read from string resources. One text is the range-optimizing message, and two form a title and
 * body for closing the sonar stream. Each lambda is a single object field that callers share.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.modals

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.ui.theme.textStyles

/**
 * Contains Composable helpers for State Dialogs.
 */
internal object ComposableSingletonsStateDialogKt {
    // Empty content.
    val lambda1: @Composable () -> Unit = {}

    val lambda2: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.optimizing_range_settings),
            textAlign = TextAlign.Center,
            style = textStyles.body1
        )
    }

    // Empty content.
    val lambda3: @Composable () -> Unit = {}

    /**
     * Styled with subtitle1 rather than body1, which sets this title apart from the body text in
     * lambda5.
     */
    val lambda4: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.sonar_close_stream_title),
            textAlign = TextAlign.Center,
            style = textStyles.subtitle1
        )
    }

    val lambda5: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.sonar_close_stream_content),
            textAlign = TextAlign.Center,
            style = textStyles.body1
        )
    }
}
