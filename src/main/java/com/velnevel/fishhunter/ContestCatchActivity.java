/*
 * Runs a form where the user records one catch for a photo contest: up to four photos, species,
 * bait, weight, length, a note, sharing and private-location flags, and a location taken from GPS
 * or from a pin dragged on a map. Child screens (picture sources, species/bait picker, keyboard)
 * report back through onActivityResult. Asynchronous events arrive as broadcasts on one action
 * while the activity is resumed: location fixes, place names, numeric entry, dialog answers and
 * upload outcomes. performBroadcastAction routes them by their "broadcastAction" extra.
 * updateScreen redraws the form from the fields. Saving checks the form, then a background task
 * fills a CatchData, caches the images and starts the upload service, and the success broadcast
 * hands the catch back to the caller and finishes.
 */
package com.velnevel.fishhunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.PinCatchInfo;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.fragments.BusyFragment;
import com.velnevel.fishhunter.fragments.DoubleNumericEntryFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.LocationServices;
import com.velnevel.fishhunter.map.PinCatchMarker;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromExternalServices;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.MediaKernel;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

public class ContestCatchActivity extends FragmentActivity {

    /**
     * Used as the CALLING_ENTITY for this screen's dialogs and location-name requests, so
     * broadcasts meant for other screens are ignored. The clear-all dialog uses TAG plus
     * "YES_NO_CLEAR_ALL" so its answers can be told apart from plain alerts.
     */
    public final String TAG = this.getClass().getSimpleName();

    private TextView titleTextView;
    private ImageView doneImageView;
    private RelativeLayout doneRelativeLayout;
    private ImageView locationButtonImageView;
    private RelativeLayout locationButtonRelativeLayout;
    /**
     * Created anew in every onResume and unregistered in every onPause, so broadcasts are only
     * handled while the screen is in the foreground.
     */
    BroadcastReceiver mReceiver;
    private AlertFloatingFragment alertFloatingFragment;

    /**
     * Stays null until the asynchronous map callback in setUpMapIfNeeded runs;
     * addDraggableMarkerToStartLocation and UpdateMap use it without a null check.
     */
    private GoogleMap mMap;
    private RelativeLayout catchMapRelativeLayout, catchMainRelativeLayout;
    /**
     * Created lazily in getMyCurrentLocation with the map type "MY_CURRENT_LOCATION", which is the
     * value the LOCATION_SERVICES broadcast branch checks before taking a fix.
     */
    private LocationServices locationServices;
    /**
     * Null until a GPS fix arrives or a dragged pin is confirmed with Done, and reset to null
     * whenever a new fix is requested; saving is refused while it is null.
     */
    private LatLng currentLocation;
    /**
     * Guards keep a second GPS request or a second place-name lookup from starting while one is
     * pending; both are cleared on pause and when the matching broadcast arrives.
     */
    private boolean isBusyGettingLocation, isBusyGettingNameForLocation;
    /**
     * Holds the single draggable pin shown on the map; it is cleared each time the map is opened,
     * and UpdateMap centers the camera on element 0.
     */
    private ArrayList<PinCatchMarker> pinCatchMarkerArray;
    /**
     * Makes the "you may drag your pin" hint appear only once for the life of this activity
     * instance, however often the map is reopened.
     */
    private boolean isDragAtertDisplayed;

    /**
     * Unix time in seconds when the screen was last paused; onResume compares it with the current
     * time to decide whether the location is stale.
     */
    private double timeOfPausingActivity;

    /**
     * Both hold the file URI handed to the picture dialog; the camera result is read back from
     * savedCameraImageUri, while savedImageUri is overwritten by the URI a library pick returns.
     */
    private Uri savedImageUri, savedCameraImageUri;

    private BusyFragment busyFragment;
    /**
     * The first three codes are passed to the picture-source dialog; the others identify the
     * species, bait and keyboard screens in onActivityResult.
     */
    private final int REQUEST_CODE_PICTURE_LIBRARY=1;
    private final int REQUEST_CODE_CAMERA=2;
    private final int REQUEST_CODE_SONAR_GALLERY=3;
    private final int REQUEST_CODE_SINGLE_SPECIES=100;
    private final int REQUEST_CODE_SINGLE_BAIT=101;
    private final int REQUEST_CODE_KEYBOARD=102;
    /**
     * Bitmaps in the order they were added; thumbnail tiles one to four show indexes 0 to 3, and
     * the contest upload caches each of the first four by its index.
     */
    private ArrayList<Bitmap> imageArray;
    /**
     * Index of the image shown in the large view and returned to the caller after a successful
     * upload; it becomes -1 when the last image is deleted.
     */
    private int currentImageIndex;
    /**
     * Rule kept by both checkbox listeners: whenever sharing is off this must be true, so a catch
     * that is not shared always has a private location.
     */
    private boolean isPrivateLocationChecked=false;

    private ImageView catchMainImageView;
    private ImageView catchDeleteImageImageView;
    private ImageView catchAddImage1ImageView;
    private ImageView catchAddImage2ImageView;
    private ImageView catchAddImage3ImageView;
    private ImageView catchAddImage4ImageView;
    private ImageView catchSpeciesImageView;
    private TextView catchSpeciesTextView;
    private ImageView catchBaitImageView;
    private TextView catchBaitTextView;
    private ImageView catchWeightImageView;
    private ImageView catchLengthImageView;
    private ImageView catchAddNotesImageView;
    private TextView catchAddNotesTextView;
    private ImageView shareCatchCheckBoxImageView;
    private TextView shareCatchCheckBoxTextView;
    private LinearLayout shareCatchLinearLayout;
    private ImageView privateLocationCheckBoxImageView;
    private TextView privateLocationCheckBoxTextView;
    private LinearLayout privateLocationLinearLayout;
    private ImageView redButtonImageView;
    private ImageView yellowButtonImageView;
    private ScrollView catchScrollView;
    private RelativeLayout catchBaitRelativeLayout;
    private RelativeLayout catchSpeciesRelativeLayout;
    private RelativeLayout catchWeightRelativeLayout;
    private TextView catchWeightTextView;
    private RelativeLayout catchLengthRelativeLayout;
    private TextView catchLengthTextView;
    private LinearLayout catchFragmentLinearLayout;
    private TextView catchLocationNameTextView;
    private DoubleNumericEntryFragment catchDoubleNumericFragment;
    private AlertFloatingFragment yesNoClearAllFloatingFragment;

