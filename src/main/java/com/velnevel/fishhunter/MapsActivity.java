/*
 * Runs the map screen: it shows the signed-in user's pins and catches as markers on a Google map,
 * lets the user drop new pins by long press or from the drop-pin panel, and sends taps on markers
 * to detail panels or edit screens. Marker data comes from a location download service or from the
 * local database, filtered by the saved map filter bundles, into
 * AppInstanceData.mapsPinsAndCatchesArray. updatePinsAndCatches turns that list into
 * PinCatchMarker objects on a worker thread, and UpdateMap then draws them on the UI thread.
 * pinCatchMarkerArray is the list that every lookup, delete and refresh method searches, so each
 * entry's marker field has to be the marker now on the map. Service and panel results arrive as
 * broadcast actions in performBroadcastAction, results of started screens arrive in
 * onActivityResult, and busy flags in AppInstanceData allow only one download of each kind at a
 * time.
 */
package com.velnevel.fishhunter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.MapLayerInfo;
import com.velnevel.fishhunter.data.PinCatchInfo;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.data.RateData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.fragments.DropPinFragment;
import com.velnevel.fishhunter.fragments.MultiplePinsFragment;
import com.velnevel.fishhunter.fragments.PinCatchFragment;
import com.velnevel.fishhunter.fragments.RateFragment;
import com.velnevel.fishhunter.fragments.SearchOnMapFragment;
import com.velnevel.fishhunter.fragments.ShareFragment;
import com.velnevel.fishhunter.interfaces.NewDynamicMenuBarActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.PinCatchMarker;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.velnevel.fishhunter.v2.features.login.view.LoginActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Overrides the performBroadcastAction and didPressNotificationBox hooks of
 * NewDynamicMenuBarActivity; TAG, used as the calling entity of the alerts raised here, is
 * inherited from that hierarchy.
 */
public class MapsActivity extends NewDynamicMenuBarActivity {


    //variables for logic
    private boolean isWaitingToRefresh;
    /**
     * Map centre used by the last location download or refresh check. It stays null until the
     * first one, and while it is null the camera-idle listener never starts an automatic refresh.
     */
    private LatLng previousCenterOfMap;
    /**
     * Distance the camera centre must move away from previousCenterOfMap before an automatic
     * refresh. It starts at 0, so after the first location download any move at all counts, until
     * updateRefreshDistancePreviousCenterOfMap derives a value from the visible region.
     */
    private float refreshDistance;
    /**
     * Set in onCreate and cleared by the first onResume that takes the start-refresh branch, so a
     * logged-in user gets one automatic refresh per activity instance.
     */
    private boolean callRefreshOnStart;
    /**
     * Markers lying within the tap distance of the last tapped marker, filled by
     * checkForMultiplePins in the order of pinCatchMarkerArray. The row number from
     * DID_CHOOSE_MULTIPLE_PINS_ROW is an index into this list.
     */
    public ArrayList<PinCatchMarker> multiplePinsArray;
    /**
     * People filter from the saved map layer settings, read in onResume and again after the filter
     * screen returns; didPressRefreshButton treats 2 as the user's own pins and 1 as the location
     * download.
     */
    private int peopleType;

    //control references
    private TextView titleTextView;
    private ImageView refreshImageView;
    private TextView mapTopMenuFilterTextView;
    private TextView mapTopMenuDroppinTextView;
    private TextView mapTopMenuSearchTextView;
    private LinearLayout mapTopMenuFilterLinearLayout;
    private LinearLayout mapTopMenuDroppinLinearLayout;
    private LinearLayout mapTopMenuSearchLinearLayout;
    private RelativeLayout satelliteArrowRelativeLayout;
    /**
     * True while the satellite panel is expanded; both the arrow and the dismiss area flip it.
     */
    private boolean isSatelliteMenuOpen = false;
    private RelativeLayout menu_top_maps_satellite_relative_layout;
    private LinearLayout dismissSatelliteSwitchLinearLayout;
    private ImageView satelliteSwitchImageView;
    /**
     * Whether the satellite map is wanted. onResume loads it from the saved layer settings, the
     * switch flips it and saves it again, and onMapReady reads it when the map arrives after
     * onResume.
     */
    private boolean isSatelliteSwitchOn;



    //alert fragments
    private AlertFloatingFragment alertFloatingFragment;
    private DropPinFragment dropPinFragment;
    private MultiplePinsFragment multiplePinsFragment;
    private AlertFloatingFragment notLoggedInAlertFloatingFragment;
    private PinCatchFragment pinCatchFragment;
    private SearchOnMapFragment searchOnMapFragment;
    private ShareFragment shareFragment;
    private RateFragment rateFragment;


    //variables for Maps
    private GoogleMap mMap;
    /**
     * Cleared at the first camera placement in onMapReady, so the fixed start position is applied
     * only once per activity instance.
     */
    boolean goToNorthAmerica = true;
    /**
     * Shared by the database task and updatePinsAndCatches; whichever dialog was shown last is the
     * one that UpdateMap and onPostExecute dismiss.
     */
    private ProgressDialog progressDialog;
    GestureDetector gestureDetector;

    /**
     * Markers currently on the map. It is changed only on the UI thread; worker threads fill a
     * separate list that is merged into this one afterwards.
     */
    private ArrayList<PinCatchMarker> pinCatchMarkerArray;
    /**
     * List being built by the most recent updatePinsAndCatches worker. Older builds are not merged.
     */
    private ArrayList<PinCatchMarker> latestPreparedPinCatchMarkerArray;


    /**
     * The layout must be set before createControlReferences looks up its views. The marker lists
     * are created here, and callRefreshOnStart asks the first onResume for one refresh. The
     * gesture detector only logs long presses that reach the activity; long presses on the map go
     * to the map's own listener.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        gestureDetector = new GestureDetector( MapsActivity.this, new GestureDetector.SimpleOnGestureListener() {
            public void onLongPress( MotionEvent e ) {
                Timber.e( "Longpress detected" );
            }
        });
        setContentView( R.layout.activity_maps );
        createControlReferences();
        setUpMapIfNeeded();

        pinCatchMarkerArray = new ArrayList<>();
        multiplePinsArray = new ArrayList<>();

        callRefreshOnStart = true;
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

    }

    @Override
    public void onPause() {
        super.onPause();

        Bundle savedInstanceState = new Bundle();
        onSaveInstanceState( savedInstanceState );
    }

    /**
     * PinCatchMarker keeps static pin maps that outlive a single instance, so they are cleared
     * when this screen is destroyed and a new instance starts with none.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        PinCatchMarker.clearPinHashMaps();
    }

    //------------------------------------------- UI Code ------------------------------------------

    private void createControlReferences(){

        // Looks up each view once and wires its listener; every handler hands off to a didPress
        // method. The refresh and switch images use TintImageViewOnTouchListener, whose
        // onSuccessfulClick runs the action and returns true to report the touch as handled.
        titleTextView = ( TextView ) findViewById( R.id.titleTextView );
        String titleText = getResources().getString( R.string.maps );
        titleTextView.setText( titleText );

        refreshImageView = ( ImageView ) findViewById( R.id.refreshImageView );
        refreshImageView.setVisibility( View.VISIBLE );
        refreshImageView.setOnTouchListener( new TintImageViewOnTouchListener(){
            @Override
            public boolean onSuccessfulClick() {
                didPressRefreshButton();
                return true;
            }
        } );

        mapTopMenuFilterTextView = ( TextView ) findViewById( R.id.mapTopMenuFilterTextView );
        String mapTopMenuFilterText = getResources().getString( R.string.filter );
        mapTopMenuFilterTextView.setText( mapTopMenuFilterText );

        mapTopMenuDroppinTextView = ( TextView ) findViewById( R.id.mapTopMenuDroppinTextView );
        String mapTopMenuDroppinText = getResources().getString( R.string.droppin );
        mapTopMenuDroppinTextView.setText( mapTopMenuDroppinText );

        mapTopMenuSearchTextView = ( TextView ) findViewById( R.id.mapTopMenuSearchTextView );
        String mapTopMenuSearchText = getResources().getString( R.string.search );
        mapTopMenuSearchTextView.setText( mapTopMenuSearchText );


        mapTopMenuFilterLinearLayout = ( LinearLayout ) findViewById( R.id.mapTopMenuFilterLinearLayout );
        mapTopMenuFilterLinearLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                didPressMapTopMenuFilterLinearLayout();
            }
        });

        mapTopMenuDroppinLinearLayout = ( LinearLayout ) findViewById( R.id.mapTopMenuDroppinLinearLayout );
        mapTopMenuDroppinLinearLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                didPressMapTopMenuDroppinLinearLayout();
            }
        });

        mapTopMenuSearchLinearLayout = ( LinearLayout ) findViewById( R.id.mapTopMenuSearchLinearLayout );
        mapTopMenuSearchLinearLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                didPressMapTopMenuSearchLinearLayout();
            }
        });

        // The arrow and the dismiss area below call the same toggle, so tapping either one
        // switches the panel between open and closed.
        satelliteArrowRelativeLayout = ( RelativeLayout ) findViewById( R.id.satelliteArrowRelativeLayout );
        satelliteArrowRelativeLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                didPressSatelliteRelativeLayout();
            }
        });

        menu_top_maps_satellite_relative_layout = ( RelativeLayout ) findViewById( R.id.menu_top_maps_satellite_relative_layout );

        dismissSatelliteSwitchLinearLayout = ( LinearLayout ) findViewById( R.id.dismissSatelliteSwitchLinearLayout );
        dismissSatelliteSwitchLinearLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                didPressSatelliteRelativeLayout();
            }
        });

        satelliteSwitchImageView = ( ImageView ) findViewById( R.id.satelliteSwitchImageView );
        satelliteSwitchImageView.setOnTouchListener( new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressSatelliteSwitch();
                return true;
            }
        });
    }

    /**
     * Flips the switch, shows the matching image, changes the map type and saves the new value.
     * Only NORMAL and SATELLITE are swapped; any other map type is left unchanged.
     */
    private void didPressSatelliteSwitch(){

        isSatelliteSwitchOn = !isSatelliteSwitchOn;
        if (isSatelliteSwitchOn) {
            satelliteSwitchImageView.setImageResource( R.drawable.switch_on_118x67 );
        }
        else{
            satelliteSwitchImageView.setImageResource( R.drawable.switch_off_114x66 );
        }

        if (isSatelliteSwitchOn) {
            if ( mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL ) {
                mMap.setMapType( GoogleMap.MAP_TYPE_SATELLITE );
            }
        }
        else{
            if ( mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ) {
                mMap.setMapType( GoogleMap.MAP_TYPE_NORMAL );
            }
        }

        // Reads the whole settings object and writes it back, so only isSatelliteView changes
        // while other layer settings such as peopleType are kept.
        MapLayerInfo mapLayerInfo = NewCommonFunctions.getMapLayerFilterSettings( this );
        mapLayerInfo.isSatelliteView = isSatelliteSwitchOn;
        NewCommonFunctions.saveMapLayerSettingsToDatabase( mapLayerInfo, getApplicationContext() );

    }

