/*
 * Shows and edits the sonar settings screen. On each resume it copies the global settings from
 * AppInstanceData into its own fields, and every tap on a switch or checkbox changes only those
 * local fields and redraws the screen from them. The values go back to AppInstanceData only when
 * the host calls saveAndHide, which also broadcasts SAVE. Autorange, gain and range work
 * differently and take effect at once: autorange is written to the settings table, and gain and
 * range are sent as app broadcasts tagged SONAR_GLOBAL_SETTINGS_FRAGMENT for the host to apply. A
 * receiver registered in onResume and removed in onPause routes results from the floating dialogs
 * back here, matched on TAG.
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
import com.velnevel.fishhunter.SonarV2Activity;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.PairedSonarData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.File;

public class SonarGlobalSettingsFragment extends Fragment{
    /**
     * Used as the CALLING_ENTITY of every floating dialog this screen opens.
     * performBroadcastAction matches results on this value, and on this value plus the
     * CONFIRM_CLEAR_DEPTH_FILE suffix for the clear-depth confirmation.
     */
    private final String TAG = getClass().getSimpleName();

    private RelativeLayout weightmeasure_relativelayout;
    private TextView my_account_weight_measures_value_textview;

    private ImageButton recordingImageButton;
    private ImageButton depthFinderImageButton;
    private ImageButton soundsImageButton;
    private ImageButton batteryLifeImageButton;
    private ImageButton bottomDisplayImageButton;

    private ImageView rawDataImageView;
    private ImageView fishviewImageView;
    private TextView titleTextView;

    /**
     * A new receiver is built on every registerReceiver call and is dropped in onPause, so only
     * one registration is live while the fragment is resumed.
     */
    private BroadcastReceiver mReceiver;

    // UI Elements for the range settings portion:
    private ImageView autorangingImageView;
    private ImageView tenMetersImageView;
    private ImageView twentyMetersImageView;
    private ImageView thirtyMetersImageView;
    private TextView autorangingTextView;
    private TextView tenMetersTextView;
    private TextView twentyMetersTextView;
    private TextView thirtyMetersTextView;

    // UI Elements for the gain setting portion:
    private ImageView lowGainImageView;
    private ImageView medGainImageView;
    private ImageView highGainImageView;
    private TextView lowGainTextView;
    private TextView medGainTextView;
    private TextView highGainTextView;

    private ImageView clearDepthFileImageView;
    private ImageView getDepthFileImageView;
    /**
     * Holds the single OK-style alert this screen tracks. Most handlers call
     * dismissAlertFloatingFragment before they assign a new one, so an earlier alert is removed
     * rather than stacked.
     */
    private AlertFloatingFragment alertFloatingFragment;
    /**
     * Kept apart from the plain alert field so that a YES/NO result for clearing the depth file
     * dismisses only the confirmation dialog.
     */
    private AlertFloatingFragment yesNoClearDepthFileFloatingFragment;

    /**
     * Nothing in this class assigns this field; it is set from outside. Methods branch on its
     * runtime class. A FindFishV2Activity host enables the sonar name, range, gain and sonar-on
     * checks, while a SonarV2Activity host is used only for the sound chooser.
     */
    public Activity callingActivity;

    // These settings are only for the scale display and are NOT part of the sonar controls.
    private ImageView scaleOnLeftImageView;
    private ImageView scaleOnRightImageView;

    private ImageView saveDepthImageView;
    private ImageView saveLocationImageView;

    private RelativeLayout rawDataRelativeLayout;
    private RelativeLayout fishviewRelativeLayout;
    private RelativeLayout scaleOnLeftRelativeLayout;
    private RelativeLayout scaleOnRightRelativeLayout;
    private RelativeLayout saveDepthRelativeLayout;
    private RelativeLayout saveLocationRelativeLayout;


    private TextView sonarNameTitleTextView;
    private TextView sonarNameTextView;
    private EditText editSonarNameEditText;
    private RelativeLayout editSonarNameMainRelativeLayout;
    private ImageView editSonarNameGoImageView;
    private LinearLayout editSonarNameRootLinearLayout;

    // A local copy of settings
    private boolean isRecordingOn;
    private boolean isFishViewOn;
    private boolean isRawDataOn;
    private TextView soundsTextView;
    private TextView chosenSoundTextView;


    private boolean isDepthFinderOn;
    private boolean isSaveDepthOn;
    private boolean isSaveLocationOn;
    /**
     * updateLocalVariables and updateSoundFile replace this value. saveAndHide writes it back only
     * when it is non-empty, so an empty local name never clears the global one.
     */
    private String soundFileName = "";
    private boolean isSoundOn;
    private boolean isBatteryLifeOn;
    private boolean isBottomDisplayOn;

    /**
     * Drives the left/right scale checkboxes, which act as a pair: exactly one of them is shown
     * checked.
     */
    private boolean isScaleOnRightSide;

    // These sections are updated based on the current settings.
    private LinearLayout saveDepthAndLocationLinearLayout;
    private LinearLayout sonarRangeSettingsTitleLinearLayout;
    private LinearLayout sonarRangeSettingsButtonLinearLayout;
    private ImageView sonarGainSettingsDividerImageView;
    private LinearLayout sonarGainSettingsTitleLinearLayout;
    private ImageView sonarNameDividerImageView;
    private RelativeLayout sonarNameRelativeLayout;

    private FindFishV2Activity findFishActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_sonar_global_settings, container, false);
        // Only finds views and attaches listeners. Switch images, labels and section visibility
        // stay at their layout defaults until onResume redraws them.
        createControlReferences(view);
        // The field stays null unless the host is a FindFishV2Activity. setNewRangeScale later reads
        // isIceFishingMode through this field.
        findFishActivity = getActivity() instanceof FindFishV2Activity ? (FindFishV2Activity)getActivity() : null;

        return view;
    } // END OF onCreateView *******************************************************

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on every onResume. Local toggles that were never passed to saveAndHide are therefore
     * replaced by the global values whenever the fragment pauses and resumes.
     */
    private void updateLocalVariables(){
        isRecordingOn = AppInstanceData.isRecordingOn;
        isFishViewOn = AppInstanceData.isFishViewOn;
        isRawDataOn = AppInstanceData.isRawDataOn;
        isDepthFinderOn = AppInstanceData.isDepthFinderOn;
        isSaveDepthOn = AppInstanceData.isSaveDepthOn;
        isSaveLocationOn = AppInstanceData.isSaveLocationOn;
        isSoundOn = AppInstanceData.isSoundOn;
        isBatteryLifeOn = AppInstanceData.isBatteryLifeOn;
        isBottomDisplayOn = AppInstanceData.isBottomDisplayOn;
        soundFileName = AppInstanceData.soundFileName;
        isScaleOnRightSide = AppInstanceData.isScaleOnRightSide;
    }

    /**
     * Several settings have two tap targets, a text or layout and an image, that call the same
     * handler. The three range images get no listener here, because setRangeButtonAccess adds or
     * removes them depending on autorange.
     */
    private void createControlReferences(View v) {
        titleTextView = (TextView) v.findViewById(R.id.titleTextView);
        // The title is set from a string resource here, not in the layout, so this one layout can
        // be shared with other titles.
        titleTextView.setText(R.string.sonar_settings);

        recordingImageButton = (ImageButton) v.findViewById(R.id.recordingImageButton);
        recordingImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                didPressRecording();
            }
        });

        depthFinderImageButton = (ImageButton) v.findViewById(R.id.depthFinderImageButton);
        depthFinderImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                didPressDepthFinder();
            }
        });

        saveDepthAndLocationLinearLayout = (LinearLayout)v.findViewById(R.id.saveDepthAndLocationLinearLayout);

        saveDepthRelativeLayout = (RelativeLayout)v.findViewById(R.id.saveDepthRelativeLayout);
        saveDepthRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressSaveDepth();
            }
        });

        saveDepthImageView = (ImageView)v.findViewById(R.id.saveDepthImageView);

        saveLocationRelativeLayout = (RelativeLayout)v.findViewById(R.id.saveLocationRelativeLayout);
        saveLocationRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressSaveLocation();
            }
        });
        saveLocationImageView = (ImageView)v.findViewById(R.id.saveLocationImageView);
        getDepthFileImageView = (ImageView)v.findViewById(R.id.getDepthFileImageView);
        // The depth file is exported only through this image. The checks for file existence and
        // sonar state happen in didPressGetDepthFile, not in the listener.
        getDepthFileImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressGetDepthFile();
                return false;
            }
        });

        clearDepthFileImageView = (ImageView)v.findViewById(R.id.clearDepthFileImageView);
        clearDepthFileImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressClearDepthFile();
                return false;
            }
        });

        soundsTextView = (TextView) v.findViewById(R.id.soundsTextView);
        soundsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSoundChooser();
            }
        });

        chosenSoundTextView = (TextView)v.findViewById(R.id.chosenSoundTextView);
        chosenSoundTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSoundChooser();
            }
        });

        soundsImageButton = (ImageButton) v.findViewById(R.id.soundsImageButton);
        soundsImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                didPressSounds();
            }
        });

        fishviewRelativeLayout = (RelativeLayout)v.findViewById(R.id.fishviewRelativeLayout);
        fishviewRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressFishView();
            }
        });
        fishviewImageView = (ImageView)v.findViewById(R.id.fishviewImageView);

        rawDataRelativeLayout = (RelativeLayout)v.findViewById(R.id.rawDataRelativeLayout);
        rawDataRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressRawData();
            }
        });
        rawDataImageView = (ImageView)v.findViewById(R.id.rawDataImageView);

        batteryLifeImageButton = (ImageButton) v.findViewById(R.id.batteryLifeImageButton);
        batteryLifeImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                didPressBatteryLife();
            }
        });

        bottomDisplayImageButton = (ImageButton) v.findViewById(R.id.bottomDisplayImageButton);
        bottomDisplayImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                didPressBottomDisplay();
            }
        });

        // Range labels are set only here, once per view: metric shows 10/20/30 meters and imperial
        // shows 33/66/99 feet. A later change to isMetric does not relabel them, because
        // updateWeightMeasureValue updates only the unit text.
        tenMetersTextView = (TextView)v.findViewById(R.id.tenMetersTextView);
        if (AppInstanceData.isMetric) {
            tenMetersTextView.setText("10 " + getResources().getString(R.string.meters));
        } else {
            tenMetersTextView.setText("33 " + getResources().getString(R.string.feet));
        }
        tenMetersImageView = (ImageView)v.findViewById(R.id.tenMetersImageView);

        twentyMetersTextView = (TextView)v.findViewById(R.id.twentyMetersTextView);
        if (AppInstanceData.isMetric) {
            twentyMetersTextView.setText("20 " + getResources().getString(R.string.meters));
        } else {
            twentyMetersTextView.setText("66 " + getResources().getString(R.string.feet));
        }
        twentyMetersImageView = (ImageView)v.findViewById(R.id.twentyMetersImageView);

        thirtyMetersTextView = (TextView)v.findViewById(R.id.thirtyMetersTextView);
        if (AppInstanceData.isMetric) {
            thirtyMetersTextView.setText("30 " + getResources().getString(R.string.meters));
        } else {
            thirtyMetersTextView.setText("99 " + getResources().getString(R.string.feet));
        }

        thirtyMetersImageView = (ImageView)v.findViewById(R.id.thirtyMetersImageView);

        autorangingImageView = (ImageView)v.findViewById(R.id.autorangingImageView);
        // The image and the text both toggle autoranging, so either one flips the stored setting.
        autorangingImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressAutorange();
                return false;
            }
        });

        autorangingTextView = (TextView)v.findViewById(R.id.autorangingTextView);
        autorangingTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressAutorange();
            }
        });

        sonarRangeSettingsTitleLinearLayout = (LinearLayout)v.findViewById(R.id.sonarRangeSettingsTitleLinearLayout);
        sonarRangeSettingsButtonLinearLayout = (LinearLayout)v.findViewById(R.id.sonarRangeSettingsButtonLinearLayout);
        sonarGainSettingsDividerImageView = (ImageView)v.findViewById(R.id.sonarGainSettingsDividerImageView);
        sonarGainSettingsTitleLinearLayout = (LinearLayout)v.findViewById(R.id.sonarGainSettingsTitleLinearLayout);

        // Gain Settings:
        lowGainImageView = (ImageView)v.findViewById(R.id.lowGainImageView);
        lowGainImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                setNewGainSetting(0);
                return false;
            }
        });

        lowGainTextView = (TextView)v.findViewById(R.id.lowGainTextView);

        medGainImageView = (ImageView)v.findViewById(R.id.medGainImageView);
        medGainImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                setNewGainSetting(1);
                return false;
            }
        });

        medGainTextView = (TextView)v.findViewById(R.id.medGainTextView);

        highGainImageView = (ImageView)v.findViewById(R.id.highGainImageView);
        highGainImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                setNewGainSetting(2);
                return false;
            }
        });
        highGainTextView = (TextView)v.findViewById(R.id.highGainTextView);

        // The row and its value text both ask the host to choose a unit, through a broadcast sent
        // by didPressWeightMeasure.
        weightmeasure_relativelayout = (RelativeLayout)v.findViewById(R.id.weightmeasure_relativelayout);
        weightmeasure_relativelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressWeightMeasure();
            }
        });

        my_account_weight_measures_value_textview = (TextView)v.findViewById(R.id.my_account_weight_measures_value_textview);
        my_account_weight_measures_value_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressWeightMeasure();
            }
        });

        // The handlers assign a fixed side instead of toggling it, so repeated taps on the same
        // side leave the setting unchanged.
        scaleOnLeftRelativeLayout = (RelativeLayout) v.findViewById(R.id.scaleOnLeftRelativeLayout);
        scaleOnLeftRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressScaleOnLeft();
            }
        });
        scaleOnLeftImageView = (ImageView) v.findViewById(R.id.scaleOnLeftImageView);
        scaleOnLeftImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressScaleOnLeft();
                return false;
            }
        });

        scaleOnRightRelativeLayout = (RelativeLayout) v.findViewById(R.id.scaleOnRightRelativeLayout);
        scaleOnRightRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressScaleOnRight();
            }
        });

        scaleOnRightImageView = (ImageView)v.findViewById(R.id.scaleOnRightImageView);
        scaleOnRightImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressScaleOnRight();
                return false;
            }
        });

        // The name row appears only when updateSonarSection finds a connected sonar. Tapping the
        // title or the value opens the rename overlay.
        sonarNameDividerImageView = (ImageView)v.findViewById(R.id.sonarNameDividerImageView);
        sonarNameRelativeLayout = (RelativeLayout)v.findViewById(R.id.sonarNameRelativeLayout);
        sonarNameTitleTextView = (TextView) v.findViewById(R.id.sonarNameTitleTextView);
        sonarNameTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSonarName();
            }
        });

        sonarNameTextView = (TextView)v.findViewById(R.id.sonarNameTextView);
        sonarNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSonarName();
            }
        });

        // A tap on the dimmed overlay closes it without saving. Taps inside
        // editSonarNameRootLinearLayout only dismiss the keyboard, as set up below.
        editSonarNameMainRelativeLayout = (RelativeLayout)v.findViewById(R.id.editSonarNameMainRelativeLayout);
        editSonarNameMainRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideEditSonarNameDialog(false);
            }
        });

        editSonarNameEditText = (EditText)v.findViewById(R.id.editSonarNameEditText);
        editSonarNameGoImageView = (ImageView)v.findViewById(R.id.editSonarNameGoImageView);
        editSonarNameGoImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                checkAndSaveNewSonarName();
                return false;
            }
        });

        editSonarNameRootLinearLayout = (LinearLayout)v.findViewById(R.id.editSonarNameRootLinearLayout);
        editSonarNameRootLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
            }
        });
    }

    /**
     * Exports the depth log by email. It stops with an alert if the file is missing, or if a
     * FindFishV2Activity host reports the sonar on. Otherwise it attaches the file through a
     * FileProvider URI and opens a chooser.
     */
    private void didPressGetDepthFile(){
        // The depth log always has this fixed name inside the sonar depth cache directory returned
        // by NewCommonFunctions.
        File depthDataFile = new File(NewCommonFunctions.getSonarDepthDataStoreCacheDir(getActivity()), "depth_data.txt");
        if(!depthDataFile.exists()){
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarGlobalSettingsMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.there_is_no_depth_file), getActivity(), TAG);

            return;
        }

        // This compares the exact class, unlike the instanceof checks elsewhere, so only a host
        // whose class is exactly FindFishV2Activity is checked for a running sonar.
        if(callingActivity.getClass() == FindFishV2Activity.class && ((FindFishV2Activity)callingActivity).isSonarOn()){
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarGlobalSettingsMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.the_sonar_must_be_off_to_get_the_depth_file), getActivity(), TAG);
            return;
        }

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        // The message/rfc822 type narrows the chooser to apps that take email-style messages.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sonar Depth File");

        // If attaching fails, a toast is shown but execution continues, so the chooser still opens
        // with a subject and no attachment.
        try {
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName(), depthDataFile));
            // Lets the app the user picks read the content URI without holding storage permission.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
            NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.an_error_occurred_while_trying_to_attach_the_depth_file), Toast.LENGTH_LONG);
        }

        // Failure to start the chooser, for example when no app can handle the intent, is caught
        // and reported with a short toast.
        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
        } catch (Exception e) {
            e.printStackTrace();
            NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.an_error_occurred_while_trying_to_launch_your_email_client), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Only opens the confirmation. The file is deleted later in performBroadcastAction, when a YES
     * result arrives under TAG plus CONFIRM_CLEAR_DEPTH_FILE.
     */
    private void didPressClearDepthFile(){
        yesNoClearDepthFileFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.sonarGlobalSettingsMainRelativeLayout, 50, getActivity().getString(R.string.clear_depth_file) + "?", getActivity().getString(R.string.are_you_sure_you_want_to_clear_your_depth_file), getActivity(), TAG+"CONFIRM_CLEAR_DEPTH_FILE");
    }

    /**
     * Turning save depth back on does not restore save location; the user must check it again.
     * Section visibility is not touched, because it depends only on the depth finder.
     */
    private void didPressSaveDepth(){
        isSaveDepthOn = !isSaveDepthOn;
        if(!isSaveDepthOn){//they turned off save depth, so turn off save location, too, as save location is dependent on save depth.
            isSaveLocationOn = false;
        }

        updateGlobalSettings();
    }

    /**
     * Toggles save location and then validates. With save depth off, a tap toggles it to true, the
     * depth check fails, a toast shows and it is set back to false. With save depth on and a
     * FindFishV2Activity host whose sonar is on, the setting stays on and an alert explains that a
     * restart is needed.
     */
    private void didPressSaveLocation(){
        isSaveLocationOn = !isSaveLocationOn;
        if(isSaveLocationOn){
            if(!isSaveDepthOn){
                NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.save_depth_must_be_on), Toast.LENGTH_SHORT);
                isSaveLocationOn = false;
            }else if(callingActivity.getClass() == FindFishV2Activity.class && ((FindFishV2Activity)callingActivity).isSonarOn()){

                // This path assigns the alert without dismissing a previous one first, unlike the
                // other alert paths.
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarGlobalSettingsMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.you_must_restart_the_sonar_to_get_an_updated_location_just_toggle_the_switch_off_and_on), getActivity(), TAG);

                // Even though you will need to restart the sonar in order for this change to take effect, you actually can change this setting while the sonar is on.
            }
        }

        updateGlobalSettings();
    }

    /**
     * Uses the name field's window token, so it hides the keyboard for this window whichever view
     * currently has focus.
     */
    private void dismissKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(editSonarNameEditText.getWindowToken(), 0);
    }

    /**
     * Validates and saves the typed sonar name. Input is trimmed first, so whitespace-only text
     * such as "   " has length 0 and is rejected with a centered toast. A valid name is written to
     * the database by MAC address, set on the in-memory sonar data and redrawn, and then the
     * overlay closes.
     */
    private void checkAndSaveNewSonarName(){
        String newSonarName;
        if(editSonarNameEditText.getText().toString().trim().length() == 0){
            Toast missingTitleToast = Toast.makeText(callingActivity, getResources().getString(R.string.cannot_have_an_empty_sonar_name), Toast.LENGTH_SHORT);
            missingTitleToast.setGravity(Gravity.CENTER, 0, 0);
            missingTitleToast.show();
            return;
        }

        // The keyboard is dismissed before the host check, so a host other than FindFishV2Activity
        // leaves the overlay open with the keyboard down and saves nothing.
        dismissKeyboard();
        // Save the sonar name to the database
        if(callingActivity != null && callingActivity instanceof FindFishV2Activity){
            PairedSonarData currentlyConnectedSonarData = ((FindFishV2Activity)callingActivity).getCurrentlyConnectedSonarData();

            newSonarName = editSonarNameEditText.getText().toString().trim();

            // Update the database:
            AppInstanceData.myFhDbHelper.updateSonarName(newSonarName, currentlyConnectedSonarData.getSonarMacAddress());

            currentlyConnectedSonarData.setSonarUserDefinedName(newSonarName);

            // Update the display
            updateSonarUserDefinedName();

            // Hide overlay
            showHideEditSonarNameDialog(false);
        }
    }

    /**
     * INVISIBLE keeps the overlay's layout space, so showing it again does not trigger a relayout
     * of the settings below. The keyboard is dismissed on both paths, so showing the overlay does
     * not raise the keyboard by itself.
     */
    private void showHideEditSonarNameDialog(boolean show){
        if(show){
            editSonarNameMainRelativeLayout.setVisibility(View.VISIBLE);
        }else{
            editSonarNameMainRelativeLayout.setVisibility(View.INVISIBLE);
        }
        dismissKeyboard();
    }

    /**
     * Prefills the field with the sonar's current user-defined name, or with an empty field when
     * there is none, and then shows the overlay. Hosts other than FindFishV2Activity do nothing
     * here.
     */
    private void editSonarName(){
        PairedSonarData currentlyConnectedSonarData;

        if(callingActivity != null && callingActivity instanceof FindFishV2Activity){
            // First see if there's an existing sonar user defined name for this sonar
            currentlyConnectedSonarData = ((FindFishV2Activity)callingActivity).getCurrentlyConnectedSonarData();

            if(CommonFunctions.checkForNonEmptyAndNonNullString(currentlyConnectedSonarData.getSonarUserDefinedName())){
                editSonarNameEditText.setText(currentlyConnectedSonarData.getSonarUserDefinedName());
            }else{
                editSonarNameEditText.setText("");
            }

            showHideEditSonarNameDialog(true);
        }
    }

    private void didPressScaleOnLeft(){
        isScaleOnRightSide = false;
        updateGlobalSettings();
    }

    private void didPressScaleOnRight(){
        isScaleOnRightSide = true;
        updateGlobalSettings();
    }

    /**
     * The fragment's own receiver also gets this broadcast, but performBroadcastAction ignores it
     * because its broadcastAction is not ALERT_FRAGMENT_RESULT. Handling CHOOSE_WEIGHT_MEASURE is
     * left to other receivers.
     */
    private void didPressWeightMeasure(){
        Intent intent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "SONAR_GLOBAL_SETTINGS_FRAGMENT");
        intent.putExtra("CHOOSE_WEIGHT_MEASURE", true);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Public so the host can refresh the unit text after the measure changes. onResume also calls
     * it.
     */
    public void updateWeightMeasureValue() {
        String tempCurrentWeightMeasure;

        if(AppInstanceData.isMetric){
            tempCurrentWeightMeasure = getActivity().getResources().getString(R.string.metric);
        }else {
            tempCurrentWeightMeasure = getActivity().getResources().getString(R.string.imperial);
        }

        my_account_weight_measures_value_textview.setText(tempCurrentWeightMeasure);
    }

    /**
     * GONE removes the save depth and location rows from layout entirely while the depth finder is
     * off. The save flags themselves keep their values.
     */
    private void updateSaveDepthAndLocationSection(){
        if(isDepthFinderOn){
            saveDepthAndLocationLinearLayout.setVisibility(View.VISIBLE);
        }else{
            saveDepthAndLocationLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The range, gain and name sections appear only when the host is a FindFishV2Activity and its
     * checkIfCanShowRangeSettings returns true. Any other host hides all six views.
     */
    private void updateSonarSection(){
        boolean sonarConnected = false;

        if(callingActivity != null && callingActivity instanceof FindFishV2Activity){
            if(((FindFishV2Activity)callingActivity).checkIfCanShowRangeSettings()){
                sonarConnected = true;
            }
        }

        if(sonarConnected){

            sonarRangeSettingsTitleLinearLayout.setVisibility(View.VISIBLE);
            sonarRangeSettingsButtonLinearLayout.setVisibility(View.VISIBLE);
            sonarGainSettingsDividerImageView.setVisibility(View.VISIBLE);
            sonarGainSettingsTitleLinearLayout.setVisibility(View.VISIBLE);
            sonarNameDividerImageView.setVisibility(View.VISIBLE);
            sonarNameRelativeLayout.setVisibility(View.VISIBLE);

            // updateSonarUserDefinedName casts callingActivity without checking its type. It is
            // reached only here and from checkAndSaveNewSonarName, and both have already confirmed
            // a FindFishV2Activity.
            updateSonarUserDefinedName();
        }else{
            sonarRangeSettingsTitleLinearLayout.setVisibility(View.GONE);
            sonarRangeSettingsButtonLinearLayout.setVisibility(View.GONE);
            sonarGainSettingsDividerImageView.setVisibility(View.GONE);
            sonarGainSettingsTitleLinearLayout.setVisibility(View.GONE);
            sonarNameDividerImageView.setVisibility(View.GONE);
            sonarNameRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fallback order: user-defined name, then sonar id, then the na string. The na string is also
     * used when there is no current sonar data at all.
     */
    private void updateSonarUserDefinedName(){
        PairedSonarData currentlyConnectedSonarData = ((FindFishV2Activity)callingActivity).getCurrentlyConnectedSonarData();
        if(currentlyConnectedSonarData != null){
            if(CommonFunctions.checkForNonEmptyAndNonNullString(currentlyConnectedSonarData.getSonarUserDefinedName())){
                sonarNameTextView.setText(currentlyConnectedSonarData.getSonarUserDefinedName());
            }else {
                if(CommonFunctions.checkForNonEmptyAndNonNullString(currentlyConnectedSonarData.getSonarId())){
                    sonarNameTextView.setText(currentlyConnectedSonarData.getSonarId());
                }else {
                    sonarNameTextView.setText(getResources().getString(R.string.na));
                }
            }
        }else {
            sonarNameTextView.setText(getResources().getString(R.string.na));
        }
    }

    /**
     * Reads the stored value and writes its negation, then redraws. For example, stored true
     * writes false, so the checkbox is unchecked, SET_AUTORANGE false is broadcast and the three
     * range buttons are enabled.
     */
    private void didPressAutorange(){
        AppInstanceData.myFhDbHelper.inserSettingValueToSettingTableDB("SONAR_AUTORANGING", !getSonarAutorangeSetting());
        setAutorangeStatus();
    }

    /**
     * Static so other classes can read the setting without an instance. It passes true as the
     * fallback, so a setting that was never stored reads as autoranging on.
     */
    public static boolean getSonarAutorangeSetting(){
        return AppInstanceData.myFhDbHelper.getSettingTableValueAndInsertOnFail("SONAR_AUTORANGING", true);
    }

    /**
     * Redraws the checkbox and broadcasts SET_AUTORANGE with the stored value on every call,
     * including each onResume, so the host gets the value again each time this screen resumes. It
     * then locks or unlocks the manual range buttons to match.
     */
    public void setAutorangeStatus(){
        Intent intent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "SONAR_GLOBAL_SETTINGS_FRAGMENT");

        if(getSonarAutorangeSetting()){
            autorangingImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_checked_41x39));
            intent.putExtra("SET_AUTORANGE", true);
        }else{
            autorangingImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_unchecked_41x39));
            intent.putExtra("SET_AUTORANGE", false);
        }

        getActivity().sendBroadcast(intent);

        setRangeButtonAccess(!getSonarAutorangeSetting());

    }

    /**
     * Marks the active gain label in red and the others in black. Any index other than 1 or 2,
     * including 0 and out-of-range values, highlights low. For example, an index of 5 leaves low
     * red.
     */
    private void updateGainSection(){
        switch(AppInstanceData.sonarGainIndex){
            case 1:
                lowGainTextView.setTextColor(getResources().getColor(R.color.black));
                medGainTextView.setTextColor(getResources().getColor(R.color.fishhunter_contest_red));
                highGainTextView.setTextColor(getResources().getColor(R.color.black));

                break;
            case 2:
                lowGainTextView.setTextColor(getResources().getColor(R.color.black));
                medGainTextView.setTextColor(getResources().getColor(R.color.black));
                highGainTextView.setTextColor(getResources().getColor(R.color.fishhunter_contest_red));

                break;
            default:
                lowGainTextView.setTextColor(getResources().getColor(R.color.fishhunter_contest_red));
                medGainTextView.setTextColor(getResources().getColor(R.color.black));
                highGainTextView.setTextColor(getResources().getColor(R.color.black));

                break;
        }
    }

    /**
     * When access is allowed, each range image gets a fresh listener and the label matching
     * sonarRangeIndex turns red. For example, an index of 1 makes twenty red and the others black,
     * and an index outside 0 to 2 leaves all three black. When access is denied, listeners are
     * removed and all labels turn light gray, so taps do nothing while autoranging.
     */
    private void setRangeButtonAccess(boolean allowAccess){
        if(allowAccess){
            tenMetersImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                @Override
                public boolean onSuccessfulClick() {
                    setNewRangeScale(0);
                    return false;
                }
            });

            if(AppInstanceData.sonarRangeIndex == 0){
                tenMetersTextView.setTextColor(getResources().getColor(R.color.fishhunter_contest_red));
            }else{
                tenMetersTextView.setTextColor(getResources().getColor(R.color.black));
            }

            twentyMetersImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                @Override
                public boolean onSuccessfulClick() {
                    setNewRangeScale(1);
                    return false;
                }
            });

            if(AppInstanceData.sonarRangeIndex == 1){
                twentyMetersTextView.setTextColor(getResources().getColor(R.color.fishhunter_contest_red));
            }else{
                twentyMetersTextView.setTextColor(getResources().getColor(R.color.black));
            }

            thirtyMetersImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                @Override
                public boolean onSuccessfulClick() {
                    setNewRangeScale(2);
                    return false;
                }
            });

            if(AppInstanceData.sonarRangeIndex == 2){
                thirtyMetersTextView.setTextColor(getResources().getColor(R.color.fishhunter_contest_red));
            }else{
                thirtyMetersTextView.setTextColor(getResources().getColor(R.color.black));
            }
        }else{
            tenMetersImageView.setOnTouchListener(null);
            twentyMetersImageView.setOnTouchListener(null);
            thirtyMetersImageView.setOnTouchListener(null);

            tenMetersTextView.setTextColor(getResources().getColor(R.color.light_gray));
            twentyMetersTextView.setTextColor(getResources().getColor(R.color.light_gray));
            thirtyMetersTextView.setTextColor(getResources().getColor(R.color.light_gray));
        }
    }

    /**
     * Does not change AppInstanceData.sonarGainIndex itself; the host applies the broadcast. The
     * red highlight is redrawn only by updateGainSection, which runs on the next onResume.
     */
    private void setNewGainSetting(int newSonarGainIndex){
        if(newSonarGainIndex == AppInstanceData.sonarGainIndex){
            // They picked the one that was already set, so no harm in just returning.
            return;
        }

        Intent intent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "SONAR_GLOBAL_SETTINGS_FRAGMENT");
        intent.putExtra("SET_NEW_GAIN_INDEX", newSonarGainIndex);

        // The dismiss extra carries the same integer as the gain index, not a flag.
        intent.putExtra("DISMISS_GLOBAL_SETTINGS_FRAGMENT", newSonarGainIndex);

        getActivity().sendBroadcast(intent);

    }

    // newRangeScaleSetting Values:
    // 0 = 10
    // 1 = 20
    // 2 = 30
    private void setNewRangeScale(int newRangeScaleSetting){
        // Unlike gain, there is no equality check, so tapping the current range still broadcasts.
        // The pulse width comes from the new range, the current gain and the host's ice fishing
        // mode, and it is sent with the range in the same intent.
        Intent intent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "SONAR_GLOBAL_SETTINGS_FRAGMENT");

        intent.putExtra("SET_NEW_RANGE_SCALE", newRangeScaleSetting);
        int newPulseWidthSetting = NewCommonFunctions.getPulseWidthSetting(newRangeScaleSetting, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode);
        intent.putExtra("SET_NEW_PULSE_SCALE", newPulseWidthSetting);

        intent.putExtra("DISMISS_GLOBAL_SETTINGS_FRAGMENT", newPulseWidthSetting);

        getActivity().sendBroadcast(intent);
    }

    /**
     * Redraws every switch and checkbox from the local fields only, without reading or writing
     * AppInstanceData. Each block sets both states, so calling it repeatedly is harmless.
     */
    private void updateGlobalSettings(){
        if(isRecordingOn){
            recordingImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_on_118x67));
        }else{
            recordingImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off_114x66));
        }

        if(isDepthFinderOn){
            depthFinderImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_on_118x67));
        }else{
            depthFinderImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off_114x66));
        }

        if(isSaveDepthOn){
            saveDepthImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_checked_41x39));
        }else{
            saveDepthImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_unchecked_41x39));
        }

        if(isSaveLocationOn){
            saveLocationImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_checked_41x39));
        }else{
            saveLocationImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_unchecked_41x39));
        }

        if(isSoundOn){
            soundsImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_on_118x67));
        }else{
            soundsImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off_114x66));
        }

        // Both of these checkboxes are set again by the isRawDataOn block below, which runs
        // second. Its choice is the one that shows: raw checked when isRawDataOn is true, fish
        // view checked otherwise.
        if(isFishViewOn){
            fishviewImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_checked_41x39));
            rawDataImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_unchecked_41x39));
        }else{
            fishviewImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_unchecked_41x39));
            rawDataImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_checked_41x39));
        }

        if (isRawDataOn){
            rawDataImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_checked_41x39));
            fishviewImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_unchecked_41x39));
            // The bottom display block below runs afterward, so the switch image finally follows
            // isBottomDisplayOn.
            bottomDisplayImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off_114x66));
        }else {
            fishviewImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_checked_41x39));
            rawDataImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_unchecked_41x39));
        }

        if(isBatteryLifeOn){
            batteryLifeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_on_118x67));
        }else{
            batteryLifeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off_114x66));
        }

        if (isBottomDisplayOn) {
            bottomDisplayImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_on_118x67));
        } else {
            bottomDisplayImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off_114x66));
        }

        // Shows the na string when no sound file name is set.
        if(CommonFunctions.checkForNonEmptyAndNonNullString(soundFileName)){
            chosenSoundTextView.setText(soundFileName);
        }else{
            chosenSoundTextView.setText(getResources().getString(R.string.na));
        }

        if(isScaleOnRightSide){
            scaleOnLeftImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_unchecked_41x39));
            scaleOnRightImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_checked_41x39));
        }else{
            scaleOnLeftImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_checked_41x39));
            scaleOnRightImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_unchecked_41x39));
        }
    }

    /**
     * Only the local flag and its image change; saveAndHide makes the change global.
     */
    private void didPressRecording() {
        isRecordingOn = !isRecordingOn;
        updateGlobalSettings();
    }

    /**
     * Besides flipping the switch, this shows or hides the save section. The save depth and save
     * location flags keep their values while it is hidden.
     */
    private void didPressDepthFinder() {
        isDepthFinderOn = !isDepthFinderOn;

        updateGlobalSettings();
        updateSaveDepthAndLocationSection();
    }

    /**
     * Turning sounds off is always allowed. Turning them on is undone, with an alert, when
     * soundFileName is null or empty.
     */
    private void didPressSounds(){
        isSoundOn = !isSoundOn;
        if(isSoundOn && !CommonFunctions.checkForNonEmptyAndNonNullString(soundFileName)){//sounds cannot be turned on without a chosen sound file
            // Turn sounds back off and present an alert.
            isSoundOn = false;

            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarGlobalSettingsMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.you_must_choose_a_valid_sound_first), getActivity(), TAG);
        }

        updateGlobalSettings();
    }


    /**
     * Passes the current local sound name so the chooser can open with it. The chosen name comes
     * back through the public updateSoundFile. Other host types do nothing.
     */
    private void launchSoundChooser() {
        if (callingActivity instanceof FindFishV2Activity) {
            FindFishV2Activity findFishActivity = (FindFishV2Activity) callingActivity;
            if (findFishActivity != null) {
                findFishActivity.launchSonarSoundChooserFragment(soundFileName);
            }
        } else if (callingActivity instanceof SonarV2Activity){
            SonarV2Activity sonarActivity = (SonarV2Activity)callingActivity;
            if(sonarActivity != null){
                sonarActivity.launchSonarSoundChooserFragment(soundFileName);
            }
        }
    }

    /**
     * Fish view and raw data work as a pair. Choosing fish view also forces the bottom display on,
     * and updateGlobalSettings redraws the switch from that flag anyway.
     */
    private void didPressFishView(){
        isFishViewOn = true;
        isRawDataOn = false;
        isBottomDisplayOn = true;

        bottomDisplayImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_on_118x67));

        updateGlobalSettings();
    }

    /**
     * Choosing raw data forces the bottom display off, which matches the rule in
     * didPressBottomDisplay that raw data has no bottom display.
     */
    private void didPressRawData(){
        isRawDataOn = true;
        isFishViewOn = false;
        isBottomDisplayOn = false;

        bottomDisplayImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off_114x66));

        updateGlobalSettings();
    }

    /**
     * Only the local flag and its image change here.
     */
    private void didPressBatteryLife(){
        isBatteryLifeOn = !isBatteryLifeOn;
        updateGlobalSettings();
    }

    /**
     * Toggles, then validates. With raw data on, a tap turns the flag to true, it is reset to
     * false and an alert shows. Turning it off is always allowed.
     */
    private void didPressBottomDisplay(){
        isBottomDisplayOn = !isBottomDisplayOn;

        if (isBottomDisplayOn) {
            // If Raw Data is on then Bottom Display should not be on.
            if (isRawDataOn) {
                isBottomDisplayOn = false;

                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarGlobalSettingsMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.there_is_no_bottom_display_for_raw_data), getActivity(), TAG);
            } else {
                bottomDisplayImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_on_118x67));
            }
        } else {
            bottomDisplayImageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off_114x66));
        }

        updateGlobalSettings();
    }

    /**
     * Public so the host can commit the local copy. It copies each local flag to AppInstanceData
     * and broadcasts SAVE. The view itself is not removed here; removeFragment is a separate call.
     */
    public void saveAndHide() {

        AppInstanceData.isRecordingOn = this.isRecordingOn;
        AppInstanceData.isFishViewOn = this.isFishViewOn;
        AppInstanceData.isRawDataOn = this.isRawDataOn;
        AppInstanceData.isDepthFinderOn = this.isDepthFinderOn;
        AppInstanceData.isSaveDepthOn = this.isSaveDepthOn;
        AppInstanceData.isSaveLocationOn = this.isSaveLocationOn;
        AppInstanceData.isSoundOn = this.isSoundOn;
        AppInstanceData.isBatteryLifeOn = this.isBatteryLifeOn;
        AppInstanceData.isBottomDisplayOn = this.isBottomDisplayOn;
        AppInstanceData.isScaleOnRightSide = this.isScaleOnRightSide;

        // An empty or null local sound name is not written, so the global sound file stays as it
        // was.
        if(CommonFunctions.checkForNonEmptyAndNonNullString(soundFileName)){
            AppInstanceData.soundFileName = this.soundFileName;
        }

        Intent intent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "SONAR_GLOBAL_SETTINGS_FRAGMENT");
        intent.putExtra("SAVE", true);
        getActivity().sendBroadcast(intent);
    }

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Intents with no
     * broadcastAction extra are dropped before dispatch.
     */
    private void registerReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent){
                String action = intent.getStringExtra("broadcastAction");

                if(action != null){
                    performBroadcastAction(context, intent, action);
                }
            }
        };
        // ContextCompat applies the export flag on platform versions that require it and ignores
        // it on older ones.
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Paired with registerReceiver through onResume and onPause, so each registration is removed
     * exactly once.
     */
    private void unregisterReceiver(){
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onStart(){
        super.onStart();

        // Logs a screen view on every start, including returns from the background.
        NewCommonFunctions.sendGoogleAnalyticsData(getActivity(), "Sonar Global Settings Screen");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered before any redraw, so dialog results are caught as soon as
        // the screen is active.
        registerReceiver();
        // Must run before updateGlobalSettings, which draws only from the local fields.
        updateLocalVariables();
        updateGlobalSettings();
        setAutorangeStatus();
        setRangeButtonAccess(!getSonarAutorangeSetting());
        updateGainSection();
        updateSonarSection();
        updateSaveDepthAndLocationSection();
        updateWeightMeasureValue();
    }

    @Override
    public void onPause(){
        super.onPause();

        unregisterReceiver();
    }

    /**
     * Clearing the field after removal makes repeated calls harmless.
     */
    private void dismissAlertFloatingFragment(){
        if(alertFloatingFragment != null){
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    /**
     * Like dismissAlertFloatingFragment, the null check and reset make repeated calls harmless.
     */
    private void dismissYesNoClearDepthFileFloatingFragment(){
        if(yesNoClearDepthFileFloatingFragment != null){
            yesNoClearDepthFileFloatingFragment.removeFragment();
            yesNoClearDepthFileFloatingFragment = null;
        }
    }

    /**
     * Handles results from this screen's floating dialogs, and only the ALERT_FRAGMENT_RESULT
     * action. Any other action, including this fragment's own broadcasts, is ignored. OK and
     * DISMISS_ALERT_FLOATING_FRAGMENT both close the plain alert. On the clear-depth confirmation,
     * YES deletes the file and reports the outcome, while NO or a dismiss just close it.
     */
    public void performBroadcastAction(Context _context, Intent _intent, String _action){
        if(_action.equals("ALERT_FRAGMENT_RESULT")){
            if(_intent.getStringExtra("CALLING_ENTITY").equals(TAG)){
                String result = _intent.getStringExtra("RESULT");
                if(result.equals("OK")){
                    dismissAlertFloatingFragment();
                }else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
                    dismissAlertFloatingFragment();
                }
            }else if(_intent.getStringExtra("CALLING_ENTITY").equals(TAG+"CONFIRM_CLEAR_DEPTH_FILE")){
                String result = _intent.getStringExtra("RESULT");
                if(result.equals("YES")){
                    dismissYesNoClearDepthFileFloatingFragment();
                    // deleteSonarDepthFile reports success as a boolean. A failure gets the longer
                    // toast.
                    if(NewCommonFunctions.deleteSonarDepthFile(getActivity())){
                        NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.the_depth_file_has_been_cleared), Toast.LENGTH_SHORT);
                    }else{
                        NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.an_error_occurred_while_trying_to_clear_the_depth_file), Toast.LENGTH_LONG);
                    }
                }else if(result.equals("NO")){
                    dismissYesNoClearDepthFileFloatingFragment();
                }else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
                    dismissYesNoClearDepthFileFloatingFragment();
                }
            }
        }
    }

    /**
     * getActivity is null once the fragment is detached, and then there is nothing to remove it
     * from.
     */
    public void removeFragment() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * Public entry for the sound chooser's result. It changes only the local name and the label,
     * does not turn sounds on, and persists only through saveAndHide.
     */
    public void updateSoundFile(String soundName) {
        soundFileName = soundName;
        updateGlobalSettings();
    }
}
