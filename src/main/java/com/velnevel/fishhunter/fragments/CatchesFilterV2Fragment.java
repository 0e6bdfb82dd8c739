/*
 * A fragment that shows a fixed list of catch filter rows and edits one CatchSortInfo object in
 * place. The settings object is loaded in onResume, and every row's label, details, checkmark and
 * arrow are drawn from it by setListItemProperties through FilterAdapter. Tapping a row's text
 * opens an editor activity through the host activity's startActivityForResult. Tapping its
 * checkmark toggles a flag, or opens the same editor when no value is stored yet. The host passes
 * results back through setNewWeight, setNewLength and setNewLocation, which redraw the list, and
 * save() persists the object.
 */
package com.velnevel.fishhunter.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.CatchesMonthV2Activity;
import com.velnevel.fishhunter.CatchesV2Activity;
import com.velnevel.fishhunter.DoubleNumericEntryActivity;
import com.velnevel.fishhunter.DropPinStepTwoActivity;
import com.velnevel.fishhunter.FollowActivity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.SpeciesBaitActivity;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchSortInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.ArrayList;
import java.util.Locale;

public class CatchesFilterV2Fragment extends Fragment {
	private static final String TAG = "CatchesFilterV2Fragment";

	/**
	 * Row keys in display order; didClickItem, didPressCheckmark and setListItemProperties all
	 * switch on these same strings, so a new key needs a branch in each.
	 */
	private ArrayList<String> filterItems;
	public AlertFloatingFragment alertFloatingFragment;
	/**
	 * When true, the PEOPLE row is drawn grayed with no arrow, and both its row tap and its
	 * checkmark are ignored.
	 */
	public boolean disableFollowedFishhunters;

	private float currentLat, currentLon;
	private String locationName;
	/**
	 * Lets the location passed in the arguments be applied on the first onResume only, so later
	 * resumes (for example after returning from an editor) do not overwrite the current location.
	 */
	private boolean isFirstCreated = true;

