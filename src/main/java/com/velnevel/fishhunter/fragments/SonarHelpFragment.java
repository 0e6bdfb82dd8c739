/*
 * Shows one page of the sonar tutorial inside a FindFishV2Activity host, picking its title, text
 * and picture from the section-number argument and from the host's ice-fishing flag. onAttach
 * captures the host, and onCreateView inflates a portrait or landscape layout once and caches its
 * views in a ViewHolder stored as the root's tag. It then wires buttons that call back into the
 * host for paging or dismissing the tutorial, and finally decodeArguments fills in the page. A
 * "SINGLE_HELP" argument turns the page into a standalone help card without paging arrows, which
 * removes itself when its bottom area is clicked.
 */
package com.velnevel.fishhunter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.bumptech.glide.Glide;

import java.util.Locale;

public class SonarHelpFragment extends Fragment {

    /**
     * Host activity, set in onAttach before any view is created; onCreateView reads its
     * isLandscape, isIceFishingMode and shouldShowWelcome flags.
     */
    private FindFishV2Activity callingActivity;
    /**
     * Set only when the arguments contain "SINGLE_HELP"; otherwise it keeps its last value,
     * starting at false.
     */
    private boolean isSingleHelp = false;

    /**
     * Argument key for the page index; 0 to 6 are handled, and any other value falls to the
     * default branch, which leaves the image empty.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Caches the findViewById results so that a reused rootView can recover them from its tag
     * instead of searching the tree again.
     */
    private class ViewHolder {
        private ImageView sonarHelpFragmentImageSessionImageView;
        private RelativeLayout sonarHelpFragmentContentSessionMainRelativeLayout;
        private TextView sonarHelpFragmentContentSessionTitleTextView;
        private RelativeLayout sonarHelpFragmentContentSessionBottomRelativeLayout;
        private TextView sonarHelpFragmentContentSessionMainContentextView;
        private RelativeLayout sonarHelpFragmentStartSonarButtonRelativeLayout;
        private ImageView sonarHelpFragmentLeftButtonImageView;
        private ImageView sonarHelpFragmentRightButtonImageView;
        private RelativeLayout sonarHelpFragmentWelcomeRelativeLayout;
        private RelativeLayout sonarHelpFragmentImageSessionRelativeLayout;
        private TextView sonarHelpFragmentStartSonarButtonTextView;
        private RelativeLayout sonarHelpFragmentLeftButtonRelativeLayout;
        private RelativeLayout sonarHelpFragmentRightButtonRelativeLayout;
        private ScrollView sonarHelpFragmentContentSessionMainContentScrollView;
    }
    private ViewHolder mViewHolder;

