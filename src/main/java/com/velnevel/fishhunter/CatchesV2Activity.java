/*
 * Shows a pull-to-refresh list of fishing catches in one of three modes: recent catches from the
 * server, the user's own catches, or contests. Startup runs onCreate, which builds the views and
 * works out cell sizes. The first onResume then asks for the device location, looks up a name for
 * it through a started service, and finally calls getDataForTheCurrentMode to show or fetch the
 * list for the current mode. Every fetch is a started service, and its result comes back as a
 * broadcast action handled in performBroadcastAction, which rebinds the adapter. The catch lists,
 * busy flags, page number and reload flag are public static fields, so they outlive one activity
 * instance. Screens opened with startActivityForResult report back through onActivityResult, which
 * patches the shown list in place.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.customViews.FishhunterSwitchButton;
import com.velnevel.fishhunter.customViews.SonarRoundedRecyclingImageView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.CatchSortInfo;
import com.velnevel.fishhunter.data.CommentData;
import com.velnevel.fishhunter.data.ContestData;
import com.velnevel.fishhunter.data.CustomPromoData;
import com.velnevel.fishhunter.data.LikeData;
import com.velnevel.fishhunter.fragments.CatchesFilterV2Fragment;
import com.velnevel.fishhunter.interfaces.BaseV2Activity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.LocationServices;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromExternalServices;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Besides the list, the activity answers broadcast actions through its performBroadcastAction
 * override and hosts a filter fragment that slides over the list. The base class supplies the
 * floating alert fields, the login dialog fields, handleLogout, checkForValidConnection and
 * setMenuVisibility used throughout.
 */
public class CatchesV2Activity extends BaseV2Activity
{
    /**
     * Simple class name, used as the log tag. It is also sent as CALLING_ENTITY with the name
     * lookup and with the alert dialogs, and performBroadcastAction compares the returned entity
     * against it to know a dialog result belongs to this screen.
     */
    private final String TAG    = this.getClass().getSimpleName();

    /**
     * Device coordinates, set only from a LOCATION_UPDATE broadcast. They stay 0.0 until a fix
     * arrives, and they are handed to the name lookup service and to the filter fragment when that
     * fragment is first created.
     */
    private double currentLat;
    private double currentLon;

    private TextView pullToRefreshText;
    private TextView pullToRefreshSubText;

    private TextView titleTextView;
    private RelativeLayout backButtonRelativeLayout;
    private ImageView backButtonImageView;
    private RelativeLayout searchButtonRelativeLayout;
    private ImageView searchButtonImageView;
    private ImageView selectCatchSegmentedControlImageView;
    private RelativeLayout recentCatchesRelativeLayout;
    private TextView recentCatchesTextView;
    private RelativeLayout myCatchesRelativeLayout;
    private TextView myCatchesTextView;
    private RelativeLayout catchesActivityMainRelativeLayout;
    private PullToRefreshListView catchesListView;
    private ProgressBar busyIndicatorProgressBar;

    /**
     * Created lazily in getCurrentLocation once the location permission is granted. onPause stops
     * its updates if they are running, so location polling does not continue while the screen is
     * hidden.
     */
    private LocationServices locationServices;

    /**
     * Raised when a location fix or a name lookup starts. It is lowered when a LOCATION_SERVICES
     * or NAME_FOR_LOCATION_FOUND broadcast arrives, or when the name lookup is skipped for lack of
     * a connection.
     */
    private boolean isBusyGettingSearchNameForLocation = false;

    /**
     * Request code for the location permission prompt. onRequestPermissionsResult matches on it
     * before acting.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 2000;

    //CREATE A CACHING OF THE CATCH IMAGES IN MEMORY
    private static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Pixel size read from the dimension resource passed to setupImageManager. It is the size the
     * fetcher is built with.
     */
    private int mImageThumbSize;
    /**
     * Rebuilt by every call to setupImageManager, which runs before each list update. onResume,
     * onPause and onDestroy therefore act on whichever fetcher was created last.
     */
    private SonarImageFetcher mImageFetcher;
    /**
     * One MATCH_PARENT params object shared by every image view that the adapters create in code.
     * Each image therefore fills the container it is added to.
     */
    private LinearLayout.LayoutParams mImageViewLayoutParams;

    /**
     * Short side of the display in pixels, measured once in onCreate whatever the orientation.
     * Cells are sized from it in portrait.
     */
    private int catchViewHeight;
    /**
     * Long side of the display in pixels. Landscape cells use half of it, and contest rows start
     * from it minus a margin.
     */
    private int catchViewWidth;

    private static final int CATCHES_MODE_RECENT   = 0;
    private static final int CATCHES_MODE_MY_CATCHES  = 1;
    private static final int CATCHES_MODE_CONTESTS = 2;


    /**
     * Chooses which list is bound, which handlers react to refresh, scroll and clicks, and which
     * broadcasts rebind the list. Only the tab handlers change it.
     */
    private int catchesMode;

    /**
     * Set true when a recent-catches fetch starts. While it is true, further recent fetches are
     * refused with a toast. Being public and static, it is shared with any code outside this
     * instance that reads or writes it.
     */
    public  static boolean isBusyGettingRecentCatches;
    /**
     * Page number sent with the next recent-catches request. It is reset to 1 on every fresh load.
     * checkAndLoadNextPage requests nothing while it is 0, so a value of 0 stops paging.
     */
    public  static int nextPageToGet = 1;

    /**
     * Value of the last visible row index (first plus count) the last time the list bottom was
     * seen. A bottom hit only loads a page when this differs from the current value, so holding
     * the list at the bottom does not repeat the request.
     */
    private int preLast;

    /**
     * Set when a my-catches fetch starts. An error broadcast for that service clears it again.
     */
    public static boolean isBusyGettingMyCatches;

    public static boolean isBusyGettingContests;

    /**
     * Created on the first search press and then only shown or hidden, so the filter state it
     * holds lasts for the life of this activity.
     */
    private CatchesFilterV2Fragment catchesFilterFragment;

    /**
     * Promo rows shown above the catches in recent mode only. Its size is the row offset the
     * adapter and the phone item click use to reach catch indexes.
     */
    public static ArrayList<CustomPromoData> customPromoDataArray;
    /**
     * Catches bound in recent mode. onCreate replaces it with an empty list, and the
     * finished-fetch broadcast handlers only rebind whatever this public static field holds at
     * that moment.
     */
    public static ArrayList<CatchData> recentCatchesArray;
    /**
     * Catches bound in my-catches mode. LoadCatchesFromDatabaseAndRefreshList replaces it with the
     * user's catches read from the local database.
     */
    public static ArrayList<CatchData> myCatchesArray;

    /**
     * URL prefix for catch and profile thumbnails. A thumbnail file name from CommonFunctions is
     * appended to it.
     */
    private String directoryUrl;
    /**
     * URL prefix for contest entry images, built once from the contest server URL and entries
     * directory with a trailing slash.
     */
    private String contestImagesDirectoryUrl;
    /**
     * Tablets show two catches or contests per row, can rotate, and open details through image
     * touch listeners instead of a row click listener.
     */
    private boolean isDeviceTablet;
    /**
     * One adapter serves both the recent list and the my-catches list. Other methods call
     * notifyDataSetChanged on it after editing a list, and most of those calls assume it already
     * exists.
     */
    private CatchesAdapter catchesAdapter;
    private ContestsAdapter contestsAdapter;

    /**
     * Name found for the current position. It is empty when the lookup failed or there was no
     * connection, and it is passed to the filter fragment when that fragment is created.
     */
    private String locationName;

    /**
     * Marks the first onResume after onCreate. That resume starts the location flow, while later
     * resumes only rebind the current list.
     */
    private boolean isOnCreateCalled;

    /**
     * Set by the pull-event listener when it has already started the fetch for a pull. The refresh
     * listener clears it and returns, so one pull sends only one request.
     */
    private boolean isRefreshHandledByPullEvent;

    /**
     * Set when the catch details screen returns OK. onActivityResult runs before onResume, so the
     * next onResume sees the flag, clears it and skips the rebuild, keeping the patch just made to
     * the list.
     */
    public static boolean doNotReloadLists;
    /**
     * True when the short side is under 800 pixels, on any device. The contest adapter uses it to
     * keep one contest per row on such tablets in portrait.
     */
    private boolean isSmallTablet;

