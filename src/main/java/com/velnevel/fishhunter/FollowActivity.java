/*
 * Shows a searchable, pull-to-refresh list of the users who follow someone or whom someone
 * follows, with an optional tick box on each row. onCreate reads the mode from the intent before
 * building views, because the title, the checkbox option and the exclusion list all depend on it.
 * onResume or a pull starts a background service, and performBroadcastAction later picks the
 * loaded list off a static list on AppInstanceData. It stores that list in currentCatchDataList
 * and hands it to updateUI. Search builds a new adapter over a filtered copy of that list. In
 * checkbox mode, leaving the screen returns the ids of unticked users to the caller.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoginFloatingFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Also listens to the search box, so typing, submitting and closing it all re-filter the rows.
 * Error and completion broadcasts arrive through performBroadcastAction from
 * BroadcastFragmentActivity.
 */
public class FollowActivity extends BroadcastFragmentActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

	//mode 1000 = my follower mode, 2000 = my following mode, 3000 = my following with checkbox mode
	public static final int MY_FOLLOWER_MODE = 1000; 
	public static final int MY_FOLLOWING_MODE = 2000;
	public static final int MY_FOLLOWING_CHECKBOX_MODE = 3000;

	/**
	 * Name of the cache directory passed to the image cache params for row thumbnails.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";	
	private int mImageThumbSize;

	private String directoryUrl;
	/**
	 * True only in MY_FOLLOWING_CHECKBOX_MODE, where the adapter shows the tick box on each row.
	 */
	private boolean mAddCheckBox;
	public int mode;
	private SearchView searchView;
	private PullToRefreshListView mListView;

	private ImageView backButtonImageView;
	private RelativeLayout backButtonRelativeLayout;
	private TextView titleTextView;
	/**
	 * The list most recently loaded from the server. While it is null, onResume treats the screen
	 * as not loaded and starts a fetch. Search results are separate lists built from it.
	 */
	private List<CatchData> currentCatchDataList;
	/**
	 * Snapshot of currentCatchDataList taken when a pull-to-refresh starts, so updateUI can carry
	 * the tick states over to the new list. updateUI clears it in checkbox mode.
	 */
	private List<CatchData> savedCatchDataList;
	private List<CatchData> searchList;
	/**
	 * User whose followers or following are loaded. It stays 0 when the intent has no
	 * OTHER_USER_IDX extra, and it is sent to the service as a string.
	 */
	private int otherUserIdx;

	private SonarImageFetcher mImageFetcher;

	private FollowAdapter followAdapter;
	private boolean debuglog = false;

	private AlertFloatingFragment alertFloatingFragment;
	private LoginFloatingFragment loginFloatingFragment;
	private AlertFloatingFragment notLoggedInAlertFloatingFragment;
	/**
	 * Ids, as strings, of users that the caller wants shown unticked on the first load. They are
	 * applied once in performBroadcastAction and then the field is set to null, so later refreshes
	 * don't reset the user's choices.
	 */
	private ArrayList<String> disIncludeFollowerList;


	private TextView pullToRefreshText;
	private TextView pullToRefreshSubText;
	private ProgressBar busyIndicatorProgressBar;

	public FollowActivity() {
		mAddCheckBox = false;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow);

		// A missing MODE extra gives -1. The method then logs and returns before any view
		// reference or the image fetcher is created.
		mode = getIntent().getIntExtra("MODE", -1);
		if( mode == -1){
			Log.d(TAG, "the activity was improperly called, please set your mode in intent");
			return;
		}

		if( getIntent().hasExtra("OTHER_USER_IDX")){
			otherUserIdx = getIntent().getIntExtra("OTHER_USER_IDX", 0);
		}

		this.directoryUrl = Constants.IMAGES_URL;	

		// Must run after mode is read, since it branches on mode to set the title, the checkbox
		// flag and the exclusion list.
		createControlReferences();
		initSearchView();
		
		// Moving focus to the list and hiding the soft keyboard keeps the search box from taking
		// focus and opening the keyboard when the screen opens.
		mListView.requestFocus();
		getWindow().setSoftInputMode(
	            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		searchView.clearFocus();		


	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes the image fetcher's cache that was opened through addImageCache in
		// createControlReferences.
		mImageFetcher.closeCache();			

	}

	@Override
	public void onPause() {
		super.onPause();

		// Save App Instance Data
		NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground = false;			

		// Together with setExitTasksEarly(false) in onResume, this lets the fetcher drop pending
		// image work while the screen is hidden. The cache is flushed so loaded thumbnails are
		// written out.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onStart() {
		super.onStart();

		NewCommonFunctions.sendGoogleAnalyticsData(this, "Followers Screen");
	}

	@Override
	public void onResume() {

		// App instance data is checked and possibly reset before super.onResume, so the rest of
		// onResume reads the checked state.
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		AppInstanceData.isAppInForeground = true;

		super.onResume();

		NewCommonFunctions.loadAnonymousFishhunterImage(this);

		mImageFetcher.setExitTasksEarly(false);			

		// Fetches only while nothing has been loaded. Returning to this screen after a load keeps
		// the current list and its tick states instead of fetching again.
		if(currentCatchDataList == null){		


			dismissAllFragments();

			if(!AppInstanceData.myAppData.getIsUserLoggedIn()){				
				notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.followMainRelativeLayout, 50, getString(R.string.not_logged_in_message_general), this);
			}
			else{
				// Determine if there is a connection to the web
				if(checkForValidConnection(true)) 
					updateUIFromServerData(false);	

			}
		}
	}

	/**
	 * onRefreshComplete must run on the list's UI thread. Posting it lets the header be closed
	 * from paths such as the not-logged-in and no-connection branches of the refresh listener.
	 */
	private void listViewOnRefreshCompleteOnUiThread(){

		mListView.post(new Runnable() {          
			@Override
			public void run() {
				mListView.onRefreshComplete();
			}
		});

	}

	//Dismiss keyboard 
	public void dismissKeyboard(){		

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

	}


	/**
	 * The search box is shown expanded (not iconified) and this activity receives its query text
	 * events. Both focus loss and a search click force the soft keyboard state to hidden.
	 */
	public void initSearchView() {
		searchView = (SearchView) findViewById(R.id.searchView);

		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
		searchView.clearFocus();

		searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {                
				if (!hasFocus) {
					getWindow().setSoftInputMode(
				            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					
				}
			}
		});

		searchView.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getWindow().setSoftInputMode(
			            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			}
		});

	}


	private void createControlReferences() {
		pullToRefreshText = (TextView)  this.findViewById(R.id.pull_to_refresh_text);
		pullToRefreshText.setTextColor(getResources().getColor(R.color.black));

		pullToRefreshSubText = (TextView) this.findViewById(R.id.pull_to_refresh_sub_text);
		pullToRefreshSubText.setTextColor(getResources().getColor(R.color.black));

		busyIndicatorProgressBar = (ProgressBar) findViewById(R.id.busyIndicatorProgressBar);

		mListView = (PullToRefreshListView)FollowActivity.this.findViewById(R.id.followListView);
		// Every refresh path ends the pull header: either directly through
		// listViewOnRefreshCompleteOnUiThread, or later in performBroadcastAction when the load
		// finishes or fails.
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {	
				Log.d(TAG, "being refreshed");
				if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
					notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.followMainRelativeLayout, 50, getString(R.string.not_logged_in_message_general), FollowActivity.this);
					listViewOnRefreshCompleteOnUiThread();
				}
				else{
					if(checkForValidConnection(true)){
						// Keeps the shown list so updateUI can copy each user's tick state onto
						// the refreshed list. Clearing the query without submitting it then lets
						// the fresh list be shown unfiltered.
						savedCatchDataList = currentCatchDataList;
						searchView.setQuery("", false);
						dismissKeyboard();
						updateUIFromServerData(true);	
					}
					else listViewOnRefreshCompleteOnUiThread();
				}
			}
		});	

		// Opening a profile needs a login and a connection. Otherwise didClickItem and
		// checkForValidConnection show an alert instead.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {			
				// position is offset by one for the pull-to-refresh header
				CatchData catchData = (CatchData) followAdapter.getItem(position-1);
				didClickItem(catchData);
			}
		});	

		backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
		backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backButtonRelativeLayout);
		backButtonRelativeLayout.setVisibility(View.VISIBLE);
		titleTextView = (TextView) findViewById(R.id.titleTextView);

		// In checkbox mode the caller can pass DISINCLUDED_FOLLOWING_LIST. Without it, an empty
		// list means every user starts ticked.
		if(mode == MY_FOLLOWING_CHECKBOX_MODE){
			mAddCheckBox = true;
			titleTextView.setText(R.string.following); //set to following only

			if(getIntent().hasExtra("DISINCLUDED_FOLLOWING_LIST")){
				disIncludeFollowerList = getIntent().getStringArrayListExtra("DISINCLUDED_FOLLOWING_LIST");
			}
			else{
				disIncludeFollowerList = new ArrayList<String>();
			}

		}
		else if(mode == MY_FOLLOWER_MODE){
			titleTextView.setText(R.string.followers);
		}
		else titleTextView.setText(R.string.following);//mode == MY_FOLLOWING_MODE
		// The back icon takes the same path as the hardware back key, so checkbox mode sets its
		// result either way.
		backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				didPressBackButton();
				return false;
			}
		});

		// Thumbnail size comes from a dimension resource, so the fetcher decodes images at the
		// size the row shows.
		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_smallthumbnail_size);

		SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);

		// Set memory cache to 25% of mem class
		cacheParams.setMemCacheSizePercent(0.25f); 

		// The ImageFetcher takes care of loading images into our ImageView children asynchronously
		mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);

		mImageFetcher.setLoadingImage(R.drawable.anonymous_fishhunter_170x170);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

	}

	/**
	 * Rows without a UserInfo are ignored. A logged-out user gets an alert, and a logged-in user
	 * with a connection goes to launchAccountScreen.
	 */
	private void didClickItem(CatchData catchData) {		

		if( catchData != null && catchData.getUserInfo() != null){		
			if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.followMainRelativeLayout, 50, getResources().getString(R.string.sorry), 
						getResources().getString(R.string.you_must_login_to_use_this_function), FollowActivity.this, TAG);
			}
			else{
				if(checkForValidConnection(true)) launchAccountScreen(catchData.getUserInfo());
			}
		}				
	}


	private void didPressBackButton(){		

		// In checkbox mode the result is the useridx of every unticked user, as strings. If every
		// user is unticked the screen refuses to close and shows an alert. An empty list closes
		// with an empty exclusion list. With no list loaded at all, an
		// empty exclusion list is returned. Other modes set no result.
		if(mode == MY_FOLLOWING_CHECKBOX_MODE){

			if(currentCatchDataList != null ){	
				ArrayList<String> disIncludeFollowerList = new ArrayList<String>();
				for(CatchData catchData: currentCatchDataList){
					UserInfo userInfo = catchData.getUserInfo();	
					if(!userInfo.isCheckBoxOnForPeopleFollowing()){
						// Example: with users 5, 8 and 12 where only 8 is unticked, the result
						// list is ["8"].
						disIncludeFollowerList.add(String.valueOf(userInfo.getUseridx()));
					}
				}

				if(!currentCatchDataList.isEmpty() && disIncludeFollowerList.size() == currentCatchDataList.size()){

					dismissAllFragments();
					alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.followMainRelativeLayout, 50, getResources().getString(R.string.sorry), 
							getResources().getString(R.string.you_must_choose_at_least_one_person_youre_following), FollowActivity.this, TAG);

					return;
				}
				else{
					Intent returnIntent = new Intent();
					setResult(RESULT_OK,returnIntent);		
					returnIntent.putStringArrayListExtra("DISINCLUDED_FOLLOWING_LIST", disIncludeFollowerList);
				}
			}
			else{
				Intent returnIntent = new Intent();
				setResult(RESULT_OK,returnIntent);		
				returnIntent.putStringArrayListExtra("DISINCLUDED_FOLLOWING_LIST", new ArrayList<String>());
			}
		}

		finish();
	}


	/**
	 * Replaces the adapter with a new one over the filtered list. currentCatchDataList itself is
	 * never shortened, so clearing the query or closing the search box can show every user again.
	 */
	private void getSearchResult(String query){

		searchList = searchFollowList(query, currentCatchDataList);	

		followAdapter = new FollowAdapter(getApplicationContext(), searchList);		

		mListView.setAdapter(followAdapter);		
		mListView.invalidate();
	}

	/**
	 * Case-insensitive substring match on screen names, using the default locale. Example: query
	 * "bo" keeps "Bob" and "Jimbo". An empty query keeps every user that has a non-empty screen
	 * name. Users with no UserInfo or no screen name never match, and a null list gives an empty
	 * result.
	 */
	private List<CatchData> searchFollowList(String searchText, List<CatchData> catchDataList) {

		List<CatchData> result = new ArrayList<CatchData>();

		if(catchDataList != null){
			for(CatchData followList:catchDataList){		
				UserInfo userInfo = followList.getUserInfo();
				if(userInfo != null && CommonFunctions.checkForNonEmptyAndNonNullString(userInfo.getUserScreenName())){

					if (userInfo.getUserScreenName().toLowerCase(Locale.getDefault()).contains(searchText.toLowerCase(Locale.getDefault())))
						result.add(followList);
				}
			} 
		}
		return result;
	}


	/**
	 * Starts the followers or following service for otherUserIdx and shows the busy indicator. The
	 * indicator is hidden again in performBroadcastAction when the finish or error broadcast for
	 * the service arrives.
	 */
	private void updateUIFromServerData(boolean refreshHeader) {

		if(mode == MY_FOLLOWER_MODE){

			Intent followIS = new Intent(this,GetDataFromServerServices.GetFollowersForUserIntenceService.class);	
			followIS.putExtra("USER_IDX", String.valueOf(otherUserIdx));
			followIS.putExtra("REFRESH_HEADER", true);
			startService(followIS);	
			busyIndicatorProgressBar.setVisibility(View.VISIBLE);	
		}
		else{
			Intent followIS = new Intent(this,GetDataFromServerServices.GetFollowingForUserIntenceService.class);	
			followIS.putExtra("USER_IDX", String.valueOf(otherUserIdx));
			followIS.putExtra("REFRESH_HEADER", true);
			startService(followIS);	
			busyIndicatorProgressBar.setVisibility(View.VISIBLE);	

		}

	}


	/**
	 * May be called off the UI thread, so the adapter swap is posted with runOnUiThread.
	 * currentCatchDataList is set first so search and back handling see the new list at once.
	 */
	public void updateUI(final List<CatchData> result) {

		currentCatchDataList = result;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {  


				if(mode == MY_FOLLOWING_CHECKBOX_MODE){

					// Carry over checkbox states from the list shown before the refresh
					if(savedCatchDataList != null && !savedCatchDataList.isEmpty()){
						// Users are matched by useridx, so a user who appears in both lists keeps
						// the tick state chosen before the pull. Users new to the list keep
						// whatever state their UserInfo already has.
						for(CatchData catchData: result) {
							UserInfo userInfo = catchData.getUserInfo();
							int useridx = userInfo.getUseridx();
							for(CatchData catchDataS: savedCatchDataList){
								UserInfo userInfoS = catchDataS.getUserInfo();
								int useridxS = userInfoS.getUseridx();
								if(useridx == useridxS){
									userInfo.setCheckBoxOnForFollowing(userInfoS.isCheckBoxOnForPeopleFollowing());
									currentCatchDataList.remove(catchDataS);
									break;
								}
							}
						}
					}

					savedCatchDataList = null;
				}
				followAdapter = new FollowAdapter(getApplicationContext(), currentCatchDataList);

				mListView.setAdapter(followAdapter);

			}
		});

	} 
	
	@Override
	public void onBackPressed() {
		didPressBackButton();
	}


	private void dismissAllFragments(){

		dismissAlertFloatingFragment();
		dismissLoginFloatingFragment();
		dismissNotLoggedInAlertFloatingFragment();
	}

	private void dismissAlertFloatingFragment(){

		if( alertFloatingFragment != null) {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}

	private void dismissLoginFloatingFragment(){

		if( loginFloatingFragment != null) {
			loginFloatingFragment.removeFragment();
			loginFloatingFragment = null;
		}
	}

	private void dismissNotLoggedInAlertFloatingFragment(){

		if( notLoggedInAlertFloatingFragment != null) {
			notLoggedInAlertFloatingFragment.removeFragment();
			notLoggedInAlertFloatingFragment = null;
		}
	}

	/**
	 * Returns whether IOUtils reports connectivity. When offline it also shows the no-connection
	 * alert, but only if displayAlert is true.
	 */
	private boolean checkForValidConnection(boolean displayAlert){

		boolean connectionIsValid = false;

		if(!IOUtils.checkConnectivity(this)){

			if(displayAlert) displayNoConnectionAlert();

		}
		else connectionIsValid = true;

		return connectionIsValid;
	}

	private void displayNoConnectionAlert(){

		// Only the plain alert is replaced here, so an open login or not-logged-in dialog stays on
		// screen.
		dismissAlertFloatingFragment();
		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.followMainRelativeLayout, 50, getResources().getString(R.string.sorry), 
				getResources().getString(R.string.you_need_a_valid_internet_connection), FollowActivity.this, TAG);

	}


	/**
	 * Routes broadcasts by action string. Session errors and load errors hide the busy indicator,
	 * and load errors also end the pull header. Dialog results dismiss or open fragments, and the
	 * two finish actions install the loaded list. Before showing a new alert, the code dismisses
	 * the existing dialogs with dismissAllFragments so that only one floating fragment is shown at
	 * a time.
	 */
	@Override
	public void performBroadcastAction(Context context, Intent intent, String action) {

		// Check to see if Session ID is undefined or invalid  
		if (action.equals("Undefined SessionID") || action.equals("Invalid SessionID")){

			dismissAllFragments();
			alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.followMainRelativeLayout, TAG);	

			intent.getStringExtra("ERROR_ENTITY");
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

		}

		else if (action.equals("ERROR_WITH_STRING")) {
			listViewOnRefreshCompleteOnUiThread();

			String errorEntityName = intent.getStringExtra("ERROR_ENTITY");

			// ERROR_ENTITY names the service that failed, which chooses the followers or the
			// following error text. ERROR_NO_STRING below is handled the same way.
			if(errorEntityName.equals("GetFollowingForUserIntenceService")){
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.followMainRelativeLayout, 50, getResources().getString(R.string.sorry), 
						context.getString(R.string.an_error_occurred_while_trying_to_get_the_users_youre_following), FollowActivity.this, TAG);				

			}
			else if(errorEntityName.equals("GetFollowersForUserIntenceService")){
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.followMainRelativeLayout, 50, getResources().getString(R.string.sorry), 
						context.getString(R.string.an_error_occurred_while_trying_to_get_your_followers), FollowActivity.this, TAG);				

			}
			
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

		}

		else if (action.equals("ERROR_NO_STRING")) {
			listViewOnRefreshCompleteOnUiThread();

			String errorEntityName = intent.getStringExtra("ERROR_ENTITY");

			if(errorEntityName.equals("GetFollowingForUserIntenceService")){
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.followMainRelativeLayout, 50, getResources().getString(R.string.sorry), 
						context.getString(R.string.an_error_occurred_while_trying_to_get_the_users_youre_following), FollowActivity.this, TAG);				

			}
			else if(errorEntityName.equals("GetFollowersForUserIntenceService")){
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.followMainRelativeLayout, 50, getResources().getString(R.string.sorry), 
						context.getString(R.string.an_error_occurred_while_trying_to_get_your_followers), FollowActivity.this, TAG);				

			}
			
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
			
		}

		else if(action.equals("LOGIN_FLOATING_FRAGMENT")){

			// Only login results tagged with this activity's TAG plus the suffix are handled. Both
			// success and dismissal just remove the login fragment.
			if(intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_LOGIN_FLOATING_FRAGMENT")){

				String stringExtra = intent.getStringExtra("RESULT");	

				if(stringExtra.equals("SUCCESS")){	
					dismissLoginFloatingFragment();
				}

				else if(stringExtra.equals("DISMISS_LOGIN_FLOATING_FRAGMENT")){
					dismissLoginFloatingFragment();
				}
			}
		}


		else if(action.equals("ALERT_FRAGMENT_RESULT")){

			// A YES from the not-logged-in dialog opens the login fragment, but only when a
			// connection is available. NO or a dismissal closes every dialog.
			if(intent.getStringExtra("CALLING_ENTITY").equals("DISPLAY_LOGIN_FRAGMENT")){

				String stringExtra = intent.getStringExtra("RESULT");	

				if(stringExtra.equals("YES")){
					if(checkForValidConnection(true)){
						dismissAllFragments();
						loginFloatingFragment = DialogUtils.LoginFragment(R.id.followMainRelativeLayout, 50, this, TAG + "_LOGIN_FLOATING_FRAGMENT");
					}									
				}

				else if(stringExtra.equals("NO") || stringExtra.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
					dismissAllFragments();
				}
			}

			else if(intent.getStringExtra("CALLING_ENTITY").equals(TAG)){

				String stringExtra = intent.getStringExtra("RESULT");	

				if(stringExtra.equals("OK") || stringExtra.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
					dismissAlertFloatingFragment();
				}							
			}
		}


		else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")){

			dismissAllFragments();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.followMainRelativeLayout, 50, getResources().getString(R.string.new_notification), 
					intent.getExtras().getString("message"), FollowActivity.this, TAG); 
		}

		else if (action.equals("DID_FINISH_GET_FOLLOWING_FOR_USER")){

			
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
			
			// A null shared list means the load gave nothing. The pull header is closed here, and
			// the else branch below shows the error alert.
			if(AppInstanceData.catchDataListFollowingForUser == null){
				listViewOnRefreshCompleteOnUiThread();
			}
			if(AppInstanceData.catchDataListFollowingForUser != null){

				List<CatchData> result = AppInstanceData.catchDataListFollowingForUser;

				currentCatchDataList = result;

				if(mode == MY_FOLLOWING_CHECKBOX_MODE){
					// Example: with the caller's list ["12"], the user whose useridx is 12 is
					// unticked. Ids are compared as strings, because the intent extra carries
					// strings.
					if(disIncludeFollowerList != null && !disIncludeFollowerList.isEmpty()){
						
						for(CatchData catchData: currentCatchDataList) {
							UserInfo userInfo = catchData.getUserInfo();
							int useridx =  userInfo.getUseridx();
							for(String userIdxS: disIncludeFollowerList){
								if(userIdxS.equals(""+useridx)){
									userInfo.setCheckBoxOnForFollowing(false);
									break;
								}
							}
						}
						disIncludeFollowerList =null;
					}	
					updateUI(currentCatchDataList);	
					// The service returns REFRESH_HEADER in its broadcast, and only then is the
					// pull header closed here. Other paths close it elsewhere.
					if(intent.getBooleanExtra("REFRESH_HEADER", false)){
						mListView.onRefreshComplete();
					}				
					
				}
				else{
					
					updateUI(result);	
					if(intent.getBooleanExtra("REFRESH_HEADER", false)){
						mListView.onRefreshComplete();
					}	
				}
			}
			else{

				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.followMainRelativeLayout, 50, getResources().getString(R.string.sorry), 
						context.getString(R.string.an_error_occurred_while_trying_to_get_the_users_youre_following), FollowActivity.this, TAG);	
			}



		}

		else if (action.equals("DID_FINISH_GET_FOLLOWER_FOR_USER")){

			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
		
			if(AppInstanceData.catchDataListFollowersForUser == null){
				listViewOnRefreshCompleteOnUiThread();
			}
			if(AppInstanceData.catchDataListFollowersForUser != null){

				List<CatchData> result = AppInstanceData.catchDataListFollowersForUser;

				currentCatchDataList = result;

				// Same checkbox handling as the following branch: the caller's exclusions are
				// applied once before updateUI shows the list.
				if(mode == MY_FOLLOWING_CHECKBOX_MODE){
					
					if(disIncludeFollowerList != null && !disIncludeFollowerList.isEmpty()){
						
						for(CatchData catchData: currentCatchDataList) {
							UserInfo userInfo = catchData.getUserInfo();
							int useridx =  userInfo.getUseridx();
							for(String userIdxS: disIncludeFollowerList){
								if(userIdxS.equals(""+useridx)){
									userInfo.setCheckBoxOnForFollowing(false);
									break;
								}
							}
						}
						disIncludeFollowerList =null;
					}	
					
					updateUI(currentCatchDataList);	
					if(intent.getBooleanExtra("REFRESH_HEADER", false)){
						mListView.onRefreshComplete();
					}				
					
				}
				else{
					
					updateUI(result);		
					if(intent.getBooleanExtra("REFRESH_HEADER", false)){
						mListView.onRefreshComplete();
					}
				}
				
				
			}
			else{

				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.followMainRelativeLayout, 50, getResources().getString(R.string.sorry), 
						context.getString(R.string.an_error_occurred_while_trying_to_get_your_followers), FollowActivity.this, TAG);	
			}	

		}

	}

	/**
	 * Caches a row's views in the row's tag, so a recycled row is rebound without calling
	 * findViewById again.
	 */
	private class ViewHolder {

		public RelativeLayout userIconImageViewRelativelayout;
		public ImageView userIconImageView;
		public ImageView checkBoxImageView;
		public TextView screenNameTextView;
	}	

	/**
	 * The tick state lives on the UserInfo, not the view. didPressBackButton and updateUI read it
	 * from the data, so a state survives row recycling and filtering. The image is set from the
	 * new state after the toggle.
	 */
	public void didPressCheckBox(UserInfo userInfo, ViewHolder holder) {

		userInfo.setCheckBoxOnForFollowing(!userInfo.isCheckBoxOnForPeopleFollowing());
		if(userInfo.isCheckBoxOnForPeopleFollowing()){
			holder.checkBoxImageView.setImageResource(R.drawable.checkmark_checked_28x28);
		}
		else holder.checkBoxImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);	

	}

	/**
	 * Shows one row per CatchData in userList. Each search or refresh creates a new adapter, so
	 * this adapter's list is never changed in place.
	 */
	private class FollowAdapter extends BaseAdapter {
		private AbsListView.LayoutParams mImageViewLayoutParams;
		private List<CatchData> userList;
		private Context mContext;

		public FollowAdapter(Context context, List<CatchData> userList) {

			mContext = context;

			mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			this.userList = userList;
		}	


		@Override
		public int getCount() {
			return userList.size();
		}

		@Override	
		public Object getItem(int position) {			
			return userList.get(position);
		}

		@Override
		public long getItemId(int position) {	
			CatchData catchData  = userList.get(position);		
			// The row id is the CatchData's hashCode.
			return (long) catchData.hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;

			if (convertView == null) {

				convertView = getLayoutInflater().inflate(R.layout.list_item_follow_v2, parent, false);

				holder = new ViewHolder();
				holder.userIconImageViewRelativelayout = (RelativeLayout) convertView.findViewById(R.id.userIconImageViewRelativelayout);
				// Each new row gets its own SonarRecyclingImageView added to the layout's
				// container, rather than one inflated from the row layout.
				holder.userIconImageView = new SonarRecyclingImageView(mContext);
				holder.userIconImageView.setLayoutParams(mImageViewLayoutParams);			
				holder.userIconImageViewRelativelayout.addView(holder.userIconImageView);

				holder.checkBoxImageView = (ImageView) convertView.findViewById(R.id.checkBoxImageView);	
				holder.screenNameTextView = (TextView) convertView.findViewById(R.id.screenNameTextView);

				convertView.setTag(holder);
			} 
			else {
				holder = (ViewHolder) convertView.getTag();
			}		


			CatchData catchData  = userList.get(position);		

			final UserInfo singleUserData = catchData.getUserInfo();	

			// A recycled row may still carry the previous user's click listener and image. Both
			// are reset before binding, so a user without a profile image shows the default
			// picture and opens nothing.
			holder.userIconImageView.setOnClickListener(null);
			holder.userIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.anonymous_fishhunter_170x170));

			if (singleUserData != null) {

				if (CommonFunctions.checkForNonEmptyAndNonNullString(singleUserData.getUserProfileImage())) {													

					// The fetcher loads the big-thumb version of the profile image name, prefixed
					// with the images base URL.
					String bigThumbImageToOpen = CommonFunctions.getBigThumbImageName(singleUserData.getUserProfileImage());		

					final String imageURL1 = directoryUrl + bigThumbImageToOpen;	
					mImageFetcher.loadImage(imageURL1, holder.userIconImageView);

					holder.userIconImageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {	

							String userProfileImage = singleUserData.getUserProfileImage();
							String userScreenName = singleUserData.getUserScreenName();


							if (CommonFunctions.checkForNonEmptyAndNonNullString(userProfileImage)){

								Intent imageActivity = CommonFunctions.getIntentWithNoTransitionAnimation(FollowActivity.this, PictureActivity.class);							
								imageActivity.putExtra("IMAGE_NAME", userProfileImage);
								imageActivity.putExtra("USER_SCREEN_NAME", userScreenName);
								imageActivity.putExtra("USER_IDX", String.valueOf(singleUserData.getUseridx()));

								imageActivity.putExtra("IMAGE_MODE", 0);


								if(CommonFunctions.checkForNonEmptyAndNonNullString(userScreenName))
									imageActivity.putExtra("IMAGE_NOTES", userScreenName);									

								// A tap on the picture needs a login. It then opens
								// PictureActivity if the file is already in the cache, and
								// otherwise only if there is a connection.
								if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
									notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.followMainRelativeLayout, 50, getString(R.string.not_logged_in_message_general), FollowActivity.this);
								}
								else{									

									if(CommonFunctions.checkForFileInCache(userProfileImage, CommonFunctions.getCacheDir(FollowActivity.this))){																
										startActivity(imageActivity);		
									}

									else if(checkForValidConnection(true)){										
										startActivity(imageActivity);	
									}
								}	

							}						
						} 
					});		

				}

				holder.screenNameTextView.setText(singleUserData.getUserScreenName());

				// The visibility is set in both branches because a recycled row may come from a
				// different mode's state.
				if(mAddCheckBox){
					holder.checkBoxImageView.setVisibility(View.VISIBLE);
					if(singleUserData.isCheckBoxOnForPeopleFollowing()){
						holder.checkBoxImageView.setImageResource(R.drawable.checkmark_checked_28x28);
					}
					else holder.checkBoxImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
					holder.checkBoxImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
						
						@Override
						public boolean onSuccessfulClick() {
							didPressCheckBox(singleUserData, holder);
							
							return false;
						}
					});
				}
				else holder.checkBoxImageView.setVisibility(View.GONE);
			}

			return convertView;
		}

	}	



	/**
	 * Tapping your own row while logged in opens AccountActivity. Any other user opens
	 * UserProfileActivity with that UserInfo passed as an extra.
	 */
	private void launchAccountScreen(UserInfo userInfo) {

		if(AppInstanceData.myAppData.getIsUserLoggedIn() && AppInstanceData.myUserInfo.getUseridx() == userInfo.getUseridx()){
			Intent accountScreen = new Intent(this, AccountActivity.class);
			startActivity(accountScreen);
		}
		else{
			Intent userProfileScreen = CommonFunctions.getIntentWithNoTransitionAnimation(this, UserProfileActivity.class);
			userProfileScreen.putExtra("USER_INFO_OBJECT", userInfo);
			startActivity(userProfileScreen);
		}
	}


	@Override
	public boolean onClose() {
		if(debuglog) Log.d(TAG, "onClose");		
		if(currentCatchDataList != null && currentCatchDataList.size() > 0){
			followAdapter = new FollowAdapter(getApplicationContext(), currentCatchDataList);

			mListView.setAdapter(followAdapter);		
			mListView.invalidate();
		}
		return true;
	}


	@Override
	public boolean onQueryTextChange(String newText) {
		if(debuglog) Log.d(TAG, "onQueryTextChange");
		getSearchResult(newText);	
		return true;
	}


	// onQueryTextSubmit is called when a Querying Action is submitted(clicking graphic on screen keyboard.) 
	@Override
	public boolean onQueryTextSubmit(String query) {
		if(debuglog) Log.d(TAG, "onQueryTextSubmit");
		getSearchResult(query);
		dismissKeyboard();

		return true;
	}


	/**
	 * Public holder fields for the views of an expandable user result row.
	 */
	public class UserResultHolder {

		public ViewGroup rootLayout;	
		public RelativeLayout checkBoxRelativeLayout;
		public RelativeLayout nameRelativeLayout;
		public LinearLayout pinsPanelLinearLayout;
		public LinearLayout catchesPanelLinearLayout;
		public TextView numPrivateCatchTextView;
		public TextView numPublicCatchTextView;
		public TextView numPublicPinTextView;
		public TextView numPrivatePinTextView;
		public TextView locationNameTextView;
		public LinearLayout userIconImageViewLinearlayout;
		public RelativeLayout userIconImageViewRelativelayout;
		public ImageView userIconImageView;
		public ProgressBar userIconImageViewProgressBar;
		public ImageView checkBoxImageView;
		public TextView screenNameTextView;
		public ImageView arrowImageView;
		public ViewGroup arrowImageViewContainerLayout;
		public ViewGroup expandingLayout;
	}


}
