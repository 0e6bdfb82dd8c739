/*
 * Shows a pull-to-refresh list of fishing catches in one of four modes (all catches, my catches,
 * sorted catches, contest) and sends taps on rows to detail, map, image, contest and account
 * screens. A tab tap or a pull sets currentMode and AppInstanceData.catchesMode, starts a download
 * service and raises a static busy flag. Results and errors come back as action strings through
 * performBroadcastAction, which calls the matching updateListViewFor method to build a new adapter
 * over that mode's static list. catchDataList holds the catch list shown last, and result
 * handling, deletion and pending-update refreshes edit it in place before notifying the adapter.
 * Thumbnails load through a SonarImageFetcher that is rebuilt on each list update.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.customViews.ThumbGalleryLayout;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.CatchSortInfo;
import com.velnevel.fishhunter.data.ContestData;
import com.velnevel.fishhunter.data.CustomPromoData;
import com.velnevel.fishhunter.data.PinCatchInfo;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.NewDynamicMenuBarActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.ImageDownloaderRubin;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.velnevel.fishhunter.v2.features.login.view.LoginActivity;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CatchesActivity extends NewDynamicMenuBarActivity {
	/**
	 * Besides logging, TAG is passed as the calling entity of this screen's OK alerts, and
	 * performBroadcastAction compares CALLING_ENTITY with it to recognise results of those alerts.
	 */
	private final String TAG = this.getClass().getSimpleName();

	//CATCHES SCREEN START INTEGER ID VALUES
	public final static int ALL_CATCH_MODE = 1000;
	/**
	 * Mode ids are compared in every switch on currentMode and saved in
	 * AppInstanceData.catchesMode, so a later onResume can reopen the mode last used.
	 */
	public final static int MY_CATCH_MODE = 1001;
	public final static int CONTEST_MODE = 1002;
	public final static int SORTED_CATCH_MODE = 1003;
	/**
	 * Starts as ALL_CATCH_MODE but onResume overwrites it with the saved mode before any list is
	 * loaded.
	 */
	private int currentMode = ALL_CATCH_MODE;
	//CATCHES SCREEN END INTEGER ID VALUES

	private LinearLayout allCatchesLinearLayout;
	private LinearLayout myCatchesLinearLayout;
	private LinearLayout contestLinearLayout;
	private LinearLayout sortCatchesLinearLayout;
	private LinearLayout contestDetailHeaderLinearLayout;

	private TextView headeTitleTextview;
	private TextView allCatchesTextView;
	private TextView myCatchesTextView;
	private TextView contestTextView;
	private TextView sortCatchesTextView;
	/**
	 * One list view serves all four modes; each mode swaps in its own adapter, and setting a null
	 * adapter clears the screen while a download runs.
	 */
	private PullToRefreshListView catchesListView;
	private ProgressBar busyIndicatorProgressBar;

	/**
	 * True while a pull-to-refresh has started a download whose header must stay until data or an
	 * error arrives; completeRefreshOnMatchingCallerAndIfNeeded and onStop close the header and
	 * clear it.
	 */
	private boolean refreshHeaderView = false;
	/**
	 * Set when the sort screen is cancelled; the next onResume reads it, clears it and skips its
	 * reload once.
	 */
	private boolean doNotReloadLists;

	//ALL_CATCH LIST VARIABLES START
	public static boolean isBusyGettingAllCatchesCatchesActivity = false;
	/**
	 * Each busy flag is raised when its download service is started. While it is set, this screen
	 * does not start another download of that list: a tap shows an "already downloading" toast and
	 * a resume skips the reload. The flags are static, so they carry over to a new instance.
	 */
	public static boolean isBusyGettingMyCatchesCatchesActivity = false;
	public static boolean isBusyGettingSortedCatchesCatchesActivity = false;
	/**
	 * The static lists outlive an instance, but onCreate replaces each with an empty list, and the
	 * updateListViewFor methods replace null with an empty list before use.
	 */
	public static ArrayList<CatchData> allCatchesArray;
	private CatchesAdapter allCatchesAdapter;
	private SonarImageFetcher mImageFetcher;
	private int mImageThumbSize;
	/**
	 * Page counters are sent as the PAGE_NUMBER string extra. A fresh all-catches request and a
	 * pull or a sort result in sorted mode reset them to 1; the more-results row is offered only
	 * while the counter is above 1.
	 */
	public static int nextPageForAllCatches = 1;
	public static int nextPageForSortedCatches = 1;
	//ALL_CATCH LIST VARIABLES END

	//MY_CATCH LIST VARIABLES START
	public static ArrayList<CatchData> myCatchesArray;
	private CatchesAdapter myCatchesAdapter;
	/**
	 * Set by an UPDATED_CATCH result for the catch whose pk is in updatedPkMyCatches. While set,
	 * tapping that catch shows an alert instead of opening it; a finished my-catches reload or a
	 * finished upload refreshes the catch from the database and clears the flag.
	 */
	private boolean isWaitingToUpdatePkMyCatches;
	private int updatedPkMyCatches;
	//MY_CATCH LIST VARIABLES END

	//MY_SORTED_CATCHES LIST VARIABLES START
	public static ArrayList<CatchData> sortedCatchesArray;
	private CatchesAdapter sortedCatchesAdapter;
	//MY_SORTED_CATCHES LIST VARIABLES END

	//CONTEST MODE VARIABLES START
	private ArrayList<CatchData> catchDataList;
	private ContestAdapter contestAdapter;
	/**
	 * Read once in onCreate; chooses the large row layouts, the separate image frames instead of
	 * the thumb gallery, the profile panel, and the contest header in every orientation.
	 */
	private boolean isDeviceTablet;
	public static ArrayList<ContestData> contestDataArray;
	/**
	 * Prefix joined with image names when thumbnails are fetched: IMAGES_URL for catch lists,
	 * CONTEST_FULL_UPLOAD_DIR for contests. It must be set before the adapter binds rows.
	 */
	private String directoryUrl;
	public static boolean isBusyGettingContestCatchesActivity = false;
	//CONTEST MODE VARIABLES END

	private CatchData selectedCatchData;//catch opened in PinCatchDetailsActivity, replaced in the list when its updated data comes back

	//ALERT VARIABLES START
	private static AlertFloatingFragment alertFloatingFragment;
	/**
	 * Each alert kind keeps one static reference. The dismiss methods remove the fragment and null
	 * the reference, so a repeated dismiss does nothing, and most code dismisses before it shows a
	 * new alert so that only one is on screen.
	 */
	private static AlertFloatingFragment notLoggedInAlertFloatingFragment; 
	//ALERT VARIABLES END

	//INTENT DATA CONSTANTS START
	private static final String IMAGE_CACHE_DIR = "thumbs";
	/**
	 * Request code for SortByActivity; onActivityResult tells it apart from
	 * CATCH_DETAILS_REQUEST_CODE to decide between reloading the sorted list and updating a single
	 * catch.
	 */
	public final int REQUEST_CODE_SORTED_CATCH = 2000;
	//INTENT DATA CONSTANTS END

	//CUSTOM PROMO AD VARIABLES START
	public static ArrayList<CustomPromoData> customPromoDataArray;
	//CUSTOM PROMO AD VARIABLES END

	private boolean isOnCreateCalled = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catches);
		// All four static lists are replaced with empty ones, so the first onResume finds the
		// saved mode's list empty and getDataForTheCurrentMode downloads it afresh instead of
		// showing rows left by an earlier instance.
		allCatchesArray = new ArrayList<CatchData>();
		myCatchesArray = new ArrayList<CatchData>();
		sortedCatchesArray = new ArrayList<CatchData>();
		contestDataArray = new ArrayList<ContestData>();
		// Besides finding the views, this creates mImageFetcher through setupImageManager, which
		// onResume and onDestroy both use, so it has to run here before either of them.
		createControlReferences();
		// Tells the first onResume to restore the tab highlight and load the empty lists' tab.
		isOnCreateCalled = true;
		isDeviceTablet = NewCommonFunctions.checkIfDeviceIsTablet(getApplicationContext());//large list layouts are used on tablets
	}

	@Override
	protected void onDestroy() {
		// Closes the cache of whichever fetcher mImageFetcher holds at this point, since each list
		// update creates a new one.
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// Close the cache
		mImageFetcher.closeCache();
	}

	@Override
	public void onStart() {
		super.onStart();
		NewCommonFunctions.sendGoogleAnalyticsData(this, "Catches Screen");
	}

	@Override
	protected void onResume() {
		super.onResume();

		//when we return to this activity check if our stored anonymous image is set
		NewCommonFunctions.loadAnonymousFishhunterImage(this);
		//and check our no catch image
		NewCommonFunctions.loadNoCatchImage(this);

		// Pending catch, pin, rate, like and share uploads and update requests are started only
		// for a logged-in user, on every resume.
		if(AppInstanceData.myAppData.getIsUserLoggedIn()) {
			//request pending uploads and updates for a logged in user
			MasterUploaderServices.requestCatchUpload(getApplicationContext());
			MasterUploaderServices.requestPinUpload(getApplicationContext());
			MasterUploaderServices.requestRateUpload(getApplicationContext());
			MasterUploaderServices.requestLikeUpload(getApplicationContext());
			MasterUploaderServices.getMyUpdates(getApplicationContext());
			// upload/get shares
			MasterUploaderServices.requestShareUpload(getApplicationContext());
			MasterUploaderServices.requestShareGet(getApplicationContext());
		}

		// Undoes the setExitTasksEarly(true) set in onPause so that image loads can run again.
		mImageFetcher.setExitTasksEarly(false);
		// Reading the saved mode here lets a mode chosen on an earlier instance, or by another
		// screen that writes AppInstanceData.catchesMode, decide what this screen shows.
		currentMode = AppInstanceData.catchesMode;
		//the AppInstanceData.catchesMode variable will always remember the last Catch Mode used

		if(this.isOnCreateCalled) {
			//will only be true when onResume is called right after onCreate
			//currentMode is set to the last used mode

			TextView textViewToSetHighlighted = null;
			// On the first resume after onCreate, the saved tab is highlighted and its list,
			// emptied in onCreate, is loaded.
			switch(currentMode) {
			case ALL_CATCH_MODE:
				textViewToSetHighlighted = allCatchesTextView;
				break;
			case MY_CATCH_MODE:
				textViewToSetHighlighted = myCatchesTextView;
				break;
			case CONTEST_MODE:
				textViewToSetHighlighted = contestTextView;
				break;
			case SORTED_CATCH_MODE:
				textViewToSetHighlighted = sortCatchesTextView;
				break;
			}

			// Stays null if the saved mode matches none of the four ids; then no tab is
			// highlighted, and getDataForTheCurrentMode loads nothing either.
			if(textViewToSetHighlighted != null)
				textViewToSetHighlighted.setTextColor(getResources().getColor(R.color.fishhunter_yellow));

			getDataForTheCurrentMode();
			this.isOnCreateCalled = false;//reset for next use
		} else {
			// Android delivers onActivityResult just before onResume, so a cancelled sort screen
			// sets this flag in time for this check, and the lists stay as they were.
			if(doNotReloadLists) {
				doNotReloadLists = false;
				return;//don't reload lists every time
			} 

			switch(currentMode) {
			case ALL_CATCH_MODE:
				// Each reload is skipped while that list's download is running; the broadcast that
				// ends the download rebuilds the list instead.
				if(!isBusyGettingAllCatchesCatchesActivity)
					updateListViewForAllCatches();
				break;
			case MY_CATCH_MODE:
				if(!isBusyGettingMyCatchesCatchesActivity)
					updateListViewForMyCatches();
				break;
			// didPressContest ignores its argument and opens CatchesV2Activity, so contest mode
			// does not reload in place here.
			case CONTEST_MODE:
				if(!isBusyGettingContestCatchesActivity)
					didPressContest(false);
				//falls through, the sorted list is refreshed as well
			case SORTED_CATCH_MODE:
				updateListViewForSortedCatches();
				break;
			}
		}
	}

	/**
	 * Closes any refresh header and hides the spinner, then for the current mode either starts a
	 * download when its list is null or empty or just rebuilds the adapter over the data it has.
	 * For example, in MY_CATCH_MODE with three cached catches, only updateListViewForMyCatches
	 * runs and no network is used.
	 */
	private void getDataForTheCurrentMode() {
		catchesListView.onRefreshComplete();
		refreshHeaderView = false;
		busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

		switch(currentMode) {
		case ALL_CATCH_MODE:
			if(allCatchesArray == null || allCatchesArray.size() <= 0)
				didPressAllCatches(false);
			else
				updateListViewForAllCatches();
			break;
		case MY_CATCH_MODE:
			if(myCatchesArray == null || myCatchesArray.size() <= 0)
				didPressMyCatches(false);
			else
				updateListViewForMyCatches();
			break;
		case CONTEST_MODE:
			if(contestDataArray == null || contestDataArray.size() <= 0)
				didPressContest(false);
			else
				updateListViewForContest();
			break;
		case SORTED_CATCH_MODE:
			if(sortedCatchesArray == null || sortedCatchesArray.size() <= 0)
				getSortedCatchesList(false, nextPageForSortedCatches);
			else
				updateListViewForSortedCatches();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Acts only in contest mode, because disablePreviousModeSetups hides the header when
		// contest mode is left. The header shows on tablets in any orientation and on phones only
		// in portrait.
		if(currentMode == CONTEST_MODE) {
			if(isDeviceTablet || getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				contestDetailHeaderLinearLayout.setVisibility(View.VISIBLE);
			else
				contestDetailHeaderLinearLayout.setVisibility(View.GONE);//device is not a tablet and is not portrait
		}
	}

	//*************************************************************************************************
	//  				CREATE CONTROL REFERENCES AND ACTIONS METHOD START
	//*************************************************************************************************
	private void createControlReferences() {
		// Finds every view, wires the tab and pull listeners, and ends by building the image
		// fetcher, which the list updates need before they bind rows.
		allCatchesLinearLayout = (LinearLayout)findViewById(R.id.allCatchesLinearLayout);
		myCatchesLinearLayout = (LinearLayout)findViewById(R.id.myCatchesLinearLayout);
		contestLinearLayout = (LinearLayout)findViewById(R.id.contestLinearLayout);
		sortCatchesLinearLayout = (LinearLayout)findViewById(R.id.sortCatchesLinearLayout);
		contestDetailHeaderLinearLayout = (LinearLayout)findViewById(R.id.contestDetailHeaderLinearLayout);

		headeTitleTextview = (TextView)findViewById(R.id.headerTitleTextView);
		allCatchesTextView = (TextView)findViewById(R.id.allCatchesTextView);
		myCatchesTextView = (TextView)findViewById(R.id.myCatchesTextView);
		contestTextView = (TextView)findViewById(R.id.contestTextView);
		sortCatchesTextView = (TextView)findViewById(R.id.sortCatchesTextView);

		catchesListView = (PullToRefreshListView)findViewById(R.id.catchesListView);
		// A completed pull reloads the current mode from its first page; the sorted mode resets
		// its page counter to 1 before asking, and the all-catches reset happens inside
		// didPressAllCatches.
		catchesListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				switch(currentMode) {
				case ALL_CATCH_MODE:
					didPressAllCatches(true);
					break;
				case MY_CATCH_MODE:
					didPressMyCatches(true);
					break;
				case CONTEST_MODE:
					didPressContest(true);
					break;
				case SORTED_CATCH_MODE:
					nextPageForSortedCatches = 1;
					getSortedCatchesList(true, nextPageForSortedCatches);
					break;
				}
			}
		});//END listView.setOnRefreshListener

		// Reacts when the pull state becomes REFRESHING. If this listener and onRefresh both react
		// to one pull, the first call raises the busy flag; the second then either skips the call
		// here or shows the "already downloading" toast in the didPress method, so no second
		// download starts.
		catchesListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
				if(state.equals(PullToRefreshBase.State.REFRESHING)){
					switch(currentMode) {
					case ALL_CATCH_MODE:
						if(!isBusyGettingAllCatchesCatchesActivity)
							didPressAllCatches(true);
						break;
					case MY_CATCH_MODE:
						if(!isBusyGettingMyCatchesCatchesActivity)
							didPressMyCatches(true);
						break;
					case CONTEST_MODE:
						if(!isBusyGettingContestCatchesActivity)
							didPressContest(true);
						break;
					case SORTED_CATCH_MODE:
						if(!isBusyGettingSortedCatchesCatchesActivity) {
							nextPageForSortedCatches = 1;
							getSortedCatchesList(true, nextPageForSortedCatches);
						}
						break;
					}
				}
			}
		});

		busyIndicatorProgressBar = (ProgressBar)findViewById(R.id.busyIndicatorProgressBar);

		headeTitleTextview.setText(R.string.catches);
		// The contest header starts hidden; onConfigurationChanged is the only code here that
		// shows it again.
		contestDetailHeaderLinearLayout.setVisibility(View.GONE);
		allCatchesLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didPressAllCatches(false);
			}
		});

		myCatchesLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didPressMyCatches(false);
			}
		});

		contestLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didPressContest(false);
			}
		});

		sortCatchesLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didPressSortCatches();
			}
		});

		// Catch lists use image_bigthumbnail_size; updateListViewForContest rebuilds the fetcher
		// with image_hugethumbnail_size.
		setupImageManager(R.dimen.image_bigthumbnail_size);
	}
	//*************************************************************************************************
	//  				CREATE CONTROL REFERENCES AND ACTIONS METHOD END
	//*************************************************************************************************

	//*************************************************************************************************
	//                           IMAGE MANAGER SETUP METHOD START
	//*************************************************************************************************
	private void setupImageManager(int thumbImageSizeInPixelResource) {
		// Each call resolves the dimension to pixels and creates new cache parameters and a new
		// SonarImageFetcher, replacing the previous mImageFetcher. The list updates call it again
		// each time they build an adapter.
		mImageThumbSize = getResources().getDimensionPixelSize(thumbImageSizeInPixelResource);
		SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);

		// Set memory cache to 25% of app memory
		cacheParams.setMemCacheSizePercent(0.25f); 

		// The ImageFetcher takes care of loading images into our ImageView children asynchronously
		mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);

		//no placeholder image while loading
		mImageFetcher.setLoadingImage(null);

		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);//Pass the ImageCacheParams to the ImageFetcher as we set up the cache
	}
	//*************************************************************************************************
	//                           IMAGE MANAGER SETUP METHOD END
	//*************************************************************************************************

	@Override
	public void onPause() {
		// The fetcher is told to stop work early and its cache is flushed; onResume turns early
		// exit off again. Alerts are also removed, so any alert shown before leaving is gone on
		// return.
		super.onPause();
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		dismissAllFragments();
	}

	/**
	 * Request code CATCH_DETAILS_REQUEST_CODE (1500) comes from PinCatchDetailsActivity or
	 * EnteredContestsActivity. Only one of NEW_CATCH_DATA, DELETE_CATCH and UPDATED_CATCH is
	 * handled, checked in that order.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK and RESULT_CANCELED are handled. OK from the sort screen reloads page 1
		// of the sorted list; cancel from it only marks the next resume to skip its reload.
		if(resultCode == RESULT_OK) {
			if(requestCode == REQUEST_CODE_SORTED_CATCH) {
				//This will be from the SortByActivity
				nextPageForSortedCatches = 1; //reset the nextPageForSortedCatches to one in all cases
				getSortedCatchesList(false, nextPageForSortedCatches);
			} else if(requestCode == Constants.CATCH_DETAILS_REQUEST_CODE) {
				//This will be from the PinCatchDetailsActivity
				if(data.hasExtra("NEW_CATCH_DATA")) {
					// The updated catch can carry its location separately as a parceled LatLng,
					// which then replaces the catch's own location before the catch goes into the
					// list.
					CatchData catchDataUpdated = (CatchData) data.getSerializableExtra("NEW_CATCH_DATA");
					if(data.hasExtra("LAT_LNG_PARCELED")) {
						LatLng updatedLatLng = (LatLng) data.getParcelableExtra("LAT_LNG_PARCELED");
						catchDataUpdated.setCatchLocation(updatedLatLng);
					}

					if(selectedCatchData != null) {
						//update information in currentList and currentAdapter
						int catchDataCount = this.catchDataList.size();
						int i = 0;
						while(i < catchDataCount && this.selectedCatchData != this.catchDataList.get(i)) {
							i++;
						}

						if(i < catchDataCount)
							this.catchDataList.set(i, catchDataUpdated);

						// Contest mode has no CatchesAdapter in this switch, so nothing is
						// notified there.
						CatchesAdapter catchesAdapter = null;
						switch (currentMode) {
						case ALL_CATCH_MODE:
							catchesAdapter = allCatchesAdapter;
							break;
						case MY_CATCH_MODE:
							catchesAdapter = myCatchesAdapter;
							break;
						case SORTED_CATCH_MODE:
							catchesAdapter = sortedCatchesAdapter;
							break;
						}

						if(catchesAdapter != null)
							catchesAdapter.notifyDataSetChanged();
					}
				} else if(data.hasExtra("DELETE_CATCH")) {
					Log.d(TAG, "DELETE_CATCH");
					// pk 0 is the default when the extra cannot be read as an int, and
					// deleteCatchAndUpdateScreen does nothing unless the pk is above 0.
					if(data.hasExtra("PK_MY_CATCHES")) {
						Log.d(TAG,"PK_MY_CATCHES " + data.getIntExtra("PK_MY_CATCHES", 0));
						deleteCatchAndUpdateScreen(data.getIntExtra("PK_MY_CATCHES", 0));
					}
				} else if(data.hasExtra("UPDATED_CATCH")) {
					Log.d(TAG,"UPDATED_CATCH");
					if(data.hasExtra("PK_MY_CATCHES")) {
						// The pk is remembered and marked as waiting before the first refresh
						// attempt, so that later broadcasts can retry the refresh if the database
						// copy is not ready yet.
						updatedPkMyCatches = data.getIntExtra("PK_MY_CATCHES", 0);
						isWaitingToUpdatePkMyCatches = true;
						updateCatchForPkMyCatches(updatedPkMyCatches);
						Log.d(TAG,"UPDATE CATCH SET TO PK_MY_CATCH: " + updatedPkMyCatches);
					}

					dismissAlertFloatingFragment();

					String titleString = getResources().getString(R.string.success);
					String message = getResources().getString(R.string.your_catch_was_successfully_updated);
					alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 
							50, titleString, message, this, TAG);
				}
			}
		} else if(resultCode == RESULT_CANCELED) {
			if(requestCode == REQUEST_CODE_SORTED_CATCH) {
				doNotReloadLists = true;//user pressed the back button and probably has no intention of changing list
			}
		}
	}

	/**
	 * Reads the database copy once, then replaces the first list entry with the same pk and
	 * notifies myCatchesAdapter only. If catchDataList is null, the database returns null or no
	 * entry matches, the list is unchanged.
	 */
	private void updateCatchForPkMyCatches(int pkMyCatches) {
		//replaces the catch with the given pkMyCatches by its current database version and refreshes the adapter

		if(catchDataList != null) {
			CatchData changeCatchData = AppInstanceData.myFhDbHelper.getCatchForPkMyCatches(pkMyCatches);
			//loop through the catchDataList and find the right catch with the right pkMyCatches
			for(int i = 0; i < catchDataList.size(); i++) {
				if(changeCatchData != null && catchDataList.get(i).getPkMyCatches() == pkMyCatches) {
					catchDataList.set(i, changeCatchData);
					if(myCatchesAdapter != null)
						myCatchesAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * Scans the current list from the start and returns the first entry with this pk, or null. The
	 * exact-class test means entries whose class is a subclass of CatchData are skipped.
	 */
	private CatchData findCatchFromPkMyCatches(int pkMyCatches) {
		if(catchDataList.size() > 0) {
			for(int i = 0; i < catchDataList.size(); i++) {
				Object o = catchDataList.get(i);
				if(o.getClass().equals(CatchData.class)) {
					CatchData testCatch = (CatchData)o;
					if(testCatch.getPkMyCatches() == pkMyCatches)
						return testCatch;
				}
			}
		}
		return null;
	}

	private void deleteCatchAndUpdateScreen(int pkMyCatches) {
		// Non-positive keys are ignored completely: nothing is removed, rebuilt or shown.
		if(pkMyCatches > 0) {
			CatchData catchDataToRemove = findCatchFromPkMyCatches(pkMyCatches);
			if(catchDataToRemove != null) {
				// The catch leaves the in-memory list before the database delete, so its row is
				// gone even if that delete fails; a failure is only logged, and a success requests
				// a catch upload.
				catchDataList.remove(catchDataToRemove);

				boolean catchDeleted = AppInstanceData.myFhDbHelper.deleteCatchFromDatabase(catchDataToRemove, 3);

				if(!catchDeleted) {
					Log.e(TAG, "ERROR in deleteCatchAndUpdateScreen for deleteCatchFromDatabase");
				} else
					MasterUploaderServices.requestCatchUpload(getApplicationContext());
			}

			//*** UPDATE MY CATCHES LIST START ***
			directoryUrl = Constants.IMAGES_URL;
			setupImageManager(R.dimen.image_bigthumbnail_size);

			if(isDeviceTablet)
				myCatchesAdapter = new CatchesAdapter(this, R.layout.list_item_catches_large, catchDataList);
			else
				myCatchesAdapter = new CatchesAdapter(this, R.layout.list_item_catches, catchDataList);
			catchesListView.setAdapter(myCatchesAdapter);
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
			completeRefreshOnMatchingCallerAndIfNeeded(MY_CATCH_MODE);
			//*** UPDATE MY CATCHES LIST END ***

			//*** SHOW MESSAGE ALERT START ***
			dismissAlertFloatingFragment();

			String titleString = getResources().getString(R.string.success);
			String message = getResources().getString(R.string.you_have_successfully_deleted_your_catch);
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.dynamic_menu_bar_root_relativelayout, 
					50, titleString, message, this, TAG);
			//*** SHOW MESSAGE ALERT END ***
		}
	}

	/**
	 * Returns false when IOUtils reports no connectivity and, if asked, replaces any open alert
	 * with the no-connection alert; callers passing false, as the sorted path does, decide the
	 * fallback themselves.
	 */
	private boolean checkForValidConnection(boolean isToShowAlertIfNoConnection) {
		boolean isValidConnection = true;

		if(IOUtils.checkConnectivity(this) != true) {
			//if we failed connection
			isValidConnection = false;
			if(isToShowAlertIfNoConnection)
				displayNoConnectionAlert();
		}

		return isValidConnection;
	}//END private boolean checkForValidConnection()

	private void getSortedCatchesList(boolean isPullRefresh, int pageNumberToDownload) {
		// Passing false completes any showing refresh header at once, even for a pull;
		// refreshHeaderView is set again further down only when a download is started.
		disablePreviousModeSetups(currentMode, false);

		sortCatchesTextView.setTextColor(getResources().getColor(R.color.fishhunter_yellow));
		// The mode switches to sorted before the login check, so a user who is not logged in is
		// left in sorted mode with its tab highlighted and only the login prompt shown.
		currentMode = SORTED_CATCH_MODE;
		AppInstanceData.catchesMode = SORTED_CATCH_MODE;

		dismissAllFragments();

		if(!AppInstanceData.myAppData.getIsUserLoggedIn()) {
			if(isPullRefresh)
				catchesListView.onRefreshComplete();
			
			notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(
					R.id.catchesActivityMainRelativeLayout, 
					50, 
					getString(R.string.not_logged_in_message_general), 
					this);
			return;
		}

		CatchSortInfo catchSortInfo = NewCommonFunctions.getCatchSortSettings(this);
		// When peopleType is 2 the sorted view is built from the user's own catches filtered
		// locally. Offline, the local query runs at once. Online, my catches are downloaded first,
		// and the DID_FINISH_GETTING_CATCHES_FOR_MY_CATCHES broadcast in sorted mode runs the
		// local query afterwards.
		if(catchSortInfo.peopleType == 2) {
			Log.d(TAG,"catchSortInfo.peopleType == 2 ");
			if(!checkForValidConnection(false)) {
				//if there is no internet connection, just do a local db query for my catches
				getMySortedCatchesAndUpdateScreen();
			} else {
				//else if there is an internet connection, download my catches in the background first
				Intent getMyCatchList = new Intent(this, GetDataFromServerServices.GetMyCatchListIntentService.class);
				getMyCatchList.putExtra("MinCatchIDX", "0");
				this.startService(getMyCatchList);

				busyIndicatorProgressBar.setVisibility(View.VISIBLE);
				refreshHeaderView = isPullRefresh;
				// The my-catches busy flag is raised here, not the sorted one, because the
				// my-catches service is the one started.
				isBusyGettingMyCatchesCatchesActivity = true;
			}
		} else {
			//the sorted catches are downloaded from the server, which requires an internet connection
			if(checkForValidConnection(true)) {
				// Any other peopleType downloads the requested page from the server, guarded by
				// the sorted busy flag; without a connection the no-connection alert is shown and
				// only a pull header is closed.
				if(!isBusyGettingSortedCatchesCatchesActivity) {
					//initiate a background thread to download the sorted catches
					Intent getSortedCatchesIntent = new Intent(this, GetDataFromServerServices.GetSortedCatchesIntentService.class);
					getSortedCatchesIntent.putExtra("PAGE_NUMBER", String.valueOf(pageNumberToDownload));
					this.startService(getSortedCatchesIntent);

					busyIndicatorProgressBar.setVisibility(View.VISIBLE);
					isBusyGettingSortedCatchesCatchesActivity = true;
					refreshHeaderView = isPullRefresh;
				} else {
					NewCommonFunctions.cancelToastIfExists();
					String message = getResources().getString(R.string.already_downloading_sorted_catches_list);
					NewCommonFunctions.showCenterToast(this, message, Toast.LENGTH_LONG);

					if(isPullRefresh)
						catchesListView.onRefreshComplete();
				}
			} else {
				if(isPullRefresh)
					catchesListView.onRefreshComplete();
			}
		}
	}//END private void getSortedCatchesList(boolean isPullRefresh, int pageNumberToDownload)

	/**
	 * The header is closed only when the finished work belongs to the mode now shown and a pull
	 * started it. Example: a pull in MY_CATCH_MODE, then the user taps All Catches before the data
	 * arrives; the later call with MY_CATCH_MODE no longer matches currentMode and leaves the
	 * header alone.
	 */
	private void completeRefreshOnMatchingCallerAndIfNeeded(int callerOrigin) {
		//we need to check if the modes match and a pull down refresh was done
		if(callerOrigin == currentMode && refreshHeaderView == true) {
			catchesListView.onRefreshComplete();
			refreshHeaderView = false;
		}
	}

	/**
	 * Takes the mode being left, so callers must call it before reassigning currentMode. For a
	 * pull, the header and refreshHeaderView are kept so the coming download can close them.
	 */
	private void disablePreviousModeSetups(int previousMode, boolean isPullRefresh) {
		busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
		if(!isPullRefresh) {
			refreshHeaderView = false;//reset the refreshHeader flag
			catchesListView.onRefreshComplete();//we want to ensure the refresh header view has been removed if it is being displayed
		}

		switch(previousMode) {
		case ALL_CATCH_MODE:
			allCatchesTextView.setTextColor(getResources().getColor(R.color.white));
			break;
		case MY_CATCH_MODE:
			myCatchesTextView.setTextColor(getResources().getColor(R.color.white));
			break;
		case CONTEST_MODE:
			contestTextView.setTextColor(getResources().getColor(R.color.white));
			contestDetailHeaderLinearLayout.setVisibility(View.GONE);
			break;
		case SORTED_CATCH_MODE:
			sortCatchesTextView.setTextColor(getResources().getColor(R.color.white));
			break;
		default:

			break;
		}
	}

	/**
	 * Used both for the first page and by the more-results row; it changes neither the page
	 * counter nor the adapter, so the list updates when the news-feed broadcast arrives.
	 */
	private void getAllCatchesFromServer(int pageNumberToRequest) {
		//initiate a background thread that will download all catches
		Intent getCatchesIntent = new Intent(this, GetDataFromServerServices.GetCatchListIntentService.class);
		getCatchesIntent.putExtra("PAGE_NUMBER", String.valueOf(pageNumberToRequest));
		this.startService(getCatchesIntent);
		busyIndicatorProgressBar.setVisibility(View.VISIBLE);
		isBusyGettingAllCatchesCatchesActivity = true;
	}

	/**
	 * Without a connection it does nothing but close a pull header. Otherwise the adapter is
	 * cleared so old rows vanish during the download, and disablePreviousModeSetups runs before
	 * currentMode changes so it whitens the tab being left.
	 */
	private void didPressAllCatches(boolean isPullRefresh) {
		dismissAllFragments();

		//only do the downloading work if we have a valid internet connection
		if(checkForValidConnection(true)) {
			if(!isBusyGettingAllCatchesCatchesActivity) {
				catchesListView.setAdapter(null);
				disablePreviousModeSetups(currentMode, isPullRefresh);
				allCatchesTextView.setTextColor(getResources().getColor(R.color.fishhunter_yellow));
				currentMode = ALL_CATCH_MODE;
				AppInstanceData.catchesMode = ALL_CATCH_MODE;
				nextPageForAllCatches = 1;//reset the nextPageForAllCatches to one in all cases
				getAllCatchesFromServer(nextPageForAllCatches);//get list beginning from first page
				refreshHeaderView = isPullRefresh;
			} else {
				NewCommonFunctions.cancelToastIfExists();
				String message = getResources().getString(R.string.already_downloading_all_catches_list);
				NewCommonFunctions.showCenterToast(this, message, Toast.LENGTH_LONG);

				if(isPullRefresh)
					catchesListView.onRefreshComplete();
			}
		} else {
			if(isPullRefresh)
				catchesListView.onRefreshComplete();
			
		}
	}

	/**
	 * The login check comes first, so a logged-out user gets the login prompt whatever the
	 * connection. Otherwise it follows the all-catches order: clear the adapter, whiten the old
	 * tab, switch mode, then start the my-catches service with MinCatchIDX "0".
	 */
	private void didPressMyCatches(boolean isPullRefresh) {
		dismissAllFragments();
		
		if(!AppInstanceData.myAppData.getIsUserLoggedIn()) {
			if(isPullRefresh)
				catchesListView.onRefreshComplete();
			
			notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(
					R.id.catchesActivityMainRelativeLayout, 
					50, 
					getString(R.string.not_logged_in_message_general), 
					this);
			return;
		}
		
		if(checkForValidConnection(true)) {
			if(!isBusyGettingMyCatchesCatchesActivity) {
				catchesListView.setAdapter(null);
				disablePreviousModeSetups(currentMode, isPullRefresh);
				myCatchesTextView.setTextColor(getResources().getColor(R.color.fishhunter_yellow));
				currentMode = MY_CATCH_MODE;
				AppInstanceData.catchesMode = MY_CATCH_MODE;

				//initiate a background thread to download my catches
				Intent getMyCatchesList = new Intent(this, GetDataFromServerServices.GetMyCatchListIntentService.class);
				getMyCatchesList.putExtra("MinCatchIDX", "0");
				this.startService(getMyCatchesList);
				busyIndicatorProgressBar.setVisibility(View.VISIBLE);
				refreshHeaderView = isPullRefresh;
				isBusyGettingMyCatchesCatchesActivity = true;
			} else {
				NewCommonFunctions.cancelToastIfExists();
				String message = getResources().getString(R.string.already_downloading_my_catches_list);
				NewCommonFunctions.showCenterToast(this, message, Toast.LENGTH_LONG);

				if(isPullRefresh)
					catchesListView.onRefreshComplete();
			}
		} else {
			if(isPullRefresh)
				catchesListView.onRefreshComplete();
			
		}
	}

	/**
	 * The argument is unused; this only opens CatchesV2Activity and leaves currentMode, the tab
	 * colours and the list unchanged.
	 */
	private void didPressContest(boolean isPullRefresh) {
		Intent catchesV2ClassView = new Intent(this, CatchesV2Activity.class);
		startActivity(catchesV2ClassView);
	}

	/**
	 * Any pull header is closed first, since this path starts no download. The sorted list is
	 * reloaded only when SortByActivity returns RESULT_OK to onActivityResult.
	 */
	private void didPressSortCatches() {
		if(refreshHeaderView) {
			catchesListView.onRefreshComplete();
			refreshHeaderView = false;
		}

		dismissAllFragments();
		
		if(!AppInstanceData.myAppData.getIsUserLoggedIn()) {
			notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(
					R.id.catchesActivityMainRelativeLayout, 
					50, 
					getString(R.string.not_logged_in_message_general), 
					this);
			return;
		}
		
		if(checkForValidConnection(true)) {
			Intent sortByIntent = new Intent();
			sortByIntent.setClass(CatchesActivity.this, SortByActivity.class);
			startActivityForResult(sortByIntent, REQUEST_CODE_SORTED_CATCH);
		}
	}

	/**
	 * Rows list the custom promos first and then the catches; getView maps a position to one or
	 * the other using customPromoDataArray.
	 */
	private class CatchesAdapter extends ArrayAdapter<CatchData> {
		/**
		 * At construction this is the same list object as the activity's catchDataList, so edits
		 * made in place followed by notifyDataSetChanged show up in the rows.
		 */
		private List<CatchData> catchDataList = null;
		private int layoutResourceId;
		private FragmentActivity context;
		private AbsListView.LayoutParams mImageViewLayoutParams;

		private String ADAPTERTAG = this.getClass().getSimpleName();

		public CatchesAdapter(FragmentActivity context, int layoutResourceId, List<CatchData> catchList) {
			super(context, layoutResourceId, catchList);
			this.context = context;
			this.catchDataList = catchList; 
			this.layoutResourceId = layoutResourceId;
			mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		@Override
		public int getCount() {
			//counts the Catch Data Objects and Custom Promo Info Objects as well
			int promoCount;
			if(customPromoDataArray != null)
				promoCount = customPromoDataArray.size();
			else
				promoCount = 0;
			return catchDataList.size() + promoCount;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A row and its holder are built once and reused by the list. Every bind then
			// overwrites visibility, text, bitmaps and listeners, since a reused row still carries
			// the last catch it showed.
			View row = convertView;
			CatchViewHolder catchViewHolder = null;

			if(row == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);

				catchViewHolder = new CatchViewHolder();

				catchViewHolder.catchImageView1RelativeLayout = (RelativeLayout)row.findViewById(R.id.catchImageView1RelativeLayout);
				catchViewHolder.catchImageView1LinearLayout = (LinearLayout) row.findViewById(R.id.catchImageView1LinearLayout);
				// The four image views are made in code and added to placeholder layouts, so each
				// row keeps its own four views for the fetcher to load into.
				catchViewHolder.catchImageView1 = new SonarRecyclingImageView(context);
				catchViewHolder.catchImageView1.setScaleType(ImageView.ScaleType.FIT_XY);
				catchViewHolder.catchImageView1.setLayoutParams(mImageViewLayoutParams);
				catchViewHolder.catchImageView1LinearLayout.addView(catchViewHolder.catchImageView1);

				catchViewHolder.catchImageView2RelativeLayout = (RelativeLayout)row.findViewById(R.id.catchImageView2RelativeLayout);
				catchViewHolder.catchImageView2LinearLayout = (LinearLayout) row.findViewById(R.id.catchImageView2LinearLayout);
				catchViewHolder.catchImageView2 = new SonarRecyclingImageView(context);
				catchViewHolder.catchImageView2.setScaleType(ImageView.ScaleType.FIT_XY);
				catchViewHolder.catchImageView2.setLayoutParams(mImageViewLayoutParams);
				catchViewHolder.catchImageView2LinearLayout.addView(catchViewHolder.catchImageView2);

				catchViewHolder.catchImageView3RelativeLayout = (RelativeLayout)row.findViewById(R.id.catchImageView3RelativeLayout);
				catchViewHolder.catchImageView3LinearLayout = (LinearLayout) row.findViewById(R.id.catchImageView3LinearLayout);
				catchViewHolder.catchImageView3 = new SonarRecyclingImageView(context);
				catchViewHolder.catchImageView3.setScaleType(ImageView.ScaleType.FIT_XY);
				catchViewHolder.catchImageView3.setLayoutParams(mImageViewLayoutParams);
				catchViewHolder.catchImageView3LinearLayout.addView(catchViewHolder.catchImageView3);

				catchViewHolder.catchImageView4RelativeLayout = (RelativeLayout)row.findViewById(R.id.catchImageView4RelativeLayout);
				catchViewHolder.catchImageView4LinearLayout = (LinearLayout) row.findViewById(R.id.catchImageView4LinearLayout);
				catchViewHolder.catchImageView4 = new SonarRecyclingImageView(context);
				catchViewHolder.catchImageView4.setScaleType(ImageView.ScaleType.FIT_XY);
				catchViewHolder.catchImageView4.setLayoutParams(mImageViewLayoutParams);
				catchViewHolder.catchImageView4LinearLayout.addView(catchViewHolder.catchImageView4);

				catchViewHolder.speciesNameTextView = (TextView)row.findViewById(R.id.speciesNameTextView);
				catchViewHolder.baitNameTextView = (TextView)row.findViewById(R.id.baitTextView);
				catchViewHolder.weightTextView = (TextView)row.findViewById(R.id.weightTextView);
				catchViewHolder.dateTextView = (TextView)row.findViewById(R.id.dateTextView);
				catchViewHolder.locationTextView = (TextView)row.findViewById(R.id.locationTextView);

				catchViewHolder.catchesThumbGalleryLayout = (ThumbGalleryLayout)row.findViewById(R.id.catchesDynamicMenuBarThumbGalleryLayout);
				catchViewHolder.catchAnonymousImageView = (ImageView)row.findViewById(R.id.catchAnonymousImageView);

				catchViewHolder.pinButtonImageView = (ImageView)row.findViewById(R.id.pinButtonImageView);
				catchViewHolder.commentButtonImageView = (ImageView)row.findViewById(R.id.commentButtonImageView);
				catchViewHolder.shareButtonImageView = (ImageView)row.findViewById(R.id.shareButtonImageView);
				catchViewHolder.catchesInfoLinearLayout = (LinearLayout)row.findViewById(R.id.catchesInfoLinearLayout);
				catchViewHolder.numberOfCommentsLinearLayout = (LinearLayout)row.findViewById(R.id.numberOfCommentsLinearLayout);
				catchViewHolder.numberOfCommentsTextView = (TextView)row.findViewById(R.id.numberOfCommentsTextView);

				catchViewHolder.voteImgCatch1=(ImageView)row.findViewById(R.id.voteImgCatch1);
				catchViewHolder.voteImgCatch2=(ImageView)row.findViewById(R.id.voteImgCatch2);
				catchViewHolder.voteImgCatch3=(ImageView)row.findViewById(R.id.voteImgCatch3);
				catchViewHolder.voteImgCatch4=(ImageView)row.findViewById(R.id.voteImgCatch4);

				catchViewHolder.catchesInfoLayout = (LinearLayout)row.findViewById(R.id.catchesInfoLayout);
				catchViewHolder.catchNoteLinearLayout = (LinearLayout) row.findViewById(R.id.catchNoteLinearLayout);
				catchViewHolder.catchNoteTextView = (TextView) row.findViewById(R.id.catchNoteTextView);
				catchViewHolder.catchHorizontalScrollView = (HorizontalScrollView) row.findViewById(R.id.catchHorizontalScrollView);

				//user profile panel
				catchViewHolder.profilePanelFramelayout = (FrameLayout) row.findViewById(R.id.profilePanelFragment);
				catchViewHolder.publicCatchTextview = (TextView) row.findViewById(R.id.profile_panel_public_catch_textview);
				catchViewHolder.privateCatchTextview = (TextView) row.findViewById(R.id.profile_panel_private_catch_textview);
				catchViewHolder.publicPinTextview = (TextView) row.findViewById(R.id.profile_panel_public_pin_textview);
				catchViewHolder.privatePinTextview = (TextView) row.findViewById(R.id.profile_panel_private_pin_textview);
				catchViewHolder.followingTextView = (TextView) row.findViewById(R.id.profile_panel_following_textview);
				catchViewHolder.followersTextView = (TextView) row.findViewById(R.id.profile_panel_followers_textview);
				catchViewHolder.userNameTextView = (TextView) row.findViewById(R.id.profile_panel_username_textview);

				//more Results Panel
				catchViewHolder.moreResultsImageView = (ImageView) row.findViewById(R.id.moreResultsImageView);
				catchViewHolder.moreResultsRelativeLayout = (RelativeLayout) row.findViewById(R.id.moreResultsRelativeLayout);

				//promo Panel layout
				catchViewHolder.catchPromoRelativeLayout = (RelativeLayout) row.findViewById(R.id.catchPromoRelativeLayout);
				catchViewHolder.catchPromoTitleTextView = (TextView) row.findViewById(R.id.catchPromoTitleTextView);
				catchViewHolder.catchPromoImageView = (ImageView) row.findViewById(R.id.catchPromoImageView);

				row.setTag(catchViewHolder);
			} else {
				catchViewHolder = (CatchViewHolder)row.getTag();
			}

			// Hidden first on every bind because a reused row may still show the block from an
			// earlier last row.
			catchViewHolder.moreResultsRelativeLayout.setVisibility(View.GONE);
			if(currentMode == ALL_CATCH_MODE) {
				// The more-results row appears on the last row once the page
				// counter is above 1. The click reads the counter and the busy flag at click time,
				// not at bind time.
				if(position == getCount()-1 && nextPageForAllCatches > 1) {
					//activate the more result block
					catchViewHolder.moreResultsRelativeLayout.setVisibility(View.VISIBLE);
					catchViewHolder.moreResultsImageView.setOnTouchListener(new TintImageViewOnTouchListener(){
						@Override
						public boolean onSuccessfulClick() {
							if(checkForValidConnection(true)) {
								if(!isBusyGettingAllCatchesCatchesActivity)
									getAllCatchesFromServer(nextPageForAllCatches);
							}
							return false;
						}
					});
				}
			} else if(currentMode == SORTED_CATCH_MODE) {
				// In sorted mode the last row is found from the catch count alone rather than
				// getCount().
				if(position == catchDataList.size()-1 && nextPageForSortedCatches > 1) {
					//activate the more result block
					catchViewHolder.moreResultsRelativeLayout.setVisibility(View.VISIBLE);
					catchViewHolder.moreResultsImageView.setOnTouchListener(new TintImageViewOnTouchListener(){
						@Override
						public boolean onSuccessfulClick() {
							if(checkForValidConnection(true)) {
								if(!isBusyGettingSortedCatchesCatchesActivity)
									getSortedCatchesList(false,nextPageForSortedCatches);
							}
							return false;
						}
					});
				}
			}

			int numberOfCustomPromoObjects;
			if(CatchesActivity.customPromoDataArray != null)
				numberOfCustomPromoObjects = CatchesActivity.customPromoDataArray.size();
			else
				numberOfCustomPromoObjects = 0;

			// Promos take the first positions. With 2 promos, positions 0 and 1 bind
			// customPromoDataArray items 0 and 1.
			if(position < numberOfCustomPromoObjects) {
				final CustomPromoData customPromoData = CatchesActivity.customPromoDataArray.get(position);
				catchViewHolder.catchPromoRelativeLayout.setVisibility(View.VISIBLE);//just to be sure its visible when we scroll through the list
				if(CommonFunctions.checkForNonEmptyAndNonNullString(customPromoData.getAdNameString()))
					catchViewHolder.catchPromoTitleTextView.setText(customPromoData.getAdNameString());

				if(CommonFunctions.checkForNonEmptyAndNonNullString(customPromoData.getAdImageNameString())) {
					String imageURLString = Constants.IMAGES_URL + customPromoData.getAdImageNameString();
					// Promo images are downloaded by DownloadImageTask on each bind, not through
					// mImageFetcher.
					new NewCommonFunctions.DownloadImageTask(catchViewHolder.catchPromoImageView).execute(imageURLString);
				}
				catchViewHolder.catchPromoImageView.setOnTouchListener(new TintImageViewOnTouchListener(){
					@Override
					public boolean onSuccessfulClick() {
						// A positive RefObjIdx opens the promo's attached catch like a catch tap;
						// otherwise, with a URL and a connection, the promo page opens in
						// WebActivity, titled with the ad name or "FISHHUNTER".
						if(customPromoData.getRefObjIdx() > 0) {
							//show catch info by triggering the catch detail action for this promo's catch
							if(customPromoData.getCatchData() != null)
								didPressCatchTopBubbleArea(customPromoData.getCatchData());
						} else {
							if(CommonFunctions.checkForNonEmptyAndNonNullString(customPromoData.getPromoUrlString()) && checkForValidConnection(true)){
								Intent customPromoIntent = new Intent(CatchesActivity.this, WebActivity.class);
								String titleString;
								if(CommonFunctions.checkForNonEmptyAndNonNullString(customPromoData.getAdNameString()))
									titleString = customPromoData.getAdNameString();
								else
									titleString =  "FISHHUNTER";
								customPromoIntent.putExtra("TITLE", titleString);
								customPromoIntent.putExtra("CONTENT_URL", customPromoData.getPromoUrlString());
								customPromoIntent.putExtra("SCREEN_NAME", "CUSTOM PROMO SCREEN");
								startActivity(customPromoIntent);
							}
						}
						return false; 
					}
				});
			} else {
				int catchIndex;
				catchViewHolder.catchPromoRelativeLayout.setVisibility(View.GONE);//just to be sure its hidden when we scroll through the list
				// Promos come first, so the catch index is the position minus the promo count:
				// with 2 promos, position 4 shows catch 2.
				if(CatchesActivity.customPromoDataArray != null)
					catchIndex = position - CatchesActivity.customPromoDataArray.size();//promos come before the catches
				else
					catchIndex = position;
				//get the catch
				final CatchData catchData = catchDataList.get(catchIndex);
				if(catchData != null) {
					// Species, bait and location are shown upper-cased in the device locale, each
					// with its own "unknown" fallback string when missing.
					String catchString = catchData.getSpeciesName();
					if(CommonFunctions.checkForNonEmptyAndNonNullString(catchString)) {
						catchViewHolder.speciesNameTextView.setText(catchString.toUpperCase(Locale.getDefault()));
					} else
						catchViewHolder.speciesNameTextView.setText(getString(R.string.unknown_species));

					String baitString = catchData.getBaitName();
					if(CommonFunctions.checkForNonEmptyAndNonNullString(baitString)) 
						catchViewHolder.baitNameTextView.setText(baitString.toUpperCase(Locale.getDefault()));
					else
						catchViewHolder.baitNameTextView.setText(getString(R.string.unknown_bait));

					String locationString = catchData.getCatchLocationName();
					// Location text that checkIfUnknownLocation flags also gets the
					// unknown-location fallback.
					if(CommonFunctions.checkForNonEmptyAndNonNullString(locationString) && 
							!NewCommonFunctions.checkIfUnknownLocation(CatchesActivity.this.getApplicationContext(), locationString))
						catchViewHolder.locationTextView.setText(locationString.toUpperCase(Locale.getDefault()));
					else
						catchViewHolder.locationTextView.setText(getString(R.string.unknown_location));

					float catchWeight = catchData.getCatchWeight();
					String weightNumberString;
					String weightMetricString;
					// The stored weight is shown as is in metric mode and converted with
					// convertKilogramsToPounds otherwise. One decimal with Locale.ENGLISH gives a
					// dot separator: 2.34 becomes "2.3".
					if(AppInstanceData.isMetric) {
						weightNumberString = String.format(Locale.ENGLISH, "%.1f", catchWeight);
						weightMetricString = getString(R.string.kgs);
					} else {
						weightNumberString = String.format(Locale.ENGLISH, "%.1f", NewCommonFunctions.convertKilogramsToPounds(catchWeight));
						weightMetricString = getString(R.string.lbs);
					}
					if(CommonFunctions.checkForNonEmptyAndNonNullString(weightNumberString)) {
						// A weight of zero or less shows "0.0" followed by the unit, since the
						// double 0.0 is joined as text.
						if(catchWeight > 0)
							catchViewHolder.weightTextView.setText(weightNumberString + " " + weightMetricString);	
						else
							catchViewHolder.weightTextView.setText(0.0 + " " + weightMetricString);
					}

					// The timestamp is in seconds and Calendar wants milliseconds, hence the
					// multiply by 1000. Zero or negative values show the n/a string.
					long tempDateLong = (long) catchData.getCreationTimestamp();
					if(tempDateLong > 0) {
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(tempDateLong*1000);
						// Builds "<short month> <day>, <year> -  <HH>:<MM>" in 24-hour time, with
						// %02d padding hour 7 to "07", and upper-cases the result.
						String month = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " ";
						month+= String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
						month+= ", ";
						month+= String.valueOf(cal.get(Calendar.YEAR));
						month+= " -  ";
						month+= String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
						month+= ":";
						month+= String.format("%02d", cal.get(Calendar.MINUTE));
						catchViewHolder.dateTextView.setText(month.toUpperCase(Locale.getDefault()));										
					} else
						catchViewHolder.dateTextView.setText(getString(R.string.na));

					boolean isMyCatch = NewCommonFunctions.checkIfMyCatch(catchData);

					// The pin is hidden for someone else's private catch and for any catch with a
					// private location, and its listener is removed so the hidden view cannot
					// fire.
					if((!isMyCatch && catchData.getIsPrivateCatch()) ||//not my catch and is private
							catchData.getIsPrivateLocation()) {
						catchViewHolder.pinButtonImageView.setVisibility(View.INVISIBLE);//show no pin button
						catchViewHolder.pinButtonImageView.setOnTouchListener(null);//remove touch listener
					} else {
						catchViewHolder.pinButtonImageView.setVisibility(View.VISIBLE);//show the pin button
						catchViewHolder.pinButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(){
							@Override
							public boolean onSuccessfulClick() {
								didPressPinButton(catchData);
								return false;
							}
						});
					}

					// Each bind replaces the listeners with ones bound to this row's catchData, so
					// a reused row never opens the catch it showed before.
					catchViewHolder.commentButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(){
						@Override
						public boolean onSuccessfulClick() {
							didPressCommentButton(catchData);
							return false;
						}
					});

					catchViewHolder.shareButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(){
						@Override
						public boolean onSuccessfulClick() {
							didPressShareButton(catchData);
							return false;
						}
					});

					catchViewHolder.catchesInfoLinearLayout.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							didPressCatchTopBubbleArea(catchData);
						}
					});

					// Bitmaps and image click listeners are cleared before loading so a reused row
					// shows no image from its previous catch while the new ones load.
					catchViewHolder.catchImageView1.setImageBitmap(null);
					catchViewHolder.catchImageView2.setImageBitmap(null);
					catchViewHolder.catchImageView3.setImageBitmap(null);
					catchViewHolder.catchImageView4.setImageBitmap(null);

					catchViewHolder.catchImageView1.setOnClickListener(null);
					catchViewHolder.catchImageView2.setOnClickListener(null);
					catchViewHolder.catchImageView3.setOnClickListener(null);
					catchViewHolder.catchImageView4.setOnClickListener(null);

					// On tablets every image frame is hidden and shown again below only when an
					// image exists, and the scroll is reset. On phones the index listener is
					// removed first so setting up the gallery does not write into the catch.
					if(isDeviceTablet) {
						catchViewHolder.catchImageView1RelativeLayout.setVisibility(View.GONE);
						catchViewHolder.catchImageView2RelativeLayout.setVisibility(View.GONE);
						catchViewHolder.catchImageView3RelativeLayout.setVisibility(View.GONE);
						catchViewHolder.catchImageView4RelativeLayout.setVisibility(View.GONE);

						catchViewHolder.catchHorizontalScrollView.setScrollX(0);//reset the catch horizontal scroll view to its start position
					} else {
						catchViewHolder.catchesThumbGalleryLayout.setImageIndexChangeListener(null);//so we don't get called when the gallery modifies its index when constructed
					}

					//need to check if catch notes exists, if they do we display the note icon
					if(CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchNotes())) {
						catchViewHolder.catchNoteTextView.setText(catchData.getCatchNotes());
						catchViewHolder.catchNoteLinearLayout.setVisibility(View.VISIBLE);
					} else
						catchViewHolder.catchNoteLinearLayout.setVisibility(View.GONE);

					catchViewHolder.catchNoteLinearLayout.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							didPressCatchTopBubbleArea(catchData);
						}
					});

					int imageCount = 0;
					//Check if this is my catch and it is not yet uploaded then some images may be in memory
					boolean isMyCatchNotUploaded = false;
					// Only the user's own catch with submission status 0 counts as not uploaded;
					// its images may be held as bitmaps in memory rather than on the server.
					if(catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx()) 
						if(catchData.getSubmissionStatus() == 0)
							isMyCatchNotUploaded = true;

					if(CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFirstImageName()) || (isMyCatchNotUploaded && catchData.getFirstImage() != null)) {
						if(isMyCatchNotUploaded && catchData.getFirstImage() != null) {
							// Bitmaps held in memory are scaled to 160 by 160 pixels, ignoring the
							// aspect ratio, then given rounded corners; the scaled copy is
							// recycled once the rounded one exists.
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(catchData.getFirstImage(), 160, 160, false);
							Bitmap roundedScaledBitmap = NewCommonFunctions.getRoundedCornerBitmap(scaledBitmap, 12);
							scaledBitmap.recycle();
							scaledBitmap = null;
							catchViewHolder.catchImageView1.setImageBitmap(roundedScaledBitmap);
						} else {
							String bigThumb1String = CommonFunctions.getBigThumbImageName(catchData.getFirstImageName());
							// Other images load asynchronously through the fetcher from
							// directoryUrl plus the big-thumb form of the name.
							mImageFetcher.loadImage(directoryUrl + bigThumb1String, catchViewHolder.catchImageView1);
						}

						catchViewHolder.catchesThumbGalleryLayout.setCustomScrollBarVisibility(View.VISIBLE);
						if(!isDeviceTablet)
							catchViewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(0, true);
						else
							catchViewHolder.catchImageView1RelativeLayout.setVisibility(View.VISIBLE);
						catchViewHolder.catchAnonymousImageView.setVisibility(View.GONE);
						imageCount++;
					} else {
						// With no first image the anonymous placeholder is shown and the
						// thumb-gallery scrollbar hidden, and the check below then skips images 2
						// to 4.
						catchViewHolder.catchesThumbGalleryLayout.setCustomScrollBarVisibility(View.INVISIBLE);
						catchViewHolder.catchAnonymousImageView.setVisibility(View.VISIBLE);
					}

					// Images 2 to 4 are considered only when the first image is shown, so a catch
					// without a first image shows none.
					if(catchViewHolder.catchAnonymousImageView.getVisibility() == View.GONE) {
						if(CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getSecondImageName()) || (isMyCatchNotUploaded && catchData.getSecondImage() != null)) {
							if(isMyCatchNotUploaded && catchData.getSecondImage() != null) {
								Bitmap scaledBitmap = Bitmap.createScaledBitmap(catchData.getSecondImage(), 160, 160, false);
								Bitmap roundedScaledBitmap = NewCommonFunctions.getRoundedCornerBitmap(scaledBitmap, 12);
								scaledBitmap.recycle();
								scaledBitmap = null;
								catchViewHolder.catchImageView2.setImageBitmap(roundedScaledBitmap);
							} else {
								String bigThumb2String = CommonFunctions.getBigThumbImageName(catchData.getSecondImageName());
								mImageFetcher.loadImage(directoryUrl + bigThumb2String, catchViewHolder.catchImageView2);
							}

							if(!isDeviceTablet)
								catchViewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(1, true);
							else
								catchViewHolder.catchImageView2RelativeLayout.setVisibility(View.VISIBLE);
							imageCount++;
						} else if(!isDeviceTablet)
							catchViewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(1, false);

						if(CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getThirdImageName()) || (isMyCatchNotUploaded && catchData.getThirdImage() != null)) {
							if(isMyCatchNotUploaded && catchData.getThirdImage() != null) {
								Bitmap scaledBitmap = Bitmap.createScaledBitmap(catchData.getThirdImage(), 160, 160, false);
								Bitmap roundedScaledBitmap = NewCommonFunctions.getRoundedCornerBitmap(scaledBitmap, 12);
								scaledBitmap.recycle();
								scaledBitmap = null;
								catchViewHolder.catchImageView3.setImageBitmap(roundedScaledBitmap);
							} else {
								String bigThumb3String = CommonFunctions.getBigThumbImageName(catchData.getThirdImageName());
								mImageFetcher.loadImage(directoryUrl + bigThumb3String, catchViewHolder.catchImageView3);
							}
							if(!isDeviceTablet)
								catchViewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(2, true);
							else
								catchViewHolder.catchImageView3RelativeLayout.setVisibility(View.VISIBLE);
							imageCount++;
						} else if(!isDeviceTablet)
							catchViewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(2, false);

						if(CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFourthImageName()) || (isMyCatchNotUploaded && catchData.getFourthImage() != null)) {
							if(isMyCatchNotUploaded && catchData.getFourthImage() != null) {
								Bitmap scaledBitmap = Bitmap.createScaledBitmap(catchData.getFourthImage(), 160, 160, false);
								Bitmap roundedScaledBitmap = NewCommonFunctions.getRoundedCornerBitmap(scaledBitmap, 12);
								scaledBitmap.recycle();
								scaledBitmap = null;
								catchViewHolder.catchImageView4.setImageBitmap(roundedScaledBitmap);
							} else {
								String bigThumb4String = CommonFunctions.getBigThumbImageName(catchData.getFourthImageName());
								mImageFetcher.loadImage(directoryUrl + bigThumb4String, catchViewHolder.catchImageView4);
							}

							if(!isDeviceTablet)
								catchViewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(3, true);
							else
								catchViewHolder.catchImageView4RelativeLayout.setVisibility(View.VISIBLE);
							imageCount++;
						} else if(!isDeviceTablet)
							catchViewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(3, false);
					}//END if(catchViewHolder.catchAnonymousImageView.getVisibility() == View.GONE)


					if(!isDeviceTablet) {
						int currentIndex = catchData.getCurrentImageIndex();

						//first we make all the galleries visible up until the image set count
						for(int i = 1; i < imageCount; i++){
							catchViewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(i, true);
						}

						//finally we make the remaining galleries invisible from the image count up to the # of possible images of 4
						for(int i = imageCount; i < 4; i++){
							catchViewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(i, false);
						}

						// The catch remembers its shown image, and the listener writes later
						// swipes back, so a reused row starts on that image again.
						catchViewHolder.catchesThumbGalleryLayout.setCurrentGallery(currentIndex);

						catchViewHolder.catchesThumbGalleryLayout.setImageIndexChangeListener(new ThumbGalleryLayout.ThumbGalleryImageIndexChangeListener() {
							@Override
							public void onImageIndexChange(int oldIndex, int newIndex) {
								catchData.setCurrentImageIndex(newIndex);
							}
						});
					}

					//HIGH LIGHT IS IN CONTEST
					catchViewHolder.voteImgCatch1.setVisibility(View.GONE);
					catchViewHolder.voteImgCatch2.setVisibility(View.GONE);
					catchViewHolder.voteImgCatch3.setVisibility(View.GONE);
					catchViewHolder.voteImgCatch4.setVisibility(View.GONE);

					if(catchData.isFirstImageIsInContest){
						catchViewHolder.voteImgCatch1.setVisibility(View.VISIBLE);
					}
					if(catchData.isSecondImageIsInContest){
						catchViewHolder.voteImgCatch2.setVisibility(View.VISIBLE);
					}
					if(catchData.isThirdImageIsInContest){
						catchViewHolder.voteImgCatch3.setVisibility(View.VISIBLE);
					}
					if(catchData.isFourthImageIsInContest){
						catchViewHolder.voteImgCatch4.setVisibility(View.VISIBLE);
					}

					catchViewHolder.voteImgCatch1.setOnTouchListener(new TintImageViewOnTouchListener(){
						@Override
						public boolean onSuccessfulClick() {
							didPressContestButton(catchData);
							return false;
						}
					});

					catchViewHolder.voteImgCatch2.setOnTouchListener(new TintImageViewOnTouchListener(){
						@Override
						public boolean onSuccessfulClick() {
							didPressContestButton(catchData);
							return false;
						}
					});
					catchViewHolder.voteImgCatch3.setOnTouchListener(new TintImageViewOnTouchListener(){
						@Override
						public boolean onSuccessfulClick() {
							didPressContestButton(catchData);
							return false;
						}
					});
					catchViewHolder.voteImgCatch4.setOnTouchListener(new TintImageViewOnTouchListener(){
						@Override
						public boolean onSuccessfulClick() {
							didPressContestButton(catchData);
							return false;
						}
					});

					//cases fall through so every shown image gets a click listener
					switch(imageCount) {
					// With imageCount 2, cases 2 and 1 run, so image views 2 and 1 get listeners
					// and views 3 and 4 keep the null set above.
					case 4:
						catchViewHolder.catchImageView4.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The owner's screen name goes into didPressImage's imageNote
								// parameter, the contest flag into canVoteOnImage.
								didPressImage(catchData.getFourthImageName(), catchData.getUserInfo().getUserScreenName(),catchData.getUserInfo().getUseridx(), catchData.getFkCatch(), catchData.isFourthImageIsInContest);
							}
						});
					case 3:
						catchViewHolder.catchImageView3.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								didPressImage(catchData.getThirdImageName(), catchData.getUserInfo().getUserScreenName(),catchData.getUserInfo().getUseridx(), catchData.getFkCatch(), catchData.isThirdImageIsInContest);
							}
						});
					case 2:
						catchViewHolder.catchImageView2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								didPressImage(catchData.getSecondImageName(),catchData.getUserInfo().getUserScreenName(),catchData.getUserInfo().getUseridx(), catchData.getFkCatch(),catchData.isSecondImageIsInContest);
							}
						});
					case 1:
						catchViewHolder.catchImageView1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								didPressImage(catchData.getFirstImageName(),catchData.getUserInfo().getUserScreenName(),catchData.getUserInfo().getUseridx(), catchData.getFkCatch(),catchData.isFirstImageIsInContest);
							}
						});
					case 0:
						break;
					}

					// The profile panel exists in the tablet layout; counts are joined to "" to
					// turn them into text.
					if(isDeviceTablet) {
						//SET USER INFO
						catchViewHolder.profilePanelFramelayout.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								didPressTitle(catchData);
							}
						});
						catchViewHolder.userNameTextView.setText(catchData.getUserInfo().getUserScreenName());
						catchViewHolder.publicCatchTextview.setText(""+catchData.getUserInfo().getNumberOfPublicCatches());
						catchViewHolder.privateCatchTextview.setText(""+catchData.getUserInfo().getNumberOfPrivateCatches());
						catchViewHolder.publicPinTextview.setText(""+catchData.getUserInfo().getNumberOfPublicPins());
						catchViewHolder.privatePinTextview.setText(""+catchData.getUserInfo().getNumberOfPrivatePins());
						catchViewHolder.followingTextView.setText(""+catchData.getUserInfo().getNumberOfFollowings());
						catchViewHolder.followersTextView.setText(""+catchData.getUserInfo().getNumberOfFollowers());
					} else {
						//PHONE AND 7 INCH TABLET ONLY
						int minimumWidthToFitAllElementsOnScreen = CommonFunctions.convertDpsToPixel(context, 365);

						int screenWidth;
						//check device orientation for top bubble element adjustment
						if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							screenWidth = AppInstanceData.SCREEN_SIZE_HEIGHT;
						else
							screenWidth = AppInstanceData.SCREEN_SIZE_WIDTH;

						int minNeededBetweenTitleAndRightSectionOfLayout = minimumWidthToFitAllElementsOnScreen + CommonFunctions.convertDpsToPixel(context, 122);

						if(screenWidth < minimumWidthToFitAllElementsOnScreen) {
							//then we need to hide the high light
							catchViewHolder.catchNoteLinearLayout.setVisibility(View.GONE);
							int infoLayoutWidth = screenWidth - CommonFunctions.convertDpsToPixel(context, 184);
							catchViewHolder.catchesInfoLayout.getLayoutParams().width = infoLayoutWidth;
						} else if(screenWidth < minNeededBetweenTitleAndRightSectionOfLayout) {
							if(catchViewHolder.catchNoteLinearLayout.getVisibility() == View.VISIBLE)
								catchViewHolder.catchNoteLinearLayout.setVisibility(View.GONE);
						}
					}

					// The comment count shows only when above zero.
					if(catchData.getNumberOfComments() > 0) {
						catchViewHolder.numberOfCommentsLinearLayout.setVisibility(View.VISIBLE);
						catchViewHolder.numberOfCommentsTextView.setText(String.valueOf(catchData.getNumberOfComments()));
					} else 
						catchViewHolder.numberOfCommentsLinearLayout.setVisibility(View.GONE);
				}//END if(catchData != null) {
			}//END } else { decides between giving Catch Data or Promo Data
			return row;
		}//END public View getView(int position, View convertView, ViewGroup parent) {

		/**
		 * Opens MyAccountActivity when the catch belongs to the logged-in user, otherwise
		 * OtherAccountActivity with the owner's user info.
		 */
		private void didPressTitle(CatchData catchData){
			UserInfo mUserInfo = null;
			if(catchData != null)
				mUserInfo = catchData.getUserInfo();

			if(AppInstanceData.myAppData.getIsUserLoggedIn() && AppInstanceData.myUserInfo.getUseridx() == mUserInfo.getUseridx()) {
				Intent intent = new Intent(
						CatchesActivity.this,
						MyAccountActivity.class);
				startActivity(intent);
			} else {
				Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(CatchesActivity.this, OtherAccountActivity.class);
				intent.putExtra("USER_INFO_OBJECT", mUserInfo);
				startActivity(intent);
			}
		}

		/**
		 * A logged-out user gets an alert instead. Request code 1500 is the one onActivityResult
		 * handles as CATCH_DETAILS_REQUEST_CODE, so results from EnteredContestsActivity take that
		 * path.
		 */
		private void didPressContestButton(CatchData catchData){
			if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
				dismissAlertFloatingFragment();

				String titleString = getResources().getString(R.string.sorry);
				String message = getResources().getString(R.string.you_must_login_to_use_this_function);

				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 
						50, titleString, message, CatchesActivity.this, TAG);
				return;
			}
			Intent myContestDetailIntent = new Intent(
					CatchesActivity.this,
					EnteredContestsActivity.class);

			myContestDetailIntent.putExtra("CATCH_IDX", String.valueOf(catchData.getFkCatch()));
			startActivityForResult(myContestDetailIntent, 1500);
		}

		/**
		 * Does nothing for an empty name. IMAGE_MODE is always 1, and the vote extras are added
		 * only for contest images.
		 */
		private void didPressImage(String imageName, String imageNote, 
				int userID, //ID for User who made catch
				int catchID,//the ID of the catch itself
				boolean canVoteOnImage) {
			if(CommonFunctions.checkForNonEmptyAndNonNullString(imageName)){
				Intent displayImageIntent = CommonFunctions.getIntentWithNoTransitionAnimation(CatchesActivity.this, PictureActivity.class);
				displayImageIntent.putExtra("IMAGE_NAME", imageName);
				displayImageIntent.putExtra("USER_IDX", String.valueOf(userID));
				displayImageIntent.putExtra("IMAGE_MODE", 1);
				//check if contest image
				if(canVoteOnImage) {
					displayImageIntent.putExtra("CAN_VOTE_ON_IMAGE", true);
					displayImageIntent.putExtra("CATCH_IDX_FOR_CONTEST", catchID);
				}

				if(CommonFunctions.checkForNonEmptyAndNonNullString(imageNote))
					displayImageIntent.putExtra("IMAGE_NOTES", imageNote);

				//a cached image can be shown without a connection
				if(CommonFunctions.checkForFileInCache(imageName, CommonFunctions.getCacheDir(CatchesActivity.this))) {
					startActivity(displayImageIntent);
				} else { 
					if(checkForValidConnection(true)) {
						startActivity(displayImageIntent);
					}
				}
			}//END if(CommonFunctions.checkForNonEmptyAndNonNullString(imageName)){
		}

		/**
		 * The user's own catch is opened by its pk and needs a positive one, or an error alert is
		 * shown instead; anyone else's catch is sent whole with its location. Unlike the comment
		 * and top-area paths, selectedCatchData is not set here.
		 */
		private void didPressPinButton(CatchData catchData) {
			new PinCatchInfo().catchData = catchData;
			Intent mapIntent = new Intent(CatchesActivity.this, PinCatchDetailsActivity.class);
			if(catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx()) {
				//this is our own catch so the catch data should have a pkMyCatches Value
				mapIntent.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());
				if(catchData.getPkMyCatches() <= 0) {
					dismissAlertFloatingFragment();

					String titleString = getResources().getString(R.string.sorry);
					String message = getResources().getString(R.string.an_error_occurred_while_trying_to_get_details_for_this_catch);
					alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 
							50, titleString, message, CatchesActivity.this, TAG);
					return;
				}
			} else {
				//the catch data belongs to someone else so we need it to be passed on
				mapIntent.putExtra("CATCH_DATA_SERIALIZED", catchData);
				mapIntent.putExtra("LAT_LNG_PARCELED", catchData.getCatchLocation());
			}
			mapIntent.putExtra("IS_FOR_MAP", true);
			startActivityForResult(mapIntent, Constants.CATCH_DETAILS_REQUEST_CODE);//start the details activity for result
		}

		/**
		 * Opens the same details screen with the comment flag and asks for the catch back on back
		 * press; selectedCatchData lets onActivityResult replace that exact object with the
		 * returned copy.
		 */
		private void didPressCommentButton(CatchData catchData) {
			new PinCatchInfo().catchData = catchData;
			Intent mapIntent = new Intent(CatchesActivity.this, PinCatchDetailsActivity.class);
			if(catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx()) {
				//this is our own catch so the catch data should have a pkMyCatches Value
				mapIntent.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());
				if(catchData.getPkMyCatches() <= 0) {
					dismissAlertFloatingFragment();

					String titleString = getResources().getString(R.string.sorry);
					String message = getResources().getString(R.string.an_error_occurred_while_trying_to_get_details_for_this_catch);
					alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 
							50, titleString, message, CatchesActivity.this, TAG);
					return;
				}
			} else {
				//the catch data belongs to someone else so we need it to be passed on
				mapIntent.putExtra("CATCH_DATA_SERIALIZED", catchData);
				mapIntent.putExtra("LAT_LNG_PARCELED", catchData.getCatchLocation());
			}
			mapIntent.putExtra("IS_FOR_COMMENT", "1");//marks this as a commenting operation
			mapIntent.putExtra("REQUEST_CATCH_DATA_ON_BACK_PRESS", true);//request that Catch Data be returned in onActivityResult once back is pressed
			selectedCatchData = catchData;
			startActivityForResult(mapIntent, Constants.CATCH_DETAILS_REQUEST_CODE);//start the details activity for result
		}

		/**
		 * Sharing has no screen of its own here; it opens the same details screen as a tap on the
		 * catch's top area.
		 */
		private void didPressShareButton(CatchData catchData) {
			Log.d(ADAPTERTAG, "didPressShareButton");
			didPressCatchTopBubbleArea(catchData);
		}

		/**
		 * A catch still waiting for its update cannot be opened: the alert is shown and the
		 * database refresh retried instead. Otherwise it is remembered as selected and opened like
		 * the pin path, without the map flag.
		 */
		private void didPressCatchTopBubbleArea(CatchData catchData) {
			if(isWaitingToUpdatePkMyCatches && catchData.getPkMyCatches() == updatedPkMyCatches) {
				dismissAlertFloatingFragment();

				String titleString = getResources().getString(R.string.sorry);
				String message = getResources().getString(R.string.can_not_view_a_non_updated_catch_until_my_catches_have_been_refreshed);
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 
						50, titleString, message, CatchesActivity.this, TAG);
				updateCatchForPkMyCatches(updatedPkMyCatches);
				return;
			}

			selectedCatchData = catchData;

			Intent mapIntent = new Intent(CatchesActivity.this, PinCatchDetailsActivity.class);
			if(catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx()) {
				//this is our own catch so the catch data should have a pkMyCatches Value
				mapIntent.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());
				if(catchData.getPkMyCatches() <= 0) {
					dismissAlertFloatingFragment();

					String titleString = getResources().getString(R.string.sorry);
					String message = getResources().getString(R.string.an_error_occurred_while_trying_to_get_details_for_this_catch);
					alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 
							50, titleString, message, CatchesActivity.this, TAG);
					return;
				}
			} else {
				//the catch data belongs to someone else so we need it to be passed on
				mapIntent.putExtra("CATCH_DATA_SERIALIZED", catchData);
				mapIntent.putExtra("LAT_LNG_PARCELED", catchData.getCatchLocation());
			}

			startActivityForResult(mapIntent, Constants.CATCH_DETAILS_REQUEST_CODE);//start the details activity for result
		}

		/**
		 * One holder per reused row, stored as the row's tag, so views are looked up once at
		 * inflation.
		 */
		private class CatchViewHolder {
			public RelativeLayout catchImageView1RelativeLayout;
			public LinearLayout catchImageView1LinearLayout;
			public ImageView catchImageView1;

			public RelativeLayout catchImageView2RelativeLayout;
			public LinearLayout catchImageView2LinearLayout;
			public ImageView catchImageView2;

			public RelativeLayout catchImageView3RelativeLayout;
			public LinearLayout catchImageView3LinearLayout;
			public ImageView catchImageView3;

			public RelativeLayout catchImageView4RelativeLayout;
			public LinearLayout catchImageView4LinearLayout;
			public ImageView catchImageView4;

			public TextView speciesNameTextView;
			public TextView baitNameTextView;
			public TextView weightTextView;
			public TextView dateTextView;
			public TextView locationTextView;

			public ThumbGalleryLayout catchesThumbGalleryLayout;

			public ImageView catchAnonymousImageView;

			public ImageView pinButtonImageView;
			public ImageView commentButtonImageView;
			public ImageView shareButtonImageView;
			public LinearLayout catchesInfoLinearLayout;
			public LinearLayout numberOfCommentsLinearLayout;
			public TextView numberOfCommentsTextView;

			public ImageView voteImgCatch1;
			public ImageView voteImgCatch2;
			public ImageView voteImgCatch3;
			public ImageView voteImgCatch4;

			public LinearLayout catchesInfoLayout;
			public LinearLayout catchNoteLinearLayout;
			public TextView catchNoteTextView;
			public HorizontalScrollView catchHorizontalScrollView;

			//panel for User Profile Bar
			public FrameLayout profilePanelFramelayout;
			public TextView publicCatchTextview;
			public TextView privateCatchTextview;
			public TextView publicPinTextview;
			public TextView privatePinTextview;
			public TextView followingTextView;
			public TextView followersTextView;
			public TextView userNameTextView;

			//more results panel
			public ImageView moreResultsImageView;
			public RelativeLayout moreResultsRelativeLayout;

			//promo panel layout
			public RelativeLayout catchPromoRelativeLayout;
			public TextView catchPromoTitleTextView;
			public ImageView catchPromoImageView;
		}
	}//END	private class CatchesAdapter extends ArrayAdapter<CatchData> 

	/**
	 * Rebuilds the user's own catches from the local database using the saved sort filters, for
	 * sorted mode with peopleType 2; the result lands in the static myCatchesArray.
	 */
	private class GetMyCatchesFromDatabase extends AsyncTask <Boolean, Void, Boolean> {
		private Context mContext;
		public GetMyCatchesFromDatabase(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Only filters that are switched on add keys to the query bundle; date and time bounds
			// are converted with getTimeStampFromDate.
			CatchSortInfo catchSortInfo = NewCommonFunctions.getCatchSortSettings(mContext);

			//Need to gather bundle up info		
			Bundle queryBundle = new Bundle();
			if(catchSortInfo.isCatchMonthOn) {
				queryBundle.putDouble("startDate", NewCommonFunctions.getTimeStampFromDate(catchSortInfo.startDate));
				queryBundle.putDouble("endDate", NewCommonFunctions.getTimeStampFromDate(catchSortInfo.endDate));

				queryBundle.putDouble("startTime", NewCommonFunctions.getTimeStampFromDate(catchSortInfo.startTime));
				queryBundle.putDouble("endTime", NewCommonFunctions.getTimeStampFromDate(catchSortInfo.endTime));
			}

			if(catchSortInfo.isCatchSpeciesOn) {
				queryBundle.putSerializable("speciesArray", catchSortInfo.speciesIdXArray);
			}

			if(catchSortInfo.isCatchBaitsOn) {
				queryBundle.putSerializable("baitArray", catchSortInfo.baitIdXArray);
			}

			if(catchSortInfo.isCatchWeightOn) {
				queryBundle.putFloat("minWeight", catchSortInfo.catchWeight);
			}

			if(catchSortInfo.isCatchLengthOn) {
				queryBundle.putFloat("minLength", catchSortInfo.catchLength);
			}

			if(catchSortInfo.catchesWithImagesOnly)
				queryBundle.putBoolean("catchesWithImagesOnly", true);

			ArrayList<CatchData> myDBMyCatchDataList = AppInstanceData.myFhDbHelper.getCatchesForUserWithMapFilter(String.valueOf(AppInstanceData.myUserInfo.getUseridx()), 1, -1.0, "", queryBundle);
			if(myDBMyCatchDataList.size() > 0) {
				// With images-only on, entries without a first image name are dropped again after
				// the query.
				if(catchSortInfo.catchesWithImagesOnly) {
					//if we wish to remove catches with no images
					ArrayList<CatchData> catchesWithImagesDataList = new ArrayList<CatchData>();
					for(int i = 0; i < myDBMyCatchDataList.size(); i++) {
						CatchData myDBMyCatchData = myDBMyCatchDataList.get(i);
						if(CommonFunctions.checkForNonEmptyAndNonNullString(myDBMyCatchData.getFirstImageName()))
							catchesWithImagesDataList.add(myDBMyCatchData);
					}
					myDBMyCatchDataList = catchesWithImagesDataList;
				}
			}

			// Assigned on the background thread and read by onPostExecute on the UI thread after
			// doInBackground returns.
			myCatchesArray = myDBMyCatchDataList;
			return true;
		}


		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// doInBackground always returns true here, so the list is shown through
			// updateListViewForMyCatches.
			if(result == true) {
				updateListViewForMyCatches();
			} else {
				dismissAlertFloatingFragment();

				String titleString = getResources().getString(R.string.sorry);
				String message = getResources().getString(R.string.an_error_occurred_while_trying_to_display_your_catches);
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 
						50, titleString, message, (FragmentActivity)mContext, TAG);
			}
		}
	}

	private void getMySortedCatchesAndUpdateScreen() {
		GetMyCatchesFromDatabase getMyCatchesFromDatabase = new GetMyCatchesFromDatabase(this);
		getMyCatchesFromDatabase.execute();
	}

	/**
	 * Logged-out users get the login prompt; otherwise the notifications screen opens only with a
	 * connection.
	 */
	@Override
	public void didPressNotificationBox() {
		dismissAllFragments();
		
		if(!AppInstanceData.myAppData.getIsUserLoggedIn()) {
			notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(
					R.id.dynamic_menu_bar_root_relativelayout, 
					50, 
					getString(R.string.not_logged_in_message_general), 
					this);
			return;
		}
		
		if(checkForValidConnection(true)) {
			Intent notificationIntent = CommonFunctions.getIntentWithNoTransitionAnimation(CatchesActivity.this, NotificationsActivity.class);
			startActivity(notificationIntent);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(refreshHeaderView) {
			catchesListView.onRefreshComplete();
			refreshHeaderView = false;
		}
		busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Handles the action strings delivered to this screen; list updates run only when the finished
	 * work matches the mode now shown.
	 */
	@Override
	public void performBroadcastAction(Context context, Intent intent, String action) {
		// On a session error every alert is replaced by the session warning, and the refresh of
		// the service named in ERROR_ENTITY is closed when it matches the current mode.
		if(action.equals("Undefined SessionID") || action.equals("Invalid SessionID")) {
			dismissAllFragments();
			alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(CatchesActivity.this, R.id.catchesActivityMainRelativeLayout, TAG);

			//this will complete the refresh if the broadcast matches the last action done
			String errorCallerName = intent.getStringExtra("ERROR_ENTITY");
			if(errorCallerName.equals("GetCatchListIntentService")) {
				completeRefreshOnMatchingCallerAndIfNeeded(ALL_CATCH_MODE);
			} else if(errorCallerName.equals("GetMyCatchListIntentService")) {
				completeRefreshOnMatchingCallerAndIfNeeded(MY_CATCH_MODE);
			} else if(errorCallerName.equals("GetSortedCatchesIntentService")) {
				completeRefreshOnMatchingCallerAndIfNeeded(SORTED_CATCH_MODE);
			}
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
		} else if(action.equals("ERROR_WITH_STRING")) {
			String errorCallerName = intent.getStringExtra("ERROR_ENTITY");
			String errorMessageString = null;
			// Both error actions handle the same service names; an unknown name shows no alert but
			// still hides the spinner.
			if(errorCallerName.equals("GetCatchListIntentService")) {
				completeRefreshOnMatchingCallerAndIfNeeded(ALL_CATCH_MODE);
				errorMessageString = getString(R.string.an_error_occurred_while_trying_to_get_all_catches);
			} else if(errorCallerName.equals("GetMyCatchListIntentService")) {
				completeRefreshOnMatchingCallerAndIfNeeded(MY_CATCH_MODE);
				errorMessageString = context.getString(R.string.an_error_occurred_while_trying_to_get_your_catches);
			} else if(errorCallerName.equals("GetSortedCatchesIntentService")) {
				errorMessageString = context.getString(R.string.an_error_occurred_while_trying_to_get_sorted_catches);
				completeRefreshOnMatchingCallerAndIfNeeded(SORTED_CATCH_MODE);
			}

			//if an error message is available an alert is shown
			if(CommonFunctions.checkForNonEmptyAndNonNullString(errorMessageString)) {
				dismissAllFragments();
				String titleString = getResources().getString(R.string.sorry);
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.dynamic_menu_bar_root_relativelayout, 
						50, titleString, errorMessageString, CatchesActivity.this, TAG);
			}
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);			
		} else if(action.equals("ERROR_NO_STRING")) {
			String errorCallerName = intent.getStringExtra("ERROR_ENTITY");
			String errorMessageString = null;
			if(errorCallerName.equals("GetCatchListIntentService")) {
				completeRefreshOnMatchingCallerAndIfNeeded(ALL_CATCH_MODE);
				errorMessageString = getString(R.string.an_error_occurred_while_trying_to_get_all_catches);
			} else if(errorCallerName.equals("GetMyCatchListIntentService")) {
				completeRefreshOnMatchingCallerAndIfNeeded(MY_CATCH_MODE);
				errorMessageString = context.getString(R.string.an_error_occurred_while_trying_to_get_your_catches);
			} else if(errorCallerName.equals("GetSortedCatchesIntentService")) {
				completeRefreshOnMatchingCallerAndIfNeeded(SORTED_CATCH_MODE);
				errorMessageString = context.getString(R.string.an_error_occurred_while_trying_to_get_sorted_catches);
			}

			//if an error message is available an alert is shown
			if(CommonFunctions.checkForNonEmptyAndNonNullString(errorMessageString)) {
				dismissAllFragments();
				String titleString = getResources().getString(R.string.sorry);
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.dynamic_menu_bar_root_relativelayout, 
						50, titleString, errorMessageString, CatchesActivity.this, TAG);
			}
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
		} else if (action.equals("ALERT_FRAGMENT_RESULT")) {
			if(intent.getStringExtra("CALLING_ENTITY").equals("DISPLAY_LOGIN_FRAGMENT")) {
				String result = intent.getStringExtra("RESULT");
				// YES opens the login screen only with a connection; without one the no-connection
				// alert replaces the prompt.
				if(result.equals("YES")) {
					if(checkForValidConnection(true)) {
						dismissNotLoggedInFloatingFragment();
						launchLoginScreen();//so the user can login can do tasks not available if not logged in
					}			
				} else if(result.equals("NO")) {
					dismissNotLoggedInFloatingFragment();
				} else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
					if(alertFloatingFragment != null)
						dismissAlertFloatingFragment();
					else if(notLoggedInAlertFloatingFragment != null)
						dismissNotLoggedInFloatingFragment();
				}		
			} else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
				//handle your own events here
				String result = intent.getStringExtra("RESULT");
				if(result.equals("OK")) {
					dismissAlertFloatingFragment();
				} else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
					dismissAlertFloatingFragment();
				}
			}
		} else if (action.equals("UPDATE_FOR_LOGIN_STATUS")) {
			// On a login-status update the only work done here is the upgrade toast.
			if(AppInstanceData.NEED_FISHHUNTER_UPGRADE) {
				String alartMessage = getResources().getString(R.string.please_upgrade_to_version) + " " + AppInstanceData.LATEST_FISHHUNTER_VERSION;
				NewCommonFunctions.showCenterToast(getApplicationContext(), alartMessage, Toast.LENGTH_LONG);
			}
		} else if (action.equals("DID_FINISH_GETTING_CATCHES_FOR_NEWS_FEED")) {
			if(currentMode == ALL_CATCH_MODE) {
				updateListViewForAllCatches();
			}
		} else if(action.equals("DID_FINISH_GETTING_CATCHES_FOR_MY_CATCHES")) {
			if(currentMode == MY_CATCH_MODE) {
				// In my-catches mode an empty result shows a toast, the list is rebuilt, and a
				// pending catch update is then applied and cleared.
				if(myCatchesArray == null || myCatchesArray.size()==0){
					String alartMessage = getResources().getString(R.string.you_have_not_added_any_catches);
					NewCommonFunctions.showCenterToast(getApplicationContext(), alartMessage, Toast.LENGTH_SHORT);
				}
				updateListViewForMyCatches();
				if(isWaitingToUpdatePkMyCatches) {
					updateCatchForPkMyCatches(updatedPkMyCatches);
					isWaitingToUpdatePkMyCatches = false;
				}
			} else if(currentMode == SORTED_CATCH_MODE) {
				// In sorted mode this broadcast means the download started by getSortedCatchesList
				// for peopleType 2 has finished, so the local sorted query runs now.
				if(myCatchesArray == null || myCatchesArray.size()==0){
					String alartMessage = getResources().getString(R.string.there_were_no_catches_found);
					NewCommonFunctions.showCenterToast(getApplicationContext(), alartMessage, Toast.LENGTH_SHORT);
				}
				//when my catches were updated in sorted mode, re-run the local sorted query
				getMySortedCatchesAndUpdateScreen();
			}
		} else if(action.equals("DID_GET_CURRENT_CONTEST")) {
			//if the current contest data has been retrieved we update the list view adapter and data
			if(intent.hasExtra("RESULT")){
				// A true RESULT rebuilds the contest list only in contest mode; false shows an
				// error whatever the mode.
				if(intent.getBooleanExtra("RESULT", false)){
					if(currentMode == CONTEST_MODE){
						updateListViewForContest();
					}
				} else {
					dismissAllFragments();
					String titleString = getResources().getString(R.string.sorry);
					String messageString = getResources().getString(R.string.an_error_occurred_while_trying_get_contest_data);
					alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 
							50, 
							titleString, 
							messageString,
							CatchesActivity.this, 
							TAG);	
				}
			}
		} else if(action.equals("DID_FINISH_GETTING_CATCHES_FOR_SORTED_CATCHES")) {
			// An empty sorted result shows a toast, and the list is still rebuilt so it shows
			// empty.
			if(currentMode == SORTED_CATCH_MODE) {
				if(sortedCatchesArray == null || sortedCatchesArray.size()==0){
					String alartMessage = getResources().getString(R.string.there_were_no_catches_found);
					NewCommonFunctions.showCenterToast(getApplicationContext(), alartMessage, Toast.LENGTH_SHORT);
				}
				updateListViewForSortedCatches();
			}
		} else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
			dismissAllFragments();

			String titleString = getResources().getString(R.string.new_notification);
			// The notification text comes from the "message" extra and is shown in an OK alert.
			String notificationMessage = intent.getExtras().getString("message");

			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 
					50, titleString, notificationMessage, this, TAG);
		} else if (action.equals("DID_FINISH_UPLOADING_MY_CATCHES")) {
			// After uploads finish, the pending catch is read again from the database and the
			// waiting flag cleared, so the catch can be opened.
			updateCatchForPkMyCatches(updatedPkMyCatches);
			isWaitingToUpdatePkMyCatches = false;
		}
	}//END public void performBroadcastAction(Context context, Intent intent, String action) {

	private void launchLoginScreen() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	private void dismissNotLoggedInFloatingFragment() {
		// Nulling the static reference makes later calls no-ops until a new prompt is shown.
		if(notLoggedInAlertFloatingFragment != null) {
			notLoggedInAlertFloatingFragment.removeFragment();
			notLoggedInAlertFloatingFragment = null;
		}
	}

	//*************************************************************************************************
	//							ALERT BOX SHOW AND HIDE METHODS START
	//*************************************************************************************************
	private void dismissAlertFloatingFragment() {
		// Same pattern for the general alert: remove, then null so a second call does nothing.
		if(alertFloatingFragment != null) {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}

	private void dismissAllFragments() {
		dismissAlertFloatingFragment();
		dismissNotLoggedInFloatingFragment();
	}

	private void displayNoConnectionAlert() {
		// Any open alert is removed first, so only the no-connection alert remains.
		dismissAllFragments();
		String titleString = getResources().getString(R.string.sorry);
		String message = getResources().getString(R.string.you_need_a_valid_internet_connection);
		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 
				50, titleString, message, this, TAG);
	}

	//*************************************************************************************************
	//							ALERT BOX SHOW AND HIDE METHODS END
	//*************************************************************************************************
	private void updateListViewForAllCatches() {
		// Points catchDataList at the static all-catches list, sets the catch image URL, builds a
		// new fetcher and adapter, then hides the spinner and closes a matching pull.
		if(allCatchesArray == null)
			allCatchesArray = new ArrayList<CatchData>();

		catchDataList = allCatchesArray;
		directoryUrl = Constants.IMAGES_URL;
		setupImageManager(R.dimen.image_bigthumbnail_size);

		if(isDeviceTablet)
			allCatchesAdapter = new CatchesAdapter(this, R.layout.list_item_catches_large, catchDataList);
		else
			allCatchesAdapter = new CatchesAdapter(this, R.layout.list_item_catches, catchDataList);
		catchesListView.setAdapter(allCatchesAdapter);
		busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
		completeRefreshOnMatchingCallerAndIfNeeded(ALL_CATCH_MODE);
	}

	private void updateListViewForMyCatches() {
		// Same steps as the all-catches update over myCatchesArray; deleteCatchAndUpdateScreen and
		// the database task rely on it replacing myCatchesAdapter.
		if(myCatchesArray == null)
			myCatchesArray = new ArrayList<CatchData>();

		catchDataList = myCatchesArray;
		directoryUrl = Constants.IMAGES_URL;
		setupImageManager(R.dimen.image_bigthumbnail_size);

		if(isDeviceTablet)
			myCatchesAdapter = new CatchesAdapter(this, R.layout.list_item_catches_large, catchDataList);
		else
			myCatchesAdapter = new CatchesAdapter(this, R.layout.list_item_catches, catchDataList);
		catchesListView.setAdapter(myCatchesAdapter);
		busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
		completeRefreshOnMatchingCallerAndIfNeeded(MY_CATCH_MODE);
	}

	private void updateListViewForSortedCatches() {
		// catchDataList follows the sorted list even when it is empty; then the adapter is cleared
		// instead of built.
		if(sortedCatchesArray == null)
			sortedCatchesArray = new ArrayList<CatchData>();

		catchDataList = sortedCatchesArray;

		if(sortedCatchesArray != null && sortedCatchesArray.size()>0) {
			directoryUrl = Constants.IMAGES_URL;
			setupImageManager(R.dimen.image_bigthumbnail_size);

			if(isDeviceTablet) 
				sortedCatchesAdapter = new CatchesAdapter(this, R.layout.list_item_catches_large, catchDataList);
			else
				sortedCatchesAdapter = new CatchesAdapter(this, R.layout.list_item_catches, catchDataList);
			catchesListView.setAdapter(sortedCatchesAdapter);
		} else
			catchesListView.setAdapter(null);

		busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
		completeRefreshOnMatchingCallerAndIfNeeded(SORTED_CATCH_MODE);
	}

	private void updateListViewForContest() {
		// Contests use the contest upload directory, huge thumbnails and the no-catch image as
		// loading placeholder when it exists. catchDataList is left pointing at the last catch
		// list.
		Log.d(TAG, "updateListViewForContest");
		if(contestDataArray == null)
			contestDataArray = new ArrayList<ContestData>();

		if(contestDataArray.size() > 0) {
			directoryUrl = Constants.CONTEST_FULL_UPLOAD_DIR;

			int contestDetailLayoutResource;
			if(isDeviceTablet)
				contestDetailLayoutResource = R.layout.list_item_contest_detail_large;
			else
				contestDetailLayoutResource = R.layout.list_item_contest_detail;
			setupImageManager(R.dimen.image_hugethumbnail_size);

			if(AppInstanceData.noCatchImage != null)
				mImageFetcher.setLoadingImage(AppInstanceData.noCatchImage);

			contestAdapter = new ContestAdapter(this, contestDetailLayoutResource, contestDataArray);
			catchesListView.setAdapter(contestAdapter);
		} else
			catchesListView.setAdapter(null);

		busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

		completeRefreshOnMatchingCallerAndIfNeeded(CONTEST_MODE);
	}

	/**
	 * Binds one contest per row; tapping the row or the enter button opens its details, and the
	 * vote button does so with didPressVote set.
	 */
	public class ContestAdapter extends ArrayAdapter<ContestData> {

		int layoutResourceId;
		private Context mContext;
		private List<ContestData> contestDataList = null;
		private AbsListView.LayoutParams mImageViewLayoutParams; 
		private ImageDownloaderRubin imageDownloader;

		public ContestAdapter(Context context, int layoutResourceId, List<ContestData> contestdatalist) {
			super(context, layoutResourceId, contestdatalist);
			this.layoutResourceId = layoutResourceId;
			this.contestDataList = contestdatalist;
			this.mContext = context;//the provided Activity context

			imageDownloader = new ImageDownloaderRubin(context);
			imageDownloader.setMode(ImageDownloaderRubin.CONTEST_MODE);

			mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}//END public ContestAdapter(Context context, int layoutResourceId, List<ContestData> contestdatalist) {

		/**
		 * One holder per reused contest row, stored as its tag; the image view is created in code
		 * and added to its placeholder layout.
		 */
		public class ContestDetailHolder {
			/*layout*/RelativeLayout contestBubbleRelativeLayout;
			/*layout*/TextView contestTitleTextView; 
			/*layout*/LinearLayout contestImageViewLinearLayout; 
			/*layout*/TextView contestDescriptionTextView;
			/*layout*/TextView contestDeadlineTextView;
			/*layout*/ImageView enterContestButtonImageView;
			/*layout*/ImageView voteForContestButtonImageView;
			/*layout*/ImageView contestImageView;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ContestDetailHolder tempHolder = null;
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(layoutResourceId, parent, false);

				tempHolder = new ContestDetailHolder();
				tempHolder.contestBubbleRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.contestBubbleRelativeLayout);
				tempHolder.contestTitleTextView = (TextView) convertView.findViewById(R.id.contestTitleTextView);
				tempHolder.contestDescriptionTextView = (TextView) convertView.findViewById(R.id.contestDescriptionTextView);
				tempHolder.contestDeadlineTextView = (TextView) convertView.findViewById(R.id.contestDeadlineTextView);

				tempHolder.enterContestButtonImageView = (ImageView) convertView.findViewById(R.id.enterContestButtonImageView);
				tempHolder.voteForContestButtonImageView = (ImageView) convertView.findViewById(R.id.voteForContestButtonImageView);
				tempHolder.contestImageViewLinearLayout = (LinearLayout) convertView.findViewById(R.id.contestImageViewLinearLayout);

				tempHolder.contestImageView = new SonarRecyclingImageView(mContext);
				tempHolder.contestImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				tempHolder.contestImageView.setLayoutParams(mImageViewLayoutParams);
				tempHolder.contestImageViewLinearLayout.addView(tempHolder.contestImageView);

				convertView.setTag(tempHolder);
			} else {
				tempHolder = (ContestDetailHolder) convertView.getTag();
			}

			// The click listeners capture this position and read contestDataList again on click.
			final ContestData contestData = contestDataList.get(position);
			if (contestData != null){

				convertView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						didPressEnterContest(position);
					}
				});

				if(CommonFunctions.checkForNonEmptyAndNonNullString(contestData.contestName))
					tempHolder.contestTitleTextView.setText(contestData.contestName.toUpperCase(Locale.getDefault()));
				else
					tempHolder.contestTitleTextView.setText(getResources().getString(R.string.na));

				if(CommonFunctions.checkForNonEmptyAndNonNullString(contestData.contestDescription))
					tempHolder.contestDescriptionTextView.setText(contestData.contestDescription);
				else
					tempHolder.contestDescriptionTextView.setText(getResources().getString(R.string.na));

				// The deadline shows only month and day, prefixed by the enter-by string and
				// upper-cased.
				String dueDateString = getDateStringFromDate(contestData.contestEnd);
				if(CommonFunctions.checkForNonEmptyAndNonNullString(dueDateString)) {
					String deadLineString = getString(R.string.enter_your_catch_by) + " ";
					deadLineString += dueDateString;
					tempHolder.contestDeadlineTextView.setText(deadLineString.toUpperCase(Locale.getDefault()));
				} else
					tempHolder.contestDeadlineTextView.setText(getResources().getString(R.string.na));

				tempHolder.enterContestButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(){
					@Override
					public boolean onSuccessfulClick() {
						didPressEnterContest(position);
						return false;//false means event has not been consumed, true would mean that on touch would not automatically call an onclick event after
					}
				});
				
				tempHolder.voteForContestButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(){
					@Override
					public boolean onSuccessfulClick() {
						didPressVoteForContest(position);
						return false;//false means event has not been consumed, true would mean that on touch would not automatically call an onclick event after
					}
				});

				String contestImageName = contestData.contestImageName;
				if(CommonFunctions.checkForNonEmptyAndNonNullString(contestImageName)) {
					mImageFetcher.loadImage(directoryUrl + contestImageName, tempHolder.contestImageView);
				}
			}//END if (contestData != null){

			//resize image to be square
			final ImageView contestImageView = tempHolder.contestImageView;
			// Makes the image square: its height is set to the measured width when the width is
			// already known, and again after the next layout pass.
			int catchImageWidth = contestImageView.getMeasuredWidth();
			if(catchImageWidth > 0 && contestImageView.getLayoutParams().height != catchImageWidth)
				contestImageView.getLayoutParams().height = catchImageWidth;

			// The listener removes itself after one pass; if it changed a height, the adapter is
			// notified so rows bind again with the new size.
			ViewTreeObserver vto = catchesListView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int width = contestImageView.getMeasuredWidth();
					if(contestImageView.getLayoutParams().height != width) {
						contestImageView.getLayoutParams().height = width;
						if(contestAdapter != null) {//possibly may not have created it yet
							contestAdapter.notifyDataSetChanged();
							catchesListView.invalidate();
						}
					}
					NewCommonFunctions.removeGlobalLayoutListener(catchesListView, this);
				}
			});

			//set max lines for description on tablet
			if(isDeviceTablet) {
				final TextView contestDescriptionTextView = tempHolder.contestDescriptionTextView;
				ViewTreeObserver vto2 = contestDescriptionTextView.getViewTreeObserver();
				vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int availableHeight = contestDescriptionTextView.getMeasuredHeight() - contestDescriptionTextView.getTotalPaddingTop() - contestDescriptionTextView.getTotalPaddingBottom();
						int lineHeight = contestDescriptionTextView.getLineHeight();

						int numberOfLinesThatWillFit = availableHeight / lineHeight;
						contestDescriptionTextView.setMaxLines(numberOfLinesThatWillFit);
						NewCommonFunctions.removeGlobalLayoutListener(contestDescriptionTextView, this);
					}
				});
			}

			return convertView;
		}//END public View getView(final int position, View convertView, ViewGroup parent) {

		/**
		 * Needs a connection; sends the whole ContestData at this position to
		 * ContestDetailActivity.
		 */
		private void didPressEnterContest(int position){
			if(checkForValidConnection(true)) {
				Intent viewContestIntent = new Intent(
						CatchesActivity.this,
						ContestDetailActivity.class);

				viewContestIntent.putExtra("contestData", contestDataList.get(position));
				startActivity(viewContestIntent);
			}
		}

		/**
		 * Same as entering, plus didPressVote so the details screen knows the vote button was
		 * used.
		 */
		private void didPressVoteForContest(int position){
			if(checkForValidConnection(true)) {
				Intent viewContestIntent = new Intent(
						CatchesActivity.this,
						ContestDetailActivity.class);

				viewContestIntent.putExtra("contestData", contestDataList.get(position));
				viewContestIntent.putExtra("didPressVote", true);

				startActivity(viewContestIntent);
			}
		}

		/**
		 * Returns the short month name, a space and the day of the month in the device locale,
		 * with no year.
		 */
		private String getDateStringFromDate(Date date){
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			String month = calendar.getDisplayName(Calendar.MONTH,Calendar.SHORT, Locale.getDefault()) + " ";//e.g. Jul 
			String dateString = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));//e.g. 21
			String monthDateString = month + dateString;
			return monthDateString;
		}

	}//END public class ContestAdapter extends ArrayAdapter<ContestData> {...
}//END public class CatchesActivity
