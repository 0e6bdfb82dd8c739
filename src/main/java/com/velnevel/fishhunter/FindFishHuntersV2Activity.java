/*
 * Shows a grid of app users, first as suggested users and then as screen-name search results once
 * a query is submitted, and opens a profile screen when a tile is tapped. Each request starts a
 * background service, and its outcome comes back later as a broadcast result string in
 * performBroadcastAction. That method clears the busy flag, hides the progress bar, and either
 * rebinds the grid with a new adapter or shows an alert. The isBusySearchingForUsers flag keeps
 * one request running at a time, and the static nextPageToGet carries the page number between
 * requests. Profile thumbnails load asynchronously through an image fetcher and cache, which
 * onCreate sets up and the lifecycle methods pause, flush and close.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets web service results through performBroadcastAction from its base class, and gets search box
 * input as the SearchView's query text listener.
 */
public class FindFishHuntersV2Activity extends BroadcastFragmentActivity implements SearchView.OnQueryTextListener {

	private final String TAG = getClass().getSimpleName();
	/**
	 * When true, onQueryTextSubmit writes a debug log entry.
	 */
	private boolean debuglog = false;

	private RelativeLayout 							findFishHuntersMainRelativeLayout;

	private GridView 								findFishHuntersGridView;
	private FindFishHuntersAdapter 					findFishHuntersAdapter;
	private SearchView 								findFishHuntersSeachBarSearchView;
	private RelativeLayout 							findFishHuntersLoadMoreButtonRelativeLayout;
	private ProgressBar 							busyIndicatorProgressBar;

	/**
	 * One holder field serves every getView call and is reassigned on each call, so it only means
	 * something inside a single getView.
	 */
	private GridViewHolder 							holder;
	/**
	 * Starts empty so the size check in onResume triggers the first load. Each result replaces the
	 * list rather than appending to it. The grid click handler indexes this list by position, so
	 * it must be the same list the current adapter shows.
	 */
	private List<CatchData>						 	suggestedUsersCatchDataList = new ArrayList<CatchData>();

	/**
	 * Set just before a service is started and cleared in the finish and error branches of
	 * performBroadcastAction. While it is set, a new search only shows a busy toast.
	 */
	private boolean 								isBusySearchingForUsers;
	/**
	 * Static, so every instance of this screen shares it. It is sent as PAGE_NUMBER and reset to 1
	 * in onCreate, on an emptied query and on a submitted query. Only the NEXT_PAGE extra of a
	 * search result moves it forward.
	 */
	public static int 								nextPageToGet;

	private AlertFloatingFragment 					alertFloatingFragment;

	private TextView 								titleTextView;
	private RelativeLayout 							backButtonRelativeLayout;
	private ImageView 								backButtonImageView;

	private String 									directoryUrl;
	/**
	 * A single LayoutParams object, shared by every profile image view, so each image fills its
	 * tile's container.
	 */
	private LinearLayout.LayoutParams 				mImageViewLayoutParams;

