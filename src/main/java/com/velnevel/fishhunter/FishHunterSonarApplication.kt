package com.velnevel.fishhunter

import com.velnevel.fishhunter.v2.FishHunterApplication
import dagger.hilt.android.HiltAndroidApp

/**
 * The app's one Application: the Koin set-up of [FishHunterApplication] for the v2 screens, and Hilt for the
 * Compose part (MainActivity and its ViewModels). No Hilt Gradle plugin here, so the base class is named in the
 * annotation and the generated Hilt_ class is extended directly.
 */
@HiltAndroidApp(FishHunterApplication::class)
class FishHunterSonarApplication : Hilt_FishHunterSonarApplication() {
    companion object {
        /** The sonar list shows its welcome modal once per process. */
        var shouldShowWelcomeModalPerSession = true
    }
}
