/*
 * Shows one user's pins and catches as markers on a Google map, downloads them through a
 * background service, and handles taps, deletions and saves. onResume registers a broadcast
 * receiver and, while no markers are loaded, starts GetPushMapPinsForUserIntentService for the
 * user index taken from the launching intent. The DID_FINISH_GETTING_PUSH_MAP_PINS_FOR_USER
 * broadcast triggers decodePinArrayAndUpdate, which builds PinCatchMarker objects on a worker
 * thread from AppInstanceData.pushMapPinsArray and then draws them on the main thread through
 * UpdateMap. Marker taps open a detail fragment, a chooser when several entries share one
 * location, or an edit screen for entries with negative local keys. Fragments report back on the
 * same broadcast channel, and each overlay fragment is held in a field that is set to null when it
 * is removed.
 */
package com.velnevel.fishhunter;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.PinCatchInfo;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.data.RateData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.fragments.MultiplePinsFragment;
import com.velnevel.fishhunter.fragments.PinCatchFragmentV2;
import com.velnevel.fishhunter.fragments.RateFragment;
import com.velnevel.fishhunter.fragments.ShareFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.PinCatchMarker;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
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

import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

/**
 * Fields are declared between the methods that use them. Only builtMarkers and the captured
 * pinsArray are touched off the main thread, inside decodePinArrayAndUpdate, and runOnUiThread
 * hands the result back before pinCatchMarkerArray changes.
 */
public class PushMapActivity extends FragmentActivity {

	/**
	 * Serves as the log tag and as the calling entity passed to DialogUtils. ALERT_FRAGMENT_RESULT
	 * broadcasts are handled only when their CALLING_ENTITY equals this value.
	 */
	final private String TAG = this.getClass().getSimpleName();

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with registerReceiver in onResume, so broadcasts sent while the screen is paused
		// are not handled here.
		unregisterReceiver();
		NewCommonFunctions.saveAppInstanceData(PushMapActivity.this);
		AppInstanceData.isAppInForeground = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		NewCommonFunctions.sendGoogleAnalyticsData(PushMapActivity.this, "Pins For User Maps Screen");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new receiver is built and registered on every resume, matching the single unregister
		// in onPause.
		registerReceiver();
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(PushMapActivity.this);

		AppInstanceData.isAppInForeground = true;

		// Only a logged-in user triggers the fetch of their own updates; the pin download below
		// runs whether or not anyone is logged in.
		if (AppInstanceData.myAppData.getIsUserLoggedIn() == true) {
			Context context = getApplicationContext();
			MasterUploaderServices.getMyUpdates(context);
		}

