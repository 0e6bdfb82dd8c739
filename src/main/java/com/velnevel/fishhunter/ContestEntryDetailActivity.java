/*
 * Shows one contest entry, its image and its story text, from a ContestantData object passed in
 * the starting intent. onCreate picks the tablet or phone layout, reads the entry from the intent,
 * then binds the views and sets up a contest-mode image downloader. onResume fills in the story,
 * and every window focus change reloads the image from the cache, from a download or as the
 * anonymous placeholder. Tapping the image opens PictureActivity full screen. Broadcasts show or
 * dismiss a single alert fragment, which is held in alertFloatingFragment.
 */
package com.velnevel.fishhunter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.ContestantData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.ImageDownloaderRubin;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

public class ContestEntryDetailActivity extends BroadcastFragmentActivity {

	/**
	 * The simple class name doubles as the calling-entity id handed to alert fragments;
	 * performBroadcastAction compares ALERT_FRAGMENT_RESULT broadcasts against it, so results
	 * meant for other screens are ignored.
	 */
	public final String TAG = this.getClass().getSimpleName();

	private TextView titleTextView;

	private ImageView contestEntryDetailImageView;
	private ProgressBar contestEntryDetailImageViewProgressBar;
	private TextView contestEntryDetailStoryTextView;

	private AlertFloatingFragment alertFloatingFragment;

	private ImageDownloaderRubin imageDownloader;

	/**
	 * Stays null when the intent has no CONTESTANT_DATA extra, and then updateContestStory and
	 * updateContestImage leave the views untouched.
	 */
	private ContestantData contestantData = null;

	/**
	 * ========================================================================================
	 * 
	 * ACTIVITY LIFE CYCLE
	 * 
	 * ========================================================================================
	 */

	@Override
	// Called when the activity is first created.
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// which xml content is this activity showing?
		if (NewCommonFunctions
				.checkIfDeviceIsTablet(this.getApplicationContext())) {
			// Whichever layout is chosen, createControlReferences looks up the same view IDs in
			// it.
			setContentView(R.layout.activity_contest_entry_detail_large);
		} else {
			setContentView(R.layout.activity_contest_entry_detail);
		}

		// Runs in onCreate, so contestantData is set before onResume and the first focus change
		// read it.
		decodeExtras();

