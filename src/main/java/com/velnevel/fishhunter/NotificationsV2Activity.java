/*
 * Shows the signed-in user's notifications or interactions in one list, with a header button that
 * switches between the two modes. Each load starts a background intent service with a PAGE extra.
 * The results come back as broadcasts to a receiver that is registered in onResume and
 * unregistered in onPause; it reads the downloaded list from the static AppInstanceData and builds
 * a new NotificationsAdapter for it. Static busy flags in AppInstanceData block a second download
 * while one is running, and the finish and error broadcasts clear them. onActivityResult and
 * onResume share two flags, so coming back from another screen reloads the list only when a pin or
 * catch was deleted or changed.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.GenericMessageData;
import com.velnevel.fishhunter.data.NotificationsData;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoginFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.ImageDownloaderRubin;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.ArrayList;
import java.util.Locale;

public class NotificationsV2Activity extends FragmentActivity
{
	/**
	 * The two values the mode field can hold. NotificationsAdapter keeps its own copy, taken when
	 * it is built, so rows and their click handlers follow the mode that was current when the list
	 * was drawn.
	 */
	public static final int INTERACTION_MODE = 100;
	public static final int NOTIFICATION_MODE = 101;
	
	/**
	 * Request codes passed to startActivityForResult. onActivityResult inspects only the two
	 * pin/catch detail codes; results for the others simply mark the activity as resuming from a
	 * result.
	 */
	private final int REQUEST_CODE_PICTURE_ACTIVITY = 1001; 
	private final int REQUEST_CODE_OTHER_ACCOUNT_ACTIVITY = 1002;
	private final int REQUEST_CODE_PIN_CATCH_DETAIL_ACTIVITY_CATCH_MODE = 1003;
	private final int REQUEST_CODE_PIN_CATCH_DETAIL_ACTIVITY_PIN_MODE = 1004;
	private final int REQUEST_CODE_BLOG_ACTIVITY = 1005;
	private final int REQUEST_CODE_MY_ACCOUNT_ACTIVITY = 1006;
	
	// to get next pages for notifications and interactions
	private int nextPageForNotifications;
	/**
	 * Filled from the NEXT_PAGE extra of the matching finish broadcast. A value above 1 makes the
	 * last row show a more-results button that requests that page. The field starts at 0, so the
	 * button stays hidden until the server reports a next page.
	 */
	private int nextPageForInteractions;
	
	/**
	 * Both lists are pointed at AppInstanceData.myNotificationsArray or myInteractionsArray when a
	 * download finishes. If that static list is null, an empty list is used instead, so later
	 * size() calls need no null check.
	 */
	private ArrayList<NotificationsData> notificationsDataArray;
	private ArrayList<NotificationsData> interactionsDataArray;
	
	/**
	 * Selects which service the load and clear actions start, which finish broadcast redraws the
	 * list, and which title the header shows.
	 */
	private int mode;
	
	// screen ui references
	private ProgressBar busyIndicatorProgressBar;
	private ListView notificationsListView;
	private TextView titleTextView;
	private RelativeLayout backButtonRelativeLayout;
	private ImageView backButtonImageView;
	private RelativeLayout clearAllRelativeLayout;
	private RelativeLayout notificationButtonRelativeLayout;
	private TextView notificationButtonTextView;
	
	// adapter for main list
	private NotificationsAdapter notificationsAdapter;
	
	// bigger image fetcher
	private static final String IMAGE_CACHE_DIR = "thumbs";
	/**
	 * Pixel size from the image_bigthumbnail_size dimension, handed to the image fetcher when it
	 * is created.
	 */
	private int mImageThumbSize;
	/**
	 * Created in createControlAndReferences and shared by every row of the adapter. onResume and
	 * onPause toggle its exit-early state, onPause also flushes its cache, and onDestroy closes
	 * the cache.
	 */
	private SonarImageFetcher mImageFetcher;
	/**
	 * Base address that each row's thumbnail name is appended to before it is passed to
	 * mImageFetcher.loadImage.
	 */
	private String directoryUrl;
	
	// error with string
	private AlertFloatingFragment alertFloatingFragment;
	
	// login
	private LoginFloatingFragment loginFloatingFragment;
	
	// anon user
	private AlertFloatingFragment notLoggedInAlertFloatingFragment;
	
	// log tag
	private final String TAG = this.getClass().getName();
	
	// others
	private BroadcastReceiver mReceiver;
	private boolean isDeviceTablet;
	
	// download listener
	private boolean hasListUpdated = false; // variable to see if we need to re-download catch data
	/**
	 * Set by onActivityResult and by the find-out-more handler, and read and reset by onResume.
	 * Together with hasListUpdated it decides whether resuming triggers a fresh download.
	 */
	private boolean isActivtiyResumingFromOnActivityResult = false; // variable to check if another activity has just finished to resume some action on this activity
	
	/**
	 * No download starts here. Both resume flags are still false, so the first onResume takes the
	 * full-reload branch and fetches page 1 of notifications.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications_v2);
		this.directoryUrl = Constants.IMAGES_URL;
		isDeviceTablet = NewCommonFunctions.checkIfDeviceIsTablet(getApplicationContext());
		createControlAndReferences();
		// createControlAndReferences has already set NOTIFICATION_MODE; the screen therefore
		// always opens on notifications.
		mode = NOTIFICATION_MODE;
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// The fetcher is always non-null here, because createControlAndReferences ran in onCreate.
		mImageFetcher.closeCache();		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Must pair with registerReceiver in onResume. Each resume creates a new receiver, and
		// broadcasts sent while the activity is paused are not handled here.
		unregisterReceiver();
		NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground = false;
		// The fetcher calls in onPause mirror setExitTasksEarly(false) in onResume, so image
		// loading is switched off and on with the activity's foreground state.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
	}
	
	/**
	 * Android calls this before onResume when returning from a started activity. Setting the flag
	 * here lets onResume tell such a return apart from an ordinary resume.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		isActivtiyResumingFromOnActivityResult = true;
		
		// Only RESULT_OK results that carry DELETE_CATCH, DELETE_PIN or UPDATED_PIN set
		// hasListUpdated. Any other result leaves the list as shown when onResume runs.
		if(resultCode == Activity.RESULT_OK)
		{
			if(requestCode == REQUEST_CODE_PIN_CATCH_DETAIL_ACTIVITY_CATCH_MODE)
			{
				// check what type of result was in data extra
				if(data.getExtras().containsKey("DELETE_CATCH"))
				{
					// catch was deleted
					Log.d(TAG, "DELETE_CATCH");
					hasListUpdated = true;
				}
			}
			
			else if(requestCode == REQUEST_CODE_PIN_CATCH_DETAIL_ACTIVITY_PIN_MODE)
			{
				// check what type of result was in data extra
				if(data.getExtras().containsKey("DELETE_PIN"))
				{
					// pin was deleted
					Log.d(TAG, "DELETE_PIN");
					hasListUpdated = true;
				}
				else if(data.getExtras().containsKey("UPDATED_PIN"))
				{
					// pin was updated
					Log.d(TAG, "UPDATED_PIN");
					hasListUpdated = true;
				}
			}
		}
	}
	
	@Override
    public void onStart()
	{
        super.onStart();
        // Reports the screen name through NewCommonFunctions each time the activity becomes
        // visible.
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Notifications Screen");
    }
	
	@Override
	protected void onResume()
	{
		// App-wide instance data is checked and the foreground flag is set before super.onResume,
		// so both are in place before the resume work below.
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		AppInstanceData.isAppInForeground = true;
		NewCommonFunctions.loadAnonymousFishhunterImage(this);
		super.onResume();
		
		mImageFetcher.setExitTasksEarly(false);
		registerReceiver();
		// Worked cases: returning from PictureActivity gives true and false, so the flag is reset
		// and nothing reloads. Returning from a catch detail screen after a delete gives true and
		// true, which reloads. A plain resume gives false and false, which also reloads the
		// current mode.
		if(isActivtiyResumingFromOnActivityResult == true && hasListUpdated == false)
		{
			// activity is resuming from onActivityResult but no real change other than a click on an UI element, 
			// so we will not re-download the list
			isActivtiyResumingFromOnActivityResult = false;
		}
		else
		{
			// full resume, reset the update flag
			hasListUpdated = false;
			// Both flags are reset before the reload so the next resume starts from a clean state.
			isActivtiyResumingFromOnActivityResult = false;
			if(mode == NOTIFICATION_MODE)
			{
				didPressNotifications();
			}
			else
			{
				didPressInteractions();
			}
		}
	}
	
	/**
	 * Looks up the views, wires the back, clear-all and mode-switch buttons, and builds the
	 * thumbnail fetcher with its cache. Must run after setContentView and before onResume uses
	 * mImageFetcher.
	 */
	private void createControlAndReferences()
	{
		mode = NOTIFICATION_MODE; 
		
		busyIndicatorProgressBar = (ProgressBar) findViewById(R.id.busyIndicatorProgressBar);
		notificationsListView = (ListView) findViewById(R.id.notificationsListView);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.notifications_firstCAP);
		backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backButtonRelativeLayout);
		backButtonRelativeLayout.setVisibility(View.VISIBLE);
		backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
		// The tint listener tints the image on touch and calls onSuccessfulClick for a completed
		// press, which closes the screen.
		backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{	
			@Override
			public boolean onSuccessfulClick()
			{
				didPressDoneButton();
				return false;
			}
		});
		
		// Hidden until a download or clear request is started.
		busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
		
		notificationButtonTextView = (TextView) findViewById(R.id.notificationButtonTextView);

		clearAllRelativeLayout = (RelativeLayout) findViewById(R.id.clearAllRelativeLayout);
		clearAllRelativeLayout.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0)
			{
				didPressClearAll();
			}
		});
		
		notificationButtonRelativeLayout = (RelativeLayout) findViewById(R.id.notificationButtonRelativeLayout);
		notificationButtonRelativeLayout.setVisibility(View.VISIBLE);
		// The toggle always switches to the other mode, and each press starts a new page-1
		// download for that mode through didPressInteractions or didPressNotifications.
		notificationButtonRelativeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				if(mode == NOTIFICATION_MODE)
				{
					didPressInteractions();
				}
				else
				{
					didPressNotifications();
				}		
			}
		});
		
		
		// image fetcher
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_bigthumbnail_size);
		// Cache parameters for the thumbs directory. A quarter of the memory-cache budget is given
		// to thumbnails.
		SonarImageCache.SonarImageCacheParams cacheParams =
				new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f); 
		// The ImageFetcher takes care of loading images into our ImageView children
		// asynchronously
		mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
		// Placeholder image shown while a thumbnail is being fetched.
		mImageFetcher.setLoadingImage(R.drawable.anonymous_fishhunter_170x170);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}
	
	private void didPressDoneButton()
	{
		finish();
	}
	
	/**
	 * Checks login and connectivity, then shows a yes/no dialog tagged TAG + "CLEAR_ALL". The
	 * answer arrives as an ALERT_FRAGMENT_RESULT broadcast, and performBroadcastAction then starts
	 * the clear service for the current mode.
	 */
	private void didPressClearAll()
	{
		dismissAllFragments();
		// check user is logged in
		if(!AppInstanceData.myAppData.getIsUserLoggedIn())
		{
			notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsMainRelativeLayout, 50, getString(R.string.not_logged_in_message_general), this);	
		}
		else
		{
			// check for a valid connection
			if(checkForValidConnection(true))
			{
				// make sure no other alert is on the screen
				dismissAlertFloatingFragment();
				// display yesnoalertfragment
				alertFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getString(R.string.clear_all), getString(R.string.are_you_sure_you_want_to_clear_all_notifications), this, TAG + "CLEAR_ALL");
			}
		}
	}
	
	/**
	 * Switches to interaction mode and requests page 1. The title and toggle text change before
	 * any check, so the header shows the new mode even when the download is refused because the
	 * user is not logged in, another download is busy, or there is no connection.
	 */
	private void didPressInteractions()
	{
		mode = INTERACTION_MODE;
		titleTextView.setText(R.string.interactions_firstCAP);
		notificationButtonTextView.setText(R.string.notifications_firstCAP);
		
		// The busy flag is static, so a download started earlier, even from another screen, blocks
		// this one until its finish or error broadcast clears the flag.
		if(!AppInstanceData.isBusyGettingMyInteractions)
		{
			// check if user is not logged in
			if(!AppInstanceData.myAppData.getIsUserLoggedIn())
			{
				notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsMainRelativeLayout, 50, getString(R.string.not_logged_in_message_general), this);	
				return;
			}
			
			// check for a valid connection
			if(checkForValidConnection(true))
			{
				Intent intent = new Intent(NotificationsV2Activity.this, GetDataFromServerServices.GetMyInteractionsIntentService.class);
				intent.putExtra("PAGE", 1); // get first page always
				startService(intent);
				// display busy idicator
				notificationsListView.setAdapter(null);
				// Clearing the adapter empties the list while the new page 1 downloads. The
				// broadcast handler later sets a new adapter.
				busyIndicatorProgressBar.setVisibility(View.VISIBLE);
				// Set only after startService. The DID_FINISH_GETTING_MY_INTERACTIONS, error and
				// session-error branches of performBroadcastAction clear it.
				AppInstanceData.isBusyGettingMyInteractions = true;
			}
		}
		else
		{
			NewCommonFunctions.cancelToastIfExists();
			// Any toast still showing is cancelled first, so repeated presses do not queue several
			// messages.
			NewCommonFunctions.showCenterToast(
					this, 
					getResources().getString(R.string.already_downloading_interaction), 
					Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Mirror of didPressInteractions for notification mode. It uses
	 * GetMyNotificationsIntentService and the isBusyGettingMyNotifications flag.
	 */
	private void didPressNotifications()
	{
		mode = NOTIFICATION_MODE;
		titleTextView.setText(R.string.notifications_firstCAP);
		notificationButtonTextView.setText(R.string.interactions_firstCAP);
		
		if(!AppInstanceData.isBusyGettingMyNotifications)
		{
			// check if user is not logged in
			if(!AppInstanceData.myAppData.getIsUserLoggedIn())
			{
				notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsMainRelativeLayout, 50, getString(R.string.not_logged_in_message_general), this);
				return;
			}
			
			// check for a valid connection
			if(checkForValidConnection(true))
			{
				Intent intent = new Intent(NotificationsV2Activity.this, GetDataFromServerServices.GetMyNotificationsIntentService.class);
				intent.putExtra("PAGE", 1); // get first page always
				startService(intent);
				// display busy idicator
				notificationsListView.setAdapter(null);
				busyIndicatorProgressBar.setVisibility(View.VISIBLE);
				AppInstanceData.isBusyGettingMyNotifications = true;
			}
		}
		else
		{
			NewCommonFunctions.cancelToastIfExists();
			NewCommonFunctions.showCenterToast(
					this, 
					getResources().getString(R.string.already_downloading_notificatoin), 
					Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Each call builds a new anonymous receiver for the shared broadcast action and stores it in
	 * mReceiver, so unregisterReceiver removes the one created by the latest resume.
	 */
	private void registerReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velnevel.fishhunter.broadcast");
		mReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String broadcastAction = intent.getStringExtra("broadcastAction");
				// Broadcasts without a broadcastAction extra are ignored. All others go to
				// performBroadcastAction on the main thread.
				if(broadcastAction != null)
				{
					performBroadcastAction(context, intent, broadcastAction);
				}
			}
		};
		// RECEIVER_NOT_EXPORTED keeps the receiver from getting broadcasts sent by other apps.
		ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	/**
	 * No-argument overload used by onPause. It forwards to the platform
	 * unregisterReceiver(BroadcastReceiver) with the stored receiver.
	 */
	protected void unregisterReceiver()
	{
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * Central dispatcher for every result the services and floating fragments report. The
	 * broadcastAction value picks the branch. Within a branch, ERROR_ENTITY, CALLING_ENTITY and
	 * RESULT extras pick the sub-case, and these extras are read without null checks.
	 */
	public void performBroadcastAction(Context context, Intent intent, String broadCastAction)
	{
		// On either session error, the progress bar and fragments are cleared and a session
		// warning is shown. The busy flag is then reset only for the fetch service named in
		// ERROR_ENTITY; clear services have no flag to reset.
		if(broadCastAction.equals("Undefined SessionID") || broadCastAction.equals("Invalid SessionID"))
		{
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
			dismissAllFragments();
			alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.notificationsMainRelativeLayout, TAG);
			String errorEntity = intent.getStringExtra("ERROR_ENTITY");
			if(errorEntity.equals("GetMyNotificationsIntentService"))
			{
				AppInstanceData.isBusyGettingMyNotifications = false;
			}
			else if(errorEntity.equals("GetMyInteractionsIntentService"))
			{
				AppInstanceData.isBusyGettingMyInteractions = false;
			}
		}

		else if(broadCastAction.equals("ALERT_FRAGMENT_RESULT"))
		{
			// DISPLAY_LOGIN_FRAGMENT results answer the not-logged-in dialog. YES opens the login
			// fragment if a connection exists, NO closes the dialog, and a dismiss closes
			// whichever alert is open, checking the generic alert first.
			if(intent.getStringExtra("CALLING_ENTITY").equals("DISPLAY_LOGIN_FRAGMENT"))
			{
				String result = intent.getStringExtra("RESULT");
				if(result.equals("YES"))
				{
					// show the login fragment
					if(checkForValidConnection(true))
					{
						dismissNotLoggedInFloatingFragment();
						loginFloatingFragment = DialogUtils.LoginFragment(R.id.notificationsMainRelativeLayout, 50, this, TAG + "_LOGIN_FLOATING_FRAGMENT"); 
					}
				}
				else if(result.equals("NO"))
				{
					dismissNotLoggedInFloatingFragment();
				}
				else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))
				{
					if(alertFloatingFragment != null)
					{
						dismissAlertFloatingFragment();
					}
					else if(notLoggedInAlertFloatingFragment != null)
					{
						dismissNotLoggedInFloatingFragment();
					}
				}
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
			}
			else if(intent.getStringExtra("CALLING_ENTITY").equals(TAG))
			{
				// Results from the plain OK dialogs shown under TAG. Both OK and dismiss just
				// remove the dialog.
				String resultString = intent.getStringExtra("RESULT");
				if(resultString.equals("OK"))
				{
					dismissAlertFloatingFragment();
				}
				else if(resultString.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))
				{
					dismissAlertFloatingFragment();
				}
			}
			
			else if(intent.getStringExtra("CALLING_ENTITY").equals(TAG + "CLEAR_ALL"))
			{
				// The confirmation dialog is removed before the answer is checked, so NO needs no
				// further handling. YES starts the clear service for the current mode, and its
				// outcome arrives as a DID_CLEAR_* or error broadcast.
				String resultString = intent.getStringExtra("RESULT");
				dismissAlertFloatingFragment();
				if(resultString.equals("YES"))
				{
					// send intent to clear All
					if(mode == INTERACTION_MODE)
					{
						// interactions
						busyIndicatorProgressBar.setVisibility(View.VISIBLE);
						startService(new Intent(this, GetDataFromServerServices.ClearInterActionDataIntentService.class));
					}
					else
					{
						// notifications
						busyIndicatorProgressBar.setVisibility(View.VISIBLE);
						startService(new Intent(this, GetDataFromServerServices.ClearNotificationDataIntentService.class));
					}
				}
			}
		}
		
		
		else if(broadCastAction.equals("ERROR_WITH_STRING"))
		{
			// something caught an error and wants to display it to the user
			// we must dismiss the progress bar
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);	
			// For fetch failures, the busy flag of that service is released and the server's error
			// extra is shown. Clear failures show a fixed message instead and have no busy flag to
			// release.
			String errorEntity = intent.getStringExtra("ERROR_ENTITY");

			if(errorEntity.equals("GetMyNotificationsIntentService"))
			{
				AppInstanceData.isBusyGettingMyNotifications = false;
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), intent.getStringExtra("error"), this, TAG);
			}
			else if(errorEntity.equals("GetMyInteractionsIntentService"))
			{
				AppInstanceData.isBusyGettingMyInteractions = false;
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), intent.getStringExtra("error"), this, TAG);
			}
			else if(errorEntity.equals("ClearInterActionDataIntentService"))
			{
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_clear_your_interactions), this, TAG);
			}
			else if(errorEntity.equals("ClearNotificationDataIntentService"))
			{
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_clear_your_notifications), this, TAG);
			}
		}
		else if(broadCastAction.equals("ERROR_NO_STRING"))
		{
			// something caught an error and wants to display it to the user
			// we must dismiss the progress bar
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
			// display error message
			String errorEntity = intent.getStringExtra("ERROR_ENTITY");
			// Same routing as ERROR_WITH_STRING, but every case shows a fixed, localized message
			// because the broadcast carries no text.
			if(errorEntity.equals("GetMyNotificationsIntentService"))
			{
				AppInstanceData.isBusyGettingMyNotifications = false;
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_your_notifications), this, TAG);
			}
			else if(errorEntity.equals("GetMyInteractionsIntentService"))
			{
				AppInstanceData.isBusyGettingMyInteractions = false;
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_your_interactions), this, TAG);
			}
			else if(errorEntity.equals("ClearInterActionDataIntentService"))
			{
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_clear_your_interactions), this, TAG);
			}
			else if(errorEntity.equals("ClearNotificationDataIntentService"))
			{
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_clear_your_notifications), this, TAG);
			}
		}
		else if(broadCastAction.equals("LOGIN_FLOATING_FRAGMENT"))
		{
			// Only results tagged with this screen's login fragment are handled. Both success and
			// dismiss simply close the login fragment and do not reload the list.
			if(intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_LOGIN_FLOATING_FRAGMENT"))
			{
				String result = intent.getStringExtra("RESULT");
				if(result.equals("SUCCESS"))
				{
					dismissLoginFloatingFragment();
				}
				else if(result.equals("DISMISS_LOGIN_FLOATING_FRAGMENT"))
				{
					dismissLoginFloatingFragment();
				}
			}
		}
		else if(broadCastAction.equals("DID_FINISH_GETTING_MY_NOTIFICATIONS"))
		{
			// The busy flag is cleared whatever the mode, but the list is redrawn only if the
			// screen is still in notification mode. Example: if the user switched to interactions
			// while notifications were downloading, this result is not displayed.
			Log.d(TAG, "DID_FINISH_GETTING_MY_NOTIFICATIONS");
			AppInstanceData.isBusyGettingMyNotifications = false;
			if(mode == NOTIFICATION_MODE)
			{
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
				// Without a NEXT_PAGE extra the previous page number is kept, so a more-results
				// button that was already shown keeps requesting the same page.
				if(intent.hasExtra("NEXT_PAGE"))
				{
					nextPageForNotifications = intent.getIntExtra("NEXT_PAGE", 1);
				}
				
				// get downloaded data
				notificationsDataArray = AppInstanceData.myNotificationsArray;	
				// show list with data
				if(notificationsDataArray == null)
				{
					notificationsDataArray = new ArrayList<NotificationsData>();
				}
				updateScreenForNotifications();
			}
		}
		else if(broadCastAction.equals("DID_FINISH_GETTING_MY_INTERACTIONS"))
		{
			// Mirror of the notifications branch for interactions: it clears
			// isBusyGettingMyInteractions and redraws only in interaction mode.
			Log.d(TAG, "DID_FINISH_GETTING_MY_INTERACTIONS");
			AppInstanceData.isBusyGettingMyInteractions = false;
			if(mode == INTERACTION_MODE)
			{
				busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
				if(intent.hasExtra("NEXT_PAGE"))
				{
					nextPageForInteractions = intent.getIntExtra("NEXT_PAGE", 1);
				}
				
				// get downloaded data
				interactionsDataArray = AppInstanceData.myInteractionsArray;
				// show list with data
				if(interactionsDataArray == null)
				{
					interactionsDataArray = new ArrayList<NotificationsData>();
				}
				updateScreenForInteractions();
			}
		}
		else if(broadCastAction.equals("DID_RECEIVE_NEW_NOTIFICATION"))
		{
			// reload the list currently on screen
			if(mode == NOTIFICATION_MODE)
			{
				// A newly received notification reloads page 1 of whichever mode is on screen. If
				// that mode's download is already running, the reload only shows the
				// already-downloading toast.
				didPressNotifications();
			}
			else
			{
				didPressInteractions();
			}
		}
		else if(broadCastAction.equals("DID_CLEAR_INTERACTION"))
		{
			// clear interactions and reset
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);	
			// After a successful clear of interactions the spinner is hidden, and the list is
			// emptied only if interactions are still on screen.
			if(mode == INTERACTION_MODE)
			{
				notificationsListView.setAdapter(null);
				notificationsListView.invalidate();
			}
		}
		
		else if(broadCastAction.equals("DID_CLEAR_NOTIFICATION"))
		{
			// clear notifications and reset
			busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
			// Same as the interaction case, for notifications.
			if(mode == NOTIFICATION_MODE)
			{
				notificationsListView.setAdapter(null);
				notificationsListView.invalidate();
			}
		}
	}
	
	/**
	 * An empty download shows a "no results" alert and leaves the list as it was, usually already
	 * emptied by the load call. Otherwise a new adapter is built with the current mode, so row
	 * texts follow that mode.
	 */
	private void updateScreenForNotifications()
	{
		// check for an empty list
		if(notificationsDataArray.size() == 0)
		{
			dismissAllFragments();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.the_server_did_not_return_any_results), this, TAG);
			return;
		}		
		// start draw list
		notificationsAdapter = new NotificationsAdapter(notificationsDataArray, this, mode);
		notificationsListView.setAdapter(notificationsAdapter);
		notificationsListView.invalidate();
		
	}
	
	/**
	 * Interaction counterpart of updateScreenForNotifications.
	 */
	private void updateScreenForInteractions()
	{
		// check for an empty list
		if(interactionsDataArray.size() == 0)
		{
			dismissAllFragments();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.the_server_did_not_return_any_results), this, TAG);
			return;
		}		
		// start draw list
		notificationsAdapter = new NotificationsAdapter(interactionsDataArray, this, mode);
		notificationsListView.setAdapter(notificationsAdapter);
		notificationsListView.invalidate();
		
	}
	
	/**
	 * Requests the given page for the current mode. Unlike the page-1 loads, it neither checks nor
	 * sets the busy flags and does not clear the list first. The finish broadcast then rebuilds
	 * the adapter from the AppInstanceData list.
	 */
	private void didPressMoreResultButton(int page)
	{
		dismissAllFragments();
		if(mode == NOTIFICATION_MODE)
		{
			// check if user is not logged in
			if(!AppInstanceData.myAppData.getIsUserLoggedIn())
			{
				notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsMainRelativeLayout, 50, getString(R.string.not_logged_in_message_general), this);
				return;
			}
			
			if(checkForValidConnection(true))
			{
				Intent intent = new Intent(NotificationsV2Activity.this, GetDataFromServerServices.GetMyNotificationsIntentService.class);
				intent.putExtra("PAGE", page); 
				startService(intent);
				busyIndicatorProgressBar.setVisibility(View.VISIBLE);
			}
		}
		else if(mode == INTERACTION_MODE)
		{
			// check if user is not logged in
			if(!AppInstanceData.myAppData.getIsUserLoggedIn())
			{
				notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsMainRelativeLayout, 50, getString(R.string.not_logged_in_message_general), this);
				return;
			}
			
			if(checkForValidConnection(true))
			{
				Intent intent = new Intent(NotificationsV2Activity.this, GetDataFromServerServices.GetMyInteractionsIntentService.class);
				intent.putExtra("PAGE", page); 
				startService(intent);
				busyIndicatorProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Removes all three floating fragments. It is called before most new dialogs so that at most
	 * one of them is on screen.
	 */
	private void dismissAllFragments()
	{
		dismissAlertFloatingFragment();
		dismissNotLoggedInFloatingFragment();
		dismissLoginFloatingFragment();
	}
	
	/**
	 * The field is set to null after removal, so a second call is a no-op; each dismiss helper
	 * follows this pattern.
	 */
	private void dismissLoginFloatingFragment()
	{
		 if(loginFloatingFragment != null)
		 {
			 loginFloatingFragment.removeFragment();
			 loginFloatingFragment = null;
		 }
	}
	
	private void dismissAlertFloatingFragment()
	 {
		 if(alertFloatingFragment != null)
		 {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null; 
		 }
	 }
	
	private void dismissNotLoggedInFloatingFragment()
	 {
		 if(notLoggedInAlertFloatingFragment != null)
		 {
			 notLoggedInAlertFloatingFragment.removeFragment();
			 notLoggedInAlertFloatingFragment = null; 
		 }
	 }
	
	/**
	 * Returns whether IOUtils reports connectivity. When false and asked to, it first replaces any
	 * open dialog with the no-connection alert, so callers can simply skip their work.
	 */
	private boolean checkForValidConnection(boolean doDisplayNoConnectionAlert)
	{
		if(IOUtils.checkConnectivity(this) == false)
		{
			if(doDisplayNoConnectionAlert)
			{
				displayNoConnectionAlert();
			}

			return false;
		}
		return true;
	}
	
	 private void displayNoConnectionAlert()
	 {
		 dismissAllFragments();
		 alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);
	 }
	 
	 /**
	  * Opens the message's info link in WebActivity. If the link is null or empty, a "no more
	  * information" alert is shown instead.
	  */
	 public void didPressGenericMessageFindOutMoreButton(GenericMessageData messageData)
	 {
		if(CommonFunctions.checkForNonEmptyAndNonNullString(messageData.getGenericMessageInfoLink()))
		 {
			if(checkForValidConnection(true))
			{
				Intent intent = new Intent(NotificationsV2Activity.this, WebActivity.class);
				intent.putExtra("TITLE", getResources().getString(R.string.fishhunter_message));
				intent.putExtra("CONTENT_URL", messageData.getGenericMessageInfoLink());
				intent.putExtra("SCREEN_NAME", "FISHHUNTER MESSAGE SCREEN");
				startActivity(intent);
				// startActivity returns no result, so the flag is set here directly. The onResume
				// that follows when the web screen closes therefore skips the reload.
				isActivtiyResumingFromOnActivityResult = true;
			}
		 }
		 else
		 {
			 dismissAllFragments();
			 alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.there_is_no_more_information_for_this_notification), this, TAG);
		 }
	 }
	 
	 
	/**
	 * Inner, non-static adapter. It uses the activity's image fetcher, directoryUrl, page fields
	 * and dialog fields, and its action methods open detail screens with the activity's request
	 * codes. Its own mode field shadows the activity's, so inside the adapter mode means the mode
	 * the list was built for.
	 */
	public class NotificationsAdapter extends BaseAdapter
	{
		ArrayList<NotificationsData> notificationsDataArray;
		Activity activity;
		// image layout params
		private AbsListView.LayoutParams mImageViewLayoutParams;
		// mode (interactions or notifications)
		int mode;
		
		/**
		 * Keeps the given list as it is and reads it on every call.
		 */
		public NotificationsAdapter(ArrayList<NotificationsData> notificationsDataArray, Activity activity, int mode)
		{
			super();
			this.notificationsDataArray = notificationsDataArray;
			this.activity = activity;
			this.mode = mode;
			// One LayoutParams object, MATCH_PARENT in both directions, is shared by every image
			// view this adapter creates.
			mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		}
		
		public ArrayList<NotificationsData> getList()
		{
			return notificationsDataArray;
		}

		@Override
		public int getCount()
		{
			return notificationsDataArray.size();
		}

		@Override
		public Object getItem(int position)
		{
			return notificationsDataArray.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are the hashCode of the entry at that position.
			return notificationsDataArray.get(position).hashCode();
		}
		
		/**
		 * Opens PictureActivity for a non-empty image name; an empty or null name does nothing.
		 * IMAGE_MODE is chosen by the first flag that holds, in order: user image 0, special image
		 * 2, generic message 5, otherwise 1. Example: a generic message passes false, false, true
		 * and gets 5, while catch and pin rows pass isUserImage true and get 0.
		 */
		public void didPressImage(String imageName, String imageNotes, int userIdx, boolean isSpecialImage, boolean isUserImage, String userScreenName, boolean isGenericMessage)
		{
			if(CommonFunctions.checkForNonEmptyAndNonNullString(imageName))
			{
				// check if user is logged in for full profile
				if(!AppInstanceData.myAppData.getIsUserLoggedIn())
				{
					notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsMainRelativeLayout, 50, getString(R.string.not_logged_in_message_general), NotificationsV2Activity.this);
				}
				else
				{					
					Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(NotificationsV2Activity.this, PictureActivity.class);
					intent.putExtra("IMAGE_NAME", imageName);
					// The user index travels as a String, not an int.
					intent.putExtra("USER_IDX", String.valueOf(userIdx));

					if(isUserImage)
					{
						intent.putExtra("IMAGE_MODE", 0);
						intent.putExtra("USER_SCREEN_NAME", userScreenName);
					}
					else
					{
						if(isSpecialImage)
						{
							intent.putExtra("IMAGE_MODE", 2);	
						}
						else
						{
							if(isGenericMessage)
							{
								intent.putExtra("IMAGE_MODE", 5);
							}
							else
							{
								intent.putExtra("IMAGE_MODE", 1);	
							}
							
						}
					}
				
					if(CommonFunctions.checkForNonEmptyAndNonNullString(imageNotes))
					{
						intent.putExtra("IMAGE_NOTES", imageNotes);	
					}
					
					// An image already in the cache directory opens without a connection check.
					// Otherwise, with no connection, the no-connection alert appears and nothing
					// opens.
					if(CommonFunctions.checkForFileInCache(imageName, CommonFunctions.getCacheDir(NotificationsV2Activity.this)))
					{
						startActivityForResult(intent, REQUEST_CODE_PICTURE_ACTIVITY);
					}
					else
					{
						if(checkForValidConnection(true))
						{
							startActivityForResult(intent, REQUEST_CODE_PICTURE_ACTIVITY);
						}		
					}
				}
			}
		}
		
		/**
		 * Builds the contest page address from contestIdx and opens it in WebActivity with the
		 * contest title, after the connection check.
		 */
		public void didPressFindOutMoreContest(String contestTitle, int contestIdx)
		{
			String url = "http://www.angler-app.example/ContestIDX=" + contestIdx;
			if(checkForValidConnection(true))
			{
				// launch web activity
				Intent intent = new Intent(NotificationsV2Activity.this, WebActivity.class);
				intent.putExtra("TITLE", contestTitle);
				intent.putExtra("CONTENT_URL", url);
				startActivityForResult(intent, REQUEST_CODE_BLOG_ACTIVITY);
			}
		}
		
		public void didPressPinInUserLayout()
		{
			Log.d(TAG, "didPressPin");
		}
		
		public void didPressCatchInUserLayout()
		{
			Log.d(TAG, "didPressCatch");
		}
		
		/**
		 * Not logged in shows a plain OK alert, not the login prompt. Logged in, the user's own
		 * account opens AccountActivity and anyone else opens UserProfileActivity with the
		 * UserInfo object; the two are told apart by comparing useridx values.
		 */
		public void didPressUserName(UserInfo userInfo)
		{
			// check for login
			if(!AppInstanceData.myAppData.getIsUserLoggedIn())
			{
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), NotificationsV2Activity.this, TAG);
			}
			else
			{
				if(checkForValidConnection(true))
				{
					// is logged, check to see if account is mine
					if(userInfo.getUseridx() == AppInstanceData.myUserInfo.getUseridx())
					{
						// display account activity
						Intent intent = new Intent(NotificationsV2Activity.this, AccountActivity.class);
						
						startActivityForResult(intent, REQUEST_CODE_MY_ACCOUNT_ACTIVITY);
					}
					else
					{
						// some other user, display generalaccountactivity for that user
						Intent intent = new Intent(NotificationsV2Activity.this, UserProfileActivity.class);
						intent.putExtra("USER_INFO_OBJECT", userInfo);
						startActivityForResult(intent, REQUEST_CODE_OTHER_ACCOUNT_ACTIVITY);
					}
				}
			}
		}
		
		/**
		 * Same flow as didPressUserName. Row images and bodies use this one, while the name area
		 * uses didPressUserName.
		 */
		public void didPressViewDetailUser(UserInfo userInfo)
		{			
			// check for login
			if(!AppInstanceData.myAppData.getIsUserLoggedIn())
			{
				// not logged in, display an alert
				dismissAllFragments();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), NotificationsV2Activity.this, TAG);
			}
			else
			{
				if(checkForValidConnection(true))
				{
					// is logged, check to see if account is mine
					if(userInfo.getUseridx() == AppInstanceData.myUserInfo.getUseridx())
					{
						// display account activity
						Intent intent = new Intent(NotificationsV2Activity.this, AccountActivity.class);
						
						startActivityForResult(intent, REQUEST_CODE_MY_ACCOUNT_ACTIVITY);
					}
					else
					{
						// some other user, display generalaccountactivity for that user
						Intent intent = new Intent(NotificationsV2Activity.this, UserProfileActivity.class);
						intent.putExtra("USER_INFO_OBJECT", userInfo);
						startActivityForResult(intent, REQUEST_CODE_OTHER_ACCOUNT_ACTIVITY);
					}
				}
			}
		}
		
		/**
		 * Opens catch details. For the user's own catch, the local PK_My_Catches key is looked up
		 * in the database helper from the catch's server key, and a result of 0 or less shows an
		 * error instead. For anyone else's catch, the whole object and its location are passed so
		 * the details screen needs no local record.
		 */
		public void didPressViewDetailCatch(CatchData catchData)
		{
			Log.d(TAG, "didPressViewDetailCatch");
			
			// check if user is not logged in
			if(!AppInstanceData.myAppData.getIsUserLoggedIn())
			{
				notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsMainRelativeLayout, 50, getString(R.string.not_logged_in_message_general), NotificationsV2Activity.this);	
				return;
			}
			
			// check for connection
			if(checkForValidConnection(true))
			{
				Intent intent = new Intent(NotificationsV2Activity.this, CatchDetailsV2Activity.class);
				
				// check if the catch is mine
				if(catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx())
				{
					// catch is mine, just get the PK_My_Catches (found by the server id the notification carries)
					catchData.setPkMyCatches(AppInstanceData.myFhDbHelper.getPkMyCatchesForFkCatch(String.valueOf(catchData.getFkCatch())));
					// The extra is added before the key is checked, but the early return means the
					// intent is never started when the key is not positive.
					intent.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());
					if(catchData.getPkMyCatches() <= 0)
					{
						// if for whatever reason catch does not have pk, display error
						dismissAlertFloatingFragment();
						alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_details_for_this_catch), NotificationsV2Activity.this, TAG);
						return;
					}
				}
				else
				{
					// catch is not mine, pass the full catch data
					intent.putExtra("IS_FROM_NOTIFICATION", catchData);
					// use CatchDetailsData object so we dont need to know if we have the catch on database or not
					intent.putExtra("CATCH_DATA_SERIALIZED", catchData);
					
					intent.putExtra("LAT_LNG_PARCELED", catchData.getCatchLocation());
				}
				
				startActivityForResult(intent, REQUEST_CODE_PIN_CATCH_DETAIL_ACTIVITY_CATCH_MODE);
			}
		}
		
		/**
		 * Opens pin details. Unlike catches, no database lookup happens: an own pin must already
		 * carry a positive PkMyPins and a non-empty FkPin, or one of two error alerts is shown.
		 * Other users' pins pass their location and the serialized model.
		 */
		public void didPressViewDetailPin(PinInfoModel pinInfoModel)
		{
			Log.d(TAG, "didPressViewDetailPin");
			
			// check if user is not logged in
			if(!AppInstanceData.myAppData.getIsUserLoggedIn())
			{
				notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsMainRelativeLayout, 50, getString(R.string.not_logged_in_message_general), NotificationsV2Activity.this);	
				return;
			}
			
			// check for connection
			if(checkForValidConnection(true))
			{
				Intent intent = new Intent(NotificationsV2Activity.this, PinDetailsV2Activity.class);
				// check if the pin is mine
				if(pinInfoModel.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx())
				{
					if(pinInfoModel.getPkMyPins() <= 0)
					{
						// if for whatever reason pin does not have pk, display error
						dismissAlertFloatingFragment();
						alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_details_for_this_pin), NotificationsV2Activity.this, TAG);
						return;
					}
					
					if(CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin()))
					{
						// pin is mine, just get the PK_My_Pins
						intent.putExtra("PK_MY_PINS", pinInfoModel.getPkMyPins());
					}
					else
					{
						// if for whatever reason pin doesnt have the serial Pin pk display a message
						dismissAlertFloatingFragment();
						alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.this_pin_hasnt_been_synced_with_the_server_yet), NotificationsV2Activity.this, TAG);
						return;
					}
				}
				else
				{	
					// pin is not mine
					intent.putExtra("LAT_LNG_PARCELED", pinInfoModel.getPinLocation());
					intent.putExtra("PIN_INFO_MODEL_SERIALIZED", pinInfoModel);
				}
				
				startActivityForResult(intent, REQUEST_CODE_PIN_CATCH_DETAIL_ACTIVITY_PIN_MODE);
			}
		}
		
		// holder
		public class NotificationImageViewHolder
		{
			/**
			 * Views looked up once when a row is inflated and stored as the row's tag, so recycled
			 * rows skip findViewById.
			 */
			public LinearLayout userProfileImageViewLinearLayout;
			public ImageView userProfileImageView;
			public ProgressBar userProfileImageProgressBar;
			
			public TextView userNameTextView;
			public TextView notificationMessageTextView;
			public TextView notifiedTimeTextView;
			
			public LinearLayout sectionBodyLayout; //body of section to click beyond more button
			public LinearLayout userNameLinearLayout; 
			
			public ImageView notificationTypeIndicatorImageView;
			
			// view details button
			public RelativeLayout detailsButtonRelativeLayout;
			
			// more results button
			public RelativeLayout moreResultsRelativeLayout;
			public ImageView moreResultsImageView;
		}
		
		/**
		 * Binds one row. The name, message and listeners depend on the notification type, the
		 * thumbnail and indicator on sectionType, the age text on the timestamp, and the last row
		 * may get a more-results button. Recycled rows keep their old state, so every branch
		 * resets what it uses.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// notification for this row
			final NotificationsData notificationsData = notificationsDataArray.get(position);
			
			NotificationImageViewHolder holder;
			View rowView = convertView;
			try
			{
				if(rowView != null)
				{
					// A recycled row returns its holder from the tag set at inflation.
					holder = (NotificationImageViewHolder) rowView.getTag();
				}
				else
				{
					LayoutInflater inflater = activity.getLayoutInflater();
					rowView = inflater.inflate(R.layout.list_item_notifications, parent, false);
					holder = new NotificationImageViewHolder();

					holder.userProfileImageViewLinearLayout = (LinearLayout) rowView.findViewById(R.id.userProfileImageViewLinearLayout);
					// The profile image view is built in code and added to the container from the
					// layout, with the shared MATCH_PARENT params and center-crop scaling.
					holder.userProfileImageView = new SonarRecyclingImageView(activity);
					holder.userProfileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					holder.userProfileImageView.setLayoutParams(mImageViewLayoutParams);
					// set default loading image
					holder.userProfileImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.anonymous_fishhunter_170x170));
					holder.userProfileImageViewLinearLayout.addView(holder.userProfileImageView);
					
					// progressbar
					holder.userProfileImageProgressBar = (ProgressBar) rowView.findViewById(R.id.userProfileImageProgressBar);
					
					// get references
					holder.userNameTextView = (TextView) rowView.findViewById(R.id.userNameTextView);
					holder.notificationMessageTextView = (TextView) rowView.findViewById(R.id.notificationMessageTextView);
					holder.notifiedTimeTextView = (TextView) rowView.findViewById(R.id.notifiedTimeTextView);
					holder.sectionBodyLayout = (LinearLayout) rowView.findViewById(R.id.sectionBodyLayout);
					holder.userNameLinearLayout = (LinearLayout) rowView.findViewById(R.id.userNameLinearLayout);
					holder.notificationTypeIndicatorImageView = (ImageView) rowView.findViewById(R.id.notificationTypeIndicatorImageView);
					
					holder.detailsButtonRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.detailsButtonRelativeLayout);
					holder.moreResultsRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.moreResultsRelativeLayout);
					holder.moreResultsImageView = (ImageView) rowView.findViewById(R.id.moreResultsImageView);

					rowView.setTag(holder);
				}
				
				// A null entry returns the row without binding, so a recycled row keeps its
				// previous content.
				if(notificationsData == null)
				{
					return rowView;
				}
				
				// Type 999 is a generic message with its own text, click and image handling. Type
				// 100 matches neither branch and only goes through the more-results step below;
				// every other type takes the user-based branch.
				if(notificationsData.getNotificationType() == 999)
				{
					// show generic message style
					holder.userNameTextView.setText(activity.getResources().getString(R.string.fishhunter_message));
					holder.notificationMessageTextView.setText(notificationsData.getGenericMessageData().getGenericMessageContent());
					// click to content gives the open link
					holder.sectionBodyLayout.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0)
						{
							didPressGenericMessageFindOutMoreButton(notificationsData.getGenericMessageData());
						}
					});	
					// click to image gives enlarge image
					holder.userProfileImageView.setImageBitmap(null);
					
					if(CommonFunctions.checkForNonEmptyAndNonNullString(notificationsData.getGenericMessageData().getGenericMessageImageName()))
					{
	
						// fetch thumbnail
						String imageToDownload = CommonFunctions.getThumbImageName(notificationsData.getGenericMessageData().getGenericMessageImageName());
						// The thumbnail name from getThumbImageName is appended to directoryUrl,
						// and the fetcher fills the image view.
						mImageFetcher.loadImage((directoryUrl + imageToDownload), holder.userProfileImageView);
					}
					else
					{
						// message has no image, display fishhunter logo if we have it
						if(AppInstanceData.anonymousFishhunterImage != null)
						{	
							holder.userProfileImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
						}	
					}
					
					// set up onclick for image
					holder.userProfileImageView.setOnClickListener(new OnClickListener() {	
						@Override
						public void onClick(View arg0)
						{
							// Fixed notes, user index 0 and isGenericMessage true, so
							// didPressImage opens it with IMAGE_MODE 5.
							didPressImage(notificationsData.getGenericMessageData().getGenericMessageImageName(), "MESSAGE FROM FISHHUNTER", 0, false, false, "", true);
						}
					});	
				}
				else if(notificationsData.getNotificationType() != 100)
				{
					// Default name and image click for user-based types. The switch below may
					// replace both, and the name text is set again after the switch from the
					// adjusted userName.
					holder.userNameTextView.setText(notificationsData.getUserInfo().getUserScreenName().toUpperCase(Locale.getDefault()));
					// by default the image opens the user details
					holder.userProfileImageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0)
						{
							didPressViewDetailUser(notificationsData.getUserInfo());
						}
					});
					
					// get text body for notification
					// also display some proper notification message
					String userName = notificationsData.getUserInfo().getUserScreenName();
					// Base for the displayed name. Interaction-mode catch and pin cases extend it
					// with the s_catch or s_pin string.
					String notificationMessage = "";
					// display main nofcation message
					switch(notificationsData.getNotificationType())
					{
						// Follow (1) and unfollow (2): in interaction mode the other user's name
						// is part of the message text. The image opens the user's profile picture
						// as a user image, and the body opens the user's details.
						case(1):
						{
							if(mode == INTERACTION_MODE)
							{
								notificationMessage = activity.getString(R.string.you_followed) + " " + userName; 
							}
							else
							{
								notificationMessage = activity.getString(R.string.followed_you);
							}
							
							// widen clicking area
							holder.userProfileImageView.setOnClickListener(new OnClickListener() {	
								@Override
								public void onClick(View arg0)
								{
									didPressImage(notificationsData.getUserInfo().getUserProfileImage(), notificationsData.getUserInfo().getUserScreenName(), notificationsData.getUserInfo().getUseridx(), false, true, notificationsData.getUserInfo().getUserScreenName(), false);
								}
							});
							holder.sectionBodyLayout.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View arg0)
								{
									didPressViewDetailUser(notificationsData.getUserInfo());
								}
							});						
							break;
						}
						case(2):
						{
							if(mode == INTERACTION_MODE)
							{
								notificationMessage = activity.getString(R.string.you_unfollowed) + " " + userName; 
							}
							else
							{
								notificationMessage = activity.getString(R.string.unfollowed_you);
							}
							
							holder.userProfileImageView.setOnClickListener(new OnClickListener() {	
								@Override
								public void onClick(View arg0)
								{
									didPressImage(notificationsData.getUserInfo().getUserProfileImage(), notificationsData.getUserInfo().getUserScreenName(), notificationsData.getUserInfo().getUseridx(), false, true, notificationsData.getUserInfo().getUserScreenName(), false);
								}
							});
							holder.sectionBodyLayout.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View arg0)
								{
									didPressViewDetailUser(notificationsData.getUserInfo());
								}
							});	
							break;
						}
						case(11):
						{
							if(mode == INTERACTION_MODE)
							{
								notificationMessage = activity.getString(R.string.you_liked_this_catch); 
								// When checkIfMustReverseGrammer is true, the possessive string
								// comes first, followed by a space and the name. Otherwise it is
								// appended directly to the name with no space. The same rule is
								// used for every catch and pin interaction below.
								if(NewCommonFunctions.checkIfMustReverseGrammer())
								{
									userName = activity.getString(R.string.s_catch) + " " + userName;
								}
								else
								{
									userName += activity.getString(R.string.s_catch);									
								}
							}
							else
							{
								notificationMessage = activity.getString(R.string.liked_your_catch); 
							}
							// widen clicking option
							holder.userProfileImageView.setOnClickListener(new OnClickListener() {	
								@Override
								public void onClick(View arg0)
								{
									// The image opens the catch's first picture. The screen name
									// and index passed with it come from the row's user in
									// interaction mode, and from myUserInfo in notification mode,
									// where the catch belongs to the signed-in user.
									String screenName;
									int userIdx;
									// interactions show the other user, notifications show ourselves
									if(mode == INTERACTION_MODE)
									{
										screenName = notificationsData.getUserInfo().getUserScreenName();
										userIdx = notificationsData.getUserInfo().getUseridx();
									}
									else
									{
										screenName = AppInstanceData.myUserInfo.getUserScreenName();
										userIdx = AppInstanceData.myUserInfo.getUseridx();
									}
									didPressImage(notificationsData.getCatchData().getFirstImageName(), screenName, userIdx, false, true, screenName, false);
								}
							});
							holder.sectionBodyLayout.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View arg0)
								{
									didPressViewDetailCatch(notificationsData.getCatchData());
								}
							});	
							break;
						}
						// Cases 14, 12 and 13 (comment, rate, share on a catch) repeat case 11 and
						// differ only in their message strings.
						case(14):
						{
							if(mode == INTERACTION_MODE)
							{
								notificationMessage = activity.getString(R.string.you_commented_on_this_catch);
								if(NewCommonFunctions.checkIfMustReverseGrammer())
								{
									userName = activity.getString(R.string.s_catch) + " " + userName;
								}
								else
								{
									userName += activity.getString(R.string.s_catch);									
								}
							}
							else
							{
								notificationMessage = activity.getString(R.string.commented_on_your_catch);
							}
							// widen clicking option
							holder.userProfileImageView.setOnClickListener(new OnClickListener() {	
								@Override
								public void onClick(View arg0)
								{
									String screenName;
									int userIdx;
									if(mode == INTERACTION_MODE)
									{
										screenName = notificationsData.getUserInfo().getUserScreenName();
										userIdx = notificationsData.getUserInfo().getUseridx();
									}
									else
									{
										screenName = AppInstanceData.myUserInfo.getUserScreenName();
										userIdx = AppInstanceData.myUserInfo.getUseridx();
									}
									didPressImage(notificationsData.getCatchData().getFirstImageName(), screenName, userIdx, false, true, screenName, false);
								}
							});
							holder.sectionBodyLayout.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View arg0)
								{
									didPressViewDetailCatch(notificationsData.getCatchData());
								}
							});	
							break;
						}
						case(12):
						{
							if(mode == INTERACTION_MODE)
							{
								notificationMessage = activity.getString(R.string.you_rated_this_catch);
								if(NewCommonFunctions.checkIfMustReverseGrammer())
								{
									userName = activity.getString(R.string.s_catch) + " " + userName;
								}
								else
								{
									userName += activity.getString(R.string.s_catch);									
								}
							}
							else
							{
								notificationMessage = activity.getString(R.string.rated_your_catch);
							}
							// widen clicking option
							holder.userProfileImageView.setOnClickListener(new OnClickListener() {	
								@Override
								public void onClick(View arg0)
								{
									String screenName;
									int userIdx;
									if(mode == INTERACTION_MODE)
									{
										screenName = notificationsData.getUserInfo().getUserScreenName();
										userIdx = notificationsData.getUserInfo().getUseridx();
									}
									else
									{
										screenName = AppInstanceData.myUserInfo.getUserScreenName();
										userIdx = AppInstanceData.myUserInfo.getUseridx();
									}
									didPressImage(notificationsData.getCatchData().getFirstImageName(), screenName, userIdx, false, true, screenName, false);
								}
							});
							holder.sectionBodyLayout.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View arg0)
								{
									didPressViewDetailCatch(notificationsData.getCatchData());
								}
							});	
							break;
						}
						case(13):
						{
							if(mode == INTERACTION_MODE)
							{
								notificationMessage = activity.getString(R.string.you_shared_this_catch);
								if(NewCommonFunctions.checkIfMustReverseGrammer())
								{
									userName = activity.getString(R.string.s_catch) + " " + userName;
								}
								else
								{
									userName += activity.getString(R.string.s_catch);									
								}
							}
							else
							{
								notificationMessage = activity.getString(R.string.shared_your_catch);
							}
							// widen clicking option
							holder.userProfileImageView.setOnClickListener(new OnClickListener() {	
								@Override
								public void onClick(View arg0)
								{
									String screenName;
									int userIdx;
									if(mode == INTERACTION_MODE)
									{
										screenName = notificationsData.getUserInfo().getUserScreenName();
										userIdx = notificationsData.getUserInfo().getUseridx();
									}
									else
									{
										screenName = AppInstanceData.myUserInfo.getUserScreenName();
										userIdx = AppInstanceData.myUserInfo.getUseridx();
									}
									didPressImage(notificationsData.getCatchData().getFirstImageName(), screenName, userIdx, false, true, screenName, false);
								}
							});
							holder.sectionBodyLayout.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View arg0)
								{
									didPressViewDetailCatch(notificationsData.getCatchData());
								}
							});	
							break;
						}
						// Pin cases 21, 24, 22 and 23 (like, comment, rate, share) follow the
						// catch pattern but use s_pin, the pin's first image name, and
						// didPressViewDetailPin for the body.
						case(21):
						{
							if(mode == INTERACTION_MODE)
							{
								notificationMessage = activity.getString(R.string.you_liked_this_pin); 
								if(NewCommonFunctions.checkIfMustReverseGrammer())
								{
									userName = activity.getString(R.string.s_pin) + " " + userName;
								}
								else
								{
									userName += activity.getString(R.string.s_pin);									
								}
							}
							else
							{
								notificationMessage = activity.getString(R.string.liked_your_pin); 
							}
							// widen clicking option
							holder.userProfileImageView.setOnClickListener(new OnClickListener() {	
								@Override
								public void onClick(View arg0)
								{
									String screenName;
									int userIdx;
									if(mode == INTERACTION_MODE)
									{
										screenName = notificationsData.getUserInfo().getUserScreenName();
										userIdx = notificationsData.getUserInfo().getUseridx();
									}
									else
									{
										screenName = AppInstanceData.myUserInfo.getUserScreenName();
										userIdx = AppInstanceData.myUserInfo.getUseridx();
									}
									didPressImage(notificationsData.getPinInfoModel().getPinImageName1(), screenName, userIdx, false, true, screenName, false);
								}
							});
							holder.sectionBodyLayout.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View arg0)
								{
									didPressViewDetailPin(notificationsData.getPinInfoModel());
								}
							});	
							break;
						}
						case(24):
						{
							if(mode == INTERACTION_MODE)
							{
								notificationMessage = activity.getString(R.string.you_commented_on_this_pin);
								if(NewCommonFunctions.checkIfMustReverseGrammer())
								{
									userName = activity.getString(R.string.s_pin) + " " + userName;
								}
								else
								{
									userName += activity.getString(R.string.s_pin);									
								}
							}
							else
							{
								notificationMessage = activity.getString(R.string.commented_on_your_pin);
							}
							// widen clicking option
							holder.userProfileImageView.setOnClickListener(new OnClickListener() {	
								@Override
								public void onClick(View arg0)
								{
									String screenName;
									int userIdx;
									if(mode == INTERACTION_MODE)
									{
										screenName = notificationsData.getUserInfo().getUserScreenName();
										userIdx = notificationsData.getUserInfo().getUseridx();
									}
									else
									{
										screenName = AppInstanceData.myUserInfo.getUserScreenName();
										userIdx = AppInstanceData.myUserInfo.getUseridx();
									}
									didPressImage(notificationsData.getPinInfoModel().getPinImageName1(), screenName, userIdx, false, true, screenName, false);
								}
							});
							holder.sectionBodyLayout.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View arg0)
								{
									didPressViewDetailPin(notificationsData.getPinInfoModel());
								}
							});	
							break;
						}
						case(22):
						{
							if(mode == INTERACTION_MODE)
							{
								notificationMessage = activity.getString(R.string.you_rated_this_pin); 
								if(NewCommonFunctions.checkIfMustReverseGrammer())
								{
									userName = activity.getString(R.string.s_pin) + " " + userName;
								}
								else
								{
									userName += activity.getString(R.string.s_pin);									
								}
							}
							else
							{
								notificationMessage = activity.getString(R.string.rated_your_pin);
							}
							// widen clicking option
							holder.userProfileImageView.setOnClickListener(new OnClickListener() {	
								@Override
								public void onClick(View arg0)
								{
									String screenName;
									int userIdx;
									if(mode == INTERACTION_MODE)
									{
										screenName = notificationsData.getUserInfo().getUserScreenName();
										userIdx = notificationsData.getUserInfo().getUseridx();
									}
									else
									{
										screenName = AppInstanceData.myUserInfo.getUserScreenName();
										userIdx = AppInstanceData.myUserInfo.getUseridx();
									}
									didPressImage(notificationsData.getPinInfoModel().getPinImageName1(), screenName, userIdx, false, true, screenName, false);
								}
							});
							holder.sectionBodyLayout.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View arg0)
								{
									didPressViewDetailPin(notificationsData.getPinInfoModel());
								}
							});	
							break;
						}
						case(23):
						{
							if(mode == INTERACTION_MODE)
							{
								notificationMessage = activity.getString(R.string.you_shared_this_pin); 
								if(NewCommonFunctions.checkIfMustReverseGrammer())
								{
									userName = activity.getString(R.string.s_pin) + " " + userName;
								}
								else
								{
									userName += activity.getString(R.string.s_pin);									
								}
							}
							else
							{
								notificationMessage = activity.getString(R.string.shared_your_pin);
							}
							// widen clicking option
							holder.userProfileImageView.setOnClickListener(new OnClickListener() {	
								@Override
								public void onClick(View arg0)
								{
									String screenName;
									int userIdx;
									if(mode == INTERACTION_MODE)
									{
										screenName = notificationsData.getUserInfo().getUserScreenName();
										userIdx = notificationsData.getUserInfo().getUseridx();
									}
									else
									{
										screenName = AppInstanceData.myUserInfo.getUserScreenName();
										userIdx = AppInstanceData.myUserInfo.getUseridx();
									}
									didPressImage(notificationsData.getPinInfoModel().getPinImageName1(), screenName, userIdx, false, true, screenName, false);
								}
							});
							holder.sectionBodyLayout.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View arg0)
								{
									didPressViewDetailPin(notificationsData.getPinInfoModel());
								}
							});	
							break;
						}
						default:
						{
							// Unknown types show empty name and message texts. Listeners not set
							// above stay as the recycled row left them.
							Log.e(TAG, "terrible error, unknown notificaiton type");
							notificationMessage = "";
							userName = "";
							break;
						}
					}
					
					// Texts are upper-cased with the device's default locale.
					holder.userNameTextView.setText(userName.toUpperCase(Locale.getDefault()));
					// For every user-based type, tapping the name area goes through
					// didPressUserName.
					holder.userNameLinearLayout.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0)
						{
							didPressUserName(notificationsData.getUserInfo());
						}
					});
					holder.notificationMessageTextView.setText(notificationMessage.toUpperCase(Locale.getDefault()));
					
					
					// release previous bitmaps
					holder.userProfileImageView.setImageBitmap(null);
					// Both images are cleared before the new ones load, so a recycled row never
					// briefly shows the previous row's picture.
					holder.notificationTypeIndicatorImageView.setImageBitmap(null);

					// display image depending on sectionType (1 user, 2 catch, 3 pin)
					switch(notificationsData.sectionType)
					{							
						// sectionType picks the thumbnail. 1 shows the user's profile image and
						// hides the indicator, 2 shows the catch image with the catch indicator,
						// and 3 shows the pin image with the pin indicator. A missing image name
						// falls back to a stored bitmap, if one is loaded.
						case(1):
						{
							// we hide the image view
							holder.notificationTypeIndicatorImageView.setVisibility(View.INVISIBLE);
							// check to see if user profile image is set
							if(CommonFunctions.checkForNonEmptyAndNonNullString(notificationsData.getUserInfo().getUserProfileImage()))
							{
								// fetch thumbnail
								String imageToDownload = CommonFunctions.getThumbImageName(notificationsData.getUserInfo().getUserProfileImage());
								// fetch called by ourselves to get thumbnail images with the use of an adapter
								mImageFetcher.loadImage((directoryUrl + imageToDownload), holder.userProfileImageView);
							}
							else
							{
								if(AppInstanceData.anonymousFishhunterImage != null)
								{
									holder.userProfileImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);	
								}						
							}
							break;
						}
						case(2):
						{
							// we show the image view
							holder.notificationTypeIndicatorImageView.setVisibility(View.VISIBLE);
							holder.notificationTypeIndicatorImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.notification_catch_indicator_v2));
							// check for catch image
							if(CommonFunctions.checkForNonEmptyAndNonNullString(notificationsData.getCatchData().getFirstImageName()))
							{
								// fetch thumbnail
								String imageToDownload = CommonFunctions.getThumbImageName(notificationsData.getCatchData().getFirstImageName());
								// fetch called by ourselves to get thumbnail images with the use of an adapter
								mImageFetcher.loadImage((directoryUrl + imageToDownload), holder.userProfileImageView);
							}
							else
							{
								// display no catch image
								if(AppInstanceData.noCatchImage != null)
								{
									holder.userProfileImageView.setImageBitmap(AppInstanceData.noCatchImage);
								}
							}
							break;
						}
						case(3):
						{
							// we show the image view
							holder.notificationTypeIndicatorImageView.setVisibility(View.VISIBLE);
							holder.notificationTypeIndicatorImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.notification_pin_indicator_v2));
							// check for pin image
							if(CommonFunctions.checkForNonEmptyAndNonNullString(notificationsData.getPinInfoModel().getPinImageName1()))
							{
								// fetch thumbnail
								String imageToDownload = CommonFunctions.getThumbImageName(notificationsData.getPinInfoModel().getPinImageName1());
								// fetch called by ourselves to get thumbnail images with the use of an adapter
								mImageFetcher.loadImage((directoryUrl + imageToDownload), holder.userProfileImageView);
							}
							else
							{
								// display no catch image
								if(AppInstanceData.noCatchImage != null)
								{
									// Pins without an image also use noCatchImage as their
									// fallback.
									holder.userProfileImageView.setImageBitmap(AppInstanceData.noCatchImage);
								}
							}	
							break;
						}						
						// Any other sectionType leaves the image cleared and the indicator as the
						// recycled row had it.
						default:
						{
							break;
						}	
					}
					// set up time text view
					double notificationSecondsAgo = NewCommonFunctions.getUnixTimestampInSeconds() - notificationsData.getTimeStamp();
					String tempNoticifationTimeStampString = "";
					holder.notifiedTimeTextView.setVisibility(View.VISIBLE);	
					// Black is restored first because a recycled row may still be red from an
					// earlier entry.
					holder.notificationMessageTextView.setTextColor(activity.getResources().getColor(R.color.black));
					// A timestamp of zero or less marks the entry in red and hides the time,
					// leaving the age text empty.
					if(notificationsData.getTimeStamp() <= 0)
					{
						holder.notificationMessageTextView.setTextColor(activity.getResources().getColor(R.color.red));
						holder.notifiedTimeTextView.setVisibility(View.INVISIBLE);	
					}
					else if(notificationSecondsAgo < 60.0)
					{
						// less than a minute
						tempNoticifationTimeStampString = (Math.round(notificationSecondsAgo)) +  " " + activity.getString(R.string.sec_ago);
					}
					else if(notificationSecondsAgo < 3600.0)
					{
						// less than an hour
						notificationSecondsAgo = notificationSecondsAgo / 60;
						tempNoticifationTimeStampString = (Math.round(notificationSecondsAgo)) + " " + activity.getString(R.string.min_ago);
					}
					else if(notificationSecondsAgo < 86400.0)
					{
						// less than a day
						notificationSecondsAgo = notificationSecondsAgo / 60 / 60;
						tempNoticifationTimeStampString = (Math.round(notificationSecondsAgo)) + " " + activity.getString(R.string.hrs_ago);
					}
					else
					{
						// days
						notificationSecondsAgo = notificationSecondsAgo / 60 / 60 / 24;
						tempNoticifationTimeStampString = (Math.round(notificationSecondsAgo)) + " " + activity.getString(R.string.days_ago);
					}				
					holder.notifiedTimeTextView.setText(tempNoticifationTimeStampString);
					ImageDownloaderRubin.ImageObjectsHolder imageObjectsHolder = new ImageDownloaderRubin.ImageObjectsHolder();
					imageObjectsHolder.progressBar = null;
				}
				
				// set up "more results" button if needed
				int nextPage = (mode == INTERACTION_MODE ? nextPageForInteractions : nextPageForNotifications);
				// Only the last row shows the button, and only when the page number for the
				// adapter's mode is above 1. Example: with 20 rows and NEXT_PAGE 3, row 19 shows
				// it and a press requests page 3.
				if(position == notificationsDataArray.size() - 1 && nextPage > 1)
				{
					holder.moreResultsRelativeLayout.setVisibility(View.VISIBLE);
					holder.moreResultsImageView.setOnTouchListener(new TintImageViewOnTouchListener()
					{																
						@Override
						public boolean onSuccessfulClick()
						{		
							// The page is read from the activity's field at press time, not from
							// the local nextPage, so a newer NEXT_PAGE received meanwhile is used.
							if(mode == INTERACTION_MODE)
							{
								didPressMoreResultButton(nextPageForInteractions);
							}
							else
							{
								didPressMoreResultButton(nextPageForNotifications);
							}
							return false;
						}
					});
				}
				else
				{
					// we hide the "more results" button
					holder.moreResultsRelativeLayout.setVisibility(View.GONE);
				}
				
			}
			catch (Exception e)
			{
				// Any exception while binding is printed, and the row is returned in whatever
				// state it reached.
				e.printStackTrace();
			}
			// return the view
			return rowView;
		}
	}
	
	 
}
