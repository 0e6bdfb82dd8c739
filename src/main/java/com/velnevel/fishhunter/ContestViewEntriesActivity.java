/*
 * Shows a paged list of contest entries and lets the user vote on an entry or open its detail
 * screen. Entries are requested from a background service ten per page, and replies are read from
 * app-local broadcasts that onResume registers and onPause removes, so replies sent while the
 * screen is paused are not handled here. Fetched rows are taken from the shared
 * AppInstanceData.contestantArrayList, which the screen adopts as its own list. Votes and
 * detail-screen results then change vote counts in place. Scrolling to the last row asks for the
 * next page, limited by the page count and a shared busy flag.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import java.util.ArrayList;

public class ContestViewEntriesActivity extends FragmentActivity
{
	/**
	 * Sent as the calling entity with every alert this screen opens; alert results carrying any
	 * other name are ignored in performBroadcastAction.
	 */
	private final String TAG = getClass().getSimpleName();	
	private RelativeLayout backButtonRelativeLayout;
	private AlertFloatingFragment alertFloatingFragment;
	private TextView titleTextView, subTitleTextView;		
	private RelativeLayout contestViewEntriesMainRelativeLayout;
	private ListView contestViewEntriesListView;
	private ProgressBar busyIndicatorProgressBar;
	private ImageView backButtonImageView;	
	private String contestTitle;
	private LinearLayout.LayoutParams mImageViewLayoutParams;
	private ContestViewEntriesAdapter contestViewEntriesAdapter;
	/**
	 * Starts empty and is later replaced by the shared AppInstanceData list. The adapter and the
	 * item click handler both index this same list, so positions line up.
	 */
	private ArrayList<ContestantData> contestViewEntriesList;
	private BroadcastReceiver mReceiver;			
	/**
	 * Row count at which the last page load was triggered. It keeps onScroll from firing a second
	 * load while the same final row stays on screen.
	 */
	private int preLast;		
	/**
	 * Set when a vote request is sent and cleared by the vote success or error broadcasts. While
	 * it is set, further vote taps only show a toast.
	 */
	private boolean isBusySubmitingVote;
	/**
	 * Measured once on the first layout pass and stays 0 until then. Each row uses it to size its
	 * image area.
	 */
	private int viewWidth;
	private ViewHolder holder;
	private SonarImageFetcher mImageFetcher;
	private static final String IMAGE_CACHE_DIR = "thumbs";
	private int mImageThumbSize;
	private String contestImagesDirectoryUrl;
	/**
	 * Kept as a string because it is sent to the entries service as a string extra. It stays "0"
	 * when the intent has no CONTEST_IDX.
	 */
	private String contestIdx = "0";
	/**
	 * Compared with each entry's fkUser so the user cannot vote for their own entry. It is also
	 * passed on to the detail screen.
	 */
	private String contestSystemUserIDX = "";
	private int totalNumberOfEntries = 0;
	/**
	 * One-based page index. It is only raised in checkAndLoadNextPage, so the first request made
	 * from onResume asks for page 1.
	 */
	private int pageNumber = 1;
	private int totalNumberofPages = 0;
	private ContestData mContestData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contest_view_entries);
		
		// One params object is shared by every row's image view, so each image fills its
		// container.
		mImageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contestViewEntriesList = new ArrayList<ContestantData>();
		contestImagesDirectoryUrl = Constants.CONTEST_IMAGE_SERVER_URL + Constants.CONTEST_ENTRIES_DIR + "/"; 		
		
		// Must run before any row is drawn, because getView calls mImageFetcher.
		setupImageManager(R.dimen.image_hugethumbnail_size);
		// Called before createControlReferences, which needs contestTitle for the subtitle.
		decodeExtras();
		createControlReferences();
		
		ViewTreeObserver vto = contestViewEntriesMainRelativeLayout.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			public void onGlobalLayout()
			{
				// Removed on the first call so the width is captured only once, even if later
				// layout passes happen.
				NewCommonFunctions.removeGlobalLayoutListener(contestViewEntriesMainRelativeLayout, this);
				viewWidth = contestViewEntriesMainRelativeLayout.getMeasuredWidth();				
			}
		});						
	}
	
	private void decodeExtras()
	{
		// Each extra is optional. A missing one leaves the field's default, so a caller that omits
		// TOTAL_NUMBER_OF_ENTRIES gets zero pages.
		if(getIntent().hasExtra("CONTEST_DATA"))
		{
			this.mContestData = (ContestData) getIntent().getSerializableExtra("CONTEST_DATA");
		}
		
		if(getIntent().hasExtra("CONTEST_TITLE"))
		{
			this.contestTitle = getIntent().getStringExtra("CONTEST_TITLE");
		}	
		
		if(getIntent().hasExtra("CONTEST_IDX"))
		{
			this.contestIdx = String.valueOf(getIntent().getIntExtra("CONTEST_IDX", 0));
		}	
		
		if(getIntent().hasExtra("TOTAL_NUMBER_OF_ENTRIES"))
		{
			this.totalNumberOfEntries = getIntent().getIntExtra("TOTAL_NUMBER_OF_ENTRIES", 0);
		}	
		
		if(getIntent().hasExtra("CONTEST_SYSTEM_USERIDX"))
		{
			this.contestSystemUserIDX = getIntent().getStringExtra("CONTEST_SYSTEM_USERIDX");
		}
		
		// Ten entries per page
		int remainder = this.totalNumberOfEntries % 10;
		// Rounds up to whole pages. For example, 25 entries gives quotient 2 and remainder 5, so 3
		// pages; 20 entries gives exactly 2; 0 entries gives 0, and checkAndLoadNextPage then only
		// shows the end toast.
		int quotient = this.totalNumberOfEntries / 10;
		
		if(remainder != 0)
		{
			quotient += 1; 
		}
		
		this.totalNumberofPages = quotient;		
	}
	
	private void createControlReferences()
	{
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(getResources().getString(R.string.contest_entries));		
		subTitleTextView = (TextView) findViewById(R.id.subTitleTextView);
		
		if(CommonFunctions.checkForNonEmptyAndNonNullString(this.contestTitle))
		{
			subTitleTextView.setText(this.contestTitle);	
		}	
		
		backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backButtonRelativeLayout);
		backButtonRelativeLayout.setVisibility(View.VISIBLE);
		backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);					
		// Returning false from the tint listener's success callback after going back; its meaning
		// lies in TintImageViewOnTouchListener.
		backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{
			public boolean onSuccessfulClick()
			{								
				didPressBackButton();
				return false;								
			}							
		});			
		
		contestViewEntriesMainRelativeLayout = (RelativeLayout) findViewById(R.id.contestViewEntriesMainRelativeLayout);
		contestViewEntriesListView = (ListView) findViewById(R.id.contestViewEntriesListView);
		contestViewEntriesListView.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes contestViewEntriesList, which is the list the current
				// adapter was built from.
				ContestantData contestantData = contestViewEntriesList.get(position);
				if(contestantData != null)
				{
					didPressViewEntry(contestantData);
				}
			}		
		});
		
		contestViewEntriesListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount)
			{
				//When final record totally visible.
				int last = firstVisibleItem + visibleItemCount;
				// Example: with 10 rows, first visible 6 and 4 visible, last is 10, which equals
				// the total. If preLast is not 10 it becomes 10 and the next page is requested.
				// Repeated scroll events at the bottom then do nothing until the row count grows.
				if(last == totalItemCount) 
				{
					//Prevents loading records twice
					if(preLast != last) 
					{
						//Change preLast to last (otherwise, view will just reload...not good)
						preLast = last;

						//Load Next Page
						checkAndLoadNextPage();					
					}
				}
				//One record short of the end of the list.
				else if(last == totalItemCount - 1)
				{
					// After a page is appended the total grows, for example to 20. Passing row 19
					// sets preLast to 19, so reaching 20 differs from preLast and triggers the
					// next load.
					preLast = last;
				}	
			}
		});
		
		busyIndicatorProgressBar = (ProgressBar) findViewById(R.id.busyIndicatorProgressBar);
	}
	
	private void checkAndLoadNextPage()
	{			
		// Stops at the last page. For example, with 3 pages, loads happen while pageNumber is 1 or
		// 2, and at 3 the end toast is shown instead.
		if(this.pageNumber < this.totalNumberofPages)
		{
			// advanced only when a request can be sent, so no page is skipped
			if(checkForValidConnection(false) && !AppInstanceData.isBusyGettingContestEntries)
				this.pageNumber += 1;
			// Called even when the page was not advanced. In that case getContestEntries shows the
			// busy toast or the connection alert rather than requesting the same page again.
			getContestEntries();
		}
		else
		{
			NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.reached_the_end), Toast.LENGTH_SHORT);		
		}		
	}
	
	private void getContestEntries()
	{		
		// AppInstanceData.isBusyGettingContestEntries is a static flag shared across the app, so
		// only one entries request runs at a time, whichever screen started it.
		if(AppInstanceData.isBusyGettingContestEntries)
		{
			NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.busy_getting_contest_entries), Toast.LENGTH_SHORT);		
		}
		else
		{
			if(checkForValidConnection(true))
			{
				// The flag is raised before the service starts so quick repeated scroll triggers
				// are rejected. This activity never clears it itself.
				AppInstanceData.isBusyGettingContestEntries = true;
				busyIndicatorProgressBar.setVisibility(View.VISIBLE);	
				Intent intent = new Intent(this, GetDataFromServerServices.GetEntriesForContestIntentService.class);
				intent.putExtra("CONTEST_IDX",this.contestIdx);
				// The page is sent as a string. The reply arrives later as a
				// DID_GET_CONTEST_ENTRIES or error broadcast handled in performBroadcastAction.
				intent.putExtra("PAGE_NUMBER",String.valueOf(this.pageNumber));				
				startService(intent);
			}
		}		
	}
	
	private void didPressVote(ContestantData contestantData)
	{
		if(this.isBusySubmitingVote)
		{
			NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.busy_voting_on_entry), Toast.LENGTH_SHORT);
		}
		else
		{			
			// fkUser must be non-null here, since equals is called on it. A match shows an alert
			// instead of sending a vote.
			if(contestantData.fkUser.equals(contestSystemUserIDX))
			{
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestViewEntriesMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_can_not_vote_for_your_own_entry), ContestViewEntriesActivity.this, TAG);
			}
			else
			{
				if(checkForValidConnection(true))
				{
					busyIndicatorProgressBar.setVisibility(View.VISIBLE);
					dismissAlertFloatingFragment();
					// The busy flag is set only after the connection check passes, so a failed
					// check leaves voting available.
					this.isBusySubmitingVote = true;
					Intent intent = new Intent(this, GetDataFromServerServices.VoteForContestantIntentService.class);
					intent.putExtra("ENTRYID", contestantData.pkContestant);
					startService(intent);	
				}
			}
		}		
	}
	
	private void didPressViewEntry(ContestantData contestantData)
	{		
		if(contestantData != null)
		{
			Intent intent = new Intent(ContestViewEntriesActivity.this,ContestEntryDetailV2Activity.class);
			intent.putExtra("CONTEST_DATA", this.mContestData);
			intent.putExtra("CONTESTANT_DATA", contestantData);	
			intent.putExtra("CONTEST_SYSTEM_USERIDX", this.contestSystemUserIDX);	
			// Request code 6003 is matched in onActivityResult to read back the entry's updated
			// vote count.
			startActivityForResult(intent,6003);
		}
	}
	
	/**
	 * Returns false when IOUtils reports no connectivity. When showMessage is true it also opens
	 * the no-connection alert; checkAndLoadNextPage passes false so only the later request shows
	 * it.
	 */
	private boolean checkForValidConnection(boolean showMessage)
	{
		if(!IOUtils.checkConnectivity(ContestViewEntriesActivity.this))
		{
			if(showMessage)
			{
				displayNoConnectionAlert();
			}			
			return false;
		}
		else
		{
			return true;
		}
	}
	
	private void displayNoConnectionAlert()
	{
		dismissAlertFloatingFragment();															
		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestViewEntriesMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), ContestViewEntriesActivity.this, TAG);
	}
	
	private void didPressBackButton()
	{
		onBackPressed();
	}
		
	private void updateContestEntriesList()
	{
		// An empty shared list leaves the current list and adapter in place. A non-empty one
		// replaces both with a new adapter over the same shared list object, so the list view is
		// rebuilt from the whole shared list each time.
		if(AppInstanceData.contestantArrayList.size() > 0)
		{
			// Assigns the shared reference without copying, so vote-count changes made below also
			// change AppInstanceData.contestantArrayList.
			this.contestViewEntriesList = AppInstanceData.contestantArrayList;
			this.contestViewEntriesAdapter = new ContestViewEntriesAdapter(this, this.contestViewEntriesList);
			contestViewEntriesListView.setAdapter(this.contestViewEntriesAdapter);
			this.contestViewEntriesListView.invalidate();
		}
	}
	
	private void updateVoteCountForListEntry(String contestEntryId)
	{
		// Linear scan that stops at the first entry whose pkContestant matches. It adds one vote
		// locally without asking the server for the total.
		for(int i = 0; i < this.contestViewEntriesList.size(); i++)
		{
			ContestantData contestantData = this.contestViewEntriesList.get(i);
			if(contestantData.pkContestant.equals(contestEntryId))
			{
				contestantData.totalVotes += 1;
				this.contestViewEntriesAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Sets the absolute count returned by the detail screen instead of adding to it. An id not in
	 * the list changes nothing.
	 */
	private void updateVoteCountForContestEntry(String contestEntryId,int numberOfVotes)
	{
		for(int i = 0; i < this.contestViewEntriesList.size(); i++)
		{
			ContestantData contestantData = this.contestViewEntriesList.get(i);
			if(contestantData.pkContestant.equals(contestEntryId))
			{
				contestantData.totalVotes = numberOfVotes;
				this.contestViewEntriesAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Caches one row's views in the row's tag so recycled rows skip findViewById and keep the
	 * image view added in getView.
	 */
	private class ViewHolder
	{
		public RelativeLayout listItemContestEntryImageContentRelativeLayout;
		public RelativeLayout listItemContestEntryImageInfoContentRelativeLayout;		
		public RelativeLayout listItemContestEntryViewButtonRelativeLayout;
		public RelativeLayout listItemContestEntryVoteButtonRelativeLayout;
		public TextView listItemContestEntryTitleTextView;
		public TextView listItemContestEntryLikeTextView;
		public ImageView entryImageView;	
	}
	
	private class ContestViewEntriesAdapter extends BaseAdapter
	{
		private Context mContext;
		private ArrayList<ContestantData> mContestViewEntriesList;
		
		public ContestViewEntriesAdapter(Context context,ArrayList<ContestantData> contestViewEntriesList)
		{
			this.mContext = context;
			this.mContestViewEntriesList = contestViewEntriesList;
		}
		 
		@Override
		public int getCount()
		{
			return this.mContestViewEntriesList.size();
		}

		@Override
		public Object getItem(int index)
		{
			return this.mContestViewEntriesList.get(index);
		}

		@Override
		public long getItemId(int index)
		{
			ContestantData contestantData = this.mContestViewEntriesList.get(index);
			// Row ids come from the entry object's hashCode.
			return contestantData.hashCode();
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent)
		{	
			// holder is an activity field, not a local, so each getView call overwrites the one
			// shared reference before filling it for this row.
			holder = null;
			
			final ContestantData contestantData = mContestViewEntriesList.get(index);
			if(convertView == null)
			{
				// Rows are built only when ListView has no recycled view to offer. Recycled rows
				// keep their image view and layout height and only get fresh data below.
				convertView = getLayoutInflater().inflate(R.layout.list_item_contest_entry, parent, false);
				
				holder = new ViewHolder();
				holder.listItemContestEntryImageContentRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.listItemContestEntryImageContentRelativeLayout);				
				holder.listItemContestEntryImageInfoContentRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.listItemContestEntryImageInfoContentRelativeLayout);
				ViewGroup.LayoutParams layoutParams1 = holder.listItemContestEntryImageInfoContentRelativeLayout.getLayoutParams();
				// Example: on a 1080 px wide layout at 3x density, the info area becomes 1080 − 60
				// = 1020 px tall, giving a near-square image area.
				layoutParams1.height = viewWidth - NewCommonFunctions.dpToPx(20, mContext);
				// The image view is created in code and added to the image container, so each
				// inflated row gets exactly one image view.
				holder.entryImageView = new SonarRecyclingImageView(mContext);
				holder.entryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				holder.entryImageView.setLayoutParams(mImageViewLayoutParams);	
				holder.listItemContestEntryImageContentRelativeLayout.addView(holder.entryImageView);
																			
				holder.listItemContestEntryVoteButtonRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.listItemContestEntryVoteButtonRelativeLayout);
				holder.listItemContestEntryViewButtonRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.listItemContestEntryViewButtonRelativeLayout);
				holder.listItemContestEntryTitleTextView = (TextView) convertView.findViewById(R.id.listItemContestEntryTitleTextView);
				holder.listItemContestEntryLikeTextView = (TextView) convertView.findViewById(R.id.listItemContestEntryLikeTextView);				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			if(contestantData != null)
			{	
				//Image Title
				String titleString = contestantData.entryTitleString;
				if(CommonFunctions.checkForNonEmptyAndNonNullString(titleString))
				{
					holder.listItemContestEntryTitleTextView.setText(titleString);	
				}
				else
				{
					holder.listItemContestEntryTitleTextView.setText(getResources().getString(R.string.na));
				}						
				
				//Number of Likes
				String totalLikesString = String.valueOf(contestantData.totalVotes);
				if(CommonFunctions.checkForNonEmptyAndNonNullString(totalLikesString))
				{
					holder.listItemContestEntryLikeTextView.setText(totalLikesString);	
				}
				else
				{
					holder.listItemContestEntryLikeTextView.setText(getResources().getString(R.string.zero));
				}		
				
				//Image View
				String imageStorageName = contestantData.entryImageNameString;
				if(CommonFunctions.checkForNonEmptyAndNonNullString(imageStorageName))
				{
					// Builds the contest image directory URL, then the stored name, then
					// "/size/600". For example, a name "abc" gives the directory URL followed by
					// "abc/size/600".
					String tempImageNameString = contestImagesDirectoryUrl + imageStorageName + "/size/" + 600;
					mImageFetcher.loadImage(tempImageNameString, holder.entryImageView);
				}
				else
				{
					if(AppInstanceData.anonymousFishhunterImage != null)
					{
						holder.entryImageView.setImageBitmap(AppInstanceData.noCatchImage);
					}					
				}
					
				// Listeners are reset on every bind because recycled rows would otherwise still
				// vote for, or open, the entry they showed before.
				holder.listItemContestEntryVoteButtonRelativeLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						didPressVote(contestantData);		
					}
				});				
				
				holder.listItemContestEntryViewButtonRelativeLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						didPressViewEntry(contestantData);					
					}
				});				
			}
			
			return convertView;
		}
	}
	
	private void setupImageManager(int imageSize)
	{
		//Initialize image size and cache
		mImageThumbSize = getResources().getDimensionPixelSize(imageSize);

		SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
		// The memory cache is capped at a quarter of app memory. The rest of caching is handled by
		// the fetcher and its cache fragment.
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

		//Create the image fetcher with its params
		mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);    
		mImageFetcher.setLoadingImage(null); 
		// The cache is attached through the fragment manager and the "thumbs" directory given in
		// cacheParams.
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);    		
	}
	
	private void registerReceiver()
	{
		// Only broadcasts with this action are received. The "broadcastAction" extra picks the
		// handler, and broadcasts without it are dropped.
		IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");
		mReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{					
				String receiverString = intent.getStringExtra("broadcastAction");
				if(receiverString != null)
				{
					performBroadcastAction(context,intent,receiverString);	
				}					
			}
		};

		// Registered as not exported, so only broadcasts from within the app reach this receiver.
		ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED); 
	}

	/**
	 * Overloads the platform unregisterReceiver with a no-argument version that removes the
	 * receiver stored in mReceiver. It must pair with each registerReceiver call from onResume.
	 */
	private void unregisterReceiver()
	{
		unregisterReceiver(mReceiver);   
	}
	
	/**
	 * Returns true only when an alert was open and has been removed. Every alert shown on this
	 * screen goes through this first, so at most one is referenced at a time.
	 */
	private boolean dismissAlertFloatingFragment()
	{
		boolean didDimiss = false;
		if(alertFloatingFragment != null)
		{
			didDimiss = true;
			alertFloatingFragment.removeFragment();					
			alertFloatingFragment = null;
		}		
		return didDimiss;
	}
	
	private void performBroadcastAction(Context context,Intent intent,String receiverString)
	{		
		// Session errors from either service clear the voting flag and show the session warning.
		// The progress bar is hidden for any session error, even from other services.
		if(receiverString.equals("Undefined SessionID") || receiverString.equals("Invalid SessionID"))
		{
			String entity = intent.getStringExtra("ERROR_ENTITY");	
			if(entity.equals("VoteForContestantIntentService") || entity.equals("GetEntriesForContestIntentService"))
			{
				this.isBusySubmitingVote = false;
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
				dismissAlertFloatingFragment();							
				alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(ContestViewEntriesActivity.this, R.id.contestViewEntriesMainRelativeLayout, TAG);
			}		
			busyIndicatorProgressBar.setVisibility(View.GONE);
		}
		else if(receiverString.equals("ERROR_WITH_STRING"))
		{
			String entity = intent.getStringExtra("ERROR_ENTITY");
			String error = intent.getStringExtra("error");	
			// Entries errors show a fixed message. Vote errors show the server's error text and
			// clear isBusySubmitingVote so voting can be retried.
			if(entity.equals("GetEntriesForContestIntentService"))
			{
				busyIndicatorProgressBar.setVisibility(View.GONE);
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestViewEntriesMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_contest_entries), ContestViewEntriesActivity.this, TAG);	
			}
			else if(entity.equals("VoteForContestantIntentService"))
			{
				this.isBusySubmitingVote = false;	
				busyIndicatorProgressBar.setVisibility(View.GONE);
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestViewEntriesMainRelativeLayout, 50, getResources().getString(R.string.sorry), error, ContestViewEntriesActivity.this, TAG);	
			}		
		}
		else if(receiverString.equals("ERROR_NO_STRING"))
		{
			String entity = intent.getStringExtra("ERROR_ENTITY");	
			if(entity.equals("GetEntriesForContestIntentService"))
			{
				busyIndicatorProgressBar.setVisibility(View.GONE);
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestViewEntriesMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_contest_entries), ContestViewEntriesActivity.this, TAG);	
			}
			else if(entity.equals("VoteForContestantIntentService"))
			{
				this.isBusySubmitingVote = false;		
				busyIndicatorProgressBar.setVisibility(View.GONE);
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestViewEntriesMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occur_while_voting_for_this_entry), ContestViewEntriesActivity.this, TAG);	
			}	
		}
		else if(receiverString.equals("ALERT_FRAGMENT_RESULT"))
		{
			String tempCallingEntity = intent.getStringExtra("CALLING_ENTITY");
			// Only alerts opened by this screen, marked with TAG, are closed here. Both OK and
			// dismiss results just close the current alert.
			if(tempCallingEntity.equals(TAG))
			{
				String result = intent.getStringExtra("RESULT");
				if(result.equals("OK"))
				{
					//The user pressed the 'OK' button here.
					dismissAlertFloatingFragment();
				}
				else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))
				{
					dismissAlertFloatingFragment();
				}
			}
		}
		else if(receiverString.equals("DID_RECEIVE_NEW_NOTIFICATION"))
		{				
			dismissAlertFloatingFragment();
			// Shows the notification text from the broadcast's "message" extra in an OK alert,
			// replacing any alert already open.
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestViewEntriesMainRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), ContestViewEntriesActivity.this, TAG);
		}
		else if(receiverString.equals("DID_GET_CONTEST_ENTRIES"))
		{	
			busyIndicatorProgressBar.setVisibility(View.GONE);
			// The service is expected to have filled AppInstanceData.contestantArrayList before
			// this broadcast. The list view is rebuilt from it.
			updateContestEntriesList();
		}
		else if(receiverString.equals("DID_FINISH_VOTE_FOR_ENTRY"))
		{
			this.isBusySubmitingVote = false;
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
			dismissAlertFloatingFragment();
			NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.you_have_successfully_voted_for_this_entry), Toast.LENGTH_SHORT);
			// The vote service echoes the entry id back as ENTRYID. Without it the toast still
			// shows but no count changes.
			String contestEntryIdString = intent.getStringExtra("ENTRYID");
			if(CommonFunctions.checkForNonEmptyAndNonNullString(contestEntryIdString))
			{
				updateVoteCountForListEntry(contestEntryIdString);
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Closes the image cache opened in setupImageManager. Pending loads were already told to
		// exit early in onPause.
		mImageFetcher.closeCache();
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();	
		NewCommonFunctions.sendGoogleAnalyticsData(this, "Contest Entries Screen"); 
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// The receiver exists only while the screen is in front. It must be registered before
		// getContestEntries below, so its reply can be caught.
		registerReceiver();
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		AppInstanceData.isAppInForeground = true;
		NewCommonFunctions.loadAnonymousFishhunterImage(this);		
		// Re-enables image loading that onPause stopped with setExitTasksEarly(true).
		mImageFetcher.setExitTasksEarly(false);
		
		// Fetches only when nothing is shown yet, so returning from the detail screen keeps the
		// loaded pages and scroll state.
		if(this.contestViewEntriesList.size() == 0)
		{
			getContestEntries();	
		}		
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		unregisterReceiver();
		NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground = false;		
		// Lets any paused image work finish, makes pending loads exit early, and writes the cache
		// out before the screen goes to the background.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();		
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		if(requestCode == 6003)
		{
			if(resultCode == RESULT_OK)
			{								
				String contestEntryId = null;
				// -1 marks "not returned". Only counts of 0 or more, together with a non-empty
				// entry id, update a row.
				int numberOfVotes = -1;
				
				if(intent.hasExtra("CONTESTANT_IDX"))
				{
					contestEntryId = intent.getStringExtra("CONTESTANT_IDX");
				}
				
				if(intent.hasExtra("NUMBER_OF_VOTES"))
				{
					numberOfVotes = intent.getIntExtra("NUMBER_OF_VOTES", -1);
				}			
				
				if(CommonFunctions.checkForNonEmptyAndNonNullString(contestEntryId) && (numberOfVotes > -1))
				{
					updateVoteCountForContestEntry(contestEntryId, numberOfVotes);
				}
			}
		}
	}
}
