/*
 * Shows a searchable list of fish species that it reads from a bundled JSON asset. The route
 * composable reads and parses the asset in an effect and stores the result in the view model's
 * state as Success. It then passes that state, along with the view model's query holder, down to
 * the screen. The screen shows a spinner for Loading or Error and the list for Success. The list
 * filters species by name against the query and reports the tapped species through onItemClick.
 */
package com.velnevel.fishhunter.feature.fishspecies

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.utils.getDrawableFromAsset
import com.velnevel.fishhunter.feature.speciesdetail.SpeciesDetail
import com.velnevel.fishhunter.fromJson
import com.velnevel.fishhunter.ui.view.HorizontalDivider
import com.velnevel.fishhunter.ui.view.SonarListItem
import com.velnevel.fishhunter.ui.view.SonarSearchBar
import com.google.accompanist.drawablepainter.rememberDrawablePainter

/**
 * Asset file name, opened relative to the app's assets folder through the context's AssetManager.
 */
private const val SPECIES_DATA_JSON = "species_data.json"

@Composable
fun FishSpeciesRoute(
    viewModel: FishSpeciesViewModel = hiltViewModel(),
    onItemClick: (SpeciesDetail) -> Unit,
    onBackPressed: () -> Unit,
) {
    // The context is read here during composition, because LocalContext cannot be read inside the
    // coroutine that LaunchedEffect starts.
    val context = LocalContext.current
    // The species list is bundled as a JSON asset and loaded once.
    LaunchedEffect(key1 = Unit, block = {
        val json = context.assets.open(SPECIES_DATA_JSON).bufferedReader().use {
            it.readText()
        }
        val jsonFormat = json.fromJson(Array<SpeciesDetail>::class.java).asList()

        viewModel.state = FishSpeciesViewState.Success(jsonFormat)
    })

    // queryText is passed as the MutableState object, not as its current value. This lets the
    // search bar write into it and lets the filter read it.
    FishSpeciesScreen(
        state = viewModel.state,
        queryText = viewModel.queryText,
        onItemClick = onItemClick,
        onBackPressed = onBackPressed
    )
}

@Composable
private fun FishSpeciesScreen(
    state: FishSpeciesViewState,
    queryText: MutableState<String>,
    onItemClick: (SpeciesDetail) -> Unit,
    onBackPressed: () -> Unit,
) {
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        scaffoldState = rememberScaffoldState(),
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(R.string.species)) },
                navigationIcon = {
                    IconButton(
                        onClick = onBackPressed
                    ) {
                        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                backgroundColor = MaterialTheme.colors.primary,
                contentColor = Color.White,
                elevation = 10.dp
            )
        },
        content = { paddingValues ->
            if (state == FishSpeciesViewState.Error || state == FishSpeciesViewState.Loading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else if (state is FishSpeciesViewState.Success) {
                SuccessContent(
                    contentPadding = paddingValues,
                    speciesList = state.speciesList,
                    queryText = queryText,
                    onItemClick = onItemClick
                )
            }
        }
    )
}

@Composable
private fun SuccessContent(
    contentPadding: PaddingValues,
    speciesList: List<SpeciesDetail>,
    queryText: MutableState<String>,
    onItemClick: (SpeciesDetail) -> Unit
) {
    // remember is keyed on the queryText holder. derivedStateOf recomputes the list whenever
    // queryText.value changes, because that value is read inside it. Example: the query "tro"
    // keeps both "Brown Trout" and "TROUT", since the match ignores case. An empty query returns
    // speciesList itself without filtering.
    val filteredList by remember(queryText) {
        derivedStateOf {
            if (queryText.value.isNotEmpty()) {
                speciesList.filter { it.name.contains(queryText.value, ignoreCase = true) }
            } else speciesList
        }
    }

    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The second argument writes each edit into queryText, which makes filteredList recompute
        // and the LazyColumn refresh.
        SonarSearchBar(null, { queryText.value = it }, textState = queryText)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = rememberLazyListState(),
            contentPadding = contentPadding
        ) {
            // Items are addressed by position, so every filteredList[index] read in this row
            // refers to the currently filtered list, not the full species list.
            items(filteredList.size) { index ->
                SonarListItem(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    text = filteredList[index].name,
                    onClick = { onItemClick(filteredList[index]) },
                    startIcon = {
                        val drawable =
                            context.getDrawableFromAsset(filteredList[index].thumbnailUrl)
                        val painter =
                            drawable?.let { rememberDrawablePainter(it) }
                                ?: painterResource(id = R.drawable.no_species_image)
                        Image(
                            painter = painter,
                            contentDescription = null,
                            modifier = Modifier.fillMaxHeight().width(100.dp),
                            contentScale = ContentScale.FillWidth
                        )
                    },
                )
                // Dividers go only between rows. With three items, indices 0 and 1 get a divider
                // after them, and index 2, the lastIndex, does not.
                if (index != filteredList.lastIndex) HorizontalDivider()
            }
        }
    }
}
