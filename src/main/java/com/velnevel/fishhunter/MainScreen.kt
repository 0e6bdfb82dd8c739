/*
 * Declares the main screen's three tab routes and wires their destinations into a navigation
 * graph. MainScreen hands the caller's root controller to FishHunterMainNavGraph. Each tab
 * destination receives callbacks that navigate on that root controller, not on a tab controller.
 * Routes come from Screen, WebViewDestination or SonarDetailDestination. The web-view titles
 * arrive as already resolved strings, so this graph reads no resources.
 */
package com.velnevel.fishhunter

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.velnevel.fishhunter.core.utils.FISHHUNTER_MANUAL_MAP
import com.velnevel.fishhunter.core.utils.FISHHUNTER_SHOP
import com.velnevel.fishhunter.core.utils.GOOGLE_DRIVE_PDF_EMBED_PREFIX
import com.velnevel.fishhunter.core.utils.LOWRANCE_DOCUMENTS_PREFIX
import com.velnevel.fishhunter.core.utils.TERMS_AND_CONDITIONS_URL
import com.velnevel.fishhunter.feature.setting.SettingRoute
import com.velnevel.fishhunter.feature.sonar.mappinghistory.MappingHistoryRoute
import com.velnevel.fishhunter.feature.sonar.sonardetail.SonarDetailDestination
import com.velnevel.fishhunter.feature.sonar.sonarlist.SonarListRoute
import com.velnevel.fishhunter.feature.webview.WebViewDestination
import java.util.Locale

/**
 * The tabs of the main screen.
 */
sealed class MainScreen(val route: String) {
    /**
     * The "tab_" routes differ from Screen.MAPPINGHISTORY's route, which takes two arguments, so a
     * tab and a root destination never share a route.
     */
    object SONAR : MainScreen("tab_sonar")
    object MAPPINGHISTORY : MainScreen("tab_mappinghistory")
    object SETTING : MainScreen("tab_setting")
}

/**
 * The tabs in bottom-bar order.
 */
internal val items = listOf(MainScreen.SONAR, MainScreen.MAPPINGHISTORY, MainScreen.SETTING)

/**
 * The function shares its name with the sealed class; the controller it takes becomes the root
 * controller of the tab graph.
 */
@Composable
fun MainScreen(externalNavController: NavHostController) {
    FishHunterMainNavGraph(navControllerRoot = externalNavController)
}

/**
 * The tab destinations; everything they open goes on the root controller, above the bottom bar.
 */
fun NavGraphBuilder.mainNavGraph(
    navControllerRoot: NavHostController,
    fishhunterShopTitle: String,
    privacyPolicyTitle: String,
    fishhunterManualTitle: String
) {
    // The shop opens in the web view under the caller's title; the sonar detail route is built
    // from the value the list passes.
    composable(route = MainScreen.SONAR.route) {
        SonarListRoute(
            navigateToSonarShop = {
                navControllerRoot.navigate(WebViewDestination.createNavigationRoute(fishhunterShopTitle, FISHHUNTER_SHOP))
            },
            navigateToSonarDetail = { navControllerRoot.navigate(SonarDetailDestination.createNavigationRoute(it)) }
        )
    }
    composable(route = MainScreen.MAPPINGHISTORY.route) {
        // This is read during composition and may be null, in which case the back callback below
        // does nothing.
        val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
        // Screen.createNavigationRoute encodes each argument, and an enum goes in as its ordinal,
        // so a value at ordinal 2 becomes "2" in the route.
        MappingHistoryRoute(
            onCreateMap = navControllerRoot::navigateToSonarView,
            onShowMapClick = { sonarWifiType, historyType ->
                navControllerRoot.navigate(Screen.MAPPINGHISTORYMAP.createNavigationRoute("sonartype" to sonarWifiType, "type" to historyType))
            },
            onBackPressed = { backDispatcher?.onBackPressed() }
        )
    }
    composable(route = MainScreen.SETTING.route) {
        // The unit, species and help screens use fixed routes with no arguments, while the terms
        // page is a web view titled with privacyPolicyTitle.
        SettingRoute(
            navigateToEditUnit = { navControllerRoot.navigate(Screen.EDITUNIT.route) },
            navigateToTermsCondition = {
                navControllerRoot.navigate(WebViewDestination.createNavigationRoute(privacyPolicyTitle, TERMS_AND_CONDITIONS_URL))
            },
            navigateToFishSpecies = { navControllerRoot.navigate(Screen.FISHSPECIES.route) },
            navigateToUserManual = {
                // The manual in the device language, English when there is none.
                val manual = FISHHUNTER_MANUAL_MAP[Locale.getDefault().language] ?: FISHHUNTER_MANUAL_MAP.getValue("en")
                navControllerRoot.navigate(
                    WebViewDestination.createNavigationRoute(
                        fishhunterManualTitle,
                        GOOGLE_DRIVE_PDF_EMBED_PREFIX + LOWRANCE_DOCUMENTS_PREFIX + manual
                    )
                )
            },
            navigateToGetHelp = { navControllerRoot.navigate(Screen.GETHELP.route) }
        )
    }
}
