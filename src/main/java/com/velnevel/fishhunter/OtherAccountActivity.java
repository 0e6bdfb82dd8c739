/*
 * Shows another user's profile: the screen name, a profile picture, a follow or unfollow control,
 * and up to six recent catches with up to four thumbnails each. onCreate reads the UserInfo from
 * the launching intent and builds a fixed 6×4 grid of image views and an image fetcher. onResume
 * draws the header and, for a logged-in user with no catches held yet, starts an intent service
 * that fetches the account. Service results and dialog replies arrive in performBroadcastAction as
 * action strings; fetched data is read from shared AppInstanceData fields and passed to updateUI.
 * A follow request goes through a yes/no floating dialog whose reply tag picks the request type,
 * and a shared busy flag with savedFollowTypeRequest blocks a second request while one runs.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.customViews.ThumbGalleryLayout;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoginFloatingFragment;
import com.velnevel.fishhunter.fragments.ProfilePanelFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.List;
import java.util.Locale;

/**
 * Activity for viewing one other account. performBroadcastAction handles its service results and
 * floating-fragment replies, and dismissAllFragments closes whatever dialogs are open before a new
 * one is shown.
 */
public class OtherAccountActivity extends BroadcastFragmentActivity {
    
    /**
     * Runtime simple class name, for example "OtherAccountActivity". It is used for logging and as
     * the calling tag of the floating fragments this screen opens. performBroadcastAction compares
     * CALLING_ENTITY against it and against its "_FOLLOW", "_UNFOLLOW" and
     * "_LOGIN_FLOATING_FRAGMENT" variants to decide which dialog a reply belongs to.
     */
    private final String TAG = getClass().getSimpleName();
    
    /**
     * Directory name handed to the image cache parameters for this screen's thumbnails.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";
    
    /**
     * Set in onCreate before createControlReferences, which reads it to pick the thumbnail
     * dimension. updateUI also reads it to choose between huge and big thumbnail file names.
     */
    private boolean isDeviceTablet;
    
    /**
     * Pixel size taken from a dimension resource and passed to the fetcher's constructor.
     */
    private int mImageThumbSize;
    /**
     * One MATCH_PARENT by MATCH_PARENT params object shared by the profile image view and all 24
     * catch image views. It is created in onCreate before createControlReferences, which applies
     * it.
     */
    private LinearLayout.LayoutParams mImageViewLayoutParams;
    /**
     * Created in createControlReferences. onResume, onPause and onDestroy all call into it, so
     * they depend on onCreate having completed.
     */
    private SonarImageFetcher mImageFetcher;
    /**
     * Base URL placed in front of each thumbnail file name before loading, so a load request is
     * base plus thumbnail name.
     */
    private String directoryUrl;
    
    //Instance Data//
    private UserInfo userInfo;
    /**
     * Stays null until updateUI stores a list. onResume requests the account from the server only
     * while it is null, so later resumes reuse the catches already shown.
     */
    private List<CatchData> recentCatchesList;
    
    //Floating Fragments//
    private AlertFloatingFragment alertFloatingFragment;
    /**
     * Like alertFloatingFragment, each floating fragment field is non-null only while its fragment
     * is open. The dismiss methods remove the fragment and reset the field to null.
     */
    private LoginFloatingFragment loginFloatingFragment;
    /**
     * Taken from the layout by id and told to place its own floating fragments in the main
     * relative layout.
     */
    private ProfilePanelFragment profilePanelFragment;
    private AlertFloatingFragment notLoggedInAlertFloatingFragment;
    
    //Non-Profile//
    private String savedFollowTypeRequest;
    
    //UI Non-Profile Controls//
    private ProgressBar busyIndicatorProgressBar;
    /**
     * Its first global layout pass triggers the square sizing of the six catch galleries.
     */
    private LinearLayout otherAccountMainLinearLayout;
    private LinearLayout userProfileImageViewLinearLayout;
    private ImageView userProfileImageView;
    private RelativeLayout followButtonRelativeLayout;
    private ImageView followButtonImageView;
    private TextView followButtonTextView;
    /**
     * Rows are catches 0–5 and columns are image slots 0–3. The layout ids count from 1, so [0][0]
     * is otherAccountCatchImageView1_1 and [5][3] is otherAccountCatchImageView6_4.
     */
    private LinearLayout[][] catchImageViewLinearLayout;
    /**
     * One location label per catch row, indexed like the grid rows.
     */
    private TextView[] recentCatchTextViewArray;
    /**
     * One gallery per catch row. Slot visibility inside each gallery is switched by image index
     * 0–3.
     */
    private ThumbGalleryLayout[] thumbGalleryLayoutArray;
    /**
     * Image views created in code and added to the container with the same [catch][slot] index.
     */
    private ImageView[][] catchImageViewArray;
    

    /**
     * Order matters here. decodeExtras must fill userInfo, and isDeviceTablet and
     * mImageViewLayoutParams must be set, before createControlReferences runs, because it reads
     * the screen name from userInfo and uses the other two.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_account);
        
        decodeExtras();
        directoryUrl = Constants.IMAGES_URL;
        
        isDeviceTablet = NewCommonFunctions.checkIfDeviceIsTablet(getApplicationContext());
        mImageViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Builds every view reference and the image fetcher. All later lifecycle callbacks assume
        // this has run.
        createControlReferences();
    }
    
    /**
     * Copies the serialized UserInfo from the USER_INFO_OBJECT extra. Without that extra userInfo
     * stays null, and the rest of the screen dereferences it, so launching this activity requires
     * the extra.
     */
    private void decodeExtras() {
        
        Intent intent = getIntent();
        
        if (intent.hasExtra("USER_INFO_OBJECT")) {
            
            userInfo = (UserInfo) intent.getSerializableExtra("USER_INFO_OBJECT");
        }
    }
    
