/*
 * Builds rows for a list: a full-width header text and a clickable item row. The item row lays out
 * an optional start icon, a column with the main text and optional detail, a weighted spacer, then
 * optional meta text and an end icon. Each optional slot is drawn only when its parameter is
 * non-null, and any spacing that follows it is added with it.
 */
package com.velnevel.fishhunter.ui.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles

@Composable
fun SonarListHeader(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .padding(Spacings.two),
        style = textStyles.subtitle1,
    )
}

@Composable
fun SonarListItem(
    modifier: Modifier = Modifier,
    text: String,
    onClick: () -> Unit,
    meta: String? = null,
    detail: String? = null,
    startIcon: (@Composable () -> Unit)? = null,
    endIcon: (@Composable () -> Unit)? = null,
) {
    // Clickable comes before padding, so the whole padded area, not just the content, responds to
    // taps.
    Row(
        modifier = modifier
            .clickable(onClick = onClick)
            .fillMaxWidth()
            .padding(Spacings.two)
        ,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (startIcon != null) {
            startIcon()
            // The gap is added only together with the icon, so no empty space appears when
            // startIcon is null.
            HorizontalSpacer(Spacings.one)
        }
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = text,
                style = textStyles.body1,
            )
            if (detail != null) {
                Text(
                    text = detail,
                    color = Color.DarkGray,
                    style = textStyles.body1,
                )
            }
        }
        // Weight 1f takes all leftover width in the Row, which pushes meta and endIcon to the
        // right edge.
        Spacer(modifier = Modifier.weight(1f))
        if (meta != null) {
            Text(
                text = meta,
                color = Color.Gray,
                style = textStyles.body2,
            )
            HorizontalSpacer(Spacings.one)
        }
        if (endIcon != null) {
            endIcon()
        }
    }
}
