/*
 * Runs a step-by-step setup screen for bathymetric mapping: wait for a GPS fix (step 0), connect
 * to the sonar (1), check the connection (2), report it connected (3), confirm setup (4), then
 * start saving and close (5). The int steps holds the current step, and changeView draws each one.
 * The Next button moves forward only while toggleNextButton has enabled it. The hosting activity
 * pushes events in through updateLocation and updateConnectToSonar, which enable Next only at
 * their own step. The fragment calls back into the activity to control Wi-Fi, sonar setup,
 * location updates and session saving.
 */
package com.velnevel.fishhunter.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import timber.log.Timber;

public class GettingGpsLocationFragment extends Fragment {
    private FindFishV2Activity callingActivity;
    /**
     * Read by the Next click handler to allow or block an advance; only toggleNextButton changes
     * it.
     */
    private boolean enableToGoNext = false;
    /**
     * Current wizard step; handlers branch on it, and changeView accepts any value, sending
     * anything outside 1..5 to its default case.
     */
    private int steps = 0;
    /**
     * Chooses the sonar icon shown at step 1; it stays true unless newInstance passes false.
     */
    private boolean isWifi3D = true;
    /**
     * Created on the first valid fix while continuing a previous path and then reused; it stays
     * null otherwise and is passed as-is to goToNavigationActivity.
     */
    private Location currentLocation;
    private Location lastLocation;

    private RelativeLayout gettingGpsLocationFragmentNextButtonRelativeLayout;
    private RelativeLayout gettingGpsLocationFragmentCloseButtonRelativeLayout;
    private TextView gettingGpsLocationFragmentLocationLabelTextView;
    private ImageView gettingGpsLocationFragmentLocationCheckmarkImageView;
    private ImageView gettingGpsLocationFragmentGetCurrentLocationImageView;
    private TextView gettingGpsLocationFragmentNextButtonTextView;
    private ProgressBar gettingGpsLocationFragmentLoadingProgressBar;

