package com.velnevel.fishhunter

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.velnevel.fishhunter.ui.theme.FishHunterSonarTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * Host of the Compose screens: the root navigation graph in the app theme.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            FishHunterSonarTheme {
                FishHunterRootNavGraph()
            }
        }
    }
}
