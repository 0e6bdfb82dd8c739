/*
 * Shows the details of one map pin: up to four photos in a swipeable gallery, the owner's name and
 * picture, follow state, like count, location name, notes, and a small satellite map with the
 * pin's marker. It also lets the user like, follow, copy, edit and share the pin. onCreate reads
 * the pin from the launch extras, or a local database key for the user's own pin. Each onResume
 * loads the pin from the local database if it is still missing, asks a background service for
 * fresh server data, renders through updateScreenValue, and sets up the map. Services report back
 * through app broadcasts, which a receiver registered only between onResume and onPause passes to
 * performBroadcastAction; that method merges the server copy held in AppInstanceData and renders
 * again. Results from the pin editor arrive in onActivityResult as flags, and onResume acts on
 * them.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.customViews.ThumbGalleryLayout;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.LikeData;
import com.velnevel.fishhunter.data.PinCatchInfo;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.fragments.CatchDetailsOptionsFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Locale;

public class PinDetailsV2Activity extends FragmentActivity
{
    /**
     * Static, so it is shared by every instance of this screen. onCreate resets it to false, and
     * both the follow request and the server refresh return at once while it is true.
     */
    public static boolean isBusyGettingDataFromServer = false;

    /**
     * Also serves as the calling-entity tag given to dialogs, so ALERT_FRAGMENT_RESULT broadcasts
     * can be matched to this screen by comparing against it.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Null until the map fragment's onMapReady callback runs; initializeMap does nothing once it
     * is set, so the camera and marker are set up at most once per instance.
     */
    private GoogleMap mMap;
    /**
     * Comes from the LAT_LNG_PARCELED extra. When it is null or exactly (0,0), initializeMap hides
     * the map area instead of showing a map.
     */
    private LatLng currentPosition;
    /**
     * Holds "FOLLOW" or "UNFOLLOW" for the last follow request sent, so the error handlers can
     * word their message. While it is still empty, the unfollow message is the one chosen.
     */
    private String savedFollowTypeRequest = "";

    /**
     * Local database primary key taken from the PK_MY_PINS extra; 0 means none was given, and
     * loadPinFromPk only queries for values above zero.
     */
    private int pkMyPins;
    /**
     * Static owner index of the pin on screen, rewritten on each render and before each follow
     * request.
     */
    public static int pinnerIdx = 0;
    /**
     * The pin being displayed. It stays null when the launch extras carried no model and no local
     * key led to a database row, so most handlers test it before use.
     */
    private PinInfoModel pinInfoModel;
    /**
     * Set by onActivityResult when the editor reports a deletion; onResume clears it and passes
     * the deletion back to the caller.
     */
    private boolean mustDeleteThisPin;
    /**
     * Set by onActivityResult when the editor reports an update; onResume clears it and passes the
     * update back to the caller.
     */
    private boolean pinWasUpdated;
    /**
     * Set to true only when PK_MY_PINS is in the extras; it is forwarded to the options panel when
     * that panel is created.
     */
    private boolean showEditRow;
    /**
     * Set to true only when PK_MY_PINS is in the extras; it makes the marker icons use the red
     * drawable variants.
     */
    private boolean isMine;
    private Intent mIntent;
    /**
     * Becomes true when a DID_FINISH_GETTING_PIN_BY_IDX broadcast is handled. Until then, every
     * onResume sends a new server request.
     */
    private boolean didGetDataFromServer = false;
    private boolean debugLog = false;

    private BroadcastReceiver mReceiver;

    private TextView titleTextView, subTitleTextView;
    private RelativeLayout backButtonRelativeLayout;
    private RelativeLayout optionsArrowButtonRelativeLayout;
    private ImageView backButtonImageView, optionsArrowImageView, userIconImageView;
    private RelativeLayout pinDetailsMapRelativeLayout, pinDetailsActivityPinPhotoRelativeLayout1,
                            pinDetailsActivityPinPhotoRelativeLayout2, pinDetailsActivityPinPhotoRelativeLayout3,
                                pinDetailsActivityPinPhotoRelativeLayout4, pinDetailsActivityUserImageViewRelativeLayout,
                                pinDetailsActivityFollowButtonRelativeLayout, pinDetailsActivityUserNameRelativeLayout,
                                pinDetailsActivityLikeButtonRelativeLayout, pinDetailsPinNotesRelativeLayout;
    private TextView pinDetailsActivityUserNameTextView, pinDetailsActivityFollowButtonTextView,
                      pinDetailsActivityNumberOfLikesTextView, pinDetailsPinNotesTextView, pinDetailsActivityUserLocationTextView;
    private ProgressBar busyIndicatorProgressBar;
    private ImageView pinDetailsPinPhotoImageView1, pinDetailsPinPhotoImageView2, pinDetailsPinPhotoImageView3, pinDetailsPinPhotoImageView4;

    private ThumbGalleryLayout imageViewThumbGalleryLayout;
    private String directoryUrl;

    private CatchDetailsOptionsFragment catchDetailsOptionsFragment;
    private AlertFloatingFragment alertFloatingFragment;

    /**
     * Starting value only; onMapReady overwrites it with getZoomLevel before moving the camera.
     */
    private float zoomLevel = 2F;

    /**
     * Set from the IS_OBJECT_DELETED extra of the server reply and never cleared. Copy, like and
     * follow all show a "deleted from server" dialog while it is true.
     */
    private boolean isObjectdeleted;
    /**
     * One-shot flag set before opening a profile or account screen. The next onResume clears it
     * and returns before any reload or re-render.
     */
    private boolean doNotUpdateOnResume;

    //Image Handling Variables
    private SonarImageFetcher mImageFetcher;
    private static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Pixel size resolved from the dimension resource passed to setupImageManager; it sizes the
     * fetcher's decoded images.
     */
    private int mImageThumbSize;
    /**
     * A single MATCH_PARENT parameter object shared by all five image views built in
     * createControlReferences.
     */
    private LinearLayout.LayoutParams mImageViewLayoutParams;

    /**
     * Drawable id for the pin icon, set by updateScreenValue only for pin types above 0. While it
     * is 0, the map marker falls back to the type-0 icon. The Facebook share screen also receives
     * it.
     */
    int pinImageId = 0;

    /**
     * Shorter and longer screen side in pixels, whatever the current orientation; only viewWidth
     * is read, to size the gallery.
     */
    private int viewWidth, viewHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_pin_details_v3);

        mImageViewLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        directoryUrl = Constants.IMAGES_URL;

        // The fetcher must exist before onResume, because updateScreenValue loads images through
        // it and onPause and onDestroy call into it.
        setupImageManager(R.dimen.image_hugethumbnail_size);

        // The two static fields keep their values from any earlier instance, so they are reset
        // here before this pin is handled.
        pkMyPins = 0; pinnerIdx = 0; isBusyGettingDataFromServer = false;

        decodeExtras();

        // Views are looked up after the extras are read. updateScreenValue and initializeMap need
        // both, but neither runs before onResume.
        createControlReferences(); //once control references are available access to layouts becomes possible below

        // Runs after the first layout pass and removes itself straight away, so the gallery height
        // is set only once.
        imageViewThumbGalleryLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout()
                    {
                        NewCommonFunctions.removeGlobalLayoutListener(imageViewThumbGalleryLayout, this);

                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                        int screenWidth = displaymetrics.widthPixels;
                        int screenHeight = displaymetrics.heightPixels;


                        // For a 1920x1080 landscape screen this gives viewWidth 1080 and
                        // viewHeight 1920; a portrait screen of the same size gives the same pair.
                        if (screenWidth > screenHeight) //landscape mode
                        {
                            viewWidth = screenHeight;
                            viewHeight = screenWidth;
                        }
                        else
                        {
                            viewWidth = screenWidth;
                            viewHeight = screenHeight;
                        }

                        // The gallery gets half the shorter screen side as its height; for
                        // example, 1080 px wide gives 540 px.
                        imageViewThumbGalleryLayout.getLayoutParams().height = viewWidth/2;
                    }//OnGlobalLayout
                });
    }//onCreate

    /**
     * Latitude and longitude are narrowed to float for the editor. The result comes back under
     * request code EDIT_PIN_REQUEST_CODE.
     */
    public void launchPinEditor()
    {
        Intent pinDetailsIntent = new Intent(this, EditPinActivityV2.class);
        // The editor's reply (DELETE_PIN, UPDATED_PIN or BACK_PRESSED) is read in
        // onActivityResult. Callers need a non-null pinInfoModel with a location here.
        pinDetailsIntent.putExtra("PIN_INFO_MODEL_SERIALIZED", pinInfoModel);
        pinDetailsIntent.putExtra("lat", (float) pinInfoModel.getPinLocation().latitude);
        pinDetailsIntent.putExtra("lon", (float) pinInfoModel.getPinLocation().longitude);
        pinDetailsIntent.putExtra("PIN_TYPE", pinInfoModel.getPinType());
        this.startActivityForResult(pinDetailsIntent, Constants.EDIT_PIN_REQUEST_CODE);
    }//launchPinEditor

    /**
     * Opens the user's own account screen when they are logged in and the profile's user index
     * equals their own; for anyone else it opens the profile screen with the UserInfo attached.
     */
    private void launchAccountScreen(UserInfo profileUserInfoObject)
    {
        doNotUpdateOnResume = true;//in order to avoid updating the data after returning to this screen

        if (AppInstanceData.myAppData.getIsUserLoggedIn() && AppInstanceData.myUserInfo.getUseridx() == profileUserInfoObject.getUseridx())
            this.startActivity(new Intent(PinDetailsV2Activity.this, AccountActivity.class));
        else
        {
            Intent startUserProfileIntent = CommonFunctions.getIntentWithNoTransitionAnimation(this, UserProfileActivity.class);
            startUserProfileIntent.putExtra("USER_INFO_OBJECT", profileUserInfoObject);
            this.startActivity(startUserProfileIntent);
        }
    }//launchAccountScreen

    /**
     * Reads two independent extras. PK_MY_PINS marks the pin as the user's own and stores its
     * local key. PIN_INFO_MODEL_SERIALIZED supplies the model itself. Both branches accept a
     * LAT_LNG_PARCELED position, and when the model is present that position overwrites the
     * model's own location.
     */
    private void decodeExtras()
    {
        Bundle extras = this.getIntent().getExtras();
        if (extras == null) return;

        if (extras.containsKey("PK_MY_PINS"))
        {
            isMine = true; showEditRow = true; pkMyPins = extras.getInt("PK_MY_PINS", 0);
            if (extras.containsKey("LAT_LNG_PARCELED"))
                currentPosition = extras.getParcelable("LAT_LNG_PARCELED");
        }

        if (extras.containsKey("PIN_INFO_MODEL_SERIALIZED"))
        {
            pinInfoModel = (PinInfoModel) extras.getSerializable("PIN_INFO_MODEL_SERIALIZED");
            // The wrapper's pininfoModel refers to the same object as pinInfoModel, so setting the
            // location through it changes the displayed model directly.
            PinCatchInfo pinCatchInfo = new PinCatchInfo();
            pinCatchInfo.pininfoModel = pinInfoModel;
            if (extras.containsKey("LAT_LNG_PARCELED"))
            {
                currentPosition = extras.getParcelable("LAT_LNG_PARCELED");
                pinCatchInfo.pininfoModel.setPinLocation(currentPosition);
            }
        }
    }//decodeExtras

    /**
     * The argument is a dimension resource id, not a pixel value; it is resolved to pixels first.
     * The fetcher gets a cache under the "thumbs" directory that may use a quarter of the app's
     * memory, and no loading image, so a view keeps whatever it showed until its download arrives.
     */
    private void setupImageManager(int width)
    {
        mImageThumbSize = getResources().getDimensionPixelSize(width);

        SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

        mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
        mImageFetcher.setLoadingImage(null);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
    }//setupImageManager

    /**
     * Hides the map area when there is no usable position. Otherwise it shows the area and asks
     * the layout's map fragment for its map asynchronously; the camera and marker are set in the
     * callback. Any exception is printed and the map is left as it is.
     */
    private void initializeMap()
    {
        if (mMap == null)
        {
            try
            {
                if (currentPosition == null || currentPosition.equals(new LatLng(0,0)))
                    pinDetailsMapRelativeLayout.setVisibility(View.GONE);
                else
                {
                    pinDetailsMapRelativeLayout.setVisibility(View.VISIBLE);

                    SupportMapFragment SM = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.pinDetailsSupportMapFragment);

                    SM.getMapAsync(new OnMapReadyCallback()
                    {
                        @Override
                        public void onMapReady(GoogleMap googleMap)
                        {
                            mMap = googleMap;

                            // The map is a fixed preview, so gestures and zoom buttons are turned
                            // off.
                            mMap.getUiSettings().setAllGesturesEnabled(false);
                            mMap.getUiSettings().setZoomControlsEnabled(false);
                            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            zoomLevel = getZoomLevel();

                            // Uses the icon chosen by updateScreenValue, or the catch-type icon
                            // when the pin type is 0 and pinImageId was never set.
                            Bitmap icon = BitmapFactory.decodeResource(getResources(), pinImageId != 0 ? pinImageId : getPinImageIdFromPosition(0));

                            // Each side is cut to a quarter without filtering; for example, a
                            // 200x160 bitmap becomes 50x40.
                            Bitmap icon2 = Bitmap.createScaledBitmap(icon, icon.getWidth()/4, icon.getHeight()/4, false);

                            // The camera is moved before the marker is added, both at the fixed
                            // zoom from getZoomLevel.
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, zoomLevel));

                            mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(icon2))
                                    .position(currentPosition));

                        }//OnMapReady
                    });
                }
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }
    }//initializeMap


    /**
     * Returns the same value on every call: log2(4000) is about 11.966, so the result is about
     * 4.034. It does not depend on the pin.
     */
    public float getZoomLevel() {
        float zoomLevel = (float) (16 - Math.log(4000) / Math.log(2));
        return zoomLevel;
    }

    // UI Stuff
    private void createControlReferences()
    {
        // Needs setContentView to have run. The four photo views and the user icon are not in the
        // layout; they are built here and added into their container layouts.
        titleTextView = (TextView) findViewById(R.id.titleTextView); titleTextView.setText(this.getResources().getString(R.string.pin_details));
        subTitleTextView = (TextView) findViewById(R.id.subTitleTextView);
        backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backButtonRelativeLayout); backButtonRelativeLayout.setVisibility(View.VISIBLE);
        // The back arrow goes through didPressBackButton, the same path as the system back key, so
        // the closing result is always set.
        backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView); backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener()
        {
            @Override
            public boolean onSuccessfulClick()
            {
                didPressBackButton(); return false;
            }
        });

        optionsArrowButtonRelativeLayout = (RelativeLayout) findViewById(R.id.detailsArrowButtonRelativeLayout);
        optionsArrowButtonRelativeLayout.setVisibility(View.VISIBLE);
        optionsArrowImageView = (ImageView) findViewById(R.id.detailsArrowImageView);
        optionsArrowImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                didPressDetailsArrow();
            }
        });

        pinDetailsMapRelativeLayout = (RelativeLayout) findViewById(R.id.pinDetailsMapRelativeLayout);

        imageViewThumbGalleryLayout = (ThumbGalleryLayout)findViewById(R.id.imageViewThumbGalleryLayout);

        pinDetailsActivityPinPhotoRelativeLayout1 = (RelativeLayout) findViewById(R.id.pinDetailsActivityPinPhotoRelativeLayout1);
        // Each photo slot starts with a placeholder drawable loaded by Glide. updateScreenValue
        // later loads the real thumbnail into the same view through the image fetcher.
        pinDetailsPinPhotoImageView1 = new SonarRecyclingImageView(this);
        pinDetailsPinPhotoImageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pinDetailsPinPhotoImageView1.setLayoutParams(mImageViewLayoutParams);
        Glide.with(this).load(R.drawable.no_catch_image).into(pinDetailsPinPhotoImageView1);
        pinDetailsActivityPinPhotoRelativeLayout1.addView(pinDetailsPinPhotoImageView1);
        // A tap opens the full picture only when that slot has an image name; the pin notes go
        // along as the caption. The same pattern repeats for slots 2 to 4.
        pinDetailsPinPhotoImageView1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (pinInfoModel != null)
                {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName1()))
                        showPictureActivityForImageName(pinInfoModel.getPinImageName1(), pinInfoModel.getPinNotes(), pinInfoModel.getUserInfo().getUseridx());
                }
            }
        });

        pinDetailsActivityPinPhotoRelativeLayout2 = (RelativeLayout) findViewById(R.id.pinDetailsActivityPinPhotoRelativeLayout2);
        pinDetailsPinPhotoImageView2 = new SonarRecyclingImageView(this);
        pinDetailsPinPhotoImageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pinDetailsPinPhotoImageView2.setLayoutParams(mImageViewLayoutParams);
        Glide.with(this).load(R.drawable.no_catch_image).into(pinDetailsPinPhotoImageView2);
        pinDetailsActivityPinPhotoRelativeLayout2.addView(pinDetailsPinPhotoImageView2);
        pinDetailsPinPhotoImageView2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (pinInfoModel != null)
                {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName2()))
                        showPictureActivityForImageName(pinInfoModel.getPinImageName2(), pinInfoModel.getPinNotes(), pinInfoModel.getUserInfo().getUseridx());
                }
            }
        });

        pinDetailsActivityPinPhotoRelativeLayout3 = (RelativeLayout) findViewById(R.id.pinDetailsActivityPinPhotoRelativeLayout3);
        pinDetailsPinPhotoImageView3 = new SonarRecyclingImageView(this);
        pinDetailsPinPhotoImageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pinDetailsPinPhotoImageView3.setLayoutParams(mImageViewLayoutParams);
        Glide.with(this).load(R.drawable.no_catch_image).into(pinDetailsPinPhotoImageView3);
        pinDetailsActivityPinPhotoRelativeLayout3.addView(pinDetailsPinPhotoImageView3);
        pinDetailsPinPhotoImageView3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (pinInfoModel != null)
                {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName3()))
                        showPictureActivityForImageName(pinInfoModel.getPinImageName3(), pinInfoModel.getPinNotes(), pinInfoModel.getUserInfo().getUseridx());
                }
            }
        });

        pinDetailsActivityPinPhotoRelativeLayout4 = (RelativeLayout) findViewById(R.id.pinDetailsActivityPinPhotoRelativeLayout4);
        pinDetailsPinPhotoImageView4 = new SonarRecyclingImageView(this);
        pinDetailsPinPhotoImageView4.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pinDetailsPinPhotoImageView4.setLayoutParams(mImageViewLayoutParams);
        Glide.with(this).load(R.drawable.no_catch_image).into(pinDetailsPinPhotoImageView4);
        pinDetailsActivityPinPhotoRelativeLayout4.addView(pinDetailsPinPhotoImageView4);
        pinDetailsPinPhotoImageView4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (pinInfoModel != null)
                {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName4()))
                        showPictureActivityForImageName(pinInfoModel.getPinImageName4(), pinInfoModel.getPinNotes(), pinInfoModel.getUserInfo().getUseridx());
                }
            }
        });

        pinDetailsActivityUserImageViewRelativeLayout = (RelativeLayout) findViewById(R.id.pinDetailsActivityUserImageViewRelativeLayout);
        userIconImageView = new ImageView(this);
        userIconImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        userIconImageView.setLayoutParams(mImageViewLayoutParams);
        pinDetailsActivityUserImageViewRelativeLayout.addView(userIconImageView);
        Glide.with(this).load(R.drawable.fishhunter_round_blue).into(userIconImageView);
        userIconImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (pinInfoModel != null)
                {
                    // The owner's profile image opens in the picture screen with the owner's
                    // screen name as the caption text.
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getUserInfo().getUserProfileImage()))
                        showPictureActivityForImageName(pinInfoModel.getUserInfo().getUserProfileImage(), pinInfoModel.getUserInfo().getUserScreenName(), pinInfoModel.getUserInfo().getUseridx());
                }
            }
        });

        pinDetailsActivityUserNameTextView = (TextView) findViewById(R.id.pinDetailsActivityUserNameTextView);
        pinDetailsActivityUserLocationTextView = (TextView) findViewById(R.id.pinDetailsActivityUserLocationTextView);
        pinDetailsActivityFollowButtonRelativeLayout = (RelativeLayout) findViewById(R.id.pinDetailsActivityFollowButtonRelativeLayout);
        pinDetailsActivityFollowButtonRelativeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                didPressFollowUnfollowButton();
            }
        });

        pinDetailsActivityUserNameRelativeLayout = (RelativeLayout) findViewById(R.id.pinDetailsActivityUserNameRelativeLayout);
        // The model and its user are both checked before the profile or account screen is
        // launched.
        pinDetailsActivityUserNameRelativeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (pinInfoModel != null && pinInfoModel.getUserInfo() != null)
                    launchAccountScreen(pinInfoModel.getUserInfo());
            }
        });

        pinDetailsActivityFollowButtonTextView = (TextView) findViewById(R.id.pinDetailsActivityFollowButtonTextView);
        pinDetailsActivityNumberOfLikesTextView = (TextView) findViewById(R.id.pinDetailsActivityNumberOfLikesTextView);
        pinDetailsActivityLikeButtonRelativeLayout = (RelativeLayout) findViewById(R.id.pinDetailsActivityLikeButtonRelativeLayout);
        pinDetailsActivityLikeButtonRelativeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                didPressLikeButton();
            }
        });

        pinDetailsPinNotesRelativeLayout = (RelativeLayout) findViewById(R.id.pinDetailsPinNotesRelativeLayout);
        pinDetailsPinNotesTextView = (TextView) findViewById(R.id.pinDetailsPinNotesTextView);

        busyIndicatorProgressBar = (ProgressBar) findViewById(R.id.busyIndicatorProgressBar);
    }//createControlReferences


    //----------------- Spot Pin Images --------------------------------------
    private int getPinImageIdFromPosition(int pinType)
    {
        //PIN_TYPE_CATCH=0; PIN_TYPE_SPOT=1; PIN_TYPE_HAZZARD=2; PIN_TYPE_BAIT=3; PIN_TYPE_MARINA=4; PIN_TYPE_RESTAURANT=5; PIN_TYPE_OTHER=6;

        int pinImageId = 0;
        // Maps a pin type from 0 to 6 to a marker drawable, using the red variant for the user's
        // own pins. Any other value returns 0.
        switch (pinType)
        {
            case 0: pinImageId = this.isMine ? R.drawable.pin_red_catch : R.drawable.pin_catch; break;
            case 1: pinImageId = this.isMine ? R.drawable.pin_red_spot : R.drawable.pin_spot; break;
            case 2: pinImageId = this.isMine ? R.drawable.pin_red_hazzard : R.drawable.pin_hazzard; break;
            case 3: pinImageId = this.isMine ? R.drawable.pin_red_baitshop : R.drawable.pin_baitshop; break;
            case 4: pinImageId = this.isMine ? R.drawable.pin_red_marina : R.drawable.pin_marina; break;
            case 5: pinImageId = this.isMine ? R.drawable.pin_red_foodandbev : R.drawable.pin_foodandbev; break;
            case 6: pinImageId = this.isMine ? R.drawable.pin_red_other : R.drawable.pin_other; break;
        }
        return pinImageId;
    }//getPinImageIdFromPosition

    /**
     * Renders the whole screen from pinInfoModel; it does nothing and logs when the model or its
     * user is missing. Each non-empty image name adds one to the count and loads its huge
     * thumbnail from directoryUrl plus that name. The count then decides how many gallery slots
     * show; for example, names 1 and 2 give a count of 2, so slots 0 and 1 show along with the
     * scrollbar.
     */
    private void updateScreenValue()
    {
        if (pinInfoModel == null || pinInfoModel.getUserInfo() == null)
        {
            Log.d(TAG, "PIN is NULL");
            return;
        }

        int thumbImageCount = 0;

        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName1()))
        {
            ++thumbImageCount;

            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName1()))
            {
                String hugeThumbImageName = CommonFunctions.getHugeThumbImageName(pinInfoModel.getPinImageName1());
                mImageFetcher.loadImage(directoryUrl + hugeThumbImageName, pinDetailsPinPhotoImageView1);
            }
        }

        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName2()))
        {
            ++thumbImageCount;

            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName2()))
            {
                String hugeThumbImageName = CommonFunctions.getHugeThumbImageName(pinInfoModel.getPinImageName2());
                mImageFetcher.loadImage(directoryUrl + hugeThumbImageName, pinDetailsPinPhotoImageView2);
            }

        }

        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName3()))
        {
            ++thumbImageCount;

            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName3()))
            {
                String hugeThumbImageName = CommonFunctions.getHugeThumbImageName(pinInfoModel.getPinImageName3());
                mImageFetcher.loadImage(directoryUrl + hugeThumbImageName, pinDetailsPinPhotoImageView3);
            }

        }

        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName4()))
        {
            ++thumbImageCount;

            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName4()))
            {
                String hugeThumbImageName = CommonFunctions.getHugeThumbImageName(pinInfoModel.getPinImageName4());
                mImageFetcher.loadImage(directoryUrl + hugeThumbImageName, pinDetailsPinPhotoImageView4);
            }
            
        }

        updateThumbGalleryProperties(thumbImageCount);

        // Type 0 and negative types show N/A and leave pinImageId unchanged; types 1 to 6 get a
        // labeled subtitle and their icon id.
        if (pinInfoModel.getPinType() > 0)
        {
            subTitleTextView.setText(getString(R.string.pin_type) + ": " +getPinTypeToString(pinInfoModel.getPinType()));
            pinImageId = getPinImageIdFromPosition(pinInfoModel.getPinType());
        }
        else
            subTitleTextView.setText(getString(R.string.na));

        pinnerIdx = pinInfoModel.getUserInfo().getUseridx();

        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getUserInfo().getUserScreenName()))
            pinDetailsActivityUserNameTextView.setText(pinInfoModel.getUserInfo().getUserScreenName());
        else
            pinDetailsActivityUserNameTextView.setText(R.string.na);

        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getUserInfo().getUserProfileImage()))
        {
            String hugeThumbImageName = CommonFunctions.getHugeThumbImageName(pinInfoModel.getUserInfo().getUserProfileImage());
            mImageFetcher.loadImage(directoryUrl + hugeThumbImageName, userIconImageView);
        }

        // The button offers the opposite of the current state: "unfollow" while following,
        // "follow" otherwise.
        if (pinInfoModel.getUserInfo().isUserImFollowing())
            pinDetailsActivityFollowButtonTextView.setText(this.getResources().getString(R.string.unfollow));
        else
            pinDetailsActivityFollowButtonTextView.setText((this.getResources().getString(R.string.follow)));

        // The empty-string prefix turns the int into text, so setText is given a string rather
        // than a resource id.
        pinDetailsActivityNumberOfLikesTextView.setText("" + pinInfoModel.getNumberOfLikes());

        //-------------- pinLocationName ------------------
        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinLocationName()))
            pinDetailsActivityUserLocationTextView.setText(pinInfoModel.getPinLocationName());
        else
            pinDetailsActivityUserLocationTextView.setText(getResources().getString(R.string.unknown_location));

        //-------------- PinNotes ------------------
        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinNotes()))
            pinDetailsPinNotesTextView.setText(pinInfoModel.getPinNotes());
        else
            pinDetailsPinNotesTextView.setText(this.getResources().getString(R.string.na));

        // The options panel exists only after the first arrow press; once it does, it is refreshed
        // so it matches the model after every render.
        if (catchDetailsOptionsFragment != null)
            catchDetailsOptionsFragment.refreshList();
    }//updateScreenValue


    /**
     * Does nothing for an empty name. USER_IDX is sent as a string, and IMAGE_MODE 2 is added
     * whenever a model exists. The picture opens at once if the image file is already in the cache
     * directory. Otherwise a connection is needed; without one, a toast is shown and nothing
     * opens.
     */
    private void showPictureActivityForImageName(String imageName, String imageNotes, int imageUserIdx)
    {
        if (CommonFunctions.checkForNonEmptyAndNonNullString(imageName))
        {
            Intent imageIntent = CommonFunctions.getIntentWithNoTransitionAnimation(this, PictureActivity.class);
            imageIntent.putExtra("IMAGE_NAME", imageName);
            imageIntent.putExtra("USER_IDX", String.valueOf(imageUserIdx));
            if (pinInfoModel != null) imageIntent.putExtra("IMAGE_MODE", 2);
            if (CommonFunctions.checkForNonEmptyAndNonNullString(imageNotes)) imageIntent.putExtra("IMAGE_NOTES", imageNotes);

            if (CommonFunctions.checkForFileInCache(imageName, CommonFunctions.getCacheDir(this.getApplicationContext())))
                this.startActivity(imageIntent);
            else if(this.checkForValidConnection(true))
                this.startActivity(imageIntent);
        }
    }//showPictureActivityForImageName


    /**
     * Gives the localized label for types 1 to 6 in upper case under the default locale; type 0 or
     * any other value gives an empty string. The switch reads pinInfoModel's type, and the only
     * caller passes that same value.
     */
    private String getPinTypeToString(int pinTypePosition)
    {
        String pinType = "";
        switch (pinInfoModel.getPinType())
        {
            case 1: pinType = getString(R.string.fishing_spot); break;
            case 2: pinType = getString(R.string.hazzard); break;
            case 3: pinType = getString(R.string.bait_shop); break;
            case 4: pinType = getString(R.string.marina_launch); break;
            case 5: pinType = getString(R.string.food_and_beverage); break;
            case 6: pinType = getString(R.string.other); break;
        }
        return pinType.toUpperCase(Locale.getDefault());
    }//getPinTypeToString

    /**
     * A count of 0 or 1 shows only slot 0 and hides the scrollbar. Counts of 2 to 4 show exactly
     * the first that many slots. updateScreenValue never passes more than 4.
     */
    private void updateThumbGalleryProperties(int photoCount)
    {
        if (photoCount <= 1)
        {
            imageViewThumbGalleryLayout.setCustomScrollBarVisibility(View.INVISIBLE);

            imageViewThumbGalleryLayout.setGalleryVisibilityAt(0, true);
            imageViewThumbGalleryLayout.setGalleryVisibilityAt(1, false);
            imageViewThumbGalleryLayout.setGalleryVisibilityAt(2, false);
            imageViewThumbGalleryLayout.setGalleryVisibilityAt(3, false);

        }
        else
        {
            imageViewThumbGalleryLayout.setCustomScrollBarVisibility(View.VISIBLE);

            imageViewThumbGalleryLayout.setGalleryVisibilityAt(0, true);

            if (photoCount == 2)
            {
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(1, true);
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(2, false);
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(3, false);
            }
            else if (photoCount == 3)
            {
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(1, true);
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(2, true);
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(3, false);
            }

            else if (photoCount == 4)
            {
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(1, true);
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(2, true);
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(3, true);
            }
        }
    }//updateThumbGalleryProperties

    /**
     * Copies owner, notes, images, type, privacy, sharing, rating, likes and comments from the
     * static AppInstanceData.pinInfoModel into the displayed model. Location, location name and
     * the local and server keys are not copied. pinInfoModel must be non-null whenever the shared
     * copy is.
     */
    private void updatePinWithNewPinDataFromServer()
    {
        if (AppInstanceData.pinInfoModel != null)
        {
            pinInfoModel.setUserInfo(AppInstanceData.pinInfoModel.getUserInfo());
            pinInfoModel.setPinNotes(AppInstanceData.pinInfoModel.getPinNotes());
            pinInfoModel.setPinImageName1(AppInstanceData.pinInfoModel.getPinImageName1());
            pinInfoModel.setPinImageName2(AppInstanceData.pinInfoModel.getPinImageName2());
            pinInfoModel.setPinImageName3(AppInstanceData.pinInfoModel.getPinImageName3());
            pinInfoModel.setPinImageName4(AppInstanceData.pinInfoModel.getPinImageName4());
            pinInfoModel.setPinType(AppInstanceData.pinInfoModel.getPinType());

            pinInfoModel.setIsPrivate(AppInstanceData.pinInfoModel.getIsPrivate());
            pinInfoModel.setIsShared(AppInstanceData.pinInfoModel.getIsShared());

            pinInfoModel.setIsRated(AppInstanceData.pinInfoModel.getIsRated());
            pinInfoModel.setAverageRate(AppInstanceData.pinInfoModel.getAverageRate());

            pinInfoModel.setDidLike(AppInstanceData.pinInfoModel.getDidLike());
            pinInfoModel.setNumberOfLikes(AppInstanceData.pinInfoModel.getNumberOfLikes());
            pinInfoModel.setNumberOfComments(AppInstanceData.pinInfoModel.getNumberOfComments());
            pinInfoModel.setCommentDataList(AppInstanceData.pinInfoModel.getCommentDataList());
        }
    }//updatePinWithNewPinDataFromServer

    //--------------- Receiver Stuff --------------------------------------------------------------///
    private void registerReceiver()
    {
        // The filter matches one app-wide action, and the receiver dispatches on the
        // broadcastAction extra, ignoring intents without it. Registration happens on every
        // onResume and is undone on every onPause, so replies that arrive while paused are lost.
        // didGetDataFromServer then stays false, and the next resume asks the server again.
        IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");

        mReceiver = new BroadcastReceiver ()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String broadcastAction = intent.getStringExtra("broadcastAction");

                if (broadcastAction != null)
                    performBroadcastAction(context, intent, broadcastAction);
            }
        };
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }//registerReceiver

    /**
     * Must pair with registerReceiver, since each registration creates a new mReceiver instance.
     */
    private void unregisterReceiver() { this.unregisterReceiver(mReceiver); }
    /**
     * Handles each known broadcastAction; unknown actions fall through and nothing happens. Every
     * error branch dismisses any tracked dialog before assigning a new one, so only one alert is
     * tracked at a time.
     */
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction)
    {
        // A missing or invalid session shows the shared session warning and stops the busy
        // indicator.
        if (broadcastAction.equals("Undefined SessionID") || broadcastAction.equals("Invalid SessionID"))
        {
            dismissAlertFloatingFragment();
            alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this,  R.id.pinDetailsMainRelativeLayout, TAG);
            String extremeError = intent.getStringExtra("ERROR_ENTITY");
            busyIndicatorProgressBar.setVisibility(View.GONE);
        }
        else if (broadcastAction.equals("ERROR_WITH_STRING"))
        {
            // The "error" extra carries the message text; ERROR_ENTITY names the failing service
            // and decides which dialog is shown. The busy indicator is hidden whatever the entity.
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if (errorEntity.equals("GetCatchDataForFkIntentService"))
            {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        intent.getStringExtra("error"), this, TAG);
            }
            else if (errorEntity.equals("GetPinInfoModelForFkIntentService"))
            {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        intent.getStringExtra("error"), this, TAG);
            }
            else if (errorEntity.equals("FollowUnFollowUserIntentService"))
            {
                dismissAlertFloatingFragment();

                // The wording depends on the direction of the last follow request sent from this
                // screen.
                if (savedFollowTypeRequest.equals("FOLLOW"))
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_follow_this_user), this, TAG);
                else
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_unfollow_this_user), this, TAG);
            }

            busyIndicatorProgressBar.setVisibility(View.GONE);
        }
        else if (broadcastAction.equals("ERROR_NO_STRING"))
        {
            // Same routing as the branch above, but with fixed messages, since no error text comes
            // with the broadcast.
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if (errorEntity.equals("GetCatchDataForFkIntentService"))
            {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_data_for_this_catch),this, TAG);
            }
            else if (errorEntity.equals("GetPinInfoModelForFkIntentService"))
            {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_data_for_this_pin),this, TAG);
            }
            else if (errorEntity.equals("UploadCommentIntentService"))
            {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_upload_your_comment),this, TAG);
            }
            else if (errorEntity.equals("FollowUnFollowUserIntentService"))
            {
                dismissAlertFloatingFragment();

                if (savedFollowTypeRequest.equals("FOLLOW"))
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_follow_this_user), this, TAG);
                else
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_unfollow_this_user), this, TAG);
            }


            busyIndicatorProgressBar.setVisibility(View.GONE);
        }
        else if (broadcastAction.equals("ALERT_FRAGMENT_RESULT"))
        {
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");

            // Only results for dialogs tagged with this screen's TAG are acted on. "OK" and
            // "DISMISS_ALERT_FLOATING_FRAGMENT" both close the current dialog.
            if (callingEntity.equals(TAG))
            {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("OK"))
                    dismissAlertFloatingFragment();
                else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))
                    dismissAlertFloatingFragment();
            }
        }

        //---------------------- AFTER FINISHING GETTING PIN DATA VIA BY ID  -----------------------//
        else if (broadcastAction.equals("DID_FINISH_GETTING_PIN_BY_IDX"))
        {
            // Once a reply marks the pin as deleted, the flag stays set for the life of this
            // screen.
            if (intent.getBooleanExtra("IS_OBJECT_DELETED", false)) { isObjectdeleted = true; }

            // Set before merging, so later resumes do not request again.
            didGetDataFromServer = true;
            updatePinWithNewPinDataFromServer();
            updateScreenValue();
            busyIndicatorProgressBar.setVisibility(View.GONE);
        }
        else if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION"))
        {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.new_notification),
                    intent.getExtras().getString("message"), this, TAG);
        }
        else if (broadcastAction.equals("DID_FINISH_FOLLOW_UNFOLLOW"))
        {
            // "FollowUser" marks the owner as followed; any other FOLLOW_TYPE value marks them as
            // not followed. The follow button text is then refreshed by updateScreenValue.
            UserInfo localUserInfo = null; if (pinInfoModel != null) localUserInfo = pinInfoModel.getUserInfo();
            if (intent.hasExtra("FOLLOW_TYPE"))
            {
                String followType = intent.getStringExtra("FOLLOW_TYPE");
                if (followType.equals("FollowUser")) localUserInfo.setUserImFollowing(true);
                else localUserInfo.setUserImFollowing(false);
            }
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

            updateScreenValue();
        }

    }//performBroadcastAction

    /**
     * Hides the options panel instead of removing it, so didPressDetailsArrow can show the same
     * instance again later.
     */
    public void dismissCatchDetailsOptionsFragment()
    {
        if (catchDetailsOptionsFragment != null)
        {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top);
            fragmentTransaction.hide(catchDetailsOptionsFragment);
            fragmentTransaction.commit();
        }
    }//dismissCatchDetailsOptionsFragment

    /**
     * Returns whether a dialog was open. The field is cleared so the next caller can track its own
     * dialog.
     */
    private boolean dismissAlertFloatingFragment()
    {
        if (alertFloatingFragment != null)
        {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
            return true;
        }
        else return false;
    }//dismissAlertFloatingFragment

    /**
     * Toggles the options panel. The first press creates it with the model and showEditRow and
     * adds it. shouldNotHide forces a show in that case, because a freshly added fragment does not
     * report itself as hidden. Later presses flip between show and hide, and each show refreshes
     * the list.
     */
    private void didPressDetailsArrow()
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        boolean shouldNotHide = false;

        if (catchDetailsOptionsFragment == null)
        {
            catchDetailsOptionsFragment = CatchDetailsOptionsFragment.newInstance(pinInfoModel, showEditRow);
            fragmentTransaction.add(R.id.pinDetailsMainRelativeLayout, catchDetailsOptionsFragment);
            shouldNotHide = true;
        }

        fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top);
        if(catchDetailsOptionsFragment.isHidden() || shouldNotHide) { fragmentTransaction.show(catchDetailsOptionsFragment); catchDetailsOptionsFragment.refreshList(); }
        else fragmentTransaction.hide(catchDetailsOptionsFragment);
        fragmentTransaction.commit();
    }//didPressDetailsArrow

    /**
     * An open options panel is closed first and the screen stays. Otherwise the current model and
     * location go back as RESULT_OK and the activity finishes.
     */
    private void didPressBackButton()
    {
        if (catchDetailsOptionsFragment != null)
        {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top);

            if(!catchDetailsOptionsFragment.isHidden())
            {
                fragmentTransaction.hide(catchDetailsOptionsFragment);
                fragmentTransaction.commit();
                return;
            }
        }

        Intent intent = new Intent();
        intent.putExtra("NEW_PIN_DATA", pinInfoModel);
        intent.putExtra("LAT_LNG_PARCELED", pinInfoModel.getPinLocation());
        setResult(RESULT_OK, intent);
        finish();
    }//didPressBackButton

    /**
     * Checks in order: the pin is not deleted, the user is logged in, the pin is synced (fkPin
     * non-empty and above zero, so "0" is rejected), it is not the user's own, and it is not
     * private. It then creates a new local pin owned by the current user with the same notes,
     * location name, location and image names. Images are queued against the new key, and an
     * upload is requested.
     */
    public void didPressCopyButton()
    {
        if (isObjectdeleted && pinInfoModel != null)
        {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                    getResources().getString(R.string.this_pin_has_been_deleted_from_server),this, TAG);
            return;
        }

        if (!AppInstanceData.myAppData.getIsUserLoggedIn())
        {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function),this, TAG);
            return;
        }
        if (pinInfoModel != null)
        {
            if (!CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin()) || Integer.valueOf(pinInfoModel.getFkPin()) <= 0)
            {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_hasnt_been_synced_with_the_server_yet),this, TAG);
                return;
            }

            if (checkIfMe())
            {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_is_your_pin_can_not_create_pin),this, TAG);
                return;
            }

            if (pinInfoModel.getIsPrivate())
            {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_is_a_private_pin),this, TAG);
                return;
            }

            PinInfoModel newPinInfoModel = new PinInfoModel();
            ArrayList<String> localImageArray = new ArrayList<>();

            newPinInfoModel.setUserInfo(AppInstanceData.myUserInfo);
            newPinInfoModel.setPinNotes(pinInfoModel.getPinNotes());
            newPinInfoModel.setPinLocationName(pinInfoModel.getPinLocationName());
            newPinInfoModel.setPinLocation(pinInfoModel.getPinLocation());
            // The copy gets a new creation time rather than the source pin's time.
            newPinInfoModel.setCreationTimestamp(NewCommonFunctions.getUnixTimestampAsString());

            // Null names are skipped; empty names are still added.
            if (pinInfoModel.getPinImageName1() != null) localImageArray.add(pinInfoModel.getPinImageName1());
            if (pinInfoModel.getPinImageName2() != null) localImageArray.add(pinInfoModel.getPinImageName2());
            if (pinInfoModel.getPinImageName3() != null) localImageArray.add(pinInfoModel.getPinImageName3());
            if (pinInfoModel.getPinImageName4() != null) localImageArray.add(pinInfoModel.getPinImageName4());

            newPinInfoModel.setPkMyPins(-1); //insert the new pin into database in order to be able to copy any images it has
            newPinInfoModel.setPinType(6); //PIN_TYPE_OTHER

            // Success needs both a true return and a positive key written back into
            // newPinInfoModel; the initial -1 shows whether the insert assigned one.
            boolean doAddPin = AppInstanceData.myFhDbHelper.addOrUpdatePin(newPinInfoModel, 0, false, false);
            if (doAddPin && newPinInfoModel.getPkMyPins() > 0)
            {
                if (localImageArray.size() > 0)
                {
                    // Each image name is linked to the new pin through its key, which is passed as
                    // a string.
                    for (int i = 0; i < localImageArray.size(); ++i)
                        AppInstanceData.myFhDbHelper.addSingleImageToTempPinImagesByPkMyPins(localImageArray.get(i), String.valueOf(newPinInfoModel.getPkMyPins()));
                }

                MasterUploaderServices.requestPinUpload(this.getApplicationContext());

                NewCommonFunctions.showCenterToast(this.getApplicationContext(), getResources().getString(R.string.your_new_pin_was_successfully_created), Toast.LENGTH_SHORT);
            }//if doAddPin
        }
    }//didPressCopyButton

    /**
     * A pin can be liked only once per model state. The like is stored locally first with
     * submission status 0, and the upload service is then asked to send it. The local count goes
     * up by one and the screen re-renders without waiting for the server. A failed local insert
     * only logs an error.
     */
    public void didPressLikeButton()
    {
        if (isObjectdeleted && pinInfoModel != null)
        {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                    getResources().getString(R.string.this_pin_has_been_deleted_from_server),this, TAG);
            return;
        }

        if (!AppInstanceData.myAppData.getIsUserLoggedIn())
        {
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function),this, TAG);
            return;
        }

        if (pinInfoModel != null)
        {
            if (!CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin()))
            {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_hasnt_been_synced_with_the_server_yet),this, TAG);
                return;
            }

            if (!pinInfoModel.getDidLike())
            {
                LikeData likeData = new LikeData();
                likeData.userIDX = AppInstanceData.myUserInfo.getUseridx();
                // The liked object is identified by the pin's server key parsed from fkPin, with
                // type 20 marking it as a pin like.
                likeData.likeIDX = Integer.parseInt(pinInfoModel.getFkPin());
                likeData.likeDate = CommonFunctions.getUnixTimestamp();
                likeData.likedObjectType = 20; //pin like
                likeData.submissionStatus = 0; //not yet submitted

                boolean didAddReturn = AppInstanceData.myFhDbHelper.addToLikeTableForUser(likeData);
 
                if (didAddReturn)
                {
                    pinInfoModel.setDidLike(true);
                    MasterUploaderServices.requestLikeUpload(this.getApplicationContext());

                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.congratulation),
                            getResources().getString(R.string.you_have_successfully_liked_this_pin),this, TAG);
                    pinInfoModel.setNumberOfLikes(pinInfoModel.getNumberOfLikes() + 1);
                    updateScreenValue();
                }
                else
                    Log.e(TAG, "ErrorDialog while liking pin");
            }
            else
                NewCommonFunctions.showCenterToast(this.getApplicationContext(), getResources().getString(R.string.you_already_liked_this_pin),Toast.LENGTH_SHORT);
        }
    }//didPressLikeButton

    /**
     * After the guards (busy, deleted, logged out, own pin, no owner, blocked by the owner, no
     * connection), it sends the opposite of the current follow state to the follow service. The
     * outcome comes back as DID_FINISH_FOLLOW_UNFOLLOW or an error broadcast, and the busy
     * indicator shows until then.
     */
    public void didPressFollowUnfollowButton()
    {
        if (isBusyGettingDataFromServer)
        {
            if (debugLog) Log.d(TAG,"isBusyGettingDataFromServer didPressFollowUnfollowButton");
            return;
        }

        if (isObjectdeleted && pinInfoModel != null)
        {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                    getResources().getString(R.string.this_pin_has_been_deleted_from_server),this, TAG);
            return;
        }

        if (!AppInstanceData.myAppData.getIsUserLoggedIn())
        {
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function),this, TAG);
            return;
        }

        if (checkIfMe())
        {
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_can_not_follow_yourself),this, TAG);
            return;
        }

        UserInfo userInfo = null; if (pinInfoModel != null) userInfo = pinInfoModel.getUserInfo();
        if (userInfo == null) return;
        if (userInfo.isUserBlockingMe())
        {
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_are_being_blocked_by_this_user),this, TAG);
        }
        else if (checkForValidConnection(true))
        {
            busyIndicatorProgressBar.setVisibility(View.VISIBLE); //show busy indicator

            Intent intent = new Intent(this, GetDataFromServerServices.FollowUnFollowUserIntentService.class);
            intent.putExtra("CALLING_ENTITY", "PIN_DETAILS_V2a");
            // The target user index goes to the service as a string, and the caller is tagged as
            // "PIN_DETAILS_V2a".
            intent.putExtra("TARGET_USERIDX", String.valueOf(pinInfoModel.getUserInfo().getUseridx()));

            if (userInfo.isUserImFollowing())
            {
                intent.putExtra("FOLLOW_TYPE", "UnfollowUser");
                savedFollowTypeRequest = "UNFOLLOW";
            }
            else
            {
                intent.putExtra("FOLLOW_TYPE", "FollowUser");
                savedFollowTypeRequest = "FOLLOW";
            }

            pinnerIdx = pinInfoModel.getUserInfo().getUseridx();
            this.startService(intent);
        }
    }//didPressFollowUnfollowButton

    public boolean checkIfMe()
    {
        // -1 stands in for "no pin", so without a model this is true only if the user's own index
        // is also -1.
        int pinUserIDX = -1; if (pinInfoModel != null) pinUserIDX = pinInfoModel.getUserInfo().getUseridx();
        return pinUserIDX == AppInstanceData.myUserInfo.getUseridx();
    }

    private void deleteThisPin()
    {
        // The launching intent is reused as the result, so its original extras return to the
        // caller along with DELETE_PIN "TRUE" and the local key.
        Intent intentBack = getIntent();
        intentBack.putExtra("DELETE_PIN", "TRUE");
        intentBack.putExtra("PK_MY_PINS", pinInfoModel.getPkMyPins());
        this.setResult(RESULT_OK, intentBack);
        finish();
    }//deleteThisPin

    private void updatedThisPin() //used to tell the parent activity that a pin was updated from this activity
    {
        // The launching intent is reused here as well, so the caller gets its own extras back plus
        // UPDATED_PIN "TRUE" and the local key.
        Intent intentBack = getIntent();
        intentBack.putExtra("UPDATED_PIN", "TRUE");
        intentBack.putExtra("PK_MY_PINS", pinInfoModel.getPkMyPins());
        this.setResult(RESULT_OK, intentBack);
        finish();
    }//updatedThisPin

    /**
     * Loads the pin from the local database for a positive key. For zero or a negative key it
     * shows an error toast and leaves pinInfoModel unchanged.
     */
    private void loadPinFromPk(int pkMyPins)
    {
        if (pkMyPins > 0)
        {
            pinInfoModel = AppInstanceData.myFhDbHelper.getPinForPkMyPins(pkMyPins);
        }
        else
            NewCommonFunctions.showCenterToast(this.getApplicationContext(),
                    getResources().getString(R.string.an_error_occurred_while_trying_to_display_your_pin), Toast.LENGTH_LONG);
    }//loadPinFromPk

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // EDIT_PIN_REQUEST_CODE is the request code used by launchPinEditor. The flags set here
        // are acted on in onResume, which runs next.
        if (requestCode == Constants.EDIT_PIN_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                // data must be non-null with RESULT_OK. Keys are checked in priority order: a
                // deletion wins over an update, and an update wins over a back press.
                if (data.getExtras().containsKey("DELETE_PIN"))
                    mustDeleteThisPin = true;
                else if (data.getExtras().containsKey("UPDATED_PIN"))
                    pinWasUpdated = true;
                else if (data.getExtras().containsKey("BACK_PRESSED"))
                {
                    // A back press from the editor fills the model from the returned key only when
                    // this screen still has no model.
                    if (data.getExtras().containsKey("PK_MY_PINS") && pinInfoModel == null)
                    {
                        int pin = data.getExtras().getInt("PK_MY_PINS", 0);
                        loadPinFromPk(pin);
                    }
                }
            }
        }
        else if (requestCode == Constants.TWITTER_REQUEST_CODE)
        {

            // Only a result carrying TWEET_SUCCESSFUL shows a toast. A false value shows the
            // returned error text if there is one, otherwise a generic failure message.
            if (resultCode == RESULT_OK && data.hasExtra("TWEET_SUCCESSFUL"))
            {
                if (data.getBooleanExtra("TWEET_SUCCESSFUL", false))
                    NewCommonFunctions.showCenterToast(this, getResources().getString(R.string.your_tweet_was_successfully_posted),Toast.LENGTH_SHORT);
                else if (data.hasExtra("TWEET_ERROR_STRING"))
                {
                    String tweetErrorString = data.getStringExtra("TWEET_ERROR_STRING");
                    NewCommonFunctions.showCenterToast(this, "TWEET ERROR - " + tweetErrorString,Toast.LENGTH_SHORT);
                }
                else
                    NewCommonFunctions.showCenterToast(this, getResources().getString(R.string.an_error_occurred_while_trying_post_your_tweet),Toast.LENGTH_SHORT);
            }
        }
    }//onActivityResult

    /**
     * With displayAlert true, a missing connection also raises a toast before false is returned.
     */
    private boolean checkForValidConnection(boolean displayAlert)
    {
        boolean isConnected = IOUtils.checkConnectivity(this);

        if (!isConnected)
        {
            if (displayAlert) { this.displayNoConnectionAlert(); }
            return false;
        }
        else //connection is good
            return true;

    }//checkForValidConnection

    /**
     * Sends a refresh request only when not busy, logged in, online (otherwise a toast is shown),
     * and the pin has a server key. The service's reply comes back as a broadcast handled in
     * performBroadcastAction.
     */
    private void checkAndGetNewDataFromServer()
    {
        if (isBusyGettingDataFromServer)
        {
            if (debugLog) Log.d(TAG,"isBusyGettingDataFromServer checkAndGetNewDataFromServer");
            return;
        }

        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) { return; }

        if (checkForValidConnection(true))
        {
            if (pinInfoModel != null)
            {
                if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin()))
                {
                    Intent intent = new Intent(this, GetDataFromServerServices.GetPinInfoModelForFkIntentService.class);
                    intent.putExtra("PinIDX", pinInfoModel.getFkPin());
                    this.startService(intent);
                }
            }
        }
    }//checkAndGetNewDataFromServer

    private void displayNoConnectionAlert()
    {
        NewCommonFunctions.showCenterToast(this.getApplicationContext(), getResources().getString(R.string.you_need_a_valid_internet_connection), Toast.LENGTH_SHORT);
    }//displayNoConnectionAlert

    ///****************** LIFE CYCLE RELATED *******************************************************/////
    @Override
    public void onBackPressed() { this.didPressBackButton(); }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closing the fetcher's cache after super keeps it open for any teardown work in the base
        // class.
        mImageFetcher.closeCache();
    }

    /**
     * The receiver is registered first, so replies to requests started later in this method are
     * caught.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        registerReceiver();

        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;

        NewCommonFunctions.loadAnonymousFishhunterImage(this);

        mImageFetcher.setExitTasksEarly(false);

        // This resume comes back from a profile or account screen, so the data is not reloaded;
        // the flag is cleared so the next resume does.
        if (doNotUpdateOnResume)
        {
            doNotUpdateOnResume = false;
            return;
        }

        // Both flags are cleared before they are acted on, so they fire only once.
        if (mustDeleteThisPin) { mustDeleteThisPin = false; deleteThisPin(); }
        if (pinWasUpdated) { pinWasUpdated = false; updatedThisPin(); return;}

        // Only the user's own pins, reached by local key without a model, are read from the
        // database here.
        if (isMine && pkMyPins > 0 && pinInfoModel == null)
            loadPinFromPk(pkMyPins);

        if (!didGetDataFromServer)
            checkAndGetNewDataFromServer();

        // Rendering runs before the map is set up, so pinImageId already holds the right icon when
        // onMapReady picks the marker.
        updateScreenValue();
        initializeMap();
    }

    /**
     * Unregisters the receiver and saves shared app data. It tells the fetcher to stop work early
     * and flushes its cache; onResume undoes the early-exit setting.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterReceiver();

        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;

        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    /**
     * Android calls this only for configuration changes the activity declares it handles itself;
     * the screen re-renders for the new configuration before calling super.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        updateScreenValue();
        super.onConfigurationChanged(newConfig);
    }//onConfigurationChanged


    //------------- SHARE CODE -------------------------------------///
    public void shareWithTwitter()
    {
        if (checkForValidConnection(true))
        {
            // The gallery's current index picks the image to share. Indexes 1 to 3 map to image
            // names 2 to 4, and anything else maps to name 1. An empty name leaves editURL blank;
            // for example, index 2 with no third image sends "".
            int currentImageIndex = imageViewThumbGalleryLayout.getCurrentIndex();
            if (pinInfoModel != null && pinInfoModel.getUserInfo() != null)
            {
                String editURL = "";

                switch (currentImageIndex)
                {
                    case 1:
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName2())) //is index does not match content leave edit URL blank
                        editURL = pinInfoModel.getPinImageName2(); break;
                    case 2:
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName3())) //is index does not match content leave edit URL blank
                        editURL = pinInfoModel.getPinImageName3(); break;
                    case 3:
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName4())) //is index does not match content leave edit URL blank
                        editURL = pinInfoModel.getPinImageName4(); break;
                    default:
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName1())) //is index does not match content leave edit URL blank
                            editURL = pinInfoModel.getPinImageName1(); break;
                }

                Intent intent = new Intent(PinDetailsV2Activity.this, TweetActivity.class);
                intent.putExtra("TWEET_MODE", 2);
                intent.putExtra("IMAGE_NAME", editURL);
                intent.putExtra("USER_SCREEN_NAME", pinInfoModel.getUserInfo().getUserScreenName());
                intent.putExtra("USER_IDX", String.valueOf(pinInfoModel.getUserInfo().getUseridx()));
                // The shared flag is reset before launch, and the outcome returns through
                // onActivityResult under TWITTER_REQUEST_CODE.
                AppInstanceData.didShareWithTwitter = false;
                startActivityForResult(intent, Constants.TWITTER_REQUEST_CODE);
            }
            else
            {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, this.getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_data_for_this_pin), this, TAG);
            }
        }
    }//shareWithTwitter

    /**
     * Needs a connection and a last login of type 1; otherwise a dialog explains the requirement.
     * It picks the image the same way as shareWithTwitter, also passes pinImageId, and launches
     * without waiting for a result.
     */
    public void shareWithFaceBook()
    {
        if (checkForValidConnection(true))
        {
            int currentImageIndex = imageViewThumbGalleryLayout.getCurrentIndex();
            Log.d(TAG, "didPressShareWithFaceBookButton");
            if (AppInstanceData.myAppData.getLastLoginType() != 1) //1 = facebook login
            {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, this.getResources().getString(R.string.sorry),
                        getResources().getString(R.string.you_must_be_logged_in_with_your_facebook_account_to_post_to_facebook), this, TAG);
                return;
            }

            if (pinInfoModel != null && pinInfoModel.getUserInfo() != null)
            {
                String editURL = "";

                switch (currentImageIndex)
                {
                    case 1:
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName2())) //is index does not match content leave edit URL blank
                            editURL = pinInfoModel.getPinImageName2(); break;
                    case 2:
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName3())) //is index does not match content leave edit URL blank
                            editURL = pinInfoModel.getPinImageName3(); break;
                    case 3:
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName4())) //is index does not match content leave edit URL blank
                            editURL = pinInfoModel.getPinImageName4(); break;
                    default:
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName1())) //is index does not match content leave edit URL blank
                            editURL = pinInfoModel.getPinImageName1(); break;
                }

                Intent intent = new Intent(PinDetailsV2Activity.this, FacebookShareActivity.class);
                intent.putExtra("FACEBOOK_POST_MODE", 2);
                intent.putExtra("IMAGE_NAME", editURL);
                intent.putExtra("USER_SCREEN_NAME", pinInfoModel.getUserInfo().getUserScreenName());
                intent.putExtra("USER_IDX", String.valueOf(pinInfoModel.getUserInfo().getUseridx()));
                intent.putExtra("PIN_IMAGE_ID", pinImageId);
                AppInstanceData.didShareWithFacebook = false;
                startActivity(intent);
            }
            else
            {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinDetailsMainRelativeLayout, 50, this.getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_data_for_this_pin), this, TAG);
            }
        }
    }//shareWithFaceBook

    //---------------- End Share Code ---------------------------------///

}//PinDetailsV2Activity
