/*
 * Builds a help-request form in Compose and passes the finished request to the device's mail apps.
 * SubmitHelpRoute reads the view model's state and turns a submitted request into a mailto send
 * intent. SubmitHelpScreen keeps the form fields in its own remembered state and reports back only
 * through onSubmitClick when the submit button is pressed. If no mail app can be started, the
 * shared state becomes Failure, which shows an error alert whose button resets it to Idle. A
 * Success state shows an alert whose button runs onFinishSubmission.
 */
package com.velnevel.fishhunter.feature.gethelp.submithelp

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.data.HelpSubmissionRequest
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.SonarAlert
import com.velnevel.fishhunter.ui.view.SonarButton
import com.velnevel.fishhunter.ui.view.SonarDropDown
import com.velnevel.fishhunter.ui.view.VerticalSpacer
import timber.log.Timber

@Composable
fun SubmitHelpRoute(
    onFinishSubmission: () -> Unit,
    model: SubmitHelpViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    // The loading flag is true only while model.state equals ViewState.Loading, and the trailing
    // lambda receives the HelpSubmissionRequest built by the screen as it.
    SubmitHelpScreen(model.state == ViewState.Loading) {
        // ACTION_SENDTO with a bare mailto: data Uri limits matching activities to email handlers,
        // while the recipient, subject and body travel as extras.
        val mailToIntent = Intent(Intent.ACTION_SENDTO)
        mailToIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@helpdesk.example"))
        // The subject is a formatted string resource that receives the chosen issue first and the
        // chosen model second.
        mailToIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.submit_help_email_subject, it.issue, it.model))
        mailToIntent.putExtra(Intent.EXTRA_TEXT, it.description)
        mailToIntent.data = Uri.parse("mailto:")
        // startActivity throws ActivityNotFoundException when no activity handles the intent, so
        // the error is logged and the state is set to Failure, which makes the alert below appear
        // on the next recomposition.
        try {
            context.startActivity(mailToIntent)
        } catch (e: ActivityNotFoundException) {
            Timber.e(e, "Cannot send the help submission email")
            model.state = ViewState.Failure
        }
    }

    // At most one alert shows at a time, and the branch order checks Failure first. With an empty
    // onDismissClick, dismissing from outside has no effect, so only the button clears the alert.
    if (model.state == ViewState.Failure) {
        SonarAlert(
            title = stringResource(R.string.generic_error_modal_title),
            description = stringResource(R.string.submit_help_error_message),
            primaryButtonText = stringResource(R.string.button_ok),
            primaryButtonClick = { model.state = ViewState.Idle },
            onDismissClick = {}
        )
    } else if (model.state == ViewState.Success) {
        SonarAlert(
            title = stringResource(R.string.submit_help_success_title),
            description = stringResource(R.string.submit_help_success_message),
            primaryButtonText = stringResource(R.string.button_ok),
            primaryButtonClick = onFinishSubmission,
            onDismissClick = {}
        )
    }
}

@Composable
private fun SubmitHelpScreen(
    isLoading: Boolean,
    onSubmitClick: (request: HelpSubmissionRequest) -> Unit,
) {
    val scrollState = rememberScrollState()
    // plain remember keeps these values across recompositions but not across configuration changes
    // or process death.
    val selectedIssue: MutableState<String?> = remember { mutableStateOf(null) }
    val selectedModel: MutableState<String?> = remember { mutableStateOf(null) }
    val filledDescription: MutableState<String> = remember { mutableStateOf("") }

    // The keys are the MutableState holders, which remember keeps stable, so the derived state is
    // built once and recomputes only when one of the three values changes. For example, with an
    // issue and a model chosen but a description of three spaces, it yields false because
    // isNotBlank rejects whitespace.
    val isReadyToSubmit: State<Boolean> = remember(selectedIssue, selectedModel, filledDescription) {
        derivedStateOf {
            selectedIssue.value != null && selectedModel.value != null && filledDescription.value.isNotBlank()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(scrollState)
            .padding(Spacings.two),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.help_screen_how_can_help),
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = Spacings.two),
            textAlign = TextAlign.Center,
            style = textStyles.subtitle1
        )

        VerticalSpacer(Spacings.one)

        // The dropdown receives the MutableState itself so it can write the chosen entry back into
        // selectedIssue.
        SonarDropDown(
            label = stringResource(R.string.help_screen_choose_your_issue),
            items = issues,
            selectedItem = selectedIssue
        )

        VerticalSpacer(Spacings.one)

        SonarDropDown(
            label = stringResource(R.string.help_screen_choose_your_model),
            items = models,
            selectedItem = selectedModel
        )

        VerticalSpacer(Spacings.five)

        Text(
            text = stringResource(R.string.help_screen_description_of_issue),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Start,
            style = textStyles.subtitle2
        )

        VerticalSpacer(Spacings.two)

        // maxLines limits the visible lines inside the fixed 150 dp box, not the length of the
        // text. The only check on the content is the blank test in isReadyToSubmit.
        OutlinedTextField(
            value = filledDescription.value,
            onValueChange = { filledDescription.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .background(Color.White, RoundedCornerShape(16.dp)),
            maxLines = 10,
            shape = RoundedCornerShape(16.dp)
        )

        VerticalSpacer(Spacings.two)

        Text(
            text = stringResource(R.string.submit_help_disclaim_message),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Start,
            style = textStyles.body2
        )

        Spacer(modifier = Modifier.weight(1f, true))

        val submitButtonText = stringResource(R.string.button_submit)
        val buttonModifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacings.two, horizontal = Spacings.four)
        // Reading the value here subscribes this composition scope, so the button recomposes when
        // readiness flips.
        val isReadyToSubmitValue = isReadyToSubmit.value
        SonarButton(
            buttonModifier,
            submitButtonText,
            isReadyToSubmitValue,
            isLoading,
            onClick = {
            onSubmitClick(
                HelpSubmissionRequest(
                    selectedIssue.value ?: "",
                    selectedModel.value ?: "",
                    filledDescription.value
                )
            )
        })
    }
}

private fun String.isEmail(): Boolean {
    return isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}
