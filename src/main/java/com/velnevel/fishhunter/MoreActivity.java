/*
 * Shows a menu screen built from a string-array resource and routes each tapped row to another
 * screen, a floating dialog or the store page by comparing the row's text with individual string
 * resources. The first onResume builds the list. Every resume then relabels the login row from the
 * shared login flag in AppInstanceData, and a login-success callback and a login-status broadcast
 * trigger the same relabel. Floating alerts are held in fields so a new alert can first remove the
 * old ones through dismissAllFragments. Results from those alerts, session errors, notifications
 * and reset-password outcomes arrive as actions in performBroadcastAction.
 */
package com.velnevel.fishhunter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.MoreData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.ResetPasswordFloatingFragment;
import com.velnevel.fishhunter.interfaces.NewDynamicMenuBarActivity;
import com.velnevel.fishhunter.interfaces.OnLoginSuccessListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.velnevel.fishhunter.v2.features.login.view.LoginActivity;

import java.util.ArrayList;

/**
 * Implements OnLoginSuccessListener so the login flow can ask this screen to relabel its login row
 * through onLoginSuccess.
 */
public class MoreActivity extends NewDynamicMenuBarActivity implements OnLoginSuccessListener {
    //Interface
    private TextView titleTextView;
    /**
     * Has a non-selectable footer spacer after the last menu row.
     */
    private ListView listMore;
    private MoreAdapter mMoreAdapter;
    /**
     * Raw resource strings in list order; the click handler indexes this array by row position, so
     * it must stay aligned with arrMoreData, which loadMore builds from the same array.
     */
    private String[] arrMoreItems;
    /**
     * Index of the row whose text is the log-in or log-out string, found in loadMore; it keeps its
     * default of 0 when no row matches.
     */
    private int loginItemPosition;

    //Dialog
    private AlertFloatingFragment notLoggedInAlertFloatingFragment;
    /**
     * The OK-style alert currently shown (no connection, invalid session, new notification, reset
     * success), or null when none is open.
     */
    private AlertFloatingFragment alertFloatingFragment;
    /**
     * Also found through the fragment manager by the tag RESET_PASSWORD_FLOATING_FRAGMENT, which
     * blocks a second copy from being added.
     */
    private ResetPasswordFloatingFragment resetPasswordFloatingFragment;

    //Data
    private ArrayList<MoreData> arrMoreData;
    /**
     * Passed to DialogUtils as the calling entity, so performBroadcastAction can recognise results
     * of this screen's own alerts by comparing CALLING_ENTITY with it.
     */
    private String TAG = getClass().getSimpleName();
    /**
     * Guards loadMore so the list is built only on the first onResume; it is set to true right
     * after loadMore returns.
     */
    private boolean didSuccesfullyGetData = false;

