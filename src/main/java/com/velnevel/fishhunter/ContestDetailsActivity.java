/*
 * Shows one contest passed in by the caller and lets the user enter it, open its rules, or view
 * its entries. onCreate reads the extras, wires up the views and starts a background service that
 * fetches the user's contest entries. The result comes back as a broadcast, which
 * performBroadcastAction handles. A successful result sets didGetContestantEntriesSuccessfully,
 * stores the system user id and records whether this contest is already entered. Enter does
 * nothing, and vote shows an error, until that success arrives. The receiver exists only between
 * onResume and onPause, and screen values are refreshed after the first layout pass, on every
 * resume and after a successful entry.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.ContestData;
import com.velnevel.fishhunter.data.ContestantData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.Date;

public class ContestDetailsActivity extends FragmentActivity
{
	/**
	 * Simple class name, passed to every floating alert so that ALERT_FRAGMENT_RESULT broadcasts
	 * can be matched back to this screen through their CALLING_ENTITY extra.
	 */
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Contest being shown, read from the CONTEST_DATA_SERIALIZED extra; stays null if that extra
	 * is absent. Its entry count is bumped locally after an entry, and it is handed back to the
	 * caller as NEW_CONTEST_DATA.
	 */
	private ContestData mContestData;

	// UI Components
	private AlertFloatingFragment alertFloatingFragment;
	/**
	 * Made visible while the entries service runs and hidden again on its success or on any of its
	 * error broadcasts.
	 */
	private ProgressBar busyIndicatorProgressBar;
	
	// For Handling broadcast messages
	private BroadcastReceiver mReceiver;

	/**
	 * Set true only by DID_GET_USER_ENTRIES and set false by the entries-service error broadcasts;
	 * both the enter and the vote buttons check it first.
	 */
	private Boolean didGetContestantEntriesSuccessfully = false;
	/**
	 * True when the caller asked to jump straight to the entries: a blocking dialog is shown until
	 * the fetch ends, and then the vote action runs on its own.
	 */
	private boolean didPressVote;
	/**
	 * Only created when didPressVote is true, which is why every dismiss of it is guarded by that
	 * flag.
	 */
	private ProgressDialog progressDialog;
	private boolean isBusyGettingDataFromCommentUpload;
	/**
	 * Set from the fetched entries list or after the entry screen reports success; once true, the
	 * entry screen is not opened again.
	 */
	private Boolean isAlreadyEnteredIntoContest = false;
	
	
	///////////////////////////////////////////////////////////////////
	// 		START OF CONTEST DETAILS VARIABLE DECLARATIONS
	///////////////////////////////////////////////////////////////////
	//
	// Control references
	private ImageView backButtonImageView;
	private RelativeLayout backButtonRelativeLayout;
	private RelativeLayout contestDetailsEnterButtonRelativeLayout;
	private RelativeLayout contestDetailsViewRulesMainRelativeLayout;
	private TextView contestDetailsViewRulesTextView;
	/**
	 * Rules label with an underline over its full length.
	 */
	private SpannableString mSpanString;
	
	
	///////////////////////////////
	// image manager vars
	///////////////////////////////
	private static final String IMAGE_CACHE_DIR = "thumbs";
	/**
	 * Pixel size read from the dimension resource and given to the image fetcher.
	 */
	private int mImageThumbSize;
	// for loading in the contest image
	private RelativeLayout contestDetailsImageViewRelativeLayout;
	private ImageView contestImageView;
	/**
	 * Match-parent params shared by the image view that is created in code.
	 */
	private LinearLayout.LayoutParams mImageViewLayoutParams;
	/**
	 * Built in onCreate; the contest image URL is this base plus the image name plus "/size/600".
	 */
	private String contestImagesDirectoryUrl;
	// for retrieving images
	private SonarImageFetcher mImageFetcher;

	
	///////////////////////////////
	// screen sizes
	///////////////////////////////
	private RelativeLayout contestDetailsMainRelativeLayout;
	/**
	 * Measured width of the main layout, used as the height of the image container so the image
	 * area is square; 0 until the first layout pass.
	 */
	private int viewWidth;

	
	///////////////////////////////
	// textviews
	///////////////////////////////
	private TextView subTitleTextView;
	private TextView titleTextView;

	private TextView contestDetailsFirstPrizeTextView;
	private TextView contestDetailsSecondPrizeTextView;
	private TextView contestDetailsThirdPrizeTextView;
	private TextView contestDetailsDescriptionDetailsTextView;
	private TextView contestDetailsHowEnterDetailsTextView;
	private TextView contestDetailEnterNowButtonBottomTextView;
	private LinearLayout contestDetailEnterNowButtonLinearLayout;
	private RelativeLayout contestDetailVoteButtonRelativeLayout;
	/**
	 * Taken from the contest_api_user_id extra of DID_GET_USER_ENTRIES and overwritten only by a
	 * non-empty value; both entering and viewing entries need it.
	 */
	private String contestSystemUserIDX;
	


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contest_details);

		
		//
		// Add a global layout listener for sizing the images correctly 
		//
		ViewTreeObserver vto;
		
		///////////////////////////////////////////////////////////////////
		// 		START OF CONTEST DETAILS
		///////////////////////////////////////////////////////////////////
		//
		mImageViewLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT);  
		
		//
		// Contest Images Base directory
		//
		contestImagesDirectoryUrl = Constants.CONTEST_IMAGE_SERVER_URL + Constants.CONTEST_ENTRIES_DIR + "/";

		// Must run before anything calls updateScreenValues, because that method uses
		// mImageFetcher to load the contest image.
		setupImageManager(R.dimen.image_hugethumbnail_size);
		
		// Extras are read first so mContestData and the optional progress dialog exist before the
		// views are filled.
		decodeExtras();
		createControlReferences();

		// The listener is attached to contestDetailsMainRelativeLayout, which
		// createControlReferences has just looked up, so this call must follow it.
		vto = contestDetailsMainRelativeLayout.getViewTreeObserver();
		// The width is only known after layout; the listener removes itself on its first call, so
		// the sizing runs once per creation.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				NewCommonFunctions.removeGlobalLayoutListener(contestDetailsMainRelativeLayout, this);

				viewWidth = contestDetailsMainRelativeLayout.getMeasuredWidth();			
				updateScreenValues();
			}
		});

		// The fetch result is not returned here; it arrives later as a broadcast handled by
		// performBroadcastAction.
		getUserContestEntries();
	}

	///////////////////////////////////////////////////////////////////
	// 			START OF HTTP REQUEST METHODS
	///////////////////////////////////////////////////////////////////
	
	//
	// Get the existing entries for this current user
	//
	private void getUserContestEntries()
	{
		// When offline, an alert is shown instead. The vote dialog is also dismissed here, because
		// no broadcast will come to close it.
		if (checkForValidConnection(true))
		{
			busyIndicatorProgressBar.setVisibility(View.VISIBLE);
			// The service is started with no extras; it reports back through the app broadcast
			// that this screen filters on.
			Intent intent = new Intent(this, GetDataFromServerServices.GetEntriesForUserIntentService.class);
			startService(intent);
		}
		else if (didPressVote) progressDialog.dismiss();
	}// end of private void getUserContestEntries()
	
	
	private boolean checkForValidConnection(boolean warnUser)
	{
		// Reports connectivity as given by IOUtils; when warnUser is true, a failure also replaces
		// any current alert with the no-connection alert.
		if (!IOUtils.checkConnectivity(this))
		{
			if (warnUser) displayNoConnectionAlert();
			return false;
		}
		else return true;
	}// end of private boolean checkForValidConnection(boolean warnUser)
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
		{
			// 6002 is the request code that didPressEnterNow uses when it opens
			// EnterContestV2Activity.
			if (requestCode == 6002)
			{
				// The entry screen reports success through the DID_ENTER_CONTEST extra; a missing
				// extra counts as not entered.
				boolean didEnterContest = data.getBooleanExtra("DID_ENTER_CONTEST", false);
				if (didEnterContest)
				{
					isAlreadyEnteredIntoContest = true;
					dismissAlertFloatingFragment();
					alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailsMainRelativeLayout, 50, 
							getResources().getString(R.string.sorry), getResources().getString(R.string.you_have_been_entered_into_this_contest), 
							this, TAG);
					
					// update the text view
					if (mContestData != null)
					{
						// Only the local count changes, with no new request. For example, 4
						// entries become 5, and updateScreenValues rebuilds the label as the
						// plural text with 5.
						mContestData.numberOfContestEntries++;
						updateScreenValues();
					}
				}
			}
		}
	}// end of protected void onActivityResult(int requestCode, int resultCode, Intent data)
	
	///////////////////////////////////////////////////////////////////
	// 		END OF HTTP REQUEST METHODS
	///////////////////////////////////////////////////////////////////	


	private void displayNoConnectionAlert()
	{
		// Any current alert is removed first, so alertFloatingFragment only ever tracks the alert
		// on screen.
		dismissAlertFloatingFragment();
		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailsMainRelativeLayout, 50, 
				getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), 
				this, TAG);
	}// end of private void displayNoConnectionAlert()


	private void decodeExtras()
	{
		Bundle extras;
		extras = this.getIntent().getExtras();
		if (extras != null)
		{
			// Each key is read only if present, so a missing key leaves mContestData null and
			// didPressVote false.
			if (extras.containsKey("CONTEST_DATA_SERIALIZED")) 
				mContestData = (ContestData) extras.getSerializable("CONTEST_DATA_SERIALIZED");
		
			if (extras.containsKey("didPressVote"))
			{
				didPressVote = this.getIntent().getBooleanExtra("didPressVote", false);
			}
		}// end of if (extras != null)
		
		if (didPressVote)
		{			
			// The dialog is indeterminate and cannot be cancelled (true, false), so the user waits
			// until the fetch succeeds, fails or finds no connection.
			progressDialog = ProgressDialog.show(this, getResources().getString(R.string.processing_contest_data), 
					getString(R.string.pleaseWait), true, false);			
		}
	}// end of private void decodeExtras()

	
	private void createControlReferences()
	{
		///////////////////////////////////////////////////////////////////
		// 		START OF DETAILS CONTROL REFERENCE DEFINITIONS
		///////////////////////////////////////////////////////////////////
		//
		titleTextView = (TextView)findViewById(R.id.titleTextView);
		// Placeholder text until setTitle fills in the contest name and dates in onResume.
		titleTextView.setText(getResources().getString(R.string.na));
		
		subTitleTextView = (TextView)findViewById(R.id.subTitleTextView);
		subTitleTextView.setText(getResources().getString(R.string.na));
		
		backButtonRelativeLayout = (RelativeLayout)findViewById(R.id.backButtonRelativeLayout);
		backButtonRelativeLayout.setVisibility(View.VISIBLE);
		
		backButtonImageView = (ImageView)findViewById(R.id.backButtonImageView);
		// The tint listener calls onSuccessfulClick on a completed tap, which runs the same back
		// path as the system back key.
		backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{
			@Override
			public boolean onSuccessfulClick()
			{
				didPressBackButton();
				return false;
			}
		});
		
		contestDetailsMainRelativeLayout = (RelativeLayout)findViewById(R.id.contestDetailsMainRelativeLayout);
		contestDetailsImageViewRelativeLayout = (RelativeLayout)findViewById(R.id.contestDetailsImageViewRelativeLayout);
		
		// Created in code with the application context and stretched with FIT_XY, so it fills the
		// container that updateScreenValues makes square.
		contestImageView = new SonarRecyclingImageView(this.getApplicationContext());
		contestImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		contestImageView.setLayoutParams(mImageViewLayoutParams);
		contestDetailsImageViewRelativeLayout.addView(contestImageView);
		
		contestDetailsFirstPrizeTextView = (TextView)findViewById(R.id.contestDetailsFirstPrizeTextView);
		contestDetailsSecondPrizeTextView = (TextView)findViewById(R.id.contestDetailsSecondPrizeTextView);
		contestDetailsThirdPrizeTextView = (TextView)findViewById(R.id.contestDetailsThirdPrizeTextView);
		contestDetailsDescriptionDetailsTextView = (TextView)findViewById(R.id.contestDetailsDescriptionDetailsTextView);
		
		contestDetailsViewRulesTextView = (TextView)findViewById(R.id.contestDetailsViewRulesTextView);
		String tempSimpleText = getResources().getString(R.string.rules_and_regs);
		
		mSpanString = new SpannableString(tempSimpleText);
	    // The span runs from index 0 to the full length, underlining the whole label.
	    mSpanString.setSpan(new UnderlineSpan(), 0, tempSimpleText.length(), 0);
	    contestDetailsViewRulesTextView.setText(mSpanString);
		
		contestDetailsHowEnterDetailsTextView = (TextView)findViewById(R.id.contestDetailsHowEnterDetailsTextView);
		contestDetailsHowEnterDetailsTextView.setText(getResources().getString(R.string.simply_register_for_the_contest));
		
		contestDetailEnterNowButtonBottomTextView = (TextView)findViewById(R.id.contestDetailEnterNowButtonBottomTextView);
		
		contestDetailsEnterButtonRelativeLayout = (RelativeLayout)findViewById(R.id.contestDetailsEnterButtonRelativeLayout);
		// This container and the button below both call didPressEnterNow, so both lead to the same
		// checks.
		contestDetailsEnterButtonRelativeLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				didPressEnterNow();
			}
		});
		
		contestDetailsViewRulesMainRelativeLayout = (RelativeLayout)findViewById(R.id.contestDetailsViewRulesMainRelativeLayout);
		contestDetailsViewRulesMainRelativeLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				didPressRulesAndRegulations();
			}
		});
		
		contestDetailEnterNowButtonLinearLayout = (LinearLayout)findViewById(R.id.contestDetailEnterNowButtonLinearLayout);
		contestDetailEnterNowButtonLinearLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				didPressEnterNow();
			}
		});
		
		contestDetailVoteButtonRelativeLayout = (RelativeLayout)findViewById(R.id.contestDetailVoteButtonRelativeLayout);
		// Opens the entries list, but only after the entries fetch has succeeded.
		contestDetailVoteButtonRelativeLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				didPressVoteViewEntries();
			}
		});
		
		//
		// The rest of the user interfaces
		//
		busyIndicatorProgressBar = (ProgressBar)findViewById(R.id.busyIndicatorProgressBar);
		
	}// end of private void createControlReferences()
	
	private void didPressBackButton()
	{
		// The launching intent is reused as the result, so the caller gets its own extras back
		// plus the possibly updated contest data.
		Intent returnData = getIntent();
		returnData.putExtra("NEW_CONTEST_DATA", mContestData);
		setResult(Activity.RESULT_OK, returnData);
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		// Routes system back through the same path, so the caller gets NEW_CONTEST_DATA whichever
		// way the user leaves.
		didPressBackButton();
		super.onBackPressed();
	}// end of public void onBackPressed()	

	
	private void didPressRulesAndRegulations()
	{
		// The rules page opens in WebActivity only when online; otherwise the no-connection alert
		// is shown.
		if (checkForValidConnection(true))
		{
			Intent i = new Intent(this, WebActivity.class);
			i.putExtra("TITLE", getResources().getString(R.string.rules_and_regs));
			i.putExtra("CONTENT_URL", "http://www.contests.example/contest-rules-regulations");
			i.putExtra("SCREEN_NAME", "RULES AND REGULATIONS SCREEN");
			startActivity(i);
		}
	}
	
	private void didPressVoteViewEntries()
	{
		// Before a successful fetch, an error alert is shown. With 0 entries, a "no entries" alert
		// is shown. Otherwise the entries screen opens only if a system user id was received.
		if (didGetContestantEntriesSuccessfully)
		{
			if (mContestData.numberOfContestEntries == 0)
			{
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailsMainRelativeLayout, 50, 
						getResources().getString(R.string.sorry), getResources().getString(R.string.there_are_no_entries_for_this_contest), 
						this, TAG);
			}
			else if (CommonFunctions.checkForNonEmptyAndNonNullString(contestSystemUserIDX))
			{
				// The entries screen gets the whole contest plus its name, id, system user id and
				// the current entry count.
				Intent i = new Intent(this, ContestViewEntriesActivity.class);
				i.putExtra("CONTEST_DATA", mContestData);
				i.putExtra("CONTEST_TITLE", mContestData.contestName);
				i.putExtra("CONTEST_IDX", mContestData.contestIDX);
				
				if (CommonFunctions.checkForNonEmptyAndNonNullString(contestSystemUserIDX))
					i.putExtra("CONTEST_SYSTEM_USERIDX", contestSystemUserIDX);
				
				i.putExtra("TOTAL_NUMBER_OF_ENTRIES", mContestData.numberOfContestEntries);
				startActivity(i);
			}// end of else - there are entries for this contest
		}// end of if (didGetContestantEntriesSuccessfully)
		else
		{
			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailsMainRelativeLayout, 50, 
					getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_get_contest_data),
					this, TAG);		
		}
	}// end of private void didPressVoteViewEntries()
	
	
	private void didPressEnterNow()
	{
		// If the entries fetch has not succeeded yet, the press is ignored without any message.
		if (didGetContestantEntriesSuccessfully)
		{
			// The end date is checked first. A contest whose end is even a millisecond before the
			// current time shows the "ended" alert, whatever the other checks would say.
			if (new Date().after(mContestData.contestEnd))
			{
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailsMainRelativeLayout, 50, 
						getResources().getString(R.string.sorry), getResources().getString(R.string.this_contest_has_ended), 
						this, TAG);				
			}// end of if this contest has ended
			else if (!CommonFunctions.checkForNonEmptyAndNonNullString(contestSystemUserIDX))
			{
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailsMainRelativeLayout, 50,
						getResources().getString(R.string.sorry),
						getResources().getString(R.string.an_error_occurred_while_trying_get_contest_data),
						this, TAG);
			}// end of else - the system user id is not set or does not exist
			else
			{
				// user can enter the contest
				if (!isAlreadyEnteredIntoContest)
				{
					Intent i = new Intent(this, EnterContestV2Activity.class);
					i.putExtra("CONTEST_DATA", mContestData);
					// The result comes back in onActivityResult under request code 6002.
					startActivityForResult(i, 6002);
				}
				else
				{
					dismissAlertFloatingFragment();
					alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailsMainRelativeLayout, 50,
							getResources().getString(R.string.sorry),
							getResources().getString(R.string.you_already_entered_this_contest), this, TAG);
				}
			}// end of else - can enter the contest
		}// end of if (didGetContestantEntriesSuccessfully)
	}
	///////////////////////////////////////////////////////////////////
	// 		END OF CONTEST DETAILS OBJECT METHODS
	///////////////////////////////////////////////////////////////////	
	
	
	private void updateScreenValues()
	{
		///////////////////////////////////////////////////////////////////
		// 		BEGINNING OF CONTEST DETAILS IMAGE SIZING VALUES
		///////////////////////////////////////////////////////////////////
		//
		contestDetailsImageViewRelativeLayout.getLayoutParams().height = viewWidth;
		
		///////////////////////////////////////////////////////////////////
		// 		END OF CONTEST DETAILS IMAGE SIZING VALUES
		///////////////////////////////////////////////////////////////////
		
		
		///////////////////////////////////////////////////////////////////
		// 		BEGINNING OF CONTEST DETAILS CONTENT VALUES
		///////////////////////////////////////////////////////////////////
		//
		String tempString;
		// Without contest data, only the container height above is updated.
		if (mContestData != null)
		{
			// Each prize and the description fall back to the "na" string when the value is null
			// or empty.
			if (CommonFunctions.checkForNonEmptyAndNonNullString(mContestData.prize1Details))
			{
				tempString = mContestData.prize1Details;
				contestDetailsFirstPrizeTextView.setText(tempString);
			}// end of if the string is non null or non empty
			else
				contestDetailsFirstPrizeTextView.setText(getResources().getString(R.string.na));
			
			if (CommonFunctions.checkForNonEmptyAndNonNullString(mContestData.prize2Details))
			{
				tempString = mContestData.prize2Details;
				contestDetailsSecondPrizeTextView.setText(tempString);
			}
			else
				contestDetailsSecondPrizeTextView.setText(getResources().getString(R.string.na));
			
			if (CommonFunctions.checkForNonEmptyAndNonNullString(mContestData.prize3Details))
			{
				tempString = mContestData.prize3Details;
				contestDetailsThirdPrizeTextView.setText(tempString);
			}
			else
				contestDetailsThirdPrizeTextView.setText(getResources().getString(R.string.na));		
			
			if (CommonFunctions.checkForNonEmptyAndNonNullString(mContestData.contestDescription))
			{
				tempString = mContestData.contestDescription;
				contestDetailsDescriptionDetailsTextView.setText(tempString);
			}
			else 
				contestDetailsDescriptionDetailsTextView.setText(getResources().getString(R.string.na));

			tempString = String.valueOf(mContestData.numberOfContestEntries);
			if (CommonFunctions.checkForNonEmptyAndNonNullString(tempString))
			{
				// Only counts above 1 use the plural word: 3 gives the plural text with 3, while 0
				// and 1 both use the singular word.
				if (mContestData.numberOfContestEntries > 1)
					contestDetailEnterNowButtonBottomTextView.setText(
							getResources().getString(R.string.this_contest_has) + " " + 
							tempString + " " + 
							getResources().getString(R.string.entries_lowercase) + " " + 
							getResources().getString(R.string.so_far));
				else 
					contestDetailEnterNowButtonBottomTextView.setText(
							getResources().getString(R.string.this_contest_has) + " " + 
							tempString + " " + 
							getResources().getString(R.string.entry_lowercase) + " " + 
							getResources().getString(R.string.so_far));
				
			}// end of if (CommonFunctions.checkForNonEmptyAndNonNullString(tempString))
			else
				contestDetailEnterNowButtonBottomTextView.setText(getResources().getString(R.string.na));
			
			// assign the image using the passed url string
			String contestImageName = mContestData.contestImageName;
			// The image is requested only when a name is present. For a name like "a.jpg" the URL
			// is the base directory, then "a.jpg/size/600".
			if (CommonFunctions.checkForNonEmptyAndNonNullString(contestImageName))
			{
				mImageFetcher.loadImage(contestImagesDirectoryUrl + contestImageName + "/size/600", contestImageView);
			}// end of if inner
		}// end of if outter 
		///////////////////////////////////////////////////////////////////
		// 		END OF CONTEST DETAILS CONTENT VALUES
		///////////////////////////////////////////////////////////////////
		
		
	}// end of private void updateScreenValues()
	
	
	
	
	
	
	//
	// Used to load images efficiently
	//
	private void setupImageManager(int dimensionResourceId)
	{
		// Converts the dimension resource to whole pixels for the fetcher's target size.
		mImageThumbSize = getResources().getDimensionPixelSize(dimensionResourceId);
		
		SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
		// Set memory cache to 25% of app memory
		cacheParams.setMemCacheSizePercent(0.25F);
		mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
		// A null loading image means nothing is drawn while the image loads.
		mImageFetcher.setLoadingImage(null);
		// The cache is attached through the support fragment manager, which this FragmentActivity
		// provides.
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}


	///////////////////////////////////////////////////////////////////
	//  START OF BROADCAST RECEIVER CALLBACK METHODS REGISTRATION
	///////////////////////////////////////////////////////////////////
	private void registerReceiver()
	{
		// All app broadcasts share one action; the kind of event is carried in the broadcastAction
		// extra, and broadcasts without that extra are ignored.
		IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
		mReceiver = new BroadcastReceiver()
		{				
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String broadcastAction = intent.getStringExtra("broadcastAction");
				
				if (broadcastAction != null) performBroadcastAction(context, intent, broadcastAction);
			}
		};
		
		// Registered as not exported, so only broadcasts from inside this app are delivered.
		ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}// end of private void registerReceiver()
	
	private void unregisterReceiver()
	{
		// A fresh receiver is created on each resume, so this call in onPause keeps exactly one
		// receiver registered while the screen is in the foreground.
		unregisterReceiver(mReceiver);
	}// end of private void unregisterReceiver()
	
	///////////////////////////////////////////////////////////////////
	//  END OF BROADCAST RECEIVER CALLBACK METHODS REGISTRATION
	///////////////////////////////////////////////////////////////////
	




	private boolean dismissAlertFloatingFragment()
	{
		// Returns whether an alert was removed, and clears the field so a later dismiss does
		// nothing.
		if (alertFloatingFragment != null)
		{
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
			return true;
		}
		else return false;
	}// end of private boolean dismissAlertFloatingFragment()
	
	
	public void performBroadcastAction(Context context, Intent intent, String broadcastAction)
	{
		// The session warning below is shown only when the failing entity is one of the two named
		// services.
		boolean didPerformBroadcastAction = false;
		
		if (broadcastAction.equals("Undefined SessionID") || 
				broadcastAction.equals("Invalid SessionID"))
		{
			String intentErrorString;
			intentErrorString = intent.getStringExtra("ERROR_ENTITY");
			
			// When the entries fetch has a session failure, the dialog and busy indicator are
			// cleared, but didGetContestantEntriesSuccessfully keeps its earlier value.
			if (intentErrorString.equals("GetEntriesForUserIntentService"))
			{
				if (didPressVote) progressDialog.dismiss();
				
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
				
				
				didPerformBroadcastAction = true;
			}
			else if (intentErrorString.equals("SOME INTENT SERVICE FOR THIS CONTEST #2"))
			{
				
				
				didPerformBroadcastAction = true;
			}
			
			//
			// warn the user about the session id
			if (didPerformBroadcastAction)
			{
				dismissAlertFloatingFragment();
				alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, 
						R.id.contestDetailsMainRelativeLayout, TAG);
			}
			
		}// end of if (broadcastAction.equals("Undefined SessionID") || broadcastAction.equals("Invalid SessionID"))
		
		else if (broadcastAction.equals("ERROR_WITH_STRING"))
		{
			String intentErrorString;
			intentErrorString = intent.getStringExtra("ERROR_ENTITY");
			
			// For an entries-fetch error, the server's "error" text is shown when the broadcast
			// carries one; otherwise a generic retrieval message is used.
			if (intentErrorString.equals("GetEntriesForUserIntentService"))
			{	
				dismissAlertFloatingFragment();				
				
				if (didPressVote) progressDialog.dismiss();
				
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
				// Keeps the enter and vote actions blocked after a failed fetch.
				didGetContestantEntriesSuccessfully = false;
				
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailsMainRelativeLayout, 50,
						getResources().getString(R.string.sorry), 
						intent.hasExtra("error") ? intent.getStringExtra("error") : 
							getResources().getString(R.string.an_error_occurred_while_trying_to_retrieve_contest_data_please_go_back_to_the_previous_screen_and_try_to_again)
							, this, TAG);
			}
		}// end of if (broadcastAction.equals("ERROR_WITH_STRING"))
		else if (broadcastAction.equals("ERROR_NO_STRING"))
		{
			String intentErrorString;
			intentErrorString = intent.getStringExtra("ERROR_ENTITY");
			
			// Same handling as above, but always with the generic message, since no error text is
			// sent.
			if (intentErrorString.equals("GetEntriesForUserIntentService"))
			{
				if (didPressVote) progressDialog.dismiss();
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
				
				didGetContestantEntriesSuccessfully = false;

				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailsMainRelativeLayout, 50, 
						getResources().getString(R.string.sorry),
						context.getString(R.string.an_error_occurred_while_trying_to_retrieve_contest_data_please_go_back_to_the_previous_screen_and_try_to_again),
						this, TAG);
			}// end of if (intentErrorString.equals("GetEntriesForUserIntentService"))
		}// end of if (broadcastAction.equals("ERROR_NO_STRING"))
		else if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION"))
		{
			dismissAlertFloatingFragment();
			// Shows the notification's "message" extra under the new-notification title.
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailsMainRelativeLayout, 50,
					getResources().getString(R.string.new_notification),
					intent.getExtras().getString("message"),
					this, TAG);
		}
		
		///////////////////////////////
		// Floating Fragement Handler
		///////////////////////////////
		//
		else if (broadcastAction.equals("ALERT_FRAGMENT_RESULT"))
		{
			String callerClass, result;
			
			callerClass  = intent.getStringExtra("CALLING_ENTITY");
			
			// Only alerts created with this screen's TAG are handled, and both the OK and the
			// dismiss results just remove the alert.
			if (callerClass.equals(TAG))
			{
				result       = intent.getStringExtra("RESULT");
				
				if (result.equals("OK"))
				{
					dismissAlertFloatingFragment();	
				}
				else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))
				{
					dismissAlertFloatingFragment();
				}				
			}// end of if (callerClass.equals(TAG))
		}// end of else if (broadcastAction.equals("ALERT_FRAGMENT_RESULT"))
		///////////////////////////////
		// End Of Floating Fragment Handler
		///////////////////////////////
		//
		//
		else if (broadcastAction.equals("DID_GET_USER_ENTRIES"))
		{
			// A successful fetch always hides the busy indicator, whether or not an id is present.
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
			if (intent.hasExtra("contest_api_user_id"))
			{
				// A present but empty id is ignored, so any earlier value survives.
				if (CommonFunctions.checkForNonEmptyAndNonNullString(intent.getStringExtra("contest_api_user_id")))
					contestSystemUserIDX = intent.getStringExtra("contest_api_user_id");
			}// end of if (intent.hasExtra("contest_api_user_id"))


			///////////////////////
			// check if user has already entered into this contest
			if (AppInstanceData.userContestEntriesArrayList != null)
			{
				// Matches on the shared entries list by comparing text. For example, contestIDX 42
				// matches an entry whose fkContest is "42".
				for (ContestantData cData : AppInstanceData.userContestEntriesArrayList)
					if (cData.fkContest.equals(String.valueOf(mContestData.contestIDX))) 
					{
						isAlreadyEnteredIntoContest = true;
						break;
					}
			}

			didGetContestantEntriesSuccessfully = true;
			// In the vote-first flow, the dialog closes and the vote action runs at once, either
			// opening the entries screen or showing an alert.
			if (didPressVote)
			{
				progressDialog.dismiss();
				didPressVoteViewEntries();
			}// end of if (didPressVote)

		}// end of else if (broadcastAction.equals("DID_GET_USER_ENTRIES"))
		
	}// end of public void performBroadcastAction(Context context, Intent intent, String broadcastAction)
	
	private void setTitle()
	{
		// Set the title of the toolbar
		// Set a default title in case the rest of the code fails
		String strTitle = getResources().getString(R.string.na);
		String strSubTitle = getResources().getString(R.string.na);

		if (mContestData != null)
		{
			if (CommonFunctions.checkForNonEmptyAndNonNullString(mContestData.contestName))
				strTitle = mContestData.contestName;
			
			if ((mContestData.contestStart != null) && (mContestData.contestEnd != null))
			{
				strSubTitle = 
						NewCommonFunctions.getDateStringFromDate(mContestData.contestStart) + 
					  " to " + 
						NewCommonFunctions.getDateStringFromDate(mContestData.contestEnd);
			}					

		}// end of if (mContestData != null)
		// set the title
		titleTextView.setText(strTitle);
		subTitleTextView.setText(strSubTitle);
		
	}// end of private void setTitle()

	@Override
	public void onStart()
	{
		super.onStart();
		// Reports this screen's name through NewCommonFunctions each time the activity starts.
		NewCommonFunctions.sendGoogleAnalyticsData(this, "Contest Details Screen");
	}// end of public void onStart()

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The image cache is closed after the base class finishes its teardown.
		mImageFetcher.closeCache();
	}// end of protected void onDestroy()
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Paired with the unregister call in onPause; broadcasts sent while paused are not seen by
		// this screen.
		registerReceiver();
		
		// Shared app data is checked and reset if needed before the screen is marked as in the
		// foreground.
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		AppInstanceData.isAppInForeground = true;

		NewCommonFunctions.loadAnonymousFishhunterImage(this);
		
		// Lets fetcher work run again after onPause told it to stop early. The title and values
		// are then redrawn from the current contest data.
		mImageFetcher.setExitTasksEarly(false);
		setTitle();
		updateScreenValues();
		
	}// end of protected void onResume() 

	@Override
	protected void onPause()
	{
		super.onPause();

		unregisterReceiver();
		
		// Saves the shared app data and marks the app as in the background.
		NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground = false;
		
		// Stops image work early and flushes the cache while the screen is not visible.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}
}
