/*
 * Search panel that takes a city or lake name, asks a location lookup service for its coordinates
 * and passes the result on to the rest of the app as a broadcast. Submitting the query runs
 * searchByQuery, which rejects blank text, refuses a second lookup while the busy flag is set,
 * checks connectivity and then starts GetDataFromExternalServices.GetLocationForNameIntentService
 * with the trimmed name and a calling-entity tag. A LOCATION_FOR_NAME_FOUND broadcast carrying
 * that tag is handled in performBroadcastAction and re-sent as SEARCH_LOCATION_FOR_NAME_FOUND with
 * either an error or the latitude and longitude. The receiver exists only between onResume and
 * onPause, so replies are handled only while the fragment is resumed, and each onResume clears the
 * busy flag and the query text.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromExternalServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

/**
 * Handles only submitted queries; typing does nothing until the user presses submit on the
 * SearchView.
 */
public class SearchOnMapFragmentV2 extends Fragment implements SearchView.OnQueryTextListener {

    private static final String TAG = "SearchOnMapFragment";


    /**
     * Set just before a lookup service is started and cleared only in resetSearchOnMapFragment,
     * which runs on each onResume; while it is true, a further submit shows a toast and starts no
     * lookup.
     */
    boolean isBusyGettingSearchLocationForName;


    private RelativeLayout searchOnMapFragmentMainRelativeLayout;
    private SearchView searchOnMapEnterCityOrLakeNameSearchView;
    private LinearLayout dismissSearchOnMapFragmentLinearLayout;
    private boolean isDeviceTablet;
    /**
     * The no-connection alert currently on screen, or null; dismissAlertFloatingFragment removes
     * it and sets it back to null, so at most one is held.
     */
    private AlertFloatingFragment alertFloatingFragment = null;
    /**
     * A new receiver is created on each registerReceiver call, and unregisterReceiver removes the
     * one stored here, so the two calls must stay paired.
     */
    BroadcastReceiver mReceiver;

