/*
 * Shows a floating panel where the user can sign in with email and password, sign up with email,
 * or sign in or sign up through Facebook. Each request is handed to an intent service together
 * with the entered data, and the results come back as broadcasts on the app's broadcast action.
 * The receiver registered in onResume passes those broadcasts to performBroadcastAction, which
 * updates the panel, sends follow-up requests or reports errors. Two static busy flags in
 * AppInstanceData block a second login or signup while one is running, and the error handlers
 * clear them. Alerts are floating fragments tracked in one field, and closing the panel is
 * requested by broadcast rather than done here directly.
 */
package com.velnevel.fishhunter.floatingFragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.customViews.CardLayout;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.fragments.BusyFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromExternalServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The busy overlay is added into basic_main_root_layout through the activity's fragment manager,
 * and every alert targets loginFragmentRootRelativeLayout, so the host must provide both IDs.
 */
public class LoginFloatingFragment extends Fragment {

    /**
     * Argument keys for the top margin of the content and the root layout ID
     */
    public static final String BUNDLE_KEY_MARGIN_DP_INT = "MARGIN_DP";
    public static final String BUNDLE_KEY_ROOT_LAYOUT_ID_INT = "LAYOUT_ID";

    /**
     * The tag comes from the runtime class, so a subclass gets its own tag. It is also passed as
     * the calling entity of every alert, and performBroadcastAction handles only alert results
     * carrying this value.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * Created in onCreate so it already exists when onCreateView registers the login button
     * callback with it. onActivityResult feeds results into it, and that is what makes the
     * FacebookCallback run.
     */
    private CallbackManager callbackManager;
    private LoginButton btnFButton;

    private EditText userNameEditText;
    private EditText userPasswordEditText;

    private EditText emailSignupScreenNameEditText, emailSignupEmailEditText, emailSignupPasswordEditText, emailSignupConfirmPasswordEditText;
    private ImageView emailSignupCancelImageView, emailSignupSignupImageView;

    /**
     * Read from the CALLING_ENTITY argument and sent back unchanged in the dismiss broadcast, so
     * whoever opened the panel can recognize its own request. Missing values become "".
     */
    private String callingEntityReturnValue;

    /**
     * Static, but it is looked up again from the default preferences on every save and load, so it
     * never carries stale state between calls.
     */
    private static SharedPreferences mSharedPreferences;
    private BroadcastReceiver mReceiver;
    /**
     * Set by removeFragment when no activity is attached. onAttach clears it and then performs the
     * removal once.
     */
    private boolean delayRemoveFragment;

    /**
     * The alert most recently shown through DialogUtils. Most paths remove the previous alert
     * before assigning a new one, and an OK or dismiss result for this panel's alerts sets the
     * field back to null.
     */
    private AlertFloatingFragment alertFloatingFragment;
    /**
     * A non-cancelable dialog shown while the Graph request for the Facebook id and email is
     * running. Both branches of the request callback close it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Non-null while an overlay has been added. This keeps repeated showBusyFragment calls during
     * one request from stacking overlays.
     */
    private BusyFragment busyFragment;
    private boolean isGettingFacebookData = false;
    /**
     * Made visible when a login request starts. It is hidden again by login errors, by the
     * Facebook signup step and by the duplicate-account result.
     */
    private ProgressBar loginProgressBar;

    private RelativeLayout btnFacebookConnectRelativeLayout;
    private CardLayout emailCardLayout;
    private ImageView emailButton;

    private RelativeLayout dismissLoginFloatingFragmentRelativeLayout;
    private LinearLayout layoutLinearEmail;
    private RelativeLayout layoutRelativeHeaderTitle;

    /**
     * Shown in place of emailCardLayout during the Facebook signup step. The two are swapped
     * together by showHideFacebookScreenNameSection.
     */
    private LinearLayout facebookScreenNameLinearLayout;
    private TextView facebookScreenNameEditText;
    private ImageView submitFacebookScreenNameImageView;

