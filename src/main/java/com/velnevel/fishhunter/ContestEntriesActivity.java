/*
 * Shows one contest's entries as a paged list and lets the user vote for an entry, open its detail
 * screen or open its photos full size. On resume, while no entries are held, getContestEntries
 * starts an intent service with the contest index and page number, guarded by a shared busy flag
 * in AppInstanceData. Results and errors come back as action strings to performBroadcastAction,
 * which hides the matching progress bar, shows an alert and, on success, rebuilds the adapter from
 * AppInstanceData.contestantArrayList. Voting takes the same route: didPressVote starts a vote
 * service, and the finish action bumps that entry's local vote count. The adapter inflates phone
 * or tablet rows, loads images through one SonarImageFetcher whose cache is built in onCreate and
 * flushed and closed by later lifecycle callbacks, and shows a more-results control on the last
 * row while pages remain.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.ContestantData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.ImageDownloaderRubin;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Service outcomes reach this screen through the overridden performBroadcastAction, which
 * dispatches on the action string and, for errors, on the ERROR_ENTITY extra.
 */
public class ContestEntriesActivity extends BroadcastFragmentActivity
{
	/**
	 * Passed as the calling entity to every alert this screen raises, and matched in the
	 * ALERT_FRAGMENT_RESULT branch so only results for this screen's alerts are handled.
	 */
	public final String TAG = this.getClass().getSimpleName();
	/**
	 * Directory name given to the image cache parameters for the thumbnail cache.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";

	private ListView contestEntriesListView;
	private ProgressBar contestEntriesProgressBar;
	private ProgressBar voteProgressBar;
	private TextView titleTextView;
	private TextView contestEntriesTitleTextView;
	
	private String contestTitle;
	/**
	 * Kept as a String because it is sent to the entries service as a string extra; "0" stays when
	 * the caller passes no contest index.
	 */
	private String contestIdx="0";
	private ContestantAdapter contestantAdapter;
	private String contestImagesDirectoryUrl;
	private SonarImageFetcher mImageFetcher;
	private int mImageThumbSize;	
	/**
	 * Empty means the owner is unknown; getView then skips owner highlighting, while didPressVote
	 * still compares each entry's fkUser against it.
	 */
	private String contestSystemUserIDX="";
	private boolean isDeviceTablet;
	private int totalNumberOfEntries=0;
	/**
	 * One-based page sent with each entries request; it only grows, through didPressMoreResults.
	 */
	private int pageNumber=1;
	/**
	 * Derived from totalNumberOfEntries in decodeExtras and compared with pageNumber to decide
	 * whether the last row offers more results.
	 */
	private int totalNumberofPages=0;
	/**
	 * Starts empty so the first onResume fetches; updateContestEntriesList later points it at the
	 * shared AppInstanceData list rather than copying it.
	 */
	private ArrayList<ContestantData>contestantList=new ArrayList<ContestantData>();
	private AlertFloatingFragment alertFloatingFragment;
	/**
	 * Per-screen guard against a second vote while one is pending; the vote result and both vote
	 * error branches clear it.
	 */
	private boolean isBusySubmitingVote;


	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contest_entries);
		
		// Extras must be decoded before createControlReferences, which reads contestTitle for the
		// heading.
		decodeExtras();
		
		isDeviceTablet=NewCommonFunctions.checkIfDeviceIsTablet(this.getApplicationContext());
		// Shared base for entry photos and profile pictures; getView appends the image name and a
		// "/size/N" suffix.
		contestImagesDirectoryUrl = Constants.CONTEST_IMAGE_SERVER_URL + Constants.CONTEST_ENTRIES_DIR + "/";
		createControlReferences();
	}
	
	
	/**
	 * sets up global reference to extras passed to our Activity<br>
	 * by the calling Activity, if any
	 */
	private void decodeExtras() 
	{
		//Access passed Intent data 
		if(getIntent().hasExtra("CONTEST_TITLE"))
		{
			this.contestTitle=getIntent().getStringExtra("CONTEST_TITLE");								
		}
		if(getIntent().hasExtra("CONTEST_IDX"))
		{
			// The caller supplies an int, which is stored as its decimal string.
			this.contestIdx=String.valueOf(getIntent().getIntExtra("CONTEST_IDX", 0));
		}
		if(getIntent().hasExtra("TOTAL_NUMBER_OF_ENTRIES"))
		{
			this.totalNumberOfEntries=getIntent().getIntExtra("TOTAL_NUMBER_OF_ENTRIES", 0);
		}
		if(getIntent().hasExtra("CONTEST_SYSTEM_USERIDX"))
		{
			this.contestSystemUserIDX=getIntent().getStringExtra("CONTEST_SYSTEM_USERIDX");
		}
		//Calculate the total number of pages required
		int modVotes=this.totalNumberOfEntries % 10;
		// Ceiling division by ten: 25 entries give 25 / 10 = 2 with remainder 5, so 3 pages; 20
		// entries give exactly 2; 0 entries give 0 pages.
		this.totalNumberofPages=this.totalNumberOfEntries / 10;
		if(modVotes!=0)
		{
			this.totalNumberofPages++;
		}
	}
	
	/*************************************************************************/
	
	private void createControlReferences() 
	{
		//Action Bar Title
		this.titleTextView=(TextView)this.findViewById(R.id.actionBarTitleTextView);
		this.titleTextView.setText(this.getResources().getString(R.string.contest_entries));
		this.contestEntriesTitleTextView=(TextView)this.findViewById(R.id.contestEntriesTitleTextView);
		// The heading keeps its layout text when no title was passed.
		if(CommonFunctions.checkForNonEmptyAndNonNullString(this.contestTitle))
		{
			this.contestEntriesTitleTextView.setText(this.contestTitle.toUpperCase(Locale.getDefault()));
		}
		this.contestEntriesListView=(ListView)this.findViewById(R.id.contestEntriesListView);
		this.contestEntriesProgressBar=(ProgressBar)this.findViewById(R.id.contestEntriesProgressBar);			 
		
		this.voteProgressBar = (ProgressBar)this.findViewById(R.id.voteProgressBar);			

		
		// Pixel size from a dimension resource, handed to the image fetcher as its target size.
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_bigthumbnail_size);

		SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
        // The memory cache is given a fraction of .25f.
        cacheParams.setMemCacheSizePercent(.25f);
		mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
		// With no loading image a row shows nothing until its bitmap arrives; getView also clears
		// each image view before loading.
		mImageFetcher.setLoadingImage(null);
		// The cache attached here is flushed in onPause and closed in onDestroy, so this must run
		// before either.
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}
	
	/**
	 * Updates the contest entries list
	 */
	private void updateContestEntriesList()
	{
		// An empty shared list leaves the current adapter and rows untouched rather than clearing
		// the screen.
		if(AppInstanceData.contestantArrayList.size()>0)
		{
			// Both names now refer to the same list, so vote counts changed by
			// incrementVoteCountAndUpdate also change the shared entries.
			this.contestantList=AppInstanceData.contestantArrayList;
			this.contestantAdapter=new ContestantAdapter(this,this.contestantList);
			this.contestEntriesListView.setAdapter(this.contestantAdapter);
		}
	}	
	/**
	 * Performs the more results action
	 */
	private void didPressMoreResults()
	{
		// The page is advanced before the request is sent, and only when one can be sent, so the
		// next fetch asks the service for the following page.
		if(checkForValidConnection(false) && !AppInstanceData.isBusyGettingContestEntries)
		{
			this.pageNumber++;
		}
		// Runs even when the page was not advanced, so the user still sees the no-connection alert
		// or the busy toast from getContestEntries.
		getContestEntries();
	}

	/**
	 * Starts at most one entries request at a time across the app, using
	 * AppInstanceData.isBusyGettingContestEntries; a busy state only shows a toast and sends
	 * nothing.
	 */
	private void getContestEntries()
	{
		//Check to make sure device is connected to the internet
		if(checkForValidConnection(true))
		{
			if(AppInstanceData.isBusyGettingContestEntries)
			{
				Resources resources=this.getResources();
				NewCommonFunctions.showCenterToast(this.getApplicationContext(),resources.getString(R.string.busy_getting_contest_entries),Toast.LENGTH_LONG);
			}
			else
			{
				// The flag is set before the service starts, so a second tap before the result
				// arrives takes the busy branch.
				AppInstanceData.isBusyGettingContestEntries=true;
				this.contestEntriesProgressBar.setVisibility(View.VISIBLE);
				Intent intent;
				intent=new Intent(ContestEntriesActivity.this,GetDataFromServerServices.GetEntriesForContestIntentService.class);
				intent.putExtra("CONTEST_IDX", this.contestIdx);
				// Page number travels as a string, e.g. page 2 is sent as "2".
				intent.putExtra("PAGE_NUMBER", String.valueOf(this.pageNumber));
				this.startService(intent);
			}
		}
	}
	
	
	/**
	 * Submits a vote for the given contestant
	 */
	private void didPressVote(ContestantData contestantData)
	{
		// A null entry is ignored without any message.
		if(contestantData!=null)
		{
			//Check to make sure device is connected to the internet
			if(checkForValidConnection(true))
			{
				//User can not vote for his own entry
				if(contestantData.fkUser.equals(this.contestSystemUserIDX))
				{
					//Get rid of the alertFloatingFragment
					this.dismissAlertFloatingFragment();
					Resources resources=this.getResources();
					//Show the alert
					this.alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.contestEntriesActivityMainRelativeLayout, 50, resources.getString(R.string.sorry), resources.getString(R.string.you_can_not_vote_for_your_own_entry),this,TAG);
				}
				else
				{
					//Check to see if a vote is already being submitted
					if(!this.isBusySubmitingVote)
					{
						//Check for valid connection
						if(checkForValidConnection(true))
						{
							//Show the progressBar
							this.voteProgressBar.setVisibility(View.VISIBLE);
							//Get rid of the alertFloatingFragment
							this.dismissAlertFloatingFragment();
							//Indicate that a vote is being submitted
							AppInstanceData.isBusySubmitingVote=true;
							this.isBusySubmitingVote=true;
							Intent intent=new Intent(this, GetDataFromServerServices.VoteForContestantIntentService.class);
							// The entry's primary key is the vote target; the finish action
							// returns an ENTRYID that incrementVoteCountAndUpdate uses to find the
							// row.
							intent.putExtra("ENTRYID", contestantData.pkContestant);
							this.startService(intent);																		
						}
					}
				}
			}
		}
	}
	
	/**
	 * Hands the whole entry to the detail screen, so ContestantData must be Parcelable or
	 * Serializable for this putExtra overload to compile.
	 */
	private void didPressView(ContestantData contestantData)
	{
		Intent intent=new Intent(ContestEntriesActivity.this, ContestEntryDetailActivity.class);
		intent.putExtra("CONTESTANT_DATA", contestantData);
		startActivity(intent);	
	}
	
	/**
	 * Sends Google Analytics data
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		NewCommonFunctions.sendGoogleAnalyticsData(this,"Contest Entries Screen");
	}	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Closes the cache that createControlReferences attached to the fetcher.
		mImageFetcher.closeCache();
	}

	
	public void onResume()
	{
		super.onResume();
		//We need to verify that the AppInstanceData is valid
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		AppInstanceData.isAppInForeground=true;
		//Load anonymousImage
		NewCommonFunctions.loadAnonymousFishhunterImage(this);
		//This is required for the ImageFetcher to function correctly
		mImageFetcher.setExitTasksEarly(false);
		//Fetch the entries if none are loaded yet
		if(this.contestantList.size()==0)
		{
			// Returning from a detail or picture screen with entries already held does not fetch
			// again.
			getContestEntries();								
		}					
	}

	public void onPause()		
	{
		super.onPause();
		NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground=false;
		// The vote result is not received while paused, so a vote may be sent again after resuming.
		this.isBusySubmitingVote=false;
		mImageFetcher.setPauseWork(false);
		// Set on pause and cleared again in onResume.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}	
	
	
	/**
	 * Returns false only when IOUtils reports no connectivity; the flag lets didPressMoreResults
	 * check silently while other callers show the alert.
	 */
	private boolean checkForValidConnection(boolean showInternetNotAvailableMessage)
	{		
		boolean valid_connection=true;
		
		//return, as there are no network connection available
		
		if (!IOUtils.checkConnectivity(this))
		{
			valid_connection=false;
			if(showInternetNotAvailableMessage)
			{
				this.displayNoConnectionAlert();
			}			
		}
		
		return valid_connection;
	}
	
	/**
	 * Dismisses before showing so alertFloatingFragment holds at most one alert.
	 */
	private void displayNoConnectionAlert()
	{
		//Get rid of the alertFloatingFragment
		this.dismissAlertFloatingFragment();
		Resources resources=this.getResources();
		//Show the alert
		this.alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.contestEntriesActivityMainRelativeLayout, 50, resources.getString(R.string.sorry), resources.getString(R.string.you_need_a_valid_internet_connection),this,TAG);
	}
	
	/**
	 * Calling this with no alert does nothing, and clearing the field makes a second call
	 * harmless.
	 */
	private void dismissAlertFloatingFragment()
	{
		if(this.alertFloatingFragment!=null)
		{
			this.alertFloatingFragment.removeFragment();
			this.alertFloatingFragment=null;
		}
	}



	/**
	 * Every branch that ends a request hides its progress bar, and the vote branches also clear
	 * isBusySubmitingVote so voting works again.
	 */
	@Override
	public void performBroadcastAction(Context context, Intent intent, String action)
	{
		// Both session errors are handled alike; ERROR_ENTITY decides which progress bar is
		// hidden.
		if(action.equals("Undefined SessionID") || action.equals("Invalid SessionID"))
		{
			String errorEntity=intent.getStringExtra("ERROR_ENTITY");
			// An ERROR_ENTITY naming neither service is ignored here.
			if(errorEntity.equals("GetEntriesForContestIntentService"))
			{
				//Hide the progress bar
				this.contestEntriesProgressBar.setVisibility(View.INVISIBLE);
				//Get rid of the alertFloatingFragment
				this.dismissAlertFloatingFragment();
				this.alertFloatingFragment=NewCommonFunctions.warnForInvalidSessionID(this,R.id.contestEntriesActivityMainRelativeLayout,TAG);
			}
			else if(errorEntity.equals("VoteForContestantIntentService"))
			{
				this.isBusySubmitingVote=false;
				//Hide the progress bar
				this.voteProgressBar.setVisibility(View.INVISIBLE);
				//Get rid of the alertFloatingFragment
				this.dismissAlertFloatingFragment();
				this.alertFloatingFragment=NewCommonFunctions.warnForInvalidSessionID(this,R.id.contestEntriesActivityMainRelativeLayout,TAG);
			}
		}
		else if(action.equals("DID_RECEIVE_NEW_NOTIFICATION"))
		{
			//Get rid of the alertFloatingFragment
			this.dismissAlertFloatingFragment();
			Resources resources=this.getResources();
			//Show the alert
			this.alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.contestEntriesActivityMainRelativeLayout, 50, resources.getString(R.string.new_notification), intent.getExtras().getString("message"),this,TAG);			
		}	
		else if (action.equals("ALERT_FRAGMENT_RESULT")) 
		{
	        String callingEntity=intent.getStringExtra("CALLING_ENTITY");
	        // Results for alerts raised by other screens carry another TAG and are ignored.
	        if(callingEntity.equals(TAG))
	        {
		        String result = intent.getStringExtra("RESULT");
				// OK and DISMISS_ALERT_FLOATING_FRAGMENT both just dismiss; any other result
				// leaves the alert showing.
				if (result.equals("OK"))
		        {
					//Get rid of the alertFloatingFragment
					this.dismissAlertFloatingFragment();
		        }
		        else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))
		        {
					//Get rid of the alertFloatingFragment
					this.dismissAlertFloatingFragment();
		        }
	        }
	    }
		else if (action.equals("ERROR_WITH_STRING")) 
		{
			String errorEntity=intent.getStringExtra("ERROR_ENTITY");
			// Only the vote branch shows this server message, uppercased; the entries branch shows
			// a fixed string.
			String errorMessage=intent.getStringExtra("error");
			if(errorEntity.equals("GetEntriesForContestIntentService"))
			{
				Resources resources=this.getResources();
				//Hide the progress bar
				this.contestEntriesProgressBar.setVisibility(View.INVISIBLE);
				//Get rid of the alertFloatingFragment
				this.dismissAlertFloatingFragment();
				//Show the alert
				this.alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.contestEntriesActivityMainRelativeLayout, 50, resources.getString(R.string.sorry), resources.getString(R.string.an_error_occurred_while_trying_to_get_contest_entries),this,TAG);
			}
			else if(errorEntity.equals("VoteForContestantIntentService"))
			{
				Resources resources=this.getResources();
				this.isBusySubmitingVote=false;
				//Hide the progress bar
				this.voteProgressBar.setVisibility(View.INVISIBLE);
				//Get rid of the alertFloatingFragment
				this.dismissAlertFloatingFragment();
				//Show the alert
				this.alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.contestEntriesActivityMainRelativeLayout, 50, resources.getString(R.string.sorry), errorMessage.toUpperCase(Locale.getDefault()),this,TAG);
			}
		}
		else if (action.equals("ERROR_NO_STRING"))
		{
			String errorEntity=intent.getStringExtra("ERROR_ENTITY");
			if(errorEntity.equals("GetEntriesForContestIntentService"))
			{
				Resources resources=this.getResources();
				//Hide the progress bar
				this.contestEntriesProgressBar.setVisibility(View.INVISIBLE);
				//Get rid of the alertFloatingFragment
				this.dismissAlertFloatingFragment();
				//Show the alert
				this.alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.contestEntriesActivityMainRelativeLayout, 50, resources.getString(R.string.sorry), resources.getString(R.string.an_error_occurred_while_trying_to_get_contest_entries),this,TAG);
			}
			else if(errorEntity.equals("VoteForContestantIntentService"))
			{
				Resources resources=this.getResources();
				this.isBusySubmitingVote=false;
				//Hide the progress bar
				this.voteProgressBar.setVisibility(View.INVISIBLE);
				//Get rid of the alertFloatingFragment
				this.dismissAlertFloatingFragment();
				//Show the alert
				this.alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.contestEntriesActivityMainRelativeLayout, 50, resources.getString(R.string.sorry), resources.getString(R.string.an_error_occur_while_voting_for_this_entry),this,TAG);
			}					
		}		
		else if(action.equals("DID_GET_CONTEST_ENTRIES"))
		{
			// Shown entries are replaced only when the shared list is non-empty, as
			// updateContestEntriesList decides.
			this.contestEntriesProgressBar.setVisibility(View.INVISIBLE);
			//Update ListView with new data
			this.updateContestEntriesList();
		}		
		else if (action.equals("DID_FINISH_VOTE_FOR_ENTRY"))
		{
			Resources resources=this.getResources();
			this.isBusySubmitingVote=false;
			//Hide the progress bar
			this.voteProgressBar.setVisibility(View.INVISIBLE);
			//Get rid of the alertFloatingFragment
			this.dismissAlertFloatingFragment();
			//Show the alert
			this.alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.contestEntriesActivityMainRelativeLayout, 50, resources.getString(R.string.congratulation), resources.getString(R.string.you_have_successfully_voted_for_this_entry),this,TAG);			
			// Increments the count locally rather than fetching the list again.
			String entryID=intent.getStringExtra("ENTRYID");
			//Update voteTotal
			this.incrementVoteCountAndUpdate(entryID);

		}
	}
	
	/**
	 * Linear search for the first entry with this primary key; it increments that entry's
	 * totalVotes and stops. For example, entry "7" with 4 votes becomes 5 and its row shows the
	 * vote label with "(5)". An empty or null key changes nothing; an unmatched key still
	 * refreshes the list.
	 */
	private void incrementVoteCountAndUpdate(String pkEntryNumber)
	{
		if(CommonFunctions.checkForNonEmptyAndNonNullString(pkEntryNumber))
		{
			for(int i=0; i < this.contestantList.size(); i++)
			{
				ContestantData contestantData =this.contestantList.get(i);
				if(contestantData.pkContestant.equals(pkEntryNumber))
				{
					contestantData.totalVotes++;					
					break;
				}
			}
			//Update adapter
			if(this.contestantAdapter!=null)
			{
				this.contestantAdapter.notifyDataSetChanged();
				this.contestEntriesListView.invalidate();
			}
		}
	}
	
	/**
	 * Cached child views for one row, stored in the row's tag so recycled rows skip findViewById
	 * and view creation.
	 */
	public class ContestantViewHolder
	{                            
		public ImageView voteImageView;
		public ImageView viewImageView;
		public TextView voteTextView;
		public TextView contestantUserNameTextView;
		public TextView contestantStoryTextView;
		public LinearLayout contestImageViewLinearLayout;
		public LinearLayout contestantImageViewLinearLayout;
		public ImageView contestImageView;
		public ImageView contestantImageView;		
		public RelativeLayout moreResultsRelativeLayout;		
		public ImageView moreResultsImageView;
	}
	
	
	
	/**
	 * Renders the list it is given, which updateContestEntriesList passes as the same shared list
	 * the activity holds.
	 */
	private class ContestantAdapter extends BaseAdapter
	{
		private ImageDownloaderRubin imageDownloader;
		private Context mContext;
		private AbsListView.LayoutParams mImageViewLayoutParams;
		private ArrayList<ContestantData>contestantList;


		public ContestantAdapter(Context c,ArrayList<ContestantData>contestantList)
		{
			this.mContext = c;
			imageDownloader=new ImageDownloaderRubin(c);			
			this.contestantList=contestantList;
			
			imageDownloader.setMode(ImageDownloaderRubin.CONTEST_MODE);
			imageDownloader.setContestImageDirectoryName("api/entries/image/src");
			
			// One match-parent layout object is reused for each image view created in getView.
			mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		}

		public int getCount()
		{
			return this.contestantList.size();
		}

		public Object getItem(int position) 
		{
			return this.contestantList.get(position);
		}

		public long getItemId(int position)
		{
			// Item ids come from ContestantData.hashCode, so they depend on how that class defines
			// it.
			return this.contestantList.get(position).hashCode();
		}

		/**
		 * Builds or recycles a row, then rebinds every per-entry part: images, click and touch
		 * targets, text, more-results visibility, owner styling and vote label.
		 */
		public View getView(int position, View view, ViewGroup viewGroup)
		{		
			final ContestantData contestantData =this.contestantList.get(position);
			final ContestantViewHolder viewHolder;
			//Save memory by reusing views
			if (view == null) 
			{
				LayoutInflater layoutInflater = ((Activity)this.mContext).getLayoutInflater();
				// Tablets get the larger row layout; the same flag picks larger image sizes below.
				if(isDeviceTablet)
				{
					view=layoutInflater.inflate(R.layout.list_item_contest_large, viewGroup, false);											
				}
				else
				{
					view=layoutInflater.inflate(R.layout.list_item_contest, viewGroup, false);											
				}
				viewHolder=new ContestantViewHolder();
				viewHolder.voteTextView=(TextView) view.findViewById(R.id.voteTextView);
				viewHolder.contestImageViewLinearLayout=(LinearLayout) view.findViewById(R.id.contestImageViewLinearLayout);
				// Both image views are created in code and added to containers from the layout.
				viewHolder.contestImageView = new SonarRecyclingImageView(this.mContext);
				viewHolder.contestImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				viewHolder.contestImageView.setLayoutParams(mImageViewLayoutParams);
				viewHolder.contestImageViewLinearLayout.addView(viewHolder.contestImageView);
				viewHolder.contestantUserNameTextView=(TextView) view.findViewById(R.id.contestantUserNameTextView);
				viewHolder.contestantImageViewLinearLayout=(LinearLayout) view.findViewById(R.id.contestantImageViewLinearLayout);
				viewHolder.contestantImageView = new SonarRecyclingImageView(this.mContext);
				viewHolder.contestantImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				viewHolder.contestantImageView.setLayoutParams(mImageViewLayoutParams);
				viewHolder.contestantImageViewLinearLayout.addView(viewHolder.contestantImageView);
				viewHolder.contestantStoryTextView=(TextView) view.findViewById(R.id.contestantStoryTextView);
				viewHolder.voteImageView=(ImageView) view.findViewById(R.id.voteImageView);
				viewHolder.viewImageView=(ImageView) view.findViewById(R.id.viewImageView);
				viewHolder.moreResultsRelativeLayout=(RelativeLayout) view.findViewById(R.id.moreResultsRelativeLayout);
				viewHolder.moreResultsImageView=(ImageView)view.findViewById(R.id.moreResultsImageView);
				// Bound once when the row is created, as more results does not depend on the row's
				// entry.
				viewHolder.moreResultsImageView.setOnTouchListener(new TintImageViewOnTouchListener()
				{
					@Override
					public boolean onSuccessfulClick() 
					{
						ContestEntriesActivity.this.didPressMoreResults();
						return false;
					}	    					
				});			
				view.setTag(viewHolder);
			}
			else 
			{
				// A recycled row keeps its old listeners and images until they are rebound below.
				viewHolder=(ContestantViewHolder)view.getTag();
			}
			
			if(contestantData!=null)
			{
				//Set the image and the imageName
				viewHolder.contestImageView.setImageBitmap(null);

				// Without this clear, a recycled row would show the previous entry's photo until
				// the new one loads.
				final String entryImageName=contestantData.entryImageNameString;
				if(CommonFunctions.checkForNonEmptyAndNonNullString(entryImageName))
				{
				    if(isDeviceTablet)
				    {
				    	// The size segment picks the image width, e.g. a phone row requests base +
				    	// name + "/size/300" and a tablet row "/size/600".
				    	mImageFetcher.loadImage(contestImagesDirectoryUrl+entryImageName+"/size/600",viewHolder.contestImageView);				    	
				    }
				    else
				    {
				    	mImageFetcher.loadImage(contestImagesDirectoryUrl+entryImageName+"/size/300",viewHolder.contestImageView);
				    }
				}
				else
				{
					if (AppInstanceData.anonymousFishhunterImage!=null)
					{
						viewHolder.contestImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);													
					}						
				}
				
				viewHolder.contestantImageView.setImageBitmap(null);
				final String userProfileImageName=contestantData.userProfileImageName;
				// A profile named "default_pic.jpg" counts as no picture and gets the anonymous
				// image instead.
				if(CommonFunctions.checkForNonEmptyAndNonNullString(userProfileImageName) && !userProfileImageName.equals("default_pic.jpg"))
				{
			    	mImageFetcher.loadImage(contestImagesDirectoryUrl+userProfileImageName+"/size/100",viewHolder.contestantImageView);				    																
				}
				else
				{
					if (AppInstanceData.anonymousFishhunterImage!=null)
					{
						viewHolder.contestantImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);																		
					}						
				}

				// An entry image named "default_pic.jpg" is still loaded above but gets no click
				// target here.
				if(CommonFunctions.checkForNonEmptyAndNonNullString(entryImageName) && !entryImageName.equals("default_pic.jpg"))
				{
					viewHolder.contestImageView.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							if(CommonFunctions.checkForNonEmptyAndNonNullString(entryImageName))
							{
								//Build Intent
								Intent intent=new Intent(ContestEntriesActivity.this, PictureActivity.class);
								intent.putExtra("IMAGE_MODE", 3);
								intent.putExtra("IMAGE_NAME", entryImageName);
								intent.putExtra("CONTEST_IMAGE_DIR", "api/entries/image/src");
								intent.putExtra("IS_CONTEST_ENTRY", true);
								
								//Check to see if we have network connection or the file is in the cache
								if(CommonFunctions.checkForFileInCache(entryImageName, CommonFunctions.getCacheDir(ContestEntriesActivity.this)))
								{
									//Start new Activity
									startActivity(intent);																		
								}
								else
								{
									//Check for a valid connection
									if(checkForValidConnection(true))
									{
										//Start new Activity
										startActivity(intent);
									}
								}
							}							
						}
					});
				}
				else
				{
					// Clearing the listener stops a recycled row from opening the previous entry's
					// picture.
					viewHolder.contestImageView.setOnClickListener(null);
				}
				
				// Same rule as the entry image: only a real profile picture is clickable.
				if(CommonFunctions.checkForNonEmptyAndNonNullString(userProfileImageName) && !userProfileImageName.equals("default_pic.jpg"))
				{
					viewHolder.contestantImageView.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							if(CommonFunctions.checkForNonEmptyAndNonNullString(userProfileImageName))
							{
								//Build Intent
								Intent intent=new Intent(ContestEntriesActivity.this, PictureActivity.class);
								intent.putExtra("IMAGE_MODE", 3);
								intent.putExtra("IMAGE_NAME", userProfileImageName);
								intent.putExtra("CONTEST_IMAGE_DIR", "api/entries/image/src");
								intent.putExtra("IS_CONTEST_ENTRY", true);
								
								//Check to see if we have network connection or the file is in the cache
								if(CommonFunctions.checkForFileInCache(userProfileImageName, CommonFunctions.getCacheDir(ContestEntriesActivity.this)))
								{
									//Start new Activity
									startActivity(intent);																		
								}
								else
								{
									//Check for a valid connection
									if(checkForValidConnection(true))
									{
										//Start new Activity
										startActivity(intent);
									}
								}
							}							
						}
					});
				}
				else
				{
					viewHolder.contestantImageView.setOnClickListener(null);
				}
				
				// Assumes userNameString is non-null.
				viewHolder.contestantUserNameTextView.setText(contestantData.userNameString.toUpperCase(Locale.getDefault()));
				viewHolder.contestantStoryTextView.setText(contestantData.contestNoteString);
				
				// Rebound on every call because each listener captures this row's contestantData.
				viewHolder.voteImageView.setOnTouchListener(new TintImageViewOnTouchListener()
				{
					@Override
					public boolean onSuccessfulClick() 
					{
						didPressVote(contestantData);
						return false;
					}	    					
				});
				
				viewHolder.viewImageView.setOnTouchListener(new TintImageViewOnTouchListener()
				{
					@Override
					public boolean onSuccessfulClick() 
					{
						didPressView(contestantData);
						return false;
					}	    					
				});
				
				//Hide or show the moreResultsRelativeLayout
				if(position==this.contestantList.size()-1)
				{
					// Only the last row can show more results, and only while pageNumber is below
					// totalNumberofPages; with 25 entries (3 pages) it shows on pages 1 and 2 and
					// hides on page 3.
					boolean shouldDisplayMoreResults=pageNumber>= totalNumberofPages ? false : true;
					if(shouldDisplayMoreResults)
					{
						viewHolder.moreResultsRelativeLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						viewHolder.moreResultsRelativeLayout.setVisibility(View.GONE);
					}
				}
				else
				{
					// Other rows hide it so a recycled former last row doesn't keep the control.
					viewHolder.moreResultsRelativeLayout.setVisibility(View.GONE);
				}
				
				
				//Make the contestImageView square
				final ImageView contestImageView=viewHolder.contestImageView;
				// Measured width is zero before the row is first laid out, so then only the layout
				// listener below squares the image.
				int width = contestImageView.getMeasuredWidth();
				if (width > 0) 
				{
				    if(contestImageView.getLayoutParams().height != width) 
				    {
				    	contestImageView.getLayoutParams().height = width;            
				    }
				}		
	            ViewTreeObserver viewTreeObserver = contestEntriesListView.getViewTreeObserver();
			    // After layout, sets the image height to its measured width, refreshes the list
			    // when that changes so rows are laid out again, and removes itself so each
			    // registration runs once.
			    ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() 
			    {
					@Override
			        public void onGlobalLayout() 
			        {
				        int width = contestImageView.getMeasuredWidth();
						if(contestImageView.getLayoutParams().height != width)
						{
						    contestImageView.getLayoutParams().height = width;
						    if(contestantAdapter!=null)
						    {
						    	contestantAdapter.notifyDataSetChanged();
						    	contestEntriesListView.invalidate();						    						    	
						    }
						}
			            NewCommonFunctions.removeGlobalLayoutListener(contestEntriesListView,this);
			        }
			    };
				viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener);
				
			    //Check for a real SystemUserIDX before we try to use it
			    if(CommonFunctions.checkForNonEmptyAndNonNullString(contestSystemUserIDX))
			    {
					if(contestantData.fkUser.equals(contestSystemUserIDX))
					{
						viewHolder.contestantUserNameTextView.setTextColor(getResources().getColor(R.color.fishhunter_yellow));
						viewHolder.voteImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_save));
						viewHolder.viewImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_save));

					}
					else
					{
						viewHolder.contestantUserNameTextView.setTextColor(getResources().getColor(R.color.white));
						viewHolder.voteImageView.setImageDrawable(getResources().getDrawable(R.drawable.redbutton));
						viewHolder.viewImageView.setImageDrawable(getResources().getDrawable(R.drawable.redbutton));					
					}					
			    }
			    else
			    {
					viewHolder.contestantUserNameTextView.setTextColor(getResources().getColor(R.color.white));
					viewHolder.voteImageView.setImageDrawable(getResources().getDrawable(R.drawable.redbutton));						    	
					viewHolder.viewImageView.setImageDrawable(getResources().getDrawable(R.drawable.redbutton));						    					    	
			    }
	            // The vote label is the vote string plus the count in parentheses, e.g. 12 votes
	            // append " (12)".
	            String voteMessage=getResources().getString(R.string.vote) + " (" + contestantData.totalVotes + ")";
	            viewHolder.voteTextView.setText(voteMessage);
			}
			 			
			return view;
		}
	}





}
