/*
 * Builds the mapping history screen. The route reads the view model, collects the units and the
 * connectivity state, and passes plain values and callbacks down to a private screen. That screen
 * keeps edit mode and a set of checked Int keys in its own remembered state. It shows a delete
 * button only while editing, and a spinner while the list is still null. HistoryItem draws one
 * session row and routes its click either to toggling the checkbox or to opening the item.
 * HistoryButton is the weighted row button used for both top actions.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.FabPosition
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.compose.connectivityState
import com.velnevel.fishhunter.core.utils.ConnectionState
import com.velnevel.fishhunter.core.utils.DateTimeUtils
import com.velnevel.fishhunter.core.utils.toDisplayText
import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.SonarView
import com.velnevel.fishhunter.data.SonarWifiType
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.view.SonarListItem

/**
 * Used with DateTimeUtils.getDateTimeString to title every history row; the '@' is quoted so it
 * comes out as a literal character between the date and the time.
 */
const val HISTORY_DATETIME_PATTERN = "yyyy-MM-dd '@' HH:mm"

@Composable
internal fun MappingHistoryRoute(
    model: MappingHistoryViewModel = hiltViewModel(),
    onCreateMap: (SonarMode, SonarView, SonarWifiType, String?) -> Unit,
    onShowMapClick: (SonarWifiType, MappingHistoryType) -> Unit,
    onBackPressed: () -> Unit
) {
    // The history screen is only shown in portrait orientation
    val orientation = LocalConfiguration.current.orientation
    // Returning here, before the effect and state below, means nothing is loaded or drawn in
    // landscape; rotating back to portrait recomposes and reaches the loading effect.
    if (orientation != Configuration.ORIENTATION_PORTRAIT) return

    // Keyed on Unit, so loadHistoryData runs once each time this part enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        model.loadHistoryData()
    }

    // Collection pauses while the lifecycle is below STARTED and resumes with the latest units
    // afterwards.
    val units = model.unitsStateFlow.collectAsStateWithLifecycle()
    val connectionState by connectivityState()
    // Keyed on connectionState, so the derived value is rebuilt when connectivity changes. A PRO
    // sonar counts as connected only on ConnectedPro, and every other wifi type only on
    // Connected3D. For example, a PRO model with Connected3D yields false and disables the new map
    // button.
    val isConnected = remember(connectionState) {
        derivedStateOf {
            if (model.sonarWifiType == SonarWifiType.PRO) {
                connectionState == ConnectionState.ConnectedPro
            } else {
                connectionState == ConnectionState.Connected3D
            }
        }
    }
    // The screen gets only values and lambdas, never the model itself, so it can be composed
    // without a view model.
    MappingHistoryScreen(
        type = model.historyType,
        list = model.sessionList,
        units = units.value,
        isConnectedToSonar = isConnected.value,
        onCreateMap = { sonarMode, tag ->
            when (model.historyType) {
                // The history type picks the SonarView passed on, together with the model's wifi
                // type and the tag. Any type other than these two ignores the click.
                MappingHistoryType.BOTTOM_MAPPING -> onCreateMap(
                    sonarMode,
                    SonarView.BottomMapping,
                    model.sonarWifiType,
                    tag
                )

                MappingHistoryType.BATHYMETRIC_MAP -> onCreateMap(
                    sonarMode,
                    SonarView.BathymetricMap,
                    model.sonarWifiType,
                    tag
                )

                else -> Unit
            }
        },
        onShowMapClick = { onShowMapClick(model.sonarWifiType, model.historyType) },
        onDeleteClick = { model.deleteSelectedDirectory(it) },
        onBackPressed = onBackPressed
    )
    // Composed after the screen, so the spinner is drawn above it for as long as isDeleting stays
    // true.
    if (model.isDeleting) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
}

