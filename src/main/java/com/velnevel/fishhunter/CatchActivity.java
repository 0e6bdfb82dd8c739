/*
 * Collects and saves one fishing catch: up to four photos, a species and bait chosen in
 * SpeciesBaitActivity, weight and length typed into an embedded DoubleNumericEntryFragment, a note
 * from KeyboardActivity, sharing and location-privacy flags, and a location from GPS or from a pin
 * the user drags on a map. Answers arrive by two routes: onActivityResult for the launched
 * screens, and a receiver registered in onResume and removed in onPause that hands broadcasts to
 * performBroadcastAction. The handlers share the form fields, and updateScreen redraws thumbnails,
 * unit displays and checkboxes from them. didPressSave copies the fields into a CatchData, stores
 * it through the database helper, requests an upload, clears the form and starts the activity
 * named by the caller extra.
 */
package com.velnevel.fishhunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.PinCatchInfo;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.fragments.DoubleNumericEntryFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.LocationServices;
import com.velnevel.fishhunter.map.PinCatchMarker;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromExternalServices;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

/**
 * Holds one catch being entered; a successful save clears the form and starts the caller instead
 * of finishing, so the same instance can take further catches.
 */
public class CatchActivity extends FragmentActivity {
	
	// instance variables
	public final String TAG = this.getClass().getSimpleName();
	
	// control references
	private ProgressBar saveProgressBar;
	
	private TextView 
	titleTextView, 
	addCatchLocationTextView;
		
	private ImageView 
	catchMainImageView, 
	catchDeleteImageImageView, 
	catchAddImage1ImageView, 
	catchAddImage2ImageView, 
	catchAddImage3ImageView, 
	catchAddImage4ImageView, 
	
	catchSpeciesImageView, 
	catchBaitImageView, 
	catchWeightImageView,
	catchLengthImageView,
	catchAddNotesImageView;
	
	private RelativeLayout
	catchSpeciesRelativeLayout, 
	catchBaitRelativeLayout, 
	catchWeightRelativeLayout, 
	catchLengthRelativeLayout,
	catchMapRelativeLayout,
	catchMainRelativeLayout, 
	locationButtonRelativeLayout;
	
	private ImageView 
	saveButtonImageView, 
	cancelButtonImageView;
	
	private	TextView 
	catchSpeciesTextView, 
	catchBaitTextView, 
	catchWeightTextView, 
	catchLengthTextView, 
	catchAddNotesTextView, 
	catchLocationNameTextView;
	
	private LinearLayout 
	catchFragmentLinearLayout,
	addCatchLocationLinearLayout,
	shareCatchLinearLayout,
	privateLocationLinearLayout;
	
	private ImageView 
	shareCatchCheckBoxImageView,
	privateLocationCheckBoxImageView,
	redButtonImageView,
	yellowButtonImageView;
	
	private TextView 
	shareCatchCheckBoxTextView, 
	privateLocationCheckBoxTextView;
	
	
	private ScrollView catchScrollView;
	
	// map references
	private GoogleMap mMap;
	
	// variables 
	private String caller;
	/**
	 * Screen started by didPressSave after a successful save; set from the caller extra in
	 * onCreate and onNewIntent, and left unchanged when the extra matches none of the three known
	 * activity class names.
	 */
	private Class<?> callingClass;
	/**
	 * Points at the fixed camera file while the picture dialog is open, then is overwritten with
	 * the gallery URI when a library pick returns.
	 */
	private Uri savedImageUri;
	/**
	 * Copy of the camera file URI kept apart from savedImageUri, so the camera result can still be
	 * read from the file after a library pick has replaced savedImageUri.
	 */
	private Uri savedCameraImageUri;
	/**
	 * Codes handed to DialogUtils.selectPictureDialog; onActivityResult tells library, camera and
	 * sonar gallery results apart by them.
	 */
	private final int REQUEST_CODE_PICTURE_LIBRARY = 1;
	private final int REQUEST_CODE_CAMERA = 2;
	private final int REQUEST_CODE_SONAR_GALLERY = 3;
	/**
	 * Codes for the species, bait and note screens started with startActivityForResult.
	 */
	private final int REQUEST_CODE_SINGLE_SPECIES = 100;
	private final int REQUEST_CODE_SINGLE_BAIT = 101;
	private final int REQUEST_CODE_KEYBOARD = 102;
	/**
	 * Rule kept by both checkbox listeners: when isShareCatchChecked is false,
	 * isPrivateLocationChecked is true. A public account starts shared with a public location; a
	 * private account is set to unshared and private in onResume and clearScreen.
	 */
	private boolean isPrivateLocationChecked = false;
	private boolean isShareCatchChecked = true;
	/**
	 * note holds the committed, trimmed text and is what gets saved; savedUnfinishedNote holds a
	 * draft the keyboard screen returned without committing, and is offered back to it only while
	 * note is blank.
	 */
	private String note= "", savedUnfinishedNote;
	/**
	 * Kept in kilograms and meters: the metric display prints them as they are and the imperial
	 * display converts them first. Both are 0 after clearScreen.
	 */
	private float catchWeight, catchLength;
	/**
	 * currentImageIndex picks the photo shown large; a new photo selects itself by setting it to
	 * the last index, and deleting the only photo sets it to -1 so no thumbnail matches it in
	 * updateScreen.
	 */
	private int speciesIDX, baitIDX, currentImageIndex;
	private String speciesNameString, baitNameString;
	/**
	 * Filled and written by didPressSave; created on the first save with primary key -1 and then
	 * reused for every later save from this activity.
	 */
	public CatchData catchData;
	
	// weight and length state management variables
	private final int 	
	DISPLAYING_NO_VALUE = 0,
	DISPLAYING_VALUE_IN_METRIC = 1000,
	DISPLAYING_VALUE_IN_IMPERIAL = 1001;
	
	/**
	 * Records which unit a shown value was formatted in. updateScreen reformats only when this
	 * differs from AppInstanceData.isMetric: a weight entered in metric has state
	 * DISPLAYING_VALUE_IN_METRIC, and if the app is imperial at the next updateScreen it is
	 * converted to pounds and the state becomes DISPLAYING_VALUE_IN_IMPERIAL. DISPLAYING_NO_VALUE
	 * leaves the placeholder icon untouched.
	 */
	private int 
	weightIconState = DISPLAYING_NO_VALUE, 
	lengthIconState 	= DISPLAYING_NO_VALUE;
	
	// array controller
	private ArrayList<Bitmap> imageArray;
	
	// fragments and dialogs
	private AlertFloatingFragment alertFloatingFragment, yesNoClearAllFloatingFragment;
	/**
	 * Non-null only while an entry fragment is attached to catchFragmentLinearLayout;
	 * dismissCatchDetailsDoubleNumericFragment nulls it and hides the overlay together.
	 */
	private DoubleNumericEntryFragment catchDoubleNumericFragment;
	
	// location variables
	private LatLng 
	currentLocation,
	pinLocation = null;
	/**
	 * Set to an empty string when a name request starts, then to the returned name, or to the
	 * unknown-location text on a service error; saved with the catch as it stands.
	 */
	private String catchLocationName;
	/**
	 * isBusyGettingLocation blocks a second GPS request and is cleared by a fix, a timeout or a
	 * stop; isBusyGettingNameForLocation blocks a second name request and is cleared in onPause;
	 * isDragAlertDisplayed lets UpdateMap show its drag hint at most once per instance; showMap
	 * tells onBackPressed whether the map panel is open.
	 */
	private boolean 
	isBusyGettingLocation, 
	isBusyGettingNameForLocation,
	isDragAlertDisplayed,
	showMap = false;
	
	// used to decide if we need to update current location
	double timeOfPausingActivity;
	
