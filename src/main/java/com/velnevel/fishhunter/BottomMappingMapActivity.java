/*
 * Shows every stored bottom-mapping session as a marker on a Google Map and, when a marker's info
 * window is tapped, opens that session in the sonar screen in history mode. Each onResume rescans
 * the session folders in setupData, deleting empty or depthless ones, then decodePinArrayAndUpdate
 * builds markers on a background thread and hands them to UpdateMap on the UI thread. The map
 * arrives asynchronously through getMapAsync, and both the map callback and the marker thread run
 * UpdateMap, so whichever finishes last draws the markers. A broadcast receiver, registered while
 * resumed, routes floating-dialog results and new notifications back into the activity.
 */
package com.velnevel.fishhunter;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.BottomMappingSession;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.BottomMapMarker;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class BottomMappingMapActivity extends FragmentActivity {

    /**
     * Used for logging and as the CALLING_ENTITY key that dialog results are matched against; the
     * delete confirmation adds the suffix "_DELETE_BOTTOM_MAPS".
     */
    private final String TAG = this.getClass().getSimpleName();

    private TextView titleTextView;
    private RelativeLayout backButtonRelativeLayout;
    private ImageView backButtonImageView;

    // Google Map Controls
    private GoogleMap mMap;
    private GoogleMap.InfoWindowAdapter mInfoWindow;
    private float zoomLevel;
    /**
     * Shown by decodePinArrayAndUpdate and updated and dismissed by UpdateMap.
     */
    private ProgressDialog progressDialog;
    /**
     * Rebuilt as a new list on each setupData call; the marker thread compares its identity to
     * detect that a newer rebuild has started.
     */
    private ArrayList<BottomMappingSession> allSessions;
    /**
     * At most one alert is tracked; dismissFragment removes it and sets this to null.
     */
    private AlertFloatingFragment alertFloatingFragment;
    /**
     * Filled by didPressDelete with flagged sessions and consumed by deleteSelectedBottomMaps once
     * the user answers YES.
     */
    private ArrayList<BottomMappingSession> deleteList;

    /**
     * Pairs each map marker with its session so a tapped marker can be resolved by id; replaced as
     * a whole on the UI thread.
     */
    private ArrayList<BottomMapMarker> bottomMapMarkerArray;

    // Broadcast Receiver
    BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_mapping_map);
        decodeExtras();
        // Only requests the map here; session data is loaded in onResume, which runs after
        // onCreate.
        setUpMapIfNeeded();
        createControlReferences();
    }

    private void decodeExtras() {
        Bundle extras = getIntent().getExtras();
    }

    private void createControlReferences() {

        titleTextView = (TextView) findViewById(R.id.titleTextview);
        titleTextView.setText(getResources().getString(R.string.bottom_mapping));

        backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backButtonLayout);
        backButtonRelativeLayout.setVisibility(View.VISIBLE);

        backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();
                return false;
            }
        });

    }

