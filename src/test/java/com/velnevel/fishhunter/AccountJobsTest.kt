/*
 * Drives the account flows through real activities under Robolectric. Each test builds screens
 * with Robolectric.buildActivity, handing each the intent the previous screen started. It advances
 * the main looper and runs started services through shared helpers such as runStartedServices and
 * childForResult. Then it checks views, dialogs, toasts, preferences and the global
 * AppInstanceData. Names and emails carry the stamp suffix, since all tests share one server. A
 * Facebook login is answered by hand with a token the server issues, and GraphAtTheStandIn sends
 * the SDK's Graph connections to that server.
 */
package com.velnevel.fishhunter

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.v2.features.dashboard.map.view.MainMapActivity
import com.velnevel.fishhunter.v2.features.login.view.EmailLoginActivity
import com.velnevel.fishhunter.v2.features.login.view.LoginActivity
import com.velnevel.fishhunter.v2.features.signup.view.SignUpActivity
import com.velnevel.fishhunter.v2.features.splash.view.SplashActivity
import com.velnevel.fishhunter.v2.features.unsupportedcountry.view.UnsupportedCountryActivity
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class AccountJobsTest : AppTestBase() {
    /**
     * Base 36 of System.nanoTime(); 1000000 would give "lfls". JUnit makes a new instance per
     * test, so each test's accounts get their own suffix and do not collide with accounts other
     * tests created on the shared server.
     */
    private val stamp = System.nanoTime().toString(36)

    /** From the launcher, nobody logged in: Login → Sign up (email) → the app logs the new user straight in → Catches. */
    @Test
    fun signUpFromLoginScreenLogsTheNewUserIn() {
        // setup() runs create, start and resume, so the splash's delayed routing is already
        // scheduled.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Advancing the looper clock by two seconds lets the splash's delayed start run, so the
        // next started activity can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Login is built from the exact intent the splash started, so it sees any extras the
        // splash put there.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(splash.get()).nextStartedActivity).setup()
        signUpOn(login, "New$stamp")
        // Sign-up ends by finishing Login, which returns control to the splash underneath.
        assertTrue(login.get().isFinishing)
        assertEquals("New$stamp", AppInstanceData.myUserInfo.userScreenName)
        // Pausing and resuming the splash makes it route again; now logged in, it should start the
        // catches feed.
        splash.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The started intent is explicit, so its component names the target class.
        assertEquals(CatchesV2Activity::class.java.name, shadowOf(splash.get()).nextStartedActivity.component!!.className)
    }

    /** Back pressed on the splash before its delay is up: the app stays closed, no login opens afterwards. */
    @Test
    fun backOnTheSplashLeavesTheAppForGood() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The back press and the full teardown happen before the looper advances, so any start
        // still scheduled would fire after destroy.
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Null means nothing was started at all, neither by the back press nor by a delayed start.
        assertEquals(null, shadowOf(splash.get()).nextStartedActivity)
    }

    /** The drawer's Log out clears the session and opens Login; Email → typed credentials → logged in again. */
    @Test
    fun logOutFromDrawerThenLogInWithEmail() {
        loginAs("out$stamp@test.example")
        val feed = Robolectric.buildActivity(CatchesV2Activity::class.java).setup().get()
        // The drawer entry is picked by its string resource, so renaming the menu text in
        // resources keeps the test working.
        openFromDrawer(feed, R.string.more_menu_log_out)
        assertFalse(AppInstanceData.myAppData.isUserLoggedIn)
        // Logging out leaves an empty session id, not null.
        assertEquals("", AppInstanceData.myUserInfo.userSessionID)
        // Login opens from the intent the feed started after logging out.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(feed).nextStartedActivity).setup()
        tapShown(login.get().findViewById(R.id.btnEmailLogin))
        // The email-login screen is started for a result; its form is filled inside the block.
        childForResult<EmailLoginActivity>(login) { emailLogin ->
            val form = form(emailLogin.get())
            (form.getChildAt(0) as EditText).setText("out$stamp@test.example")
            (form.getChildAt(1) as EditText).setText("secret1")
            tapShown(form.getChildAt(2))
        }
        assertTrue(login.get().isFinishing)
        assertTrue(AppInstanceData.myAppData.isUserLoggedIn)
        assertEquals("out$stamp", AppInstanceData.myUserInfo.userScreenName)
        // With "" as the default, the check passes both when the key is absent and when it holds
        // an empty string.
        assertEquals("the password is not kept", "", android.preference.PreferenceManager.getDefaultSharedPreferences(login.get()).getString("LOGIN_PASSWORD", ""))
    }

    /** Email login → reset password → confirm → the server answers → "Your password has been reset." */
    @Test
    fun resetPasswordFromEmailLogin() {
        // Logging in first makes sure the server has an account for the email whose password is
        // reset.
        loginAs("forgot$stamp@test.example")
        // Both extras are null, so the screen opens empty and does not try to log in by itself.
        val emailLogin = Robolectric.buildActivity(EmailLoginActivity::class.java, EmailLoginActivity.newIntent(RuntimeEnvironment.getApplication(), null, null)).setup().get()
        val form = form(emailLogin)
        (form.getChildAt(0) as EditText).setText("forgot$stamp@test.example")
        // Child 3 of the form is the reset-password action.
        tapShown(form.getChildAt(3))
        // Idling lets the confirmation dialog appear before its button is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The server's reply arrives asynchronously, so idleUntil keeps idling until the dialog
        // shows the expected text.
        assertTrue(idleUntil { message() == emailLogin.getString(R.string.your_password_has_been_reset) })
    }

    /** Login and sign-up rules: a wrong password is refused by the server; sign-up checks run before any request. */
    @Test
    fun wrongPasswordAndIncompleteSignUpAreRefused() {
        loginAs("rules$stamp@test.example")
        val emailLogin = Robolectric.buildActivity(EmailLoginActivity::class.java,
            EmailLoginActivity.newIntent(RuntimeEnvironment.getApplication(), "rules$stamp@test.example", "wrong12")).setup().get()
        // The refusal is compared against the app's own resource text for a bad login combination.
        assertTrue(idleUntil { message() == emailLogin.getString(R.string.server_error_invalid_login_combo) })
        // A refused login leaves the screen open for another try.
        assertFalse(emailLogin.isFinishing)

        val signUp = Robolectric.buildActivity(SignUpActivity::class.java, SignUpActivity.newIntent(emailLogin, null)).setup().get()
        signUp.findViewById<EditText>(R.id.etUserName).setText("Other$stamp")
        signUp.findViewById<EditText>(R.id.etEmail).setText("other$stamp@test.example")
        signUp.findViewById<EditText>(R.id.etPassword).setText("secret1")
        // The confirmation differs from the password, so the screen's own check fails.
        signUp.findViewById<EditText>(R.id.etConfirmPassword).setText("secret2")
        tapShown(signUp.findViewById(R.id.btnSignUp))
        // Read right away with no idling; the mismatch message must come before any request goes
        // out.
        assertEquals(signUp.getString(R.string.passwords_do_not_match), message())
        signUp.findViewById<EditText>(R.id.etConfirmPassword).setText("secret1")
        // This email was registered by loginAs above, so the server rejects it.
        signUp.findViewById<EditText>(R.id.etEmail).setText("rules$stamp@test.example") // taken
        tapShown(signUp.findViewById(R.id.btnSignUp))
        // The server's text is compared literally, not against a string resource.
        assertTrue(idleUntil { message() == "An account with this email already exists" })
        assertFalse(signUp.isFinishing)
    }

    /** My account shows my screen name; a new screen name, new password (logs in with it), metric units, T&C. */
    @Test
    fun myAccountEditsScreenNamePasswordAndUnits() {
        loginAs("acct$stamp@test.example")
        val feed = Robolectric.buildActivity(CatchesV2Activity::class.java).setup().get()
        openFromDrawer(feed, R.string.more_menu_my_account)
        val account = Robolectric.buildActivity(AccountActivity::class.java, shadowOf(feed).nextStartedActivity).setup().get()
        // Running the started services loads the account details that the settings rows show.
        runStartedServices()
        val settings = account.findViewById<ListView>(R.id.accountActivityAccountSettingContentListView)
        // info finds each row by its label, so these checks survive a reordering of the list.
        assertEquals("acct$stamp", info(settings, R.string.screen_name))
        assertEquals("acct$stamp@test.example", info(settings, R.string.email))

        // Rows are opened by fixed position: 1 screen name, 5 password, 4 units, 7 terms.
        // Reordering the settings adapter breaks these.
        tapShownRow(settings, 1)
        account.findViewById<EditText>(R.id.genericEditTextFragmentEditText).setText("Renamed$stamp")
        touchShown(account.findViewById(R.id.genericEditTextFragmentSetButtonRelativeLayout))
        // The rename reaches the server only when the started services run.
        runStartedServices()
        // Both the header and the settings row must show the new name.
        assertEquals("Renamed$stamp", account.findViewById<TextView>(R.id.accountActivityUserNameTextView).text.toString())
        assertEquals("Renamed$stamp", info(settings, R.string.screen_name))

        tapShownRow(settings, 5)
        for (id in intArrayOf(R.id.password_setting_new_password_edittext, R.id.password_setting_confirm_password_edittext)) {
            // The same value goes into both the new-password and the confirmation field, so the
            // screen's match check passes.
            account.findViewById<EditText>(id).also { tapShown(it) }.setText("better22")
        }
        touchShown(account.findViewById(R.id.password_setting_button_relativelayout))
        runStartedServices()
        // Success is reported only by a toast.
        assertEquals(account.getString(R.string.your_new_password_has_been_set), ShadowToast.getTextOfLatestToast())

        tapShownRow(settings, 4)
        // The first of the two options is metric, as the following assertions show.
        touchShown(account.findViewById(R.id.twoOptionFirstOptionImageview))
        assertEquals(account.getString(R.string.metric), info(settings, R.string.weight_and_measures))
        // The units choice is also kept in the global AppInstanceData.
        assertTrue(AppInstanceData.isMetric)

        tapShownRow(settings, 7)
        val terms = shadowOf(account).nextStartedActivity
        assertEquals(WebActivity::class.java.name, terms.component!!.className)
        // The terms open in WebActivity, titled through the TITLE extra.
        assertEquals(account.getString(R.string.terms_and_conditions), terms.getStringExtra("TITLE"))

        // Logging in again with the new password proves both the password and the new screen name
        // were stored on the server.
        assertEquals("Renamed$stamp", loginAs("acct$stamp@test.example", "better22").userScreenName)
    }

    /**
     * Login → Facebook: the SDK's login (LoginManager → FacebookActivity for a result) hands back the account signed
     * in on Facebook's side; Graph me gives its email; unknown to the server → Sign up (screen name only) → logged in.
     */
    @Test
    fun facebookLoginSignsUpANewUserThenLogsIn() {
        // false is passed to LoginActivity.newIntent for this entry point.
        val login = Robolectric.buildActivity(LoginActivity::class.java, LoginActivity.newIntent(RuntimeEnvironment.getApplication(), false)).setup()
        tapShown(login.get().findViewById(R.id.btnFacebookLogin))
        // Idling lets the SDK start FacebookActivity for a result before facebookLogsIn reads it.
        shadowOf(Looper.getMainLooper()).idle()
        facebookLogsIn(login.get(), "fb$stamp", "fb$stamp@test.example")
        // After Graph returns the email and the server does not know the user, Login starts
        // sign-up for a result. idleUntil waits for that start.
        assertTrue(idleUntil { shadowOf(login.get()).peekNextStartedActivityForResult() != null })
        childForResult<SignUpActivity>(login) { signUp ->
            assertEquals(View.GONE, signUp.get().findViewById<View>(R.id.tilPassword).visibility)
            signUp.get().findViewById<EditText>(R.id.etUserName).setText("Fb$stamp")
            tapShown(signUp.get().findViewById(R.id.btnSignUp))
        }
        assertTrue(idleUntil { login.get().isFinishing })
        assertTrue(AppInstanceData.myAppData.isUserLoggedIn)
        assertEquals("Fb$stamp", AppInstanceData.myUserInfo.userScreenName)
        // The Facebook id given to facebookLogsIn is kept on the logged-in user.
        assertEquals("fb$stamp", AppInstanceData.myUserInfo.facebookID)
    }

    /**
     * A v2 screen that needs a login, opened logged out (Notification settings): "must log in?" → Yes → the legacy
     * login popup → its email sign-up → the app signs up, then logs in with the same credentials; the popup closes.
     */
    @Test
    fun legacyLoginPopupSignsUpAndLogsIn() {
        // Opened with no user logged in, so the screen asks whether to log in.
        val settings = Robolectric.buildActivity(NotificationSettingsV2Activity::class.java).setup().get()
        assertFalse(AppInstanceData.myAppData.isUserLoggedIn)
        touchShown(settings.findViewById(R.id.twoOptionSecondOptionImageview)) // Yes
        touchShown(settings.findViewById(R.id.emailButtonImageView))
        // One second on the looper clock lets the card's change to the sign-up form finish before
        // its fields are found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the card turns to the sign-up form
        settings.findViewById<EditText>(R.id.emailSignupScreenNameEditText).setText("Pop$stamp")
        settings.findViewById<EditText>(R.id.emailSignupEmailEditText).setText("pop$stamp@test.example")
        settings.findViewById<EditText>(R.id.emailSignupPasswordEditText).setText("secret1")
        settings.findViewById<EditText>(R.id.emailSignupConfirmPasswordEditText).setText("secret1")
        touchShown(settings.findViewById(R.id.emailSignupSignupImageView))
        // The sign-up service must be the first one run; the login that follows is run in the same
        // call.
        assertEquals("SignupForFishhunterIntentService", runStartedServices().first())
        assertTrue(AppInstanceData.myAppData.isUserLoggedIn)
        assertEquals("Pop$stamp", AppInstanceData.myUserInfo.userScreenName)
        // The popup fragment is gone once the login completes.
        assertEquals(null, settings.supportFragmentManager.findFragmentByTag("LOGIN_FLOATING_FRAGMENT"))
        // No view still shows the not-logged-in text.
        assertFalse(shownTexts(settings).contains(settings.getString(R.string.not_logged_in_message_general)))
    }

    /** The legacy login popup's email login keeps the email for the next time, never the password. */
    @Test
    fun legacyLoginPopupKeepsNoPassword() {
        val settings = Robolectric.buildActivity(NotificationSettingsV2Activity::class.java).setup().get()
        touchShown(settings.findViewById(R.id.twoOptionSecondOptionImageview)) // Yes
        touchShown(settings.findViewById(R.id.emailButtonImageView))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        settings.findViewById<EditText>(R.id.emailSignupScreenNameEditText).setText("Keep$stamp")
        settings.findViewById<EditText>(R.id.emailSignupEmailEditText).setText("keep$stamp@test.example")
        settings.findViewById<EditText>(R.id.emailSignupPasswordEditText).setText("secret1")
        settings.findViewById<EditText>(R.id.emailSignupConfirmPasswordEditText).setText("secret1")
        touchShown(settings.findViewById(R.id.emailSignupSignupImageView))
        runStartedServices()
        assertTrue(AppInstanceData.myAppData.isUserLoggedIn)
        val prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(settings)
        // The email used in the popup is kept for the next login.
        assertEquals("keep$stamp@test.example", prefs.getString("LOGIN_EMAIL", null))
        // With null as the default, this passes only if the key is absent; an empty string stored
        // there would fail.
        assertEquals(null, prefs.getString("LOGIN_PASSWORD", null))
    }

    /** A logged-in user whose GPS fix is in a country the app does not serve gets the block screen; back stays there. */
    @Test
    fun unsupportedCountryIsBlocked() {
        loginAs("far$stamp@test.example")
        val app = RuntimeEnvironment.getApplication()
        // Fine-location permission and an enabled GPS provider let the feed receive the simulated
        // fix.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = app.getSystemService(LocationManager::class.java)
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Robolectric.buildActivity(CatchesV2Activity::class.java).setup()
        // The fix is delivered to listeners registered when the feed was set up.
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 23.1136; longitude = -82.3666; accuracy = 10f })
        shadowOf(Looper.getMainLooper()).idle()
        // The fix must be sent to the place-name service, whose answer decides the country.
        assertTrue(runStartedServices().contains("GetNameForLocationIntentService"))
        // Started intents are taken one by one until the block screen turns up. A null from
        // nextStartedActivity ends the sequence, and first() then throws.
        val next = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == UnsupportedCountryActivity::class.java.name }
        val block = Robolectric.buildActivity(UnsupportedCountryActivity::class.java, next).setup().get()
        assertTrue(shownTexts(block).contains(block.getString(R.string.fishhunter_is_not_available_in_your_country)))
        block.onBackPressed()
        // Back on the block screen does not finish it, so the user cannot leave it.
        assertFalse(block.isFinishing)
    }

    /** What Facebook's login dialog does for the account [id] ([email]) signed in there: the SDK's login result. */
    private fun facebookLogsIn(screen: Activity, id: String, email: String) {
        // The SDK's login starts FacebookActivity for a result; this takes that start off the
        // queue.
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, started.intent.component!!.className)
        // The SDK's own login request is pulled from the intent so the result built below answers
        // that very request.
        val request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        // The server issues the token string for this id and email. The user id is the Facebook
        // id, with public_profile and email granted.
        val token = AccessToken(server.facebookSignIn(id, email), FacebookSdk.getApplicationId(), id, listOf("public_profile", "email"),
            null, null, AccessTokenSource.WEB_VIEW, null, null, null)
        // LoginClient.Result.createTokenResult is not public; it is made accessible and called
        // statically with a null receiver.
        val result = Class.forName("com.facebook.login.LoginClient\$Result").getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        // Delivers RESULT_OK to the screen's result handling with the token result under the
        // LoginFragment result key.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
    }

    /**
     * The server issue end to end: from the launcher Ann signs up and is logged in, adds a catch ("+") and drops a pin
     * (Maps), and her account lists both back from the server; she logs out, Bob signs up, finds her catch in the
     * recent catches and likes it, and her profile shows him her pin and the like.
     */
    @Test
    fun twoAnglersShareACatchAndAPinThroughTheServer() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The first user signs up from the Login screen the splash opened.
        signUpOn(Robolectric.buildActivity(LoginActivity::class.java, shadowOf(splash.get()).nextStartedActivity).setup(), "Ann$stamp")
        // The splash routes again once resumed and, now logged in, starts the feed.
        splash.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val feed = Robolectric.buildActivity(CatchesV2Activity::class.java, shadowOf(splash.get()).nextStartedActivity).setup()
        // This bottom-menu button opens the location step of adding a catch directly.
        tapShown(feed.get().findViewById(R.id.bottomMenuDropPinButtonLinearLayout))
        // The catch is saved under a place name carrying the stamp, so it can be found again on
        // the server.
        childForResult<DropPinStepTwoActivity>(feed) { placeAndSave(it, "Catch Bay $stamp") }
        tapShown(feed.get().findViewById(R.id.bottomMenuMapsButtonLinearLayout))
        val map = Robolectric.buildActivity(MainMapActivity::class.java, shadowOf(feed.get()).nextStartedActivity).setup()
        // On the map, dropping a pin starts step one, where the pin type is chosen.
        map.get().findViewById<View>(R.id.btnDropPin).performClick()
        childForResult<DropPinStepOneActivity>(map) { step1 ->
            step1.get().findViewById<ListView>(R.id.dropPinStepOneActivityListView).performItemClick(null, 1, 0) // fishing spot
            childForResult<DropPinStepTwoActivity>(step1) { placeAndSave(it, "Pin Point $stamp") }
            // Back leaves step one after the pin is saved.
            step1.get().onBackPressed()
        }
        openFromDrawer(map.get(), R.string.more_menu_my_account)
        val account = Robolectric.buildActivity(AccountActivity::class.java, shadowOf(map.get()).nextStartedActivity).setup().get()
        // Running services loads the account screen's data before its counters are tapped.
        runStartedServices()
        tapShown(account.findViewById(R.id.accountActivityCatchesInfoRelativeLayout))
        Robolectric.buildActivity(RefreshCatchesActivity::class.java, shadowOf(account).nextStartedActivity).setup()
        runStartedServices()
        // The user's catch list, loaded by RefreshCatchesActivity into the global array, holds
        // just the new catch.
        assertEquals(listOf("Catch Bay $stamp"), AppInstanceData.refreshCatchesArray.map { it.catchLocationName })
        tapShown(account.findViewById(R.id.accountActivityPinsInfoRelativeLayout))
        Robolectric.buildActivity(PushMapActivity::class.java, shadowOf(account).nextStartedActivity).setup()
        runStartedServices()
        // The pin list, loaded into the global array by PushMapActivity, holds just the new pin.
        assertEquals(listOf("Pin Point $stamp"), AppInstanceData.pushMapPinsArray.map { it.pininfoModel.pinLocationName })

        // Log out from the map's drawer; Login then opens for the second user.
        openFromDrawer(map.get(), R.string.more_menu_log_out)
        signUpOn(Robolectric.buildActivity(LoginActivity::class.java, shadowOf(map.get()).nextStartedActivity).setup(), "Bob$stamp")
        // The feed is built with no intent, as for a fresh start.
        val bobsFeed = Robolectric.buildActivity(CatchesV2Activity::class.java).setup()
        allowRequestedPermissions(bobsFeed.get())
        // A GPS fix lets the feed ask for recent catches near that position.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 43.65; longitude = -79.38; accuracy = 5f })
        shadowOf(Looper.getMainLooper()).idle()
        // Running the services fetches the recent catches into
        // CatchesV2Activity.recentCatchesArray.
        runStartedServices()
        val list = bobsFeed.get().findViewById<PullToRefreshListView>(R.id.catchesListView).refreshableView
        // Adapter position of the catch: one leading row, then any promos, then the recent
        // catches. With no promos (null counts as 0) and the catch at index 2, at is 3. A missing
        // catch gives indexOfFirst -1 and lands one row early.
        val at = 1 + (CatchesV2Activity.customPromoDataArray?.size ?: 0) + CatchesV2Activity.recentCatchesArray.indexOfFirst { it.catchLocationName == "Catch Bay $stamp" }
        // The row is built fresh from the adapter, so it need not be on screen.
        val row = list.adapter.getView(at, null, list)
        assertEquals("Ann$stamp", row.findViewById<TextView>(R.id.usernameTextView).text.toString())
        row.findViewById<View>(R.id.numberOfLikesLinearLayout).performClick()
        // The like must go out through the like service.
        assertTrue(runStartedServices().contains("SendSingleLikeToServerIntentService"))

        val find = Robolectric.buildActivity(FindFishHuntersV2Activity::class.java).setup().get()
        runStartedServices()
        // true submits the query, which starts the user search.
        find.findViewById<SearchView>(R.id.findFishHuntersSeachBarSearchView).setQuery("Ann$stamp", true)
        runStartedServices()
        // The first grid result opens that user's profile.
        find.findViewById<GridView>(R.id.findFishHuntersGridView).performItemClick(null, 0, 0)
        Robolectric.buildActivity(UserProfileActivity::class.java, shadowOf(find).nextStartedActivity).setup()
        runStartedServices()
        // The profile load refills the same global arrays, now with the first user's pins and
        // catches.
        assertEquals(listOf("Pin Point $stamp"), AppInstanceData.pushMapPinsArray.map { it.pininfoModel.pinLocationName })
        // One like on the catch shows that the second user's like reached the server.
        assertEquals(listOf("Catch Bay $stamp" to 1), AppInstanceData.refreshCatchesArray.map { it.catchLocationName to it.numberOfLikes })
    }

    /** On the add-catch / drop-pin location step: search [place], go on, save on the details screen, come back. */
    private fun placeAndSave(step2: ActivityController<DropPinStepTwoActivity>, place: String) {
        // The search button opens the place search on the location step.
        step2.get().findViewById<View>(R.id.searchButtonImageView).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        step2.get().findViewById<SearchView>(R.id.selectLocationSeachBarSearchView).setQuery(place, true)
        // Running services performs the location search for the submitted query.
        runStartedServices()
        // Going on starts the details screen for a result, where the entry is saved.
        step2.get().findViewById<View>(R.id.goToNextStepRelativeLayout).performClick()
        childForResult<DropPinDetailsActivity>(step2) { details ->
            details.get().findViewById<View>(R.id.dropPinDetailsSavePinButtonRelativeLayout).performClick()
            // One second on the looper clock lets the save finish before control returns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // Saving must start one of the SendSingle... services that upload the entry.
        assertTrue(runStartedServices().any { it.startsWith("SendSingle") })
        // Back leaves the location step and returns to the screen that opened it.
        step2.get().onBackPressed()
    }

    /** On the login screen: Sign up with email → the app logs the new user [name] straight in; Login closes. */
    private fun signUpOn(login: ActivityController<LoginActivity>, name: String) {
        // Sign-up opens for a result from the Login screen.
        tapShown(login.get().findViewById(R.id.btnSignUp))
        childForResult<SignUpActivity>(login) { signUp ->
            signUp.get().findViewById<EditText>(R.id.etUserName).setText(name)
            // The email is the lower-cased name at the test domain, so "Ann" plus the stamp signs
            // up with "ann" plus the stamp.
            signUp.get().findViewById<EditText>(R.id.etEmail).setText("${name.lowercase()}@test.example")
            signUp.get().findViewById<EditText>(R.id.etPassword).setText("secret1")
            signUp.get().findViewById<EditText>(R.id.etConfirmPassword).setText("secret1")
            tapShown(signUp.get().findViewById(R.id.btnSignUp))
        }
        childForResult<EmailLoginActivity>(login) // started with the new email and password: logs straight in
        // After the automatic login, Login finishes.
        assertTrue(login.get().isFinishing)
    }

    // ---- steps ----

    /** The data-bound form of the email-login screen: email, password, Log in, reset password. */
    private fun form(emailLogin: Activity) = emailLogin.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    /** The message of the dialog on top (null when none is shown). */
    private fun message(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() }

    /** The value a My-account row shows next to its label. */
    private fun info(settings: ListView, label: Int): String {
        // The row whose adapter item equals the label text is used; if no row matches, first()
        // throws NoSuchElementException.
        val position = (0 until settings.adapter.count).first { settings.adapter.getItem(it) == settings.context.getString(label) }
        // A fresh row view is built, and the value is read from its info text view.
        return settings.adapter.getView(position, null, settings).findViewById<TextView>(R.id.accountSettingItemInfoTextView).text.toString()
    }
}

/**
 * Facebook's Graph, answered by the server stand-in: the SDK opens its connections to the run's server setting, and
 * without chunked streaming, which the JVM's HttpURLConnection refuses for a GET (Android's allows it).
 * robolectric.properties installs this shadow for every test, so all share one sandbox and one stand-in.
 */
@Implements(GraphRequest::class)
class GraphAtTheStandIn {
    companion object {
        @JvmStatic
        @Implementation
        fun createConnection(url: URL): HttpURLConnection =
            (URL(System.getProperty("fishhunter.server") + url.file).openConnection() as HttpURLConnection).apply {
                setRequestProperty("User-Agent", "FBAndroidSDK." + FacebookSdk.getSdkVersion()) // the SDK logs both headers
                // The default locale's toString, such as en_US, is sent as the language.
                setRequestProperty("Accept-Language", java.util.Locale.getDefault().toString())
            }
    }
}
