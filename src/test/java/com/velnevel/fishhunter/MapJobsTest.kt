/*
 * Robolectric tests that drive the maps screen and the screens it opens through whole user flows:
 * signing in as made-up anglers, saving pins, tapping views and markers, then checking both what
 * is shown and the rows in AppInstanceData.myFhDbHelper. Each test builds activities with
 * Robolectric and advances the main looper by hand. Every screen a tap starts is handled in a
 * nested childForResult block, so the inner screen runs before the outer block continues. The list
 * that runStartedServices returns is checked for the names of the services each step should start.
 * The per-run stamp and spot keep this run's accounts, place names and pins apart from other data.
 */
package com.velnevel.fishhunter

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.v2.features.dashboard.map.view.MainMapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Every test begins with loginAs. The private helpers at the bottom (openMap, mapSettled,
 * tapOnMap, shownPlaces) make each test wait for the same settled map before it taps or reads
 * anything.
 */
class MapJobsTest : AppTestBase() {
    /**
     * System.nanoTime written in base 36, so 1234567 becomes "qglj". It is added to every email,
     * place name and note, so rows from an earlier run are never taken for this run's.
     */
    private val stamp = System.nanoTime().toString(36)

    /** The app's started background work ends before the process does (its busy flags are static). */
    @After
    fun finishBackgroundWork() {
        // The returned service list is ignored here, because all that matters is that the started
        // work is drained.
        runStartedServices()
    }
    /** A spot of this test's own, a kilometre or more from the other tests' pins. */
    private val spot = LatLng(44.0 + (stamp.hashCode() and 0xff) / 100.0, -81.0 + ((stamp.hashCode() shr 8) and 0xff) / 100.0)

    /**
     * One angler saves a pin and a second angler sets the people filter to everyone. The second
     * angler then likes the pin and copies it from its details screen. The copy counts only once
     * it has an fkPin, which the final assertion treats as being on the server.
     */
    @Test
    fun everyonesMapShowsAnotherAnglersPinToLikeAndCopy() {
        loginAs("spotter$stamp@test.example")
        val theirs = savePinAt("Rock Reef $stamp", pinType = 1, at = spot)
        loginAs("looker$stamp@test.example")
        val map = openMap()
        map.get().findViewById<View>(R.id.btnFilter).performClick()
        childForResult<MapFiltersActivity>(map) { filters ->
            val list = filters.get().findViewById<ListView>(R.id.mapFiltersActivityContentListView)
            // The row is found by the adapter item's key string rather than by its position, so a
            // reordered filter list still works; first throws if the key is missing.
            val everyone = (0 until list.adapter.count).first { list.adapter.getItem(it) == "MAP_FILTER_PEOPLE_EVERYONE" }
            // The tap goes to the checkmark inside the row view that getView builds, not to the
            // ListView itself.
            tap(list.adapter.getView(everyone, null, list).findViewById(R.id.mapFiltersItemCheckmarkImageView))
            // the pins' "with images only" row shows its word
            val withImages = list.adapter.getView((0 until list.adapter.count).first { list.adapter.getItem(it) == "MAP_FILTER_PINS_WITH_IMAGES_ONLY" }, null, list)
            // The visible label is the string resource in upper case, which ties the key to the
            // word the user sees.
            assertEquals(filters.get().getString(R.string.pins_with_images_only).uppercase(), withImages.findViewById<TextView>(R.id.mapFiltersItemContentTextView).text.toString())
            filters.get().onBackPressed()
        }
        // The pin fetch is expected once the filters screen has closed with back.
        assertTrue(runStartedServices().contains("GetPinsAndCatchesForLocationIntentService"))
        // The pin appears only after the started fetch has filled mapsPinsAndCatchesArray, so the
        // test waits instead of checking once.
        assertTrue(idleUntil { shownPlaces().contains("Rock Reef $stamp") })
        tapOnMap(map, theirs.pinLocation)
        assertEquals("Rock Reef $stamp", map.get().findViewById<TextView>(R.id.pinCatchLocationNameTextView).text.toString())
        tapShown(map.get().findViewById(R.id.pinCatchViewButtonRelativeLayout))
        childForResult<PinDetailsV2Activity>(map) { screen ->
            val details = screen.get()
            // Running the work started when the details screen was created fills in the owner's
            // name, which is asserted next.
            runStartedServices()
            // The name shown is the local part of the owner's email, so a stamp of "qglj" gives
            // "spotterqglj".
            assertEquals("spotter$stamp", details.findViewById<TextView>(R.id.pinDetailsActivityUserNameTextView).text.toString())
            tapShown(details.findViewById(R.id.pinDetailsActivityLikeButtonRelativeLayout))
            // The count reads 1 because the pin was made in this run and this is its only like.
            assertEquals("1", details.findViewById<TextView>(R.id.pinDetailsActivityNumberOfLikesTextView).text.toString())
            assertTrue(runStartedServices().contains("SendSingleLikeToServerIntentService"))
            tapShown(details.findViewById(R.id.detailsArrowImageView))
            details.findViewById<ListView>(R.id.catchDetailsOptionsFragmentListView).performItemClick(null, 3, 0)
            assertTrue(runStartedServices().contains("SendSinglePinToServerIntentService"))
            details.onBackPressed()
        }
        // The lookup uses the viewer's own user index, so only pins now owned by the looker can
        // count as copies.
        val copies = AppInstanceData.myFhDbHelper.getPinsForUserV2(AppInstanceData.myUserInfo.useridx.toString(), 1)
        assertTrue("my copy is on the server", copies.any { it.pinLocationName == "Rock Reef $stamp" && !it.fkPin.isNullOrEmpty() })
    }