	private LinearLayout dismissCatchFiltersFragmentLinearLayout;
	private ListView filterSelectionListView;
	private FilterAdapter filterAdapter;
	// these are the settings and defaults for this form
	private CatchSortInfo catchSortInfo;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parentView, Bundle bundle) {

		// inflate the layout and return root view
		View rootView = layoutInflater.inflate(R.layout.fragment_catch_filters_v2, parentView, false);

		// Arguments must be read before the views are wired, because the first onResume uses the
		// stored location fields.
		getExtras();
		initializeFilterItems();
		createControlReferences(rootView);

		return rootView;
	}

	/**
	 * Rebuilds the list in place rather than replacing it, because the adapter holds a reference
	 * to this same ArrayList.
	 */
	private void initializeFilterItems () {
		if (filterItems == null) {
			filterItems = new ArrayList<>();
		}

		filterItems.clear();
		filterItems.add("ENABLE_DISABLE");
		filterItems.add("SPECIES");
		filterItems.add("BAIT");
		filterItems.add("WEIGHT");
		filterItems.add("LENGTH");
		filterItems.add("MONTH");
		filterItems.add("LOCATION");
		filterItems.add("PEOPLE");
		filterItems.add("CLEAR");
	}

	/**
	 * Copies the optional LAT, LON and LOCATION_NAME arguments into fields; missing keys leave the
	 * defaults (0 and null), and a null or empty name later skips the location step in onResume.
	 */
	public void getExtras() {

		Bundle bundle = this.getArguments();
		if (bundle != null) {

			bundle.containsKey("SHARE_MODE");

			if (bundle.containsKey("LAT")) {
				// The argument is stored as a double but kept as a float, matching the float
				// parameters of setNewLocation.
				currentLat = (float)bundle.getDouble("LAT");
			}

			if (bundle.containsKey("LON")){
				currentLon = (float)bundle.getDouble("LON");
			}

			if (bundle.containsKey("LOCATION_NAME")) {
				locationName  = bundle.getString("LOCATION_NAME");
			}
		}
	}

	/**
	 * Wires the dismiss area to close the fragment and maps each row tap to its key by position in
	 * filterItems.
	 */
	public void createControlReferences(View rootView) {

		dismissCatchFiltersFragmentLinearLayout = ((LinearLayout) rootView.findViewById(R.id.dismissCatchFiltersFragmentLinearLayout));
		dismissCatchFiltersFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeFragment();
			}
		});


		filterSelectionListView = (ListView)rootView.findViewById(R.id.filterSelectionListView);
		filterSelectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				didClickItem(filterItems.get(position));
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Loads the saved settings once; later resumes keep the in-memory object, so edits that
		// have not been saved survive returning from an editor activity.
		if (catchSortInfo == null) {
			catchSortInfo = NewCommonFunctions.getCatchSortSettings(getActivity());
		}

		if (isFirstCreated) {
			isFirstCreated = false;
			if (CommonFunctions.checkForNonEmptyAndNonNullString(locationName)) {
				setNewLocation(currentLat, currentLon, locationName);
			}
		}

		// A new adapter is built on each resume, but it shares filterItems, so rows always match
		// the current keys.
		filterAdapter = new FilterAdapter(getActivity(), filterItems);
		filterSelectionListView.setAdapter(filterAdapter);
		filterSelectionListView.invalidate();
	}

	public void removeFragment() {
		// Only the exact CatchesV2Activity class is matched; any other host, or no host, leaves
		// the fragment on screen.
		if (getActivity() != null && getActivity().getClass().equals(CatchesV2Activity.class)) {
			((CatchesV2Activity) getActivity()).dismissCatchesFilterFragment();
		}
	}

	/**
	 * Redraws every row from catchSortInfo; it does nothing before onResume has created the
	 * adapter.
	 */
	public void refreshList() {
		if (filterAdapter != null) {
			filterAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Called with an editor's result; the weight filter turns on only for a positive value, so
	 * passing 0 clears and disables it.
	 */
	public void setNewWeight(float weight) {
		catchSortInfo.catchWeight = weight;
		catchSortInfo.isCatchWeightOn = (catchSortInfo.catchWeight > 0);

		refreshList();
	}
	public void setNewLength(float length) {
		catchSortInfo.catchLength = length;
		catchSortInfo.isCatchLengthOn = (catchSortInfo.catchLength > 0);
		refreshList();
	}
	/**
	 * Stores the chosen point and name; an empty name leaves isCatchLocationOn as it was instead
	 * of turning it off.
	 */
	public void setNewLocation(float newLocationLat, float newLocationLon, String newLocationName) {
		catchSortInfo.locationName = newLocationName;
		catchSortInfo.locationLat = newLocationLat;
		catchSortInfo.locationLon = newLocationLon;

		// newLocationName must not be null here, since equals is called on it.
		if (!newLocationName.equals("")) {
			catchSortInfo.isCatchLocationOn = true;
		}

		refreshList();
	}
	public CatchSortInfo getCatchSortInfo() {
		return catchSortInfo;
	}

	/**
	 * Turning on does not open an editor when a positive weight is already stored, so a weight
	 * kept through CLEAR or an earlier toggle is reused.
	 */
	private void didPressWeightCheckBox() {
		if (catchSortInfo.isCatchWeightOn) {
			catchSortInfo.isCatchWeightOn = false;

		} else {
			if (catchSortInfo.catchWeight > 0) {
				catchSortInfo.isCatchWeightOn = true;
			} else {
				Intent intent = new Intent(getActivity(), DoubleNumericEntryActivity.class);
				intent.putExtra("IS_WEIGHT", true);
				intent.putExtra("START_VALUE", catchSortInfo.catchWeight);
				// The request is started from the host activity, so the host's onActivityResult
				// receives the value and must pass it to setNewWeight.
				getActivity().startActivityForResult(intent, Constants.DOUBLE_NUMERIC_ENTRY);
			}
		}
	}
	/**
	 * Works like the weight checkbox, but the editor intent carries no IS_WEIGHT extra, which is
	 * the only difference between the two requests sharing DOUBLE_NUMERIC_ENTRY.
	 */
	private void didPressLengthCheckBox() {
		if (catchSortInfo.isCatchLengthOn) {
			catchSortInfo.isCatchLengthOn = false;

		} else {
			if (catchSortInfo.catchLength > 0) {
				catchSortInfo.isCatchLengthOn = true;
			} else {
				Intent intent = new Intent(getActivity(), DoubleNumericEntryActivity.class);
				intent.putExtra("START_VALUE", catchSortInfo.catchLength);
				getActivity().startActivityForResult(intent, Constants.DOUBLE_NUMERIC_ENTRY);
			}
		}
	}

	/**
	 * Handles a tap on a row's text; for all keys except CLEAR and ENABLE_DISABLE it opens that
	 * row's editor, and it redraws the list afterward in every case.
	 */
	private void didClickItem(String anItem) {
		if (anItem.equals("CLEAR")) {
			// reset the catchSortInfo
			catchSortInfo.isCatchFilterEnabled = false;
			catchSortInfo.isCatchSpeciesOn = false;
			catchSortInfo.isCatchBaitsOn = false;
			catchSortInfo.isCatchWeightOn = false;
			catchSortInfo.isCatchLengthOn = false;
			catchSortInfo.isCatchMonthOn = false;
			catchSortInfo.isCatchLocationOn = false;
			catchSortInfo.peopleType = 1;


		} else if (anItem.equals("LENGTH")) {
			Intent intent = new Intent(getActivity(), DoubleNumericEntryActivity.class);
			intent.putExtra("START_VALUE", catchSortInfo.catchLength);
			getActivity().startActivityForResult(intent, Constants.DOUBLE_NUMERIC_ENTRY);

		} else if (anItem.equals("WEIGHT")) {
			Intent intent = new Intent(getActivity(), DoubleNumericEntryActivity.class);
			intent.putExtra("IS_WEIGHT", true);
			intent.putExtra("START_VALUE", catchSortInfo.catchWeight);
			getActivity().startActivityForResult(intent, Constants.DOUBLE_NUMERIC_ENTRY);

		} else if (anItem.equals("MONTH")) {

			// Each date extra is sent only when its field is non-null; a null field is logged and
			// its extra left out, so the month screen gets only the values that exist.
			Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(getActivity(), CatchesMonthV2Activity.class);

			if (catchSortInfo.startTime != null) {
				intent.putExtra("NEW_START_TIME_IN_MILLISECONDS", catchSortInfo.startTime.getTime());
			} else {
				Log.e(TAG, "startTime is null");
			}

			if (catchSortInfo.endTime != null) {
				intent.putExtra("NEW_END_TIME_IN_MILLISECONDS", catchSortInfo.endTime.getTime());
			} else {
				Log.e(TAG, "endTime is null");
			}

			if (catchSortInfo.startDate != null) {
				intent.putExtra("NEW_START_DATE_IN_MILLISECONDS", catchSortInfo.startDate.getTime());
			} else {
				Log.e(TAG, "startDate is null");
			}

			if (catchSortInfo.endDate != null) {
				intent.putExtra("NEW_END_DATE_IN_MILLISECONDS", catchSortInfo.endDate.getTime());
			} else {
				Log.e(TAG, "endDate is null");
			}

			getActivity().startActivityForResult(intent, Constants.CATCHES_MONTH_REQUEST_CODE);

		} else if (anItem.equals("SPECIES")) {
			didPressSelectSpeciesButton();

		} else if (anItem.equals("BAIT")) {
			didPressSelectBaitButton();

		} else if (anItem.equals("PEOPLE")) {
			if (!disableFollowedFishhunters) {
				didPressChooseDiscludedFollowingButton();
			}

		} else if (anItem.equals("LOCATION")) {

			Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(getActivity(), DropPinStepTwoActivity.class);
			intent.putExtra("IS_FROM_FILTER", true);
			intent.putExtra("PIN_IMAGE_ID", R.drawable.catch_pin_details_map_annotation_21x40);
			intent.putExtra("PIN_TYPE", 7); // this is for choosing a location for filtering

			// Coordinates are sent only when at least one differs from -1; for example a point
			// stored as (-1, -1) sends no LOCATION extras.
			if ((catchSortInfo.locationLat != -1) || (catchSortInfo.locationLon != -1)) {
				intent.putExtra("LOCATION_LAT", catchSortInfo.locationLat);
				intent.putExtra("LOCATION_LON", catchSortInfo.locationLon);
			}

			getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_LOCATION_FOR_FILTER);
		}

		if (filterAdapter != null) {
			filterAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Turning on needs a non-empty stored name; otherwise the location picker opens, and the
	 * result comes back through setNewLocation, which sets the flag.
	 */
	private void didPressChooseLocationCheckBox() {
		if (catchSortInfo.isCatchLocationOn) {
			catchSortInfo.isCatchLocationOn = false;

		} else {
			if (CommonFunctions.checkForNonEmptyAndNonNullString(catchSortInfo.locationName)) {
				catchSortInfo.isCatchLocationOn = true;
			} else {
				Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(getActivity(), DropPinStepTwoActivity.class);
				intent.putExtra("IS_FROM_FILTER", true);
				intent.putExtra("PIN_IMAGE_ID", R.drawable.catch_pin_details_map_annotation_21x40);
				intent.putExtra("PIN_TYPE", 7); // this is for choosing a location for filtering

				if ((catchSortInfo.locationLat != -1) || (catchSortInfo.locationLon != -1)) {
					intent.putExtra("LOCATION_LAT", catchSortInfo.locationLat);
					intent.putExtra("LOCATION_LON", catchSortInfo.locationLon);
				}

				getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_LOCATION_FOR_FILTER);

			}
		}
	}

	/**
	 * Opens the follow list in checkbox mode for the current user, so AppInstanceData.myUserInfo
	 * must already be set; the excluded list is sent only when it is non-empty.
	 */
	private void didPressChooseDiscludedFollowingButton() {

		Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(getActivity(), FollowActivity.class);
		intent.putExtra("MODE", FollowActivity.MY_FOLLOWING_CHECKBOX_MODE);
		intent.putExtra("OTHER_USER_IDX", AppInstanceData.myUserInfo.getUseridx());

		if ((catchSortInfo.discludedFollowing != null) && (catchSortInfo.discludedFollowing.size()>0)) {
			intent.putStringArrayListExtra("DISINCLUDED_FOLLOWING_LIST", catchSortInfo.discludedFollowing);
		}

		getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_DISCLUDED_FOLLOWING_LIST);
	}

	/**
	 * The species and bait pickers share SpeciesBaitActivity and differ by caller value, request
	 * code and the list extra they send.
	 */
	private void didPressSelectSpeciesButton() {
		Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(getActivity(), SpeciesBaitActivity.class);
		intent.putExtra(SpeciesBaitActivity.INTENT_KEY_MODE, SpeciesBaitActivity.INTENT_VALUE_MODE_MAP_FILTER_MULTI_CHOICE);
		intent.putExtra(SpeciesBaitActivity.INTENT_KEY_CALLER, SpeciesBaitActivity.INTENT_VALUE_CALLER_SPECIES);
		if ((catchSortInfo.speciesIdXArray != null) && (catchSortInfo.speciesIdXArray.size()>0)) {
			intent.putExtra("SPECIES_LIST", catchSortInfo.speciesIdXArray);
		}
		getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_SPECIES_LIST);
	}

	private void didPressSelectBaitButton() {
		Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(getActivity(), SpeciesBaitActivity.class);
		intent.putExtra(SpeciesBaitActivity.INTENT_KEY_MODE, SpeciesBaitActivity.INTENT_VALUE_MODE_MAP_FILTER_MULTI_CHOICE);
		intent.putExtra(SpeciesBaitActivity.INTENT_KEY_CALLER, SpeciesBaitActivity.INTENT_VALUE_CALLER_BAIT);
		if ((catchSortInfo.baitIdXArray != null) && (catchSortInfo.baitIdXArray.size()>0)) {
			intent.putExtra("BAIT_LIST", catchSortInfo.baitIdXArray);
		}
		getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_BAIT_LIST);
	}

	/**
	 * Persists the in-memory settings; it does nothing before onResume has loaded them.
	 */
	public void save() {
		if (catchSortInfo != null) {
			NewCommonFunctions.saveCatchSortSettings(catchSortInfo, getActivity());
		}
	}

	/**
	 * Handles a tap on a row's checkmark; species, bait and month only flip their flag, while
	 * weight, length and location may open an editor when no value is stored.
	 */
	private void didPressCheckmark(String anItem) {
		if (anItem.equals("ENABLE_DISABLE")) {
			catchSortInfo.isCatchFilterEnabled = !catchSortInfo.isCatchFilterEnabled;

		} else if (anItem.equals("SPECIES")) {
			catchSortInfo.isCatchSpeciesOn = !catchSortInfo.isCatchSpeciesOn;

		} else if (anItem.equals("BAIT")) {
			catchSortInfo.isCatchBaitsOn = !catchSortInfo.isCatchBaitsOn;

		} else if (anItem.equals("WEIGHT")) {
			didPressWeightCheckBox();
		} else if (anItem.equals("LENGTH")) {
			didPressLengthCheckBox();
		} else if (anItem.equals("MONTH")) {
			catchSortInfo.isCatchMonthOn = !catchSortInfo.isCatchMonthOn;
		} else if (anItem.equals("PEOPLE")) {
			if (!disableFollowedFishhunters) {
				// toggle between followed only (3) and everyone (1)
				if (catchSortInfo.peopleType == 3) {
					catchSortInfo.peopleType = 1;
				} else {
					catchSortInfo.peopleType = 3;
				}
			}

		} else if (anItem.equals("LOCATION")) {
			didPressChooseLocationCheckBox();
		}

		if (filterAdapter != null) {
			filterAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fills one row from catchSortInfo; the arrow is shown unless a branch clears showArrow, and
	 * details stay empty unless the row's filter is on and has a value.
	 */
	private void setListItemProperties(String anItem, ImageView filterItemCheckmarkImageView, ImageView filterItemArrowImageView, TextView filterItemTextView, TextView filterItemDetailsTextView) {

		int theCheckedImageName = 0;
		String theDetails = "";
		String theLabel = "";

		boolean showArrow = true;

		if (anItem.equals("ENABLE_DISABLE")) {
			theLabel = getResources().getString(R.string.enable_filters);
			if (catchSortInfo.isCatchFilterEnabled) {
				theCheckedImageName = R.drawable.checkmark_checked_28x28;
			} else {
				theCheckedImageName = R.drawable.checkmark_unchecked_28x28;
			}
			showArrow = false;

		} else if (anItem.equals("SPECIES")) {
			theLabel = getResources().getString(R.string.species);
			if (catchSortInfo.isCatchSpeciesOn) {
				theCheckedImageName = R.drawable.checkmark_checked_28x28;
				// The count is the size of the species list, so speciesIdXArray must not be null
				// while the species filter is on.
				int speciesCount = (catchSortInfo.speciesIdXArray.size() > 0) ? catchSortInfo.speciesIdXArray.size() : 0;
				theDetails = "" + speciesCount + " " + getResources().getString(R.string.selected);
			} else {
				theCheckedImageName = R.drawable.checkmark_unchecked_28x28;
			}

		} else if (anItem.equals("BAIT")) {
			theLabel = getResources().getString(R.string.bait);
			if (catchSortInfo.isCatchBaitsOn) {
				theCheckedImageName = R.drawable.checkmark_checked_28x28;
				int baitCount = (catchSortInfo.baitIdXArray.size() > 0) ? catchSortInfo.baitIdXArray.size() : 0;
				theDetails = "" + baitCount + " " + getResources().getString(R.string.selected);
			} else {
				theCheckedImageName = R.drawable.checkmark_unchecked_28x28;
			}

		} else if (anItem.equals("WEIGHT")) {
			theLabel = getResources().getString(R.string.weight);
			if (catchSortInfo.isCatchWeightOn) {

				theCheckedImageName = R.drawable.checkmark_checked_28x28;

				if (catchSortInfo.catchWeight > 0) {

					if (AppInstanceData.isMetric) {
						// Locale.ENGLISH keeps a dot as the decimal sign whatever the device
						// language is; for example 2.5 gives "2.50 KGS".
						theDetails = String.format(Locale.ENGLISH, "%.2f", catchSortInfo.catchWeight) + " KGS";
					} else {
						final float theLbsFloat = NewCommonFunctions.convertKilogramsToPounds(catchSortInfo.catchWeight);
						int theLbsInt = (int)theLbsFloat;
						// The fraction of a pound becomes whole ounces, rounded down; for example
						// if the conversion gives 4.41, this shows 4 LBS and (0.41 × 16 = 6.56) 6
						// OZ.
						int theOzInt = (int)((theLbsFloat - theLbsInt) * 16);

						// Clamps the ounces at 0 so a negative fraction cannot show negative
						// ounces.
						theOzInt = (theOzInt<0) ? 0 : theOzInt;

						theDetails = theLbsInt + " LBS " + theOzInt + " OZ";
					}
				}

			} else {
				theCheckedImageName = R.drawable.checkmark_unchecked_28x28;
			}

		} else if (anItem.equals("LENGTH")) {
			theLabel = getResources().getString(R.string.length);
			if (catchSortInfo.isCatchLengthOn) {

				theCheckedImageName = R.drawable.checkmark_checked_28x28;

				if (catchSortInfo.catchLength > 0) {

					if (AppInstanceData.isMetric) {
						theDetails = String.format(Locale.ENGLISH, "%.2f", catchSortInfo.catchLength) + " M";
					} else {
						final float theFeetFloat = NewCommonFunctions.convertMetersToFeet(catchSortInfo.catchLength);
						int theFeet = (int)theFeetFloat;
						// The fraction of a foot becomes whole inches, rounded down; for example
						// 3.5 ft gives 3 FT and (0.5 × 12 = 6) 6 IN.
						int theInches =(int)((theFeetFloat - theFeet) * 12);

						theInches = (theInches<0) ? 0 : theInches;

						theDetails = theFeet +  " FT - " + theInches + " IN";
					}
				}

			} else {
				theCheckedImageName = R.drawable.checkmark_unchecked_28x28;
			}

		} else if (anItem.equals("MONTH")) {
			theLabel = getResources().getString(R.string.month);
			if (catchSortInfo.isCatchMonthOn) {

				theCheckedImageName = R.drawable.checkmark_checked_28x28;

			} else {
				theCheckedImageName = R.drawable.checkmark_unchecked_28x28;
			}
		} else if (anItem.equals("LOCATION")) {
			theLabel = getResources().getString(R.string.choose_location);
			if (catchSortInfo.isCatchLocationOn) {
				theCheckedImageName = R.drawable.checkmark_checked_28x28;
				if (CommonFunctions.checkForNonEmptyAndNonNullString(catchSortInfo.locationName)) {
					theDetails = catchSortInfo.locationName;
				} else {
					theDetails = getResources().getString(R.string.unknown);
				}
			} else {
				theCheckedImageName = R.drawable.checkmark_unchecked_28x28;
			}

		} else if (anItem.equals("PEOPLE")) {
			theLabel = getResources().getString(R.string.only_followed_fishhunters);

			// The text color is set in both branches, so a recycled row view drawn as PEOPLE never
			// keeps the gray from its earlier state.
			if (disableFollowedFishhunters) {
				showArrow = false;
				filterItemTextView.setTextColor(getResources().getColor(R.color.light_gray));
				theCheckedImageName = R.drawable.checkmark_unchecked_28x28;
			} else {
				filterItemTextView.setTextColor(getResources().getColor(R.color.black));
				if (catchSortInfo.peopleType == 3) {
					theCheckedImageName = R.drawable.checkmark_checked_28x28;
				} else {
					theCheckedImageName = R.drawable.checkmark_unchecked_28x28;
				}
			}
		} else {
			theCheckedImageName = R.drawable.checkmark_unchecked_28x28;
			showArrow = false;
		}

		filterItemTextView.setText(theLabel);
		filterItemDetailsTextView.setText(theDetails);
		// Every branch above sets theCheckedImageName, so the resource id passed here is never the
		// initial 0.
		filterItemCheckmarkImageView.setImageDrawable(getActivity().getResources().getDrawable(theCheckedImageName));

		if (showArrow) {
			filterItemArrowImageView.setVisibility(View.VISIBLE);
		} else {
			filterItemArrowImageView.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Binds each key in filterItems to a recycled list_filter_item view and hands all drawing to
	 * setListItemProperties.
	 */
	private class FilterAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<String> mFilterItems;

		public FilterAdapter(Context c, ArrayList<String> filterItems) {
			mContext = c;
			mFilterItems = filterItems;
		}

		@Override
		public int getCount() {
			return mFilterItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mFilterItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from each key's string hash, so they stay the same for a key wherever it
			// sits in the list.
			return mFilterItems.get(position).hashCode();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final String item = mFilterItems.get(position);

			ViewHolder holder;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_filter_item, parent, false);

				// create the ViewHolder and save it in the convertView
				holder = new ViewHolder();

				holder.filterItemTextView = (TextView) convertView.findViewById(R.id.filterItemTextView);
				holder.filterItemDetailsTextView = (TextView) convertView.findViewById(R.id.filterItemDetailsTextView);
				holder.filterItemArrowImageView = (ImageView) convertView.findViewById(R.id.filterItemArrowImageView);
				holder.filterItemCheckmarkImageView = (ImageView) convertView.findViewById(R.id.filterItemCheckmarkImageView);
				holder.filterItemClearLinearLayout = (LinearLayout) convertView.findViewById(R.id.filterItemClearLinearLayout);


				convertView.setTag(holder);
			} else {
				// if we already have a view, we can simply use the cached ViewHolder reference
				holder = (ViewHolder) convertView.getTag();
			}

			// set the properties here
			if (item != null) {

				setListItemProperties(item, holder.filterItemCheckmarkImageView, holder.filterItemArrowImageView, holder.filterItemTextView, holder.filterItemDetailsTextView);

				// A new listener is attached on every bind, so a recycled view replaces the
				// previous row's listener and its checkmark acts on the current key.
				holder.filterItemCheckmarkImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
					@Override
					public boolean onSuccessfulClick() {
						didPressCheckmark(item);
						return false;
					}
				});


				// Visibility is set in both branches because a recycled view may have been the
				// CLEAR row before.
				if (item.equals("CLEAR")) {
					holder.filterItemClearLinearLayout.setVisibility(View.VISIBLE);
				} else {
					holder.filterItemClearLinearLayout.setVisibility(View.INVISIBLE);
				}
			}

			return convertView;
		}
	}

	/**
	 * Holds one row's child views, stored as the row's tag, so rebinding a recycled row skips the
	 * findViewById lookups.
	 */
	private class ViewHolder {
		public ImageView filterItemCheckmarkImageView;
		public ImageView filterItemArrowImageView;
		public TextView filterItemTextView;
		public TextView filterItemDetailsTextView;
		public LinearLayout filterItemClearLinearLayout;

	}
}
