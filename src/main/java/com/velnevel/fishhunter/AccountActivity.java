/*
 * Shows the logged-in user's profile screen: a header with the profile image, name, location and
 * totals for catches, pins, followers and following, and a list of account settings whose row
 * positions drive the item-click switch. Most settings open floating fragments. Their results come
 * back as broadcast actions to performBroadcastAction, matched by a CALLING_ENTITY string built
 * from TAG. Those handlers start background intent services and show a busy overlay until a
 * success or error broadcast arrives. A newly picked profile image is parked in AppInstanceData by
 * onActivityResult, and onResume then starts the edit-account service instead of redrawing.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.GenericEditTextFragment;
import com.velnevel.fishhunter.floatingFragments.PasswordFloatingFragment;
import com.velnevel.fishhunter.fragments.BusyFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.MediaKernel;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.File;
import java.util.ArrayList;

/**
 * Relies on BroadcastFragmentActivity to hand broadcast actions to performBroadcastAction. Shared
 * user and app state is read from and written to the static fields of AppInstanceData rather than
 * kept only here.
 */
public class AccountActivity extends BroadcastFragmentActivity {

	/**
	 * Serves three roles: the log tag, the fragment-manager tag for the edit, password and
	 * home-city fragments, and the prefix of every CALLING_ENTITY string. Renaming the class
	 * changes all three together, and the broadcast matching still works because both sides use
	 * TAG.
	 */
	private final String TAG = getClass().getSimpleName();

	/**
	 * Filled by getScreenDimen, which re-queries the default display on every call, so these hold
	 * only the most recent reading.
	 */
	private Display screenDisplay;
	private Point screenSize;

	private RelativeLayout accountActivityCatchesInfoRelativeLayout, accountActivityPinsInfoRelativeLayout,
			accountActivityFollowersInfoRelativeLayout, accountActivityFollowingInfoRelativeLayout;

	private RelativeLayout backButtonRelativeLayout, accountActivityUserImageContentRelativeLayout, accountActivityUserImageViewRelativeLayout;
	private ImageView backButtonImageView, userImageView;

	private BusyFragment busyFragment;

	private TextView accountActivityCatchesNumberTextView, accountActivityPinsNumberTextView,
			accountActivityFollowersNumberTextView, accountActivityFollowingNumberTextView,
			accountActivityUserNameTextView, accountActivityUserLocationTextView, titleTextView;

	/**
	 * directoryUrl is set in onCreate from Constants.IMAGES_URL; updateScreenValues appends the
	 * profile image name to it to form the URL given to the image fetcher.
	 */
	private String lastPinLocation, directoryUrl;
	/**
	 * alertFloatingFragment holds whichever general alert is showing: the weight chooser, error
	 * and OK dialogs, notifications or the session warning. The privacy chooser has its own field,
	 * so dismissing one does not remove the other.
	 */
	private AlertFloatingFragment alertFloatingFragment, privacyAlertFloatingFragment;
	private ListView accountActivityAccountSettingContentListView;
	/**
	 * Reassigned by MyAccountSettingAdapter.getView on every bind; it holds only the views of the
	 * row most recently bound.
	 */
	private ListViewHolder holder;
	/**
	 * Set by onActivityResult when a new profile bitmap was obtained, and consumed once by the
	 * next onResume, which clears it before starting the upload.
	 */
	private boolean didSetNewProfileImage;

	private MyAccountSettingAdapter myAccountSettingAdapter;
	private UserInfo mUserInfo;
	/**
	 * Row labels in display order; the position of each label must match the case numbers in the
	 * list's item-click switch.
	 */
	private ArrayList<String> settingItem;
	private PasswordFloatingFragment passwordFloatingFragment;
	/**
	 * The same fragment class serves both editors; their results are told apart only by the
	 * CALLING_ENTITY suffix put in each bundle.
	 */
	private GenericEditTextFragment screenNameFloatingFragment, homeCityFloatingFragment;

	private SonarImageFetcher mImageFetcher;
	private LinearLayout.LayoutParams mImageViewLayoutParams;
	/**
	 * Pixel size of the thumbnail dimen, which also sets the size the image fetcher is created
	 * with.
	 */
	private int mImageThumbSize;
	private static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * Request codes for runtime permission results handled in onRequestPermissionsResult: the
	 * write code leads to the camera, the read code to the gallery picker.
	 */
	private static final int WRITE_PERMISSION_REQUEST = 1000;
	private static final int READ_PERMISSION_REQUEST = 1001;

	/**
	 * Order matters here: the layout params must exist before createControlReferences attaches
	 * them to the programmatically created image view. The fetcher and the settings labels must be
	 * ready before onResume calls updateScreenValues, which loads the image and builds the
	 * adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);

		this.mImageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		this.directoryUrl = Constants.IMAGES_URL;
		createControlReferences();
		setupImageManager(R.dimen.image_hugethumbnail_size);
		initializeSettingItems();
	}

	/**
	 * When the user is logged in, asks MasterUploaderServices for updates, then copies the shared
	 * AppInstanceData.myUserInfo into mUserInfo. If the shared copy is null, mUserInfo keeps its
	 * previous value, which is null on the first resume, so updateScreenValues then skips filling
	 * the screen.
	 */
	private void getMyAccount() {

		if (AppInstanceData.myAppData.getIsUserLoggedIn()) {
			MasterUploaderServices.getMyUpdates(getApplicationContext());
		}

		if (AppInstanceData.myUserInfo != null) {
			this.mUserInfo = AppInstanceData.myUserInfo;
		}

	}

	/**
	 * Converts the dimen resource to pixels and builds a cache named by IMAGE_CACHE_DIR with a
	 * memory size percent of 0.25f. It then attaches that cache to a SonarImageFetcher through the
	 * support fragment manager. onResume, onPause and onDestroy later drive this fetcher's
	 * lifecycle.
	 */
	private void setupImageManager(int imageSizeDimenId) {
		this.mImageThumbSize = getResources().getDimensionPixelSize(imageSizeDimenId);

		SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f);

