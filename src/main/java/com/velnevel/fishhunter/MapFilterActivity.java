/*
 * Edits the map's filter settings. On each normal resume it loads a MapLayerInfo from the database
 * and refreshes the screen from it, building checkbox and star-rating handlers that hold the
 * on-screen choices. Species, bait, month, weight and length choices are written straight into
 * mapLayerInfo by their own listeners. Species, bait, followed users and the month range come back
 * from other activities through onActivityResult, while weight and length come from an embedded
 * DoubleNumericEntryFragment through broadcasts handled in performBroadcastAction. Save copies the
 * handler states into mapLayerInfo, validates them, writes them to the database and finishes with
 * RESULT_OK.
 */
package com.velnevel.fishhunter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.MapLayerInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoginFloatingFragment;
import com.velnevel.fishhunter.fragments.DoubleNumericEntryFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Besides the views found in createControlReferences, the class keeps one working MapLayerInfo, a
 * set of handlers built anew on each refresh, and the floating dialogs it has shown so that it can
 * remove them later.
 */
public class MapFilterActivity extends BroadcastFragmentActivity {

	// Views
	private RelativeLayout catchDetailsLengthRelativeLayout;
	/**
	 * Touch area that opens the weight entry fragment; the value text view beside it shows the
	 * chosen weight, and the weight icon is hidden once a weight is set.
	 */
	private RelativeLayout catchDetailWeightRelativeLayout;
	private TextView catchDetailsLengthValueTextView;
	private TextView catchDetailsWeightValueTextView;

	private TextView titleTextView;

	private LinearLayout includePinsLinearLayout;
	private ImageView includePinsCheckBoxImageView;

	private LinearLayout includePinsWithImagesOnlyLinearLayout;
	private ImageView includePinsWithImagesOnlyCheckBoxImageView;

	private LinearLayout includeUnratedPinsLinearLayout;
	private ImageView includeUnratedPinsCheckBoxImageView;

	private LinearLayout includeCatchesFilterLinearLayout;
	private ImageView includeCatchesFilterCheckBoxImageView;

	private LinearLayout includeCatchesWithImagesOnlyLinearLayout;
	private ImageView includeCatchesWithImagesOnlyCheckBoxImageView;

    private LinearLayout allPeopleLinearLayout;
    private ImageView allPeopleCheckBoxImageView;

    private LinearLayout myOwnPinsAndCatchesLinearLayout;
    private ImageView myOwnPinsAndCatchesCheckBoxImageView;

    private LinearLayout followedFishhuntersLinearLayout;
    private ImageView followedFishhuntersCheckBoxImageView;

	private LinearLayout satelliteViewLinearLayout;
	private ImageView satelliteViewCheckBoxImageView;

	private ImageView chooseFollowedFishhuntersImageView;

	private LinearLayout saveButtonLinearLayout;
	private ImageView saveImageView;

	private RelativeLayout cancelButtonRelativeLayout;
	private ImageView cancelImageView;

	private ImageView pinTypesFishingSpotImageView;
	private TextView pinTypesFishingSpotTextView;

	private ImageView pinTypesHazzardImageView;
	private TextView pinTypesHazzardTextView;

	private ImageView pinTypesBaitShopImageView;
	private TextView pinTypesBaitShopTextView;

	private ImageView pinTypesMarinaImageView;
	private TextView pinTypesMarinaTextView;

	private ImageView pinTypesFoodImageView;
	private TextView pinTypesFoodTextView;

	private ImageView pinTypesOtherImageView;
	private TextView pinTypesOtherTextView;

	private ImageView catchDetailsSpeciesCheckBoxImageView;
	private ImageView catchDetailsSpeciesImageView;
	private LinearLayout catchDetailsSpeciesLinearLayout;
	private TextView catchDetailsSpeciesTextView;

	private ImageView catchDetailsBaitCheckBoxImageView;
	private ImageView catchDetailsBaitImageView;
	private LinearLayout catchDetailsBaitLinearLayout;
	private TextView catchDetailsBaitTextView;

	private ImageView catchDetailsWeightCheckBoxImageView;
	private ImageView catchDetailsWeightImageView;
	private LinearLayout catchDetailsWeightLinearLayout;
	private TextView catchDetailsWeightTextView;

	private ImageView catchDetailsLengthCheckBoxImageView;
	private ImageView catchDetailsLengthImageView;
	private LinearLayout catchDetailsLengthLinearLayout;
	private TextView catchDetailsLengthTextView;

	private ImageView catchDetailsMonthCheckBoxImageView;
	private ImageView catchDetailsMonthImageView;
	private LinearLayout catchDetailsMonthLinearLayout;
	private TextView catchDetailsMonthTextView;

	/**
	 * Container for the weight/length entry fragment; it is made visible while an entry is open,
	 * set to GONE on dismiss, and a tap on it dismisses the entry.
	 */
	private LinearLayout catchFragmentLinearLayout;

	/**
	 * Count badges showing how many species or baits are selected; they are made visible only when
	 * the matching list is non-empty.
	 */
	private LinearLayout catchDetailsSpeciesCountLinearLayout;
	private TextView catchDetailsSpeciesCountTextView;

	private LinearLayout catchDetailsBaitCountLinearLayout;
	private TextView catchDetailsBaitCountTextView;

	// Objects

	private SetOnClickCustomDrawableCheckBox includePinsCheckHandler;
	/**
	 * Handlers that own the checked state of the on-screen boxes; they are replaced on every
	 * refresh and are read back into mapLayerInfo only when Save is pressed.
	 */
	private SetOnClickCustomDrawableCheckBox includePinsWithImagesOnlyLHandler;
	private SetOnClickCustomDrawableCheckBox includeUnratedPinsCheckHandler;

	private SetOnClickCustomDrawableCheckBox includeCatchesFilterCheckHandler;
	private SetOnClickCustomDrawableCheckBox includeCatchesWithImagesOnlyheckHandler;
    /**
     * The three people boxes form an exclusive group: checking one unchecks the other two, and
     * setAllBooleanValueToMapLayerInfo maps them to peopleType 1, 2 or 3.
     */
    private SetOnClickCustomDrawableCheckBox allPeopleCheckHandler;
    private SetOnClickCustomDrawableCheckBox myOwnPinsAndCatchesCheckHandler;
    private SetOnClickCustomDrawableCheckBox followedFishhuntersCheckHandler;
	private SetOnClickCustomDrawableCheckBox satelliteViewCheckHandler;

	/**
	 * Holds the minimum star rating, from 0 up to the number of star views.
	 */
	private SetOnClickCustomDrawableRating starRatingHandler;

	private SetOnClickCustomDrawableCheckBox pinTypesFishingSpotCheckHandler;
	private SetOnClickCustomDrawableCheckBox pinTypesHazzardCheckHandler;
	private SetOnClickCustomDrawableCheckBox pinTypesBaitShopCheckHandler;
	private SetOnClickCustomDrawableCheckBox pinTypesMarinaCheckHandler;
	private SetOnClickCustomDrawableCheckBox pinTypesFoodCheckHandler;
	private SetOnClickCustomDrawableCheckBox pinTypesOtherCheckHandler;

	/**
	 * Each tracked floating fragment is removed and nulled by its own dismiss method before a new
	 * one is stored, so at most one instance per field is tracked.
	 */
	private AlertFloatingFragment alertFloatingFragment;
	private LoginFloatingFragment loginFloatingFragment;
	private AlertFloatingFragment notLoggedInAlertFloatingFragment;
    /**
     * Null whenever no weight or length entry is open; the weight and length buttons always
     * dismiss the current entry before creating another.
     */
    private DoubleNumericEntryFragment catchDetailsDoubleNumericFragment;

    // Variables
	private final int RESULT_CODE_CHOOSE_FOLLOWER = 1;
	private final int RESULT_CODE_BAIT_DETAIL = 2;
	private final int RESULT_CODE_SPECIES_DETAIL = 3;
	private final int RESULT_CODE_MONTH = 10;

