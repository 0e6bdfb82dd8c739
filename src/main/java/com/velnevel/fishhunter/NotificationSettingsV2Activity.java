/*
 * Shows ten on/off notification preferences for the logged-in user and sends the chosen values to
 * the server. Each visit to the foreground starts a fetch service. Its completion broadcast fills
 * the shared isSwitchOn array and rebuilds the list adapter from it. The switches write back into
 * the same array, and Save turns it into ten string extras for an update service. Every service
 * result, error, alert answer and login result arrives through performBroadcastAction as an action
 * string, and the floating-fragment fields are dismissed and replaced there.
 */
package com.velnevel.fishhunter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnevel.fishhunter.customViews.FishhunterSwitchButton;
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

import java.util.ArrayList;

public class NotificationSettingsV2Activity extends BroadcastFragmentActivity {

    /**
     * Holds "NotificationSettingsV2Activity". It is passed as the calling entity to every OK
     * alert, and performBroadcastAction matches results from those alerts against it.
     */
    private final String TAG = this.getClass().getSimpleName();

    private AlertFloatingFragment alertFloatingFragment;
    private LoginFloatingFragment loginFloatingFragment;
    /**
     * Kept apart from alertFloatingFragment so the login prompt and an ordinary OK alert can each
     * be removed on their own.
     */
    private AlertFloatingFragment notLoggedInAlertFloatingFragment;

    /**
     * Set while a fetch service is running and cleared by its completion or error broadcasts. It
     * stops onResume from starting a second fetch on top of one already in flight.
     */
    private boolean isGettingNotificationSettings;


    private TextView titleTextView;
    private RelativeLayout backButtonRelativeLayout;
    private ImageView backButtonImageView;
    private RelativeLayout saveButtonRelativeLayout;
    private ImageView saveButtonImageView;

    private ListView notificationSettingsActivityContentListView;
    private ProgressBar busyIndicatorProgressBar;

    private NotificationSettingAdapter notificationSettingAdapter;
    private ArrayList<String> settingItem;
    /**
     * Switch state by row index. The order must match settingItem and the extras in
     * didPressSaveButton: 0 followsMe through 9 commentsOnMyPin. Ten slots fit the ten rows added
     * by initializeSettingsItems.
     */
    private boolean[] isSwitchOn = new boolean[10];

