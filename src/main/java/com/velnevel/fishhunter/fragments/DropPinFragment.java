/*
 * Each of the three buttons starts its own flow. The current-location button turns on location
 * updates, turns the first fix into a place name through a service, then broadcasts
 * DROP_NEW_PIN_AT_LOCATION. The go button sends the typed name to a lookup service and relays its
 * answer the same way. The centre button just broadcasts DROP_NEW_PIN_AT_CENTER_OF_MAP. Replies
 * arrive through a receiver that lives from onResume to onPause and are acted on only when
 * CALLING_ENTITY is "DropPinFragment", while two busy flags stop a repeated tap from starting a
 * second request.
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.LocationServices;
import com.velnevel.fishhunter.utils.GetDataFromExternalServices;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

/**
 * Panel for dropping a map pin at the current location, at the map centre, or at a named place. It
 * reaches the host only through broadcasts on "com.velnevel.fishhunter.broadcast", with the
 * request named in the "broadcastAction" extra.
 */
public class DropPinFragment extends Fragment {
    private static final String TAG = "DropPinFragment";

    private LinearLayout droppinFragmentRootLinearLayout;

    private LinearLayout dismissDroppinFragmentLinearLayout;

    private ImageView dropPinCurrentLocationImageView;
    private TextView dropPinCurrentLocationTextView;

    private ImageView dropPinCenterOfThisMapImageView;

    private ImageView dropPinGoImageView;

    private EditText dropPinEnterCityOrLakeNameEditText;

    /**
     * Set in onCreateView before the views are bound, so createControlReferences can enlarge the
     * name field's text on tablets.
     */
    private boolean isDeviceTablet;

    /**
     * Created and registered again on every onResume and unregistered on every onPause, so replies
     * are only heard while the fragment is resumed.
     */
    BroadcastReceiver mReceiver;

    /**
     * Set by removeFragment when it runs while detached; onAttach then performs the removal and
     * clears it.
     */
    private boolean delayRemoveFragment;

    /**
     * Created on the first current-location request and then reused; its "MY_CURRENT_LOCATION" tag
     * is the mapType that performBroadcastAction matches on LOCATION_SERVICES replies.
     */
    LocationServices locationServices;

    /**
     * Last fix from a LOCATION_UPDATE reply, kept until the name lookup answers so the pin goes
     * where the fix was; e.g. the string "45.5" becomes 45.5f here, is sent to the service as the
     * double 45.5 and is broadcast back as a float.
     */
    float currentLat;
    float currentLon;

    /**
     * Each flag blocks a second request of its kind; it is set only once a request has really
     * started, and resetDropPinFragment clears both, so every reply for this fragment and every
     * onResume frees them.
     */
    boolean isBusyGettingLocation;
    boolean isBusyGettingLocationForName;


