/*
 * Shows one user's catches in a pull-to-refresh list or, when started for a contest, lets the user
 * pick one catch and returns it to the caller. onResume asks a background service for the list,
 * and the answer arrives as an app-internal broadcast handled by performBroadcastAction. That
 * method takes the list from the shared AppInstanceData, or for the signed-in user's own catches
 * reloads it from the local database, then binds it through the inner adapter. Tapping a row opens
 * catch details, whose result edits, replaces or deletes rows here. The image fetcher built in
 * createControlReferences is shared by all rows and must exist before onResume, onPause and
 * onDestroy run.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.customViews.SonarRoundedRecyclingImageView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.CommentData;
import com.velnevel.fishhunter.data.LikeData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Locale;

public class RefreshCatchesActivity extends FragmentActivity {

    /**
     * Simple class name, used as the log tag and passed to every alert as the calling entity that
     * ALERT_FRAGMENT_RESULT broadcasts are checked against.
     */
    private final String TAG = this.getClass().getSimpleName();

    private RelativeLayout backButtonRelativeLayout;

    private RelativeLayout refreshCatchesMainRelativeLayout;

    /**
     * The one alert this activity keeps a handle to; most display paths dismiss it before storing
     * a new one here.
     */
    private AlertFloatingFragment alertFloatingFragment;

    /**
     * Measured width of the root layout in pixels, set once by the layout listener in onCreate; it
     * stays 0 until the first layout pass and sizes each row's image area in getView.
     */
    private int viewWidth;

    /**
     * Catches currently bound to the list; null means no load has finished yet, which makes
     * onResume request the first page.
     */
    private ArrayList<CatchData> catchDataList = null;

    private RefreshCatchesAdapter refreshCatchesAdapter;

    /**
     * Both are read from the launching Intent. While userIDX is empty no catches request is sent,
     * and userIDX is compared as a string with the signed-in user's id in performBroadcastAction.
     */
    private String userIDX = "";
    private String userScreenName = "";

    /**
     * Recreated and registered in each onResume and unregistered in onPause, so broadcasts are
     * handled only while the activity is in the foreground.
     */
    private BroadcastReceiver mReceiver;

    /**
     * Page number sent with the next catches request; it starts at 1, is reset to 1 by a pull, and
     * is replaced by a positive NEXT_PAGE from a result broadcast.
     */
    private int nextPageForCatches = 1;

    //SONAR IMAGE VARIABLES
    private int mImageThumbSize;
    /**
     * Created in createControlReferences; it loads server thumbnails into the rows' image views
     * and is paused, flushed and closed by the lifecycle methods.
     */
    private SonarImageFetcher mImageFetcher;
    /**
     * Base URL prefixed to each thumbnail name passed to mImageFetcher.
     */
    private String directoryUrl;
    private static final String IMAGE_CACHE_DIR = "thumbs";

    private PullToRefreshListView refreshCatchesListView;

    /**
     * Shown while a server request or database read runs; hidden by loadAdapterAndRefreshList or
     * by any of the error actions in performBroadcastAction.
     */
    private ProgressBar refreshCatchesProgressBar;

    //region STANDARD VIEW FUNCTIONS
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_refresh_catches);

        // decodeExtras runs before createControlReferences because the title built there uses
        // userScreenName.
        decodeExtras();

        directoryUrl = Constants.IMAGES_URL;

        // This also builds mImageFetcher, which onResume dereferences right after onCreate
        // returns.
        createControlReferences();

        refreshCatchesMainRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so viewWidth comes from
                        // the first layout pass only and later passes do not update it.
                        NewCommonFunctions.removeGlobalLayoutListener(refreshCatchesMainRelativeLayout, this);

                        viewWidth = refreshCatchesMainRelativeLayout.getMeasuredWidth();
                    }
                }
        );
    }

    /**
     * Precondition: the launching Intent carries an extras bundle, since getExtras() is
     * dereferenced without a null check. Each key is optional; missing keys leave the field
     * defaults of an empty string and false.
     */
    private void decodeExtras() {
        if (getIntent().getExtras().containsKey("USER_IDX")) {
            userIDX = getIntent().getExtras().getString("USER_IDX");
        }

        if (getIntent().getExtras().containsKey("USER_SCREEN_NAME")) {
            userScreenName = getIntent().getExtras().getString("USER_SCREEN_NAME");
        }

        if (getIntent().getExtras().containsKey("IS_FOR_CONTEST")) {
            isForContest = getIntent().getBooleanExtra("IS_FOR_CONTEST", false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with addImageCache in createControlReferences; the cache is closed only when the
        // activity is destroyed, while onPause only flushes it.
        mImageFetcher.closeCache();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The receiver goes away first, so a catches result that arrives while paused is not
        // handled; if catchDataList is still null, the next onResume sends the request again.
        unregisterReceiver();

        //SAVE CURRENT STATUS OF APP
        NewCommonFunctions.saveAppInstanceData(this);
        // App-wide foreground flag, set back to true in onResume.
        AppInstanceData.isAppInForeground = false;

        //SONAR RELATED CODE
        mImageFetcher.setPauseWork(false);
        // exitTasksEarly is set here and cleared in onResume, so the two calls must stay paired.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onStart() {
        super.onStart();

        NewCommonFunctions.sendGoogleAnalyticsData(this, "Refresh Catches Screen");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering before the request below means the receiver is already listening when the
        // service's answer is broadcast.
        registerReceiver();
        //CHECK IF APP HAS BEEN FORCE QUIT AND RELOADED IN BACKGROUND AND RESET IF NECESSARY
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);

        //INSTANCE VARIABLES
        AppInstanceData.isAppInForeground = true;

        //SONAR RELATED
        mImageFetcher.setExitTasksEarly(false);

        // Only a resume with no list loaded yet fetches; later resumes keep the current rows.
        if (catchDataList == null) {
            getUserCatchesFromServer();
        }

        // In contest mode this replaces the user-name title from createControlReferences on each
        // resume.
        if (isForContest) {
            titleTextView.setText(getResources().getString(R.string.select_an_image));
        }
    }

    private void registerReceiver() {
        // Only this action is received; the real event travels in the broadcastAction extra, and
        // intents without it are ignored.
        IntentFilter mIntentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //DO BROADCAST ACTION
                String broadcastAction = intent.getStringExtra("broadcastAction");
                if (broadcastAction != null) {
                    performBroadcastAction(context, intent, broadcastAction);
                }
            }
        };
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        ContextCompat.registerReceiver(this, mReceiver, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver() {
        // Calls the platform unregisterReceiver overload that takes a receiver, not this
        // no-argument method.
        unregisterReceiver(mReceiver);
    }
    //endregion

    //region ALERT FUNCTIONS
    private void dismissAlertFloatingFragment() {
        // With no alert showing this does nothing; clearing the field lets the next caller store a
        // new alert.
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    /**
     * Returns whether the device reports connectivity; with showAlert true, an offline result also
     * shows the no-connection alert.
     */
    private boolean checkForValidConnection(boolean showAlert) {
        if (IOUtils.checkConnectivity(this) == false) {
            if (showAlert) {
                displayNoConnectionAlert();
            }

            return false;
        }

        return true;
    }

    private void displayNoConnectionAlert() {
        //DISMISS POSSIBLE ALREADY VISIBLE FRAGMENT
        dismissAlertFloatingFragment();

        // The TAG passed here is the value performBroadcastAction compares CALLING_ENTITY with
        // when an alert reports its result.
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.refreshCatchesMainRelativeLayout,
                50,
                getResources().getString(R.string.sorry),
                getResources().getString(R.string.you_need_a_valid_internet_connection),
                this,
                TAG);
    }
    //endregion

    //region SERVER FUNCTIONS
    private void getUserCatchesFromServer() {
        // No request is sent when offline or when no user id was passed. The progress bar shown
        // here is hidden only by a result or error broadcast; offline, a pull is closed here.
        if (checkForValidConnection(true)) {
            if (CommonFunctions.checkForNonEmptyAndNonNullString(userIDX)) {
                //SHOW PROGRESSBAR
                refreshCatchesProgressBar.setVisibility(View.VISIBLE);

                // The user id and page go to the catches service as string extras; for example the
                // third page is sent as "3".
                Intent serverServiceIntent = new Intent(this, GetDataFromServerServices.GetCatchesForUserIntentService.class);
                serverServiceIntent.putExtra("USER_IDX", userIDX);
                serverServiceIntent.putExtra("PAGE_NUMBER", String.valueOf(nextPageForCatches));
                startService(serverServiceIntent);
            }
        } else {
            refreshCatchesListView.onRefreshComplete();
        }
    }
    //endregion

    //region GUI FUNCTIONS
    private TextView pullToRefreshText;

    private TextView pullToRefreshSubText;

    private ImageView backButtonImageView;

    private TextView titleTextView;

    /**
     * Finds views, wires listeners, sets the title and builds the image cache and fetcher; it must
     * run before any lifecycle method that touches mImageFetcher or the list view.
     */
    private void createControlReferences() {
        refreshCatchesMainRelativeLayout = (RelativeLayout)findViewById(R.id.refreshCatchesMainRelativeLayout);

        refreshCatchesListView = (PullToRefreshListView)findViewById(R.id.refreshCatchesListView);
        refreshCatchesListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBaseListView) {
                Log.d(TAG, "being refreshed");
                // A pull always restarts at page 1, so any page taken from earlier responses is
                // discarded before the request.
                nextPageForCatches = 1;
                getUserCatchesFromServer();
            }
        });

        refreshCatchesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (catchDataList != null) {
                    // Clicked positions are one ahead of list indexes, so position 3 selects
                    // catchDataList index 2.
                    if (catchDataList.size() > position - 1) {
                        Object object = catchDataList.get(position - 1);

                        // Exact class match: only plain CatchData entries react to a tap, and
                        // subclasses are ignored.
                        if (object.getClass().equals(CatchData.class)) {
                            CatchData newCatchData = (CatchData)object;
                            // In contest mode the chosen catch goes back to the caller with image
                            // index 0 instead of opening details.
                            if (isForContest) {
                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);
                                intent.putExtra("CATCH_DATA", newCatchData);
                                intent.putExtra("SELECT_CATCH_IMAGE_INDEX", 0);
                                finish();
                            } else {
                                goToCatchDetails(newCatchData);
                            }
                        }
                    }
                }
            }
        });

        refreshCatchesProgressBar = (ProgressBar)findViewById(R.id.refreshCatchesProgressBar);

        pullToRefreshText = (TextView)findViewById(R.id.pull_to_refresh_text);
        // The pull-to-refresh header labels are recoloured white here.
        pullToRefreshText.setTextColor(getResources().getColor(R.color.white));
        pullToRefreshSubText = (TextView)findViewById(R.id.pull_to_refresh_sub_text);
        pullToRefreshSubText.setTextColor(getResources().getColor(R.color.white));

        backButtonRelativeLayout = (RelativeLayout)findViewById(R.id.backButtonRelativeLayout);
        backButtonRelativeLayout.setVisibility(View.VISIBLE);
        backButtonImageView = (ImageView)findViewById(R.id.backButtonImageView);
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();

                return false;
            }
        });

        titleTextView = (TextView)findViewById(R.id.titleTextView);
        String titleString = "";
        // Two word orders: when checkIfMustReverseGrammer is true, the s_catches text comes first,
        // then a space and the name; otherwise the name is followed directly by the s_catches text
        // with no space added.
        if (NewCommonFunctions.checkIfMustReverseGrammer()) {
            titleString = getString(R.string.s_catches) + " " + userScreenName;
        } else {
            titleString = userScreenName + getString(R.string.s_catches);
        }
        titleTextView.setText(titleString);

        // Thumbnail size in pixels from the image_bigthumbnail_size dimension, handed to the
        // fetcher constructor.
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_bigthumbnail_size);

        //Fetch and prepare cache for images
        SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

        mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
        // No loading placeholder from the fetcher; getView sets its own default drawables before
        // each load.
        mImageFetcher.setLoadingImage(null);
        mImageFetcher.addImageCache (getSupportFragmentManager(), cacheParams);
    }

    private void didPressBackButton() {
        onBackPressed();
    }
    //endregion

    //region BROADCAST FUNCTIONS
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
        // Every error action hides the progress bar. An alert appears, and a pull is closed, only
        // when the error came from the catches service.
        if (broadcastAction.equals("ERROR_WITH_STRING")) {
            // ERROR_ENTITY is dereferenced without a check, so every error broadcast must name the
            // service that failed.
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");

            if (errorEntity.equals("GetCatchesForUserIntentService")) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.refreshCatchesMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_this_users_catches),
                        this,
                        TAG);
                refreshCatchesListView.onRefreshComplete();
            }
            refreshCatchesProgressBar.setVisibility(View.INVISIBLE);
        } else if (broadcastAction.equals("ERROR_NO_STRING")) {
            // Handled exactly like ERROR_WITH_STRING.
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");

            if (errorEntity.equals("GetCatchesForUserIntentService")) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.refreshCatchesMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_this_users_catches),
                        this,
                        TAG);
                refreshCatchesListView.onRefreshComplete();
            }
            refreshCatchesProgressBar.setVisibility(View.INVISIBLE);
        } else if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");

            // Only results from alerts this activity created are acted on, and both OK and a
            // dismiss request simply remove the alert.
            if (callingEntity.equals(TAG)) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("OK")) {
                    dismissAlertFloatingFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }
        } else if (broadcastAction.equals("DID_FINISH_GETTING_CATCHES_FOR_USER")) {
            //SMOOTH REFRESH LIST VIEW
            if (refreshCatchesListView.isRefreshing()) {
                // Closes the pull header only when a pull started this load; a load started from
                // onResume has no header to close.
                refreshCatchesListView.onRefreshComplete();
                Log.d(TAG, "onRefreshComplete");
            }

            if (intent.hasExtra("NEXT_PAGE")) {
                // Non-positive pages are ignored: NEXT_PAGE 4 sets the next request to page 4,
                // while 0 leaves the current value.
                int nextPage = intent.getIntExtra("NEXT_PAGE", 1);
                if (nextPage > 0) {
                    nextPageForCatches = nextPage;
                }
            }
            Log.d(TAG, "nextPageForCatches " + nextPageForCatches);

            // The list is read from shared AppInstanceData, not from the intent.
            catchDataList = AppInstanceData.refreshCatchesArray;

            // When viewing the signed-in user, the list is replaced by catches from the local
            // database, read off the main thread, and the progress bar stays up until that read
            // ends. Other users' lists are bound directly from the server data.
            if (userIDX.equals(String.valueOf(AppInstanceData.myUserInfo.getUseridx()))) {
                Log.d(TAG, "LoadCatchesFromDatabaseAndRefreshList\t");
                refreshCatchesProgressBar.setVisibility(View.VISIBLE);
                new LoadCatchesFromDatabaseAndRefreshList().execute();
            } else {
                loadAdapterAndRefreshList();
            }
        } else if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            // A push notification message is shown as an alert and replaces whatever alert was
            // open.
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.refreshCatchesMainRelativeLayout,
                    50,
                    getResources().getString(R.string.new_notification),
                    intent.getExtras().getString("message"),
                    this,
                    TAG);
        } else if (broadcastAction.equals("Undefined SessionID") || broadcastAction.equals("Invalid SessionID")) {
            // Both session-id errors drop the current alert whatever the ERROR_ENTITY; only the
            // catches service's error shows the session warning and closes a pull.
            dismissAlertFloatingFragment();

            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if (errorEntity.equals("GetCatchesForUserIntentService")) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.refreshCatchesMainRelativeLayout, TAG);
                refreshCatchesListView.onRefreshComplete();
            }
            refreshCatchesProgressBar.setVisibility(View.INVISIBLE);
        }
    }
    //endregion

    //region LOAD ADAPTER AND REFRESH FUNCTIONS
    private void loadAdapterAndRefreshList() {
        // A null or empty list creates no adapter, so any list already set stays on screen; the
        // progress bar is hidden either way.
        if (catchDataList != null && catchDataList.size() > 0) {
            refreshCatchesAdapter = new RefreshCatchesAdapter(this, catchDataList);
            refreshCatchesListView.setAdapter(refreshCatchesAdapter);
        }

        refreshCatchesProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Reloads the signed-in user's catches from the local database on a worker thread, then binds
     * them on the main thread.
     */
    private class LoadCatchesFromDatabaseAndRefreshList extends AsyncTask<Boolean, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... booleen) {
            Log.d(TAG, "doInBackground");
            // Runs off the main thread and writes catchDataList directly, passing page 1 and the
            // current Unix time in seconds to the database query.
            catchDataList = AppInstanceData.myFhDbHelper.getCatchesForUser(String.valueOf(AppInstanceData.myUserInfo.getUseridx()),
                    1,
                    NewCommonFunctions.getUnixTimestampInSeconds());

            // Always true, so onPostExecute always binds the new list.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Log.d(TAG, "onPostExecute");
            if (aBoolean) {
                loadAdapterAndRefreshList();
            }
        }
    }
    //endregion

    //region LIST VIEW FUNCTIONS
    private class CatchViewHolder {
        /**
         * Stored as each row's tag so a recycled row skips the view lookups and image-view
         * creation done on inflate.
         */
        public TextView usernameTextView;
        public RelativeLayout mainCatchRelativeLayout;
        public ImageView mainCatchImageView;
        public RelativeLayout listItemCatchImageContentRelativeLayout;
        public LinearLayout lastCommentLinearLayout;
        public RelativeLayout lastCommentorImageRelativeLayout;
        public ImageView lastCommentorImageView;
        public RelativeLayout userImageRelativeLayout;
        public ImageView userImageView;
        public TextView lastCommentTextView;
        public TextView locationNameTextView;
        public TextView weightTextView;
        public LinearLayout numberOfLikesLinearLayout;
        public TextView numberOfLikesTextView;
        public ImageView likeHeartImageView;
        public TextView numberOfCommentsTextView;
    }

    /**
     * Adapter over one list of catches; rows are inflated once and rebound on reuse.
     */
    private class RefreshCatchesAdapter extends BaseAdapter {

        private Context mContext;

        /**
         * The same list object as catchDataList when built by this activity, so in-place edits
         * there show after notifyDataSetChanged.
         */
        private ArrayList<CatchData> mCatchList;

        /**
         * One params object filling both dimensions, shared by all image views this adapter
         * creates.
         */
        private LinearLayout.LayoutParams mImageViewLayoutParams;

        public RefreshCatchesAdapter(Context c, ArrayList<CatchData> catchArrayList) {
            mContext = c;
            mCatchList = catchArrayList;

            mImageViewLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
        }

        @Override
        public int getCount() {
            return mCatchList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCatchList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the CatchData hash code, not from the position.
            return mCatchList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CatchViewHolder viewHolder;
            // A new row gets its programmatic image views and holder here; a recycled row reuses
            // the holder from its tag.
            if (convertView == null) {
                convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.list_item_catch_v2, parent, false);

                viewHolder = new CatchViewHolder();

                viewHolder.usernameTextView = (TextView)convertView.findViewById(R.id.usernameTextView);

                viewHolder.mainCatchRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.listItemCatchMainContentRelativeLayout);
                // Image area height is the measured root width less 20 dp; with viewWidth 1080 and
                // 20 dp converting to 60 px, the area is 1020 px tall.
                viewHolder.mainCatchRelativeLayout.getLayoutParams().height = viewWidth - NewCommonFunctions.dpToPx(20, mContext);
                viewHolder.mainCatchImageView = new SonarRecyclingImageView(mContext);
                viewHolder.mainCatchImageView.setLayoutParams(mImageViewLayoutParams);
                // The catch image is added as the last child, so the overlay layouts are brought
                // to the front again to draw above it.
                viewHolder.mainCatchRelativeLayout.addView(viewHolder.mainCatchImageView);

                viewHolder.listItemCatchImageContentRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.listItemCatchImageContentRelativeLayout);
                viewHolder.mainCatchRelativeLayout.bringChildToFront(viewHolder.listItemCatchImageContentRelativeLayout);
                // The overlay gets the same height so it covers the image area exactly.
                viewHolder.listItemCatchImageContentRelativeLayout.getLayoutParams().height = viewWidth - NewCommonFunctions.dpToPx(20, mContext);

                viewHolder.lastCommentLinearLayout = (LinearLayout)convertView.findViewById(R.id.lastCommentLinearLayout);
                viewHolder.mainCatchRelativeLayout.bringChildToFront(viewHolder.lastCommentLinearLayout);

                viewHolder.lastCommentorImageRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.lastCommentorImageRelativeLayout);
                // Rounded image views for the commenter and the catch owner are placed into their
                // container layouts the same way.
                viewHolder.lastCommentorImageView = new SonarRoundedRecyclingImageView(mContext);
                viewHolder.lastCommentorImageView.setLayoutParams(mImageViewLayoutParams);
                viewHolder.lastCommentorImageRelativeLayout.addView(viewHolder.lastCommentorImageView);

                viewHolder.userImageRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.userImageRelativeLayout);
                viewHolder.userImageView = new SonarRoundedRecyclingImageView(mContext);
                viewHolder.userImageView.setLayoutParams(mImageViewLayoutParams);
                viewHolder.userImageRelativeLayout.addView(viewHolder.userImageView);

                viewHolder.lastCommentTextView = (TextView)convertView.findViewById(R.id.lastCommentTextView);

                viewHolder.locationNameTextView = (TextView)convertView.findViewById(R.id.locationNameTextView);
                viewHolder.weightTextView = (TextView)convertView.findViewById(R.id.weightTextView);

                viewHolder.numberOfLikesLinearLayout = (LinearLayout)convertView.findViewById(R.id.numberOfLikesLinearLayout);
                viewHolder.numberOfLikesTextView = (TextView)convertView.findViewById(R.id.numberOfLikesTextView);
                viewHolder.likeHeartImageView = (ImageView)convertView.findViewById(R.id.likeHeartImageView);

                viewHolder.numberOfCommentsTextView = (TextView)convertView.findViewById(R.id.numberOfCommentsTextView);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CatchViewHolder)convertView.getTag();
            }

            // A null entry skips all binding below.
            final CatchData catchData = mCatchList.get(position);

            if (catchData != null) {
                //RESET ALL DEFAULTS
                viewHolder.mainCatchImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_catch_image));
                viewHolder.lastCommentorImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.anonymous_fishhunter_170x170));
                viewHolder.userImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.anonymous_fishhunter_170x170));

                if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getUserInfo().getUserScreenName())) {
                    viewHolder.usernameTextView.setText(catchData.getUserInfo().getUserScreenName());
                }

                //MAIN CATCH IMAGE
                boolean isReadyToUploadCatch = false;
                // An own catch with submission status 0 uses its in-memory bitmap rather than a
                // server thumbnail.
                if (catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx() && catchData.getSubmissionStatus() == 0) {
                    isReadyToUploadCatch = true;
                }

                // && binds tighter than ||, so the image is shown when a server name exists or
                // when the catch is own, unsent and has a bitmap; when both hold, the local bitmap
                // wins.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFirstImageName()) || isReadyToUploadCatch && catchData.getFirstImage() != null) {
                    if (isReadyToUploadCatch && catchData.getFirstImage() != null) {
                        // The 300x300 scaled copy feeds the rounded-corner version and is recycled
                        // right after, so only the rounded bitmap is kept.
                        Bitmap scaledCatchImage = Bitmap.createScaledBitmap( catchData.getFirstImage(), 300, 300, false);
                        Bitmap mainCatchImage = NewCommonFunctions.getRoundedCornerBitmap(scaledCatchImage, 12);
                        scaledCatchImage.recycle();

                        viewHolder.mainCatchImageView.setImageBitmap(mainCatchImage);
                    } else {
                        // Server images load from directoryUrl plus the huge-thumb variant of the
                        // first image name.
                        String hugeThumbImageName = CommonFunctions.getHugeThumbImageName(catchData.getFirstImageName());
                        mImageFetcher.loadImage(directoryUrl + hugeThumbImageName, viewHolder.mainCatchImageView);
                    }
                }

                //PROFILE IMAGE
                if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getUserInfo().getUserProfileImage())) {
                    // The owner's avatar uses the big-thumb variant of the profile image name.
                    String bigThumbImageName = CommonFunctions.getBigThumbImageName(catchData.getUserInfo().getUserProfileImage());
                    mImageFetcher.loadImage(directoryUrl + bigThumbImageName, viewHolder.userImageView);
                }

                //IF THERE IS A LAST COMMENT
                if (catchData.getLastComment() != null) {
                    CommentData lastComment = catchData.getLastComment();

                    if (CommonFunctions.checkForNonEmptyAndNonNullString(lastComment.commentString)) {
                        viewHolder.lastCommentLinearLayout.setVisibility(View.VISIBLE);

                        // Name and comment are joined by one space; for example, name Bo and
                        // comment nice give "Bo nice", bold over 0..2 and at 0.8 size over 2..7,
                        // which includes the space.
                        String finalString = lastComment.userInfo.getUserScreenName() + " " + lastComment.commentString;

                        SpannableString ss = new SpannableString(finalString);
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, lastComment.userInfo.getUserScreenName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(0.8f), lastComment.userInfo.getUserScreenName().length(), finalString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        viewHolder.lastCommentTextView.setText(ss);

                        //PROFILE IMAGE FOR COMMENTOR
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(lastComment.userInfo.getUserProfileImage())) {
                            String bigThumbImageName = CommonFunctions.getBigThumbImageName(lastComment.userInfo.getUserProfileImage());
                            mImageFetcher.loadImage(directoryUrl + bigThumbImageName, viewHolder.lastCommentorImageView);
                        }
                    } else {
                        // INVISIBLE rather than GONE, so the comment strip keeps its space in the
                        // row.
                        viewHolder.lastCommentLinearLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    viewHolder.lastCommentLinearLayout.setVisibility(View.INVISIBLE);
                }

                //LOCATION NAME
                if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchLocationName())) {
                    viewHolder.locationNameTextView.setText(catchData.getCatchLocationName());
                } else {
                    // Both branches set the text, so a recycled row never keeps a previous
                    // location.
                    viewHolder.locationNameTextView.setText(getString(R.string.unknown_location));
                }

                //WEIGHT
                String weightString = "";
                String unitLabelString = "";
                // Weights are kept in kilograms; imperial display converts them to pounds.
                float catchWeight = catchData.getCatchWeight();
                if (AppInstanceData.isMetric) {
                    // Locale.ENGLISH fixes the decimal separator as a dot, and %.1f rounds half
                    // up, so 1.25 shows as 1.3.
                    weightString = String.format(Locale.ENGLISH,"%.1f", catchWeight);
                    unitLabelString = getString(R.string.kgs);
                } else {
                    weightString = String.format(Locale.ENGLISH,"%.1f", NewCommonFunctions.convertKilogramsToPounds(catchWeight));
                    unitLabelString = getString(R.string.lbs);
                }

                // The formatted string is never empty, so the outcome depends only on the weight:
                // zero or below shows 0.0 with the unit label, for example -1 shows 0.0 rather
                // than -1.0.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(weightString)) {
                    if (catchWeight > 0.0f) {
                        viewHolder.weightTextView.setText(weightString + " " + unitLabelString);
                    } else {
                        viewHolder.weightTextView.setText("0.0 " + unitLabelString);
                    }
                }

                //NUMBER OF LIKES
                viewHolder.numberOfLikesTextView.setText("" + catchData.getNumberOfLikes());

                viewHolder.numberOfCommentsTextView.setText("" + catchData.getNumberOfComments());

                // The listener is replaced on every bind so it acts on this row's catch, not the
                // one the recycled view showed before.
                viewHolder.numberOfLikesLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        didPressLikeButton(catchData);
                    }
                });

                // The heart icon follows the catch's liked flag, which didPressLikeButton sets.
                if (catchData.isDidLike()) {
                    viewHolder.likeHeartImageView.setImageDrawable(getResources().getDrawable(R.drawable.like_red_19x17));
                } else {
                    viewHolder.likeHeartImageView.setImageDrawable(getResources().getDrawable(R.drawable.like_icon_21x19));
                }
            }

            return convertView;
        }
    }
    //endregion

    //region MISC. FUNCTIONS
    private boolean isForContest;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful catch-details results are handled, and their extras must be present
        // since getExtras() is dereferenced.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // CATCH_DETAILS_REQUEST_CODE is the request code used by goToCatchDetails.
                case Constants.CATCH_DETAILS_REQUEST_CODE:
                    // The branches exclude each other and are checked in this order, so a result
                    // with DELETE_CATCH is never treated as an update.
                    if (data.getExtras().containsKey("DELETE_CATCH")) {
                        Log.d(TAG, "DELETE_CATCH");
                        if (data.hasExtra("PK_MY_CATCHES")) {
                            Log.d(TAG, "PK_MY_CATCHES " + data.getIntExtra("PK_MY_CATCHES", 0));
                            // deleteCatchAndUpdateScreen ignores non-positive ids such as the
                            // default 0.
                            deleteCatchAndUpdateScreen(data.getIntExtra("PK_MY_CATCHES", 0));
                        }
                    } else if (data.hasExtra("UPDATED_CATCH")) {
                        Log.d(TAG, "UPDATED_CATCH");
                        if (data.hasExtra("PK_MY_CATCHES")) {
                            // The row is refreshed from the database by its local id before the
                            // success alert shows.
                            updateCatchForPkMyCatches(data.getIntExtra("PK_MY_CATCHES", 0));
                        }

                        dismissAlertFloatingFragment();
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.refreshCatchesMainRelativeLayout,
                                50,
                                getResources().getString(R.string.success),
                                getResources().getString(R.string.your_catch_was_successfully_updated),
                                this,
                                TAG);
                    } else if (data.hasExtra("NEW_CATCH_DATA")) {
                        // The returned catch replaces the row with the same server catch id.
                        CatchData newCatchData = (CatchData)data.getSerializableExtra("NEW_CATCH_DATA");

                        if (newCatchData != null) {
                            updateCatchList(newCatchData);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Reloads one catch from the local database and swaps it into the first row with the same
     * local id; with no match the list is unchanged. The adapter must already exist when a match
     * is found.
     */
    private void updateCatchForPkMyCatches(int pk_my_catches) {
        if (catchDataList != null) {
            CatchData catchData = AppInstanceData.myFhDbHelper.getCatchForPkMyCatches(pk_my_catches);

            for (int i = 0; i < catchDataList.size(); i++) {
                CatchData newCatchData = catchDataList.get(i);

                if (newCatchData.getPkMyCatches() == pk_my_catches) {
                    catchDataList.set(i, catchData);

                    refreshCatchesAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Replaces the first row whose server catch id equals the given catch's; with no match the
     * list is left as it is.
     */
    private void updateCatchList(CatchData catchData) {
        if (catchDataList != null) {
            for (int i = 0; i < catchDataList.size(); i++) {
                CatchData newCatchData = catchDataList.get(i);

                if (newCatchData.getFkCatch() == catchData.getFkCatch()) {
                    catchDataList.set(i, catchData);
                    refreshCatchesAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Ids of 0 or below do nothing. For a found catch, the row is removed and the database
     * deletion is tried; only if it succeeds is an upload pass requested to carry the change to
     * the server. The adapter is rebuilt and the success alert shown whether or not the catch was
     * found.
     */
    private void deleteCatchAndUpdateScreen(int pk_my_catches) {
        if (pk_my_catches > 0) {
            //REMOVE FROM ARRAY, DELETE FROM DATABASE AND SEND CHANGES TO SERVER
            CatchData catchDataToBeDeleted = findCatchFromPkMyCatches(pk_my_catches);

            if (catchDataToBeDeleted != null) {
                catchDataList.remove(catchDataToBeDeleted);

                if (AppInstanceData.myFhDbHelper.deleteCatchFromDatabase(catchDataToBeDeleted, 3) == false) {
                    Log.e(TAG, "ERROR in deleteCatchAndUpdateScreen for deleteCatchFromDatabase");
                } else {
                    MasterUploaderServices.requestCatchUpload(getApplicationContext());
                }
            }

            //LOAD CATCH INTO ADAPTER
            refreshCatchesAdapter = new RefreshCatchesAdapter(this, catchDataList);
            refreshCatchesListView.setAdapter(refreshCatchesAdapter);

            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.refreshCatchesMainRelativeLayout,
                    50,
                    getResources().getString(R.string.success),
                    getResources().getString(R.string.you_have_successfully_deleted_your_catch),
                    this,
                    TAG);
        }
    }

    /**
     * Linear search for the first plain CatchData with the given local id, returning null when
     * none matches; catchDataList must not be null.
     */
    private CatchData findCatchFromPkMyCatches(int pk_my_catches) {
        if (catchDataList.size() > 0) {
            for (int i = 0; i < catchDataList.size(); i++) {
                Object object = catchDataList.get(i);

                if (object.getClass().equals(CatchData.class)) {
                    CatchData newCatchData = (CatchData)object;

                    if (newCatchData.getPkMyCatches() == pk_my_catches) {
                        return newCatchData;
                    }
                }
            }
        }

        return null;
    }

    private void didPressLikeButton(CatchData catchData) {
        // Likes need a signed-in user; otherwise an alert is shown and nothing is stored.
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.baseV2RelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function),
                    this,
                    TAG);

            return;
        }

        if (catchData != null) {
            // A like is stored once per catch; for a catch already marked as liked, only a toast
            // is shown.
            if (catchData.isDidLike() == false) {
                LikeData likeData = new LikeData();
                likeData.userIDX = AppInstanceData.myUserInfo.getUseridx();
                likeData.likeIDX = catchData.getFkCatch();
                likeData.likeDate = CommonFunctions.getUnixTimestamp();
                likeData.likedObjectType = 10;
                likeData.submissionStatus = 0;

                // The like is written to the local table first; only on success is the catch
                // marked, the upload requested and the count raised, so 4 likes become 5 on
                // screen.
                if (AppInstanceData.myFhDbHelper.addToLikeTableForUser(likeData)) {
                    catchData.setDidLike(true);

                    MasterUploaderServices.requestLikeUpload(getApplicationContext());

                    //LOCALLY UPDATE NUMBER OF LIKES ON SCREEN ALSO
                    catchData.setNumberOfLikes(catchData.getNumberOfLikes() + 1);
                    if (refreshCatchesAdapter != null) {
                        refreshCatchesAdapter.notifyDataSetChanged();
                    }

                    NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.you_have_successfully_liked_this_catch), Toast.LENGTH_SHORT);
                } else {
                    Log.e(TAG, "ErrorDialog while liking catch");
                }
            } else {
                NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.you_already_liked_this_catch), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Own catches open by local id and need one above 0, else an error alert shows and nothing
     * starts; other users' catches are passed whole with their location. The result comes back
     * through onActivityResult.
     */
    private void goToCatchDetails(CatchData catchData) {
        Intent intent = new Intent(this, CatchDetailsV2Activity.class);

        if (catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx()) {
            // The id is put before it is checked, but the intent is dropped when the id is not
            // positive.
            intent.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());
            if (catchData.getPkMyCatches() <= 0) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.refreshCatchesMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_details_for_this_catch),
                        this,
                        TAG);
                return;
            }
        } else {
            intent.putExtra("CATCH_DATA_SERIALIZED", catchData);
            intent.putExtra("LAT_LNG_PARCELED", catchData.getCatchLocation());
        }

        startActivityForResult(intent, Constants.CATCH_DETAILS_REQUEST_CODE);
    }

    /**
     * Opens the picture screen for a non-empty file name. A file already in the cache opens even
     * offline; otherwise a connection is required, and the offline alert shows when there is none.
     */
    private void didPressImage(String fileName, String notes, int created_by_user_idx) {
        if (CommonFunctions.checkForNonEmptyAndNonNullString(fileName)) {
            Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(this, PictureActivity.class);
            intent.putExtra("IMAGE_NAME", fileName);

            intent.putExtra("USER_IDX", String.valueOf(created_by_user_idx));
            intent.putExtra("IMAGE_MODE", 1);

            if (CommonFunctions.checkForNonEmptyAndNonNullString(notes)) {
                intent.putExtra("IMAGE_NOTES", notes);
            }

            if (CommonFunctions.checkForFileInCache(fileName, CommonFunctions.getCacheDir(this))) {
                startActivity(intent);
            } else {
                if (checkForValidConnection(true)) {
                    startActivity(intent);
                }
            }
        }
    }
    //endregion
}
