/*
 * Runs the screen where a user enters a catch into a contest by picking or creating a catch,
 * writing a title and a story, and ticking the rules box. The contest comes from the launching
 * intent. Child activities return the catch, the chosen image and the story through
 * onActivityResult, which fill mCatchData, selectedImageName and contestEntryDescriptionString.
 * onResume then redraws from those fields through setTitle and updateScreenValues. Submitting
 * packs the entry into JSON for an intent service, and performBroadcastAction handles the
 * broadcast outcome by clearing the busy state and either showing an alert or finishing with a
 * result.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.ContestData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in plain fields that outlive each child activity. Lifecycle callbacks and
 * onActivityResult update those fields, and updateScreenValues turns them into visible layout.
 */
public class EnterContestV2Activity extends FragmentActivity {

    
    /**
     * Used both as the log tag and as the calling-entity name given to every alert fragment.
     * ALERT_FRAGMENT_RESULT broadcasts are matched against it, so changing it changes which alert
     * results this screen accepts.
     */
    private final String TAG = getClass().getSimpleName();

    private TextView titleTextView;
    private TextView subTitleTextView;
    private ProgressBar busyIndicatorProgressBar;

    private TextView enterContestBlackButtonTextView;
    private TextView enterContestGreenButtonTextView;

    private RelativeLayout backButtonRelativeLayout;
    private ImageView backButtonImageView;
    private RelativeLayout enterContestBlackButtonRelativeLayout;
    private RelativeLayout enterContestGreenButtonRelativeLayout;

    private ImageView enterContestRulesAndRegsAgreeButtonImageView;
    private EditText contestEntryTitleEditText;
    private RelativeLayout contestEntryDescriptionRelativeLayout;
    private TextView contestEntryDescriptionTextView;
    private ImageView enterContestAddCatchImageView;

    /**
     * Story text returned by KeyboardActivity. It starts empty in onCreate, must pass the
     * non-empty check before submit, and is sent back to the keyboard screen as NOTE so the user
     * can edit it.
     */
    private String contestEntryDescriptionString;
    /**
     * Read from the CONTEST_DATA extra. It stays null if that extra is missing, in which case
     * setTitle shows placeholders and didPressSubmit only logs an error.
     */
    private ContestData mContestData;
    /**
     * Null until a child activity returns a catch. Its nullness decides which layout block is
     * shown, what the two bottom buttons say, and what they do when pressed.
     */
    private CatchData mCatchData;

    private LinearLayout contestEntryMainLinearLayout;
    private LinearLayout enterContestCongratulationsLinearLayout;
    private LinearLayout enterContestAddCatchMainInfoLinearLayout;
    private RelativeLayout enterContestAddCatchMainInfoRelativeLayout;

    private ImageView contestImageView;
    private String directoryUrl;
    /**
     * Image name sent as SelectedImageName. It is set only when the returned index maps to a
     * non-empty image name, so otherwise it keeps its earlier value, which may be null.
     */
    private String selectedImageName;
    private LinearLayout.LayoutParams mImageViewLayoutParams;
    private SonarImageFetcher mImageFetcher;
    private int mImageThumbSize;
    /**
     * Directory name handed to the image cache params in setupImageManager.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";


    private BroadcastReceiver mReceiver;
    /**
     * Holds at most one alert. Every place that shows an alert first calls
     * dismissAlertFloatingFragment, so a new alert replaces the old one rather than stacking on
     * it.
     */
    private AlertFloatingFragment alertFloatingFragment;