    /**
     * Logs out any active Facebook session so each opening starts without one. It then reads the
     * calling entity and top margin from the arguments, or from the saved state when there are no
     * arguments, positions the content and wires up the controls.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.popup_my_account_basic_layout, container, false);

        // Logout of any active facebook session
        //
        CommonFunctions.logoutFaceBookSession();

        Bundle bundle = getArguments();
        LinearLayout mainContentRelativeLayout = (LinearLayout) view.findViewById(R.id.mainContentLinearLayout);
        // When arguments are present they take priority over savedInstanceState. The chosen bundle
        // is then passed to onSaveInstanceState, which only calls the superclass.
        if (bundle != null) {

            callingEntityReturnValue = bundle.getString("CALLING_ENTITY", "");

            // The margin defaults to 0 dp, which places the content centered horizontally at the
            // top. For example, MARGIN_DP 50 pushes it down by 50 dp converted to pixels, and -1
            // centers it both ways.
            setMarginForRootLayout(mainContentRelativeLayout, bundle.getInt(BUNDLE_KEY_MARGIN_DP_INT, 0));

            // Save in the bundle
            //
            onSaveInstanceState(bundle);
        } else {

            callingEntityReturnValue = savedInstanceState.getString("CALLING_ENTITY", "");

            setMarginForRootLayout(mainContentRelativeLayout, savedInstanceState.getInt(BUNDLE_KEY_MARGIN_DP_INT, 0));

            // Save in the bundle
            //
            onSaveInstanceState(savedInstanceState);
        }
        // This needs callbackManager, which onCreate has already created by the time the view is
        // inflated.
        createControlReferences(view);

        return view;
    }

    /**
     * Copies the current layout params into RelativeLayout params, so the rules and margins set
     * here only take effect when the content's parent is a RelativeLayout. The pixel conversion
     * runs even for -1, but in that case its result is not used.
     */
    private void setMarginForRootLayout(View mainContentRelativeLayout, int intMargin) {
        int convertDpsToPixels = CommonFunctions.convertDpsToPixel(getActivity(), intMargin);
        RelativeLayout.LayoutParams mainContentRelativeLayoutParams = new RelativeLayout.LayoutParams(mainContentRelativeLayout.getLayoutParams());
        // -1 is a marker value meaning "center vertically too". Any other value is a top margin in
        // dp.
        if (intMargin == -1) {
            // Set in the middle of parent
            mainContentRelativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            Log.v(TAG, "set in middle of parent true");

        } else {
            mainContentRelativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            mainContentRelativeLayoutParams.setMargins(0, convertDpsToPixels, 0, 0);

        }
        mainContentRelativeLayout.setLayoutParams(mainContentRelativeLayoutParams);

    }