		// The views must be bound here, because onResume and onWindowFocusChanged use them
		// straight away.
		createControlReferences();

	}

	/**
	 * ========================================================================================
	 * 
	 * ON START...
	 * 
	 * ========================================================================================
	 */
	public void onStart() {
		super.onStart();

		NewCommonFunctions.sendGoogleAnalyticsData(this,
				"Contest Entry Detail Screen");
	}

	/**
	 * ========================================================================================
	 * 
	 * ON RESUME...
	 * 
	 * ========================================================================================
	 */

	public void onResume() {

		super.onResume();

		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		// onPause reverses this: it saves the instance data and clears the foreground flag.
		AppInstanceData.isAppInForeground = true;

		// The story is refreshed on every resume, not only once at creation.
		updateContestStory();

		// have we loaded the anonymous user image?

		NewCommonFunctions.loadAnonymousFishhunterImage(this);

	}

	/**
	 * ========================================================================================
	 * 
	 * FRAGMENT SPECIFIC CONTROLSHANDLING METHODS
	 * 
	 * ========================================================================================
	 */
	
	private void didPressContestImage() {

		// The same image name drives both the cache lookup and the viewer's IMAGE_NAME extra.
		String imageNameStr = this.contestantData.entryImageNameString;

		if (CommonFunctions
				.checkForNonEmptyAndNonNullString(imageNameStr)) {

			Intent contestImageIntent = new Intent(
					this, PictureActivity.class);

			contestImageIntent.putExtra("IMAGE_MODE", 3);

			contestImageIntent.putExtra("IMAGE_NAME", imageNameStr);

			// This directory string matches the one given to imageDownloader in
			// createControlReferences.
			contestImageIntent.putExtra("CONTEST_IMAGE_DIR",
					"api/entries/image/src");

			contestImageIntent.putExtra("IS_CONTEST_ENTRY", true);

			// check to see if this image is in our cache directory...

			if (CommonFunctions.checkForFileInCache(
					imageNameStr,
					CommonFunctions
							.getCacheDir(this))) {

				// A cached file can be shown without a network, so no connection check is made on
				// this branch.
				startActivity(contestImageIntent);

			} else {

				// check for connection...

				if (checkForValidConnection(true)) {

					// checkForValidConnection(true) has already posted the no-connection alert
					// when it returns false, so the else branch needs no code.
					startActivity(contestImageIntent);

				} else {

					// alert will automatically dump to screen.

				}

			}

		} else {

			// sorry no image!

		}

	}

	private void createControlReferences() {

		this.titleTextView = (TextView) findViewById(R.id.standard_title_bar_text_view);
		this.titleTextView.setText(this.getResources().getString(
				R.string.entry_detail));

		this.contestEntryDetailImageView = (ImageView) 
				findViewById(R.id.contestEntryDetailImageView);

		// A successful tap goes to didPressContestImage, which opens the full-screen viewer only
		// when the entry has an image name.
		this.contestEntryDetailImageView
				.setOnTouchListener(new TintImageViewOnTouchListener() {

					@Override
					public boolean onSuccessfulClick() {

						/**
						 * Single tap = view full screen ...
						 */
						
						didPressContestImage() ;

						return false;
					}
				});

		this.contestEntryDetailImageViewProgressBar = (ProgressBar) findViewById(R.id.contestEntryDetailImageViewProgressBar);
		this.contestEntryDetailStoryTextView = (TextView) findViewById(R.id.contestEntryDetailStoryTextView);

		// The downloader is configured in contest mode with the same directory as the picture
		// intent, so downloads and the viewer use one source.
		this.imageDownloader = new ImageDownloaderRubin(this);
		this.imageDownloader.setMode(ImageDownloaderRubin.CONTEST_MODE);
		this.imageDownloader
				.setContestImageDirectoryName("api/entries/image/src");

	}

	private void updateContestStory() {

		// With no entry data the story text view keeps whatever the layout gave it.
		if (contestantData != null) {

			contestEntryDetailStoryTextView
					.setText(contestantData.contestNoteString);

		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Runs on both gaining and losing focus, so the image is cleared and reloaded each time;
		// each call also builds a fresh tag holder.
		this.updateContestImage();

	}

	private void updateContestImage() {

		if (this.contestantData != null) {

			// Clearing first means a stale bitmap is never left showing while a download is
			// pending.
			contestEntryDetailImageView.setImageBitmap(null);

			String imageNameStr = this.contestantData.entryImageNameString;

			
			// The holder becomes the view's tag before any getBitmap call. Its progressBar stays
			// null except on the two branches that start a download.
			ImageDownloaderRubin.ImageObjectsHolder imageObjectsHolder = new ImageDownloaderRubin.ImageObjectsHolder() ;
			imageObjectsHolder.progressBar = null ;

			contestEntryDetailImageView.setTag(imageObjectsHolder) ;

			// A null or empty name and the literal "default_pic.jpg" are handled alike: the
			// anonymous placeholder is shown and the spinner is hidden.
			if (CommonFunctions
					.checkForNonEmptyAndNonNullString(imageNameStr)
					&& imageNameStr
							.equals("default_pic.jpg") == false) {

				imageObjectsHolder.bitmapName = imageNameStr;

				// This is the case if the user has not selected a new thumbnail
				// we have to check first to see if the image exists in the
				// system
				// directory...

				if (CommonFunctions
						.checkForFileInCache(
								imageNameStr,
								CommonFunctions
										.getCacheDir(this))) {

					// A file that exists in the cache can still decode to null. In that case the
					// code downloads it again if connected, or else shows the placeholder.
					Bitmap imageBitmap = NewCommonFunctions
							.getBitmapFromFishHunterImageStore(
									imageNameStr, this);

					if (imageBitmap != null) {

						contestEntryDetailImageView
								.setImageBitmap(imageBitmap);
						
						contestEntryDetailImageViewProgressBar.setVisibility(ProgressBar.INVISIBLE) ;

					} else {

						Log.d(TAG, "bitmap == NULL");

						if (CommonFunctions.checkConnectivity(this)) {

							imageObjectsHolder.progressBar = contestEntryDetailImageViewProgressBar;

							imageDownloader
									.getBitmap(
											imageNameStr,
											contestEntryDetailImageView);

							// The spinner is made visible only after getBitmap is called, and the
							// holder already carries it.
							contestEntryDetailImageViewProgressBar.setVisibility(ProgressBar.VISIBLE) ;

						} else {

							Log.d(TAG, "error decoding bitmap");
							contestEntryDetailImageView
									.setImageBitmap(AppInstanceData.anonymousFishhunterImage);

							contestEntryDetailImageViewProgressBar.setVisibility(ProgressBar.INVISIBLE) ;

						}

					}

				} else {

					// The image is not cached, so it must be downloaded, which needs connectivity.
					if (CommonFunctions.checkConnectivity(this)) {

						imageObjectsHolder.progressBar = contestEntryDetailImageViewProgressBar;

						imageDownloader.getBitmap(imageNameStr,
								contestEntryDetailImageView);
						
						contestEntryDetailImageViewProgressBar.setVisibility(ProgressBar.VISIBLE) ;

					} else {

						Log.d(TAG, "no connection");
						// Without a connection the placeholder stands in, and no alert is posted
						// here, unlike the tap path.
						contestEntryDetailImageView
								.setImageBitmap(AppInstanceData.anonymousFishhunterImage);

						contestEntryDetailImageViewProgressBar.setVisibility(ProgressBar.INVISIBLE) ;

					}

				}

			} else {

				contestEntryDetailImageView
						.setImageBitmap(AppInstanceData.anonymousFishhunterImage);

				contestEntryDetailImageViewProgressBar.setVisibility(ProgressBar.INVISIBLE) ;

			}

		} else {

			// do nothing

		}

	}

	/**
	 * ========================================================================================
	 * 
	 * ON PAUSE...
	 * 
	 * ========================================================================================
	 */

	public void onPause() {

		super.onPause();

		// The instance data is saved on every pause, so state survives if the process is killed
		// while in the background.
		NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground = false;

	}

	/**
	 * ========================================================================================
	 * 
	 * 
	 * UTILITY METHODS
	 * 
	 * 
	 * ========================================================================================
	 */

	private boolean checkForValidConnection(boolean postAlert) {

		// Returns true only when IOUtils reports connectivity. postAlert decides whether a false
		// result also shows the no-connection alert.
		if (IOUtils
				.checkConnectivity(ContestEntryDetailActivity.this) == false) {

			if (postAlert) {

				this.displayNoConnectionAlert();

			}

			return false;

		} else {

			return true;

		}

	}

	private void displayNoConnectionAlert() {

		// Any current alert is removed before the field is overwritten, so at most one alert
		// fragment is held and none is orphaned.
		this.dismissAlertFloatingFragment();

		this.alertFloatingFragment = DialogUtils
				.okFloatingFragment(R.id.contestEntryDetailActivityMainRelativeLayout, 50,
						this.getResources().getString(R.string.sorry), this
								.getResources().getString(
										R.string.you_need_a_valid_internet_connection),
						ContestEntryDetailActivity.this, this.TAG);

	}

	/**
	 * ========================================================================================
	 * 
	 * ALERT CONTROL METHODS...
	 * 
	 * ========================================================================================
	 */

	private void dismissAlertFloatingFragment() {

		// The null guard makes repeated dismissals harmless, and nulling the field afterwards
		// keeps the next call a no-op.
		if (this.alertFloatingFragment != null) {

			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;

		}

	}

	/**
	 * ========================================================================================
	 * 
	 * DECODE INCOMING DATA METHODS...
	 * 
	 * ========================================================================================
	 */

	// This method pulls the contestant data from the incoming intent
	private void decodeExtras() {

		// Without the extra, contestantData keeps its null default rather than being set from a
		// missing value.
		if (getIntent().hasExtra("CONTESTANT_DATA")) {

			this.contestantData = (ContestantData) getIntent()
					.getSerializableExtra(
							"CONTESTANT_DATA");

		}

	}

	/**
	 * ========================================================================================
	 * 
	 * 
	 * TOUCH EVENTS AND CONTROL RESPONSE...
	 * 
	 * 
	 * ========================================================================================
	 */

	@Override
	public void performBroadcastAction(Context context, Intent intent,
			String intentString) {

		if (intentString.equals("Undefined SessionID")
				|| intentString.equals("Invalid SessionID")) {

			// Session errors are acted on only when ERROR_ENTITY equals this exact string; other
			// session-error broadcasts are ignored.
			if (intent.getStringExtra("ERROR_ENTITY").equals(
					"SOME INTENT SERVICE FOR THIS CONTEST #1")) {

				this.dismissAlertFloatingFragment();

				this.alertFloatingFragment = NewCommonFunctions
						.warnForInvalidSessionID(this,
								R.id.contestEntryDetailActivityMainRelativeLayout,
								TAG);

			}

		} else if (intentString.equals("DID_RECEIVE_NEW_NOTIFICATION")) {

			// A new notification replaces any current alert with one showing the broadcast's
			// "message" extra.
			this.dismissAlertFloatingFragment();

			this.alertFloatingFragment = DialogUtils
					.okFloatingFragment(
							R.id.contestEntryDetailActivityMainRelativeLayout,
							50,
							this.getResources().getString(
									R.string.new_notification), intent
									.getExtras().getString("message"),
							ContestEntryDetailActivity.this, TAG);

		} else if (intentString.equals("ALERT_FRAGMENT_RESULT")) {

			// Only results whose CALLING_ENTITY equals TAG are handled. Both "OK" and
			// "DISMISS_ALERT_FLOATING_FRAGMENT" dismiss the alert, and any other result is
			// ignored.
			if (intent.getStringExtra("CALLING_ENTITY").equals(this.TAG)) {

				String result = intent.getStringExtra("RESULT");

				if (result.equals("OK")) {

					this.dismissAlertFloatingFragment();

				} else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {

					this.dismissAlertFloatingFragment();

				}

			}

		}

	}

}
