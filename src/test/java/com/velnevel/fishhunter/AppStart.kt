package com.velnevel.fishhunter

import android.app.Activity
import com.velnevel.fishhunter.v2.features.splash.view.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import java.io.File
import java.time.Duration

/**
 * The app's start (README: ./start.sh): the launcher from the manifest, through the manifest's Application, and
 * each screen it goes on to, as the app itself starts them. Writes a PNG of each screen and its visible texts to
 * target/start (or -Dstart.out=DIR).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    private val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
    private var shots = 0

    @Test
    fun start() {
        PlayServicesOnDevice.startProviders()
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        show(activity)
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val next = shadowOf(activity).nextStartedActivity ?: return@repeat
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
                .setup().get()
            show(activity)
        }
        stopKoin()
    }

    /** Writes the screen as a PNG and prints its visible texts. */
    private fun show(activity: Activity) {
        val name = "%02d-%s".format(++shots, activity.javaClass.simpleName)
        println("screen $name: ${writeScreen(activity.window.decorView, out, name).joinToString(" | ")}")
    }
}