    /**
     * Kept across onCreateView calls, so the layout is inflated once per fragment instance and the
     * orientation chosen at that first inflation stays in use.
     */
    private View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FindFishV2Activity) {
            // Context is the hosting activity
            callingActivity = (FindFishV2Activity) context;
        } else {
            // This fragment can only be hosted by FindFishV2Activity
            throw new ClassCastException("Fragment has to attach FindFishV2Activity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // First creation inflates the layout and fills the holder; later calls reuse the same root
        // and read the holder back from its tag, which only works because the tag is set below.
        if (rootView == null) {
            if (callingActivity.isLandscape) {
                rootView = inflater.inflate(R.layout.fragment_sonar_help_landscape, container, false);
            } else {
                rootView = inflater.inflate(R.layout.fragment_sonar_help, container, false);
            }

            mViewHolder = new ViewHolder();

            mViewHolder.sonarHelpFragmentImageSessionImageView = (ImageView) rootView.findViewById(R.id.sonarHelpFragmentImageSessionImageView);
            mViewHolder.sonarHelpFragmentContentSessionMainRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.sonarHelpFragmentContentSessionMainRelativeLayout);
            mViewHolder.sonarHelpFragmentContentSessionTitleTextView =  (TextView) rootView.findViewById(R.id.sonarHelpFragmentContentSessionTitleTextView);
            mViewHolder.sonarHelpFragmentContentSessionBottomRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.sonarHelpFragmentContentSessionBottomRelativeLayout);
            mViewHolder.sonarHelpFragmentContentSessionMainContentextView = (TextView) rootView.findViewById(R.id.sonarHelpFragmentContentSessionMainContentextView);
            mViewHolder.sonarHelpFragmentStartSonarButtonRelativeLayout  = (RelativeLayout) rootView.findViewById(R.id.sonarHelpFragmentStartSonarButtonRelativeLayout);
            mViewHolder.sonarHelpFragmentLeftButtonImageView = (ImageView) rootView.findViewById(R.id.sonarHelpFragmentLeftButtonImageView);
            mViewHolder.sonarHelpFragmentRightButtonImageView = (ImageView) rootView.findViewById(R.id.sonarHelpFragmentRightButtonImageView);
            mViewHolder.sonarHelpFragmentWelcomeRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.sonarHelpFragmentWelcomeRelativeLayout);
            mViewHolder.sonarHelpFragmentImageSessionRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.sonarHelpFragmentImageSessionRelativeLayout);
            mViewHolder.sonarHelpFragmentStartSonarButtonTextView = (TextView)rootView.findViewById(R.id.sonarHelpFragmentStartSonarButtonTextView);
            mViewHolder.sonarHelpFragmentLeftButtonRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.sonarHelpFragmentLeftButtonRelativeLayout);
            mViewHolder.sonarHelpFragmentRightButtonRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.sonarHelpFragmentRightButtonRelativeLayout);
            mViewHolder.sonarHelpFragmentContentSessionMainContentScrollView = (ScrollView)rootView.findViewById(R.id.sonarHelpFragmentContentSessionMainContentScrollView);

            rootView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder)rootView.getTag();
        }

        // Listeners are set again on every onCreateView, each replacing the one set before it. Any
        // touch on the welcome overlay hides it, and returning false leaves the event unconsumed
        // by this listener.
        mViewHolder.sonarHelpFragmentWelcomeRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mViewHolder.sonarHelpFragmentWelcomeRelativeLayout.setVisibility(View.GONE);
                return false;
            }
        });


        // Ending the tutorial clears the first-launch flag only for the current mode, so the other
        // mode's tutorial is still treated as a first launch.
        mViewHolder.sonarHelpFragmentStartSonarButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a click arriving when no host is set.
                if (callingActivity != null) {
                    callingActivity.dismissSonarHelpTutorial();
                    if (callingActivity.isIceFishingMode) {
                        AppInstanceData.isFirstLaunchIceFishingSonar = false;
                    } else {
                        AppInstanceData.isFirstLaunchNormalSonar = false;
                    }
                }
            }
        });

        // -1 asks the host to move the pager one page back; the same step is bound below to both
        // the arrow image's touch and the surrounding layout's click.
        TintImageViewOnTouchListener leftButtonListener = new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                if (callingActivity != null) {
                    callingActivity.goToPreNextViewPager(-1);
                }
                return false;
            }
        };

        mViewHolder.sonarHelpFragmentLeftButtonImageView.setOnTouchListener(leftButtonListener);
        mViewHolder.sonarHelpFragmentLeftButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callingActivity != null) {
                    callingActivity.goToPreNextViewPager(-1);
                }
            }
        });

        // +1 asks the host to move the pager one page forward, bound to both the arrow image and
        // its surrounding layout as on the left.
        TintImageViewOnTouchListener rightButtonListener = new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                if (callingActivity != null) {
                    callingActivity.goToPreNextViewPager(1);
                }
                return false;
            }
        };

        mViewHolder.sonarHelpFragmentRightButtonImageView.setOnTouchListener(rightButtonListener);
        mViewHolder.sonarHelpFragmentRightButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callingActivity != null) {
                    callingActivity.goToPreNextViewPager(1);
                }
            }
        });

        // Runs after the listeners are wired and on every onCreateView, so visibility and text are
        // reapplied each time the view is recreated.
        decodeArguments(mViewHolder);

        // Resets the help text to the top, since a reused root would otherwise keep its old scroll
        // position.
        mViewHolder.sonarHelpFragmentContentSessionMainContentScrollView.scrollTo(0, 0);

        return rootView;
    }

    /**
     * With no arguments nothing is changed, so the layout defaults remain, including the welcome
     * overlay and the bottom area.
     */
    private void decodeArguments(ViewHolder holder) {
        if (getArguments() != null) {

            if (getArguments().containsKey("SINGLE_HELP")) {
                isSingleHelp = getArguments().getBoolean("SINGLE_HELP");
            }

            // Hidden first so that only page 0, when the host asks for it, can show the welcome
            // overlay again.
            holder.sonarHelpFragmentWelcomeRelativeLayout.setVisibility(View.GONE);

            // Stays null for page 6 and for unknown pages, which makes the picture be cleared
            // below instead of loaded.
            Integer imageResourceId = null;
            switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
                case 0:
                    holder.sonarHelpFragmentContentSessionTitleTextView.setText(getResources().getString(R.string.view).toUpperCase(Locale.getDefault()));
                    // One-shot flag: it is cleared on the host here, so only the first build of
                    // page 0 shows the overlay, and a later rebuild of page 0 keeps it hidden.
                    if (callingActivity.shouldShowWelcome) {
                        holder.sonarHelpFragmentWelcomeRelativeLayout.setVisibility(View.VISIBLE);
                        callingActivity.shouldShowWelcome = false;
                    }

                    if (callingActivity.isIceFishingMode) {
                        holder.sonarHelpFragmentContentSessionMainContentextView.setText(getResources().getString(R.string.view_help_content_for_ice_fishing));
                        imageResourceId = R.drawable.help_ice_fishing_view_2x;
                    } else {
                        holder.sonarHelpFragmentContentSessionMainContentextView.setText(getResources().getString(R.string.view_help_content));
                        imageResourceId = R.drawable.help_non_ice_fishing_view_2x;
                    }

                    // The first page has no previous page; INVISIBLE hides the arrow but keeps its
                    // space in the layout.
                    holder.sonarHelpFragmentLeftButtonImageView.setVisibility(View.INVISIBLE);
                    break;

                // Pages 1, 4 and 5 show the same text and picture in both modes, while pages 0, 2
                // and 3 switch on isIceFishingMode.
                case 1:
                    holder.sonarHelpFragmentContentSessionTitleTextView.setText(getResources().getString(R.string.scale).toUpperCase(Locale.getDefault()));
                    holder.sonarHelpFragmentContentSessionMainContentextView.setText(getResources().getString(R.string.scale_help_content));
                    imageResourceId = R.drawable.help_non_ice_fishing_scale_2x;
                    break;

                case 2:
                    holder.sonarHelpFragmentContentSessionTitleTextView.setText(getResources().getString(R.string.range).toUpperCase(Locale.getDefault()));

                    if (callingActivity.isIceFishingMode) {
                        holder.sonarHelpFragmentContentSessionMainContentextView.setText(getResources().getString(R.string.range_help_content_for_ice_fishing));
                        imageResourceId = R.drawable.help_ice_fishing_range_2x;
                    } else {
                        holder.sonarHelpFragmentContentSessionMainContentextView.setText(getResources().getString(R.string.range_help_content));
                        imageResourceId = R.drawable.help_non_ice_fishing_range_2x;
                    }

                    break;

                case 3:
                    holder.sonarHelpFragmentContentSessionTitleTextView.setText(getResources().getString(R.string.gain).toUpperCase(Locale.getDefault()));

                    if (callingActivity.isIceFishingMode) {
                        holder.sonarHelpFragmentContentSessionMainContentextView.setText(getResources().getString(R.string.gain_help_content_for_ice_fishing));
                        imageResourceId = R.drawable.help_ice_fishing_gain_2x;
                    } else {
                        holder.sonarHelpFragmentContentSessionMainContentextView.setText(getResources().getString(R.string.gain_help_content));
                        imageResourceId = R.drawable.help_non_ice_fishing_gain_2x;
                    }

                    break;


                case 4:
                    holder.sonarHelpFragmentContentSessionTitleTextView.setText(getResources().getString(R.string.depth_threshold).toUpperCase(Locale.getDefault()));
                    holder.sonarHelpFragmentContentSessionMainContentextView.setText(getResources().getString(R.string.depth_threshold_help_content));
                    imageResourceId = R.drawable.help_ice_fishing_depth_2x;
                    break;

                case 5:
                    holder.sonarHelpFragmentContentSessionTitleTextView.setText(getResources().getString(R.string.sensitivity).toUpperCase(Locale.getDefault()));
                    holder.sonarHelpFragmentContentSessionMainContentextView.setText(getResources().getString(R.string.sensitivity_help_content));
                    imageResourceId = R.drawable.help_ice_fishing_sensitivity_2x;
                    break;


                // Last page: there is no content block or picture, the forward arrow is hidden,
                // and the start button that ends the tutorial is shown.
                case 6:
                    holder.sonarHelpFragmentContentSessionTitleTextView.setText(getResources().getString(R.string.are_you_ready));

                    if (callingActivity.isIceFishingMode) {
                        holder.sonarHelpFragmentStartSonarButtonTextView.setText(getResources().getString(R.string.im_ready_for_ice_fishing));
                    } else {
                        holder.sonarHelpFragmentStartSonarButtonTextView.setText(getResources().getString(R.string.im_ready_for_fishing));
                    }

                    holder.sonarHelpFragmentContentSessionMainRelativeLayout.setVisibility(View.GONE);
                    holder.sonarHelpFragmentImageSessionRelativeLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    holder.sonarHelpFragmentRightButtonImageView.setVisibility(View.INVISIBLE);
                    holder.sonarHelpFragmentStartSonarButtonRelativeLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    imageResourceId = null;

                    break;
            }

            // Clearing the drawable keeps a reused ImageView from showing the picture of another
            // page; Glide is bound to this fragment, so its load follows the fragment's lifecycle.
            if (imageResourceId == null) {
                holder.sonarHelpFragmentImageSessionImageView.setImageDrawable(null);
            } else {
                Glide.with(this)
                        .load(imageResourceId)
                        .into(holder.sonarHelpFragmentImageSessionImageView);
            }

            // The bottom area stays hidden in the paged tutorial; only a single help card shows
            // it.
            holder.sonarHelpFragmentContentSessionBottomRelativeLayout.setVisibility(View.INVISIBLE);

            // single help always overwrite welcome page.
            if (isSingleHelp) {
                // A single help card hides both arrow layouts and the welcome overlay even on page
                // 0, and its bottom area becomes the close control.
                holder.sonarHelpFragmentContentSessionBottomRelativeLayout.setVisibility(View.VISIBLE);
                holder.sonarHelpFragmentLeftButtonRelativeLayout.setVisibility(View.INVISIBLE);
                holder.sonarHelpFragmentRightButtonRelativeLayout.setVisibility(View.INVISIBLE);
                holder.sonarHelpFragmentWelcomeRelativeLayout.setVisibility(View.GONE);

                holder.sonarHelpFragmentContentSessionBottomRelativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeFragment();
                    }
                });
            }
        }
    }

    /**
     * Does nothing while the fragment is detached, since getActivity() then returns null.
     */
    public void removeFragment() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
