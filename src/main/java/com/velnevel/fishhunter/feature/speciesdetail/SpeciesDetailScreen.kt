/*
 * Renders a species detail screen with a top bar holding a title and a back button, and a body
 * chosen from a view state. The route composable wraps an already loaded SpeciesDetail in a
 * Success state and passes it to the screen, so that path goes straight to content. For Success, a
 * scrolling column shows the name, then an image loaded by Coil. Below that comes a second image
 * from a packaged asset or a fallback drawable, followed by three labelled text sections for bait,
 * habitat and water type.
 */
package com.velnevel.fishhunter.feature.speciesdetail

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.utils.getDrawableFromAsset
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.VerticalSpacer
import com.google.accompanist.drawablepainter.rememberDrawablePainter

/**
 * Navigation entry point. The detail arrives fully built from the caller, and the screen is drawn
 * directly from it.
 */
@Composable
fun SpeciesDetailRoute(
    detail: SpeciesDetail,
    onBackPressed: () -> Unit,
    model: SpeciesDetailViewModel = hiltViewModel()
) {
    // Wrapping the detail in Success here means the Loading and Error branches of
    // SpeciesDetailScreen are not reached from this route.
    SpeciesDetailScreen(SpeciesDetailViewState.Success(detail), onBackPressed)
}

@Composable
fun SpeciesDetailScreen(
    state: SpeciesDetailViewState,
    onBackPressed: () -> Unit
) {
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    SpeciesDetailTitle()
                },
                navigationIcon = {
                    IconButton(onClick = onBackPressed) {
                        // The button only forwards clicks to onBackPressed, so what going back
                        // does is decided by the caller.
                        SpeciesDetailBackIcon()
                    }
                },
                backgroundColor = MaterialTheme.colors.primary,
                contentColor = Color.White,
                elevation = 10.dp
            )
        }
    ) { paddingValues ->
        if (state ==SpeciesDetailViewState.Error || state == SpeciesDetailViewState.Loading) {
            // Reached for both Error and Loading, which render the same centred progress
            // indicator. A state that is none of Error, Loading or Success leaves the body blank.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else if (state is SpeciesDetailViewState.Success) {
            SuccessContent(state.speciesDetail)
        }
    }
}

@Composable
private fun SuccessContent(detail: SpeciesDetail) {
    val context = LocalContext.current
    // Padding is applied before verticalScroll, so the two-unit margin stays fixed around the
    // scrolling area instead of scrolling with the content.
    Column(
        modifier =
        Modifier
            .fillMaxSize()
            .padding(Spacings.two)
            .verticalScroll(rememberScrollState())
    ) {
        Text(
            text = detail.name,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = textStyles.subtitle1,
        )

        VerticalSpacer(Spacings.one)

        // Coil loads imageUrl asynchronously. No placeholder or error painter is passed, so
        // nothing is drawn here while loading or if the load fails.
        AsyncImage(
            model = detail.imageUrl,
            contentDescription = null,
            modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacings.one),
            contentScale = ContentScale.FillWidth
        )

        // The same imageUrl is also looked up as an asset name. If getDrawableFromAsset returns
        // null, the bundled no_species_image drawable is used, so this Image always has a painter.
        val painter = context.getDrawableFromAsset(name = detail.imageUrl)?.let {
            rememberDrawablePainter(it)
        } ?: painterResource(R.drawable.no_species_image)

        Image(
            painter = painter,
            contentDescription = null,
            modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacings.one),
            contentScale = ContentScale.FillWidth
        )

        VerticalSpacer(Spacings.one)

        // Each of the three sections follows the same pattern: a subtitle2 label, a half-unit gap,
        // then the value indented by one unit. A two-unit gap separates one section from the next
        // label.
        Text(
            text = stringResource(R.string.species_detail_bait_label),
            style = textStyles.subtitle2
        )
        VerticalSpacer(Spacings.half)
        Text(
            text = detail.bait,
            modifier = Modifier.padding(horizontal = Spacings.one)
        )

        VerticalSpacer(Spacings.two)

        Text(
            text = stringResource(R.string.species_detail_habitat_label),
            style = textStyles.subtitle2
        )
        VerticalSpacer(Spacings.half)
        Text(
            text = detail.habitat,
            modifier = Modifier.padding(horizontal = Spacings.one)
        )

        VerticalSpacer(Spacings.two)

        Text(
            text = stringResource(R.string.species_detail_water_type_label),
            style = textStyles.subtitle2
        )
        VerticalSpacer(Spacings.half)
        // The last section has no trailing spacer, so the column's own padding provides the bottom
        // margin.
        Text(
            text = detail.waterType,
            modifier = Modifier.padding(horizontal = Spacings.one)
        )
    }
}