    private String catchLocationName;
    /**
     * Zero when nothing has been chosen and after Clear All; otherwise the index returned by the
     * species/bait picker.
     */
    private int speciesIDX, baitIDX;
    private String speciesNameString, baitNameString;
    /**
     * Weight is held in kilograms and length in meters; imperial display converts them with
     * convertKilogramsToPounds and convertMetersToFeet.
     */
    private float catchWeight, catchLength;
    /**
     * Starts checked; onResume and Clear All force it off for private accounts.
     */
    private boolean isShareCatchChecked=true;
    private String note="";
    public CatchData catchData;
    /**
     * Icon states: DISPLAYING_NO_VALUE shows the plain icon, and the other two record which unit
     * the text was last formatted in, so updateScreen reformats only when AppInstanceData.isMetric
     * no longer matches.
     */
    private final int DISPLAYING_NO_VALUE=0;
    private final int DISPLAYING_VALUE_IN_METRIC=1000;
    private final int DISPLAYING_VALUE_IN_IMPERIAL=1001;
    private int weightIconState=DISPLAYING_NO_VALUE;
    private int lengthIconState=DISPLAYING_NO_VALUE;
    /**
     * Draft text the keyboard returned without a final result; it is offered to the keyboard when
     * no note is set and cleared each time the keyboard opens.
     */
    private String savedUnfinishedNote;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isTablet=NewCommonFunctions.checkIfDeviceIsTablet(this.getApplicationContext());
        if (isTablet) {
            setContentView(R.layout.activity_catch_large);
        } else {
            setContentView(R.layout.activity_catch);
        }
        setUpMapIfNeeded();
        createControlReferences();
        pinCatchMarkerArray = new ArrayList<>();
    }

    /**
     * Clears currentLocation before asking for a fix, so saving stays blocked until a fresh
     * LOCATION_UPDATE broadcast arrives. If location is disabled nothing starts and the busy flag
     * stays clear. If updates are already running, the flag is set but no second request is made
     * and the label keeps its current text.
     */
    public void getMyCurrentLocation() {
        if (isBusyGettingLocation) {
            return;
        }
        currentLocation = null;

        if (locationServices == null) {
            locationServices = new LocationServices(this, "MY_CURRENT_LOCATION");
        }
        if (locationServices.checkIfLocationEnabled(this)) {
            isBusyGettingLocation = true;
            if (!locationServices.checkIfLocationManagerIsUpdating()) {
                locationServices.toggleLocationUpdates(true, 60);
                catchLocationNameTextView.setText(R.string.gps_active);
            } 
        }
    }

    /**
     * Clears the busy flag even when no LocationServices exists yet, and only turns updates off
     * when location is enabled and updates are actually running.
     */
    public void stopUpdatingLocation() {
        isBusyGettingLocation = false;
        if (locationServices != null) {
            if (locationServices.checkIfLocationEnabled(this)) {
                if (locationServices.checkIfLocationManagerIsUpdating()) {
                    locationServices.toggleLocationUpdates(false, 50);
                }
            }
        }
    }

    //Intent to get the name of this location
    public void getLocationName() {
        // A lookup already in flight blocks new ones; didPressDone clears this flag first so a
        // moved pin always gets its own lookup.
        if (isBusyGettingNameForLocation) {
            Log.d(TAG, "isBusyGettingLocationForName");
            return;
        }
        if (currentLocation != null) {
            // Empties the stored name so a name for the old position is not saved if the new
            // lookup fails; the answer comes back as a NAME_FOR_LOCATION_FOUND broadcast tagged
            // with TAG.
            catchLocationName="";
            isBusyGettingNameForLocation = true;
            Intent msgIntent = new Intent(this, GetDataFromExternalServices.GetNameForLocationIntentService.class);
            msgIntent.putExtra("LOCATION_LAT", currentLocation.latitude);
            msgIntent.putExtra("LOCATION_LON", currentLocation.longitude);
            msgIntent.putExtra("CALLING_ENTITY", TAG);
            this.startService(msgIntent);
        } else {
            Log.e(TAG, "MARCUS SHOULD IT EVER GET HERE?");
        }
    }

    /**
     * Must run after setContentView. It looks up every view and attaches the touch and click
     * listeners; each onSuccessfulClick returns false after acting.
     */
    private void createControlReferences() {

        titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.text_catch);

        doneImageView = (ImageView) findViewById(R.id.doneImageView);
        doneRelativeLayout = (RelativeLayout) findViewById(R.id.doneRelativeLayout);

        // Done is only visible while the map is shown (see showHideDoneButton) and confirms the
        // dragged pin.
        doneImageView.setOnTouchListener(new TintImageViewOnTouchListener(){
            @Override
            public boolean onSuccessfulClick() {
                didPressDone();
                return false;
            }
        });
        locationButtonImageView = (ImageView) findViewById(R.id.locationButtonImageView);
        locationButtonRelativeLayout = (RelativeLayout) findViewById(R.id.locationButtonRelativeLayout);
        locationButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressLocation();
                return false;
            }
        });
        catchMainImageView = (ImageView) findViewById(R.id.catchMainImageView);
        catchDeleteImageImageView = (ImageView) findViewById(R.id.catchDeleteImageImageView);
        catchAddImage1ImageView = (ImageView) findViewById(R.id.catchAddImage1ImageView);
        catchAddImage2ImageView = (ImageView) findViewById(R.id.catchAddImage2ImageView);
        catchAddImage3ImageView = (ImageView) findViewById(R.id.catchAddImage3ImageView);
        catchAddImage4ImageView = (ImageView) findViewById(R.id.catchAddImage4ImageView);
        catchSpeciesImageView = (ImageView) findViewById(R.id.catchSpeciesImageView);
        catchSpeciesTextView = (TextView) findViewById(R.id.catchSpeciesTextView);
        catchBaitImageView = (ImageView) findViewById(R.id.catchBaitImageView);
        catchBaitTextView = (TextView) findViewById(R.id.catchBaitTextView);
        catchWeightImageView = (ImageView) findViewById(R.id.catchWeightImageView);

        catchLengthImageView = (ImageView) findViewById(R.id.catchLengthImageView);
        catchAddNotesImageView = (ImageView) findViewById(R.id.catchAddNotesImageView);
        catchAddNotesTextView = (TextView) findViewById(R.id.catchAddNotesTextView);
        shareCatchLinearLayout=findViewById(R.id.shareCatchLinearLayout);
        shareCatchCheckBoxImageView = (ImageView) findViewById(R.id.shareCatchCheckBoxImageView);
        shareCatchCheckBoxTextView = (TextView) findViewById(R.id.shareCatchCheckBoxTextView);
        privateLocationLinearLayout=findViewById(R.id.privateLocationLinearLayout);
        privateLocationCheckBoxImageView = (ImageView) findViewById(R.id.privateLocationCheckBoxImageView);
        privateLocationCheckBoxTextView = (TextView) findViewById(R.id.privateLocationCheckBoxTextView);
        redButtonImageView = (ImageView) findViewById(R.id.redButtonImageView);
        yellowButtonImageView = (ImageView) findViewById(R.id.yellowButtonImageView);
        catchScrollView=(ScrollView)findViewById(R.id.catchScrollView);
        catchBaitRelativeLayout=(RelativeLayout)findViewById(R.id.catchBaitRelativeLayout);
        catchSpeciesRelativeLayout=(RelativeLayout)findViewById(R.id.catchSpeciesRelativeLayout);
        catchWeightRelativeLayout=(RelativeLayout)findViewById(R.id.catchWeightRelativeLayout);
        catchWeightTextView=(TextView)findViewById(R.id.catchWeightTextView);
        catchLengthRelativeLayout=(RelativeLayout)findViewById(R.id.catchLengthRelativeLayout);
        catchLengthTextView=(TextView)findViewById(R.id.catchLengthTextView);
        catchFragmentLinearLayout=(LinearLayout)findViewById(R.id.catchFragmentLinearLayout);
        catchLocationNameTextView=(TextView)findViewById(R.id.catchLocationNameTextView);

        // The numeric-entry container stays hidden until a weight or length editor opens; tapping
        // the container outside the editor closes it.
        catchFragmentLinearLayout.setVisibility(View.INVISIBLE);
        catchFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissCatchDetailsDoubleNumericFragment();
            }
        });

        // Created here rather than in a field initializer; onResume calls updateScreen, which
        // reads it, so this must run during onCreate.
        imageArray=new ArrayList<>();

        // A tile whose slot is empty opens the picker, and the new image is appended at the end
        // rather than placed in that slot. With one image, tapping tile 3 adds the new image at
        // index 1. A filled tile only selects its image for the large view.
        catchAddImage1ImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                if (imageArray.size()==0) {
                    openImagePickerController();
                } else {
                    currentImageIndex=0;
                    Bitmap bitmap=imageArray.get(0);
                    catchMainImageView.setImageBitmap(bitmap);
                }
                return false;
            }
        });
        catchAddImage2ImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                if (imageArray.size()<2) {
                    openImagePickerController();
                } else {
                    currentImageIndex=1;
                    Bitmap bitmap=imageArray.get(1);
                    catchMainImageView.setImageBitmap(bitmap);
                }
                return false;
            }
        });
        catchAddImage3ImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                if (imageArray.size()<3) {
                    openImagePickerController();
                } else {
                    currentImageIndex=2;
                    Bitmap bitmap=imageArray.get(2);
                    catchMainImageView.setImageBitmap(bitmap);
                }
                return false;
            }
        });
        catchAddImage4ImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                if (imageArray.size()<4) {
                    openImagePickerController();
                } else {
                    currentImageIndex=3;
                    Bitmap bitmap=imageArray.get(3);
                    catchMainImageView.setImageBitmap(bitmap);
                }
                return false;
            }
        });
        // Removes the selected image and selects the last one left. With three images and index 0
        // selected, two remain and the index becomes 1. Removing the only image gives -1, and
        // updateScreen then shows the no-catch placeholder.
        catchDeleteImageImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                if (imageArray.size()>currentImageIndex) {
                    imageArray.remove(currentImageIndex);
                    currentImageIndex=imageArray.size()-1;
                    updateScreen();
                }
                return false;
            }
        });
        catchSpeciesRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(catchSpeciesImageView,catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                didPressSpecies();
                return false;
            }
        });
        catchBaitRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(catchBaitImageView,catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                didPressBait();
                return false;
            }
        });
        catchWeightRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(catchWeightImageView,catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                didPressCatchWeightButton();
                return false;
            }
        });
        catchLengthRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(catchLengthImageView,catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                didPressCatchLengthButton();
                return false;
            }
        });
        catchAddNotesImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                didPressAddNotes();
                return false;
            }
        });
        redButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                didPressClearButton();
                return false;
            }
        });
        yellowButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                didPressSaveCatch();
                return false;
            }
        });
        // Shared by the row and its checkbox. Turning the private location off is refused while
        // sharing is off: an alert is shown and the flag is put back to true before the redraw.
        View.OnClickListener privateLocationClickListener=new View.OnClickListener() {
            public void onClick(View v) {
                isPrivateLocationChecked=!isPrivateLocationChecked;
                if (!isPrivateLocationChecked) {
                    if (!isShareCatchChecked) {
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50,
                                getString(R.string.sorry), getString(R.string.all_private_catches_automatically_have_private_locations), ContestCatchActivity.this, TAG);
                        isPrivateLocationChecked=true;
                    } else {
                        isPrivateLocationChecked=false;
                    }
                }
                updateScreen();
            }
        };
        privateLocationLinearLayout.setOnClickListener(privateLocationClickListener);
        privateLocationCheckBoxImageView.setOnClickListener(privateLocationClickListener);

        // A private account cannot turn sharing on, so an alert is shown instead. Turning sharing
        // off also forces the private location on, and that checkbox is redrawn at once as well as
        // by updateScreen.
        View.OnClickListener shareCatchClickListener=new View.OnClickListener() {
            public void onClick(View v) {
                if (AppInstanceData.myUserInfo.getIsPrivateAccount() && !isShareCatchChecked) {
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50,
                            getString(R.string.sorry), getString(R.string.your_account_is_private_you_must_change_your_account_to_public_to_share_catches), ContestCatchActivity.this, TAG);
                } else {
                    isShareCatchChecked = !isShareCatchChecked;
                    if (!isShareCatchChecked && !isPrivateLocationChecked) {
                        isPrivateLocationChecked=true;
                        privateLocationCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
                        privateLocationCheckBoxTextView.setTextColor(getResources().getColor(R.color.white));
                    }
                    updateScreen();
                }
            }
        };
        shareCatchLinearLayout.setOnClickListener(shareCatchClickListener);
        shareCatchCheckBoxImageView.setOnClickListener(shareCatchClickListener);
        // These two containers are swapped by showHideMap; the main one also hosts most alerts, so
        // alerts raised while the map is open attach to a hidden view.
        catchMapRelativeLayout = (RelativeLayout) findViewById(R.id.catchMapRelativeLayout);
        catchMainRelativeLayout = (RelativeLayout) findViewById(R.id.catchMainRelativeLayout);
    }

    /**
     * Returns false when there is no connectivity, optionally replacing any current alert with the
     * no-connection alert.
     */
    private boolean checkForValidConnection(boolean isDisplayAlertOnErrors) {
        if (!IOUtils.checkConnectivity(this)) {
            if (isDisplayAlertOnErrors) {
                displayNoConnectionAlert();
            }
            return false;
        }
        return true;
    }

    /**
     * Dismisses the current alert first so only one alert fragment is tracked in
     * alertFloatingFragment at a time.
     */
    private void displayNoConnectionAlert() {
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50,
                getResources().getString(R.string.sorry),
                getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);
    }

    /**
     * Stops GPS before placing the pin so a late fix cannot move currentLocation while the user is
     * choosing a spot; the pin starts at the current fix or, with none, at the default center.
     */
    private void didPressLocation() {
        showHideMap(true);
        stopUpdatingLocation();
        if (currentLocation==null) {
            addDraggableMarkerToStartLocation(null);
        } else {
            addDraggableMarkerToStartLocation(currentLocation);
        }
    }

    /**
     * Last position of the draggable pin; set when the pin is placed and after every drag, and
     * adopted as the catch location when Done is pressed.
     */
    private LatLng pinLocation=null;

    private void didPressDone() {
        // An unchanged pin keeps the existing location and name; a moved pin replaces
        // currentLocation and starts a fresh name lookup. The busy flag is cleared first so a
        // lookup for the old spot cannot block it.
        if (pinLocation!=null) {
            if(!pinLocation.equals(currentLocation)) {
                currentLocation=pinLocation;
                catchLocationNameTextView.setText(getResources().getString(R.string.getting_location_name));
                isBusyGettingNameForLocation = false;
                getLocationName();
            }
        }
        showHideMap(false);
    }

    /**
     * Switches between the map and the form, and swaps the Done and location buttons along with
     * them.
     */
    private void showHideMap(boolean showMap) {
        if (showMap) {
            catchMapRelativeLayout.setVisibility(View.VISIBLE);
            catchMainRelativeLayout.setVisibility(View.GONE);
            showHideDoneButton(true);
        } else {
            catchMapRelativeLayout.setVisibility(View.GONE);
            catchMainRelativeLayout.setVisibility(View.VISIBLE);
            showHideDoneButton(false);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps both buttons' space in the title bar so the layout does not
     * shift when they swap.
     */
    private void showHideDoneButton(boolean show){
        if (show) {
            doneRelativeLayout.setVisibility(View.VISIBLE);
            locationButtonRelativeLayout.setVisibility(View.INVISIBLE);
        } else {
            doneRelativeLayout.setVisibility(View.INVISIBLE);
            locationButtonRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The map arrives asynchronously; until then mMap is null. A missing map fragment or a failed
     * cast is caught and printed, leaving the map unset.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            try {
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps)).getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        mMap = googleMap;
                        // Only the end of a drag is handled: the final position is copied into the
                        // pin's PinCatchMarker, its PinInfoModel and pinLocation, which
                        // didPressDone later reads.
                        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                            @Override
                            public void onMarkerDragStart(Marker marker) {

                            }

                            @Override
                            public void onMarkerDrag(Marker marker) {

                            }

                            @Override
                            public void onMarkerDragEnd(Marker marker) {
                                // Looks the pin up by the Marker that UpdateMap stored on it,
                                // since the map hands back only the Marker.
                                PinCatchMarker pinCatchMarker= findPinCatchMarkerForMarker(marker);
                                pinCatchMarker.position=new LatLng(marker.getPosition().latitude,marker.getPosition().longitude);
                                if (pinCatchMarker.pinCatchInfo.pininfoModel!=null) {
                                    pinCatchMarker.pinCatchInfo.pininfoModel.setPinLocation(pinCatchMarker.position);
                                }
                                pinLocation=pinCatchMarker.pinCatchInfo.pininfoModel.getPinLocation();
                                Timber.d("lat %s",pinCatchMarker.pinCatchInfo.pininfoModel.getPinLocation().latitude);
                                Timber.d("lon %s",pinCatchMarker.pinCatchInfo.pininfoModel.getPinLocation().longitude);
                            }
                        });

                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void addDraggableMarkerToStartLocation(LatLng startLocation) {
        // Fallback start point used when no GPS fix exists yet.
        final LatLng center=new LatLng(40.111688, -98.613281);
        // Clearing the list and the map here, on the UI thread, removes any earlier pin before the
        // new one is built in the background.
        pinCatchMarkerArray.clear();
        mMap.clear();

        // The pin model and its icon are built off the UI thread. UpdateMap is posted in finally,
        // so the map is redrawn and centered even if building the pin throws; it reads
        // pinCatchMarkerArray.get(0) there.
        Runnable runnable=new Runnable() {
            public void run() {
                try {
                    LatLng startLoc=center;
                    if (startLocation!=null) {
                        startLoc=startLocation;
                    }
                    pinLocation=startLoc;
                    PinCatchInfo pinInfo=new PinCatchInfo();
                    PinInfoModel pinInfoModel=new PinInfoModel();
                    pinInfoModel.setUserInfo(AppInstanceData.myUserInfo);
                    pinInfoModel.setPinType(6);
                    pinInfoModel.setPkMyPins(-1);
                    pinInfoModel.setPinLocation(startLoc);
                    pinInfo.pininfoModel =pinInfoModel;

                    // Built with no Marker; UpdateMap creates the map Marker and stores it on this
                    // object.
                    PinCatchMarker pinCatchMarker=new PinCatchMarker(null,pinInfo,ContestCatchActivity.this,0);
                    pinCatchMarker.loadIcon();
                    pinCatchMarker.setPosition();
                    pinCatchMarker.setDraggable();
                    pinCatchMarkerArray.add(pinCatchMarker);
                } catch (Exception er){
                    er.printStackTrace();
                } finally {
                    runOnUiThread(new UpdateMap());
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Linear scan comparing each stored Marker with the one the map reports; returns the last
     * match, or null when the list is empty or nothing matches.
     */
    private PinCatchMarker findPinCatchMarkerForMarker(Marker marker) {
        PinCatchMarker pinCatchMarkerToReturn=null;
        if (pinCatchMarkerArray.size()>0) {
            for (int i = 0; i < pinCatchMarkerArray.size(); i++) {
                PinCatchMarker pinCatchMarker = pinCatchMarkerArray.get(i);
                if (pinCatchMarker.marker.equals(marker)) {
                    pinCatchMarkerToReturn = pinCatchMarker;
                }
            }
        }
        return pinCatchMarkerToReturn;
    }

    private void openImagePickerController(){
        // Passes the three request codes and a fixed file in the external storage root as the
        // output target. The same URI is remembered for the camera branch of onActivityResult.
        DialogUtils.selectPictureDialog(this, REQUEST_CODE_PICTURE_LIBRARY, REQUEST_CODE_CAMERA, REQUEST_CODE_SONAR_GALLERY,
                savedImageUri =  Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "fishhunter_my_catch_picture.jpg")));
        savedCameraImageUri=savedImageUri;
    }

    /**
     * Redraws the form from the fields and is safe to call repeatedly. Tiles for existing images
     * show their bitmap and the rest show the camera placeholder. The large view shows the image
     * at currentImageIndex, or the shared no-catch image when there are none.
     */
    private void updateScreen(){
        if (imageArray.size()==0) {
            catchDeleteImageImageView.setVisibility(View.GONE);
        } else {
            catchDeleteImageImageView.setVisibility(View.VISIBLE);
        }
        ArrayList<ImageView> imageViewArray=new ArrayList<ImageView>();
        imageViewArray.add(catchAddImage1ImageView);
        imageViewArray.add(catchAddImage2ImageView);
        imageViewArray.add(catchAddImage3ImageView);
        imageViewArray.add(catchAddImage4ImageView);

        for (int i=0;i<4;i++) {
            ImageView currentImageView=imageViewArray.get(i);
            if (imageArray.size()>i) {
                Bitmap bitmap=imageArray.get(i);
                currentImageView.setImageBitmap(bitmap);
                if (i==currentImageIndex) {
                    catchMainImageView.setImageBitmap(bitmap);
                }
            } else {
                currentImageView.setImageResource(R.drawable.picture_camera_with_padding_128x127);
            }
        }
        if (imageArray.size()==0) {
            catchMainImageView.setImageBitmap(AppInstanceData.noCatchImage);
        }
        Log.d(TAG,"lengthIconState="+lengthIconState);
        //set values by imperial or metric units
        if (AppInstanceData.isMetric) {
            if (weightIconState==DISPLAYING_VALUE_IN_IMPERIAL) {
                String weightString=String.format(Locale.ENGLISH, "%.2f", catchWeight)+"\nKgs";
                weightIconState=DISPLAYING_VALUE_IN_METRIC;
                catchWeightTextView.setVisibility(View.VISIBLE);
                catchWeightTextView.setText(weightString);
                catchWeightImageView.setVisibility(View.INVISIBLE);
            }
            if (lengthIconState==DISPLAYING_VALUE_IN_IMPERIAL) {
                String lengthString=String.format(Locale.ENGLISH, "%.2f", catchLength)+"\nmeters";
                lengthIconState=DISPLAYING_VALUE_IN_METRIC;
                catchLengthTextView.setText(lengthString);
                catchLengthTextView.setVisibility(View.VISIBLE);
                catchLengthImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (weightIconState==DISPLAYING_VALUE_IN_METRIC) {
                String weightString=null;
                // Pounds are shown as whole pounds plus ounces. If the conversion gives 5.512, the
                // string "5.512" splits into "5" and "512". The fraction "0.512" goes to
                // getClosestOunce, and the text reads "5lbs" then that ounce value and "oz".
                float currentValueInPounds = NewCommonFunctions.convertKilogramsToPounds(catchWeight);
                String currentValueInPoundsString = String.format(Locale.ENGLISH, "%.3f", currentValueInPounds);
                String[] currentValueInPoundsArray = currentValueInPoundsString.split("\\.");
                Log.d(TAG, "currentValueInPoundsString " + currentValueInPoundsString);
                String fractionOfPoundsString = "0." + currentValueInPoundsArray[1];
                weightString= currentValueInPoundsArray[0] + "lbs\n" + NewCommonFunctions.getClosestOunce(fractionOfPoundsString)+"oz";

                weightIconState=DISPLAYING_VALUE_IN_IMPERIAL;
                catchWeightTextView.setVisibility(View.VISIBLE);
                catchWeightTextView.setText(weightString);
                catchWeightImageView.setVisibility(View.INVISIBLE);
            }
            if (lengthIconState==DISPLAYING_VALUE_IN_METRIC) {
                // Same split as for weight: a conversion of 3.250 feet gives "3 fts" on the first
                // line and getClosestInch("0.250") followed by " in" on the second.
                float currentValueInFeet = NewCommonFunctions.convertMetersToFeet(catchLength);
                String currentValueInFeetString = String.format(Locale.ENGLISH, "%.3f", currentValueInFeet);
                String[] currentValueInFeetArray = currentValueInFeetString.split("\\.");
                Log.d(TAG, "currentValueInFeetString " + currentValueInFeetString);
                String fractionOfFeetString = "0." + currentValueInFeetArray[1];
                String lengthString= currentValueInFeetArray[0] + " fts\n" + NewCommonFunctions.getClosestInch(fractionOfFeetString)+" in";
                lengthIconState=DISPLAYING_VALUE_IN_IMPERIAL;
                catchLengthTextView.setText(lengthString);
                catchLengthTextView.setVisibility(View.VISIBLE);
                catchLengthImageView.setVisibility(View.INVISIBLE);
            }
        }
        // Checkbox images and label colors always mirror the two flags; the listeners only change
        // the flags and rely on this redraw.
        if (isShareCatchChecked) {
            shareCatchCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
            shareCatchCheckBoxTextView.setTextColor(getResources().getColor(R.color.white));
        } else {
            shareCatchCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
            shareCatchCheckBoxTextView.setTextColor(getResources().getColor(R.color.light_gray));
        }
        if (isPrivateLocationChecked) {
            privateLocationCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
            privateLocationCheckBoxTextView.setTextColor(getResources().getColor(R.color.white));
        } else {
            privateLocationCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
            privateLocationCheckBoxTextView.setTextColor(getResources().getColor(R.color.light_gray));
        }
    }

    private void registerReceiver() {
        // Every broadcast the app sends to screens uses this one action; the "broadcastAction"
        // extra says what happened, and broadcasts without it are ignored.
        String BROADCAST_ACTION = "com.velnevel.fishhunter.broadcast";
        IntentFilter filter = new IntentFilter(BROADCAST_ACTION);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastAction = intent.getStringExtra("broadcastAction");
                if (broadcastAction != null) {
                    performBroadcastAction(context, intent, broadcastAction);
                }
            }
        };
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Paired with registerReceiver in onResume; called only from onPause, after a registration has
     * happened.
     */
    private void unregisterReceiver() {
        this.unregisterReceiver(mReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen view for analytics each time the screen starts.
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Contest Catch Screen");
    }

    @Override
    public void onResume() {
        // App data is checked and the no-catch image loaded before updateScreen runs at the end,
        // since updateScreen shows that image when there are no photos.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        NewCommonFunctions.loadNoCatchImage(this);
        super.onResume();
        registerReceiver();
        // The location is refreshed when there is none or the pause lasted more than 120 seconds.
        // Paused at 1000 and resumed at 1150 gives 150, so a new fix is requested, and that
        // request clears currentLocation.
        double currentTimeStamp = NewCommonFunctions.getUnixTimestampInSeconds();
        boolean updateLocation = false;
        if (currentLocation == null) {
            updateLocation = true;
        } else {
            double timeDifference = currentTimeStamp - timeOfPausingActivity;
            if (timeDifference > 120.0) {
                updateLocation = true;
            }
        }
        if (updateLocation) {
            getMyCurrentLocation();
        }
        // A private account forces sharing off and the private location on at every resume,
        // overriding any earlier choice.
        if (AppInstanceData.myUserInfo.getIsPrivateAccount()) {
            isShareCatchChecked=false;
            isPrivateLocationChecked=true;
        }
        updateScreen();
    }

    @Override
    public void onPause() {
        // Clearing both busy flags here lets onResume start a fresh location request and name
        // lookup after the pending ones were abandoned by stopping updates.
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;
        super.onPause();
        unregisterReceiver();
        stopUpdatingLocation();
        isBusyGettingLocation=false;
        isBusyGettingNameForLocation=false;
        // Stamped last, after updates stop, so onResume measures the time actually spent paused.
        timeOfPausingActivity=NewCommonFunctions.getUnixTimestampInSeconds();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void didPressSpecies() {
        // The result is read under REQUEST_CODE_SINGLE_SPECIES as a SINGLE_CHOICE_IDX and
        // SINGLE_CHOICE_NAME pair.
        Intent intent=CommonFunctions.getIntentWithNoTransitionAnimation(this,SpeciesBaitActivity.class);
        intent.putExtra("CALLER",7);
        intent.putExtra("MODE", 0);
        startActivityForResult(intent,REQUEST_CODE_SINGLE_SPECIES);
    }

    private void didPressBait() {
        // Same picker screen as species with a different CALLER value; the answer is read under
        // REQUEST_CODE_SINGLE_BAIT.
        Intent intent=CommonFunctions.getIntentWithNoTransitionAnimation(this,SpeciesBaitActivity.class);
        intent.putExtra("CALLER",6);
        intent.putExtra("MODE", 0);
        startActivityForResult(intent,REQUEST_CODE_SINGLE_BAIT);
    }

    private void didPressAddNotes() {
        // Opens the keyboard with the saved note if there is one, otherwise with the unfinished
        // draft. The draft is cleared here, so it survives only if the keyboard returns it again.
        Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(this, KeyboardActivity.class);
        if (note != null && !note.trim().isEmpty()) {
            intent.putExtra("NOTE", note);
        } else if (savedUnfinishedNote != null && !savedUnfinishedNote.trim().isEmpty()) {
            intent.putExtra("NOTE", savedUnfinishedNote);
        }
        savedUnfinishedNote=null;
        startActivityForResult(intent, REQUEST_CODE_KEYBOARD);
    }

    private void didPressSaveCatch() {
        //check for valid internet connection
        //check catch quality
        if (!checkForValidConnection(true)) {
            return;
        }

        if (currentLocation==null) {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50,
                    getString(R.string.invalid_location), getString(R.string.you_do_not_have_a_valid_location_for_this_catch), ContestCatchActivity.this, TAG);
            return;
        }

        if (imageArray.size()==0) {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50,
                    getString(R.string.sorry), getString(R.string.this_is_a_photo_contest_please_add_an_image_to_this_catch), ContestCatchActivity.this, TAG);
            return;
        }

        if (isPrivateLocationChecked) {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50,
                    getString(R.string.sorry), getString(R.string.you_can_not_enter_a_contest_with_a_private_catch_only_shared_catches_can_be_used_as_contest_entries), ContestCatchActivity.this, TAG);
            return;
        }

        // The busy overlay stays up until an upload-success or upload-error broadcast arrives.
        showBusyFragment();
        new PrepareCatchAsyncTask().execute();
    }

    /**
     * Reuses catchData if one exists, otherwise creates one with -1 as its key, and copies every
     * form field into it on a background thread. Each of the first four images is cached under its
     * index 0 to 3. The intent carries the catch and the image count rather than the bitmaps. The
     * service starts only after caching so the images are in place when it runs.
     */
    public class PrepareCatchAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            if (catchData==null) {
                catchData=new CatchData();
                catchData.setPkMyCatches(-1);
            }
            catchData.setCreationTimestamp(NewCommonFunctions.getUnixTimestampInSeconds());
            catchData.setUserInfo(AppInstanceData.myUserInfo);
            catchData.setSpeciesIdx(speciesIDX);
            catchData.setSpeciesName(speciesNameString);
            catchData.setBaitIdx(baitIDX);
            catchData.setBaitName(baitNameString);

            catchData.setCatchWeight(catchWeight);
            catchData.setCatchLength(catchLength);

            catchData.setCatchLocation(currentLocation);
            catchData.setCatchLocationName(catchLocationName);

            catchData.setCatchNotes(note);

            Intent msgIntent = new Intent(ContestCatchActivity.this, GetDataFromServerServices.SendContestCatchToServerIntentService.class);
            // Put extras into the intent as usual
            msgIntent.putExtra("CATCHDATA", catchData);
            msgIntent.putExtra("NUMBER_OF_IMAGES",imageArray.size());
            if (imageArray.size()>0) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap bitmap0=imageArray.get(0);
                bitmap0.compress(Bitmap.CompressFormat.PNG, 100, stream);
                NewCommonFunctions.cacheCatchImage(0, bitmap0);
            }
            if (imageArray.size()>1) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap bitmap1=imageArray.get(1);
                bitmap1.compress(Bitmap.CompressFormat.PNG, 100, stream);
                NewCommonFunctions.cacheCatchImage(1, bitmap1);
            }
            if (imageArray.size()>2) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap bitmap2=imageArray.get(2);
                bitmap2.compress(Bitmap.CompressFormat.PNG, 100, stream);
                NewCommonFunctions.cacheCatchImage(2, bitmap2);
            }
            if (imageArray.size()>3) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap bitmap3=imageArray.get(3);
                bitmap3.compress(Bitmap.CompressFormat.PNG, 100, stream);
                NewCommonFunctions.cacheCatchImage(3, bitmap3);
            }
            ContestCatchActivity.this.startService(msgIntent);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            result.booleanValue();
        }
    }

    private void didPressClearButton() {
        // The answer comes back as an ALERT_FRAGMENT_RESULT broadcast with the suffixed calling
        // entity; YES clears the whole form.
        yesNoClearAllFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.catchMainRelativeLayout,
                50, getString(R.string.clear_all), getString(R.string.are_you_sure_you_want_to_clear_all), ContestCatchActivity.this, TAG+"YES_NO_CLEAR_ALL");
    }

    /**
     * Each dismiss helper nulls its field after removing the fragment, so calling it again is
     * harmless and the show methods can test for null.
     */
    private void dismissAlertFloatingFragment(){
        if (alertFloatingFragment!=null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment=null;
        }
    }

    private void dismissYesNoClearAllFloatingFragment(){
        if (yesNoClearAllFloatingFragment!=null) {
            yesNoClearAllFloatingFragment.removeFragment();
            yesNoClearAllFloatingFragment=null;
        }
    }

    /**
     * Also hides the container so the next tap on the form is not caught by its outside-tap
     * listener.
     */
    private void dismissCatchDetailsDoubleNumericFragment(){
        if ( catchDoubleNumericFragment!=null) {
            catchDoubleNumericFragment.removeFragment();
            catchDoubleNumericFragment=null;
            catchFragmentLinearLayout.setVisibility(View.INVISIBLE);
        }
    }

    /////    CATCH WEIGHT
    private void didPressCatchWeightButton() {
        // Any open editor is closed first, so the null check always passes and a fresh editor
        // opens with the current weight in kilograms. The new value comes back as a
        // DOUBLE_NUMERIC_ENTRY_FRAGMENT broadcast carrying NEW_WEIGHT.
        dismissCatchDetailsDoubleNumericFragment();
        if ( catchDoubleNumericFragment==null) {
            catchFragmentLinearLayout.setVisibility(View.VISIBLE);
            catchDoubleNumericFragment = new DoubleNumericEntryFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("IS_WEIGHT", true);
            arguments.putFloat("START_VALUE", catchWeight);
            Log.d(TAG,"catchWeight="+catchWeight);
            catchDoubleNumericFragment.setArguments(arguments);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.catchFragmentLinearLayout, catchDoubleNumericFragment);
            ft.commit();
        }
    }

    /////    CATCH LENGTH
    private void didPressCatchLengthButton() {
        // Same flow as weight with IS_WEIGHT false and the length in meters; the editor answers
        // with NEW_LENGTH.
        dismissCatchDetailsDoubleNumericFragment();
        if ( catchDoubleNumericFragment==null) {
            catchFragmentLinearLayout.setVisibility(View.VISIBLE);
            catchDoubleNumericFragment = new DoubleNumericEntryFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("IS_WEIGHT", false);
            arguments.putFloat("START_VALUE", catchLength);
            catchDoubleNumericFragment.setArguments(arguments);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.catchFragmentLinearLayout, catchDoubleNumericFragment);
            ft.commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. A null data intent is only logged, and the branches that
        // read it use it directly; the camera branch does not need it.
        if (resultCode == RESULT_OK) {
            if(data==null) {
                Log.e(TAG, "data intent is null");
            }
            if (requestCode == REQUEST_CODE_PICTURE_LIBRARY) {
                boolean showErrorDialog=false;
                // The picked URI is turned into a file path by MediaKernel and loaded by
                // sanitizeImageForSize. A failure at any of the three steps shows the same "image
                // not accessible" alert, while success appends the image and selects it.
                savedImageUri = data.getData();
                String imagePathString= MediaKernel.getPath(this.getApplicationContext(), savedImageUri) ;
                if (CommonFunctions.checkForNonEmptyAndNonNullString(imagePathString)) {
                    Uri imageUri=Uri.parse(imagePathString);
                    if (imageUri != null) {
                        Bitmap squareBitmap=NewCommonFunctions.sanitizeImageForSize(imageUri);
                        if (squareBitmap!=null) {
                            imageArray.add(squareBitmap);
                            currentImageIndex = imageArray.size()-1;
                            updateScreen();
                        } else {
                            showErrorDialog=true;
                        }
                    } else {
                        showErrorDialog=true;
                    }
                } else {
                    showErrorDialog=true;
                }
                if (showErrorDialog) {
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50,
                            getString(R.string.sorry), getString(R.string.the_image_you_chose_is_not_accessible), ContestCatchActivity.this, TAG);
                }
            } else if (requestCode == REQUEST_CODE_CAMERA) {
                // A camera result is loaded from the fixed file given to the picker, whether or
                // not a data intent is returned.
                if (savedCameraImageUri!=null) {
                    Bitmap squareBitmap=NewCommonFunctions.sanitizeImageForSize(Uri.parse(savedCameraImageUri.getPath()));
                    if (squareBitmap!=null) {
                        imageArray.add(squareBitmap);
                        currentImageIndex = imageArray.size()-1;
                        updateScreen();
                    }
                }
            } else if (requestCode == REQUEST_CODE_SONAR_GALLERY) {
                // A sonar pick returns only a file name; the bitmap is loaded from the sonar cache
                // directory, and a missing file or failed load is ignored without an alert.
                if (data!=null) {
                    if (data.hasExtra("SONAR_IMAGE_NAME")) {
                        String sonarFileName = data.getStringExtra("SONAR_IMAGE_NAME");
                        File sonarImageCacheDir=NewCommonFunctions.getSonarImageCacheDir(this.getApplicationContext());

                        if (CommonFunctions.checkForFileInCache(sonarFileName, sonarImageCacheDir)) {
                            Bitmap sonarBitmap=CommonFunctions.getBitmapFromLocalDrive(sonarFileName,sonarImageCacheDir);
                            if (sonarBitmap!=null) {
                                Log.d(TAG,"sonar gallery image");
                                imageArray.add(sonarBitmap);
                                currentImageIndex = imageArray.size() - 1;
                                updateScreen();
                            }
                        }
                    }
                }
            } else if (requestCode == REQUEST_CODE_SINGLE_SPECIES) {
                // Both extras must be present; a -1 index or an empty name is logged, but the
                // values are still stored. Spaces in the name become line breaks so the name fits
                // under the icon.
                if (data.hasExtra("SINGLE_CHOICE_IDX") && data.hasExtra("SINGLE_CHOICE_NAME")) {
                    int subIDX=data.getIntExtra("SINGLE_CHOICE_IDX",-1);
                    String nameString = data.getStringExtra("SINGLE_CHOICE_NAME");
                    if (subIDX == -1 || !CommonFunctions.checkForNonEmptyAndNonNullString(nameString)) {
                        Log.e(TAG, "the return intent was not set up properly");
                    }
                    speciesNameString=nameString;
                    speciesIDX=subIDX;
                    catchSpeciesTextView.setText(nameString.replace(" ","\n"));
                    catchSpeciesTextView.setVisibility(View.VISIBLE);
                    catchSpeciesImageView.setVisibility(View.INVISIBLE);
                }
            } else if (requestCode == REQUEST_CODE_KEYBOARD) {
                // A final note is trimmed, and an empty one restores the "add notes" label. A
                // returned draft is kept only until the keyboard is opened again.
                if (data.hasExtra("KEYBOARD_RESULT")) {
                    note = data.getStringExtra("KEYBOARD_RESULT");
                    note = note.trim();
                    if (note.isEmpty()) {
                        catchAddNotesTextView.setText(getString(R.string.add_notes));
                    } else {
                        catchAddNotesTextView.setText(note);
                    }
                    savedUnfinishedNote=null;
                } else if (data.hasExtra("SAVED_UNFINISHED_NOTE")) {
                    savedUnfinishedNote=data.getStringExtra("SAVED_UNFINISHED_NOTE");
                }
            } else if (requestCode == REQUEST_CODE_SINGLE_BAIT) {
                if (data.hasExtra("SINGLE_CHOICE_IDX") && data.hasExtra("SINGLE_CHOICE_NAME")) {
                    int subIDX=data.getIntExtra("SINGLE_CHOICE_IDX",-1);
                    String nameString = data.getStringExtra("SINGLE_CHOICE_NAME");
                    if (subIDX == -1 || !CommonFunctions.checkForNonEmptyAndNonNullString(nameString)) {
                        Log.e(TAG, "the return intent was not set up properly");
                    }
                    baitNameString=nameString;
                    baitIDX=subIDX;
                    catchBaitTextView.setText(nameString.replace(" ","\n"));
                    catchBaitTextView.setVisibility(View.VISIBLE);
                    catchBaitImageView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Closes the clear-all dialog and the numeric editor; the plain alert and the busy overlay are
     * handled separately.
     */
    private void dismissAllFragments(){
        dismissYesNoClearAllFloatingFragment();
        dismissCatchDetailsDoubleNumericFragment();
    }

    /**
     * At most one overlay exists. It is added to the root layout so it covers both the form and
     * the map, and hideBusyFragment removes it.
     */
    public void showBusyFragment(){
        if (busyFragment==null) {
            busyFragment=new BusyFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.catchRootRelativeLayout, busyFragment);
            ft.commit();
        }
    }

    public void hideBusyFragment(){
        if ( busyFragment!=null) {
            busyFragment.removeFragment();
            busyFragment=null;
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Suppresses the transition animation when this activity is brought back with a new
        // intent.
        this.overridePendingTransition(0, 0);
    }

    /**
     * Posted to the UI thread by addDraggableMarkerToStartLocation. It rebuilds each pin's map
     * Marker and stores it back on the pin for the drag lookup. The finally block centers the
     * camera on the first pin and shows the drag hint the first time only; with the single pin
     * this screen uses, it runs once.
     */
    private class UpdateMap implements Runnable {
        @Override
        public void run() {
            mMap.clear();
            for (int i=0;i<pinCatchMarkerArray.size();i++) {
                try {
                    PinCatchMarker pinCatchMarker=pinCatchMarkerArray.get(i);

                    MarkerOptions markerOptions=new MarkerOptions().position(pinCatchMarker.position).
                            title("CATCH LOCATION").snippet("YOU MAY DRAG THIS PIN AROUND")
                            .icon(BitmapDescriptorFactory.fromBitmap(pinCatchMarker.icon));
                    pinCatchMarker.marker=mMap.addMarker(markerOptions);
                    pinCatchMarker.marker.setDraggable(pinCatchMarker.isDraggable);
                } catch (Exception er) {
                    er.printStackTrace();
                } finally {
                    CameraUpdate cu=CameraUpdateFactory.newLatLng(pinCatchMarkerArray.get(0).position);
                    mMap.moveCamera(cu);
                    if (!isDragAtertDisplayed) {
                        isDragAtertDisplayed=true;
                        dismissAlertFloatingFragment();
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMapRelativeLayout,
                                50, getString(R.string.invalid_location),
                                getString(R.string.you_may_now_drag_your_pin_around), ContestCatchActivity.this, TAG);
                    }
                }
            }
        }
    }

    /////////////////broadcast methods//////////////
    public void performBroadcastAction(Context context, Intent data, String broadcastAction) {
        // Routes every broadcast by its action name. Most branches also check CALLING_ENTITY or
        // ERROR_ENTITY so only events meant for this screen act on it.
        Log.d(TAG,"broadcastAction "+broadcastAction);
        if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
            // Plain alerts on this screen are closed on OK or on the fragment's own dismiss
            // request.
            if (data.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                String returnString = data.getStringExtra("RESULT");
                if (returnString.equals("OK") || returnString.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            } else if(data.getStringExtra("CALLING_ENTITY").equals(TAG+"YES_NO_CLEAR_ALL")) {
                String returnString = data.getStringExtra("RESULT");
                // YES resets every field to its starting value, with sharing and private location
                // set from the account type. It also clears the images, so updateScreen shows the
                // no-catch image. The current location and its name are kept.
                if (returnString.equals("YES")) {
                    dismissAllFragments();
                    if (AppInstanceData.myUserInfo.getIsPrivateAccount()) {
                        isShareCatchChecked=false;
                        isPrivateLocationChecked=true;
                    } else {
                        isShareCatchChecked=true;
                        isPrivateLocationChecked=false;
                    }
                    catchSpeciesTextView.setText(null);
                    catchSpeciesImageView.setVisibility(View.VISIBLE);
                    speciesIDX=0;
                    speciesNameString=null;
                    baitIDX=0;
                    baitNameString=null;
                    catchBaitTextView.setText(null);
                    catchBaitImageView.setVisibility(View.VISIBLE);
                    weightIconState=DISPLAYING_NO_VALUE;
                    catchWeightTextView.setText(null);
                    catchWeightImageView.setVisibility(View.VISIBLE);
                    lengthIconState=DISPLAYING_NO_VALUE;
                    catchLengthTextView.setText(null);
                    catchLengthImageView.setVisibility(View.VISIBLE);
                    catchAddNotesTextView.setText(getString(R.string.add_notes));
                    if (imageArray!=null) {
                        if (imageArray.size()>0) {
                            imageArray.clear();
                        }
                    }
                    catchWeight=0f;
                    catchLength=0f;
                    note="";
                    updateScreen();
                } else if (returnString.equals("NO") || returnString.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissYesNoClearAllFloatingFragment();
                }
            }
        } else if (broadcastAction.equals("DOUBLE_NUMERIC_ENTRY_FRAGMENT")) {
            // The editor sends the raw value in kilograms or meters. The text is formatted as in
            // updateScreen and the icon state records the unit used, so a later unit change can
            // reformat it.
            if (data.hasExtra("DID_PRESS_REMOVE")) {
                dismissCatchDetailsDoubleNumericFragment();
            } else if (data.hasExtra("DID_PRESS_SET")) {
                if (data.hasExtra("NEW_WEIGHT")) {
                    catchWeight=data.getFloatExtra("NEW_WEIGHT",0f);
                    Log.d(TAG,"RAW NEW WEIGHT="+catchWeight);
                    String weightString=null;
                    if (AppInstanceData.isMetric) {
                        weightString=String.format(Locale.ENGLISH, "%.2f", catchWeight)+"\nKgs";
                        weightIconState=DISPLAYING_VALUE_IN_METRIC;
                    } else {
                        float currentValueInPounds = NewCommonFunctions.convertKilogramsToPounds(catchWeight);
                        String currentValueInPoundsString = String.format(Locale.ENGLISH, "%.3f", currentValueInPounds);
                        String[] currentValueInPoundsArray = currentValueInPoundsString.split("\\.");
                        Log.d(TAG,"currentValueInPoundsString "+currentValueInPoundsString);
                        String fractionOfPoundsString="0." + currentValueInPoundsArray[1];
                        weightString= currentValueInPoundsArray[0] + "lbs\n"+NewCommonFunctions.getClosestOunce(fractionOfPoundsString)+"oz";
                        weightIconState=DISPLAYING_VALUE_IN_IMPERIAL;
                    }
                    catchWeightTextView.setVisibility(View.VISIBLE);
                    catchWeightTextView.setText(weightString);
                    catchWeightImageView.setVisibility(View.INVISIBLE);
                } else if (data.hasExtra("NEW_LENGTH")) {
                    catchLength=data.getFloatExtra("NEW_LENGTH",-1f);
                    Log.d(TAG,"RAW NEW LENGTH SET TO "+catchLength);
                    String lengthString=null;
                    if (AppInstanceData.isMetric) {
                        lengthString=String.format(Locale.ENGLISH, "%.2f", catchLength)+"\nmeters";
                        lengthIconState=DISPLAYING_VALUE_IN_METRIC;
                    } else {
                        float currentValueInFeet = NewCommonFunctions.convertMetersToFeet(catchLength);
                        String currentValueInFeetString = String.format(Locale.ENGLISH, "%.3f", currentValueInFeet);
                        String[] currentValueInFeetArray = currentValueInFeetString.split("\\.");
                        Log.d(TAG,"currentValueInFeetString "+currentValueInFeetString);
                        String fractionOfFeetString="0." + currentValueInFeetArray[1];
                        lengthString= currentValueInFeetArray[0] + " fts\n"+NewCommonFunctions.getClosestInch(fractionOfFeetString)+" in";
                        lengthIconState=DISPLAYING_VALUE_IN_IMPERIAL;
                    }
                    catchLengthTextView.setText(lengthString);
                    catchLengthTextView.setVisibility(View.VISIBLE);
                    catchLengthImageView.setVisibility(View.INVISIBLE);
                }
            }
        } else if (broadcastAction.equals("LOCATION_SERVICES")) {
            // Only fixes requested under the "MY_CURRENT_LOCATION" map type are used. A timeout
            // leaves currentLocation null, so saving stays blocked until the location is set from
            // the map or a later fix arrives.
            if (data.getStringExtra("mapType").equals("MY_CURRENT_LOCATION")) {
                if (data.getStringExtra("RESULT").equals("LOCATION_UPDATE_TIMEOUT")) {
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50,
                            getString(R.string.sorry), getString(R.string.the_gps_timed_out_while_searching_for_you), ContestCatchActivity.this, TAG);
                    catchLocationNameTextView.setText(getResources().getString(R.string.gps_timeout));
                    isBusyGettingLocation = false;
                    Log.d(TAG, "LOCATION_UPDATE_TIMEOUT - DISPLAY ALERT FRAGMENT");
                } else if (data.getStringExtra("RESULT").equals("LOCATION_UPDATE")) {
                    catchLocationNameTextView.setText(getResources().getString(R.string.getting_location_name));
                    // Coordinates arrive as strings and are parsed as floats before building the
                    // LatLng; a name lookup for the new fix starts at once.
                    float latitude = Float.parseFloat(data.getStringExtra("lat"));
                    float longitude = Float.parseFloat(data.getStringExtra("lon"));
                    currentLocation = new LatLng(latitude, longitude);
                    getLocationName();
                    isBusyGettingLocation = false;
                }
            }
        } else if (broadcastAction.equals("NAME_FOR_LOCATION_FOUND")) {
            if (data.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                // The busy flag is cleared before the error check so a later lookup can start; on
                // error the stored name stays empty and the label keeps its "getting location
                // name" text.
                isBusyGettingNameForLocation = false;
                if (data.hasExtra("error")) {
                    return;
                }
                if (data.hasExtra("LOCATION_NAME")) {
                    catchLocationName=data.getStringExtra("LOCATION_NAME");
                    catchLocationNameTextView.setText(catchLocationName);
                }
            }
        } else if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            // A new push notification closes any open editor or dialog and shows its message in an
            // alert.
            dismissAllFragments();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50,
                    getResources().getString(R.string.new_notification), data.getExtras().getString("message"), this, TAG);
        } else if (broadcastAction.equals("DID_UPLOAD_CATCH_FOR_CONTEST")) {
            // On success, refreshes the user's updates and returns the catch from the service, not
            // the field, plus the selected image index to the caller with RESULT_OK. It then
            // finishes; an index beyond the list size is sent as 0.
            MasterUploaderServices.getMyUpdates(getApplicationContext());
            hideBusyFragment();
            dismissAllFragments();
            CatchData catchData=(CatchData)data.getSerializableExtra("CATCHDATA");
            if (currentImageIndex>imageArray.size()) {
                currentImageIndex=0;
            }
            Intent returnIntent = new Intent();
            returnIntent.putExtra("CATCHDATA",catchData);
            returnIntent.putExtra("IMAGE_INDEX",currentImageIndex);
            setResult(RESULT_OK,returnIntent);
            finish();
        } else if (broadcastAction.equals("ERROR_NO_STRING")) {
            // Upload failures from the contest service remove the busy overlay and show a generic
            // error, leaving the form filled so the user can retry.
            if (data.getStringExtra("ERROR_ENTITY").equals("SendContestCatchToServerIntentService")) {
                hideBusyFragment();
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50,
                        getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occured_while_trying_to_upload_your_catch), this, TAG);
            }
        } else if (broadcastAction.equals("ERROR_WITH_STRING")) {
            if (data.getStringExtra("ERROR_ENTITY").equals("SendContestCatchToServerIntentService")) {
                hideBusyFragment();
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50,
                        getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occured_while_trying_to_upload_your_catch), this, TAG);
            }
        } else if (broadcastAction.equals("Undefined SessionID") || broadcastAction.equals("Invalid SessionID") ) {
            // A missing or expired session during the contest upload removes the overlay and shows
            // the shared session warning in place of any alert.
            if (data.getStringExtra("ERROR_ENTITY").equals("SendContestCatchToServerIntentService")) {
                hideBusyFragment();
                dismissAlertFloatingFragment();
                alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.catchMainRelativeLayout, TAG);
            }
        }
    }
}
