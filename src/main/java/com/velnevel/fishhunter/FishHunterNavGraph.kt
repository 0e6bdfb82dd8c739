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
import com.google.gson.Gson

/**
 * Route of the outer graph that holds the tabbed main screen and every full-screen destination.
 */
private const val ROOT_ROUTE = "root"

/**
 * Serializes with default Gson settings; a new Gson instance is built on every call.
 */
fun <A> A.toJson(): String = Gson().toJson(this)

/**
 * Only the raw Class is passed, so Gson fills in fields from that class alone.
 */
fun <A> String.fromJson(type: Class<A>): A = Gson().fromJson(this, type)

@Composable
fun FishHunterRootNavGraph(
    navController: NavHostController = rememberNavController()
) {
    // Detail screens are siblings of MAIN in this graph, so popBackStack from any of them returns
    // to the tabbed main screen.
    NavHost(
        navController = navController,
        startDestination = Screen.MAIN.route,
        route = ROOT_ROUTE
    ) {
        composable(route = Screen.MAIN.route) {
            // The root controller is handed down so tab content can open destinations of this
            // outer graph above the bottom bar.
            MainScreen(externalNavController = navController)
        }
        composable(route = Screen.WEBVIEW.route) {
            WebViewScreen(navigationIconAction = { navController.popBackStack() })
        }
        composable(route = Screen.GETHELP.route) {
            GetHelpScreen(navigationIconAction = { navController.popBackStack() })
        }
        composable(route = Screen.EDITUNIT.route) {
            EditUnitScreen(navigationIconAction = { navController.popBackStack() })
        }
        composable(route = Screen.FISHSPECIES.route) {
            FishSpeciesScreen(navigationIconAction = { navController.popBackStack() })
        }
        composable(route = Screen.SPECIESDETAIL.route) {
            SpeciesDetailScreen(navigationIconAction = { navController.popBackStack() })
        }
        composable(route = Screen.ADDSONAR.route) {
            AddSonarScreen(navigationIconAction = { navController.popBackStack() })
        }
        // Each argument name must match a placeholder in the route string, and its value must
        // parse as an Int.
        composable(
            route = Screen.SONARDETAIL.route,
            arguments = listOf(navArgument("index") { type = NavType.IntType })
        ) {
            SonarDetailScreen(navigationIconAction = { navController.popBackStack() })
        }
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
        // Same two Int arguments as MAPPINGHISTORYMAP below; keep both lists in step with their
        // routes.
        composable(
            route = Screen.MAPPINGHISTORY.route,
            arguments = listOf(
                navArgument("sonartype") { type = NavType.IntType },
                navArgument("type") { type = NavType.IntType }
            )
        ) {
            MappingHistoryScreen(navigationIconAction = { navController.popBackStack() })
        }
        composable(
            route = Screen.MAPPINGHISTORYMAP.route,
            arguments = listOf(
                navArgument("sonartype") { type = NavType.IntType },
                navArgument("type") { type = NavType.IntType }
            )
        ) {
            MappingHistoryMapScreen(navigationIconAction = { navController.popBackStack() })
        }
    }

    // for notification
    NotificationHandler()
}

@Composable
fun FishHunterMainNavGraph(
    navControllerRoot: NavHostController
) {
    // Tabs get their own controller, so their back stack is separate from the root one.
    val navControllerMain = rememberNavController()
    Scaffold(
        bottomBar = {
            BottomNavigationBar(navControllerMain)
        }
    ) { innerPadding ->
        val privacyPolicyTitle = stringResource(R.string.privacy_policy_title)
        // Titles are resolved here because the NavGraphBuilder lambda given to NavHost is not
        // composable and cannot call stringResource.
        val fishhunterManualTitle = stringResource(R.string.fishhunter_manual_title)
        val fishhunterShopTitle = stringResource(R.string.fishhunter_shop_title)

        // The scaffold padding keeps tab content clear of the bottom bar.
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

@Composable
private fun BottomNavigationBar(navControllerMain: NavHostController) {
    BottomNavigation(
        backgroundColor = MaterialTheme.colors.primary,
        elevation = 1.dp
    ) {
        // Observed as state so the selected tab updates after every navigation.
        val navBackStackEntry by navControllerMain.currentBackStackEntryAsState()
        val currentDestination = navBackStackEntry?.destination

        // List order sets the left-to-right order of tabs.
        items.forEach { screen ->
            val isSelected =
                currentDestination?.hierarchy?.any { it.route == screen.route } == true
            BottomNavigationItem(
                icon = {
                    when (screen) {
                        MainScreen.SONAR -> {
                            // No description, since the label beside it carries the text.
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
