/*
 * Builds a help screen that points the user to the FAQ first and then asks whether it solved their
 * problem. CheckFaqRoute is the public entry and only forwards its three callbacks to the private
 * CheckFaqScreen, which holds no state. Each button just invokes one of those callbacks, so
 * navigation is left to the caller.
 */
package com.velnevel.fishhunter.feature.gethelp.checkfaq

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.ButtonType
import com.velnevel.fishhunter.ui.view.HorizontalSpacer
import com.velnevel.fishhunter.ui.view.SonarButton
import com.velnevel.fishhunter.ui.view.VerticalSpacer

/**
 * Callers can reach the screen only through this function, so any new callback must be added here
 * and forwarded as well.
 */
@Composable
fun CheckFaqRoute(
    navigateToFaq: () -> Unit,
    navigateToSubmitHelp: () -> Unit,
    onBackPressed: () -> Unit,
) = CheckFaqScreen(
    navigateToFaq = navigateToFaq,
    navigateToSubmitHelp = navigateToSubmitHelp,
    onBackPressed = onBackPressed
)

@Composable
private fun CheckFaqScreen(
    navigateToFaq: () -> Unit,
    navigateToSubmitHelp: () -> Unit,
    onBackPressed: () -> Unit
) {
    // Fills the screen with Spacings.three of padding on every side and centres each child
    // horizontally.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(Spacings.three),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The full width plus TextAlign.Center centres each wrapped line of text, which the
        // Column's alignment alone would not do.
        Text(
            text = stringResource(R.string.help_screen_check_faq_tips),
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = Spacings.two),
            style = textStyles.subtitle1,
            textAlign = TextAlign.Center
        )
        // This is the only PRIMARY button, which sets it apart from the SECONDARY Yes and No
        // buttons below.
        SonarButton(
            text = stringResource(R.string.fishhunter_faq_title),
            buttonType = ButtonType.PRIMARY,
            onClick = navigateToFaq
        )
        VerticalSpacer(height = Spacings.eight)
        Text(
            text = stringResource(R.string.help_screen_did_this_help),
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = Spacings.two),
            style = textStyles.subtitle1,
            textAlign = TextAlign.Center
        )
        // "Yes" closes the help flow, "No" continues to the help request form
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reuses onBackPressed, so Yes behaves exactly like a back press.
            SonarButton(
                text = stringResource(R.string.button_yes),
                onClick = onBackPressed,
                buttonType = ButtonType.SECONDARY
            )
            HorizontalSpacer(width = Spacings.three)
            SonarButton(
                text = stringResource(R.string.button_no),
                onClick = navigateToSubmitHelp,
                buttonType = ButtonType.SECONDARY
            )
        }
    }
}
