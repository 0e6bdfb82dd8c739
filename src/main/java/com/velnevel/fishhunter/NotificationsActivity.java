/*
 * Shows two server-backed lists, notifications and interactions, on one screen with a tab for each
 * and a shared ListView. Pressing a tab starts a background IntentService for page 1, sets a
 * shared busy flag in AppInstanceData and blanks the list. The service replies with a broadcast
 * that carries a "broadcastAction" extra, and performBroadcastAction routes it. A finish message
 * copies the shared result array into a new NotificationsAdapter, while error and session messages
 * show floating alerts and clear the busy flag. The adapter draws each row from an optional
 * section header (user, catch, pin, contest or message) and a body for the notification type,
 * loading pictures through one SonarImageFetcher owned by the activity. The receiver exists only
 * between onResume and onPause, and the mode field decides which list a broadcast may update.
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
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
import com.velnevel.fishhunter.customViews.ThumbGalleryLayout;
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

/**
 * Activity state shared with the inner adapter: the current tab in mode, a paging cursor per tab,
 * and at most one live reference for each kind of floating fragment. Alerts are always placed in
 * the notificationsMainRelativeLayout container, and their answers come back as broadcasts rather
 * than callbacks.
 */
public class NotificationsActivity extends FragmentActivity {
    /**
     * The two values that mode can hold. The adapter also receives one of them and uses it to
     * choose first-person wording ("you followed ...") for interactions and second-person wording
     * ("followed you") for notifications.
     */
    public static final int INTERACTION_MODE = 100;
    public static final int NOTIFICATION_MODE = 101;
    /**
     * Each of these three references is non-null only while its fragment is on screen. The dismiss
     * helpers remove the fragment and null the field, so calling a dismiss helper twice does
     * nothing the second time.
     */
    private LoginFloatingFragment loginFloatingFragment;
    private AlertFloatingFragment alertFloatingFragment;
    private AlertFloatingFragment notLoggedInAlertFloatingFragment;
    private ListView notificationsListView;
    private TextView notificationsTextView;
    private RelativeLayout notificationsRelativeLayout;
    private TextView interactionsTextView;
    private RelativeLayout interactionsRelativeLayout;
    private ProgressBar busyIndicatorProgressBar;
    private ImageView doneImageView;
    private RelativeLayout clearAllRelativeLayout;
    /**
     * The tab the user last chose. onResume and the DID_RECEIVE_NEW_NOTIFICATION broadcast read it
     * to decide which list to reload, and the finish broadcasts read it to drop a result that
     * belongs to the tab not being shown.
     */
    private int mode;
    /**
     * A new receiver object is built on every onResume and unregistered on every onPause, so this
     * field always holds the instance that is currently registered.
     */
    private BroadcastReceiver mReceiver;
    /**
     * The page numbers to request next, taken from the NEXT_PAGE extra of a finish broadcast. Both
     * start at 0, so the more-results button stays hidden until a response reports a next page
     * above 1.
     */
    private int nextPageForInteractions;
    private int nextPageForNotifications;
    /**
     * Each of these points at the matching shared AppInstanceData list after a finish broadcast,
     * or at a fresh empty list when the shared list is null. The adapter is built on the same list
     * object.
     */
    private ArrayList<NotificationsData> notificationsDataArray;
    private ArrayList<NotificationsData> interactionsDataArray;
    /**
     * Request codes for child activities started for result. onActivityResult looks at the pin and
     * catch detail codes only, and every other code just marks the activity as returning from a
     * result.
     */
    private final int REQUEST_CODE_PICTURE_ACTIVITY = 1001;
    private final int REQUEST_CODE_OTHER_ACCOUNT_ACTIVITY = 1002;
    private final int REQUEST_CODE_PIN_CATCH_DETAIL_ACTIVITY_CATCH_MODE = 1003;
    private final int REQUEST_CODE_PIN_CATCH_DETAIL_ACTIVITY_PIN_MODE = 1004;
    private final int REQUEST_CODE_BLOG_ACTIVITY = 1005;
    private final int REQUEST_CODE_MY_ACCOUNT_ACTIVITY = 1006;
    private NotificationsAdapter notificationsAdapter;
    /**
     * The runtime class name. It also serves as the calling-entity tag for plain alerts, and the
     * ALERT_FRAGMENT_RESULT branch compares the tag it receives against this value and against
     * this value with "CLEAR_ALL" or "_LOGIN_FLOATING_FRAGMENT" appended.
     */
    private final String TAG = this.getClass().getName();
    /**
     * Chosen once in onCreate. It selects the large row layout and the tablet branches in getView,
     * which use views that exist only in that layout.
     */
    private boolean isDeviceTablet;
    /**
     * Set in onActivityResult and after the web page is opened. onResume resets it the next time
     * it runs and skips the page-1 reload for that one resume, so the list the user left is still
     * there on return.
     */
    private boolean isActivtiyResumingFromOnActivityResult = false;
    /**
     * Prefix that every thumbnail name is appended to in order to form the address passed to the
     * image fetcher.
     */
    private String directoryUrl;
    /**
     * Pixel size read from a dimension resource, given to the fetcher as its target image size.
     */
    private int mImageThumbSize;
    /**
     * Name of the disk cache folder handed to SonarImageCacheParams.
     */
    private final static String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Created in createControlAndReferences, which must therefore run before onResume or any
     * getView call uses it. Its work is flagged to exit early in onPause, allowed again in
     * onResume, and its cache is closed in onDestroy.
     */
    private SonarImageFetcher mImageFetcher;


    /**
     * The layout has to be set before createControlAndReferences, because that method looks up
     * views by id and wires their listeners. Nothing is loaded here: the first fetch starts from
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class must run first so the activity is fully initialised before the content
        // view is inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        directoryUrl = Constants.IMAGES_URL;
        // Computed once and kept in a field, because getView checks it for every row.
        isDeviceTablet = NewCommonFunctions.checkIfDeviceIsTablet(getApplicationContext());

        // Sets mode as well, so the assignment after it only confirms that a fresh screen opens on
        // the notifications tab.
        createControlAndReferences();
        mode = NOTIFICATION_MODE;
    }

    /**
     * Closes the image cache when the activity goes away. It pairs with the flushCache calls made
     * on each pause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    /**
     * Pausing stops broadcast delivery to this screen, so a finish or error message sent while the
     * activity is hidden is never handled here. onResume makes up for this by requesting page 1 of
     * the current tab again, except when the activity is returning from a launched screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the registerReceiver call in onResume. A second unregister without a
        // register in between would fail, and the lifecycle order keeps them paired.
        unregisterReceiver();
        NewCommonFunctions.saveAppInstanceData(this);
        // Shared flag that other parts of the app read. It goes back to true in onResume.
        AppInstanceData.isAppInForeground = false;

        // Releases any paused image work and tells running loads to stop early, then writes
        // pending entries to the cache so they survive if the process is killed while the screen
        // is in the background.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    /**
     * Runs before onResume when a child activity finishes. Setting the flag here makes the
     * following onResume keep the current list instead of fetching page 1 again. The flag is set
     * for every request code and result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isActivtiyResumingFromOnActivityResult = true;
        // Extras are read only for RESULT_OK, and the pin and catch detail results are only
        // logged, so a deleted or saved item stays in the list until the next reload.
        if (resultCode == RESULT_OK) {
            if(requestCode==REQUEST_CODE_PIN_CATCH_DETAIL_ACTIVITY_CATCH_MODE){
                if(data.getExtras().containsKey("DELETE_CATCH")) {
                    Log.d(TAG, "DELETE_CATCH");
                }
            }
            else if (requestCode == REQUEST_CODE_PIN_CATCH_DETAIL_ACTIVITY_PIN_MODE){
                if(data.getExtras().containsKey("DELETE_PIN")){
                    Log.d(TAG, "DELETE_PIN");
                }
                else if(data.getExtras().containsKey("SAVED_PIN")){
                    Log.d(TAG, "SAVED_PIN");
                }
            }

        }
    }

    /**
     * Reports the screen name each time the activity becomes visible, so coming back from a child
     * screen is counted again.
     */
    @Override
    public void onStart() {
        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Notifications Screen");
    }

    /**
     * The instance data is checked and the foreground flag set before the base call, and the
     * anonymous placeholder image is loaded so that rows without a profile picture have something
     * to show.
     */
    @Override
    protected void onResume() {
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        NewCommonFunctions.loadAnonymousFishhunterImage(this);
        super.onResume();
        // Undoes the early-exit flag set in onPause, so image loads requested by getView after
        // resuming run to completion.
        mImageFetcher.setExitTasksEarly(false);
        registerReceiver();
        // A normal resume reloads page 1 of whichever tab is selected, and each reload goes
        // through the same login, connection and busy checks as a tab press. A resume that follows
        // a result only clears the one-shot flag.
        if (!isActivtiyResumingFromOnActivityResult) {
            if (mode == NOTIFICATION_MODE) {
                didPressNotifications();
            }
            else
                didPressInteractions();
        } else {
            isActivtiyResumingFromOnActivityResult = false;
        }
    }

