/*
 * Runs the fishing map screen. Pins and catches are drawn as markers on a Google map for the
 * street and satellite views, and a Mapbox view shows the bathymetry layer; menu taps, side panels
 * and broadcasts all act on these markers. Data comes from background services started here, which
 * report back through performBroadcastAction, or from the local database through
 * GetPinsAndCatchesFromDatabase. Both paths publish AppInstanceData.mapsPinsAndCatchesArray and
 * then call updatePinsAndCatches, which builds PinCatchMarker objects on a worker thread and draws
 * them on the UI thread with UpdateMap. pinCatchMarkerArray is the shared list that every lookup,
 * delete and cluster method searches, so it must match the markers on the Google map. Busy flags
 * in AppInstanceData allow one download of each kind at a time, and a token runnable re-posts
 * itself between onResume and onPause to keep the bathymetry style authorised.
 */
package com.velnevel.fishhunter.v2.features.dashboard.map.view

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.velnevel.fishhunter.DropPinStepOneActivity
import com.velnevel.fishhunter.EditCatchActivity
import com.velnevel.fishhunter.EditPinActivity
import com.velnevel.fishhunter.MapFiltersActivity
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.customViews.FishhunterSwitchButton
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.data.CatchData
import com.velnevel.fishhunter.data.PinCatchInfo
import com.velnevel.fishhunter.data.PinInfoModel
import com.velnevel.fishhunter.floatingFragments.LoadingFloatingFragment
import com.velnevel.fishhunter.fragments.MultiplePinsFragment
import com.velnevel.fishhunter.fragments.PinCatchFragmentV2
import com.velnevel.fishhunter.fragments.RateFragment
import com.velnevel.fishhunter.fragments.SearchOnMapFragmentV2
import com.velnevel.fishhunter.fragments.ShareFragment
import com.velnevel.fishhunter.interfaces.BaseV2Activity
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener
import com.velnevel.fishhunter.map.MapBoxWrapper
import com.velnevel.fishhunter.map.NavicoTokenHelper
import com.velnevel.fishhunter.map.PinCatchMarker
import com.velnevel.fishhunter.utils.AppsFlyerUtils
import com.velnevel.fishhunter.utils.CommonFunctions
import com.velnevel.fishhunter.utils.Constants
import com.velnevel.fishhunter.utils.DialogUtils
import com.velnevel.fishhunter.utils.GetDataFromServerServices
import com.velnevel.fishhunter.utils.IOUtils
import com.velnevel.fishhunter.utils.MasterUploaderServices
import com.velnevel.fishhunter.utils.NewCommonFunctions
import com.velnevel.fishhunter.v2.customviews.CMapView
import com.velnevel.fishhunter.v2.enum_.MapType
import com.velnevel.fishhunter.v2.extension.handlePermissions
import com.velnevel.fishhunter.v2.extension.isPermissionGranted
import com.velnevel.fishhunter.v2.extension.isPermissionsGranted
import com.velnevel.fishhunter.v2.extension.showCustomLegacyDialog
import com.velnevel.fishhunter.v2.utils.GoogleAnalyticsHelper
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.MapboxMapOptions
import com.mapbox.mapboxsdk.maps.Style
import timber.log.Timber
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min

/**
 * Overrides performBroadcastAction, didPressSatelliteSwitch and setSatelliteSwitchClickable. The
 * members alertFloatingFragment, notLoggedInAlertFloatingFragment, checkForValidConnection,
 * handleLogout and the two floating-fragment dismiss helpers are used here but not declared in
 * this class. Every alert shown on this screen is placed in mapsScreenMainRelativeLayout with TAG
 * as its calling entity, so its OK and dismiss answers come back through the ALERT_FRAGMENT_RESULT
 * branch.
 */
class MainMapActivity : BaseV2Activity() {

    /**
     * Mapbox-backed view for the bathymetry layer. It is lateinit because setupMapBox creates it
     * during onCreate, and every lifecycle forwarder below assumes that assignment has already
     * happened.
     */
    private lateinit var bathymetricMapView: CMapView
    /**
     * Stays null until the SupportMapFragment delivers its map through getMapAsync. Every use goes
     * through ?., so code that depends on the map falls back to a stored centre, the user's last
     * location or 0.0 until the map exists.
     */
    internal var googleMap: GoogleMap? = null
    internal var isSatelliteSwitchOn = false
    /**
     * Set when a new map centre arrives while a location download is still busy. UpdateMap checks
     * it once drawing is done, clears it and runs the refresh that was put off.
     */
    private var isWaitingToRefresh = false
    /**
     * Overlay added by launchLoadingFragment during an area download. It is removed by
     * dismissLoadingFragment, which both UpdateMap and dismissAllFragments call.
     */
    private var loadingFragment: LoadingFloatingFragment? = null
    /**
     * Assigned in the CMapView ready callback. While it is null, the style and camera calls on it
     * are skipped.
     */
    private var mapBoxMap: MapboxMap? = null
    private var multiplePinsFragment: MultiplePinsFragment? = null
    /**
     * Picks the data source in didPressRefreshButton. With 1 the visible area is downloaded. With
     * 2 the user's own pins are downloaded when online and read from the database when offline.
     * With 3 followed users' items are downloaded. Any other value makes refresh stop after the
     * login check. The value is re-read from the map-layer settings each time the filters screen
     * returns.
     */
    internal var peopleType = 0
    private var pinCatchFragment: PinCatchFragmentV2? = null
    /**
     * Centre of the last download, or the location passed to
     * updateRefreshDistancePreviousCenterOfMap. Dropping a pin at the map centre also falls back
     * to it when the Google map has no camera.
     */
    internal var previousCenterOfMap: LatLng? = null
    /**
     * Dialog shown while updatePinsAndCatches builds markers, and closed by UpdateMap. It is
     * separate from the dialog owned by GetPinsAndCatchesFromDatabase.
     */
    private var progressDialog: ProgressDialog? = null
    private var rateFragment: RateFragment? = null
    /**
     * Smaller of the two centre-to-edge distances computed in
     * updateRefreshDistancePreviousCenterOfMap.
     */
    internal var refreshDistance = 0f
    private var searchOnMapFragment: SearchOnMapFragmentV2? = null
    private var shareFragment: ShareFragment? = null

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates it, here
     * the activity's main thread, so the token runnable runs on the UI thread.
     */
    private val handler = Handler()
    /**
     * Fetches or reuses the map token, then re-posts itself after 300000 ms (five minutes). The
     * chain therefore runs until onPause removes the callbacks. onResume posts it with no delay,
     * so the first run happens at once.
     */
    private val refreshTokenRunnable = object : Runnable {
        override fun run() {
            getNavicoToken()
            handler.postDelayed(this, 300000)
        }
    }
    /**
     * Markers currently drawn on the Google map. All lookup, delete and cluster methods search
     * this list. The worker thread in updatePinsAndCatches never writes to it; the worker fills
     * its own list, which is merged in on the UI thread.
     */
    private val pinCatchMarkerArray = ArrayList<PinCatchMarker>()
    // List being built by the most recent updatePinsAndCatches worker. Older builds are not merged.
    private var latestPreparedPinCatchMarkerArray: ArrayList<PinCatchMarker>? = null
    /**
     * Refilled by checkForMultiplePins with every marker near the tapped one.
     * launchPinCatchFragmentWithChosenRow indexes into it, so a row chosen in the list panel is a
     * position in this list.
     */
    var multiplePinsArray = ArrayList<PinCatchMarker>()
    internal var callRefreshOnStart = true
    /**
     * Set by didPressSatelliteSwitch: false once the bathymetry view is chosen, true for the
     * street and satellite views.
     */
    internal var shouldGetData = true
    /**
     * Moves street → satellite → bathymetry → street in didPressSatelliteSwitch. It decides which
     * container updateUiBasedOnMapType shows, which camera a search result moves, and whether the
     * Mapbox ready callback fetches the token or only syncs the camera.
     */
    internal var currentMapType = MapType.STREET_VIEW

