/*
 * Search panel used to choose a weather location by name: it sends the typed city or lake name to
 * a location lookup service and broadcasts the found coordinates together with that name.
 * Submitting the query runs searchByQuery, which rejects blank text, blocks a second lookup while
 * the busy flag is set, checks connectivity, stores the trimmed name and starts
 * GetDataFromExternalServices.GetLocationForNameIntentService with it and the calling-entity tag
 * SearchOnWeatherFragment. A LOCATION_FOR_NAME_FOUND broadcast carrying that tag is handled in
 * performBroadcastAction, which first requests the panel's dismissal and then sends
 * WEATHER_LOCATION_VALID_LOCATION_FOUND with either an error or the latitude, longitude and stored
 * name. The receiver is registered in onResume and removed in onPause, and each onResume also
 * clears the busy flag and the field.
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
 * Searches only when a query is submitted; text changes are ignored.
 */
public class SearchOnWeatherFragment extends Fragment implements SearchView.OnQueryTextListener {


    private static final String TAG = "SearchOnWeatherFragment";

    /**
     * Set when a lookup service is started and cleared only by resetSearchOnWeatherFragment in
     * onResume; while it is true, submits show a toast instead of starting a lookup.
     */
    boolean isBusyGettingSearchLocationForName;

    /**
     * The trimmed name sent with the most recent lookup, reported with its result.
     */
    private String searchedLocationName;


    private RelativeLayout searchOnWeatherFragmentMainRelativeLayout;
    private SearchView searchOnWeatherEnterCityOrLakeNameSearchView;
    private LinearLayout dismissSearchOnWeatherFragmentLinearLayout;
    private boolean isDeviceTablet;
    /**
     * The no-connection alert currently on screen, or null; it is cleared through
     * dismissAlertFloatingFragment.
     */
    private AlertFloatingFragment alertFloatingFragment = null;
    /**
     * Replaced on every registerReceiver call; unregisterReceiver removes the one stored here, so
     * register and unregister must alternate.
     */
    BroadcastReceiver mReceiver;

