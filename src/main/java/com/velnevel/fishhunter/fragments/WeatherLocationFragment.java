/*
 * Lets the user pick a weather location by typed name or by GPS fix, resolves it through
 * background intent services and reports the outcome on the shared broadcast action. A name search
 * starts the name-to-location service directly. A GPS request starts LocationServices updates,
 * stores the fix in currentLat/currentLon and then starts the location-to-name service. Replies
 * come back through the receiver that exists only between onResume and onPause. Only replies whose
 * CALLING_ENTITY equals TAG are acted on. isBusyGettingLocation and the progress bar mark a
 * request in flight.
 */
package com.velnevel.fishhunter.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.LocationServices;
import com.velnevel.fishhunter.utils.GetDataFromExternalServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

/**
 * Takes a place either from a typed city or lake name or from the current GPS fix. Errors,
 * dismissal and results all go out as app-only broadcasts on
 * "com.velnevel.fishhunter.broadcast", told apart by the "broadcastAction" extra.
 */
public class WeatherLocationFragment extends Fragment {

    /**
     * Replaced by a new instance on every registerReceiver call; onPause unregisters whichever
     * instance was registered last.
     */
    private BroadcastReceiver mReceiver;

    /**
     * Resolved from the runtime class, and sent as CALLING_ENTITY so the reply handlers can ignore
     * lookups started by other components listening on the same action.
     */
    private final String TAG = getClass().getSimpleName();

    private LinearLayout
            dismissWeatherLocationFragmentLinearLayout,
            weatherLocationFragmentDismissKeyboardLinearLayout;

    private EditText
            weatherLocationCityOrLakeNameEditText;

    private ImageView
            weatherLocationCurrentLocationImageView,
            weatherLocationGoImageView;

    private ProgressBar
            weatherLocationFragmentProgressBar;

    private LocationServices
            locationServices;

    /**
     * Set once GPS updates are requested, and cleared by a timeout, a location update or
     * stopUpdatingLocation; while set, further current-location presses only show a toast.
     */
    private boolean
            isBusyGettingLocation;

    /**
     * Hold the latest GPS fix; getLocationName sends them and the NAME_FOR_LOCATION_FOUND handler
     * reports these same fields, so they must not change between the update and that reply.
     */
    private float
            currentLat,
            currentLon;

    @Override
    public View onCreateView(

            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        View rootView = inflater.inflate(

                R.layout.fragment_weather_location,
                container,
                false
        );

        // Views must be bound here because onResume hides the progress bar straight away and would
        // hit a null field otherwise.
        createControlReferences(rootView);

        return rootView;
    }

