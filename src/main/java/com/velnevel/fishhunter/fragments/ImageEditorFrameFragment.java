/*
 * Inflates the image-frame layout once per fragment instance and keeps that view for later
 * onCreateView calls. Its ViewHolder is stored as the root view's tag, which is how the cached
 * path gets it back. After inflation or reuse the holder goes to decodeArguments, and a one-shot
 * layout listener then makes the frame image square.
 */
package com.velnevel.fishhunter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

public class ImageEditorFrameFragment extends Fragment {
    public int imageResId;
    /**
     * Non-null after the first onCreateView, so inflation and the findViewById lookups happen only
     * once per instance.
     */
    private View rootView;
    private ViewHolder mViewHolder;

    public static final String ARG_SECTION_NUMBER = "section_number";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_image_frame, container, false);
            mViewHolder = new ViewHolder();
            mViewHolder.swipingSection = (RelativeLayout) rootView.findViewById(R.id.imageEditorFrameFragmentSwipingSectionRelativeLayout);
            // Passing null leaves both sections with no touch listener, so touches fall through to
            // the views' default handling.
            mViewHolder.swipingSection.setOnTouchListener(null);
            mViewHolder.nonSwipingSection = (RelativeLayout) rootView.findViewById(R.id.imageEditorFrameFragmentNonSwipingSectionRelativeLayout);
            mViewHolder.nonSwipingSection.setOnTouchListener(null);

            mViewHolder.frameImage = (ImageView) rootView.findViewById(R.id.imageEditorFrameFragmentFrameImageView);
            mViewHolder.frameTitle = (TextView) rootView.findViewById(R.id.imageEditorFrameFragmentFrameTitleTextView);

            rootView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) rootView.getTag();
        }
        decodeArguments(mViewHolder);



        // keep the frame image square by shrinking its longer side once laid out
        mViewHolder.frameImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes it one-shot; otherwise the requestLayout below
                // would trigger it again. Each onCreateView call adds a fresh listener.
                NewCommonFunctions.removeGlobalLayoutListener(mViewHolder.frameImage, this);

                int frameImageViewWidth = mViewHolder.frameImage.getMeasuredWidth();
                int frameImageViewHeight = mViewHolder.frameImage.getMeasuredHeight();

                // For a measured 300x400 the height becomes 300; for 500x320 the width becomes
                // 320. Equal sides skip the relayout.
                if (frameImageViewWidth != frameImageViewHeight) {
                    if (frameImageViewWidth < frameImageViewHeight) {
                        mViewHolder.frameImage.getLayoutParams().height = frameImageViewWidth;
                    } else {
                        mViewHolder.frameImage.getLayoutParams().width = frameImageViewHeight;
                    }
                    mViewHolder.frameImage.requestLayout();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void decodeArguments(ViewHolder holder) {

    }


    private class ViewHolder {
        private RelativeLayout swipingSection;
        private RelativeLayout nonSwipingSection;

        private ImageView frameImage;
        private TextView frameTitle;
    }
}