    /**
     * The activity reference and flag are kept in plain fields rather than arguments, so an
     * instance built by the bare constructor has a null callingActivity, and onResume then removes
     * it. Internet checking is switched off here and switched back on only at step 3.
     */
    public static GettingGpsLocationFragment newInstance(FindFishV2Activity callingActivity, boolean isWifi3D) {
        GettingGpsLocationFragment newFragment = new GettingGpsLocationFragment();
        callingActivity.canStartCheckingInternet = false;
        newFragment.callingActivity = callingActivity;
        newFragment.isWifi3D = isWifi3D;

        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_getting_gps_location, container, false);
        // The view fields are null until this runs, so changeView, toggleNextButton and
        // updateLocation must not be called before the view exists.
        createControlReferences(rootView);
        return rootView;
    }

    private void createControlReferences(View rootView) {
        gettingGpsLocationFragmentNextButtonRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.gettingGpsLocationFragmentNextButtonRelativeLayout);
        gettingGpsLocationFragmentNextButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next disables itself on each accepted tap, so a fast double tap cannot skip a
                // step, and every step must call toggleNextButton(true) before the user can move
                // on.
                if (enableToGoNext) {
                    toggleNextButton(false);
                    ++steps;

                    changeView(steps);
                } else {

                    // A blocked tap gives a hint only at steps 0 and 1; at other steps it is
                    // ignored silently.
                    if (steps==0) {
                        NewCommonFunctions.showCenterToast(callingActivity, "Please wait until the GPS Locked", Toast.LENGTH_SHORT);
                    } else if (steps==1) {
                        NewCommonFunctions.showCenterToast(callingActivity, "Please connect to the Sonar", Toast.LENGTH_SHORT);
                    }

                }
            }
        });

        gettingGpsLocationFragmentLoadingProgressBar = (ProgressBar) rootView.findViewById(R.id.gettingGpsLocationFragmentLoadingProgressBar);

        gettingGpsLocationFragmentLocationLabelTextView = (TextView) rootView.findViewById(R.id.gettingGpsLocationFragmentLocationLabelTextView);
        gettingGpsLocationFragmentLocationCheckmarkImageView = (ImageView) rootView.findViewById(R.id.gettingGpsLocationFragmentLocationCheckmarkImageView);
        gettingGpsLocationFragmentGetCurrentLocationImageView = (ImageView) rootView.findViewById(R.id.gettingGpsLocationFragmentGetCurrentLocationImageView);
        gettingGpsLocationFragmentNextButtonTextView = (TextView) rootView.findViewById(R.id.gettingGpsLocationFragmentNextButtonTextView);
        gettingGpsLocationFragmentGetCurrentLocationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One icon has two roles: at step 0, where updateLocation shows it when the fix is
                // too far away, it stops updates and hands both locations to navigation; at step 1
                // it opens the system Wi-Fi settings. At other steps it does nothing.
                if (steps == 0) {
                    callingActivity.stopUpdatingLocation();
                    callingActivity.goToNavigationActivity(currentLocation, lastLocation);
                }else if (steps == 1) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            }
        });

        gettingGpsLocationFragmentCloseButtonRelativeLayout = (RelativeLayout ) rootView.findViewById(R.id.gettingGpsLocationFragmentCloseButtonRelativeLayout);
        gettingGpsLocationFragmentCloseButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only asks the activity to stop location updates; this handler does not remove
                // the fragment itself.
                callingActivity.stopLocationUpdateForBathymetricMap();
            }
        });
    }

    public int getStepInt() {

        return steps;
    }

    /**
     * The shared reset below runs before the switch, so each case sets only what differs:
     * checkmark unchecked, Close hidden, Next visible, spinner hidden. For example, changeView(0)
     * ends with Close shown as well.
     */
    public void changeView(int passingStep) {
        steps = passingStep;

        gettingGpsLocationFragmentLocationCheckmarkImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);

        gettingGpsLocationFragmentCloseButtonRelativeLayout.setVisibility(View.INVISIBLE);
        gettingGpsLocationFragmentNextButtonRelativeLayout.setVisibility(View.VISIBLE);
        gettingGpsLocationFragmentLoadingProgressBar.setVisibility(View.INVISIBLE);

        switch (passingStep) {
            case 1:
                gettingGpsLocationFragmentLocationLabelTextView.setText(getResources().getString(R.string.put_your_fishhunter_into_the_water_and_make_sure_you_are_connected_then_click_on_the_sonar_button_to_start_communications));

                gettingGpsLocationFragmentGetCurrentLocationImageView.setVisibility(View.VISIBLE);
                if (isWifi3D) {
                    gettingGpsLocationFragmentGetCurrentLocationImageView.setImageResource(R.drawable.directional_3d_sonar);
                } else {
                    gettingGpsLocationFragmentGetCurrentLocationImageView.setImageResource(R.drawable.fishhunter_pro);
                }
                // From here Next comes back only when updateConnectToSonar(true) arrives while
                // steps is 1.
                callingActivity.turnOnAndOffWifi(true);
                break;

            case 2:

                // Next and the icon are hidden and no code here enables Next at step 2, so moving
                // on to step 3 depends on some caller invoking changeView(3).
                gettingGpsLocationFragmentNextButtonRelativeLayout.setVisibility(View.INVISIBLE);
                gettingGpsLocationFragmentGetCurrentLocationImageView.setVisibility(View.INVISIBLE);
                gettingGpsLocationFragmentLocationCheckmarkImageView.setVisibility(View.INVISIBLE);

                gettingGpsLocationFragmentLoadingProgressBar.setVisibility(View.VISIBLE);
                gettingGpsLocationFragmentLocationLabelTextView.setText(getResources().getString(R.string.checking_fishhunter_connection));

                callingActivity.startSettingUpWifiSonar();

                break;

            case 3:
                gettingGpsLocationFragmentGetCurrentLocationImageView.setVisibility(View.INVISIBLE);
                gettingGpsLocationFragmentLocationCheckmarkImageView.setVisibility(View.VISIBLE);
                gettingGpsLocationFragmentLocationLabelTextView.setText(getResources().getString(R.string.connected));

                toggleNextButton(true);
                // Turns internet checking back on after newInstance turned it off.
                callingActivity.canStartCheckingInternet = true;

                break;

            case 4:
                gettingGpsLocationFragmentGetCurrentLocationImageView.setVisibility(View.INVISIBLE);
                gettingGpsLocationFragmentLocationCheckmarkImageView.setVisibility(View.INVISIBLE);
                gettingGpsLocationFragmentLocationLabelTextView.setText(getResources().getString(R.string.the_fishhunter_is_setup_for_bathymetric_mapping_you_may_now_start_recording));
                // Next is relabelled and enabled, so the following tap moves to step 5;
                // startSettingUpWifiSonar is called again, as it was at step 2.
                gettingGpsLocationFragmentNextButtonTextView.setText(getResources().getString(R.string.go));

                callingActivity.startSettingUpWifiSonar();

                toggleNextButton(true);

                break;

            case 5:
                // No views change here; the session folder is created before saving is switched
                // on, and then the activity is asked to dismiss this fragment.
                callingActivity.createFolderForBathymetricMapSession();
                callingActivity.startSaveDataForBathymetricMap= true;
                callingActivity.dismissBathymetricMapGpsFragment();

                break;

            default:

                gettingGpsLocationFragmentCloseButtonRelativeLayout.setVisibility(View.VISIBLE);

                break;
        }
    }

    /**
     * The flag, the button's opacity (1.0 against 0.5) and the checkmark always change together.
     */
    public void toggleNextButton(boolean isOn) {
        if (isOn) {
            enableToGoNext = true;
            gettingGpsLocationFragmentNextButtonRelativeLayout.setAlpha(1.0f);

            gettingGpsLocationFragmentLocationCheckmarkImageView.setImageResource(R.drawable.checkmark_checked_28x28);
        } else {
            enableToGoNext = false;
            gettingGpsLocationFragmentNextButtonRelativeLayout.setAlpha(0.5f);

            gettingGpsLocationFragmentLocationCheckmarkImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
        }
    }

    public void updateLocation(float latitudeFloat, float longitudeFloat, float lastLatitudeFloat, float lastLongitudeFloat) {
        // A fix of exactly (0, 0) counts as no fix, and fixes are ignored at every step except 0.
        if (latitudeFloat != 0f || longitudeFloat != 0f) {
            if (steps == 0) {
                // When continuing a previous path, the fix must lie under 500 m (distanceTo
                // returns metres) from the last point. For example, 45.0000 against 45.0030 at the
                // same longitude is about 333 m, which is valid; 45.0100 is about 1.1 km, so Next
                // is disabled and the location icon appears.
                if (callingActivity.isContinueFromPreviousPath) {
                    if (currentLocation == null)
                        currentLocation = new Location("currentLocation");
                    currentLocation.setLatitude(latitudeFloat);
                    currentLocation.setLongitude(longitudeFloat);

                    if (lastLocation == null)
                        lastLocation = new Location("lastLocation");
                    lastLocation.setLatitude(lastLatitudeFloat);
                    lastLocation.setLongitude(lastLongitudeFloat);

                    Timber.d("distance: %s", currentLocation.distanceTo(lastLocation));

                    // If latest GPS location is less than 500 m from the last one
                    if (currentLocation.distanceTo(lastLocation) < 500) {
                        gettingGpsLocationFragmentLocationLabelTextView.setText(getResources().getString(R.string.valid_location));
                        toggleNextButton(true);
                    } else {
                        gettingGpsLocationFragmentLocationLabelTextView.setText(getResources().getString(R.string.contour_map_too_far_away));
                        toggleNextButton(false);

                        gettingGpsLocationFragmentGetCurrentLocationImageView.setVisibility(View.VISIBLE);
                        gettingGpsLocationFragmentGetCurrentLocationImageView.setImageResource(R.drawable.location_icon_white_v2);
                    }
                } else {
                    // On a new path any non-zero fix is accepted.
                    gettingGpsLocationFragmentLocationLabelTextView.setText(getResources().getString(R.string.valid_location));
                    toggleNextButton(true);
                }
            }
        }
    }

    public void updateConnectToSonar(boolean isConnectToSonar) {
        // Only counts at step 1; a false value never disables Next.
        if (steps == 1) {
            if (isConnectToSonar)
                toggleNextButton(true);
        }
    }

    public void updateDepthInMeters(float f) {

    }

    public void removeFragment() {
        // Skipped when the fragment is detached, since getActivity() would be null.
        if (getActivity()!=null)
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result triggers a fresh location request.
        callingActivity.getMyCurrentLocation();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume the activity marks location requests as being for the bathymetric map and
        // asks for a fix; if the activity is missing or finishing, the fragment removes itself
        // instead.
        if (callingActivity!=null
                && !callingActivity.isFinishing()) {
            callingActivity.isLocationForBathymetricMap = true;
            callingActivity.getMyCurrentLocation();
        } else {
            removeFragment();
        }

    }
}
