/*
 * Shows a detail card for either a catch or a map pin taken from pinCatchInfo, with up to four
 * photos, a star rating, the owner's name, a date, location text and four action buttons.
 * onCreateView finds the views and builds the image fetcher. Each onResume registers a receiver on
 * the app's shared broadcast action and calls updatePinCatchParameters, which fills the card, sets
 * hasCatchData and isForMe, and starts the image loads; onPause unregisters the receiver. The
 * buttons either start detail or picture activities directly, or send broadcasts for the host
 * screen to act on. Confirmations appear as floating alert fragments, and their answers come back
 * as ALERT_FRAGMENT_RESULT broadcasts matched by tags built from TAG.
 */
package com.velnevel.fishhunter.fragments;

import com.velnevel.fishhunter.utils.Constants;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velnevel.fishhunter.CatchDetailsV2Activity;
import com.velnevel.fishhunter.PictureActivity;
import com.velnevel.fishhunter.PinDetailsV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.customViews.ThumbGalleryLayout;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.PinCatchInfo;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.data.RateData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.ArrayList;
import java.util.Locale;

public class PinCatchFragment extends Fragment {

    /**
     * Also the base of every dialog calling-entity tag: plain TAG for OK alerts, and TAG with
     * _DELETE_CATCH_ALERT, _DELETE_PIN_ALERT or _PIN_IT appended for yes/no prompts.
     * performBroadcastAction compares against these exact strings, so changing this value changes
     * which dialog results are recognised.
     */
    private static String TAG = "PinCatchFragment";

    private ImageView pinCatchMainAnonymousImageView;
    private LinearLayout dismissPinCatchFragmentLinearLayout;
    private TextView pinCatchTypeTextView;
    private TextView userScreenNameTextView;
    private LinearLayout pinCatchStarLinearLayout;
    private ImageView pinCatchStar1ImageView;
    private ImageView pinCatchStar2ImageView;
    private ImageView pinCatchStar3ImageView;
    private ImageView pinCatchStar4ImageView;
    private ImageView pinCatchStar5ImageView;
    private TextView pinCatchDateTextView;
    private TextView pinCatchNotesTextView;
    private ImageView pinCatchButton1ImageView;
    private ImageView pinCatchButton2ImageView;
    private TextView pinCatchButton2TextView;
    private ImageView pinCatchButton3ImageView;
    private ImageView pinCatchButton4ImageView;
    private ImageView pinCatchTypeImageView;
    private ThumbGalleryLayout pinCatchMainThumbGalleryLayout;
    private LinearLayout pinCatchRedAreaLinearLayout;
    /**
     * The alert this fragment is currently tracking. Each path calls dismissAlertFloatingFragment
     * before assigning a new one, so the previous tracked alert is removed first. removeFragment
     * also dismisses it.
     */
    private AlertFloatingFragment alertFloatingFragment;

    private LinearLayout pinCatchMainImageView1LinearLayout;
    private LinearLayout pinCatchMainImageView2LinearLayout;
    private LinearLayout pinCatchMainImageView3LinearLayout;
    private LinearLayout pinCatchMainImageView4LinearLayout;
    private ImageView pinCatchMainImageView1;
    private ImageView pinCatchMainImageView2;
    private ImageView pinCatchMainImageView3;
    private ImageView pinCatchMainImageView4;

    /**
     * Subdirectory name given to SonarImageCacheParams for the thumbnail cache.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Pixel size read from R.dimen.image_smallthumbnail_size and passed to the SonarImageFetcher
     * constructor.
     */
    private int mImageThumbSize;
    private SonarImageFetcher mImageFetcher;
    /**
     * A single MATCH_PARENT params object shared by all four image views that are added in code.
     */
    private LinearLayout.LayoutParams mImageViewLayoutParams;

    /**
     * Prefix for every photo download: each fetch URL is this value with the bare image name
     * appended.
     */
    private String directoryUrl;

    /**
     * True when the card shows a catch and false for a pin. Only updatePinCatchParameters sets it,
     * and every click handler reads it to choose between catchData and pinInfoModel.
     */
    private boolean hasCatchData;

    /**
     * Copies of pinCatchInfo's models, taken in updatePinCatchParameters. For a catch, both are
     * copied, so pinInfoModel can be null or can hold a pin alongside the catch.
     */
    private CatchData catchData;
    private PinInfoModel pinInfoModel;

    /**
     * Input set by the host before the fragment resumes. onResume dereferences it straight away,
     * and when its catchData is null its pininfoModel must be non-null.
     */
    public PinCatchInfo pinCatchInfo;

    /**
     * Set by removeFragment when no activity is attached, so that onAttach can finish the removal
     * later.
     */
    private boolean delayRemoveFragment;

    /**
     * True when the owner's useridx of the shown item equals the signed-in user's. It decides
     * whether button 2 deletes or copies.
     */
    private boolean isForMe;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View theView = inflater.inflate(R.layout.fragment_pin_catch, container, false);