    // Interface Creation
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before createControlReferences looks up its views, and
        // initListView needs listMore already assigned.
        setContentView(R.layout.activity_more);
        createControlReferences();
        initListView();
    }


    // Check if it has valid internet connection
    private boolean checkForValidConnection(boolean shouldShowAlert){
        // Returns the result of IOUtils.checkConnectivity; when shouldShowAlert is true, a failed
        // check also replaces any open alert with the no-connection dialog.
        boolean resultVar = false;
        if (IOUtils.checkConnectivity(this) == false) {
            resultVar = false;
            if(shouldShowAlert){
                displayNoConnectionAlert();
            }
        } else {
            resultVar = true;
        }
        return resultVar;
    }

    // Display no connection dialog
    private void displayNoConnectionAlert(){
        // Existing alerts are removed first, because the field below is overwritten and the old
        // fragment could otherwise no longer be removed.
        dismissAllFragments();
        // Stored in alertFloatingFragment so that an OK or dismiss result tagged with TAG can
        // remove it.
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.moreActivityRootRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);
    }

    // Dismiss all fragments from activity
    private void dismissAllFragments(){
        // Leaves the reset-password fragment in place; it has its own dismissal through
        // broadcasts.
        dismissAlertFloatingFragment();
        dismissNotLoggedInFloatingFragment();
    }

    // Dismiss not loggeed in fragment
    private void dismissNotLoggedInFloatingFragment(){
        if(notLoggedInAlertFloatingFragment != null){
            // The reference is cleared after removal, so a second call does nothing.
            notLoggedInAlertFloatingFragment.removeFragment();
            notLoggedInAlertFloatingFragment = null;
        }
    }

    // Dismiss alert fragment
    private void dismissAlertFloatingFragment(){
        if(alertFloatingFragment != null){
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    public void onStart(){
        super.onStart();
        // Sends the screen name to analytics each time the activity becomes visible.
        NewCommonFunctions.sendGoogleAnalyticsData(this, "More Screen");
    }

    protected void onResume(){
        super.onResume();
        // The list is built only once, not rebuilt on every resume.
        if(!didSuccesfullyGetData){
            loadMore();
            didSuccesfullyGetData = true;
        }
        // Runs on every resume because the login state can change while another screen, such as
        // the login screen, is in front.
        updateLoginButton();
        if(AppInstanceData.myAppData.getIsUserLoggedIn()){
            // Fetches the user's updates only when the shared login flag is set.
            MasterUploaderServices.getMyUpdates(getApplicationContext());
        }
    }

    public void onPause(){ super.onPause();}

    protected void onDestroy(){
        super.onDestroy();
    }

    private void createControlReferences() {
        titleTextView = (TextView) findViewById(R.id.txtTitle);
        titleTextView.setText(R.string.more);
        listMore = (ListView)findViewById(R.id.listMore);

        // always allow overscroll
        listMore.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        // make space at the end
        View footerSpace = new View(this);

        // The footer height is 20 dp converted to pixels for the current device.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonFunctions.convertDpsToPixel(this, 20));
        footerSpace.setLayoutParams(lp);
        footerSpace.setBackgroundColor(getResources().getColor(R.color.default_background_color));

        // Passing false for isSelectable keeps taps on the footer out of onItemClick, whose
        // handler indexes arrMoreItems and would find no entry at the footer's position, one past
        // the last item.
        listMore.addFooterView(footerSpace, null, false);

    }

    // Load all menu items from resources
    private void loadMore() {
        // Both lists are rebuilt from scratch, so the row order always follows the resource array.
        arrMoreData  = new ArrayList<MoreData>();
        arrMoreItems = getResources().getStringArray(R.array.more_menu_array);

        String helpMenuName = getString(R.string.more_menu_help);
        String myAccountMenuName = getString(R.string.more_menu_my_account);
        String logInMenuName = getString(R.string.more_menu_log_in);
        String logOutMenuName = getString(R.string.more_menu_log_out);

        // For an array such as My Account, Help, Log In, rows 0 and 1 get icons and
        // loginItemPosition becomes 2.
        for (int i = 0; i < arrMoreItems.length; i++) {
            String vItemName = arrMoreItems[i];
            MoreData vMoreData = new MoreData();

            // Only the account and help rows receive an icon here.
            if (vItemName.equals(myAccountMenuName)){
                vMoreData.setImageId(R.drawable.more_row_account_icon);
            } else if (vItemName.equals(helpMenuName)){
                vMoreData.setImageId(R.drawable.more_row_help_icon);
            } else if(vItemName.equals(logInMenuName) || vItemName.equals(logOutMenuName)){
                // The login row is recorded by position because its shown text later flips between
                // the log-in and log-out strings.
                loginItemPosition = i;
            }

            vMoreData.setItemName(vItemName);
            arrMoreData.add(vMoreData);
        }

        // The adapter receives arrMoreData itself, so updateLoginButton's in-place edits show up
        // after notifyDataSetChanged.
        mMoreAdapter = new MoreAdapter(this, R.layout.list_item_more, arrMoreData);
        listMore.setAdapter(mMoreAdapter);
    }

    //Initialize list view items and set on click listener to divert to proper views
    private void initListView() {

        listMore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // arrMoreItems keeps the original resource text, so the login row still matches
                // its branch below whichever label is currently shown.
                String vItemName = arrMoreItems[position];
                // Rows are identified by comparing the row text with each string resource; a row
                // that matches none of the branches does nothing when tapped.
                if (vItemName.equals(getString(R.string.more_menu_my_account))) {
                    Intent mAccountIntent = new Intent(MoreActivity.this, AccountActivity.class);
                    if(!AppInstanceData.myAppData.getIsUserLoggedIn()){ // Not logged in show alert
                        dismissAllFragments();
                        // The YES, NO or dismiss result comes back through performBroadcastAction
                        // under DISPLAY_LOGIN_FRAGMENT.
                        notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.moreActivityRootRelativeLayout, 50, getString(R.string.not_logged_in_message_general), MoreActivity.this);
                    } else {
                        startActivity(mAccountIntent);
                    }
                } else if (vItemName.equals(getString(R.string.more_menu_find_fishhunters))) {
                    // Passing true makes a failed check show the no-connection alert instead of
                    // opening the screen.
                    if(checkForValidConnection(true)){
                        Intent findFishHuntersIntent = CommonFunctions.getIntentWithNoTransitionAnimation(MoreActivity.this, FindFishHuntersV2Activity.class);
                        startActivity(findFishHuntersIntent);
                    }
                } else if (vItemName.equals(getString(R.string.more_menu_blog))) {
                    if(checkForValidConnection(true)) {
                        Intent blogIntent = new Intent(MoreActivity.this, WebActivity.class);
                        // WebActivity receives a title, a content address and a screen name as
                        // extras.
                        blogIntent.putExtra("TITLE", getResources().getString(R.string.fishhunter_blog));
                        blogIntent.putExtra("CONTENT_URL", "http://www.vendor.example/blog");
                        blogIntent.putExtra("SCREEN_NAME", "BLOG SCREEN");
                        startActivity(blogIntent);
                    }
                } else if (vItemName.equals(getString(R.string.more_menu_knowledge))) {
                    Intent speciesBaitIntent = CommonFunctions.getIntentWithNoTransitionAnimation(MoreActivity.this, SpeciesBaitActivity.class);
                    // The caller and mode extras set up SpeciesBaitActivity for the knowledge
                    // view.
                    speciesBaitIntent.putExtra(SpeciesBaitActivity.INTENT_KEY_CALLER, SpeciesBaitActivity.INTENT_VALUE_CALLER_SPECIES);
                    speciesBaitIntent.putExtra(SpeciesBaitActivity.INTENT_KEY_MODE, SpeciesBaitActivity.INTENT_VALUE_MODE_KNOWLEDGE);
                    startActivity(speciesBaitIntent);
                } else if (vItemName.equals(getString(R.string.more_menu_help))) {
                    Intent helpIntent = CommonFunctions.getIntentWithNoTransitionAnimation(MoreActivity.this, HelpActivity.class);
                    startActivity(helpIntent);
                } else if (vItemName.equals(getString(R.string.more_menu_premium_services))) {
                    Intent premiumServicesIntent = CommonFunctions.getIntentWithNoTransitionAnimation(MoreActivity.this, PremiumActivity.class);
                    startActivity(premiumServicesIntent);
                } else if (vItemName.equals(getString(R.string.more_menu_rate_this_app))) {
                    try {
                        // The pro or lite store listing is chosen from the build flag
                        // AppInstanceData.isProVersion.
                        if(AppInstanceData.isProVersion){
                            Intent rateAndReviewPageForProIntent = new Intent(Intent.ACTION_VIEW);
                            rateAndReviewPageForProIntent.setData(Uri.parse("market://details?id=com.velnevel.fishhunter"));
                            startActivity(rateAndReviewPageForProIntent);
                        } else {
                            Intent rateAndReviewPageForLiteIntent = new Intent(Intent.ACTION_VIEW);
                            rateAndReviewPageForLiteIntent.setData(Uri.parse("market://details?id=com.velnevel.fishhunterlite"));
                            startActivity(rateAndReviewPageForLiteIntent);
                        }
                    } catch (ActivityNotFoundException e) {
                        // No app on the device can open the store listing.
                        e.printStackTrace();
                    }
                } else if (vItemName.equals(getString(R.string.more_menu_notifications))){
                    // Connectivity is checked before login state, so a logged-out user who is
                    // offline sees the no-connection alert rather than the login prompt.
                    if(checkForValidConnection(true)) {
                        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) { // Not logged in show alert
                            dismissAllFragments();
                            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.moreActivityRootRelativeLayout, 50, getString(R.string.not_logged_in_message_general), MoreActivity.this);
                        } else {
                            Intent notificationSettingsIntent = CommonFunctions.getIntentWithNoTransitionAnimation(MoreActivity.this, NotificationSettingsActivity.class);
                            startActivity(notificationSettingsIntent);
                        }
                    }
                } else if (vItemName.equals(getString(R.string.more_menu_about))){
                    Intent aboutIntent = CommonFunctions.getIntentWithNoTransitionAnimation(MoreActivity.this, AboutActivity.class);
                    startActivity(aboutIntent);
                } else if(vItemName.equals(getString(R.string.more_menu_log_in)) || vItemName.equals(getString(R.string.more_menu_log_out))){
                    // The live login flag decides the action, not the row's label.
                    if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
                        dismissAllFragments();
                        launchLoginScreen();
                    } else {
                        // In-memory state is cleared first and the label updated, then the
                        // logged-out state is written to the database.
                        AppInstanceData.myAppData.setIsUserLoggedIn(false);
                        AppInstanceData.myUserInfo.setUserSessionID("");
                        updateLoginButton();

                        // Persist the logged out state
                        AppInstanceData.myFhDbHelper.updateAppDataFromModel(AppInstanceData.myAppData);
                        // A failed user-data write is only logged; the in-memory state stays
                        // logged out.
                        if(AppInstanceData.myFhDbHelper.updateUserData(AppInstanceData.myUserInfo) == false){
                            Log.e(TAG, "database wasn't updated");
                        }

                        // Log out of social sessions
                        CommonFunctions.logoutFaceBookSession();
                        TweetActivity.logoutFromTwitter(MoreActivity.this);

                        // relaunch login screen
                        launchLoginScreen();
                    }
                } else if(vItemName.equals(getString(R.string.sonar_gallery))){
                    Intent sonarImageGalleryIntent = new Intent(MoreActivity.this, SonarImageGalleryActivity.class);
                    // These extras open the gallery with editing enabled and without
                    // image-choosing mode.
                    sonarImageGalleryIntent.putExtra("IS_EDITABLE", true);
                    sonarImageGalleryIntent.putExtra("IS_IMAGE_CHOOSE", false);
                    startActivity(sonarImageGalleryIntent);
                } else if(vItemName.equals(getString(R.string.reset_password))){ // Display reset password dialog
                    // check if the tag already exists
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // The tag lookup means repeated taps add only one reset-password fragment; the
                    // same tag is used in the add call below.
                    if (fragmentManager.findFragmentByTag("RESET_PASSWORD_FLOATING_FRAGMENT") == null) { // not in current stack
                        MoreActivity.this.resetPasswordFloatingFragment = new ResetPasswordFloatingFragment(); // create new reset password floating fragment
                        Bundle bundle = new Bundle();
                        // Tells the fragment which container it was added to.
                        bundle.putInt("MAIN_LAYOUT_ID", R.id.moreActivityRootRelativeLayout);

                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MoreActivity.this);
                        // The default of an empty string keeps trim from running on null; a blank
                        // stored email leaves out the EMAIL_ADDRESS key entirely.
                        String storedEmail = settings.getString("LOGIN_EMAIL", "").trim();
                        if(CommonFunctions.checkForNonEmptyAndNonNullString(storedEmail)){
                            bundle.putString("EMAIL_ADDRESS", storedEmail);
                        }

                        MoreActivity.this.resetPasswordFloatingFragment.setArguments(bundle);
                        FragmentTransaction resetPasswordFragmentTransaction = fragmentManager.beginTransaction(); // add reset password floating fragment to current stack
                        resetPasswordFragmentTransaction.add(R.id.moreActivityRootRelativeLayout, MoreActivity.this.resetPasswordFloatingFragment, "RESET_PASSWORD_FLOATING_FRAGMENT");
                        resetPasswordFragmentTransaction.commit();
                    }
                }  else if(vItemName.equals(getString(R.string.more_menu_fishhunter_manual))){
                    // Passing false means no alert is shown here: offline, WebActivity gets the
                    // value FISHHUNTER_MANUAL_PDF instead of a web address.
                    if(checkForValidConnection(false)) {
                        Intent manualIntent = new Intent(MoreActivity.this, WebActivity.class);
                        manualIntent.putExtra("TITLE", getString(R.string.more_menu_fishhunter_manual));
                        manualIntent.putExtra("CONTENT_URL", "https://docs.google.com/viewer?url=https://api.vendor.example/UserManual.pdf");
                        manualIntent.putExtra("SCREEN_NAME", "FISHHUNTER MANUAL SCREEN");
                        startActivity(manualIntent);
                    } else {
                        Intent manualIntent = new Intent(MoreActivity.this, WebActivity.class);
                        manualIntent.putExtra("TITLE", getString(R.string.more_menu_fishhunter_manual));
                        manualIntent.putExtra("CONTENT_URL", "FISHHUNTER_MANUAL_PDF");
                        manualIntent.putExtra("SCREEN_NAME", "FISHHUNTER MANUAL SCREEN");
                        startActivity(manualIntent);
                    }
                }
            }
        });
    }

    // Update login menu based on login status
    private void updateLoginButton(){
        // arrMoreData is null until the first loadMore, so a callback arriving earlier changes
        // nothing.
        if(arrMoreData != null){
            // runOnUiThread lets broadcasts and login callbacks call this from any thread; on the
            // UI thread the runnable runs at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Looks the row up by its stored position, since its text alternates between
                    // the two labels.
                    MoreData loginItemData = arrMoreData.get(loginItemPosition);
                    if(loginItemData != null && AppInstanceData.myAppData != null){
                        if(AppInstanceData.myAppData.getIsUserLoggedIn()){
                            loginItemData.setItemName(getString(R.string.more_menu_log_out));
                        } else {
                            loginItemData.setItemName(getString(R.string.more_menu_log_in));
                        }
                        // The item is changed in place, so the adapter has to be told to redraw.
                        mMoreAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    // Login delegate method
    public void onLoginSuccess(){
        // Called by the login flow through OnLoginSuccessListener.
        Log.v(TAG, "login button udpated");
        updateLoginButton();
    }

    // Inner class for ViewHolder
    private static class ViewHolder {
        /**
         * Cached on each row's tag so recycled rows skip the findViewById lookups.
         */
        public ImageView imgCatch;
        public TextView txtMoreItemName;
    }

    // Action based on broadcast
    public void performBroadcastAction(Context context, Intent intent, String action){
        // Either session-ID error closes open alerts and shows the invalid-session warning, kept
        // in alertFloatingFragment.
        if (action.equals("Undefined SessionID") || action.equals("Invalid SessionID")) {
            dismissAllFragments();
            alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.moreActivityRootRelativeLayout, TAG);
        } else if (action.equals("ERROR_WITH_STRING") || action.equals("ERROR_NO_STRING")) {
            // errors are ignored on this screen
        } else if (action.equals("ALERT_FRAGMENT_RESULT")) {
            // CALLING_ENTITY tells the source apart: DISPLAY_LOGIN_FRAGMENT is the not-logged-in
            // dialog, TAG is one of this screen's OK alerts.
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            if(callingEntity.equals("DISPLAY_LOGIN_FRAGMENT")){
                String result = intent.getStringExtra("RESULT");
                if (result.equals("YES")) {
                    // Offline, checkForValidConnection calls dismissAllFragments, which also
                    // removes the not-logged-in dialog, and then shows the no-connection alert
                    // instead of the login screen.
                    if(checkForValidConnection(true) == true){
                        dismissNotLoggedInFloatingFragment();
                        launchLoginScreen();
                    }
                } else if (result.equals("NO")) {
                    dismissNotLoggedInFloatingFragment();
                } else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
                    // Only one fragment is removed per broadcast: the generic alert if present,
                    // otherwise the not-logged-in dialog.
                    if(alertFloatingFragment != null){
                        dismissAlertFloatingFragment();
                    } else if(notLoggedInAlertFloatingFragment != null){
                        dismissNotLoggedInFloatingFragment();
                    }
                }
            }else if(callingEntity.equals(TAG)){
                String result = intent.getStringExtra("RESULT");
                // OK and a dismiss result both just remove the alert.
                if (result.equals("OK")) {
                    dismissAlertFloatingFragment();
                } else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
                    dismissAlertFloatingFragment();
                }
            }
        } else if(action.equals("UPDATE_FOR_LOGIN_STATUS")){
            updateLoginButton();
            if(AppInstanceData.NEED_FISHHUNTER_UPGRADE){
                // The toast text is the upgrade string resource, a space, then
                // AppInstanceData.LATEST_FISHHUNTER_VERSION.
                NewCommonFunctions.showCenterToast(getApplicationContext(),
                        getResources().getString(R.string.please_upgrade_to_version) + " " + AppInstanceData.LATEST_FISHHUNTER_VERSION, Toast.LENGTH_LONG);
            }
        }  else if(action.equals("DISMISS_RESET_PASSWORD_FRAGMENT")){
            dismissingResetPasswordFloatingFragment();
        } else if(action.equals("DID_RECEIVE_NEW_NOTIFICATION")){
            dismissAllFragments();
            // The notification text comes from the intent's message extra; the alert is tagged
            // with TAG, so its OK result removes it.
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.moreActivityRootRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, TAG);
        } else if(action.equals("SUCCESSFULLY_RESET_PASSWORD")){
            // The reset-password fragment is removed before the success alert is shown in its
            // place.
            dismissingResetPasswordFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.moreActivityRootRelativeLayout, 50, getResources().getString(R.string.success), getResources().getString(R.string.your_password_has_been_reset), this, TAG);
        }
    }

    // launch login screen
    private void launchLoginScreen(){
        Intent launchLoginIntent = new Intent(this, LoginActivity.class);
        // finish is not called, so this screen stays on the back stack under the login screen.
        startActivity(launchLoginIntent);
    }

    // Dismiss reset password fragment
    private void dismissingResetPasswordFloatingFragment(){
        if(resetPasswordFloatingFragment != null){
            resetPasswordFloatingFragment.removeFragment();
            resetPasswordFloatingFragment = null;
        }
    }

    public void didPressNotificationBox(){
        // Any open alert is closed first; a logged-out user gets the login prompt, and a logged-in
        // user opens notifications only when connected.
        dismissAllFragments();
        if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.moreActivityRootRelativeLayout, 50, getString(R.string.not_logged_in_message_general), this);
        } else {
            if(checkForValidConnection(true)) {
                startActivity(CommonFunctions.getIntentWithNoTransitionAnimation(this, NotificationsActivity.class));
            }
        }
    }

    /**
     * Inner (non-static) class, so getView can read string resources from the enclosing activity.
     */
    private class MoreAdapter extends ArrayAdapter<MoreData> {
        private String TAG = getClass().getSimpleName();
        /**
         * Cast to Activity in getView to get its layout inflater, so this must be an Activity
         * context.
         */
        private Context context;
        private int layoutResourceId;
        private ArrayList<MoreData> data = null;

        public MoreAdapter(Context context, int layoutResourceId, ArrayList<MoreData> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.data = data;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public int getCount() {
            // Counts only menu items; the ListView adds the footer separately.
            return data.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;

            // A row is inflated only when there is no recycled view, and the typeface is loaded
            // from assets once per inflated row, not on every bind.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new ViewHolder();
                holder.imgCatch = (ImageView) row.findViewById(R.id.imgMoreItem);
                holder.txtMoreItemName = (TextView) row.findViewById(R.id.txtMoreItemName);
                Typeface asap = Typeface.createFromAsset(context.getAssets(), "asap/Asap-Bold.otf");
                holder.txtMoreItemName.setTypeface(asap);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // The row text is read on every bind, so label changes made in updateLoginButton
            // appear after notifyDataSetChanged.
            MoreData vMoreData = data.get(position);

            String vMoreItemName = vMoreData.getItemName();

            // A null or empty name shows the na placeholder string.
            if (vMoreItemName != null && !TextUtils.isEmpty(vMoreItemName)) {
                holder.txtMoreItemName.setText(vMoreItemName);
            } else {
                holder.txtMoreItemName.setText(MoreActivity.this.getResources().getString(R.string.na));
            }

            // Visibility is set in both branches because a recycled row may carry the other state;
            // INVISIBLE keeps the icon's space so text stays aligned across rows.
            if (vMoreData.isImgPresent()) {
                holder.imgCatch.setImageResource(vMoreData.getImageId());
                holder.imgCatch.setVisibility(View.VISIBLE);
            } else {
                holder.imgCatch.setVisibility(View.INVISIBLE);
            }

            return row;
        }

    }
}