    /**
     * Opening the panel hides the arrow and closing it shows the arrow again, so exactly one of
     * the two is visible. The switch image is redrawn each time so it matches the
     * isSatelliteSwitchOn value that onResume loaded.
     */
    private void didPressSatelliteRelativeLayout(){

        isSatelliteMenuOpen = !isSatelliteMenuOpen;

        if (isSatelliteMenuOpen) {
            menu_top_maps_satellite_relative_layout.setVisibility( View.VISIBLE );
            satelliteArrowRelativeLayout.setVisibility( View.GONE );
        }
        else{
            menu_top_maps_satellite_relative_layout.setVisibility( View.GONE );
            satelliteArrowRelativeLayout.setVisibility( View.VISIBLE );
        }

        if (isSatelliteSwitchOn) {
            satelliteSwitchImageView.setImageResource( R.drawable.switch_on_118x67 );

        }
        else{
            satelliteSwitchImageView.setImageResource( R.drawable.switch_off_114x66 );
        }
    }

    /**
     * Returns false when IOUtils reports no connectivity, after showing the no-connection alert
     * only if asked. Background checks such as the one in onResume pass false so that no alert
     * appears unprompted.
     */
    private boolean checkForValidConnection( boolean shouldDisplayNoConnectionAlert ){

        if (!IOUtils.checkConnectivity( this )) {
            if (shouldDisplayNoConnectionAlert){
                displayNoConnectionAlert();
            }

            return false;
        }

        return true;
    }