		// download pins only when none are loaded yet
		if (pinCatchMarkerArray.size() == 0) {
			// After a download that returns entries, the list is non-empty and coming back from
			// another screen does not fetch again. An empty result leaves the list empty, so every
			// resume requests the pins once more.
			getUserPinsFromServer();
		}
	}

	/**
	 * Returns false when there is no connectivity, and shows the no-connection alert only when the
	 * caller asks for it.
	 */
	private boolean checkForValidConnection(final boolean shouldDisplayAlert) {
		if (IOUtils.checkConnectivity(PushMapActivity.this) == false) {
			if (shouldDisplayAlert == true) {
				displayNoConnectionAlert();
			}
			return false;
		}
		return true;
	}

	private void displayNoConnectionAlert() {
		// Closes any open alert first, so alertFloatingFragment always refers to the one alert on
		// screen.
		dismissAlertFloatingFragment();

		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenRelativeLayout, 50,
				getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), this,
				TAG);
	}

	/**
	 * Needs both connectivity and a non-empty userIDX; otherwise nothing is requested. The
	 * matching DID_FINISH and error broadcasts are handled in performBroadcastAction.
	 */
	private void getUserPinsFromServer() {
		if (checkForValidConnection(true) == true) {
			Timber.d("getUserPinsFromServer");
			if (CommonFunctions.checkForNonEmptyAndNonNullString(userIDX)) {
				// Compares strings, so a userIDX of "42" matches a logged-in user index of 42 and
				// shows the "my pins" toast.
				if (userIDX.equals(String.valueOf(AppInstanceData.myUserInfo.getUseridx()))) {
					NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.downloading_my_pins), Toast.LENGTH_SHORT);
				} else {
					NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.downloading_pins), Toast.LENGTH_SHORT);
				}
				Intent serviceIntent = new Intent(PushMapActivity.this, GetDataFromServerServices.GetPushMapPinsForUserIntentService.class);
				serviceIntent.putExtra("USER_IDX", userIDX);
				startService(serviceIntent);
			}
		}
	}

	private void registerReceiver() {
		// Every message arrives on this one action, and the real sub-action travels in the
		// broadcastAction extra; intents without that extra are ignored.
		IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String broadcastAction = intent.getStringExtra("broadcastAction");
				if (broadcastAction != null) {
					performBroadcastAction(context, intent, broadcastAction);
				}
			}
		};
		// RECEIVER_NOT_EXPORTED keeps the receiver from being reachable by other apps' broadcasts.
		ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void unregisterReceiver() {
		// Calls the Context overload with the receiver created in the latest onResume.
		unregisterReceiver(mReceiver);
	}

	/**
	 * Replaced on every resume. It stays non-null from the first onResume onward.
	 */
	private BroadcastReceiver mReceiver;

	/**
	 * Closes only the alert and the pin detail fragment. The multiple-pins chooser and the share
	 * and rate fragments stay open.
	 */
	private void dismissAllFragments() {
		dismissAlertFloatingFragment();
		dismissPinCatchFragment();
	}

	private void dismissPinCatchFragment() {
		if (pinCatchFragment != null) {
			// The field is cleared after removal because the launch methods treat null as "not
			// showing" and create a fresh instance next time.
			pinCatchFragment.removeFragment();
			pinCatchFragment = null;
		}
	}

	private void dismissMultiplePinsFragment() {
		if (multiplePinsFragment != null) {
			multiplePinsFragment.removeFragment();
			multiplePinsFragment = null;
		}
	}

	private void dismissAlertFloatingFragment() {
		if (alertFloatingFragment != null) {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}

	/**
	 * Dispatches on the broadcastAction string, and unknown actions are ignored. The ERROR_ENTITY,
	 * CALLING_ENTITY and RESULT extras are dereferenced directly, so broadcasts with those actions
	 * must carry them.
	 */
	public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
		if (broadcastAction.equals("Undefined SessionID") || broadcastAction.equals("Invalid SessionID")) {
			// A session error closes the alert and the pin detail fragment and replaces them with
			// the session warning.
			dismissAllFragments();
			alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(PushMapActivity.this, R.id.mapsScreenRelativeLayout, TAG);
			String error_entity = intent.getStringExtra("ERROR_ENTITY");
			if (error_entity.equals("GetPushMapPinsForUserIntentService")) {
			}
		}
		else if (broadcastAction.equals("ERROR_WITH_STRING")) {
			String error_entity = intent.getStringExtra("ERROR_ENTITY");
			// Errors tagged with any other entity are ignored here. Both error actions show the
			// same generic message.
			if (error_entity.equals("GetPushMapPinsForUserIntentService")) {
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenRelativeLayout, 50, getResources().getString(R.string.sorry),
						getResources().getString(R.string.an_error_occurred_while_trying_to_get_this_users_pins), this, TAG);
			}
		}
		else if (broadcastAction.equals("ERROR_NO_STRING")) {
			String error_entity = intent.getStringExtra("ERROR_ENTITY");
			if (error_entity.equals("GetPushMapPinsForUserIntentService")) {
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenRelativeLayout, 50, getResources().getString(R.string.sorry),
						getResources().getString(R.string.an_error_occurred_while_trying_to_get_this_users_pins), this, TAG);
			}
		}
		else if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
			String callingEntity = intent.getStringExtra("CALLING_ENTITY");
			// Only alerts opened by this activity are closed. OK and
			// DISMISS_ALERT_FLOATING_FRAGMENT have the same effect.
			if (callingEntity.equals(TAG)) {
				String result = intent.getStringExtra("RESULT");
				if (result.equals("OK")) {
					dismissAlertFloatingFragment();
				}
				else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
					dismissAlertFloatingFragment();
				}
			}
		}
		else if (broadcastAction.equals("DID_FINISH_GETTING_PUSH_MAP_PINS_FOR_USER")) {
			// The service has filled AppInstanceData.pushMapPinsArray, so the markers are rebuilt
			// from it.
			decodePinArrayAndUpdate();
		}
		else if (broadcastAction.equals("PIN_CATCH_FRAGMENT")) {
			if (intent.hasExtra("DISMISS_PIN_CATCH_FRAGMENT")) {
				dismissPinCatchFragment();
			}
			else if (intent.hasExtra("DELETE_PIN")) {
				// Reads the pin model from the open detail fragment, so that fragment must still
				// be tracked. It is dismissed only after the deletion, so the field is still set
				// when it is read.
				removePinFromMapAndDelete(pinCatchFragment.pinCatchInfo.pininfoModel);
				dismissPinCatchFragment();
			}
		}
		else if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
			// A notification replaces any open alert and detail fragment with a new alert showing
			// the message extra.
			dismissAllFragments();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenRelativeLayout, 50, getResources().getString(R.string.new_notification),
					intent.getExtras().getString("message"), this, TAG);
		}
		else if (broadcastAction.equals("DISMISS_MULTIPLE_PINS_FRAGMENT")) {
			dismissMultiplePinsFragment();
		}
		else if (broadcastAction.equals("DID_CHOOSE_MULTIPLE_PINS_ROW")) {
			// The chooser is closed before the row is used. The default of -1 is rejected by
			// launchPinCatchFragmentWithChosenRow, so nothing opens when the row extra is not an
			// int.
			dismissMultiplePinsFragment();
			if (intent.hasExtra("CHOSEN_ROW_NUMBER")) {
				int rowNumber = intent.getIntExtra("CHOSEN_ROW_NUMBER", -1);
				launchPinCatchFragmentWithChosenRow(rowNumber);
			}
		}
		else if (broadcastAction.equals("LAUNCH_SHARE_FRAGMENT")) {
			// The whole extras bundle is forwarded, and the launch method picks its keys out of
			// it.
			Bundle bundle = intent.getExtras();
			launchShareFragment(bundle);
		}
		else if (broadcastAction.equals("LAUNCH_RATE_FRAGMENT")) {
			Bundle bundle = intent.getExtras();
			launchRateFragment(bundle);
		}
		else if (broadcastAction.equals("SHARE_FRAGMENT")) {
			dismissShareFragment();
		}
		else if (broadcastAction.equals("RATE_FRAGMENT")) {
			dismissRateFragment();
			// getExtras is read without a null check, so RATE_FRAGMENT broadcasts must carry
			// extras. DID_JUST_RATE adds a success alert after the fragment closes.
			if (intent.getExtras().containsKey("DID_JUST_RATE")) {
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenRelativeLayout, 50, getResources().getString(R.string.success),
						getResources().getString(R.string.successfully_rated), this, TAG);
			}
		}
	}

	private void dismissShareFragment() {
		if (shareFragment != null) {
			shareFragment.removeFragment();
			shareFragment = null;
		}
	}

	private void dismissRateFragment() {
		if (rateFragment != null) {
			rateFragment.removeFragment();
			rateFragment = null;
		}
	}

	/**
	 * Starts from defaults (type 0, index 0, value 1, not rated), lets bundle keys override them,
	 * then lets the current user's stored rating override value and flag. For example, a bundle
	 * value of 2 with a stored rating of 4 gives the fragment 4 and DID_RATE_THIS_OBJECT true.
	 */
	private void launchRateFragment(Bundle bundle) {
		if (bundle != null) {
			int rateObjectType = 0;
			int rateObjectIDX = 0;
			int rateValue = 1;
			boolean didRateThisObject = false;
			if (bundle.containsKey("RATE_OBJECT_TYPE")) {
				rateObjectType = bundle.getInt("RATE_OBJECT_TYPE");
			}
			if (bundle.containsKey("RATE_OBJECTIDX")) {
				rateObjectIDX = bundle.getInt("RATE_OBJECTIDX");
			}
			if (bundle.containsKey("RATE_VALUE")) {
				rateValue = bundle.getInt("RATE_VALUE");
			}
			if (bundle.containsKey("DID_RATE_THIS_OBJECT")) {
				didRateThisObject = bundle.getBoolean("DID_RATE_THIS_OBJECT");
			}

			// While a rate fragment is tracked, another launch request does nothing.
			if (rateFragment == null) {

				rateFragment = new RateFragment();
				Bundle fragmentBundle = new Bundle();
				fragmentBundle.putInt("RATE_OBJECT_TYPE", rateObjectType);
				fragmentBundle.putInt("RATE_OBJECTIDX", rateObjectIDX);

				// use the user's stored rating if there is one
				if (AppInstanceData.myFhDbHelper.checkIfRateExistsForUser(rateObjectType, rateObjectIDX, AppInstanceData.myUserInfo.getUseridx())) {
					// When the row exists but no RateData comes back, the bundle's value is kept
					// and the object is still marked as rated.
					RateData rateData = AppInstanceData.myFhDbHelper.getRateForUserFromDatabase(rateObjectType, rateObjectIDX, AppInstanceData.myUserInfo.getUseridx());
					if (rateData != null) {
						rateValue = rateData.rateValue;
					}
					didRateThisObject = true;
				}

				fragmentBundle.putBoolean("DID_RATE_THIS_OBJECT", didRateThisObject);
				fragmentBundle.putInt("RATE_VALUE", rateValue);
				rateFragment.setArguments(fragmentBundle);
				// Does not add a second fragment when the fragment manager already holds one
				// tagged RATE_FRAGMENT.
				Fragment existingFragment = getSupportFragmentManager().findFragmentByTag("RATE_FRAGMENT");
				if (existingFragment == null) {
					getSupportFragmentManager().beginTransaction().add(R.id.rateFragmentLinearLayout, rateFragment, "RATE_FRAGMENT").commit();
				}
			}
		}
	}

	/**
	 * Reads keys without containsKey, so missing ints become 0 and missing strings become null.
	 */
	private void launchShareFragment(Bundle bundle) {
		if (bundle != null) {
			int shareMode = bundle.getInt("SHARE_MODE");
			int shareIDX = bundle.getInt("SHARE_IDX");
			// This local shadows the userIDX field, so the screen's own user index is not touched.
			String userIDX = bundle.getString("USER_IDX");
			String imageName = bundle.getString("IMAGE_NAME");

			if (shareFragment == null) {
				shareFragment = new ShareFragment();

				Bundle fragmentBundle = new Bundle();
				fragmentBundle.putInt("SHARE_MODE", shareMode);
				fragmentBundle.putInt("SHARE_IDX", shareIDX);
				// String.valueOf on a null String produces the text "null", not a null extra.
				fragmentBundle.putString("USER_IDX", String.valueOf(userIDX));
				fragmentBundle.putString("IMAGE_NAME", imageName);

				shareFragment.setArguments(fragmentBundle);
				Fragment existingFragment = getSupportFragmentManager().findFragmentByTag("SHARE_FRAGMENT");
				if (existingFragment == null) {
					getSupportFragmentManager().beginTransaction().add(R.id.shareFragmentLinearLayout, shareFragment, "SHARE_FRAGMENT")
							.commit();
				}
			}
		}
	}

	/**
	 * rowNumber indexes multiplePinsArray, which checkForMultiplePins fills in pinCatchMarkerArray
	 * order. Negative or out-of-range rows are ignored.
	 */
	private void launchPinCatchFragmentWithChosenRow(int rowNumber) {
		if (rowNumber >= 0) {
			if (multiplePinsArray.size() > rowNumber) {
				PinCatchMarker marker = multiplePinsArray.get(rowNumber);
				// An open detail fragment is reused and refreshed; otherwise a new one is added to
				// the pin catch container.
				if (pinCatchFragment == null) {
					pinCatchFragment = new PinCatchFragmentV2();
					pinCatchFragment.pinCatchInfo = marker.pinCatchInfo;
					FragmentTransaction fragmentTransition = this.getSupportFragmentManager().beginTransaction();
					fragmentTransition.add(R.id.pinCatchFragmentLinearLayout, pinCatchFragment);
					fragmentTransition.commit();
				} else {
					pinCatchFragment.pinCatchInfo = marker.pinCatchInfo;
					pinCatchFragment.updatePinCatchParameters();
				}
			}
		}
	}

	private com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment alertFloatingFragment;

	/**
	 * Null until onMapReady runs. decodePinArrayAndUpdate and UpdateMap call it directly and rely
	 * on the map being ready.
	 */
	private GoogleMap mMap;
	/**
	 * Markers currently drawn, in the order of the downloaded list. decodePinArrayAndUpdate
	 * replaces it wholesale, and the removal methods drop single entries.
	 */
	private ArrayList<PinCatchMarker> pinCatchMarkerArray;
	/**
	 * Entries that share the tapped marker's exact location, rebuilt on each tap by
	 * checkForMultiplePins.
	 */
	public ArrayList<PinCatchMarker> multiplePinsArray;

	private RelativeLayout backButtonRelativeLayout;
	private ImageView backButtonImageView;
	private ProgressDialog progressDialog;

	private TextView titleTextView;
	private String userScreenName = "";
	/**
	 * Both stay empty when the launching intent lacks the extra. An empty userIDX stops any
	 * download.
	 */
	private String userIDX = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// decodeExtras must run before createControlReferences because the title is built from
		// userScreenName.
		setContentView(R.layout.activity_push_map);

		decodeExtras();
		createControlReferences();
		setUpMapIfNeeded();

		// The lists are created here, before onResume first reads pinCatchMarkerArray.size().
		pinCatchMarkerArray = new ArrayList<PinCatchMarker>();
		multiplePinsArray = new ArrayList<PinCatchMarker>();

	}

	private void decodeExtras() {
		// Missing extras leave the empty-string defaults in place.
		if (getIntent().hasExtra("USER_SCREEN_NAME")) {
			userScreenName = getIntent().getStringExtra("USER_SCREEN_NAME");
		}
		if (getIntent().hasExtra("USER_IDX")) {
			userIDX = getIntent().getStringExtra("USER_IDX");
		}
	}

	private void createControlReferences() {
		backButtonRelativeLayout = (RelativeLayout)findViewById(R.id.navigationBackButtonRelativeLayout);
		// The back button is hidden by default in the layout this screen shares, so it is shown
		// explicitly here.
		backButtonRelativeLayout.setVisibility(View.VISIBLE);
		backButtonImageView = (ImageView) findViewById(R.id.navigationBackButtonImageView);
		backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				didPressBackButton();
				return false;
			}
		});
		titleTextView = (TextView) findViewById(R.id.pushMapScreenGearScreenTitleTextView);
		String nameTitle = "";
		// Picks the word order of the title. For a name "Ann" it gives the s_pins text, a space,
		// then "Ann"; otherwise it gives "Ann" followed directly by the s_pins text.
		if (NewCommonFunctions.checkIfMustReverseGrammer() == true) {
			nameTitle = getString(R.string.s_pins) + " " + userScreenName;
		}
		else {
			nameTitle = userScreenName + getString(R.string.s_pins);
		}
		titleTextView.setText(nameTitle);

	}

	private void didPressBackButton()
	{
		// Routes the on-screen back arrow through the same path as the system back key.
		onBackPressed();
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			try {
				((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps)).getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						mMap = googleMap;
						mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
							@Override
							public boolean onMarkerClick(Marker marker) {
								// Relies on every marker on the map coming from
								// pinCatchMarkerArray. The map is cleared before each redraw, and
								// the result is dereferenced without a null check.
								PinCatchMarker pinCatchMarker = findPinCatchMarkerForMarker(marker);
								if (pinCatchMarker.pinCatchInfo.catchData != null) {
									// A negative local key opens the edit screen; stored entries
									// open the detail or chooser fragment. Catches are checked
									// before pins when an entry has both.
									if (pinCatchMarker.pinCatchInfo.catchData.getPkMyCatches() < 0) {
										launchEditCatchActivity(pinCatchMarker);
									} else {
										launchPinCatchFragment(pinCatchMarker);
									}
								} else if (pinCatchMarker.pinCatchInfo.pininfoModel != null) {
									if (pinCatchMarker.pinCatchInfo.pininfoModel.getPkMyPins() < 0) {
										launchEditPinActivity(pinCatchMarker);
									} else {
										launchPinCatchFragment(pinCatchMarker);
									}
								}
								// Returning true consumes the click, so the map skips its default
								// info window and camera move.
								return true;
							}
						});
					}
				});
			} catch (Exception exception) {
				// Any failure, for example a missing or wrongly typed map fragment, is only
				// printed, and mMap stays null.
				exception.printStackTrace();
			}
		}
	}

	private void launchEditPinActivity(PinCatchMarker pinCacthMarker) {
		Intent intent = new Intent(PushMapActivity.this, EditPinActivity.class);
		intent.putExtra("PK_MY_PINS", pinCacthMarker.pinCatchInfo.pininfoModel.getPkMyPins());
		// The result comes back to onActivityResult under EDIT_PIN_REQUEST_CODE.
		startActivityForResult(intent, Constants.EDIT_PIN_REQUEST_CODE);
	}

	private void launchEditCatchActivity(PinCatchMarker pinCacthMarker)
	{
		Intent intent = new Intent(PushMapActivity.this, EditCatchActivity.class);
		intent.putExtra("PK_MY_CATCHES", pinCacthMarker.pinCatchInfo.catchData.getPkMyCatches());
		// Started without a request code, so no result comes back to this screen.
		startActivity(intent);
	}

	private boolean checkForMultiplePins(PinCatchMarker pinCatchMarker) {
		// Cleared on every call, even when only one entry ends up matching.
		multiplePinsArray.clear();
		LatLng thisPinLocation = null;
		// A catch location takes priority, and the pin location is used only when there is no
		// catch data.
		if (pinCatchMarker.pinCatchInfo.catchData != null) {
			thisPinLocation = pinCatchMarker.pinCatchInfo.catchData.getCatchLocation();
		}
		else {
			thisPinLocation = pinCatchMarker.pinCatchInfo.pininfoModel.getPinLocation();
		}

		if (thisPinLocation != null) {
			for (PinCatchMarker thisPinCatchMarker : pinCatchMarkerArray) {
				LatLng otherPinLocation = null;
				if (thisPinCatchMarker.pinCatchInfo.catchData != null) {
					otherPinLocation = thisPinCatchMarker.pinCatchInfo.catchData.getCatchLocation();
				}
				else {
					otherPinLocation = thisPinCatchMarker.pinCatchInfo.pininfoModel.getPinLocation();
				}

				if ((otherPinLocation != null) && (thisPinLocation != null)) {
					// LatLng.equals compares exact coordinates, so markers a tiny distance apart
					// are not grouped.
					if (otherPinLocation.equals(thisPinLocation)) {
						multiplePinsArray.add(thisPinCatchMarker);
					}
				}
			}

			// if only this pin found then there is only 1 pin found
			if (multiplePinsArray.size() > 1) {
				// The tapped marker is in the list too and matches itself, so a size above one
				// means at least one other entry shares the spot. Three entries at one point give
				// a size of 3 and true.
				return true;
			}
			else {
				return false;
			}

		}
		else return false;
	}

	private MultiplePinsFragment multiplePinsFragment;
	private ShareFragment shareFragment;
	private RateFragment rateFragment;

	private void launchPinCatchFragment(PinCatchMarker pinCatchMarker) {
		// Closes the alert and the detail fragment before deciding which fragment to show.
		dismissAllFragments();
		// check if multiple pins are at the same location
		boolean isMultiPins = checkForMultiplePins(pinCatchMarker);

		if (isMultiPins == true) {
			// Any open chooser is replaced by a new one for the current group.
			dismissMultiplePinsFragment();
			if (multiplePinsFragment == null) {
				multiplePinsFragment = new MultiplePinsFragment();
				FragmentTransaction fragmentTransition = this.getSupportFragmentManager().beginTransaction();
				fragmentTransition.add(R.id.pushmapMultiplePinsFragmentLinearLayout, multiplePinsFragment);
				fragmentTransition.commit();
			}
		}
		else {
			// Single Fragment
			if (pinCatchFragment == null) {
				pinCatchFragment = new PinCatchFragmentV2();
				// Hands over the tapped entry's info before the fragment is committed.
				pinCatchFragment.pinCatchInfo = pinCatchMarker.pinCatchInfo;
				FragmentTransaction fragmentTransition = this.getSupportFragmentManager().beginTransaction();
				fragmentTransition.add(R.id.pinCatchFragmentLinearLayout, pinCatchFragment);
				fragmentTransition.commit();
			} else {
				pinCatchFragment.pinCatchInfo = pinCatchMarker.pinCatchInfo;
				pinCatchFragment.updatePinCatchParameters();
			}
		}
	}

	private PinCatchFragmentV2 pinCatchFragment;


	/**
	 * Scans the whole list and keeps the last match. Returns null when the marker is not in the
	 * list.
	 */
	private PinCatchMarker findPinCatchMarkerForMarker(Marker markerFromAction) {
		PinCatchMarker foundMarker = null;
		if (pinCatchMarkerArray.size() > 0) {
			for (int pcm = 0; pcm < pinCatchMarkerArray.size(); pcm++) {
				PinCatchMarker pinCatchMarker = pinCatchMarkerArray.get(pcm);
				if (pinCatchMarker.marker.equals(markerFromAction)) {
					foundMarker = pinCatchMarker;
				}
			}
		}
		return foundMarker;
	}

	/**
	 * Selects the comparison by exact runtime class, so subclasses of PinInfoModel or CatchData
	 * never match. The argument must be non-null because getClass is called on it. Returns the
	 * first entry whose model is equal, or null.
	 */
	private PinCatchMarker findPinCatchMarkerForObject(Object pinCatchDataObject) {
		if (pinCatchMarkerArray.size() > 0) {
			for (int i = 0; i < pinCatchMarkerArray.size(); i++) {
				PinCatchMarker pinCatchMarker = pinCatchMarkerArray.get(i);
				if (pinCatchDataObject.getClass().equals(PinInfoModel.class)) {
					PinInfoModel pinInfoModel = (PinInfoModel) pinCatchDataObject;
					if ((pinCatchMarker.pinCatchInfo.pininfoModel != null) && (pinCatchMarker.pinCatchInfo.pininfoModel.equals(pinInfoModel))) {
						return pinCatchMarker;
					}
				}
				else if (pinCatchDataObject.getClass().equals(CatchData.class)) {
					CatchData catchData = (CatchData)pinCatchDataObject;
					if ((pinCatchMarker.pinCatchInfo.catchData != null) && (pinCatchMarker.pinCatchInfo.catchData.equals(catchData))) {
						return pinCatchMarker;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The database call passes status DELETED_LOCAL_DATA (3), and an upload is requested only when
	 * that call succeeds. When it fails, the marker stays on the map and in the list and no alert
	 * is shown.
	 */
	private void removePinFromMapAndDelete(PinInfoModel pinInfoModel) {
		// Matches by model equality, not by key, so unsaved pins with no positive key can still be
		// found.
		PinCatchMarker pinCatchMarker = findPinCatchMarkerForObject(pinInfoModel);
		if (pinCatchMarker != null) {
			// only pins stored locally are marked deleted in the database and uploaded
			if (pinCatchMarker.pinCatchInfo.pininfoModel.getPkMyPins() > 0) {
				boolean didDelete = AppInstanceData.myFhDbHelper.deletePinFromDatabase(pinCatchMarker.pinCatchInfo.pininfoModel, PushMapActivity.this.DELETED_LOCAL_DATA);
				if (didDelete == false) {
					Log.e(TAG, "ERROR in removePinFromMapAndDelete deletePinFromDatabase");
					return;
				}
				else {
					MasterUploaderServices.requestPinUpload(getApplicationContext());
				}
			}

			// Removing the entry from both the map and the list keeps marker clicks and later
			// lookups consistent.
			pinCatchMarker.marker.remove();
			pinCatchMarkerArray.remove(pinCatchMarker);

			// The success alert replaces any open alert.
			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenRelativeLayout, 50,
					getResources().getString(R.string.deleted), getResources().getString(R.string.you_have_successfully_deleted_your_pin), this,
					TAG);

		}
	}

	private void decodePinArrayAndUpdate()
	{
		// Holds a reference to the shared list filled by the download service; the worker reads it
		// without copying.
		ArrayList<PinCatchInfo> pinsArray = AppInstanceData.pushMapPinsArray;
		// The list and map are cleared before the worker starts, so stale markers cannot be tapped
		// while new ones are built.
		pinCatchMarkerArray.clear();
		mMap.clear();
		// Indeterminate and not cancelable; UpdateMap closes it when drawing ends.
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.updating_map), getString(R.string.pleaseWait), true, false);
		final ArrayList<PinCatchMarker> builtMarkers = new ArrayList<PinCatchMarker>();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PinCatchMarker pinCatchMarker;

					for (int pinNum = 0; pinNum < pinsArray.size(); pinNum++)
					{
						PinCatchInfo pinCatchInfo = pinsArray.get(pinNum);
						// Each entry starts without a map marker, with its list index. UpdateMap
						// later reads the position, icon and isDraggable fields.
						pinCatchMarker = new PinCatchMarker(null, pinCatchInfo, PushMapActivity.this, pinNum);
						pinCatchMarker.loadIcon();
						pinCatchMarker.setPosition();
						pinCatchMarker.setDraggable();
						builtMarkers.add(pinCatchMarker);
					}
				}
				catch (Exception exception) {
					// A failure stops the loop and keeps the markers built so far. A null
					// pinsArray, for instance, draws an empty map.
					exception.printStackTrace();
				}
				finally {
					// Runs whether or not building failed, so the list is swapped and the dialog
					// closed on the main thread in every case.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pinCatchMarkerArray.clear();
							pinCatchMarkerArray.addAll(builtMarkers);
							new UpdateMap().run();
						}
					});
				}
			}
		});
		thread.start();

	}

	private class UpdateMap implements Runnable {

		@Override
		public void run() {
			// Runs on the main thread. The stored Marker returned by addMarker is what
			// findPinCatchMarkerForMarker later compares against.
			mMap.clear();
			for(int pinNumber = 0; pinNumber < pinCatchMarkerArray.size(); pinNumber++) {
				try {
					PinCatchMarker pinCatchMarker;
					pinCatchMarker = pinCatchMarkerArray.get(pinNumber);
					MarkerOptions options = new MarkerOptions()
							.position(pinCatchMarker.position)
							.title("LOCATION")
							.snippet("DOWNLOADED PIN")
							.icon(BitmapDescriptorFactory.fromBitmap(pinCatchMarker.icon));
					pinCatchMarker.marker = mMap.addMarker(options);
					pinCatchMarker.marker.setDraggable(pinCatchMarker.isDraggable);

					// Percent of markers drawn so far. The third of eight gives 37.5, which the
					// "%.0f" format rounds half-up to "38".
					float percentCompleted = ((float)(pinNumber + 1) / (float)pinCatchMarkerArray.size()) * 100;
					String tempProgressString = String.format(Locale.ENGLISH, "%.0f", percentCompleted);
					if ((progressDialog != null) && (progressDialog.isShowing())) {
						progressDialog.setTitle(getResources().getString(R.string.updating_map));
						progressDialog.setMessage(tempProgressString);
					}
				}
				catch (Exception exception){
					// A failing entry is skipped and keeps a null marker, while the remaining
					// markers are still drawn.
					exception.printStackTrace();
				}
			}
			// Closes the dialog once all markers are drawn, or at once when the list is empty.
			if ((progressDialog != null) && (progressDialog.isShowing())) {
				progressDialog.dismiss();
			}
			if (pinCatchMarkerArray.size() > 0) {
				// The camera centres on the last entry in list order.
				PinCatchMarker lastPinCaptchMarker = pinCatchMarkerArray.get(pinCatchMarkerArray.size() - 1);
				int zoomLevel = 50000;
				// A radius of 50000 gives a zoom of about 9.36 through getZoomLevel.
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(lastPinCaptchMarker.position, getZoomLevel(zoomLevel));
				mMap.animateCamera(cameraUpdate);
			}
		}
	}

	public float getZoomLevel(double radius) {
		// The zoom is 16 minus log2(radius/500), so 500 gives 16 and each doubling of the radius
		// lowers it by one. The radius must be positive: 0 yields Infinity and negative values
		// yield NaN.
		double scale = radius / 500;
		return (float) (16 - Math.log(scale) / Math.log(2));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// EDIT_PIN_REQUEST_CODE is the request code used by launchEditPinActivity. Results that
		// carry DELETE_PIN are ignored here. data and its extras are read as non-null whenever the
		// result is RESULT_OK.
		if (requestCode == Constants.EDIT_PIN_REQUEST_CODE) {
			if ((resultCode == RESULT_OK) && (!data.getExtras().containsKey("DELETE_PIN"))) {
				// SAVE_NEW_PIN saves the shared unsaved pin. REMOVE_UNSAVED_PIN removes it only
				// when UNSAVED_PIN is also present.
				if (data.getExtras().containsKey("SAVE_NEW_PIN")) {
					saveNewPinAndAlertForSave();
				}
				else if (data.getExtras().containsKey("REMOVE_UNSAVED_PIN")) {
					if (data.getExtras().containsKey("UNSAVED_PIN")) {
						removeUnsavedPin(AppInstanceData.unsavedPinInfoModel);
					}
				}
			}
		}
		else if (requestCode == Constants.PIN_DETAILS_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// The detail fragment is closed first. The key defaults to 0, which the int
				// overload of removePinFromMapAndDelete rejects.
				if (data.getExtras().containsKey("DELETE_PIN")) {
					dismissPinCatchFragment();
					if (data.getExtras().containsKey("PK_MY_PINS")) {
						int pkMyPins = data.getExtras().getInt("PK_MY_PINS", 0);
						removePinFromMapAndDelete(pkMyPins);
					}
				}
				else if (data.getExtras().containsKey("UPDATED_PIN")) {
					if (data.hasExtra("PK_MY_PINS")) {
						Log.d(TAG, "PK_MY_PINS " + data.getIntExtra("PK_MY_PINS", 0));
					}
					// An update only closes the fragments and shows a success alert; the markers
					// keep their current icons and positions.
					dismissPinCatchFragment();
					dismissAlertFloatingFragment();
					alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenRelativeLayout, 50, getResources().getString(R.string.success),
							getResources().getString(R.string.your_pin_was_successfully_updated), PushMapActivity.this, TAG);
				}
			}
		}
	}

	/**
	 * Looks the entry up by local pin key, and keys of zero or below do nothing. Otherwise it
	 * follows the same delete-then-remove flow as the model-based overload.
	 */
	private void removePinFromMapAndDelete(int pkMyPins) {
		PinCatchMarker pinCatchMarker = null;
		if (pkMyPins > 0) {
			pinCatchMarker = findPinCatchMarkerFromPkMyPins(pkMyPins);
		}
		if (pinCatchMarker != null) {
			// only pins stored locally are marked deleted in the database
			if (pinCatchMarker.pinCatchInfo.pininfoModel.getPkMyPins() > 0) {
				// On failure the marker stays on the map and in the list, and no alert is shown.
				boolean didDelete = AppInstanceData.myFhDbHelper.deletePinFromDatabase(pinCatchMarker.pinCatchInfo.pininfoModel, PushMapActivity.this.DELETED_LOCAL_DATA);
				if (didDelete == false) {
					Log.e(TAG, "ERROR in removePinFromMapAndDelete for deletePinFromDatabase");
					return;
				}
				else {
					MasterUploaderServices.requestPinUpload(getApplicationContext());
				}
			}
			pinCatchMarker.marker.remove();
			pinCatchMarkerArray.remove(pinCatchMarker);

			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenRelativeLayout, 50,
					getResources().getString(R.string.deleted), getResources().getString(R.string.you_have_successfully_deleted_your_pin), this,
					TAG);
		}
	}

	/**
	 * Returns the first entry whose pin model has this key. Catch-only entries are skipped.
	 */
	private PinCatchMarker findPinCatchMarkerFromPkMyPins(int pkMyPins) {
		if (pinCatchMarkerArray.size() > 0) {
			for (int i = 0; i < pinCatchMarkerArray.size(); i++) {
				PinCatchInfo pinCatchInfo = pinCatchMarkerArray.get(i).pinCatchInfo;
				if ((pinCatchInfo.pininfoModel != null) && (pinCatchInfo.pininfoModel.getPkMyPins() == pkMyPins)) {
					return pinCatchMarkerArray.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * The status passed to deletePinFromDatabase by all three removal methods.
	 */
	private final int DELETED_LOCAL_DATA = 3;

	/**
	 * A null model does nothing. Otherwise it matches by model equality and deletes and uploads
	 * only when the pin has a positive local key.
	 */
	private void removeUnsavedPin(PinInfoModel pinInfoModel) {
		if (pinInfoModel != null) {

			PinCatchMarker pinCatchMarker = findPinCatchMarkerForObject(pinInfoModel);
			if (pinCatchMarker != null) {
				// only pins stored locally are marked deleted in the database and uploaded
				if (pinCatchMarker.pinCatchInfo.pininfoModel.getPkMyPins() > 0) {
					boolean didDelete = AppInstanceData.myFhDbHelper.deletePinFromDatabase(pinCatchMarker.pinCatchInfo.pininfoModel, DELETED_LOCAL_DATA);
					if (didDelete == false) {
						Log.e(TAG, "ERROR in removeUnsavedPin deletePinFromDatabase");
						return;
					}
					else {
						MasterUploaderServices.requestPinUpload(getApplicationContext());
					}
				}
				pinCatchMarker.marker.remove();
				pinCatchMarkerArray.remove(pinCatchMarker);

				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenRelativeLayout, 50,
						getResources().getString(R.string.deleted), getResources().getString(R.string.you_have_successfully_deleted_your_pin), this,
						TAG);

			}
		}
	}

	private void refreshPinAndAlertForSave(PinInfoModel pinInfoModel) {

		// The saved model must already have a marker in the list, because the result is used
		// without a null check.
		PinCatchMarker pinCatchMarker = findPinCatchMarkerForObject(pinInfoModel);

		// reload the icon for the saved pin
		pinCatchMarker.loadIcon();

		// The old map marker is swapped for a new one at the same position. The list entry stays
		// in place, so click lookups find it through the new Marker.
		pinCatchMarker.marker.remove();
		MarkerOptions options = new MarkerOptions()
				.position(pinCatchMarker.position)
				.title("LOCATION")
				.snippet("SAVED PIN")
				.icon(BitmapDescriptorFactory.fromBitmap(pinCatchMarker.icon));
		pinCatchMarker.marker =  mMap.addMarker(options);
		// Assigned directly; this runs after the edit screen returns.
		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenRelativeLayout, 50,
				getResources().getString(R.string.saved), getResources().getString(R.string.your_pin_has_been_successfully_saved), PushMapActivity.this,
				TAG);
	}

	private void saveNewPinAndAlertForSave() {
		if(AppInstanceData.unsavedPinInfoModel != null) {
			// Only a successful write requests an upload and redraws the marker; a failure shows
			// an error alert.
			boolean didAdd = AppInstanceData.myFhDbHelper.addOrUpdatePin(AppInstanceData.unsavedPinInfoModel, 0, false, false);
			if (didAdd == true) {
				MasterUploaderServices.requestPinUpload(getApplicationContext());
				refreshPinAndAlertForSave(AppInstanceData.unsavedPinInfoModel);
			}
			else {
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapsScreenRelativeLayout, 50, getResources().getString(R.string.sorry),
						getResources().getString(R.string.an_error_occurred_while_trying_to_save_your_pin), this, TAG);
			}

			// release images from memory
			AppInstanceData.unsavedPinInfoModel.setPinImage1(null);
			// The images are cleared whatever the outcome, after the save and redraw above; the
			// model itself stays in AppInstanceData.
			AppInstanceData.unsavedPinInfoModel.setPinImage2(null);
			AppInstanceData.unsavedPinInfoModel.setPinImage3(null);
			AppInstanceData.unsavedPinInfoModel.setPinImage4(null);
		}
	}
}
