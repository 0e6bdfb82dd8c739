/*
 * Drives MainActivity under Robolectric through the Settings tab's species list, document viewer
 * and help form, and drives the push-message service's alert. The Settings tests get past the
 * welcome modal and reach their row through openSetting, while the push test clicks the modal
 * itself. Document checks read the URL from Robolectric's WebView shadow, found by walking the
 * window's view tree. The help test registers a mail activity in the shadow package manager and
 * inspects the intent that was started. The push test builds the service apart from the activity
 * and feeds it RemoteMessage bundles made by fcmMessage.
 */
package com.velnevel.fishhunter

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.google.firebase.messaging.RemoteMessage
import com.velnevel.fishhunter.core.service.SonarFirebaseMessagingService
import com.velnevel.fishhunter.core.utils.FISHHUNTER_MANUAL_MAP
import com.velnevel.fishhunter.core.utils.GOOGLE_DRIVE_PDF_EMBED_PREFIX
import com.velnevel.fishhunter.core.utils.LOWRANCE_DOCUMENTS_PREFIX
import com.velnevel.fishhunter.core.utils.TERMS_AND_CONDITIONS_URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Compose part's Settings tab (species, documents, get help) and the push alert. */
@RunWith(RobolectricTestRunner::class)
class ComposeSettingsJobsTest {
    /**
     * The activity rule is not annotated itself: chain wraps it, so the chain's outer rules run
     * before the activity starts and after it ends.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Unlike the other two Compose test classes here, this one passes storageMounted = true to
     * startedAsTheApp.
     */
    @get:Rule
    val chain: RuleChain = startedAsTheApp(compose, storageMounted = true)

    /**
     * Formats a string resource with arguments, e.g. the help mail subject filled with "Sonar" and
     * "FishHunter Pro".
     */
    private fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /** Past the welcome modal to the Settings tab, then its row [label]. */
    private fun openSetting(label: Int) {
        compose.onNodeWithText("Okay").performClick()
        compose.onNodeWithText(text(R.string.tab_item_setting)).performClick()
        // The settings list is lazy, so a row below the fold may not be composed yet; scrolling
        // the one scrollable container to it makes the label findable for the click.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text(label)))
        compose.onNodeWithText(text(label)).performClick()
    }

    /** G-C: Fish species lists the bundled species (asset species_data.json), filters by name and opens one's detail. */
    @Test
    fun fishSpeciesFilterAndOpenADetail() {
        openSetting(R.string.fish_species_title)
        compose.onNodeWithText("Walleye").assertExists()
        compose.onNodeWithText("Largemouth bass").assertExists()
        // onNode expects exactly one match, so this relies on the species screen having a single
        // text field.
        compose.onNode(hasSetTextAction()).performTextInput("perch")
        compose.onNodeWithText("Walleye").assertDoesNotExist()
        compose.onNodeWithText("Yellow perch").performClick()

        compose.onNodeWithText(text(R.string.fish_species_detail_title)).assertExists()
        compose.onNodeWithText("Yellow perch").assertExists()
        compose.onNodeWithText("Worms").assertExists()
        compose.onNodeWithText("Lakes and ponds").assertExists()
        compose.onNodeWithText("Fresh water").assertExists()
        // Back leaves the detail for the species list, whose title is the species string.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText(text(R.string.species)).assertExists()
    }

    /** Documents: the privacy policy and the user manual (device language English) open in the in-app web view. */
    @Test
    fun documentsOpenInTheWebView() {
        openSetting(R.string.privacy_policy_title)
        assertEquals(TERMS_AND_CONDITIONS_URL, shownUrl())
        // Back goes through the activity's dispatcher rather than a Compose node, leaving the web
        // view so the manual row is clickable again.
        compose.activity.onBackPressedDispatcher.onBackPressed()

        compose.onNodeWithText(text(R.string.fishhunter_manual_title)).performClick()
        // The expected URL is built from three parts: the embed prefix, the documents prefix and
        // the map's "en" entry. getValue throws if the map lacks "en".
        assertEquals(GOOGLE_DRIVE_PDF_EMBED_PREFIX + LOWRANCE_DOCUMENTS_PREFIX + FISHHUNTER_MANUAL_MAP.getValue("en"), shownUrl())
    }

