/*
 * Shows two wheel pickers that together enter one weight or length: whole units on the left and a
 * fractional unit on the right. Mode and starting value come from the launching intent. The chosen
 * value is sent back as CURRENT_VALUE when the screen closes. currentValue is always kept in
 * kilograms or meters. When AppInstanceData.isMetric is false, the wheels show pounds and ounces
 * or feet and inches, and the values are converted when the wheels are read and set. onResume
 * positions the wheels from currentValue, and each finished scroll rebuilds currentValue from both
 * wheels.
 */
package com.velnevel.fishhunter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.Locale;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class DoubleNumericEntryActivity extends FragmentActivity {

	@SuppressWarnings("unused")
	public final String TAG = this.getClass().getSimpleName();	
	
	/**
	 * Chooses between weight and length in every branch below; it stays false when the IS_WEIGHT
	 * extra is absent.
	 */
	private boolean isWeight;
	/**
	 * Stored in kilograms (weight) or meters (length) even when the wheels show imperial units. It
	 * stays 0 when no START_VALUE extra is given.
	 */
	private float currentValue;
		
	private RelativeLayout backButtonRelativeLayout;
	private TextView doubleNumericEntryLeftTextView;
	private TextView doubleNumericEntryRightTextView;
	private WheelView doubleNumericEntryLeftWheelView;
	private WheelView doubleNumericEntryRightWheelView;
	/**
	 * Records whether the left wheel sits on its last item. The left scroll listener uses it to
	 * swap the right wheel's range only when the left wheel moves onto or off that item.
	 */
	private boolean leftWheelViewAtMaxValue;
	
	private TextView titleTextView;
	private ImageView backButtonImageView;
	
	
	// *******************************************************************************************************
	//
	//
	// Android Lifecycle Methods
	//
	//
	// *******************************************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_double_numeric_entry);		
		// Must run before createControlReferences, which picks the title from isWeight.
		decodeExtras();
		createControlReferences();		
	}
	
	/**
	 * 
	 * decodeExtras
	 * 
	 * Called from onCreate(). Decode the Bundle data passed to this Activity, if any.
	 * 
	 */	
	private void decodeExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("IS_WEIGHT")) {
				isWeight = extras.getBoolean("IS_WEIGHT");
			}	
			if (extras.containsKey("START_VALUE")) {
				float start_value = extras.getFloat("START_VALUE");
				// A negative start such as -3.2 becomes 0.0, so the left wheel never receives a
				// negative index.
				if (start_value < 0) {
					currentValue = 0.0f;
				} else {
					currentValue = start_value;
				}
			}				
		}
	}	

	/**
	 * 
	 * onResume
	 * 
	 * Called to resume the activity from being paused. Refreshes the screen
	 * with the current value.
	 * 
	 */		
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the wheels are re-derived from currentValue rather than kept
		// from their last positions.
		updateScreen();
	}
	
	
	// *******************************************************************************************************
	//
	//
	// Screen methods
	//
	//
	// *******************************************************************************************************
	/**
	 * 
	 * updateScreen
	 * 
	 * Called from onResume(). Update the screen with all the current data.
	 * 
	 */	
	private void updateScreen() {		
		
		// Add the bottom labels
		if (isWeight) {
			if (AppInstanceData.isMetric) {
				doubleNumericEntryLeftTextView.setText(R.string.kgs);
				doubleNumericEntryRightTextView.setText(R.string.grams);
			} else {
				doubleNumericEntryLeftTextView.setText(R.string.lbs);
				doubleNumericEntryRightTextView.setText(R.string.ounces);
			}
		} else {
			if (AppInstanceData.isMetric) {
				doubleNumericEntryLeftTextView.setText(R.string.meters);
				doubleNumericEntryRightTextView.setText(R.string.cm);
			} else {
				doubleNumericEntryLeftTextView.setText(R.string.feet);
				doubleNumericEntryRightTextView.setText(R.string.inches);
			}
		}
		
		// Load up our wheelview
		if (isWeight) {
			if (AppInstanceData.isMetric) {
				// Metric weight: the left wheel offers 0 to 226 kg. For 12.345, "%.3f" gives
				// "12.345", which splits into "12" and "345", so the left item is 12.
				doubleNumericEntryLeftWheelView.setViewAdapter(new NumericWheelAdapter(getApplicationContext(), 0, 226));
				String[] valueParts = String.format(Locale.ENGLISH, "%.3f", currentValue).split("\\.");
				int left = Integer.parseInt(valueParts[0]);			
				doubleNumericEntryLeftWheelView.setCurrentItem(left, false);	
				
				// On the last left item (226 kg), the right wheel is limited to 0..77 so the pair
				// cannot exceed the 226.77 cap applied in didSetValue.
				if (doubleNumericEntryLeftWheelView.getCurrentItem() == (doubleNumericEntryLeftWheelView.getViewAdapter().getItemsCount()-1)) {
					// The "%d0" format shows each index with a trailing zero, so item 34 reads
					// "340" (grams), matching the index/100 kg used by didSetValue.
					doubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getApplicationContext(), 0, 77, "%d0"));
					leftWheelViewAtMaxValue = true;
				} else {
					doubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getApplicationContext(), 0, 99, "%d0"));
					leftWheelViewAtMaxValue = false;
				}
				String currentValueDecimalString = valueParts[1];
				if (valueParts[1].length() > 3) {
					currentValueDecimalString = valueParts[1].substring(0, 3);
				}	
				// Up to two leading zeros are stripped before parsing: "050" becomes "50", "005"
				// becomes "5", and "000" becomes "0".
				if (currentValueDecimalString.substring(0, 1).equals("0")) {
					currentValueDecimalString = currentValueDecimalString.substring(1);
				}
				if (currentValueDecimalString.substring(0, 1).equals("0")) {
					currentValueDecimalString = currentValueDecimalString.substring(1);
				}
				int parsed = Integer.parseInt(currentValueDecimalString);
				// Three fraction digits are reduced to hundredths of a kilogram: "345" gives 345 /
				// 10 = 34, so the right item is 34 (0.34 kg).
				parsed = parsed / 10;
				doubleNumericEntryRightWheelView.setCurrentItem(parsed, false);
			} else {
				doubleNumericEntryLeftWheelView.setViewAdapter(new NumericWheelAdapter(getApplicationContext(), 0, 499));
				doubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getApplicationContext(), 0, 15));	
				
				// Imperial weight: kilograms are converted to pounds for display. The integer part
				// selects the pound item from 0 to 499.
				float pounds = NewCommonFunctions.convertKilogramsToPounds(currentValue);
				String[] valueParts = String.format(Locale.ENGLISH, "%.3f", pounds).split("\\.");
				int left = Integer.parseInt(valueParts[0]);			
				doubleNumericEntryLeftWheelView.setCurrentItem(left, false);		
				// The fractional pound text, for example "0.500", is passed to getClosestOunce,
				// and its result is parsed as the ounce index from 0 to 15.
				int right = Integer.parseInt(NewCommonFunctions.getClosestOunce("0." + valueParts[1]));
				doubleNumericEntryRightWheelView.setCurrentItem(right, false);
			}
		} else {
			if (AppInstanceData.isMetric) {
				doubleNumericEntryLeftWheelView.setViewAdapter(new NumericWheelAdapter(this, 0, 30));
				// Metric length: "%.2f" leaves exactly two decimals. For 1.05, the fraction "05"
				// loses its leading zero and becomes item 5 (5 cm).
				String[] valueParts = String.format(Locale.ENGLISH, "%.2f", currentValue).split("\\.");
				int left = Integer.parseInt(valueParts[0]);			
				doubleNumericEntryLeftWheelView.setCurrentItem(left, false);		
				
				// On the last left item (30 m), the right wheel is limited to 0..45, matching the
				// 30.45 m cap in didSetValue.
				if (doubleNumericEntryLeftWheelView.getCurrentItem() == (doubleNumericEntryLeftWheelView.getViewAdapter().getItemsCount()-1)) {
					leftWheelViewAtMaxValue = true;
					doubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(this, 0, 45));		
				} else {
					doubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(this, 0, 99));
					leftWheelViewAtMaxValue = false;
				}
				String currentValueDecimalString = valueParts[1];
				if (valueParts[1].length() > 2) {
					currentValueDecimalString = valueParts[1].substring(0, 1);
				}			
				if (currentValueDecimalString.substring(0, 1).equals("0")) {
					currentValueDecimalString = currentValueDecimalString.substring(1);
				}
				int parsed = Integer.parseInt(currentValueDecimalString);
				doubleNumericEntryRightWheelView.setCurrentItem(parsed, false);
			} else {
				doubleNumericEntryLeftWheelView.setViewAdapter(new NumericWheelAdapter(this, 0, 99));
				doubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(this, 0, 11));				
				
				// Imperial length: meters become feet. The integer part picks the foot item from 0
				// to 99, and the fraction is handed to getClosestInch for the inch item from 0 to
				// 11.
				float feet = NewCommonFunctions.convertMetersToFeet(currentValue);
				String[] valueParts = String.format(Locale.ENGLISH, "%.3f", feet).split("\\.");
				int left = Integer.parseInt(valueParts[0]);			
				doubleNumericEntryLeftWheelView.setCurrentItem(left, false);			
				int right = Integer.parseInt(NewCommonFunctions.getClosestInch("0." + valueParts[1]));
				doubleNumericEntryRightWheelView.setCurrentItem(right, false);
			}
		}		
	}	
	
	
	// *******************************************************************************************************
	//
	//
	// NavigationBarView Delegate methods
	//
	//
	// *******************************************************************************************************	
	/**
	 * 
	 * didPressBackButton
	 * 
	 * Return the current value to the calling activity and close this screen.
	 * 
	 */	
	private void didPressBackButton() {		
		// The launching intent is reused as the result, so the extras it arrived with travel back
		// too. IS_WEIGHT is added only for weight.
		Intent iBundle = getIntent();	
		if (isWeight) {
			iBundle.putExtra("IS_WEIGHT", true);
		}
		// Always in kilograms or meters, whichever units were shown.
		iBundle.putExtra("CURRENT_VALUE", currentValue);
		this.setResult(Activity.RESULT_OK, iBundle);
		this.finish();
	}	
	
	
	// *******************************************************************************************************
	//
	//
	// System callback methods
	//
	//
	// *******************************************************************************************************		
	/**
	 * 
	 * onBackPressed
	 * 
	 * Called when the user has pressed the back button.
	 * 
	 */	
	public void onBackPressed() {
		// Routes the system back key through the same path as the navigation bar's back icon, so
		// the value is returned either way.
		didPressBackButton();
	}	
	
	
	
	// *******************************************************************************************************
	//
	//
	// Create all of the control references to layout items all at once in this method
	//
	//
	// *******************************************************************************************************
	/**
	 * 
	 * createControlReferences
	 * 
	 * Called from onCreate(). Create all of the control references to layout items all at once in this method
	 * 
	 */	
	private void createControlReferences() {
		titleTextView = (TextView) findViewById(R.id.tvNavBarViewTitle);
		if (isWeight) {			
			titleTextView.setText(getResources().getString(R.string.weight));
		} else {
			titleTextView.setText(getResources().getString(R.string.length));
		}
		
		backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.rlParentRelativeLayoutOfBackButton);		
		backButtonRelativeLayout.setVisibility(View.VISIBLE);
		backButtonImageView = (ImageView) findViewById(R.id.ivNavBarBackIconImageView);		
		// Tapping the back icon also returns the current value and closes the screen.
		backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
				 	@Override
		      	public boolean onSuccessfulClick() {			
		      		didPressBackButton();
		      		return false;
		      	}
				});
		
		
		doubleNumericEntryLeftTextView = (TextView) findViewById(R.id.doubleNumericEntryLeftTextView);
		doubleNumericEntryRightTextView = (TextView) findViewById(R.id.doubleNumericEntryRightTextView);
		doubleNumericEntryLeftWheelView = (WheelView) findViewById(R.id.doubleNumericEntryLeftWheelView);
		doubleNumericEntryRightWheelView = (WheelView) findViewById(R.id.doubleNumericEntryRightWheelView);
		// Shared by both wheels: tapping an item scrolls its wheel to that item with animation.
		OnWheelClickedListener wheelClickListener = new OnWheelClickedListener() {
	        public void onItemClicked(WheelView wheel, int itemIndex) {
	            wheel.setCurrentItem(itemIndex, true);
	        }
	    };	
	    doubleNumericEntryLeftWheelView.addClickingListener(wheelClickListener);
	    doubleNumericEntryRightWheelView.addClickingListener(wheelClickListener);
	    
	    
	    OnWheelScrollListener leftScrollListener = new OnWheelScrollListener() {
	        public void onScrollingStarted(WheelView wheel) {
	        }
	        public void onScrollingFinished(WheelView wheel) {
	        	// Update the value with the latest user input of all the number pickers
		    	didSetValue();

		    	// Check whether the left WheelView is on its last item
		    	int currentItem;
		    	// didSetValue has already run with the old right position. A left 226, right 90
		    	// pair reads as 226.90 and is capped to 226.77 there, before the right wheel is
		    	// clamped below.
		    	if (leftWheelViewAtMaxValue == false) {
		    		currentItem = wheel.getCurrentItem();
		    		if (currentItem == (wheel.getViewAdapter().getItemsCount()-1)) {
		    			leftWheelViewAtMaxValue = true;			    			
		    			if (isWeight) {
		    				if (AppInstanceData.isMetric) {
		    					// Only the metric modes shrink the right wheel. The imperial
		    					// ranges stay fixed and only the flag changes.
		    					doubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getApplicationContext(), 0, 77, "%d0"));
		    				}
		    			} else {
		    				if (AppInstanceData.isMetric) {
		    					doubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getApplicationContext(), 0, 45));
		    				}					
		    			}

		    			// If the user's right picker value is greater than the max allowed value, reset to the max
		    			// allowed value
		    			int maxItems = doubleNumericEntryRightWheelView.getViewAdapter().getItemsCount()-1;
		    			// When the right wheel was above the shortened range, for example item 90
		    			// against a maximum index of 77, it moves to that maximum.
		    			if (doubleNumericEntryRightWheelView.getCurrentItem() > maxItems) {
		    				doubleNumericEntryRightWheelView.setCurrentItem(maxItems);
		    			}
		    		}
		    	} else {
		    		currentItem = wheel.getCurrentItem();
		    		// Leaving the last left item restores the full 0..99 right range. The right
		    		// wheel's position is not changed.
		    		if (currentItem != (wheel.getViewAdapter().getItemsCount()-1)) {
		    			leftWheelViewAtMaxValue = false;		    			
		    			if (isWeight) {
		    				if (AppInstanceData.isMetric) {
		    					doubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getApplicationContext(), 0, 99, "%d0"));
		    				}
		    			} else {
		    				if (AppInstanceData.isMetric) {
		    					doubleNumericEntryRightWheelView.setViewAdapter(new NumericWheelAdapter(getApplicationContext(), 0, 99));
		    				}					
		    			}
		    		}
		    	}
	        }
	    };
	    
	    doubleNumericEntryLeftWheelView.addScrollingListener(leftScrollListener);	    

	    
	    // The right wheel only triggers a recompute; its range depends solely on the left wheel.
	    OnWheelScrollListener rightScrollListener = new OnWheelScrollListener() {
	        public void onScrollingStarted(WheelView wheel) {
	        }
	        public void onScrollingFinished(WheelView wheel) {
	        	// Update the value with the latest user input of all the number pickers
	        	didSetValue();	
	        }
	    };	    
	    doubleNumericEntryRightWheelView.addScrollingListener(rightScrollListener);  
	}	
	
	
	
	
	
	
	/**
	 * Rebuilds currentValue from both wheels after any scroll, converting imperial readings back
	 * to kilograms or meters and capping the result at each mode's maximum.
	 */
	private void didSetValue() {	
		if (isWeight) {
			if (AppInstanceData.isMetric) {
				// Metric: the left item plus the right item in hundredths, so left 12 and right 34
				// give 12.34 kg or 12.34 m.
				currentValue = doubleNumericEntryLeftWheelView.getCurrentItem() + (doubleNumericEntryRightWheelView.getCurrentItem() / 100.0f); 
				if (currentValue > 226.77f) {
					currentValue = 226.77f;
				}
			} else {
				int pounds = doubleNumericEntryLeftWheelView.getCurrentItem();
				int ounces = doubleNumericEntryRightWheelView.getCurrentItem();
				// Ounces are first made fractional pounds (8 oz gives 0.5 lb), and both parts are
				// converted to kilograms separately and summed.
				float kgPounds = NewCommonFunctions.convertPoundsToKilograms(pounds);
				float kgOunces = NewCommonFunctions.convertPoundsToKilograms(ounces / 16.0f);		
				currentValue = kgPounds + kgOunces;
				if (currentValue > 226.77f) {
					currentValue = 226.77f;
				}
		}
		} else {
			if (AppInstanceData.isMetric) {
				currentValue = doubleNumericEntryLeftWheelView.getCurrentItem() + (doubleNumericEntryRightWheelView.getCurrentItem() / 100.0f); 
				if (currentValue > 30.45f) {
					currentValue = 30.45f;
				}
			} else {
				int feet = doubleNumericEntryLeftWheelView.getCurrentItem();
				int inches = doubleNumericEntryRightWheelView.getCurrentItem();
				// Inches are made fractional feet (6 in gives 0.5 ft) before both parts are
				// converted to meters and summed, then capped like the metric length.
				float meterFeet = NewCommonFunctions.convertFeetToMeters(feet);
				float meterInches = NewCommonFunctions.convertFeetToMeters(inches / 12.0f);		
				currentValue = meterFeet + meterInches; 	
				if (currentValue > 30.45f) {
					currentValue = 30.45f;
				}
			}					
		}
	}	
}
