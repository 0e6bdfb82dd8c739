package com.velnevel.fishhunter.feature.addsonar.searchdevice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.ui.theme.Spacings

/**
 * Background comes before padding, so the primary circle fills all 36dp and the icon sits inset;
 * tinting it the background colour keeps it visible on that circle.
 */
val bluetoothSonarIcon = @Composable {
    // Null description leaves the icon out of accessibility.
    Icon(
        painter = painterResource(R.drawable.sonar_icon),
        contentDescription = null,
        modifier = Modifier
            .size(36.dp)
            .background(
                color = MaterialTheme.colors.primary,
                shape = CircleShape,
            )
            .padding(
                all = Spacings.half,
            ),
        tint = MaterialTheme.colors.background,
    )
}