    /** Get help opens the FAQ check, and "No" the help form; with no mail app the error alert shows, with one the filled-in mail goes to it. */
    @Test
    fun getHelpSendsTheTypedRequestByEmail() {
        openSetting(R.string.settings_item_get_help)
        compose.onNodeWithText(text(R.string.button_no)).performClick()
        choose(R.string.help_screen_choose_your_issue, R.string.issue_type_sonar)
        choose(R.string.help_screen_choose_your_model, R.string.model_type_pro)
        compose.onNode(hasSetTextAction()).performTextInput("Depth stays at zero")
        val app = compose.activity.application
        // With checkActivities(true), Robolectric throws from startActivity when no activity
        // resolves the intent, so the first Submit takes the app's error-alert path.
        shadowOf(app).checkActivities(true)

        compose.onNodeWithText(text(R.string.button_submit)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.submit_help_error_message)).assertExists()
        compose.onNodeWithText(text(R.string.button_ok)).performClick()
        compose.onNodeWithText(text(R.string.submit_help_error_message)).assertDoesNotExist()

        // Registers an activity that accepts ACTION_SENDTO with a mailto: scheme, so the second
        // Submit resolves and is recorded instead of failing.
        val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(app.packageManager).addIntentFilterForActivity(mail,
            IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        compose.onNodeWithText(text(R.string.button_submit)).performScrollTo().performClick()
        // nextStartedActivity pops the last recorded start; if nothing was started it is null and
        // the next line fails.
        val sent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals("mailto:", sent.dataString)
        assertArrayEquals(arrayOf("support@helpdesk.example"), sent.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // The subject is the format string filled with the chosen issue and model labels.
        assertEquals(text(R.string.submit_help_email_subject, "Sonar", "FishHunter Pro"), sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Depth stays at zero", sent.getStringExtra(Intent.EXTRA_TEXT))
        compose.onNodeWithText(text(R.string.submit_help_error_message)).assertDoesNotExist()
    }

    /** A new FCM token is taken; a push message with a notification shows its alert over the Compose screen until OK; a data-only one shows none. */
    @Test
    fun pushNotificationShowsAnAlert() {
        compose.onNodeWithText("Okay").performClick()
        val service = Robolectric.buildService(SonarFirebaseMessagingService::class.java).create().get()
        service.onNewToken("fcm-token-1") // FCM's new token: sent to the server, then the "alert" topic subscribed
        // This bundle has no gcm.n.* keys, so RemoteMessage sees a data-only message and no alert
        // may appear.
        service.onMessageReceived(fcmMessage("google.message_id" to "0:1", "from" to "/topics/alert", "level" to "3"))
        compose.waitForIdle()
        compose.onNodeWithText("Ok").assertDoesNotExist()

        // The gcm.n.* keys are where RemoteMessage reads the notification's title and body, which
        // the alert must then show.
        service.onMessageReceived(fcmMessage("google.message_id" to "0:2", "from" to "/topics/alert",
            "gcm.n.e" to "1", "gcm.n.title" to "Storm warning", "gcm.n.body" to "Strong wind on the lake tonight"))
        compose.waitForIdle()
        compose.onNodeWithText("Storm warning").assertExists()
        compose.onNodeWithText("Strong wind on the lake tonight").assertExists()
        compose.onNodeWithText("Ok").performClick()
        compose.onNodeWithText("Storm warning").assertDoesNotExist()
    }

    /**
     * Opens a drop-down by its prompt and picks an item. Afterwards the field shows the item
     * instead of the prompt, so the prompt text must be gone.
     */
    private fun choose(dropDown: Int, item: Int) {
        compose.onNodeWithText(text(dropDown)).performClick()
        compose.onNodeWithText(text(item)).performClick()
        compose.onNodeWithText(text(dropDown)).assertDoesNotExist()
    }

    /** The extras FCM puts in the RemoteMessage it hands to onMessageReceived. */
    private fun fcmMessage(vararg extras: Pair<String, String>) =
        RemoteMessage(Bundle().apply { extras.forEach { (key, value) -> putString(key, value) } })

    /** The URL the shown WebView was asked to load. */
    private fun shownUrl(): String? {
        // Waits for idle first, so the navigation and the WebView's load call have happened before
        // the URL is read.
        compose.waitForIdle()
        return compose.activity.window.decorView.findWebView()?.let { shadowOf(it).lastLoadedUrl }
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null if the tree holds
     * none.
     */
    private fun View.findWebView(): WebView? = when (this) {
        is WebView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
        else -> null
    }
}
