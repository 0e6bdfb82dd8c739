/*
 * Shows and edits the sonar screen's settings. onResume copies the global flags from
 * AppInstanceData into fields, redraws every toggle, and shows or hides sections based on the host
 * activity's state (sonar running, ice fishing, demo or history mode). Taps on the toggles change
 * only the local copies. saveAndHide writes them back to AppInstanceData and broadcasts SAVE.
 * Range, gain and weight-measure choices are never applied here: they go out as broadcasts on the
 * app's "com.velnevel.fishhunter.broadcast" action for the host to handle. While resumed, the
 * fragment listens on that same action for the results of the alert dialogs it opens, and the host
 * must be a FindFishV2Activity.
 */
package com.velnevel.fishhunter.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.PairedSonarData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.File;

/**
 * The host must be a FindFishV2Activity, because onCreateView casts getActivity() to that type.
 * callingActivity must be assigned from outside before the depth-file, save-location and
 * sonar-name taps are used, since those read it.
 */
public class SonarGlobalSettingsFragmentV2 extends Fragment {
    /**
     * Passed to DialogUtils as the calling-entity tag of every OK dialog. performBroadcastAction
     * matches it against the CALLING_ENTITY extra, and a suffixed form of it tags the
     * clear-depth-file confirmation.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * The OK dialog currently shown, if any. dismissAlertFloatingFragment removes it and resets
     * this to null, so a non-null value means one is on screen.
     */
    private AlertFloatingFragment alertFloatingFragment;
    /**
     * The yes/no confirmation opened by didPressClearDepthFile. It is removed in
     * performBroadcastAction whichever answer comes back.
     */
    private AlertFloatingFragment yesNoClearDepthFileFloatingFragment;
    /**
     * Cached in onCreateView and read for isIceFishingMode when building the range picker,
     * computing pulse width and disabling the gain row.
     */
    private FindFishV2Activity findFishActivity;
    /**
     * Only read in this class, never assigned. Most uses check it against FindFishV2Activity
     * first, but didPressGetDepthFile and didPressSaveLocation call getClass() on it directly, so
     * it must be non-null before those taps.
     */
    public Activity callingActivity;

    private TextView titleTextView;
    private RelativeLayout recordingSectionRelativeLayout;
    private ImageView recordingSectionDivider;
    private ImageButton recordingImageButton;
    private LinearLayout saveDepthAndLocationLinearLayout, saveDepthAndLocationButtonLinearLayout;
    private RelativeLayout saveDepthRelativeLayout, saveLocationRelativeLayout;
    private ImageView saveDepthAndLocationSectionDivider, saveDepthImageView, saveLocationImageView, getDepthFileImageView, clearDepthFileImageView;
    private LinearLayout sonarGlobalSettingViewChooserLinearLayout;
    private ImageView sonarGlobalSettingViewDividerImageView;
    private RelativeLayout fishviewRelativeLayout;
    private RelativeLayout rawDataRelativeLayout;
    private RelativeLayout iceFishingRelativeLayout;
    private ImageView fishviewImageView, rawDataImageView, iceFishingImageView;
    private TextView soundsTextView;
    private ImageButton soundsImageButton;

    private RelativeLayout batteryLifeSectionRelativeLayout;
    private ImageView batteryLifeDivider;
    private ImageButton batteryLifeImageButton;

    private RelativeLayout weightmeasure_relativelayout;
    private TextView my_account_weight_measures_value_textview;

    private RelativeLayout scaleOnLeftRelativeLayout, scaleOnRightRelativeLayout;
    private ImageView scaleOnLeftImageView, scaleOnRightImageView;

    /**
     * Working copies of the AppInstanceData flags. Taps edit these and updateGlobalSettings draws
     * them. Nothing global changes until saveAndHide, and the next onResume reloads them, so
     * unsaved edits are discarded.
     */
    private boolean isRecordingOn, isFishViewOn, isRawDataOn, isDepthFinderOn, isSaveDepthOn, isSaveLocationOn, isSoundOn, isBatteryLifeOn, isScaleOnRightSide
            , isShallowWaterOn, isIceFishingOn;
    
    /**
     * A new receiver is built on each onResume and unregistered on each onPause, so one
     * registration is live at a time.
     */
    private BroadcastReceiver mReceiver;

    /**
     * Its whole subtree is enabled or disabled by disableEnableSonarConnectedSection, depending on
     * whether a sonar is connected and running.
     */
    private LinearLayout sonarConnectedSectionLinearLayout;
    /**
     * Four labels belong to the range options (index 0 to 3) and three to the gain options (low,
     * medium, high). chooseRangeSettingTextView shows the current range, or n/a when no sonar is
     * running.
     */
    private TextView sonarNameTitleTextView, sonarNameTextView,
            chooseRangeSettingTextView, chooseRangeSetting1ButtonTextView, chooseRangeSetting2ButtonTextView, chooseRangeSetting3ButtonTextView, chooseRangeSetting4ButtonTextView
            , setSonarGainHighButtonTextView, setSonarGainMediumButtonTextView, setSonarGainLowButtonTextView;

    /**
     * Overlay for renaming the sonar. It is shown and hidden by showHideEditSonarNameDialog, and
     * tapping the backdrop closes it without saving.
     */
    private RelativeLayout editSonarNameMainRelativeLayout;
    private LinearLayout editSonarNameRootLinearLayout;
    private EditText editSonarNameEditText;
    private ImageView editSonarNameGoImageView;

    /**
     * The Main layout is the range picker overlay and chooseRangeSettingRelativeLayout is the row
     * that opens it. The four button layouts map to range indices 0 to 3.
     */
    private RelativeLayout chooseRangeSettingMainRelativeLayout, chooseRangeSettingRelativeLayout,
            chooseRangeSetting1ButtonRelativeLayout, chooseRangeSetting2ButtonRelativeLayout, chooseRangeSetting3ButtonRelativeLayout, chooseRangeSetting4ButtonRelativeLayout;

    /**
     * Same layout as the range picker: a Main overlay, a row that opens it, and buttons for gain
     * indices 0 (low), 1 (medium) and 2 (high).
     */
    private RelativeLayout setSonarGainMainRelativeLayout, setSonarGainRelativeLayout, setSonarGainLowButtonRelativeLayout, setSonarGainMediumButtonRelativeLayout, setSonarGainHighButtonRelativeLayout;

