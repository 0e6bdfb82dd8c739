/*
 * Builds the settings screen as one scrolling list of grouped rows, each of which only hands a
 * click to a navigation callback supplied by the caller. SettingRoute is the entry point that
 * receives the five callbacks and forwards them to SettingScreen, which draws the list and keeps
 * no state of its own. Headers, spacers and the unit note are separate list items placed between
 * the rows, so the visible order is exactly the order of the item calls.
 */
package com.velnevel.fishhunter.feature.setting

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.ui.view.SonarListItem

@Composable
fun SettingRoute(
    navigateToEditUnit: () -> Unit,
    navigateToTermsCondition: () -> Unit,
    navigateToFishSpecies: () -> Unit,
    navigateToUserManual: () -> Unit,
    navigateToGetHelp: () -> Unit,
    viewModel: SettingViewModel = hiltViewModel()
) {

    // Arguments are positional and all share the type () -> Unit, so they must stay in the same
    // order as SettingScreen's parameters; swapping two would still compile but make a row open
    // the wrong screen.
    SettingScreen(
        navigateToEditUnit, navigateToTermsCondition, navigateToFishSpecies, navigateToUserManual, navigateToGetHelp
    )
}

/**
 * Has no Hilt lookup and no state, so it can be shown in a preview or test with no-op lambdas.
 */
@Composable
fun SettingScreen(
    navigateToEditUnit: () -> Unit,
    navigateToTermsCondition: () -> Unit,
    navigateToFishSpecies: () -> Unit,
    navigateToUserManual: () -> Unit,
    navigateToGetHelp: () -> Unit,
) {

    // Filling the whole size lets the list scroll when the rows outgrow the screen; each item
    // block below becomes one lazy item, composed only when it nears the viewport.
    LazyColumn(modifier = Modifier.fillMaxSize()) {

        // Top spacing
        item {
            Spacer(modifier = Modifier.height(8.dp))
        }

        // HEADER
        item {
            // Section headers are string literals rather than resources, so they are not
            // translated along with the row labels.
            Text(
                text = "GENERAL"
            )
        }

        // Units
        item {
            // Every row follows this pattern: a resource label, a trailing arrow with a null
            // content description so accessibility services announce only the label, and the click
            // wired straight to a callback.
            SonarListItem(
                text = stringResource(R.string.settings_item_units),
                endIcon = {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null
                    )
                },
                onClick = navigateToEditUnit,
            )
        }

        // Note section
        item {
            Box(
                modifier = Modifier
                    .padding(horizontal = 28.dp),
                contentAlignment = Alignment.Center
            ) {
                // Drawn at 35% of the surface text colour and centred within the 28dp side
                // padding, so the note reads as secondary to the rows around it.
                Text(
                    text = "For imperial units (feet, Fahrenheit), go to Settings > General/Apps → Language/Unit.",
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontSize = MaterialTheme.typography.bodySmall.fontSize
                    ),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f),
                    textAlign = TextAlign.Center
                )
            }
        }

        // HEADER
        item {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "ABOUT",
            )
        }

        // Fish Species
        item {
            SonarListItem(
                text = stringResource(R.string.fish_species_title),
                endIcon = {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null
                    )
                },
                onClick = navigateToFishSpecies
            )
        }

        // Fishhunter Guide
        item {
            SonarListItem(
                text = stringResource(R.string.fishhunter_manual_title),
                endIcon = {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null
                    )
                },
                onClick = navigateToUserManual
            )
        }

        // Privacy Policy
        item {
            // The row labelled with the privacy policy title calls navigateToTermsCondition; which
            // screen that opens is decided by the caller.
            SonarListItem(
                text = stringResource(R.string.privacy_policy_title),
                endIcon = {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null
                    )
                },
                onClick = navigateToTermsCondition
            )
        }

        // Section spacing
        item {
            Spacer(modifier = Modifier.height(8.dp))
        }

        // HEADER
        item {
            Text(
                text = "SUPPORT"
            )
        }

        // Get Help
        item {
            // The last item in the list, so any rows added after it appear below the support
            // section.
            SonarListItem(
                text = stringResource(R.string.settings_item_get_help),
                endIcon = {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null
                    )
                },
                onClick = navigateToGetHelp
            )
        }
    }
}
