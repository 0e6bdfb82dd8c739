/*
 * Draws one sonar view option as a centred column, with the view's icon above its localized name;
 * both come from resource ids carried by the SonarView.
 */
package com.velnevel.fishhunter.feature.sonar.sonardetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnevel.fishhunter.data.SonarView
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.VerticalSpacer

internal class SonarViewContent(private val view: SonarView) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Center arrangement keeps the icon and label grouped in the middle when the tile is given
        // more height than they need.
        Column(
            modifier = Modifier.padding(Spacings.one),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon has no content description, so screen readers rely on the name text below
            // it; it is fixed at 56 dp.
            Icon(
                painter = painterResource(view.imageRes),
                contentDescription = null,
                modifier = Modifier.size(56.dp)
            )
            VerticalSpacer(Spacings.one)
            // The label is drawn in the theme's background colour, so it only stands out on a
            // surface of a contrasting colour.
            Text(
                text = stringResource(view.nameRes),
                color = MaterialTheme.colors.background,
                textAlign = TextAlign.Center,
                style = textStyles.subtitle2
            )
        }
    }
}