    /**
     * Both alerts are removed first because the field is about to be overwritten; a panel whose
     * reference had been replaced could no longer be closed through these dismiss methods.
     */
    private void displayNoConnectionAlert(){
        dismissAlertFloatingFragment();
        dismissNotLoggedInFloatingFragment();

        alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.sorry ), getResources().getString( R.string.you_need_a_valid_internet_connection ), this, TAG );

    }

    /**
     * Each dismiss method removes its panel and nulls the field. Calling one twice, or with
     * nothing shown, therefore does nothing, and the launch methods can test the field for null
     * before creating a new panel.
     */
    private void dismissMultiplePinsFragment(){
        if (multiplePinsFragment != null) {
            multiplePinsFragment.removeFragment();
            multiplePinsFragment = null;
        }
    }
    private void dismissAlertFloatingFragment(){
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    private void dismissNotLoggedInFloatingFragment(){
        if (notLoggedInAlertFloatingFragment != null) {
            notLoggedInAlertFloatingFragment.removeFragment();
            notLoggedInAlertFloatingFragment = null;
        }
    }

    /**
     * Closes every panel except the multiple-pins chooser, which has its own dismiss calls. Most
     * actions call this first, so only one panel is on screen at a time.
     */
    private void dismissAllFragments(){
        dismissAlertFloatingFragment();
        dismissNotLoggedInFloatingFragment();
        dismissDroppinFragment();
        dismissSearchOnMapFragment();
        dismissPinCatchFragment();
        dismissShareFragment();
        dismissRateFragment();
    }

    private void dismissShareFragment(){
        if (shareFragment != null) {
            shareFragment.removeFragment();
            shareFragment = null;
        }
    }

    private void dismissRateFragment(){
        if (rateFragment != null) {
            rateFragment.removeFragment();
            rateFragment = null;
        }
    }

    /**
     * The keyboard and location updates are stopped before removal so that neither keeps running
     * once the panel is gone.
     */
    private void dismissDroppinFragment(){
        if (dropPinFragment != null) {
            dropPinFragment.dismissKeyboard();
            dropPinFragment.stopUpdatingLocation();
            dropPinFragment.removeFragment();
            dropPinFragment = null;
        }
    }

    private void dismissSearchOnMapFragment(){
        if (searchOnMapFragment != null) {
            searchOnMapFragment.dismissKeyboard();
            searchOnMapFragment.removeFragment();
            searchOnMapFragment = null;
        }
    }

    public void dismissPinCatchFragment(){
        if (pinCatchFragment != null) {
            pinCatchFragment.removeFragment();
            pinCatchFragment = null;
        }
    }

    /**
     * Starts the download of the user's own pins. The busy flag is set before the service starts
     * and is cleared by the DID_FINISH_GETTING_MY_PINS or error broadcasts in
     * performBroadcastAction. It is cleared here only when starting throws, so a failed start does
     * not block later taps.
     */
    private void getMyPins(){

        // A second tap while a download is running only shows a toast.
        if (AppInstanceData.isBusyGettingMyPins) {
            NewCommonFunctions.showCenterToast( getApplicationContext(), getResources().getString( R.string.busy_downloading_my_pins ), Toast.LENGTH_SHORT );
            return;
        }

        try {

            AppInstanceData.isBusyGettingMyPins = true;

            Intent intent = new Intent( this, GetDataFromServerServices.GetPinsForUserIntentService.class );
            intent.putExtra( "TargetUserIDX", String.valueOf( AppInstanceData.myUserInfo.getUseridx() ) );
            intent.putExtra( "MaxPinIDX", "0" );
            intent.putExtra( "PinTypes", "" );
            startService( intent );

            NewCommonFunctions.showCenterToast( getApplicationContext(), getResources().getString( R.string.downloading_my_pins ), Toast.LENGTH_SHORT );

        } catch ( Exception e ) {

            e.printStackTrace();
            AppInstanceData.isBusyGettingMyPins = false;

        }

    }

    /**
     * Sends the map centre and a search radius to the location download service, and keeps the
     * centre in previousCenterOfMap for the camera-idle check. It uses the same busy-flag guard as
     * getMyPins.
     */
    private void getPinsAndCatchesForLocation(){

        if (AppInstanceData.isBusyGettingPinsAndCatchesForLocation) {
            NewCommonFunctions.showCenterToast( getApplicationContext(), getResources().getString( R.string.busy_downloading_pins_and_catches ), Toast.LENGTH_SHORT );
            return;
        }

        try {

            AppInstanceData.isBusyGettingPinsAndCatchesForLocation = true;

            Intent intent = new Intent( this, GetDataFromServerServices.GetPinsAndCatchesForLocationIntentService.class );
            previousCenterOfMap = mMap.getCameraPosition().target;
            float lat = ( float ) previousCenterOfMap.latitude;
            float lng = ( float ) previousCenterOfMap.longitude;
            intent.putExtra( "LOCATION_LAT", String.valueOf( lat ) );
            intent.putExtra( "LOCATION_LON", String.valueOf( lng ) );

            //calculate distance to SouthWest and NorthEast
            VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
            double lngSW = visibleRegion.latLngBounds.southwest.longitude;
            double latNE = visibleRegion.latLngBounds.northeast.latitude;

            // The radius is the mean of two distances from the centre: to the west edge along the
            // same latitude and to the north edge along the same longitude, in getDistance units.
            // For example, 4000 to the west and 6000 to the north send "5000.0". The centre is
            // sent as float strings, so it loses double precision.
            float distanceToSouthWest = NewCommonFunctions.getDistance( lat, lng, lat, lngSW );
            float distanceToNorthEast = NewCommonFunctions.getDistance( lat, lng, latNE, lng );
            intent.putExtra( "DISTANCE", String.valueOf( ( distanceToSouthWest + distanceToNorthEast ) / 2 ) );

            startService( intent );

            NewCommonFunctions.showCenterToast( getApplicationContext(), getResources().getString( R.string.downloading_pins_and_catches ), Toast.LENGTH_SHORT );

        } catch ( Exception e ) {

            e.printStackTrace();
            AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false;

        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only on first creation, so each return to the screen is
        // reported.
        NewCommonFunctions.sendGoogleAnalyticsData( this, "Maps Screen" );
    }

    @Override
    public void onStop() {
        super.onStop();


    }

    /**
     * Runs on every return to the screen. It may start the pro upgrade service, then reapplies the
     * saved layer settings, then either draws a pending list or performs the one-time start
     * refresh.
     */
    @Override
    protected void onResume() {

        super.onResume();

        //load the avatar image
        NewCommonFunctions.loadAnonymousFishhunterImage( this );

        //check to see if Sonar upgrade is needed
        if (AppInstanceData.myFhDbHelper.checkIfInstanceHasConnectedToSonar()) {

            if (AppInstanceData.myAppData.getIsUserLoggedIn()) {

                if (AppInstanceData.myUserInfo.getUserType() != 2) {

                    if (!AppInstanceData.isProVersion) {

                        //connect to server and upgrade the FHD
                        if (checkForValidConnection( false )) {

                            // Reached only when the database helper reports a Sonar connection,
                            // the user is logged in with a user type other than 2, the app is not
                            // already pro and a connection exists; the check passes false, so no
                            // alert appears on resume.
                            Intent intent = new Intent( this, GetDataFromServerServices.UpgradeToProVersionIntentService.class );
                            startService( intent );

                        }
                    }
                }
            }
        }

        // Settings are reloaded each time because the filter screen or the switch may have changed
        // them. While mMap is still null, onMapReady applies the satellite choice later.
        MapLayerInfo mapLayerInfo = NewCommonFunctions.getMapLayerFilterSettings( this );
        isSatelliteSwitchOn = mapLayerInfo.isSatelliteView;

        if (mMap != null) {
            if (mapLayerInfo.isSatelliteView) {
                if ( mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL ) {
                    mMap.setMapType( GoogleMap.MAP_TYPE_SATELLITE );
                }
            }
            else{
                if ( mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ) {
                    mMap.setMapType( GoogleMap.MAP_TYPE_NORMAL );
                }
            }
        }

        peopleType = mapLayerInfo.peopleType;

        // A pending list is drawn instead of the start refresh. In that case callRefreshOnStart
        // stays set until a resume without a pending list.
        if (AppInstanceData.mustUpdatePinsAndCatches) {
            AppInstanceData.mustUpdatePinsAndCatches = false;

            checkForData();
        }
        else {


            if (callRefreshOnStart) {
                callRefreshOnStart = false;

                if (AppInstanceData.myAppData.getIsUserLoggedIn()) {

                    didPressRefreshButton();

                }
            }
        }
    }

    /**
     * Closes all panels and shows the login prompt to logged-out users. With people type 2, a
     * connection starts the download of the user's pins, and the finish broadcast then loads the
     * database; without a connection the local database is shown directly, after the no-connection
     * alert. Other types need a connection, and only type 1 starts the location download; any
     * other value does nothing more.
     */
    private void didPressRefreshButton(){

        dismissAllFragments();

        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn( R.id.mapsScreenMainRelativeLayout, 50, getString( R.string.not_logged_in_message_general ), this );
            return;
        }

        //check for people filter
        if ( peopleType == 2 ) {
            // people type = Just Me

            //check for valid connection
            if ( checkForValidConnection( true ) ) {
                getMyPins();
            }
            else{
                //get Catches and Pins from Database
                getPinsAndCatchesFromDatabaseAndUpdateScreen();
            }
        }
        else if ( checkForValidConnection( true ) ) {

            if ( peopleType == 1 ) {
                //people type = All

                //call GetPinsForLocation
                getPinsAndCatchesForLocation();
            }

        }
    }

    /**
     * The filter screen reports back in onActivityResult under MAPS_FILTER_REQUEST_CODE, which
     * reloads peopleType and refreshes.
     */
    private void didPressMapTopMenuFilterLinearLayout(){

        dismissAllFragments();

        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            dismissAllFragments();
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn( R.id.mapsScreenMainRelativeLayout, 50, getString( R.string.not_logged_in_message_general ), this );
            return;
        }

        //Activity result in onActivityResult
        Intent intent = new Intent( this, MapFilterActivity.class );
        startActivityForResult( intent, Constants.MAPS_FILTER_REQUEST_CODE );
    }

    /**
     * The null test adds at most one drop-pin panel, even when the menu is tapped again.
     */
    private void didPressMapTopMenuDroppinLinearLayout(){

        dismissAllFragments();

        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            dismissAllFragments();
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn( R.id.mapsScreenMainRelativeLayout, 50, getString( R.string.not_logged_in_message_general ), this );
            return;
        }

        if (checkForValidConnection( true )) {

            if (dropPinFragment == null) {
                dropPinFragment = new DropPinFragment();
                FragmentTransaction footerFragmentTransaction = getSupportFragmentManager().beginTransaction();
                footerFragmentTransaction.add( R.id.dropPinFragmentLinearLayout, dropPinFragment );
                footerFragmentTransaction.commit();
            }

        }

    }

    /**
     * Unlike the filter and drop-pin menus, search has no login check, and panels are closed only
     * after the connection check passes; without a connection the open panels stay while the alert
     * is shown.
     */
    private void didPressMapTopMenuSearchLinearLayout(){

        if (checkForValidConnection( true )) {
            dismissAllFragments();

            if (searchOnMapFragment == null) {
                searchOnMapFragment = new SearchOnMapFragment();
                FragmentTransaction footerFragmentTransaction = getSupportFragmentManager().beginTransaction();
                footerFragmentTransaction.add( R.id.searchOnMapFragmentLinearLayout, searchOnMapFragment );
                footerFragmentTransaction.commit();
            }

        }

    }

    /**
     * Touches that no child view consumed reach the gesture detector, and its result is returned
     * as whether the event was handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    //----------------------------------------- End UI Code ----------------------------------------

    //--------------------------- Map Methods and Classes ------------------------------------------

    private void setUpMapIfNeeded() {

        // Do a null check to confirm that we have not already instantiated the map.
        if ( mMap == null ) {

            // Requests the map asynchronously and installs every map listener in onMapReady, so
            // mMap stays null until then. If the fragment lookup or cast throws, the exception is
            // only printed and the map never gets set up.
            try {

                ( ( SupportMapFragment ) getSupportFragmentManager().findFragmentById( R.id.maps ) ).getMapAsync( new OnMapReadyCallback() {

                    @Override
                    public void onMapReady( GoogleMap googleMap ) {

                        mMap = googleMap;

                        // onResume may have run before the map was ready and skipped its mMap
                        // block, so the saved satellite choice is applied here.
                        if (isSatelliteSwitchOn && mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                            mMap.setMapType( GoogleMap.MAP_TYPE_SATELLITE );
                        }

                        mMap.setOnMapLongClickListener( new GoogleMap.OnMapLongClickListener() {

                            @Override
                            public void onMapLongClick(LatLng point) {
                                // A long press drops an unsaved pin at the pressed point with zoom
                                // 0, so the camera centres on it without changing its zoom.
                                float lat = (float) point.latitude;
                                float lng = (float) point.longitude;
                                dropNewPin(lat, lng, 0, null);
                            }
                        } );

                        mMap.setOnMarkerDragListener( new GoogleMap.OnMarkerDragListener() {
                            @Override
                            public void onMarkerDragStart( Marker marker ) {
                            }

                            @Override
                            public void onMarkerDrag( Marker marker ) {
                            }

                            @Override
                            public void onMarkerDragEnd( Marker marker ) {



                                // Dragging changes only the in-memory model. The new position goes
                                // into the catch location when the marker holds a catch, and
                                // otherwise into the pin location; nothing is written to the
                                // database here.
                                PinCatchMarker pinCatchMarker = findPinCatchMarkerForMarker( marker );

                                pinCatchMarker.position = new LatLng( marker.getPosition().latitude, marker.getPosition().longitude );


                                //set new location in object
                                if (pinCatchMarker.pinCatchInfo.catchData != null) {
                                    Log.e( TAG, "location updated to :" + pinCatchMarker.position.latitude + ", " + pinCatchMarker.position.longitude );

                                    //set the new location in the pinCatchInfo
                                    pinCatchMarker.pinCatchInfo.catchData.setCatchLocation( pinCatchMarker.position );
                                } else
                                if (pinCatchMarker.pinCatchInfo.pininfoModel != null) {
                                    pinCatchMarker.pinCatchInfo.pininfoModel.setPinLocation( pinCatchMarker.position );

                                }


                            }
                        } );

                        mMap.setOnMarkerClickListener( new GoogleMap.OnMarkerClickListener() {

                            @Override
                            public boolean onMarkerClick( Marker marker ) {

                                //find the correct pinCatchMarker
                                PinCatchMarker pinCatchMarker = findPinCatchMarkerForMarker( marker );

                                // Negative keys mark objects not yet stored. An unsaved catch
                                // opens the catch editor and an unsaved pin opens the pin editor,
                                // while stored objects open the detail panel, which first offers a
                                // chooser when others lie close by.
                                if (pinCatchMarker.pinCatchInfo.catchData != null) {

                                    //check for an unsaved catch (negative pkMyCatches)
                                    if ( pinCatchMarker.pinCatchInfo.catchData.getPkMyCatches() < 0 ) {

                                        launchEditCatchActivity( pinCatchMarker );

                                    } else {

                                        launchPinCatchFragment( pinCatchMarker );
                                    }

                                } else if (pinCatchMarker.pinCatchInfo.pininfoModel != null) {

                                    //check for an unsaved pin (negative pkMyPins)
                                    if ( pinCatchMarker.pinCatchInfo.pininfoModel.getPkMyPins() < 0 ) {

                                        //launch edit pin info screen
                                        launchEditPinActivity( pinCatchMarker );

                                    } else {

                                        launchPinCatchFragment( pinCatchMarker );
                                    }
                                }

                                // Returning true tells the map the click was handled, so its
                                // default behaviour of showing the info window and centring on the
                                // marker is skipped.
                                return true;
                            }
                        } );

                        mMap.setOnCameraIdleListener( () -> {

                            CameraPosition cameraPosition = mMap.getCameraPosition();

                            // Example: with refreshDistance 3000, an idle camera 3500 away from
                            // the reference centre calls updateRefreshDistancePreviousCenterOfMap,
                            // which moves the reference and may refresh; at 2500 away nothing
                            // happens.
                            if (previousCenterOfMap != null) {
                                if ( NewCommonFunctions.getDistance( cameraPosition.target.latitude, cameraPosition.target.longitude, previousCenterOfMap.latitude, previousCenterOfMap.longitude ) > refreshDistance ) {
                                    updateRefreshDistancePreviousCenterOfMap( cameraPosition.target );
                                }
                            }
                        });

                        // Runs once per activity instance and places the camera at a fixed
                        // starting coordinate.
                        if (goToNorthAmerica) {
                            goToNorthAmerica = false;

                            CameraUpdate center = CameraUpdateFactory.newLatLng( new LatLng( 46.587807, -99.568470 ) );
                            mMap.moveCamera( center );
                        }

                    }
                } );

            } catch ( Exception e ) {

                e.printStackTrace();
            }

        }
    }

    /**
     * Moves the reference centre, recomputes the threshold from the new visible region, then
     * refreshes or defers. The threshold is the smaller of the distance from the centre to the
     * west edge and to the north edge; for example, 4000 and 6000 give 4000, so the next automatic
     * refresh needs a move past the nearer edge.
     */
    private void updateRefreshDistancePreviousCenterOfMap( LatLng latLng ) {

        previousCenterOfMap = latLng;

        float lat = ( float ) previousCenterOfMap.latitude;
        float lng = ( float ) previousCenterOfMap.longitude;

        VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
        double lngSW = visibleRegion.latLngBounds.southwest.longitude;
        double latNE = visibleRegion.latLngBounds.northeast.latitude;

        double distanceToSouthWest = NewCommonFunctions.getDistance( lat, lng, lat, lngSW );
        double distanceToNorthEast = NewCommonFunctions.getDistance( lat, lng, latNE, lng );
        refreshDistance = ( float ) Math.min( distanceToSouthWest, distanceToNorthEast );


        // Logged-out users get no automatic refresh. While a location download is running the
        // refresh is deferred: isWaitingToRefresh makes UpdateMap call didPressRefreshButton after
        // it has drawn the next result.
        if (AppInstanceData.myAppData.getIsUserLoggedIn()) {

            if (!AppInstanceData.isBusyGettingPinsAndCatchesForLocation) {
                isWaitingToRefresh = false;
                didPressRefreshButton();
            } else {
                isWaitingToRefresh = true;
            }

        }

    }

    /**
     * The result returns under EDIT_PIN_REQUEST_CODE. Only key -1, which dropNewPin assigns, also
     * parks the model in AppInstanceData.unsavedPinInfoModel, which the save and remove paths in
     * onActivityResult then use; other negative keys send only the key.
     */
    private void launchEditPinActivity( PinCatchMarker pinCatchMarker ){

        Intent intent = new Intent( this, EditPinActivity.class );
        intent.putExtra( "PK_MY_PINS", pinCatchMarker.pinCatchInfo.pininfoModel.getPkMyPins() );

        if (pinCatchMarker.pinCatchInfo.pininfoModel.getPkMyPins() == -1) {
            AppInstanceData.unsavedPinInfoModel = pinCatchMarker.pinCatchInfo.pininfoModel;
            intent.putExtra( "UNSAVED_PIN", true );
        }


        startActivityForResult( intent, Constants.EDIT_PIN_REQUEST_CODE );
    }

    /**
     * Started without a result request, so nothing from the catch editor reaches onActivityResult.
     */
    private void launchEditCatchActivity( PinCatchMarker pinCatchMarker ){

        Intent intent = new Intent( this, EditCatchActivity.class );
        int pkMyCatches = pinCatchMarker.pinCatchInfo.catchData.getPkMyCatches();
        intent.putExtra( "PK_MY_CATCHES", pkMyCatches );
        startActivity( intent );
    }

    /**
     * Collects every marker within a zoom-dependent distance of the tapped one into
     * multiplePinsArray and reports whether there is more than one. Catches are located by catch
     * location and pins by pin location. The tapped marker is itself in pinCatchMarkerArray and is
     * normally counted, so a size above 1 means at least one other object is nearby.
     */
    private boolean checkForMultiplePins( PinCatchMarker pinCatchMarker ){

        multiplePinsArray.clear();

        LatLng positionToCheck;

        if (pinCatchMarker.pinCatchInfo.catchData != null) {
            positionToCheck = pinCatchMarker.pinCatchInfo.catchData.getCatchLocation();
        } else{
            positionToCheck = pinCatchMarker.pinCatchInfo.pininfoModel.getPinLocation();
        }

        // A tapped object with no location returns false, leaving the list empty.
        if (positionToCheck != null) {
            for ( PinCatchMarker pinCatchMarker1 : pinCatchMarkerArray ) {
                LatLng position;
                if (pinCatchMarker1.pinCatchInfo.catchData != null) {
                    position = pinCatchMarker1.pinCatchInfo.catchData.getCatchLocation();
                } else{
                    position = pinCatchMarker1.pinCatchInfo.pininfoModel.getPinLocation();
                }

                // Thresholds in getDistance units: zoom above 19 uses 1, zoom above 10 uses 200,
                // and anything else uses 1000. At zoom 15, a marker 150 away is grouped and one
                // 250 away is not; at zoom 8, both are grouped.
                float distanceCheck = 1000f;
                if ( mMap.getCameraPosition().zoom > 19  ) {
                    distanceCheck = 1f;
                }
                else if ( mMap.getCameraPosition().zoom > 10 ) {
                    distanceCheck = 200;
                }

                if ( ( position != null ) && ( positionToCheck != null ) ) {
                    if ( NewCommonFunctions.getDistance( position.latitude, position.longitude, positionToCheck.latitude, positionToCheck.longitude ) < distanceCheck ) {
                        multiplePinsArray.add( pinCatchMarker1 );
                    }
                }
            }

            if (multiplePinsArray.size() > 1) {
                return true;
            }
        }

        return false;

    }

    /**
     * Shows the chooser when several objects are close, and otherwise the detail panel for this
     * object. An open detail panel is reused by swapping its pinCatchInfo and calling
     * updatePinCatchParameters. Both commits allow state loss, so a tap just before the state is
     * saved still adds the panel.
     */
    private void launchPinCatchFragment( PinCatchMarker pinCatchMarker ){

        dismissAllFragments();

        //several pins close together: let the user choose one
        if (checkForMultiplePins( pinCatchMarker )) {

            // Any earlier chooser is removed so the new one is built from the fresh
            // multiplePinsArray.
            dismissMultiplePinsFragment();

            if (multiplePinsFragment == null) {
                multiplePinsFragment = new MultiplePinsFragment();
                FragmentTransaction footerFragmentTransaction = getSupportFragmentManager().beginTransaction();
                footerFragmentTransaction.add( R.id.multiplePinsFragmentLinearLayout, multiplePinsFragment );
                footerFragmentTransaction.commitAllowingStateLoss();
            }

        } else {

            if (pinCatchFragment == null) {
                pinCatchFragment = new PinCatchFragment();
                pinCatchFragment.pinCatchInfo = pinCatchMarker.pinCatchInfo;

                FragmentTransaction footerFragmentTransaction = getSupportFragmentManager().beginTransaction();
                footerFragmentTransaction.add( R.id.pinCatchFragmentLinearLayout, pinCatchFragment );
                footerFragmentTransaction.commitAllowingStateLoss();
            } else{

                pinCatchFragment.pinCatchInfo = pinCatchMarker.pinCatchInfo;
                pinCatchFragment.updatePinCatchParameters();
            }
        }
    }

    /**
     * Redraws the whole map from pinCatchMarkerArray on the UI thread. Clearing first removes
     * markers already shown, such as a pin dropped while the list was being built, so each entry
     * ends with exactly one marker, which is stored in its marker field.
     */
    private class UpdateMap implements Runnable{

        @Override
        public void run() {

            mMap.clear();



            for ( int i = 0; i < pinCatchMarkerArray.size(); i++ ) {


                // A failure on one entry is printed and skipped, so the rest are still drawn; the
                // failed entry keeps its old marker reference.
                try {

                    PinCatchMarker pinCatchMarker = pinCatchMarkerArray.get( i );


                    //create the marker
                    MarkerOptions marker = new MarkerOptions()
                            .position( ( pinCatchMarker.position ) ).title( "LOCATION" )
                            .snippet( "DOWNLOADED PIN" )
                            .icon( BitmapDescriptorFactory.fromBitmap( pinCatchMarker.icon ) );

                    // adding marker
                    pinCatchMarker.marker = mMap.addMarker( marker );
                    pinCatchMarker.marker.setDraggable( pinCatchMarker.isDraggable );

                    if ( ( progressDialog != null ) && ( progressDialog.isShowing() ) ) {
                        progressDialog.setTitle( getResources().getString( R.string.updating_map ) );
                    }


                } catch ( Exception e ) {

                    e.printStackTrace();

                }

            }

            // Closes the dialog once all markers are drawn, or at once when the list is empty.
            if ( ( progressDialog != null ) && ( progressDialog.isShowing() ) ) {
                progressDialog.dismiss();
            }

            // Runs the refresh that updateRefreshDistancePreviousCenterOfMap deferred while a
            // download was busy.
            if (isWaitingToRefresh) {
                isWaitingToRefresh = false;
                didPressRefreshButton();
            }

        }
    }

    /**
     * Loads the user's pins and catches from the local database under the map filter bundles and
     * stores them in AppInstanceData.mapsPinsAndCatchesArray, which onPostExecute hands to
     * updatePinsAndCatches. mContext is used only to host the error alert.
     */
    private class GetPinsAndCatchesFromDatabase extends AsyncTask<Boolean, Void, Boolean> {

        private Context mContext;

        public GetPinsAndCatchesFromDatabase( Context mContext ) {

            this.mContext = mContext;

        }

        @Override
        protected void onPreExecute() {

            // The filter bundles are built here on the UI thread because they need mMap;
            // doInBackground then reads them through AppInstanceData.
            progressDialog = ProgressDialog.show( MapsActivity.this, getResources().getString( R.string.processing_map_data ), getString( R.string.pleaseWait ), true, false );

            NewCommonFunctions.createPinsFilterBundle( MapsActivity.this, mMap );
            NewCommonFunctions.createCatchesFilterBundle( MapsActivity.this, mMap );

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground( Boolean... params ) {

            ArrayList<PinCatchInfo> finalPinCatchesArray = new ArrayList<>();

            String strPinFilterCondition = "";

            if ( AppInstanceData.pinsFilterBundle != null ) {
                strPinFilterCondition = NewCommonFunctions.createMapFilterStringForPins();
            }

            // Pins are loaded only when the bundle has shouldIncludePinFilters. If neither this
            // key nor shouldIncludeCatchFilters is present, mapsPinsAndCatchesArray keeps its
            // previous list, and onPostExecute draws that list again.
            if ( AppInstanceData.pinsFilterBundle.containsKey( "shouldIncludePinFilters" ) ) {
                ArrayList<PinInfoModel> pinInfoModels = AppInstanceData.myFhDbHelper.getPinsForUserWithMapFilter( String.valueOf( AppInstanceData.myUserInfo.getUseridx() ), -1, strPinFilterCondition );

                float minRating = ( float ) AppInstanceData.pinsFilterBundle.getInt( "minimumPinRating" );
                boolean shouldInCludeUnratedPins = AppInstanceData.pinsFilterBundle.containsKey( "includeUnratedPins" );

                if ( pinInfoModels.size() > 0 ) {

                    ArrayList<PinInfoModel> filteredPins = new ArrayList<>();

                    // With pinsWithImagesOnly set, a pin is kept only if its first image name is a
                    // non-empty string.
                    if ( AppInstanceData.pinsFilterBundle.containsKey( "pinsWithImagesOnly" ) ) {

                        //skip any pin without an image
                        for ( int i = 0; i < pinInfoModels.size(); i++ ) {

                            PinInfoModel pinInfoModel = pinInfoModels.get( i );

                            if ( ( CommonFunctions.checkForNonEmptyAndNonNullString( pinInfoModel.getPinImageName1() ) ) ) {
                                filteredPins.add( pinInfoModel );

                            }

                        }

                        //replace pinInfoModels with filteredPins
                        pinInfoModels = filteredPins;

                    }

                    // Unrated pins pass when includeUnratedPins is set; otherwise they face the
                    // same check as rated pins and must reach minimumPinRating. With a minimum of
                    // 3, a pin averaging 3.5 stays and one averaging 2.9 is dropped.
                    ArrayList<PinInfoModel> filteredRatingPins = new ArrayList<>();

                    for ( int i = 0; i < pinInfoModels.size(); i++ ) {

                        PinInfoModel pinInfoModel = pinInfoModels.get( i );


                        if (!pinInfoModel.getIsRated() && shouldInCludeUnratedPins) {
                            filteredRatingPins.add( pinInfoModel );
                        }

                        else {

                            float avgPinRate = pinInfoModel.getAverageRate();
                            if ( avgPinRate >= minRating ) {
                                filteredRatingPins.add( pinInfoModel );
                            }
                        }

                    }

                    pinInfoModels = filteredRatingPins;
                }

                for ( int i = 0; i < pinInfoModels.size(); i++ ) {
                    PinInfoModel pinInfoModel = pinInfoModels.get( i );

                    PinCatchInfo pinCatchInfo = new PinCatchInfo();
                    pinCatchInfo.pininfoModel = pinInfoModel;

                    finalPinCatchesArray.add( pinCatchInfo );

                }

                AppInstanceData.mapsPinsAndCatchesArray = finalPinCatchesArray;
                AppInstanceData.mustUpdatePinsAndCatches = true;

            }

            // Catches are appended to the same list after the pins, so with both filters on, the
            // array holds pins first and then catches. Each block assigns the array itself, so
            // either filter alone is enough. Catches get the image filter only, with no rating
            // filter.
            String strCatchFilterCondition = "";

            if ( AppInstanceData.catchesFilterBundle != null ) {
                strCatchFilterCondition = NewCommonFunctions.createMapFilterStringForCatches();
            }

            if ( AppInstanceData.catchesFilterBundle.containsKey( "shouldIncludeCatchFilters" ) ) {
                ArrayList<CatchData> catchDataModels = AppInstanceData.myFhDbHelper.getCatchesForUserWithMapFilter( String.valueOf( AppInstanceData.myUserInfo.getUseridx() ), 1, -1, strCatchFilterCondition, AppInstanceData.catchesFilterBundle );

                if ( catchDataModels.size() > 0 ) {

                    ArrayList<CatchData> filteredCatches = new ArrayList<>();

                    if ( AppInstanceData.catchesFilterBundle.containsKey( "catchesWithImagesOnly" ) ) {

                        //skip any catch without an image
                        for ( int i = 0; i < catchDataModels.size(); i++ ) {

                            CatchData catchData = catchDataModels.get( i );

                            if ( ( CommonFunctions.checkForNonEmptyAndNonNullString( catchData.getFirstImageName() ) ) ) {
                                filteredCatches.add( catchData );

                            }

                        }

                        //replace catchDataModels with filteredCatches
                        catchDataModels = filteredCatches;

                    }
                }

                for ( int i = 0; i < catchDataModels.size(); i++ ) {
                    CatchData catchData = catchDataModels.get( i );

                    PinCatchInfo pinCatchInfo = new PinCatchInfo();
                    pinCatchInfo.catchData = catchData;

                    finalPinCatchesArray.add( pinCatchInfo );

                }

                AppInstanceData.mapsPinsAndCatchesArray = finalPinCatchesArray;
                AppInstanceData.mustUpdatePinsAndCatches = true;
            }

            return true;
        }

        @Override
        protected void onPostExecute( Boolean finishedDownload ) {

            super.onPostExecute( finishedDownload );

            // The task's dialog is closed before updatePinsAndCatches opens its own.
            if ( ( progressDialog != null ) && ( progressDialog.isShowing() ) ) {
                progressDialog.dismiss();
            }

            if ( finishedDownload ) {

                updatePinsAndCatches();

            } else {

                dismissAlertFloatingFragment();
                MapsActivity.this.alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50
                        , getResources().getString( R.string.sorry )
                        , getResources().getString( R.string.an_error_occurred_while_trying_to_display_your_pins )
                        , ( FragmentActivity ) mContext
                        , TAG
                );

            }

        }
    }

    /**
     * Draws the pending list only when it exists and is not empty; otherwise the map keeps its
     * current markers.
     */
    private void checkForData(){

        //check for myPinsArray and updatePinInfo
        if (AppInstanceData.mapsPinsAndCatchesArray != null) {
            if (AppInstanceData.mapsPinsAndCatchesArray.size() > 0) {

                updatePinsAndCatches();
            }
        }
    }


    private void updatePinsAndCatches() {
        // Build the markers on a background thread, then add them to the map on the UI thread

        AppInstanceData.mustUpdatePinsAndCatches = false;
        // The list reference is read once, so a later assignment to mapsPinsAndCatchesArray does
        // not change the list this build iterates.
        ArrayList<PinCatchInfo> pinCatchArray = AppInstanceData.mapsPinsAndCatchesArray;
        final ArrayList<PinCatchMarker> preparedPinCatchMarkerArray = new ArrayList<>();
        // Recording this build as the latest lets the UI step drop the result of an older build
        // that finishes after a newer one has started.
        latestPreparedPinCatchMarkerArray = preparedPinCatchMarkerArray;

        // List and map are cleared up front, so taps during the build find no markers; the
        // progress dialog, which cannot be cancelled, covers that time.
        pinCatchMarkerArray.clear();
        mMap.clear();

        progressDialog = ProgressDialog.show( MapsActivity.this, getResources().getString( R.string.processing_map_data ), getString( R.string.pleaseWait ), true, false );

        new Thread( new Runnable() {
            public void run() {
                // a potentially time consuming task

                try {

                    for (int i = 0; i < pinCatchArray.size(); i++) {

                        PinCatchInfo pinCatchInfo = pinCatchArray.get( i );
                        // Each marker is given its index in the source list; icon, position and
                        // draggable flag are computed here on the worker, so the UI thread only
                        // adds finished markers.
                        PinCatchMarker pinCatchMarker = new PinCatchMarker( null, pinCatchInfo, MapsActivity.this, i );
                        pinCatchMarker.loadIcon();
                        pinCatchMarker.setPosition();
                        pinCatchMarker.setDraggable();
                        preparedPinCatchMarkerArray.add( pinCatchMarker );

                    }


                } catch ( Exception e ) {
                    e.printStackTrace();
                } finally {
                    // The finally block always posts the UI step, so the dialog is dismissed even
                    // if building stops with an exception, and the markers built before the
                    // exception are still used.
                    UpdateMap um = new UpdateMap();
                    runOnUiThread( () -> {
                        if (preparedPinCatchMarkerArray == latestPreparedPinCatchMarkerArray) {
                            // Inserted at index 0 so that markers added to the list during the
                            // build, such as a dropped pin, stay after the built ones. Example: a
                            // build of three markers during which one pin is dropped gives [b0,
                            // b1, b2, pin].
                            pinCatchMarkerArray.addAll( 0, preparedPinCatchMarkerArray );
                        }
                        um.run();
                    } );
                }

            }
        } ).start();

    }

    /**
     * An AsyncTask instance can run only once, so each call creates a new task.
     */
    private void getPinsAndCatchesFromDatabaseAndUpdateScreen() {

        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn( R.id.mapsScreenMainRelativeLayout, 50, getString( R.string.not_logged_in_message_general ), this );
            return;
        }

        GetPinsAndCatchesFromDatabase getPinsAndCatchesFromDatabase = MapsActivity.this.new GetPinsAndCatchesFromDatabase(this);
        getPinsAndCatchesFromDatabase.execute( new Boolean[0] );

    }

    /**
     * Linear search that returns the first marker whose pin has this key, skipping catch entries,
     * or null when none matches.
     */
    private PinCatchMarker findPinCatchMarkerFromPkMyPins( int pkMyPins ) {

        PinCatchMarker returnPinCatchMarker = null;

        if (pinCatchMarkerArray.size() > 0) {
            for ( int i = 0; i < pinCatchMarkerArray.size(); i++ ) {

                PinCatchInfo pinCatchInfo = pinCatchMarkerArray.get( i ).pinCatchInfo;

                if (pinCatchInfo.pininfoModel != null) {
                    PinInfoModel pinInfoModel = pinCatchInfo.pininfoModel;
                    if (pinInfoModel.getPkMyPins() == pkMyPins) {
                        returnPinCatchMarker = pinCatchMarkerArray.get( i );
                        break;
                    }

                }
            }
        }

        return returnPinCatchMarker;


    }

    /**
     * Same search as for pins, but over catch entries and keyed by pkMyCatches.
     */
    private PinCatchMarker findPinCatchMarkerFromPkMyCatches( int pkMyCatches ) {

        PinCatchMarker returnPinCatchMarker = null;

        if (pinCatchMarkerArray.size() > 0) {
            for ( int i = 0; i < pinCatchMarkerArray.size(); i++ ) {

                PinCatchInfo pinCatchInfo = pinCatchMarkerArray.get( i ).pinCatchInfo;

                if (pinCatchInfo.catchData != null) {
                    CatchData catchData = pinCatchInfo.catchData;
                    if (catchData.getPkMyCatches() == pkMyCatches) {
                        returnPinCatchMarker = pinCatchMarkerArray.get( i );
                        break;
                    }

                }
            }
        }

        return returnPinCatchMarker;


    }

    /**
     * Keys of 0 or less skip the lookup, so nothing happens for them. A failed database delete
     * leaves the marker on the map and in the list; a successful one requests an upload.
     */
    private void removePinFromMapAndDelete( int pkMyPins ){

        PinCatchMarker pinCatchMarker = null;

        if (pkMyPins > 0) {
            pinCatchMarker = findPinCatchMarkerFromPkMyPins( pkMyPins );
        }

        if (pinCatchMarker != null) {



            // The key is checked again on the model before the database delete; a failed delete
            // logs and returns before the marker is touched.
            if (pinCatchMarker.pinCatchInfo.pininfoModel.getPkMyPins() > 0) {
                boolean didSetDeleted = AppInstanceData.myFhDbHelper.deletePinFromDatabase( pinCatchMarker.pinCatchInfo.pininfoModel, 3 );

                if (!didSetDeleted) {
                    Log.e( TAG, "ERROR in removePinFromMapAndDelete for deletePinFromDatabase" );
                    return;
                }
                else{
                    //call uploader service
                    MasterUploaderServices.requestPinUpload(getApplicationContext());
                }
            }

            //remove marker off of map
            pinCatchMarker.marker.remove();
            //remove marker from array
            pinCatchMarkerArray.remove( pinCatchMarker );

            // The marker is taken off the map and out of the list so later lookups and redraws no
            // longer see it, then the confirmation replaces any open alert.
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.deleted ), getResources().getString( R.string.you_have_successfully_deleted_your_pin ), this, TAG );

        }

    }

    /**
     * Reloads an edited pin from the database and redraws its marker with a fresh icon. The
     * position field is not recomputed, so the marker returns at its previous spot. Keys of 0 or
     * less, pins missing from the database and pins not on the map do nothing.
     */
    private void refreshNewlyUpdatedPin(int pkMyPins){

        if (pkMyPins > 0) {

            PinInfoModel pinInfoModel = AppInstanceData.myFhDbHelper.getPinForPkMyPins( pkMyPins );

            if (pinInfoModel != null) {

                PinCatchMarker pinCatchMarker = findPinCatchMarkerFromPkMyPins( pkMyPins );

                if (pinCatchMarker != null) {
                    pinCatchMarker.marker.remove();

                    pinCatchMarker.pinCatchInfo.pininfoModel = pinInfoModel;
                    pinCatchMarker.loadIcon();
                    //create the marker
                    MarkerOptions marker = new MarkerOptions()
                            .position( ( pinCatchMarker.position ) ).title( "LOCATION" )
                            .snippet( "UPDATED PIN" )
                            .icon( BitmapDescriptorFactory.fromBitmap( pinCatchMarker.icon ) );

                    // adding marker
                    pinCatchMarker.marker = mMap.addMarker( marker );
                }
            }

        }

    }

    /**
     * Follows the key-based pin removal: lookup only for positive keys, a database delete with a
     * catch upload request on success, an early return on failure, then removal of the marker and
     * list entry and a confirmation alert.
     */
    private void removeCatchFromMapAndDelete( int pkMyCatches ){

        PinCatchMarker pinCatchMarker = null;

        if (pkMyCatches > 0) {
            pinCatchMarker = findPinCatchMarkerFromPkMyCatches( pkMyCatches );
        }

        if (pinCatchMarker != null) {



            if (pinCatchMarker.pinCatchInfo.catchData.getPkMyCatches() > 0) {
                boolean didSetDeleted = AppInstanceData.myFhDbHelper.deleteCatchFromDatabase( pinCatchMarker.pinCatchInfo.catchData, 3 );

                if (!didSetDeleted) {
                    Log.e( TAG, "ERROR in removeCatchFromMapAndDelete for deleteCatchFromDatabase" );
                    return;
                }
                else{
                    //call uploader service
                    MasterUploaderServices.requestCatchUpload( getApplicationContext());
                }
            }

            //remove marker off of map
            pinCatchMarker.marker.remove();
            //remove marker from array
            pinCatchMarkerArray.remove( pinCatchMarker );

            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.deleted ), getResources().getString( R.string.you_have_successfully_deleted_your_catch ), this, TAG );

        }

    }

    private void removeUnsavedPin( PinInfoModel pinInfoModel ){

        // Finds the marker holding this model. An unsaved pin carries key -1, so the database
        // block is skipped and only the marker and list entry are removed; a null model finds
        // nothing.
        PinCatchMarker pinCatchMarker = findPinCatchMarkerForObject( pinInfoModel );

        if (pinCatchMarker != null) {


            if (pinCatchMarker.pinCatchInfo.pininfoModel.getPkMyPins() > 0) {
                boolean didSetDeleted = AppInstanceData.myFhDbHelper.deletePinFromDatabase( pinCatchMarker.pinCatchInfo.pininfoModel, 3 );

                if (!didSetDeleted) {
                    Log.e( TAG, "ERROR in removeUnsavedPin deletePinFromDatabase" );
                    return;
                } else {
                    //call uploader service
                    MasterUploaderServices.requestPinUpload(getApplicationContext());
                }
            }

            //remove marker off of map
            pinCatchMarker.marker.remove();
            //remove marker from array
            pinCatchMarkerArray.remove( pinCatchMarker );

            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.deleted ), getResources().getString( R.string.you_have_successfully_deleted_your_pin ), this, TAG );

        }

    }

    private void removePinFromMapAndDelete( PinInfoModel pinInfoModel ){

        // Matches by the model object, as the detail panel holds it, instead of by key; the rest
        // follows the key-based version.
        PinCatchMarker pinCatchMarker = findPinCatchMarkerForObject( pinInfoModel );

        if (pinCatchMarker != null) {



            if (pinCatchMarker.pinCatchInfo.pininfoModel.getPkMyPins() > 0) {
                boolean didSetDeleted = AppInstanceData.myFhDbHelper.deletePinFromDatabase( pinCatchMarker.pinCatchInfo.pininfoModel, 3 );

                if (!didSetDeleted) {
                    Log.e( TAG, "ERROR in removePinFromMapAndDelete deletePinFromDatabase" );
                    return;
                }
                else{
                    //call uploader service
                    MasterUploaderServices.requestPinUpload(getApplicationContext());
                }
            }

            //remove marker off of map
            pinCatchMarker.marker.remove();
            //remove marker from array
            pinCatchMarkerArray.remove( pinCatchMarker );

            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.deleted ), getResources().getString( R.string.you_have_successfully_deleted_your_pin ), this, TAG );

        }

    }

    /**
     * Saves the pin parked by launchEditPinActivity. On success, a pin upload is requested and
     * refreshPinAndAlertForSave redraws the marker, which it finds because the marker holds this
     * same model object. On failure, an error alert is shown.
     */
    private void saveNewPinAndAlertForSave() {

        if (AppInstanceData.unsavedPinInfoModel != null) {

            //save unsavedPin to database
            boolean didSaveToDatabase = AppInstanceData.myFhDbHelper.addOrUpdatePin( AppInstanceData.unsavedPinInfoModel, 0, false, false );

            if ( didSaveToDatabase ) {

                //call uploader services
                MasterUploaderServices.requestPinUpload(getApplicationContext());

                //update pins
                refreshPinAndAlertForSave( AppInstanceData.unsavedPinInfoModel );

            }
            else{
                //error and alert user
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.sorry ), getResources().getString( R.string.an_error_occurred_while_trying_to_save_your_pin ), this, TAG );

            }

            // The four images are cleared on the parked model whether or not the save worked, so
            // the shared model does not keep them.
            AppInstanceData.unsavedPinInfoModel.setPinImage1( null );
            AppInstanceData.unsavedPinInfoModel.setPinImage2( null );
            AppInstanceData.unsavedPinInfoModel.setPinImage3( null );
            AppInstanceData.unsavedPinInfoModel.setPinImage4( null );

        }

    }

    private void refreshPinAndAlertForSave( PinInfoModel pinInfoModel ){

        PinCatchMarker pinCatchMarker = findPinCatchMarkerForObject( pinInfoModel );

        if (pinCatchMarker != null) {

            // The icon is reloaded first so the redrawn marker shows the saved state; the old
            // marker is removed and its replacement stored, keeping the marker field in step with
            // the map.
            pinCatchMarker.loadIcon();
            //remove marker off of map
            pinCatchMarker.marker.remove();

            //create the marker
            MarkerOptions marker = new MarkerOptions()
                    .position( ( pinCatchMarker.position ) ).title( "LOCATION" ).snippet( "SAVED PIN" )
                    .icon( BitmapDescriptorFactory.fromBitmap( pinCatchMarker.icon ) );

            // adding marker
            pinCatchMarker.marker = mMap.addMarker( marker );


            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.saved ), getResources().getString( R.string.your_pin_has_been_successfully_saved ), this, TAG );

        }

    }

    /**
     * Dispatches by request code and reacts only to RESULT_OK; the extras present in the result
     * decide the action.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        super.onActivityResult( requestCode, resultCode, data );
        if (requestCode == Constants.EDIT_PIN_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {

                // For the pin editor, a DELETE_PIN result does nothing here. Otherwise
                // SAVE_NEW_PIN saves the parked pin, and REMOVE_UNSAVED_PIN together with
                // UNSAVED_PIN takes it off the map.
                if (!data.getExtras().containsKey( "DELETE_PIN" )) {

                    if ( data.getExtras().containsKey( "SAVE_NEW_PIN" ) ) {

                        saveNewPinAndAlertForSave();
                    }

                    else if (data.getExtras().containsKey( "REMOVE_UNSAVED_PIN" ) && data.getExtras().containsKey( "UNSAVED_PIN" ) ) {

                        removeUnsavedPin( AppInstanceData.unsavedPinInfoModel );
                    }

                }
            }
        }
        else if (requestCode == Constants.CATCH_DETAILS_REQUEST_CODE) {
            if ( resultCode == RESULT_OK ) {

                // The detail panel is closed before the catch is removed; the key defaults to 0,
                // which the removal skips.
                if ( data.getExtras().containsKey( "DELETE_CATCH" ) ) {

                    dismissPinCatchFragment();
                    if ( data.getExtras().containsKey( "PK_MY_CATCHES" ) ) {

                        removeCatchFromMapAndDelete( data.getExtras().getInt( "PK_MY_CATCHES", 0 ) );

                    }

                } else {
                    // An updated catch only logs its key and shows the success alert; its marker
                    // is not redrawn, unlike updated pins below.
                    if ( data.hasExtra( "UPDATED_CATCH" ) ) {

                        if ( data.hasExtra( "PK_MY_CATCHES" ) ) {

                            int pkMyCatches = data.getIntExtra( "PK_MY_CATCHES", 0 );
                            Log.d( TAG, "PK_MY_CATCHES " + pkMyCatches );

                        }

                        dismissPinCatchFragment();
                        dismissAlertFloatingFragment();
                        alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.success ), getResources().getString( R.string.your_catch_was_successfully_updated ), this, TAG );

                    }
                }

            }

        }
        else if (requestCode == Constants.PIN_DETAILS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {



                if (data.getExtras().containsKey( "DELETE_PIN" )) {

                    dismissPinCatchFragment();
                    if (data.getExtras().containsKey( "PK_MY_PINS" )) {

                        removePinFromMapAndDelete( data.getExtras().getInt( "PK_MY_PINS", 0 ) );

                    }

                }
                else{
                    // An updated pin is reloaded and redrawn through refreshNewlyUpdatedPin before
                    // the panel closes and the success alert appears.
                    if (data.hasExtra( "UPDATED_PIN" )) {

                        if (data.hasExtra( "PK_MY_PINS" )) {

                            int pkMyPins = data.getIntExtra( "PK_MY_PINS", 0 );
                            Log.d(TAG, "PK_MY_PINS " + pkMyPins);

                            refreshNewlyUpdatedPin( data.getExtras().getInt( "PK_MY_PINS", 0 ) );

                        }

                        dismissPinCatchFragment();
                        dismissAlertFloatingFragment();
                        alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.success ), getResources().getString( R.string.your_pin_was_successfully_updated ), this, TAG );

                    }
                }
            }
        }
        else if (requestCode == Constants.MAPS_FILTER_REQUEST_CODE) {
            // peopleType is reloaded before the refresh because the filter screen may have changed
            // it.
            if (resultCode == RESULT_OK) {

                MapLayerInfo mapLayerInfo = NewCommonFunctions.getMapLayerFilterSettings( this );
                peopleType = mapLayerInfo.peopleType;

                didPressRefreshButton();


            }
        }

    }

    /**
     * Matches on the argument's exact class: a PinInfoModel is compared with each pin model, and a
     * CatchData with each catch, through equals. Null, or any other class, returns null, and the
     * first match wins.
     */
    private PinCatchMarker findPinCatchMarkerForObject( Object object ) {

        PinCatchMarker returnPinCatchMarker = null;

        if (object == null) {
            return null;
        }

        if (pinCatchMarkerArray.size() > 0) {
            for ( int i = 0; i < pinCatchMarkerArray.size(); i++ ) {

                PinCatchMarker pinCatchMarker = pinCatchMarkerArray.get( i );

                if (object.getClass().equals(PinInfoModel.class)) {
                    if (pinCatchMarker.pinCatchInfo.pininfoModel != null) {
                        if (pinCatchMarker.pinCatchInfo.pininfoModel.equals(object)) {
                            returnPinCatchMarker = pinCatchMarker;
                            break;
                        }
                    }
                }
                else if (object.getClass().equals(CatchData.class)) {
                    if (pinCatchMarker.pinCatchInfo.catchData != null) {
                        if (pinCatchMarker.pinCatchInfo.catchData.equals(object)) {
                            returnPinCatchMarker = pinCatchMarker;
                            break;
                        }
                    }
                }

            }
        }

        return returnPinCatchMarker;

    }

    private PinCatchMarker findPinCatchMarkerForMarker( Marker marker ) {

        PinCatchMarker returnPinCatchMarker = null;

        if (pinCatchMarkerArray.size() > 0) {
            for ( int i = 0; i < pinCatchMarkerArray.size(); i++ ) {
                PinCatchMarker pinCatchMarker = pinCatchMarkerArray.get( i );

                // There is no break, so when several entries hold an equal marker the last one
                // wins; the result is null when the marker is not in the list.
                if (marker.equals(pinCatchMarker.marker)) {
                    returnPinCatchMarker = pinCatchMarker;
                }

            }
        }

        return returnPinCatchMarker;
    }

    //---------------------- End Map Methods and Classes -------------------------------------------

    //------------------------ FloatingFragment Code -----------------------------------------------

    @Override
    public void performBroadcastAction( final Context context, final Intent intent, String action ) {

        // Dispatches actions from services and floating panels by their action string. For each
        // failed download, the ERROR_ENTITY extra tells which busy flag to clear, so the toast
        // guard in getMyPins or getPinsAndCatchesForLocation does not block later requests.
        String sessionIDInvalidMessage = "Undefined SessionID";
        String sessionIDInvalidMessageForObject = "Invalid SessionID";

        // On an invalid session, all panels close and the session warning replaces them; the busy
        // flag of the failing service is still cleared.
        if ( action.equals( sessionIDInvalidMessage ) || action.equals( sessionIDInvalidMessageForObject ) ) {

            dismissAllFragments();

            alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID( this, R.id.mapsScreenMainRelativeLayout, TAG );

            String errorEntity = intent.getStringExtra( "ERROR_ENTITY" );

            if (errorEntity.equals("GetPinsForUserIntentService")) {
                AppInstanceData.isBusyGettingMyPins = false;
            } else if (errorEntity.equals("GetPinsAndCatchesForLocationIntentService")) {
                AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false;
            }

        } else if ( action.equals( "ERROR_WITH_STRING" ) ) {

            // ERROR_WITH_STRING for the user-pins service only clears its flag; for the location
            // service it also shows the service's error text, or a generic message when none was
            // sent.
            String errorEntity = intent.getStringExtra( "ERROR_ENTITY" );

            if (errorEntity.equals("GetPinsForUserIntentService")) {
                AppInstanceData.isBusyGettingMyPins = false;
            } else if (errorEntity.equals("GetPinsAndCatchesForLocationIntentService")) {
                AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false;

                dismissAllFragments();

                if (intent.hasExtra( "error" )) {

                    alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.sorry ), intent.getStringExtra( "error" ), this, TAG );

                }
                else{
                    alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.sorry ), getResources().getString( R.string.an_error_occurred_while_trying_to_get_pins_and_catches_for_this_location ), this, TAG );

                }

            }


        } else if ( action.equals( "ERROR_NO_STRING" ) ) {

            String errorEntity = intent.getStringExtra( "ERROR_ENTITY" );

            if (errorEntity.equals("GetPinsForUserIntentService")) {
                AppInstanceData.isBusyGettingMyPins = false;
            } else if (errorEntity.equals("GetPinsAndCatchesForLocationIntentService")) {
                AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false;

                dismissAllFragments();

                alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.sorry ), getResources().getString( R.string.an_error_occurred_while_trying_to_get_pins_and_catches_for_this_location ), this, TAG );

            }


        } else if ( action.equals( "DROP_NEW_PIN_AT_LOCATION" ) ) {

            // From the drop-pin panel: an error shows an alert, and a dismiss request closes the
            // panel. Otherwise a pin is dropped at the sent coordinates with zoom 10 and the
            // optional name; missing coordinates default to 0.
            if (intent.hasExtra( "error" )) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.sorry ), intent.getStringExtra( "error" ), this, TAG );
                return;
            }

            if (intent.hasExtra( "DISMISS_DROP_PIN_FRAGMENT" )) {
                dismissDroppinFragment();
                return;
            }

            dismissAllFragments();

            String locationName = "";
            if (intent.hasExtra( "LOCATION_NAME" )) {
                locationName = intent.getStringExtra( "LOCATION_NAME" );
            }

            float lat = intent.getFloatExtra( "DROP_NEW_PIN_LAT", 0f );
            float lng = intent.getFloatExtra( "DROP_NEW_PIN_LON", 0f );
            dropNewPin( lat, lng, 10, locationName );

        } else if ( action.equals( "DROP_NEW_PIN_AT_CENTER_OF_MAP" ) ) {

            dismissAllFragments();

            // Drops the pin at the current camera target without changing the zoom.
            LatLng target = mMap.getCameraPosition().target;
            float lat = ( float ) target.latitude;
            float lng = ( float ) target.longitude;
            dropNewPin( lat, lng, 0, null );

        } else if ( action.equals( "LOCATION_FOR_NAME_PARAMETER_ERROR" ) || action.equals( "SEARCH_LOCATION_FOR_NAME_PARAMETER_ERROR" ) ) {

            alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.sorry ), getResources().getString( R.string.could_not_get_a_valid_location_for_that_name ), this, TAG );

        } else if ( action.equals( "SEARCH_LOCATION_FOR_NAME_FOUND" ) ){

            if (intent.hasExtra( "error" )) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.sorry ), getResources().getString( R.string.could_not_get_a_valid_location_for_that_name ), this, TAG );
                return;
            }

            if (intent.hasExtra( "DISMISS_SEARCH_ON_MAP_FRAGMENT" )) {
                dismissSearchOnMapFragment();
                return;
            }

            // A found location moves the camera at once and then animates the zoom to 10; missing
            // coordinates default to 0.
            CameraUpdate center = CameraUpdateFactory.newLatLng( new LatLng( intent.getFloatExtra( "SEARCH_LOCATION_LAT", 0f ), intent.getFloatExtra( "SEARCH_LOCATION_LON", 0f ) ) );
            mMap.moveCamera( center );


            CameraUpdate zoom = CameraUpdateFactory.zoomTo( 10f );
            mMap.animateCamera( zoom );

        } else if ( action.equals( "DID_FINISH_GETTING_PINS_AND_CATCHES_FOR_LOCATION" ) ) {

            // The flag is cleared before drawing, so the refresh that UpdateMap may run afterwards
            // can start a new download.
            AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false;

            updatePinsAndCatches();

        } else if ( action.equals( "DID_FINISH_GETTING_MY_PINS" ) ) {

            // The user's pins are now in the local database, so they are loaded from there with
            // the map filters applied.
            AppInstanceData.isBusyGettingMyPins = false;

            //get pins from database
            getPinsAndCatchesFromDatabaseAndUpdateScreen();

        } else if ( action.equals( "DID_FINISH_GETTING_MY_CATCHES" ) ) {

            AppInstanceData.isBusyGettingMyCatches = false;

        }

        else if (action.equals( "ALERT_FRAGMENT_RESULT" )) {

            // From the login prompt, YES opens the login screen only when a connection exists;
            // without one, checkForValidConnection replaces the prompt with the no-connection
            // alert. DISMISS closes whichever alert is open, checking the general alert first.
            if ( intent.getStringExtra( "CALLING_ENTITY" ).equals( "DISPLAY_LOGIN_FRAGMENT" ) ) {

                String result = intent.getStringExtra("RESULT");
                if (result.equals("YES")) {

                    //close floating fragment
                    if (checkForValidConnection( true )) {
                        dismissNotLoggedInFloatingFragment();
                        launchLoginScreen();
                    }

                } else if (result.equals("NO")) {

                    dismissNotLoggedInFloatingFragment();

                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {

                    //close floating fragment based on which one is open
                    if (alertFloatingFragment != null) {
                        dismissAlertFloatingFragment();
                    } else if (notLoggedInAlertFloatingFragment != null) {
                        dismissNotLoggedInFloatingFragment();
                    }

                }
            } else if ( intent.getStringExtra( "CALLING_ENTITY" ).equals( TAG ) ) {

                // Alerts raised with TAG are closed on either OK or dismiss.
                String result = intent.getStringExtra("RESULT");
                if (result.equals("OK")) {

                    dismissAlertFloatingFragment();

                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {

                    dismissAlertFloatingFragment();

                }

            }

        } else if (action.equals( "UPDATE_FOR_LOGIN_STATUS" )) {

            // Only shows a toast when an upgrade is flagged.
            if ( AppInstanceData.NEED_FISHHUNTER_UPGRADE ) {

                String strToDisplay = getResources().getString( R.string.please_upgrade_to_version ) + " " + AppInstanceData.LATEST_FISHHUNTER_VERSION;
                NewCommonFunctions.showCenterToast( getApplicationContext(), strToDisplay, Toast.LENGTH_LONG );
            }

        }
        else if (action.equals( "PIN_CATCH_FRAGMENT" )) {

            // DELETE_PIN reads the model from the open detail panel, so the removal has to run
            // before dismissPinCatchFragment nulls that field. DELETE_CATCH uses the key from the
            // extras instead.
            if (intent.hasExtra( "DISMISS_PIN_CATCH_FRAGMENT" )) {

                dismissPinCatchFragment();

            } else if (intent.hasExtra( "DELETE_PIN" )) {

                removePinFromMapAndDelete( pinCatchFragment.pinCatchInfo.pininfoModel );

                dismissPinCatchFragment();

            } else if (intent.hasExtra( "DELETE_CATCH" )) {

                if (intent.hasExtra( "PK_MY_CATCHES" )) {

                    removeCatchFromMapAndDelete( intent.getIntExtra( "PK_MY_CATCHES", 0 ) );

                }

                dismissPinCatchFragment();

            }

        } else if (action.equals( "DID_RECEIVE_NEW_NOTIFICATION" )) {
            dismissAllFragments();
            alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.new_notification ), intent.getExtras().getString( "message" ), this, TAG );

        } else if (action.equals( "DISMISS_MULTIPLE_PINS_FRAGMENT" )) {

            dismissMultiplePinsFragment();

        } else if (action.equals( "DID_CHOOSE_MULTIPLE_PINS_ROW" )) {

            // The chooser closes first. The chosen row indexes multiplePinsArray as the last
            // checkForMultiplePins filled it, and the default of -1 is ignored by
            // launchPinCatchFragmentWithChosenRow.
            dismissMultiplePinsFragment();

            if (intent.hasExtra( "CHOSEN_ROW_NUMBER" )) {

                launchPinCatchFragmentWithChosenRow( intent.getIntExtra( "CHOSEN_ROW_NUMBER", -1 ) );

            }

        }

        else if (action.equals( "LAUNCH_SHARE_FRAGMENT" )) {

            Bundle bundle = intent.getExtras();
            launchShareFragment( bundle );

        } else if (action.equals( "LAUNCH_RATE_FRAGMENT" )) {

            Bundle bundle = intent.getExtras();
            launchRateFragment( bundle );

        } else if (action.equals( "SHARE_FRAGMENT" )) {

            dismissShareFragment();

        } else if (action.equals( "RATE_FRAGMENT" )) {

            // The rate panel always closes; a success alert follows only when DID_JUST_RATE is
            // present.
            dismissRateFragment();

            if (intent.getExtras().containsKey( "DID_JUST_RATE" )) {

                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.success ), getResources().getString( R.string.successfully_rated ), this, TAG );

            }

        }

    } //end - performBroadcastAction

    private void launchLoginScreen(){

        Intent intent = new Intent( this, LoginActivity.class );
        startActivity( intent );

    }

    /**
     * Builds the rate panel from the bundle, with defaults of type 0, index 0, value 1 and not
     * rated. A rating stored for this user overrides the value and marks the object as rated; if
     * that stored row cannot be read, the bundle value stays but the rated flag is still set. The
     * null field and the RATE_FRAGMENT tag check keep a second panel from being added.
     */
    private void launchRateFragment( Bundle bundle ){

        if (bundle != null) {

            int objectType = 0;
            if (bundle.containsKey( "RATE_OBJECT_TYPE" )) {
                objectType = bundle.getInt( "RATE_OBJECT_TYPE" );
            }
            int objectIdx = 0;
            if (bundle.containsKey( "RATE_OBJECTIDX" )) {
                objectIdx = bundle.getInt( "RATE_OBJECTIDX" );
            }


            int rateValue = 1;
            if (bundle.containsKey( "RATE_VALUE" )) {
                rateValue = bundle.getInt( "RATE_VALUE" );
            }


            boolean didRateThisObject = false;
            if (bundle.containsKey( "DID_RATE_THIS_OBJECT" )) {
                didRateThisObject = bundle.getBoolean( "DID_RATE_THIS_OBJECT" );
            }

            if (rateFragment == null) {
                rateFragment = new RateFragment();

                Bundle bundle1 = new Bundle();
                bundle1.putInt( "RATE_OBJECT_TYPE", objectType );
                bundle1.putInt( "RATE_OBJECTIDX", objectIdx );

                //check for existing rating
                if (AppInstanceData.myFhDbHelper.checkIfRateExistsForUser( objectType, objectIdx, AppInstanceData.myUserInfo.getUseridx())) {

                    //override with existing rating
                    RateData rateData = AppInstanceData.myFhDbHelper.getRateForUserFromDatabase( objectType, objectIdx, AppInstanceData.myUserInfo.getUseridx() );
                    if (rateData != null) {

                        rateValue = rateData.rateValue;
                    }
                    didRateThisObject = true;
                }

                bundle1.putBoolean( "DID_RATE_THIS_OBJECT", didRateThisObject );
                bundle1.putInt( "RATE_VALUE", rateValue );

                rateFragment.setArguments( bundle1 );

                if (getSupportFragmentManager().findFragmentByTag( "RATE_FRAGMENT" ) == null) {

                    getSupportFragmentManager().beginTransaction().add( R.id.rateFragmentLinearLayout, rateFragment, "RATE_FRAGMENT" ).commit();

                }
            }
        }
    }

    /**
     * Missing ints read as 0 from the bundle; the null field and the SHARE_FRAGMENT tag check add
     * the panel at most once.
     */
    private void launchShareFragment( Bundle bundle ) {

        if (bundle != null) {

            int shareMode = bundle.getInt("SHARE_MODE");
            int shareIdx = bundle.getInt("SHARE_IDX");
            String userIdx = bundle.getString("USER_IDX");
            String sharedimageName = bundle.getString( "IMAGE_NAME" );

            if (shareFragment == null) {
                shareFragment = new ShareFragment();

                Bundle bundle1 = new Bundle();
                bundle1.putInt( "SHARE_MODE", shareMode );
                bundle1.putInt( "SHARE_IDX", shareIdx );
                bundle1.putString( "USER_IDX", String.valueOf( userIdx ) );
                bundle1.putString( "IMAGE_NAME", sharedimageName );

                shareFragment.setArguments( bundle1 );

                if (getSupportFragmentManager().findFragmentByTag( "SHARE_FRAGMENT" ) == null) {

                    getSupportFragmentManager().beginTransaction().add( R.id.shareFragmentLinearLayout, shareFragment, "SHARE_FRAGMENT" ).commit();

                }
            }
        }
    }

    /**
     * Rows out of range, including -1, do nothing. An open detail panel is reused with the chosen
     * object; otherwise a new one is added with a normal commit.
     */
    private void launchPinCatchFragmentWithChosenRow( int position ){

        if (position >= 0) {

            if (multiplePinsArray.size() > position) {

                PinCatchMarker pinCatchMarker = multiplePinsArray.get( position );

                if (pinCatchFragment == null) {
                    pinCatchFragment = new PinCatchFragment();
                    pinCatchFragment.pinCatchInfo = pinCatchMarker.pinCatchInfo;

                    FragmentTransaction footerFragmentTransaction = getSupportFragmentManager().beginTransaction();
                    footerFragmentTransaction.add( R.id.pinCatchFragmentLinearLayout, pinCatchFragment );
                    footerFragmentTransaction.commit();
                } else{

                    pinCatchFragment.pinCatchInfo = pinCatchMarker.pinCatchInfo;
                    pinCatchFragment.updatePinCatchParameters();
                }

            }

        }
    }

    /**
     * Creates an unsaved pin at the given point, draws its marker directly on the UI thread,
     * centres the camera and confirms with an alert. pos is the list size before the add, which is
     * the new entry's index. Key -1 marks the pin as unsaved, so tapping it opens the pin editor
     * with the model parked for saving.
     */
    private void dropNewPin( float lat, float lng, int zoom, String locationName ){

        Log.d(TAG, "DROP_NEW_PIN_AT_LOCATION " + lat + ", " + lng);

        //add PinCatch Object to array
        int pos = pinCatchMarkerArray.size();

        //add Pin and link to PinCatch Object
        PinInfoModel pinInfoModel = new PinInfoModel();
        pinInfoModel.setUserInfo(AppInstanceData.myUserInfo);
        pinInfoModel.setPinType( 6 );
        pinInfoModel.setPkMyPins( -1 );

        // The location name falls back to empty text when none, or an empty one, was given.
        if (CommonFunctions.checkForNonEmptyAndNonNullString( locationName )) {
            pinInfoModel.setPinLocationName( locationName );
        } else{
            pinInfoModel.setPinLocationName("");
        }
        pinInfoModel.setCreationTimestamp( NewCommonFunctions.getUnixTimestampAsString() );
        pinInfoModel.setPinLocation( new LatLng(lat, lng) );

        //create PinCatchInfo Object and add to PinCatchArray
        PinCatchInfo pinCatchInfo = new PinCatchInfo();
        pinCatchInfo.pininfoModel = pinInfoModel;

        PinCatchMarker pinCatchMarker = new PinCatchMarker( null, pinCatchInfo, this, pos );
        pinCatchMarker.loadIcon();
        pinCatchMarker.setPosition();
        pinCatchMarker.setDraggable();



        pinCatchMarkerArray.add( pinCatchMarker );


        //create the marker
        MarkerOptions marker = new MarkerOptions()
                .position( ( pinCatchMarker.position ) ).title( "LOCATION" ).snippet( "NEW PIN" )
                .icon( BitmapDescriptorFactory.fromBitmap( pinCatchMarker.icon ) );

        // adding marker
        pinCatchMarker.marker = mMap.addMarker( marker );

        pinCatchMarker.marker.setDraggable( pinCatchMarker.isDraggable );


        //adjust camera
        CameraUpdate center = CameraUpdateFactory.newLatLng( new LatLng( lat, lng ) );
        mMap.moveCamera( center );

        // Zoom 0 keeps the current zoom. A long press, which passes 0, only moves the camera,
        // while a drop from the drop-pin panel, which passes 10, also animates the zoom to 10.
        if (zoom > 0) {
            CameraUpdate zoomCamera = CameraUpdateFactory.zoomTo( zoom );
            mMap.animateCamera(zoomCamera);
        }


        if (NewCommonFunctions.checkIfSoundsAreAllowed( this )) {
            NewCommonFunctions.playSoundFromAssetsWithDelay( this, "DRIP" );
        }


        // Closes the drop-pin panel and any others before showing the confirmation alert.
        dismissAllFragments();

        alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.mapsScreenMainRelativeLayout, 50, getResources().getString( R.string.new_pin_dropped ), getResources().getString( R.string.you_may_now_drag_your_pin_around ), this, TAG );

    }

    //------------------------------------ Fragment Methods -------------------------------------

    @Override
    public void didPressNotificationBox() {
        // Shows the login prompt to logged-out users; logged-in users open the notifications
        // screen, without a transition animation, only when a connection exists.
        dismissAllFragments();

        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {

            dismissNotLoggedInFloatingFragment();
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn( R.id.mapsScreenMainRelativeLayout, 50, getString( R.string.not_logged_in_message_general ), this );
            return;
        }

        if (checkForValidConnection( true )) {

            Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(this, NotificationsActivity.class);
            startActivity(intent);

        }
    }

}
