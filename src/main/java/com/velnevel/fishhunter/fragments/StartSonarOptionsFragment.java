/*
 * Shows a panel of sonar start options and hands the chosen values to the host activity. The user
 * picks one of six range buttons, a power level on a slider and two toggles, auto-ranging and
 * shallow water. Starting values come from the fragment arguments in onCreate and are pushed into
 * the views in onCreateView. The listeners then change the shared fields and call the update
 * methods. Auto-ranging forces shallow water off and disables the range, shallow-water and power
 * controls. Shallow water resets range and power to index 0 and disables them. The Go button
 * passes all four current values to startWifiSonar.
 */
package com.velnevel.fishhunter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.SonarV2Activity;
import com.velnevel.fishhunter.customViews.SideMenuSeekBar;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

/**
 * Keeps the current choices in plain fields that the listeners change directly. The getters below
 * let the host read the live selection at any time, not only when Go is pressed.
 */
public class StartSonarOptionsFragment extends Fragment {
    /**
     * Set only in onAttach, which rejects any other host type. The root, Go and removal paths all
     * call back through it.
     */
    private SonarV2Activity callingActivity;

    /**
     * Its click listener dismisses the panel through the host activity.
     */
    private RelativeLayout startSonarOptionsFragmentRootRelativeLayout;
    /**
     * VISIBLE while auto-ranging is on and GONE when it is off, as set by
     * updateAutoRangingOptions. Its click shows a toast.
     */
    private RelativeLayout startSonarOptionsFragmentRangeCoverRelativeLayout;
    private RelativeLayout startSonarOptionsFragmentPowerSliderRelativeLayout;
    private RelativeLayout startSonarOptionsFragmentShallowWaterRelativeLayout;
    private RelativeLayout startSonarOptionsFragmentRangeChooserTitleRelativeLayout;
    /**
     * The six range buttons map, in order, to rangeIndex values 0 through 5.
     */
    private RelativeLayout startSonarOptionsFragmentRangeChooserRange10mButtonRelativeLayout;
    private RelativeLayout startSonarOptionsFragmentRangeChooserRange20mButtonRelativeLayout;
    private RelativeLayout startSonarOptionsFragmentRangeChooserRange30mButtonRelativeLayout;
    private RelativeLayout startSonarOptionsFragmentRangeChooserRange40mButtonRelativeLayout;
    private RelativeLayout startSonarOptionsFragmentRangeChooserRange50mButtonRelativeLayout;
    private RelativeLayout startSonarOptionsFragmentRangeChooserRange60mButtonRelativeLayout;
    private RelativeLayout startSonarOptionsFragmentShallowWaterButtonRelativeLayout;
    private RelativeLayout startSonarOptionsFragmentFrequencyAutoRangingRelativeLayout;
    private RelativeLayout startSonarOptionsFragmentFrequencyGoButtonRelativeLayout;

    /**
     * Containers that updateViewEnableLayout enables or disables as a whole, descendants included.
     */
    private LinearLayout startSonarOptionsFragmentRangeChooserValueLinearLayout;
    private LinearLayout startSonarOptionsFragmentRangeChooserValue2LinearLayout;

    private TextView startSonarOptionsFragmentRangeChooserRange10mButtonTextView;
    private TextView startSonarOptionsFragmentRangeChooserRange20mButtonTextView;
    private TextView startSonarOptionsFragmentRangeChooserRange30mButtonTextView;
    private TextView startSonarOptionsFragmentRangeChooserRange40mButtonTextView;
    private TextView startSonarOptionsFragmentRangeChooserRange50mButtonTextView;
    private TextView startSonarOptionsFragmentRangeChooserRange60mButtonTextView;
    private TextView startSonarOptionsFragmentPowerSliderValueTextView;

    /**
     * Its max is set to 23 in createControlReferences, so powerIndex covers 0..23.
     */
    private SideMenuSeekBar startSonarOptionsFragmentPowerSliderSeekBar;

