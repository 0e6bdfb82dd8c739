/*
 * Turns an ImageView into a two-state check box. The constructor makes the view visible and
 * clickable and registers the handler as its click listener. Each click flips the stored state,
 * and setCheck records it, copies it onto an attached UserInfo if one was given, then swaps the
 * drawable.
 */
package com.velnevel.fishhunter.data;

import android.view.View;
import android.widget.ImageView;

public class CheckBoxImageViewHandler implements View.OnClickListener {

	private boolean mIsCheckOn;
	private int mCheckBoxOnDrawableId;
	private int mCheckBoxOffDrawableId;

	private ImageView mCheckBoxImageView;
	private int mUserIdx;
	private UserInfo mUserInfo;

	public CheckBoxImageViewHandler(ImageView checkBoxImageView,
			int checkBoxOnDrawableId, int checkBoxOffDrawableId) {

		mCheckBoxImageView = checkBoxImageView;
		mCheckBoxImageView.setVisibility(View.VISIBLE);
		mCheckBoxImageView.setClickable(true);
		mCheckBoxImageView.setOnClickListener(this);

		mCheckBoxOnDrawableId = checkBoxOnDrawableId;
		mCheckBoxOffDrawableId = checkBoxOffDrawableId;

	}

	public void setUserIdx(int userIdx) {
		mUserIdx = userIdx;
	}

	public void updateUserInfoIsCheckOnOnClick(UserInfo userInfo) {
		mUserInfo = userInfo;
	}

	public int getUserIdx() {
		return mUserIdx;
	}

	public void setCheck(boolean isCheckOn) {
		mIsCheckOn = isCheckOn;

		if (mUserInfo != null) {
			mUserInfo.setCheckBoxOnForFollowing(isCheckOn);
		}

		// The drawable change is posted to the view's queue so setCheck can be called off the UI
		// thread. The runnable reads mIsCheckOn when it runs, so several quick calls all show the
		// last state.
		mCheckBoxImageView.post(new Runnable() {
			
			@Override
			public void run() {
				if (mIsCheckOn) {
					mCheckBoxImageView.setImageResource(mCheckBoxOnDrawableId);
				} else {
					mCheckBoxImageView.setImageResource(mCheckBoxOffDrawableId);
				}

				mCheckBoxImageView.invalidate();
			}
		});
		
	}

	@Override
	public void onClick(View view) {

		mIsCheckOn = !mIsCheckOn;
		setCheck(mIsCheckOn);

	}

}