// MAP FUNCTIONS
// *************************************************************************************************************
// *************************************************************************************************************
// *************************************************************************************************************
// *************************************************************************************************************
// *************************************************************************************************************

    private void setUpMapIfNeeded() {

        // The map is requested only once; the callback runs later on the main thread.
        if (mMap == null) {
            try {
                ((SupportMapFragment) this.getSupportFragmentManager()
                        .findFragmentById(R.id.maps))
                        .getMapAsync(new OnMapReadyCallback() {

                            @Override
                            public void onMapReady(final GoogleMap googleMap) {

                                // Until this assignment, UpdateMap only dismisses the progress
                                // dialog and returns without drawing.
                                mMap = googleMap;

                                // Uses the inner adapter class below, which fills the default info
                                // frame with the marker's title and snippet.
                                mMap.setInfoWindowAdapter(new mInfoWindow());

                                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                    @Override
                                    public boolean onMarkerClick(Marker marker) {

                                        marker.showInfoWindow();
                                        // Returning true consumes the click so the map's default
                                        // reaction is skipped and only the info window is shown.
                                        return true;
                                    }
                                });

                                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                    @Override
                                    public void onInfoWindowClick(Marker marker) {

                                        Timber.d("marker %s", marker.toString());

                                        // Resolves the session by marker id, then loads its three
                                        // direction folders; a null result means no launch.
                                        BottomMappingSession sessionToLaunch = getBottomMappingSessionForMarker(marker);

                                        BottomMappingSession bottomMappingSession = didClickSingleSession(sessionToLaunch);
                                        if (bottomMappingSession != null) {
                                            Timber.d("LAUNCH THIS BOTTOM MAP %s", bottomMappingSession.toString());
                                            connectToBottomMappingHistorySonar(bottomMappingSession);
                                        }
                                    }
                                });

                                // If the marker thread finished before the map was ready, its
                                // UpdateMap returned early, so the markers are drawn now.
                                if (bottomMapMarkerArray != null && bottomMapMarkerArray.size() > 0) {
                                    new UpdateMap().run();
                                }

                            }
                        });
            } catch (Exception e) {
                // Any failure here, such as the map fragment not being found, is only printed and
                // leaves mMap unset.
                e.printStackTrace();
            }
        }
    }


    /**
     * Loads the left (1), centre (0) and right (2) scan lists into the session in place and
     * returns the same object, or null when the input is null or any folder cannot be listed.
     */
    private BottomMappingSession didClickSingleSession(BottomMappingSession bottomMappingSession) {

        if (bottomMappingSession != null) {

            ArrayList<File> leftFiles = getBottomMappingScanFilesInOrder(bottomMappingSession.sessionDirectoryName, getApplicationContext(), 1);
            ArrayList<File> centreFiles = getBottomMappingScanFilesInOrder(bottomMappingSession.sessionDirectoryName, getApplicationContext(), 0);
            ArrayList<File> rightFiles = getBottomMappingScanFilesInOrder(bottomMappingSession.sessionDirectoryName, getApplicationContext(), 2);

            // Check if any list is missing
            if (leftFiles == null || centreFiles == null || rightFiles == null) {

                // A null result tells the caller not to open the sonar screen.
                bottomMappingSession = null;
            } else {
                bottomMappingSession.leftRsdFileList = leftFiles;
                bottomMappingSession.centreRsdFileList = centreFiles;
                bottomMappingSession.rightRsdFileList = rightFiles;
            }

        }
        Log.d(TAG, "didClickSingleSession " + bottomMappingSession);
        return bottomMappingSession;
    }

    /**
     * Returns null when listFiles returns null (folder missing, not a directory or unreadable);
     * otherwise returns the files sorted by File's natural path ordering, which is lexicographic,
     * so names 10 and 9 give 10 first.
     */
    public static ArrayList<File> getBottomMappingScanFilesInOrder(String folderName, Context applicationContext, int scanDirection) {

        ArrayList<File> bottomMappingHistoryFiles = new ArrayList<File>();

        File longBottomMappingSessionDirectory = getBottomMappingSessionDirectionDirectory(folderName, scanDirection, applicationContext);

        File[] bottomMappingHistoryFilesArray = longBottomMappingSessionDirectory.listFiles();

        if (bottomMappingHistoryFilesArray == null) {
            return null;
        }

        for (int i = 0; i < bottomMappingHistoryFilesArray.length; i++) {

            // Each entry is rebuilt from the directory and its name, giving paths rooted at the
            // same directory.
            File file = new File(longBottomMappingSessionDirectory, bottomMappingHistoryFilesArray[i].getName());
            bottomMappingHistoryFiles.add(file);
        }

        if (bottomMappingHistoryFiles.size() > 0) {
            Collections.sort(bottomMappingHistoryFiles);
        } else {
            // An empty folder yields an empty list rather than null, so callers can tell empty
            // from unreadable.
            bottomMappingHistoryFiles = new ArrayList<File>();
        }

        return bottomMappingHistoryFiles;
    }

    /**
     * Maps direction 0 to Centre, 1 to Left, 2 to Right and any other value to Centre; with
     * storage mounted, folder 123 and direction 1 give external storage root +
     * data/BottomMappingDataStore/123/Left.
     */
    public static File getBottomMappingSessionDirectionDirectory(String folderName, int scanDirection, Context applicationContext) {

        String extState = android.os.Environment.getExternalStorageState();

        File extDir;
        String scanDirectionStringName = "Centre";
        switch (scanDirection) {
            case 0:
                scanDirectionStringName = "Centre";
                break;
            case 1:
                scanDirectionStringName = "Left";
                break;
            case 2:
                scanDirectionStringName = "Right";
                break;
            default:
                scanDirectionStringName = "Centre";
                break;
        }
        if (extState.equals(Environment.MEDIA_MOUNTED)) {
            extDir = new File(android.os.Environment.getExternalStorageDirectory(),
                    "data/BottomMappingDataStore/" + folderName + "/" + scanDirectionStringName);
        } else {
            // Without mounted storage this returns the app cache directory itself, ignoring folder
            // and direction.
            extDir = applicationContext.getCacheDir();
        }

        return extDir;
    }

    /**
     * Inflates one view in the constructor and refills it for every marker; getInfoWindow returns
     * null, so the map keeps its default frame and asks getInfoContents for the inside.
     */
    private class mInfoWindow implements GoogleMap.InfoWindowAdapter {

        private final View myContentsView;

        mInfoWindow() {
            myContentsView = getLayoutInflater().inflate(
                    R.layout.google_map_info_window, null);
        }

        @Override
        public View getInfoContents(Marker marker) {

            TextView tvTitle = ((TextView) myContentsView
                    .findViewById(R.id.title));
            tvTitle.setText(marker.getTitle());
            TextView tvSnippet = ((TextView) myContentsView
                    .findViewById(R.id.snippet));
            tvSnippet.setText(marker.getSnippet());

            return myContentsView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

    /**
     * Shows a progress dialog, sets the global mode flags so that only bottom mapping is on, and
     * starts FindFishV2Activity with the session (already holding its file lists) and fixed
     * history-mode extras.
     */
    private void connectToBottomMappingHistorySonar(BottomMappingSession bottomMappingSession) {

        NewCommonFunctions.launchProgressDialog(BottomMappingMapActivity.this,
                getResources().getString(R.string.preparing_the_view));

        AppInstanceData.isRawDataOn = false;
        AppInstanceData.isFishViewOn = false;
        AppInstanceData.isIceFishingOn = false;
        AppInstanceData.isBottomMappingOn = true;
        AppInstanceData.isBottomContourOn = false;
        AppInstanceData.isDirectionalOn = false;
        AppInstanceData.isBathymetricMapOn = false;

        Intent i = new Intent(this, FindFishV2Activity.class);
        i.putExtra("MODE", "BOTTOM_MAPPING_HISTORY");
        // Putting the session into the intent requires BottomMappingSession to be Serializable or
        // Parcelable.
        i.putExtra("SONAR_BOTTOM_MAPPING_SESSION", bottomMappingSession);
        i.putExtra("SONAR_BOTTOM_MAPPING_LOCATION", bottomMappingSession.location);
        i.putExtra("IS_LANDSCAPE", true);
        i.putExtra("IS_ICE_FISHING_MODE", false);
        i.putExtra("IS_BACKGROUND_ON", false);
        i.putExtra("CONNECTION_MODE", 1);
        i.putExtra("WIFI_MODE", 0);
        startActivity(i);
    }

    /**
     * Linear search comparing map-assigned marker id strings; returns null for a null marker or
     * when no entry matches.
     */
    private BottomMappingSession getBottomMappingSessionForMarker(Marker marker) {

        BottomMappingSession bottomMappingSession = null;

        if (marker != null) {
            for (int i = 0; i < bottomMapMarkerArray.size(); i++) {
                BottomMapMarker bottomMapMarker = bottomMapMarkerArray.get(i);
                if (bottomMapMarker.marker.getId().equals(marker.getId())) {
                    bottomMappingSession = bottomMapMarker.bottomMappingSession;
                    break;
                }
            }
        }

        return bottomMappingSession;
    }

    private void didPressBackButton() {

        this.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving state and unregistering here pairs with registerReceiver in onResume, so the
        // receiver is registered only while the activity is resumed.
        NewCommonFunctions.saveAppInstanceData(BottomMappingMapActivity.this);
        AppInstanceData.isAppInForeground = false;
        //remove broadcast listener
        unregisterReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(BottomMappingMapActivity.this, "Bottom Mapping Map Screen");
    }

    @Override
    public void onResume() {
        super.onResume();

        registerReceiver();

        // Instance data is checked before setupData reloads sessions, so each return to this
        // screen shows sessions added or deleted elsewhere.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(BottomMappingMapActivity.this);
        AppInstanceData.isAppInForeground = true;
        setupData();
    }

    /**
     * Rebuilds allSessions from the folder names in the order returned, deletes empty folders and
     * folders without two depth values, then redraws the markers.
     */
    private void setupData() {

        allSessions = new ArrayList<>();
        List<String> folderArray = BottomMappingHistoryActivity.getBottomMappingSessionsInOrder(BottomMappingMapActivity.this);
        if (folderArray.size() > 0) {
            for (int i = 0; i < folderArray.size(); i++) {
                String singleFile = folderArray.get(i);
                if (BottomMappingHistoryActivity.checkIfEmptyDirectories(singleFile, getApplicationContext())) {

                    // Directory is empty

                    BottomMappingHistoryActivity.deleteSingleBottomMapSession(getApplicationContext(), singleFile);

                } else {

                    // Create session object
                    BottomMappingSession downloadedFile = new BottomMappingSession();

                    // Folder names are read as decimal Unix seconds; parseLong throws on any other
                    // name. Folder 123 gives Date(123000), 123 seconds after the epoch.
                    long unixSeconds = Long.parseLong(singleFile);
                    Date date = new Date(unixSeconds * 1000L); // *1000 is to convert seconds to milliseconds
                    downloadedFile.startTime = date;

                    downloadedFile.distanceInMeters = BottomMappingHistoryActivity.getBottomMappingDistance(singleFile, this);
                    downloadedFile.sessionDirectoryName = singleFile;

                    // Sessions with zero distance skip the location and depth lookup but are still
                    // added, keeping their default location and depths.
                    if (downloadedFile.distanceInMeters > 0) {
                        downloadedFile.location = BottomMappingHistoryActivity.getBottomMappingLocation(singleFile, this);

                        ArrayList<Float> minMaxDepth = BottomMappingHistoryActivity.getBottomMappingMinMaxDepth(singleFile, this);
                        if (minMaxDepth != null && minMaxDepth.size() > 1) {
                            downloadedFile.minDepth = minMaxDepth.get(0);
                            downloadedFile.maxDepth = minMaxDepth.get(1);
                        } else {
                            // If fewer than two depth values are found, the session folder is
                            // deleted and the session is not added to allSessions.
                            BottomMappingHistoryActivity.deleteSingleBottomMapSession(getApplicationContext(), singleFile);
                            continue;
                        }
                    }

                    allSessions.add(downloadedFile);
                }
            }
        }

        // Markers are always rebuilt from the new list, even when it is empty, which clears the
        // map.
        decodePinArrayAndUpdate();

    }

    /**
     * Collects sessions flagged toBeDeleted; if there are any, shows a yes/no dialog whose answer
     * comes back as a broadcast tagged with TAG + "_DELETE_BOTTOM_MAPS", otherwise shows a toast.
     */
    private void didPressDelete() {

        deleteList = new ArrayList<BottomMappingSession>();

        if (allSessions.size() > 0) {

            for (BottomMappingSession session : allSessions) {

                if (session != null && session.toBeDeleted) {
                    deleteList.add(session);
                }
            }
        }

        if (deleteList.size() > 0) {
            alertFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.bottomMappingMapRelativeLayout, 50,
                    getResources().getString(R.string.delete) + "?",
                    getResources().getString(R.string.are_you_sure_you_want_to_delete_these_bottom_maps), this, TAG + "_DELETE_BOTTOM_MAPS");
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.nothing_to_delete), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rechecks each flag, logs but skips failed deletions, then reloads through setupData so the
     * map shows what remains; a null deleteList does nothing.
     */
    private void deleteSelectedBottomMaps() {

        if (deleteList != null) {
            for (BottomMappingSession bottomMappingSession : deleteList) {
                if (bottomMappingSession != null && bottomMappingSession.toBeDeleted) {
                    // Delete directory or file
                    boolean fileDeleted = BottomMappingHistoryActivity.deleteSingleBottomMapSession(getApplicationContext(), bottomMappingSession.sessionDirectoryName);
                    if (!fileDeleted) {
                        Log.e(TAG, "deleteSelectedBottomMaps FAILURE");
                    }
                }
            }

            setupData();

        }
    }

    private void registerReceiver() {

        // Dispatch depends on the "broadcastAction" extra rather than on this single action
        // string.
        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastAction = intent.getStringExtra("broadcastAction");

                if (broadcastAction != null) {
                    performBroadcastAction(context, intent, broadcastAction);
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; each call creates a
        // new receiver and stores it in mReceiver.
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver() {
        unregisterReceiver(mReceiver);
    }

    /**
     * Handles dialog results by CALLING_ENTITY: the delete key's YES deletes then dismisses, while
     * NO and DISMISS only dismiss; the plain TAG key (the OK notice) dismisses on OK or DISMISS. A
     * new notification replaces any current alert with an OK dialog tagged TAG.
     */
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {

        if(broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {

            if (intent.hasExtra("CALLING_ENTITY")) {
                if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_DELETE_BOTTOM_MAPS")) {

                    String result = intent.getStringExtra("RESULT");
                    if (result.equals("YES")) {

                        deleteSelectedBottomMaps();
                        dismissFragment();

                    } else if (result.equals("NO")) {

                        dismissFragment();

                    } else if( result.equals("DISMISS_ALERT_FLOATING_FRAGMENT") ) {

                        dismissFragment();
                    }

                } else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {

                    String result = intent.getStringExtra("RESULT");
                    if (result.equals("OK") || result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {

                        dismissFragment();
                    }
                }
            }

        } else if( broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION") ) {

            // Dismissing first keeps a single tracked floating fragment, since the field is
            // overwritten next.
            dismissFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.bottomMappingMapRelativeLayout, 50,
                    getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, TAG);
        }
    }

    private void dismissFragment() {
        // Removes the alert floating fragment if it is present
        if(alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    /**
     * Clears the markers and the map, shows a non-cancelable indeterminate dialog, builds markers
     * off the UI thread, then posts the result back for drawing.
     */
    private void decodePinArrayAndUpdate() {

        if (bottomMapMarkerArray == null) {
            bottomMapMarkerArray = new ArrayList<BottomMapMarker>();
        }
        bottomMapMarkerArray.clear();

        if (mMap != null) {
            mMap.clear();
        }

        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.updating_map), getString(R.string.pleaseWait), true, false);

        // Captured so the posted step can check by identity that allSessions was not replaced by a
        // later setupData.
        final ArrayList<BottomMappingSession> sessions = allSessions;
        final ArrayList<BottomMapMarker> builtMarkers = new ArrayList<BottomMapMarker>();
        final Thread clockRunner = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    for (int i = 0; i < sessions.size(); i++) {

                        BottomMapMarker bottomMapMarker = new BottomMapMarker(null, sessions.get(i), BottomMappingMapActivity.this, i);
                        bottomMapMarker.loadIcon();

                        // Markers whose setPosition returns false are left out of the map.
                        if (bottomMapMarker.setPosition()) {
                            builtMarkers.add(bottomMapMarker);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even after an exception, posting whatever markers were built before it.
                    final UpdateMap updatePoly = new UpdateMap();
                    BottomMappingMapActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A newer rebuild has replaced the sessions; its own thread updates the map.
                            if (sessions != allSessions) {
                                return;
                            }
                            // Replacing the list only on the UI thread means UpdateMap and the
                            // marker lookup never see a half-built list.
                            bottomMapMarkerArray = builtMarkers;
                            updatePoly.run();
                        }
                    });
                }
            }
        });

        clockRunner.start();
    }

    /**
     * Runs on the UI thread: redraws one marker per entry, titled with the session date and with a
     * depth range snippet, updates the dialog's percentage and moves the camera to the last
     * marker.
     */
    private class UpdateMap implements Runnable {

        @Override
        public void run() {

            if (mMap == null) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return;
            }

            // Removes earlier markers so repeated runs do not stack duplicates.
            mMap.clear();

            for (int i = 0; i < bottomMapMarkerArray.size(); i++) {

                try {
                    BottomMapMarker bottomMapMarker = bottomMapMarkerArray.get(i);

                    // The initial title and snippet are overwritten below with session data.
                    MarkerOptions marker = new MarkerOptions()
                            .position(bottomMapMarker.position)
                            .title("LOCATION")
                            .snippet("DOWNLOADED PIN")
                            .icon(BitmapDescriptorFactory.fromBitmap(bottomMapMarker.icon));

                    bottomMapMarker.marker = mMap.addMarker(marker);
                    bottomMapMarker.marker.setDraggable(bottomMapMarker.isDraggable);


                    // The title and snippet come from the session the marker was built for.
                    BottomMappingSession bottomMappingSession = bottomMapMarker.bottomMappingSession;

                    String dateString = NewCommonFunctions.getDateTimeStringFromDate(bottomMappingSession.startTime);
                    float totalDistanceInMeters = bottomMappingSession.distanceInMeters;
                    String unitLabel = getResources().getString(R.string.length) + " : ";
                    String distanceText = AppInstanceData.isMetric ?
                            String.format("%.1f", totalDistanceInMeters) :
                            String.format("%.1f", NewCommonFunctions.convertMetersToFeet(totalDistanceInMeters));

                    String depthLabel = getResources().getString(R.string.depth) + " : ";
                    // String.format without a locale uses the default one, so the decimal
                    // separator can vary; min 2.0 and max 7.5 metric give depth label + " : 2.0m -
                    // 7.5m ", and imperial converts with convertMetersToFeet first.
                    String minDepthText = AppInstanceData.isMetric
                            ? depthLabel + String.format("%.1f", bottomMappingSession.minDepth) + "m "
                            : depthLabel + String.format("%.1f", NewCommonFunctions.convertMetersToFeet(bottomMappingSession.minDepth)) + "ft ";

                    String maxDepthText = AppInstanceData.isMetric
                            ? "- " + String.format("%.1f", bottomMappingSession.maxDepth) + "m "
                            : "- " + String.format("%.1f", NewCommonFunctions.convertMetersToFeet(bottomMappingSession.maxDepth)) + "ft ";


                    //and finally add it to the marker
                    bottomMapMarker.marker.setTitle(dateString);
                    bottomMapMarker.marker.setSnippet(minDepthText + maxDepthText);


                    // Percentage of markers done: index 1 of 4 gives (2 / 4) * 100 = 50, shown as
                    // "50".
                    float progress = (float)(((float)i+1.0)/((float)bottomMapMarkerArray.size())*100.0);
                    // Locale.ENGLISH keeps the digits in the same form under every device locale.
                    String progressText = String.format(Locale.ENGLISH, "%.0f", progress);

                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setTitle(getResources().getString(R.string.updating_map));
                        progressDialog.setMessage(progressText);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (bottomMapMarkerArray.size() > 0) {
                        // Centres on the last marker in the list at the zoom for a 500 m radius.
                        CameraUpdate center = CameraUpdateFactory
                                .newLatLngZoom(bottomMapMarkerArray.get(bottomMapMarkerArray.size() - 1).position, NewCommonFunctions.getZoomLevelFromRadiusInMeters(500));
                        mMap.animateCamera(center);
                    }
                }
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Zoom 16 at a 500 m radius, one level less per doubling: 1000 gives 15 and 250 gives 17.
     */
    public float getZoomLevel(double radius) {

        return (float) (16 - Math.log(radius / 500) / Math.log(2));
    }

// *************************************************************************************************************
// *************************************************************************************************************
}
