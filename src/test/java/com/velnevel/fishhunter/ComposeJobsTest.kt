package com.velnevel.fishhunter

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Compose part (jobs.md issue 9): MainActivity hosts FishHunterRootNavGraph; its tabs and the units screen open. */
@RunWith(RobolectricTestRunner::class)
class ComposeJobsTest {
    val compose = createAndroidComposeRule<MainActivity>()

    /** As AppTestBase, around the rule that starts MainActivity: the device's providers first, Koin stopped after. */
    @get:Rule
    val chain: RuleChain = startedAsTheApp(compose)

    @Test
    fun tabsAndEditUnitOpen() {
        // The sonar list tab opens first, under its once-a-session welcome modal.
        compose.onNodeWithText("Okay").performClick()
        compose.onNodeWithText("Okay").assertDoesNotExist()
        compose.onNodeWithText(compose.activity.getString(R.string.tab_item_mappingHistory)).performClick()
        compose.onNodeWithText(compose.activity.getString(R.string.mapping_history_button_show_on_map)).assertExists()
        compose.onNodeWithText(compose.activity.getString(R.string.tab_item_setting)).performClick()
        compose.onNodeWithText(compose.activity.getString(R.string.settings_item_units)).performClick()
        compose.onNodeWithText("Metric").assertExists()
        compose.onNodeWithText("Imperial").assertExists()
    }
}
