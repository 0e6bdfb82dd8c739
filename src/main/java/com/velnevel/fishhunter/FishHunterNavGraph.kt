/*
 * Wires up two levels of navigation. The root NavHost holds full-screen destinations, and the main
 * screen holds a bottom-bar Scaffold with its own NavHost and controller for the tabs. Root
 * destinations get callbacks that pop the root back stack or move on to another root route.
 * Arguments travel as name-value pairs given to createNavigationRoute. The species detail is
 * encoded as a Gson JSON string on the way out and parsed back on arrival. The main graph is
 * handed the root controller, while the bottom bar drives only the inner controller, so tab
 * switches never touch the root back stack.
 */
package com.velnevel.fishhunter

import androidx.compose.foundation.layout.padding
import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.velnevel.fishhunter.core.compose.NotificationHandler
import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.SonarView
import com.velnevel.fishhunter.data.SonarWifiType
import com.velnevel.fishhunter.feature.addsonar.AddSonarNavGraph
import com.velnevel.fishhunter.feature.fishspecies.FishSpeciesRoute
import com.velnevel.fishhunter.feature.gethelp.GetHelpNavGraph
import com.velnevel.fishhunter.feature.setting.editunit.EditUnitRoute
import com.velnevel.fishhunter.feature.sonar.mappinghistory.MappingHistoryGoogleMapRoute
import com.velnevel.fishhunter.feature.sonar.mappinghistory.MappingHistoryRoute
import com.velnevel.fishhunter.feature.sonar.sonardetail.SonarDetailRoute
import com.velnevel.fishhunter.feature.sonar.sonarview.SonarViewScreen
import com.velnevel.fishhunter.feature.speciesdetail.SpeciesDetail
import com.velnevel.fishhunter.feature.speciesdetail.SpeciesDetailRoute
import com.velnevel.fishhunter.feature.webview.WebViewRoute
import com.google.gson.Gson

/**
 * Route of the root graph itself, separate from its start destination Screen.MAIN.
 */
private const val ROOT_ROUTE = "root"

/**
 * Builds a new Gson on every call and serializes any receiver. The species list uses it to pack
 * the clicked item into the "detail" route argument.
 */
fun <A> A.toJson(): String = Gson().toJson(this)

/**
 * Inverse of toJson, also with a fresh Gson. Gson throws on malformed JSON, so a corrupted
 * "detail" argument fails when the destination is composed.
 */
fun <A> String.fromJson(type: Class<A>): A = Gson().fromJson(this, type)

/**
 * Root host whose default controller is remembered, so it survives recomposition.
 * NotificationHandler is composed beside the NavHost rather than inside a destination, so it stays
 * active whichever screen is shown.
 */
@Composable
fun FishHunterRootNavGraph(
    navController: NavHostController = rememberNavController()
) {
    NavHost(
        navController = navController,
        startDestination = Screen.MAIN.route,
        route = ROOT_ROUTE
    ) {
        // The main screen receives the root controller so its tabs can open root-level
        // destinations.
        composable(route = Screen.MAIN.route) {
            MainScreen(externalNavController = navController)
        }
        // No navArgument list is declared here, so title and url are read as strings, and either
        // may be null if absent.
        composable(route = Screen.WEBVIEW.route) { entry ->
            WebViewRoute(entry.arguments?.getString("title"), entry.arguments?.getString("url"), onBackPressed = { navController.popBackStack() })
        }
        composable(route = Screen.GETHELP.route) {
            GetHelpNavGraph(navController)
        }
        composable(route = Screen.EDITUNIT.route) {
            EditUnitRoute(onBackPressed = { navController.popBackStack() })
        }
        // Clicking a species encodes the item with toJson and passes it as the "detail" argument
        // of the detail route.
        composable(route = Screen.FISHSPECIES.route) {
            FishSpeciesRoute(
                onItemClick = { navController.navigate(Screen.SPECIESDETAIL.createNavigationRoute("detail" to it.toJson())) },
                onBackPressed = { navController.popBackStack() }
            )
        }
        // checkNotNull throws IllegalStateException when "detail" is missing, so this route must
        // only be reached with that argument, as the species list click does.
        composable(route = Screen.SPECIESDETAIL.route) { entry ->
            SpeciesDetailRoute(
                detail = checkNotNull(entry.arguments?.getString("detail")).fromJson(SpeciesDetail::class.java),
                onBackPressed = { navController.popBackStack() }
            )
        }
        composable(route = Screen.ADDSONAR.route) {
            AddSonarNavGraph(navController)
        }
        // index is declared IntType so getInt can read it. The sonar view is opened with a null
        // session name, which starts a new session.
        composable(
            route = Screen.SONARDETAIL.route,
            arguments = listOf(navArgument("index") { type = NavType.IntType })
        ) { entry ->
            SonarDetailRoute(
                index = checkNotNull(entry.arguments).getInt("index"),
                onBackPressed = { navController.popBackStack() },
                onSonarViewClick = { sonarMode, sonarView, sonarWifiType -> navController.navigateToSonarView(sonarMode, sonarView, sonarWifiType, null) },
                onMappingViewClick = { sonarWifiType, historyType ->
                    navController.navigate(Screen.MAPPINGHISTORY.createNavigationRoute("sonartype" to sonarWifiType, "type" to historyType))
                }
            )
        }
        // SonarViewScreen is given only its back action, and the declared arguments stay in this
        // back stack entry.
        composable(
            route = Screen.SONARVIEW.route,
            arguments = listOf(
                navArgument("sonarmode") { type = NavType.IntType },
                navArgument("sonarview") { type = NavType.IntType },
                navArgument("sonartype") { type = NavType.IntType }
            )
        ) {
            SonarViewScreen(navigationIconAction = { navController.popBackStack() })
        }
        // onCreateMap is a reference to navigateToSonarView, so the history screen must supply all
        // four values, including a session name or null.
        composable(
            route = Screen.MAPPINGHISTORY.route,
            arguments = listOf(
                navArgument("sonartype") { type = NavType.IntType },
                navArgument("type") { type = NavType.IntType }
            )
        ) {
            MappingHistoryRoute(
                onCreateMap = navController::navigateToSonarView,
                onShowMapClick = { sonarWifiType, historyType ->
                    navController.navigate(Screen.MAPPINGHISTORYMAP.createNavigationRoute("sonartype" to sonarWifiType, "type" to historyType))
                },
                onBackPressed = { navController.popBackStack() }
            )
        }
        // Takes the same "sonartype" and "type" pair that the history list forwards from
        // onShowMapClick.
        composable(
            route = Screen.MAPPINGHISTORYMAP.route,
            arguments = listOf(
                navArgument("sonartype") { type = NavType.IntType },
                navArgument("type") { type = NavType.IntType }
            )
        ) {
            MappingHistoryGoogleMapRoute(onCreateMap = navController::navigateToSonarView, onBackPressed = { navController.popBackStack() })
        }
    }

    // for notification
    NotificationHandler()
}

