package com.velnevel.fishhunter

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.velnevel.fishhunter.v2.features.help.view.HelpFaqActivity
import com.velnevel.fishhunter.v2.features.help.view.HelpIssueActivity
import com.velnevel.fishhunter.v2.features.signup.view.SignUpActivity
import com.velnevel.fishhunter.v2.features.splash.view.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import com.velnevel.fishhunter.v2.features.web.view.WebActivity as WebActivityV2

class HelpJobsTest : AppTestBase() {
    private val stamp = System.nanoTime().toString(36)

    /** Drawer Help → "did the FAQ help?": the FAQ link opens the FAQ page; Yes closes the help screen. */
    @Test
    fun faqFromDrawer() {
        val faq = helpScreen("faq$stamp")
        tapShown(form(faq.get()).getChildAt(0))
        val page = Robolectric.buildActivity(WebActivityV2::class.java, shadowOf(faq.get()).nextStartedActivity).setup().get()
        assertTrue(shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl.contains("help-and-support"))
        tapShown(form(faq.get()).getChildAt(2)) // Yes
        assertTrue(faq.get().isFinishing)
    }

    /** FAQ didn't help → issue form: issue, sonar model, details → sent → success; OK closes the form and the FAQ. */
    @Test
    fun helpTicketIsSent() {
        val faq = helpScreen("ticket$stamp")
        tapShown(form(faq.get()).getChildAt(3)) // No
        childForResult<HelpIssueActivity>(faq) { issue ->
            val form = form(issue.get()).getChildAt(0) as ViewGroup
            tapShown(form.getChildAt(3)) // Send with nothing chosen
            assertEquals(issue.get().getString(R.string.you_must_select_an_issue), message())
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            tapShown(form.getChildAt(0))
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
            tapShown(form.getChildAt(1))
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // data binding shows the choices on the next frame
            assertEquals(issue.get().resources.getStringArray(R.array.issue_selection_items)[1], (form.getChildAt(0) as TextView).text.toString())
            (form.getChildAt(2) as EditText).setText("The map does not load offline.")
            tapShown(form.getChildAt(3))
            assertTrue(idleUntil { message() == issue.get().getString(R.string.your_issue_has_been_submitted_a_representative_will_get_back_to_you_shortly) })
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        assertTrue(faq.get().isFinishing)
    }

    /** Drawer → the user manual: the bundled PDF is copied out and handed to the device's PDF viewer. */
    @Test
    fun userManualOpensInPdfViewer() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val viewer = ComponentName("org.example.pdf", "org.example.pdf.ViewActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("application/pdf")
        })
        val feed = dashboard("manual$stamp")
        openFromDrawer(feed, R.string.more_menu_fishhunter_manual)
        val manual = Robolectric.buildActivity(WebActivity::class.java, shadowOf(feed).nextStartedActivity).setup().get()
        val view = shadowOf(manual).nextStartedActivity
        assertEquals("application/pdf", view.type)
        assertEquals("com.velnevel.fishhunter", view.data!!.authority)
        val copy = java.io.File(com.velnevel.fishhunter.utils.CommonFunctions.getAssetsCacheDir(app), view.data!!.lastPathSegment!!)
        assertTrue(copy.readBytes().copyOf(4).contentEquals("%PDF".toByteArray()))
        assertTrue(manual.isFinishing)
    }

    /** Terms and conditions, from the drawer and from sign-up: each opens the terms page. */
    @Test
    fun termsFromDrawerAndSignUp() {
        val feed = dashboard("terms$stamp")
        openFromDrawer(feed, R.string.terms_and_conditions)
        val terms = Robolectric.buildActivity(WebActivity::class.java, shadowOf(feed).nextStartedActivity).setup().get()
        assertTrue(shadowOf(terms.findViewById<WebView>(R.id.web_view)).lastLoadedUrl.contains("privacypolicy"))

        val signUp = Robolectric.buildActivity(SignUpActivity::class.java, SignUpActivity.newIntent(feed, null)).setup().get()
        tapShown(signUp.findViewById(R.id.tvTermsConditions))
        val page = Robolectric.buildActivity(WebActivityV2::class.java, shadowOf(signUp).nextStartedActivity).setup().get()
        assertTrue(shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl.contains("privacypolicy"))
    }

    /** Every third start of a logged-in user asks for a rating; 5 stars → thanks → the app's store page. */
    @Test
    fun inAppReviewOnThirdStartLeadsToStore() {
        loginAs("rate$stamp@test.example")
        assertNull(review(launch()))
        assertNull(review(launch()))
        val feed = launch()
        tapShown(stars(review(feed)!!)[4])
        assertTrue(idleUntil { feed.supportFragmentManager.findFragmentByTag("TAG_IN_APP_FRAGMENT")?.view?.findViewById<View>(R.id.btnAction) != null })
        assertEquals(feed.getString(R.string.take_me_to_the_store), feed.findViewById<TextView>(R.id.btnAction).text.toString())
        tapShown(feed.findViewById(R.id.btnAction))
        assertEquals("market://details?id=com.velnevel.fishhunter", shadowOf(feed).nextStartedActivity.dataString)
    }

    /** In-app review rules: a low rating leads to Help, and once answered the prompt does not come back for 183 days. */
    @Test
    fun lowRatingLeadsToHelpAndPromptStopsAfterAnswer() {
        loginAs("low$stamp@test.example")
        launch(); launch()
        val feed = launch()
        tapShown(stars(review(feed)!!)[1])
        assertTrue(idleUntil { feed.supportFragmentManager.findFragmentByTag("TAG_IN_APP_FRAGMENT")?.view?.findViewById<View>(R.id.btnAction) != null })
        tapShown(feed.findViewById(R.id.btnAction))
        assertEquals(HelpFaqActivity::class.java.name, shadowOf(feed).nextStartedActivity.component!!.className)
        repeat(3) { assertNull(review(launch())) }
    }

    // ---- steps ----

    /** A start from the launcher of the app with a logged-in user: Splash → Catches (the dashboard). */
    private fun launch(): CatchesV2Activity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return Robolectric.buildActivity(CatchesV2Activity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    private fun review(feed: CatchesV2Activity) = feed.supportFragmentManager.findFragmentByTag("TAG_IN_APP_FRAGMENT")?.view

    /** The five rating stars of the review prompt, 1 to 5. */
    private fun stars(view: View): List<View> {
        fun walk(v: View): List<View> = if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else listOf(v)
        return walk(view).filterIsInstance<ImageView>()
    }

    private fun dashboard(user: String): CatchesV2Activity {
        loginAs("$user@test.example")
        return Robolectric.buildActivity(CatchesV2Activity::class.java).setup().get()
    }

    /** The help FAQ screen as the drawer's Help opens it. */
    private fun helpScreen(user: String): ActivityController<HelpFaqActivity> {
        val feed = dashboard(user)
        openFromDrawer(feed, R.string.more_menu_help)
        return Robolectric.buildActivity(HelpFaqActivity::class.java, shadowOf(feed).nextStartedActivity).setup()
    }

    /** The root of a data-bound screen's layout (its views have no ids). */
    private fun form(screen: Activity) = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    private fun message(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() }
}
