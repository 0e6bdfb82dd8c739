package com.velnevel.fishhunter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class LoginToTwitterActivity extends BroadcastFragmentActivity {

	/**
	 * Passed as the calling entity to every floating alert and compared with the "CALLING_ENTITY"
	 * extra in performBroadcastAction, so only this screen's alert results are acted on.
	 */
	public final String TAG = getClass().getSimpleName();
	// Shared Preferences
	private static SharedPreferences mSharedPreferences;

	// Twitter OAuth key and secret
	private String TWITTER_CONSUMER_KEY;
	private String TWITTER_CONSUMER_SECRET;

	/**
	 * Created in loginToTwitter and read by both callback paths; being static, it is still set
	 * when the callback arrives at a new instance in the same process, but it is null in a fresh
	 * process.
	 */
	private static Twitter twitter;
	/**
	 * Set only in TwitterAuthenticateTask.onPostExecute; the verifier exchange must use this same
	 * request token.
	 */
	private static RequestToken twitterRequestToken;

	AlertDialogManager alert = new AlertDialogManager();
	ProgressDialog pDialog;
	// Preference Constants
	private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";

	private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";

	/**
	 * isTwitterLoggedInAlready reads this flag with a default of false, so a missing key counts as
	 * logged out.
	 */
	private static final String PREF_KEY_TWITTER_LOGIN = "isTwitterLogedIn";

	// Twitter oauth urls
	static final String URL_TWITTER_AUTH = "auth_url";

	static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";

	static final String URL_TWITTER_OAUTH_TOKEN = "oauth_token";

	// Twitter
	private final String TWITTER_CALLBACK_URL = "oauth://fishhunter";
	
	// Callback URI received after authentication
	private Uri twitterCallbackUri;
	

	// UI Controls
	private boolean isAuthenticating;
	/**
	 * Made visible while the request token is being fetched and hidden again in
	 * TwitterAuthenticateTask.onPostExecute.
	 */
	private ProgressBar busyIndicatorProgressBar;
	private ImageView loginImageView;
	private TextView titleTextView;
	private RelativeLayout backButtonRelativeLayout;
	private ImageView backButtonImageView;
	/**
	 * Holds the most recent floating alert; dismissAlertFloatingFragment removes it and clears the
	 * field before most call sites create a new one.
	 */
	private AlertFloatingFragment alertFloatingFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_login);
		
		// get all views
		createControlReferences();
		
		// Both values come from string resources; if either is blank after trimming, only the
		// alert dialog is shown and the callback URI in this intent is not processed.
		TWITTER_CONSUMER_KEY = getResources().getString(
				R.string.twitter_oauth_key);
		TWITTER_CONSUMER_SECRET = getResources().getString(
				R.string.twitter_oauth_secret);

		// Check if twitter keys are set
		if (TWITTER_CONSUMER_KEY.trim().length() == 0
				|| TWITTER_CONSUMER_SECRET.trim().length() == 0) {
			// Twitter keys are missing
			alert.showAlertDialog(LoginToTwitterActivity.this,
					"Twitter oAuth tokens",
					"Please set your twitter oauth tokens first!", false);

		} else {

			// Shared Preferences
			mSharedPreferences = getApplicationContext().getSharedPreferences(
					"MyPref", 0);

			/** This if conditions is tested once is
			 * redirected from twitter page. Parse the uri to get oAuth
			 * Verifier
			 * */
			if(!isTwitterLoggedInAlready(this)){
				// The intent carries data when the activity was opened by the callback link rather
				// than from inside the app.
				twitterCallbackUri = this.getIntent().getData();
				// Check if this intent is started via custom scheme link
				if (twitterCallbackUri != null         
						&& twitterCallbackUri.toString().startsWith(TWITTER_CALLBACK_URL)) {

					String verifier = twitterCallbackUri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);

					// The token exchange and showUser are network calls, so they run off the UI thread.
					new Thread(() -> {
						// Stores credentials the same way as GetTwitterAccessTokenTask, but stays
						// on this screen and shows a welcome toast instead of finishing. If
						// twitter or twitterRequestToken is null here, the resulting
						// NullPointerException is caught below and only logged.
						try {
							// Get the access token
							AccessToken accessToken = twitter.getOAuthAccessToken(twitterRequestToken, verifier);

							// Shared Preferences
							SharedPreferences.Editor e = mSharedPreferences.edit();

							// After getting access token, access token secret
							// store them in application preferences
							e.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
							e.putString(PREF_KEY_OAUTH_SECRET,
									accessToken.getTokenSecret());
							// Store login status - true
							e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
							// commit writes synchronously, which is acceptable on this worker
							// thread; the credentials are saved before showUser, so a failed user
							// lookup still leaves the login recorded.
							e.commit(); // save changes

							Log.e("Twitter OAuth Token", "> received");

							// Getting user details from twitter
							long userID = accessToken.getUserId();
							User userTwitter = twitter.showUser(userID);
							String username = userTwitter.getName();

							// The toast has to be shown on the UI thread, so it is posted through
							// runOnUiThread.
							runOnUiThread(() -> NewCommonFunctions.showCenterToast(getApplicationContext(), "Welcome "+username, Toast.LENGTH_LONG));
						
						} catch (Exception e) {
							// Check log for login errors
							Log.e("Twitter Login ErrorDialog", "> " + e.getMessage());
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Must run after setContentView, because each findViewById looks inside the layout inflated
	 * there.
	 */
	private void createControlReferences() {
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(getResources().getString(R.string.tweet));

		backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backButtonRelativeLayout);
		backButtonRelativeLayout.setVisibility(View.VISIBLE);

		backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
		// The back image forwards to onBackPressed through didPressBackButton.
		backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				didPressBackButton();
				return false;
			}
		});

		loginImageView = (ImageView) findViewById(R.id.loginImageView);
		// Tapping the login image starts loginToTwitter; a second tap while the token request is
		// still running only gets a "please wait" toast.
		loginImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				loginToTwitter();
				return false;
			}
		});
		
		busyIndicatorProgressBar = (ProgressBar) findViewById(R.id.busyIndicatorProgressBar);
	}
	
	private void didPressBackButton() {
		onBackPressed();
	}
	
	/**
	 * Checks in order: a request already in flight, then connectivity (which shows its own alert),
	 * then the stored login flag; only when all three pass does a new flow begin.
	 */
	private void loginToTwitter() {
		// Check If already authenticating
		if (isAuthenticating) {
			NewCommonFunctions.showCenterToast(
					getApplicationContext(),
					getResources().getString(R.string.pleaseWait),
					Toast.LENGTH_SHORT);
			return;
		}
		
		if (checkForValidConnection(true)) {
			if (!isTwitterLoggedInAlready(this)) {
				// Set here and cleared only in TwitterAuthenticateTask.onPostExecute.
				isAuthenticating = true;
				busyIndicatorProgressBar.setVisibility(View.VISIBLE);
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
				builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
				Configuration configuration = builder.build();

				// Instance of Twitter
				twitter = new TwitterFactory(configuration).getInstance();

				// doInBackground runs off the UI thread, and onPostExecute then runs on the UI
				// thread with its result.
				new TwitterAuthenticateTask().execute();
			} else {
				// user already logged into twitter
				NewCommonFunctions.showCenterToast(getApplicationContext(),
						"Already Logged into twitter", Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Function to check if the user has a Twitter session in phone's memory
	 * */
	private static boolean isTwitterLoggedInAlready(Context context) {
		// return twitter login status from Shared Preferences
		if (mSharedPreferences == null) { // Initialize shared preference if is not already done so
			// Lazy initialization lets static callers such as logoutFromTwitter work before
			// onCreate has run; it uses the same "MyPref" file and mode 0, which is
			// Context.MODE_PRIVATE.
			mSharedPreferences = context.getSharedPreferences("MyPref", 0);
		}
		// Both branches give false when the key is missing; otherwise the stored flag is returned.
		if (mSharedPreferences.contains(PREF_KEY_TWITTER_LOGIN)) {
			return mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false);
		}

		return false;
	}
	
	/**
	 * Function to logout from twitter
	 * It will just clear the application shared preferences
	 * */
	public static void logoutFromTwitter(Context context) {
		// When the flag is false or absent, nothing is removed, the token and secret keys
		// included.
		if(isTwitterLoggedInAlready(context)) {
			// Clear the shared preferences
			SharedPreferences.Editor e = mSharedPreferences.edit();
			e.remove(PREF_KEY_OAUTH_TOKEN);
			e.remove(PREF_KEY_OAUTH_SECRET);
			e.remove(PREF_KEY_TWITTER_LOGIN);
			e.commit();
		}
	}
	
	/**
	 * Receives the callback when the existing instance is reused instead of a new one being
	 * created. Data that is missing or does not start with the callback URL shows an error alert
	 * and clears stored credentials.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		twitterCallbackUri = intent.getData();
		// Check if this intent is started via custom scheme link
		if (twitterCallbackUri != null
				&& twitterCallbackUri.toString().startsWith(TWITTER_CALLBACK_URL)) {
			// Perform operation using the access token here
			getAccessTokenAndSaveTwitterCredentialsToSavedPreferences();
		} else {
			// Either received a different uri or exception occurred
			dismissAlertFloatingFragment();
			alertFloatingFragment =	DialogUtils.okFloatingFragment(R.id.twitterLoginMainRelativeLayout, 50, getString(R.string.sorry),
					getString(R.string.an_error_occurred_while_trying_to_authenticate_with_twitter), this, TAG);
			// Clearing the flag means the next tap on the login image starts a fresh flow.
			logoutFromTwitter(this);
		}
	}

	/**
	 * Reads the verifier from the URI that onNewIntent saved; a null verifier, such as when the
	 * user denies access, is only logged.
	 */
	private void getAccessTokenAndSaveTwitterCredentialsToSavedPreferences() {
		if (twitterCallbackUri != null) {
			String verifier = twitterCallbackUri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);

			// The try block covers only creating and starting the task; network failures inside
			// the task are reported by its onPostExecute instead.
			try {
				if (verifier != null) {
					new GetTwitterAccessTokenTask(verifier).execute();
				} else {
					Log.e(TAG,	"onCreate GETTING TWITTER ACCESS TOKEN DENIED");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Login Failed
				dismissAlertFloatingFragment();
				alertFloatingFragment =	DialogUtils.okFloatingFragment(R.id.twitterLoginMainRelativeLayout, 50, getString(R.string.sorry),
								getString(R.string.an_error_occurred_while_trying_to_authenticate_with_twitter), this, TAG);
				Log.e(TAG,	"onCreate GETTING TWITTER ACCESS TOKEN FAILED - DO SOMETHING HERE");
			}
		}
	}
	
	
	/**
	 * Background Async task to get Twitter access token from twitter
	 * */
	private class GetTwitterAccessTokenTask extends AsyncTask<Void, Void, AccessToken> {

		/**
		 * Verifier taken from the callback URI and used with the stored request token.
		 */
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
		protected AccessToken doInBackground(Void... params) {

			// A null return tells onPostExecute the exchange failed. If showUser throws after the
			// token was obtained, accessToken is already assigned and is still returned, so the
			// login is saved anyway.
			AccessToken accessToken = null;
			try {
				accessToken = twitter.getOAuthAccessToken(twitterRequestToken, verifier);
				long userID = accessToken.getUserId();
				user = twitter.showUser(userID);

			} catch (Exception e) {
				// Also when twitter and twitterRequestToken were lost with the process while the
				// user was at Twitter: onPostExecute then shows the error.
				e.printStackTrace();
			}
			return accessToken;
		}

		@Override
		protected void onPostExecute(AccessToken accessToken) {
			// On success the three preference entries are written and the activity finishes,
			// returning to the previous screen.
			if (accessToken != null) {
				// Shared Preferences
				SharedPreferences.Editor e = mSharedPreferences.edit();

				// After getting access token, access token secret
				// store them in application preferences
				e.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
				e.putString(PREF_KEY_OAUTH_SECRET,
						accessToken.getTokenSecret());
				// Store login status - true
				e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
				e.commit(); // save changes

				finish();
			} else { 
				// Unlike most other alert sites, this one does not dismiss an existing alert
				// before replacing the field.
				alertFloatingFragment =	DialogUtils.okFloatingFragment(R.id.twitterLoginMainRelativeLayout, 50, getString(R.string.sorry),
								getString(R.string.an_error_occurred_while_trying_to_authenticate_with_twitter), LoginToTwitterActivity.this, TAG);
			}
		}
	}

	/**
	 * Function to Authenticate from Twitter
	 * */
	private class TwitterAuthenticateTask extends AsyncTask<String, String, RequestToken> {

		@Override
		protected RequestToken doInBackground(String... params) {
			RequestToken requestToken = null;
			try {
				requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return requestToken;
		}

		@Override
		protected void onPostExecute(RequestToken requestToken) {
			// Cleared before the result is checked, so the user can tap again after either success
			// or failure.
			isAuthenticating = false;
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
			if (requestToken != null) {
				// Kept in a static field because the exchange happens on a later intent, possibly
				// in another instance of this activity.
				twitterRequestToken = requestToken;
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(requestToken.getAuthenticationURL()));
				// NO_HISTORY keeps the opened authentication screen off the back stack once the
				// user leaves it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
				startActivity(intent);
			} else {
				// Login Failed
				alertFloatingFragment =	DialogUtils.okFloatingFragment(R.id.twitterLoginMainRelativeLayout, 50, getString(R.string.sorry),
								getString(R.string.an_error_occurred_while_trying_to_authenticate_with_twitter), LoginToTwitterActivity.this, TAG);
				// Clears any stored credentials after a failed token request.
				logoutFromTwitter(LoginToTwitterActivity.this);
			}
		}
	}
	/**
	 * Returns the IOUtils connectivity result; when it is false and showAlert is true, the
	 * no-connection alert is shown as well.
	 */
	private boolean checkForValidConnection(boolean showAlert) {
		boolean isConnected = false;
		isConnected = IOUtils.checkConnectivity(this);
		if (isConnected == false) {
			if (showAlert) {
				displayNoConnectionAlert();
			}
		}
		return isConnected;
	}

	private void displayNoConnectionAlert() {
		dismissAlertFloatingFragment();
		alertFloatingFragment =	DialogUtils.okFloatingFragment(R.id.twitterLoginMainRelativeLayout, 50, getResources().getString(R.string.sorry),
						getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);
	}

	/**
	 * Safe to call repeatedly; it does nothing when no alert is tracked and nulls the field after
	 * removing one.
	 */
	private void dismissAlertFloatingFragment() {
		if (alertFloatingFragment != null) {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports a screen view with this name each time the activity starts.
		NewCommonFunctions.sendGoogleAnalyticsData(this, "Login To Twitter Screen"); 
	}

	/**
	 * Dispatches on the action string; an alert result is handled only when its calling entity is
	 * this screen's TAG, and both the "OK" and "DISMISS_ALERT_FLOATING_FRAGMENT" results simply
	 * close the alert.
	 */
	@Override
	public void performBroadcastAction(Context currentContext, Intent intentPassed, String action) {

		// Handle actions received from another activity
		if (action.equals("ALERT_FRAGMENT_RESULT")) {
			if (intentPassed.getStringExtra("CALLING_ENTITY").equals(TAG)) {
				String switchResult = intentPassed
						.getStringExtra("RESULT");

				if (switchResult.equals("OK")) {
					dismissAlertFloatingFragment();
				} else if (switchResult.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
					dismissAlertFloatingFragment();
				}
			}
		} else if (action.equals("ERROR_WITH_STRING")) {
			if (intentPassed.getStringExtra("ERROR_ENTITY").equals("")) {
				dismissAlertFloatingFragment();
				alertFloatingFragment =	DialogUtils.okFloatingFragment(R.id.twitterLoginMainRelativeLayout, 50, getResources().getString(R.string.sorry),
						currentContext.getString(R.string.an_error_occurred_while_trying_to_authenticate_with_twitter), this, TAG);
			} 
		} else if (action.equals("ERROR_NO_STRING")) {
			if (intentPassed.getStringExtra("ERROR_ENTITY").equals("")) {
				dismissAlertFloatingFragment();
				alertFloatingFragment =	DialogUtils.okFloatingFragment(R.id.twitterLoginMainRelativeLayout, 50, getResources().getString(R.string.sorry),
						currentContext.getString(R.string.an_error_occurred_while_trying_to_authenticate_with_twitter), this, TAG);
			} 
		} else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
			// A new notification replaces the current alert with one that shows the "message"
			// extra.
			dismissAlertFloatingFragment();
			alertFloatingFragment =	DialogUtils.okFloatingFragment(R.id.twitterLoginMainRelativeLayout, 50, getResources().getString(R.string.new_notification), 
					intentPassed.getExtras().getString("message"), this, TAG);
		}  else if (action.equals("Undefined SessionID") || action.equals("Invalid SessionID")) {
			if (intentPassed.getStringExtra("ERROR_ENTITY").equals("")) {
			} 
		} 
	}

	

}
