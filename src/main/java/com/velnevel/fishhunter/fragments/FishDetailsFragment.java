/*
 * Shows one fish species' name, bait, habitat, water type and picture from a SpeciesDetailData
 * that may arrive before or after the views exist. The host supplies data with
 * setSpeciesDetailData or clears it with resetFragment. onResume renders any held data, and
 * updateUI can be called again once data arrives. The picture comes from the app's image store
 * when it is cached and decodes; otherwise it is downloaded when online, or a placeholder is
 * shown.
 */
package com.velnevel.fishhunter.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.SpeciesBaitActivity;
import com.velnevel.fishhunter.data.SpeciesDetailData;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.ImageDownloaderRubin;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.File;
import java.util.Locale;

public class FishDetailsFragment extends Fragment {
    private static final String TAG = "FishDetailsFragment";

    /**
     * Determines whether the busyIndicatorProgressBar must be shown when the
     * fragment resumes or its views are created.
     */
    public boolean mustShowIndicatorOnResume;

    /**
     * Kept even while the views are missing; onResume or updateUI renders it, and resetFragment
     * sets it back to null.
     */
    private SpeciesDetailData speciesDetailData;
    /**
     * Shown uppercased when the views are created, but resetFragment writes it to an existing name
     * field as given.
     */
    private String speciesNameString;

    private ProgressBar busyIndicatorProgressBar;

    private ImageView fishImageView;
    private ProgressBar fishImageViewProgressBar;

    private ImageView exitButtonImageView;

    TextView fishNameTextView;
    TextView baitDetailTextView;
    TextView waterTypeDetailTextView;
    TextView habitatDetailTextView;
    ScrollView fishDetailsScrollView;

    private ImageDownloaderRubin imageDownloader;

