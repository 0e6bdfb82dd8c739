/*
 * Lets the user enter the contest passed in through the launching intent: the screen shows the
 * contest's name and image, lets the user pick an existing catch or create a new one in other
 * activities, then collects a story, a title and acceptance of the rules before sending the entry.
 * Results from the catch pickers and the keyboard activity arrive in onActivityResult, which fills
 * catchData, selectedImageName, contestStory and contestTitle, after which updateScreen and the
 * image loaders redraw from those fields. didPressEnterNow checks the inputs in a fixed order,
 * builds a JSON payload and starts a background service while a busy overlay is shown. The service
 * answers through broadcasts handled in performBroadcastAction, which removes the overlay and
 * either shows an alert or finishes with RESULT_OK. At most one alert floating fragment is held at
 * a time, because each new alert first dismisses the previous one.
 */
package com.velnevel.fishhunter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.ContestData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.fragments.BusyFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.ImageDownloaderRubin;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterContestActivity extends BroadcastFragmentActivity {

    /**
     * Built from the runtime class's simple name; it is also passed as the calling entity for
     * every alert, so ALERT_FRAGMENT_RESULT broadcasts can be matched back to this screen by
     * comparing against it.
     */
    public final String TAG = this.getClass().getSimpleName();
    /**
     * Two separate downloaders are kept because the contest one is switched to CONTEST_MODE with
     * its own image directory, while catch images use the default settings of the other.
     */
    private ImageDownloaderRubin catchImageDownloader;
    private ImageDownloaderRubin contestImageDownloader;
    /**
     * Non-null only while the busy overlay is on screen; showBusyFragment and hideBusyFragment use
     * the null check so repeated calls neither stack overlays nor remove one twice.
     */
    private BusyFragment busyFragment;
    private TextView titleTextView;
    private ProgressBar contestImageViewProgressBar;
    private ProgressBar contestEntryImageViewProgressBar;
    private TextView contestNameTextView;
    private LinearLayout enterContestInfoLinearLayout;
    private TextView enterContestStoryTextView;
    private TextView enterContestTitleTextView;
    private ImageView rulesAndRegulationImageView;
    private ImageView rulesAndRegulationsCheckboxImageView;
    private ImageView selectCatchImageView;
    private ImageView createCatchImageView;
    private ImageView enterNowImageView;
    private ImageView enterContestTitleImageView;
    private ImageView enterContestStoryImageView;
    private ImageView contestEntryImageView;
    private ImageView contestImageView;
    /**
     * The alert currently on screen, or null when none is shown.
     */
    private AlertFloatingFragment alertFloatingFragment;
    /**
     * Flipped by either rules view and checked by didPressEnterNow before anything is sent.
     */
    private boolean isRulesAndRegulationsChecked = false;
    private FrameLayout enterNowFrameLayout;
    private FrameLayout createCatchFrameLayout;
    /**
     * Empty means the user has not entered a story yet; non-empty values are always stored
     * trimmed, and updateScreen shows a placeholder while it is empty.
     */
    private String contestStory = "";
    /**
     * Same rules as contestStory, but for the entry title.
     */
    private String contestTitle = "";
    /**
     * Name of the catch image chosen for the entry; empty until a catch comes back, and it keeps
     * its old value when the chosen image slot is empty. It feeds both the entry preview and the
     * upload payload.
     */
    String selectedImageName = "";
    /**
     * Assigned only from the CATCHDATA extra of a returning catch picker; didPressEnterNow and
     * didPressContestEntryImage read the catch id and user info from it.
     */
    private CatchData catchData;
    /**
     * Assigned in decodeExtras only when the CONTEST_DATA extra is present; updateScreen, the
     * contest image routines and the payload read its name, image name and id.
     */
    private ContestData contestData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_contest);
        // Extras must be decoded before updateScreen, which reads contestData, and the view
        // references must exist before the section is hidden or any text is set.
        decodeExtras();
        createControlReferences();
        // The info section (story, title, rules) stays hidden until a catch has been chosen in
        // onActivityResult.
        showHideContestInfoSection(false);
        updateScreen();
    }

    private void decodeExtras() {
        if (getIntent().hasExtra("CONTEST_DATA")) {
            // The contest arrives as a Serializable, so this is a deserialized copy rather than a
            // shared object.
            this.contestData = (ContestData) getIntent().getSerializableExtra("CONTEST_DATA");
        }
    }

    private void createControlReferences() {
        this.catchImageDownloader = new ImageDownloaderRubin(this);
        this.contestImageDownloader = new ImageDownloaderRubin(this);
        // The contest downloader looks in the "uploads" directory, matching the CONTEST_IMAGE_DIR
        // extra sent when the contest image is opened full size.
        this.contestImageDownloader.setMode(ImageDownloaderRubin.CONTEST_MODE);
        this.contestImageDownloader.setContestImageDirectoryName("uploads");

        this.titleTextView = (TextView) findViewById(R.id.titleTextView);
        // The header reads "select catch" because choosing a catch is the first step on this
        // screen.
        this.titleTextView.setText(this.getResources().getString(R.string.select_catch));

        this.contestImageViewProgressBar = (ProgressBar) findViewById(R.id.contestImageViewProgressBar);
        this.contestEntryImageViewProgressBar = (ProgressBar) findViewById(R.id.contestEntryImageViewProgressBar);
        this.contestNameTextView = (TextView) findViewById(R.id.contestNameTextView);

        this.contestImageView = (ImageView) findViewById(R.id.contestImageView);
        // Makes the contest image square once layout has measured it: the height is set to the
        // measured width, e.g. a width of 720 px gives a height of 720 px, and the listener then
        // removes itself so it runs only once.
        this.contestImageView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        contestImageView.getLayoutParams().height = contestImageView.getWidth();
                        NewCommonFunctions.removeGlobalLayoutListener(contestImageView, this);
                    }
                }
        );

        this.contestEntryImageView = (ImageView) findViewById(R.id.contestEntryImageView);
        // Same one-time square sizing for the entry image view.
        this.contestEntryImageView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        contestEntryImageView.getLayoutParams().height = contestEntryImageView.getWidth();
                        NewCommonFunctions.removeGlobalLayoutListener(contestEntryImageView, this);
                    }
                }
        );

        this.enterContestInfoLinearLayout = (LinearLayout) findViewById(R.id.enterContestInfoLinearLayout);
        this.enterContestStoryTextView = (TextView) findViewById(R.id.enterContestStoryTextView);
        this.enterContestStoryImageView = (ImageView) findViewById(R.id.enterContestStoryImageView);
        // Tapping the story field opens the keyboard activity; the typed text comes back in
        // onActivityResult under the story request code.
        this.enterContestStoryImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressContestStory();
                return false;
            }
        });

        this.enterContestTitleTextView = (TextView) findViewById(R.id.enterContestTitleTextView);
        this.enterContestTitleImageView = (ImageView) findViewById(R.id.enterContestTitleImageView);
        // Tapping the title field opens the keyboard activity for the entry title.
        this.enterContestTitleImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressContestTitle();
                return false;
            }
        });

        this.rulesAndRegulationImageView = (ImageView) findViewById(R.id.rulesAndRegulationImageView);
        // The rules label and the checkbox share one handler, so a tap on either flips the same
        // flag.
        this.rulesAndRegulationImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressRulesAndRegulationsCheckbox();
                return false;
            }
        });

        this.rulesAndRegulationsCheckboxImageView = (ImageView) findViewById(R.id.rulesAndRegulationsCheckboxImageView);
        this.rulesAndRegulationsCheckboxImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressRulesAndRegulationsCheckbox();
                return false;
            }
        });

        this.selectCatchImageView = (ImageView) findViewById(R.id.selectCatchImageView);
        this.selectCatchImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressSelectCatch();
                return false;
            }
        });

        this.createCatchImageView = (ImageView) findViewById(R.id.createCatchImageView);
        this.createCatchImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressCreateCatch();
                return false;
            }
        });

        this.enterNowFrameLayout = (FrameLayout) findViewById(R.id.enterNowFrameLayout);
        this.createCatchFrameLayout = (FrameLayout) findViewById(R.id.createCatchFrameLayout);
        this.enterNowImageView = (ImageView) findViewById(R.id.enterNowImageView);
        this.enterNowImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressEnterNow();
                return false;
            }
        });

        // Both images are tappable to open the full-size picture viewer.
        this.contestImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressContestImage();
                return false;
            }
        });

        this.contestEntryImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressContestEntryImage();
                return false;
            }
        });
    }

    /**
     * GONE rather than INVISIBLE, so the hidden section takes no space in the layout.
     */
    private void showHideContestInfoSection(boolean filter) {
        if (filter) this.enterContestInfoLinearLayout.setVisibility(View.VISIBLE);
        else this.enterContestInfoLinearLayout.setVisibility(View.GONE);
    }

    /**
     * The two buttons share one slot; exactly one is visible after each call, and INVISIBLE keeps
     * the space reserved so the visible button does not shift.
     */
    private void showHideEnterNowButton(boolean filter) {
        if (filter) {
            this.createCatchFrameLayout.setVisibility(View.INVISIBLE);
            this.enterNowFrameLayout.setVisibility(View.VISIBLE);
        } else {
            this.createCatchFrameLayout.setVisibility(View.VISIBLE);
            this.enterNowFrameLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the chosen entry image full size; nothing happens while no image has been selected.
     * The screen name goes in as notes only when non-empty, and USER_IDX falls back to "0" when
     * the id string is empty.
     */
    private void didPressContestEntryImage() {
        String imageName = this.selectedImageName;
        if (CommonFunctions.checkForNonEmptyAndNonNullString(imageName)) {
            Intent intent = new Intent(this, PictureActivity.class);
            intent.putExtra("IMAGE_MODE", 1);
            intent.putExtra("IMAGE_NAME", imageName);
            if (CommonFunctions.checkForNonEmptyAndNonNullString(this.catchData.getUserInfo().getUserScreenName()))
                intent.putExtra("IMAGE_NOTES", this.catchData.getUserInfo().getUserScreenName());
            if (CommonFunctions.checkForNonEmptyAndNonNullString(String.valueOf(this.catchData.getUserInfo().getUseridx())))
                intent.putExtra("USER_IDX", String.valueOf(this.catchData.getUserInfo().getUseridx()));
            else
                intent.putExtra("USER_IDX", "0");

            // A cached image opens without any network; otherwise a connection is required, and
            // checkForValidConnection shows the no-connection alert when it is missing.
            if (CommonFunctions.checkForFileInCache(imageName, CommonFunctions.getCacheDir(this)) == true)
                startActivity(intent);
            else if (checkForValidConnection(true) == true)
                startActivity(intent);
        }
    }

    /**
     * Opens the contest image full size, telling the viewer to look in the "uploads" directory; an
     * empty contest image name does nothing.
     */
    private void didPressContestImage() {
        String imageName = contestData.contestImageName;
        if (CommonFunctions.checkForNonEmptyAndNonNullString(imageName)) {
            Intent intent = new Intent(this, PictureActivity.class);
            intent.putExtra("IMAGE_MODE", 3);
            intent.putExtra("IMAGE_NAME", imageName);
            intent.putExtra("CONTEST_IMAGE_DIR", "uploads");

            if (CommonFunctions.checkForFileInCache(imageName, CommonFunctions.getCacheDir(this)) == true)
                startActivity(intent);
            else if (checkForValidConnection(true) == true)
                startActivity(intent);
        }
    }

    /**
     * Shows the chosen catch image in the entry preview. The old bitmap is cleared and a fresh
     * holder is attached as the view's tag each call, recording the image name and, only when a
     * download starts, the progress bar. An empty name or "default_pic.jpg" shows the anonymous
     * image; a cached file that decodes is shown directly; a cached file that fails to decode, or
     * one not cached at all, is downloaded when connected and replaced by the anonymous image
     * otherwise.
     */
    private void chechAndDownloadCatchImage(String imageName) {
        this.contestEntryImageView.setImageBitmap(null);
        ImageDownloaderRubin.ImageObjectsHolder ih = new ImageDownloaderRubin.ImageObjectsHolder();
        ih.progressBar = null;
        this.contestEntryImageView.setTag(ih);
        if (CommonFunctions.checkForNonEmptyAndNonNullString(imageName)) {
            if (imageName.equals("default_pic.jpg")) {
                this.contestEntryImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                this.contestEntryImageViewProgressBar.setVisibility(View.INVISIBLE);
            } else {
                ih.bitmapName = imageName;
                if (CommonFunctions.checkForFileInCache(imageName, CommonFunctions.getCacheDir(this)) == true) {
                    Bitmap bitmap = NewCommonFunctions.getBitmapFromFishHunterImageStore(imageName, this);
                    if (bitmap != null) {
                        this.contestEntryImageView.setImageBitmap(bitmap);
                        this.contestEntryImageViewProgressBar.setVisibility(View.INVISIBLE);
                    } else {
                        Log.d(TAG, "bitmap == NULL");
                        if (CommonFunctions.checkConnectivity(this) == true) {
                            ih.progressBar = this.contestEntryImageViewProgressBar;
                            this.catchImageDownloader.getBitmap(imageName, this.contestEntryImageView);
                            // The progress bar is shown only while a download is pending; every
                            // other branch leaves it invisible.
                            this.contestEntryImageViewProgressBar.setVisibility(View.VISIBLE);
                        } else {
                            Log.d(TAG, "error decoding bitmap");
                            this.contestEntryImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                            this.contestEntryImageViewProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                } else if (CommonFunctions.checkConnectivity(this) == true) {
                    ih.progressBar = this.contestEntryImageViewProgressBar;
                    this.catchImageDownloader.getBitmap(imageName, this.contestEntryImageView);
                    this.contestEntryImageViewProgressBar.setVisibility(View.VISIBLE);
                } else {
                    Log.d(TAG, "no connection");
                    this.contestEntryImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                    this.contestEntryImageViewProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            this.contestEntryImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
            this.contestEntryImageViewProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same decision tree as the catch image loader, applied to the contest image with the contest
     * downloader; it runs on every onResume, so the image is refreshed whenever the screen
     * returns.
     */
    private void chechAndDownloadContestImage() {
        this.contestImageView.setImageBitmap(null);
        String imageName = contestData.contestImageName;

        ImageDownloaderRubin.ImageObjectsHolder ih = new ImageDownloaderRubin.ImageObjectsHolder();
        ih.progressBar = null;
        this.contestImageView.setTag(ih);

        if (CommonFunctions.checkForNonEmptyAndNonNullString(imageName)) {
            if (imageName.equals("default_pic.jpg")) {
                this.contestImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                this.contestImageViewProgressBar.setVisibility(View.INVISIBLE);
            } else {
                ih.bitmapName = imageName;
                if (CommonFunctions.checkForFileInCache(imageName, CommonFunctions.getCacheDir(this)) == true) {
                    Bitmap bitmap = NewCommonFunctions.getBitmapFromFishHunterImageStore(imageName, this);
                    if (bitmap != null) {
                        this.contestImageView.setImageBitmap(bitmap);
                        this.contestImageViewProgressBar.setVisibility(View.INVISIBLE);
                    } else {
                        Log.d(TAG, "bitmap == NULL");
                        if (CommonFunctions.checkConnectivity(this) == true) {
                            ih.progressBar = this.contestImageViewProgressBar;
                            this.contestImageDownloader.getBitmap(imageName, this.contestImageView);
                            this.contestImageViewProgressBar.setVisibility(View.VISIBLE);
                        } else {
                            Log.d(TAG, "error decoding bitmap");
                            this.contestImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                            this.contestImageViewProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                } else if (CommonFunctions.checkConnectivity(this) == true) {
                    ih.progressBar = this.contestImageViewProgressBar;
                    this.contestImageDownloader.getBitmap(imageName, this.contestImageView);
                    this.contestImageViewProgressBar.setVisibility(View.VISIBLE);
                } else {
                    Log.d(TAG, "no connection");
                    this.contestImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                    this.contestImageViewProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            this.contestImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
            this.contestImageViewProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Checks run in a fixed order, story then title then rules, and the first failure shows its
     * alert and stops. For example, a story of "Big pike" with an empty title shows the title
     * alert even if the rules are also unchecked. Only when all three pass is the entry sent.
     */
    private void didPressEnterNow() {
        Log.d(TAG, "didPressEnterNow");
        boolean readytoupload = false;

        if (contestStory.length() == 0) {
            dismissAlertFloatingFragment();
            this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enterContestActivityMainRelativeLayout, 50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.please_enter_contest_story),
                    EnterContestActivity.this, TAG);
        } else {
            if (contestTitle.length() == 0) {
                dismissAlertFloatingFragment();
                this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enterContestActivityMainRelativeLayout, 50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.please_enter_contest_entry_title),
                        EnterContestActivity.this, TAG);
            } else {
                if (this.isRulesAndRegulationsChecked == false) {
                    //warn for rules and regs not selected
                    dismissAlertFloatingFragment();
                    this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enterContestActivityMainRelativeLayout, 50,
                            getResources().getString(R.string.sorry),
                            getResources().getString(R.string.please_accept_the_rules_and_regulations),
                            EnterContestActivity.this, TAG);
                } else readytoupload = true;
            }
        }

        if (readytoupload) {
            Log.d(TAG, "readytoupload");
            // The payload carries the contest id as a string, the catch id, the chosen image name,
            // and the title and story under their server field names.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ContestID", String.valueOf(contestData.contestIDX));
                jsonObject.put("CatchIDX", catchData.getFkCatch());
                jsonObject.put("SelectedImageName", selectedImageName);
                jsonObject.put("EntryTitle", contestTitle);
                jsonObject.put("EntryDescription", contestStory);
                // The overlay stays up until performBroadcastAction handles a result or error from
                // the service. Any JSONException is thrown before this line, so a failed put
                // leaves no overlay behind.
                showBusyFragment();
                String jsonString = jsonObject.toString();
                // The service gets the payload as a JSON string under CONTESTDATA and reports back
                // by broadcast, not through a direct callback.
                Intent intent = new Intent(this, GetDataFromServerServices.EnterContestIntentService.class);
                intent.putExtra("CONTESTDATA", jsonString);
                this.startService(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void didPressCreateCatch() {
        //open activity for creating a catch that will be used in this contest
        Intent intent = new Intent(this, ContestCatchActivity.class);
        // The new catch comes back under CONTEST_CREATE_CATCH_REQUEST_CODE with CATCHDATA and
        // IMAGE_INDEX extras.
        startActivityForResult(intent, Constants.CONTEST_CREATE_CATCH_REQUEST_CODE);
    }

    private void didPressSelectCatch() {
        //open activity to select existing catch
        Intent intent = new Intent(this, RefreshCatchesActivity.class);
        // Opens the catch list in contest mode for the current user, taken from
        // AppInstanceData.myUserInfo; the choice returns under
        // REFRESH_CATCHES_CONTEST_REQUEST_CODE.
        intent.putExtra("IS_FOR_CONTEST", true);
        intent.putExtra("USER_IDX", String.valueOf(AppInstanceData.myUserInfo.getUseridx()));
        intent.putExtra("USER_SCREEN_NAME", AppInstanceData.myUserInfo.getUserScreenName());
        startActivityForResult(intent, Constants.REFRESH_CATCHES_CONTEST_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");

        // Only RESULT_OK results are handled, so a cancelled picker or keyboard leaves all entry
        // state unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.REFRESH_CATCHES_CONTEST_REQUEST_CODE) {
                //existing catch selected
                int index = 0;
                if (data.hasExtra("CATCHDATA")) {
                    this.catchData = (CatchData) data.getSerializableExtra("CATCHDATA");
                    if (data.hasExtra("SELECT_CATCH_IMAGE_INDEX"))
                        index = data.getIntExtra("SELECT_CATCH_IMAGE_INDEX", 0);
                    else
                        Log.e(TAG, "index missing");

                    if (this.catchData != null) {
                        String tmp = null;
                        // The info section and the Enter Now button appear as soon as a valid
                        // catch arrives.
                        showHideContestInfoSection(true);
                        showHideEnterNowButton(true);
                        // Indexes 0 to 3 map to the catch's four image names; any other index
                        // leaves tmp null, so selectedImageName keeps its previous value, e.g. an
                        // index of 5 changes nothing.
                        switch (index) {
                            case 0:
                                tmp = this.catchData.getFirstImageName();
                                break;
                            case 1:
                                tmp = this.catchData.getSecondImageName();
                                break;
                            case 2:
                                tmp = this.catchData.getThirdImageName();
                                break;
                            case 3:
                                tmp = this.catchData.getFourthImageName();
                                break;
                            default:
                                break;
                        }

                        if (CommonFunctions.checkForNonEmptyAndNonNullString(tmp)) {
                            this.selectedImageName = tmp;
                        }

                        // The preview is reloaded even when the name did not change, so it always
                        // reflects the current selection.
                        this.chechAndDownloadCatchImage(this.selectedImageName);
                    }
                }
            } else if (requestCode == Constants.CONTEST_STORY_REQUEST_CODE_KEYBOARD) {
                // The keyboard returns the raw text, which is trimmed; whitespace-only input
                // clears the story. For example "  Pike run  " becomes "Pike run" and "   "
                // becomes "".
                if (data.hasExtra("KEYBOARD_RESULT")) {
                    String tmp = data.getStringExtra("KEYBOARD_RESULT");
                    contestStory = "";
                    if (tmp.trim().length() != 0)
                        contestStory = tmp.trim();
                    updateScreen();
                }
            } else if (requestCode == Constants.CONTEST_TITLE_REQUEST_CODE_KEYBOARD) {
                // Same trimming and clearing rule as the story, applied to the entry title.
                if (data.hasExtra("KEYBOARD_RESULT")) {
                    String tmp = data.getStringExtra("KEYBOARD_RESULT");
                    contestTitle = "";
                    if (tmp.trim().length() != 0)
                        contestTitle = tmp.trim();
                    updateScreen();
                }
            } else if (requestCode == Constants.CONTEST_CREATE_CATCH_REQUEST_CODE) {
                //user created a new catch with the new activity from contest
                if (data.hasExtra("CATCHDATA")) {
                    this.catchData = (CatchData) data.getSerializableExtra("CATCHDATA");
                    if (this.catchData != null) {
                        showHideContestInfoSection(true);
                        showHideEnterNowButton(true);
                        // IMAGE_INDEX defaults to 0; each check below is independent, and at most
                        // one of them can match a given index. An empty image slot keeps the
                        // previous selection.
                        int tmpImageIndex = data.getIntExtra("IMAGE_INDEX", 0);
                        if (tmpImageIndex == 0 && (CommonFunctions.checkForNonEmptyAndNonNullString(this.catchData.getFirstImageName())))
                            selectedImageName = this.catchData.getFirstImageName();
                        if (tmpImageIndex == 1 && (CommonFunctions.checkForNonEmptyAndNonNullString(this.catchData.getSecondImageName())))
                            selectedImageName = this.catchData.getSecondImageName();
                        if (tmpImageIndex == 2 && (CommonFunctions.checkForNonEmptyAndNonNullString(this.catchData.getThirdImageName())))
                            selectedImageName = this.catchData.getThirdImageName();
                        if (tmpImageIndex == 3 && (CommonFunctions.checkForNonEmptyAndNonNullString(this.catchData.getFourthImageName())))
                            selectedImageName = this.catchData.getFourthImageName();
                        this.chechAndDownloadCatchImage(selectedImageName);
                    }
                    // The success alert is shown whenever the CATCHDATA extra is present, after
                    // any earlier alert is dismissed.
                    dismissAlertFloatingFragment();
                    this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enterContestActivityMainRelativeLayout,
                            50,
                            getResources().getString(R.string.sorry),
                            getResources().getString(R.string.your_catch_was_successfully_published_you_may_now_enter_the_contest),
                            EnterContestActivity.this, TAG);
                }
            }
        }
    }

    /**
     * Keeps the checkbox drawable in step with the flag; it is called after every toggle.
     */
    private void updateRulesAndRegulationsCheckbox() {
        if (this.isRulesAndRegulationsChecked)
            this.rulesAndRegulationsCheckboxImageView.setImageResource(R.drawable.add_catch_checked_41x39);
        else
            this.rulesAndRegulationsCheckboxImageView.setImageResource(R.drawable.add_catch_unchecked_41x39);
    }

    private void didPressRulesAndRegulationsCheckbox() {
        this.isRulesAndRegulationsChecked = !isRulesAndRegulationsChecked;
        this.updateRulesAndRegulationsCheckbox();
    }

    private void didPressContestStory() {
        // The current story is passed as NOTE, so the keyboard opens with the existing text for
        // editing instead of starting blank.
        Intent keyboardIntent = CommonFunctions.getIntentWithNoTransitionAnimation(this, KeyboardActivity.class);
        keyboardIntent.putExtra("NOTE", this.contestStory);
        startActivityForResult(keyboardIntent, Constants.CONTEST_STORY_REQUEST_CODE_KEYBOARD);
    }

    private void didPressContestTitle() {
        // The current title is passed as NOTE, so the user edits the existing text.
        Intent keyboardIntent = CommonFunctions.getIntentWithNoTransitionAnimation(this, KeyboardActivity.class);
        keyboardIntent.putExtra("NOTE", this.contestTitle);
        startActivityForResult(keyboardIntent, Constants.CONTEST_TITLE_REQUEST_CODE_KEYBOARD);
    }

    /**
     * Redraws the text fields from state; "N/A" is shown when the contest has no name, and
     * placeholders are shown while story or title are empty.
     */
    private void updateScreen() {
        String tmpString;

        tmpString = CommonFunctions.checkForNonEmptyAndNonNullString(contestData.contestName) ? this.contestData.contestName : "N/A";
        this.contestNameTextView.setText(tmpString);

        tmpString = this.contestStory.length() != 0 ? this.contestStory : "enter contest story";
        this.enterContestStoryTextView.setText(tmpString);

        tmpString = this.contestTitle.length() != 0 ? this.contestTitle : "enter contest title";
        this.enterContestTitleTextView.setText(tmpString);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen by name to analytics each time it becomes visible.
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Enter Contest Screen");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shared app data is checked and restored before anything reads AppInstanceData, and the
        // anonymous image is loaded before the contest image routine may fall back to it.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        NewCommonFunctions.loadAnonymousFishhunterImage(this);
        this.chechAndDownloadContestImage();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Shared app state is saved on every pause and the foreground flag cleared, mirroring
        // onResume.
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;
    }

    /**
     * Returns whether the device has connectivity; when the flag is true, a missing connection
     * also shows the no-connection alert.
     */
    private boolean checkForValidConnection(boolean shouldWarnForLackOfConnection) {
        if (IOUtils.checkConnectivity(this) == false) {
            if (shouldWarnForLackOfConnection)
                displayNoConnectionAlert();
            return false;
        }
        return true;
    }

    private void displayNoConnectionAlert() {
        dismissAlertFloatingFragment();
        this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enterContestActivityMainRelativeLayout, 50,
                this.getResources().getString(R.string.sorry),
                this.getResources().getString(R.string.you_need_a_valid_internet_connection),
                EnterContestActivity.this, TAG);
    }

    /**
     * The reference is cleared after removal so a second call does nothing instead of removing the
     * same fragment again.
     */
    private void dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    /**
     * Adds the busy overlay to the root layout only when none is showing, so repeated calls add a
     * single overlay.
     */
    public void showBusyFragment() {
        if (this.busyFragment == null) {
            this.busyFragment = new BusyFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.enterContestRootRelativeLayout, this.busyFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Removes the overlay and clears the reference; calling it when nothing is shown does nothing.
     */
    public void hideBusyFragment() {
        if (this.busyFragment != null) {
            this.busyFragment.removeFragment();
            this.busyFragment = null;
        }
    }

    @Override
    public void performBroadcastAction(Context context, Intent intent, String action) {
        // Each error branch acts only when ERROR_ENTITY names EnterContestIntentService, so errors
        // from other services are ignored; each one hides the busy overlay before showing its
        // alert.
        if (action.equals("Undefined SessionID") || action.equals("Invalid SessionID")) {
            if (intent.getStringExtra("ERROR_ENTITY").equals("EnterContestIntentService")) {
                this.hideBusyFragment();
                dismissAlertFloatingFragment();
                // Session errors use the shared invalid-session warning instead of a plain OK
                // alert.
                alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this,
                        R.id.enterContestActivityMainRelativeLayout,
                        TAG);
            }
        } else if (action.equals("ERROR_WITH_STRING")) {
            if (intent.getStringExtra("ERROR_ENTITY").equals("EnterContestIntentService")) {
                this.hideBusyFragment();
                dismissAlertFloatingFragment();
                this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enterContestActivityMainRelativeLayout, 50,
                        getResources().getString(R.string.sorry),
                        intent.getExtras().getString("error").toUpperCase(Locale.getDefault()),
                        EnterContestActivity.this, TAG);
            }
        } else if (action.equals("ERROR_NO_STRING")) {
            if (intent.getStringExtra("ERROR_ENTITY").equals("EnterContestIntentService")) {
                this.hideBusyFragment();
                dismissAlertFloatingFragment();
                this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enterContestActivityMainRelativeLayout, 50,
                        getResources().getString(R.string.sorry),
                        context.getString(R.string.an_error_occurred_while_uploading_entry),
                        EnterContestActivity.this, TAG);
            }
        } else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            // Notifications are shown whatever their source, replacing any alert already on
            // screen.
            dismissAlertFloatingFragment();
            this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enterContestActivityMainRelativeLayout, 50,
                    getResources().getString(R.string.new_notification),
                    intent.getExtras().getString("message"),
                    EnterContestActivity.this, TAG);
        } else if (action.equals("ALERT_FRAGMENT_RESULT")) {
            // Only alerts created by this screen are handled, found by comparing CALLING_ENTITY
            // with TAG; both OK and DISMISS_ALERT_FLOATING_FRAGMENT simply remove the alert.
            if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("OK")) {
                    dismissAlertFloatingFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }
        } else if (action.equals("DID_FINISH_ENTER_CONTEST")) {
            // A finished entry is not filtered by entity: the overlay is removed, RESULT_OK is set
            // and the activity closes.
            this.hideBusyFragment();
            Intent tmpIntent = new Intent();
            setResult(RESULT_OK, tmpIntent);
            tmpIntent.putExtra("DID_ENTERED", true);
            finish();
        }
    }
}
