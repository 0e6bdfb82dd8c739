/*
 * Runs the account settings screen, which shows the signed-in user's name, profile picture,
 * privacy, home city, unit system and Facebook status, and lets the user change each of them. Each
 * tap opens a floating fragment inside the main relative layout. Its answer comes back through
 * performBroadcastAction, matched by action and by a CALLING_ENTITY string built from TAG plus a
 * suffix. Changes that need the server start an intent service while a BusyFragment covers the
 * screen, and the matching completion or error broadcast removes it and refreshes the labels from
 * the local database. A newly picked profile picture is accepted in onActivityResult but uploaded
 * only in the following onResume, through the didSetNewProfileImage flag.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.GenericEditTextFragment;
import com.velnevel.fishhunter.floatingFragments.LoginFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.PasswordFloatingFragment;
import com.velnevel.fishhunter.fragments.BusyFragment;
import com.velnevel.fishhunter.fragments.ProfilePanelFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.MediaKernel;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.File;
import java.util.Locale;

public class MyAccountActivity extends BroadcastFragmentActivity {
    /**
     * TAG is the runtime class name. It is used as the log tag and as the fragment tag for the
     * password and home city fragments, and it is the base of every CALLING_ENTITY string, so a
     * broadcast is recognised as answering this screen by comparing against it.
     */
    private final String TAG = this.getClass().getName();
    /**
     * Set at the top of onCreate from CommonFunctions.getUnixTimestamp(); it is public and static,
     * so it can be read without an instance of this activity.
     */
    public static double startMiliTime;
    /**
     * The three request codes go to DialogUtils.selectPictureDialog and are told apart in
     * onActivityResult, so they must stay distinct from each other.
     */
    private final int REQUEST_CODE_PICTURE_LIBRARY = 1;
    private final int REQUEST_CODE_CAMERA = 2;
    private final int REQUEST_CODE_SONAR_GALLERY = 3;
    private ProfilePanelFragment profilePanelFragment;
    private ImageView userProfileImageView;
    private LinearLayout userProfileImageViewLinearLayout;
    private TextView privacyValueTextView;
    private TextView weightMeasuresValueTextView;
    private TextView homecityValueTextView;
    private TextView facebookValueTextView;
    private AlertFloatingFragment alertFloatingFragment;
    private BusyFragment busyFragment;
    private LoginFloatingFragment loginFloatingFragment;
    /**
     * Set to true in onActivityResult once a new picture bitmap is accepted. onResume clears it
     * and starts the upload service, so each accepted picture triggers one upload.
     */
    private boolean didSetNewProfileImage;
    /**
     * Each floating fragment has its own field so that dismissAllFragments can remove it; the
     * dismiss helpers set the field back to null after removal.
     */
    private AlertFloatingFragment privacyAlertFloatingFragment;
    private AlertFloatingFragment notLoggedInAlertFloatingFragment;
    private GenericEditTextFragment homeCityFloatingFragment;
    private PasswordFloatingFragment passwordFloatingFragment;
    private RelativeLayout changeProfilePicRelativeLayout;
    private ImageView headerCameraButtonImageView;
    /**
     * Subdirectory name handed to SonarImageCacheParams for the fetcher's thumbnail cache.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Base URL; onResume appends the big-thumb image name to it to form the address the fetcher
     * loads.
     */
    private String directoryUrl;
    /**
     * Image fetcher used to load the profile picture.
     */
    private SonarImageFetcher mImageFetcher;
    /**
     * Image thumbnail size in pixels.
     */
    private int mImageThumbSize;
    /**
     * LayoutParams for the profile picture
     */
    private LinearLayout.LayoutParams mImageViewLayoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The timestamp is taken before super.onCreate, so it marks the earliest point of this
        // screen's creation.
        startMiliTime = CommonFunctions.getUnixTimestamp();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        directoryUrl = Constants.IMAGES_URL;
        // MATCH_PARENT in both directions makes the profile image view created in code fill its
        // container.
        mImageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Must follow setContentView, because it looks up views and the profile panel fragment
        // from the inflated layout.
        createAndControlReferences();
    }

    private void createAndControlReferences() {
        TextView activityTitleTextView = (TextView) findViewById(R.id.settingsActivityTitleTextView);
        // Uppercasing with Locale.ENGLISH keeps the title independent of the device language, for
        // example Turkish dotted-i rules. This line needs AppInstanceData.myUserInfo to be
        // populated before the screen opens.
        activityTitleTextView.setText(AppInstanceData.myUserInfo.getUserScreenName().toUpperCase(Locale.ENGLISH));
        profilePanelFragment = (ProfilePanelFragment) getSupportFragmentManager().findFragmentById(R.id.profilePanelFragment);
        // The profile panel opens its own floating fragments in the same container as this
        // activity's, so everything overlays one layout.
        profilePanelFragment.setFloatingFragmentContainerId(R.id.myAccountMainRelativeLayout);
        userProfileImageViewLinearLayout = (LinearLayout) findViewById(R.id.userProfileImageViewLinearLayout);
        // The image view is built in code as a SonarRecyclingImageView, the type that
        // mImageFetcher loads into in onResume.
        userProfileImageView = new SonarRecyclingImageView(this);
        userProfileImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        userProfileImageView.setLayoutParams(mImageViewLayoutParams);
        userProfileImageViewLinearLayout.addView(userProfileImageView);
        // Tapping the picture opens PictureActivity only when the user has a stored profile image
        // name. If that file is already in the local cache the screen opens offline; otherwise a
        // connection is required, and checkForValidConnection(true) shows the no-connection alert
        // when there is none.
        userProfileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start PictureActivity for this image
                if (CommonFunctions.checkForNonEmptyAndNonNullString(AppInstanceData.myUserInfo.getUserProfileImage())) {
                    Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(MyAccountActivity.this, PictureActivity.class);
                    intent.putExtra("IMAGE_NAME", AppInstanceData.myUserInfo.getUserProfileImage());
                    intent.putExtra("USER_IDX", String.valueOf(AppInstanceData.myUserInfo.getUseridx()));
                    intent.putExtra("IMAGE_NOTES", AppInstanceData.myUserInfo.getUserScreenName());
                    intent.putExtra("IMAGE_MODE", 0);
                    if (CommonFunctions.checkForFileInCache(AppInstanceData.myUserInfo.getUserProfileImage(), CommonFunctions.getCacheDir(MyAccountActivity.this))) {
                        MyAccountActivity.this.startActivity(intent);
                    } else {
                        if (MyAccountActivity.this.checkForValidConnection(true)) {
                            MyAccountActivity.this.startActivity(intent);
                        }
                    }
                }
            }
        });

        privacyValueTextView = (TextView) findViewById(R.id.my_account_privacy_value_textview);
        weightMeasuresValueTextView = (TextView) findViewById(R.id.my_account_weight_measures_value_textview);
        homecityValueTextView = (TextView) findViewById(R.id.my_account_home_city_value_textview);
        facebookValueTextView = (TextView) findViewById(R.id.my_account_facebook_value_textview);
        changeProfilePicRelativeLayout = (RelativeLayout) findViewById(R.id.header_camera_button_relativelayout);
        headerCameraButtonImageView = (ImageView) findViewById(R.id.headerCameraButtonImageView);
        // The listener tints the camera icon while it is pressed. onSuccessfulClick runs after a
        // completed tap and returns true whether or not the picker was shown.
        changeProfilePicRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(headerCameraButtonImageView) {
            @Override
            public boolean onSuccessfulClick() {
                if (checkForValidConnection(true)) {
                    // The camera writes to this file. The REQUEST_CODE_CAMERA branch of
                    // onActivityResult reads the same file name back, so the two names must stay
                    // identical.
                    Uri photoUri = Uri.fromFile(new File(Environment
                            .getExternalStorageDirectory(),
                            "fishhunter_profile_picture.jpg"));
                    // Clears every open floating fragment first, so none is left over the picker
                    // dialog or over the screen when the user returns.
                    dismissAllFragments();
                    // One dialog offers the photo library, the camera and the sonar gallery. Each
                    // choice reports back under its own request code, and photoUri is where a
                    // camera shot is saved.
                    DialogUtils.selectPictureDialog(MyAccountActivity.this, REQUEST_CODE_PICTURE_LIBRARY, REQUEST_CODE_CAMERA, REQUEST_CODE_SONAR_GALLERY, photoUri);
                }
                return true;
            }
        });

        RelativeLayout passwordLayout = (RelativeLayout) findViewById(R.id.my_account_password_relativelayout);
        RelativeLayout homeCityLayout = (RelativeLayout) findViewById(R.id.my_account_homecity_relativelayout);
        RelativeLayout privacyLayout = (RelativeLayout) findViewById(R.id.my_account_privacy_relativelayout);
        RelativeLayout weightMeasuresLayout = (RelativeLayout) findViewById(R.id.my_account_weightmeasure_relativelayout);

        // Two-button alert where the left button means metric and the right means imperial. The
        // choice returns as ALERT_FRAGMENT_RESULT with CALLING_ENTITY TAG +
        // "_WEIGHT_MEASURE_RESULT".
        weightMeasuresLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.customFloatingFragment(R.id.myAccountMainRelativeLayout,
                        50,
                        getResources().getString(R.string.weight_and_measures),
                        getResources().getString(R.string.choose_your_measurement_type),
                        getResources().getString(R.string.metric),
                        getResources().getString(R.string.imperial),
                        MyAccountActivity.this,
                        TAG + "_WEIGHT_MEASURE_RESULT");
            }
        });
        // Two-button alert where the left button means private and the right means public. The
        // choice returns as ALERT_FRAGMENT_RESULT with CALLING_ENTITY TAG + "_PRIVACY_SETTINGS".
        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllFragments();
                privacyAlertFloatingFragment = DialogUtils.customFloatingFragment(R.id.myAccountMainRelativeLayout,
                        50,
                        getResources().getString(R.string.privacy_settings),
                        getResources().getString(R.string.choose_your_account_type),
                        getResources().getString(R.string.text_private),
                        getResources().getString(R.string.text_public),
                        MyAccountActivity.this,
                        TAG + "_PRIVACY_SETTINGS");
            }
        });
        passwordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllFragments();
                passwordFloatingFragment = new PasswordFloatingFragment();
                Bundle args = new Bundle();
                args.putString("CALLING_ENTITY", MyAccountActivity.this.TAG + "_PASSWORD_FLOATING_FRAGMENT");
                passwordFloatingFragment.setArguments(args);
                FragmentManager fm = MyAccountActivity.this.getSupportFragmentManager();
                // The password and home city fragments are both added under the tag TAG. This
                // check keeps a second one from being added while a fragment with that tag is
                // still registered.
                if (fm.findFragmentByTag(TAG) == null) {
                    fm.beginTransaction().add(R.id.myAccountMainRelativeLayout, passwordFloatingFragment, TAG).commit();
                }
            }
        });
        homeCityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllFragments();
                homeCityFloatingFragment = new GenericEditTextFragment();
                Bundle args = new Bundle();
                args.putString("CALLING_ENTITY", MyAccountActivity.this.TAG + "_HOME_CITY_FLOATING_FRAGMENT");
                args.putString("GENERIC_EDIT_TEXT_FRAGMENT_TITLE", "SET HOME CITY");
                // The edit field is prefilled with the current city only when one is stored;
                // otherwise the fragment gets no start text.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(AppInstanceData.myUserInfo.getHomeCity())) {
                    args.putString("GENERIC_EDIT_TEXT_FRAGMENT_START_TEXT", AppInstanceData.myUserInfo.getHomeCity());
                }
                homeCityFloatingFragment.setArguments(args);
                FragmentManager fm = MyAccountActivity.this.getSupportFragmentManager();
                if (fm.findFragmentByTag(TAG) == null) {
                    fm.beginTransaction().add(R.id.myAccountMainRelativeLayout, homeCityFloatingFragment, TAG).commit();
                }

            }
        });

        // The thumbnail size comes from a dimension resource in pixels and sets the size the
        // fetcher decodes images to.
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_smallthumbnail_size);
        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        SonarImageCache.SonarImageCacheParams cacheParams =
                new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
        // The memory cache for thumbnails is given a quarter of the app's memory.
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
        mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
        // No loading placeholder is supplied.
        mImageFetcher.setLoadingImage(null);
        // The cache is attached through the fragment manager, and the fetcher must have its cache
        // before onResume calls loadImage.
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Shared static state is saved every time the screen leaves the foreground, and the
        // foreground flag is cleared for other code that reads it.
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;

        // Work is unpaused and pending loads are told to stop early; onResume reverses the
        // early-exit flag. The cache is then flushed while the activity is paused.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onStart() {
        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Profile Screen");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cache is closed only when the activity is destroyed, after the pause-time flush.
        mImageFetcher.closeCache();
    }

    @Override
    public void onResume() {
        // Runs before super.onResume and before the refresh below, because every update method
        // here reads AppInstanceData.myUserInfo, myAppData or myFhDbHelper.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        super.onResume();
        mImageFetcher.setExitTasksEarly(false);
        // Loads AppInstanceData.anonymousFishhunterImage, which the branch below draws when the
        // user has no profile image name.
        NewCommonFunctions.loadAnonymousFishhunterImage(this);
        updatePrivacyUIFromDB();
        updateHomeCityUIFromDB();
        // Passes the in-memory unit setting. The method writes it to t_settings, reads it back and
        // sets both the label and AppInstanceData.isMetric from the stored value.
        updateIsMetricUIFromDB(AppInstanceData.isMetric);
        updateFacebookStatus();
        profilePanelFragment.updateFragmentWithUserInfo(AppInstanceData.myUserInfo);
        // A new picture is already on screen from onActivityResult, so this branch only uploads
        // it. The flag is cleared first so a later resume does not upload again, and the busy
        // overlay stays until an EDIT_ACCOUNT_INFO or error broadcast removes it.
        if (didSetNewProfileImage) {
            didSetNewProfileImage = false;
            showBusyFragment();
            Intent myAccountEditIntent = new Intent(this, MasterUploaderServices.EditAccountForUserIntentService.class);
            this.startService(myAccountEditIntent);
        } else {
            if (CommonFunctions.checkForNonEmptyAndNonNullString(AppInstanceData.myUserInfo.getUserProfileImage())) {
                if (CommonFunctions.checkForNonEmptyAndNonNullString(AppInstanceData.myUserInfo.getUserProfileImage())) {
                    // The stored image name is turned into its big-thumb variant, appended to
                    // directoryUrl, and loaded asynchronously into the image view through the
                    // fetcher's cache.
                    String imageName = CommonFunctions.getBigThumbImageName(AppInstanceData.myUserInfo.getUserProfileImage());
                    mImageFetcher.loadImage(directoryUrl + imageName, userProfileImageView);
                } else {
                    if (AppInstanceData.anonymousFishhunterImage != null) {
                        userProfileImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                    }
                }
            } else {
                // Without a profile image name, the anonymous image is scaled to 80 by 80 pixels
                // with filtering and shown instead.
                Bitmap scaledGdImage = Bitmap.createScaledBitmap(AppInstanceData.anonymousFishhunterImage, 80, 80, true);
                userProfileImageView.setImageBitmap(scaledGdImage);
            }
        }

    }

    /**
     * Show busy fragment.
     */
    public void showBusyFragment() {
        // The call is idempotent: while busyFragment is non-null a second call adds nothing. A
        // non-null busyFragment also makes onBackPressed ignore the back key.
        if (busyFragment == null) {
            busyFragment = new BusyFragment();
            FragmentManager fManager = getSupportFragmentManager();
            FragmentTransaction fTransaction = fManager.beginTransaction();
            fTransaction.add(R.id.myAccountMainRelativeLayout, busyFragment);
            fTransaction.commit();
        }
    }

    /**
     * Hide busy fragment.
     */
    public void hideBusyFragment() {
        // The field is nulled after removal, so the next showBusyFragment adds a fresh overlay and
        // back navigation works again.
        if (busyFragment != null) {
            busyFragment.removeFragment();
            busyFragment = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled, so a cancelled picker leaves the current picture
        // and flag untouched.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICTURE_LIBRARY) {
                // The library branch resolves the returned content URI to a file path with
                // MediaKernel and loads it through sanitizeImageForSize. A null bitmap means the
                // image could not be used, and the user sees a "not accessible" alert.
                Uri selectedImageUri = data.getData();
                String path = MediaKernel.getPath(getApplicationContext(), selectedImageUri);
                Bitmap takenBitmap = NewCommonFunctions.sanitizeImageForSize(Uri.parse(path));
                if (takenBitmap != null) {
                    // The accepted bitmap is kept in AppInstanceData.newProfileImageBitmap, shown
                    // at once, and flagged so the next onResume starts the upload.
                    AppInstanceData.newProfileImageBitmap = takenBitmap;
                    userProfileImageView.setImageBitmap(takenBitmap);
                    didSetNewProfileImage = true;
                } else {
                    // Any current alert is removed before the new one is created, so
                    // alertFloatingFragment refers to the only alert on screen.
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.myAccountMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.the_image_you_chose_is_not_accessible), MyAccountActivity.this, TAG);
                }
            } else if (requestCode == REQUEST_CODE_CAMERA) {
                // The file given to the camera as photoUri is read, whether or not a result
                // intent is returned.
                    Bitmap takenBitmap = NewCommonFunctions.sanitizeImageForSize(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "fishhunter_profile_picture.jpg")));
                    // The same success and failure handling as the library branch, applied to the
                    // camera file.
                    if (takenBitmap != null) {
                        AppInstanceData.newProfileImageBitmap = takenBitmap;
                        userProfileImageView.setImageBitmap(takenBitmap);
                        didSetNewProfileImage = true;
                    } else {
                        dismissAlertFloatingFragment();
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.myAccountMainRelativeLayout, 50,
                                getString(R.string.sorry),
                                getString(R.string.the_image_you_chose_is_not_accessible),
                                MyAccountActivity.this, TAG);
                    }
            } else if (requestCode == REQUEST_CODE_SONAR_GALLERY) {
                // The sonar gallery returns only an image name. The bitmap is read from the sonar
                // image cache directory, and only if that file exists there. A missing extra,
                // missing file or unreadable bitmap is ignored silently, with no alert, unlike the
                // other two branches.
                if (data != null && data.hasExtra("SONAR_IMAGE_NAME")) {
                    String sonarImageName = data.getStringExtra("SONAR_IMAGE_NAME");
                    File sonarImageDir = NewCommonFunctions.getSonarImageCacheDir(getApplicationContext());
                    if (CommonFunctions.checkForFileInCache(sonarImageName, sonarImageDir)) {
                        Bitmap takenBitmap = CommonFunctions.getBitmapFromLocalDrive(sonarImageName, sonarImageDir);
                        if (takenBitmap != null) {
                            AppInstanceData.newProfileImageBitmap = takenBitmap;
                            userProfileImageView.setImageBitmap(takenBitmap);
                            didSetNewProfileImage = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the privacy value from t_user_data, where 1 shows the private label and any other
     * value shows the public one. A null result means there is no data; it is only logged and the
     * label is left as it was.
     */
    private void updatePrivacyUIFromDB() {
        Integer privacyInt = AppInstanceData.myFhDbHelper.getIntFromDatabase("t_user_data", null,
                1);
        if (privacyInt == null) {
            Log.e(TAG, "there should be t_user_data");
        } else {
            String privacy;
            if (privacyInt.equals(1)) {
                privacy = getResources().getString(R.string.private_string);
            } else {
                privacy = getResources().getString(R.string.public_string);
            }
            privacyValueTextView.setText("" + privacy);
        }
    }

    private void updateHomeCityUIFromDB() {
        // A null city is only logged. An empty city shows the unknown-location text. A city longer
        // than 15 characters is uppercased and cut to its first 12 characters plus "...", so "San
        // Francisco CA" (16 characters) becomes "SAN FRANCISC...", while a 15-character name is
        // shown in full.
        String cityString = AppInstanceData.myFhDbHelper.getStringFromDatabase("t_user_data", null,
                0);
        if (cityString == null) {
            Log.e(TAG, "there should be t_user_data");
        } else {
            if (cityString.isEmpty()) {
                homecityValueTextView.setText(getResources().getString(R.string.unknown_location));
            } else {
                if (cityString.length() > 15) {
                    homecityValueTextView.setText(cityString.toUpperCase(Locale.ENGLISH).substring(0, 12) + "...");
                } else {
                    homecityValueTextView.setText(cityString.toUpperCase(Locale.ENGLISH));
                }
            }
            homecityValueTextView.invalidate();
        }
    }


    /**
     * The label changes only for a logged-in user. If nobody is logged in, the text set by the
     * layout or an earlier call is kept.
     */
    private void updateFacebookStatus() {
        if (AppInstanceData.myAppData.getIsUserLoggedIn()) {
            if (AppInstanceData.myAppData.getLastLoginType() == 1) {/// facebook
                if (NewCommonFunctions.checkFacebookSession(this)) {
                    facebookValueTextView.setText(getResources().getString(R.string.connected));
                } else {
                    /// facebook session expired.
                    facebookValueTextView.setText(getResources().getString(R.string.session_expired));
                }
            } else {
                /// the user is logged in but is not logged in using facebook.
                facebookValueTextView.setText(getResources().getString(R.string.not_connected));
            }
        }
    }

    /**
     * The given preference is stored as 1 or 0 in the isMetric row of t_settings and read back at
     * once. Both AppInstanceData.isMetric and the label then follow the stored value rather than
     * the argument.
     */
    private void updateIsMetricUIFromDB(boolean isMetric) {
        ContentValues newCV = new ContentValues();
        newCV.put("setting_name", "isMetric");
        if (isMetric) {
            newCV.put("setting_value", 1);

        } else {
            newCV.put("setting_value", 0);
        }
        AppInstanceData.myFhDbHelper.updateDatabase("t_settings",
                "setting_name='isMetric'",
                newCV);
        Integer isMetricInt = AppInstanceData.myFhDbHelper.getIntFromDatabase("t_settings",
                "setting_name='isMetric'",
                2);
        AppInstanceData.isMetric = isMetricInt.equals(1);
        if (AppInstanceData.isMetric) {
            weightMeasuresValueTextView.setText(getResources().getString(R.string.metric));
        } else {
            weightMeasuresValueTextView.setText(getResources().getString(R.string.imperial));
        }
        weightMeasuresValueTextView.invalidate();
    }

    /**
     * "LEFT" selects metric. "RIGHT", or any other string, leaves isMetric false and selects
     * imperial. This is a local-only change with no server request.
     */
    private void broadcastActionWeightMeasure(String result) {
        boolean isMetric = false;
        if (result.equals("LEFT")) {
            isMetric = true;
        } else if (result.equals("RIGHT")) {
            isMetric = false;
        }
        updateIsMetricUIFromDB(isMetric);
    }

    /**
     * "LEFT" maps to PRIVATE and "RIGHT" to PUBLIC. Any other result leaves action empty, so
     * neither condition below matches and nothing is sent. For example, choosing LEFT on an
     * account that is already private sends no request and shows no busy overlay.
     */
    private void broadcastActionPrivacy(String result) {
        String action = "";
        boolean isPrivate = false;
        if (result.equals("LEFT")) {
            action = "PRIVATE";
            isPrivate = true;
        } else if (result.equals("RIGHT")) {
            action = "PUBLIC";
        }
        // only request a change when the chosen status differs from the current one
        if ((action.equals("PRIVATE") && !AppInstanceData.myUserInfo.getIsPrivateAccount()) || (action.equals("PUBLIC") && AppInstanceData.myUserInfo.getIsPrivateAccount())) {
            // The overlay stays until CHANGE_PRIVACY_STATUS, or an error broadcast naming
            // ChangePrivacyStatusIntentService, reaches performBroadcastAction.
            showBusyFragment();
            Intent privacyIntent = new Intent(MyAccountActivity.this, MasterUploaderServices.ChangePrivacyStatusIntentService.class);
            privacyIntent.putExtra("IS_PRIVATE", isPrivate);
            MyAccountActivity.this.startService(privacyIntent);
        }
    }

    /**
     * Returns IOUtils.checkConnectivity's answer. When there is no connection and the flag is set,
     * it also replaces the current alert with the no-connection message; every call in this class
     * passes true.
     */
    private boolean checkForValidConnection(boolean shouldDisplayAlertIfNotConnected) {
        boolean isConnected = true;
        if (!IOUtils.checkConnectivity(MyAccountActivity.this)) {
            if (shouldDisplayAlertIfNotConnected) {
                displayNoConnectionAlert();
            }
            isConnected = false;
        }
        return isConnected;
    }

    /**
     * The previous alert is dismissed first, because alertFloatingFragment holds only one alert at
     * a time.
     */
    private void displayNoConnectionAlert() {
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.myAccountMainRelativeLayout, 50,
                getResources().getString(R.string.sorry),
                getResources().getString(R.string.you_need_a_valid_internet_connection),
                MyAccountActivity.this, TAG);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the busy overlay is shown, so the user cannot leave with a
        // request in flight; hideBusyFragment makes back work again.
        if (busyFragment == null) {
            super.onBackPressed();
        }
    }

    /**
     * Closes the profile panel's fragments and then each floating fragment of this screen. Every
     * helper checks for null, so calling this with nothing open does no harm.
     */
    private void dismissAllFragments() {
        profilePanelFragment.dismissAllFragments();
        dismissAlertFloatingFragment();
        dismissLoginFloatingFragment();
        dismissHomeCityFloatingFragment();
        dismissPasswordFragment();
        dismissPrivacyAlertFloatingFragment();
        dismissNotLoggedInAlertFloatingFragment();
    }

    private void dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    private void dismissLoginFloatingFragment() {
        if (loginFloatingFragment != null) {
            loginFloatingFragment.removeFragment();
            loginFloatingFragment = null;
        }
    }

    private void dismissNotLoggedInAlertFloatingFragment() {
        if (notLoggedInAlertFloatingFragment != null) {
            notLoggedInAlertFloatingFragment.removeFragment();
            notLoggedInAlertFloatingFragment = null;
        }
    }

    private void dismissHomeCityFloatingFragment() {
        if (homeCityFloatingFragment != null) {
            // The soft keyboard is dismissed before the fragment that owns the edit field is
            // removed.
            homeCityFloatingFragment.dismissKeyboard();
            homeCityFloatingFragment.removeFragment();
            homeCityFloatingFragment = null;
        }
    }

    private void dismissPasswordFragment() {
        if (passwordFloatingFragment != null) {
            passwordFloatingFragment.dismissKeyboard();
            passwordFloatingFragment.removeFragment();
            passwordFloatingFragment = null;
        }
    }

    private void dismissPrivacyAlertFloatingFragment() {
        if (privacyAlertFloatingFragment != null) {
            privacyAlertFloatingFragment.removeFragment();
            privacyAlertFloatingFragment = null;
        }
    }

    /**
     * Dispatches on the action string. Service outcomes hide the busy overlay and refresh labels,
     * and fragment results are matched to this screen through CALLING_ENTITY before they are acted
     * on.
     */
    @Override
    public void performBroadcastAction(Context context, Intent intent, String action) {
        String logTag = TAG;
        Log.e(logTag, action);
        // A session-ID failure clears the overlay and every open fragment, then shows the warning
        // from NewCommonFunctions in the alert slot; "Invalid SessionID" below is handled the same
        // way.
        if (action.equals("Undefined SessionID")) { /// receiving broadcast
            hideBusyFragment();
            dismissAllFragments();
            alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.myAccountMainRelativeLayout, TAG);
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            Log.e(logTag, errorEntity);
        } else if (action.equals("Invalid SessionID")) { /// receiving broadcast
            hideBusyFragment();
            dismissAllFragments();
            alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.myAccountMainRelativeLayout, TAG);
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            Log.e(logTag, errorEntity);
        } else if (action.equals("ERROR_WITH_STRING")) { /// receiving broadcast
            // ERROR_ENTITY names the failed service. Each of the four services started here hides
            // the busy overlay and shows a sorry alert, and the password service gets its own
            // message. Any other name leaves the overlay in place.
            String error = intent.getStringExtra("ERROR_ENTITY");
            Log.e(logTag, "found error with ERROR_WITH_STRING " + error);
            if (error.equals("EditAccountForUserIntentService")) {
                hideBusyFragment();
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.myAccountMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_profile), MyAccountActivity.this, TAG);
            } else if (error.equals("ChangePrivacyStatusIntentService")) {
                hideBusyFragment();
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.myAccountMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_profile), MyAccountActivity.this, TAG);
            } else if (error.equals("SetHomeCityIntentService")) {
                hideBusyFragment();
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.myAccountMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_profile), MyAccountActivity.this, TAG);
            } else if (error.equals("SetNewPasswordIntentService")) {
                hideBusyFragment();
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.myAccountMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_password), MyAccountActivity.this, TAG);

            }
        } else if (action.equals("ERROR_NO_STRING")) { /// receiving broadcast
            // Handled the same way as ERROR_WITH_STRING; only the log text differs.
            String error = intent.getStringExtra("ERROR_ENTITY");
            Log.e(logTag, "found error with ERROR_NO_STRING");
            if (error.equals("EditAccountForUserIntentService")) {
                hideBusyFragment();
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.myAccountMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_profile), MyAccountActivity.this, TAG);
            } else if (error.equals("ChangePrivacyStatusIntentService")) {
                hideBusyFragment();
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.myAccountMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_profile), MyAccountActivity.this, TAG);

            } else if (error.equals("SetHomeCityIntentService")) {
                hideBusyFragment();
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.myAccountMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_profile), MyAccountActivity.this, TAG);
            } else if (error.equals("SetNewPasswordIntentService")) {
                hideBusyFragment();
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.myAccountMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_update_your_password), MyAccountActivity.this, TAG);

            }
        } else if (action.equals("LOGIN_FLOATING_FRAGMENT")) { /// receiving broadcast
            // Login results are acted on only when they carry this screen's login calling entity,
            // and both SUCCESS and a dismissal close the login fragment.
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            if (callingEntity.equals(TAG + "_LOGIN_FLOATING_FRAGMENT")) {
                String errorEntity = intent.getStringExtra("RESULT");
                if (errorEntity.equals("SUCCESS") || errorEntity.equals("DISMISS_LOGIN_FLOATING_FRAGMENT")) {
                    dismissLoginFloatingFragment();
                }
            }
        } else if (action.equals("ALERT_FRAGMENT_RESULT")) { /// receiving broadcast
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            // On YES, a login fragment opens only if there is a connection; otherwise the
            // no-connection alert is shown instead. NO or a dismissal closes everything.
            if (callingEntity.equals("DISPLAY_LOGIN_FRAGMENT")) {
                String errorEntity = intent.getStringExtra("RESULT");
                if (errorEntity.equals("YES")) {
                    if (checkForValidConnection(true)) {
                        dismissAllFragments();
                        loginFloatingFragment = DialogUtils.LoginFragment(R.id.myAccountMainRelativeLayout,
                                50,
                                MyAccountActivity.this, TAG + "_LOGIN_FLOATING_FRAGMENT");
                    }
                } else if (errorEntity.equals("NO") || errorEntity.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAllFragments();
                }
            } else if (callingEntity.equals(TAG)) {
                String errorEntity = intent.getStringExtra("RESULT");
                if (errorEntity.equals("OK") || errorEntity.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            } else if ((TAG + "_WEIGHT_MEASURE_RESULT").equals(callingEntity)) { /// came from edit (left/right button) / dismissed
                String alertFragmentResult = intent.getStringExtra("RESULT");
                if (alertFragmentResult.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                } else if (alertFragmentResult.equals("LEFT") || alertFragmentResult.equals("RIGHT")) {
                    dismissAlertFloatingFragment();
                    broadcastActionWeightMeasure(alertFragmentResult);
                }
            } else if ((TAG + "_PRIVACY_SETTINGS").equals(callingEntity)) { /// came from edit (left/right button) / dismissed
                String alertFragmentResult = intent.getStringExtra("RESULT");
                if (alertFragmentResult.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissPrivacyAlertFloatingFragment();
                } else if (alertFragmentResult.equals("LEFT") || alertFragmentResult.equals("RIGHT")) {
                    // A change of privacy needs both a logged-in user and a connection. When
                    // offline, the privacy alert stays open and the no-connection alert is added
                    // in the general alert slot.
                    if (AppInstanceData.myAppData.getIsUserLoggedIn()) {/// good to do edit
                        if (checkForValidConnection(true)) {
                            dismissPrivacyAlertFloatingFragment();
                            broadcastActionPrivacy(alertFragmentResult);
                        }
                    } else { /// not logged in.
                        // The privacy alert is left open under the not-logged-in dialog, which has
                        // its own field so that dismissAllFragments can remove it.
                        notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.myAccountMainRelativeLayout, 50, getString(R.string.not_logged_in_message_general), MyAccountActivity.this);
                    }
                }
            }
        } else if (action.equals("PASSWORD_FLOATING_FRAGMENT")) { /// receiving broadcast
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            if ((TAG + "_PASSWORD_FLOATING_FRAGMENT").equals(callingEntity)) {
                String passwordFloatingFragmentResult = intent.getStringExtra("RESULT");
                if (passwordFloatingFragmentResult.equals("DISMISS_PASSWORD_FLOATING_FRAGMENT")) {
                    dismissPasswordFragment();
                } else if (passwordFloatingFragmentResult.equals("SUCCESS")) {
                    // The password fragment is closed on SUCCESS. The service starts only if
                    // NEW_PASSWORD is present, and the overlay waits for DID_SET_NEW_PASSWORD or a
                    // SetNewPasswordIntentService error.
                    dismissPasswordFragment();
                    //// set new password.
                    if (intent.hasExtra("NEW_PASSWORD")) {
                        showBusyFragment();
                        Intent editAccountForUserIntent = new Intent(this, MasterUploaderServices.SetNewPasswordIntentService.class);
                        editAccountForUserIntent.putExtra("PASSWORD_TO_SET", intent.getStringExtra("NEW_PASSWORD"));
                        this.startService(editAccountForUserIntent);
                    }
                }
            }
        } else if (action.equals("GENERIC_EDIT_TEXT_FRAGMENT")) { /// receiving broadcast
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            if ((TAG + "_HOME_CITY_FLOATING_FRAGMENT").equals(callingEntity)) {
                String genericEditTextFragmentResult = intent.getStringExtra("RESULT");
                if (genericEditTextFragmentResult.equals("DISMISS_GENERIC_EDIT_TEXT_FRAGMENT")) {
                    dismissHomeCityFloatingFragment();
                } else if (genericEditTextFragmentResult.equals("SUCCESS")) {
                    // The city is sent only if EDIT_TEXT_VALUE is present. SET_HOME_CITY later
                    // hides the overlay and rereads the label from the database.
                    dismissHomeCityFloatingFragment();
                    //// set home city info.
                    if (intent.hasExtra("EDIT_TEXT_VALUE")) {
                        showBusyFragment();
                        Intent editAccountForUserIntent = new Intent(this, MasterUploaderServices.SetHomeCityIntentService.class);
                        editAccountForUserIntent.putExtra("CITY_NAME", intent.getStringExtra("EDIT_TEXT_VALUE"));
                        this.startService(editAccountForUserIntent);
                    }
                }
            }
        } else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            dismissAllFragments();
            // The notification is shown with TAG as its calling entity, so the TAG branch of
            // ALERT_FRAGMENT_RESULT dismisses it.
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.myAccountMainRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), MyAccountActivity.this, TAG);
        } else if (action.equals("EDIT_ACCOUNT_INFO")) {
            // The overlay is hidden only for a successful edit that also reports
            // NEW_PROFILE_IMAGE_NAME; any other EDIT_ACCOUNT_INFO leaves it up.
            if (intent.hasExtra("DID_EDIT_ACCOUNT") && intent.getBooleanExtra("DID_EDIT_ACCOUNT", false)) {
                if (intent.hasExtra("NEW_PROFILE_IMAGE_NAME")) {
                    hideBusyFragment();
                }
            }
        } else if (action.equals("CHANGE_PRIVACY_STATUS")) {
            hideBusyFragment();
            // The privacy label is reread from t_user_data rather than from the broadcast.
            updatePrivacyUIFromDB();
        } else if (action.equals("SET_HOME_CITY")) {
            hideBusyFragment();
            updateHomeCityUIFromDB();
        } else if (action.equals("DID_SET_NEW_PASSWORD")) {
            hideBusyFragment();
            NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.your_new_password_has_been_set), Toast.LENGTH_LONG);
        } else if (action.equals("REFRESH_CATCHES_ACTIVITY")) {
            // Opens the catches screen for the current user, passing the screen name and the user
            // index converted to a string.
            Intent intent1 = new Intent(this, RefreshCatchesActivity.class);
            intent1.putExtra("USER_SCREEN_NAME", AppInstanceData.myUserInfo.getUserScreenName());
            intent1.putExtra("USER_IDX", String.valueOf(AppInstanceData.myUserInfo.getUseridx()));
            this.startActivity(intent1);
        } else if (action.equals("PUSH_MAP_ACTIVITY")) {
            // Opens the map screen for the current user, with the same two extras as the catches
            // screen.
            Intent intent1 = new Intent(this, PushMapActivity.class);
            intent1.putExtra("USER_SCREEN_NAME", AppInstanceData.myUserInfo.getUserScreenName());
            intent1.putExtra("USER_IDX", String.valueOf(AppInstanceData.myUserInfo.getUseridx()));
            this.startActivity(intent1);
        }
    }
}
