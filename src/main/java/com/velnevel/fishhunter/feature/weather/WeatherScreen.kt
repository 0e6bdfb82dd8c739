/*
 * Renders the weather feature. WeatherRoute reads state from the Hilt-provided view model and
 * passes that state, plus the model's methods as callbacks, to WeatherScreen. WeatherScreen draws
 * a search bar and, over a gradient body, shows the current day, a forecast row, and overlays for
 * location permission, errors and loading. Tapping the search bar's leading icon sets a local flag
 * that shows the location permission request. A grant fetches weather for the current location,
 * and either outcome clears the flag; typed searches go straight to the name-based fetch.
 */
package com.velnevel.fishhunter.feature.weather

import android.Manifest
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Air
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.compose.RequestMultiplePermissions
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.blue500
import com.velnevel.fishhunter.ui.theme.fonts
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.HorizontalSpacer
import com.velnevel.fishhunter.ui.view.SonarAlert
import com.velnevel.fishhunter.ui.view.SonarSearchBar
import com.velnevel.fishhunter.ui.view.VerticalSpacer

@Composable
fun WeatherRoute(modifier: Modifier = Modifier, model: WeatherViewModel = hiltViewModel()) {
    // This runs on every recomposition of the route, not once, and always before the state is
    // collected.
    model.checkUnitsChanged()
    val weatherState by model.state.collectAsStateWithLifecycle()

    // Only the state and function references reach the screen, so WeatherScreen has no dependency
    // on the view model type.
    WeatherScreen(weatherState, modifier, model::fetchWeatherInfo, model::fetchWeatherInfoByName, model::dismissErrorDialog)
}

@Composable
fun WeatherScreen(
    weatherState: WeatherState,
    modifier: Modifier,
    onSearchMyLocation: () -> Unit,
    onSearchLocationName: (String) -> Unit,
    dismissErrorDialog: () -> Unit
) {
    // This flag is true only while the permission request should be composed. The search icon sets
    // it, and both permission outcomes clear it.
    val showPermission = remember { mutableStateOf(false) }
    val textState = remember { mutableStateOf("") }
    // Keep the search field in sync with the loaded location
    if (!weatherState.isLoading && !weatherState.isError) {
        // The assignment happens during composition. Whenever the state is neither loading nor in
        // error, typed text is overwritten by the loaded location name, or by an empty string when
        // there is no view state.
        textState.value = weatherState.viewState?.locationName ?: ""
    }

    Scaffold(modifier = modifier, scaffoldState = rememberScaffoldState(), topBar = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colors.primary)
                .padding(horizontal = Spacings.two, vertical = Spacings.four),
            contentAlignment = Alignment.Center
        ) {
            // The lambda is remembered with the state holder as key, which stays the same object,
            // so the search bar gets the same callback on each recomposition.
            SonarSearchBar(onLeadingIconClick = remember(showPermission) { { showPermission.value = true } }, onTextSearch = onSearchLocationName, textState = textState)
        }
    }, content = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to MaterialTheme.colors.primary,
                        0.4f to blue500,
                        1f to Color.White,
                    )
                )
                .padding(Spacings.two),
            contentAlignment = Alignment.Center
        ) {
            // The request is composed only while the flag is set. Clearing the flag on either
            // outcome removes it, so a later icon tap can request again.
            if (showPermission.value) {
                val permissions = listOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )

                // On a grant, the location fetch runs before the flag is cleared. On a denial,
                // only the flag is cleared, so nothing is fetched and no error is shown.
                RequestMultiplePermissions(
                    permissions,
                    onPermissionGranted = remember(onSearchMyLocation, showPermission) { { onSearchMyLocation(); showPermission.value = false } },
                    onPermissionDenied = remember(showPermission) { { showPermission.value = false } }
                )
            }

            // Weather content is drawn only when a view state exists. The alert and spinner come
            // later in the same Box, so they are drawn over it.
            weatherState.viewState?.let {
                WeatherUI(it)
            }

            // The OK button and outside dismissal both call the same callback. The dialog stays
            // until the state's error flag turns false.
            if (weatherState.isError) {
                SonarAlert(
                    title = stringResource(R.string.generic_error_modal_title),
                    description = stringResource(R.string.generic_error_modal_message),
                    primaryButtonText = stringResource(R.string.button_ok),
                    primaryButtonClick = dismissErrorDialog,
                    onDismissClick = dismissErrorDialog
                )
            }

            if (weatherState.isLoading) {
                // The spinner is shown over any earlier weather content rather than replacing it,
                // because viewState is drawn independently of isLoading.
                CircularProgressIndicator()
            }
        }
    })
}

