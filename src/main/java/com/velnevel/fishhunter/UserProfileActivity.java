/*
 * Shows another user's profile: a header with name, home city, follower and following counts and
 * photo, a grid of their public catches, a satellite map of their public pins, and a
 * follow/unfollow button. The UserInfo arrives as the USER_INFO_OBJECT extra. When the viewer is
 * logged in and no catches are held yet, onResume starts background services for the account and
 * then either the first catches page or, if there are no public catches, the pins. Each service
 * answers through performBroadcastAction, keyed by an action string, and leaves its data in static
 * AppInstanceData fields (userInfoOtherAccount, refreshCatchesArray, pushMapPinsArray), so a field
 * must be filled before its broadcast is handled. A single floating alert is kept in
 * alertFloatingFragment, and its button results come back as ALERT_FRAGMENT_RESULT broadcasts
 * tagged with TAG.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.PinCatchInfo;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

/**
 * Server services and floating alerts report back to this screen through performBroadcastAction,
 * which it overrides from BroadcastFragmentActivity. Each result is picked out by its action
 * string.
 */
public class UserProfileActivity extends BroadcastFragmentActivity {
    private RelativeLayout backButtonRelativeLayout;
    private ImageView backButtonImageView;
    private TextView titleTextView;
    /**
     * Profile on screen. It starts as the USER_INFO_OBJECT extra and is replaced by
     * AppInstanceData.userInfoOtherAccount once the account broadcast arrives. Its following flag
     * decides whether the follow button sends a follow or an unfollow request.
     */
    private UserInfo mUserInfo;
    /**
     * Base URL set in onCreate. Image URLs are built by joining this prefix and an image name
     * directly, with no separator added.
     */
    private String directoryUrl;
    private FrameLayout userProfileActivityFragmentContentFrameLayout;
    private ImageView tempThadUserProfileFragmentTransparentImageView;
    private RelativeLayout userProfileActivityUserImageViewRelativeLayout;
    private ImageView userImageView;
    /**
     * In-memory copy of the profile picture used by loadUserImage. A bitmap of height 1 or less is
     * treated as not loaded.
     */
    private Bitmap pictureBitmap;
    private ProgressBar userProfileActivityUserImageViewProgressBar;
    private TextView userProfileActivityUserNameTextView;
    private TextView userProfileActivityUserLocationTextView;
    private TextView userProfileActivityFollowersNumberTextView;
    private RelativeLayout userProfileActivityFollowersInfoRelativeLayout;
    private TextView userProfileActivityFollowingNumberTextView;
    private RelativeLayout userProfileActivityFollowingInfoRelativeLayout;
    private TextView userProfileActivityCatchesTabNumberTextView;
    private TextView userProfileActivityPinsTabNumberTextView;
    private LinearLayout userProfileActivityCatchesTabMainContentLinearLayout;
    private LinearLayout userProfileActivityPinsTabMainContentLinearLayout;
    private LinearLayout userProfileActivityCatchesPinsLinearLayout;
    private LinearLayout catchesTabSelectLinearLayout;
    private LinearLayout pinsTabSelectLinearLayout;
    /**
     * Catches shown in the grid. It stays null until the first catches result arrives, and
     * onResume starts server requests only while it is null. It points to the same list object as
     * AppInstanceData.refreshCatchesArray and the adapter, so an edit in updateCatchList shows in
     * all three.
     */
    private ArrayList<CatchData> recentCatchesList;
    private UserCatchDetailsAdapter userCatchDetailsAdapter;
    private GridView tempThadUserProfileFragmentGridView;
    private AlertFloatingFragment alertFloatingFragment;
    /**
     * Page number for the next catches request. It starts at 1 in onCreate and changes only when
     * the catches broadcast carries a positive NEXT_PAGE value.
     */
    private int nextPageToGet;
    private ArrayList<PinCatchInfo> recentPinsList;
    /**
     * Overwritten for each pin in setUpMap, so after the loop it holds the last pin's position,
     * which the camera then uses.
     */
    private LatLng pinLocation;
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    private Display screenDisplay;
    private Point screenSize;
    /**
     * A single LayoutParams instance is given to the profile image view and to every grid image
     * view. It must exist before createControlReferences runs, which is why onCreate builds it
     * first.
     */
    private LinearLayout.LayoutParams mImageViewLayoutParams;
    private RelativeLayout userProfileActivityFollowBackgroundRelativeLayout;
    private TextView userProfileActivityFollowButtonTextView;
    /**
     * Records which request was last sent: "FOLLOW", "UNFOLLOW", or the initial empty string.
     * Error broadcasts from the follow service use it to pick their message, and any value other
     * than "FOLLOW" gets the unfollow error.
     */
    private String savedFollowTypeRequest = "";
    private static final String IMAGE_CACHE_DIR = "thumbs";
    private SonarImageFetcher mImageFetcher;
    /**
     * Pixel size read from R.dimen.image_hugethumbnail_size in setupImageManager and passed to the
     * fetcher.
     */
    private int mImageThumbSize;
    /**
     * Measured height of the catches/pins selector row. It is read in onConfigurationChanged and
     * subtracted twice when sizing the content frame.
     */
    private int selectorHeight;
    private ScrollView userProfileActivityScrollView;
    private ProgressBar busyIndicatorProgressBar;
    /**
     * Shared by all grid rows. getView resets it to null and then points it at the row being
     * filled, so its value belongs to that one getView call.
     */
    private GridViewHolder holder;
    /**
     * Simple class name, "UserProfileActivity". Alerts are created with it as their calling
     * entity, and ALERT_FRAGMENT_RESULT broadcasts are matched against it, or against it plus
     * "_FOLLOW" or "_UNFOLLOW".
     */
    private final String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        directoryUrl = Constants.IMAGES_URL;
        // The shared layout params and the page counter are set before createControlReferences,
        // which adds the profile image view using mImageViewLayoutParams.
        mImageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        nextPageToGet = 1;
        // decodeExtras fills mUserInfo and the views are wired next. The image fetcher is built
        // last, which works because it is first used in onResume and getView, both of which run
        // after onCreate.
        decodeExtras();
        createControlReferences();
        setupImageManager(R.dimen.image_hugethumbnail_size);
    }

    /**
     * Builds the thumbnail cache parameters and the fetcher used for catch thumbnails and the
     * profile image, sized by the given dimension resource. The cache is registered with the
     * support FragmentManager; onPause flushes it and onDestroy closes it.
     */
    private void setupImageManager(int resId) {
        mImageThumbSize = getResources().getDimensionPixelSize(resId);
        // Initialize the cache and fetcher
        SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
        mImageFetcher.setLoadingImage(null);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
    }

    /**
     * Reads the UserInfo passed as the serializable USER_INFO_OBJECT extra. With no extras or no
     * such key, mUserInfo stays null. The click handlers then do nothing, but the server requests
     * started from onResume read it without a check, so callers must supply it.
     */
    private void decodeExtras() {
        Intent i = getIntent();
        Bundle extras = i.getExtras();

        if (extras != null) {

            Object userInfoObject;

            if (extras !=null){
                if (extras.containsKey("USER_INFO_OBJECT")) {
                    userInfoObject = extras.getSerializable("USER_INFO_OBJECT");
                    // The cast throws ClassCastException if the extra holds a different
                    // Serializable type.
                    this.mUserInfo = (UserInfo) userInfoObject;
                }
            }
        }
    }

    /**
     * Finds the views and attaches the click and touch handlers. The title is set to the "na"
     * string until updateScreenValues replaces it. The profile image view is added in code, the
     * map fragment's view is hidden, and asynchronous map setup begins.
     */
    private void createControlReferences(){
        titleTextView = (TextView) findViewById(R.id.baseActivityTitleTextView);
        titleTextView.setText(getResources().getString(R.string.na));

        backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.baseActivityBackButtonTouchLayout);
        backButtonRelativeLayout.setVisibility(View.VISIBLE);
        backButtonImageView = (ImageView) findViewById(R.id.baseActivityBackButtonImageView);
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                // The back image behaves like the system back key, because didPressBackButton only
                // calls onBackPressed.
                didPressBackButton();
                return false;
            }
        });

        userProfileActivityScrollView = (ScrollView) findViewById(R.id.userProfileActivityScrollView);

        userProfileActivityUserImageViewRelativeLayout = (RelativeLayout) findViewById(R.id.userProfileActivityUserImageViewRelativeLayout);
        userProfileActivityUserImageViewProgressBar = (ProgressBar) findViewById(R.id.userProfileActivityUserImageViewProgressBar);
        // The profile image view is created here rather than found in the layout. It fills its
        // container through the shared MATCH_PARENT params and is cropped to the centre.
        userImageView = new SonarRecyclingImageView(getApplicationContext());
        userImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        userImageView.setLayoutParams(mImageViewLayoutParams);
        userProfileActivityUserImageViewRelativeLayout.addView(userImageView);
        userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full picture only when a profile image name exists. A copy already in
                // the local cache opens without a network check. Otherwise a connection is
                // required, and checkForValidConnection shows its toast when there is none.
                if (mUserInfo !=null) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(mUserInfo.getUserProfileImage())) {
                        Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(UserProfileActivity.this, PictureActivity.class);
                        intent.putExtra("IMAGE_NAME", mUserInfo.getUserProfileImage());
                        intent.putExtra("USER_IDX", String.valueOf(mUserInfo.getUseridx()));
                        intent.putExtra("IMAGE_NOTES", mUserInfo.getUserScreenName());
                        intent.putExtra("IMAGE_MODE", 0);
                        File cacheDir = CommonFunctions.getCacheDir(UserProfileActivity.this);

                        if (CommonFunctions.checkForFileInCache(mUserInfo.getUserProfileImage(), cacheDir)) {
                            startActivity(intent);
                        } else {
                            if (checkForValidConnection(true)) {
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        });

        userProfileActivityUserNameTextView = (TextView) findViewById(R.id.userProfileActivityUserNameTextView);
        userProfileActivityUserLocationTextView = (TextView) findViewById(R.id.userProfileActivityUserLocationTextView);
        userProfileActivityFollowersNumberTextView = (TextView) findViewById(R.id.userProfileActivityFollowersNumberTextView);
        userProfileActivityFollowingNumberTextView = (TextView) findViewById(R.id.userProfileActivityFollowingNumberTextView);
        userProfileActivityCatchesTabNumberTextView = (TextView) findViewById(R.id.userProfileActivityCatchesTabNumberTextView);
        userProfileActivityPinsTabNumberTextView = (TextView) findViewById(R.id.userProfileActivityPinsTabNumberTextView);

        userProfileActivityFollowBackgroundRelativeLayout = (RelativeLayout) findViewById(R.id.userProfileActivityFollowBackgroundRelativeLayout);
        userProfileActivityFollowBackgroundRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"I Follow/UnFollow");
                didPressFollowUnfollowButton();
            }
        });

        userProfileActivityFollowersInfoRelativeLayout = (RelativeLayout) findViewById(R.id.userProfileActivityFollowersInfoRelativeLayout);
        userProfileActivityFollowersInfoRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the followers count opens this user's follower list only when the count
                // is above zero and a connection exists. With zero followers a toast is shown and
                // nothing opens.
                if (mUserInfo !=null) {
                    if (mUserInfo.getNumberOfFollowers() > 0) {
                        // launch the activity
                        if (checkForValidConnection(true)) {
                            launchMyFollowers();
                        }
                    } else {
                        NewCommonFunctions.showCenterToast(getApplicationContext(),
                                getResources().getString(R.string.this_user_doesn_t_have_any_followers), Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        userProfileActivityFollowingInfoRelativeLayout = (RelativeLayout) findViewById(R.id.userProfileActivityFollowingInfoRelativeLayout);
        userProfileActivityFollowingInfoRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The following count works the same way: above zero and connected opens the list,
                // and zero shows a toast.
                if (mUserInfo !=null) {
                    if (mUserInfo.getNumberOfFollowings() > 0) {
                        // launch the activity
                        if (checkForValidConnection(true)) {
                            launchMyFollowing();
                        }
                    } else {
                        NewCommonFunctions.showCenterToast(getApplicationContext(),
                                getResources().getString(R.string.this_user_isnt_following_any_users), Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        userProfileActivityCatchesTabMainContentLinearLayout = (LinearLayout) findViewById(R.id.userProfileActivityCatchesTabMainContentLinearLayout);
        userProfileActivityPinsTabMainContentLinearLayout = (LinearLayout) findViewById(R.id.userProfileActivityPinsTabMainContentLinearLayout);

        userProfileActivityCatchesTabMainContentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Catches Tab");
                didPressCatchTab();
            }
        });

        userProfileActivityPinsTabMainContentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Pins Tab");
                didPressPinTab();
            }
        });

        userProfileActivityCatchesPinsLinearLayout = (LinearLayout) findViewById(R.id.userProfileActivityCatchesPinsLinearLayout);
        catchesTabSelectLinearLayout = (LinearLayout) findViewById(R.id.catchesTabSelectLinearLayout);
        pinsTabSelectLinearLayout = (LinearLayout) findViewById(R.id.pinsTabSelectLinearLayout);

        userProfileActivityFragmentContentFrameLayout = (FrameLayout) findViewById(R.id.userProfileActivityFragmentContentFrameLayout);

        tempThadUserProfileFragmentGridView = (GridView) findViewById(R.id.tempThadUserProfileFragmentGridView);
        tempThadUserProfileFragmentGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Asking the parent chain not to intercept lets the grid keep drag gestures
                // instead of the enclosing ScrollView taking them. Returning false still passes
                // the event to the grid's own handling.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        tempThadUserProfileFragmentTransparentImageView = (ImageView) findViewById(R.id.tempThadUserProfileFragmentTransparentImageView);
        tempThadUserProfileFragmentTransparentImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The transparent image view gets the same treatment, so drags over it are not
                // taken by the ScrollView.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        tempThadUserProfileFragmentGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent,
                                    View v, int position, long id) {

                // The position indexes recentCatchesList directly. This matches the grid because
                // the adapter was built on that same list object.
                CatchData thisCatch = recentCatchesList.get(position);
                if (thisCatch !=null) {
                    goToCatchDetails(thisCatch);
                }

            }
        });

        mMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.tempThadUserProfileFragmentMapFragment);

        // mMap stays null until the map callback delivers it. The map's view stays hidden until
        // the pins tab is chosen.
        mMap = null;
        mMapFragment.getView().setVisibility(View.INVISIBLE);
        initializeMap();

        busyIndicatorProgressBar = (ProgressBar) findViewById(R.id.busyIndicatorProgressBar);
        userProfileActivityFollowButtonTextView = (TextView) findViewById(R.id.userProfileActivityFollowButtonTextView);
    }

    /**
     * Sends a follow or unfollow request depending on the current following flag, after three
     * checks. Not logged in shows a login alert. Being blocked by this user shows a blocked alert
     * and returns. No connection shows the toast. The answer comes as DID_FINISH_FOLLOW_UNFOLLOW
     * or an error broadcast, and both hide the busy indicator again.
     */
    public void didPressFollowUnfollowButton(){
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()){
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.userProfileActivityMainRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function), UserProfileActivity.this, TAG);
        } else  {
            if (mUserInfo != null) {
                if (mUserInfo.isUserBlockingMe()){
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.userProfileActivityMainRelativeLayout,
                            50,
                            getResources().getString(R.string.sorry),
                            getResources().getString(R.string.you_are_being_blocked_by_this_user), UserProfileActivity.this, TAG);
                    return;
                }
                if (checkForValidConnection(true)){
                    busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(this, GetDataFromServerServices.FollowUnFollowUserIntentService.class);
                    intent.putExtra("TARGET_USERIDX", String.valueOf(this.mUserInfo.getUseridx()));
                    // The request is the opposite of the current state; for example,
                    // isUserImFollowing true sends "UnfollowUser". The flag itself changes only
                    // when the success broadcast arrives.
                    if (mUserInfo.isUserImFollowing()){
                        intent.putExtra("FOLLOW_TYPE", "UnfollowUser");
                        savedFollowTypeRequest ="UNFOLLOW";
                    } else {
                        intent.putExtra("FOLLOW_TYPE", "FollowUser");
                        savedFollowTypeRequest = "FOLLOW";
                    }
                    startService(intent);
                }
            }
        }
    }

    /**
     * Opens the catch detail screen and waits for a result. For the logged-in user's own catch,
     * only its primary key is sent. For anyone else's catch, the whole CatchData and its location
     * are sent.
     */
    private void goToCatchDetails(CatchData thisCatch){
        Intent intent = new Intent(this, CatchDetailsV2Activity.class);
        if (thisCatch.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx()){
            intent.putExtra("PK_MY_CATCHES", thisCatch.getPkMyCatches());
            // A key of zero or less is treated as an error. An alert appears in the
            // baseV2RelativeLayout container and nothing is launched.
            if (thisCatch.getPkMyCatches() <= 0) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.baseV2RelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_details_for_this_catch), this, TAG);
                return;
            }
        } else {
            intent.putExtra("CATCH_DATA_SERIALIZED", thisCatch);
            intent.putExtra("LAT_LNG_PARCELED", thisCatch.getCatchLocation());
        }
        // Request code CATCH_DETAILS_REQUEST_CODE must match the check in onActivityResult, or the
        // updated catch is never merged back.
        startActivityForResult(intent, Constants.CATCH_DETAILS_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.CATCH_DETAILS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("NEW_CATCH_DATA")){
                    CatchData newCatchData = (CatchData) data.getSerializableExtra("NEW_CATCH_DATA");
                    if (newCatchData !=null){
                        updateCatchList(newCatchData);
                    }
                }
            }
        }
    }

    /**
     * Opens FollowActivity for this profile's user index. Both launchers read mUserInfo, which the
     * click handlers check for null before calling.
     */
    private void launchMyFollowers(){
        Intent myFollowingsActivityIntent = new Intent(getApplicationContext(), FollowActivity.class);
        // MY_FOLLOWER_MODE selects the followers list and MY_FOLLOWING_MODE selects the following
        // list. FollowActivity must read the same values.
        myFollowingsActivityIntent.putExtra("MODE", FollowActivity.MY_FOLLOWER_MODE);
        myFollowingsActivityIntent.putExtra("OTHER_USER_IDX", mUserInfo.getUseridx());
        startActivity(myFollowingsActivityIntent);
    }
    private void launchMyFollowing(){
        Intent myFollowingsActivityIntent = new Intent(getApplicationContext(), FollowActivity.class);
        myFollowingsActivityIntent.putExtra("MODE", FollowActivity.MY_FOLLOWING_MODE);
        myFollowingsActivityIntent.putExtra("OTHER_USER_IDX", mUserInfo.getUseridx());
        startActivity(myFollowingsActivityIntent);
    }

    private void didPressBackButton(){
        onBackPressed();
    }
    /**
     * Marks the catches tab as selected: its underline shows, its label turns bold, the pins label
     * returns to normal, and the map view is hidden.
     */
    private void didPressCatchTab(){
        catchesTabSelectLinearLayout.setVisibility(View.VISIBLE);
        pinsTabSelectLinearLayout.setVisibility(View.INVISIBLE);

        userProfileActivityCatchesTabNumberTextView.setTypeface(null, Typeface.BOLD);
        userProfileActivityPinsTabNumberTextView.setTypeface(null, Typeface.NORMAL);
        mMapFragment.getView().setVisibility(View.INVISIBLE);
        // The scroll to the bottom is posted so it runs after the current event, once the
        // visibility changes are in place.
        userProfileActivityScrollView.post(new Runnable() {
            @Override
            public void run() {
                userProfileActivityScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }
    /**
     * Mirror of didPressCatchTab. The pins underline shows, the pins label turns bold, the map
     * view is shown, and the same posted scroll to the bottom follows.
     */
    private void didPressPinTab(){
        catchesTabSelectLinearLayout.setVisibility(View.INVISIBLE);
        pinsTabSelectLinearLayout.setVisibility(View.VISIBLE);

        userProfileActivityCatchesTabNumberTextView.setTypeface(null, Typeface.NORMAL);
        userProfileActivityPinsTabNumberTextView.setTypeface(null, Typeface.BOLD);
        mMapFragment.getView().setVisibility(View.VISIBLE);
        userProfileActivityScrollView.post(new Runnable() {
            @Override
            public void run() {
                userProfileActivityScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Requests the map once; configGoogleMap runs when the map is ready. An exception from the
     * request is printed and mMap stays null, so setUpMap then draws nothing.
     */
    private void initializeMap() {
        if (mMap == null) {
            try {
                mMapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        configGoogleMap(googleMap);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Stores the ready map and sets it to satellite with all gestures on and the zoom buttons off.
     * clear() removes any markers, so pins appear only from setUpMap calls made after this point.
     */
    private void configGoogleMap(GoogleMap googleMap) {
        this.mMap = googleMap;
        this.mMap.clear();
        this.mMap.getUiSettings().setAllGesturesEnabled(true);
        this.mMap.getUiSettings().setZoomControlsEnabled(false);
        this.mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }

    /**
     * Replaces all markers with one per pin. It does nothing before the map is ready. For a null
     * or empty list it only clears the map and leaves the camera where it was.
     */
    private void setUpMap(ArrayList<PinCatchInfo> pushMapPinsArray){
        if (this.mMap !=null){
            //clear all old markers from the map
            this.mMap.clear();
            if (pushMapPinsArray !=null && pushMapPinsArray.size() > 0) {
                Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.catch_pin_details_map_annotation_21x40);
                // One scaled copy of the icon is made at half the decoded width and height and
                // reused for every marker; a 42×80 decoded bitmap becomes 21×40. Integer division
                // rounds odd sizes down, so 21 becomes 10.
                Bitmap resized = Bitmap.createScaledBitmap(icon, (icon.getWidth()/2), (icon.getHeight()/2), false);
                for (int i = 0; i < pushMapPinsArray.size(); i++){
                    this.pinLocation = pushMapPinsArray.get(i).pininfoModel.getPinLocation();
                    this.mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory
                            .fromBitmap(resized))
                            .position(this.pinLocation));
                }
                // Center the camera on the last pin
                this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pinLocation, getZoomLevel(50000.0d)));
            }
        }
    }


    /**
     * Converts a radius to a map zoom level. A radius of 500 gives zoom 16, and each doubling of
     * the radius lowers the zoom by one. For the 50000 used in setUpMap, scale is 100 and
     * log2(100) ≈ 6.64, giving about 9.36. A radius of 0 gives positive infinity, and a negative
     * radius gives NaN.
     */
    public float getZoomLevel(double radius){
        float zoomLevel;
        double scale = radius / 500;
        zoomLevel = (float) (16 - Math.log(scale) / Math.log(2));
        return zoomLevel;
    }

    /**
     * Returns the default display's size in pixels as {width, height}. It also stores the Display
     * and Point in fields.
     */
    private int[] getScreenDimen(){
        screenDisplay = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        screenDisplay.getSize(screenSize);
        return new int[]{screenSize.x, screenSize.y};
    }

    /**
     * Sizes the content frame to the screen height minus 194 dp and fills the header from
     * mUserInfo. For example, a 1920-pixel screen with dpToPx(194) returning 582 gives 1338. It
     * runs from onResume and after the account and follow broadcasts, so it handles both the
     * passed-in and the server copy of the profile. With mUserInfo null, only the frame height
     * changes.
     */
    private void updateScreenValues(){
        userProfileActivityFragmentContentFrameLayout.getLayoutParams().height = (getScreenDimen()[1] - NewCommonFunctions.dpToPx(194, getApplicationContext()));
        if (this.mUserInfo != null) {
            if (CommonFunctions.checkForNonEmptyAndNonNullString(mUserInfo.getUserScreenName())){
                this.userProfileActivityUserNameTextView.setText(mUserInfo.getUserScreenName());
                // The title becomes the screen name plus "'s Profile". Without a name, the title
                // keeps whatever text it already had.
                titleTextView.setText(mUserInfo.getUserScreenName() + "'s Profile");
            } else {
                this.userProfileActivityUserNameTextView.setText(getResources().getString(R.string.na));
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(mUserInfo.getHomeCity())){
                this.userProfileActivityUserLocationTextView.setText(mUserInfo.getHomeCity());
            } else {
                this.userProfileActivityUserLocationTextView.setText(getResources().getString(R.string.unknown));
            }
            String followersCount = String.valueOf(mUserInfo.getNumberOfFollowers());
            if (CommonFunctions.checkForNonEmptyAndNonNullString(followersCount)){
                this.userProfileActivityFollowersNumberTextView.setText(followersCount);
            } else {
                this.userProfileActivityFollowersNumberTextView.setText(getResources().getString(R.string.zero));
            }

            String followingCount = String.valueOf(mUserInfo.getNumberOfFollowings());
            if (CommonFunctions.checkForNonEmptyAndNonNullString(followersCount)){
                this.userProfileActivityFollowingNumberTextView.setText(followingCount);
            } else {
                this.userProfileActivityFollowingNumberTextView.setText(getResources().getString(R.string.zero));
            }

            String numberofCatches = String.valueOf(mUserInfo.getNumberOfPublicCatches());
            if (CommonFunctions.checkForNonEmptyAndNonNullString(numberofCatches)){
                // The catches label is the catches string upper-cased in the default locale,
                // followed by the count in brackets; for a resource text "Catches" and 12 catches
                // it reads "CATCHES (12)". The pins label keeps the resource text's case.
                this.userProfileActivityCatchesTabNumberTextView.setText(getResources().getString(R.string.catches).toUpperCase(Locale.getDefault()) +
                        " (" + numberofCatches + ")");
            } else {
                this.userProfileActivityCatchesTabNumberTextView.setText(getResources().getString(R.string.catches).toUpperCase(Locale.getDefault()) +
                        " (" + getResources().getString(R.string.zero) + ")");
            }

            String numberofPins = String.valueOf(mUserInfo.getNumberOfPublicPins());
            if (CommonFunctions.checkForNonEmptyAndNonNullString(numberofPins)){
                this.userProfileActivityPinsTabNumberTextView.setText(getResources().getString(R.string.pins) + " (" + numberofPins + ")");
            } else {
                this.userProfileActivityPinsTabNumberTextView.setText(getResources().getString(R.string.pins) + " (" + getResources().getString(R.string.zero) + ")");
            }

            if (CommonFunctions.checkForNonEmptyAndNonNullString(mUserInfo.getUserProfileImage())){
                // The profile image is loaded through the shared fetcher by URL. Without an image
                // name, the app-wide anonymous image is used if it has been loaded.
                mImageFetcher.loadImage(directoryUrl + mUserInfo.getUserProfileImage(), userImageView);
            } else {
                if (AppInstanceData.anonymousFishhunterImage != null) {
                    userImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                }
            }

            // The button label follows the current flag: when following, it shows unfollow;
            // otherwise it shows follow.
            if (mUserInfo.isUserImFollowing()){
                userProfileActivityFollowButtonTextView.setText(getResources().getString(R.string.unfollow));
            } else {
                userProfileActivityFollowButtonTextView.setText(getResources().getString(R.string.follow));
            }
        }
    }

    /**
     * Shows the profile picture from the first available source: the in-memory bitmap, then the
     * local cache folder, then a download in GetImageAsyncTask. The download starts only with a
     * connection and shows the image's progress bar until onPostExecute hides it. A cached file
     * that fails to decode falls through to the same download.
     */
    private void loadUserImage(String imageName) {
        if (pictureBitmap != null && pictureBitmap.getHeight() > 1) {
            this.userImageView.setImageBitmap(pictureBitmap);
        } else {
            File cacheDir = CommonFunctions.getCacheDir(UserProfileActivity.this);
            if (CommonFunctions.checkForFileInCache(imageName, cacheDir)) {
                Bitmap mBitmap = CommonFunctions.getBitmapFromLocalDrive(imageName, cacheDir);
                this.pictureBitmap = mBitmap;
                if (mBitmap != null) {
                    this.userImageView.setImageBitmap(mBitmap);
                } else {
                    Timber.d("bitmap is null");
                    if (checkForValidConnection(true)) {
                        userProfileActivityUserImageViewProgressBar.setVisibility(View.VISIBLE);
                        new GetImageAsyncTask(UserProfileActivity.this, imageName, this.pictureBitmap).execute();
                    }
                }
            } else {
                if (checkForValidConnection(true)) {
                    userProfileActivityUserImageViewProgressBar.setVisibility(View.VISIBLE);
                    new GetImageAsyncTask(UserProfileActivity.this, imageName, this.pictureBitmap).execute();
                }
            }
        }
    }

    /**
     * Returns false with no connectivity. showAlert only controls whether the no-connection
     * toast is shown.
     */
    private boolean checkForValidConnection(boolean showAlert){
        boolean isNetworkAvailable;
        if (!IOUtils.checkConnectivity(this)) {
            if (showAlert){
                displayNoConnectionAlert();
            }
            isNetworkAvailable = false;
        } else {
            isNetworkAvailable = true;
        }
        return isNetworkAvailable;
    }
    private void displayNoConnectionAlert(){
        NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.you_need_a_valid_internet_connection), Toast.LENGTH_SHORT);
    }
    /**
     * Points the grid at the shared catches list, building a new adapter each time it is called. A
     * null or empty list leaves the grid's current adapter in place.
     */
    private void decodeCatchesArrayAndUpdate(){
        this.recentCatchesList = AppInstanceData.refreshCatchesArray;
            if(this.recentCatchesList != null) {
                if (recentCatchesList.size() > 0) {
                    Timber.d("decodeCatchesArrayAndUpdate size = " + this.recentCatchesList.size());
                        userCatchDetailsAdapter = new UserCatchDetailsAdapter(UserProfileActivity.this, this.recentCatchesList);
                        tempThadUserProfileFragmentGridView.setFocusable(false);
                        tempThadUserProfileFragmentGridView.setAdapter(userCatchDetailsAdapter);
                        tempThadUserProfileFragmentGridView.invalidate();
                }
            }
    }
    /**
     * Reads the shared pins list and redraws the map only when it holds at least one pin.
     */
    private void decodePinArrayAndUpdate(){
        this.recentPinsList = AppInstanceData.pushMapPinsArray;
        if(this.recentPinsList != null) {
            if (recentPinsList.size() > 0) {
                Timber.d("decodePinArrayAndUpdate size = " + this.recentPinsList.size());
                setUpMap(this.recentPinsList);

            }
        }
    }

    /**
     * Asks the account service for this user. The result comes back as
     * DID_FINISH_GETTING_ACCOUNT_FOR_USER, with the data in AppInstanceData.userInfoOtherAccount.
     */
    private void getDataFromServer(){
        this.busyIndicatorProgressBar.setVisibility(View.VISIBLE);
        Intent getAccountForUserServiceIntent = new Intent(this, GetDataFromServerServices.GetAccountForUserIntentService.class);
        getAccountForUserServiceIntent.putExtra("USER_IDX", String.valueOf(mUserInfo.getUseridx()));
        startService(getAccountForUserServiceIntent);
    }

    /**
     * Requests one page of this user's catches, sending the user index and the page number as
     * Strings. The result arrives as DID_FINISH_GETTING_CATCHES_FOR_USER, with the list in
     * AppInstanceData.refreshCatchesArray.
     */
    private void getUserCatchesFromServer(int pageNumber){
        String userIdx = String.valueOf(mUserInfo.getUseridx());
        if (CommonFunctions.checkForNonEmptyAndNonNullString(userIdx)){
            this.busyIndicatorProgressBar.setVisibility(View.VISIBLE);
            Intent usersCatchesIntent = new Intent(this, GetDataFromServerServices.GetCatchesForUserIntentService.class);
            usersCatchesIntent.putExtra("USER_IDX", userIdx);
            usersCatchesIntent.putExtra("PAGE_NUMBER", String.valueOf(pageNumber));
            startService(usersCatchesIntent);
        }
    }

    /**
     * Requests this user's map pins. The reply, DID_FINISH_GETTING_PUSH_MAP_PINS_FOR_USER, reads
     * them from AppInstanceData.pushMapPinsArray.
     */
    private void getUserPinsFromServer(){
        String userIdx = String.valueOf(mUserInfo.getUseridx());
        if (CommonFunctions.checkForNonEmptyAndNonNullString(userIdx)){
            this.busyIndicatorProgressBar.setVisibility(View.VISIBLE);
            Intent usersPinsIntent = new Intent(this, GetDataFromServerServices.GetPushMapPinsForUserIntentService.class);
            usersPinsIntent.putExtra("USER_IDX", userIdx);
            startService(usersPinsIntent);
        }
    }

    /**
     * Removes the current alert, clears the reference, and reports whether there was one. Calling
     * it before creating a new alert keeps a single alert on screen, so a replaced alert is not
     * left showing without a reference.
     */
    private boolean dismissAlertFloatingFragment(){
        boolean didDismiss = false;
        if (alertFloatingFragment != null){
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
            didDismiss = true;
        }
        return didDismiss;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Checks the orientation of the screen
        setupGridColumn(newConfig.orientation);
        // The grid's column count is updated before the superclass handles the change. Then the
        // content frame is resized to the screen height minus twice the selector row height minus
        // 74 dp, using the same formula in both branches. For example, a 1080-pixel-high screen, a
        // 120-pixel selector and dpToPx(74) returning 222 give 1080 − 240 − 222 = 618 pixels.
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //Portrait
            selectorHeight = userProfileActivityCatchesPinsLinearLayout.getHeight();
            userProfileActivityFragmentContentFrameLayout.getLayoutParams().height =
                    (getScreenDimen()[1] - (selectorHeight*2)) - NewCommonFunctions.dpToPx(74, getApplicationContext());
        } else {
            //Landscape
            selectorHeight = userProfileActivityCatchesPinsLinearLayout.getHeight();
            userProfileActivityFragmentContentFrameLayout.getLayoutParams().height =
                    (getScreenDimen()[1] - (selectorHeight*2)) - NewCommonFunctions.dpToPx(74, getApplicationContext());
        }
    }

    /**
     * Uses three grid columns in landscape and two for any other orientation value, including
     * undefined.
     */
    private void setupGridColumn(int orientation){
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tempThadUserProfileFragmentGridView.setNumColumns(3);
        } else {
            tempThadUserProfileFragmentGridView.setNumColumns(2);
        }
    }

    @Override
    public void onResume(){
        // Re-enables the fetcher, refreshes the header, and decides what to load. A logged-out
        // user gets the follow button hidden, a toast, and no requests. A logged-in user triggers
        // fetching only while recentCatchesList is null: always the account, then the first
        // catches page if there are public catches, or else the pins if there are public pins.
        // With neither, only the account is requested.
        super.onResume();
        setupGridColumn(getResources().getConfiguration().orientation);
        this.mImageFetcher.setExitTasksEarly(false);
        updateScreenValues();
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()){
            userProfileActivityFollowBackgroundRelativeLayout.setVisibility(View.INVISIBLE);
            NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.you_must_be_logged_in_to_view_this_users_recent_catches), Toast.LENGTH_LONG);
        } else {
            userProfileActivityFollowBackgroundRelativeLayout.setVisibility(View.VISIBLE);
            if (recentCatchesList == null) {
                if (checkForValidConnection(true)) {
                    getDataFromServer();
                    // These counts come from the profile held at this moment. On the first resume
                    // that is the passed-in extra, not the server copy that is still being
                    // fetched.
                    if (mUserInfo.getNumberOfPublicCatches() > 0) {
                        getUserCatchesFromServer(nextPageToGet);
                    } else if (mUserInfo.getNumberOfPublicPins() > 0) {
                        getUserPinsFromServer();
                    }
                }
            }
        }
    }

    @Override
    public void onPause(){
        // Winds the fetcher down for the pause. Paused work is released, the exit-early flag is
        // set (onResume clears it again), and the cache is flushed.
        super.onPause();
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the screen name "Other Profile Screen" is passed to
        // NewCommonFunctions.sendGoogleAnalyticsData each time the activity becomes visible.
        NewCommonFunctions.sendGoogleAnalyticsData(UserProfileActivity.this, "Other Profile Screen");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Drops the map reference, lets the superclass tear down, then closes the image cache
        // opened in setupImageManager.
        if(mMap != null) { mMap = null; }
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    @Override
    public void performBroadcastAction(Context context, Intent intent, String action) {
        // Dispatches on the action string. Error actions carry ERROR_ENTITY, which names the
        // failing service, and get a service-specific alert. Success actions hide the busy
        // indicator and read their data from AppInstanceData. ERROR_WITH_STRING and
        // ERROR_NO_STRING are handled identically.
        String errorEntity;
        if (action.equals("Undefined SessionID") ||
                action.equals("Invalid SessionID")) {

            // Either session-ID action replaces any open alert with the invalid-session warning
            // and hides the busy indicator.
            dismissAlertFloatingFragment();
            alertFloatingFragment =NewCommonFunctions.warnForInvalidSessionID(
                    UserProfileActivity.this, R.id.userProfileActivityMainRelativeLayout, TAG);

            errorEntity = intent.getStringExtra("ERROR_ENTITY");
            this.busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
        }
        else if (action.equals("ERROR_WITH_STRING")) {
            errorEntity = intent.getStringExtra("ERROR_ENTITY");
            // Each of the four service names hides the busy indicator and replaces the open alert
            // with that service's error message. Any other ERROR_ENTITY value changes nothing on
            // screen.
            if (errorEntity.equals("GetAccountForUserIntentService")) {

                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.userProfileActivityMainRelativeLayout,
                        50, getResources().getString(R.string.sorry),
                        context.getString(R.string.an_error_occurred_while_trying_to_get_data_for_this_user), UserProfileActivity.this, TAG);

            } else if (errorEntity.equals("FollowUnFollowUserIntentService")) {

                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

                dismissAlertFloatingFragment();
                if (savedFollowTypeRequest.equals("FOLLOW")){
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.userProfileActivityMainRelativeLayout,
                            50, getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_follow_this_user), UserProfileActivity.this, TAG);
                } else {
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.userProfileActivityMainRelativeLayout,
                            50, getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_unfollow_this_user), UserProfileActivity.this, TAG);
                }


            } else if (errorEntity.equals("GetCatchesForUserIntentService")) {

                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.userProfileActivityMainRelativeLayout,
                        50, getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_this_users_catches), UserProfileActivity.this, TAG);

            } else if (errorEntity.equals("GetPushMapPinsForUserIntentService")) {

                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.userProfileActivityMainRelativeLayout,
                        50, getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_this_users_pins), UserProfileActivity.this, TAG);

            }
        }
        else if (action.equals("ERROR_NO_STRING")) {
            // Same handling as ERROR_WITH_STRING: one alert per failing service, with the follow
            // service's wording chosen by savedFollowTypeRequest.
            errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if (errorEntity.equals("GetAccountForUserIntentService")) {

                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.userProfileActivityMainRelativeLayout,
                        50, getResources().getString(R.string.sorry),
                        context.getString(R.string.an_error_occurred_while_trying_to_get_data_for_this_user), UserProfileActivity.this, TAG);

            } else if (errorEntity.equals("FollowUnFollowUserIntentService")) {

                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

                dismissAlertFloatingFragment();
                if (savedFollowTypeRequest.equals("FOLLOW")){
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.userProfileActivityMainRelativeLayout,
                            50, getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_follow_this_user), UserProfileActivity.this, TAG);
                } else {
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.userProfileActivityMainRelativeLayout,
                            50, getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_unfollow_this_user), UserProfileActivity.this, TAG);
                }


            } else if (errorEntity.equals("GetCatchesForUserIntentService")) {

                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.userProfileActivityMainRelativeLayout,
                        50, getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_this_users_catches), UserProfileActivity.this, TAG);

            } else if (errorEntity.equals("GetPushMapPinsForUserIntentService")) {

                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.userProfileActivityMainRelativeLayout,
                        50, getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_this_users_pins), UserProfileActivity.this, TAG);

            }
        }
        else if (action.equals("ALERT_FRAGMENT_RESULT")) {
            // Alert buttons report back with CALLING_ENTITY and RESULT. Plain alerts carry TAG and
            // are simply dismissed. Confirmations carry TAG plus a suffix; for example,
            // "UserProfileActivity_FOLLOW" with RESULT "YES" sends a follow request.
            String entityName = intent.getStringExtra("CALLING_ENTITY");

            if (entityName.equals(TAG)) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("OK")) {
                    dismissAlertFloatingFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            } else if (entityName.equals(TAG + "_FOLLOW")) {
                String result = intent.getStringExtra("RESULT");
                // YES checks login and connection again before sending. This path also sets
                // AppInstanceData.isfollowUnfollowingUser, which the direct button path in
                // didPressFollowUnfollowButton does not.
                if (result.equals("YES")) {
                    dismissAlertFloatingFragment();
                    if (!AppInstanceData.myAppData.getIsUserLoggedIn()){
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.userProfileActivityMainRelativeLayout,
                                50,
                                getResources().getString(R.string.sorry),
                                getResources().getString(R.string.you_must_login_to_use_this_function), UserProfileActivity.this, TAG);
                    } else {
                        if (checkForValidConnection(true)) {
                            Intent intent1 = new Intent(this, GetDataFromServerServices.FollowUnFollowUserIntentService.class);
                            intent1.putExtra("FOLLOW_TYPE", "FollowUser");
                            intent1.putExtra("TARGET_USERIDX", String.valueOf(mUserInfo.getUseridx()));
                            AppInstanceData.isfollowUnfollowingUser = true;

                            savedFollowTypeRequest = "FOLLOW";

                            busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                            startService(intent1);
                        }
                    }
                } else if (result.equals("NO")) {
                    dismissAlertFloatingFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            } else if (entityName.equals(TAG + "_UNFOLLOW")) {
                String result = intent.getStringExtra("RESULT");
                // The unfollow confirmation follows the same steps with "UnfollowUser" and
                // "UNFOLLOW".
                if (result.equals("YES")) {
                    dismissAlertFloatingFragment();
                    if (!AppInstanceData.myAppData.getIsUserLoggedIn()){
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.userProfileActivityMainRelativeLayout,
                                50,
                                getResources().getString(R.string.sorry),
                                getResources().getString(R.string.you_must_login_to_use_this_function), UserProfileActivity.this, TAG);
                    } else {
                        if(checkForValidConnection(true)){
                            Intent intent1 = new Intent(this, GetDataFromServerServices.FollowUnFollowUserIntentService.class);
                            intent1.putExtra("FOLLOW_TYPE", "UnfollowUser");
                            intent1.putExtra("TARGET_USERIDX", String.valueOf(mUserInfo.getUseridx()));
                            savedFollowTypeRequest = "UNFOLLOW";
                            AppInstanceData.isfollowUnfollowingUser = true;
                            busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                            startService(intent1);
                        }
                    }
                } else if (result.equals("NO")) {
                    dismissAlertFloatingFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }
        }

        else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            // A new notification replaces the open alert with one showing the intent's "message"
            // extra.
            dismissAlertFloatingFragment();
            alertFloatingFragment =DialogUtils.okFloatingFragment(R.id.userProfileActivityMainRelativeLayout,
                    50,
                    getResources().getString(R.string.new_notification),
                    intent.getExtras().getString("message"),
                    UserProfileActivity.this, TAG);
        }
        else if (action.equals("DID_FINISH_GETTING_ACCOUNT_FOR_USER")) {
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            Log.d(TAG, "DID_FINISH_GETTING_ACCOUNT_FOR_USER");
            // The server's account (home city, follow state, counts) replaces the one passed in.
            mUserInfo = AppInstanceData.userInfoOtherAccount;
            // Redraws the header and follow label from the replaced profile.
            updateScreenValues();
        }
        else if (action.equals("DID_FINISH_FOLLOW_UNFOLLOW")) {
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

            String message = "";
            // On success, the local following flag is set from the echoed FOLLOW_TYPE, so the next
            // press sends the opposite request, and a success alert is shown. Without that extra,
            // only the busy indicator is hidden and the header is redrawn.
            if (intent.hasExtra("FOLLOW_TYPE")){
                if (intent.getStringExtra("FOLLOW_TYPE").equals("FollowUser")){
                    mUserInfo.setUserImFollowing(true);
                    userProfileActivityFollowButtonTextView.setText(R.string.unfollow);
                    message = context.getString(R.string.you_are_now_following_this_user);
                } else {
                    mUserInfo.setUserImFollowing(false);
                    userProfileActivityFollowButtonTextView.setText(R.string.follow);
                    message = context.getString(R.string.you_are_no_longer_following_this_user);
                }
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.userProfileActivityMainRelativeLayout,
                        50,
                        getResources().getString(R.string.success),
                        message,
                        UserProfileActivity.this, TAG);
            }
            updateScreenValues();
        }
        else if (action.equals("DID_FINISH_GETTING_CATCHES_FOR_USER")) {
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            //GET THE NEXT PAGE TO CALL
            if (intent.hasExtra("NEXT_PAGE")) {
                // Only a positive page replaces nextPageToGet: NEXT_PAGE 3 sets it to 3, while 0
                // or -1 keeps the current value. The default of 1 applies only when the extra is
                // not an int.
                int intValue = intent.getIntExtra("NEXT_PAGE", 1);
                if (intValue > 0) {
                    this.nextPageToGet = intValue;
                }
            }
            // Taking the shared list makes recentCatchesList non-null once the service has filled
            // it, which stops onResume from requesting again on later resumes.
            this.recentCatchesList = AppInstanceData.refreshCatchesArray;
            Log.d(TAG, "nextPageToGet " + String.valueOf(nextPageToGet));
            decodeCatchesArrayAndUpdate();
            // When catches are fetched, pins are requested after the catches result arrives, and
            // only when the user has public pins. Catches are requested only when the public-catch
            // count is above zero, so a user with no public catches never gets pins loaded from
            // here; onResume requests them directly instead.
            if (mUserInfo.getNumberOfPublicPins() > 0){
                getUserPinsFromServer();
            }
        }
        else if (action.equals("DID_FINISH_GETTING_PUSH_MAP_PINS_FOR_USER")) {
            Log.d(TAG, "DID_FINISH_GETTING_PUSH_MAP_PINS_FOR_USER");
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            // Pins are read from the shared array and drawn on the map; nothing else waits on this
            // result.
            decodePinArrayAndUpdate();
        }
    }

    /**
     * Replaces the first grid entry whose getFkCatch equals the updated catch's, then redraws the
     * grid. The adapter exists whenever such a result can arrive, because the detail screen is
     * opened only from a grid item. When no entry matches, the list is left as it was.
     */
    private void updateCatchList(CatchData updateCatch) {
        ArrayList<CatchData> oldList = userCatchDetailsAdapter.getCatchDataList();
        if (oldList != null) {
            int index = -1;
            for (int i = 0; i < oldList.size(); i++) {
                CatchData catchData = oldList.get(i);
                if (catchData.getFkCatch() == updateCatch.getFkCatch()) {
                    index = i;
                    break;
                }
            }

            if (index > -1) {
                oldList.set(index, updateCatch);
                userCatchDetailsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Downloads the named image off the main thread through
     * NewCommonFunctions.downloadBitmapSecurely from "images". If that succeeds, it saves the
     * image under data/FishHunterImageStore in external storage and, when the file is written,
     * runs InsertImageToDBThread. Finally it shows the result in the profile image view.
     */
    public class GetImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        private String imageName;
        private Bitmap mPictureBitmap;

        public GetImageAsyncTask(Context context, String imageName, Bitmap imageBitmap) {
            this.imageName = imageName;
            this.mPictureBitmap = imageBitmap;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            File sdcard = Environment.getExternalStorageDirectory();
            File dir = new File(sdcard, "data/FishHunterImageStore"); //this points to a folder
            try {
                this.mPictureBitmap = NewCommonFunctions.downloadBitmapSecurely(imageName, "images", UserProfileActivity.this.getApplicationContext());
            } catch (IOException e) {
                // A failed download is printed and yields null, which skips both the file write
                // and the database step.
                e.printStackTrace();
                mPictureBitmap = null;
            }
            File storeBitmap = new File(dir, imageName);

            if (mPictureBitmap != null) {
                boolean didWrite = NewCommonFunctions.writeFile(mPictureBitmap, storeBitmap);
                if (didWrite) {
                    // Store the image in the database on this thread
                    CommonFunctions.InsertImageToDBThread insertImageToDBThread = new CommonFunctions.InsertImageToDBThread(imageName, mPictureBitmap);
                    insertImageToDBThread.run();
                }
            }

            return this.mPictureBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            userProfileActivityUserImageViewProgressBar.setVisibility(View.INVISIBLE);

            if (result != null) {
                if (userImageView != null) {
                    userImageView.setImageBitmap(result);
                }
            } else {
                Log.e(TAG, "BITMAP is null");
            }
        }
    }

    /**
     * Per-row view references stored as the row view's tag. Recycled rows can then skip
     * findViewById and reuse the image view added on first inflation.
     */
    private class GridViewHolder{
        public RelativeLayout gridItemCatchesDetailsImageViewRelativeLayout;
        public ImageView catchImageViewImageView;
        public TextView gridItemCatchesDetailsInfoTitleTextView;
        public TextView gridItemCatchesDetailsInfoNumberOfLikesTextView;
        public TextView gridItemCatchesDetailsInfoNumberOfCommentTextView;
    }

    /**
     * Grid adapter over a catch list it shares by reference with the activity. getCatchDataList
     * returns that same list, which updateCatchList edits in place.
     */
    private class UserCatchDetailsAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<CatchData> mUserCatchDetailsItems;

        public UserCatchDetailsAdapter(Context c,ArrayList<CatchData>mUserCatchDetailsItems ) {
            mContext = c;
            this.mUserCatchDetailsItems = mUserCatchDetailsItems;
        }
        public int getCount() {
            return mUserCatchDetailsItems.size();
        }
        public Object getItem(int position) {
            return mUserCatchDetailsItems.get(position);
        }

        public long getItemId(int position) {
            // Item ids are the catches' hash codes, so they follow CatchData.hashCode.
            return mUserCatchDetailsItems.get(position).hashCode();
        }

        /**
         * Builds a new row or reuses a recycled one. A new row is inflated, and an ImageView
         * created in code is added to its image container. A recycled row takes its holder from
         * the tag, so the image view is added only once per row view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            holder = null;
            CatchData catchData = mUserCatchDetailsItems.get(position);

            if(convertView == null){
                LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();
                convertView = layoutInflater.inflate(R.layout.grid_item_tempthad_catches, parent, false);

                holder = new GridViewHolder();
                holder.gridItemCatchesDetailsImageViewRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.gridItemCatchesDetailsImageViewRelativeLayout);
                holder.catchImageViewImageView = new ImageView(mContext);
                holder.catchImageViewImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.catchImageViewImageView.setLayoutParams(mImageViewLayoutParams);
                holder.gridItemCatchesDetailsImageViewRelativeLayout.addView(holder.catchImageViewImageView);
                holder.gridItemCatchesDetailsInfoTitleTextView = (TextView) convertView.findViewById(R.id.gridItemCatchesDetailsInfoTitleTextView);
                holder.gridItemCatchesDetailsInfoNumberOfLikesTextView = (TextView) convertView.findViewById(R.id.gridItemCatchesDetailsInfoNumberOfLikesTextView);
                holder.gridItemCatchesDetailsInfoNumberOfCommentTextView = (TextView) convertView.findViewById(R.id.gridItemCatchesDetailsInfoNumberOfCommentTextView);
                convertView.setTag(holder);
            } else {
                holder = (GridViewHolder) convertView.getTag();
            }
            if (catchData != null){
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchLocationName())){
                        holder.gridItemCatchesDetailsInfoTitleTextView.setText(catchData.getCatchLocationName());
                    } else {
                        holder.gridItemCatchesDetailsInfoTitleTextView.setText(getResources().getString(R.string.na));
                    }

                String numberOfLikes = String.valueOf(catchData.getNumberOfLikes());
                if (CommonFunctions.checkForNonEmptyAndNonNullString(numberOfLikes)){
                    holder.gridItemCatchesDetailsInfoNumberOfLikesTextView.setText(numberOfLikes);
                } else {
                    holder.gridItemCatchesDetailsInfoNumberOfLikesTextView.setText(getResources().getString(R.string.zero));
                }

                String numberOfComments = String.valueOf(catchData.getNumberOfComments());
                if (CommonFunctions.checkForNonEmptyAndNonNullString(numberOfComments)){
                    holder.gridItemCatchesDetailsInfoNumberOfCommentTextView.setText(numberOfComments);
                } else {
                    holder.gridItemCatchesDetailsInfoNumberOfCommentTextView.setText(getResources().getString(R.string.zero));
                }

                // Each cell shows a thumbnail: the first image name is mapped through
                // getBigThumbImageName and fetched as prefix plus that name. Without an image, the
                // shared no-catch image is used if it has been loaded.
                String firstImageName = catchData.getFirstImageName();
                if (CommonFunctions.checkForNonEmptyAndNonNullString(firstImageName)){
                    firstImageName = CommonFunctions.getBigThumbImageName(firstImageName);
                    mImageFetcher.loadImage(directoryUrl + firstImageName, holder.catchImageViewImageView);

                } else {
                    if (AppInstanceData.noCatchImage != null){
                        holder.catchImageViewImageView.setImageBitmap(AppInstanceData.noCatchImage);
                    }
                }
            }
            return convertView;
        }

        public ArrayList<CatchData>getCatchDataList(){
            return this.mUserCatchDetailsItems;
        }
    }
}