	/**
	 * Replaced with a fresh copy from the database on each onResume that does not follow
	 * onActivityResult; listeners and results edit this object in place until Save writes it back.
	 */
	private MapLayerInfo mapLayerInfo;// the object to store the layerinfo



	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tablets get the large layout; both layouts are read through the same view IDs in
		// createControlReferences.
		if(NewCommonFunctions.checkIfDeviceIsTablet(getApplicationContext())){
			setContentView(R.layout.activity_map_filter_large);
		}else{
			setContentView(R.layout.activity_map_filter);
		}
		// Binds the views and the listeners that don't depend on the saved settings; the
		// settings-based state is applied later from onResume.
		createControlReferences();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports the screen name to analytics each time the screen becomes visible.
		NewCommonFunctions.sendGoogleAnalyticsData(this,"Map Filter Screen");
	}

	@Override
	public void onResume() {
		// check if AppInstanceData needs reset
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);

		// Raised here and cleared in onPause, so other code can tell whether the app is in front.
		AppInstanceData.isAppInForeground = true;

		super.onResume();

		// Android delivers onActivityResult before onResume, so this flag separates a return from
		// a picker from a normal resume; reloading in that case would replace mapLayerInfo and
		// drop the result just applied along with any unsaved edits.
		if (!isActivtiyResumingFromOnActivityResult) {
			getDataFromDatabase(); // this will create a new MapLayerInfo
		}else{
			// Reset so that the next normal resume reloads the settings again.
			isActivtiyResumingFromOnActivityResult = false;
		}


	}

	@Override
	public void onPause() {
		super.onPause();
		// Persists the shared app state before the app may go to the background.
		NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground = false;
	}

	private void createControlReferences() {
		catchDetailsLengthRelativeLayout = (RelativeLayout) findViewById(R.id.catchDetailsLengthRelativeLayout);
		catchDetailsLengthValueTextView = (TextView) findViewById(R.id.catchDetailsLengthValueTextView);
		catchDetailsWeightValueTextView = (TextView) findViewById(R.id.catchDetailsWeightValueTextView);
		catchDetailWeightRelativeLayout = (RelativeLayout) findViewById(R.id.catchDetailWeightRelativeLayout);

		titleTextView = (TextView) findViewById(R.id.customFragmentTiltleTextView);
		// The header's title view is set to the filter title here, since the layout is shared
		// between screens only by ID.
		titleTextView.setText(R.string.filter);

		includePinsLinearLayout = (LinearLayout) findViewById(R.id.includePinsLinearLayout);
		includePinsCheckBoxImageView = (ImageView) findViewById(R.id.includePinsCheckBoxImageView);

		includePinsWithImagesOnlyLinearLayout = (LinearLayout) findViewById(R.id.includePinsWithImagesOnlyLinearLayout);
		includePinsWithImagesOnlyCheckBoxImageView = (ImageView) findViewById(R.id.includePinsWithImagesOnlyCheckBoxImageView);

		includeUnratedPinsLinearLayout = (LinearLayout) findViewById(R.id.includeUnratedPinsLinearLayout);
		includeUnratedPinsCheckBoxImageView = (ImageView) findViewById(R.id.includeUnratedPinsCheckBoxImageView);

		includeCatchesFilterLinearLayout = (LinearLayout) findViewById(R.id.includeCatchesFilterLinearLayout);
		includeCatchesFilterCheckBoxImageView = (ImageView) findViewById(R.id.includeCatchesFilterCheckBoxImageView);

		includeCatchesWithImagesOnlyLinearLayout = (LinearLayout) findViewById(R.id.includeCatchesWithImagesOnlyLinearLayout);
		includeCatchesWithImagesOnlyCheckBoxImageView = (ImageView) findViewById(R.id.includeCatchesWithImagesOnlyCheckBoxImageView);

        allPeopleLinearLayout = (LinearLayout) findViewById(R.id.allPeopleLinearLayout);
        allPeopleCheckBoxImageView = (ImageView) findViewById(R.id.allPeopleCheckBoxImageView);

        myOwnPinsAndCatchesLinearLayout = (LinearLayout) findViewById(R.id.myOwnPinsAndCatchesLinearLayout);
        myOwnPinsAndCatchesCheckBoxImageView = (ImageView) findViewById(R.id.myOwnPinsAndCatchesCheckBoxImageView);

        followedFishhuntersLinearLayout = (LinearLayout) findViewById(R.id.followedFishhuntersLinearLayout);
        followedFishhuntersCheckBoxImageView = (ImageView) findViewById(R.id.followedFishhuntersCheckBoxImageView);

		satelliteViewLinearLayout = (LinearLayout) findViewById(R.id.satelliteViewLinearLayout);
		satelliteViewCheckBoxImageView = (ImageView) findViewById(R.id.satelliteViewCheckBoxImageView);

		chooseFollowedFishhuntersImageView = (ImageView) findViewById(R.id.chooseFollowedFishhuntersImageView);

		saveButtonLinearLayout = (LinearLayout) findViewById(R.id.saveButtonLinearLayout);
		saveImageView = (ImageView) findViewById(R.id.saveImageView);

		cancelImageView = (ImageView) findViewById(R.id.cancelImageView);
		cancelButtonRelativeLayout = (RelativeLayout) findViewById(R.id.cancelRelativeLayout);

		pinTypesFishingSpotImageView = (ImageView) findViewById(R.id.pinTypesFishingSpotImageView);
		pinTypesFishingSpotTextView = (TextView) findViewById(R.id.pinTypesFishingSpotTextView);

		pinTypesHazzardImageView = (ImageView) findViewById(R.id.pinTypesHazzardImageView);
		pinTypesHazzardTextView = (TextView) findViewById(R.id.pinTypesHazzardTextView);

		pinTypesBaitShopImageView = (ImageView) findViewById(R.id.pinTypesBaitShopImageView);
		pinTypesBaitShopTextView = (TextView) findViewById(R.id.pinTypesBaitShopTextView);

		pinTypesMarinaImageView = (ImageView) findViewById(R.id.pinTypesMarinaImageView);
		pinTypesMarinaTextView = (TextView) findViewById(R.id.pinTypesMarinaTextView);

		pinTypesFoodImageView = (ImageView) findViewById(R.id.pinTypesFoodImageView);
		pinTypesFoodTextView = (TextView) findViewById(R.id.pinTypesFoodTextView);

		pinTypesOtherImageView = (ImageView) findViewById(R.id.pinTypesOtherImageView);
		pinTypesOtherTextView = (TextView) findViewById(R.id.pinTypesOtherTextView);

		catchDetailsSpeciesCheckBoxImageView = (ImageView) findViewById(R.id.catchDetailsSpeciesCheckBoxImageView);
		catchDetailsSpeciesImageView = (ImageView) findViewById(R.id.catchDetailsSpeciesImageView);
		catchDetailsSpeciesLinearLayout = (LinearLayout) findViewById(R.id.catchDetailsSpeciesLinearLayout);
		catchDetailsSpeciesTextView = (TextView) findViewById(R.id.catchDetailsSpeciesTextView);

		catchDetailsBaitCheckBoxImageView = (ImageView) findViewById(R.id.catchDetailsBaitCheckBoxImageView);
		catchDetailsBaitImageView = (ImageView) findViewById(R.id.catchDetailsBaitImageView);
		catchDetailsBaitLinearLayout = (LinearLayout) findViewById(R.id.catchDetailsBaitLinearLayout);
		catchDetailsBaitTextView = (TextView) findViewById(R.id.catchDetailsBaitTextView);

		catchDetailsWeightCheckBoxImageView = (ImageView) findViewById(R.id.catchDetailsWeightCheckBoxImageView);
		catchDetailsWeightImageView = (ImageView) findViewById(R.id.catchDetailsWeightImageView);
		catchDetailsWeightLinearLayout = (LinearLayout) findViewById(R.id.catchDetailsWeightLinearLayout);
		catchDetailsWeightTextView = (TextView) findViewById(R.id.catchDetailsWeightTextView);

		catchDetailsLengthCheckBoxImageView = (ImageView) findViewById(R.id.catchDetailsLengthCheckBoxImageView);
		catchDetailsLengthImageView = (ImageView) findViewById(R.id.catchDetailsLengthImageView);
		catchDetailsLengthLinearLayout = (LinearLayout) findViewById(R.id.catchDetailsLengthLinearLayout);
		catchDetailsLengthTextView = (TextView) findViewById(R.id.catchDetailsLengthTextView);

		catchDetailsMonthCheckBoxImageView = (ImageView) findViewById(R.id.catchDetailsMonthCheckBoxImageView);
		catchDetailsMonthImageView = (ImageView) findViewById(R.id.catchDetailsMonthImageView);
		catchDetailsMonthLinearLayout = (LinearLayout) findViewById(R.id.catchDetailsMonthLinearLayout);
		catchDetailsMonthTextView = (TextView) findViewById(R.id.catchDetailsMonthTextView);

		catchFragmentLinearLayout = (LinearLayout) findViewById(R.id.catchFragmentLinearLayout);

		catchDetailsSpeciesCountLinearLayout = (LinearLayout) findViewById(R.id.catchDetailsSpeciesCountLinearLayout);
		catchDetailsSpeciesCountTextView = (TextView) findViewById(R.id.catchDetailsSpeciesCountTextView);

		catchDetailsBaitCountLinearLayout = (LinearLayout) findViewById(R.id.catchDetailsBaitCountLinearLayout);
		catchDetailsBaitCountTextView = (TextView) findViewById(R.id.catchDetailsBaitCountTextView);

		// The same listener is bound to the checkbox, its row and its label, so a tap on any of
		// them acts alike; the same pattern repeats for bait and weight below.
		View.OnClickListener catchDetailsSpeciesCheckBoxImageViewOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didPressSpeciesCheckBox();
			}
		};
		catchDetailsSpeciesCheckBoxImageView.setOnClickListener(catchDetailsSpeciesCheckBoxImageViewOnClickListener);
		catchDetailsSpeciesLinearLayout.setOnClickListener(catchDetailsSpeciesCheckBoxImageViewOnClickListener);
		catchDetailsSpeciesTextView.setOnClickListener(catchDetailsSpeciesCheckBoxImageViewOnClickListener);

		View.OnClickListener catchDetailsBaitCheckBoxImageViewOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didPressBaitCheckBox();
			}
		};
		catchDetailsBaitCheckBoxImageView.setOnClickListener(catchDetailsBaitCheckBoxImageViewOnClickListener);
		catchDetailsBaitLinearLayout.setOnClickListener(catchDetailsBaitCheckBoxImageViewOnClickListener);
		catchDetailsBaitTextView.setOnClickListener(catchDetailsBaitCheckBoxImageViewOnClickListener);

		// did press catchdetailsSpeciessIcon
		catchDetailsSpeciesImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				didPressSpeciesIcon();
				// Returning false lets the touch event pass on after the species picker is opened.
				return false;
			}
		});

		// did press catchdetailsBaitIcon
		catchDetailsBaitImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				didPressBaitIcon();
				// The bait icon always opens the picker, even when bait filtering is already on,
				// so the user can change the selection.
				return false;
			}
		});

		View.OnClickListener catchDetailsWeightCheckBoxImageViewOnCLickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The weight checkbox only flips the flag and its drawable; the weight value
				// itself is set through the entry fragment.
				didPressWeightCheckBox();
			}
		};
		catchDetailsWeightCheckBoxImageView.setOnClickListener(catchDetailsWeightCheckBoxImageViewOnCLickListener);
		catchDetailsWeightLinearLayout.setOnClickListener(catchDetailsWeightCheckBoxImageViewOnCLickListener);
		catchDetailsWeightTextView.setOnClickListener(catchDetailsWeightCheckBoxImageViewOnCLickListener);



	}



	/**
	 * Refreshes all settings-based views from mapLayerInfo and binds the listeners whose handlers
	 * capture that state; it runs on each full onResume, so every call replaces the previous
	 * handlers and listeners.
	 */
	private void updateScreenFromMapLayerInfoAndBindOnClickListenerToContainerAndView() {
		// update bait count
		if (mapLayerInfo.baitIdXArray != null && !mapLayerInfo.baitIdXArray.isEmpty()) {
			// A saved non-empty bait list turns bait filtering on and shows its size, e.g. three
			// ids show "3"; an empty or null list leaves the flag as loaded.
			catchDetailsBaitCountLinearLayout.setVisibility(View.VISIBLE);
			catchDetailsBaitCountTextView.setText(String.valueOf(mapLayerInfo.baitIdXArray.size()));
			mapLayerInfo.isCatchBaitsOn = true;
		}
		// update species count
		if (mapLayerInfo.speciesIdXArray != null && !mapLayerInfo.speciesIdXArray.isEmpty()) {
			catchDetailsSpeciesCountLinearLayout.setVisibility(View.VISIBLE);
			catchDetailsSpeciesCountTextView.setText(String.valueOf(mapLayerInfo.speciesIdXArray.size()));
			mapLayerInfo.isCatchSpeciesOn = true;
		}

		// Boolean check box
		// checkbox initialization
		includePinsCheckHandler = new SetOnClickCustomDrawableCheckBox(includePinsLinearLayout, includePinsCheckBoxImageView, mapLayerInfo.shouldIncludePinFilters);
		// Each handler starts from the saved value and binds its own click listener on the row,
		// replacing any listener left from a previous refresh.
		includePinsWithImagesOnlyLHandler = new SetOnClickCustomDrawableCheckBox(includePinsWithImagesOnlyLinearLayout, includePinsWithImagesOnlyCheckBoxImageView, mapLayerInfo.pinsWithImagesOnly);
		includeUnratedPinsCheckHandler = new SetOnClickCustomDrawableCheckBox(includeUnratedPinsLinearLayout, includeUnratedPinsCheckBoxImageView, mapLayerInfo.includeUnratedPins);
		includeCatchesFilterCheckHandler = new SetOnClickCustomDrawableCheckBox(includeCatchesFilterLinearLayout, includeCatchesFilterCheckBoxImageView, mapLayerInfo.shouldIncludeCatchFilters);
		includeCatchesWithImagesOnlyheckHandler = new SetOnClickCustomDrawableCheckBox(includeCatchesWithImagesOnlyLinearLayout, includeCatchesWithImagesOnlyCheckBoxImageView, mapLayerInfo.catchesWithImagesOnly);
        // binding the ClickHandlers
        allPeopleCheckHandler = new SetOnClickCustomDrawableCheckBox(allPeopleLinearLayout, allPeopleCheckBoxImageView, mapLayerInfo.peopleType == 1);
        myOwnPinsAndCatchesCheckHandler = new SetOnClickCustomDrawableCheckBox(myOwnPinsAndCatchesLinearLayout, myOwnPinsAndCatchesCheckBoxImageView, mapLayerInfo.peopleType == 2);
        followedFishhuntersCheckHandler = new SetOnClickCustomDrawableCheckBox(followedFishhuntersLinearLayout, followedFishhuntersCheckBoxImageView, mapLayerInfo.peopleType == 3);
        // Each people box holds the other two, so checking one unchecks the rest; unCheck does not
        // cascade, which keeps the unchecking from looping back.
        allPeopleCheckHandler.addUnCheckOtherBoxOnCheck(myOwnPinsAndCatchesCheckHandler);
        allPeopleCheckHandler.addUnCheckOtherBoxOnCheck(followedFishhuntersCheckHandler);
        myOwnPinsAndCatchesCheckHandler.addUnCheckOtherBoxOnCheck(allPeopleCheckHandler);
        myOwnPinsAndCatchesCheckHandler.addUnCheckOtherBoxOnCheck(followedFishhuntersCheckHandler);
        followedFishhuntersCheckHandler.addUnCheckOtherBoxOnCheck(allPeopleCheckHandler);
        followedFishhuntersCheckHandler.addUnCheckOtherBoxOnCheck(myOwnPinsAndCatchesCheckHandler);
        // peopleType 1, 2 and 3 select the all-people, own and followed boxes in that order; any
        // other value leaves all three boxes unchecked.
        if(mapLayerInfo.peopleType == 1){
            allPeopleCheckHandler.toggleCheck(true);
        }else if(mapLayerInfo.peopleType == 2){
            myOwnPinsAndCatchesCheckHandler.toggleCheck(true);
        }else if(mapLayerInfo.peopleType == 3){
            followedFishhuntersCheckHandler.toggleCheck(true);
        }
		satelliteViewCheckHandler = new SetOnClickCustomDrawableCheckBox(satelliteViewLinearLayout, satelliteViewCheckBoxImageView, mapLayerInfo.isSatelliteView);

		// Pin-type handlers use the icon/label form: a tap swaps between the active and inactive
		// drawable and changes the label colour instead of drawing a checkbox.
		pinTypesFishingSpotCheckHandler = new SetOnClickCustomDrawableCheckBox(pinTypesFishingSpotImageView, pinTypesFishingSpotTextView, R.drawable.map_layer_catch_active_88x78,
				R.drawable.map_layer_catch_inactive_88x78, mapLayerInfo.includeFishingSpot);
		pinTypesHazzardCheckHandler = new SetOnClickCustomDrawableCheckBox(pinTypesHazzardImageView, pinTypesHazzardTextView, R.drawable.map_layer_hazard_active_88x78,
				R.drawable.map_layer_hazard_inactive_88x78, mapLayerInfo.includeHazard);
		pinTypesBaitShopCheckHandler = new SetOnClickCustomDrawableCheckBox(pinTypesBaitShopImageView, pinTypesBaitShopTextView, R.drawable.map_layer_baitshop_active_88x78,
				R.drawable.map_layer_baitshop_inactive88x78, mapLayerInfo.includeBaitShop);
		pinTypesMarinaCheckHandler = new SetOnClickCustomDrawableCheckBox(pinTypesMarinaImageView, pinTypesMarinaTextView, R.drawable.map_layer_marina_active_88x78,
				R.drawable.map_layer_marina_inactive_88x78, mapLayerInfo.includeMarina);
		pinTypesFoodCheckHandler = new SetOnClickCustomDrawableCheckBox(pinTypesFoodImageView, pinTypesFoodTextView, R.drawable.map_layer_food_active_88x78,
				R.drawable.map_layer_food_inactive_88x78, mapLayerInfo.includeFood);
		pinTypesOtherCheckHandler = new SetOnClickCustomDrawableCheckBox(pinTypesOtherImageView, pinTypesOtherTextView, R.drawable.map_layer_other_active_88x78,
				R.drawable.map_layer_other_inactive_88x78, mapLayerInfo.includeOther);

		// first row
		if (mapLayerInfo.isCatchSpeciesOn) {
			catchDetailsSpeciesCheckBoxImageView
					.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
		}else{
			catchDetailsSpeciesCheckBoxImageView
					.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
		}
		if (mapLayerInfo.isCatchBaitsOn) {
			catchDetailsBaitCheckBoxImageView
					.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
		}else{
			catchDetailsBaitCheckBoxImageView
					.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
		}

		// second row
		if (mapLayerInfo.catchWeight > -1) {
			// A weight above -1 counts as set and is shown as text in place of the icon; -1 or
			// below means no weight filter value.
			String weightString = "";
			if (AppInstanceData.isMetric) {
				weightString = String.format(Locale.ENGLISH, "%.2f", mapLayerInfo.catchWeight) + "\nKgs";
			} else {
				// convert to lbs
				float lbs = NewCommonFunctions.convertKilogramsToPounds(mapLayerInfo.catchWeight);
				// Splits pounds into whole pounds and rounded ounces; e.g. 2.2 lbs gives 2 and
				// round(3.2) = 3, shown as "2lbs\n3oz", while 2.98 lbs rounds to 16 oz and rolls
				// over to "3lbs\n0oz". The check for oz below 0 keeps a negative remainder from
				// showing.
				int lbsInt = (int) lbs;
				float remainLBS = lbs - lbsInt;
				int oz = Math.round(16 * remainLBS);
				if (oz < 0) {
					oz = 0;
				}
				if (oz == 16) {
					lbsInt++;
					oz = 0;
				}
				weightString = lbsInt + "lbs\n" + oz + "oz";
			}
			catchDetailsWeightValueTextView.setText(weightString);
			// set image view invisible
			catchDetailsWeightImageView.setVisibility(View.INVISIBLE);

		} else {
			// Without a weight value, the icon is shown in place of the value text.
			catchDetailsWeightValueTextView.setVisibility(View.INVISIBLE);
			catchDetailsWeightImageView.setVisibility(View.VISIBLE);

		}
		// The checkbox reflects isCatchWeightOn, which is independent of whether a weight value
		// exists.
		if (mapLayerInfo.isCatchWeightOn) {
			catchDetailsWeightCheckBoxImageView
					.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
		}else{
			catchDetailsWeightCheckBoxImageView
					.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
		}

		// The length checkbox flips isCatchLengthOn in place and redraws; the length value itself
		// only changes through the entry fragment.
		View.OnClickListener catchDetailsLengthCheckBoxImageViewOnCLickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapLayerInfo.isCatchLengthOn = !mapLayerInfo.isCatchLengthOn;
				if (mapLayerInfo.isCatchLengthOn) {
					catchDetailsLengthCheckBoxImageView
							.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
				} else {
					catchDetailsLengthCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
				}

			}
		};
		catchDetailsLengthCheckBoxImageView.setOnClickListener(catchDetailsLengthCheckBoxImageViewOnCLickListener);
		catchDetailsLengthLinearLayout.setOnClickListener(catchDetailsLengthCheckBoxImageViewOnCLickListener);
		catchDetailsLengthTextView.setOnClickListener(catchDetailsLengthCheckBoxImageViewOnCLickListener);

		if (mapLayerInfo.isCatchLengthOn) {
			catchDetailsLengthCheckBoxImageView
					.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
		} else {
			catchDetailsLengthCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
		}

		// length
		if (mapLayerInfo.catchLength > -1) {
			String lengthString = "";
			if (AppInstanceData.isMetric) {
				lengthString = String.format(Locale.ENGLISH, "%.2f", mapLayerInfo.catchLength) + "\nmeters";
			} else {
				// convert to fts
				float fts = NewCommonFunctions.convertMetersToFeet(mapLayerInfo.catchLength);
				// Same rollover as for weight, with 12 inches per foot: 5.5 ft gives 5 and
				// round(6.0) = 6, shown as "5 fts\n6 in"; 5.97 ft gives round(11.64) = 12, shown
				// as "6 fts\n0 in".
				int ftsInt = (int) fts;
				float remainFts = fts - ftsInt;
				int inch = Math.round(12 * remainFts);
				if (inch < 0) {
					inch = 0;
				}
				if (inch == 12) {
					ftsInt++;
					inch = 0;
				}
				lengthString = ftsInt + " fts\n" + inch + " in";
			}
			catchDetailsLengthValueTextView.setText(lengthString);// set the text
			catchDetailsLengthValueTextView.setVisibility(View.VISIBLE);// make the textview visible
			catchDetailsLengthImageView.setVisibility(View.INVISIBLE);// hide the imageview
		} else {
			catchDetailsLengthValueTextView.setVisibility(View.INVISIBLE);// hide the textview
			catchDetailsLengthImageView.setVisibility(View.VISIBLE);// set imageview visible
		}

		// third row

		View.OnClickListener catchDetailsMonthCheckBoxImageViewOnCLickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set, and the checked drawable drawn, only in onActivityResult when
				// the picker returns RESULT_OK.
				if (!mapLayerInfo.isCatchMonthOn) {
					// start monthlayout intent
					Intent i = CommonFunctions.getIntentWithNoTransitionAnimation(MapFilterActivity.this, CatchesMonthV2Activity.class);
					// Each range bound is sent only when set; a missing bound is logged and left
					// out, so the picker receives no extra for it.
					if(mapLayerInfo.startTime != null){
						i.putExtra("NEW_START_TIME_IN_MILLISECONDS", mapLayerInfo.startTime.getTime());
					}else{
						Log.e(TAG, "startTime is null");
					}
					if(mapLayerInfo.endTime != null){
						i.putExtra("NEW_END_TIME_IN_MILLISECONDS", mapLayerInfo.endTime.getTime());
					}else{
						Log.e(TAG, "endTime is null");
					}
					if(mapLayerInfo.startDate != null){
						i.putExtra("NEW_START_DATE_IN_MILLISECONDS", mapLayerInfo.startDate.getTime());
					}else{
						Log.e(TAG, "startDate is null");
					}
					if(mapLayerInfo.endDate != null){
						i.putExtra("NEW_END_DATE_IN_MILLISECONDS", mapLayerInfo.endDate.getTime());
					}else{
						Log.e(TAG, "endDate is null");
					}
					startActivityForResult(i, RESULT_CODE_MONTH);

				} else {
					// Turning the month filter off keeps the range dates on mapLayerInfo; only the
					// flag and drawable change.
					mapLayerInfo.isCatchMonthOn = false;
					catchDetailsMonthCheckBoxImageView
							.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
				}
			}
		};
		catchDetailsMonthCheckBoxImageView.setOnClickListener(catchDetailsMonthCheckBoxImageViewOnCLickListener);
		catchDetailsMonthLinearLayout.setOnClickListener(catchDetailsMonthCheckBoxImageViewOnCLickListener);
		catchDetailsMonthTextView.setOnClickListener(catchDetailsMonthCheckBoxImageViewOnCLickListener);


		if (mapLayerInfo.isCatchMonthOn) {
			catchDetailsMonthCheckBoxImageView
					.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
		} else {
			catchDetailsMonthCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
		}

		// when catchFragmentLinearLayout is clicked
		catchFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the fragment container closes the weight/length entry without changing
				// the stored value.
				dismissCatchDetailsDoubleNumericFragment();
			}
		});


		// row - next row5
		ImageView imageView1 = (ImageView) findViewById(R.id.mapLayerStar1ImageView);
		ImageView imageView2 = (ImageView) findViewById(R.id.mapLayerStar2ImageView);
		ImageView imageView3 = (ImageView) findViewById(R.id.mapLayerStar3ImageView);
		ImageView imageView4 = (ImageView) findViewById(R.id.mapLayerStar4ImageView);
		ImageView imageView5 = (ImageView) findViewById(R.id.mapLayerStar5ImageView);
		// List order sets the rating scale: the star at index i stands for rating i + 1.
		List<ImageView> listOfImageViews = new ArrayList<ImageView>();
		listOfImageViews.add(imageView1);
		listOfImageViews.add(imageView2);
		listOfImageViews.add(imageView3);
		listOfImageViews.add(imageView4);
		listOfImageViews.add(imageView5);
		// rating listener
		starRatingHandler = new SetOnClickCustomDrawableRating(listOfImageViews);
		// setRating expects a value from 0 to 5 here; a larger value would index past the five
		// stars.
		starRatingHandler.setRating(mapLayerInfo.minimumRating);


		// cancel button
		cancelButtonRelativeLayout.setClickable(true);
		// Cancel finishes with RESULT_CANCELED and writes nothing here, although a month range
		// picked earlier has already been saved in onActivityResult.
		cancelButtonRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(cancelImageView) {
			@Override
			public boolean onSuccessfulClick() {
				Intent intent = getIntent();
				setResult(RESULT_CANCELED, intent);
				finish();
				return true;// do not pass on touch event
			}
		});
		// save button
		saveButtonLinearLayout.setOnTouchListener(new TintImageViewOnTouchListener(saveImageView) {
			@Override
			public boolean onSuccessfulClick() {
				setAllBooleanValueToMapLayerInfo();// set all booleanHandlers to mapLayerInfo
				// Validation reads the fields written on the line above, so that copy must come
				// first; on failure an alert is shown, false passes the touch on, and the screen
				// stays open.
				if (!checkMapLayerInfoForErrorOnSaveAndDisplayError()) {// check for error
					Log.e(TAG, "ERROR in checkMapLayerInfoForErrorOnSaveAndDisplayError");// display error
					return false;
				}
				updateDataBase();// update databases
				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				finish();
				return true;// do not pass on touch event
			}
		});
		// choosefollowedFishhunters onclicklistener
		chooseFollowedFishhuntersImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				didPressChooseFollowedFishHunter();
				return false;// pass on touch event
			}
		});

		// The month icon always opens the picker, even when the month filter is already on, so the
		// range can be changed; the checkbox instead turns an active month filter off.
		catchDetailsMonthImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				// start monthlayout intent
				Intent i = CommonFunctions.getIntentWithNoTransitionAnimation(MapFilterActivity.this, CatchesMonthV2Activity.class);

				if(mapLayerInfo.startTime != null){
					i.putExtra("NEW_START_TIME_IN_MILLISECONDS", mapLayerInfo.startTime.getTime());
				}else{
					Log.e(TAG, "startTime is null");
				}
				if(mapLayerInfo.endTime != null){
					i.putExtra("NEW_END_TIME_IN_MILLISECONDS", mapLayerInfo.endTime.getTime());
				}else{
					Log.e(TAG, "endTime is null");
				}
				if(mapLayerInfo.startDate != null){
					i.putExtra("NEW_START_DATE_IN_MILLISECONDS", mapLayerInfo.startDate.getTime());
				}else{
					Log.e(TAG, "startDate is null");
				}
				if(mapLayerInfo.endDate != null){
					i.putExtra("NEW_END_DATE_IN_MILLISECONDS", mapLayerInfo.endDate.getTime());
				}else{
					Log.e(TAG, "endDate is null");
				}
				startActivityForResult(i, RESULT_CODE_MONTH);
				return true;// consume the touch event
			}
		});

		// Touching the weight area tints the weight icon and opens the weight entry fragment;
		// returning true consumes the event.
		catchDetailWeightRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(catchDetailsWeightImageView) {
			@Override
			public boolean onSuccessfulClick() {
				didPressCatchDetailsWeightButton();
				return true;
			}
		});

		// Same as the weight area, but it opens the length entry.
		catchDetailsLengthRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(catchDetailsLengthImageView) {
			@Override
			public boolean onSuccessfulClick() {
				didPressCatchDetailsLengthButton();
				return true;
			}

		});

	}

	/**
	 * did press bait icon
	 */
	private void didPressBaitIcon(){
		// Opens the shared species/bait picker in multi-choice bait mode, passing the current bait
		// ids as a preselection only when there are any; the result arrives under
		// RESULT_CODE_BAIT_DETAIL.
		Intent i = CommonFunctions.getIntentWithNoTransitionAnimation(this, SpeciesBaitActivity.class);
		i.putExtra(SpeciesBaitActivity.INTENT_KEY_MODE, SpeciesBaitActivity.INTENT_VALUE_MODE_MAP_FILTER_MULTI_CHOICE);
		i.putExtra(SpeciesBaitActivity.INTENT_KEY_CALLER, SpeciesBaitActivity.INTENT_VALUE_CALLER_BAIT);
		if (mapLayerInfo.baitIdXArray != null && mapLayerInfo.baitIdXArray.size() > 0) {
			i.putExtra("BAIT_LIST", mapLayerInfo.baitIdXArray);
		}
		startActivityForResult(i, RESULT_CODE_BAIT_DETAIL);// start the activity for result
	}


	/**
	 * did press bait checkbox
	 */
	private void didPressBaitCheckBox(){
		// When bait filtering is on, a tap clears the selection and hides the count right away;
		// when it is off, the tap opens the picker, and the box becomes checked only if the picker
		// returns a non-empty list.
		if (mapLayerInfo.isCatchBaitsOn) {
			catchDetailsBaitCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
			// A new empty list replaces the selection, so the next picker opens with no
			// preselection.
			mapLayerInfo.baitIdXArray = new ArrayList<String>();
			catchDetailsBaitCountLinearLayout.setVisibility(View.INVISIBLE);
			mapLayerInfo.isCatchBaitsOn = false;
			return;
		}
		didPressBaitIcon();
	}


	/**
	 * did press Species icon
	 */
	private void didPressSpeciesIcon(){
		// Species version of didPressBaitIcon; the preselection goes under SPECIES_LIST, and the
		// result arrives under RESULT_CODE_SPECIES_DETAIL.
		Intent i = CommonFunctions.getIntentWithNoTransitionAnimation(this, SpeciesBaitActivity.class);
		i.putExtra(SpeciesBaitActivity.INTENT_KEY_MODE, SpeciesBaitActivity.INTENT_VALUE_MODE_MAP_FILTER_MULTI_CHOICE);
		i.putExtra(SpeciesBaitActivity.INTENT_KEY_CALLER, SpeciesBaitActivity.INTENT_VALUE_CALLER_SPECIES);
		if (mapLayerInfo.speciesIdXArray != null && mapLayerInfo.speciesIdXArray.size() > 0) {
			i.putExtra("SPECIES_LIST", mapLayerInfo.speciesIdXArray);
		}
		startActivityForResult(i, RESULT_CODE_SPECIES_DETAIL);
	}

	/**
	 * did Press SpeciesCheckBox
	 */
	private void didPressSpeciesCheckBox(){
		// When species filtering is on, a tap clears the species list and hides the count;
		// otherwise it opens the species picker.
		if (mapLayerInfo.isCatchSpeciesOn) {
			catchDetailsSpeciesCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
			mapLayerInfo.speciesIdXArray = new ArrayList<String>();
			catchDetailsSpeciesCountLinearLayout.setVisibility(View.INVISIBLE);
			mapLayerInfo.isCatchSpeciesOn = false;
			return;
		}
		didPressSpeciesIcon();
	}

	private boolean checkMapLayerInfoForErrorOnSaveAndDisplayError() {
		// Two rules are checked in order, each showing its own alert and returning false: at least
		// one of catches or pins must be included, and at least one pin type must be chosen. The
		// second rule applies even when only catches are included. Any previous alert is removed
		// first, so only one is tracked.
		boolean isCatchesCountCorrect = mapLayerInfo.shouldIncludeCatchFilters || mapLayerInfo.shouldIncludePinFilters;
		if (!isCatchesCountCorrect) {
			dismissFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapFilterMainRelativeLayout,
					60, getString(R.string.sorry), getString(R.string.please_select_either_catch_or_pin_options), this,
					TAG);
			return false;
		}
		isCatchesCountCorrect = mapLayerInfo.includeBaitShop || mapLayerInfo.includeFishingSpot || mapLayerInfo.includeFood
				|| mapLayerInfo.includeHazard || mapLayerInfo.includeMarina || mapLayerInfo.includeOther;
		if (!isCatchesCountCorrect) {
			dismissFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapFilterMainRelativeLayout,
                    60, getString(R.string.sorry), getString(R.string.you_must_choose_at_least_one_pin_type),
                    this, TAG);
			return false;
		}
		return true;
	}

	private void setAllBooleanValueToMapLayerInfo() {
		// Copies every handler's state into mapLayerInfo. Species, bait, weight, length and month
		// are not handled here because their listeners already write to mapLayerInfo directly.
		mapLayerInfo.shouldIncludePinFilters = includePinsCheckHandler.isChecked();
		mapLayerInfo.pinsWithImagesOnly = includePinsWithImagesOnlyLHandler.isChecked();
		mapLayerInfo.includeUnratedPins = includeUnratedPinsCheckHandler.isChecked();
		mapLayerInfo.shouldIncludeCatchFilters = includeCatchesFilterCheckHandler.isChecked();
		mapLayerInfo.catchesWithImagesOnly = includeCatchesWithImagesOnlyheckHandler.isChecked();
        // If none of the three people boxes is checked, peopleType keeps its loaded value.
        if(allPeopleCheckHandler.isChecked()){
            mapLayerInfo.peopleType = 1;
        }else if(myOwnPinsAndCatchesCheckHandler.isChecked()){
            mapLayerInfo.peopleType = 2;
        }else if(followedFishhuntersCheckHandler.isChecked()) {
            mapLayerInfo.peopleType = 3;
        }
		mapLayerInfo.isSatelliteView = satelliteViewCheckHandler.isChecked();
		mapLayerInfo.includeFishingSpot = pinTypesFishingSpotCheckHandler.isChecked();
		mapLayerInfo.includeHazard = pinTypesHazzardCheckHandler.isChecked();
		mapLayerInfo.includeBaitShop = pinTypesBaitShopCheckHandler.isChecked();
		mapLayerInfo.includeMarina = pinTypesMarinaCheckHandler.isChecked();
		mapLayerInfo.includeFood = pinTypesFoodCheckHandler.isChecked();
		mapLayerInfo.includeOther = pinTypesOtherCheckHandler.isChecked();
		mapLayerInfo.minimumRating = starRatingHandler.getRating();
	}

	private void updateDataBase(){
		// Writes the whole working mapLayerInfo, including the fields that listeners edited
		// directly.
		NewCommonFunctions.saveMapLayerSettingsToDatabase(mapLayerInfo, this);
	}

	private void getDataFromDatabase(){
		// Loads a new MapLayerInfo and rebuilds the settings-based screen from it; any unsaved
		// edits on the previous object are dropped.
		mapLayerInfo = NewCommonFunctions.getMapLayerFilterSettings(this);
		updateScreenFromMapLayerInfoAndBindOnClickListenerToContainerAndView();
	}

	/**
	 * did press ChooseFollowed FishHunter
	 */
	private void didPressChooseFollowedFishHunter(){
		// Opens the following list in checkbox mode for the user held in
		// AppInstanceData.myUserInfo, passing the ids already excluded; the returned exclusion
		// list replaces the current one in onActivityResult.
		Intent i = CommonFunctions.getIntentWithNoTransitionAnimation(this, FollowActivity.class);
		i.putExtra("MODE", FollowActivity.MY_FOLLOWING_CHECKBOX_MODE);
		i.putExtra("OTHER_USER_IDX", AppInstanceData.myUserInfo.getUseridx());
		i.putStringArrayListExtra("DISINCLUDED_FOLLOWING_LIST", mapLayerInfo.discludedFollowing);
		startActivityForResult(i, RESULT_CODE_CHOOSE_FOLLOWER);// start the activity for result
	}

	/**
	 * did Press CatchDetailsWeightButton
	 */
	private void didPressCatchDetailsWeightButton() {
		// Dismissing first leaves catchDetailsDoubleNumericFragment null, so each press creates a
		// new entry fragment that starts from the current weight. A weight of -1 becomes 0 in
		// mapLayerInfo itself, so after this the weight no longer reads as unset, even if the
		// entry is closed without setting a value.
		dismissCatchDetailsDoubleNumericFragment();
		catchFragmentLinearLayout.setVisibility(View.VISIBLE);
		if (catchDetailsDoubleNumericFragment == null) {
			catchDetailsDoubleNumericFragment = new DoubleNumericEntryFragment();
				Bundle b = new Bundle();
				b.putBoolean("IS_WEIGHT", true);
				if (mapLayerInfo.catchWeight == -1) {
					mapLayerInfo.catchWeight = 0;// if weight is -1, then no starting value, so set starting value to 0
				}
			b.putFloat("START_VALUE", mapLayerInfo.catchWeight);
				catchDetailsDoubleNumericFragment.setArguments(b);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.catchFragmentLinearLayout, catchDetailsDoubleNumericFragment);
			transaction.commit();
		}
	}

	/**
	 * did press weight check box
	 */
	private void didPressWeightCheckBox(){
		// Flips isCatchWeightOn and draws the matching checkbox; the weight value is left as it
		// is.
		if (mapLayerInfo.isCatchWeightOn) {
			catchDetailsWeightCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
		} else {
			catchDetailsWeightCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
		}
		mapLayerInfo.isCatchWeightOn = !mapLayerInfo.isCatchWeightOn;
	}

	/**
	 * didPress CatchDetailsLengthButton
	 */
	private void didPressCatchDetailsLengthButton() {
		// Works like the weight button, but any negative length counts as unset and starts from 0,
		// and the fragment is created with IS_WEIGHT false.
		dismissCatchDetailsDoubleNumericFragment();
		catchFragmentLinearLayout.setVisibility(View.VISIBLE);
		if (catchDetailsDoubleNumericFragment == null) {
			catchDetailsDoubleNumericFragment = new DoubleNumericEntryFragment();
			Bundle b = new Bundle();
			b.putBoolean("IS_WEIGHT", false);
			if (mapLayerInfo.catchLength < 0) {
				mapLayerInfo.catchLength = 0;// if length is <0, then no starting value, so set starting value to 0
			}
			b.putFloat("START_VALUE", mapLayerInfo.catchLength);
			catchDetailsDoubleNumericFragment.setArguments(b);
			// start the fragment
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.catchFragmentLinearLayout, catchDetailsDoubleNumericFragment);
			transaction.commit();
		}
	}

	private void dismissCatchDetailsDoubleNumericFragment(){
		// Hides the container with GONE so it takes no layout space, removes the fragment if one
		// is open, and clears the field so the next press creates a fresh one.
		catchFragmentLinearLayout.setVisibility(View.GONE);
		if (catchDetailsDoubleNumericFragment != null) {
			catchDetailsDoubleNumericFragment.removeFragment();
			catchDetailsDoubleNumericFragment = null;
		}
	}

	/**
	 * Set by onActivityResult and consumed by the next onResume, so that resume skips reloading
	 * from the database.
	 */
	private boolean isActivtiyResumingFromOnActivityResult = false;
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Set before the result code is checked, so even a cancelled picker skips the reload and
		// keeps unsaved edits.
		isActivtiyResumingFromOnActivityResult = true;
		// Only RESULT_OK results change anything; a cancelled picker leaves mapLayerInfo as it
		// was.
		if (resultCode == RESULT_OK) {
			if (RESULT_CODE_MONTH == requestCode) {
				// -1 marks a missing extra; each of the four bounds is updated only when present,
				// so a partly filled result keeps the old values for the rest.
				long startTimeLong = data.getLongExtra("NEW_START_TIME_IN_MILLISECONDS", -1);
				if(startTimeLong == -1){
					Log.e(TAG, "start time could not be found");
				}else{
					mapLayerInfo.startTime = new Date(startTimeLong);
				}
				long endTimeLong = data.getLongExtra("NEW_END_TIME_IN_MILLISECONDS", -1);
				if(endTimeLong == -1){
					Log.e(TAG, "end time could not be found");
				}else{
					mapLayerInfo.endTime = new Date(endTimeLong);
				}
				long startDateLong = data.getLongExtra("NEW_START_DATE_IN_MILLISECONDS", -1);
				if(startDateLong == -1){
					Log.e(TAG, "start date could not be found");
				}else{
					mapLayerInfo.startDate = new Date(startDateLong);
				}
				long endDateLong = data.getLongExtra("NEW_END_DATE_IN_MILLISECONDS", -1);
				if(endDateLong == -1){
					Log.e(TAG, "end date could not be found");
				}else{
					mapLayerInfo.endDate = new Date(endDateLong);
				}
				// The month filter is turned on even if some bounds were missing from the result.
				mapLayerInfo.isCatchMonthOn = true;
				// Only the chosen range is written to the database at once, so it persists even if
				// this screen is then cancelled.
				MapLayerInfo storedInfo = NewCommonFunctions.getMapLayerFilterSettings(this);
				storedInfo.startTime = mapLayerInfo.startTime;
				storedInfo.endTime = mapLayerInfo.endTime;
				storedInfo.startDate = mapLayerInfo.startDate;
				storedInfo.endDate = mapLayerInfo.endDate;
				storedInfo.isCatchMonthOn = true;
				NewCommonFunctions.saveMapLayerSettingsToDatabase(storedInfo, this);
				// The checked drawable is set only here, on a successful pick.
				catchDetailsMonthCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);

			} else if (RESULT_CODE_CHOOSE_FOLLOWER == requestCode) {

				ArrayList<String> newList;
				// A result without the extra clears all exclusions by storing an empty list.
				if (data.hasExtra("DISINCLUDED_FOLLOWING_LIST")) {
					newList = data.getStringArrayListExtra("DISINCLUDED_FOLLOWING_LIST");
				} else {
					newList = new ArrayList<String>();
				}
				mapLayerInfo.discludedFollowing = newList;

			} else if (RESULT_CODE_BAIT_DETAIL == requestCode) {
				// A null or empty list leaves the previous bait selection and flag untouched; only
				// a non-empty list turns bait filtering on and shows its count.
				ArrayList<String> baitIDXArray = data.getStringArrayListExtra("BAIT_LIST");
				if (baitIDXArray != null && !baitIDXArray.isEmpty()) {
					mapLayerInfo.isCatchBaitsOn = true;
					catchDetailsBaitCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);

					catchDetailsBaitCountLinearLayout.setVisibility(View.VISIBLE);
					catchDetailsBaitCountTextView.setText(String.valueOf(baitIDXArray.size()));
					mapLayerInfo.baitIdXArray = baitIDXArray;
				} else {
					Log.e(TAG, "the returned list is not valid");
				}
				Log.v(TAG, "the returned list ");
			} else if (RESULT_CODE_SPECIES_DETAIL == requestCode) {
				ArrayList<String> speciesIDXArray = data.getStringArrayListExtra("SPECIES_LIST");
				// An empty or missing list leaves the previous species selection and check state
				// untouched.
				if (speciesIDXArray != null && speciesIDXArray.size() > 0) {
					mapLayerInfo.speciesIdXArray = speciesIDXArray;
					mapLayerInfo.isCatchSpeciesOn = true;

					(catchDetailsSpeciesCheckBoxImageView).post(new Runnable() {
						@Override
						public void run() {
							catchDetailsSpeciesCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
						}
					});

					catchDetailsSpeciesCountLinearLayout.setVisibility(View.VISIBLE);
					catchDetailsSpeciesCountTextView.setText(String.valueOf(speciesIDXArray.size()));
				} else {
					Log.e(TAG, "the returned list is not valid");
				}
				Log.v(TAG, "the returned list ");
			}
		}
	}

	/**
	 * Check for Valid Connection
	 */
	private boolean checkForValidConnection(boolean displayAlertIfNoConnectionAvailable) {
		// Returns false when there is no connectivity and shows the no-connection alert only when
		// asked; returns true otherwise.
		if (!IOUtils.checkConnectivity(this)) {
			if(displayAlertIfNoConnectionAvailable)
				displayNoConnectionAlert();
			return false;
		}
		return true;
	}

	private void displayNoConnectionAlert() {
		// Removes the alert and the not-logged-in dialogs first, so the new alert is the only one
		// tracked in alertFloatingFragment.
		dismissAlertFloatingFragment();
		dismissNotLoggedInFloatingFragment();
		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.mapFilterMainRelativeLayout,
                50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection),
                this, TAG);
	}

	private void dismissAlertFloatingFragment() {
		// Each dismiss method does nothing when its dialog isn't shown, and nulls the field after
		// removal so a later call does not remove twice.
		if (alertFloatingFragment != null) {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}

	private void dismissLoginFloatingFragment() {
		if (loginFloatingFragment != null) {
			loginFloatingFragment.removeFragment();
			loginFloatingFragment = null;
		}
	}

	private void dismissNotLoggedInFloatingFragment() {
		if (notLoggedInAlertFloatingFragment != null) {
			notLoggedInAlertFloatingFragment.removeFragment();
			notLoggedInAlertFloatingFragment = null;
		}
	}

	/**
	 * Removes all three kinds of tracked floating fragment.
	 */
	private void dismissAllFragments() {
		dismissAlertFloatingFragment();
		dismissNotLoggedInFloatingFragment();
		dismissLoginFloatingFragment();
	}

	@Override
	public void performBroadcastAction(Context context, Intent intent, String action) {
		// An invalid or undefined session clears every floating dialog and replaces them with the
		// session warning.
		if (action.equals("Invalid SessionID")
				|| action.equals("Undefined SessionID")) {
			dismissAllFragments();
			alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this,
                    R.id.mapFilterMainRelativeLayout, TAG);

		} else if (action.equals("ERROR_WITH_STRING")
				|| action.equals("ERROR_NO_STRING")) {
			// errors are ignored on this screen
		} else if (action.equals("LOGIN_FLOATING_FRAGMENT")) {
			// broadcast for LoginFragmentDismiss

			if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_LOGIN_FLOATING_FRAGMENT")) {
				// The CALLING_ENTITY tag matches the one given to DialogUtils.LoginFragment below;
				// success and dismissal both just remove the login dialog. The extras are read
				// without null checks, so the sender must provide CALLING_ENTITY and RESULT.
				String resultString = intent.getStringExtra("RESULT");
				if (resultString.equals("SUCCESS")) {
					dismissLoginFloatingFragment();

				} else if (resultString.equals("DISMISS_LOGIN_FLOATING_FRAGMENT")) {
					dismissLoginFloatingFragment();
				}
			}
		} else if (action.equals("ALERT_FRAGMENT_RESULT")) {

			// broadcast alert
			if (intent.getStringExtra("CALLING_ENTITY").equals("DISPLAY_LOGIN_FRAGMENT")) {
				// Answer to the not-logged-in prompt: YES opens the login dialog only when a
				// connection exists, and otherwise shows the no-connection alert; NO closes the
				// prompt.
				String resultString = intent.getStringExtra("RESULT");
				if (resultString.equals("YES")) {
					// check for valid connection
					if (checkForValidConnection(true)) {
						dismissNotLoggedInFloatingFragment();
						loginFloatingFragment = DialogUtils.LoginFragment(R.id.mapFilterMainRelativeLayout,
                                50, this, TAG + "_LOGIN_FLOATING_FRAGMENT");
					}
				} else if (resultString.equals("NO")) {
					dismissNotLoggedInFloatingFragment();
				} else if (resultString.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
					// A dismissal removes the general alert if one is shown, else the
					// not-logged-in prompt, so one dialog goes per broadcast.
					if (alertFloatingFragment != null) {
						dismissAlertFloatingFragment();
					} else if (notLoggedInAlertFloatingFragment != null) {
						dismissNotLoggedInFloatingFragment();
					}
				}
			} else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
				// Alerts created with TAG as caller, such as the validation and notification
				// alerts, close on OK or on dismissal.
				String resultString = intent.getStringExtra("RESULT");
				if (resultString.equals("OK")) {
					dismissAlertFloatingFragment();
				} else if (resultString.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
					dismissAlertFloatingFragment();
				}
			}
			// broadcast alert action ends
		} else if(action.equals("DOUBLE_NUMERIC_ENTRY_FRAGMENT")){
			// broadcast from the weight/length entry fragment

			if(intent.hasExtra("DID_PRESS_REMOVE")){
				// Remove closes the entry without changing the stored weight or length.
				dismissCatchDetailsDoubleNumericFragment();
			} else if(intent.hasExtra("DID_PRESS_SET")){

				// A set broadcast carries either NEW_WEIGHT or NEW_LENGTH; if both were present,
				// only the weight would be applied. Setting a value also turns its filter on.
				if(intent.hasExtra("NEW_WEIGHT")){
					mapLayerInfo.catchWeight = intent.getFloatExtra("NEW_WEIGHT", 0.0f);
					mapLayerInfo.isCatchWeightOn = true;
					catchDetailsWeightCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
					String weightString ="";
					if (AppInstanceData.isMetric) {
						// weight in kilograms
						weightString = String.format(Locale.ENGLISH, "%.2f", mapLayerInfo.catchWeight) + "\nKgs";
					}else{
						float lbs = NewCommonFunctions.convertKilogramsToPounds(mapLayerInfo.catchWeight);


						// Locale.ENGLISH keeps '.' as the decimal separator, so the split yields
						// whole pounds and three decimals; e.g. 2.2046 lbs formats as "2.205",
						// giving "2" and getClosestOunce("0.205").
						String[] lbsStringArray = String.format(Locale.ENGLISH, "%.3f", lbs).split("\\.");
                        weightString = lbsStringArray[0] + "lbs\n" + NewCommonFunctions.getClosestOunce("0."+lbsStringArray[1]) + "oz";
					}
					catchDetailsWeightValueTextView.setVisibility(View.VISIBLE);
					catchDetailsWeightValueTextView.setText(weightString);
					catchDetailsWeightImageView.setVisibility(View.INVISIBLE);
				}else if(intent.hasExtra("NEW_LENGTH")){
					mapLayerInfo.catchLength = intent.getFloatExtra("NEW_LENGTH", 0.0f);
					mapLayerInfo.isCatchLengthOn = true;
					catchDetailsLengthCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
					String lengthString ="";
					if (AppInstanceData.isMetric) {
						// length in meters
						lengthString = String.format(Locale.ENGLISH, "%.2f", mapLayerInfo.catchLength) + "\nmeters";
					}else{
						float fts = NewCommonFunctions.convertMetersToFeet(mapLayerInfo.catchLength);
						// Same split as for weight, in feet: 5.5 ft formats as "5.500", giving "5"
						// and getClosestInch("0.500").
						String[] ftsStringArray = String.format(Locale.ENGLISH, "%.3f", fts).split("\\.");
                        lengthString = ftsStringArray[0] + " fts\n" + NewCommonFunctions.getClosestInch("0."+ftsStringArray[1]) + " in";
					}
					catchDetailsLengthValueTextView.setText(lengthString);
					catchDetailsLengthValueTextView.setVisibility(View.VISIBLE);
					catchDetailsLengthImageView.setVisibility(View.INVISIBLE);
				}
			}
		} else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
			// display the alertdialog
			dismissFragment();
			// The notification text comes from the "message" extra; the previous alert is removed
			// first.
			alertFloatingFragment = DialogUtils.okFloatingFragment(
					R.id.mapFilterMainRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras()
							.getString("message"), this, TAG);
		}
	}

	private void dismissFragment() {
		// Removes the current general alert, if any, before another is stored, so the field tracks
		// only one.
		if (alertFloatingFragment != null) {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}

	/**
	 * Click handler holding one boolean choice in one of two forms: type 0 draws a checkbox image
	 * inside a clickable container, and type 1 swaps an icon between active and inactive drawables
	 * and recolours its label. The state lives in mIsChecked, and the drawing is posted to the
	 * view's queue.
	 */
	private class SetOnClickCustomDrawableCheckBox implements View.OnClickListener {

		private ImageView mCheckBoxImageView;
		private int mCheckOnCustomDrawable;
		private int mCheckOffCustomDrawable;
		private ViewGroup mCheckBoxContainer;

		private ImageView mIconImageView;
		private TextView mDetailTextView;

		/**
		 * 0 for the checkbox form, 1 for the icon form; onClick picks the redraw by this value.
		 */
		private int type;

		/**
		 * The value read by isChecked; the drawables follow it.
		 */
		private boolean mIsChecked;

		/**
		 * Boxes to uncheck when this one becomes checked; null until the first
		 * addUnCheckOtherBoxOnCheck.
		 */
		private List<SetOnClickCustomDrawableCheckBox> otherCheckHandlerList;

		private View viewNeedToBeInvisibleOnCheck;

		private boolean isSpeciesBox;
		private boolean isBaitCheckBox;

		/**
		 * Icon form: both the icon and the label take the click, and the starting look is applied
		 * from isChecked.
		 */
		public SetOnClickCustomDrawableCheckBox(ImageView iconImageView, TextView detailTextView, int checkOnCustomDrawable, int checkOffCustomDrawable, boolean isChecked) {
			mIconImageView = iconImageView;
			mDetailTextView = detailTextView;
			mCheckOnCustomDrawable = checkOnCustomDrawable;
			mCheckOffCustomDrawable = checkOffCustomDrawable;
			mIconImageView.setOnClickListener(this);
			mDetailTextView.setOnClickListener(this);
			mIsChecked = isChecked;
			greyImageViewAndTextView(mIsChecked, mIconImageView, mDetailTextView);
			type = 1;
		}

		/**
		 * Checkbox form: only the container takes clicks; the checkbox image is made non-clickable
		 * so that taps on it fall through to the container.
		 */
		public SetOnClickCustomDrawableCheckBox(ViewGroup container, ImageView checkBoxImageView, boolean isChecked) {
			mCheckBoxImageView = checkBoxImageView;
			mCheckBoxContainer = container;
			mCheckBoxImageView.setClickable(false);
			mCheckBoxContainer.setClickable(true);
			mCheckBoxContainer.setOnClickListener(this);
			mIsChecked = isChecked;
			toggleCheck(mIsChecked);
			type = 0;
		}


		/**
		 * Same binding as above without an initial state: mIsChecked stays false and the image
		 * keeps whatever the layout set.
		 */
		public SetOnClickCustomDrawableCheckBox(ViewGroup container, ImageView checkBoxImageView) {
			mCheckBoxImageView = checkBoxImageView;
			mCheckBoxContainer = container;
			mCheckBoxImageView.setClickable(false);
			mCheckBoxContainer.setClickable(true);
			mCheckBoxContainer.setOnClickListener(this);
			type = 0;
		}

		public void addUnCheckOtherBoxOnCheck(
				SetOnClickCustomDrawableCheckBox handler) {
			if (otherCheckHandlerList == null) {
				otherCheckHandlerList = new ArrayList<MapFilterActivity.SetOnClickCustomDrawableCheckBox>();
			}
			otherCheckHandlerList.add(handler);
		}

		public boolean isChecked() {
			return mIsChecked;
		}

		/**
		 * Only redraws; callers set mIsChecked themselves. The work is posted, so the group list
		 * is read when the runnable runs, after any wiring done in the same pass, and checking
		 * unchecks every box in that list.
		 */
		public void toggleCheck(final boolean isChecked) {
			mCheckBoxImageView.post(new Runnable() {
				@Override
				public void run() {
					if (isChecked) {
						mCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
						// uncheck other box on chekc
						if (otherCheckHandlerList != null) {
							for (SetOnClickCustomDrawableCheckBox onClickCustomDrawableCheckBox : otherCheckHandlerList) {
								onClickCustomDrawableCheckBox.unCheck();
							}
						}
					} else {
						mCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
						if(viewNeedToBeInvisibleOnCheck!=null){
							viewNeedToBeInvisibleOnCheck.setVisibility(View.INVISIBLE);
							if(isSpeciesBox){
								mapLayerInfo.speciesIdXArray.clear();
							}else if(isBaitCheckBox){
								mapLayerInfo.baitIdXArray.clear();
							}
						}
					}
				}
			});

		}

		/**
		 * Sets the flag and drawable directly instead of calling toggleCheck, so unchecking never
		 * triggers another round of unchecking.
		 */
		private void unCheck() {
			mCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
			mIsChecked = false;
		}

		/**
		 * true shows the active drawable with white text, false the inactive drawable with grey
		 * text; like toggleCheck, the change is posted to the view's queue.
		 */
		private void greyImageViewAndTextView(final boolean isGrey, final ImageView imageView, final TextView textView) {
			imageView.post(new Runnable() {
				@Override
				public void run() {
					if (isGrey) {
						imageView.setImageResource(mCheckOnCustomDrawable);
						textView.setTextColor(getResources().getColor(R.color.white));
					} else {
						imageView.setImageResource(mCheckOffCustomDrawable);
						textView.setTextColor(getResources().getColor(R.color.filter_text_gray));
					}
				}
			});
		}

		@Override
		public void onClick(View v) {
			// Flips the state and redraws in the form given by type; a checked box in an exclusive
			// group can be tapped off, which leaves none of the group checked.
			mIsChecked = !mIsChecked;
			if (type == 0) {
				toggleCheck(mIsChecked);
			} else {
				greyImageViewAndTextView(mIsChecked, mIconImageView, mDetailTextView);
			}
		}
	}

	// rating handler
	private class SetOnClickCustomDrawableRating {
		/**
		 * Star rating control: each star sets the rating to its position, and setRating fills the
		 * stars up to the rating and empties the rest. This field holds the current rating, read
		 * on save.
		 */
		private int mRating;
		private List<ImageView> mStarList;

		public SetOnClickCustomDrawableRating(List<ImageView> startImageList) {
			mStarList = startImageList;
			setRatingListener();
		}

		public int getRating() {
			return mRating;
		}

		public void setRating(int rating) {
			// e.g. rating 3 fills indices 0 to 2 and empties 3 and 4; rating 0 empties every star.
			int len = mStarList.size();
			mRating = rating;
			// yellow star
			for (int i = 0; i < mRating; i++) {
				mStarList.get(i).setImageResource(R.drawable.map_layer_star_filled_48x45);
			}
			// empty star
			for (int i = mRating; i < len; i++) {
				mStarList.get(i).setImageResource(R.drawable.map_layer_star_inactive_48x45);
			}
		}

		private void setRatingListener() {
			int len = mStarList.size();
			for (int i = 0; i < len; i++) {
				// Captured per star, so a tap on the third star sets rating 3; tapping it again
				// keeps 3 rather than clearing the rating.
				final int currentRating = i + 1;
				mStarList.get(i).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setRating(currentRating);
					}
				});
			}
		}
	}

}