    /**
     * Every view field stays null until this runs, so all handlers depend on onCreateView having
     * completed.
     */
    private void createControlReferences(View rootView) {

        dismissWeatherLocationFragmentLinearLayout =
                rootView.findViewById(R.id.dismissWeatherLocationFragmentLinearLayout);
        dismissWeatherLocationFragmentLinearLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        didPressDismissWeatherLocation();
                    }
                });

        weatherLocationFragmentDismissKeyboardLinearLayout =
                rootView.findViewById(R.id.weatherLocationFragmentDismissKeyboardLinearLayout);
        weatherLocationFragmentDismissKeyboardLinearLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissKeyboard();
                    }
                });

        weatherLocationCurrentLocationImageView =
                rootView.findViewById(R.id.weatherLocationCurrentLocationImageView);
        weatherLocationCurrentLocationImageView.setOnTouchListener(
                new TintImageViewOnTouchListener() {
                    @Override
                    public boolean onSuccessfulClick() {

                        didPressCurrentLocation();
                        return false;
                    }
                });

        weatherLocationFragmentProgressBar =
                rootView.findViewById(R.id.weatherLocationFragmentProgressBar);

        weatherLocationCityOrLakeNameEditText =
                rootView.findViewById(R.id.weatherLocationCityOrLakeNameEditText);
        weatherLocationGoImageView =
                rootView.findViewById(R.id.weatherLocationGoImageView);
        weatherLocationGoImageView.setOnTouchListener(
                new TintImageViewOnTouchListener() {
                    @Override
                    public boolean onSuccessfulClick() {
                        searchForLocationByName();
                        return false;
                    }
                });
    }

    /**
     * Checks connectivity against the host activity, so it needs the fragment to be attached.
     */
    private boolean checkForValidConnection() {

        return IOUtils.checkConnectivity(getActivity());
    }

    private void searchForLocationByName() {

        // The text is trimmed first, so a field holding only spaces, such as "   ", counts as
        // empty and no service is started.
        if (weatherLocationCityOrLakeNameEditText.getText().toString().trim().equals("")) {

            Intent i = new Intent("com.velnevel.fishhunter.broadcast");
            i.putExtra(
                    "broadcastAction",
                    "WEATHER_LOCATION_FRAGMENT");
            i.putExtra(
                    "error",
                    getResources().getString(R.string.can_not_have_an_empty_location_name));
            sendAppBroadcast(i);

        } else {

            // The keyboard is hidden before the connectivity check, so it closes even when the
            // offline error is sent.
            dismissKeyboard();

            if (!checkForValidConnection()) {

                Intent i = new Intent("com.velnevel.fishhunter.broadcast");
                i.putExtra(
                        "broadcastAction",
                        "WEATHER_LOCATION_FRAGMENT"
                );
                i.putExtra(
                        "error",
                        getResources().getString(R.string.you_need_a_valid_internet_connection)
                );
                sendAppBroadcast(i);

                // Returning here leaves the spinner hidden and starts no lookup.
                return;
            }

            // The lookup runs asynchronously, so the spinner stays up until its reply arrives or
            // the activity resumes again.
            weatherLocationFragmentProgressBar.setVisibility(View.VISIBLE);

            Intent intent = new Intent(

                    getActivity(),
                    GetDataFromExternalServices.GetLocationForNameIntentService.class
            );
            // The trimmed text is sent, so "  Oslo " is searched as "Oslo".
            intent.putExtra(
                    "LOCATION_NAME",
                    weatherLocationCityOrLakeNameEditText.getText().toString().trim());
            intent.putExtra("CALLING_ENTITY", TAG);
            getActivity().startService(intent);
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Intents without a
     * broadcastAction extra are dropped. The fragment's own outgoing broadcasts use the same
     * action, so they arrive here too, but performBroadcastAction has no branch for their action
     * values.
     */
    private void registerReceiver() {

        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("broadcastAction");

                if (action != null) { // if a broadcast action was recorded

                    /*
                     sort and deal with each broadcast action individually
                    */
                    performBroadcastAction(context, intent, action);
                }
            }
        };

        ContextCompat.registerReceiver(
                getActivity(),
                mReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Must follow a matching registerReceiver; the onResume/onPause pairing keeps register and
     * unregister balanced.
     */
    private void unregisterReceiver() {

        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Setting the package confines delivery to receivers inside this app.
     */
    private void sendAppBroadcast(Intent intent) {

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

        // Replies that arrive while the fragment is paused are not received.
        registerReceiver();
        // Hiding the spinner on each resume keeps it from spinning forever when a lookup's reply
        // was missed during a pause.
        weatherLocationFragmentProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Hides the keyboard on every configuration change the fragment is notified of.
        dismissKeyboard();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Uses the text field's window token, so it needs both an attached activity and a created
     * view.
     */
    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager)

                getActivity().getSystemService(

                        Activity.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(

                weatherLocationCityOrLakeNameEditText.getWindowToken(),
                0);
    }

    /**
     * Only asks for dismissal through the broadcast; the fragment stays in place until something
     * calls removeFragment.
     */
    private void didPressDismissWeatherLocation() {

        dismissKeyboard();

        Intent i = new Intent("com.velnevel.fishhunter.broadcast");
        i.putExtra(
                "broadcastAction",
                "WEATHER_LOCATION_FRAGMENT");
        i.putExtra("DISMISS_WEATHER_LOCATION_FRAGMENT", true);
        sendAppBroadcast(i);
    }

    /**
     * The busy flag is cleared first, so it resets even when locationServices was never created or
     * location is disabled. Updates are switched off only if they are running.
     */
    public void stopUpdatingLocation() {

        isBusyGettingLocation = false;

        if (locationServices != null) {
            if (locationServices.checkIfLocationEnabled(getActivity())) {

                if (locationServices.checkIfLocationManagerIsUpdating()) {
                    locationServices.toggleLocationUpdates(false, 50);
                }
            }
        }

        weatherLocationFragmentProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The steps run in this order: busy guard, keyboard, connectivity (the fix is later named
     * through an online lookup), lazy LocationServices creation, start of updates. If location is
     * disabled, the press does nothing more and the busy flag stays false. If updates are already
     * running, the flag is set but the spinner is not shown again.
     */
    private void didPressCurrentLocation() {

        if (isBusyGettingLocation) {

            if (getActivity() != null) {
                NewCommonFunctions.showCenterToast(

                        getActivity(),
                        getResources().getString(R.string.busy_getting_location),
                        Toast.LENGTH_LONG);
            }
            return;
        }

        dismissKeyboard();

        if (!checkForValidConnection()) {

            Intent i = new Intent("com.velnevel.fishhunter.broadcast")

                    .putExtra(
                            "broadcastAction",
                            "WEATHER_LOCATION_FRAGMENT"
                    );
            i.putExtra(
                    "error",
                    getResources().getString(R.string.you_need_a_valid_internet_connection)
            );
            sendAppBroadcast(i);

            return;
        }

        if (locationServices == null) { // current location

            // The "MY_CURRENT_LOCATION" tag comes back as the mapType extra, which is how the
            // handler picks out updates meant for this fragment.
            locationServices = new LocationServices(

                    getActivity(),
                    "MY_CURRENT_LOCATION"
            );
        }

        if (locationServices.checkIfLocationEnabled(getActivity())) {

            isBusyGettingLocation = true;

            if (!locationServices.checkIfLocationManagerIsUpdating()) { // start updating location

                locationServices.toggleLocationUpdates(true, 2000);
                weatherLocationFragmentProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The float fields are widened to double for the service, so the coordinates keep only float
     * precision.
     */
    public void getLocationName() {

        Intent intent = new Intent(

                getActivity(),
                GetDataFromExternalServices.GetNameForLocationIntentService.class
        );
        intent.putExtra("LOCATION_LAT", (double) currentLat);
        intent.putExtra("LOCATION_LON", (double) currentLon);
        intent.putExtra("CALLING_ENTITY", TAG);
        getActivity().startService(intent);
    }

    /**
     * Handles three action values and ignores every other one. The string extras inside each
     * branch are dereferenced without null checks, so the broadcasts that carry these actions must
     * include mapType, RESULT and CALLING_ENTITY.
     */
    public void performBroadcastAction(Context context, Intent intent, String action) {

        /*
         sort and deal with each broadcast action individually
        */
        if (action.equals("LOCATION_SERVICES")) {

            // Updates from LocationServices instances created with a different tag fail this check
            // and are ignored.
            if ((intent.getStringExtra("mapType"))
                    .equals("MY_CURRENT_LOCATION")) {

                if (intent.getStringExtra("RESULT").equals(

                        "LOCATION_UPDATE_TIMEOUT")) {

                    // After a timeout the busy flag is cleared, so the user can press current
                    // location again.
                    isBusyGettingLocation = false;

                    weatherLocationFragmentProgressBar.setVisibility(View.INVISIBLE);

                    Intent i = new Intent("com.velnevel.fishhunter.broadcast")

                            .putExtra(
                                    "broadcastAction",
                                    "WEATHER_LOCATION_FRAGMENT"
                            );
                    i.putExtra(
                            "error",
                            getResources().getString(
                                    R.string.the_gps_timed_out_while_searching_for_you)
                    );
                    sendAppBroadcast(i);

                } else if (intent.getStringExtra("RESULT").equals(

                        "LOCATION_UPDATE")) {

                    // The busy flag clears as soon as a fix arrives, but the spinner stays up
                    // until the reverse lookup replies.
                    isBusyGettingLocation = false;

                    // The coordinates arrive as strings and are parsed here; for example "51.5"
                    // becomes 51.5f.
                    currentLat = Float.parseFloat(intent.getStringExtra("lat"));
                    currentLon = Float.parseFloat(intent.getStringExtra("lon"));

                    getLocationName(); // query to determine if a name exists for given coordinates
                }
            }
        }

        else if (action.equals("NAME_FOR_LOCATION_FOUND")) {

            // Replies to lookups started by other components carry a different CALLING_ENTITY and
            // leave the spinner and state untouched.
            if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {

                weatherLocationFragmentProgressBar.setVisibility(View.INVISIBLE);

                if (intent.hasExtra("error")) {

                    Intent i = new Intent("com.velnevel.fishhunter.broadcast");
                    i.putExtra(
                            "broadcastAction",
                            "WEATHER_LOCATION_FRAGMENT");
                    i.putExtra(
                            "error",
                            intent.getStringExtra("error"));
                    sendAppBroadcast(i);

                } else {

                    // Success reports the stored fix, not coordinates from the reply, which is why
                    // currentLat/currentLon must still hold the value that was looked up.
                    Intent i = new Intent("com.velnevel.fishhunter.broadcast");
                    i.putExtra(
                            "broadcastAction",
                            "WEATHER_LOCATION_VALID_LOCATION_FOUND");
                    i.putExtra(
                            "WEATHER_LOCATION_LAT",
                            currentLat);
                    i.putExtra(
                            "WEATHER_LOCATION_LON",
                            currentLon);

                    // A location name is optional: when the reply carries none, the coordinates
                    // are still reported, just without a name.
                    if (intent.hasExtra("LOCATION_NAME")) {
                        i.putExtra(
                                "WEATHER_LOCATION_NAME",
                                intent.getStringExtra("LOCATION_NAME"));
                    }
                    sendAppBroadcast(i);

                }
            }
        }

        else if (action.equals("LOCATION_FOR_NAME_FOUND")) {

            if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {

                weatherLocationFragmentProgressBar.setVisibility(View.INVISIBLE);

                if (intent.hasExtra("error")) {

                    Intent i = new Intent("com.velnevel.fishhunter.broadcast");
                    i.putExtra(
                            "broadcastAction",
                            "WEATHER_LOCATION_FRAGMENT");
                    i.putExtra(
                            "error",
                            intent.getStringExtra("error"));
                    sendAppBroadcast(i);

                } else {

                    Intent i = new Intent("com.velnevel.fishhunter.broadcast");
                    i.putExtra(
                            "broadcastAction",
                            "WEATHER_LOCATION_VALID_LOCATION_FOUND");
                    // A reply missing either coordinate reports 0.0f for that coordinate instead
                    // of failing.
                    i.putExtra(
                            "WEATHER_LOCATION_LAT",
                            intent.getFloatExtra("LOCATION_FOR_NAME_LAT", 0.0f));
                    i.putExtra(
                            "WEATHER_LOCATION_LON",
                            intent.getFloatExtra("LOCATION_FOR_NAME_LON", 0.0f));
                    // The name reported is the one the service echoes back from the search, not
                    // the text the field holds when the reply arrives.
                    i.putExtra(
                            "WEATHER_LOCATION_NAME",
                            intent.getStringExtra("LOCATION_NAME"));
                    sendAppBroadcast(i);

                }
            }
        }
    }

    /**
     * Does nothing when the fragment is detached. commit() schedules the removal rather than
     * running it at once.
     */
    public void removeFragment() {

        if (getActivity() != null) {

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(this).commit();
        }
    }
}
