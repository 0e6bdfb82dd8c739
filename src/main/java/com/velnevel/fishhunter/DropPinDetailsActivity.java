/*
 * Collects the details for a new map pin or a new catch, saves the record to the local database
 * and then asks for an upload. onCreate reads the pin type, coordinates and location name from the
 * launching intent and wires the views. It then picks a mode: pinType 7 shows the catch list, and
 * any other value shows the pin's name, notes and privacy switch. Up to four photos are kept in
 * imageArray; onActivityResult only records what a picker returned, and onResume then loads the
 * bitmap and redraws everything through updateScreenValue. Saving runs after a one-second delay,
 * returns RESULT_OK with the new record's key and finishes the activity.
 */
package com.velnevel.fishhunter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velnevel.fishhunter.customViews.FishhunterSwitchButton;
import com.velnevel.fishhunter.customViews.ThumbGalleryLayout;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.GenericEditTextFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.MediaKernel;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

/**
 * Form values live in plain fields of the activity. The list adapter, the save methods and the
 * result handlers all read and write these same fields, so a value set in onActivityResult reaches
 * the screen only when updateListView or updateScreenValue next runs.
 */
public class DropPinDetailsActivity extends FragmentActivity {

    /**
     * TAG serves three purposes: log tag, the fragment tag for the location-name fragment, and the
     * CALLING_ENTITY that performBroadcastAction compares against. Renaming the class therefore
     * changes all three together.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * The three image request codes are handed together to DialogUtils.selectPictureDialog, and
     * onActivityResult uses them to tell apart a library pick, a camera shot and a sonar
     * screenshot.
     */
    private final int REQUEST_CODE_PICTURE_LIBRARY = 1;
    private final int REQUEST_CODE_CAMERA = 2;
    private final int REQUEST_CODE_SONAR_GALLERY = 3;
    /**
     * Species, bait and notes each have their own request code. Weight and length both use
     * Constants.DOUBLE_NUMERIC_ENTRY and are told apart by the IS_WEIGHT extra in the returned
     * intent.
     */
    private final int REQUEST_CODE_SINGLE_SPECIES = 100;
    private final int REQUEST_CODE_SINGLE_BAIT = 101;
    private final int REQUEST_CODE_KEYBOARD = 102;
    private final int REQUEST_CODE_IMAGE_EDITOR = 200;

    /**
     * Only one alert is tracked at a time. Every place that shows an alert calls
     * dismissAlertFloatingFragment first, so the previous one is removed before this reference is
     * overwritten.
     */
    private AlertFloatingFragment alertFloatingFragment;
    private LinearLayout dropPinDetailsPinSectionLinearLayout;
    private LinearLayout dropPinDetailsCatchSectionLinearLayout;
    /**
     * Tap targets for the four photo slots. Tapping slot n opens the picker when fewer than n+1
     * images exist, and otherwise shows image n in that slot.
     */
    private LinearLayout dropPinDetailsAddPhotosContent1LinearLayout;
    private LinearLayout dropPinDetailsAddPhotosContent2LinearLayout;
    private LinearLayout dropPinDetailsAddPhotosContent3LinearLayout;
    private LinearLayout dropPinDetailsAddPhotosContent4LinearLayout;

    /**
     * The selected photos in slot order, index 0 to 3. The slot views, the thumb gallery and both
     * save methods all index into this list, so removing an entry shifts the later photos one slot
     * to the left.
     */
    private ArrayList<Bitmap> imageArray;
    private ArrayList<String> nameArray;
    private ThumbGalleryLayout dropPinDetailsAddPhotosThumbGalleryLayout;
    /**
     * Each remove button is visible only while its slot holds an image; updateScreenValue sets
     * this on every redraw.
     */
    private RelativeLayout dropPinDetailsRemovePhotoButton1RelativeLayout;
    private RelativeLayout dropPinDetailsRemovePhotoButton2RelativeLayout;
    private RelativeLayout dropPinDetailsRemovePhotoButton3RelativeLayout;
    private RelativeLayout dropPinDetailsRemovePhotoButton4RelativeLayout;
    private ImageView dropPinDetailsPinPhoto1ImageView;
    private ImageView dropPinDetailsPinPhoto2ImageView;
    private ImageView dropPinDetailsPinPhoto3ImageView;
    private ImageView dropPinDetailsPinPhoto4ImageView;

    private TextView titleTextView;
    private TextView subTitleTextView;
    private RelativeLayout backButtonRelativeLayout;
    private ImageView backButtonImageView;
    private EditText dropPinDetailsLocationNameEditText;
    private EditText dropPinDetailsNotesEditText;
    private RelativeLayout dropPinDetailsClearAllButtonRelativeLayout;
    private RelativeLayout dropPinDetailsSavePinButtonRelativeLayout;
    private TextView dropPinDetailsSavePinButtonTextView;
    /**
     * Privacy switch for pins. In catch mode its row is hidden, and privacy is set instead through
     * the two switch rows of the catch list.
     */
    private FishhunterSwitchButton dropPinDetailsPrivateButtonSwitch;
    private TextView dropPinDetailsPrivateTitleTextView;
    private RelativeLayout dropPinDetailsPrivateTitleButtonRelativeLayout;
    /**
     * Shows the eight labels from catchDetailsList through ListItemAdapter. Its height is set in
     * code by updateListViewLayout rather than by the layout file.
     */
    private ListView dropPinDetailsCatchSectionListView;
    private ProgressBar busyIndicatorProgressBar;
    private ListItemAdapter listItemAdapter;

    /**
     * A new receiver is created on every onResume and unregistered in onPause, so broadcasts are
     * handled only while the activity is in the foreground.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Set to null at the start of each onActivityResult and then filled with the URI returned by
     * the library, camera or editor result. onResume reads it to load the bitmap and clears it
     * after a successful load.
     */
    private Uri imageUri;
    /**
     * A second copy of the camera target URI. The camera branch of onResume reads this field
     * instead of imageUri, so it survives the reset of imageUri at the top of onActivityResult.
     */
    private Uri savedCameraImageUri;
    private Bitmap sonarBitmap;
    /**
     * True from the moment a save is scheduled until the save fails; repeat taps on the save
     * button return early while it is set.
     */
    private boolean isSaving;
    private boolean isObjectImageUpdated;

    private GenericEditTextFragment editLocationNameFragment;
    private ArrayList<String> catchDetailsList;

    /**
     * Index of the slot last tapped, removed or filled. It is written by the slot handlers and by
     * onResume, but no drawing reads it; updateScreenValue always redraws all four slots.
     */
    private int currentImageIndex = 0;
    private int savedRequestCode=-1; // request code of the last image result, handled in onResume

    /**
     * Notes for the pin or catch. In pin mode it follows the notes EditText through the
     * TextWatcher; in catch mode it is set only by the keyboard screen's result.
     */
    private String objectNotes="";
    /**
     * File name returned by the sonar gallery. onResume looks it up in the sonar image cache
     * directory.
     */
    private String sonarImageNameToAdd = "";
    private PinInfoModel pinInfoModel;
    private String locationName ="";
    /**
     * Stays null when the intent lacks either lat or lon, and is passed as is to the saved pin or
     * catch.
     */
    private LatLng currentLocation;
    private String speciesName = "";
    /**
     * An index of -1 together with an empty name means no species is chosen. baitIdx and baitName
     * follow the same rule, and didPressClearAll restores both pairs to it.
     */
    private int speciesIdx = -1;
    private String baitName = "";
    private int baitIdx = -1;
    /**
     * Raw values from DoubleNumericEntryActivity. The list shows them in kilograms and meters in
     * metric mode, or passes them through convertKilogramsToPounds and convertMetersToFeet
     * otherwise; any negative value is shown as blank.
     */
    private float catchWeight, catchLength;
    /**
     * Defaults to 0 when the intent has no PIN_TYPE; 7 selects catch mode throughout the class.
     */
    private int pinType;

