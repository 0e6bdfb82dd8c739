/*
 * Shows the contest entries made with one catch, and lets the user open an entry, view its
 * pictures full screen or vote for it. onCreate reads the catch index, builds the image URL base,
 * finds the views and sets up the image fetcher. While the list is still empty, onResume starts a
 * background service to fetch the entries. Its results and errors come back as broadcasts to
 * performBroadcastAction, which binds the shared AppInstanceData list to ContestantAdapter. Voting
 * goes through a static busy flag in AppInstanceData. Every alert is shown through the single
 * alertFloatingFragment field, and the previous alert is dismissed first.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.ContestantData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.ArrayList;
import java.util.Locale;

public class EnteredContestsActivity extends BroadcastFragmentActivity {

    /**
     * Used as the log tag and also passed as the calling entity when alerts are created, so the
     * ALERT_FRAGMENT_RESULT branch acts only on alerts raised by this screen.
     */
    public final String TAG = getClass().getSimpleName();

    /**
     * Cache directory name and thumbnail size used by the image fetcher.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Pixel size read from a dimension resource in createControlReferences, before the fetcher is
     * built with it.
     */
    private int mImageThumbSize;

    // Loads the list images in the background and caches them.
    private SonarImageFetcher mImageFetcher;

    //UI Components
    private TextView titleTextView;
    private ListView enteredContestsListView;
    private ProgressBar enteredContestsProgressBar;
    private ProgressBar voteProgressBar;

    /**
     * The alert currently on screen, or null when none is shown; dismissAlertFloatingFragment
     * removes it before any new alert is assigned.
     */
    private AlertFloatingFragment alertFloatingFragment;

    /**
     * Stays null when the launching intent has no CATCH_IDX extra; it is sent to the service
     * unchanged either way.
     */
    private String catchIdx;
    /**
     * Starts empty so the size check in onResume triggers the first load. After a successful load
     * it refers to the same list object as AppInstanceData.enteredContestsContestantArrayList, not
     * a copy.
     */
    private ArrayList<ContestantData> contestantList = new ArrayList<ContestantData>();
    /**
     * Ends with "/", so getView can append an image name and a size suffix directly.
     */
    private String contestImagesDirectoryUrl;

    private boolean isDeviceTablet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entered_contests);

        // Runs before any server request, so catchIdx is set by the time onResume calls
        // loadContestEntriesForCatch.
        decodeExtras();
        contestImagesDirectoryUrl = Constants.CONTEST_IMAGE_SERVER_URL + Constants.CONTEST_ENTRIES_DIR + "/";

        //See if the device on which the app is running is a large screen (tablet) or small device.
        isDeviceTablet = NewCommonFunctions.checkIfDeviceIsTablet(this.getApplicationContext());
        
        // Must run in onCreate, because onResume and onPause call mImageFetcher at once and the
        // loading code uses the progress bars found here.
        createControlReferences();
    }

    /**
     * Copies the catch index from the launching intent; without the extra the field keeps its
     * previous value.
     */
    private void decodeExtras() {
        if (getIntent().hasExtra("CATCH_IDX")) {
            catchIdx = getIntent().getStringExtra("CATCH_IDX");
        }
    }

    /**
     * The progress bar stays visible until performBroadcastAction receives a finish or error
     * broadcast for GetEnteredContestByCatchIDXIntentService. The outgoing extra key is
     * "CATCHIDX", while the incoming one read in decodeExtras is "CATCH_IDX".
     */
    private void loadContestEntriesForCatch() {
        enteredContestsProgressBar.setVisibility(View.VISIBLE);

        Intent intent = new Intent(this, GetDataFromServerServices.GetEnteredContestByCatchIDXIntentService.class);
        intent.putExtra("CATCHIDX", catchIdx);
        startService(intent);
    }

    private void createControlReferences() {
        //Set the screen title.
        titleTextView = (TextView)findViewById(R.id.titleTextView);
        titleTextView.setText(getResources().getString(R.string.entered_contests));

        enteredContestsListView = (ListView)findViewById(R.id.enteredContestsListView);
        enteredContestsProgressBar = (ProgressBar)findViewById(R.id.enteredContestsProgressBar);
        voteProgressBar = (ProgressBar)findViewById(R.id.voteProgressBar);

        //Initialize mImageThumbSize for SonarImageFetcher
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_smallthumbnail_size);

        //Define SonarImageCacheParams and setup the image fetcher for a particular activity.
        SonarImageCache.SonarImageCacheParams mCacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
        // The fraction of the memory class given to the in-memory bitmap cache; 0.25f means a
        // quarter.
        mCacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of mem class

        mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
        mImageFetcher.setLoadingImage(null);
        // Attaches the disk and memory cache under the "thumbs" directory through the fragment
        // manager. closeCache in onDestroy and flushCache in onPause rely on this.
        mImageFetcher.addImageCache(getSupportFragmentManager(), mCacheParams);
    }

    /**
     * Called on the finish broadcast and reads the list the service left in AppInstanceData. When
     * that list is empty, contestantList keeps its old value and a "no entries" alert is shown
     * instead. The list view is then left as it was, and the next onResume may request the entries
     * again.
     */
    private void updateEnteredContestsList() {
        if (AppInstanceData.enteredContestsContestantArrayList.size() > 0) {
            contestantList = AppInstanceData.enteredContestsContestantArrayList;
            // A new adapter is built on each successful load rather than updating an existing one.
            ContestantAdapter contestantAdapter = new ContestantAdapter(this, contestantList);
            enteredContestsListView.setAdapter(contestantAdapter);
        } else {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enteredContestsActivityMainRelativeLayout, 50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.there_are_no_entries_for_this_contest), this, TAG);
        }
    }

    /**
     * Opens the detail screen for one entry, passing the whole ContestantData object as an intent
     * extra.
     */
    private void didPressView(ContestantData contestantData) {
        Intent intent = new Intent(this, ContestEntryDetailActivity.class);
        intent.putExtra("CONTESTANT_DATA", contestantData);
        startActivity(intent);
    }

    /**
     * Sends one vote for the given entry. A null entry is ignored. A second press is ignored while
     * AppInstanceData.isBusySubmitingVote is true, and that flag is static, so it also blocks
     * votes from other screens. Every vote outcome handled in performBroadcastAction, whether
     * success, error or session error, sets it back to false.
     */
    private void didPressVote(ContestantData contestantData) {
        if (contestantData != null) {
            if (AppInstanceData.isBusySubmitingVote) {
                return; //A vote is already being submitted.
            }

            // Returns false when offline, after showing the no-connection alert; the busy flag is
            // not set, so the user can press again later.
            if (showAlertIfNoConnection(true)) {
                voteProgressBar.setVisibility(View.VISIBLE);
                dismissAlertFloatingFragment();

                // Set before the service starts, so a quick second tap cannot send a duplicate
                // vote.
                AppInstanceData.isBusySubmitingVote = true;
                Intent sendTime = new Intent(this, GetDataFromServerServices.VoteForContestantIntentService.class);
                sendTime.putExtra("ENTRYID", contestantData.pkContestant);
                startService(sendTime);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Close the cache and background thread used for image loading
        mImageFetcher.closeCache();
    }

    @Override
    public void onStart() {
        super.onStart();

        //Tracker to help log all activities in the app.
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Entered Contests Screen");
    }

    @Override
    public void onResume() {
        super.onResume();

        //Load fishhunter anonymous profile image and save in AppInstanceData for future reference. All users who do not have a profile image will use
        // a single instance of the fishhunter image created in AppInstanceData.
        NewCommonFunctions.loadAnonymousFishhunterImage(this);
        // Runs on each resume before the list logic, so the shared AppInstanceData state read
        // below is in a usable state.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);

        // Undoes setExitTasksEarly(true) from onPause, so image loads started from getView are
        // carried out again.
        mImageFetcher.setExitTasksEarly(false);
        AppInstanceData.isAppInForeground = true;

        //While the list is still empty, load the entries.
        if (contestantList.size() == 0) {
            // Only triggers while nothing has been loaded. After an empty result or an error,
            // returning to the screen retries the request.
            loadContestEntriesForCatch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //Save Application instance data.
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;

        // Pending loads are let go by clearing pause, ended early by the exit flag, and cached
        // data is written out before the screen is hidden.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    /**
     * Returns true only when IOUtils reports connectivity. With showAlert true, an offline result
     * also replaces any current alert with the no-connection message.
     */
    private boolean showAlertIfNoConnection(boolean showAlert) {
        boolean connectionAvailable = false;

        if (!IOUtils.checkConnectivity(this)) {
            connectionAvailable = false;
            if (showAlert)
                displayNoConnectionAlert();
        } else {
            connectionAvailable = true;
        }

        return connectionAvailable;
    }

    private void displayNoConnectionAlert() {
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enteredContestsActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);
    }

    /**
     * Safe to call when no alert is shown; nulling the field keeps later calls from removing the
     * same fragment twice.
     */
    private void dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    @Override
    public void performBroadcastAction(Context context, Intent intent, String action) {
        String errorEntity;

        // Both session errors are handled the same way; the warning comes from NewCommonFunctions
        // instead of the plain OK alert.
        if (action.equals("Undefined SessionID") || action.equals("Invalid SessionID")) {
            errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if (errorEntity.equals("GetEnteredContestByCatchIDXIntentService")) {
                enteredContestsProgressBar.setVisibility(View.INVISIBLE);
                dismissAlertFloatingFragment();
                alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.enteredContestsActivityMainRelativeLayout, TAG);
            }
            else if (errorEntity.equals("VoteForContestantIntentService")) {
                AppInstanceData.isBusySubmitingVote = false;
                voteProgressBar.setVisibility(View.INVISIBLE);
                dismissAlertFloatingFragment();
                alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.enteredContestsActivityMainRelativeLayout, TAG);
            }
        }
        else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            dismissAlertFloatingFragment();
            // Shows the pushed notification's "message" extra in an OK alert titled as a new
            // notification.
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enteredContestsActivityMainRelativeLayout, 50, getResources().getString(R.string.new_notification),
                    intent.getExtras().getString("message"), this, TAG);
        }
        else if (action.equals("ALERT_FRAGMENT_RESULT")) {
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            // Alerts raised by other screens carry a different calling entity and are left alone
            // here.
            if (callingEntity.equals(TAG)) {
                String result = intent.getStringExtra("RESULT");
                // Both OK and the dismiss request simply remove the current alert; other results
                // are ignored.
                if (result.equals("OK")) {
                    dismissAlertFloatingFragment();
                }
                else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }
        }
        else if (action.equals("ERROR_WITH_STRING")) {
            // Defaults to an empty string, so when the "error" extra is missing the upper-casing
            // below still works and the alert shows an empty message.
            String errorMsg = "";
            errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if (intent.hasExtra("error"))
                errorMsg = intent.getStringExtra("error");
            if (errorEntity.equals("GetEnteredContestByCatchIDXIntentService")) {
                enteredContestsProgressBar.setVisibility(View.INVISIBLE);
                dismissAlertFloatingFragment();

                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enteredContestsActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        errorMsg.toUpperCase(Locale.getDefault()), this, TAG);
            }
            else if (errorEntity.equals("VoteForContestantIntentService")) {
                AppInstanceData.isBusySubmitingVote = false;
                voteProgressBar.setVisibility(View.INVISIBLE);

                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enteredContestsActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        errorMsg.toUpperCase(Locale.getDefault()), this, TAG);
            }
        }
        else if (action.equals("ERROR_NO_STRING")) {
            errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if (errorEntity.equals("GetEnteredContestByCatchIDXIntentService")) {
                enteredContestsProgressBar.setVisibility(View.INVISIBLE);
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enteredContestsActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_entered_contests), this, TAG);
            }
            else if (errorEntity.equals("VoteForContestantIntentService")) {
                AppInstanceData.isBusySubmitingVote = false;
                voteProgressBar.setVisibility(View.INVISIBLE);

                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enteredContestsActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occur_while_voting_for_this_entry), this, TAG);
            }
        }
        else if (action.equals("DID_FINISH_GET_ENTEREDCONTESTS_BY_CATCHIDX")) {
                // The progress bar is hidden before the list is bound, including when the result
                // is empty.
                enteredContestsProgressBar.setVisibility(View.INVISIBLE);
                updateEnteredContestsList();
        }
        else if (action.equals("DID_FINISH_VOTE_FOR_ENTRY")) {
                // Clears the busy flag first, so the user can vote again once the success alert is
                // shown.
                AppInstanceData.isBusySubmitingVote = false;
                voteProgressBar.setVisibility(View.INVISIBLE);

                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.enteredContestsActivityMainRelativeLayout, 50, getResources().getString(R.string.congratulation),
                        getResources().getString(R.string.you_have_successfully_voted_for_this_entry), this, TAG);
        }
    }

    /**
     * Binds each ContestantData to a row built from one of two layouts, chosen by isDeviceTablet.
     * It uses the activity's mImageFetcher, contestImagesDirectoryUrl and click handlers, so it
     * only works as an inner class of this activity. The context passed in must be an Activity,
     * because getView casts it to get a layout inflater.
     */
    private class ContestantAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<ContestantData> contestantList;
        private AbsListView.LayoutParams mImageViewLayoutParams;

        public ContestantAdapter(Context mContext, ArrayList<ContestantData> contestantList) {
            super();

            this.mContext = mContext;
            this.contestantList = contestantList;
            // One layout params instance is shared by every image view this adapter creates; both
            // dimensions fill the placeholder layout.
            this.mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getCount() {
            return contestantList.size();
        }

        @Override
        public Object getItem(int position) {
            return contestantList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id comes from the item's hashCode rather than its position.
            return contestantList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContestantViewHolder viewHolder;
            final ContestantData contestantData = contestantList.get(position);

            // Rows are inflated only when the list has no recycled view; otherwise the stored
            // holder is reused with the image views already inside it.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity)this.mContext).getLayoutInflater();

                //This is a small device, use default resource identifier for the entereed contests list item layout.
                if (!isDeviceTablet) {
                    convertView = inflater.inflate(R.layout.list_item_entered_contest, parent, false);
                } else {//This is a tablet device, use resource identifier for larger sized screens for the entereed contests list item layout.
                    convertView = inflater.inflate(R.layout.list_item_entered_contest_large, parent, false);
                }

                viewHolder = new ContestantViewHolder();
                viewHolder.enteredContestTitleTextView = (TextView)convertView.findViewById(R.id.enteredContestTitleTextView);
                viewHolder.contestImageViewLinearLayout = (LinearLayout)convertView.findViewById(R.id.contestImageViewLinearLayout);

                // The recycling image views are made in code and added to the placeholder
                // LinearLayouts once per inflated row, so a reused row never gets a second image
                // view.
                viewHolder.contestImageView = new SonarRecyclingImageView(mContext);
                viewHolder.contestImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                viewHolder.contestImageView.setLayoutParams(mImageViewLayoutParams);
                viewHolder.contestImageViewLinearLayout.addView(viewHolder.contestImageView);

                viewHolder.contestantUserNameTextView = (TextView)convertView.findViewById(R.id.contestantUserNameTextView);
                viewHolder.contestantImageViewLinearLayout = (LinearLayout)convertView.findViewById(R.id.contestantImageViewLinearLayout);

                viewHolder.contestantImageView = new SonarRecyclingImageView(mContext);
                viewHolder.contestantImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                viewHolder.contestantImageView.setLayoutParams(mImageViewLayoutParams);
                viewHolder.contestantImageViewLinearLayout.addView(viewHolder.contestantImageView);

                viewHolder.contestantStoryTextView = (TextView)convertView.findViewById(R.id.contestantStoryTextView);
                viewHolder.voteImageView= (ImageView)convertView.findViewById(R.id.voteImageView);
                viewHolder.viewImageView = (ImageView)convertView.findViewById(R.id.viewImageView);

                viewHolder.moreResultsRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.moreResultsRelativeLayout);
                viewHolder.moreResultsImageView = (ImageView)convertView.findViewById(R.id.moreResultsImageView);
                
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ContestantViewHolder)convertView.getTag();
            }

            if (contestantData != null) {
                if (contestantData.contestData != null)
                    viewHolder.enteredContestTitleTextView.setText(contestantData.contestData.contestName);

                // Cleared first, so a recycled row does not show the previous entry's picture
                // while the new one loads.
                viewHolder.contestImageView.setImageBitmap(null);
                final String entryImageNameString = contestantData.entryImageNameString;
                if (CommonFunctions.checkForNonEmptyAndNonNullString(entryImageNameString)) {
                    // For example, an entry image named fish1.jpg gives contestImagesDirectoryUrl
                    // + "fish1.jpg/size/160"; profile pictures below use the same base with
                    // "/size/100".
                    String contestImageUrl = contestImagesDirectoryUrl + entryImageNameString + "/size/160";
                    mImageFetcher.loadImage(contestImageUrl, viewHolder.contestImageView);
                } else if (AppInstanceData.anonymousFishhunterImage != null){
                    viewHolder.contestImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                }

                viewHolder.contestantImageView.setImageBitmap(null);
                final String imageNameToCheckContestant = contestantData.userProfileImageName;
                // The name "default_pic.jpg" counts as having no profile picture, so the shared
                // anonymous image is shown instead. If that image is not loaded yet, the view
                // stays empty.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(imageNameToCheckContestant) && !imageNameToCheckContestant.equals("default_pic.jpg")) {
                    String contestantImageUrl = contestImagesDirectoryUrl + imageNameToCheckContestant + "/size/100";
                    mImageFetcher.loadImage(contestantImageUrl, viewHolder.contestantImageView);
                    Log.d(TAG, "imageNameToCheckContestant " + imageNameToCheckContestant);
                } else if (AppInstanceData.anonymousFishhunterImage != null){
                    viewHolder.contestantImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                }

                //If a valid imagename exist set onclick listener on the image to view full screen.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(entryImageNameString) && !entryImageNameString.equals("default_pic.jpg")) {
                    viewHolder.contestImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String imageName = entryImageNameString;

                            if (CommonFunctions.checkForNonEmptyAndNonNullString(imageName)) {
                                Intent intent = new Intent(EnteredContestsActivity.this, PictureActivity.class);

                                intent.putExtra("IMAGE_MODE", 3);
                                intent.putExtra("IMAGE_NAME", imageName);
                                intent.putExtra("CONTEST_IMAGE_DIR", "api/entries/image/src");
                                intent.putExtra("IS_CONTEST_ENTRY", true);

                                // A cached image opens at once. Otherwise PictureActivity starts
                                // only when a connection exists; when offline, the no-connection
                                // alert is shown instead.
                                if (CommonFunctions.checkForFileInCache(imageName, CommonFunctions.getCacheDir(EnteredContestsActivity.this)))
                                    startActivity(intent);
                                else if (showAlertIfNoConnection(true))
                                    startActivity(intent);
                            }
                        }
                    });
                }
                else {
                    viewHolder.contestImageView.setOnClickListener(null);
                }

                //If a valid contestant imagename exist set onclick listener on the image to view full screen.
                final String entryImageContestantName = contestantData.userProfileImageName;
                // Same rule as the entry image, applied to the contestant's profile picture, which
                // is opened through the same contest-entry image path.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(entryImageContestantName) && !entryImageContestantName.equals("default_pic.jpg")) {
                    viewHolder.contestantImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String imageName = entryImageContestantName;

                            if (CommonFunctions.checkForNonEmptyAndNonNullString(imageName)) {
                                Intent intent = new Intent(EnteredContestsActivity.this, PictureActivity.class);

                                intent.putExtra("IMAGE_MODE", 3);
                                intent.putExtra("IMAGE_NAME", imageName);
                                intent.putExtra("CONTEST_IMAGE_DIR", "api/entries/image/src");
                                intent.putExtra("IS_CONTEST_ENTRY", true);

                                if (CommonFunctions.checkForFileInCache(imageName, CommonFunctions.getCacheDir(EnteredContestsActivity.this)))
                                    startActivity(intent);
                                else if (showAlertIfNoConnection(true))
                                    startActivity(intent);
                            }
                        }
                    });
                }
                else {
                    viewHolder.contestantImageView.setOnClickListener(null);
                }

                // A null or empty user name becomes "", so the upper-casing on the next line
                // cannot fail.
                String contestantNameString = contestantData.userNameString;
                if (CommonFunctions.checkForNonEmptyAndNonNullString(contestantNameString))
                    contestantNameString = contestantData.userNameString;
                else
                    contestantNameString = "";

                viewHolder.contestantUserNameTextView.setText(contestantNameString.toUpperCase(Locale.getDefault()));
                viewHolder.contestantStoryTextView.setText(contestantData.contestNoteString);

                // New listeners are attached on every getView, so each captures the contestantData
                // of the row currently bound and not of the item the recycled row last showed.
                viewHolder.voteImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                    @Override
                    public boolean onSuccessfulClick() {
                        didPressVote(contestantData);

                        // Returns false from onSuccessfulClick here, just as the view listener
                        // below does.
                        return false;
                    }
                });

                viewHolder.viewImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                    @Override
                    public boolean onSuccessfulClick() {
                        didPressView(contestantData);
                        return false;
                    }
                });
            }

            return convertView;
        }
    }

    //
    //A view holder class for custom list adapter has 2 main advantages:
    //1. Avoiding repeated findViewById() calls, which are expensive.
    //2. Avoiding unnecessary creation of objects.
    //
    public class ContestantViewHolder {
        //UI Components for a List Item.
        public TextView enteredContestTitleTextView;
        public LinearLayout contestImageViewLinearLayout;
        public ImageView contestImageView;
        public TextView contestantUserNameTextView;
        public LinearLayout contestantImageViewLinearLayout;
        public ImageView contestantImageView;
        public TextView contestantStoryTextView;
        public ImageView voteImageView;
        public ImageView viewImageView;

        public RelativeLayout moreResultsRelativeLayout;
        public ImageView moreResultsImageView;
    }

}
