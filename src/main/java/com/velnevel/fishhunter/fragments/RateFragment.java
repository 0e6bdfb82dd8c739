/*
 * Shows a five-star rating screen for a catch or a pin and reports the outcome to the rest of the
 * app through broadcasts. The fragment arguments decide whether it opens for a new rating or shows
 * an existing one locked. Tapping a star sets ratedValue and fills the stars up to that number.
 * The rate button saves the rating to the local database, asks the upload service to send it on,
 * removes the fragment and broadcasts the result. Tapping the background removes the fragment and
 * sends a dismiss broadcast.
 */
package com.velnevel.fishhunter.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.RateData;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.MasterUploaderServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RateFragment extends Fragment {

    private static final String TAG = "RateFragment";

    private String title;
    private boolean didRate;
    /**
     * Read from RATE_OBJECT_TYPE. The value 10 selects the catch titles and any other value
     * selects the pin titles. The value is also copied unchanged into the saved RateData.
     */
    private int objectType;
    private int objectIDX;
    private int ratedValue; // The number of stars the user selected (max 5)

    private TextView rateFragmentTitleTextView;
    private ImageView rateFragmentStar1ImageView;
    private ImageView rateFragmentStar2ImageView;
    private ImageView rateFragmentStar3ImageView;
    private ImageView rateFragmentStar4ImageView;
    private ImageView rateFragmentStar5ImageView;
    private ImageView rateFragmentRateButtonImageView;
    private TextView rateFragmentRateButtonTextView;
    private RelativeLayout fragmentRateMainRelativeLayout;

    public static boolean debugDidRate = true;
    public static int debugRatedValue = 4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_rate, container, false);

        // getExtras must run before createControlReferences, because didRate decides there whether
        // the stars are locked and the rate button is shown. updateScreen runs last because it
        // clicks star views that exist only once the references are set.
        getExtras();
        createControlReferences(root);

        updateScreen();

        return root;

    }


    public void createControlReferences(View root) {
        rateFragmentTitleTextView = (TextView) root.findViewById(R.id.rateFragmentTitleTextView);
        rateFragmentStar1ImageView = (ImageView) root.findViewById(R.id.rateFragmentStar1ImageView);
        rateFragmentStar2ImageView = (ImageView) root.findViewById(R.id.rateFragmentStar2ImageView);
        rateFragmentStar3ImageView = (ImageView) root.findViewById(R.id.rateFragmentStar3ImageView);
        rateFragmentStar4ImageView = (ImageView) root.findViewById(R.id.rateFragmentStar4ImageView);
        rateFragmentStar5ImageView = (ImageView) root.findViewById(R.id.rateFragmentStar5ImageView);

        rateFragmentRateButtonImageView = (ImageView) root.findViewById(R.id.rateFragmentRateButtonImageView);
        rateFragmentRateButtonTextView = (TextView) root.findViewById(R.id.rateFragmentRateButtonTextView);

        fragmentRateMainRelativeLayout = (RelativeLayout) root.findViewById(R.id.fragmentRateMainRelativeLayout);
        // A tap on the background closes the screen without saving and sends a dismiss broadcast
        // with both flags true.
        fragmentRateMainRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "removeFramgment");
                removeFragment();
                sendBroadcastOnDismiss(true, true);
            }
        });

        // List position maps to star number minus one, so the click loop can fill stars by index.
        final List<ImageView> ratingStarsImageViewList = new ArrayList<>();
        ratingStarsImageViewList.add(rateFragmentStar1ImageView);
        ratingStarsImageViewList.add(rateFragmentStar2ImageView);
        ratingStarsImageViewList.add(rateFragmentStar3ImageView);
        ratingStarsImageViewList.add(rateFragmentStar4ImageView);
        ratingStarsImageViewList.add(rateFragmentStar5ImageView);

        for (int index = 0; index < 5; index++) {
            final int currentIndex = index;
            ratingStarsImageViewList.get(index).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Worked example: tapping the third star gives currentIndex 2, so ratedValue
                    // becomes 3. Indexes 0 to 2 get the filled image and indexes 3 to 4 the
                    // inactive one, so a lower rating also clears stars that were filled before.
                    ratedValue = currentIndex + 1;
                    // light up stars up to this rating
                    for (int fillIndex = 0; fillIndex < ratedValue; fillIndex++) {
                        ratingStarsImageViewList.get(fillIndex).setImageResource(R.drawable.map_layer_star_filled_48x45);
                    }
                    for (int fillIndex = ratedValue; fillIndex < 5; fillIndex++) {
                        ratingStarsImageViewList.get(fillIndex).setImageResource(R.drawable.map_layer_star_inactive_48x45);
                    }

                }
            });
        }


        // setOnClickListener marks a view clickable, so setClickable(false) has to come after the
        // listeners are attached to lock an existing rating. Hiding the button means no save path
        // exists in this mode.
        if (didRate) {
            rateFragmentStar1ImageView.setClickable(false);
            rateFragmentStar2ImageView.setClickable(false);
            rateFragmentStar3ImageView.setClickable(false);
            rateFragmentStar4ImageView.setClickable(false);
            rateFragmentStar5ImageView.setClickable(false);

            rateFragmentRateButtonImageView.setVisibility(View.INVISIBLE);
            rateFragmentRateButtonTextView.setVisibility(View.INVISIBLE);
        } else {
            // The save action is wired only when the object has not been rated yet.
            rateFragmentRateButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                @Override
                public boolean onSuccessfulClick() {

                    didPressSetButton();

                    return false;
                }
            });
        }


    }

    private void getExtras() {
        // The fragment must be created with arguments, since args is used without a null check.
        // Missing int keys read as 0 from a Bundle.
        Bundle args = getArguments();
        didRate = args.getBoolean("DID_RATE_THIS_OBJECT"); // Get the bool that determine if the user has already rated this pin or catch
        objectType = args.getInt("RATE_OBJECT_TYPE"); // What kind of object is this rate related to (catch=10)
        objectIDX = args.getInt("RATE_OBJECTIDX"); // The IDX of the object
        if (didRate) {
            if (objectType == 10) {
                title = getString(R.string.you_already_rated_this_catch);
            } else {
                title = getString(R.string.you_already_rated_this_pin);
            }
            // also get the rated value
            ratedValue = args.getInt("RATE_VALUE");
        } else {
            if (objectType == 10) {
                title = getString(R.string.rate_this_catch);
            } else {
                title = getString(R.string.rate_this_pin);
            }
            // A new rating starts at one star, so the screen always shows a selection and a save
            // stores at least 1.
            ratedValue = 1;
        }
    }

    private void updateScreen() {

        rateFragmentTitleTextView.setText(title);

        // simulate filling the stars by rate value
        switch (ratedValue) {
            case 1: {
                rateFragmentStar1ImageView.performClick();
                break;
            }
            case 2: {
                rateFragmentStar2ImageView.performClick();
                break;
            }
            case 3: {
                rateFragmentStar3ImageView.performClick();
                break;
            }
            case 4: {
                rateFragmentStar4ImageView.performClick();
                break;
            }
            case 5: {
                rateFragmentStar5ImageView.performClick();
                break;
            }
        }
    }

    public void removeFragment() {
        // A detached fragment has no activity, so removal is skipped rather than failing.
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm
                    .beginTransaction()
                    .remove(this)
                    .commit();
        }
    }

    //<editor-fold desc="Actions">
    //--Actions--//

    private void didPressSetButton() {
        // Add the rating to the Rate table
        RateData newRate = new RateData();
        // Example: with RATE_OBJECT_TYPE 10, RATE_OBJECTIDX 42 and three stars tapped, the row
        // stores type 10, idx 42, value 3, the current time and the signed-in user's idx.
        newRate.ratedObjectType = objectType;
        newRate.rateIDX = objectIDX;
        newRate.rateValue = ratedValue;
        newRate.rateDate = new Date();
        newRate.userIDX = AppInstanceData.myUserInfo.getUseridx();
        // The rating is saved locally first, and an upload is requested only if that insert
        // succeeds. The fragment closes either way; the rate broadcast goes out only when the
        // insert succeeds, otherwise a dismiss broadcast goes out instead.
        if (!AppInstanceData.myFhDbHelper.addToRateTableForUser(newRate)) {
            // ERROR MESSAGE
            Log.e(TAG, "ErrorDialog while adding new rate");
            // On a failed insert, no upload is requested and the broadcast reports a dismiss
            // instead of a rating.
            removeFragment();
            sendBroadcastOnDismiss(false, true);
            return;
        } else {
            // Successfully added rate to local device: notify service to add rate to server
            MasterUploaderServices.requestRateUpload(getActivity().getApplicationContext());
        }

        // The fragment is removed before the broadcast, so listeners receive the new value after
        // this screen has been asked to close.
        removeFragment();
        // update the rateButton on the fragment that called this
        sendBroadcastOnRate(true, ratedValue);
    }


    //--onStart, onResume--//
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        resetSearchOnMapFragment();
    }

    //</editor-fold>
    //<editor-fold desc="Data methods">
    //--Data methods--//

    public void resetSearchOnMapFragment() {

    }

    //</editor-fold>
    //<editor-fold desc="Broadcast">
    //--Broadcast--//

    private void sendBroadcastOnDismiss(boolean didFinishRating, boolean dismissRateFragment) {
        // All app broadcasts share one action string. Receivers route on the broadcastAction
        // extra, as SearchOnMapFragment's receiver does, and RATE_FRAGMENT marks messages from
        // this screen.
        Intent actionIntent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "RATE_FRAGMENT");
        actionIntent.putExtra("DID_FINISH_RATING_THIS_OBJECT", didFinishRating);
        actionIntent.putExtra("DISMISS_RATE_FRAGMENT", dismissRateFragment);
        getActivity().sendBroadcast(actionIntent);

    }

    /**
     * Unlike the dismiss message, this one carries DID_JUST_RATE and the star count, so the caller
     * can update its rate button.
     */
    private void sendBroadcastOnRate(boolean didFinishRating, int ratedValue) {
        Intent actionIntent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "RATE_FRAGMENT");
        actionIntent.putExtra("DID_FINISH_RATING_THIS_OBJECT", didFinishRating);
        actionIntent.putExtra("DID_JUST_RATE", true);
        actionIntent.putExtra("RATED_VALUE", ratedValue);
        getActivity().sendBroadcast(actionIntent);
    }

    //</editor-fold>
}
