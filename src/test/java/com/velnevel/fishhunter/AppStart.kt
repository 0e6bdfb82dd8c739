package com.velnevel.fishhunter

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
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
 * The app's start (README: ./start.sh): the launchers from the manifest, through the manifest's Application, and
 * each screen they go on to, as the app itself starts them: SplashActivity's walk, then MainActivity's. Writes a PNG
 * of each screen and its visible texts to target/start (or -Dstart.out=DIR).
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
        // The second launcher entry, in the same process: MainActivity, the Compose part's host. Its sonar list opens
        // under the once-a-session welcome modal (a dialog window of its own); the user taps Okay.
        val app = activity.application
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val entry = app.packageManager.queryIntentActivities(launcher, 0).single { it.activityInfo.name == MainActivity::class.java.name }
        val before = WindowManagerGlobal.getInstance().windowViews.toSet()
        val main = Robolectric.buildActivity(MainActivity::class.java, launcher.setClassName(app.packageName, entry.activityInfo.name)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val modal = WindowManagerGlobal.getInstance().windowViews.filter { it !in before && it != main.window.decorView }
        show(main, *modal.toTypedArray())
        modal.flatMap(::composeRoots).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
            .first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Okay" } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        show(main)
        stopKoin()
    }

    /** Writes the screen, with the [windows] shown over it, as a PNG and prints its visible texts. */
    private fun show(activity: Activity, vararg windows: View) {
        val name = "%02d-%s".format(++shots, activity.javaClass.simpleName)
        println("screen $name: ${writeScreen(activity.window.decorView, out, name, *windows).joinToString(" | ")}")
    }

    private fun composeRoots(v: View): List<ViewRootForTest> =
        if (v is ViewRootForTest) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } }.orEmpty()
}
