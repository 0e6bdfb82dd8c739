/*
 * Lets the user type a city or lake name and look up its coordinates for the map. The Go button
 * hides the keyboard, checks the input and the connection, sets a busy flag, and starts a
 * location-lookup intent service tagged with this fragment's name. A receiver, registered only
 * between onResume and onPause, waits for LOCATION_FOR_NAME_FOUND with that tag. It clears the
 * busy state and rebroadcasts the result as SEARCH_LOCATION_FOR_NAME_FOUND with either coordinates
 * or an error. The same receiver handles ALERT_FRAGMENT_RESULT to close the no-connection alert
 * this fragment may show.
 */
package com.velnevel.fishhunter.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromExternalServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

public class SearchOnMapFragment extends Fragment {

    private static final String TAG = "SearchOnMapFragment";

    private LinearLayout searchOnMapFragmentRootLinearLayout;

    private LinearLayout dismissSearchOnMapFragmentLinearLayout;
    private EditText searchOnMapEnterCityOrLakeNameEditText;

    private ImageView searchOnMapGoImageView;

    /**
     * This flag is computed once in onCreateView, before createControlReferences reads it to size
     * the input text.
     */
    private boolean isDeviceTablet;

    private AlertFloatingFragment alertFloatingFragment;
    boolean isBusyGettingSearchLocationForName; // Is set to true when making an API call to get lat/lon

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_search_on_map, container, false);

        isDeviceTablet = NewCommonFunctions.checkIfDeviceIsTablet(getActivity());

        createControlReferences(root);

        return root;

    }



    public void createControlReferences(View root) {
        // Closing is not done here. The fragment only broadcasts a dismiss request, and the host
        // decides how to remove it.
        dismissSearchOnMapFragmentLinearLayout = (LinearLayout) root.findViewById(R.id.dismissSearchOnMapFragmentLinearLayout);

        //--Actions--//
        dismissSearchOnMapFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressDismissSearchOnMap();
            }
        });

        searchOnMapFragmentRootLinearLayout = (LinearLayout) root.findViewById(R.id.searchOnMapFragmentRootLinearLayout);

        // A tap anywhere on the root layout hides the soft keyboard.
        searchOnMapFragmentRootLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
            }
        });


        searchOnMapGoImageView = (ImageView) root.findViewById(R.id.searchOnMapGoImageView);

        //--Actions--//
        searchOnMapGoImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressGoButton();

                return false;
            }
        });
        searchOnMapEnterCityOrLakeNameEditText = (EditText) root.findViewById(R.id.searchOnMapEnterCityOrLakeNameEditText);
        // TextView.setTextSize(float) uses scaled pixels, so tablets get 20sp text.
        if (isDeviceTablet) {
            searchOnMapEnterCityOrLakeNameEditText.setTextSize(20.0f);
        }
    }

    /**
     * This clears the busy flag and the input. It runs on every resume and when a lookup result
     * arrives, so a result lost while paused cannot leave the Go button blocked.
     */
    public void resetSearchOnMapFragment() {

        isBusyGettingSearchLocationForName = false;
        searchOnMapEnterCityOrLakeNameEditText.setText("");

    }

    private void didPressDismissSearchOnMap() {
        // The dismiss flag is sent as the string "TRUE", not a boolean extra, so receivers must
        // read it with getStringExtra.
        Intent actionIntent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "SEARCH_LOCATION_FOR_NAME_FOUND");
        actionIntent.putExtra("DISMISS_SEARCH_ON_MAP_FRAGMENT", "TRUE");
        getActivity().sendBroadcast(actionIntent);
    }

    public void didPressGoButton() {

        dismissKeyboard();

        // The input is trimmed, so whitespace-only text counts as empty. It produces a
        // parameter-error broadcast with a localized message, and no service is started.
        if (searchOnMapEnterCityOrLakeNameEditText.getText().toString().trim().length() == 0) {
            Log.d(TAG, "ERROR IN getLocationForName searchOnMapEnterCityOrLakeNameEditText.getText().toString().trim().length() == 0 - DISPLAY ALERT FRAGMENT");
            Intent actionIntent = new Intent("com.velnevel.fishhunter.broadcast");
            actionIntent.putExtra("broadcastAction", "SEARCH_LOCATION_FOR_NAME_PARAMETER_ERROR");
            actionIntent.putExtra("ERROR", getResources().getString(R.string.can_not_have_an_empty_location_name));
            getActivity().sendBroadcast(actionIntent);
        } else {
            // Request the lat/lon of this location

            if (isBusyGettingSearchLocationForName) {
                // While a lookup is in flight, further taps only show a toast, so at most one
                // request runs at a time.
                NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.busy_getting_location), 1);
            } else {

                // Without a connection, the busy flag stays false and the no-connection alert is
                // shown instead.
                if (checkForValidConnection(true)) {
                    isBusyGettingSearchLocationForName = true;

                    // CALLING_ENTITY tags the request, so the result broadcast can be matched back
                    // to this fragment in performBroadcastAction.
                    Intent actionIntent = new Intent(getActivity(), GetDataFromExternalServices.GetLocationForNameIntentService.class);

                    actionIntent.putExtra("LOCATION_NAME", searchOnMapEnterCityOrLakeNameEditText.getText().toString().trim());
                    actionIntent.putExtra("CALLING_ENTITY", "SearchOnMapFragment");

                    getActivity().startService(actionIntent);
                }
            }

        }
    }

    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow needs the token of the field's window, so the keyboard is hidden
        // only while the field is attached.
        imm.hideSoftInputFromWindow(searchOnMapEnterCityOrLakeNameEditText.getWindowToken(), 0);
    }

    /**
     * A new receiver instance is created on each registration, and unregisterReceiver removes the
     * latest one.
     */
    BroadcastReceiver mReceiver;

    private void registerReceiver(){
        IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");

        //Map the intent filter to the receiver
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String broadcastAction = intent.getStringExtra("broadcastAction");
                // Broadcasts without a broadcastAction extra are ignored.
                if (broadcastAction != null) {
                    performBroadcastAction(context, intent, broadcastAction);
                }
            }
        };

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(getActivity(), mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver(){
        getActivity().unregisterReceiver(mReceiver);
    }

    //--onResume, onPause--//
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The reset runs before registration, so the busy flag is already cleared when the first
        // result can arrive.
        resetSearchOnMapFragment();

        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering in onPause pairs with registering in onResume, so each resume adds exactly
        // one receiver.
        unregisterReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //<editor-fold desc="Broadcast">
    public void performBroadcastAction(Context context, Intent intent, String action) {
        if (action.equals("LOCATION_FOR_NAME_FOUND")) {
            // The result must carry CALLING_ENTITY, which is compared without a null check.
            // Results for other callers are ignored.
            if (intent.getStringExtra("CALLING_ENTITY").equals("SearchOnMapFragment")) {
                resetSearchOnMapFragment();

                // An error extra is passed on unchanged. Otherwise the coordinates are forwarded,
                // and a missing lat or lon float reads as 0.
                if (intent.hasExtra("error")) {

                    Intent actionIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    actionIntent.putExtra("broadcastAction", "SEARCH_LOCATION_FOR_NAME_FOUND");
                    actionIntent.putExtra("error", intent.getStringExtra("error"));
                    getActivity().sendBroadcast(actionIntent);

                } else {
                    Intent actionIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    actionIntent.putExtra("broadcastAction", "SEARCH_LOCATION_FOR_NAME_FOUND");
                    actionIntent.putExtra("SEARCH_LOCATION_LAT", intent.getFloatExtra("LOCATION_FOR_NAME_LAT", 0));
                    actionIntent.putExtra("SEARCH_LOCATION_LON", intent.getFloatExtra("LOCATION_FOR_NAME_LON", 0));
                    getActivity().sendBroadcast(actionIntent);

                }

            }
        } else if (action.equals("ALERT_FRAGMENT_RESULT")) {
            // got the result from an AlertFragment
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            // Only alerts tagged with this fragment's name are handled. Both OK and
            // DISMISS_ALERT_FLOATING_FRAGMENT close it.
            if (callingEntity.equals("SearchOnMapFragment")) {
                // this is for me
                String message = intent.getStringExtra("RESULT");
                if (message.equals("OK")) {
                    dismissAlertFloatingFragment();
                } else if (message.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    // Dismiss the alert floating fragment
                    dismissAlertFloatingFragment();
                }
            }

        }
    }

    /**
     * Returns true only when an alert was held and removed. Clearing the reference makes a repeat
     * call a no-op that returns false.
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
    //</editor-fold>

    //<editor-fold desc="Alert">

    private boolean checkForValidConnection(boolean displayAlert) {

        // When displayAlert is true and the device is offline, the alert is shown as a side effect
        // before false is returned.
        boolean isConnectedToNet = IOUtils.checkConnectivity(getActivity());

        if (!isConnectedToNet) {
            if (displayAlert) {
                displayNoConnectionAlert();
            }
            return false;
        } else {
            return true;
        }
    }

    private void displayNoConnectionAlert() {
        // Any earlier alert is removed first, so the fragment holds at most one alert reference.
        // The alert is tagged SearchOnMapFragment so its result comes back through the receiver.
        dismissAlertFloatingFragment(); // Remove any Alert fragment if it was displayed before.

        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.searchOnMapFragmentMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), getActivity(), "SearchOnMapFragment");
    }
    //</editor-fold>

    public void removeFragment() {
        // A detached fragment has no activity, so removal is skipped rather than failing.
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm
                    .beginTransaction()
                    .remove(this)
                    .commit();
        }
    }

}
