/*
 * Builds the sonar range overlay, labels the three range buttons in meters or feet according to
 * AppInstanceData.isMetric, and keeps the autoranging flag in the settings database under
 * SONAR_AUTORANGING. onCreateView gives the range buttons no touch listener. They are wired or
 * disabled only when setAutorangeStatus runs. That method reads the stored flag, updates the
 * checkbox image, broadcasts SET_AUTORANGE and enables the range buttons only while autoranging is
 * off. Tapping the checkbox or its label toggles the stored flag and reruns that path, so the
 * checkbox and the button state always follow the database value.
 */
package com.velnevel.fishhunter.fragments;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;

/**
 * Overlay for choosing the sonar range or turning autoranging on. It never calls the host
 * directly: every request goes out as a broadcast on "com.velnevel.fishhunter.broadcast", with
 * broadcastAction set to "SONAR_RANGE_SETTINGS_FRAGMENT".
 */
public class SonarRangeSettingsFragment extends Fragment {

	/**
	 * Filled by createControlReferences; they stay null until onCreateView has run, which is why
	 * onDestroy checks them.
	 */
	private LinearLayout sonarRangeSettingsRootLinearLayout, dismissSonarRangeSettingsFragmentLinearLayout;
	private TextView tenMetersTextView, twentyMetersTextView, thirtyMetersTextView, autorangingTextView;
	private ImageView tenMetersImageView, twentyMetersImageView, thirtyMetersImageView, autorangingImageView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.sonar_range_settings, container, false);
		createControlReferences(rootView);
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Releases the bitmaps behind the three range images. The null checks cover the case where
		// onCreateView never ran. The bitmaps are shared through the resource cache, so they are only detached.
		if(tenMetersImageView!=null) {
			if (tenMetersImageView.getDrawable() instanceof BitmapDrawable) {
				tenMetersImageView.setImageDrawable(null);
			}
		}
		
		if(twentyMetersImageView!=null) {
			if (twentyMetersImageView.getDrawable() instanceof BitmapDrawable) {
				twentyMetersImageView.setImageDrawable(null);
			}
		}

		if(thirtyMetersImageView!=null) {
			if (thirtyMetersImageView.getDrawable() instanceof BitmapDrawable) {
				thirtyMetersImageView.setImageDrawable(null);
			}
		}
	}

	private void createControlReferences(View rootView) {
		
		sonarRangeSettingsRootLinearLayout = (LinearLayout) rootView.findViewById(R.id.sonarRangeSettingsRootLinearLayout);
		// swallows clicks so they don't reach the views underneath
		sonarRangeSettingsRootLinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		dismissSonarRangeSettingsFragmentLinearLayout = (LinearLayout) rootView.findViewById(R.id.dismissSonarRangeSettingsFragmentLinearLayout);
		dismissSonarRangeSettingsFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				didPressDismissSonarRangeSettings();
			}
		});
		
		tenMetersTextView = (TextView) rootView.findViewById(R.id.tenMetersTextView);
		// Imperial labels use 33 ft per 10 m step: 10 m is about 32.8 ft, rounded to 33, so 20 m
		// and 30 m become 66 and 99. Only the text changes; the position sent by setNewRangeScale
		// is the same in both unit systems.
		if(AppInstanceData.isMetric) {
			tenMetersTextView.setText("10 "+getResources().getString(R.string.meters));
		} else {
			tenMetersTextView.setText("33 "+getResources().getString(R.string.feet));
		}
		tenMetersImageView = (ImageView) rootView.findViewById(R.id.tenMetersImageView);
		
		twentyMetersTextView = (TextView) rootView.findViewById(R.id.twentyMetersTextView);
		if(AppInstanceData.isMetric) {
			twentyMetersTextView.setText("20 "+getResources().getString(R.string.meters));
		} else {
			twentyMetersTextView.setText("66 "+getResources().getString(R.string.feet));
		}
		twentyMetersImageView = (ImageView) rootView.findViewById(R.id.twentyMetersImageView);
		
		thirtyMetersTextView = (TextView) rootView.findViewById(R.id.thirtyMetersTextView);
		if(AppInstanceData.isMetric) {
			thirtyMetersTextView.setText("30 "+getResources().getString(R.string.meters));
		} else {
			thirtyMetersTextView.setText("99 "+getResources().getString(R.string.feet));
		}
		thirtyMetersImageView = (ImageView) rootView.findViewById(R.id.thirtyMetersImageView);
		
		autorangingImageView = (ImageView) rootView.findViewById(R.id.autorangingImageView);
		// The checkbox image and its text label below run the same toggle.
		autorangingImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			
			@Override
			public boolean onSuccessfulClick() {
				didPressAutorange();
				
				return false;
			}
		});
		
		autorangingTextView = (TextView) rootView.findViewById(R.id.autorangingTextView);
		autorangingTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				didPressAutorange();
			}
		});

	}

	private void didPressAutorange() {
		
		// insert new values to DB 
		boolean oldSetting = getSonarAutorangeSetting();
		// The new value must be stored before setAutorangeStatus runs, because that method reads
		// the flag back from the database. Example: stored true becomes false, so the checkbox
		// turns unchecked, SET_AUTORANGE false is broadcast and the range buttons are enabled.
		AppInstanceData.myFhDbHelper.inserSettingValueToSettingTableDB("SONAR_AUTORANGING", !oldSetting);
		
		setAutorangeStatus();
	}
	
	/**
	 * Static so it can be read without an instance; true is passed as the fallback value, so
	 * autoranging counts as on by default.
	 */
	public static boolean getSonarAutorangeSetting() {
		boolean isAutorangingOn = AppInstanceData.myFhDbHelper.getSettingTableValueAndInsertOnFail("SONAR_AUTORANGING", true);
		return isAutorangingOn;
	}
	
	/**
	 * Needs the views from onCreateView and an attached activity for the broadcast, so it must run
	 * only after the view has been created.
	 */
	public void setAutorangeStatus() {
		
		Intent setAutoRangeIntent = new Intent("com.velnevel.fishhunter.broadcast")
			.putExtra("broadcastAction", "SONAR_RANGE_SETTINGS_FRAGMENT");
				
		if(getSonarAutorangeSetting()) {
			autorangingImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_checked_41x39));
			setAutoRangeIntent.putExtra("SET_AUTORANGE", true);
		} else {
			autorangingImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_layer_checkbox_unchecked_41x39));
			setAutoRangeIntent.putExtra("SET_AUTORANGE", false);
		}
		
		getActivity().sendBroadcast(setAutoRangeIntent);
		
		// set scale buttons' access to buttons on local fragment
		setRangeButtonAccess(!getSonarAutorangeSetting());
		
	}
	
	/**
	 * With true, each range image gets a new touch listener and its label turns black. With false,
	 * the listeners are removed and the labels grayed, so taps on the images do nothing while
	 * autoranging is on. Each call replaces the listeners, so repeated calls don't stack handlers.
	 */
	private void setRangeButtonAccess(boolean areScaleButtonsOn) {
		
		if(areScaleButtonsOn) {
			tenMetersImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
				
				@Override
				public boolean onSuccessfulClick() {
					setNewRangeScale(0); // 0 is the position of 10 m button
					return false;
				}
			});
			tenMetersTextView.setTextColor(getResources().getColor(R.color.black));
			
			twentyMetersImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
				
				@Override
				public boolean onSuccessfulClick() {
					setNewRangeScale(1); // 1 is the position of 20 m button
					return false;
				}
			});
			twentyMetersTextView.setTextColor(getResources().getColor(R.color.black));
			
			thirtyMetersImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
				
				@Override
				public boolean onSuccessfulClick() {
					setNewRangeScale(2); // 2 is the position of 30 m button
					return false;
				}
			});
			thirtyMetersTextView.setTextColor(getResources().getColor(R.color.black));
			
		} else {
			tenMetersImageView.setOnTouchListener(null);
			twentyMetersImageView.setOnTouchListener(null);
			thirtyMetersImageView.setOnTouchListener(null);
			
			tenMetersTextView.setTextColor(getResources().getColor(R.color.light_gray));
			twentyMetersTextView.setTextColor(getResources().getColor(R.color.light_gray));
			thirtyMetersTextView.setTextColor(getResources().getColor(R.color.light_gray));
		}
	}
	
	/**
	 * Example: position 1, the 20 m / 66 ft button, sends SET_NEW_RANGE_SCALE 1 and
	 * SET_NEW_PULSE_SCALE 7.
	 */
	private void setNewRangeScale(int rangeScalePosition) {
		
		Intent changeRangeIntent = new Intent("com.velnevel.fishhunter.broadcast")
		.putExtra("broadcastAction", "SONAR_RANGE_SETTINGS_FRAGMENT");
		
		changeRangeIntent.putExtra("SET_NEW_RANGE_SCALE", rangeScalePosition);
		
		// the range position is sent together with a matching pulse scale
		int newPulseScale = 3;
		
		// Any position outside 0 to 4 keeps the initial pulse scale of 3, the same as position 0.
		switch (rangeScalePosition) {
		case 0:
			newPulseScale = 3;
			break;
		case 1:
			newPulseScale = 7;
			break;
		case 2:
			newPulseScale = 12;
			break;
		case 3:
			newPulseScale = 13;
			break;
		case 4:
			newPulseScale = 14;
			break;

		default:
			break;
		}
		changeRangeIntent.putExtra("SET_NEW_PULSE_SCALE", newPulseScale);
		
		getActivity().sendBroadcast(changeRangeIntent);

	}

	
	/*
	 * Closing fragment
	 */
	private void didPressDismissSonarRangeSettings() {
		
		// The flag travels as the string "TRUE", not a boolean, so the receiver must read it as a
		// string. This method does not remove the fragment; removeFragment does.
		Intent dismissSettingsIntent = new Intent("com.velnevel.fishhunter.broadcast")
			.putExtra("broadcastAction", "SONAR_RANGE_SETTINGS_FRAGMENT");

		dismissSettingsIntent.putExtra("DISMISS_SONAR_RANGE_SETTINGS_FRAGMENT", "TRUE");
		
		getActivity().sendBroadcast(dismissSettingsIntent);

	}
	
	public void removeFragment() {
		
		// Skipped once the fragment is detached, since there is then no activity to get a fragment
		// manager from. commit schedules the removal instead of running it at once.
		if (this.getActivity() != null) {
			this.getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		}
	}

}
