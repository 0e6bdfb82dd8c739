/*
 * Shows a floating panel that asks for an email address and, after a yes/no confirmation, starts
 * ResetPasswordIntentService to request a password reset. didPressGo checks the keyboard,
 * connectivity, the busy flag and the email format, then opens the confirmation prompt. Its YES
 * answer arrives in performBroadcastAction, which starts the service. The service's finish or
 * error broadcasts then hide the progress bar and either pass the success on or show an error
 * alert. The shared AppInstanceData.isBusyResettingPassword flag blocks a second request, and
 * blocks closing the panel, while a reset runs.
 */
package com.velnevel.fishhunter.floatingFragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.interfaces.BroadcastFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

public class ResetPasswordFloatingFragment extends BroadcastFragment {

    /**
     * Fully qualified class name (getName, not getSimpleName). It is the CALLING_ENTITY for plain
     * alerts and, with CONFIRM_RESET appended directly with no separator, for the confirmation
     * prompt.
     */
    private String TAG = this.getClass().getName();

    /**
     * Prefill for the email field; it stays empty unless the EMAIL_ADDRESS argument is present.
     */
    private String startingEmailAddress = "";

    private EditText emailAddressEditText;

    /**
     * Single tracked alert or prompt. Each new one is created only after the old one is removed.
     */
    private AlertFloatingFragment alertFloatingFragment;

    /**
     * Set by removeFragment while detached and consumed in onAttach.
     */
    private boolean delayRemoveFragment;

    private boolean isDeviceTablet;

    private ImageView goButtonImageView;

    private ProgressBar resetPasswordProgressBar;

    private LinearLayout resetPasswordMainLinearLayout;

    public ResetPasswordFloatingFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View returnView = inflater.inflate(R.layout.fragment_floating_reset_password, container, false);

        // Must run before createControlReferences, which writes startingEmailAddress into the
        // field. isDeviceTablet must likewise be known before the text size is chosen.
        decodeExtras();

        isDeviceTablet = NewCommonFunctions.checkIfDeviceIsTablet(getActivity());

        createControlReferences(returnView);