/**
 * Opens the sonar view; a null session name starts a new session.
 */
internal fun NavHostController.navigateToSonarView(sonarMode: SonarMode, sonarView: SonarView, sonarWifiType: SonarWifiType, sessionName: String?) {
    // The session name goes into the route as the "sessionname" pair even when it is null.
    navigate(
        Screen.SONARVIEW.createNavigationRoute(
            "sonarmode" to sonarMode, "sonarview" to sonarView, "sonartype" to sonarWifiType, "sessionname" to sessionName
        )
    )
}

/**
 * Tab host whose controller is remembered here, keeping a back stack separate from
 * navControllerRoot.
 */
@Composable
fun FishHunterMainNavGraph(
    navControllerRoot: NavHostController
) {
    val navControllerMain = rememberNavController()
    Scaffold(
        bottomBar = {
            BottomNavigationBar(navControllerMain)
        }
    ) { innerPadding ->
        val privacyPolicyTitle = stringResource(R.string.privacy_policy_title)
        // These titles are resolved in composable scope because the NavHost builder lambda is not
        // composable, so stringResource cannot be called inside mainNavGraph.
        val fishhunterManualTitle = stringResource(R.string.fishhunter_manual_title)
        val fishhunterShopTitle = stringResource(R.string.fishhunter_shop_title)

        // innerPadding keeps tab content clear of the bottom bar. The graph has no route of its
        // own and starts on the sonar tab.
        NavHost(
            navController = navControllerMain,
            route = null,
            startDestination = MainScreen.SONAR.route,
            modifier = Modifier.padding(innerPadding)
        ) {
            mainNavGraph(
                navControllerRoot = navControllerRoot,
                fishhunterShopTitle = fishhunterShopTitle,
                privacyPolicyTitle = privacyPolicyTitle,
                fishhunterManualTitle = fishhunterManualTitle
            )
        }
    }
}

/**
 * Draws one item per entry of items and marks the one matching the inner controller's current
 * destination.
 */
@Composable
private fun BottomNavigationBar(navControllerMain: NavHostController) {
    BottomNavigation(
        backgroundColor = MaterialTheme.colors.primary,
        elevation = 1.dp
    ) {
        // Observing the back stack as state recomposes the bar after every navigation, so the
        // selection follows back presses too.
        val navBackStackEntry by navControllerMain.currentBackStackEntryAsState()
        val currentDestination = navBackStackEntry?.destination

        // A tab counts as selected when the current destination or any parent graph in its
        // hierarchy has the tab's route, so screens nested under a tab keep it highlighted.
        items.forEach { screen ->
            val isSelected =
                currentDestination?.hierarchy?.any { it.route == screen.route } == true
            // On click, the tab navigates through NavigateToStartDestination, which collapses the
            // stack to the start destination and restores the tab's saved state.
            BottomNavigationItem(
                icon = {
                    when (screen) {
                        // The icon does not change with isSelected. Entries other than the three
                        // handled tabs get no icon.
                        MainScreen.SONAR -> {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_sonar_selected),
                                contentDescription = null
                            )
                        }
                        MainScreen.MAPPINGHISTORY -> {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_mapping_history_fill),
                                contentDescription = null
                            )
                        }
                        MainScreen.SETTING -> {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_setting_fill),
                                contentDescription = null
                            )
                        }
                        else -> {}
                    }

                },
                label = {
                    when (screen) {
                        // Entries outside the three handled tabs get an empty label.
                        MainScreen.SONAR -> {
                            Text(stringResource(R.string.tab_item_sonar))
                        }
                        MainScreen.MAPPINGHISTORY -> {
                            Text(stringResource(R.string.tab_item_mappingHistory))
                        }
                        MainScreen.SETTING -> {
                            Text(stringResource(R.string.tab_item_setting))
                        }
                        else -> {}
                    }
                },
                selected = isSelected,
                onClick = {
                    navControllerMain.navigate(screen.route, NavigateToStartDestination(navControllerMain))
                }
            )
        }
    }
}
