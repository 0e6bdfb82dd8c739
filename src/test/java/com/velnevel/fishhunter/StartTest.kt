/*
 * Robolectric tests of app start-up. Two tests build SplashActivity, let the main looper run two
 * seconds of virtual time, then read which activity the splash started from its shadow. Without a
 * login the next screen is LoginActivity, and after loginAs it is CatchesV2Activity. The next
 * screen is then built from that same intent and checked. The third test asks the package manager
 * which activities answer the launcher intent.
 */
package com.velnevel.fishhunter

import android.os.Looper
import android.widget.ImageView
import com.velnevel.fishhunter.v2.features.login.view.LoginActivity
import com.velnevel.fishhunter.v2.features.splash.view.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class StartTest : AppTestBase() {
    @Test
    fun splashWithNobodyLoggedInOpensLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Robolectric's paused main looper runs posted work only when idled, so anything the
        // splash posts within two seconds runs before nextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // Building from the started intent hands the login screen the splash's intent and its
        // extras.
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertNotNull(login.findViewById(R.id.vpPromogallery))
        // The picture can be set after setup, so the check is repeated through idleUntil rather
        // than done once.
        assertTrue("the intro picture is blank", idleUntil { login.findViewById<ImageView>(R.id.ivIntroImage)?.drawable != null })
    }

    @Test
    fun launcherHasTheAppAndTheComposeSonarPartToldApart() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val launcher = android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val entries = app.packageManager.queryIntentActivities(launcher, 0).associate { it.activityInfo.name to it.loadLabel(app.packageManager).toString() }
        // Exactly these two activities must answer ACTION_MAIN with CATEGORY_LAUNCHER in this
        // package; a third launcher entry would fail the set comparison.
        assertEquals(setOf(SplashActivity::class.java.name, MainActivity::class.java.name), entries.keys)
        // The two labels must differ, so the two launcher icons can be told apart by name.
        assertEquals(2, entries.values.toSet().size)
    }

    /** A logged-in user starts the app: the catches dashboard opens, and its Menu button opens the drawer. */
    @Test
    fun splashWithSomeoneLoggedInOpensCatchesWhoseMenuOpensTheDrawer() {
        // A base-36 nanoTime suffix gives a new account name on each run.
        loginAs("starter${System.nanoTime().toString(36)}@test.example")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(CatchesV2Activity::class.java.name, next.component!!.className)
        val catches = Robolectric.buildActivity(CatchesV2Activity::class.java, next).setup().get()
        touchShown(catches.findViewById(R.id.menuButtonImageView))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val screen = catches.window.decorView // draws the frame the drawer slides in on
        // DrawerLayout moves its drawer during draw passes, so one pass is forced onto a bitmap
        // the size of the window before the drawer is checked.
        screen.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.width, screen.height, android.graphics.Bitmap.Config.ARGB_8888)))
        assertTrue(catches.baseV2SideBarDrawerRootLayout.isDrawerVisible(android.view.Gravity.START))
    }
}