        directoryUrl = Constants.IMAGES_URL;
        // Built before createControlReferences runs, because the four image views added there all
        // take this object as their layout params.
        mImageViewLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
        );

        createControlReferences(theView);

        return theView;
    }

    /**
     * Finds the layout's views, adds one SonarRecyclingImageView to each of four placeholder
     * containers, and attaches the dismiss, red-area and photo click listeners. It then sets up
     * the thumbnail fetcher and its memory cache. It runs once per created view. The fetcher built
     * here is used later by onResume, onPause, onDestroy and checkAndDownLoadImages.
     */
    private void createControlReferences(View theView) {

        pinCatchMainAnonymousImageView = (ImageView)theView.findViewById(R.id.pinCatchMainAnonymousImageView);
        pinCatchMainThumbGalleryLayout = (ThumbGalleryLayout)theView.findViewById(R.id.pinCatchMainThumbGalleryLayout);

        dismissPinCatchFragmentLinearLayout = (LinearLayout)theView.findViewById(R.id.dismissPinCatchFragmentLinearLayout);
        dismissPinCatchFragmentLinearLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                didPressDismissPinCatch();
            }
        });
        pinCatchTypeTextView = (TextView)theView.findViewById(R.id.pinCatchTypeTextView);
        userScreenNameTextView = (TextView)theView.findViewById(R.id.userScreenNameTextView);
        pinCatchStarLinearLayout = (LinearLayout)theView.findViewById(R.id.pinCatchStarLinearLayout);
        pinCatchStar1ImageView = (ImageView)theView.findViewById(R.id.pinCatchStar1ImageView);
        pinCatchStar2ImageView = (ImageView)theView.findViewById(R.id.pinCatchStar2ImageView);
        pinCatchStar3ImageView = (ImageView)theView.findViewById(R.id.pinCatchStar3ImageView);
        pinCatchStar4ImageView = (ImageView)theView.findViewById(R.id.pinCatchStar4ImageView);
        pinCatchStar5ImageView = (ImageView)theView.findViewById(R.id.pinCatchStar5ImageView);
        pinCatchDateTextView = (TextView)theView.findViewById(R.id.pinCatchDateTextView);
        pinCatchNotesTextView = (TextView)theView.findViewById(R.id.pinCatchNotesTextView);
        pinCatchButton1ImageView = (ImageView)theView.findViewById(R.id.pinCatchButton1ImageView);
        pinCatchButton2ImageView = (ImageView)theView.findViewById(R.id.pinCatchButton2ImageView);
        pinCatchButton2TextView = (TextView)theView.findViewById(R.id.pinCatchButton2TextView);
        pinCatchButton3ImageView = (ImageView)theView.findViewById(R.id.pinCatchButton3ImageView);
        pinCatchButton4ImageView = (ImageView)theView.findViewById(R.id.pinCatchButton4ImageView);
        pinCatchTypeImageView = (ImageView)theView.findViewById(R.id.pinCatchTypeImageView);

        pinCatchRedAreaLinearLayout = (LinearLayout)theView.findViewById(R.id.pinCatchRedAreaLinearLayout);
        pinCatchRedAreaLinearLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                didPressRedArea();
            }
        });

        /*Dynamically allocate 4 Image Views */
        pinCatchMainImageView1LinearLayout = (LinearLayout)theView.findViewById(R.id.pinCatchMainImageView1LinearLayout);
        // The photo views are created in code rather than inflated, and are centre-cropped to fill
        // their container. Each container gets exactly one of them each time the view is created.
        pinCatchMainImageView1 = new SonarRecyclingImageView(getActivity());
        pinCatchMainImageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pinCatchMainImageView1.setLayoutParams(mImageViewLayoutParams);
        pinCatchMainImageView1LinearLayout.addView(pinCatchMainImageView1);

        pinCatchMainImageView2LinearLayout = (LinearLayout)theView.findViewById(R.id.pinCatchMainImageView2LinearLayout);
        pinCatchMainImageView2 = new SonarRecyclingImageView(getActivity());
        pinCatchMainImageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pinCatchMainImageView2.setLayoutParams(mImageViewLayoutParams);
        pinCatchMainImageView2LinearLayout.addView(pinCatchMainImageView2);

        pinCatchMainImageView3LinearLayout = (LinearLayout)theView.findViewById(R.id.pinCatchMainImageView3LinearLayout);
        pinCatchMainImageView3 = new SonarRecyclingImageView(getActivity());
        pinCatchMainImageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pinCatchMainImageView3.setLayoutParams(mImageViewLayoutParams);
        pinCatchMainImageView3LinearLayout.addView(pinCatchMainImageView3);

        pinCatchMainImageView4LinearLayout = (LinearLayout)theView.findViewById(R.id.pinCatchMainImageView4LinearLayout);
        pinCatchMainImageView4 = new SonarRecyclingImageView(getActivity());
        pinCatchMainImageView4.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pinCatchMainImageView4.setLayoutParams(mImageViewLayoutParams);
        pinCatchMainImageView4LinearLayout.addView(pinCatchMainImageView4);

        // A photo tap opens the picture screen for the image name in the same slot, taken from the
        // catch or from the pin depending on hasCatchData. A null or empty name does nothing. The
        // catch branch passes the catch notes, and the pin branch passes the pin notes.
        pinCatchMainImageView1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (hasCatchData) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFirstImageName())) {
                        showPictureActivityForImageName(catchData.getFirstImageName(), catchData.getCatchNotes(), catchData.getUserInfo().getUseridx(), false);
                    }
                }
                if (!hasCatchData) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName1())) {
                        showPictureActivityForImageName(pinInfoModel.getPinImageName1(), pinInfoModel.getPinNotes(), pinInfoModel.getUserInfo().getUseridx(), true);
                    }
                }

            }
        });
        // Same handling as the first photo, for the second image name of the catch or pin.
        pinCatchMainImageView2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (hasCatchData) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getSecondImageName())) {
                        showPictureActivityForImageName(catchData.getSecondImageName(), catchData.getCatchNotes(), catchData.getUserInfo().getUseridx(), false);
                    }
                }
                if (!hasCatchData) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName2())) {
                        showPictureActivityForImageName(pinInfoModel.getPinImageName2(), pinInfoModel.getPinNotes(), pinInfoModel.getUserInfo().getUseridx(), true);
                    }
                }

            }
        });
        // Same handling for the third image name.
        pinCatchMainImageView3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (hasCatchData) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getThirdImageName())) {
                        showPictureActivityForImageName(catchData.getThirdImageName(), catchData.getCatchNotes(), catchData.getUserInfo().getUseridx(), false);
                    }
                }
                if (!hasCatchData) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName3())) {
                        showPictureActivityForImageName(pinInfoModel.getPinImageName3(), pinInfoModel.getPinNotes(), pinInfoModel.getUserInfo().getUseridx(), true);
                    }
                }

            }
        });
        // Same handling for the fourth image name.
        pinCatchMainImageView4.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (hasCatchData) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFourthImageName())) {
                        showPictureActivityForImageName(catchData.getFourthImageName(), catchData.getCatchNotes(), catchData.getUserInfo().getUseridx(), false);
                    }
                }
                if (!hasCatchData) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName4())) {
                        showPictureActivityForImageName(pinInfoModel.getPinImageName4(), pinInfoModel.getPinNotes(), pinInfoModel.getUserInfo().getUseridx(), true);
                    }
                }

            }
        });

        // addImageCache is given the activity's support FragmentManager, so getActivity() must be
        // non-null while the view is being created.
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_smallthumbnail_size);
        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
        // Allocate a quarter of the available app memory to the cache
        cacheParams.setMemCacheSizePercent(0.25f);

        mImageFetcher = new SonarImageFetcher(getActivity(), mImageThumbSize);
        mImageFetcher.setLoadingImage(null);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);


    }

    /**
     * Does not remove the fragment itself. It broadcasts PIN_CATCH_FRAGMENT with
     * DISMISS_PIN_CATCH_FRAGMENT set to TRUE on the shared action and leaves removal to the
     * receiver of that broadcast. This fragment's own receiver also gets it but ignores it,
     * because performBroadcastAction acts only on ALERT_FRAGMENT_RESULT.
     */
    private void didPressDismissPinCatch() {
        Intent broadcastIntentPinCatch = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "PIN_CATCH_FRAGMENT");
        broadcastIntentPinCatch.putExtra("DISMISS_PIN_CATCH_FRAGMENT", "TRUE");
        getActivity().sendBroadcast(broadcastIntentPinCatch);
    }

    /**
     * Opens the full details screen for the shown item. The current user's own items are passed by
     * local primary key, and other users' items are passed as serialized models. Both cases carry
     * the location as LAT_LNG_PARCELED. An own item whose local key is 0 or less gets an error
     * alert instead, and no screen opens.
     */
    private void didPressRedArea() {
        if (pinCatchInfo.catchData != null) {
            Intent catchDetailsIntent = new Intent(getActivity(), CatchDetailsV2Activity.class);

            // Ownership compares the catch owner's useridx with the signed-in user's useridx.
            if (catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx()) {
                // If this is my catch and the passed in pk is <= 0 then bail
                catchDetailsIntent.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());
                if (catchData.getPkMyCatches() <= 0) {
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(
                            R.id.mapsScreenRelativeLayout,
                            50,
                            getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_get_details_for_this_catch),
                            getActivity(),
                            TAG
                    );
                    return;
                }

            } else {
                // For another user's catch, the model itself travels in the intent instead of a
                // local key.
                catchDetailsIntent.putExtra("CATCH_DATA_SERIALIZED", catchData);
            }
            catchDetailsIntent.putExtra("LAT_LNG_PARCELED", catchData.getCatchLocation());
            // Started on the activity, so the result is delivered to the activity's
            // onActivityResult and not to this fragment's.
            getActivity().startActivityForResult(catchDetailsIntent, Constants.CATCH_DETAILS_REQUEST_CODE);
        } else {
            Intent pinDetailsIntent = new Intent(getActivity(), PinDetailsV2Activity.class);

            // For the current user's own pin, the local key must be positive, and the pin must
            // also have, or be able to get, a server id.
            if (pinInfoModel.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx()) {
                // If pin is of type My Pin and if passed in pk is <= 0 then bail
                if (pinInfoModel.getPkMyPins() <= 0) {
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(
                            R.id.mapsScreenRelativeLayout,
                            50,
                            getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_get_details_for_this_pin),
                            getActivity(),
                            TAG
                    );
                    return;
                } else {
                    // No server pk entered on new Pin
                    if (!CommonFunctions.checkForNonEmptyAndNonNullString(pinCatchInfo.pininfoModel.getFkPin())) {
                        // Grab from local
                        int serverPk = AppInstanceData.myFhDbHelper.getFkPinForPkMyPins(pinCatchInfo.pininfoModel.getPkMyPins());
                        if (serverPk <= 0) {
                            dismissAlertFloatingFragment();

                            alertFloatingFragment = DialogUtils.okFloatingFragment(
                                    R.id.mapsScreenRelativeLayout,
                                    50,
                                    getResources().getString(R.string.sorry),
                                    getResources().getString(R.string.this_pin_hasnt_been_synced_with_the_server_yet),
                                    getActivity(),
                                    TAG
                            );
                            return;
                        } else {
                            pinCatchInfo.pininfoModel.setFkPin(String.valueOf(serverPk));
                        }
                    }

                    pinDetailsIntent.putExtra("PK_MY_PINS", pinInfoModel.getPkMyPins());
                }
            } else {
                // Another user's pin is sent whole as a serialized model.
                pinDetailsIntent.putExtra("PIN_INFO_MODEL_SERIALIZED", pinInfoModel);
            }
            pinDetailsIntent.putExtra("LAT_LNG_PARCELED", pinInfoModel.getPinLocation());
            getActivity().startActivityForResult(pinDetailsIntent, Constants.PIN_DETAILS_REQUEST_CODE);

        }

    }

    BroadcastReceiver mReceiver;

    /**
     * Listens on the app-wide action string with a receiver that is not exported to other apps.
     * When an intent has a broadcastAction extra, the extra is handed to performBroadcastAction;
     * intents without it are dropped. A new receiver object is created on every call, so onPause
     * must unregister the previous receiver before the next onResume registers another.
     */
    private void registerReceiver() {
        IntentFilter inf = null;
        inf = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                String broadcastValueString = i.getStringExtra("broadcastAction");
                if (broadcastValueString != null) {
                    performBroadcastAction(context, i, broadcastValueString);
                }

            }
        };
        ContextCompat.registerReceiver(getActivity(), mReceiver, inf, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Must be paired with registerReceiver. Unregistering a receiver that is not currently
     * registered makes unregisterReceiver throw IllegalArgumentException.
     */
    private void unregisterReceiver() {
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        // The order matters here. The fetcher is allowed to run again before
        // updatePinCatchParameters starts its loads, and the receiver is registered before the
        // card can raise any dialog whose answer has to come back by broadcast.
        super.onResume();

        mImageFetcher.setExitTasksEarly(false);

        resetPinCatchFragment();
        // Register for broadcast events
        registerReceiver();

        updatePinCatchParameters();
    }
    public void resetPinCatchFragment() {
    }
    @Override
    public void onPause() {
        // Reverses onResume. It stops listening, tells the fetcher to unpause and to exit pending
        // tasks early, then flushes its cache.
        super.onPause();

        unregisterReceiver();

        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();

    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Closes the fetcher's cache. The fetcher is not used again after this point.
        super.onDestroy();
        // Close the cache
        mImageFetcher.closeCache();
    }
    /**
     * Shows the average rating as up to five stars. The star count is the average rounded up, and
     * the last shown star is a half star when the average is not a whole number. For example, 3.4
     * gives ceil 4, so stars one to three are full, star four is half and star five is hidden. An
     * average of 4.0 gives four full stars. An average of 0 hides the whole row. When both models
     * exist, the pin's average wins because it is read second.
     */
    public void CheckAndDisplayRatings() {
        float averageRateFeatured = 0f;
        if (pinCatchInfo.catchData != null) {
            averageRateFeatured = pinCatchInfo.catchData.getAverageRate();
        }
        if (pinCatchInfo.pininfoModel != null) {
            averageRateFeatured = pinCatchInfo.pininfoModel.getAverageRate();
        }

        int numberOfRatings = (int) Math.round(Math.ceil(averageRateFeatured));
        if (numberOfRatings > 0) {
            pinCatchStarLinearLayout.setVisibility(View.VISIBLE);
            ArrayList<ImageView> myImageViewArrayList = new ArrayList<ImageView>();
            myImageViewArrayList.add(pinCatchStar1ImageView);
            myImageViewArrayList.add(pinCatchStar2ImageView);
            myImageViewArrayList.add(pinCatchStar3ImageView);
            myImageViewArrayList.add(pinCatchStar4ImageView);
            myImageViewArrayList.add(pinCatchStar5ImageView);

            for (int i = 0; i < numberOfRatings; i++) {
                ImageView tmpImageView = myImageViewArrayList.get(i);

                // Only the last shown star can be half, and only when rounding up made the count
                // larger than the average.
                if ((i == (numberOfRatings - 1)) && (averageRateFeatured < numberOfRatings)) {
                    tmpImageView.setImageResource(R.drawable.star_half_small_41x38);
                } else {
                    tmpImageView.setImageResource(R.drawable.star_41x38);
                }
            }

            // Stars beyond the count are set to GONE, so they take no space in the row.
            for (int i = numberOfRatings; i < 5; i++) {
                ImageView tmpImageView = myImageViewArrayList.get(i);
                tmpImageView.setVisibility(View.GONE);
            }
        } else {
            pinCatchStarLinearLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Fills in the card from pinCatchInfo. It also sets hasCatchData, catchData and/or pinInfoModel,
     * and isForMe, which every button handler reads. It then attaches the button listeners and
     * starts the image loads. Text that has no value stays "N/A".
     */
    public void updatePinCatchParameters() {
        String mainTopMessageString = "N/A";
        String userNameString = "N/A";
        String dateTimeString = "N/A";

        // The ratings are drawn first and read pinCatchInfo directly, not the fields set below.
        CheckAndDisplayRatings();



        // A catch takes precedence: when catchData is set, the card shows a catch even if
        // pininfoModel is also set, and pinInfoModel still receives that pin model.
        if (pinCatchInfo.catchData != null) {
            hasCatchData = true;
            catchData = pinCatchInfo.catchData;
            pinInfoModel = pinCatchInfo.pininfoModel;

            // The catch timestamp is cast to long, which drops any fractional part, before it is
            // formatted as a date string.
            long timestampLong = (long) catchData.getCreationTimestamp();
            dateTimeString = NewCommonFunctions.getDateStringFromTimestamp(timestampLong);
            dateTimeString = dateTimeString.toUpperCase(Locale.getDefault());

            pinCatchDateTextView.setText(dateTimeString);

            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getSpeciesName())) {
                mainTopMessageString = "" + getResources().getString(R.string.text_catch) +" : " + catchData.getSpeciesName();
            } else {
                mainTopMessageString = "" + getResources().getString(R.string.text_catch) +" : " + getResources().getString(R.string.unknown);
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchLocationName())) {
                pinCatchNotesTextView.setText(catchData.getCatchLocationName());
            } else {
                pinCatchNotesTextView.setText("N/A");
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getUserInfo().getUserScreenName())) {
                userNameString = catchData.getUserInfo().getUserScreenName();
            }
            // The ownership result picks button 2's appearance (Delete for the current user's own
            // catch, Pin it otherwise) and the red or plain catch icon.
            if (catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx()) {
                isForMe = true;
                pinCatchButton2ImageView.setImageResource(R.drawable.pin_detail_delete_58x53);
                pinCatchButton2TextView.setText(getResources().getString(R.string.delete));
                pinCatchTypeImageView.setImageResource(R.drawable.pin_red_catch);
            } else {
                isForMe = false;
                pinCatchButton2ImageView.setImageResource(R.drawable.pin_detail_pinit_57x53);
                pinCatchButton2TextView.setText(getResources().getString(R.string.pin_it));
                pinCatchTypeImageView.setImageResource(R.drawable.pin_catch);
            }

        } else {
            hasCatchData = false;
            pinInfoModel = pinCatchInfo.pininfoModel;

            // Main Label top ... (Report Type)
            mainTopMessageString = NewCommonFunctions.getPinTypeString(getActivity(), pinInfoModel.getPinType());

            // Pin timestamps are strings. Long.parseLong throws NumberFormatException when the
            // value is null or is not a plain integer.
            long timestampLong = Long.parseLong(pinInfoModel.getCreationTimestamp());
            dateTimeString = NewCommonFunctions.getDateStringFromTimestamp(timestampLong);

            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinLocationName())) {
                pinCatchNotesTextView.setText(pinInfoModel.getPinLocationName());
            } else {
                pinCatchNotesTextView.setText("N/A");
            }

            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getUserInfo().getUserScreenName())) {
                userNameString = pinInfoModel.getUserInfo().getUserScreenName();
            }

            int pinType = pinInfoModel.getPinType();

            // For the current user's own pin, button 2 becomes Delete and the icon comes from the
            // pin_red_ drawables.
            if (pinInfoModel.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx()) {

                isForMe = true;
                pinCatchButton2ImageView.setImageResource(R.drawable.pin_detail_delete_58x53);
                pinCatchButton2TextView.setText(getResources().getString(R.string.delete));

                // Types 1 to 6 each select their own drawable. Any other value leaves the type
                // icon as it was.
                switch(pinType) {
                    case 1:
                        pinCatchTypeImageView.setImageResource(R.drawable.pin_red_spot);
                        break;
                    case 2:
                        pinCatchTypeImageView.setImageResource(R.drawable.pin_red_hazzard);
                        break;
                    case 3:
                        pinCatchTypeImageView.setImageResource(R.drawable.pin_red_baitshop);
                        break;
                    case 4:
                        pinCatchTypeImageView.setImageResource(R.drawable.pin_red_marina);
                        break;
                    case 5:
                        pinCatchTypeImageView.setImageResource(R.drawable.pin_red_foodandbev);
                        break;
                    case 6:
                        pinCatchTypeImageView.setImageResource(R.drawable.pin_red_other);
                        break;
                    default:
                        break;
                }

            } else {
                // For another user's pin, button 2 becomes Copy and the icon comes from the plain
                // pin drawables.
                isForMe = false;
                pinCatchButton2ImageView.setImageResource(R.drawable.pin_detail_copy_58x53);
                pinCatchButton2TextView.setText(getResources().getString(R.string.copy));

                switch(pinType) {
                    case 1:
                        pinCatchTypeImageView.setImageResource(R.drawable.pin_spot);
                        break;
                    case 2:
                        pinCatchTypeImageView.setImageResource(R.drawable.pin_hazzard);
                        break;
                    case 3:
                        pinCatchTypeImageView.setImageResource(R.drawable.pin_baitshop);
                        break;
                    case 4:
                        pinCatchTypeImageView.setImageResource(R.drawable.pin_marina);
                        break;
                    case 5:
                        pinCatchTypeImageView.setImageResource(R.drawable.pin_foodandbev);
                        break;
                    case 6:
                        pinCatchTypeImageView.setImageResource(R.drawable.pin_other);
                        break;
                    default:
                        break;
                }

            }

        }

        // All three header texts are upper-cased with the default locale just before display,
        // which also covers the N/A defaults.
        userScreenNameTextView.setText(userNameString.toUpperCase(Locale.getDefault()));
        pinCatchTypeTextView.setText(mainTopMessageString.toUpperCase(Locale.getDefault()));
        pinCatchDateTextView.setText(dateTimeString.toUpperCase(Locale.getDefault()));

        // The touch listeners are set again on every update and replace the previous ones. Touch
        // down tints the button with a colour filter, and touch up clears the filter and runs the
        // action. Returning false leaves the event unconsumed, so the view's own handling still
        // runs.
        pinCatchButton1ImageView.setClickable(true);
        pinCatchButton1ImageView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pinCatchButton1ImageView.setColorFilter(0x80000000);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    pinCatchButton1ImageView.clearColorFilter();
                    didPressShareButton();
                }
                return false;
            }
        });

        // Button 2 Click
        pinCatchButton2ImageView.setClickable(true);
        pinCatchButton2ImageView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pinCatchButton2ImageView.setColorFilter(0x80000000);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    pinCatchButton2ImageView.clearColorFilter();

                    // Button 2 deletes when the item belongs to the current user and offers a copy
                    // otherwise.
                    if (isForMe) {
                        didPressDeleteButton();
                    } else {
                        if (hasCatchData) {
                            didPressCopyButton();
                        } else {
                            didPressCopyButton();
                        }
                    }
                }
                return false;
            }
        });

        pinCatchButton3ImageView.setClickable(true);
        // Buttons 3 and 4 use TintImageViewOnTouchListener, and the action runs in its
        // onSuccessfulClick override. Button 4 opens the same details screen as the red area.
        pinCatchButton3ImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressRateButton();
                return false;
            }
        });


        pinCatchButton4ImageView.setClickable(true);
        pinCatchButton4ImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressRedArea();
                return false;
            }
        });

        // Image loading runs last, after the model fields it reads have been set above.
        checkAndDownLoadImages();
    }

    /**
     * The detail screens are started on the activity, so their results do not arrive here. This
     * method only forwards to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
    /**
     * Asks the host to open the share screen for the item and for the photo currently shown in the
     * gallery. An unsynced pin stops at an alert, because SHARE_IDX needs a server id. SHARE_MODE
     * is 1 for a catch and 2 for a pin. If the selected slot's name is null, IMAGE_NAME is sent as
     * null; for example, index 2 with no third image sends null.
     */
    public void didPressShareButton() {
        if (!hasCatchData && isPinNotSynced()) {
            return;
        }
        int selectedImageIndex = pinCatchMainThumbGalleryLayout.getCurrentIndex();

        int useridx;
        String imageName = null;

        if (hasCatchData) {

            useridx = catchData.getUserInfo().getUseridx();

            if ((selectedImageIndex == 0) && (catchData.getFirstImageName() != null)) {
                imageName = catchData.getFirstImageName();
            } else if ((selectedImageIndex == 1) && (catchData.getSecondImageName() != null)) {
                imageName = catchData.getSecondImageName();
            } else if ((selectedImageIndex == 2) && (catchData.getThirdImageName() != null)) {
                imageName = catchData.getThirdImageName();
            } else if ((selectedImageIndex == 3) && (catchData.getFourthImageName() != null)) {
                imageName = catchData.getFourthImageName();
            }

        } else {

            useridx = pinInfoModel.getUserInfo().getUseridx();

            if ((selectedImageIndex == 0)  && (pinInfoModel.getPinImageName1() != null)) {
                imageName = pinInfoModel.getPinImageName1();
            } else if ((selectedImageIndex == 1)  && (pinInfoModel.getPinImageName2() != null)) {
                imageName = pinInfoModel.getPinImageName2();
            } else if ((selectedImageIndex == 2)  && (pinInfoModel.getPinImageName3() != null)) {
                imageName = pinInfoModel.getPinImageName3();
            } else if ((selectedImageIndex == 3)  && (pinInfoModel.getPinImageName4() != null)) {
                imageName = pinInfoModel.getPinImageName4();
            }
        }

        Intent broadcastIntentPinCatch = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "LAUNCH_SHARE_FRAGMENT");
        if (hasCatchData) {
            broadcastIntentPinCatch.putExtra("SHARE_MODE", 1);
            broadcastIntentPinCatch.putExtra("SHARE_IDX", catchData.getFkCatch());
        } else {
            broadcastIntentPinCatch.putExtra("SHARE_MODE", 2);
            // parseInt throws NumberFormatException for non-numeric text. isPinNotSynced only
            // makes sure fkPin is non-empty.
            broadcastIntentPinCatch.putExtra("SHARE_IDX", Integer.parseInt(pinInfoModel.getFkPin()));
        }
        broadcastIntentPinCatch.putExtra("USER_IDX", String.valueOf(useridx));
        broadcastIntentPinCatch.putExtra("IMAGE_NAME", imageName);
        getActivity().sendBroadcast(broadcastIntentPinCatch);
    }
    /**
     * Broadcasts LAUNCH_RATE_FRAGMENT with the object type (10 for a catch, 20 for a pin), the
     * object's server id, and the user's earlier rating from the local database if one exists. An
     * unsynced pin stops at an alert before anything is sent.
     */
    public void didPressRateButton() {
        if (!hasCatchData && isPinNotSynced()) {
            return;
        }
        Intent broadcastIntentPinCatch = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "LAUNCH_RATE_FRAGMENT");

        if (hasCatchData) {
            broadcastIntentPinCatch.putExtra("RATE_OBJECT_TYPE", 10);
            broadcastIntentPinCatch.putExtra("RATE_OBJECTIDX", catchData.getFkCatch());
        } else {
            broadcastIntentPinCatch.putExtra("RATE_OBJECT_TYPE", 20);
            broadcastIntentPinCatch.putExtra("RATE_OBJECTIDX", Integer.parseInt(pinInfoModel.getFkPin()));
        }
        // The type and id are computed again here for the database lookup, and they must stay
        // equal to the extras put above.
        int rateObjectTypeInt = 0;
        int objectIdx = 0;
        boolean didRateBool = false;
        // Defaults to 1 when no stored rating exists, and also when the existence check passes but
        // the lookup returns null. DID_RATE_THIS_OBJECT tells the receiver whether a rating was
        // found.
        int rateIntValue = 1;
        if (hasCatchData) {
            rateObjectTypeInt = 10;
            objectIdx = catchData.getFkCatch();
        } else {
            rateObjectTypeInt = 20;
            objectIdx = Integer.parseInt(pinInfoModel.getFkPin());
        }
        if (AppInstanceData.myFhDbHelper.checkIfRateExistsForUser(rateObjectTypeInt, objectIdx, AppInstanceData.myUserInfo.getUseridx())) {
            didRateBool = true;
            RateData tmpRateData = AppInstanceData.myFhDbHelper.getRateForUserFromDatabase(rateObjectTypeInt, objectIdx, AppInstanceData.myUserInfo.getUseridx());
            if (tmpRateData != null) {
                rateIntValue = tmpRateData.rateValue;
            }
        } else {
            didRateBool = false;
        }
        broadcastIntentPinCatch.putExtra("DID_RATE_THIS_OBJECT", didRateBool);
        broadcastIntentPinCatch.putExtra("RATE_VALUE", rateIntValue);
        getActivity().sendBroadcast(broadcastIntentPinCatch);
    }
    /**
     * Only asks for confirmation. The actual delete is requested by broadcast from
     * performBroadcastAction when the answer is YES. A catch is always offered for deletion, and a
     * pin only when it has a server id; otherwise an unsynced alert shows. The confirmations go
     * into this fragment's own main layout, while the plain alert goes into the map screen's
     * layout.
     */
    public void didPressDeleteButton() {
        if (pinCatchInfo.catchData != null) {
            dismissAlertFloatingFragment();

            alertFloatingFragment = DialogUtils.yesNoFloatingFragment(
                    R.id.pinCatchFragmentMainRelativeLayout,
                    0,
                    getResources().getString(R.string.delete_catch_question_mark),
                    getResources().getString(R.string.are_you_sure_you_want_to_delete_this_catch_question_mark),
                    getActivity(),
                    TAG + "_DELETE_CATCH_ALERT"
            );

        } else if (CommonFunctions.checkForNonEmptyAndNonNullString(pinCatchInfo.pininfoModel.getFkPin())) {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.yesNoFloatingFragment(
                    R.id.pinCatchFragmentMainRelativeLayout,
                    0,
                    getResources().getString(R.string.delete_pin_question_mark),
                    getResources().getString(R.string.are_you_sure_you_want_to_delete_this_pin_question_mark),
                    getActivity(),
                    TAG + "_DELETE_PIN_ALERT"
            );
        } else {
            dismissAlertFloatingFragment();

            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.mapsScreenRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.this_pin_hasnt_been_synced_with_the_server_yet_can_not_delete),
                    getActivity(),
                    TAG
            );
        }
    }
    /**
     * Runs its checks in a fixed order and stops at the first failure with an alert. The checks
     * are: synced with the server (fkCatch positive for a catch, non-empty fkPin for a pin), not
     * owned by the current user, a known and non-private location for a catch, and a logged-in
     * user. Only when all of them pass does it ask a YES/NO question tagged _PIN_IT; copyToPin
     * runs when the answer is YES.
     */
    public void didPressCopyButton() {
        // Only catches and pins known to the server can be copied
        if (hasCatchData) {
            if (catchData.getFkCatch() <= 0) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.mapsScreenRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_hasnt_been_synced_with_the_server_yet),
                        getActivity(),
                        TAG
                );
                return;
            }
        } else if (!CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {

            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.mapsScreenRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.this_pin_hasnt_been_synced_with_the_server_yet),
                    getActivity(),
                    TAG
            );
            return;

        }

        // checkIfMe recomputes ownership from the models rather than reading isForMe. Items owned
        // by the current user get an alert instead of a copy.
        if (checkIfMe()) {
            if ( hasCatchData ) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.mapsScreenRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_is_your_catch_can_not_create_pin),
                        getActivity(),
                        TAG
                );
                return;
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.mapsScreenRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_is_your_pin_can_not_create_pin),
                        getActivity(),
                        TAG
                );
                return;

            }

        }

        if (hasCatchData) {

            if (catchData.getCatchLocation() == null) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.mapsScreenRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_is_from_an_unknown_location_can_not_create_pin),
                        getActivity(),
                        TAG
                );
                return;
            }
            if (catchData.getIsPrivateLocation()) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.mapsScreenRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_has_a_private_location_can_not_create_pin),
                        getActivity(),
                        TAG
                );
                return;
            }
        }
        // Copying needs a logged-in user. copyToPin checks this again when it runs.
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.mapsScreenRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function),
                    getActivity(),
                    TAG
            );
            return;
        }

        dismissAlertFloatingFragment();
        // The question text depends on the source: copy this pin, or create a pin from this catch.
        String pinItMessage = getResources().getString(R.string.make_a_copy_of_this_pin);
        if (hasCatchData) {
            pinItMessage = getResources().getString(R.string.create_a_pin_from_this_catch);
        }
        alertFloatingFragment = DialogUtils.yesNoFloatingFragment(
                R.id.mapsScreenRelativeLayout,
                50,
                getResources().getString(R.string.copy_question_mark),
                pinItMessage,
                getActivity(),
                TAG + "_PIN_IT"
        );

    }
    public void didPressPinItButton() {
        Log.d(TAG, "didPressPinItButton");
    }
    /**
     * Returns false for a pin with a non-empty fkPin. Otherwise it shows the unsynced alert as a
     * side effect and returns true, so callers can simply return. It reads pinInfoModel, which is
     * why both callers test !hasCatchData first.
     */
    private boolean isPinNotSynced() {
        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {
            return false;
        }
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(
                R.id.mapsScreenRelativeLayout,
                50,
                getResources().getString(R.string.sorry),
                getResources().getString(R.string.this_pin_hasnt_been_synced_with_the_server_yet),
                getActivity(),
                TAG
        );
        return true;
    }
    /**
     * Creates a new local pin owned by the current user from the shown catch or pin. It takes over
     * the notes, location name, location and non-null image names, and uses the current time as
     * the timestamp. A catch copy gets type 6, and a pin copy keeps its type. After the database
     * add, the clone's key is read back. Only a positive key leads to saving the image names,
     * requesting an upload and showing a success toast.
     */
    private void copyToPin() {
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.mapsScreenRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function),
                    getActivity(),
                    TAG
            );
            return;
        }
        PinInfoModel myClonePin = new PinInfoModel();
        ArrayList<String> cloneImageNameArrayList = new ArrayList<String>();
        boolean canCreatePinBool = true;

        if (hasCatchData) {
            if (catchData.getCatchLocation() == null) {
                dismissAlertFloatingFragment();
                DialogUtils.okFloatingFragment(
                        R.id.mapsScreenRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_doesnt_have_a_valid_location_a_new_pin_was_not_created),
                        getActivity(),
                        TAG
                );
                canCreatePinBool = false;
            } else {
                myClonePin.setUserInfo(AppInstanceData.myUserInfo);
                myClonePin.setPinNotes(catchData.getCatchNotes());
                myClonePin.setPinLocationName(catchData.getCatchLocationName());
                myClonePin.setPinLocation(catchData.getCatchLocation());
                myClonePin.setCreationTimestamp(NewCommonFunctions.getUnixTimestampAsString());

                if (catchData.getFirstImageName() != null) {
                    cloneImageNameArrayList.add(catchData.getFirstImageName());
                }
                if (catchData.getSecondImageName() != null) {
                    cloneImageNameArrayList.add(catchData.getSecondImageName());
                }
                if (catchData.getThirdImageName() != null) {
                    cloneImageNameArrayList.add(catchData.getThirdImageName());
                }
                if (catchData.getFourthImageName() != null) {
                    cloneImageNameArrayList.add(catchData.getFourthImageName());
                }
                // The key starts at -1, and the check after addOrUpdatePin proceeds only if the
                // clone then holds a positive key.
                myClonePin.setPkMyPins(-1);
                myClonePin.setPinType(6);
            }
        } else {
            myClonePin.setUserInfo(AppInstanceData.myUserInfo);
            myClonePin.setPinNotes(pinInfoModel.getPinNotes());
            myClonePin.setPinLocationName(pinInfoModel.getPinLocationName());
            myClonePin.setPinLocation(pinInfoModel.getPinLocation());
            myClonePin.setCreationTimestamp(NewCommonFunctions.getUnixTimestampAsString());

            if (pinInfoModel.getPinImageName1() != null) { cloneImageNameArrayList.add(pinInfoModel.getPinImageName1()); }
            if (pinInfoModel.getPinImageName2() != null) { cloneImageNameArrayList.add(pinInfoModel.getPinImageName2()); }
            if (pinInfoModel.getPinImageName3() != null) { cloneImageNameArrayList.add(pinInfoModel.getPinImageName3()); }
            if (pinInfoModel.getPinImageName4() != null) { cloneImageNameArrayList.add(pinInfoModel.getPinImageName4()); }
            myClonePin.setPkMyPins(-1);
            myClonePin.setPinType(pinInfoModel.getPinType());
        }
        if (canCreatePinBool) {
            // Add to local database
            if (AppInstanceData.myFhDbHelper.addOrUpdatePin(myClonePin, 0, false, false)) {
                if (myClonePin.getPkMyPins() > 0) {
                    // Store Image name
                    if (cloneImageNameArrayList.size() > 0) {
                        // Each collected image name is stored under the new pin's key, passed as a
                        // string. Null names were skipped above, but empty ones were not.
                        for (int i = 0; i < cloneImageNameArrayList.size(); i++) {
                            // Add to tempPinImages Table
                            AppInstanceData.myFhDbHelper.addSingleImageToTempPinImagesByPkMyPins(cloneImageNameArrayList.get(i), String.valueOf(myClonePin.getPkMyPins()));
                        }
                    }
                    // Launch sync process
                    MasterUploaderServices.requestPinUpload(getActivity().getApplicationContext());
                    NewCommonFunctions.showCenterToast(getActivity().getApplicationContext(), getResources().getString(R.string.your_new_pin_was_successfully_created), 0);
                }
            }
        }
    }
    /**
     * The same ownership test as isForMe, computed on demand from whichever model hasCatchData
     * selects.
     */
    public boolean checkIfMe() {
        boolean isMe = false;
        if (hasCatchData) {
            isMe = (catchData.getUserInfo().getUseridx() != AppInstanceData.myUserInfo.getUseridx())? false : true ;
        } else {
            isMe = (pinInfoModel.getUserInfo().getUseridx() != AppInstanceData.myUserInfo.getUseridx())? false : true ;
        }
        return isMe;
    }
    /**
     * Acts only on ALERT_FRAGMENT_RESULT broadcasts that carry a CALLING_ENTITY extra. Everything
     * else is ignored, including the PIN_CATCH_FRAGMENT and launch broadcasts this fragment sends
     * on the same action. CALLING_ENTITY names the dialog that answered and RESULT says how. YES
     * on a delete prompt requests the delete; YES on _PIN_IT dismisses the alert and copies; NO or
     * DISMISS_ALERT_FLOATING_FRAGMENT closes the alert.
     */
    public void performBroadcastAction(Context context, Intent intent, String broadcastActionString) {

        if (broadcastActionString.equals("ALERT_FRAGMENT_RESULT")) {
            if (intent.hasExtra("CALLING_ENTITY")) {
                if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_DELETE_PIN_ALERT")) {
                    String resultString = intent.getStringExtra("RESULT");
                    if (resultString.equals("YES")) {
                        // Ask the host screen to delete this pin
                        deleteThisPin();


                    } else if (resultString.equals("NO")) {
                        dismissAlertFloatingFragment();
                    } else if (resultString.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                        dismissAlertFloatingFragment();
                    }
                } else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                    // Plain alerts raised with the bare TAG close on OK or on a dismiss result.
                    String resultString = intent.getStringExtra("RESULT");
                    if (resultString.equals("OK") || resultString.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                        dismissAlertFloatingFragment();
                    }
                } else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_DELETE_CATCH_ALERT")) {
                    String resultString = intent.getStringExtra("RESULT");
                    if (resultString.equals("YES")) {
                        // Ask the host screen to delete this catch
                        deleteThisCatch(pinCatchInfo.catchData.getPkMyCatches());

                    } else if (resultString.equals("NO")) {
                        dismissAlertFloatingFragment();
                    } else if (resultString.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                        dismissAlertFloatingFragment();
                    }
                } else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_PIN_IT")) {

                    String resultString = intent.getStringExtra("RESULT");
                    if (resultString.equals("YES")) {
                        // Copy to pin
                        dismissAlertFloatingFragment();
                        copyToPin();


                    } else if (resultString.equals("NO") || resultString.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                        dismissAlertFloatingFragment();
                    }
                }
            }
        }

    }
    /**
     * Clears the four photo views, then loads each non-empty image name into its slot from
     * directoryUrl plus the name, passing the bare name as the third argument. The pin branch is
     * taken whenever pininfoModel is set, even when a catch is also present. Without a first
     * image, the placeholder shows and slots 1 to 3 are hidden whatever their names. For example,
     * an empty first name with three other names shows only the placeholder.
     */
    private void checkAndDownLoadImages() {

        if (pinCatchInfo.pininfoModel != null) {

            // Clearing first means the previous item's photos do not stay on screen while the new
            // ones load.
            pinCatchMainImageView1.setImageBitmap(null);
            pinCatchMainImageView2.setImageBitmap(null);
            pinCatchMainImageView3.setImageBitmap(null);
            pinCatchMainImageView4.setImageBitmap(null);

            String pinImageName1 = pinInfoModel.getPinImageName1();
            String pinImageName2 = pinInfoModel.getPinImageName2();
            String pinImageName3 = pinInfoModel.getPinImageName3();
            String pinImageName4 = pinInfoModel.getPinImageName4();

            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinImageName1)) {
                mImageFetcher.loadImageToSave(directoryUrl + pinImageName1, pinCatchMainImageView1, pinImageName1);
                // A first image makes the custom scroll bar and gallery slot 0 visible and hides
                // the placeholder.
                pinCatchMainThumbGalleryLayout.setCustomScrollBarVisibility(View.VISIBLE);
                pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(0, true);

                pinCatchMainAnonymousImageView.setVisibility(View.GONE);
            } else {
                pinCatchMainThumbGalleryLayout.setCustomScrollBarVisibility(View.INVISIBLE);
                pinCatchMainAnonymousImageView.setVisibility(View.VISIBLE);
            }

            // The placeholder's visibility, set just above, stands for whether a first image
            // exists.
            if (pinCatchMainAnonymousImageView.getVisibility() == View.GONE) {
                if (CommonFunctions.checkForNonEmptyAndNonNullString(pinImageName2)) {
                    mImageFetcher.loadImageToSave(directoryUrl + pinImageName2, pinCatchMainImageView2, pinImageName2);

                    pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(1, true);

                } else {
                    pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(1, false);
                }
                if (CommonFunctions.checkForNonEmptyAndNonNullString(pinImageName3)) {
                    mImageFetcher.loadImageToSave(directoryUrl + pinImageName3, pinCatchMainImageView3, pinImageName3);

                    pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(2, true);
                } else {
                    pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(2, false);
                }
                if (CommonFunctions.checkForNonEmptyAndNonNullString(pinImageName4)) {
                    mImageFetcher.loadImageToSave(directoryUrl + pinImageName4, pinCatchMainImageView4, pinImageName4);

                    pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(3, true);
                } else {
                    pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(3, false);
                }
            } else {
                pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(1, false);
                pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(2, false);
                pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(3, false);
            }


        } else if (pinCatchInfo.catchData != null) {

            // The same slot logic as the pin branch, using the catch's four image names.
            pinCatchMainImageView1.setImageBitmap(null);
            pinCatchMainImageView2.setImageBitmap(null);
            pinCatchMainImageView3.setImageBitmap(null);
            pinCatchMainImageView4.setImageBitmap(null);

            String firstImageName = catchData.getFirstImageName();
            String secondImageName = catchData.getSecondImageName();
            String thirdImageName = catchData.getThirdImageName();
            String fourthImageName = catchData.getFourthImageName();
            if (CommonFunctions.checkForNonEmptyAndNonNullString(firstImageName)) {
                mImageFetcher.loadImageToSave(directoryUrl + firstImageName, pinCatchMainImageView1, firstImageName);
                pinCatchMainThumbGalleryLayout.setCustomScrollBarVisibility(View.VISIBLE);
                pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(0, true);
                pinCatchMainAnonymousImageView.setVisibility(View.GONE);
            } else {
                pinCatchMainThumbGalleryLayout.setCustomScrollBarVisibility(View.INVISIBLE);
                pinCatchMainAnonymousImageView.setVisibility(View.VISIBLE);
            }

            if (pinCatchMainAnonymousImageView.getVisibility() == View.GONE) {
                if (CommonFunctions.checkForNonEmptyAndNonNullString(secondImageName)) {
                    mImageFetcher.loadImageToSave(directoryUrl + secondImageName, pinCatchMainImageView2, secondImageName);
                    pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(1, true);
                } else {
                    pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(1, false);
                }

                if (CommonFunctions.checkForNonEmptyAndNonNullString(thirdImageName)) {
                    mImageFetcher.loadImageToSave(directoryUrl + thirdImageName, pinCatchMainImageView3, thirdImageName);

                    pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(2, true);
                } else {
                    pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(2, false);
                }
                if (CommonFunctions.checkForNonEmptyAndNonNullString(fourthImageName)) {
                    mImageFetcher.loadImageToSave(directoryUrl + fourthImageName, pinCatchMainImageView4, fourthImageName);

                    pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(3, true);
                } else {
                    pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(3, false);
                }
            } else {
                pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(1, false);
                pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(2, false);
                pinCatchMainThumbGalleryLayout.setGalleryVisibilityAt(3, false);
            }
        }

    }
    /**
     * Opens PictureActivity for one image, without a transition animation. IMAGE_MODE is 2
     * whenever a pin model exists and 1 only for a catch with no pin model, so a catch that has a
     * pin model alongside it is sent as mode 2. The notes are added only when non-empty. An image
     * file already in the cache directory opens at once; otherwise a connectivity check must pass,
     * and if it fails an alert shows and nothing opens.
     */
    private void showPictureActivityForImageName(String imageNametoShow, String notesString, int userIdx, boolean isPin) {
        if (CommonFunctions.checkForNonEmptyAndNonNullString(imageNametoShow)) {
            Intent intentPicture = CommonFunctions.getIntentWithNoTransitionAnimation(getActivity(), PictureActivity.class);
            intentPicture.putExtra("IMAGE_NAME", imageNametoShow);
            intentPicture.putExtra("USER_IDX", String.valueOf(userIdx));
            if (pinCatchInfo.pininfoModel != null) {
                intentPicture.putExtra("IMAGE_MODE", 2);
            } else if (pinCatchInfo.catchData != null) {
                intentPicture.putExtra("IMAGE_MODE", 1);
            }

            if (CommonFunctions.checkForNonEmptyAndNonNullString(notesString)) {
                intentPicture.putExtra("IMAGE_NOTES", notesString);
            }

            // A cached image needs no connection
            if (CommonFunctions.checkForFileInCache(imageNametoShow, CommonFunctions.getCacheDir(getActivity()))) {
                getActivity().startActivity(intentPicture);
            } else if (checkForValidConnection(true)) {
                getActivity().startActivity(intentPicture);
            }
        }
    }
    /**
     * Returns the IOUtils connectivity result. When the result is false and the flag is set, it
     * also shows the no-connection alert.
     */
    private boolean checkForValidConnection(boolean showAlertToUsrBool) {

        if (!IOUtils.checkConnectivity(getActivity())) {
            if (showAlertToUsrBool) {
                displayNoConnectionAlert();
            }
            return false;
        } else {
            return true;
        }
    }
    private void displayNoConnectionAlert() {
        // Display Alert
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(
                R.id.mapsScreenRelativeLayout,
                50,
                getResources().getString(R.string.sorry),
                getResources().getString(R.string.you_need_a_valid_internet_connection),
                getActivity(),
                TAG
        );
    }
    /**
     * Removes the tracked alert and clears the field, so a second call does nothing.
     */
    private void dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }
    /**
     * Needed outside of fragment to remove it
     */
    public void removeFragment() {

        // Dismisses any alert first, then removes this fragment through the activity's support
        // FragmentManager when attached. With no activity, it records delayRemoveFragment, and
        // onAttach completes the removal.
        dismissAlertFloatingFragment();

        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } else {
            delayRemoveFragment = true;
        }
    }
    /**
     * If removal was requested while detached, remove this fragment once it is attached again
     * @param activity
     */
    @Override
    public void onAttach(Context activity) {
        // The activity is read after super.onAttach, and the flag is cleared before removal, so a
        // pending removal is attempted only once.
        super.onAttach(activity);
        if (delayRemoveFragment) {
            delayRemoveFragment = false;

            FragmentActivity tmpFragmentActivity = getActivity();
            if (tmpFragmentActivity != null) {
                FragmentManager tmpFragementMaanger = tmpFragmentActivity.getSupportFragmentManager();
                if (tmpFragementMaanger != null) {
                    tmpFragementMaanger.beginTransaction().remove(this).commit();
                }
            }
        }
    }
    /**
     * Sends PIN_CATCH_FRAGMENT with DELETE_CATCH set to TRUE and the local catch key. This
     * fragment deletes nothing itself.
     */
    private void deleteThisCatch(int pkMyCatches) {
        Intent broadcastIntentPinCatch = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "PIN_CATCH_FRAGMENT");
        broadcastIntentPinCatch.putExtra("DELETE_CATCH", "TRUE");
        broadcastIntentPinCatch.putExtra("PK_MY_CATCHES", pkMyCatches);
        getActivity().sendBroadcast(broadcastIntentPinCatch);
    }

    /**
     * Unlike the catch request, this broadcast carries only DELETE_PIN set to TRUE and no key that
     * identifies the pin.
     */
    private void deleteThisPin() {
        Intent broadcastIntentPinCatch = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "PIN_CATCH_FRAGMENT");
        broadcastIntentPinCatch.putExtra("DELETE_PIN", "TRUE");

        getActivity().sendBroadcast(broadcastIntentPinCatch);
    }
}