    private ImageView startSonarOptionsFragmentRangeChooserRange10mButtonImageView;
    private ImageView startSonarOptionsFragmentRangeChooserRange20mButtonImageView;
    private ImageView startSonarOptionsFragmentRangeChooserRange30mButtonImageView;
    private ImageView startSonarOptionsFragmentRangeChooserRange40mButtonImageView;
    private ImageView startSonarOptionsFragmentRangeChooserRange50mButtonImageView;
    private ImageView startSonarOptionsFragmentRangeChooserRange60mButtonImageView;
    private ImageView startSonarOptionsFragmentFrequencyAutoRangingImageView;
    private ImageView startSonarOptionsFragmentShallowWaterButtonImageView;

    /**
     * Index of the checked range button, 0..5. It is reset to 0 whenever shallow water is switched
     * on.
     */
    private int rangeIndex = 0;
    /**
     * Mirrors the slider progress, 0..23. It is displayed one-based, so progress 0 shows "1" and
     * progress 23 shows "24".
     */
    private int powerIndex = 0;
    /**
     * Number of leading range buttons left visible. The values 3, 4 and 5 hide the trailing
     * buttons; any other value hides none.
     */
    private int numOfRange = 5;
    /**
     * Starts true, so with no arguments the range, shallow-water and power controls open disabled.
     */
    private boolean isAutoRangingOn = true;
    private boolean isShallowWaterOn = false;

    /**
     * Creates the fragment without arguments, so every field keeps its default unless the caller
     * sets arguments before the fragment is created.
     */
    public static StartSonarOptionsFragment newInstance() {
        return new StartSonarOptionsFragment();
    }

    /**
     * Captures the host for later callbacks. Attaching to any other Context throws
     * ClassCastException, so this fragment only works inside SonarV2Activity.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if(context instanceof SonarV2Activity) {
            callingActivity = (SonarV2Activity) context;
        }
        else
            throw new ClassCastException("Fragment has to attach to SonarV2Activity");
    }

    /**
     * With setRetainInstance(true), the same object and its fields survive configuration changes.
     * onCreate is not run again for that retained instance, so the arguments are read once and
     * later user changes are not overwritten by them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // Each key is read only when present, so a partial bundle overrides only those fields. For
        // example, a bundle holding only NUM_OF_RANGE=3 leaves rangeIndex 0, powerIndex 0,
        // auto-ranging true and shallow water false. Because of the containsKey checks, the getInt
        // and getBoolean defaults are never used.
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            if(bundle.containsKey("RANGE_INDEX")) this.rangeIndex = bundle.getInt("RANGE_INDEX", 0);
            if(bundle.containsKey("NUM_OF_RANGE")) this.numOfRange = bundle.getInt("NUM_OF_RANGE", 5);
            if(bundle.containsKey("POWER_INDEX")) this.powerIndex = bundle.getInt("POWER_INDEX", 0);
            if(bundle.containsKey("IS_AUTORANGING_ON")) this.isAutoRangingOn = bundle.getBoolean("IS_AUTORANGING_ON", true);
            if(bundle.containsKey("IS_SHALLOW_WATER_ON")) this.isShallowWaterOn = bundle.getBoolean("IS_SHALLOW_WATER_ON", false);
        }
    }

    /**
     * The order matters. The view references must exist before any update call touches them.
     * Shallow water is applied after range and power because switching it on resets both to 0.
     * updateViewEnableLayout runs last because it can clear shallow water. Example: arguments with
     * auto-ranging true and shallow water true first check shallow water and zero range and power.
     * Then updateViewEnableLayout sets shallow water false and unchecks it, while range and power
     * stay at 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_sonar_options, container, false);
        createControlReferences(view);
        updateRangeOptions(this.rangeIndex);
        updatePowerOptions(this.powerIndex);
        updateAutoRangingOptions(this.isAutoRangingOn);
        updateShallowWaterOptions(this.isShallowWaterOn);
        updateViewEnableLayout();
        return view;
    }

    /**
     * Each getter returns the field as it stands now, including changes made by listeners and by
     * the shallow-water reset.
     */
    public int getRangeOptions() { return this.rangeIndex; }
    public int getPowerOptions() {
        return this.powerIndex;
    }
    public boolean getIsAutoRangingOn() {
        return this.isAutoRangingOn;
    }
    public boolean getIsShallowWaterOn() {
        return this.isShallowWaterOn;
    }

