package com.velnevel.fishhunter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.velnevel.fishhunter.ui.theme.FishHunterSonarTheme
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Compose part: MainActivity hosts FishHunterRootNavGraph; its tabs and the units screen open. */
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

    /** Add sonar → FishHunter Military (Bluetooth) → pairing steps → search: the FishHunter sonar found is listed, a headset not. */
    @Test
    fun addBluetoothSonarListsTheSonarsFound() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true)
        compose.onNodeWithText("Okay").performClick()
        // No screen opens the add-sonar route: the root graph is shown and sent there.
        lateinit var nav: NavHostController
        compose.runOnUiThread { compose.activity.setContent { FishHunterSonarTheme { FishHunterRootNavGraph(rememberNavController().also { nav = it }) } } }
        compose.waitForIdle()
        compose.runOnUiThread { nav.navigate(Screen.ADDSONAR.route) }
        compose.onNodeWithText(compose.activity.getString(R.string.fishhunter_type_military)).performClick()
        compose.onNodeWithText(compose.activity.getString(R.string.pair_instruction_button_next)).performClick()
        compose.onNodeWithText("Available devices").assertExists()
        for ((mac, name) in listOf("00:06:66:12:34:56" to "FishHunter_3456", "40:4E:36:00:00:01" to "Headset")) {
            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).also { shadowOf(it).setName(name) }
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))   // discovery found it
        }
        compose.onNodeWithText("FishHunter_3456").assertExists()
        compose.onNodeWithText("Headset").assertDoesNotExist()
    }
}
