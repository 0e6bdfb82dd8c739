/*
 * Shows a welcome dialog with a title, a message, a tappable "do not show again" row and an Okay
 * button. WelcomeModal owns the flag's state and passes it to DoNotShowContent, which flips it on
 * each tap. The button then hands the current flag to the caller. The dialog cannot close itself,
 * so the caller must stop composing it, usually from inside the callback.
 */
package com.velnevel.fishhunter.feature.sonar.sonarlist

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.HorizontalSpacer
import com.velnevel.fishhunter.ui.view.VerticalSpacer

@Composable
fun WelcomeModal(onDismissModalClick: (doNotShow: Boolean) -> Unit) {
    // Starts false, so the row is unchecked on first display; remember keeps the value across
    // recompositions but resets it if the modal leaves composition and returns.
    val state = remember { mutableStateOf(false) }
    // The empty lambda means back presses and outside taps do nothing, so pressing the button is
    // the only way to report a result.
    Dialog(onDismissRequest = { }) {
        Card(shape = RoundedCornerShape(16.dp), backgroundColor = MaterialTheme.colors.primary) {
            Column(
                modifier = Modifier.padding(top = Spacings.two),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    modifier = Modifier.padding(horizontal = Spacings.two),
                    text = stringResource(
                        id = R.string.welcome_modal_title
                    ),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    style = textStyles.h2
                )
                VerticalSpacer(height = Spacings.three)
                Text(
                    modifier = Modifier.padding(horizontal = Spacings.two),
                    text = stringResource(
                        id = R.string.welcome_modal_message
                    ),
                    color = Color.White,
                    textAlign = TextAlign.Start,
                    style = textStyles.subtitle2
                )

                VerticalSpacer(height = Spacings.three)
                // The MutableState itself is passed rather than its value, so the child's writes
                // are seen here when the button is pressed.
                DoNotShowContent(state)
                VerticalSpacer(height = Spacings.four)
                Divider(modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp))
                // The flag is read at click time: after two taps on the row it is false again, so
                // false is passed.
                TextButton(
                    onClick = {
                        onDismissModalClick(state.value)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = { Text(text = "Okay", color = Color.White) }
                )
            }
        }
    }
}


// Clickable row that toggles the "do not show again" flag
@Composable
private fun DoNotShowContent(state: MutableState<Boolean>) {
    // clickable comes before padding in the chain, so the padded area around the icon and text
    // also toggles the flag.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { state.value = !state.value }
            .padding(Spacings.two),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // alpha comes after border, so the circle outline stays visible while only the tick fades;
        // the icon keeps its 24dp space either way, so the layout does not shift.
        Icon(
            imageVector = Icons.Filled.Check, contentDescription = "Check icon", modifier = Modifier
                .size(24.dp)
                .border(2.dp, Color.White, CircleShape)
                .alpha(if (state.value) 1f else 0f), tint = Color.White
        )
        HorizontalSpacer(width = Spacings.two)
        // weight(1f) gives the label the remaining row width, so long text wraps instead of
        // pushing past the edge.
        Text(modifier = Modifier.weight(1f), text = stringResource(R.string.welcome_modal_checkbox_title), style = textStyles.body1)
    }
}