@Composable
private fun MappingHistoryScreen(
    type: MappingHistoryType,
    list: List<MappingHistoryItem>?,
    units: Units,
    isConnectedToSonar: Boolean,
    onCreateMap: (SonarMode, String?) -> Unit,
    onShowMapClick: () -> Unit,
    onDeleteClick: (Set<Int>) -> Unit,
    onBackPressed: () -> Unit
) {
    // Edit mode and the checked set live in this composition, so both reset when the screen leaves
    // composition. The set is always replaced with a new set through the updater, never mutated in
    // place.
    val isEditing = remember { mutableStateOf(false) }
    val (checkedForDelete, updateCheckedForDelete) = remember { mutableStateOf(setOf<Int>()) }
    val modifier = Modifier.fillMaxSize()
    val scaffoldState = rememberScaffoldState()
    Scaffold(
        modifier = modifier,
        scaffoldState = scaffoldState,
        topBar = {
            TopAppBar(
                title = { MappingHistoryTitle(type) },
                navigationIcon = {
                    BackNavigationIcon(onBackPressed)()
                },
                actions = { EditActions(isEditing) },
                backgroundColor = MaterialTheme.colors.primary,
                contentColor = Color.White,
                elevation = 10.dp
            )
        },
        floatingActionButton = {
            if (isEditing.value) {
                // DeleteButtonClick receives the set as it stood at the click. The selection is
                // then cleared to an empty set, so the next edit session starts with nothing
                // checked.
                FloatingActionButton(
                    onClick = {
                        DeleteButtonClick(
                            onDeleteClick,
                            checkedForDelete,
                            isEditing
                        )
                        updateCheckedForDelete(setOf())
                    },
                    backgroundColor = Color.Red
                ) {
                    DeleteButtonIcon()
                }
            }
        },
        floatingActionButtonPosition = FabPosition.End
    ) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                HistoryButton(
                    text = stringResource(R.string.mapping_history_button_show_on_map),
                    buttonColor = Color.Green,
                    onButtonClick = onShowMapClick
                )
                // isConnectedToSonar fills the enable parameter by position. The remember keyed on
                // onCreateMap keeps one lambda instance while that callback stays the same.
                HistoryButton(
                    text = stringResource(R.string.mapping_history_button_new_map),
                    buttonColor = Color.DarkGray,
                    isConnectedToSonar,
                    onButtonClick = remember(onCreateMap) { { newMapClick(onCreateMap) } }
                )
            }

            // Null means the history has not loaded yet; an empty list still builds the
            // LazyColumn, just with no rows.
            if (list == null) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                val listState: LazyListState = rememberLazyListState()
                // weight(1f) gives the list all the height left below the button row, so it
                // scrolls inside that space.
                LazyColumn(modifier = Modifier.weight(1f), state = listState) {

                    MappingHistoryItems(list, units,
                        checkedForDelete,
                        isEditing,
                        updateCheckedForDelete = updateCheckedForDelete,
                        onCreateMap = onCreateMap
                    )
                }
            }
        }
    }
}

/**
 * Draws one session row. The title comes from the session name read as epoch-style numeric text,
 * and the detail line appears only when both distance and depth range are known.
 */
@Composable
internal fun HistoryItem(
    item: MappingHistoryItem,
    units: Units,
    isChecked: Boolean,
    updateChecked: (Boolean) -> Unit,
    isEditing: Boolean,
    onItemClick: () -> Unit
) {
    var labelString: String? = null
    // Both values must be non-null, otherwise detail stays null and the row shows no second line.
    // The unit text is appended straight after each number, so a distance shown as "12" becomes
    // "12" plus the meter or feet string.
    if (item.distance != null && item.minMaxDepth != null) {
        val distanceUnitText = if (units == Units.METRIC) {
            stringResource(R.string.meter_text)
        } else {
            stringResource(R.string.feet_text)
        }
        val distanceLabel = stringResource(
            R.string.bottom_mapping_history_distance_display,
            item.distance.toDisplayText(units) + distanceUnitText
        )
        val minMaxDepthLabel = stringResource(
            R.string.bottom_mapping_history_min_max_depth_display,
            item.minMaxDepth.first.toDisplayText(units) + distanceUnitText,
            item.minMaxDepth.second.toDisplayText(units) + distanceUnitText
        )
        labelString = "$distanceLabel\n$minMaxDepthLabel"
    }

    // sessionName goes through toLong, so a non-numeric name throws during composition. In edit
    // mode a tap on the row toggles the checkbox, and outside edit mode it opens the item.
    SonarListItem(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacings.one),
        text = DateTimeUtils.getDateTimeString(
            item.sessionName.toLong(),
            HISTORY_DATETIME_PATTERN
        ),
        onClick = { if (isEditing) updateChecked(!isChecked) else onItemClick() },
        detail = labelString,
        endIcon = {
            HistoryItemDetail()
        },
        startIcon = if (isEditing) {
            {
                // This checkbox exists only in edit mode; otherwise startIcon is null and the row
                // has no leading icon. Its change callback and the row tap both feed the same
                // updateChecked.
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = updateChecked,
                    modifier = Modifier.size(20.dp),
                    colors = CheckboxDefaults.colors(Color.Red)
                )
            }
        } else {
            null
        }
    )
}

@Composable
private fun RowScope.HistoryButton(
    text: String,
    buttonColor: Color,
    enable: Boolean = true,
    onButtonClick: () -> Unit
) {
    // weight(1f) on each button splits the row evenly between the two top buttons. White text is
    // set explicitly so it reads on the green and dark gray backgrounds.
    Button(
        onClick = onButtonClick,
        modifier = Modifier
            .weight(1f)
            .padding(Spacings.one),
        enabled = enable,
        colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor),
        contentPadding = PaddingValues(vertical = Spacings.two)
    ) {
        Text(text, color = Color.White)
    }
}
