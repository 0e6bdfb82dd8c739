/*
 * Shows the signed-in user's ten notification switches, loads their values from a server on every
 * resume, and sends them back when the update image is tapped. Both server calls run in intent
 * services and report back as broadcasts. performBroadcastAction dispatches those broadcasts by
 * action string to refresh the switches, hide the progress bar, clear the in-flight flags and show
 * floating alerts. The in-flight flags and the loaded data live in static AppInstanceData fields,
 * so a fetch started here stays marked in progress, even for a new instance of this screen, until
 * a result or error broadcast for it arrives. Each switch is wrapped in a ToggleManager that holds
 * a 0/1 state and swaps the on/off drawable, while one field apiece tracks the open alert, login
 * and not-logged-in popups.
 */
package com.velnevel.fishhunter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.NotificationsSettingData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoginFloatingFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

public class NotificationSettingsActivity extends BroadcastFragmentActivity {
    /**
     * Doubles as the log tag and as the CALLING_ENTITY id passed to alert and login fragments.
     * performBroadcastAction matches results against TAG and TAG+"_LOGIN_FLOATING_FRAGMENT", so
     * renaming it changes which result broadcasts this screen handles.
     */
    private String TAG = "NotificationsActivity";

    //Progress bar.
    private ProgressBar busyIndicatorProgressBar;

    //Pop up fragments
    private AlertFloatingFragment notLoggedInAlertFloatingFragment;
    /**
     * Holds the login popup opened after a YES answer to the not-logged-in prompt; it is set back
     * to null when dismissed, so a later dismiss does nothing.
     */
    private LoginFloatingFragment loginFloatingFragment;
    /**
     * Shared by every OK-style alert (no connection, errors, session warning, success, new
     * notification); the old alert is removed before the new reference is stored.
     */
    private AlertFloatingFragment alertFloatingFragment;

    //Update button reference
    private ImageView updateButtonImageView;

    //Switch button references
    private ImageButton followsMeImageButton;
    /**
     * Found by id in createControlReferences; each button is handed to a ToggleManager, which
     * installs its own touch listener on it.
     */
    private ImageButton unFollowsMeImageButton;
    private ImageButton likesMyCatchImageButton;
    private ImageButton ratesMyCatchImageButton;
    private ImageButton sharesMyCatchImageButton;
    private ImageButton commentsOnMyCatchImageButton;
    private ImageButton likesMyPinImageButton;
    private ImageButton ratesMyPinImageButton;
    private ImageButton sharesMyPinImageButton;
    private ImageButton commentsOnMyPinImageButton;