    /**
     * Shared with the adapter, which overwrites it for each row it binds.
     */
    private ListViewHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings_v2);

        // Views are looked up before anything uses them, and the titles exist before updateUI
        // builds an adapter from them. The settings themselves load only later, in onResume.
        decodeExtras();
        createControlReferences();
        initializeSettingsItems();

    }

    private void createControlReferences() {

        titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setText(getResources().getString(R.string.notification_settings));


        backButtonRelativeLayout = findViewById(R.id.backButtonRelativeLayout);
        backButtonRelativeLayout.setVisibility(View.VISIBLE);
        backButtonImageView = findViewById(R.id.backButtonImageView);
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();
                return false;
            }
        });

        saveButtonRelativeLayout = findViewById(R.id.saveButtonRelativeLayout);
        saveButtonRelativeLayout.setVisibility(View.VISIBLE);
        saveButtonImageView = findViewById(R.id.saveButtonImageView);
        saveButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "I pressed SAVE");
                didPressSaveButton();
            }
        });


        notificationSettingsActivityContentListView = findViewById(R.id.notificationSettingsActivityContentListView);
        busyIndicatorProgressBar = findViewById(R.id.busyIndicatorProgressBar);


    }


    private void decodeExtras() {
    }


    private void didPressBackButton() {
        onBackPressed();
    }

    /**
     * Sends all ten switch values in one update request, but only if the user is logged in, online
     * and no update is already pending. Otherwise it shows the not-logged-in prompt or the
     * no-connection alert instead.
     */
    private void didPressSaveButton() {
        for (int i = 0; i < 10; i++) {
            Log.d(TAG, "Switch " + i + " is " + isSwitchOn[i]);
        }
        // This app-wide flag is raised when the service starts. Further Save presses do nothing
        // while it stays true.
        if (!AppInstanceData.isSettingNotificationSettings) {
            if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
                notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationSettingsActivityMainRelativeLayout,
                        50, getString(R.string.not_logged_in_message_general), this);
            } else {
                if (checkForValidConnection(true)) {
                    Intent intent = new Intent(this, GetDataFromServerServices.UpdateMyNotificationSettingsIntentService.class);

                    // Each value is sent as the text "true" or "false". For example, a checked
                    // first row gives followsMe="true".
                    intent.putExtra("followsMe", String.valueOf(isSwitchOn[0]));
                    intent.putExtra("unfollowsMe", String.valueOf(isSwitchOn[1]));
                    intent.putExtra("likesMyCatch", String.valueOf(isSwitchOn[2]));
                    intent.putExtra("ratesMyCatch", String.valueOf(isSwitchOn[3]));
                    intent.putExtra("sharesMyCatch", String.valueOf(isSwitchOn[4]));
                    intent.putExtra("commentsOnMyCatch", String.valueOf(isSwitchOn[5]));
                    intent.putExtra("likesMyPin", String.valueOf(isSwitchOn[6]));
                    intent.putExtra("ratesMyPin", String.valueOf(isSwitchOn[7]));
                    intent.putExtra("sharesMyPin", String.valueOf(isSwitchOn[8]));
                    intent.putExtra("commentsOnMyPin", String.valueOf(isSwitchOn[9]));

                    startService(intent);
                    AppInstanceData.isSettingNotificationSettings = true;
                    busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Clearing first makes repeat calls leave exactly ten titles, so list positions stay in step
     * with the isSwitchOn indexes.
     */
    private void initializeSettingsItems() {
        if (settingItem == null) {
            settingItem = new ArrayList<>();
        }
        settingItem.clear();
        settingItem.add(getResources().getString(R.string.follows_me));
        settingItem.add(getResources().getString(R.string.unfollows_me));
        settingItem.add(getResources().getString(R.string.likes_my_catch));
        settingItem.add(getResources().getString(R.string.rates_my_catch));
        settingItem.add(getResources().getString(R.string.shares_my_catch));
        settingItem.add(getResources().getString(R.string.comments_on_my_catch));
        settingItem.add(getResources().getString(R.string.likes_my_pin));
        settingItem.add(getResources().getString(R.string.rates_my_pin));
        settingItem.add(getResources().getString(R.string.shares_my_pin));
        settingItem.add(getResources().getString(R.string.comments_on_my_pin));
    }

    /**
     * Copies the fetched settings into isSwitchOn and replaces the list adapter so every row
     * redraws from the new values. A null argument only logs and leaves the current list
     * unchanged.
     */
    public void updateUI(NotificationsSettingData notificationsSettingData) {
        if (notificationsSettingData == null) {
            Log.e(TAG, "update error happened");
            return;
        }


        // Any nonzero state counts as on. For example, 1 or 2 gives true, and 0 gives false.
        isSwitchOn[0] = notificationsSettingData.getFollowsMeState() != 0 ? true : false;
        isSwitchOn[1] = notificationsSettingData.getUnFollowsMeState() != 0 ? true : false;
        isSwitchOn[2] = notificationsSettingData.getLikesMyCatchState() != 0 ? true : false;
        isSwitchOn[3] = notificationsSettingData.getRatesMyCatchState() != 0 ? true : false;
        isSwitchOn[4] = notificationsSettingData.getSharesMyCatchState() != 0 ? true : false;
        isSwitchOn[5] = notificationsSettingData.getCommentsOnMyCatchState() != 0 ? true : false;
        isSwitchOn[6] = notificationsSettingData.getLikesMyPinState() != 0 ? true : false;
        isSwitchOn[7] = notificationsSettingData.getRatesMyPinState() != 0 ? true : false;
        isSwitchOn[8] = notificationsSettingData.getSharesMyPinState() != 0 ? true : false;
        isSwitchOn[9] = notificationsSettingData.getCommentsOnMyPinState() != 0 ? true : false;

        notificationSettingAdapter = new NotificationSettingAdapter(this, settingItem);
        notificationSettingsActivityContentListView.setAdapter(notificationSettingAdapter);
        notificationSettingsActivityContentListView.invalidate();
    }

    /**
     * Only redraws the rows from isSwitchOn. It does nothing before updateUI has created the first
     * adapter.
     */
    public void refreshList() {
        if (notificationSettingAdapter != null) {
            notificationSettingAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Returns the connectivity result, showing the no-connection alert on failure only when the
     * caller asks for it.
     */
    private boolean checkForValidConnection(boolean shouldDisplayAlertIfInvalid) {
        if (!IOUtils.checkConnectivity(this)) {
            if (shouldDisplayAlertIfInvalid) {
                displayNoConnectionAlert();
            }
            return false;
        } else {
            return true;
        }
    }

    private void displayNoConnectionAlert() {
        // Any alert already showing is removed first, so only one alertFloatingFragment is on
        // screen at a time.
        dismissAlertFloatingFragment();
        alertFloatingFragment =
                DialogUtils.okFloatingFragment(R.id.notificationSettingsActivityMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.you_need_a_valid_internet_connection),
                        this,
                        TAG);
    }

    /**
     * Returns whether there was an alert to remove.
     */
    private boolean dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
            return true;
        } else {
            return false;
        }
    }

    private void dismissNotLoggedInFloatingFragment() {
        if (notLoggedInAlertFloatingFragment != null) {
            notLoggedInAlertFloatingFragment.removeFragment();
            notLoggedInAlertFloatingFragment = null;
        }
    }

    private boolean dismissLoginFloatingFragment() {
        if (loginFloatingFragment != null) {
            loginFloatingFragment.removeFragment();
            loginFloatingFragment = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts the fetch service unless one is already running. Its result comes back as
     * DID_FINISH_GETTING_MY_NOTIFICATION_SETTINGS or one of the error actions.
     */
    public void getMyNotificationSettingData() {
        if (isGettingNotificationSettings)
            return;

        dismissAlertFloatingFragment();
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.notificationSettingsActivityMainRelativeLayout,
                    50, getString(R.string.not_logged_in_message_general), this);
        } else {
            if (checkForValidConnection(true)) {
                Intent intent = new Intent(this, GetDataFromServerServices.GetMyNotificationsSettingsIntentService.class);
                startService(intent);
                busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                // Set only after the service has started, so a failed login or connection check
                // leaves later calls free to retry.
                isGettingNotificationSettings = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        NewCommonFunctions.sendGoogleAnalyticsData(this, "Notifications Settings Screen");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Runs before the fetch below, which reads AppInstanceData.myAppData to decide whether the
        // user is logged in.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        super.onResume();

        // Reloads the settings on every resume, including the return from another screen.
        getMyNotificationSettingData();

    }

    @Override
    public void onPause() {
        super.onPause();
        // App instance data is saved as the screen leaves the foreground, and the foreground flag
        // is cleared after it.
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;
    }

    /**
     * Dispatches on the action string. Error actions use the ERROR_ENTITY extra to tell fetch
     * failures from update failures. Only a fetch failure clears isGettingNotificationSettings.
     */
    @Override
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
        Log.d(TAG, "broadcastAction=" + broadcastAction);
        Log.d(TAG, "intent=" + intent);

        if (broadcastAction.equals("Undefined SessionID")
                || broadcastAction.equals("Invalid SessionID")) {
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            dismissAlertFloatingFragment();
            alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.notificationSettingsActivityMainRelativeLayout,
                    TAG);

            // An invalid session during an update shows the same warning but leaves the fetch flag
            // alone.
            if (intent.getStringExtra("ERROR_ENTITY").equals("GetMyNotificationsSettingsIntentService"))
                isGettingNotificationSettings = false;
        } else if (broadcastAction.equals("ERROR_WITH_STRING")) {
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");


            // The server's own message from the "error" extra is shown. ERROR_NO_STRING below
            // shows a fixed resource text instead.
            if (errorEntity.equals("GetMyNotificationsSettingsIntentService")) {
                isGettingNotificationSettings = false;
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationSettingsActivityMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        intent.getStringExtra("error"),
                        this,
                        TAG);
            } else if (errorEntity.equals("UpdateMyNotificationSettingsIntentService")) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationSettingsActivityMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        intent.getStringExtra("error"),
                        this,
                        TAG);
            }
        } else if (broadcastAction.equals("ERROR_NO_STRING")) {
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if (errorEntity.equals("GetMyNotificationsSettingsIntentService")) {
                isGettingNotificationSettings = false;
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationSettingsActivityMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_your_notifications_settings),
                        this,
                        TAG);
            } else if (errorEntity.equals("UpdateMyNotificationSettingsIntentService")) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationSettingsActivityMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_notifications_settings),
                        this,
                        TAG);
            }


            //Login
        } else if (broadcastAction.equals("LOGIN_FLOATING_FRAGMENT")) {
            String callingActivity =
                    intent.getStringExtra("CALLING_ENTITY");

            //make sure the calling activity was this one
            if (callingActivity.equals(TAG + "_LOGIN_FLOATING_FRAGMENT")) {
                String result =
                        intent.getStringExtra("RESULT");

                if (result.equals("SUCCESS")) {
                    //We were logged in successfully
                    Log.d(TAG, "here");
                    dismissLoginFloatingFragment();

                } else if (result.equals("DISMISS_LOGIN_FLOATING_FRAGMENT")) {
                    //we pressed "Cancel"
                    Log.d(TAG, "here");
                    dismissLoginFloatingFragment();
                }

            }

        } else if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
            String callingActivity =
                    intent.getStringExtra("CALLING_ENTITY");
            //the alert fragment that we called
            if (callingActivity.equals("DISPLAY_LOGIN_FRAGMENT")) {
                String result = intent.getStringExtra("RESULT");

                if (result.equals("YES")) {
                    if (checkForValidConnection(true)) {
                        dismissNotLoggedInFloatingFragment();

                        loginFloatingFragment =
                                DialogUtils.LoginFragment(R.id.notificationSettingsActivityMainRelativeLayout,
                                        50,
                                        this,
                                        TAG + "_LOGIN_FLOATING_FRAGMENT");
                    }

                } else if (result.equals("NO")
                        || result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissNotLoggedInFloatingFragment();
                }

            } else if (callingActivity.equals(TAG)) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("OK")
                        ||
                        result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }


        } else if (broadcastAction.equals("DID_FINISH_GETTING_MY_NOTIFICATION_SETTINGS")) {
            // The fetched data is read from AppInstanceData, not from the intent. If it is still
            // null, the list keeps its previous state, but the spinner and fetch flag are still
            // reset.
            if (AppInstanceData.notificationsSettingData != null) {
                updateUI(AppInstanceData.notificationsSettingData);
            }

            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            isGettingNotificationSettings = false;
        } else if (broadcastAction.equals("DID_FINISH_UPDATING_MY_NOTIFICATION_SETTINGS")) {
            Log.d(TAG, "DID_FINISH_UPDATING_MY_NOTIFICATION_SETTINGS");
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationSettingsActivityMainRelativeLayout,
                    50,
                    getResources().getString(R.string.success),
                    getResources().getString(R.string.you_have_successfully_updated_your_notifications_settings),
                    this,
                    TAG);
        } else if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            dismissAlertFloatingFragment();
            // The text comes from the "message" extra of the broadcast.
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.notificationSettingsActivityMainRelativeLayout,
                    50,
                    getResources().getString(R.string.new_notification),
                    intent.getExtras().getString("message"),
                    this,
                    TAG);
        }

    }

    /**
     * Caches a row's title and switch on the row view's tag, so recycled rows skip the
     * findViewById lookups.
     */
    private class ListViewHolder {
        public TextView notificationSettingItemTitleTextView;
        public FishhunterSwitchButton notificationSettingItemSwitchButtonSwitch;
    }

    /**
     * Lists the titles it is given, one row each. Row position doubles as the index into
     * isSwitchOn.
     */
    private class NotificationSettingAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<String> mNotificationSettingItems;

        public NotificationSettingAdapter(Context context, ArrayList<String> notificationSettingItems) {
            mContext = context;
            mNotificationSettingItems = notificationSettingItems;
        }

        @Override
        public int getCount() {
            return mNotificationSettingItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mNotificationSettingItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The title's hash serves as the row id, so ids depend on the text, not on the
            // position.
            return mNotificationSettingItems.get(i).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            holder = null;
            String title = mNotificationSettingItems.get(position);
            // A new row view is inflated only when the list has none to recycle. A recycled view
            // already carries its holder as its tag.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_item_notification_settings, viewGroup, false);

                holder = new ListViewHolder();
                holder.notificationSettingItemTitleTextView = convertView.findViewById(R.id.notificationSettingItemTitleTextView);
                holder.notificationSettingItemSwitchButtonSwitch = convertView.findViewById(R.id.notificationSettingItemSwitchButtonSwitch);

                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            if (title != null) {

                holder.notificationSettingItemTitleTextView.setText(title);
                // The listener is replaced before setChecked. If the recycled row's old listener
                // were still attached, setChecked would write this row's value into the old row's
                // isSwitchOn slot.
                holder.notificationSettingItemSwitchButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        isSwitchOn[position] = isChecked;
                    }
                });
                // The switch shows the stored state, so values the user toggled survive scrolling
                // and adapter rebuilds.
                holder.notificationSettingItemSwitchButtonSwitch.setChecked(isSwitchOn[position]);
            }

            return convertView;
        }
    }


}