    /**
     * Flipped on each tap of the rules checkmark and required to be true before submit.
     */
    private boolean didAgreeToRulesAndRegs;
    /**
     * Set just before the upload service starts and cleared by the service's result broadcasts.
     * While true, further submit presses only show a toast.
     */
    private boolean isBusySubmittingEntry;
    private boolean isBusyGettingDataFromCommentUpload;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_contest_v2);

        contestEntryDescriptionString = "";

        // Must exist before createControlReferences, which gives these params to the image view it
        // builds in code.
        mImageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        directoryUrl = Constants.IMAGES_URL;

        // Creates the fetcher before any lifecycle step uses it. onResume calls setExitTasksEarly
        // on it, updateScreenValues loads through it, and onDestroy closes its cache.
        setupImageManager(R.dimen.image_hugethumbnail_size);

        // Only fills mContestData here. The title text is applied later, in onResume.
        decodeExtras();
        createControlReferences();

        // Registered for the screen's whole life and unregistered in onDestroy, so the result of a
        // submission (DID_FINISH_ENTER_CONTEST or an error) still reaches performBroadcastAction
        // when it arrives while the screen is paused.
        registerReceiver();
    }

    /**
     * Reads only the CONTEST_DATA extra; without it mContestData keeps its null default.
     */
    private void decodeExtras() {

        if(getIntent().hasExtra("CONTEST_DATA")) {
            mContestData = (ContestData) getIntent().getSerializableExtra("CONTEST_DATA");
        }
    }

    /**
     * Binds the views, sets placeholder titles and wires the listeners. Both bottom buttons have
     * two meanings, chosen at click time from whether mCatchData is set.
     */
    private void createControlReferences() {

        titleTextView = (TextView) findViewById(R.id.titleTextView);
        // Placeholder only; setTitle replaces it on each onResume.
        titleTextView.setText(getResources().getString(R.string.na));

        subTitleTextView = (TextView) findViewById(R.id.subTitleTextView);
        subTitleTextView.setText(getResources().getString(R.string.na));

        busyIndicatorProgressBar =(ProgressBar) findViewById(R.id.busyIndicatorProgressBar);

        backButtonRelativeLayout =(RelativeLayout) findViewById(R.id.backButtonRelativeLayout);
        backButtonRelativeLayout.setVisibility(View.VISIBLE);

        backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(){

            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();
                return false;
            }
        });

        enterContestBlackButtonTextView = (TextView) findViewById(R.id.enterContestBlackButtonTextView);
        enterContestGreenButtonTextView = (TextView) findViewById(R.id.enterContestGreenButtonTextView);

        enterContestAddCatchImageView = (ImageView) findViewById(R.id.enterContestAddCatchImageView);

        enterContestAddCatchImageView.setOnTouchListener(new TintImageViewOnTouchListener(){

            @Override
            public boolean onSuccessfulClick() {
                didPressSelectCatch();
                return false;
            }
        });

        enterContestBlackButtonRelativeLayout =(RelativeLayout) findViewById(R.id.enterContestBlackButtonRelativeLayout);
        // With a catch present, this button picks a different catch; without one it creates a new
        // catch. This matches the labels set in updateScreenValues.
        enterContestBlackButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mCatchData != null)
                {
                    didPressSelectCatch();
                }
                else
                {
                    didPressCreateNewCatch();
                }
            }
        });

        enterContestGreenButtonRelativeLayout =(RelativeLayout) findViewById(R.id.enterContestGreenButtonRelativeLayout);
        // With a catch present, this button submits the entry; without one it opens catch
        // selection.
        enterContestGreenButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mCatchData != null)
                {
                    didPressSubmit();
                }
                else
                {
                    didPressSelectCatch();
                }
            }
        });

        enterContestAddCatchMainInfoRelativeLayout = (RelativeLayout) findViewById(R.id.enterContestAddCatchMainInfoRelativeLayout);

        // Built in code and added as a child filling the relative layout, cropped to its centre.
        // updateScreenValues loads the catch image into it.
        contestImageView  = new SonarRecyclingImageView(getApplicationContext());
        contestImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        contestImageView.setLayoutParams(mImageViewLayoutParams);
        enterContestAddCatchMainInfoRelativeLayout.addView(contestImageView);

        enterContestCongratulationsLinearLayout =(LinearLayout) findViewById(R.id.enterContestCongratulationsLinearLayout);

        enterContestAddCatchMainInfoLinearLayout = (LinearLayout) findViewById(R.id.enterContestAddCatchMainInfoLinearLayout);

        enterContestBlackButtonTextView = (TextView) findViewById(R.id.enterContestBlackButtonTextView);
        enterContestGreenButtonTextView = (TextView) findViewById(R.id.enterContestGreenButtonTextView);

        enterContestRulesAndRegsAgreeButtonImageView = (ImageView) findViewById(R.id.enterContestRulesAndRegsAgreeButtonImageView);
        enterContestRulesAndRegsAgreeButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(){
            @Override
            public boolean onSuccessfulClick() {
                didPressRulesAndRegsButton();
                return false;
            }
        });

        contestEntryTitleEditText = (EditText) findViewById(R.id.contestEntryTitleEditText);

        contestEntryDescriptionRelativeLayout =(RelativeLayout) findViewById(R.id.contestEntryDescriptionRelativeLayout);
        contestEntryDescriptionRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                didPressContestEntryDescriptionButton();
            }
        });

        contestEntryDescriptionTextView = (TextView) findViewById(R.id.contestEntryDescriptionTextView);
        contestEntryMainLinearLayout =(LinearLayout) findViewById(R.id.contestEntryMainLinearLayout);

        // hide the bottom buttons while the soft keyboard takes up screen height
        final View activityRootView = findViewById(R.id.enterContestRootRelativeLayout);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The root view minus the activity root gives the height taken by the
                        // keyboard. The 100 threshold is in dp. For example, a root of 1920 and
                        // an activity height of 1200 gives a difference of 720 pixels, which
                        // hides the buttons, while a difference of 0 shows them.
                        int heightDiff = activityRootView
                                .getRootView().getHeight()
                                - activityRootView.getHeight();
                        if (heightDiff > CommonFunctions.convertDpsToPixel(EnterContestV2Activity.this, 100)) {
                            showHideBottomButtons(false);
                        } else {
                            showHideBottomButtons(true);
                        }
                    }
                });
    }

    /**
     * GONE rather than INVISIBLE, so the hidden buttons give up their space while the keyboard is
     * open.
     */
    private void showHideBottomButtons(boolean show)
    {
        if (show)
        {
            enterContestGreenButtonRelativeLayout.setVisibility(View.VISIBLE);
            enterContestBlackButtonRelativeLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            enterContestGreenButtonRelativeLayout.setVisibility(View.GONE);
            enterContestBlackButtonRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the keyboard before leaving, then goes through the normal back handling.
     */
    private void didPressBackButton() {

        dismissKeyboard();
        onBackPressed();
    }

    /**
     * Each tap inverts the flag, and updateScreenValues swaps the checkmark drawable to match.
     */
    private void didPressRulesAndRegsButton() {

        didAgreeToRulesAndRegs = !didAgreeToRulesAndRegs;
        updateScreenValues();
    }

    /**
     * Uses the title field's window token for the hide request. It is also called from onDestroy.
     */
    private void dismissKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contestEntryTitleEditText.getWindowToken(), 0);
    }

    /**
     * The CALLING_PROPERTY sent here is echoed back and checked under REQUEST_CODE_KEYBOARD in
     * onActivityResult before the story is accepted.
     */
    private void didPressContestEntryDescriptionButton() {

        dismissKeyboard();

        Intent intent = new Intent(this, KeyboardActivity.class);

        // A story of only spaces is not preloaded, so the keyboard screen opens blank.
        if (!contestEntryDescriptionString.trim().isEmpty())
        {
            intent.putExtra("NOTE", contestEntryDescriptionString); // preload if there was a previous note
        }

        intent.putExtra("CALLING_PROPERTY", "ENTER_CONTEST_ACTIVITY");
        intent.putExtra("KEYBOARD_TITLE", "YOUR STORY");
        startActivityForResult(intent, Constants.REQUEST_CODE_KEYBOARD);
    }

    /**
     * Result comes back under REFRESH_CATCHES_CONTEST_REQUEST_CODE with CATCH_DATA and
     * SELECT_CATCH_IMAGE_INDEX. The user index is sent as a string.
     */
    private void didPressSelectCatch() {

        dismissKeyboard();

        Intent intent = new Intent(this, RefreshCatchesActivity.class);
        intent.putExtra("IS_FOR_CONTEST", true);
        intent.putExtra("USER_IDX", String.valueOf(AppInstanceData.myUserInfo.getUseridx()));
        intent.putExtra("USER_SCREEN_NAME", AppInstanceData.myUserInfo.getUserScreenName());
        startActivityForResult(intent, Constants.REFRESH_CATCHES_CONTEST_REQUEST_CODE);
    }

    /**
     * Checks run in a fixed order: busy, story, title, rules. The first check that fails shows one
     * alert and returns, so with both story and title empty only the story alert appears. Only
     * after all pass does it need a contest, a catch, an image name and a connection.
     */
    private void didPressSubmit() {

        dismissKeyboard();

        // Blocks a second upload while the first is still waiting for its result broadcast.
        if (isBusySubmittingEntry)
        {
            String message = getResources().getString(R.string.busy_submitting_contest_entry);

            NewCommonFunctions.showCenterToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
            return;
        }

        if (!CommonFunctions.checkForNonEmptyAndNonNullString(contestEntryDescriptionString)) {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enterContestMainRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.please_enter_contest_story), this, TAG);
            return;
        }

        // The title is trimmed before the length test, so a title of only spaces is rejected.
        if (contestEntryTitleEditText.getText().toString().trim().length() == 0) {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enterContestMainRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.please_enter_contest_entry_title), this, TAG);
            return;
        }

        if (!didAgreeToRulesAndRegs) {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enterContestMainRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.please_accept_the_rules_and_regulations), this, TAG);
            return;
        }

        Log.d(TAG, "readytoupload");

        JSONObject contestUpload = new JSONObject();

        // If the contest, the catch or the image name is missing, it only logs and shows no alert.
        if ((mContestData != null) && (mCatchData != null) &&  (CommonFunctions.checkForNonEmptyAndNonNullString(selectedImageName)) )
        {
            // ready to upload

            if (checkForValidConnection(true) == true)
            {
                try {
                    isBusySubmittingEntry = true;
                    // ContestID is sent as a string. EntryTitle and EntryDescription are trimmed,
                    // matching the checks above.
                    contestUpload.put("ContestID", String.valueOf(mContestData.contestIDX));
                    contestUpload.put("CatchIDX", mCatchData.getFkCatch());
                    contestUpload.put("SelectedImageName", selectedImageName);
                    contestUpload.put("EntryTitle", contestEntryTitleEditText.getText().toString().trim());
                    contestUpload.put("EntryDescription", contestEntryDescriptionString.trim());

                    busyIndicatorProgressBar.setVisibility(View.VISIBLE);

                    String contestUploadData = contestUpload.toString();

                    // The JSON is passed to the service as a string extra. The outcome returns as
                    // a broadcast, not an activity result.
                    Intent contestIntent = new Intent(this, GetDataFromServerServices.EnterContestIntentService.class);
                    contestIntent.putExtra("CONTESTDATA", contestUploadData);
                    startService(contestIntent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            Log.d(TAG, "ERROR IN didPressSubmit");
        }
    }

    /**
     * Returns false only when IOUtils reports no connectivity, and shows the alert only when asked
     * to.
     */
    private boolean checkForValidConnection(boolean shouldDisplayAlert)
    {
        boolean result = true;

        boolean isNetworkConnected = IOUtils.checkConnectivity(this);

        if (!isNetworkConnected)
        {
            if (shouldDisplayAlert)
            {
                displayNoConnectionAlert();
            }
            result = false;
        }
        return result;
    }


    private void displayNoConnectionAlert()
    {
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enterContestMainRelativeLayout,
                50,
                getResources().getString(R.string.sorry),
                getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);
    }


    /**
     * Result comes back under CONTEST_CREATE_CATCH_REQUEST_CODE with the keys CATCHDATA and
     * IMAGE_INDEX, which differ from the keys used by the select path.
     */
    private void didPressCreateNewCatch() {

        dismissKeyboard();

        Intent intent = new Intent(this, ContestCatchActivity.class);
        startActivityForResult(intent, Constants.CONTEST_CREATE_CATCH_REQUEST_CODE);
    }


    /**
     * Redraws from mCatchData, contestEntryDescriptionString and didAgreeToRulesAndRegs. It is
     * called from onResume, from the rules toggle and after a story is returned. The entry block
     * uses GONE, while the congratulations blocks use INVISIBLE, which keeps their space in the
     * layout.
     */
    private void updateScreenValues() {

        if (mCatchData != null)
        {
            // hide congrats and add catch blocks
            // show contest main block

            contestEntryMainLinearLayout.setVisibility(View.VISIBLE);

            enterContestGreenButtonTextView.setText(getResources().getString(R.string.submit).toUpperCase(Locale.getDefault()));
            enterContestBlackButtonTextView.setText(getResources().getString(R.string.select_a_different_catch).toUpperCase(Locale.getDefault()));

            enterContestCongratulationsLinearLayout.setVisibility(View.INVISIBLE);
            enterContestAddCatchMainInfoLinearLayout.setVisibility(View.INVISIBLE);

            contestEntryDescriptionTextView.setText(contestEntryDescriptionString);

            // Always shows the catch's first image in its huge-thumbnail form under IMAGES_URL,
            // whatever selectedImageName holds.
            if (CommonFunctions.checkForNonEmptyAndNonNullString(mCatchData.getFirstImageName())) {
                String imageName = CommonFunctions.getHugeThumbImageName(mCatchData.getFirstImageName());
                mImageFetcher.loadImage(directoryUrl +imageName, contestImageView);
            }
        }
        else
        {
            // show congrats and add catch blocks
            // hide contest main block

            contestEntryMainLinearLayout.setVisibility(View.GONE);

            enterContestCongratulationsLinearLayout.setVisibility(View.VISIBLE);
            enterContestAddCatchMainInfoLinearLayout.setVisibility(View.VISIBLE);

            enterContestGreenButtonTextView.setText(getResources().getString(R.string.select_catch).toUpperCase(Locale.getDefault()));
            enterContestBlackButtonTextView.setText(getResources().getString(R.string.create_catch).toUpperCase(Locale.getDefault()));
        }

        // The checkmark follows the flag in both catch states.
        if (didAgreeToRulesAndRegs)
        {
            enterContestRulesAndRegsAgreeButtonImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));

        }
        else
        {
            enterContestRulesAndRegsAgreeButtonImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
        }
    }


    /**
     * The size is turned into pixels from the given dimension resource. The cache keeps thumbnails
     * in the thumbs directory and is attached through the support fragment manager.
     */
    private void setupImageManager(int size) {

        mImageThumbSize = getResources().getDimensionPixelSize(size);

        SonarImageCache.SonarImageCacheParams cacheParams =
                new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); //  percent of total memory

        // The ImageFetcher takes care of loading images into our ImageView
        // children asynchronously.

        mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
        mImageFetcher.setLoadingImage(null); // no placeholder while loading
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
    }



    /**
     * Listens for the app's shared broadcast action. RECEIVER_NOT_EXPORTED keeps broadcasts from
     * other apps out. Intents without a broadcastAction extra are ignored.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {

                String type = i.getStringExtra("broadcastAction");
                if (type != null)
                    performBroadcastAction(c, i, type);
            }
        };

        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * This no-argument method calls the framework's one-argument unregisterReceiver, not itself.
     * It pairs with the single registration made in onCreate.
     */
    private void unregisterReceiver() {
        unregisterReceiver(mReceiver);
    }

    /**
     * Returns true only when an alert was actually removed; callers here ignore the value.
     * Clearing the field lets the next alert take its place.
     */
    private boolean dismissAlertFloatingFragment() {

        boolean result = false;
        if (null != alertFloatingFragment) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
            result = true;
        }
        return result;
    }

    // called when a broadcast from the services is received

    public void performBroadcastAction(Context c, Intent i, String type) {

        // A bad session clears the busy state and replaces any alert with the invalid-session
        // warning.
        if ((type.equals("Undefined SessionID")) || (type.equals("Invalid SessionID"))) {
            if (i.getStringExtra("ERROR_ENTITY").equals("EnterContestIntentService")) {
                isBusySubmittingEntry = false;
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

                dismissAlertFloatingFragment();
                alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this,
                        R.id.enterContestMainRelativeLayout, TAG);
            }
        }
        else if (type.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            // A new notification is shown as an alert whatever screen state is current.
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enterContestMainRelativeLayout,
                    50,
                    getResources().getString(R.string.new_notification),
                    i.getExtras().getString("message"),
                    this, TAG);

        }
        else if (type.equals("ALERT_FRAGMENT_RESULT")) {

            // Acts only on alerts this screen created with its TAG; both OK and
            // DISMISS_ALERT_FLOATING_FRAGMENT close the alert.
            if (i.getStringExtra("CALLING_ENTITY").equals(TAG)) {

                String result = i.getStringExtra("RESULT");

                if (result.equals("OK")) {
                    dismissAlertFloatingFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }
        }
        else if (type.equals("ERROR_WITH_STRING")) {

            String errorEntity = i.getStringExtra("ERROR_ENTITY");
            String errorString = i.getStringExtra("error");


            // The service's error text is shown uppercased in the default locale.
            if ((errorEntity.equals("EnterContestIntentService"))) {
                isBusySubmittingEntry = false;
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enterContestMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        errorString.toUpperCase(Locale.getDefault()),
                        this, TAG);
            }
        }
        else if (type.equals("ERROR_NO_STRING")) {
            String errorEntity = i.getStringExtra("ERROR_ENTITY");

            // With no error text from the service, a fixed upload-failed message from resources is
            // shown instead.
            if ((errorEntity.equals("EnterContestIntentService"))) {

                isBusySubmittingEntry = false;
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enterContestMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        c.getString(R.string.an_error_occurred_while_uploading_entry),
                        this, TAG);
            }
        }
        else if (type.equals("DID_FINISH_ENTER_CONTEST")) {

            // Success clears the busy state before leaving the screen.
            isBusySubmittingEntry = false;
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            finishOnDidEnterContest();
        }
    }

    /**
     * Reuses the launching intent, so the caller gets back its own CONTEST_DATA extra plus
     * DID_ENTER_CONTEST set to true.
     */
    private void finishOnDidEnterContest()
    {
        Intent intent = getIntent();

        intent.putExtra("DID_ENTER_CONTEST", true);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Falls back to the na string for each part. The subtitle becomes "start to end" only when
     * both dates are set; with only one date it stays na.
     */
    private void setTitle() {

        String title = getResources().getString(R.string.na);
        String subTitle = getResources().getString(R.string.na);

        if (mContestData != null)
        {
            if (CommonFunctions.checkForNonEmptyAndNonNullString(mContestData.contestName)) {
                title = mContestData.contestName;
            }

            if (mContestData.contestStart != null && mContestData.contestEnd != null) {
                String start = NewCommonFunctions.getDateStringFromDate(mContestData.contestStart);
                String end = NewCommonFunctions.getDateStringFromDate(mContestData.contestEnd);
                subTitle = start + " to " + end;
            }
        }

        titleTextView.setText(title);
        subTitleTextView.setText(subTitle);
    }


    /**
     * Runs before onResume, so after a catch result the onResume call to updateScreenValues
     * redraws the screen even though these branches do not call it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode , Intent intentData) {
        // See which child activity is calling us back.
        super.onActivityResult(requestCode, resultCode, intentData);

        Log.d(TAG, "onActivityResult");

        if (requestCode == Constants.REFRESH_CATCHES_CONTEST_REQUEST_CODE) {

            // A cancelled or empty result leaves the previous catch and image in place.
            if ((resultCode == RESULT_OK)  && intentData.hasExtra("CATCH_DATA") ) {

                mCatchData = (CatchData) intentData.getSerializableExtra("CATCH_DATA");

                // A missing index falls back to 0, selecting the first image, and logs an error.
                Integer index = 0;
                if (intentData.hasExtra("SELECT_CATCH_IMAGE_INDEX"))
                {
                    index = intentData.getIntExtra("SELECT_CATCH_IMAGE_INDEX", 0);
                }
                else
                {
                    Log.e(TAG, "index missing");
                }

                if (mCatchData != null)
                {
                    String imageName = null;
                    // Maps 0 to 3 onto the four image names; any other index leaves imageName
                    // null. For example, index 2 with an empty third image name keeps the earlier
                    // selectedImageName.
                    switch (index)
                    {
                        case 0:
                            imageName = mCatchData.getFirstImageName();
                            break;

                        case 1:
                            imageName = mCatchData.getSecondImageName();
                            break;

                        case 2:
                            imageName = mCatchData.getThirdImageName();
                            break;

                        case 3:
                            imageName = mCatchData.getFourthImageName();
                            break;

                        default: break;
                    }

                    if (CommonFunctions.checkForNonEmptyAndNonNullString(imageName))
                    {
                        selectedImageName = imageName;
                    }
                }
            }
        }
        else if (requestCode == Constants.REQUEST_CODE_KEYBOARD) {

            // Accepts the story only when the echoed CALLING_PROPERTY matches the one sent in
            // didPressContestEntryDescriptionButton.
            if ((resultCode == RESULT_OK) && intentData.hasExtra("CALLING_PROPERTY")) {
                if (intentData.getStringExtra("CALLING_PROPERTY").equals("ENTER_CONTEST_ACTIVITY"))
                {
                    if (intentData.hasExtra("KEYBOARD_RESULT"))
                    {
                        contestEntryDescriptionString = intentData.getStringExtra("KEYBOARD_RESULT");
                        updateScreenValues();
                    }
                }
            }
        }
        else if (requestCode == Constants.CONTEST_CREATE_CATCH_REQUEST_CODE) {

            // Reads CATCHDATA, not the CATCH_DATA key used by the select path.
            if ((resultCode == RESULT_OK) && intentData.hasExtra("CATCHDATA")) {
                mCatchData = (CatchData) intentData.getSerializableExtra("CATCHDATA");

                Integer index = 0;
                if (intentData.hasExtra("IMAGE_INDEX"))
                {
                    index = intentData.getIntExtra("IMAGE_INDEX", 0);
                }
                else
                {
                    Log.e(TAG, "index missing");
                }

                if (mCatchData != null)
                {
                    // The four checks work like the switch above; at most one index matches, and
                    // an empty name leaves the selection unchanged.
                    if ((index == 0) && CommonFunctions.checkForNonEmptyAndNonNullString(mCatchData.getFirstImageName()))
                    {
                        selectedImageName = mCatchData.getFirstImageName();
                    }

                    if ((index == 1) && CommonFunctions.checkForNonEmptyAndNonNullString(mCatchData.getSecondImageName()))
                    {
                        selectedImageName = mCatchData.getSecondImageName();
                    }

                    if ((index == 2) && CommonFunctions.checkForNonEmptyAndNonNullString(mCatchData.getThirdImageName()))
                    {
                        selectedImageName = mCatchData.getThirdImageName();
                    }

                    if ((index == 3) && CommonFunctions.checkForNonEmptyAndNonNullString(mCatchData.getFourthImageName()))
                    {
                        selectedImageName = mCatchData.getFourthImageName();
                    }
                }

                // The success alert is shown for every OK result carrying CATCHDATA, even when no
                // image name was selected.
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enterContestMainRelativeLayout,
                        50,
                        getResources().getString(R.string.success),
                        getResources().getString(R.string.your_catch_was_successfully_published_you_may_now_enter_the_contest),
                        this, TAG);
            }
        }
    }


    /**
     * Only delegates; didPressBackButton reaches it after hiding the keyboard.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sends the screen name to analytics each time the screen starts.
     */
    @Override
    public void onStart(){
        super.onStart();

        NewCommonFunctions.sendGoogleAnalyticsData(this, "Enter Contest Screen");
    }

    /**
     * Closes the image cache and removes the receiver before super, so no broadcast reaches the
     * screen after it is torn down.
     */
    @Override
    protected void onDestroy(){

        mImageFetcher.closeCache();

        unregisterReceiver();

        dismissKeyboard();

        super.onDestroy();
    }

    /**
     * Checks the shared instance data and marks the app as in the foreground. It then re-enables
     * the fetcher that onPause told to exit early, and redraws the title and screen values from
     * the current fields.
     */
    @Override
    protected void onResume() {
        super.onResume();

        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(EnterContestV2Activity.this);

        AppInstanceData.isAppInForeground = true;

        NewCommonFunctions.loadAnonymousFishhunterImage(this);

        // INITIALIZE IMAGE MANAGER STUFF

        mImageFetcher.setExitTasksEarly(false);

        setTitle();
        updateScreenValues();
    }

    /**
     * Saves the shared instance data, marks the app as in the background, and tells the fetcher to
     * stop early and flush its cache until onResume turns it back on.
     */
    @Override
    protected void onPause(){
        super.onPause();

        NewCommonFunctions.saveAppInstanceData(this);

        AppInstanceData.isAppInForeground = false;

        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }
}
