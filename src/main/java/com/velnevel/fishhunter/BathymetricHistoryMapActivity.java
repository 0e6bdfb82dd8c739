/*
 * Shows saved bathymetric mapping sessions as pins on a satellite Google Map and opens the sonar
 * screen for a session when its pin's info window is tapped. onCreate asks for the map
 * asynchronously and starts an AsyncTask that loads every session with its travelling path into
 * allSessions off the main thread. When loading finishes, marker objects are built on a worker
 * thread, and UpdateMap is then posted to the UI thread to draw them. The map and the data can
 * arrive in either order, so UpdateMap marks itself pending when the map is not ready and
 * onMapReady replays it. A broadcast receiver, registered in onResume and removed in onPause,
 * dismisses or shows alert fragments.
 */
package com.velnevel.fishhunter;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.BathymetricData;
import com.velnevel.fishhunter.data.BathymetricMapSession;
import com.velnevel.fishhunter.data.PairedSonarData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.BathymetricMapMarker;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class BathymetricHistoryMapActivity extends FragmentActivity {

    /**
     * Built from the runtime class name; it is sent as the calling entity of alerts this screen
     * creates and matched against the CALLING_ENTITY extra of alert results.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Filled by setupData on the background thread and read by the marker-building thread, in
     * session order. An entry is null when its travelling path list could not be loaded.
     */
    private ArrayList<BathymetricMapSession> allSessions;
    private ArrayList<BathymetricMapSession> deleteList;
    /**
     * Markers kept in build order. The last one is drawn red and the camera centres on it, and a
     * tapped Google Maps marker is matched back to its session through this list by marker id.
     */
    private ArrayList<BathymetricMapMarker> bathymetricMapMarkerArray;

    private ProgressDialog progressDialog;
    private GoogleMap mMap; // Null until the map is ready.
    /**
     * Set when UpdateMap runs before mMap is assigned; onMapReady clears it and runs the update
     * once.
     */
    private boolean isMapUpdatePending;

    /**
     * The alert currently shown, if any; dismissFragment removes it before a new one is assigned,
     * so only one is tracked at a time.
     */
    private AlertFloatingFragment alertFloatingFragment;

    /**
     * A new receiver is created on each onResume and unregistered on the next onPause.
     */
    BroadcastReceiver mReceiver;

    /**
     * setContentView must come before setUpMapIfNeeded because the map fragment is looked up by id
     * in this layout. The data load starts after the map request, so either one may finish first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bottom_mapping_map);

        setUpMapIfNeeded();

        createControlReferences();

        (new LoadBathymetricHistoryData()).execute();
    }

    /**
     * Sets the header text and shows the list button, which acts as a back button here.
     */
    private void createControlReferences() {
        TextView headertextView = findViewById(R.id.headertextView);
        headertextView.setText(getResources().getString(R.string.bathymetric_map));

        RelativeLayout list_button_layout = findViewById(R.id.list_button_layout);
        list_button_layout.setVisibility(View.VISIBLE);

        ImageView list_button_imageview = findViewById(R.id.list_button_imageview);
        list_button_imageview.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();
                return false;
            }
        });
    }

    /**
     * Requests the map from the {@link SupportMapFragment} if it has not already been obtained,
     * and configures it once it is ready.
     */
    private void setUpMapIfNeeded() {

        // If the map fragment is not found, the cast and call throw, and the exception is caught
        // here. mMap then stays null, and every UpdateMap only marks itself pending.
        try {
            // Do a null check to confirm that we have not already instantiated the map.
            if (mMap == null) {
                // Try to obtain the map from the SupportMapFragment.
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps)).getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        mMap = googleMap;
                        // The adapter fills only the contents of the default info window frame.
                        mMap.setInfoWindowAdapter( new mInfoWindow() );
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        // Returning true consumes the click, so the map's default handling, which
                        // moves the camera to the marker, is skipped and only the info window
                        // opens.
                        mMap.setOnMarkerClickListener(marker -> {
                            marker.showInfoWindow();
                            return true;
                        });

                        mMap.setOnInfoWindowClickListener(marker -> {
                            Timber.d("marker %s", marker.toString());

                            // Null when the tapped marker is not in bathymetricMapMarkerArray;
                            // nothing is launched then.
                            BathymetricMapSession clickedSession = getBathymetricMapSessionForMarker(marker);

                            if (clickedSession != null) {
                                Timber.d("LAUNCH THIS BATHYMETRIC MAP %s", clickedSession.toString());
                                startFindFishV2Activity(clickedSession);
                            }
                        });

                        // Covers the case where the markers were ready before the map, so the
                        // deferred draw happens now.
                        if (isMapUpdatePending) {
                            isMapUpdatePending = false;
                            new UpdateMap().run();
                        }
                    }
                });
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * One contents view is inflated once and reused for every marker; only its title and snippet
     * texts change. Because getInfoWindow returns null, the map keeps its default window frame and
     * calls getInfoContents for the inside.
     */
    private class mInfoWindow implements GoogleMap.InfoWindowAdapter {

        private final View myContentsView;

        mInfoWindow() {
            // Inflated without a parent because the map renders the view itself rather than adding
            // it to a layout.
            myContentsView = getLayoutInflater().inflate(R.layout.google_map_info_window, null);
        }

        @Override
        public View getInfoContents(Marker marker) {

            TextView tvTitle = myContentsView.findViewById(R.id.title);
            tvTitle.setText(marker.getTitle());
            TextView tvSnippet = myContentsView.findViewById(R.id.snippet);
            tvSnippet.setText(marker.getSnippet());

            return myContentsView;

        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

    /**
     * Loads the session's travelling path and stores it on the session object itself. It returns
     * that same object, or null when the input is null or the path list could not be read. It is
     * called from setupData on the background thread.
     */
    private BathymetricMapSession didClickSingleSession(BathymetricMapSession clickedSession) {
        BathymetricMapSession bathymetricMapSession = null;

        if (clickedSession != null) {
            ArrayList<BathymetricData> pathlist = BathymetricHistoryListActivity.getTravellingPathArrayList(getApplicationContext(), clickedSession);
            if (pathlist != null){
                clickedSession.travellingPathList=pathlist;
                bathymetricMapSession = clickedSession;
            }

        }

        Timber.d("didClickSingleSession %s", bathymetricMapSession);

        return bathymetricMapSession;
    }

    /**
     * Turns off every other mode flag so that only bathymetric map mode is on, then starts
     * FindFishV2Activity. The connection extras come from the current Wi-Fi connection, and the
     * clicked session is attached for continuation. A "WIFI ERROR" toast is shown instead when no
     * WifiManager is available.
     */
    private void startFindFishV2Activity(BathymetricMapSession clickedSession) {
        WifiManager wifiManager = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));

        AppInstanceData.isRawDataOn = false;
        AppInstanceData.isFishViewOn = false;
        AppInstanceData.isIceFishingOn = false;
        AppInstanceData.isBottomMappingOn = false;
        AppInstanceData.isBottomContourOn = false;
        AppInstanceData.isDirectionalOn = false;
        AppInstanceData.isBathymetricMapOn = true;

        if (wifiManager != null) {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }

            PairedSonarData pairedSonarData = new PairedSonarData();
            // The BSSID of the access point currently connected to is passed as the sonar's MAC
            // address.
            pairedSonarData.setSonarMacAddress(wifiManager.getConnectionInfo().getBSSID());

            Intent intent = new Intent(this, FindFishV2Activity.class);

            intent.putExtra("MODE", "PC_SONAR");

            intent.putExtra("PAIRED_SONAR_DATA", pairedSonarData);

            intent.putExtra("IS_LANDSCAPE", true);

            intent.putExtra("IS_ICE_FISHING_MODE", false);

            intent.putExtra("IS_STANDALONE_SONAR", false);
            intent.putExtra("SERVER_IP", com.velnevel.fishhunter.utils.Constants.SONAR_IP);
            intent.putExtra("CONNECTED_SSID", wifiManager.getConnectionInfo().getSSID());
            intent.putExtra("NUM_OF_TRANSDUCERS", 1);
            intent.putExtra("TRANSDUCER_INDEX", 0);
            intent.putExtra("IS_HIGH_FREQENCY", false);
            // One less than the picked sonar version; for example, a picked version of 2 is sent
            // as mode 1.
            intent.putExtra("WIFI_MODE", (AppInstanceData.sonarVersionPicked - 1));
            intent.putExtra("CONNECTION_MODE", 1);

            intent.putExtra("AUTORANGING", true);
            intent.putExtra("SHALLOW_WATER", false);
            intent.putExtra("IS_CONTINUE_FROM_BATHYMETRIC_MAP", true);

            // The session is attached only when non-null; the caller already filters out null
            // sessions.
            if (clickedSession != null) {
                intent.putExtra("SONAR_BATHYMETRIC_MAP_SESSION", clickedSession);
            }

            startActivity(intent);
        } else {
            NewCommonFunctions.showCenterToast(this, "WIFI ERROR", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Linear search comparing Google Maps marker ids. It returns null for a null marker or when
     * there is no match. The list is non-null once decodePinArrayAndUpdate has run, and that
     * happens before any marker exists on the map.
     */
    private BathymetricMapSession getBathymetricMapSessionForMarker(Marker marker) {
        BathymetricMapSession result = null;
        BathymetricMapMarker pinMarker;

        if (marker != null) {
            for (int i = 0; i < bathymetricMapMarkerArray.size(); i++) {
                pinMarker = bathymetricMapMarkerArray.get(i);
                if (pinMarker.marker.getId().equals(marker.getId())) {
                    result = pinMarker.bathymetricMapSession;
                    break;
                }
            }
        }

        return result;
    }

    private void didPressBackButton() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Clears and drops the session and marker lists after the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (allSessions != null) {
            allSessions.clear();
            allSessions = null;
        }

        if (deleteList != null) {
            deleteList.clear();
            deleteList = null;
        }

        if (bathymetricMapMarkerArray != null) {
            bathymetricMapMarkerArray.clear();
            bathymetricMapMarkerArray = null;
        }
    }

    /**
     * Persists the shared app state, marks the app as backgrounded, and unregisters the receiver
     * that onResume registered, keeping registration and removal paired.
     */
    @Override
    public void onPause() {
        super.onPause();

        NewCommonFunctions.saveAppInstanceData(this);

        AppInstanceData.isAppInForeground = false;

        unregisterReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Bathymetric Mapping Map Screen");
    }

    /**
     * Registers the receiver before checking the shared app state, so broadcasts are handled for
     * the whole time the screen is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        registerReceiver();

        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);

        AppInstanceData.isAppInForeground = true;
    }

    /**
     * Runs on the AsyncTask's background thread. Sessions are taken in stored order, and only
     * those with at least one scan file are kept; the filename list is used solely for that check.
     * For example, with three sessions where one has no scan files, allSessions gets two entries.
     */
    private void setupData() {
        allSessions = new ArrayList<>();

        List<String> sessionsnames = BathymetricHistoryListActivity.getBathymetricMapsSessionsInOrder(this);
        if (sessionsnames.size() > 0) {
            for (int i = 0; i < sessionsnames.size(); i++) {
                String sessionName = sessionsnames.get(i);
                ArrayList<String> filenames = BathymetricHistoryListActivity.getBathymetricMappingScanFilenamesInOrder(sessionName, this);
                if (filenames != null) {
                    if (filenames.size() != 0) {
                        filenames.clear();
                        BathymetricMapSession session = new BathymetricMapSession(this, sessionName);
                        BathymetricMapSession clickedSession = didClickSingleSession(session);
                        allSessions.add(clickedSession);
                    }
                }
            }
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED means broadcasts from other apps are not delivered; only intents with
     * this action from this app reach the receiver.
     */
    private void registerReceiver() {
        // Create and register the broadcast receiver
        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastAction = intent.getStringExtra("broadcastAction");
                // Intents without a broadcastAction extra are ignored.
                if (broadcastAction != null) {
                    performBroadcastAction(intent, broadcastAction);
                }
            }
        };
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    private void unregisterReceiver() {
        unregisterReceiver(mReceiver);
    }

    /**
     * Every recognised alert result only dismisses the current alert. Results for delete
     * confirmations carry TAG plus "_DELETE_BOTTOM_MAPS", while results for this screen's own OK
     * alerts carry TAG alone. A new notification replaces any current alert with an OK alert that
     * shows its message.
     */
    public void performBroadcastAction(Intent intent, String broadcastAction) {
        if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
            if (intent.hasExtra("CALLING_ENTITY")) {
                if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_DELETE_BOTTOM_MAPS")) {
                    String result = intent.getStringExtra("RESULT");
                    if (result.equals("YES")) {
                        dismissFragment();
                    } else if (result.equals("NO")) {
                        dismissFragment();
                    } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                        dismissFragment();
                    }
                } else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                    String result = intent.getStringExtra("RESULT");
                    if (result.equals("OK")) {
                        dismissFragment();
                    } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                        dismissFragment();
                    }
                }
            }
        } else if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            // Dismissing first means the new notification alert replaces, rather than stacks over,
            // one already showing.
            dismissFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.bottomMappingMapRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, TAG);
        }
    }

    /**
     * Safe to call repeatedly: the reference is cleared, so a second call does nothing.
     */
    private void dismissFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    /**
     * Called on the UI thread from onPostExecute. It empties the marker list and the map, then
     * builds the markers on a new thread so icon loading stays off the main thread.
     */
    private void decodePinArrayAndUpdate() {
        if (bathymetricMapMarkerArray == null) {
            bathymetricMapMarkerArray = new ArrayList<>();
        } else {
            bathymetricMapMarkerArray.clear();
        }

        if (mMap != null) {
            mMap.clear();
        }

        Thread thread = new Thread(() -> {
            try {
                BathymetricMapMarker marker;
                for (int i = 0; i < allSessions.size(); i++) {
                    // The Google Maps marker is passed as null here; UpdateMap assigns it once the
                    // marker is added to the map.
                    marker = new BathymetricMapMarker(null, allSessions.get(i), this, i);
                    marker.loadIcon();
                    // A session whose setPosition returns false gets no pin, so indexes in the
                    // marker list may differ from those in allSessions.
                    if (marker.setPosition()) {
                        bathymetricMapMarkerArray.add(marker);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Posted from finally so the map is redrawn and the progress dialog dismissed even
                // if building throws. It goes to the UI thread because GoogleMap calls must be
                // made there.
                runOnUiThread(new UpdateMap());
            }
        });
        thread.start();
    }

    /**
     * Zoom 16 for a 500 m radius, one level lower for each doubling. For example, 1000 m gives 16
     * − 1 = 15, and 250 m gives 17.
     */
    public float getZoomLevel(double radius) {
        float zoomLevel;
        zoomLevel = (float) (16 - Math.log(radius / 500) / Math.log(2));
        return zoomLevel;
    }

    /**
     * Runs on the UI thread. If the map is not ready, it records a pending update and returns;
     * otherwise it clears the map and adds one marker per built entry.
     */
    private class UpdateMap implements Runnable {
        @Override
        public void run() {

            if (mMap == null) {
                isMapUpdatePending = true;
                return;
            }

            mMap.clear();

            for (int i = 0; i < bathymetricMapMarkerArray.size(); i++) {
                try {
                    BathymetricMapMarker thisMarker = bathymetricMapMarkerArray.get(i);

                    MarkerOptions markerOptions;
                    // The last marker is the only one drawn with the red spot image; the others
                    // use the icon loaded for their session.
                    if (i == (bathymetricMapMarkerArray.size() - 1)) {
                        markerOptions = new MarkerOptions()
                                .position(thisMarker.position)
                                .title("LOCATION")
                                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.spots_red)));
                    } else {
                        markerOptions = new MarkerOptions()
                                .position(thisMarker.position)
                                .title("LOCATION")
                                .icon(BitmapDescriptorFactory.fromBitmap(thisMarker.icon));
                    }

                    thisMarker.marker = mMap.addMarker(markerOptions);
                    thisMarker.marker.setDraggable(thisMarker.isDraggable);

                    // The session name is parsed as a millisecond timestamp and formatted as the
                    // title. If parsing throws, the marker has already been added, so it keeps the
                    // "LOCATION" title.
                    String title = NewCommonFunctions.getDateTimeStringFromDate(Long.parseLong(thisMarker.bathymetricMapSession.getSessionName()));
                    thisMarker.marker.setTitle(title);

                    // Percentage of markers added so far; for example, with four markers, i = 0
                    // gives 25 and i = 3 gives 100.
                    float progress = (((float) i + 1) / bathymetricMapMarkerArray.size()) * 100;
                    String progressString = String.format(Locale.ENGLISH, "%.0f", progress);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setTitle(getResources().getString(R.string.updating_map));
                        progressDialog.setMessage(progressString);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Runs after each marker, whether it failed or not: the dialog is dismissed if
                    // still showing, and the camera animates to the last pin at the zoom for a 500
                    // m radius.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (bathymetricMapMarkerArray.size() > 0) {
                        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(bathymetricMapMarkerArray.get(bathymetricMapMarkerArray.size() - 1).position, NewCommonFunctions.getZoomLevelFromRadiusInMeters(500));
                        mMap.animateCamera(update);
                    }
                }
            }

            // Needed when the marker list is empty, because the loop body and its finally block
            // never run then.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs setupData off
     * it. The dialog shown here is dismissed later by UpdateMap.
     */
    private class LoadBathymetricHistoryData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate (true) and cannot be cancelled by the user (false).
            progressDialog = ProgressDialog.show(BathymetricHistoryMapActivity.this, getResources().getString(R.string.updating_map), getString(R.string.pleaseWait), true, false);
        }

        @Override
        protected Void doInBackground(Void... blank) {
            setupData();
            return null;

        }

        @Override
        protected void onPostExecute(Void blank) {
            super.onPostExecute(blank);
            decodePinArrayAndUpdate();
        }
    }

}
