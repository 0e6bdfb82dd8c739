/*
 * Lets the user change a map pin's type, privacy flag, note, location name and images, then save,
 * update or delete it. onCreate picks a layout by device size, reads intent extras and loads the
 * pin either from the local database by its key or from the shared unsaved model in
 * AppInstanceData. Each onResume then fills imageArray from the model's bitmaps, cache files or
 * background downloads, or keeps the user's edited list. Image picks and keyboard text arrive in
 * onActivityResult, but picked images are decoded only in onResume. New pins (negative key) and
 * delete requests are handed back to the caller through result extras, while edits of a saved pin
 * are written to the database here and queued for upload, with alert answers and download
 * completions arriving through a broadcast receiver that exists only between onResume and onPause.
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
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

public class EditPinActivity extends FragmentActivity
{
    /**
     * Alert currently on screen, if any; most paths call dismissFragment before assigning a new
     * one, so the old alert is removed first.
     */
    private AlertFloatingFragment alertFloatingFragment;

    /**
     * Request codes handed to the picture dialog; onActivityResult records one of them and
     * onResume branches on it to load the image.
     */
    private final int REQUEST_CODE_PICTURE_LIBRARY = 1;
    private final int REQUEST_CODE_CAMERA = 2;
    private final int REQUEST_CODE_SONAR_GALLERY = 3;

    /**
     * Pin key from the PK_MY_PINS extra; it stays 0 when the extra is absent, which sends
     * loadPinData down the unsaved-pin branch.
     */
    private int pkMyPins;
    /**
     * Set only by the presence of the IS_UPDATED_SONAR_PIN extra, whose value is never read, and
     * passed as the last argument to addOrUpdatePin.
     */
    private boolean isUpdatedSonarPin;
    private ImageView pinMainImageView;
    /**
     * Working image list in slot order; entry i feeds thumbnail i and, when i equals
     * currentImageIndex, the main view. Slots still downloading hold the camera placeholder
     * bitmap, and both save and delete stop while any placeholder remains.
     */
    private ArrayList<Bitmap> imageArray;
    private Uri imageUri; //store a Uri variable to store the selected image in redirect situations
    /**
     * Set when an image is picked or removed; from then on onResume keeps imageArray instead of
     * rebuilding it from the model, and saving rewrites the image blobs and clears model slots
     * past the list end.
     */
    private boolean isPinImageUpdated;
    private PinInfoModel pinInfoModel;
    private MasterImageDownloaderServices masterImageDownloaderServices;

    /**
     * Also tags alerts: broadcasts whose CALLING_ENTITY equals TAG are plain OK alerts from this
     * screen, and TAG + "_DELETE_PIN" marks the delete confirmation.
     */
    public final String TAG = getClass().getSimpleName();

    /**
     * -1 means no pending pick; any other value is a request code recorded in onActivityResult and
     * consumed, then reset to -1, in onResume.
     */
    private int savedRequestCode = -1;
    /**
     * Selects both the image shown in pinMainImageView and the one the delete-image button
     * removes; reset to 0 after a removal.
     */
    private int currentImageIndex = 0;
    /**
     * Replaced by the stored type when a saved pin loads, so 6 only remains for unsaved pins or
     * when the database returns no pin.
     */
    private int pinType = 6; //1 - Fishing Spot, 2 - Hazzard, 3 - Baitstore, 4 - Marina, 5 - Food, 6 - Other (default)
    /**
     * Privacy flag edited by the checkbox row; onResume forces it to true whenever the user's
     * account is private.
     */
    private boolean isPrivate;
    /**
     * Working copy of the note; "" means unset, which shows the edit placeholder and, on save,
     * leaves the model's note as it is.
     */
    private String noteString = "";
    /**
     * Working copy of the location name, with the same empty-string rule as noteString.
     */
    private String locationNameString = "";
    /**
     * Image file name returned by the sonar gallery; onResume looks it up in the sonar image cache
     * directory.
     */
    private String sonarImageNameToAdd = "";

    private ProgressBar saveProgressBar;
    private TextView pinPrivatePinCheckBoxTextView, pinAddNotesTextView, pinSetLocationNameTextView,
                     pinFishingSpotTextView, pinHazzardTextView, pinBaitShopTextView, pinMarinaTextView,
                     pinFoodTextView, pinOtherTextView, redButtonTextView, yellowButtonTextView, titleTextView;
    private ImageView redButtonImageView, pinAddImage1ImageView, pinAddImage2ImageView, pinAddImage3ImageView, pinAddImage4ImageView,
                      pinPrivatePinCheckBoxImageView, pinFishingSpotImageView, pinHazzardImageView, pinBaitShopImageView,
                      pinMarinaImageView, pinFoodImageView, pinOtherImageView, pinDeleteImageImageView, pinAddNotesImageView, pinSetLocationNameImageView, yellowButtonImageView;
    private RelativeLayout pinAddNotesRelativeLayout, pinSetLocationNameRelativeLayout;
    private LinearLayout pinPrivatePinLinearLayout;

    private ProgressBar pinAddImage1ImageViewProgressBar;
    private ProgressBar pinAddImage2ImageViewProgressBar;
    private ProgressBar pinAddImage3ImageViewProgressBar;
    private ProgressBar pinAddImage4ImageViewProgressBar;

    /**
     * Pin taken from AppInstanceData when the UNSAVED_PIN extra is present; loadPinData falls back
     * to it when pkMyPins is not positive.
     */
    private PinInfoModel unsavedPinInfoModel;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Reset before decodeExtras so only the extra on this launch can set it.
        isUpdatedSonarPin = false;

        // Both layouts must define every id used by createControlReferences, since the lookups
        // there are used without null checks.
        if(NewCommonFunctions.checkIfDeviceIsTablet(getApplicationContext()) == true)
        {
            setContentView(R.layout.activity_pin_large);
        }
        else
        {
            setContentView(R.layout.activity_pin);
        }

        // One downloader serves every missing image fetched by checkAndDownloadImages.
        masterImageDownloaderServices = new MasterImageDownloaderServices(this);

        // Only the model and view references are prepared here; view state and images are filled
        // in by onResume, which always follows onCreate.
        decodeExtras();
        createControlReferences();
    }

    /**
     * Order matters: the unsaved model must be captured before loadPinData, which may fall back to
     * it, and the LAT_LNG_PARCELED location is applied after loading so it replaces the stored
     * one.
     */
    private void decodeExtras()
    {
        if(getIntent().hasExtra("PK_MY_PINS") == true)
        {
            pkMyPins= getIntent().getIntExtra("PK_MY_PINS", 0);
        }

        if(getIntent().hasExtra("IS_UPDATED_SONAR_PIN") == true)
        {
            //to add one more instances of a Sonar pin when we have updated it once
            isUpdatedSonarPin = true;
        }

        if(getIntent().hasExtra("UNSAVED_PIN") == true)
        {
            unsavedPinInfoModel = AppInstanceData.unsavedPinInfoModel;
        }

        // Logs 0 when no key was passed, the case that selects the unsaved model.
        Log.d(TAG, "pkMyPins " + pkMyPins);

        loadPinData();

        if(getIntent().hasExtra("LAT_LNG_PARCELED") == true)
        {
            pinInfoModel.setPinLocation((LatLng) getIntent().getParcelableExtra("LAT_LNG_PARCELED"));
        }
    }

    /**
     * A positive key loads the saved pin from the database and copies its note, privacy flag and
     * type into the working fields; a zero or negative key uses unsavedPinInfoModel as is. For key
     * 12 the database row is used, while a launch without PK_MY_PINS (key 0) uses the unsaved
     * model. Only the location name is copied for both sources.
     */
    private void loadPinData()
    {
        if(pkMyPins > 0)
        {
            pinInfoModel = AppInstanceData.myFhDbHelper.getPinForPkMyPins(pkMyPins);

            if(pinInfoModel != null)
            {
                // A null or empty stored note keeps the previous noteString instead of overwriting
                // it.
                if(CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinNotes()))
                {
                    noteString = pinInfoModel.getPinNotes();
                }

                isPrivate = pinInfoModel.getIsPrivate();
                pinType = pinInfoModel.getPinType();

            }
        }
        else
        {
            //the pin came unsaved
            pinInfoModel = unsavedPinInfoModel;
        }

        // Runs for either source; an empty or null stored name leaves locationNameString
        // unchanged.
        if(CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinLocationName()))
        {
            locationNameString = pinInfoModel.getPinLocationName();
        }

    }

    /**
     * Returns RESULT_OK, not canceled, on the launching intent with BACK_PRESSED and the pin key,
     * so the caller receives the key even when nothing was saved.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = getIntent();

        intent.putExtra("BACK_PRESSED", true);
        intent.putExtra("PK_MY_PINS", pinInfoModel.getPkMyPins());

        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Looks up every view and attaches its listener; nothing is drawn from state here, since all
     * state-dependent visuals come from updateScreen.
     */
    private void createControlReferences()
    {
        saveProgressBar = (ProgressBar) findViewById(R.id.saveProgressBar);

        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.edit_pin);

        pinAddNotesRelativeLayout = (RelativeLayout) findViewById(R.id.pinAddNotesRelativeLayout);
        pinSetLocationNameRelativeLayout = (RelativeLayout) findViewById(R.id.pinSetLocationNameRelativeLayout);

        redButtonTextView = (TextView) findViewById(R.id.redButtonTextView);
        redButtonTextView.setText(R.string.delete);
        redButtonImageView = (ImageView) findViewById(R.id.redButtonImageView);
        // The red button only asks for confirmation; the pin is removed when a YES answer arrives
        // by broadcast and reaches deleteThisPin.
        redButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener()
        {
            @Override
            public boolean onSuccessfulClick()
            {
                didPressDeletePinButton();

                return false;
            }
        });

        yellowButtonImageView = (ImageView) findViewById(R.id.yellowButtonImageView);
        // The yellow button saves a new pin or updates a saved one; which path runs depends on the
        // key inside didPressSaveOrUpdateButton.
        yellowButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener()
        {
            @Override
            public boolean onSuccessfulClick()
            {
                didPressSaveOrUpdateButton();

                return false;
            }
        });

        yellowButtonTextView = (TextView) findViewById(R.id.yellowButtonTextView);
        yellowButtonTextView.setText(R.string.update_pin);

        pinFishingSpotImageView = (ImageView) findViewById(R.id.pinFishingSpotImageView);
        pinFishingSpotTextView = (TextView) findViewById(R.id.pinFishingSpotTextView);
        pinHazzardImageView = (ImageView) findViewById(R.id.pinHazzardImageView);
        pinHazzardTextView = (TextView) findViewById(R.id.pinHazzardTextView);
        pinBaitShopImageView = (ImageView) findViewById(R.id.pinBaitShopImageView);
        pinBaitShopTextView = (TextView) findViewById(R.id.pinBaitShopTextView);
        pinMarinaImageView = (ImageView) findViewById(R.id.pinMarinaImageView);
        pinMarinaTextView = (TextView) findViewById(R.id.pinMarinaTextView);
        pinFoodImageView = (ImageView) findViewById(R.id.pinFoodImageView);
        pinFoodTextView = (TextView) findViewById(R.id.pinFoodTextView);
        pinOtherImageView = (ImageView) findViewById(R.id.pinOtherImageView);
        pinOtherTextView = (TextView) findViewById(R.id.pinOtherTextView);

        // Each type button stores its fixed code from 1 to 6 and redraws, so exactly one type
        // shows as active.
        pinFishingSpotImageView.setOnTouchListener(new TintImageViewOnTouchListener()
        {
            @Override
            public boolean onSuccessfulClick()
            {
                pinType = 1;

                updateScreen();

                return false;
            }
        });

        pinHazzardImageView.setOnTouchListener(new TintImageViewOnTouchListener()
        {
            @Override
            public boolean onSuccessfulClick()
            {
                pinType = 2;

                updateScreen();

                return false;
            }
        });

        pinBaitShopImageView.setOnTouchListener(new TintImageViewOnTouchListener()
        {
            @Override
            public boolean onSuccessfulClick()
            {
                pinType = 3;

                updateScreen();

                return false;
            }
        });

        pinMarinaImageView.setOnTouchListener(new TintImageViewOnTouchListener()
        {
            @Override
            public boolean onSuccessfulClick()
            {
                pinType = 4;

                updateScreen();

                return false;
            }
        });

        pinFoodImageView.setOnTouchListener(new TintImageViewOnTouchListener()
        {
            @Override
            public boolean onSuccessfulClick()
            {
                pinType = 5;

                updateScreen();

                return false;
            }
        });

        pinOtherImageView.setOnTouchListener(new TintImageViewOnTouchListener()
        {
            @Override
            public boolean onSuccessfulClick()
            {
                pinType = 6;

                updateScreen();

                return false;
            }
        });

        pinAddNotesTextView = (TextView) findViewById(R.id.pinAddNotesTextView);
        pinSetLocationNameTextView = (TextView) findViewById(R.id.pinSetLocationNameTextView);
        pinPrivatePinCheckBoxTextView = (TextView) findViewById(R.id.pinPrivatePinCheckBoxTextView);
        pinPrivatePinCheckBoxImageView = (ImageView) findViewById(R.id.pinPrivatePinCheckBoxImageView);
        pinAddImage1ImageView = (ImageView) findViewById(R.id.pinAddImage1ImageView);
        pinAddImage2ImageView = (ImageView) findViewById(R.id.pinAddImage2ImageView);
        pinAddImage3ImageView = (ImageView) findViewById(R.id.pinAddImage3ImageView);
        pinAddImage4ImageView = (ImageView) findViewById(R.id.pinAddImage4ImageView);

        pinAddImage1ImageViewProgressBar = (ProgressBar) findViewById(R.id.pinAddImage1ImageViewProgressBar);
        pinAddImage2ImageViewProgressBar = (ProgressBar) findViewById(R.id.pinAddImage2ImageViewProgressBar);
        pinAddImage3ImageViewProgressBar = (ProgressBar) findViewById(R.id.pinAddImage3ImageViewProgressBar);
        pinAddImage4ImageViewProgressBar = (ProgressBar) findViewById(R.id.pinAddImage4ImageViewProgressBar);

        pinMainImageView = (ImageView) findViewById(R.id.pinMainImageView);

        pinAddNotesImageView = (ImageView) findViewById(R.id.pinAddNotesImageView);

        pinSetLocationNameImageView = (ImageView) findViewById(R.id.pinSetLocationNameImageView);

        // Created before onResume first reads it; it lives for the whole activity and is only
        // cleared by checkAndDownloadImages.
        imageArray = new ArrayList<Bitmap>();

        // what happens when we click an image button
        pinAddImage1ImageView.setOnTouchListener(new TintImageViewOnTouchListener()
        {
            @Override
            public boolean onSuccessfulClick()
            {
                // Each slot button opens the picker when the list has no image at that slot yet,
                // otherwise it shows that image in the main view.
                if(imageArray.size() == 0)
                {
                    openImagePickerController();
                }
                else
                {
                    // Selecting only swaps the main image, but it also decides which image the
                    // delete-image button removes.
                    currentImageIndex = 0;

                    Bitmap mutatedBitmap = imageArray.get(0);
                    pinMainImageView.setImageBitmap(mutatedBitmap);
                }

                return false;
            }
        });

        pinAddImage2ImageView.setOnTouchListener(new TintImageViewOnTouchListener()
        {
            @Override
            public boolean onSuccessfulClick()
            {
                if(imageArray.size() < 2)
                {
                    openImagePickerController();
                }
                else
                {
                    currentImageIndex = 1;
                    Bitmap mutatedBitmap = imageArray.get(1);
                    pinMainImageView.setImageBitmap(mutatedBitmap);
                }

                return false;
            }
        });

        pinAddImage3ImageView.setOnTouchListener(new TintImageViewOnTouchListener()
        {
            @Override
            public boolean onSuccessfulClick()
            {
                // A new pick is always appended to the list end: tapping slot 3 while one image
                // exists (size 1 < 3) opens the picker and the result lands at index 1, shown in
                // slot 2.
                if(imageArray.size() < 3)
                {
                    openImagePickerController();
                }
                else
                {
                    currentImageIndex = 2;
                    Bitmap mutatedBitmap = imageArray.get(2);
                    pinMainImageView.setImageBitmap(mutatedBitmap);
                }

                return false;
            }
        });

        pinAddImage4ImageView.setOnTouchListener(new TintImageViewOnTouchListener()
        {
            @Override
            public boolean onSuccessfulClick()
            {
                if(imageArray.size() < 4)
                {
                    openImagePickerController();
                }
                else
                {
                    currentImageIndex = 3;
                    Bitmap mutatedBitmap = imageArray.get(3);
                    pinMainImageView.setImageBitmap(mutatedBitmap);
                }

                return false;
            }
        });

        pinPrivatePinLinearLayout = (LinearLayout) findViewById(R.id.pinPrivatePinLinearLayout);
        pinPrivatePinLinearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // While the account is private and the pin is private, tapping shows an alert
                // instead of unchecking; otherwise the flag toggles.
                if(AppInstanceData.myUserInfo.getIsPrivateAccount() && isPrivate)
                {
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.your_account_is_private_you_must_change_your_account_to_public_to_share_pins), EditPinActivity.this, TAG);
                }
                else
                {
                    isPrivate = !isPrivate;

                    updateScreen();
                }
            }
        });

        pinDeleteImageImageView = (ImageView) findViewById(R.id.pinDeleteImageImageView);
        pinDeleteImageImageView.setOnTouchListener(new TintImageViewOnTouchListener()
        {
            @Override
            public boolean onSuccessfulClick()
            {
                Log.d(TAG, "pinDeleteImageImageView clicked");

                // Also covers the empty list (index 0, size 0). After removal the later images
                // shift down one slot and the main view returns to the first image; the flag makes
                // the next save rewrite the blobs.
                if(imageArray.size() > currentImageIndex)
                {
                    isPinImageUpdated = true;
                    imageArray.remove(currentImageIndex);
                    currentImageIndex = 0;

                    updateScreen();
                }

                return false;
            }
        });

        // Tapping the notes row opens the keyboard screen with the current note.
        pinAddNotesRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(pinAddNotesImageView)
        {
            @Override
            public boolean onSuccessfulClick()
            {
                didPressAddNote();

                return false;
            }
        });

        pinSetLocationNameRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(pinSetLocationNameImageView)
        {
            @Override
            public boolean onSuccessfulClick()
            {
                didPressSetLocationName();

                return false;
            }
        });
    }

    /**
     * The note and the location name both use request code REQUEST_CODE_KEYBOARD and pass existing
     * text under "NOTE"; CALLING_PROPERTY selects which field the result fills.
     */
    private void didPressAddNote()
    {
        Intent intent = new Intent(this, KeyboardActivity.class);

        // Only non-blank text is prefilled, so a note of spaces opens an empty keyboard.
        if((noteString != null) && (noteString.trim().isEmpty() == false))
        {
            intent.putExtra("NOTE", noteString);
        }

        intent.putExtra("CALLING_PROPERTY", "NOTE");
        // onActivityResult reads PK_MY_PINS from the returned intent to reload the pin if
        // pinInfoModel is null when the text comes back.
        intent.putExtra("CALLING_KEY_NAME", "PK_MY_PINS");
        intent.putExtra("CALLING_KEY_VALUE", pinInfoModel.getPkMyPins());
        startActivityForResult(intent, Constants.REQUEST_CODE_KEYBOARD);
    }

    private void didPressSetLocationName()
    {
        Intent intent = new Intent(this, KeyboardActivity.class);

        if((locationNameString != null) && (locationNameString.trim().isEmpty() == false))
        {
            // The location name goes under the same "NOTE" key as a note; only CALLING_PROPERTY
            // "LOCATION" sends the result to the location field.
            intent.putExtra("NOTE", locationNameString);
        }

        intent.putExtra("CALLING_PROPERTY", "LOCATION");
        intent.putExtra("CALLING_KEY_NAME", "PK_MY_PINS");
        intent.putExtra("CALLING_KEY_VALUE", pinInfoModel.getPkMyPins());
        startActivityForResult(intent, Constants.REQUEST_CODE_KEYBOARD);
    }

    /**
     * imageUri names the external-storage file the camera option writes to; onActivityResult
     * rebuilds the same path for camera results, so both places must use the same file name.
     */
    private void openImagePickerController()
    {
        imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "fishhunter_edit_pin_picture.jpg"));

        // The dialog launches the library, camera or sonar gallery with these codes, and the
        // answer returns through onActivityResult.
        DialogUtils.selectPictureDialog(this, REQUEST_CODE_PICTURE_LIBRARY, REQUEST_CODE_CAMERA, REQUEST_CODE_SONAR_GALLERY, imageUri);
    }

    /**
     * Redraws every control from the working fields and imageArray without changing any field, so
     * it can be called after any change.
     */
    private void updateScreen()
    {
        // A negative key means the pin is not in the database yet, so the button reads Save;
        // otherwise it keeps the Update text set in createControlReferences.
        if(pinInfoModel.getPkMyPins() < 0)
        {
            yellowButtonTextView.setText(R.string.save_pin);
        }

        if(pinType == 1)
        {
            pinFishingSpotImageView.setImageResource(R.drawable.map_layer_catch_active_88x78);
            pinFishingSpotTextView.setTextColor(getResources().getColor(R.color.white));
        }
        else
        {
            pinFishingSpotImageView.setImageResource(R.drawable.map_layer_catch_inactive_88x78);
            pinFishingSpotTextView.setTextColor(getResources().getColor(R.color.light_gray));
        }

        if(pinType == 2)
        {
            pinHazzardImageView.setImageResource(R.drawable.map_layer_hazard_active_88x78);
            pinHazzardTextView.setTextColor(getResources().getColor(R.color.white));
        }
        else
        {
            pinHazzardImageView.setImageResource(R.drawable.map_layer_hazard_inactive_88x78);
            pinHazzardTextView.setTextColor(getResources().getColor(R.color.light_gray));
        }

        if(pinType == 3)
        {
            pinBaitShopImageView.setImageResource(R.drawable.map_layer_baitshop_active_88x78);
            pinBaitShopTextView.setTextColor(getResources().getColor(R.color.white));
        }
        else
        {
            pinBaitShopImageView.setImageResource(R.drawable.map_layer_baitshop_inactive88x78);
            pinBaitShopTextView.setTextColor(getResources().getColor(R.color.light_gray));
        }

        if(pinType == 4)
        {
            pinMarinaImageView.setImageResource(R.drawable.map_layer_marina_active_88x78);
            pinMarinaTextView.setTextColor(getResources().getColor(R.color.white));
        }
        else
        {
            pinMarinaImageView.setImageResource(R.drawable.map_layer_marina_inactive_88x78);
            pinMarinaTextView.setTextColor(getResources().getColor(R.color.light_gray));
        }

        if(pinType == 5)
        {
            pinFoodImageView.setImageResource(R.drawable.map_layer_food_active_88x78);
            pinFoodTextView.setTextColor(getResources().getColor(R.color.white));
        }
        else
        {
            pinFoodImageView.setImageResource(R.drawable.map_layer_food_inactive_88x78);
            pinFoodTextView.setTextColor(getResources().getColor(R.color.light_gray));
        }

        if(pinType == 6)
        {
            pinOtherImageView.setImageResource(R.drawable.map_layer_other_active_88x78);
            pinOtherTextView.setTextColor(getResources().getColor(R.color.white));
        }
        else
        {
            pinOtherImageView.setImageResource(R.drawable.map_layer_other_inactive_88x78);
            pinOtherTextView.setTextColor(getResources().getColor(R.color.light_gray));
        }

        // The checkbox icon and label colour mirror isPrivate, including the value forced by
        // onResume for private accounts.
        if(isPrivate == true)
        {
            pinPrivatePinCheckBoxImageView.setImageResource(R.drawable.add_catch_checked_41x39);
            pinPrivatePinCheckBoxTextView.setTextColor(getResources().getColor(R.color.white));
        }
        else
        {
            pinPrivatePinCheckBoxImageView.setImageResource(R.drawable.add_catch_unchecked_41x39);
            pinPrivatePinCheckBoxTextView.setTextColor(getResources().getColor(R.color.light_gray));
        }

        // With no images there is nothing to delete, so the delete-image button is removed from
        // the layout.
        if(imageArray.size() == 0)
        {
            pinDeleteImageImageView.setVisibility(View.GONE);
        }
        else
        {
            pinDeleteImageImageView.setVisibility(View.VISIBLE);
        }

        if(noteString.isEmpty())
        {
            pinAddNotesTextView.setText(getString(R.string.edit_text));
        }
        else
        {
            String noteMessage = noteString;

            // Texts longer than 23 characters are cut and given " . . .": a 30-character note
            // shows its first 23 characters plus the suffix, while a 23-character note shows
            // whole.
            if(noteMessage.length() > 23)
            {
                noteMessage = noteString.substring(0, 23) + " . . .";
            }

            pinAddNotesTextView.setText(noteMessage);
        }

        if(locationNameString.isEmpty())
        {
            pinSetLocationNameTextView.setText(getString(R.string.edit_text));
        }
        else
        {
            String locationMessage = locationNameString;

            if(locationMessage.length() > 23)
            {
                locationMessage = locationNameString.substring(0, 23) + " . . .";
            }

            pinSetLocationNameTextView.setText(locationMessage);
        }

        ArrayList<ImageView> imageViewArray = new ArrayList<ImageView>();
        imageViewArray.add(pinAddImage1ImageView);
        imageViewArray.add(pinAddImage2ImageView);
        imageViewArray.add(pinAddImage3ImageView);
        imageViewArray.add(pinAddImage4ImageView);

        // Thumbnails past the list end show the camera placeholder. If currentImageIndex points
        // past the end of a non-empty list, no thumbnail matches it and the main view keeps its
        // previous bitmap.
        for(int i = 0; i < 4; i++)
        {
            ImageView theImageView = imageViewArray.get(i);

            if(imageArray.size() > i)
            {
                Bitmap thumbnail = imageArray.get(i);
                theImageView.setImageBitmap(thumbnail);

                if(i == currentImageIndex)
                {
                    pinMainImageView.setImageBitmap(thumbnail);
                }
            }
            else
            {
                theImageView.setImageResource(R.drawable.picture_camera_with_padding_128x127);
            }
        }

        // An empty list always shows the anonymous picture, overriding whatever the main view
        // held.
        if(imageArray.size() == 0)
        {
            pinMainImageView.setImageResource(R.drawable.anonymous_fishhunter_170x170);
        }
    }

    /**
     * Used when images were edited and none remain: writes a BlobMessages with mustDeleteImages
     * set to true for the pin's FkPin and returns false if the write fails.
     */
    private boolean setImageArrayBlobToBlobMessages()
    {
        boolean doesEverythingSucceedFlag = true;

        //Now do the database stuff
        NewCommonFunctions.BlobMessages theBlobMessages = new NewCommonFunctions.BlobMessages();
        theBlobMessages.mustDeleteImages = true;

        // The result of this write decides whether the pin record is saved at all.
        boolean areAllETPinImagesSaved = NewCommonFunctions.writePinImageArrayToDbBlob(theBlobMessages, pinInfoModel.getFkPin());

        if(areAllETPinImagesSaved == false)
        {
            doesEverythingSucceedFlag = false;
            Log.e(TAG, "ERROR IN didPressSaveOrUpdateButton writeImageArrayToDbBlob failed");
        }

        return doesEverythingSucceedFlag;
    }

    /**
     * Used when images were edited and some remain: writes the bitmap list as blobs for FkPin and
     * returns the helper's result.
     */
    private boolean setImageArrayBlobToBitmapArray()
    {
        boolean doesEverythingSucceedFlag = false;

        doesEverythingSucceedFlag = NewCommonFunctions.writePinImageArrayToDbBlob(imageArray,pinInfoModel.getFkPin());

        if(doesEverythingSucceedFlag == false)
        {
            Log.e(TAG, "ERROR IN didPressSaveOrUpdateButton writeImageArrayToDbBlob failed");
        }

        return doesEverythingSucceedFlag;
    }

    /**
     * Checks run in order: login, the pin limit for new pins, then pending downloads, each hiding
     * the spinner and returning early. The working fields are then copied into pinInfoModel; a new
     * pin is handed back to the caller, while a saved pin has its images and record written here
     * and an upload requested.
     */
    private void didPressSaveOrUpdateButton()
    {
        // Shown first so each early return below must hide it again, which every branch does.
        saveProgressBar.setVisibility(View.VISIBLE);

        // Is the user logged in ?
        if(AppInstanceData.myAppData.getIsUserLoggedIn() == false)
        {
            dismissFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinMainRelativeLayout, 50, getString(R.string.invalid_location), getString(R.string.you_must_login_to_use_this_function), this, TAG);
            saveProgressBar.setVisibility(View.INVISIBLE);

            return;
        }

        // Does the user have 5 or more pins ?
        if(pinInfoModel.getPkMyPins() == -1)
        {
            // is this a new pin ???
            int myNumberOfUndeletedPins = AppInstanceData.myFhDbHelper.getNumberOfUndeletedPinsForUser(String.valueOf(AppInstanceData.myUserInfo.getUseridx()));

            // The count comes from the local database for the current user id; with 5 pins stored,
            // a sixth new pin is refused unless one of the exemptions below holds. Only key -1 is
            // checked, so other negative keys skip the limit.
            if(myNumberOfUndeletedPins >= 5) // yes, 5 or more
            {
                boolean isInstanceConnectedToSonar = AppInstanceData.myFhDbHelper.checkIfInstanceHasConnectedToSonar();
                boolean isUserVIP = (AppInstanceData.myUserInfo.getUserType() == 2) ? true : false;
                if(isInstanceConnectedToSonar == false && isUserVIP == false && AppInstanceData.isProVersion == false) // prevent saving more than 5 pins unless connected to a sonar, a VIP or the pro version
                {
                    dismissFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinMainRelativeLayout, 50, getString(R.string.must_upgrade), getString(R.string.sorry_you_can_only_save_5_pins), this, TAG);
                    saveProgressBar.setVisibility(View.INVISIBLE);

                    return;
                }
            }
        }

        // Placeholders are found by pixel comparison with a freshly decoded camera drawable; a
        // slot still downloading stops the save with only a log line and no alert.
        for(int i = 0; i < imageArray.size(); i++)
        {
            Bitmap defaultBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.picture_camera_with_padding_128x127);
            Bitmap simpleImageObj = imageArray.get(i);

            if(simpleImageObj.sameAs(defaultBitmap))
            {
                Log.d(TAG, "Put an alret that can't update untill downloading all images");
                saveProgressBar.setVisibility(View.INVISIBLE);

                return;
            }
        }

        // An empty note or location name leaves the model's current value untouched.
        pinInfoModel.setUserInfo(AppInstanceData.myUserInfo);
        pinInfoModel.setPinType(pinType);

        if(CommonFunctions.checkForNonEmptyAndNonNullString(noteString))
        {
            pinInfoModel.setPinNotes(noteString);
        }

        if(CommonFunctions.checkForNonEmptyAndNonNullString(locationNameString) == true)
        {
            pinInfoModel.setPinLocationName(locationNameString);
        }

        pinInfoModel.setIsPrivate(isPrivate);

        // Only slots present in imageArray are written here; each slot gets a fixed name label.
        // When images were changed, slots beyond imageArray are cleared.
        if(imageArray.size() > 0)
        {
            // Image bitmaps are set on the model here and cleared again after a saved pin is
            // written.
            pinInfoModel.setPinImage1(imageArray.get(0));
            pinInfoModel.setPinImageName1("firstImage");
        }
        else if(isPinImageUpdated == true)
        {
            pinInfoModel.setPinImage1(null);
            pinInfoModel.setPinImageName1("");
        }

        if(imageArray.size() > 1)
        {
            pinInfoModel.setPinImage2(imageArray.get(1));
            pinInfoModel.setPinImageName2("secondImage");
        }
        else if(isPinImageUpdated == true)
        {
            pinInfoModel.setPinImage2(null);
            pinInfoModel.setPinImageName2("");
        }

        if(imageArray.size() > 2)
        {
            pinInfoModel.setPinImage3(imageArray.get(2));
            pinInfoModel.setPinImageName3("thirdImage");
        }
        else if(isPinImageUpdated == true)
        {
            pinInfoModel.setPinImage3(null);
            pinInfoModel.setPinImageName3("");
        }

        if(imageArray.size() > 3)
        {
            pinInfoModel.setPinImage4(imageArray.get(3));
            pinInfoModel.setPinImageName4("fourthImage");
        }
        else if(isPinImageUpdated == true)
        {
            pinInfoModel.setPinImage4(null);
            pinInfoModel.setPinImageName4("");
        }

        // Negative keys are not written here; the model travels back through the shared
        // AppInstanceData slot with SAVE_NEW_PIN for the caller to act on.
        if(pinInfoModel.getPkMyPins() < 0)
        {
            Intent intent = getIntent();
            intent.putExtra("SAVE_NEW_PIN", "TRUE");
            AppInstanceData.unsavedPinInfoModel = pinInfoModel;

            setResult(RESULT_OK, intent);
            finish();
        }
        else
        {
            //we are trying to edit an existing pin
            boolean areImagesWritten = true;

            // Blobs are rewritten only when images were edited: an empty list writes a delete
            // request, a non-empty one writes the bitmaps. With no edit, areImagesWritten stays
            // true and only the record is updated.
            if((isPinImageUpdated == true) && (imageArray.size() == 0))
            {
                areImagesWritten = setImageArrayBlobToBlobMessages();
            }

            if((isPinImageUpdated == true) && (imageArray.size() != 0))
            {
                areImagesWritten = setImageArrayBlobToBitmapArray();
            }

            // Short-circuits, so a failed image write skips addOrUpdatePin and leads to the error
            // alert.
            boolean isPinsAddedOrUpdated = areImagesWritten && AppInstanceData.myFhDbHelper.addOrUpdatePin(pinInfoModel, 0, false, isUpdatedSonarPin);

            if(isPinsAddedOrUpdated)
            {
                // The upload is requested only after both local writes succeed.
                MasterUploaderServices.requestPinUpload(getApplicationContext());

                Intent intent = getIntent();

                intent.putExtra("UPDATED_PIN", "TRUE");
                intent.putExtra("PK_MY_PINS", pinInfoModel.getPkMyPins());

                setResult(RESULT_OK, intent);
                finish();
            }
            else
            {
                saveProgressBar.setVisibility(View.INVISIBLE);
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_save_your_pin), this, TAG);
            }

            // Bitmaps are dropped from the model on success and on failure; imageArray still holds
            // them, so a retry copies them back in.
            pinInfoModel.setPinImage1(null);
            pinInfoModel.setPinImage2(null);
            pinInfoModel.setPinImage3(null);
            pinInfoModel.setPinImage4(null);
        }
    }

    /**
     * Uses the same silent placeholder check as saving; otherwise shows a yes/no alert tagged TAG
     * + "_DELETE_PIN", whose answer arrives in performBroadcastAction.
     */
    private void didPressDeletePinButton()
    {
        for(int i = 0; i < imageArray.size(); i++)
        {
            Bitmap defaultBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.picture_camera_with_padding_128x127);
            Bitmap simpleImageObj = imageArray.get(i);

            if(simpleImageObj.sameAs(defaultBitmap) == true) //detect if there is still default bitmap
            {
                Log.d(TAG, "Put an alert that can't update until downloading all images");

                return;
            }
        }

        alertFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.pinMainRelativeLayout, 50, getResources().getString(R.string.delete_pin_question_mark), getResources().getString(R.string.are_you_sure_you_want_to_delete_this_pin_question_mark), this, TAG + "_DELETE_PIN");
    }

    /**
     * Only reports the deletion to the caller: key -1 returns REMOVE_UNSAVED_PIN with the model in
     * the shared slot, and any other key returns DELETE_PIN with the key.
     */
    private void deleteThisPin()
    {
        Intent intent = getIntent();

        if(pinInfoModel.getPkMyPins() == -1)
        {
            intent.putExtra("REMOVE_UNSAVED_PIN", "TRUE");
            intent.putExtra("UNSAVED_PIN", true);
            AppInstanceData.unsavedPinInfoModel = pinInfoModel;
        }
        else
        {
            intent.putExtra("DELETE_PIN", "TRUE");
            intent.putExtra("PK_MY_PINS", pinInfoModel.getPkMyPins());
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Rebuilds imageArray from the model's four named slots in order, using the first source
     * available: a bitmap in the model, a file in the cache directory, or else a placeholder while
     * a download starts. Unnamed slots add nothing, so names only in slots 1 and 3 give a
     * two-entry list. When a slot is already loading, neither a placeholder nor an image is added.
     */
    public void checkAndDownloadImages()
    {
        imageArray.clear();

        if(pinInfoModel != null)
        {
            if(CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName1()))
            {
                if(pinInfoModel.getPinImage1() != null)
                {
                    imageArray.add(pinInfoModel.getPinImage1());
                    pinAddImage1ImageViewProgressBar.setVisibility(View.GONE);
                }
                else if(CommonFunctions.checkForFileInCache(pinInfoModel.getPinImageName1(), CommonFunctions.getCacheDir(getApplicationContext())) == true)
                {
                    Bitmap theBitmap = CommonFunctions.getBitmapFromLocalDrive(pinInfoModel.getPinImageName1(), CommonFunctions.getCacheDir(getApplicationContext()));
                    imageArray.add(theBitmap);
                    pinAddImage1ImageViewProgressBar.setVisibility(View.GONE);
                }
                else
                {
                    pinAddImage1ImageViewProgressBar.setVisibility(View.VISIBLE);

                    if(pinInfoModel.getIsLoadingPinImage1() == false)
                    {
                        Log.d(TAG, "First Image name" + pinInfoModel.getPinImageName1());
                        Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.picture_camera_with_padding_128x127);
                        imageArray.add(defaultImage);

                        // The downloader targets the slot's thumbnail view; when
                        // DID_FINISH_DOWNLOADING_IMAGE_FROM_SERVER arrives, the bitmap is read
                        // back from that view into imageArray.
                        masterImageDownloaderServices.getBitmap(pinInfoModel.getPinImageName1(), pinAddImage1ImageView);
                    }
                }
            }
            else
            {
                pinAddImage1ImageViewProgressBar.setVisibility(View.GONE);
            }

            if(CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName2()) == true)
            {
                if(pinInfoModel.getPinImage2() != null)
                {
                    imageArray.add(pinInfoModel.getPinImage2());
                    pinAddImage2ImageViewProgressBar.setVisibility(View.GONE);
                }
                else if(CommonFunctions.checkForFileInCache(pinInfoModel.getPinImageName2(), CommonFunctions.getCacheDir(getApplicationContext())) == true)
                {
                    Bitmap theBitmap = CommonFunctions.getBitmapFromLocalDrive(pinInfoModel.getPinImageName2(), CommonFunctions.getCacheDir(getApplicationContext()));
                    imageArray.add(theBitmap);
                    pinAddImage2ImageViewProgressBar.setVisibility(View.GONE);
                }
                else
                {
                    pinAddImage2ImageViewProgressBar.setVisibility(View.VISIBLE);

                    if(pinInfoModel.getIsLoadingPinImage2() == false)
                    {
                        Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.picture_camera_with_padding_128x127);
                        imageArray.add(defaultImage);

                        masterImageDownloaderServices.getBitmap(pinInfoModel.getPinImageName2(), pinAddImage2ImageView);
                    }
                }
            }
            else
            {
                pinAddImage2ImageViewProgressBar.setVisibility(View.GONE);
            }

            if(CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName3()))
            {
                if(pinInfoModel.getPinImage3() != null)
                {
                    imageArray.add(pinInfoModel.getPinImage3());

                    pinAddImage3ImageViewProgressBar.setVisibility(View.GONE);
                }
                else if(CommonFunctions.checkForFileInCache(pinInfoModel.getPinImageName3(), CommonFunctions.getCacheDir(getApplicationContext())) == true)
                {
                    Bitmap theBitmap = CommonFunctions.getBitmapFromLocalDrive(pinInfoModel.getPinImageName3(), CommonFunctions.getCacheDir(getApplicationContext()));
                    imageArray.add(theBitmap);
                    pinAddImage3ImageViewProgressBar.setVisibility(View.GONE);
                }
                else
                {
                    pinAddImage3ImageViewProgressBar.setVisibility(View.VISIBLE);

                    if(pinInfoModel.getIsLoadingPinImage3() == false)
                    {
                        Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.picture_camera_with_padding_128x127);
                        imageArray.add(defaultImage);

                        masterImageDownloaderServices.getBitmap(pinInfoModel.getPinImageName3(), pinAddImage3ImageView);
                    }
                }
            }
            else
            {
                pinAddImage3ImageViewProgressBar.setVisibility(View.GONE);
            }

            if(CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName4()))
            {
                if(pinInfoModel.getPinImage4() != null)
                {
                    imageArray.add(pinInfoModel.getPinImage4());
                    pinAddImage4ImageViewProgressBar.setVisibility(View.GONE);
                }
                else if(CommonFunctions.checkForFileInCache(pinInfoModel.getPinImageName4(), CommonFunctions.getCacheDir(getApplicationContext())) == true)
                {
                    Bitmap theBitmap = CommonFunctions.getBitmapFromLocalDrive(pinInfoModel.getPinImageName4(), CommonFunctions.getCacheDir(getApplicationContext()));
                    imageArray.add(theBitmap);
                    pinAddImage4ImageViewProgressBar.setVisibility(View.GONE);
                }
                else
                {
                    pinAddImage4ImageViewProgressBar.setVisibility(View.VISIBLE);

                    if(pinInfoModel.getIsLoadingPinImage4() == false)
                    {
                        Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.picture_camera_with_padding_128x127);
                        imageArray.add(defaultImage);

                        masterImageDownloaderServices.getBitmap(pinInfoModel.getPinImageName4(), pinAddImage4ImageView);
                    }
                }
            }
            else
            {
                pinAddImage4ImageViewProgressBar.setVisibility(View.GONE);
            }

            // Redraws only when the model exists; with a null model the list stays empty and the
            // views keep their current state.
            updateScreen();
        }
    }

    /**
     * Replaced by a new instance on each registerReceiver call; onPause unregisters the current
     * one, so each resume and pause pair adds and removes exactly one receiver.
     */
    BroadcastReceiver mReceiver;

    private void registerReceiver()
    {
        // One app-wide action carries every event; the real event name is in the broadcastAction
        // extra, and intents without it are ignored.
        IntentFilter theFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String broadcastAction = intent.getStringExtra("broadcastAction");

                if(broadcastAction != null)
                {
                    performBroadcastAction(context, intent, broadcastAction);
                }
            }
        };

        // Registered as not exported, so broadcasts from other apps are not delivered to it.
        ContextCompat.registerReceiver(this, mReceiver, theFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver()
    {
        // The one-argument call resolves to the Context method, not to this no-argument helper, so
        // it does not recurse.
        unregisterReceiver(mReceiver);
    }

    /**
     * Handles three events: alert answers matched by CALLING_ENTITY, download completions matched
     * by IMAGE_NAME against the four slot names, and new notifications shown as an OK alert.
     */
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction)
    {
        if(broadcastAction.equals("ALERT_FRAGMENT_RESULT") == true)
        {
            if(intent.hasExtra("CALLING_ENTITY") == true)
            {
                Log.d("CALLING_ENTITY", intent.getStringExtra("CALLING_ENTITY"));

                // YES deletes the pin; NO or a dismissal only closes the confirmation.
                if(intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_DELETE_PIN") == true)
                {
                    if(intent.hasExtra("RESULT"))
                    {
                        if(intent.getStringExtra("RESULT").equals("YES") == true)
                        {
                            deleteThisPin();
                        }
                        else if(intent.getStringExtra("RESULT").equals("NO") || intent.getStringExtra("RESULT").equals("DISMISS_ALERT_FLOATING_FRAGMENT"))
                        {
                            dismissFragment();
                        }
                    }
                }
                else if(intent.getStringExtra("CALLING_ENTITY").equals(TAG) == true)
                {
                    // Plain alerts from this screen close on OK or on dismissal.
                    if(intent.getStringExtra("RESULT").equals("OK") || intent.getStringExtra("RESULT").equals("DISMISS_ALERT_FLOATING_FRAGMENT"))
                    {
                        dismissFragment();
                    }
                }
            }
        }
        else if(broadcastAction.equals("DID_FINISH_DOWNLOADING_IMAGE_FROM_SERVER") == true)
        {
            if(intent.hasExtra("IMAGE_NAME"))
            {
                String imageName = intent.getStringExtra("IMAGE_NAME");

                // A match requires slot 1 to have a name; the slots are compared in order and the
                // first match wins, so a name used twice resolves to the lower slot.
                if(pinInfoModel != null && CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName1()) == true)
                {
                    if(pinInfoModel.getPinImageName1().equals(imageName))
                    {
                        pinInfoModel.setIsLoadingPinImage1(false);
                        pinAddImage1ImageViewProgressBar.setVisibility(View.GONE);

                        // Reads back the bitmap the downloader set on the thumbnail and stores it
                        // at the slot's fixed index, replacing the placeholder so save and delete
                        // are no longer blocked.
                        Bitmap theBitmap = ((BitmapDrawable) pinAddImage1ImageView.getDrawable()).getBitmap();
                        pinAddImage1ImageView.setImageBitmap(theBitmap);

                        if(theBitmap != null)
                        {
                            imageArray.set(0, theBitmap); //replaces the DEFAULT_IMAGE
                        }
                    }
                    else if(pinInfoModel.getPinImageName2().equals(imageName) == true)
                    {
                        pinInfoModel.setIsLoadingPinImage2(false);
                        pinAddImage2ImageViewProgressBar.setVisibility(View.GONE);

                        Bitmap theBitmap = ((BitmapDrawable) pinAddImage2ImageView.getDrawable()).getBitmap();

                        if(theBitmap != null)
                        {
                            imageArray.set(1, theBitmap); //replaces the DEFAULT_IMAGE
                        }
                    }
                    else if(pinInfoModel.getPinImageName3().equals(imageName) == true)
                    {
                        pinInfoModel.setIsLoadingPinImage3(false);
                        pinAddImage3ImageViewProgressBar.setVisibility(View.GONE);

                        Bitmap theBitmap = ((BitmapDrawable) pinAddImage3ImageView.getDrawable()).getBitmap();

                        if(theBitmap != null)
                        {
                            imageArray.set(2, theBitmap); //replaces the DEFAULT_IMAGE
                        }
                    }
                    else if(pinInfoModel.getPinImageName4().equals(imageName) == true)
                    {
                        pinInfoModel.setIsLoadingPinImage4(false);
                        pinAddImage4ImageViewProgressBar.setVisibility(View.GONE);

                        Bitmap theBitmap = ((BitmapDrawable) pinAddImage4ImageView.getDrawable()).getBitmap();

                        if(theBitmap != null)
                        {
                            imageArray.set(3, theBitmap); //replaces the DEFAULT_IMAGE
                        }
                    }
                }
            }
        }
        else if(broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION") == true)
        {
            dismissFragment();
            // The notification text comes from the "message" extra of the broadcast.
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinMainRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, TAG);
        }
    }

    @Override
    public void onResume()
    {
        // App data is checked and restored before super.onResume and before anything below reads
        // AppInstanceData.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;

        NewCommonFunctions.loadAnonymousFishhunterImage(this);
        super.onResume();

        // Registered before the pick is loaded and before downloads start, so completion
        // broadcasts are received.
        registerReceiver();

        // A private account always makes the pin private, overriding the stored value on each
        // resume.
        if(AppInstanceData.myUserInfo.getIsPrivateAccount() == true)
        {
            isPrivate = true;
        }

        // onActivityResult only records what was picked; the image is loaded here, since the
        // system delivers the result before resuming the activity. savedRequestCode returns to -1
        // after each load, successful or failed.
        if(savedRequestCode == REQUEST_CODE_PICTURE_LIBRARY)
        {
            boolean isError = true;
            String imagePath;

            // The content Uri is resolved to a file path by MediaKernel, parsed back into a Uri
            // and scaled by sanitizeImageForSize; any null or empty step leaves isError set.
            if((imageUri != null) && (CommonFunctions.checkForNonEmptyAndNonNullString(imagePath = MediaKernel.getPath(getApplicationContext(), imageUri)) == true))
            {
                Uri imageFileUri = Uri.parse(imagePath);

                if(imageFileUri != null)
                {
                    Bitmap thumbnail = NewCommonFunctions.sanitizeImageForSize(imageFileUri);

                    if(thumbnail != null)
                    {
                        imageArray.add(thumbnail);
                        // The new image is appended and becomes the selected one shown in the main
                        // view.
                        currentImageIndex = imageArray.size() - 1;
                        pinMainImageView.setImageBitmap(thumbnail);

                        savedRequestCode = -1;
                        imageUri = null;
                        isError = false;
                    }
                }
            }

            if(isError == true)
            {
                savedRequestCode = -1;
                dismissFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.the_image_you_chose_is_not_accessible), this, TAG);
            }
        }
        else if(savedRequestCode == REQUEST_CODE_CAMERA)
        {
            boolean isError = true;

            if((imageUri != null) && (CommonFunctions.checkForNonEmptyAndNonNullString(imageUri.getPath()) == true))
            {
                // The camera writes no returned Uri, so the image is read from the fixed file path
                // rebuilt in onActivityResult.
                Bitmap thumbnail = NewCommonFunctions.sanitizeImageForSize(Uri.parse(imageUri.getPath()));

                if(thumbnail != null)
                {
                    imageArray.add(thumbnail);
                    currentImageIndex = imageArray.size() - 1;
                    pinMainImageView.setImageBitmap(thumbnail);

                    savedRequestCode = -1;
                    imageUri = null;
                    isError = false;
                }
            }

            if(isError == true)
            {
                savedRequestCode = -1;
                dismissFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.the_image_you_chose_is_not_accessible), this, TAG);
            }
        }
        else if(savedRequestCode == REQUEST_CODE_SONAR_GALLERY)
        {
            boolean isError = true;
            File sonarDirectory = NewCommonFunctions.getSonarImageCacheDir(getApplicationContext());

            // The name from the sonar gallery is looked up in the sonar cache directory, not in
            // the regular image cache.
            if(CommonFunctions.checkForFileInCache(sonarImageNameToAdd, sonarDirectory))
            {
                Bitmap thumbnail = CommonFunctions.getBitmapFromLocalDrive(sonarImageNameToAdd, sonarDirectory);

                if(thumbnail != null)
                {
                    imageArray.add(thumbnail);
                    currentImageIndex = imageArray.size() - 1;
                    pinMainImageView.setImageBitmap(thumbnail);

                    savedRequestCode = -1;
                    imageUri = null;
                    isError = false;
                }
            }

            if(isError)
            {
                savedRequestCode = -1;
                dismissFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pinMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.the_image_you_chose_is_not_accessible), this, TAG);
            }
        }

        // After an edit the list is kept and only redrawn; without one, checkAndDownloadImages
        // rebuilds it from the model, so every resume before the first edit reloads images from
        // the model.
        if(isPinImageUpdated == true)
        {
            if(imageArray.size() > 3)
            {
                pinAddImage4ImageView.setImageBitmap(imageArray.get(3));
            }

            if(imageArray.size() > 2)
            {
                pinAddImage3ImageView.setImageBitmap(imageArray.get(2));
            }

            if(imageArray.size() > 1)
            {
                pinAddImage2ImageView.setImageBitmap(imageArray.get(1));
            }

            if(imageArray.size() > 0)
            {
                pinAddImage1ImageView.setImageBitmap(imageArray.get(0));
            }

            updateScreen();
        }
        else
        {
            checkAndDownloadImages();
        }
    }

    /**
     * Image picks are only recorded here and loaded in onResume. Request code REQUEST_CODE_KEYBOARD
     * is the keyboard screen, used for both the note and the location name. The CALLING_PROPERTY
     * echoed back tells them apart, and a missing or different value counts as a note.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Non-OK results are ignored, so a cancelled pick leaves savedRequestCode at -1 and
        // onResume loads nothing.
        if(resultCode == RESULT_OK)
        {
            if(requestCode == REQUEST_CODE_PICTURE_LIBRARY)
            {
                isPinImageUpdated = true;
                // The picked content Uri replaces the camera file Uri set before the picker
                // opened.
                imageUri = data.getData();
                savedRequestCode = requestCode;
            }
            else if(requestCode == REQUEST_CODE_CAMERA)
            {
                savedRequestCode = requestCode;

                isPinImageUpdated = true;
                // A camera result carries no Uri, so the fixed file path used when the picker
                // opened is rebuilt here.
                imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "fishhunter_edit_pin_picture.jpg"));
            }
            else if(requestCode == REQUEST_CODE_SONAR_GALLERY)
            {
                // The code is recorded even without SONAR_IMAGE_NAME, in which case onResume looks
                // up whatever sonarImageNameToAdd already holds.
                savedRequestCode = requestCode;

                if((data != null) && (data.hasExtra("SONAR_IMAGE_NAME") == true))
                {
                    sonarImageNameToAdd = data.getStringExtra("SONAR_IMAGE_NAME");

                    isPinImageUpdated = true;
                }
            }
            else if(requestCode == Constants.REQUEST_CODE_KEYBOARD && resultCode == RESULT_OK)
            {
                boolean isLocationName = false;

                // Only the exact value "LOCATION" routes the text to the location name; any other
                // or missing value counts as a note.
                if(data.hasExtra("CALLING_PROPERTY") && data.getStringExtra("CALLING_PROPERTY").equals("LOCATION"))
                {
                    isLocationName = true;
                }

                // Without KEYBOARD_RESULT the previous working text is kept and still written into
                // the model below.
                if(data.hasExtra("KEYBOARD_RESULT"))
                {
                    if(isLocationName == true)
                    {
                        locationNameString = data.getStringExtra("KEYBOARD_RESULT");
                    }
                    else
                    {
                        noteString = data.getStringExtra("KEYBOARD_RESULT");
                    }
                }

                // Normally the model exists and receives the text directly. If it is null, the
                // PK_MY_PINS in the result reloads it; a negative key first re-takes the unsaved
                // model from AppInstanceData, then the current working text is applied to the
                // reloaded model.
                if(pinInfoModel != null)
                {
                    if(isLocationName == false)
                    {
                        pinInfoModel.setPinNotes(noteString);
                    }
                    else
                    {
                        pinInfoModel.setPinLocationName(locationNameString);
                    }
                }
                else if(data.hasExtra("PK_MY_PINS"))
                {
                    pkMyPins = data.getIntExtra("PK_MY_PINS", 0);

                    if(pkMyPins < 0)
                    {
                        if(AppInstanceData.unsavedPinInfoModel != null)
                        {
                            unsavedPinInfoModel = AppInstanceData.unsavedPinInfoModel;
                        }
                        else
                        {
                            Log.e(TAG, "KEYBOARD_RESULT AppInstanceData.unsavedPinInfoModel == null");
                        }
                    }

                    // new call to load
                    loadPinData();

                    if(pinInfoModel != null)
                    {
                        if(isLocationName == false)
                        {
                            pinInfoModel.setPinNotes(noteString);
                        }
                        else
                        {
                            pinInfoModel.setPinLocationName(locationNameString);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        // App data is saved and the foreground flag cleared before super.onPause.
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;

        super.onPause();

        // Removed after every pause, so broadcasts sent while the screen is paused, download
        // completions included, are not handled here.
        unregisterReceiver();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The screen name is reported to analytics on every start, including returns from the
        // picker and keyboard screens.
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Edit Pin Screen");
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Does nothing when no alert is shown; clearing the reference keeps a second call from
     * removing the same alert again.
     */
    private void dismissFragment()
    {
        if(alertFloatingFragment != null)
        {
            alertFloatingFragment.removeFragment();

            alertFloatingFragment = null;
        }
    }
}