    //Toggle managers
    private ToggleManager followsMeToggleManager;
    /**
     * One manager per button, created in createControlReferences; each holds that switch's 0/1
     * state, which updateUI writes and didPressUpdateButton reads.
     */
    private ToggleManager unFollowsMeToggleManager;
    private ToggleManager likesMyCatchToggleManager;
    private ToggleManager ratesMyCatchToggleManager;
    private ToggleManager sharesMyCatchToggleManager;
    private ToggleManager commentsOnMyCatchToggleManager;
    private ToggleManager likesMyPinToggleManager;
    private ToggleManager ratesMyPinToggleManager;
    private ToggleManager sharesMyPinToggleManager;
    private ToggleManager commentsOnMyPinToggleManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificaiton_settings);

        // Must run after setContentView, because every reference comes from findViewById on the
        // inflated layout, and onResume relies on these fields for the first fetch.
        createControlReferences();
    }

    @Override
    public void onPause(){
        super.onPause();

        // Saves the shared app data before the screen leaves the foreground; onResume sets the
        // flag back to true.
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;
    }

    @Override
    public void onStart(){
        super.onStart();
        //NOTE: ONLY USED FOR THE TRACKER
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Notifications Settings Screen");
    }

    @Override
    public void onResume(){
        // Runs before anything reads AppInstanceData.myAppData, which getMyNotificationSettingData
        // does below.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        super.onResume();

        // Refetches on every resume, so once the result arrives, updateUI overwrites any switch
        // changes that were not yet sent.
        getMyNotificationSettingData();
    }

    /**
     * Starts the fetch of the user's settings unless one is already in flight. If the user is not
     * logged in, it shows the not-logged-in prompt and returns; with no connection,
     * checkForValidConnection shows an alert and nothing is sent. The result comes back as
     * DID_FINISH_GETTING_MY_NOTIFICATION_SETTINGS or as an error broadcast naming
     * GetMyNotificationsSettingsIntentService.
     */
    public void getMyNotificationSettingData(){
        if(!AppInstanceData.isGettingNotificationSettings){
            //Dismiss any popup fragments
            dismissAllFragments();

            if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
                // The answer to this prompt comes back as an ALERT_FRAGMENT_RESULT broadcast with
                // CALLING_ENTITY DISPLAY_LOGIN_FRAGMENT.
                notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsSettingsMainRelativeLayout, 50, getString(R.string.not_logged_in_message_general), this);

                return;
            }

            if(checkForValidConnection(true)){

                Intent getMyNotificationsSettingsIntent = new Intent(this, GetDataFromServerServices.GetMyNotificationsSettingsIntentService.class);
                startService(getMyNotificationsSettingsIntent);

                //Show the progress bar and mark the request as in progress
                busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                // The flag is cleared in performBroadcastAction by the finish broadcast and by
                // error or session broadcasts from the get service, so a resume in the meantime
                // sends no duplicate request.
                AppInstanceData.isGettingNotificationSettings = true;
            }
        }
    }

    /**
     * The toggle managers must be built after their buttons are found, because each constructor
     * installs a touch listener on its button.
     */
    private void createControlReferences(){
        busyIndicatorProgressBar = (ProgressBar) findViewById(R.id.busyIndicatorProgressBar);

        //For image buttons
        followsMeImageButton = (ImageButton) findViewById(R.id.followsMeImageButton);
        unFollowsMeImageButton = (ImageButton) findViewById(R.id.unfollowsMeImageButton);
        likesMyCatchImageButton = (ImageButton) findViewById(R.id.likesMyCatchImageButton);
        ratesMyCatchImageButton = (ImageButton) findViewById(R.id.ratesMyCatchImageButton);
        sharesMyCatchImageButton = (ImageButton) findViewById(R.id.sharesMyCatchImageButton);
        commentsOnMyCatchImageButton = (ImageButton) findViewById(R.id.commentsOnMyCatchImageButton);
        likesMyPinImageButton = (ImageButton) findViewById(R.id.likesMyPinImageButton);
        ratesMyPinImageButton = (ImageButton) findViewById(R.id.ratesMyPinImageButton);
        sharesMyPinImageButton = (ImageButton) findViewById(R.id.sharesMyPinImageButton);
        commentsOnMyPinImageButton = (ImageButton) findViewById(R.id.commentsOnMyPinImageButton);

        //Now set up the toggle managers for these image buttons
        followsMeToggleManager = new ToggleManager(this, followsMeImageButton);
        unFollowsMeToggleManager = new ToggleManager(this, unFollowsMeImageButton);
        likesMyCatchToggleManager = new ToggleManager(this, likesMyCatchImageButton);
        ratesMyCatchToggleManager = new ToggleManager(this, ratesMyCatchImageButton);
        sharesMyCatchToggleManager = new ToggleManager(this, sharesMyCatchImageButton);
        commentsOnMyCatchToggleManager = new ToggleManager(this, commentsOnMyCatchImageButton);
        likesMyPinToggleManager = new ToggleManager(this, likesMyPinImageButton);
        ratesMyPinToggleManager = new ToggleManager(this, ratesMyPinImageButton);
        sharesMyPinToggleManager = new ToggleManager(this, sharesMyPinImageButton);
        commentsOnMyPinToggleManager = new ToggleManager(this, commentsOnMyPinImageButton);

        //Update
        updateButtonImageView = (ImageView) findViewById(R.id.updateButtonImageView);
        updateButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick(){
                didPressUpdateButton();
                return false;
            }
        });
    }

    /**
     * Sends all ten switch states to the server in one request, guarded by the shared
     * isSettingNotificationSettings flag, so presses do nothing while that flag is set. Login and
     * connectivity are checked first, with the same prompts as the fetch path.
     */
    protected void didPressUpdateButton(){
        if(!AppInstanceData.isSettingNotificationSettings){
            if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
                notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationsSettingsMainRelativeLayout, 50, getString(R.string.not_logged_in_message_general), this);

                return;
            }

            if(checkForValidConnection(true)){

                //Get the service intent and send off the respective data.
                Intent notificationsSettingsUpdateIntent = new Intent(this, GetDataFromServerServices.UpdateMyNotificationSettingsIntentService.class);
                Log.d(TAG, "state=" + followsMeToggleManager.isOnState());
                // Each value is the ToggleManager state turned into a string, so the service
                // receives "1" for on and "0" for off; for example, String.valueOf(1) gives "1".
                notificationsSettingsUpdateIntent.putExtra("followsMe", String.valueOf(followsMeToggleManager.isOnState()));
                notificationsSettingsUpdateIntent.putExtra("unfollowsMe", String.valueOf(unFollowsMeToggleManager.isOnState()));
                notificationsSettingsUpdateIntent.putExtra("likesMyCatch", String.valueOf(likesMyCatchToggleManager.isOnState()));
                notificationsSettingsUpdateIntent.putExtra("ratesMyCatch", String.valueOf(ratesMyCatchToggleManager.isOnState()));
                notificationsSettingsUpdateIntent.putExtra("sharesMyCatch", String.valueOf(sharesMyCatchToggleManager.isOnState()));
                notificationsSettingsUpdateIntent.putExtra("commentsOnMyCatch", String.valueOf(commentsOnMyCatchToggleManager.isOnState()));
                notificationsSettingsUpdateIntent.putExtra("likesMyPin", String.valueOf(likesMyPinToggleManager.isOnState()));
                notificationsSettingsUpdateIntent.putExtra("sharesMyPin", String.valueOf(sharesMyPinToggleManager.isOnState()));
                notificationsSettingsUpdateIntent.putExtra("ratesMyPin", String.valueOf(ratesMyPinToggleManager.isOnState()));
                notificationsSettingsUpdateIntent.putExtra("commentsOnMyPin", String.valueOf(commentsOnMyPinToggleManager.isOnState()));
                startService(notificationsSettingsUpdateIntent);

                //Set the global variable as now setting data
                AppInstanceData.isSettingNotificationSettings = true;
                //Show the progress bar
                busyIndicatorProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Dismisses every popup and shows a confirmation alert built from the "updated" string
     * resources, tagged with TAG so its OK result closes it.
     */
    public void notifyUserForUpdate(String message){
        dismissAllFragments();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsSettingsMainRelativeLayout, 50, getString(R.string.updated), getString(R.string.your_notification_settings_have_been_updated), this, TAG);
    }

    /**
     * Copies each state into its switch via setSwitch, so any value other than 0 or 1 leaves that
     * switch unchanged and logs an error. A null argument only logs, and performBroadcastAction
     * already skips the call when the shared data is null.
     */
    public void updateUI(NotificationsSettingData notificationsSettingData){
        //Set the switches based on the data here.
        if(notificationsSettingData == null){
            Log.e(TAG, "update error happened");
        } else {
            followsMeToggleManager.setSwitch(notificationsSettingData.getFollowsMeState());
            unFollowsMeToggleManager.setSwitch(notificationsSettingData.getUnFollowsMeState());
            likesMyCatchToggleManager.setSwitch(notificationsSettingData.getLikesMyCatchState());
            ratesMyCatchToggleManager.setSwitch(notificationsSettingData.getRatesMyCatchState());
            sharesMyCatchToggleManager.setSwitch(notificationsSettingData.getSharesMyCatchState());
            commentsOnMyCatchToggleManager.setSwitch(notificationsSettingData.getCommentsOnMyCatchState());
            likesMyPinToggleManager.setSwitch(notificationsSettingData.getLikesMyPinState());
            ratesMyPinToggleManager.setSwitch(notificationsSettingData.getRatesMyPinState());
            sharesMyPinToggleManager.setSwitch(notificationsSettingData.getSharesMyPinState());
            commentsOnMyPinToggleManager.setSwitch(notificationsSettingData.getCommentsOnMyPinState());
        }
    }

    /**
     * Pairs one ImageButton with a 0/1 state and keeps the button's drawable in step with it. The
     * state starts at 0, but the drawable stays as the layout set it until setSwitch first runs.
     */
    private class ToggleManager{
        private ImageButton imageButton;
        private Context context;
        /**
         * Holds only 0 or 1, because the constructor stores 0 and setSwitch rejects any other
         * value.
         */
        private int isOn; //On if 1, off if 0..

        public ToggleManager(Context context, ImageButton imageButton){
            super();

            this.isOn = 0;
            this.imageButton = imageButton;
            this.context = context;

            //Set the on touch listener
            imageButton.setOnTouchListener(new TintImageViewOnTouchListener(){
                @Override
                public boolean onSuccessfulClick(){
                    // The flip is posted to the button's message queue and reads isOn when it
                    // runs, so a tap after updateUI toggles the freshly loaded value.
                    imageButton.post(new Runnable(){
                        public void run(){
                            //Flip the current state
                            if(isOn == 1){
                                setSwitch(0);
                            } else {
                                setSwitch(1);
                            }
                        }
                    });

                    return false;
                }
            });
        }

        /**
         * Returns 1 or 0, the value didPressUpdateButton sends for this switch.
         */
        public int isOnState(){
            return this.isOn;
        }

        /**
         * Stores the value and swaps the drawable to on or off. Any other value, for example 2 or
         * -1, is logged and ignored, which leaves both the state and the image untouched.
         */
        public void setSwitch(int value){
            //NOTE: 1 for ON. 0 for OFF
            boolean validInput = false;
            if((value == 1) || (value == 0)){
                validInput = true;
            }

            if(validInput){
                this.isOn = value;
                if(isOn == 1){
                    imageButton.setImageDrawable(context.getResources().getDrawable(R.drawable.switch_on_118x67));
                } else {
                    imageButton.setImageDrawable(context.getResources().getDrawable(R.drawable.switch_off_114x66));
                }
            } else{
                Log.e(TAG, "invalid value");
            }
        }
    }

    /**
     * Returns the result of IOUtils.checkConnectivity, and when that is false and doDisplayAlert
     * is set, also shows the no-connection alert. Every caller here passes true.
     */
    private boolean checkForValidConnection(boolean doDisplayAlert){
        if(!IOUtils.checkConnectivity(this)){
            if(doDisplayAlert){
                displayNoConnectionAlert();
            }

            return false;
        } else {
            return true;
        }
    }

    private void displayNoConnectionAlert(){
        // Only the alert fragment is removed first, so a login or not-logged-in popup may stay
        // open when this alert appears.
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsSettingsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);
    }

    /**
     * Removes every tracked popup; each dismiss does nothing when its field is already null.
     */
    private void dismissAllFragments(){
        dismissAlertFloatingFragment();
        dismissLoginFloatingFragment();
        dismissNotLoggedInAlertFloatingFragment();
    }

    /**
     * Returns true only if a popup was removed; nulling the field stops a second call from
     * removing it again.
     */
    private boolean dismissAlertFloatingFragment(){
        if(alertFloatingFragment != null){
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
            return true;
        } else {
            return false;
        }
    }

    private boolean dismissLoginFloatingFragment(){
        if(loginFloatingFragment != null){
            loginFloatingFragment.removeFragment();
            loginFloatingFragment = null;
            return true;
        } else {
            return false;
        }
    }

    private boolean dismissNotLoggedInAlertFloatingFragment(){
        if(notLoggedInAlertFloatingFragment != null){
            notLoggedInAlertFloatingFragment.removeFragment();
            notLoggedInAlertFloatingFragment = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dispatches broadcasts from the services and the floating fragments by action string. Service
     * results hide the progress bar and, for the get service, clear isGettingNotificationSettings,
     * while popup results open or close fragments matched by CALLING_ENTITY.
     */
    @Override
    public void performBroadcastAction(Context context, Intent intent, String action){
        Log.d(TAG, "broadcastAction=" + action);
        Log.d(TAG, "intent=" + intent);

        // A session error replaces all popups with a warning, and only a failure reported by the
        // get service clears its in-flight flag. For example, ERROR_ENTITY
        // "GetMyNotificationsSettingsIntentService" lets the next resume fetch again.
        if(action.equals("Undefined SessionID") || action.equals("Invalid SessionID")){
            //Hide the progress bar
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

            dismissAllFragments();
            alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.notificationsSettingsMainRelativeLayout, TAG);

            String entityCallingUndefinedSessionID = intent.getStringExtra("ERROR_ENTITY");

            if(entityCallingUndefinedSessionID.equals("GetMyNotificationsSettingsIntentService")){
                AppInstanceData.isGettingNotificationSettings = false;
            }
        } else if(action.equals("ERROR_WITH_STRING")){
            //Hide the progress bar
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

            String errorCallingEntity = intent.getStringExtra("ERROR_ENTITY");

            // ERROR_ENTITY names the failing service; for either service, the server's own text
            // from the "error" extra is shown.
            if(errorCallingEntity.equals("GetMyNotificationsSettingsIntentService")){
                AppInstanceData.isGettingNotificationSettings = false;

                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsSettingsMainRelativeLayout, 50, getResources().getString(R.string.sorry), intent.getStringExtra("error"), this, TAG);

            } else if(errorCallingEntity.equals("UpdateMyNotificationSettingsIntentService")){
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsSettingsMainRelativeLayout, 50, getResources().getString(R.string.sorry), intent.getStringExtra("error"), this, TAG);
            }
        } else if(action.equals("ERROR_NO_STRING")){
            //Hide the progress bar
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

            String errorCallingEntity = intent.getStringExtra("ERROR_ENTITY");

            // Routed the same way as ERROR_WITH_STRING, but with no server text, so the message
            // comes from a string resource specific to fetching or to updating.
            if(errorCallingEntity.equals("GetMyNotificationsSettingsIntentService")){
                AppInstanceData.isGettingNotificationSettings = false;

                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsSettingsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_your_notifications_settings), this, TAG);

            } else if(errorCallingEntity.equals("UpdateMyNotificationSettingsIntentService")){
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsSettingsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_notifications_settings), this, TAG);
            }
        } else if(action.equals("LOGIN_FLOATING_FRAGMENT")){

            // Handles only results tagged by the login popup this screen opened. SUCCESS and a
            // dismiss both just close it; no refetch starts here.
            if(intent.getStringExtra("CALLING_ENTITY").equals(TAG+"_LOGIN_FLOATING_FRAGMENT")){
                String result = intent.getStringExtra("RESULT");

                if(result.equals("SUCCESS") || result.equals("DISMISS_LOGIN_FLOATING_FRAGMENT")){
                    Log.d(TAG, "here");
                    dismissLoginFloatingFragment();
                }
            }
        } else if (action.equals("ALERT_FRAGMENT_RESULT")){
            //Result of the not logged in prompt
            if(intent.getStringExtra("CALLING_ENTITY").equals("DISPLAY_LOGIN_FRAGMENT")){
                String result = intent.getStringExtra("RESULT");

                // YES opens the login popup tagged TAG+"_LOGIN_FLOATING_FRAGMENT", so its result
                // returns through the LOGIN_FLOATING_FRAGMENT branch above; without a connection,
                // the no-connection alert appears instead.
                if(result.equals("YES")){
                    if(checkForValidConnection(true)){
                        dismissAllFragments();
                        loginFloatingFragment = DialogUtils.LoginFragment(R.id.notificationsSettingsMainRelativeLayout, 50, this, TAG+"_LOGIN_FLOATING_FRAGMENT");
                    }
                } else if(result.equals("NO") || result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
                    dismissAllFragments();
                }
            } else if(intent.getStringExtra("CALLING_ENTITY").equals(TAG)){
                String result = intent.getStringExtra("RESULT");

                // OK or a dismiss from an alert opened with TAG as its calling entity closes only
                // the alert fragment.
                if(result.equals("OK") || result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
                    dismissAlertFloatingFragment();
                }
            }
        } else if(action.equals("DID_FINISH_GETTING_MY_NOTIFICATION_SETTINGS")){
            // The service leaves its result in the shared AppInstanceData.notificationsSettingData
            // rather than in the intent. A null value leaves the switches as they were, but the
            // spinner and the in-flight flag are still reset.
            if(AppInstanceData.notificationsSettingData != null){
                updateUI(AppInstanceData.notificationsSettingData);
            }

            //Hide the progress bar
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            AppInstanceData.isGettingNotificationSettings = false;
        } else if(action.equals("DID_FINISH_UPDATING_MY_NOTIFICATION_SETTINGS")){
            Log.d(TAG, "DID_FINISH_UPDATING_MY_NOTIFICATION_SETTINGS");
            //Hide the progress bar
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

            //Show the alert
            dismissAllFragments();
            // Confirms the update with a success alert; the switches keep the values the user
            // sent.
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsSettingsMainRelativeLayout, 50, getResources().getString(R.string.success), getResources().getString(R.string.you_have_successfully_updated_your_notifications_settings), this, TAG);
        } else if(action.equals("DID_RECEIVE_NEW_NOTIFICATION")){
            //Display the new notification
            dismissAllFragments();
            // Shows an incoming notification's text from the "message" extra, replacing whatever
            // popup was open.
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationsSettingsMainRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, TAG);
        }
    }
}