	/**
	 * Directory name handed to the image cache parameters in setupImageManager.
	 */
	private static final String 					IMAGE_CACHE_DIR = "thumbs";
	private int 									mImageThumbSize;
	private SonarImageFetcher 						mImageFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_fishhunterv2);
	
		// Base URL; getView appends a thumbnail file name to it to build each image URL.
		directoryUrl = Constants.IMAGES_URL;
		mImageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		nextPageToGet = 1;
		
		decodeExtras();
		// Control references are looked up before initSearchView and before the grid is focused,
		// and the layout listener below uses the load more button they set up.
		createControlReferences();

		initSearchView();

		// Putting focus on the grid and keeping soft input always hidden stops the keyboard from
		// opening on the search box when the screen first appears.
		findFishHuntersGridView.requestFocus();
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		findFishHuntersSeachBarSearchView.clearFocus();
		
		final int image_size_resource = R.dimen.image_bigthumbnail_size;
		// Must run before any adapter is bound, because getView loads images through
		// mImageFetcher.
		setupImageManager(image_size_resource);		

		// Hide the load more button while the soft keyboard is shown
		final View activityRootView = findViewById(R.id.findFishHuntersActivityRootRelativeLayout);
		// Runs on every layout pass, so the button's visibility follows the keyboard as it opens
		// and closes.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {
				// Difference between the full root view height and this activity's root height.
				// For example, with a 100 dp threshold of 300 px, a difference of 720 px hides the
				// button and 75 px shows it.
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

				if (heightDiff > CommonFunctions.convertDpsToPixel(FindFishHuntersV2Activity.this, 100)) {
					// if more than 100 dp, its probably a keyboard...
					showHideLoadMoreButton(false);
				} else {
					showHideLoadMoreButton(true);
				}
			}
		});
	}

	private void setupImageManager(final int image_size_resource){
		// Thumbnail size in pixels, read from the dimension resource and passed to the fetcher.
		mImageThumbSize = getResources().getDimensionPixelSize(image_size_resource);
		final SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
		// Sets the memory cache to a quarter of the memory class.
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of mem class

		// The ImageFetcher takes care of loading images into our ImageView children asynchronously
		mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.anonymous_fishhunter_170x170);
		// The placeholder is set before the cache is attached, and the cache is registered through
		// the support fragment manager, so this needs a live activity.
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}

	public void dismissKeyboard(){
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the search view's window token, so the keyboard is hidden whichever view in the
		// window holds focus.
		imm.hideSoftInputFromWindow(findFishHuntersSeachBarSearchView.getWindowToken(),0);
	}

	// *********************************************
	// Set up the SearchView used to search users by screen name
	// Also initialize the progress bar
	// *********************************************
	public void initSearchView() {
		findFishHuntersSeachBarSearchView = (SearchView) findViewById(R.id.findFishHuntersSeachBarSearchView);
		// Keeps the search field expanded instead of collapsed to an icon.
		findFishHuntersSeachBarSearchView.setIconifiedByDefault(false);
		// Typing and submitting are routed to onQueryTextChange and onQueryTextSubmit below.
		findFishHuntersSeachBarSearchView.setOnQueryTextListener(this);

		findFishHuntersSeachBarSearchView.clearFocus();
		// When the search box loses focus, soft input goes back to always hidden so the keyboard
		// does not reopen by itself.
		findFishHuntersSeachBarSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
				{
					FindFishHuntersV2Activity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			}
		});
		
		findFishHuntersSeachBarSearchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				FindFishHuntersV2Activity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		});

		// getSuggestedFishhunters and searchByQuery show this bar, so it must be found before
		// onResume triggers the first load.
		busyIndicatorProgressBar = (ProgressBar) this.findViewById(R.id.busyIndicatorProgressBar);
	}

	private void createControlReferences(){
		titleTextView = (TextView)findViewById(R.id.commonHeaderView2TitleTextView);
		titleTextView.setText(getResources().getString(R.string.find_fishhunters));;

		backButtonRelativeLayout = (RelativeLayout)findViewById(R.id.commonHeaderView2BackButtonRelativeLayout);
		backButtonRelativeLayout.setVisibility(View.VISIBLE);

		backButtonImageView = (ImageView)findViewById(R.id.commonHeaderView2BackButtonImageView);
		// A tint-on-touch listener that runs the back action when a touch completes as a click.
		backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {		
			@Override
			public boolean onSuccessfulClick() {
				didPressBackButton();
				return false;
			}
		});

		findFishHuntersMainRelativeLayout = (RelativeLayout) findViewById(R.id.findFishHuntersMainRelativeLayout);
		// Tapping the background hides the keyboard.
		findFishHuntersMainRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissKeyboard();
			}

		});

		findFishHuntersLoadMoreButtonRelativeLayout = (RelativeLayout) findViewById(R.id.findFishHuntersLoadMoreButtonRelativeLayout);
		// Asks for the next page and then hides the keyboard.
		findFishHuntersLoadMoreButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				didPressLoadMore();
				dismissKeyboard();
			}

		});

		findFishHuntersGridView = (GridView) findViewById(R.id.findFishHuntersGridView);
		findFishHuntersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the activity's list, which is the same list object handed
				// to the current adapter, so a tile and its data match. Entries without user info
				// are ignored.
				CatchData catchData = suggestedUsersCatchDataList.get(position);
				if (catchData!=null && catchData.getUserInfo()!=null){			
					launchAccountScreen(catchData.getUserInfo());
					dismissKeyboard();
				}
			}	
		});
	}

	private void launchAccountScreen(UserInfo userInfo){
		// A logged-in user tapping their own tile gets the account screen. Anyone else's tile
		// opens UserProfileActivity with the UserInfo passed as the USER_INFO_OBJECT extra.
		if (AppInstanceData.myAppData.getIsUserLoggedIn() && AppInstanceData.myUserInfo.getUseridx()==userInfo.getUseridx())
		{
			// Launch Account Screen
			Intent accountActivityIntent = new Intent(this,AccountActivity.class);
			startActivity(accountActivityIntent);
		}
		else
		{
			// The intent is built through CommonFunctions.getIntentWithNoTransitionAnimation,
			// unlike the account intent above.
			Intent accountActivityIntent = CommonFunctions.getIntentWithNoTransitionAnimation(this,UserProfileActivity.class);
			accountActivityIntent.putExtra("USER_INFO_OBJECT", userInfo);
			startActivity(accountActivityIntent);
		}
	}

	/**
	 * Called from onResume and onConfigurationChanged. Landscape gets 3 columns, and any other
	 * orientation gets 2.
	 */
	private void setupGridColumn(int orientation){
		if (orientation==Configuration.ORIENTATION_LANDSCAPE)
			// 3 columns
			findFishHuntersGridView.setNumColumns(3);
		else
			// 2 columns
			findFishHuntersGridView.setNumColumns(2);
	}

	private void didPressLoadMore(){
		// nextPageToGet goes above 1 only when a search result supplies NEXT_PAGE. With NEXT_PAGE
		// 2, a tap fetches page 2 for the current query. With 1, the "reached the end" toast is
		// shown, which is always the case while suggested users are displayed.
		if (nextPageToGet>1){
			getMoreFishhunters();
		}
		else{
			NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.reached_the_end), Toast.LENGTH_SHORT);
		}
	}

	private void showHideLoadMoreButton(boolean shouldShowLoadMoreButton){
		if (shouldShowLoadMoreButton)
			findFishHuntersLoadMoreButtonRelativeLayout.setVisibility(View.VISIBLE);
		else
			findFishHuntersLoadMoreButtonRelativeLayout.setVisibility(View.GONE);
	}

	// *********************************************
	// Call Web Service to Get a List of Suggested Users
	// The response is received in performBroadcastAction
	// *********************************************
	private void getSuggestedFishhunters(){
		// A second request while one is running is refused with a toast instead of being queued.
		if (!isBusySearchingForUsers)
		{
			if (checkForValidConnection(true))
			{
				LatLng currentLocation = AppInstanceData.weatherLocation;
				// Set only after the connectivity check passes, so a missing connection leaves the
				// flag clear and a later retry can go ahead.
				isBusySearchingForUsers = true;
				
				Intent getSuggestedUsersIntent = new Intent(this, 
						com.velnevel.fishhunter.utils.GetDataFromServerServices.GetSuggestedUsersIntentService.class);
				getSuggestedUsersIntent.putExtra("LATITUDE", "");
				getSuggestedUsersIntent.putExtra("LONGITUDE","");
				// The page number is sent as a string extra.
				getSuggestedUsersIntent.putExtra("PAGE_NUMBER", String.valueOf(nextPageToGet));

				busyIndicatorProgressBar.setVisibility(View.VISIBLE);
				// The outcome arrives in performBroadcastAction either as
				// DID_FINISH_GETTING_SUGGESTED_USERS or as an error whose ERROR_ENTITY is
				// GetSuggestedUsersIntentService.
				this.startService(getSuggestedUsersIntent);
			}

		}
		else
		{
			NewCommonFunctions.showCenterToast(this, getResources().getString(R.string.is_busy_searching_for_fishhunters), Toast.LENGTH_LONG);
		}
	}

	private void searchByQuery(String query){
		if (!isBusySearchingForUsers)
		{
			if (checkForValidConnection(true))
			{
				busyIndicatorProgressBar.setVisibility(View.VISIBLE);
				// Call Web service to get a list of Users
				isBusySearchingForUsers = true;
				
				Intent searchForUsersNameOrEmailIntent = new Intent(this, GetDataFromServerServices.SearchForUsersByNameOrEmailIntentService.class);
				searchForUsersNameOrEmailIntent.putExtra("SEARCH_TYPE", "screen_name");
				// Searches by screen name with the query trimmed, so "  bass " is sent as "bass".
				searchForUsersNameOrEmailIntent.putExtra("SEARCH_TERM", query.trim());
				searchForUsersNameOrEmailIntent.putExtra("PAGE_NUMBER", String.valueOf(nextPageToGet));

				// Also marks the search as running in the shared AppInstanceData state, next to
				// the local flag.
				AppInstanceData.isBusySearchingForUserByNameOrEmail = true;
				// Completion arrives as DID_FINISH_SEARCHING_FOR_USERS_BY_NAME_OR_EMAIL, and
				// failures arrive with ERROR_ENTITY SearchForUsersByNameOrEmailIntentService.
				this.startService(searchForUsersNameOrEmailIntent);
			}
		}
		else
		{
			NewCommonFunctions.showCenterToast(this, getResources().getString(R.string.is_busy_searching_for_fishhunters), Toast.LENGTH_LONG);
		}
	}

	private void updateListViewWithSuggestedUsers(){
		// A null or empty shared list leaves the current grid as it is.
		if (AppInstanceData.suggestedUsersCatchDataList!=null && AppInstanceData.suggestedUsersCatchDataList.size()>0){
			suggestedUsersCatchDataList = AppInstanceData.suggestedUsersCatchDataList;
			// A new adapter is built around the same list object the field now holds, which keeps
			// grid click positions in step with the tiles.
			findFishHuntersAdapter = new FindFishHuntersAdapter(this.getApplicationContext(),suggestedUsersCatchDataList);
			findFishHuntersGridView.setAdapter(findFishHuntersAdapter);
			findFishHuntersGridView.invalidate();
		}
	}

	/**
	 * Wraps each UserInfo in a new CatchData so the same adapter can show search results. Unlike
	 * the suggested path, an empty result list empties the grid.
	 */
	private void updateListViewWithSearchResultUsers(ArrayList<UserInfo> userInfoArrayList){
		List<CatchData> catchDataList = new ArrayList<CatchData>();
		for (int i=0;i<userInfoArrayList.size();i++){
			CatchData catchData = new CatchData();
			catchData.setUserInfo(userInfoArrayList.get(i));
			catchDataList.add(catchData);
		}
		suggestedUsersCatchDataList = catchDataList;
		findFishHuntersAdapter = new FindFishHuntersAdapter(this.getApplicationContext(),suggestedUsersCatchDataList);
		findFishHuntersGridView.setAdapter(findFishHuntersAdapter);
		findFishHuntersGridView.invalidate();
	}

	// *********************************************
	// Check Device Network Compatibility
	// *********************************************
	private boolean checkForValidConnection(boolean mayDisplayAlert){
		// Returns false whenever connectivity is missing, and shows the alert only if asked to;
		// every caller here asks.
		if (!IOUtils.checkConnectivity(this)){ //no connectivity
			if (mayDisplayAlert)
				displayNoConnectionAlert();
			return false;
		}
		return true;
	}

	private void displayNoConnectionAlert(){
		// The previous alert is removed first so only one is kept. The same pattern is used before
		// every alert in this class.
		dismissAlertFloatingFragment();
		// TAG is passed as the calling entity, which is how the ALERT_FRAGMENT_RESULT branch
		// recognises its own alerts.
		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHuntersMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);
	}

	// *********************************************
	// Release the AlertFloatingFragment
	// *********************************************
	private void dismissAlertFloatingFragment(){
		if (alertFloatingFragment!=null){
			// Clearing the reference makes a repeated dismiss do nothing.
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}

	private void didPressBackButton(){
		onBackPressed();
	}
	
	private String getSearchQuery(){
		// An empty query returns null, which makes getMoreFishhunters fall back to suggested
		// users.
		if (findFishHuntersSeachBarSearchView!=null && findFishHuntersSeachBarSearchView.getQuery().length()>0)
			return findFishHuntersSeachBarSearchView.getQuery().toString();
		return null;
	}
	
	private void getMoreFishhunters(){
		// A box containing "bass" runs searchByQuery("bass"); an empty box loads suggested users.
		if (getSearchQuery()!= null)
			searchByQuery(getSearchQuery());
		else
			getSuggestedFishhunters();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The column count is updated before the base class handles the change.
		setupGridColumn(newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStart(){
		super.onStart();

		// Report the screen view
		NewCommonFunctions.sendGoogleAnalyticsData(this,"Find Fish Hunters Screen");
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();

		// Be sure to call this closeCache, else some references may still be kept around keeping this object in memory.
		mImageFetcher.closeCache();
	}

	@Override
	public void onPause(){
		super.onPause();
		// Pending image work is unpaused and told to exit early, and the cache is flushed, while
		// the screen is in the background. onResume turns early exit off again.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reapplies the column count for the current orientation, because onConfigurationChanged
		// only covers changes made while the activity is alive.
		setupGridColumn(getResources().getConfiguration().orientation);
		mImageFetcher.setExitTasksEarly(false);
		
		// Load fish hunters when nothing is shown yet
		if (suggestedUsersCatchDataList.size()==0)
			getMoreFishhunters();
	}

	// ******************** OnQueryTextListener ***************************
	@Override
	public boolean onQueryTextChange(String query) {
		// Only a cleared box acts on text changes: it resets to page 1, reloads suggested users
		// and hides the keyboard after a 1000 ms delay. Other typing waits for submit.
		if (query.length()==0){
			Handler handler = new Handler();
			nextPageToGet = 1;
			
			findFishHuntersSeachBarSearchView.clearFocus();
			getMoreFishhunters();
			handler.postDelayed(new Runnable() {
			           public void run() {
			           	dismissKeyboard();
			           }
			 }, 1000);
		}
		
		// Returning true marks the text change as handled by this listener.
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (debuglog) Log.d(TAG, "onQueryTextSubmit");

		// A newly submitted search always starts from page 1.
		nextPageToGet = 1;
		searchByQuery(query);
		dismissKeyboard();

		return true;
	}

	// *********************************************
	// This activity is notified (with an intent)
	// about the result of a web service call
	// *********************************************
	@Override
	public void performBroadcastAction(Context context, Intent intent,String result) {
		// A session error shows the session warning and hides the busy indicator.
		if (result.equals("Undefined SessionID") || result.equals("Invalid SessionID")){
			dismissAlertFloatingFragment();
			alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this,R.id.findFishHuntersMainRelativeLayout, TAG);
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
		}
		else if (result.equals("ERROR_WITH_STRING")){
			// ERROR_ENTITY names the service that failed. Each of the two services shows its own
			// message, and any other name is ignored.
			String errorEntityVariableValue = intent.getStringExtra("ERROR_ENTITY");
			if (errorEntityVariableValue.equals("GetSuggestedUsersIntentService")){
				isBusySearchingForUsers = false;
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHuntersMainRelativeLayout, 50, getResources().getString(R.string.sorry), getString(R.string.an_error_occurred_while_trying_to_get_suggested_users), this, TAG);
			}
			else if (errorEntityVariableValue.equals("SearchForUsersByNameOrEmailIntentService")){
				isBusySearchingForUsers = false;
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHuntersMainRelativeLayout, 50, getResources().getString(R.string.sorry), context.getString(R.string.an_error_occurred_while_trying_to_search_for_users), this, TAG);
			}
		}
		else if (result.equals("ERROR_NO_STRING")){
			// Handled the same way as ERROR_WITH_STRING.
			String errorEntityVariableValue = intent.getStringExtra("ERROR_ENTITY");
			if (errorEntityVariableValue.equals("GetSuggestedUsersIntentService")){
				isBusySearchingForUsers = false;
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHuntersMainRelativeLayout, 50, getResources().getString(R.string.sorry), context.getString(R.string.an_error_occurred_while_trying_to_get_suggested_users), this, TAG);
			}
			else if (errorEntityVariableValue.equals("SearchForUsersByNameOrEmailIntentService")){
				isBusySearchingForUsers = false;
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHuntersMainRelativeLayout, 50, getResources().getString(R.string.sorry), context.getString(R.string.an_error_occurred_while_trying_to_search_for_users), this, TAG);
			}
		}
		else if (result.equals("ALERT_FRAGMENT_RESULT")){
			String callingEntityVariableValue = intent.getStringExtra("CALLING_ENTITY");
			// Only alerts created with this activity's TAG are handled, and both OK and
			// DISMISS_ALERT_FLOATING_FRAGMENT close the alert.
			if (callingEntityVariableValue.equals(TAG)){
				String resultVariableValue = intent.getStringExtra("RESULT");
				if (resultVariableValue.equals("OK"))
					dismissAlertFloatingFragment();
				else if (resultVariableValue.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))
					dismissAlertFloatingFragment();
			}
		}
		else if (result.equals("DID_RECEIVE_NEW_NOTIFICATION")){
			dismissAlertFloatingFragment();
			// Shows the notification's message extra in a new alert.
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHuntersMainRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, TAG);
		}
		else if (result.equals("DID_FINISH_GETTING_SUGGESTED_USERS")){
			isBusySearchingForUsers = false;
			// Picks up the shared list the service filled in, if it is non-empty.
			// updateListViewWithSuggestedUsers then rebinds the grid only if that list is non-empty.
			if (AppInstanceData.suggestedUsersCatchDataList!=null && AppInstanceData.suggestedUsersCatchDataList.size()>0)
				suggestedUsersCatchDataList = AppInstanceData.suggestedUsersCatchDataList;
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
			updateListViewWithSuggestedUsers();
		}
		else if (result.equals("DID_FINISH_SEARCHING_FOR_USERS_BY_NAME_OR_EMAIL")){
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
			isBusySearchingForUsers = false;
			// RESULT defaults to false. An error alert is shown unless RESULT is true and the
			// shared search list is non-null.
			boolean resultVariableValue = intent.getBooleanExtra("RESULT", false);
			boolean resultIsError = true; //Default to an error
			
			if (resultVariableValue){
				ArrayList<UserInfo> userInfoList = AppInstanceData.userInfoListSearchForUsersByNameOrEmail;
				if (userInfoList!=null){
					resultIsError = false; //We got search results. Abort any error
					if (intent.hasExtra("NEXT_PAGE")){
						// NEXT_PAGE is adopted only when positive. A value of 3 makes the next
						// load more request page 3, while 0 leaves the current page in place.
						int intValue = intent.getIntExtra("NEXT_PAGE", 1);
						if (intValue>0)
							nextPageToGet = intValue;
					}
					updateListViewWithSearchResultUsers(userInfoList);
				}
			}
			
			if (resultIsError){
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHuntersMainRelativeLayout, 50, getResources().getString(R.string.sorry), context.getString(R.string.an_error_occurred_while_trying_to_search_for_users), this, TAG);
			}
		}
	}

	private void decodeExtras(){
	}

	/**
	 * Reads the list it is given by reference, so the activity must build a new adapter rather
	 * than change the list under it.
	 */
	private class FindFishHuntersAdapter extends BaseAdapter {
		private Context mContext;
		private List<CatchData> mSuggestedUsersCatchDataList;

		public FindFishHuntersAdapter(Context c, List<CatchData> catchDataList){
			mContext = c;
			mSuggestedUsersCatchDataList = catchDataList;
		}

		public int getCount() {
			return mSuggestedUsersCatchDataList.size();
		}

		public Object getItem(int position) {
			return mSuggestedUsersCatchDataList.get(position);
		}

		public long getItemId(int position) {
			// The item id comes from the entry's hashCode, so ids are not guaranteed to be unique.
			return mSuggestedUsersCatchDataList.get(position).hashCode();
		}

		// Implements the holder pattern
		public View getView(int position, View convertView, ViewGroup parent) {	
			// Clear the holder object
			holder = null;

			CatchData catchData = mSuggestedUsersCatchDataList.get(position);
			// Inflates a layout only when there is no recycled view. The profile image view is
			// created in code, added to its container and kept in the holder, which is stored as
			// the view's tag so recycled views reuse it.
			if (convertView==null)
			{
				// Attach the layout to a view
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.grid_item_fishhunters, parent, false);

				// Store references to the subviews in the holder
				holder = new GridViewHolder();
				holder.gridItemFishHuntersImageViewRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.gridItemFishHuntersImageViewRelativeLayout);
				holder.fishHunterProfileImageView = new SonarRecyclingImageView(mContext);
				holder.fishHunterProfileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.fishHunterProfileImageView.setLayoutParams(mImageViewLayoutParams);
				holder.gridItemFishHuntersImageViewRelativeLayout.addView(holder.fishHunterProfileImageView);
				holder.gridItemFishHuntersUserNameTextView = (TextView)convertView.findViewById(R.id.gridItemFishHuntersUserNameTextView);
				holder.gridItemFishHuntersNumberOfCatchesTextView = (TextView)convertView.findViewById(R.id.gridItemFishHuntersNumberOfCatchesTextView);
				holder.gridItemFishHuntersNumberOfPinsTextView = (TextView)convertView.findViewById(R.id.gridItemFishHuntersNumberOfPinsTextView);
				holder.gridItemFishHuntersLocationNameTextView = (TextView)convertView.findViewById(R.id.gridItemFishHuntersLocationNameTextView);

				// Associate the holder to the view
				convertView.setTag(holder);
			} else {
				holder = (GridViewHolder) convertView.getTag();
			}

			if (catchData!=null)
			{
				// A blank screen name falls back to the screen title string.
				if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getUserInfo().getUserScreenName())){
					holder.gridItemFishHuntersUserNameTextView.setText(catchData.getUserInfo().getUserScreenName());
				}
				else{
					holder.gridItemFishHuntersUserNameTextView.setText(getResources().getString(R.string.find_fishhunters));
				}

				// The public catch and pin counts are converted to text for display.
				String numberOfCatchesAsString = String.valueOf(catchData.getUserInfo().getNumberOfPublicCatches());
				if (CommonFunctions.checkForNonEmptyAndNonNullString(numberOfCatchesAsString))
					holder.gridItemFishHuntersNumberOfCatchesTextView.setText(numberOfCatchesAsString);
				else
					holder.gridItemFishHuntersNumberOfCatchesTextView.setText(getResources().getString(R.string.zero));

				String numberOfPinsAsString = String.valueOf(catchData.getUserInfo().getNumberOfPublicPins());
				if (CommonFunctions.checkForNonEmptyAndNonNullString(numberOfPinsAsString))
					holder.gridItemFishHuntersNumberOfPinsTextView.setText(numberOfPinsAsString);
				else
					holder.gridItemFishHuntersNumberOfPinsTextView.setText(getResources().getString(R.string.zero));

				// A blank location name shows the "na" string.
				if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchLocationName()))
					holder.gridItemFishHuntersLocationNameTextView.setText(catchData.getCatchLocationName());
				else
					holder.gridItemFishHuntersLocationNameTextView.setText(getResources().getString(R.string.na));

				String userProfileImageFileName = catchData.getUserInfo().getUserProfileImage();
				// A non-empty file name is turned into its big-thumbnail name, appended to
				// directoryUrl and loaded asynchronously, with the placeholder shown meanwhile.
				// Otherwise the shared anonymous bitmap is shown if it has been loaded.
				if (CommonFunctions.checkForNonEmptyAndNonNullString(userProfileImageFileName)){
					String imageFileName = CommonFunctions.getBigThumbImageName(userProfileImageFileName);
					String imageUrl = directoryUrl + imageFileName;
					mImageFetcher.loadImage(imageUrl, holder.fishHunterProfileImageView);	
				}
				else if (AppInstanceData.anonymousFishhunterImage!=null)
					holder.fishHunterProfileImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
			}

			return convertView;
		}
	}
	
	/**
	 * Holds the subviews of one grid tile and is stored as the tag of that tile's view.
	 */
	private class GridViewHolder{
		public ImageView fishHunterProfileImageView;
		public RelativeLayout gridItemFishHuntersImageViewRelativeLayout;
		public TextView gridItemFishHuntersUserNameTextView;
		public TextView gridItemFishHuntersNumberOfCatchesTextView;
		public TextView gridItemFishHuntersNumberOfPinsTextView;
		public TextView gridItemFishHuntersLocationNameTextView;
	}
}