    /**
     * Builds the screen and its fixed state; no data is fetched here. The first fetch waits for
     * the location flow that the next onResume starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_catches_v2);
        isOnCreateCalled = true;
        // The static lists are replaced with empty ones, so nothing left by an earlier instance of
        // this screen is shown.
        catchesMode = CATCHES_MODE_RECENT;
        customPromoDataArray = new ArrayList<CustomPromoData>();
        recentCatchesArray = new ArrayList<CatchData>();
        myCatchesArray = new ArrayList<CatchData>();
        directoryUrl = Constants.IMAGES_URL;
        // Contest image URLs are this prefix, then the entry image name, then a size suffix added
        // in ContestsAdapter.getView.
        contestImagesDirectoryUrl = Constants.CONTEST_IMAGE_SERVER_URL + Constants.CONTEST_ENTRIES_DIR + "/";

        mImageViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        isDeviceTablet = NewCommonFunctions.checkIfDeviceIsTablet(this.getApplicationContext());

        // Phones are held in portrait. Only tablets rotate, and so only tablets need the landscape
        // sizing branches in the adapters.
        if(!isDeviceTablet)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must follow setContentView because it looks up views by id. It also creates the first
        // image fetcher, which onResume and onPause use before any list has been bound.
        createControlReferences();

        // The display size is read once. The sizes are swapped below so that catchViewWidth always
        // holds the short side and catchViewHeight the long side.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        // In landscape the sides are swapped. A 1920 by 1080 display gives width 1080 and height
        // 1920, the same result as portrait.
        if(width > height)
        {
            //this is a tablet in landscape
            catchViewWidth = height;
            catchViewHeight = width;
        }
        else
        {
            catchViewWidth = width;
            catchViewHeight = height;
        }

        // Example: a short side of 720 pixels sets isSmallTablet, while 1200 does not. A phone
        // under 800 pixels also sets it, but the contest adapter pairs contests only when
        // isDeviceTablet is true.
        if(catchViewWidth < 800)
        {
            isSmallTablet = true;
        }
    }

    /**
     * Looks up every view, wires the buttons, tabs and list listeners, and sets up the image
     * fetcher. Only onCreate calls it.
     */
    private void createControlReferences()
    {
        // The library's pull-to-refresh header texts are recolored white to suit this screen.
        pullToRefreshText               = (TextView)findViewById(R.id.pull_to_refresh_text);
        pullToRefreshText.setTextColor(getResources().getColor(R.color.white));
        pullToRefreshSubText            = (TextView)findViewById(R.id.pull_to_refresh_sub_text);
        pullToRefreshSubText.setTextColor(getResources().getColor(R.color.white));

        // The fetcher must exist before any adapter binds a row, because getView loads images
        // through mImageFetcher.
        setupImageManager(R.dimen.image_hugethumbnail_size);

        titleTextView = (TextView)findViewById(R.id.mainTitleBarTitleTextView);
        titleTextView.setText(getResources().getString(R.string.catches));
        backButtonRelativeLayout = (RelativeLayout)findViewById(R.id.backButtonRelativeLayout);
        // The back button is hidden on the main list. launchCatchesFilter shows it while the
        // filter is open, and closing the filter hides it again.
        backButtonRelativeLayout.setVisibility(View.INVISIBLE);
        backButtonImageView = (ImageView)findViewById(R.id.backButtonImageView);
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();
                return false;
            }
        });
        // The search button opens or closes the filter. In contests mode it shows a message
        // instead.
        searchButtonRelativeLayout = (RelativeLayout)findViewById(R.id.searchButtonRelativeLayout);
        searchButtonRelativeLayout.setVisibility(View.VISIBLE);
        searchButtonImageView = (ImageView)findViewById(R.id.searchButtonImageView);
        searchButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressSearchButton();
                return false;
            }
        });
        selectCatchSegmentedControlImageView = (ImageView)findViewById(R.id.selectCatchSegmentedControlImageView);
        catchesActivityMainRelativeLayout = (RelativeLayout)findViewById(R.id.catchesActivityMainRelativeLayout);
        recentCatchesTextView = (TextView)findViewById(R.id.recentCatchesTextView);
        recentCatchesRelativeLayout = (RelativeLayout)findViewById(R.id.recentCatchesRelativeLayout);
        // A tab press passes false, so the fetch it starts also ends any refresh animation still
        // running from the previous mode.
        recentCatchesRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressRecentCatches(false);
            }
        });
        myCatchesTextView = (TextView)findViewById(R.id.myCatchesTextView);
        myCatchesRelativeLayout = (RelativeLayout)findViewById(R.id.myCatchesRelativeLayout);
        myCatchesRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressMyCatches(false);
            }
        });

        // Refresh is driven by two listeners: the pull-event listener below fires on the
        // REFRESHING state, and the refresh listener here runs only when the pull-event listener
        // did not start a fetch.
        catchesListView = (PullToRefreshListView)findViewById(R.id.catchesListView);
        catchesListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A fetch already started by the pull-event listener for this pull is not asked for again.
                if(isRefreshHandledByPullEvent)
                {
                    isRefreshHandledByPullEvent = false;
                    return;
                }
                // This path runs when the pull-event listener found a fetch already busy. The tab
                // handler then shows the busy toast and ends the refresh animation. Contests mode
                // has no case here, so a pull there fetches nothing from this listener.
                switch (catchesMode)
                {
                    case CATCHES_MODE_RECENT:
                    {
                        didPressRecentCatches(true);
                        break;
                    }
                    case CATCHES_MODE_MY_CATCHES:
                    {
                        didPressMyCatches(true);
                        break;
                    }
                }
            }
        });

        // Only the transition into REFRESHING acts. When a fetch is started here, the flag is set
        // so the refresh listener skips the same pull.
        catchesListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                if(state.equals(PullToRefreshBase.State.REFRESHING))
                {
                    // Cleared first, so when the fetch is busy the flag stays false and the
                    // refresh listener runs instead, reporting busy and ending the animation.
                    isRefreshHandledByPullEvent = false;
                    switch (catchesMode) {
                        case CATCHES_MODE_RECENT: {
                            if (!isBusyGettingRecentCatches) {
                                // A pull always reloads from the first page, so any paging done so
                                // far is dropped.
                                nextPageToGet = 1;
                                isRefreshHandledByPullEvent = true;
                                didPressRecentCatches(true);
                            }
                            break;
                        }
                        case CATCHES_MODE_MY_CATCHES:
                        {
                            if(!isBusyGettingMyCatches)
                            {
                                nextPageToGet = 1;
                                isRefreshHandledByPullEvent = true;
                                didPressMyCatches(true);
                            }
                            break;
                        }
                        case CATCHES_MODE_CONTESTS:
                        {
                            if(!isBusyGettingContests)
                            {

                            }
                            break;
                        }
                    }
                }
            }
        });

        // Loads the next page of recent catches when the list is scrolled to its end. Scroll state
        // changes are ignored.
        catchesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Example: first visible row 45 with 5 rows visible gives last 50. If
                // totalItemCount is also 50, the bottom is reached and a page is requested, unless
                // preLast is already 50.
                int last = (firstVisibleItem + visibleItemCount);
                if(last == totalItemCount)
                {
                    //the bottom of the list has been reached
                    if(preLast != last)
                    {
                        preLast = last;
                        checkAndLoadNextPage();
                    }
                }
                else if(last == (totalItemCount - 1))
                {
                    // One row short of the bottom, preLast is set to that value. After a page is
                    // appended, reaching the new bottom differs from it and loads again.
                    preLast = last;
                }
            }
        });

        // Tablet rows hold two catches, so one row click cannot pick a catch. Taps there are
        // handled by the touch listeners set on each image in getView.
        if(isDeviceTablet)
        {
            catchesListView.setOnItemClickListener(null);
        }
        else
        {
            // List positions include one leading row before the adapter rows, hence the minus one.
            // In recent mode the promo rows are subtracted too. Example: 2 promos, a tap at
            // position 5 gives catch index 5 - 1 - 2 = 2.
            catchesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int adPosition = 0;
                    if(customPromoDataArray != null)
                    {
                        adPosition = customPromoDataArray.size();
                    }

                    if(catchesMode == CATCHES_MODE_RECENT)
                    {
                        //RECENT CATCHES
                        if(recentCatchesArray != null && (position-1-adPosition) >= 0 && recentCatchesArray.size() > (position-1-adPosition))
                        {
                            //make sure there is an object with your id before you push it too
                            int data_position = Math.max(position-1-adPosition, 0);
                            // The check above skips the leading rows, so only a catch row yields an
                            // index into the catches list.
                            Object object = recentCatchesArray.get(data_position);
                            // Exact class match, so a subclass of CatchData found in the list is
                            // not opened.
                            if(object.getClass().equals(CatchData.class))
                            {
                                CatchData catchData = (CatchData)object;
                                goToCatchDetails(catchData);
                            }
                        }
                    }
                    else if(catchesMode == CATCHES_MODE_MY_CATCHES)
                    {
                        //MY CATCHES
                        if(myCatchesArray != null && myCatchesArray.size() > (position-1))
                        {
                            // My-catches mode has no promo rows, so only the leading row is
                            // subtracted. A position of 0 also passes the size check, and Math.max
                            // maps it to index 0.
                            int data_position = Math.max(position-1, 0);
                            Object object = myCatchesArray.get(data_position);
                            if(object.getClass().equals(CatchData.class))
                            {
                                CatchData catchData = (CatchData)object;
                                goToCatchDetails(catchData);
                            }
                        }
                    }
                    else if(catchesMode == CATCHES_MODE_CONTESTS)
                    {
                        //don't need to implement this
                    }
                }
            });
        }
        busyIndicatorProgressBar = (ProgressBar)findViewById(R.id.busyIndicatorProgressBar);
    }

    /**
     * Requests the next recent-catches page when paging is still on (nextPageToGet not 0), the
     * mode is recent and a connection is available. It uses the sorted service when the saved
     * filter is enabled, as didPressRecentCatches does. Unlike that method, it keeps the current
     * nextPageToGet instead of resetting it.
     */
    private void checkAndLoadNextPage()
    {
        if(nextPageToGet != 0)
        {
            if(catchesMode == CATCHES_MODE_RECENT)
            {
                if(checkForValidConnection(false))
                {
                    if (!isBusyGettingRecentCatches)
                    {
                        // Passing false hides the spinner and ends any refresh animation. The
                        // fetch started next shows the spinner again.
                        disablePreviousModeRefreshing(false);

                        CatchSortInfo savedCatchSortSettings = NewCommonFunctions.getCatchSortSettings(getApplicationContext());

                        if (savedCatchSortSettings.isCatchFilterEnabled)
                        {
                            getSortedRecentCatchesListFromServer(nextPageToGet);
                        }
                        else
                        {
                            getRecentCatchesFromServer(nextPageToGet);
                        }
                    }
                    else
                    {
                        // Any toast still showing is cancelled first, so repeated scrolls to the
                        // bottom do not queue up busy messages.
                        NewCommonFunctions.cancelToastIfExists();
                        NewCommonFunctions.showCenterToast(CatchesV2Activity.this, getResources().getString(R.string.already_downloading_recent_catches), Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    }

    /**
     * Redraws the segmented control for catchesMode. The control image changes, and the selected
     * tab's label takes the base color while the other turns white. In contests mode both labels
     * are white.
     */
    private void updateSelectCatchSegmentedControl()
    {
        switch (catchesMode)
        {
            case CATCHES_MODE_RECENT:
            {
                selectCatchSegmentedControlImageView.setImageResource(R.drawable.catch_filter_date_btn_1_selected);
                recentCatchesTextView.setTextColor(getResources().getColor(R.color.base_v2));
                myCatchesTextView.setTextColor(getResources().getColor(R.color.white));
                break;
            }
            case CATCHES_MODE_MY_CATCHES:
            {
                selectCatchSegmentedControlImageView.setImageResource(R.drawable.catch_filter_date_btn_2_selected);
                recentCatchesTextView.setTextColor(getResources().getColor(R.color.white));
                myCatchesTextView.setTextColor(getResources().getColor(R.color.base_v2));
                break;
            }
            case CATCHES_MODE_CONTESTS:
            {
                selectCatchSegmentedControlImageView.setImageResource(R.drawable.catches_selected_right);
                recentCatchesTextView.setTextColor(getResources().getColor(R.color.white));
                myCatchesTextView.setTextColor(getResources().getColor(R.color.white));
                break;
            }
        }
    }

    /**
     * Opens the details screen for a catch and expects a result under CATCH_DETAILS_REQUEST_CODE.
     * A catch whose user index equals the signed-in user's is passed by its local key. Any other
     * catch is passed whole.
     */
    private void goToCatchDetails(CatchData catchData)
    {
        Intent catchDetailsIntent = new Intent(CatchesV2Activity.this, CatchDetailsV2Activity.class);
        // Ownership is decided only by comparing user indexes, with no check of where the catch
        // came from.
        if(catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx())
        {
            //You own the catch
            // A recent catch comes from the server with its server id as key: the local key is found by it.
            if(catchesMode == CATCHES_MODE_RECENT) catchData.setPkMyCatches(AppInstanceData.myFhDbHelper.getPkMyCatchesForFkCatch(String.valueOf(catchData.getFkCatch())));
            // Only the local key is sent for an owned catch, so the details screen must load it
            // from the local database. A key of 0 or less means no local row was found, and the
            // screen is not opened.
            catchDetailsIntent.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());

            if(catchData.getPkMyCatches() <= 0)
            {
                //this is in error because the user owns
                // the catch, but there was no pk_my_catches

                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_details_for_this_catch),
                        CatchesV2Activity.this, TAG);
                return;
            }

        }
        else
        {
            // The location travels separately under LAT_LNG_PARCELED. onActivityResult reads the
            // same key back to restore the location on a returned NEW_CATCH_DATA.
            catchDetailsIntent.putExtra("CATCH_DATA_SERIALIZED", catchData);
            catchDetailsIntent.putExtra("LAT_LNG_PARCELED", catchData.getCatchLocation());
        }
        // Request code CATCH_DETAILS_REQUEST_CODE is handled in onActivityResult, where the list is
        // patched in place.
        startActivityForResult(catchDetailsIntent, Constants.CATCH_DETAILS_REQUEST_CODE);
    }

    /**
     * Builds the text "<short month> <day>, <year>" using the default locale's short month name.
     * The day is not zero-padded. The ", " separator is always present, so the result is never
     * empty.
     */
    private String getDateStringFromDate(Date dateToCheck)
    {
        String returnDateString = "";

        Calendar rightNowCal = Calendar.getInstance();
        rightNowCal.setTime(dateToCheck);

        returnDateString += rightNowCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " ";
        returnDateString += String.valueOf(rightNowCal.get(Calendar.DAY_OF_MONTH));
        returnDateString += ", ";
        returnDateString += String.valueOf(rightNowCal.get(Calendar.YEAR));

        return returnDateString;
    }

    /**
     * Reports the screen name "Catches Screen" for analytics each time the screen starts.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Catches Screen");
    }

    /**
     * The image cache is closed when the activity is destroyed. Rows built after this point could
     * not load images.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    /**
     * Image work is told not to wait on a paused state and to end early, and the cache is flushed.
     * onResume clears the early-exit flag again. Open dialogs are dismissed, and running location
     * updates are stopped.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();

        dismissAlertFloatingFragment();
        dismissNotLoggedInFloatingFragment();

        if(locationServices != null && locationServices.checkIfLocationManagerIsUpdating())
        {
            locationServices.toggleLocationUpdates(false, 0);
        }
    }

    /**
     * First step of the startup flow, and every path ends by loading list data. Without permission
     * it asks for it, and onRequestPermissionsResult calls back here on grant or loads data on
     * refusal. With location turned off it loads data at once. Otherwise it starts updates and
     * waits for a LOCATION_SERVICES broadcast.
     */
    private void getCurrentLocation()
    {
        // The toast is shown before the permission check, so it appears even when a permission
        // prompt follows.
        NewCommonFunctions.showCenterToast(CatchesV2Activity.this, getResources().getString(R.string.searching_for_your_location), Toast.LENGTH_SHORT);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
        else
        {
            if (locationServices == null) {
                // The "MY_CURRENT_LOCATION" tag is compared with the mapType extra in
                // performBroadcastAction. Only broadcasts carrying it move the startup flow on.
                locationServices = new LocationServices(this, "MY_CURRENT_LOCATION");
            }

            if (locationServices.checkIfLocationEnabled(this))
            {
                isBusyGettingSearchNameForLocation = true;

                // Updates are only turned on when not already running, so a repeat call does not
                // restart them. The spinner stays until a location or timeout broadcast arrives.
                if (!locationServices.checkIfLocationManagerIsUpdating())
                {
                    locationServices.toggleLocationUpdates(true, 200);
                    busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                getDataForTheCurrentMode();
            }
        }
    }

    /**
     * Sends the coordinates and TAG to the name lookup service, whose answer arrives as
     * NAME_FOR_LOCATION_FOUND. Without a connection it skips the lookup with an empty name and
     * goes straight to loading data, so the startup flow still finishes.
     */
    private void getLocationName()
    {
        if (checkForValidConnection(true))
        {
            isBusyGettingSearchNameForLocation = true;

            Intent getLocationNameIntent = new Intent(CatchesV2Activity.this, GetDataFromExternalServices.GetNameForLocationIntentService.class);
            getLocationNameIntent.putExtra("LOCATION_LAT", currentLat);
            getLocationNameIntent.putExtra("LOCATION_LON", currentLon);
            getLocationNameIntent.putExtra("CALLING_ENTITY", TAG);
            startService(getLocationNameIntent);
        }
        else
        {
            isBusyGettingSearchNameForLocation = false;
            locationName = "";

            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            getDataForTheCurrentMode();
        }
    }

    /**
     * Only the location request code is handled. An empty grantResults array, which happens when
     * the prompt is cancelled, is treated as a refusal, and data is loaded without a location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case LOCATION_PERMISSION_REQUEST:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    getCurrentLocation();
                }
                else
                {
                    getDataForTheCurrentMode();
                }
                break;
            }
        }
    }

    /**
     * Runs after onCreate and after any return to this screen. Placeholder images are loaded
     * first. A signed-in user's pending uploads and downloads are requested each time, then image
     * loading is re-enabled before the list logic.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        NewCommonFunctions.loadAnonymousFishhunterImage(CatchesV2Activity.this);
        NewCommonFunctions.loadNoCatchImage(CatchesV2Activity.this);

        // Every pending upload kind, plus the update and share requests, is triggered on each
        // resume, but only for a signed-in user.
        if(AppInstanceData.myAppData.getIsUserLoggedIn())
        {
            MasterUploaderServices.requestCatchUpload(getApplicationContext());
            MasterUploaderServices.requestPinUpload(getApplicationContext());
            MasterUploaderServices.requestRateUpload(getApplicationContext());
            MasterUploaderServices.requestLikeUpload(getApplicationContext());
            MasterUploaderServices.getMyUpdates(getApplicationContext());
            MasterUploaderServices.requestShareUpload(getApplicationContext());
            MasterUploaderServices.requestShareGet(getApplicationContext());
            MasterUploaderServices.requestSonarUsageUpload(getApplicationContext());
            MasterUploaderServices.requestSonarMetricsUpload(getApplicationContext());
        }

        // Reverses the early exit set in onPause, so rows bound after this point load their images
        // again.
        mImageFetcher.setExitTasksEarly(false);

        // The first resume hands off to the location flow, which ends in getDataForTheCurrentMode.
        // The flag is cleared, so later resumes only rebind.
        if(isOnCreateCalled == true)
        {
            getCurrentLocation();

            isOnCreateCalled = false;
        }
        else
        {
            // Set after a details result patched the list. The rebuild is skipped once, and the
            // flag is cleared for the next resume.
            if(doNotReloadLists)
            {
                doNotReloadLists = false;
            }
            else
            {
                // A rebind is skipped while the mode's fetch is busy, because the finished-fetch
                // broadcast rebinds the list itself.
                switch (catchesMode)
                {
                    case CATCHES_MODE_RECENT:
                    {
                        if (!isBusyGettingRecentCatches) {
                            updateListViewForRecentCatches();
                        }
                        break;
                    }
                    case CATCHES_MODE_MY_CATCHES:
                    {
                        if(!isBusyGettingMyCatches)
                        {
                            updateListViewForMyCatches();
                        }
                        break;
                    }
                    case CATCHES_MODE_CONTESTS:
                    {
                        if(!isBusyGettingContests)
                        {

                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs only when the activity handles the configuration change itself. Notifying the adapter
     * makes getView size every visible cell again for the new orientation, for example half the
     * long side in landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if(catchesAdapter != null)
        {
            switch (catchesMode)
            {
                case CATCHES_MODE_RECENT:
                {
                    catchesAdapter.notifyDataSetChanged();
                    break;
                }
                case CATCHES_MODE_MY_CATCHES:
                {
                    catchesAdapter.notifyDataSetChanged();
                    break;
                }
                case CATCHES_MODE_CONTESTS:
                {
                    contestsAdapter.notifyDataSetChanged();
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Last step of the startup flow and of its failure paths. It ends any refresh animation and
     * the spinner, then shows the mode's list if it already holds catches, or fetches it through
     * the tab handler otherwise. Contests mode does nothing here.
     */
    private void getDataForTheCurrentMode()
    {
        catchesListView.onRefreshComplete();
        busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
        switch (catchesMode)
        {
            case CATCHES_MODE_RECENT:
            {
                if(recentCatchesArray != null && recentCatchesArray.size() > 0)
                {
                    updateListViewForRecentCatches();
                }
                else
                {
                    didPressRecentCatches(false);
                }
                break;
            }
            case CATCHES_MODE_MY_CATCHES:
            {
                if(myCatchesArray != null && myCatchesArray.size() > 0)
                {
                    updateListViewForMyCatches();
                }
                else
                {
                    didPressMyCatches(false);
                }
                break;
            }
            case CATCHES_MODE_CONTESTS:
            {
                break;
            }
        }
    }

    /**
     * Rereads a catch from the local database by its local key and puts it over the first list
     * entry with the same key, in the current mode's list. Contests mode, or no matching entry,
     * leaves everything unchanged. It relies on catchesAdapter already existing.
     */
    private void updateCatchForPkMyCatches(int pk_my_catches)
    {
        //get the data collection
        ArrayList<CatchData> catchesArrayList = null;
        switch (catchesMode)
        {
            case CATCHES_MODE_RECENT:
            {
                catchesArrayList = recentCatchesArray;
                break;
            }
            case CATCHES_MODE_MY_CATCHES:
            {
                catchesArrayList = myCatchesArray;
                break;
            }
        }

        if(catchesArrayList != null)
        {
            //get the new catch from the database
            CatchData catchToUpdate = AppInstanceData.myFhDbHelper.getCatchForPkMyCatches(pk_my_catches);

            //find the old catch
            for(int i=0;i<catchesArrayList.size();i++)
            {
                // Entries are matched by local key, so server catches that carry no key are not
                // matched unless they share the same key value.
                CatchData catchObject = catchesArrayList.get(i);
                if(catchObject.getPkMyCatches() == pk_my_catches)
                {
                    //update the catch object
                    catchesArrayList.set(i, catchToUpdate);
                    catchesAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Replaces the first entry in the current mode's list that has the same server id (fkCatch)
     * with the catch returned from the details screen, then redraws. Nothing happens when no id
     * matches or the mode is contests.
     */
    private void updateCatchList(CatchData catchData)
    {
        //get the data collection
        ArrayList<CatchData> catchesArrayList = null;
        switch (catchesMode)
        {
            case CATCHES_MODE_RECENT:
            {
                catchesArrayList = recentCatchesArray;
                break;
            }
            case CATCHES_MODE_MY_CATCHES:
            {
                catchesArrayList = myCatchesArray;
                break;
            }
        }

        if(catchesArrayList != null)
        {
            //find the old catch
            for(int i=0;i<catchesArrayList.size();i++)
            {
                CatchData catchObject = catchesArrayList.get(i);
                if(catchObject.getFkCatch() == catchData.getFkCatch())
                {
                    //update the catch object
                    catchesArrayList.set(i, catchData);
                    catchesAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Marks the contest fetch busy and shows the spinner before starting the service. Its result
     * arrives as DID_GET_CURRENT_CONTEST.
     */
    private void getContestsFromServer()
    {
        isBusyGettingContests = true;
        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
        startService(new Intent(CatchesV2Activity.this, GetDataFromServerServices.GetCurrentContestsIntentService.class));
    }

    /**
     * Requests the whole list of the user's catches, marking the fetch busy first so a repeat
     * press is refused. Success arrives as DID_FINISH_GETTING_CATCHES_FOR_MY_CATCHES, and errors
     * arrive as ERROR broadcasts naming GetMyCatchListIntentService.
     */
    private void getMyCatchesFromServer()
    {
        isBusyGettingMyCatches = true;
        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
        //this is from the first catch on
        Intent getMyCatchListIntent = new Intent(CatchesV2Activity.this, GetDataFromServerServices.GetMyCatchListIntentService.class);
        getMyCatchListIntent.putExtra("MinCatchIDX", "0");
        startService(getMyCatchListIntent);
    }

    /**
     * Requests one page of recent catches, sending the page number as a string. Success arrives as
     * DID_FINISH_GETTING_CATCHES_FOR_NEWS_FEED.
     */
    private void getRecentCatchesFromServer(int page_number)
    {
        isBusyGettingRecentCatches = true;
        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
        Intent getCatchListIntent = new Intent(CatchesV2Activity.this, GetDataFromServerServices.GetCatchListIntentService.class);
        getCatchListIntent.putExtra("PAGE_NUMBER", String.valueOf(page_number));
        startService(getCatchListIntent);
    }

    /**
     * Same as getRecentCatchesFromServer, but it goes to the sorted service used when the saved
     * filter is on. Success arrives as DID_FINISH_GETTING_CATCHES_FOR_SORTED_CATCHES.
     */
    private void getSortedRecentCatchesListFromServer(int page_number)
    {
        isBusyGettingRecentCatches = true;
        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
        Intent getSortedCatchesListIntent = new Intent(CatchesV2Activity.this, GetDataFromServerServices.GetSortedCatchesIntentService.class);
        getSortedCatchesListIntent.putExtra("PAGE_NUMBER", String.valueOf(page_number));
        startService(getSortedCatchesListIntent);
    }

    /**
     * Holds the views of one catch row so a recycled row skips the lookups. The Right fields are
     * filled only for tablet rows, which hold a second catch. The image views are created in code
     * rather than taken from the layout.
     */
    private class CatchViewHolder
    {
        public TextView usernameTextView;
        public RelativeLayout listItemCatchRootRelativeLayout;
        public RelativeLayout listItemCatchMainContentRelativeLayout;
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

        public TextView usernameRightTextView;
        public RelativeLayout listItemCatchMainContentRightRelativeLayout;
        public ImageView mainCatchRightImageView;
        public RelativeLayout listItemCatchImageContentRightRelativeLayout;
        public LinearLayout lastCommentRightLinearLayout;
        public RelativeLayout lastCommentorImageRightRelativeLayout;
        public ImageView lastCommentorRightImageView;
        public RelativeLayout userImageRightRelativeLayout;
        public ImageView userRightImageView;
        public TextView lastCommentRightTextView;
        public TextView locationNameRightTextView;
        public TextView weightRightTextView;

        public LinearLayout numberOfLikesRightLinearLayout;
        public TextView numberOfLikesRightTextView;
        public ImageView likeHeartRightImageView;
        public TextView numberOfCommentsRightTextView;

        public RelativeLayout catchPromoRelativeLayout;
        public TextView catchPromoTitleTextView;
        public ImageView catchPromoImageView;

    }

    /**
     * Holds the views of one contest row. The Right fields and contestRightImageView exist only in
     * the tablet layout, where a row can show two contests.
     */
    private class ContestsViewHolder
    {
        public RelativeLayout listItemContestRootRelativeLayout;
        public RelativeLayout listItemContestImageContentRelativeLayout;
        public RelativeLayout listItemContestMainRelativeLayout;
        public ImageView contestImageView;
        public TextView listItemContestNameTextView;
        public TextView listItemContestNumberOfVotesTextView;
        public TextView listItemContestPeriodRangeTextView;
        public TextView listItemContestPeriodTitleTextView;
        public TextView listItemContestPrizeNameTextView;

        public TextView listItemContestNameRightTextView;
        public RelativeLayout listItemContestImageContentRightRelativeLayout;
        public RelativeLayout listItemContestMainRightRelativeLayout;
        public TextView listItemContestNumberOfVotesRightTextView;
        public TextView listItemContestPeriodRangeRightTextView;
        public TextView listItemContestPeriodTitleRightTextView;
        public TextView listItemContestPrizeNameRightTextView;

        public ImageView contestRightImageView;
    }

    /**
     * Resets the image fetcher and ends the contests refresh animation. The spinner is hidden half
     * a second later.
     */
    private void updateListViewForContests()
    {
        setupImageManager(R.dimen.image_hugethumbnail_size);

        completeRefreshOnMatchingCallerAndIfNeeded(CATCHES_MODE_CONTESTS);

        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            }
        }, 500);
    }

    /**
     * Builds a new adapter over myCatchesArray each time, which also sets the list back to its
     * top. The spinner is hidden half a second later.
     */
    private void updateListViewForMyCatches()
    {
        setupImageManager(R.dimen.image_hugethumbnail_size);

        catchesAdapter = new CatchesAdapter(this, myCatchesArray);
        catchesListView.setAdapter(catchesAdapter);
        catchesListView.invalidate();

        completeRefreshOnMatchingCallerAndIfNeeded(CATCHES_MODE_MY_CATCHES);

        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            }
        }, 500);

    }

    /**
     * The first call creates the shared adapter over recentCatchesArray. Later calls swap the list
     * into the existing adapter and notify it, which keeps the adapter instance while the rows are
     * rebuilt.
     */
    private void updateListViewForRecentCatches()
    {
        setupImageManager(R.dimen.image_hugethumbnail_size);

        busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

        if(catchesAdapter == null)
        {
            catchesAdapter = new CatchesAdapter(this, recentCatchesArray);
            catchesListView.setAdapter(catchesAdapter);
            catchesListView.invalidate();
        }
        else
        {
            catchesAdapter.setNewCatchesArray(recentCatchesArray);
            catchesAdapter.notifyDataSetChanged();

            int newPosition = 0;
            if(customPromoDataArray != null)
            {
                newPosition = customPromoDataArray.size();
            }

            // With more than 50 catches, the list jumps to the row of catch 50. Example on a phone
            // with 3 promos: row 53. On a tablet, two catches share a row, so the same catch sits
            // at row 3 + 25 = 28. The jump is posted so it runs after the list has taken the new
            // data.
            if(recentCatchesArray.size() > 50)
            {
                final int customPromoDataSize = newPosition;

                catchesListView.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if(isDeviceTablet)
                        {
                            ((ListView)catchesListView.getRefreshableView()).setSelection(customPromoDataSize + 25);
                        }
                        else
                        {
                            ((ListView)catchesListView.getRefreshableView()).setSelection(customPromoDataSize + 50);
                        }
                    }
                });
            }
        }
        completeRefreshOnMatchingCallerAndIfNeeded(CATCHES_MODE_RECENT);
    }

    /**
     * Turns a list of catches into list rows. In recent mode, promo rows come first. On tablets
     * each row shows two catches side by side, so row indexes and list indexes differ.
     */
    private class CatchesAdapter extends BaseAdapter
    {
        private Context mContext;
        private ArrayList<CatchData> mCatchList;

        public CatchesAdapter(Context context, ArrayList<CatchData> catchArray)
        {
            mContext = context;
            mCatchList = catchArray;
        }

        /**
         * Row count for the mode and device. Example on a tablet in recent mode: 7 catches and 2
         * promos give 7 / 2 + 1 + 2 = 6 rows, the last holding one catch. On a phone the same data
         * gives 9 rows.
         */
        @Override
        public int getCount()
        {
            if(catchesMode == CATCHES_MODE_RECENT && customPromoDataArray != null)
            {
                if(isDeviceTablet)
                {
                    if ((mCatchList.size() % 2) != 0)
                    {
                        return mCatchList.size() / 2 + 1 + customPromoDataArray.size();
                    }
                    else
                    {
                        return mCatchList.size() / 2 + customPromoDataArray.size();
                    }
                }
                else
                {
                    return mCatchList.size() + customPromoDataArray.size();
                }
            }
            else
            {
                if(isDeviceTablet)
                {
                    if ((mCatchList.size() % 2) != 0)
                    {
                        return mCatchList.size() / 2 + 1;
                    }
                    else
                    {
                        return mCatchList.size() / 2;
                    }
                }
                else
                {
                    return mCatchList.size();
                }
            }
        }

        /**
         * Returns the list entry at the raw row position, with no promo or pairing offset applied.
         */
        @Override
        public Object getItem(int position)
        {
            return mCatchList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Binds one row, building it on first use. A promo row hides the catch content. A catch
         * row fills the left catch and, on tablets, the right one. Recycled rows keep earlier
         * content, so each visible field is set or hidden on every bind.
         */
        @Override
        public View getView(int currentPosition, View convertView, ViewGroup parent)
        {
            View rowView = convertView;

            final CatchViewHolder viewHolder;
            if(convertView == null)
            {
                // The context passed to the constructor is cast to Activity for its inflater, so
                // this adapter must be built with an activity.
                LayoutInflater rowInflater = ((Activity) mContext).getLayoutInflater();

                if(isDeviceTablet)
                {
                    rowView = rowInflater.inflate(R.layout.list_item_catch_v2_tablet, parent, false);
                }
                else
                {
                    rowView = rowInflater.inflate(R.layout.list_item_catch_v2, parent, false);
                }

                viewHolder = new CatchViewHolder();

                viewHolder.usernameTextView = (TextView)rowView.findViewById(R.id.usernameTextView);

                viewHolder.listItemCatchRootRelativeLayout = (RelativeLayout)rowView.findViewById(R.id.listItemCatchRootRelativeLayout);

                if(isDeviceTablet)
                {
                    viewHolder.listItemCatchRootRelativeLayout.setBackgroundColor(getResources().getColor(R.color.background));
                }

                //DETAILS ABOUT CATCH TO THE LEFT
                viewHolder.listItemCatchMainContentRelativeLayout = (RelativeLayout)rowView.findViewById(R.id.listItemCatchMainContentRelativeLayout);

                // The catch image view is added last, so it draws above the layout's children. The
                // overlay and the comment bubble are brought to front again so they stay above the
                // picture.
                viewHolder.mainCatchImageView = new SonarRecyclingImageView(mContext);
                viewHolder.mainCatchImageView.setLayoutParams(mImageViewLayoutParams);
                viewHolder.listItemCatchMainContentRelativeLayout.addView(viewHolder.mainCatchImageView);

                viewHolder.listItemCatchImageContentRelativeLayout = (RelativeLayout)rowView.findViewById(R.id.listItemCatchImageContentRelativeLayout);
                viewHolder.listItemCatchMainContentRelativeLayout.bringChildToFront(viewHolder.listItemCatchImageContentRelativeLayout);

                viewHolder.lastCommentLinearLayout = (LinearLayout)rowView.findViewById(R.id.lastCommentLinearLayout);
                viewHolder.listItemCatchMainContentRelativeLayout.bringChildToFront(viewHolder.lastCommentLinearLayout);

                //LAST COMMENT IMAGE
                viewHolder.lastCommentorImageRelativeLayout = (RelativeLayout)rowView.findViewById(R.id.lastCommentorImageRelativeLayout);
                // Rounded recycling views are used for the two avatars, while the catch picture
                // uses a plain recycling view.
                viewHolder.lastCommentorImageView = new SonarRoundedRecyclingImageView(mContext);
                viewHolder.lastCommentorImageView.setLayoutParams(mImageViewLayoutParams);
                viewHolder.lastCommentorImageRelativeLayout.addView(viewHolder.lastCommentorImageView);

                viewHolder.userImageRelativeLayout = (RelativeLayout)rowView.findViewById(R.id.userImageRelativeLayout);
                viewHolder.userImageView = new SonarRoundedRecyclingImageView(mContext);
                viewHolder.userImageView.setLayoutParams(mImageViewLayoutParams);
                viewHolder.userImageRelativeLayout.addView(viewHolder.userImageView);

                viewHolder.lastCommentTextView = (TextView)rowView.findViewById(R.id.lastCommentTextView);
                viewHolder.locationNameTextView = (TextView)rowView.findViewById(R.id.locationNameTextView);
                viewHolder.weightTextView = (TextView)rowView.findViewById(R.id.weightTextView);

                viewHolder.numberOfLikesLinearLayout = (LinearLayout) rowView.findViewById(R.id.numberOfLikesLinearLayout);
                viewHolder.numberOfLikesTextView = (TextView)rowView.findViewById(R.id.numberOfLikesTextView);
                viewHolder.likeHeartImageView = (ImageView)rowView.findViewById(R.id.likeHeartImageView);

                viewHolder.numberOfCommentsTextView = (TextView)rowView.findViewById(R.id.numberOfCommentsTextView);

                //a tablet row also holds a second catch on the right
                if(isDeviceTablet)
                {
                    //DETAILS ABOUT CATCH TO THE RIGHT
                    viewHolder.usernameRightTextView = (TextView)rowView.findViewById(R.id.usernameRightTextView);

                    // Same construction as the left side: the image is added in code, then the
                    // overlay and the comment bubble are raised above it.
                    viewHolder.listItemCatchMainContentRightRelativeLayout = (RelativeLayout)rowView.findViewById(R.id.listItemCatchMainContentRightRelativeLayout);
                    viewHolder.mainCatchRightImageView = new SonarRecyclingImageView(mContext);
                    viewHolder.mainCatchRightImageView.setLayoutParams(mImageViewLayoutParams);
                    viewHolder.listItemCatchMainContentRightRelativeLayout.addView(viewHolder.mainCatchRightImageView);

                    viewHolder.listItemCatchImageContentRightRelativeLayout = (RelativeLayout)rowView.findViewById(R.id.listItemCatchImageContentRightRelativeLayout);
                    viewHolder.listItemCatchMainContentRightRelativeLayout.bringChildToFront(viewHolder.listItemCatchImageContentRightRelativeLayout);

                    viewHolder.lastCommentRightLinearLayout = (LinearLayout)rowView.findViewById(R.id.lastCommentRightLinearLayout);
                    viewHolder.listItemCatchMainContentRightRelativeLayout.bringChildToFront(viewHolder.lastCommentRightLinearLayout);

                    viewHolder.lastCommentorImageRightRelativeLayout = (RelativeLayout)rowView.findViewById(R.id.lastCommentorImageRightRelativeLayout);
                    viewHolder.lastCommentorRightImageView = new SonarRoundedRecyclingImageView(mContext);
                    viewHolder.lastCommentorRightImageView.setLayoutParams(mImageViewLayoutParams);
                    viewHolder.lastCommentorImageRightRelativeLayout.addView(viewHolder.lastCommentorRightImageView);

                viewHolder.userImageRightRelativeLayout = (RelativeLayout)rowView.findViewById(R.id.userImageRightRelativeLayout);
                viewHolder.userRightImageView = new SonarRoundedRecyclingImageView(mContext);
                viewHolder.userRightImageView.setLayoutParams(mImageViewLayoutParams);
                viewHolder.userImageRightRelativeLayout.addView(viewHolder.userRightImageView);

                    viewHolder.lastCommentRightTextView = (TextView)rowView.findViewById(R.id.lastCommentRightTextView);
                    viewHolder.locationNameRightTextView = (TextView)rowView.findViewById(R.id.locationNameRightTextView);

                    viewHolder.weightRightTextView = (TextView)rowView.findViewById(R.id.weightRightTextView);

                    viewHolder.numberOfLikesRightLinearLayout = (LinearLayout) rowView.findViewById(R.id.numberOfLikesRightLinearLayout);
                    viewHolder.numberOfLikesRightTextView = (TextView)rowView.findViewById(R.id.numberOfLikesRightTextView);
                    viewHolder.likeHeartRightImageView = (ImageView)rowView.findViewById(R.id.likeHeartRightImageView);

                    viewHolder.numberOfCommentsRightTextView = (TextView)rowView.findViewById(R.id.numberOfCommentsRightTextView);
                }

                viewHolder.catchPromoRelativeLayout = (RelativeLayout)rowView.findViewById(R.id.catchPromoRelativeLayout);
                viewHolder.catchPromoTitleTextView =  (TextView)rowView.findViewById(R.id.catchPromoTitleTextView);
                viewHolder.catchPromoImageView = (ImageView)rowView.findViewById(R.id.catchPromoImageView);

                // The holder is stored on the row so a recycled convertView returns it through
                // getTag.
                rowView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (CatchViewHolder)convertView.getTag();
            }


            // Promo rows are counted only in recent mode, matching getCount. In other modes
            // catches start at row 0.
            int adPosition = 0;
            if(catchesMode == CATCHES_MODE_RECENT && customPromoDataArray != null)
            {
                adPosition = customPromoDataArray.size();
            }

            //the promo rows come before the catches
            if(currentPosition < adPosition)
            {
                // Promo rows hide both catch halves and show the promo layout. The title is set
                // only when non-empty. The image is fetched with a new download task on every
                // bind.
                final CustomPromoData customPromoData = customPromoDataArray.get(currentPosition);

                viewHolder.listItemCatchMainContentRelativeLayout.setVisibility(View.GONE);

                if(isDeviceTablet)
                {
                    viewHolder.listItemCatchMainContentRightRelativeLayout.setVisibility(View.GONE);
                }

                viewHolder.catchPromoRelativeLayout.setVisibility(View.VISIBLE);

                //add the text
                if(CommonFunctions.checkForNonEmptyAndNonNullString(customPromoData.getAdNameString()))
                {
                    viewHolder.catchPromoTitleTextView.setText(customPromoData.getAdNameString());
                }

                // - Set the image
                if (CommonFunctions.checkForNonEmptyAndNonNullString(customPromoData.getAdImageNameString()))
                {
                    String fullImageUrl = Constants.IMAGES_URL + customPromoData.getAdImageNameString();

                    NewCommonFunctions.DownloadImageTask downloadImageTask = new NewCommonFunctions.DownloadImageTask(viewHolder.catchPromoImageView);
                    downloadImageTask.execute(fullImageUrl);
                }

                // A promo that points to an object and carries a catch opens that catch's details.
                // Otherwise a non-empty promo URL opens the web screen, titled with the ad name or
                // a default, after a connection check. A promo with neither does nothing.
                viewHolder.catchPromoImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                    @Override
                    public boolean onSuccessfulClick()
                    {
                        if(customPromoData.getRefObjIdx() > 0)
                        {
                            if(customPromoData.getCatchData() != null)
                            {
                                didPressCatchTopBubbleArea(customPromoData.getCatchData());
                            }
                        }
                        else if(CommonFunctions.checkForNonEmptyAndNonNullString(customPromoData.getPromoUrlString()))
                        {
                            if(checkForValidConnection(true))
                            {
                                Intent promoWebIntent = new Intent(CatchesV2Activity.this, WebActivity.class);
                                String titleString = "FISHHUNTER";
                                if (CommonFunctions.checkForNonEmptyAndNonNullString(customPromoData.getAdNameString()))
                                {
                                    titleString = customPromoData.getAdNameString();
                                }

                                promoWebIntent.putExtra("TITLE", titleString);
                                promoWebIntent.putExtra("CONTENT_URL", customPromoData.getPromoUrlString());
                                promoWebIntent.putExtra("SCREEN_NAME", "CUSTOM PROMO SCREEN");
                                startActivity(promoWebIntent);
                            }
                        }

                        return false;
                    }
                });

            }
            else
            {
                // Catch row: catch content visible, promo layout hidden. Both must be set because
                // the row may have last shown a promo.
                viewHolder.listItemCatchMainContentRelativeLayout.setVisibility(View.VISIBLE);
                viewHolder.catchPromoRelativeLayout.setVisibility(View.GONE);

                if(isDeviceTablet)
                {
                    viewHolder.listItemCatchMainContentRightRelativeLayout.setVisibility(View.VISIBLE);
                }

                // Phones take one catch per row at position minus promos. Tablets take the pair at
                // twice that index. Example on a tablet: 2 promos and row 4 give catches 4 and 5,
                // and the right one is taken only when 5 is below the list size.
                CatchData catchData = mCatchList.get(currentPosition - adPosition);
                CatchData catchDataRight = null;
                if(isDeviceTablet == true)
                {
                    catchData = mCatchList.get(2 * (currentPosition - adPosition));
                    if ((2 * (currentPosition - adPosition) + 1) < mCatchList.size()) {
                        catchDataRight = mCatchList.get(2 * (currentPosition - adPosition) + 1);
                    }
                }

                if(catchData != null)
                {
                    // The old picture is cleared, so a recycled row does not flash the previous
                    // catch while the new one loads.
                    viewHolder.mainCatchImageView.setImageBitmap(null);

                    // Cells are square. Landscape uses half the long side, a tablet in portrait
                    // half the short side, and a phone the full short side. Example: a 1200 by
                    // 1920 tablet gets 960-pixel cells in landscape and 600-pixel cells in
                    // portrait.
                    if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        viewHolder.listItemCatchMainContentRelativeLayout.getLayoutParams().height = catchViewHeight/2;
                        viewHolder.listItemCatchMainContentRelativeLayout.getLayoutParams().width = catchViewHeight/2;
                        viewHolder.listItemCatchImageContentRelativeLayout.getLayoutParams().height = catchViewHeight/2;
                        viewHolder.listItemCatchImageContentRelativeLayout.getLayoutParams().width = catchViewHeight/2;
                    }
                    else if(isDeviceTablet)
                    {
                        viewHolder.listItemCatchMainContentRelativeLayout.getLayoutParams().height = catchViewWidth/2;
                        viewHolder.listItemCatchMainContentRelativeLayout.getLayoutParams().width = catchViewWidth/2;
                        viewHolder.listItemCatchImageContentRelativeLayout.getLayoutParams().height = catchViewWidth/2;
                        viewHolder.listItemCatchImageContentRelativeLayout.getLayoutParams().width = catchViewWidth/2;
                    }
                    else
                    {
                        viewHolder.listItemCatchMainContentRelativeLayout.getLayoutParams().height = catchViewWidth;
                        viewHolder.listItemCatchMainContentRelativeLayout.getLayoutParams().width = catchViewWidth;
                        viewHolder.listItemCatchImageContentRelativeLayout.getLayoutParams().height = catchViewWidth;
                        viewHolder.listItemCatchImageContentRelativeLayout.getLayoutParams().width = catchViewWidth;
                    }

                    // Both avatars are reset to the anonymous image before any async load, so a
                    // recycled row does not keep another user's face.
                    viewHolder.lastCommentorImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.anonymous_fishhunter_170x170));
                    viewHolder.userImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.anonymous_fishhunter_170x170));

                    // - Prepare the person's screenname
                    if(CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getUserInfo().getUserScreenName()))
                    {
                        // A missing screen name leaves the text from the row's last bind in place.
                        viewHolder.usernameTextView.setText(catchData.getUserInfo().getUserScreenName());
                    }

                    // - IF THIS IS MY OWN AND THE UPLOAD HAS NOT COMPLETED,
                    // THE LOCAL IMAGE IS SHOWN
                    boolean isThisOwnUploadInProgress = false;
                    // A catch counts as an upload in progress when it belongs to the signed-in
                    // user and its submissionStatus is 0. Its local bitmap is then shown in place
                    // of a server image.
                    if(catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx() && catchData.getSubmissionStatus() == 0)
                    {
                        //The catch belongs to me and it has not been fully submitted
                        isThisOwnUploadInProgress = true;
                    }

                    if(CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFirstImageName()) || (isThisOwnUploadInProgress && catchData.getFirstImage() != null))
                    {
                        if (isThisOwnUploadInProgress && catchData.getFirstImage() != null)
                        {
                            //reshape and round the corners
                            Bitmap catchImageScaled = Bitmap.createScaledBitmap(catchData.getFirstImage(), 300, 300, false);
                            // The local picture is scaled to 300 by 300 and given rounded corners
                            // with radius 12. The scaled copy is recycled once the rounded bitmap
                            // exists.
                            Bitmap roundedCatchImage = NewCommonFunctions.getRoundedCornerBitmap(catchImageScaled, 12);
                            catchImageScaled.recycle();
                            viewHolder.mainCatchImageView.setImageBitmap(roundedCatchImage);
                        }
                        else
                        {
                            // The server image is the huge-thumbnail form of the first image name,
                            // loaded asynchronously into the view.
                            String catchImageUrl = directoryUrl + CommonFunctions.getHugeThumbImageName(catchData.getFirstImageName());
                            mImageFetcher.loadImage(catchImageUrl, viewHolder.mainCatchImageView);
                        }
                    }
                    else
                    {
                        //This image has not been uploaded to the server.
                        if(AppInstanceData.noCatchImage != null)
                        {
                            // With no image name and no local bitmap, the shared no-catch picture
                            // is shown, if it has been loaded.
                            viewHolder.mainCatchImageView.setImageBitmap(AppInstanceData.noCatchImage);
                        }
                    }

                    if(CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getUserInfo().getUserProfileImage()))
                    {
                        // The profile image uses the big-thumbnail form of the user's image name
                        // under the same directory URL.
                        String userImageUrl = directoryUrl + CommonFunctions.getBigThumbImageName(catchData.getUserInfo().getUserProfileImage());
                        mImageFetcher.loadImage(userImageUrl, viewHolder.userImageView);
                    }

                    // The bubble shows the commenter's name in bold, followed by the comment at
                    // 0.8 size. Example: name "ab" and comment "hi" give "ab hi", with bold on 0
                    // to 2 and the smaller size on 2 to 5, which includes the space.
                    if(catchData.getLastComment() != null)
                    {
                        CommentData commentData = catchData.getLastComment();
                        if(CommonFunctions.checkForNonEmptyAndNonNullString(commentData.commentString))
                        {
                            viewHolder.lastCommentLinearLayout.setVisibility(View.VISIBLE);


                            String tempString = commentData.userInfo.getUserScreenName() + " " + commentData.commentString;
                            SpannableString finalString = new SpannableString(tempString);

                            finalString.setSpan(new StyleSpan(Typeface.BOLD), 0, commentData.userInfo.getUserScreenName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            finalString.setSpan(new RelativeSizeSpan((float) 0.8), commentData.userInfo.getUserScreenName().length(), tempString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            viewHolder.lastCommentTextView.setText(finalString);


                            if(CommonFunctions.checkForNonEmptyAndNonNullString(commentData.userInfo.getUserProfileImage()))
                            {
                                String tempProfileImageName = CommonFunctions.getBigThumbImageName(commentData.userInfo.getUserProfileImage());
                                mImageFetcher.loadImage(directoryUrl + tempProfileImageName, viewHolder.lastCommentorImageView);
                            }
                        }
                        else
                        {
                            //hide the comment chat bubble view
                            viewHolder.lastCommentLinearLayout.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        //hide the comment chat bubble view
                        viewHolder.lastCommentLinearLayout.setVisibility(View.GONE);
                    }

                    //Prepare the location name string
                    if(CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchLocationName()))
                    {
                        viewHolder.locationNameTextView.setText(catchData.getCatchLocationName());
                    }
                    else
                    {
                        viewHolder.locationNameTextView.setText(getString(R.string.unknown_location));
                    }

                    // Weights are stored in kilograms and converted for imperial display.
                    // Formatting with the English locale always gives a '.' decimal point.
                    // Example: 2.26 gives "2.3" followed by the kilogram unit string.
                    float catchWeight = catchData.getCatchWeight();
                    String weightString = "";
                    String weightUnitString = "";
                    if (AppInstanceData.isMetric)
                    {
                        weightString = String.format(Locale.ENGLISH,"%.1f", catchWeight);
                        weightUnitString = getString(R.string.kgs);
                    }
                    else
                    {
                        float convertedWeight = NewCommonFunctions.convertKilogramsToPounds(catchWeight);
                        weightString = String.format(Locale.ENGLISH,"%.1f", convertedWeight);
                        weightUnitString = getString(R.string.lbs);
                    }

                    // The formatted string is never empty. A weight of zero or below prints "0.0"
                    // with the unit.
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(weightString))
                    {
                        if(catchWeight > 0)
                        {
                            viewHolder.weightTextView.setText(weightString + " " + weightUnitString);
                        }
                        else
                        {
                            viewHolder.weightTextView.setText("0.0" + " " + weightUnitString);
                        }
                    }

                    // The count is concatenated to a string because setText with an int would
                    // treat it as a resource id.
                    viewHolder.numberOfLikesTextView.setText("" + catchData.getNumberOfLikes());

                    viewHolder.numberOfCommentsTextView.setText("" + catchData.getNumberOfComments());

                    // The catch is captured in a final copy, and the listener is replaced on each
                    // bind so it always acts on the row's current catch.
                    final CatchData thadcatchData = catchData;
                    viewHolder.numberOfLikesLinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            didPressLikeButton(thadcatchData);
                        }
                    });
                    // The heart shows the red drawable when the user has liked the catch and the
                    // outline drawable otherwise. It is set in both cases for recycled rows.
                    if(catchData.isDidLike())
                    {
                        viewHolder.likeHeartImageView.setImageDrawable(getResources().getDrawable(R.drawable.like_red_19x17));
                    }
                    else
                    {
                        viewHolder.likeHeartImageView.setImageDrawable(getResources().getDrawable(R.drawable.like_icon_21x19));
                    }
                }

                // The tablet right half repeats the left-side binding for the second catch of the
                // pair, with its own sizing, images, comment, weight and like handling.
                if(isDeviceTablet)
                {
                    if (catchDataRight != null)
                    {
                        viewHolder.mainCatchRightImageView.setImageBitmap(null);

                        // Only two branches are needed, because this half exists only on tablets.
                        // Landscape uses half the long side, portrait half the short side.
                        if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        {
                            viewHolder.listItemCatchMainContentRightRelativeLayout.getLayoutParams().height = catchViewHeight/2;
                            viewHolder.listItemCatchMainContentRightRelativeLayout.getLayoutParams().width = catchViewHeight/2;
                            viewHolder.listItemCatchImageContentRightRelativeLayout.getLayoutParams().height = catchViewHeight/2;
                            viewHolder.listItemCatchImageContentRightRelativeLayout.getLayoutParams().width = catchViewHeight/2;
                        }
                        else
                        {
                            viewHolder.listItemCatchMainContentRightRelativeLayout.getLayoutParams().height = catchViewWidth/2;
                            viewHolder.listItemCatchMainContentRightRelativeLayout.getLayoutParams().width = catchViewWidth/2;
                            viewHolder.listItemCatchImageContentRightRelativeLayout.getLayoutParams().height = catchViewWidth/2;
                            viewHolder.listItemCatchImageContentRightRelativeLayout.getLayoutParams().width = catchViewWidth/2;
                        }

                        viewHolder.lastCommentorRightImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.anonymous_fishhunter_170x170));
                        viewHolder.userRightImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.anonymous_fishhunter_170x170));

                        // - Prepare the person's screenname
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(catchDataRight.getUserInfo().getUserScreenName()))
                        {
                            viewHolder.usernameRightTextView.setText(catchDataRight.getUserInfo().getUserScreenName());
                        }

                        // - IF THIS IS MY OWN AND THE UPLOAD HAS NOT COMPLETED,
                        // THE LOCAL IMAGE IS SHOWN
                        boolean isThisOwnUploadInProgress = false;
                        if (catchDataRight.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx() && catchDataRight.getSubmissionStatus() == 0)
                        {
                            //The catch belongs to me and it has not been fully submitted
                            isThisOwnUploadInProgress = true;
                        }

                        if (CommonFunctions.checkForNonEmptyAndNonNullString(catchDataRight.getFirstImageName()) || (isThisOwnUploadInProgress && catchDataRight.getFirstImage() != null))
                        {
                            if (isThisOwnUploadInProgress && catchDataRight.getFirstImage() != null)
                            {
                                //resizing
                                Bitmap catchImageScaled = Bitmap.createScaledBitmap(catchDataRight.getFirstImage(), 300, 300, false);

                                //round the corners
                                Bitmap roundedCatchImage = NewCommonFunctions.getRoundedCornerBitmap(catchImageScaled, 12);
                                // The scaled copy is recycled once the rounded bitmap exists, the
                                // same as on the left side.
                                catchImageScaled.recycle();

                                viewHolder.mainCatchRightImageView.setImageBitmap(roundedCatchImage);
                            }
                            else
                            {
                                String catchImageUrl = directoryUrl + CommonFunctions.getHugeThumbImageName(catchDataRight.getFirstImageName());
                                mImageFetcher.loadImage(catchImageUrl, viewHolder.mainCatchRightImageView);
                            }
                        }
                        else
                        {
                            //This image has not been uploaded to the server.
                            if (AppInstanceData.noCatchImage != null)
                            {
                                viewHolder.mainCatchRightImageView.setImageBitmap(AppInstanceData.noCatchImage);
                            }
                        }

                        if (CommonFunctions.checkForNonEmptyAndNonNullString(catchDataRight.getUserInfo().getUserProfileImage()))
                        {
                            String userImageUrl = directoryUrl + CommonFunctions.getBigThumbImageName(catchDataRight.getUserInfo().getUserProfileImage());
                            mImageFetcher.loadImage(userImageUrl, viewHolder.userRightImageView);
                        }

                        if (catchDataRight.getLastComment() != null)
                        {
                            CommentData commentData = catchDataRight.getLastComment();
                            if (CommonFunctions.checkForNonEmptyAndNonNullString(commentData.commentString)) {
                                viewHolder.lastCommentRightLinearLayout.setVisibility(View.VISIBLE);


                                String tempString = commentData.userInfo.getUserScreenName() + " " + commentData.commentString;
                                SpannableString finalString = new SpannableString(tempString);

                                finalString.setSpan(new StyleSpan(Typeface.BOLD), 0, commentData.userInfo.getUserScreenName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                finalString.setSpan(new RelativeSizeSpan((float) 0.8), commentData.userInfo.getUserScreenName().length(), tempString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                viewHolder.lastCommentRightTextView.setText(finalString);

                                if (CommonFunctions.checkForNonEmptyAndNonNullString(commentData.userInfo.getUserProfileImage())) {
                                    String tempProfileImageName = CommonFunctions.getBigThumbImageName(commentData.userInfo.getUserProfileImage());
                                    mImageFetcher.loadImage(directoryUrl + tempProfileImageName, viewHolder.lastCommentorRightImageView);
                                }
                            }
                            else
                            {
                                //hide the comment chat bubble view
                                viewHolder.lastCommentRightLinearLayout.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            //hide the comment chat bubble view
                            viewHolder.lastCommentRightLinearLayout.setVisibility(View.GONE);
                        }

                        //Prepare the location name string
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(catchDataRight.getCatchLocationName()))
                        {
                            viewHolder.locationNameRightTextView.setText(catchDataRight.getCatchLocationName());
                        }
                        else
                        {
                            viewHolder.locationNameRightTextView.setText(getString(R.string.unknown_location));
                        }

                        float catchWeight = catchDataRight.getCatchWeight();
                        String weightString = "";
                        String weightUnitString = "";
                        if (AppInstanceData.isMetric)
                        {
                            weightString = String.format(Locale.ENGLISH,"%.1f", catchWeight);
                            weightUnitString = getString(R.string.kgs);
                        }
                        else
                        {
                            float convertedWeight = NewCommonFunctions.convertKilogramsToPounds(catchWeight);
                            weightString = String.format(Locale.ENGLISH,"%.1f", convertedWeight);
                            weightUnitString = getString(R.string.lbs);
                        }

                        if (CommonFunctions.checkForNonEmptyAndNonNullString(weightString))
                        {
                            if(catchWeight > 0)
                            {
                                viewHolder.weightRightTextView.setText(weightString + " " + weightUnitString);
                            }
                            else
                            {
                                viewHolder.weightRightTextView.setText("0.0" + " " + weightUnitString);
                            }
                        }

                        viewHolder.numberOfLikesRightTextView.setText("" + catchDataRight.getNumberOfLikes());

                        viewHolder.numberOfCommentsRightTextView.setText("" + catchDataRight.getNumberOfComments());

                        final CatchData thadcatchData2 = catchDataRight;
                        viewHolder.numberOfLikesRightLinearLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                didPressLikeButton(thadcatchData2);
                            }
                        });
                        if(catchDataRight.isDidLike())
                        {
                            viewHolder.likeHeartRightImageView.setImageDrawable(getResources().getDrawable(R.drawable.like_red_19x17));
                        }
                        else
                        {
                            viewHolder.likeHeartRightImageView.setImageDrawable(getResources().getDrawable(R.drawable.like_icon_21x19));
                        }
                    }
                    else
                    {
                        // With an odd number of catches, the last row has no right catch.
                        // INVISIBLE keeps the space, so the left cell stays in place. The next
                        // bind sets it VISIBLE again.
                        viewHolder.listItemCatchMainContentRightRelativeLayout.setVisibility(View.INVISIBLE);
                    }

                    // Tablet taps open details through these touch listeners, because the list has
                    // no row click listener on tablets.
                    final CatchData catchDataCopy = catchData;
                    viewHolder.mainCatchImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                        @Override
                        public boolean onSuccessfulClick() {
                            goToCatchDetails(catchDataCopy);
                            return false;
                        }
                    });

                    if(catchDataRight != null)
                    {
                        final CatchData catchDataRightCopy = catchDataRight;
                        viewHolder.mainCatchRightImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                            @Override
                            public boolean onSuccessfulClick() {
                                goToCatchDetails(catchDataRightCopy);
                                return false;
                            }
                        });
                    }
                    else
                    {
                        // The right listener is removed when there is no right catch, so a
                        // recycled row cannot open a stale catch.
                        viewHolder.mainCatchRightImageView.setOnTouchListener(null);
                    }
                }

            }

            return rowView;
        }

        /**
         * Only swaps the backing list reference. The caller must notify the adapter to redraw.
         */
        public void setNewCatchesArray(ArrayList<CatchData> catchesArrayList)
        {
            mCatchList = catchesArrayList;
        }
    }

    /**
     * Turns contests into rows, two per row on tablets except small tablets in portrait.
     * isSmallTabletInPortrait is worked out again in every getView from the current orientation.
     */
    private class ContestsAdapter extends BaseAdapter
    {
        private Context mContext;
        private ArrayList<ContestData> contestsArray;
        boolean isSmallTabletInPortrait = false;

        public ContestsAdapter(Context context, ArrayList<ContestData> contestArray)
        {
            mContext = context;
            contestsArray = contestArray;
        }

        /**
         * Example: 5 contests give 3 rows on a tablet in landscape or on a large tablet in
         * portrait, and 5 rows on a phone or a small tablet in portrait.
         */
        @Override
        public int getCount()
        {
            //if it's a tablet in landscape, it should only show half
            //if it's a tablet in portrait, it should only show half unless it's a small tablet
            //if it's a phone, it should show full
            if(isDeviceTablet && mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                if ((contestsArray.size() % 2) != 0)
                {
                    return contestsArray.size() / 2 + 1;
                }
                else
                {
                    return contestsArray.size() / 2;
                }
            }
            else if(isDeviceTablet && !isSmallTablet)
            {
                if ((contestsArray.size() % 2) != 0)
                {
                    return contestsArray.size() / 2 + 1;
                }
                else
                {
                    return contestsArray.size() / 2;
                }
            }
            else
            {
                return contestsArray.size();
            }
        }

        @Override
        public Object getItem(int position)
        {
            return contestsArray.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The item id is the contest object's hash code, not its position.
            return contestsArray.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Worked out on each bind, so a rotation changes the layout of the rows drawn next.
            if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && isSmallTablet)
            {
                isSmallTabletInPortrait = true;
            }
            else
            {
                isSmallTabletInPortrait = false;
            }

            View rowView = convertView;

            final ContestsViewHolder viewHolder;
            if(convertView == null)
            {
                LayoutInflater rowInflater = getLayoutInflater();

                if(isDeviceTablet)
                {
                    rowView = rowInflater.inflate(R.layout.list_item_catches_v2_contest_tablet, parent, false);
                }
                else
                {
                    rowView = rowInflater.inflate(R.layout.list_item_catches_v2_contest, parent, false);
                }

                viewHolder = new ContestsViewHolder();

                viewHolder.listItemContestRootRelativeLayout = (RelativeLayout)rowView.findViewById(R.id.listItemContestRootRelativeLayout);

                viewHolder.listItemContestImageContentRelativeLayout = (RelativeLayout)rowView.findViewById(R.id.listItemContestImageContentRelativeLayout);
                viewHolder.listItemContestMainRelativeLayout = (RelativeLayout)rowView.findViewById(R.id.listItemContestMainRelativeLayout);
                // This starting height is overwritten by the sizing step below on every bind.
                viewHolder.listItemContestMainRelativeLayout.getLayoutParams().height = catchViewHeight - NewCommonFunctions.dpToPx(20, mContext);

                viewHolder.contestImageView = new SonarRecyclingImageView(mContext);
                viewHolder.contestImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                viewHolder.contestImageView.setLayoutParams(mImageViewLayoutParams);
                viewHolder.listItemContestImageContentRelativeLayout.addView(viewHolder.contestImageView);

                viewHolder.listItemContestNameTextView = (TextView)rowView.findViewById(R.id.listItemContestNameTextView);
                viewHolder.listItemContestNumberOfVotesTextView = (TextView)rowView.findViewById(R.id.listItemContestNumberOfVotesTextView);
                viewHolder.listItemContestPeriodRangeTextView = (TextView)rowView.findViewById(R.id.listItemContestPeriodRangeTextView);
                viewHolder.listItemContestPeriodTitleTextView = (TextView)rowView.findViewById(R.id.listItemContestPeriodTitleTextView);
                // The period title is fixed text, so it is set once when the row is built.
                viewHolder.listItemContestPeriodTitleTextView.setText(getResources().getString(R.string.contest_runs_from) + " ");
                viewHolder.listItemContestPrizeNameTextView = (TextView)rowView.findViewById(R.id.listItemContestPrizeNameTextView);

                if(isDeviceTablet)
                {
                    viewHolder.listItemContestImageContentRightRelativeLayout = (RelativeLayout)rowView.findViewById(R.id.listItemContestImageContentRightRelativeLayout);
                    viewHolder.listItemContestMainRightRelativeLayout = (RelativeLayout)rowView.findViewById(R.id.listItemContestMainRightRelativeLayout);

                    viewHolder.contestRightImageView = new SonarRecyclingImageView(mContext);
                    viewHolder.contestRightImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    viewHolder.contestRightImageView.setLayoutParams(mImageViewLayoutParams);
                    viewHolder.listItemContestImageContentRightRelativeLayout.addView(viewHolder.contestRightImageView);

                    viewHolder.listItemContestNameRightTextView = (TextView)rowView.findViewById(R.id.listItemContestNameRightTextView);
                    viewHolder.listItemContestNumberOfVotesRightTextView = (TextView)rowView.findViewById(R.id.listItemContestNumberOfVotesRightTextView);
                    viewHolder.listItemContestPeriodRangeRightTextView = (TextView)rowView.findViewById(R.id.listItemContestPeriodRangeRightTextView);
                    viewHolder.listItemContestPeriodTitleRightTextView = (TextView)rowView.findViewById(R.id.listItemContestPeriodTitleRightTextView);
                    viewHolder.listItemContestPeriodTitleRightTextView.setText(getResources().getString(R.string.contest_runs_from) + " ");
                    viewHolder.listItemContestPrizeNameRightTextView = (TextView)rowView.findViewById(R.id.listItemContestPrizeNameRightTextView);
                }

                rowView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ContestsViewHolder)convertView.getTag();
            }

            // On tablets the right half is shown unless this is a small tablet in portrait. The
            // background is set on every bind.
            if(isDeviceTablet)
            {
                if(isSmallTabletInPortrait == false)
                {
                    viewHolder.listItemContestMainRightRelativeLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.listItemContestMainRightRelativeLayout.setVisibility(View.GONE);
                }
                viewHolder.listItemContestRootRelativeLayout.setBackgroundColor(getResources().getColor(R.color.background));
            }

            // Without pairing, row position equals contest index. With pairing, row 2 shows
            // contests 4 and 5.
            ContestData contestData = contestsArray.get(position);
            ContestData contestDataRight = null;
            if(isDeviceTablet)
            {
                if(isSmallTabletInPortrait == false)
                {
                    contestData = contestsArray.get(2 * position);
                    if ((2 * position) + 1 < contestsArray.size()) {
                        contestDataRight = contestsArray.get(2 * position + 1);
                    }
                }
            }

            if(contestData != null)
            {
                // Same square sizing as the catch rows: half the long side in landscape, half the
                // short side on a paired tablet in portrait, otherwise the full short side.
                if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    viewHolder.listItemContestMainRelativeLayout.getLayoutParams().height = catchViewHeight/2;
                    viewHolder.listItemContestMainRelativeLayout.getLayoutParams().width = catchViewHeight/2;
                }
                else if(isDeviceTablet && isSmallTabletInPortrait == false)
                {
                    viewHolder.listItemContestMainRelativeLayout.getLayoutParams().height = catchViewWidth/2;
                    viewHolder.listItemContestMainRelativeLayout.getLayoutParams().width = catchViewWidth/2;
                }
                else
                {
                    viewHolder.listItemContestMainRelativeLayout.getLayoutParams().height = catchViewWidth;
                    viewHolder.listItemContestMainRelativeLayout.getLayoutParams().width = catchViewWidth;
                }

                if(CommonFunctions.checkForNonEmptyAndNonNullString(contestData.contestName))
                {
                    viewHolder.listItemContestNameTextView.setText(contestData.contestName);
                }
                else
                {
                    viewHolder.listItemContestNameTextView.setText(getResources().getString(R.string.na));
                }

                //Resulting text: Contest runs from <start date> to <end date>
                String contestStartString = getDateStringFromDate(contestData.contestStart);
                // Both dates pass through getDateStringFromDate, whose result always has text. The
                // range is therefore shown as "start to end".
                String contestEndString = getDateStringFromDate(contestData.contestEnd);

                if(CommonFunctions.checkForNonEmptyAndNonNullString(contestStartString) && CommonFunctions.checkForNonEmptyAndNonNullString(contestEndString))
                {
                    viewHolder.listItemContestPeriodRangeTextView.setText(contestStartString + " to " + contestEndString);
                }
                else
                {
                    viewHolder.listItemContestPeriodRangeTextView.setText(getResources().getString(R.string.na));
                }

                // The entry count is shown as the vote number. Turning an int into a string never
                // gives an empty result.
                String numberOfVotesString = String.valueOf(contestData.numberOfContestEntries);
                if(CommonFunctions.checkForNonEmptyAndNonNullString(numberOfVotesString))
                {
                    viewHolder.listItemContestNumberOfVotesTextView.setText(numberOfVotesString);
                }
                else
                {
                    viewHolder.listItemContestNumberOfVotesTextView.setText("0");
                }

                //lists the prizes that are set
                boolean hasFirstPrize = CommonFunctions.checkForNonEmptyAndNonNullString(contestData.prize1Details);
                // The set prizes are joined in order. Three prizes give "A, B & C", two give "A &
                // C", one is shown alone, and none shows the not-available text.
                boolean hasSecondPrize = CommonFunctions.checkForNonEmptyAndNonNullString(contestData.prize2Details);
                boolean hasThirdPrize = CommonFunctions.checkForNonEmptyAndNonNullString(contestData.prize3Details);
                if(hasFirstPrize && hasSecondPrize && hasThirdPrize)
                {
                    viewHolder.listItemContestPrizeNameTextView.setText(contestData.prize1Details + ", " + contestData.prize2Details + " & " + contestData.prize3Details);
                }
                else if(hasFirstPrize && hasSecondPrize && !hasThirdPrize)
                {
                    viewHolder.listItemContestPrizeNameTextView.setText(contestData.prize1Details + " & " + contestData.prize2Details);
                }
                else if(hasFirstPrize && !hasSecondPrize && hasThirdPrize)
                {
                    viewHolder.listItemContestPrizeNameTextView.setText(contestData.prize1Details + " & " + contestData.prize3Details);
                }
                else if(!hasFirstPrize && hasSecondPrize && hasThirdPrize)
                {
                    viewHolder.listItemContestPrizeNameTextView.setText(contestData.prize2Details + " & " + contestData.prize3Details);
                }
                else if(hasFirstPrize && !hasSecondPrize && !hasThirdPrize)
                {
                    viewHolder.listItemContestPrizeNameTextView.setText(contestData.prize1Details);
                }
                else if(!hasFirstPrize && hasSecondPrize && !hasThirdPrize)
                {
                    viewHolder.listItemContestPrizeNameTextView.setText(contestData.prize2Details);
                }
                else if(!hasFirstPrize && !hasSecondPrize && hasThirdPrize)
                {
                    viewHolder.listItemContestPrizeNameTextView.setText(contestData.prize3Details);
                }
                else
                {
                    viewHolder.listItemContestPrizeNameTextView.setText(getResources().getString(R.string.na));
                }

                if(CommonFunctions.checkForNonEmptyAndNonNullString(contestData.contestImageName))
                {
                    String contestImageName = contestData.contestImageName;
                    // The entry image is loaded from the contest directory URL with the image name
                    // and a "/size/600" suffix.
                    mImageFetcher.loadImage(contestImagesDirectoryUrl + contestImageName + "/size/600", viewHolder.contestImageView);
                }
                else
                {
                    Bitmap anonymousFishhunterImage = AppInstanceData.anonymousFishhunterImage;
                }

                if(isDeviceTablet)
                {
                    if(contestDataRight != null)
                    {
                        // Same sizing as the left half. The tablet branch here is always the one
                        // taken in portrait, because this block only runs on tablets.
                        if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        {
                            viewHolder.listItemContestMainRightRelativeLayout.getLayoutParams().height = catchViewHeight/2;
                            viewHolder.listItemContestMainRightRelativeLayout.getLayoutParams().width = catchViewHeight/2;
                        }
                        else if(isDeviceTablet)
                        {
                            viewHolder.listItemContestMainRightRelativeLayout.getLayoutParams().height = catchViewWidth/2;
                            viewHolder.listItemContestMainRightRelativeLayout.getLayoutParams().width = catchViewWidth/2;
                        }
                        else
                        {
                            viewHolder.listItemContestMainRightRelativeLayout.getLayoutParams().height = catchViewWidth;
                            viewHolder.listItemContestMainRightRelativeLayout.getLayoutParams().width = catchViewWidth;
                        }

                        if(CommonFunctions.checkForNonEmptyAndNonNullString(contestDataRight.contestName))
                        {
                            viewHolder.listItemContestNameRightTextView.setText(contestDataRight.contestName);
                        }
                        else
                        {
                            viewHolder.listItemContestNameRightTextView.setText(getResources().getString(R.string.na));
                        }

                        //Resulting text: Contest runs from <start date> to <end date>
                        String contestRightStartString = getDateStringFromDate(contestDataRight.contestStart);
                        String contestRightEndString = getDateStringFromDate(contestDataRight.contestEnd);

                        if(CommonFunctions.checkForNonEmptyAndNonNullString(contestRightStartString) && CommonFunctions.checkForNonEmptyAndNonNullString(contestRightEndString))
                        {
                            viewHolder.listItemContestPeriodRangeRightTextView.setText(contestRightStartString + " to " + contestRightEndString);
                        }
                        else
                        {
                            viewHolder.listItemContestPeriodRangeRightTextView.setText(getResources().getString(R.string.na));
                        }

                        String numberOfVotesRightString = String.valueOf(contestDataRight.numberOfContestEntries);
                        if(CommonFunctions.checkForNonEmptyAndNonNullString(numberOfVotesRightString))
                        {
                            viewHolder.listItemContestNumberOfVotesRightTextView.setText(numberOfVotesRightString);
                        }
                        else
                        {
                            viewHolder.listItemContestNumberOfVotesRightTextView.setText("0");
                        }

                        //lists the prizes that are set
                        boolean hasFirstRightPrize = CommonFunctions.checkForNonEmptyAndNonNullString(contestDataRight.prize1Details);
                        boolean hasSecondRightPrize = CommonFunctions.checkForNonEmptyAndNonNullString(contestDataRight.prize2Details);
                        boolean hasThirdRightPrize = CommonFunctions.checkForNonEmptyAndNonNullString(contestDataRight.prize3Details);
                        if(hasFirstRightPrize && hasSecondRightPrize && hasThirdRightPrize)
                        {
                            viewHolder.listItemContestPrizeNameRightTextView.setText(contestDataRight.prize1Details + ", " + contestDataRight.prize2Details + " & " + contestDataRight.prize3Details);
                        }
                        else if(hasFirstRightPrize && hasSecondRightPrize && !hasThirdRightPrize)
                        {
                            viewHolder.listItemContestPrizeNameRightTextView.setText(contestDataRight.prize1Details + " & " + contestDataRight.prize2Details);
                        }
                        else if(hasFirstRightPrize && !hasSecondRightPrize && hasThirdRightPrize)
                        {
                            viewHolder.listItemContestPrizeNameRightTextView.setText(contestDataRight.prize1Details + " & " + contestDataRight.prize3Details);
                        }
                        else if(!hasFirstRightPrize && hasSecondRightPrize && hasThirdRightPrize)
                        {
                            viewHolder.listItemContestPrizeNameRightTextView.setText(contestDataRight.prize2Details + " & " + contestDataRight.prize3Details);
                        }
                        else if(hasFirstRightPrize && !hasSecondRightPrize && !hasThirdRightPrize)
                        {
                            viewHolder.listItemContestPrizeNameRightTextView.setText(contestDataRight.prize1Details);
                        }
                        else if(!hasFirstRightPrize && hasSecondRightPrize && !hasThirdRightPrize)
                        {
                            viewHolder.listItemContestPrizeNameRightTextView.setText(contestDataRight.prize2Details);
                        }
                        else if(!hasFirstRightPrize && !hasSecondRightPrize && hasThirdRightPrize)
                        {
                            viewHolder.listItemContestPrizeNameRightTextView.setText(contestDataRight.prize3Details);
                        }
                        else
                        {
                            viewHolder.listItemContestPrizeNameRightTextView.setText(getResources().getString(R.string.na));
                        }

                        if(CommonFunctions.checkForNonEmptyAndNonNullString(contestDataRight.contestImageName))
                        {
                            String contestImageName = contestDataRight.contestImageName;
                            // Loaded through the same fetcher and URL form as the left contest
                            // image.
                            mImageFetcher.loadImage(contestImagesDirectoryUrl + contestImageName + "/size/600", viewHolder.contestRightImageView);
                        }
                        else
                        {
                            Bitmap anonymousFishhunterImage = AppInstanceData.anonymousFishhunterImage;
                        }

                    }
                    else
                    {
                        // With no right contest, a small tablet in portrait removes the half
                        // entirely. Any other tablet keeps its space with INVISIBLE.
                        if(isSmallTabletInPortrait)
                        {
                            viewHolder.listItemContestMainRightRelativeLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            viewHolder.listItemContestMainRightRelativeLayout.setVisibility(View.INVISIBLE);
                        }
                    }

                    // On tablets, contest taps go through the image touch listeners and open
                    // ContestDetailsActivity with request code CONTEST_SYSTEM_CONTEST_DETAILS.
                    final ContestData copyContestData = contestData;
                    // The contest is captured in a final copy, so the listener opens the contest
                    // bound to this row.
                    viewHolder.contestImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                        @Override
                        public boolean onSuccessfulClick() {
                            Intent contestDetailsIntent = new Intent(CatchesV2Activity.this, ContestDetailsActivity.class);
                            contestDetailsIntent.putExtra("CONTEST_DATA_SERIALIZED", copyContestData);
                            startActivityForResult(contestDetailsIntent, Constants.CONTEST_SYSTEM_CONTEST_DETAILS);
                            return false;
                        }
                    });

                    if(contestDataRight != null)
                    {
                        final ContestData copyContestDataRight = contestDataRight;
                        viewHolder.contestRightImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                            @Override
                            public boolean onSuccessfulClick() {
                                Intent contestDetailsIntent = new Intent(CatchesV2Activity.this, ContestDetailsActivity.class);
                                contestDetailsIntent.putExtra("CONTEST_DATA_SERIALIZED", copyContestDataRight);
                                startActivityForResult(contestDetailsIntent, Constants.CONTEST_SYSTEM_CONTEST_DETAILS);
                                return false;
                            }
                        });
                    }
                    else
                    {
                        // Cleared when there is no right contest, so a recycled row cannot open an
                        // old one.
                        viewHolder.contestRightImageView.setOnTouchListener(null);
                    }

                }

            }

            return rowView;
        }
    }

    /**
     * Reads the signed-in user's catches from the local database off the main thread and replaces
     * myCatchesArray with them. onPostExecute then rebuilds the list on the main thread. The
     * Boolean parameters are ignored, and the result is always true.
     */
    private class LoadCatchesFromDatabaseAndRefreshList extends AsyncTask<Boolean, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Boolean... params)
        {
            // The query uses the signed-in user's index and the current Unix time in seconds.
            myCatchesArray = AppInstanceData.myFhDbHelper.getCatchesForUser(String.valueOf(AppInstanceData.myUserInfo.getUseridx()), 1, NewCommonFunctions.getUnixTimestampInSeconds());

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            if(success)
            {
                updateListViewForMyCatches();
            }
        }
    }

    /**
     * Creates a new fetcher at the given size with a cache in the "thumbs" directory, using a
     * quarter of app memory. No loading image is set, so a view shows whatever it holds until its
     * image arrives.
     */
    private void setupImageManager(int resourcedId)
    {
        mImageThumbSize = getResources().getDimensionPixelSize(resourcedId);
        // The ImageFetcher takes care of loading images into the list rows
        // - If no image is found in the memory or disk cache, it fetches
        // them from the provided URL

        // - ImageCacheParams holds our cache sizes and settings
        SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);

        // - Set memory cache to 25% of app memory
        cacheParams.setMemCacheSizePercent(0.25f);

        // The previous fetcher is dropped here, and from now on lifecycle calls go to this one.
        mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
        mImageFetcher.setLoadingImage(null);

        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
    }

    // - Ends the pull to refresh if the calling mode is the current mode
    private void completeRefreshOnMatchingCallerAndIfNeeded(int callingMode)
    {
        // A late result for a mode the user has left does not end the refresh animation of the
        // mode now shown.
        if(callingMode == catchesMode)
        {
            catchesListView.onRefreshComplete();
        }
    }

    /**
     * Hides the spinner. The refresh animation is ended only when a button, not a pull, started
     * the fetch. A pull's animation runs until the result handler ends it.
     */
    private void disablePreviousModeRefreshing(boolean wasPullToRefresh)
    {
        busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

        // - If this wasn't initiated by pull to refresh, then disable it on the old mode
        if(wasPullToRefresh == false)
        {
            catchesListView.onRefreshComplete();
        }
    }

    /**
     * The system back key follows the same path as the on-screen back button.
     */
    @Override
    public void onBackPressed()
    {
        didPressBackButton();
    }

    /**
     * When the filter is showing, back saves it, slides it away, restores the title, back button
     * and menu, and refetches the current mode with its new settings. Otherwise the activity
     * handles back as usual.
     */
    private void didPressBackButton()
    {
        if(catchesFilterFragment != null)
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top);

            //get the current saved settings and load them up
            if(catchesFilterFragment.isHidden() == false)
            {
                // The filter settings are saved before the refetch, which reads the saved sort
                // settings.
                catchesFilterFragment.save();
                transaction.hide(catchesFilterFragment);
                titleTextView.setText(getResources().getString(R.string.catches));

                // The hide is committed before the refetch starts. Contests mode fetches nothing.
                transaction.commit();

                backButtonRelativeLayout.setVisibility(View.INVISIBLE);
                setMenuVisibility(true);

                switch (catchesMode)
                {
                    case CATCHES_MODE_RECENT:
                    {
                        //RECENT MODE
                        didPressRecentCatches(true);
                        break;
                    }
                    case CATCHES_MODE_MY_CATCHES:
                    {
                        //MY CATCHES MODE
                        didPressMyCatches(true);
                        break;
                    }
                    case CATCHES_MODE_CONTESTS:
                    {
                        break;
                    }
                }
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Contests cannot be filtered, so a message dialog replaces the filter there. Other modes
     * toggle the filter open or closed.
     */
    private void didPressSearchButton()
    {
        if(catchesMode == CATCHES_MODE_CONTESTS)
        {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                    getResources().getString(R.string.the_search_function_is_not_available_for_contests),
                    CatchesV2Activity.this, TAG);
        }
        else
        {
            launchCatchesFilter();
        }
    }

    /**
     * Switches to recent mode and fetches page 1, using the sorted service when the saved filter
     * is on. When busy it shows a toast. When busy or offline it ends a pull's animation so the
     * list does not stay in refresh.
     */
    private void didPressRecentCatches(boolean isFromPullToRefresh)
    {
        //USING RECENT CATCHES
        if(catchesMode == CATCHES_MODE_CONTESTS)
        {
            //nullify old array list so that we don't have two array lists fighting for space
            catchesListView.setAdapter(null);
        }

        //mark the mode
        catchesMode = CATCHES_MODE_RECENT;
        // The mode and tab highlight change before the connection check, so even offline the tab
        // shows as selected.
        updateSelectCatchSegmentedControl();

        if(checkForValidConnection(true))
        {
            if(isBusyGettingRecentCatches == false)
            {
                // A fresh load always starts from page 1. Paging from checkAndLoadNextPage
                // continues from here.
                nextPageToGet = 1;

                disablePreviousModeRefreshing(isFromPullToRefresh);

                CatchSortInfo savedCatchSortSettings = NewCommonFunctions.getCatchSortSettings(getApplicationContext());

                if (savedCatchSortSettings.isCatchFilterEnabled)
                {
                    getSortedRecentCatchesListFromServer(nextPageToGet);
                }
                else
                {
                    getRecentCatchesFromServer(nextPageToGet);
                }
            }
            else
            {
                NewCommonFunctions.cancelToastIfExists();
                NewCommonFunctions.showCenterToast(CatchesV2Activity.this, getResources().getString(R.string.already_downloading_recent_catches), Toast.LENGTH_SHORT);

                //stop the refreshing
                if(isFromPullToRefresh)
                {
                    catchesListView.onRefreshComplete();
                }
            }
        }
        else
        {
            if(isFromPullToRefresh)
            {
                catchesListView.onRefreshComplete();
            }
        }
    }

    /**
     * Requires sign-in. A signed-out user gets the login dialog, and the mode does not change.
     * Otherwise it switches to my-catches mode and fetches the full list, with the same busy and
     * offline handling as the recent tab.
     */
    private void didPressMyCatches(boolean isFromPullToRefresh)
    {
        if(AppInstanceData.myAppData.getIsUserLoggedIn() == false)
        {
            if(isFromPullToRefresh)
            {
                catchesListView.onRefreshComplete();
            }

            dismissAlertFloatingFragment();
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.catchesActivityMainRelativeLayout, 50,
                    getString(R.string.not_logged_in_message_general),
                    this);
        }
        else
        {
            //USING MY CATCHES
            if(catchesMode == CATCHES_MODE_CONTESTS)
            {
                //nullify old array list so that we don't have two array lists fighting for space
                catchesListView.setAdapter(null);
            }

            //mark the mode
            catchesMode = CATCHES_MODE_MY_CATCHES;
            // The mode is set before fetching, so the finished-fetch broadcast finds
            // CATCHES_MODE_MY_CATCHES and reloads from the database.
            updateSelectCatchSegmentedControl();

            if (checkForValidConnection(true))
            {
                if(isBusyGettingMyCatches == false)
                {
                    disablePreviousModeRefreshing(isFromPullToRefresh);

                    getMyCatchesFromServer();
                }
                else
                {
                    NewCommonFunctions.cancelToastIfExists();
                    NewCommonFunctions.showCenterToast(CatchesV2Activity.this, getResources().getString(R.string.already_downloading_my_catches_list), Toast.LENGTH_SHORT);

                    if(isFromPullToRefresh)
                    {
                        catchesListView.onRefreshComplete();
                    }
                }
            }
            else
            {
                if(isFromPullToRefresh)
                {
                    catchesListView.onRefreshComplete();
                }
            }
        }
    }

    /**
     * Same pattern as the other tabs for contests: sign-in required, mode set, then a fetch unless
     * busy or offline. Here the adapter is always cleared.
     */
    private void didPressContests(boolean isFromPullToRefresh)
    {
        if(AppInstanceData.myAppData.getIsUserLoggedIn() == false)
        {
            if(isFromPullToRefresh)
            {
                catchesListView.onRefreshComplete();
            }

            dismissAlertFloatingFragment();
            notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.catchesActivityMainRelativeLayout, 50,
                    getString(R.string.not_logged_in_message_general),
                    this);
        }
        else
        {
            //mark the mode
            catchesMode = CATCHES_MODE_CONTESTS;
            updateSelectCatchSegmentedControl();

            //nullify old array list so that we don't have two array lists fighting for space
            catchesListView.setAdapter(null);

            if (checkForValidConnection(true))
            {
                if(isBusyGettingContests == false)
                {
                    disablePreviousModeRefreshing(isFromPullToRefresh);

                    getContestsFromServer();
                }
                else
                {
                    NewCommonFunctions.cancelToastIfExists();
                    NewCommonFunctions.showCenterToast(CatchesV2Activity.this, getResources().getString(R.string.already_downloading_contest_list), Toast.LENGTH_SHORT);

                    if(isFromPullToRefresh)
                    {
                        catchesListView.onRefreshComplete();
                    }
                }
            }
            else
            {
                if(isFromPullToRefresh)
                {
                    catchesListView.onRefreshComplete();
                }
            }

        }
    }

    /**
     * Toggles the filter over the list. The first call creates the fragment with the current
     * coordinates and location name as arguments, and later calls only show or hide it. Showing it
     * hides the menu and shows the back button, and hiding it saves the settings first.
     */
    private void launchCatchesFilter()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        boolean isNewFragment = false;
        if(catchesFilterFragment == null)
        {
            catchesFilterFragment = new CatchesFilterV2Fragment();

            Bundle intentData = new Bundle();
            // The arguments are set only when the fragment is created, so later location changes
            // do not reach it through here.
            intentData.putDouble("LAT", currentLat);
            intentData.putDouble("LON", currentLon);
            intentData.putString("LOCATION_NAME", locationName);
            catchesFilterFragment.setArguments(intentData);

            transaction.add(R.id.catchesActivityMainRelativeLayout, catchesFilterFragment);

            isNewFragment = true;
        }

        //create the animation
        transaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top);

        // A newly added fragment is not hidden yet, so isNewFragment forces the show path on the
        // first press. Custom animations apply only to operations added after setCustomAnimations,
        // so the first add itself is not animated.
        if(catchesFilterFragment.isHidden() == false && isNewFragment == false)
        {
            catchesFilterFragment.save();
            transaction.hide(catchesFilterFragment);

            titleTextView.setText(getResources().getString(R.string.catches));
            backButtonRelativeLayout.setVisibility(View.INVISIBLE);
            setMenuVisibility(true);
        }
        else
        {
            // The followed-fishhunters option is disabled in my-catches mode and enabled in the
            // other modes, each time the filter opens.
            if(catchesMode == CATCHES_MODE_MY_CATCHES)
            {
                catchesFilterFragment.disableFollowedFishhunters = true;
            }
            else
            {
                catchesFilterFragment.disableFollowedFishhunters = false;
            }

            transaction.show(catchesFilterFragment);
            catchesFilterFragment.refreshList();

            titleTextView.setText(getResources().getString(R.string.filter));
            backButtonRelativeLayout.setVisibility(View.VISIBLE);
            setMenuVisibility(false);
        }
        transaction.commit();
    }

    /**
     * Overrides from BaseV2Activity that need no action on this screen.
     */
    @Override
    public void didPressSatelliteSwitch(boolean switchValue)
    {
    }

    @Override
    public void setSatelliteSwitchClickable(FishhunterSwitchButton satelliteSwitch)
    {
    }

    /**
     * Public so the filter can close itself. It always saves and hides the fragment, restores the
     * title bar and menu, then refetches the current mode with the saved settings. It does nothing
     * if the fragment was never created.
     */
    public void dismissCatchesFilterFragment()
    {
        if(catchesFilterFragment != null)
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top);

            //get the current saved settings and load them up
            catchesFilterFragment.save();
            // Hiding a fragment that is already hidden is harmless, so no visibility check is
            // needed here, unlike in didPressBackButton.
            transaction.hide(catchesFilterFragment);
            titleTextView.setText(getResources().getString(R.string.catches));

            backButtonRelativeLayout.setVisibility(View.INVISIBLE);
            setMenuVisibility(true);

            transaction.commit();

            switch (catchesMode)
            {
                case CATCHES_MODE_RECENT:
                {
                    didPressRecentCatches(true);
                    break;
                }
                case CATCHES_MODE_MY_CATCHES:
                {
                    didPressMyCatches(true);
                    break;
                }
                case CATCHES_MODE_CONTESTS:
                {
                    break;
                }
            }
        }
    }

    /**
     * Linear search of the current mode's list for the first entry with the given local key. It
     * returns null in contests mode, on an empty list, or when nothing matches.
     */
    private CatchData findCatchFromPkMyCatches(int pk_my_catches)
    {
        CatchData catchData = null;

        //get the data collection
        ArrayList<CatchData> catchesArrayList = null;
        switch (catchesMode)
        {
            case CATCHES_MODE_RECENT:
            {
                catchesArrayList = recentCatchesArray;
                break;
            }
            case CATCHES_MODE_MY_CATCHES:
            {
                catchesArrayList = myCatchesArray;
                break;
            }
        }

        if(catchesArrayList != null && catchesArrayList.size() > 0)
        {
            //find the old catch
            for(int i=0;i<catchesArrayList.size();i++)
            {
                Object object = catchesArrayList.get(i);
                if(object.getClass().equals(CatchData.class))
                {
                    CatchData tempCatch = (CatchData)object;
                    if(tempCatch.getPkMyCatches() == pk_my_catches)
                    {
                        catchData = tempCatch;
                        break;
                    }
                }
            }
        }

        return catchData;
    }

    /**
     * Deletes a catch that the details screen reported as deleted. It removes the catch from the
     * shown list, deletes its local row, asks for an upload when the delete succeeded, and shows a
     * success dialog. Keys of 0 or less are ignored. When the key is not in the list, only the
     * spinner and dialog steps run.
     */
    private void deleteCatchAndUpdateScreen(int pkMyCatches)
    {
        if(pkMyCatches > 0)
        {
            CatchData catchFound = findCatchFromPkMyCatches(pkMyCatches);
            if (catchFound != null)
            {
                //get the data collection
                ArrayList<CatchData> catchesArrayList = null;
                switch (catchesMode)
                {
                    case CATCHES_MODE_RECENT:
                    {
                        catchesArrayList = recentCatchesArray;
                        completeRefreshOnMatchingCallerAndIfNeeded(CATCHES_MODE_RECENT);
                        break;
                    }
                    case CATCHES_MODE_MY_CATCHES:
                    {
                        catchesArrayList = myCatchesArray;
                        completeRefreshOnMatchingCallerAndIfNeeded(CATCHES_MODE_MY_CATCHES);
                        break;
                    }
                }

                // The list for the current mode is chosen above, so this call assumes the mode is
                // recent or my catches.
                catchesArrayList.remove(catchFound);

                //delete the catch in the database
                boolean isUpdateSuccessFul = AppInstanceData.myFhDbHelper.deleteCatchFromDatabase(catchFound, 3);
                if (isUpdateSuccessFul == false) {
                    Log.e(TAG, "ERROR in deleteCatchAndUpdateScreen for deleteCatchFromDatabase");
                } else {
                    //upload the change
                    MasterUploaderServices.requestCatchUpload(getApplicationContext());
                }

                // The adapter is pointed at the edited list and redrawn. In my-catches mode this
                // moves the shared adapter onto myCatchesArray.
                catchesAdapter.setNewCatchesArray(catchesArrayList);
                catchesAdapter.notifyDataSetChanged();
            }

            //stop the loading indicator
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 50, getResources().getString(R.string.success),
                    getResources().getString(R.string.you_have_successfully_deleted_your_catch),
                    CatchesV2Activity.this,TAG);

        }
    }

    /**
     * Routes results from screens opened by this activity and by its filter. Filter-related codes
     * update the fragment's sort info. The details code patches the list, and the drop-pin code
     * only logs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes come back from the screens started with startActivityForResult.
        // CATCH_DETAILS_REQUEST_CODE is catch details and CONTEST_SYSTEM_CONTEST_DETAILS is contest
        // details.
        if (requestCode == Constants.DOUBLE_NUMERIC_ENTRY)
        {
            // A numeric entry returns its value under CURRENT_VALUE, defaulting to 0. The
            // IS_WEIGHT extra decides whether it is a weight or a length for the filter.
            if(resultCode == RESULT_OK)
            {
                //GET DATA AND POPULATE
                float fishSize = 0;
                if(data.hasExtra("CURRENT_VALUE"))
                {
                    fishSize = data.getFloatExtra("CURRENT_VALUE", 0);
                }

                if(data.hasExtra("IS_WEIGHT"))
                {
                    catchesFilterFragment.setNewWeight(fishSize);
                }
                else
                {
                    catchesFilterFragment.setNewLength(fishSize);
                }
            }
        }
        else if(requestCode == Constants.CATCHES_MONTH_REQUEST_CODE)
        {
            // Each of the four date and time values is optional. A value of -1 means absent and
            // leaves that field unchanged. The month filter is then turned on and the filter list
            // redrawn.
            if(resultCode == RESULT_OK)
            {
                if(catchesFilterFragment != null)
                {
                    CatchSortInfo tempCatchSortInfo = catchesFilterFragment.getCatchSortInfo();
                    if(tempCatchSortInfo != null)
                    {
                        //GET DATA AND POPULATE
                        long catchStartTimeInMilliseconds = data.getLongExtra("NEW_START_TIME_IN_MILLISECONDS", -1);
                        // Example: only NEW_START_DATE_IN_MILLISECONDS returned sets startDate,
                        // leaves the other three fields unchanged, and logs the missing end date.
                        if(catchStartTimeInMilliseconds != -1)
                        {
                            tempCatchSortInfo.startTime = new Date(catchStartTimeInMilliseconds);
                        }

                        long catchEndTimeInMilliseconds = data.getLongExtra("NEW_END_TIME_IN_MILLISECONDS", -1);
                        if(catchEndTimeInMilliseconds != -1)
                        {
                            tempCatchSortInfo.endTime = new Date(catchEndTimeInMilliseconds);
                        }

                        long catchStartDateInMilliseconds = data.getLongExtra("NEW_START_DATE_IN_MILLISECONDS", -1);
                        if(catchStartDateInMilliseconds != -1)
                        {
                            tempCatchSortInfo.startDate = new Date(catchStartDateInMilliseconds);
                        }

                        long catchEndDateInMilliseconds = data.getLongExtra("NEW_END_DATE_IN_MILLISECONDS", -1);
                        if(catchEndDateInMilliseconds == -1)
                        {
                            Log.e(TAG, "end date could not be found");
                        }
                        else
                        {
                            tempCatchSortInfo.endDate = new Date(catchEndDateInMilliseconds);
                        }

                        //RECALIBRATE INCLUSIONS AND EXCLUSIONS
                        tempCatchSortInfo.isCatchMonthOn = true;
                        catchesFilterFragment.refreshList();
                    }
                }
            }
        }
        else if(requestCode == Constants.REQUEST_CODE_BAIT_LIST)
        {
            if(resultCode == RESULT_OK)
            {
                //GET DATA AND POPULATE
                ArrayList<String> selectedBaitsList = data.getStringArrayListExtra("BAIT_LIST");
                // A null list, or a filter that was never created, is only logged. Otherwise the
                // selected bait ids replace the old ones and the bait filter is turned on.
                if(selectedBaitsList != null && catchesFilterFragment != null)
                {
                    CatchSortInfo tempCatchSortInfo = catchesFilterFragment.getCatchSortInfo();
                    tempCatchSortInfo.isCatchBaitsOn = true;
                    tempCatchSortInfo.baitIdXArray = selectedBaitsList;

                    if (catchesAdapter != null)
                    {
                        catchesAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Log.e(TAG, "the returned list is not valid");
                }
            }
        }
        else if(requestCode == Constants.REQUEST_CODE_SPECIES_LIST)
        {
            if(resultCode == RESULT_OK)
            {
                //GET DATA AND POPULATE
                ArrayList<String> selectedSpeciesList = data.getStringArrayListExtra("SPECIES_LIST");

                // The selected species ids replace the old ones, and the species filter is turned
                // on.
                if(selectedSpeciesList != null)
                {
                    //RECALIBRATE INCLUSIONS AND EXCLUSIONS
                    CatchSortInfo tempCatchSortInfo = catchesFilterFragment.getCatchSortInfo();
                    tempCatchSortInfo.isCatchSpeciesOn = true;
                    tempCatchSortInfo.speciesIdXArray = selectedSpeciesList;

                    if(catchesAdapter != null)
                    {
                        catchesAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Log.e(TAG, "the returned list is not valid");
                }
            }
        }
        else if(requestCode == Constants.REQUEST_CODE_CHOOSE_DISCLUDED_FOLLOWING_LIST)
        {
            if(resultCode == RESULT_OK)
            {
                //GET DATA AND POPULATE
                if(catchesFilterFragment != null)
                {
                    // The list is stored as returned, which is null when the extra is missing.
                    ArrayList<String> disincludedFollowingIdxList = data.getStringArrayListExtra("DISINCLUDED_FOLLOWING_LIST");
                    catchesFilterFragment.getCatchSortInfo().discludedFollowing = disincludedFollowingIdxList;

                }
            }
        }
        else if(requestCode == Constants.CATCH_DETAILS_REQUEST_CODE)
        {
            // The flag set here makes the onResume that follows keep the list. Then exactly one
            // change is applied, chosen by the extra present: a changed catch, a deletion, or an
            // update of an owned catch.
            if(resultCode == RESULT_OK)
            {
                doNotReloadLists = true;

                if(data.hasExtra("NEW_CATCH_DATA"))
                {
                    //receiving a catch changed
                    CatchData updatedCatchData = (CatchData)data.getSerializableExtra("NEW_CATCH_DATA");
                    // The location travels beside the catch, so it is restored before the catch
                    // replaces the list entry with the same server id.
                    if(updatedCatchData != null)
                    {
                        if(data.hasExtra("LAT_LNG_PARCELED"))
                        {
                            updatedCatchData.setCatchLocation((LatLng)data.getParcelableExtra("LAT_LNG_PARCELED"));
                        }

                        updateCatchList(updatedCatchData);
                    }
                }
                else if(data.hasExtra("DELETE_CATCH"))
                {
                    if(data.hasExtra("PK_MY_CATCHES"))
                    {
                        //in this case, the catch has been deleted
                        int pkMyCatches = data.getIntExtra("PK_MY_CATCHES", 0);

                        // The deletion is acted on only when the local key is present as well.
                        deleteCatchAndUpdateScreen(pkMyCatches);
                    }
                }
                else if(data.hasExtra("UPDATED_CATCH"))
                {
                    //just update the catch for your update
                    if(data.hasExtra("PK_MY_CATCHES"))
                    {
                        // A missing key reads as 0, which matches no list entry when no catch
                        // carries that key. The success dialog below is shown either way.
                        int pkMyCatches = data.getIntExtra("PK_MY_CATCHES", 0);
                        updateCatchForPkMyCatches(pkMyCatches);
                    }

                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 50, getResources().getString(R.string.success),
                            getResources().getString(R.string.your_catch_was_successfully_updated),
                            CatchesV2Activity.this, TAG);
                }
            }
        }
        else if(requestCode == Constants.CONTEST_SYSTEM_CONTEST_DETAILS)
        {
            //nothing to update after the contest details
        }
        else if(requestCode == Constants.REQUEST_CODE_DROP_PIN_STEP_TWO)
        {
            // New catches and pins are only logged here. A key of -2 in the log means the extra
            // was missing.
            if (resultCode == RESULT_OK)
            {
                if(data.hasExtra("NEW_CATCH_CREATED"))
                {
                    int pk_my_catches = data.getIntExtra("PK_MY_CATCHES", -2);
                    Log.d(TAG, "NEW_CATCH_CREATED " + pk_my_catches);
                }
                else if(data.hasExtra("NEW_PIN_CREATED"))
                {
                    int pk_my_pins = data.getIntExtra("PK_MY_PINS", -2);
                    Log.d(TAG, "NEW_PIN_CREATED " + pk_my_pins);

                }
            }
        }
        else if(requestCode == Constants.REQUEST_CODE_CHOOSE_LOCATION_FOR_FILTER)
        {
            if(resultCode == RESULT_OK)
            {
                //GET DATA AND POPULATE
                String newLocationName = "";
                // Coordinates default to 0 and the name to empty when extras are missing. All
                // three go to the filter.
                float lat = 0.0f;
                float lon = 0.0f;

                if(data.hasExtra("LOCATION_NAME"))
                {
                    newLocationName = data.getStringExtra("LOCATION_NAME");
                }

                if(data.hasExtra("LOCATION_LAT"))
                {
                    lat = data.getFloatExtra("LOCATION_LAT", 0);
                }

                if(data.hasExtra("LOCATION_LON"))
                {
                    lon = data.getFloatExtra("LOCATION_LON", 0);
                }

                catchesFilterFragment.setNewLocation(lat, lon, newLocationName);
            }
        }
    }

    /**
     * Handles every broadcast sent to this screen, chosen by the action string. These cover
     * session errors, service errors, dialog results, fetch completions, contest results, location
     * fixes and name lookups.
     */
    @Override
    public void performBroadcastAction(Context context, Intent intent, String action)
    {
        // Either session error hides the spinner and logs the user out through the base class.
        if(action.equals("Undefined SessionID") || action.equals("Invalid SessionID"))
        {
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            handleLogout(CatchesV2Activity.this, true);
        }
        else if(action.equals("ERROR_WITH_STRING"))
        {
            // ERROR_ENTITY names the failing service. Only the two catch-list services produce a
            // message. For the my-catches service the busy flag is also cleared so it can be
            // fetched again.
            String fishhunterMessage = null;
            String callingActivity = intent.getStringExtra("ERROR_ENTITY");
            if (callingActivity.equals("GetCatchListIntentService"))
            {
                completeRefreshOnMatchingCallerAndIfNeeded(CATCHES_MODE_RECENT);
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
                fishhunterMessage = getString(R.string.an_error_occurred_while_trying_to_get_recent_catches);
            }
            else if (callingActivity.equals("GetMyCatchListIntentService"))
            {
                completeRefreshOnMatchingCallerAndIfNeeded(CATCHES_MODE_MY_CATCHES);
                isBusyGettingMyCatches = false;
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
                fishhunterMessage = context.getString(R.string.an_error_occurred_while_trying_to_get_your_catches);
            }

            if (CommonFunctions.checkForNonEmptyAndNonNullString(fishhunterMessage))
            {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        fishhunterMessage,
                        CatchesV2Activity.this, TAG);
            }
        }
        else if(action.equals("ERROR_NO_STRING"))
        {
            // Same routing as ERROR_WITH_STRING, but the recent-catches failure shows a different
            // message text.
            String fishhunterMessage = null;
            String callingActivity = intent.getStringExtra("ERROR_ENTITY");
            if (callingActivity.equals("GetCatchListIntentService"))
            {
                completeRefreshOnMatchingCallerAndIfNeeded(CATCHES_MODE_RECENT);
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
                fishhunterMessage = getString(R.string.an_error_occurred_while_trying_to_get_all_catches);
            }
            else if (callingActivity.equals("GetMyCatchListIntentService"))
            {
                completeRefreshOnMatchingCallerAndIfNeeded(CATCHES_MODE_MY_CATCHES);
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
                isBusyGettingMyCatches = false;
                fishhunterMessage = context.getString(R.string.an_error_occurred_while_trying_to_get_your_catches);
            }

            if (CommonFunctions.checkForNonEmptyAndNonNullString(fishhunterMessage))
            {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        fishhunterMessage,
                        CatchesV2Activity.this, TAG);
            }
        }
        else if(action.equals("ALERT_FRAGMENT_RESULT"))
        {
            // Results from the login dialog. YES logs out, only with a connection, so the user can
            // sign in again. NO closes the dialog. A dismiss closes the alert if one is open, or
            // the login dialog otherwise.
            if(intent.getStringExtra("CALLING_ENTITY").equals("DISPLAY_LOGIN_FRAGMENT"))
            {
                String receivedAction = intent.getStringExtra("RESULT");
                if (receivedAction.equals("YES"))
                {
                    if(checkForValidConnection(true))
                    {
                        dismissNotLoggedInFloatingFragment();
                        handleLogout(CatchesV2Activity.this, false);
                    }
                }
                else if(receivedAction.equals("NO"))
                {
                    dismissNotLoggedInFloatingFragment();
                }
                else if(receivedAction.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))
                {
                    if(alertFloatingFragment != null)
                    {
                        dismissAlertFloatingFragment();
                    }
                    else if(notLoggedInAlertFloatingFragment != null)
                    {
                        dismissNotLoggedInFloatingFragment();
                    }
                }
            }
            else if(intent.getStringExtra("CALLING_ENTITY").equals(TAG))
            {
                // Results from this screen's own alert dialogs, matched by TAG. OK and dismiss
                // both close the alert.
                String receivedAction = intent.getStringExtra("RESULT");
                if (receivedAction.equals("OK"))
                {
                    dismissAlertFloatingFragment();
                }
                else if(receivedAction.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))
                {
                    dismissAlertFloatingFragment();
                }
            }
        }
        else if(action.equals("UPDATE_FOR_LOGIN_STATUS"))
        {
            // The upgrade toast shows the latest version value held by AppInstanceData.
            if(AppInstanceData.NEED_FISHHUNTER_UPGRADE)
            {
                NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.please_upgrade_to_version) + " " + AppInstanceData.LATEST_FISHHUNTER_VERSION, Toast.LENGTH_LONG);
            }
        }
        else if(action.equals("DID_RECEIVE_NEW_NOTIFICATION"))
        {
            // A new notification replaces any open alert with one showing the message extra, and
            // brings the menu back.
            dismissAlertFloatingFragment();
            setMenuVisibility(true);
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 50, getResources().getString(R.string.new_notification),
                    intent.getExtras().getString("message"),
                    CatchesV2Activity.this, TAG);
        }
        else if(action.equals("DID_FINISH_GETTING_CATCHES_FOR_NEWS_FEED"))
        {
            // Rebinds only when the user is still on the recent tab, so a late result does not
            // replace the list now shown.
            if(catchesMode == CATCHES_MODE_RECENT)
            {
                updateListViewForRecentCatches();
            }
        }
        else if(action.equals("DID_FINISH_GETTING_CATCHES_FOR_MY_CATCHES"))
        {
            // The fetch result is not bound directly. The list is reloaded from the local database
            // in the background.
            if (catchesMode == CATCHES_MODE_MY_CATCHES)
            {
                //get the data from the database
                //need to do this to get the pins that may be "out of sync"
                new LoadCatchesFromDatabaseAndRefreshList().execute();
            }
        }
        else if(action.equals("DID_FINISH_GETTING_CATCHES_FOR_SORTED_CATCHES"))
        {
            // Sorted results rebind the recent list the same way as plain ones.
            if (catchesMode == CATCHES_MODE_RECENT)
            {
                updateListViewForRecentCatches();
            }
        }
        else if(action.equals("DID_GET_CURRENT_CONTEST"))
        {
            // A RESULT extra is required. Failure shows an error only while the contests tab is
            // showing.
            if(intent.hasExtra("RESULT"))
            {
                boolean wasSuccessful = intent.getBooleanExtra("RESULT", false);
                if(wasSuccessful)
                {
                    if(catchesMode == CATCHES_MODE_CONTESTS)
                    {
                        updateListViewForContests();
                    }
                }
                else
                {
                    if(catchesMode == CATCHES_MODE_CONTESTS)
                    {
                        busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
                        dismissAlertFloatingFragment();
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                                getResources().getString(R.string.an_error_occurred_while_trying_get_contest_data),
                                CatchesV2Activity.this, TAG);
                    }
                }
            }
        }
        else if(action.equals("LOCATION_SERVICES"))
        {
            // Any location broadcast ends the lookup. Broadcasts for another mapType are ignored.
            isBusyGettingSearchNameForLocation = false;

            if (intent.getStringExtra("mapType").equals("MY_CURRENT_LOCATION"))
            {
                // A timeout shows a dialog and still loads data without a location, so the list is
                // never left empty by a failed fix.
                if (intent.getStringExtra("RESULT").equals("LOCATION_UPDATE_TIMEOUT"))
                {
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                            getResources().getString(R.string.the_gps_timed_out_while_searching_for_you),
                            CatchesV2Activity.this, TAG);

                    getDataForTheCurrentMode();
                }
                else if (intent.getStringExtra("RESULT").equals("LOCATION_UPDATE"))
                {
                    // Coordinates arrive as strings and are parsed before the name lookup starts.
                    currentLat = Double.parseDouble(intent.getStringExtra("lat"));
                    currentLon = Double.parseDouble(intent.getStringExtra("lon"));

                    getLocationName();
                }
            }
        }
        else if (action.equals("NAME_FOR_LOCATION_FOUND"))
        {
            // The presence of an "error" extra marks a failed lookup, leaving the name empty.
            // Either way the list is then loaded.
            isBusyGettingSearchNameForLocation = false;

            locationName = "";
            if(intent.hasExtra("error") == false)
            {
                locationName = intent.getStringExtra("LOCATION_NAME");
            }

            //find the list items and update them
            getDataForTheCurrentMode();
        }
    }

    /**
     * Likes a catch for a signed-in user. The like is stored locally first. Only when that
     * succeeds is the catch marked liked, its count raised by one, an upload requested and the
     * list redrawn. A catch already liked gets a toast, and a signed-out user gets a dialog.
     */
    private void didPressLikeButton(CatchData catchData)
    {
        if(AppInstanceData.myAppData.getIsUserLoggedIn() == false)
        {
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_login_to_use_this_function),
                    CatchesV2Activity.this, TAG);

        }
        else
        {
            if (catchData != null)
            {
                if (catchData.isDidLike() == false)
                {
                    // The like record holds the user index, the catch's server id, the current
                    // Unix time and the object type and status values set here.
                    LikeData likeData = new LikeData();
                    likeData.userIDX = AppInstanceData.myUserInfo.getUseridx();
                    likeData.likeIDX = catchData.getFkCatch();

                    likeData.likeDate = CommonFunctions.getUnixTimestamp();

                    likeData.likedObjectType = 10;
                    likeData.submissionStatus = 0;

                    //add the like to the database
                    boolean result = AppInstanceData.myFhDbHelper.addToLikeTableForUser(likeData);
                    // A failed database insert is only logged, and the catch and counts stay as
                    // they were.
                    if (result)
                    {
                        //mark as liked
                        catchData.setDidLike(true);
                        MasterUploaderServices.requestLikeUpload(getApplicationContext());
                        catchData.setNumberOfLikes(catchData.getNumberOfLikes() + 1);
                        catchesAdapter.notifyDataSetChanged();

                        NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.you_have_successfully_liked_this_catch), Toast.LENGTH_SHORT);
                    }
                    else
                    {
                        Log.e(TAG, "ErrorDialog while liking catch");
                    }
                }
                else
                {
                    NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.you_already_liked_this_catch), Toast.LENGTH_SHORT);
                }
            }

        }
    }

    /**
     * Opens details for the catch attached to a promo, the same way as goToCatchDetails. It skips
     * the local key lookup, so an owned catch must already carry its local key or the error dialog
     * is shown.
     */
    private void didPressCatchTopBubbleArea(CatchData catchData)
    {
        Intent catchDetailsIntent = new Intent(CatchesV2Activity.this, CatchDetailsV2Activity.class);
        if(catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx())
        {
            //You own the catch
            catchDetailsIntent.putExtra("PK_MY_CATCHES", catchData.getPkMyCatches());

            // A key of 0 or less shows the error dialog instead of opening the screen.
            if(catchData.getPkMyCatches() <= 0)
            {
                //this is in error because the user owns
                // the catch, but there was no pk_my_catches

                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_details_for_this_catch),
                        CatchesV2Activity.this, TAG);
                return;
            }

        }
        else
        {
            catchDetailsIntent.putExtra("CATCH_DATA_SERIALIZED", catchData);
            catchDetailsIntent.putExtra("LAT_LNG_PARCELED", catchData.getCatchLocation());
        }
        startActivityForResult(catchDetailsIntent, Constants.CATCH_DETAILS_REQUEST_CODE);
    }
}
