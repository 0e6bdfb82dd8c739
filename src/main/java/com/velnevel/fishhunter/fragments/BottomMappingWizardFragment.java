/*
 * Runs a six-step bottom-mapping wizard inside FindFishV2Activity: cast the sonar, connect it,
 * enter a cast distance or a trolling speed, choose whether to capture location, auto-range, then
 * record for up to 60 seconds. updateScreenView switches between the steps by showing one panel
 * and hiding the other five, and the click handlers move the user forward while calling the host
 * activity to connect, switch on, reset or feed demo data to the sonar. During recording, the
 * distance or speed settings, the remaining time and the mode flags are shared between the button
 * handlers and the CountDownTimer. Recording ends when the user presses Done or the timer
 * finishes. Either way the distance, the min/max depth and the location are stored under
 * currentSessionName through BottomMappingHistoryActivity, the fragment removes itself, and the
 * activity is told whether to draw the map.
 */
package com.velnevel.fishhunter.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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

import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.BottomMappingHistoryActivity;
import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.LocationServices;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.Locale;

import timber.log.Timber;

import static com.velnevel.fishhunter.data.AppInstanceData.isMetric;
import static com.velnevel.fishhunter.data.AppInstanceData.sonarMaxDepth;
import static com.velnevel.fishhunter.data.AppInstanceData.sonarMinDepth;

/**
 * Must be attached to a FindFishV2Activity, because every step reads or calls members of that
 * activity directly.
 */
public class BottomMappingWizardFragment extends Fragment {

    public static final String ARG_SECTION_NUMBER = "section_number";
    private static final String TAG = BottomMappingWizardFragment.class.getSimpleName();
    /**
     * Filled once when the layout is inflated, and read back from rootView's tag when the view is
     * created again.
     */
    private ViewHolder mViewHolder;
    /**
     * Kept across onCreateView calls, so a recreated view reuses the same widgets instead of
     * inflating a new layout.
     */
    private View rootView;
    /**
     * Set in onAttach and used for every call to the host: sonar control, recording flags, demo
     * mode and the stored location and distance.
     */
    private FindFishV2Activity callingActivity;
    /**
     * Key under which each BottomMappingHistoryActivity call stores or deletes this session's
     * data; Restart only deletes when it is non-empty.
     */
    public String currentSessionName;
    /**
     * After Next is accepted, userTypedDistance is always in meters and userTypedSpeed is always
     * in km/h, whatever isMetric says.
     */
    private float userTypedDistance = 0, userTypedSpeed = 0;
    /**
     * isUsingDistance picks cast-distance mode (the default) or trolling-speed mode.
     * isRestartButton and isDoneButton turn the counter's Start/Cancel buttons into Restart/Done.
     * isGetLocation decides whether a location fix is requested when the sonar is started.
     */
    private boolean isUsingDistance = true, isRestartButton = false, isDoneButton = false, isGetLocation = true;
    /**
     * Length of one recording session: 60 000 ms, shown as 60 seconds on the counter and used as
     * the progress bar maximum.
     */
    private static final int MAX_TIME_LIMIT_IN_MS = 60 * 1000;
    /**
     * timeToCountDown is the length given to the next timer. currentTimeLeft is the last remaining
     * time reported by onTick, in ms; it is 0 before any tick and after a reset, and it is used
     * both to resume a countdown and to work out elapsed time.
     */
    private int timeToCountDown = MAX_TIME_LIMIT_IN_MS, currentTimeLeft = 0;
    private CountDownTimer countDownTimer;
    private InputMethodManager imm;
    /**
     * Created lazily by checkIfLocationEnabled, so it stays null until the location checkbox is
     * refreshed or a fix is requested.
     */
    private LocationServices locationServices;


    public BottomMappingWizardFragment() {
        // Required empty public constructor
    }

