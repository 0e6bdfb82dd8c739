/*
 * Shows one contest entry with its story title, note, vote count and a large image, and lets the
 * user open the full picture or vote for the entry. onCreate reads the contest, the contestant and
 * the system user id from the launching intent and builds the views. It then waits for the first
 * layout pass to learn the content width before filling in the values. onResume registers a
 * broadcast receiver and refreshes the titles and values, and onPause unregisters the receiver and
 * clears the busy state. A vote is sent as a service intent, and its outcome comes back only as a
 * broadcast handled by performBroadcastAction, which raises the local vote count on success.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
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

import java.io.File;
import java.io.IOException;

public class ContestEntryDetailV2Activity extends FragmentActivity {

	/**
	 * Simple class name, also sent as the calling entity for alerts, so ALERT_FRAGMENT_RESULT
	 * broadcasts are matched against it to tell which results belong to this screen.
	 */
	private final String TAG = getClass().getSimpleName();

	/**
	 * Subdirectory name handed to the image cache parameters for this screen's disk cache.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * Width in pixels of the main content layout, measured once by the global layout callback. It
	 * is 0 until then, so an earlier updateScreenValues call from onResume gives the info area a
	 * height of 0 until the callback runs it again.
	 */
	private int imageViewWidth;

	private ContestData mContestData;
	private ContestantData contestantData;
	/**
	 * Compared with the entry's fkUser so a user cannot vote for their own entry; stays null when
	 * the extra is absent.
	 */
	private String contestSystemUserIDX;
	private boolean isBusySubmitingVote;
	/**
	 * Base URL built in onCreate; updateScreenValues appends the image name and "/size/600".
	 */
	private String contestImagesDirectoryUrl;
	/**
	 * Fill-parent parameters for the image view that is created in code, so it takes the whole
	 * image content layout.
	 */
	private LinearLayout.LayoutParams mImageViewLayoutParams;

	private RelativeLayout contestEntryDetailMainContentRelativeLayout;
	private RelativeLayout contestEntryDetailImageInfoContentRelativeLayout;
	private RelativeLayout contestEntryDetailImageContentRelativeLayout;
	private ImageView contestEntryImageView;
	private TextView subTitleTextView, titleTextView;
	private TextView contestEntryDetailStoryTitleTextView;
	private TextView contestEntryDetailStoryDetailTextView;
	private TextView contestEntryDetailVotesDescriptionSecondTextView;
	private TextView contestEntryDetailNumOfVotesTextView;
	private RelativeLayout contestEntryDetailVoteButtonRelativeLayout;
	private ProgressBar contestEntryDetailImageContentProgressBar, busyIndicatorProgressBar;
	private RelativeLayout backButtonRelativeLayout;
	private ImageView backButtonImageView;

	/**
	 * Pixel size read from a dimension resource and passed to the image fetcher.
	 */
	private int mImageThumbSize;
	private SonarImageFetcher mImageFetcher;
	/**
	 * The one alert currently shown. Every path that shows an alert first calls
	 * dismissAlertFloatingFragment, so only one alert is held at a time.
	 */
	private AlertFloatingFragment alertFloatingFragment;

	/**
	 * A new receiver is created on each onResume and unregistered in onPause.
	 */
	private BroadcastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contest_entry_detail_v2);

		// Built before createControlReferences because the programmatic image view takes these
		// parameters.
		mImageViewLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		contestImagesDirectoryUrl = Constants.CONTEST_IMAGE_SERVER_URL + Constants.CONTEST_ENTRIES_DIR + "/";

		// The fetcher must exist before updateScreenValues, onResume or onDestroy use it.
		setupImageManager(R.dimen.image_hugethumbnail_size);

		// Extras are read before the layout callback or onResume can call updateScreenValues,
		// which reads contestantData.
		decodeExtras();
		createControlReferences();

		// The listener removes itself on its first call, so the width is taken once, after the
		// layout first has real sizes.
		ViewTreeObserver viewTreeObserver = contestEntryDetailMainContentRelativeLayout.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				NewCommonFunctions.removeGlobalLayoutListener(contestEntryDetailMainContentRelativeLayout, this);
				imageViewWidth = contestEntryDetailMainContentRelativeLayout.getMeasuredWidth();
				updateScreenValues();
			}
		});
	}

	/**
	 * Each field stays null when its extra is missing; the code that uses mContestData and
	 * contestantData checks them for null first.
	 */
	private void decodeExtras() {
		if (getIntent().hasExtra("CONTEST_DATA")) {
			mContestData = (ContestData) getIntent().getSerializableExtra("CONTEST_DATA");
		}
		if (getIntent().hasExtra("CONTESTANT_DATA")) {
			contestantData = (ContestantData) getIntent().getSerializableExtra("CONTESTANT_DATA");
		}
		if (getIntent().hasExtra("CONTEST_SYSTEM_USERIDX"))
			contestSystemUserIDX = getIntent().getStringExtra("CONTEST_SYSTEM_USERIDX");
	}

	/**
	 * Titles start as the "na" placeholder until setTitle runs in onResume.
	 */
	private void createControlReferences() {
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(getResources().getString(R.string.na));

		subTitleTextView = (TextView) findViewById(R.id.subTitleTextView);
		subTitleTextView.setText(getResources().getString(R.string.na));

		backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backButtonRelativeLayout);
		backButtonRelativeLayout.setVisibility(View.VISIBLE);

		backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
		backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {

			@Override
			public boolean onSuccessfulClick() {
				didPressBackButton();
				return false;
			}
		});

		contestEntryDetailMainContentRelativeLayout = (RelativeLayout) findViewById(R.id.contestEntryDetailMainContentRelativeLayout);

		contestEntryDetailImageInfoContentRelativeLayout = (RelativeLayout) findViewById(R.id.contestEntryDetailImageInfoContentRelativeLayout);

		contestEntryDetailImageContentRelativeLayout = (RelativeLayout) findViewById(R.id.contestEntryDetailImageContentRelativeLayout);

		// The image view is made in code with FIT_XY, so the bitmap is stretched to fill the
		// square image area.
		contestEntryImageView = new ImageView(getApplicationContext());
		contestEntryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		contestEntryImageView.setLayoutParams(mImageViewLayoutParams);
		contestEntryDetailImageContentRelativeLayout.addView(contestEntryImageView);
		contestEntryImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap opens the picture only when the entry has an image name.
				if (contestantData != null
						&& CommonFunctions.checkForNonEmptyAndNonNullString(contestantData.entryImageNameString))
					didPressContestImage(contestantData.entryImageNameString);
			}
		});

		contestEntryDetailStoryTitleTextView = (TextView) findViewById(R.id.contestEntryDetailStoryTitleTextView);

		contestEntryDetailStoryDetailTextView = (TextView) findViewById(R.id.contestEntryDetailStoryDetailTextView);

		contestEntryDetailVotesDescriptionSecondTextView = (TextView) findViewById(R.id.contestEntryDetailVotesDescriptionSecondTextView);

		contestEntryDetailNumOfVotesTextView = (TextView) findViewById(R.id.contestEntryDetailNumOfVotesTextView);

		contestEntryDetailVoteButtonRelativeLayout = (RelativeLayout) findViewById(R.id.contestEntryDetailVoteButtonRelativeLayout);
		contestEntryDetailVoteButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (contestantData != null) {
					didPressVote(contestantData);
				}
			}
		});

		contestEntryDetailImageContentProgressBar = (ProgressBar) findViewById(R.id.contestEntryDetailImageContentProgressBar);

		busyIndicatorProgressBar = (ProgressBar) findViewById(R.id.busyIndicatorProgressBar);
	}

	private void didPressBackButton() {
		onBackPressed();
	}

	/**
	 * Opens PictureActivity in mode 3 for the named image in the "uploads" directory. If the file
	 * is already in the cache it opens at once. Otherwise it needs a connection, and
	 * checkForValidConnection shows a toast when there is none.
	 */
	private void didPressContestImage(final String entryImageNameString) {
		if (CommonFunctions.checkForNonEmptyAndNonNullString(entryImageNameString)) {
			Intent intent = new Intent(ContestEntryDetailV2Activity.this, PictureActivity.class);
			intent.putExtra("IMAGE_MODE", 3);
			intent.putExtra("IMAGE_NAME", entryImageNameString);
			intent.putExtra("CONTEST_IMAGE_DIR", "uploads");

			if (CommonFunctions.checkForFileInCache(entryImageNameString, CommonFunctions.getCacheDir(this))) {
				startActivity(intent);
			}
			else if (checkForValidConnection(true)) {
				startActivity(intent);
			}
		}
	}

	/**
	 * There are three outcomes. The user's own entry shows a "sorry" alert, a vote already in
	 * flight shows a toast, and otherwise, if online, the vote is sent to the service with the
	 * entry's pkContestant as ENTRYID.
	 */
	private void didPressVote(ContestantData contestantData) {
		if (contestantData != null) {
			if (contestantData.fkUser.equals(contestSystemUserIDX)) {
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestEntryDetailMainRelativeLayout,
						50,
						getResources().getString(R.string.sorry),
						getResources().getString(R.string.you_can_not_vote_for_your_own_entry),
						ContestEntryDetailV2Activity.this, TAG);
			}
			else {
				// This flag blocks a second vote request while one is in flight. Only the
				// broadcast handlers and onPause clear it: on finish, error, an invalid or
				// undefined session, or when the screen pauses and results are no longer received.
				if (isBusySubmitingVote) {
					NewCommonFunctions.showCenterToast(getApplicationContext(),
							getResources().getString(R.string.busy_voting_on_entry), Toast.LENGTH_SHORT);
				}
				else if (checkForValidConnection(true)) {
					// The indicator is shown and the flag set before startService, so a second tap
					// during the request sees the flag and gets the busy toast.
					busyIndicatorProgressBar.setVisibility(View.VISIBLE);
					dismissAlertFloatingFragment();
					isBusySubmitingVote = true;
					Intent intent = new Intent(ContestEntryDetailV2Activity.this,
							GetDataFromServerServices.VoteForContestantIntentService.class);
					intent.putExtra("ENTRYID", contestantData.pkContestant);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Runs on every resume, after the first layout and after a successful vote, so it must be safe
	 * to call repeatedly. Blank text fields fall back to the "na" string.
	 */
	private void updateScreenValues() {
		// Setup image info views
		contestEntryDetailImageInfoContentRelativeLayout.getLayoutParams().height = imageViewWidth;

		if (contestantData != null) {

			// Set story title
			if (CommonFunctions.checkForNonEmptyAndNonNullString(contestantData.entryTitleString)) {
				contestEntryDetailStoryTitleTextView.setText(contestantData.entryTitleString);
			}
			else {
				contestEntryDetailStoryTitleTextView.setText(getResources().getString(R.string.na));
			}

			// Set story detail
			if (CommonFunctions.checkForNonEmptyAndNonNullString(contestantData.contestNoteString)) {
				contestEntryDetailStoryDetailTextView.setText(contestantData.contestNoteString);
			}
			else {
				contestEntryDetailStoryDetailTextView.setText(getResources().getString(R.string.na));
			}

			// Set number of votes
			String numberOfVotesString = String.valueOf(contestantData.totalVotes);
			if (CommonFunctions.checkForNonEmptyAndNonNullString(numberOfVotesString)) {
				contestEntryDetailNumOfVotesTextView.setText(numberOfVotesString);
				if (contestantData.totalVotes > 1) {
					contestEntryDetailVotesDescriptionSecondTextView.setText(" " + numberOfVotesString + " "
							+ getResources().getString(R.string.votes) + " ");
				}
				else {
					contestEntryDetailVotesDescriptionSecondTextView.setText(" " + numberOfVotesString + " "
							+ getResources().getString(R.string.vote_lowercase) + " ");
				}
			}
			else {
				contestEntryDetailNumOfVotesTextView.setText(getResources().getString(R.string.zero));
				contestEntryDetailVotesDescriptionSecondTextView.setText(" "
						+ getResources().getString(R.string.zero) + " "
						+ getResources().getString(R.string.vote_lowercase) + " ");
			}

			// Set contest image
			String entryImageNameString = contestantData.entryImageNameString;
			if (CommonFunctions.checkForNonEmptyAndNonNullString(entryImageNameString)) {
				// For an image named x.jpg the fetcher is asked for contestImagesDirectoryUrl +
				// "x.jpg/size/600" and loads it into the view through the cache.
				mImageFetcher.loadImage(contestImagesDirectoryUrl + entryImageNameString + "/size/600", contestEntryImageView);
			}
			else {
				// With no image name the shared noCatchImage bitmap is shown if it has been
				// loaded; otherwise the view keeps whatever it had.
				if (AppInstanceData.noCatchImage != null) {
					contestEntryImageView.setImageBitmap(AppInstanceData.noCatchImage);
				}
			}
		}
	}

	/**
	 * The cache uses the "thumbs" directory and a memory-cache share of 0.25. No loading
	 * placeholder is set, and the cache is attached through the support fragment manager.
	 */
	private void setupImageManager(int resourceDimension) {
		mImageThumbSize = getResources().getDimensionPixelSize(resourceDimension);

		SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f);

		mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
		mImageFetcher.setLoadingImage(null);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}

	/**
	 * Returns the current connectivity and, on failure, shows the no-connection toast when asked
	 * to; both callers here ask for it.
	 */
	private boolean checkForValidConnection(boolean shouldDisplayAlert) {
		if (IOUtils.checkConnectivity(ContestEntryDetailV2Activity.this)) {
			return true;
		}
		else {
			if (shouldDisplayAlert) {
				displayNoConnectionAlert();
			}
			return false;
		}
	}

	private void displayNoConnectionAlert() {
		NewCommonFunctions.showCenterToast(getApplicationContext(),
				getResources().getString(R.string.you_need_a_valid_internet_connection), Toast.LENGTH_SHORT);
	}

	/**
	 * Listens for a single action and registers it as not exported, so only broadcasts from this
	 * app arrive. Intents without a broadcastAction extra are ignored, and the rest go to
	 * performBroadcastAction.
	 */
	private void registerReceiver() {
		String BROADCAST_ACTION = "com.velnevel.fishhunter.broadcast";
		IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Extract data included in the Intent
				String broadcastActionString = intent.getStringExtra("broadcastAction");
				if (broadcastActionString != null) {
					performBroadcastAction(context, intent, broadcastActionString);
				}
			}
		};
		ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * The no-argument helper passes mReceiver to the Context overload, so it must follow a
	 * registerReceiver call; onResume and onPause keep the two paired.
	 */
	private void unregisterReceiver() {
		unregisterReceiver(mReceiver);
	}

	/**
	 * Returns whether an alert was removed. Clearing the field makes a second call a no-op.
	 */
	private boolean dismissAlertFloatingFragment() {
		if (alertFloatingFragment != null) {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
			return true;
		}
		return false;
	}

	/**
	 * Downloads a contest bitmap by name on a background thread, writes it to
	 * data/FishHunterImageStore under external storage, and then shows it in the entry image view.
	 * The context argument is not kept.
	 */
	public class GetContestImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {

		private String imageName;
		private Bitmap mPictureBitmap;

		public GetContestImageAsyncTask(Context context, String imageNameString, Bitmap pictureBitmap) {
			this.imageName = imageNameString;
			this.mPictureBitmap = pictureBitmap;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			File base = Environment.getExternalStorageDirectory();
			File path = new File(base, "data/FishHunterImageStore");

			try {
				// On IOException the result becomes null, nothing is written, and onPostExecute
				// only logs.
				mPictureBitmap = NewCommonFunctions.downloadContestBitmapSecurely(imageName, getApplicationContext());
			}
			catch (IOException e) {
				e.printStackTrace();
				mPictureBitmap = null;
			}

			File file = new File(path, imageName);
			if (mPictureBitmap != null) {
				boolean imageFileCreated = NewCommonFunctions.writeFile(mPictureBitmap, file);
				if (imageFileCreated) {
					// run() is called directly, so the database insert happens synchronously on
					// this task's worker thread, and only after the file write has succeeded.
					new CommonFunctions.InsertImageToDBThread(imageName, mPictureBitmap).run();
				}
			}
			return mPictureBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			contestEntryDetailImageContentProgressBar.setVisibility(View.INVISIBLE);
			if (result != null) {
				// onPostExecute runs on the UI thread, so it hides the progress bar in every case,
				// even when the download failed.
				if (contestEntryImageView != null)
					contestEntryImageView.setImageBitmap(result);
			}
			else {
				Log.e(TAG, "BITMAP is null");
			}
		}
	}

	/**
	 * Title is the contest name. The subtitle is "start to end" from the two dates, and only when
	 * both dates are present; anything missing stays "na".
	 */
	private void setTitle() {
		String firstTitleString = getResources().getString(R.string.na);
		String secondTitleString = getResources().getString(R.string.na);

		if (mContestData != null) {
			if (CommonFunctions.checkForNonEmptyAndNonNullString(mContestData.contestName)) {
				firstTitleString = mContestData.contestName;
			}
			if (mContestData.contestStart != null && mContestData.contestEnd != null) {
				secondTitleString = NewCommonFunctions.getDateStringFromDate(mContestData.contestStart)
						+ " to " + NewCommonFunctions.getDateStringFromDate(mContestData.contestEnd);
			}
		}

		titleTextView.setText(firstTitleString);
		subTitleTextView.setText(secondTitleString);
	}

	// CALLBACK METHODS

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	/**
	 * Dispatches on the action string. Session errors and both error kinds act only when
	 * ERROR_ENTITY names the vote service; each clears the busy flag, hides the indicator and
	 * replaces the alert. DID_FINISH_VOTE_FOR_ENTRY is not filtered by entity.
	 */
	public void performBroadcastAction(Context context, Intent intent, String broadcastActionString) {
		if (broadcastActionString.equals("Undefined SessionID") || broadcastActionString.equals("Invalid SessionID")) {
			String callingService = intent.getStringExtra("ERROR_ENTITY");
			if (callingService.equals("VoteForContestantIntentService")) {
				isBusySubmitingVote = false;
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
				dismissAlertFloatingFragment();
				alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(ContestEntryDetailV2Activity.this, R.id.contestEntryDetailMainRelativeLayout, TAG);
			}
		}
		else if (broadcastActionString.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
			// received new notification while on this screen
			dismissAlertFloatingFragment();
			// Shows the notification's "message" extra as the alert text.
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestEntryDetailMainRelativeLayout, 50,
					getResources().getString(R.string.new_notification),
					intent.getExtras().getString("message"),
					ContestEntryDetailV2Activity.this, TAG);
		}
		else if (broadcastActionString.equals("ALERT_FRAGMENT_RESULT")) {
			// Results are ignored unless they carry this screen's TAG. Both OK and the dismiss
			// result only close the current alert.
			if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
				String resultString = intent.getStringExtra("RESULT");
				if (resultString.equals("OK")) {
					dismissAlertFloatingFragment();
				}
				else if (resultString.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
					dismissAlertFloatingFragment();
				}
			}
		}
		else if (broadcastActionString.equals("ERROR_WITH_STRING")) {
			String callingEntity = intent.getStringExtra("ERROR_ENTITY");
			String errorString = intent.getStringExtra("error");

			if (callingEntity.equals("VoteForContestantIntentService")) {
				isBusySubmitingVote = false;
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestEntryDetailMainRelativeLayout, 50,
						getResources().getString(R.string.sorry),
						errorString,
						ContestEntryDetailV2Activity.this, TAG);
			}
		}
		else if (broadcastActionString.equals("ERROR_NO_STRING")) {
			String callingEntity = intent.getStringExtra("ERROR_ENTITY");
			if (callingEntity.equals("VoteForContestantIntentService")) {
				isBusySubmitingVote = false;
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestEntryDetailMainRelativeLayout, 50,
						getResources().getString(R.string.sorry),
						getResources().getString(R.string.an_error_occur_while_voting_for_this_entry),
						ContestEntryDetailV2Activity.this, TAG);
			}
		}
		else if (broadcastActionString.equals("DID_FINISH_VOTE_FOR_ENTRY")) {
			isBusySubmitingVote = false;
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
			dismissAlertFloatingFragment();
			NewCommonFunctions.showCenterToast(getApplicationContext(),
					getResources().getString(R.string.you_have_successfully_voted_for_this_entry), Toast.LENGTH_SHORT);

			if (contestantData != null) {
				// The count is raised locally instead of being fetched again. For example, 1
				// becomes 2 and the description switches from the singular to the plural string;
				// this new count is also what back navigation returns.
				++contestantData.totalVotes;
				updateScreenValues();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The fetcher created in onCreate closes its cache when the activity is destroyed.
		mImageFetcher.closeCache();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Sends the screen name to analytics on each start.
		NewCommonFunctions.sendGoogleAnalyticsData(this, "Contest Entry Detail Screen");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registration is paired with the unregister in onPause, so a broadcast can only reach
		// this screen while it is resumed.
		registerReceiver();
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		AppInstanceData.isAppInForeground = true;
		NewCommonFunctions.loadAnonymousFishhunterImage(this);

		// Undoes the exit-early setting made in onPause so image loads run again.
		mImageFetcher.setExitTasksEarly(false);

		// Titles and values are refreshed on every resume, so they pick up any change to
		// mContestData or contestantData.
		setTitle();
		updateScreenValues();
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver();
		isBusySubmitingVote = false;
		busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
		NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground = false;

		// The fetcher is told not to hold work paused and to end pending tasks early, then its
		// cache is flushed; onResume turns exit-early off again.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);
		// When contestantData is present, returns this entry's id and its current vote count
		// to the caller.
		if (contestantData != null) {
			returnIntent.putExtra("CONTESTANT_IDX", contestantData.pkContestant);
			returnIntent.putExtra("NUMBER_OF_VOTES", contestantData.totalVotes);
		}
		super.onBackPressed();
	}
}
