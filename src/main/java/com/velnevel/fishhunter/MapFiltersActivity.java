/*
 * Lets the user choose which catches, pins and people the map shows by editing one MapLayerInfo
 * settings object. onResume loads that object through NewCommonFunctions unless a child screen has
 * just returned. updateFilterItems then turns its two section flags into an ordered list of string
 * keys, and updateList hands that list to the inner MapFiltersAdapter, which draws one header or
 * checkbox row per key. Checkmark taps, header switches and row taps change mapLayerInfo in place,
 * or open a child screen whose result onActivityResult copies back; each change rebuilds the key
 * list and redraws. The settings are written back to the database in onBackPressed.
 */
package com.velnevel.fishhunter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.customViews.FishhunterSwitchButton;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.MapLayerInfo;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The single mutable settings object and a one-shot reload flag tie the list, the child screens
 * and the lifecycle callbacks together.
 */
public class MapFiltersActivity extends FragmentActivity {
    // Constants
    private final String TAG = getClass().getSimpleName();

    // Controls and widgets
    private ImageView backButtonImageView;
    private RelativeLayout backButtonRelativeLayout;
    private TextView titleTextView;
    private ListView mapFiltersActivityContentListView;

    // Adapters
    private MapFiltersAdapter mapFiltersAdapter;
    /**
     * Shared by every getView call, and each call overwrites it with the holder of the row being
     * bound, so it refers to that row only until the call returns.
     */
    private ListViewHolder holder;

    // Object variables
    private ArrayList<String> filterItems;
    /**
     * Working copy of the filter settings. onResume loads it, the click handlers and
     * onActivityResult change it in place, and updateDataBase saves it on back press. Most
     * handlers read it without a null check, so they rely on onResume having loaded it first.
     */
    private MapLayerInfo mapLayerInfo;

    // Control and state variables
    private boolean doNotAllowDatabaseUpdate;

    /**
     * Only inflates the layout and wires the views. The settings and the list first get data in
     * onResume, which follows onCreate, so no adapter exists yet at this point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapfilters);

        decodeExtras();
        createControlReferences();
    }

    private void decodeExtras() {

    }

    private void createControlReferences() {
        // Top bar controls
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(getResources().getString(R.string.select_pins_to_display));
        backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backButtonRelativeLayout);

        // Back button
        backButtonRelativeLayout.setVisibility(View.VISIBLE);
        backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
        // A tap on the back arrow goes through onBackPressed, so it saves the settings the same
        // way the system back key does.
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();
                return false;
            }
        });

        // List view
        mapFiltersActivityContentListView = (ListView) findViewById(R.id.mapFiltersActivityContentListView);
        // A tap on the row body, as opposed to its checkmark, passes the position into filterItems
        // to didClickFilterItem; only rows with an editor respond.
        mapFiltersActivityContentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                didClickFilterItem(position);
            }
        });
    }

    /**
     * Maps a filter key to its display label, upper-cased with the device's default locale. Any
     * key with no matching branch yields an empty string, so a key added to updateFilterItems also
     * needs a label here or its row shows no text.
     */
    private String getRowTitleForMapFilterItem(String filterItem) {
        if (filterItem.equals("MAP_FILTER_CATCHES_ENABLE")) {
            return getResources().getString(R.string.catches).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_CATCHES_WITH_IMAGES_ONLY")) {
            return getResources().getString(R.string.catches_with_images_only).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_CATCHES_SPECIES")) {
            return getResources().getString(R.string.species).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_CATCHES_BAIT")) {
            return getResources().getString(R.string.bait).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_CATCHES_WEIGHT")) {
            return getResources().getString(R.string.weight).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_CATCHES_LENGTH")) {
            return getResources().getString(R.string.length).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_CATCHES_MONTH")) {
            return getResources().getString(R.string.month).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_PINS_ENABLE")) {
            return getResources().getString(R.string.pins).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_PINS_WITH_IMAGES_ONLY")) {
            return getResources().getString(R.string.pins_with_images_only).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_PINS_FISHING_SPOT")) {
            return getResources().getString(R.string.fishing_spot).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_PINS_BAIT_SHOP")) {
            return getResources().getString(R.string.bait_shop).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_PINS_HAZZARD")) {
            return getResources().getString(R.string.hazzard).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_PINS_MARINA")) {
            return getResources().getString(R.string.marina).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_PINS_MARINA")) {
            return getResources().getString(R.string.pins).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_PINS_FOOD")) {
            return getResources().getString(R.string.food).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_PINS_OTHER")) {
            return getResources().getString(R.string.other).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_PEOPLE")) {
            return getResources().getString(R.string.people).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_PEOPLE_EVERYONE")) {
            return getResources().getString(R.string.all_people).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_PEOPLE_JUST_ME")) {
            return getResources().getString(R.string.my_own_pins_and_catches).toUpperCase(Locale.getDefault());
        }
        else if (filterItem.equals("MAP_FILTER_PEOPLE_USERS_I_AM_FOLLOWING")) {
            return getResources().getString(R.string.followed_fishhunters).toUpperCase(Locale.getDefault());
        }
        return "";
    }

