/*
 * Builds the screen for finding other users: it shows the signed-in user's follower and following
 * counts, three suggested users, and a search by place name. Requests go out as started services,
 * and their results come back as broadcast actions handled in performBroadcastAction. Suggested
 * users come from a server service, and updateUI fills the three fixed slots with them. A
 * place-name lookup runs through an external service; when its coordinates arrive, the results
 * screen opens with the seek bar's range. State is shared through AppInstanceData's static fields,
 * including a busy flag that allows only one lookup at a time. onCreate must run
 * createControlReferences before any lifecycle method uses the image fetcher it creates.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoginFloatingFragment;
import com.velnevel.fishhunter.fragments.ShareFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromExternalServices;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

public class FindFishHunterActivity extends BroadcastFragmentActivity implements SeekBar.OnSeekBarChangeListener{

	/**
	 * Used as CALLING_ENTITY on outgoing requests and alerts, so incoming broadcasts can be
	 * matched to this screen; the login fragment gets TAG plus a suffix.
	 */
	private String		TAG 										= getClass().getSimpleName();
	
	/**
	 * Subdirectory name handed to the image cache parameters in createControlReferences.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";
	/**
	 * Created at the end of createControlReferences. onPause, onResume and onDestroy call it
	 * without a null check, so they rely on onCreate having finished.
	 */
	private SonarImageFetcher				mImageFetcher;
	/**
	 * Pixel size of the thumbnails; the tablet or phone dimension is chosen in
	 * createControlReferences.
	 */
	private int							 mImageThumbSize;
	/**
	 * One instance is set on all three suggested images, so the height written to it after layout
	 * applies to all three views at once.
	 */
	private LinearLayout.LayoutParams	mImageViewLayoutParams;
	
	private TextView					titleTextView;
	private EditText					edtLocationName;
	private ProgressBar					busyIndicatorProgressBar;
	private ImageView					searchUserButtonImageView;
	private TextView					inviteTextView;
	private TextView					followersTextView;
	private TextView					followingTextView;
	private ImageView					goButtonImageView;
	private SeekBar						seekBarRange;
	private TextView					rangeTextView;
	private LinearLayout				bottomLinearLayout;
	private LinearLayout				suggestedCatchImageView1LinearLayout;
	private LinearLayout				suggestedCatchImageView2LinearLayout;
	private LinearLayout				suggestedCatchImageView3LinearLayout;
	/**
	 * The three suggested-user arrays below are indexed by slot 0 to 2, and updateUI fills slot j
	 * from list entry j.
	 */
	private ImageView[]								suggestedCatchImageView;
	private ProgressBar[] 							suggestedCatchImageViewProgressBar;
	private TextView[]								suggestedUserPinDetailTextView;
	private TextView[]								suggestedUserNameTextView;
	private TextView[]								suggestedUserCatchDetailTextView;
	private TextView[]								suggestedUserLocationTextView;
	
	private boolean 					 	isDeviceTablet;
	
	/**
	 * Each floating fragment field is null while nothing is shown; the dismiss helpers remove the
	 * fragment and reset the field.
	 */
	private AlertFloatingFragment					alertFloatingFragment;
	private AlertFloatingFragment					notLoggedInAlertFloatingFragment;
	private LoginFloatingFragment					loginFloatingFragment;
	private ShareFragment							shareFragment;
	
	/**
	 * Stays null until DID_FINISH_GETTING_SUGGESTED_USERS arrives; onResume treats null as not
	 * loaded yet and asks again.
	 */
	private List<CatchData>				suggestedUsersCatchDataList;

	/**
	 * Base address that thumbnail file names are appended to before loading.
	 */
	private String						directoryUrl;
	
	/**
	 * Coordinates resolved from the typed place name; launchFindFishhunterResultsForLocation does
	 * nothing while this is null.
	 */
	private LatLng 						searchForFishHuntersLocation					= null;
	
	
	/**
	 * The layout params and the tablet flag must be set before createControlReferences, because it
	 * reads both.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_fishhunters);
		
		mImageViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		directoryUrl = Constants.IMAGES_URL;
		
		isDeviceTablet = NewCommonFunctions.checkIfDeviceIsTablet(getApplicationContext());
		
		createControlReferences();
			
	}
	
	@Override
    public void onPause() {
        super.onPause();
        // Persists shared instance data and marks the app as backgrounded before the image work is
        // wound down.
        NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground = false;
        
		// Clears any pause so waiting loads are not left blocked, then tells them to exit early
		// and writes cached images out.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		
    }
	
	@Override
	public void onStart() {
		super.onStart();
		NewCommonFunctions.sendGoogleAnalyticsData(FindFishHunterActivity.this, "Find Fish Hunters Screen");
	}
	
    @Override
    public void onResume() {
        // Restores shared data that may have been reset, then loads the anonymous avatar that
        // updateUI uses for users without a profile image.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        NewCommonFunctions.loadAnonymousFishhunterImage(this);
		// Clears the lookup busy flag and hides the spinner, so a lookup started before leaving
		// the screen does not block a new search on return.
		AppInstanceData.isBusyGettingFindFishHunterNameForLocation = false;
		mImageFetcher.setExitTasksEarly(false);
		busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
		super.onResume();
		// Only requests suggestions when none have arrived yet, so coming back to the screen
		// reuses the loaded list.
		if(suggestedUsersCatchDataList == null)
		{
			getSuggestedFishhunters();
		}
	}
	

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the image cache opened in createControlReferences.
        mImageFetcher.closeCache();
    }
	
	public void dismissKeyboard(EditText aEditText) {
		// Hides the soft keyboard for the window that holds the given field.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(aEditText.getWindowToken(), 0);

	}

	/**
	 * Looks up every view, builds the three image views in code, wires all listeners and creates
	 * the image fetcher; it relies on setContentView having run first.
	 */
	private void createControlReferences() {
		
		titleTextView													= (TextView) findViewById(R.id.uiTitle);
		titleTextView.setText(getResources().getString(R.string.find_fishhunters));
		
		edtLocationName 												= (EditText) findViewById(R.id.edtLocationName);
		if(isDeviceTablet)
		{
			edtLocationName.setTextSize(20f);
		}

		searchUserButtonImageView 										= (ImageView) findViewById(R.id.searchUserButtonImageView);
		busyIndicatorProgressBar 										= (ProgressBar) findViewById(R.id.busyIndicatorProgressBar);
		inviteTextView 													= (TextView) findViewById(R.id.inviteTextView);
		followersTextView 												= (TextView) findViewById(R.id.followersTextView);
		followingTextView 												= (TextView) findViewById(R.id.followingTextView);
		goButtonImageView 												= (ImageView) findViewById(R.id.goButtonImageView);
		// Each of the three progress bars, images and text views sits at the same index as its
		// slot in updateUI.
		suggestedCatchImageViewProgressBar 							= new ProgressBar[3];
		suggestedCatchImageViewProgressBar[0] 							= (ProgressBar) findViewById(R.id.suggestedCatchImageViewProgressBar1);
		suggestedCatchImageViewProgressBar[1] 							= (ProgressBar) findViewById(R.id.suggestedCatchImageViewProgressBar2);
		suggestedCatchImageViewProgressBar[2] 							= (ProgressBar) findViewById(R.id.suggestedCatchImageViewProgressBar3);
		seekBarRange 													= (SeekBar) findViewById(R.id.seekBarRange);
		seekBarRange.setOnSeekBarChangeListener(this);
		rangeTextView 													= (TextView) findViewById(R.id.rangeTextView);
		bottomLinearLayout 												= (LinearLayout) findViewById(R.id.lyBottom);
		suggestedCatchImageView 										= new ImageView[3];
		suggestedCatchImageView1LinearLayout							= (LinearLayout) findViewById(R.id.suggestedCatchImageView1LinearLayout);
		suggestedCatchImageView2LinearLayout							= (LinearLayout) findViewById(R.id.suggestedCatchImageView2LinearLayout);
		suggestedCatchImageView3LinearLayout							= (LinearLayout) findViewById(R.id.suggestedCatchImageView3LinearLayout);
		
		// The suggested images are created here rather than in the layout, then placed into the
		// three placeholder layouts with center-crop scaling.
		suggestedCatchImageView[0] 										= new SonarRecyclingImageView(this);
		suggestedCatchImageView[0].setScaleType(ImageView.ScaleType.CENTER_CROP);
		suggestedCatchImageView[0].setLayoutParams(mImageViewLayoutParams);
		suggestedCatchImageView1LinearLayout.addView(suggestedCatchImageView[0]);
		suggestedCatchImageView[1] 										= new SonarRecyclingImageView(this);
		suggestedCatchImageView[1].setScaleType(ImageView.ScaleType.CENTER_CROP);
		suggestedCatchImageView[1].setLayoutParams(mImageViewLayoutParams);
		suggestedCatchImageView2LinearLayout.addView(suggestedCatchImageView[1]);
		suggestedCatchImageView[2] 										= new SonarRecyclingImageView(this);
		suggestedCatchImageView[2].setScaleType(ImageView.ScaleType.CENTER_CROP);
		suggestedCatchImageView[2].setLayoutParams(mImageViewLayoutParams);
		suggestedCatchImageView3LinearLayout.addView(suggestedCatchImageView[2]);
		suggestedUserPinDetailTextView 									= new TextView[3];
		suggestedUserPinDetailTextView[0]								= (TextView) findViewById(R.id.suggestedUserPinDetailTextView1);
		suggestedUserPinDetailTextView[1] 								= (TextView) findViewById(R.id.suggestedUserPinDetailTextView2);
		suggestedUserPinDetailTextView[2] 								= (TextView) findViewById(R.id.suggestedUserPinDetailTextView3);
		suggestedUserNameTextView 										= new TextView[3];
		suggestedUserNameTextView[0]									= (TextView) findViewById(R.id.suggestedUserNameTextView1);
		suggestedUserNameTextView[1] 									= (TextView) findViewById(R.id.suggestedUserNameTextView2);
		suggestedUserNameTextView[2] 									= (TextView) findViewById(R.id.suggestedUserNameTextView3);
		suggestedUserCatchDetailTextView 								= new TextView[3];
		suggestedUserCatchDetailTextView[0]								= (TextView) findViewById(R.id.suggestedUserCatchDetailTextView1);
		suggestedUserCatchDetailTextView[1] 							= (TextView) findViewById(R.id.suggestedUserCatchDetailTextView2);
		suggestedUserCatchDetailTextView[2] 							= (TextView) findViewById(R.id.suggestedUserCatchDetailTextView3);
		suggestedUserLocationTextView 									= new TextView[3];
		suggestedUserLocationTextView[0]								= (TextView) findViewById(R.id.suggestedUserLocationTextView1);
		suggestedUserLocationTextView[1] 								= (TextView) findViewById(R.id.suggestedUserLocationTextView2);
		suggestedUserLocationTextView[2] 								= (TextView) findViewById(R.id.suggestedUserLocationTextView3);
		
		// Opens the results screen in name or email search mode, with no location needed.
		searchUserButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
				
				@Override
				public boolean onSuccessfulClick() {
					didPressSearchUserButton();
					return false;
				}
		});	
		
		// Checks run in this order: an empty name shows an alert, then a logged-out user gets a
		// login alert, then connectivity is checked, then the busy flag. Only after all of these
		// does the lookup service start.
		goButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			
			@Override
			public boolean onSuccessfulClick() {			
				dismissKeyboard(edtLocationName);
				
				// Trimming means input such as "   " becomes empty and gets the empty-name alert.
				String locationName = edtLocationName.getText().toString().trim();
				
				if (TextUtils.isEmpty(locationName)) {
					alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHunterMainRelativeLayout, 50,
							getString(R.string.sorry), getString(R.string.can_not_have_an_empty_location_name),
							FindFishHunterActivity.this, TAG);
				} else {
				
					if(! AppInstanceData.myAppData.getIsUserLoggedIn())
					{
						dismissAllFragments();
						alertFloatingFragment 									= DialogUtils.okFloatingFragment(R.id.findFishHunterMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), FindFishHunterActivity.this, TAG);
						return true;
					}
					
					if(checkForValidConnection(true))
					{
						edtLocationName.clearFocus();
						// While a lookup is in flight, a second tap only shows a toast naming the
						// place in upper case.
						if (AppInstanceData.isBusyGettingFindFishHunterNameForLocation) {

							NewCommonFunctions.showCenterToast(getApplicationContext(),
									getResources().getString(R.string.busy_searching_for) + " '"
											+ locationName.toUpperCase(Locale.getDefault()) + "'", Toast.LENGTH_LONG);
							return true;
						}
						// Set before the service starts and cleared when LOCATION_FOR_NAME_FOUND
						// arrives for this TAG, or in onResume.
						AppInstanceData.isBusyGettingFindFishHunterNameForLocation = true;
						busyIndicatorProgressBar.setVisibility(View.VISIBLE);
	
						Intent service = new Intent(FindFishHunterActivity.this,
								GetDataFromExternalServices.GetLocationForNameIntentService.class);
						service.putExtra("LOCATION_NAME",
								edtLocationName.getText().toString().trim());
						// The reply's CALLING_ENTITY is compared with TAG in
						// performBroadcastAction, so only this screen's lookups are acted on.
						service.putExtra("CALLING_ENTITY",
								TAG);
						startService(service);
					}
				}
				return true;
			}
		});	
		
		// Logged-in users see their counts; others see the n/a strings. The counts are rewritten
		// after a successful login broadcast.
		if(AppInstanceData.myAppData.getIsUserLoggedIn())
		{
			followersTextView.setText(getResources().getString(R.string.followers)+ " "+ AppInstanceData.myUserInfo.getNumberOfFollowers());
			followingTextView.setText(getResources().getString(R.string.following)+ " "+ AppInstanceData.myUserInfo.getNumberOfFollowings());
		}
		else
		{
			followersTextView.setText(getResources().getString(R.string.followers_n_a));
			followingTextView.setText(getResources().getString(R.string.following_n_a));
		}
		
		// Invite requires login and a connection, then adds a ShareFragment over the main layout.
		inviteTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				dismissAllFragments();
				
				if(! AppInstanceData.myAppData.getIsUserLoggedIn())
				{
					dismissAllFragments();
					alertFloatingFragment 									= DialogUtils.okFloatingFragment(R.id.findFishHunterMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), FindFishHunterActivity.this, TAG);
					return;
				}
				
				if(checkForValidConnection(true))
				{
					// This clears shareFragment, so the null check below passes and a new
					// ShareFragment is added in place of any earlier one.
					dismissAllFragments();
					if(shareFragment == null)
					{
						shareFragment										= new ShareFragment();
						Bundle args 										= new Bundle();
		                // Passes the mode value 5 to the fragment under the SHARE_MODE key.
		                args.putInt("SHARE_MODE", 5);
		                shareFragment.setArguments(args);
						FragmentTransaction transaction1 					= getSupportFragmentManager().beginTransaction();
						transaction1.add(R.id.findFishHunterMainRelativeLayout, shareFragment);
						transaction1.commit();
					}
				}
            }
        });

		// With zero followers an alert is shown instead of opening FollowActivity; otherwise
		// FollowActivity opens in follower mode for the user's own index.
		followersTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				dismissAllFragments();
				
				if(! AppInstanceData.myAppData.getIsUserLoggedIn())
				{
					dismissAllFragments();
					alertFloatingFragment 									= DialogUtils.okFloatingFragment(R.id.findFishHunterMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), FindFishHunterActivity.this, TAG);
					return;
				}
				
				if(checkForValidConnection(true))
				{
					if(AppInstanceData.myUserInfo.getNumberOfFollowers() == 0)
					{
						dismissAllFragments();
						alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHunterMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_dont_have_any_followers), FindFishHunterActivity.this, TAG);
					}
					else
					{
						Intent intent 																			= CommonFunctions.getIntentWithNoTransitionAnimation(FindFishHunterActivity.this, FollowActivity.class);
						intent.putExtra("MODE", FollowActivity.MY_FOLLOWER_MODE);
						intent.putExtra("OTHER_USER_IDX", AppInstanceData.myUserInfo.getUseridx());
						startActivity(intent);
					}
				}
            }
        });
		
		// Mirrors the followers handler, using the following count and following mode.
		followingTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				dismissAllFragments();
				
				if(! AppInstanceData.myAppData.getIsUserLoggedIn())
				{
					dismissAllFragments();
					alertFloatingFragment 									= DialogUtils.okFloatingFragment(R.id.findFishHunterMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), FindFishHunterActivity.this, TAG);
					return;
				}
				
				if(checkForValidConnection(true))
				{
					if(AppInstanceData.myUserInfo.getNumberOfFollowings() == 0)
					{
						dismissAllFragments();
						alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHunterMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_are_not_following_any_users), FindFishHunterActivity.this, TAG);
					}
					else
					{
						Intent intent 																			= CommonFunctions.getIntentWithNoTransitionAnimation(FindFishHunterActivity.this, FollowActivity.class);
						intent.putExtra("MODE", FollowActivity.MY_FOLLOWING_MODE);
						intent.putExtra("OTHER_USER_IDX", AppInstanceData.myUserInfo.getUseridx());
						startActivity(intent);
					}
				}
            }
        });
		
		// Widths are only known after layout, so this runs once (the listener removes itself
		// first) and sets the image height to the first image's width, making the images square.
		bottomLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

		    @Override
		    public void onGlobalLayout() {
		    	NewCommonFunctions.removeGlobalLayoutListener(bottomLinearLayout, this);

		        int rootWidth 						= suggestedCatchImageView[0].getWidth();
		        suggestedCatchImageView[0].getLayoutParams().height = rootWidth;
		        suggestedCatchImageView[1].getLayoutParams().height = rootWidth;
		        suggestedCatchImageView[2].getLayoutParams().height = rootWidth;
		    }
		});
		
		// Tablets get the huge thumbnail size, matching the huge thumbnail names that updateUI
		// loads on tablets.
		if(isDeviceTablet)
		{
			mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_hugethumbnail_size);
		}
		else
		{
			mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_smallthumbnail_size);	
		}
		SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
		
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25%
		// The fetcher is built with the chosen thumbnail size and then gets the cache configured
		// above.
		mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
		mImageFetcher.setLoadingImage(null);
	    mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}
	
	/**
	 * Removes the share fragment from the fragment manager and clears the reference.
	 */
	private void dismissShareFragment()
	{
		if(shareFragment != null)
		{
			// The reference is cleared only after the remove is committed, so later checks see
			// that no share fragment is shown.
			getSupportFragmentManager().beginTransaction().remove(shareFragment).commit();
			shareFragment = null;
		}
				
	}
	
	/**
	 * Sends the weather location as latitude and longitude strings, or two empty strings when none
	 * is known. The result arrives as DID_FINISH_GETTING_SUGGESTED_USERS. Without a connection
	 * nothing is sent and the list stays null, so the next onResume tries again.
	 */
	private void getSuggestedFishhunters()
	{
		if(checkForValidConnection(true))
		{
			String latString = "";
			String lonString = "";
			if(AppInstanceData.weatherLocation != null)
			{
				latString = String.valueOf(AppInstanceData.weatherLocation.latitude);
				lonString = String.valueOf(AppInstanceData.weatherLocation.longitude);
			}
			
			Intent service 															= new Intent(FindFishHunterActivity.this, GetDataFromServerServices.GetSuggestedUsersIntentService.class);
			service.putExtra("LATITUDE", latString);
			service.putExtra("LONGITUDE", lonString);
			// The spinner is hidden again by the finish broadcast or by either error broadcast.
			busyIndicatorProgressBar.setVisibility(View.VISIBLE);
			startService(service);
		}
	}
	
	/**
	 * Opens the results screen without a transition override, in name or email mode.
	 */
	private void didPressSearchUserButton()
	{
		Intent intent 																= new Intent(FindFishHunterActivity.this, FindFishHunterResultActivity.class);
		intent.putExtra("MODE", FindFishHunterResultActivity.MODE_SEARCH_BY_NAME_EMAIL);
		
		startActivity(intent);
	}


	/**
	 * The label adds 8 to the progress, so progress 0 shows "8 KMS" and 12 shows "20 KMS".
	 * launchFindFishhunterResultsForLocation applies the same offset, so both must change
	 * together.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		rangeTextView.setText(progress+8+" KMS");
	}
	

	/**
	 * Required by the listener interface; touch start and stop need no handling here.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}


	/**
	 * Only delegates to the superclass; no request codes are handled here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);

	}
	
	/**
	 * A null list is ignored. Entries are read for slots 0 to 2 inside the try, so a list with
	 * fewer than three entries throws IndexOutOfBoundsException there. It is caught and printed,
	 * keeping the slots already filled and leaving the rest unchanged.
	 */
	public void updateUI(List<CatchData> catches)
	{
		if(catches == null)
		{
			return;
		}
			
		if(catches != null)
		{
			try
			{
				CatchData[] suggestedCatchData							= new CatchData[3];
				
				for(int j=0; j < 3; j++)
				{
					// A null entry skips its slot and leaves that slot's old texts and image in
					// place.
					suggestedCatchData[j] 								= catches.get(j);
					if(suggestedCatchData[j] != null)
					{
						// An empty screen name leaves the name view's previous text; catch and pin
						// counts are always written.
						if(CommonFunctions.checkForNonEmptyAndNonNullString(suggestedCatchData[j].getUserInfo().getUserScreenName()))
						{
							suggestedUserNameTextView[j].setText(suggestedCatchData[j].getUserInfo().getUserScreenName().toUpperCase(Locale.ENGLISH));
						}
						suggestedUserCatchDetailTextView[j].setText(suggestedCatchData[j].getUserInfo().getNumberOfPublicCatches()+" "+getString(R.string.catches));
						suggestedUserPinDetailTextView[j].setText(suggestedCatchData[j].getUserInfo().getNumberOfPublicPins()+" "+getString(R.string.pins));
						// A missing name, or one recognized as an unknown location, shows the
						// unknown-location string instead.
						if(CommonFunctions.checkForNonEmptyAndNonNullString(suggestedCatchData[j].getCatchLocationName()) && (! NewCommonFunctions.checkIfUnknownLocation(getApplicationContext(), suggestedCatchData[j].getCatchLocationName())))
						{
							suggestedUserLocationTextView[j].setText(suggestedCatchData[j].getCatchLocationName().toUpperCase(Locale.ENGLISH));
						}
						else
						{
							suggestedUserLocationTextView[j].setText(R.string.unknown_location);
						}
						// The image name is read from the field rather than from catches; in the
						// only shown call they are the same list.
						String imageName = suggestedUsersCatchDataList.get(j).getUserInfo().getUserProfileImage();
							
						if(CommonFunctions.checkForNonEmptyAndNonNullString(imageName))
						{
							if(isDeviceTablet)
							{
								// Tablets load the huge thumbnail variant and phones the big one,
								// both under directoryUrl.
								String mediumImageName = CommonFunctions.getHugeThumbImageName(imageName);		
								mImageFetcher.loadImage(directoryUrl+mediumImageName, suggestedCatchImageView[j]);
							}
							else
							{
								String mediumImageName = CommonFunctions.getBigThumbImageName(imageName);		
								mImageFetcher.loadImage(directoryUrl+mediumImageName, suggestedCatchImageView[j]);
							}
						}
						else
						{
							// Users without a profile image get the anonymous bitmap loaded in
							// onResume, or keep the old image if that bitmap is still null.
							if(AppInstanceData.anonymousFishhunterImage != null)
							{
								suggestedCatchImageView[j].setImageBitmap(AppInstanceData.anonymousFishhunterImage);
							}
						}
						// Captured as final so each slot's click listener opens the user shown in
						// that slot.
						final UserInfo userInfo 							= suggestedCatchData[j].getUserInfo();
						
						suggestedCatchImageView[j].setOnClickListener(new View.OnClickListener() {
		    	            public void onClick(View v) {
								dismissAllFragments();
								if(checkForValidConnection(true))
		    	            	{
		    	            		// A logged-in user tapping their own entry goes to
		    	            		// MyAccountActivity; any other case opens OtherAccountActivity
		    	            		// with the UserInfo.
		    	            		if(AppInstanceData.myAppData.getIsUserLoggedIn())
		    	            		{
			    	            		if(AppInstanceData.myUserInfo.getUseridx() == userInfo.getUseridx())
			    	            		{	
			    	            			Intent intent = new Intent(FindFishHunterActivity.this, MyAccountActivity.class);
			    	            			startActivity(intent);
			    	            		}
			    	            		else
			    	            		{
				    	            		Intent intent 															= CommonFunctions.getIntentWithNoTransitionAnimation(FindFishHunterActivity.this, OtherAccountActivity.class);
											intent.putExtra("USER_INFO_OBJECT", userInfo);
											startActivity(intent);
			    	            		}
		    	            		}
		    	            		else
		    	            		{
		    	            			Intent intent 															= CommonFunctions.getIntentWithNoTransitionAnimation(FindFishHunterActivity.this, OtherAccountActivity.class);
										intent.putExtra("USER_INFO_OBJECT", userInfo);
										startActivity(intent);
		    	            		}
		    	            	}
		    	            }
		    	        });
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns false when IOUtils reports no connectivity and, if asked, shows the no-connection
	 * alert first.
	 */
	private boolean checkForValidConnection(boolean displayAlertFlag)
	{
		if(!IOUtils.checkConnectivity(FindFishHunterActivity.this))
        {
			if(displayAlertFlag)
			{
				displayNoConnectionAlert();
			}
	   		return false;
        }
		return true;
	}
	
	private void displayNoConnectionAlert()
	{
		// Only the general alert is replaced here; other floating fragments stay open.
		dismissAlertFloatingFragment();
		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHunterMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), FindFishHunterActivity.this, TAG);
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
	 }
	
	/**
	 * Each helper nulls its field, so calling this again or with nothing shown does nothing.
	 */
	private void dismissAllFragments() {
		dismissAlertFloatingFragment();
		dismissLoginFloatingFragment();
		dismissNotLoggedInAlertFloatingFragment();
		dismissShareFragment();
	}

	private void dismissAlertFloatingFragment() {
		if (alertFloatingFragment != null) {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}
	
	private void dismissLoginFloatingFragment() {
		if (loginFloatingFragment != null) {
			loginFloatingFragment.removeFragment();
			loginFloatingFragment = null;
		}
	}
	
	private void dismissNotLoggedInAlertFloatingFragment() {
		if (notLoggedInAlertFloatingFragment != null) {
			notLoggedInAlertFloatingFragment.removeFragment();
			notLoggedInAlertFloatingFragment = null;
		}
	}
	
	/**
	 * Does nothing until a location has been resolved. The distance extra is the displayed range
	 * (progress plus 8) times 1000, so progress 12 sends 20000.
	 */
	private void launchFindFishhunterResultsForLocation()
	{

		if(searchForFishHuntersLocation != null)
		{
			// Opens the results screen in distance mode with the resolved coordinates.
			Intent intent 																= CommonFunctions.getIntentWithNoTransitionAnimation(FindFishHunterActivity.this, FindFishHunterResultActivity.class);
			intent.putExtra("MODE", FindFishHunterResultActivity.MODE_SEARCH_BY_DISTANCE);
			intent.putExtra(FindFishHunterResultActivity.INTENT_KEY_DISTANCE, (seekBarRange.getProgress() + 8) * 1000);
			intent.putExtra(FindFishHunterResultActivity.INTENT_KEY_LATITUDE, searchForFishHuntersLocation.latitude);
			intent.putExtra(FindFishHunterResultActivity.INTENT_KEY_LONGITUDE, searchForFishHuntersLocation.longitude);
			startActivity(intent);
		}
	}
	
	/**
	 * Dispatches on the action string; branches for error and lookup results check ERROR_ENTITY or
	 * CALLING_ENTITY before acting.
	 */
	@Override
	public void performBroadcastAction(Context context, Intent intent, String action)
	{
		// For either session error, every fragment closes, the shared invalid-session warning is
		// shown and the spinner is hidden.
		if (action.equals("Undefined SessionID") || action.equals("Invalid SessionID")) {

			dismissAllFragments();
			alertFloatingFragment 									= NewCommonFunctions.warnForInvalidSessionID(FindFishHunterActivity.this, R.id.findFishHunterMainRelativeLayout, TAG);
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
		}
		else if (action.equals("ERROR_WITH_STRING")) {

			// The spinner is hidden for any entity, but an alert appears only for the
			// suggested-users service.
			String errorEntity = intent.getStringExtra("ERROR_ENTITY");

			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

			if (errorEntity.equals("GetSuggestedUsersIntentService")) {
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHunterMainRelativeLayout, 50,
						getResources().getString(R.string.sorry),
						getString(R.string.an_error_occurred_while_trying_to_get_suggested_users), FindFishHunterActivity.this,
						TAG);

			}
		} else if (action.equals("ERROR_NO_STRING")) {

			// Handled the same way as ERROR_WITH_STRING.
			String errorEntity = intent.getStringExtra("ERROR_ENTITY");


			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
			
			if (errorEntity.equals("GetSuggestedUsersIntentService")) {
				
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHunterMainRelativeLayout, 50,
						getResources().getString(R.string.sorry),
						context.getString(R.string.an_error_occurred_while_trying_to_get_suggested_users), FindFishHunterActivity.this,
						TAG);
			}
		}
		else if (action.equals("LOGIN_FLOATING_FRAGMENT")) {

			// Matches the calling entity given when the login fragment is created in the
			// ALERT_FRAGMENT_RESULT branch.
			String callingEntity = intent.getStringExtra("CALLING_ENTITY");

			if (callingEntity.equals(TAG + "_LOGIN_FLOATING_FRAGMENT")) {
				String result = intent.getStringExtra("RESULT");
				// On success or dismissal, the follower and following labels are refreshed from
				// the current user info and the login fragment is closed.
				if (result.equals("SUCCESS")
						|| result.equals("DISMISS_LOGIN_FLOATING_FRAGMENT")) {

				
					followersTextView.setText(getResources().getString(R.string.followers)
							+ " " + AppInstanceData.myUserInfo.getNumberOfFollowers());
					followingTextView.setText(getResources().getString(R.string.following)
							+ " " + AppInstanceData.myUserInfo.getNumberOfFollowings());

					dismissLoginFloatingFragment();
				}
			}
		}
		else if (action.equals("ALERT_FRAGMENT_RESULT")) {

			// Results come from either the login prompt (DISPLAY_LOGIN_FRAGMENT) or this screen's
			// own OK alerts (TAG).
			String extraCallingEntity = intent.getStringExtra("CALLING_ENTITY");

			if (extraCallingEntity.equals("DISPLAY_LOGIN_FRAGMENT")) {

				String result = intent.getStringExtra("RESULT");
				// YES opens the login fragment only when a connection exists; NO or dismissal
				// closes every fragment.
				if (result.equals("YES")) {
					if(checkForValidConnection(true))
					{
						dismissAllFragments();
						loginFloatingFragment 									= DialogUtils.LoginFragment(R.id.findFishHunterMainRelativeLayout, 50, FindFishHunterActivity.this, TAG + "_LOGIN_FLOATING_FRAGMENT");
					}
					
				} else if (result.equals("NO")
						|| result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
					dismissAllFragments();
				}
			} else if (extraCallingEntity.equals(TAG)) {

				String result = intent.getStringExtra("RESULT");
				// OK and dismissal both just close the alert.
				if (result.equals("OK")) {
					dismissAlertFloatingFragment();
				} else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {

					dismissAlertFloatingFragment();

				}
			}
		} else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {

			// A new notification replaces any open fragment with an alert showing the message
			// extra.
			dismissAllFragments();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHunterMainRelativeLayout, 50,
					getResources().getString(R.string.new_notification), intent.getExtras().getString("message"),
					FindFishHunterActivity.this, TAG);

		} else if (action.equals("SHARE_FRAGMENT")) {

			Log.d(TAG, "FindFishHunterActivity SHARE_FRAGMENT");
			
			// The share fragment's own broadcast closes it and clears the reference.
			dismissShareFragment();

		} else if (action.equals("DID_FINISH_GETTING_SUGGESTED_USERS")) {
			
			// Copies the shared result into the field, so onResume no longer refetches, then fills
			// the slots.
			suggestedUsersCatchDataList = AppInstanceData.suggestedUsersCatchDataList;

			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
			updateUI(suggestedUsersCatchDataList);

			
		} else if (action.equals("LOCATION_FOR_NAME_FOUND")) {

			String callingEntity = intent.getStringExtra("CALLING_ENTITY");

			// Lookups from other screens are ignored; for this one the busy flag and spinner are
			// reset before the outcome is checked.
			if (callingEntity.equals(TAG)) {

				AppInstanceData.isBusyGettingFindFishHunterNameForLocation = false;
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

				// An error extra shows the could-not-resolve alert and leaves the last resolved
				// location unchanged.
				if (intent.hasExtra("error")) {
					
					Log.d(TAG, "LOCATION_FOR_NAME_FOUND error " + intent.getStringExtra("error"));

					dismissAlertFloatingFragment();
					alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHunterMainRelativeLayout, 50,
							getString(R.string.sorry),
							getString(R.string.could_not_get_a_valid_location_for_that_name), FindFishHunterActivity.this,
							TAG);
					return;

				} else {

					if (intent.hasExtra("LOCATION_FOR_NAME_LAT")
							&& intent.hasExtra("LOCATION_FOR_NAME_LON")) {

						// Latitude and longitude come as float extras with 0 as the fallback and
						// become the search centre before the results screen opens.
						searchForFishHuntersLocation = new LatLng(
								intent.getFloatExtra("LOCATION_FOR_NAME_LAT", 0),
								intent.getFloatExtra("LOCATION_FOR_NAME_LON", 0));
						
						launchFindFishhunterResultsForLocation();
												

					} else {
						
						// Without both coordinates, the location is cleared and the same
						// could-not-resolve alert is shown.
						searchForFishHuntersLocation = null;
						dismissAlertFloatingFragment();
						alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHunterMainRelativeLayout, 50,
								getString(R.string.sorry),
								getString(R.string.could_not_get_a_valid_location_for_that_name), FindFishHunterActivity.this,
								TAG);
						
						Log.d(TAG, "LOCATION_FOR_NAME_FOUND BUT EMPTY LAT/LON, SHOULD NEVER GET HERE");
					}
				}
			}
		}

	}

}