    /**
     * Rule kept by the switch handlers: a private catch always has a private location. The pin
     * switch sets both flags to the same value, and the catch switches refuse to turn the location
     * off while the catch is private.
     */
    private boolean isPrivateObject, isPrivateLocationForCatch;
    private CatchData catchData;
    /**
     * A draft returned by the keyboard screen when notes were left without saving. It is offered
     * again the next time notes are opened, and only if no committed notes exist.
     */
    private String savedUnfinishedNote;
    /**
     * viewHeight holds the longer screen side and viewWidth the shorter, whatever the orientation.
     * Both stay 0 until the first layout pass stores them, so sizes computed before that use
     * zeros.
     */
    private int viewHeight;
    private int viewWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_droppin_details);

        // decodeExtras must run before createControlReferences, because that method reads pinType
        // and locationName to choose the mode and fill the name field. initListView then fills
        // catchDetailsList, which the first updateListView gives to the adapter.
        decodeExtras();
        createControlReferences();
        initListView();

        // Screen metrics are read once the gallery has been laid out, and the list height is sized
        // from them.
        dropPinDetailsAddPhotosThumbGalleryLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener inside its own callback makes this block run only once, on
                // the first layout pass.
                NewCommonFunctions.removeGlobalLayoutListener(dropPinDetailsAddPhotosThumbGalleryLayout, this);

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;
                // Storing the sides by length keeps the values valid after a rotation. For
                // example, metrics of 2340 x 1080 in landscape give viewWidth 1080 and viewHeight
                // 2340, the same as in portrait.
                if (screenWidth> screenHeight){
                    viewWidth = screenHeight;
                    viewHeight = screenWidth;
                }
                else{
                    viewWidth = screenWidth;
                    viewHeight = screenHeight;
                }

                updateListViewLayout();
            }
        });
    }

    /**
     * Reads the optional extras; any missing key leaves the field's default. A LOCATION_NAME that
     * is present but empty or null is stored anyway and only triggers a toast.
     */
    private void decodeExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras!=null){
            if (extras.containsKey("LOCATION_NAME")){
                locationName = extras.getString("LOCATION_NAME");
                if (!CommonFunctions.checkForNonEmptyAndNonNullString(locationName)){
                    NewCommonFunctions.showCenterToast(this, getResources().getString(R.string.could_not_get_a_valid_location_name), Toast.LENGTH_SHORT);
                }
            }
            if (extras.containsKey("lat") && extras.containsKey("lon")) {
                // Coordinates arrive as floats and are widened to the doubles LatLng takes. Both
                // keys must be present, otherwise currentLocation stays null.
                float lat  = extras.getFloat("lat");
                float lon  = extras.getFloat("lon");
                currentLocation  = new LatLng(lat, lon);
            }

            if (extras.containsKey("PIN_TYPE")){
                pinType = extras.getInt("PIN_TYPE");
            }
        }
    }

    /**
     * Binds every view and installs the click, text and switch handlers, then shows or hides the
     * sections for the chosen mode. It ends by binding the progress bar, which the save methods
     * show and hide.
     */
    private void createControlReferences() {
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        subTitleTextView = (TextView) findViewById(R.id.subTitleTextView);
        backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backButtonRelativeLayout);
        backButtonRelativeLayout.setVisibility(View.VISIBLE);
        backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
        // Both this icon and the system back button go through didPressBackButton, which finishes
        // without saving and without setting a result.
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(){
            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();
                return false;
            }
        });

        dropPinDetailsAddPhotosContent1LinearLayout = (LinearLayout) findViewById(R.id.dropPinDetailsAddPhotosContent1LinearLayout);
        dropPinDetailsAddPhotosContent2LinearLayout = (LinearLayout) findViewById(R.id.dropPinDetailsAddPhotosContent2LinearLayout);
        dropPinDetailsAddPhotosContent3LinearLayout = (LinearLayout) findViewById(R.id.dropPinDetailsAddPhotosContent3LinearLayout);
        dropPinDetailsAddPhotosContent4LinearLayout = (LinearLayout) findViewById(R.id.dropPinDetailsAddPhotosContent4LinearLayout);
        dropPinDetailsPinPhoto1ImageView = (ImageView) findViewById(R.id.dropPinDetailsPinPhoto1ImageView);
        dropPinDetailsPinPhoto2ImageView = (ImageView) findViewById(R.id.dropPinDetailsPinPhoto2ImageView);
        dropPinDetailsPinPhoto3ImageView = (ImageView) findViewById(R.id.dropPinDetailsPinPhoto3ImageView);
        dropPinDetailsPinPhoto4ImageView = (ImageView) findViewById(R.id.dropPinDetailsPinPhoto4ImageView);
        dropPinDetailsRemovePhotoButton1RelativeLayout = (RelativeLayout) findViewById(R.id.dropPinDetailsRemovePhotoButton1RelativeLayout);
        dropPinDetailsRemovePhotoButton2RelativeLayout = (RelativeLayout) findViewById(R.id.dropPinDetailsRemovePhotoButton2RelativeLayout);
        dropPinDetailsRemovePhotoButton3RelativeLayout = (RelativeLayout) findViewById(R.id.dropPinDetailsRemovePhotoButton3RelativeLayout);
        dropPinDetailsRemovePhotoButton4RelativeLayout = (RelativeLayout) findViewById(R.id.dropPinDetailsRemovePhotoButton4RelativeLayout);

        // config sections
        dropPinDetailsPinSectionLinearLayout = (LinearLayout) findViewById(R.id.dropPinDetailsPinSectionLinearLayout);

        imageArray = new ArrayList<>();
        nameArray = new ArrayList<>();

        // Reads two static fields of other activities. When the flow came from the sonar screen
        // and a screenshot exists, that screenshot is preloaded as photo 1 before the user picks
        // anything.
        if (DropPinStepOneActivity.fromSonar && FindFishV2Activity.currentScreenShot != null) {
            sonarBitmap = FindFishV2Activity.currentScreenShot;
            imageArray.clear();
            imageArray.add(sonarBitmap);
        }

        // Slot 1 handler: with no images it opens the picker; otherwise it records index 0 and
        // draws image 0 into slot 1. Slots 2 to 4 follow with thresholds 2, 3 and 4.
        dropPinDetailsAddPhotosContent1LinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageArray.size()==0){
                    openImagePickerController();
                }
                else{
                    currentImageIndex = 0;
                    Bitmap image = imageArray.get(currentImageIndex);
                    dropPinDetailsPinPhoto1ImageView.setImageBitmap(image);
                }
            }
        });
        dropPinDetailsAddPhotosContent2LinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageArray.size()<2){
                    openImagePickerController();
                }
                else{
                    currentImageIndex = 1;
                    Bitmap image = imageArray.get(currentImageIndex);
                    dropPinDetailsPinPhoto2ImageView.setImageBitmap(image);
                }
            }
        });
        dropPinDetailsAddPhotosContent3LinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageArray.size()<3){
                    openImagePickerController();
                }
                else{
                    currentImageIndex = 2;
                    Bitmap image = imageArray.get(currentImageIndex);
                    dropPinDetailsPinPhoto3ImageView.setImageBitmap(image);
                }
            }
        });
        dropPinDetailsAddPhotosContent4LinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageArray.size()<4){
                    openImagePickerController();
                }
                else{
                    currentImageIndex = 3;
                    Bitmap image = imageArray.get(currentImageIndex);
                    dropPinDetailsPinPhoto4ImageView.setImageBitmap(image);
                }
            }
        });

        // Image gallery
        dropPinDetailsAddPhotosThumbGalleryLayout = (ThumbGalleryLayout) findViewById(R.id.dropPinDetailsAddPhotosThumbGalleryLayout);

        // Remove handlers: each one checks that its slot is filled, removes that index and
        // redraws. For example, with three images, removing slot 1 moves images 2 and 3 into slots
        // 1 and 2 and hides the remove button of slot 3.
        dropPinDetailsRemovePhotoButton1RelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageArray.size()>0){
                    currentImageIndex = 0;
                    isObjectImageUpdated = true;
                    imageArray.remove(currentImageIndex);
                    // The keyboard is hidden before the redraw so the shifted thumbnails are not
                    // covered.
                    dismissKeyboard();
                    updateScreenValue();
                }
            }
        });
        dropPinDetailsRemovePhotoButton2RelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageArray.size()>1){
                    currentImageIndex = 1;
                    isObjectImageUpdated = true;
                    imageArray.remove(currentImageIndex);
                    dismissKeyboard();
                    updateScreenValue();
                }
            }
        });
        dropPinDetailsRemovePhotoButton3RelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageArray.size()>2){
                    currentImageIndex = 2;
                    isObjectImageUpdated = true;
                    imageArray.remove(currentImageIndex);
                    dismissKeyboard();
                    updateScreenValue();
                }
            }
        });
        dropPinDetailsRemovePhotoButton4RelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageArray.size()>3){
                    currentImageIndex = 3;
                    isObjectImageUpdated = true;
                    imageArray.remove(currentImageIndex);
                    dismissKeyboard();
                    updateScreenValue();
                }
            }
        });


        dropPinDetailsLocationNameEditText = (EditText) findViewById(R.id.dropPinDetailsLocationNameEditText);
        dropPinDetailsLocationNameEditText.setText(locationName);

        dropPinDetailsNotesEditText = (EditText) findViewById(R.id.dropPinDetailsNotesEditText);
        // Only afterTextChanged does work. It copies the whole field into objectNotes after every
        // edit, so the value persists even when the field is refilled by updateScreenValue.
        dropPinDetailsNotesEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                objectNotes = dropPinDetailsNotesEditText.getText().toString();
            }
        });

        dropPinDetailsClearAllButtonRelativeLayout = (RelativeLayout) findViewById(R.id.dropPinDetailsClearAllButtonRelativeLayout);
        dropPinDetailsClearAllButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressClearAll();
            }
        });

        dropPinDetailsSavePinButtonTextView = (TextView) findViewById(R.id.dropPinDetailsSavePinButtonTextView);
        dropPinDetailsSavePinButtonRelativeLayout = (RelativeLayout) findViewById(R.id.dropPinDetailsSavePinButtonRelativeLayout);
        dropPinDetailsSavePinButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("Next Step");
                didPressSavePin();
            }
        });

        dropPinDetailsPrivateButtonSwitch  = (FishhunterSwitchButton) findViewById(R.id.dropPinDetailsPrivateButtonSwitch);
        // The switch starts from isPrivateObject, which is false on a fresh start.
        dropPinDetailsPrivateButtonSwitch.setChecked(isPrivateObject);
        dropPinDetailsPrivateButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dismissKeyboard();
                isPrivateObject = isChecked;
                // In pin mode there is no separate location switch, so the location flag simply
                // follows the pin flag.
                isPrivateLocationForCatch = isPrivateObject;
            }
        });

        dropPinDetailsPrivateTitleTextView = (TextView) findViewById(R.id.dropPinDetailsPrivateTitleTextView);
        dropPinDetailsCatchSectionLinearLayout = (LinearLayout) findViewById(R.id.dropPinDetailsCatchSectionLinearLayout);
        dropPinDetailsPrivateTitleButtonRelativeLayout = (RelativeLayout) findViewById(R.id.dropPinDetailsPrivateTitleButtonRelativeLayout);

        // is a Catch
        if (pinType==7){
            // Catch mode: the save button text and title change, the pin section and the pin
            // privacy row are hidden, and the list of catch fields is shown instead. The subtitle
            // is left empty.
            dropPinDetailsPrivateTitleTextView.setText(getResources().getString(R.string.this_is_a_private_catch).toUpperCase(Locale.getDefault()));
            dropPinDetailsSavePinButtonTextView.setText(getResources().getString(R.string.save_catch));
            dropPinDetailsPinSectionLinearLayout.setVisibility(View.GONE);
            dropPinDetailsCatchSectionLinearLayout.setVisibility(View.VISIBLE);
            dropPinDetailsPrivateTitleButtonRelativeLayout.setVisibility(View.GONE);

            titleTextView.setText(getResources().getString(R.string.enter_catch_details));
            subTitleTextView.setText("");
        }
        // is a Pin
        else{
            // Pin mode keeps the pin section and shows its privacy row. The subtitle is the type
            // name that NewCommonFunctions.getPinTypeString returns for pinType.
            dropPinDetailsPrivateTitleTextView.setText(getResources().getString(R.string.this_is_a_private_pin).toUpperCase(Locale.getDefault()));
            dropPinDetailsPrivateTitleButtonRelativeLayout.setVisibility(View.VISIBLE);

            titleTextView.setText(getResources().getString(R.string.enter_pin_details));
            String typeString = NewCommonFunctions.getPinTypeString(getApplicationContext(), pinType);
            subTitleTextView.setText(typeString);
        }

        dropPinDetailsCatchSectionListView = (ListView) findViewById(R.id.dropPinDetailsCatchSectionListView);
        // A row click passes the row's label to didClickItem, which dispatches by comparing it
        // with the string resources.
        dropPinDetailsCatchSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                didClickItem(catchDetailsList.get(position));
            }
        });

        busyIndicatorProgressBar = (ProgressBar) findViewById(R.id.busyIndicatorProgressBar);
    }

    /**
     * Builds the eight row labels in display order. The localized labels also serve as keys,
     * compared again in didClickItem and getView, so every label here must match one of the string
     * resources those methods check.
     */
    private void initListView() {
        if (catchDetailsList==null){
            catchDetailsList = new ArrayList<>();
        }
        // Clearing before adding keeps the list at exactly eight entries if the method runs again.
        catchDetailsList.clear();
        catchDetailsList.add(getResources().getString(R.string.catch_location));
        catchDetailsList.add(getResources().getString(R.string.species));
        catchDetailsList.add(getResources().getString(R.string.bait));
        catchDetailsList.add(getResources().getString(R.string.weight));
        catchDetailsList.add(getResources().getString(R.string.length));
        catchDetailsList.add(getResources().getString(R.string.notes));
        catchDetailsList.add(getResources().getString(R.string.this_is_a_private_catch));
        catchDetailsList.add(getResources().getString(R.string.private_location));
    }

    private void openImagePickerController(){
        dismissKeyboard();
        // The camera writes to this fixed file name in the external storage root. Each new photo
        // reuses the same file, so the bitmap must be loaded in onResume before another shot
        // overwrites it.
        String fileName="fishhunter_edit_pin_picture.jpg";
        File sdCardDirectory = Environment.getExternalStorageDirectory();
        File image = new File(sdCardDirectory, fileName);
        imageUri = Uri.fromFile(image);
        DialogUtils.selectPictureDialog(this, REQUEST_CODE_PICTURE_LIBRARY,REQUEST_CODE_CAMERA,REQUEST_CODE_SONAR_GALLERY, imageUri);
        // Copied after the dialog call, because onActivityResult resets imageUri before the camera
        // branch reads its target.
        savedCameraImageUri = imageUri;
    }

    /**
     * Sizes the catch list from the stored screen sides minus a fixed dp allowance for the other
     * views. In landscape the thumb gallery is hidden and the shorter side is used; in portrait
     * the gallery is shown and the longer side is used.
     */
    private void updateListViewLayout(){
        if (NewCommonFunctions.getScreenOrientation(this)==Configuration.ORIENTATION_LANDSCAPE){
            dropPinDetailsAddPhotosThumbGalleryLayout.setVisibility(View.GONE);
            if (pinType==7){
                // Catch mode leaves less space above the list than pin mode, hence 170 against 230
                // dp here and 360 against 430 below. For example, with viewWidth 1080 and dpToPx
                // returning 510 for 170, the list height becomes 570 px.
                dropPinDetailsCatchSectionListView.getLayoutParams().height  = viewWidth- NewCommonFunctions.dpToPx(170, this);
            }
            else{
                dropPinDetailsCatchSectionListView.getLayoutParams().height  = viewWidth- NewCommonFunctions.dpToPx(230, this);
            }
        }
        else{
            dropPinDetailsAddPhotosThumbGalleryLayout.setVisibility(View.VISIBLE);
            if (pinType==7){
                dropPinDetailsCatchSectionListView.getLayoutParams().height =  viewHeight-  NewCommonFunctions.dpToPx(360, this);
            }
            else{
                dropPinDetailsCatchSectionListView.getLayoutParams().height =  viewHeight-  NewCommonFunctions.dpToPx(430, this);
            }
        }
    }

    /**
     * The central redraw, run after every image change, on onResume and on rotation. It refreshes
     * the gallery slots and list height, all four photo slots, the pin notes field and the catch
     * list.
     */
    private void updateScreenValue() {
        updateThumbGalleryProperties();
        updateListViewLayout();

        ArrayList<ImageView> pinImages = new ArrayList<>();
        ArrayList<RelativeLayout> pinRemoveButtons = new ArrayList<>();
        pinImages.add(dropPinDetailsPinPhoto1ImageView);
        pinImages.add(dropPinDetailsPinPhoto2ImageView);
        pinImages.add(dropPinDetailsPinPhoto3ImageView);
        pinImages.add(dropPinDetailsPinPhoto4ImageView);
        pinRemoveButtons.add(dropPinDetailsRemovePhotoButton1RelativeLayout);
        pinRemoveButtons.add(dropPinDetailsRemovePhotoButton2RelativeLayout);
        pinRemoveButtons.add(dropPinDetailsRemovePhotoButton3RelativeLayout);
        pinRemoveButtons.add(dropPinDetailsRemovePhotoButton4RelativeLayout);

        // Slot i shows imageArray entry i if one exists; otherwise the image is cleared and the
        // remove button hidden. INVISIBLE rather than GONE keeps the slot layout from shifting.
        for (int i=0; i<4;i++){
            ImageView imageView = pinImages.get(i);
            if (imageArray.size()>i){
                imageView.setImageBitmap(imageArray.get(i));
                pinRemoveButtons.get(i).setVisibility(View.VISIBLE);
            }
            else{
                imageView.setImageDrawable(null);
                pinRemoveButtons.get(i).setVisibility(View.INVISIBLE);
            }
        }

        // The notes field is refilled only in pin mode; in catch mode notes are shown as a list
        // row instead. Setting the text triggers the TextWatcher, which writes the same value back
        // into objectNotes.
        if (pinType!=7){
            dropPinDetailsNotesEditText.setText(objectNotes);
        }
        // Called last so the rows read the final field values.
        updateListView();
    }

    private void updateListView(){
        // The first call creates the adapter over catchDetailsList. Later calls pass the same list
        // again and ask for a full rebind, which makes getView reread the current field values.
        if (listItemAdapter==null){
            listItemAdapter = new ListItemAdapter(this, catchDetailsList);
            dropPinDetailsCatchSectionListView.setAdapter(listItemAdapter);
            dropPinDetailsCatchSectionListView.invalidate();
        }
        else{
            listItemAdapter.setNewFilterItems(catchDetailsList);
            listItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles the private-catch row switch. Turning it on also forces the private location on;
     * turning it off leaves the location flag unchanged.
     */
    private void didClickPrivateCatchesEnableSwitch(boolean isOn) {
        // The rebind that follows redraws the location switch, so a forced change shows at once.
        if (isOn){
            isPrivateLocationForCatch = isOn;
        }
        isPrivateObject = isOn;
        updateListView();
    }

    private void didClickPrivateLocationEnableSwitch(boolean isOn) {
        // Refuses to turn the location switch off while the catch is private. The flag is left
        // true, and the rebind resets the switch to checked from it.
        if (isPrivateObject && !isOn){
            NewCommonFunctions.showCenterToast(DropPinDetailsActivity.this, getResources().getString(R.string.all_private_catches_automatically_have_private_locations), Toast.LENGTH_SHORT);
            updateListView();
            return;
        }
        isPrivateLocationForCatch = isOn;
        updateListView();
    }

    /**
     * Resets the catch fields, the notes and both privacy flags, and empties the photo list. It
     * keeps locationName, currentLocation and pinType. saveCatch also calls it after a successful
     * insert.
     */
    private void didPressClearAll(){
        speciesName = "";
        speciesIdx = -1;
        baitName = "";
        baitIdx = -1;
        catchWeight = 0.0f;
        catchLength = 0.0f;
        objectNotes = "";
        isPrivateObject = false;
        isPrivateLocationForCatch = false;
        // setChecked fires the pin switch listener, which sets both flags to false again and hides
        // the keyboard.
        dropPinDetailsPrivateButtonSwitch.setChecked(isPrivateObject);
        if (imageArray!=null && imageArray.size()>0){
            for (int i = 0; i<imageArray.size(); i++){
                // Each bitmap is recycled before the list is cleared. Any bitmap that was also
                // handed to a saved model or shown in a slot must not be drawn afterwards;
                // updateScreenValue, called below, replaces the slot images.
                imageArray.get(i).recycle();
            }
            imageArray.clear();
        }
        updateScreenValue();
    }

    /**
     * Dispatches a row label to its editor screen. The two switch rows have no branch, so tapping
     * their labels does nothing and only the switches change them.
     */
    private void didClickItem(String item) {
        if (item.equals(getResources().getString(R.string.catch_location))) {
            launchEditLocationNameFragment();
        }
        else if (item.equals(getResources().getString(R.string.species))) {
            launchSpeciesScreen();
        }
        else if (item.equals(getResources().getString(R.string.bait))) {
            launchBaitsScreen();
        }
        else if (item.equals(getResources().getString(R.string.weight))) {
            launchWeightEntryScreen();
        }
        else if (item.equals(getResources().getString(R.string.length))) {
            launchLengthEntryScreen();
        }
        else if (item.equals(getResources().getString(R.string.notes))) {
            didPressAddNotes();
        }
    }

    /**
     * Opens the text fragment for the catch location name. Any open instance is removed first, so
     * at most one is tracked in editLocationNameFragment.
     */
    private void launchEditLocationNameFragment() {
        dismissEditLocationNameFragment();
        editLocationNameFragment = new GenericEditTextFragment();
        Bundle bundle = new Bundle();
        // The suffix marks replies for this fragment. performBroadcastAction checks the same TAG
        // plus suffix before it applies EDIT_TEXT_VALUE.
        bundle.putString("CALLING_ENTITY", TAG + "_CATCH_LOCATION_FLOATING_FRAGMENT");
        bundle.putString("GENERIC_EDIT_TEXT_FRAGMENT_TITLE", "SET CATCH LOCATION NAME");
        // The current location name is preset only when it is non-empty; otherwise the fragment
        // starts without START_TEXT.
        if (CommonFunctions.checkForNonEmptyAndNonNullString(locationName)){
            bundle.putString("GENERIC_EDIT_TEXT_FRAGMENT_START_TEXT", locationName);
        }
        editLocationNameFragment.setArguments(bundle);
        FragmentManager fm = getSupportFragmentManager();
        // The add is skipped when a fragment tagged TAG is still attached, which prevents stacking
        // a second copy over the first.
        if (fm.findFragmentByTag(TAG) == null) {
            fm.beginTransaction().add(R.id.dropPinDetailsMainRelativeLayout, editLocationNameFragment, TAG).commit();
        }
    }

    private void launchSpeciesScreen(){
        // Species and bait share SpeciesBaitActivity and differ only in CALLER and the request
        // code. The reply carries SINGLE_CHOICE_IDX and SINGLE_CHOICE_NAME.
        Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(this, SpeciesBaitActivity.class);
        intent.putExtra("CALLER", SpeciesBaitActivity.INTENT_VALUE_CALLER_SPECIES);
        intent.putExtra("MODE", SpeciesBaitActivity.INTENT_VALUE_MODE_SINGLE_CHOICE);
        startActivityForResult(intent, REQUEST_CODE_SINGLE_SPECIES);
    }

    private void launchBaitsScreen(){
        Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(this, SpeciesBaitActivity.class);
        intent.putExtra("CALLER", SpeciesBaitActivity.INTENT_VALUE_CALLER_BAIT);
        intent.putExtra("MODE", SpeciesBaitActivity.INTENT_VALUE_MODE_SINGLE_CHOICE);
        startActivityForResult(intent, REQUEST_CODE_SINGLE_BAIT);
    }

    private void launchLengthEntryScreen(){
        Intent intent   = new Intent(this, DoubleNumericEntryActivity.class);
        // Length requests omit IS_WEIGHT. The returned intent's IS_WEIGHT extra decides whether
        // onActivityResult stores the value as weight or as length.
        intent.putExtra("START_VALUE", catchLength);
        startActivityForResult(intent, Constants.DOUBLE_NUMERIC_ENTRY);
    }

    private void launchWeightEntryScreen(){
        Intent intent   = new Intent(this, DoubleNumericEntryActivity.class);
        // The current value is passed so the entry screen opens on it; after didPressClearAll that
        // value is 0.
        intent.putExtra("IS_WEIGHT", true);
        intent.putExtra("START_VALUE", catchWeight);
        startActivityForResult(intent, Constants.DOUBLE_NUMERIC_ENTRY);
    }

    private void didPressAddNotes() {
        Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(this, KeyboardActivity.class);
        // Committed notes take priority over an unsaved draft. A draft of only whitespace is not
        // offered.
        if (CommonFunctions.checkForNonEmptyAndNonNullString(objectNotes)){
            intent.putExtra("NOTE", objectNotes);
        }
        else if(savedUnfinishedNote!=null && !savedUnfinishedNote.trim().isEmpty()){
            intent.putExtra("NOTE", savedUnfinishedNote);
        }

        // The draft is cleared before launch. It comes back only if the keyboard screen returns
        // SAVED_UNFINISHED_NOTE again.
        savedUnfinishedNote = null;
        intent.putExtra("USE_SAVE_BUTTON", true);
        intent.putExtra("KEYBOARD_TITLE", getResources().getString(R.string.notes));
        startActivityForResult(intent, REQUEST_CODE_KEYBOARD);
    }

    private void dismissEditLocationNameFragment() {
        // Null-safe; it hides the fragment's keyboard before removing the fragment and drops the
        // reference so a later launch starts fresh.
        if (editLocationNameFragment!=null) {
            editLocationNameFragment.dismissKeyboard();
            editLocationNameFragment.removeFragment();
            editLocationNameFragment = null;
        }
    }

    public void dismissKeyboard() {
        // Hides the keyboard for both text fields. One field may not be focused, so both window
        // tokens are tried.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dropPinDetailsLocationNameEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(dropPinDetailsNotesEditText.getWindowToken(), 0);
    }

    private void updateThumbGalleryProperties() {
        // Shows one more gallery slot than there are photos, capped at four, so an empty slot is
        // always there to add to. For example, two photos make slots 0, 1 and 2 visible and hide
        // slot 3; zero photos show only slot 0 and hide the scroll bar.
        int imageArraySize = imageArray.size();
        if (imageArraySize<1){
            dropPinDetailsAddPhotosThumbGalleryLayout.setCustomScrollBarVisibility(View.INVISIBLE);
            dropPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(0, true);
            dropPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(1, false);
            dropPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(2, false);
            dropPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(3, false);
        }
        else{
            dropPinDetailsAddPhotosThumbGalleryLayout.setCustomScrollBarVisibility(View.VISIBLE);
            dropPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(0, true);
            if (imageArraySize<2){
                dropPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(1, true);
                dropPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(2, false);
                dropPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(3, false);
            }
            else if (imageArraySize<3){
                dropPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(1, true);
                dropPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(2, true);
                dropPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(3, false);
            }
            else if (imageArraySize<=4){
                dropPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(1, true);
                dropPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(2, true);
                dropPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(3, true);
            }
        }
    }

    private void didPressBackButton(){
        dismissKeyboard();
        finish();
        // Zero animation IDs cancel the close transition, matching the no-animation intents used
        // to open the sub-screens.
        overridePendingTransition(0, 0);
    }

    private void didPressSavePin(){
        dismissKeyboard();
        // Repeat taps are ignored while a save is pending, and the keyboard is hidden before that
        // check on every tap.
        if(isSaving){
            return;
        }

        // Without a logged-in user an alert is shown and nothing is saved; isSaving stays false,
        // so the user can tap again after logging in.
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.dropPinDetailsMainRelativeLayout, 50,
                    getString(R.string.invalid_location), getString(R.string.you_must_login_to_use_this_function), this, TAG);
            return;
        }

        // The busy flag and progress bar are set before the delay so the spinner is drawn before
        // the save work runs.
        isSaving = true;
        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
        // A Handler created here posts to the main thread's looper, so after one second the save
        // runs on the UI thread and may touch views directly.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pinType==7){
                    saveCatch();
                }
                else{
                    savePin();
                }
            }
        }, 1 * 1000);
    }

    private void savePin() {
        // Create a new PinInfoModel object
        PinInfoModel pin = new PinInfoModel();
        // A key of -1 marks a new record for addOrUpdatePinV2. The key read back for the result
        // intent is whatever getPkMyPins returns after that call.
        pin.setPkMyPins(-1);
        pin.setPinType(pinType);
        pin.setCreationTimestamp(NewCommonFunctions.getUnixTimestampAsString());

        // The EditText values are taken only when non-empty, so clearing a field keeps the last
        // stored locationName or objectNotes instead of saving an empty string.
        if (CommonFunctions.checkForNonEmptyAndNonNullString(dropPinDetailsLocationNameEditText.getText().toString())){
            locationName = dropPinDetailsLocationNameEditText.getText().toString();
        }

        if (CommonFunctions.checkForNonEmptyAndNonNullString(dropPinDetailsNotesEditText.getText().toString())){
            objectNotes = dropPinDetailsNotesEditText.getText().toString();
        }

        pin.setPinNotes(objectNotes);
        pin.setPinLocation(currentLocation);
        pin.setPinLocationName(locationName);
        pin.setIsPrivate(isPrivateObject);
        pin.setUserInfo(AppInstanceData.myUserInfo);

        // Images
        if (imageArray.size()>0){
            // Photos map to image fields 1 to 4 by list position; missing positions leave those
            // fields unset.
            Bitmap bitmap = imageArray.get(0);
            pin.setPinImage1(bitmap);
        }

        if (imageArray.size()>1){
            Bitmap bitmap = imageArray.get(1);
            pin.setPinImage2(bitmap);
        }

        if (imageArray.size()>2){
            Bitmap bitmap = imageArray.get(2);
            pin.setPinImage3(bitmap);
        }

        if (imageArray.size()>3){
            Bitmap bitmap = imageArray.get(3);
            pin.setPinImage4(bitmap);
        }

        // Add or update a pin in the local database
        boolean error2 = !AppInstanceData.myFhDbHelper.addOrUpdatePinV2(pin, 0, false, false);
        // On failure the spinner is hidden and isSaving cleared so the user can retry; the
        // activity stays open with all inputs intact.
        if (error2){
            Timber.e("ErrorDialog while add or update catch from savePin");
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            isSaving = false;
            NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.an_error_occurred_while_trying_to_save_your_pin), Toast.LENGTH_LONG);
            return;
        }

        // Upload the pins
        MasterUploaderServices.requestPinUpload(getApplicationContext());

        // The upload request above comes first, then this toast and the result.
        NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.your_pin_has_been_successfully_saved), Toast.LENGTH_LONG);

        // The model's references to the bitmaps are cleared once the database call has run.
        pin.setPinImage1(null);
        pin.setPinImage2(null);
        pin.setPinImage3(null);
        pin.setPinImage4(null);

        // The launching intent is reused as the result, so the caller receives its own extras back
        // plus NEW_PIN_CREATED and PK_MY_PINS.
        Intent intent = getIntent();
        intent.putExtra("NEW_PIN_CREATED", true);
        intent.putExtra("PK_MY_PINS", pin.getPkMyPins());
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    private void saveCatch() {
        // Create a new CatchData object
        CatchData catch1 = new CatchData();
        catch1.setPkMyCatches(-1);
        // Catches take a timestamp in seconds, while pins above use the string from
        // getUnixTimestampAsString.
        catch1.setCreationTimestamp(NewCommonFunctions.getUnixTimestampInSeconds());
        catch1.setUserInfo(AppInstanceData.myUserInfo);

        catch1.setSpeciesIdx(speciesIdx);
        catch1.setSpeciesName(speciesName);
        catch1.setBaitIdx(baitIdx);
        catch1.setBaitName(baitName);
        catch1.setCatchWeight(catchWeight);
        catch1.setCatchLength(catchLength);
        catch1.setCatchLocation(currentLocation);
        // Unlike savePin, the location name is not reread from the EditText. In catch mode it
        // comes only from the intent extra or the location fragment's reply.
        catch1.setCatchLocationName(locationName);
        catch1.setCatchNotes(objectNotes);
        catch1.setIsPrivateCatch(isPrivateObject);
        catch1.setIsPrivateLocation(isPrivateLocationForCatch);

        catch1.setUserInfo(AppInstanceData.myUserInfo);

        // Images
        if (imageArray.size()>0){
            catch1.setFirstImage(imageArray.get(0));
        }
        if (imageArray.size()>1){
            catch1.setSecondImage(imageArray.get(1));
        }
        if (imageArray.size()>2){
            catch1.setThirdImage(imageArray.get(2));
        }
        if (imageArray.size()>3){
            catch1.setFourthImage(imageArray.get(3));
        }

        // Add or update a catch in the local database
        boolean error2 = !AppInstanceData.myFhDbHelper.addOrUpdateCatchV2(catch1, 0, false);
        // Same recovery as in savePin: on failure the spinner and busy flag are reset and the form
        // is left untouched for a retry.
        if (error2){
            Timber.e("ErrorDialog while add or update catch from saveCatch");
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            isSaving = false;
            NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.an_error_occurred_while_trying_to_save_your_catch), Toast.LENGTH_LONG);
            return;
        }

        // Clearing comes after the insert and before the upload request. It recycles every photo
        // in imageArray, and catch1 still refers to those bitmaps until they are set to null
        // below.
        didPressClearAll();

        // Upload the catches
        MasterUploaderServices.requestCatchUpload(getApplicationContext());

        NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.your_catch_has_been_successfully_saved), Toast.LENGTH_LONG);

        catch1.setFirstImage(null);
        catch1.setSecondImage(null);
        catch1.setThirdImage(null);
        catch1.setFourthImage(null);

        // Returns NEW_CATCH_CREATED and PK_MY_CATCHES on the launching intent, mirroring the pin
        // path.
        Intent intent = getIntent();
        intent.putExtra("NEW_CATCH_CREATED", true);
        intent.putExtra("PK_MY_CATCHES", catch1.getPkMyCatches());
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Routed through the same path as the on-screen back icon, so the keyboard is hidden and
        // the close transition suppressed.
        didPressBackButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores shared app data if needed before anything below reads AppInstanceData.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;

        // Paired with unregisterReceiver in onPause, so every resume registers exactly one new
        // receiver.
        registerReceiver();

        boolean error = false;
        // Each image branch sets savedRequestCode back to -1 after a bitmap is added. After a
        // failed load the library, camera and sonar branches also reset it and show an alert; the
        // image editor branch fails without one and leaves it as it was.
        if (savedRequestCode==REQUEST_CODE_PICTURE_LIBRARY){
            // onActivityResult runs before onResume, so by now savedRequestCode and imageUri
            // describe the returned image. The library URI is turned into a file path by
            // MediaKernel.getPath and loaded through sanitizeImageForSize; an empty path or a null
            // bitmap counts as failure.
            if (imageUri != null) {
                String path = MediaKernel.getPath(getApplicationContext(), imageUri);
                if(CommonFunctions.checkForNonEmptyAndNonNullString(path)){
                    Uri uri = Uri.parse(path);
                    if (uri != null) {
                        Bitmap image = NewCommonFunctions.sanitizeImageForSize(uri);
                        if (image != null){
                            imageArray.add(image);
                            currentImageIndex = imageArray.size()-1;
                            savedRequestCode=-1;
                            imageUri=null;

                            error = false;
                        }
                        else{
                            error = true;
                        }
                    }
                    else{
                        error = true;
                    }
                }
                else{
                    error = true;
                }
            }

            if (error){
                savedRequestCode=-1;
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.dropPinDetailsMainRelativeLayout, 50,
                        getString(R.string.sorry), getString(R.string.the_image_you_chose_is_not_accessible), this, TAG);
            }
        }
        else if (savedRequestCode==REQUEST_CODE_CAMERA){
            // The camera branch loads from savedCameraImageUri, the target saved when the picker
            // opened, since onActivityResult rebuilds imageUri only to the same fixed file.
            if (savedCameraImageUri != null && CommonFunctions.checkForNonEmptyAndNonNullString(savedCameraImageUri.getPath())) {
                Bitmap image = NewCommonFunctions.sanitizeImageForSize(Uri.parse(savedCameraImageUri.getPath()));
                if (image != null){
                    imageArray.add(image);
                    currentImageIndex = imageArray.size()-1;
                    savedRequestCode=-1;
                    imageUri=null;

                    error = false;
                }
                else{
                    error = true;
                }
            }
            else{
                error = true;
            }

            if (error){
                savedRequestCode=-1;
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.dropPinDetailsMainRelativeLayout, 50,
                        getString(R.string.sorry), getString(R.string.the_image_you_chose_is_not_accessible), this, TAG);
            }
        }
        else if (savedRequestCode==REQUEST_CODE_SONAR_GALLERY) {
            File screenshotCacheDir = NewCommonFunctions.getSonarImageCacheDir(getApplicationContext());
            // The sonar image must exist under the returned name in the sonar cache directory
            // before it is decoded from there.
            if (CommonFunctions.checkForFileInCache(sonarImageNameToAdd, screenshotCacheDir)) {
                Bitmap image = CommonFunctions.getBitmapFromLocalDrive(sonarImageNameToAdd, screenshotCacheDir);
                if (image != null){
                    imageArray.add(image);
                    currentImageIndex = imageArray.size()-1;
                    savedRequestCode=-1;
                    imageUri=null;

                    error = false;
                }
                else{
                    error = true;
                }
            }
            else{
                error = true;
            }

            if (error){
                savedRequestCode=-1;
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.dropPinDetailsMainRelativeLayout, 50,
                        getString(R.string.sorry), getString(R.string.the_image_you_chose_is_not_accessible), this, TAG);
            }
        }
        else if (savedRequestCode==REQUEST_CODE_IMAGE_EDITOR) {
            // The editor's returned URI is resolved and loaded like a library pick.
            if (imageUri != null) {
                String path = MediaKernel.getPath(getApplicationContext(), imageUri);
                if(CommonFunctions.checkForNonEmptyAndNonNullString(path)){
                    Uri uri = Uri.parse(path);
                    if (uri != null) {
                        Bitmap image = NewCommonFunctions.sanitizeImageForSize(uri);
                        if (image != null){
                            imageArray.add(image);
                            currentImageIndex = imageArray.size()-1;
                            savedRequestCode=-1;
                            imageUri=null;
                        }
                    }
                }
            }
        }
        // Runs on every resume, with or without a new image, so values set in onActivityResult for
        // species, bait, notes, weight and length appear here.
        updateScreenValue();
    }

    @Override
    public void onStart() {
        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Drop Pin Details Screen");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // App data is saved and the foreground flag cleared on every pause. The receiver is
        // removed so no broadcast reaches a paused screen.
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;
        unregisterReceiver();
        dismissKeyboard();
    }

    protected void registerReceiver(){

        IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        // All app broadcasts share one action. The broadcastAction extra picks the handler, and
        // intents without it are ignored.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastAction = intent.getStringExtra("broadcastAction");
                if (broadcastAction!=null){
                    performBroadcastAction(context, intent, broadcastAction);
                }
            }
        };
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; only this app's own
        // broadcasts arrive.
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    protected void unregisterReceiver(){
        // Unregisters the receiver created by the latest registerReceiver. This call would throw
        // if onPause ran without a prior onResume.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each result starts from a null imageUri; the branches below set it again only for the
        // image codes. Results other than RESULT_OK change nothing else.
        imageUri = null;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICTURE_LIBRARY){
                if(intent!=null){
                    isObjectImageUpdated = true;
                    savedRequestCode = requestCode;
                    // Only the image codes set savedRequestCode; loading is left to onResume.
                    imageUri = intent.getData();
                }
            }
            else if (requestCode == REQUEST_CODE_CAMERA){
                savedRequestCode = requestCode;
                isObjectImageUpdated = true;
                String fileName="fishhunter_edit_pin_picture.jpg";
                File sdCardDirectory = Environment.getExternalStorageDirectory();
                File image = new File(sdCardDirectory, fileName);
                // The camera reply carries no data, so the fixed target path is rebuilt here to
                // mark the result.
                imageUri = Uri.fromFile(image);
            }
            else if (requestCode == REQUEST_CODE_SONAR_GALLERY) {
                if(intent!=null){
                    if (intent.hasExtra("SONAR_IMAGE_NAME")) {
                        // The sonar reply counts only when it names an image; otherwise
                        // savedRequestCode is not set and onResume does nothing.
                        sonarImageNameToAdd = intent.getStringExtra("SONAR_IMAGE_NAME");
                        isObjectImageUpdated = true;
                        savedRequestCode = requestCode;
                    }
                }
            }
            else if (requestCode ==REQUEST_CODE_IMAGE_EDITOR) {
                if(intent!=null){
                    if (intent.hasExtra("CURRENT_URI")) {
                        isObjectImageUpdated = true;
                        savedRequestCode = requestCode;
                        // The editor reports its output URI under CURRENT_URI. The update is
                        // applied only when that extra is present.
                        imageUri =  intent.getParcelableExtra("CURRENT_URI");
                    }
                }
            }
            else if (requestCode == REQUEST_CODE_SINGLE_SPECIES){
                if(intent.hasExtra("SINGLE_CHOICE_IDX") && intent.hasExtra("SINGLE_CHOICE_NAME")){
                    int idx = intent.getIntExtra("SINGLE_CHOICE_IDX", -1);
                    String name = intent.getStringExtra("SINGLE_CHOICE_NAME");
                    // An index of -1 or an empty name is only logged. The values are still stored,
                    // so the species row shows whatever name came back.
                    if (idx==-1 || !CommonFunctions.checkForNonEmptyAndNonNullString(name)){
                        Log.e(TAG, "the return intent was not set up properly");
                    }
                    speciesName = name;
                    speciesIdx = idx;
                }
            }
            else if (requestCode == REQUEST_CODE_SINGLE_BAIT){
                if(intent.hasExtra("SINGLE_CHOICE_IDX") && intent.hasExtra("SINGLE_CHOICE_NAME")){
                    int idx = intent.getIntExtra("SINGLE_CHOICE_IDX", -1);
                    String name = intent.getStringExtra("SINGLE_CHOICE_NAME");
                    if (idx==-1 || !CommonFunctions.checkForNonEmptyAndNonNullString(name)){
                        Log.e(TAG, "the return intent was not set up properly");
                    }
                    baitName = name;
                    baitIdx = idx;
                }
            }
            else if (requestCode ==REQUEST_CODE_KEYBOARD) {
                if (intent.hasExtra("KEYBOARD_RESULT")){
                    // A saved note replaces objectNotes with surrounding whitespace removed and
                    // discards any draft. An unfinished note is kept only as a draft.
                    objectNotes = intent.getStringExtra("KEYBOARD_RESULT").trim();
                    savedUnfinishedNote = null;
                }
                else if (intent.hasExtra("SAVED_UNFINISHED_NOTE")){
                    savedUnfinishedNote = intent.getStringExtra("SAVED_UNFINISHED_NOTE");
                }
            }
            else if (requestCode == Constants.DOUBLE_NUMERIC_ENTRY){
                if (resultCode == Activity.RESULT_OK) {
                    float doubleValue = 0.0f;
                    // A missing CURRENT_VALUE stores 0 rather than keeping the previous value.
                    if (intent.hasExtra("CURRENT_VALUE")){
                        doubleValue = intent.getFloatExtra("CURRENT_VALUE", 0.0f);
                    }
                    // The returned intent must echo IS_WEIGHT for a weight entry; without it the
                    // value is stored as length.
                    if (intent.hasExtra("IS_WEIGHT")){
                        catchWeight = doubleValue;
                    }
                    else{
                        catchLength = doubleValue;
                    }
                }
            }
        }
    }

    /**
     * View cache stored in each row's tag, so recycled rows skip findViewById.
     */
    public class ListHolder {
        public TextView dropCatchDetailsTextView;
        public TextView dropCatchDetailsDetailsTextView;
        public ImageView dropCatchDetailsArrowImageView;
        public FishhunterSwitchButton dropCatchDetailsSwitch;
    }

    /**
     * Adapts the label list to rows. Each row reads its detail text and switch state from the
     * activity's fields at bind time, so notifyDataSetChanged is how new values reach the screen.
     */
    private class ListItemAdapter extends BaseAdapter {
        ArrayList<String> mItemList;
        Context mContext;

        public ListItemAdapter(Context context, ArrayList<String> itemArrayList){
            this.mContext = context;
            // Keeps the caller's list by reference, so catchDetailsList and mItemList are the same
            // object until setNewFilterItems replaces it.
            this.mItemList = itemArrayList;
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The ID is the label's hash, stable for a label across rebinds.
            return mItemList.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListHolder holder;
            // A null convertView means a fresh row; otherwise the holder from its tag is reused,
            // and every view state below must be set in each branch to clear the row's previous
            // use.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_drop_catches_details_item, parent, false);
                holder = new ListHolder();
                holder.dropCatchDetailsTextView = (TextView) convertView.findViewById(R.id.dropCatchDetailsTextView);
                holder.dropCatchDetailsDetailsTextView = (TextView) convertView.findViewById(R.id.dropCatchDetailsDetailsTextView);
                holder.dropCatchDetailsArrowImageView = (ImageView) convertView.findViewById(R.id.dropCatchDetailsArrowImageView);
                holder.dropCatchDetailsSwitch = (FishhunterSwitchButton) convertView.findViewById(R.id.dropCatchDetailsSwitch);
                convertView.setTag(holder);
            }
            else {
                holder = (ListHolder) convertView.getTag();
            }

            final String item = mItemList.get(position);
            if (item != null) {
                // The two privacy rows show a switch and no detail text or arrow; all other rows
                // show the arrow and a detail value.
                if (item.equals(getResources().getString(R.string.this_is_a_private_catch)) || item.equals(getResources().getString(R.string.private_location))){
                    holder.dropCatchDetailsArrowImageView.setVisibility(View.INVISIBLE);
                    holder.dropCatchDetailsSwitch.setVisibility(View.VISIBLE);
                    holder.dropCatchDetailsDetailsTextView.setVisibility(View.INVISIBLE);
                    holder.dropCatchDetailsDetailsTextView.setText("");
                }
                else{
                    holder.dropCatchDetailsArrowImageView.setVisibility(View.VISIBLE);
                    holder.dropCatchDetailsSwitch.setVisibility(View.INVISIBLE);
                    holder.dropCatchDetailsDetailsTextView.setVisibility(View.VISIBLE);
                    // Location and notes are cut to 20 characters. For example, a 26-character
                    // name "Lake Shore North Point Bay" shows as "Lake Shore North Poi".
                    final int MAX_NO_CHARACTER = 20;
                    if (item.equals(getResources().getString(R.string.catch_location))){
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(locationName)){
                            int length = Math.min(locationName.length(), MAX_NO_CHARACTER);
                            String buildString = locationName.substring(0, length);
                            holder.dropCatchDetailsDetailsTextView.setText(buildString);
                        }
                        else{
                            holder.dropCatchDetailsDetailsTextView.setText("");
                        }
                    }
                    else if (item.equals(getResources().getString(R.string.species))){
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(speciesName)){
                            holder.dropCatchDetailsDetailsTextView.setText(speciesName);
                        }
                        else{
                            holder.dropCatchDetailsDetailsTextView.setText("");
                        }
                    }
                    else if (item.equals(getResources().getString(R.string.bait))){
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(baitName)){
                            holder.dropCatchDetailsDetailsTextView.setText(baitName);
                        }
                        else{
                            holder.dropCatchDetailsDetailsTextView.setText("");
                        }
                    }
                    else if (item.equals(getResources().getString(R.string.weight))){
                        if (catchWeight>=0){
                            String text = "";
                            // Locale.ENGLISH fixes the decimal separator as a point: a weight of
                            // 1.5 shows as "1.50 KGS".
                            if (AppInstanceData.isMetric){
                                text += String.format(Locale.ENGLISH, "%.2f",catchWeight) + " KGS";
                            }
                            else{
                                float exactPounds = NewCommonFunctions.convertKilogramsToPounds(catchWeight);
                                int pounds = (int)exactPounds;
                                // The fractional pounds become whole ounces, rounded down. For
                                // example, 5.5 pounds gives 5 LBS and 0.5 x 16 = 8 OZ.
                                int ounces = (int) ((exactPounds-pounds)*16);
                                if (ounces<0){
                                    ounces = 0;
                                }
                                text += pounds + " LBS " + ounces +" OZ";
                            }
                            holder.dropCatchDetailsDetailsTextView.setText(text);
                        }
                        else{
                            holder.dropCatchDetailsDetailsTextView.setText("");
                        }
                    }
                    else if (item.equals(getResources().getString(R.string.length))){

                        if (catchLength>=0){
                            String text = "";
                            if (AppInstanceData.isMetric){
                                // For example, a length of 0.8 shows as "0.80 M".
                                text += String.format(Locale.ENGLISH, "%.2f",catchLength) + " M";
                            }
                            else{
                                float exactFeet = NewCommonFunctions.convertMetersToFeet(catchLength);
                                int feet = (int)exactFeet;
                                // The fractional feet become whole inches, rounded down. For
                                // example, 6.75 feet gives 6 FT - 9 IN.
                                int inches = (int) ((exactFeet-feet)*12);
                                if (inches<0){
                                    inches = 0;
                                }
                                text += feet + " FT - " + inches +" IN";
                            }
                            holder.dropCatchDetailsDetailsTextView.setText(text);
                        }
                        else{
                            holder.dropCatchDetailsDetailsTextView.setText("");
                        }
                    }
                    else if (item.equals(getResources().getString(R.string.notes))){
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(objectNotes)){
                            int length = Math.min(objectNotes.length(), MAX_NO_CHARACTER);
                            String buildString = objectNotes.substring(0, length);
                            holder.dropCatchDetailsDetailsTextView.setText(buildString);
                        }
                        else{
                            holder.dropCatchDetailsDetailsTextView.setText("");
                        }
                    }
                }

                holder.dropCatchDetailsTextView.setText(item.toUpperCase(Locale.getDefault()));
                // A new listener is set on every bind so a recycled arrow opens the editor for
                // this row's label, not the row it last showed.
                holder.dropCatchDetailsArrowImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                    @Override
                    public boolean onSuccessfulClick() {
                        didClickItem(item);
                        return false;
                    }
                });

                // Both branches install a new listener on a recycled switch. The old listener is
                // cleared first so setChecked cannot fire one left from the row's previous use.
                holder.dropCatchDetailsSwitch.setOnCheckedChangeListener(null);
                if (item.equals(getResources().getString(R.string.this_is_a_private_catch))){
                    holder.dropCatchDetailsSwitch.setChecked(isPrivateObject);
                    holder.dropCatchDetailsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            didClickPrivateCatchesEnableSwitch(isChecked);
                        }
                    });
                }
                else if (item.equals(getResources().getString(R.string.private_location))){
                    holder.dropCatchDetailsSwitch.setChecked(isPrivateLocationForCatch);
                    holder.dropCatchDetailsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            didClickPrivateLocationEnableSwitch(isChecked);
                        }
                    });
                }
            }
            return convertView;
        }

        /**
         * Replaces the adapter's list. The caller must follow it with notifyDataSetChanged, as
         * updateListView does.
         */
        public void setNewFilterItems(ArrayList<String> items){
            this.mItemList = items;
        }
    }

    /**
     * Handles the app's broadcasts by action name. Each action applies to this screen only when
     * its CALLING_ENTITY matches, except a new notification, which is always shown.
     */
    public void performBroadcastAction(Context context, Intent intent, String actionName) {
        if (actionName.equals("ALERT_FRAGMENT_RESULT")) {
            if(intent.hasExtra("CALLING_ENTITY")){
                Log.d("CALLING_ENTITY", intent.getStringExtra("CALLING_ENTITY"));
                // Only alerts opened with this activity's TAG are closed; replies meant for other
                // screens are ignored.
                if(intent.getStringExtra("CALLING_ENTITY").equals(TAG)){
                    String result = intent.getStringExtra("RESULT");
                    if(result.equals("OK") || result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
                        dismissAlertFloatingFragment();
                    }
                }
            }
        }
        else if (actionName.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            // Any earlier alert is replaced by the notification alert, whose message comes from
            // the "message" extra.
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.dropPinDetailsMainRelativeLayout, 50,
                    getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), DropPinDetailsActivity.this, TAG);
        }
        else if (actionName.equals("GENERIC_EDIT_TEXT_FRAGMENT")) {
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            // Replies from the location fragment carry TAG plus the suffix set in
            // launchEditLocationNameFragment.
            if((TAG + "_CATCH_LOCATION_FLOATING_FRAGMENT").equals(callingEntity)){
                String result = intent.getStringExtra("RESULT");
                if (result.equals("DISMISS_GENERIC_EDIT_TEXT_FRAGMENT")){
                    dismissEditLocationNameFragment();
                }
                else if(result.equals("SUCCESS")){
                    dismissEditLocationNameFragment();
                    if (intent.hasExtra("EDIT_TEXT_VALUE")){
                        // A successful reply without EDIT_TEXT_VALUE closes the fragment and
                        // leaves the name unchanged.
                        locationName = intent.getStringExtra("EDIT_TEXT_VALUE");
                        updateListView();
                    }
                }
            }
        }
    }

    /**
     * Null-safe; clearing the reference lets the next alert be tracked on its own.
     */
    public void dismissAlertFloatingFragment() {
        if (alertFloatingFragment!=null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Redraws for the new orientation. updateListViewLayout reads the current orientation and
        // chooses between the stored shorter and longer sides, so no new screen metrics are
        // needed.
        updateScreenValue();
        super.onConfigurationChanged(newConfig);
    }
}
