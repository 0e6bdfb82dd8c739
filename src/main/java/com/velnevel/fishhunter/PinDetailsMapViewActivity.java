/*
 * Shows one location as a pin on a satellite map, and lets the user either go back or, for catch
 * locations, ask the calling screen to add that location to their own map. onCreate reads the
 * launch extras into catchPosition, zoomLevel, locationName and isForBottomMapping before it sets
 * up the map and the header controls. The map callback runs later and reads those same fields, so
 * decoding has to come first. Bottom-mapping extras change the pin artwork, hide the add button
 * and change the screen name sent to analytics in onStart.
 */
package com.velnevel.fishhunter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class PinDetailsMapViewActivity extends FragmentActivity {

    //LOG TAG
    private final String TAG = getClass().getSimpleName();

    private TextView titleTextView;
    private RelativeLayout backButtonRelativeLayout;
    private ImageView backButtonImageView;

    /**
     * Where the pin is placed and the camera is centered. It stays null when neither position
     * extra is supplied, and then no pin is drawn.
     */
    private LatLng catchPosition;
    /**
     * Set only when a BOTTOM_MAPPING_POSITION extra is present. It selects the pin image, hides
     * the add button and picks the analytics screen name.
     */
    private boolean isForBottomMapping;
    /**
     * Used as the header title. It starts empty, so the header is blank when neither name extra is
     * sent.
     */
    private String locationName = "";
    /**
     * Stays 0 when no zoom extra is passed, which gives the widest map view.
     */
    private float zoomLevel;
    /**
     * Null until the map fragment delivers the map. initializeMap checks it so the map is not
     * requested again once it is ready.
     */
    private GoogleMap mMap;
    private RelativeLayout addCatchLocationToMyMapRelativeLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_details_mapview);

        decodeExtras();
        initializeMap();
        createControlReferences();
    }

    /**
     * The keys are checked in this order, so when a bundle carries both catch and bottom-mapping
     * values, the bottom-mapping position, date-time and zoom overwrite the catch ones.
     */
    private void decodeExtras () {
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null) {

            //the catch or pin position shown as pin on map
            if (bundle.containsKey("CATCH_POSITION")) {
                catchPosition = bundle.getParcelable("CATCH_POSITION");
                Log.d(TAG, "After "+ catchPosition.toString());
            }

            //the zoom level of the map
            if (bundle.containsKey("ZOOM_LEVEL")) {
                zoomLevel = bundle.getFloat("ZOOM_LEVEL");
            }

            //the catch or pin location's name
            if (bundle.containsKey("LOCATION_NAME")) {
                locationName = bundle.getString("LOCATION_NAME");
            }

            //the bottom mapping position shown as pin on map
            if (bundle.containsKey("BOTTOM_MAPPING_POSITION")) {
                catchPosition = bundle.getParcelable("BOTTOM_MAPPING_POSITION");
                isForBottomMapping = true;
            }

            //the date time of the bottom mapping
            if (bundle.containsKey("BOTTOM_MAPPING_DATE_TIME")) {
                // The bottom-mapping date-time string replaces the location name, so it becomes
                // the header title.
                locationName = bundle.getString("BOTTOM_MAPPING_DATE_TIME");
            }


            //the zoom level of the map
            if (bundle.containsKey("BOTTOM_MAPPING_ZOOM_LEVEL")) {
                zoomLevel = bundle.getFloat("BOTTOM_MAPPING_ZOOM_LEVEL");
            }
        }
    }

    private void createControlReferences() {
        // Instantiate the view
        titleTextView = findViewById(R.id.headerTextView);
        titleTextView.setText(locationName);

        backButtonRelativeLayout = findViewById(R.id.backButtonRelativeLayout);
        backButtonRelativeLayout.setVisibility(View.VISIBLE);

        backButtonImageView = findViewById(R.id.backButtonImageView);
        // The touch goes through TintImageViewOnTouchListener, which calls onSuccessfulClick; this
        // returns false after going back.
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();

                return false;
            }
        });

        addCatchLocationToMyMapRelativeLayout = findViewById(R.id.addCatchLocationToMyMapRelativeLayout);
        // Bottom-mapping screens have nothing to add to the user's map, so the button is removed
        // from the layout instead of being given a listener.
        if (isForBottomMapping) {
            addCatchLocationToMyMapRelativeLayout.setVisibility(View.GONE);
        } else {
            addCatchLocationToMyMapRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    didPressAddCatchLocationToMyMap();
                }
            });
        }

        initializeMap();
    }

    // This function is run when the user touches the add my current selected catch location to my map relative layout.
    private void didPressAddCatchLocationToMyMap() {
        // Finishes with RESULT_OK and an ADD_CATCH_LOCATION_TO_MY_MAP extra so that a caller that
        // started this screen for a result can do the adding itself.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        intent.putExtra("ADD_CATCH_LOCATION_TO_MY_MAP", true);
        finish();
    }
    
    private void initializeMap() {
        // Once onMapReady has stored the map, this call does nothing. The fragment lookup and the
        // async request are wrapped so that any exception is only printed.
        if (mMap == null) {
            try {
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.catchDetailsFragmentLargeMapFragment);
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        mMap = googleMap;
                        mMap.getUiSettings().setCompassEnabled(true);
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        // A position of (0,0) is treated as no location, so the map is shown
                        // without a pin or a camera move.
                        if ((catchPosition!=null) &&!catchPosition.equals(new LatLng(0.0, 0.0))) {
                            Bitmap profilePinBitmap;
                            if (isForBottomMapping) {
                                Bitmap bottomMappingPinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.viewmenu_bottommapping_red);
                                // Integer division scales the bottom-mapping pin to a quarter of
                                // its decoded size, so 120x160 pixels becomes 30x40. The catch pin
                                // below is halved instead, so 42x80 becomes 21x40.
                                profilePinBitmap = Bitmap.createScaledBitmap(bottomMappingPinBitmap, bottomMappingPinBitmap.getWidth() / 4, bottomMappingPinBitmap.getHeight() / 4, false);
                            } else {
                                Bitmap profilePinBitmapSmall = BitmapFactory.decodeResource(getResources(), R.drawable.catch_pin_details_map_annotation_21x40);
                                profilePinBitmap = Bitmap.createScaledBitmap(profilePinBitmapSmall, profilePinBitmapSmall.getWidth() / 2, profilePinBitmapSmall.getHeight() / 2, false);
                            }
                            // The camera jumps straight to the pin at the passed zoom, with no
                            // animation.
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(catchPosition,zoomLevel));
                            mMap.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromBitmap(profilePinBitmap))
                                    .position(catchPosition));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // This function is run when the user touches the back button relative layout.
    private void didPressBackButton() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onStart() {
        super.onStart();
        
        // The screen name reported to analytics depends on which kind of location was opened.
        if(isForBottomMapping) {
            NewCommonFunctions.sendGoogleAnalyticsData(this, "Bottom Mapping Location Screen");
        } else {
            NewCommonFunctions.sendGoogleAnalyticsData(this, "Catch Pin Details Map Screen");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

}