    /**
     * Walks the three nested drop-pin screens. It then reads the saved row back through the
     * PK_MY_PINS extra that the details screen returns.
     */
    @Test
    fun dropAPinInThreeSteps() {
        loginAs("dropper$stamp@test.example")
        val map = openMap()
        map.get().findViewById<View>(R.id.btnDropPin).performClick()
        // lateinit because the details activity is known only inside the innermost block but is
        // read after all three screens have closed; reading it before assignment would throw.
        lateinit var details: DropPinDetailsActivity
        childForResult<DropPinStepOneActivity>(map) { step1 ->
            step1.get().findViewById<ListView>(R.id.dropPinStepOneActivityListView).performItemClick(null, 2, 0)
            childForResult<DropPinStepTwoActivity>(step1) { step2 ->
                step2.get().findViewById<View>(R.id.searchButtonImageView).performClick()
                // Idling lets the search bar opened by the tap come up before its query is set.
                shadowOf(Looper.getMainLooper()).idle()
                // With submit set to true, the query is sent as if the user pressed search. The
                // name becomes the pin's location name, which is checked at the end.
                step2.get().findViewById<SearchView>(R.id.selectLocationSeachBarSearchView).setQuery("Marina $stamp", true)
                runStartedServices()
                step2.get().findViewById<View>(R.id.goToNextStepRelativeLayout).performClick()
                details = childForResult(step2) {
                    it.get().findViewById<EditText>(R.id.dropPinDetailsNotesEditText).setText("Fuel dock $stamp")
                    it.get().findViewById<View>(R.id.dropPinDetailsSavePinButtonRelativeLayout).performClick()
                    // One second of looper time lets the work posted by the save run before the
                    // result is read.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                }
                assertTrue(runStartedServices().contains("SendSinglePinToServerIntentService"))
                // Each screen is closed with back so that its parent's block can go on in order.
                step2.get().onBackPressed()
            }
            step1.get().onBackPressed()
        }
        // -1 is the default if the extra is absent, so a missing result looks up a row that does
        // not exist.
        val saved = AppInstanceData.myFhDbHelper.getPinForPkMyPins(shadowOf(details).resultIntent.getIntExtra("PK_MY_PINS", -1))
        assertTrue("the server took the pin", !saved.fkPin.isNullOrEmpty())
        // The three fields are compared as one list so that a failure shows all of them together.
        assertEquals(listOf(2, "Fuel dock $stamp", "Marina $stamp"), listOf(saved.pinType, saved.pinNotes, saved.pinLocationName))
        touchShown(map.get().findViewById(R.id.refreshImageView))
        runStartedServices()
        // The fetch started by the refresh has to run before the new place shows.
        assertTrue(idleUntil { shownPlaces().contains("Marina $stamp") })
    }

    @Test
    fun editThenDeleteMyPin() {
        loginAs("keeper$stamp@test.example")
        val mine = savePinAt("Old Dock $stamp", pinType = 4, at = spot)
        val map = openMap()
        assertTrue(idleUntil { shownPlaces().contains("Old Dock $stamp") })
        // The pin's details are reopened from the map for each use: marker, view button, options
        // arrow, options item, then use runs on the edit screen. This is because the screens close
        // after a save or a delete.
        fun editMine(use: (ActivityController<EditPinActivityV2>) -> Unit) {
            tapOnMap(map, mine.pinLocation)
            tapShown(map.get().findViewById(R.id.pinCatchViewButtonRelativeLayout))
            childForResult(map) { screen: ActivityController<PinDetailsV2Activity> ->
                runStartedServices()
                tapShown(screen.get().findViewById(R.id.detailsArrowImageView))
                screen.get().findViewById<ListView>(R.id.catchDetailsOptionsFragmentListView).performItemClick(null, 4, 0)
                childForResult(screen, use)
            }
        }
        editMine { edit ->
            edit.get().findViewById<EditText>(R.id.editPinDetailsNotesEditText).setText("Deep water $stamp")
            edit.get().findViewById<View>(R.id.editPinDetailsSavePinButtonRelativeLayout).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertTrue(runStartedServices().contains("UpdateSinglePinToServerIntentService"))
        // The row is read by mine.pkMyPins, so the edit must change that same local row rather
        // than add a new one.
        assertEquals("Deep water $stamp", AppInstanceData.myFhDbHelper.getPinForPkMyPins(mine.pkMyPins).pinNotes)
        editMine { edit ->
            edit.get().findViewById<View>(R.id.editPinDetailsDeleteCatchButtonRelativeLayout).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The delete service asserted next depends on this choice in the two-option prompt.
            tap(edit.get().findViewById(R.id.twoOptionSecondOptionImageview))
        }
        assertTrue(runStartedServices().contains("DeletePinFromServerIntentService"))
        touchShown(map.get().findViewById(R.id.refreshImageView))
        runStartedServices()
        // The wait is negated: it passes once the place has left the map's list after the refresh.
        assertTrue(idleUntil { !shownPlaces().contains("Old Dock $stamp") })
    }

    /**
     * Both pins stand at the same spot, so one tap hits both markers and the card lists them
     * instead of showing a single pin.
     */
    @Test
    fun severalPinsAtOnePlaceAreListedToChooseOne() {
        loginAs("crowded$stamp@test.example")
        savePinAt("Jetty $stamp", pinType = 4, at = spot)
        savePinAt("Shoal $stamp", pinType = 1, at = spot)
        val map = openMap()
        assertTrue(idleUntil { shownPlaces().containsAll(listOf("Jetty $stamp", "Shoal $stamp")) })
        tapOnMap(map, spot)
        val rows = map.get().findViewById<ListView>(R.id.multiplePinsListView)
        // adapter?.count is an Int?, so a null adapter makes the assertion fail rather than throw.
        assertEquals("the card lists both pins", 2, rows.adapter?.count)
        // The name is read from item 1 before the tap, so the check does not depend on which pin
        // sorts second.
        val chosen = (rows.adapter.getItem(1) as com.velnevel.fishhunter.map.PinCatchMarker).pinCatchInfo.pininfoModel.pinLocationName
        // getChildAt(1) is the second visible row, which matches adapter item 1 only while the
        // list is unscrolled.
        tapShown(rows.getChildAt(1).findViewById(R.id.singlePinRelativeLayout))
        assertEquals(chosen, map.get().findViewById<TextView>(R.id.pinCatchLocationNameTextView).text.toString())
    }

    /**
     * Each press of ibSwitchMap moves from street to satellite to bathymetry. The choice must
     * survive a newly built map screen, and one more press returns to street.
     */
    @Test
    fun switchStreetSatelliteBathymetryAndBack() {
        loginAs("viewer$stamp@test.example")
        val map = openMap()
        val screen = map.get()
        gotIt()
        tapShown(screen.findViewById(R.id.ibSwitchMap))
        gotIt()
        // googleMap!! throws if the map is not ready, which the wait in openMap is there to
        // prevent.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, screen.googleMap!!.mapType)
        tapShown(screen.findViewById(R.id.ibSwitchMap))
        allowRequestedPermissions(screen)
        gotIt()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.flMapViewContainer).visibility)
        // Bathymetry shows its own container and hides the Google map with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.flGoogleMapContainer).visibility)
        assertTrue("bathymetry disables filter and drop", !screen.findViewById<View>(R.id.btnFilter).isEnabled && !screen.findViewById<View>(R.id.btnDropPin).isEnabled)
        // The first screen is torn down fully, so the reopened one has to read the kept choice.
        map.pause().stop().destroy()
        val again = openMap().get()
        assertEquals("the choice is kept", View.VISIBLE, again.findViewById<View>(R.id.flMapViewContainer).visibility)
        // From bathymetry a single press returns to street, so the cycle has three states.
        tapShown(again.findViewById(R.id.ibSwitchMap))
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, again.googleMap!!.mapType)
        assertTrue(again.findViewById<View>(R.id.btnDropPin).isEnabled)
    }

    /**
     * Four saved pins plus one quick pin reach five. The second quick pin must then be refused
     * with the sorry message, and the count must stay at five.
     */
    @Test
    fun quickNewPinSavesUntilTheFreeLimitOfFive() {
        loginAs("free$stamp@test.example")
        // The pins stand 0.1 degree apart, starting one degree north of spot; for example, it = 2
        // sits at spot.latitude + 1.2.
        repeat(4) { savePinAt("Spot $it $stamp", pinType = 1, at = LatLng(spot.latitude + 1 + it * 0.1, spot.longitude)) }
        val map = openMap()
        /** Drops a quick pin, taps it and saves it on the pin screen; the texts that screen then shows. */
        fun quickPin(): List<String> {
            // The centre is read before the drop because the quick pin is placed there and then
            // tapped.
            val centre = map.get().googleMap!!.cameraPosition.target
            // What the drop-pin panel sends for "drop a pin at the centre of the map".
            RuntimeEnvironment.getApplication().sendBroadcast(Intent("com.velnevel.fishhunter.broadcast")
                .putExtra("broadcastAction", "DROP_NEW_PIN_AT_CENTER_OF_MAP").setPackage(RuntimeEnvironment.getApplication().packageName))
            shadowOf(Looper.getMainLooper()).idle()
            tap(map.get().findViewById(R.id.okButtonImageView))
            tapOnMap(map, centre)
            var shown = emptyList<String>()
            childForResult<EditPinActivity>(map) {
                touchShown(it.get().findViewById(R.id.yellowButtonImageView))
                shown = shownTexts(it.get())
                // The pin screen may finish by itself after saving, so back is pressed only if it
                // has not.
                if (!it.get().isFinishing) it.get().onBackPressed()
            }
            return shown
        }
        quickPin()
        assertTrue(runStartedServices().contains("SendSinglePinToServerIntentService"))
        assertEquals(5, AppInstanceData.myFhDbHelper.getNumberOfUndeletedPinsForUser(AppInstanceData.myUserInfo.useridx.toString()))
        // Moving the camera one degree south gives the second quick pin a new centre, so its tap
        // does not hit the first one.
        map.get().googleMap!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(spot.latitude - 1, spot.longitude)))
        assertTrue(quickPin().contains(RuntimeEnvironment.getApplication().getString(R.string.sorry_you_can_only_save_5_pins)))
        assertEquals(5, AppInstanceData.myFhDbHelper.getNumberOfUndeletedPinsForUser(AppInstanceData.myUserInfo.useridx.toString()))
    }

    /** Waits while the map shows its "processing map data" progress (reading pins and drawing their markers). */
    private fun mapSettled() {
        // The short idle gives the progress dialog time to open; otherwise the none check could
        // pass before it appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue("the map has drawn its markers", idleUntil {
            org.robolectric.shadows.ShadowDialog.getShownDialogs().none { it is android.app.ProgressDialog && it.isShowing }
        })
    }

    @Test
    fun rateAnotherAnglersPinThenTheirPinsMapShowsIt() {
        // owner keeps the first angler's info so it can be compared with the pin's userInfo at the
        // end.
        val owner = loginAs("rated$stamp@test.example")
        val theirs = savePinAt("Weed Bed $stamp", pinType = 1, at = spot)
        loginAs("rater$stamp@test.example")
        val map = openMap()
        // What the pin card sends for its rate button (only the legacy maps screen's card has one).
        RuntimeEnvironment.getApplication().sendBroadcast(Intent("com.velnevel.fishhunter.broadcast").setPackage(RuntimeEnvironment.getApplication().packageName)
            .putExtra("broadcastAction", "LAUNCH_RATE_FRAGMENT").putExtra("RATE_OBJECT_TYPE", 20).putExtra("RATE_OBJECTIDX", theirs.fkPin.toInt()))
        // The broadcast is delivered on the main looper, so the rate views exist only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle()
        // Four stars gives the 4f average asserted at the end, because this is the pin's only
        // rating.
        map.get().findViewById<View>(R.id.rateFragmentStar4ImageView).performClick()
        tap(map.get().findViewById(R.id.rateFragmentRateButtonImageView))
        assertTrue(runStartedServices().contains("SendSingleRateToServerIntentService"))
        assertTrue(shownTexts(map.get()).contains(RuntimeEnvironment.getApplication().getString(R.string.successfully_rated)))
        // The owner looks at the map of their pins (My account → pins).
        loginAs("rated$stamp@test.example")
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup()
        runStartedServices()
        account.get().findViewById<View>(R.id.accountActivityPinsInfoRelativeLayout).performClick()
        // The push map is built from the intent the account screen tried to start, so it receives
        // the same extras.
        val pushMap = Robolectric.buildActivity(PushMapActivity::class.java, shadowOf(account.get()).nextStartedActivity).setup()
        assertTrue(runStartedServices().contains("GetPushMapPinsForUserIntentService"))
        // single throws unless exactly one shown pin has this run's name.
        val shown = AppInstanceData.pushMapPinsArray.map { it.pininfoModel }.single { it.pinLocationName == "Weed Bed $stamp" }
        assertEquals(owner.useridx, shown.userInfo.useridx)
        assertEquals(4f, shown.averageRate)
    }

    @Test
    fun shareACatchPictureByEmailOrTwitterButNotFacebookWithoutItsLogin() {
        val me = loginAs("sharer$stamp@test.example")
        val picture = Intent(RuntimeEnvironment.getApplication(), PictureActivity::class.java).putExtra("IMAGE_NAME", "img_$stamp.jpg")
            .putExtra("USER_IDX", me.useridx.toString()).putExtra("IMAGE_MODE", 1)
        val screen = Robolectric.buildActivity(PictureActivity::class.java, picture).setup().get()
        tap(screen.findViewById(R.id.shareButtonImageView))
        tap(screen.findViewById(R.id.shareFragmentEmailButtonImageView))
        // Email goes through a chooser, so the real send intent is the chooser's EXTRA_INTENT.
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("message/rfc822", mail.type)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.shared_from_fishhunter), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        tap(screen.findViewById(R.id.shareFragmentTwitterButtonImageView))
        // component!! requires the Twitter path to start an explicit activity.
        assertEquals(TweetActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        tap(screen.findViewById(R.id.shareFragmentFacebookButtonImageView))
        // The user is signed in by email, so the Facebook tap shows a message instead of posting.
        assertTrue("an email login cannot post to Facebook", shownTexts(screen).contains(
            RuntimeEnvironment.getApplication().getString(R.string.you_must_be_logged_in_with_your_facebook_account_to_post_to_facebook)))
    }

    /** The catch picture on the phone goes with the email as a content URI that the mail app may read. */
    @Test
    fun shareACatchPictureByEmailAttachesTheImage() {
        val me = loginAs("attacher$stamp@test.example")
        val app = RuntimeEnvironment.getApplication()
        // A real 80 by 60 JPEG is written into the app's image store, so the share has a file to
        // attach.
        val image = java.io.File(com.velnevel.fishhunter.utils.NewCommonFunctions.getFishHunterImageStoreDir(app), "img_$stamp.jpg")
        image.outputStream().use { android.graphics.Bitmap.createBitmap(80, 60, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        val picture = Intent(app, PictureActivity::class.java).putExtra("IMAGE_NAME", image.name)
            .putExtra("USER_IDX", me.useridx.toString()).putExtra("IMAGE_MODE", 1)
        val screen = Robolectric.buildActivity(PictureActivity::class.java, picture).setup().get()
        tap(screen.findViewById(R.id.shareButtonImageView))
        withFreshFileProviderRoots {
            tap(screen.findViewById(R.id.shareFragmentEmailButtonImageView))
            val mail = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            val stream = mail.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("content", stream.scheme)
            assertTrue(mail.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // Comparing bytes through the content resolver proves that the URI opens this very
            // file, not merely that it is well formed.
            assertTrue(image.readBytes().contentEquals(app.contentResolver.openInputStream(stream)!!.use { it.readBytes() }))
        }
    }

    @Test
    fun offlineMapsAreHiddenWhileTheAppUsesNavicoMaps() {
        loginAs("offline$stamp@test.example")
        val history = Robolectric.buildActivity(BathymetricHistoryListActivity::class.java).setup().get()
        runStartedServices()
        // The offline maps row is checked only after the history screen's started work has run and
        // the flag is confirmed set.
        assertTrue(AppInstanceData.isUsingNavicoMaps)
        assertEquals(View.GONE, history.findViewById<View>(R.id.bathymetricHistoryListActivityOfflineMapsButtonRelativeLayout).visibility)
    }


    @Test
    fun quickNewPinKeepsThePhotoTakenWithTheCamera() {
        loginAs("camera$stamp@test.example")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A camera activity registered for ACTION_IMAGE_CAPTURE with the default category lets the
        // app's capture intent resolve, so it is started for a result.
        val cameraApp = android.content.ComponentName("org.example.camera", "org.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(cameraApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(cameraApp,
            android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val map = openMap()
        val centre = map.get().googleMap!!.cameraPosition.target
        app.sendBroadcast(Intent("com.velnevel.fishhunter.broadcast")
            .putExtra("broadcastAction", "DROP_NEW_PIN_AT_CENTER_OF_MAP").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        tap(map.get().findViewById(R.id.okButtonImageView))
        tapOnMap(map, centre)
        childForResult<EditPinActivity>(map) { edit ->
            touchShown(edit.get().findViewById(R.id.pinAddImage1ImageView))
            withFreshFileProviderRoots { shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) }
            val camera = shadowOf(edit.get()).nextStartedActivityForResult
            // The camera app writes its picture to the file it was handed and answers without data.
            java.io.File(android.os.Environment.getExternalStorageDirectory(), "fishhunter_edit_pin_picture.jpg").outputStream().use {
                // An 80 by 60 bitmap stands for the photo, written where the app expects the
                // capture file.
                android.graphics.Bitmap.createBitmap(80, 60, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)
            }
            // Pausing before the result and resuming after it matches a return from another app.
            // The data is null, so the screen must find the photo from the file.
            edit.pause()
            shadowOf(edit.get()).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null)
            edit.resume()
            touchShown(edit.get().findViewById(R.id.yellowButtonImageView))
            // The photo must be on the unsaved pin model that is handed to the map, not only on
            // the edit screen.
            assertTrue("the new pin handed to the map has the photo", AppInstanceData.unsavedPinInfoModel.pinImage1 != null)
        }
    }

    /** The maps screen as the bottom bar opens it, once the map is ready and its first refresh has come. */
    private fun openMap(): ActivityController<MainMapActivity> {
        val map = Robolectric.buildActivity(MainMapActivity::class.java).setup()
        // 200 ms lets the map's ready callback and first refresh be posted before the started
        // services run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        runStartedServices()
        mapSettled()
        gotIt()
        return map
    }

    /** The places of the pins and catches the map shows. */
    private fun shownPlaces(): List<String?> = AppInstanceData.mapsPinsAndCatchesArray.map { it.pininfoModel?.pinLocationName ?: it.catchData?.catchLocationName }

    /** A finger tap on the pin standing at [position] (its icon is drawn above the point). */
    private fun tapOnMap(map: ActivityController<MainMapActivity>, position: LatLng) {
        mapSettled()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // not a double tap with the last one
        val view = (map.get().supportFragmentManager.findFragmentById(R.id.googleMapFragment) as SupportMapFragment).requireView()
        val point = map.get().googleMap!!.projection.toScreenLocation(position)
        // Touching two pixels above the point hits the icon drawn above it; a screen point of
        // (540, 960) is touched at y 958.
        val y = point.y - 2f
        // Down and up share one timestamp and position, so the map sees a tap with no hold or
        // movement.
        val t = android.os.SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, point.x.toFloat(), y, 0))
        }
        // Idling lets the map's marker handling update the card before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
