/*
 * Shows a floating panel where the user types a new password twice, checks it locally and reports
 * the outcome to the rest of the app with a broadcast whose broadcastAction is
 * PASSWORD_FLOATING_FRAGMENT and whose CALLING_ENTITY echoes the caller's. The error alerts, login
 * prompt and login panel it opens through DialogUtils are held in fields so they can be removed
 * later. Their answers come back through performBroadcastAction, which matches CALLING_ENTITY
 * against the tag each panel was created with. removeFragment tears down the panel and its
 * children, and defers the removal to onAttach when no activity is present.
 */
package com.velnevel.fishhunter.floatingFragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.interfaces.BroadcastFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

public class PasswordFloatingFragment extends BroadcastFragment {

    public static final String BUNDLE_KEY_ROOT_LAYOUT_ID_INT =          "LAYOUT_ID";

    /**
     * Caller identifier read from the CALLING_ENTITY argument. Both outgoing broadcasts send it
     * back unchanged, so the listener can tell which caller a result belongs to.
     */
    private String callingEntityReturnValue;

    private EditText mNewPasswordEditText, mConfirmPasswordEditText;
    private RelativeLayout mButtonRelativeLayout;

    private View mainContentContainer;

    private ImageView passwordSettingSetButtonImageview;

    /**
     * Simple class name, set in the constructor. Besides logging, it is the CALLING_ENTITY tag for
     * plain alerts and the prefix of the login prompt and login panel tags.
     */
    private String TAG;

    /**
     * Currently tracked OK alert (validation, connectivity or session warning), or null when none
     * is tracked.
     */
    private AlertFloatingFragment alertFloatingFragment;

    /**
     * Set when removeFragment runs while no activity is attached; onAttach consumes it and
     * performs the removal.
     */
    private boolean delayRemoveFragment;

    /**
     * Yes/no prompt asking the user to log in, created with the tag TAG_DISPLAY_LOGIN_FRAGMENT.
     */
    private AlertFloatingFragment notLoggedInAlertFloatingFragment;

    /**
     * Login panel opened after a YES to the login prompt, created with the tag
     * TAG_LOGIN_FLOATING_FRAGMENT.
     */
    private LoginFloatingFragment loginFloatingFragment;

    private LinearLayout dismissPasswordFloatingFragmentLinearLayout;


    public PasswordFloatingFragment() {
        TAG = this.getClass().getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set before the view is created; a missing CALLING_ENTITY becomes the
        // empty string.
        Bundle args = getArguments();

        callingEntityReturnValue = args.getString("CALLING_ENTITY", "");

        // The container is only checked: a non-RelativeLayout container is logged and inflation
        // still goes ahead.
        if (!(container instanceof RelativeLayout)) {
            Log.e(TAG, "your root layout of the calling activity must have relativeLayout at the root");
            Log.e(TAG, "current root layout"+container.getClass().getSimpleName() );
        }

        View returnView = inflater.inflate(R.layout.dialog_fragment_password_setting, container, false);

        mainContentContainer = returnView.findViewById(R.id.mainContentContainer);
        // Forces the content container to the screen width kept in AppInstanceData, then
        // invalidates so the new width is drawn.
        mainContentContainer.getLayoutParams().width = AppInstanceData.SCREEN_SIZE_WIDTH;
        mainContentContainer.invalidate();

        // Must run after mainContentContainer is assigned, because createControlReferences
        // attaches a click listener to it.
        createControlReferences(returnView);

        mNewPasswordEditText.requestFocus();



        return returnView;
    }

    /**
     * Hides the soft keyboard for the windows of both password fields and does nothing when the
     * fragment has no activity. Both fields must already be bound by createControlReferences.
     */
    public void dismissKeyboard(){
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity != null){
            InputMethodManager imm = (InputMethodManager)fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mNewPasswordEditText.getWindowToken(), 0);

