/*
 * Runs the add-sonar flow as its own nested navigation host inside a scaffold with a back arrow,
 * moving from choosing a sonar to pairing instructions to device search. The connectivity type
 * picked on the first screen is kept in saveable state that this graph owns, and the search screen
 * reads it. Screens move forward only through their callbacks, and the top-bar arrow walks the
 * inner back stack before handing control to the root controller.
 */
package com.velnevel.fishhunter.feature.addsonar

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NavigateBefore
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.velnevel.fishhunter.core.utils.popSlideIntoTransition
import com.velnevel.fishhunter.core.utils.popSlideOutTransition
import com.velnevel.fishhunter.core.utils.slideIntoTransition
import com.velnevel.fishhunter.core.utils.slideOutTransition
import com.velnevel.fishhunter.data.SonarConnectivityType
import com.velnevel.fishhunter.feature.addsonar.choosesonar.ChooseSonarRoute
import com.velnevel.fishhunter.feature.addsonar.instruction.PairInstructionRoute
import com.velnevel.fishhunter.feature.addsonar.searchdevice.SearchDeviceRoute
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.composable
import com.google.accompanist.navigation.animation.rememberAnimatedNavController

/**
 * Takes the root controller only so the back arrow can leave the whole flow; each screen inside is
 * driven by the inner controller.
 */
@Composable
fun AddSonarNavGraph(navControllerRoot: NavHostController) {
    // This inner controller has its own back stack, kept apart from the root, so popping it never
    // leaves the flow by itself.
    val navController = rememberAnimatedNavController()
    // Starts as WIFI and is replaced when a sonar is chosen, e.g. a pick overwrites WIFI before
    // INSTRUCTION is opened, and SEARCHDEVICE later reads that value. rememberSaveable keeps the
    // choice across configuration changes, and an enum value can be saved.
    val connectivityTypeState = rememberSaveable { mutableStateOf(SonarConnectivityType.WIFI) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        scaffoldState = rememberScaffoldState(),
        topBar = {
            TopAppBar(
                title = {

                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            // Leave the add-sonar flow once its own back stack is exhausted
                            if (navController.popBackStack().not()) {
                                // Reached only when the inner pop reports that nothing was popped,
                                // so back-press moves up the app's outer graph.
                                navControllerRoot.popBackStack()
                            }
                        }
                    ) {
                        // The "Back" description is what accessibility services announce for the
                        // icon-only button.
                        Icon(
                            imageVector = Icons.Default.NavigateBefore,
                            contentDescription = "Back"
                        )
                    }
                },
                backgroundColor = MaterialTheme.colors.primary,
                contentColor = Color.White,
                elevation = 10.dp
            )
        }
    ) { paddingValues ->
        AnimatedNavHost(
            navController = navController,
            startDestination = AddSonarScreen.CHOOSESONAR.route,
            modifier = Modifier.padding(paddingValues),
        ) {
            // As the start destination, this screen sets only exit and pop-enter transitions, so
            // it keeps the host defaults for entering and pop-exit.
            composable(
                route = AddSonarScreen.CHOOSESONAR.route,
                exitTransition = { slideOutTransition() },
                popEnterTransition = { popSlideIntoTransition() }
            ) { entry ->
                ChooseSonarRoute(
                    onItemClick = {
                        connectivityTypeState.value = it
                        navController.navigate(AddSonarScreen.INSTRUCTION.route)
                    }
                )
            }

            // This route carries no arguments; the connectivity choice travels through the shared
            // state rather than the route.
            composable(
                route = AddSonarScreen.INSTRUCTION.route,
                enterTransition = { slideIntoTransition() },
                exitTransition = { slideOutTransition() },
                popEnterTransition = { popSlideIntoTransition() },
                popExitTransition = { popSlideOutTransition() }
            ) { entry ->
                PairInstructionRoute(
                    onNextButtonClick = {
                        navController.navigate(AddSonarScreen.SEARCHDEVICE.route)
                    }
                )
            }

            // The connectivity type is read again each time this destination recomposes, so it
            // always reflects the most recent choice.
            composable(
                route = AddSonarScreen.SEARCHDEVICE.route,
                enterTransition = { slideIntoTransition() },
                exitTransition = { slideOutTransition() },
                popEnterTransition = { popSlideIntoTransition() },
                popExitTransition = { popSlideOutTransition() }
            ) { entry ->
                SearchDeviceRoute(
                    connectivityType = connectivityTypeState.value
                )
            }
        }
    }
}
