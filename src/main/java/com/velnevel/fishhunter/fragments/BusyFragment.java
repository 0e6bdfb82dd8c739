package com.velnevel.fishhunter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.R;

/**
 * Busy cover that the host adds over its root layout while a server call runs, and takes off
 * again with removeFragment. Taps on the cover are swallowed.
 */
public class BusyFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_loader, container, false);
		// a clickable root consumes taps so they do not reach views underneath
		rootView.setClickable(true);
		return rootView;
	}

	public void removeFragment() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}