    /**
     * Fails fast with ClassCastException for any other host, so callingActivity is non-null once
     * the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FindFishV2Activity) {
            callingActivity = (FindFishV2Activity) context;
        } else {
            throw new ClassCastException("Fragment has to attach FindFishV2Activity");
        }
    }

    /**
     * Each call resets the wizard to step 0 and registers all listeners again, even when the
     * cached view is reused.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates the layout and looks up every widget once. Later calls take the
        // same ViewHolder back from the root view's tag.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_bottom_mapping_wizard, container, false);

            mViewHolder = new ViewHolder();
            mViewHolder.bottomMappingWizardFragmentMainRelativeLayout = rootView.findViewById(R.id.bottomMappingWizardFragmentMainRelativeLayout);
            mViewHolder.bottomMappingWizardFragmentCastSonarMainLinearLayout = rootView.findViewById(R.id.bottomMappingWizardFragmentCastSonarMainLinearLayout);
            mViewHolder.bottomMappingWizardFragmentConnectSonarMainRelativeLayout = rootView.findViewById(R.id.bottomMappingWizardFragmentConnectSonarMainRelativeLayout);
            mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedMainRelativeLayout = rootView.findViewById(R.id.bottomMappingWizardFragmentEnterDistanceSpeedMainRelativeLayout);
            mViewHolder.bottomMappingWizardFragmentStartSonarMainRelativeLayout = rootView.findViewById(R.id.bottomMappingWizardFragmentStartSonarMainRelativeLayout);
            mViewHolder.bottomMappingWizardFragmentSpinningCounterMainRelativeLayout = rootView.findViewById(R.id.bottomMappingWizardFragmentSpinningCounterMainRelativeLayout);
            mViewHolder.bottomMappingWizardFragmentCastSonarNextButtonRelativeLayout = rootView.findViewById(R.id.bottomMappingWizardFragmentCastSonarNextButtonRelativeLayout);
            mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedTitleTextView = rootView.findViewById(R.id.bottomMappingWizardFragmentEnterDistanceSpeedTitleTextView);
            mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedEditText = rootView.findViewById(R.id.bottomMappingWizardFragmentEnterDistanceSpeedEditText);
            mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedDistanceButtonRelativeLayout = rootView.findViewById(R.id.bottomMappingWizardFragmentEnterDistanceSpeedDistanceButtonRelativeLayout);
            mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedSpeedButtonRelativeLayout = rootView.findViewById(R.id.bottomMappingWizardFragmentEnterDistanceSpeedSpeedButtonRelativeLayout);
            mViewHolder.bottomMappingWizardFragmentEnterDistanceImageView = rootView.findViewById(R.id.bottomMappingWizardFragmentEnterDistanceImageView);
            mViewHolder.bottomMappingWizardFragmentEnterSpeedImageView = rootView.findViewById(R.id.bottomMappingWizardFragmentEnterSpeedImageView);
            mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedNextButtonRelativeLayout = rootView.findViewById(R.id.bottomMappingWizardFragmentEnterDistanceSpeedNextButtonRelativeLayout);
            mViewHolder.bottomMappingWizardFragmentStartSonarGetLocationButtonImageView = rootView.findViewById(R.id.bottomMappingWizardFragmentStartSonarGetLocationButtonImageView);
            mViewHolder.bottomMappingWizardFragmentStartSonarNextButtonRelativeLayout = rootView.findViewById(R.id.bottomMappingWizardFragmentStartSonarNextButtonRelativeLayout);
            mViewHolder.bottomMappingWizardFragmentAutoRangingMainRelativeLayout = rootView.findViewById(R.id.bottomMappingWizardFragmentAutoRangingMainRelativeLayout);
            mViewHolder.bottomMappingWizardFragmentSpinningCounterTitleTextView = rootView.findViewById(R.id.bottomMappingWizardFragmentSpinningCounterTitleTextView);
            mViewHolder.bottomMappingWizardFragmentSpinningCounterStartButtonRelativeLayout = rootView.findViewById(R.id.bottomMappingWizardFragmentSpinningCounterStartButtonRelativeLayout);
            mViewHolder.bottomMappingWizardFragmentSpinningCounterStartButtonTextView = rootView.findViewById(R.id.bottomMappingWizardFragmentSpinningCounterStartButtonTextView);
            mViewHolder.bottomMappingWizardFragmentSpinningCounterEndButtonRelativeLayout = rootView.findViewById(R.id.bottomMappingWizardFragmentSpinningCounterEndButtonRelativeLayout);
            mViewHolder.bottomMappingWizardFragmentSpinningCounterEndButtonTextView = rootView.findViewById(R.id.bottomMappingWizardFragmentSpinningCounterEndButtonTextView);
            mViewHolder.bottomMappingWizardFragmentSpinningCounterProgressbar = rootView.findViewById(R.id.bottomMappingWizardFragmentSpinningCounterProgressbar);
            mViewHolder.bottomMappingWizardFragmentSpinningCounterTextView = rootView.findViewById(R.id.bottomMappingWizardFragmentSpinningCounterTextView);
            mViewHolder.bottomMappingWizardFragmentSpinningCounterDepthTextView = rootView.findViewById(R.id.bottomMappingWizardFragmentSpinningCounterDepthTextView);
            // Storing the holder as the tag is what lets the else branch below recover it when
            // rootView already exists.
            rootView.setTag(mViewHolder);

        } else {
            mViewHolder = (ViewHolder) rootView.getTag();
        }

        // Always starts at the cast-sonar step and a full 60-second counter label, even when the
        // view is reused.
        updateScreenView(0);
        mViewHolder.bottomMappingWizardFragmentSpinningCounterTextView.setText(String.valueOf(MAX_TIME_LIMIT_IN_MS / 1000));

        // The empty listener makes the overlay's root clickable, so taps on its background are
        // consumed and do not reach views underneath.
        mViewHolder.bottomMappingWizardFragmentMainRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Next on the cast step shows the connect step first. Demo mode jumps straight on to
        // distance/speed entry; otherwise the activity begins the Wi-Fi sonar setup.
        mViewHolder.bottomMappingWizardFragmentCastSonarNextButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateScreenView(1);
                if (callingActivity.isDemoMode) {
                    updateScreenView(2);
                } else {
                    callingActivity.startSettingUpWifiSonar();
                }
            }
        });

        // Initial hint matches the default distance mode in the user's unit system.
        if (isMetric) {
            mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedEditText.setHint(getResources().getString(R.string.enter_distance_in) + " " + getResources().getString(R.string.meters));
        } else {
            mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedEditText.setHint(getResources().getString(R.string.enter_distance_in) + " " + getResources().getString(R.string.feet));
        }

        // Selecting distance mode updates the title and hint to meters or feet and moves the
        // checkmark to the distance option.
        mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedDistanceButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isUsingDistance = true;
                if (isMetric) {
                    mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedTitleTextView.setText(getResources().getString(R.string.approximately_how_far_did_you_throw_it) + " (" + getResources().getString(R.string.meters) + ")");
                    mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedEditText.setHint(getResources().getString(R.string.enter_distance_in) + " " + getResources().getString(R.string.meters));
                } else {
                    mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedTitleTextView.setText(getResources().getString(R.string.approximately_how_far_did_you_throw_it) + " (" + getResources().getString(R.string.feet) + ")");
                    mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedEditText.setHint(getResources().getString(R.string.enter_distance_in) + " " + getResources().getString(R.string.feet));
                }
                mViewHolder.bottomMappingWizardFragmentEnterDistanceImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                mViewHolder.bottomMappingWizardFragmentEnterSpeedImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
            }
        });

        // Selecting speed mode switches the wording to km/h or mph and moves the checkmark to the
        // speed option.
        mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedSpeedButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isUsingDistance = false;
                if (isMetric) {
                    mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedTitleTextView.setText(getResources().getString(R.string.approximately_how_fast_are_you_trolling_it) + " (" + getResources().getString(R.string.km_per_hour) + ")");
                    mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedEditText.setHint(getResources().getString(R.string.enter_speed_in) + " " + getResources().getString(R.string.km_per_hour));
                } else {
                    mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedTitleTextView.setText(getResources().getString(R.string.approximately_how_fast_are_you_trolling_it) + " (" + getResources().getString(R.string.miles_per_hour) + ")");
                    mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedEditText.setHint(getResources().getString(R.string.enter_speed_in) + " " + getResources().getString(R.string.miles_per_hour));
                }
                mViewHolder.bottomMappingWizardFragmentEnterDistanceImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                mViewHolder.bottomMappingWizardFragmentEnterSpeedImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));

            }
        });


        // Accepts the entry only when it is non-empty and parses to a positive number.
        // parseTypedValue returns 0 for unparsable text, so "abc", "0" and "-3" all show the error
        // toast and the wizard stays on this step.
        mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedNextButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tempDistance = mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedEditText.getText().toString();
                if (CommonFunctions.checkForNonEmptyAndNonNullString(tempDistance) && parseTypedValue(tempDistance) > 0) {
                    if (isUsingDistance) {
                        // Parsing again cannot throw here, because the same text already parsed
                        // above; the value is then converted to meters when the user works in
                        // feet.
                        userTypedDistance = Float.parseFloat(tempDistance);
                        if (!isMetric) {
                            userTypedDistance = NewCommonFunctions.convertFeetToMeters(userTypedDistance);
                        }

                        // In distance mode the activity gets the distance right away. In speed
                        // mode the distance is only computed from the elapsed time when recording
                        // ends.
                        callingActivity.bottomMappingDistance = userTypedDistance;
                    } else {
                        // Speed is stored in km/h so the later division by 3.6 gives meters per
                        // second.
                        userTypedSpeed = Float.parseFloat(tempDistance);
                        if (!isMetric) {
                            userTypedSpeed = NewCommonFunctions.convertMphToKph(userTypedSpeed);
                        }

                    }
                    // The keyboard is hidden before moving on to the start-sonar step, so it does
                    // not cover that screen.
                    dismissKeyboard(mViewHolder);
                    updateScreenView(3);
                } else {
                    NewCommonFunctions.showCenterToast(callingActivity, getResources().getString(R.string.please_enter_a_proper_value), Toast.LENGTH_SHORT);
                }
            }
        });

        // Tapping the location checkmark flips isGetLocation; updateLocationUI forces it off again
        // if location is disabled.
        mViewHolder.bottomMappingWizardFragmentStartSonarGetLocationButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                updateLocationUI(true);
                return false;
            }
        });

        // Starting the sonar first requests a location fix if the checkbox is on;
        // getCurrentLocation clears the old fix before doing so.
        mViewHolder.bottomMappingWizardFragmentStartSonarNextButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGetLocation) {
                    getCurrentLocation();
                }
                final Handler myHandler = new Handler();

                // Demo mode skips the auto-ranging screen. The counter step appears about two
                // seconds after the press: a 1 s post delay plus a 1 s sleep inside the posted
                // block.
                if (callingActivity.isDemoMode) {
                    NewCommonFunctions.showCenterToast(callingActivity, getResources().getString(R.string.optimizing_range_settings), Toast.LENGTH_SHORT);
                    callingActivity.didPressOnOffSwitch();
                    myHandler.postDelayed(() -> {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The host may be gone by the time the delayed block runs, so the step
                        // change only happens while callingActivity is still set.
                        if (callingActivity != null) {
                            callingActivity.runOnUiThread(() -> updateScreenView(5));
                        }
                    }, 1000);

                } else {
                    // Outside demo mode the wizard waits on the auto-ranging screen after
                    // switching the sonar on. Within this class, only the demo branch moves on to
                    // step 5 itself.
                    updateScreenView(4);
                    callingActivity.didPressOnOffSwitch();
                }
            }
        });

        // The bar counts whole seconds, so its maximum is 60 and onTick sets progress to the
        // seconds elapsed.
        mViewHolder.bottomMappingWizardFragmentSpinningCounterProgressbar.setMax(MAX_TIME_LIMIT_IN_MS / 1000);
        mViewHolder.bottomMappingWizardFragmentSpinningCounterProgressbar.setSecondaryProgress(MAX_TIME_LIMIT_IN_MS / 1000);

        // The same button acts as Start or Restart, depending on isRestartButton.
        mViewHolder.bottomMappingWizardFragmentSpinningCounterStartButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restart deletes the session's stored data, stops the counter and resets it to 60
                // s, resets the sonar through the activity, and turns the labels back to
                // Start/Cancel.
                if (isRestartButton) {
                    isRestartButton = false;
                    isDoneButton = false;

                    if (CommonFunctions.checkForNonEmptyAndNonNullString(currentSessionName)) {
                        BottomMappingHistoryActivity.deleteSingleBottomMapSession(callingActivity, currentSessionName);
                    }

                    disableCounter(true);
                    callingActivity.resetSonarForBottomMappingWizard();

                    mViewHolder.bottomMappingWizardFragmentSpinningCounterStartButtonTextView.setText(getResources().getString(R.string.start));
                    mViewHolder.bottomMappingWizardFragmentSpinningCounterEndButtonTextView.setText(getResources().getString(R.string.cancel));
                } else {
                    // Start changes the labels to Restart/Done and sets both flags before the
                    // countdown begins, so the next press on either button takes the restart or
                    // done path.
                    mViewHolder.bottomMappingWizardFragmentSpinningCounterStartButtonTextView.setText(getResources().getString(R.string.restart));
                    mViewHolder.bottomMappingWizardFragmentSpinningCounterEndButtonTextView.setText(getResources().getString(R.string.done));

                    isRestartButton = true;
                    isDoneButton = true;

                    if (callingActivity.isDemoMode) {
                        callingActivity.processDemoData();
                    } else {
                        Timber.d("bottomDistance: " + userTypedDistance);
                        // Only distance mode stores the distance at start, and only when it is
                        // positive. Speed mode stores its computed distance when recording ends.
                        if (isUsingDistance && userTypedDistance > 0) {
                            BottomMappingHistoryActivity.setBottomMappingDistance(currentSessionName,
                                    callingActivity,
                                    userTypedDistance);
                        }
                    }

                    startNewCounter();
                }
            }
        });

        // The same button acts as Cancel or Done, depending on isDoneButton. Location updates are
        // stopped first in both cases.
        mViewHolder.bottomMappingWizardFragmentSpinningCounterEndButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                //To make sure we stop recording location
                stopUpdatingLocation();

                if (isDoneButton) {

                    if (!isUsingDistance) {
                        // Distance = speed in m/s × whole seconds elapsed. For example, 7.2 km/h
                        // with 45 000 ms left gives 2 m/s × (60 000 − 45 000) / 1000 = 2 × 15 = 30
                        // m. The integer division drops partial seconds, so 44 500 ms left also
                        // counts as 15 s.
                        userTypedDistance = (userTypedSpeed / 3.6f) * ((MAX_TIME_LIMIT_IN_MS - currentTimeLeft) / 1000);
                        Timber.d("userTypedSpeed " + userTypedSpeed + " userTypedDistance: " + userTypedDistance + " currentTimeLeft " + currentTimeLeft);
                        callingActivity.bottomMappingDistance = userTypedDistance;
                    }

                    // Cancelling the timer here stops onFinish from running the same
                    // save-and-remove sequence a second time.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }

                    // Results are saved only outside demo mode. Min/max depth and location are
                    // written only when the session has a positive distance, and location only
                    // when the activity holds a fix.
                    if (!callingActivity.isDemoMode) {
                        if (!isUsingDistance) {
                            BottomMappingHistoryActivity.setBottomMappingDistance(
                                    currentSessionName,
                                    callingActivity,
                                    userTypedDistance);
                        }

                        if (userTypedDistance > 0) {
                            BottomMappingHistoryActivity.setBottomMappingMinMaxDepth(currentSessionName,
                                    callingActivity,
                                    sonarMinDepth,
                                    sonarMaxDepth);

                            if (callingActivity.currentLocation != null) {
                                BottomMappingHistoryActivity.setBottomMappingLocation(currentSessionName,
                                        callingActivity,
                                        (float) callingActivity.currentLocation.latitude,
                                        (float) callingActivity.currentLocation.longitude);
                            }
                        }
                    }

                    // The fragment is removed before the activity starts drawing. Drawing is
                    // flagged invalid only when both recorded depths are 0 outside demo mode.
                    removeFragment();

                    if (sonarMinDepth == 0 && sonarMaxDepth == 0 && !callingActivity.isDemoMode) {
                        NewCommonFunctions.showCenterToast(callingActivity, callingActivity.getResources().getString(R.string.invalid_data), Toast.LENGTH_SHORT);
                        callingActivity.startBottomMappingDrawing(false);
                    } else {
                        callingActivity.startBottomMappingDrawing(true);
                    }

                } else {
                    // Cancel stops the counter, resets its display and hands control back to the
                    // activity's back handling.
                    disableCounter(true);
                    callingActivity.onBackPressed();
                }
            }
        });

        return rootView;
    }

    /**
     * Sets the activity's recording flag and runs a countdown that ticks once per second. If
     * currentTimeLeft is above 0, the countdown resumes from that remaining time; otherwise it
     * uses timeToCountDown, which is 60 000 ms initially and after a reset.
     */
    public void startNewCounter() {
        callingActivity.startRecordingData = true;
        if (currentTimeLeft > 0) {
            timeToCountDown = currentTimeLeft;
        }
        countDownTimer = new CountDownTimer(timeToCountDown, 1000) {

            public void onTick(long millisUntilFinished) {
                // Remaining time is kept in ms for the distance calculation, and shown in whole
                // seconds. For example, 42 300 ms left shows "42" and sets progress to 60 − 42 =
                // 18.
                currentTimeLeft = (int) millisUntilFinished;
                int timeLeft = (int) (millisUntilFinished / 1000);
                mViewHolder.bottomMappingWizardFragmentSpinningCounterProgressbar.setProgress(MAX_TIME_LIMIT_IN_MS / 1000 - timeLeft);
                mViewHolder.bottomMappingWizardFragmentSpinningCounterTextView.setText(String.valueOf(timeLeft));
            }

            @SuppressLint("SetTextI18n")
            public void onFinish() {
                // Nothing is saved or removed if the host is finishing when the timer expires.
                if (callingActivity != null && !callingActivity.isFinishing()) {
                    currentTimeLeft = 0;
                    if (!isUsingDistance) {
                        // currentTimeLeft was just set to 0, so the full 60 s counts. For example,
                        // 7.2 km/h → 2 m/s × 60 = 120 m.
                        userTypedDistance = (userTypedSpeed / 3.6f) * ((MAX_TIME_LIMIT_IN_MS - currentTimeLeft) / 1000);
                        callingActivity.bottomMappingDistance = userTypedDistance;
                    }

                    mViewHolder.bottomMappingWizardFragmentSpinningCounterProgressbar.setProgress(MAX_TIME_LIMIT_IN_MS / 1000);
                    mViewHolder.bottomMappingWizardFragmentSpinningCounterTextView.setText(String.valueOf(0));
                    stopUpdatingLocation();
                    // Same save rules as the Done path: nothing outside non-demo mode, and depth
                    // and location only for a positive distance.
                    if (!callingActivity.isDemoMode) {
                        if (!isUsingDistance) {
                            BottomMappingHistoryActivity.setBottomMappingDistance(
                                    currentSessionName,
                                    callingActivity,
                                    userTypedDistance);
                        }

                        if (userTypedDistance > 0) {
                            BottomMappingHistoryActivity.setBottomMappingMinMaxDepth(currentSessionName,
                                    callingActivity,
                                    sonarMinDepth,
                                    sonarMaxDepth);

                            if (callingActivity.currentLocation != null) {
                                BottomMappingHistoryActivity.setBottomMappingLocation(currentSessionName,
                                        callingActivity,
                                        (float) callingActivity.currentLocation.latitude,
                                        (float) callingActivity.currentLocation.longitude);
                            }
                        }
                    }

                    removeFragment();

                    // This zero-depth check does not look at demo mode, unlike the one in the Done
                    // handler.
                    if (sonarMinDepth == 0 && sonarMaxDepth == 0) {
                        NewCommonFunctions.showCenterToast(callingActivity, callingActivity.getResources().getString(R.string.invalid_data), Toast.LENGTH_SHORT);
                        callingActivity.startBottomMappingDrawing(false);
                    } else {
                        callingActivity.startBottomMappingDrawing(true);
                    }
                }
            }
        }.start();
    }

