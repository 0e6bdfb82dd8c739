/*
 * Shows a modal alert with a centered title, an optional description and one or two full-width
 * text buttons, each button below a thin divider. It holds no state of its own, so the caller
 * decides when it is shown and must stop composing it from its click handlers. Pressing back or
 * tapping outside calls onDismissClick.
 */
package com.velnevel.fishhunter.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles

/**
 * secondaryButtonClick defaults to onDismissClick, so a secondary button with only a label acts as
 * a cancel action.
 */
@Composable
fun SonarAlert(
  title: String,
  description: String? = null,
  primaryButtonText: String,
  primaryButtonClick: () -> Unit,
  onDismissClick: () -> Unit,
  secondaryButtonText: String? = null,
  secondaryButtonClick: () -> Unit = onDismissClick
) {
  Dialog(onDismissRequest = onDismissClick) {
    Card(
      shape = RoundedCornerShape(size = 16.dp),
      backgroundColor = MaterialTheme.colors.background
    ) {
      // Only top padding is set, since the full-width buttons form the bottom edge of the card.
      Column(
        modifier = Modifier.padding(top = Spacings.two),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
      ) {
        Text(
          title,
          modifier = Modifier.padding(horizontal = Spacings.two),
          style = textStyles.h3,
          textAlign = TextAlign.Center
        )
        // A null description skips both the spacer and the text, leaving the title directly above
        // the four-unit gap.
        if (description != null) {
          VerticalSpacer(Spacings.one)
          Text(
            description,
            modifier = Modifier.padding(horizontal = Spacings.two),
            style = textStyles.body1,
            textAlign = TextAlign.Center
          )
        }
        VerticalSpacer(Spacings.four)
        Divider(
          modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
        )
        TextButton(primaryButtonClick, modifier = Modifier.fillMaxWidth()) {
          Text(
            primaryButtonText,
            modifier = Modifier.fillMaxWidth(),
            style = textStyles.body2,
            textAlign = TextAlign.Center
          )
        }
        // The second divider and button appear only when secondaryButtonText is non-null; passing
        // secondaryButtonClick alone adds nothing to the dialog.
        if (secondaryButtonText != null) {
          Divider(
            modifier = Modifier
              .fillMaxWidth()
              .height(1.dp)
          )
          TextButton(secondaryButtonClick, modifier = Modifier.fillMaxWidth()) {
            Text(
              secondaryButtonText,
              modifier = Modifier.fillMaxWidth(),
              style = textStyles.body2,
              textAlign = TextAlign.Center
            )
          }
        }
      }
    }
  }
}
