package com.velnevel.fishhunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.fragments.SelectPinLocationSearchFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.LocationServices;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromExternalServices;
import com.velnevel.fishhunter.utils.IOUtils;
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

/**
 * Activity that allows the user to choose the location for a new pin.
 * 
 */
public class DropPinStepTwoActivity extends FragmentActivity implements SelectPinLocationSearchFragment.SearchLocationCallback {
	
	private final String TAG =  getClass().getSimpleName();
	
	private BroadcastReceiver mReceiver;
	
	// UI variables declarations.
	private TextView subTitleTextView;
	private TextView titleTextView;
	private RelativeLayout backButtonRelativeLayout;
	private ImageView backButtonImageView;
	private RelativeLayout searchButtonRelativeLayout;
	private ImageView searchButtonImageView;
	private RelativeLayout goToNextStepRelativeLayout;
	private RelativeLayout dropPinStepTwoActivityCurrentLocationButtonRelativeLayout;
	private android.widget.ProgressBar busyIndicatorProgressBar;
	
	// Fragments for UI elements.
	private AlertFloatingFragment alertFloatingFragment;
	private SelectPinLocationSearchFragment searchLocationFragment;

	// Map.
	private GoogleMap mMap;
	private float zoomLevel;
	private Marker marker;
	
	// Variables for the results of the SelectPinLocationSearch fragment.
	public boolean isGetNameBySearch=false;
	public String locationName="";
	
	private double currentLat=0;
	private double currentLong=0;
	private double returnLat=0;
	private double returnLong=0;
	private int pinType;

	// Location.
	private LocationServices locationServices;
	
	private boolean isBusyGettingSearchNameForLocation=false;

	private int pinImageId;
	private boolean isFromCatchFilter=false;
	private final static int LOCATION_PERMISSION_REQUEST=2000;

	private boolean newCatchCreated;
	private boolean newPinCreated;

