/*
 * Lets the user frame an area on a Mapbox map and save it as an offline tile region, with a
 * status-bar notification showing download progress. onCreate binds the views and requests the map
 * asynchronously; once the map is ready the camera is moved to the user's home city. The download
 * button runs a chain of checks, asks for a unique region name, and hands a tile-pyramid
 * definition to OfflineManager. Results from location lookups, GPS updates, token refreshes and
 * floating alerts come back as app broadcasts, which performBroadcastAction routes while the
 * activity is resumed. When AppInstanceData selects the custom style file, a repeating task keeps
 * its access token fresh.
 */
package com.velnevel.fishhunter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.fragments.SelectPinLocationSearchFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.LocationServices;
import com.velnevel.fishhunter.map.MapBoxWrapper;
import com.velnevel.fishhunter.map.NavicoTokenHelper;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromExternalServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class OfflineMapsActivity extends FragmentActivity implements SelectPinLocationSearchFragment.SearchLocationCallback {

    /**
     * Used as the CALLING_ENTITY extra on outgoing requests and compared against it on incoming
     * broadcasts, so this screen ignores replies that other screens asked for.
     */
    private final String TAG = getClass().getSimpleName();


    /**
     * Shown during map loading and GPS lookups, and hidden again by stopUpdatingLocation, onPause
     * and the broadcast handlers.
     */
    @BindView(R.id.pbBusyIndicator)
    protected ProgressBar pbBusyIndicator;

    @BindView(R.id.mapView)
    protected MapView mapView;

    @BindView(2131296429)
    protected ImageView backButtonImageView;

    @BindView(2131296430)
    protected RelativeLayout backButtonRelativeLayout;

    @BindView(R.id.subTitleTextView)
    protected TextView subTitleTextView;

    @BindView(2131299125)
    protected TextView titleTextView;

    @BindView(R.id.searchButtonImageView)
    protected ImageView searchButtonImageView;

    @BindView(R.id.searchButtonRelativeLayout)
    protected RelativeLayout searchButtonRelativeLayout;

    /**
     * Obtained in onCreate and used both to list the saved regions and to create new ones.
     */
    private OfflineManager offlineManager;
    /**
     * Filled from a NAME_FOR_LOCATION_FOUND broadcast when that broadcast carries no error.
     */
    public String locationName = "";
    private static final int LOCATION_PERMISSION_REQUEST = 2000;
    /**
     * Set while a current-location request is in flight so that repeated taps show a toast instead
     * of starting another request; cleared by stopUpdatingLocation, onPause and the location
     * broadcasts.
     */
    private boolean isBusyGettingSearchNameForLocation = false;
    private LocationServices locationServices;
    private MapboxMap mapboxMap;
    private AlertFloatingFragment alertFloatingFragment;
    private SelectPinLocationSearchFragment searchLocationFragment;
    private BroadcastReceiver mReceiver;
    /**
     * Deepest zoom stored in a downloaded region, and also the deepest camera zoom at which a
     * download may start. onCreate lowers it to 13 for the custom style.
     */
    private int maxZoomLevel = 15;
    private static final String JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME";
    private static final String JSON_CHARSET = "UTF-8";
    /**
     * Snapshot taken by the last region listing, which runs on each resume.
     * checkIfNameAlreadyExist compares new names against it, so it can be null until the first
     * listing returns.
     */
    private OfflineRegion[] offlineRegionsList;
    /**
     * Set once and never reset, so the "resume unfinished downloads" alert appears at most once
     * per activity instance.
     */
    private boolean hasShownTheUnfinishedMessage = false;
    /**
     * Created during construction on the main thread, so posted runnables run on the main looper.
     */
    private Handler handler = new Handler();
    /**
     * Runs at once when posted in onResume, then reposts itself every 300000 ms (five minutes)
     * until onPause removes it.
     */
    private Runnable refreshTokenRunnable = new Runnable() {
        @Override
        public void run() {
            Timber.d("refreshTokenRunnable");
            getNavicoToken();
            handler.postDelayed(this, 300000);
        }
    };
    private static final String CHANNEL_ID = "default";
    private static final String CHANNEL_NAME = "REGION_DOWNLOAD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so that map setup is done before the layout inflates its
        // MapView.
        MapBoxWrapper.start(this);
        setContentView(R.layout.activity_offline_maps);
        ButterKnife.bind(this);
        // MapView needs every lifecycle callback forwarded to it; the later lifecycle overrides do
        // the same for start, resume, pause, stop, low memory, destroy and saved state.
        mapView.onCreate(savedInstanceState);
        offlineManager = OfflineManager.getInstance(this);

        // Only offers to open the location settings; the screen keeps loading whichever answer the
        // user gives.
        if (!NewCommonFunctions.checkIfGpsEnabled(this))
            showYesCancelMessage(getString(R.string.gps_is_currently_disabled_but_required_for_this_function_would_you_like_to_enable_it_now));
        if (AppInstanceData.isUsingNavicoMaps)
            maxZoomLevel = 13;

        // The views are bound by ButterKnife a few lines up, so they must exist before the map and
        // the toolbar controls are set up here.
        initializeMap();
        createControlReferences();

    }

    /**
     * Keeps the cached token while the style file exists and the current token is not due for
     * renewal; in every other case a new token is requested. With no network it only warns that
     * tiles may come from the cache.
     */
    private void getNavicoToken() {
        Timber.d("getNavicoToken");
        if (IOUtils.checkConnectivity(this)) {
            if (NavicoTokenHelper.checkIfStyleFileExist(this) && AppInstanceData.navicoMapToken != null && !NavicoTokenHelper.checkIfNewTokenRequired(AppInstanceData.navicoMapToken))
                Timber.d("use current AccessToken");
            else {
                Timber.d("requestMapsAccessToken");
                requestMapsAccessToken();
            }
        } else {
            String message = getString(R.string.you_do_not_have_an_internet_connection_so_map_tiles_may_not_load_the_app_will_attempt_to_find_tiles_cached_in_memory);
            NewCommonFunctions.showCenterToast(this, message, Toast.LENGTH_LONG);
        }
    }

    /**
     * The service replies with a REQUEST_NEW_ACCESS_TOKEN broadcast, and performBroadcastAction
     * accepts the reply only when CALLING_ENTITY matches TAG.
     */
    private void requestMapsAccessToken() {
        Intent intent = new Intent();
        intent.putExtra("CALLING_ENTITY", TAG);
        Timber.d("Offline Map requestMapsAccessToken");
        NavicoTokenHelper.RequestNewAccessTokenIntentService.enqueueWork(this, intent);
    }

    /**
     * Shows the back and search controls in the shared title bar and wires their handlers.
     */
    private void createControlReferences() {
        titleTextView.setText(getString(R.string.offline_maps));
        subTitleTextView.setText(getString(R.string.drag_the_map_or_search_for_a_location));

        backButtonRelativeLayout.setVisibility(View.VISIBLE);

        // Returning false from the tint listener leaves the touch unconsumed after the back action
        // starts.
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();
                return false;
            }
        });
        searchButtonRelativeLayout.setVisibility(View.VISIBLE);
        searchButtonImageView.setOnClickListener(v -> didPressSearchButton());
    }

    /**
     * Lists the saved regions and then asks each one for its status on its own callback. The first
     * region that reports an incomplete download raises the alert once; later incomplete regions
     * are passed over because of hasShownTheUnfinishedMessage.
     */
    private void getUpdatedListOfflineRegions() {
        offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                // Stored even when empty, so the name check sees the latest list.
                offlineRegionsList = offlineRegions;
                if (offlineRegionsList.length > 0) {
                    for (OfflineRegion region : offlineRegionsList) {
                        region.getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
                            @Override
                            public void onStatus(OfflineRegionStatus status) {
                                if (!hasShownTheUnfinishedMessage && !status.isComplete()) {
                                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapView, 50, "", getString(R.string.you_may_resume_unfinished_downloads_by_clicking_my_regions), OfflineMapsActivity.this, TAG);
                                    hasShownTheUnfinishedMessage = true;
                                }
                            }

                            @Override
                            public void onError(String error) {
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(String error) {
                Timber.e("ListOfflineRegionsError: %s", error);
            }
        });

    }

    @OnClick(R.id.downloadedMapsRelativeLayout)
    protected void launchOfflineRegionsList() {
        startActivity(new Intent(this, OfflineMapsListActivity.class));
    }

    /**
     * Checks run in a fixed order and only the first blocking condition is shown: sonar Wi-Fi, map
     * not ready, zoom too deep, cellular confirmation, no connection. For example, with
     * maxZoomLevel 15 and the camera at 16 the "zoom out" alert appears; at zoom 12 on cellular
     * the yes/no alert appears, and a YES answer opens the name dialog through the
     * ALERT_FRAGMENT_RESULT broadcast.
     */
    @OnClick(R.id.downloadMapRegionImageView)
    protected void didPressDownloadRegionsButton() {
        if (IOUtils.checkWifiIsConnectedToSonarSSID(getApplicationContext())) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapView, 50, "", getString(R.string.you_must_disconnect_from_the_fishhunter_to_download_maps), OfflineMapsActivity.this, TAG);
        } else if (mapboxMap == null) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapView, 50, "", getString(R.string.waiting_for_map_to_finish_loading_make_sure_you_have_a_valid_internet_connection), OfflineMapsActivity.this, TAG);
        } else if (mapboxMap.getCameraPosition().zoom > maxZoomLevel) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapView, 50, "", getString(R.string.the_requested_region_is_too_small_please_zoom_out), OfflineMapsActivity.this, TAG);
        } else if (!CommonFunctions.checkIfConnectivityTypeWifi(this)) {
            alertFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.mapView, 50, getString(R.string.on_cellular_connection), getString(R.string.you_are_about_to_download_a_potentially_large_map_over_cellular_continue), OfflineMapsActivity.this, TAG);
        } else if (!IOUtils.checkConnectivity(this)) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapView, 50, "", getString(R.string.you_need_a_valid_internet_connection), OfflineMapsActivity.this, TAG);
        } else {
            showRegionNameDialog();
        }
    }

    /**
     * Does nothing until both the map and its style have loaded.
     */
    private void showRegionNameDialog() {
        if (mapboxMap != null && mapboxMap.getStyle() != null) {

            // The region is fixed when the dialog opens: the visible bounds, the current zoom as
            // the shallowest level, maxZoomLevel as the deepest, and the screen density as the
            // pixel ratio. With the camera at 10 and maxZoomLevel 13, levels 10 to 13 of that area
            // are stored.
            OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                    mapboxMap.getStyle().getJson(),
                    mapboxMap.getProjection().getVisibleRegion().latLngBounds,
                    mapboxMap.getCameraPosition().zoom,
                    maxZoomLevel,
                    getResources().getDisplayMetrics().density);

            View view = LayoutInflater.from(OfflineMapsActivity.this).inflate(R.layout.offline_maps_input_dialog, null);
            final Dialog dialog = new Dialog(OfflineMapsActivity.this, R.style.translucentDialog);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            // Not cancelable, so the dialog closes only through its two buttons, and the
            // definition captured above stays the one that gets downloaded.
            dialog.setCancelable(false);
            Button okButton = view.findViewById(R.id.btnOk);
            final Button cancelButton = view.findViewById(R.id.btnCancel);
            // On an empty or duplicate name a toast is shown and the dialog stays open for another
            // try; only a valid name starts the download and closes it.
            okButton.setOnClickListener(v -> {
                String regionName = ((EditText) view.findViewById(R.id.etRegionName)).getText().toString();
                if (regionName.isEmpty()) {
                    NewCommonFunctions.showCenterToast(getApplicationContext(), getString(R.string.you_can_not_have_an_empty_name), Toast.LENGTH_SHORT);
                } else if (checkIfNameAlreadyExist(regionName)) {
                    NewCommonFunctions.showCenterToast(getApplicationContext(), getString(R.string.a_region_with_that_name_already_exists_choose_another_name), Toast.LENGTH_SHORT);
                } else {
                    dismissKeyboard(view);
                    startDownloadRegion(definition, regionName);
                    dialog.dismiss();
                }
                dismissKeyboard(view);

            });
            cancelButton.setOnClickListener(v -> {
                dismissKeyboard(view);
                dialog.dismiss();
            });
            dialog.show();

        }
    }

    /**
     * Decodes each region's metadata as JSON and compares its stored name without regard to case,
     * so "Lake" matches an existing "lake". Regions whose metadata doesn't parse are logged and
     * skipped, and a null list counts as no match.
     */
    private boolean checkIfNameAlreadyExist(String regionName) {
        if (offlineRegionsList != null)
            for (OfflineRegion region : offlineRegionsList) {
                try {
                    String json = new String(region.getMetadata());
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has(JSON_FIELD_REGION_NAME)) {
                        if (jsonObject.getString(JSON_FIELD_REGION_NAME).equalsIgnoreCase(regionName))
                            return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        return false;
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; does nothing if the input
     * service is unavailable.
     */
    private void dismissKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with that manager in this
     * process get it, tagged with broadcastAction REGION_DOWNLOAD and a user-facing MESSAGE.
     */
    private void sendDownloadCompletedBroadcast(String message) {
        final Intent intent = new Intent("com.velnevel.fishhunter.broadcast")
                .putExtra("broadcastAction", "REGION_DOWNLOAD");
        intent.putExtra("MESSAGE", message);
        LocalBroadcastManager.getInstance(OfflineMapsActivity.this).sendBroadcast(intent);
    }

    /**
     * Progress is shown as a notification whose ID is the region's ID cast to int, so each region
     * updates its own notification. The channel, builder and notification manager are captured by
     * the observer and shared by all its callbacks.
     */
    private void startDownloadRegion(OfflineTilePyramidRegionDefinition definition, final String regionName) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; creating one with an existing ID
        // does not create a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(mChannel);
        }
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(OfflineMapsActivity.this, CHANNEL_ID);
        mBuilder.setContentTitle(getString(R.string.downloading_region, regionName))
                .setContentText(getString(R.string.download_in_progress))
                .setSmallIcon(R.drawable.mapbox_logo_icon);
        // The region name travels as JSON metadata bytes, which checkIfNameAlreadyExist later
        // reads back.
        offlineManager.createOfflineRegion(definition, convertRegionName(regionName), new OfflineManager.CreateOfflineRegionCallback() {
            @Override
            public void onCreate(final OfflineRegion offlineRegion) {
                // The region starts downloading as soon as it is created and reports through the
                // observer set next.
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
                offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                    // Once an error or the tile limit is reported, progress notifications stop, so
                    // a cancelled notification is not posted again.
                    boolean isError = false;

                    @Override
                    public void onStatusChanged(OfflineRegionStatus status) {
                        // Compute a percentage
                        double percentage = status.getRequiredResourceCount() >= 0
                                ? (100.0 * status.getCompletedResourceCount() / status.getRequiredResourceCount()) :
                                0.0;
                        // For example, 250 of 1000 resources done gives 25.0, shown as 25 on a 0
                        // to 100 bar.
                        if (!isError) {
                            mBuilder.setProgress(100, (int) percentage, false);
                            if (notificationManager != null)
                                notificationManager.notify((int) offlineRegion.getID(), mBuilder.build());
                        }
                        // On completion the progress notification is removed and the success
                        // message is broadcast; the early return ends this callback.
                        if (status.isComplete()) {
                            // Download complete
                            Timber.d("Region downloaded successfully.");
                            if (notificationManager != null)
                                notificationManager.cancel((int) offlineRegion.getID());
                            sendDownloadCompletedBroadcast(getString(R.string.region_download_successfully, regionName));
                            return;
                        } else if (status.isRequiredResourceCountPrecise()) {
                            Timber.d("percentage: %s", String.valueOf(percentage));
                        }


                    }

                    @Override
                    public void onError(OfflineRegionError error) {
                        // Both download failures below cancel the notification, set isError and
                        // broadcast a message, differing only in the text.
                        Timber.e("onError reason: %s", error.getReason());
                        Timber.e("onError message: %s", error.getMessage());
                        if (notificationManager != null)
                            notificationManager.cancel((int) offlineRegion.getID());
                        isError = true;
                        sendDownloadCompletedBroadcast(getString(R.string.an_error_occurred_while_downloading_the_region));
                    }

                    @Override
                    public void mapboxTileCountLimitExceeded(long limit) {
                        Timber.e("Mapbox tile count limit exceeded: %s", limit);
                        if (notificationManager != null)
                            notificationManager.cancel((int) offlineRegion.getID());
                        isError = true;
                        sendDownloadCompletedBroadcast(getString(R.string.the_maximum_number_of_downloadable_tiles_has_been_reached));

                    }
                });
            }

            // Creation itself failed, so there is no region ID and no notification to cancel.
            @Override
            public void onError(String error) {
                Timber.e("ErrorDialog: %s", error);
                sendDownloadCompletedBroadcast(getString(R.string.an_error_occurred_while_downloading_the_region));

            }
        });
    }

    /**
     * Converts region name into bytes
     *
     * @param regionName the region name to be used for the offline region
     * @return the offline region name in bytes
     */
    private byte[] convertRegionName(String regionName) {
        // For example, "Lake" becomes {"FIELD_REGION_NAME":"Lake"} encoded as UTF-8.
        try {
            // Build a JSONObject using the user-defined offline region title,
            // convert it into string, and get its bytes for passing to the SDK.
            JSONObject json = new JSONObject();
            json.put(JSON_FIELD_REGION_NAME, regionName);
            return json.toString().getBytes(JSON_CHARSET);
        } catch (Exception exception) {
            Timber.e("Failed to encode metadata: %s", exception.getMessage());
            // A null here is what createOfflineRegion receives as metadata when encoding fails.
            return null;
        }
    }


    /**
     * Without the fine location permission it asks for it, and onRequestPermissionsResult calls
     * back in here after a grant. When allowed, it marks the screen busy and starts updates with
     * the 200 argument only if the location manager isn't already updating; the progress bar
     * appears only in that case. The fix arrives as a LOCATION_SERVICES broadcast tagged
     * MY_CURRENT_LOCATION.
     */
    @OnClick(R.id.myCurrentLocationImageView)
    protected void didPressCurrentLocation() {
        int hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        } else if (isBusyGettingSearchNameForLocation)
            NewCommonFunctions.showCenterToast(this, getResources().getString(R.string.busy_getting_location), Toast.LENGTH_LONG);
        else {
            if (locationServices == null) {
                // Created on first use and reused, so later taps share one LocationServices
                // instance.
                locationServices = new LocationServices(this, "MY_CURRENT_LOCATION");
            }
            if (locationServices.checkIfLocationEnabled(this)) {
                isBusyGettingSearchNameForLocation = true;
                if (!locationServices.checkIfLocationManagerIsUpdating()) {
                    locationServices.toggleLocationUpdates(true, 200);
                    pbBusyIndicator.setVisibility(View.VISIBLE);
                }
            }

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // An empty results array or a denial leaves the screen unchanged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                didPressCurrentLocation();
            }
        }
    }

    /**
     * Runs once the map is ready: it asks an intent service for coordinates of the user's home
     * city. The reply returns as LOCATION_FOR_NAME_FOUND and moves the camera. With no connection
     * it shows the no-connection alert, and it does nothing if no home city is set.
     */
    private void locatedToHomeRegion() {
        if (checkForValidConnection(true)) {
            if (AppInstanceData.myUserInfo != null && CommonFunctions.checkForNonEmptyAndNonNullString(AppInstanceData.myUserInfo.getHomeCity())) {

                Intent getNameIntent = new Intent(this, GetDataFromExternalServices.GetLocationForNameIntentService.class);
                getNameIntent.putExtra("LOCATION_NAME", AppInstanceData.myUserInfo.getHomeCity());
                getNameIntent.putExtra("CALLING_ENTITY", TAG);
                startService(getNameIntent);

            }
        }
    }

    /**
     * Clears the busy flag and the progress bar every time, but stops location updates only when
     * they are actually running.
     */
    public void stopUpdatingLocation() {
        isBusyGettingSearchNameForLocation = false;
        if (locationServices != null && locationServices.checkIfLocationEnabled(this) && locationServices.checkIfLocationManagerIsUpdating()) {
            locationServices.toggleLocationUpdates(false, 50);
        }
        pbBusyIndicator.setVisibility(View.INVISIBLE);
    }

    private void goToNextStep() {
        stopUpdatingLocation();
    }

    /**
     * Toggles the search panel. On first use the fragment is created and added over the map and
     * then shown, since a new fragment is not hidden; later calls flip it between shown and
     * hidden.
     */
    private void didPressSearchButton() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        boolean isFirstTimeOpen = (searchLocationFragment == null);
        if (isFirstTimeOpen) {
            searchLocationFragment = new SelectPinLocationSearchFragment();
            transaction.add(R.id.mapView, searchLocationFragment);
        }
        // Animations apply to operations added after this call, so the show and hide slide while
        // the first add does not.
        transaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top);

        if (searchLocationFragment.isHidden() || isFirstTimeOpen) {
            transaction.show(searchLocationFragment);

        } else {
            transaction.hide(searchLocationFragment);

        }
        transaction.commit();

    }

    /**
     * Callback from the search fragment: removes it with the slide animation; the field keeps its
     * reference.
     */
    @Override
    public void dismissCatchDetailsOptionsFragment() {
        if (searchLocationFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top);
            transaction.remove(searchLocationFragment);
            transaction.commit();
        }
    }



    private float getZoomLevel(double distance) {
        return (float) (16 - Math.log(distance / 500) / Math.log(2));
    }


    /**
     * Shows the progress bar until the map object arrives, then applies the custom style file or
     * the default streets style before moving to the home city.
     */
    private void initializeMap() {
        pbBusyIndicator.setVisibility(View.VISIBLE);

        mapView.getMapAsync(mapboxMap -> {
            this.mapboxMap = mapboxMap;

            if (AppInstanceData.isUsingNavicoMaps) {
                this.mapboxMap.setStyle(new Style.Builder().fromUrl(AppInstanceData.navicoStyleFilePath));
            } else {
                this.mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11");
            }
            pbBusyIndicator.setVisibility(View.INVISIBLE);
            locatedToHomeRegion();
        });
    }

    /**
     * Returns true when an alert was removed, so callers can tell whether anything was on screen.
     */
    private boolean dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
            return true;
        } else
            return false;
    }


    /**
     * Centres the map on the point at zoom 9; does nothing before the map is ready.
     */
    private void animateCamera(double latitude, double longitude) {
        if (mapboxMap != null) {

            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude)) // Sets the new camera position
                    .zoom(9) // Sets the zoom
                    .build(); // Creates a CameraPosition from the builder

            mapboxMap.animateCamera(CameraUpdateFactory
                    .newCameraPosition(position));
        }
    }


    @Override
    public void updateUiParameters(String param, boolean userIsInteracting) {

    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Offline Maps Screen");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // The receiver is registered here and unregistered in onPause, so broadcasts are handled
        // only while the activity is resumed.
        registerReceiver();
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        // Posting the runnable fetches a token at once and then every five minutes; onPause
        // removes it.
        if (AppInstanceData.isUsingNavicoMaps) handler.post(refreshTokenRunnable);
        // Relisted on each resume so both the name check and the unfinished-download alert see the
        // current regions.
        getUpdatedListOfflineRegions();

    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        unregisterReceiver();
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;
        if (AppInstanceData.isUsingNavicoMaps) handler.removeCallbacks(refreshTokenRunnable);
        // A lookup in flight is abandoned on pause, so its busy state and indicator are reset.
        isBusyGettingSearchNameForLocation = false;
        pbBusyIndicator.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        didPressBackButton();
    }

    /**
     * When the search panel is visible, the first back press only removes it and drops the
     * reference. Otherwise location updates stop and the activity closes with no exit animation.
     */
    private void didPressBackButton() {
        if (searchLocationFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top);
            if (!searchLocationFragment.isHidden()) {
                transaction.remove(searchLocationFragment);
                transaction.commit();
                searchLocationFragment = null;
                return;
            }
        }
        stopUpdatingLocation();
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Handles the switch cases first and then checks the notification, token and style actions in
     * separate tests. Handlers that belong to a request made by this screen compare CALLING_ENTITY
     * with TAG. Most handlers replace the current floating alert with a new one when they need to
     * show a message.
     */
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
        switch (broadcastAction) {

            case "LOCATION_FOR_NAME_PARAMETER_ERROR":
            case "SEARCH_LOCATION_FOR_NAME_PARAMETER_ERROR": {
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.rlOfflineMapsRoot, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.could_not_get_a_valid_location_for_that_name), OfflineMapsActivity.this, TAG);
                break;
            }
            case "LOCATION_FOR_NAME_FOUND": {
                if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                    if (intent.hasExtra("error") && intent.getStringExtra("error").equals("GetNameForLocationIntentService")) {
                        dismissAlertFloatingFragment();
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.rlOfflineMapsRoot, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.could_not_get_a_valid_location_for_that_name), OfflineMapsActivity.this, TAG);
                    } else {

                        // Coordinates come as float extras and are widened to double; a missing
                        // extra reads as 0.
                        double latitude = intent.getFloatExtra("LOCATION_FOR_NAME_LAT", 0);
                        double longitude = intent.getFloatExtra("LOCATION_FOR_NAME_LON", 0);

                        animateCamera(latitude, longitude);
                    }
                }
                break;
            }
            case "SEARCH_LOCATION_FOR_NAME_FOUND": {

                double latitude;
                double longitude;

                // An error extra with any other value falls through, so the coordinates are still
                // read and the camera moves.
                if (intent.hasExtra("error")) {
                    if (intent.getStringExtra("error").equals("GetNameForLocationIntentService")) {
                        dismissAlertFloatingFragment();
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.rlOfflineMapsRoot, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.could_not_get_a_valid_location_for_that_name), OfflineMapsActivity.this, TAG);
                        break;
                    }
                } else if (intent.hasExtra("DISMISS_SEARCH_ON_MAP_FRAGMENT")) {
                    dismissSearchLocationFragment();
                    break;
                }
                latitude = intent.getFloatExtra("SEARCH_LOCATION_LAT", 0);
                longitude = intent.getFloatExtra("SEARCH_LOCATION_LON", 0);

                animateCamera(latitude, longitude);

                // A search result ends any current-location lookup that is still running.
                stopUpdatingLocation();
                break;
            }
            case "LOCATION_SERVICES": {
                isBusyGettingSearchNameForLocation = false;
                pbBusyIndicator.setVisibility(View.INVISIBLE);

                // Only results for the current-location request are handled; lat and lon arrive as
                // strings and are parsed to doubles.
                if (intent.getStringExtra("mapType").equals("MY_CURRENT_LOCATION")) {
                    if (intent.getStringExtra("RESULT").equals("LOCATION_UPDATE_TIMEOUT")) {
                        dismissAlertFloatingFragment();
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.rlOfflineMapsRoot, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.the_gps_timed_out_while_searching_for_you), OfflineMapsActivity.this, TAG);
                    } else if (intent.getStringExtra("RESULT").equals("LOCATION_UPDATE")) {
                        double latitude = Double.parseDouble(intent.getStringExtra("lat"));
                        double longitude = Double.parseDouble(intent.getStringExtra("lon"));

                        animateCamera(latitude, longitude);
                    }
                }
                break;
            }
            case "NAME_FOR_LOCATION_FOUND": {
                isBusyGettingSearchNameForLocation = false;
                pbBusyIndicator.setVisibility(View.INVISIBLE);
                if (!intent.hasExtra("error"))
                    locationName = intent.getStringExtra("LOCATION_NAME");

                goToNextStep();

                break;
            }
            case "ALERT_FRAGMENT_RESULT": {
                if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                    String result = intent.getStringExtra("RESULT");
                    if (result.equals("OK")) {
                        dismissAlertFloatingFragment();
                    }
                    // YES can only come from the cellular yes/no alert, which is the only yes/no
                    // alert this class creates, so it goes on to the name dialog.
                    if (result.equals("YES")) {
                        showRegionNameDialog();
                        dismissAlertFloatingFragment();
                    } else if (result.equals("NO")) {
                        dismissAlertFloatingFragment();
                    } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                        dismissAlertFloatingFragment();
                    }
                }
                break;
            }
        }
        // Any existing alert is replaced; the new one is shown only when the intent has extras to
        // read the message from.
        if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            dismissAlertFloatingFragment();
            Bundle bundle = intent.getExtras();
            if (bundle != null)
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.rlOfflineMapsRoot, 50, getResources().getString(R.string.new_notification), bundle.getString("message"), OfflineMapsActivity.this, TAG);
        }

        if (broadcastAction.equals("REQUEST_NEW_ACCESS_TOKEN")) {
            if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                if (intent.hasExtra("error")) { //an error occurred
                    if (intent.getStringExtra("error").equals("RequestNewAccessTokenIntentService")) {
                        Timber.d("Refresh Token Failed");
                        didErrorWhileGettingNewNavicoAccessToken();
                    }
                } else if (intent.hasExtra("accessToken")) { // an access code was retrieved
                    String authorizationCode = intent.getStringExtra("accessToken");
                    Timber.d("Refresh Token Successfully");
                    didGetNewNavicoAccessToken(authorizationCode);

                }
            }
        } else if (broadcastAction.equals("UPDATED_STYLE_JSON")) {
            // Reloads the style from the style file path after the file is updated; ignored until
            // the map exists.
            if (null != mapboxMap)
                mapboxMap.setStyle(new Style.Builder().fromUrl(AppInstanceData.navicoStyleFilePath));
        }

    }


    /**
     * Writes the new token to the file through NavicoTokenHelper; the style reload follows later
     * through the UPDATED_STYLE_JSON broadcast.
     */
    private void didGetNewNavicoAccessToken(String navicoMapToken) {
        NavicoTokenHelper.updateAccessTokenInFile(this, navicoMapToken);
    }

    private void didErrorWhileGettingNewNavicoAccessToken() {
        String message = getString(R.string.could_not_get_map_authorization_so_tiles_may_not_load_the_app_will_attempt_to_find_tiles_cached_in_memory);
        NewCommonFunctions.showCenterToast(this, message, Toast.LENGTH_LONG);
    }

    /**
     * Clears the keyboard and has the fragment remove itself, then drops the reference so the next
     * search press builds a new panel.
     */
    private void dismissSearchLocationFragment() {
        if (searchLocationFragment != null) {
            searchLocationFragment.dismissKeyboard();
            searchLocationFragment.removeSearchingFragment();
            searchLocationFragment = null;
        }
    }

    /**
     * A new receiver is created on each registration and replaces the field, so each onPause
     * unregisters the receiver from the matching onResume.
     */
    protected void registerReceiver() {
        final IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastAction = intent.getStringExtra("broadcastAction");
                if (broadcastAction != null) {
                    performBroadcastAction(context, intent, broadcastAction);
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    protected void unregisterReceiver() {
        unregisterReceiver(mReceiver);
    }

    /**
     * Returns whether any connection exists, showing the no-connection alert on failure only when
     * asked to.
     */
    private boolean checkForValidConnection(boolean showAlertIfNoConnection) {
        if (!IOUtils.checkConnectivity(this)) {
            if (showAlertIfNoConnection)
                displayNoConnectionAlert();
            return false;
        } else
            return true;
    }

    /**
     * The positive button opens the system location settings and the negative one only closes the
     * dialog.
     */
    private void showYesCancelMessage(String message) {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.text_cancel), dialogClickListener).show();
    }

    /**
     * Removes any existing alert first so that only one floating alert is shown at a time.
     */
    private void displayNoConnectionAlert() {
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.rlOfflineMapsRoot, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), OfflineMapsActivity.this, TAG);
    }

}
