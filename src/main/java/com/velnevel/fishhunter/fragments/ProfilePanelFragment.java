/*
 * Shows a user's profile counts (public and private catches and pins, following, followers) and
 * reacts to taps on those areas. updateFragmentWithUserInfo fills in the counts and decides
 * whether the profile belongs to the logged-in user. It is also the only place the following and
 * follower click listeners are attached. Taps check login state and connectivity, then either show
 * an alert floating fragment inside the container given to setFloatingFragmentContainerId, start
 * FollowActivity, or broadcast a request for the map or catches screen. The floating fragments
 * report back through broadcasts that performBroadcastAction matches by their CALLING_ENTITY tag.
 */
package com.velnevel.fishhunter.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnevel.fishhunter.FollowActivity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoginFloatingFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragment;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;

// Displays information about a user.

public class ProfilePanelFragment extends BroadcastFragment {

    /**
     * The runtime class name. It is passed as the CALLING_ENTITY of the alerts shown here, and
     * with suffixes for the login prompt and the login fragment, so performBroadcastAction can
     * recognise its own results.
     */
    private final String TAG = this.getClass().getName();

    // Controls
    private TextView publicCatchTextview;
    private TextView privateCatchTextview;
    private TextView publicPinTextview;
    private TextView privatePinTextview;
    private TextView followingTextView;
    private TextView followersTextView;
    private TextView myCatchesTextView;
    private LinearLayout profilePanelPinContainerLinearLayout;
    private LinearLayout myCatchesScoreLinearLayout;
    private LinearLayout followingLinearLayout;
    private LinearLayout followerLinearLayout;

    // Floating fragments
    private AlertFloatingFragment alertFloatingFragment;
    private LoginFloatingFragment loginFloatingFragment;
    private AlertFloatingFragment notLoggedInAlertFloatingFragment;

    /**
     * Id of the layout that hosts the floating fragments. It stays 0 until
     * setFloatingFragmentContainerId is called.
     */
    private int mainRelativeLayoutId;
    /**
     * A placeholder UserInfo is set in createControlReferences, so the pin and catch taps have an
     * object to read before updateFragmentWithUserInfo supplies the real one.
     */
    private UserInfo mUserInfo;
    /**
     * True only when a user is logged in and the shown profile's useridx equals the logged-in
     * user's. It chooses between the "you" and "this user" wording of the alerts.
     */
    private boolean isUserInfoMine;