        return returnView;
    }

    /**
     * Requires an arguments bundle; without the EMAIL_ADDRESS key the prefill stays the empty
     * string.
     */
    private void decodeExtras() {
        Bundle bundle = getArguments();

        if (bundle.containsKey("EMAIL_ADDRESS")){
            startingEmailAddress = getArguments().getString("EMAIL_ADDRESS");
        }
    }

    private void createControlReferences(View returnView) {
        emailAddressEditText = returnView.findViewById(R.id.emailAddressEditText);
        emailAddressEditText.setText(startingEmailAddress);

        if (isDeviceTablet){
            // Tablets get 20sp text, since setTextSize with a bare number uses scaled pixels;
            // other devices keep the layout's size.
            emailAddressEditText.setTextSize(20);
        }

        goButtonImageView = returnView.findViewById(R.id.goButtonImageView);
        goButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressGo();
                return false;
            }
        });

        resetPasswordMainLinearLayout = returnView.findViewById(R.id.resetPasswordMainLinearLayout);
        // A tap on the main layout broadcasts a dismiss request instead of removing this fragment
        // directly.
        resetPasswordMainLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressDismissResetPasswordFragment();
            }
        });

        resetPasswordProgressBar = returnView.findViewById(R.id.resetPasswordProgressBar);
    }


    /**
     * Returns false when IOUtils reports no connectivity, showing a no-connection alert first if
     * asked to.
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

    private void displayNoConnectionAlert() {
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.resetPasswordMainRelativeLayout, 50,getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), getActivity(), TAG);
    }


    /**
     * Checks run in order: hide the keyboard, connectivity, the shared busy flag, then email
     * format. A running reset shows a toast and stops before any dialog. A valid address opens a
     * yes/no prompt tagged TAG+CONFIRM_RESET, and an invalid one opens an OK error alert tagged
     * TAG.
     */
    private void didPressGo() {
        dismissKeyboard();

        if (checkForValidConnection(true)){


            if (AppInstanceData.isBusyResettingPassword){
                NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.busy_resetting_password), 1);
                return;
            }

            if (isValidEmail(emailAddressEditText.getText().toString())){
                dismissAlertFloatingFragment();
                alertFloatingFragment =
                            DialogUtils.yesNoFloatingFragment(R.id.resetPasswordMainRelativeLayout, 50,
                                    getActivity().getString(R.string.reset_password_q),
                                    getActivity().getString(R.string.are_you_sure_you_want_to_reset_your_password_q),
                                    getActivity(), TAG+"CONFIRM_RESET");

            }else{
                dismissAlertFloatingFragment();
                alertFloatingFragment =
                        DialogUtils.okFloatingFragment(R.id.resetPasswordMainRelativeLayout, 50, getActivity().getString(R.string.error),
                                getActivity().getString(R.string.email_format_is_invalid), getActivity(), TAG);
            }
        }
    }

    /**
     * Closing is refused with a toast while a reset runs. Otherwise the listener is asked, through
     * DISMISS_RESET_PASSWORD_FRAGMENT, to remove the panel.
     */
    private void didPressDismissResetPasswordFragment(){
        dismissKeyboard();

        if (AppInstanceData.isBusyResettingPassword){
            NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.busy_resetting_password), 1);
            return;
        }else{
            Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");

            broadcastIntent.putExtra("broadcastAction", "DISMISS_RESET_PASSWORD_FRAGMENT");

            getActivity().sendBroadcast(broadcastIntent);
        }

    }

    /**
     * Removes the tracked alert, if any, and nulls the field so repeated calls do nothing.
     */
    private void dismissAlertFloatingFragment(){
        if(alertFloatingFragment != null){
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    /**
     * Null input returns false; any other input must match Android's built-in email pattern in
     * full.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Hides the keyboard for the email field's window; does nothing when detached.
     */
    public void dismissKeyboard(){
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity != null){

            InputMethodManager imm = (InputMethodManager)fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailAddressEditText.getWindowToken(), 0);
        }
    }


    @Override
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
        if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")){

            String callingEntity =  intent.getStringExtra("CALLING_ENTITY");
            if (callingEntity.equals(TAG)){
                String result = intent.getStringExtra("RESULT");
                if (result.equals("OK")
                        ||
                        result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }else if (callingEntity.equals(TAG+"CONFIRM_RESET")){
                String result = intent.getStringExtra("RESULT");
                // YES sets the shared busy flag before the service starts, so later Go or dismiss
                // taps are refused until the flag is cleared. The trimmed address is passed as
                // EMAIL_ADDRESS.
                if (result.equals("YES")) {
                    dismissAlertFloatingFragment();
                    resetPasswordProgressBar.setVisibility(View.VISIBLE);
                    AppInstanceData.isBusyResettingPassword = true;

                    Log.d(TAG, "START RESET PASSWORD INTENT SERVICE");

                    String emailAddress = emailAddressEditText.getText().toString().trim();

                    Intent resetPasswordIntentService = new Intent(getActivity(), GetDataFromServerServices.ResetPasswordIntentService.class);
                    resetPasswordIntentService.putExtra("EMAIL_ADDRESS", emailAddress);

                    getActivity().startService(resetPasswordIntentService);

                } else if (result.equals("NO")) {
                    dismissAlertFloatingFragment();
                }else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }
        }else if(broadcastAction.equals("DID_FINISH_RESETTING_PASSWORD")){
            // Hides the progress bar and passes the success on as SUCCESSFULLY_RESET_PASSWORD for
            // the listener to handle.
            resetPasswordProgressBar.setVisibility(View.INVISIBLE);

            Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
            broadcastIntent.putExtra("broadcastAction", "SUCCESSFULLY_RESET_PASSWORD");
            getActivity().sendBroadcast(broadcastIntent);
        }else if (broadcastAction.equals("ERROR_WITH_STRING")){
            String callingEntity = intent.getStringExtra("ERROR_ENTITY");
            // Errors from other services are ignored. Both error actions clear the progress bar
            // and the busy flag, then replace any alert with the same reset-failed message.
            if (callingEntity.equals("ResetPasswordIntentService")){
                resetPasswordProgressBar.setVisibility(View.INVISIBLE);
                AppInstanceData.isBusyResettingPassword = false;
                dismissAlertFloatingFragment();
                alertFloatingFragment =
                        DialogUtils.okFloatingFragment(R.id.resetPasswordMainRelativeLayout, 50,
                                getResources().getString(R.string.sorry),
                                getResources().getString(R.string.an_error_occurred_while_trying_reset_your_password),
                                getActivity(), TAG);

            }
        }else if(broadcastAction.equals("ERROR_NO_STRING")){
            String callingEntity = intent.getStringExtra("ERROR_ENTITY");
            if (callingEntity.equals("ResetPasswordIntentService")){
                resetPasswordProgressBar.setVisibility(View.INVISIBLE);
                AppInstanceData.isBusyResettingPassword = false;
                dismissAlertFloatingFragment();
                alertFloatingFragment =
                        DialogUtils.okFloatingFragment(R.id.resetPasswordMainRelativeLayout, 50,
                                getResources().getString(R.string.sorry),
                                getResources().getString(R.string.an_error_occurred_while_trying_reset_your_password),
                                getActivity(), TAG);

            }
        }
    }


    /**
     * Removes this fragment right away when an activity is attached, otherwise defers the removal
     * to onAttach.
     */
    public void removeFragment(){
        if(getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }else{
            delayRemoveFragment = true;
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Finishes a removal requested while detached. The flag is cleared first so it runs only
        // once.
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
}