    /**
     * Adds the overlay to the activity's basic_main_root_layout, not to this fragment's view.
     * Nothing happens while one is already tracked.
     */
    public void showBusyFragment() {
        if (busyFragment == null) {

            busyFragment = new BusyFragment();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.basic_main_root_layout, busyFragment);
            transaction.commit();
        }
    }

    /**
     * Asks the overlay to remove itself and clears the field, so the next showBusyFragment adds a
     * fresh one. Nothing happens when no overlay is shown.
     */
    public void hideBusyFragment() {
        if (busyFragment != null) {
            busyFragment.removeFragment();
            busyFragment = null;
        }
    }

    /**
     * Looks up every view used elsewhere in the class and attaches the listeners. The image
     * buttons use TintImageViewOnTouchListener, whose onSuccessfulClick runs each button's action.
     */
    private void createControlReferences(View view) {
        // user login card
        final CardLayout loginCardLayout = (CardLayout) view.findViewById(R.id.loginCardLayout);
        emailCardLayout = (CardLayout) view.findViewById(R.id.emailCardLayout);

        final ImageView alreadyRegisteredButtonImageView = (ImageView) view.findViewById(R.id.alreadyRegisteredButtonImageView);
        alreadyRegisteredButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {

                // Marks the button unclickable as the sign-in card flips. Nothing in this class
                // makes it clickable again.
                alreadyRegisteredButtonImageView.setClickable(false);
                loginCardLayout.flipCard();
                return true;
            }
        });

        // The SDK LoginButton is used behind the custom container below. setFragment(this) sends
        // the login activity result to this fragment's onActivityResult.
        btnFButton = (LoginButton) view.findViewById(R.id.btnFConnect);
        btnFButton.setBackgroundColor(Color.TRANSPARENT);
        btnFButton.setFragment(this);

        // Callback registration
        btnFButton.setReadPermissions(Arrays.asList(new String[]{"public_profile", "email"}));
        // A successful login goes on to fetch the user's id and email. Cancel and error do
        // nothing, so the panel stays as it is.
        btnFButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                getFacbookUserData(accessToken);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });
        // This container acts as the visible Facebook button. After the connectivity check (which
        // shows an alert when offline), any unexpired token is logged out so that clicking the SDK
        // button starts a fresh login instead of offering to log out.
        btnFacebookConnectRelativeLayout = (RelativeLayout) view.findViewById(R.id.btnFacebookConnectRelativeLayout);
        btnFacebookConnectRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkForValidConnection(true)) {
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

                    if (isLoggedIn) {
                        LoginManager.getInstance().logOut();
                    }
                    btnFButton.callOnClick();

                }
            }
        });

        // Flips the email card to show the signup form. The button then stays unclickable, in the
        // same way as the already-registered button.
        emailButton = (ImageView) view.findViewById(R.id.emailButtonImageView);
        emailButton.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {

                emailButton.setClickable(false);
                emailCardLayout.flipCard();
                return true;
            }
        });

        userNameEditText = (EditText) view.findViewById(R.id.signin_user_name_edittext);
        userPasswordEditText = (EditText) view.findViewById(R.id.signin_password_edittext);

        ImageView loginButton = (ImageView) view.findViewById(R.id.login_button_imageview);
        // Starts the password login, which runs its own checks before anything is sent.
        loginButton.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                loginUsingRegularCredentials();
                return true;
            }
        });

        // Tapping this area asks the host to close the panel. While a login is running, a toast is
        // shown instead.
        dismissLoginFloatingFragmentRelativeLayout = (RelativeLayout) view.findViewById(R.id.dismissLoginFloatingFragmentRelativeLayout);
        dismissLoginFloatingFragmentRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressDismissLoginFloatingFragment();
            }
        });

        emailSignupScreenNameEditText = (EditText) view.findViewById(R.id.emailSignupScreenNameEditText);
        emailSignupEmailEditText = (EditText) view.findViewById(R.id.emailSignupEmailEditText);
        emailSignupPasswordEditText = (EditText) view.findViewById(R.id.emailSignupPasswordEditText);
        emailSignupConfirmPasswordEditText = (EditText) view.findViewById(R.id.emailSignupConfirmPasswordEditText);
        emailSignupCancelImageView = (ImageView) view.findViewById(R.id.emailSignupCancelImageView);
        // Cancelling signup closes the whole panel; it does not flip the card back.
        emailSignupCancelImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressCancelSignup();
                return false;
            }

        });

        emailSignupSignupImageView = (ImageView) view.findViewById(R.id.emailSignupSignupImageView);
        emailSignupSignupImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressSignup();
                return false;
            }

        });

        // Taps on the background areas only hide the keyboard.
        layoutLinearEmail = (LinearLayout) view.findViewById(R.id.layoutLinearEmail);
        layoutLinearEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
            }
        });
        layoutRelativeHeaderTitle = (RelativeLayout) view.findViewById(R.id.layoutRelativeHeaderTitle);
        layoutRelativeHeaderTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
            }
        });

        loginProgressBar = (ProgressBar) view.findViewById(R.id.loginProgressBar);

        facebookScreenNameLinearLayout = (LinearLayout) view.findViewById(R.id.facebookScreenNameLinearLayout);
        facebookScreenNameEditText = (TextView) view.findViewById(R.id.facebookScreenNameEditText);
        submitFacebookScreenNameImageView = (ImageView) view.findViewById(R.id.submitFacebookScreenNameImageView);
        // Sends the Facebook signup with the screen name entered during the Facebook signup step.
        submitFacebookScreenNameImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                signupWithFacebookAccount();
                return false;
            }

        });
    }

    /**
     * Runs its checks in a fixed order and shows the first failure: email format, then the trimmed
     * password length from 6 to 20 inclusive, then the login busy flag, then connectivity. For
     * example, "abc12" has 5 characters and gets the length alert. It is also called after an
     * email signup, with the fields filled in from the broadcast.
     */
    private void loginUsingRegularCredentials() {
        String login_user_name = userNameEditText.getText().toString().trim();
        String login_password = userPasswordEditText.getText().toString().trim();
        if (!NewCommonFunctions.isValidEmail(login_user_name)) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout, 50, getActivity().getString(R.string.error), getActivity().getString(R.string.email_format_is_invalid), getActivity(), TAG);
        } else {
            if (login_password.length() >= 6 && login_password.length() <= 20) {
                // The flag is a static field in AppInstanceData, so a login started on any screen
                // also blocks this one.
                if (AppInstanceData.isBusyLoggingIn) {
                    NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.busy_logging_in), Toast.LENGTH_LONG);
                } else {
                    if (checkForValidConnection(true)) {
                        // The flag is set before the service starts. In this class it is cleared
                        // only by the login error broadcasts.
                        AppInstanceData.isBusyLoggingIn = true;
                        loginProgressBar.setVisibility(View.VISIBLE);
                        // The password login sends USER_PASSWORD. The Facebook login sends FBID
                        // under the same service instead.
                        Intent login = new Intent(getActivity(), GetDataFromExternalServices.LoginToFishhunterIntentService.class);
                        login.putExtra("USER_EMAIL", login_user_name);
                        login.putExtra("USER_PASSWORD", login_password);
                        getActivity().startService(login);
                    }
                }
            } else {
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout, 50, getActivity().getString(R.string.error), getResources().getString(R.string.password_must_be_6_to_20_characters), getActivity(), TAG);
            }

        }
    }

    /**
     * Hides the keyboard first, because the panel may be removed by the handler of the dismiss
     * broadcast.
     */
    private void didPressCancelSignup() {
        dismissKeyboard();
        didPressDismissLoginFloatingFragment();

    }

    /**
     * Passing true replaces the email card with the screen name section, and false restores the
     * card.
     */
    private void showHideFacebookScreenNameSection(boolean showScreenNameSection) {
        if (showScreenNameSection) {
            facebookScreenNameLinearLayout.setVisibility(View.VISIBLE);
            emailCardLayout.setVisibility(View.GONE);
        } else {
            facebookScreenNameLinearLayout.setVisibility(View.GONE);
            emailCardLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the Facebook signup from three places: the screen name field, the sign-in email field
     * (filled in by the GO_TO_FACEBOOK_SIGNUP_PAGE broadcast) and the Facebook ID stored in
     * myUserInfo by the earlier Graph fetch. It therefore depends on that fetch having run.
     */
    private void signupWithFacebookAccount() {
        if (checkForValidConnection(true)) {
            // The old alert is removed before the busy check, so a blocked attempt shows only the
            // toast.
            dismissAlertFloatingFragment();
            if (AppInstanceData.isBusySigningUpForFishhunter) {
                NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.busy_signing_up_for_fishhunter), Toast.LENGTH_LONG);
            } else {

                // The overlay appears before the flag is set. The signup error broadcasts remove
                // it and clear the flag, and the Facebook signup success broadcast removes it
                // before logging in.
                showBusyFragment();

                AppInstanceData.isBusySigningUpForFishhunter = true;

                String signupScreenName = facebookScreenNameEditText.getText().toString().trim();
                String signupEmail = userNameEditText.getText().toString().trim();

                Intent signup = new Intent(getActivity(), GetDataFromExternalServices.SignupForFishhunterIntentService.class);
                signup.putExtra("SIGNUP_SCREEN_NAME", signupScreenName);
                signup.putExtra("SIGNUP_EMAIL_ADDRESS", signupEmail);
                signup.putExtra("SIGNUP_FBID", AppInstanceData.myUserInfo.getFacebookID());
                getActivity().startService(signup);
            }
        }
    }

    /**
     * Checks run in this order: form completeness, connectivity, busy flag. The signup is sent
     * with a password instead of a Facebook ID, and success comes back as
     * DID_FINISH_SIGNING_UP_FOR_FISHHUNTER, which fills in the sign-in fields and logs in.
     */
    private void didPressSignup() {
        dismissKeyboard();
        if (checkIfComplete()) {
            if (checkForValidConnection(true)) {
                dismissAlertFloatingFragment();
                if (AppInstanceData.isBusySigningUpForFishhunter) {
                    NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.busy_signing_up_for_fishhunter), Toast.LENGTH_LONG);
                } else {

                    showBusyFragment();

                    AppInstanceData.isBusySigningUpForFishhunter = true;

                    String signupScreenName = emailSignupScreenNameEditText.getText().toString().trim();
                    String signupEmail = emailSignupEmailEditText.getText().toString().trim();
                    String signupPassword = emailSignupPasswordEditText.getText().toString().trim();

                    Intent signup = new Intent(getActivity(), GetDataFromExternalServices.SignupForFishhunterIntentService.class);
                    signup.putExtra("SIGNUP_SCREEN_NAME", signupScreenName);
                    signup.putExtra("SIGNUP_EMAIL_ADDRESS", signupEmail);
                    signup.putExtra("SIGNUP_PASSWORD", signupPassword);
                    getActivity().startService(signup);
                }
            }

        }

    }

    /**
     * Stops at the first failed check and shows only that alert. For example, screen name "Bob", a
     * non-empty email and password "abc" fail the third check (3 < 6), so the email format is
     * never examined. All values are trimmed before they are tested.
     */
    private boolean checkIfComplete() {
        boolean itIsComplete = true;
        if (emailSignupScreenNameEditText.getText().toString().trim().length() == 0) {
            itIsComplete = false;
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout, 50, getActivity().getString(R.string.incomplete), getResources().getString(R.string.please_enter_screen_name), getActivity(), TAG);
        } else if (emailSignupEmailEditText.getText().toString().trim().length() == 0) {
            itIsComplete = false;
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout, 50, getActivity().getString(R.string.incomplete), getResources().getString(R.string.please_enter_email_address), getActivity(), TAG);
        } else if (emailSignupPasswordEditText.getText().toString().trim().length() < 6) {
            itIsComplete = false;
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout, 50, getActivity().getString(R.string.incomplete), getResources().getString(R.string.password_must_be_at_least_six_characters), getActivity(), TAG);
        } else if (emailSignupConfirmPasswordEditText.getText().toString().trim().length() < 6) {
            itIsComplete = false;
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout, 50, getActivity().getString(R.string.incomplete), getResources().getString(R.string.confirm_password_must_be_at_least_six_characters), getActivity(), TAG);
        } else if (!NewCommonFunctions.isValidEmail(emailSignupEmailEditText.getText().toString().trim())) {
            itIsComplete = false;
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout, 50, getActivity().getString(R.string.incomplete), getResources().getString(R.string.email_format_is_invalid), getActivity(), TAG);
        } else if (!emailSignupPasswordEditText.getText().toString().trim().equals(emailSignupConfirmPasswordEditText.getText().toString().trim())) {
            itIsComplete = false;
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout, 50, getActivity().getString(R.string.incomplete), getResources().getString(R.string.passwords_do_not_match), getActivity(), TAG);
        }
        return itIsComplete;
    }

    /**
     * Returns the result of IOUtils.checkConnectivity. The alert appears only when displayAlert is
     * true, and every caller in this class passes true.
     */
    private boolean checkForValidConnection(boolean displayAlert) {
        boolean isConnected = true;
        if (!IOUtils.checkConnectivity(getActivity())) {
            isConnected = false;
            if (displayAlert) {
                displayNoConnectionAlert();
            }
        }
        return isConnected;
    }

    /**
     * Replaces any current alert with the no-connection alert.
     */
    private void displayNoConnectionAlert() {
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout, 50, getActivity().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), getActivity(), TAG);
    }

    /**
     * Can be called when no alert is shown. Setting the field to null makes repeated calls do
     * nothing.
     */
    private void dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    /**
     * The callback manager is created here, before onCreateView, because createControlReferences
     * registers the login button callback with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize Facebook callback manager
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Refuses to close while a login is running. Otherwise it broadcasts a LOGIN_FLOATING_FRAGMENT
     * dismiss request carrying the calling entity, and leaves the removal to whoever handles that
     * action. This panel's own receiver also gets the broadcast, but performBroadcastAction has no
     * branch for it.
     */
    public void didPressDismissLoginFloatingFragment() {
        if (AppInstanceData.isBusyLoggingIn) {
            NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.busy_logging_in), Toast.LENGTH_LONG);
        } else {

            Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "LOGIN_FLOATING_FRAGMENT");
            broadcastIntent.putExtra("RESULT", "DISMISS_LOGIN_FLOATING_FRAGMENT");
            broadcastIntent.putExtra("CALLING_ENTITY", callingEntityReturnValue);
            getActivity().sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Checks connectivity with CommonFunctions, which shows no alert, so when offline nothing
     * happens. Otherwise it shows a non-cancelable progress dialog and asks the Graph API for the
     * user's id and email. The callback stores them in a new myUserInfo and logs in when an email
     * came back. Graph errors and parse failures show an alert, while exceptions raised while
     * building the request are only printed.
     */
    private void getFacbookUserData(AccessToken accessToken) {
        try {

            if (CommonFunctions.checkConnectivity(getActivity())) {
                progressDialog = ProgressDialog.show(getActivity(), "Getting Facebook Data", getActivity().getString(R.string.pleaseWait), true, false);
                GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (response.getError() == null) {

                            if ((progressDialog != null) && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            try {
                                // Replaces the shared myUserInfo with a fresh object, so fields
                                // left over from an earlier user do not survive.
                                AppInstanceData.myUserInfo = new UserInfo();

                                if (CommonFunctions.checkForExistanceOfJsonStringObject(object, "id")) {
                                    AppInstanceData.myUserInfo.setFacebookID(object.getString("id"));
                                }
                                if (CommonFunctions.checkForExistanceOfJsonStringObject(object, "email")) {
                                    AppInstanceData.myUserInfo.setEmail(object.getString("email"));
                                }

                                // Without an email there is nothing to log in with, so an alert is
                                // shown instead of a login request.
                                if (CommonFunctions.checkForNonEmptyAndNonNullString(AppInstanceData.myUserInfo.getEmail())) {

                                    // Now login with email and fb id
                                    loginUsingFacebookCredentials();
                                } else {

                                    dismissAlertFloatingFragment();
                                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout,
                                            50,
                                            getResources().getString(R.string.sorry),
                                            getResources().getString(R.string.an_error_occurred_while_trying_to_get_facebook_data),
                                            getActivity(),
                                            TAG);

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                dismissAlertFloatingFragment();
                                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout,
                                        50,
                                        getResources().getString(R.string.sorry),
                                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_facebook_data),
                                        getActivity(),
                                        TAG);
                            }


                        } else {

                            if ((progressDialog != null) && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            dismissAlertFloatingFragment();
                            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout,
                                    50,
                                    getResources().getString(R.string.sorry),
                                    getResources().getString(R.string.an_error_occurred_while_trying_to_get_facebook_data),
                                    getActivity(),
                                    TAG);
                        }
                    }
                });

                Bundle parameters = new Bundle();
                // Limits the response to the two fields read above.
                parameters.putString("fields", "id, email");
                request.setParameters(parameters);
                request.executeAsync();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Hides the keyboard for each of the six text fields. It reads their window tokens, so it must
     * only run after createControlReferences.
     */
    public void dismissKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(userNameEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(userPasswordEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(emailSignupScreenNameEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(emailSignupEmailEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(emailSignupPasswordEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(emailSignupConfirmPasswordEditText.getWindowToken(), 0);
    }

    /**
     * Reads the email and Facebook ID stored in myUserInfo by the Graph fetch, and hides the
     * screen name section so the email card is back. It then goes through the same busy and
     * connectivity checks as the password login, but sends FBID instead of a password.
     */
    private void loginUsingFacebookCredentials() {


        String login_user_name = AppInstanceData.myUserInfo.getEmail().trim();
        String login_facebook_id = AppInstanceData.myUserInfo.getFacebookID().trim();
        // hide the screen name section
        //
        showHideFacebookScreenNameSection(false);

        if (AppInstanceData.isBusyLoggingIn) {
            NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.busy_logging_in), Toast.LENGTH_LONG);
        } else {
            if (checkForValidConnection(true)) {
                AppInstanceData.isBusyLoggingIn = true;
                loginProgressBar.setVisibility(View.VISIBLE);
                Intent login = new Intent(getActivity(), GetDataFromExternalServices.LoginToFishhunterIntentService.class);
                login.putExtra("USER_EMAIL", login_user_name);
                login.putExtra("FBID", login_facebook_id);
                getActivity().startService(login);
            }
        }

    }

    /**
     * Creates a new receiver on each call and registers it as not exported, so only broadcasts
     * from this app reach it. Intents without a broadcastAction extra are ignored.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //UI update here
                //
                String action = intent.getStringExtra("broadcastAction");
                if (action != null) {
                    performBroadcastAction(context, intent, action);
                }
            }
        };
        ContextCompat.registerReceiver(getActivity(), mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Paired with registerReceiver through onResume and onPause. Broadcasts sent while the panel
     * is paused are never seen here.
     */
    private void unregisterReceiver() {
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Routes app broadcasts by their action string. Service results start the next step or report
     * errors, and unknown actions are ignored.
     */
    public void performBroadcastAction(Context context, Intent intent, String action) {
        if (action.equals("ALERT_FRAGMENT_RESULT")) {


            // Only alerts created by this panel are handled, because their calling entity equals
            // TAG.
            if (intent.hasExtra("CALLING_ENTITY") && intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                if (intent.getStringExtra("RESULT").equals("OK") || intent.getStringExtra("RESULT").equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();

                }
            }

        } else if (action.equals("DID_FINISH_SIGNING_UP_FOR_FISHHUNTER")) {
            // An email signup succeeded. The returned email and password are put into the sign-in
            // fields, and the normal password login runs, including its validation.
            if (intent.hasExtra("SIGNUP_EMAIL")) {
                userNameEditText.setText(intent.getStringExtra("SIGNUP_EMAIL"));
            }
            if (intent.hasExtra("SIGNUP_PASSWORD")) {
                userPasswordEditText.setText(intent.getStringExtra("SIGNUP_PASSWORD"));
            }

            loginUsingRegularCredentials();
        } else if (action.equals("DID_FINISH_SIGNING_UP_FOR_FISHHUNTER_USING_FACEBOOK")) {
            // login using facebook credentials
            //
            hideBusyFragment();
            // The overlay from the Facebook signup is removed before logging in with the stored
            // email and Facebook ID.
            loginUsingFacebookCredentials();


        } else if (action.equals("ERROR_WITH_STRING")) {
            // The service named in ERROR_ENTITY decides which busy flag and indicators are reset.
            // The message is upper-cased with the default locale, so "invalid password" becomes
            // "INVALID PASSWORD". Any other entity is ignored.
            String errorMessage = "";
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if (errorEntity.equals("SignupForFishhunterIntentService")) {
                dismissAlertFloatingFragment();
                hideBusyFragment();
                AppInstanceData.isBusySigningUpForFishhunter = false;
                errorMessage = intent.getStringExtra("error").toUpperCase(Locale.getDefault());
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        errorMessage,
                        getActivity(),
                        TAG);
            } else if (errorEntity.equals("LoginToFishhunterIntentService")) {
                AppInstanceData.isBusyLoggingIn = false;

                dismissAlertFloatingFragment();
                hideBusyFragment();
                loginProgressBar.setVisibility(View.INVISIBLE);
                errorMessage = intent.getStringExtra("error").toUpperCase(Locale.getDefault());
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        errorMessage,
                        getActivity(),
                        TAG);
            }

        } else if (action.equals("ERROR_NO_STRING")) {
            // Follows the same routing as ERROR_WITH_STRING but shows fixed messages, because no
            // error text is sent.
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if (errorEntity.equals("SignupForFishhunterIntentService")) {
                dismissAlertFloatingFragment();
                hideBusyFragment();
                AppInstanceData.isBusySigningUpForFishhunter = false;
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_signing_up_for_fishhunter),
                        getActivity(),
                        TAG);
            } else if (errorEntity.equals("LoginToFishhunterIntentService")) {
                AppInstanceData.isBusyLoggingIn = false;

                dismissAlertFloatingFragment();
                hideBusyFragment();
                loginProgressBar.setVisibility(View.INVISIBLE);
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_login),
                        getActivity(),
                        TAG);
            }

        } else if (action.equals("DID_FINISH_LOGGING_IN")) {
            // Saves only the email. A non-empty password merely removes any stored one. The
            // follow-up UPDATE_FOR_LOGIN_STATUS broadcast also reaches this receiver, which turns
            // it into a dismiss request.
            hideBusyFragment();
            // Save the email to sharedPrefrences (the password is not kept)
            String mEmailAddress = "";
            String mPassword = "";
            if (intent.hasExtra("LOGIN_EMAIL")) {
                mEmailAddress = intent.getStringExtra("LOGIN_EMAIL");
            }
            if (intent.hasExtra("LOGIN_PASSWORD")) {
                mPassword = intent.getStringExtra("LOGIN_PASSWORD");
            }

            saveCredentialsToSharedPreferences(mEmailAddress, mPassword);
            // Now send broadcast to activities to update for the login status
            Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
            broadcastIntent.putExtra("broadcastAction", "UPDATE_FOR_LOGIN_STATUS");
            getActivity().sendBroadcast(broadcastIntent);
        } else if (action.equals("UPDATE_FOR_LOGIN_STATUS")) {

            // Any login status update closes the panel through the same busy-checked dismiss
            // request.
            didPressDismissLoginFloatingFragment();

        } else if (action.equals("GO_TO_FACEBOOK_SIGNUP_PAGE")) {
            // Show the screen name section
            loginProgressBar.setVisibility(View.INVISIBLE);

            // SIGNUP_EMAIL, a facebook email
            //
            if (intent.hasExtra("SIGNUP_EMAIL")) {
                // This action moves to the Facebook signup step. The email goes into the sign-in
                // field, where signupWithFacebookAccount reads it.
                userNameEditText.setText(intent.getStringExtra("SIGNUP_EMAIL"));
            }
            // turn on the facebook screen name section
            showHideFacebookScreenNameSection(true);

        } else if (action.equals("ADDED_FACEBOOK_ID_TO_EXISTING_ACCOUNT")) {
            // Handled like DID_FINISH_LOGGING_IN plus a direct dismiss request. A second dismiss
            // request may follow when the UPDATE_FOR_LOGIN_STATUS broadcast comes back, if the
            // receiver is still registered.
            hideBusyFragment();
            // Save the email to sharedPrefrences (the password is not kept)
            String mEmailAddress = "";
            String mPassword = "";
            if (intent.hasExtra("LOGIN_EMAIL")) {
                mEmailAddress = intent.getStringExtra("LOGIN_EMAIL");
            }
            if (intent.hasExtra("LOGIN_PASSWORD")) {
                mPassword = intent.getStringExtra("LOGIN_PASSWORD");
            }

            saveCredentialsToSharedPreferences(mEmailAddress, mPassword);
            // Now send broadcast to activities to update for the login status
            Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
            broadcastIntent.putExtra("broadcastAction", "UPDATE_FOR_LOGIN_STATUS");
            getActivity().sendBroadcast(broadcastIntent);
            // Dismiss the LoginFloatingFragment
            didPressDismissLoginFloatingFragment();
        } else if (action.equals("ACCOUNT_ALREADY_EXISTS_BUT_COULD_NOT_ADD_FACEBOOK_ID")) {
            // Only the progress bar is hidden here; the busy overlay and the busy flags are left
            // as they are.
            dismissAlertFloatingFragment();
            loginProgressBar.setVisibility(View.INVISIBLE);


            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.loginFragmentRootRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.an_error_occurred_while_trying_to_signup_with_your_facebook_account_you_have_an_account_with_the_same_facebook_id_but_a_different_email_address),
                    getActivity(),
                    TAG);
        }
    }

    // Save the email to sharedpreferences. The password is not kept: after a password login, one
    // stored before is removed.
    private void saveCredentialsToSharedPreferences(String emailAddress, String password) {

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        SharedPreferences.Editor edit = mSharedPreferences.edit();

        boolean itWasCommitted = false;
        boolean emailAddressSuccessful = false;
        boolean passwordSuccessful = false;

        if (CommonFunctions.checkForNonEmptyAndNonNullString(emailAddress)) {
            edit.putString("LOGIN_EMAIL",
                    emailAddress);
            emailAddressSuccessful = true;
        }
        if (CommonFunctions.checkForNonEmptyAndNonNullString(password)) {
            edit.remove("LOGIN_PASSWORD");
            passwordSuccessful = true;
        }
        if (passwordSuccessful || emailAddressSuccessful) {

            itWasCommitted = edit.commit();
            if (!itWasCommitted) {
                Log.e(TAG, "ERROR IN saveCredentialsToSavedPreferences");
            }
        }
    }

    /**
     * Pre-fills the sign-in email field from LOGIN_EMAIL on each resume. When nothing is stored,
     * the field keeps its current text.
     */
    private void getCredentialsFromSharedPreferences() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String email = mSharedPreferences.getString("LOGIN_EMAIL", "").trim();
        if (CommonFunctions.checkForNonEmptyAndNonNullString(email)) {


            userNameEditText.setText(email);
        }
    }

    /**
     * Runs after the view exists, so the fields used by the credential load are set. A new
     * receiver is registered every time the panel resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // You can start receiving your Broadcast Receiver when
        // your activity is not paused (UI is active).
        registerReceiver();
        // Get SharedPreferences
        //
        getCredentialsFromSharedPreferences();

    }

    /**
     * Needed because setFragment(this) routes the Facebook login result here. Without this
     * forwarding, onSuccess would never run.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Unregisters the receiver added in onResume, so each registration is matched by exactly one
     * unregistration.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stop receiving broadcasts while paused
        unregisterReceiver();


    }

    /**
     * Hides the keyboard for the two sign-in fields using HIDE_NOT_ALWAYS. It reads getActivity()
     * and the field tokens, so it relies on the view having been created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(userNameEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputMethodManager.hideSoftInputFromWindow(userPasswordEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    /**
     * Only calls the superclass. onCreateView passes its bundle through here, which adds nothing
     * of this panel's own.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    // Removes the fragment now, or on the next attach if there is no activity yet
    public void removeFragment() {
        // Hides the keyboard and removes the alert before removing the fragment, since neither is
        // cleaned up by the removal itself.
        if (getActivity() != null) {
            dismissKeyboard();
            dismissAlertFloatingFragment();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .remove(LoginFloatingFragment.this).commit();
        } else
            delayRemoveFragment = true;
    }

    /**
     * Carries out a removal that was requested while detached, once, and only when an activity and
     * its fragment manager are available.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (delayRemoveFragment) {
            delayRemoveFragment = false;
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.beginTransaction()
                            .remove(LoginFloatingFragment.this).commit();
                }
            }
        }
    }

}