    public SearchOnWeatherFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_on_weather, container, false);
        isDeviceTablet = NewCommonFunctions.checkIfDeviceIsTablet(getActivity());
        // The views must be looked up before onResume, because the reset there uses the search
        // view.
        createControlReferences(v);
        return v;
    }


    /**
     * Looks up the views, connects the dismiss button and query listener, and opens the search
     * field ready for typing.
     */
    public void createControlReferences(View rootView) {


        dismissSearchOnWeatherFragmentLinearLayout = (LinearLayout) rootView.findViewById(R.id.dismissSearchOnWeatherFragmentLinearLayout);

        dismissSearchOnWeatherFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressDismissSearchOnWeather();
            }
        });

        searchOnWeatherFragmentMainRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.searchOnWeatherFragmentMainRelativeLayout);
        searchOnWeatherFragmentMainRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This will prevent onClick events from falling through to the bottom layers !!
            }
        });

        searchOnWeatherEnterCityOrLakeNameSearchView = (SearchView) rootView.findViewById(R.id.searchOnWeatherEnterCityOrLakeNameSearchView);
        searchOnWeatherEnterCityOrLakeNameSearchView.setIconifiedByDefault(false);
        searchOnWeatherEnterCityOrLakeNameSearchView.setOnQueryTextListener(this);
        // Expands the field and gives it focus as soon as the panel appears.
        searchOnWeatherEnterCityOrLakeNameSearchView.onActionViewExpanded();


    }

    /**
     * Brings the panel back to idle: lookups are allowed again and the field is empty.
     */
    public void resetSearchOnWeatherFragment() {


        isBusyGettingSearchLocationForName = false;


        // Passing false only clears the text and does not submit.
        searchOnWeatherEnterCityOrLakeNameSearchView.setQuery("", false);


    }

    /**
     * Hides the keyboard and asks, through the WEATHER_LOCATION_FRAGMENT action with its dismiss
     * flag, for this panel to be closed; every lookup reply runs this first as well.
     */
    private void didPressDismissSearchOnWeather() {


        dismissKeyboard();

        Intent intent = new Intent("com.velnevel.fishhunter.broadcast");
        intent.putExtra("broadcastAction", "WEATHER_LOCATION_FRAGMENT");
        intent.putExtra("DISMISS_WEATHER_LOCATION_FRAGMENT", "TRUE");
        sendAppBroadcast(intent);

    }

    /**
     * Checks in order for blank text, then the busy flag, then connectivity; a lookup starts only
     * when all three pass.
     */
    public void searchByQuery() {

        // Whitespace-only input such as "  " trims to length 0 and is reported as an empty name.
        if (searchOnWeatherEnterCityOrLakeNameSearchView.getQuery().toString().trim().length() == 0) {

            Log.d(TAG, "ERROR IN getLocationForName searchOnMapEnterCityOrLakeNameEditText.getText().toString().trim().length() == 0 - DISPLAY ALERT FRAGMENT");


            // The empty-name error is sent as a broadcast with a localized message, not shown by
            // this fragment.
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

                // The flag is set before the service starts, so a second submit that comes before
                // the reply is turned away.
                isBusyGettingSearchLocationForName = true;

                Intent getLocationForNameIntent = new Intent(getActivity(), GetDataFromExternalServices.GetLocationForNameIntentService.class);
                // Stored before the service starts, so the success reply can report this exact
                // trimmed text even if the field changes later.
                searchedLocationName = searchOnWeatherEnterCityOrLakeNameSearchView.getQuery().toString().trim();
                getLocationForNameIntent.putExtra("LOCATION_NAME", searchedLocationName);
                // Replies carry this tag back, which is how performBroadcastAction tells them
                // apart from lookups started by other screens.
                getLocationForNameIntent.putExtra("CALLING_ENTITY", "SearchOnWeatherFragment");

                getActivity().startService(getLocationForNameIntent);


            }


        }


    }

    /**
     * Needs the fragment to be attached to an activity, since getActivity is used directly to
     * reach the input method service.
     */
    public void dismissKeyboard() {

        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(searchOnWeatherEnterCityOrLakeNameSearchView.getWindowToken(), 0);
    }

    /**
     * Receives the app's shared broadcast action; RECEIVER_NOT_EXPORTED keeps out broadcasts from
     * other apps.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("broadcastAction");

                // A broadcast without a broadcastAction extra is dropped.
                if (action != null) {
                    SearchOnWeatherFragment.this.performBroadcastAction(context, intent, action);

                }
            }
        };
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver() {
        getActivity().unregisterReceiver(mReceiver);
    }

    private void sendAppBroadcast(Intent intent) {
        // Restricting the broadcast to this app's package makes it explicit, which matches the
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


        // The reset happens before registration, so any reply handled afterwards finds the busy
        // flag already cleared.
        resetSearchOnWeatherFragment();
        registerReceiver();

    }

    @Override
    public void onPause() {
        super.onPause();
        // After this point replies are no longer received, even for a lookup still running.
        unregisterReceiver();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Handles the lookup reply and the alert result; any other action on the shared channel,
     * including this fragment's own outgoing ones, matches neither branch.
     */
    public void performBroadcastAction(Context context, Intent intent, String action) {
        if (action.equals("LOCATION_FOR_NAME_FOUND")) {

            // The same lookup service answers other screens on the same action, so replies tagged
            // for them are skipped.
            if (intent.getStringExtra("CALLING_ENTITY").equals("SearchOnWeatherFragment")) {

                didPressDismissSearchOnWeather();

                if (intent.hasExtra("error")) {

                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    // Errors and successes use the same action and are told apart by the presence
                    // of the error extra.
                    broadcastIntent.putExtra("broadcastAction", "WEATHER_LOCATION_VALID_LOCATION_FOUND");
                    broadcastIntent.putExtra("error", intent.getStringExtra("error"));

                    sendAppBroadcast(broadcastIntent);


                } else {

                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "WEATHER_LOCATION_VALID_LOCATION_FOUND");
                    // A missing coordinate falls back to 0.0f.
                    broadcastIntent.putExtra("WEATHER_LOCATION_LAT", intent.getFloatExtra("LOCATION_FOR_NAME_LAT", 0.0f));
                    broadcastIntent.putExtra("WEATHER_LOCATION_LON", intent.getFloatExtra("LOCATION_FOR_NAME_LON", 0.0f));


                    // The name is the one captured when the search was sent, not the text the
                    // field holds when the reply arrives.
                    broadcastIntent.putExtra("WEATHER_LOCATION_NAME", searchedLocationName);

                    sendAppBroadcast(broadcastIntent);


                }


            }

        } else if (action.equals("ALERT_FRAGMENT_RESULT")) {

            // Only this fragment's own alert is closed; results from alerts opened by other
            // screens are ignored.
            if (intent.getStringExtra("CALLING_ENTITY").equals("SearchOnWeatherFragment")) {

                String alertResult = intent.getStringExtra("RESULT");


                // An OK press and an outside dismissal both close the alert the same way.
                if (alertResult.equals("OK")) {

                    dismissAlertFloatingFragment();

                } else if (alertResult.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {

                    dismissAlertFloatingFragment();

                }

            }


        }


    }

    /**
     * Returns true if an alert was showing and has now been removed, otherwise false.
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
     * Reports whether connectivity is present; on failure, and only when asked to, it also shows
     * the no-connection alert.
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

        // Any alert already showing is removed first, so only one no-connection alert is on
        // screen.
        dismissAlertFloatingFragment();

        // The alert sits inside the main layout and is tagged SearchOnWeatherFragment, the same
        // tag the ALERT_FRAGMENT_RESULT branch checks.
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.searchOnWeatherFragmentMainRelativeLayout,
                50, getResources().getString(R.string.sorry),
                getResources().getString(R.string.you_need_a_valid_internet_connection),
                getActivity(),
                "SearchOnWeatherFragment");


    }

    /**
     * Skipped when the fragment has no activity; otherwise it commits a transaction that removes
     * it.
     */
    public void removeFragment() {

        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }

    }

    /**
     * Returning false keeps the SearchView's default submit behavior in addition to starting the
     * search.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        searchByQuery();
        return false;
    }

    /**
     * Returns false and starts nothing, so no lookup runs while the user is typing.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        s.length();

        return false;
    }
}