    // ------------------------------------------------------------------------------------------------
    //
    // Create
    //
    // ------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_profile_panel, container, false);
        createControlReferences(fragmentView);
        return fragmentView;
    }

    /**
     * Runs on every updateFragmentWithUserInfo call and replaces the previous listeners. Until the
     * first call, taps on following and followers do nothing.
     */
    private void changeConfigurationAccordingToMode() {
        View.OnClickListener onClickFollowingListener = new View.OnClickListener() {
            public void onClick(View v) {
                didPressFollowing();
            }
        };
        View.OnClickListener onClickFollowerListener = new View.OnClickListener() {
            public void onClick(View v) {
                didPressFollower();
            }
        };
        followingLinearLayout.setOnClickListener(onClickFollowingListener);
        followerLinearLayout.setOnClickListener(onClickFollowerListener);
    }

    /**
     * Order of checks: clear floating fragments, require login, require connectivity (which shows
     * its own alert on failure), then show an alert for zero followers or open FollowActivity.
     */
    private void didPressFollower() {
        // Clear all floating fragments
        dismissAllFragments();

        // Login is checked before connectivity, so a logged-out user who is offline sees the login
        // message and not the connection one.
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            dismissAllFragments();
            alertFloatingFragment = DialogUtils.okFloatingFragment(mainRelativeLayoutId, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), getActivity(), TAG);
            return;
        }
        if (checkForValidConnection(true)) {
            dismissAllFragments();
            // For example, on the user's own profile with 0 followers, the alert reads "you don't
            // have any followers". With 5 followers, FollowActivity opens in follower mode for
            // this profile's useridx.
            if (mUserInfo.getNumberOfFollowers() == 0) {
                String s;
                if (isUserInfoMine)
                    s = getResources().getString(R.string.you_dont_have_any_followers);
                else
                    s = getActivity().getString(R.string.this_user_doesn_t_have_any_followers);
                alertFloatingFragment = DialogUtils.okFloatingFragment(mainRelativeLayoutId, 50, getResources().getString(R.string.sorry), s, getActivity(), TAG);
                return;
            } else {
                // Open followers page.
                Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(getActivity(), FollowActivity.class);
                // FollowActivity receives the list mode, asks for no Done button in the header,
                // and gets the profile's user index so it lists that user's connections.
                intent.putExtra("MODE", FollowActivity.MY_FOLLOWER_MODE);
                intent.putExtra("ADD_DONE_BUTTON_TO_HEADER", false);
                intent.putExtra("OTHER_USER_IDX", mUserInfo.getUseridx());
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Same flow as didPressFollower, but checks the following count and opens FollowActivity in
     * following mode.
     */
    private void didPressFollowing() {
        // Clear all floating fragments
        dismissAllFragments();

        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            dismissAllFragments();
            alertFloatingFragment = DialogUtils.okFloatingFragment(mainRelativeLayoutId, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), getActivity(), TAG);
            return;
        }
        if (checkForValidConnection(true)) {
            if (mUserInfo.getNumberOfFollowings() == 0) {
                String s;
                if (isUserInfoMine)
                    s = getResources().getString(R.string.you_are_not_following_any_users);
                else
                    s = getActivity().getString(R.string.this_user_isnt_following_any_users);
                alertFloatingFragment = DialogUtils.okFloatingFragment(mainRelativeLayoutId, 50, getResources().getString(R.string.sorry), s, getActivity(), TAG);
                return;
            } else {
                // Open following page.
                Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(getActivity(), FollowActivity.class);
                intent.putExtra("MODE", FollowActivity.MY_FOLLOWING_MODE);
                intent.putExtra("ADD_DONE_BUTTON_TO_HEADER", false);
                intent.putExtra("OTHER_USER_IDX", mUserInfo.getUseridx());
                getActivity().startActivity(intent);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------
    //
    // Views
    //
    // ------------------------------------------------------------------------------------------------

    //
    // Create Control References
    //
    private void createControlReferences(View view) {
        // Placeholder until updateFragmentWithUserInfo replaces it.
        mUserInfo = new UserInfo();
        publicCatchTextview = view.findViewById(R.id.profile_panel_public_catch_textview);
        privateCatchTextview = view.findViewById(R.id.profile_panel_private_catch_textview);
        publicPinTextview = view.findViewById(R.id.profile_panel_public_pin_textview);
        privatePinTextview = view.findViewById(R.id.profile_panel_private_pin_textview);
        followingTextView = view.findViewById(R.id.profile_panel_following_textview);
        followersTextView = view.findViewById(R.id.profile_panel_followers_textview);
        myCatchesTextView = view.findViewById(R.id.profile_panel_mycatches_textview);
        myCatchesScoreLinearLayout = view.findViewById((R.id.profile_panel_mycatches_score_linearlayout));
        followingLinearLayout = view.findViewById((R.id.profile_panel_following_linearlayout));
        followerLinearLayout = view.findViewById((R.id.profile_panel_follower_linearlayout));
        profilePanelPinContainerLinearLayout = view.findViewById(R.id.profilePanelPinContainerLinearLayout);
        profilePanelPinContainerLinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only connectivity is checked for the pin tap; unlike the catch and follow taps,
                // it does not require login.
                if (!checkForValidConnection(true)) {  // Check for valid connection when pressing BUTTON.
                    return;
                }
                if (mUserInfo.getNumberOfPublicPins() == 0) {
                    // User must have at least one public pin to see the map show
                    String s;
                    if (isUserInfoMine)
                        s = getResources().getString(R.string.you_dont_have_any_public_pins_to_view);
                    else
                        s = getActivity().getString(R.string.this_user_doesn_t_have_any_public_pins_to_view);
                    // The current alert is removed before the new one is created, so the field
                    // keeps a reference to just one alert.
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(mainRelativeLayoutId, 50, getResources().getString(R.string.sorry), s, getActivity(), TAG);
                    return;
                }
                // Broadcast a request to show the map
                Intent intent = new Intent("com.velnevel.fishhunter.broadcast");
                // Whichever receiver handles the PUSH_MAP_ACTIVITY action opens the map. The null
                // check avoids a crash if the fragment was detached before the tap.
                intent.putExtra("broadcastAction", "PUSH_MAP_ACTIVITY");
                if (getActivity() != null) {
                    getActivity().sendBroadcast(intent);
                }
            }
        });
        // My catches
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                didPressCatches();
            }
        };
        myCatchesTextView.setOnClickListener(onClickListener);
        myCatchesScoreLinearLayout.setOnClickListener(onClickListener);
    }

    private void didPressCatches() {
        // Clear all floating fragments
        dismissAllFragments();
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            dismissAllFragments();
            alertFloatingFragment = DialogUtils.okFloatingFragment(mainRelativeLayoutId, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), getActivity(), TAG);
            return;
        }
        if (checkForValidConnection(true)) {
            dismissAllFragments();
            // On another user's profile only public catches can be shown, so zero public catches
            // blocks the request. For example, 0 public and 3 private catches stops here.
            if ((mUserInfo.getNumberOfPublicCatches() == 0) && (!isUserInfoMine)) {
                String s;
                s = getActivity().getString(R.string.this_user_doesn_t_have_any_public_catches_to_view);
                alertFloatingFragment = DialogUtils.okFloatingFragment(mainRelativeLayoutId, 50, getResources().getString(R.string.sorry), s, getActivity(), TAG);
                return;
            }
            // On the user's own profile private catches count too, so both counts must be zero to
            // block. For example, 0 public and 3 private catches falls through to the broadcast.
            if ((isUserInfoMine) && (mUserInfo.getNumberOfPublicCatches() == 0) && (mUserInfo.getNumberOfPrivateCatches() == 0)) {
                String s;
                s = getActivity().getString(R.string.you_dont_have_any_catches_to_view);
                alertFloatingFragment = DialogUtils.okFloatingFragment(mainRelativeLayoutId, 50, getResources().getString(R.string.sorry), s, getActivity(), TAG);
                return;
            } else {
                // Broadcast a request to refresh the catches
                Intent intent = new Intent("com.velnevel.fishhunter.broadcast");
                intent.putExtra("broadcastAction", "REFRESH_CATCHES_ACTIVITY");
                if (getActivity() != null) {
                    getActivity().sendBroadcast(intent);
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------------
    //
    // Events
    //
    // ------------------------------------------------------------------------------------------------

    public void updateFragmentWithUserInfo(UserInfo userInfo) {
        // Concatenating with "" turns each integer count into text for the TextViews.
        mUserInfo = userInfo;
        publicCatchTextview.setText("" + mUserInfo.getNumberOfPublicCatches());
        privateCatchTextview.setText("" + mUserInfo.getNumberOfPrivateCatches());
        publicPinTextview.setText("" + mUserInfo.getNumberOfPublicPins());
        privatePinTextview.setText("" + mUserInfo.getNumberOfPrivatePins());
        followingTextView.setText("" + mUserInfo.getNumberOfFollowings());
        followersTextView.setText("" + mUserInfo.getNumberOfFollowers());
        // Reset before the check, so a true value left from a previously shown profile does not
        // carry over.
        isUserInfoMine = false;
        if (AppInstanceData.myAppData.getIsUserLoggedIn()) {
            if (mUserInfo.getUseridx() == AppInstanceData.myUserInfo.getUseridx()) {
                isUserInfoMine = true;
            }
        }
        // Listeners are attached only after isUserInfoMine is settled, because their alerts depend
        // on it.
        changeConfigurationAccordingToMode();
    }

    public void removeFragment() {
        // getActivity() is dereferenced without a check, so the fragment must be attached when
        // this is called.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    // ------------------------------------------------------------------------------------------------
    //
    // General stuff and blah blah
    //
    // ------------------------------------------------------------------------------------------------

    private boolean checkForValidConnection(boolean displayAlert) {
        // When displayAlert is true, a failed check also replaces any open alert with the
        // no-connection alert.
        if (!IOUtils.checkConnectivity(getActivity())) {
            if (displayAlert) {
                displayNoConnectionAlert();
            }
            return false;
        }
        return true;
    }

    private void displayNoConnectionAlert() {
        dismissAlertFloatingFragment();
        String s;
        s = getResources().getString(R.string.you_need_a_valid_internet_connection);
        alertFloatingFragment = DialogUtils.okFloatingFragment(mainRelativeLayoutId, 50, getResources().getString(R.string.sorry), s, getActivity(), TAG);
    }

    // Stops at the first floating fragment that was dismissed
    public boolean dismissAllFragments() {
        boolean flag = false;
        // Checked in the order alert, login, not-logged-in. For example, with an alert and a login
        // fragment both open, the first call removes only the alert and returns true, and a second
        // call removes the login fragment.
        if (dismissAlertFloatingFragment()) {
            flag = true;
        } else if (dismissLoginFloatingFragment()) {
            flag = true;
        } else if (dismissNotLoggedInAlertFloatingFragment()) {
            flag = true;
        }
        return flag;
    }

    /**
     * Nulls the reference after removal, so repeated calls are no-ops that return false.
     */
    private boolean dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
            return true;
        }
        return false;
    }

    private boolean dismissLoginFloatingFragment() {
        if (loginFloatingFragment != null) {
            loginFloatingFragment.removeFragment();
            loginFloatingFragment = null;
            return true;
        }
        return false;
    }

    private boolean dismissNotLoggedInAlertFloatingFragment() {
        if (notLoggedInAlertFloatingFragment != null) {
            notLoggedInAlertFloatingFragment.removeFragment();
            notLoggedInAlertFloatingFragment = null;
            return true;
        }
        return false;
    }

    @Override
    public void performBroadcastAction(Context context, Intent intent, String receivedAction) {
        // Results are sorted first by receivedAction, then by the CALLING_ENTITY tag this fragment
        // gave the floating fragment. Both extras are dereferenced directly, so they must be
        // present in the intent.
        if (receivedAction.equals("ALERT_FRAGMENT_RESULT")) {
            // Result of the yes/no prompt that offers to log in. YES opens the login fragment only
            // if there is a connection, and NO or dismissing the prompt closes every floating
            // fragment.
            if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_DISPLAY_LOGIN_FRAGMENT")) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("YES")) {
                    if (checkForValidConnection(true)) {
                        dismissAllFragments();
                        loginFloatingFragment = DialogUtils.LoginFragment(mainRelativeLayoutId, 50, getActivity(), TAG + "_LOGIN_FLOATING_FRAGMENT");
                    }
                } else if (result.equals("NO") || result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    // Close all fragments
                    dismissAllFragments();
                }
            } else {
                // Plain OK alerts tagged with TAG; both acknowledging and dismissing close the
                // alert.
                if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                    String result = intent.getStringExtra("RESULT");
                    if (result.equals("OK")) {
                        dismissAlertFloatingFragment();
                    } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                        dismissAlertFloatingFragment();
                    }
                }
            }
        } else if (receivedAction.equals("LOGIN_FLOATING_FRAGMENT")) {
            // Login results: both success and dismissal close the login fragment.
            if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_LOGIN_FLOATING_FRAGMENT")) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("SUCCESS")) {
                    dismissLoginFloatingFragment();
                } else if (result.equals("DISMISS_LOGIN_FLOATING_FRAGMENT")) {
                    dismissLoginFloatingFragment();
                }
            }
        }
    }

    //-----------------
    // Setters
    //-----------------

    public void setFloatingFragmentContainerId(int mainRelativeLayoutId) {
        // Must be called before any tap that shows a floating fragment, since every DialogUtils
        // call uses this id as its container.
        this.mainRelativeLayoutId = mainRelativeLayoutId;
    }
}
