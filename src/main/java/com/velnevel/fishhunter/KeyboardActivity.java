/*
 * Shows a text entry screen where the user writes or edits a note and sends it back to the
 * activity that started it. onCreate reads the intent extras into fields through decodeExtras,
 * then createControlAndReferences builds the views from those fields, so that order matters.
 * onResume refreshes the avatar and screen name from the shared AppInstanceData, and onPause saves
 * that data and clears the foreground flag. The send, save and submit buttons return the trimmed
 * text as KEYBOARD_RESULT together with the caller's identifiers, while every back path returns
 * the untrimmed draft as SAVED_UNFINISHED_NOTE.
 */
package com.velnevel.fishhunter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.File;

public class KeyboardActivity extends FragmentActivity {

    private RelativeLayout backButtonRelativeLayout;
    private ImageView backButtonImageView;

    private RelativeLayout saveButtonRelativeLayout;
    private ImageView saveButtonImageView;

    private RelativeLayout sendButtonRelativeLayout;
    private ImageView sendButtonImageView;



    private TextView  titleTextView;


    private RelativeLayout userImageViewRelativeLayout;
    private ImageView userImageView;
    private LinearLayout.LayoutParams mImageViewLayoutParams;
    private TextView  userScreenNameTextView;


    private EditText keyboardEditText;


    ImageView keyboardBackImageViewButton;

    ImageView keyboardClearImageViewButton;

    ImageView keyboardSubmitImageViewButton;




    // these values are used when determining which caption or note is being updated
    private String callingProperty;

    // name and value of the calling property for use with the return intent
    private String callingKeyName = "";
    /**
     * Stays 0 when the extra is absent; the button handlers only return the key when this is above
     * 0, so 0 or a negative value sends no key back.
     */
    private int callingKeyValue = 0;





    // keyboard properties
    private String noteString;
    /**
     * Besides setting the heading, a non-empty title also decides whether the save or the send
     * header button is shown.
     */
    private String titleString;                 // if present, this prompt is shows above the text field

    private boolean useSaveButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // standard opening activities
        super.onCreate(savedInstanceState);
        // The layout must be inflated before createControlAndReferences, because every
        // findViewById call there depends on it.
        setContentView(R.layout.activity_keyboard_v2);
        // layout params for the user image view
        mImageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Must run before createControlAndReferences, which reads titleString and noteString to
        // set the heading, pick the visible header button and preload the text field.
        decodeExtras();

        createControlAndReferences();