    /**
     * Looks up every view, wires all listeners, sets the range labels by unit system, hides range
     * buttons according to numOfRange and configures the slider. It runs on every onCreateView, so
     * a retained instance rebinds its fields to the newly inflated views.
     */
    private void createControlReferences(View rootView) {
        startSonarOptionsFragmentRootRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.startSonarOptionsFragmentRootRelativeLayout);
        // Tapping the root layout asks the host to dismiss the panel. The fragment does not remove
        // itself here.
        startSonarOptionsFragmentRootRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callingActivity.dismissStartSonarOptionsFragment();
            }
        });

        startSonarOptionsFragmentRangeCoverRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.startSonarOptionsFragmentRangeCoverRelativeLayout);
        // The toast is shown only while auto-ranging is on. When auto-ranging is off the cover is
        // GONE, so it cannot take clicks.
        startSonarOptionsFragmentRangeCoverRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isAutoRangingOn)
                    NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.autoranging_must_be_disabled_to_use_shallow_water), Toast.LENGTH_SHORT);
            }
        });

        startSonarOptionsFragmentRangeChooserRange10mButtonRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange10mButtonRelativeLayout);
        // Each range button sets a fixed index and refreshes the checkmarks. It does not touch
        // auto-ranging, shallow water or power.
        startSonarOptionsFragmentRangeChooserRange10mButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rangeIndex = 0;
                updateRangeOptions(rangeIndex);
            }
        });
        startSonarOptionsFragmentRangeChooserRange10mButtonImageView = (ImageView) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange10mButtonImageView);

        startSonarOptionsFragmentRangeChooserRange20mButtonRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange20mButtonRelativeLayout);
        // Same pattern as the first range button, with index 1.
        startSonarOptionsFragmentRangeChooserRange20mButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rangeIndex = 1;
                updateRangeOptions(rangeIndex);
            }
        });
        startSonarOptionsFragmentRangeChooserRange20mButtonImageView = (ImageView) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange20mButtonImageView);

        startSonarOptionsFragmentRangeChooserRange30mButtonRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange30mButtonRelativeLayout);
        // Index 2.
        startSonarOptionsFragmentRangeChooserRange30mButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rangeIndex = 2;
                updateRangeOptions(rangeIndex);
            }
        });
        startSonarOptionsFragmentRangeChooserRange30mButtonImageView = (ImageView) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange30mButtonImageView);

        startSonarOptionsFragmentRangeChooserRange40mButtonRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange40mButtonRelativeLayout);
        // Index 3.
        startSonarOptionsFragmentRangeChooserRange40mButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rangeIndex = 3;
                updateRangeOptions(rangeIndex);
            }
        });
        startSonarOptionsFragmentRangeChooserRange40mButtonImageView = (ImageView) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange40mButtonImageView);

        startSonarOptionsFragmentRangeChooserRange50mButtonRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange50mButtonRelativeLayout);
        // Index 4.
        startSonarOptionsFragmentRangeChooserRange50mButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rangeIndex = 4;
                updateRangeOptions(rangeIndex);
            }
        });
        startSonarOptionsFragmentRangeChooserRange50mButtonImageView = (ImageView) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange50mButtonImageView);

        startSonarOptionsFragmentRangeChooserRange60mButtonRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange60mButtonRelativeLayout);
        // Index 5. This button is hidden by default because numOfRange starts at 5.
        startSonarOptionsFragmentRangeChooserRange60mButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rangeIndex = 5;
                updateRangeOptions(rangeIndex);
            }
        });
        startSonarOptionsFragmentRangeChooserRange60mButtonImageView = (ImageView) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange60mButtonImageView);

        startSonarOptionsFragmentShallowWaterButtonImageView = (ImageView) rootView.findViewById(R.id.startSonarOptionsFragmentShallowWaterButtonImageView);
        startSonarOptionsFragmentShallowWaterButtonRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.startSonarOptionsFragmentShallowWaterButtonRelativeLayout);
        // Flips shallow water, then redraws. Turning it on zeroes range and power inside
        // updateShallowWaterOptions. updateViewEnableLayout then disables or re-enables the range
        // and power controls. If auto-ranging is on, that call immediately sets shallow water back
        // to false.
        startSonarOptionsFragmentShallowWaterButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isShallowWaterOn = !isShallowWaterOn;
                updateShallowWaterOptions(isShallowWaterOn);
                updateViewEnableLayout();
            }
        });

        startSonarOptionsFragmentFrequencyAutoRangingRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.startSonarOptionsFragmentFrequencyAutoRangingRelativeLayout);
        startSonarOptionsFragmentFrequencyAutoRangingImageView = (ImageView) rootView.findViewById(R.id.startSonarOptionsFragmentFrequencyAutoRangingImageView);
        // Flips auto-ranging, updates its checkmark and the cover, then recomputes enabled state.
        // Example: with auto-ranging off and shallow water on, a tap turns auto-ranging on, forces
        // shallow water off and disables the range, shallow-water and power groups.
        startSonarOptionsFragmentFrequencyAutoRangingRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isAutoRangingOn = !isAutoRangingOn;
                updateAutoRangingOptions(isAutoRangingOn);
                updateViewEnableLayout();
            }
        });

        startSonarOptionsFragmentFrequencyGoButtonRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.startSonarOptionsFragmentFrequencyGoButtonRelativeLayout);
        // Passes the current selection to the host in the order range index, auto-ranging, shallow
        // water, power index. The fragment takes no other action here.
        startSonarOptionsFragmentFrequencyGoButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callingActivity.startWifiSonar(rangeIndex, isAutoRangingOn, isShallowWaterOn, powerIndex);
            }
        });

        // Looked up only so updateViewEnableLayout can toggle their enabled state.
        startSonarOptionsFragmentRangeChooserValueLinearLayout = (LinearLayout) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserValueLinearLayout);
        startSonarOptionsFragmentRangeChooserValue2LinearLayout = (LinearLayout) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserValue2LinearLayout);

        // Like the containers above, these are used only as targets for disableEnableViewGroup.
        startSonarOptionsFragmentPowerSliderRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.startSonarOptionsFragmentPowerSliderRelativeLayout);
        startSonarOptionsFragmentShallowWaterRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.startSonarOptionsFragmentShallowWaterRelativeLayout);
        startSonarOptionsFragmentRangeChooserTitleRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserTitleRelativeLayout);

        // These text views get their labels right below.
        startSonarOptionsFragmentRangeChooserRange10mButtonTextView = (TextView) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange10mButtonTextView);
        startSonarOptionsFragmentRangeChooserRange20mButtonTextView = (TextView) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange20mButtonTextView);
        startSonarOptionsFragmentRangeChooserRange30mButtonTextView = (TextView) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange30mButtonTextView);
        startSonarOptionsFragmentRangeChooserRange40mButtonTextView = (TextView) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange40mButtonTextView);
        startSonarOptionsFragmentRangeChooserRange50mButtonTextView = (TextView) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange50mButtonTextView);
        startSonarOptionsFragmentRangeChooserRange60mButtonTextView = (TextView) rootView.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange60mButtonTextView);

        // The unit choice is read from the static AppInstanceData.isMetric flag each time the
        // views are built. Only the label text differs; the index each button sets stays the same.
        if(AppInstanceData.isMetric) {
            startSonarOptionsFragmentRangeChooserRange10mButtonTextView.setText("10 m");
            startSonarOptionsFragmentRangeChooserRange20mButtonTextView.setText("20 m");
            startSonarOptionsFragmentRangeChooserRange30mButtonTextView.setText("30 m");
            startSonarOptionsFragmentRangeChooserRange40mButtonTextView.setText("40 m");
            startSonarOptionsFragmentRangeChooserRange50mButtonTextView.setText("50 m");
            startSonarOptionsFragmentRangeChooserRange60mButtonTextView.setText("60 m");
        } else {
            startSonarOptionsFragmentRangeChooserRange10mButtonTextView.setText("33 ft");
            startSonarOptionsFragmentRangeChooserRange20mButtonTextView.setText("66 ft");
            startSonarOptionsFragmentRangeChooserRange30mButtonTextView.setText("99 ft");
            startSonarOptionsFragmentRangeChooserRange40mButtonTextView.setText("133 ft");
            startSonarOptionsFragmentRangeChooserRange50mButtonTextView.setText("166 ft");
            startSonarOptionsFragmentRangeChooserRange60mButtonTextView.setText("199 ft");
        }

        // INVISIBLE hides a button but keeps its layout space. Example: numOfRange 4 leaves the
        // buttons for indices 0..3 showing and hides 4 and 5. numOfRange 3 hides 3, 4 and 5.
        if(this.numOfRange == 3) {
            startSonarOptionsFragmentRangeChooserRange40mButtonRelativeLayout.setVisibility(View.INVISIBLE);
            startSonarOptionsFragmentRangeChooserRange50mButtonRelativeLayout.setVisibility(View.INVISIBLE);
            startSonarOptionsFragmentRangeChooserRange60mButtonRelativeLayout.setVisibility(View.INVISIBLE);
        } else if(this.numOfRange == 4) {
            startSonarOptionsFragmentRangeChooserRange50mButtonRelativeLayout.setVisibility(View.INVISIBLE);
            startSonarOptionsFragmentRangeChooserRange60mButtonRelativeLayout.setVisibility(View.INVISIBLE);
        } else if(this.numOfRange == 5) {
            startSonarOptionsFragmentRangeChooserRange60mButtonRelativeLayout.setVisibility(View.INVISIBLE);
        }

        // The value label is kept in sync both by the slider listener and by updatePowerOptions.
        startSonarOptionsFragmentPowerSliderValueTextView = (TextView) rootView.findViewById(R.id.startSonarOptionsFragmentPowerSliderValueTextView);
        startSonarOptionsFragmentPowerSliderSeekBar = (SideMenuSeekBar) rootView.findViewById(R.id.startSonarOptionsFragmentPowerSliderSeekBar);
        // A max of 23 gives 24 slider positions, 0..23.
        startSonarOptionsFragmentPowerSliderSeekBar.setMax(23);
        // Fires for user drags and for programmatic setProgress calls that change the value, since
        // the fromUser flag is ignored. So updatePowerOptions also writes powerIndex through this
        // path.
        startSonarOptionsFragmentPowerSliderSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Stores the raw progress and shows it one-based. For example, progress 7 is
                // stored as 7 and shown as "8".
                powerIndex = i;
                startSonarOptionsFragmentPowerSliderValueTextView.setText((powerIndex + 1) + "");
            }

            // No work is needed when a drag starts; powerIndex follows each progress change
            // instead.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Likewise nothing on release, because the value was already stored during the drag.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Sets the checked image on the button matching the index and the unchecked image on the other
     * five. An index outside 0..5 matches no case and leaves every image unchanged. The parameter
     * shadows the field, and every caller passes the field.
     */
    private void updateRangeOptions(int rangeIndex) {
        switch(rangeIndex) {
            case 0:
                startSonarOptionsFragmentRangeChooserRange10mButtonImageView.setImageResource(R.drawable.checkmark_checked_28x28);
                startSonarOptionsFragmentRangeChooserRange20mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange30mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange40mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange50mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange60mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                break;
            case 1:
                startSonarOptionsFragmentRangeChooserRange10mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange20mButtonImageView.setImageResource(R.drawable.checkmark_checked_28x28);
                startSonarOptionsFragmentRangeChooserRange30mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange40mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange50mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange60mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                break;
            case 2:
                startSonarOptionsFragmentRangeChooserRange10mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange20mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange30mButtonImageView.setImageResource(R.drawable.checkmark_checked_28x28);
                startSonarOptionsFragmentRangeChooserRange40mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange50mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange60mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                break;
            case 3:
                startSonarOptionsFragmentRangeChooserRange10mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange20mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange30mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange40mButtonImageView.setImageResource(R.drawable.checkmark_checked_28x28);
                startSonarOptionsFragmentRangeChooserRange50mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange60mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                break;
            case 4:
                startSonarOptionsFragmentRangeChooserRange10mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange20mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange30mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange40mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange50mButtonImageView.setImageResource(R.drawable.checkmark_checked_28x28);
                startSonarOptionsFragmentRangeChooserRange60mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                break;
            case 5:
                startSonarOptionsFragmentRangeChooserRange10mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange20mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange30mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange40mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange50mButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
                startSonarOptionsFragmentRangeChooserRange60mButtonImageView.setImageResource(R.drawable.checkmark_checked_28x28);
                break;
        }
    }
    /**
     * Moves the slider and sets the label directly. The label is set here because
     * onProgressChanged does not fire when the progress already equals the requested value, as
     * with 0 on a freshly inflated slider.
     */
    private void updatePowerOptions(int progress) {
        startSonarOptionsFragmentPowerSliderSeekBar.setProgress(progress);
        startSonarOptionsFragmentPowerSliderValueTextView.setText((progress + 1) + "");
    }
    /**
     * Updates only the auto-ranging checkmark and the cover's visibility. The enabled state of the
     * other controls is handled separately by updateViewEnableLayout, so callers run both.
     */
    private void updateAutoRangingOptions(boolean isAutoRangingOn) {
        if(isAutoRangingOn) {
            startSonarOptionsFragmentFrequencyAutoRangingImageView.setImageResource(R.drawable.checkmark_checked_28x28);
            startSonarOptionsFragmentRangeCoverRelativeLayout.setVisibility(View.VISIBLE);
        }
        else {
            startSonarOptionsFragmentFrequencyAutoRangingImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
            startSonarOptionsFragmentRangeCoverRelativeLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Switching shallow water on writes 0 into both the rangeIndex and powerIndex fields and
     * refreshes their views. Switching it off only unchecks the image, so range and power stay at
     * 0 until the user changes them. The parameter shadows the field it is always called with.
     */
    private void updateShallowWaterOptions(boolean isShallowWaterOn) {
        if(isShallowWaterOn) {
            startSonarOptionsFragmentShallowWaterButtonImageView.setImageResource(R.drawable.checkmark_checked_28x28);
            rangeIndex = 0;
            powerIndex = 0;
            updateRangeOptions(rangeIndex);
            updatePowerOptions(powerIndex);
        }
        else
            startSonarOptionsFragmentShallowWaterButtonImageView.setImageResource(R.drawable.checkmark_unchecked_28x28);
    }

    /**
     * Applies the rules between the toggles. With auto-ranging on, shallow water is forced off and
     * its checkmark cleared, and the range value groups, shallow-water group and power slider are
     * disabled; the range title group is not touched in this branch. With auto-ranging off, the
     * shallow-water group is enabled, and the range title, range values and power slider are
     * enabled only while shallow water is off.
     */
    private void updateViewEnableLayout() {
        if(isAutoRangingOn) {
            isShallowWaterOn = false;
            updateShallowWaterOptions(isShallowWaterOn);
            disableEnableViewGroup(false, startSonarOptionsFragmentRangeChooserValueLinearLayout);
            disableEnableViewGroup(false, startSonarOptionsFragmentRangeChooserValue2LinearLayout);
            disableEnableViewGroup(false, startSonarOptionsFragmentShallowWaterRelativeLayout);
            disableEnableViewGroup(false, startSonarOptionsFragmentPowerSliderRelativeLayout);
        } else {
            disableEnableViewGroup(true, startSonarOptionsFragmentShallowWaterRelativeLayout);
            disableEnableViewGroup(!isShallowWaterOn, startSonarOptionsFragmentRangeChooserTitleRelativeLayout);
            disableEnableViewGroup(!isShallowWaterOn, startSonarOptionsFragmentRangeChooserValueLinearLayout);
            disableEnableViewGroup(!isShallowWaterOn, startSonarOptionsFragmentRangeChooserValue2LinearLayout);
            disableEnableViewGroup(!isShallowWaterOn, startSonarOptionsFragmentPowerSliderRelativeLayout);
        }
    }
    /**
     * Recursively sets the enabled flag on every descendant of viewGroup, but not on viewGroup
     * itself. An empty group is a no-op. Nested groups are walked depth-first, so their children
     * change too.
     */
    private void disableEnableViewGroup(boolean enabled, ViewGroup viewGroup) {
        for(int i = 0; i < viewGroup.getChildCount(); ++i) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if(view instanceof ViewGroup)
                disableEnableViewGroup(enabled, (ViewGroup)view);
        }
    }

    /**
     * Only calls through to the base class; no state is refreshed on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only calls through to the base class; nothing is saved on pause.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Removes this fragment through the host's support fragment manager. It does nothing if
     * onAttach never ran. commitAllowingStateLoss lets the removal commit even after the activity
     * has saved its state, instead of throwing. In that case the removal may not survive an
     * activity restore.
     */
    public void removeOptionsFragment() {
        if(callingActivity != null)
            callingActivity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