    public DropPinFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_droppin, container, false);

        isDeviceTablet = NewCommonFunctions.checkIfDeviceIsTablet(getActivity());

        createControlReferences(view);

        return view;
    }


    private void createControlReferences(View v) {
        dismissDroppinFragmentLinearLayout = (LinearLayout) v.findViewById(R.id.dismissDroppinFragmentLinearLayout);

        dismissDroppinFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressDismissDropPin();
            }
        });

        droppinFragmentRootLinearLayout = (LinearLayout) v.findViewById(R.id.droppinFragmentRootLinearLayout);

        droppinFragmentRootLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissKeyboard();
            }
        });


        dropPinCurrentLocationImageView = (ImageView) v.findViewById(R.id.dropPinCurrentLocationImageView);

        dropPinCurrentLocationImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                getMyCurrentLocation();
                return true;
            }
        });

        dropPinCurrentLocationTextView = (TextView) v.findViewById(R.id.dropPinCurrentLocationTextView);

        dropPinCenterOfThisMapImageView = (ImageView) v.findViewById(R.id.dropPinCenterOfThisMapImageView);

        dropPinCenterOfThisMapImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                dropPinAtCenterOfMap();
                return true;
            }
        });

        dropPinGoImageView = (ImageView) v.findViewById(R.id.dropPinGoImageView);

        dropPinGoImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                getLocationForName();
                return true;
            }
        });

        dropPinEnterCityOrLakeNameEditText = (EditText) v.findViewById(R.id.dropPinEnterCityOrLakeNameEditText);

        if (isDeviceTablet){
            dropPinEnterCityOrLakeNameEditText.setTextSize(20.0f);
        }
    }


    public void getLocationForName(){
        dismissKeyboard();

        // Whitespace-only input counts as empty: the host gets LOCATION_FOR_NAME_PARAMETER_ERROR
        // with the message under the "ERROR" key, and no service is started.
        if (dropPinEnterCityOrLakeNameEditText.getText().toString().trim().length() == 0){
            Log.d(TAG, "ERROR IN getLocationForName dropPinEnterCityOrLakeNameEditText.getText().toString().trim().length() == 0 - DISPLAY ALERT FRAGMENT");

            Intent sendBroadcastIntent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "LOCATION_FOR_NAME_PARAMETER_ERROR");
            sendBroadcastIntent.putExtra("ERROR", getResources().getString(R.string.can_not_have_an_empty_location_name));
            getActivity().sendBroadcast(sendBroadcastIntent);

        } else if (isBusyGettingLocationForName){
            Log.d(TAG, "isBusyGettingLocationForName");

        } else {
            isBusyGettingLocationForName = true;

            Intent getLocationForNameIntentServiceIntent = new Intent(getActivity(), GetDataFromExternalServices.GetLocationForNameIntentService.class);
            getLocationForNameIntentServiceIntent.putExtra("LOCATION_NAME", dropPinEnterCityOrLakeNameEditText.getText().toString().trim());
            // performBroadcastAction acts only on LOCATION_FOR_NAME_FOUND replies whose
            // CALLING_ENTITY equals this value.
            getLocationForNameIntentServiceIntent.putExtra("CALLING_ENTITY", "DropPinFragment");
            getActivity().startService(getLocationForNameIntentServiceIntent);
        }
    }


    public void getMyCurrentLocation(){
        dismissKeyboard();

        if (isBusyGettingLocation){
            Log.d(TAG, "isBusyGettingLocation");

        } else {
            if (locationServices == null) {
                locationServices = new LocationServices(getActivity(), "MY_CURRENT_LOCATION");
            }

            // When location is off, the busy flag stays false and the label is left unchanged, so
            // a later tap can try again.
            boolean locationIsEnabled = locationServices.checkIfLocationEnabled(getActivity());

            if (locationIsEnabled) {
                isBusyGettingLocation = true;

                // If updates are already running, the busy flag is still set, but updates are not
                // restarted and the label is not changed.
                if (!locationServices.checkIfLocationManagerIsUpdating()) {
                    locationServices.toggleLocationUpdates(true, 60);
                    dropPinCurrentLocationTextView.setText(getResources().getString(R.string.searching_for_you));
                }
            }
        }
    }



    public void stopUpdatingLocation(){
        isBusyGettingLocation = false;

        // Updates are turned off only when location is enabled and updates are running; both busy
        // flags and the panel text are then cleared.
        if (locationServices != null){
            if (locationServices.checkIfLocationEnabled(getActivity())){
                if (locationServices.checkIfLocationManagerIsUpdating()){
                    locationServices.toggleLocationUpdates(false, 50);
                }
            }
        }

        resetDropPinFragment();
    }


    /**
     * Needs the views and host activity to exist, since it reads the name field's window token.
     */
    public void dismissKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(dropPinEnterCityOrLakeNameEditText.getWindowToken(), 0);
    }


    /**
     * The host gets DROP_NEW_PIN_AT_LOCATION with DISMISS_DROP_PIN_FRAGMENT set to "TRUE" and no
     * coordinates.
     */
    private void didPressDismissDropPin(){
        //ask for this fragment to be dismissed...
        Intent sendBroadcastIntent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "DROP_NEW_PIN_AT_LOCATION");
        sendBroadcastIntent.putExtra("DISMISS_DROP_PIN_FRAGMENT", "TRUE");
        getActivity().sendBroadcast(sendBroadcastIntent);
    }




    //***** broadcast receiver STUFF *******

    private void registerReceiver() {
        // Uses the same action as this fragment's own outgoing broadcasts, so it hears those too;
        // performBroadcastAction ignores any broadcastAction it does not handle.
        final IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");

        //define the BroadcastReceiver...
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastActionString = intent.getStringExtra("broadcastAction");

                // Broadcasts without a broadcastAction extra are dropped.
                if (broadcastActionString != null) {
                    performBroadcastAction(context, intent, broadcastActionString);
                }
            }
        };

        //register the BroadcastReceiver...
        ContextCompat.registerReceiver(getActivity(), mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    private void unregisterReceiver() {
        getActivity().unregisterReceiver(mReceiver);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any request still running when the fragment paused is forgotten: the flags and text are
        // reset before listening starts again.
        isBusyGettingLocation = false;

        resetDropPinFragment();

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
     * Returns the panel to idle: the original location label, both busy flags false and an empty
     * name field.
     */
    public void resetDropPinFragment(){
        dropPinCurrentLocationTextView.setText(getResources().getString(R.string.use_current_location));
        isBusyGettingLocation = false;
        isBusyGettingLocationForName = false;

        dropPinEnterCityOrLakeNameEditText.setText("");
    }


    /**
     * Starts the reverse lookup for the last fix; the coordinates are widened to double, and the
     * answer is handled under NAME_FOR_LOCATION_FOUND.
     */
    public void getLocationName(){
        Intent getNameForLocationIntentServiceIntent = new Intent(getActivity(), GetDataFromExternalServices.GetNameForLocationIntentService.class);
        getNameForLocationIntentServiceIntent.putExtra("LOCATION_LAT", (double)currentLat);
        getNameForLocationIntentServiceIntent.putExtra("LOCATION_LON", (double)currentLon);
        getNameForLocationIntentServiceIntent.putExtra("CALLING_ENTITY", "DropPinFragment");
        getActivity().startService(getNameForLocationIntentServiceIntent);
    }


    private void dropPinAtCenterOfMap(){
        dismissKeyboard();
        // Resetting first also frees the busy flags of any request still running.
        resetDropPinFragment();

        Intent sendBroadcastIntent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "DROP_NEW_PIN_AT_CENTER_OF_MAP");
        getActivity().sendBroadcast(sendBroadcastIntent);
    }


    public void performBroadcastAction(Context context, Intent intent, String broadcastActionString){
        if (broadcastActionString.equals("LOCATION_SERVICES")){
            String mapTypeString = intent.getStringExtra("mapType");

            // Only replies tagged MY_CURRENT_LOCATION, the tag this fragment's LocationServices
            // was created with, are handled.
            if (mapTypeString.equals("MY_CURRENT_LOCATION")){
                // A timeout frees the current-location button and forwards an "error" message to
                // the host instead of a pin.
                if (intent.getStringExtra("RESULT").equals("LOCATION_UPDATE_TIMEOUT")) {
                    dropPinCurrentLocationTextView.setText(getResources().getString(R.string.use_current_location));
                    isBusyGettingLocation = false;

                    Intent sendBroadcastIntent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "DROP_NEW_PIN_AT_LOCATION");
                    sendBroadcastIntent.putExtra("error", getResources().getString(R.string.the_gps_timed_out_while_searching_for_you));
                    getActivity().sendBroadcast(sendBroadcastIntent);

                    Log.d(TAG, "LOCATION_UPDATE_TIMEOUT - DISPLAY ALERT FRAGMENT");

                } else if (intent.getStringExtra("RESULT").equals("LOCATION_UPDATE")) {
                    dropPinCurrentLocationTextView.setText(getResources().getString(R.string.getting_location_name));

                    // The fix arrives as strings and is parsed to float; the busy flag stays set
                    // until the name lookup answers.
                    currentLat = Float.parseFloat(intent.getStringExtra("lat"));
                    currentLon = Float.parseFloat(intent.getStringExtra("lon"));

                    getLocationName();
                }
            }

        } else if (broadcastActionString.equals("NAME_FOR_LOCATION_FOUND")) {

            String nameForLocationFoundCallingEntity = intent.getStringExtra("CALLING_ENTITY");

            if (nameForLocationFoundCallingEntity.equals("DropPinFragment")) {
                // Both outcomes reset the panel first. An error is forwarded under "error";
                // otherwise the pin uses the stored fix, and a name is added only if the reply has
                // one.
                resetDropPinFragment();

                if (intent.hasExtra("error")) {
                    Intent sendBroadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    sendBroadcastIntent.putExtra("broadcastAction", "DROP_NEW_PIN_AT_LOCATION");
                    sendBroadcastIntent.putExtra("error", intent.getStringExtra("error"));
                    getActivity().sendBroadcast(sendBroadcastIntent);

                } else {
                    Intent sendBroadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    sendBroadcastIntent.putExtra("broadcastAction", "DROP_NEW_PIN_AT_LOCATION");
                    sendBroadcastIntent.putExtra("DROP_NEW_PIN_LAT", currentLat);
                    sendBroadcastIntent.putExtra("DROP_NEW_PIN_LON", currentLon);

                    if (intent.hasExtra("LOCATION_NAME")) {
                        sendBroadcastIntent.putExtra("LOCATION_NAME", intent.getStringExtra("LOCATION_NAME"));
                    }

                    getActivity().sendBroadcast(sendBroadcastIntent);
                }
            }

        } else if (broadcastActionString.equals("LOCATION_FOR_NAME_FOUND")) {
            String locationFoundCallingEntity = intent.getStringExtra("CALLING_ENTITY");

            if (locationFoundCallingEntity.equals("DropPinFragment")) {
                resetDropPinFragment();

                if (intent.hasExtra("error")) {
                    Intent sendBroadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    sendBroadcastIntent.putExtra("broadcastAction", "DROP_NEW_PIN_AT_LOCATION");
                    sendBroadcastIntent.putExtra("error", intent.getStringExtra("error"));
                    getActivity().sendBroadcast(sendBroadcastIntent);

                } else {
                    Intent sendBroadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    sendBroadcastIntent.putExtra("broadcastAction", "DROP_NEW_PIN_AT_LOCATION");
                    // The coordinates come from the reply itself and default to 0.0f when an extra
                    // is absent.
                    sendBroadcastIntent.putExtra("DROP_NEW_PIN_LAT", intent.getFloatExtra("LOCATION_FOR_NAME_LAT", 0.0f));
                    sendBroadcastIntent.putExtra("DROP_NEW_PIN_LON", intent.getFloatExtra("LOCATION_FOR_NAME_LON", 0.0f));

                    if (intent.hasExtra("LOCATION_NAME")) {
                        sendBroadcastIntent.putExtra("LOCATION_NAME", intent.getStringExtra("LOCATION_NAME"));
                    }

                    getActivity().sendBroadcast(sendBroadcastIntent);
                }
            }
        }
    }


    /**
     * While detached there is no activity to commit the removal on, so it is deferred to onAttach
     * through delayRemoveFragment.
     */
    public void removeFragment(){
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

        } else {
            delayRemoveFragment = true;
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (delayRemoveFragment){
            delayRemoveFragment = false;

            // super.onAttach has already run, so the host activity is set by this point.
            FragmentActivity fragmentActivity = getActivity();

            if (fragmentActivity != null) {
                final FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();

                if (fragmentManager != null) {
                    fragmentManager.beginTransaction().remove(this).commit();
                }
            }
        }
    }
}
