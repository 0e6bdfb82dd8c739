/*
 * Shows the signed-in user's pins and catches as markers on a Google map, and turns taps, drags,
 * searches and dialog results into edits, deletions and reloads. onResume calls setUpMapIfNeeded,
 * whose async map callback installs listeners, positions the camera and applies saved layer
 * settings. Refreshes then go, by peopleType, to server intent services or to a local-database
 * AsyncTask. Results return as actions in performBroadcastAction, which clears static busy flags
 * in AppInstanceData and calls updatePinsAndCatches. That builds PinCatchMarker objects on a
 * worker thread and draws them through UpdateMap on the main thread, keeping pinCatchMarkerArray
 * as the link between data and Google markers.
 */
package com.velnevel.fishhunter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.customViews.FishhunterSwitchButton;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.MapLayerInfo;
import com.velnevel.fishhunter.data.PinCatchInfo;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.data.RateData;
import com.velnevel.fishhunter.floatingFragments.LoadingFloatingFragment;
import com.velnevel.fishhunter.fragments.MultiplePinsFragment;
import com.velnevel.fishhunter.fragments.PinCatchFragmentV2;
import com.velnevel.fishhunter.fragments.RateFragment;
import com.velnevel.fishhunter.fragments.SatelliteMenuFragment;
import com.velnevel.fishhunter.fragments.SearchOnMapFragmentV2;
import com.velnevel.fishhunter.fragments.ShareFragment;
import com.velnevel.fishhunter.interfaces.BaseV2Activity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.PinCatchMarker;
import com.velnevel.fishhunter.utils.AppsFlyerUtils;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;

public class MapActivity extends BaseV2Activity {

    private LinearLayout topMenuFilterLinearLayout, topMenuDropPinLinearLayout, topMenuSearchLinearLayout;
    private RelativeLayout topMenuSatellitePullUpButtonRelativeLayout;
    private ImageView topMenuSatellitePullUpImageView;
    private TextView titleTextView;
    private RelativeLayout backButtonRelativeLayout, refreshButtonRelativeLayout;
    private ImageView backButtonImageView, refreshImageView;
    /**
     * The simple class name doubles as the tag of the loading fragment and as the calling entity
     * handed to OK alerts, which performBroadcastAction matches on ALERT_FRAGMENT_RESULT to
     * dismiss them.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * Null until the getMapAsync callback in setUpMapIfNeeded runs; that null is how
     * setUpMapIfNeeded tells a first setup from a later resume, and most other methods assume it
     * is already set.
     */
    private GoogleMap mMap;
    /**
     * Each floating fragment field is non-null only while its fragment is shown; the dismiss
     * methods remove the fragment and reset the field, so the next launch creates a fresh
     * instance.
     */
    private SearchOnMapFragmentV2 searchOnMapFragment;
    private ShareFragment shareFragment;
    private RateFragment rateFragment;
    private MultiplePinsFragment multiplePinsFragment;
    private PinCatchFragmentV2 pinCatchFragment;
    private SatelliteMenuFragment satelliteMenuFragment;

    /**
     * While true, the map callback moves the camera to the stored local position at zoom 4, and
     * the first camera-idle event clears it and runs one refresh for a logged-in user.
     */
    private boolean callRefreshOnStart;

    /**
     * Read from the saved map-layer settings and dispatched in didPressRefreshButton: 1 fetches
     * pins and catches around the map center, 2 fetches the user's own pins, 3 fetches those of
     * followed users; any other value makes a refresh do nothing.
     */
    private int peopleType;
    /**
     * Entries currently drawn on the map, each pairing a PinCatchInfo with the Google Marker added
     * for it; every lookup below scans it linearly, and the worker in updatePinsAndCatches only
     * fills its own list, leaving the merge into this one to the main thread.
     */
    private ArrayList<PinCatchMarker> pinCatchMarkerArray;
    /**
     * List being built by the most recent updatePinsAndCatches worker. Older builds are not merged.
     */
    private ArrayList<PinCatchMarker> latestPreparedPinCatchMarkerArray;
    /**
     * Loaded from the saved map-layer settings when the map becomes ready.
     */
    public boolean isSatelliteSwitchOn;

    /**
     * Shown only by getPinsAndCatchesForLocation and removed either by UpdateMap once markers are
     * drawn or by dismissAllFragments.
     */
    private LoadingFloatingFragment loadingFragment;
    /**
     * Shared by updatePinsAndCatches and GetPinsAndCatchesFromDatabase; whichever showed a dialog
     * last owns this field, and UpdateMap and onPostExecute dismiss whatever it points at.
     */
    private ProgressDialog progressDialog;

    /**
     * Camera-center movement, in the units of NewCommonFunctions.getDistance, beyond which an idle
     * camera triggers a refresh. It starts at 0 and is only recomputed in
     * updateRefreshDistancePreviousCenterOfMap, so until that first recomputation any movement at
     * all after a fetch passes the check.
     */
    private float refreshDistance;
    /**
     * Set when the camera moved far enough while a location download was still busy; UpdateMap
     * clears it and replays the refresh after drawing, so the move is not lost.
     */
    private boolean isWaitingToRefresh;

    /**
     * Center the last fetch or threshold update was measured from. Only the location and
     * followed-users fetches and updateRefreshDistancePreviousCenterOfMap set it, so while
     * peopleType is 2 and nothing else has run it stays null and the camera-idle distance check is
     * skipped.
     */
    private LatLng previousCenterOfMap;

    /**
     * Entries lying near the tapped marker, refilled by checkForMultiplePins; the row number sent
     * with DID_CHOOSE_MULTIPLE_PINS_ROW indexes into this list.
     */
    public ArrayList<PinCatchMarker> multiplePinsArray;

    boolean isFirstStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before createControlReferences, which looks up every view by
        // id.
        setContentView(R.layout.activity_map);

        createControlReferences();

        //refresh once the map has become idle for the first time
        callRefreshOnStart = true;

