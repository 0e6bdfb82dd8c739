/*
 * Draws a rounded button whose style is chosen by buttonType: a filled button for PRIMARY, an
 * outlined button with a 1 dp primary-colored border for SECONDARY, and nothing for TEXT. Both
 * drawn styles share the same click handler, enabled flag, 150 dp minimum width and 50 dp corner
 * radius. Each places an optional leading icon before padded text in a row. Only the primary style
 * reads isLoading.
 */
package com.velnevel.fishhunter.ui.view

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.velnevel.fishhunter.ui.theme.Spacings

/**
 * The caller's modifier comes first and defaultMinSize is added after it, so a width the caller
 * sets still applies; the 150 dp floor only takes effect when the incoming width is unconstrained.
 */
@Composable
fun SonarButton(
    modifier: Modifier = Modifier,
    text: String,
    enable: Boolean = true,
    isLoading: Boolean = false,
    onClick: () -> Unit,
    buttonType: ButtonType = ButtonType.PRIMARY,
    startIcon: ImageVector? = null,
) {
    // The branch is chosen on each recomposition, so changing buttonType swaps the whole button.
    when(buttonType){
        ButtonType.PRIMARY -> {
            Button(
                onClick = onClick,
                modifier = modifier.defaultMinSize(minWidth = 150.dp),
                enabled = enable,
                shape = RoundedCornerShape(50.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = MaterialTheme.colors.primary
                )
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ){
                    // While loading, the 30 dp spinner replaces both icon and text, but clicks
                    // still depend only on enable.
                    if (isLoading){
                        CircularProgressIndicator(modifier = Modifier.size(30.dp), color = Color.White)
                    } else {
                        startIcon?.let {
                            // A null content description makes the icon decorative, so
                            // accessibility services skip it and read only the text.
                            Icon(imageVector = startIcon, contentDescription = null)
                        }
                        // The text uses the theme background color to stand out against the
                        // primary-colored fill.
                        Text(
                            text = text,
                            modifier = Modifier
                                .padding(
                                    horizontal = Spacings.two,
                                    vertical = Spacings.one
                                ),
                            color = MaterialTheme.colors.background,
                        )
                    }
                }
            }
        }
        ButtonType.SECONDARY -> {
            OutlinedButton(
                onClick = onClick,
                modifier = modifier.defaultMinSize(minWidth = 150.dp),
                enabled = enable,
                shape = RoundedCornerShape(50.dp),
                border = BorderStroke(1.dp, MaterialTheme.colors.primary)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ){
                    startIcon?.let {
                        Icon(imageVector = startIcon, contentDescription = null)
                    }
                    // No color is given here, so the text takes the content color supplied by
                    // OutlinedButton.
                    Text(
                        text = text,
                        modifier = Modifier
                            .padding(
                                horizontal = Spacings.two,
                                vertical = Spacings.one
                            )
                    )
                }
            }
        }
        // TEXT emits no UI, so onClick can never fire for this type.
        ButtonType.TEXT -> {}
    }
}