    /**
     * Rebuilds the ordered key list from scratch on every call, so it must run again after any
     * change to the two section flags. Example: with catch filters on and pin filters off the list
     * holds 1 + 6 + 1 + 4 = 12 keys; both off gives 6, both on gives 19.
     */
    private void updateFilterItems() {
        filterItems = new ArrayList<String>();
        // Without loaded settings no keys are added and the list shows no rows.
        if (mapLayerInfo != null) {
            filterItems.add("MAP_FILTER_CATCHES_ENABLE");
            // The six catch sub-rows exist only while the catches header switch is on.
            if (mapLayerInfo.shouldIncludeCatchFilters) {
                filterItems.add("MAP_FILTER_CATCHES_WITH_IMAGES_ONLY");
                filterItems.add("MAP_FILTER_CATCHES_SPECIES");
                filterItems.add("MAP_FILTER_CATCHES_BAIT");
                filterItems.add("MAP_FILTER_CATCHES_WEIGHT");
                filterItems.add("MAP_FILTER_CATCHES_LENGTH");
                filterItems.add("MAP_FILTER_CATCHES_MONTH");
            }
            filterItems.add("MAP_FILTER_PINS_ENABLE");
            // The seven pin sub-rows are tied to the pins header switch in the same way.
            if (mapLayerInfo.shouldIncludePinFilters) {
                filterItems.add("MAP_FILTER_PINS_WITH_IMAGES_ONLY");
                filterItems.add("MAP_FILTER_PINS_FISHING_SPOT");
                filterItems.add("MAP_FILTER_PINS_BAIT_SHOP");
                filterItems.add("MAP_FILTER_PINS_HAZZARD");
                filterItems.add("MAP_FILTER_PINS_MARINA");
                filterItems.add("MAP_FILTER_PINS_FOOD");
                filterItems.add("MAP_FILTER_PINS_OTHER");
            }
            // The people section has no enable switch, so its header and its three choices are
            // added whenever settings are loaded.
            filterItems.add("MAP_FILTER_PEOPLE");
            filterItems.add("MAP_FILTER_PEOPLE_EVERYONE");
            filterItems.add("MAP_FILTER_PEOPLE_JUST_ME");
            filterItems.add("MAP_FILTER_PEOPLE_USERS_I_AM_FOLLOWING");
        }

    }

    private void didPressBackButton() {
        // Do the same thing as pressing the back. We want to cause the activity to be destroyed
        onBackPressed();
    }

    /**
     * Replaces the in-memory settings with the stored ones and discards any unsaved edits, which
     * is why onResume skips this after a child screen returns.
     */
    private void getDataFromDatabase() {
        mapLayerInfo = NewCommonFunctions.getMapLayerFilterSettings(this);
    }

    /**
     * Writes only when settings were loaded. It is called only from onBackPressed, which is the
     * one point where edits reach the database.
     */
    private void updateDataBase() {
        if (mapLayerInfo != null) {
            NewCommonFunctions.saveMapLayerSettingsToDatabase(mapLayerInfo, this);
        }
    }