    /**
     * Always clears the recording flag and stops any running timer. With updateScreen set, it also
     * restores the full 60-second length, clears currentTimeLeft and resets the bar and label.
     * Without it, currentTimeLeft is kept, so the next startNewCounter resumes from the time left.
     */
    public void disableCounter(boolean updateScreen) {
        callingActivity.startRecordingData = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (updateScreen) {
            timeToCountDown = MAX_TIME_LIMIT_IN_MS;
            currentTimeLeft = 0;
            mViewHolder.bottomMappingWizardFragmentSpinningCounterProgressbar.setProgress(0);
            mViewHolder.bottomMappingWizardFragmentSpinningCounterTextView.setText(String.valueOf(MAX_TIME_LIMIT_IN_MS / 1000));
        }
    }

    /**
     * Shows the given depth as it is, without converting it: one decimal place in meters or whole
     * feet. For example, 3.14 shows "3.1 m" and 10.6 shows "11 ft". Locale.ENGLISH keeps a dot as
     * the decimal separator.
     */
    @SuppressLint("SetTextI18n")
    public void updateCurrentSettings(float depth) {
        if (isMetric) {
            mViewHolder.bottomMappingWizardFragmentSpinningCounterDepthTextView.setText(String.format(Locale.ENGLISH, "%.1f", depth) + " m");
        } else {
            mViewHolder.bottomMappingWizardFragmentSpinningCounterDepthTextView.setText(String.format(Locale.ENGLISH, "%.0f", depth) + " ft");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Step 2 and dismissKeyboard both use imm, so neither may run before this point. Step 0,
        // shown from onCreateView, does not use it.
        imm = (InputMethodManager) callingActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Each known step shows exactly one of the six panels and hides the rest. Values outside 0–5
     * change nothing.
     */
    @SuppressLint("SetTextI18n")
    public void updateScreenView(int screen) {
        switch (screen) {
            case 0:
                //Show Cast Sonar Screen
                mViewHolder.bottomMappingWizardFragmentCastSonarMainLinearLayout.setVisibility(View.VISIBLE);
                mViewHolder.bottomMappingWizardFragmentConnectSonarMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentSpinningCounterMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentAutoRangingMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentStartSonarMainRelativeLayout.setVisibility(View.GONE);
                break;

            case 1:
                //Show Connect Sonar screen
                mViewHolder.bottomMappingWizardFragmentCastSonarMainLinearLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentConnectSonarMainRelativeLayout.setVisibility(View.VISIBLE);
                mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentSpinningCounterMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentAutoRangingMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentStartSonarMainRelativeLayout.setVisibility(View.GONE);
                break;

            case 2:
                //Show Enter Distance/Speed
                mViewHolder.bottomMappingWizardFragmentCastSonarMainLinearLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentConnectSonarMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedMainRelativeLayout.setVisibility(View.VISIBLE);
                mViewHolder.bottomMappingWizardFragmentSpinningCounterMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentAutoRangingMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentStartSonarMainRelativeLayout.setVisibility(View.GONE);

                // The step 2 title always uses the distance wording, whatever isUsingDistance and
                // the checkmarks currently say.
                if (isMetric) {
                    mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedTitleTextView.setText(getString(R.string.approximately_how_far_did_you_throw_it) + " (" + getResources().getString(R.string.meters) + ")");
                } else {
                    mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedTitleTextView.setText(getString(R.string.approximately_how_far_did_you_throw_it) + " (" + getResources().getString(R.string.feet) + ")");
                }

                // Focusing the field before asking for the soft keyboard gives the keyboard a
                // target.
                mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedEditText.requestFocus();
                imm.showSoftInput(mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedEditText, InputMethodManager.SHOW_IMPLICIT);

                break;

            case 3:
                //Show Start Sonar screen
                mViewHolder.bottomMappingWizardFragmentCastSonarMainLinearLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentConnectSonarMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentSpinningCounterMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentAutoRangingMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentStartSonarMainRelativeLayout.setVisibility(View.VISIBLE);
                // Refreshes the location checkmark without toggling it, which forces it off if
                // location is disabled. Demo mode leaves it as it is.
                if (!callingActivity.isDemoMode) {
                    updateLocationUI(false);
                }
                break;

            case 4:
                //Show Auto Ranging Sonar screen
                mViewHolder.bottomMappingWizardFragmentCastSonarMainLinearLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentConnectSonarMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentSpinningCounterMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentAutoRangingMainRelativeLayout.setVisibility(View.VISIBLE);
                mViewHolder.bottomMappingWizardFragmentStartSonarMainRelativeLayout.setVisibility(View.GONE);
                break;

            case 5:
                //Show Spinning Counter screen
                mViewHolder.bottomMappingWizardFragmentCastSonarMainLinearLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentConnectSonarMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentEnterDistanceSpeedMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentSpinningCounterMainRelativeLayout.setVisibility(View.VISIBLE);
                mViewHolder.bottomMappingWizardFragmentAutoRangingMainRelativeLayout.setVisibility(View.GONE);
                mViewHolder.bottomMappingWizardFragmentStartSonarMainRelativeLayout.setVisibility(View.GONE);

                // The instruction matches the chosen mode: reel in for a cast distance, troll for
                // a speed.
                if (isUsingDistance) {
                    mViewHolder.bottomMappingWizardFragmentSpinningCounterTitleTextView.setText(getString(R.string.press_start_and_reel_in_your_fishhunter));
                } else {
                    mViewHolder.bottomMappingWizardFragmentSpinningCounterTitleTextView.setText(getString(R.string.press_start_and_troll_your_fishhunter));
                }

                break;

        }
    }

    /**
     * Turns unparsable text into 0 so callers can reject it with a single greater-than-zero check
     * instead of handling the exception.
     */
    private float parseTypedValue(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Hides the keyboard through the entry field's window token, which works while the field is
     * attached.
     */
    private void dismissKeyboard(ViewHolder holder) {
        imm.hideSoftInputFromWindow(holder.bottomMappingWizardFragmentEnterDistanceSpeedEditText.getWindowToken(), 0);
    }

    /**
     * commitAllowingStateLoss lets the removal go through even after the activity's state is
     * saved, for example when the timer expires in the background. A null activity means the
     * fragment is already detached, and nothing is done.
     */
    public void removeFragment() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(BottomMappingWizardFragment.this).commitAllowingStateLoss();
        }
    }

    /**
     * With toggleValue the checkbox flips; without it, the current choice is only re-checked. If
     * location is disabled, the choice is forced off, so tapping while location is off leaves it
     * unchecked.
     */
    private void updateLocationUI(boolean toggleValue) {
        if (toggleValue) {
            isGetLocation = !isGetLocation;
        }

        if (!checkIfLocationEnabled()) {
            isGetLocation = false;
        }

        if (isGetLocation) {
            mViewHolder.bottomMappingWizardFragmentStartSonarGetLocationButtonImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
        } else {
            mViewHolder.bottomMappingWizardFragmentStartSonarGetLocationButtonImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
        }
    }

    /**
     * Creates LocationServices on first use, then asks it whether location is enabled for the host
     * activity.
     */
    private boolean checkIfLocationEnabled() {
        if (locationServices == null) {
            locationServices = new LocationServices(callingActivity, "MY_CURRENT_LOCATION");
        }
        return locationServices.checkIfLocationEnabled(callingActivity);
    }

    /**
     * Marks the coming fix as belonging to bottom mapping and clears the previous location, so an
     * old fix is not stored with this session. Updates are started only if location is enabled and
     * not already updating.
     */
    private void getCurrentLocation() {
        callingActivity.isLocationForBottomMapping = true;
        callingActivity.currentLocation = null;
        if (checkIfLocationEnabled() && !locationServices.checkIfLocationManagerIsUpdating()) {
            locationServices.toggleLocationUpdates(true, 200);
        }
    }

    /**
     * Can be called more than once. It does nothing if LocationServices was never created,
     * location is disabled, or no updates are running.
     */
    public void stopUpdatingLocation() {
        if (locationServices != null && locationServices.checkIfLocationEnabled(callingActivity)) {
            if (locationServices.checkIfLocationManagerIsUpdating()) {
                locationServices.toggleLocationUpdates(false, 50);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Holds every widget reference looked up once in onCreateView; it is stored as rootView's tag
     * so a reused view does not need the lookups again.
     */
    private class ViewHolder {
        private RelativeLayout bottomMappingWizardFragmentMainRelativeLayout, bottomMappingWizardFragmentEnterDistanceSpeedMainRelativeLayout,
                bottomMappingWizardFragmentConnectSonarMainRelativeLayout, bottomMappingWizardFragmentSpinningCounterMainRelativeLayout,
                bottomMappingWizardFragmentAutoRangingMainRelativeLayout, bottomMappingWizardFragmentStartSonarMainRelativeLayout;

        private RelativeLayout bottomMappingWizardFragmentEnterDistanceSpeedDistanceButtonRelativeLayout, bottomMappingWizardFragmentEnterDistanceSpeedSpeedButtonRelativeLayout,
                bottomMappingWizardFragmentEnterDistanceSpeedNextButtonRelativeLayout, bottomMappingWizardFragmentStartSonarNextButtonRelativeLayout,
                bottomMappingWizardFragmentSpinningCounterStartButtonRelativeLayout, bottomMappingWizardFragmentSpinningCounterEndButtonRelativeLayout;

        private TextView bottomMappingWizardFragmentEnterDistanceSpeedTitleTextView, bottomMappingWizardFragmentSpinningCounterStartButtonTextView,
                bottomMappingWizardFragmentSpinningCounterEndButtonTextView, bottomMappingWizardFragmentSpinningCounterTextView,
                bottomMappingWizardFragmentSpinningCounterDepthTextView, bottomMappingWizardFragmentSpinningCounterTitleTextView;
        private EditText bottomMappingWizardFragmentEnterDistanceSpeedEditText;
        private LinearLayout bottomMappingWizardFragmentCastSonarMainLinearLayout;
        private ImageView bottomMappingWizardFragmentEnterDistanceImageView, bottomMappingWizardFragmentEnterSpeedImageView, bottomMappingWizardFragmentStartSonarGetLocationButtonImageView;
        private ProgressBar bottomMappingWizardFragmentSpinningCounterProgressbar;
        private RelativeLayout bottomMappingWizardFragmentCastSonarNextButtonRelativeLayout;

    }

}
