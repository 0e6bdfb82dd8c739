/*
 * Draws one full-width list row with a check icon before a line of text, and tapping anywhere on
 * the row calls onClick. The row keeps no state of its own: the caller passes isChecked and must
 * update it from onClick, and the flag only switches the icon between visible and invisible.
 */
package com.velnevel.fishhunter.ui.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles

@Composable
fun SonarCheckListItem(
    modifier: Modifier = Modifier,
    isChecked: Boolean = false,
    text: String,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the padded edges are part of the tap target too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(Spacings.two),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon keeps its space when unchecked so the text stays aligned
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = "Check icon",
            modifier = Modifier
                .size(24.dp)
                .alpha(if (isChecked) 1f else 0f),
            tint = MaterialTheme.colors.primary
        )
        HorizontalSpacer(Spacings.two)
        // weight(1f) gives the text all width left after the icon and spacer, so long text wraps
        // inside the row.
        Text(modifier = Modifier.weight(1f), text = text, style = textStyles.body1)
    }
}
