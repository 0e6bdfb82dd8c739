/*
 * Shows the device's contacts that have an email address as a checkable list, lets the user filter
 * it by name with a search field, and sends an email invitation to the checked addresses through
 * the system chooser. onCreate reads the contacts provider once into the full list. The search
 * callbacks then rebuild the list adapter over that list or over a filtered list that holds the
 * same entry objects, so a check mark set while filtering is still found when the invite button
 * gathers addresses from the full list. A global-layout listener keeps a keyboard-visible flag
 * that the touch dispatcher and the row toggles read. Floating alert and login fragments are held
 * in fields so that back presses and broadcast results can remove them.
 */
package com.velnevel.fishhunter;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.EmailInviteUserData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoginFloatingFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EmailInviteActivity extends BroadcastFragmentActivity
        implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Holds the runtime class's simple name. It is used as the log tag and also as the
     * calling-entity string given to alert and login fragments, which is how their broadcast
     * results are matched in performBroadcastAction.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * Each floating-fragment field is non-null only while its fragment is shown. The dismiss
     * methods null it again, so a non-null value means "something is open" for the back button.
     */
    private AlertFloatingFragment alertFloatingFragment;
    private AlertFloatingFragment notLoggedInAlertFloatingFragment;
    private LoginFloatingFragment loginFloatingFragment;
    /**
     * Set on any configuration change. Once it is true, an empty query no longer resets the list
     * to all contacts and instead goes through the name filter.
     */
    private boolean isOrientationChanging = false;

    private TextView headerTextView;
    private ImageView inviteButtonImageView;
    private SearchView searchView;
    private ListView mListView;
    private EmailInviteAdapter emailInviteAdapter;
    /**
     * Every email row read from the contacts provider, in query order. Both the invite button and
     * the empty-query reset work on this list.
     */
    private ArrayList<EmailInviteUserData> emailInviteUserDataList;

    /**
     * The base list that search text is matched against. updateUI sets it, and the filter never
     * narrows it, so each new query starts from this list and not from the previous result.
     */
    private List<EmailInviteUserData> currentUserResultList;
    private RelativeLayout emailInviteMainRelativeLayout;
    /**
     * Written by the global-layout listener on every layout pass. While it is true, row taps do
     * not toggle check marks and touches outside the focused view close the keyboard.
     */
    private boolean isKeyboardShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before createControlAndReferneces looks up views, and the view
        // lookups must run before the contact load, which installs the list adapter.
        setContentView(R.layout.activity_email_invite);

        createControlAndReferneces();
        getContactDataFromDeviceAndUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();

        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        NewCommonFunctions.sendGoogleAnalyticsData(this, "Invite By Email Screen");
    }

    @Override
    public void onResume() {

        // Instance data is checked and reset before super.onResume, so any resumed fragments
        // already see restored state. This mirrors onPause, which saves it.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;

        super.onResume();

        // Loads the fallback avatar that the adapter draws for contacts with no photo.
        NewCommonFunctions.loadAnonymousFishhunterImage(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        isOrientationChanging = true;
    }

    /**
     * Looks up the views and wires up the invite button, the search callbacks (this activity
     * implements both listener interfaces) and the keyboard-visibility detector.
     */
    private void createControlAndReferneces() {
        headerTextView = (TextView) findViewById(R.id.headerTextView);
        inviteButtonImageView = (ImageView) findViewById(R.id.inviteButtonImageView);
        mListView = (ListView) findViewById(R.id.emailInviteListView);

        headerTextView.setText(R.string.invite_by_email);

        emailInviteMainRelativeLayout = (RelativeLayout) findViewById(R.id.emailInviteMainRelativeLayout);

        ////////////////////////////////////////////////////////////////////////////////////////////
        //button actions
        ////////////////////////////////////////////////////////////////////////////////////////////

        inviteButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressInviteButton();
                return false;
            }
        });

        searchView = (SearchView) findViewById(R.id.emailInviteSearchView);
        searchView.setOnCloseListener(this);
        searchView.setOnQueryTextListener(this);
        // Focus goes to the list at start rather than to the search field.
        mListView.requestFocus();

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Log.d(TAG, "has focus");
                } else {
                    Log.d(TAG, "has no focus");
                }
            }
        });


        ////////////////////////////////////////////////////////////////////////////////////////////
        //detect whether the soft keyboard is showing
        ////////////////////////////////////////////////////////////////////////////////////////////

        final View activityRootView = findViewById(R.id.rootEmailInviteRelativeLayout);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The gap between the window root's height and this layout's height is
                        // taken as the keyboard's height, and more than 100 dp counts as
                        // showing. For example, a 1920-pixel root with a 1150-pixel layout gives
                        // 770, so the keyboard is treated as open. This runs on every layout pass,
                        // so the flag follows the keyboard as it opens and closes.
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        isKeyboardShowing = heightDiff > CommonFunctions.convertDpsToPixel(EmailInviteActivity.this, 100);
                    }
                });

        emailInviteMainRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "clicked");
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "clicked in listview");
            }
        });

    }

    /**
     * Closes the soft keyboard when a touch ends outside the focused view. super runs first, so
     * the touch is still delivered as usual. The raw screen point is moved into the focused view's
     * parent coordinates by adding its left edge and subtracting its screen position. Example: a
     * view at screen x 100 with left 20 and a tap at raw x 50 gives 50 + 20 - 100 = -30, which is
     * less than 20, so the tap counts as outside.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);
        if (isKeyboardShowing && v != null) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            float x = event.getRawX() + v.getLeft() - scrcoords[0];
            float y = event.getRawY() + v.getTop() - scrcoords[1];

            // Only ACTION_UP is checked, so a drag that starts outside the view hides the keyboard
            // once, when the finger lifts.
            if (event.getAction() == MotionEvent.ACTION_UP && (x < v.getLeft() || x >= v.getRight() || y < v.getTop() || y > v.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }

    /**
     * Walks the full contact list, not the filtered one, so a checked contact hidden by the
     * current search is still invited. Null entries are skipped, and an empty result means nothing
     * is checked.
     */
    private String[] getEmailListOfCheckedUsers() {
        int count = emailInviteUserDataList.size();

        ArrayList<String> emailArrayList = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            EmailInviteUserData emailInviteUserData = emailInviteUserDataList.get(i);
            if ((emailInviteUserData != null) && (emailInviteUserData.isChecked())) {
                emailArrayList.add(emailInviteUserData.getEmail());
            }
        }

        String[] emailListStrings = emailArrayList.toArray(new String[emailArrayList.size()]);

        return emailListStrings;
    }

    /**
     * Builds one email with every checked address as a recipient. With none checked, it shows an
     * alert instead.
     */
    private void didPressInviteButton() {
        String[] emailListStrings = getEmailListOfCheckedUsers();
        int count = emailListStrings.length;
        if (count > 0) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email. EXTRA_EMAIL
            // takes the whole array, so all recipients go into one message.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, emailListStrings);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hey_join_me_on_fishhunter));
            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.download_app_from_www_fishhunter_com));

            try {
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
            } catch (ActivityNotFoundException ex) {
                // Reached when no installed app can take the send intent. The user gets a toast,
                // and the checked state is kept.
                NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.an_error_occurred_while_trying_to_launch_your_email_client), Toast.LENGTH_SHORT);
            }
        } else {
            // The alert is kept in alertFloatingFragment so that its OK result or the back button
            // can dismiss it.
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.emailInviteMainRelativeLayout, -1
                    , getString(R.string.sorry), getString(R.string.you_must_choose_at_least_one_user_to_invite)
                    , this, TAG);
        }
    }

    /**
     * Queries the contacts provider once, on the calling thread, and returns one entry per email
     * row. A contact with two addresses therefore shows up twice, with the same name and photo.
     */
    public ArrayList<EmailInviteUserData> getNameEmailDetails() {
        ArrayList<EmailInviteUserData> userDataList = new ArrayList<EmailInviteUserData>();

        ContentResolver cr = getContentResolver();
        // The indices used below follow this array's order: 1 is the display name, 2 is the
        // contact id and 3 is the address.
        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,};
        final String order = "CASE WHEN "
                + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                + ", "
                + ContactsContract.CommonDataKinds.Email.DATA
                + " COLLATE NOCASE";
        // LIKE '' has no wildcard, so it matches only the empty string, and NOT LIKE drops empty
        // addresses. A NULL address makes the test NULL, so those rows are dropped as well.
        String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
        // Get all non-empty email addresses
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, order);
        // moveToFirst is false on an empty result, so an empty list is returned and updateUI then
        // shows the no-result alert.
        if (cur.moveToFirst()) {
            do {
                String displayName = cur.getString(1);
                String email = cur.getString(3);
                String contactId = cur.getString(2);

                Uri imageUri = null;
                // The contact-level URI is built only from a non-empty id. Entries with a null URI
                // get the anonymous avatar in the adapter.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(contactId)) {
                    imageUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
                }

                userDataList.add(new EmailInviteUserData(displayName, imageUri, email));

            } while (cur.moveToNext());
        }
        cur.close();

        return userDataList;
    }

    /**
     * Called once from onCreate. It fills the full list and shows it.
     */
    private void getContactDataFromDeviceAndUpdate() {

        emailInviteUserDataList = getNameEmailDetails();
        updateUI(emailInviteUserDataList);
    }

    /**
     * Case-insensitive substring match on display name, run against currentUserResultList. The
     * English locale keeps the lowercasing the same on every device locale. Example: "an" matches
     * "Ann" and "Joanna". The result holds the same entry objects, so toggling a row changes the
     * full list too.
     */
    private List<EmailInviteUserData> searchViewUserResultList(String newText) {
        List<EmailInviteUserData> searchedUserDataList = new ArrayList<EmailInviteUserData>();

        for (EmailInviteUserData rowItem : currentUserResultList) {
            if (rowItem.getDisplayName().toLowerCase(Locale.ENGLISH).contains(newText.toLowerCase(Locale.ENGLISH))) {
                searchedUserDataList.add(rowItem);
            }
        }

        return searchedUserDataList;
    }

    /**
     * Records the given list as the search base. If it is empty, it clears any open fragments and
     * shows a no-result alert, and the list view keeps its earlier adapter.
     */
    private void updateUI(List<EmailInviteUserData> updateUserDataList) {
        currentUserResultList = updateUserDataList;
        //check for empty list
        if (currentUserResultList.size() == 0) {
            dismissAllFragments();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.emailInviteMainRelativeLayout, -1
                    , getString(R.string.sorry), getString(R.string.your_search_did_not_return_any_result)
                    , this, TAG);
        } else {
            emailInviteAdapter = new EmailInviteAdapter(this, R.layout.list_item_email_invite, emailInviteUserDataList);
            mListView.setAdapter(emailInviteAdapter);
        }
    }

    /**
     * Shows all contacts again when the search view is closed. Returning true tells SearchView the
     * close was handled here.
     */
    @Override
    public boolean onClose() {
        emailInviteAdapter = new EmailInviteAdapter(this, R.layout.list_item_email_invite, emailInviteUserDataList);
        mListView.setAdapter(emailInviteAdapter);
        return true;
    }

    /**
     * An empty query brings back the full list unless a configuration change has happened. Any
     * other text rebuilds the adapter over the filtered matches on each keystroke.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        if (newText.isEmpty() && !isOrientationChanging) {
            emailInviteAdapter = new EmailInviteAdapter(this, R.layout.list_item_email_invite, emailInviteUserDataList);
            mListView.setAdapter(emailInviteAdapter);
        } else {
            List<EmailInviteUserData> searchedUserDataList = searchViewUserResultList(newText);

            emailInviteAdapter = new EmailInviteAdapter(this, R.layout.list_item_email_invite, searchedUserDataList);
            mListView.setAdapter(emailInviteAdapter);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        if (newText.isEmpty() && !isOrientationChanging) {
            emailInviteAdapter = new EmailInviteAdapter(this, R.layout.list_item_email_invite, emailInviteUserDataList);
            mListView.setAdapter(emailInviteAdapter);
        } else {

            List<EmailInviteUserData> searchedUserDataList = searchViewUserResultList(newText);

            emailInviteAdapter = new EmailInviteAdapter(this, R.layout.list_item_email_invite, searchedUserDataList);
            mListView.setAdapter(emailInviteAdapter);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        }
        return true;

    }

    /**
     * Returns false when there is no connectivity, and shows the connection alert only if the
     * caller asks for it.
     */
    private boolean checkForValidConnection(boolean shouldFlagOnFailure) {

        if (!IOUtils.checkConnectivity(this)) {

            if (shouldFlagOnFailure) {
                displayNoConnectionAlert();
            }
            return false;
        }
        return true;
    }

    private void displayNoConnectionAlert() {
        // Any earlier alert is removed first, so only one alert is tracked at a time.
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHunterResultMainRelativeLayout, 50,
                getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);

    }

    /**
     * Back closes any open floating fragment first. The activity finishes only when none was open.
     */
    @Override
    public void onBackPressed() {
        boolean success = dismissAllFragments();
        if (!success) {
            super.onBackPressed();
        }
    }

    /**
     * All three dismiss calls always run, so one call clears every open fragment. The result is
     * true if any of them removed something.
     */
    private boolean dismissAllFragments() {
        boolean fragmentRemoved = false;
        boolean fragmentSuccessfullyRemoved = dismissAlertFloatingFragment();
        fragmentRemoved = fragmentSuccessfullyRemoved;

        fragmentSuccessfullyRemoved = dismissLoginFloatingFragment();
        if (fragmentSuccessfullyRemoved) {
            fragmentRemoved = true;
        }

        fragmentSuccessfullyRemoved = dismissNotLoggedInAlertFloatingFragment();
        if (fragmentSuccessfullyRemoved) {
            fragmentRemoved = true;
        }
        return fragmentRemoved;
    }

    /**
     * Removes the alert and nulls its field, so a second call returns false and back can then
     * leave the screen.
     */
    private boolean dismissAlertFloatingFragment() {

        boolean fragmentRemoved = false;
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;

            return true;
        }
        return fragmentRemoved;
    }

    private boolean dismissLoginFloatingFragment() {

        boolean fragmentRemoved = false;
        if (loginFloatingFragment != null) {
            loginFloatingFragment.removeFragment();
            loginFloatingFragment = null;

            return true;
        }
        return fragmentRemoved;
    }

    private boolean dismissNotLoggedInAlertFloatingFragment() {

        boolean fragmentRemoved = false;
        if (notLoggedInAlertFloatingFragment != null) {
            notLoggedInAlertFloatingFragment.removeFragment();
            notLoggedInAlertFloatingFragment = null;

            return true;
        }
        return fragmentRemoved;
    }

    /**
     * Routes app broadcasts by action name. Session errors replace any open fragment with a
     * session warning. Login and alert results are acted on only when their calling entity matches
     * one this activity created. A new notification replaces open fragments with an alert showing
     * the notification's message.
     */
    @Override
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
        Log.d(TAG, "broadcastAction=" + broadcastAction);
        Log.d(TAG, "intent=" + intent);

        if (broadcastAction.equals("Undefined SessionID")) {
            dismissAllFragments();
            alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.findFishHunterResultMainRelativeLayout, TAG);

            String errorEntity = intent.getStringExtra("ERROR_ENTITY");

        } else if (broadcastAction.equals("Invalid SessionID")) {
            dismissAllFragments();
            alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.findFishHunterResultMainRelativeLayout, TAG);

            String errorEntity = intent.getStringExtra("ERROR_ENTITY");

        } else if (broadcastAction.equals("ERROR_WITH_STRING")) {
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            Log.e(TAG, "found error with ERROR_WITH_STRING");
        } else if (broadcastAction.equals("ERROR_NO_STRING")) {
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            Log.e(TAG, "found error with ERROR_NO_STRING");
        } else if (broadcastAction.equals("LOGIN_FLOATING_FRAGMENT")) {
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            // This string matches the tag passed when the login fragment is created below, so
            // results from other screens' login fragments are ignored.
            if (callingEntity.equals(TAG + "_LOGIN_FLOATING_FRAGMENT")) {
                String result = intent.getStringExtra("RESULT");
                if ((result.equals("SUCCESS")) || (result.equals("DISMISS_LOGIN_FLOATING_FRAGMENT"))) {
                    Log.d(TAG, "here");
                    dismissLoginFloatingFragment();
                }
            }
        } else if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            if (callingEntity.equals("DISPLAY_LOGIN_FRAGMENT")) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("YES")) {
                    // The login fragment opens only when connected. Otherwise the no-connection
                    // alert replaces the prompt.
                    if (checkForValidConnection(true)) {
                        dismissAllFragments();
                        loginFloatingFragment = DialogUtils.LoginFragment(R.id.findFishHunterResultMainRelativeLayout
                                , 50, this, TAG + "_LOGIN_FLOATING_FRAGMENT");
                    }
                } else if ((result.equals("NO")) || (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))) {
                    dismissAllFragments();
                }
            } else if (callingEntity.equals(TAG)) {
                String result = intent.getStringExtra("RESULT");
                if ((result.equals("OK")) || (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))) {
                    dismissAlertFloatingFragment();
                }
            }
        } else if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {

            dismissAllFragments();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.emailInviteMainRelativeLayout, 50,
                    getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, TAG);
        }

    }

    /**
     * List adapter that keeps its own reference to the list it shows, so each search swaps in a
     * new adapter instead of changing this one's data.
     */
    private class EmailInviteAdapter extends ArrayAdapter<EmailInviteUserData> {

        private List<EmailInviteUserData> userDataList;
        private int layoutResourceId;

        public EmailInviteAdapter(Context context, int layoutResourceId,
                                  List<EmailInviteUserData> userDataList) {
            super(context, layoutResourceId, userDataList);
            this.layoutResourceId = layoutResourceId;
            this.userDataList = userDataList;
        }

        /**
         * Caches a row's child views in the row's tag, so recycled rows skip the findViewById
         * lookups.
         */
        private class EmailInviteHolder {
            private ImageView userImageView;
            private TextView displayNameTextView;
            private TextView emailNameTextView;
            private ImageView chekcBoxImageView;

        }

        /**
         * Opens the contact's photo stream and decodes it. It returns null when the contact has no
         * photo, and the finally block closes the stream whether or not decoding throws.
         */
        private Bitmap getImageFromUri(Uri contactIdUri) {
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), contactIdUri);

            if (input == null) {

                return null;

            }
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "could not close photo stream", e);
                }
            }
        }

        /**
         * Binds one entry to a new or recycled row. Every field is set on every call, with an
         * avatar fallback and empty text for missing values, so a recycled row never shows the
         * previous contact's data.
         */
        @Override
        public View getView(int position, View row, ViewGroup parent) {

            EmailInviteHolder emailInviteHolder = null;
            if (row == null) {
                LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                row = inflater.inflate(layoutResourceId, null);

                emailInviteHolder = new EmailInviteHolder();
                emailInviteHolder.userImageView = (ImageView) row.findViewById(R.id.userImageView);
                emailInviteHolder.displayNameTextView = (TextView) row.findViewById(R.id.displayNameTextView);
                emailInviteHolder.emailNameTextView = (TextView) row.findViewById(R.id.emailNameTextView);
                emailInviteHolder.chekcBoxImageView = (ImageView) row.findViewById(R.id.checkBoxImageView);
                row.setTag(emailInviteHolder);

            } else {
                emailInviteHolder = (EmailInviteHolder) row.getTag();
            }

            final EmailInviteUserData emailInviteUserData = userDataList.get(position);
            if (emailInviteUserData != null) {

                Uri contactIdUri = emailInviteUserData.getContactIdUri();
                if (contactIdUri != null) {
                    // The photo is read and decoded on the UI thread each time a row is bound,
                    // with no cache.
                    Bitmap bitmap = getImageFromUri(contactIdUri);

                    if (bitmap != null) {
                        emailInviteHolder.userImageView.setImageBitmap(bitmap);
                    } else {
                        emailInviteHolder.userImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                    }
                } else {
                    emailInviteHolder.userImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                }

                if (CommonFunctions.checkForNonEmptyAndNonNullString(emailInviteUserData.getDisplayName())) {
                    emailInviteHolder.displayNameTextView.setText(emailInviteUserData.getDisplayName());
                } else {
                    emailInviteHolder.displayNameTextView.setText("");
                }

                if (CommonFunctions.checkForNonEmptyAndNonNullString(emailInviteUserData.getEmail())) {
                    emailInviteHolder.emailNameTextView.setText(emailInviteUserData.getEmail());
                } else {
                    emailInviteHolder.emailNameTextView.setText("");
                }

                final ImageView checkBoxImageView = emailInviteHolder.chekcBoxImageView;
                if (emailInviteUserData.isChecked()) {

                    checkBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
                } else {
                    checkBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
                }

                // The touch listener is replaced on every bind, so a recycled row toggles its
                // current entry and not the one it showed before.
                row.setOnTouchListener(new TintImageViewOnTouchListener(checkBoxImageView) {
                    @Override
                    public boolean onSuccessfulClick() {
                        // Toggles are ignored while the keyboard is up, so a tap that closes the
                        // keyboard through dispatchTouchEvent does not also flip a check mark. The
                        // change is written to the shared entry object, which is what the invite
                        // button reads.
                        if (!isKeyboardShowing) {
                            emailInviteUserData.setChecked(!emailInviteUserData.isChecked());
                            if (emailInviteUserData.isChecked()) {
                                checkBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
                            } else {
                                checkBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
                            }
                        }
                        return false;
                    }
                });
            } else {
                Log.e(TAG, "emailInviteUserData is null");
            }
            return row;
        }
    }
}