/**
 * Today's block is placed right-aligned at the top, and the forecast row sits at the bottom of the
 * full-size column.
 */
@Composable
private fun WeatherUI(state: WeatherViewState) {
    val currentDay = state.today
    Column(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
            Image(
                painterResource(id = currentDay.iconId),
                contentDescription = null,
                modifier = Modifier.size(120.dp)
            )
            VerticalSpacer(height = Spacings.one)
            // The when over units must cover every Units value. Both branches pass min before max
            // to their format string, so a new unit needs a branch here and in the wind speed
            // below.
            val temperature = when (state.units) {
                Units.METRIC -> stringResource(
                    id = R.string.min_max_temperature_celsius,
                    currentDay.minTemperature,
                    currentDay.maxTemperature
                )

                Units.IMPERIAL -> stringResource(
                    id = R.string.min_max_temperature_fahrenheit,
                    currentDay.minTemperature,
                    currentDay.maxTemperature
                )
            }
            Text(
                text = temperature,
                style = TextStyle(fontSize = 64.sp, fontWeight = FontWeight.W900, fontFamily = fonts)
            )
            VerticalSpacer(height = Spacings.two)
            Text(text = state.locationName, style = TextStyle(fontSize = 24.sp))
            VerticalSpacer(height = Spacings.two)
            Row {
                val windSpeed = when (state.units) {
                    // Uppercasing happens after formatting, so the unit text from the resource is
                    // uppercased along with the number.
                    Units.METRIC -> stringResource(id = R.string.distance_km, currentDay.windSpeed).uppercase()
                    Units.IMPERIAL -> stringResource(id = R.string.distance_mile, currentDay.windSpeed).uppercase()
                }
                IconText(Icons.Outlined.Air, text = windSpeed)
                HorizontalSpacer(Spacings.one)
                // windDirectionRes is a string resource id. It is resolved for the current locale
                // before being uppercased.
                IconText(Icons.Outlined.Explore, text = stringResource(currentDay.windDirectionRes).uppercase())
                HorizontalSpacer(Spacings.one)
                // Precipitation is already a string and is shown unchanged.
                IconText(Icons.Outlined.WaterDrop, text = currentDay.precipitation)
            }
        }

        // The weighted spacer takes all height left in the column, which pushes the forecast row
        // to the bottom.
        Spacer(modifier = Modifier.weight(1f))
        ForecastUI(state.forecasts)
    }
}

@Composable
private fun IconText(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Icons have no content description, so accessibility services read only the text beside
        // them.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(24.dp))
        HorizontalSpacer(Spacings.half)
        Text(text)
    }
}

@Composable
private fun ForecastUI(forecasts: List<WeatherViewState.WeatherCondition>) {
    // SpaceAround gives each forecast column equal space with half gaps at the edges. An empty
    // list leaves an empty row.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
        forecasts.forEach { condition ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = condition.dateString, style = textStyles.body1)
                VerticalSpacer(height = Spacings.one)
                Image(painter = painterResource(id = condition.iconId), contentDescription = null, modifier = Modifier.size(48.dp))
                VerticalSpacer(height = Spacings.one)
                // Forecast temperatures are joined with a slash and carry no unit, unlike today's
                // unit-specific resources. A min of 12 and a max of 18 shows as 12/18.
                Text(text = "${condition.minTemperature}/${condition.maxTemperature}", style = textStyles.body1)
            }
        }
    }
}
