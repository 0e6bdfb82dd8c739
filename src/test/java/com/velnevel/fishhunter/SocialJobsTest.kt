/*
 * Drives the app's social screens under Robolectric as a user would: each test logs in accounts
 * with loginAs, builds activities with setup(), and calls runStartedServices after each action so
 * the services that action started deliver their results before the views are checked. A later
 * loginAs takes over from the earlier one, so one test can act as several users in turn. The
 * private helpers at the end chain screens: profileIntent finds a user through Find FishHunters,
 * profileOf and follow build on it, and followersShownFor reads the count from a new profile
 * screen.
 */
package com.velnevel.fishhunter

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.velnevel.fishhunter.utils.MasterUploaderServices
import com.velnevel.fishhunter.utils.NewCommonFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class SocialJobsTest : AppTestBase() {
    /**
     * JUnit makes a new instance for each test, so each test gets its own base-36 suffix; the
     * one-hit search in findFishHuntersSuggestsAndSearches depends on no other account's name
     * containing angler plus this suffix.
     */
    private val stamp = System.nanoTime().toString(36)

    /** The drawer's Find FishHunters: suggested users, then a search by screen name; a hit opens that user's profile. */
    @Test
    fun findFishHuntersSuggestsAndSearches() {
        // The first login only creates the angler to be found; the second login is the user the
        // screen runs as.
        loginAs("angler$stamp@test.example", screenName = "Angler$stamp")
        loginAs("me$stamp@test.example")
        val find = Robolectric.buildActivity(FindFishHuntersV2Activity::class.java).setup().get()
        // Runs the services that setup started, so the suggestions fill the grid before its count
        // is read.
        runStartedServices()
        val grid = find.findViewById<GridView>(R.id.findFishHuntersGridView)
        assertTrue(grid.adapter.count > 0)
        // Passing true submits the query, which starts the search; the next runStartedServices
        // delivers the one result.
        find.findViewById<SearchView>(R.id.findFishHuntersSeachBarSearchView).setQuery("angler$stamp", true)
        runStartedServices()
        assertEquals(1, grid.adapter.count)
        grid.performItemClick(null, 0, 0)
        assertEquals(UserProfileActivity::class.java.name, shadowOf(find).nextStartedActivity.component!!.className)
    }

    /** Another user's profile (reached by search): follow, then unfollow; fresh visits show what the server holds. */
    @Test
    fun followAndUnfollowFromProfile() {
        loginAs("pike$stamp@test.example", screenName = "Pike$stamp")
        loginAs("fan$stamp@test.example")
        // The profile is reached through the search, so the intent carries the same extras the app
        // puts on it.
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, profileIntent("Pike$stamp")).setup()
        val button = profile.get().findViewById<TextView>(R.id.userProfileActivityFollowButtonTextView)
        assertEquals("Pike$stamp", profile.get().findViewById<TextView>(R.id.userProfileActivityUserNameTextView).text.toString())
        assertEquals(profile.get().getString(R.string.follow), button.text.toString())
        tapShown(profile.get().findViewById(R.id.userProfileActivityFollowBackgroundRelativeLayout))
        runStartedServices()
        assertEquals(profile.get().getString(R.string.unfollow), button.text.toString())
        assertTrue(shownTexts(profile.get()).contains(profile.get().getString(R.string.you_are_now_following_this_user)))
        // The first screen is paused while new profile screens are read; it is resumed later to
        // unfollow from the same screen whose button already reads "unfollow".
        profile.pause()
        // The count comes from a new profile screen, so it reflects what the server holds rather
        // than the button the first screen changed.
        assertEquals("1", followersShownFor("Pike$stamp"))
        val fresh = Robolectric.buildActivity(UserProfileActivity::class.java, profileIntent("Pike$stamp")).setup()
        runStartedServices()
        assertEquals(profile.get().getString(R.string.unfollow), fresh.get().findViewById<TextView>(R.id.userProfileActivityFollowButtonTextView).text.toString())
        fresh.pause()

        // Resuming makes the first screen active again, so its follow layout takes the unfollow
        // tap.
        profile.resume()
        tapShown(profile.get().findViewById(R.id.userProfileActivityFollowBackgroundRelativeLayout))
        runStartedServices()
        assertEquals(profile.get().getString(R.string.follow), button.text.toString())
        profile.pause()
        assertEquals("0", followersShownFor("Pike$stamp"))
    }

    /** A profile's followers list (FollowActivity, MODE 1000) lists who follows; its search narrows the list. */
    @Test
    fun followersListAndItsSearch() {
        loginAs("star$stamp@test.example", screenName = "Star$stamp")
        loginAs("one$stamp@test.example", screenName = "One$stamp")
        // Each loginAs changes the acting user, so One and then Two follow Star as themselves.
        follow("Star$stamp")
        loginAs("two$stamp@test.example", screenName = "Two$stamp")
        follow("Star$stamp")
        val profile = profileOf("Star$stamp")
        tapShown(profile.findViewById(R.id.userProfileActivityFollowersInfoRelativeLayout))
        val next = shadowOf(profile).nextStartedActivity
        assertEquals(1000, next.getIntExtra("MODE", 0))
        val followers = Robolectric.buildActivity(FollowActivity::class.java, next).setup().get()
        runStartedServices()
        // refreshableView is the ListView inside the pull-to-refresh wrapper; names reads its
        // adapter.
        val list = followers.findViewById<PullToRefreshListView>(R.id.followListView).refreshableView
        // Sorted because the order in which the followers arrive is not part of the check.
        assertEquals(listOf("One$stamp", "Two$stamp"), names(list).sorted())
        // Passing false only changes the text: the list narrows with no service started, and "two"
        // matches "Two" plus the stamp without regard to case.
        followers.findViewById<SearchView>(R.id.searchView).setQuery("two", false)
        assertEquals(listOf("Two$stamp"), names(list))
    }

    /** My notifications (someone followed me), my interactions (whom I followed), and clear all. */
    @Test
    fun notificationsInteractionsAndClearAll() {
        loginAs("bass$stamp@test.example", screenName = "Bass$stamp")
        loginAs("carp$stamp@test.example", screenName = "Carp$stamp")
        // Carp follows Bass, so Carp's interactions show the follow and Bass's inbox shows Carp.
        follow("Bass$stamp")
        val mine = Robolectric.buildActivity(NotificationsV2Activity::class.java).setup().get()
        runStartedServices()
        tapShown(mine.findViewById(R.id.notificationButtonRelativeLayout))
        runStartedServices()
        // The list shows its texts in upper case, so the expected text is the resource, a space
        // and the name, all upper-cased.
        assertTrue(shownTexts(mine).contains((mine.getString(R.string.you_followed) + " Bass$stamp").uppercase()))

        loginAs("bass$stamp@test.example")
        val inbox = Robolectric.buildActivity(NotificationsV2Activity::class.java).setup().get()
        runStartedServices()
        val texts = shownTexts(inbox)
        // The stamp is lower-case base 36, so the name is upper-cased; the whole list of shown
        // texts is the failure message.
        assertTrue(texts.toString(), texts.contains("CARP$stamp".uppercase()) && texts.contains(inbox.getString(R.string.followed_you).uppercase()))
        tapShown(inbox.findViewById(R.id.clearAllRelativeLayout))
        // Lets the confirmation dialog opened by "clear all" appear before its second option is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle()
        tap(inbox.findViewById(R.id.twoOptionSecondOptionImageview))
        runStartedServices()
        // After the clear, the list has no adapter at all rather than an empty one.
        assertEquals(null, inbox.findViewById<ListView>(R.id.notificationsListView).adapter)
        val again = Robolectric.buildActivity(NotificationsV2Activity::class.java).setup().get()
        runStartedServices()
        // A new inbox asks the server again, so the no-results message shows the clear reached the
        // server.
        assertTrue(shownTexts(again).contains(again.getString(R.string.the_server_did_not_return_any_results)))
    }

    /** My updates, my shares, my sonar usage and my sonar list, enqueued together, are four jobs: the device replaces none with another. */
    @Test
    fun updatesSharesAndSonarJobsEnqueuedTogetherAreAllKept() {
        val app = RuntimeEnvironment.getApplication()
        MasterUploaderServices.GetMyUpdatesJobIntentService.enqueueWork(app, Intent())
        MasterUploaderServices.GetMySharesJobIntentService.enqueueWork(app, Intent())
        MasterUploaderServices.SendSingleSonarUsageToServerJobIntentService.enqueueWork(app, Intent())
        MasterUploaderServices.UploadSonarListJobIntentService.enqueueWork(app, Intent())
        // Four distinct job ids mean each of the four services enqueues under its own job, so none
        // replaces another's work.
        assertEquals(4, KeptWorkJobScheduler.work.map { (job, _) -> job.id }.distinct().size)
        // work is reached through the class rather than an instance, so anything left in it would
        // outlive this test.
        KeptWorkJobScheduler.work.clear() // enqueued here only to see their jobs
    }

    /** Notification settings: switch "follows me" off, save; the next visit shows it off. */
    @Test
    fun notificationSettingsAreSavedOnTheServer() {
        loginAs("quiet$stamp@test.example")
        val settings = Robolectric.buildActivity(NotificationSettingsV2Activity::class.java).setup().get()
        runStartedServices()
        val list = settings.findViewById<ListView>(R.id.notificationSettingsActivityContentListView)
        // Row 0 is "follows me"; it starts switched on.
        val followsMe = switchAt(list, 0)
        assertTrue(followsMe.isChecked)
        followsMe.performClick()
        tapShown(settings.findViewById(R.id.saveButtonImageView))
        runStartedServices()
        assertTrue(shownTexts(settings).contains(settings.getString(R.string.you_have_successfully_updated_your_notifications_settings)))
        val again = Robolectric.buildActivity(NotificationSettingsV2Activity::class.java).setup().get()
        runStartedServices()
        val list2 = again.findViewById<ListView>(R.id.notificationSettingsActivityContentListView)
        // Only row 0 is off after the new visit; row 1 still on shows that the save changed just
        // the clicked setting.
        assertEquals(false, switchAt(list2, 0).isChecked)
        assertEquals(true, switchAt(list2, 1).isChecked)
    }

    /** A user's profile photo (set on My account from the sonar gallery) opens full screen from their profile; share offered. */
    @Test
    fun profilePhotoFullScreen() {
        loginAs("shot$stamp@test.example", screenName = "Shot$stamp")
        // A 120 by 90 image becomes the sonar gallery's only picture; its width of 120 later
        // identifies it on the picture screen.
        NewCommonFunctions.writeSonarImageFile(Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888), RuntimeEnvironment.getApplication())
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup()
        runStartedServices()
        // Row 2 of the account settings opens a dialog whose item 2 leads to the sonar gallery.
        account.get().findViewById<ListView>(R.id.accountActivityAccountSettingContentListView).performItemClick(null, 2, 0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        childForResult<SonarImageGalleryActivity>(account) { gallery ->
            val grid = gallery.get().findViewById<GridView>(R.id.sonarImageGallaeryGridView)
            // Permissions are granted before the gallery can list the stored image, hence the wait
            // for a count of 1.
            allowRequestedPermissions(gallery.get())
            assertTrue(idleUntil { grid.adapter?.count == 1 })
            grid.performItemClick(null, 0, 0)
        }
        // Picking the image makes the account screen start EditAccountForUserIntentService, whose
        // name appears in the list runStartedServices returns.
        assertTrue(runStartedServices().contains("EditAccountForUserIntentService"))
        account.pause().stop()

        loginAs("look$stamp@test.example")
        val profile = profileOf("Shot$stamp")
        profile.findViewById<View>(R.id.userProfileActivityUserImageViewRelativeLayout).let { box ->
            tapShown((0 until (box as android.view.ViewGroup).childCount).map { box.getChildAt(it) }.first { it is android.widget.ImageView })
        }
        // The intent the profile started is the one PictureActivity is built with.
        val picture = Robolectric.buildActivity(PictureActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        val image = picture.findViewById<android.widget.ImageView>(R.id.pictureImageView)
        // The picture loads later, so the loop waits until the ImageView holds a bitmap before its
        // width is compared.
        assertTrue(idleUntil { (image.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap != null })
        assertEquals(120, (image.drawable as android.graphics.drawable.BitmapDrawable).bitmap.width)
        assertEquals("Shot$stamp", picture.findViewById<TextView>(R.id.imageNoteTextView).text.toString())
        touchShown(picture.findViewById(R.id.shareButtonImageView))
        assertTrue(picture.supportFragmentManager.fragments.any { it is com.velnevel.fishhunter.fragments.ShareFragment })
    }

    /** Gates: logged out, the inbox and the notification settings ask to log in and send nothing. */
    @Test
    fun notificationsNeedALogin() {
        val inbox = Robolectric.buildActivity(NotificationsV2Activity::class.java).setup().get()
        val settings = Robolectric.buildActivity(NotificationSettingsV2Activity::class.java).setup().get()
        // With no one logged in, setting up both screens starts no service.
        assertEquals(emptyList<String>(), runStartedServices())
        assertTrue(shownTexts(inbox).contains(inbox.getString(R.string.not_logged_in_message_general)))
        assertTrue(shownTexts(settings).contains(settings.getString(R.string.not_logged_in_message_general)))
        tap(settings.findViewById(R.id.twoOptionFirstOptionImageview)) // No
        // Declining the prompt closes it, so its message is no longer shown.
        assertEquals(false, shownTexts(settings).contains(settings.getString(R.string.not_logged_in_message_general)))
    }

    /**
     * getView with a null convertView makes a new row each call, so each call shows the adapter's
     * current state of that switch.
     */
    private fun switchAt(list: ListView, row: Int) =
        list.adapter.getView(row, null, list).findViewById<android.widget.CompoundButton>(R.id.notificationSettingItemSwitchButtonSwitch)

    /**
     * mapNotNull drops any row whose item is not CatchData or has no screen name.
     */
    private fun names(list: ListView): List<String> = (0 until list.adapter.count).mapNotNull {
        (list.adapter.getItem(it) as? com.velnevel.fishhunter.data.CatchData)?.userInfo?.userScreenName
    }

    /**
     * Runs the services the profile started, so its name, counts and follow button are filled
     * before it is returned.
     */
    private fun profileOf(screenName: String): UserProfileActivity =
        Robolectric.buildActivity(UserProfileActivity::class.java, profileIntent(screenName)).setup().get().also { runStartedServices() }

    private fun followersShownFor(screenName: String): String {
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, profileIntent(screenName)).setup()
        // The count is read straight after setup, and the screen is paused so it is no longer the
        // resumed one.
        return profile.get().findViewById<TextView>(R.id.userProfileActivityFollowersNumberTextView).text.toString().also { profile.pause() }
    }

    /** The intent that opens the profile of [screenName] as the app builds it: Find FishHunters, search, tap the hit. */
    private fun profileIntent(screenName: String): Intent {
        val find = Robolectric.buildActivity(FindFishHuntersV2Activity::class.java).setup()
        runStartedServices()
        find.get().findViewById<SearchView>(R.id.findFishHuntersSeachBarSearchView).setQuery(screenName, true)
        runStartedServices()
        find.get().findViewById<GridView>(R.id.findFishHuntersGridView).performItemClick(null, 0, 0)
        // The search screen is paused and stopped before its started intent is handed back for
        // building the profile.
        return shadowOf(find.get()).nextStartedActivity.also { find.pause().stop() }
    }

    private fun follow(screenName: String) {
        val profile = profileOf(screenName)
        tapShown(profile.findViewById(R.id.userProfileActivityFollowBackgroundRelativeLayout))
        runStartedServices()
        // Checking "unfollow" here makes sure the follow took effect before the caller logs in as
        // someone else.
        assertEquals(profile.getString(R.string.unfollow), profile.findViewById<TextView>(R.id.userProfileActivityFollowButtonTextView).text.toString())
    }
}
