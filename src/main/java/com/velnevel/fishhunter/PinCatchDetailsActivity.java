/*
 * Shows one fishing catch or one map pin in detail, with its photos, rating stars, notes,
 * comments, a small map and a row of action buttons. decodeExtras picks the object from the
 * launching intent, either as a serialized model or as a local database key that onResume reloads;
 * checkAndDownloadImages then starts image loads and calls updateScreen, which redraws text, icons
 * and button wiring from catchData or pinInfoModel, with hasCatchData choosing between them.
 * Server refreshes, comment uploads, follow requests and dialog answers come back asynchronously
 * through a broadcast receiver that lives between onResume and onPause, and performBroadcastAction
 * routes them by their broadcastAction extra. Editing and commenting open other screens for a
 * result; onActivityResult records flags or text, and the following onResume acts on the flags.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.customViews.ThumbGalleryLayout;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.CommentData;
import com.velnevel.fishhunter.data.LikeData;
import com.velnevel.fishhunter.data.PinCatchInfo;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.data.RateData;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoginFloatingFragment;
import com.velnevel.fishhunter.fragments.RateFragment;
import com.velnevel.fishhunter.fragments.ShareFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.PinCatchMarker;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class PinCatchDetailsActivity extends FragmentActivity {
    /**
     * Used both as the log tag and as the calling-entity key given to floating dialogs.
     * performBroadcastAction matches dialog answers against this value and against it with
     * suffixes such as "_PIN_IT", "_FOLLOW", "_UNFOLLOW" and "_LOGIN_FLOATING_FRAGMENT", so the
     * dialogs created here and the answers handled there stay paired through it.
     */
    public final String TAG = getClass().getSimpleName();
    /**
     * Stays null until the map callback in setUpMap delivers the map. setUpMap tests it, so a
     * later onResume, which calls setUpMap again, does not add a second marker once the map has
     * arrived.
     */
    private GoogleMap mMap;
    private View pinCatchDetailMapLayout;
    /**
     * Set from the IS_FOR_MAP extra when IS_FOR_COMMENT is absent. onResume reads it on each
     * resume and switches to the map view; unlike isForComment it is not cleared after use.
     */
    private boolean isForMap;
    private RelativeLayout pinCatchDetailsImageRelativeLayout1;
    private RelativeLayout pinCatchDetailsImageRelativeLayout2;
    private RelativeLayout pinCatchDetailsImageRelativeLayout3;
    private RelativeLayout pinCatchDetailsImageRelativeLayout4;
    private ImageView pinCatchDetailsPinTypeImageView;
    private TextView pinCatchDetailsLocationNameTextView;
    private TextView pinCatchDetailsDateTextView;
    /**
     * Number of non-empty image names on the current object, from 0 to 4, recomputed by
     * updateScreen. onConfigurationChanged uses it to decide which gallery arrows to show after a
     * rotation.
     */
    private int imageCount;
    private TextView headerMapTextView;
    private LinearLayout pinCatchDetailsImageView1LinearLayout;
    private ImageView pinCatchDetailsImageView1;
    private LinearLayout pinCatchDetailsImageView2LinearLayout;
    private ImageView pinCatchDetailsImageView2;
    private LinearLayout pinCatchDetailsImageView3LinearLayout;
    private ImageView pinCatchDetailsImageView3;
    private LinearLayout pinCatchDetailsImageView4LinearLayout;
    private ImageView pinCatchDetailsImageView4;
    private RelativeLayout headerMapRelativeLayout;
    /**
     * True when a catch arrived with the IS_FROM_NOTIFICATION extra. updateScreen then hides the
     * edit button for the user's own item; the pin and key-based launch paths leave it false.
     */
    private boolean isFromNotification;
    /**
     * Location from LAT_LNG_PARCELED for launches by local key. It is held here because the catch
     * or pin is read from the database later, in onResume, and loadCatchFromPk or loadPinFromPk
     * then applies it over the stored location.
     */
    private LatLng catchLocation;
    /**
     * Chooses between catchData (true) and pinInfoModel (false) throughout the class. decodeExtras
     * sets it from the launch extras and updateScreen sets it again from whether catchData is
     * non-null.
     */
    private boolean hasCatchData;
    /**
     * True while the map layout covers the details; the header map button calls
     * didPressDetailsButton when true and didPressMapButton when false.
     */
    private boolean isMapOnScreen;

    private TextView pinCatchDetailsPinTypeTopTextView;
    private TextView pinCatchDetailsPinTypeBottomTextView;
    private LinearLayout pinCatchDetailsStarLinearLayout;
    private LinearLayout pinCatchDetailsStarUnratedLinearLayout;
    private ImageView pinCatchDetailsStar1ImageView;
    private ImageView pinCatchDetailsStar2ImageView;
    private ImageView pinCatchDetailsStar3ImageView;
    private ImageView pinCatchDetailsStar4ImageView;
    private ImageView pinCatchDetailsStar5ImageView;

    /**
     * The catch being shown, or null when a pin is shown. For key-based launches it is replaced
     * from the database on each onResume, and server refreshes merge into it through
     * updateCatchWithNewCatchDataFromServer.
     */
    private CatchData catchData;
    private ImageView headerMapImageView;
    /**
     * The pin being shown, or null when a catch is shown. Several methods test pinInfoModel before
     * catchData, so a non-null pin takes precedence wherever both are checked in that order.
     */
    private PinInfoModel pinInfoModel;
    private TextView pinCatchDetailsPinTypeTextView;
    private TextView pinCatchDetailsNotesTextView;
    private TextView titleTextView;
    private ImageView shareImageView;
    RateFragment rateFragment;

    LinearLayout shareFragmentLinearLayout;
    private ThumbGalleryLayout imageViewThumbGalleryLayout;
    LinearLayout titleLinearLayout;
    private ImageView button1ImageView;
    private TextView button1TextView;
    private LinearLayout button2LinearLayout;
    private ImageView button2ImageView;
    private TextView button2TextView;
    private LinearLayout button3LinearLayout;
    private ImageView button3ImageView;
    private TextView button3TextView;
    private LinearLayout button4LinearLayout;
    private ImageView button4ImageView;
    private TextView button4TextView;
    private LinearLayout button5LinearLayout;
    private ImageView button5ImageView;
    private TextView button5TextView;
    private LinearLayout button6LinearLayout;
    private ImageView button6ImageView;
    private TextView button6TextView;
    private LinearLayout button7LinearLayout;
    private ImageView button7ImageView;
    private TextView button7TextView;
    private ImageView pinCatchDetailsGoLeftImageView;
    private ImageView pinCatchDetailsGoRightImageView;
    /**
     * Points at button4ImageView once updateScreen has laid out the buttons for another user's
     * item; for the user's own items it stays null and the like-icon block in updateScreen is
     * skipped.
     */
    private ImageView likeImageView;
    private LinearLayout numberOfCommentsLinearLayout;
    private TextView numberOfCommentsTextView;
    /**
     * Counter bubble for likes, pointed at bubble4LinearLayout together with numberOfLikesTextView
     * in the layout for another user's item; while it is null updateScreen skips the like counter.
     */
    private LinearLayout numberOfLikesLinearLayout;
    private TextView numberOfLikesTextView;
    private LinearLayout bubble3LinearLayout;
    private LinearLayout bubble4LinearLayout;
    private TextView bubble4TextView;
    private LinearLayout bubble5LinearLayout;
    private LinearLayout bubble6LinearLayout;
    private LinearLayout bubble7LinearLayout;
    private ImageView addCommentImageView;
    /**
     * Holds the current one-button or yes/no dialog. Most code calls dismissAlertFloatingFragment
     * before assigning a new one, so the dialog being replaced is removed from the screen rather
     * than left behind without a reference.
     */
    private AlertFloatingFragment alertFloatingFragment;
    private AlertFloatingFragment notLoggedInAlertFloatingFragment;
    private LoginFloatingFragment loginFloatingFragment;
    /**
     * Set when a server refresh reports IS_OBJECT_DELETED. Share, rate, edit, comment, follow,
     * like, pin it, flag and add comment each check it first and show a "deleted from server"
     * message instead of acting.
     */
    private boolean isObjectdeleted;
    private ScrollView pinCatchDetailsScrollView;
    private ScrollView pinCatchDetailsNotesScrollView;
    /**
     * Two fetchers with different target sizes: mImageFetcher loads small profile thumbnails in
     * the comment rows, mBigImageFetcher loads the large gallery images. Both are told to exit
     * early in onPause, allowed to work again in onResume and closed in onDestroy.
     */
    private SonarImageFetcher mImageFetcher;
    private SonarImageFetcher mBigImageFetcher;
    /**
     * Directory name given to the image cache parameters; both fetchers are created with the same
     * parameters object.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * One MATCH_PARENT layout params object shared by the image views created in code, in the
     * gallery and in the comment rows. onCreate creates it before createControlReferences, which
     * needs it for the four gallery views.
     */
    private LinearLayout.LayoutParams mImageViewLayoutParams;
    private int mImageThumbSize;
    private int mBigImageSize;
    /**
     * For launches by local key, isMyPinCatch is true and pkMyCatchesPin holds the catch or pin
     * key; onResume reloads the object from the database with it on each resume, so edits saved by
     * the editor appear on return.
     */
    private boolean isMyPinCatch;
    private int pkMyCatchesPin;
    private ListView pinCatchDetailsCommentsListView;
    private LinearLayout pinCatchDetailsListViewLinearLayout;
    /**
     * Trimmed text returned by the keyboard screen; uploadComment sends it, so it has to be set
     * before uploadComment runs.
     */
    private String commentString;
    private final int REQUEST_CODE_KEYBOARD = 102;
    private String directoryUrl;
    /**
     * True from the moment a comment upload starts until DID_FINISH_UPLOADING_COMMENT arrives;
     * while true, onResume does not start a server refresh.
     */
    private boolean isBusyGettingDataFromCommentUpload = false;
    private BroadcastReceiver mReceiver;
    /**
     * "FOLLOW" or "UNFOLLOW" for the request in flight, set just before the follow service starts;
     * the busy toast and the follow error messages read it.
     */
    private String savedFollowTypeRequest;
    /**
     * One-shot request from the IS_FOR_COMMENT extra: the first onResume clears it and opens the
     * comment keyboard.
     */
    private boolean isForComment;
    private ProgressBar busyIndicatorProgressBar;
    ShareFragment shareFragment;
    /**
     * These four flags are set by onActivityResult and read by the next onResume, which clears the
     * first one it finds set and finishes the activity with a matching result for the caller.
     */
    private boolean mustDeleteThisCatch = false;
    private boolean mustDeleteThisPin = false;
    private boolean catchWasUpdated = false;
    private boolean pinWasUpdated = false;
    private boolean isForMe;
    /**
     * Unsent draft handed back by the keyboard screen; didPressAddCommentButton passes it back
     * into the keyboard once and clears it.
     */
    private String savedUnfinishedComment;
    /**
     * When true, onBackPressed returns the current catch and its location to the caller with
     * RESULT_OK and clears the flag.
     */
    private boolean hasRequestedCatchDataOnBackPress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout has to be set before createControlReferences looks up views. decodeExtras
        // runs first and reads the intent, leaving database loading to onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_catch_details);
        isFromNotification = false;
        decodeExtras();
        directoryUrl = Constants.IMAGES_URL;
        // Created before createControlReferences because that method builds the four gallery image
        // views with these params.
        mImageViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        createControlReferences();

        // On tablets the thumbnail gallery is made square once its width is known. For example a
        // measured width of 800 px with 20 px padding on each side gives a height of 800 - 40 =
        // 760 px.
        if (NewCommonFunctions.checkIfDeviceIsTablet(getApplicationContext())) {
            imageViewThumbGalleryLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so it runs once; changing the height
                    // causes another layout pass that would otherwise call it again.
                    NewCommonFunctions.removeGlobalLayoutListener(imageViewThumbGalleryLayout, this);
                    int layoutWidth = imageViewThumbGalleryLayout.getMeasuredWidth();
                    int padding = imageViewThumbGalleryLayout.getPaddingLeft() + imageViewThumbGalleryLayout.getPaddingRight();
                    imageViewThumbGalleryLayout.getLayoutParams().height = layoutWidth - padding;
                }
            });
        }
    }

    /**
     * Requests the Google Map asynchronously and, when it arrives, adds one marker for the catch
     * or pin and pans the camera to it. PinCatchInfo carries either the catch or the pin to
     * PinCatchMarker, which builds the marker icon and position from it.
     */
    private void setUpMap() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            try {
                // The fragment comes from the activity layout; a failure here, such as a missing
                // fragment, is caught by the surrounding try and printed.
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().
                        findFragmentById(R.id.pinCatchMap);
                // getMapAsync hands the map over later in a callback; mMap is read and written
                // inside that callback.
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        mMap = googleMap;
                        LatLng markerLocation = null;
                        PinCatchInfo pinCatchInfo = new PinCatchInfo();
                        // hasCatchData picks both the location source and which PinCatchInfo field
                        // is filled, so the marker icon matches the kind of object shown.
                        if (hasCatchData) {
                            if (catchData.getCatchLocation() != null) {
                                markerLocation = catchData.getCatchLocation();
                            }
                            pinCatchInfo.catchData = catchData;
                        } else {
                            if (pinInfoModel.getPinLocation() != null) {
                                markerLocation = pinInfoModel.getPinLocation();
                            }
                            pinCatchInfo.pininfoModel = pinInfoModel;
                        }

                        if (markerLocation != null) {
                            // loadIcon, setPosition and setDraggable fill the marker object's icon
                            // and position, which the MarkerOptions below read; they have to run
                            // before those fields are used.
                            PinCatchMarker pinCatchMarker = new PinCatchMarker(null, pinCatchInfo,
                                    PinCatchDetailsActivity.this, 0);
                            pinCatchMarker.loadIcon();
                            pinCatchMarker.setPosition();
                            pinCatchMarker.setDraggable();

                            MarkerOptions newMarkerOptions = new MarkerOptions().position(pinCatchMarker.position)
                                    .title("").snippet("").icon(BitmapDescriptorFactory.fromBitmap(pinCatchMarker.icon));
                            mMap.addMarker(newMarkerOptions);
                            // newLatLng pans to the marker and keeps the current zoom level.
                            CameraUpdate cu = CameraUpdateFactory.newLatLng(markerLocation);
                            mMap.moveCamera(cu);
                        } else {
                            // Without a location no marker is added and the camera stays where the
                            // map starts; onResume has already hidden the header map button in
                            // that case.
                            Timber.e("markerLocation null");
                        }
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the launch intent. The first matching extra wins, in this order: a serialized catch, a
     * serialized pin, a local catch key, a local pin key. The serialized forms fill catchData or
     * pinInfoModel at once; the key forms record the key for onResume to load. IS_FOR_COMMENT
     * takes precedence over IS_FOR_MAP.
     */
    private void decodeExtras() {
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            if (callingIntent.hasExtra("CATCH_DATA_SERIALIZED")) {
                hasCatchData = true;
                catchData = (CatchData) callingIntent.getSerializableExtra("CATCH_DATA_SERIALIZED");
                new PinCatchInfo().catchData = catchData;
                // A parcelled location, when given, replaces whatever location the serialized
                // catch carried.
                if (callingIntent.hasExtra("LAT_LNG_PARCELED")) {
                    catchData.setCatchLocation((LatLng) callingIntent.getParcelableExtra("LAT_LNG_PARCELED"));
                }
                // This is the one place IS_FROM_NOTIFICATION is read; for other launch paths
                // isFromNotification keeps the false set in onCreate.
                isFromNotification = callingIntent.hasExtra("IS_FROM_NOTIFICATION");
            } else if (callingIntent.hasExtra("PIN_INFO_MODEL_SERIALIZED")) {
                hasCatchData = false;
                // A serialized pin is shown as is; like the catch path, a parcelled location
                // overrides the one it carries.
                pinInfoModel = (PinInfoModel) callingIntent.getSerializableExtra("PIN_INFO_MODEL_SERIALIZED");
                new PinCatchInfo().pininfoModel = pinInfoModel;
                if (callingIntent.hasExtra("LAT_LNG_PARCELED")) {
                    pinInfoModel.setPinLocation((LatLng) callingIntent.getParcelableExtra("LAT_LNG_PARCELED"));
                }
            } else if (callingIntent.hasExtra("PK_MY_CATCHES")) {
                hasCatchData = true;
                isMyPinCatch = true;
                // Defaults to 0 when the extra has no int value; loadCatchFromPk treats a key of 0
                // or less as an error and shows a toast.
                pkMyCatchesPin = callingIntent.getIntExtra("PK_MY_CATCHES", 0);
                if (callingIntent.hasExtra("LAT_LNG_PARCELED")) {
                    // catchData does not exist yet on this path, so the location is parked in
                    // catchLocation and applied after the database load.
                    catchLocation = callingIntent.getParcelableExtra("LAT_LNG_PARCELED");
                }
            } else if (callingIntent.hasExtra("PK_MY_PINS")) {
                hasCatchData = false;
                isMyPinCatch = true;
                // Pins launched by key reuse pkMyCatchesPin and catchLocation; hasCatchData false
                // tells onResume to call loadPinFromPk instead of loadCatchFromPk.
                pkMyCatchesPin = callingIntent.getIntExtra("PK_MY_PINS", 0);
                if (callingIntent.hasExtra("LAT_LNG_PARCELED")) {
                    catchLocation = callingIntent.getParcelableExtra("LAT_LNG_PARCELED");
                }
            }
            // If both flags are present only isForComment is set, because of the else.
            if (callingIntent.hasExtra("IS_FOR_COMMENT")) {
                isForComment = true;
            } else if (callingIntent.hasExtra("IS_FOR_MAP")) {
                isForMap = true;
            }
        }
    }

    /**
     * Loads the user's own catch from the local database by key and reapplies the location from
     * the launch intent. For a key of 0 or less it shows an error toast and leaves catchData
     * unchanged, which may still be null.
     */
    private void loadCatchFromPk(int pk) {
        if (pk > 0) {
            catchData = AppInstanceData.myFhDbHelper.getCatchForPkMyCatches(pk);
            if (catchLocation != null) {
                // The parked location overrides the stored one on each reload.
                catchData.setCatchLocation(catchLocation);
            }
        } else {
            NewCommonFunctions.showCenterToast(getApplicationContext(),
                    getResources().getString(R.string.an_error_occurred_while_trying_to_display_your_catch),
                    Toast.LENGTH_LONG);
        }
    }

    /**
     * Pin counterpart of loadCatchFromPk: loads by local key and reapplies catchLocation as the
     * pin location, or shows an error toast for a key of 0 or less.
     */
    private void loadPinFromPk(int pk) {
        if (pk > 0) {
            pinInfoModel = AppInstanceData.myFhDbHelper.getPinForPkMyPins(pk);
            if (catchLocation != null) {
                pinInfoModel.setPinLocation(catchLocation);
            }
        } else {
            NewCommonFunctions.showCenterToast(getApplicationContext(),
                    getResources().getString(R.string.an_error_occurred_while_trying_to_display_your_pin),
                    Toast.LENGTH_LONG);
        }
    }

    /**
     * Looks up the views the screen uses, creates the four gallery image views in code, wires the
     * title, sets the nested-scroll touch handling for the notes and comment list, and builds the
     * two image fetchers. It runs once from onCreate; updateScreen later fills these views.
     */
    private void createControlReferences() {
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        pinCatchDetailsPinTypeTopTextView = (TextView) findViewById(R.id.pinCatchDetailsPinTypeTopTextView);
        pinCatchDetailsPinTypeBottomTextView = (TextView) findViewById(R.id.pinCatchDetailsPinTypeBottomTextView);
        shareFragmentLinearLayout = (LinearLayout) findViewById(R.id.shareFragmentLinearLayout);
        pinCatchDetailsStarLinearLayout = (LinearLayout) findViewById(R.id.pinCatchDetailsStarLinearLayout);
        pinCatchDetailsStarUnratedLinearLayout = (LinearLayout) findViewById(R.id.pinCatchDetailsStarUnratedLinearLayout);
        pinCatchDetailsStar1ImageView = (ImageView) findViewById(R.id.pinCatchDetailsStar1ImageView);
        pinCatchDetailsStar2ImageView = (ImageView) findViewById(R.id.pinCatchDetailsStar2ImageView);
        pinCatchDetailsStar3ImageView = (ImageView) findViewById(R.id.pinCatchDetailsStar3ImageView);
        pinCatchDetailsStar4ImageView = (ImageView) findViewById(R.id.pinCatchDetailsStar4ImageView);
        pinCatchDetailsStar5ImageView = (ImageView) findViewById(R.id.pinCatchDetailsStar5ImageView);
        busyIndicatorProgressBar = (ProgressBar) findViewById(R.id.busyIndicatorProgressBar);
        headerMapRelativeLayout = (RelativeLayout) findViewById(R.id.headerMapRelativeLayout);
        headerMapImageView = (ImageView) findViewById(R.id.headerMapImageView);
        headerMapTextView = (TextView) findViewById(R.id.headerMapTextView);

        pinCatchDetailsImageView1LinearLayout = (LinearLayout) findViewById(R.id.pinCatchDetailsImageView1LinearLayout);
        // The gallery image views are SonarRecyclingImageView instances created here and added to
        // layout containers, each cropping its image to fill the container.
        pinCatchDetailsImageView1 = new SonarRecyclingImageView(this);
        pinCatchDetailsImageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pinCatchDetailsImageView1.setLayoutParams(mImageViewLayoutParams);
        pinCatchDetailsImageView1LinearLayout.addView(pinCatchDetailsImageView1);

        pinCatchDetailsImageView2LinearLayout = (LinearLayout) findViewById(R.id.pinCatchDetailsImageView2LinearLayout);
        pinCatchDetailsImageView2 = new SonarRecyclingImageView(this);
        pinCatchDetailsImageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pinCatchDetailsImageView2.setLayoutParams(mImageViewLayoutParams);
        pinCatchDetailsImageView2LinearLayout.addView(pinCatchDetailsImageView2);

        pinCatchDetailsImageView3LinearLayout = (LinearLayout) findViewById(R.id.pinCatchDetailsImageView3LinearLayout);
        pinCatchDetailsImageView3 = new SonarRecyclingImageView(this);
        pinCatchDetailsImageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pinCatchDetailsImageView3.setLayoutParams(mImageViewLayoutParams);
        pinCatchDetailsImageView3LinearLayout.addView(pinCatchDetailsImageView3);

        pinCatchDetailsImageView4LinearLayout = (LinearLayout) findViewById(R.id.pinCatchDetailsImageView4LinearLayout);
        pinCatchDetailsImageView4 = new SonarRecyclingImageView(this);
        pinCatchDetailsImageView4.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pinCatchDetailsImageView4.setLayoutParams(mImageViewLayoutParams);
        pinCatchDetailsImageView4LinearLayout.addView(pinCatchDetailsImageView4);

        pinCatchDetailsImageRelativeLayout1 = (RelativeLayout) findViewById(R.id.pinCatchDetailsImageRelativeLayout1);
        pinCatchDetailsImageRelativeLayout2 = (RelativeLayout) findViewById(R.id.pinCatchDetailsImageRelativeLayout2);
        pinCatchDetailsImageRelativeLayout3 = (RelativeLayout) findViewById(R.id.pinCatchDetailsImageRelativeLayout3);
        pinCatchDetailsImageRelativeLayout4 = (RelativeLayout) findViewById(R.id.pinCatchDetailsImageRelativeLayout4);
        pinCatchDetailsGoLeftImageView = (ImageView) findViewById(R.id.pinCatchDetailsGoLeftImageView);
        pinCatchDetailsGoRightImageView = (ImageView) findViewById(R.id.pinCatchDetailsGoRightImageView);
        pinCatchDetailsPinTypeTextView = (TextView) findViewById(R.id.pinCatchDetailsPinTypeTextView);
        pinCatchDetailsPinTypeImageView = (ImageView) findViewById(R.id.pinCatchDetailsPinTypeImageView);
        pinCatchDetailsNotesTextView = (TextView) findViewById(R.id.pinCatchDetailsNotesTextView);
        button1ImageView = (ImageView) findViewById(R.id.button1ImageView);
        button1TextView = (TextView) findViewById(R.id.button1TextView);
        button2LinearLayout = (LinearLayout) findViewById(R.id.button2LinearLayout);
        button2ImageView = (ImageView) findViewById(R.id.button2ImageView);
        button2TextView = (TextView) findViewById(R.id.button2TextView);
        button3LinearLayout = (LinearLayout) findViewById(R.id.button3LinearLayout);
        button3ImageView = (ImageView) findViewById(R.id.button3ImageView);
        button3TextView = (TextView) findViewById(R.id.button3TextView);
        button4LinearLayout = (LinearLayout) findViewById(R.id.button4LinearLayout);
        button4ImageView = (ImageView) findViewById(R.id.button4ImageView);
        button4TextView = (TextView) findViewById(R.id.button4TextView);
        button5LinearLayout = (LinearLayout) findViewById(R.id.button5LinearLayout);
        button5ImageView = (ImageView) findViewById(R.id.button5ImageView);
        button5TextView = (TextView) findViewById(R.id.button5TextView);
        button6LinearLayout = (LinearLayout) findViewById(R.id.button6LinearLayout);
        button6ImageView = (ImageView) findViewById(R.id.button6ImageView);
        button6TextView = (TextView) findViewById(R.id.button6TextView);
        button7LinearLayout = (LinearLayout) findViewById(R.id.button7LinearLayout);
        button7ImageView = (ImageView) findViewById(R.id.button7ImageView);
        button7TextView = (TextView) findViewById(R.id.button7TextView);

        pinCatchDetailMapLayout = findViewById(R.id.pinCatchDetailMapLayout);
        titleLinearLayout = (LinearLayout) findViewById(R.id.titleLinearLayout);
        // Tapping the title, which shows the owner's screen name, opens that owner's profile
        // through didPressTitle.
        titleLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressTitle();
            }
        });

        // The comment list sits inside this container; the update methods show or hide the
        // container as a unit.
        pinCatchDetailsListViewLinearLayout = (LinearLayout) findViewById(R.id.pinCatchDetailsListViewLinearLayout);
        pinCatchDetailsCommentsListView = (ListView) findViewById(R.id.pinCatchDetailsCommentsListView);
        addCommentImageView = (ImageView) findViewById(R.id.addCommentImageView);
        imageViewThumbGalleryLayout = (ThumbGalleryLayout) findViewById(R.id.imageViewThumbGalleryLayout);
        pinCatchDetailsScrollView = (ScrollView) findViewById(R.id.pinCatchDetailsScrollView);
        // Start at the top of the outer scroll view; both gallery arrows stay hidden until
        // setUpThumbGalleryLayoutAndHanleImageView decides from the image count.
        pinCatchDetailsScrollView.fullScroll(ScrollView.FOCUS_UP);
        pinCatchDetailsGoLeftImageView.setVisibility(View.INVISIBLE);
        pinCatchDetailsGoRightImageView.setVisibility(View.INVISIBLE);

        pinCatchDetailsNotesScrollView = (ScrollView) findViewById(R.id.pinCatchDetailsNotesScrollView);
        // The notes box scrolls inside the outer scroll view. On touch down and up it asks its
        // parent not to intercept, passes the event to itself and returns true, so the inner view
        // keeps the gesture.
        pinCatchDetailsNotesScrollView.requestDisallowInterceptTouchEvent(false);
        pinCatchDetailsNotesScrollView.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the touch request for parent scroll on touch of child view
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }

                // Handle ScrollView touch events.
                v.onTouchEvent(event);

                return true;
            }
        });


        // Same nested-scroll handling as the notes box, applied to the comment list inside the
        // outer scroll view.
        pinCatchDetailsCommentsListView.requestDisallowInterceptTouchEvent(false);
        pinCatchDetailsCommentsListView.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the touch request for parent scroll on touch of child view
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }

                // Handle ScrollView touch events.
                v.onTouchEvent(event);

                return true;
            }
        });


        // Counter and spacer views paired with the action buttons; updateScreen hides them
        // together with the buttons they belong to.
        bubble3LinearLayout = (LinearLayout) findViewById(R.id.bubble3LinearLayout);

        bubble4LinearLayout = (LinearLayout) findViewById(R.id.bubble4LinearLayout);
        bubble4TextView = (TextView) findViewById(R.id.bubble4TextView);
        bubble5LinearLayout = (LinearLayout) findViewById(R.id.bubble5LinearLayout);
        bubble6LinearLayout = (LinearLayout) findViewById(R.id.bubble6LinearLayout);
        bubble7LinearLayout = (LinearLayout) findViewById(R.id.bubble7LinearLayout);
        pinCatchDetailsLocationNameTextView = (TextView) findViewById(R.id.pinCatchDetailsLocationNameTextView);
        pinCatchDetailsDateTextView = (TextView) findViewById(R.id.pinCatchDetailsDateTextView);

        // Target sizes in pixels come from dimension resources: a small size for profile
        // thumbnails and a large one for gallery images.
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_smallthumbnail_size);
        mBigImageSize = getResources().getDimensionPixelSize(R.dimen.image_hugethumbnail_size);
        SonarImageCache.SonarImageCacheParams cacheParams =
                new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
        // Both fetchers share these cache parameters, including the 0.25 memory-cache fraction;
        // addImageCache is given the fragment manager along with them.
        cacheParams.setMemCacheSizePercent(0.25f);
        mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
        mImageFetcher.setLoadingImage(null);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

        // The large fetcher reuses the same parameters object, so both fetchers use the same cache
        // directory.
        mBigImageFetcher = new SonarImageFetcher(this, mBigImageSize);
        mBigImageFetcher.setLoadingImage(null);
        mBigImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
    }

    /**
     * Opens the owner's profile. When the signed-in user owns the item it opens the own-account
     * screen; otherwise, or when signed out, it opens the other-account screen with the owner's
     * UserInfo as an extra.
     */
    private void didPressTitle() {
        UserInfo userInfo = null;
        if (hasCatchData) {
            userInfo = catchData.getUserInfo();
        } else {
            userInfo = pinInfoModel.getUserInfo();
        }
        if (AppInstanceData.myAppData.getIsUserLoggedIn()) {
            // Ownership is decided by comparing user index numbers, the same test checkIfMe uses.
            if (AppInstanceData.myUserInfo.getUseridx() == userInfo.getUseridx()) {
                startActivity(new Intent(PinCatchDetailsActivity.this, MyAccountActivity.class));
            } else {
                Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(PinCatchDetailsActivity.this, OtherAccountActivity.class);
                intent.putExtra("USER_INFO_OBJECT", userInfo);
                startActivity(intent);
            }
        } else {
            Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(PinCatchDetailsActivity.this, OtherAccountActivity.class);
            intent.putExtra("USER_INFO_OBJECT", userInfo);
            startActivity(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int padding;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imageViewThumbGalleryLayout.setTwoThumbGalleryMode();
            // Slots 1 and 3 get right padding and slots 2 and 4 left padding, so two thumbs side
            // by side are separated by twice the 10 dp value.
            padding = CommonFunctions.convertDpsToPixel(this, 10);
            pinCatchDetailsImageRelativeLayout1.setPadding(0, 0, padding, 0);
            pinCatchDetailsImageRelativeLayout2.setPadding(padding, 0, 0, 0);
            pinCatchDetailsImageRelativeLayout3.setPadding(0, 0, padding, 0);
            pinCatchDetailsImageRelativeLayout4.setPadding(padding, 0, 0, 0);
            // Arrows reset to the first-page state: left hidden, right shown when there is more
            // than one page.
            if (imageCount < 3) {
                pinCatchDetailsGoLeftImageView.setVisibility(View.INVISIBLE);
                pinCatchDetailsGoRightImageView.setVisibility(View.INVISIBLE);
            } else {
                pinCatchDetailsGoLeftImageView.setVisibility(View.INVISIBLE);
                pinCatchDetailsGoRightImageView.setVisibility(View.VISIBLE);
            }

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            imageViewThumbGalleryLayout.setOneThumbGalleryMode();
            pinCatchDetailsImageRelativeLayout1.setPadding(0, 0, 0, 0);
            pinCatchDetailsImageRelativeLayout2.setPadding(0, 0, 0, 0);
            pinCatchDetailsImageRelativeLayout3.setPadding(0, 0, 0, 0);
            pinCatchDetailsImageRelativeLayout4.setPadding(0, 0, 0, 0);
            if (imageCount > 1) {
                pinCatchDetailsGoLeftImageView.setVisibility(View.INVISIBLE);
                pinCatchDetailsGoRightImageView.setVisibility(View.VISIBLE);
            } else {
                pinCatchDetailsGoLeftImageView.setVisibility(View.INVISIBLE);
                pinCatchDetailsGoRightImageView.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Rebuilds the comment list from the pin's comments with a new adapter, or hides the whole
     * section when the list is null or empty.
     */
    private void updateCommentListByPinCommentList() {
        if (pinInfoModel.getCommentDataList() != null && !pinInfoModel.getCommentDataList().isEmpty()) {
            pinCatchDetailsListViewLinearLayout.setVisibility(View.VISIBLE);
            CommentAdapter adapter = new CommentAdapter(this, R.layout.list_item_comment, pinInfoModel.getCommentDataList());
            pinCatchDetailsCommentsListView.setAdapter(adapter);
        } else {
            pinCatchDetailsListViewLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Catch counterpart of updateCommentListByPinCommentList, reading the catch's comment list.
     */
    private void updateCommentListByCatchCommentList() {
        if (catchData.getCommentDataList() != null && !catchData.getCommentDataList().isEmpty()) {
            pinCatchDetailsListViewLinearLayout.setVisibility(View.VISIBLE);
            CommentAdapter adapter = new CommentAdapter(this, R.layout.list_item_comment, catchData.getCommentDataList());
            pinCatchDetailsCommentsListView.setAdapter(adapter);
        } else {
            pinCatchDetailsListViewLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the gallery for numberOfImages images: hides unused slots, gives the gallery a
     * placeholder right thumb for two-thumb mode, and sets arrow visibility and scroll listeners.
     * updateScreen calls it on each redraw, so the listeners are set again each time.
     */
    private void setUpThumbGalleryLayoutAndHanleImageView(int numberOfImages) {
        // Slots from max(n, 1) up to 3 are hidden, keeping slot 0 for a placeholder when there are
        // no images. With 2 images slots 2 and 3 are hidden; with 0 images slots 1 to 3 are
        // hidden.
        for (int i = Math.max(numberOfImages, 1); i < 4; i++) {
            imageViewThumbGalleryLayout.setGalleryVisibilityAt(i, false);
        }
        // A placeholder view showing the shared no-catch bitmap, when that bitmap is loaded, is
        // handed to the gallery as its default right thumb for two-thumb mode.
        ImageView thumbImageView = new ImageView(this);
        thumbImageView.setLayoutParams(new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (AppInstanceData.noCatchImage != null) {
            thumbImageView.setImageBitmap(AppInstanceData.noCatchImage);
        }
        thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageViewThumbGalleryLayout.setDefaultRightThumbForTwoThumbGalleryMode(thumbImageView);

        // With no images both arrows stay hidden and the gallery's own visibility is not changed
        // here.
        if (numberOfImages == 0) {
            pinCatchDetailsGoLeftImageView.setVisibility(View.INVISIBLE);
            pinCatchDetailsGoRightImageView.setVisibility(View.INVISIBLE);
        } else if (numberOfImages > 0) {
            imageViewThumbGalleryLayout.setVisibility(View.VISIBLE);
            if (numberOfImages == 1) {
                // A single image needs no paging, so both arrows stay hidden and no scroll
                // listener is set.
                pinCatchDetailsGoLeftImageView.setVisibility(View.INVISIBLE);
                pinCatchDetailsGoRightImageView.setVisibility(View.INVISIBLE);
            } else {
                // The gallery reports reaching or leaving either end; the handlers hide the arrow
                // at the end reached and show it again on leaving. The changes are posted to the
                // arrow views' message queues, or run with runOnUiThread for the reset, so they
                // happen on the UI thread.
                imageViewThumbGalleryLayout.setOnScrollEndListener(new ThumbGalleryLayout.ScrollEndListener() {
                    @Override
                    public void onArrivingLeftScrollEnd() {
                        pinCatchDetailsGoLeftImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                pinCatchDetailsGoLeftImageView.setVisibility(View.INVISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onLeavingLeftScrollEnd() {
                        pinCatchDetailsGoLeftImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                pinCatchDetailsGoLeftImageView.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onArrivingRightScrollEnd() {
                        pinCatchDetailsGoRightImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                pinCatchDetailsGoRightImageView.setVisibility(View.INVISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onLeavingRightScrollEnd() {
                        pinCatchDetailsGoRightImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                pinCatchDetailsGoRightImageView.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onScrollResetToFirstIndex() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pinCatchDetailsGoRightImageView.setVisibility(View.VISIBLE);
                                pinCatchDetailsGoLeftImageView.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                });


                // Initial state at the first image: nothing to the left, more to the right.
                pinCatchDetailsGoLeftImageView.setVisibility(View.INVISIBLE);
                pinCatchDetailsGoRightImageView.setVisibility(View.VISIBLE);

                // TintImageViewOnTouchListener calls onSuccessfulClick on a completed tap; each
                // arrow scrolls the gallery one step in its direction.
                pinCatchDetailsGoLeftImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                    @Override
                    public boolean onSuccessfulClick() {
                        imageViewThumbGalleryLayout.smoothScrolltoLeft();
                        return true;
                    }
                });

                pinCatchDetailsGoRightImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                    @Override
                    public boolean onSuccessfulClick() {
                        imageViewThumbGalleryLayout.smoothScrolltoRight();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Shows the average rating as up to five stars, or the unrated label when the average rounds
     * up to 0. When both objects are set the pin's average wins, because it is read last.
     */
    public void checkAndDisplayRatings() {
        float heightsRating = 0;
        if (catchData != null) {
            heightsRating = catchData.getAverageRate();
        }
        if (pinInfoModel != null) {
            heightsRating = pinInfoModel.getAverageRate();
        }
        // The average is rounded up to a whole star count, and a fractional average makes the last
        // star a half star. For 3.2 the count is 4, stars 1 to 3 are full and star 4 is half,
        // since 3.2 < 4. For 4.0 the count is 4 and all four stars are full.
        int newRoundedRating = (int) Math.round(Math.ceil(heightsRating));
        if (newRoundedRating > 0) {
            pinCatchDetailsStarLinearLayout.setVisibility(View.VISIBLE);
            pinCatchDetailsStarUnratedLinearLayout.setVisibility(View.GONE);
            List<ImageView> images = new ArrayList<>();
            images.add(pinCatchDetailsStar1ImageView);
            images.add(pinCatchDetailsStar2ImageView);
            images.add(pinCatchDetailsStar3ImageView);
            images.add(pinCatchDetailsStar4ImageView);
            images.add(pinCatchDetailsStar5ImageView);
            for (int i = 0; i < newRoundedRating; i++) {
                ImageView v = images.get(i);
                v.setVisibility(View.VISIBLE);
                if (i == newRoundedRating - 1 && heightsRating < newRoundedRating) {
                    v.setImageResource(R.drawable.star_half_small_41x38);
                } else {
                    v.setImageResource(R.drawable.star_41x38);
                }
            }
            // Stars after the count are hidden, so a count of 2 hides stars 3 to 5.
            for (int i = newRoundedRating; i < 5; i++) {
                ImageView v = images.get(i);
                v.setVisibility(View.GONE);
            }
        } else {
            pinCatchDetailsStarLinearLayout.setVisibility(View.GONE);
            pinCatchDetailsStarUnratedLinearLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Redraws the whole screen from catchData or pinInfoModel: ratings, gallery setup, location,
     * date, species or pin type, notes, owner name, button layout, button listeners and counters.
     * It is called after image loading, likes, ratings, follow results and server refreshes, so a
     * change to either model needs a call to it before it shows.
     */
    private void updateScreen() {
        checkAndDisplayRatings();
        // The progress bar is left as it is while the app-wide follow/unfollow flag is set, so a
        // request in flight keeps its spinner through redraws.
        if (!AppInstanceData.isfollowUnfollowingUser) {
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
        }
        // Fallback text used when a field is empty.
        String speciesName = "N/A";
        String notes = "N/A";
        String userScreenName = "N/A";
        String dateString;
        // A non-null catchData selects the catch layout, and hasCatchData is reset to match so
        // later code agrees with what is drawn.
        if (catchData != null) {
            hasCatchData = true;
            // Counts non-empty image names regardless of their slot; names in slots 1 and 3 with
            // slots 2 and 4 empty give a count of 2.
            imageCount = 0;
            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFirstImageName())) {
                imageCount++;
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getSecondImageName())) {
                imageCount++;
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getThirdImageName())) {
                imageCount++;
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFourthImageName())) {
                imageCount++;
            }
            setUpThumbGalleryLayoutAndHanleImageView(imageCount);
            // The location name is shown when it is non-empty and is not the app's marker for an
            // unknown location; otherwise the unknown-location string is shown.
            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchLocationName())
                    && !NewCommonFunctions.checkIfUnknownLocation(getApplicationContext(), catchData.getCatchLocationName())) {
                pinCatchDetailsLocationNameTextView.setText(catchData.getCatchLocationName());
            } else {
                pinCatchDetailsLocationNameTextView.setText(getResources().getString(R.string.unknown_location));
            }
            // The catch's creation timestamp is turned into display text; an empty result falls
            // back to the N/A string.
            dateString = NewCommonFunctions.getDateStringFromTimestamp(catchData.getCreationTimestamp());
            if (CommonFunctions.checkForNonEmptyAndNonNullString(dateString)) {
                pinCatchDetailsDateTextView.setText(dateString);
            } else {
                pinCatchDetailsDateTextView.setText(getResources().getString(R.string.na));
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getSpeciesName())) {
                // Species names are shown in upper case using the default locale; an empty name
                // shows the unknown-species string.
                speciesName = catchData.getSpeciesName().toUpperCase(Locale.getDefault());
            } else {
                speciesName = getString(R.string.unknown_species);
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchNotes())) {
                notes = catchData.getCatchNotes();
            }

            // The owner's screen name becomes the title; the catch's UserInfo is read without a
            // null test here.
            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getUserInfo().getUserScreenName())) {
                userScreenName = catchData.getUserInfo().getUserScreenName();
            }
            // isForMe drives the button layout below and the touch handlers, which choose their
            // actions from it.
            isForMe = (catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx());

        } else {
            hasCatchData = false;
            imageCount = 0;
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName1())) {
                imageCount++;
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName2())) {
                imageCount++;
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName3())) {
                imageCount++;
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName4())) {
                imageCount++;
            }
            setUpThumbGalleryLayoutAndHanleImageView(imageCount);

            // Bitmaps already held by the pin model are put into the gallery views directly;
            // checkAndDownloadImages starts its loads before calling this method, so these bitmaps
            // are set after those calls.
            if (pinInfoModel.getPinImage1() != null) {
                pinCatchDetailsImageView1.setImageBitmap(pinInfoModel.getPinImage1());
            }
            if (pinInfoModel.getPinImage2() != null) {
                pinCatchDetailsImageView2.setImageBitmap(pinInfoModel.getPinImage2());
            }
            if (pinInfoModel.getPinImage3() != null) {
                pinCatchDetailsImageView3.setImageBitmap(pinInfoModel.getPinImage3());
            }
            if (pinInfoModel.getPinImage4() != null) {
                pinCatchDetailsImageView4.setImageBitmap(pinInfoModel.getPinImage4());
            }
            // Pin types 1 to 6 map to label strings; any other value shows N/A.
            switch (pinInfoModel.getPinType()) {
                case 1:
                    speciesName = getString(R.string.fishing_spot);
                    break;
                case 2:
                    speciesName = getString(R.string.hazzard);
                    break;
                case 3:
                    speciesName = getString(R.string.bait_shop);
                    break;
                case 4:
                    speciesName = getString(R.string.marina_launch);
                    break;
                case 5:
                    speciesName = getString(R.string.food_and_beverage);
                    break;
                case 6:
                    speciesName = getString(R.string.other);
                    break;
                default:
                    speciesName = "N/A";
                    break;
            }
            speciesName = speciesName.toUpperCase(Locale.getDefault());

            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinLocationName())) {
                pinCatchDetailsLocationNameTextView.setText(pinInfoModel.getPinLocationName());
            } else {
                pinCatchDetailsLocationNameTextView.setText(getResources().getString(R.string.na));
            }
            // Pin timestamps are stored as text and parsed here; a value that is not a whole
            // number makes Long.parseLong throw NumberFormatException.
            dateString = NewCommonFunctions.getDateStringFromTimestamp(Long.parseLong(pinInfoModel.getCreationTimestamp()));
            if (CommonFunctions.checkForNonEmptyAndNonNullString(dateString)) {
                pinCatchDetailsDateTextView.setText(dateString);
            } else {
                pinCatchDetailsDateTextView.setText(getResources().getString(R.string.na));
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinNotes())) {
                notes = pinInfoModel.getPinNotes();
            }

            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getUserInfo().getUserScreenName())) {
                userScreenName = pinInfoModel.getUserInfo().getUserScreenName();
            }
            int pintype = pinInfoModel.getPinType();
            // The user's own pins use the red icon variants and other users' pins the plain ones;
            // a type outside 1 to 6 leaves the icon as it was.
            if (pinInfoModel.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx()) {
                isForMe = true;
                switch (pintype) {
                    case 1:
                        pinCatchDetailsPinTypeImageView.setImageResource(R.drawable.pin_red_spot);
                        break;
                    case 2:
                        pinCatchDetailsPinTypeImageView.setImageResource(R.drawable.pin_red_hazzard);
                        break;
                    case 3:
                        pinCatchDetailsPinTypeImageView.setImageResource(R.drawable.pin_red_baitshop);
                        break;
                    case 4:
                        pinCatchDetailsPinTypeImageView.setImageResource(R.drawable.pin_red_marina);
                        break;
                    case 5:
                        pinCatchDetailsPinTypeImageView.setImageResource(R.drawable.pin_red_foodandbev);
                        break;
                    case 6:
                        pinCatchDetailsPinTypeImageView.setImageResource(R.drawable.pin_red_other);
                        break;
                }
            } else {
                isForMe = false;
                switch (pintype) {
                    case 1:
                        pinCatchDetailsPinTypeImageView.setImageResource(R.drawable.pin_spot);
                        break;
                    case 2:
                        pinCatchDetailsPinTypeImageView.setImageResource(R.drawable.pin_hazzard);
                        break;
                    case 3:
                        pinCatchDetailsPinTypeImageView.setImageResource(R.drawable.pin_baitshop);
                        break;
                    case 4:
                        pinCatchDetailsPinTypeImageView.setImageResource(R.drawable.pin_marina);
                        break;
                    case 5:
                        pinCatchDetailsPinTypeImageView.setImageResource(R.drawable.pin_foodandbev);
                        break;
                    case 6:
                        pinCatchDetailsPinTypeImageView.setImageResource(R.drawable.pin_other);
                        break;
                }
            }
        }

        // The comment section is hidden while signed out, whatever the list holds; signed in, it
        // shows when the current object has at least one comment.
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            pinCatchDetailsListViewLinearLayout.setVisibility(View.GONE);
        } else {
            if (hasCatchData) {
                if (catchData.getCommentDataList() != null && !catchData.getCommentDataList().isEmpty()) {
                    pinCatchDetailsListViewLinearLayout.setVisibility(View.VISIBLE);
                } else {
                    pinCatchDetailsListViewLinearLayout.setVisibility(View.GONE);
                }
            } else {
                if (pinInfoModel.getCommentDataList() != null && !pinInfoModel.getCommentDataList().isEmpty()) {
                    pinCatchDetailsListViewLinearLayout.setVisibility(View.VISIBLE);
                } else {
                    pinCatchDetailsListViewLinearLayout.setVisibility(View.GONE);
                }
            }
        }

        pinCatchDetailsNotesTextView.setText(notes);
        // Catches fill the top line with the species, the middle with the weight and the bottom
        // with the bait, and hide the pin icon; pins hide the top and bottom lines and show the
        // type label with its icon.
        if (hasCatchData) {
            pinCatchDetailsPinTypeTopTextView.setText(speciesName.toUpperCase(Locale.getDefault()));
            float catchWeight = catchData.getCatchWeight();
            String catchWeightString;
            String unitString;
            // Weight is stored in kilograms and converted to pounds for imperial display;
            // Locale.ENGLISH keeps a dot as decimal separator. For 2.5 kg the metric text is
            // "2.50" with the kilogram unit string, and the imperial text is "5.51" with the pound
            // unit string.
            if (AppInstanceData.isMetric) {
                catchWeightString = String.format(Locale.ENGLISH, "%.2f", catchWeight);
                unitString = getString(R.string.kgs);
            } else {
                catchWeightString = String.format(Locale.ENGLISH, "%.2f", NewCommonFunctions.convertKilogramsToPounds(catchWeight));
                unitString = getString(R.string.lbs);
            }
            // The formatted string is not empty, so this branch runs; a weight of 0 or below is
            // shown as "0.00" with the unit.
            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchWeightString)) {
                if (catchWeight > 0) {
                    pinCatchDetailsPinTypeTextView.setText(catchWeightString + " " + unitString);
                } else {
                    pinCatchDetailsPinTypeTextView.setText("0.00" + " " + unitString);
                }
            }
            String baitName = catchData.getBaitName();
            if (CommonFunctions.checkForNonEmptyAndNonNullString(baitName)) {
                pinCatchDetailsPinTypeBottomTextView.setText(baitName.toUpperCase(Locale.getDefault()));
            } else {
                pinCatchDetailsPinTypeBottomTextView.setText(getString(R.string.unknown_bait));
            }
            pinCatchDetailsPinTypeImageView.setVisibility(View.GONE);
            pinCatchDetailsPinTypeTopTextView.setVisibility(View.VISIBLE);
            pinCatchDetailsPinTypeBottomTextView.setVisibility(View.VISIBLE);
        } else {
            pinCatchDetailsPinTypeTopTextView.setVisibility(View.GONE);
            pinCatchDetailsPinTypeBottomTextView.setVisibility(View.GONE);
            pinCatchDetailsPinTypeTextView.setText(speciesName.toUpperCase(Locale.getDefault()));
            pinCatchDetailsPinTypeImageView.setVisibility(View.VISIBLE);
        }
        titleTextView.setText(userScreenName.toUpperCase(Locale.getDefault()));

        // Button 1 is share in both layouts, and shareImageView points at it for the shared-state
        // icon set further down.
        button1ImageView.setImageResource(R.drawable.share_88x78);
        button1TextView.setText(getResources().getString(R.string.share));
        shareImageView = button1ImageView;
        // The button that carries the rate action differs between own and other users' items
        ImageView rateImageView;
        // Button roles depend on ownership. Own items: 2 edit (hidden when opened from a
        // notification), 3 rate, 4 and 5 hidden, 6 pin it for catches, 6 and 7 hidden for pins.
        // Other users' items: 2 rate, 3 hidden, 4 like with the like counter, 5 follow while
        // signed in, 6 pin it and 7 flag for catches, 6 flag for pins. The touch handlers below
        // repeat this mapping through isForMe and hasCatchData, so both must change together.
        if (isForMe) {
            if (isFromNotification) {
                button2LinearLayout.setVisibility(View.GONE);
            } else {
                button2ImageView.setImageResource(R.drawable.edit_88x78);
                button2TextView.setText(getResources().getString(R.string.edit));
            }
            rateImageView = button3ImageView;
            button3TextView.setText(getResources().getString(R.string.rate));
            button4LinearLayout.setVisibility(View.GONE);
            bubble4LinearLayout.setVisibility(View.GONE);
            if (hasCatchData) {
                button6ImageView.setImageResource(R.drawable.pin_it88x78);
                button6TextView.setText(getResources().getString(R.string.pin_it));
                button5LinearLayout.setVisibility(View.GONE);
                bubble5LinearLayout.setVisibility(View.GONE);
                button7LinearLayout.setVisibility(View.GONE);
                bubble7LinearLayout.setVisibility(View.GONE);
            } else {
                button5LinearLayout.setVisibility(View.GONE);
                bubble5LinearLayout.setVisibility(View.GONE);

                button6LinearLayout.setVisibility(View.GONE);
                bubble6LinearLayout.setVisibility(View.GONE);

                button7LinearLayout.setVisibility(View.GONE);
                bubble7LinearLayout.setVisibility(View.GONE);
            }
        } else {
            rateImageView = button2ImageView;
            button2TextView.setText(getResources().getString(R.string.rate));
            button3LinearLayout.setVisibility(View.GONE);
            bubble3LinearLayout.setVisibility(View.GONE);
            likeImageView = button4ImageView;
            likeImageView.setImageResource(R.drawable.like_88x78);
            button4TextView.setText(getResources().getString(R.string.like));
            numberOfLikesLinearLayout = bubble4LinearLayout;
            numberOfLikesTextView = bubble4TextView;
            if (hasCatchData) {
                button6ImageView.setImageResource(R.drawable.pin_it88x78);
                button6TextView.setText(getResources().getString(R.string.pin_it));
                button7ImageView.setImageResource(R.drawable.flag_71x67);
                button7TextView.setText(getResources().getString(R.string.flag));
            } else {
                button6ImageView.setImageResource(R.drawable.flag_71x67);
                button6TextView.setText(getResources().getString(R.string.flag));
                button7LinearLayout.setVisibility(View.GONE);
                bubble7LinearLayout.setVisibility(View.GONE);
            }
            if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
                button5LinearLayout.setVisibility(View.GONE);
            }

        }

        button1ImageView.setClickable(true);
        // Each button darkens with a half-transparent black filter (alpha 128) on touch down, then
        // clears it and runs its action on touch up. Returning false leaves the event for the
        // view's own handling as well.
        button1ImageView
                .setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            button1ImageView.setColorFilter(Color.argb(128, 0, 0, 0));
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            button1ImageView.clearColorFilter();
                            didPressShareButton();
                        }
                        return false;
                    }
                });

        button2ImageView.setClickable(true);
        button2ImageView
                .setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            button2ImageView.setColorFilter(Color.argb(128, 0, 0, 0));
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            button2ImageView.clearColorFilter();
                            // Button 2 edits the user's own item and rates another user's item,
                            // matching the labels set above.
                            if (isForMe) {
                                didPressEditButton();
                            } else {
                                didPressRateButton();
                            }
                        }
                        return false;
                    }
                });

        button3ImageView.setClickable(true);
        button3ImageView
                .setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            button3ImageView.setColorFilter(Color.argb(128, 0, 0, 0));
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            button3ImageView.clearColorFilter();
                            // Button 3 rates for own items; for other users' items its layout is
                            // hidden.
                            if (isForMe) {
                                didPressRateButton();
                            } else {
                                didPressCommentButton();
                            }
                        }
                        return false;
                    }
                });

        button4ImageView.setClickable(true);
        button4ImageView
                .setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            button4ImageView.setColorFilter(Color.argb(128, 0, 0, 0));
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            button4ImageView.clearColorFilter();
                            // Button 4 is hidden for own items; for other users' items it likes.
                            if (isForMe) {
                                didPressCommentButton();
                            } else {
                                didPressLikeButton();
                            }
                        }
                        return false;
                    }
                });

        button5ImageView.setClickable(true);
        button5ImageView
                .setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            button5ImageView.setColorFilter(Color.argb(128, 0, 0, 0));
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            button5ImageView.clearColorFilter();
                            // Button 5 is follow or unfollow, decided inside
                            // didPressFollowUnfollowButton from the owner's current state.
                            didPressFollowUnfollowButton();
                        }
                        return false;
                    }
                });


        button6ImageView.setClickable(true);
        button6ImageView
                .setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            button6ImageView.setColorFilter(Color.argb(128, 0, 0, 0));
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            button6ImageView.clearColorFilter();
                            // Button 6 is pin it for catches in both layouts and flag for other
                            // users' pins; for own pins it does nothing and is hidden.
                            if (isForMe) {
                                if (hasCatchData) {
                                    didPressPinItButton();
                                }
                            } else {
                                if (hasCatchData) {
                                    didPressPinItButton();
                                } else {
                                    didPressFlagButton();
                                }
                            }

                        }
                        return false;
                    }
                });

        button7ImageView.setClickable(true);
        button7ImageView
                .setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            button7ImageView.setColorFilter(Color.argb(128, 0, 0, 0));
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            button7ImageView.clearColorFilter();
                            // Button 7 is hidden except for other users' catches, where it is
                            // flag.
                            didPressFlagButton();
                        }
                        return false;
                    }
                });

        pinCatchDetailsImageView1.setClickable(true);
        pinCatchDetailsImageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressFirstImageButton();
            }
        });

        pinCatchDetailsImageView2.setClickable(true);
        pinCatchDetailsImageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressSecondImageButton();
            }
        });

        pinCatchDetailsGoRightImageView.setClickable(true);
        pinCatchDetailsGoLeftImageView.setClickable(true);
        // The header map button switches between map and details, using isMapOnScreen to choose.
        headerMapImageView.setClickable(true);
        headerMapImageView
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            headerMapImageView.setColorFilter(Color.argb(128, 0, 0, 0));
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            headerMapImageView.clearColorFilter();
                            if (isMapOnScreen) {
                                didPressDetailsButton();
                            } else {
                                didPressMapButton();
                            }
                        }
                        return false;
                    }
                });
        // The add-comment icon opens the keyboard through the same checks as the comment button's
        // empty-list path.
        addCommentImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressAddCommentButton();
                return false;
            }
        });

        // Tapping a gallery image opens that slot's image in PictureActivity with the object's
        // notes and owner index; empty slots do nothing. These listeners replace the ones set on
        // the first two views earlier in this method.
        pinCatchDetailsImageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasCatchData) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFirstImageName())) {
                        showPictureActivityForImageName(catchData.getFirstImageName(), catchData.getCatchNotes(),
                                catchData.getUserInfo().getUseridx(), false);
                    }
                }
                if (!hasCatchData) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName1())) {
                        showPictureActivityForImageName(pinInfoModel.getPinImageName1(), pinInfoModel.getPinNotes(),
                                pinInfoModel.getUserInfo().getUseridx(), true);
                    }
                }
            }
        });

        pinCatchDetailsImageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasCatchData) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getSecondImageName())) {
                        showPictureActivityForImageName(catchData.getSecondImageName(), catchData.getCatchNotes(),
                                catchData.getUserInfo().getUseridx(), false);
                    }
                }
                if (!hasCatchData) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName2())) {
                        showPictureActivityForImageName(pinInfoModel.getPinImageName2(), pinInfoModel.getPinNotes(),
                                pinInfoModel.getUserInfo().getUseridx(), true);
                    }
                }
            }
        });

        pinCatchDetailsImageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasCatchData) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getThirdImageName())) {
                        showPictureActivityForImageName(catchData.getThirdImageName(), catchData.getCatchNotes(),
                                catchData.getUserInfo().getUseridx(), false);
                    }
                }
                if (!hasCatchData) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName3())) {
                        showPictureActivityForImageName(pinInfoModel.getPinImageName3(), pinInfoModel.getPinNotes(),
                                pinInfoModel.getUserInfo().getUseridx(), true);
                    }
                }
            }
        });

        pinCatchDetailsImageView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasCatchData) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFourthImageName())) {
                        showPictureActivityForImageName(catchData.getFourthImageName(), catchData.getCatchNotes(),
                                catchData.getUserInfo().getUseridx(), false);
                    }
                }
                if (!hasCatchData) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName4())) {
                        showPictureActivityForImageName(pinInfoModel.getPinImageName4(), pinInfoModel.getPinNotes(),
                                pinInfoModel.getUserInfo().getUseridx(), false);
                    }
                }
            }
        });

        boolean isRated;
        if (hasCatchData) {
            isRated = catchData.isRated();
        } else {
            isRated = pinInfoModel.getIsRated();
        }

        if (rateImageView != null) {
            rateImageView.setImageResource(R.drawable.rate_88x78);
        }


        // The like icon turns yellow when the signed-in user has liked the object; signed out it
        // shows the plain icon.
        if (likeImageView != null) {
            if (AppInstanceData.myAppData.getIsUserLoggedIn()) {
                if (!hasCatchData) {
                    if (pinInfoModel.getDidLike()) {
                        likeImageView.setImageResource(R.drawable.catch_detail_like_button_yellow_88x78);
                    } else {
                        likeImageView.setImageResource(R.drawable.like_88x78);
                    }
                } else {
                    if (catchData.isDidLike()) {
                        likeImageView.setImageResource(R.drawable.catch_detail_like_button_yellow_88x78);
                    } else {
                        likeImageView.setImageResource(R.drawable.like_88x78);
                    }
                }
            } else {
                likeImageView.setImageResource(R.drawable.like_88x78);
            }
        }

        // The share icon turns yellow when the object is marked shared; signed out it shows the
        // plain icon.
        if (shareImageView != null) {
            if (AppInstanceData.myAppData.getIsUserLoggedIn()) {
                if (!hasCatchData) {
                    if (pinInfoModel.getIsShared()) {
                        shareImageView.setImageResource(R.drawable.catch_detail_share_button_yellow_88x78);
                    } else {
                        shareImageView.setImageResource(R.drawable.share_88x78);
                    }
                } else {
                    if (catchData.getIsShared()) {
                        shareImageView.setImageResource(R.drawable.catch_detail_share_button_yellow_88x78);
                    } else {
                        shareImageView.setImageResource(R.drawable.share_88x78);
                    }
                }
            } else {
                shareImageView.setImageResource(R.drawable.share_88x78);
            }
        }

        // The follow label comes from the owner's isUserImFollowing; the pin's owner is read first
        // when a pin is set.
        if (button5ImageView != null) {
            UserInfo userInfo = null;
            if (pinInfoModel != null) {
                userInfo = pinInfoModel.getUserInfo();
            } else if (catchData != null) {
                userInfo = catchData.getUserInfo();
            }

            if (userInfo.isUserImFollowing()) {
                button5ImageView.setImageResource(R.drawable.unfollow_88x78);
                button5TextView.setText(getResources().getString(R.string.unfollow));
            } else {
                button5ImageView.setImageResource(R.drawable.follow_88x78);
                button5TextView.setText(getResources().getString(R.string.follow));
            }
        }

        if (numberOfCommentsLinearLayout != null) {
            int numberOfComments = 0;
            if (pinInfoModel != null) {
                numberOfComments = pinInfoModel.getNumberOfComments();
            }
            if (catchData != null) {
                numberOfComments = catchData.getNumberOfComments();
            }
            if (numberOfComments > 0) {
                numberOfCommentsLinearLayout.setVisibility(View.VISIBLE);
                numberOfCommentsTextView.setText(String.valueOf(numberOfComments));
            } else {
                numberOfCommentsLinearLayout.setVisibility(View.INVISIBLE);
            }
        }
        // The catch's count is read after the pin's, so when both objects are set the catch's
        // count wins; a count of 0 makes the bubble invisible while keeping its space.
        if (numberOfLikesLinearLayout != null) {
            int numberOfLikes = 0;
            if (pinInfoModel != null) {
                numberOfLikes = pinInfoModel.getNumberOfLikes();
            }
            if (catchData != null) {
                numberOfLikes = catchData.getNumberOfLikes();
            }
            if (numberOfLikes > 0) {
                numberOfLikesLinearLayout.setVisibility(View.VISIBLE);
                numberOfLikesTextView.setText(String.valueOf(numberOfLikes));
            } else {
                numberOfLikesLinearLayout.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Entry point used by onResume for the IS_FOR_COMMENT launch.
     */
    private void goToComment() {
        didPressAddCommentButton();
    }

    /**
     * Opens the full-size image screen. IMAGE_MODE is 2 for a pin and 1 for a catch, tested in
     * that order. A cached image opens at once; otherwise it opens with a network connection, and
     * without one the no-connection alert shows.
     */
    private void showPictureActivityForImageName(String imageName, String imageNotes, int userIDX, boolean isFromServer) {
        if (CommonFunctions.checkForNonEmptyAndNonNullString(imageName)) {
            Intent callingIntent = CommonFunctions.getIntentWithNoTransitionAnimation(this, PictureActivity.class);
            callingIntent.putExtra("IMAGE_NAME", imageName);
            callingIntent.putExtra("USER_IDX", String.valueOf(userIDX));
            if (pinInfoModel != null) {
                callingIntent.putExtra("IMAGE_MODE", 2);
            } else if (catchData != null) {
                callingIntent.putExtra("IMAGE_MODE", 1);
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(imageNotes)) {
                callingIntent.putExtra("IMAGE_NOTES", imageNotes);
            }
            if (CommonFunctions.checkForFileInCache(imageName, CommonFunctions.getCacheDir(getApplicationContext()))) {
                startActivity(callingIntent);
            } else if (checkForValidConnection(true)) {
                startActivity(callingIntent);
            }
        }
    }


    /**
     * Opens the share panel after a chain of checks, each showing a message and returning: object
     * deleted on the server, user signed out, or object not yet on the server (catch server id 0
     * or below, or an empty pin server id). It then closes other panels and dialogs and adds a
     * ShareFragment.
     */
    public void didPressShareButton() {
        if (isObjectdeleted) {
            if (catchData != null) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            }
            return;
        }
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.pinCatchMainRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function),
                    PinCatchDetailsActivity.this,
                    TAG);
            return;
        }
        if (hasCatchData) {
            if (catchData.getFkCatch() <= 0) {
                //Catch has not yet synced with server so there's no fkCatch available
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_hasnt_been_synced_with_the_server_yet),
                        PinCatchDetailsActivity.this,
                        TAG);
                return;
            }

        } else {
            if (!CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_hasnt_been_synced_with_the_server_yet),
                        PinCatchDetailsActivity.this,
                        TAG);
                return;
            }
        }
        dismissAllFragments();

        // One share panel is added at a time; the SHARE_FRAGMENT broadcast removes it and clears
        // this field through dismissShareFragment.
        if (shareFragment == null) {
            shareFragment = new ShareFragment();


            String imagenameString = null;
            int userIDX;
            if (hasCatchData) {
                userIDX = catchData.getUserInfo().getUseridx();
                // The image shared is the one at the gallery's current index, 0 to 3; for any
                // other index, or a null name in that slot, the image name passed is null.
                int galleryIndex = imageViewThumbGalleryLayout.getCurrentIndex();
                if (galleryIndex == 0) {
                    if (catchData.getFirstImageName() != null) {
                        imagenameString = catchData.getFirstImageName();
                    }
                } else if (galleryIndex == 1) {
                    if (catchData.getSecondImageName() != null) {
                        imagenameString = catchData.getSecondImageName();
                    }
                } else if (galleryIndex == 2) {
                    if (catchData.getThirdImageName() != null) {
                        imagenameString = catchData.getThirdImageName();
                    }
                } else if (galleryIndex == 3) {
                    if (catchData.getFourthImageName() != null) {
                        imagenameString = catchData.getFourthImageName();
                    }
                }
            } else {
                userIDX = pinInfoModel.getUserInfo().getUseridx();
                int galleryIndex = imageViewThumbGalleryLayout.getCurrentIndex();
                if (galleryIndex == 0) {
                    if (pinInfoModel.getPinImageName1() != null) {
                        imagenameString = pinInfoModel.getPinImageName1();
                    }
                } else if (galleryIndex == 1) {
                    if (pinInfoModel.getPinImageName2() != null) {
                        imagenameString = pinInfoModel.getPinImageName2();
                    }
                } else if (galleryIndex == 2) {
                    if (pinInfoModel.getPinImageName3() != null) {
                        imagenameString = pinInfoModel.getPinImageName3();
                    }
                } else if (galleryIndex == 3) {
                    if (pinInfoModel.getPinImageName4() != null) {
                        imagenameString = pinInfoModel.getPinImageName4();
                    }
                }
            }
            Bundle args = new Bundle();
            if (hasCatchData) {
                // SHARE_MODE is 1 for a catch and 2 for a pin; SHARE_IDX is the server id, the
                // pin's parsed from its text with Integer.parseInt, which throws on non-numeric
                // text.
                args.putInt("SHARE_MODE", 1);
                args.putInt("SHARE_IDX", catchData.getFkCatch());
            } else {
                args.putInt("SHARE_MODE", 2);
                args.putInt("SHARE_IDX", Integer.parseInt(pinInfoModel.getFkPin()));
            }
            args.putString("USER_IDX", String.valueOf(userIDX));
            args.putString("IMAGE_NAME", imagenameString);

            shareFragment.setArguments(args);

            // The panel is added on top of the main layout without a back-stack entry.
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.pinCatchMainRelativeLayout, shareFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Removes the fragment and clears the reference so the next press builds a new fragment.
     */
    private void dismissShareFragment() {
        if (shareFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(shareFragment).commit();
            shareFragment = null;
        }
    }

    /**
     * Clears the rate fragment field; no fragment transaction is made here.
     */
    private void dismissRateFragment() {
        if (rateFragment != null) {
            rateFragment = null;
        }
    }

    /**
     * Opens the rating panel after the same deleted, signed-in and synced checks as sharing.
     * Object type 10 stands for a catch and 20 for a pin, the same codes used by the like table
     * and the RATE_FRAGMENT handler.
     */
    public void didPressRateButton() {
        if (isObjectdeleted) {
            if (catchData != null) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            }
            return;
        }
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.pinCatchMainRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function),
                    PinCatchDetailsActivity.this,
                    TAG);
            return;
        }
        if (hasCatchData) {
            if (catchData.getFkCatch() <= 0) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_hasnt_been_synced_with_the_server_yet),
                        PinCatchDetailsActivity.this,
                        TAG);
                return;
            }

        } else {
            if (!CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_hasnt_been_synced_with_the_server_yet),
                        PinCatchDetailsActivity.this,
                        TAG);
                return;
            }
        }
        dismissAllFragments();

        if (rateFragment == null) {
            RateFragment newRateFragment = new RateFragment();
            Bundle args = new Bundle();
            int objectIDX;
            int objectType;
            if (hasCatchData) {
                objectIDX = catchData.getFkCatch();
                objectType = 10;
                args.putInt("RATE_OBJECT_TYPE", objectType);
                args.putInt("RATE_OBJECTIDX", catchData.getFkCatch());
            } else {
                objectIDX = Integer.parseInt(pinInfoModel.getFkPin());
                objectType = 20;
                args.putInt("RATE_OBJECT_TYPE", objectType);
                args.putInt("RATE_OBJECTIDX", Integer.parseInt(pinInfoModel.getFkPin()));
            }

            // Looks up an existing rating by this user in the local database; without one, or when
            // the stored record cannot be read, the panel starts at 1. A user who rated 4 before
            // gets DID_RATE_THIS_OBJECT true and RATE_VALUE 4.
            int rateValue = 1;
            boolean didRate = AppInstanceData.myFhDbHelper.checkIfRateExistsForUser(objectType, objectIDX, AppInstanceData.myUserInfo.getUseridx());
            if (didRate) {
                RateData rateData = AppInstanceData.myFhDbHelper.getRateForUserFromDatabase(objectType, objectIDX, AppInstanceData.myUserInfo.getUseridx());
                if (rateData != null) {
                    rateValue = rateData.rateValue;
                }
            }
            args.putBoolean("DID_RATE_THIS_OBJECT", didRate);
            args.putInt("RATE_VALUE", rateValue);

            newRateFragment.setArguments(args);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.pinCatchMainRelativeLayout, newRateFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Clears the four gallery views, starts loads for each non-empty image name from the image
     * server URL with the name appended, sets slot visibility and placeholders, then calls
     * updateScreen. Pins are checked before catches.
     */
    public void checkAndDownloadImages() {
        if (pinInfoModel != null) {
            pinCatchDetailsImageView1.setImageBitmap(null);
            pinCatchDetailsImageView2.setImageBitmap(null);
            pinCatchDetailsImageView3.setImageBitmap(null);
            pinCatchDetailsImageView4.setImageBitmap(null);

            String pinImageName1 = pinInfoModel.getPinImageName1();
            String pinImageName2 = pinInfoModel.getPinImageName2();
            String pinImageName3 = pinInfoModel.getPinImageName3();
            String pinImageName4 = pinInfoModel.getPinImageName4();

            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinImageName1)) {
                // loadImageToSave is given the bare name as well as the full URL; the image view
                // receives the bitmap when the load finishes.
                mBigImageFetcher.loadImageToSave(directoryUrl + pinImageName1, pinCatchDetailsImageView1, pinImageName1);
                imageViewThumbGalleryLayout.setCustomScrollBarVisibility(View.VISIBLE);
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(0, true);
            } else {
                // First slot empty: the custom scroll bar is hidden and the no-catch placeholder
                // shown when it is loaded.
                imageViewThumbGalleryLayout.setCustomScrollBarVisibility(View.INVISIBLE);
                if (AppInstanceData.noCatchImage != null) {
                    pinCatchDetailsImageView1.setImageBitmap(AppInstanceData.noCatchImage);
                }
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinImageName2)) {
                mBigImageFetcher.loadImageToSave(directoryUrl + pinImageName2, pinCatchDetailsImageView2, pinImageName2);
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(1, true);
            } else {
                // Slot 1 stays visible without an image, showing the placeholder, whereas empty
                // slots 2 and 3 are hidden. updateScreen then reapplies visibility from the image
                // count, so with a single image slot 1 ends up hidden again.
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(1, true);
                if (AppInstanceData.noCatchImage != null) {
                    pinCatchDetailsImageView2.setImageBitmap(AppInstanceData.noCatchImage);
                }
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinImageName3)) {
                mBigImageFetcher.loadImageToSave(directoryUrl + pinImageName3, pinCatchDetailsImageView3, pinImageName3);
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(2, true);
            } else {
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(2, false);
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinImageName4)) {
                mBigImageFetcher.loadImageToSave(directoryUrl + pinImageName4, pinCatchDetailsImageView4, pinImageName4);
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(3, true);
            } else {
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(3, false);
            }
        } else if (catchData != null) {
            pinCatchDetailsImageView1.setImageBitmap(null);
            pinCatchDetailsImageView2.setImageBitmap(null);
            pinCatchDetailsImageView3.setImageBitmap(null);
            pinCatchDetailsImageView4.setImageBitmap(null);

            String firstImageName = catchData.getFirstImageName();
            String secondImageName = catchData.getSecondImageName();
            String thirdImageName = catchData.getThirdImageName();
            String fourthImageName = catchData.getFourthImageName();

            if (CommonFunctions.checkForNonEmptyAndNonNullString(firstImageName)) {
                mBigImageFetcher.loadImageToSave(directoryUrl + firstImageName, pinCatchDetailsImageView1, firstImageName);
                imageViewThumbGalleryLayout.setCustomScrollBarVisibility(View.VISIBLE);
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(0, true);
            } else {
                imageViewThumbGalleryLayout.setCustomScrollBarVisibility(View.INVISIBLE);
                if (AppInstanceData.noCatchImage != null) {
                    pinCatchDetailsImageView1.setImageBitmap(AppInstanceData.noCatchImage);
                }
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(secondImageName)) {
                mBigImageFetcher.loadImageToSave(directoryUrl + secondImageName, pinCatchDetailsImageView2, secondImageName);
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(1, true);
            } else {
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(1, true);
                if (AppInstanceData.noCatchImage != null) {
                    pinCatchDetailsImageView2.setImageBitmap(AppInstanceData.noCatchImage);
                }
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(thirdImageName)) {
                mBigImageFetcher.loadImageToSave(directoryUrl + thirdImageName, pinCatchDetailsImageView3, thirdImageName);
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(2, true);
            } else {
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(2, false);
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(fourthImageName)) {
                mBigImageFetcher.loadImageToSave(directoryUrl + fourthImageName, pinCatchDetailsImageView4, fourthImageName);
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(3, true);
            } else {
                imageViewThumbGalleryLayout.setGalleryVisibilityAt(3, false);
            }
        }
        // The redraw runs right after the loads start, before they finish.
        updateScreen();
    }

    /**
     * Opens the catch or pin editor for the user's own item by its local key and location,
     * expecting a result; onActivityResult records delete, update or back-press results for the
     * next onResume.
     */
    public void didPressEditButton() {
        if (isObjectdeleted) {
            if (catchData != null) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            }
            return;
        }
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.pinCatchMainRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function),
                    PinCatchDetailsActivity.this,
                    TAG);
            return;
        }
        if (catchData != null) {
            Intent intent = new Intent(PinCatchDetailsActivity.this, EditCatchActivity.class);
            Log.d(TAG, "catchData.getPkMyCatches() " + catchData.getPkMyCatches());
            // The editor receives the local key under the same extra names decodeExtras reads,
            // PK_MY_CATCHES and PK_MY_PINS.
            intent.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());
            intent.putExtra("LAT_LNG_PARCELED", catchData.getCatchLocation());
            // The request codes tie the editor results to onActivityResult: EDIT_CATCH_REQUEST_CODE
            // for catches, EDIT_PIN_REQUEST_CODE for pins. The catch is checked first.
            startActivityForResult(intent, Constants.EDIT_CATCH_REQUEST_CODE);
        } else if (pinInfoModel != null) {
            Intent intent = new Intent(PinCatchDetailsActivity.this, EditPinActivity.class);
            intent.putExtra("PK_MY_PINS", pinInfoModel.getPkMyPins());
            intent.putExtra("LAT_LNG_PARCELED", pinInfoModel.getPinLocation());
            startActivityForResult(intent, Constants.EDIT_PIN_REQUEST_CODE);
        }
    }

    public void didPressPreviousImageButton() {

    }

    public void didPressNextImageButton() {

    }

    public void didPressFirstImageButton() {

    }

    public void didPressSecondImageButton() {

    }

    public void didPressThirdImageButton() {

    }

    public void didPressFourthImageButton() {

    }

    /**
     * After the deleted and signed-in checks, opens the keyboard when there are no comments yet,
     * or scrolls to the bottom of the page, where the comment list sits, when there are some.
     */
    public void didPressCommentButton() {
        if (isObjectdeleted) {
            if (catchData != null) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            }
            return;
        }
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.pinCatchMainRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function),
                    PinCatchDetailsActivity.this,
                    TAG);
            return;
        }
        ArrayList<CommentData> commentDataList = null;
        if (hasCatchData) {
            // Reads the comment list field directly; a null list is treated the same as an empty
            // one.
            commentDataList = catchData.commentDataList;
        } else {
            commentDataList = pinInfoModel.commentDataList;
        }
        if (commentDataList == null || commentDataList.isEmpty()) {
            didPressAddCommentButton();
        } else {
            pinCatchDetailsScrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    /**
     * True when the signed-in user's index equals the owner's index of the object shown.
     */
    public boolean checkIfMe() {
        int pinOrCatchUserIDX = 0;
        if (hasCatchData) {
            pinOrCatchUserIDX = catchData.getUserInfo().getUseridx();
        } else {
            pinOrCatchUserIDX = pinInfoModel.getUserInfo().getUseridx();
        }
        return (pinOrCatchUserIDX == AppInstanceData.myUserInfo.getUseridx());
    }

    /**
     * Asks whether to follow or unfollow the owner. While an app-wide follow request is in flight
     * it shows a busy toast instead. Otherwise it refuses for signed-out users, for the user's own
     * items and for owners blocking the user, then shows a yes/no dialog whose calling entity ends
     * in "_FOLLOW" or "_UNFOLLOW"; the answer arrives in performBroadcastAction, which starts the
     * request.
     */
    public void didPressFollowUnfollowButton() {
        if (isObjectdeleted) {
            if (catchData != null) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            }
            return;
        }
        // The busy flag lives in app-wide data, so a request started from another screen also
        // blocks this one.
        if (!AppInstanceData.isfollowUnfollowingUser) {
            if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.you_must_login_to_use_this_function),
                        PinCatchDetailsActivity.this,
                        TAG);
                return;
            }
            // The user cannot follow their own account, so an own item stops here.
            if (checkIfMe()) {
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.you_can_not_follow_yourself),
                        PinCatchDetailsActivity.this,
                        TAG);
                return;
            }
            // The pin's owner is read first; with neither object set nothing happens.
            UserInfo userInfo = null;
            if (pinInfoModel != null) {
                userInfo = pinInfoModel.getUserInfo();
            } else if (catchData != null) {
                userInfo = catchData.getUserInfo();
            }
            if (userInfo == null) {
                return;
            }
            // An owner who blocks the user cannot be followed or unfollowed from here.
            if (userInfo.isUserBlockingMe()) {
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.you_are_being_blocked_by_this_user),
                        PinCatchDetailsActivity.this,
                        TAG);
                return;
            }

            String action = null;
            String question = null;
            if (userInfo.isUserImFollowing()) {
                question = getString(R.string.would_you_like_to_unfollow_this_user);
                action = "UNFOLLOW";
            } else {
                question = getString(R.string.would_you_like_to_follow_this_user);
                action = "FOLLOW";
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(question)) {
                dismissAllFragments();
                // The dialog title is the action word plus the owner's screen name in upper case,
                // and the tag suffix is the same action word that performBroadcastAction matches.
                alertFloatingFragment = DialogUtils.yesNoFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        action + " " + userInfo.getUserScreenName().toUpperCase(Locale.getDefault()),
                        question,
                        PinCatchDetailsActivity.this,
                        TAG + "_" + action);
            }
        } else {
            NewCommonFunctions.cancelToastIfExists();
            // The toast names the request in flight from savedFollowTypeRequest.
            NewCommonFunctions.showCenterToast(this, "IS BUSY SENDING " + savedFollowTypeRequest + " REQUEST", Toast.LENGTH_LONG);
        }
    }

    /**
     * Likes the object locally first: after the deleted, signed-in and synced checks, it stores a
     * LikeData row with submission status 0, asks the uploader service to send pending likes,
     * marks the model liked, raises the like count by one and redraws. An object already liked
     * shows a message; there is no unlike path.
     */
    public void didPressLikeButton() {
        if (isObjectdeleted) {
            if (catchData != null) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            }
            return;
        }
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.pinCatchMainRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function),
                    PinCatchDetailsActivity.this,
                    TAG);
            return;
        }
        if (hasCatchData) {
            if (catchData.getFkCatch() <= 0) {
                //Catch has not yet synced with server so there's no fkCatch available
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_hasnt_been_synced_with_the_server_yet),
                        PinCatchDetailsActivity.this,
                        TAG);
                return;
            }

        } else {
            if (!CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_hasnt_been_synced_with_the_server_yet),
                        PinCatchDetailsActivity.this,
                        TAG);
                return;
            }
        }
        if (pinInfoModel != null) {
            if (!pinInfoModel.getDidLike()) {
                //It's not liked so add to like table and then send to upload queue
                LikeData likeData = new LikeData();
                // likedObjectType 20 marks a pin and 10 a catch; likeIDX is the server id and
                // likeDate the current Unix timestamp.
                likeData.userIDX = AppInstanceData.myUserInfo.getUseridx();
                likeData.likeIDX = Integer.parseInt(pinInfoModel.getFkPin());
                likeData.likeDate = CommonFunctions.getUnixTimestamp();
                likeData.likedObjectType = 20;
                likeData.submissionStatus = 0;

                // The model changes after the database insert succeeds; a failed insert is logged
                // and the screen stays as it was.
                boolean likeSuccess = AppInstanceData.myFhDbHelper.addToLikeTableForUser(likeData);
                if (likeSuccess) {
                    pinInfoModel.setDidLike(true);
                    MasterUploaderServices.requestLikeUpload(getApplicationContext());
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(
                            R.id.pinCatchMainRelativeLayout,
                            50,
                            getResources().getString(R.string.congratulation),
                            getResources().getString(R.string.you_have_successfully_liked_this_pin),
                            PinCatchDetailsActivity.this,
                            TAG);
                    // The count is raised locally so the bubble changes at once; a count of 4
                    // shows 5 until a server refresh replaces it.
                    pinInfoModel.setNumberOfLikes(pinInfoModel.getNumberOfLikes() + 1);
                    updateScreen();
                } else {
                    Log.e(TAG, "ErrorDialog while liking pin");
                }
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.you_already_liked_this_pin),
                        PinCatchDetailsActivity.this,
                        TAG);
            }
        } else if (catchData != null) {
            if (!catchData.isDidLike()) {
                //It's not liked so add to like table and then send to upload queue
                LikeData likeData = new LikeData();
                likeData.userIDX = AppInstanceData.myUserInfo.getUseridx();
                likeData.likeIDX = catchData.getFkCatch();
                likeData.likeDate = CommonFunctions.getUnixTimestamp();
                likeData.likedObjectType = 10;
                likeData.submissionStatus = 0;

                boolean likeSuccess = AppInstanceData.myFhDbHelper.addToLikeTableForUser(likeData);
                if (likeSuccess) {
                    catchData.setDidLike(true);
                    MasterUploaderServices.requestLikeUpload(getApplicationContext());
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(
                            R.id.pinCatchMainRelativeLayout,
                            50,
                            getResources().getString(R.string.congratulation),
                            getResources().getString(R.string.you_have_successfully_liked_this_catch),
                            PinCatchDetailsActivity.this,
                            TAG);
                    catchData.setNumberOfLikes(catchData.getNumberOfLikes() + 1);
                    updateScreen();
                } else {
                    Log.e(TAG, "ErrorDialog while liking catch");
                }
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.you_already_liked_this_catch),
                        PinCatchDetailsActivity.this,
                        TAG);
            }
        }
    }

    /**
     * Offers to copy the object into a new pin of the user's own. Checks run in this order:
     * deleted, not yet on the server, the user's own item, a catch without location or with a
     * private location, signed out. A yes answer to the dialog tagged "_PIN_IT" reaches copyToPin
     * through performBroadcastAction.
     */
    public void didPressPinItButton() {
        if (isObjectdeleted) {
            if (catchData != null) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            }
            return;
        }
        if (hasCatchData) {
            if (catchData.getFkCatch() <= 0) {
                //Catch has not yet synced with server so there's no fkCatch available
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_hasnt_been_synced_with_the_server_yet),
                        PinCatchDetailsActivity.this, TAG);
                return;
            }

        } else {
            if (!CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_hasnt_been_synced_with_the_server_yet),
                        PinCatchDetailsActivity.this, TAG);
                return;
            }
        }
        // Copying the user's own catch or pin is refused with a message naming which of the two it
        // is.
        if (checkIfMe()) {
            if (hasCatchData) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_is_your_catch_can_not_create_pin),
                        PinCatchDetailsActivity.this, TAG);
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_is_your_pin_can_not_create_pin),
                        PinCatchDetailsActivity.this, TAG);
            }

            return;
        }
        if (hasCatchData) {
            // A catch without a location cannot become a pin, and a catch whose location is
            // private is refused as well.
            if (catchData.getCatchLocation() == null) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_is_from_an_unknown_location_can_not_create_pin),
                        PinCatchDetailsActivity.this, TAG);
                return;
            } else if (catchData.getIsPrivateLocation()) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_has_a_private_location_can_not_create_pin),
                        PinCatchDetailsActivity.this, TAG);
                return;
            }
        }
        // The sign-in check comes after the ownership and location checks in this method.
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.pinCatchMainRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function),
                    PinCatchDetailsActivity.this,
                    TAG);
            return;
        }
        dismissAlertFloatingFragment();
        // The question text differs for catches and pins; the dialog title is the same for both.
        String question = getResources().getString(R.string.make_a_copy_of_this_pin);
        if (hasCatchData) {
            question = getResources().getString(R.string.create_a_pin_from_this_catch);
        }
        alertFloatingFragment = DialogUtils.yesNoFloatingFragment(
                R.id.pinCatchMainRelativeLayout,
                50,
                getResources().getString(R.string.copy_question_mark),
                question,
                PinCatchDetailsActivity.this,
                TAG + "_PIN_IT");
    }

    /**
     * Reports the object by email after the deleted, signed-in and synced checks. It builds an
     * ACTION_SEND intent naming the object kind, its server id and the reporter's screen name and
     * index, and opens a chooser; if launching fails a toast explains it.
     */
    public void didPressFlagButton() {
        if (isObjectdeleted) {
            if (catchData != null) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            }
            return;
        }
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.pinCatchMainRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function),
                    PinCatchDetailsActivity.this,
                    TAG);
            return;
        }
        if (hasCatchData) {
            if (catchData.getFkCatch() <= 0) {
                //Catch has not yet synced with server so there's no fkCatch available
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_hasnt_been_synced_with_the_server_yet),
                        PinCatchDetailsActivity.this, TAG);
                return;
            }

        } else {
            if (!CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_hasnt_been_synced_with_the_server_yet),
                        PinCatchDetailsActivity.this, TAG);
                return;
            }
        }

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type makes the chooser offer apps that handle email messages.
        emailIntent.setType("message/rfc822");
        // The reporter is the signed-in user, not the owner of the object.
        String useridx = String.valueOf(AppInstanceData.myUserInfo.getUseridx());
        String userScreenName = AppInstanceData.myUserInfo.getUserScreenName();
        String objectIDX = null;
        String objectTypeString = null;
        if (hasCatchData) {
            objectIDX = String.valueOf(catchData.getFkCatch());
            objectTypeString = "catch";
        } else {
            objectIDX = pinInfoModel.getFkPin();
            objectTypeString = "pin";
        }
        String body = "I'm informing you that this " + objectTypeString + " " + objectIDX + " has inappropriate material" +
                " and should be removed from the FishHunter app.\n\n" +
                "Respectfully, \n\n" + userScreenName + " " + useridx;
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"flag@anglerapp.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Flag this " + objectTypeString + " " + objectIDX);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        // An exception from starting the chooser is caught and shown as a toast instead of
        // crashing the screen.
        try {
            //start email intent
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
        } catch (Exception e) {
            e.printStackTrace();
            NewCommonFunctions.showCenterToast(getApplicationContext(),
                    getResources().getString(R.string.an_error_occurred_while_trying_to_launch_your_email_client),
                    Toast.LENGTH_SHORT);
        }

    }

    /**
     * When hasRequestedCatchDataOnBackPress is set, the current catch and its location go back to
     * the caller with RESULT_OK, the flag is cleared and the activity finishes; the normal back
     * handling runs afterwards in either case.
     */
    @Override
    public void onBackPressed() {
        if (hasRequestedCatchDataOnBackPress) {
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
            returnIntent.putExtra("NEW_CATCH_DATA", catchData);
            returnIntent.putExtra("LAT_LNG_PARCELED", catchData.getCatchLocation());
            hasRequestedCatchDataOnBackPress = false;
            finish();
        }
        super.onBackPressed();
    }

    /**
     * Switches to the map view. Catches are refused when they are another user's private catch,
     * have a private location, or have no location. Pins are not checked here; onResume hides the
     * header map button for them when needed.
     */
    public void didPressMapButton() {
        if (hasCatchData) {
            if ((!NewCommonFunctions.checkIfMyCatch(catchData) &&
                    catchData.getIsPrivateCatch())
                    || catchData.getIsPrivateLocation()) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_does_has_a_private_location),
                        PinCatchDetailsActivity.this, TAG);
                return;
            } else if (catchData.getCatchLocation() == null) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_does_not_have_a_valid_location),
                        PinCatchDetailsActivity.this, TAG);
                return;
            }
        }
        // The map layout is shown over an invisible scroll view and the header button text changes
        // to the details label.
        isMapOnScreen = true;
        pinCatchDetailMapLayout.setVisibility(View.VISIBLE);
        pinCatchDetailsScrollView.setVisibility(View.INVISIBLE);
        headerMapTextView.setText(R.string.details);
    }


    /**
     * Returns from the map to the details and restores the map label on the header button.
     */
    public void didPressDetailsButton() {
        isMapOnScreen = false;
        headerMapTextView.setText(R.string.map);
        pinCatchDetailMapLayout.setVisibility(View.INVISIBLE);
        pinCatchDetailsScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the keyboard screen for a new comment after the deleted, signed-in and synced checks.
     * The result comes back to onActivityResult under REQUEST_CODE_KEYBOARD.
     */
    public void didPressAddCommentButton() {
        if (isObjectdeleted) {
            if (catchData != null) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_has_been_deleted_from_server),
                        PinCatchDetailsActivity.this, TAG);
            }
            return;
        }
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.pinCatchMainRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function),
                    PinCatchDetailsActivity.this,
                    TAG);
            return;
        }
        if (hasCatchData) {
            if (catchData.getFkCatch() <= 0) {
                //Catch has not yet synced with server so there's no fkCatch available
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_hasnt_been_synced_with_the_server_yet),
                        PinCatchDetailsActivity.this, TAG);
                return;
            }

        } else {
            if (!CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_pin_hasnt_been_synced_with_the_server_yet),
                        PinCatchDetailsActivity.this, TAG);
                return;
            }
        }
        Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(this, KeyboardActivity.class);
        // A saved draft is passed into the keyboard when it is not blank after trimming, and
        // cleared here so it is handed over once.
        if (savedUnfinishedComment != null && !savedUnfinishedComment.trim().isEmpty()) {
            intent.putExtra("SAVED_UNFINISHED_NOTE", savedUnfinishedComment);
            savedUnfinishedComment = null;
        }
        startActivityForResult(intent, REQUEST_CODE_KEYBOARD);
    }

    /**
     * Creates a new pin for the signed-in user from the shown catch or pin. The copy takes the
     * notes, location name, location and image names and a new creation timestamp; a catch becomes
     * type 6, a pin keeps its type. The pin is stored locally with key -1, its images are queued
     * in the temporary pin images table, and the uploader is asked to send it.
     */
    private void copyToPin() {
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.pinCatchMainRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function),
                    PinCatchDetailsActivity.this,
                    TAG);
            return;
        }
        PinInfoModel newPinModel = new PinInfoModel();
        boolean validLocation = true;
        ArrayList<String> imageNames = new ArrayList<String>();

        // Determine if photo, notes, and location exist
        if (hasCatchData) {
            // A catch without location shows a message and sets validLocation false, which skips
            // the database insert below. Pins are copied without this check.
            if (catchData.getCatchLocation() == null) {
                validLocation = false;
                dismissAlertFloatingFragment();
                DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.this_catch_doesnt_have_a_valid_location_a_new_pin_was_not_created),
                        PinCatchDetailsActivity.this, TAG);
            } else {
                // The new pin belongs to the signed-in user, not to the owner of the object it was
                // copied from.
                newPinModel.setUserInfo(AppInstanceData.myUserInfo);
                newPinModel.setPinNotes(catchData.getCatchNotes());
                newPinModel.setPinLocationName(catchData.getCatchLocationName());
                newPinModel.setPinLocation(catchData.getCatchLocation());
                newPinModel.setCreationTimestamp(NewCommonFunctions.getUnixTimestampAsString());

                // Null names are skipped here, while the display code also skips empty names.
                if (catchData.getFirstImageName() != null) {
                    imageNames.add(catchData.getFirstImageName());
                }
                if (catchData.getSecondImageName() != null) {
                    imageNames.add(catchData.getSecondImageName());
                }
                if (catchData.getThirdImageName() != null) {
                    imageNames.add(catchData.getThirdImageName());
                }
                if (catchData.getFourthImageName() != null) {
                    imageNames.add(catchData.getFourthImageName());
                }
                // The key is -1 before the insert; after a successful insert the key is checked to
                // be above 0, so the database helper is expected to store the new key on the
                // model.
                newPinModel.setPkMyPins(-1);
                newPinModel.setPinType(6);
            }
        } else {
            // A pin was sent into this function
            newPinModel.setUserInfo(AppInstanceData.myUserInfo);
            newPinModel.setPinNotes(pinInfoModel.getPinNotes());
            newPinModel.setPinLocationName(pinInfoModel.getPinLocationName());
            newPinModel.setPinLocation(pinInfoModel.getPinLocation());
            newPinModel.setCreationTimestamp(NewCommonFunctions.getUnixTimestampAsString());

            if (pinInfoModel.getPinImageName1() != null) {
                imageNames.add(pinInfoModel.getPinImageName1());
            }
            if (pinInfoModel.getPinImageName2() != null) {
                imageNames.add(pinInfoModel.getPinImageName2());
            }
            if (pinInfoModel.getPinImageName3() != null) {
                imageNames.add(pinInfoModel.getPinImageName3());
            }
            if (pinInfoModel.getPinImageName4() != null) {
                imageNames.add(pinInfoModel.getPinImageName4());
            }
            newPinModel.setPkMyPins(-1);
            newPinModel.setPinType(pinInfoModel.getPinType());
        }

        // Images are queued under the new key once the pin row exists, then the uploader is asked
        // to send the pin and a success toast is shown.
        if (validLocation && AppInstanceData.myFhDbHelper.addOrUpdatePin(newPinModel, 0, false, false)) {
            if (newPinModel.getPkMyPins() > 0) {
                if (imageNames.size() > 0) { //Add photos
                    for (int j = 0; j < imageNames.size(); j++) { //Cycle through selected images
                        // Add single image to TempPinImages table
                        AppInstanceData.myFhDbHelper.addSingleImageToTempPinImagesByPkMyPins(imageNames.get(j), String.valueOf(newPinModel.getPkMyPins()));
                    }
                }
                MasterUploaderServices.requestPinUpload(getApplicationContext());
                NewCommonFunctions.showCenterToast(getApplicationContext(),
                        getResources().getString(R.string.your_new_pin_was_successfully_created),
                        Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * List adapter for comments with a view holder. A row shows the author in upper case, the text
     * in upper case, how long ago it was posted, and the author's picture on the right for the
     * user's own comments or on the left for others.
     */
    private class CommentAdapter extends ArrayAdapter<CommentData> {
        private Context mContext;
        private List<CommentData> commentDataList;
        private int textViewResourceId;

        public CommentAdapter(Context context, int textViewResourceId,
                              List<CommentData> commentDataList) {
            super(context, textViewResourceId, commentDataList);
            this.textViewResourceId = textViewResourceId;
            this.commentDataList = commentDataList;
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentHolder holder = null;
            // A new row is inflated once, gets two code-created image views in its edge containers
            // and a touch listener, and stores its holder as the tag; recycled rows take the
            // holder back from the tag.
            if (convertView == null) {
                LayoutInflater layoutInflater = ((Activity) getContext())
                        .getLayoutInflater();
                convertView = layoutInflater.inflate(textViewResourceId, parent,
                        false);
                holder = new CommentHolder();
                holder.userScreeNameTextView = (TextView) convertView
                        .findViewById(R.id.userScreeNameTextView);
                holder.commentTextView = (TextView) convertView
                        .findViewById(R.id.commentTextView);
                holder.leftEdgeImageViewLinearLayout = (LinearLayout) convertView
                        .findViewById(R.id.leftEdgeImageViewLinearLayout);
                holder.leftEdgeImageView = new SonarRecyclingImageView(mContext);
                holder.leftEdgeImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.leftEdgeImageView.setLayoutParams(mImageViewLayoutParams);
                holder.leftEdgeImageViewLinearLayout.addView(holder.leftEdgeImageView);

                holder.rightEdgeImageViewLinearLayout = (LinearLayout) convertView
                        .findViewById(R.id.rightEdgeImageViewLinearLayout);
                holder.rightEdgeImageView = new SonarRecyclingImageView(mContext);
                holder.rightEdgeImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.rightEdgeImageView.setLayoutParams(mImageViewLayoutParams);
                holder.rightEdgeImageViewLinearLayout.addView(holder.rightEdgeImageView);

                holder.commentedTimeTextView = (TextView) convertView
                        .findViewById(R.id.commentedTimeTextView);

                // Row touches ask the outer scroll view not to intercept, so a gesture that starts
                // on a row stays with the comment list.
                convertView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                // Disallow the touch request for parent scroll on touch of child view
                                pinCatchDetailsScrollView.requestDisallowInterceptTouchEvent(true);
                                break;
                            case MotionEvent.ACTION_UP:
                                pinCatchDetailsScrollView.requestDisallowInterceptTouchEvent(true);
                                break;
                        }

                        // Handle ScrollView touch events.
                        v.onTouchEvent(event);
                        return true;
                    }
                });
                convertView.setTag(holder);

            } else {
                holder = (CommentHolder) convertView.getTag();
            }
            // The comment comes from the same list the adapter was built with.
            final CommentData commentData = commentDataList.get(position);
            if (commentData != null) {
                // Name and text are set when non-empty; an empty value leaves whatever text a
                // recycled row already had.
                String screenNameString = commentData.userInfo.getUserScreenName();
                if (CommonFunctions.checkForNonEmptyAndNonNullString(screenNameString)) {
                    holder.userScreeNameTextView.setText(screenNameString.toUpperCase(Locale.getDefault()));
                }
                String commentString = commentData.commentString;
                if (CommonFunctions.checkForNonEmptyAndNonNullString(commentString)) {
                    holder.commentTextView.setText(commentString.toUpperCase(Locale.getDefault()));
                }

                // Age in seconds is the current time in seconds minus the comment date in
                // milliseconds divided by 1000. 90 seconds gives 90/60 = 1.5, rounded to 2
                // minutes; 13200 seconds gives 3.67, rounded to 4 hours; 129600 seconds gives 1.5
                // days, rounded to 2 days.
                double timeAgoInSeconds = NewCommonFunctions.getUnixTimestampInSeconds() - commentData.commentDate.getTime() / 1000.0;
                // Visibility and colour are reset first because a recycled row may carry the
                // hidden, red state from an earlier comment.
                holder.commentedTimeTextView.setVisibility(View.VISIBLE); //It was previously set Invisible
                holder.commentedTimeTextView.setTextColor(getResources().getColor(R.color.white));
                String timeAgoString = "";
                // Zero or negative age, such as a date ahead of the device clock, hides the label;
                // the text is set to the empty string so no stale text remains.
                if (timeAgoInSeconds <= 0) {
                    holder.commentedTimeTextView.setTextColor(getResources().getColor(R.color.red));
                    holder.commentedTimeTextView.setVisibility(View.INVISIBLE);
                } else {
                    if (timeAgoInSeconds < 60) {
                        timeAgoString = Math.round(timeAgoInSeconds) + " " + getString(R.string.sec_ago);
                    } else if (timeAgoInSeconds < 60 * 60) {
                        timeAgoString = Math.round((timeAgoInSeconds) / 60) + " " + getString(R.string.min_ago);
                    } else if (timeAgoInSeconds < 60 * 60 * 24) {
                        timeAgoString = Math.round((timeAgoInSeconds / 60) / 60) + " " + getString(R.string.hrs_ago);
                    } else {
                        timeAgoString = Math.round(((timeAgoInSeconds / 60) / 60) / 24) + " " + getString(R.string.days_ago);
                    }
                }
                holder.commentedTimeTextView.setText(timeAgoString);
                String userProfileImageString = commentData.userInfo.getUserProfileImage();

                boolean isFromUser = false;
                if (commentData.userInfo.getUseridx() == AppInstanceData.myUserInfo.getUseridx()) {
                    isFromUser = true;
                }

                // The profile picture goes to the right edge for the user's own comments and the
                // left edge for others; the other edge view is hidden.
                ImageView profileImageView = null;
                if (isFromUser) {
                    holder.leftEdgeImageView.setVisibility(View.GONE);
                    holder.rightEdgeImageView.setVisibility(View.VISIBLE);
                    profileImageView = holder.rightEdgeImageView;
                } else {
                    holder.leftEdgeImageView.setVisibility(View.VISIBLE);
                    holder.rightEdgeImageView.setVisibility(View.GONE);
                    profileImageView = holder.leftEdgeImageView;

                }
                // The thumbnail name is derived from the profile image name and loaded with the
                // small fetcher; without a profile image the anonymous bitmap is shown when it is
                // loaded.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(userProfileImageString)) {
                    String thumbforProfileImageString = CommonFunctions.getThumbImageName(userProfileImageString);
                    mImageFetcher.loadImage(directoryUrl + thumbforProfileImageString, profileImageView);
                } else {
                    if (AppInstanceData.anonymousFishhunterImage != null) {
                        profileImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                    }
                }

                // Tapping the picture opens the full profile image when there is one; otherwise
                // the listener is cleared, since a recycled row could still hold a listener for an
                // earlier comment.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(userProfileImageString)) {
                    profileImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                        @Override
                        public boolean onSuccessfulClick() {
                            launchPictureActivityForUserProfileImage(commentData);
                            return false;
                        }
                    });
                } else {
                    profileImageView.setOnTouchListener(null);
                }

                // Tapping the name opens that author's profile when there is a connection.
                holder.userScreeNameTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchUserProfileScreen(commentData);
                    }
                });

                // Rows without a profile image set the edge views and the anonymous bitmap once
                // more.
                if (!CommonFunctions.checkForNonEmptyAndNonNullString(userProfileImageString)) {
                    if (isFromUser) {
                        holder.leftEdgeImageView.setVisibility(View.GONE);
                        holder.rightEdgeImageView.setVisibility(View.VISIBLE);
                        holder.rightEdgeImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                    } else {
                        holder.rightEdgeImageView.setVisibility(View.GONE);
                        holder.leftEdgeImageView.setVisibility(View.VISIBLE);
                        holder.leftEdgeImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                    }
                }
            } else {
                // A null entry is logged and the row is returned with whatever a recycled view
                // still shows.
                Log.e(TAG, "commentData should not be null");
            }

            return convertView;
        }
    }

    /**
     * Row views found once per inflated row and reused through the row's tag.
     */
    private class CommentHolder {
        TextView userScreeNameTextView;
        TextView commentTextView;
        LinearLayout leftEdgeImageViewLinearLayout;
        ImageView leftEdgeImageView;
        LinearLayout rightEdgeImageViewLinearLayout;
        ImageView rightEdgeImageView;
        TextView commentedTimeTextView;
    }

    /**
     * Starts the comment upload service with the server id, the object type "10" for a catch or
     * "20" for a pin, and commentString. Completion comes back as DID_FINISH_UPLOADING_COMMENT and
     * failure as ERROR_NO_STRING for UploadCommentIntentService.
     */
    public void uploadComment() {
        String fkString;
        String objectType;
        if (hasCatchData) {
            fkString = String.valueOf(catchData.getFkCatch());
            objectType = "10";
        } else {
            fkString = String.valueOf(pinInfoModel.getFkPin());
            objectType = "20";
        }

        // Start intent to upload comment
        Intent uploadCommentIntentService = new Intent(PinCatchDetailsActivity.this, GetDataFromServerServices.UploadCommentIntentService.class);
        uploadCommentIntentService.putExtra("ObjectIDX", fkString);
        uploadCommentIntentService.putExtra("ObjectType", objectType);
        uploadCommentIntentService.putExtra("Comment", commentString);

        startService(uploadCommentIntentService);
    }

    /**
     * Saves the shared app data, marks the app as in the background and unregisters the receiver,
     * so broadcasts sent while paused are not seen by this screen.
     */
    @Override
    public void onPause() {
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;
        super.onPause();
        unregisterReceiver();

        // Both fetchers are unpaused and told to end their tasks early, then flush their caches.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        mBigImageFetcher.setPauseWork(false);
        mBigImageFetcher.setExitTasksEarly(true);
        mBigImageFetcher.flushCache();
    }


    /**
     * Closes both image caches when the screen is destroyed; onPause has already flushed them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
        mBigImageFetcher.closeCache();
    }

    /**
     * Reports the screen view to analytics under a fixed screen name.
     */
    @Override
    public void onStart() {
        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Catch Pin Details Screen");
    }


    /**
     * Resumes in a fixed order: restore shared app data, load placeholder bitmaps, let the
     * fetchers work, register the receiver, reload key-based items from the database, act on
     * pending editor results, then load images, redraw, set up the map, refresh from the server,
     * and honour the comment and map launch flags.
     */
    @Override
    protected void onResume() {
        // Shared app data is checked and restored before the code below reads it.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        // Placeholder bitmaps are loaded before updateScreen and the gallery code use them.
        NewCommonFunctions.loadAnonymousFishhunterImage(PinCatchDetailsActivity.this);
        NewCommonFunctions.loadNoCatchImage(PinCatchDetailsActivity.this);
        // The fetchers were told to exit early in onPause and are allowed to work again here.
        mImageFetcher.setExitTasksEarly(false);
        mBigImageFetcher.setExitTasksEarly(false);
        super.onResume();
        registerReceiver();
        // Key-based items are reloaded on each resume, so changes saved by the editor appear when
        // the user returns.
        if (isMyPinCatch) {
            if (hasCatchData) {
                loadCatchFromPk(pkMyCatchesPin);

            } else {
                loadPinFromPk(pkMyCatchesPin);
            }
        }
        // Pending editor results are handled in the order catch deleted, pin deleted, catch
        // updated, pin updated; each sets the result and finishes, and the return skips the rest
        // of the resume work.
        if (mustDeleteThisCatch) {
            mustDeleteThisCatch = false;
            deleteThisCatch();
            return;
        }
        if (mustDeleteThisPin) {
            mustDeleteThisPin = false;
            deleteThisPin();
            return;
        }
        if (catchWasUpdated) {
            catchWasUpdated = false;
            updatedThisCatch();
            return;
        }
        if (pinWasUpdated) {
            pinWasUpdated = false;
            updatedThisPin();
            return;
        }
        // Starts the image loads, which also redraws the screen.
        checkAndDownloadImages();

        LatLng resultLatLng = null;
        boolean shouldHideMap = false;
        if (hasCatchData) {
            if (catchData.getCatchLocation() != null) {
                resultLatLng = catchData.getCatchLocation();
            }
            // The header map button is hidden when there is no location, or for another user's
            // private catch, a catch with a private location, or another user's private pin. An
            // own private catch with a location and no private-location flag keeps it.
            if ((!NewCommonFunctions.checkIfMyCatch(catchData) && catchData.getIsPrivateCatch())
                    || catchData.getIsPrivateLocation()) {
                shouldHideMap = true;
            }
        } else {
            if (pinInfoModel.getPinLocation() != null) {
                resultLatLng = pinInfoModel.getPinLocation();
            }
            if (NewCommonFunctions.checkIfMyPin(pinInfoModel)) {
                shouldHideMap = false;
            } else {
                if (pinInfoModel.getIsPrivate()) {
                    shouldHideMap = true;
                }
            }
        }
        if (resultLatLng == null || shouldHideMap) {
            headerMapRelativeLayout.setVisibility(View.INVISIBLE);
        }

        // The map is set up even when the header button is hidden.
        setUpMap();

        // No server refresh while a comment upload is pending; the upload's completion broadcast
        // supplies the updated object.
        if (!isBusyGettingDataFromCommentUpload) {
            checkAndGetNewDataFromServer();
        }
        // The comment launch flag is cleared so the keyboard opens on the first resume and not
        // again.
        if (isForComment) {
            isForComment = false;
            goToComment();
        }
        // isForMap is not cleared, so the map view is shown again on later resumes.
        if (isForMap) {
            didPressMapButton();
        }
    }

    /**
     * Closes open dialogs, then, for a signed-in user with a connection, starts the service that
     * fetches the catch or pin by server id. Local-only objects, with a catch id of 0 or less or
     * an empty pin id, are not fetched. Results return as DID_FINISH_GETTING_CATCH_BY_IDX or
     * DID_FINISH_GETTING_PIN_BY_IDX.
     */
    private void checkAndGetNewDataFromServer() {
        dismissAllFragments();
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            return;
        }
        // Without a connection the no-connection alert is shown and nothing is fetched.
        if (checkForValidConnection(true)) {
            if (AppInstanceData.myAppData.getIsUserLoggedIn()) {
                if (hasCatchData) {
                    // The catch is fetched by its server id, sent as text under CatchIDX.
                    if (catchData != null && catchData.getFkCatch() > 0) {
                        Intent getCatchDataForFKCatchService = new Intent(PinCatchDetailsActivity.this,
                                GetDataFromServerServices.GetCatchDataForFkIntentService.class);
                        getCatchDataForFKCatchService.putExtra("CatchIDX",
                                String.valueOf(catchData.getFkCatch()));
                        startService(getCatchDataForFKCatchService);
                    }
                } else {
                    if (pinInfoModel != null && CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {
                        Intent getPinDataService = new Intent(PinCatchDetailsActivity.this,
                                GetDataFromServerServices.GetPinInfoModelForFkIntentService.class);
                        getPinDataService.putExtra("PinIDX", pinInfoModel.getFkPin());
                        startService(getPinDataService);
                    }
                }
            }
        }
    }

    /**
     * Reuses the launching intent as the result, adding DELETE_PIN and the pin's local key, so the
     * caller receives its original extras as well; the caller performs the deletion.
     */
    private void deleteThisPin() {
        Intent returnIntent = getIntent();
        returnIntent.putExtra("DELETE_PIN", "TRUE");
        returnIntent.putExtra("PK_MY_PINS", pinInfoModel.getPkMyPins());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Catch counterpart of deleteThisPin, adding DELETE_CATCH and the local catch key.
     */
    private void deleteThisCatch() {
        Intent returnIntent = getIntent();
        returnIntent.putExtra("DELETE_CATCH", "TRUE");
        returnIntent.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Returns UPDATED_CATCH with the local key on the launching intent so the caller can reload
     * the catch.
     */
    private void updatedThisCatch() {
        Intent returnIntent = getIntent();
        returnIntent.putExtra("UPDATED_CATCH", "TRUE");
        returnIntent.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Returns UPDATED_PIN with the local key on the launching intent so the caller can reload the
     * pin.
     */
    private void updatedThisPin() {
        Intent returnIntent = getIntent();
        returnIntent.putExtra("UPDATED_PIN", "TRUE");
        returnIntent.putExtra("PK_MY_PINS", pinInfoModel.getPkMyPins());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }


    /**
     * Editor results set flags that the next onResume acts on, since onResume follows this call;
     * the keyboard result starts the comment upload from here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        // EDIT_PIN_REQUEST_CODE is the request code used for editing a pin and
        // EDIT_CATCH_REQUEST_CODE for editing a catch. They must match the values in
        // didPressEditButton.
        if (requestCode == Constants.EDIT_PIN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK from the editor is expected to carry extras; the checks read them
                // without a null test.
                if (data.getExtras().containsKey("DELETE_PIN")) {
                    mustDeleteThisPin = true;
                } else if (data.getExtras().containsKey("UPDATED_PIN")) {
                    pinWasUpdated = true;
                } else if (data.getExtras().containsKey("BACK_PRESSED")) {
                    // BACK_PRESSED reloads the pin by key when none is loaded yet.
                    if (data.getExtras().containsKey("PK_MY_PINS")) {
                        if (pinInfoModel == null) {
                            loadPinFromPk(data.getExtras().getInt("PK_MY_PINS", 0));
                        }
                    }
                }
            }
        } else if (requestCode == Constants.EDIT_CATCH_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getExtras().containsKey("DELETE_CATCH")) {// Deleted Catch
                    // The catch flags are set when the result also carries the local key.
                    if (data.getExtras().containsKey("PK_MY_CATCHES")) {
                        mustDeleteThisCatch = true;
                    }
                } else if (data.getExtras().containsKey("UPDATED_CATCH")) {//Updated Catch
                    if (data.getExtras().containsKey("PK_MY_CATCHES")) {
                        catchWasUpdated = true;
                    }
                } else if (data.getExtras().containsKey("BACK_PRESSED")) {
                    if (data.getExtras().containsKey("PK_MY_CATCHES")) {
                        if (catchData == null) {
                            loadCatchFromPk(data.getExtras().getInt("PK_MY_CATCHES", 0));
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_KEYBOARD) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned text is trimmed; non-empty text marks an upload as busy, shows the
                // spinner and starts uploadComment, and empty text shows a toast. The saved draft
                // is cleared either way.
                if (data.hasExtra("KEYBOARD_RESULT")) { // Came back from keyboard
                    commentString = data.getStringExtra("KEYBOARD_RESULT");
                    commentString = commentString.trim();
                    if (commentString != null && !commentString.isEmpty()) {
                        isBusyGettingDataFromCommentUpload = true;
                        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                        uploadComment();
                    } else {
                        NewCommonFunctions.showCenterToast(getApplicationContext(),
                                getResources().getString(R.string.empty_comment_nothing_to_send),
                                Toast.LENGTH_SHORT);
                    }
                    savedUnfinishedComment = null;
                } else if (data.hasExtra("SAVED_UNFINISHED_NOTE")) {
                    // The keyboard closed with an unfinished draft, which is kept for the next
                    // add-comment press.
                    savedUnfinishedComment = data.getExtras().getString("SAVED_UNFINISHED_NOTE");
                }
            }
        }
    }

    //-----------------------Broadcast Receiver Start---------------------------

    private void registerReceiver() {
        // Listens for the app's own broadcast action. RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering to this receiver. A new receiver object is made on each call, and
        // unregisterReceiver in onPause removes the one made by the latest onResume.
        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without a broadcastAction extra are ignored.
                String broadcastAction = intent.getStringExtra("broadcastAction");
                if (broadcastAction != null) {
                    performBroadcastAction(context, intent, broadcastAction);
                }
            }
        };
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver() {
        // Pairs with registerReceiver; both run on each resume and pause.
        this.unregisterReceiver(mReceiver);
    }

    /**
     * Dispatches broadcasts by action string: session errors, errors with and without a server
     * message, login and dialog answers, finished server fetches, finished comment uploads, new
     * notifications, closed share and rate panels, and finished follow requests.
     */
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
        // An undefined or invalid session closes dialogs, shows the session warning and hides the
        // spinner.
        if (broadcastAction.equals("Undefined SessionID")
                || broadcastAction.equals("Invalid SessionID")) {
            dismissAllFragments();
            alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(PinCatchDetailsActivity.this,
                    R.id.pinCatchMainRelativeLayout,
                    TAG);
            intent.getStringExtra("ERROR_ENTITY");
            busyIndicatorProgressBar.setVisibility(View.GONE);
            return;

        } else if (broadcastAction.equals("ERROR_WITH_STRING")) {
            // Errors carrying a server message show that message for fetch failures; follow
            // failures show a fixed message chosen by savedFollowTypeRequest. The spinner is
            // hidden in each case.
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if (errorEntity.equals("GetCatchDataForFkIntentService")) {
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        intent.getStringExtra("error"),
                        PinCatchDetailsActivity.this,
                        TAG);
            } else if (errorEntity.equals("GetPinInfoModelForFkIntentService")) {
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        intent.getStringExtra("error"),
                        PinCatchDetailsActivity.this,
                        TAG);
            } else if (errorEntity.equals("FollowUnFollowUserIntentService")) {
                dismissAllFragments();
                if (savedFollowTypeRequest.equals("FOLLOW")) {
                    alertFloatingFragment = DialogUtils.okFloatingFragment(
                            R.id.pinCatchMainRelativeLayout,
                            50,
                            getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_follow_this_user),
                            PinCatchDetailsActivity.this, TAG);
                } else {
                    alertFloatingFragment = DialogUtils.okFloatingFragment(
                            R.id.pinCatchMainRelativeLayout,
                            50,
                            getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_unfollow_this_user),
                            PinCatchDetailsActivity.this, TAG);
                }
            }
            busyIndicatorProgressBar.setVisibility(View.GONE);
        } else if (broadcastAction.equals("ERROR_NO_STRING")) {
            // Errors without a message show a fixed text per failing service, including the
            // comment upload, and hide the spinner.
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if (errorEntity.equals("GetCatchDataForFkIntentService")) {
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_data_for_this_catch),
                        PinCatchDetailsActivity.this, TAG);
            } else if (errorEntity.equals("GetPinInfoModelForFkIntentService")) {
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_data_for_this_pin),
                        PinCatchDetailsActivity.this, TAG);
            } else if (errorEntity.equals("UploadCommentIntentService")) {
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.pinCatchMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_upload_your_comment),
                        PinCatchDetailsActivity.this, TAG);
            } else if (errorEntity.equals("FollowUnFollowUserIntentService")) {
                dismissAllFragments();
                if (savedFollowTypeRequest.equals("FOLLOW")) {
                    alertFloatingFragment = DialogUtils.okFloatingFragment(
                            R.id.pinCatchMainRelativeLayout,
                            50,
                            getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_follow_this_user),
                            PinCatchDetailsActivity.this, TAG);
                } else {
                    alertFloatingFragment = DialogUtils.okFloatingFragment(
                            R.id.pinCatchMainRelativeLayout,
                            50,
                            getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_unfollow_this_user),
                            PinCatchDetailsActivity.this, TAG);
                }
            }
            busyIndicatorProgressBar.setVisibility(View.GONE);
        } else if (broadcastAction.equals("LOGIN_FLOATING_FRAGMENT")) {
            // The login panel closes when it reports success or is dismissed; answers for other
            // login panels are ignored by the entity check.
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            if (callingEntity.equals(TAG + "_LOGIN_FLOATING_FRAGMENT")) {
                String resultString = intent.getStringExtra("RESULT");
                if (resultString.equals("SUCCESS") || resultString.equals("DISMISS_LOGIN_FLOATING_FRAGMENT")) {
                    dismissLoginFloatingFragment();
                }
            }
        } else if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
            // Dialog answers are routed by the calling entity given when the dialog was created:
            // "DISPLAY_LOGIN_FRAGMENT", TAG for plain OK dialogs, and TAG with "_PIN_IT",
            // "_FOLLOW" or "_UNFOLLOW".
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            if (callingEntity.equals("DISPLAY_LOGIN_FRAGMENT")) {
                String resultString = intent.getStringExtra("RESULT");
                if (resultString.equals("YES")) {
                    // A yes on the login prompt opens the login panel when online; the panel's own
                    // answers come back under TAG plus "_LOGIN_FLOATING_FRAGMENT".
                    if (checkForValidConnection(true)) {
                        dismissAllFragments();
                        loginFloatingFragment = DialogUtils.LoginFragment(
                                R.id.pinCatchMainRelativeLayout,
                                50,
                                PinCatchDetailsActivity.this,
                                TAG + "_LOGIN_FLOATING_FRAGMENT");
                    }
                } else if (resultString.equals("NO") || resultString.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAllFragments();
                }
            } else if (callingEntity.equals(TAG)) { // used for single option
                String resultString = intent.getStringExtra("RESULT");
                if (resultString.equals("OK") || resultString.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            } else if (callingEntity.equals(TAG + "_PIN_IT")) { //used for copy
                String resultString = intent.getStringExtra("RESULT");
                if (resultString.equals("YES")) {//User wants to copy Catch as Pin
                    dismissAlertFloatingFragment();
                    copyToPin();
                } else if (resultString.equals("NO") || resultString.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            } else if (callingEntity.equals(TAG + "_" + "FOLLOW")) {
                String resultString = intent.getStringExtra("RESULT");
                //-----------------------Follow Start------------------------
                if (resultString.equals("YES")) {//User wants to follow
                    // On yes, the follow service is started with the owner's index. The app-wide
                    // busy flag and savedFollowTypeRequest are set before the service starts, so
                    // the button handler and error messages see the request as in flight.
                    dismissAllFragments();
                    if (AppInstanceData.myAppData.getIsUserLoggedIn()) {
                        if (checkForValidConnection(true)) {
                            Intent followUnFollowUserService = new Intent(PinCatchDetailsActivity.this,
                                    GetDataFromServerServices.FollowUnFollowUserIntentService.class);
                            followUnFollowUserService.putExtra("FOLLOW_TYPE", "FollowUser");

                            String userIDXString;
                            if (hasCatchData) {
                                userIDXString = String.valueOf(catchData.getUserInfo().getUseridx());
                            } else {
                                userIDXString = String.valueOf(pinInfoModel.getUserInfo().getUseridx());
                            }
                            followUnFollowUserService.putExtra("TARGET_USERIDX", userIDXString);
                            AppInstanceData.isfollowUnfollowingUser = true;
                            savedFollowTypeRequest = "FOLLOW";
                            busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                            startService(followUnFollowUserService);
                        }
                    } else {
                        alertFloatingFragment = DialogUtils.okFloatingFragment(
                                R.id.pinCatchMainRelativeLayout,
                                50,
                                getResources().getString(R.string.sorry),
                                getResources().getString(R.string.you_must_login_to_use_this_function),
                                PinCatchDetailsActivity.this,
                                TAG);
                        return;
                    }
                } else if (resultString.equals("NO") || resultString.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAllFragments();
                }
                // ----------------------Follow End------------------------
            } else if (callingEntity.equals(TAG + "_" + "UNFOLLOW")) {
                String resultString = intent.getStringExtra("RESULT");
                //-----------------------UnFollow Start------------------------
                if (resultString.equals("YES")) {//User wants to Unfollow
                    // Same as the follow branch, with FOLLOW_TYPE "UnfollowUser" and
                    // savedFollowTypeRequest "UNFOLLOW".
                    dismissAllFragments();
                    if (AppInstanceData.myAppData.getIsUserLoggedIn()) {
                        if (checkForValidConnection(true)) {
                            Intent followUnFollowUserService = new Intent(PinCatchDetailsActivity.this,
                                    GetDataFromServerServices.FollowUnFollowUserIntentService.class);
                            followUnFollowUserService.putExtra("FOLLOW_TYPE", "UnfollowUser");

                            String userIDXString;
                            if (hasCatchData) {
                                userIDXString = String.valueOf(catchData.getUserInfo().getUseridx());
                            } else {
                                userIDXString = String.valueOf(pinInfoModel.getUserInfo().getUseridx());
                            }
                            followUnFollowUserService.putExtra("TARGET_USERIDX", userIDXString);
                            savedFollowTypeRequest = "UNFOLLOW";
                            AppInstanceData.isfollowUnfollowingUser = true;
                            busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                            startService(followUnFollowUserService);
                        }
                    } else {
                        alertFloatingFragment = DialogUtils.okFloatingFragment(
                                R.id.pinCatchMainRelativeLayout,
                                50,
                                getResources().getString(R.string.sorry),
                                getResources().getString(R.string.you_must_login_to_use_this_function),
                                PinCatchDetailsActivity.this,
                                TAG);
                        return;
                    }
                } else if (resultString.equals("NO") || resultString.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAllFragments();
                }
                // ----------------------UnFollow End------------------------
            }
        } else if (broadcastAction.equals("DID_FINISH_GETTING_CATCH_BY_IDX")) {
            // A deleted flag from the server blocks later actions through isObjectdeleted. The
            // server copy is merged into the current catch, and the comment list and screen are
            // redrawn when the catch has a comment list.
            if (intent.getBooleanExtra("IS_OBJECT_DELETED", false)) {
                isObjectdeleted = true;
            }

            updateCatchWithNewCatchDataFromServer();
            if (catchData != null && catchData.getCommentDataList() != null) {
                updateCommentListByCatchCommentList();
                updateScreen();
            }
            busyIndicatorProgressBar.setVisibility(View.GONE);
        } else if (broadcastAction.equals("DID_FINISH_GETTING_PIN_BY_IDX")) {
            if (intent.getBooleanExtra("IS_OBJECT_DELETED", false)) {
                isObjectdeleted = true;
            }
            // Pin counterpart: merge the server copy, then redraw comments and screen when the pin
            // has a comment list.
            updatePinWithNewPinDataFromServer();
            if (pinInfoModel != null && pinInfoModel.getCommentDataList() != null) {
                updateCommentListByPinCommentList();
                updateScreen();
            }
            busyIndicatorProgressBar.setVisibility(View.GONE);
        } else if (broadcastAction.equals("DID_FINISH_UPLOADING_COMMENT")) {
            // Display new list of comments
            String objectType = intent.getStringExtra("OBJECT_TYPE");
            // The object type matches the one uploadComment sent. Unlike the fetch handlers, this
            // replaces the local model with the shared server copy instead of merging into it.
            // Clearing the busy flag lets the next onResume refresh from the server again.
            if (objectType != null) {
                if (objectType.equals("10")) {
                    catchData = AppInstanceData.catchData;
                    if (catchData != null && catchData.getCommentDataList() != null) {
                        updateCommentListByCatchCommentList();
                    }
                } else if (objectType.equals("20")) {
                    pinInfoModel = AppInstanceData.pinInfoModel;
                    if (pinInfoModel != null && pinInfoModel.getCommentDataList() != null) {
                        updateCommentListByPinCommentList();
                    }
                } else {
                    Log.e(TAG, "unknown object type, objectType=" + objectType);
                }
            }
            busyIndicatorProgressBar.setVisibility(View.GONE);
            isBusyGettingDataFromCommentUpload = false;
        } else if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            // A notification received while this screen is active is shown as a one-button dialog
            // with its message.
            dismissAllFragments();
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.pinCatchMainRelativeLayout,
                    50,
                    getResources().getString(R.string.new_notification),
                    intent.getExtras().getString("message"),
                    PinCatchDetailsActivity.this,
                    TAG);
        } else if (broadcastAction.equals("SHARE_FRAGMENT")) {
            // The share panel reported closing, so it is removed and its field cleared.
            dismissShareFragment();
        } else if (broadcastAction.equals("RATE_FRAGMENT")) {
            // When the rate panel reports a value, the rated flag is set if the local database now
            // holds this user's rating, then the screen is redrawn and a success toast shown;
            // without RATED_VALUE nothing happens.
            if (intent.hasExtra("RATED_VALUE")) {
                if (hasCatchData) {
                    if (AppInstanceData.myFhDbHelper.checkIfRateExistsForUser(
                            10,
                            catchData.getFkCatch(), AppInstanceData.myUserInfo.getUseridx())) {
                        catchData.setRated(true);
                    }
                } else {
                    if (AppInstanceData.myFhDbHelper.checkIfRateExistsForUser(
                            20,
                            Integer.parseInt(pinInfoModel.getFkPin()),
                            AppInstanceData.myUserInfo.getUseridx())) {
                        pinInfoModel.setIsRated(true);
                    }
                }
                dismissRateFragment();

                updateScreen();
                NewCommonFunctions.showCenterToast(getApplicationContext(),
                        getResources().getString(R.string.successfully_rated),
                        Toast.LENGTH_SHORT);
            }
        } else if (broadcastAction.equals("DID_FINISH_FOLLOW_UNFOLLOW")) {
            //Get UserInfo Object and update
            UserInfo userInfo = null;
            // Sets the owner's following state from FOLLOW_TYPE, "FollowUser" meaning following,
            // and redraws so button 5 shows the new label. The pin's owner is read first.
            if (pinInfoModel != null) {
                userInfo = pinInfoModel.getUserInfo();
            } else if (catchData != null) {
                userInfo = catchData.getUserInfo();
            }
            if (intent.hasExtra("FOLLOW_TYPE")) {
                if (intent.getStringExtra("FOLLOW_TYPE").equals("FollowUser")) {
                    userInfo.setUserImFollowing(true);
                } else {
                    userInfo.setUserImFollowing(false);
                }
            }
            updateScreen();
        }
    }

    /**
     * Copies server-side fields from the shared pin into the current pin: owner, notes, image
     * names, type, privacy, shared, rating, like and comment state. Fields not listed, such as the
     * local key, location, location name and creation time, keep their local values.
     */
    private void updatePinWithNewPinDataFromServer() {
        if (AppInstanceData.pinInfoModel != null) {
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
    }

    /**
     * Copies server-side fields from the shared catch into the current catch. The location is
     * taken from the server when the local catch has none, so a location passed in the launch
     * intent is kept.
     */
    private void updateCatchWithNewCatchDataFromServer() {
        if (AppInstanceData.catchData != null) {
            catchData.setUserInfo(AppInstanceData.catchData.getUserInfo());
            catchData.setFirstImageName(AppInstanceData.catchData.getFirstImageName());
            catchData.setSecondImageName(AppInstanceData.catchData.getSecondImageName());
            catchData.setThirdImageName(AppInstanceData.catchData.getThirdImageName());
            catchData.setFourthImageName(AppInstanceData.catchData.getFourthImageName());
            catchData.setSpeciesName(AppInstanceData.catchData.getSpeciesName());
            catchData.setBaitName(AppInstanceData.catchData.getBaitName());
            catchData.setCatchNotes(AppInstanceData.catchData.getCatchNotes());
            catchData.setIsPrivateLocation(AppInstanceData.catchData.getIsPrivateLocation());
            catchData.setNumberOfComments(AppInstanceData.catchData.getNumberOfComments());
            catchData.setSpeciesIdx(AppInstanceData.catchData.getSpeciesIdx());
            catchData.setBaitIdx(AppInstanceData.catchData.getBaitIdx());
            catchData.setCatchWeight(AppInstanceData.catchData.getCatchWeight());
            catchData.setCatchLength(AppInstanceData.catchData.getCatchLength());
            catchData.setIsPrivateCatch(AppInstanceData.catchData.getIsPrivateCatch());
            catchData.setFkContest(AppInstanceData.catchData.getFkContest());
            catchData.setIsShared(AppInstanceData.catchData.getIsShared());
            catchData.setRated(AppInstanceData.catchData.isRated());
            catchData.setAverageRate(AppInstanceData.catchData.getAverageRate());
            catchData.setDidLike(AppInstanceData.catchData.isDidLike());
            catchData.setNumberOfLikes(AppInstanceData.catchData.getNumberOfLikes());
            catchData.setCommentDataList(AppInstanceData.catchData.getCommentDataList());
            if (catchData.getCatchLocation() == null) {
                catchData.setCatchLocation(AppInstanceData.catchData.getCatchLocation());
            }
        }
    }

    /**
     * True when IOUtils reports connectivity; with showAlert set, a missing connection also shows
     * the no-connection dialog.
     */
    private boolean checkForValidConnection(boolean showAlert) {
        if (!IOUtils.checkConnectivity(PinCatchDetailsActivity.this)) {
            if (showAlert) {
                displayNoConnectionAlert();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Replaces the current dialog with the no-connection message.
     */
    private void displayNoConnectionAlert() {
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(
                R.id.pinCatchMainRelativeLayout,
                50,
                getResources().getString(R.string.sorry),
                getResources().getString(R.string.you_need_a_valid_internet_connection),
                PinCatchDetailsActivity.this, TAG);
    }

    /**
     * Closes the alert, login, share, rate and not-logged-in panels, in that order.
     */
    private void dismissAllFragments() {
        dismissAlertFloatingFragment();
        dismissLoginFloatingFragment();
        dismissShareFragment();
        dismissRateFragment();
        dismissNotLoggedInAlertFloatingFragment();
    }

    //------------------------AlertFloatingFragment Methods Start------------------------
    private boolean dismissAlertFloatingFragment() {
        // Removes the current alert and clears the field; returns true if there was one. Callers
        // in this class ignore the result.
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
            return true;
        }
        return false;
    }

    private boolean dismissNotLoggedInAlertFloatingFragment() {
        if (notLoggedInAlertFloatingFragment != null) {
            notLoggedInAlertFloatingFragment.removeFragment();
            notLoggedInAlertFloatingFragment = null;
            return true;
        }
        return false;
    }


    private boolean dismissLoginFloatingFragment() {
        if (loginFloatingFragment != null) {
            loginFloatingFragment.removeFragment();
            loginFloatingFragment = null;
            return true;
        }
        return false;
    }

    //------------------------AlertFloatingFragment Methods End------------------------

    private void launchUserProfileScreen(CommentData commentData) {
        // Opens another user's profile when online; otherwise the no-connection alert shows.
        if (checkForValidConnection(true)) {
            Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(PinCatchDetailsActivity.this, OtherAccountActivity.class);
            intent.putExtra("USER_INFO_OBJECT", commentData.userInfo);
            startActivity(intent);
        }
    }

    private void launchPictureActivityForUserProfileImage(CommentData commentData) {
        // Opens a commenter's profile image in PictureActivity with IMAGE_MODE 0 and the screen
        // name as notes. It opens at once when the image is cached, or with a connection
        // otherwise.
        String userProfileImageString = commentData.userInfo.getUserProfileImage();
        if (CommonFunctions.checkForNonEmptyAndNonNullString(userProfileImageString)) {
            Intent callingIntent = CommonFunctions.getIntentWithNoTransitionAnimation(PinCatchDetailsActivity.this, PictureActivity.class);
            callingIntent.putExtra("IMAGE_NAME", userProfileImageString);
            callingIntent.putExtra("USER_IDX", String.valueOf(commentData.userInfo.getUseridx()));
            callingIntent.putExtra("USER_SCREEN_NAME", commentData.userInfo.getUserScreenName());
            callingIntent.putExtra("IMAGE_MODE", 0);
            callingIntent.putExtra("IMAGE_NOTES", commentData.userInfo.getUserScreenName());
            if (CommonFunctions.checkForFileInCache(userProfileImageString, CommonFunctions.getCacheDir(getApplicationContext()))) {
                startActivity(callingIntent);
            } else if (checkForValidConnection(true)) {
                startActivity(callingIntent);
            }
        }
    }

}
