/*
 * Guides the user on a map from where they stand to a saved path location passed in the launching
 * intent. onCreate reads both locations from the extras, fills the labels with the target
 * coordinates, the starting distance and zero speed, and then asks for the map asynchronously;
 * once the map is ready it places two markers and a red line between them. Each my-location fix
 * recomputes magnetic declination, distance and speed, and moves the current marker and the line's
 * first point. Rotation-vector events, registered in onResume and unregistered in onPause, turn
 * the camera bearing. Leaving through back returns the latest distance to the caller.
 */
package com.velnevel.fishhunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class NavigationActivity extends FragmentActivity implements SensorEventListener {

    private final String TAG = this.getClass().getSimpleName();

    private GoogleMap mMap;
    private Marker currentLocationMarker;
    private Polyline pathPolyline;
    /**
     * Holds two points once the map is ready: index 0 is the user's position and index 1 is the
     * destination. Only index 0 is ever replaced, so the line stays a single segment from the user
     * to the target.
     */
    private List<LatLng> pathPointsList;

    private SensorManager mSensorManager;
    private Sensor mRotateVectorSensor;
    /**
     * Nine floats hold the 3x3 form that getRotationMatrixFromVector fills on every sensor event
     * before getOrientation reads it.
     */
    private float[] mRotationMatrix;
    /**
     * This is the raw azimuth before declination is added, in the -180 to 180 range that
     * getOrientation gives, so the change threshold compares sensor readings rather than camera
     * bearings.
     */
    private double angle; // last azimuth in degrees
    /**
     * Degrees that true north differs from magnetic north at the latest fix; it stays 0 until the
     * first location update, so bearings computed before then are magnetic.
     */
    private float mDeclination;

    /**
     * Locations received via the intent extras
     */
    private Location currentLocation;
    private Location lastPathLocation;

    private TextView titleTextView;

    private BroadcastReceiver mReceiver;

    // User Interface
    private RelativeLayout backButtonRelativeLayout;
    private ImageView backButtonImageView;

    private TextView navigationActivityLastLocationTextView;
    private TextView navigationActivityDistanceAwayTextView;
    private TextView navigationActivitySpeedTextView;


    /**
     * Meters to the destination, first taken from the two intent locations and then replaced on
     * every location fix; onBackPressed sends it back as the result.
     */
    private float distanceAway;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        initObjects();

        // Must run before createControlReference, which reads both locations;
        // createControlReference must in turn finish before the map callback, because location
        // fixes write into its text views.
        decodeExtras();

        createControlReference();

        setUpMapIfNeeded();
    }

    private void initObjects() {
        pathPointsList = new ArrayList<>();

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mRotateVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        mRotationMatrix = new float[9];
    }

    private void decodeExtras() {
        // Get intent from extras
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // If either key is missing, its field stays null and later dereferences fail, so callers
        // must supply both CURRENT_LOCATION and LAST_PATH_LOCATION.
        if (bundle != null) {
            if (bundle.containsKey("CURRENT_LOCATION")) {
                currentLocation = bundle.getParcelable("CURRENT_LOCATION");
            }

            if (bundle.containsKey("LAST_PATH_LOCATION")) {
                lastPathLocation = bundle.getParcelable("LAST_PATH_LOCATION");
            }
        }
    }

    private void createControlReference() {
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.navigate_to_this_location);

        // Setup back button
        backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backButtonRelativeLayout);
        backButtonRelativeLayout.setVisibility(View.VISIBLE);
        backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
        backButtonImageView.setOnTouchListener(
                new TintImageViewOnTouchListener() {
                    @Override
                    public boolean onSuccessfulClick() {
                        // The on-screen back button goes through the same result-returning path as
                        // the system back key.
                        onBackPressed();
                        return false;
                    }
                }
        );

        navigationActivityLastLocationTextView = (TextView) findViewById(R.id.navigationActivityLastLocationTextView);
        navigationActivityLastLocationTextView.setText(NewCommonFunctions.roundingDouble(lastPathLocation.getLatitude(), 4) + " , " + NewCommonFunctions.roundingDouble(lastPathLocation.getLongitude(), 4));

        navigationActivityDistanceAwayTextView = (TextView) findViewById(R.id.navigationActivityDistanceAwayTextView);
        float distance = currentLocation.distanceTo(lastPathLocation);
        distanceAway = distance;
        // Above 1000 m the value is shown in kilometers, for example 2345.6 m becomes 2.3456
        // passed to roundingDouble with 2 places and labelled KM. At 1000 m or less the raw float
        // is shown here without rounding, unlike updateScreenValue, which rounds to 2 places.
        if (distance > 1000) {
            navigationActivityDistanceAwayTextView.setText(NewCommonFunctions.roundingDouble(distance / 1000, 2) + " KM");
        } else {
            navigationActivityDistanceAwayTextView.setText(distance + " M");
        }

        navigationActivitySpeedTextView = (TextView) findViewById(R.id.navigationActivitySpeedTextView);
        navigationActivitySpeedTextView.setText("0 kph");
    }

    private void setUpMapIfNeeded() {
        // The map is requested only while mMap is unset; the callback assigns it later, so other
        // code must still check for null until then.
        if (mMap == null) {
            try {
                SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.navigationActivityMapsFragment);
                fm.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        mMap = googleMap;

                        // Without location permission this throws SecurityException; it is caught
                        // so the markers, line and camera are still set up, but the my-location
                        // layer that feeds the change listener stays off.
                        try {
                            mMap.setMyLocationEnabled(true);
                        } catch (SecurityException securityException) {
                            securityException.printStackTrace();
                        }
                        mMap.getUiSettings().setCompassEnabled(true);
                        mMap.getUiSettings().setZoomControlsEnabled(false);

                        // On each fix the declination is computed for that latitude, longitude,
                        // altitude and the current time, and then the labels, marker and line are
                        // refreshed.
                        mMap.setOnMyLocationChangeListener(myLocation -> {
                            GeomagneticField field = new GeomagneticField((float) myLocation.getLatitude(),
                                    (float) myLocation.getLongitude(), (float) myLocation.getAltitude(),
                                    System.currentTimeMillis());

                            mDeclination = field.getDeclination();
                            updateScreenValue(myLocation);
                        });

                        // The destination marker is not kept in a field because it never moves.
                        MarkerOptions lastLocationMarker = new MarkerOptions()
                                .position(new LatLng(lastPathLocation.getLatitude(), lastPathLocation.getLongitude()))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_type_catch_17x22_v2));
                        mMap.addMarker(lastLocationMarker);

                        // Map current location marker
                        MarkerOptions currentLocationMarkerOptions = new MarkerOptions()
                                .position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_type_other_17x22_v2));
                        currentLocationMarker = mMap.addMarker(currentLocationMarkerOptions);

                        // Add Poly Line
                        pathPointsList.add(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                        pathPointsList.add(new LatLng(lastPathLocation.getLatitude(), lastPathLocation.getLongitude()));

                        pathPolyline = mMap.addPolyline(new PolylineOptions()
                                .addAll(pathPointsList)
                                .width(5)
                                .color(Color.RED));

                        // Add Camera Update
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 10); // 10 is the zoom level
                        mMap.moveCamera(cameraUpdate);
                    }
                });
            } catch (SecurityException securityException) {
                securityException.printStackTrace();
            }
        }
    }

    /**
     * This runs only from the my-location listener, which is installed after currentLocationMarker
     * and pathPolyline are created, so both are non-null here.
     */
    private void updateScreenValue(Location myLocation) {
        LatLng lastKnownLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

        Timber.d("My Location: %s", lastKnownLatLng.toString());

        // Update speed
        float currentSpeed = myLocation.getSpeed();
        Timber.d("Speed: %s", currentSpeed);

        // Update distance away
        distanceAway = myLocation.distanceTo(lastPathLocation);
        Timber.d("Distance: %s", distanceAway);

        // For example, 850.25 m shows as meters rounded to 2 places, while 1500 m becomes 1.5
        // passed with 2 places and labelled KM.
        if (distanceAway > 1000) {
            navigationActivityDistanceAwayTextView.setText(NewCommonFunctions.roundingDouble(distanceAway / 1000, 2) + " KM");
        } else {
            navigationActivityDistanceAwayTextView.setText(NewCommonFunctions.roundingDouble(distanceAway, 2) + " M");
        }

        // getSpeed() is in m/s; convert to km/h for display
        navigationActivitySpeedTextView.setText(NewCommonFunctions.roundingDouble(currentSpeed * 3.6f, 2) + " kph");

        // Update map marker and path points list
        currentLocationMarker.setPosition(lastKnownLatLng);

        // The Polyline does not observe the list, so after index 0 is replaced the whole list is
        // pushed to it again with setPoints.
        pathPointsList.set(0, lastKnownLatLng);

        pathPolyline.setPoints(pathPointsList);
    }

    /**
     * Builds from the current camera position so that target, zoom and tilt are kept and only the
     * bearing changes. The null check matters because sensor events can arrive before the
     * asynchronous map callback has run.
     */
    private void updateCamera(float bearing) {
        if (mMap != null) {
            CameraPosition oldPos = mMap.getCameraPosition();

            CameraPosition pos = CameraPosition.builder(oldPos).bearing(bearing).build();

            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves shared app data and clears the foreground flag; unregistering stops sensor
        // callbacks and camera turning while the screen is not visible.
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;

        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A sampling value of 1 matches SensorManager.SENSOR_DELAY_GAME.
        mSensorManager.registerListener(this, mRotateVectorSensor, 1);

        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Google Analytics
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Navigation Screen");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * overriding onBackPressed to update parent activity
     */
    @Override
    public void onBackPressed() {
        Intent resultIntent = getIntent();
        // distanceAway starts at the initial distance and is then updated by location updates.
        // The launching intent is reused, so its original extras are returned as well.
        resultIntent.putExtra("DISTANCE_AWAY", distanceAway);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Sensor
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // The rotation vector is the only sensor registered, so this check only guards against
        // other event types.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Convert the rotation-vector to a 3x3 matrix
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            float[] orientationValues = new float[3];
            SensorManager.getOrientation(mRotationMatrix, orientationValues);

            // The camera turns only when the raw azimuth has moved more than 0.8 degrees since the
            // previous event. angle is updated on every event, so going from 10.0 to 10.5 is
            // skipped, and steady drift of under 0.8 per event never turns the camera. On the
            // first event angle is 0.
            if (Math.abs(Math.toDegrees(orientationValues[0]) - angle) > 0.8) {
                // Adding declination turns the magnetic azimuth into a true bearing; for example,
                // azimuth -170 with declination 5 gives -165.
                float bearing = (float) Math.toDegrees(orientationValues[0]) + mDeclination;
                Log.d("ABC", "bearing: " + bearing);

                float normalizeBearing = normalizeDegree(bearing);
                Log.d("ABC", "normalize bearing: " + normalizeBearing);

                updateCamera(normalizeBearing);
            }

            angle = Math.toDegrees(orientationValues[0]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not in use
    }

    /**
     * Values from 0 to 180 pass through unchanged and every other value has 360 added; for
     * example, -165 becomes 195.
     */
    private float normalizeDegree(float value) {
        if (value >= 0.0f && value <= 180.0f) {
            return value;
        } else {
            return 360 + value;
        }
    }
}
