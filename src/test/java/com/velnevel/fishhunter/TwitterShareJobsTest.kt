/*
 * Robolectric tests of sharing a catch picture to Twitter, with twitter4j pointed by system
 * properties at the server named in fishhunter.server. Each test builds screens by hand from the
 * intents the previous screen started: PictureActivity's share sheet, TweetActivity,
 * LoginToTwitterActivity, then a browser intent. atTwitter fetches the page that intent names over
 * HTTP and answers it with a form post. The Location of the 302 reply becomes the callback intent,
 * which is handed back to the login screen through newIntent. ShadowToast holds the latest toast
 * of the whole test, so it is reset between the two shares.
 */
package com.velnevel.fishhunter

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.velnevel.fishhunter.utils.NewCommonFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** A catch shared to Twitter: share sheet → TweetActivity → LoginToTwitterActivity → Twitter's page (the stand-in) → tweet. */
class TwitterShareJobsTest : AppTestBase() {
    /**
     * JUnit makes a new instance for each test, so each test gets its own stamp for account, file
     * and screen names.
     */
    private val stamp = System.nanoTime().toString(36)
    private val app get() = RuntimeEnvironment.getApplication()

    /** twitter4j takes its endpoints from twitter4j.* system properties: the stand-in's origin. */
    @Before
    fun pointTwitterAtTheStandIn() {
        val origin = System.getProperty("fishhunter.server")
        mapOf("oauth.requestTokenURL" to "/oauth/request_token", "oauth.authenticationURL" to "/oauth/authenticate",
            "oauth.accessTokenURL" to "/oauth/access_token", "restBaseURL" to "/1.1/").forEach { (key, path) -> System.setProperty("twitter4j.$key", origin + path) }
    }

    @Test
    fun tweetACatchPictureAfterAllowingTheAppAtTwitterThenTweetAgainWithoutLogin() {
        // All three childForResult blocks get the picture controller as the caller and work on the
        // TweetActivity controller it hands them.
        val picture = catchPicture()
        childForResult<TweetActivity>(openTweetScreen(picture)) { tweet ->
            val login = pressTweetAndSignIn(tweet)
            val callback = atTwitter(login, "angler_$stamp")
            // This proves the callback address reaches LoginToTwitterActivity through its declared
            // intent filters, not only by being delivered to it directly.
            assertEquals(LoginToTwitterActivity::class.java.name, app.packageManager.resolveActivity(callback, 0)?.activityInfo?.name)
            // newIntent acts as the browser's redirect back into the login screen, which is
            // already running.
            login.newIntent(callback)
            assertTrue("the login screen closes once Twitter's token is had", idleUntil { login.get().isFinishing })
            // The login screen is torn down by hand before the tweet screen resumes, as the system
            // would do once it finishes.
            login.pause().stop().destroy()
            tweet.resume()
            // A Twitter token is now held, so this tap posts. The success toast is checked after
            // the block returns.
            touchShown(tweet.get().findViewById(R.id.tweetImageView))
        }
        assertEquals(app.getString(R.string.your_tweet_was_successfully_posted), ShadowToast.getTextOfLatestToast())
        // After the reset, the next assertion can only pass on a toast from the second tweet.
        ShadowToast.reset()
        childForResult<TweetActivity>(openTweetScreen(picture)) { tweet ->
            shadowOf(tweet.get()).clearNextStartedActivities()
            touchShown(tweet.get().findViewById(R.id.tweetImageView))
            assertEquals("no new login", null, shadowOf(tweet.get()).nextStartedActivity)
        }
        assertEquals(app.getString(R.string.your_tweet_was_successfully_posted), ShadowToast.getTextOfLatestToast())
    }

    /** The app's process died while the user was at Twitter: the login screen comes back, gets the callback, shows the error. */
    @Test
    fun callbackAfterTheProcessDiedShowsTheError() {
        // A first login screen built without an intent; its login button starts the browser that
        // atTwitter reads.
        val first = Robolectric.buildActivity(LoginToTwitterActivity::class.java).setup()
        touchShown(first.get().findViewById(R.id.loginImageView))
        val callback = atTwitter(first, "gone_$stamp")
        first.pause().stop().destroy()
        // These static fields are nulled by reflection to act as a process death. Whatever the
        // first screen kept in them is lost, while the callback intent survives.
        for (died in listOf("twitter", "twitterRequestToken")) LoginToTwitterActivity::class.java.getDeclaredField(died).apply { isAccessible = true }.set(null, null)
        // A fresh login screen is created as after a relaunch and then receives the callback.
        val login = Robolectric.buildActivity(LoginToTwitterActivity::class.java).setup().newIntent(callback)
        assertTrue(idleUntil { shownTexts(login.get()).contains(app.getString(R.string.an_error_occurred_while_trying_to_authenticate_with_twitter)) })
    }