	/**
	 * Picks the tablet or phone layout, starts loading the map, then binds the views;
	 * setContentView must come first because both later steps look up views and the map fragment
	 * by id.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent callerIntent = getIntent();
		caller = callerIntent.getStringExtra("caller");
		Log.d(TAG, "onCreate, caller=" + caller);
		// Maps the caller extra, a fully qualified class name, to the class didPressSave returns
		// to; any other value only logs an error.
		if (caller.equals(MapActivity.class.getName())) {
			callingClass = MapActivity.class;
		} else if (caller.equals(CatchesV2Activity.class.getName())) {
			callingClass = CatchesV2Activity.class;
		} else if (caller.equals(SonarV2Activity.class.getName())) {
			callingClass = SonarV2Activity.class;
		} else {
			Log.e(TAG, "error please put caller class name");
		}

		if (NewCommonFunctions.checkIfDeviceIsTablet(getApplicationContext()))
			setContentView(R.layout.activity_catch_large);
		else
			setContentView(R.layout.activity_catch);
		
		// The map is only requested here and arrives asynchronously, so mMap stays null until
		// onMapReady runs.
		setUpMapIfNeeded();
		createControlReferences();
		
		// Needed before any marker is added or dragged; the drag listener, UpdateMap and
		// addDraggableMarkerToStartLocation all use this list, and the last clears it each time
		// the map opens.
		pinCatchMarkerArray = new ArrayList<PinCatchMarker>();
	}
	

	/**
	 * Starts GPS updates whose result comes back later as a LOCATION_SERVICES broadcast handled in
	 * performBroadcastAction. Returns at once while a request is running; when location is
	 * disabled it only clears currentLocation and leaves the busy flag false, so the next onResume
	 * asks again.
	 */
	public void getMyCurrentLocation() {
		if (isBusyGettingLocation)
			return;

		// The old fix is dropped first, so a save before the new fix arrives stores a null
		// location unless a pin was placed.
		currentLocation = null;
		// Created lazily and kept for the life of the activity; performBroadcastAction only
		// accepts location broadcasts whose mapType is MY_CURRENT_LOCATION.
		if (locationServices == null) {
			locationServices = new LocationServices(this,
					"MY_CURRENT_LOCATION");
		}
		if (locationServices.checkIfLocationEnabled(this)) {
			isBusyGettingLocation = true;
			// Updates are switched on only when not already running, and the status label changes
			// to the GPS-active text at the same moment.
			if (!locationServices.checkIfLocationManagerIsUpdating()) {
				locationServices.toggleLocationUpdates(true, 60);
				catchLocationNameTextView
						.setText(R.string.gps_active);
			}
		}
	}

	/**
	 * Used when the map opens and in onPause; it clears the busy flag even when no
	 * LocationServices exists yet, so a later getMyCurrentLocation is not blocked by it.
	 */
	public void stopUpdatingLocation() {
		isBusyGettingLocation = false;
		if (locationServices != null) {
			if (locationServices.checkIfLocationEnabled(this)) {
				if (locationServices.checkIfLocationManagerIsUpdating())
					locationServices.toggleLocationUpdates(false, 50);
			}
		}
	}

	/**
	 * Asks GetNameForLocationIntentService for a name for currentLocation; the answer returns as a
	 * NAME_FOR_LOCATION_FOUND broadcast with CALLING_ENTITY equal to TAG. Does nothing without a
	 * fix or while a request is marked busy.
	 */
	public void getLocationName() {
		if (isBusyGettingNameForLocation)
			return;

		if (currentLocation != null) {
			catchLocationName = "";
			isBusyGettingNameForLocation = true;
			Intent geoCodeLocationIntent = new Intent(this,
					GetDataFromExternalServices.GetNameForLocationIntentService.class);
			geoCodeLocationIntent.putExtra("LOCATION_LAT",
					currentLocation.latitude);
			geoCodeLocationIntent.putExtra("LOCATION_LON",
					currentLocation.longitude);
			geoCodeLocationIntent.putExtra("CALLING_ENTITY", TAG);
			startService(geoCodeLocationIntent);
		}
	}

	/**
	 * Binds every view and installs the listeners; it runs once from onCreate after
	 * setContentView, and also creates imageArray, which the thumbnail, delete and save handlers
	 * all rely on.
	 */
	private void createControlReferences() {

		saveProgressBar 		= (ProgressBar) findViewById(R.id.saveProgressBar);

		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.add_catch);
		locationButtonRelativeLayout = (RelativeLayout) findViewById(R.id.locationButtonRelativeLayout);
		// The location button is hidden and the add-location row shown; UpdateMap shows its drag
		// hint only when addCatchLocationTextView is not visible, so this visibility controls that
		// hint.
		locationButtonRelativeLayout.setVisibility(View.GONE);
		
		catchMainImageView 		= (ImageView) findViewById(R.id.catchMainImageView);
		catchDeleteImageImageView = (ImageView) findViewById(R.id.catchDeleteImageImageView);
		catchAddImage1ImageView = (ImageView) findViewById(R.id.catchAddImage1ImageView);
		catchAddImage2ImageView = (ImageView) findViewById(R.id.catchAddImage2ImageView);
		catchAddImage3ImageView = (ImageView) findViewById(R.id.catchAddImage3ImageView);
		catchAddImage4ImageView = (ImageView) findViewById(R.id.catchAddImage4ImageView);

		catchSpeciesImageView 	= (ImageView) findViewById(R.id.catchSpeciesImageView);
		catchSpeciesTextView 	= (TextView) findViewById(R.id.catchSpeciesTextView);
		catchBaitImageView 		= (ImageView) findViewById(R.id.catchBaitImageView);
		catchBaitTextView 		= (TextView) findViewById(R.id.catchBaitTextView);
		catchWeightImageView 	= (ImageView) findViewById(R.id.catchWeightImageView);
		catchLengthImageView 	= (ImageView) findViewById(R.id.catchLengthImageView);
		catchAddNotesImageView = (ImageView) findViewById(R.id.catchAddNotesImageView);
		catchAddNotesTextView = (TextView) findViewById(R.id.catchAddNotesTextView);
		
		shareCatchLinearLayout = (LinearLayout) findViewById(R.id.shareCatchLinearLayout);
		shareCatchCheckBoxImageView = (ImageView) findViewById(R.id.shareCatchCheckBoxImageView);
		shareCatchCheckBoxTextView = (TextView) findViewById(R.id.shareCatchCheckBoxTextView);
		
		privateLocationLinearLayout = (LinearLayout) findViewById(R.id.privateLocationLinearLayout);
		privateLocationCheckBoxImageView = (ImageView) findViewById(R.id.privateLocationCheckBoxImageView);
		privateLocationCheckBoxTextView = (TextView) findViewById(R.id.privateLocationCheckBoxTextView);
		
		redButtonImageView = (ImageView) findViewById(R.id.redButtonImageView);
		yellowButtonImageView = (ImageView) findViewById(R.id.yellowButtonImageView);
		
		catchScrollView = (ScrollView) findViewById(R.id.catchScrollView);

		catchBaitRelativeLayout 	= (RelativeLayout) findViewById(R.id.catchBaitRelativeLayout);
		catchSpeciesRelativeLayout 	= (RelativeLayout) findViewById(R.id.catchSpeciesRelativeLayout);
		catchWeightRelativeLayout 	= (RelativeLayout) findViewById(R.id.catchWeightRelativeLayout);
		catchWeightTextView 		= (TextView) findViewById(R.id.catchWeightTextView);
		catchLengthRelativeLayout 	= (RelativeLayout) findViewById(R.id.catchLengthRelativeLayout);
		catchLengthTextView 		= (TextView) findViewById(R.id.catchLengthTextView);
		catchFragmentLinearLayout 	= (LinearLayout) findViewById(R.id.catchFragmentLinearLayout);

		catchLocationNameTextView =(TextView) findViewById(R.id.catchLocationNameTextView);
		addCatchLocationTextView = (TextView) findViewById(R.id.addCatchLocationTextView);
		addCatchLocationTextView.setVisibility(View.VISIBLE);
		addCatchLocationLinearLayout = (LinearLayout) findViewById(R.id.addCatchLocationLinearLayout);
		addCatchLocationLinearLayout.setVisibility(View.VISIBLE);