             imm = (InputMethodManager)fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mConfirmPasswordEditText.getWindowToken(), 0);
        }
    }

    /**
     * Binds the views and wires three handlers: a tap on the content container hides the keyboard,
     * the dismiss area broadcasts a dismissal, and the set button validates and submits.
     */
    private void createControlReferences(View view) {
        mainContentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissKeyboard();
            }
        });

        dismissPasswordFloatingFragmentLinearLayout = (LinearLayout)view.findViewById(R.id.dismissPasswordFloatingFragmentLinearLayout);
        dismissPasswordFloatingFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "CLICKED");
                didPressDismissPasswordFloatingFragment();
            }
        });

        mNewPasswordEditText = (EditText) view.findViewById(R.id.password_setting_new_password_edittext);
        mConfirmPasswordEditText = (EditText) view.findViewById(R.id.password_setting_confirm_password_edittext);

        passwordSettingSetButtonImageview = view.findViewById(R.id.passwordSettingSetButtonImageview);

        mButtonRelativeLayout = (RelativeLayout) view.findViewById(R.id.password_setting_button_relativelayout);
        mButtonRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(passwordSettingSetButtonImageview) {
            @Override
            public boolean onSuccessfulClick() {
                // Both entries are trimmed before any check, so surrounding spaces never count: "
                // abc12 " becomes "abc12", length 5, and fails the length check.
                String newPassword = mNewPasswordEditText.getText().toString().trim();
                String confirmedPassword = mConfirmPasswordEditText.getText().toString().trim();

                dismissKeyboard();

                // Accepted lengths are 6 to 20 inclusive, so 6 and 20 pass while 5 and 21 show an
                // error alert. Length is checked first, so a short pair that matches still gets
                // the length error.
                if (newPassword.length() < 6 || newPassword.length() > 20){
                    alertFloatingFragment =
                            DialogUtils.okFloatingFragment(R.id.accountActivityMainRelativeLayout,
                                    50, getString(R.string.error),
                                    getString(R.string.password_must_be_at_least_six_characters),
                                    getActivity(), TAG);

                } else if(!newPassword.equals(confirmedPassword)) {

                    alertFloatingFragment =
                            DialogUtils.okFloatingFragment(R.id.accountActivityMainRelativeLayout,
                                    50, getString(R.string.error),
                                    getString(R.string.passwords_do_not_match),
                                    getActivity(), TAG);
                }else{


                    // Once the input is valid, any tracked alert, login prompt or login panel is
                    // removed before the next step opens its own panel or sends the result.
                    dismissAllFragments();

                    // A logged-out user gets a yes/no prompt instead of a submission. Its answer
                    // arrives as ALERT_FRAGMENT_RESULT carrying the _DISPLAY_LOGIN_FRAGMENT tag.
                    if (AppInstanceData.myAppData.getIsUserLoggedIn() == false){
                        notLoggedInAlertFloatingFragment =
                                DialogUtils.yesNoFloatingFragment(R.id.accountActivityMainRelativeLayout,
                                        50, getString(R.string.must_login), getString(R.string.not_logged_in_message_general),
                                        getActivity(), TAG+"_DISPLAY_LOGIN_FRAGMENT");

                    }else{

                        // Without connectivity, checkForValidConnection shows its own alert and
                        // nothing is sent. Otherwise the trimmed new password goes out with RESULT
                        // SUCCESS, and setPackage limits delivery to this app's package.
                        if (checkForValidConnection(true)){
                            Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                            broadcastIntent.putExtra("broadcastAction", "PASSWORD_FLOATING_FRAGMENT");
                            broadcastIntent.putExtra("RESULT", "SUCCESS");
                            broadcastIntent.putExtra("NEW_PASSWORD", newPassword);
                            broadcastIntent.putExtra("CALLING_ENTITY", callingEntityReturnValue);
                            broadcastIntent.setPackage(getActivity().getPackageName());
                            getActivity().sendBroadcast(broadcastIntent);
                        }
                    }
                }

                return true;
            }
        });

        mNewPasswordEditText.requestFocus();
    }


    /**
     * Returns whether IOUtils reports connectivity. When it does not and the flag is true, a
     * no-connection alert is shown first.
     */
    private boolean checkForValidConnection(boolean shouldDisplayInternetAlert) {
        if (IOUtils.checkConnectivity(getActivity()) == false){
            if (shouldDisplayInternetAlert){
                displayNoConnectionAlert();
            }


            return false;
        }

        return true;
    }

    /**
     * Any tracked alert is removed first, so only one is held in alertFloatingFragment.
     */
    private void displayNoConnectionAlert() {
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.accountActivityMainRelativeLayout, 50,getResources().getString(R.string.sorry) , getResources().getString(R.string.you_need_a_valid_internet_connection), getActivity(), TAG);
    }


    /**
     * The keyboard and every child panel are cleared while the activity is still reachable, and
     * only then is this fragment removed. When detached, the removal is deferred to onAttach.
     */
    public void removeFragment(){
        if(getActivity() != null) {
            dismissKeyboard();
            dismissAlertFloatingFragment();
            dismissAllFragments();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }else{
            delayRemoveFragment = true;
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Completes a removal requested while the fragment had no activity. The flag is cleared
        // first so the removal happens once.
        if (delayRemoveFragment){
            delayRemoveFragment = false;

            FragmentActivity activity = getActivity();

            if (activity != null){
                FragmentManager fm = activity.getSupportFragmentManager();
                if (fm != null){
                    fm.beginTransaction().remove(this).commit();
                }
            }
        }
    }

    /**
     * Asks the listener to close this panel rather than removing itself, sending RESULT
     * DISMISS_PASSWORD_FLOATING_FRAGMENT together with the caller's CALLING_ENTITY.
     */
    private void didPressDismissPasswordFloatingFragment() {
        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
        broadcastIntent.putExtra("broadcastAction", "PASSWORD_FLOATING_FRAGMENT");
        broadcastIntent.putExtra("RESULT", "DISMISS_PASSWORD_FLOATING_FRAGMENT");
        broadcastIntent.putExtra("CALLING_ENTITY", callingEntityReturnValue);
        getActivity().sendBroadcast(broadcastIntent);
    }

    //MARK: this function dismisses all other fragments but not itself.
    private boolean dismissAllFragments(){
        // Runs all three removals without stopping early, and returns true if at least one panel
        // was tracked.
        boolean didDismissSomething = false;

        if (dismissAlertFloatingFragment()){
            didDismissSomething = true;
        }

        if (dismissLoginFloatingFragment()){
            didDismissSomething = true;
        }

        if (dismissNotLoggedInAlertFloatingFragment()){
            didDismissSomething = true;
        }

        return didDismissSomething;
    }



    /**
     * Each of the three dismiss helpers removes its panel, nulls the field so a second call does
     * nothing, and reports whether anything was removed.
     */
    private boolean dismissLoginFloatingFragment(){
        if (loginFloatingFragment != null){
            loginFloatingFragment.removeFragment();
            loginFloatingFragment = null;
            return true;
        }
        return false;
    }

    private boolean dismissNotLoggedInAlertFloatingFragment(){
        if (notLoggedInAlertFloatingFragment != null){
            notLoggedInAlertFloatingFragment.removeFragment();
            notLoggedInAlertFloatingFragment = null;
            return true;
        }
        return false;
    }

    private boolean dismissAlertFloatingFragment(){
        if (alertFloatingFragment != null){
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
            return true;
        }
        return false;
    }

    @Override
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
        Log.d(TAG, "broadcastAction="+broadcastAction);
        Log.d(TAG, "intent="+intent);


        if (broadcastAction.equals("Undefined SessionID")
                ||
                broadcastAction.equals("Invalid SessionID")){
            dismissAllFragments();
            alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(getActivity(), R.id.accountActivityMainRelativeLayout, "");
            intent.getStringExtra("ERROR_ENTITY");

        }else if (broadcastAction.equals("ERROR_WITH_STRING")){
            intent.getStringExtra("ERROR_ENTITY");
            Log.e(TAG, "found error with ERROR_WITH_STRING");
        }else if (broadcastAction.equals("ERROR_NO_STRING")){
            intent.getStringExtra("ERROR_ENTITY");
            Log.e(TAG, "found error with ERROR_NO_STRING");

        }else if(broadcastAction.equals("LOGIN_FLOATING_FRAGMENT")){
            String callingEntity =  intent.getStringExtra("CALLING_ENTITY");
            // The expected tag is TAG plus _LOGIN_FLOATING_FRAGMENT, e.g.
            // PasswordFloatingFragment_LOGIN_FLOATING_FRAGMENT. Success and dismissal both just
            // close the login panel and leave the password fields for another try.
            if (callingEntity.equals(TAG+"_LOGIN_FLOATING_FRAGMENT")){

                String result = intent.getStringExtra("RESULT");
                if (result.equals("SUCCESS")
                        ||
                    result.equals("DISMISS_LOGIN_FLOATING_FRAGMENT")
                        ) {
                    Log.d(TAG, "here");
                    dismissLoginFloatingFragment();
                }
            }
        }else if(broadcastAction.equals("ALERT_FRAGMENT_RESULT")){

            String callingEntity =  intent.getStringExtra("CALLING_ENTITY");

            // YES checks connectivity again, clears the prompt and opens the login panel. NO, or
            // dismissing the prompt, only clears it.
            if (callingEntity.equals(TAG+"_DISPLAY_LOGIN_FRAGMENT")){
                String result = intent.getStringExtra("RESULT");
                if (result.equals("YES")) {
                    if (checkForValidConnection(true)){
                        dismissAllFragments();
                        loginFloatingFragment = DialogUtils.LoginFragment(R.id.accountActivityMainRelativeLayout, 50, getActivity(), TAG+"_LOGIN_FLOATING_FRAGMENT");
                    }
                }else if (result.equals("NO")
                        ||
                        result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
                    dismissAllFragments(); // dismiss not logged in fragment
                }
            }
            else if (callingEntity.equals(TAG)){
                String result = intent.getStringExtra("RESULT");
                if (result.equals("OK")
                        ||
                        result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }
        }
    }
}
