/*
 * Wraps Android's LocationManager to get position fixes from the GPS provider and, when it is
 * enabled and the device has connectivity, the network provider, and reports results to the app
 * through package-restricted broadcasts and static fields of AppInstanceData. Callers set the mode
 * with setIsKeepUpdatingLocation, then start or stop listening with toggleLocationUpdates. Both
 * listeners pass every fix to processLocationChanged, which accepts a fix only when its accuracy
 * radius is within distanceResolution. Without continuous mode, listening ends after the first
 * accepted fix. In continuous mode, an accepted fix also starts a 3-second timer whose task falls
 * back to the providers' last known locations whenever no fix was accepted since the previous
 * tick. checkIfLocationEnabled can prompt the user to open the system location settings.
 */
package com.velnevel.fishhunter.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.IOUtils;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class LocationServices{

    private Context mContext;
    private String mapType;
    private LocationManager locationManager = null;

    /**
     * Minimum interval passed to requestLocationUpdates in continuous mode; one-shot mode passes 0
     * instead.
     */
    private static final int MIN_TIME_BETWEEN_UPDATE = 3000; //3 seconds
    /**
     * Minimum movement in meters between continuous-mode updates; passed to
     * requestLocationUpdates, which takes a float.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 20; //20 meters
    /**
     * Delay before the first GetLastLocation run and the period between later runs.
     */
    private static final int TIMER_INTERVAL = 3000; //3 seconds

    /**
     * Set true once toggleLocationUpdates has registered listeners and false by
     * removeLocationUpdates; read through checkIfLocationManagerIsUpdating.
     */
    boolean isUpdating = false;

    /**
     * A fix arriving more than this many seconds after the start, with none yet accepted, triggers
     * the timeout branch of processLocationChanged.
     */
    private final int LOCATION_UPDATE_TIMEOUT_IN_SECONDS = 60;


    private LocationListener gpsLocationListener;
    private LocationListener networkLocationListener;

    /**
     * Start time of the current request, in the same milliseconds as
     * CommonFunctions.getUnixTimestamp, because the timeout compares it against seconds times
     * 1000.
     */
    private long lastUpdateTimestamp = 0l;
    /**
     * Largest accepted accuracy radius in meters, replaced by toggleLocationUpdates on each start;
     * with 300, a fix of 250 m accuracy is accepted and one of 350 m is not.
     */
    private float distanceResolution = 300f; //meters
    /**
     * Chooses the throttled update request, keeps listeners registered after an accepted fix, and
     * lets the fallback timer start; must be set before toggleLocationUpdates.
     */
    private boolean isKeepUpdatingLocation = false;
    /**
     * Reset to false on each start; once true, the timeout branch no longer applies to the current
     * request.
     */
    private boolean didGetFirstLocation = false;
    /**
     * Set on each accepted fix and cleared by the timer task, so the task knows whether a live fix
     * arrived since its last tick.
     */
    private boolean didGetValidLocation = false;
    /**
     * Only used to look up a last known location for the log during setup.
     */
    private String provider;
    /**
     * At most one timer exists at a time; null while no fallback polling runs.
     */
    private Timer timer;
    private Location lastValidLocation;

    /**
     * Sets up the manager and listeners but does not request updates; that happens in
     * toggleLocationUpdates.
     */
    public LocationServices(Context context, String _mapType){
        mContext = context;
        mapType = _mapType;
        setupLocationManager();
    }
    /**
     * Read by toggleLocationUpdates when it registers listeners and by processLocationChanged on
     * each fix, so a change also affects the current request.
     */
    public void setIsKeepUpdatingLocation(boolean _isKeepUpdating){
        isKeepUpdatingLocation = _isKeepUpdating;
    }
    /**
     * Creates two listeners with identical behaviour, one per provider, so each can be registered
     * and removed on its own.
     */
    private void setupLocationManager(){


        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        // Enabling or disabling a provider only shows a toast; it does not start or stop any
        // requests.
        gpsLocationListener = new LocationListener() {
            @Override
            public void onProviderEnabled(String provider) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.enabled_new_provider)+" "+provider, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onProviderDisabled(String provider) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.disabled_provider)+" "+provider, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onLocationChanged(Location location) {
                processLocationChanged(location);

            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
        };
        networkLocationListener = new LocationListener() {
            @Override
            public void onProviderEnabled(String provider) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.enabled_new_provider)+" "+provider, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onProviderDisabled(String provider) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.disabled_provider)+" "+provider, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onLocationChanged(Location location) {
                processLocationChanged(location);
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
        };


        // The best provider requiring bearing and speed is chosen only so that its last known
        // location can be logged; update requests use the GPS and network providers directly.
        Criteria criteria = new Criteria();
        criteria.setBearingRequired(true);
        criteria.setSpeedRequired(true);

        provider = locationManager.getBestProvider(criteria, false);

        Location location = (provider==null)?null:locationManager.getLastKnownLocation(provider);


        if (location == null){

            Log.d("Location Services", "Provider not available");

        }
        else{
            Log.d("Location Services", "Provider: " + provider + " has been selected.");

        }

    }


    /**
     * Each fix is first broadcast with its accuracy and stored as the local position, whether or
     * not it is accurate enough, and then goes to one of three branches: no start time recorded
     * yet, timeout with no accepted fix, or normal acceptance.
     */
    private void processLocationChanged(Location location){

        //lat, lon, accuracy
        float lat = (float) location.getLatitude();
        float lon = (float) location.getLongitude();
        float accuracy = location.getAccuracy();

        Timber.d("lat:"+lat + " lon:"+lon + " acc: " + accuracy +  " provider: " + location.getProvider());

        // Every broadcast here uses the same action and broadcastAction extra, with the RESULT
        // extra naming the event, mapType identifying the requester, and the package restricted to
        // this app.
        Intent localIntent = new Intent("com.velnevel.fishhunter.broadcast")
                .putExtra("broadcastAction", "LOCATION_SERVICES");
        localIntent.putExtra("RESULT", "LOCATION_UPDATE_ACCURACY");
        localIntent.putExtra("mapType", mapType);
        localIntent.putExtra("ACCURACY", String.valueOf(accuracy));
        localIntent.setPackage(mContext.getPackageName());

        mContext.sendBroadcast(localIntent);

        // Sets the local position from every fix, while sonarLat and sonarLon below change only
        // for accepted fixes.
        AppInstanceData.lastTimestampForLocationService = CommonFunctions.getUnixTimestampInSeconds();
        AppInstanceData.localLatitude = lat;
        AppInstanceData.localLongtitude = lon;


        // This branch runs only while lastUpdateTimestamp still holds 0, since
        // toggleLocationUpdates overwrites it after registering the listeners; it records a start
        // time and accepts the fix if it is accurate enough.
        if (lastUpdateTimestamp == 0l){
            lastUpdateTimestamp = (long) CommonFunctions.getUnixTimestamp();

            if (accuracy <= distanceResolution){
                AppInstanceData.sonarLat = lat;
                AppInstanceData.sonarLon = lon;
                AppInstanceData.didJustCheckForCurrentLocation = true;

                Timber.d("GOOD");
                didGetFirstLocation = true;
                didGetValidLocation = true;
                sendResultIntentToCaller(String.valueOf(lat), String.valueOf(lon));

                // In one-shot mode the first accepted fix ends listening.
                if (!isKeepUpdatingLocation){
                    removeLocationUpdates();
                }
            }
        }
        else if ((long) CommonFunctions.getUnixTimestamp() - lastUpdateTimestamp > (LOCATION_UPDATE_TIMEOUT_IN_SECONDS * 1000) && !didGetFirstLocation){
            //stop getting location
            if (accuracy <= distanceResolution){
                // Timeout branch: for example, started at 1,000,000 ms, a fix at 1,061,000 ms is
                // 61,000 ms later, over 60,000, so a 250 m fix is accepted, while a 500 m fix with
                // distanceResolution 300 sends LOCATION_UPDATE_TIMEOUT and stops updates.
                AppInstanceData.sonarLat = lat;
                AppInstanceData.sonarLon = lon;
                AppInstanceData.didJustCheckForCurrentLocation = true;

                Timber.d("GOOD");
                didGetFirstLocation = true;
                didGetValidLocation = true;
                sendResultIntentToCaller(String.valueOf(lat), String.valueOf(lon));

                // In one-shot mode this becomes false here and removeLocationUpdates below also
                // clears it.
                isUpdating = isKeepUpdatingLocation;
            }
            else{
                Timber.d("LOCATION_UPDATE_TIMEOUT without good enough accuracy");
                sendTimeoutIntentToCaller();
            }

            // Updates continue only in continuous mode after an accepted fix; a rejected fix at
            // timeout always stops them.
            if (!isKeepUpdatingLocation || !didGetFirstLocation){
                removeLocationUpdates();
            }
        }
        else{
            // Before the timeout, or after any fix has been accepted, inaccurate fixes are ignored
            // without a broadcast beyond the accuracy one.
            if (accuracy <= distanceResolution){

                AppInstanceData.sonarLat = lat;
                AppInstanceData.sonarLon = lon;
                AppInstanceData.didJustCheckForCurrentLocation = true;

                Timber.d("GOOD");
                didGetFirstLocation = true;
                didGetValidLocation = true;
                sendResultIntentToCaller(String.valueOf(lat), String.valueOf(lon));

                if (!isKeepUpdatingLocation){
                    removeLocationUpdates();
                }

            }
        }
        // Uses the position just stored from this fix, even if it was not accepted.
        AppInstanceData.weatherLocation = new LatLng(AppInstanceData.localLatitude, AppInstanceData.localLongtitude);
        // startTimer does nothing while a timer exists, so repeated fixes don't stack timers.
        if (isKeepUpdatingLocation && didGetFirstLocation){
            startTimer();
        }



    }


    /**
     * Checks only the GPS provider; when it is off, shows a dialog and returns false at once,
     * without waiting for the user's answer.
     */
    public boolean checkIfLocationEnabled(Context context) {

        boolean isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // check if enabled and if not send user to the GPS settings
        if (!isEnabled) {
            showYesCancelMessage(context.getResources().getString(R.string.gps_is_currently_disabled_but_required_for_this_function_would_you_like_to_enable_it_now), context);
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Reports only whether the network provider is enabled, with no dialog.
     */
    public boolean checkIfNetworkEnabled(Context context) {

        boolean isEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return isEnabled;
    }

    /**
     * Yes opens the system location settings without sending a broadcast; Cancel broadcasts
     * GPS_ENABLE with isEnable false.
     */
    private void showYesCancelMessage (String message, final Context context){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        sendGpsResultIntentToCaller(false);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setPositiveButton(context.getResources().getString(R.string.yes), dialogClickListener)
                .setNegativeButton(context.getResources().getString(R.string.text_cancel), dialogClickListener).show();
    }

    /**
     * Starting registers both listeners and resets the request state; a false argument stops
     * everything through removeLocationUpdates. Nothing happens on start if the manager is null.
     */
    public void toggleLocationUpdates(boolean shouldStartUpdating, int distanceResolutionInMeters){

        if (shouldStartUpdating){

            if (locationManager != null){
                try{
                    distanceResolution = distanceResolutionInMeters;

                    // Continuous mode throttles to 3 seconds and 20 meters; one-shot mode passes
                    // 0, 0 to get fixes as often as the providers deliver them.
                    if (isKeepUpdatingLocation){
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_UPDATE, MIN_DISTANCE_CHANGE_FOR_UPDATES, gpsLocationListener);
                        Log.d("Location Services", "requestLocationUpdates From GPS");
                        // The network listener is registered only when that provider is enabled
                        // and the device has connectivity; otherwise only GPS is used.
                        if (checkIfNetworkEnabled(mContext) && IOUtils.checkConnectivity(mContext)){
                            locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, MIN_TIME_BETWEEN_UPDATE, MIN_DISTANCE_CHANGE_FOR_UPDATES, networkLocationListener);
                            Log.d("Location Services", "requestLocationUpdates From Network");
                        }


                    }
                    else{
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
                        Log.d("Location Services", "requestLocationUpdates From GPS");
                        if (checkIfNetworkEnabled(mContext) && IOUtils.checkConnectivity(mContext)){
                            locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
                            Log.d("Location Services", "requestLocationUpdates From Network");
                        }


                    }
                    // Recorded after registration; these three fields are set only when both
                    // requests returned without an exception.
                    lastUpdateTimestamp = (long) CommonFunctions.getUnixTimestamp();
                    didGetFirstLocation = false;
                    isUpdating = true;
                }
                catch (Exception e){
                    // A failed request, for example one rejected for missing permission, is only
                    // logged, so isUpdating stays at its previous value.
                    e.printStackTrace();
                }
            }

        }
        else{
            removeLocationUpdates();
        }
    }

    /**
     * Returns false while there is no manager, whatever isUpdating holds.
     */
    public boolean checkIfLocationManagerIsUpdating(){
        boolean isLocationManagerUpdating = false;
        if (locationManager != null){
            isLocationManagerUpdating = isUpdating;
        }

        return isLocationManagerUpdating;
    }


    /**
     * Clearing the reference lets startTimer create a new timer later, because a cancelled Timer
     * cannot be rescheduled.
     */
    private void stopTimer(){
        if (timer != null){
            timer.cancel();
            timer = null;
            Log.d("Location Services", "STOP LOCATION TIMER");
        }
    }
    private void startTimer(){
        if (timer == null){
            timer = new Timer();
            Log.d("Location Services", "START LOCATION TIMER");
            // GetLastLocation runs on the Timer's own thread, 3 seconds after this call and then
            // every 3 seconds.
            timer.schedule(new GetLastLocation(), TIMER_INTERVAL, TIMER_INTERVAL);
        }

    }
    /**
     * Removes both listeners, including the network one when it was never registered, and always
     * stops the fallback timer, even without a manager.
     */
    private void removeLocationUpdates(){
        if (locationManager != null){
            locationManager.removeUpdates(gpsLocationListener);
            locationManager.removeUpdates(networkLocationListener);
            Log.d("Location Services","removeUpdates");
            isUpdating = false;
        }
        stopTimer();

    }

    /**
     * Sent when a fix arrives after the timeout and is not accurate enough; carries no
     * coordinates.
     */
    private void sendTimeoutIntentToCaller() {
        Intent localIntent = new Intent("com.velnevel.fishhunter.broadcast")
                .putExtra("broadcastAction", "LOCATION_SERVICES");
        localIntent.putExtra("RESULT", "LOCATION_UPDATE_TIMEOUT");
        localIntent.setPackage(mContext.getPackageName());
        localIntent.putExtra("mapType", mapType);



        mContext.sendBroadcast(localIntent);
    }

    /**
     * Coordinates travel as strings made from floats.
     */
    private void sendResultIntentToCaller(String lat, String lon){
        Intent localIntent = new Intent("com.velnevel.fishhunter.broadcast")
                .putExtra("broadcastAction", "LOCATION_SERVICES");
        localIntent.putExtra("RESULT", "LOCATION_UPDATE");
        localIntent.putExtra("mapType", mapType);
        localIntent.putExtra("lat", lat);
        localIntent.putExtra("lon", lon);
        localIntent.setPackage(mContext.getPackageName());

        mContext.sendBroadcast(localIntent);
    }


    /**
     * Only called with false, from the dialog's Cancel button.
     */
    private void sendGpsResultIntentToCaller(boolean isEnable){
        Intent localIntent = new Intent("com.velnevel.fishhunter.broadcast")
                .putExtra("broadcastAction", "LOCATION_SERVICES");
        localIntent.putExtra("RESULT", "GPS_ENABLE");
        localIntent.putExtra("mapType", mapType);
        localIntent.putExtra("isEnable", isEnable);
        localIntent.setPackage(mContext.getPackageName());

        mContext.sendBroadcast(localIntent);
    }



    /**
     * Fallback polling in continuous mode: a tick skips polling when a fix was accepted since the
     * previous tick and only clears the flag, so polling happens on ticks that follow a tick with
     * no accepted fix.
     */
    private class GetLastLocation extends TimerTask {
        @Override
        public void run() {

            if (didGetValidLocation == false) {
                Location gps_bestLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location network_bestLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                // When both providers have a location, the one with the later fix time wins; ties
                // go to the network provider.
                if (gps_bestLocation != null && network_bestLocation != null) {

                    if (gps_bestLocation.getTime() > network_bestLocation.getTime()) {
                        //best location is from GPS
                        if (gps_bestLocation.getAccuracy() <= distanceResolution){
                            AppInstanceData.sonarLat = (float) gps_bestLocation.getLatitude();
                            AppInstanceData.sonarLon = (float) gps_bestLocation.getLongitude();
                        }


                    } else {
                        //best location is from Network
                        if (network_bestLocation.getAccuracy() <= distanceResolution){
                            AppInstanceData.sonarLat = (float) network_bestLocation.getLatitude();
                            AppInstanceData.sonarLon = (float) network_bestLocation.getLongitude();
                        }

                    }


                    // The broadcast is sent even when the chosen location was too inaccurate, in
                    // which case it repeats the previously stored sonar position.
                    sendResultIntentToCaller(String.valueOf(AppInstanceData.sonarLat), String.valueOf(AppInstanceData.sonarLon));

                    Log.d("Location Services", "GPS provider 1: " + gps_bestLocation.getLatitude() + "," + gps_bestLocation.getLongitude() + " --> " + gps_bestLocation.getAccuracy() + " --> " + new SimpleDateFormat("MM/dd/yyyy hh:mm:ss").format(new Date(gps_bestLocation.getTime())));
                    Log.d("Location Services", "Network provider 1: " + network_bestLocation.getLatitude() + "," + network_bestLocation.getLongitude() + " --> " + network_bestLocation.getAccuracy() + " --> " + new SimpleDateFormat("MM/dd/yyyy hh:mm:ss").format(new Date(network_bestLocation.getTime())));
                } else if (gps_bestLocation != null) {

                    // Only GPS has a last known location, so it is used, subject to the accuracy
                    // limit.
                    if (gps_bestLocation.getAccuracy() <= distanceResolution){
                        AppInstanceData.sonarLat = (float) gps_bestLocation.getLatitude();
                        AppInstanceData.sonarLon = (float) gps_bestLocation.getLongitude();
                    }

                    sendResultIntentToCaller(String.valueOf(AppInstanceData.sonarLat), String.valueOf(AppInstanceData.sonarLon));
                    Log.d("Location Services", "GPS provider 1: " + gps_bestLocation.getLatitude() + "," + gps_bestLocation.getLongitude() + " --> " + gps_bestLocation.getAccuracy() + " --> " + new SimpleDateFormat("MM/dd/yyyy hh:mm:ss").format(new Date(gps_bestLocation.getTime())));
                } else if (network_bestLocation != null) {
                    // Like the GPS paths, this network-only path stores the position only when
                    // its accuracy is within distanceResolution.
                    if (network_bestLocation.getAccuracy() <= distanceResolution){
                        AppInstanceData.sonarLat = (float) network_bestLocation.getLatitude();
                        AppInstanceData.sonarLon = (float) network_bestLocation.getLongitude();
                    }

                    sendResultIntentToCaller(String.valueOf(AppInstanceData.sonarLat), String.valueOf(AppInstanceData.sonarLon));
                    Log.d("Location Services", "Network provider 1: " + network_bestLocation.getLatitude() + "," + network_bestLocation.getLongitude() + " --> " + network_bestLocation.getAccuracy() + " --> " + new SimpleDateFormat("MM/dd/yyyy hh:mm:ss").format(new Date(network_bestLocation.getTime())));
                }


            }
            else {
                // A fresh fix arrived since the last tick, so this tick skips polling and re-arms
                // the check for the next one.
                didGetValidLocation = false;
            }

        }
    }// end of class

}// end of location services