		this.mImageFetcher = new SonarImageFetcher(this, this.mImageThumbSize);
		this.mImageFetcher.setLoadingImage(null);
		this.mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}

	/**
	 * Looks up the header, counter and list views, creates the profile image view in code, and
	 * wires every click listener. The title is set here from AppInstanceData as an early value;
	 * updateScreenValues overwrites it once mUserInfo is loaded.
	 */
	private void createControlReferences() {
		this.titleTextView = (TextView) findViewById(R.id.titleTextView);

		if (AppInstanceData.myUserInfo != null)
			if (CommonFunctions.checkForNonEmptyAndNonNullString(AppInstanceData.myUserInfo.getUserScreenName())) {
				this.titleTextView.setText(AppInstanceData.myUserInfo.getUserScreenName());
			}

		this.backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backButtonRelativeLayout);
		this.backButtonRelativeLayout.setVisibility(View.VISIBLE);
		this.backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
		// The tint listener reports a completed tap through onSuccessfulClick, which routes the
		// back button through the activity's normal back handling.
		this.backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {

			@Override
			public boolean onSuccessfulClick() {
				didPressBackButton();
				return false;
			}
		});

		this.accountActivityUserImageContentRelativeLayout = (RelativeLayout) findViewById(R.id.accountActivityUserImageContentRelativeLayout);
		this.accountActivityUserImageViewRelativeLayout = (RelativeLayout) findViewById(R.id.accountActivityUserImageViewRelativeLayout);
		// Created with the application context and MATCH_PARENT params so it fills its container,
		// then added to the container manually. Tapping it opens the full picture through
		// launchUserImage.
		this.userImageView = new SonarRecyclingImageView(getApplicationContext());
		this.userImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		this.userImageView.setLayoutParams(this.mImageViewLayoutParams);
		this.userImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchUserImage();
			}
		});
		this.accountActivityUserImageViewRelativeLayout.addView(userImageView);

		this.accountActivityUserNameTextView = (TextView) findViewById(R.id.accountActivityUserNameTextView);
		this.accountActivityUserLocationTextView = (TextView) findViewById(R.id.accountActivityUserLocationTextView);
		this.accountActivityCatchesNumberTextView = (TextView) findViewById(R.id.accountActivityCatchesNumberTextView);
		this.accountActivityPinsNumberTextView = (TextView) findViewById(R.id.accountActivityPinsNumberTextView);
		this.accountActivityFollowersNumberTextView = (TextView) findViewById(R.id.accountActivityFollowersNumberTextView);
		this.accountActivityFollowingNumberTextView = (TextView) findViewById(R.id.accountActivityFollowingNumberTextView);
		this.accountActivityCatchesInfoRelativeLayout = (RelativeLayout) findViewById(R.id.accountActivityCatchesInfoRelativeLayout);

		// Catches and pins taps do nothing until mUserInfo has been loaded by onResume. When
		// offline, the connection check shows its toast and nothing launches.
		this.accountActivityCatchesInfoRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUserInfo != null) {
					if (checkForValidConnection(true))
						launchRefreshCatches();
				}
			}
		});

		this.accountActivityPinsInfoRelativeLayout = (RelativeLayout) findViewById(R.id.accountActivityPinsInfoRelativeLayout);
		this.accountActivityPinsInfoRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUserInfo != null) {
					if (checkForValidConnection(true))
						launchPushMap();
				}
			}
		});

		this.accountActivityFollowersInfoRelativeLayout = (RelativeLayout) findViewById(R.id.accountActivityFollowersInfoRelativeLayout);
		this.accountActivityFollowersInfoRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUserInfo != null) {
					// A zero follower count shows a toast without any connectivity check; only a
					// positive count needs a connection before opening the follower list.
					if (mUserInfo.getNumberOfFollowers() > 0) {
						if (checkForValidConnection(true))
							launchMyFollowers();
					} else {
						NewCommonFunctions.showCenterToast(getApplicationContext(),
								getResources().getString(R.string.this_user_doesn_t_have_any_followers), Toast.LENGTH_SHORT);
					}
				}
			}
		});

		this.accountActivityFollowingInfoRelativeLayout = (RelativeLayout) findViewById(R.id.accountActivityFollowingInfoRelativeLayout);
		this.accountActivityFollowingInfoRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUserInfo != null) {
					// Same pattern as followers: a zero following count gives a toast, and a
					// positive count needs a connection.
					if (mUserInfo.getNumberOfFollowings() > 0) {
						if (checkForValidConnection(true))
							launchMyFollowing();
					} else {
						NewCommonFunctions.showCenterToast(getApplicationContext(),
								getResources().getString(R.string.this_user_isnt_following_any_users), Toast.LENGTH_SHORT);
					}
				}
			}
		});

		this.accountActivityAccountSettingContentListView = (ListView) findViewById(R.id.accountActivityAccountSettingContentListView);
		// Asks the parent not to intercept this touch stream so an enclosing scrolling parent does
		// not take gestures meant for the list. Returning false still lets the ListView handle the
		// event itself.
		this.accountActivityAccountSettingContentListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		this.accountActivityAccountSettingContentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d(TAG, "I Clicked item#" + position);

				// Positions follow initializeSettingItems: 0 email (no action), 1 screen name, 2
				// profile photo, 3 privacy, 4 weight and measures, 5 password, 6 home city, 7
				// terms and conditions. Reordering that list requires reordering these cases.
				switch (position) {
				case 0:

					break;
				case 1:

					if (checkForValidConnection(true)) {
						// Removes any screen-name editor still held before building a new one, so
						// at most one reference is kept.
						dismissScreenNameFloatingFragment();

						screenNameFloatingFragment = new GenericEditTextFragment();
						Bundle mBundle = new Bundle();
						// This CALLING_ENTITY value is what the GENERIC_EDIT_TEXT_FRAGMENT branch
						// of performBroadcastAction compares against to route the entered text to
						// the screen-name service.
						mBundle.putString("CALLING_ENTITY", TAG + "_SCREEN_NAME_FLOATING_FRAGMENT");
						mBundle.putString("GENERIC_EDIT_TEXT_FRAGMENT_TITLE", getResources().getString(R.string.set) + " "+ getResources().getString(R.string.screen_name));
						
						// Pre-fills the editor with the current screen name only when that name
						// passes the non-empty check.
						if(CommonFunctions.checkForNonEmptyAndNonNullString(AppInstanceData.myUserInfo.getUserScreenName())){
							mBundle.putString("GENERIC_EDIT_TEXT_FRAGMENT_START_TEXT", AppInstanceData.myUserInfo.getUserScreenName());
						}
						
						screenNameFloatingFragment.setArguments(mBundle);

						FragmentManager manager = getSupportFragmentManager();

						// The screen-name, password and home-city fragments are all added under
						// the same TAG. While any fragment with that tag is still registered, the
						// new fragment is built but never added, so only one of them can appear at
						// a time.
						if (manager.findFragmentByTag(TAG) == null) {
							manager.beginTransaction()
									.add(R.id.accountActivityMainRelativeLayout, screenNameFloatingFragment, TAG)
									.commit();
						}
					}
					break;
				case 2:
					if (checkForValidConnection(true)) {
						// The camera target is a fixed file named fishhunter_profile_picture.jpg
						// in the external storage root. The camera branch of onActivityResult and
						// the write-permission branch of onRequestPermissionsResult rebuild the
						// same path, so all three must stay identical.
						File root = Environment.getExternalStorageDirectory();
						File mCroppedFile = new File(root, "fishhunter_profile_picture.jpg");
						Uri imageUri = Uri.fromFile(mCroppedFile);
						
						dismissAlertFloatingFragment();
						// The dialog receives the three request codes, and whichever source the
						// user picks reports back through onActivityResult under the matching
						// code.
						DialogUtils.selectPictureDialog(AccountActivity.this, Constants.REQUEST_CODE_FOR_IMAGE_PICTURE_LIBRARY, Constants.REQUEST_CODE_FOR_IMAGE_CAMERA, Constants.REQUEST_CODE_FOR_IMAGE_SONAR_GALLERY, imageUri);						
					}
					break;

				case 3:
					if (checkForValidConnection(true)) {
						dismissPrivacyAlertFloatingFragment();
						// Left button means private, right means public, as mapped in
						// broadcastActionPrivacy. The choice returns as ALERT_FRAGMENT_RESULT with
						// the _PRIVACY_SETTINGS entity.
						privacyAlertFloatingFragment = DialogUtils.customFloatingFragment(R.id.accountActivityMainRelativeLayout,
								50, getResources().getString(R.string.privacy_settings),
								getResources().getString(R.string.choose_your_account_type),
								getResources().getString(R.string.text_private),
								getResources().getString(R.string.text_public), AccountActivity.this, TAG + "_PRIVACY_SETTINGS");

					}
					break;
				case 4:
					// No connectivity check here, because the choice is stored only in the local
					// settings table by broadcastActionWeightMeasure: left is metric, right is
					// imperial.
					dismissAlertFloatingFragment();
					alertFloatingFragment = DialogUtils.customFloatingFragment(R.id.accountActivityMainRelativeLayout,
							50, getResources().getString(R.string.weight_and_measures),
							getResources().getString(R.string.choose_your_measurement_type),
							getResources().getString(R.string.metric), getResources().getString(R.string.imperial),
							AccountActivity.this, TAG + "_WEIGHT_MEASURE_RESULT");
					break;
				case 5:
					if (checkForValidConnection(true)) {
						dismissPasswordFragment();
						// The password fragment reports through the PASSWORD_FLOATING_FRAGMENT
						// action. Only a SUCCESS result that carries NEW_PASSWORD starts the
						// password service.
						passwordFloatingFragment = new PasswordFloatingFragment();
						Bundle mBundle = new Bundle();
						mBundle.putString("CALLING_ENTITY", TAG + "_PASSWORD_FLOATING_FRAGMENT");
						passwordFloatingFragment.setArguments(mBundle);

						FragmentManager manager = getSupportFragmentManager();

						if (manager.findFragmentByTag(TAG) == null) {
							manager.beginTransaction()
									.add(R.id.accountActivityMainRelativeLayout, passwordFloatingFragment, TAG)
									.commit();
						}
					}
					break;
				case 6:
					if (checkForValidConnection(true)) {
						dismissHomeCityFloatingFragment();

						// Home-city editor, the same flow as screen name; its CALLING_ENTITY
						// routes the result to SetHomeCityIntentService.
						homeCityFloatingFragment = new GenericEditTextFragment();
						Bundle mBundle = new Bundle();
						mBundle.putString("CALLING_ENTITY", TAG + "_HOME_CITY_FLOATING_FRAGMENT");
						mBundle.putString("GENERIC_EDIT_TEXT_FRAGMENT_TITLE", getResources().getString(R.string.set) + " "+ getResources().getString(R.string.home_city));
						
						if(CommonFunctions.checkForNonEmptyAndNonNullString(AppInstanceData.myUserInfo.getHomeCity())){
							mBundle.putString("GENERIC_EDIT_TEXT_FRAGMENT_START_TEXT", AppInstanceData.myUserInfo.getHomeCity());
						}
						
						homeCityFloatingFragment.setArguments(mBundle);

						FragmentManager manager = getSupportFragmentManager();

						if (manager.findFragmentByTag(TAG) == null) {
							manager.beginTransaction()
									.add(R.id.accountActivityMainRelativeLayout, homeCityFloatingFragment, TAG)
									.commit();
						}
					}
					break;
				case 7:
					// Opens the in-app web screen with a title and a content address passed as
					// extras; this row needs no connectivity check before launching.
					Intent intent = new Intent(AccountActivity.this, WebActivity.class);

					intent.putExtra("TITLE", getString(R.string.terms_and_conditions));
					intent.putExtra("CONTENT_URL", "https://www.sample-vendor.example/privacy/");
					AccountActivity.this.startActivity(intent);

					break;
				default:
					break;
				}

			}
		});
	}

	private void didPressBackButton() {
		this.onBackPressed();
	}

	/**
	 * Acts only when the user has a profile image name. If that image is already in the cache
	 * directory, the viewer opens offline. Otherwise it opens only when a connection is available,
	 * and a toast is shown if not.
	 */
	private void launchUserImage() {
		if (AppInstanceData.myUserInfo != null && CommonFunctions.checkForNonEmptyAndNonNullString(AppInstanceData.myUserInfo.getUserProfileImage())) {
			Intent mBIntent = CommonFunctions.getIntentWithNoTransitionAnimation(AccountActivity.this, PictureActivity.class);
				
			mBIntent.putExtra("IMAGE_NAME", AppInstanceData.myUserInfo.getUserProfileImage());
			mBIntent.putExtra("USER_IDX", String.valueOf(AppInstanceData.myUserInfo.getUseridx()));
			mBIntent.putExtra("IMAGE_NOTES", AppInstanceData.myUserInfo.getUserScreenName());
			mBIntent.putExtra("IMAGE_MODE", 0);
			
			if (CommonFunctions.checkForFileInCache(AppInstanceData.myUserInfo.getUserProfileImage(), CommonFunctions.getCacheDir(this)))
				startActivity(mBIntent);
			else if (checkForValidConnection(true))
				startActivity(mBIntent);
		}
	}

	/**
	 * Passes the loaded user's index; it is reached only after the click handler confirmed
	 * mUserInfo is non-null and the follower count is positive.
	 */
	private void launchMyFollowers() {
		Intent intent = new Intent(getApplicationContext(), FollowActivity.class);
		// This MODE value is the only thing that separates this launch from launchMyFollowing,
		// which passes MY_FOLLOWING_MODE.
		intent.putExtra("MODE", FollowActivity.MY_FOLLOWER_MODE);
		intent.putExtra("OTHER_USER_IDX", this.mUserInfo.getUseridx());
		this.startActivity(intent);
	}

	private void launchMyFollowing() {
		Intent intent = new Intent(getApplicationContext(), FollowActivity.class);
		intent.putExtra("MODE", FollowActivity.MY_FOLLOWING_MODE);
		intent.putExtra("OTHER_USER_IDX", this.mUserInfo.getUseridx());
		this.startActivity(intent);
	}

	/**
	 * Reads the screen name and index from AppInstanceData.myUserInfo rather than mUserInfo. The
	 * index is sent as a String, the same form used by launchPushMap and the
	 * REFRESH_CATCHES_ACTIVITY broadcast.
	 */
	private void launchRefreshCatches() {
		Intent intent = new Intent(this,RefreshCatchesActivity.class);
		intent.putExtra("USER_SCREEN_NAME", AppInstanceData.myUserInfo.getUserScreenName());
		intent.putExtra("USER_IDX", String.valueOf(AppInstanceData.myUserInfo.getUseridx()));
		AccountActivity.this.startActivity(intent);
	}

	private void launchPushMap() {
		Intent intent = new Intent(this, PushMapActivity.class);
		intent.putExtra("USER_SCREEN_NAME", AppInstanceData.myUserInfo.getUserScreenName());
		intent.putExtra("USER_IDX", String.valueOf(AppInstanceData.myUserInfo.getUseridx()));
		AccountActivity.this.startActivity(intent);
	}

	/**
	 * Returns {width, height} in pixels of the default display, refilling the cached Display and
	 * Point on each call.
	 */
	private int[] getScreenDimen() {
		this.screenDisplay = getWindowManager().getDefaultDisplay();
		this.screenSize = new Point();
		this.screenDisplay.getSize(this.screenSize);
		return new int[] { this.screenSize.x, this.screenSize.y };
	}

	/**
	 * Sizes the header from the screen width, then, only when mUserInfo is loaded, fills the name,
	 * location, counters and profile image and installs a fresh settings adapter. It is called
	 * from onResume when no image upload is pending, and again after the screen-name or
	 * account-edit broadcasts.
	 */
	private void updateScreenValues() {
		int screenWidth = getScreenDimen()[0];

		// Header height is 55% of the screen width; on a screen 1080 px wide it becomes (int)(1080
		// * 0.55f) = 594 px. The params object is changed in place.
		this.accountActivityUserImageContentRelativeLayout.getLayoutParams().height = (int) (screenWidth * 0.55f);

		if (this.mUserInfo != null) {

			if (CommonFunctions.checkForNonEmptyAndNonNullString(this.mUserInfo.getUserScreenName())) {
				this.titleTextView.setText(this.mUserInfo.getUserScreenName());
				this.accountActivityUserNameTextView.setText(this.mUserInfo.getUserScreenName());
			} else {
				this.titleTextView.setText(getResources().getString(R.string.na));
				this.accountActivityUserNameTextView.setText(getResources().getString(R.string.na));
			}

			// Only the empty case is handled: the location line reads "unknown" when
			// lastPinLocation is empty or null.
			if (!CommonFunctions.checkForNonEmptyAndNonNullString(this.lastPinLocation)) {
				this.accountActivityUserLocationTextView.setText(getResources().getString(R.string.unknown));
			}

			String numberOfPublicCatches = String.valueOf(this.mUserInfo.getNumberOfPublicCatches());
			String numberOfPrivateCatches = String.valueOf(this.mUserInfo.getNumberOfPrivateCatches());
			// Displayed totals add the public and private counts; for example, 3 public and 2
			// private catches show 5. Pins are summed the same way below.
			int totalCatch = 0;

			if (CommonFunctions.checkForNonEmptyAndNonNullString(numberOfPublicCatches)) {
				totalCatch = totalCatch + Integer.parseInt(numberOfPublicCatches);
			}

			if (CommonFunctions.checkForNonEmptyAndNonNullString(numberOfPrivateCatches)) {
				totalCatch = totalCatch + Integer.parseInt(numberOfPrivateCatches);
			}

			this.accountActivityCatchesNumberTextView.setText(String.valueOf(totalCatch));

			String numberOfPublicPins = String.valueOf(this.mUserInfo.getNumberOfPublicPins());
			String numberOfPrivatePins = String.valueOf(this.mUserInfo.getNumberOfPrivatePins());
			int totalPins = 0;

			if (CommonFunctions.checkForNonEmptyAndNonNullString(numberOfPublicPins)) {
				totalPins = totalPins + Integer.parseInt(numberOfPublicPins);
			}

			if (CommonFunctions.checkForNonEmptyAndNonNullString(numberOfPrivatePins)) {
				totalPins = totalPins + Integer.parseInt(numberOfPrivatePins);
			}

			this.accountActivityPinsNumberTextView.setText(String.valueOf(totalPins));

			String numberOfFollowers = String.valueOf(this.mUserInfo.getNumberOfFollowers());
			if (CommonFunctions.checkForNonEmptyAndNonNullString(numberOfFollowers)) {
				this.accountActivityFollowersNumberTextView.setText(numberOfFollowers);
			} else {
				this.accountActivityFollowersNumberTextView.setText(getResources().getString(R.string.zero));
			}

			String numberOfFollowing = String.valueOf(this.mUserInfo.getNumberOfFollowings());
			if (CommonFunctions.checkForNonEmptyAndNonNullString(numberOfFollowers)) {
				this.accountActivityFollowingNumberTextView.setText(numberOfFollowing);
			} else {
				this.accountActivityFollowingNumberTextView.setText(getResources().getString(R.string.zero));
			}

			// A non-empty image name is loaded from directoryUrl plus that name through the
			// fetcher. Without a name, the shared anonymous bitmap is shown if it has been loaded;
			// otherwise the view is left as it is.
			if (CommonFunctions.checkForNonEmptyAndNonNullString(this.mUserInfo.getUserProfileImage())) {
				this.mImageFetcher.loadImage(this.directoryUrl + this.mUserInfo.getUserProfileImage(), this.userImageView);
			} else {
				if (AppInstanceData.anonymousFishhunterImage != null) {
					this.userImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
				}
			}

			// A new adapter is built on each refresh, sharing the settingItem list by reference,
			// so its rows re-read mUserInfo and AppInstanceData.isMetric when bound.
			this.myAccountSettingAdapter = new MyAccountSettingAdapter(this, settingItem);
			this.accountActivityAccountSettingContentListView.setFocusable(false);
			this.accountActivityAccountSettingContentListView.setAdapter(myAccountSettingAdapter);
			this.accountActivityAccountSettingContentListView.invalidate();

		}
	}

	/**
	 * Returns the connectivity result. When displayAlert is true and there is no connection, it
	 * also shows the no-connection toast before returning false.
	 */
	private boolean checkForValidConnection(boolean displayAlert) {
		if (!IOUtils.checkConnectivity(this)) {
			if (displayAlert)
				displayNoConnectionAlert();
			return false;
		}
		return true;
	}

	private void displayNoConnectionAlert() {
		NewCommonFunctions.showCenterToast(getApplicationContext(),
				getResources().getString(R.string.you_need_a_valid_internet_connection), Toast.LENGTH_SHORT);
	}

	/**
	 * Clears before refilling, so repeated calls never duplicate rows. The adapter picks each
	 * row's info text by comparing labels with these same resource strings. The terms label is
	 * upper-cased, matches none of those comparisons, and so its info text stays empty.
	 */
	private void initializeSettingItems() {
		if (this.settingItem == null)
			settingItem = new ArrayList<String>();

		settingItem.clear();
		settingItem.add(getResources().getString(R.string.email));
		settingItem.add(getResources().getString(R.string.screen_name));
		settingItem.add(getResources().getString(R.string.edit_profile_photo));
		settingItem.add(getResources().getString(R.string.privacy));
		settingItem.add(getResources().getString(R.string.weight_and_measures));
		settingItem.add(getResources().getString(R.string.password));
		settingItem.add(getResources().getString(R.string.home_city));
		settingItem.add(this.getString(R.string.terms_and_conditions).toUpperCase());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Closes the fetcher's cache after the activity is torn down; the fetcher is not used again
	 * after this.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.mImageFetcher.closeCache();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports this screen to analytics under the name "Profile Screen" each time the activity
		// starts.
		NewCommonFunctions.sendGoogleAnalyticsData(this, "Profile Screen");
	}

	/**
	 * Shared instance data is checked and reset if needed before anything reads it. Image loading
	 * is re-enabled, and the user info is refreshed before deciding between uploading a new
	 * profile image and redrawing the screen.
	 */
	@Override
	public void onResume() {
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);

		AppInstanceData.isAppInForeground = true;
		super.onResume();
		this.mImageFetcher.setExitTasksEarly(false);

		// Guards the adapter against a null label list; onCreate normally fills it first.
		if (this.settingItem == null)
			this.settingItem = new ArrayList<String>();

		getMyAccount();

		// The flag is cleared before the service starts, so a later resume does not upload the
		// same bitmap again. The screen is redrawn only when the EDIT_ACCOUNT_INFO broadcast
		// confirms the change.
		if (this.didSetNewProfileImage) {
			this.didSetNewProfileImage = false;
			showBusyFragment();
			AccountActivity.this.startService(new Intent(AccountActivity.this,
					MasterUploaderServices.EditAccountForUserIntentService.class));
		} else {
			this.updateScreenValues();
		}
	}

	/**
	 * Mirrors onResume: it saves the shared instance data, marks the app as not in the foreground,
	 * and tells the fetcher to stop pending work early and flush its cache.
	 */
	@Override
	public void onPause() {
		super.onPause();
		NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground = false;
		this.mImageFetcher.setPauseWork(false);
		this.mImageFetcher.setExitTasksEarly(true);
		this.mImageFetcher.flushCache();
	}

	/**
	 * LEFT maps to private and RIGHT to public; any other value leaves privacySetting empty, so
	 * nothing happens. The service starts only when the choice differs from the current account
	 * state. For example, choosing LEFT on an already private account starts nothing and shows no
	 * busy overlay.
	 */
	private void broadcastActionPrivacy(String buttonState) {
		boolean didPressLeft = buttonState.equals("LEFT");
		boolean didPressRight = buttonState.equals("RIGHT");

		String privacySetting = "";
		boolean isPrivate = false;
		if (didPressLeft) {
			privacySetting = "PRIVATE";
			isPrivate = true;
		} else if (didPressRight) {
			privacySetting = "PUBLIC";
		}

		if (privacySetting.equals("PRIVATE") && !AppInstanceData.myUserInfo.getIsPrivateAccount()) {
			showBusyFragment();
			Intent mBIntent = new Intent(this, MasterUploaderServices.ChangePrivacyStatusIntentService.class);
			mBIntent.putExtra("IS_PRIVATE", isPrivate);
			startService(mBIntent);
		} else if (privacySetting.equals("PUBLIC") && AppInstanceData.myUserInfo.getIsPrivateAccount()) {
			showBusyFragment();
			Intent mBIntent = new Intent(this, MasterUploaderServices.ChangePrivacyStatusIntentService.class);
			mBIntent.putExtra("IS_PRIVATE", isPrivate);
			startService(mBIntent);
		}

	}

	/**
	 * LEFT stores 1 (metric); RIGHT or any other value stores 0. The row is then read back, and
	 * AppInstanceData.isMetric becomes true only when the stored value equals 1, so the in-memory
	 * flag follows the database rather than the button pressed.
	 */
	private void broadcastActionWeightMeasure(String buttonState) {
		boolean didPressLeft = buttonState.equals("LEFT");
		boolean didPressRight = buttonState.equals("RIGHT");

		int isMetricFlag = 0;
		if (didPressLeft) {
			isMetricFlag = 1;
		} else if (didPressRight) {
			isMetricFlag = 0;
		}

		ContentValues mValues = new ContentValues();
		mValues.put("setting_name", "isMetric");
		if (isMetricFlag != 0)
			mValues.put("setting_value", 1);
		else
			mValues.put("setting_value", 0);
		AppInstanceData.myFhDbHelper.updateDatabase("t_settings", "setting_name='isMetric'", mValues);

		Integer isMetricSetByUser = AppInstanceData.myFhDbHelper.getIntFromDatabase("t_settings",
				"setting_name='isMetric'", 2);

		if (isMetricSetByUser != null && isMetricSetByUser.equals(1)) {
			AppInstanceData.isMetric = true;
		} else {
			AppInstanceData.isMetric = false;
		}
	}

	/**
	 * A non-null busyFragment means the overlay is showing, so repeated calls add only one.
	 * commitAllowingStateLoss lets this run from onResume or broadcast handlers even after state
	 * has been saved, without throwing.
	 */
	public void showBusyFragment() {
		if (this.busyFragment == null) {
			this.busyFragment = new BusyFragment();
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction mFTransaction = manager.beginTransaction();
			mFTransaction.add(R.id.accountActivityRootRelativeLayout, this.busyFragment);
			mFTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Clears the reference after removal, so calling it with no overlay does nothing and the next
	 * show builds a fresh fragment.
	 */
	public void hideBusyFragment() {
		if (this.busyFragment != null) {
			this.busyFragment.removeFragment();
			this.busyFragment = null;
		}
	}

	private void dismissAlertFloatingFragment() {
		if (this.alertFloatingFragment != null) {
			this.alertFloatingFragment.removeFragment();
			this.alertFloatingFragment = null;
		}
	}
	
	/**
	 * Hides the soft keyboard before removing the editor, then drops the reference so a repeated
	 * call does nothing. The screen-name and password helpers below follow the same order.
	 */
	private void dismissHomeCityFloatingFragment() {
		if (this.homeCityFloatingFragment != null) {
			this.homeCityFloatingFragment.dismissKeyboard();
			this.homeCityFloatingFragment.removeFragment();
			this.homeCityFloatingFragment = null;
		}
	}

	private void dismissScreenNameFloatingFragment() {
		if (this.screenNameFloatingFragment != null) {
			this.screenNameFloatingFragment.dismissKeyboard();
			this.screenNameFloatingFragment.removeFragment();
			this.screenNameFloatingFragment = null;
		}
	}

	private void dismissPasswordFragment() {
		if (this.passwordFloatingFragment != null) {
			this.passwordFloatingFragment.dismissKeyboard();
			this.passwordFloatingFragment.removeFragment();
			this.passwordFloatingFragment = null;
		}
	}

	private void dismissPrivacyAlertFloatingFragment() {
		if (this.privacyAlertFloatingFragment != null) {
			this.privacyAlertFloatingFragment.removeFragment();
			this.privacyAlertFloatingFragment = null;
		}
	}

	/**
	 * Re-renders the existing rows so they pick up changes in mUserInfo or
	 * AppInstanceData.isMetric; nothing happens before the first adapter is built.
	 */
	private void refreshSettingsAdapter() {
		if (this.myAccountSettingAdapter != null) {
			this.myAccountSettingAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Dispatches on the action string. Error actions are matched by the ERROR_ENTITY service name,
	 * and fragment results by CALLING_ENTITY. Success actions hide the busy overlay and refresh
	 * the relevant part of the screen.
	 */
	@Override
	public void performBroadcastAction(Context context, Intent intent, String action) {
		// A missing or invalid session hides the busy overlay, replaces any open alert with the
		// session warning, and logs the ERROR_ENTITY extra.
		if ((action.equals("Undefined SessionID")) || (action.equals("Invalid SessionID"))) {
			hideBusyFragment();
			dismissAlertFloatingFragment();
			this.alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this,
					R.id.accountActivityMainRelativeLayout, TAG);
			String ERROR_ENTITY = intent.getStringExtra("ERROR_ENTITY");
			Log.e(this.TAG, ERROR_ENTITY);
		}

		else if (action.equals("ERROR_WITH_STRING")) {

			String ERROR_ENTITY = intent.getStringExtra("ERROR_ENTITY");
			Log.e(this.TAG, "found error with ERROR_WITH_STRING " + ERROR_ENTITY);

			// For each of the four service names handled here, the overlay is hidden and a sorry
			// dialog replaces any open alert. An ERROR_ENTITY matching none of them is only
			// logged, and the busy overlay stays up.
			if (ERROR_ENTITY.equals("EditAccountForUserIntentService")) {
				hideBusyFragment();

				dismissAlertFloatingFragment();
				this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.accountActivityMainRelativeLayout, 50,
						getResources().getString(R.string.sorry),
						getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_profile), this,
						TAG);

			}

			else if (ERROR_ENTITY.equals("ChangePrivacyStatusIntentService")) {
				hideBusyFragment();

				dismissAlertFloatingFragment();
				this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.accountActivityMainRelativeLayout, 50,
						getResources().getString(R.string.sorry),
						getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_profile), this,
						TAG);

			}

			else if (ERROR_ENTITY.equals("SetHomeCityIntentService")) {
				hideBusyFragment();

				dismissAlertFloatingFragment();
				this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.accountActivityMainRelativeLayout, 50,
						getResources().getString(R.string.sorry),
						getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_profile), this,
						TAG);

			}

			else if (ERROR_ENTITY.equals("SetNewPasswordIntentService")) {
				hideBusyFragment();

				dismissAlertFloatingFragment();
				this.alertFloatingFragment = DialogUtils
						.okFloatingFragment(R.id.accountActivityMainRelativeLayout, 50,
								getResources().getString(R.string.sorry),
								getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_password), this,
								TAG);

			}
		}

		else if (action.equals("ERROR_NO_STRING")) {

			String ERROR_ENTITY = intent.getStringExtra("ERROR_ENTITY");
			Log.e(this.TAG, "found error with ERROR_NO_STRING");

			// Same routing as ERROR_WITH_STRING; only the log message differs.
			if (ERROR_ENTITY.equals("EditAccountForUserIntentService")) {
				hideBusyFragment();

				dismissAlertFloatingFragment();
				this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.accountActivityMainRelativeLayout, 50,
						getResources().getString(R.string.sorry),
						getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_profile), this,
						TAG);

			}

			else if (ERROR_ENTITY.equals("ChangePrivacyStatusIntentService")) {
				hideBusyFragment();

				dismissAlertFloatingFragment();
				this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.accountActivityMainRelativeLayout, 50,
						getResources().getString(R.string.sorry),
						getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_profile), this,
						TAG);

			}

			else if (ERROR_ENTITY.equals("SetHomeCityIntentService")) {
				hideBusyFragment();

				dismissAlertFloatingFragment();
				this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.accountActivityMainRelativeLayout, 50,
						getResources().getString(R.string.sorry),
						getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_profile), this,
						TAG);

			}

			else if (ERROR_ENTITY.equals("SetNewPasswordIntentService")) {
				hideBusyFragment();

				dismissAlertFloatingFragment();
				this.alertFloatingFragment = DialogUtils
						.okFloatingFragment(R.id.accountActivityMainRelativeLayout, 50,
								getResources().getString(R.string.sorry),
								getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_password), this,
								TAG);

			}
		}

		else if (action.equals("ALERT_FRAGMENT_RESULT")) {
			// A plain TAG entity belongs to the OK dialogs raised by this activity; either OK or a
			// dismissal simply removes it.
			if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
				String RESULT = intent.getStringExtra("RESULT");

				if (RESULT.equals("OK")) {
					dismissAlertFloatingFragment();
				} else if (RESULT.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
					dismissAlertFloatingFragment();
				}

			} else if ((TAG + "_WEIGHT_MEASURE_RESULT").equals(intent.getStringExtra("CALLING_ENTITY"))) {
				String RESULT = intent.getStringExtra("RESULT");

				if (RESULT.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
					dismissAlertFloatingFragment();
				} else if (RESULT.equals("LEFT") || RESULT.equals("RIGHT")) {
					dismissAlertFloatingFragment();
					broadcastActionWeightMeasure(RESULT);
					refreshSettingsAdapter();
				}

			} else if ((TAG + "_PRIVACY_SETTINGS").equals(intent.getStringExtra("CALLING_ENTITY"))) {
				String RESULT = intent.getStringExtra("RESULT");

				if (RESULT.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
					dismissPrivacyAlertFloatingFragment();
				} else if (RESULT.equals("LEFT") || RESULT.equals("RIGHT")) {
					// When the user is not logged in, the connection toast is shown. The privacy
					// change still goes ahead only if the connectivity check that follows passes.
					if (!AppInstanceData.myAppData.getIsUserLoggedIn())
						NewCommonFunctions.showCenterToast(getApplicationContext(),
								getString(R.string.you_need_a_valid_internet_connection), Toast.LENGTH_SHORT);

					if (checkForValidConnection(true)) {
						dismissPrivacyAlertFloatingFragment();
						broadcastActionPrivacy(RESULT);
					}
				}
			}

		}

		else if (action.equals("PASSWORD_FLOATING_FRAGMENT")) {
			if ((TAG + "_PASSWORD_FLOATING_FRAGMENT").equals(intent.getStringExtra("CALLING_ENTITY"))) {
				String RESULT = intent.getStringExtra("RESULT");

				if (RESULT.equals("DISMISS_PASSWORD_FLOATING_FRAGMENT")) {
					dismissPasswordFragment();
				} else if (RESULT.equals("SUCCESS")) {
					// The fragment is closed first; the service starts only if the result carries
					// NEW_PASSWORD, and the overlay then stays until DID_SET_NEW_PASSWORD or an
					// error broadcast arrives.
					dismissPasswordFragment();

					if (intent.hasExtra("NEW_PASSWORD")) {
						showBusyFragment();
						Intent mBIntent = new Intent(this, MasterUploaderServices.SetNewPasswordIntentService.class);
						mBIntent.putExtra("PASSWORD_TO_SET", intent.getStringExtra("NEW_PASSWORD"));
						startService(mBIntent);
					}
				}
			}
		}
		
		else if (action.equals("GENERIC_EDIT_TEXT_FRAGMENT")) {
			// Both edit-text fragments report through this one action, so the CALLING_ENTITY
			// suffix picks either the home-city service or the screen-name service for the entered
			// text.
			if ((TAG + "_HOME_CITY_FLOATING_FRAGMENT").equals(intent.getStringExtra("CALLING_ENTITY"))) {
				String RESULT= intent.getStringExtra("RESULT");
				
				if (RESULT.equals("DISMISS_GENERIC_EDIT_TEXT_FRAGMENT")) {
					dismissHomeCityFloatingFragment();
				}else if (RESULT.equals("SUCCESS")) {
					dismissHomeCityFloatingFragment();
					
					if(intent.hasExtra("EDIT_TEXT_VALUE")){
						showBusyFragment();
						Intent mBIntent = new Intent(this, MasterUploaderServices.SetHomeCityIntentService.class);
						mBIntent.putExtra("CITY_NAME", intent.getStringExtra("EDIT_TEXT_VALUE"));
						startService(mBIntent);
					}
				}
			}else if((TAG + "_SCREEN_NAME_FLOATING_FRAGMENT").equals(intent.getStringExtra("CALLING_ENTITY"))){
				String RESULT= intent.getStringExtra("RESULT");
				
				if (RESULT.equals("DISMISS_GENERIC_EDIT_TEXT_FRAGMENT")) {
					dismissScreenNameFloatingFragment();
				}else if (RESULT.equals("SUCCESS")) {
					dismissScreenNameFloatingFragment();
					
					if(intent.hasExtra("EDIT_TEXT_VALUE")){
						showBusyFragment();
						Intent mBIntent = new Intent(this, MasterUploaderServices.SetNewScreenNameIntentService.class);
						mBIntent.putExtra("SCREEN_NAME_TO_SET", intent.getStringExtra("EDIT_TEXT_VALUE"));
						startService(mBIntent);
					}
				}
			}
		}

		else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
			// Shows the notification's message extra in an OK dialog, replacing any alert already
			// open.
			dismissAlertFloatingFragment();
			this.alertFloatingFragment = DialogUtils
					.okFloatingFragment(R.id.accountActivityMainRelativeLayout, 50,
							getResources().getString(R.string.new_notification),
							intent.getExtras().getString("message"), AccountActivity.this,
							TAG);

		} 
		else if (action.equals("EDIT_ACCOUNT_INFO")) {

			// Hides the overlay and redraws only when DID_EDIT_ACCOUNT is true and the intent
			// carries NEW_PROFILE_IMAGE_NAME; otherwise the overlay shown in onResume stays.
			if (intent.hasExtra("DID_EDIT_ACCOUNT") && intent.getBooleanExtra("DID_EDIT_ACCOUNT", false))
				if (intent.hasExtra("NEW_PROFILE_IMAGE_NAME")){
					hideBusyFragment();
					this.updateScreenValues();
				}

		} else if (action.equals("CHANGE_PRIVACY_STATUS")) {
			// Privacy and home-city successes only hide the overlay and re-render the rows from
			// the current user info.
			hideBusyFragment();
			refreshSettingsAdapter();
		} else if (action.equals("SET_HOME_CITY")) {
			hideBusyFragment();
			refreshSettingsAdapter();
		} else if (action.equals("DID_SET_NEW_PASSWORD")) {
			hideBusyFragment();
			NewCommonFunctions.showCenterToast(getApplicationContext(),
					getResources().getString(R.string.your_new_password_has_been_set), Toast.LENGTH_LONG);
		} else if (action.equals("DID_SET_NEW_SCREEN_NAME")) {
			hideBusyFragment();

			// A non-empty SCREEN_NAME is stored in mUserInfo and published back to
			// AppInstanceData.myUserInfo before redrawing. An empty or missing name produces the
			// name-in-use toast.
			if (CommonFunctions.checkForNonEmptyAndNonNullString(intent.getStringExtra("SCREEN_NAME"))) {
				this.mUserInfo.setUserScreenName(intent.getStringExtra("SCREEN_NAME"));
				AppInstanceData.myUserInfo = this.mUserInfo;
				this.updateScreenValues();
			} else {
				NewCommonFunctions.showCenterToast(getApplicationContext(),
						getResources().getString(R.string.this_screen_name_is_being_used_by_other), Toast.LENGTH_SHORT);
			}

		} else if (action.equals("REFRESH_CATCHES_ACTIVITY")) {
			// Launches the same screen with the same extras as launchRefreshCatches, but on
			// request from a broadcast rather than a tap.
			Intent mIntent = new Intent(this, RefreshCatchesActivity.class);
			mIntent.putExtra("USER_SCREEN_NAME", AppInstanceData.myUserInfo.getUserScreenName());
			mIntent.putExtra("USER_IDX", String.valueOf(AppInstanceData.myUserInfo.getUseridx()));
			startActivity(mIntent);
		} else if (action.equals("PUSH_MAP_ACTIVITY")) {
			// Broadcast counterpart of launchPushMap, with the same extras.
			Intent mIntent = new Intent(this, PushMapActivity.class);
			mIntent.putExtra("USER_SCREEN_NAME", AppInstanceData.myUserInfo.getUserScreenName());
			mIntent.putExtra("USER_IDX", String.valueOf(AppInstanceData.myUserInfo.getUseridx()));
			startActivity(mIntent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any result other than RESULT_OK is ignored, including cancellations from the picker or
		// camera.
		if (resultCode == Activity.RESULT_OK) {
			
			// The request codes REQUEST_CODE_FOR_IMAGE_PICTURE_LIBRARY, REQUEST_CODE_FOR_IMAGE_CAMERA
			// and REQUEST_CODE_FOR_IMAGE_SONAR_GALLERY are the ones handed to
			// DialogUtils.selectPictureDialog, and the first two are also used in
			// onRequestPermissionsResult. Every successful branch leaves the bitmap in
			// AppInstanceData.newProfileImageBitmap and sets didSetNewProfileImage.
			if(requestCode == Constants.REQUEST_CODE_FOR_IMAGE_PICTURE_LIBRARY){
				// A null data URI ends this branch silently. A path that cannot be resolved, or a
				// bitmap that cannot be decoded, shows the "not accessible" dialog instead.
				Uri mImageCaptureUri = intent.getData();

				if (mImageCaptureUri != null) {
					String FilePath = MediaKernel.getPath(this, mImageCaptureUri);
					boolean canAccessSelectedImage = false;

					if (FilePath != null) {
						 Bitmap mBitmap = NewCommonFunctions.sanitizeImageForSize(Uri.parse(FilePath));

						if (mBitmap != null) {
							AppInstanceData.newProfileImageBitmap = mBitmap;
							this.didSetNewProfileImage = true;
							canAccessSelectedImage = true;
						}
					}

					if (!canAccessSelectedImage) {
						dismissAlertFloatingFragment();
						this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.accountActivityMainRelativeLayout, 50, getString(R.string.sorry),
								getString(R.string.the_image_you_chose_is_not_accessible), this, TAG);
					}
				}
			}else if(requestCode == Constants.REQUEST_CODE_FOR_IMAGE_CAMERA){

				// The camera wrote its photo to the fixed file chosen before launching, so the
				// result intent's data is not used; the file is read back and size-checked.
				File root = Environment.getExternalStorageDirectory();
				File mCroppedFile = new File(root, "fishhunter_profile_picture.jpg");
				Uri uri = Uri.fromFile(mCroppedFile);
			
				Bitmap mBitmap = NewCommonFunctions.sanitizeImageForSize(uri);
				
				if (mBitmap != null) {
					AppInstanceData.newProfileImageBitmap = mBitmap;
					this.didSetNewProfileImage = true;
				}else{
					dismissAlertFloatingFragment();
					this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.accountActivityMainRelativeLayout, 50, getString(R.string.sorry),
							getString(R.string.the_image_you_chose_is_not_accessible), this, TAG);
				}
			}else if(requestCode == Constants.REQUEST_CODE_FOR_IMAGE_SONAR_GALLERY){
				
				// Needs the SONAR_IMAGE_NAME extra and the file in the sonar image cache; if
				// either is missing, or the bitmap cannot be read, nothing happens and no dialog
				// is shown.
				if(intent!=null && intent.hasExtra("SONAR_IMAGE_NAME")){
				
					String imageFileName = intent.getStringExtra("SONAR_IMAGE_NAME");
					Context mContext = getApplicationContext();

					File cacheDir = NewCommonFunctions.getSonarImageCacheDir(mContext);

					if (CommonFunctions.checkForFileInCache(imageFileName, cacheDir)) {

						Bitmap mBitmap = CommonFunctions.getBitmapFromLocalDrive(imageFileName, cacheDir);

						if (mBitmap != null) {
							AppInstanceData.newProfileImageBitmap = mBitmap;
							this.didSetNewProfileImage = true;
						}

					}
					
				}
			}
		}

	}

	 @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Each branch builds the same intent that the corresponding picture source would, so its
		// result returns through onActivityResult. An empty grantResults array, as when the
		// request is interrupted, is treated as a denial and shows the toast.
		switch (requestCode) {
			case	WRITE_PERMISSION_REQUEST:
	
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					File root = Environment.getExternalStorageDirectory();
					File mCroppedFile = new File(root, "fishhunter_profile_picture.jpg");
					Uri imageUri = Uri.fromFile(mCroppedFile);
	
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	
					// Below API 24 a file: URI can be passed directly; from API 24 on a content: URI is required
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
	
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	
					} else {
	
						File newFile = new File(imageUri.getPath());
						// FileProvider.getUriForFile needs an authority matching a provider
						// declared in the manifest; here it is the application package name.
						Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName(), newFile);
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
					}
					// Grants the camera app read and write access to the content URI so it can
					// write the photo.
					cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	
	
					// Starts the camera only if some app can handle the capture intent; otherwise
					// nothing happens.
					if (cameraIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
						startActivityForResult(cameraIntent, Constants.REQUEST_CODE_FOR_IMAGE_CAMERA);
					}
	
				} else {
					Toast.makeText(this, getString(R.string.please_try_again_after_accept_the_permission), Toast.LENGTH_SHORT).show();
				}
				break;
	
			case READ_PERMISSION_REQUEST:
	
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
	
					// The picked image comes back through onActivityResult under request code
					// REQUEST_CODE_FOR_IMAGE_PICTURE_LIBRARY.
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), Constants.REQUEST_CODE_FOR_IMAGE_PICTURE_LIBRARY);
	
				} else {
					Toast.makeText(this, getString(R.string.please_try_again_after_accept_the_permission), Toast.LENGTH_SHORT).show();
				}
				break;
	
		}
	}

	/**
	 * Renders each label with a detail text taken from mUserInfo or AppInstanceData.isMetric. The
	 * label list is shared by reference with settingItem, and each item id is the label's
	 * hashCode.
	 */
	private class  MyAccountSettingAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<String> mAccountSettingItems;

		public MyAccountSettingAdapter(Context context,ArrayList<String> accountSettingItems) {
			this.mContext = context;
			this.mAccountSettingItems = accountSettingItems;
		}

		@Override
		public int getCount() {
			return mAccountSettingItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mAccountSettingItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mAccountSettingItems.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through convertView: a new row caches its child views in a
			// ListViewHolder stored as the view's tag, and a reused row reads that holder back.
			holder = null;

			final String _AccountSettingItem = mAccountSettingItems.get(position);
			// First let's verify the convertView is not null
			if (convertView == null) {
				// This a new view we inflate the new layout
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_item_account_settings,parent, false);
				// Now we can fill the layout with the right values
				holder = new ListViewHolder();

				holder.accountSettingItemTitleTextView = (TextView) convertView.findViewById(R.id.accountSettingItemTitleTextView);

				holder.accountSettingItemInfoTextView = (TextView) convertView.findViewById(R.id.accountSettingItemInfoTextView);

				holder.accountSettingItemDetailsButtonRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.accountSettingItemDetailsButtonRelativeLayout);

				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}

			if (_AccountSettingItem != null) {
				holder.accountSettingItemTitleTextView.setText(_AccountSettingItem);
				// Reset to VISIBLE on every bind, because a recycled view may come from the email
				// row, which hides it.
				holder.accountSettingItemDetailsButtonRelativeLayout.setVisibility(View.VISIBLE);
				String mText = "";

				if (_AccountSettingItem.equals(getResources().getString(R.string.email))) {
					if (mUserInfo != null && CommonFunctions.checkForNonEmptyAndNonNullString(mUserInfo.getEmail())) {
						mText = mUserInfo.getEmail();
					} else {
						mText = getResources().getString(R.string.na);
					}
					// INVISIBLE rather than GONE keeps the row layout the same width as the other
					// rows.
					holder.accountSettingItemDetailsButtonRelativeLayout.setVisibility(View.INVISIBLE);
				} 
				else if (_AccountSettingItem.equals(getResources().getString(R.string.screen_name))) {
					if (mUserInfo != null && CommonFunctions.checkForNonEmptyAndNonNullString(mUserInfo.getUserScreenName())) {
						mText = mUserInfo.getUserScreenName();
					} else {
						mText = getResources().getString(R.string.na);
					}
				} 
				else if (_AccountSettingItem.equals(getResources().getString(R.string.edit_profile_photo))) {
					mText = "";
				} 
				else if (_AccountSettingItem.equals(getResources().getString(R.string.privacy))) {
					if (mUserInfo != null && mUserInfo.getIsPrivateAccount()) {
						mText = getResources().getString(R.string.private_string);
					} else {
						mText = getResources().getString(R.string.public_string);
					}
				} else if (_AccountSettingItem.equals(getResources().getString(R.string.weight_and_measures))) {
					if (AppInstanceData.isMetric)
						mText = getResources().getString(R.string.metric);
					else
						mText = getResources().getString(R.string.imperial);
				}

				else if (_AccountSettingItem.equals(getResources().getString(R.string.password))) {
					mText = getResources().getString(R.string.change_password);
				}

				else if (_AccountSettingItem.equals(getResources().getString(R.string.home_city))) {
					if (mUserInfo != null && CommonFunctions.checkForNonEmptyAndNonNullString(mUserInfo.getHomeCity())) {
						mText = mUserInfo.getHomeCity();
					} else {
						mText = getResources().getString(R.string.na);
					}
				}

				holder.accountSettingItemInfoTextView.setText(mText);
			}
			return convertView;
		}

	}

	/**
	 * Caches a row's child views in the row's tag so getView does not repeat findViewById for
	 * reused rows.
	 */
	@SuppressWarnings("unused")
	private class ListViewHolder {
		public TextView accountSettingItemTitleTextView, accountSettingItemInfoTextView;
		public RelativeLayout accountSettingItemDetailsButtonRelativeLayout;
	}
}