    companion object {
        /**
         * The same code is passed to handlePermissions and checked in onRequestPermissionsResult,
         * which fetches the token only for results that carry it.
         */
        private const val PERMISSIONS_REQUEST_CODE = 1000
        /**
         * Initial Mapbox zoom, and the zoom moveMapBoxCamera starts from when the Google map has
         * no camera.
         */
        private const val ZOOM_LEVEL = 15.0
        /**
         * Used both as the fragment tag of the loading overlay and as the CALLING_ENTITY that
         * alert and token broadcasts must carry to be handled here.
         */
        private val TAG = MainMapActivity::class.java.simpleName
        /**
         * Pairs the storage write permission with a message resource. shouldRequestPermissions
         * reads only the first element.
         */
        private val permissionReadStorage = Pair(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            R.string.storage_permissions_required_for_this_feature
        )

        /**
         * Permissions the bathymetry view checks before fetching the token. The array holds one
         * entry.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(permissionReadStorage)

        /**
         * Builds the map's pin and catch list from the local database using the filter bundles in
         * AppInstanceData, then hands control to updatePinsAndCatches. The activity is held
         * through a WeakReference, so the task does not keep a finished activity alive. Every
         * access goes through get(), which returns null once the activity has been collected, and
         * the ?. calls then do nothing.
         */
        private class GetPinsAndCatchesFromDatabase(
            private val mainMapActivity: WeakReference<MainMapActivity>
        ) : AsyncTask<Boolean?, Void?, Boolean?>() {
            // Assigned in onPreExecute, which AsyncTask runs before doInBackground and
            // onPostExecute, so it is set by the time onPostExecute reads it.
            private lateinit var progressDialog: ProgressDialog
            // Runs off the UI thread. Pins are added first and catches after, into one list. Each
            // section publishes that list only when its include key is present in its bundle. If
            // only catches are included, the published list holds only catches; if neither key is
            // present, AppInstanceData keeps its previous list and flag. It always returns true,
            // so onPostExecute always takes the update branch.
            override fun doInBackground(vararg params: Boolean?): Boolean {
                val arrayPinCatchInfo = ArrayList<PinCatchInfo>()
                // The filter bundles are rebuilt in onPreExecute on the UI thread, so they reflect
                // the Google map as it was when the task started.
                val thisBundle = AppInstanceData.pinsFilterBundle
                var whereStringForPin = ""
                if (thisBundle != null)
                    // createMapFilterStringForPins takes no arguments, so it builds the where
                    // clause from state it reads itself. The clause stays empty only when there is
                    // no bundle.
                    whereStringForPin = NewCommonFunctions.createMapFilterStringForPins()

                // The whole pin section runs only when the bundle carries shouldIncludePinFilters.
                // Without that key no pins are loaded and this section leaves AppInstanceData
                // untouched.
                if (thisBundle.containsKey("shouldIncludePinFilters")) {
                    // Query is scoped to the logged-in user's id and the where clause built above.
                    var resultPins =
                        AppInstanceData.myFhDbHelper.getPinsForUserWithMapFilter(
                            AppInstanceData.myUserInfo.useridx.toString(),
                            -1,
                            whereStringForPin
                        )
                    // Threshold is stored as an Int and widened to Float to compare with
                    // averageRate. Bundle.getInt returns 0 for a missing key, so without a
                    // threshold every pin rated 0 or more passes.
                    val minimumRatingfilter = thisBundle.getInt("minimumPinRating").toFloat()
                    // The option is on when the key is present; its stored value is not read.
                    val includeUnratedPins = thisBundle.containsKey("includeUnratedPins")
                    if (resultPins.size > 0) {
                        val arrayListPins = ArrayList<PinInfoModel>()


                        // Keeps only pins whose first image name is non-empty. The result list
                        // replaces resultPins rather than filtering it in place.
                        if (thisBundle.containsKey("pinsWithImagesOnly")) {
                            for (i in resultPins.indices) {
                                val somePin = resultPins[i]
                                if (CommonFunctions.checkForNonEmptyAndNonNullString(
                                        somePin.pinImageName1
                                    )
                                ) {
                                    arrayListPins.add(somePin)
                                }
                            }
                            resultPins = arrayListPins
                        }
                    }

                    val resultPinsUnrated = java.util.ArrayList<PinInfoModel>()
                    for (i in resultPins.indices) {
                        val somePin = resultPins[i]
                        // Rated pins must meet the minimum, and so must every pin when unrated
                        // pins are not included. Unrated pins skip the check only when
                        // includeUnratedPins is set. Example with minimum 3: a rated pin averaging
                        // 2.5 is dropped. An unrated pin is kept when the option is on; when it is
                        // off, the unrated pin is kept only if its averageRate is at least 3.
                        if (somePin.isRated || !includeUnratedPins) {
                            if (somePin.averageRate >= minimumRatingfilter) {
                                resultPinsUnrated.add(somePin)
                            }
                        } else {
                            resultPinsUnrated.add(somePin)
                        }
                    }

                    // Each pin is wrapped in a PinCatchInfo with only pininfoModel set, and each
                    // catch below gets only catchData. Later code uses which field is non-null to
                    // tell the two kinds apart.
                    for (i in 0 until resultPinsUnrated.size) {
                        val somePin = resultPinsUnrated[i]
                        val somePinCatchInfo = PinCatchInfo()
                        somePinCatchInfo.pininfoModel = somePin
                        arrayPinCatchInfo.add(somePinCatchInfo)
                    }
                    // Publishes the pin list and raises the update flag. The catch section appends
                    // to this same list object and publishes it again.
                    AppInstanceData.mapsPinsAndCatchesArray = arrayPinCatchInfo
                    AppInstanceData.mustUpdatePinsAndCatches = true
                }

                val catchFrom = 1
                val catchTo = -1
                // The catch filter mirrors the pin filter: the same null check, include key and
                // image-only option, but no rating rule. The bundle itself is also passed to the
                // catch query.
                val catchBundle = AppInstanceData.catchesFilterBundle
                var whereStringForCatch = ""

                if (catchBundle != null)
                    whereStringForCatch = NewCommonFunctions.createMapFilterStringForCatches()


                // Runs only when shouldIncludeCatchFilters is present. Without it, the list
                // published by the pin section holds pins only.
                if (catchBundle.containsKey("shouldIncludeCatchFilters")) {
                    var resultCatches =
                        AppInstanceData.myFhDbHelper.getCatchesForUserWithMapFilter(
                            AppInstanceData.myUserInfo.useridx.toString(),
                            catchFrom,
                            catchTo.toDouble(),
                            whereStringForCatch,
                            catchBundle
                        )

                    if (resultCatches.size > 0) {
                        val arrayListCatches = java.util.ArrayList<CatchData>()
                        // Keeps only catches whose firstImageName is non-empty, in the same
                        // replace-the-list way as the pin filter.
                        if (catchBundle.containsKey("catchesWithImagesOnly")) {
                            for (i in resultCatches.indices) {
                                val someCatch = resultCatches[i]
                                if (CommonFunctions.checkForNonEmptyAndNonNullString(someCatch.firstImageName)) {
                                    arrayListCatches.add(someCatch)
                                }
                            }
                            resultCatches = arrayListCatches
                        }
                    }

                    // Catches are appended after all pins, so pins come first in the final list.
                    // That order also sets the counter each marker gets in updatePinsAndCatches.
                    for (i in resultCatches.indices) {
                        val someCatch = resultCatches[i]
                        val someCatchInfo = PinCatchInfo()
                        someCatchInfo.catchData = someCatch
                        arrayPinCatchInfo.add(someCatchInfo)
                    }
                    AppInstanceData.mapsPinsAndCatchesArray = arrayPinCatchInfo
                    AppInstanceData.mustUpdatePinsAndCatches = true
                }
                return true
            }

            // Runs on the UI thread before doInBackground. It shows an indeterminate dialog that
            // cannot be cancelled and builds both filter bundles from the current Google map.
            // doInBackground reads those bundles from AppInstanceData, so they must be built here,
            // before the worker starts.
            override fun onPreExecute() {
                progressDialog = ProgressDialog.show(
                    mainMapActivity.get(),
                    mainMapActivity.get()?.getString(R.string.processing_map_data),
                    mainMapActivity.get()?.getString(R.string.pleaseWait), true, false
                )
                NewCommonFunctions.createPinsFilterBundle(
                    mainMapActivity.get(),
                    mainMapActivity.get()?.googleMap
                )
                NewCommonFunctions.createCatchesFilterBundle(
                    mainMapActivity.get(),
                    mainMapActivity.get()?.googleMap
                )
                super.onPreExecute()
            }

            // Back on the UI thread, this closes the task's own dialog. On success it asks the
            // activity to rebuild markers from the list just published; on failure it replaces any
            // open alert with an error alert. If the activity has been collected, get() returns
            // null and neither step does anything.
            override fun onPostExecute(result: Boolean?) {
                super.onPostExecute(result)
                if (progressDialog.isShowing)
                    progressDialog.dismiss()
                if (result==true)
                    mainMapActivity.get()?.updatePinsAndCatches()
                else {
                    mainMapActivity.get()?.dismissAlertFloatingFragment()
                    mainMapActivity.get()?.alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.mapsScreenMainRelativeLayout,
                        50,
                        mainMapActivity.get()?.getString(R.string.sorry),
                        mainMapActivity.get()?.getString(R.string.an_error_occurred_while_trying_to_display_your_pins),
                        mainMapActivity.get(),
                        TAG
                    )
                }
            }
        }
    }

    /**
     * The layout is set and the buttons wired before either map is set up, because setupGoogleMap
     * looks up the map fragment and setupMapBox adds its view into a container from this layout.
     * Both map setups share one runCatching with setupGoogleMap first, so if it throws,
     * setupMapBox is not reached and the user sees only the toast.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_main_map)
        setupUi()
        runCatching {
            setupGoogleMap()
            setupMapBox(savedInstanceState)
        }.onFailure {
            NewCommonFunctions.showCenterToast(
                this,
                getString(R.string.failed_to_load_the_map),
                Toast.LENGTH_SHORT
            )
        }
    }

    /**
     * Logs the screen view to the analytics helpers, then forwards onStart to the bathymetry view.
     * Each lifecycle callback below forwards to that view in the same way, as Mapbox map views
     * expect.
     */
    override fun onStart() {
        super.onStart()
        AppsFlyerUtils.trackMapUsageEvent(applicationContext)
        GoogleAnalyticsHelper.logScreen( "Maps Screen" )
        bathymetricMapView.onStart()
    }

    /**
     * Resumes the bathymetry view and checks connectivity. It may start the upgrade service, then
     * calls setupGoogleMap again. Once the map exists, that call only redraws markers when the
     * update flag is set, so data published while the screen was away shows up on return. Last, it
     * starts the token refresh chain.
     */
    override fun onResume() {
        super.onResume()
        NewCommonFunctions.loadAnonymousFishhunterImage(this)
        bathymetricMapView.onResume()
        checkForValidConnection(true)
        // The upgrade service starts only when all of these hold: the database helper reports a
        // sonar connection for this instance, the user is logged in, the user's type is not 2, the
        // app is not already pro, and a connection check passes with false as its argument.
        if (AppInstanceData.myFhDbHelper.checkIfInstanceHasConnectedToSonar()) {
            if (AppInstanceData.myAppData.isUserLoggedIn &&
                    AppInstanceData.myUserInfo.userType != 2 &&
                    !AppInstanceData.isProVersion &&
                    checkForValidConnection(false))
                startService(
                    Intent(
                        this,
                        GetDataFromServerServices.UpgradeToProVersionIntentService::class.java
                    )
                )
        }

        setupGoogleMap()
        // post runs the token runnable straight away. After that it re-posts itself every five
        // minutes until onPause.
        handler.post(refreshTokenRunnable)
    }

    /**
     * Open panels are removed only when the search panel is showing. The bathymetry view is then
     * paused, and the token chain is stopped so it does not run while the screen is in the
     * background.
     */
    override fun onPause() {
        if (searchOnMapFragment != null) {
            dismissAllFragments()
        }
        bathymetricMapView.onPause()
        handler.removeCallbacks(refreshTokenRunnable)
        super.onPause()
    }

    override fun onStop() {
        bathymetricMapView.onStop()
        super.onStop()
    }

    /**
     * Lets the bathymetry view store its state in the bundle. setupMapBox receives that bundle
     * again when the activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        bathymetricMapView.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        bathymetricMapView.onLowMemory()
        super.onLowMemory()
    }

    /**
     * Dispatches on request code. Edit-pin results can save or discard an unsaved pin. Catch and
     * pin detail results remove a marker or report an update. The filters result reloads
     * peopleType and refreshes, whatever its result code. Drop-pin results are only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.EDIT_PIN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // When the edit screen returns DELETE_PIN, nothing is done here and the marker
                // stays where it is.
                if (data != null && data.extras != null && data.extras!!
                        .containsKey("DELETE_PIN")
                ) return
                // SAVE_NEW_PIN stores AppInstanceData.unsavedPinInfoModel, the model that
                // launchEditPinActivity parked for a pin whose key is -1.
                if (data != null && data.extras != null && data.extras!!
                        .containsKey("SAVE_NEW_PIN")
                ) {
                    saveNewPinAndAlertForSave()
                    return
                }
                // Both REMOVE_UNSAVED_PIN and UNSAVED_PIN must be present before the parked
                // unsaved pin's marker is removed.
                if (data != null && data.extras != null && data.extras!!
                        .containsKey("REMOVE_UNSAVED_PIN")
                ) {
                    if (data.extras != null && data.extras!!.containsKey("UNSAVED_PIN")) removeUnsavedPin(
                        AppInstanceData.unsavedPinInfoModel
                    )
                }
            }
        } else if (requestCode == Constants.CATCH_DETAILS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.extras != null && data.extras!!
                        .containsKey("DELETE_CATCH")
                ) {
                    // The detail panel is closed before the catch is removed. A missing
                    // PK_MY_CATCHES key gives 0, which removeCatchFromMapAndDelete ignores because
                    // it only looks up keys above zero.
                    dismissPinCatchFragment()
                    if (data.extras != null && data.extras!!.containsKey("PK_MY_CATCHES")) removeCatchFromMapAndDelete(
                        data.extras!!.getInt("PK_MY_CATCHES", 0)
                    )
                    return
                }
                // For an updated catch the marker is left unchanged; only the panel closes and a
                // success alert appears.
                if (data != null && data.hasExtra("UPDATED_CATCH")) {
                    data.hasExtra("PK_MY_CATCHES")
                    dismissPinCatchFragment()
                    dismissAlertFloatingFragment()
                    alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.mapsScreenMainRelativeLayout,
                        50,
                        resources.getString(R.string.success),
                        resources.getString(R.string.your_catch_was_successfully_updated),
                        this,
                        TAG
                    )
                }
            }
        } else if (requestCode == Constants.PIN_DETAILS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.extras != null && data.extras!!
                        .containsKey("DELETE_PIN")
                ) {
                    dismissPinCatchFragment()
                    if (data.extras != null && data.extras!!.containsKey("PK_MY_PINS")) removePinFromMapAndDelete(
                        data.extras!!.getInt("PK_MY_PINS", 0)
                    )
                    return
                }
                // For an updated pin with a key, refreshNewlyUpdatedPin reloads that one marker's
                // model and icon from the database before the success alert, so no full refresh is
                // needed.
                if (data != null && data.hasExtra("UPDATED_PIN")) {
                    if (data.hasExtra("PK_MY_PINS"))
                        refreshNewlyUpdatedPin(
                            data.extras!!.getInt("PK_MY_PINS", 0)
                        )
                    dismissPinCatchFragment()
                    dismissAlertFloatingFragment()
                    alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.mapsScreenMainRelativeLayout,
                        50,
                        resources.getString(R.string.success),
                        resources.getString(R.string.your_pin_was_successfully_updated),
                        this,
                        TAG
                    )
                }
            }
        } else if (requestCode == Constants.MAPS_FILTER_REQUEST_CODE) {
            // Runs on every return from the filters screen, including a cancel, so peopleType
            // always follows the saved layer settings before the refresh.
            peopleType = NewCommonFunctions.getMapLayerFilterSettings(this).peopleType
            didPressRefreshButton()
        } else if (requestCode == Constants.REQUEST_CODE_DROP_PIN_STEP_ONE) {
            if (resultCode == RESULT_OK) {
                // Drop-pin results are only logged here. -2 is the value logged when the key is
                // missing.
                if (data != null && data.hasExtra("NEW_CATCH_CREATED")) Timber.d(
                    "NEW_CATCH_CREATED " + data.getIntExtra(
                        "PK_MY_CATCHES",
                        -2
                    )
                ) else if (data != null && data.hasExtra("NEW_PIN_CREATED")) Timber.d(
                    "NEW_PIN_CREATED " + data.getIntExtra("PK_MY_PINS", -2)
                )
            }
        } else if (requestCode == Constants.REQUEST_CODE_DROP_PIN_STEP_TWO) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("NEW_CATCH_CREATED")) Timber.d(
                    "NEW_CATCH_CREATED " + data.getIntExtra(
                        "PK_MY_CATCHES",
                        -2
                    )
                ) else if (data != null && data.hasExtra("NEW_PIN_CREATED")) Timber.d(
                    "NEW_PIN_CREATED " + data.getIntExtra(
                        "PK_MY_PINS",
                        -2
                    )
                )
            }
        }
    }

    /**
     * Back goes through didPressBackButton, so an open search panel closes before the activity
     * does.
     */
    override fun onBackPressed() {
        didPressBackButton()
    }

    /**
     * Clears the static pin maps held by PinCatchMarker, then destroys the bathymetry view before
     * the activity itself.
     */
    override fun onDestroy() {
        PinCatchMarker.clearPinHashMaps()
        bathymetricMapView.onDestroy()
        super.onDestroy()
    }

    /**
     * Sets up the map-mode header (maps title, hidden back button, visible refresh), which
     * updateButtonAndTitle(false) later restores. The image buttons use
     * TintImageViewOnTouchListener and act in onSuccessfulClick. The map-switch button always
     * passes true; didPressSatelliteSwitch does not read the flag and just cycles the map type.
     */
    private fun setupUi() {
        val titleTextView = findViewById<View>(R.id.titleTextView) as TextView
        titleTextView.text = resources.getString(R.string.maps)
        val backButtonRelativeLayout = findViewById<View>(R.id.backButtonRelativeLayout) as RelativeLayout
        backButtonRelativeLayout.visibility = View.INVISIBLE
        val refreshButtonRelativeLayout = findViewById<View>(R.id.refreshButtonRelativeLayout) as RelativeLayout
        refreshButtonRelativeLayout.visibility = View.VISIBLE
        val backImage = findViewById<View>(R.id.backButtonImageView) as ImageView
        backImage.setOnTouchListener(object : TintImageViewOnTouchListener() {
            override fun onSuccessfulClick(): Boolean {
                didPressBackButton()
                return false
            }
        })
        val refreshImage = findViewById<View>(R.id.refreshImageView) as ImageView
        refreshImage.setOnTouchListener(object : TintImageViewOnTouchListener() {
            override fun onSuccessfulClick(): Boolean {
                didPressRefreshButton()
                return false
            }
        })

        val btnFilter = findViewById<Button>(R.id.btnFilter)
        btnFilter.setOnClickListener { didPressMapTopMenuFilterLinearLayout() }

        val btnSearch = findViewById<Button>(R.id.btnSearch)
        btnSearch.setOnClickListener { didPressMapTopMenuSearchLinearLayout() }

        val btnDropPin = findViewById<Button>(R.id.btnDropPin)
        btnDropPin.setOnClickListener { didPressMapTopMenuDroppinLinearLayout() }

        val btnSwitchMap = findViewById<ImageButton>(R.id.ibSwitchMap)
        btnSwitchMap.setOnClickListener { didPressSatelliteSwitch(true) }
    }

    /**
     * Called from onCreate and from every onResume. When the map already exists, it only redraws
     * markers if the update flag is set. Otherwise it requests the map asynchronously and passes
     * it to MainMapActivityMapReady. It throws NullPointerException when the map fragment is not
     * in the layout.
     */
    private fun setupGoogleMap() {
        if (googleMap != null) {
            updatePinsAndCatchesData()
            return
        }
        val thisMapFragment =
            supportFragmentManager.findFragmentById(R.id.googleMapFragment) as SupportMapFragment?
        if (thisMapFragment != null) {
            thisMapFragment.getMapAsync { googleMapReady ->
                MainMapActivityMapReady(googleMapReady)
            }
        } else throw NullPointerException("Map Fragment is NULL")
    }

    /**
     * The default arguments read the Mapbox camera, so a call with no arguments moves the Google
     * map to the bathymetry view's position; didPressSatelliteSwitch does this when leaving
     * bathymetry. With no position it returns without moving. With no zoom it keeps the Google
     * map's current zoom. The Mapbox zoom is a Double and is narrowed to Float.
     */
    internal fun moveGoogleMapCamera(
        latitude: Double? = mapBoxMap?.cameraPosition?.target?.latitude,
        longitude: Double? = mapBoxMap?.cameraPosition?.target?.longitude,
        zoom: Float? = mapBoxMap?.cameraPosition?.zoom?.toFloat()
    ) {
        if (latitude == null || longitude == null) return
        val location = LatLng(latitude, longitude)
        val cameraUpdate = if (zoom == null) CameraUpdateFactory.newLatLng(location)
        else CameraUpdateFactory.newLatLngZoom(location, zoom)
        googleMap?.moveCamera(cameraUpdate)
    }

    /**
     * Starts MapBoxWrapper first, then builds the view with initial zoom 15, white attribution
     * tint, and tilt and rotate gestures turned off. The ready callback stores the map. In
     * bathymetry mode it fetches the token, after asking for permissions if any are missing; in
     * the other modes it only aligns the Mapbox camera with the Google one. The view is added into
     * flMapViewContainer, which updateUiBasedOnMapType shows or hides.
     */
    private fun setupMapBox(savedInstanceState: Bundle?) {
        MapBoxWrapper.start(this)
        val options = MapboxMapOptions()
            .camera(CameraPosition.Builder().zoom(ZOOM_LEVEL).build())
            .attributionTintColor(ContextCompat.getColor(this, R.color.white))
            .tiltGesturesEnabled(false)
            .rotateGesturesEnabled(false)
        bathymetricMapView = CMapView(this, options, savedInstanceState) {
            // A null map from the callback is ignored, which leaves mapBoxMap null.
            it?.let {
                mapBoxMap = it
                if (currentMapType == MapType.BATHYMETRY_VIEW) {
                    if (shouldRequestPermissions()) {
                        handlePermissions(
                            REQUIRED_PERMISSIONS,
                            PERMISSIONS_REQUEST_CODE,
                            ::getNavicoToken
                        )
                    } else {
                        getNavicoToken()
                    }
                } else {
                    moveMapBoxCamera()
                }
            }
        }
        val flMapboxContainer = findViewById<FrameLayout>(R.id.flMapViewContainer)
        flMapboxContainer.addView(bathymetricMapView)
    }

    /**
     * Copies the Google camera to Mapbox. Examples: Google zoom 17.5 becomes 13, and zoom 0.5
     * becomes 1. With no Google camera the zoom starts at 15 and is clamped to 13, and the target
     * is the fixed fallback coordinates below. It does nothing until mapBoxMap exists.
     */
    private fun moveMapBoxCamera() {
        mapBoxMap?.let {
            // Bathymetry zoom is kept between 1 and 13
            val zoom = min(13.0, max(googleMap?.cameraPosition?.zoom?.toDouble() ?: ZOOM_LEVEL, 1.0))
            // Fixed fallback target, used until the Google map has a camera.
            val latitude = googleMap?.cameraPosition?.target?.latitude ?: 43.664148
            val longitude = googleMap?.cameraPosition?.target?.longitude ?: -79.74174
            val cameraUpdate = com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder().zoom(zoom)
                    .target(com.mapbox.mapboxsdk.geometry.LatLng(latitude, longitude)).build()
            )
            it.moveCamera(cameraUpdate)
        }
    }

    /**
     * Closes the search panel and restores the title and menu if it is open; otherwise it performs
     * the normal back action.
     */
    private fun didPressBackButton() {
        if (searchOnMapFragment != null) {
            dismissSearchOnMapFragment()
        } else super.onBackPressed()
    }

    /**
     * Called from the refresh button, the filters result, a finished search animation, the
     * deferred refresh in UpdateMap and updateRefreshDistancePreviousCenterOfMap. It closes all
     * panels first and stops logged-out users with a dialog, then picks a source by peopleType.
     * Values 1 and 3 need a connection and stop without one. Value 2 downloads when online and
     * reads the local database when offline.
     */
    internal fun didPressRefreshButton() {
        dismissAllFragments()
        if (!AppInstanceData.myAppData.isUserLoggedIn){
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(
                R.id.mapsScreenMainRelativeLayout,
                50,
                getString(R.string.not_logged_in_message_general),
                this
            )
            return
        }

        when (peopleType) {
            1 -> {
                if (!checkForValidConnection(true)) return
                getPinsAndCatchesForLocation()
            }
            2 -> {
                if (checkForValidConnection(true)) {
                    // When this download ends, the DID_FINISH_GETTING_MY_PINS broadcast reads the
                    // database and redraws, so both branches of this case finish in the database
                    // path.
                    getMyPins()
                } else {
                    getPinsAndCatchesFromDatabaseAndUpdateScreen()
                }
            }
            3 -> {
                if (!checkForValidConnection(true)) return
                getPinsAndCatchesForUsersImFollowing()
            }
        }
    }

    /**
     * Filters open only for logged-in users. onActivityResult then refreshes for any result code.
     */
    private fun didPressMapTopMenuFilterLinearLayout() {
        dismissAllFragments()
        if (!AppInstanceData.myAppData.isUserLoggedIn) {
            dismissAllFragments()
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(
                R.id.mapsScreenMainRelativeLayout,
                50,
                getString(R.string.not_logged_in_message_general),
                this
            )
            return
        }
        startActivityForResult(Intent(this, MapFiltersActivity::class.java), Constants.MAPS_FILTER_REQUEST_CODE)
    }

    /**
     * Dropping a pin needs both login and a connection. The flow continues in
     * DropPinStepOneActivity, and its result comes back with REQUEST_CODE_DROP_PIN_STEP_ONE.
     */
    private fun didPressMapTopMenuDroppinLinearLayout() {
        dismissAllFragments()
        if (!AppInstanceData.myAppData.isUserLoggedIn){
            dismissAllFragments()
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(
                R.id.mapsScreenMainRelativeLayout,
                50,
                getString(R.string.not_logged_in_message_general),
                this
            )
            return
        }
        if (checkForValidConnection(true)) {
            startActivityForResult(
                Intent(this, DropPinStepOneActivity::class.java),
                Constants.REQUEST_CODE_DROP_PIN_STEP_ONE
            )
        }
    }

    /**
     * The connection is checked before panels are closed, so without a connection the open panels
     * stay. The search panel is added only once; while it is open, the title and back button
     * switch to search mode and the menu is hidden.
     */
    private fun didPressMapTopMenuSearchLinearLayout() {
        if (!checkForValidConnection(true))
            return
        dismissAllFragments()
        if (searchOnMapFragment == null) {
            searchOnMapFragment = SearchOnMapFragmentV2()
            val fragmentManagerInner = supportFragmentManager
            val fragmentTransaction = fragmentManagerInner.beginTransaction()
            fragmentTransaction.add(R.id.mapsScreenMainRelativeLayout, searchOnMapFragment!!)
            fragmentTransaction.commit()
        }
        updateButtonAndTitle(true)
    }

    /**
     * Each dismiss method removes its fragment with commitAllowingStateLoss, which does not throw
     * when state has already been saved, as can happen when a broadcast arrives. Each one also
     * nulls its field, so the next launch creates a new fragment.
     */
    private fun dismissMultiplePinsFragment() {
        if (multiplePinsFragment != null) {
            val fragmentManagerInner = supportFragmentManager
            val fragmentTransaction = fragmentManagerInner.beginTransaction()
            fragmentTransaction.remove(multiplePinsFragment!!).commitAllowingStateLoss()
        }
        multiplePinsFragment = null
    }

    private fun dismissLoadingFragment() {
        if (loadingFragment != null) {
            val fragmentManagerInner = supportFragmentManager
            val fragmentTransaction = fragmentManagerInner.beginTransaction()
            fragmentTransaction.remove(loadingFragment!!).commitAllowingStateLoss()
        }
        loadingFragment = null
    }

    private fun dismissShareFragment() {
        if (shareFragment != null) {
            val fragmentManagerInner = supportFragmentManager
            val fragmentTransaction = fragmentManagerInner.beginTransaction()
            fragmentTransaction.remove(shareFragment!!).commitAllowingStateLoss()
        }
        shareFragment = null
    }

    private fun dismissRateFragment() {
        if (rateFragment != null) {
            val fragmentManagerInner = supportFragmentManager
            val fragmentTransaction = fragmentManagerInner.beginTransaction()
            fragmentTransaction.remove(rateFragment!!).commitAllowingStateLoss()
        }
        rateFragment = null
    }

    /**
     * Also hides the keyboard, and it resets the title, back button and menu to map mode even when
     * no search panel was open.
     */
    private fun dismissSearchOnMapFragment() {
        if (searchOnMapFragment != null) {
            searchOnMapFragment!!.dismissKeyboard()
            val fragmentManagerInner = supportFragmentManager
            val fragmentTransaction = fragmentManagerInner.beginTransaction()
            fragmentTransaction.remove(searchOnMapFragment!!).commitAllowingStateLoss()
        }
        searchOnMapFragment = null
        updateButtonAndTitle(false)
    }

    private fun dismissPinCatchFragment() {
        if (pinCatchFragment != null) {
            val fragmentManagerInner = supportFragmentManager
            val fragmentTransaction = fragmentManagerInner.beginTransaction()
            fragmentTransaction.remove(pinCatchFragment!!).commitAllowingStateLoss()
        }
        pinCatchFragment = null
    }

    /**
     * With nothing open, the only visible effect is the header reset done by
     * dismissSearchOnMapFragment.
     */
    private fun dismissAllFragments() {
        dismissAlertFloatingFragment()
        dismissNotLoggedInFloatingFragment()
        dismissSearchOnMapFragment()
        dismissPinCatchFragment()
        dismissShareFragment()
        dismissRateFragment()
        dismissMultiplePinsFragment()
        dismissLoadingFragment()
    }

    /**
     * true enters search mode: search title, visible back button, hidden menu. false restores the
     * maps title, an invisible back button and the menu.
     */
    private fun updateButtonAndTitle(shouldHide: Boolean) {
        if (shouldHide) {
            val titleTextView = findViewById<View>(R.id.titleTextView) as TextView
            titleTextView.text = resources.getString(R.string.search_by_location)
            val backButtonRelativeLayout = findViewById<View>(R.id.backButtonRelativeLayout) as RelativeLayout
            backButtonRelativeLayout.visibility = View.VISIBLE
            setMenuVisibility(false)
        } else {
            val titleTextView = findViewById<View>(R.id.titleTextView) as TextView
            titleTextView.text = resources.getString(R.string.maps)
            val backButtonRelativeLayout = findViewById<View>(R.id.backButtonRelativeLayout) as RelativeLayout
            backButtonRelativeLayout.visibility = View.INVISIBLE
            setMenuVisibility(true)
        }
    }

    /**
     * Allows only one request at a time. While AppInstanceData.isBusyGettingMyPins is set, a toast
     * is shown instead of a second request. The flag is raised before the service starts. It is
     * cleared by DID_FINISH_GETTING_MY_PINS, by the error and session broadcasts, or in the catch
     * block here if starting the service throws. MaxPinIDX 0 and an empty PinTypes are sent as
     * strings.
     */
    private fun getMyPins() {
        if (AppInstanceData.isBusyGettingMyPins) {
            NewCommonFunctions.showCenterToast(
                applicationContext,
                resources.getString(R.string.busy_downloading_my_pins),
                Toast.LENGTH_SHORT
            )
            return
        }
        try {
            AppInstanceData.isBusyGettingMyPins = true
            val getPinsForUserService =
                Intent(this, GetDataFromServerServices.GetPinsForUserIntentService::class.java)
            getPinsForUserService.putExtra(
                "TargetUserIDX",
                AppInstanceData.myUserInfo.useridx.toString()
            )
            getPinsForUserService.putExtra("MaxPinIDX", "0")
            getPinsForUserService.putExtra("PinTypes", "")
            startService(getPinsForUserService)
            NewCommonFunctions.showCenterToast(
                applicationContext,
                resources.getString(R.string.downloading_my_pins),
                Toast.LENGTH_SHORT
            )
        } catch (e: Exception) {
            e.printStackTrace()
            AppInstanceData.isBusyGettingMyPins = false
        }
    }

    /**
     * Uses the same busy-flag rule as getMyPins. It sends the map centre, or the user's last
     * stored location before the map is ready, and a radius equal to the average of the
     * centre-to-west-edge and centre-to-north-edge distances. A toast confirms the start instead
     * of the loading overlay.
     */
    private fun getPinsAndCatchesForUsersImFollowing() {
        if (AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing) {
            NewCommonFunctions.showCenterToast(
                applicationContext,
                resources.getString(R.string.busy_downloading_pins_and_catches),
                Toast.LENGTH_SHORT
            )
            return
        }
        try {
            AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing = true
            val getPinsAndCatchesForUsersImFollowingService =
                Intent(this, GetDataFromServerServices.GetPinsAndCatchesForUsersImFollowingIntentService::class.java)
            // Stores the centre this request uses. It is null until the Google map has a camera.
            previousCenterOfMap = googleMap?.cameraPosition?.target
            val latitude = previousCenterOfMap?.latitude
                ?: AppInstanceData.myUserInfo.userLastLocationLat.toDouble()
            val longitude = previousCenterOfMap?.longitude
                ?: AppInstanceData.myUserInfo.userLastLocationLon.toDouble()
            getPinsAndCatchesForUsersImFollowingService.putExtra(
                "LOCATION_LAT",
                latitude.toString()
            )
            getPinsAndCatchesForUsersImFollowingService.putExtra(
                "LOCATION_LON",
                longitude.toString()
            )
            val visibleRegion = googleMap?.projection?.visibleRegion
            // xDistance keeps the latitude and moves to the west edge's longitude. yDistance keeps
            // the longitude and moves to the north edge's latitude. Without a visible region the
            // edge value is 0.0, so each distance is measured to that 0.0 coordinate instead.
            val xDistance = NewCommonFunctions.getDistance(
                latitude,
                longitude,
                latitude,
                visibleRegion?.latLngBounds?.southwest?.longitude ?: 0.0
            )
            val yDistance = NewCommonFunctions.getDistance(
                latitude,
                longitude,
                visibleRegion?.latLngBounds?.northeast?.latitude ?: 0.0,
                longitude
            )
            // getDistance results are compared with metre values in checkForMultiplePins. Example:
            // 4000 to the west edge and 6000 to the north edge give DISTANCE "5000.0".
            val averageDistance = (xDistance + yDistance) / 2
            getPinsAndCatchesForUsersImFollowingService.putExtra(
                "DISTANCE",
                averageDistance.toString()
            )
            startService(getPinsAndCatchesForUsersImFollowingService)
            NewCommonFunctions.showCenterToast(
                applicationContext,
                resources.getString(R.string.downloading_pins_and_catches),
                Toast.LENGTH_SHORT
            )
        } catch (e: Exception) {
            e.printStackTrace()
            AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing = false
        }
    }

    /**
     * Builds the same request as the followed-users download, for the visible area, but shows the
     * loading overlay instead of a toast. UpdateMap removes the overlay after drawing, and an
     * error broadcast removes it through dismissAllFragments.
     */
    private fun getPinsAndCatchesForLocation() {
        if (AppInstanceData.isBusyGettingPinsAndCatchesForLocation) {
            NewCommonFunctions.showCenterToast(
                applicationContext,
                resources.getString(R.string.busy_downloading_pins_and_catches),
                Toast.LENGTH_SHORT
            )
            return
        }
        try {
            AppInstanceData.isBusyGettingPinsAndCatchesForLocation = true
            val getPinsAndCatchesService =
                Intent(this, GetDataFromServerServices.GetPinsAndCatchesForLocationIntentService::class.java)
            previousCenterOfMap = googleMap?.cameraPosition?.target
            val latitude = previousCenterOfMap?.latitude
                ?: AppInstanceData.myUserInfo.userLastLocationLat.toDouble()
            val longitude = previousCenterOfMap?.longitude
                ?: AppInstanceData.myUserInfo.userLastLocationLon.toDouble()
            getPinsAndCatchesService.putExtra(
                "LOCATION_LAT",
                latitude.toString()
            )
            getPinsAndCatchesService.putExtra(
                "LOCATION_LON",
                longitude.toString()
            )
            val visibleRegion = googleMap?.projection?.visibleRegion
            val xDistance = NewCommonFunctions.getDistance(
                latitude,
                longitude,
                latitude,
                visibleRegion?.latLngBounds?.southwest?.longitude ?: 0.0
            )
            val yDistance = NewCommonFunctions.getDistance(
                latitude,
                longitude,
                visibleRegion?.latLngBounds?.northeast?.latitude ?: 0.0,
                longitude
            )
            val averageDistance = (xDistance + yDistance) / 2
            getPinsAndCatchesService.putExtra(
                "DISTANCE",
                averageDistance.toString()
            )
            startService(getPinsAndCatchesService)

            // show loading fragment here
            launchLoadingFragment()
        } catch (e: Exception) {
            e.printStackTrace()
            AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false
        }
    }

    /**
     * The title and COUNTER false are passed in the fragment's arguments. The overlay is added
     * under TAG only when no fragment with that tag is attached, so repeated calls do not stack
     * overlays.
     */
    private fun launchLoadingFragment() {
        val title = getString(R.string.downloading_pins_and_catches)
        val loadingFragment = LoadingFloatingFragment()
        val bundle = Bundle()
        bundle.putString("TITLE", title)
        bundle.putBoolean("COUNTER", false)
        loadingFragment.arguments = bundle
        val fragmentManagerInner = supportFragmentManager
        if (fragmentManagerInner.findFragmentByTag(TAG) == null) {
            val fragmentTransaction = fragmentManagerInner.beginTransaction()
            fragmentTransaction.add(
                R.id.mapsScreenMainRelativeLayout,
                loadingFragment,
                TAG
            ).commit()
        }
        this.loadingFragment = loadingFragment
    }

    /**
     * Logged-out users get the dialog instead. Otherwise the database task runs; it rebuilds the
     * filters, publishes the list and redraws.
     */
    private fun getPinsAndCatchesFromDatabaseAndUpdateScreen() {
        if (!AppInstanceData.myAppData.isUserLoggedIn) {
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(
                R.id.mapsScreenMainRelativeLayout,
                50,
                getString(R.string.not_logged_in_message_general),
                this
            )
            return
        }
        GetPinsAndCatchesFromDatabase(WeakReference(this)).execute()
    }

    /**
     * A pin that has not been saved has pkMyPins -1, as set in dropNewPin. Its model is parked in
     * AppInstanceData.unsavedPinInfoModel and UNSAVED_PIN is flagged, so onActivityResult can save
     * or discard it when EDIT_PIN_REQUEST_CODE comes back.
     */
    internal fun launchEditPinActivity(thisPinCatchMarker: PinCatchMarker) {
        val editPinIntent = Intent(this@MainMapActivity, EditPinActivity::class.java)
        editPinIntent.putExtra("PK_MY_PINS", thisPinCatchMarker.pinCatchInfo.pininfoModel.pkMyPins)
        if (thisPinCatchMarker.pinCatchInfo.pininfoModel.pkMyPins == -1) {
            AppInstanceData.unsavedPinInfoModel = thisPinCatchMarker.pinCatchInfo.pininfoModel
            editPinIntent.putExtra("UNSAVED_PIN", true)
        }
        startActivityForResult(editPinIntent, Constants.EDIT_PIN_REQUEST_CODE)
    }

    /**
     * Started with startActivity, so no result from this screen reaches onActivityResult.
     */
    internal fun launchEditCatchActivity(thisPinCatchMarker: PinCatchMarker) {
        val editCatchIntent = Intent(this@MainMapActivity, EditCatchActivity::class.java)
        editCatchIntent.putExtra(
            "PK_MY_CATCHES",
            thisPinCatchMarker.pinCatchInfo.catchData.pkMyCatches
        )
        startActivity(editCatchIntent)
    }

    /**
     * Swaps a pin's model for the fresh database row and redraws only that marker. It returns
     * without change for keys of 0 or less, when the row is missing, or when no marker has that
     * key. The old Google marker is removed before the new one is added with the reloaded icon,
     * and the marker keeps the position it already stored.
     */
    private fun refreshNewlyUpdatedPin(newPinPK: Int) {
        if (newPinPK <= 0) return
        val updatedPin = AppInstanceData.myFhDbHelper.getPinForPkMyPins(newPinPK) ?: return
        val existingPinCatchMarker = findPinCatchMarkerFromPkMyPins(newPinPK) ?: return
        existingPinCatchMarker.marker!!.remove()
        existingPinCatchMarker.pinCatchInfo.pininfoModel = updatedPin
        existingPinCatchMarker.loadIcon()
        val pinMarkerOptions = MarkerOptions().position(existingPinCatchMarker.position).title("LOCATION")
            .snippet("UPDATED PIN").icon(
                BitmapDescriptorFactory.fromBitmap(
                    existingPinCatchMarker.icon
                )
            )
        existingPinCatchMarker.marker = googleMap?.addMarker(pinMarkerOptions)
    }

    /**
     * Records the given location as the centre and sets refreshDistance to the smaller
     * centre-to-edge distance. Example: 3000 to the west edge and 5000 to the north edge give
     * refreshDistance 3000. For logged-in users it refreshes at once, or, while an area download
     * is busy, sets isWaitingToRefresh so UpdateMap refreshes afterwards.
     */
    internal fun updateRefreshDistancePreviousCenterOfMap(location: LatLng) {
        previousCenterOfMap = location
        val latitude = location.latitude
        val longitude = location.longitude
        val visibleRegion = googleMap?.projection?.visibleRegion
        val xDistance = NewCommonFunctions.getDistance(
            latitude,
            longitude,
            latitude,
            visibleRegion?.latLngBounds?.southwest?.longitude ?: 0.0
        )
        val yDistance = NewCommonFunctions.getDistance(
            latitude,
            longitude,
            visibleRegion?.latLngBounds?.northeast?.latitude ?: 0.0,
            longitude
        )
        refreshDistance = min(xDistance, yDistance).toFloat()

        if (AppInstanceData.myAppData.isUserLoggedIn) {
            if (!AppInstanceData.isBusyGettingPinsAndCatchesForLocation) {
                isWaitingToRefresh = false
                didPressRefreshButton()
            } else
                isWaitingToRefresh = true
        }
    }

    /**
     * Rebuilds every marker from AppInstanceData.mapsPinsAndCatchesArray. On the calling thread it
     * clears the flag, the marker list and the map, and shows the processing dialog. A worker then
     * creates, loads, positions and sets up one PinCatchMarker per item, using its index as the
     * counter, and posts back to merge and draw. Each call records a new prepared list as the
     * latest one, so when calls overlap only the newest worker's markers are merged. Older workers
     * still post and run UpdateMap.
     */
    private fun updatePinsAndCatches() {
        AppInstanceData.mustUpdatePinsAndCatches = false
        val pinCatchArray = AppInstanceData.mapsPinsAndCatchesArray
        val preparedPinCatchMarkerArray = ArrayList<PinCatchMarker>()
        latestPreparedPinCatchMarkerArray = preparedPinCatchMarkerArray
        pinCatchMarkerArray.clear()
        googleMap?.clear()

        // Any earlier dialog is closed before the field is replaced, so overlapping calls leave
        // one dialog on screen.
        progressDialog?.dismiss()
        progressDialog = ProgressDialog.show(
            this,
            getString(R.string.processing_map_data),
            getString(R.string.pleaseWait),
            true,
            false
        )

        // Icon loading runs off the UI thread. The worker writes only to its own
        // preparedPinCatchMarkerArray and to nothing shared.
        Thread(Runnable {
            run {
                for ((counter, pinCatch) in pinCatchArray.withIndex()) {
                    val pinCatchMarker = PinCatchMarker(null, pinCatch, this, counter)
                    pinCatchMarker.loadIcon()
                    pinCatchMarker.setPosition()
                    pinCatchMarker.setDraggable()
                    preparedPinCatchMarkerArray.add(pinCatchMarker)
                }
                this.runOnUiThread {
                    // The === identity check keeps older builds out. addAll at index 0 puts these
                    // markers ahead of any added since the clear, such as a pin dropped while the
                    // worker ran.
                    if (preparedPinCatchMarkerArray === latestPreparedPinCatchMarkerArray) pinCatchMarkerArray.addAll(0, preparedPinCatchMarkerArray)
                    UpdateMap().run()
                }
            }
        }).start()
    }

    /**
     * Finds the marker that holds this model; the lookup compares with ==, which calls equals. It
     * reloads the now-saved icon and replaces the Google marker, then shows the saved alert. It
     * returns with no alert when no marker holds the model.
     */
    private fun refreshPinAndAlertForSave(thisPin: PinInfoModel) {
        val savedPin = findPinCatchMarkerForObject(thisPin) ?: return
        savedPin.loadIcon()
        savedPin.marker!!.remove()
        val pinMarkerOptions = MarkerOptions().position(savedPin.position).title("LOCATION").snippet("SAVED PIN").icon(
            BitmapDescriptorFactory.fromBitmap(savedPin.icon)
        )
        savedPin.marker = googleMap?.addMarker(pinMarkerOptions)
        dismissAlertFloatingFragment()
        alertFloatingFragment = DialogUtils.okFloatingFragment(
            R.id.mapsScreenMainRelativeLayout,
            50,
            resources.getString(R.string.saved),
            resources.getString(R.string.your_pin_has_been_successfully_saved),
            this,
            TAG
        )
    }

    /**
     * Creates a local unsaved pin for the current user, with key -1 and type 6, and adds its
     * marker to the list and the map. The marker's draggable flag comes from PinCatchMarker. The
     * camera is centred on the pin and animated to mapZoomLevel when that is above 0: the location
     * search passes 10, and dropping at the map centre passes 0, which keeps the zoom. Saving
     * happens later through the edit screen.
     */
    private fun dropNewPin(latitude: Float, longitude: Float, mapZoomLevel: Int, name: String?) {
        // The list size before the add is the new marker's index, the same counter scheme
        // updatePinsAndCatches uses.
        val pinCatchMarkerCount = pinCatchMarkerArray.size
        val unsavedPin = PinInfoModel()
        unsavedPin.userInfo = AppInstanceData.myUserInfo
        unsavedPin.pinType = 6
        unsavedPin.pkMyPins = -1
        // Falls back to an empty string when no usable name is given, so a null name never reaches
        // the model.
        unsavedPin.pinLocationName = if (CommonFunctions.checkForNonEmptyAndNonNullString(name)) {
            name
        } else {
            ""
        }
        unsavedPin.creationTimestamp = NewCommonFunctions.getUnixTimestampAsString()
        unsavedPin.pinLocation = LatLng(latitude.toDouble(), longitude.toDouble())
        val somePin = PinCatchInfo()
        somePin.pininfoModel = unsavedPin
        val newPin =
            PinCatchMarker(null, somePin, this, pinCatchMarkerCount)
        newPin.loadIcon()
        newPin.setPosition()
        newPin.setDraggable()
        pinCatchMarkerArray.add(newPin)
        val pinMarkerOptions =
            MarkerOptions().position(newPin.position).title("LOCATION").snippet("NEW PIN").icon(
                BitmapDescriptorFactory.fromBitmap(newPin.icon)
            )
        newPin.marker = googleMap?.addMarker(pinMarkerOptions)
        newPin.marker!!.setDraggable(newPin.isDraggable)
        // The centre moves at once with no animation; the zoom is then animated separately.
        moveGoogleMapCamera(latitude.toDouble(), longitude.toDouble())
        if (mapZoomLevel > 0) {
            val zoom: CameraUpdate = CameraUpdateFactory.zoomTo(mapZoomLevel.toFloat())
            googleMap?.animateCamera(zoom)
        }
        // The drip sound plays only when the user's settings allow sounds.
        if (NewCommonFunctions.checkIfSoundsAreAllowed(
                this
            )
        ) NewCommonFunctions.playSoundFromAssetsWithDelay(this, "DRIP")
        dismissAllFragments()
        alertFloatingFragment =
            DialogUtils.okFloatingFragment(
                R.id.mapsScreenMainRelativeLayout,
                50,
                resources.getString(R.string.new_pin_dropped),
                resources.getString(R.string.you_may_now_drag_your_pin_around),
                this,
                TAG
            )
    }

    /**
     * Compares the argument with pininfoModel or catchData, depending on its type, using equals.
     * It returns the first match in list order, or null for a null argument or any other type.
     */
    private fun findPinCatchMarkerForObject(anyObject: Any?): PinCatchMarker? {
        anyObject ?: return null
        for (somePinCatchMarker in pinCatchMarkerArray) {
            val isMatch = when (anyObject) {
                is PinInfoModel -> somePinCatchMarker.pinCatchInfo.pininfoModel == anyObject
                is CatchData -> somePinCatchMarker.pinCatchInfo.catchData == anyObject
                else -> false
            }
            if (isMatch) return somePinCatchMarker
        }
        return null
    }

    /**
     * Searches from the end of the list, so when two entries hold the same Marker the one added
     * later wins.
     */
    internal fun findPinCatchMarkerForMarker(marker: Marker): PinCatchMarker? {
        for (i in pinCatchMarkerArray.indices.reversed()) {
            val somePinCatchMarker = pinCatchMarkerArray[i]
            if (somePinCatchMarker.marker == marker) return somePinCatchMarker
        }
        return null
    }

    /**
     * Keys of 0 or less never match. For a catch with a positive key, the database row is deleted
     * and an upload is requested. If the delete fails, only an error is logged and the marker
     * stays. Otherwise the marker leaves the map and the list, and a deleted alert replaces any
     * open alert.
     */
    private fun removeCatchFromMapAndDelete(catchToDeletePK: Int) {
        var pinCatchMarkerToRemove: PinCatchMarker? = null
        if (catchToDeletePK > 0) pinCatchMarkerToRemove = findPinCatchMarkerFromPkMyCatches(catchToDeletePK)
        if (pinCatchMarkerToRemove != null) {
            if (pinCatchMarkerToRemove.pinCatchInfo.catchData.pkMyCatches > 0) if (!AppInstanceData.myFhDbHelper.deleteCatchFromDatabase(
                    pinCatchMarkerToRemove.pinCatchInfo.catchData,
                    3
                )
            ) {
                Timber.e("ERROR in removeCatchFromMapAndDelete for deleteCatchFromDatabase")
                return
            } else MasterUploaderServices.requestCatchUpload(applicationContext)
            pinCatchMarkerToRemove.marker!!.remove()
            pinCatchMarkerArray.remove(pinCatchMarkerToRemove)
            dismissAlertFloatingFragment()
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                R.id.mapsScreenMainRelativeLayout,
                50,
                resources.getString(R.string.deleted),
                resources.getString(R.string.you_have_successfully_deleted_your_catch),
                this,
                TAG
            )
        }
    }

    /**
     * Attempts the database delete only for a pin with a positive key; a failed delete stops
     * before anything else happens. When the key is -1, the marker is simply removed from the map
     * and the list and the deleted alert is shown.
     */
    private fun removeUnsavedPin(pinToRemove: PinInfoModel?) {
        if (pinToRemove == null) return
        val pinCatchMarkerToRemove = findPinCatchMarkerForObject(pinToRemove) ?: return
        if (pinCatchMarkerToRemove.pinCatchInfo.pininfoModel.pkMyPins > 0) {
            if (!AppInstanceData.myFhDbHelper.deletePinFromDatabase(
                    pinCatchMarkerToRemove.pinCatchInfo.pininfoModel,
                    3
                )
            ) {
                Timber.e("ERROR in removeUnsavedPin deletePinFromDatabase")
                return
            } else MasterUploaderServices.requestPinUpload(applicationContext)
        }
        pinCatchMarkerToRemove.marker!!.remove()
        pinCatchMarkerArray.remove(pinCatchMarkerToRemove)
        dismissAlertFloatingFragment()
        alertFloatingFragment = DialogUtils.okFloatingFragment(
            R.id.mapsScreenMainRelativeLayout,
            50,
            resources.getString(R.string.deleted),
            resources.getString(R.string.you_have_successfully_deleted_your_pin),
            this,
            TAG
        )
    }


    /**
     * Model-based overload, used when the detail panel asks to delete the pin it shows. It follows
     * the same delete and upload rules as the key-based version.
     */
    private fun removePinFromMapAndDelete(pinToRemove: PinInfoModel) {
        val pinCatchMarkerToRemove = findPinCatchMarkerForObject(pinToRemove)
        if (pinCatchMarkerToRemove != null) {
            if (pinCatchMarkerToRemove.pinCatchInfo.pininfoModel.pkMyPins > 0) if (!AppInstanceData.myFhDbHelper.deletePinFromDatabase(
                    pinCatchMarkerToRemove.pinCatchInfo.pininfoModel,
                    3
                )
            ) {
                Timber.e("ERROR in removePinFromMapAndDelete deletePinFromDatabase")
                return
            } else MasterUploaderServices.requestPinUpload(applicationContext)
            pinCatchMarkerToRemove.marker!!.remove()
            pinCatchMarkerArray.remove(pinCatchMarkerToRemove)
            dismissAlertFloatingFragment()
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                R.id.mapsScreenMainRelativeLayout,
                50,
                resources.getString(R.string.deleted),
                resources.getString(R.string.you_have_successfully_deleted_your_pin),
                this,
                TAG
            )
        }
    }

    /**
     * Writes the parked unsaved pin with addOrUpdatePin. On success it requests an upload and
     * redraws the pin's marker with the saved alert; on failure it shows an error alert. In both
     * cases the four image fields of the shared model are set to null afterwards.
     */
    private fun saveNewPinAndAlertForSave() {
        if (AppInstanceData.unsavedPinInfoModel != null) {
            if (AppInstanceData.myFhDbHelper.addOrUpdatePin(
                    AppInstanceData.unsavedPinInfoModel,
                    0,
                    false,
                    false
                )
            ) {
                MasterUploaderServices.requestPinUpload(applicationContext)
                refreshPinAndAlertForSave(AppInstanceData.unsavedPinInfoModel)
            } else {
                dismissAlertFloatingFragment()
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.mapsScreenMainRelativeLayout,
                    50,
                    resources.getString(R.string.sorry),
                    resources.getString(R.string.an_error_occurred_while_trying_to_save_your_pin),
                    this,
                    TAG
                )
            }
            AppInstanceData.unsavedPinInfoModel.pinImage1 = null
            AppInstanceData.unsavedPinInfoModel.pinImage2 = null
            AppInstanceData.unsavedPinInfoModel.pinImage3 = null
            AppInstanceData.unsavedPinInfoModel.pinImage4 = null
        }
    }

    /**
     * Linear search by database key that skips entries without a pin model. Unsaved pins all share
     * -1, so looking up -1 returns the first of them.
     */
    private fun findPinCatchMarkerFromPkMyPins(pkMyPins: Int): PinCatchMarker? {
        for (somePinCatchMarker in pinCatchMarkerArray) {
            if (somePinCatchMarker.pinCatchInfo.pininfoModel != null && somePinCatchMarker.pinCatchInfo.pininfoModel.pkMyPins == pkMyPins) return somePinCatchMarker
        }
        return null
    }

    /**
     * Linear search by catch key that skips entries without catch data.
     */
    private fun findPinCatchMarkerFromPkMyCatches(pkMyCatches: Int): PinCatchMarker? {
        for (somePinCatchMarker in pinCatchMarkerArray) {
            if (somePinCatchMarker.pinCatchInfo.catchData != null && somePinCatchMarker.pinCatchInfo.catchData.pkMyCatches == pkMyCatches) return somePinCatchMarker
        }
        return null
    }

    /**
     * Key-based overload used by onActivityResult. Keys of 0 or less are never looked up, and the
     * delete rules match the catch version.
     */
    private fun removePinFromMapAndDelete(pkMyPinsToDelete: Int) {
        var pinCatchMarkerToRemove: PinCatchMarker? = null
        if (pkMyPinsToDelete > 0) {
            pinCatchMarkerToRemove = findPinCatchMarkerFromPkMyPins(pkMyPinsToDelete)
        }
        if (pinCatchMarkerToRemove != null) {
            if (pinCatchMarkerToRemove.pinCatchInfo.pininfoModel.pkMyPins > 0) if (!AppInstanceData.myFhDbHelper.deletePinFromDatabase(
                    pinCatchMarkerToRemove.pinCatchInfo.pininfoModel,
                    3
                )
            ) {
                Timber.e("ERROR in removePinFromMapAndDelete for deletePinFromDatabase")
                return
            } else MasterUploaderServices.requestPinUpload(applicationContext)
            pinCatchMarkerToRemove.marker!!.remove()
            pinCatchMarkerArray.remove(pinCatchMarkerToRemove)
            dismissAlertFloatingFragment()
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                R.id.mapsScreenMainRelativeLayout,
                50,
                resources.getString(R.string.deleted),
                resources.getString(R.string.you_have_successfully_deleted_your_pin),
                this,
                TAG
            )
        }
    }

    /**
     * Collects every marker within a zoom-dependent radius of the tapped one into
     * multiplePinsArray, including the tapped marker when it is in the list, and reports a cluster
     * when more than one is found. The radius is 1000 m at zoom 10 or below, 200 m above 10, and 1
     * m above 19. Example: at zoom 12, two other pins within 150 m of the tapped pin make three
     * entries and return true.
     */
    private fun checkForMultiplePins(pinCatchMarker: PinCatchMarker): Boolean {
        var closeDistanceInMeters = 1000f
        multiplePinsArray.clear()
        var originLocation: LatLng? = null
        // A catch location is used before a pin location when both exist. With neither, no cluster
        // is reported and the array stays empty.
        if (pinCatchMarker.pinCatchInfo.catchData != null) originLocation =
            pinCatchMarker.pinCatchInfo.catchData.catchLocation else if (pinCatchMarker.pinCatchInfo.pininfoModel != null) originLocation =
            pinCatchMarker.pinCatchInfo.pininfoModel.pinLocation
        if (originLocation == null) return false
        for (i in pinCatchMarkerArray.indices) {
            var someLocation: LatLng?
            if (googleMap?.cameraPosition != null && googleMap?.cameraPosition!!
                    .zoom > 19
            ) closeDistanceInMeters = 1f else if (googleMap?.cameraPosition != null && googleMap?.cameraPosition!!
                    .zoom > 10
            ) closeDistanceInMeters = 200f
            val somePinCatchMarker = pinCatchMarkerArray[i]
            someLocation = if (somePinCatchMarker.pinCatchInfo.catchData != null) somePinCatchMarker.pinCatchInfo.catchData.catchLocation else if (somePinCatchMarker.pinCatchInfo.pininfoModel != null) somePinCatchMarker.pinCatchInfo.pininfoModel.pinLocation else continue
            if (someLocation == null) continue
            if (NewCommonFunctions.getDistance(
                    someLocation.latitude,
                    someLocation.longitude,
                    originLocation.latitude,
                    originLocation.longitude
                ) < closeDistanceInMeters
            ) multiplePinsArray.add(somePinCatchMarker)
        }
        return multiplePinsArray.size > 1
    }

    /**
     * Redraws only when the shared list is non-empty, so an empty result leaves the markers
     * already on the map.
     */
    private fun checkForData() {
        if (AppInstanceData.mapsPinsAndCatchesArray != null && AppInstanceData.mapsPinsAndCatchesArray.size > 0) updatePinsAndCatches()
    }

    /**
     * Called for a tapped marker. After closing all panels it shows the list panel when nearby
     * markers are found; the user's pick comes back as DID_CHOOSE_MULTIPLE_PINS_ROW. For a single
     * item it shows the detail panel with that item's data.
     */
    internal fun launchPinCatchFragment(pinCatchMarker: PinCatchMarker) {
        dismissAllFragments()
        if (checkForMultiplePins(pinCatchMarker)) {
            dismissMultiplePinsFragment()
            if (multiplePinsFragment == null) {
                multiplePinsFragment = MultiplePinsFragment()
                val fragmentManagerInner = supportFragmentManager
                val fragmentTransaction = fragmentManagerInner.beginTransaction()
                fragmentTransaction.add(
                    R.id.multiplePinsFragmentLinearLayout,
                    multiplePinsFragment!!
                )
                fragmentTransaction.commitAllowingStateLoss()
            }
        } else {
            if (pinCatchFragment != null) {
                pinCatchFragment!!.pinCatchInfo = pinCatchMarker.pinCatchInfo
                pinCatchFragment!!.updatePinCatchParameters()
            } else {
                pinCatchFragment = PinCatchFragmentV2()
                pinCatchFragment!!.pinCatchInfo = pinCatchMarker.pinCatchInfo
                val fragmentManagerInner = supportFragmentManager
                val fragmentTransaction = fragmentManagerInner.beginTransaction()
                fragmentTransaction.add(R.id.pinCatchFragmentLinearLayout, pinCatchFragment!!)
                fragmentTransaction.commitAllowingStateLoss()
            }
        }
    }

    /**
     * Copies share mode, index, user index and image name from the broadcast extras into the new
     * fragment's arguments; missing ints become 0. The fragment is created only when the field is
     * null, and it is added only when no fragment with the SHARE_FRAGMENT tag is attached.
     */
    private fun launchShareFragment(extras: Bundle?) {
        if (extras != null) {
            val shareMode = extras.getInt("SHARE_MODE")
            val shareIdx = extras.getInt("SHARE_IDX")
            val userIdx = extras.getString("USER_IDX")
            val filePath = extras.getString("IMAGE_NAME")
            if (shareFragment == null) {
                shareFragment = ShareFragment()
                val bundle = Bundle()
                bundle.putInt("SHARE_MODE", shareMode)
                bundle.putInt("SHARE_IDX", shareIdx)
                bundle.putString("USER_IDX", userIdx)
                bundle.putString("IMAGE_NAME", filePath)
                shareFragment!!.arguments = bundle
                val fragmentManagerInner = supportFragmentManager
                if (fragmentManagerInner.findFragmentByTag("SHARE_FRAGMENT") == null) {
                    val fragmentTransaction = fragmentManagerInner.beginTransaction()
                    fragmentTransaction.add(
                        R.id.shareFragmentLinearLayout,
                        shareFragment!!,
                        "SHARE_FRAGMENT"
                    ).commit()
                }
            }
        }
    }

    /**
     * Row numbers index multiplePinsArray as checkForMultiplePins last filled it; negative or
     * out-of-range rows are ignored. An open detail panel is reused by swapping its data and
     * calling updatePinCatchParameters, and otherwise a new one is added.
     */
    private fun launchPinCatchFragmentWithChosenRow(chosenRowNumber: Int) {
        if (chosenRowNumber < 0) return
        if (multiplePinsArray.size > chosenRowNumber) {
            val pinCatchMarker = multiplePinsArray[chosenRowNumber]
            if (pinCatchFragment != null) {
                pinCatchFragment!!.pinCatchInfo = pinCatchMarker.pinCatchInfo
                pinCatchFragment!!.updatePinCatchParameters()
            } else {
                pinCatchFragment = PinCatchFragmentV2()
                pinCatchFragment!!.pinCatchInfo = pinCatchMarker.pinCatchInfo
                val fragmentManagerInner = supportFragmentManager
                val fragmentTransaction = fragmentManagerInner.beginTransaction()
                fragmentTransaction.add(R.id.pinCatchFragmentLinearLayout, pinCatchFragment!!)
                fragmentTransaction.commit()
            }
        }
    }

    /**
     * Builds the rating arguments with defaults of type 0, index 0, value 1 and not rated. A
     * rating already stored for this user replaces the value and marks it rated. Example: the
     * extras say RATE_VALUE 4 but the database holds 2 for this user, so the panel opens with 2
     * and DID_RATE_THIS_OBJECT true.
     */
    private fun launchRateFragment(extras: Bundle?) {
        if (extras != null) {
            val rateObjectType =
                if (extras.containsKey("RATE_OBJECT_TYPE")) extras.getInt("RATE_OBJECT_TYPE") else 0
            val rateObjectIdx =
                if (extras.containsKey("RATE_OBJECTIDX")) extras.getInt("RATE_OBJECTIDX") else 0
            var rateValue = if (extras.containsKey("RATE_VALUE")) extras.getInt("RATE_VALUE") else 1
            var didAlreadyRate =
                extras.containsKey("DID_RATE_THIS_OBJECT") && extras.getBoolean("DID_RATE_THIS_OBJECT")
            if (rateFragment == null) {
                rateFragment = RateFragment()
                val bundle = Bundle()
                bundle.putInt("RATE_OBJECT_TYPE", rateObjectType)
                bundle.putInt("RATE_OBJECTIDX", rateObjectIdx)
                if (AppInstanceData.myFhDbHelper.checkIfRateExistsForUser(
                        rateObjectType,
                        rateObjectIdx,
                        AppInstanceData.myUserInfo.useridx
                    )
                ) {
                    val existingRate = AppInstanceData.myFhDbHelper.getRateForUserFromDatabase(
                        rateObjectType,
                        rateObjectIdx,
                        AppInstanceData.myUserInfo.useridx
                    )
                    if (existingRate != null) rateValue = existingRate.rateValue
                    didAlreadyRate = true
                }
                bundle.putBoolean("DID_RATE_THIS_OBJECT", didAlreadyRate)
                bundle.putInt("RATE_VALUE", rateValue)
                rateFragment!!.arguments = bundle
                val fragmentManagerInner = supportFragmentManager
                if (fragmentManagerInner.findFragmentByTag("RATE_FRAGMENT") == null) {
                    val fragmentTransaction = fragmentManagerInner.beginTransaction()
                    fragmentTransaction.add(R.id.rateFragmentLinearLayout, rateFragment!!, "RATE_FRAGMENT").commit()
                }
            }
        }
    }

    /**
     * The flag is cleared before checkForData, so a raised flag with an empty list is used up
     * without a redraw.
     */
    internal fun updatePinsAndCatchesData() {
        if (AppInstanceData.mustUpdatePinsAndCatches) {
            AppInstanceData.mustUpdatePinsAndCatches = false
            checkForData()
        }
    }

    /**
     * Dispatches app broadcasts by action string and ignores a null intent. Session errors log out
     * and release the busy flag named by ERROR_ENTITY. Error broadcasts release that flag and, for
     * the two area downloads, replace the panels with an error alert. Finish broadcasts release
     * the flag and redraw. The remaining actions drive pin dropping, search, panels, alerts and
     * the map token.
     */
    override fun performBroadcastAction(context: Context, intent: Intent?, broadcastAction: String?) {
        if (intent == null) return
        // The busy flag is cleared here as well, so the download that hit the session error can be
        // started again.
        if (broadcastAction == "Undefined SessionID" || broadcastAction == "Invalid SessionID") {
            handleLogout(this, true)
            when (intent.getStringExtra("ERROR_ENTITY")) {
                "GetPinsForUserIntentService" -> AppInstanceData.isBusyGettingMyPins = false
                "GetPinsAndCatchesForLocationIntentService" -> AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false
                "GetPinsAndCatchesForUsersImFollowingIntentService" -> AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing =
                    false
            }
        } else if (broadcastAction == "ERROR_WITH_STRING") {
            // For my-pins errors only the busy flag is cleared; no alert is shown.
            when (intent.getStringExtra("ERROR_ENTITY")) {
                "GetPinsForUserIntentService" -> AppInstanceData.isBusyGettingMyPins = false
                "GetPinsAndCatchesForLocationIntentService" -> {
                    AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false
                    dismissAllFragments()
                    // Shows the service's own error text when the intent carries one, and a
                    // generic message otherwise.
                    if (intent.hasExtra("error")) alertFloatingFragment =
                        DialogUtils.okFloatingFragment(
                            R.id.mapsScreenMainRelativeLayout,
                            50,
                            resources.getString(R.string.sorry),
                            intent.getStringExtra("error"),
                            this,
                            TAG
                        ) else alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.mapsScreenMainRelativeLayout,
                        50,
                        resources.getString(R.string.sorry),
                        resources.getString(R.string.an_error_occurred_while_trying_to_get_pins_and_catches_for_this_location),
                        this,
                        TAG
                    )
                }
                "GetPinsAndCatchesForUsersImFollowingIntentService" -> {
                    AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing = false
                    dismissAllFragments()
                    if (intent.hasExtra("error")) {
                        alertFloatingFragment = DialogUtils.okFloatingFragment(
                            R.id.mapsScreenMainRelativeLayout,
                            50,
                            resources.getString(R.string.sorry),
                            intent.getStringExtra("error"),
                            this,
                            TAG
                        )
                    } else {
                        alertFloatingFragment = DialogUtils.okFloatingFragment(
                            R.id.mapsScreenMainRelativeLayout,
                            50,
                            resources.getString(R.string.sorry),
                            resources.getString(R.string.an_error_occurred_while_trying_to_get_pins_and_catches_for_this_location),
                            this,
                            TAG
                        )
                    }
                }
            }
        } else if (broadcastAction == "ERROR_NO_STRING") {
            when (intent.getStringExtra("ERROR_ENTITY")) {
                "GetPinsForUserIntentService" -> AppInstanceData.isBusyGettingMyPins = false
                "GetPinsAndCatchesForLocationIntentService" -> {
                    AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false
                    dismissAllFragments()
                    alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.mapsScreenMainRelativeLayout,
                        50,
                        resources.getString(R.string.sorry),
                        resources.getString(R.string.an_error_occurred_while_trying_to_get_pins_and_catches_for_this_location),
                        this,
                        TAG
                    )
                }
                "GetPinsAndCatchesForUsersImFollowingIntentService" -> {
                    AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing = false
                    dismissAllFragments()
                    alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.mapsScreenMainRelativeLayout,
                        50,
                        resources.getString(R.string.sorry),
                        resources.getString(R.string.an_error_occurred_while_trying_to_get_pins_and_catches_for_this_location),
                        this,
                        TAG
                    )
                }
            }
        } else if (broadcastAction == "DROP_NEW_PIN_AT_LOCATION") {
            // An error shows an alert, and DISMISS_DROP_PIN_FRAGMENT ends handling. Otherwise all
            // panels close and a pin is dropped at the sent coordinates with zoom 10. Missing
            // coordinates default to 0.0.
            if (intent.hasExtra("error")) {
                dismissAlertFloatingFragment()
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.mapsScreenMainRelativeLayout,
                    50,
                    resources.getString(R.string.sorry),
                    intent.getStringExtra("error"),
                    this,
                    TAG
                )
                return
            } else if (intent.hasExtra("DISMISS_DROP_PIN_FRAGMENT")) {
                return
            }
            dismissAllFragments()
            val nameOfPinLocation =
                if (intent.hasExtra("LOCATION_NAME")) intent.getStringExtra("LOCATION_NAME") else ""
            dropNewPin(
                intent.getFloatExtra("DROP_NEW_PIN_LAT", 0.0f),
                intent.getFloatExtra("DROP_NEW_PIN_LON", 0.0f),
                10,
                nameOfPinLocation
            )
        } else if (broadcastAction == "DROP_NEW_PIN_AT_CENTER_OF_MAP") {
            dismissAllFragments()
            // Uses the Google map centre, then the last stored centre, then the user's last stored
            // location. Zoom 0 keeps the current zoom.
            val location = googleMap?.cameraPosition?.target ?: previousCenterOfMap
            val latitude = location?.latitude ?: AppInstanceData.myUserInfo.userLastLocationLat
            val longitude = location?.longitude ?: AppInstanceData.myUserInfo.userLastLocationLon
            dropNewPin(latitude.toFloat(), longitude.toFloat(), 0, null)
        } else if (broadcastAction == "LOCATION_FOR_NAME_PARAMETER_ERROR" ||
            broadcastAction == "SEARCH_LOCATION_FOR_NAME_PARAMETER_ERROR"
        ) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                R.id.mapsScreenMainRelativeLayout,
                50,
                resources.getString(R.string.sorry),
                resources.getString(R.string.could_not_get_a_valid_location_for_that_name),
                this,
                TAG
            )
        } else if (broadcastAction == "SEARCH_LOCATION_FOR_NAME_FOUND") {
            if (intent.hasExtra("error")) {
                dismissAlertFloatingFragment()
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.mapsScreenMainRelativeLayout,
                    50,
                    resources.getString(R.string.sorry),
                    resources.getString(R.string.could_not_get_a_valid_location_for_that_name),
                    this,
                    TAG
                )
                return
            } else if (intent.hasExtra("DISMISS_SEARCH_ON_MAP_FRAGMENT")) {
                dismissSearchOnMapFragment()
                return
            }
            // In the Google views the camera animates to the result at zoom 10 and refreshes when
            // the animation finishes, but not when it is cancelled. In bathymetry view the Mapbox
            // camera moves with no refresh, and the zoom is taken from Google's and kept within 8
            // to 9. Example: Google zoom 8.5 stays 8.5, while zoom 12, or the default 10 with no
            // camera, becomes 8.7.
            when (currentMapType) {
                MapType.STREET_VIEW, MapType.SATELLITE_VIEW -> {
                    val zoom: CameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            intent.getFloatExtra("SEARCH_LOCATION_LAT", 0f).toDouble(),
                            intent.getFloatExtra("SEARCH_LOCATION_LON", 0f).toDouble()
                        ), 10f
                    )
                    googleMap?.animateCamera(zoom, object : GoogleMap.CancelableCallback {
                        override fun onFinish() {
                            didPressRefreshButton()
                        }

                        override fun onCancel() {}
                    })
                }
                MapType.BATHYMETRY_VIEW -> {
                    var zoom: Double = googleMap?.cameraPosition?.zoom?.toDouble() ?: 10.0
                    if (zoom > 9 || zoom < 8) {
                        zoom = 8.7
                    }
                    val cameraUpdate = com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLngZoom(
                        com.mapbox.mapboxsdk.geometry.LatLng(
                            intent.getFloatExtra("SEARCH_LOCATION_LAT", 0f)
                                .toDouble(),
                            intent.getFloatExtra("SEARCH_LOCATION_LON", 0f).toDouble()
                        ), zoom
                    )
                    mapBoxMap?.animateCamera(cameraUpdate)
                }
            }
        } else if (broadcastAction == "DID_FINISH_GETTING_PINS_AND_CATCHES_FOR_LOCATION") {
            // Finish broadcasts clear the busy flag before redrawing. The two area downloads
            // redraw straight from AppInstanceData; for my pins the database path runs instead,
            // which applies the filters before redrawing.
            AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false
            updatePinsAndCatches()
        } else if (broadcastAction == "DID_FINISH_GETTING_PINS_AND_CATCHES_FOR_USERS_IM_FOLLOWING") {
            AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing = false
            updatePinsAndCatches()
        } else if (broadcastAction == "DID_FINISH_GETTING_MY_PINS") {
            AppInstanceData.isBusyGettingMyPins = false
            getPinsAndCatchesFromDatabaseAndUpdateScreen()
        } else if (broadcastAction == "DID_FINISH_GETTING_MY_CATCHES") {
            AppInstanceData.isBusyGettingMyCatches = false
        } else if (broadcastAction == "ALERT_FRAGMENT_RESULT") {
            // Login dialog answers: YES calls handleLogout with false when a connection is
            // available, and NO closes the dialog. DISMISS_ALERT_FLOATING_FRAGMENT closes the
            // alert if one is open, otherwise the login dialog.
            if (intent.getStringExtra("CALLING_ENTITY") == "DISPLAY_LOGIN_FRAGMENT") {
                val result = intent.getStringExtra("RESULT")
                when {
                    result =="YES" -> {
                        if (checkForValidConnection(true)) {
                            dismissNotLoggedInFloatingFragment()
                            handleLogout(this, false)
                        }
                    }
                    result == "NO" -> dismissNotLoggedInFloatingFragment()
                    result == "DISMISS_ALERT_FLOATING_FRAGMENT" -> {
                        if (alertFloatingFragment != null) dismissAlertFloatingFragment() else if (notLoggedInAlertFloatingFragment != null) dismissNotLoggedInFloatingFragment()
                    }
                }
            } else if (intent.getStringExtra("CALLING_ENTITY") == TAG) {
                val result = intent.getStringExtra("RESULT")
                when {
                    result=="OK" -> dismissAlertFloatingFragment()
                    result == "DISMISS_ALERT_FLOATING_FRAGMENT" -> dismissAlertFloatingFragment()
                }
            }
        } else if (broadcastAction == "UPDATE_FOR_LOGIN_STATUS") {
            // For a login status change, only the upgrade notice with the latest version is
            // handled here.
            if (AppInstanceData.NEED_FISHHUNTER_UPGRADE) {
                NewCommonFunctions.showCenterToast(
                    applicationContext,
                    resources.getString(R.string.please_upgrade_to_version)
                        .toString() + " " + AppInstanceData.LATEST_FISHHUNTER_VERSION,
                    Toast.LENGTH_LONG
                )
            }
        } else if (broadcastAction == "PIN_CATCH_FRAGMENT") {
            // Detail-panel actions: close it, delete the pin it shows by model, or delete a catch
            // by key. The pin delete needs the panel still open, since its pinCatchInfo identifies
            // the pin.
            if (intent.hasExtra("DISMISS_PIN_CATCH_FRAGMENT")) dismissPinCatchFragment() else if (intent.hasExtra(
                    "DELETE_PIN"
                )
            ) {
                if (pinCatchFragment != null) {
                    removePinFromMapAndDelete(pinCatchFragment!!.pinCatchInfo.pininfoModel)
                    dismissPinCatchFragment()
                }
            } else if (intent.hasExtra("DELETE_CATCH")) {
                if (intent.hasExtra("PK_MY_CATCHES")) removeCatchFromMapAndDelete(
                    intent.getIntExtra(
                        "PK_MY_CATCHES",
                        0
                    )
                )
                dismissPinCatchFragment()
            }
        } else if (broadcastAction == "DID_RECEIVE_NEW_NOTIFICATION") {
            // A new notification closes every panel and shows its message in an alert.
            dismissAllFragments()
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                R.id.mapsScreenMainRelativeLayout,
                50,
                resources.getString(R.string.new_notification),
                intent.extras!!.getString("message"),
                this,
                TAG
            )
        } else if (broadcastAction == "DISMISS_MULTIPLE_PINS_FRAGMENT") {
            dismissMultiplePinsFragment()
        } else if (broadcastAction == "DID_CHOOSE_MULTIPLE_PINS_ROW") {
            dismissMultiplePinsFragment()
            // The chosen row is valid only while multiplePinsArray is unchanged since the list
            // panel opened. A missing extra gives -1, which is rejected.
            if (intent.hasExtra("CHOSEN_ROW_NUMBER")) launchPinCatchFragmentWithChosenRow(intent.getIntExtra("CHOSEN_ROW_NUMBER", -1))
        } else if (broadcastAction == "LAUNCH_SHARE_FRAGMENT") launchShareFragment(intent.extras) else if (broadcastAction == "LAUNCH_RATE_FRAGMENT") launchRateFragment(
            intent.extras
        ) else if (broadcastAction == "SHARE_FRAGMENT") dismissShareFragment() else if (broadcastAction == "RATE_FRAGMENT") {
            dismissRateFragment()
            // A success alert follows only when DID_JUST_RATE is present; otherwise the rating
            // panel just closes.
            if (intent.extras!!.containsKey("DID_JUST_RATE")) {
                dismissAlertFloatingFragment()
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.mapsScreenMainRelativeLayout,
                    50,
                    resources.getString(R.string.success),
                    resources.getString(R.string.successfully_rated),
                    this,
                    TAG
                )
            }
        } else if (broadcastAction == "REQUEST_NEW_ACCESS_TOKEN") {
            // Token answers are handled only when addressed to TAG, the calling entity set in
            // requestMapsAccessToken. An error counts as failure only when its value is
            // RequestNewAccessTokenIntentService. A received token is written to the token file.
            if (intent.getStringExtra("CALLING_ENTITY") == TAG) {
                if (intent.hasExtra("error")) {
                    if (intent.getStringExtra("error") == "RequestNewAccessTokenIntentService") {
                        Timber.d("Refresh Token Failed")
                        didErrorWhileGettingNewNavicoAccessToken()
                    }
                } else if (intent.hasExtra("accessToken")) {
                    val accessToken = intent.getStringExtra("accessToken")
                    Timber.d("Refresh Token Successfully")
                    didGetNewNavicoAccessToken(accessToken)
                }
            }
        } else if (broadcastAction == "UPDATED_STYLE_JSON") {
            // Reloads the Mapbox style once the style file has been updated, then aligns its
            // camera with the Google map.
            updateMapStyle()
        }
    }

    /**
     * Cycles street → satellite → bathymetry → street and ignores isSwitchOn. Entering bathymetry
     * keeps Google on satellite underneath and fetches the token, asking for permissions first if
     * any are missing. Leaving it moves the Google camera to the Mapbox position. It then updates
     * containers and buttons, records the switch with analytics, and saves the map type with the
     * layer settings. isSatelliteView ends true for satellite and bathymetry and false for street.
     */
    override fun didPressSatelliteSwitch(isSwitchOn: Boolean) {
        val mapLayerFilterSettings = NewCommonFunctions.getMapLayerFilterSettings(this@MainMapActivity)
        mapLayerFilterSettings.isSatelliteView = true
        when (currentMapType) {
            MapType.STREET_VIEW -> {
                currentMapType = MapType.SATELLITE_VIEW
                googleMap?.mapType = GoogleMap.MAP_TYPE_SATELLITE
                mapLayerFilterSettings.isSatelliteView = true
                shouldGetData = true
            }
            MapType.SATELLITE_VIEW -> {
                currentMapType = MapType.BATHYMETRY_VIEW
                googleMap?.mapType = GoogleMap.MAP_TYPE_SATELLITE
                shouldGetData = false
                if (shouldRequestPermissions()) {
                    handlePermissions(
                        REQUIRED_PERMISSIONS,
                        PERMISSIONS_REQUEST_CODE,
                        ::getNavicoToken
                    )
                } else {
                    getNavicoToken()
                }
            }
            MapType.BATHYMETRY_VIEW -> {
                currentMapType = MapType.STREET_VIEW
                googleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
                mapLayerFilterSettings.isSatelliteView = false
                shouldGetData = true
                moveGoogleMapCamera()
            }
        }
        updateUiBasedOnMapType()
        AppsFlyerUtils.trackMainMapSwitchEvent(
            this@MainMapActivity,
            currentMapType.value
        )
        mapLayerFilterSettings.mapType = currentMapType.value
        NewCommonFunctions.saveMapLayerSettingsToDatabase(
            mapLayerFilterSettings,
            applicationContext
        )
    }

    /**
     * Shows the Google container for street and satellite and the Mapbox container for bathymetry.
     * In bathymetry the filter, drop-pin and refresh controls are disabled and the refresh icon is
     * greyed. Each mode's explanation dialog appears only once per instance, because its database
     * flag is set before the dialog is shown.
     */
    internal fun updateUiBasedOnMapType() {
        when (currentMapType) {
            MapType.STREET_VIEW -> {
                findViewById<FrameLayout>(R.id.flGoogleMapContainer).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.flMapViewContainer).visibility = View.INVISIBLE
                findViewById<Button>(R.id.btnFilter).isEnabled = true
                findViewById<Button>(R.id.btnDropPin).isEnabled = true
                findViewById<ImageView>(R.id.refreshImageView).isEnabled = true
                findViewById<ImageView>(R.id.ivRefresh).clearColorFilter()
                if(!AppInstanceData.myFhDbHelper.checkIfInstanceDidShowMapsControllerStreetViewPrompt()){
                    AppInstanceData.myFhDbHelper.setInstanceDidShowMapsControllerStreetViewPrompt()
                    val title = getString(R.string.street_view)
                    val body = getString(R.string.see_fishing_spots_and_catches_on_a_simple_map)
                    val actionText = getString(R.string.got_it)
                    showCustomLegacyDialog(title,body,actionText)
                }
            }
            MapType.SATELLITE_VIEW -> {
                findViewById<FrameLayout>(R.id.flGoogleMapContainer).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.flMapViewContainer).visibility = View.INVISIBLE
                findViewById<Button>(R.id.btnFilter).isEnabled = true
                findViewById<Button>(R.id.btnDropPin).isEnabled = true
                findViewById<ImageView>(R.id.refreshImageView).isEnabled = true
                findViewById<ImageView>(R.id.ivRefresh).clearColorFilter()
                if(!AppInstanceData.myFhDbHelper.checkIfInstanceDidShowMapsControllerSatelliteViewPrompt()){
                    AppInstanceData.myFhDbHelper.setInstanceDidShowMapsControllerSatelliteViewPrompt()
                    val title = getString(R.string.satellite_view)
                    val body = getString(R.string.see_fishing_spots_and_catches_on_a_satellite_view)
                    val actionText = getString(R.string.got_it)
                    showCustomLegacyDialog(title,body,actionText)
                }
            }

            MapType.BATHYMETRY_VIEW -> {
                findViewById<FrameLayout>(R.id.flGoogleMapContainer).visibility = View.INVISIBLE
                findViewById<FrameLayout>(R.id.flMapViewContainer).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnFilter).isEnabled = false
                findViewById<Button>(R.id.btnDropPin).isEnabled = false
                findViewById<ImageView>(R.id.refreshImageView).isEnabled = false
                // SRC_IN paints the icon's shape solid grey; switching back to a Google mode
                // clears this filter.
                findViewById<ImageView>(R.id.ivRefresh).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)

                if(!AppInstanceData.myFhDbHelper.checkIfInstanceDidShowMapsControllerBathymetryViewPrompt()){
                    AppInstanceData.myFhDbHelper.setInstanceDidShowMapsControllerBathymetryViewPrompt()
                    val title = getString(R.string.bathymetry_view)
                    val body = getString(R.string.this_map_gives_you_depth_and_contour_detail)
                    val actionText = getString(R.string.got_it)
                    showCustomLegacyDialog(title,body,actionText)
                }
            }
        }
    }

    /**
     * Fetches the token only for this request code and only when isPermissionsGranted accepts the
     * returned permissions. Any other outcome leaves the bathymetry map as it was.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST_CODE && isPermissionsGranted(
                permissions
            )
        ) {
            getNavicoToken()
        }
    }

    /**
     * With a connection, it reuses the stored style when the style file exists and the stored
     * token needs no renewal; otherwise it requests a new token in the background, and the answer
     * returns as REQUEST_NEW_ACCESS_TOKEN. Offline, it only warns that tiles may come from cache.
     * It runs on resume, every five minutes after that, after permissions are granted, and when
     * bathymetry mode is chosen or its map is ready.
     */
    internal fun getNavicoToken() {
        if (IOUtils.checkConnectivity(this))
            if (NavicoTokenHelper.checkIfStyleFileExist(this) &&
                AppInstanceData.navicoMapToken != null &&
                !NavicoTokenHelper.checkIfNewTokenRequired(AppInstanceData.navicoMapToken)
            ) {
                updateMapStyle()
            } else {
                Timber.d("RequestAccessToken")
                requestMapsAccessToken()
            }
        else {
            NewCommonFunctions.showCenterToast(
                this,
                getString(R.string.you_do_not_have_an_internet_connection_so_map_tiles_may_not_load_the_app_will_attempt_to_find_tiles_cached_in_memory),
                Toast.LENGTH_LONG
            )
        }
    }

    /**
     * True when any required permission is missing. The message resource in each pair is not used
     * here.
     */
    private fun shouldRequestPermissions(): Boolean {
        return REQUIRED_PERMISSIONS.any { (permission, _) ->
            !isPermissionGranted(permission)
        }
    }

    /**
     * Setting CALLING_ENTITY to TAG makes the reply broadcast pass the check in
     * performBroadcastAction.
     */
    private fun requestMapsAccessToken() {
        val updateTokenIntent = Intent()
        updateTokenIntent.putExtra("CALLING_ENTITY", TAG)
        NavicoTokenHelper.RequestNewAccessTokenIntentService.enqueueWork(this, updateTokenIntent)
    }

    /**
     * Only writes the token to its file. The style is reloaded when an UPDATED_STYLE_JSON
     * broadcast arrives.
     */
    private fun didGetNewNavicoAccessToken(newToken: String?) {
        NavicoTokenHelper.updateAccessTokenInFile(this, newToken)
    }

    private fun didErrorWhileGettingNewNavicoAccessToken() {
        NewCommonFunctions.showCenterToast(
            this,
            getString(R.string.could_not_get_map_authorization_so_tiles_may_not_load_the_app_will_attempt_to_find_tiles_cached_in_memory),
            Toast.LENGTH_LONG
        )
    }

    /**
     * Loads the style from the stored style file path into Mapbox, then aligns its camera with the
     * Google map. Without a Mapbox map, both steps do nothing.
     */
    private fun updateMapStyle() {
        mapBoxMap?.setStyle(
            Style.Builder().fromUrl(AppInstanceData.navicoStyleFilePath)
        )
        moveMapBoxCamera()
    }

    override fun setSatelliteSwitchClickable(mSwitch: FishhunterSwitchButton?) {
    }

    /**
     * Runs on the UI thread, posted from updatePinsAndCatches. It clears the Google map and adds a
     * marker for every entry in pinCatchMarkerArray, storing each new Marker back on its entry so
     * findPinCatchMarkerForMarker can match taps. It then removes the loading overlay, closes the
     * processing dialog, and runs one refresh if isWaitingToRefresh was set.
     */
    private inner class UpdateMap : Runnable {
        override fun run() {
            googleMap?.clear()
            for (somePinCatchMarker in pinCatchMarkerArray) {
                val pinMarkerOptions =
                    MarkerOptions().position(somePinCatchMarker.position).title("LOCATION").snippet("DOWNLOADED PIN").icon(
                        BitmapDescriptorFactory.fromBitmap(somePinCatchMarker.icon)
                    )
                somePinCatchMarker.marker = googleMap?.addMarker(pinMarkerOptions)
                somePinCatchMarker.marker!!.setDraggable(somePinCatchMarker.isDraggable)
                // While markers are being added, the open dialog's title changes to show the map
                // is updating.
                if (progressDialog != null && progressDialog!!.isShowing) {
                    progressDialog!!.setTitle(resources.getString(R.string.updating_map))
                }
            }
            dismissLoadingFragment()
            if (progressDialog != null && progressDialog!!.isShowing) progressDialog!!.dismiss()

            // Run a refresh that was requested while the download was busy
            if (isWaitingToRefresh) {
                isWaitingToRefresh = false
                didPressRefreshButton()
            }
        }
    }
}