    public SearchOnMapFragmentV2() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_on_map_v2, container, false);
        isDeviceTablet = NewCommonFunctions.checkIfDeviceIsTablet(getActivity());
        // The views must be looked up here before onResume runs, because resetSearchOnMapFragment
        // dereferences the search view.
        createControlReferences(v);
        return v;
    }


    /**
     * Looks up the views, wires the dismiss button and the query listener, and expands the search
     * field so it is open and focused when shown.
     */
    public void createControlReferences(View rootView) {

        dismissSearchOnMapFragmentLinearLayout = (LinearLayout) rootView.findViewById(R.id.dismissSearchOnMapFragmentLinearLayout);

        dismissSearchOnMapFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressDismissSearchOnMap();
            }
        });

        searchOnMapFragmentMainRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.searchOnMapFragmentMainRelativeLayout);
        searchOnMapFragmentMainRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This will prevent onClick events from falling through to the bottom layers !!
            }
        });

        searchOnMapEnterCityOrLakeNameSearchView = (SearchView) rootView.findViewById(R.id.searchOnMapEnterCityOrLakeNameSearchView);
        // With iconified-by-default off, the field stays open instead of collapsing to a search
        // icon.
        searchOnMapEnterCityOrLakeNameSearchView.setIconifiedByDefault(false);
        searchOnMapEnterCityOrLakeNameSearchView.setOnQueryTextListener(this);
        searchOnMapEnterCityOrLakeNameSearchView.onActionViewExpanded();


    }

    /**
     * Returns the panel to its idle state: a new lookup is allowed and the field is empty.
     */
    public void resetSearchOnMapFragment() {


        isBusyGettingSearchLocationForName = false;


        // The false argument clears the text without firing onQueryTextSubmit, so resetting never
        // starts a search.
        searchOnMapEnterCityOrLakeNameSearchView.setQuery("", false);


    }

    /**
     * Also called after every lookup reply, so a reply produces two broadcasts: this dismiss
     * request first, then the result.
     */
    private void didPressDismissSearchOnMap() {


        dismissKeyboard();

        Intent intent = new Intent("com.velnevel.fishhunter.broadcast");
        intent.putExtra("broadcastAction", "SEARCH_LOCATION_FOR_NAME_FOUND");
        intent.putExtra("DISMISS_SEARCH_ON_MAP_FRAGMENT", "TRUE");
        sendAppBroadcast(intent);

    }

    /**
     * Order of checks: blank text, then busy flag, then connectivity; only when all three pass is
     * the lookup service started.
     */
    public void searchByQuery() {

        // Trimming makes whitespace-only input such as "   " count as empty and take the error
        // path.
        if (searchOnMapEnterCityOrLakeNameSearchView.getQuery().toString().trim().length() == 0) {

            Log.d(TAG, "ERROR IN getLocationForName searchOnMapEnterCityOrLakeNameEditText.getText().toString().trim().length() == 0 - DISPLAY ALERT FRAGMENT");


            // The empty-name error is not shown here; it is sent as a broadcast with a localized
            // message for another part of the app to display.
            Intent intent = new Intent("com.velnevel.fishhunter.broadcast");
            intent.putExtra("broadcastAction", "SEARCH_LOCATION_FOR_NAME_PARAMETER_ERROR");
            intent.putExtra("ERROR", getResources().getString(R.string.can_not_have_an_empty_location_name));

            sendAppBroadcast(intent);

            return;

        }

        if (isBusyGettingSearchLocationForName) {

            NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.busy_getting_location), Toast.LENGTH_LONG);


        } else {

            if (checkForValidConnection(true)) {

                // The flag is set before the service starts, so a fast second submit is rejected
                // even if no reply has arrived yet.
                isBusyGettingSearchLocationForName = true;

                Intent getLocationForNameIntent = new Intent(getActivity(), GetDataFromExternalServices.GetLocationForNameIntentService.class);
                getLocationForNameIntent.putExtra("LOCATION_NAME", searchOnMapEnterCityOrLakeNameSearchView.getQuery().toString().trim());
                // The service is expected to echo this tag back, and performBroadcastAction
                // compares it to pick out replies meant for this fragment.
                getLocationForNameIntent.putExtra("CALLING_ENTITY", "SearchOnMapFragment");

                getActivity().startService(getLocationForNameIntent);


            }


        }


    }

    public void dismissKeyboard() {

        Context context = getContext();
        // getContext returns null once the fragment is detached; in that case hiding the keyboard
        // is skipped.
        if (context != null) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchOnMapEnterCityOrLakeNameSearchView.getWindowToken(), 0);

        }
    }

    /**
     * Listens on the app's shared broadcast action; RECEIVER_NOT_EXPORTED limits delivery to
     * broadcasts from this app.
     */
    private void registerReceiver() {

        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("broadcastAction");

                // Broadcasts without a broadcastAction extra are ignored.
                if (action != null) {
                    SearchOnMapFragmentV2.this.performBroadcastAction(context, intent, action);
                }


            }
        };
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);


    }

    private void unregisterReceiver() {
        getActivity().unregisterReceiver(mReceiver);
    }

    private void sendAppBroadcast(Intent intent) {
        // Setting the package makes the broadcast explicit to this app, which matches the
        // not-exported receivers listening for it.
        intent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();


        // The reset runs before the receiver is registered, so the busy flag is already cleared
        // when a reply can be handled.
        resetSearchOnMapFragment();
        registerReceiver();


    }

    @Override
    public void onPause() {
        super.onPause();


        unregisterReceiver();


    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Dispatches the two actions this fragment reacts to; other actions on the shared channel,
     * including the ones this fragment sends itself, match no branch and are dropped.
     */
    public void performBroadcastAction(Context context, Intent intent, String action) {

        if (action.equals("LOCATION_FOR_NAME_FOUND")) {

            // Other callers of the same lookup service receive the same action, so only replies
            // tagged for this fragment are handled.
            if (intent.getStringExtra("CALLING_ENTITY").equals("SearchOnMapFragment")) {

                didPressDismissSearchOnMap();

                if (intent.hasExtra("error")) {


                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "SEARCH_LOCATION_FOR_NAME_FOUND");
                    broadcastIntent.putExtra("error", intent.getStringExtra("error"));

                    sendAppBroadcast(broadcastIntent);


                } else {


                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    // A reply without coordinates falls back to 0.0f for each value.
                    float tempSearchLocationLat = intent.getFloatExtra("LOCATION_FOR_NAME_LAT", 0.0f);
                    float tempSearchLocationLon = intent.getFloatExtra("LOCATION_FOR_NAME_LON", 0.0f);

                    broadcastIntent.putExtra("broadcastAction", "SEARCH_LOCATION_FOR_NAME_FOUND");
                    broadcastIntent.putExtra("SEARCH_LOCATION_LAT", tempSearchLocationLat);
                    broadcastIntent.putExtra("SEARCH_LOCATION_LON", tempSearchLocationLon);

                    sendAppBroadcast(broadcastIntent);


                }


            }

        } else if (action.equals("ALERT_FRAGMENT_RESULT")) {

            // Both an OK press and an outside dismissal of this fragment's alert close it in the
            // same way.
            if (intent.getStringExtra("CALLING_ENTITY").equals("SearchOnMapFragment")) {

                String alertResult = intent.getStringExtra("RESULT");


                if (alertResult.equals("OK")) {

                    dismissAlertFloatingFragment();

                } else if (alertResult.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {

                    dismissAlertFloatingFragment();

                }

            }


        }


    }

    /**
     * Returns true when an alert was showing and has been removed, and false when there was none.
     */
    private boolean dismissAlertFloatingFragment() {

        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
            return true;
        }

        return false;


    }

    /**
     * Returns whether the device has connectivity; when it has none and the flag is true, it also
     * shows the no-connection alert.
     */
    private boolean checkForValidConnection(boolean displayAlertIfNoConnection) {

        if (!IOUtils.checkConnectivity(getActivity())) {

            if (displayAlertIfNoConnection) {
                displayNoConnectionAlert();
            }

            return false;

        } else {

            return true;

        }


    }

    private void displayNoConnectionAlert() {

        // Any earlier alert is removed first, so repeated failed submits do not stack alerts.
        dismissAlertFloatingFragment();

        // The alert is placed inside the main layout and tagged with the same calling-entity name
        // that the ALERT_FRAGMENT_RESULT branch checks.
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.searchOnMapFragmentMainRelativeLayout,
                50, getResources().getString(R.string.sorry),
                getResources().getString(R.string.you_need_a_valid_internet_connection),
                getActivity(),
                "SearchOnMapFragment");


    }

    /**
     * Does nothing once the fragment has no activity; otherwise it commits a transaction that
     * removes it.
     */
    public void removeFragment() {

        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }


    }

    /**
     * Returning false keeps the SearchView's own default submit handling.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        searchByQuery();
        return false;
    }

    /**
     * Returns false, so text changes get default handling and trigger no search.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        s.length();

        return false;
    }
}