    @Test
    fun cancellingAtTwitterLeavesTheAppSignedOutOfTwitter() {
        childForResult<TweetActivity>(openTweetScreen(catchPicture())) { tweet ->
            val login = pressTweetAndSignIn(tweet)
            // A null screenName makes atTwitter send cancel=1, so the callback carries no
            // approval.
            login.newIntent(atTwitter(login, null))
            // With a limit of 2, idleUntil must not see the screen finish, because after a cancel
            // the login screen stays open.
            assertFalse(idleUntil(2) { login.get().isFinishing })
            // The user leaves with Back. No token was stored, so the next tweet tap must ask for a
            // login again.
            login.get().onBackPressed()
            login.pause().stop().destroy()
            tweet.resume()
            touchShown(tweet.get().findViewById(R.id.tweetImageView))
            assertEquals("asked to log in again", LoginToTwitterActivity::class.java.name, shadowOf(tweet.get()).nextStartedActivity.component!!.className)
            // Cancel closes the tweet screen without posting; the toast check after the block
            // confirms that nothing was posted.
            touchShown(tweet.get().findViewById(R.id.cancelImageView))
        }
        assertFalse(ShadowToast.showedToast(app.getString(R.string.your_tweet_was_successfully_posted)))
    }

    /** A logged-in user's catch picture (already in the app's picture store) on the picture screen. */
    private fun catchPicture(): ActivityController<PictureActivity> {
        // The logged-in user's useridx goes into the USER_IDX extra as a string.
        val me = loginAs("tweeter$stamp@test.example")
        val name = "img_$stamp.jpg"
        // An 80x60 bitmap is saved as img_<stamp>.jpg in the app's picture store; the IMAGE_NAME
        // extra names it by file name alone.
        NewCommonFunctions.writeFile(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888), File(NewCommonFunctions.getFishHunterImageStoreDir(app), name))
        val intent = Intent(app, PictureActivity::class.java).putExtra("IMAGE_NAME", name).putExtra("USER_IDX", me.useridx.toString()).putExtra("IMAGE_MODE", 1)
        return Robolectric.buildActivity(PictureActivity::class.java, intent).setup()
    }

    /** The user opens the share sheet of [picture] and picks Twitter. */
    private fun openTweetScreen(picture: ActivityController<PictureActivity>): ActivityController<PictureActivity> {
        touchShown(picture.get().findViewById(R.id.shareButtonImageView))
        touchShown(picture.get().findViewById(R.id.shareFragmentTwitterButtonImageView))
        return picture
    }

    /** Tweet while signed out of Twitter: the login screen opens, the user presses its login and the browser opens. */
    private fun pressTweetAndSignIn(tweet: ActivityController<TweetActivity>): ActivityController<LoginToTwitterActivity> {
        // Cleared first, so the next started activity is the one this tap starts.
        shadowOf(tweet.get()).clearNextStartedActivities()
        touchShown(tweet.get().findViewById(R.id.tweetImageView))
        val started = shadowOf(tweet.get()).nextStartedActivity
        assertEquals(LoginToTwitterActivity::class.java.name, started.component!!.className)
        // Paused as the system would pause it when the login screen comes on top.
        tweet.pause()
        val login = Robolectric.buildActivity(LoginToTwitterActivity::class.java, started).setup()
        touchShown(login.get().findViewById(R.id.loginImageView))
        return login
    }

    /**
     * The browser [login] opened shows Twitter's page; the user signs in as [screenName] and allows the app (null: cancels).
     * Returns the intent the browser then sends for the address the page redirects to.
     */
    private fun atTwitter(login: ActivityController<LoginToTwitterActivity>, screenName: String?): Intent {
        var browser: Intent? = null
        // Waits until the login screen has started an activity and keeps that intent as the
        // browser's. Its data is the page address, with oauth_token in its query.
        assertTrue("the browser opens", idleUntil { shadowOf(login.get()).nextStartedActivity?.also { browser = it } != null })
        val page = URL(browser!!.dataString)
        // The page must load with a GET before it is answered.
        assertEquals(200, (page.openConnection() as HttpURLConnection).responseCode)
        // URL(page, page.path) drops the query, so the form posts to the same path and carries the
        // token in its body instead.
        val answer = URL(page, page.path).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 and its Location header, the callback address,
        // can be read.
        answer.instanceFollowRedirects = false
        answer.doOutput = true
        // For angler_x the body is oauth_token=<token>&screen_name=angler_x&allow=1; for null it
        // is oauth_token=<token>&cancel=1.
        val choice = if (screenName != null) "screen_name=$screenName&allow=1" else "cancel=1"
        answer.outputStream.use { it.write("oauth_token=${Uri.parse(page.toString()).getQueryParameter("oauth_token")}&$choice".toByteArray()) }
        assertEquals(302, answer.responseCode)
        // ACTION_VIEW with CATEGORY_BROWSABLE is how a browser opens a link, so only activities
        // declared browsable for this address resolve it.
        return Intent(Intent.ACTION_VIEW, Uri.parse(answer.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE)
    }
}