    /**
     * The first call, from the first onResume, creates and attaches the adapter. Later calls reuse
     * that adapter with the new key list.
     */
    private void updateList() {
        if (mapFiltersAdapter == null) {
            mapFiltersAdapter = new MapFiltersAdapter(this, filterItems);
            mapFiltersActivityContentListView.setAdapter(mapFiltersAdapter);
            mapFiltersActivityContentListView.invalidate();
        }
        else {
            // updateFilterItems builds a new ArrayList every time, so the adapter must receive the
            // new reference; notifying alone would redraw the old list.
            mapFiltersAdapter.setNewFilterItems(filterItems);
            mapFiltersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called from the catches header switch. Flipping the flag adds or removes the six catch
     * sub-rows, so the key list and the adapter are rebuilt at once.
     */
    private void didClickCatchesEnableSwitch(boolean value) {
        mapLayerInfo.shouldIncludeCatchFilters = value;
        updateFilterItems();
        updateList();
    }

    /**
     * Called from the pins header switch. Flipping the flag adds or removes the seven pin
     * sub-rows.
     */
    private void didClickPinsEnableSwitch(boolean value) {
        mapLayerInfo.shouldIncludePinFilters = value;
        updateFilterItems();
        updateList();
    }

    /**
     * Opens SpeciesBaitActivity in multi-choice map filter mode for species and preloads the
     * current selection only when it is non-empty. The chosen ids return through onActivityResult
     * under REQUEST_CODE_SPECIES_LIST.
     */
    private void launchSpeciesScreen() {
        Intent speciesIntent = CommonFunctions.getIntentWithNoTransitionAnimation(this, SpeciesBaitActivity.class);
        speciesIntent.putExtra(SpeciesBaitActivity.INTENT_KEY_MODE, SpeciesBaitActivity.INTENT_VALUE_MODE_MAP_FILTER_MULTI_CHOICE);
        speciesIntent.putExtra(SpeciesBaitActivity.INTENT_KEY_CALLER, SpeciesBaitActivity.INTENT_VALUE_CALLER_SPECIES);
        if (mapLayerInfo.speciesIdXArray != null && mapLayerInfo.speciesIdXArray.size() > 0) {
            speciesIntent.putExtra("SPECIES_LIST", mapLayerInfo.speciesIdXArray);
        }
        startActivityForResult(speciesIntent, Constants.REQUEST_CODE_SPECIES_LIST);
    }

    /**
     * Same as the species launch, but in bait mode with baitIdXArray; the result returns under
     * REQUEST_CODE_BAIT_LIST.
     */
    private void launchBaitsScreen() {
        Intent baitIntent = CommonFunctions.getIntentWithNoTransitionAnimation(this, SpeciesBaitActivity.class);
        baitIntent.putExtra(SpeciesBaitActivity.INTENT_KEY_MODE, SpeciesBaitActivity.INTENT_VALUE_MODE_MAP_FILTER_MULTI_CHOICE);
        baitIntent.putExtra(SpeciesBaitActivity.INTENT_KEY_CALLER, SpeciesBaitActivity.INTENT_VALUE_CALLER_BAIT);
        if (mapLayerInfo.baitIdXArray != null  && mapLayerInfo.baitIdXArray.size() > 0) {
            baitIntent.putExtra("BAIT_LIST", mapLayerInfo.baitIdXArray);
        }
        startActivityForResult(baitIntent, Constants.REQUEST_CODE_BAIT_LIST);
    }

    /**
     * Checkmark rule for the species row. Going from on to off also clears the id list, so the
     * next enable must reopen the picker. Going from off to on is immediate when ids are already
     * stored. Otherwise the picker opens, and onActivityResult sets the flag only if a non-empty
     * list comes back.
     */
    private void didPressSpeciesCheckBox() {
        if (mapLayerInfo.isCatchSpeciesOn) {
            // We are disabling species list
            mapLayerInfo.isCatchSpeciesOn = false;
            mapLayerInfo.speciesIdXArray = new ArrayList<String>();
        }
        else {
            if (mapLayerInfo.speciesIdXArray != null && mapLayerInfo.speciesIdXArray.size() > 0) {
                // There are items in the list, just switch the bool
                mapLayerInfo.isCatchSpeciesOn = true;
            }
            else {
                launchSpeciesScreen();
            }
        }
    }

    /**
     * Applies the same three-way rule as the species checkmark to isCatchBaitsOn and baitIdXArray.
     */
    private void didPressBaitCheckBox() {
        if (mapLayerInfo.isCatchBaitsOn) {
            // We are turning off the bait filter
            mapLayerInfo.isCatchBaitsOn = false;
            mapLayerInfo.baitIdXArray = new ArrayList<String>();
        }
        else {
            if (mapLayerInfo.baitIdXArray != null && mapLayerInfo.baitIdXArray.size() > 0) {
                // There are items in the list -- just switch the bool
                mapLayerInfo.isCatchBaitsOn = true;
            }
            else {
                launchBaitsScreen();
            }
        }
    }

    /**
     * Unlike species and bait, turning the weight filter off keeps catchWeight. A later enable
     * with a weight above zero only flips the flag, while a weight of zero or less opens the entry
     * screen, and the flag is set from its result.
     */
    private void didPressWeightCheckBox() {
        if (mapLayerInfo.isCatchWeightOn) {
            // We are turning off the weight filter
            mapLayerInfo.isCatchWeightOn = false;
        }
        else {
            if (mapLayerInfo.catchWeight > 0.0f) {
                mapLayerInfo.isCatchWeightOn = true;
            }
            else {
                launchWeightEntryScreen();
            }
        }
    }

    /**
     * Applies the weight checkmark rule to isCatchLengthOn and catchLength, and the stored length
     * is likewise kept when the filter is turned off.
     */
    private void didPressLengthCheckBox() {
        if (mapLayerInfo.isCatchLengthOn) {
            mapLayerInfo.isCatchLengthOn = false;
        }
        else {
            if (mapLayerInfo.catchLength > 0.0f) {
                mapLayerInfo.isCatchLengthOn = true;
            }
            else {
                launchLengthEntryScreen();
            }
        }
    }

    /**
     * Both numeric entry launches use the DOUBLE_NUMERIC_ENTRY request code. This one adds the
     * IS_WEIGHT extra and preloads the current weight as START_VALUE.
     */
    private void launchWeightEntryScreen() {
        Intent weightEntryIntent = new Intent(this, DoubleNumericEntryActivity.class);
        weightEntryIntent.putExtra("IS_WEIGHT", true);
        weightEntryIntent.putExtra("START_VALUE", mapLayerInfo.catchWeight);
        startActivityForResult(weightEntryIntent, Constants.DOUBLE_NUMERIC_ENTRY);
    }

    /**
     * No IS_WEIGHT extra is sent here. onActivityResult stores any result that lacks IS_WEIGHT as
     * a length.
     */
    private void launchLengthEntryScreen() {
        Intent lengthEntryIntent = new Intent(this, DoubleNumericEntryActivity.class);
        lengthEntryIntent.putExtra("START_VALUE", mapLayerInfo.catchLength);
        startActivityForResult(lengthEntryIntent, Constants.DOUBLE_NUMERIC_ENTRY);
    }

    /**
     * Sends each of the four stored Date bounds as epoch milliseconds, each one only when it is
     * set. A null bound is logged and left out, so the month screen receives only the bounds that
     * exist.
     */
    private void launchMonthScreen() {
        Intent monthIntent = CommonFunctions.getIntentWithNoTransitionAnimation(this, CatchesMonthV2Activity.class);
        if (mapLayerInfo.startTime != null ) {
            monthIntent.putExtra("NEW_START_TIME_IN_MILLISECONDS", mapLayerInfo.startTime.getTime());
        }
        else {
            Log.e(TAG, "startTime is null");
        }
        if (mapLayerInfo.endTime != null) {
            monthIntent.putExtra("NEW_END_TIME_IN_MILLISECONDS", mapLayerInfo.endTime.getTime());
        }
        else {
            Log.e(TAG, "endTime is null");
        }
        if (mapLayerInfo.startDate != null) {
            monthIntent.putExtra("NEW_START_DATE_IN_MILLISECONDS", mapLayerInfo.startDate.getTime());
        }
        else {
            Log.e(TAG, "startDate is null");
        }
        if (mapLayerInfo.endDate != null) {
            monthIntent.putExtra("NEW_END_DATE_IN_MILLISECONDS", mapLayerInfo.endDate.getTime());
        }
        else {
            Log.e(TAG, "endDate is null");
        }
        startActivityForResult(monthIntent, Constants.CATCHES_MONTH_REQUEST_CODE);
    }

    /**
     * Opens FollowActivity in checkbox mode for the signed-in user's following list, with the user
     * id read from AppInstanceData.myUserInfo, and preloads the excluded ids when there are any.
     * The edited list returns under REQUEST_CODE_CHOOSE_DISCLUDED_FOLLOWING_LIST.
     */
    private void launchDiscludedFollowingScreen() {
        Intent followingIntent = CommonFunctions.getIntentWithNoTransitionAnimation(this, FollowActivity.class);
        followingIntent.putExtra("MODE", FollowActivity.MY_FOLLOWING_CHECKBOX_MODE);
        followingIntent.putExtra("OTHER_USER_IDX", AppInstanceData.myUserInfo.getUseridx());
        if (mapLayerInfo.discludedFollowing != null && mapLayerInfo.discludedFollowing.size() > 0) {
            followingIntent.putStringArrayListExtra("DISINCLUDED_FOLLOWING_LIST", mapLayerInfo.discludedFollowing);
        }
        startActivityForResult(followingIntent, Constants.REQUEST_CODE_CHOOSE_DISCLUDED_FOLLOWING_LIST);
    }

    /**
     * A row-body tap opens the editor for the six keys that have one and leaves the checkmark
     * state alone; header rows and plain checkbox rows fall through and do nothing. Example:
     * tapping the weight row opens the entry screen even while the weight filter is off.
     */
    private void didClickFilterItem(int position) {
        // The position indexes this activity's current filterItems, which is the same list the
        // adapter holds after updateList.
        String filterItem = filterItems.get(position);
        if (filterItem.equals("MAP_FILTER_CATCHES_SPECIES")) {
            launchSpeciesScreen();
        }
        else if (filterItem.equals("MAP_FILTER_CATCHES_BAIT")) {
            launchBaitsScreen();
        }
        else if (filterItem.equals("MAP_FILTER_CATCHES_WEIGHT")) {
            launchWeightEntryScreen();
        }
        else if (filterItem.equals("MAP_FILTER_CATCHES_LENGTH")) {
            launchLengthEntryScreen();
        }
        else if (filterItem.equals("MAP_FILTER_CATCHES_MONTH")) {
            // We need to launch the calendar view screen
            launchMonthScreen();
        }
        else if (filterItem.equals("MAP_FILTER_PEOPLE_USERS_I_AM_FOLLOWING")) {
            // We need to launch the allowable following list
            launchDiscludedFollowingScreen();
        }
    }

    /**
     * Handles every checkmark tap. It toggles a flag or delegates according to the key, then
     * rebuilds the key list and redraws so that the new check state shows.
     */
    private void didClickCheckMark(String filterItem) {
        if (filterItem.equals("MAP_FILTER_CATCHES_WITH_IMAGES_ONLY")) {
            mapLayerInfo.catchesWithImagesOnly = !mapLayerInfo.catchesWithImagesOnly;
        }
        else if (filterItem.equals("MAP_FILTER_CATCHES_SPECIES")) {
            didPressSpeciesCheckBox();
        }
        else if (filterItem.equals("MAP_FILTER_CATCHES_BAIT")) {
            didPressBaitCheckBox();
        }
        else if (filterItem.equals("MAP_FILTER_CATCHES_WEIGHT")) {
            // We want to turn the weight filter on and off -- if we switch it on we need to launch the weight screen
            didPressWeightCheckBox();
        }
        else if (filterItem.equals("MAP_FILTER_CATCHES_LENGTH")) {
            didPressLengthCheckBox();
        }
        else if (filterItem.equals("MAP_FILTER_CATCHES_MONTH")) {
            mapLayerInfo.isCatchMonthOn = !mapLayerInfo.isCatchMonthOn;
        }
        else if (filterItem.equals("MAP_FILTER_PINS_WITH_IMAGES_ONLY")) {
            mapLayerInfo.pinsWithImagesOnly = !mapLayerInfo.pinsWithImagesOnly;
        }
        else if (filterItem.equals("MAP_FILTER_PINS_FISHING_SPOT")) {
            mapLayerInfo.includeFishingSpot = !mapLayerInfo.includeFishingSpot;
        }
        else if (filterItem.equals("MAP_FILTER_PINS_BAIT_SHOP")) {
            mapLayerInfo.includeBaitShop = !mapLayerInfo.includeBaitShop;
        }
        else if (filterItem.equals("MAP_FILTER_PINS_HAZZARD")) {
            mapLayerInfo.includeHazard = !mapLayerInfo.includeHazard;
        }
        else if (filterItem.equals("MAP_FILTER_PINS_MARINA")) {
            mapLayerInfo.includeMarina = !mapLayerInfo.includeMarina;
        }
        else if (filterItem.equals("MAP_FILTER_PINS_FOOD")) {
            mapLayerInfo.includeFood = !mapLayerInfo.includeFood;
        }
        else if (filterItem.equals("MAP_FILTER_PINS_OTHER")) {
            mapLayerInfo.includeOther = !mapLayerInfo.includeOther;
        }
        else if (filterItem.equals("MAP_FILTER_PEOPLE_EVERYONE")) {
            // The three people rows act as radio buttons. Each tap stores its own code (1
            // everyone, 2 just me, 3 following), and each row draws checked only when peopleType
            // equals its code, so choosing one unchecks the other two.
            mapLayerInfo.peopleType = 1;
        }
        else if (filterItem.equals("MAP_FILTER_PEOPLE_JUST_ME")) {
            mapLayerInfo.peopleType = 2;
        }
        else if (filterItem.equals("MAP_FILTER_PEOPLE_USERS_I_AM_FOLLOWING")) {
            // This only sets the mode; the excluded list itself is edited from the row body
            // through launchDiscludedFollowingScreen.
            mapLayerInfo.peopleType = 3;
        }
        // The rebuild runs even for keys that leave the set of rows unchanged, because it is what
        // makes getView redraw the checkmarks.
        updateFilterItems();
        updateList();
    }

    /**
     * Copies a child screen's result into mapLayerInfo. On return Android calls this before
     * onResume, so every matching branch sets doNotAllowDatabaseUpdate to make the next onResume
     * keep these in-memory edits instead of reloading the saved settings. A result other than
     * RESULT_OK changes no setting but still sets the flag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code here matches one launch method above. A request code not listed leaves
        // both the settings and the reload flag unchanged.
        if (requestCode == Constants.REQUEST_CODE_SPECIES_LIST) {
            // Results from the species screen
            doNotAllowDatabaseUpdate = true; // Keep the in-memory settings instead of reloading them in onResume
            if (resultCode == Activity.RESULT_OK) {
                // A non-empty list turns the species filter on with exactly those ids. A null or
                // empty list turns it off and stores an empty list rather than null.
                ArrayList<String> speciesList = data.getStringArrayListExtra("SPECIES_LIST");
                if (speciesList != null && speciesList.size() > 0) {
                    mapLayerInfo.isCatchSpeciesOn = true;
                    mapLayerInfo.speciesIdXArray = speciesList;
                }
                else {
                    mapLayerInfo.isCatchSpeciesOn = false;
                    mapLayerInfo.speciesIdXArray = new ArrayList<String>();
                }
            }
        }
        else if (requestCode == Constants.REQUEST_CODE_BAIT_LIST) {
            // Results from the bait screen
            doNotAllowDatabaseUpdate = true; // Keep the in-memory settings instead of reloading them in onResume
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> baitList = data.getStringArrayListExtra("BAIT_LIST");
                // Applies the species rule to bait: a non-empty list turns the filter on, and
                // anything else turns it off with an empty list.
                if (baitList != null && !baitList.isEmpty()) {
                    mapLayerInfo.isCatchBaitsOn = true;
                    mapLayerInfo.baitIdXArray = baitList;
                }
                else {
                    mapLayerInfo.isCatchBaitsOn = false;
                    mapLayerInfo.baitIdXArray = new ArrayList<String>();
                }
            }
        }
        else if (requestCode == Constants.DOUBLE_NUMERIC_ENTRY) {
            doNotAllowDatabaseUpdate = true; // Keep the in-memory settings instead of reloading them in onResume
            if (resultCode == Activity.RESULT_OK) {
                // A missing CURRENT_VALUE counts as 0, which turns the filter off. Example: 3.5
                // with IS_WEIGHT present sets catchWeight to 3.5 and isCatchWeightOn to true,
                // while 0 without IS_WEIGHT sets catchLength to 0 and isCatchLengthOn to false.
                float value = 0f;
                if (data.hasExtra("CURRENT_VALUE")) {
                    value = data.getFloatExtra("CURRENT_VALUE", 0.0f);
                }
                // Weight and length results share one request code, so the presence of IS_WEIGHT
                // in the result intent decides which field receives the value.
                if (data.hasExtra("IS_WEIGHT")) {
                    mapLayerInfo.catchWeight = value;
                    mapLayerInfo.isCatchWeightOn = value > 0.0f;
                }
                else {
                    mapLayerInfo.catchLength = value;
                    mapLayerInfo.isCatchLengthOn = value > 0.0f;
                }
            }
        }
        else if (requestCode == Constants.CATCHES_MONTH_REQUEST_CODE) {
            doNotAllowDatabaseUpdate = true;
            if (resultCode == Activity.RESULT_OK) {
                // Among the result branches, only this one checks mapLayerInfo for null; when it
                // is null the result is dropped.
                if (mapLayerInfo != null) {
                    // -1 marks an absent bound. A bound is replaced only when its extra is
                    // present, so any bound the month screen omits keeps its old value.
                    long newTime = data.getLongExtra("NEW_START_TIME_IN_MILLISECONDS", -1);
                    if (newTime != -1) {
                        mapLayerInfo.startTime = new Date(newTime);
                    }
                    newTime = data.getLongExtra("NEW_END_TIME_IN_MILLISECONDS", -1);
                    if (newTime != -1) {
                        mapLayerInfo.endTime = new Date(newTime);
                    }
                    newTime = data.getLongExtra("NEW_START_DATE_IN_MILLISECONDS", -1);
                    if (newTime != -1) {
                        mapLayerInfo.startDate = new Date(newTime);
                    }
                    newTime = data.getLongExtra("NEW_END_DATE_IN_MILLISECONDS", -1);
                    if (newTime == -1) {
                        Log.e(TAG, "end date could not be found");
                    }
                    else {
                        mapLayerInfo.endDate = new Date(newTime);
                    }
                    // Any OK result switches the month filter on, however many of the four bounds
                    // came back.
                    mapLayerInfo.isCatchMonthOn = true;
                    Log.d(TAG, "time and date set");
                }
            }
        }
        else if (requestCode == Constants.REQUEST_CODE_CHOOSE_DISCLUDED_FOLLOWING_LIST) {
            doNotAllowDatabaseUpdate = true;
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> list = data.getStringArrayListExtra("DISINCLUDED_FOLLOWING_LIST");
                // A null or empty result stores an empty list, which clears all exclusions.
                // peopleType is not changed here.
                if (list != null && list.size() > 0) {
                    mapLayerInfo.discludedFollowing = list;
                }
                else {
                    mapLayerInfo.discludedFollowing = new ArrayList<String>();
                }
            }
        }
    }

    /**
     * Reports the screen name through NewCommonFunctions each time the activity starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Map Filter Screen");
    }

    /**
     * Saving comes before super.onBackPressed because the super call finishes the activity.
     */
    @Override
    public void onBackPressed() {
        // We need to save the values to the database
        updateDataBase();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs after onCreate and again when the activity resumes after a child screen. The settings
     * are reloaded from the database unless onActivityResult set the flag. Either way, the key
     * list and the adapter are then rebuilt from mapLayerInfo.
     */
    @Override
    protected void onResume() {
        // The app instance check runs before any settings work, and isAppInForeground stays true
        // until onPause clears it.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        // The flag is cleared as it is read, so only the first onResume after a result skips the
        // reload.
        if (doNotAllowDatabaseUpdate) {
            // Keep the edited settings instead of reloading them from the database
            doNotAllowDatabaseUpdate = false;
        }
        else {
            getDataFromDatabase();
        }
        updateFilterItems();
        updateList();
        super.onResume();
    }

    /**
     * Saves the app instance data, not the filter settings; those are saved only on back press.
     */
    @Override
    protected void onPause() {
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;
        super.onPause();
    }

    /**
     * Caches a row's child views so that a recycled row skips the findViewById lookups. A row has
     * a header part (icon, title, switch) and a content part (icon, title, details, arrow,
     * checkmark), and getView makes at most one of them visible.
     */
    private class ListViewHolder {
        public RelativeLayout mapFiltersItemHeaderRelativeLayout;
        public TextView mapFiltersItemHeaderTextView;
        public ImageView mapFiltersItemHeaderImageView;
        public FishhunterSwitchButton mapFiltersItemHeaderSwitch;

        public RelativeLayout mapFiltersItemContentRelativeLayout;
        public ImageView mapFiltersItemContentImageView;
        public TextView mapFiltersItemContentTextView;
        public TextView mapFiltersItemContentDetailsTextView;
        public ImageView mapFiltersItemArrowImageView;
        public ImageView mapFiltersItemCheckmarkImageView;
    }

    /**
     * Draws one row per string key. It reads the live settings from the enclosing activity's
     * mapLayerInfo rather than holding its own copy, so it always shows the current state after
     * notifyDataSetChanged.
     */
    private class MapFiltersAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<String> filterItems;

        /**
         * The context must be an Activity, because getView casts it to reach the layout inflater.
         */
        public MapFiltersAdapter(Context context, ArrayList<String> filterItems) {
            mContext = context;
            this.filterItems = filterItems;
        }

        /**
         * The count follows whatever list was set last, so it changes only after updateFilterItems
         * and updateList have run.
         */
        @Override
        public int getCount() {
            return filterItems.size();
        }

        @Override
        public Object getItem(int position) {
            return filterItems.get(position);
        }

        /**
         * Row ids come from the key's hashCode, so a key keeps the same id at any position as
         * sections expand or collapse.
         */
        @Override
        public long getItemId(int position) {
            return filterItems.get(position).hashCode();
        }

        /**
         * Binds one row. It reuses or inflates the view, resets everything an earlier key may have
         * set, then applies the branch for this key. The title comes from
         * getRowTitleForMapFilterItem and is placed in whichever part the branch shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            holder = null;
            final String filterItem = filterItems.get(position);
            String rowTitle = getRowTitleForMapFilterItem(filterItem);
            // With no recycled view, the row layout is inflated and its children are cached in a
            // new holder stored as the view's tag; otherwise the holder is read back from the tag.
            if (convertView == null) {
                convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.list_item_mapfilters, parent, false);
                holder = new ListViewHolder();

                holder.mapFiltersItemHeaderRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.mapFiltersItemHeaderRelativeLayout);
                holder.mapFiltersItemHeaderTextView = (TextView) convertView.findViewById(R.id.mapFiltersItemHeaderTextView);
                holder.mapFiltersItemHeaderImageView = (ImageView) convertView.findViewById(R.id.mapFiltersItemHeaderImageView);
                holder.mapFiltersItemHeaderSwitch = (FishhunterSwitchButton) convertView.findViewById(R.id.mapFiltersItemHeaderSwitch);

                holder.mapFiltersItemContentRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.mapFiltersItemContentRelativeLayout);
                holder.mapFiltersItemContentImageView = (ImageView) convertView.findViewById(R.id.mapFiltersItemContentImageView);
                holder.mapFiltersItemContentTextView = (TextView) convertView.findViewById(R.id.mapFiltersItemContentTextView);
                holder.mapFiltersItemContentDetailsTextView = (TextView) convertView.findViewById(R.id.mapFiltersItemContentDetailsTextView);
                holder.mapFiltersItemArrowImageView = (ImageView) convertView.findViewById(R.id.mapFiltersItemArrowImageView);
                holder.mapFiltersItemCheckmarkImageView = (ImageView) convertView.findViewById(R.id.mapFiltersItemCheckmarkImageView);

                convertView.setTag(holder);
            }
            else {
                holder = (ListViewHolder) convertView.getTag();
            }

            // Clean and re-initialize
            holder.mapFiltersItemHeaderRelativeLayout.setVisibility(View.GONE);
            holder.mapFiltersItemContentRelativeLayout.setVisibility(View.GONE);
            holder.mapFiltersItemHeaderImageView.setImageDrawable(null);
            holder.mapFiltersItemContentImageView.setImageDrawable(null);
            holder.mapFiltersItemArrowImageView.setVisibility(View.INVISIBLE);
            // The switch listener is cleared before any setChecked call below. Otherwise, setting
            // a recycled switch's state would fire the listener left from its old row and flip
            // that section.
            holder.mapFiltersItemHeaderSwitch.setOnCheckedChangeListener(null);
            // Header rows attach no checkmark listener, so clearing it here stops a reused view
            // from acting on its old key.
            holder.mapFiltersItemCheckmarkImageView.setOnTouchListener(null);
            holder.mapFiltersItemContentTextView.setText(null);
            holder.mapFiltersItemContentDetailsTextView.setText(null);

            // Set the data for this row
            if (filterItem != null) {
                if (filterItem.equals("MAP_FILTER_CATCHES_ENABLE")) {
                    holder.mapFiltersItemHeaderSwitch.setVisibility(View.VISIBLE);
                    // The switch takes its state first and gets its listener only afterwards, so
                    // drawing the row never triggers didClickCatchesEnableSwitch.
                    holder.mapFiltersItemHeaderSwitch.setChecked(mapLayerInfo.shouldIncludeCatchFilters);
                    holder.mapFiltersItemHeaderImageView.setImageDrawable(getResources().getDrawable(R.drawable.pin_red_catch));
                    holder.mapFiltersItemHeaderRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemHeaderTextView.setText(rowTitle);
                    holder.mapFiltersItemHeaderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            didClickCatchesEnableSwitch(isChecked);
                        }
                    });
                }
                else if (filterItem.equals("MAP_FILTER_CATCHES_WITH_IMAGES_ONLY")) {
                    holder.mapFiltersItemContentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemContentTextView.setText(rowTitle);
                    if (mapLayerInfo.catchesWithImagesOnly) {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                    }
                    else {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                    }
                    // The checkmark carries the toggle. This key has no editor, so taps on the row
                    // body do nothing.
                    createOnTouchListenerForCheckMark(holder.mapFiltersItemCheckmarkImageView, filterItem);
                }
                else if (filterItem.equals("MAP_FILTER_CATCHES_SPECIES")) {
                    holder.mapFiltersItemContentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemContentTextView.setText(rowTitle);
                    if (mapLayerInfo.isCatchSpeciesOn) {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                        int count = 0;
                        if (mapLayerInfo.speciesIdXArray != null && mapLayerInfo.speciesIdXArray.size() > 0) {
                            count = mapLayerInfo.speciesIdXArray.size();
                        }
                        // Shows how many ids are stored; for example, 3 species show as "3 "
                        // followed by the selected label. An enabled filter with a null list shows
                        // 0.
                        holder.mapFiltersItemContentDetailsTextView.setText(count + " " + getResources().getString(R.string.selected));
                    }
                    else {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                    }
                    // The arrow marks the rows whose body opens an editor through
                    // didClickFilterItem.
                    holder.mapFiltersItemArrowImageView.setVisibility(View.VISIBLE);
                    createOnTouchListenerForCheckMark(holder.mapFiltersItemCheckmarkImageView, filterItem);
                }
                else if (filterItem.equals("MAP_FILTER_CATCHES_BAIT")) {
                    holder.mapFiltersItemContentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemContentTextView.setText(rowTitle);
                    if (mapLayerInfo.isCatchBaitsOn) {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                        int count = 0;
                        if (mapLayerInfo.baitIdXArray != null && mapLayerInfo.baitIdXArray.size() > 0) {
                            count = mapLayerInfo.baitIdXArray.size();
                        }
                        holder.mapFiltersItemContentDetailsTextView.setText(count + " " + getResources().getString(R.string.selected));
                    }
                    else {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                    }
                    holder.mapFiltersItemArrowImageView.setVisibility(View.VISIBLE);
                    createOnTouchListenerForCheckMark(holder.mapFiltersItemCheckmarkImageView, filterItem);
                }
                else if (filterItem.equals("MAP_FILTER_CATCHES_WEIGHT")) {
                    holder.mapFiltersItemContentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemContentTextView.setText(rowTitle);
                    if (mapLayerInfo.isCatchWeightOn) {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                        // Details appear only for an enabled filter with a weight above zero;
                        // otherwise the details text stays empty after the reset.
                        if (mapLayerInfo.catchWeight > 0.0f) {
                            // The user chose a weight -- we want to display the weight and units
                            String weightString = "";
                            if (AppInstanceData.isMetric) {
                                // Locale.ENGLISH keeps a dot as the decimal separator whatever the
                                // device locale, so 2.5 kg shows as 2.50 KGS.
                                weightString = String.format(Locale.ENGLISH, "%.2f", mapLayerInfo.catchWeight) + " KGS";
                            }
                            else {
                                // The imperial display splits the converted pounds into whole
                                // pounds and ounces and truncates both. Example: if the conversion
                                // returns 5.51, wholeLbs is 5 and ounces is (int)(0.51 * 16) =
                                // (int)8.16 = 8, which gives 5 LBS 8 OZ.
                                float lbs = NewCommonFunctions.convertKilogramsToPounds(mapLayerInfo.catchWeight);
                                int wholeLbs = (int)lbs;
                                int ounces = (int) ((lbs - wholeLbs) * 16);
                                // A negative fraction would give negative ounces, so the count is
                                // held at zero.
                                if (ounces < 0) {
                                    ounces = 0;
                                }
                                weightString = wholeLbs + " LBS " + ounces + " OZ";
                            }
                            holder.mapFiltersItemContentDetailsTextView.setText(weightString);
                        }
                    }
                    else {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                    }
                    holder.mapFiltersItemArrowImageView.setVisibility(View.VISIBLE);
                    createOnTouchListenerForCheckMark(holder.mapFiltersItemCheckmarkImageView, filterItem);
                }
                else if (filterItem.equals("MAP_FILTER_CATCHES_LENGTH")) {
                    holder.mapFiltersItemContentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemContentTextView.setText(rowTitle);
                    if (mapLayerInfo.isCatchLengthOn) {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                        if (mapLayerInfo.catchLength > 0.0f) {
                            // The user chose a length -- we want to display the length and units
                            String text = "";
                            if (AppInstanceData.isMetric) {
                                // The same dot-decimal rule applies here, so 1.2 m shows as 1.20
                                // M.
                                text = String.format(Locale.ENGLISH, "%.2f", mapLayerInfo.catchLength) + " M";
                            }
                            else {
                                // Feet are split into whole feet and truncated inches. Example: if
                                // the conversion returns 3.75, wholeFeet is 3 and inches is
                                // (int)(0.75 * 12) = 9, which gives 3 FT - 9 IN.
                                float feet = NewCommonFunctions.convertMetersToFeet(mapLayerInfo.catchLength);
                                int wholeFeet = (int) feet;
                                int inches = (int) ((feet - wholeFeet) * 12);
                                if (inches < 0) {
                                    inches = 0;
                                }
                                text = wholeFeet + " FT - " + inches + " IN";
                            }
                            holder.mapFiltersItemContentDetailsTextView.setText(text);
                        }
                    }
                    else {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                    }
                    holder.mapFiltersItemArrowImageView.setVisibility(View.VISIBLE);
                    createOnTouchListenerForCheckMark(holder.mapFiltersItemCheckmarkImageView, filterItem);
                }
                else if (filterItem.equals("MAP_FILTER_CATCHES_MONTH")) {
                    holder.mapFiltersItemContentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemContentTextView.setText(rowTitle);
                    if (mapLayerInfo.isCatchMonthOn) {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                    }
                    else {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                    }
                    holder.mapFiltersItemArrowImageView.setVisibility(View.VISIBLE);
                    // The month row sets no details text, so the chosen bounds are not shown in
                    // the list.
                    createOnTouchListenerForCheckMark(holder.mapFiltersItemCheckmarkImageView, filterItem);
                }
                else if (filterItem.equals("MAP_FILTER_PINS_ENABLE")) {
                    holder.mapFiltersItemHeaderSwitch.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemHeaderSwitch.setChecked(mapLayerInfo.shouldIncludePinFilters);
                    holder.mapFiltersItemHeaderImageView.setImageDrawable(getResources().getDrawable(R.drawable.bottom_menu_drop_pin_selected_17x25_v2));
                    holder.mapFiltersItemHeaderRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemHeaderTextView.setText(rowTitle);
                    holder.mapFiltersItemHeaderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            didClickPinsEnableSwitch(isChecked);
                        }
                    });
                }
                else if (filterItem.equals("MAP_FILTER_PINS_WITH_IMAGES_ONLY")) {
                    holder.mapFiltersItemContentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemContentTextView.setText(rowTitle);
                    if (mapLayerInfo.pinsWithImagesOnly) {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                    }
                    else {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                    }
                    createOnTouchListenerForCheckMark(holder.mapFiltersItemCheckmarkImageView, filterItem);
                }
                else if (filterItem.equals("MAP_FILTER_PINS_FISHING_SPOT")) {
                    holder.mapFiltersItemContentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemContentTextView.setText(rowTitle);
                    holder.mapFiltersItemContentImageView.setImageDrawable(getResources().getDrawable(R.drawable.pin_red_spot));
                    if (mapLayerInfo.includeFishingSpot) {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                    }
                    else {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                    }
                    createOnTouchListenerForCheckMark(holder.mapFiltersItemCheckmarkImageView, filterItem);
                }
                else if (filterItem.equals("MAP_FILTER_PINS_BAIT_SHOP")) {
                    holder.mapFiltersItemContentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemContentTextView.setText(rowTitle);
                    holder.mapFiltersItemContentImageView.setImageDrawable(getResources().getDrawable(R.drawable.pin_red_baitshop));
                    if (mapLayerInfo.includeBaitShop) {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                    }
                    else {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                    }
                    createOnTouchListenerForCheckMark(holder.mapFiltersItemCheckmarkImageView, filterItem);
                }
                else if (filterItem.equals("MAP_FILTER_PINS_HAZZARD")) {
                    holder.mapFiltersItemContentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemContentTextView.setText(rowTitle);
                    holder.mapFiltersItemContentImageView.setImageDrawable(getResources().getDrawable(R.drawable.pin_red_hazzard));
                    if (mapLayerInfo.includeHazard) {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                    }
                    else {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                    }
                    createOnTouchListenerForCheckMark(holder.mapFiltersItemCheckmarkImageView, filterItem);
                }
                else if (filterItem.equals("MAP_FILTER_PINS_MARINA")) {
                    holder.mapFiltersItemContentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemContentTextView.setText(rowTitle);
                    holder.mapFiltersItemContentImageView.setImageDrawable(getResources().getDrawable(R.drawable.pin_red_marina));
                    if (mapLayerInfo.includeMarina) {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                    }
                    else {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                    }
                    createOnTouchListenerForCheckMark(holder.mapFiltersItemCheckmarkImageView, filterItem);
                }
                else if (filterItem.equals("MAP_FILTER_PINS_FOOD")) {
                    holder.mapFiltersItemContentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemContentTextView.setText(rowTitle);
                    holder.mapFiltersItemContentImageView.setImageDrawable(getResources().getDrawable(R.drawable.pin_red_foodandbev));
                    if (mapLayerInfo.includeFood) {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                    }
                    else {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                    }
                    createOnTouchListenerForCheckMark(holder.mapFiltersItemCheckmarkImageView, filterItem);
                }
                else if (filterItem.equals("MAP_FILTER_PINS_OTHER")) {
                    holder.mapFiltersItemContentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemContentTextView.setText(rowTitle);
                    holder.mapFiltersItemContentImageView.setImageDrawable(getResources().getDrawable(R.drawable.pin_red_other));
                    if (mapLayerInfo.includeOther) {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                    }
                    else {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                    }
                    createOnTouchListenerForCheckMark(holder.mapFiltersItemCheckmarkImageView, filterItem);
                }
                else if (filterItem.equals("MAP_FILTER_PEOPLE")) {
                    // The people header has no flag to bind, so its switch is made invisible but
                    // still takes up layout space, and no listener is attached.
                    holder.mapFiltersItemHeaderSwitch.setVisibility(View.INVISIBLE);
                    holder.mapFiltersItemHeaderImageView.setImageDrawable(getResources().getDrawable(R.drawable.fishhunter_round_blue));
                    holder.mapFiltersItemHeaderRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemHeaderTextView.setText(rowTitle);
                }
                else if (filterItem.equals("MAP_FILTER_PEOPLE_EVERYONE")) {
                    holder.mapFiltersItemContentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemContentTextView.setText(rowTitle);
                    // A peopleType outside 1 to 3 leaves all three people rows unchecked.
                    if (mapLayerInfo.peopleType == 1) {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                    }
                    else {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                    }
                    createOnTouchListenerForCheckMark(holder.mapFiltersItemCheckmarkImageView, filterItem);
                }
                else if (filterItem.equals("MAP_FILTER_PEOPLE_JUST_ME")) {
                    holder.mapFiltersItemContentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemContentTextView.setText(rowTitle);
                    if (mapLayerInfo.peopleType == 2) {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                    }
                    else {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                    }
                    createOnTouchListenerForCheckMark(holder.mapFiltersItemCheckmarkImageView, filterItem);
                }
                else if (filterItem.equals("MAP_FILTER_PEOPLE_USERS_I_AM_FOLLOWING")) {
                    holder.mapFiltersItemContentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.mapFiltersItemContentTextView.setText(rowTitle);
                    if (mapLayerInfo.peopleType == 3) {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
                    }
                    else {
                        holder.mapFiltersItemCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
                    }
                    // This is the only people row with an arrow, because its body opens the
                    // following list editor.
                    holder.mapFiltersItemArrowImageView.setVisibility(View.VISIBLE);
                    createOnTouchListenerForCheckMark(holder.mapFiltersItemCheckmarkImageView, filterItem);
                }
            }

            // A key that matches no branch still returns a row, with both parts hidden.
            return convertView;
        }

        /**
         * Each call attaches a new listener bound to this row's key. Because getView cleared the
         * old listener first, a reused view acts only on its current key.
         */
        private void createOnTouchListenerForCheckMark(ImageView imageView, final String filterItem) {
            imageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                @Override
                public boolean onSuccessfulClick() {
                    didClickCheckMark(filterItem);
                    return false;
                }
            });
        }

        /**
         * Only swaps the reference; the caller must then call notifyDataSetChanged, as updateList
         * does.
         */
        public void setNewFilterItems(ArrayList<String> filterItems) {
            this.filterItems = filterItems;
        }
    }
}
