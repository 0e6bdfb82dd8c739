/*
 * Hosts the help section as a nested graph inside a scaffold with a back-arrow app bar. An inner
 * animated controller moves between the FAQ check screen, which is the start route, and the help
 * submission screen. The outer navHostController that is passed in handles leaving the section and
 * opening the FAQ web page. The back arrow tries the inner back stack first and pops the outer one
 * only when the inner pop reports false. Slide transitions are set only for moves between the two
 * inner routes; every other move gets null, which falls back to the host's default.
 */
package com.velnevel.fishhunter.feature.gethelp

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.TopAppBar
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.composable
import com.google.accompanist.navigation.animation.rememberAnimatedNavController

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.utils.popSlideIntoTransition
import com.velnevel.fishhunter.core.utils.popSlideOutTransition
import com.velnevel.fishhunter.core.utils.slideIntoTransition
import com.velnevel.fishhunter.core.utils.slideOutTransition
import com.velnevel.fishhunter.feature.gethelp.checkfaq.CheckFaqRoute
import com.velnevel.fishhunter.feature.gethelp.submithelp.SubmitHelpRoute
import com.velnevel.fishhunter.feature.webview.WebViewDestination

@OptIn(ExperimentalAnimationApi::class)
@Composable
fun GetHelpNavGraph(
    navHostController: NavHostController
) {
    // Kept separate from the outer controller, so its back stack holds only help screens; it is
    // remembered across recompositions.
    val getHelpNavController = rememberAnimatedNavController()

    // Resolved here in composable scope because the navigateToFaq lambda runs as a plain callback,
    // where stringResource cannot be called.
    val faqTitle = stringResource(id = R.string.fishhunter_faq_title)

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        scaffoldState = rememberScaffoldState(),
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(
                        onClick = {
                            // Pop the inner help graph first; leave the help section when it is empty
                            when(!getHelpNavController.popBackStack()) {
                                // Runs only when the inner pop returns false. For example, on
                                // SUBMITHELP the inner pop returns to CHECKFAQ and reports true,
                                // so the outer graph stays put.
                                true -> navHostController.popBackStack()
                                false -> Unit
                            }
                        }
                    ) {
                        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                backgroundColor = MaterialTheme.colors.primary,
                contentColor = Color.White,
                elevation = 10.dp
            )
        },
    ) {
        // Padding from the scaffold keeps the inner screens below the top bar.
        AnimatedNavHost(
            modifier = Modifier.padding(it),
            navController = getHelpNavController,
            startDestination = GetHelpScreen.CHECKFAQ.route
        ) {
                 // CHECKFAQ animates only when leaving for SUBMITHELP or coming back from it.
                 composable(
                     route = GetHelpScreen.CHECKFAQ.route,
                     exitTransition = {
                         if(targetState.destination.route == GetHelpScreen.SUBMITHELP.route) slideOutTransition() else null
                     },
                     popEnterTransition = {
                         if(initialState.destination.route == GetHelpScreen.SUBMITHELP.route) popSlideIntoTransition() else null
                     }
                 ) {
                     // The FAQ page opens on the outer controller, so it stacks above the whole
                     // help graph. onBackPressed also pops the outer controller directly and skips
                     // the inner stack.
                     CheckFaqRoute (
                         navigateToFaq = {
                             navHostController.navigate(
                                 route = WebViewDestination.createNavigationRoute(faqTitle, "https://www.lowrance.com/help-and-support/?stPage=guideListPage-1")
                             )
                         },
                         navigateToSubmitHelp = { getHelpNavController.navigate(GetHelpScreen.SUBMITHELP.route) },
                         onBackPressed = { navHostController.popBackStack() }
                     )
                 }
                 // All four transitions are keyed on CHECKFAQ, so both forward and back moves
                 // between the two screens slide.
                 composable(
                     route = GetHelpScreen.SUBMITHELP.route,
                     enterTransition = { if(initialState.destination.route == GetHelpScreen.CHECKFAQ.route) slideIntoTransition() else null },
                     exitTransition = { if(targetState.destination.route == GetHelpScreen.CHECKFAQ.route) slideOutTransition() else null},
                     popEnterTransition = { if(initialState.destination.route == GetHelpScreen.CHECKFAQ.route) popSlideIntoTransition() else null},
                     popExitTransition = { if(targetState.destination.route == GetHelpScreen.CHECKFAQ.route) popSlideOutTransition() else null}
                 ){
                     // Finishing a submission pops the outer controller, leaving the help section
                     // instead of returning to CHECKFAQ.
                     SubmitHelpRoute(
                         onFinishSubmission = { navHostController.popBackStack() }
                     )
                 }
        }
    }
}