    public FishDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fish_details, container, false);

        createControlReferences(view);

        return view;
    }


    public void setSpeciesDetailData(SpeciesDetailData speciesDetailData){
        this.speciesDetailData = speciesDetailData;
    }


    /**
     * The old species data is dropped so it is not shown under the new name; each view is touched
     * only if it exists.
     */
    public void resetFragment(String speciesNameString){
        speciesDetailData = null;
        this.speciesNameString = speciesNameString;

        if (fishNameTextView != null){
            fishNameTextView.setText(speciesNameString);
        }

        if (habitatDetailTextView != null){
            habitatDetailTextView.setText("");
        }

        if (baitDetailTextView != null){
            baitDetailTextView.setText("");
        }

        if (waterTypeDetailTextView != null){
            waterTypeDetailTextView.setText("");
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Reports the "Fish Details Screen" name each time the fragment starts, not only when it
        // is first created.
        NewCommonFunctions.sendGoogleAnalyticsData(getActivity(), "Fish Details Screen");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "FishDetailsFragment onResume");

        if (speciesDetailData != null){
            updateUI();
        }

        // The flag is consumed here, so the indicator is forced visible once; hideBusyIndicator is
        // what hides it.
        if (mustShowIndicatorOnResume){
            mustShowIndicatorOnResume = false;
            busyIndicatorProgressBar.setVisibility(View.VISIBLE);
        }
    }


    private void createControlReferences(View v) {

        fishDetailsScrollView = (ScrollView) v.findViewById(R.id.fishDetailsScrollView);

        fishNameTextView = (TextView) v.findViewById(R.id.fishNameTextView);

        // Fills the name before any detail data exists; e.g. "walleye" shows as "WALLEYE" in the
        // default locale.
        if (CommonFunctions.checkForNonEmptyAndNonNullString(speciesNameString)){
            fishNameTextView.setText(speciesNameString.toUpperCase(Locale.getDefault()));
        }

        baitDetailTextView = (TextView) v.findViewById(R.id.baitDetailTextView);

        habitatDetailTextView = (TextView) v.findViewById(R.id.habitatDetailTextView);

        waterTypeDetailTextView = (TextView) v.findViewById(R.id.waterTypeDetailTextView);

        fishImageView = (ImageView) v.findViewById(R.id.fishImageView);

        busyIndicatorProgressBar = (ProgressBar) v.findViewById(R.id.busyIndicatorProgressBar);
        // Also shown for views created while the flag is set; the flag itself is cleared only in
        // onResume.
        if (mustShowIndicatorOnResume) {
            busyIndicatorProgressBar.setVisibility(View.VISIBLE);
        }

        fishImageViewProgressBar = (ProgressBar) v.findViewById(R.id.fishImageViewProgressBar);

        exitButtonImageView = (ImageView) v.findViewById(R.id.exitButtonImageView);

        exitButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressExitButton();
                return false;
            }
        });

        imageDownloader = new ImageDownloaderRubin(getActivity());
        imageDownloader.setImageDirectoryName("spimg");
    }

    public void clearFishImage(){
        // The null checks on views let the host call these helpers before onCreateView without
        // failing.
        if (fishImageView != null){
            fishImageView.setImageDrawable(null);
        }
    }


    public void hideBusyIndicator(){
        if (busyIndicatorProgressBar != null){
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
        }
    }


    private void didPressExitButton(){
        removeFragment();
    }


    public void scrollToTop(){
        if (fishDetailsScrollView != null){
            fishDetailsScrollView.scrollTo(0, 0);
        }
    }


    public void updateUI(){
        // A null fishNameTextView means onCreateView has not run yet; the data is kept, and
        // onResume renders it later.
        if (speciesDetailData != null && fishNameTextView != null) {
            updateUI(speciesDetailData);
        }
    }


    /**
     * Expects the views to exist and every text getter to return non-null.
     */
    public void updateUI(SpeciesDetailData speciesDetailData){
        fishNameTextView.setText(speciesDetailData.getSpeciesName().toUpperCase(Locale.getDefault()));
        baitDetailTextView.setText(speciesDetailData.getSpeciesBait().toUpperCase(Locale.getDefault()));
        habitatDetailTextView.setText(speciesDetailData.getSpeciesHabitat().toUpperCase(Locale.getDefault()));
        waterTypeDetailTextView.setText(speciesDetailData.getWaterType().toUpperCase(Locale.getDefault()));

        String fishImageViewURL = speciesDetailData.getPicture();

        // A new holder becomes the image view's tag on each call. It carries the picture name, and
        // its progressBar is filled only when a download starts.
        ImageDownloaderRubin.ImageObjectsHolder holder = new ImageDownloaderRubin.ImageObjectsHolder();
        holder.progressBar = null;
        fishImageView.setTag(holder);

        // A cached file that decodes is shown from the store. A file that is not cached, or does
        // not decode, is downloaded when connected, with the progress bar shown. Without a
        // connection or a URL, the species_noimage placeholder is used.
        if (CommonFunctions.checkForNonEmptyAndNonNullString(fishImageViewURL)) {
            holder.bitmapName = fishImageViewURL;

            File appCacheDir = CommonFunctions.getCacheDir(getActivity());

            if (CommonFunctions.checkForFileInCache(fishImageViewURL, appCacheDir)){
                Bitmap bitmap = NewCommonFunctions.getBitmapFromFishHunterImageStore(fishImageViewURL, getActivity());

                if (bitmap != null) {
                    fishImageView.setImageBitmap(bitmap);
                    fishImageViewProgressBar.setVisibility(View.INVISIBLE);

                } else {
                    Log.d(TAG, "bitmap == NULL");
                    if (CommonFunctions.checkConnectivity(getActivity())) {
                        holder.progressBar = fishImageViewProgressBar;
                        imageDownloader.getBitmap(fishImageViewURL, fishImageView);
                        fishImageViewProgressBar.setVisibility(View.VISIBLE);

                    } else {
                        Log.d(TAG, "error decoding bitmap");
                        fishImageView.setImageResource(R.drawable.species_noimage);
                        fishImageViewProgressBar.setVisibility(View.INVISIBLE);
                    }
                }

            } else if (CommonFunctions.checkConnectivity(getActivity())) {
                holder.progressBar = fishImageViewProgressBar;
                imageDownloader.getBitmap(fishImageViewURL, fishImageView);
                fishImageViewProgressBar.setVisibility(View.VISIBLE);

            } else {
                fishImageView.setImageResource(R.drawable.species_noimage);
                fishImageViewProgressBar.setVisibility(View.INVISIBLE);
            }

        } else {
            fishImageView.setImageResource(R.drawable.species_noimage);
            fishImageViewProgressBar.setVisibility(View.INVISIBLE);
        }
    }


    public void removeFragment(){
        if (getActivity() != null) {

            // Exact class match: any other host, a subclass included, leaves the fragment in
            // place.
            if (getActivity().getClass().equals(SpeciesBaitActivity.class)){
                ((SpeciesBaitActivity)getActivity()).dismissFishDetailsFragment();
            }
        }
    }
}