    /**
     * Saves the shared app data, marks the app as no longer in the foreground, then calls
     * setPauseWork(false), setExitTasksEarly(true) and flushCache on the fetcher. onResume
     * reverses the exit-early setting with setExitTasksEarly(false).
     */
    @Override
    public void onPause() {
        
        super.onPause();
        
        NewCommonFunctions.saveAppInstanceData(this);
        
        AppInstanceData.isAppInForeground = false;
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }
    
    @Override
    public void onStart() {
        
        super.onStart();
        
        // Reports the "Other Profile Screen" name on every start, including returns from other
        // screens.
        NewCommonFunctions.sendGoogleAnalyticsData(this,"Other Profile Screen");
    }
    
    @Override
    public void onResume() {
        
        // Runs before super.onResume and before AppInstanceData.myAppData is read below, so the
        // shared data is checked and reset if needed first.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        super.onResume();
        
        // Loads the shared anonymous-user and no-catch bitmaps that updateTopScreen and updateUI
        // use as fallbacks. That is why these calls come before updateTopScreen.
        NewCommonFunctions.loadAnonymousFishhunterImage(this);
        NewCommonFunctions.loadNoCatchImage(this);
        
        mImageFetcher.setExitTasksEarly(false);
        
        // Draws the header from the intent's UserInfo, or from the fetched one once updateUI has
        // replaced the field.
        this.updateTopScreen(userInfo);
        
        boolean userIsLoggedIn = AppInstanceData.myAppData.getIsUserLoggedIn();
        
        // A logged-out viewer gets no follow control, no catch fetch and no follow listener, only
        // a long centered toast.
        if (userIsLoggedIn == false) {
            
            this.followButtonRelativeLayout.setVisibility(View.INVISIBLE);
            NewCommonFunctions.showCenterToast(getApplicationContext(),this.getResources().getString( R.string.you_must_be_logged_in_to_view_this_users_recent_catches),Toast.LENGTH_LONG);
        }
        else {
            
            // The label shows the action a press will take, so a user already followed shows
            // "unfollow".
            if (userInfo.isUserImFollowing() == true)
                this.followButtonTextView.setText(R.string.unfollow);
            else {
                
                this.followButtonTextView.setText(R.string.follow);
            }

            // Fetches only the first time. Once updateUI stores the list, later resumes skip the
            // request. With no connection, checkForValidConnection shows its alert and nothing is
            // fetched.
            if (recentCatchesList == null) {

                boolean connectionExists = this.checkForValidConnection(true);

                if (connectionExists == true) {

                    this.getDataFromSever();
                }
            }

            // Set on every logged-in resume, replacing any listener set by an earlier resume.
            followButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {

                @Override
                public boolean onSuccessfulClick() {

                    didPressFollowButton();
                    return false;
                }
            });
        }
    }
    
    @Override
    protected void onDestroy() {
        
        super.onDestroy();
        
        // Closes the cache that createControlReferences added to the fetcher.
        mImageFetcher.closeCache();
    }
    
    //Other Instance Methods (Non-Profile)//

    private void createControlReferences() {
        
        TextView screenNameTextView = (TextView) findViewById(R.id.otherAccountProfileScreenNameTextView);

        // The name is uppercased with the default locale before the emptiness check, so an empty
        // name leaves the label blank.
        String userScreenName = userInfo.getUserScreenName().toUpperCase(Locale.getDefault());
        
        if (CommonFunctions.checkForNonEmptyAndNonNullString(userScreenName) == true)
            screenNameTextView.setText(userScreenName);
        else {
            
            screenNameTextView.setText("");
        }
        
        busyIndicatorProgressBar = (ProgressBar) this.findViewById(R.id.busyIndicatorProgressBar);
        
        //Profile Panel Fragment//
        profilePanelFragment = (ProfilePanelFragment) getSupportFragmentManager().findFragmentById(R.id.profilePanelFragment);
        // Floating fragments opened from the panel go into the same container this activity uses
        // for its own dialogs.
        profilePanelFragment.setFloatingFragmentContainerId(R.id.otherAccountMainRelativeLayout);
        
        otherAccountMainLinearLayout = (LinearLayout) this.findViewById(R.id.otherAccountMainLinearLayout);
        userProfileImageViewLinearLayout = (LinearLayout) this.findViewById(R.id.userProfileImageViewLinearLayout);
        // The profile image view is made in code and added to its container from the layout,
        // filling it through the shared MATCH_PARENT params.
        userProfileImageView = new SonarRecyclingImageView(this);
        userProfileImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        userProfileImageView.setLayoutParams(mImageViewLayoutParams);
        userProfileImageViewLinearLayout.addView(userProfileImageView);
        followButtonRelativeLayout = (RelativeLayout) this.findViewById(R.id.followButtonRelativeLayout);
        followButtonImageView = (ImageView) this.findViewById(R.id.followButtonImageView);
        followButtonTextView = (TextView) this.findViewById(R.id.followButtonTextView);
        
        // Six catch rows by four image slots. Each container is looked up by an explicit id.
        catchImageViewLinearLayout = new LinearLayout[6][4];
        catchImageViewLinearLayout[0][0] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView1_1LinearLayout);
        catchImageViewLinearLayout[0][1] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView1_2LinearLayout);
        catchImageViewLinearLayout[0][2] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView1_3LinearLayout);
        catchImageViewLinearLayout[0][3] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView1_4LinearLayout);
        catchImageViewLinearLayout[1][0] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView2_1LinearLayout);
        catchImageViewLinearLayout[1][1] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView2_2LinearLayout);
        catchImageViewLinearLayout[1][2] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView2_3LinearLayout);
        catchImageViewLinearLayout[1][3] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView2_4LinearLayout);
        catchImageViewLinearLayout[2][0] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView3_1LinearLayout);
        catchImageViewLinearLayout[2][1] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView3_2LinearLayout);
        catchImageViewLinearLayout[2][2] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView3_3LinearLayout);
        catchImageViewLinearLayout[2][3] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView3_4LinearLayout);
        catchImageViewLinearLayout[3][0] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView4_1LinearLayout);
        catchImageViewLinearLayout[3][1] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView4_2LinearLayout);
        catchImageViewLinearLayout[3][2] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView4_3LinearLayout);
        catchImageViewLinearLayout[3][3] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView4_4LinearLayout);
        catchImageViewLinearLayout[4][0] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView5_1LinearLayout);
        catchImageViewLinearLayout[4][1] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView5_2LinearLayout);
        catchImageViewLinearLayout[4][2] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView5_3LinearLayout);
        catchImageViewLinearLayout[4][3] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView5_4LinearLayout);
        catchImageViewLinearLayout[5][0] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView6_1LinearLayout);
        catchImageViewLinearLayout[5][1] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView6_2LinearLayout);
        catchImageViewLinearLayout[5][2] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView6_3LinearLayout);
        catchImageViewLinearLayout[5][3] = (LinearLayout) this.findViewById(R.id.otherAccountCatchImageView6_4LinearLayout);
        
        // Each slot gets a new SonarRecyclingImageView with FIT_XY scaling and the shared params,
        // added to the container at the same [row][column] index.
        catchImageViewArray = new ImageView[6][4];
        catchImageViewArray[0][0] = new SonarRecyclingImageView(this);
        catchImageViewArray[0][0].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[0][0].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[0][0].addView(catchImageViewArray[0][0]);
        
        catchImageViewArray[0][1] = new SonarRecyclingImageView(this);
        catchImageViewArray[0][1].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[0][1].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[0][1].addView(catchImageViewArray[0][1]);
        
        catchImageViewArray[0][2] = new SonarRecyclingImageView(this);
        catchImageViewArray[0][2].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[0][2].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[0][2].addView(catchImageViewArray[0][2]);
        
        catchImageViewArray[0][3] = new SonarRecyclingImageView(this);
        catchImageViewArray[0][3].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[0][3].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[0][3].addView(catchImageViewArray[0][3]);
        
        catchImageViewArray[1][0] = new SonarRecyclingImageView(this);
        catchImageViewArray[1][0].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[1][0].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[1][0].addView(catchImageViewArray[1][0]);
        
        catchImageViewArray[1][1] = new SonarRecyclingImageView(this);
        catchImageViewArray[1][1].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[1][1].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[1][1].addView(catchImageViewArray[1][1]);
        
        catchImageViewArray[1][2] = new SonarRecyclingImageView(this);
        catchImageViewArray[1][2].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[1][2].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[1][2].addView(catchImageViewArray[1][2]);
        
        catchImageViewArray[1][3] = new SonarRecyclingImageView(this);
        catchImageViewArray[1][3].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[1][3].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[1][3].addView(catchImageViewArray[1][3]);
        
        catchImageViewArray[2][0] = new SonarRecyclingImageView(this);
        catchImageViewArray[2][0].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[2][0].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[2][0].addView(catchImageViewArray[2][0]);
        
        catchImageViewArray[2][1] = new SonarRecyclingImageView(this);
        catchImageViewArray[2][1].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[2][1].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[2][1].addView(catchImageViewArray[2][1]);
        
        catchImageViewArray[2][2] = new SonarRecyclingImageView(this);
        catchImageViewArray[2][2].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[2][2].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[2][2].addView(catchImageViewArray[2][2]);
        
        catchImageViewArray[2][3] = new SonarRecyclingImageView(this);
        catchImageViewArray[2][3].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[2][3].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[2][3].addView(catchImageViewArray[2][3]);
        
        catchImageViewArray[3][0] = new SonarRecyclingImageView(this);
        catchImageViewArray[3][0].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[3][0].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[3][0].addView(catchImageViewArray[3][0]);
        
        catchImageViewArray[3][1] = new SonarRecyclingImageView(this);
        catchImageViewArray[3][1].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[3][1].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[3][1].addView(catchImageViewArray[3][1]);
        
        catchImageViewArray[3][2] = new SonarRecyclingImageView(this);
        catchImageViewArray[3][2].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[3][2].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[3][2].addView(catchImageViewArray[3][2]);
        
        catchImageViewArray[3][3] = new SonarRecyclingImageView(this);
        catchImageViewArray[3][3].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[3][3].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[3][3].addView(catchImageViewArray[3][3]);
        
        catchImageViewArray[4][0] = new SonarRecyclingImageView(this);
        catchImageViewArray[4][0].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[4][0].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[4][0].addView(catchImageViewArray[4][0]);
        
        catchImageViewArray[4][1] = new SonarRecyclingImageView(this);
        catchImageViewArray[4][1].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[4][1].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[4][1].addView(catchImageViewArray[4][1]);
        
        catchImageViewArray[4][2] = new SonarRecyclingImageView(this);
        catchImageViewArray[4][2].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[4][2].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[4][2].addView(catchImageViewArray[4][2]);
        
        catchImageViewArray[4][3] = new SonarRecyclingImageView(this);
        catchImageViewArray[4][3].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[4][3].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[4][3].addView(catchImageViewArray[4][3]);
        
        catchImageViewArray[5][0] = new SonarRecyclingImageView(this);
        catchImageViewArray[5][0].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[5][0].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[5][0].addView(catchImageViewArray[5][0]);
        
        catchImageViewArray[5][1] = new SonarRecyclingImageView(this);
        catchImageViewArray[5][1].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[5][1].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[5][1].addView(catchImageViewArray[5][1]);
        
        catchImageViewArray[5][2] = new SonarRecyclingImageView(this);
        catchImageViewArray[5][2].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[5][2].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[5][2].addView(catchImageViewArray[5][2]);
        
        catchImageViewArray[5][3] = new SonarRecyclingImageView(this);
        catchImageViewArray[5][3].setScaleType(ImageView.ScaleType.FIT_XY);
        catchImageViewArray[5][3].setLayoutParams(mImageViewLayoutParams);
        catchImageViewLinearLayout[5][3].addView(catchImageViewArray[5][3]);
        
        // Location labels, one per catch row, matched to the gallery rows by index.
        recentCatchTextViewArray = new TextView[6];
        recentCatchTextViewArray[0] = (TextView) findViewById(R.id.other_account_catch1_location_textview);
        recentCatchTextViewArray[1] = (TextView) findViewById(R.id.other_account_catch2_location_textview);
        recentCatchTextViewArray[2] = (TextView) findViewById(R.id.other_account_catch3_location_textview);
        recentCatchTextViewArray[3] = (TextView) findViewById(R.id.other_account_catch4_location_textview);
        recentCatchTextViewArray[4] = (TextView) findViewById(R.id.other_account_catch5_location_textview);
        recentCatchTextViewArray[5] = (TextView) findViewById(R.id.other_account_catch6_location_textview);
        
        thumbGalleryLayoutArray = new ThumbGalleryLayout[6];
        thumbGalleryLayoutArray[0] = (ThumbGalleryLayout) findViewById(R.id.other_account_catch1_thumbgallerylayout);
        thumbGalleryLayoutArray[1] = (ThumbGalleryLayout) findViewById(R.id.other_account_catch2_thumbgallerylayout);
        thumbGalleryLayoutArray[2] = (ThumbGalleryLayout) findViewById(R.id.other_account_catch3_thumbgallerylayout);
        thumbGalleryLayoutArray[3] = (ThumbGalleryLayout) findViewById(R.id.other_account_catch4_thumbgallerylayout);
        thumbGalleryLayoutArray[4] = (ThumbGalleryLayout) findViewById(R.id.other_account_catch5_thumbgallerylayout);
        thumbGalleryLayoutArray[5] = (ThumbGalleryLayout) findViewById(R.id.other_account_catch6_thumbgallerylayout);
        
        // Leaves only slot 0 of each gallery visible, because imageNumber starts at 1. updateUI
        // turns slots back on as image names exist.
        for (int catchNumber = 0; catchNumber < 6; catchNumber++) {
            
            for (int imageNumber = 1; imageNumber < 4; imageNumber++) {
                
                thumbGalleryLayoutArray[catchNumber].setGalleryVisibilityAt(imageNumber, false);
            }
        }
        
        // Tablets load the larger thumbnail size
        if (isDeviceTablet == true) {
            
            mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_hugethumbnail_size);
        }
        else {
            
            mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_smallthumbnail_size);
        }
        
        // The cache parameters name the thumbs directory and set the memory-cache share to 0.25f.
        // The cache is then attached to the fetcher through the support fragment manager.
        SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f);
        
        mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
        // No loading image is passed to the fetcher.
        mImageFetcher.setLoadingImage(null);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

        // Widths are known only after layout, so sizing waits for the first global layout. It then
        // sets every gallery's height to the measured width of gallery 0, making each square; for
        // example, a width of 360 px gives all six a height of 360 px.
        ViewTreeObserver observer = otherAccountMainLinearLayout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                
                // The listener removes itself first, so later layout passes, including any caused
                // by the height change below, do not run this again.
                NewCommonFunctions.removeGlobalLayoutListener(otherAccountMainLinearLayout, this);

                int desiredHeight = thumbGalleryLayoutArray[0].getWidth();
                
                thumbGalleryLayoutArray[0].getLayoutParams().height = desiredHeight;
                thumbGalleryLayoutArray[1].getLayoutParams().height = desiredHeight;
                thumbGalleryLayoutArray[2].getLayoutParams().height = desiredHeight;
                thumbGalleryLayoutArray[3].getLayoutParams().height = desiredHeight;
                thumbGalleryLayoutArray[4].getLayoutParams().height = desiredHeight;
                thumbGalleryLayoutArray[5].getLayoutParams().height = desiredHeight;
            }
        });
    }
    
    /**
     * The shared flag AppInstanceData.isfollowUnfollowingUser marks a follow request in flight.
     * While it is set, a press only shows a toast naming savedFollowTypeRequest, for example "IS
     * BUSY SENDING FOLLOW REQUEST".
     */
    private void didPressFollowButton() {

        boolean followIsCompleted = !AppInstanceData.isfollowUnfollowingUser;

        if (followIsCompleted == true) {

            // Cleared when no request is running. It is set to FOLLOW or UNFOLLOW only when the
            // dialog's YES reply starts the service.
            savedFollowTypeRequest = "";

            boolean userIsLoggedIn = AppInstanceData.myAppData.getIsUserLoggedIn();

            if (userIsLoggedIn == false) {

                // For a logged-out user, open fragments are replaced by an OK alert that asks them
                // to log in.
                this.dismissAllFragments();

                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.otherAccountMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), this, TAG);
            } else {

                // With no connection, checkForValidConnection shows its own alert and the press
                // ends there.
                boolean loadBeginningData = this.checkForValidConnection(true);

                if (loadBeginningData == true) {

                    String str;
                    String followType;

                    // The dialog text and request type follow the current following state: a
                    // followed user gets the unfollow question.
                    if (userInfo.isUserImFollowing() == true) {

                        str = getString(R.string.would_you_like_to_unfollow_this_user);
                        followType = "UNFOLLOW";
                    } else {

                        str = getString(R.string.would_you_like_to_follow_this_user);
                        followType = "FOLLOW";
                    }

                    if (CommonFunctions.checkForNonEmptyAndNonNullString(str) == true) {

                        this.dismissAllFragments();

                        // The tag ends in _FOLLOW or _UNFOLLOW, for example
                        // "OtherAccountActivity_UNFOLLOW", and picks the matching branch in
                        // performBroadcastAction. The title is the type plus the uppercased screen
                        // name, such as "FOLLOW ANGLER42".
                        alertFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.otherAccountMainRelativeLayout, 50, followType + " " + this.userInfo.getUserScreenName().toUpperCase(Locale.getDefault()), str, this, TAG + "_" + followType);
                    }
                }
            }
        } else {

            // Cancels any current toast before showing the busy message, so repeated presses show
            // one message at a time.
            NewCommonFunctions.cancelToastIfExists();

            NewCommonFunctions.showCenterToast(this, "IS BUSY SENDING " + savedFollowTypeRequest + " REQUEST", Toast.LENGTH_LONG);
        }
    }
    
    /**
     * Shows the busy indicator and passes the user id as a string. The outcome arrives as
     * DID_FINISH_GETTING_ACCOUNT_FOR_USER or as an error action naming
     * GetAccountForUserIntentService, and both hide the indicator again.
     */
    private void getDataFromSever() {
        
        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
        
        Intent intent = new Intent(this, GetDataFromServerServices.GetAccountForUserIntentService.class);
        intent.putExtra("USER_IDX", String.valueOf(userInfo.getUseridx()));
        startService(intent);
    }

    /**
     * The follow label reads the userInfo field, while the panel, click listener and image read
     * the parameter. Both callers pass the field (updateUI assigns it first), so they describe the
     * same user.
     */
    private void updateTopScreen(final UserInfo otherUserInfo) {
        
        if (userInfo.isUserImFollowing() == true) {
            
            followButtonTextView.setText(R.string.unfollow);
        }
        else {
            
            followButtonTextView.setText(R.string.follow);
        }
        
        // Hands the user data to the profile panel fragment to fill its own views.
        profilePanelFragment.updateFragmentWithUserInfo(otherUserInfo);
        
        // The listener captures otherUserInfo and is replaced on each call, so it always opens the
        // most recently shown user's picture.
        userProfileImageView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                boolean connectionExists = false;

                String profileImageName = otherUserInfo.getUserProfileImage();

                // With no profile image name, a click does nothing.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(profileImageName) == true) {
                    
                    Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(OtherAccountActivity.this, PictureActivity.class);
                    intent.putExtra("IMAGE_NAME", profileImageName);
                    intent.putExtra("USER_SCREEN_NAME", otherUserInfo.getUserScreenName());
                    intent.putExtra("USER_IDX", String.valueOf(otherUserInfo.getUseridx()));
                    // IMAGE_MODE is passed as 0 along with the image name, screen name and user
                    // id.
                    intent.putExtra("IMAGE_MODE", 0);

                    String imageNotes = otherUserInfo.getUserScreenName();
                    
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(imageNotes) == true) {

                        intent.putExtra("IMAGE_NOTES", imageNotes);
                    }

                    // A profile image already in the cache opens without a network check.
                    // Otherwise a connection is required, and without one the no-connection alert
                    // is shown instead.
                    boolean fileExistsInCache = CommonFunctions.checkForFileInCache(otherUserInfo.getUserProfileImage(), CommonFunctions.getCacheDir(OtherAccountActivity.this));

                    if (fileExistsInCache == true) {

                        startActivity(intent);

                    } else {

                            connectionExists = OtherAccountActivity.this.checkForValidConnection(true);

                        if (connectionExists == true) {

                            startActivity(intent);
                        }
                    }
                }
            }
        });
        
        String profileImageName = otherUserInfo.getUserProfileImage();
        
        // The header thumbnail uses the big-thumb file name on every device. With no image name it
        // falls back to the shared anonymous bitmap, and if that is not loaded the view is left as
        // it was.
        if (CommonFunctions.checkForNonEmptyAndNonNullString(profileImageName) == true) {
            
            String nameString = CommonFunctions.getBigThumbImageName(profileImageName);
            mImageFetcher.loadImage(directoryUrl + nameString, userProfileImageView);
        }
        else {

            if (AppInstanceData.anonymousFishhunterImage != null) {

                userProfileImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
            }
        }
    }
    
    /**
     * Opens the details of a tapped catch, but only for a logged-in viewer with a connection;
     * otherwise the matching alert is shown.
     */
    private void didPressThumbGallery(CatchData catchData) {
        
        boolean userIsLoggedIn = AppInstanceData.myAppData.getIsUserLoggedIn();

        if (userIsLoggedIn == false) {

            this.dismissAllFragments();

            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.otherAccountMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), OtherAccountActivity.this, TAG);
        } else {

            boolean connectionExists = checkForValidConnection(true);

            if (connectionExists == true) {

                Intent intent = new Intent(this, PinCatchDetailsActivity.class);

                // A catch owned by the signed-in user, matched by useridx, is opened by its
                // PK_MY_CATCHES key alone. Any other catch is passed whole as serialized CatchData
                // plus its location.
                if (catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx()) {

                    intent.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());

                    // A key of zero or below cannot identify the catch, so an error alert is shown
                    // and no activity starts.
                    if (catchData.getPkMyCatches() <= 0) {

                        dismissAlertFloatingFragment();

                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.otherAccountMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_details_for_this_catch), OtherAccountActivity.this, TAG);

                        return;
                    }
                } else {

                    intent.putExtra("CATCH_DATA_SERIALIZED", catchData);
                    intent.putExtra("LAT_LNG_PARCELED", catchData.getCatchLocation());
                }

                startActivity(intent);
            }
        }
    }

    /**
     * Updates the screen with the given user and their recent catches.
     *
     * @param userInfo the user shown on this screen
     * @param catchDataList the user's recent catches
     */
    public void updateUI(UserInfo userInfo, List<CatchData> catchDataList) {
        
        // If either argument is null, the call logs the problem and returns, leaving the fields
        // and the screen unchanged.
        if (userInfo == null || catchDataList == null) {
            
            Log.e(TAG, "giving data is null and can't update the screen");
            return;
        }
        
        // Both fields are stored before updateTopScreen, which reads the userInfo field. Storing
        // the list also stops onResume from fetching again.
        this.userInfo = userInfo;
        this.recentCatchesList = catchDataList;
        
        this.updateTopScreen(userInfo);
        
        // Fills rows 0 to size-1. The row arrays hold six entries, so the list must have at most
        // six catches; rows past the list size keep their previous state.
        int sizeOfArray = catchDataList.size();
        
        for (int i = 0; i < sizeOfArray; i++) {
            
            CatchData catchData = null;
            String imageName = "";
            String locationName;
            
            // A row with a catch is made visible with its location label.
            thumbGalleryLayoutArray[i].setVisibility(View.VISIBLE);
            recentCatchTextViewArray[i].setVisibility(View.VISIBLE);
            
            locationName = catchDataList.get(i).getCatchLocationName();
            
            // The location is uppercased in the English locale. A null or empty name shows the
            // unknown-location string resource instead.
            if (CommonFunctions.checkForNonEmptyAndNonNullString(locationName) == true)
                recentCatchTextViewArray[i].setText(catchDataList.get(i).getCatchLocationName().toUpperCase(Locale.ENGLISH));
            else {
                
                recentCatchTextViewArray[i].setText(R.string.unknown_new_line_location);
            }
            
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            
            RelativeLayout rl = new RelativeLayout(this);
            
            ProgressBar progressBar = new ProgressBar(this);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            progressBar.setLayoutParams(lp);
            
            rl.setLayoutParams(params);
            
            rl.addView(progressBar);
            
            // Slot j takes the catch's j-th image name, first through fourth, and the loop stops
            // at the first empty name.
            for (int j = 0; j < 4; j++) {
                
                switch (j) {
                
                case 0:
                    catchData = catchDataList.get(i);
                    imageName = catchDataList.get(i).getFirstImageName();
                    break;

                case 1:
                    catchData = catchDataList.get(i);
                    imageName = catchDataList.get(i).getSecondImageName();
                    break;

                case 2:
                    catchData = catchDataList.get(i);
                    imageName = catchDataList.get(i).getThirdImageName();
                    break;

                case 3:
                    catchData = catchDataList.get(i);
                    imageName = catchDataList.get(i).getFourthImageName();
                    break;

                default:
                    imageName = "";
                    break;
                }
                
                // A final copy is required for capture by the anonymous listener. All four slots
                // of row i open the same catch.
                final CatchData catchData1 = catchData;
                
                catchImageViewArray[i][j].setOnClickListener(new 
                        View.OnClickListener() {
                    
                    @Override
                    public void onClick(View view) {
                        
                        didPressThumbGallery(catchData1);
                    }
                });
                
                // A non-empty name makes slot j visible and loads the huge thumbnail name on
                // tablets and the big thumbnail name otherwise.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(imageName) == true) {

                    thumbGalleryLayoutArray[i].setGalleryVisibilityAt(j, true);
                    
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(imageName) == true) {

                        if (isDeviceTablet == true) {

                            String nameString = CommonFunctions.getHugeThumbImageName(imageName);
                            mImageFetcher.loadImage(directoryUrl + nameString, catchImageViewArray[i][j]);
                        } else {

                            String nameString = CommonFunctions.getBigThumbImageName(imageName);
                            mImageFetcher.loadImage(directoryUrl + nameString, catchImageViewArray[i][j]);
                        }
                    }
                    else {

                        if (AppInstanceData.noCatchImage != null) {
                            
                            catchImageViewArray[i][j].setImageBitmap(AppInstanceData.noCatchImage);
                        }
                    }
                }
                else {

                    // An empty name at slot j hides slots j through 3 and ends the row. Trace with
                    // names A, B, empty, empty: slots 0 and 1 load, j=2 hides slots 2 and 3, then
                    // break. If the first name is empty, j=0 hides all four slots. At j=1 the
                    // no-catch bitmap is set on slot 1 before it is hidden.
                    if (j == 1) {

                        if (AppInstanceData.noCatchImage != null) {
                            
                            catchImageViewArray[i][j].setImageBitmap(AppInstanceData.noCatchImage);
                        }
                    }

                    // Hide this and all following gallery slots
                    for (int k = j; k < 4; k++) {

                        thumbGalleryLayoutArray[i].setGalleryVisibilityAt(k, false);
                    }

                    break;
                }
            }
        }
    }
    
    
    /**
     * Returns the connectivity result. When it is false and launchAlert is true, it also shows the
     * no-connection alert. Every caller here passes true.
     */
    private boolean checkForValidConnection(boolean launchAlert) {
        
        boolean connectionExists = IOUtils.checkConnectivity(this);
        
        if (connectionExists == false) {
            
            if (launchAlert == true) {
                
                this.displayNoConnectionAlert();
            }
            
            return false;
        }
        
        return true;
    }
    
    private void displayNoConnectionAlert() {
        
        // Only the previous alert is replaced, so an open login fragment stays in place.
        this.dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.otherAccountMainRelativeLayout, 50, this.getResources().getString(R.string.sorry), this.getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);
    }
    
    /**
     * Back closes open floating fragments first and leaves the activity only when none were open.
     * For example, with an alert shown, the first back dismisses it and the second finishes the
     * screen.
     */
    @Override
    public void onBackPressed() {
        
        boolean fragmentsAreVisible = this.dismissAllFragments();
        
        if (fragmentsAreVisible == false) {
            
            super.onBackPressed();
        }
    }
    
    /**
     * Each dismiss call sits on the left of || so it always runs. With the operands swapped, the
     * short circuit would skip the later dismissals once one returned true. Returns whether any
     * fragment was open.
     */
    private boolean dismissAllFragments() {
        
        boolean fragmentShown = this.dismissAlertFloatingFragment();
        fragmentShown = this.dismissLoginFloatingFragment() || fragmentShown;
        fragmentShown = this.dismissNotLoggedInAlertFloatingFragment() || fragmentShown;
        
        return fragmentShown;
    }
    
    /**
     * Returns true only if an alert was open. Because the field is reset, a second call returns
     * false.
     */
    private boolean dismissAlertFloatingFragment() {
        
        if (alertFloatingFragment != null) {
            
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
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
    
    private boolean dismissNotLoggedInAlertFloatingFragment() {
        
        if (notLoggedInAlertFloatingFragment != null) {
            
            notLoggedInAlertFloatingFragment.removeFragment();
            notLoggedInAlertFloatingFragment = null;
            return true;
        }
        
        return false;
    }
    
    /**
     * Dispatches on the action string. For dialog replies, CALLING_ENTITY tells which dialog
     * answered and RESULT gives the chosen option.
     */
    @Override
    public void performBroadcastAction(Context context, Intent intent, String action) {
        
        // For an undefined or invalid session, open dialogs are replaced by the session warning
        // and the busy indicator is hidden.
        if (action.equals("Undefined SessionID") || action.equals("Invalid SessionID") == true) {
            
            this.dismissAllFragments();
            
            alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.otherAccountMainRelativeLayout, TAG);
            
            intent.getStringExtra("ERROR_ENTITY");

            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
        }
        else if (action.equals("ERROR_WITH_STRING")) {
            
            // Errors are routed by the ERROR_ENTITY service name. Any other entity value is
            // ignored here.
            String intentServiceName = intent.getStringExtra("ERROR_ENTITY");
            
            if (intentServiceName.equals("GetAccountForUserIntentService") == true) {
                
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
                this.dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.otherAccountMainRelativeLayout, 50, this.getResources().getString(R.string.sorry), context.getString(R.string.an_error_occurred_while_trying_to_get_data_for_this_user), this, TAG);
            }
            else if (intentServiceName.equals("FollowUnFollowUserIntentService") == true) {
                
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
                this.dismissAllFragments();
                
                // Any saved type other than FOLLOW, including an empty one, shows the unfollow
                // error message.
                if (savedFollowTypeRequest.equals("FOLLOW") == true) {
                    
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.otherAccountMainRelativeLayout, 50, this.getResources().getString(R.string.sorry), this.getResources().getString(R.string.an_error_occurred_while_trying_to_follow_this_user), this, TAG);
                }
                else {
                    
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.otherAccountMainRelativeLayout, 50, this.getResources().getString(R.string.sorry), this.getResources().getString(R.string.an_error_occurred_while_trying_to_unfollow_this_user), this, TAG);
                }
            }
        }
        else if (action.equals("ERROR_NO_STRING")) {
            
            // Handled the same way as ERROR_WITH_STRING.
            String intentServiceName = intent.getStringExtra("ERROR_ENTITY");
            
            if (intentServiceName.equals("GetAccountForUserIntentService")) {
                
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
                this.dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.otherAccountMainRelativeLayout, 50, this.getResources().getString(R.string.sorry), context.getString(R.string.an_error_occurred_while_trying_to_get_data_for_this_user), this, TAG);
            }
            else if (intentServiceName.equals("FollowUnFollowUserIntentService")) {
                
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
                this.dismissAllFragments();
                
                if (savedFollowTypeRequest.equals("FOLLOW") == true) {
                    
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.otherAccountMainRelativeLayout, 50, this.getResources().getString(R.string.sorry), this.getResources().getString(R.string.an_error_occurred_while_trying_to_follow_this_user), this, TAG);
                }
                else {
                    
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.otherAccountMainRelativeLayout, 50, this.getResources().getString(R.string.sorry), this.getResources().getString(R.string.an_error_occurred_while_trying_to_unfollow_this_user), this, TAG);
                }
            }
        }
        //LoginFragment Results//
        else if (action.equals("LOGIN_FLOATING_FRAGMENT")) {
            
            // Acts only on replies tagged with this screen's login tag, which is the tag used when
            // the login fragment is opened below.
            if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_" + "LOGIN_FLOATING_FRAGMENT")) {
                
                String dismiss = intent.getStringExtra("RESULT");
                
                // SUCCESS or a dismissal closes the login fragment. Any other result leaves it
                // open.
                if (dismiss.equals("SUCCESS") == true || dismiss.equals("DISMISS_LOGIN_FLOATING_FRAGMENT") == true)
                    this.dismissLoginFloatingFragment();
            }
        }
        //AlertFragment Replies//
        else if (action.equals("ALERT_FRAGMENT_RESULT")) {
            
            // A YES reply with a connection replaces open dialogs with the login fragment. NO or a
            // dismissal just closes the dialogs.
            if (intent.getStringExtra("CALLING_ENTITY").equals("DISPLAY_LOGIN_FRAGMENT") == true) {
                
                boolean connectionExists;
                
                String option = intent.getStringExtra("RESULT");
                
                if (option.equals("YES") == true) {
                    
                    connectionExists = this.checkForValidConnection(true);
                    
                    if (connectionExists == true) {
                        
                        this.dismissAllFragments();
                        
                        loginFloatingFragment = DialogUtils.LoginFragment(R.id.otherAccountMainRelativeLayout, 50, this, TAG + "_" + "LOGIN_FLOATING_FRAGMENT");
                    }
                }
                else if (option.equals("NO") == true || option.equals("DISMISS_ALERT_FLOATING_FRAGMENT") == true) {
                    
                    this.dismissAllFragments();
                }
            }
            else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG) == true) {
                
                String option = intent.getStringExtra("RESULT");
                
                if (option.equals("OK") == true) {
                    
                    this.dismissAlertFloatingFragment();
                }
                else if (option.equals("DISMISS_ALERT_FLOATING_FRAGMENT") == true) {
                    
                    this.dismissAlertFloatingFragment();
                }
            }
            else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_" + "FOLLOW") == true) {
                
                String option = intent.getStringExtra("RESULT");
                
                if (option.equals("YES") == true) {
                    
                    this.dismissAllFragments();
                    
                    boolean userIsLoggedIn = AppInstanceData.myAppData.getIsUserLoggedIn();
                    
                    if (userIsLoggedIn == false) {
                        
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.otherAccountMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), this, TAG);
                    }
                    else {
                        
                        boolean connectionExists = this.checkForValidConnection(true);
                        
                        if (connectionExists == true) {
                            
                            Intent followUnFollowIntent = new Intent(this, GetDataFromServerServices.FollowUnFollowUserIntentService.class);
                            
                            followUnFollowIntent.putExtra("FOLLOW_TYPE", "FollowUser");
                            followUnFollowIntent.putExtra("TARGET_USERIDX", String.valueOf(userInfo.getUseridx()));
                            
                            // The busy flag and saved type are set before the service starts.
                            // Button presses during the request then show the busy toast, and the
                            // error branches pick the follow message.
                            AppInstanceData.isfollowUnfollowingUser = true;
                            savedFollowTypeRequest = "FOLLOW";
                            
                            busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                            
                            this.startService(followUnFollowIntent);
                        }
                    }
                }
                else if (option.equals("NO") == true || option.equals("DISMISS_ALERT_FLOATING_FRAGMENT") == true) {
                    
                    this.dismissAllFragments();
                }
            }
            else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_" + "UNFOLLOW") == true) {
                
                String option = intent.getStringExtra("RESULT");
                
                if (option.equals("YES") == true) {
                    
                    this.dismissAllFragments();
                    
                    boolean userIsLoggedIn = AppInstanceData.myAppData.getIsUserLoggedIn();
                    
                    if (userIsLoggedIn == false) {
                        
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.otherAccountMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), this, TAG);
                    }
                    else {
                        
                        boolean connectionExists = this.checkForValidConnection(true);
                        
                        if (connectionExists == true) {
                            
                            Intent followUnfollowIntent = new Intent(this, GetDataFromServerServices.FollowUnFollowUserIntentService.class);
                            
                            followUnfollowIntent.putExtra("FOLLOW_TYPE", "UnfollowUser");
                            followUnfollowIntent.putExtra("TARGET_USERIDX", String.valueOf(userInfo.getUseridx()));
                            savedFollowTypeRequest = "UNFOLLOW";
                            
                            AppInstanceData.isfollowUnfollowingUser = true;
                            busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                            
                            this.startService(followUnfollowIntent);
                        }
                    }
                }
                else if (option.equals("NO") == true || option.equals("DISMISS_ALERT_FLOATING_FRAGMENT") == true) {
                    
                    this.dismissAllFragments();
                }
            }
        }
        else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            
            // Replaces open dialogs with an OK alert whose text comes from the "message" extra.
            this.dismissAllFragments();
            
            String title = this.getResources().getString(R.string.new_notification);
            Bundle extras = intent.getExtras();
            String message = extras.getString("message");
            
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.otherAccountMainRelativeLayout, 50, title, message, this, TAG);
        }
        else if (action.equals("REFRESH_CATCHES_ACTIVITY") == true) {
            
            // Opens the refresh screen for the viewed user, passing the screen name and the id as
            // a string.
            Intent refreshIntent = new Intent(this, RefreshCatchesActivity.class);
            refreshIntent.putExtra("USER_SCREEN_NAME", userInfo.getUserScreenName());
            refreshIntent.putExtra("USER_IDX", String.valueOf(userInfo.getUseridx()));
            OtherAccountActivity.this.startActivity(refreshIntent);
        }
        else if (action.equals("PUSH_MAP_ACTIVITY") == true) {
            
            // The map screen needs a logged-in viewer and a connection. Each missing condition
            // shows its alert instead.
            boolean userIsLoggedIn = AppInstanceData.myAppData.getIsUserLoggedIn();
            
            if (userIsLoggedIn == false) {
                
                this.dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.otherAccountMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), OtherAccountActivity.this, TAG);
            }
            else {
                
                boolean connectionExists = this.checkForValidConnection(true);
                
                if (connectionExists == true) {
                    
                    Intent pushMapIntent = new Intent(this, PushMapActivity.class);
                    
                    pushMapIntent.putExtra("USER_SCREEN_NAME", userInfo.getUserScreenName());
                    pushMapIntent.putExtra("USER_IDX", String.valueOf(userInfo.getUseridx()));
                    
                    OtherAccountActivity.this.startActivity(pushMapIntent);
                }
            }
        }
        else if (action.equals("DID_FINISH_GETTING_ACCOUNT_FOR_USER") == true) {
            
            // The result is read from shared AppInstanceData fields, not from the intent, and both
            // must be present for updateUI to run.
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            
            if (AppInstanceData.catchDataListOtherAccount != null && AppInstanceData.userInfoOtherAccount != null) {
                
                this.updateUI(AppInstanceData.userInfoOtherAccount, AppInstanceData.catchDataListOtherAccount);
            }
        }
        else if (action.equals("DID_FINISH_FOLLOW_UNFOLLOW") == true) {
            
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            // "FollowUser" marks the user as followed, and any other type marks them as not
            // followed. userInfo is updated so the next press offers the opposite action.
            if (intent.hasExtra("FOLLOW_TYPE")) {
                
                String successMessage;
                
                if (intent.getStringExtra("FOLLOW_TYPE").equals("FollowUser")) {
                    
                    userInfo.setUserImFollowing(true);
                    this.followButtonTextView.setText(R.string.unfollow);
                    successMessage = context.getString(R.string.you_are_now_following_this_user);
                    
                }
                else {
                    
                    userInfo.setUserImFollowing(false);
                    this.followButtonTextView.setText(R.string.follow);
                    successMessage = context.getString(R.string.you_are_no_longer_following_this_user);
                }
                
                // A success alert replaces any open dialogs.
                this.dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.otherAccountMainRelativeLayout, 50, this.getResources().getString(R.string.success), successMessage, this, TAG);
            }
        }
    }
}
