/*
 * Covers the screen with a loading panel that swallows clicks and shows either an indeterminate
 * spinner or, when the COUNTER argument is true, a one-minute countdown. The title and the mode
 * come from the arguments during onCreateView. In counter mode a CountDownTimer updates a progress
 * bar and a seconds label every second. When the minute runs out, it presses back on the host if
 * the host is a FindFishV2Activity. The timer is cancelled in onDestroyView or through
 * disableCounter, and removeFragment takes the panel off its activity.
 */
package com.velnevel.fishhunter.floatingFragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.R;

public class LoadingFloatingFragment extends Fragment {

	public final String TAG = this.getClass().getSimpleName();

	/**
	 * Public, so callers can reach the inflated root.
	 */
	public RelativeLayout fragmentMainRootRelativeLayout;

	public static final String BUNDLE_KEY_TITLE_STRING = "TITLE";
	public static final String BUNDLE_KEY_COUNTER_STRING = "COUNTER";

	/**
	 * Set only when the host's class is exactly FindFishV2Activity (equals, so a subclass does not
	 * count); otherwise it stays null and the timer's finish does nothing.
	 */
	private FindFishV2Activity activity = null;
	
	private LinearLayout coverLoadingFloatingFragmentLinearLayout;
	private TextView loadingTitleTextView;
	private ProgressBar coverLoadingFloatingFragmentProgressBar;
	private RelativeLayout coverLoadingFloatingFragmentCounterRelativeLayout;
	private ProgressBar coverLoadingFloatingFragmentSpinningCounterProgressbar;
	private TextView coverLoadingFloatingFragmentSpinningCounterTextView;

	private CountDownTimer countDownTimer;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// root element must be a relativeLayout
		fragmentMainRootRelativeLayout = (RelativeLayout) inflater.inflate(
				R.layout.fragment_floating_loading, container, false);
		
		ViewGroup viewGroup = (ViewGroup) fragmentMainRootRelativeLayout
				.findViewById(R.id.mainFloatingFragmentContainer);
		
		createControlReferences(fragmentMainRootRelativeLayout); 

		
		// Runs after createControlReferences, which may already have started the timer; the timer
		// only reads this field when it finishes a minute later.
		if(getActivity() != null && getActivity().getClass().equals(FindFishV2Activity.class))
			activity = (FindFishV2Activity) getActivity();
			
		return fragmentMainRootRelativeLayout;
	}

	private void createControlReferences(View rootView) {

		Bundle bundle = getArguments();
		String titleString = bundle.getString(BUNDLE_KEY_TITLE_STRING);
		// Counter mode is off unless the caller sets COUNTER; the title is null if absent.
		boolean isCounter = bundle.getBoolean(BUNDLE_KEY_COUNTER_STRING, false);
		
		loadingTitleTextView = (TextView) rootView
				.findViewById(R.id.loadingTitleTextView);
		loadingTitleTextView.setText(titleString);
		
		coverLoadingFloatingFragmentLinearLayout = (LinearLayout) rootView
				.findViewById(R.id.coverLoadingFloatingFragmentLinearLayout);
		// The empty listener still makes the cover clickable, so taps stop here instead of
		// reaching the views underneath.
		coverLoadingFloatingFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// consume clicks on the cover
			}});
				

		coverLoadingFloatingFragmentProgressBar = (ProgressBar) rootView
				.findViewById(R.id.coverLoadingFloatingFragmentProgressBar);

		coverLoadingFloatingFragmentCounterRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.coverLoadingFloatingFragmentCounterRelativeLayout);
		
		coverLoadingFloatingFragmentSpinningCounterProgressbar = (ProgressBar) rootView
				.findViewById(R.id.coverLoadingFloatingFragmentSpinningCounterProgressbar);

		coverLoadingFloatingFragmentSpinningCounterTextView =(TextView) rootView
				.findViewById(R.id.coverLoadingFloatingFragmentSpinningCounterTextView);
		
		// Counter mode swaps the indeterminate bar for the counter layout before starting the
		// timer.
		if(isCounter)
		{
			coverLoadingFloatingFragmentProgressBar.setVisibility(View.GONE);
			coverLoadingFloatingFragmentCounterRelativeLayout.setVisibility(View.VISIBLE);

			startNewCounter();
		}
	}

	@Override
	public void onDestroyView() {
		// Cancels the timer before the views go, so later ticks don't write to them.
		disableCounter();
		super.onDestroyView();
	}

	public void removeFragment() {
		FragmentActivity activity = getActivity();
		if(activity != null)
		{			
			Fragment existingFragment = (Fragment)this;			
		    FragmentManager manager = activity.getSupportFragmentManager();
		    // commitAllowingStateLoss lets the removal go ahead even after the activity has saved
		    // its state, where commit would throw.
		    manager.beginTransaction().remove(existingFragment).commitAllowingStateLoss();
		}			
		// no way to do the work if there is no activity

	}
	
	private void startNewCounter()
	{		
		// one minute countdown, ticking every second
		countDownTimer = new CountDownTimer(60000, 1000) {

		     @Override
		     public void onTick(long millisUntilFinished) {
		    	 // The cast happens before the division, and integer division truncates: 44,999 ms
		    	 // left gives 44 shown and 16 elapsed. The label counts down from 59 while the
		    	 // bar's progress counts up.
		    	 int untilFinishInt = (int) millisUntilFinished/1000;
		    	 int secondsElapsed = 60 - untilFinishInt;		    	 
		    	 
		    	 coverLoadingFloatingFragmentSpinningCounterProgressbar.setProgress(secondsElapsed);
		    	 coverLoadingFloatingFragmentSpinningCounterTextView.setText(String.valueOf(untilFinishInt));
		     }

		     @Override
		     public void onFinish() {
		    	 // back out when the countdown runs out
		    	 if(activity != null)
		    		 activity.onBackPressed();
		     }
		  };
		  countDownTimer.start();
	}
	
	public void disableCounter()
	{
		// Nulling the field means a second call, such as from onDestroyView after a manual cancel,
		// does nothing.
		if(countDownTimer != null) // cancel existing countdown timer if exists
		{
			countDownTimer.cancel();
			countDownTimer = null;
		}
		
	}
	
}