	private int pkMyCatches;
	private int pkMyPins;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_droppin_step_two);
		
		// Get extra data that was passed in, if any.
		decodeExtras();

		// Create references to the UI elements.
		createControlReferences();
		
		locatedToHomeRegion();
	}

	private void decodeExtras() {
		
		Bundle extras=getIntent().getExtras();
		if (extras!=null) {
			
			if (extras.containsKey("IS_FROM_FILTER")) {
				isFromCatchFilter=extras.getBoolean("IS_FROM_FILTER");
				
				// The coordinates are read only when IS_FROM_FILTER is present. Otherwise they
				// stay 0,0 until the map or a search sets them. The extras are floats, so the
				// values are widened to double.
				currentLat=extras.getFloat("LOCATION_LAT",43.718273f);
				currentLong=extras.getFloat("LOCATION_LON",-79.377710f);
			}
		}

		if (extras!=null) {
			
			if (extras.containsKey("PIN_IMAGE_ID")) {
				pinImageId=extras.getInt("PIN_IMAGE_ID");
			}
			
			if (extras.containsKey("PIN_TYPE")) {
				pinType=extras.getInt("PIN_TYPE");
			}
		}
	}

	private void createControlReferences() {
		// Get a reference to the Title.
		titleTextView=(TextView)findViewById(R.id.titleTextView);
		// Only pinType 7 gets the catch title. Every other value, including 0 when the extra is
		// absent, gets the pin title.
		if (pinType==7) {
			titleTextView.setText(getResources().getString(R.string.select_catch_location));
		}
		else {
			titleTextView.setText(getResources().getString(R.string.select_pin_location));
		}

		// Configure the subtitle.
		subTitleTextView=(TextView)findViewById(R.id.subTitleTextView);
		subTitleTextView.setText(getResources().getString(R.string.drag_the_map_or_search_for_a_location));

		// Configure the back button.
		backButtonRelativeLayout=(RelativeLayout)findViewById(R.id.backButtonRelativeLayout);
		backButtonRelativeLayout.setVisibility(View.VISIBLE);
		backButtonImageView=(ImageView)findViewById(R.id.backButtonImageView);
		backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener()  {
			@Override
			public boolean onSuccessfulClick() {
				didPressBackButton();
				return false;
			}
		});
		
		// Get a reference to the Search Button.
		searchButtonRelativeLayout=(RelativeLayout)findViewById(R.id.searchButtonRelativeLayout);
		searchButtonRelativeLayout.setVisibility(View.VISIBLE);
		searchButtonImageView=(ImageView)findViewById(R.id.searchButtonImageView);
		searchButtonImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didPressSearchButton();
			}
		});

		// Get a reference to Next button.
		goToNextStepRelativeLayout=(RelativeLayout)findViewById(R.id.goToNextStepRelativeLayout);
		goToNextStepRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didPressNextStep();
			}
		});

		// Get a reference to Use My Current Location button.
		dropPinStepTwoActivityCurrentLocationButtonRelativeLayout=(RelativeLayout)findViewById(R.id.dropPinStepTwoActivityCurrentLocationButtonRelativeLayout);
		dropPinStepTwoActivityCurrentLocationButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didPressCurrentLocation();
			}
		});
		initializeMap();
		busyIndicatorProgressBar=(ProgressBar) findViewById(R.id.busyIndicatorProgressBar);
	}

	private void didPressNextStep() {

		// When the name came from the search fragment, no reverse lookup is done. That flag is
		// cleared again as soon as the user pans the map.
		if (isGetNameBySearch) {
			// Pressed "Next" with the name of the location from the search control, 
			// so go to the next step.
			goToNextStep();
		}
		else {

			// Make sure we're not busy already.
			if (isBusyGettingSearchNameForLocation) {
				NewCommonFunctions.showCenterToast(this, getResources().getString(R.string.busy_getting_location),Toast.LENGTH_LONG);
				return;
			}
			
			// No alert is shown here. Without a connection, the user moves on with an empty
			// location name instead of being blocked.
			if (checkForValidConnection(false)) {
				// If there is a valid internet connection, get the nearest name of the place for the current lat/lon 
				isBusyGettingSearchNameForLocation=true;
				busyIndicatorProgressBar.setVisibility(View.VISIBLE);
				Intent intent=new Intent(this,GetDataFromExternalServices.GetNameForLocationIntentService.class);
				intent.putExtra("LOCATION_LAT", currentLat);
				intent.putExtra("LOCATION_LON", currentLong);
				intent.putExtra("CALLING_ENTITY", TAG);
				// The result comes back as a NAME_FOR_LOCATION_FOUND broadcast. That handler
				// clears the busy flag and calls goToNextStep.
				startService(intent);
			}
			else {
				// If there is no internet connection, proceed to the next step but do not provide a name for the location.
				isBusyGettingSearchNameForLocation=false;
				locationName="";
				goToNextStep();
			}
		}
	}

	private void didPressCurrentLocation() {

		// Check for permission.
		if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
			// The result arrives in onRequestPermissionsResult. When it is granted, this method is
			// called again.
			ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},LOCATION_PERMISSION_REQUEST);
		}
		// If it is granted, use it.
		else {

			// Make sure we're not busy already.
			if (isBusyGettingSearchNameForLocation) {
				NewCommonFunctions.showCenterToast(this, getResources().getString(R.string.busy_getting_location),Toast.LENGTH_LONG);
				return;
			}

			if (locationServices==null) {
				locationServices=new LocationServices(this,"MY_CURRENT_LOCATION");
			}

			// When location is turned off, nothing happens. The busy flag is not set and no
			// message is shown.
			if (locationServices.checkIfLocationEnabled(this)) {

				isBusyGettingSearchNameForLocation=true;
				// If updates are already running, the busy flag is still set, and the pending
				// update clears it.
				if (!locationServices.checkIfLocationManagerIsUpdating()) {
					// Start listening for a GPS lock.
					locationServices.toggleLocationUpdates(true,200);

					// Show busy indicator.
					busyIndicatorProgressBar.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults) {

		if (requestCode==LOCATION_PERMISSION_REQUEST) {
			// If this request was cancelled, the result arrays are empty.
			if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
				didPressCurrentLocation();
			}
		}
	}

	private void locatedToHomeRegion() {
		// Check for a valid internet connection.
		if (checkForValidConnection(true)) {
			
			if ((AppInstanceData.myUserInfo!=null) 
					&& CommonFunctions.checkForNonEmptyAndNonNullString(AppInstanceData.myUserInfo.getHomeCity())) {
	
				// Start an intent service to find the location for the user's "Home City" name.
				Intent intent=new Intent(this,GetDataFromExternalServices.GetLocationForNameIntentService.class);
				intent.putExtra("LOCATION_NAME", AppInstanceData.myUserInfo.getHomeCity());
				intent.putExtra("CALLING_ENTITY", TAG);
				startService(intent);
			}
		}
	}

	/**
	 * Removes busy indicator and stops updating location with the GPS.
	 */
	public void stopUpdatingLocation() {
		// Reset variable. 
		isBusyGettingSearchNameForLocation=false;

		// Stop tracking the user's location.
		if (locationServices!=null 
				&& locationServices.checkIfLocationEnabled(this) 
				&& locationServices.checkIfLocationManagerIsUpdating()) {
			
			locationServices.toggleLocationUpdates(false,50);
		}

		// Remove busy indicator.
		busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
	}

	private void goToNextStep() {

		// Make sure the GPS is off.
		stopUpdatingLocation();
		
		if (isFromCatchFilter) {
			Intent intent=new Intent();
			// The extras are put on the same Intent object after it is handed to setResult.
			setResult(RESULT_OK, intent);

			intent.putExtra("LOCATION_NAME", locationName);
			// Coordinates are passed on as floats, so they keep only about 7 significant digits.
			intent.putExtra("LOCATION_LAT", (float)currentLat);
			intent.putExtra("LOCATION_LON", (float)currentLong);
			finish();
		}
		else {
			// Add data to the new intent.
			Intent intent=CommonFunctions.getIntentWithNoTransitionAnimation(this,DropPinDetailsActivity.class);
			intent.putExtra("LOCATION_NAME",locationName);
			intent.putExtra("PIN_TYPE",pinType);

			intent.putExtra("lat",(float)currentLat);
			intent.putExtra("lon",(float)currentLong);
			// REQUEST_CODE_DROP_PIN_DETAILS must match the request code checked in onActivityResult.
			startActivityForResult(intent, Constants.REQUEST_CODE_DROP_PIN_DETAILS);
		}
	}

	@Override
	public void updateUiParameters(String aLocationName, boolean aIsGetNameBySearch) {
		// Update the results of the search.
		locationName=aLocationName;
		isGetNameBySearch=aIsGetNameBySearch;
	}
	
	private void didPressSearchButton() {
		
		FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
		
		boolean fragmentCreated=false;
		
		if (searchLocationFragment==null) {
			searchLocationFragment=new SelectPinLocationSearchFragment();
			transaction.add(R.id.dropPinStepTwoActivityMainRelativeLayout,searchLocationFragment);
			fragmentCreated=true;
		}

		transaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top);

		// A fragment added in this same transaction is never hidden here, so the first press
		// always shows it. Later presses toggle it between shown and hidden.
		if ((!searchLocationFragment.isHidden()) && !fragmentCreated) {
			transaction.hide(searchLocationFragment);
		}
		else {
			transaction.show(searchLocationFragment);
		}
		transaction.commit();
	}

	@Override
	public void dismissCatchDetailsOptionsFragment() {
		
		if (searchLocationFragment!=null) {
			FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top);
			transaction.remove(searchLocationFragment);
			transaction.commit();
		}
	}

	/**
	 * Zoom falls by one level each time the radius doubles past 500 m, so 500 gives 16, 160000
	 * gives 16 - log2(320) ≈ 7.68 and 200000 gives 16 - log2(400) ≈ 7.36. A radius of 0 or less
	 * yields infinity or NaN.
	 */
	private float getZoomLevel(double radiusInMeters) {
		
		float zoomLevel=(float) (16-Math.log(radiusInMeters/500)/Math.log(2));
		return zoomLevel;
	}
	
	private void initializeMap() {

		// zoomLevel is fixed here, before the map is ready, and is reused by the search and GPS
		// handlers.
		if (isFromCatchFilter) {
			zoomLevel=getZoomLevel(160000);
		}
		else {
			zoomLevel=10;
		}

		// Do a null check to make sure that we have not already created a map.
		if(mMap==null) {
			try {
				
				// Try to obtain the map from the SupportMapFragment.
				((SupportMapFragment)this.getSupportFragmentManager().findFragmentById(R.id.dropPinStepTwoActivityMapFragment)).getMapAsync(new OnMapReadyCallback() {
					
					@Override
					public void onMapReady(GoogleMap googleMap) {
						
						mMap = googleMap;

						// Make sure the compass and zoom controls are off.
						mMap.getUiSettings().setCompassEnabled(false);
						mMap.getUiSettings().setZoomControlsEnabled(false);

						LatLng latLng=new LatLng(0,0);

						// The marker icon is shrunk to a quarter of the resource size, or to a
						// half in catch-filter mode.
						Bitmap mMarkerIcon=BitmapFactory.decodeResource(getResources(),pinImageId);
						Bitmap scaledMarkerIcon=Bitmap.createScaledBitmap(mMarkerIcon,mMarkerIcon.getWidth()/4,mMarkerIcon.getHeight()/4,false);

						if (isFromCatchFilter) {
							latLng=new LatLng(currentLat,currentLong);

							scaledMarkerIcon = Bitmap.createScaledBitmap(mMarkerIcon,mMarkerIcon.getWidth()/2,mMarkerIcon.getHeight()/2,false);

							// Move the camera to the location of the Catch.
							mMap.getUiSettings().setZoomGesturesEnabled(false);
							mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,getZoomLevel(160000)));
						}
						else {
							mMap.getUiSettings().setZoomGesturesEnabled(true);
							// Move the camera to the default location.
							mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
						}

						marker=mMap.addMarker(new MarkerOptions()
							.draggable(false)
							.icon(BitmapDescriptorFactory.fromBitmap(scaledMarkerIcon))
							.position(latLng));

						// Move the pin to the center of the map when the map is moved.
						mMap.setOnCameraIdleListener(() -> {
								// Get updated camera position.
								CameraPosition cameraPosition=mMap.getCameraPosition();
								moveMarkerToCenterOfMap(cameraPosition,marker);

								// Check if both lat/lon values are equal.
								if (((float)currentLat==(float)returnLat) && ((float)currentLong==(float)returnLong)) {
									// These values were set by Searching Location, either explicitly or by location services.
									currentLat=returnLat;
									currentLong=returnLong;					
								}
								else {
									// These values were set by moving the map.
									isGetNameBySearch=false;
									// Erase name of location, there's no active search for it.
									locationName="";
								}
						});
					}
				});
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method makes sure that the pin marker stays centered on the map.
	 * 
	 * @param cameraPosition
	 * @param marker
	 */
	private void moveMarkerToCenterOfMap(CameraPosition cameraPosition, Marker marker) {	

		// Before the map is ready or the marker exists, the current coordinates are left
		// unchanged.
		if ((marker!=null) && (mMap!=null)) {
			// Update the current lat/lon as we move the camera position.
			currentLat=cameraPosition.target.latitude;
			currentLong=cameraPosition.target.longitude;

			// Move pinDrop marker to match center of the map when dragged so user 
			// can more easily visualize where the pinDrop marker is located.
			marker.setPosition(cameraPosition.target);
		}
	}

	/**
	 * @return true if an alert was shown and has been removed
	 */
	private boolean dismissAlertFloatingFragment() {
		boolean success=false;

		if (alertFloatingFragment!=null) {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment=null;

			success=true;	
		}
		return success;
	}
	
	/**
	 * Performs an action when it receives a broadcast message.
	 * 
	 * @param context
	 * @param intent
	 * @param broadcastAction
	 */
	public void performBroadcastAction(Context context,Intent intent,String broadcastAction) {
		// Respond to the broadcast message.
		switch (broadcastAction) {
			// Location Services.
			case "LOCATION_FOR_NAME_PARAMETER_ERROR":
			case "SEARCH_LOCATION_FOR_NAME_PARAMETER_ERROR":
				alertFloatingFragment=DialogUtils.okFloatingFragment (R.id.dropPinStepTwoActivityMainRelativeLayout,
						50,
						getResources().getString(R.string.sorry),
						getResources().getString(R.string.could_not_get_a_valid_location_for_that_name),
						DropPinStepTwoActivity.this,
						TAG);
				break;
			case "LOCATION_FOR_NAME_FOUND":
				// Replies meant for other screens are ignored. TAG is this class's simple name,
				// and it was sent as CALLING_ENTITY.
				if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {

					if (intent.hasExtra("error") && intent.getStringExtra("error").equals("GetNameForLocationIntentService")) {
						// Dismiss alert if it's already being shown.
						this.dismissAlertFloatingFragment();

						// Display an alert and dismiss.
						alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.dropPinStepTwoActivityMainRelativeLayout,
								50,
								getResources().getString(R.string.sorry),
								getResources().getString(R.string.could_not_get_a_valid_location_for_that_name),
								DropPinStepTwoActivity.this,
								TAG);
					}
					else {

						// Move marker to new position.
						float newZoomLevel=getZoomLevel(200*1000);
						CameraUpdate cameraUpdate=CameraUpdateFactory.newLatLngZoom(
								new LatLng(intent.getFloatExtra("LOCATION_FOR_NAME_LAT",(float)currentLat), intent.getFloatExtra("LOCATION_FOR_NAME_LON",(float)currentLong)),
								newZoomLevel);

						// Animate move to this location (search Results) for a more reassuring move that shows the user
						// that we actually found the location relative to where he/she was before the search.
						mMap.animateCamera(cameraUpdate, null);

						returnLat=intent.getFloatExtra("SEARCH_LOCATION_LAT",0);
						returnLong=intent.getFloatExtra("SEARCH_LOCATION_LON",0);
					}
				}
				break;
			case "SEARCH_LOCATION_FOR_NAME_FOUND":
				// An error extra with any other value falls through and moves the camera as if it
				// were a success.
				if (intent.hasExtra("error")) {
					if (intent.getStringExtra("error").equals("GetNameForLocationIntentService")) {
						// Dismiss alert if it's already being shown.
						this.dismissAlertFloatingFragment();

						// Display an alert and dismiss.
						alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.dropPinStepTwoActivityMainRelativeLayout,
								50,
								getResources().getString(R.string.sorry),
								getResources().getString(R.string.could_not_get_a_valid_location_for_that_name),
								DropPinStepTwoActivity.this,
								TAG);
						break;
					}
				}
				else if (intent.hasExtra("DISMISS_SEARCH_ON_MAP_FRAGMENT")) {
					dismissSearchLocationFragment();
					break;
				}

				// Move marker to new position.

				CameraUpdate cameraUpdate=CameraUpdateFactory.newLatLngZoom(
						new LatLng(
								intent.getFloatExtra("SEARCH_LOCATION_LAT",0),
								intent.getFloatExtra("SEARCH_LOCATION_LON",0)),
						zoomLevel);

				// Animate move to this location (search Results) for a more reassuring move that shows the user
				// that we actually found the location relative to where he/she was before the search.
				mMap.animateCamera(cameraUpdate, null);

				// We found an address/location based on lat/lon: stop updating location.
				stopUpdatingLocation();

				returnLat=intent.getFloatExtra("SEARCH_LOCATION_LAT",0);
				returnLong=intent.getFloatExtra("SEARCH_LOCATION_LON",0);
				break;
			// Location Services.
			case "LOCATION_SERVICES":
				// Any location-services result clears the busy state, whether it was a timeout or
				// a fix.
				isBusyGettingSearchNameForLocation=false;
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

				if (intent.getStringExtra("mapType").equals("MY_CURRENT_LOCATION")) {

					if (intent.getStringExtra("RESULT").equals("LOCATION_UPDATE_TIMEOUT")) {
						// Dismiss alert if it's already being shown.
						this.dismissAlertFloatingFragment();

						// Display an alert and dismiss.
						alertFloatingFragment=DialogUtils.okFloatingFragment(
								R.id.dropPinStepTwoActivityMainRelativeLayout,
								50,
								getResources().getString(R.string.sorry),
								getResources().getString(R.string.the_gps_timed_out_while_searching_for_you),
								this,
								TAG);
					}
					else if (intent.getStringExtra("RESULT").equals("LOCATION_UPDATE")) {
						// Get new location.
						returnLat=Double.parseDouble(intent.getStringExtra("lat"));
						returnLong=Double.parseDouble(intent.getStringExtra("lon"));

						CameraUpdate cameraUpdate2=CameraUpdateFactory.newLatLngZoom(
								new LatLng(returnLat, returnLong),
								zoomLevel);

						// Animate move to this location (search Results) for a more reassuring move that shows the user
						// that we actually found the location relative to where he/she was before the search.
						mMap.animateCamera(cameraUpdate2, null);
					}		
				}
			break;
			// Location Services.
			case "NAME_FOR_LOCATION_FOUND":
				isBusyGettingSearchNameForLocation=false;
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

				// On error the name keeps its previous value, and the flow still moves on to the
				// next step.
				if (!intent.hasExtra("error")) {
					locationName=intent.getStringExtra("LOCATION_NAME");
				}
				goToNextStep();
				break;
			case "ALERT_FRAGMENT_RESULT": 
				if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
					String result=intent.getStringExtra("RESULT");
					if (result.equals("OK")) {
						this.dismissAlertFloatingFragment();	
					}
					else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
						this.dismissAlertFloatingFragment();
					}
				}
				break;
				case "DID_RECEIVE_NEW_NOTIFICATION":
				// Any alert already showing is removed first, so only one alert fragment is
				// tracked at a time.
				this.dismissAlertFloatingFragment();

				// Display an alert and dismiss.
				alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.dropPinStepTwoActivityMainRelativeLayout,
						50,
						getResources().getString(R.string.new_notification),
							intent.getExtras().getString("message"),
						this,
						TAG);
					break;
		}
	}

	private void dismissSearchLocationFragment() {

		if (searchLocationFragment!=null) {
			searchLocationFragment.dismissKeyboard();
			searchLocationFragment.removeSearchingFragment();
			searchLocationFragment=null;
		}
	}

	protected void registerReceiver() {

		// Register receiver.
		IntentFilter intentFilter=new IntentFilter("com.velnevel.fishhunter.broadcast");

		mReceiver=new BroadcastReceiver(){
			@Override
			public void onReceive(Context context,Intent intent) {
				// Get extra data included in the Intent
				String broadcastAction=intent.getStringExtra("broadcastAction");
				if (broadcastAction!=null) {

					DropPinStepTwoActivity.this.performBroadcastAction(context, intent, broadcastAction);
				}
			}
		};

		// Not exported: only broadcasts from this app reach the receiver. It is registered in
		// onResume and removed in onPause, so broadcasts sent while the screen is paused are lost.
		ContextCompat.registerReceiver(this,mReceiver,intentFilter,ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	protected void unregisterReceiver() {
		//Unregister receiver.
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * @return true if there is a valid internet connection
	 */
	private boolean checkForValidConnection(boolean showAlert) {
		// Local variables.
		boolean hasValidConnection=IOUtils.checkConnectivity(this);

		if (!hasValidConnection) {
			if (showAlert) {
				displayNoConnectionAlert();
			}
			return false;
		}

		return true;
	}
	
	private void displayNoConnectionAlert() {

		// Dismiss alert if it's already being shown.
		this.dismissAlertFloatingFragment();

		// Display an alert and dismiss.
		alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.dropPinStepTwoActivityMainRelativeLayout,
				50,
				getResources().getString(R.string.sorry),
				getResources().getString(R.string.you_need_a_valid_internet_connection),
				this,
				TAG);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == Constants.REQUEST_CODE_DROP_PIN_DETAILS) {
			
			if (resultCode == RESULT_OK) {
				
				// NEW_CATCH_CREATED is checked first. If both extras are present, only the catch
				// is recorded.
				if (data.hasExtra("NEW_CATCH_CREATED")) {
					newCatchCreated=true;

					pkMyCatches=data.getIntExtra("PK_MY_CATCHES",-1);
				}
				else if (data.hasExtra("NEW_PIN_CREATED")) {
					newPinCreated=true;

					pkMyPins=data.getIntExtra("PK_MY_PINS",-1);
				}
			}
		}
	}

	private void didPressBackButton() {

		if (searchLocationFragment!=null) {
			FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();

			transaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top);

			// When the search panel is visible, Back only removes it and drops the reference, and
			// the screen stays open.
			if (!searchLocationFragment.isHidden()) {
				transaction.remove(searchLocationFragment);
				transaction.commit();

				searchLocationFragment=null;
				return;
			}
		}

		// Build intent.
		Intent intent=getIntent();
		// In catch-filter mode no result is set here, so the caller gets the default result. The
		// launching intent is returned with the new-item extras added.
		if (!isFromCatchFilter) {
			// Tell the caller whether a new catch or pin was created.
			if (newCatchCreated) {
				intent.putExtra("NEW_CATCH_CREATED", true);
				intent.putExtra("PK_MY_CATCHES", pkMyCatches);
			}
			else if (newPinCreated) {
				intent.putExtra("NEW_PIN_CREATED", true);
				intent.putExtra("PK_MY_PINS", pkMyPins);
			}

			setResult(RESULT_OK, intent);
		}

		stopUpdatingLocation();
		finish();
		// Passing 0,0 turns off the exit animation, to match the no-animation entry used for the
		// details screen.
		overridePendingTransition(0,0);
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		didPressBackButton();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onStart() {
		super.onStart();

		NewCommonFunctions.sendGoogleAnalyticsData(this, "Drop Pin Step Two Screen");
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Register broadcast receiver.
		registerReceiver();	

		// Check AppInstanceData and restart it, if necessary.
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		AppInstanceData.isAppInForeground=true;

		// onActivityResult runs before onResume. A catch or pin created in the details step
		// therefore closes this screen at once and passes the new key back to the caller.
		if (newCatchCreated) {
			this.didPressBackButton();
		}
		else if (newPinCreated) {
			this.didPressBackButton();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Unregister broadcast receiver.
		unregisterReceiver();

		// Save App Instance Data.
		NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground=false;

		// Hide the spinner and clear the busy flag, since a result broadcast sent while paused
		// is lost.
		isBusyGettingSearchNameForLocation=false;
		busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
	}
}
