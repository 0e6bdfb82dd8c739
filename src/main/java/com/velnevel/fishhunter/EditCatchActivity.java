/*
 * Shows one saved catch for editing, writes the changes back to the local database and then asks
 * for an upload. onCreate binds the views and handlers. onResume loads the record by its key and
 * restores up to four photos, either from this screen's own cache files or from the record, the
 * app cache and the image downloader, and then applies any picture picked while the screen was
 * away. Species, bait and notes come back through onActivityResult. Weight, length, dialog answers
 * and finished downloads arrive as broadcasts while the screen is resumed. Update and delete both
 * finish with a result intent that carries the catch key.
 */
package com.velnevel.fishhunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.fragments.DoubleNumericEntryFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.MasterImageDownloaderServices;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.MediaKernel;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.velnevel.fishhunter.utils.ProcessImage;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class EditCatchActivity extends FragmentActivity {

    private final int     REQUEST_CODE_PICTURE_LIBRARY                                      = 1;  //for choosing picture from gallery
    private final int     REQUEST_CODE_CAMERA                                               = 2;  //for taking picture with camera
    private final int     REQUEST_CODE_SONAR_GALLERY                                        = 3;  //for choosing picture from sonar gallery
    private final int     REQUEST_CODE_SINGLE_SPECIES                                       = 100; //for selecting a species
    private final int     REQUEST_CODE_SINGLE_BAIT                                          = 101; //for selecting a bait
    private final int     REQUEST_CODE_KEYBOARD                                             = 102; //for 'keyboard' activity

    /**
     * Equals the simple class name. Dialogs are created with it as their calling entity.
     * performBroadcastAction matches the CALLING_ENTITY extra against it, or against it plus
     * YES_NO_DELETE_CATCH for the delete question, to know which answer belongs to which dialog.
     */
    public final  String TAG                                                              = getClass().getSimpleName();

    /**
     * Created in onCreate. checkAndDownloadImages gives it an image name and a thumbnail view to
     * draw into. When the DID_FINISH_DOWNLOADING_IMAGE_FROM_SERVER broadcast arrives, the finished
     * bitmap is read back from that view.
     */
    private MasterImageDownloaderServices masterImageDownloaderServices                   = null;
    /**
     * Index in imageArray of the picture shown large in catchMainImageView. A thumbnail tap sets
     * it, an added picture moves it to the last entry, and deleting moves it to the new last
     * entry. That is -1 once the list becomes empty, and updateScreen then shows the anonymous
     * image.
     */
    private int currentImageIndex                                                         = 0;
    /**
     * Key of the catch record. It is read from the launch intent and replaced by saved state on
     * recreation. It is also replaced by the key a child screen returns when no record is loaded
     * yet. While it is 0 or below, loadCatchData only shows a toast.
     */
    private int pkMyCatches                                                               = 0;

    private ProgressBar saveProgressBar                                                   = null;
    private TextView    titleTextView                                                     = null;
    private RelativeLayout locationButtonRelativeLayout                                   = null;
    private TextView redButtonTextView                                                    = null;
    private TextView yellowButtonTextView                                                 = null;
    private ImageView   catchMainImageView                                                = null;
    private ImageView   catchDeleteImageImageView                                         = null;
    private ImageView   catchAddImage1ImageView                                           = null;
    private ImageView   catchAddImage2ImageView                                           = null;
    private ImageView   catchAddImage3ImageView                                           = null;
    private ImageView   catchAddImage4ImageView                                           = null;
    private ImageView   catchSpeciesImageView                                             = null;
    private TextView    catchSpeciesTextView                                              = null;
    private ImageView   catchBaitImageView                                                = null;
    private TextView    catchBaitTextView                                                 = null;
    private ImageView catchWeightImageView                                                = null;
    private ImageView catchLengthImageView                                                = null;
    private ImageView catchAddNotesImageView                                              = null;
    private TextView catchAddNotesTextView                                                = null;
    private LinearLayout shareCatchLinearLayout                                           = null;
    private ImageView    shareCatchCheckBoxImageView                                      = null;
    private TextView     shareCatchCheckBoxTextView                                       = null;
    private LinearLayout privateLocationLinearLayout                                      = null;
    private ImageView    privateLocationCheckBoxImageView                                 = null;
    private TextView     privateLocationCheckBoxTextView                                  = null;
    private ImageView   redButtonImageView                                                = null;
    private ImageView   yellowButtonImageView                                             = null;
    private ScrollView  catchScrollView                                                   = null;
    private RelativeLayout catchBaitRelativeLayout                                        = null;
    private RelativeLayout catchSpeciesRelativeLayout                                     = null;
    private RelativeLayout catchWeightRelativeLayout                                      = null;
    private TextView catchWeightTextView                                                  = null;
    private RelativeLayout catchLengthRelativeLayout                                      = null;
    private TextView catchLengthTextView                                                  = null;
    private ProgressBar catchAddImage1ImageViewProgressBar                                = null;
    private ProgressBar catchAddImage2ImageViewProgressBar                                = null;
    private ProgressBar catchAddImage3ImageViewProgressBar                                = null;
    private ProgressBar catchAddImage4ImageViewProgressBar                                = null;

    /**
     * Record being edited, loaded on resume. It stays null when the key is not positive or the
     * lookup finds nothing. checkAndDownloadImages, onSaveInstanceState and the download broadcast
     * branch return early in that case.
     */
    private CatchData catchData                                                           = null;
    /**
     * Bitmaps for the four slots in slot order. An entry can be the camera placeholder bitmap
     * while its download runs. The delete and update handlers look for that bitmap with
     * Bitmap.sameAs, which compares size, config and pixels, and refuse to go on while it is
     * present.
     */
    private ArrayList<Bitmap> imageArray                                                  = null;
    /**
     * Species and bait chosen for the catch. They are filled from the record or from
     * SpeciesBaitActivity results and are copied back into catchData only when Update is pressed.
     * updateScreen shows a name only when it is non-empty.
     */
    private String  baitNameString;
    private int baitIDX;
    private String  speciesNameString;
    private int speciesIDX;
    /**
     * Location from the launch intent or saved state. When it is set, loadCatchData puts it on the
     * loaded record in place of the stored one. onSaveInstanceState writes the record's location
     * back under the same key.
     */
    private LatLng  catchDataLocation;

    /**
     * Created anew by registerReceiver on each resume and removed by unregisterReceiver on each
     * pause, so broadcasts are handled only while this screen is in front.
     */
    BroadcastReceiver                 mReceiver;
    /**
     * Where the picked or taken picture can be read. openImagePickerController sets it to a fixed
     * camera file in external storage, and a library result replaces it with the returned uri. It
     * is cleared once onResume has added the picture.
     */
    private Uri savedImageUri;
    /**
     * Request code of the last picture result still waiting for onResume. It is set to -1 once
     * onResume has handled that result.
     */
    private int savedRequestCode;

    /**
     * Delete question currently open, if any. dismissYesNoClearAllFloatingFragment removes it and
     * sets this field back to null.
     */
    private AlertFloatingFragment yesNoClearAllFloatingFragment                           = null;
    /**
     * OK dialog currently open. Most paths that open one first close the previous one with
     * dismissAlertFloatingFragment, so only one is tracked.
     */
    private AlertFloatingFragment alertFloatingFragment                                   = null;
    /**
     * Overlay that holds the weight or length entry fragment. It is shown when the fragment is
     * added, and hidden on dismissal and on every updateScreen call.
     */
    private LinearLayout catchFragmentLinearLayout                                        = null;
    /**
     * Weight or length entry currently shown, or null. At most one exists because both buttons
     * dismiss the current one before creating another.
     */
    private DoubleNumericEntryFragment catchDoubleNumericFragment = null;

    /**
     * Weight is in kilograms and length in meters. updateScreen shows them as they are when metric
     * and converts them to pounds or feet otherwise. A value of 0 or below leaves the placeholder
     * icon showing in its row.
     */
    private float   catchWeight;
    private float   catchLength;
    /**
     * Gate for onResume. On a fresh start the first resume only sets this flag, so picture results
     * are handled from the second resume on. Restoring a saved key sets it in onCreate, so after
     * recreation the first resume already checks savedRequestCode.
     */
    private boolean didSuccesfullyGetData                                                = false;
    /**
     * Mirrors the record's private-location flag. The user can switch it off only while sharing is
     * on, and a private account forces it on at every resume.
     */
    private boolean isPrivateLocationChecked                                              = false;
    /**
     * Inverse of the record's private-catch flag, so true means shared. A private account forces
     * it off at every resume, and the share handler then refuses to turn it back on.
     */
    private boolean isShareCatchChecked                                                   = true;
    /**
     * Catch notes text. When it is empty, the add-notes label is shown. It is set from the record,
     * then from KeyboardActivity results, and is written to catchData on Update.
     */
    private String  note                                                                  = "";
    /**
     * Set when a picture is added or removed. On resume it decides between keeping imageArray as
     * it is and rebuilding it from the record. On Update it decides whether the image blob is
     * rewritten. It is kept across recreation.
     */
    private boolean isCatchImageUpdated                                                   = false;
    /**
     * Name of the file picked from the sonar gallery. onResume looks it up in the sonar image
     * cache dir when it handles REQUEST_CODE_SONAR_GALLERY.
     */
    private String  sonarImageNameToAdd                                                   = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        masterImageDownloaderServices = new MasterImageDownloaderServices(this);

        // Both layouts must provide the same view ids, because createControlReferences binds all
        // of them from whichever layout is set.
        if(NewCommonFunctions.checkIfDeviceIsTablet(getApplicationContext())) {
            setContentView(R.layout.activity_catch_large);
        } else {
            setContentView(R.layout.activity_catch);
        }

        // Intent extras are read first, so saved state applied next takes precedence for the key
        // and location.
        decodeExtras();

        // Saved state carries the key, location and image flag written by onSaveInstanceState.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("PK_MY_CATCHES")) {
                pkMyCatches = savedInstanceState.getInt("PK_MY_CATCHES");
                didSuccesfullyGetData = true;
            }
            if (savedInstanceState.containsKey("LAT_LNG_PARCELED")) {
                catchDataLocation = savedInstanceState.getParcelable("LAT_LNG_PARCELED");
            }
            isCatchImageUpdated = savedInstanceState.getBoolean("IS_CATCH_IMAGE_UPDATED", false);
        }
        // Views are bound once the state is known. The record and the images are loaded later, in
        // onResume.
        createControlReferences();
    }

    private void decodeExtras() {
        Intent intent = getIntent();
        // Missing extras leave the key at 0 and the location null. A key of 0 later produces an
        // error toast and no record.
        if (intent.hasExtra("PK_MY_CATCHES")) {
            pkMyCatches = getIntent().getIntExtra("PK_MY_CATCHES", 0);
        }

        if (intent.hasExtra("LAT_LNG_PARCELED")) {
            catchDataLocation = getIntent().getParcelableExtra("LAT_LNG_PARCELED");
        }
    }

    @Override
    public void onBackPressed() {
        // The launch intent is reused as the result, so any extras it arrived with also go back to
        // the caller.
        Intent bckintent = getIntent();
        bckintent.putExtra("BACK_PRESSED", true);
        // Returns the key even on back, so the caller knows which catch was open. It uses the
        // key this screen was opened with.
        bckintent.putExtra("PK_MY_CATCHES", pkMyCatches);
        setResult(RESULT_OK, bckintent);
        finish();
    }

    /**
     * Binds every view and installs all touch and click handlers. It must run after setContentView
     * and before onResume, which reads these fields. The title and both button labels are set in
     * code, and the location button is hidden on this screen.
     */
    private void createControlReferences() {
        saveProgressBar = (ProgressBar) findViewById(R.id.saveProgressBar);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.edit_catch);
        locationButtonRelativeLayout = (RelativeLayout) findViewById(R.id.locationButtonRelativeLayout);
        locationButtonRelativeLayout.setVisibility(View.INVISIBLE);
        redButtonTextView = (TextView) findViewById(R.id.redButtonTextView);
        redButtonTextView.setText(R.string.delete);
        yellowButtonTextView = (TextView) findViewById(R.id.yellowButtonTextView);
        yellowButtonTextView.setText(R.string.update_catch);
        catchMainImageView = (ImageView) findViewById(R.id.catchMainImageView);
        catchDeleteImageImageView = (ImageView) findViewById(R.id.catchDeleteImageImageView);
        catchAddImage1ImageView = (ImageView) findViewById(R.id.catchAddImage1ImageView);
        catchAddImage2ImageView = (ImageView) findViewById(R.id.catchAddImage2ImageView);
        catchAddImage3ImageView = (ImageView) findViewById(R.id.catchAddImage3ImageView);
        catchAddImage4ImageView = (ImageView) findViewById(R.id.catchAddImage4ImageView);
        catchSpeciesImageView = (ImageView) findViewById(R.id.catchSpeciesImageView);
        catchSpeciesTextView = (TextView) findViewById(R.id.catchSpeciesTextView);
        catchBaitImageView = (ImageView) findViewById(R.id.catchBaitImageView);
        catchBaitTextView = (TextView) findViewById(R.id.catchBaitTextView);
        catchWeightImageView = (ImageView) findViewById(R.id.catchWeightImageView);
        catchLengthImageView = (ImageView) findViewById(R.id.catchLengthImageView);
        catchAddNotesImageView = (ImageView) findViewById(R.id.catchAddNotesImageView);
        catchAddNotesTextView = (TextView) findViewById(R.id.catchAddNotesTextView);
        shareCatchLinearLayout = (LinearLayout) findViewById(R.id.shareCatchLinearLayout);
        shareCatchCheckBoxImageView = (ImageView) findViewById(R.id.shareCatchCheckBoxImageView);
        shareCatchCheckBoxTextView = (TextView) findViewById(R.id.shareCatchCheckBoxTextView);
        privateLocationLinearLayout = (LinearLayout) findViewById(R.id.privateLocationLinearLayout);
        privateLocationCheckBoxImageView = (ImageView) findViewById(R.id.privateLocationCheckBoxImageView);
        privateLocationCheckBoxTextView = (TextView) findViewById(R.id.privateLocationCheckBoxTextView);
        redButtonImageView = (ImageView) findViewById(R.id.redButtonImageView);
        yellowButtonImageView = (ImageView) findViewById(R.id.yellowButtonImageView);
        catchScrollView = (ScrollView) findViewById(R.id.catchScrollView);
        catchBaitRelativeLayout = (RelativeLayout) findViewById(R.id.catchBaitRelativeLayout);
        catchSpeciesRelativeLayout = (RelativeLayout) findViewById(R.id.catchSpeciesRelativeLayout);
        catchWeightRelativeLayout = (RelativeLayout) findViewById(R.id.catchWeightRelativeLayout);
        catchWeightTextView = (TextView) findViewById(R.id.catchWeightTextView);
        catchLengthRelativeLayout = (RelativeLayout) findViewById(R.id.catchLengthRelativeLayout);
        catchLengthTextView = (TextView) findViewById(R.id.catchLengthTextView);
        catchFragmentLinearLayout = (LinearLayout) findViewById(R.id.catchFragmentLinearLayout);
        catchAddImage1ImageViewProgressBar = (ProgressBar) findViewById(R.id.catchAddImage1ImageViewProgressBar);
        catchAddImage2ImageViewProgressBar = (ProgressBar) findViewById(R.id.catchAddImage2ImageViewProgressBar);
        catchAddImage3ImageViewProgressBar = (ProgressBar) findViewById(R.id.catchAddImage3ImageViewProgressBar);
        catchAddImage4ImageViewProgressBar = (ProgressBar) findViewById(R.id.catchAddImage4ImageViewProgressBar);

        // Starts empty. onResume fills it from the cache files or from the record.
        imageArray = new ArrayList<>();

        // Each thumbnail either selects an existing picture or, when its slot lies past the end of
        // imageArray, opens the picture chooser. Example: with two pictures, tapping the second
        // shows imageArray.get(1). Tapping the third or fourth opens the chooser, and the new
        // picture is appended as the third. So the chooser opens only while fewer than four
        // pictures are listed.
        catchAddImage1ImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                if (imageArray.size() == 0) {
                    openImagePickerController();
                } else {
                    currentImageIndex = 0;
                    Bitmap bitmap = imageArray.get(0);
                    catchMainImageView.setImageBitmap(bitmap);
                }
                return false;
            }
        });

        catchAddImage2ImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                if (imageArray.size() < 2) {
                    openImagePickerController();
                } else {
                    currentImageIndex = 1;
                    Bitmap bitmap = imageArray.get(1);
                    catchMainImageView.setImageBitmap(bitmap);
                }
                return false;
            }
        });

        catchAddImage3ImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                if (imageArray.size() < 3) {
                    openImagePickerController();
                } else {
                    currentImageIndex = 2;
                    Bitmap bitmap = imageArray.get(2);
                    catchMainImageView.setImageBitmap(bitmap);
                }
                return false;
            }
        });

        catchAddImage4ImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                if (imageArray.size() < 4) {
                    openImagePickerController();
                } else {
                   currentImageIndex = 3;
                   Bitmap bitmap = imageArray.get(3);
                   catchMainImageView.setImageBitmap(bitmap);
                }
                return false;
            }
        });

        // Removes the picture shown large. It refuses while any entry still equals the camera
        // placeholder bitmap, which means a slot's download has not finished. The placeholder is
        // decoded again on each loop pass so it can be compared with sameAs.
        catchDeleteImageImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                isCatchImageUpdated = true;

                for (int i = 0; i < imageArray.size(); i++) {
                    Bitmap imagePlaceholder         = BitmapFactory.decodeResource(getResources(), R.drawable.picture_camera_with_padding_128x127);
                    Bitmap currentImage             = imageArray.get(i);
                    if (null != currentImage && null != imagePlaceholder && true == currentImage.sameAs(imagePlaceholder)) {
                        dismissAlertFloatingFragment();
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.cannot_update_while_downloading_images), EditCatchActivity.this, TAG);
                        return false;
                    }
                }

                // Only the removed slot's image name on the record is cleared. Example: with three
                // pictures and index 1 shown, the second picture is removed and the list keeps two
                // entries. The second name becomes null, and index 1, now the former third
                // picture, becomes current.
                if (imageArray.size() > currentImageIndex) {
                    imageArray.remove(currentImageIndex);
                    switch (currentImageIndex) {
                        case 0:
                            catchData.setFirstImageName(null);
                            break;
                        case 1:
                            catchData.setSecondImageName(null);
                            break;
                        case 2:
                            catchData.setThirdImageName(null);
                            break;
                        case 3:
                            catchData.setFourthImageName(null);
                            break;
                    }
                    currentImageIndex = imageArray.size() - 1;
                    Log.d(TAG, "updateScreen catchDeleteImageImageView.setOnTouchListener");
                    updateScreen();
                }
                return false;
            }
        });

        // The species, bait, weight and length rows tint their icon while pressed. A tap opens a
        // chooser screen or the numeric entry.
        catchSpeciesRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(catchSpeciesImageView, catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                didPressSpecies();
                return false;
            }
        });

        catchBaitRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(catchBaitImageView, catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                didPressBait();
                return false;
            }
        });

        catchWeightRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(catchWeightImageView, catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                didPressCatchWeightButton();
                return false;
            }
        });

        catchLengthRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(catchLengthImageView, catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                didPressCatchLengthButton();
                return false;
            }
        });

        catchAddNotesImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                didPressAddNotes();
                return false;
            }
        });

        // The two check box images get a touch handler that only tints. The toggle itself is done
        // by the click listeners set further down on both the box and its row.
        shareCatchCheckBoxImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                return false;
            }
        });

        privateLocationCheckBoxImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                return false;
            }
        });

        // The red button asks whether to delete and the yellow one writes the edits. Either can
        // end by finishing the screen with a result.
        redButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                didPressDeleteButton();
                return false;
            }
        });

        yellowButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(catchScrollView) {
            @Override
            public boolean onSuccessfulClick() {
                didPressUpdateCatch();
                return false;
            }
        });

        // Private location can be turned off only while the catch is shared. Example: with sharing
        // off, tapping location shows the sorry dialog and the flag stays as it is. With sharing
        // on and location false, the tap makes it true and updateScreen redraws both boxes.
        View.OnClickListener privateLocationOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isShareCatchChecked){
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.all_private_catches_automatically_have_private_locations), EditCatchActivity.this, TAG);
                    return;
                }

                isPrivateLocationChecked = !isPrivateLocationChecked;
                Log.d(TAG, "updateScreen privateLocationOnClickListener");
                updateScreen();
            }
        };
        privateLocationLinearLayout.setOnClickListener(privateLocationOnClickListener);
        privateLocationCheckBoxImageView.setOnClickListener(privateLocationOnClickListener);

        // Toggles sharing. For a private account a tap is refused while sharing is off, so it
        // cannot be turned on. Every accepted toggle also sets private location to true when it
        // was false. Turning sharing on therefore starts with a private location, which the user
        // must clear separately.
        View.OnClickListener privateCatchOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (true == AppInstanceData.myUserInfo.getIsPrivateAccount()){
                    if (!isShareCatchChecked) {
                        dismissAlertFloatingFragment();
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.your_account_is_private_you_must_change_your_account_to_public_to_share_catches), EditCatchActivity.this, TAG);
                        return;
                    }
                }

                isShareCatchChecked = !isShareCatchChecked;
                if (false == isPrivateLocationChecked) {
                    isPrivateLocationChecked = true;
                }
                Log.d(TAG, "updateScreen privateLocationCheckBoxImageView.setOnClickListener");
                updateScreen();
            }
        };
        shareCatchLinearLayout.setOnClickListener(privateCatchOnClickListener);
        shareCatchCheckBoxImageView.setOnClickListener(privateCatchOnClickListener);
    }

    /**
     * Rebuilds imageArray from the record's four image names in slot order. For each named slot it
     * uses the bitmap held on the record, or else a cached file of that name, or else a download.
     * For a download the slot shows a spinner and, unless the record already marks it as loading,
     * gets the placeholder bitmap and a download into its thumbnail. A slot that is already
     * loading adds nothing, so later pictures move up in the list.
     */
    private void checkAndDownloadImages() {
        // Cleared first, including anything onResume loaded from this screen's cache files. With
        // no record, the list stays empty and no redraw happens here.
        imageArray.clear();
        if (null == catchData) {
            return;
        }
        if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFirstImageName())) {

            if (null != catchData.getFirstImage()) {
                imageArray.add(catchData.getFirstImage());
                catchAddImage1ImageViewProgressBar.setVisibility(View.GONE);
            }
            else if (CommonFunctions.checkForFileInCache(catchData.getFirstImageName(), CommonFunctions.getCacheDir(getApplicationContext()))) {
                Bitmap image = CommonFunctions.getBitmapFromLocalDrive(catchData.getFirstImageName(), CommonFunctions.getCacheDir(getApplicationContext()));
                imageArray.add(image);
                catchAddImage1ImageViewProgressBar.setVisibility(View.GONE);
            }
            else {
                catchAddImage1ImageViewProgressBar.setVisibility(View.VISIBLE);
                if (false == catchData.getIsLoadingFirstImage()) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picture_camera_with_padding_128x127);
                    imageArray.add(bitmap);
                    masterImageDownloaderServices.getBitmap(catchData.getFirstImageName(), catchAddImage1ImageView);
                }
            }
        } else {
            catchAddImage1ImageViewProgressBar.setVisibility(View.GONE);
        }

        if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getSecondImageName())) {
            if (null != catchData.getSecondImage()) {
                imageArray.add(catchData.getSecondImage());
                catchAddImage2ImageViewProgressBar.setVisibility(View.GONE);
            }
            else if (CommonFunctions.checkForFileInCache(catchData.getSecondImageName(), CommonFunctions.getCacheDir(getApplicationContext()))) {
                Bitmap image = CommonFunctions.getBitmapFromLocalDrive(catchData.getSecondImageName(), CommonFunctions.getCacheDir(getApplicationContext()));
                imageArray.add(image);
                catchAddImage2ImageViewProgressBar.setVisibility(View.GONE);
            }
            else {
                catchAddImage2ImageViewProgressBar.setVisibility(View.VISIBLE);
                if (false == catchData.getIsLoadingSecondImage()) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picture_camera_with_padding_128x127);
                    imageArray.add(bitmap);
                    masterImageDownloaderServices.getBitmap(catchData.getSecondImageName(), catchAddImage2ImageView);
                }
            }
        } else {
            catchAddImage2ImageViewProgressBar.setVisibility(View.GONE);
        }

        if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getThirdImageName())) {
            if (null != catchData.getThirdImage()) {
                imageArray.add(catchData.getThirdImage());
                catchAddImage3ImageViewProgressBar.setVisibility(View.GONE);
            }
            else if (CommonFunctions.checkForFileInCache(catchData.getThirdImageName(), CommonFunctions.getCacheDir(getApplicationContext()))) {
                Bitmap image = CommonFunctions.getBitmapFromLocalDrive(catchData.getThirdImageName(), CommonFunctions.getCacheDir(getApplicationContext()));
                imageArray.add(image);
                catchAddImage3ImageViewProgressBar.setVisibility(View.GONE);
            }
            else {
                catchAddImage3ImageViewProgressBar.setVisibility(View.VISIBLE);
                if (false == catchData.getIsLoadingThirdImage()) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picture_camera_with_padding_128x127);
                    imageArray.add(bitmap);
                    masterImageDownloaderServices.getBitmap(catchData.getThirdImageName(), catchAddImage3ImageView);
                }
            }
        } else {
            catchAddImage3ImageViewProgressBar.setVisibility(View.GONE);
        }

        if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFourthImageName())) {
            if (null != catchData.getFourthImage()) {
                imageArray.add(catchData.getFourthImage());
                catchAddImage4ImageViewProgressBar.setVisibility(View.GONE);
            }
            else if (CommonFunctions.checkForFileInCache(catchData.getFourthImageName(), CommonFunctions.getCacheDir(getApplicationContext()))) {
                Bitmap image = CommonFunctions.getBitmapFromLocalDrive(catchData.getFourthImageName(), CommonFunctions.getCacheDir(getApplicationContext()));
                imageArray.add(image);
                catchAddImage4ImageViewProgressBar.setVisibility(View.GONE);
            }
            else {
                catchAddImage4ImageViewProgressBar.setVisibility(View.VISIBLE);
                if (false == catchData.getIsLoadingFourthImage()) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picture_camera_with_padding_128x127);
                    imageArray.add(bitmap);
                    masterImageDownloaderServices.getBitmap(catchData.getFourthImageName(), catchAddImage4ImageView);
                }
            }
        } else {
            catchAddImage4ImageViewProgressBar.setVisibility(View.GONE);
        }

        // One redraw after all four slots, showing placeholders where downloads are still running.
        Log.d(TAG, "updateScreen checkAndDownloadImages");
        updateScreen();
    }

    private void openImagePickerController() {
        // The camera writes to this fixed file. The same uri is offered to the chooser dialog,
        // together with the three request codes that onActivityResult tells apart.
        savedImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "fishhunter_my_catch_picture.jpg"));
        DialogUtils.selectPictureDialog(this, REQUEST_CODE_PICTURE_LIBRARY, REQUEST_CODE_CAMERA, REQUEST_CODE_SONAR_GALLERY, savedImageUri);
    }

    /**
     * Redraws the controls from the fields and changes no screen state apart from views. It is
     * called after each change that affects several controls at once.
     */
    private void updateScreen() {
        if (0 == imageArray.size()) {
            catchDeleteImageImageView.setVisibility(View.GONE);
        }
        else    {
            catchDeleteImageImageView.setVisibility(View.VISIBLE);
        }

        // Thumbnails past the end of imageArray get the camera icon again, so a slot freed by
        // deletion looks empty. The large view follows currentImageIndex. With an index of -1 no
        // thumbnail matches, and the empty-list check below sets the anonymous image.
        ArrayList<ImageView> imageViewArray = new ArrayList<>();
        imageViewArray.add(catchAddImage1ImageView);
        imageViewArray.add(catchAddImage2ImageView);
        imageViewArray.add(catchAddImage3ImageView);
        imageViewArray.add(catchAddImage4ImageView);
        for (int i = 0; i < 4; i++) {
            ImageView imageView = imageViewArray.get(i);
            if (imageArray.size() > i) {
                Bitmap image = imageArray.get(i);
                imageView.setImageBitmap(image);

                if (i == currentImageIndex) {
                    catchMainImageView.setImageBitmap(image);
                }
            }
            else {
                imageView.setImageResource(R.drawable.picture_camera_with_padding_128x127);
            }
        }

        if (0 == imageArray.size()) {
            catchMainImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
        }

        // Spaces become line breaks so long names fit the small row, so "Rainbow Trout" shows on
        // two lines. An empty name leaves whatever was shown before.
        if (CommonFunctions.checkForNonEmptyAndNonNullString(speciesNameString)) {
            String tempStr = speciesNameString.replace(" ", "\n");
            catchSpeciesTextView.setText(tempStr);
            catchSpeciesTextView.setVisibility(View.VISIBLE);
            catchSpeciesImageView.setVisibility(View.INVISIBLE);
        }

        if (CommonFunctions.checkForNonEmptyAndNonNullString(baitNameString)) {
            String tempStr = baitNameString.replace(" ", "\n");
            catchBaitTextView.setText(tempStr);
            catchBaitTextView.setVisibility(View.VISIBLE);
            catchBaitImageView.setVisibility(View.INVISIBLE);
        }

        // Notes longer than 23 characters are cut. A 30-character note shows its first 23
        // characters followed by " . . .".
        if (true == note.isEmpty ()) {
            catchAddNotesTextView.setText(getString(R.string.add_notes));
        } else {
            String trimmedNote;
            if (note.length() > 23) {
                trimmedNote = note.substring (0, 23) + " . . .";
            } else {
                trimmedNote = note;
            }
            catchAddNotesTextView.setText(trimmedNote);
        }

        String translatedWeight;
        // Weight is held in kilograms. Metric shows two decimals, so 1.5 becomes "1.50" above
        // "Kgs". Otherwise the pounds value gets three decimals and is split at the point. For
        // 3.25 pounds, "3" is shown with lbs and "0.250" goes to getClosestOunce for the ounces
        // line. Locale.ENGLISH keeps the point as the separator, which the split relies on.
        if (catchWeight > 0) {
            if (AppInstanceData.isMetric) {
                translatedWeight = String.format(Locale.ENGLISH, "%.2f", catchWeight);
                translatedWeight += "\nKgs";
            } else {
                float currentValueInPounds = NewCommonFunctions.convertKilogramsToPounds(catchWeight);
                String currentValueInPoundsString = String.format(Locale.ENGLISH, "%.3f", currentValueInPounds);
                String currentValueInPoundsArray[] = currentValueInPoundsString.split("\\.");
                translatedWeight = currentValueInPoundsArray[0];
                translatedWeight += "lbs";
                translatedWeight += "\n";
                translatedWeight += NewCommonFunctions.getClosestOunce("0." + currentValueInPoundsArray[1]);
                translatedWeight += "oz";
            }
            catchWeightTextView.setVisibility(View.VISIBLE);
            catchWeightTextView.setText(translatedWeight);
            catchWeightImageView.setVisibility(View.INVISIBLE);
        }

        String translatedCatchLength;
        // Length uses the same scheme in meters. Metric shows, for example, "0.45" above "meters".
        // Otherwise feet get three decimals, the whole part goes before fts, and the fraction,
        // rebuilt as "0.xxx", goes to getClosestInch.
        if (catchLength > 0) {
            if (AppInstanceData.isMetric) {
                translatedCatchLength = String.format(Locale.ENGLISH, "%.2f", catchLength);
                translatedCatchLength += "\nmeters";
            } else {
                float currentValueInFeet = NewCommonFunctions.convertMetersToFeet(catchLength);
                String currentValueInFeetString = String.format(Locale.ENGLISH, "%.3f", currentValueInFeet);
                String currentValueInFeetArray[] = currentValueInFeetString.split("\\.");
                Log.d(TAG, "currentValueInFeetString " + currentValueInFeetString);
                translatedCatchLength = currentValueInFeetArray[0];
                translatedCatchLength += " fts";
                translatedCatchLength += "\n";
                translatedCatchLength += NewCommonFunctions.getClosestInch("0." + currentValueInFeetArray[1]);
                translatedCatchLength += " in";
            }
            catchLengthTextView.setText(translatedCatchLength);
            catchLengthTextView.setVisibility(View.VISIBLE);
            catchLengthImageView.setVisibility(View.INVISIBLE);
        }

        if (true == isPrivateLocationChecked) {
            privateLocationCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
            privateLocationCheckBoxTextView.setTextColor(getResources().getColor(R.color.white));
        } else {
            privateLocationCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
            privateLocationCheckBoxTextView.setTextColor(getResources().getColor(R.color.light_gray));
        }

        // When sharing is off, the private-location box is drawn checked whatever
        // isPrivateLocationChecked holds. This matches the rule the location click handler
        // enforces.
        if (true == isShareCatchChecked) {
            shareCatchCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
            shareCatchCheckBoxTextView.setTextColor(getResources().getColor(R.color.white));
        } else {
            shareCatchCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
            shareCatchCheckBoxTextView.setTextColor(getResources().getColor(R.color.light_gray));
            privateLocationCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
            privateLocationCheckBoxTextView.setTextColor(getResources().getColor(R.color.white));
        }

        // Each redraw hides the numeric-entry overlay and reattaches its tap handler, which
        // dismisses the entry fragment.
        catchFragmentLinearLayout.setVisibility(View.INVISIBLE);
        catchFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCatchDetailsDoubleNumericFragment();
            }
        });
    }

    /**
     * Listens on the app's broadcast action. The broadcastAction extra picks the branch in
     * performBroadcastAction, and broadcasts without it are dropped. RECEIVER_NOT_EXPORTED stops
     * other apps from delivering to it.
     */
    private void registerReceiver(){
        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("broadcastAction");
                if (action == null) return;
                performBroadcastAction(context, intent, action);
            }
        };
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Calls the Activity overload with the receiver made by the last registerReceiver call. Each
     * call must pair with one registration, because unregistering a receiver that isn't registered
     * throws.
     */
    private void unregisterReceiver(){
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen by name to the analytics helper each time it becomes visible.
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Edit Catch Screen");
    }

    /**
     * Called from onResume while catchData is null, and from onActivityResult when a child screen
     * returns a key before any record is loaded. Species and bait are taken only with a non-empty
     * name, so a blank name keeps any earlier choice. Weight, length and both flags are
     * overwritten every time.
     */
    private void loadCatchData() {
        if (pkMyCatches > 0) {
            // This runs on resume until a record is loaded, so the text fields, weight, length and
            // flags are filled from the database record once. A pk of 0 or less leaves catchData
            // null and only shows a toast.
            catchData = AppInstanceData.myFhDbHelper.getCatchForPkMyCatches(pkMyCatches);
            if (catchData != null) {
                if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchNotes())) {
                    note = catchData.getCatchNotes();
                }

                if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getSpeciesName())) {
                    speciesNameString = catchData.getSpeciesName();
                    speciesIDX = catchData.getSpeciesIdx();
                }

                if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getBaitName())) {
                    baitNameString = catchData.getBaitName();
                    baitIDX = catchData.getBaitIdx();
                }

                catchLength = catchData.getCatchLength();
                catchWeight = catchData.getCatchWeight();
                isPrivateLocationChecked = catchData.getIsPrivateLocation();
                // The record stores privacy and the screen stores sharing, so the value is
                // negated. A record marked private loads as isShareCatchChecked false.
                isShareCatchChecked = ! catchData.getIsPrivateCatch();
                if (catchDataLocation != null) {
                    catchData.setCatchLocation(catchDataLocation);
                }
            }
        } else {
            NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.an_error_occurred_while_trying_to_display_your_catch), Toast.LENGTH_LONG);
        }
    }

    /**
     * Writes nothing when no record is loaded. A recreated screen then falls back to the key and
     * location in the launch intent.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (null == catchData) {
            return;
        }
        savedInstanceState.putInt("PK_MY_CATCHES", catchData.getPkMyCatches ());
        savedInstanceState.putParcelable("LAT_LNG_PARCELED", catchData.getCatchLocation ());
        // Edited images come back from the files onPause wrote, and stay the source of truth.
        savedInstanceState.putBoolean("IS_CATCH_IMAGE_UPDATED", isCatchImageUpdated);
    }

    /**
     * Runs its steps in order: refresh shared app data, register the receiver, load the record,
     * restore images from the cache files, apply account privacy, handle a pending picture result,
     * then redraw. onActivityResult runs before this, so the request code and uri it stored are
     * ready here.
     */
    @Override
    public void onResume() {
        // Runs before the steps below, which read AppInstanceData.myFhDbHelper and
        // AppInstanceData.myUserInfo.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        NewCommonFunctions.loadAnonymousFishhunterImage (this);
        super.onResume();
        registerReceiver();

        if (null == catchData) {
            loadCatchData();
        }

        // Only an empty list is refilled from this screen's cache files, so pictures already in
        // memory are kept across pauses.
        if (0 == imageArray.size()) {
            imageArray = loadCatchImages ();
        }

        // A private account overrides whatever the record or the user set: the catch is not shared
        // and its location is private.
        if (true == AppInstanceData.myUserInfo.getIsPrivateAccount()) {
           isShareCatchChecked = false;
           isPrivateLocationChecked = true;
        }

        if (false == didSuccesfullyGetData) {
            didSuccesfullyGetData = true;
        }
        else {
            // Each branch appends the new picture, makes it the large one and clears the pending
            // uri. If the picture can't be read, the sorry dialog opens instead. The library
            // branch turns the returned uri into a file path with MediaKernel.getPath before
            // decoding.
            if (REQUEST_CODE_PICTURE_LIBRARY == savedRequestCode) {
                boolean isError = true;
                if (null != savedImageUri) {
                    String stringImagePath = MediaKernel.getPath(getApplicationContext(), savedImageUri);
                    if (CommonFunctions.checkForNonEmptyAndNonNullString (stringImagePath)) {
                        Uri selectedImageUri = Uri.parse (stringImagePath);
                        if (null != selectedImageUri) {
                            Bitmap bitmap = NewCommonFunctions.sanitizeImageForSize (selectedImageUri);
                            if (null != bitmap) {
                                imageArray.add(bitmap);
                                currentImageIndex = imageArray.size()-1;
                                catchMainImageView.setImageBitmap(bitmap);
                                savedRequestCode = -1;
                                savedImageUri = null;
                                isError = false;
                            }
                        }
                    }
                }

                if (true == isError) {
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.the_image_you_chose_is_not_accessible), EditCatchActivity.this, TAG);
                }

            }
            else if (REQUEST_CODE_CAMERA == savedRequestCode) {
                boolean isError = true;
                // The camera branch decodes from the path of savedImageUri, which points to the
                // fixed camera file.
                if (null != savedImageUri && CommonFunctions.checkForNonEmptyAndNonNullString (savedImageUri.getPath ())) {
                    Uri selectedImageUri = Uri.parse (savedImageUri.getPath());
                    if (null != selectedImageUri) {
                        Bitmap bitmap = NewCommonFunctions.sanitizeImageForSize (selectedImageUri);
                        if (null != bitmap) {
                            imageArray.add(bitmap);
                            currentImageIndex = imageArray.size()-1;
                            catchMainImageView.setImageBitmap(bitmap);
                            savedRequestCode = -1;
                            savedImageUri = null;
                            isError = false;
                        }
                    }
                }

                if (true == isError) {
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.the_image_you_chose_is_not_accessible), EditCatchActivity.this, TAG);
                }

            }
            else if (REQUEST_CODE_SONAR_GALLERY == savedRequestCode) {
                boolean isError = true;
                // Sonar pictures are read by name from the sonar image cache dir.
                File tempFileDir = NewCommonFunctions.getSonarImageCacheDir(getApplicationContext());
                if (CommonFunctions.checkForFileInCache(sonarImageNameToAdd, tempFileDir)) {
                    Bitmap bitmap = CommonFunctions.getBitmapFromLocalDrive(sonarImageNameToAdd, tempFileDir);
                    if (null != bitmap) {
                        imageArray.add(bitmap);
                        currentImageIndex = imageArray.size()-1;
                        catchMainImageView.setImageBitmap(bitmap);
                        savedRequestCode = -1;
                        savedImageUri = null;
                        isError = false;
                    }
                }

                if (true == isError) {
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.the_image_you_chose_is_not_accessible), EditCatchActivity.this, TAG);
                }
            }
            // Cleared whatever the outcome, so a failed result shows its dialog once and is not
            // retried on the next resume.
            savedRequestCode = -1;
        }

        // With an edit pending, imageArray is only drawn. Without one, checkAndDownloadImages
        // rebuilds the list from the record and drops what the cache files supplied above.
        if (true == isCatchImageUpdated) {
            if (imageArray.size() > 3){
                Bitmap image              = imageArray.get(3);
                catchAddImage4ImageView.setImageBitmap (image);
            }

            if (imageArray.size() > 2){
                Bitmap image              = imageArray.get(2);
                catchAddImage3ImageView.setImageBitmap (image);
            }

            if (imageArray.size() > 1){
                Bitmap image              = imageArray.get(1);
                catchAddImage2ImageView.setImageBitmap (image);
            }

            if (imageArray.size() > 0){
                Bitmap image              = imageArray.get(0);
                catchAddImage1ImageView.setImageBitmap (image);
            }

            updateScreen();
        }
        else    {
            checkAndDownloadImages();
        }
    }

    /**
     * Opens the species chooser. The catch key goes along under CALLING_KEY_NAME and
     * CALLING_KEY_VALUE, and the choice comes back in onActivityResult as SINGLE_CHOICE_IDX and
     * SINGLE_CHOICE_NAME. It reads catchData, so a record must be loaded.
     */
    private void didPressSpecies() {
        Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(this, SpeciesBaitActivity.class);
        intent.putExtra("CALLER", 7);
        intent.putExtra("MODE", 0);
        intent.putExtra("CALLING_KEY_NAME", "PK_MY_CATCHES");
        intent.putExtra("CALLING_KEY_VALUE", catchData.getPkMyCatches());
        startActivityForResult(intent, REQUEST_CODE_SINGLE_SPECIES);
    }

    /**
     * Works like the species chooser but with its own CALLER value and REQUEST_CODE_SINGLE_BAIT,
     * so the result fills the bait fields.
     */
    private void didPressBait() {
        Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(this, SpeciesBaitActivity.class);
        intent.putExtra("CALLER", 6);
        intent.putExtra("MODE", 0);
        intent.putExtra("CALLING_KEY_NAME", "PK_MY_CATCHES");
        intent.putExtra("CALLING_KEY_VALUE", catchData.getPkMyCatches());
        startActivityForResult(intent, REQUEST_CODE_SINGLE_BAIT);
    }

    /**
     * Opens the text entry with the current note. The edited text returns as KEYBOARD_RESULT.
     */
    private void didPressAddNotes() {
        Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(this, KeyboardActivity.class);
        intent.putExtra("NOTE", note);
        Log.d(TAG, "notes " + note);
        intent.putExtra("CALLING_KEY_NAME", "PK_MY_CATCHES");
        intent.putExtra("CALLING_KEY_VALUE", catchData.getPkMyCatches());
        startActivityForResult(intent, REQUEST_CODE_KEYBOARD);
    }

    /**
     * Saves the edits. While any picture still equals the download placeholder it hides the
     * spinner again and stops, because going on would store the placeholder as that slot's image.
     */
    private void didPressUpdateCatch() {
        // show activity indicator
        saveProgressBar.setVisibility(View.VISIBLE);
        for (int i = 0; i < imageArray.size(); i++) {
            Bitmap imagePlaceholder         = BitmapFactory.decodeResource (getResources (), R.drawable.picture_camera_with_padding_128x127);
            if (null == imagePlaceholder) {
                continue;
            }
            Bitmap currentImage             = imageArray.get(i);
            if (null != currentImage && true == currentImage.sameAs (imagePlaceholder)) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.cannot_update_while_downloading_images), EditCatchActivity.this, TAG);
                saveProgressBar.setVisibility(View.INVISIBLE);
                return;
            }
        }

        // The timestamp is reset to now and the current user is set. Then every edited field is
        // copied over, with sharing stored as its inverse.
        catchData.setCreationTimestamp(NewCommonFunctions.getUnixTimestampInSeconds());
        catchData.setUserInfo(AppInstanceData.myUserInfo);
        catchData.setSpeciesIdx(speciesIDX);
        catchData.setSpeciesName(speciesNameString);
        catchData.setBaitIdx(baitIDX);
        catchData.setBaitName(baitNameString);
        catchData.setCatchWeight(catchWeight);
        catchData.setCatchLength(catchLength);
        catchData.setCatchNotes(note);
        Log.e(TAG, "Catch  :" + !isShareCatchChecked + ", Location: " + isPrivateLocationChecked);
        catchData.setIsPrivateCatch(!isShareCatchChecked);
        catchData.setIsPrivateLocation(isPrivateLocationChecked);

        // Bitmaps go on the record for each listed slot, and an unlisted slot loses its image
        // name. Example: with two pictures, the first two images are set and the third and fourth
        // names are cleared.
        if (0 < imageArray.size()){
            catchData.setFirstImage(imageArray.get(0));
        }
        else    {
            catchData.setFirstImageName(null);
        }

        if (1 < imageArray.size()){
            catchData.setSecondImage(imageArray.get(1));
        }
        else    {
            catchData.setSecondImageName(null);
        }

        if (2 < imageArray.size()){
            catchData.setThirdImage(imageArray.get(2));
        }
        else    {
            catchData.setThirdImageName(null);
        }

        if (3 < imageArray.size()){
            catchData.setFourthImage(imageArray.get(3));
        }
        else    {
            catchData.setFourthImageName(null);
        }

        // The image blob is rewritten only after a picture was added or removed. With no pictures
        // left it is written with mustDeleteImages set, otherwise with the current bitmaps. Either
        // way it is keyed by the record's fkCatch.
        if (true == isCatchImageUpdated) {
            if (0 == imageArray.size()) {
                setImageArrayBlobToBlobMessages();
            } else {
                setImageArrayBlobToBitmapArray();
            }
        }

        // An upload is requested only after the local write succeeds. On failure the error is
        // logged and the screen stays open.
        if (false == AppInstanceData.myFhDbHelper.addOrUpdateCatch(catchData, 0, false)) {
            Log.e(TAG, "ErrorDialog while add or update catch from CatchActivity");
            saveProgressBar.setVisibility(View.INVISIBLE);
            return;
        }
        else {
            MasterUploaderServices.requestCatchUpload(getApplicationContext());
        }

        // Bitmap references are dropped from the record once it is written and the upload has been
        // requested.
        catchData.setFirstImage(null);
        catchData.setSecondImage(null);
        catchData.setThirdImage(null);
        catchData.setFourthImage(null);

        // The caller gets the key and UPDATED_CATCH set to TRUE in the reused launch intent.
        Intent intent = getIntent();
        intent.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());
        intent.putExtra("UPDATED_CATCH", "TRUE");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Only asks. The answer arrives as an ALERT_FRAGMENT_RESULT broadcast whose calling entity is
     * TAG plus YES_NO_DELETE_CATCH, and performBroadcastAction handles it.
     */
    private void didPressDeleteButton() {
        yesNoClearAllFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.catchMainRelativeLayout, 50, getString(R.string.clear_all), getString(R.string.are_you_sure_you_want_to_delete_this_catch_question_mark), EditCatchActivity.this, TAG + "YES_NO_DELETE_CATCH");
    }

    /**
     * Does nothing when no dialog is open. Otherwise it removes the dialog and clears the field.
     */
    private void dismissAlertFloatingFragment () {
        if (null != alertFloatingFragment) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    private void dismissYesNoClearAllFloatingFragment () {
        if (null != yesNoClearAllFloatingFragment) {
            yesNoClearAllFloatingFragment.removeFragment();
            yesNoClearAllFloatingFragment = null;
        }
    }

    /**
     * Also hides the overlay, but only when a fragment was open.
     */
    private void dismissCatchDetailsDoubleNumericFragment () {
        if (null != catchDoubleNumericFragment) {
            catchDoubleNumericFragment.removeFragment();
            catchDoubleNumericFragment = null;
            catchFragmentLinearLayout.setVisibility (View.INVISIBLE);
        }
    }

    /**
     * Opens the numeric entry for weight, seeded with the current kilograms. Any open entry is
     * removed first, so the field is null afterwards and a new fragment is always created. The
     * value comes back as a DOUBLE_NUMERIC_ENTRY_FRAGMENT broadcast with NEW_WEIGHT.
     */
    private void didPressCatchWeightButton () {
        dismissCatchDetailsDoubleNumericFragment ();
        if (null == catchDoubleNumericFragment) {
            catchFragmentLinearLayout.setVisibility (View.VISIBLE);
            catchDoubleNumericFragment = new DoubleNumericEntryFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("IS_WEIGHT", true);
            bundle.putFloat("START_VALUE", catchWeight);
            catchDoubleNumericFragment.setArguments (bundle);
            catchDoubleNumericFragment.onCreate (null);
            FragmentManager fragmentManager = getSupportFragmentManager ();
            FragmentTransaction transaction = fragmentManager.beginTransaction ();
            transaction.add (R.id.catchFragmentLinearLayout, catchDoubleNumericFragment);
            transaction.commit ();
        }
    }

    /**
     * Works like the weight entry, with IS_WEIGHT false and the length in meters. The value comes
     * back with NEW_LENGTH.
     */
    private void didPressCatchLengthButton () {
        dismissCatchDetailsDoubleNumericFragment ();
        if (null == catchDoubleNumericFragment) {
            catchFragmentLinearLayout.setVisibility (View.VISIBLE);
            catchDoubleNumericFragment = new DoubleNumericEntryFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("IS_WEIGHT", false);
            bundle.putFloat("START_VALUE", catchLength);
            catchDoubleNumericFragment.setArguments (bundle);
            catchDoubleNumericFragment.onCreate (null);
            FragmentManager fragmentManager = getSupportFragmentManager ();
            FragmentTransaction transaction = fragmentManager.beginTransaction ();
            transaction.add (R.id.catchFragmentLinearLayout, catchDoubleNumericFragment);
            transaction.commit ();
        }
    }

    /**
     * Used when the last picture was removed. It asks the helper to delete the stored images for
     * this catch's fkCatch, and returns false and logs when the write fails.
     */
    private boolean setImageArrayBlobToBlobMessages () {
        boolean outcome = true;
        NewCommonFunctions.BlobMessages blobMessages = new NewCommonFunctions.BlobMessages ();
        blobMessages.mustDeleteImages = true;
        if (!NewCommonFunctions.writeCatchImageArrayToDbBlob (blobMessages, String.valueOf(catchData.getFkCatch ()))) {
            Log.e(TAG, "ERROR IN didPressSaveOrUpdateButton writeCatchImageArrayToDbBlob failed");
            outcome = false;
        }
        return outcome;
    }

    /**
     * Writes all current bitmaps, in slot order, as the image blob for fkCatch. Returns false and
     * logs on failure.
     */
    private boolean setImageArrayBlobToBitmapArray () {
        boolean outcome = true;
        if (!NewCommonFunctions.writeCatchImageArrayToDbBlob (imageArray, String.valueOf(catchData.getFkCatch()))) {
            Log.e(TAG, "ERROR IN didPressSaveOrUpdateButton writeCatchImageArrayToDbBlob failed");
            outcome = false;
        }

        return outcome;
    }

    /**
     * Picture results are only recorded here: the request code, the uri or sonar name, and the
     * edit flag. onResume decodes them after this returns. Species, bait and note results are
     * applied at once, and the redraw in onResume shows them when a record is loaded. Results
     * other than RESULT_OK leave every field unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICTURE_LIBRARY) {
                isCatchImageUpdated = true;
                // onResume turns the uri returned by the library into a file path.
                savedImageUri = data.getData();
                savedRequestCode = requestCode;
            }
            else if (requestCode == REQUEST_CODE_CAMERA) {
                savedRequestCode = requestCode;
                isCatchImageUpdated = true;
                // A camera result with no data intent still marks the images as updated, and
                // onResume reads the fixed camera file.
                if (null != data) {
                    savedImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "fishhunter_my_catch_picture.jpg"));
                }
            }
            else if (requestCode == REQUEST_CODE_SONAR_GALLERY) {
                savedRequestCode = requestCode;
                // The edit flag is set only when a sonar image name came back. The request code is
                // stored either way.
                if (null != data && data.hasExtra("SONAR_IMAGE_NAME")) {
                    sonarImageNameToAdd = data.getStringExtra("SONAR_IMAGE_NAME");
                    isCatchImageUpdated = true;
                }
            }
            else if (REQUEST_CODE_SINGLE_SPECIES == requestCode) {
                // A result missing the index or the name leaves the current species. An index of
                // -1 or an empty name is logged but still applied.
                if(data.hasExtra("SINGLE_CHOICE_IDX") && data.hasExtra("SINGLE_CHOICE_NAME")) {
                    int rawSpeciesCategoryNameKindIDX = data.getIntExtra("SINGLE_CHOICE_IDX", -1);
                    String rawSpeciesCategoryName = data.getStringExtra("SINGLE_CHOICE_NAME");
                    if(-1 == rawSpeciesCategoryNameKindIDX || false == CommonFunctions.checkForNonEmptyAndNonNullString(rawSpeciesCategoryName)) {
                        Log.e(TAG, "the return intent was not set up properly");
                    }

                    speciesNameString = rawSpeciesCategoryName;
                    speciesIDX = rawSpeciesCategoryNameKindIDX;
                }

                // If no record could be loaded yet, a key returned by the chooser is used to load
                // it now.
                if (null == catchData && data.hasExtra("PK_MY_CATCHES")){
                    pkMyCatches = data.getIntExtra("PK_MY_CATCHES", 0);
                    loadCatchData();
                }
            }
            else if (REQUEST_CODE_SINGLE_BAIT == requestCode) {
                // Mirrors the species branch for the bait fields.
                if(data.hasExtra("SINGLE_CHOICE_IDX") && data.hasExtra("SINGLE_CHOICE_NAME")) {
                    int rawSpeciesCategoryNameKindIDX = data.getIntExtra("SINGLE_CHOICE_IDX", -1);
                    String rawSpeciesCategoryName = data.getStringExtra("SINGLE_CHOICE_NAME");
                    if(-1 == rawSpeciesCategoryNameKindIDX || false == CommonFunctions.checkForNonEmptyAndNonNullString(rawSpeciesCategoryName)) {
                        Log.e(TAG, "the return intent was not set up properly");
                    }

                    baitNameString = rawSpeciesCategoryName;
                    baitIDX = rawSpeciesCategoryNameKindIDX;
                }

                if (null == catchData && data.hasExtra("PK_MY_CATCHES")){
                    pkMyCatches = data.getIntExtra("PK_MY_CATCHES", 0);
                    loadCatchData();
                }
            }
            else if (REQUEST_CODE_KEYBOARD == requestCode && resultCode == RESULT_OK) {
                if (data.hasExtra("KEYBOARD_RESULT")) {
                    note = data.getStringExtra("KEYBOARD_RESULT");
                }

                if (null != catchData) {
                    catchData.setCatchNotes(note);
                }
                else if (data.hasExtra("PK_MY_CATCHES")) {
                    pkMyCatches = data.getIntExtra("PK_MY_CATCHES", 0);
                    loadCatchData();
                    if (null != catchData) {
                        catchData.setCatchNotes(note);
                    }
                }
            }
        }
    }

    /**
     * Closes the delete question and the numeric entry. An open OK dialog is left as it is.
     */
    private void dismissAllFragments () {
        dismissYesNoClearAllFloatingFragment ();
        dismissCatchDetailsDoubleNumericFragment ();
    }

    @Override
    public void onPause() {
        // The images are written to the four cache files before the screen goes away, so a
        // recreated screen can show the same pictures. The receiver is removed here to pair with
        // the registration in onResume.
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;
        saveCatchImages(imageArray);
        super.onPause();
        unregisterReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the four cached image files once the screen is gone, so a later edit session
        // doesn't restore another catch's photos. A rotation keeps them for the new screen.
        if (!isChangingConfigurations()) {
            saveCatchImages(null);
        }
    }

    /**
     * Handles app broadcasts received while the screen is resumed. ALERT_FRAGMENT_RESULT closes
     * the OK dialog or answers the delete question. DOUBLE_NUMERIC_ENTRY_FRAGMENT stores a new
     * weight or length. DID_FINISH_DOWNLOADING_IMAGE_FROM_SERVER swaps a placeholder for the
     * downloaded picture, and DID_RECEIVE_NEW_NOTIFICATION shows the message. Other actions are
     * ignored.
     */
    public void performBroadcastAction(Context context, Intent intent, final String action){
        if(action.equals("ALERT_FRAGMENT_RESULT")) {
            if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("OK") || result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }
            else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "YES_NO_DELETE_CATCH")) {
                String result = intent.getStringExtra("RESULT");
                // A yes resets both flags to the account's defaults and finishes with DELETE_CATCH
                // and the key. This screen removes no record itself.
                if (result.equals("YES")){
                    dismissAllFragments ();
                    if (true == AppInstanceData.myUserInfo.getIsPrivateAccount()) {
                        isShareCatchChecked = false;
                        isPrivateLocationChecked = true;
                    }
                    else {
                        isShareCatchChecked = true;
                        isPrivateLocationChecked = false;
                    }

                    Intent intent2 = getIntent();
                    intent2.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());
                    intent2.putExtra("DELETE_CATCH", "TRUE");
                    setResult(RESULT_OK, intent2);
                    finish();
                }
                else if (result.equals("NO") || result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissYesNoClearAllFloatingFragment ();
                }
            }
        }
        else if (action.equals("DOUBLE_NUMERIC_ENTRY_FRAGMENT")) {
            // Remove closes the entry without changing any value. Set stores the value and redraws
            // only the matching row. The extras are checked first, so the defaults given to
            // getFloatExtra are never used.
            if (intent.hasExtra("DID_PRESS_REMOVE")) {
                dismissCatchDetailsDoubleNumericFragment ();
            }
            else if (intent.hasExtra("DID_PRESS_SET")) {
                if (intent.hasExtra("NEW_WEIGHT")) {
                    catchWeight = intent.getFloatExtra("NEW_WEIGHT", 0);
                    Log.d(TAG, "RAW NEW WEIGHT=" + catchWeight);
                    String translatedWeight;
                    // Same formatting as updateScreen. Because the text is set here directly with
                    // no check for a value above 0, a weight of 0 is still shown.
                    if (AppInstanceData.isMetric) {
                        translatedWeight = String.format(Locale.ENGLISH, "%.2f", catchWeight);
                        translatedWeight += "\nKgs";
                    } else {
                        float currentValueInPounds = NewCommonFunctions.convertKilogramsToPounds(catchWeight);
                        String currentValueInPoundsString = String.format(Locale.ENGLISH, "%.3f", currentValueInPounds);
                        String currentValueInPoundsArray[] = currentValueInPoundsString.split("\\.");
                        Log.d(TAG, "currentValueInPoundsString " + currentValueInPoundsString);
                        translatedWeight = currentValueInPoundsArray[0];
                        translatedWeight += "lbs";
                        translatedWeight += "\n";
                        translatedWeight += NewCommonFunctions.getClosestOunce("0." + currentValueInPoundsArray[1]);
                        translatedWeight += "oz";
                    }
                    catchWeightTextView.setVisibility(View.VISIBLE);
                    catchWeightTextView.setText(translatedWeight);
                    catchWeightImageView.setVisibility(View.INVISIBLE);
                }
                else if (intent.hasExtra("NEW_LENGTH")) {
                    // Handled like weight. A length of 0 is also shown here.
                    catchLength = intent.getFloatExtra("NEW_LENGTH", -1);
                    Log.d(TAG, "RAW NEW LENGTH SET TO " + catchLength);
                    String translatedCatchLength;
                    if (AppInstanceData.isMetric) {
                        translatedCatchLength = String.format(Locale.ENGLISH, "%.2f", catchLength);
                        translatedCatchLength += "\nmeters";
                    } else {
                        float currentValueInFeet = NewCommonFunctions.convertMetersToFeet(catchLength);
                        String currentValueInFeetString = String.format(Locale.ENGLISH, "%.3f", currentValueInFeet);
                        String currentValueInFeetArray[] = currentValueInFeetString.split("\\.");
                        Log.d(TAG, "currentValueInFeetString " + currentValueInFeetString);
                        translatedCatchLength = currentValueInFeetArray[0];
                        translatedCatchLength += " fts";
                        translatedCatchLength += "\n";
                        translatedCatchLength += NewCommonFunctions.getClosestInch("0." + currentValueInFeetArray[1]);
                        translatedCatchLength += " in";
                    }
                    catchLengthTextView.setText(translatedCatchLength);
                    catchLengthTextView.setVisibility(View.VISIBLE);
                    catchLengthImageView.setVisibility(View.INVISIBLE);
                }
            }
        }
        else if(action.equals("DID_FINISH_DOWNLOADING_IMAGE_FROM_SERVER")) {
            // The finished name is matched against the record's four image names, and only the
            // first match is updated. The downloader drew the bitmap into that slot's thumbnail,
            // so it is read back from the view's drawable and put at the slot's fixed index in
            // imageArray, replacing the placeholder. The record's loading mark and the slot's
            // spinner are cleared first.
            if (intent.hasExtra("IMAGE_NAME") == false)   {
                return;
            }

            String imageName = intent.getStringExtra("IMAGE_NAME");
            if (null == catchData) {
                return;
            }

            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFirstImageName ()) && catchData.getFirstImageName ().equals (imageName)) {
                catchData.setIsLoadingFirstImage (false);
                catchAddImage1ImageViewProgressBar.setVisibility(View.GONE);
                final BitmapDrawable drawable = (BitmapDrawable)catchAddImage1ImageView.getDrawable();
                Bitmap bitmap = drawable.getBitmap ();
                catchAddImage1ImageView.setImageBitmap(bitmap); // imageArray.get(0) is only a "loading" placeholder at this point
                if (null != bitmap) {
                    imageArray.set(0, bitmap);
                }
                Log.d(TAG, "updateScreen DID_FINISH_DOWNLOADING_IMAGE_FROM_SERVER");
                updateScreen ();
            }
            else if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getSecondImageName ()) && catchData.getSecondImageName ().equals (imageName)) {
                catchData.setIsLoadingSecondImage(false);
                catchAddImage2ImageViewProgressBar.setVisibility(View.GONE);
                final BitmapDrawable drawable = (BitmapDrawable)catchAddImage2ImageView.getDrawable();
                Bitmap bitmap = drawable.getBitmap ();
                if (null != bitmap) {
                    imageArray.set(1, bitmap);
                }
                Log.d(TAG, "updateScreen DID_FINISH_DOWNLOADING_IMAGE_FROM_SERVER");
                updateScreen ();
            }
            else if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getThirdImageName()) && catchData.getThirdImageName().equals (imageName)) {
                catchData.setIsLoadingThirdImage (false);
                catchAddImage3ImageViewProgressBar.setVisibility(View.GONE);
                final BitmapDrawable drawable = (BitmapDrawable)catchAddImage3ImageView.getDrawable();
                Bitmap bitmap = drawable.getBitmap ();
                if (null != bitmap) {
                    imageArray.set(2, bitmap);
                }
                Log.d(TAG, "updateScreen DID_FINISH_DOWNLOADING_IMAGE_FROM_SERVER");
                updateScreen ();
            }
            else if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFourthImageName()) && catchData.getFourthImageName ().equals (imageName)) {
                catchData.setIsLoadingFourthImage (false);
                catchAddImage4ImageViewProgressBar.setVisibility(View.GONE);
                final BitmapDrawable drawable = (BitmapDrawable)catchAddImage4ImageView.getDrawable();
                Bitmap bitmap = drawable.getBitmap ();
                if (null != bitmap) {
                    imageArray.set(3, bitmap);
                }
                Log.d(TAG, "updateScreen DID_FINISH_DOWNLOADING_IMAGE_FROM_SERVER");
                updateScreen ();
            }
        }
        else if(action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            // Closes the delete question and the numeric entry, then shows the message in an OK
            // dialog tied to TAG, so its OK button closes it through the first branch.
            dismissAllFragments ();
            alertFloatingFragment = DialogUtils.okFloatingFragment (R.id.catchMainRelativeLayout, 50, getResources ().getString (R.string.new_notification), intent.getExtras ().getString ("message"), EditCatchActivity.this, TAG);
        }
    }

    //region Image Cache Methods

    private void saveCatchImages (ArrayList<Bitmap> imageArray) {

        // With a list, slot i is written to its fixed file and the file of each slot past the end
        // is deleted. With null, all four files are deleted. Example: two pictures write the first
        // and second files and delete the third and fourth if present, so loadCatchImages later
        // reads back exactly two. The parameter shadows the field.
        if (null != imageArray) {
            Log.d (TAG, "saving catch images to cache");
        }
        else {
            Log.d (TAG, "removing catch images from cache");
        }
        File fourthImage    = new File (NewCommonFunctions.getFishHunterImageStoreDir (this), "editCatchActivityFourthImage.jpg");
        File thirdImage     = new File (NewCommonFunctions.getFishHunterImageStoreDir (this), "editCatchActivityThirdImage.jpg");
        File secondImage    = new File (NewCommonFunctions.getFishHunterImageStoreDir (this), "editCatchActivitySecondImage.jpg");
        File firstImage     = new File (NewCommonFunctions.getFishHunterImageStoreDir (this), "editCatchActivityFirstImage.jpg");

        if (null != imageArray && imageArray.size () > 3) {
            ProcessImage.writeBitmapToFile (imageArray.get (3), fourthImage);
        }
        else if (fourthImage.exists ()) {
            fourthImage.delete ();
        }
        if (null != imageArray && imageArray.size () > 2) {
            ProcessImage.writeBitmapToFile (imageArray.get (2), thirdImage);
        }
        else if (thirdImage.exists ()) {
            thirdImage.delete ();
        }
        if (null != imageArray && imageArray.size () > 1) {
            ProcessImage.writeBitmapToFile (imageArray.get (1), secondImage);
        }
        else if (secondImage.exists ()) {
            secondImage.delete ();
        }
        if (null != imageArray && imageArray.size () > 0) {
            ProcessImage.writeBitmapToFile (imageArray.get (0), firstImage);
        }
        else if (firstImage.exists ()) {
            firstImage.delete ();
        }
    }

    /**
     * Reads back the files saveCatchImages wrote, first to fourth, skipping missing ones, so later
     * pictures move up past a gap. Returns an empty list when no file exists, and onResume then
     * keeps looking for images in the record.
     */
    private ArrayList<Bitmap> loadCatchImages () {

        ArrayList<Bitmap> imageArray                = new ArrayList<Bitmap> ();
        File fourthImage    = new File (NewCommonFunctions.getFishHunterImageStoreDir (this), "editCatchActivityFourthImage.jpg");
        File thirdImage     = new File (NewCommonFunctions.getFishHunterImageStoreDir (this), "editCatchActivityThirdImage.jpg");
        File secondImage    = new File (NewCommonFunctions.getFishHunterImageStoreDir (this), "editCatchActivitySecondImage.jpg");
        File firstImage     = new File (NewCommonFunctions.getFishHunterImageStoreDir (this), "editCatchActivityFirstImage.jpg");

        if (firstImage.exists ()) {
            imageArray.add (CommonFunctions.getBitmapFromLocalDrive("editCatchActivityFirstImage.jpg", NewCommonFunctions.getFishHunterImageStoreDir (this)));
        }
        if (secondImage.exists ()) {
            imageArray.add (CommonFunctions.getBitmapFromLocalDrive("editCatchActivitySecondImage.jpg", NewCommonFunctions.getFishHunterImageStoreDir (this)));
        }
        if (thirdImage.exists ()) {
            imageArray.add (CommonFunctions.getBitmapFromLocalDrive("editCatchActivityThirdImage.jpg", NewCommonFunctions.getFishHunterImageStoreDir (this)));
        }
        if (fourthImage.exists ()) {
            imageArray.add (CommonFunctions.getBitmapFromLocalDrive("editCatchActivityFourthImage.jpg", NewCommonFunctions.getFishHunterImageStoreDir (this)));
        }

        return imageArray;
    }

    //endregion
}
