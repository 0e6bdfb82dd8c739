/*
 * Lets the user pick a weight or a length on two scroll wheels, with whole units on the left wheel
 * and sub-units on the right, and reports each pick by broadcast. The kind and the start value
 * come from the fragment arguments. The value is held in kilograms or meters, and onResume splits
 * it into wheel positions, converting to pounds and ounces or feet and inches when
 * AppInstanceData.isMetric is false. When either wheel stops, didSetValue rebuilds the value from
 * both wheels, caps it and broadcasts it. In metric mode the left wheel's handler also narrows the
 * right wheel's range at the left wheel's top item so the pair stays within the cap.
 */
package com.velnevel.fishhunter.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.Locale;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class DoubleNumericEntryFragment extends Fragment {

    private static final String TAG = "DoubleNumericEntryFragment";
    /**
     * Held in kilograms or meters: the imperial branches convert from it for display, and
     * didSetValue converts the wheels back into it.
     */
    private float currentValue;
    /**
     * Chooses weight (true) or length (false) for the labels, wheel ranges, cap and the name of
     * the broadcast extra; stays false when the IS_WEIGHT argument is absent.
     */
    private boolean isWeight;

    private WheelView fragmentDoubleNumericEntryLeftWheelView;
    private WheelView fragmentDoubleNumericEntryRightWheelView;
    private LinearLayout fragmentDoubleNumericEntryMainLinearLayout;
    private TextView fragmentDoubleNumericEntryLeftTextView;
    private TextView fragmentDoubleNumericEntryRightTextView;
    private ImageView fragmentDoubleNumericEntryRemoveImageImageView;

    /**
     * True while the left wheel sits on its last item; in metric mode this also means the right
     * wheel holds the shorter adapter (0 to 77 for weight, 0 to 45 for length). The left wheel's
     * scroll handler compares against it so the adapter is swapped only when the left wheel moves
     * onto or off that item.
     */
    private boolean leftWheelViewAtMaxValue;
    /**
     * Set when removeFragment runs with no activity; onAttach reads it and performs the removal
     * then.
     */
    private boolean delayRemoveFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_double_numberic_entry, container, false);
        // Arguments are read before onResume calls updateScreen, so isWeight and currentValue are
        // set by the time the wheels are filled, and the views found next exist by then too.
        decodeExtras();
        createControlReferences(view);

        return view;
    }

    /**
     * Missing arguments or keys leave isWeight false and currentValue at 0.
     */
    private void decodeExtras(){
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey("IS_WEIGHT")) {
                isWeight = extras.getBoolean("IS_WEIGHT",  false);
            }
            if (extras.containsKey("START_VALUE")){
                currentValue = extras.getFloat("START_VALUE");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume re-reads AppInstanceData.isMetric, so labels, ranges and
        // positions follow the current unit system.
        updateScreen();
    }

    /**
     * Sets the labels, then for the chosen kind and unit system sets the adapters, splits
     * currentValue into a whole part and a fraction, and places each wheel. In metric mode the
     * right adapter is chosen only after the left item is placed, because its range depends on
     * whether the left wheel is on its last item.
     */
    private void updateScreen(){

        if (isWeight){
            if (AppInstanceData.isMetric){
                fragmentDoubleNumericEntryLeftTextView.setText(R.string.kgs);
                fragmentDoubleNumericEntryRightTextView.setText(R.string.grams);
            }else{
                fragmentDoubleNumericEntryLeftTextView.setText(R.string.lbs);
                fragmentDoubleNumericEntryRightTextView.setText(R.string.ounces);
            }
        }else{
            if (AppInstanceData.isMetric) {
                fragmentDoubleNumericEntryLeftTextView.setText(R.string.meters);
                fragmentDoubleNumericEntryRightTextView.setText(R.string.cm);
            }else{
                fragmentDoubleNumericEntryLeftTextView.setText(R.string.feet);
                fragmentDoubleNumericEntryRightTextView.setText(R.string.inches);
            }
        }

        if (isWeight){
            if (AppInstanceData.isMetric){
                // 227 items, 0 to 226 kg; with at most 77 on the right at 226, this matches the
                // 226.77 kg cap in didSetValue.
                fragmentDoubleNumericEntryLeftWheelView.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 226));
                // Locale.ENGLISH keeps the decimal point as '.', so the split yields kilograms and
                // thousandths, e.g. 12.345 becomes "12" and "345".
                String currentValueString = String.format(Locale.ENGLISH, "%.3f", currentValue);
                String[] currentValueStringParts = currentValueString.split("\\.");
                Log.d(TAG, "currentValueString " + currentValueString);

                String leftString = currentValueStringParts[0];
                int currentValueLeft = Integer.parseInt(leftString);
                fragmentDoubleNumericEntryLeftWheelView.setCurrentItem(currentValueLeft, false);

                if (fragmentDoubleNumericEntryLeftWheelView.getCurrentItem() == fragmentDoubleNumericEntryLeftWheelView.getViewAdapter().getItemsCount() - 1) {
                    // Right items are tens of grams; the "%d0" format appends a zero to each
                    // label, so item 77 reads 770.
                    fragmentDoubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 77, "%d0"));
                    leftWheelViewAtMaxValue = true;
                } else {
                    fragmentDoubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 99, "%d0"));
                    leftWheelViewAtMaxValue = false;
                }

                String rightString = currentValueStringParts[1];
                Log.d(TAG, "rightString " + rightString);
                if (currentValueStringParts[1].length() > 3){
                    rightString = rightString.substring(0, 3);
                }
                // Leading zeros are dropped one at a time before parsing, e.g. "045" becomes "45".
                String firstDigit = rightString.substring(0, 1);
                if (firstDigit.equals("0")){
                    rightString = rightString.substring(1);
                }

                String secondDigit = rightString.substring(0, 1);
                if (secondDigit.equals("0")){
                    rightString = rightString.substring(1);
                }

                int currentValueRight = Integer.parseInt(rightString);
                // Integer division drops the single grams: "345" gives 345 / 10 = 34, shown as
                // 340, and "45" gives item 4.
                currentValueRight = (int)(currentValueRight / 10);
                fragmentDoubleNumericEntryRightWheelView.setCurrentItem(currentValueRight, false);

            }else{
                // 0 to 499 pounds and 0 to 15 ounces; these ranges never change, because the
                // scroll handler swaps adapters only in metric mode.
                fragmentDoubleNumericEntryLeftWheelView.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 499));
                fragmentDoubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 15));

                // The stored kilograms become pounds, and the fractional pound digits are passed
                // to getClosestOunce as "0.xxx"; its result, parsed as an int, is the ounce
                // wheel's index.
                float currentValueInPounds = NewCommonFunctions.convertKilogramsToPounds(currentValue);
                String currentValueInPoundsString = String.format(Locale.ENGLISH, "%.3f", currentValueInPounds);
                String[] currentValueInPoundsStringParts = currentValueInPoundsString.split("\\.");
                Log.d(TAG, "currentValue " + currentValue);
                Log.d(TAG, "currentValueInPoundsString " + currentValueInPoundsString);

                // otherValue is only logged, as whole pounds plus ounces over 16.
                double otherValue = Integer.parseInt(currentValueInPoundsStringParts[0]) + (Integer.parseInt(NewCommonFunctions.getClosestOunce("0." + currentValueInPoundsStringParts[1])) / 16.0);
                Log.d(TAG, "new converted pound=" + otherValue);


                int currentValueLeft = Integer.parseInt(currentValueInPoundsStringParts[0]);
                fragmentDoubleNumericEntryLeftWheelView.setCurrentItem(currentValueLeft, false);

                int currentValueRight = Integer.parseInt(NewCommonFunctions.getClosestOunce("0." + currentValueInPoundsStringParts[1]));
                fragmentDoubleNumericEntryRightWheelView.setCurrentItem(currentValueRight, false);
            }

        }else{
            if (AppInstanceData.isMetric){
                // 0 to 30 meters; at 30 the right wheel allows at most 45 cm, matching the 30.45 m
                // cap.
                fragmentDoubleNumericEntryLeftWheelView.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 30));
                // Two decimals give meters and centimeters, e.g. 1.52 splits into "1" and "52",
                // placing the wheels at 1 and 52.
                String currentValueString = String.format(Locale.ENGLISH, "%.2f", currentValue);
                String[] currentValueStringParts = currentValueString.split("\\.");
                Log.d(TAG, "currentValueString " + currentValueString);

                String leftString = currentValueStringParts[0];
                int currentValueLeft = Integer.parseInt(leftString);
                fragmentDoubleNumericEntryLeftWheelView.setCurrentItem(currentValueLeft, false);

                if (fragmentDoubleNumericEntryLeftWheelView.getCurrentItem() == fragmentDoubleNumericEntryLeftWheelView.getViewAdapter().getItemsCount() - 1) {
                    leftWheelViewAtMaxValue = true;
                    fragmentDoubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 45));
                } else {
                    fragmentDoubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 99));
                    leftWheelViewAtMaxValue = false;
                }
                String rightString = currentValueStringParts[1];
                if (currentValueStringParts[1].length() > 2){
                    rightString = rightString.substring(0, 1);
                }
                // A leading zero is removed before parsing, so "05" becomes 5 and "00" becomes 0.
                String firstDigit = rightString.substring(0, 1);
                if (firstDigit.equals("0")){
                    rightString = rightString.substring(1);
                }

                int currentValueRight = Integer.parseInt(rightString);
                fragmentDoubleNumericEntryRightWheelView.setCurrentItem(currentValueRight, false);

            }else{

                // 0 to 99 feet and 0 to 11 inches; like the pound and ounce wheels, these ranges
                // stay fixed.
                fragmentDoubleNumericEntryLeftWheelView.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 99));
                fragmentDoubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 11));

                // Feet follow the same path as pounds: the whole feet place the left wheel, and
                // getClosestInch turns the fractional feet into the inch wheel's index.
                float currentValueInFeet = NewCommonFunctions.convertMetersToFeet(currentValue);
                String currentValueInFeetString = String.format(Locale.ENGLISH, "%.3f", currentValueInFeet);
                String[] currentValueInFeetStringParts = currentValueInFeetString.split("\\.");
                Log.d(TAG, "currentValueInFeetString " + currentValueInFeetString);

                int currentValueLeft = Integer.parseInt(currentValueInFeetStringParts[0]);
                fragmentDoubleNumericEntryLeftWheelView.setCurrentItem(currentValueLeft, false);

                int currentValueRight = Integer.parseInt(NewCommonFunctions.getClosestInch("0." + currentValueInFeetStringParts[1]));
                fragmentDoubleNumericEntryRightWheelView.setCurrentItem(currentValueRight, false);

            }
        }
    }

    /**
     * Finds the views and wires the listeners; it must run before updateScreen, which uses every
     * wheel and label found here.
     */
    private void createControlReferences(View view){
        fragmentDoubleNumericEntryMainLinearLayout = (LinearLayout)view.findViewById(R.id.fragmentDoubleNumericEntryMainLinearLayout);
        fragmentDoubleNumericEntryMainLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //nothing, but consumes clicks so they don't reach the views underneath
            }
        });
        fragmentDoubleNumericEntryRemoveImageImageView = (ImageView)view.findViewById(R.id.fragmentDoubleNumericEntryRemoveImageImageView);
        // A completed tap on the remove icon only broadcasts the request; the fragment does not
        // remove itself here.
        fragmentDoubleNumericEntryRemoveImageImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressRemove();
                return false;
            }
        });
        fragmentDoubleNumericEntryLeftTextView = (TextView)view.findViewById(R.id.fragmentDoubleNumericEntryLeftTextView) ;
        fragmentDoubleNumericEntryRightTextView = (TextView)view.findViewById(R.id.fragmentDoubleNumericEntryRightTextView);

        fragmentDoubleNumericEntryLeftWheelView = (WheelView)view.findViewById(R.id.fragmentDoubleNumericEntryLeftWheelView);
        fragmentDoubleNumericEntryRightWheelView = (WheelView)view.findViewById(R.id.fragmentDoubleNumericEntryRightWheelView);

        // One listener serves both wheels: tapping an item scrolls that wheel to it with
        // animation.
        OnWheelClickedListener onWheelClickedListener = new OnWheelClickedListener() {
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex, true);
            }
        };
        fragmentDoubleNumericEntryLeftWheelView.addClickingListener(onWheelClickedListener);
        fragmentDoubleNumericEntryRightWheelView.addClickingListener(onWheelClickedListener);
        fragmentDoubleNumericEntryLeftWheelView.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {

                // The value is rebuilt and broadcast before the right wheel is narrowed, so it
                // uses the old right item. The cap in didSetValue turns, e.g., 226 kg with right
                // item 90 (226.90) into 226.77, the same total the clamped wheel then shows.
                didSetValue();
                //ignore onScrollFinished events arriving after the fragment was removed
                if (isAdded()){
                    // Only a move onto the last item is acted on while the flag is false, and only
                    // a move off it while true, so settling twice on the same side changes
                    // nothing.
                    if (!leftWheelViewAtMaxValue){//could have passed top of value in which case we need to reset the right wheel
                        if (wheel.getCurrentItem() == wheel.getViewAdapter().getItemsCount() - 1) {
                            //this means that the left value has reached its max
                            leftWheelViewAtMaxValue = true;
                            if (isWeight) {
                                if (AppInstanceData.isMetric) {
                                    fragmentDoubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 77, "%d0"));
                                }
                            } else {
                                if (AppInstanceData.isMetric) {
                                    fragmentDoubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 45));
                                }
                            }
                            // Clamps the right wheel into the new range, e.g. item 90 becomes 77
                            // for metric weight. In imperial mode the adapter is unchanged, so the
                            // item is already within range and the check does nothing.
                            int wheelLimit = fragmentDoubleNumericEntryRightWheelView.getViewAdapter().getItemsCount() - 1;
                            if (fragmentDoubleNumericEntryRightWheelView.getCurrentItem() > wheelLimit) {
                                fragmentDoubleNumericEntryRightWheelView.setCurrentItem(wheelLimit);
                            }
                        }
                    } else {
                        if (wheel.getCurrentItem() != wheel.getViewAdapter().getItemsCount() - 1) {
                            //this means that the left value has been reduced from its max
                            leftWheelViewAtMaxValue = false;
                            // Restoring the full 0 to 99 range leaves the right item where it was,
                            // since 77 or 45 is already within it.
                            if (isWeight) {
                                if (AppInstanceData.isMetric) {
                                    fragmentDoubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 99, "%d0"));
                                }
                            } else {
                                if (AppInstanceData.isMetric) {
                                    fragmentDoubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 99));
                                }
                            }
                        }
                    }
                }else{
                    Log.d(TAG, "OnScrollFinished being called after DoubleNumiericFragment has been removed");
                }


            }
        });
        fragmentDoubleNumericEntryRightWheelView.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // Moving the right wheel cannot change the left wheel's range, so only the value
                // is rebuilt and broadcast.
                didSetValue();
            }
        });
    }

    /**
     * Broadcasts on the app's shared action, with broadcastAction naming this fragment and
     * DID_PRESS_REMOVE set to the string "TRUE".
     */
    private void didPressRemove(){
        Intent intent = new Intent("com.velnevel.fishhunter.broadcast");
        intent.putExtra("broadcastAction", "DOUBLE_NUMERIC_ENTRY_FRAGMENT");
        intent.putExtra("DID_PRESS_REMOVE", "TRUE");
        getActivity().sendBroadcast(intent);
    }

    /**
     * Combines the wheels into kilograms or meters. Metric values are the whole part plus the
     * right item / 100, e.g. 12 and 34 give 12.34 kg. Imperial values convert pounds and ounces /
     * 16, or feet and inches / 12, separately and add them. The result is capped, then sent with
     * DID_PRESS_SET and NEW_WEIGHT or NEW_LENGTH as a float.
     */
    private void didSetValue(){
        if (isWeight){
            if (AppInstanceData.isMetric){
                currentValue = fragmentDoubleNumericEntryLeftWheelView.getCurrentItem() + (fragmentDoubleNumericEntryRightWheelView.getCurrentItem() / 100.0f);
                if (currentValue > 226.77f){//500 pounds
                    currentValue = 226.77f;
                }
            }else{
                int weightLeft = fragmentDoubleNumericEntryLeftWheelView.getCurrentItem();
                int weightRight = fragmentDoubleNumericEntryRightWheelView.getCurrentItem();
                // Each part is converted on its own, e.g. 10 lb 8 oz converts 10 pounds and 8 / 16
                // = 0.5 pounds, and the sum is stored.
                currentValue = NewCommonFunctions.convertPoundsToKilograms(weightLeft) + NewCommonFunctions.convertPoundsToKilograms(weightRight / 16.0f);
                Log.d(TAG, "current value in kg=" + currentValue);
                if (currentValue > 226.77f){//500 pounds
                    currentValue = 226.77f;
                }
            }
        }else{
            if (AppInstanceData.isMetric){
                currentValue = fragmentDoubleNumericEntryLeftWheelView.getCurrentItem() + (fragmentDoubleNumericEntryRightWheelView.getCurrentItem() / 100.0f);
                if (currentValue > 30.45f){//100 feet
                    currentValue = 30.45f;
                }
            }else{

                int meterLeft = fragmentDoubleNumericEntryLeftWheelView.getCurrentItem();
                int meterRight = fragmentDoubleNumericEntryRightWheelView.getCurrentItem();
                // Same approach as pounds, e.g. 5 ft 6 in converts 5 feet and 6 / 12 = 0.5 feet.
                currentValue = NewCommonFunctions.convertFeetToMeters(meterLeft) + NewCommonFunctions.convertFeetToMeters(meterRight / 12.0f);
                //allow no more than 99 feet 11
                if (currentValue > 30.45f){//100 feet
                    currentValue = 30.45f;
                }
            }

        }

        Intent intent = new Intent("com.velnevel.fishhunter.broadcast");
        intent.putExtra("broadcastAction", "DOUBLE_NUMERIC_ENTRY_FRAGMENT");
        intent.putExtra("DID_PRESS_SET", "TRUE");
        float value = currentValue;
        if (isWeight){
            intent.putExtra("NEW_WEIGHT", value);
        }else{
            intent.putExtra("NEW_LENGTH", value);
        }
        // Wheel listeners can fire after removal; without an attached activity no broadcast is
        // sent, though currentValue is still updated.
        if (isAdded()){
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Removes the fragment through the activity's support fragment manager when there is one;
     * otherwise it records the request so onAttach can remove it once an activity is available.
     */
    public void removeFragment(){
        FragmentManager fragmentManager;
        if (getActivity() != null){
            fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction().remove(this).commit();
        }else{
            delayRemoveFragment = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Performs a removal requested while detached, clearing the flag first so the removal runs
        // once.
        if (delayRemoveFragment){
            delayRemoveFragment = false;
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null){
                FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                if (fragmentManager != null){
                    fragmentManager.beginTransaction().remove(this).commit();
                }
            }
        }
    }
}