    /**
     * The shallow-water row. updateSonarSection keeps it hidden by calling
     * showShallowWaterMode(false) at its end.
     */
    private ImageView shallowWaterSwitchDivider, shallowWaterSwitchImageView;
    private RelativeLayout shallowWaterSwitchRelativeLayout;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates the layout, caches the host and wires every listener. No values are drawn here;
     * that happens in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sonar_global_settings, container, false);
        // Throws ClassCastException if the host is any other activity type.
        findFishActivity = (FindFishV2Activity) getActivity();
        createControlReferences(view);
        return  view;
    }

    /**
     * Runs on each onResume, so the screen always starts from the current global values rather
     * than from edits left over from an earlier visit.
     */
    private void updateLocalVariables() {
        isRecordingOn = AppInstanceData.isRecordingOn;
        isFishViewOn = AppInstanceData.isFishViewOn;
        isRawDataOn = AppInstanceData.isRawDataOn;
        isDepthFinderOn = AppInstanceData.isDepthFinderOn;
        isSaveDepthOn = AppInstanceData.isSaveDepthOn;
        isSaveLocationOn = AppInstanceData.isSaveLocationOn;
        isSoundOn = AppInstanceData.isSoundOn;
        isBatteryLifeOn = AppInstanceData.isBatteryLifeOn;
        isScaleOnRightSide = AppInstanceData.isScaleOnRightSide;
        isShallowWaterOn = AppInstanceData.isShallowWaterOn;
        isIceFishingOn = AppInstanceData.isIceFishingOn;
    }

    /**
     * Looks up every view and attaches its tap handler. It reads
     * findFishActivity.isIceFishingMode, so it must run after findFishActivity is set. It ends
     * with the sonar-connected section disabled until updateSonarSection decides otherwise.
     */
    private void createControlReferences(View view) {
        titleTextView = view.findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.sonar_settings);

        recordingSectionRelativeLayout = view.findViewById(R.id.recordingSectionRelativeLayout);
        recordingSectionDivider = view.findViewById(R.id.recordingSectionDivider);

        recordingImageButton = view.findViewById(R.id.recordingImageButton);
        recordingImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                didPressRecording();
            }
        });

        saveDepthAndLocationLinearLayout = view.findViewById(R.id.saveDepthAndLocationLinearLayout);
        saveDepthAndLocationButtonLinearLayout = view.findViewById(R.id.saveDepthAndLocationButtonLinearLayout);
        saveDepthAndLocationSectionDivider = view.findViewById(R.id.saveDepthAndLocationSectionDivider);

        saveDepthRelativeLayout = view.findViewById(R.id.saveDepthRelativeLayout);
        // Tapping anywhere on the row toggles save depth; the check image inside it is only
        // redrawn.
        saveDepthRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressSaveDepth();
            }
        });
        saveDepthImageView = view.findViewById(R.id.saveDepthImageView);

        saveLocationRelativeLayout = view.findViewById(R.id.saveLocationRelativeLayout);
        saveLocationRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressSaveLocation();
            }
        });
        saveLocationImageView = view.findViewById(R.id.saveLocationImageView);

        getDepthFileImageView = view.findViewById(R.id.getDepthFileImageView);
        // Both depth-file actions use the tinting touch listener; the work is done in
        // onSuccessfulClick.
        getDepthFileImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressGetDepthFile();
                return false;
            }
        });

        clearDepthFileImageView = view.findViewById(R.id.clearDepthFileImageView);
        clearDepthFileImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressClearDepthFile();
                return false;
            }
        });


        sonarGlobalSettingViewChooserLinearLayout = view.findViewById(R.id.sonarGlobalSettingViewChooserLinearLayout);
        sonarGlobalSettingViewDividerImageView = view.findViewById(R.id.sonarGlobalSettingViewDividerImageView);
        fishviewRelativeLayout = view.findViewById(R.id.fishviewRelativeLayout);
        fishviewRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressFishView();
            }
        });
        fishviewImageView = view.findViewById(R.id.fishviewImageView);

        rawDataRelativeLayout = view.findViewById(R.id.rawDataRelativeLayout);
        rawDataRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressRawData();
            }
        });
        rawDataImageView = view.findViewById(R.id.rawDataImageView);

        iceFishingRelativeLayout = view.findViewById(R.id.iceFishingRelativeLayout);
        iceFishingRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressIceFishing();
            }
        });
        iceFishingImageView = view.findViewById(R.id.iceFishingImageView);

        soundsImageButton = view.findViewById(R.id.soundsImageButton);
        soundsImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                didPressSounds();
            }
        });

        batteryLifeSectionRelativeLayout = view.findViewById(R.id.batteryLifeSectionRelativeLayout);
        batteryLifeDivider = view.findViewById(R.id.batteryLifeDivider);

        batteryLifeImageButton = view.findViewById(R.id.batteryLifeImageButton);
        batteryLifeImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                didPressBatteryLife();
            }
        });


        weightmeasure_relativelayout = view.findViewById(R.id.weightmeasure_relativelayout);
        // The row and the value text below both open the weight-measure chooser, so either one can
        // be tapped.
        weightmeasure_relativelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressWeightMeasure();
            }
        });

        my_account_weight_measures_value_textview = view.findViewById(R.id.my_account_weight_measures_value_textview);
        my_account_weight_measures_value_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressWeightMeasure();
            }
        });

        scaleOnLeftRelativeLayout = view.findViewById(R.id.scaleOnLeftRelativeLayout);
        scaleOnLeftRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressScaleOnLeft();
            }
        });
        scaleOnLeftImageView = view.findViewById(R.id.scaleOnLeftImageView);
        // The check image has its own touch listener in addition to the row's click listener; both
        // select the left-side scale.
        scaleOnLeftImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressScaleOnLeft();
                return false;
            }
        });

        scaleOnRightRelativeLayout = view.findViewById(R.id.scaleOnRightRelativeLayout);
        scaleOnRightRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressScaleOnRight();
            }
        });
        scaleOnRightImageView = view.findViewById(R.id.scaleOnRightImageView);
        scaleOnRightImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressScaleOnRight();
                return false;
            }
        });

        sonarConnectedSectionLinearLayout = view.findViewById(R.id.sonarConnectedSectionLinearLayout);

        sonarNameTitleTextView = view.findViewById(R.id.sonarNameTitleTextView);
        // The title and the current name both open the rename overlay.
        sonarNameTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSonarName();
            }
        });

        sonarNameTextView = view.findViewById(R.id.sonarNameTextView);
        sonarNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSonarName();
            }
        });

        editSonarNameMainRelativeLayout = view.findViewById(R.id.editSonarNameMainRelativeLayout);
        // Tapping the overlay backdrop hides it and the keyboard without saving the typed name.
        editSonarNameMainRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideEditSonarNameDialog(false);
            }
        });

        editSonarNameEditText = view.findViewById(R.id.editSonarNameEditText);

        editSonarNameGoImageView = view.findViewById(R.id.editSonarNameGoImageView);
        // The go button checks and saves the typed name.
        editSonarNameGoImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                checkAndSaveNewSonarName();
                return false;
            }
        });

        editSonarNameRootLinearLayout = view.findViewById(R.id.editSonarNameRootLinearLayout);
        // Tapping the editor's panel only hides the keyboard.
        editSonarNameRootLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
            }
        });

        chooseRangeSettingMainRelativeLayout = view.findViewById(R.id.chooseRangeSettingMainRelativeLayout);
        // Tapping outside the range options hides the picker and leaves the range as it was.
        chooseRangeSettingMainRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseRangeSettingMainRelativeLayout.setVisibility(View.INVISIBLE);
            }
        });

        chooseRangeSetting1ButtonTextView = view.findViewById(R.id.chooseRangeSetting1ButtonTextView);
        chooseRangeSetting2ButtonTextView = view.findViewById(R.id.chooseRangeSetting2ButtonTextView);
        chooseRangeSetting3ButtonTextView = view.findViewById(R.id.chooseRangeSetting3ButtonTextView);
        chooseRangeSetting4ButtonTextView = view.findViewById(R.id.chooseRangeSetting4ButtonTextView);

        chooseRangeSettingTextView = view.findViewById(R.id.chooseRangeSettingTextView);
        chooseRangeSettingRelativeLayout = view.findViewById(R.id.chooseRangeSettingRelativeLayout);
        chooseRangeSettingRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option labels and the highlight are refreshed each time the picker opens, so
                // a units change made elsewhere is picked up.
                chooseRangeSettingMainRelativeLayout.setVisibility(View.VISIBLE);
                updateRangeSettingTextView();
            }
        });

        chooseRangeSetting1ButtonRelativeLayout = view.findViewById(R.id.chooseRangeSetting1ButtonRelativeLayout);
        chooseRangeSetting1ButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setNewRangeScale only broadcasts. updateRangeSetting then redraws the label from
                // AppInstanceData.sonarRangeIndex, which this class never writes, so the label
                // shows whatever value the global holds at that moment.
                setNewRangeScale(0);
                chooseRangeSettingMainRelativeLayout.setVisibility(View.INVISIBLE);
                updateRangeSetting();
            }
        });

        chooseRangeSetting2ButtonRelativeLayout = view.findViewById(R.id.chooseRangeSetting2ButtonRelativeLayout);
        chooseRangeSetting2ButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNewRangeScale(1);
                chooseRangeSettingMainRelativeLayout.setVisibility(View.INVISIBLE);
                updateRangeSetting();
            }
        });

        chooseRangeSetting3ButtonRelativeLayout = view.findViewById(R.id.chooseRangeSetting3ButtonRelativeLayout);
        // In ice-fishing mode the third and fourth options (30/40 m, 99/133 ft) are removed, so
        // only indices 0 and 1 can be chosen.
        if (findFishActivity.isIceFishingMode) chooseRangeSetting3ButtonRelativeLayout.setVisibility(View.GONE);
        chooseRangeSetting3ButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNewRangeScale(2);
                chooseRangeSettingMainRelativeLayout.setVisibility(View.INVISIBLE);
                updateRangeSetting();
            }
        });

        chooseRangeSetting4ButtonRelativeLayout = view.findViewById(R.id.chooseRangeSetting4ButtonRelativeLayout);
        if (findFishActivity.isIceFishingMode) chooseRangeSetting4ButtonRelativeLayout.setVisibility(View.GONE);
        chooseRangeSetting4ButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNewRangeScale(3);
                chooseRangeSettingMainRelativeLayout.setVisibility(View.INVISIBLE);
                updateRangeSetting();
            }
        });

        setSonarGainMainRelativeLayout = view.findViewById(R.id.setSonarGainMainRelativeLayout);
        setSonarGainLowButtonRelativeLayout = view.findViewById(R.id.setSonarGainLowButtonRelativeLayout);
        setSonarGainMediumButtonRelativeLayout = view.findViewById(R.id.setSonarGainMediumButtonRelativeLayout);
        setSonarGainHighButtonRelativeLayout = view.findViewById(R.id.setSonarGainHighButtonRelativeLayout);

        setSonarGainLowButtonTextView = view.findViewById(R.id.setSonarGainLowButtonTextView);
        setSonarGainMediumButtonTextView = view.findViewById(R.id.setSonarGainMediumButtonTextView);
        setSonarGainHighButtonTextView = view.findViewById(R.id.setSonarGainHighButtonTextView);

        setSonarGainRelativeLayout = view.findViewById(R.id.setSonarGainRelativeLayout);
        setSonarGainRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The highlight is set before the overlay is shown, so the current gain is marked
                // when it appears.
                updateGainSection();
                setSonarGainMainRelativeLayout.setVisibility(View.VISIBLE);
            }
        });

        // Tapping outside the gain options hides the picker without sending anything.
        setSonarGainMainRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSonarGainMainRelativeLayout.setVisibility(View.INVISIBLE);
            }
        });

        setSonarGainLowButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 is low, 1 medium, 2 high, matching the cases in updateGainSection.
                setNewGainSetting(0);
                setSonarGainMainRelativeLayout.setVisibility(View.INVISIBLE);
            }
        });

        setSonarGainMediumButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNewGainSetting(1);
                setSonarGainMainRelativeLayout.setVisibility(View.INVISIBLE);
            }
        });

        setSonarGainHighButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNewGainSetting(2);
                setSonarGainMainRelativeLayout.setVisibility(View.INVISIBLE);
            }
        });

        shallowWaterSwitchRelativeLayout = view.findViewById(R.id.shallowWaterSwitchRelativeLayout);
        shallowWaterSwitchRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressShallowWaterMode();
            }
        });
        shallowWaterSwitchImageView = view.findViewById(R.id.shallowWaterSwitchImageView);
        shallowWaterSwitchDivider = view.findViewById(R.id.shallowWaterSwitchDivider);

        // Starts disabled; updateSonarSection enables the section in onResume only when the host
        // reports a running sonar.
        disableEnableSonarConnectedSection(false, sonarConnectedSectionLinearLayout);
    }

    /**
     * Labels the four range options in the current units and marks the selected one with a white
     * background and black text; the others get a transparent background and white text. Indices 0
     * to 3 map to 10/20/30/40 m or 33/66/99/133 ft. For example, imperial units with
     * sonarRangeIndex 2 highlight the third option, "99 " plus the feet string. An index outside 0
     * to 3 relabels the options but leaves their colours as they were.
     */
    private void updateRangeSettingTextView() {
        if (AppInstanceData.isMetric) {
            chooseRangeSetting1ButtonTextView.setText("10 " + getResources().getString(R.string.meters));
            chooseRangeSetting2ButtonTextView.setText("20 " + getResources().getString(R.string.meters));
            chooseRangeSetting3ButtonTextView.setText("30 " + getResources().getString(R.string.meters));
            chooseRangeSetting4ButtonTextView.setText("40 " + getResources().getString(R.string.meters));
        } else {
            chooseRangeSetting1ButtonTextView.setText("33 " + getResources().getString(R.string.feet));
            chooseRangeSetting2ButtonTextView.setText("66 " + getResources().getString(R.string.feet));
            chooseRangeSetting3ButtonTextView.setText("99 " + getResources().getString(R.string.feet));
            chooseRangeSetting4ButtonTextView.setText("133 " + getResources().getString(R.string.feet));
        }
        switch (AppInstanceData.sonarRangeIndex) {
            case 0: {
                chooseRangeSetting1ButtonRelativeLayout.setBackgroundResource(R.color.white);
                chooseRangeSetting1ButtonTextView.setTextColor(getResources().getColor(R.color.black));

                chooseRangeSetting2ButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                chooseRangeSetting2ButtonTextView.setTextColor(getResources().getColor(R.color.white));

                chooseRangeSetting3ButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                chooseRangeSetting3ButtonTextView.setTextColor(getResources().getColor(R.color.white));

                chooseRangeSetting4ButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                chooseRangeSetting4ButtonTextView.setTextColor(getResources().getColor(R.color.white));

                break;
            }
            case 1: {
                chooseRangeSetting2ButtonRelativeLayout.setBackgroundResource(R.color.white);
                chooseRangeSetting2ButtonTextView.setTextColor(getResources().getColor(R.color.black));

                chooseRangeSetting1ButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                chooseRangeSetting1ButtonTextView.setTextColor(getResources().getColor(R.color.white));

                chooseRangeSetting3ButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                chooseRangeSetting3ButtonTextView.setTextColor(getResources().getColor(R.color.white));

                chooseRangeSetting4ButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                chooseRangeSetting4ButtonTextView.setTextColor(getResources().getColor(R.color.white));

                break;
            }
            case 2: {
                chooseRangeSetting3ButtonRelativeLayout.setBackgroundResource(R.color.white);
                chooseRangeSetting3ButtonTextView.setTextColor(getResources().getColor(R.color.black));

                chooseRangeSetting2ButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                chooseRangeSetting2ButtonTextView.setTextColor(getResources().getColor(R.color.white));

                chooseRangeSetting1ButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                chooseRangeSetting1ButtonTextView.setTextColor(getResources().getColor(R.color.white));

                chooseRangeSetting4ButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                chooseRangeSetting4ButtonTextView.setTextColor(getResources().getColor(R.color.white));

                break;
            }
            case 3: {
                chooseRangeSetting4ButtonRelativeLayout.setBackgroundResource(R.color.white);
                chooseRangeSetting4ButtonTextView.setTextColor(getResources().getColor(R.color.black));

                chooseRangeSetting2ButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                chooseRangeSetting2ButtonTextView.setTextColor(getResources().getColor(R.color.white));

                chooseRangeSetting1ButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                chooseRangeSetting1ButtonTextView.setTextColor(getResources().getColor(R.color.white));

                chooseRangeSetting3ButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                chooseRangeSetting3ButtonTextView.setTextColor(getResources().getColor(R.color.white));

                break;
            }
        }
    }

    /**
     * Walks the tree depth first, setting enabled on every descendant but not on the group passed
     * in. For example, a LinearLayout holding a RelativeLayout with a TextView inside changes both
     * children, and the LinearLayout itself keeps its state. The caller passes the group
     * explicitly, so the same routine also serves the gain row.
     */
    private void disableEnableSonarConnectedSection(boolean isEnabled, ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setEnabled(isEnabled);
            if (child instanceof ViewGroup) disableEnableSonarConnectedSection(isEnabled, (ViewGroup) child);
        }
    }

    /**
     * Sends the stored depth file through a share chooser. It stops with an OK dialog if the file
     * doesn't exist, or if the host is a FindFishV2Activity whose sonar is on. Otherwise it
     * attaches the file through a FileProvider content URI and launches the chooser.
     */
    private void didPressGetDepthFile() {
        // The file is depth_data.txt inside the directory returned by
        // NewCommonFunctions.getSonarDepthDataStoreCacheDir.
        File depthFile = new File(NewCommonFunctions.getSonarDepthDataStoreCacheDir(getActivity()), "depth_data.txt");
        if (!depthFile.exists()) {
            // Any earlier OK dialog is removed first, so alertFloatingFragment refers to the only
            // one on screen.
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarGlobalSettingsMainRelativeLayout, 50,
                    getString(R.string.sorry), getString(R.string.there_is_no_depth_file), getActivity(), TAG);
            return;
        }
        // This compares exact classes, so a subclass of FindFishV2Activity skips the sonar-on
        // check.
        if (callingActivity.getClass() == FindFishV2Activity.class) {
            if (((FindFishV2Activity) callingActivity).isSonarOn()) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarGlobalSettingsMainRelativeLayout, 50,
                        getString(R.string.sorry), getString(R.string.the_sonar_must_be_off_to_get_the_depth_file), getActivity(), TAG);
                return;
            }
        }
        Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type asks the chooser for mail-capable apps.
        sendEmailIntent.setType("message/rfc822");
        sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "Sonar Depth File");
        try {
            // The FileProvider authority is the package name, so the manifest must declare a
            // provider with that authority that covers the cache directory. If building the URI
            // throws, a toast is shown and the chooser still opens, without the attachment.
            sendEmailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName(), depthFile));
            // Lets the app the user picks read the content URI without holding its own storage
            // permission.
            sendEmailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
            NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.an_error_occurred_while_trying_to_attach_the_depth_file), 1);
        }
        try {
            // The try catches the failure when no app can handle the chooser, and shows a toast
            // instead of crashing.
            startActivity(Intent.createChooser(sendEmailIntent, getString(R.string.send_mail)));
        } catch (Exception e) {
            e.printStackTrace();
            NewCommonFunctions.showCenterToast(getActivity(),
                    getResources().getString(R.string.an_error_occurred_while_trying_to_launch_your_email_client), 0);
        }
    }

    /**
     * Only asks for confirmation. The file is deleted in performBroadcastAction when a YES result
     * arrives tagged with TAG plus "CONFIRM_CLEAR_DEPTH_FILE".
     */
    private void didPressClearDepthFile() {
        yesNoClearDepthFileFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.sonarGlobalSettingsMainRelativeLayout, 50,
                getActivity().getString(R.string.clear_depth_file) + "?",
                getActivity().getString(R.string.are_you_sure_you_want_to_clear_your_depth_file), getActivity(), TAG + "CONFIRM_CLEAR_DEPTH_FILE");
    }

    /**
     * Turning save depth off also turns save location off, which keeps the rule that location is
     * saved only together with depth.
     */
    private void didPressSaveDepth() {
        isSaveDepthOn = !isSaveDepthOn;
        if (!isSaveDepthOn) isSaveLocationOn = false;
        updateGlobalSettings();
    }

    /**
     * Turning save location on is refused, with a toast, while save depth is off. When it is
     * accepted and the host's sonar is running, the setting stays on and a dialog says the sonar
     * must be restarted for an updated location. Turning it off always succeeds.
     */
    private void didPressSaveLocation() {
        isSaveLocationOn = !isSaveLocationOn;
        if (isSaveLocationOn) {
            if (!isSaveDepthOn) {
                NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.save_depth_must_be_on), 0);
                isSaveLocationOn = false;
            } else {
                if (callingActivity.getClass() == FindFishV2Activity.class) {
                    if (((FindFishV2Activity) callingActivity).isSonarOn()) {
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarGlobalSettingsMainRelativeLayout, 50,
                                getString(R.string.sorry), getString(R.string.you_must_restart_the_sonar_to_get_an_updated_location_just_toggle_the_switch_off_and_on), getActivity(), TAG);
                    }
                }
            }
        }
        updateGlobalSettings();
    }

    private void didPressSounds() {
        isSoundOn = !isSoundOn;
        updateGlobalSettings();
    }

    /**
     * Uses the name field's window token, so the keyboard is hidden whether or not that field has
     * focus.
     */
    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editSonarNameEditText.getWindowToken(), 0);
    }

    /**
     * A name that is empty after trimming is refused with a centred toast. Otherwise the trimmed
     * name is written to the database against the sonar's MAC address, set on the in-memory
     * PairedSonarData, shown on the label, and the editor is closed. For example, "  Boat 1  " is
     * stored as "Boat 1". Nothing is saved unless the host is a FindFishV2Activity.
     */
    private void checkAndSaveNewSonarName() {
        if (editSonarNameEditText.getText().toString().trim().length() == 0) {
            Toast toast = Toast.makeText(callingActivity, getResources().getString(R.string.cannot_have_an_empty_sonar_name), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            dismissKeyboard();
            if (callingActivity != null && callingActivity instanceof FindFishV2Activity) {
                PairedSonarData pairedSonarData = ((FindFishV2Activity) callingActivity).getCurrentlyConnectedSonarData();
                String newName = editSonarNameEditText.getText().toString().trim();
                // The database row is keyed by the connected sonar's MAC address, so renaming
                // affects only that sonar.
                AppInstanceData.myFhDbHelper.updateSonarName(newName, pairedSonarData.getSonarMacAddress());
                // Updating the in-memory object is what lets updateSonarUserDefinedName show the
                // new name right away.
                pairedSonarData.setSonarUserDefinedName(newName);
                updateSonarUserDefinedName();
                showHideEditSonarNameDialog(false);
            }
        }
    }

    /**
     * Hides with INVISIBLE rather than GONE and always dismisses the keyboard, even when showing
     * the overlay.
     */
    private void showHideEditSonarNameDialog(boolean show) {
        if (show) editSonarNameMainRelativeLayout.setVisibility(View.VISIBLE);
        else editSonarNameMainRelativeLayout.setVisibility(View.INVISIBLE);
        dismissKeyboard();
    }

    /**
     * Pre-fills the field with the user-defined name, or with an empty string when there is none,
     * so an earlier edit never lingers. Only for a FindFishV2Activity host.
     */
    private void editSonarName() {
        if (callingActivity != null && callingActivity instanceof FindFishV2Activity) {
            PairedSonarData pairedSonarData = ((FindFishV2Activity) callingActivity).getCurrentlyConnectedSonarData();
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pairedSonarData.getSonarUserDefinedName()))
                editSonarNameEditText.setText(pairedSonarData.getSonarUserDefinedName());
            else editSonarNameEditText.setText("");
            showHideEditSonarNameDialog(true);
        }
    }

    /**
     * Does nothing when the chosen index equals the current AppInstanceData.sonarGainIndex.
     * Otherwise it broadcasts the new index as SET_NEW_GAIN_INDEX, plus a
     * DISMISS_GLOBAL_SETTINGS_FRAGMENT extra. The global gain is not changed here; the broadcast's
     * receiver handles that.
     */
    private void setNewGainSetting(int newGainIndex) {
        if (newGainIndex == AppInstanceData.sonarGainIndex) return;
        Intent setNewSonarGainIntent = new Intent("com.velnevel.fishhunter.broadcast")
                .putExtra("broadcastAction", "SONAR_GLOBAL_SETTINGS_FRAGMENT");
        setNewSonarGainIntent.putExtra("SET_NEW_GAIN_INDEX", newGainIndex);
        setNewSonarGainIntent.putExtra("DISMISS_GLOBAL_SETTINGS_FRAGMENT", newGainIndex);
        getActivity().sendBroadcast(setNewSonarGainIntent);
    }

    /**
     * Broadcasts the new range index together with a pulse width that
     * NewCommonFunctions.getPulseWidthSetting derives from that index, the current gain and the
     * ice-fishing flag. Unlike setNewGainSetting, it sends even when the index is unchanged.
     */
    private void setNewRangeScale(int newRangeScaleIndex) {
        Intent setNewSonarRangeIntent = new Intent("com.velnevel.fishhunter.broadcast")
                .putExtra("broadcastAction", "SONAR_GLOBAL_SETTINGS_FRAGMENT");
        setNewSonarRangeIntent.putExtra("SET_NEW_RANGE_SCALE", newRangeScaleIndex);

        int outPulseWidthSetting = NewCommonFunctions.getPulseWidthSetting(newRangeScaleIndex, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode);

        setNewSonarRangeIntent.putExtra("SET_NEW_PULSE_SCALE", outPulseWidthSetting);
        setNewSonarRangeIntent.putExtra("DISMISS_GLOBAL_SETTINGS_FRAGMENT", outPulseWidthSetting);
        getActivity().sendBroadcast(setNewSonarRangeIntent);
    }

    /**
     * Left and right are exclusive: each tap sets the flag outright rather than toggling it.
     */
    private void didPressScaleOnLeft() {
        isScaleOnRightSide = false;
        updateGlobalSettings();
    }

    private void didPressScaleOnRight() {
        isScaleOnRightSide = true;
        updateGlobalSettings();
    }

    /**
     * Only asks the host, through a CHOOSE_WEIGHT_MEASURE broadcast, to open a chooser. The host
     * is expected to call updateWeightMeasureValue after a change.
     */
    private void didPressWeightMeasure() {
        Intent chooseWeightMeasureIntent = new Intent("com.velnevel.fishhunter.broadcast")
                .putExtra("broadcastAction", "SONAR_GLOBAL_SETTINGS_FRAGMENT");
        chooseWeightMeasureIntent.putExtra("CHOOSE_WEIGHT_MEASURE", true);
        getActivity().sendBroadcast(chooseWeightMeasureIntent);
    }

    private void didPressShallowWaterMode() {
        isShallowWaterOn = !isShallowWaterOn;
        updateGlobalSettings();
    }

    /**
     * Shows metric or imperial from AppInstanceData.isMetric. The range label is recomputed only
     * while it is enabled, so a disabled label keeps its current text, such as the n/a set by
     * updateSonarSection.
     */
    public void updateWeightMeasureValue() {
        if (AppInstanceData.isMetric) my_account_weight_measures_value_textview.setText(getActivity().getResources().getString(R.string.metric));
        else my_account_weight_measures_value_textview.setText(getActivity().getResources().getString(R.string.imperial));

        if (chooseRangeSettingTextView.isEnabled()) updateRangeSetting();
    }

    /**
     * Shows or hides sections from the host's state, in order: the connected check sets
     * enablement, the name, the range and the ice/fish rows; demo mode then overrides those rows
     * and hides the save sections; ice-fishing mode disables the gain row; and shallow water and
     * battery life end hidden. For example, in demo ice-fishing mode with no sonar, the section is
     * disabled, the range reads n/a, recording and save sections are hidden, the ice row is shown,
     * the fish-view row is hidden, and the gain row can't be tapped.
     */
    private void updateSonarSection() {
        boolean isSonarConnectedAndRunning = false, isIceFishingMode = false, isDemoMode = false;
        if (callingActivity != null && callingActivity instanceof FindFishV2Activity) {
            // The host's range-settings check stands in for "connected and running"; everything
            // below keys off it.
            isSonarConnectedAndRunning = ((FindFishV2Activity) callingActivity).checkIfCanShowRangeSettings();
            isIceFishingMode = ((FindFishV2Activity) callingActivity).isIceFishingMode;
            isDemoMode = ((FindFishV2Activity) callingActivity).isDemoMode;
            // The view chooser (fish view, raw data, ice fishing) and its divider appear only in
            // history mode.
            if (((FindFishV2Activity) callingActivity).isHistoryMode) {
                sonarGlobalSettingViewChooserLinearLayout.setVisibility(View.VISIBLE);
                sonarGlobalSettingViewDividerImageView.setVisibility(View.VISIBLE);
            } else {
                sonarGlobalSettingViewChooserLinearLayout.setVisibility(View.GONE);
                sonarGlobalSettingViewDividerImageView.setVisibility(View.GONE);
            }
        }
        
        if (isSonarConnectedAndRunning) {
            disableEnableSonarConnectedSection(true, sonarConnectedSectionLinearLayout);
            updateSonarUserDefinedName();
            updateRangeSetting();
            if (isIceFishingMode) {
                iceFishingRelativeLayout.setVisibility(View.VISIBLE);
                fishviewRelativeLayout.setVisibility(View.GONE);

                recordingSectionRelativeLayout.setVisibility(View.GONE);
                recordingSectionDivider.setVisibility(View.GONE);
            } else {
                iceFishingRelativeLayout.setVisibility(View.GONE);
                fishviewRelativeLayout.setVisibility(View.VISIBLE);

                recordingSectionRelativeLayout.setVisibility(View.VISIBLE);
                recordingSectionDivider.setVisibility(View.VISIBLE);
            }
        } else {
            disableEnableSonarConnectedSection(false, sonarConnectedSectionLinearLayout);
            // Without a running sonar the range shows n/a. The section is disabled at this point,
            // so updateWeightMeasureValue won't overwrite the label.
            chooseRangeSettingTextView.setText(getResources().getString(R.string.na));

            iceFishingRelativeLayout.setVisibility(View.GONE);
            fishviewRelativeLayout.setVisibility(View.VISIBLE);

            recordingSectionRelativeLayout.setVisibility(View.GONE);
            recordingSectionDivider.setVisibility(View.GONE);
        }
        if (isDemoMode) {
            showShallowWaterMode(false);
            updateDemoAvailableSection(true);

            // Demo mode sets these rows again because the not-connected branch above always shows
            // fish view, even in ice-fishing mode.
            if (isIceFishingMode) {
                iceFishingRelativeLayout.setVisibility(View.VISIBLE);
                fishviewRelativeLayout.setVisibility(View.GONE);
            } else {
                iceFishingRelativeLayout.setVisibility(View.GONE);
                fishviewRelativeLayout.setVisibility(View.VISIBLE);
            }
        } else {
            updateDemoAvailableSection(false);
        }

        if (findFishActivity.isIceFishingMode) {
            // Disabling the row itself as well as its children stops its click listener, so the
            // gain picker can't open in ice-fishing mode.
            disableEnableSonarConnectedSection(false, setSonarGainRelativeLayout);
            setSonarGainRelativeLayout.setEnabled(false);
        }

        showShallowWaterMode(false);
    }

    /**
     * Also hides the battery-life section every time it runs, whatever the value of show.
     */
    private void showShallowWaterMode(boolean show) {
        if (show) {
            shallowWaterSwitchRelativeLayout.setVisibility(View.VISIBLE);
            shallowWaterSwitchDivider.setVisibility(View.VISIBLE);
        } else {
            shallowWaterSwitchRelativeLayout.setVisibility(View.GONE);
            shallowWaterSwitchDivider.setVisibility(View.GONE);
        }
        showBatteryLifeSection(false);
    }

    private void showBatteryLifeSection(boolean show) {
        if (show) {
            batteryLifeSectionRelativeLayout.setVisibility(View.VISIBLE);
            batteryLifeDivider.setVisibility(View.VISIBLE);
        } else {
            batteryLifeSectionRelativeLayout.setVisibility(View.GONE);
            batteryLifeDivider.setVisibility(View.GONE);
        }
    }

    private void updateSaveDepthAndLocationSection() {
    }

    /**
     * Demo mode hides the recording and save sections. Outside demo the save sections are shown,
     * but recording visibility is left as updateSonarSection set it.
     */
    private void updateDemoAvailableSection(boolean isDemo) {
        if (isDemo) {
            recordingSectionRelativeLayout.setVisibility(View.GONE);
            recordingSectionDivider.setVisibility(View.GONE);
            saveDepthAndLocationLinearLayout.setVisibility(View.GONE);
            saveDepthAndLocationButtonLinearLayout.setVisibility(View.GONE);
            saveDepthAndLocationSectionDivider.setVisibility(View.GONE);
        } else {
            saveDepthAndLocationLinearLayout.setVisibility(View.VISIBLE);
            saveDepthAndLocationButtonLinearLayout.setVisibility(View.VISIBLE);
            saveDepthAndLocationSectionDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the user-defined name, then the sonar id, then n/a, taking the first that is
     * non-empty. The cast is unchecked, but both callers reach it only after confirming
     * callingActivity is a FindFishV2Activity.
     */
    private void updateSonarUserDefinedName() {
        PairedSonarData pairedSonarData = ((FindFishV2Activity) callingActivity).getCurrentlyConnectedSonarData();
        if (pairedSonarData != null) {
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pairedSonarData.getSonarUserDefinedName()))
                sonarNameTextView.setText(pairedSonarData.getSonarUserDefinedName());
            else if (CommonFunctions.checkForNonEmptyAndNonNullString(pairedSonarData.getSonarId()))
                sonarNameTextView.setText(pairedSonarData.getSonarId());
            else sonarNameTextView.setText(getResources().getString(R.string.na));
        } else sonarNameTextView.setText(getResources().getString(R.string.na));
    }

    /**
     * Shows the current range in the current units, for example index 3 in imperial gives "133 "
     * plus the feet string. An index outside 0 to 3 leaves the text unchanged.
     */
    private void updateRangeSetting() {
        switch (AppInstanceData.sonarRangeIndex) {
            case 0: {
                if (AppInstanceData.isMetric) chooseRangeSettingTextView.setText("10 " + getResources().getString(R.string.meters));
                else chooseRangeSettingTextView.setText("33 " + getResources().getString(R.string.feet));
                break;
            }
            case 1: {
                if (AppInstanceData.isMetric) chooseRangeSettingTextView.setText("20 " + getResources().getString(R.string.meters));
                else chooseRangeSettingTextView.setText("66 " + getResources().getString(R.string.feet));
                break;
            }
            case 2: {
                if (AppInstanceData.isMetric) chooseRangeSettingTextView.setText("30 " + getResources().getString(R.string.meters));
                else chooseRangeSettingTextView.setText("99 " + getResources().getString(R.string.feet));
                break;
            }
            case 3: {
                if (AppInstanceData.isMetric) chooseRangeSettingTextView.setText("40 " + getResources().getString(R.string.meters));
                else chooseRangeSettingTextView.setText("133 " + getResources().getString(R.string.feet));
                break;
            }
        }
    }

    /**
     * Uses the same highlight scheme as the range picker: the current gain button is white with
     * black text and the other two are transparent with white text. An index outside 0 to 2
     * changes nothing.
     */
    private void updateGainSection() {
        switch (AppInstanceData.sonarGainIndex) {
            case 0: {
                setSonarGainLowButtonRelativeLayout.setBackgroundResource(R.color.white);
                setSonarGainLowButtonTextView.setTextColor(getResources().getColor(R.color.black));

                setSonarGainMediumButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                setSonarGainMediumButtonTextView.setTextColor(getResources().getColor(R.color.white));

                setSonarGainHighButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                setSonarGainHighButtonTextView.setTextColor(getResources().getColor(R.color.white));

                break;
            }
            case 1: {
                setSonarGainMediumButtonRelativeLayout.setBackgroundResource(R.color.white);
                setSonarGainMediumButtonTextView.setTextColor(getResources().getColor(R.color.black));

                setSonarGainLowButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                setSonarGainLowButtonTextView.setTextColor(getResources().getColor(R.color.white));

                setSonarGainHighButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                setSonarGainHighButtonTextView.setTextColor(getResources().getColor(R.color.white));

                break;
            }
            case 2: {
                setSonarGainHighButtonRelativeLayout.setBackgroundResource(R.color.white);
                setSonarGainHighButtonTextView.setTextColor(getResources().getColor(R.color.black));

                setSonarGainMediumButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                setSonarGainMediumButtonTextView.setTextColor(getResources().getColor(R.color.white));

                setSonarGainLowButtonRelativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                setSonarGainLowButtonTextView.setTextColor(getResources().getColor(R.color.white));

                break;
            }
        }
    }

    /**
     * Redraws every toggle and check from the local fields; nothing is written to AppInstanceData.
     * For the view chooser the first true flag wins, in the order fish view, raw data, ice
     * fishing. If all three are false, their icons keep whatever they showed before.
     */
    private void updateGlobalSettings() {
        if (isRecordingOn) recordingImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_on_118x67));
        else recordingImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off_114x66));

        if (isSaveDepthOn) saveDepthImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
        else saveDepthImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));

        if (isSaveLocationOn) saveLocationImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
        else saveLocationImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));

        if (isSoundOn) soundsImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_on_118x67));
        else soundsImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off_114x66));

        if (isFishViewOn) {
            fishviewImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
            rawDataImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
            iceFishingImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
        } else if (isRawDataOn) {
            rawDataImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
            fishviewImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
            iceFishingImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
        } else if (isIceFishingOn) {
            iceFishingImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
            rawDataImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
            fishviewImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
        }

        if (isBatteryLifeOn) batteryLifeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_on_118x67));
        else batteryLifeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off_114x66));

        if (isScaleOnRightSide) {
            scaleOnLeftImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
            scaleOnRightImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
        } else {
            scaleOnLeftImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
            scaleOnRightImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
        }

        if (isShallowWaterOn) shallowWaterSwitchImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
        else shallowWaterSwitchImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
    }

    private void didPressRecording() {
        isRecordingOn = !isRecordingOn;
        updateGlobalSettings();
    }

    /**
     * Also calls updateSaveDepthAndLocationSection after the redraw.
     */
    private void didPressDepthFinder() {
        isDepthFinderOn = !isDepthFinderOn;
        updateGlobalSettings();
        updateSaveDepthAndLocationSection();
    }

    /**
     * The three view modes are exclusive: each handler sets its own flag and clears the other two.
     */
    private void didPressFishView() {
        isFishViewOn = true;
        isRawDataOn = false;
        isIceFishingOn = false;
        updateGlobalSettings();
    }

    private void didPressRawData() {
        isRawDataOn = true;
        isFishViewOn = false;
        isIceFishingOn = false;
        updateGlobalSettings();
    }

    private void didPressIceFishing() {
        isRawDataOn = false;
        isFishViewOn = false;
        isIceFishingOn = true;
        updateGlobalSettings();
    }

    private void didPressBatteryLife() {
        isBatteryLifeOn = !isBatteryLifeOn;
        updateGlobalSettings();
    }

    /**
     * Commits the local flags to AppInstanceData, then broadcasts SAVE. It does not remove or hide
     * the fragment itself; what happens next is up to the receiver of SAVE.
     */
    public void saveAndHide() {
        AppInstanceData.isRecordingOn = isRecordingOn;
        AppInstanceData.isFishViewOn = isFishViewOn;
        AppInstanceData.isRawDataOn = isRawDataOn;
        AppInstanceData.isDepthFinderOn = isDepthFinderOn;
        AppInstanceData.isSaveDepthOn = isSaveDepthOn;
        AppInstanceData.isSaveLocationOn = isSaveLocationOn;
        AppInstanceData.isSoundOn = isSoundOn;
        AppInstanceData.isBatteryLifeOn = isBatteryLifeOn;
        AppInstanceData.isScaleOnRightSide = isScaleOnRightSide;
        AppInstanceData.isShallowWaterOn = isShallowWaterOn;
        AppInstanceData.isIceFishingOn = isIceFishingOn;

        Intent saveAndDismissIntent = new Intent("com.velnevel.fishhunter.broadcast")
                .putExtra("broadcastAction", "SONAR_GLOBAL_SETTINGS_FRAGMENT");
        saveAndDismissIntent.putExtra("SAVE", true);
        getActivity().sendBroadcast(saveAndDismissIntent);
    }

    /**
     * Only intents carrying a broadcastAction extra are passed on. RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps out. This fragment's own SAVE, gain, range and weight broadcasts
     * share the action and reach this receiver too; performBroadcastAction ignores them because
     * they are not ALERT_FRAGMENT_RESULT.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastAction = intent.getStringExtra("broadcastAction");
                if (broadcastAction != null) {
                    performBroadcastAction(context, intent, broadcastAction);
                }
            }
        };
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Must pair one-to-one with registerReceiver; unregistering a receiver that isn't registered
     * throws IllegalArgumentException.
     */
    private void unregisterReceiver() {
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports a screen view each time the fragment becomes visible.
        NewCommonFunctions.sendGoogleAnalyticsData(getActivity(), "Sonar Global Settings Screen");
    }

    /**
     * The receiver is registered first so dialog results aren't missed. The local flags are loaded
     * before updateGlobalSettings reads them, and updateWeightMeasureValue runs after
     * updateSonarSection so the range label's enabled state is already settled.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        updateLocalVariables();
        updateGlobalSettings();
        updateSonarSection();
        updateSaveDepthAndLocationSection();
        updateWeightMeasureValue();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dialog results that arrive while paused are not received.
        unregisterReceiver();
    }

    /**
     * The null check makes repeated calls harmless, for example an OK result that arrives after
     * the dialog was already replaced.
     */
    private void dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }
    
    private void dismissYesNoClearDepthFileFloatingFragment() {
        if (yesNoClearDepthFileFloatingFragment != null) {
            yesNoClearDepthFileFloatingFragment.removeFragment();
            yesNoClearDepthFileFloatingFragment = null;
        }
    }

    /**
     * Handles only ALERT_FRAGMENT_RESULT and routes it by CALLING_ENTITY. The plain TAG means one
     * of the OK dialogs, which is closed on OK or dismiss. TAG plus "CONFIRM_CLEAR_DEPTH_FILE"
     * means the clear confirmation: YES closes it, deletes the depth file and shows a toast for
     * success or failure, while NO and dismiss only close it.
     */
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
        if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
            String result;
            if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                result = intent.getStringExtra("RESULT");
                if (result.equals("OK")) {
                    dismissAlertFloatingFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            } else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "CONFIRM_CLEAR_DEPTH_FILE")) {
                result = intent.getStringExtra("RESULT");
                if (result.equals("YES")) {
                    dismissYesNoClearDepthFileFloatingFragment();
                    // The dialog is removed before deleting, so it is gone whatever the deletion's
                    // outcome.
                    if (NewCommonFunctions.deleteSonarDepthFile(getActivity())) {
                        NewCommonFunctions.showCenterToast(getActivity(),
                                getResources().getString(R.string.the_depth_file_has_been_cleared), 0);
                    } else {
                        NewCommonFunctions.showCenterToast(getActivity(),
                                getResources().getString(R.string.an_error_occurred_while_trying_to_clear_the_depth_file), 1);
                    }
                } else if (result.equals("NO")) {
                    dismissYesNoClearDepthFileFloatingFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissYesNoClearDepthFileFloatingFragment();
                }
            }
        }
    }

    public void removeFragment() {
        // Does nothing once the fragment is detached. The removal is committed asynchronously
        // through the host's support fragment manager.
        if (getActivity() != null) getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Redraws the toggles from the local fields; the sound file name passed in is not used.
     */
    public void updateSoundFile(String soundFileName) {
        updateGlobalSettings();
    }
}
