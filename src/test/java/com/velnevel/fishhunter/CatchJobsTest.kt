package com.velnevel.fishhunter

import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.velnevel.fishhunter.customViews.FishhunterSwitchButton
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.data.CatchData
import com.velnevel.fishhunter.utils.NewCommonFunctions
import kankan.wheel.widget.WheelView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

class CatchJobsTest : AppTestBase() {
    /**
     * JUnit makes a new instance per test method, so each test gets its own stamp (nanoTime in
     * base 36); it goes into every address, place name and note, so records left on the shared
     * server by other tests or runs never match this test's lookups.
     */
    private val stamp = System.nanoTime().toString(36)

    /** The app's started background work ends before the process does (its busy flags are static). */
    @After
    fun finishBackgroundWork() {
        // The returned names are not checked here; the call only lets the work run before the next
        // test's newProcess.
        runStartedServices()
    }

    @Test
    fun addCatchWithSonarPhotoSpeciesBaitWeightLengthNotesAndPrivacy() {
        loginAs("add$stamp@test.example")
        // Writes one sonar picture so that the gallery opened later lists exactly one image, which
        // the grid wait below expects.
        NewCommonFunctions.writeSonarImageFile(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888), RuntimeEnvironment.getApplication())
        val feed = Robolectric.buildActivity(CatchesV2Activity::class.java).setup()
        runStartedServices()
        tapShown(feed.get().findViewById(R.id.bottomMenuDropPinButtonLinearLayout))
        lateinit var details: DropPinDetailsActivity
        // The drop-pin button opens step two for a result; its block returns only after step two
        // is backed out at the end.
        childForResult<DropPinStepTwoActivity>(feed) { step2 ->
            tapShown(step2.get().findViewById(R.id.searchButtonImageView))
            // Submitting the query (second argument true) makes "Pike Bay $stamp" the location
            // name the final assertion expects.
            step2.get().findViewById<SearchView>(R.id.selectLocationSeachBarSearchView).setQuery("Pike Bay $stamp", true)
            runStartedServices()
            tapShown(step2.get().findViewById(R.id.goToNextStepRelativeLayout))
            // Kept outside the blocks so its result intent can still be read after every screen
            // has closed.
            details = childForResult(step2) { screen ->
                val d = screen.get()
                tapShown(d.findViewById(R.id.dropPinDetailsAddPhotosContent1LinearLayout))
                // Item 2 of the add-photo dialog is the sonar gallery, as in the rotation test.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
                childForResult<SonarImageGalleryActivity>(screen) { gallery ->
                    val grid = gallery.get().findViewById<GridView>(R.id.sonarImageGallaeryGridView)
                    allowRequestedPermissions(gallery.get())
                    assertTrue(idleUntil { grid.adapter?.count == 1 })
                    // Position 0 is the single picture written at the start of the test.
                    grid.performItemClick(null, 0, 0)
                }
                // The section rows used here, as the assertion's values show: 1 species, 2 bait, 3
                // weight, 4 length, 5 notes, 7 the privacy switch.
                val rows = d.findViewById<ListView>(R.id.dropPinDetailsCatchSectionListView)
                rows.performItemClick(null, 1, 0)
                // pickFirst on species and then on baits gives the "Walleye" and "Jig" the
                // assertion expects.
                childForResult<SpeciesBaitActivity>(screen) { pickFirst(it.get()) }
                rows.performItemClick(null, 2, 0)
                childForResult<SpeciesBaitActivity>(screen) { pickFirst(it.get()) }
                rows.performItemClick(null, 3, 0)
                childForResult<DoubleNumericEntryActivity>(screen) {
                    // Left wheel item 3 comes back as a weight of 3.0f; the back press returns the
                    // entry.
                    it.get().findViewById<WheelView>(R.id.doubleNumericEntryLeftWheelView).setCurrentItem(3, true)
                    it.get().onBackPressed()
                }
                rows.performItemClick(null, 4, 0)
                childForResult<DoubleNumericEntryActivity>(screen) {
                    // Item 1 comes back as a length of 1.0f.
                    it.get().findViewById<WheelView>(R.id.doubleNumericEntryLeftWheelView).setCurrentItem(1, true)
                    it.get().onBackPressed()
                }
                rows.performItemClick(null, 5, 0)
                childForResult<KeyboardActivity>(screen) {
                    it.get().findViewById<EditText>(R.id.keyboardEditText).setText("Caught at dawn $stamp")
                    touchShown(it.get().findViewById(R.id.saveButtonImageView))
                }
                // Lets the list draw the notes result before row 7 is read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                // Checking this switch is what gives isPrivateLocation true.
                row(rows, 7).findViewById<FishhunterSwitchButton>(R.id.dropCatchDetailsSwitch).isChecked = true
                tapShown(d.findViewById(R.id.dropPinDetailsSavePinButtonRelativeLayout))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            }
            // The save started the catch upload; this is checked while step two is still open.
            assertTrue(runStartedServices().contains("SendSingleCatchToServerIntentService"))
            step2.get().onBackPressed()
        }
        // PK_MY_CATCHES is the local key the details screen returns; -1 is what getIntExtra gives
        // when the extra is missing.
        val saved = AppInstanceData.myFhDbHelper.getCatchForPkMyCatches(shadowOf(details).resultIntent.getIntExtra("PK_MY_CATCHES", -1))
        // fkCatch is the server's id; it stays 0 until the upload succeeds, as the server-down
        // test shows.
        assertTrue("the server took the catch", saved.fkCatch > 0)
        // Expected values in the same order as the fields read on the next line.
        assertEquals(listOf("Walleye", "Jig", 3.0f, 1.0f, "Caught at dawn $stamp", "Pike Bay $stamp", true),
            listOf(saved.speciesName, saved.baitName, saved.catchWeight, saved.catchLength, saved.catchNotes, saved.catchLocationName, saved.isPrivateLocation))
        assertTrue("the sonar picture was uploaded", !saved.firstImageName.isNullOrEmpty())
    }

    @Test
    fun browseRecentCatchesLikeOneAndPullToRefresh() {
        loginAs("angler$stamp@test.example")
        // The catch belongs to another user so that the browser can like it.
        val theirs = saveCatchAt("Walleye Point $stamp")
        loginAs("browser$stamp@test.example")
        val feed = openFeed()
        val list = feedList(feed)
        val at = feedPosition(theirs.fkCatch)
        assertEquals("Walleye Point $stamp", text(list, at, R.id.locationNameTextView))
        assertEquals("angler$stamp", text(list, at, R.id.usernameTextView))
        // Each check takes a fresh view from getView, so it reads the adapter's current data and
        // not a stale row.
        assertEquals("0", text(list, at, R.id.numberOfLikesTextView))
        list.adapter.getView(at, null, list).findViewById<View>(R.id.numberOfLikesLinearLayout).performClick()
        assertEquals("1", text(list, at, R.id.numberOfLikesTextView))
        assertTrue(runStartedServices().contains("SendSingleLikeToServerIntentService"))
        // The pull goes to the PullToRefreshListView itself, not its inner list.
        pullDown(feed.get().findViewById(R.id.catchesListView))
        assertTrue(runStartedServices().contains("GetCatchListIntentService"))
        // After the refresh the array holds the server's copy, so a count of 1 and isDidLike show
        // the like was stored there.
        val refreshed = CatchesV2Activity.recentCatchesArray.first { it.fkCatch == theirs.fkCatch }
        assertEquals(1, refreshed.numberOfLikes)
        assertTrue("the server holds my like", refreshed.isDidLike)
        // The row is looked up again because the refreshed array may have a new order.
        assertEquals("1", text(list, feedPosition(theirs.fkCatch), R.id.numberOfLikesTextView))
    }

    /** An angler's catches list (Account → catches) pulled to refresh offline, then with the server down: the pull header closes each time. */
    @Test
    fun pullToRefreshACatchesListEndsOfflineAndOnAnError() {
        val angler = loginAs("puller$stamp@test.example")
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, RefreshCatchesActivity::class.java).putExtra("USER_IDX", angler.useridx.toString()).putExtra("USER_SCREEN_NAME", "puller$stamp")
        val pull = Robolectric.buildActivity(RefreshCatchesActivity::class.java, intent).setup().get().findViewById<PullToRefreshListView>(R.id.refreshCatchesListView)
        runStartedServices()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // No active network is reported; the saved info is put back afterwards so the server-down
        // pull can go out.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        pullDown(pull)
        assertFalse("offline", pull.isRefreshing)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        server.stop()
        // The server starts again in finally so that later tests still have it even if the pull
        // throws.
        try { pullDown(pull); runStartedServices() } finally { server.start() }
        assertFalse("server down", pull.isRefreshing)
    }

    @Test
    fun filterRecentCatchesBySpecies() {
        loginAs("guide$stamp@test.example")
        val walleye = saveCatchAt("Walleye Shoal $stamp", speciesRow = 0)
        // Species row 3 here and the filter's pick of row 3 below select the same species, so only
        // the pike catch should pass.
        val pike = saveCatchAt("Pike Weeds $stamp", speciesRow = 3)
        loginAs("seeker$stamp@test.example")
        val feed = openFeed()
        assertTrue(CatchesV2Activity.recentCatchesArray.map { it.fkCatch }.containsAll(listOf(walleye.fkCatch, pike.fkCatch)))
        touchShown(feed.get().findViewById(R.id.searchButtonImageView))
        val filters = feed.get().findViewById<ListView>(R.id.filterSelectionListView)
        touchShown(row(filters, 0).findViewById(R.id.filterItemCheckmarkImageView))
        filters.performItemClick(null, 1, 0)
        // Position 1 of the filter list opens the species picker for a result.
        childForResult<SpeciesBaitActivity>(feed) {
            pick(it.get(), 3)
            it.get().onBackPressed()
        }
        touchShown(feed.get().findViewById(R.id.backButtonImageView))
        // Leaving the filter screen with its back button asks the server for the filtered list.
        assertTrue(runStartedServices().contains("GetSortedCatchesIntentService"))
        val shown = CatchesV2Activity.recentCatchesArray.map { it.fkCatch }
        assertTrue(pike.fkCatch in shown)
        assertTrue(walleye.fkCatch !in shown)
    }

    @Test
    fun savingACatchNeedsALogin() {
        val app = RuntimeEnvironment.getApplication()
        // PIN_TYPE 7 and a location name, as saveCatchAt sends, but with nobody logged in.
        val intent = Intent(app, DropPinDetailsActivity::class.java).putExtra("LOCATION_NAME", "Nowhere $stamp").putExtra("PIN_TYPE", 7)
        val details = Robolectric.buildActivity(DropPinDetailsActivity::class.java, intent).setup().get()
        tapShown(details.findViewById(R.id.dropPinDetailsSavePinButtonRelativeLayout))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shownTexts(details).contains(app.getString(R.string.you_must_login_to_use_this_function)))
        // The screen stays open, and the next check shows nothing was started for the server.
        assertTrue(!details.isFinishing)
        assertTrue(runStartedServices().isEmpty())
    }

    @Test
    fun myCatchesListsOnlyMineAndMineOpensFromTheFeed() {
        loginAs("other$stamp@test.example")
        saveCatchAt("Not mine $stamp")
        loginAs("mine$stamp@test.example")
        val mine = saveCatchAt("Mine $stamp")
        val feed = openFeed()
        tapShown(feed.get().findViewById(R.id.myCatchesRelativeLayout))
        assertTrue(runStartedServices().contains("GetMyCatchListIntentService"))
        val list = feedList(feed)
        // A count of 2 is the leading row plus this user's one catch, the same offset of 1 that
        // editMine adds.
        assertTrue(idleUntil { list.adapter?.count == 2 })
        assertEquals("Mine $stamp", text(list, 1, R.id.locationNameTextView))
        // My catch opens from the recent feed too, as mine (its local record).
        tapShown(feed.get().findViewById(R.id.recentCatchesRelativeLayout))
        runStartedServices()
        // Opens mine from the recent tab, so the row comes from feedPosition over
        // recentCatchesArray.
        list.performItemClick(null, feedPosition(mine.fkCatch), 0)
        val details = childForResult<CatchDetailsV2Activity>(feed) {
            runStartedServices()
            assertEquals("Mine $stamp", it.get().findViewById<TextView>(R.id.catchDetailsFragmentUserLocationTextView).text.toString())
            it.get().onBackPressed()
        }
        // The details screen was given my catch's local key, so it opened the local record.
        assertEquals(mine.pkMyCatches, details.intent.getIntExtra("PK_MY_CATCHES", -1))
    }

    /** The older catches screen (CatchesActivity), opened fresh on its all-catches tab, loads and lists the recent catches. */
    @Test
    fun theOlderCatchesScreenListsRecentCatchesWhenOpened() {
        loginAs("oldtab$stamp@test.example")
        saveCatchAt("Old Tab $stamp")
        // Set before the screen is built so it starts on the all-catches tab.
        AppInstanceData.catchesMode = CatchesActivity.ALL_CATCH_MODE
        val screen = Robolectric.buildActivity(CatchesActivity::class.java).setup().get()
        assertTrue(runStartedServices().contains("GetCatchListIntentService"))
        assertTrue(CatchesActivity.allCatchesArray.any { it.catchLocationName == "Old Tab $stamp" })
        assertTrue("the list shows them", screen.findViewById<PullToRefreshListView>(R.id.catchesListView).refreshableView.adapter != null)
    }

    @Test
    fun viewSomeonesCatchLikeAndComment() {
        loginAs("owner$stamp@test.example")
        val theirs = saveCatchAt("Perch Creek $stamp")
        loginAs("viewer$stamp@test.example")
        val feed = openFeed()
        feedList(feed).performItemClick(null, feedPosition(theirs.fkCatch), 0)
        childForResult<CatchDetailsV2Activity>(feed) { screen ->
            val details = screen.get()
            assertTrue(runStartedServices().contains("GetCatchDataForFkIntentService"))
            assertEquals("Perch Creek $stamp", details.findViewById<TextView>(R.id.catchDetailsFragmentUserLocationTextView).text.toString())
            assertEquals("owner$stamp", details.findViewById<TextView>(R.id.catchDetailsFragmentUserNameTextView).text.toString())
            tapShown(details.findViewById(R.id.catchDetailsFragmentLikeButtonRelativeLayout))
            assertEquals("1", details.findViewById<TextView>(R.id.catchDetailsFragmentNumberOfLikesTextView).text.toString())
            assertTrue(runStartedServices().contains("SendSingleLikeToServerIntentService"))
            tapShown(details.findViewById(R.id.catchDetailsFragmentAddCommenRelativeLayout))
            childForResult<KeyboardActivity>(screen) {
                it.get().findViewById<EditText>(R.id.keyboardEditText).setText("Nice perch $stamp")
                touchShown(it.get().findViewById(R.id.keyboardSubmitImageViewButton))
            }
            assertTrue(runStartedServices().contains("UploadCommentIntentService"))
            assertEquals("1", details.findViewById<TextView>(R.id.catchDetailsFragmentNumberOfCommentsTextView).text.toString())
            val comments = details.findViewById<ListView>(R.id.catchDetailsFragmentCommentsListView)
            // Row 0 of the comments list is checked through the texts of all its nested views.
            assertTrue(texts(comments.adapter.getView(0, null, comments)).any { it.contains("Nice perch $stamp") })
            details.onBackPressed()
        }
        loginAs("owner$stamp@test.example") // the owner opens her catch from the comment in My notifications
        val inbox = Robolectric.buildActivity(NotificationsV2Activity::class.java).setup()
        runStartedServices()
        val rows = inbox.get().findViewById<ListView>(R.id.notificationsListView)
        // Row 0 of the inbox is taken as the comment notification just made on the owner's catch.
        rows.adapter.getView(0, null, rows).findViewById<View>(R.id.sectionBodyLayout).performClick()
        childForResult<CatchDetailsV2Activity>(inbox) {
            runStartedServices()
            assertEquals("Perch Creek $stamp", it.get().findViewById<TextView>(R.id.catchDetailsFragmentUserLocationTextView).text.toString())
            it.get().onBackPressed()
        }
    }

    @Test
    fun editThenDeleteMyCatch() {
        loginAs("editor$stamp@test.example")
        val mine = saveCatchAt("Bass Lake $stamp")
        val feed = openFeed()
        // Opens the catch from the My catches tab, then the details screen, then the edit screen
        // from option 4, hands that screen to use, and finally switches the feed back to recent
        // catches.
        fun editMine(use: (org.robolectric.android.controller.ActivityController<EditPinActivityV2>) -> Unit) {
            feed.get().findViewById<View>(R.id.myCatchesRelativeLayout).performClick()
            runStartedServices()
            assertTrue(idleUntil { CatchesV2Activity.myCatchesArray?.any { it.fkCatch == mine.fkCatch } == true })
            // Adds 1 for the leading row before this user's catches.
            feedList(feed).performItemClick(null, 1 + CatchesV2Activity.myCatchesArray.indexOfFirst { it.fkCatch == mine.fkCatch }, 0)
            childForResult(feed) { screen: org.robolectric.android.controller.ActivityController<CatchDetailsV2Activity> ->
                runStartedServices()
                tapShown(screen.get().findViewById(R.id.detailsArrowImageView))
                // Option 4 of the details options list opens EditPinActivityV2.
                screen.get().findViewById<ListView>(R.id.catchDetailsOptionsFragmentListView).performItemClick(null, 4, 0)
                childForResult(screen, use)
            }
            feed.get().findViewById<View>(R.id.recentCatchesRelativeLayout).performClick()
        }
        editMine { edit ->
            edit.get().findViewById<ListView>(R.id.editPinDetailsCatchSectionListView).performItemClick(null, 3, 0)
            childForResult<DoubleNumericEntryActivity>(edit) {
                // Wheel item 7 comes back as the 7.0f weight checked after the save.
                it.get().findViewById<WheelView>(R.id.doubleNumericEntryLeftWheelView).setCurrentItem(7, true)
                it.get().onBackPressed()
            }
            tapShown(edit.get().findViewById(R.id.editPinDetailsSavePinButtonRelativeLayout))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertTrue(runStartedServices().containsAll(listOf("UpdateSingleCatchToServerIntentService", "GetCatchListIntentService")))
        // The recent list was fetched again after the update, so the new weight comes from the
        // server.
        assertEquals(7.0f, CatchesV2Activity.recentCatchesArray.first { it.fkCatch == mine.fkCatch }.catchWeight)
        editMine { edit ->
            tapShown(edit.get().findViewById(R.id.editPinDetailsDeleteCatchButtonRelativeLayout))
            // The second option of the two-option prompt confirms the delete, which starts the
            // delete service checked next.
            tap(edit.get().findViewById(R.id.twoOptionSecondOptionImageview))
        }
        assertTrue(runStartedServices().containsAll(listOf("DeleteCatchFromServerIntentService", "GetCatchListIntentService")))
        assertTrue("the server no longer lists it", CatchesV2Activity.recentCatchesArray.none { it.fkCatch == mine.fkCatch })
    }

    /** The map's catch editor (EditCatchActivity): a sonar picture added but not saved yet is still there after the device turns. */
    @Test
    fun anUnsavedPhotoOfACatchStaysWhenTheDeviceTurns() {
        loginAs("turner$stamp@test.example")
        val mine = saveCatchAt("Turn Bay $stamp")
        val app = RuntimeEnvironment.getApplication()
        NewCommonFunctions.writeSonarImageFile(Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888), app)
        val edit = Robolectric.buildActivity(EditCatchActivity::class.java, Intent(app, EditCatchActivity::class.java).putExtra("PK_MY_CATCHES", mine.pkMyCatches)).setup()
        touchShown(edit.get().findViewById(R.id.catchAddImage1ImageView))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2) // the sonar gallery
        childForResult<SonarImageGalleryActivity>(edit) { gallery ->
            allowRequestedPermissions(gallery.get())
            val grid = gallery.get().findViewById<GridView>(R.id.sonarImageGallaeryGridView)
            assertTrue(idleUntil { grid.adapter?.count == 1 })
            grid.performItemClick(null, 0, 0)
        }
        // The delete icon shows only once a picture has been picked.
        assertEquals(View.VISIBLE, edit.get().findViewById<View>(R.id.catchDeleteImageImageView).visibility)
        // recreate destroys and rebuilds the activity as a turn of the device does; the picture
        // was never saved, so it survives only through the screen's own saved state.
        edit.recreate()
        assertEquals(View.VISIBLE, edit.get().findViewById<View>(R.id.catchDeleteImageImageView).visibility)
    }

    @Test
    fun aCatchSavedWhileTheServerIsDownGoesUpWithTheNextOne() {
        loginAs("offline$stamp@test.example")
        server.stop() // its upload fails on the network
        // The server starts again in finally even if the save fails.
        val first = try { saveCatchAt("Dead Zone $stamp") } finally { server.start() }
        // A failed upload leaves the server id at 0.
        assertEquals(0, first.fkCatch)
        assertTrue("the next catch went up", saveCatchAt("Signal Cove $stamp").fkCatch > 0)
        // Read again from the database, since the record returned at the save was taken before the
        // second upload.
        assertTrue("and the first with it", AppInstanceData.myFhDbHelper.getCatchForPkMyCatches(first.pkMyCatches).fkCatch > 0)
    }

    /** The catch the logged-in user saves at [place] on the details screen, as "+" and the location step open it; uploaded. */
    private fun saveCatchAt(place: String, speciesRow: Int? = null): CatchData {
        val app = RuntimeEnvironment.getApplication()
        // PIN_TYPE 7, latitude and longitude are passed as the location step would pass them.
        val intent = Intent(app, DropPinDetailsActivity::class.java).putExtra("LOCATION_NAME", place).putExtra("PIN_TYPE", 7)
            .putExtra("lat", 43.70f).putExtra("lon", -79.42f)
        val screen = Robolectric.buildActivity(DropPinDetailsActivity::class.java, intent).setup()
        val details = screen.get()
        if (speciesRow != null) {
            details.findViewById<ListView>(R.id.dropPinDetailsCatchSectionListView).performItemClick(null, 1, 0)
            childForResult<SpeciesBaitActivity>(screen) { pick(it.get(), speciesRow) }
        }
        details.findViewById<View>(R.id.dropPinDetailsSavePinButtonRelativeLayout).performClick()
        // Gives the save a second of main-looper time before its services are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(runStartedServices().contains("SendSingleCatchToServerIntentService"))
        // Reads back the local record by the key in the screen's result intent.
        return AppInstanceData.myFhDbHelper.getCatchForPkMyCatches(shadowOf(details).resultIntent.getIntExtra("PK_MY_CATCHES", -1))
    }

    /** The catches screen as the app opens it; the user allows the location and the device finds it. */
    private fun openFeed(): org.robolectric.android.controller.ActivityController<CatchesV2Activity> {
        val feed = Robolectric.buildActivity(CatchesV2Activity::class.java).setup()
        // Permissions are allowed first so the screen can ask for updates before the location
        // arrives.
        allowRequestedPermissions(feed.get())
        val gps = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 43.65; longitude = -79.38; accuracy = 5f; time = System.currentTimeMillis()
        })
        // Delivers the simulated fix and whatever loading it sets off on the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(runStartedServices().contains("GetCatchListIntentService"))
        return feed
    }

    private fun feedList(feed: org.robolectric.android.controller.ActivityController<CatchesV2Activity>): ListView =
        feed.get().findViewById<PullToRefreshListView>(R.id.catchesListView).refreshableView

    /** The list row of the recent catch with server id [fkCatch]: after the pull header and the promo rows. */
    private fun feedPosition(fkCatch: Int): Int {
        val index = CatchesV2Activity.recentCatchesArray.indexOfFirst { it.fkCatch == fkCatch }
        assertTrue("catch $fkCatch is in the feed", index >= 0)
        // Skips the pull header and the promo rows; with 2 promos and the catch at index 0 the row
        // is 1 + 2 + 0 = 3.
        return 1 + (CatchesV2Activity.customPromoDataArray?.size ?: 0) + index
    }

    private fun text(list: ListView, position: Int, id: Int): String =
        list.adapter.getView(position, null, list).findViewById<TextView>(id).text.toString()

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /** A finger pulls the list down from its top and lets go. */
    private fun pullDown(list: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val t = android.os.SystemClock.uptimeMillis()
        // Down at y 10, then moves to 60 and 600 and up at 600, all at x 100 and the same time, a
        // drag of 590 pixels from the top.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f)) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
        // Runs what the release queued, such as the refresh start or its end.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the check mark of the first row of the species or baits list, once the list has come. */
    private fun pickFirst(screen: SpeciesBaitActivity) = pick(screen, 0)

    private fun pick(screen: SpeciesBaitActivity, position: Int) {
        runStartedServices()
        val list = screen.findViewById<ListView>(R.id.listView)
        // Waits until the list has more rows than position, since the rows come in after the
        // screen opens.
        assertTrue(idleUntil { (list.adapter?.count ?: 0) > position })
        tap(row(list, position).findViewById<ImageView>(R.id.checkmarkImageView))
    }

    /** The laid-out view of a list row. */
    private fun row(list: ListView, position: Int): View {
        // A short idle lets the list lay out its rows first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // A visible row is the attached child at its offset from the first visible position;
        // otherwise a new, detached view comes from the adapter.
        return list.getChildAt(position - list.firstVisiblePosition) ?: list.adapter.getView(position, null, list)
    }

}
