/*
 * A Twitter sharing screen that posts a text and an optional stored image, then hands the outcome
 * back to the screen that started it. onCreate reads the intent extras, binds the views and shows
 * a thumbnail, either decoded from a local file or fetched by GetImageAsyncTask. When launched by
 * the OAuth callback URI, GetTwitterAccessTokenTask swaps the verifier for an access token and
 * saves it in shared preferences. A tweet tap runs PostTweet, which builds a twitter4j client from
 * the saved token, posts, and ends the activity with the result. The flags isDownloadingImage and
 * isPostingToTwitter block the tweet and back actions while those tasks run.
 */
package com.velnevel.fishhunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.File;
import java.io.IOException;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TweetActivity extends FragmentActivity {

	/**
	 * Static so that the static logoutFromTwitter can use it. isTwitterLoggedInAlready reassigns
	 * it on every call, so it is set before any read below.
	 */
	private static SharedPreferences mSharedPreferences;
	private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	/**
	 * Being logged in means this key is present and its stored value is true.
	 */
	private static final String PREF_KEY_TWITTER_LOGIN = "isTwitterLogedIn";
	// UI elements, assigned in createControlReferences.

	private ImageView cancelImageView, tweetImageView, twitterImageView;
	private EditText twitterEditText;
	// ProgressBar that displays that app is busy.
	ProgressBar busyIndicatorProgressBar;
	/**
	 * Made visible over the thumbnail only while GetImageAsyncTask is running.
	 */
	private ProgressBar tweetImageViewProgressBar;

	/**
	 * Passed to GetImageAsyncTask as its starting bitmap. In mode 3 no download happens, so this
	 * starting value is what the task writes out.
	 */
	private Bitmap pictureBitmap;
	/**
	 * An empty name means no image. When set, the same name is used for the thumbnail lookup and
	 * for the tweet attachment.
	 */
	private String imageNameString = "";
	private String userIDX = "";
	private String userScreenName = "";

	/**
	 * Mode 4 makes every step use the sonar image cache directory, and mode 3 skips the download.
	 * Any other value, including the default 0, uses the regular image store.
	 */
	private int tweetMode = 0;

	private boolean isContestEntry = false;

	/**
	 * Set from GetImageAsyncTask.onPreExecute until its onPostExecute. didPressTweet refuses to
	 * post while it is true.
	 */
	private boolean isDownloadingImage;

	/**
	 * True while PostTweet runs. onBackPressed is blocked so the activity cannot close before
	 * PostTweet sets the result.
	 */
	private boolean isPostingToTwitter = false;
	/**
	 * Filled only when PostTweet catches a TwitterException, then sent back as an extra if
	 * non-empty.
	 */
	private String tweetErrorString = "";

	private static final String TAG = "TweetActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter);

		// The order matters: updateScreen reads the fields set by decodeExtras and the views bound
		// by createControlReferences.
		decodeExtras();
		createControlReferences();
		updateScreen();

		// Loaded after updateScreen, which is fine because only PostTweet reads these keys, and it
		// runs after a user tap.
		TWITTER_CONSUMER_KEY = getResources().getString(R.string.twitter_oauth_key);
		TWITTER_CONSUMER_SECRET = getResources().getString(R.string.twitter_oauth_secret);
		// Set before isTwitterLoggedInAlready below, which also reassigns this static field from
		// the given context.
		mSharedPreferences = getApplicationContext().getSharedPreferences("MyPref", 0);

		if (!isTwitterLoggedInAlready(this)) {
			Uri uri = getIntent().getData();
			if (uri != null && uri.toString().startsWith(TWITTER_CALLBACK_URL)) {
				// oAuth verifier
				String verifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);
				try {
					// Get the access token
					new GetTwitterAccessTokenTask(verifier).execute();
				} catch (Exception e) {
					e.printStackTrace();
					// If starting the task throws, any open alert is replaced by an authentication
					// error alert.
					dismissAlertFloatingFragment();
					alertFloatingFragment = DialogUtils.okFloatingFragment(
							R.id.twitterMainRelativeLayout,
							50,
							getString(R.string.sorry),
							getString(R.string.an_error_occurred_while_trying_to_authenticate_with_twitter),
							TweetActivity.this, "TweetActivity");

					Log.e(TAG, "onCreate GETTING TWITTER ACCESS TOKEN FAILED - DO SOMETHING HERE");
				}
			}
		}
	}

	/**
	 * Each field keeps its default when its extra is missing. For example, a missing TWEET_MODE
	 * leaves tweetMode at 0.
	 */
	private void decodeExtras() {

		// Each extra is optional, so check for it before reading it.

		if (getIntent().hasExtra("TWEET_MODE")) {
			this.tweetMode = getIntent().getIntExtra("TWEET_MODE", 0);
		}

		if (getIntent().hasExtra("IMAGE_NAME")) {
			this.imageNameString = getIntent().getStringExtra("IMAGE_NAME");
		}
		if (getIntent().hasExtra("USER_SCREEN_NAME")) {
			this.userScreenName = getIntent().getStringExtra("USER_SCREEN_NAME");
		}
		if (getIntent().hasExtra("USER_IDX")) {
			this.userIDX = getIntent().getStringExtra("USER_IDX");
		}

		// Only the presence of the extra counts; its value is never read.
		if (getIntent().hasExtra("IS_CONTEST_ENTRY")) {
			this.isContestEntry = true;
		}
	}

	/**
	 * First tries to decode a 70x70 sample from the local file. If that returns null,
	 * GetImageAsyncTask downloads the image and fills in the thumbnail later. The text box is then
	 * reset to the default share text.
	 */
	private void updateScreen() {

		if (CommonFunctions.checkForNonEmptyAndNonNullString(this.imageNameString)) {
			File sonarImageCacheDir = NewCommonFunctions.getSonarImageCacheDir(this);
			File fishHunterImageStoreDir = NewCommonFunctions.getFishHunterImageStoreDir(this);
			Bitmap bitmap = null;
			// Sonar images (mode 4) are read from the sonar image cache dir,
			// all others from the image store dir.
			if (this.tweetMode == 4) {
				bitmap = NewCommonFunctions
						.decodeSampledBitmapFromFile(sonarImageCacheDir.toString() + "/"
								+ imageNameString, 70, 70);
			} else {
				bitmap = NewCommonFunctions
						.decodeSampledBitmapFromFile(fishHunterImageStoreDir.toString()
										+ "/" + imageNameString, 70, 70);
			}

			if (bitmap != null) {
				twitterImageView.setImageBitmap(bitmap);
			} else {

				// Runs only when the local decode fails, for example when the file is not cached
				// yet.
				new GetImageAsyncTask(this, this.imageNameString, this.pictureBitmap)
						.execute();
			}
		}

		// Set this tweet string text
		String textString = getResources().getString(R.string.shared_from_fishhunter);

		twitterEditText.setText(textString);
	}

	/**
	 * Returns false when the preferences are null, when the login key is missing, or when its
	 * stored value is false.
	 */
	private static boolean isTwitterLoggedInAlready(Context context) {
		// return twitter login status from Shared Preferences
		// The static preferences field is reassigned from the given context on each call, so
		// logoutFromTwitter works even before onCreate has run in this process.
		mSharedPreferences = context.getSharedPreferences("MyPref", 0);
		if (mSharedPreferences == null) {
			return false;
		}
		if (!mSharedPreferences.contains(PREF_KEY_TWITTER_LOGIN))
			return false;

		return mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false);
	}

	// Create references to all the UI elements. This method simply assigns
	// references
	// to all the UI elements.
	private void createControlReferences() {
		busyIndicatorProgressBar = (ProgressBar) findViewById(R.id.busyIndicatorProgressBar);

		tweetImageView = (ImageView) findViewById(R.id.tweetImageView);
		tweetImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				didPressTweet();
				return false;
			}
		});

		twitterEditText = (EditText) findViewById(R.id.twitterEditText);
		twitterEditText.setFocusable(true);

		twitterImageView = (ImageView) findViewById(R.id.twitterImageView);
		cancelImageView = (ImageView) findViewById(R.id.cancelImageView);
		// The keyboard is hidden first. onBackPressed may still refuse to close while a tweet is
		// posting.
		cancelImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				dismissKeyboard();
				onBackPressed();
				return true;
			}
		});

		tweetImageViewProgressBar = (ProgressBar) findViewById(R.id.tweetImageViewProgressBar);
	}

	@Override
	public void onBackPressed() {
		// Shows a toast and swallows the back press, so the result set in PostTweet.onPostExecute
		// is never skipped.
		if (isPostingToTwitter) {
			NewCommonFunctions.showCenterToast(getApplicationContext(), getResources()
					.getString(R.string.busy_tweeting), 1);

			return;
		} else 	super.onBackPressed();
	}

	/**
	 * Checks run in this order: image download in progress, keyboard, connectivity, login, and
	 * only then posting. Any failed check stops the tweet.
	 */
	private void didPressTweet() {

		if (isDownloadingImage) {
			NewCommonFunctions.showCenterToast(getApplicationContext(), getResources()
					.getString(R.string.pleaseWait), 0);
			return;
		}

		// Do this in case the soft keyboard is displayed - a situation that is
		//possible
		dismissKeyboard();

		if (CommonFunctions.checkConnectivity(this)) {

			// Opens the login screen instead of posting. After logging in, the user has to tap
			// tweet again.
			if (!isTwitterLoggedInAlready(this)) {
				loginToTwitter();
				return;
			} else {

				// Hidden again by hideProgressBar once PostTweet finishes.
				busyIndicatorProgressBar.setVisibility(View.VISIBLE);

				// The text is trimmed. With an empty image name, PostTweet posts text only.
				new PostTweet(twitterEditText.getText().toString().trim(), this.imageNameString)
						.execute();
			}
		} else {

			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.twitterMainRelativeLayout,
					50, getString(R.string.sorry),
					getString(R.string.you_need_a_valid_internet_connection), TweetActivity.this,
					"TweetActivity");
		}
	}

	// This method activates the login screen - only if user is not logged into
	// Twitter already.
	private void loginToTwitter() {
		// Rechecks the login, so calling this while logged in only shows a toast.
		if (!isTwitterLoggedInAlready(this)) {
			startActivity(new Intent(this, LoginToTwitterActivity.class));
		} else {
			NewCommonFunctions.showCenterToast(getApplicationContext(), getResources()
					.getString(R.string.you_are_already_logged_into_twitter),
					1);
		}
	}

	private void dismissKeyboard() {
		// Hide the soft keyboard.
			InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(twitterEditText.getWindowToken(), 0);
	}

	// Logout of Twitter
	public static void logoutFromTwitter(Context context) {
		// Clear the shared preferences
		if (!isTwitterLoggedInAlready(context))
			return;

		// isTwitterLoggedInAlready, called just above, has reassigned mSharedPreferences from the
		// context, so it is non-null here. commit writes all three removals synchronously.
		SharedPreferences.Editor e = mSharedPreferences.edit();
		e.remove(PREF_KEY_OAUTH_TOKEN);
		e.remove(PREF_KEY_OAUTH_SECRET);
		e.remove(PREF_KEY_TWITTER_LOGIN);
		e.commit();
	}

	static final String URL_TWITTER_AUTH = "auth_url";
	static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
	static final String URL_TWITTER_OAUTH_TOKEN = "oauth_token";

	/**
	 * Static and read only by GetTwitterAccessTokenTask. If this or the request token is null, the
	 * token exchange returns null. PostTweet uses its own local client instead.
	 */
	private static Twitter twitter;
	private static RequestToken twitterRequestToken;

	private String TWITTER_CONSUMER_KEY;
	private String TWITTER_CONSUMER_SECRET;
	// Callback URLs
	private final String TWITTER_CALLBACK_URL = "oauth://fishhunter";

	/**
	 * A new receiver is created in each onResume and unregistered in onPause.
	 */
	private BroadcastReceiver mReceiver;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private AlertFloatingFragment alertFloatingFragment;

	/**
	 * Setting the field to null makes repeated calls harmless no-ops.
	 */
	private void dismissAlertFloatingFragment() {
		if (alertFloatingFragment != null) {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}

	/**
	 * The visibility change is posted to the view's queue, so it runs on the UI thread.
	 */
	private void hideProgressBar() {

		if (busyIndicatorProgressBar.getVisibility() == View.VISIBLE) {
			busyIndicatorProgressBar.post(new Runnable() {
				public void run() {
					busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
				}
			});
		}

	}

	@Override
	public void onStart() {

		super.onStart();
		NewCommonFunctions.sendGoogleAnalyticsData(this, "Tweet Screen");
	}

	@Override
	public void onResume() {
		super.onResume();

		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);

		AppInstanceData.isAppInForeground = true;
		// Register our receiver for intents

		registerReceiver();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so mReceiver is always set here.
		unregisterReceiver();

		NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground = false;
		dismissAlertFloatingFragment();

	}

	private void unregisterReceiver() {

		unregisterReceiver(mReceiver);
	}

	private void registerReceiver() {

		// Every broadcast uses this one action. The actual command is read from the
		// "broadcastAction" extra.
		IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getStringExtra("broadcastAction");

				if (action != null) {

					performBroadcastAction(context, intent, action);
				}
			}
		};
		// Not exported, so only broadcasts from this app reach it.
		ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

	}

	/**
	 * Alert results addressed to "TweetActivity" dismiss the alert whether the result is OK or a
	 * dismissal. A new notification replaces any open alert with its message.
	 */
	public void performBroadcastAction(Context context, Intent intent, String action) {
		if (action.equals("ALERT_FRAGMENT_RESULT")) {
			// Expects the CALLING_ENTITY and RESULT extras to be present. If one is missing, these
			// equals calls throw a NullPointerException.
			if (intent.getStringExtra("CALLING_ENTITY").equals("TweetActivity")) {
				String result = intent.getStringExtra("RESULT");
				if (result.equals("OK")) {
					dismissAlertFloatingFragment();

				} else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
					dismissAlertFloatingFragment();
				}
			}
		} else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {

			dismissAlertFloatingFragment();

			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.twitterMainRelativeLayout,
					50, getResources().getString(R.string.new_notification), intent.getExtras()
							.getString("message"), TweetActivity.this, "TweetActivity");
		}
	}


	/**
	 * Runs in three steps: download the image unless in mode 3, write it to the mode's directory
	 * and record it in the database, then decode a thumbnail from the stored file.
	 */
	public class GetImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {

		private String imageName;
		private Bitmap mPictureBitmap;

		public GetImageAsyncTask(Context context, String pictureName, Bitmap pictureBitmap) {
			this.imageName = pictureName;
			this.mPictureBitmap = pictureBitmap;
		}

		@Override
		protected void onPreExecute() {
			isDownloadingImage = true;
			tweetImageViewProgressBar.setVisibility(View.VISIBLE);

			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			File sdcard = Environment.getExternalStorageDirectory();
			// Sonar images (mode 4) go to the sonar image cache dir, where updateScreen and
			// PostTweet look for them.
			File imageStorageDir = tweetMode == 4
					? NewCommonFunctions.getSonarImageCacheDir(TweetActivity.this)
					: new File(sdcard, "data/FishHunterImageStore");

			try {

				// In mode 3 the bitmap passed to the constructor is kept and nothing is
				// downloaded.
				if (tweetMode != 3) {
					mPictureBitmap = NewCommonFunctions.downloadBitmapSecurely(imageName, "images",
							getApplicationContext());
				}
			} catch (IOException e) {
				e.printStackTrace();
				// If the download fails, nothing is written, and onPostExecute only logs the null.
				mPictureBitmap = null;
			}

			// Write the downloaded image to our local cache.
			File finalFile = new File(imageStorageDir, imageName);
			if (mPictureBitmap != null) {
				boolean imageWritten = NewCommonFunctions.writeFile(mPictureBitmap, finalFile);
				if (imageWritten) {
					// Add it to the database
					Runnable insertImageRunnable = new CommonFunctions.InsertImageToDBThread(imageName,
							mPictureBitmap);
					// run() is called directly, so the database insert happens on this background
					// thread, not a new one.
					insertImageRunnable.run();
				}
			}
			return mPictureBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			isDownloadingImage = false;
			tweetImageViewProgressBar.setVisibility(View.INVISIBLE);
			// Decode the stored file again at thumbnail size.
			if (result != null) {

				File fishHunterImageStorageDir = NewCommonFunctions.getFishHunterImageStoreDir(TweetActivity.this);
				File sonarImageCacheDir = NewCommonFunctions.getSonarImageCacheDir(TweetActivity.this);

				Bitmap bitmap = null;
				// Sonar images (mode 4) are read from the sonar image cache dir,
				// all others from the image store dir.
				if (tweetMode == 4) {
					bitmap = NewCommonFunctions.decodeSampledBitmapFromFile(sonarImageCacheDir.toString() +
							"/" + imageNameString, 70, 70);
				} else {

					bitmap = NewCommonFunctions.decodeSampledBitmapFromFile(fishHunterImageStorageDir.toString()
							+ "/"
							+ imageNameString, 70, 70);
				}
				// If no file is found in the read directory, the thumbnail stays as it was.
				if (bitmap != null) {
					twitterImageView.setImageBitmap(bitmap);
				}
			} else {
				Log.e(TAG, "BITMAP is null");
			}
		}
	}

	/**
	 * Posts tweetString and, if the named image is cached, attaches it. Success or failure goes
	 * back to the caller via setResult, and the activity finishes.
	 */
	public class PostTweet extends AsyncTask<Boolean, Void, Boolean> {

		private String tweetImageName;
		private String tweetString;

		public PostTweet(String tweetString, String tweetImageName) {
			this.tweetImageName = tweetImageName;
			this.tweetString = tweetString;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isPostingToTwitter = true;

		}

		@Override
		protected Boolean doInBackground(Boolean... arg0) {
			// Only a TwitterException sets this to false. Any other exception is not caught here.
			boolean tweetDidFinishSuccessfully = true;

			try {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
				builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);

				// Access Token
				String access_token = mSharedPreferences.getString(PREF_KEY_OAUTH_TOKEN, "");
				// Access Token Secret
				String access_token_secret = mSharedPreferences.getString(PREF_KEY_OAUTH_SECRET,
						"");

				AccessToken accessToken = new AccessToken(access_token, access_token_secret);
				// A new client is built for each post from the consumer key and the saved token.
				// This local variable hides the static twitter field.
				Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

				// Obtain the appropriate directory.
				File tweetImageDir = null;
				if (tweetMode == 4) {
					tweetImageDir = NewCommonFunctions.getSonarImageCacheDir(TweetActivity.this);
				} else {
					tweetImageDir = NewCommonFunctions.getFishHunterImageStoreDir(TweetActivity.this);
				}
				File finalImageFile = null;

				// Attaches the image only if the name is non-empty and the file is in the mode's
				// directory. Otherwise the tweet is text only.
				if (CommonFunctions.checkForNonEmptyAndNonNullString(tweetImageName) &&
						CommonFunctions.checkForFileInCache(tweetImageName, tweetImageDir)) {


					finalImageFile = new File(tweetImageDir, tweetImageName);
				}


				StatusUpdate status = new StatusUpdate(tweetString);

				if (finalImageFile != null) {
					status.setMedia(finalImageFile);
				}
				twitter4j.Status response = twitter.updateStatus(status);
				Log.d("TWITTER RESPONSE", response.toString());

				// If all went well, set this flag
				AppInstanceData.didShareWithTwitter = true;

			} catch (TwitterException e) {

				// Error in updating status
				e.printStackTrace();
				tweetDidFinishSuccessfully = false;
				// May be null. onPostExecute checks it before adding it as an extra.
				tweetErrorString = e.getErrorMessage();

			}

			return tweetDidFinishSuccessfully;
		}

		@Override
		protected void onPostExecute(final Boolean tweetDidFinishSuccessfully) {
			super.onPostExecute(tweetDidFinishSuccessfully);
			isPostingToTwitter = false;
			// onPostExecute already runs on the UI thread, so runOnUiThread runs this block at
			// once.
			runOnUiThread(new Runnable() {
				public void run() {
					hideProgressBar();

					// Returns RESULT_OK for both success and failure. Callers must read
					// TWEET_SUCCESSFUL to tell them apart.
					Intent intent = getIntent();
					intent.putExtra("TWEET_SUCCESSFUL", tweetDidFinishSuccessfully);
					if (!tweetDidFinishSuccessfully && CommonFunctions.checkForNonEmptyAndNonNullString(tweetErrorString)) {
						intent.putExtra("TWEET_ERROR_STRING", tweetErrorString);
					}
					setResult(RESULT_OK, intent);
					finish();

				}
			});

		}

	}

	// Exchanges the OAuth verifier for an access token and stores it.
	private class GetTwitterAccessTokenTask extends AsyncTask<Void, Void, AccessToken> {
		String verifier;
		User user;

		public GetTwitterAccessTokenTask(String verifier) {
			this.verifier = verifier;

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected void onPostExecute(AccessToken result) {

			// Saves the token, the secret and the login flag together. commit is synchronous, so
			// later isTwitterLoggedInAlready calls see the flag. Nothing is posted here; the user
			// still has to tap tweet.
			if (result != null) {
				SharedPreferences.Editor e = mSharedPreferences.edit();
				// Storing the access token for later use
				e.putString(PREF_KEY_OAUTH_TOKEN, result.getToken());
				e.putString(PREF_KEY_OAUTH_SECRET, result.getTokenSecret());

				// Storing this as a key. Set the value to true because at this
				// stage we are guaranteed that user has authenticated this app
				e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);

				e.commit();

			} else {

				// Reached when the exchange was skipped or threw before a token was assigned.
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.twitterMainRelativeLayout,
						50, getString(R.string.sorry),
						getString(R.string.an_error_occurred_while_trying_to_authenticate_with_twitter), TweetActivity.this,
						"TweetActivity");
			}

		}

		@Override
		protected AccessToken doInBackground(Void... arg0) {
			AccessToken accessToken = null;
			try {

				// Returns without trying the exchange when no client or request token is stored.
				if (twitter == null || twitterRequestToken == null) {
					return null;
				}
				accessToken = twitter.getOAuthAccessToken(twitterRequestToken, verifier);

				// If showUser throws, the exception is caught below. The access token is already
				// assigned, so it is still returned and saved.
				long userID = accessToken.getUserId();
				user = twitter.showUser(userID);

			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return accessToken;

		}
	}
}