        // Only the lists are created here; the map itself is set up in onResume, so a resume after
        // the map exists just redraws pending data.
        pinCatchMarkerArray = new ArrayList<>();
        multiplePinsArray = new ArrayList<>();
    }

    /**
     * Binds the title, header buttons and top-menu items to their handlers. The back button starts
     * invisible and is shown only while the search fragment is open, through updateButtonAndTitle.
     */
    private void createControlReferences() {
        titleTextView = (TextView) findViewById(R.id.titlePlainTextView);
        titleTextView.setText(getResources().getString(R.string.maps));

        backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backImageButtonRelativeLayout);
        backButtonRelativeLayout.setVisibility(View.INVISIBLE);

        backButtonImageView = (ImageView) findViewById(R.id.backImageButton);
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();
                return false;
            }
        });

        refreshButtonRelativeLayout = (RelativeLayout) findViewById(R.id.refreshRelativeLayout);
        refreshButtonRelativeLayout.setVisibility(View.VISIBLE);

        refreshImageView = (ImageView) findViewById(R.id.refreshImageView);
        refreshImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressRefreshButton();
                return false;
            }
        });

        topMenuFilterLinearLayout = (LinearLayout) findViewById(R.id.topMenuFilterLinearLayout);
        topMenuFilterLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressMapTopMenuFilterLinearLayout();
            }
        });
        topMenuDropPinLinearLayout = (LinearLayout) findViewById(R.id.topMenuDropPinLinearLayout);
        topMenuDropPinLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressMapTopMenuDroppinLinearLayout();
            }
        });
        topMenuSearchLinearLayout = (LinearLayout) findViewById(R.id.topMenuSearchLinearLayout);
        topMenuSearchLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressMapTopMenuSearchLinearLayout();
            }
        });
        topMenuSatellitePullUpButtonRelativeLayout = (RelativeLayout) findViewById(R.id.topMenuSatellitePullUpButtonRelativeLayout);
        topMenuSatellitePullUpButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressSatelliteMenuRelativeLayout();
            }
        });
        topMenuSatellitePullUpImageView = (ImageView) findViewById(R.id.topMenuSatellitePullUpImageView);
    }

    /**
     * On the first call it requests the map asynchronously and does all one-time setup in the
     * callback, ending with a redraw of any pending data; on later calls, when mMap is already
     * set, it only performs that redraw through updatePinsAndCatchesData.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            try {
                // Try to obtain the map from the SupportMapFragment.
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps);
                if (mapFragment != null) {
                    // The callback runs later on the main thread, so listeners, camera position
                    // and map type are applied only once the GoogleMap exists; exceptions thrown
                    // in here are not caught by the surrounding try.
                    mapFragment.getMapAsync(googleMap -> {
                        mMap = googleMap;

                        mMap.setOnMarkerDragListener(new PinMarkerDragListener(this));
                        // A negative key marks a pin or catch that exists only on the map, such as
                        // a freshly dropped pin with key -1, so it opens the edit screen; stored
                        // entries open the details fragment. Returning true consumes the tap, so
                        // the map's default centering and info window do not run.
                        mMap.setOnMarkerClickListener(marker -> {
                            PinCatchMarker clickedPinCatchMarker = findPinCatchMarkerForMarker(marker);
                            if (clickedPinCatchMarker.pinCatchInfo.catchData != null) {
                                if (clickedPinCatchMarker.pinCatchInfo.catchData.getPkMyCatches() < 0) {
                                    launchEditCatchActivity(clickedPinCatchMarker);
                                } else {
                                    launchPinCatchFragment(clickedPinCatchMarker);
                                }
                            } else if (clickedPinCatchMarker.pinCatchInfo.pininfoModel != null) {
                                if (clickedPinCatchMarker.pinCatchInfo.pininfoModel.getPkMyPins() < 0) {
                                    launchEditPinActivity(clickedPinCatchMarker);
                                } else {
                                    launchPinCatchFragment(clickedPinCatchMarker);
                                }
                            }
                            return true;
                        });

                        // Compares the new center with the last reference; e.g. with
                        // refreshDistance 500, a move of 650 recomputes threshold and center and
                        // starts a refresh, while a move of 400 leaves everything as is.
                        mMap.setOnCameraIdleListener(() -> {
                            //check if it's time to refresh
                            CameraPosition currentCenterOfMapPosition = mMap.getCameraPosition();
                            if (previousCenterOfMap != null) {
                                float movedDistance = NewCommonFunctions.getDistance(currentCenterOfMapPosition.target.latitude, currentCenterOfMapPosition.target.longitude, previousCenterOfMap.latitude, previousCenterOfMap.longitude);
                                if (movedDistance > refreshDistance) {
                                    updateRefreshDistancePreviousCenterOfMap(currentCenterOfMapPosition.target);
                                }
                            }
                            // The flag is cleared whether or not the user is logged in, so a
                            // logged-out start never refreshes through this path on a later idle
                            // event.
                            if (callRefreshOnStart) {
                                callRefreshOnStart = false;
                                if (AppInstanceData.myAppData.getIsUserLoggedIn()) {
                                    didPressRefreshButton();
                                }
                            }
                        });

                        // Only when both stored coordinates are exactly 0 is the fixed fallback
                        // written back into AppInstanceData, so other readers see it too; zoom 4
                        // gives a wide view before the first refresh.
                        if (callRefreshOnStart) {
                            if (AppInstanceData.localLatitude == 0 && AppInstanceData.localLongtitude == 0) {
                                AppInstanceData.localLatitude = 43.664146f;
                                AppInstanceData.localLongtitude = -79.741740f;
                            }

                            CameraUpdate centeredOnLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(AppInstanceData.localLatitude, AppInstanceData.localLongtitude), 4);
                            mMap.moveCamera(centeredOnLocation);
                        }

                        // Only the normal and satellite types are toggled; any other current map
                        // type is left as it is.
                        MapLayerInfo mapLayerInfo = NewCommonFunctions.getMapLayerFilterSettings(this);
                        isSatelliteSwitchOn = mapLayerInfo.isSatelliteView;
                        if (isSatelliteSwitchOn) {
                            if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            }
                        } else {
                            if (mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            }
                        }
                        // peopleType is set before the pending-data redraw below and before any
                        // camera-idle refresh can read it.
                        peopleType = mapLayerInfo.peopleType;

                        updatePinsAndCatchesData();
                    });
                }
                else {
                    // Thrown only to reach the catch below, which reports the failure to the user
                    // with a toast.
                    throw new NullPointerException("Map Fragment is NULL");
                }
            } catch (Exception e) {
                e.printStackTrace();
                NewCommonFunctions.showCenterToast(this, getString(R.string.failed_to_load_the_map), Toast.LENGTH_SHORT);
            }
        } else {
            updatePinsAndCatchesData();
        }
    }

    /**
     * Closes every floating fragment, including the loading one, before starting a new fetch.
     * Without a connection only own-pins mode (2) falls back to local data; modes 1 and 3 do
     * nothing further.
     */
    private void didPressRefreshButton() {
        dismissAllFragments();
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49, getString(R.string.not_logged_in_message_general), this);
        } else {
            if (peopleType == 1) {
                if (checkForValidConnection(true)) {
                    getPinsAndCatchesForLocation();
                }
            } else if (peopleType == 2) {
                if (checkForValidConnection(true)) {
                    getMyPins();
                } else {
                    getPinsAndCatchesFromDatabaseAndUpdateScreen();
                }
            } else if (peopleType == 3) {
                if (checkForValidConnection(true)) {
                    getPinsAndCatchesForUsersImFollowing();
                }
            }
        }
    }

    /**
     * Closes search mode first; otherwise it calls the inherited onBackPressed directly, since
     * this class's onBackPressed routes back here and would loop.
     */
    private void didPressBackButton() {
        if (searchOnMapFragment != null) {
            dismissSearchOnMapFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The filter screen's result is handled in onActivityResult for every result code, rereading
     * peopleType and refreshing.
     */
    private void didPressMapTopMenuFilterLinearLayout() {
        dismissAllFragments();
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            dismissAllFragments();
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49, getString(R.string.not_logged_in_message_general), this);
        } else {
            Intent intent = new Intent(this, MapFiltersActivity.class);
            startActivityForResult(intent, Constants.MAPS_FILTER_REQUEST_CODE);
        }
    }

    /**
     * Results from the drop-pin flow are only logged in onActivityResult; new items appear after a
     * later refresh.
     */
    private void didPressMapTopMenuDroppinLinearLayout() {
        dismissAllFragments();
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            dismissAllFragments();
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49, getString(R.string.not_logged_in_message_general), this);
        } else {
            if (checkForValidConnection(true)) {
                Intent intent = new Intent(this, DropPinStepOneActivity.class);
                startActivityForResult(intent, Constants.REQUEST_CODE_DROP_PIN_STEP_ONE);
            }
        }
    }

    /**
     * dismissAllFragments has already removed and reset any previous search fragment, so a new one
     * is added each time before the header switches to search mode.
     */
    private void didPressMapTopMenuSearchLinearLayout() {
        if (checkForValidConnection(true)) {
            dismissAllFragments();

            if (searchOnMapFragment == null) {
                searchOnMapFragment = new SearchOnMapFragmentV2();

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.mapsScreenMainRelativeLayout, searchOnMapFragment);
                transaction.commit();
            }

            updateButtonAndTitle(true);
        }
    }
    /**
     * Toggles the satellite menu; the first press adds the fragment and shows it at once.
     */
    private void didPressSatelliteMenuRelativeLayout() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        boolean didJustCreate = false;
        if (satelliteMenuFragment == null) {
            satelliteMenuFragment = new SatelliteMenuFragment();
            transaction.add(R.id.topMenuSatelliteFragmentContainerRelativeLayout, satelliteMenuFragment);
            didJustCreate = true;
        }

        // setCustomAnimations affects only operations added after it, so the initial add is not
        // animated while show and hide slide.
        transaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top);

        // A freshly added fragment is not hidden, so didJustCreate forces the show branch and the
        // up arrow on the first press.
        if (satelliteMenuFragment.isHidden() || didJustCreate) {
            transaction.show(satelliteMenuFragment);
            topMenuSatellitePullUpImageView.setImageResource(R.drawable.up_arrow);
        } else {
            transaction.hide(satelliteMenuFragment);
            topMenuSatellitePullUpImageView.setImageResource(R.drawable.down_arrow);
        }
        transaction.commit();
    }

    /**
     * Switches the header between search mode, with the search title, visible back button and
     * hidden menu, and the normal map title with the back button invisible.
     */
    private void updateButtonAndTitle(boolean shouldSearchByLocation) {
        if (shouldSearchByLocation) {
            titleTextView.setText(getResources().getString(R.string.search_by_location));
            backButtonRelativeLayout.setVisibility(View.VISIBLE);
            setMenuVisibility(false);
        } else {
            titleTextView.setText(getResources().getString(R.string.maps));
            backButtonRelativeLayout.setVisibility(View.INVISIBLE);
            setMenuVisibility(true);
        }
    }

    /**
     * The static busy flag allows only one own-pins download at a time; it is cleared by a finish
     * or error broadcast in performBroadcastAction, or here when starting the service throws.
     */
    private void getMyPins() {
        if (AppInstanceData.isBusyGettingMyPins) {
            NewCommonFunctions.showCenterToast(this.getApplicationContext(), getResources().getString(R.string.busy_downloading_my_pins), Toast.LENGTH_SHORT);
        } else {
            try {
                AppInstanceData.isBusyGettingMyPins = true;

                Intent getPinsForUserIntent = new Intent(this, GetDataFromServerServices.GetPinsForUserIntentService.class);
                // The target user is the signed-in user; the other two extras are passed as fixed
                // values.
                getPinsForUserIntent.putExtra("TargetUserIDX",  String.valueOf(AppInstanceData.myUserInfo.getUseridx()));
                getPinsForUserIntent.putExtra("MaxPinIDX", "0");
                getPinsForUserIntent.putExtra("PinTypes", "");
                startService(getPinsForUserIntent);

                NewCommonFunctions.showCenterToast(this.getApplicationContext(), getResources().getString(R.string.downloading_my_pins), Toast.LENGTH_SHORT);
            } catch (Exception e) {
                e.printStackTrace();
                AppInstanceData.isBusyGettingMyPins = false;
            }
        }
    }

    /**
     * Sends the current camera center and a search distance to the followed-users service and
     * shows only a toast, unlike the location fetch, which shows a loading fragment.
     */
    private void getPinsAndCatchesForUsersImFollowing() {
        if (AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing) {
            NewCommonFunctions.showCenterToast(this.getApplicationContext(), getResources().getString(R.string.busy_downloading_pins_and_catches), Toast.LENGTH_SHORT);
        } else {
            try {
                AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing = true;

                Intent getPinsAndCatchesForUsersImFollowingIntent = new Intent(this, GetDataFromServerServices.GetPinsAndCatchesForUsersImFollowingIntentService.class);

                // The center becomes the reference for later camera-idle distance checks; if mMap
                // is still null, the resulting exception is caught below and the busy flag is
                // reset.
                previousCenterOfMap = mMap.getCameraPosition().target;

                // Coordinates are narrowed to float before being sent as strings and before the
                // distance calculation.
                float currentLatitude = (float) previousCenterOfMap.latitude;
                float currentLongitude = (float) previousCenterOfMap.longitude;

                getPinsAndCatchesForUsersImFollowingIntent.putExtra("LOCATION_LAT", String.valueOf(currentLatitude));
                getPinsAndCatchesForUsersImFollowingIntent.putExtra("LOCATION_LON", String.valueOf(currentLongitude));
                //average of the distances from the center to the west and north edges of the visible map
                VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
                LatLngBounds bounds = visibleRegion.latLngBounds;
                double westLongitude = bounds.southwest.longitude;
                double northLatitude = bounds.northeast.latitude;
                float distancefromCentralLocationToWest = NewCommonFunctions.getDistance(currentLatitude, currentLongitude, currentLatitude, westLongitude);
                float distancefromCentralLocationToNorth = NewCommonFunctions.getDistance(currentLatitude, currentLongitude, northLatitude, currentLongitude);
                float distance = (distancefromCentralLocationToWest + distancefromCentralLocationToNorth) / 2.0f; //not necessarily the shortest leg

                // With 300 to the west edge and 500 to the north edge the service receives
                // "400.0", since String.valueOf of a float keeps its decimal part.
                getPinsAndCatchesForUsersImFollowingIntent.putExtra("DISTANCE", String.valueOf(distance));
                startService(getPinsAndCatchesForUsersImFollowingIntent);

                NewCommonFunctions.showCenterToast(this.getApplicationContext(), getResources().getString(R.string.downloading_pins_and_catches), Toast.LENGTH_SHORT);
            } catch (Exception e) {
                e.printStackTrace();
                AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing = false;
            }
        }
    }

    /**
     * Same request as the followed-users fetch but to the location service, and it also shows the
     * loading fragment, which UpdateMap or an error broadcast later removes.
     */
    private void getPinsAndCatchesForLocation() {
        if (AppInstanceData.isBusyGettingPinsAndCatchesForLocation) {
            NewCommonFunctions.showCenterToast(this.getApplicationContext(), getResources().getString(R.string.busy_downloading_pins_and_catches), Toast.LENGTH_SHORT);
        } else {
            try {
                AppInstanceData.isBusyGettingPinsAndCatchesForLocation = true;

                Intent getPinsAndCatchesForLocationIntent = new Intent(this, GetDataFromServerServices.GetPinsAndCatchesForLocationIntentService.class);

                float currentLatitude, currentLongitude;
                previousCenterOfMap = mMap.getCameraPosition().target;
                currentLatitude = (float) previousCenterOfMap.latitude;
                currentLongitude = (float) previousCenterOfMap.longitude;

                getPinsAndCatchesForLocationIntent.putExtra("LOCATION_LAT", String.valueOf(currentLatitude));
                getPinsAndCatchesForLocationIntent.putExtra("LOCATION_LON", String.valueOf(currentLongitude));
                //average of the distances from the center to the west and north edges of the visible map
                VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
                LatLngBounds bounds = visibleRegion.latLngBounds;
                double westLongitude = bounds.southwest.longitude;
                double northLatitude = bounds.northeast.latitude;
                float distancefromCentralLocationToWest = NewCommonFunctions.getDistance(currentLatitude, currentLongitude, currentLatitude, westLongitude);
                float distancefromCentralLocationToNorth = NewCommonFunctions.getDistance(currentLatitude, currentLongitude, northLatitude, currentLongitude);
                float distance = (distancefromCentralLocationToWest + distancefromCentralLocationToNorth) / 2.0f; //not necessarily the shortest leg

                getPinsAndCatchesForLocationIntent.putExtra("DISTANCE", String.valueOf(distance));
                startService(getPinsAndCatchesForLocationIntent);

                // Shown only after startService has returned, so a failure to start leaves no
                // loading fragment behind.
                launchLoadingFragment();

            } catch (Exception e) {
                e.printStackTrace();
                AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false;
            }
        }
    }

    /**
     * Adds the loading overlay under TAG unless a fragment with that tag is already attached; the
     * field is reassigned either way.
     */
    private void launchLoadingFragment() {
        loadingFragment = new LoadingFloatingFragment();
        Bundle loadingBundle = new Bundle();
        loadingBundle.putString("TITLE", getResources().getString(R.string.downloading_pins_and_catches));
        loadingBundle.putBoolean("COUNTER", false);
        loadingFragment.setArguments(loadingBundle);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fm.beginTransaction()
                    .add(R.id.mapsScreenMainRelativeLayout, loadingFragment, TAG)
                    .commit();
        }
    }

    /**
     * Checks login again because it is also reached from the DID_FINISH_GETTING_MY_PINS broadcast,
     * not only from a refresh.
     */
    private void getPinsAndCatchesFromDatabaseAndUpdateScreen() {
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49, getString(R.string.not_logged_in_message_general), this);
        } else {
            // The task reads filtered pins and catches from the local database into
            // AppInstanceData and then redraws.
            new GetPinsAndCatchesFromDatabase(this).execute();
        }
    }

    /**
     * Opens the edit screen for a locally created pin. A key of exactly -1, as dropNewPin assigns,
     * also parks the model in AppInstanceData.unsavedPinInfoModel so the edit screen can reach it
     * and saveNewPinAndAlertForSave or removeUnsavedPin can act on it afterwards.
     */
    private void launchEditPinActivity(PinCatchMarker pinCatchMarker) {
        Intent editIntent = new Intent(this, EditPinActivity.class);
        editIntent.putExtra("PK_MY_PINS", pinCatchMarker.pinCatchInfo.pininfoModel.getPkMyPins());
        if (pinCatchMarker.pinCatchInfo.pininfoModel.getPkMyPins() == -1) {
            AppInstanceData.unsavedPinInfoModel = pinCatchMarker.pinCatchInfo.pininfoModel;
            editIntent.putExtra("UNSAVED_PIN", true);
        }
        startActivityForResult(editIntent, Constants.EDIT_PIN_REQUEST_CODE);
    }

    /**
     * Started without a request code, so its outcome does not pass through onActivityResult.
     */
    private void launchEditCatchActivity(PinCatchMarker pinCatchMarker) {
        Intent editCatchIntent = new Intent(this, EditCatchActivity.class);
        editCatchIntent.putExtra("PK_MY_CATCHES", pinCatchMarker.pinCatchInfo.catchData.getPkMyCatches());
        startActivity(editCatchIntent);
    }

    /**
     * Reloads a saved pin from the database and redraws its marker; a key of 0 or below, a key
     * missing from the database or a pin not on the map changes nothing.
     */
    private void refreshNewlyUpdatedPin(int pkMyPins) {
        if (pkMyPins > 0) {
            PinInfoModel updatedPinModel = AppInstanceData.myFhDbHelper.getPinForPkMyPins(pkMyPins);
            if (updatedPinModel != null) {
                PinCatchMarker pinCatchMarker = findPinCatchMarkerFromPkMyPins(pkMyPins);
                if (pinCatchMarker != null) {
                    // The old Google marker is removed and a new one added with the rebuilt icon
                    // at the entry's stored position, so the entry's marker reference is replaced.
                    pinCatchMarker.marker.remove();
                    pinCatchMarker.pinCatchInfo.pininfoModel = updatedPinModel;
                    pinCatchMarker.loadIcon();

                    MarkerOptions pinMarkerOptions = new MarkerOptions().position(pinCatchMarker.position).title("LOCATION").snippet("UPDATED PIN").icon(BitmapDescriptorFactory.fromBitmap(pinCatchMarker.icon));
                    pinCatchMarker.marker = mMap.addMarker(pinMarkerOptions);
                }
            }
        }
    }

    /**
     * Makes the given center the new reference and sets the threshold to the smaller of the
     * distances to the west and north edges; e.g. 800 to the west and 600 to the north give 600.
     * It then refreshes at once for a logged-in user, or defers the refresh to UpdateMap while a
     * location download is busy.
     */
    private void updateRefreshDistancePreviousCenterOfMap(LatLng centerOfMap) {
        previousCenterOfMap = centerOfMap;
        float currentlatitude = (float) previousCenterOfMap.latitude;
        float currentlongitude = (float) previousCenterOfMap.longitude;

        VisibleRegion visibleRegionRefreshDistace = mMap.getProjection().getVisibleRegion();
        LatLngBounds boundsRefreshDistance = visibleRegionRefreshDistace.latLngBounds;
        double westLongitudeRefreshDistance = boundsRefreshDistance.southwest.longitude;
        double northLatitudeRefreshDistance = boundsRefreshDistance.northeast.latitude;
        float distancefromCentralLocationToWestRefreshDistance = NewCommonFunctions.getDistance(currentlatitude, currentlongitude, currentlatitude, westLongitudeRefreshDistance);
        float distancefromCentralLocationToNorthRefreshDistance = NewCommonFunctions.getDistance(currentlatitude, currentlongitude, northLatitudeRefreshDistance, currentlongitude);

        refreshDistance = Math.min(distancefromCentralLocationToWestRefreshDistance, distancefromCentralLocationToNorthRefreshDistance);

        if (AppInstanceData.myAppData.getIsUserLoggedIn()) {
            // Only the location busy flag is checked here, whatever peopleType the refresh would
            // actually use.
            if (!AppInstanceData.isBusyGettingPinsAndCatchesForLocation) {
                isWaitingToRefresh = false;
                didPressRefreshButton();
            } else {
                isWaitingToRefresh = true;
            }
        }
    }

    /**
     * Rebuilds every marker from AppInstanceData.mapsPinsAndCatchesArray. The list and map are
     * cleared at once on the main thread and a modal, non-cancelable dialog is shown; a worker
     * thread then builds PinCatchMarker objects into a private list before the main thread merges
     * and draws them.
     */
    private void updatePinsAndCatches() {
        // Clearing the flag here means a later resume, through updatePinsAndCatchesData, does not
        // rebuild the same data again.
        AppInstanceData.mustUpdatePinsAndCatches = false;
        // The reference is captured now, so a later replacement of the static list does not affect
        // this build.
        final ArrayList<PinCatchInfo> pinCatchArray = AppInstanceData.mapsPinsAndCatchesArray;
        final ArrayList<PinCatchMarker> preparedPinCatchMarkerArray = new ArrayList<>();
        // Marks this build as the latest; a slower, older worker finds its list no longer matches
        // and does not merge it.
        latestPreparedPinCatchMarkerArray = preparedPinCatchMarkerArray;
        pinCatchMarkerArray.clear();
        mMap.clear();

        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.processing_map_data), getString(R.string.pleaseWait), true, false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < pinCatchArray.size(); i++) {
                        // The loop index becomes the entry's index, matching its position among
                        // the built markers.
                        PinCatchMarker myPinMarker = new PinCatchMarker(null, pinCatchArray.get(i), MapActivity.this, i);
                        myPinMarker.loadIcon();
                        myPinMarker.setPosition();
                        myPinMarker.setDraggable();
                        preparedPinCatchMarkerArray.add(myPinMarker);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    UpdateMap updateMapUiThread = new UpdateMap();
                    MapActivity.this.runOnUiThread(() -> {
                        // Example: build A starts, then build B; when A finishes, the latest list
                        // is B's, so A's markers are dropped and A's UpdateMap redraws only what
                        // the list holds now. Inserting at index 0 keeps entries added meanwhile,
                        // such as a pin dropped during the build, after the fresh ones.
                        if (preparedPinCatchMarkerArray == latestPreparedPinCatchMarkerArray) {
                            pinCatchMarkerArray.addAll(0, preparedPinCatchMarkerArray);
                        }
                        // Runs in the same main-thread task as the merge, so the map is redrawn
                        // right after it.
                        updateMapUiThread.run();
                    });
                }
            }
        }).start();
    }




    /**
     * Redraws the map from pinCatchMarkerArray on the main thread, giving each entry a new Google
     * marker with its icon and draggable flag. A failure on one entry is logged and skipped so the
     * rest still appear. Afterwards it closes the loading fragment and dialog and replays any
     * refresh deferred by updateRefreshDistancePreviousCenterOfMap.
     */
    private class UpdateMap implements Runnable {
        public void run() {
            // Clearing again removes markers added since updatePinsAndCatches cleared the map,
            // before every entry gets a fresh marker.
            MapActivity.this.mMap.clear();
            for (int i = 0; i < MapActivity.this.pinCatchMarkerArray.size(); i++) {
                try {
                    PinCatchMarker myPinMarker = MapActivity.this.pinCatchMarkerArray.get(i);
                    MarkerOptions markerOptions = new MarkerOptions().position(myPinMarker.position).title("LOCATION").snippet("DOWNLOADED PIN").icon(BitmapDescriptorFactory.fromBitmap(myPinMarker.icon));
                    // The entry now holds the marker the map returned, which is what
                    // findPinCatchMarkerForMarker compares taps and drags against.
                    myPinMarker.marker = MapActivity.this.mMap.addMarker(markerOptions);
                    myPinMarker.marker.setDraggable(myPinMarker.isDraggable);

                    if (MapActivity.this.progressDialog != null && MapActivity.this.progressDialog.isShowing()) {
                        MapActivity.this.progressDialog.setTitle(MapActivity.this.getResources().getString(R.string.updating_map));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Closes the dialog once all markers are drawn, or at once when the list is empty.
            MapActivity.this.dismissLoadingFragment();
            if (MapActivity.this.progressDialog != null && MapActivity.this.progressDialog.isShowing()) {
                MapActivity.this.progressDialog.dismiss();
            }
            // The flag is cleared before the call so one deferred request is replayed only once.
            if (MapActivity.this.isWaitingToRefresh) {
                MapActivity.this.isWaitingToRefresh = false;
                MapActivity.this.didPressRefreshButton();
            }
        }
    }



    /**
     * Redraws the marker of a just-saved pin and confirms the save. The caller passes the same
     * object the marker holds, so the lookup matches whether or not PinInfoModel overrides equals;
     * if no entry matches, no alert appears.
     */
    private void refreshPinAndAlertForSave(PinInfoModel pinInfoModel) {
        PinCatchMarker pinCatchMarker = findPinCatchMarkerForObject(pinInfoModel);
        if (pinCatchMarker != null) {
            // The icon is rebuilt before the replacement marker is added, so the new marker uses
            // it.
            pinCatchMarker.loadIcon();
            pinCatchMarker.marker.remove();
            MarkerOptions pinMarkerOptions = new MarkerOptions().position(pinCatchMarker.position).title("LOCATION").snippet("SAVED PIN").icon(BitmapDescriptorFactory.fromBitmap(pinCatchMarker.icon));
            pinCatchMarker.marker = mMap.addMarker(pinMarkerOptions);

            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49,
                    getResources().getString(R.string.saved),
                    getResources().getString(R.string.your_pin_has_been_successfully_saved),
                    this, TAG);
        }
    }

    /**
     * Adds a new unsaved pin at the given point and centers on it. Key -1 marks it as unsaved for
     * the marker-click handler and launchEditPinActivity; the array index is the list size, which
     * is its position after the add. A blank or null name is stored as empty text.
     */
    private void dropNewPin(float latitude, float longitude, int zoomLevel, String locationName) {
        int newPinArrayIndex = pinCatchMarkerArray.size();
        PinInfoModel newlyDroppedPinModel = new PinInfoModel();
        newlyDroppedPinModel.setUserInfo(AppInstanceData.myUserInfo);
        newlyDroppedPinModel.setPinType(6);
        newlyDroppedPinModel.setPkMyPins(-1);
        if (CommonFunctions.checkForNonEmptyAndNonNullString(locationName)) {
            newlyDroppedPinModel.setPinLocationName(locationName);
        } else {
            newlyDroppedPinModel.setPinLocationName("");
        }
        newlyDroppedPinModel.setCreationTimestamp(NewCommonFunctions.getUnixTimestampAsString());
        newlyDroppedPinModel.setPinLocation(new LatLng(latitude, longitude));
        PinCatchInfo newlyCreatedPinCatchInfo = new PinCatchInfo();
        newlyCreatedPinCatchInfo.pininfoModel = newlyDroppedPinModel;
        PinCatchMarker myPinMarker = new PinCatchMarker(null, newlyCreatedPinCatchInfo, MapActivity.this, newPinArrayIndex);
        myPinMarker.loadIcon();
        myPinMarker.setPosition();
        myPinMarker.setDraggable();

        pinCatchMarkerArray.add(myPinMarker);

        MarkerOptions newPinMarkerOptions = new MarkerOptions().position(myPinMarker.position).title("LOCATION").snippet("NEW PIN").icon(BitmapDescriptorFactory.fromBitmap(myPinMarker.icon));
        myPinMarker.marker = mMap.addMarker(newPinMarkerOptions);
        myPinMarker.marker.setDraggable(myPinMarker.isDraggable);

        // The move is instant; a positive zoomLevel then animates to it, e.g. 10 for a pin dropped
        // at a searched location, while a center drop passes 0 and keeps the current zoom.
        CameraUpdate centeredOnLocation = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
        mMap.moveCamera(centeredOnLocation);
        if (zoomLevel > 0) {
            CameraUpdate zoomLevelUpdate = CameraUpdateFactory.zoomTo(zoomLevel);
            mMap.animateCamera(zoomLevelUpdate);
        }

        if (NewCommonFunctions.checkIfSoundsAreAllowed(this)) {
            NewCommonFunctions.playSoundFromAssetsWithDelay(this, "DRIP");
        }

        // Closes any open fragments so the drag hint below is the only panel shown.
        dismissAllFragments();

        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49, getResources().getString(R.string.new_pin_dropped), getResources().getString(R.string.you_may_now_drag_your_pin_around), this, TAG);
    }

    /**
     * Finds the first entry whose pin or catch equals the given object. The type test is on the
     * exact runtime class, so a null argument, a subclass or any other type returns null.
     */
    private PinCatchMarker findPinCatchMarkerForObject(Object dataObject) {
        PinCatchMarker pinCatchMarker = null;

        if (dataObject != null) {
            if (pinCatchMarkerArray.size() > 0) {
                for (int i = 0; i < pinCatchMarkerArray.size(); i++) {
                    PinCatchMarker pinCatchMarkerCandidate = pinCatchMarkerArray.get(i);
                    if (dataObject.getClass().equals(PinInfoModel.class)) {
                        if ((pinCatchMarkerCandidate.pinCatchInfo.pininfoModel != null) && pinCatchMarkerCandidate.pinCatchInfo.pininfoModel.equals(dataObject)) {
                            pinCatchMarker = pinCatchMarkerCandidate;
                            break;
                        }
                    } else if (dataObject.getClass().equals(CatchData.class)) {
                        if ((pinCatchMarkerCandidate.pinCatchInfo.catchData != null) && pinCatchMarkerCandidate.pinCatchInfo.catchData.equals(dataObject)) {
                            pinCatchMarker = pinCatchMarkerCandidate;
                            break;
                        }
                    }
                }
            }
        }
        return pinCatchMarker;
    }

    /**
     * Package-private so PinMarkerDragListener can resolve dragged markers. There is no break, so
     * when several entries match the last one wins; with no match it returns null.
     */
    final PinCatchMarker findPinCatchMarkerForMarker(Marker tappedMarker) {
        PinCatchMarker pinCatchMarker = null;

        if (pinCatchMarkerArray.size() > 0) {
            for (int i = 0; i < pinCatchMarkerArray.size(); i++) {
                PinCatchMarker pinCatchMarkerCandidate = pinCatchMarkerArray.get(i);
                if (pinCatchMarkerCandidate.marker.equals(tappedMarker)) {
                    pinCatchMarker = pinCatchMarkerCandidate;
                }
            }
        }
        return pinCatchMarker;
    }

    /**
     * Only positive keys are looked up. A failed database delete leaves the marker and list entry
     * in place and shows no alert. A successful delete requests an upload.
     */
    private void removeCatchFromMapAndDelete(int pkMyCatches) {
        PinCatchMarker catchToDelete = null;

        if (pkMyCatches > 0) {
            catchToDelete = findPinCatchMarkerFromPkMyCatches(pkMyCatches);
        }

        if (catchToDelete != null) {
            if (catchToDelete.pinCatchInfo.catchData.getPkMyCatches() > 0) {
                if (!AppInstanceData.myFhDbHelper.deleteCatchFromDatabase(catchToDelete.pinCatchInfo.catchData, 3)) {
                    Log.e(TAG, "ERROR in removeCatchFromMapAndDelete for deleteCatchFromDatabase");
                    return;
                } else {
                    MasterUploaderServices.requestCatchUpload(this.getApplicationContext());
                }
            }
            catchToDelete.marker.remove();
            pinCatchMarkerArray.remove(catchToDelete);
            // Any alert already open is dismissed first so only the deletion notice remains.
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49, getResources().getString(R.string.deleted), getResources().getString(R.string.you_have_successfully_deleted_your_catch), this, TAG);
        }
    }

    /**
     * Removes a pin from the map after the edit screen reports it as discarded. A freshly dropped
     * pin has key -1, so no database row is touched and only the marker goes; a positive key also
     * deletes the stored row and requests an upload, and a failed delete leaves everything in
     * place.
     */
    private void removeUnsavedPin(PinInfoModel unsavedPinInfoModel) {
        if (unsavedPinInfoModel != null) {
            PinCatchMarker unsavedPinCatchMarker = findPinCatchMarkerForObject(unsavedPinInfoModel);
            if (unsavedPinCatchMarker != null) {
                if (unsavedPinCatchMarker.pinCatchInfo.pininfoModel.getPkMyPins() > 0) {
                    if (!AppInstanceData.myFhDbHelper.deletePinFromDatabase(unsavedPinCatchMarker.pinCatchInfo.pininfoModel, 3)) {
                        Log.e(TAG, "ERROR in removeUnsavedPin deletePinFromDatabase");
                        return;
                    } else {
                        MasterUploaderServices.requestPinUpload(this.getApplicationContext());
                    }
                }
                unsavedPinCatchMarker.marker.remove();
                pinCatchMarkerArray.remove(unsavedPinCatchMarker);
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49, getResources().getString(R.string.deleted), getResources().getString(R.string.you_have_successfully_deleted_your_pin), this, TAG);
            }
        }
    }

    /**
     * Deletes the pin shown in the details fragment. It is found by object, so any key works; only
     * positive keys touch the database, and a failed database delete returns before the marker or
     * list changes.
     */
    private void removePinFromMapAndDelete(PinInfoModel deletedPinInfoModel) {
        PinCatchMarker deletedPinCatchMarker = findPinCatchMarkerForObject(deletedPinInfoModel);
        if (deletedPinCatchMarker != null) {
            if (deletedPinCatchMarker.pinCatchInfo.pininfoModel.getPkMyPins() > 0) {
                if (!AppInstanceData.myFhDbHelper.deletePinFromDatabase(deletedPinCatchMarker.pinCatchInfo.pininfoModel, 3)) {
                    Log.e(TAG, "ERROR in removePinFromMapAndDelete deletePinFromDatabase");
                    return;
                } else {
                    MasterUploaderServices.requestPinUpload(this.getApplicationContext());
                }
            }
            deletedPinCatchMarker.marker.remove();
            pinCatchMarkerArray.remove(deletedPinCatchMarker);
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49, getResources().getString(R.string.deleted), getResources().getString(R.string.you_have_successfully_deleted_your_pin), this, TAG);
        }
    }

    /**
     * Stores the parked unsaved pin and, on success, requests an upload and redraws its marker
     * with a confirmation; on failure an error alert replaces any open one.
     */
    private void saveNewPinAndAlertForSave() {
        if (AppInstanceData.unsavedPinInfoModel != null) {

            if (!AppInstanceData.myFhDbHelper.addOrUpdatePin(AppInstanceData.unsavedPinInfoModel, 0, false, false)) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_save_your_pin),
                        this, TAG);
            } else {
                MasterUploaderServices.requestPinUpload(this.getApplicationContext());
                refreshPinAndAlertForSave(AppInstanceData.unsavedPinInfoModel);
            }
            // The four image fields are cleared on the parked model after either outcome; the
            // model itself stays assigned in AppInstanceData.unsavedPinInfoModel.
            AppInstanceData.unsavedPinInfoModel.setPinImage1(null);
            AppInstanceData.unsavedPinInfoModel.setPinImage2(null);
            AppInstanceData.unsavedPinInfoModel.setPinImage3(null);
            AppInstanceData.unsavedPinInfoModel.setPinImage4(null);
        }
    }

    /**
     * Returns the first entry holding a pin with this key, skipping catch-only entries. The match
     * is plain equality on the key, so the callers' positive-key checks are what keep unsaved -1
     * pins out.
     */
    private PinCatchMarker findPinCatchMarkerFromPkMyPins(int pkMyPins) {
        PinCatchMarker pinCatchMarker = null;

        if (pinCatchMarkerArray.size() > 0) {
            for (int i = 0; i < pinCatchMarkerArray.size(); i++) {
                PinCatchInfo pinCatchMarkerCandidatePinCatchInfo = pinCatchMarkerArray.get(i).pinCatchInfo;
                if (pinCatchMarkerCandidatePinCatchInfo.pininfoModel != null) {
                    if (pinCatchMarkerCandidatePinCatchInfo.pininfoModel.getPkMyPins() == pkMyPins) {
                        pinCatchMarker = pinCatchMarkerArray.get(i);
                        break;
                    }
                }
            }
        }

        return pinCatchMarker;
    }

    /**
     * Same scan for catches: the first entry whose catch has this key, or null.
     */
    private PinCatchMarker findPinCatchMarkerFromPkMyCatches(int pkMyCatches) {
        PinCatchMarker pinCatchMarker = null;

        if (pinCatchMarkerArray.size() > 0) {
            for (int i = 0; i < pinCatchMarkerArray.size(); i++) {
                PinCatchInfo pinCatchMarkerCandidatePinCatchInfo = pinCatchMarkerArray.get(i).pinCatchInfo;
                if (pinCatchMarkerCandidatePinCatchInfo.catchData != null) {
                    if (pinCatchMarkerCandidatePinCatchInfo.catchData.getPkMyCatches() == pkMyCatches) {
                        pinCatchMarker = pinCatchMarkerArray.get(i);
                        break;
                    }
                }
            }
        }

        return pinCatchMarker;
    }

    /**
     * Deletes a pin by key after its details screen reports a deletion; keys of 0 or below,
     * including the 0 default for a missing extra, change nothing.
     */
    private void removePinFromMapAndDelete(int pkMyPins) {
        PinCatchMarker pinToDelete = null;

        if (pkMyPins > 0) {
            pinToDelete = findPinCatchMarkerFromPkMyPins(pkMyPins);
        }

        if (pinToDelete != null) {
            if (pinToDelete.pinCatchInfo.pininfoModel.getPkMyPins() > 0) {
                if (!AppInstanceData.myFhDbHelper.deletePinFromDatabase(pinToDelete.pinCatchInfo.pininfoModel, 3)) {
                    Log.e(TAG, "ERROR in removePinFromMapAndDelete for deletePinFromDatabase");
                    return;
                } else {
                    MasterUploaderServices.requestPinUpload(this.getApplicationContext());
                }
            }
            pinToDelete.marker.remove();
            pinCatchMarkerArray.remove(pinToDelete);
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49, getResources().getString(R.string.deleted), getResources().getString(R.string.you_have_successfully_deleted_your_pin), this, TAG);
        }
    }


    /**
     * Gathers into multiplePinsArray every entry lying within a zoom-dependent radius of the
     * tapped one, using each entry's catch location, or its pin location when it has no catch. The
     * tapped entry normally counts itself, which is why true needs more than one hit.
     */
    private boolean checkForMultiplePins(PinCatchMarker multiplePinCatchMarkerStarter) {
        boolean hasMultiple = false;
        multiplePinsArray.clear();

        LatLng markerPosition = null;

        if (multiplePinCatchMarkerStarter.pinCatchInfo.catchData != null) {
            markerPosition = multiplePinCatchMarkerStarter.pinCatchInfo.catchData.getCatchLocation();
        } else {
            markerPosition = multiplePinCatchMarkerStarter.pinCatchInfo.pininfoModel.getPinLocation();
        }
        if (markerPosition != null) {
            for (PinCatchMarker checkingPinMarker : pinCatchMarkerArray) {
                LatLng markerCandidatePosition = null;
                if (checkingPinMarker.pinCatchInfo.catchData != null) {
                    markerCandidatePosition = checkingPinMarker.pinCatchInfo.catchData.getCatchLocation();
                } else {
                    markerCandidatePosition = checkingPinMarker.pinCatchInfo.pininfoModel.getPinLocation();
                }
                // Radius by zoom: above 19 it is 1, above 10 it is 200, otherwise 1000; e.g. at
                // zoom 15 the radius is 200, so two markers 150 apart are grouped and two 250
                // apart are not.
                float distanceMapRadius = 1000;

                if (mMap.getCameraPosition().zoom > 19) {
                    distanceMapRadius = 1;
                } else if (mMap.getCameraPosition().zoom > 10) {
                    distanceMapRadius = 200;
                }

                if ((markerCandidatePosition != null) && (markerPosition != null)) {
                    float distance = NewCommonFunctions.getDistance(markerCandidatePosition.latitude, markerCandidatePosition.longitude, markerPosition.latitude, markerPosition.longitude);
                    if (distance < distanceMapRadius) {
                        multiplePinsArray.add(checkingPinMarker);
                    }
                }
            }

            if (multiplePinsArray.size() > 1) {
                hasMultiple = true;
            }
        }
        return hasMultiple;
    }

    /**
     * Redraws only when the shared list has entries; an empty or null list leaves the markers
     * already on the map.
     */
    private void checkForData() {
        if ((AppInstanceData.mapsPinsAndCatchesArray != null) && (AppInstanceData.mapsPinsAndCatchesArray.size() > 0)) {
            updatePinsAndCatches();
        }
    }

    /**
     * Opens the chooser when several markers sit close together, otherwise the details fragment
     * for the tapped entry. dismissAllFragments has just reset both fragment fields, so a fresh
     * fragment is added in either branch; commitAllowingStateLoss lets the add go through even
     * after the activity state was saved.
     */
    private void launchPinCatchFragment(PinCatchMarker pinCatchMarker) {
        dismissAllFragments();
        if (checkForMultiplePins(pinCatchMarker)) {
            dismissMultiplePinsFragment();

            if (multiplePinsFragment == null) {
                multiplePinsFragment = new MultiplePinsFragment();

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.multiplePinsFragmentLinearLayout, multiplePinsFragment);
                transaction.commitAllowingStateLoss();
            }
        } else {
            if (pinCatchFragment == null) {
                pinCatchFragment = new PinCatchFragmentV2();
                // The info is handed over as a field before the add rather than through arguments.
                pinCatchFragment.pinCatchInfo = pinCatchMarker.pinCatchInfo;
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.pinCatchFragmentLinearLayout, pinCatchFragment);
                transaction.commitAllowingStateLoss();
            } else {
                pinCatchFragment.pinCatchInfo = pinCatchMarker.pinCatchInfo;
                pinCatchFragment.updatePinCatchParameters();
            }
        }
    }

    /**
     * Adds the share fragment unless one is already open. Missing integer extras read as 0, and a
     * missing USER_IDX becomes the text "null" through String.valueOf.
     */
    private void launchShareFragment(Bundle extras) {
        if (extras != null) {
            int shareMode = extras.getInt("SHARE_MODE");
            int objectIdx = extras.getInt("SHARE_IDX");
            String userIDX = extras.getString("USER_IDX");
            String imageName = extras.getString("IMAGE_NAME");
            if (shareFragment == null) {
                shareFragment = new ShareFragment();
                Bundle shareFragmentBundle = new Bundle();
                shareFragmentBundle.putInt("SHARE_MODE", shareMode);
                shareFragmentBundle.putInt("SHARE_IDX", objectIdx);
                shareFragmentBundle.putString("USER_IDX", String.valueOf(userIDX));
                shareFragmentBundle.putString("IMAGE_NAME", imageName);
                shareFragment.setArguments(shareFragmentBundle);

                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = fm.findFragmentByTag("SHARE_FRAGMENT");
                if (fragment == null) {
                    fm.beginTransaction().add(R.id.shareFragmentLinearLayout, shareFragment, "SHARE_FRAGMENT").commit();
                }
            }
        }
    }

    /**
     * Shows details for the row picked in the chooser; the -1 default for a missing row number, or
     * any row beyond multiplePinsArray, is ignored.
     */
    private void launchPinCatchFragmentWithChosenRow(int rowNumber) {
        if ((rowNumber >= 0) && (multiplePinsArray.size() > rowNumber)) {
            PinCatchMarker pinCatchMarker = multiplePinsArray.get(rowNumber);

            if (pinCatchFragment == null) {
                pinCatchFragment = new PinCatchFragmentV2();
                pinCatchFragment.pinCatchInfo = pinCatchMarker.pinCatchInfo;
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.pinCatchFragmentLinearLayout, pinCatchFragment);
                transaction.commit();
            } else {
                pinCatchFragment.pinCatchInfo = pinCatchMarker.pinCatchInfo;
                pinCatchFragment.updatePinCatchParameters();
            }
        }
    }

    private void dismissMultiplePinsFragment() {
        if (multiplePinsFragment != null) {
            multiplePinsFragment.removeFragment();
            multiplePinsFragment = null;
        }
    }

    private void dismissLoadingFragment() {
        if (loadingFragment != null) {
            loadingFragment.removeFragment();
            loadingFragment = null;
        }
    }

    /**
     * Called before most user actions so only one floating panel is on screen; it also removes the
     * loading fragment and closes search mode, restoring the map title.
     */
    private void dismissAllFragments() {
        dismissAlertFloatingFragment();
        dismissNotLoggedInFloatingFragment();
        dismissSearchOnMapFragment();
        dismissPinCatchFragment();
        dismissShareFragment();
        dismissRateFragment();
        dismissMultiplePinsFragment();
        dismissLoadingFragment();
    }

    private void dismissShareFragment() {
        if (shareFragment != null) {
            shareFragment.removeFragment();
            shareFragment = null;
        }
    }

    private void dismissRateFragment() {
        if (rateFragment != null) {
            rateFragment.removeFragment();
            rateFragment = null;
        }
    }

    /**
     * The keyboard is hidden before the fragment goes, and the header returns to the map title.
     */
    private void dismissSearchOnMapFragment() {
        if (searchOnMapFragment != null) {
            searchOnMapFragment.dismissKeyboard();

            searchOnMapFragment.removeFragment();
            searchOnMapFragment = null;

            updateButtonAndTitle(false);

        }
    }

    public void dismissPinCatchFragment() {
        if (pinCatchFragment != null) {
            pinCatchFragment.removeFragment();
            pinCatchFragment = null;
        }
    }

    /**
     * Routes results from the screens this activity starts. Every branch except the filter one
     * acts only on RESULT_OK and reads its outcome from flag keys in the extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.EDIT_PIN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A deletion reported here is not acted on; otherwise the new pin is either saved
                // or, when both REMOVE_UNSAVED_PIN and UNSAVED_PIN are present, removed.
                if (!data.getExtras().containsKey("DELETE_PIN")) {
                    if (data.getExtras().containsKey("SAVE_NEW_PIN")) {
                        saveNewPinAndAlertForSave();
                    } else if (data.getExtras().containsKey("REMOVE_UNSAVED_PIN") && data.getExtras().containsKey("UNSAVED_PIN")) {
                        removeUnsavedPin(AppInstanceData.unsavedPinInfoModel);
                    }
                }
            }
        } else if (requestCode == Constants.CATCH_DETAILS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getExtras().containsKey("DELETE_CATCH")) {
                    dismissPinCatchFragment();
                    // getInt defaults to 0, which removeCatchFromMapAndDelete ignores.
                    if (data.getExtras().containsKey("PK_MY_CATCHES")) {
                        removeCatchFromMapAndDelete(data.getExtras().getInt("PK_MY_CATCHES", 0));
                    }
                } else if (data.hasExtra("UPDATED_CATCH")) {
                    data.hasExtra("PK_MY_CATCHES");
                    dismissPinCatchFragment();
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49,
                            getResources().getString(R.string.success),
                            getResources().getString(R.string.your_catch_was_successfully_updated),
                            this, TAG);
                }
            }
        } else if (requestCode == Constants.PIN_DETAILS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getExtras().containsKey("DELETE_PIN")) {
                    dismissPinCatchFragment();
                    if (data.getExtras().containsKey("PK_MY_PINS")) {
                        removePinFromMapAndDelete(data.getExtras().getInt("PK_MY_PINS", 0));
                    }
                } else if (data.hasExtra("UPDATED_PIN")) {
                    // Only a present key triggers the marker refresh; the success alert appears
                    // either way.
                    int pinPkMyPins = 0;
                    if (data.hasExtra("PK_MY_PINS")) {
                        pinPkMyPins = data.getExtras().getInt("PK_MY_PINS", 0);
                        refreshNewlyUpdatedPin(pinPkMyPins);
                    }
                    dismissPinCatchFragment();
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49,
                            getResources().getString(R.string.success),
                            getResources().getString(R.string.your_pin_was_successfully_updated),
                            this, TAG);
                }
            }
        } else if (requestCode == Constants.MAPS_FILTER_REQUEST_CODE) {
            // Runs for every result code, so simply leaving the filter screen also rereads
            // peopleType and refreshes.
            MapLayerInfo mapLayerInfo = NewCommonFunctions.getMapLayerFilterSettings(this);
            peopleType = mapLayerInfo.peopleType;

            didPressRefreshButton();
        } else if (requestCode == Constants.REQUEST_CODE_DROP_PIN_STEP_ONE) {
            if (resultCode == Activity.RESULT_OK) {
                // Created items are only logged; -2 appears when the key extra is missing.
                if (data.hasExtra("NEW_CATCH_CREATED")) {
                    Log.d(TAG, "NEW_CATCH_CREATED" + " " + data.getIntExtra("PK_MY_CATCHES", -2));
                } else if (data.hasExtra("NEW_PIN_CREATED")) {
                    Log.d(TAG, "NEW_PIN_CREATED" + " " + data.getIntExtra("PK_MY_PINS", -2));
                }
            }
        } else if (requestCode == Constants.REQUEST_CODE_DROP_PIN_STEP_TWO) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("NEW_CATCH_CREATED")) {
                    Log.d(TAG, "NEW_CATCH_CREATED" + " " + data.getIntExtra("PK_MY_CATCHES", -2));
                } else if (data.hasExtra("NEW_PIN_CREATED")) {
                    Log.d(TAG, "NEW_PIN_CREATED" + " " + data.getIntExtra("PK_MY_PINS", -2));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // System back follows the same path as the header back button.
        didPressBackButton();
    }

    @Override
    public void onPause() {
        // Open fragments are closed on pause only while search is open, which also restores the
        // map header.
        if (searchOnMapFragment != null) {
            dismissAllFragments();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears static PinCatchMarker state when the activity is destroyed.
        PinCatchMarker.clearPinHashMaps();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Usage tracking and analytics are sent on every start, not only the first.
        AppsFlyerUtils.trackMapUsageEvent(getApplicationContext());
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Maps Screen");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Checks the connection, may start the pro-upgrade service, and then sets up the map or
     * redraws pending data on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        NewCommonFunctions.loadAnonymousFishhunterImage(this);

        checkForValidConnection(true);

        if (AppInstanceData.myFhDbHelper.checkIfInstanceHasConnectedToSonar()) {
            if (AppInstanceData.myAppData.getIsUserLoggedIn()) {
                // The upgrade service starts only when checkIfInstanceHasConnectedToSonar is true,
                // the user is logged in with a user type other than 2, isProVersion is false and
                // the device is online.
                if ((AppInstanceData.myUserInfo.getUserType() != 2) && !AppInstanceData.isProVersion) {
                    if (checkForValidConnection(false)) {
                        Intent upgradeToProIntent = new Intent(this, GetDataFromServerServices.UpgradeToProVersionIntentService.class);
                        startService(upgradeToProIntent);
                    }
                }
            }
        }

        setUpMapIfNeeded();
    }

    /**
     * Consumes the pending-data flag so each batch of data is drawn once; the flag is cleared
     * before checkForData, even when it finds nothing to draw.
     */
    private void updatePinsAndCatchesData() {
        if (AppInstanceData.mustUpdatePinsAndCatches) {
            AppInstanceData.mustUpdatePinsAndCatches = false;
            checkForData();
        }
    }

    @Override
    public void setSatelliteSwitchClickable(FishhunterSwitchButton satelliteSwitch) {
        satelliteSwitch.setClickable(true);
    }

    /**
     * Switches the map type, then saves the choice by rereading the stored layer settings and
     * writing them back with only isSatelliteView changed.
     */
    @Override
    public void didPressSatelliteSwitch(boolean isSwitchOn) {
        if (isSwitchOn) {
            if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        } else {
            if (mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
        MapLayerInfo mapLoadingSettings = NewCommonFunctions.getMapLayerFilterSettings(this);
        mapLoadingSettings.isSatelliteView = isSwitchOn;
        NewCommonFunctions.saveMapLayerSettingsToDatabase(mapLoadingSettings, this.getApplicationContext());
    }

    /**
     * Main-thread handler for every action this screen reacts to: service results and errors, drop
     * and search requests, and fragment button results. Each service error clears the busy flag of
     * the service named in ERROR_ENTITY so its download can be tried again.
     */
    @Override
    public void performBroadcastAction(Context context, Intent intent, String action) {
        if (action.equals("Undefined SessionID") || action.equals("Invalid SessionID")) {
            // A session error logs out first, then resets the busy flag of whichever download
            // reported it.
            handleLogout(this, true);//force logout and start the login activity

            String entityString = intent.getStringExtra("ERROR_ENTITY");

            if (entityString.equals("GetPinsForUserIntentService")) {
                AppInstanceData.isBusyGettingMyPins = false;
            } else if (entityString.equals("GetPinsAndCatchesForLocationIntentService")) {
                AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false;
            } else if (entityString.equals("GetPinsAndCatchesForUsersImFollowingIntentService")) {
                AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing = false;
            }
        } else if (action.equals("ERROR_WITH_STRING")) {
            String entityString = intent.getStringExtra("ERROR_ENTITY");

            // Own-pins errors only reset the flag; location and followed-users errors also replace
            // open fragments with an alert, using the service's error text when present.
            if (entityString.equals("GetPinsForUserIntentService")) {
                AppInstanceData.isBusyGettingMyPins = false;
            } else if (entityString.equals("GetPinsAndCatchesForLocationIntentService")) {
                AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false;

                dismissAllFragments();
                if (intent.hasExtra("error")) {
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49,
                            getResources().getString(R.string.sorry),
                            intent.getStringExtra("error"),
                            this, TAG);
                } else {
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49,
                            getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_get_pins_and_catches_for_this_location),
                            this, TAG);
                }
            } else if (entityString.equals("GetPinsAndCatchesForUsersImFollowingIntentService")) {
                AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing = false;

                dismissAllFragments();
                if (intent.hasExtra("error")) {
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49,
                            getResources().getString(R.string.sorry),
                            intent.getStringExtra("error"),
                            this, TAG);
                } else {
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49,
                            getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_get_pins_and_catches_for_this_location),
                            this, TAG);
                }
            }
        } else if (action.equals("ERROR_NO_STRING")) {
            String entityString = intent.getStringExtra("ERROR_ENTITY");

            if (entityString.equals("GetPinsForUserIntentService")) {
                AppInstanceData.isBusyGettingMyPins = false;
            } else if (entityString.equals("GetPinsAndCatchesForLocationIntentService")) {
                AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false;

                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_pins_and_catches_for_this_location),
                        this, TAG);

            } else if (entityString.equals("GetPinsAndCatchesForUsersImFollowingIntentService")) {
                AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing = false;

                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_pins_and_catches_for_this_location),
                        this, TAG);
            }
        } else if (action.equals("DROP_NEW_PIN_AT_LOCATION")) {
            // An error shows an alert, a DISMISS_DROP_PIN_FRAGMENT request does nothing here, and
            // otherwise a pin is dropped at the sent point with zoom 10; missing coordinates read
            // as 0.
            if (intent.hasExtra("error")) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49,
                        getResources().getString(R.string.sorry),
                        intent.getStringExtra("error"),
                        this, TAG);
            } else if (intent.hasExtra("DISMISS_DROP_PIN_FRAGMENT")) {

            } else {
                dismissAllFragments();

                float pinLatitude = intent.getFloatExtra("DROP_NEW_PIN_LAT", 0);
                float pinLongitude = intent.getFloatExtra("DROP_NEW_PIN_LON", 0);

                String locationNameFromSearch = "";
                if (intent.hasExtra("LOCATION_NAME")) {
                    locationNameFromSearch = intent.getStringExtra("LOCATION_NAME");
                }
                dropNewPin(pinLatitude, pinLongitude, 10, locationNameFromSearch);
            }
        }else if (action.equals("DROP_NEW_PIN_AT_CENTER_OF_MAP")) {
            dismissAllFragments();

            // Dropping at the center passes zoom 0 so the camera keeps its zoom, and a null name
            // so the pin gets an empty one.
            LatLng centerOfMapPosition = mMap.getCameraPosition().target;
            dropNewPin((float) centerOfMapPosition.latitude, (float) centerOfMapPosition.longitude, 0, null);
        } else if (action.equals("LOCATION_FOR_NAME_PARAMETER_ERROR") || action.equals("SEARCH_LOCATION_FOR_NAME_PARAMETER_ERROR")) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.could_not_get_a_valid_location_for_that_name),
                    this, TAG);
        } else if (action.equals("SEARCH_LOCATION_FOR_NAME_FOUND")) {
            if (intent.hasExtra("error")) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.could_not_get_a_valid_location_for_that_name),
                        this, TAG);
            } else if (intent.hasExtra("DISMISS_SEARCH_ON_MAP_FRAGMENT")) {
                dismissSearchOnMapFragment();
            } else {
                // The float extras are widened to double; the refresh starts only when the camera
                // animation finishes, so a cancelled animation, such as one interrupted by a
                // gesture, triggers none.
                double lat = intent.getFloatExtra("SEARCH_LOCATION_LAT", 0);
                double lng = intent.getFloatExtra("SEARCH_LOCATION_LON", 0);
                final CameraUpdate mapCenterCamera = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 10);

                // Without a map the found location is not shown and no refresh starts.
                if (mMap != null) {
                    mMap.animateCamera(mapCenterCamera, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            didPressRefreshButton();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
            }
        } else if (action.equals("DID_FINISH_GETTING_PINS_AND_CATCHES_FOR_LOCATION")) {
            // The busy flag is cleared before the redraw so a refresh deferred during this
            // download can run when UpdateMap replays it.
            AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false;
            updatePinsAndCatches();
        } else if (action.equals("DID_FINISH_GETTING_PINS_AND_CATCHES_FOR_USERS_IM_FOLLOWING")) {
            AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing = false;
            updatePinsAndCatches();
        } else if (action.equals("DID_FINISH_GETTING_MY_PINS")) {
            AppInstanceData.isBusyGettingMyPins = false;
            // Own pins are drawn from the local database through the filtered AsyncTask, not from
            // a list carried by the broadcast.
            getPinsAndCatchesFromDatabaseAndUpdateScreen();

        } else if (action.equals("DID_FINISH_GETTING_MY_CATCHES")) {
            AppInstanceData.isBusyGettingMyCatches = false;
        } else if (action.equals("ALERT_FRAGMENT_RESULT")) {
            // Results are matched by CALLING_ENTITY: the login prompt's YES starts the logout flow
            // when online, while alerts created with TAG are simply dismissed.
            if (intent.getStringExtra("CALLING_ENTITY").equals("DISPLAY_LOGIN_FRAGMENT")) {
                final String buttonPress = intent.getStringExtra("RESULT");
                if (buttonPress.equals("YES")) {
                    if (checkForValidConnection(true)) {
                        dismissNotLoggedInFloatingFragment();
                        handleLogout(this, false);
                    }
                } else if (buttonPress.equals("NO")) {
                    dismissNotLoggedInFloatingFragment();
                } else if (buttonPress.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    if (alertFloatingFragment != null) {
                        dismissAlertFloatingFragment();
                    } else if (notLoggedInAlertFloatingFragment != null) {
                        dismissNotLoggedInFloatingFragment();
                    }
                }
            } else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                final String buttonPress = intent.getStringExtra("RESULT");
                if (buttonPress.equals("OK")) {
                    dismissAlertFloatingFragment();
                } else if (buttonPress.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }
        } else if (action.equals("UPDATE_FOR_LOGIN_STATUS")) {
            if (AppInstanceData.NEED_FISHHUNTER_UPGRADE) {
                NewCommonFunctions.showCenterToast(this.getApplicationContext(), getResources().getString(R.string.please_upgrade_to_version) + " " + AppInstanceData.LATEST_FISHHUNTER_VERSION, Toast.LENGTH_LONG);
            }
        } else if (action.equals("PIN_CATCH_FRAGMENT")) {
            if (intent.hasExtra("DISMISS_PIN_CATCH_FRAGMENT")) {
                dismissPinCatchFragment();
            } else if (intent.hasExtra("DELETE_PIN")) {
                // The pin is read from pinCatchFragment before dismissPinCatchFragment resets that
                // field, so these two calls must stay in this order.
                removePinFromMapAndDelete(pinCatchFragment.pinCatchInfo.pininfoModel);
                dismissPinCatchFragment();
            } else if (intent.hasExtra("DELETE_CATCH")) {
                if (intent.hasExtra("PK_MY_CATCHES")) {
                    removeCatchFromMapAndDelete(intent.getIntExtra("PK_MY_CATCHES", 0));
                }
                dismissPinCatchFragment();
            }
        } else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            // A notification replaces every open panel with an alert showing its message text.
            dismissAllFragments();

            final Bundle bundle = intent.getExtras();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49,
                    getResources().getString(R.string.new_notification),
                    bundle.getString("message"),
                    this, TAG);
        } else if (action.equals("DISMISS_MULTIPLE_PINS_FRAGMENT")) {
            dismissMultiplePinsFragment();
        } else if (action.equals("DID_CHOOSE_MULTIPLE_PINS_ROW")) {
            dismissMultiplePinsFragment();
            if (intent.hasExtra("CHOSEN_ROW_NUMBER")) {
                launchPinCatchFragmentWithChosenRow(intent.getIntExtra("CHOSEN_ROW_NUMBER", -1));
            }
        } else if (action.equals("LAUNCH_SHARE_FRAGMENT")) {
            Bundle extras = intent.getExtras();

            launchShareFragment(extras);
        } else if (action.equals("LAUNCH_RATE_FRAGMENT")) {
            Bundle extras = intent.getExtras();
            launchRateFragment(extras);
        } else if (action.equals("SHARE_FRAGMENT")) {
            dismissShareFragment();
        } else if (action.equals("RATE_FRAGMENT")) {
            dismissRateFragment();
            // A new rating is confirmed only when the fragment reports DID_JUST_RATE.
            if (intent.getExtras().containsKey("DID_JUST_RATE")) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49,
                        getResources().getString(R.string.success),
                        getResources().getString(R.string.successfully_rated),
                        this, TAG);
            }
        }
    }

    /**
     * Opens the rating fragment unless one is already open. Missing extras default to type 0, id
     * 0, value 1 and not rated; a rating stored locally for this user overrides them, e.g. an
     * incoming value of 3 with a stored rating of 5 gives the fragment 5 and DID_RATE_THIS_OBJECT
     * true.
     */
    private void launchRateFragment(Bundle extras) {
        if (extras != null) {
            int rateObjectType = 0;
            int rateObjectIDX = 0;
            int rateValue = 1;
            boolean didRateThisObject = false;
            if (extras.containsKey("RATE_OBJECT_TYPE")) {
                rateObjectType = extras.getInt("RATE_OBJECT_TYPE");
            }
            if (extras.containsKey("RATE_OBJECTIDX")) {
                rateObjectIDX = extras.getInt("RATE_OBJECTIDX");
            }
            if (extras.containsKey("RATE_VALUE")) {
                rateValue = extras.getInt("RATE_VALUE");
            }
            if (extras.containsKey("DID_RATE_THIS_OBJECT")) {
                didRateThisObject = extras.getBoolean("DID_RATE_THIS_OBJECT");
            }

            if (rateFragment == null) {
                rateFragment = new RateFragment();
                Bundle rateFragmentBundle = new Bundle();
                rateFragmentBundle.putInt("RATE_OBJECT_TYPE", rateObjectType);
                rateFragmentBundle.putInt("RATE_OBJECTIDX", rateObjectIDX);

                if (AppInstanceData.myFhDbHelper.checkIfRateExistsForUser(rateObjectType, rateObjectIDX, AppInstanceData.myUserInfo.getUseridx())) {
                    RateData rate = AppInstanceData.myFhDbHelper.getRateForUserFromDatabase(rateObjectType, rateObjectIDX, AppInstanceData.myUserInfo.getUseridx());
                    if (rate != null) {
                        rateValue = rate.rateValue;
                    }
                    didRateThisObject = true;
                }

                rateFragmentBundle.putBoolean("DID_RATE_THIS_OBJECT", didRateThisObject);
                rateFragmentBundle.putInt("RATE_VALUE", rateValue);
                rateFragment.setArguments(rateFragmentBundle);

                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = fm.findFragmentByTag("RATE_FRAGMENT");
                if (fragment == null) {
                    fm.beginTransaction().add(R.id.rateFragmentLinearLayout, rateFragment, "RATE_FRAGMENT").commit();
                }
            }
        }
    }

    /**
     * Loads the user's own pins and catches from the local database under the current map filters
     * and publishes them in AppInstanceData.mapsPinsAndCatchesArray for updatePinsAndCatches to
     * draw. The filter bundles are built on the main thread in onPreExecute, from the activity and
     * the map, before the background query reads them.
     */
    private class GetPinsAndCatchesFromDatabase extends AsyncTask<Boolean, Void, Boolean> {
        private Context mContext;

        public GetPinsAndCatchesFromDatabase(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
            // This dialog is dismissed in onPostExecute before updatePinsAndCatches shows its own.
            progressDialog = ProgressDialog.show(MapActivity.this, getResources().getString(R.string.processing_map_data), getString(R.string.pleaseWait), true, false);

            NewCommonFunctions.createPinsFilterBundle(MapActivity.this, mMap);
            NewCommonFunctions.createCatchesFilterBundle(MapActivity.this, mMap);

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            final ArrayList<PinCatchInfo> pinCatchArray = new ArrayList<>();
            final String appendPinFilterString;
            final String appendCatchFilterString;

            if (AppInstanceData.pinsFilterBundle != null) {
                appendPinFilterString = NewCommonFunctions.createMapFilterStringForPins();
            } else {
                appendPinFilterString = "";
            }

            // Pins are read only when the filter bundle holds shouldIncludePinFilters.
            if (AppInstanceData.pinsFilterBundle.containsKey("shouldIncludePinFilters")) {
                ArrayList<PinInfoModel> myPins = AppInstanceData.myFhDbHelper.getPinsForUserWithMapFilter(String.valueOf(AppInstanceData.myUserInfo.getUseridx()), -1, appendPinFilterString);
                // A missing minimumPinRating reads as 0.
                int pinRatingMinimum = AppInstanceData.pinsFilterBundle.getInt("minimumPinRating");
                boolean shouldIncludeRating = AppInstanceData.pinsFilterBundle.containsKey("includeUnratedPins");

                if (myPins.size() > 0) {
                    ArrayList<PinInfoModel> imagePinArray = new ArrayList<>();
                    // With pinsWithImagesOnly, only pins whose first image name is non-empty are
                    // kept.
                    if (AppInstanceData.pinsFilterBundle.containsKey("pinsWithImagesOnly")) {
                        for (int i = 0; i < myPins.size(); i++) {
                            PinInfoModel pin = myPins.get(i);
                            if (CommonFunctions.checkForNonEmptyAndNonNullString(pin.getPinImageName1())) {
                                imagePinArray.add(pin);
                            }
                        }
                        myPins = imagePinArray;
                    }
                }

                ArrayList<PinInfoModel> rateFilterArray = new ArrayList<>();
                for (int i = 0; i < myPins.size(); i++) {
                    PinInfoModel rateCandidatepin = myPins.get(i);
                    // An unrated pin passes outright only when includeUnratedPins is present;
                    // every other pin needs an average of at least the minimum, e.g. with minimum
                    // 3 a pin averaging 2 is dropped and one averaging 4 is kept.
                    if (!rateCandidatepin.getIsRated() && shouldIncludeRating) {
                        rateFilterArray.add(rateCandidatepin);
                    } else {
                        if (rateCandidatepin.getAverageRate() >= pinRatingMinimum) {
                            rateFilterArray.add(rateCandidatepin);
                        }
                    }
                }
                myPins = rateFilterArray;

                for (int i = 0; i < myPins.size(); i++) {
                    PinInfoModel pin = myPins.get(i);

                    PinCatchInfo pinCatchInfo = new PinCatchInfo();
                    pinCatchInfo.pininfoModel = pin;
                    pinCatchArray.add(pinCatchInfo);
                }
                // The pins are published now; the catches below are appended to the same list and
                // published again, so the final list holds pins first, then catches. If neither
                // include key is present, the shared list is left untouched and the previous data
                // is redrawn.
                AppInstanceData.mapsPinsAndCatchesArray = pinCatchArray;
                AppInstanceData.mustUpdatePinsAndCatches = true;
            }

            if (AppInstanceData.catchesFilterBundle != null) {
                appendCatchFilterString = NewCommonFunctions.createMapFilterStringForCatches();
            } else {
                appendCatchFilterString = "";
            }

            if (AppInstanceData.catchesFilterBundle.containsKey("shouldIncludeCatchFilters")) {
                ArrayList<CatchData> myCatches = AppInstanceData.myFhDbHelper.getCatchesForUserWithMapFilter(String.valueOf(AppInstanceData.myUserInfo.getUseridx()), 1, -1.0, appendCatchFilterString, AppInstanceData.catchesFilterBundle);

                if (myCatches.size() > 0) {
                    ArrayList<CatchData> imageCatchArray = new ArrayList<>();
                    // The same image-only rule applies to catches, by first image name.
                    if (AppInstanceData.catchesFilterBundle.containsKey("catchesWithImagesOnly")) {
                        for (int i = 0; i < myCatches.size(); i++) {
                            CatchData catchData = myCatches.get(i);
                            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFirstImageName())) {
                                imageCatchArray.add(catchData);
                            }
                        }
                        myCatches = imageCatchArray;
                    }
                }

                for (int i = 0; i < myCatches.size(); i++) {
                    CatchData myCatch = myCatches.get(i);

                    PinCatchInfo pinCatchInfo = new PinCatchInfo();
                    pinCatchInfo.catchData = myCatch;
                    pinCatchArray.add(pinCatchInfo);
                }
                AppInstanceData.mapsPinsAndCatchesArray = pinCatchArray;
                AppInstanceData.mustUpdatePinsAndCatches = true;
            }
            return true;
        }

        /**
         * Closes this task's dialog before the redraw opens another.
         */
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (success) {
                updatePinsAndCatches();
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenMainRelativeLayout, Menu.FIRST + 49,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_display_your_pins),
                        (FragmentActivity) mContext, TAG);
            }
        }
    }

}