    /**
     * Looks up the tab, list, spinner and button views, attaches their click handlers, and builds
     * the image fetcher. Every later method assumes these fields are non-null, so this must run
     * once, from onCreate, before anything else touches them.
     */
    private void createControlAndReferences() {
        mode = NOTIFICATION_MODE;
        busyIndicatorProgressBar = findViewById(R.id.busyIndicatorProgressBar);
        notificationsListView = findViewById(R.id.notificationsListView);
        notificationsTextView = findViewById(R.id.notificationsTextView);
        notificationsRelativeLayout = findViewById(R.id.notificationsRelativeLayout);
        interactionsRelativeLayout = findViewById(R.id.interactionsRelativeLayout);
        interactionsTextView = findViewById(R.id.interactionsTextView);
        doneImageView = findViewById(R.id.doneImageView);

        // The spinner stays hidden until a fetch or clear request starts, and each finish, clear
        // or error broadcast hides it again.
        busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
        // The done button uses the app's tinting touch listener, which calls onSuccessfulClick,
        // instead of a plain click listener. Its only effect is to close the screen.
        doneImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressDoneButton();
                return false;
            }
        });
        // Clear-all only asks for confirmation here. The server request is started later, from the
        // ALERT_FRAGMENT_RESULT branch, once the user answers YES.
        clearAllRelativeLayout = findViewById(R.id.clearAllRelativeLayout);
        clearAllRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressClearAll();
            }
        });

        // Both tab areas act as buttons. Pressing the tab that is already selected still runs a
        // full page-1 reload.
        notificationsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressNotifications();
            }
        });

        interactionsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressInteractions();
            }
        });

        // Image Objects
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_bigthumbnail_size);
        // The cache parameters point at the "thumbs" folder and are attached to the fetcher
        // through the fragment manager below.
        SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
        // Set memory cache to 25% of app memory
        cacheParams.setMemCacheSizePercent(0.25f);
        // The fetcher scales pictures to the big-thumbnail dimension read just above, and until a
        // real picture arrives it shows the anonymous placeholder drawable.
        mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.anonymous_fishhunter_170x170);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
    }

    /**
     * Closes the screen without a result. Any request still running keeps its busy flag in
     * AppInstanceData until that service broadcasts again.
     */
    private void didPressDoneButton(){
        finish();
    }

    /**
     * Shows the not-logged-in prompt or the no-connection alert when those checks fail. Otherwise
     * it opens a yes/no dialog tagged TAG + "CLEAR_ALL", whose answer decides later which tab is
     * cleared.
     */
    private void didPressClearAll(){

        dismissAllFragments();
        if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsMainRelativeLayout, 50,
                    getString(R.string.not_logged_in_message_general), this);
            return;
        }
        // checkForValidConnection(true) shows its own alert on failure, so this method can simply
        // return.
        if(!checkForValidConnection(true))
            return;
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                getString(R.string.clear_all), getString(R.string.are_you_sure_you_want_to_clear_all_notifications), this, TAG + "CLEAR_ALL" );
    }

    /**
     * Switches to the interactions tab and requests page 1. With a session and a connection, it
     * starts the interactions service with PAGE 1, empties the list, shows the spinner and marks
     * the shared busy flag. The flag is cleared by the finish, error or session broadcast. The tab
     * colours change even when the request is refused.
     */
    private void didPressInteractions(){
        // update button coloring
        mode = INTERACTION_MODE;
        notificationsTextView.setTextColor(getResources().getColor(R.color.light_gray));
        notificationsRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_light_gray_notification);
        interactionsTextView.setTextColor(getResources().getColor(R.color.white));
        interactionsRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_white_notification);

        // The flag lives in AppInstanceData, so it is shared with everything else in the app.
        // While it is set, a second page-1 request is refused with a toast, which avoids two
        // overlapping fetches whose results would race.
        if (!AppInstanceData.isBusyGettingMyInteractions) {
            if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
                notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsMainRelativeLayout, 50,
                        getString(R.string.not_logged_in_message_general), this);
                return;
            }
            if (checkForValidConnection(true)) {
                Intent getMyInteractionsIntent = new Intent(this, GetDataFromServerServices.GetMyInteractionsIntentService.class);
                getMyInteractionsIntent.putExtra("PAGE", 1);
                startService(getMyInteractionsIntent);
                // The list is cleared as the request starts, so rows from the other tab are never
                // shown under this tab's heading while the new data loads.
                notificationsListView.setAdapter(null);
                busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                AppInstanceData.isBusyGettingMyInteractions = true;
            }
        }
        else {
            String alreadyDownloadingInteractionString = getResources().getString(R.string.already_downloading_interaction);
            // Any toast already showing is cancelled first, so repeated presses replace the
            // message instead of stacking copies of it.
            NewCommonFunctions.cancelToastIfExists();
            NewCommonFunctions.showCenterToast(this, alreadyDownloadingInteractionString, Toast.LENGTH_LONG);
        }
    }

    /**
     * Mirror of didPressInteractions for the notifications tab: it recolours the tabs, checks the
     * busy flag, session and connection, then starts the notifications service for page 1. The
     * finish broadcast, when mode is still NOTIFICATION_MODE, fills the list.
     */
    private void didPressNotifications(){
        // update button coloring
        mode = NOTIFICATION_MODE;
        interactionsTextView.setTextColor(getResources().getColor(R.color.light_gray));
        interactionsRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_light_gray_notification);
        notificationsTextView.setTextColor(getResources().getColor(R.color.white));
        notificationsRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_white_notification);

        // This is a separate flag from the interactions one, so both tabs can have a request
        // running at the same time. Switching tabs while a fetch is running does not block the
        // other tab.
        if (!AppInstanceData.isBusyGettingMyNotifications){
            if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
                notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsMainRelativeLayout, 50,
                        getString(R.string.not_logged_in_message_general), this);
                return;
            }
            if (checkForValidConnection(true)) {
                Intent getMyNotificationsIntent = new Intent(this, GetDataFromServerServices.GetMyNotificationsIntentService.class);
                getMyNotificationsIntent.putExtra("PAGE", 1);
                startService(getMyNotificationsIntent);
                notificationsListView.setAdapter(null);
                busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                // Set only after startService returns, and cleared only by the
                // DID_FINISH_GETTING_MY_NOTIFICATIONS, ERROR_* or invalid-session broadcasts.
                AppInstanceData.isBusyGettingMyNotifications = true;
            }
        }
        else {
            String alreadyDownloadingNotificationString = getResources().getString(R.string.already_downloading_notificatoin);
            NewCommonFunctions.cancelToastIfExists();
            NewCommonFunctions.showCenterToast(this, alreadyDownloadingNotificationString, Toast.LENGTH_LONG);
        }
    }

    // **************************************** START BROADCASTS ***************************************************

    private void registerReceiver() {
        // Every service in the app broadcasts on this one action. The kind of message travels in
        // the "broadcastAction" extra, and performBroadcastAction switches on that value.
        IntentFilter mStatusIntentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Broadcasts without the extra are ignored, so the dispatcher never sees a null
                // action string.
                String broadcastAction = intent.getStringExtra("broadcastAction");
                if (broadcastAction != null)
                    performBroadcastAction(context, intent, broadcastAction);
            }
        };

        // The receiver is not exported, so only broadcasts sent from inside this app can reach it.
        // The ContextCompat helper lets the flag be passed the same way on every supported API
        // level.
        ContextCompat.registerReceiver(this, mReceiver, mStatusIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Removes the receiver that registerReceiver created. It must be called once per registration,
     * and onPause does so.
     */
    protected void unregisterReceiver() {
        this.unregisterReceiver(mReceiver);
    }

    /**
     * Routes one service or dialog broadcast. Session errors, fetch errors and clear errors hide
     * the spinner and replace any alert with a new one. Dialog results dismiss their fragment and
     * may start a clear or open login. Finish messages update the list only when their tab is
     * still selected. Every extra read here (ERROR_ENTITY, CALLING_ENTITY, RESULT) is dereferenced
     * without a null check, so senders must always include it.
     */
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
        if (broadcastAction.equals("Invalid SessionID") ||
                broadcastAction.equals("Undefined SessionID")) {
            // On a session error any running fetch is over, so the spinner is hidden and all
            // alerts are replaced by the session warning. That warning is tagged with TAG, so its
            // OK answer comes back through the TAG branch below.
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            dismissAllFragments();
            alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.notificationsMainRelativeLayout, TAG);
            // Only the two fetch services have a busy flag to reset. A session error from a clear
            // service leaves both flags as they are.
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if (errorEntity.equals("GetMyNotificationsIntentService"))
                AppInstanceData.isBusyGettingMyNotifications = false;
            else if (errorEntity.equals("GetMyInteractionsIntentService"))
                AppInstanceData.isBusyGettingMyInteractions = false;
        } else if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
            // Answers from the not-logged-in prompt. YES opens the login fragment when there is a
            // connection, NO closes the prompt, and a dismiss closes whichever alert is on screen,
            // checking the general alert first.
            if (intent.getStringExtra("CALLING_ENTITY").equals("DISPLAY_LOGIN_FRAGMENT")) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("YES")) {
                    if (checkForValidConnection(true)) {
                        dismissNotLoggedInFloatingFragment();
                        // The login fragment is tagged TAG + "_LOGIN_FLOATING_FRAGMENT", and the
                        // LOGIN_FLOATING_FRAGMENT branch below matches on that tag to dismiss it.
                        loginFloatingFragment = DialogUtils.LoginFragment(R.id.notificationsMainRelativeLayout, 50, this, TAG + "_LOGIN_FLOATING_FRAGMENT");
                    }
                } else if (result.equals("NO")) {
                    dismissNotLoggedInFloatingFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    // Only one alert is dismissed per message: if both references are set, the
                    // general alert goes first and the not-logged-in prompt stays until a later
                    // dismiss arrives.
                    if (alertFloatingFragment != null)
                        dismissAlertFloatingFragment();
                    else if (notLoggedInAlertFloatingFragment != null)
                        dismissNotLoggedInFloatingFragment();
                }
                // Runs for every answer from this prompt, so no spinner is left showing behind the
                // dialog.
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            } else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                // Plain OK alerts raised by this screen, including the no-connection and error
                // alerts, end up here, and both OK and dismiss simply close the alert.
                String result = intent.getStringExtra("RESULT");
                if (result.equals("OK")) {
                    dismissAlertFloatingFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }
            else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "CLEAR_ALL")){
                // The confirmation dialog is closed whatever the answer. Only YES starts a clear
                // request, and the tab is chosen from mode at the moment of the answer, not from
                // the mode when the dialog opened.
                String result = intent.getStringExtra("RESULT");
                dismissAlertFloatingFragment();
                if (result.equals("YES")){
                    if (mode == INTERACTION_MODE){
                        // The spinner is shown before the service starts, and is hidden again by
                        // DID_CLEAR_INTERACTION or an error broadcast naming the clear service.
                        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                        Intent clearInteractionsIntent = new Intent(this, GetDataFromServerServices.ClearInterActionDataIntentService.class);
                        startService(clearInteractionsIntent);
                    } else {
                        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                        Intent clearNotificationsIntent = new Intent(this, GetDataFromServerServices.ClearNotificationDataIntentService.class);
                        startService(clearNotificationsIntent);
                    }
                }
            }
        } else if (broadcastAction.equals("ERROR_WITH_STRING")){
            // Errors that carry their own text. Fetch failures show the server's "error" extra and
            // release the matching busy flag, while clear failures show a fixed local message,
            // since the clear services never set a busy flag.
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            String error = intent.getStringExtra("ERROR_ENTITY");
            if(error.equals("GetMyNotificationsIntentService")){
                AppInstanceData.isBusyGettingMyNotifications = false;
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                        getResources().getString(R.string.sorry), intent.getStringExtra("error"), this, TAG);
            }
            else if (error.equals("GetMyInteractionsIntentService")){
                AppInstanceData.isBusyGettingMyInteractions = false;
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                        getResources().getString(R.string.sorry), intent.getStringExtra("error"), this, TAG);
            }
            else if (error.equals("ClearInterActionDataIntentService")){
                // Clear failures change no flags or list content, so the rows the user tried to
                // clear remain visible.
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                        getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_clear_your_interactions), this, TAG);
            }
            else if (error.equals("ClearNotificationDataIntentService")){
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                        getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_clear_your_notifications), this, TAG);
            }

        } else if (broadcastAction.equals("ERROR_NO_STRING")) {
            // Same routing as ERROR_WITH_STRING, but every case shows a fixed local message,
            // because no error text comes with the broadcast.
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            String error = intent.getStringExtra("ERROR_ENTITY");
            if(error.equals("GetMyNotificationsIntentService")){
                AppInstanceData.isBusyGettingMyNotifications = false;
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                        getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_your_notifications), this, TAG);
            }
            else if (error.equals("GetMyInteractionsIntentService")){
                AppInstanceData.isBusyGettingMyInteractions = false;
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                        getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_your_interactions), this, TAG);
            }
            else if (error.equals("ClearInterActionDataIntentService")){
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                        getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_clear_your_interactions), this, TAG);
            }
            else if (error.equals("ClearNotificationDataIntentService")){
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                        getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_clear_your_notifications), this, TAG);
            }
        } else if (broadcastAction.equals("LOGIN_FLOATING_FRAGMENT")) {
            // The login fragment reports on its own action. Success and dismiss both just remove
            // it, and no list reload follows a successful login here.
            if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_LOGIN_FLOATING_FRAGMENT")) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("SUCCESS")) {
                    dismissLoginFloatingFragment();
                } else if (result.equals("DISMISS_LOGIN_FLOATING_FRAGMENT")) {
                    dismissLoginFloatingFragment();
                }
            }
        } else if (broadcastAction.equals("DID_FINISH_GETTING_MY_NOTIFICATIONS")) {
            // The busy flag is cleared even when the interactions tab is showing, so a later
            // notifications press can fetch again. The result is then dropped, and switching back
            // to this tab fetches page 1 afresh.
            Log.d(TAG, "DID_FINISH_GETTING_MY_NOTIFICATIONS");
            AppInstanceData.isBusyGettingMyNotifications = false;
            if (mode == NOTIFICATION_MODE) {
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
                // Without a NEXT_PAGE extra the old cursor is kept. For example, NEXT_PAGE 3
                // stores 3, which shows the more-results button on the last row and later requests
                // page 3.
                if (intent.hasExtra("NEXT_PAGE"))
                    nextPageForNotifications = intent.getIntExtra("NEXT_PAGE", 1); // just defaulted to 1
                // The adapter receives the shared list object itself, so later changes to
                // AppInstanceData.myNotificationsArray are seen by this screen without a copy.
                notificationsDataArray = AppInstanceData.myNotificationsArray;
                if (notificationsDataArray == null)
                    notificationsDataArray = new ArrayList<>();
                updateScreenForNotifications();
            }
        } else if (broadcastAction.equals("DID_FINISH_GETTING_MY_INTERACTIONS")) {
            // Interactions counterpart of the notifications finish branch: it always releases the
            // busy flag and only rebuilds the list while the interactions tab is selected.
            Log.d(TAG, "DID_FINISH_GETTING_MY_INTERACTIONS");
            AppInstanceData.isBusyGettingMyInteractions = false;
            if (mode == INTERACTION_MODE) {
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
                if (intent.hasExtra("NEXT_PAGE"))
                    nextPageForInteractions = intent.getIntExtra("NEXT_PAGE", 1); // just defaulted to 1
                interactionsDataArray = AppInstanceData.myInteractionsArray;
                if (interactionsDataArray == null)
                    interactionsDataArray = new ArrayList<>();
                updateScreenForInteractions();
            }
        } else if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")){
            // A newly arrived notification reloads page 1 of whichever tab is showing. If that tab
            // already has a fetch running, the user sees the already-downloading toast instead.
            if (mode == NOTIFICATION_MODE)
                didPressNotifications();
            else
                didPressInteractions();
        } else if (broadcastAction.equals("DID_CLEAR_INTERACTION")){
            // A finished clear hides the spinner, and empties the visible list only if the cleared
            // tab is still selected. Otherwise the other tab's rows stay untouched.
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            if(mode == INTERACTION_MODE){
                notificationsListView.setAdapter(null);
                notificationsListView.invalidate();
            }
        } else if (broadcastAction.equals("DID_CLEAR_NOTIFICATION")){
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            if(mode == NOTIFICATION_MODE){
                notificationsListView.setAdapter(null);
                notificationsListView.invalidate();
            }
        }
    }

    /**
     * Binds the notifications array to the list. When the array is empty it shows a no-results
     * alert and leaves the list without a new adapter.
     */
    private void updateScreenForNotifications(){
        if(notificationsDataArray.size()==0){
            dismissAllFragments();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                    getResources().getString(R.string.sorry), getResources().getString(R.string.the_server_did_not_return_any_results), this, TAG);
            return;
        }
        // A new adapter is built for every result and captures mode as it is at this moment.
        // Scroll position and recycled rows start over with each rebuild.
        notificationsAdapter = new NotificationsAdapter(notificationsDataArray, this, mode);
        notificationsListView.setAdapter(notificationsAdapter);
    }

    /**
     * Interactions counterpart of updateScreenForNotifications: an empty array shows the
     * no-results alert, and anything else gets a fresh adapter bound to the list.
     */
    private void updateScreenForInteractions(){
        if(interactionsDataArray.size()==0){
            dismissAllFragments();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                    getResources().getString(R.string.sorry), getResources().getString(R.string.the_server_did_not_return_any_results), this, TAG);
            return;
        }
        notificationsAdapter = new NotificationsAdapter(interactionsDataArray, this, mode);
        notificationsListView.setAdapter(notificationsAdapter);
    }

    /**
     * Requests a later page of the current tab. Unlike a tab press it neither clears the list nor
     * sets a busy flag, so the current rows stay until the finish broadcast swaps in a new adapter
     * over the updated shared array.
     */
    private void didPressMoreResultButton(int page){
        dismissAllFragments();
        // The page comes from the button's listener, which passes the cursor of the tab shown, for
        // example 2 after the first response carried NEXT_PAGE 2.
        if (mode == NOTIFICATION_MODE) {
            if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
                notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsMainRelativeLayout, 50,
                        getString(R.string.not_logged_in_message_general), this);
                return;
            }
            if (checkForValidConnection(true)) {
                Intent getMyNotificationsIntent = new Intent(this, GetDataFromServerServices.GetMyNotificationsIntentService.class);
                getMyNotificationsIntent.putExtra("PAGE", page);
                startService(getMyNotificationsIntent);
                busyIndicatorProgressBar.setVisibility(View.VISIBLE);
            }
        }
        else if (mode == INTERACTION_MODE){
            if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
                notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsMainRelativeLayout, 50,
                        getString(R.string.not_logged_in_message_general), this);
                return;
            }
            if (checkForValidConnection(true)) {
                Intent getMyInteractionsIntent = new Intent(this, GetDataFromServerServices.GetMyInteractionsIntentService.class);
                getMyInteractionsIntent.putExtra("PAGE", page);
                startService(getMyInteractionsIntent);
                busyIndicatorProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    // **************************************** START HELPER FUNCTIONS **************************************************
    private void dismissAllFragments() {
        // Closes the general alert and the not-logged-in prompt. The login fragment is not
        // touched, so it survives the error alerts that call this.
        dismissAlertFloatingFragment();
        dismissNotLoggedInFloatingFragment();
    }

    /**
     * Removes the login fragment when one is shown and forgets it. With no fragment it does
     * nothing.
     */
    private void dismissLoginFloatingFragment() {
        if (loginFloatingFragment != null) {
            loginFloatingFragment.removeFragment();
            loginFloatingFragment = null;
        }
    }

    /**
     * Removes the current general alert if any and forgets it, so the next alert can be assigned
     * to the same field without two being left on screen.
     */
    private void dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    /**
     * Closes the not-logged-in prompt if one is shown. Several handlers call this unconditionally,
     * and the null check keeps those calls harmless.
     */
    private void dismissNotLoggedInFloatingFragment(){
        if (notLoggedInAlertFloatingFragment != null){
            notLoggedInAlertFloatingFragment.removeFragment();
            notLoggedInAlertFloatingFragment = null;
        }
    }

    /**
     * Returns the connectivity check's answer. When mustAlert is true a failure also replaces any
     * alert with the no-connection message, so callers only need to return. Every caller in the
     * screen passes true.
     */
    private boolean checkForValidConnection(boolean mustAlert) {
        if (!IOUtils.checkConnectivity(this)) {
            if (mustAlert)
                displayNoConnectionAlert();
            return false;
        } else
            return true;
    }

    /**
     * Any alert or not-logged-in prompt is closed first, because alertFloatingFragment can hold
     * only one alert at a time.
     */
    private void displayNoConnectionAlert() {
        dismissAllFragments();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);
    }

    /**
     * Inner, non-static adapter so that rows can use the activity's image fetcher, tablet flag,
     * paging cursors, alert fields and navigation helpers. Each instance captures one list and one
     * mode, and the activity replaces the adapter instead of changing it in place.
     */
    public class NotificationsAdapter extends BaseAdapter {
        /**
         * This shadows the activity's TAG. Alerts opened from adapter methods are tagged with the
         * activity's TAG, which the ALERT_FRAGMENT_RESULT branch compares against.
         */
        private static final String TAG = "NotificationsAdapter";
        /**
         * The activity supplies the layout inflater and the string resources used in getView.
         */
        Activity activity;

        /**
         * One set of match-parent parameters is shared by every image view the adapter creates, so
         * each picture fills its placeholder container.
         */
        private AbsListView.LayoutParams mImageViewLayoutParams;
        ArrayList<NotificationsData> notificationsDataArray;
        /**
         * Shadows the activity's mode inside the adapter, including in the listeners it builds, so
         * a row's wording and the more-results page follow the mode the adapter was built with.
         */
        int mode;

        /**
         * The list is kept by reference, so getCount and getView see its current contents at each
         * call.
         */
        public NotificationsAdapter(ArrayList<NotificationsData> dataArray, Activity activity, int mode) {
            this.notificationsDataArray = dataArray;
            this.activity = activity;
            this.mode = mode;
            mImageViewLayoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        }

        /**
         * Exposes the list the adapter was built on, the same object passed to the constructor.
         */
        public ArrayList<NotificationsData> getList(){ return notificationsDataArray;}

        /**
         * One row per list element. The activity skips building an adapter for an empty result, so
         * a list that is showing always has at least one row.
         */
        @Override
        public int getCount() {
            return notificationsDataArray.size();
        }

        @Override
        public Object getItem(int i) {
            return notificationsDataArray.get(i);
        }

        /**
         * The id is the element's hash code, so it is tied to the object rather than the position,
         * and elements that compare equal share an id.
         */
        @Override
        public long getItemId(int i) {
            return notificationsDataArray.get(i).hashCode();
        }

        /**
         * Opens the picture viewer for one image after checking login, and checks the connection
         * only when the file is not cached. The boolean flags choose IMAGE_MODE with this
         * priority: profile 0, then pin 2, then generic message 5, otherwise 1. For example,
         * isPinImage and isProfileImage both true gives mode 0 and adds the screen name.
         */
        public void didPressImage(final String imageName, final String imageNotes, final int userIdx, final boolean isPinImage, final boolean isProfileImage, final String userScreenName, final boolean isGenericMessage) {

            // Rows without a picture name do nothing when tapped, with no alert.
            if (!CommonFunctions.checkForNonEmptyAndNonNullString(imageName))
                return;
            // A missing session shows the not-logged-in prompt on the activity, whose answers go
            // through the DISPLAY_LOGIN_FRAGMENT branch of the broadcast handler.
            if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
                notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsMainRelativeLayout, 50,
                        getString(R.string.not_logged_in_message_general), NotificationsActivity.this);
                return;
            }

            Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(NotificationsActivity.this,PictureActivity.class);
            intent.putExtra("IMAGE_NAME", imageName);
            // The user index is sent as a string, for example 42 becomes "42", so the receiving
            // screen must read a string extra.
            intent.putExtra("USER_IDX", String.valueOf(userIdx));
            if (isProfileImage) {
                intent.putExtra("IMAGE_MODE", 0);
                intent.putExtra("USER_SCREEN_NAME", userScreenName);
            } else if (isPinImage)
                intent.putExtra("IMAGE_MODE", 2);
            else if (isGenericMessage)
                intent.putExtra("IMAGE_MODE", 5);
            else
                intent.putExtra("IMAGE_MODE", 1);
            // Notes are added only when non-empty, so the viewer sees no IMAGE_NOTES key at all
            // rather than an empty value.
            if (CommonFunctions.checkForNonEmptyAndNonNullString(imageNotes))
                intent.putExtra("IMAGE_NOTES", imageNotes);

            // A picture already in the cache directory opens even offline. Otherwise the
            // connection check runs and shows its alert on failure.
            if (CommonFunctions.checkForFileInCache(imageName, CommonFunctions.getCacheDir(NotificationsActivity.this)))
                startActivityForResult(intent, REQUEST_CODE_PICTURE_ACTIVITY);
            else {
                if (checkForValidConnection(true))
                    startActivityForResult(intent, REQUEST_CODE_PICTURE_ACTIVITY);
            }
        }

        /**
         * Opens the web screen titled with the contest name at a contest page address built by
         * appending the contest index. It requires a connection and does nothing else when offline
         * apart from the alert.
         */
        public void didPressFindOutMoreContest(String contestName, int contestIdx){
            String contestLink = "http://www.catch-app.example/ContestIDX=" + contestIdx;
            if(checkForValidConnection(true)){
                Intent blogIntent = new Intent(NotificationsActivity.this, WebActivity.class);
                blogIntent.putExtra("TITLE", contestName);
                blogIntent.putExtra("CONTENT_URL", contestLink);
                startActivityForResult(blogIntent, REQUEST_CODE_BLOG_ACTIVITY);
            }

        }

        /**
         * Only logs. Nothing in the shown rows connects it to a view.
         */
        public void didPressPinInUserLayout(){
            Log.d(TAG, "didPressPin");
        }

        /**
         * Only logs. It is attached to the catch counts in the user header row, so tapping there
         * has no visible effect.
         */
        public void didPressCatchInUserLayout(){
            Log.d(TAG, "didPressCatch");
        }

        /**
         * Opens the tapped user's profile. A missing session shows an OK alert instead of the
         * login prompt. With a connection, the signed-in user's own index opens MyAccountActivity,
         * and any other index opens OtherAccountActivity with the UserInfo object passed in the
         * intent.
         */
        public void didPressUserName(final UserInfo userinfo) {
            if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                        getResources().getString(R.string.sorry), NotificationsActivity.this.getResources().getString(R.string.you_must_login_to_use_this_function), NotificationsActivity.this, NotificationsActivity.this.TAG);
                return;
            }
            if (checkForValidConnection(true)) {
                // Ownership is decided only by comparing user indexes with
                // AppInstanceData.myUserInfo, so that field must be loaded before rows can be
                // tapped.
                if (userinfo.getUseridx() == AppInstanceData.myUserInfo.getUseridx()) {
                    Intent i = new Intent(NotificationsActivity.this, MyAccountActivity.class);
                    startActivityForResult(i, REQUEST_CODE_MY_ACCOUNT_ACTIVITY);
                } else {
                    Intent i = new Intent(NotificationsActivity.this, OtherAccountActivity.class);
                    i.putExtra("USER_INFO_OBJECT", userinfo);
                    startActivityForResult(i, REQUEST_CODE_OTHER_ACCOUNT_ACTIVITY);
                }
            }
        }

        /**
         * Same routing as didPressUserName, reached from the view-detail button on follow and
         * unfollow rows instead of from the user name.
         */
        public void didPressViewDetailUser(UserInfo userInfo) {
            if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                        getResources().getString(R.string.sorry), NotificationsActivity.this.getResources().getString(R.string.you_must_login_to_use_this_function), NotificationsActivity.this, NotificationsActivity.this.TAG);
                return;
            }
            if (checkForValidConnection(true)) {
                if (userInfo.getUseridx() == AppInstanceData.myUserInfo.getUseridx()) {
                    Intent i = new Intent(NotificationsActivity.this, MyAccountActivity.class);
                    startActivityForResult(i, REQUEST_CODE_MY_ACCOUNT_ACTIVITY);
                } else {
                    Intent i = new Intent(NotificationsActivity.this, OtherAccountActivity.class);
                    i.putExtra("USER_INFO_OBJECT", userInfo);
                    startActivityForResult(i, REQUEST_CODE_OTHER_ACCOUNT_ACTIVITY);
                }
            }
        }

        /**
         * Opens the catch detail screen in catch mode. For the signed-in user's own catch only the
         * local key is passed, and a key of 0 or less shows an error instead. Another user's catch
         * is passed as the whole serialized object along with its location.
         */
        public void didPressViewDetailCatch(final CatchData data){
            Log.d(TAG, "didPressViewDetailCatch");
            if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
                notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsMainRelativeLayout, 50,
                        getString(R.string.not_logged_in_message_general), NotificationsActivity.this);
                return;
            }
            if (checkForValidConnection(true)){
                Intent intent = new Intent(NotificationsActivity.this, PinCatchDetailsActivity.class);
                // Own catches are looked up by key on the detail screen, while other users'
                // catches carry everything the screen needs inside the intent.
                if (data.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx()){
                    intent.putExtra("PK_MY_CATCHES", data.getPkMyCatches());
                    // The key is already in the intent, but the method returns before starting
                    // anything, so an invalid key never reaches the detail screen.
                    if (data.getPkMyCatches() <= 0){
                        dismissAlertFloatingFragment();
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                                getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_details_for_this_catch), NotificationsActivity.this, NotificationsActivity.this.TAG);
                        return;
                    }
                } else {
                    // IS_FROM_NOTIFICATION carries the same CatchData object as
                    // CATCH_DATA_SERIALIZED, so its presence alone tells the detail screen where
                    // it was opened from.
                    intent.putExtra("IS_FROM_NOTIFICATION", data);
                    intent.putExtra("CATCH_DATA_SERIALIZED", data);
                    intent.putExtra("LAT_LNG_PARCELED", data.getCatchLocation());
                }
                startActivityForResult(intent, REQUEST_CODE_PIN_CATCH_DETAIL_ACTIVITY_CATCH_MODE);
            }
        }

        /**
         * Opens the detail screen in pin mode. For the signed-in user's own pin it needs a
         * positive local key and a non-empty server pin reference, and shows an error or
         * not-synced alert otherwise. Another user's pin travels as the serialized model plus its
         * location.
         */
        public void didPressViewDetailPin(final PinInfoModel pinInfoModel){
            Log.d(TAG, "didPressViewDetailPin");
            if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
                notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsMainRelativeLayout, 50,
                        getString(R.string.not_logged_in_message_general), NotificationsActivity.this);
                return;
            }
            if (checkForValidConnection(true)){
                Intent intent = new Intent(NotificationsActivity.this, PinCatchDetailsActivity.class);
                if (pinInfoModel.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx()){
                    // Both checks must pass before the key is put in the intent, for example key 5
                    // with an empty server reference stops at the not-synced alert.
                    if (pinInfoModel.getPkMyPins() <= 0){
                        dismissAlertFloatingFragment();
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                                getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_details_for_this_pin), NotificationsActivity.this, NotificationsActivity.this.TAG);
                        return;
                    }
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin()))
                        intent.putExtra("PK_MY_PINS", pinInfoModel.getPkMyPins());
                    else {
                        dismissAlertFloatingFragment();
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsMainRelativeLayout, 50,
                                getResources().getString(R.string.sorry), getResources().getString(R.string.this_pin_hasnt_been_synced_with_the_server_yet), NotificationsActivity.this, NotificationsActivity.this.TAG);
                        return;
                    }
                } else {
                    // The location goes in a separate extra from the model, matching how the catch
                    // branch passes its location.
                    intent.putExtra("PIN_INFO_MODEL_SERIALIZED", pinInfoModel);
                    intent.putExtra("LAT_LNG_PARCELED", pinInfoModel.getPinLocation());
                }
                startActivityForResult(intent, REQUEST_CODE_PIN_CATCH_DETAIL_ACTIVITY_PIN_MODE);
            }
        }

        /**
         * Builds or reuses a row, then binds it in three parts. First an optional section header
         * chosen by sectionType, then a body chosen by notification type (999 for a generic
         * message, 100 with no user body, anything else a user row), then the more-results button
         * on the last row. Any exception is printed and the partly bound view returned, so one bad
         * element cannot stop the list from drawing.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final NotificationsData notificationsData = (NotificationsData) getItem(position);
            View returnView = view;
            NotificationImageViewHolder viewHolder;
            try {
                // A recycled row already holds its NotificationImageViewHolder in its tag, so no
                // lookups or image views are created again for it.
                if (view != null) {
                    returnView = view;
                    viewHolder = (NotificationImageViewHolder) returnView.getTag();
                } else {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    // Phones and tablets inflate different row layouts. The tablet layout includes
                    // the scroll views and note panels used only in the tablet branches below.
                    if (!isDeviceTablet)
                        returnView = inflater.inflate(R.layout.list_item_notifications_section_body, null);
                    else
                        returnView = inflater.inflate(R.layout.list_item_notifications_section_body_large, null);
                    viewHolder = new NotificationImageViewHolder();

                    viewHolder.userProfileImageViewLinearLayout = returnView.findViewById(R.id.userProfileImageViewLinearLayout);
                    // Recycling image views are created in code and added to the placeholder
                    // LinearLayouts in the layout, each filling its container through the shared
                    // layout parameters. This happens once per inflated row, never on reuse.
                    viewHolder.userProfileImageView = new SonarRecyclingImageView(activity);
                    viewHolder.userProfileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    viewHolder.userProfileImageView.setLayoutParams(mImageViewLayoutParams);
                    viewHolder.userProfileImageViewLinearLayout.addView(viewHolder.userProfileImageView);

                    viewHolder.userProfileImageProgressBar = returnView.findViewById(R.id.userProfileImageProgressBar);
                    viewHolder.userNameTextView = returnView.findViewById(R.id.userNameTextView);
                    viewHolder.notificationMessageTextView = returnView.findViewById(R.id.notificationMessageTextView);

                    viewHolder.rateStarsLinearLayout = returnView.findViewById(R.id.rateStarsLinearLayout);
                    viewHolder.rateStarImageView1 = returnView.findViewById(R.id.rateStarImageView1);
                    viewHolder.rateStarImageView2 = returnView.findViewById(R.id.rateStarImageView2);
                    viewHolder.rateStarImageView3 = returnView.findViewById(R.id.rateStarImageView3);
                    viewHolder.rateStarImageView4 = returnView.findViewById(R.id.rateStarImageView4);
                    viewHolder.rateStarImageView5 = returnView.findViewById(R.id.rateStarImageView5);
                    viewHolder.notifiedTimeTextView = returnView.findViewById(R.id.notifiedTimeTextView);
                    viewHolder.headerCatchLayout = returnView.findViewById(R.id.headerCatchLayout);
                    viewHolder.headerContestLayout = returnView.findViewById(R.id.headerContestLayout);
                    viewHolder.headerPinLayout = returnView.findViewById(R.id.headerPinLayout);
                    viewHolder.headerUserLayout = returnView.findViewById(R.id.headerUserLayout);
                    viewHolder.headerGenericMessage = returnView.findViewById(R.id.headerGenericMessageLayout);
                    viewHolder.sectionBodyLayout = returnView.findViewById(R.id.sectionBodyLayout);
                    viewHolder.userNameLinearLayout = returnView.findViewById(R.id.userNameLinearLayout);
                    viewHolder.viewDetailButtonImageView = returnView.findViewById(R.id.viewDetailButtonImageView);

                    viewHolder.userLayoutProfileImageViewLinearLayout = returnView.findViewById(R.id.userLayoutProfileImageViewLinearLayout);
                    viewHolder.userLayoutProfileImageView = new SonarRecyclingImageView(activity);
                    viewHolder.userLayoutProfileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    viewHolder.userLayoutProfileImageView.setLayoutParams(mImageViewLayoutParams);
                    viewHolder.userLayoutProfileImageViewLinearLayout.addView(viewHolder.userLayoutProfileImageView);

                    viewHolder.userLayoutScreenNameTextView = returnView.findViewById(R.id.userLayoutScreenNameTextView);
                    viewHolder.userLayoutPinInfoTextView = returnView.findViewById(R.id.userLayoutPinInfoTextView);
                    viewHolder.userLayoutCatchInfoTextView = returnView.findViewById(R.id.userLayoutCatchInfoTextView);
                    viewHolder.userLayoutHomeCityTextView = returnView.findViewById(R.id.userLayoutHomeCityTextView);
                    viewHolder.userLayoutImageProgressBar = returnView.findViewById(R.id.userLayoutImageProgressBar);
                    viewHolder.userLayoutCatchInfoLinearLayout = returnView.findViewById(R.id.userLayoutCatchInfoLinearLayout);
                    viewHolder.userLayoutPinInfoLinearLayout = returnView.findViewById(R.id.userLayoutPinInfoLinearLayout);

                    viewHolder.pinImageView1RelativeLayout = returnView.findViewById(R.id.pinImageView1RelativeLayout);
                    viewHolder.pinImageView1LinearLayout = returnView.findViewById(R.id.pinImageView1LinearLayout);
                    viewHolder.pinImageView1 = new SonarRecyclingImageView(activity);
                    viewHolder.pinImageView1.setScaleType(ImageView.ScaleType.FIT_XY);
                    viewHolder.pinImageView1.setLayoutParams(mImageViewLayoutParams);
                    viewHolder.pinImageView1LinearLayout.addView(viewHolder.pinImageView1);

                    viewHolder.pinImageView2RelativeLayout = returnView.findViewById(R.id.pinImageView2RelativeLayout);
                    viewHolder.pinImageView2LinearLayout = returnView.findViewById(R.id.pinImageView2LinearLayout);
                    viewHolder.pinImageView2 = new SonarRecyclingImageView(activity);
                    viewHolder.pinImageView2.setScaleType(ImageView.ScaleType.FIT_XY);
                    viewHolder.pinImageView2.setLayoutParams(mImageViewLayoutParams);
                    viewHolder.pinImageView2LinearLayout.addView(viewHolder.pinImageView2);

                    viewHolder.pinImageView3RelativeLayout = returnView.findViewById(R.id.pinImageView3RelativeLayout);
                    viewHolder.pinImageView3LinearLayout = returnView.findViewById(R.id.pinImageView3LinearLayout);
                    viewHolder.pinImageView3 = new SonarRecyclingImageView(activity);
                    viewHolder.pinImageView3.setScaleType(ImageView.ScaleType.FIT_XY);
                    viewHolder.pinImageView3.setLayoutParams(mImageViewLayoutParams);
                    viewHolder.pinImageView3LinearLayout.addView(viewHolder.pinImageView3);

                    viewHolder.pinImageView4RelativeLayout = returnView.findViewById(R.id.pinImageView4RelativeLayout);
                    viewHolder.pinImageView4LinearLayout = returnView.findViewById(R.id.pinImageView4LinearLayout);
                    viewHolder.pinImageView4 = new SonarRecyclingImageView(activity);
                    viewHolder.pinImageView4.setScaleType(ImageView.ScaleType.FIT_XY);
                    viewHolder.pinImageView4.setLayoutParams(mImageViewLayoutParams);
                    viewHolder.pinImageView4LinearLayout.addView(viewHolder.pinImageView4);

                    viewHolder.pinTypeTextView = returnView.findViewById(R.id.pinTypeTextView);
                    viewHolder.pinTypeImageView = returnView.findViewById(R.id.pinTypeImageView);
                    viewHolder.pinThumbGalleryLayout = returnView.findViewById(R.id.pinThumbGalleryLayout);
                    viewHolder.pinAnonymousImageView = returnView.findViewById(R.id.pinAnonymousImageView);

                    viewHolder.catchImageView1RelativeLayout = returnView.findViewById(R.id.catchImageView1RelativeLayout);
                    viewHolder.catchImageView1LinearLayout = returnView.findViewById(R.id.catchImageView1LinearLayout);
                    viewHolder.catchImageView1 = new SonarRecyclingImageView(activity);
                    viewHolder.catchImageView1.setScaleType(ImageView.ScaleType.FIT_XY);
                    viewHolder.catchImageView1.setLayoutParams(mImageViewLayoutParams);
                    viewHolder.catchImageView1LinearLayout.addView(viewHolder.catchImageView1);

                    viewHolder.catchImageView2RelativeLayout = returnView.findViewById(R.id.catchImageView2RelativeLayout);
                    viewHolder.catchImageView2LinearLayout = returnView.findViewById(R.id.catchImageView2LinearLayout);
                    viewHolder.catchImageView2 = new SonarRecyclingImageView(activity);
                    viewHolder.catchImageView2.setScaleType(ImageView.ScaleType.FIT_XY);
                    viewHolder.catchImageView2.setLayoutParams(mImageViewLayoutParams);
                    viewHolder.catchImageView2LinearLayout.addView(viewHolder.catchImageView2);

                    viewHolder.catchImageView3RelativeLayout = returnView.findViewById(R.id.catchImageView3RelativeLayout);
                    viewHolder.catchImageView3LinearLayout = returnView.findViewById(R.id.catchImageView3LinearLayout);
                    viewHolder.catchImageView3 = new SonarRecyclingImageView(activity);
                    viewHolder.catchImageView3.setScaleType(ImageView.ScaleType.FIT_XY);
                    viewHolder.catchImageView3.setLayoutParams(mImageViewLayoutParams);
                    viewHolder.catchImageView3LinearLayout.addView(viewHolder.catchImageView3);

                    viewHolder.catchImageView4RelativeLayout = returnView.findViewById(R.id.catchImageView4RelativeLayout);
                    viewHolder.catchImageView4LinearLayout = returnView.findViewById(R.id.catchImageView4LinearLayout);
                    viewHolder.catchImageView4 = new SonarRecyclingImageView(activity);
                    viewHolder.catchImageView4.setScaleType(ImageView.ScaleType.FIT_XY);
                    viewHolder.catchImageView4.setLayoutParams(mImageViewLayoutParams);
                    viewHolder.catchImageView4LinearLayout.addView(viewHolder.catchImageView4);

                    viewHolder.catchAnonymousImageView = returnView.findViewById(R.id.catchAnonymousImageView);
                    viewHolder.catchesThumbGalleryLayout = returnView.findViewById(R.id.catchesThumbGalleryLayout);
                    viewHolder.catchesInfoLayout = returnView.findViewById(R.id.catchesInfoLayout);
                    viewHolder.catchNameTextView = returnView.findViewById(R.id.catchNameTextView);
                    viewHolder.catchWeightTextView = returnView.findViewById(R.id.catchWeightTextView);
                    viewHolder.catchBaitTextView = returnView.findViewById(R.id.catchBaitTextView);
                    viewHolder.contestDetailTextView = returnView.findViewById(R.id.contestDetailTextView);
                    viewHolder.findOutMoreButtonImageView = returnView.findViewById(R.id.findOutMoreButtonImageView);
                    viewHolder.contestantRemovedEntryTextView = returnView.findViewById(R.id.contestantRemovedEntryTextView);
                    viewHolder.contestantValidEntryLinearLayout = returnView.findViewById(R.id.contestantValidEntryLinearLayout);
                    viewHolder.contestImageViewProgressBar = returnView.findViewById(R.id.contestImageViewProgressBar);
                    viewHolder.contestImageView = returnView.findViewById(R.id.contestImageView);
                    viewHolder.pinInfoLayout = returnView.findViewById(R.id.pinInfoLayout);
                    viewHolder.moreResultsRelativeLayout = returnView.findViewById(R.id.moreResultsRelativeLayout);
                    viewHolder.moreResultsImageView = returnView.findViewById(R.id.moreResultsImageView);
                    viewHolder.genericMessageTextView = returnView.findViewById(R.id.genericMessageTextView);
                    viewHolder.genericMessageImageView = returnView.findViewById(R.id.genericMessageImageView);
                    viewHolder.genericMessageFindOutMoreButtonImageView = returnView.findViewById(R.id.genericMessageFindOutMoreButtonImageView);

                    // On phones these six fields stay null, so only code guarded by isDeviceTablet
                    // may use them.
                    if(isDeviceTablet){
                        viewHolder.catchHorizontalScrollView = returnView.findViewById(R.id.catchHorizontalScrollView);
                        viewHolder.catchNoteLinearLayout = returnView.findViewById(R.id.catchNoteLinearLayout);
                        viewHolder.catchNoteTextView = returnView.findViewById(R.id.catchNoteTextView);
                        viewHolder.pinHorizontalScrollView = returnView.findViewById(R.id.pinHorizontalScrollView);
                        viewHolder.pinNoteLinearLayout = returnView.findViewById(R.id.pinNoteLinearLayout);
                        viewHolder.pinNoteTextView = returnView.findViewById(R.id.pinNoteTextView);
                    }
                    // Storing the holder in the tag is what lets the recycled-view path find it
                    // again.
                    returnView.setTag(viewHolder);
                }

                // A null element leaves the row as it was built or recycled, with no binding.
                if (notificationsData == null )
                    return returnView;

                // Only elements that start a section show a header. The header views are shown or
                // hidden explicitly in every branch, because a recycled row can still carry the
                // header state of an earlier element.
                if (notificationsData.mustShowSection){
                    switch (notificationsData.sectionType){
                        // Section type 1 is the user header, filled from
                        // AppInstanceData.myUserInfo rather than from the row's own data, with the
                        // section body shown under it.
                        case 1:
                            viewHolder.headerCatchLayout.setVisibility(View.GONE);
                            viewHolder.headerContestLayout.setVisibility(View.GONE);
                            viewHolder.headerPinLayout.setVisibility(View.GONE);
                            viewHolder.headerUserLayout.setVisibility(View.VISIBLE);
                            viewHolder.headerGenericMessage.setVisibility(View.GONE);
                            viewHolder.sectionBodyLayout.setVisibility(View.VISIBLE);

                            UserInfo userInfo = AppInstanceData.myUserInfo;
                            viewHolder.userLayoutScreenNameTextView.setText(userInfo.getUserScreenName().toUpperCase(Locale.getDefault()));
                            viewHolder.userLayoutHomeCityTextView.setText(userInfo.getHomeCity().toUpperCase(Locale.getDefault()));
                            // Both counts show as "public - private", for example 7 public pins
                            // and 2 private pins give "7 - 2".
                            String pinInfoString = userInfo.getNumberOfPublicPins() + " - " +
                                    userInfo.getNumberOfPrivatePins();
                            String catchInfoString = userInfo.getNumberOfPublicCatches() + " - " +
                                    userInfo.getNumberOfPrivateCatches();

                            viewHolder.userLayoutPinInfoTextView.setText(pinInfoString);
                            viewHolder.userLayoutCatchInfoTextView.setText(catchInfoString);

                            // Tapping the header picture opens it as a profile image, with the
                            // screen name passed both as notes and as the screen name.
                            viewHolder.userLayoutProfileImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    didPressImage(AppInstanceData.myUserInfo.getUserProfileImage(),
                                            AppInstanceData.myUserInfo.getUserScreenName(),
                                            AppInstanceData.myUserInfo.getUseridx(),
                                            false, true, AppInstanceData.myUserInfo.getUserScreenName(), false);
                                }
                            });

                            viewHolder.userLayoutCatchInfoLinearLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    didPressCatchInUserLayout();
                                }
                            });

                            String pictureName;

                            // Both profile views are cleared first so a recycled row never briefly
                            // shows another user's picture while the new one loads.
                            viewHolder.userProfileImageView.setImageBitmap(null);
                            viewHolder.userLayoutProfileImageView.setImageBitmap(null);
                            // With a picture name, the thumbnail is fetched from directoryUrl plus
                            // the thumb name. Otherwise the shared anonymous bitmap is used when
                            // loaded, and the view stays blank if it is not.
                            if (CommonFunctions.checkForNonEmptyAndNonNullString(AppInstanceData.myUserInfo.getUserProfileImage())) {
                                pictureName = CommonFunctions.getThumbImageName(AppInstanceData.myUserInfo.getUserProfileImage());
                                // Set Image
                                mImageFetcher.loadImage(directoryUrl + pictureName, viewHolder.userLayoutProfileImageView);
                            } else {
                                if (AppInstanceData.anonymousFishhunterImage != null) {
                                    viewHolder.userLayoutProfileImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                                }
                            }

                            // On narrow phones the info block is shrunk to the screen width minus
                            // 174 dp. For example, if 365 dp converts to 1095 px and 174 dp to 522
                            // px on a 1080 px wide screen, the width becomes 558 px.
                            if (!isDeviceTablet)
                                if(CommonFunctions.convertDpsToPixel(getApplicationContext(),365)>AppInstanceData.SCREEN_SIZE_WIDTH)
                                    viewHolder.catchesInfoLayout.getLayoutParams().width = AppInstanceData.SCREEN_SIZE_WIDTH - CommonFunctions.convertDpsToPixel(getApplicationContext(), 174);
                            break;
                        // Section type 2 is the catch header: up to four pictures, species, weight
                        // and bait, with a swipe gallery on phones and a horizontal row plus a
                        // notes panel on tablets.
                        case 2:
                            CatchData data = notificationsData.getCatchData();

                            viewHolder.headerCatchLayout.setVisibility(View.VISIBLE);
                            viewHolder.headerContestLayout.setVisibility(View.GONE);
                            viewHolder.headerPinLayout.setVisibility(View.GONE);
                            viewHolder.headerUserLayout.setVisibility(View.GONE);
                            viewHolder.headerGenericMessage.setVisibility(View.GONE);
                            viewHolder.sectionBodyLayout.setVisibility(View.VISIBLE);

                            pictureName="";
                            // The gallery page is stored on the CatchData itself by the listener
                            // set further down, so scrolling a row away and back restores the
                            // picture the user was looking at.
                            int currentImageIndex = data.getCurrentImageIndex();

                            // Pictures and click listeners are cleared before rebinding, so a
                            // recycled row cannot open another catch's picture. Listeners are
                            // attached again only for slots that get an image.
                            viewHolder.catchImageView1.setImageBitmap(null);
                            viewHolder.catchImageView2.setImageBitmap(null);
                            viewHolder.catchImageView3.setImageBitmap(null);
                            viewHolder.catchImageView4.setImageBitmap(null);

                            viewHolder.catchImageView1.setOnClickListener(null);
                            viewHolder.catchImageView2.setOnClickListener(null);
                            viewHolder.catchImageView3.setOnClickListener(null);
                            viewHolder.catchImageView4.setOnClickListener(null);

                            // On phones the old gallery listener is removed first, otherwise
                            // setCurrentGallery below would write this row's index into the
                            // previous element's data. On tablets every picture slot is hidden and
                            // the scroll reset, and only slots that have an image are shown again.
                            if(!isDeviceTablet){
                                viewHolder.catchesThumbGalleryLayout.setImageIndexChangeListener(null);
                            }
                            else {
                                viewHolder.catchImageView1RelativeLayout.setVisibility(View.GONE);
                                viewHolder.catchImageView2RelativeLayout.setVisibility(View.GONE);
                                viewHolder.catchImageView3RelativeLayout.setVisibility(View.GONE);
                                viewHolder.catchImageView4RelativeLayout.setVisibility(View.GONE);
                                viewHolder.catchHorizontalScrollView.setScrollX(0);
                                // The tablet notes panel is always visible. Missing notes show the
                                // "N/A" string, and tapping the panel opens the catch detail.
                                if (CommonFunctions.checkForNonEmptyAndNonNullString(data.getCatchNotes())) {
                                    viewHolder.catchNoteLinearLayout.setVisibility(View.VISIBLE);
                                    viewHolder.catchNoteTextView.setText(data.getCatchNotes());
                                } else {
                                    viewHolder.catchNoteLinearLayout.setVisibility(View.VISIBLE);
                                    viewHolder.catchNoteTextView.setText(getResources().getString(R.string.na));
                                }
                                viewHolder.catchNoteLinearLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        didPressViewDetailCatch(data);
                                    }
                                });
                            }

                            // Counts the pictures found. It sets the phone gallery slots after the
                            // loads and how many image views get click listeners.
                            int catchImageCount = 0;
                            // Bait and species names are shown upper-cased in the default locale,
                            // with localized "unknown" strings when they are missing.
                            if (CommonFunctions.checkForNonEmptyAndNonNullString(data.getBaitName()))
                                viewHolder.catchBaitTextView.setText(data.getBaitName().toUpperCase(Locale.getDefault()));
                            else
                                viewHolder.catchBaitTextView.setText(activity.getString(R.string.unknown_bait));

                            String speciesNameCaps;
                            if(CommonFunctions.checkForNonEmptyAndNonNullString(data.getSpeciesName())){
                                viewHolder.catchNameTextView.setText(data.getSpeciesName().toUpperCase(Locale.getDefault()));
                                speciesNameCaps = data.getSpeciesName().toUpperCase(Locale.getDefault());
                            }
                            else {
                                viewHolder.catchNameTextView.setText(activity.getString(R.string.unknown_species));
                                // An empty marker is kept so the weight text below can tell that
                                // the species is unknown.
                                speciesNameCaps="";
                            }

                            // The stored weight is shown unchanged in metric and passed through
                            // the kilograms-to-pounds conversion otherwise. Locale.ENGLISH keeps a
                            // dot as the decimal mark, for example 2.345 becomes "2.3".
                            float fWeightLbs = data.getCatchWeight();
                            String stringWeight;
                            String stringWeightUnit;
                            if (AppInstanceData.isMetric) {
                                stringWeight = String.format(Locale.ENGLISH, "%.1f", fWeightLbs);
                                stringWeightUnit = activity.getString(R.string.kgs);
                            } else {
                                stringWeight = String.format(Locale.ENGLISH, "%.1f", NewCommonFunctions.convertKilogramsToPounds(fWeightLbs));
                                stringWeightUnit = activity.getString(R.string.lbs);
                            }

                            // An unknown species or a weight of 0 or less always shows "0.0" with
                            // the unit, so only a positive weight with a known species shows the
                            // real figure.
                            if (!CommonFunctions.checkForNonEmptyAndNonNullString(speciesNameCaps))
                                viewHolder.catchWeightTextView.setText("0.0" + " " + stringWeightUnit);
                            else {
                                if (fWeightLbs > 0)
                                    viewHolder.catchWeightTextView.setText(stringWeight + " " + stringWeightUnit);
                                else
                                    viewHolder.catchWeightTextView.setText("0.0" + " " + stringWeightUnit);
                            }
                            // Image 1
                            if (CommonFunctions.checkForNonEmptyAndNonNullString(notificationsDataArray.get(position).getCatchData().getFirstImageName())) {
                                // Catch pictures load the big-thumbnail version of each name,
                                // while profile and message pictures use the small thumb name.
                                pictureName = CommonFunctions.getBigThumbImageName(notificationsDataArray.get(position).getCatchData().getFirstImageName());

                                // Set Image
                                mImageFetcher.loadImage(directoryUrl + pictureName, viewHolder.catchImageView1);

                                // A first picture makes the gallery and its scroll bar visible and
                                // hides the anonymous placeholder. Without it the gallery is
                                // removed and the placeholder shown.
                                viewHolder.catchesThumbGalleryLayout.setCustomScrollBarVisibility(View.VISIBLE);
                                if (!isDeviceTablet)
                                    viewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(0,true);
                                else
                                    viewHolder.catchImageView1RelativeLayout.setVisibility(View.VISIBLE);
                                catchImageCount++;

                                viewHolder.catchAnonymousImageView.setVisibility(View.GONE);
                                viewHolder.catchesThumbGalleryLayout.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.catchesThumbGalleryLayout.setCustomScrollBarVisibility(View.INVISIBLE);
                                viewHolder.catchAnonymousImageView.setVisibility(View.VISIBLE);
                                viewHolder.catchesThumbGalleryLayout.setVisibility(View.GONE);
                            }
                            // Pictures two to four are checked only when the first one exists,
                            // because a catch without a first picture has its gallery removed.
                            if (viewHolder.catchesThumbGalleryLayout.getVisibility() != View.GONE) {
                                // Image 2
                                if (CommonFunctions.checkForNonEmptyAndNonNullString(notificationsDataArray.get(position).getCatchData().getSecondImageName())) {
                                    pictureName = CommonFunctions.getBigThumbImageName(notificationsDataArray.get(position).getCatchData().getSecondImageName());
                                    // Set Image
                                    mImageFetcher.loadImage(directoryUrl + pictureName, viewHolder.catchImageView2);

                                    if (!isDeviceTablet)
                                        viewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(1, true);
                                    else{
                                        viewHolder.catchImageView2RelativeLayout.setVisibility(View.VISIBLE);
                                    }
                                    catchImageCount++;
                                } else {
                                    if (!isDeviceTablet)
                                        viewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(1, false);
                                }
                                // Image 3
                                if (CommonFunctions.checkForNonEmptyAndNonNullString(notificationsDataArray.get(position).getCatchData().getThirdImageName())) {
                                    pictureName = CommonFunctions.getBigThumbImageName(notificationsDataArray.get(position).getCatchData().getThirdImageName());
                                    // Set Image
                                    mImageFetcher.loadImage(directoryUrl + pictureName, viewHolder.catchImageView3);
                                    if (!isDeviceTablet)
                                        viewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(2, true);
                                    else
                                        viewHolder.catchImageView3RelativeLayout.setVisibility(View.VISIBLE);
                                    catchImageCount++;
                                } else {
                                    if (!isDeviceTablet)
                                        viewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(2, false);
                                }
                                // Image 4
                                if (CommonFunctions.checkForNonEmptyAndNonNullString(notificationsDataArray.get(position).getCatchData().getFourthImageName())) {
                                    pictureName = CommonFunctions.getBigThumbImageName(notificationsDataArray.get(position).getCatchData().getFourthImageName());

                                    // Set Image
                                    mImageFetcher.loadImage(directoryUrl + pictureName, viewHolder.catchImageView4);
                                    if (!isDeviceTablet)
                                        viewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(3, true);
                                    else
                                        viewHolder.catchImageView4RelativeLayout.setVisibility(View.VISIBLE);
                                    catchImageCount++;
                                } else {
                                    if (!isDeviceTablet)
                                        viewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(3, false);
                                }
                            }
                            // Phone gallery slots are rewritten from the count: for a count of 3,
                            // slots 1 and 2 are shown and slot 3 is hidden. This overrides the
                            // per-picture calls above.
                            if (!isDeviceTablet) {
                                for (int i = 1; i < catchImageCount; i++)
                                    viewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(i, true);
                                for (int i = catchImageCount; i < 4; i++)
                                    viewHolder.catchesThumbGalleryLayout.setGalleryVisibilityAt(i, false);

                                // Restores the stored page, then installs a listener that writes
                                // each later page change back to this row's CatchData.
                                viewHolder.catchesThumbGalleryLayout.setCurrentGallery(currentImageIndex);
                                viewHolder.catchesThumbGalleryLayout.setImageIndexChangeListener(new ThumbGalleryLayout.ThumbGalleryImageIndexChangeListener() {
                                    @Override
                                    public void onImageIndexChange(int oldIndex, int newIndex) {
                                        notificationsData.getCatchData().setCurrentImageIndex(newIndex);
                                    }
                                });
                                if(CommonFunctions.convertDpsToPixel(getApplicationContext(),365)>AppInstanceData.SCREEN_SIZE_WIDTH)
                                    viewHolder.catchesInfoLayout.getLayoutParams().width = AppInstanceData.SCREEN_SIZE_WIDTH - CommonFunctions.convertDpsToPixel(getApplicationContext(), 174);
                            }
                            // The cases fall through on purpose, so a count of n gives click
                            // listeners to the first n image views. For example, 3 wires pictures
                            // 3, 2 and 1, and 0 wires none.
                            switch (catchImageCount) {
                                case 4:
                                    viewHolder.catchImageView4.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            didPressImage(notificationsData.getCatchData().getFourthImageName(), notificationsData.getCatchData().getCatchNotes(),
                                                    notificationsData.getCatchData().getUserInfo().getUseridx(), false, false, notificationsData.getCatchData().getUserInfo().getUserScreenName(),
                                                    false);
                                        }
                                    });
                                case 3:
                                    viewHolder.catchImageView3.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            didPressImage(notificationsData.getCatchData().getThirdImageName(), notificationsData.getCatchData().getCatchNotes(),
                                                    notificationsData.getCatchData().getUserInfo().getUseridx(), false, false, notificationsData.getCatchData().getUserInfo().getUserScreenName(),
                                                    false);
                                        }
                                    });
                                case 2:
                                    viewHolder.catchImageView2.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            didPressImage(notificationsData.getCatchData().getSecondImageName(), notificationsData.getCatchData().getCatchNotes(),
                                                    notificationsData.getCatchData().getUserInfo().getUseridx(), false, false, notificationsData.getCatchData().getUserInfo().getUserScreenName(),
                                                    false);
                                        }
                                    });
                                case 1:
                                    viewHolder.catchImageView1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            didPressImage(notificationsData.getCatchData().getFirstImageName(), notificationsData.getCatchData().getCatchNotes(),
                                                    notificationsData.getCatchData().getUserInfo().getUseridx(), false, false, notificationsData.getCatchData().getUserInfo().getUserScreenName(),
                                                    false);
                                        }
                                    });
                                case 0:
                                    break;
                            }
                            break;
                        // Section type 3 is the pin header, laid out like the catch header but
                        // with a pin-type icon and label in place of species, weight and bait.
                        case 3:
                            PinInfoModel pinInfoModel = notificationsData.getPinInfoModel();

                            viewHolder.headerCatchLayout.setVisibility(View.GONE);
                            viewHolder.headerContestLayout.setVisibility(View.GONE);
                            viewHolder.headerPinLayout.setVisibility(View.VISIBLE);
                            viewHolder.headerUserLayout.setVisibility(View.GONE);
                            viewHolder.headerGenericMessage.setVisibility(View.GONE);
                            viewHolder.sectionBodyLayout.setVisibility(View.VISIBLE);

                            pictureName = "";
                            // Reuses the index variable declared in the catch case. The value
                            // comes from the PinInfoModel, which keeps the gallery page across
                            // recycling.
                            currentImageIndex = pinInfoModel.getCurrentImageIndex();

                            viewHolder.pinImageView1.setImageBitmap(null);
                            viewHolder.pinImageView2.setImageBitmap(null);
                            viewHolder.pinImageView3.setImageBitmap(null);
                            viewHolder.pinImageView4.setImageBitmap(null);

                            // As in the catch case, the phone gallery listener is removed before
                            // any index is set, and the tablet slots are hidden before the ones
                            // with images are shown again.
                            if (!isDeviceTablet) {
                                viewHolder.pinThumbGalleryLayout.setImageIndexChangeListener(null);
                            }else {
                                viewHolder.pinImageView1RelativeLayout.setVisibility(View.GONE);
                                viewHolder.pinImageView2RelativeLayout.setVisibility(View.GONE);
                                viewHolder.pinImageView3RelativeLayout.setVisibility(View.GONE);
                                viewHolder.pinImageView4RelativeLayout.setVisibility(View.GONE);
                                viewHolder.pinHorizontalScrollView.setScrollX(0);
                                if (CommonFunctions.checkForNonEmptyAndNonNullString(notificationsDataArray.get(position).getPinInfoModel().getPinNotes())) {
                                    viewHolder.pinNoteLinearLayout.setVisibility(View.VISIBLE);
                                    viewHolder.pinNoteTextView.setText(notificationsDataArray.get(position).getPinInfoModel().getPinNotes());
                                } else {
                                    viewHolder.pinNoteLinearLayout.setVisibility(View.VISIBLE);
                                    viewHolder.pinNoteTextView.setText(getResources().getString(R.string.na));
                                }
                            }
                            int pinImageCount = 0;


                            // A pin counts as the user's own whenever the notifications tab is
                            // showing, or when the row's user index matches the signed-in user's.
                            // Own pins get the red icon variant.
                            boolean isMyPin=false;
                            if (mode == NOTIFICATION_MODE || notificationsDataArray.get(position).getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx())
                                isMyPin = true;

                            //  set image
                            String pinTypeString="";
                            // Known types 1 to 6 each set an icon and a label. Any other type is
                            // logged, the icon is cleared with resource 0, and the label stays
                            // empty.
                            switch (notificationsDataArray.get(position).getPinInfoModel().getPinType()) {
                                case (1):
                                    viewHolder.pinTypeImageView.setImageResource(isMyPin || mode == NOTIFICATION_MODE ? R.drawable.pin_red_spot : R.drawable.pin_spot);
                                    pinTypeString = activity.getString(R.string.fishing_spot);
                                    break;
                                case (2):
                                    viewHolder.pinTypeImageView.setImageResource(isMyPin || mode == NOTIFICATION_MODE ? R.drawable.pin_red_hazzard : R.drawable.pin_hazzard);
                                    pinTypeString = activity.getString(R.string.hazzard);
                                    break;
                                case (3):
                                    viewHolder.pinTypeImageView.setImageResource(isMyPin || mode == NOTIFICATION_MODE ? R.drawable.pin_red_baitshop : R.drawable.pin_baitshop);
                                    pinTypeString = activity.getString(R.string.bait_shop);
                                    break;
                                case (4):
                                    viewHolder.pinTypeImageView.setImageResource(isMyPin || mode == NOTIFICATION_MODE ? R.drawable.pin_red_marina : R.drawable.pin_marina);
                                    pinTypeString = activity.getString(R.string.marina_launch);
                                    break;
                                case (5):
                                    viewHolder.pinTypeImageView.setImageResource(isMyPin || mode == NOTIFICATION_MODE ? R.drawable.pin_red_foodandbev : R.drawable.pin_foodandbev);
                                    pinTypeString = activity.getString(R.string.food_and_beverage);
                                    break;
                                case (6):
                                    viewHolder.pinTypeImageView.setImageResource(isMyPin || mode == NOTIFICATION_MODE ? R.drawable.pin_red_other : R.drawable.pin_other);
                                    pinTypeString = activity.getString(R.string.other);
                                    break;
                                default:
                                    Log.e(TAG, "unknown pin type");
                                    viewHolder.pinTypeImageView.setImageResource(0);
                            }

                            viewHolder.pinTypeTextView.setText(pinTypeString);

                            // Image 1
                            if (CommonFunctions.checkForNonEmptyAndNonNullString(notificationsDataArray.get(position).getPinInfoModel().getPinImageName1())) {
                                pictureName = CommonFunctions.getBigThumbImageName(notificationsDataArray.get(position).getPinInfoModel().getPinImageName1());

                                // Set Image
                                mImageFetcher.loadImage(directoryUrl + pictureName, viewHolder.pinImageView1);

                                // Same visibility rule as the catch pictures: a first picture
                                // shows the gallery and hides the anonymous placeholder, and no
                                // first picture does the reverse.
                                viewHolder.pinThumbGalleryLayout.setCustomScrollBarVisibility(View.VISIBLE);
                                if (!isDeviceTablet)
                                    viewHolder.pinThumbGalleryLayout.setGalleryVisibilityAt(0,true);
                                else
                                    viewHolder.pinImageView1RelativeLayout.setVisibility(View.VISIBLE);
                                pinImageCount++;

                                viewHolder.pinAnonymousImageView.setVisibility(View.GONE);
                                viewHolder.pinThumbGalleryLayout.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.pinThumbGalleryLayout.setCustomScrollBarVisibility(View.INVISIBLE);
                                viewHolder.pinAnonymousImageView.setVisibility(View.VISIBLE);
                                viewHolder.pinThumbGalleryLayout.setVisibility(View.GONE);
                            }
                            if (viewHolder.pinThumbGalleryLayout.getVisibility() != View.GONE) {
                                // Image 2
                                if (CommonFunctions.checkForNonEmptyAndNonNullString(notificationsDataArray.get(position).getPinInfoModel().getPinImageName2())) {
                                    pictureName = CommonFunctions.getBigThumbImageName(notificationsDataArray.get(position).getPinInfoModel().getPinImageName2());

                                    // Set Image
                                    mImageFetcher.loadImage(directoryUrl + pictureName, viewHolder.pinImageView2);
                                    if (!isDeviceTablet)
                                        viewHolder.pinThumbGalleryLayout.setGalleryVisibilityAt(1, true);
                                    else
                                        viewHolder.pinImageView2RelativeLayout.setVisibility(View.VISIBLE);
                                    pinImageCount++;
                                } else {
                                    if (!isDeviceTablet)
                                        viewHolder.pinThumbGalleryLayout.setGalleryVisibilityAt(1, false);
                                }
                                // Image 3
                                if (CommonFunctions.checkForNonEmptyAndNonNullString(notificationsDataArray.get(position).getPinInfoModel().getPinImageName3())) {
                                    pictureName = CommonFunctions.getBigThumbImageName(notificationsDataArray.get(position).getPinInfoModel().getPinImageName3());

                                    // Set Image
                                    mImageFetcher.loadImage(directoryUrl + pictureName, viewHolder.pinImageView3);
                                    if (!isDeviceTablet)
                                        viewHolder.pinThumbGalleryLayout.setGalleryVisibilityAt(2, true);
                                    else
                                        viewHolder.pinImageView3RelativeLayout.setVisibility(View.VISIBLE);
                                    pinImageCount++;
                                } else {
                                    if (!isDeviceTablet)
                                        viewHolder.pinThumbGalleryLayout.setGalleryVisibilityAt(2, false);
                                }
                                // Image 4
                                if (CommonFunctions.checkForNonEmptyAndNonNullString(notificationsDataArray.get(position).getPinInfoModel().getPinImageName4())) {
                                    pictureName = CommonFunctions.getBigThumbImageName(notificationsDataArray.get(position).getPinInfoModel().getPinImageName4());

                                    // Set Image
                                    mImageFetcher.loadImage(directoryUrl + pictureName, viewHolder.pinImageView4);
                                    if (!isDeviceTablet)
                                        viewHolder.pinThumbGalleryLayout.setGalleryVisibilityAt(3, true);
                                    else
                                        viewHolder.pinImageView4RelativeLayout.setVisibility(View.VISIBLE);
                                    pinImageCount++;
                                } else {
                                    if (!isDeviceTablet)
                                        viewHolder.pinThumbGalleryLayout.setGalleryVisibilityAt(3, false);
                                }
                            }
                            // Rewrites the phone gallery slots from the picture count, restores
                            // the stored page and installs the listener that saves page changes to
                            // this row's pin model.
                            if (!isDeviceTablet) {
                                for (int i = 1; i < pinImageCount; i++)
                                    viewHolder.pinThumbGalleryLayout.setGalleryVisibilityAt(i, true);
                                for (int i = pinImageCount; i < 4; i++)
                                    viewHolder.pinThumbGalleryLayout.setGalleryVisibilityAt(i, false);

                                viewHolder.pinThumbGalleryLayout.setCurrentGallery(currentImageIndex);
                                viewHolder.pinThumbGalleryLayout.setImageIndexChangeListener(new ThumbGalleryLayout.ThumbGalleryImageIndexChangeListener() {
                                    @Override
                                    public void onImageIndexChange(int oldIndex, int newIndex) {
                                        notificationsData.getPinInfoModel().setCurrentImageIndex(newIndex);
                                    }
                                });

                                // The same narrow-phone width rule as for catches, applied to the
                                // pin info block.
                                if(CommonFunctions.convertDpsToPixel(getApplicationContext(),365)>AppInstanceData.SCREEN_SIZE_WIDTH)
                                    viewHolder.pinInfoLayout.getLayoutParams().width = AppInstanceData.SCREEN_SIZE_WIDTH - CommonFunctions.convertDpsToPixel(getApplicationContext(), 174);
                            }
                            // Falls through like the catch switch, so the first n pin image views
                            // get listeners, each opening its picture in pin mode with the pin's
                            // notes.
                            switch (pinImageCount) {
                                case 4:
                                    viewHolder.pinImageView4.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            didPressImage(notificationsData.getPinInfoModel().getPinImageName4(), notificationsData.getPinInfoModel().getPinNotes(),
                                                    notificationsData.getPinInfoModel().getUserInfo().getUseridx(), true, false, notificationsData.getPinInfoModel().getUserInfo().getUserScreenName(),
                                                    false);
                                        }
                                    });
                                case 3:
                                    viewHolder.pinImageView3.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            didPressImage(notificationsData.getPinInfoModel().getPinImageName3(), notificationsData.getPinInfoModel().getPinNotes(),
                                                    notificationsData.getPinInfoModel().getUserInfo().getUseridx(), true, false, notificationsData.getPinInfoModel().getUserInfo().getUserScreenName(),
                                                    false);
                                        }
                                    });
                                case 2:
                                    viewHolder.pinImageView2.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            didPressImage(notificationsData.getPinInfoModel().getPinImageName2(), notificationsData.getPinInfoModel().getPinNotes(),
                                                    notificationsData.getPinInfoModel().getUserInfo().getUseridx(), true, false, notificationsData.getPinInfoModel().getUserInfo().getUserScreenName(),
                                                    false);
                                        }
                                    });
                                case 1:
                                    viewHolder.pinImageView1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            didPressImage(notificationsData.getPinInfoModel().getPinImageName1(), notificationsData.getPinInfoModel().getPinNotes(), notificationsData.getPinInfoModel().getUserInfo().getUseridx(), true, false, notificationsData.getPinInfoModel().getUserInfo().getUserScreenName(), false);
                                        }
                                    });
                                case 0:
                                    break;
                            }
                            break;
                        // Section type 4 is the contest header, with no section body. A missing
                        // contestant record shows the removed-entry text and hides the valid-entry
                        // block.
                        case 4:
                            viewHolder.headerCatchLayout.setVisibility(View.GONE);
                            viewHolder.headerContestLayout.setVisibility(View.VISIBLE);
                            viewHolder.headerPinLayout.setVisibility(View.GONE);
                            viewHolder.headerUserLayout.setVisibility(View.GONE);
                            viewHolder.headerGenericMessage.setVisibility(View.GONE);
                            viewHolder.sectionBodyLayout.setVisibility(View.GONE);

                            if(notificationsData.getContestantData() == null){
                                viewHolder.contestantRemovedEntryTextView.setVisibility(View.VISIBLE);
                                viewHolder.contestantValidEntryLinearLayout.setVisibility(View.INVISIBLE);
                            }
                            break;
                        // Section type 5 shows only the generic message header, with no section
                        // body.
                        case 5:
                            viewHolder.headerCatchLayout.setVisibility(View.GONE);
                            viewHolder.headerContestLayout.setVisibility(View.GONE);
                            viewHolder.headerPinLayout.setVisibility(View.GONE);
                            viewHolder.headerUserLayout.setVisibility(View.GONE);
                            viewHolder.headerGenericMessage.setVisibility(View.VISIBLE);
                            viewHolder.sectionBodyLayout.setVisibility(View.GONE);
                            break;
                        // Unknown section types hide every header but keep the body visible, the
                        // same as a row that starts no section.
                        default:
                            viewHolder.headerCatchLayout.setVisibility(View.GONE);
                            viewHolder.headerContestLayout.setVisibility(View.GONE);
                            viewHolder.headerPinLayout.setVisibility(View.GONE);
                            viewHolder.headerUserLayout.setVisibility(View.GONE);
                            viewHolder.headerGenericMessage.setVisibility(View.GONE);
                            viewHolder.sectionBodyLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                }else {
                    viewHolder.headerCatchLayout.setVisibility(View.GONE);
                    viewHolder.headerContestLayout.setVisibility(View.GONE);
                    viewHolder.headerPinLayout.setVisibility(View.GONE);
                    viewHolder.headerUserLayout.setVisibility(View.GONE);
                    viewHolder.headerGenericMessage.setVisibility(View.GONE);
                    viewHolder.sectionBodyLayout.setVisibility(View.VISIBLE);
                }

                // Type 999 rows show the message text, its picture or the anonymous image, a
                // find-out-more button and a tap on the picture. They skip the user name, time and
                // paging-independent user bindings below.
                if (notificationsDataArray.get(position).getNotificationType() == 999){ // this is a fishhunter message
                    viewHolder.genericMessageTextView.setText(notificationsData.getGenericMessageData().getGenericMessageContent());
                    viewHolder.genericMessageFindOutMoreButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                        @Override
                        public boolean onSuccessfulClick() {
                            didPressGenericMessageFindOutMoreButton(notificationsData.getGenericMessageData());
                            return false;
                        }
                    });
                    // Cleared before loading so a recycled row never shows an earlier message's
                    // picture while the new one arrives.
                    viewHolder.genericMessageImageView.setImageBitmap(null);
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(notificationsData.getGenericMessageData().getGenericMessageImageName())){
                        String pictureName = CommonFunctions.getThumbImageName(notificationsData.getGenericMessageData().getGenericMessageImageName());

                        // Load Image
                        mImageFetcher.loadImage(directoryUrl + pictureName, viewHolder.genericMessageImageView);
                    }
                    else if (AppInstanceData.anonymousFishhunterImage != null)
                        viewHolder.genericMessageImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                    // if generic message url is a picture, push to picture activity
                    viewHolder.genericMessageImageView.setOnClickListener(new View.OnClickListener() {
                        // The tap passes fixed notes, user index 0 and the generic-message flag,
                        // which gives IMAGE_MODE 5. A message without a picture name makes
                        // didPressImage return without doing anything.
                        @Override
                        public void onClick(View v) {
                            didPressImage(notificationsData.getGenericMessageData().getGenericMessageImageName(),"MESSAGE FROM FISHHUNTER", 0,
                                    false, false, "", true);
                        }
                    });
                }
                else if (notificationsDataArray.get(position).getNotificationType() != 100) {
                    // Type 100 rows skip this whole block, so their user name, message, time and
                    // profile picture keep whatever the view held before.
                    viewHolder.userNameTextView.setText(notificationsData.getUserInfo().getUserScreenName().toUpperCase(Locale.getDefault()));

                    // Profile Image functions
                    viewHolder.userProfileImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            didPressImage(notificationsData.getUserInfo().getUserProfileImage(), notificationsData.getUserInfo().getUserScreenName(),
                                    notificationsData.getUserInfo().getUseridx(), false, true, notificationsData.getUserInfo().getUserScreenName(),
                                    false);
                        }
                    });

                    // Three touch handlers are built for the view-detail button, for the user, the
                    // catch and the pin. The switch below attaches the one that matches the
                    // notification type, and the user handler stays attached for unknown types.
                    TintImageViewOnTouchListener viewDetailUserListener = new TintImageViewOnTouchListener() {
                        @Override
                        public boolean onSuccessfulClick() {
                            didPressViewDetailUser(notificationsData.getUserInfo());
                            return false;
                        }
                    };

                    TintImageViewOnTouchListener viewDetailCatchListener = new TintImageViewOnTouchListener() {
                        @Override
                        public boolean onSuccessfulClick() {
                            didPressViewDetailCatch(notificationsData.getCatchData());
                            return false;
                        }
                    };

                    TintImageViewOnTouchListener viewDetailPinListener = new TintImageViewOnTouchListener() {
                        @Override
                        public boolean onSuccessfulClick() {
                            didPressViewDetailPin(notificationsData.getPinInfoModel());
                            return false;
                        }
                    };

                    viewHolder.viewDetailButtonImageView.setOnTouchListener(viewDetailUserListener);

                    final ImageDownloaderRubin.ImageObjectsHolder imageholder = new ImageDownloaderRubin.ImageObjectsHolder();
                    // Starts as the row user's screen name. Catch and pin cases in interaction
                    // mode turn it into a possessive label, and the default case empties it.
                    String screenName = notificationsData.getUserInfo().getUserScreenName();
                    String notifString;
                    // Types 1 and 2 are follow and unfollow, 11 to 14 act on a catch, and 21 to 24
                    // act on a pin. In each group the second value (12 or 22) also shows a star
                    // rating.
                    switch (notificationsData.getNotificationType()) {
                        case 1: //following
                            viewHolder.rateStarsLinearLayout.setVisibility(View.INVISIBLE);
                            notifString = (mode==INTERACTION_MODE?activity.getString(R.string.you_followed) + " " + screenName:activity.getString(R.string.followed_you));
                            viewHolder.viewDetailButtonImageView.setOnTouchListener(viewDetailUserListener);
                            break;
                        case 2:
                            viewHolder.rateStarsLinearLayout.setVisibility(View.INVISIBLE);
                            notifString = (mode==INTERACTION_MODE?activity.getString(R.string.you_unfollowed) + " " + screenName:activity.getString(R.string.unfollowed_you));
                            viewHolder.viewDetailButtonImageView.setOnTouchListener(viewDetailUserListener);
                            break;
                        case 11:
                            viewHolder.rateStarsLinearLayout.setVisibility(View.INVISIBLE);
                            if(mode == INTERACTION_MODE) {
                                notifString = activity.getString(R.string.you_liked_this_catch);
                                // The helper decides on which side of the name the possessive
                                // string goes: either "<s_catch> name" or "name<s_catch>", which
                                // covers languages where the possessive comes first.
                                if (NewCommonFunctions.checkIfMustReverseGrammer())
                                    screenName = activity.getString(R.string.s_catch) + " " + screenName;
                                else
                                    screenName = screenName + activity.getString(R.string.s_catch);
                            } else
                                notifString = activity.getString(R.string.liked_your_catch);
                            viewHolder.viewDetailButtonImageView.setOnTouchListener(viewDetailCatchListener);
                            break;
                        case 12:
                            viewHolder.rateStarsLinearLayout.setVisibility(View.VISIBLE);

                            // Fills the first rating stars. For example, a rating of 3 fills stars
                            // 1 to 3, and the loop after it sets stars 4 and 5 to the inactive
                            // image.
                            int rating = notificationsData.getUserRate();
                            for (int i = 0; i < rating; i++) {
                                switch (i) {
                                    case 0:
                                        viewHolder.rateStarImageView1.setImageResource(R.drawable.map_layer_star_filled_48x45);
                                        break;
                                    case 1:
                                        viewHolder.rateStarImageView2.setImageResource(R.drawable.map_layer_star_filled_48x45);
                                        break;
                                    case 2:
                                        viewHolder.rateStarImageView3.setImageResource(R.drawable.map_layer_star_filled_48x45);
                                        break;
                                    case 3:
                                        viewHolder.rateStarImageView4.setImageResource(R.drawable.map_layer_star_filled_48x45);
                                        break;
                                    case 4:
                                        viewHolder.rateStarImageView5.setImageResource(R.drawable.map_layer_star_filled_48x45);
                                        break;
                                }
                            }
                            // Resets the stars above the rating to inactive. The reset is needed
                            // because a recycled row may still show filled stars from a higher
                            // rating.
                            for (int i = rating; i < 5; i++) {
                                switch (i) {
                                    case 1:
                                        viewHolder.rateStarImageView2.setImageResource(R.drawable.map_layer_star_inactive_48x45);
                                        break;
                                    case 2:
                                        viewHolder.rateStarImageView3.setImageResource(R.drawable.map_layer_star_inactive_48x45);
                                        break;
                                    case 3:
                                        viewHolder.rateStarImageView4.setImageResource(R.drawable.map_layer_star_inactive_48x45);
                                        break;
                                    case 4:
                                        viewHolder.rateStarImageView5.setImageResource(R.drawable.map_layer_star_inactive_48x45);
                                        break;
                                }
                            }
                            if(mode == INTERACTION_MODE) {
                                notifString = activity.getString(R.string.you_rated_this_catch);
                                if (NewCommonFunctions.checkIfMustReverseGrammer())
                                    screenName = activity.getString(R.string.s_catch) + " " + screenName;
                                else
                                    screenName = screenName + activity.getString(R.string.s_catch);
                            } else
                                notifString = activity.getString(R.string.rated_your_catch);
                            viewHolder.viewDetailButtonImageView.setOnTouchListener(viewDetailCatchListener);
                            break;
                        case 13:
                            viewHolder.rateStarsLinearLayout.setVisibility(View.INVISIBLE);
                            if(mode == INTERACTION_MODE) {
                                notifString = activity.getString(R.string.you_shared_this_catch);
                                if (NewCommonFunctions.checkIfMustReverseGrammer())
                                    screenName = activity.getString(R.string.s_catch) + " " + screenName;
                                else
                                    screenName = screenName + activity.getString(R.string.s_catch);
                            } else
                                notifString = activity.getString(R.string.shared_your_catch);
                            viewHolder.viewDetailButtonImageView.setOnTouchListener(viewDetailCatchListener);
                            break;
                        case 14:
                            viewHolder.rateStarsLinearLayout.setVisibility(View.INVISIBLE);
                            if(mode == INTERACTION_MODE) {
                                notifString = activity.getString(R.string.you_commented_on_this_catch);
                                if (NewCommonFunctions.checkIfMustReverseGrammer())
                                    screenName = activity.getString(R.string.s_catch) + " " + screenName;
                                else
                                    screenName = screenName + activity.getString(R.string.s_catch);
                            } else
                                notifString = activity.getString(R.string.commented_on_your_catch);
                            viewHolder.viewDetailButtonImageView.setOnTouchListener(viewDetailCatchListener);
                            break;
                        case 21:
                            viewHolder.rateStarsLinearLayout.setVisibility(View.INVISIBLE);
                            if(mode == INTERACTION_MODE) {
                                notifString = activity.getString(R.string.you_liked_this_pin);
                                if (NewCommonFunctions.checkIfMustReverseGrammer())
                                    screenName = activity.getString(R.string.s_pin) + " " + screenName;
                                else
                                    screenName = screenName + activity.getString(R.string.s_pin);
                            } else
                                notifString = activity.getString(R.string.liked_your_pin);
                            viewHolder.viewDetailButtonImageView.setOnTouchListener(viewDetailPinListener);
                            break;
                        case 22:
                            viewHolder.rateStarsLinearLayout.setVisibility(View.VISIBLE);

                            rating = notificationsData.getUserRate();
                            // Same star drawing as the catch rating case, applied to a pin rating.
                            for (int i = 0; i < rating; i++) {
                                switch (i) {
                                    case 0:
                                        viewHolder.rateStarImageView1.setImageResource(R.drawable.map_layer_star_filled_48x45);
                                        break;
                                    case 1:
                                        viewHolder.rateStarImageView2.setImageResource(R.drawable.map_layer_star_filled_48x45);
                                        break;
                                    case 2:
                                        viewHolder.rateStarImageView3.setImageResource(R.drawable.map_layer_star_filled_48x45);
                                        break;
                                    case 3:
                                        viewHolder.rateStarImageView4.setImageResource(R.drawable.map_layer_star_filled_48x45);
                                        break;
                                    case 4:
                                        viewHolder.rateStarImageView5.setImageResource(R.drawable.map_layer_star_filled_48x45);
                                        break;
                                }
                            }
                            for (int i = rating; i < 5; i++) {
                                switch (i) {
                                    case 1:
                                        viewHolder.rateStarImageView2.setImageResource(R.drawable.map_layer_star_inactive_48x45);
                                        break;
                                    case 2:
                                        viewHolder.rateStarImageView3.setImageResource(R.drawable.map_layer_star_inactive_48x45);
                                        break;
                                    case 3:
                                        viewHolder.rateStarImageView4.setImageResource(R.drawable.map_layer_star_inactive_48x45);
                                        break;
                                    case 4:
                                        viewHolder.rateStarImageView5.setImageResource(R.drawable.map_layer_star_inactive_48x45);
                                        break;
                                }
                            }
                            if(mode == INTERACTION_MODE) {
                                notifString = activity.getString(R.string.you_rated_this_pin);
                                if (NewCommonFunctions.checkIfMustReverseGrammer())
                                    screenName = activity.getString(R.string.s_pin) + " " + screenName;
                                else
                                    screenName = screenName + activity.getString(R.string.s_pin);
                            } else
                                notifString = activity.getString(R.string.rated_your_pin);
                            viewHolder.viewDetailButtonImageView.setOnTouchListener(viewDetailPinListener);
                            break;
                        case 23:
                            viewHolder.rateStarsLinearLayout.setVisibility(View.INVISIBLE);
                            if(mode == INTERACTION_MODE) {
                                notifString = activity.getString(R.string.you_shared_this_pin);
                                if (NewCommonFunctions.checkIfMustReverseGrammer())
                                    screenName = activity.getString(R.string.s_pin) + " " + screenName;
                                else
                                    screenName = screenName + activity.getString(R.string.s_pin);
                            } else
                                notifString = activity.getString(R.string.shared_your_pin);
                            viewHolder.viewDetailButtonImageView.setOnTouchListener(viewDetailPinListener);
                            break;
                        case 24:
                            viewHolder.rateStarsLinearLayout.setVisibility(View.INVISIBLE);
                            if(mode == INTERACTION_MODE) {
                                notifString = activity.getString(R.string.you_commented_on_this_pin);
                                if (NewCommonFunctions.checkIfMustReverseGrammer())
                                    screenName = activity.getString(R.string.s_pin) + " " + screenName;
                                else
                                    screenName = screenName + activity.getString(R.string.s_pin);
                            } else
                                notifString = activity.getString(R.string.commented_on_your_pin);
                            viewHolder.viewDetailButtonImageView.setOnTouchListener(viewDetailPinListener);
                            break;
                        // An unknown type logs an error and clears both texts, so the row shows no
                        // name or message instead of stale ones.
                        default:
                            Log.e(TAG, "terrible error, unknown notificaiton type");
                            notifString = "";
                            screenName = "";
                            break;
                    }

                    // Tapping the name area opens the profile of the row's user, not of the name
                    // shown, which in interaction mode may carry a catch or pin suffix.
                    viewHolder.userNameLinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            didPressUserName(notificationsData.getUserInfo());
                        }
                    });
                    // set defaults
                    viewHolder.userNameTextView.setText(screenName.toUpperCase(Locale.getDefault()));
                    // Both texts are upper-cased in the default locale after the switch, so the
                    // possessive suffix is upper-cased too.
                    viewHolder.notificationMessageTextView.setText(notifString.toUpperCase(Locale.getDefault()));

                    // time since message was placed
                    String timeAgoString = "";
                    // Seconds elapsed since the notification, using the timestamp as Unix seconds.
                    // Working in doubles keeps the rounding steps below from truncating.
                    double dtsec = NewCommonFunctions.getUnixTimestampInSeconds() - ((double) notificationsData.getTimeStamp());
                    viewHolder.notifiedTimeTextView.setVisibility(View.VISIBLE);
                    viewHolder.notificationMessageTextView.setTextColor(activity.getResources().getColor(R.color.white));
                    // A timestamp of 0 or less turns the message red and hides the time. The
                    // colour is reset to white first, because a recycled row may still be red.
                    if (notificationsData.getTimeStamp() <= 0) {
                        viewHolder.notificationMessageTextView.setTextColor(activity.getResources().getColor(R.color.red));
                        viewHolder.notifiedTimeTextView.setVisibility(View.INVISIBLE);
                    } else {
                        // Picks the largest unit that fits and rounds to the nearest whole unit.
                        // For example, 90 s gives "2 min ago", 5400 s (1.5 h) gives "2 hrs ago",
                        // and 200000 s (about 2.3 days) gives "2 days ago".
                        if (dtsec < 60) {  // seconds
                            timeAgoString = Math.round(dtsec) + " " + activity.getString(R.string.sec_ago);
                        } else {
                            if (dtsec < 60 * 60) {  // minutes
                                timeAgoString = Math.round((dtsec / 60)) + " " + activity.getString(R.string.min_ago);
                            } else {
                                if (dtsec < 60 * 60 * 24) {  // hours
                                    timeAgoString = Math.round(dtsec / 60 / 60) + " " + activity.getString(R.string.hrs_ago);
                                } else {
                                    timeAgoString = Math.round(dtsec / 60 / 60 / 24) + " " + activity.getString(R.string.days_ago);
                                }
                            }
                        }
                    }
                    viewHolder.notifiedTimeTextView.setText(timeAgoString);

                    // Profile Image
                    viewHolder.userProfileImageView.setImageBitmap(null);
                    // The profile thumbnail comes from the row's own user. An empty name falls
                    // back to the shared anonymous bitmap, and the earlier clear leaves the view
                    // blank if that bitmap is not loaded.
                    String pictureName="";
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(notificationsDataArray.get(position).getUserInfo().getUserProfileImage())) {
                        pictureName = CommonFunctions.getThumbImageName(notificationsDataArray.get(position).getUserInfo().getUserProfileImage());

                        // Load Image
                        mImageFetcher.loadImage(directoryUrl + pictureName, viewHolder.userProfileImageView);
                    } else {
                        if (AppInstanceData.anonymousFishhunterImage != null)
                            viewHolder.userProfileImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                    }
                    imageholder.progressBar = null;
                }

                // The cursor is picked by the adapter's mode. The button appears only on the last
                // row and only when the next page is above 1, so a cursor of 0 or 1 never shows
                // it.
                int indexToCheckForPage = mode == INTERACTION_MODE ? nextPageForInteractions : nextPageForNotifications;
                if (position == notificationsDataArray.size() - 1 && indexToCheckForPage > 1) {
                    viewHolder.moreResultsRelativeLayout.setVisibility(View.VISIBLE);
                    viewHolder.moreResultsImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                        @Override
                        public boolean onSuccessfulClick() {
                            // The cursor is read when the button is pressed, not when the row is
                            // bound, so it uses the latest NEXT_PAGE stored by a finish broadcast.
                            if (mode == INTERACTION_MODE)
                                didPressMoreResultButton(nextPageForInteractions);
                            else
                                didPressMoreResultButton(nextPageForNotifications);
                            return false;
                        }
                    });
                    // Returns as soon as the button is set up. The path without the button returns
                    // the same view at the end.
                    return returnView;
                } else {
                    // hide more results button
                    viewHolder.moreResultsRelativeLayout.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                // The row keeps whatever was bound before the failure, and the list goes on
                // drawing the remaining rows.
                ex.printStackTrace();
                return returnView;
            }
            return returnView;
        }

        /**
         * Plain holder of the views one row needs, filled once when the row is inflated and stored
         * in its tag. Image fields that getView fills with SonarRecyclingImageView objects are
         * typed as ImageView.
         */
        public class NotificationImageViewHolder {
            public LinearLayout userProfileImageViewLinearLayout;
            public ImageView userProfileImageView;
            public ProgressBar userProfileImageProgressBar;
            public TextView userNameTextView;
            public LinearLayout userNameLinearLayout;
            public TextView notificationMessageTextView;
            public LinearLayout rateStarsLinearLayout;
            /**
             * The five rating stars, written by index in getView. Star 1 corresponds to loop index
             * 0.
             */
            public ImageView rateStarImageView1;
            public ImageView rateStarImageView2;
            public ImageView rateStarImageView3;
            public ImageView rateStarImageView4;
            public ImageView rateStarImageView5;
            public TextView notifiedTimeTextView;
            /**
             * Section headers. getView sets the visibility of all five in every section branch, so
             * exactly one header, or none, is visible per row.
             */
            public View headerCatchLayout;
            public View headerContestLayout;
            public View headerPinLayout;
            public View headerUserLayout;
            public ImageView viewDetailButtonImageView;

            public LinearLayout sectionBodyLayout;

            /**
             * Views of the user header shown for section type 1. The profile image view is created
             * in code and added to its LinearLayout.
             */
            public LinearLayout userLayoutProfileImageViewLinearLayout;
            public ImageView userLayoutProfileImageView;
            public TextView userLayoutScreenNameTextView;
            public TextView userLayoutPinInfoTextView;
            public TextView userLayoutCatchInfoTextView;
            public TextView userLayoutHomeCityTextView;
            public ProgressBar userLayoutImageProgressBar;
            public LinearLayout userLayoutCatchInfoLinearLayout;
            public LinearLayout userLayoutPinInfoLinearLayout;

            /**
             * For each of four pin slots: a RelativeLayout that tablets hide and show, a
             * LinearLayout that holds the view created in code, and the image view itself.
             */
            public RelativeLayout pinImageView1RelativeLayout;
            public LinearLayout pinImageView1LinearLayout;
            public ImageView pinImageView1;
            public RelativeLayout pinImageView2RelativeLayout;
            public LinearLayout pinImageView2LinearLayout;
            public ImageView pinImageView2;
            public RelativeLayout pinImageView3RelativeLayout;
            public LinearLayout pinImageView3LinearLayout;
            public ImageView pinImageView3;
            public RelativeLayout pinImageView4RelativeLayout;
            public LinearLayout pinImageView4LinearLayout;
            public ImageView pinImageView4;
            public TextView pinTypeTextView;
            public ImageView pinTypeImageView;
            public ImageView pinAnonymousImageView;
            /**
             * Phone-only swipe gallery for pin pictures. Its listener stores the page index on the
             * PinInfoModel.
             */
            public ThumbGalleryLayout pinThumbGalleryLayout;
            public LinearLayout pinInfoLayout;

            /**
             * The catch picture slots, built the same way as the pin slots.
             */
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
            public ImageView catchAnonymousImageView;
            public ThumbGalleryLayout catchesThumbGalleryLayout;

            public LinearLayout catchesInfoLayout;
            public TextView catchNameTextView;
            public TextView catchWeightTextView;
            public TextView catchBaitTextView;

            public TextView genericMessageTextView;
            public ImageView genericMessageImageView;
            public ImageView genericMessageFindOutMoreButtonImageView;

            public TextView contestDetailTextView;
            public ImageView findOutMoreButtonImageView;
            public TextView contestantRemovedEntryTextView;
            public LinearLayout contestantValidEntryLinearLayout;
            public ProgressBar contestImageViewProgressBar;
            public ImageView contestImageView;

            public RelativeLayout moreResultsRelativeLayout;
            public ImageView moreResultsImageView;
            public View headerGenericMessage;

            /**
             * Found only in the tablet layout. On phones they stay null and are touched only
             * inside isDeviceTablet branches.
             */
            public HorizontalScrollView catchHorizontalScrollView;
            public LinearLayout catchNoteLinearLayout;
            public TextView catchNoteTextView;
            public HorizontalScrollView pinHorizontalScrollView;
            public LinearLayout pinNoteLinearLayout;
            public TextView pinNoteTextView;
        }
    }

    /**
     * Opens the message's info link in the web screen when there is one and a connection, or shows
     * a no-more-information alert when the link is empty. The web screen is started without a
     * result, so the flag is set by hand after startActivity so that coming back does not reload
     * page 1.
     */
    public void didPressGenericMessageFindOutMoreButton(GenericMessageData genericMessageData){
        if (CommonFunctions.checkForNonEmptyAndNonNullString(genericMessageData.getGenericMessageInfoLink())){
            if(checkForValidConnection(true)){
                Intent blogIntent = new Intent(this, WebActivity.class);
                blogIntent.putExtra("TITLE", getResources().getString(R.string.fishhunter_message));
                blogIntent.putExtra("CONTENT_URL",genericMessageData.getGenericMessageInfoLink());
                blogIntent.putExtra("SCREEN_NAME", "FISHHUNTER MESSAGE SCREEN");
                startActivity(blogIntent);
                // Set only after the screen is started. With no connection the flag stays false,
                // and the next resume reloads as usual.
                isActivtiyResumingFromOnActivityResult = true;
            }
        } else {
            dismissAllFragments();
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.notificationsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.there_is_no_more_information_for_this_notification), this, TAG);
        }
    }
}