        // see if the keyboard can be opened automatically
        keyboardEditText.requestFocus();


    }


    @Override
    public void onPause()  {
        super.onPause();
        // Shared state is saved before the flag is cleared, so other screens see the stored data
        // once this one is in the background.
        NewCommonFunctions.saveAppInstanceData(this);

        // set the status for the AppInstanceData flag
        AppInstanceData.isAppInForeground = false;

    }

    @Override
    public void onResume()  {

        // Shared data is checked, and reset if needed, before updateScreen reads
        // AppInstanceData.myUserInfo.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);

        // set the status for the AppInstanceData flag
        AppInstanceData.isAppInForeground = true;
        super.onResume();

        // Runs on every resume, so the avatar and screen name follow the current
        // AppInstanceData.myUserInfo each time the screen returns to the front.
        updateScreen();
    }



    /**
     * Clears the click listener first, so the avatar only opens the picture screen when a cached
     * profile image exists. The cached file is decoded, scaled to 120 pixels square and given
     * rounded corners with radius 24. If myUserInfo is null, the blue placeholder and the current
     * name text are left unchanged.
     */
    private void updateScreen() {

        // user image
        userImageView.setOnClickListener(null);
        if (AppInstanceData.myUserInfo != null) {

           if (CommonFunctions.checkForNonEmptyAndNonNullString(AppInstanceData.myUserInfo.getUserProfileImage())) {
                File cacheDir = CommonFunctions.getCacheDir(KeyboardActivity.this);
                if (CommonFunctions.checkForFileInCache(AppInstanceData.myUserInfo.getUserProfileImage(),cacheDir)) {
                    Bitmap centerImageBitmap = CommonFunctions.getBitmapFromLocalDrive(AppInstanceData.myUserInfo.getUserProfileImage(),cacheDir);
                    if (centerImageBitmap != null) {
                        Bitmap roundedBitmap = null;
                        // Ignores the source aspect ratio, so a 400 by 300 image is squashed
                        // horizontally to 120 by 120; filtering is off.
                        Bitmap smallCenterImage = Bitmap.createScaledBitmap(centerImageBitmap, 120, 120, false);
                        roundedBitmap = NewCommonFunctions.getRoundedCornerBitmap(smallCenterImage, 24);


                        // Only roundedBitmap is handed to the view; the decoded and scaled bitmaps
                        // are recycled here and must not be used after this point.
                        smallCenterImage.recycle();
                        smallCenterImage = null;
                        centerImageBitmap.recycle();
                        centerImageBitmap = null;

                        // If rounding gives null, the view keeps its previous image, at first the
                        // blue placeholder.
                        if (roundedBitmap != null)
                            userImageView.setImageBitmap(roundedBitmap);

                    }
                    // Attached whenever the file is in the cache, even if decoding returned null
                    // and the placeholder is still showing.
                    userImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            Intent mIntent = CommonFunctions.getIntentWithNoTransitionAnimation(KeyboardActivity.this, PictureActivity.class);
                            mIntent.putExtra("IMAGE_NAME", AppInstanceData.myUserInfo.getUserProfileImage());
                            mIntent.putExtra("USER_IDX", String.valueOf(AppInstanceData.myUserInfo.getUseridx()));
                            mIntent.putExtra("IMAGE_MODE", 0);

                            if (CommonFunctions.checkForNonEmptyAndNonNullString(AppInstanceData.myUserInfo.getUserScreenName())) {
                                mIntent.putExtra("IMAGE_NOTES", AppInstanceData.myUserInfo.getUserScreenName());
                            }


                            // only show the picture if the user image is in the cache
                            File cacheDirectory = CommonFunctions.getCacheDir(getApplicationContext());
                            // The cache is checked again at click time because the file may be
                            // gone since the last resume; without the file the tap does nothing.
                            if (CommonFunctions.checkForFileInCache(AppInstanceData.myUserInfo.getUserProfileImage(), cacheDirectory)) {
                                startActivity(mIntent);
                            }


                        }

                    });


                }
            }

            // the user screen name
            userScreenNameTextView.setText(AppInstanceData.myUserInfo.getUserScreenName());


        }

    }



    /**
     * Missing extras leave the defaults: null strings, an empty key name and 0. A non-blank NOTE
     * takes precedence over SAVED_UNFINISHED_NOTE, and a blank or whitespace-only NOTE falls back
     * to the saved draft. For example, NOTE "  " with SAVED_UNFINISHED_NOTE "trout" gives
     * noteString "trout".
     */
    private void decodeExtras() {

        if (getIntent().hasExtra("CALLING_PROPERTY")) {
            callingProperty = getIntent().getStringExtra("CALLING_PROPERTY");
        }


        // check for the use of the save button in the header of the activity
        if (getIntent().hasExtra("USE_SAVE_BUTTON")) {
            // Only the presence of the extra counts; its value is never read.
            useSaveButton = true;
        }


        boolean savedUnfinishedNotePresent = false;
        if (getIntent().hasExtra("NOTE")) {
            String fragmentNoteString = getIntent().getStringExtra("NOTE");

            if (fragmentNoteString != null) {
               // user has supplied a note to edit - or none at all (an empty strings)
               if (!fragmentNoteString.trim().isEmpty()) {
                   noteString = fragmentNoteString;
                   // Marks that NOTE supplied real text, so the saved draft below is skipped.
                   savedUnfinishedNotePresent = true;
               }
            }
        }

        // A saved draft is only used when NOTE was absent, null or blank.
        if (!savedUnfinishedNotePresent) {
            if (getIntent().hasExtra("SAVED_UNFINISHED_NOTE")) {
                String message = getIntent().getStringExtra("SAVED_UNFINISHED_NOTE");
                if (message != null) {
                   if (!message.trim().isEmpty()) {
                       noteString = message;
                   }
                }
            }
        }


        if (getIntent().hasExtra("CALLING_KEY_NAME")) {
            // If the extra is present but not a String this gives null, which the non-empty check
            // in the button handlers rejects.
            callingKeyName = getIntent().getStringExtra("CALLING_KEY_NAME");
        }
        if (getIntent().hasExtra("CALLING_KEY_VALUE")) {
            // Android returns the default 0 when the extra holds another type, which again means
            // no key is returned.
            callingKeyValue = getIntent().getIntExtra("CALLING_KEY_VALUE", 0);
        }



        // if a title string is present, it will be shown above the editText field
        if (getIntent().hasExtra("KEYBOARD_TITLE")) {
            titleString = getIntent().getStringExtra("KEYBOARD_TITLE");
        }


    }


    /**
     * Does not call super; it sets its own result and finishes. Both back buttons route here, so
     * leaving always returns the current text, untrimmed and without CALLING_PROPERTY or the
     * calling key, so the caller can tell a draft apart from a finished note by the extra name.
     */
    @Override
    public void onBackPressed() {

        // hide the keyboard if it is called for
        dismissKeyboard();



        // set return intent data
        String noteString = keyboardEditText.getText().toString();

        // return the unfinished note to the calling activity
        Intent mIntent = new Intent();
        // Adding the extra after setResult still reaches the caller, because the same Intent
        // object is the one stored as the result.
        setResult(RESULT_OK, mIntent);
        mIntent.putExtra("SAVED_UNFINISHED_NOTE", noteString);

        // end the keyboard activity
        finish();

    }



    /**
     * Looks up the views, sets the heading, wires the header and keyboard buttons, adds the avatar
     * view built in code and preloads any note. It depends on decodeExtras having run and on
     * mImageViewLayoutParams already being set.
     */
    private void createControlAndReferences() {


        // title
        titleTextView = (TextView) findViewById(R.id.keyboardTitleTextView);
        if (CommonFunctions.checkForNonEmptyAndNonNullString(titleString)) {
            titleTextView.setText(titleString);
        } else {
            // use the default title
            titleTextView.setText(getResources().getString(R.string.comment));
        }


        // back header button
        backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backButtonRelativeLayout);
        // Shown no matter which extras were passed, unlike the save and send buttons below.
        backButtonRelativeLayout.setVisibility(View.VISIBLE);   // always make this visible
        backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                onBackPressed();

                return false;
            }
        });


        // send button header button
        sendButtonRelativeLayout = (RelativeLayout) findViewById(R.id.sendButtonRelativeLayout);


        sendButtonImageView = (ImageView) findViewById(R.id.sendButtonImageView);
        // The send, save and submit handlers build the same result, so any change to the returned
        // extras must be made in all three.
        sendButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                dismissKeyboard();


                Intent mIntent = new Intent();
                setResult(RESULT_OK, mIntent);
                String noteString = keyboardEditText.getText().toString();
                // Trimmed before returning, e.g. "  pike  " becomes "pike"; an empty field returns
                // "".
                mIntent.putExtra("KEYBOARD_RESULT", noteString.trim());

                // return data to the calling activity
                if (CommonFunctions.checkForNonEmptyAndNonNullString(callingProperty)) {
                    mIntent.putExtra("CALLING_PROPERTY", callingProperty);
                }

                // Both parts must be usable: a name such as ITEM_ID with value 12 adds extra
                // ITEM_ID = 12, while value 0 adds nothing.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(callingKeyName) && callingKeyValue > 0) {
                    mIntent.putExtra(callingKeyName, callingKeyValue);
                }

                // end the keyboard activity
                finish();

                return false;
            }
        });

        // save button header button
        saveButtonRelativeLayout = (RelativeLayout) findViewById(R.id.saveButtonRelativeLayout);


        saveButtonImageView = (ImageView) findViewById(R.id.saveButtonImageView);
        saveButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                dismissKeyboard();


                Intent mIntent = new Intent();
                setResult(RESULT_OK, mIntent);
                String noteString = keyboardEditText.getText().toString();

                mIntent.putExtra("KEYBOARD_RESULT", noteString.trim());

                // return data to the calling activity
                if (CommonFunctions.checkForNonEmptyAndNonNullString(callingProperty)) {
                    mIntent.putExtra("CALLING_PROPERTY", callingProperty);
                }

                if (CommonFunctions.checkForNonEmptyAndNonNullString(callingKeyName) && callingKeyValue > 0) {
                    mIntent.putExtra(callingKeyName, callingKeyValue);
                }

                // end the keyboard activity
                finish();

                return false;
            }
        });



        // see whether to show save button
        if (CommonFunctions.checkForNonEmptyAndNonNullString(titleString)) {
            saveButtonRelativeLayout.setVisibility(View.VISIBLE);
            sendButtonRelativeLayout.setVisibility(View.INVISIBLE);
        } else {
            saveButtonRelativeLayout.setVisibility(View.INVISIBLE);
            sendButtonRelativeLayout.setVisibility(View.VISIBLE);
        }



        // user image view
        userImageViewRelativeLayout = (RelativeLayout) findViewById(R.id.userImageViewRelativeLayout);

        // Built in code with the application context and the MATCH_PARENT params created in
        // onCreate, so it fills its container.
        userImageView = new SonarRecyclingImageView(getApplicationContext());
        userImageView.setLayoutParams(mImageViewLayoutParams);

        // updateScreen later replaces this view's image and listener on each resume.
        userImageViewRelativeLayout.addView(userImageView);


        // set initial blue image
        userImageView.setImageDrawable(getResources().getDrawable(R.drawable.fishhunter_round_blue));


        // user screen name text view
        userScreenNameTextView = (TextView) findViewById(R.id.userScreenNameTextView);

        // create the edit text field
        keyboardEditText = (EditText) findViewById(R.id.keyboardEditText);

        // see if a pre-exiting note was sent to this activity
        if (CommonFunctions.checkForNonEmptyAndNonNullString(noteString)) {

           // load the stored comment into the editText field
           keyboardEditText.setText(noteString);

        }


        // initialize the three buttons

        // back button
        keyboardBackImageViewButton = (ImageView) findViewById(R.id.keyboardBackImageViewButton);

        // clear button
        keyboardClearImageViewButton = (ImageView) findViewById(R.id.keyboardClearImageViewButton);

        // submit button
        keyboardSubmitImageViewButton = (ImageView) findViewById(R.id.keyboardSubmitImageViewButton);


        keyboardBackImageViewButton.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                onBackPressed();

                return false;
            }
        });

        keyboardClearImageViewButton.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                // Setting null leaves the field empty; the keyboard stays open and the activity
                // keeps running.
                keyboardEditText.setText(null);

                return false;
            }
        });

        // Same result as the send and save header buttons, so the keyboard's own submit key ends
        // the screen just like them.
        keyboardSubmitImageViewButton.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                dismissKeyboard();


                Intent mIntent = new Intent();
                setResult(RESULT_OK, mIntent);
                String noteString = keyboardEditText.getText().toString();
                mIntent.putExtra("KEYBOARD_RESULT", noteString.trim());

                // return data to the calling activity
                if (CommonFunctions.checkForNonEmptyAndNonNullString(callingProperty)) {
                    mIntent.putExtra("CALLING_PROPERTY", callingProperty);
                }

                if (CommonFunctions.checkForNonEmptyAndNonNullString(callingKeyName) && callingKeyValue > 0) {
                    mIntent.putExtra(callingKeyName, callingKeyValue);
                }

                // end the keyboard activity
                finish();

                return false;
            }
        });



    }


    /**
     * Hides the soft keyboard using the edit field's window token with no flags. It is called
     * before finishing so the keyboard does not stay open over the calling screen.
     */
    private void dismissKeyboard() {
        // force the keyboard to close
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(keyboardEditText.getWindowToken(), 0);
    }








}