		cancelButtonImageView 	= (ImageView) findViewById(R.id.cancelButtonImageView);
		// The cancel button closes the map panel through didPressCancel; pinLocation keeps the
		// last dragged position.
		cancelButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				didPressCancel();
				return false;
			}
		});

		saveButtonImageView 	= (ImageView) findViewById(R.id.saveButtonImageView);
		// Save runs the whole check, store and return sequence in didPressSave.
		saveButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				didPressSave();
				return false;
			}
		});

		// The overlay stays invisible until a weight or length entry opens; a tap on the overlay
		// itself closes the entry without setting a value.
		catchFragmentLinearLayout.setVisibility(View.INVISIBLE);
		catchFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissCatchDetailsDoubleNumericFragment();
			}
		});

		// Photos are kept in memory as decoded bitmaps in the order added; index 0 becomes the
		// first image of the saved catch.
		imageArray = new ArrayList<Bitmap>();

		// Slot n opens the picker while fewer than n photos exist and otherwise shows photo n-1
		// large. With two photos, slot 2 shows imageArray[1] and slot 3 opens the picker; slot 4
		// opens it too, and the new photo is appended at index 2, the first free slot.
		catchAddImage1ImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
			@Override
			public boolean onSuccessfulClick() {
				if (imageArray.size() == 0)
					openImagePickerController();
				else {
					currentImageIndex = 0;
					Bitmap imageBitmap = imageArray.get(0);
					catchMainImageView.setImageBitmap(imageBitmap);
				}
				return false;
			}
		});
		catchAddImage2ImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
			@Override
			public boolean onSuccessfulClick() {
				if (imageArray.size() < 2)
					openImagePickerController();
				else {
					currentImageIndex = 1;
					Bitmap imageBitmap = imageArray.get(1);
					catchMainImageView.setImageBitmap(imageBitmap);
				}
				return false;
			}
		});
		catchAddImage3ImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
			@Override
			public boolean onSuccessfulClick() {
				if (imageArray.size() < 3)
					openImagePickerController();
				else {
					currentImageIndex = 2;
					Bitmap imageBitmap = imageArray.get(2);
					catchMainImageView.setImageBitmap(imageBitmap);
				}
				return false;
			}
		});
		catchAddImage4ImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
			@Override
			public boolean onSuccessfulClick() {
				if (imageArray.size() < 4)
					openImagePickerController();
				else {
					currentImageIndex = 3;
					Bitmap imageBitmap = imageArray.get(3);
					catchMainImageView.setImageBitmap(imageBitmap);
				}
				return false;
			}
		});

		// Removes the photo shown large and selects the last remaining one: with three photos and
		// index 0 deleted, two remain and currentImageIndex becomes 1. updateScreen then hides
		// this button if none remain.
		catchDeleteImageImageView
		.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
			@Override
			public boolean onSuccessfulClick() {
				if (imageArray.size() > currentImageIndex) {
					imageArray.remove(currentImageIndex);
					currentImageIndex = imageArray.size() - 1;
					updateScreen();
				}
				return false;
			}
		});

		// These listeners take the row's icon along with the scroll view, unlike the thumbnail
		// listeners, and forward a completed tap to the matching handler.
		catchSpeciesRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(catchSpeciesImageView, catchScrollView) {
			@Override
			public boolean onSuccessfulClick() {
				didPressSpecies();
				return false;
			}
		});
		catchBaitRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(catchBaitImageView, catchScrollView) {
			@Override
			public boolean onSuccessfulClick() {
				didPressBait();
				return false;
			}
		});
		catchWeightRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(catchWeightImageView, catchScrollView) {
			@Override
			public boolean onSuccessfulClick() {
				didPressCatchWeightButton();
				return false;
			}
		});
		catchLengthRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(catchLengthImageView, catchScrollView) {
			@Override
			public boolean onSuccessfulClick() {
				didPressCatchLengthButton();
				return false;
			}
		});
		
		// Opens the keyboard screen; the note returns through onActivityResult under
		// REQUEST_CODE_KEYBOARD.
		catchAddNotesImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
			@Override
			public boolean onSuccessfulClick() {
				didPressAddNotes();
				return false;
			}
		});
		
		// The red button only asks for confirmation; the form is cleared when the YES answer
		// arrives in performBroadcastAction.
		redButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
			@Override
			public boolean onSuccessfulClick() {
				didPressClearButton();
				return false;
			}
		});
		
		// Any open alert is removed before the map panel is shown.
		yellowButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
			@Override
			public boolean onSuccessfulClick() {
				dismissAlertFloatingFragment();
				didPressLocation();
				return false;
			}
		});

		// Shared by the row and its checkbox. The flag flips first; if it became false while
		// sharing is off, an alert appears and it is set back to true. With sharing off and
		// private location on, a tap flips it to false, fails the check and ends true; with
		// sharing on it stays false.
		View.OnClickListener privateLocationOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isPrivateLocationChecked = !isPrivateLocationChecked;
				if (!isPrivateLocationChecked) {
					// a catch that is not shared must keep its location private
					if (!isShareCatchChecked) {
						alertFloatingFragment = 
								DialogUtils.okFloatingFragment(
										R.id.catchMainRelativeLayout, 50, 
										getString(R.string.sorry), 
										getString(R.string.all_private_catches_automatically_have_private_locations), 
										CatchActivity.this, TAG);
						
						isPrivateLocationChecked = true;
					}
					else {
						// a shared catch may have a public location
						isPrivateLocationChecked = false;
					}
				}
				updateScreen();
			}
		};
		privateLocationLinearLayout.setOnClickListener(privateLocationOnClickListener);
		privateLocationCheckBoxImageView.setOnClickListener(privateLocationOnClickListener);
		
		// Shared by the row and its checkbox. A private account may turn sharing off but not on:
		// the early return fires only when sharing is currently off. Turning sharing off also
		// turns private location on, keeping the rule that an unshared catch has a private
		// location.
		View.OnClickListener shareCatchOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppInstanceData.myUserInfo.getIsPrivateAccount()) {
					if (!isShareCatchChecked) {
						alertFloatingFragment = 
								DialogUtils.okFloatingFragment(
										R.id.catchMainRelativeLayout, 50, 
										getString(R.string.sorry), 
										getString(R.string.your_account_is_private_you_must_change_your_account_to_public_to_share_catches), 
										CatchActivity.this, TAG);
						
						return;
					}
				}
				
				isShareCatchChecked = !isShareCatchChecked;
				if (!isShareCatchChecked) {
					// if private location is not checked force it to check
					if (!isPrivateLocationChecked) {
						isPrivateLocationChecked = true;
						privateLocationCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
						privateLocationCheckBoxTextView.setTextColor(getResources().getColor(R.color.white));
					}
				}
				
				updateScreen();
			}
		};
		shareCatchLinearLayout.setOnClickListener(shareCatchOnClickListener);
		shareCatchCheckBoxImageView.setOnClickListener(shareCatchOnClickListener);
		// These two containers are swapped by showHideMap; they are bound after the listeners,
		// before any tap can reach them.
		catchMapRelativeLayout = (RelativeLayout) findViewById(R.id.catchMapRelativeLayout);
		catchMainRelativeLayout = (RelativeLayout) findViewById(R.id.catchMainRelativeLayout);
	}
	
	// will display no connection alert if there is a problem
	private boolean checkForValidConnection(boolean displayAlertIfNoConnection) {
		// Returns whether IOUtils reports a connection, showing the no-connection alert on failure
		// only when asked to.
		if (!IOUtils.checkConnectivity(this)) {
			if (displayAlertIfNoConnection)
				displayNoConnectionAlert();
			return false;
		}
		return true;
	}
	
	/**
	 * Replaces any open alert with the no-connection message.
	 */
	private void displayNoConnectionAlert() {
		dismissAlertFloatingFragment();
		alertFloatingFragment = DialogUtils.okFloatingFragment(
				R.id.catchMainRelativeLayout, 50, 
				getResources().getString(R.string.sorry), 
				getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);
	}
	
	/**
	 * Shows the map panel and stops GPS updates, then drops a draggable pin at the latest fix, or
	 * at fixed default coordinates when no fix has arrived yet.
	 */
	private void didPressLocation() {
		
		showHideMap(true);
		stopUpdatingLocation();
		
		if (currentLocation == null) {
			addDraggableMarkerToStartLocation(null);
		} else {
			addDraggableMarkerToStartLocation(currentLocation);
		}
	}
	
	/**
	 * Only one of the map panel and the form is visible at a time; showMap records which, for
	 * onBackPressed.
	 */
	private void showHideMap(boolean show) {
		if (show) {
			catchMapRelativeLayout.setVisibility(View.VISIBLE);
			catchMainRelativeLayout.setVisibility(View.GONE);
		} else {
			catchMapRelativeLayout.setVisibility(View.GONE);
			catchMainRelativeLayout.setVisibility(View.VISIBLE);
		}
		showMap = show;
	}
	
	/**
	 * Requests the map asynchronously and installs the drag listener once it is ready. Each drag
	 * end copies the new position into the dragged PinCatchMarker, its PinInfoModel and
	 * pinLocation, which didPressSave later uses as the catch location. Exceptions here, such as a
	 * missing map fragment, are only printed.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			try {
				SupportMapFragment mapFrag =
						(SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.maps);
				mapFrag.getMapAsync(new OnMapReadyCallback() {
					
					@Override
					public void onMapReady(GoogleMap googleMap) {
						mMap = googleMap;
						mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
							@Override
							public void onMarkerDragStart(Marker marker) {}
							@Override
							public void onMarkerDrag(Marker marker) {}
							@Override
							public void onMarkerDragEnd(Marker marker) {
								// The lookup returns null when the dragged marker is not in
								// pinCatchMarkerArray.
								PinCatchMarker pinCatchMarker = findPinCatchMarkerForMarker(marker);
								pinCatchMarker.position = 
										new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
								if (pinCatchMarker.pinCatchInfo.pininfoModel != null)
									pinCatchMarker.pinCatchInfo.pininfoModel.setPinLocation(pinCatchMarker.position);

								// pinLocation is read back from the model, so didPressSave uses
								// the value just stored there.
								pinLocation = pinCatchMarker.pinCatchInfo.pininfoModel.getPinLocation();
								Timber.d("lat %s", pinCatchMarker.pinCatchInfo.pininfoModel.getPinLocation().latitude);
								Timber.d("lon %s", pinCatchMarker.pinCatchInfo.pininfoModel.getPinLocation().longitude);
							}
						});
					}
				});
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * pinCatchMarkerArray holds the pins UpdateMap draws and is refilled with one pin each time
	 * addDraggableMarkerToStartLocation runs; locationServices is created lazily by
	 * getMyCurrentLocation.
	 */
	private ArrayList<PinCatchMarker> pinCatchMarkerArray;
	private LocationServices locationServices;
	
	/**
	 * Posted to the UI thread after a pin is built off it; clears the map and redraws each
	 * PinCatchMarker with its icon and draggable flag, keeping the new Marker on the
	 * PinCatchMarker so drag events can be matched back to it.
	 */
	private class UpdateMap implements Runnable {
		@Override
		public void run() {
			mMap.clear();
			for (int i = 0; i < pinCatchMarkerArray.size(); i++) {
				try {
					PinCatchMarker pinCatchMarker = pinCatchMarkerArray.get(i);
					
					MarkerOptions markerOption = new MarkerOptions()
					.position(pinCatchMarker.position)
					.title("CATCH LOCATION")
					.snippet("YOU MAY DRAG THIS PIN AROUND")
					.icon(BitmapDescriptorFactory.fromBitmap(pinCatchMarker.icon));
					
					pinCatchMarker.marker = mMap.addMarker(markerOption);
					pinCatchMarker.marker.setDraggable(pinCatchMarker.isDraggable);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// This finally block runs once per pin, so the camera centers on the first pin
					// after each one is drawn, and the drag hint shows at most once because
					// isDragAlertDisplayed is set.
					CameraUpdate update = CameraUpdateFactory.newLatLng( 
							pinCatchMarkerArray.get(0).position);
					mMap.moveCamera(update);

					// show the user he can drag the pin to change the location
					if (addCatchLocationTextView.getVisibility() != View.VISIBLE && !isDragAlertDisplayed) {
						isDragAlertDisplayed = true;
						dismissAlertFloatingFragment();
						alertFloatingFragment =
								DialogUtils.okFloatingFragment(
										R.id.catchMapRelativeLayout, 50, 
										getString(R.string.invalid_location), 
										getString(R.string.you_may_now_drag_your_pin_around), 
										CatchActivity.this, TAG);
					}
				}
			}
		}
	}
	
	/**
	 * Replaces any pin with a new draggable one at location, or at the default coordinates when
	 * location is null. pinLocation is set to the start position, so a save without dragging uses
	 * it. The pin is built on a new thread, and the finally block posts UpdateMap whether or not
	 * building failed. mMap must already be ready.
	 */
	private void addDraggableMarkerToStartLocation(final LatLng location) {
		final LatLng defaultLocation = new LatLng(40.111688, -98.613281);
		pinCatchMarkerArray.clear();
		mMap.clear();
		Thread thread_ = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					LatLng startLocation = defaultLocation;
					if (location != null) {
						startLocation = location;
					}
					pinLocation = startLocation;
					// The pin is a PinInfoModel owned by the current user with type 6 and key -1,
					// wrapped in a PinCatchInfo.
					PinCatchInfo currentPinInfo = new PinCatchInfo();
					PinInfoModel currentPinInfoModel = new PinInfoModel();
					currentPinInfoModel.setUserInfo(AppInstanceData.myUserInfo);
					currentPinInfoModel.setPinType(6);
					currentPinInfoModel.setPkMyPins(-1);
					currentPinInfoModel.setPinLocation(startLocation);
					currentPinInfo.pininfoModel = currentPinInfoModel;
					PinCatchMarker pinCatchMarker = new PinCatchMarker(null, currentPinInfo, CatchActivity.this, 0);
					pinCatchMarker.loadIcon();
					pinCatchMarker.setPosition();
					pinCatchMarker.setDraggable();
					pinCatchMarkerArray.add(pinCatchMarker);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					runOnUiThread(new UpdateMap());
				}
			}
		});
		thread_.start();
	}
	
	/**
	 * Linear scan comparing each stored Marker with the dragged one; returns the last match, or
	 * null when the list is empty or nothing matches.
	 */
	private PinCatchMarker findPinCatchMarkerForMarker(Marker marker) {
		PinCatchMarker returnPinCatchMarker = null;
		if (pinCatchMarkerArray.size() > 0) {
			for (int i = 0; i < pinCatchMarkerArray.size(); i++) {
				PinCatchMarker tempPinCatchMarker = pinCatchMarkerArray.get(i);
				if (tempPinCatchMarker.marker.equals(marker))
					returnPinCatchMarker = tempPinCatchMarker;
			}
		}
		return returnPinCatchMarker;
	}
	
	/**
	 * Points the picture dialog at one fixed file in external storage, so each camera shot
	 * overwrites the previous one; the bitmap is decoded into imageArray as soon as the camera
	 * result returns. The same URI is kept in savedCameraImageUri for that result.
	 */
	private void openImagePickerController() {
		File photo = 
				new File(Environment.getExternalStorageDirectory(),  "fishhunter_my_catch_picture.jpg");

		savedImageUri = Uri.fromFile(photo);
		DialogUtils.selectPictureDialog(this, REQUEST_CODE_PICTURE_LIBRARY, REQUEST_CODE_CAMERA, REQUEST_CODE_SONAR_GALLERY, savedImageUri);
		savedCameraImageUri = savedImageUri;
	}
	
	/**
	 * Redraws the form from the fields: delete button, the four thumbnails, the large photo, any
	 * weight or length whose unit no longer matches the app setting, and both checkboxes. Called
	 * after each change to photos or flags and on every onResume.
	 */
	private void updateScreen() {

		if (imageArray.size() == 0) {
			catchDeleteImageImageView.setVisibility(View.GONE);
		}else {
			catchDeleteImageImageView.setVisibility(View.VISIBLE);
		}
		
		ArrayList<ImageView> imageViewList = new ArrayList<ImageView>();
		imageViewList.add(catchAddImage1ImageView);
		imageViewList.add(catchAddImage2ImageView);
		imageViewList.add(catchAddImage3ImageView);
		imageViewList.add(catchAddImage4ImageView);
		
		// Filled slots show their bitmap and empty ones the camera placeholder; the slot whose
		// index equals currentImageIndex also fills the large view.
		for (int i = 0; i < 4; i++) {
			ImageView currentImageView = imageViewList.get(i);

			if (imageArray.size() > i) {
				Bitmap currentBitmap = imageArray.get(i);
				
				currentImageView.setImageBitmap(currentBitmap);
				
				if (i == currentImageIndex)
					catchMainImageView.setImageBitmap(currentBitmap);
			}else
				currentImageView.setImageResource(R.drawable.picture_camera_with_padding_128x127);
		}
		// display no catch image if no catch image
		if (imageArray.size() == 0 && AppInstanceData.noCatchImage != null){
				// With no photos the large view falls back to the shared no-catch image loaded in
				// onResume, when it loaded.
				catchMainImageView.setImageBitmap(AppInstanceData.noCatchImage);
		}
		
		Log.d(TAG, "lengthIconState="+ lengthIconState);
		// Only values already shown are reconverted, because DISPLAYING_NO_VALUE matches neither
		// branch. Metric prints the stored value with two decimals, so 1.5 becomes 1.50 above Kgs.
		if (AppInstanceData.isMetric){
			if (weightIconState == DISPLAYING_VALUE_IN_IMPERIAL) {
				String currentValueInKgs = String.format(Locale.ENGLISH, "%.2f", catchWeight);
				currentValueInKgs += "\nKgs";
				weightIconState = DISPLAYING_VALUE_IN_METRIC;

				catchWeightTextView.setVisibility(View.VISIBLE);
				catchWeightTextView.setText(currentValueInKgs);
				catchWeightImageView.setVisibility(View.INVISIBLE);
			}
			if (lengthIconState == DISPLAYING_VALUE_IN_IMPERIAL) {
				String currentValueInMeters = String.format(Locale.ENGLISH, "%.2f", catchLength);
				currentValueInMeters += "\nmeters";
				lengthIconState 		= DISPLAYING_VALUE_IN_METRIC;

				catchLengthTextView.setText(currentValueInMeters);
				catchLengthTextView.setVisibility(View.VISIBLE);
				catchLengthImageView.setVisibility(View.INVISIBLE);
			}
		}else {
			// The pound value is printed with three decimals and split at the point; the whole
			// part gives pounds and 0. plus the decimals goes to getClosestOunce. If the
			// conversion gives 3.307, the label is 3lbs above the ounce string for 0.307.
			// Locale.ENGLISH keeps the separator a point so the split works.
			if (weightIconState == DISPLAYING_VALUE_IN_METRIC) {
				float catchWeightInPounds = NewCommonFunctions.convertKilogramsToPounds(catchWeight);
				String currentValueInPoundsString = String.format(Locale.ENGLISH, "%.3f", catchWeightInPounds);
				
				String [] output = currentValueInPoundsString.split("\\.");
				
				Log.d(TAG,"currentValueInPoundsString " + currentValueInPoundsString);
				
				
				
				String closestOunceString = NewCommonFunctions.getClosestOunce("0." +  output[1]);
				String displayString = "" + output[0] + "lbs";
				displayString += "\n" + closestOunceString + "oz";
				weightIconState = DISPLAYING_VALUE_IN_IMPERIAL;

				catchWeightTextView.setVisibility(View.VISIBLE);
				catchWeightTextView.setText(displayString);
				catchWeightImageView.setVisibility(View.INVISIBLE);
			}
			// Same split as the weight: if the conversion gives 2.500 feet, the label is 2 fts
			// above the inch string for 0.500.
			if (lengthIconState == DISPLAYING_VALUE_IN_METRIC) {
				float catchLengthInFeet = NewCommonFunctions.convertMetersToFeet(catchLength);
				String currentValueInFeetString = String.format(Locale.ENGLISH, "%.3f", catchLengthInFeet);
				
				String [] output = currentValueInFeetString.split("\\.");
				
				Log.d(TAG,"currentValueInFeetString " + currentValueInFeetString);
				
				String closestInchString = NewCommonFunctions.getClosestInch("0." +  output[1]);
				String displayString = "" + output[0] + " fts";
				displayString += "\n" + closestInchString + " in";
				
				lengthIconState 		= DISPLAYING_VALUE_IN_IMPERIAL;

				catchLengthTextView.setText(displayString);
				catchLengthTextView.setVisibility(View.VISIBLE);
				catchLengthImageView.setVisibility(View.INVISIBLE);
			}
		}
		
		// Checkboxes are redrawn from the flags: checked with white text, unchecked with light
		// gray.
		if (isShareCatchChecked) {
			shareCatchCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
			shareCatchCheckBoxTextView.setTextColor(getResources().getColor(R.color.white));
		}else {
			shareCatchCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
			shareCatchCheckBoxTextView.setTextColor(getResources().getColor(R.color.light_gray));
		}
		
		if (isPrivateLocationChecked) {
			privateLocationCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
			privateLocationCheckBoxTextView.setTextColor(getResources().getColor(R.color.white));
		}else {
			privateLocationCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
			privateLocationCheckBoxTextView.setTextColor(getResources().getColor(R.color.light_gray));
		}
	}

	/**
	 * Created anew by each registerReceiver call and removed by unregisterReceiver, the two paired
	 * through onResume and onPause.
	 */
	BroadcastReceiver mReceiver;

	/**
	 * Listens for this app's broadcast action and passes any intent carrying a broadcastAction
	 * extra to performBroadcastAction; intents without it are ignored. RECEIVER_NOT_EXPORTED keeps
	 * other apps' broadcasts out.
	 */
	private void registerReceiver() {
		String intentFilterName = "com.velnevel.fishhunter.broadcast";
		IntentFilter filter = new IntentFilter(intentFilterName);
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String broadcastAction = intent.getStringExtra("broadcastAction");
				if (broadcastAction != null) {
					performBroadcastAction(context, intent, broadcastAction);
				}
			}
		};
		ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * This private overload shares the framework method's name and passes it the receiver from the
	 * last registerReceiver.
	 */
	private void unregisterReceiver() {
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * Reports the screen name through NewCommonFunctions each time the screen starts.
	 */
	@Override
	public void onStart () {
		super.onStart();
		NewCommonFunctions.sendGoogleAnalyticsData(this, "Catch Screen");
	}
	
	/**
	 * Restores shared app state and the no-catch image before updateScreen uses them, and
	 * registers the receiver before asking for a location so the LOCATION_SERVICES reply is
	 * received. A new fix is requested when there is none or the pause lasted over 120 seconds:
	 * paused at 1000 and resumed at 1100 keeps the old fix, resumed at 1130 asks again. A private
	 * account resets the two flags each time.
	 */
	@Override
	public void onResume() {
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		AppInstanceData.isAppInForeground = true;
		NewCommonFunctions.loadNoCatchImage(this);
		super.onResume();
		registerReceiver();
		double currentTime = NewCommonFunctions.getUnixTimestampInSeconds();
		saveProgressBar.setVisibility(View.INVISIBLE);
		// if not been on this screen for 2 minutes update current location
		if ((currentLocation == null) || (currentTime - timeOfPausingActivity > 120)) {
			getMyCurrentLocation();
		}
		
		if (AppInstanceData.myUserInfo.getIsPrivateAccount()) {
			isShareCatchChecked = false;
			isPrivateLocationChecked = true;
		}
		
		updateScreen();
		// A one-time request to show the form rather than the map; it is cleared as soon as it is
		// used.
		if (AppInstanceData.forceCatchToFront) {
			AppInstanceData.forceCatchToFront = false;
			showHideMap(false);
		}
	}

	/**
	 * Saves shared app state, stops broadcasts and GPS, clears both busy flags so the next resume
	 * can start fresh requests, and records the pause time onResume compares with.
	 */
	@Override
	public void onPause() {
		NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground = false;
		super.onPause();
		unregisterReceiver();
		stopUpdatingLocation();
		isBusyGettingLocation = false;
		isBusyGettingNameForLocation = false;
		timeOfPausingActivity = NewCommonFunctions.getUnixTimestampInSeconds();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Opens the species picker with CALLER 7 and MODE 0; the choice returns to onActivityResult as
	 * SINGLE_CHOICE_IDX and SINGLE_CHOICE_NAME.
	 */
	private void didPressSpecies() {
		
		Intent intent = CommonFunctions
				.getIntentWithNoTransitionAnimation(this, SpeciesBaitActivity.class);
		
		intent.putExtra("CALLER", 7);
		intent.putExtra("MODE", 0);
		startActivityForResult(intent, REQUEST_CODE_SINGLE_SPECIES);
	}

	/**
	 * The bait picker is the same activity started with CALLER 6; its answer comes back under
	 * REQUEST_CODE_SINGLE_BAIT.
	 */
	private void didPressBait() {
		Intent intent = CommonFunctions
				.getIntentWithNoTransitionAnimation(this, SpeciesBaitActivity.class);
		intent.putExtra("CALLER", 6);
		intent.putExtra("MODE", 0);
		startActivityForResult(intent, REQUEST_CODE_SINGLE_BAIT);
	}

	/**
	 * Sends the committed note if it has non-blank text, otherwise a non-blank draft, otherwise
	 * nothing. The draft is dropped once sent and comes back only if the keyboard returns it
	 * again.
	 */
	private void didPressAddNotes() {
		Intent intent = CommonFunctions
				.getIntentWithNoTransitionAnimation(this, KeyboardActivity.class);
		if (note != null && !note.trim().isEmpty())	
			intent.putExtra("NOTE", note);
		else if (savedUnfinishedNote != null && !savedUnfinishedNote.trim().isEmpty())	
			intent.putExtra("NOTE", savedUnfinishedNote);
		savedUnfinishedNote = null;
		startActivityForResult(intent, REQUEST_CODE_KEYBOARD);
	}
	
	/**
	 * Resets the form's fields and labels to empty and the flags to the account's defaults, then
	 * recycles and drops every photo bitmap; recycled bitmaps must not be drawn again, and
	 * didPressSave detaches them from catchData before calling this. Location and catchData are
	 * not reset here.
	 */
	private void clearScreen() {
		
		if (AppInstanceData.myUserInfo.getIsPrivateAccount()) {
			isShareCatchChecked = false;
			isPrivateLocationChecked = true;
		} else {
			isShareCatchChecked = true;
			isPrivateLocationChecked = false;
		}
		
		catchSpeciesTextView.setText(null);
		catchSpeciesImageView.setVisibility(View.VISIBLE);

		catchBaitTextView.setText(null);
		catchBaitImageView.setVisibility(View.VISIBLE);

		weightIconState = DISPLAYING_NO_VALUE;
		
		catchWeightTextView.setText(null);
		catchWeightImageView.setVisibility(View.VISIBLE);

		lengthIconState=DISPLAYING_NO_VALUE;
		
		catchLengthTextView.setText(null);
		catchLengthImageView.setVisibility(View.VISIBLE);
		
		catchAddNotesTextView.setText(getString(R.string.add_notes));

		if (imageArray != null && imageArray.size() > 0) {
			for (int i = 0; i < imageArray.size(); i++) {
				Bitmap currentBitmap = imageArray.get(i);
				currentBitmap.recycle();
			}
			imageArray.clear();
		}
		
		catchWeight 	= 0;
		catchLength 	= 0;
		note = "";
		speciesIDX = 0;
		baitIDX = 0;
		speciesNameString = null;
		baitNameString = null;
		
		updateScreen();
	}
	
	/**
	 * Closes the map panel only; pinLocation keeps the last dragged position.
	 */
	private void didPressCancel() {
		showHideMap(false);
	}

	/**
	 * Steps in order: pinLocation replaces currentLocation, the login check and the free-user
	 * limit can stop with an alert, then catchData is filled and stored. On success an upload is
	 * requested, both locations are cleared and a toast shown; either way the bitmaps are
	 * detached. A failed store returns with the form kept; success clears the form and starts
	 * callingClass.
	 */
	private void didPressSave() {
		if (pinLocation != null) {
			if (!pinLocation.equals(currentLocation)) {
				currentLocation = pinLocation;
			}
		}
		// make sure the user is logged in
		if (!(AppInstanceData.myAppData.getIsUserLoggedIn())) {
			
			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(
					R.id.catchMainRelativeLayout, 50, 
					getString(R.string.invalid_location), 
					getString(R.string.you_must_login_to_use_this_function), 
					CatchActivity.this, TAG);
			
			saveProgressBar.setVisibility(View.INVISIBLE);
			return;
		}
		
		// free users may only save 5 catches
		int catchCount = AppInstanceData.myFhDbHelper.getNumberOfUndeletedCatchesForUser(String.valueOf(AppInstanceData.myUserInfo.getUseridx()));
		// A user with 5 undeleted catches, no sonar connection, user type other than 2 and no pro
		// version gets the upgrade alert and nothing is stored; with 4 catches, or with any of
		// those three exemptions, the save goes on.
		if (catchCount >= 5) {
			// if has sonar or is fhc no limit
			boolean hasSonar = AppInstanceData.myFhDbHelper.checkIfInstanceHasConnectedToSonar();
			boolean isFhc = AppInstanceData.myUserInfo.getUserType() == 2;
			
			if ((!hasSonar) && (!isFhc) && (!AppInstanceData.isProVersion)) {
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50, 
						getString(R.string.must_upgrade), getString(R.string.sorry_you_can_only_save_5_catches), CatchActivity.this, TAG);
				saveProgressBar.setVisibility(View.INVISIBLE);
				return;
			}
		}
		
		
		// Created once with primary key -1 and then reused; each save rewrites the timestamp, the
		// user and all form values on it.
		if (catchData == null) {
			catchData = new CatchData();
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
		// Only filled photo slots are set; after an earlier save the other slots hold the null
		// that the cleanup below left.
		if (imageArray.size() > 0)
			catchData.setFirstImage(imageArray.get(0));
		if (imageArray.size() > 1)
			catchData.setSecondImage(imageArray.get(1));
		if (imageArray.size() > 2)
			catchData.setThirdImage(imageArray.get(2));
		if (imageArray.size() > 3)
			catchData.setFourthImage(imageArray.get(3));
		
		// Stores the catch through the shared database helper; its boolean result decides
		// everything below.
		boolean success = AppInstanceData.myFhDbHelper.addOrUpdateCatch(catchData, 0, false);
		
		if (!success) {
			Log.e(TAG, "ErrorDialog while add or update catch from CatchActivity");
		}else {
			// The upload request goes to MasterUploaderServices with the application context;
			// clearing both locations means the next catch needs a new fix or pin.
			MasterUploaderServices.requestCatchUpload(getApplicationContext());
			currentLocation = null;
			pinLocation = null;
			NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.your_catch_has_been_successfully_saved), Toast.LENGTH_LONG);
		}

		// clear out the bitmaps
		catchData.setFirstImage(null);
		catchData.setSecondImage(null);
		catchData.setThirdImage(null);
		catchData.setFourthImage(null);

		// a failed save keeps the form so the catch can be saved again
		if (!success)
			return;

		clearScreen();

		// Returns to the screen that opened this one; map and sonar callers are brought forward
		// with FLAG_ACTIVITY_REORDER_TO_FRONT, while the catches list gets a plain start.
		Intent intent = CommonFunctions
				.getIntentWithNoTransitionAnimation(CatchActivity.this, callingClass);
		if (callingClass.equals(CatchesV2Activity.class)) {
			// do nothing
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}

		startActivity(intent);
	}
	
	/**
	 * The answer comes back as an ALERT_FRAGMENT_RESULT broadcast whose CALLING_ENTITY is TAG
	 * followed by YES_NO_CLEAR_ALL.
	 */
	private void didPressClearButton() {
		
		yesNoClearAllFloatingFragment = 
				DialogUtils.yesNoFloatingFragment(R.id.catchMainRelativeLayout, 50, 
						getString(R.string.clear_all), 
						getString(R.string.are_you_sure_you_want_to_clear_all), 
						CatchActivity.this, TAG + "YES_NO_CLEAR_ALL");
	}
	
	/**
	 * Each dismiss helper removes its fragment and nulls the field, so calling one with nothing
	 * shown does nothing.
	 */
	private void dismissAlertFloatingFragment() {
		if (alertFloatingFragment != null) {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}
	
	private void dismissYesNoClearAllFloatingFragment() {
		if (yesNoClearAllFloatingFragment != null) {
			yesNoClearAllFloatingFragment.removeFragment();
			yesNoClearAllFloatingFragment = null;
		}
	}
	
	/**
	 * Also hides the overlay, keeping it visible only while an entry fragment exists.
	 */
	private void dismissCatchDetailsDoubleNumericFragment() {
		if (catchDoubleNumericFragment != null) {
			catchDoubleNumericFragment.removeFragment();
			catchDoubleNumericFragment = null;
			catchFragmentLinearLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Closes any open entry first, so the null check below passes and only one entry fragment is
	 * attached. The fragment starts at the current weight in kilograms; its result arrives as a
	 * DOUBLE_NUMERIC_ENTRY_FRAGMENT broadcast carrying NEW_WEIGHT.
	 */
	private void didPressCatchWeightButton() {
		dismissCatchDetailsDoubleNumericFragment();
		if (catchDoubleNumericFragment == null) {
			catchFragmentLinearLayout.setVisibility(View.VISIBLE);
			catchDoubleNumericFragment = new DoubleNumericEntryFragment();
			
			Bundle bundle = new Bundle();
			bundle.putBoolean("IS_WEIGHT", true);
			bundle.putFloat("START_VALUE", catchWeight);
			Log.d(TAG, "catchWeight="+catchWeight);
			catchDoubleNumericFragment.setArguments(bundle);
			catchDoubleNumericFragment.onCreate(null);
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
			fragmentTransition.add(R.id.catchFragmentLinearLayout, catchDoubleNumericFragment);
			fragmentTransition.commit();
		}
	}

	/**
	 * Same as the weight entry, with IS_WEIGHT false and the current length in meters; the result
	 * carries NEW_LENGTH.
	 */
	private void didPressCatchLengthButton() {
		dismissCatchDetailsDoubleNumericFragment();
		if (catchDoubleNumericFragment == null) {
			catchFragmentLinearLayout.setVisibility(View.VISIBLE);
			catchDoubleNumericFragment = new DoubleNumericEntryFragment();
			
			Bundle bundle = new Bundle();
			bundle.putBoolean("IS_WEIGHT", false);
			bundle.putFloat("START_VALUE", catchLength);
			catchDoubleNumericFragment.setArguments(bundle);
			catchDoubleNumericFragment.onCreate(null);
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
			fragmentTransition.add(R.id.catchFragmentLinearLayout, catchDoubleNumericFragment);
			fragmentTransition.commit();
		}
	}
	
	/**
	 * Handles answers from the picture dialog, the species and bait pickers and the keyboard; only
	 * RESULT_OK is handled. The camera and sonar branches check data for null themselves; the
	 * others expect it set.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// only successful results are handled
		if (resultCode == RESULT_OK) {
			if (data == null) {
				Log.e(TAG, "data intent is null");
			}
			// Library pick: the returned URI is resolved to a file path, decoded by
			// sanitizeImageForSize, appended and selected; a failure at any step shows the
			// not-accessible alert.
			if (requestCode == REQUEST_CODE_PICTURE_LIBRARY) {
				savedImageUri = data.getData();
				boolean errorInImageLocation = true;
				String path = MediaKernel.getPath(getApplicationContext(), savedImageUri);

				if (CommonFunctions.checkForNonEmptyAndNonNullString(path)) {
					Uri imageUri = Uri.parse(path);
					if (imageUri != null) {
						Bitmap currentBitmap = NewCommonFunctions.sanitizeImageForSize(imageUri);
						if (currentBitmap != null) {
							imageArray.add(currentBitmap);
							currentImageIndex = imageArray.size() - 1;
							updateScreen();
							errorInImageLocation = false;
						}
					}
				}
				
				if (errorInImageLocation) {
					dismissAlertFloatingFragment();
					alertFloatingFragment = DialogUtils.okFloatingFragment(
							R.id.catchMainRelativeLayout, 50, 
							getString(R.string.sorry), getString(R.string.the_image_you_chose_is_not_accessible), 
							CatchActivity.this, TAG);
				}
			} else if (requestCode == REQUEST_CODE_CAMERA) {
				// the camera writes the picture to the saved camera uri
				if (data == null || savedCameraImageUri != null) {
					// The picture is read from the file given to the camera, whether or not a
					// result intent is returned.
					boolean errorInImageLocation = true;
					// The path part of savedCameraImageUri is handed to sanitizeImageForSize; a
					// null URI, an empty path or a failed decode shows the not-accessible alert.
					if (savedCameraImageUri != null && CommonFunctions.checkForNonEmptyAndNonNullString(savedCameraImageUri.getPath())) {
						
						Bitmap currentBitmap = NewCommonFunctions.sanitizeImageForSize(Uri.parse(savedCameraImageUri.getPath()));
						if (currentBitmap != null) {
							imageArray.add(currentBitmap);
							currentImageIndex = imageArray.size() - 1;
							updateScreen();
							errorInImageLocation = false;
						}
					}
					
					if (errorInImageLocation) {
						dismissAlertFloatingFragment();
						alertFloatingFragment = DialogUtils.okFloatingFragment(
								R.id.catchMainRelativeLayout, 50, 
								getString(R.string.sorry), getString(R.string.the_image_you_chose_is_not_accessible), 
								CatchActivity.this, TAG);
					}
				}
			} else if (requestCode == REQUEST_CODE_SONAR_GALLERY) {
				// the image returned from sonar v2 gallery
				
				if (data == null || !data.hasExtra("SONAR_IMAGE_NAME"))
					return;
				
				// The returned name is looked up in the sonar image cache directory and, if the
				// file exists and decodes, appended and selected; otherwise nothing happens and no
				// alert is shown.
				String sonarImageName = data.getStringExtra("SONAR_IMAGE_NAME");
				File sonarCacheFile = NewCommonFunctions.getSonarImageCacheDir(getApplicationContext());
				if (CommonFunctions.checkForFileInCache(sonarImageName, sonarCacheFile)) {
					Bitmap bitmap = CommonFunctions.getBitmapFromLocalDrive(sonarImageName, sonarCacheFile);
					if (bitmap != null){
						Log.d(TAG, "sonar gallery image");
						imageArray.add(bitmap);
						currentImageIndex = imageArray.size() - 1;
						updateScreen();
						
					}
				}
			} else if (requestCode == REQUEST_CODE_SINGLE_SPECIES) {
				// returning with a species picked for index
				if (data.hasExtra("SINGLE_CHOICE_IDX") && data.hasExtra("SINGLE_CHOICE_NAME")) {
					// A missing index or name is only logged and the values are stored anyway.
					// Spaces become line breaks in the label, so Largemouth Bass shows on two
					// lines.
					int speciesIdx = data.getIntExtra("SINGLE_CHOICE_IDX", -1);
					String speciesName = data.getStringExtra("SINGLE_CHOICE_NAME");
					if (speciesIdx == -1 || !CommonFunctions.checkForNonEmptyAndNonNullString(speciesName))
						Log.e(TAG, "the return intent was not set up properly");

					speciesNameString = speciesName;
					speciesIDX = speciesIdx;

					catchSpeciesTextView.setText(speciesName.replace(" ", "\n"));
					catchSpeciesTextView.setVisibility(View.VISIBLE);
					catchSpeciesImageView.setVisibility(View.INVISIBLE);
				}
			} else if (requestCode == REQUEST_CODE_SINGLE_BAIT) {
				// returning with a BAIT picked for index
				if (data.hasExtra("SINGLE_CHOICE_IDX") && data.hasExtra("SINGLE_CHOICE_NAME")) {
					// Bait follows the same rules as species.
					int baitIdx = data.getIntExtra("SINGLE_CHOICE_IDX", -1);
					String baitName = data.getStringExtra("SINGLE_CHOICE_NAME");
					if (baitIdx == -1 || !CommonFunctions.checkForNonEmptyAndNonNullString(baitName))
						Log.e(TAG, "the return intent was not set up properly");
					
					baitNameString = baitName;
					baitIDX = baitIdx;

					catchBaitTextView.setText(baitName.replace(" ", "\n"));
					catchBaitTextView.setVisibility(View.VISIBLE);
					catchBaitImageView.setVisibility(View.INVISIBLE);
				}
			} else if (requestCode == REQUEST_CODE_KEYBOARD)  {
				// A committed note is trimmed, and an empty one restores the placeholder label; a
				// draft without KEYBOARD_RESULT is kept in savedUnfinishedNote for the next
				// opening and leaves note unchanged.
				if (data.hasExtra("KEYBOARD_RESULT")) {
					note = data.getStringExtra("KEYBOARD_RESULT");
					//remove white spaces
					note = note.trim();
					if (note.isEmpty()) {
						catchAddNotesTextView.setText(getString(R.string.add_notes));
					}else {
						catchAddNotesTextView.setText(note);
					}
					savedUnfinishedNote = null;
					
				}else if (data.hasExtra("SAVED_UNFINISHED_NOTE")) {
					savedUnfinishedNote = data.getStringExtra("SAVED_UNFINISHED_NOTE");

				}
			}
		}
	}
	
	/**
	 * Closes the yes/no dialog and the entry fragment; the plain alert is closed by
	 * dismissAlertFloatingFragment instead.
	 */
	private void dismissAllFragments() {
		dismissYesNoClearAllFloatingFragment();
		dismissCatchDetailsDoubleNumericFragment();
	}
	
	/**
	 * Back closes the map first, and leaves the activity only when the form is showing.
	 */
	@Override
	public void onBackPressed() {
		if (showMap) {
			showHideMap(false);
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs when the activity is brought back by a new intent; it turns off the transition
	 * animation and re-reads the caller so the next save returns to the new caller.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		overridePendingTransition(0, 0);
		caller = intent.getExtras().getString("caller");
		Log.d(TAG, "onNewIntent, caller" + caller);
		if (caller.equals(MapActivity.class.getName())) {
			callingClass = MapActivity.class;
		} else if (caller.equals(CatchesV2Activity.class.getName())) {
			callingClass = CatchesV2Activity.class;
		} else if (caller.equals(SonarV2Activity.class.getName())) {
			callingClass = SonarV2Activity.class;
		} else {
			Log.e(TAG, "error please put caller class name");
		}
	}

	/**
	 * Routes each broadcast by its action: alert answers, entry fragment results, GPS results,
	 * location names and notifications. Alert and name replies for another CALLING_ENTITY are
	 * ignored.
	 */
	public void performBroadcastAction(Context context, Intent data, String broadcastAction) {
		if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
			if (data.getStringExtra("CALLING_ENTITY").equals(TAG)) {
				String returnedStringValue = data.getStringExtra("RESULT");
				// OK or an outside dismissal closes the plain alert; YES on the clear-all dialog
				// closes fragments and clears the form, while NO or dismissal only closes that
				// dialog.
				if (returnedStringValue.equals("OK") || returnedStringValue.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
					dismissAlertFloatingFragment();
				}
			} else if (data.getStringExtra("CALLING_ENTITY").equals(TAG + "YES_NO_CLEAR_ALL")) {
				String returnedStringValue = data.getStringExtra("RESULT");
				if (returnedStringValue.equals("YES")) {
					dismissAllFragments();
					clearScreen();
				}else if (returnedStringValue.equals("NO") || returnedStringValue.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
					dismissYesNoClearAllFloatingFragment();
				}
			}
		} else if (broadcastAction.equals("DOUBLE_NUMERIC_ENTRY_FRAGMENT")) {
			// REMOVE closes the entry; SET stores the new value and redraws its label and icon
			// state.
			if (data.hasExtra("DID_PRESS_REMOVE")) {
				dismissCatchDetailsDoubleNumericFragment();
			}else if (data.hasExtra("DID_PRESS_SET")) {
				if (data.hasExtra("NEW_WEIGHT")) {
					// The weight is stored in kilograms as it arrives; metric shows two decimals,
					// so 2.5 shows as 2.50 above Kgs, while imperial splits the pound value as in
					// updateScreen. A missing value reads as 0.
					catchWeight = data.getFloatExtra("NEW_WEIGHT", 0);
					Log.d(TAG, "RAW NEW WEIGHT=" + catchWeight);
					String currentValueString = null;
					
					if (AppInstanceData.isMetric) {
						currentValueString = String.format(Locale.ENGLISH, "%.2f", catchWeight);
						currentValueString += "\nKgs";
						weightIconState = DISPLAYING_VALUE_IN_METRIC;
					}
					else {
						float weightInPounds = NewCommonFunctions.convertKilogramsToPounds(catchWeight);
						String currentValueInPoundsString = String.format(Locale.ENGLISH, "%.3f", weightInPounds);
						String [] output = currentValueInPoundsString.split("\\.");
						Log.d(TAG,"currentValueInPoundsString " + currentValueInPoundsString);
						
						String closestOunceString = NewCommonFunctions.getClosestOunce("0." +  output[1]);
						currentValueString = "" + output[0] + "lbs";
						currentValueString += "\n" + closestOunceString + "oz";
						weightIconState = DISPLAYING_VALUE_IN_IMPERIAL;
					}

					catchWeightTextView.setVisibility(View.VISIBLE);
					catchWeightTextView.setText(currentValueString);
					
					catchWeightImageView.setVisibility(View.INVISIBLE);
				}else if (data.hasExtra("NEW_LENGTH")) {
					// The length is in meters, shown with two decimals in metric or as feet and
					// inches in imperial; a missing value reads as -1.
					catchLength = data.getFloatExtra("NEW_LENGTH", -1);
					Log.d(TAG, "RAW NEW LENGTH SET TO " + catchLength);
					String currentValueString = null;
					
					if (AppInstanceData.isMetric) {
						currentValueString = String.format(Locale.ENGLISH, "%.2f", catchLength);
						currentValueString += "\nmeters";	
						lengthIconState = DISPLAYING_VALUE_IN_METRIC;
					}
					else {
						float lengthInFeet = NewCommonFunctions.convertMetersToFeet(catchLength);
						String currentValueInFeetString = String.format(Locale.ENGLISH, "%.3f", lengthInFeet);
						String [] output = currentValueInFeetString.split("\\.");
						
						Log.d(TAG,"currentValueInFeetString " + currentValueInFeetString);
						String closestInchString = NewCommonFunctions.getClosestInch("0." +  output[1]);
						currentValueString = "" + output[0] + " fts";
						currentValueString += "\n" + closestInchString + " in";
						lengthIconState = DISPLAYING_VALUE_IN_IMPERIAL;
					}
					
					catchLengthTextView.setText(currentValueString);
					catchLengthTextView.setVisibility(View.VISIBLE);
					
					catchLengthImageView.setVisibility(View.INVISIBLE);

				}
			}
		} else if (broadcastAction.equals("LOCATION_SERVICES")) {
			// Only replies for the MY_CURRENT_LOCATION request are handled. A timeout shows an
			// alert and the timeout label; a fix parses the lat and lon strings as floats, stores
			// currentLocation, starts the name lookup and clears the busy flag.
			if (data.getStringExtra("mapType").equals("MY_CURRENT_LOCATION")) {
				if (data.getStringExtra("RESULT").equals("LOCATION_UPDATE_TIMEOUT")) {
					dismissAlertFloatingFragment();
					alertFloatingFragment = DialogUtils.okFloatingFragment(
							R.id.catchMainRelativeLayout, 50, 
							getString(R.string.sorry), getString(R.string.the_gps_timed_out_while_searching_for_you), 
							CatchActivity.this, TAG);
					
					catchLocationNameTextView.setText(getResources().getString(R.string.gps_timeout));
					isBusyGettingLocation = false;
					Log.d(TAG, "LOCATION_UPDATE_TIMEOUT - DISPLAY ALERT FRAGMENT");
				} else if (data.getStringExtra("RESULT").equals("LOCATION_UPDATE")) {
					String catchLocationMessage = getResources().getString(R.string.getting_location_name);
					catchLocationNameTextView.setText(catchLocationMessage);
					float lat = Float.parseFloat(data.getStringExtra("lat"));
					float lon = Float.parseFloat(data.getStringExtra("lon"));
					currentLocation = new LatLng(lat, lon);
					getLocationName();
					isBusyGettingLocation = false;
				}
			}
		} else if (broadcastAction.equals("NAME_FOR_LOCATION_FOUND")) {
			// An error from GetNameForLocationIntentService sets the unknown-location name; a
			// LOCATION_NAME extra, if present, then replaces it, and the label shows whichever was
			// set last.
			if (data.getStringExtra("CALLING_ENTITY").equals(TAG)) {
				if (data.hasExtra("error")) {
					if (data.getStringExtra("error").equals("GetNameForLocationIntentService")) {
						catchLocationName = getResources().getString(R.string.unknown_location);
						catchLocationNameTextView.setText(catchLocationName);
					}
				}
				if (data.hasExtra("LOCATION_NAME")) {
					String locationName = data.getStringExtra("LOCATION_NAME");
					catchLocationName = locationName;
					catchLocationNameTextView.setText(catchLocationName);
				}
			}
		} else if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
			// A new notification closes the yes/no dialog and the entry fragment, then shows its
			// message in an alert.
			dismissAllFragments();
			alertFloatingFragment = DialogUtils.okFloatingFragment(
					R.id.catchMainRelativeLayout, 50, 
					getResources().getString(R.string.new_notification),
					data.getExtras().getString("message"), CatchActivity.this, TAG);
		} else if (broadcastAction.equals("ERROR_NO_STRING")) {
			data.getStringExtra("ERROR_ENTITY");
		}
	}

}
