/*
 * Edits an existing map pin or catch record. It reads a serialized CatchData or PinInfoModel from
 * the launching intent and shows up to four photos, name and notes fields, and a list of catch
 * detail rows. It writes changes back through the app's database helper and returns a result
 * intent. Editing state lives in activity fields such as locationName, objectNotes, speciesName,
 * catchWeight and the two privacy flags; the detail list, the child screens, the broadcast handler
 * and the save methods read and write them. Photos reach imageArray from the model, the cache,
 * downloads reported by broadcast, or the picker, whose result onActivityResult records and
 * onResume loads. Saving runs after a one-second delay, stores images through temporary upload
 * files and blob records, requests an upload and finishes, while delete and back only put extras
 * on the result and finish.
 */
package com.velnevel.fishhunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import androidx.fragment.app.Fragment;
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
import com.velnevel.fishhunter.utils.MasterImageDownloaderServices;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.MediaKernel;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity holding the editing state for one pin or one catch. Whether catchData was supplied
 * decides which record is loaded and saved, and most layout and save branching tests pinType
 * against 7.
 */
public class EditPinActivityV2 extends FragmentActivity {
    private AlertFloatingFragment alertFloatingFragment;
    private boolean isPrivateLocationForCatch;
    private boolean isPrivateObject;
    /**
     * Set when a save is scheduled and cleared only when the database write fails. Further taps on
     * save return early while it is true; a successful save finishes the activity with it still
     * set.
     */
    private boolean isSaving;
    /**
     * True once the photo list differs from what the model held: it is set by picking, shooting,
     * choosing a sonar image or removing a photo. In onResume it decides whether imageArray is
     * kept or rebuilt from the model, and during save it decides whether image blobs are
     * rewritten.
     */
    private boolean isObjectImageUpdated;
    /**
     * The adapter prints catchWeight with KGS in metric mode and runs it through a
     * kilograms-to-pounds helper otherwise, so it is held in kilograms; catchLength is handled the
     * same way with meters. A negative value shows an empty detail cell.
     */
    private float catchWeight;
    private float catchLength;
    private AlertFloatingFragment yesNoClearAllFloatingFragment;
    // GUI Objects
    private LinearLayout editPinDetailsAddPhotosContent1LinearLayout;
    private LinearLayout editPinDetailsAddPhotosContent2LinearLayout;
    private LinearLayout editPinDetailsAddPhotosContent3LinearLayout;
    private LinearLayout editPinDetailsAddPhotosContent4LinearLayout;
    private ImageView editPinDetailsPinPhoto1ImageView;
    private ImageView editPinDetailsPinPhoto2ImageView;
    private ImageView editPinDetailsPinPhoto3ImageView;
    private ImageView editPinDetailsPinPhoto4ImageView;
    private RelativeLayout editPinDetailsRemovePhotoButton1RelativeLayout;
    private RelativeLayout editPinDetailsRemovePhotoButton2RelativeLayout;
    private RelativeLayout editPinDetailsRemovePhotoButton3RelativeLayout;
    private RelativeLayout editPinDetailsRemovePhotoButton4RelativeLayout;
    private LinearLayout editPinDetailsPinSectionLinearLayout;
    private ThumbGalleryLayout editPinDetailsAddPhotosThumbGalleryLayout;
    /**
     * Ordered photo list, of which the grid draws the first four. Index i maps to photo slot i+1,
     * to remove button i+1 and, on save, to model image i+1.
     */
    private ArrayList<Bitmap> imageArray;
    /**
     * Filled during save with one temp-upload file name per bitmap in imageArray, in the same
     * order. The whole list is then written as the record's image array.
     */
    private ArrayList<String> nameArray;
    private EditText editPinDetailsLocationNameEditText;
    private EditText editPinDetailsNotesEditText;
    private RelativeLayout editPinDetailsSavePinButtonRelativeLayout;
    private TextView editPinDetailsSavePinButtonTextView;
    private RelativeLayout editPinDetailsDeleteCatchButtonRelativeLayout;
    private FishhunterSwitchButton editPinDetailsPrivateButtonSwitch;
    private TextView editPinDetailsPrivateTitleTextView;
    private RelativeLayout editPinDetailsPrivateTitleButtonRelativeLayout;
    private LinearLayout editPinDetailsCatchSectionLinearLayout;
    private ListView editPinDetailsCatchSectionListView;
    /**
     * Built from the float lat and lon extras; it stays null when either extra is missing, and
     * save writes it into the model unchanged.
     */
    private LatLng currentLocation;
    private CatchData catchData;
    private BroadcastReceiver mReceiver;
    private TextView titleTextView;
    private TextView subTitleTextView;
    private RelativeLayout backButtonRelativeLayout;
    private ImageView backButtonImageView;
    private ProgressBar busyIndicatorProgressBar;
    private PinInfoModel pinInfoModel;
    private MasterImageDownloaderServices masterImageDownloaderServices;
    private final String TAG = getClass().getSimpleName();
    /**
     * Codes 1 to 3 come back from the picture dialog and are kept in savedRequestCode so onResume
     * can load the chosen image. Codes 100 to 102 return species, bait and notes values, which
     * onActivityResult stores directly.
     */
    private final int REQUEST_CODE_PICTURE_LIBRARY = 1;
    private final int REQUEST_CODE_CAMERA = 2;
    private final int REQUEST_CODE_SONAR_GALLERY = 3;
    private final int REQUEST_CODE_SINGLE_SPECIES = 100;
    private final int REQUEST_CODE_SINGLE_BAIT = 101;
    private final int REQUEST_CODE_KEYBOARD = 102;
    /**
     * Slot most recently added, shown or removed. The grid is repainted from imageArray, not from
     * this index.
     */
    private int currentImageIndex = 0;
    /**
     * Set to the library content URI on a library result. It is reset to null at the start of
     * every onActivityResult and again after a picked image loads.
     */
    private Uri imageUri;
    /**
     * Copy of the camera file URI kept apart from imageUri, because onActivityResult clears
     * imageUri before onResume reads the camera result.
     */
    private Uri savedCameraImageUri;
    /**
     * A value of -1 means no picked image is pending. onActivityResult stores 1, 2 or 3 here, and
     * onResume loads from that source and resets the value to -1 after a success or after showing
     * the error alert.
     */
    private int savedRequestCode = -1;
    /**
     * Shorter and longer screen side in pixels, filled by the first global layout pass; both are
     * zero until then, whatever the orientation.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Value 7 selects the catch layout, the catch titles, the catch delete dialog and saveCatch.
     * Any other value selects the pin layout and savePin.
     */
    private int pinType;
    private String objectNotes = "";
    /**
     * File name returned by the sonar gallery; onResume looks it up in the sonar image cache
     * directory.
     */
    private String sonarImageNameToAdd = "";
    private String locationName = "";
    private String speciesName = "";
    /**
     * An index of -1 with an empty name means nothing chosen. loadCatchData copies index and name
     * only when the model's name is non-empty; the bait fields follow the same rule.
     */
    private int speciesIdx = -1;
    private String baitName = "";
    private int baitIdx = -1;
    /**
     * Labels of the detail rows, built from string resources. Row clicks and the adapter both
     * match on these localized labels, so the label text also works as each row's identifier.
     */
    private ArrayList<String> catchDetailsList;
    private ListItemAdapter listItemAdapter;
    /**
     * Each download started in checkAndDownloadImages adds one to downloadingImageCount and each
     * finish broadcast subtracts one. updateScreenValue clears the busy flag when the count
     * reaches zero, and clearing it lets save and delete proceed.
     */
    private boolean isBusyDownloadingImages = false;
    private int downloadingImageCount = 0;
    /**
     * Draft text the keyboard screen returned without saving. It is offered back as the starting
     * note only while objectNotes is empty.
     */
    private String savedUnfinishedNote;
    /**
     * Location name dialog currently shown, or null; dismissEditLocationNameFragment removes it
     * and clears this field.
     */
    private GenericEditTextFragment editLocationNameFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup Views
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_editpin_details);

        // Created before any download can start. checkAndDownloadImages hands it an image name
        // together with the slot ImageView it should fill.
        masterImageDownloaderServices = new MasterImageDownloaderServices(this);
        // decodeExtras must run before createControlReferences, which reads pinType for the layout
        // branch and puts locationName into the edit text.
        decodeExtras();
        createControlReferences();
        // Row labels are built here; the adapter is created later by updateListView during the
        // first updateScreenValue.
        initListView();
        // Read once: an entry screen's result must not be overwritten from the model on resume.
        if(catchData!=null) {
            loadCatchData();
        }else{
            // Runs after createControlReferences because it sets the pin's private switch and
            // attaches its listener. It can also replace pinType with the model's value for later
            // refreshes and saving.
            loadPinData();
        }

        // Wait for initialization to ensure that viewWidth and viewHeight are populated
        editPinDetailsAddPhotosThumbGalleryLayout.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener on its first call makes the size calculation run once.
                    // Later orientation changes reuse the stored sides through
                    // updateListViewLayout.
                    NewCommonFunctions.removeGlobalLayoutListener(editPinDetailsAddPhotosThumbGalleryLayout, this);

                    // Example: a 1080 by 2400 phone held in landscape reports width 2400 and
                    // height 1080. Both orientations end with viewWidth 1080 and viewHeight 2400,
                    // so the fields always hold the short and the long side.
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int height = metrics.heightPixels;
                    int width = metrics.widthPixels;

                    // Initialize viewWidth and viewHeight
                    if(width > height) { // We are in landscape mode
                        viewWidth = height;
                        viewHeight = width;
                    } else {
                        viewWidth = width;
                        viewHeight = height;
                    }

                    // Initialize UI
                    updateListViewLayout();
                }
            });
    }

    /**
     * Copies the known launch extras into fields. Absent keys leave the defaults in place: null
     * models, an empty location name, pinType 0 and a null location.
     */
    private void decodeExtras() {
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            if(extras.containsKey("CATCH_DATA_SERIALIZED")) {
                catchData = (CatchData)extras.getSerializable("CATCH_DATA_SERIALIZED");
            }
            if(extras.containsKey("PIN_INFO_MODEL_SERIALIZED")) {
                pinInfoModel = (PinInfoModel)extras.getSerializable("PIN_INFO_MODEL_SERIALIZED");
            }
            if(extras.containsKey("LOCATION_NAME")) {
                locationName = extras.getString("LOCATION_NAME");
                // An extra that is present but empty only shows a toast; locationName keeps the
                // empty value and the screen still opens.
                if(!CommonFunctions.checkForNonEmptyAndNonNullString(locationName)) {
                    // Location name is missing or empty
                    String errorMessage = this.getResources()
                            .getString(R.string.could_not_get_a_valid_location_name);
                    NewCommonFunctions.showCenterToast(this, errorMessage, Toast.LENGTH_SHORT);
                }
            }
            // Both keys must be present. The coordinates are read as floats and widened to the
            // doubles LatLng holds.
            if(extras.containsKey("lat") && extras.containsKey("lon")) {
                float lat = extras.getFloat("lat");
                float lon = extras.getFloat("lon");
                currentLocation = new LatLng(lat, lon);
            }
            if(extras.containsKey("PIN_TYPE")) {
                pinType = extras.getInt("PIN_TYPE");
            }
        }
    }

    /**
     * Looks up each view once and wires the back, delete, save and row listeners. The photo slot
     * listeners are attached separately in setGalleryClickableAfterDownloadedImages, once no
     * download is pending.
     */
    private void createControlReferences() {

        titleTextView = (TextView)findViewById(R.id.titleTextView);
        subTitleTextView = (TextView)findViewById(R.id.subTitleTextView);
        backButtonRelativeLayout = (RelativeLayout)findViewById(R.id.backButtonRelativeLayout);
        backButtonRelativeLayout.setVisibility(View.VISIBLE);
        backButtonImageView = (ImageView)findViewById(R.id.backButtonImageView);
        // The back image calls the same handler as the hardware back button, so both return the
        // same result.
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(){
            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();
                return false;
            }
        });

        // Setup photos grid
        editPinDetailsAddPhotosContent1LinearLayout = (LinearLayout) findViewById(R.id.editPinDetailsAddPhotosContent1LinearLayout);
        editPinDetailsAddPhotosContent2LinearLayout = (LinearLayout) findViewById(R.id.editPinDetailsAddPhotosContent2LinearLayout);
        editPinDetailsAddPhotosContent3LinearLayout = (LinearLayout) findViewById(R.id.editPinDetailsAddPhotosContent3LinearLayout);
        editPinDetailsAddPhotosContent4LinearLayout = (LinearLayout) findViewById(R.id.editPinDetailsAddPhotosContent4LinearLayout);
        editPinDetailsPinPhoto1ImageView = (ImageView) findViewById(R.id.editPinDetailsPinPhoto1ImageView);
        editPinDetailsPinPhoto2ImageView = (ImageView) findViewById(R.id.editPinDetailsPinPhoto2ImageView);
        editPinDetailsPinPhoto3ImageView = (ImageView) findViewById(R.id.editPinDetailsPinPhoto3ImageView);
        editPinDetailsPinPhoto4ImageView = (ImageView) findViewById(R.id.editPinDetailsPinPhoto4ImageView);
        editPinDetailsRemovePhotoButton1RelativeLayout = (RelativeLayout) findViewById(R.id.editPinDetailsRemovePhotoButton1RelativeLayout);
        editPinDetailsRemovePhotoButton2RelativeLayout = (RelativeLayout) findViewById(R.id.editPinDetailsRemovePhotoButton2RelativeLayout);
        editPinDetailsRemovePhotoButton3RelativeLayout = (RelativeLayout) findViewById(R.id.editPinDetailsRemovePhotoButton3RelativeLayout);
        editPinDetailsRemovePhotoButton4RelativeLayout = (RelativeLayout) findViewById(R.id.editPinDetailsRemovePhotoButton4RelativeLayout);
        editPinDetailsPinSectionLinearLayout = (LinearLayout)findViewById(R.id.editPinDetailsPinSectionLinearLayout);
        editPinDetailsAddPhotosThumbGalleryLayout = (ThumbGalleryLayout)findViewById(R.id.editPinDetailsAddPhotosThumbGalleryLayout);
        // Both lists are created here, so they exist before onResume first fills imageArray.
        imageArray = new ArrayList<Bitmap>();
        nameArray = new ArrayList<String>();

        // Set Catch Location Name
        editPinDetailsLocationNameEditText = (EditText) findViewById(R.id.editPinDetailsLocationNameEditText);
        editPinDetailsLocationNameEditText.setText(locationName);

        // Setup Notes
        editPinDetailsNotesEditText = (EditText) findViewById(R.id.editPinDetailsNotesEditText);

        // Setup Delete Catch Button
        editPinDetailsDeleteCatchButtonRelativeLayout = (RelativeLayout) findViewById(R.id.editPinDetailsDeleteCatchButtonRelativeLayout);
        // Delete and save are refused with a toast while isBusyDownloadingImages is set, which
        // keeps them from acting on a partly loaded photo list.
        editPinDetailsDeleteCatchButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBusyDownloadingImages) {
                    String errorMessage = getResources().getString(R.string.cant_delete_while_downloading_images);
                    NewCommonFunctions.showCenterToast(EditPinActivityV2.this, errorMessage, Toast.LENGTH_SHORT);
                } else {
                    didPressDeleteButton();
                }
            }
        });

        // Setup Save Button
        editPinDetailsSavePinButtonTextView = (TextView) findViewById(R.id.editPinDetailsSavePinButtonTextView);
        editPinDetailsSavePinButtonRelativeLayout = (RelativeLayout) findViewById(R.id.editPinDetailsSavePinButtonRelativeLayout);
        editPinDetailsSavePinButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "Next Step");
                if (isBusyDownloadingImages) {
                    String errorMessage = getResources().getString(R.string.cant_save_while_downloading_images);
                    NewCommonFunctions.showCenterToast(EditPinActivityV2.this, errorMessage, Toast.LENGTH_SHORT);
                } else {
                    didPressSavePin();
                }
            }
        });

        //setup private pin button and label
        editPinDetailsPrivateButtonSwitch = (FishhunterSwitchButton)findViewById(R.id.editPinDetailsPrivateButtonSwitch);
        editPinDetailsPrivateTitleTextView = (TextView) findViewById(R.id.editPinDetailsPrivateTitleTextView);
        editPinDetailsCatchSectionLinearLayout = (LinearLayout) findViewById(R.id.editPinDetailsCatchSectionLinearLayout);
        editPinDetailsPrivateTitleButtonRelativeLayout = (RelativeLayout)findViewById(R.id.editPinDetailsPrivateTitleButtonRelativeLayout);
        // Catch layout: the pin section and its private toggle row are hidden, and privacy is
        // edited through the two switch rows in the catch list instead.
        if (pinType == 7) {
            editPinDetailsPrivateTitleTextView.setText(getResources()
                    .getString(R.string.this_is_a_private_catch)
                    .toUpperCase(Locale.getDefault()));

            editPinDetailsSavePinButtonTextView.setText(getResources().getString(R.string.save_catch));
            editPinDetailsPinSectionLinearLayout.setVisibility(View.GONE);
            editPinDetailsCatchSectionLinearLayout.setVisibility(View.VISIBLE);
            editPinDetailsPrivateTitleButtonRelativeLayout.setVisibility(View.GONE);

            // Modify titles
            titleTextView.setText(getResources().getString(R.string.edit_catch));
            subTitleTextView.setText("");
        } else {
            // Pin layout: the pin's private toggle row is shown, and the subtitle names the pin
            // type through a helper.
            editPinDetailsPrivateTitleTextView.setText(getResources().getString(R.string.this_is_a_private_pin).toUpperCase(Locale.getDefault()));
            editPinDetailsPrivateTitleButtonRelativeLayout.setVisibility(View.VISIBLE);

            // Modify titles
            titleTextView.setText(getResources().getString(R.string.edit_pin));
            String pinNameString = NewCommonFunctions.getPinTypeString(getApplicationContext(), pinType);
            subTitleTextView.setText(pinNameString);
        }

        // initialize the list view
        editPinDetailsCatchSectionListView = (ListView)findViewById(R.id.editPinDetailsCatchSectionListView);
        // The row is looked up by position in catchDetailsList and dispatched by its label text.
        // The two switch rows match no branch in didClickItem, so tapping them only works through
        // the switch itself.
        editPinDetailsCatchSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String clickedItem = catchDetailsList.get(position);
                didClickItem(clickedItem);
            }
        });

        // Setup busy indicator
        busyIndicatorProgressBar = (ProgressBar)findViewById(R.id.busyIndicatorProgressBar);
    }

    /**
     * Attaches four slot tap listeners and four remove listeners. Slot n, counting from 1, opens
     * the picker when fewer than n photos exist, so tapping the first empty slot adds a photo;
     * otherwise it re-shows photo n. It is called again by each updateScreenValue that finds no
     * pending download, and each call replaces the earlier listeners.
     */
    private void setGalleryClickableAfterDownloadedImages() {
        editPinDetailsAddPhotosContent1LinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (imageArray.size() == 0) {
                    openImagePickerController();
                } else {
                    currentImageIndex = 0;
                    Bitmap bmp = imageArray.get(currentImageIndex);
                    editPinDetailsPinPhoto1ImageView.setImageBitmap(bmp);
                }
            }
        });

        editPinDetailsAddPhotosContent2LinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(imageArray.size() < 2){
                    openImagePickerController();
                }else{
                    currentImageIndex=1;
                    Bitmap bmp=imageArray.get(currentImageIndex);
                    editPinDetailsPinPhoto2ImageView.setImageBitmap(bmp);
                }
            }
        });

        editPinDetailsAddPhotosContent3LinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(imageArray.size() < 3){
                    openImagePickerController();
                }else{
                    currentImageIndex=2;
                    Bitmap bmp=imageArray.get(currentImageIndex);
                    editPinDetailsPinPhoto3ImageView.setImageBitmap(bmp);
                }
            }
        });

        editPinDetailsAddPhotosContent4LinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(imageArray.size() < 4){
                    openImagePickerController();
                }else{
                    currentImageIndex=3;
                    Bitmap bmp=imageArray.get(currentImageIndex);
                    editPinDetailsPinPhoto4ImageView.setImageBitmap(bmp);
                }
            }
        });

        //remove buttons
        editPinDetailsRemovePhotoButton1RelativeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Remove n acts only when photo n exists. ArrayList.remove shifts later photos
                // down one index, and updateScreenValue repaints the grid. Example: with 3 photos,
                // removing slot 1 moves the old photos 2 and 3 into slots 1 and 2 and hides remove
                // button 3.
                if(imageArray.size()>0){
                    currentImageIndex=0;
                    isObjectImageUpdated=true;
                    imageArray.remove(currentImageIndex);
                    dismissKeyboard();
                    updateScreenValue();

                }
            }
        });
        editPinDetailsRemovePhotoButton2RelativeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(imageArray.size()>1){
                    currentImageIndex=1;
                    isObjectImageUpdated=true;
                    imageArray.remove(currentImageIndex);
                    dismissKeyboard();
                    updateScreenValue();

                }
            }
        });
        editPinDetailsRemovePhotoButton3RelativeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(imageArray.size()>2){
                    currentImageIndex=2;
                    isObjectImageUpdated=true;
                    imageArray.remove(currentImageIndex);
                    dismissKeyboard();
                    updateScreenValue();

                }
            }
        });
        editPinDetailsRemovePhotoButton4RelativeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(imageArray.size()>3){
                    currentImageIndex=3;
                    isObjectImageUpdated=true;
                    imageArray.remove(currentImageIndex);
                    dismissKeyboard();
                    updateScreenValue();
                }
            }
        });
    }

    /**
     * Rebuilds the eight row labels in a fixed order; clearing first keeps repeated calls from
     * duplicating rows.
     */
    private void initListView(){
        if (catchDetailsList==null) {
            catchDetailsList=new ArrayList<String>();
        }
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

    /**
     * Passes the dialog the three request codes and a URI for a fixed file name under external
     * storage. The same name is used on every call. The URI is also copied to savedCameraImageUri,
     * which onResume reads for a camera result.
     */
    private void openImagePickerController(){
        dismissKeyboard();
        DialogUtils.selectPictureDialog(EditPinActivityV2.this, REQUEST_CODE_PICTURE_LIBRARY, REQUEST_CODE_CAMERA, REQUEST_CODE_SONAR_GALLERY,
                imageUri=Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "fishhunter_edit_pin_picture.jpg")));

        // Save imageUri to savedCameraImageUri
        savedCameraImageUri = imageUri;
    }

    /**
     * Sets the detail list height to a stored screen side minus a fixed dp allowance, which is
     * larger for pins than for catches. In landscape the short side is used and the photo gallery
     * is hidden. Example: in portrait with viewHeight 2400 on a display where 360dp converts to
     * 1080px, a catch list gets 1320px.
     */
    private void updateListViewLayout() {
        int currentOrientation = NewCommonFunctions.getScreenOrientation(this);
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            editPinDetailsAddPhotosThumbGalleryLayout.setVisibility(View.GONE);
            if (pinType == 7) {
                editPinDetailsCatchSectionListView
                        .getLayoutParams().height = viewWidth - NewCommonFunctions.dpToPx(170, EditPinActivityV2.this);
            } else {
                editPinDetailsCatchSectionListView
                        .getLayoutParams().height = viewWidth - NewCommonFunctions.dpToPx(230, EditPinActivityV2.this);
            }
        } else {
            editPinDetailsAddPhotosThumbGalleryLayout.setVisibility(View.VISIBLE);
            if (pinType == 7) {
                editPinDetailsCatchSectionListView
                        .getLayoutParams().height = viewHeight - NewCommonFunctions.dpToPx(360, EditPinActivityV2.this);
            } else {
                editPinDetailsCatchSectionListView
                        .getLayoutParams().height = viewHeight - NewCommonFunctions.dpToPx(430, EditPinActivityV2.this);
            }
        }
    }

    /**
     * Copies catch fields into the editing fields. String fields are copied only when non-empty,
     * so a location name from the extras survives an empty catch name. Weight, length and both
     * privacy flags are copied unconditionally.
     */
    private void loadCatchData(){
        if(catchData!=null){
            // In this case we were called and passed a catch
            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchLocationName())) {
                locationName = catchData.getCatchLocationName();
            }

            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getSpeciesName())) {
                speciesName = catchData.getSpeciesName();
                speciesIdx = catchData.getSpeciesIdx();
            }

            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getBaitName())) {
                baitName = catchData.getBaitName();
                baitIdx = catchData.getBaitIdx();
            }

            catchWeight = catchData.getCatchWeight();
            catchLength = catchData.getCatchLength();

            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchNotes())) {
                objectNotes = catchData.getCatchNotes();
            }
            isPrivateObject = catchData.getIsPrivateCatch();
            isPrivateLocationForCatch = catchData.getIsPrivateLocation();
        }

    }

    /**
     * Pin version of loadCatchData: copies the name and notes when non-empty, then the private
     * flag and pin type, and binds the pin's private switch. The switch is set before its listener
     * is attached, so the initial value does not run the handler. Later toggles set both privacy
     * flags to the same value.
     */
    private void loadPinData(){
        if(pinInfoModel!=null){
            // In this case we were called and passed a pin
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinLocationName())) {
                locationName = pinInfoModel.getPinLocationName();
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinNotes())) {
                objectNotes = pinInfoModel.getPinNotes();
            }

            isPrivateObject = pinInfoModel.getIsPrivate();
            pinType = pinInfoModel.getPinType();
            editPinDetailsPrivateButtonSwitch.setChecked(isPrivateObject);
            editPinDetailsPrivateButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    dismissKeyboard();
                    isPrivateObject = isChecked;
                    isPrivateLocationForCatch = isPrivateObject;
                }
            });
        }
    }

    /**
     * Central refresh. It settles the busy state first, then updates the gallery slots, the list
     * height, the four photo cells, the pin text fields and finally the detail list. With
     * downloadingImageCount at 0 it hides the spinner and re-attaches the grid listeners. While
     * downloads remain, the listeners are not attached here.
     */
    private void updateScreenValue() {

        if(downloadingImageCount==0){
            isBusyDownloadingImages=false;
        }
        if(!isBusyDownloadingImages){
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            setGalleryClickableAfterDownloadedImages();
        }

        // Setup Gallery Based on Current Screen Size
        updateThumbGalleryProperties();
        updateListViewLayout();

        // Populate Photo Grid
        ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
        ArrayList<RelativeLayout> deleteButtons = new ArrayList<RelativeLayout>();
        imageViews.add(editPinDetailsPinPhoto1ImageView);
        imageViews.add(editPinDetailsPinPhoto2ImageView);
        imageViews.add(editPinDetailsPinPhoto3ImageView);
        imageViews.add(editPinDetailsPinPhoto4ImageView);
        deleteButtons.add(editPinDetailsRemovePhotoButton1RelativeLayout);
        deleteButtons.add(editPinDetailsRemovePhotoButton2RelativeLayout);
        deleteButtons.add(editPinDetailsRemovePhotoButton3RelativeLayout);
        deleteButtons.add(editPinDetailsRemovePhotoButton4RelativeLayout);
        // Slots beyond imageArray's size get no image and a hidden remove button. Example: 2
        // photos fill slots 1 and 2, and slots 3 and 4 are cleared with INVISIBLE remove buttons.
        for (int i = 0; i < 4; i++) {
            ImageView imageView = imageViews.get(i);
            if (imageArray.size() > i) {
                imageView.setImageBitmap(imageArray.get(i));
                deleteButtons.get(i).setVisibility(View.VISIBLE);
            } else {
                imageView.setImageDrawable(null);
                deleteButtons.get(i).setVisibility(View.INVISIBLE);
            }
        }

        // Populate additional fields if drop pin
        if(pinType != 7) {
            editPinDetailsLocationNameEditText.setText(locationName);
            editPinDetailsNotesEditText.setText(objectNotes);
        }

        updateListView();

    }

    /**
     * Creates the adapter on first use. Later calls rebind the same list and notify it, which
     * makes getView re-read the editing fields (names, weight, length, switches) for each row.
     */
    private void updateListView() {
        if(listItemAdapter==null){
            listItemAdapter=new ListItemAdapter(this,catchDetailsList);
            editPinDetailsCatchSectionListView.setAdapter(listItemAdapter);
            editPinDetailsCatchSectionListView.invalidate();
        }else{
            listItemAdapter.setNewFilterItems(catchDetailsList);
            listItemAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Turning the private-catch switch on also turns the private-location flag on; turning it off
     * leaves the location flag as it was. The list refresh lets the location switch show the new
     * value.
     */
    private void didClickPrivateCatchesEnableSwitch(boolean val){
        if(val==true){
            isPrivateLocationForCatch=val;
        }
        isPrivateObject=val;
        updateListView();
    }

    /**
     * Turning the location switch off while the catch is private is refused. The flag stays
     * unchanged, and the list refresh redraws the switch from isPrivateLocationForCatch, which
     * puts it back to checked.
     */
    private void didClickPrivateLocationEnableSwitch(boolean val){
        if(isPrivateObject==true && val==false){
            // a private catch always keeps a private location
            String errorMessage=getResources().getString(R.string.all_private_catches_automatically_have_private_locations);
            NewCommonFunctions.showCenterToast(EditPinActivityV2.this, errorMessage, Toast.LENGTH_SHORT);
            updateListView();
            return;
        }
        isPrivateLocationForCatch=val;

        updateListView();
    }

    /**
     * Opens a yes/no dialog whose calling-entity value, TAG plus a catch or pin suffix, lets
     * performBroadcastAction route the answer. The field keeps the fragment so it can be removed
     * once the answer arrives.
     */
    private void didPressDeleteButton() {
        if(pinType == 7) {
            yesNoClearAllFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.editPinDetailsMainRelativeLayout,50, getString(R.string.delete), getString(R.string.are_you_sure_you_want_to_delete_this_catch_question_mark),
                    EditPinActivityV2.this, TAG + "YES_NO_DELETE_CATCH");
        } else {
            yesNoClearAllFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.editPinDetailsMainRelativeLayout,50, getString(R.string.delete), getString(R.string.are_you_sure_you_want_to_delete_this_pin_question_mark),
                    EditPinActivityV2.this, TAG + "YES_NO_DELETE_PIN");
        }
    }

    /**
     * Does nothing when no dialog is held; otherwise it removes the fragment and forgets it.
     */
    private void dismissYesNoClearAllFloatingFragment() {
        if(yesNoClearAllFloatingFragment != null) {
            yesNoClearAllFloatingFragment.removeFragment();
            yesNoClearAllFloatingFragment = null;
        }
    }


    /**
     * Dispatches a tapped row by comparing its label with the same string resources used in
     * initListView. Labels without a branch, such as the two privacy rows, are ignored.
     */
    private void didClickItem(String clickedItem) {
        if(clickedItem.equals(getResources()
                .getString(R.string.catch_location))) {
            launchEditLocationNameFragment();
        }
        else if(clickedItem
                .equals(getResources()
                        .getString(R.string.species))){
            launchSpeciesScreen();

        }
        else if(clickedItem
                .equals(getResources()
                        .getString(R.string.bait))){
            launchBaitsScreen();
        }
        else if(clickedItem
                .equals(getResources()
                        .getString(R.string.weight))){
            launchWeightEntryScreen();
        }
        else if(clickedItem
                .equals(getResources()
                        .getString(R.string.length))){
            launchLengthEntryScreen();

        }
        else if(clickedItem
                .equals(getResources()
                        .getString(R.string.notes))){
            didPressAddNotes();
        }



    }

    /**
     * Removes any earlier location dialog, then adds a GenericEditTextFragment. Its answer comes
     * back as a GENERIC_EDIT_TEXT_FRAGMENT broadcast carrying the calling-entity value set here.
     * The add is skipped while a fragment tagged TAG is already attached.
     */
    private void launchEditLocationNameFragment() {
        dismissEditLocationNameFragment();

        // Setup Dialog
        editLocationNameFragment = new GenericEditTextFragment();
        Bundle bundle = new Bundle();
        bundle.putString("CALLING_ENTITY", TAG + "_CATCH_LOCATION_FLOATING_FRAGMENT");
        bundle.putString("GENERIC_EDIT_TEXT_FRAGMENT_TITLE", "SET CATCH LOCATION NAME");
        if (CommonFunctions.checkForNonEmptyAndNonNullString(AppInstanceData.myUserInfo.getHomeCity())) {
            bundle.putString("GENERIC_EDIT_TEXT_FRAGMENT_START_TEXT", locationName);
        }
        editLocationNameFragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragmentManager
                    .beginTransaction()
                    .add(R.id.editPinDetailsMainRelativeLayout, editLocationNameFragment, TAG)
                    .commit();
        }
    }
    /**
     * Species and bait both use SpeciesBaitActivity in single-choice mode. The CALLER extra picks
     * the list, and the request code tells onActivityResult which field to fill.
     */
    private void launchSpeciesScreen() {
        Intent speciesScreen = CommonFunctions.getIntentWithNoTransitionAnimation(this, SpeciesBaitActivity.class);
        speciesScreen.putExtra("CALLER", SpeciesBaitActivity.INTENT_VALUE_CALLER_SPECIES);
        speciesScreen.putExtra("MODE", SpeciesBaitActivity.INTENT_VALUE_MODE_SINGLE_CHOICE);
        startActivityForResult(speciesScreen, REQUEST_CODE_SINGLE_SPECIES);

    }

    private void launchBaitsScreen() {
        Intent baitScreen = CommonFunctions.getIntentWithNoTransitionAnimation(this, SpeciesBaitActivity.class);
        baitScreen.putExtra("CALLER", SpeciesBaitActivity.INTENT_VALUE_CALLER_BAIT);
        baitScreen.putExtra("MODE", SpeciesBaitActivity.INTENT_VALUE_MODE_SINGLE_CHOICE);
        startActivityForResult(baitScreen, REQUEST_CODE_SINGLE_BAIT);

    }

    //Launches DoubleNumericEntryActivity for catch length
    private void launchLengthEntryScreen() {
        // Weight and length share the request code Constants.DOUBLE_NUMERIC_ENTRY. Only the weight
        // launch adds IS_WEIGHT, and onActivityResult tests for that extra on the returned intent
        // to tell them apart.
        Intent testScreen = new Intent(this, DoubleNumericEntryActivity.class);
        testScreen.putExtra("START_VALUE", catchLength);
        startActivityForResult(testScreen, Constants.DOUBLE_NUMERIC_ENTRY);
    }

    //Launches DoubleNumericEntryActivity for catch weight
    private void launchWeightEntryScreen() {
        Intent testScreen = new Intent(this, DoubleNumericEntryActivity.class);
        testScreen.putExtra("IS_WEIGHT", true);
        testScreen.putExtra("START_VALUE", catchWeight);
        startActivityForResult(testScreen, Constants.DOUBLE_NUMERIC_ENTRY);
    }

    /**
     * The starting text is objectNotes when non-empty, else the unfinished draft when it has
     * non-blank text, else nothing.
     */
    private void didPressAddNotes() {
        Intent textScreen = CommonFunctions.getIntentWithNoTransitionAnimation(this, KeyboardActivity.class);
        if(CommonFunctions.checkForNonEmptyAndNonNullString(objectNotes)) {
            textScreen.putExtra("NOTE", objectNotes);
        } else if(savedUnfinishedNote != null && !savedUnfinishedNote.trim().isEmpty()) {
            // User had previously started writing a note but didn't save it, so pass it back
            textScreen.putExtra("NOTE", savedUnfinishedNote);
        }

        // Clear the variable. If user comes back with a saved result, the notes are stored.
        // Otherwise, if user comes back with unfinished notes variable will be populated
        savedUnfinishedNote = null;

        textScreen.putExtra("USE_SAVE_BUTTON", true);
        textScreen.putExtra("KEYBOARD_TITLE", getResources().getString(R.string.notes));

        // Wait for callback with keyboard response
        startActivityForResult(textScreen, REQUEST_CODE_KEYBOARD);
    }

    /**
     * Hides the fragment's keyboard before removing it; does nothing when no fragment is held.
     */
    private void dismissEditLocationNameFragment() {
        if (editLocationNameFragment != null) {
            editLocationNameFragment.dismissKeyboard();
            editLocationNameFragment.removeFragment();
            editLocationNameFragment = null;
        }
    }

    /**
     * Hides the soft keyboard using each edit text's window token. It is called before dialogs,
     * the picker, list switches and saves, and from onPause.
     */
    public void dismissKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editPinDetailsLocationNameEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editPinDetailsNotesEditText.getWindowToken(), 0);
    }

    /**
     * Shows one more gallery slot than there are photos, up to four, so an empty slot is offered
     * for adding. Example: 0 photos show slot 0 alone with the scroll bar hidden, 2 photos show
     * slots 0 to 2, and 3 or 4 photos show all four.
     */
    private void updateThumbGalleryProperties() {
        int count = imageArray.size();
        if(count < 1) {
            editPinDetailsAddPhotosThumbGalleryLayout.setCustomScrollBarVisibility(View.INVISIBLE);

            editPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(0, true);
            editPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(1, false);
            editPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(2, false);
            editPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(3, false);
        } else {
            editPinDetailsAddPhotosThumbGalleryLayout.setCustomScrollBarVisibility(View.VISIBLE);

            editPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(0, true);
            if (count < 2) {
                editPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(1, true);
                editPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(2, false);
                editPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(3, false);
            } else if (count < 3) {
                editPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(1, true);
                editPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(2, true);
                editPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(3, false);
            } else if (count <= 4) {
                editPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(1, true);
                editPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(2, true);
                editPinDetailsAddPhotosThumbGalleryLayout.setGalleryVisibilityAt(3, true);
            }
        }
    }


    /**
     * Returns RESULT_OK with BACK_PRESSED and the record's key. It reuses the launching intent, so
     * the original extras travel back too. A catch is identified by PK_MY_CATCHES; otherwise the
     * pin key is read from pinInfoModel.
     */
    private void didPressBackButton() {
        // Setup Result Intent
        dismissKeyboard();

        Intent intent = this.getIntent();
        intent.putExtra("BACK_PRESSED", true);
        if(catchData!=null) {
            intent.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());
        } else {
            intent.putExtra("PK_MY_PINS", pinInfoModel.getPkMyPins());
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Steps run in order: hide the keyboard, ignore a repeated tap, check the login. A logged-out
     * user gets an alert tagged TAG and nothing is saved. Otherwise the spinner is shown and the
     * save runs 1000 ms later through a Handler on the main thread, routed by pinType.
     */
    private void didPressSavePin() {

        dismissKeyboard();

        if(isSaving){
            // prevent multiple clicks
            return;
        }
        if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
            //need to login first
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment
                    (R.id.editPinDetailsMainRelativeLayout, 50, getString(R.string.invalid_location),
                            getString(R.string.you_must_login_to_use_this_function), this, TAG);
        }else{
            isSaving=true;
            busyIndicatorProgressBar.setVisibility(View.VISIBLE);
            //delay load after 1 seconds
            new Handler().postDelayed(new Runnable() {

                // Using Handler class
                @Override
                public void run() {
                    if(pinType == 7) {
                        saveCatch();
                    } else {
                        savePin();
                    }
                }
            }, 1000);

        }
    }



    /**
     * Writes the editing fields, a fresh creation timestamp, the current user and the bitmaps into
     * pinInfoModel. It rewrites the image blobs when the photos changed, then stores the pin
     * through addOrUpdatePinV2.
     */
    private void savePin(){

        // Always override the creationTimestamp
        pinInfoModel.setPinType(pinType);
        pinInfoModel.setCreationTimestamp(NewCommonFunctions.getUnixTimestampAsString());
        // Edit text values replace the fields only when non-empty, so an emptied field keeps the
        // loaded name or notes.
        if (CommonFunctions.checkForNonEmptyAndNonNullString(editPinDetailsLocationNameEditText.getText().toString())) {
            locationName = editPinDetailsLocationNameEditText.getText().toString();
        }


        if (CommonFunctions.checkForNonEmptyAndNonNullString(editPinDetailsNotesEditText.getText().toString())) {
            objectNotes = editPinDetailsNotesEditText.getText().toString();
        }

        pinInfoModel.setPinNotes(objectNotes);
        pinInfoModel.setPinLocation(currentLocation);
        pinInfoModel.setPinLocationName(locationName);
        pinInfoModel.setIsPrivate(isPrivateObject);

        pinInfoModel.setUserInfo(AppInstanceData.myUserInfo);

        // copy the current images into the pin
        if(imageArray.size()>0){
            // Each bitmap present is copied into its slot along with a fixed slot name.
            pinInfoModel.setPinImage1(imageArray.get(0));
            pinInfoModel.setPinImageName1("firstImage");
        }
        if(imageArray.size()>1){
            pinInfoModel.setPinImage2(imageArray.get(1));
            pinInfoModel.setPinImageName2("secondImage");
        }
        if(imageArray.size()>2){
            pinInfoModel.setPinImage3(imageArray.get(2));
            pinInfoModel.setPinImageName3("thirdImage");
        }
        if(imageArray.size()>3){
            pinInfoModel.setPinImage4(imageArray.get(3));
            pinInfoModel.setPinImageName4("fourthImage");
        }

        // Image storage is rewritten only when the photos changed. An empty list writes a delete
        // request. Otherwise each bitmap is saved to the temp upload store under the user id and
        // its index, and the collected names are written as the record's image array.
        if(isObjectImageUpdated){
            // images changed, so rewrite the stored image data
            if(imageArray.size()==0){
                // no images means delete images
                setImageArrayBlobToBlobMessages();
            }else{
                nameArray.clear();
                for (int ii = 0; ii < imageArray.size(); ii++) {
                    String name = NewCommonFunctions.saveImagesToTempUploadStore(pinInfoModel.getUserInfo().getUseridx(), imageArray.get(ii), ii);
                    nameArray.add(name);
                }
                setImageArrayBlobToBitmapArray();
            }
        }

        // Add or update the pin in the database
        if(!AppInstanceData.myFhDbHelper.addOrUpdatePinV2(pinInfoModel, 0, false, false)){
            // There was an error
            Log.e(TAG, "ErrorDialog while add or update catch from savePin");
            // A failure clears isSaving and hides the spinner so save can be tapped again; the
            // activity stays open.
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            isSaving = false;
            String errorMessage=getResources().getString(R.string.an_error_occurred_while_trying_to_save_your_pin);
            NewCommonFunctions.showCenterToast(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
            return;
        } else {
            // Request pin upload
            MasterUploaderServices.requestPinUpload(getApplicationContext());

            // Success queues an upload, shows a toast, drops the model's bitmap references and
            // returns UPDATED_PIN with the pin key.
            String errorMessage = getResources().getString(R.string.your_pin_has_been_successfully_saved);
            NewCommonFunctions.showCenterToast(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);

            // Release the pin images after saving
            pinInfoModel.setPinImage1(null);
            pinInfoModel.setPinImage2(null);
            pinInfoModel.setPinImage3(null);
            pinInfoModel.setPinImage4(null);

            Intent intent = this.getIntent();
            String updatedPinString = "TRUE";
            intent.putExtra("UPDATED_PIN", updatedPinString);
            intent.putExtra("PK_MY_PINS", pinInfoModel.getPkMyPins());
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    /**
     * Catch version of savePin. It copies the catch editing fields directly (species and bait
     * index and name, weight, length, location, notes and both privacy flags) without reading the
     * pin edit texts.
     */
    private void saveCatch() {
        catchData.setCreationTimestamp(NewCommonFunctions.getUnixTimestampInSeconds());

        catchData.setUserInfo(AppInstanceData.myUserInfo);
        catchData.setSpeciesIdx(speciesIdx);
        catchData.setSpeciesName(speciesName);
        catchData.setBaitIdx(baitIdx);
        catchData.setBaitName(baitName);
        catchData.setCatchWeight(catchWeight);
        catchData.setCatchLength(catchLength);
        catchData.setCatchLocation(currentLocation);
        catchData.setCatchLocationName(locationName);
        catchData.setCatchNotes(objectNotes);
        catchData.setIsPrivateCatch(isPrivateObject);
        catchData.setIsPrivateLocation(isPrivateLocationForCatch);

        catchData.setUserInfo(AppInstanceData.myUserInfo);

        if(imageArray.size()>0){
            // A slot with a photo gets its bitmap; an empty slot has its image name set to null.
            catchData.setFirstImage(imageArray.get(0));
        }else{
            catchData.setFirstImageName(null);
        }
        if(imageArray.size()>1){
            catchData.setSecondImage(imageArray.get(1));
        }else{

            catchData.setSecondImageName(null);
        }
        if(imageArray.size()>2){
            catchData.setThirdImage(imageArray.get(2));
        }else{
            catchData.setThirdImageName(null);
        }
        if(imageArray.size()>3){
            catchData.setFourthImage(imageArray.get(3));
        }else{
            catchData.setFourthImageName(null);
        }

        if(isObjectImageUpdated){
            // images changed, so rewrite the stored image data
            if(imageArray.size()==0){
                // no images means delete images
                setImageArrayBlobToBlobMessages();
            }else{
                nameArray.clear();
                for (int ii = 0; ii < imageArray.size(); ii++) {
                    String name = NewCommonFunctions.saveImagesToTempUploadStore(catchData.getUserInfo().getUseridx(), imageArray.get(ii), ii);
                    nameArray.add(name);
                }
                setImageArrayBlobToBitmapArray();
            }
        }

        // Add or update the catch in the database
        if(!AppInstanceData.myFhDbHelper.addOrUpdateCatchV2(catchData, 0, false)){
            // There was an error
            Log.e(TAG, "ErrorDialog while add or update catch from saveCatch");
            // As in savePin, a failure resets isSaving and the spinner so the user can retry.
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            isSaving = false;
            String errorMessage=getResources().getString(R.string.an_error_occurred_while_trying_to_save_your_catch);
            NewCommonFunctions.showCenterToast(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
            return;
        } else {
            // Request catch upload
            MasterUploaderServices.requestCatchUpload(getApplicationContext());

            String errorMessage = getResources().getString(R.string.your_catch_has_been_successfully_saved);
            NewCommonFunctions.showCenterToast(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);

            // Release the catch images after saving
            catchData.setFirstImage(null);
            catchData.setSecondImage(null);
            catchData.setThirdImage(null);
            catchData.setFourthImage(null);

            Intent intent = this.getIntent();
            intent.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());
            String updatedCatchString = "TRUE";
            intent.putExtra("UPDATED_CATCH", updatedCatchString);

            setResult(RESULT_OK, intent);
            finish();

        }
    }

    /**
     * Writes a BlobMessages with mustDeleteImages set, keyed by the catch's or the pin's foreign
     * key as a string; catchData decides which helper is used. Returns that helper's success flag.
     */
    private boolean setImageArrayBlobToBlobMessages(){
        boolean isSuccessful = false;
        NewCommonFunctions.BlobMessages blobMessages=new NewCommonFunctions.BlobMessages();
        blobMessages.mustDeleteImages=true;

        if(catchData!=null){
            //it is catch
            isSuccessful = NewCommonFunctions.writeCatchImageArrayToDbBlob(blobMessages, String.valueOf(catchData.getFkCatch()));
            if (!isSuccessful) Log.e(TAG, "ERROR IN didPressSaveOrUpdateButton writeCatchImageArrayToDbBlob failed");
        } else {
            isSuccessful = NewCommonFunctions.writePinImageArrayToDbBlob(blobMessages, String.valueOf(pinInfoModel.getFkPin()));
            if (!isSuccessful) Log.e(TAG, "ERROR IN didPressSaveOrUpdateButton writeCatchImageArrayToDbBlob failed");
        }
        return isSuccessful;
    }

    /**
     * Writes nameArray, which the save method must already have filled with temp upload names,
     * using the same catch-or-pin choice and key as setImageArrayBlobToBlobMessages.
     */
    private boolean setImageArrayBlobToBitmapArray(){
        boolean isSuccessful = false;

        if(catchData!=null){
            //it is catch
            isSuccessful = NewCommonFunctions.writeCatchImageArrayToDbBlob(nameArray, String.valueOf(catchData.getFkCatch()));
            if (!isSuccessful) Log.e(TAG, "ERROR IN didPressSaveOrUpdateButton writeCatchImageArrayToDbBlob failed");
        } else {
            isSuccessful = NewCommonFunctions.writePinImageArrayToDbBlob(nameArray, String.valueOf(pinInfoModel.getFkPin()));
            if (!isSuccessful) Log.e(TAG, "ERROR IN didPressSaveOrUpdateButton writeCatchImageArrayToDbBlob failed");
        }
        return isSuccessful;
    }

    @Override
    public void onBackPressed() {
        // The hardware back button returns the same result as the on-screen back image.
        didPressBackButton();
    }

    @Override
    protected void onDestroy() {
        // Recycles each non-null bitmap in imageArray and empties the list before the superclass
        // teardown.
        if (imageArray != null && imageArray.size() > 0) {
            for (int i = 0; i < imageArray.size(); i++) {
                Bitmap bmp = imageArray.get(i);
                if (bmp != null)
                    bmp.recycle();
            }
            imageArray.clear();
        }

        super.onDestroy();
    }

    /**
     * Restores app data and registers the receiver, then loads any picked image that
     * onActivityResult recorded. Afterwards it either repaints the photos already in imageArray,
     * when they were changed on this screen, or rebuilds imageArray from the model.
     */
    @Override
    protected void onResume(){
        super.onResume();
        // Runs before anything below reads AppInstanceData.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);


        AppInstanceData.isAppInForeground=true;
        registerReceiver();

        // If user previously got an image from photo library
        boolean dialogError = false;
        // savedRequestCode is reset once a bitmap was added or the error alert was shown. A failed
        // pick shows the "not accessible" alert instead.
        if (savedRequestCode == REQUEST_CODE_PICTURE_LIBRARY) {
            if (imageUri != null) {
                // Library result: the content URI becomes a file path, which is parsed back into a
                // URI and loaded at a sanitized size. A missing path or a null bitmap counts as an
                // error.
                String pathString = MediaKernel.getPath(getApplicationContext(), imageUri);

                if (CommonFunctions.checkForNonEmptyAndNonNullString(pathString)) {
                    Uri u = Uri.parse(pathString);
                    if (u != null) {
                        Bitmap resultIcon = NewCommonFunctions.sanitizeImageForSize(u);

                        if (resultIcon != null) {
                            imageArray.add(resultIcon);
                            isObjectImageUpdated = true;
                            currentImageIndex = imageArray.size() - 1;

                            // reset values for now
                            savedRequestCode = -1;
                            imageUri = null;
                        } else {
                            dialogError = true;
                        }
                    } else {
                        dialogError = true;
                    }
                } else {
                    dialogError = true;
                }
            }
        } else if (savedRequestCode == REQUEST_CODE_CAMERA) {
            // The camera result reads savedCameraImageUri, because onActivityResult has just
            // cleared imageUri.
            if (savedCameraImageUri != null
                    && CommonFunctions.checkForNonEmptyAndNonNullString(savedCameraImageUri.getPath())) {
                Bitmap resultIcon = NewCommonFunctions.sanitizeImageForSize(Uri.parse(savedCameraImageUri.getPath()));
                if (resultIcon != null) {
                    imageArray.add(resultIcon);
                    isObjectImageUpdated = true;
                    currentImageIndex = imageArray.size() - 1;

                    // reset values for now
                    savedRequestCode = -1;
                    imageUri = null;
                } else {
                    dialogError = true;
                }
            } else {
                dialogError = true;
            }

        } else if (savedRequestCode == REQUEST_CODE_SONAR_GALLERY) {
            // Sonar result: the returned name must exist as a file in the sonar cache directory.
            File sonarDownloadDirectory = NewCommonFunctions.getSonarImageCacheDir(getApplicationContext());
            if (CommonFunctions.checkForFileInCache(sonarImageNameToAdd, sonarDownloadDirectory)) {
                Bitmap bmp = CommonFunctions.getBitmapFromLocalDrive(sonarImageNameToAdd, sonarDownloadDirectory);
                if (bmp != null) {
                    imageArray.add(bmp);
                    isObjectImageUpdated = true;
                    currentImageIndex = imageArray.size() - 1;

                    // reset values for now
                    savedRequestCode = -1;
                    imageUri = null;
                } else {
                    dialogError = true;
                }
            } else {
                dialogError = true;
            }
        }

        // Any failure resets the pending code, so the alert is shown once, and replaces any alert
        // already shown.
        if (dialogError) {
            savedRequestCode = -1;
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment
                    (R.id.editPinDetailsMainRelativeLayout, 50, getString(R.string.sorry),
                            getString(R.string.the_image_you_chose_is_not_accessible), this, TAG);
        }

        // A changed photo list is repainted as it is, because rebuilding from the model would drop
        // the photos added or removed here.
        if(isObjectImageUpdated){
            //load images from disk
            if (imageArray.size() > 3) {
                editPinDetailsPinPhoto4ImageView.setImageBitmap(imageArray.get(3));
            }

            if (imageArray.size() > 2) {
                editPinDetailsPinPhoto3ImageView.setImageBitmap(imageArray.get(2));
            }

            if (imageArray.size() > 1) {
                editPinDetailsPinPhoto2ImageView.setImageBitmap(imageArray.get(1));
            }

            if (imageArray.size() > 0) {
                editPinDetailsPinPhoto1ImageView.setImageBitmap(imageArray.get(0));
            }
            updateScreenValue();
        }else{
            // load images from memory, cache or server
            checkAndDownloadImages();
        }

    }
    /**
     * Rebuilds imageArray from the record. For each named slot it takes the model's in-memory
     * bitmap, else the cached file, else it starts a download into that slot's ImageView unless
     * the model marks the slot as loading. Each download raises downloadingImageCount and shows
     * the spinner; its bitmap is added later in performBroadcastAction.
     */
    private void checkAndDownloadImages() {

        // The list and counters are reset because this runs on every resume that finds the photo
        // list unchanged.
        imageArray.clear();
        downloadingImageCount = 0;
        isBusyDownloadingImages = false;
        if(catchData!=null){
            //load images from server
            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFirstImageName())) {
                if (catchData.getFirstImage() != null) {
                    imageArray.add(catchData.getFirstImage());
                }
                else if (CommonFunctions.checkForFileInCache(catchData.getFirstImageName(), CommonFunctions.getCacheDir(getApplicationContext()))) {
                    Bitmap bmp = CommonFunctions.getBitmapFromLocalDrive(catchData.getFirstImageName(), CommonFunctions.getCacheDir(getApplicationContext()));
                    imageArray.add(bmp);
                }
                else {
                    // A slot whose loading flag is set is skipped: no download starts and the
                    // counter does not change.
                    if(!catchData.getIsLoadingFirstImage()) {
                        isBusyDownloadingImages=true;
                        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                        downloadingImageCount++;
                        masterImageDownloaderServices.getBitmap(catchData.getFirstImageName(), editPinDetailsPinPhoto1ImageView);
                    }
                }
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getSecondImageName())) {
                if (catchData.getSecondImage() != null) {
                    imageArray.add(catchData.getSecondImage());
                }
                else if (CommonFunctions.checkForFileInCache(catchData.getSecondImageName(), CommonFunctions.getCacheDir(getApplicationContext()))) {
                    Bitmap bmp = CommonFunctions.getBitmapFromLocalDrive(catchData.getSecondImageName(), CommonFunctions.getCacheDir(getApplicationContext()));
                    imageArray.add(bmp);
                }
                else {
                    if(!catchData.getIsLoadingSecondImage()) {
                        isBusyDownloadingImages=true;
                        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                        downloadingImageCount++;
                        masterImageDownloaderServices.getBitmap(catchData.getSecondImageName(), editPinDetailsPinPhoto2ImageView);

                    }
                }
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getThirdImageName())) {
                if (catchData.getThirdImage() != null) {
                    imageArray.add(catchData.getThirdImage());
                }
                else if (CommonFunctions.checkForFileInCache(catchData.getThirdImageName(), CommonFunctions.getCacheDir(getApplicationContext()))) {
                    Bitmap bmp = CommonFunctions.getBitmapFromLocalDrive(catchData.getThirdImageName(), CommonFunctions.getCacheDir(getApplicationContext()));
                    imageArray.add(bmp);
                }
                else {
                    if(!catchData.getIsLoadingThirdImage()) {
                        isBusyDownloadingImages=true;
                        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                        downloadingImageCount++;
                        masterImageDownloaderServices.getBitmap(catchData.getThirdImageName(), editPinDetailsPinPhoto3ImageView);
                    }
                }
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFourthImageName())) {
                if (catchData.getFourthImage() != null) {
                    imageArray.add(catchData.getFourthImage());
                }
                else if (CommonFunctions.checkForFileInCache(catchData.getFourthImageName(), CommonFunctions.getCacheDir(getApplicationContext()))) {
                    Bitmap bmp = CommonFunctions.getBitmapFromLocalDrive(catchData.getFourthImageName(), CommonFunctions.getCacheDir(getApplicationContext()));
                    imageArray.add(bmp);
                }
                else {
                    if(!catchData.getIsLoadingFourthImage()) {
                        isBusyDownloadingImages=true;
                        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                        downloadingImageCount++;
                        masterImageDownloaderServices.getBitmap(catchData.getFourthImageName(), editPinDetailsPinPhoto4ImageView);
                    }
                }
            }
            Log.d(TAG, "updateScreen checkAndDownloadImages");
            // Refreshes at once. If no download started, the count is zero and the grid listeners
            // are attached now.
            updateScreenValue();
        }

        if(pinInfoModel!=null) {
            //load images from server
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName1())) {
                if (pinInfoModel.getPinImage1() != null) {
                    imageArray.add(pinInfoModel.getPinImage1());
                }
                else if (CommonFunctions.checkForFileInCache(pinInfoModel.getPinImageName1(), CommonFunctions.getCacheDir(getApplicationContext()))) {
                    Bitmap bmp = CommonFunctions.getBitmapFromLocalDrive(pinInfoModel.getPinImageName1(), CommonFunctions.getCacheDir(getApplicationContext()));
                    imageArray.add(bmp);
                }
                else {
                    if(!pinInfoModel.getIsLoadingPinImage1()) {
                        isBusyDownloadingImages=true;
                        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                        downloadingImageCount++;
                        masterImageDownloaderServices.getBitmap(pinInfoModel.getPinImageName1(), editPinDetailsPinPhoto1ImageView);

                    }
                }
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName2())) {
                if (pinInfoModel.getPinImage2() != null) {
                    imageArray.add(pinInfoModel.getPinImage2());
                }
                else if (CommonFunctions.checkForFileInCache(pinInfoModel.getPinImageName2(), CommonFunctions.getCacheDir(getApplicationContext()))) {
                    Bitmap bmp = CommonFunctions.getBitmapFromLocalDrive(pinInfoModel.getPinImageName2(), CommonFunctions.getCacheDir(getApplicationContext()));
                    imageArray.add(bmp);
                }
                else {
                    if(!pinInfoModel.getIsLoadingPinImage2()) {
                        isBusyDownloadingImages=true;
                        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                        downloadingImageCount++;
                        masterImageDownloaderServices.getBitmap(pinInfoModel.getPinImageName2(), editPinDetailsPinPhoto2ImageView);

                    }
                }
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName3())) {
                if (pinInfoModel.getPinImage3() != null) {
                    imageArray.add(pinInfoModel.getPinImage3());
                }
                else if (CommonFunctions.checkForFileInCache(pinInfoModel.getPinImageName3(), CommonFunctions.getCacheDir(getApplicationContext()))) {
                    Bitmap bmp = CommonFunctions.getBitmapFromLocalDrive(pinInfoModel.getPinImageName3(), CommonFunctions.getCacheDir(getApplicationContext()));
                    imageArray.add(bmp);
                }
                else {
                    if(!pinInfoModel.getIsLoadingPinImage3()) {
                        isBusyDownloadingImages=true;
                        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                        downloadingImageCount++;
                        masterImageDownloaderServices.getBitmap(pinInfoModel.getPinImageName3(), editPinDetailsPinPhoto3ImageView);

                    }
                }
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName4())) {
                if (pinInfoModel.getPinImage4() != null) {
                    imageArray.add(pinInfoModel.getPinImage4());
                }
                else if (CommonFunctions.checkForFileInCache(pinInfoModel.getPinImageName4(), CommonFunctions.getCacheDir(getApplicationContext()))) {
                    Bitmap bmp = CommonFunctions.getBitmapFromLocalDrive(pinInfoModel.getPinImageName4(), CommonFunctions.getCacheDir(getApplicationContext()));
                    imageArray.add(bmp);
                }
                else {
                    if(!pinInfoModel.getIsLoadingPinImage4()) {
                        isBusyDownloadingImages=true;
                        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                        downloadingImageCount++;
                        masterImageDownloaderServices.getBitmap(pinInfoModel.getPinImageName4(), editPinDetailsPinPhoto4ImageView);

                    }
                }
            }
            updateScreenValue();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Reports the screen under a fixed analytics name each time the activity starts.
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Drop Pin Details Screen");
    }

    @Override
    protected void onPause(){
        // Mirrors onResume: saves app data, marks the app as backgrounded and unregisters the
        // receiver registered there, so broadcasts are handled only between onResume and onPause.
        super.onPause();

        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground=false;
        unregisterReceiver();
        dismissKeyboard();
    }

    /**
     * Creates a fresh receiver on each resume for the app's broadcast action. The broadcastAction
     * extra selects the handler, and intents without it are ignored. RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps out.
     */
    protected void registerReceiver(){
        IntentFilter intentFilter=new IntentFilter("com.velnevel.fishhunter.broadcast");

        mReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action=intent.getStringExtra("broadcastAction");

                if(action!=null){
                    performBroadcastAction(context,intent,action);
                }
            }
        };
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    protected void unregisterReceiver(){
        // Calls the Context method with the receiver created in the last registerReceiver call.
        unregisterReceiver(mReceiver);
    }

    /**
     * Returning from a child screen delivers this before onResume. Image results only record what
     * to load; species, bait, notes and numeric results update fields directly, and the refresh
     * reached from onResume redraws the list with them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared for every result. The library branch sets it again, while a camera result is
        // loaded from savedCameraImageUri.
        imageUri = null;

        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_CODE_PICTURE_LIBRARY) {
                if(data == null){
                    return;
                }
                isObjectImageUpdated = true;
                savedRequestCode = requestCode;
                imageUri = data.getData();

            } else if (requestCode == REQUEST_CODE_CAMERA) {

                savedRequestCode = requestCode;

                isObjectImageUpdated = true;
                imageUri=Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"fishhunter_edit_pin_picture.jpg"));

            } else if (requestCode == REQUEST_CODE_SONAR_GALLERY) {
                if (data != null && data.hasExtra("SONAR_IMAGE_NAME")) {
                    sonarImageNameToAdd = data.getStringExtra("SONAR_IMAGE_NAME");
                    isObjectImageUpdated = true;
                    savedRequestCode = requestCode;
                }
            } else if (requestCode == REQUEST_CODE_SINGLE_SPECIES) {
                // The choice is stored even when the index is -1 or the name is empty; that case
                // is only logged.
                if(data.hasExtra("SINGLE_CHOICE_IDX") && data.hasExtra("SINGLE_CHOICE_NAME")){
                    int idx = data.getIntExtra("SINGLE_CHOICE_IDX", -1);
                    String name = data.getStringExtra("SINGLE_CHOICE_NAME");
                    if(idx == -1 || !CommonFunctions.checkForNonEmptyAndNonNullString(name)) {
                        Log.e(TAG, "the return intent was not set up properly");
                    }
                    speciesName = name;
                    speciesIdx = idx;
                }
            } else if (requestCode == REQUEST_CODE_SINGLE_BAIT) {
                if(data.hasExtra("SINGLE_CHOICE_IDX") && data.hasExtra("SINGLE_CHOICE_NAME")){
                    int idx = data.getIntExtra("SINGLE_CHOICE_IDX", -1);
                    String name = data.getStringExtra("SINGLE_CHOICE_NAME");
                    if(idx == -1 || !CommonFunctions.checkForNonEmptyAndNonNullString(name)) {
                        Log.e(TAG, "the return intent was not set up properly");
                    }
                    baitName = name;
                    baitIdx = idx;
                }
            } else if(requestCode == REQUEST_CODE_KEYBOARD) {
                // A saved note replaces objectNotes, trimmed, and drops any draft. A draft alone
                // is kept for the next notes launch and leaves objectNotes unchanged.
                if(data.hasExtra("KEYBOARD_RESULT")) {
                    objectNotes = data.getStringExtra("KEYBOARD_RESULT").trim();
                    savedUnfinishedNote = null;
                } else if(data.hasExtra("SAVED_UNFINISHED_NOTE")) {
                    savedUnfinishedNote = data.getStringExtra("SAVED_UNFINISHED_NOTE");
                }
            } else if(requestCode == Constants.DOUBLE_NUMERIC_ENTRY) {
                if(resultCode == RESULT_OK) {
                    // User logged a value
                    float returnValue;
                    // A missing CURRENT_VALUE stores 0. data is the intent the entry screen
                    // returned, so the branch depends on IS_WEIGHT being present there.
                    if(data.hasExtra("CURRENT_VALUE")) {
                        returnValue = data.getFloatExtra("CURRENT_VALUE", 0);
                    } else {
                        returnValue = 0;
                    }

                    if (data.hasExtra("IS_WEIGHT")) {
                        // Entry was for weight
                        catchWeight = returnValue;
                    } else {
                        // Otherwise it was for length
                        catchLength = returnValue;
                    }
                }
            }
        }

    }

    /**
     * Routes app broadcasts. Alert results are routed by calling entity, download completions by
     * image name, and new notifications become an alert; location dialog results match on action
     * and calling entity together.
     */
    public void performBroadcastAction(Context context, Intent intent, String action) {
        String yesNoResult = null;

        if (action.equals("ALERT_FRAGMENT_RESULT")) {
            if (intent.hasExtra("CALLING_ENTITY")) {
                Log.d("CALLING_ENTITY", intent.getStringExtra("CALLING_ENTITY"));
                // Plain alerts use TAG itself as the calling entity; the delete dialogs use TAG
                // with a suffix.
                if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                    if (intent.getStringExtra("RESULT").equals("OK")
                            || intent.getStringExtra("RESULT").equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                        dismissAlertFloatingFragment();
                    }
                } else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "YES_NO_DELETE_CATCH")) {
                    yesNoResult = intent.getStringExtra("RESULT");
                    // Yes on delete returns DELETE_CATCH with the key and finishes. No database
                    // call is made here, so the request travels only in the result intent.
                    if (yesNoResult.equals("YES")) {
                        dismissYesNoClearAllFloatingFragment();
                        Intent intentCatches = getIntent();
                        intentCatches.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());
                        intentCatches.putExtra("DELETE_CATCH", "TRUE");
                        setResult(RESULT_OK, intentCatches);
                        finish();
                    } else if (yesNoResult.equals("NO")
                            || yesNoResult.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                        dismissYesNoClearAllFloatingFragment();

                    }
                } else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "YES_NO_DELETE_PIN")) {
                    yesNoResult = intent.getStringExtra("RESULT");
                    if (yesNoResult.equals("YES")) {
                        dismissYesNoClearAllFloatingFragment();
                        Intent intentCatches = getIntent();
                        intentCatches.putExtra("DELETE_PIN", "TRUE");
                        intentCatches.putExtra("PK_MY_PINS", pinInfoModel.getPkMyPins());
                        setResult(RESULT_OK, intentCatches);
                        finish();
                    } else if (yesNoResult.equals("NO")
                            || yesNoResult.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                        dismissYesNoClearAllFloatingFragment();

                    }
                }
            }
        } else if (action.equals("DID_FINISH_DOWNLOADING_IMAGE_FROM_SERVER")){
            // The image name picks the slot and the slot's loading flag is cleared. The bitmap the
            // downloader put into that slot's ImageView is read back through its BitmapDrawable
            // and appended to imageArray. Each match subtracts one from downloadingImageCount, and
            // the refresh unblocks save and delete once the count reaches zero.
            if(intent.hasExtra("IMAGE_NAME")){
                String imageName = intent.getStringExtra("IMAGE_NAME");
                if(pinInfoModel!=null) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName1())) {

                        if (pinInfoModel.getPinImageName1().equals(imageName)) {
                            pinInfoModel.setIsLoadingPinImage1(false);
                            Bitmap bmp = ((BitmapDrawable) editPinDetailsPinPhoto1ImageView.getDrawable()).getBitmap();
                            editPinDetailsPinPhoto1ImageView.setImageBitmap(bmp);
                            if (bmp != null) {
                                imageArray.add(bmp);
                            }
                            downloadingImageCount--;
                            updateScreenValue();
                        } else if (imageName.equals(pinInfoModel.getPinImageName2())) {
                            pinInfoModel.setIsLoadingPinImage2(false);
                            Bitmap bmp = ((BitmapDrawable) editPinDetailsPinPhoto2ImageView.getDrawable()).getBitmap();
                            if (bmp != null) {
                                imageArray.add(bmp);
                            }
                            downloadingImageCount--;
                            updateScreenValue();
                        } else if (imageName.equals(pinInfoModel.getPinImageName3())) {
                            pinInfoModel.setIsLoadingPinImage3(false);
                            Bitmap bmp = ((BitmapDrawable) editPinDetailsPinPhoto3ImageView.getDrawable()).getBitmap();
                            if (bmp != null) {
                                imageArray.add(bmp);
                            }
                            downloadingImageCount--;
                            updateScreenValue();
                        } else if (imageName.equals(pinInfoModel.getPinImageName4())) {
                            pinInfoModel.setIsLoadingPinImage4(false);
                            Bitmap bmp = ((BitmapDrawable) editPinDetailsPinPhoto4ImageView.getDrawable()).getBitmap();
                            if (bmp != null) {
                                imageArray.add(bmp);
                            }
                            downloadingImageCount--;
                            updateScreenValue();
                        }

                    }
                }
                if(catchData!=null) {
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFirstImageName()) && catchData.getFirstImageName().equals(imageName)) {
                        catchData.setIsLoadingFirstImage(false);
                        Bitmap bmp = ((BitmapDrawable)editPinDetailsPinPhoto1ImageView.getDrawable()).getBitmap();
                        editPinDetailsPinPhoto1ImageView.setImageBitmap(bmp);
                        if (bmp != null) {
                            imageArray.add(bmp);
                        }
                        Log.d(TAG, "updateScreen DID_FINISH_DOWNLOADING_IMAGE_FROM_SERVER");
                        downloadingImageCount--;
                        updateScreenValue();
                    } else if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getSecondImageName()) && catchData.getSecondImageName().equals(imageName)) {
                        catchData.setIsLoadingSecondImage(false);
                        Bitmap bmp = ((BitmapDrawable)editPinDetailsPinPhoto2ImageView.getDrawable()).getBitmap();
                        if (bmp != null) {
                            imageArray.add(bmp);
                        }
                        Log.d(TAG, "updateScreen DID_FINISH_DOWNLOADING_IMAGE_FROM_SERVER");

                        downloadingImageCount--;
                        updateScreenValue();
                    } else if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getThirdImageName()) && catchData.getThirdImageName().equals(imageName)) {
                        catchData.setIsLoadingThirdImage(false);
                        Bitmap bmp = ((BitmapDrawable)editPinDetailsPinPhoto3ImageView.getDrawable()).getBitmap();
                        if (bmp != null) {
                            imageArray.add(bmp);
                        }
                        Log.d(TAG, "updateScreen DID_FINISH_DOWNLOADING_IMAGE_FROM_SERVER");

                        downloadingImageCount--;
                        updateScreenValue();
                    } else if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFourthImageName()) && catchData.getFourthImageName().equals(imageName)) {
                        catchData.setIsLoadingFourthImage(false);
                        Bitmap bmp = ((BitmapDrawable)editPinDetailsPinPhoto4ImageView.getDrawable()).getBitmap();
                        if (bmp != null) {
                            imageArray.add(bmp);
                        }
                        Log.d(TAG, "updateScreen DID_FINISH_DOWNLOADING_IMAGE_FROM_SERVER");

                        downloadingImageCount--;
                        updateScreenValue();
                    }
                }
            }
        } else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")){
            dismissAlertFloatingFragment();
            // A new notification replaces any open alert, and its message extra becomes the alert
            // text.
            alertFloatingFragment = DialogUtils.okFloatingFragment
                    (R.id.editPinDetailsMainRelativeLayout, 50, getResources().getString(R.string.new_notification),
                            intent.getExtras().getString("message"), this, TAG);
        } else if(action.equals("GENERIC_EDIT_TEXT_FRAGMENT")
                && (TAG + "_CATCH_LOCATION_FLOATING_FRAGMENT").equals(intent.getStringExtra("CALLING_ENTITY"))) {
            String result;
            // Location dialog result: dismiss and success both remove the fragment, and only a
            // success carrying EDIT_TEXT_VALUE updates locationName and the list.
            result = intent.getStringExtra("RESULT");

            if(result.equals("DISMISS_GENERIC_EDIT_TEXT_FRAGMENT")) {
                dismissEditLocationNameFragment();
            } else if(result.equals("SUCCESS")) {
                dismissEditLocationNameFragment();

                if (intent.hasExtra("EDIT_TEXT_VALUE")) {
                    locationName = intent.getStringExtra("EDIT_TEXT_VALUE");
                    updateListView();
                }
            }

        }
    }
    public void dismissAlertFloatingFragment() {
        if(alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        // Repaints the grid and the list height for the new orientation from the stored screen
        // sides.
        updateScreenValue();
        super.onConfigurationChanged( newConfig );
    }


    /**
     * Renders catchDetailsList rows and reads the activity's editing fields directly for each
     * detail value and switch state, so a refresh of the list shows the latest values.
     */
    private class ListItemAdapter extends BaseAdapter {
        Context mContext;
        ArrayList<String> mItemList;

        public ListItemAdapter(Context context, ArrayList<String> myList) {
            mContext = context;
            this.mItemList = myList;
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
            // The id is the label text's hash.
            return mItemList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ListHolder holder;
            // Reuses a recycled row view and its holder; new rows are inflated once and tagged
            // with a fresh holder.
            if (v == null) {

                v = getLayoutInflater().inflate(R.layout.list_drop_catches_details_item, parent, false);
                holder = new ListHolder();
                holder.dropCatchDetailsTextView = (TextView) v.findViewById(R.id.dropCatchDetailsTextView);
                holder.dropCatchDetailsDetailsTextView = (TextView) v.findViewById(R.id.dropCatchDetailsDetailsTextView);
                holder.dropCatchDetailsArrowImageView = (ImageView) v.findViewById(R.id.dropCatchDetailsArrowImageView);
                holder.dropCatchDetailsSwitch = (FishhunterSwitchButton) v.findViewById(R.id.dropCatchDetailsSwitch);


                v.setTag(holder);
            } else {
                holder = (ListHolder) v.getTag();
            }


            String item = mItemList.get(position);
            if (item != null) {
                // Privacy rows show a switch and no arrow or detail text; every other row shows an
                // arrow and a detail value.
                if(item.equals(getResources()
                        .getString(R.string.this_is_a_private_catch)) || item.equals(getResources()
                        .getString(R.string.private_location))) {
                    // private switches show a switch instead of details
                    holder.dropCatchDetailsArrowImageView.setVisibility(View.INVISIBLE);
                    holder.dropCatchDetailsSwitch.setVisibility(View.VISIBLE);
                    holder.dropCatchDetailsDetailsTextView.setVisibility(View.INVISIBLE);
                    holder.dropCatchDetailsDetailsTextView.setText("");
                }else{
                    holder.dropCatchDetailsArrowImageView.setVisibility(View.VISIBLE);
                    holder.dropCatchDetailsSwitch.setVisibility(View.INVISIBLE);
                    holder.dropCatchDetailsDetailsTextView.setVisibility(View.VISIBLE);
                    if(item.equals(getResources()
                            .getString(R.string.catch_location))){
                        if(CommonFunctions.checkForNonEmptyAndNonNullString(locationName)) {
                            // Long names are cut to 20 characters. Example: a 25-character name
                            // shows its first 20 characters; the notes row uses the same rule.
                            int showCount = Math.min(locationName.length(), 20);
                            String notesToShow=locationName.substring(0, showCount);
                            holder.dropCatchDetailsDetailsTextView.setText(notesToShow);
                        }
                        else {
                            holder.dropCatchDetailsDetailsTextView.setText("");
                        }
                    }
                    else if(item
                            .equals(getResources()
                                    .getString(R.string.species))){
                        if(CommonFunctions.checkForNonEmptyAndNonNullString(speciesName)) {
                            holder.dropCatchDetailsDetailsTextView.setText(speciesName);
                        }
                        else {
                            holder.dropCatchDetailsDetailsTextView.setText("");
                        }
                    }
                    else if(item
                            .equals(getResources()
                                    .getString(R.string.bait))){
                        if(CommonFunctions.checkForNonEmptyAndNonNullString(baitName)) {
                            holder.dropCatchDetailsDetailsTextView.setText(baitName);
                        }
                        else {
                            holder.dropCatchDetailsDetailsTextView.setText("");
                        }
                    }
                    else if(item
                            .equals(getResources()
                                    .getString(R.string.weight))){
                        // Imperial example: if the conversion returns 4.41 pounds, realLbs is 4
                        // and oz is (int)(0.41 * 16) = 6, giving 4 LBS 6 OZ. Metric shows two
                        // decimals, for example 2.00 KGS.
                        if(catchWeight >= 0) {
                            String value;
                            if (AppInstanceData.isMetric) {
                                //location is metric, kgs
                                value=String.format(Locale.ENGLISH,"%.2f", catchWeight) + " KGS";
                            }else{
                                //location is Imperial, LBS and OZ
                                float lbsOnly = NewCommonFunctions.convertKilogramsToPounds(catchWeight);
                                int realLbs =(int)lbsOnly;
                                int oz = (int)((lbsOnly - realLbs)*16);
                                if(oz< 0) {
                                    oz = 0;
                                }
                                value=realLbs + " LBS " + oz + " OZ";
                            }
                            holder.dropCatchDetailsDetailsTextView.setText(value);
                        }
                        else {
                            holder.dropCatchDetailsDetailsTextView.setText("");
                        }
                    }
                    else if(item
                            .equals(getResources()
                                    .getString(R.string.length))){
                        if(catchLength >= 0) {
                            String value;
                            if (AppInstanceData.isMetric) {
                                value=String.format(Locale.ENGLISH,"%.2f", catchLength) + " M";
                            }else{
                                // Example: if the conversion returns 5.75 feet, realFeet is 5 and
                                // inches is (int)(0.75 * 12) = 9, giving 5 FT - 9 IN.
                                float feetOnly = NewCommonFunctions.convertMetersToFeet(catchLength);
                                int realFeet =(int)feetOnly;
                                int inches = (int)((feetOnly - realFeet)*12);
                                if(inches< 0) {
                                    inches = 0;
                                }
                                value=realFeet + " FT - " + inches + " IN";
                            }
                            holder.dropCatchDetailsDetailsTextView.setText(value);

                        }
                        else {
                            holder.dropCatchDetailsDetailsTextView.setText("");
                        }
                    }
                    else if(item
                            .equals(getResources()
                                    .getString(R.string.notes))){
                        if(CommonFunctions.checkForNonEmptyAndNonNullString(objectNotes)) {
                            int showCount=Math.min(objectNotes.length(), 20);
                            String notesToShow=objectNotes.substring(0, showCount);
                            holder.dropCatchDetailsDetailsTextView.setText(notesToShow);
                        }
                        else {
                            holder.dropCatchDetailsDetailsTextView.setText("");
                        }
                    }
                }
                holder.dropCatchDetailsTextView.setText(item.toUpperCase(Locale.getDefault()));
                // A new listener is attached on each bind, so a recycled arrow dispatches the
                // row's current label.
                holder.dropCatchDetailsArrowImageView.setOnTouchListener(new TintImageViewOnTouchListener(){
                    @Override
                    public boolean onSuccessfulClick() {
                        didClickItem(item);
                        return false;
                    }
                });

                // Detaching the listener before setChecked keeps the rebind from firing the
                // handler left by the row's previous use when a recycled switch changes state.
                holder.dropCatchDetailsSwitch.setOnCheckedChangeListener(null);
                if(item.equals(getResources()
                        .getString(R.string.this_is_a_private_catch))){
                    holder.dropCatchDetailsSwitch.setChecked(isPrivateObject);
                    holder.dropCatchDetailsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            didClickPrivateCatchesEnableSwitch(isChecked);
                        }
                    });
                }
                else if(item.equals(getResources()
                        .getString(R.string.private_location))){
                    holder.dropCatchDetailsSwitch.setChecked(isPrivateLocationForCatch);
                    holder.dropCatchDetailsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            didClickPrivateLocationEnableSwitch(isChecked);
                        }
                    });
                }
            }
            return v;
        }
        /**
         * Replaces the list reference only; updateListView follows it with notifyDataSetChanged.
         */
        public void setNewFilterItems(ArrayList<String> myListFiltered) {
            this.mItemList=myListFiltered;
        }
    }


    /**
     * Caches a row's four child views and is stored as the row's tag.
     */
    public class ListHolder {
        public TextView dropCatchDetailsTextView;
        public TextView dropCatchDetailsDetailsTextView;
        public ImageView dropCatchDetailsArrowImageView;
        public FishhunterSwitchButton dropCatchDetailsSwitch;

    }
}
