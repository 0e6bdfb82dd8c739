/*
 * Shows fish-hunter search results in one of two modes, chosen by an intent extra: a text search
 * by name or email typed into a SearchView, or a distance search from a latitude, longitude and
 * distance that starts on resume. Each search runs in a background service started here. The
 * service reports back through a broadcast handled in performBroadcastAction, which reads the
 * result from shared AppInstanceData fields and rebuilds the list. Shared busy flags, the login
 * state and the nextPage counter decide whether a search starts and which page it asks for. The
 * inner adapter draws each result as an expandable row with a fetched thumbnail, opens account or
 * picture screens on tap, and shows a more-results button on the last row while nextPage is above
 * 1.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.customViews.DimensionHeightScaleAnimation2;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoginFloatingFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnQueryTextListener so a submitted query can start a search; the listener is attached
 * to the SearchView only in name/email mode.
 */
public class FindFishHunterResultActivity extends BroadcastFragmentActivity implements SearchView.OnQueryTextListener{

    /**
     * Simple class name, also passed as the calling entity of this activity's OK alerts.
     * ALERT_FRAGMENT_RESULT broadcasts are matched against it, and the login fragment uses it with
     * a suffix, so renaming the class changes what those branches accept.
     */
    private String TAG = this.getClass().getSimpleName();
    /**
     * Directory name given to the thumbnail cache parameters in createControlAndReferences.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Rows last shown. In name/email mode this is the shared AppInstanceData list itself. In
     * distance mode it is a new list built from each catch's UserInfo.
     */
    private ArrayList<UserInfo> userInfoResultList;

    /**
     * Search inputs read once from the launching intent; any missing extra leaves 0.
     */
    private int distance;
    private double lat;
    private double lon;

    /**
     * Values expected in the "MODE" extra. Any other value, including the -1 default, matches
     * neither switch, so the header keeps its layout text and no search is ever sent.
     */
    public static final int MODE_SEARCH_BY_NAME_EMAIL = 239051013;
    public static final int MODE_SEARCH_BY_DISTANCE = 249051013;
    private int mode;

    /**
     * Page number sent with the next request. It starts at 1 and is reset to 1 for each new
     * name/email search. It is raised only by a positive NEXT_PAGE extra in a finished-search
     * broadcast, and a value above 1 shows the more-results button on the last row.
     */
    private int nextPage;

    private TextView headerTextView;
    private ListView mListView;
    private ImageView searchButtonImageVIew;
    private SearchView searchView;

    private SonarImageFetcher mImageFetcher;
    private int mImageThumbSize;
    private String directoryUrl;
    private ProgressBar busyIndicatorProgressBar;
    /**
     * Written by the global layout listener and read by dispatchTouchEvent.
     */
    private boolean isKeyboardShowing;


    //intentExtraKeys
    public static String INTENT_KEY_LATITUDE="LAT";
    public static String INTENT_KEY_LONGITUDE="LON";
    public static String INTENT_KEY_DISTANCE="DISTANCE";

    //floating fragment
    private AlertFloatingFragment alertFloatingFragment;
    /**
     * Each of these holds the floating fragment currently shown, or null. The dismiss methods
     * remove it and null the field, which is how dismissAllFragments knows what is on screen.
     */
    private LoginFloatingFragment loginFloatingFragment;
    private AlertFloatingFragment notLoggedInAlertFloatingFragment;

    /**
     * Stays null until a successful distance result arrives. onResume starts a distance search
     * only while it is null, so coming back to this screen after a result does not search again.
     */
    private List<CatchData> catchDataListSearchUserByDistance;
    private FindFishHunterResultAdapter findFishHunterResultAdapter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. Extras must be decoded before handleModeChange reads mode, and the views
        // and image fetcher must exist before handleModeChange and the lifecycle methods use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_fishhunter_result);

        decodeExtra();
        directoryUrl=Constants.IMAGES_URL;

        createControlAndReferences();

        handleModeChange();

        // onResume runs after onCreate, so the first distance search started there sends page 1.
        nextPage=1;

    }

    private void decodeExtra(){
        lat=getIntent().getDoubleExtra(INTENT_KEY_LATITUDE,0);
        lon=getIntent().getDoubleExtra(INTENT_KEY_LONGITUDE, 0);
        distance=getIntent().getIntExtra(INTENT_KEY_DISTANCE,0);

        // The mode key is the literal "MODE" rather than one of the public key constants, so
        // callers must use that exact string.
        mode=getIntent().getIntExtra("MODE",-1);
        if(mode==-1){
            Log.e(TAG, "mode intent key was not passed");
        }

    }

    /**
     * Name/email mode wires the query submit and the search button to a page-1 search. Distance
     * mode hides both, since its search is started from onResume with the intent's coordinates.
     */
    private void handleModeChange(){
        switch (mode){
            case MODE_SEARCH_BY_NAME_EMAIL:{
                headerTextView.setText(R.string.search_for_fish_hunters);
                searchView.setOnQueryTextListener(this);
                searchButtonImageVIew.setOnTouchListener(new TintImageViewOnTouchListener() {
                    @Override
                    public boolean onSuccessfulClick() {
                        didPressSearchButton();
                        return false;
                    }
                });
                break;
            }

            case MODE_SEARCH_BY_DISTANCE:{
                headerTextView.setText(R.string.results);
                searchView.setVisibility(View.GONE);
                searchButtonImageVIew.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();
        if (isKeyboardShowing && view != null) {

            boolean ret = true;

            int[] scrcoords = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Raw screen coordinates are shifted into the focused view's parent coordinates, so
            // they can be compared with its left, right, top and bottom. Example: a view at screen
            // x 100 with left 20 and right 220; a tap at raw x 50 gives 50 + 20 - 100 = -30, which
            // is left of 20, so the keyboard is hidden.
            float x = ev.getRawX() + view.getLeft() - scrcoords[0];
            float y = ev.getRawY() + view.getTop() - scrcoords[1];


            if (ev.getAction() == MotionEvent.ACTION_UP && (x < view.getLeft() || x >= view.getRight() || y < view.getTop() || y > view.getBottom())) {

                // Code To Hide the KeyBoard......................................................

                InputMethodManager imm = (InputMethodManager) this
                        .getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                        .getWindowToken(), 0);
            }

            return ret;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Hides the keyboard using the SearchView's window token; called when a name/email search
     * finishes with data to show.
     */
    private void closeKeyboardForSearchView(){
        // Code To Hide the KeyBoard......................................................
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView
                .getWindowToken(), 0);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cache is closed only here, after the fetcher's last use; onPause only flushes it.
        mImageFetcher.closeCache();

    }

    @Override
    public void onPause() {
        super.onPause();

        //Save app instance data......................
        NewCommonFunctions.saveAppInstanceData(FindFishHunterResultActivity.this);

        AppInstanceData.isAppInForeground=false;
        // Paired with onResume, which sets exit-early back to false. The cache is flushed on every
        // pause.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();


    }

    @Override
    public void onStart() {
        super.onStart();

        // Reports this screen name to analytics each time the activity starts.
        NewCommonFunctions.sendGoogleAnalyticsData(FindFishHunterResultActivity.this, "Search For Fish Hunters Screen");

    }

    @Override
    public void onResume(){
        //Check if app instance data need to be reset................
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(FindFishHunterResultActivity.this);


        AppInstanceData.isAppInForeground=true;


        NewCommonFunctions.loadAnonymousFishhunterImage(FindFishHunterResultActivity.this);

        super.onResume();
        mImageFetcher.setExitTasksEarly(false);
        // Any fragment left from before the pause is removed, so a not-logged-in dialog shown
        // below is the only one on screen.
        dismissAllFragments();

        // Only distance mode searches on its own, and only until a result list is stored. A failed
        // search leaves the list null, so the next resume tries again. Logged-out users get the
        // not-logged-in dialog instead of a search.
        if( (mode==MODE_SEARCH_BY_DISTANCE) && (catchDataListSearchUserByDistance==null)){
            if(AppInstanceData.myAppData.getIsUserLoggedIn()==false){
                notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.findFishHunterResultMainRelativeLayout, 50, getString(R.string.not_logged_in_message_general), FindFishHunterResultActivity.this);
            }else{
                // When the connection fails here, the no-connection alert is shown once and no
                // search is started; getSearchResultFromServer checks again only when this passes.
                boolean connOK=checkForValidConnection(true);
                if(connOK){
                    getSearchResultFromServer(false);
                }
            }
        }


    }

    /**
     * Finds the views, installs the keyboard-detection layout listener and builds the thumbnail
     * fetcher with its cache, all before handleModeChange and onResume use them.
     */
    private void createControlAndReferences(){

        mListView=(ListView)findViewById(R.id.findFHListView);
        headerTextView=(TextView)findViewById(R.id.headerTextView);
        searchButtonImageVIew=(ImageView)findViewById(R.id.searchButtonImageVIew);
        searchView=(SearchView)findViewById(R.id.findFHRSearchView);

        busyIndicatorProgressBar=(ProgressBar)findViewById(R.id.busyIndicatorProgressBar);

        // The listener runs on every layout pass of the tree, so isKeyboardShowing follows the
        // keyboard as it opens and closes.
        final View activityRootView = findViewById(R.id.findFishHunterResultActivityRootRelativeLayout);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The keyboard is inferred from how much the activity root is shorter than the
                // window root. For example, 1920 - 1100 = 820 counts as showing, while a gap of
                // 100 dp or less counts as hidden. The threshold is in dp, converted to pixels.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > CommonFunctions.convertDpsToPixel(FindFishHunterResultActivity.this, 100)) {
                    isKeyboardShowing=true;
                } else {
                    isKeyboardShowing=false;
                }
            }
        });


        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_smallthumbnail_size);

        // The memory cache is sized with a fraction of 0.25. The fetcher decodes at the
        // small-thumbnail dimension and shows the anonymous drawable while a thumbnail loads.
        SonarImageCache.SonarImageCacheParams cacheParams=new SonarImageCache.SonarImageCacheParams(FindFishHunterResultActivity.this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f);
        mImageFetcher = new SonarImageFetcher(FindFishHunterResultActivity.this, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.anonymous_fishhunter_170x170);

        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);


    }

    /**
     * The search button and query submit both start over from page 1.
     */
    private void didPressSearchButton(){

        getSearchResultFromServer(true);
    }

    /**
     * Checks run in this order. Logged-out users get an alert and nothing is sent. Without a
     * connection the no-connection alert shows. Otherwise nextPage is reset if asked, and one
     * request for the current mode is started unless that mode's busy flag is already set, in
     * which case a toast is shown. The result arrives later as a DID_FINISH broadcast.
     */
    private void getSearchResultFromServer(boolean resetPageNumberToOne){

        if(AppInstanceData.myAppData.getIsUserLoggedIn()==false){

            this.dismissAllFragments();
            alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.findFishHunterResultMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function),this,TAG);
            return;
        }

        boolean connOK=checkForValidConnection(true);

        if(connOK){
            // onResume and the more-results button pass false, so they continue from the page the
            // last result reported.
            if(resetPageNumberToOne==true){
                nextPage=1;
            }
            switch(mode){

                case MODE_SEARCH_BY_NAME_EMAIL:{
                    // The busy flag is a static field in AppInstanceData, so it is not tied to
                    // this activity instance; while it is set, no second search of this kind
                    // starts from here.
                    if(AppInstanceData.isBusySearchingForUserByNameOrEmail==false){
                        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                        // The list is cleared while a new name/email search runs; distance mode
                        // keeps the old rows until its result arrives.
                        mListView.setAdapter(null);

                        Intent intentService=new Intent(FindFishHunterResultActivity.this, GetDataFromServerServices.SearchForUsersByNameOrEmailIntentService.class);


                        String searchTerm=searchView.getQuery().toString();


                        // A term that passes isValidEmail is sent with type "email", any other
                        // term with an empty type. Every extra, including the page, is sent as a
                        // string.
                        intentService.putExtra("SEARCH_TYPE", NewCommonFunctions.isValidEmail(searchTerm)?"email":"");
                        intentService.putExtra("SEARCH_TERM",searchTerm);
                        intentService.putExtra("PAGE_NUMBER",String.valueOf(nextPage));


                        AppInstanceData.isBusySearchingForUserByNameOrEmail=true; //isBusy flag should be set here
                        startService(intentService);

                    }else{
                        NewCommonFunctions.cancelToastIfExists(); //cancel the previous one if it's still visible
                        NewCommonFunctions.showCenterToast(FindFishHunterResultActivity.this, getResources().getString(R.string.is_busy_searching_for_fishhunters), Toast.LENGTH_LONG);
                    }
                    break;

                }

                case MODE_SEARCH_BY_DISTANCE:{
                    if(AppInstanceData.isBusySearchingForUserByDistance==false){
                        busyIndicatorProgressBar.setVisibility(View.VISIBLE);

                        Intent intentService=new Intent(FindFishHunterResultActivity.this, GetDataFromServerServices.SearchForUsersByDistanceIntentService.class);
                        // Numbers are sent as String.valueOf text; for example, lat 45.5 becomes
                        // "45.5" and distance 10 becomes "10".
                        intentService.putExtra("DISTANCE",String.valueOf(distance));
                        intentService.putExtra("LAT",String.valueOf(lat));
                        intentService.putExtra("LON",String.valueOf(lon));
                        intentService.putExtra("PAGE_NUMBER", String.valueOf(nextPage));



                        startService(intentService);
                        AppInstanceData.isBusySearchingForUserByDistance=true;

                    }else{
                        NewCommonFunctions.cancelToastIfExists(); //cancel the previous one if it's still visible
                        NewCommonFunctions.showCenterToast(FindFishHunterResultActivity.this, getResources().getString(R.string.is_busy_searching_for_fishhunters), Toast.LENGTH_LONG);
                    }
                    break;
                }

            }
        }

    }


    /**
     * An empty result shows an OK alert and restores the header in name/email mode, leaving the
     * list as it is. Otherwise a new adapter over the given list replaces the old one, so the rows
     * shown are exactly the list passed in.
     */
    private void updateUI(List<UserInfo> userInfoResultList){

        if(userInfoResultList.size()==0){
            dismissAllFragments();
            alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.findFishHunterResultMainRelativeLayout, 50, getString(R.string.sorry), getString(R.string.your_search_did_not_return_any_result), FindFishHunterResultActivity.this, TAG);
            if(mode==MODE_SEARCH_BY_NAME_EMAIL){
                headerTextView.setText(R.string.find_fishhunters);
            }
        }else{

            findFishHunterResultAdapter=new FindFishHunterResultAdapter(FindFishHunterResultActivity.this,R.layout.list_item_find_fh_result,userInfoResultList,false);
            mListView.setAdapter(findFishHunterResultAdapter);

        }

    }



    /**
     * Returns the IOUtils connectivity result; showAlert only matters when that result is false.
     */
    private boolean checkForValidConnection(boolean showAlert){

        boolean connOK= IOUtils.checkConnectivity(FindFishHunterResultActivity.this);
        if(connOK==false){
            if(showAlert){
                displayNoConnectionAlert();
            }
            return false;
        }

        return true;

    }


    private void displayNoConnectionAlert(){
        // Only the plain alert is dismissed here; a login or not-logged-in fragment stays shown.
        this.dismissAlertFloatingFragment();
        alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.findFishHunterResultMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection),this,TAG);


    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * All three dismiss calls always run, even after one succeeds. The result is true if any
     * fragment was removed, though the callers here ignore it.
     */
    private boolean dismissAllFragments() {

        boolean didDismiss = false;
        if (this.dismissAlertFloatingFragment() == true) {
            didDismiss = true;
        }
        if (this.dismissLoginFloatingFragment() == true) {
            didDismiss = true;
        }

        if (this.dismissNotLoggedInAlertFloatingFragment() == true) {
            didDismiss = true;
        }


        return didDismiss;
    }

    //Dismiss non login  alertFloatingFragment
        private boolean dismissAlertFloatingFragment(){
            if(alertFloatingFragment!=null){
                alertFloatingFragment.removeFragment();
                alertFloatingFragment=null;
                return true;
            }else{
                return false;
            }
        }


    //Dismiss login alertFloatingFragment
        private boolean dismissLoginFloatingFragment(){
            if(loginFloatingFragment!=null){
                loginFloatingFragment.removeFragment();
                loginFloatingFragment=null;
                return true;
            }else{
                return false;
            }
        }

    //Dismiss not logged in alertFloatingFragment
        private boolean dismissNotLoggedInAlertFloatingFragment(){
            if(notLoggedInAlertFloatingFragment!=null){
                notLoggedInAlertFloatingFragment.removeFragment();
                notLoggedInAlertFloatingFragment=null;
                return true;
            }else{
                return false;
            }
        }




    @Override
    public void performBroadcastAction(Context context,Intent intent,String action){
        Log.d(TAG, "broadcastAction=" + action);
        Log.d(TAG,"intent="+intent);


        // Both session-ID failures show the same warning built by NewCommonFunctions.
        if(action.equals("Undefined SessionID")||(action.equals("Invalid SessionID"))){
            dismissAllFragments();
            alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.findFishHunterResultMainRelativeLayout, TAG);

            intent.getStringExtra("ERROR_ENTITY");
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
        }else if(action.equals("ERROR_WITH_STRING")){
            String errorEntity=intent.getStringExtra("ERROR_ENTITY");
            // An alert is shown only when ERROR_ENTITY names one of the two search services, and
            // both get the same message. Any other entity only hides the indicator and logs.
            if(errorEntity.equals("SearchForUsersByDistanceIntentService")) {
                dismissAllFragments();
                alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.findFishHunterResultMainRelativeLayout, 50, getResources().getString(R.string.sorry), context.getString(R.string.an_error_occurred_while_trying_to_search_for_users),this,TAG);
            }  else if(errorEntity.equals("SearchForUsersByNameOrEmailIntentService")){
                dismissAllFragments();
                alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.findFishHunterResultMainRelativeLayout, 50, getResources().getString(R.string.sorry), context.getString(R.string.an_error_occurred_while_trying_to_search_for_users),this,TAG);
            }
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            Log.e(TAG, "found error with ERROR_WITH_STRING");

        }else if(action.equals("ERROR_NO_STRING")){
            String errorEntity=intent.getStringExtra("ERROR_ENTITY");
            if(errorEntity.equals("SearchForUsersByDistanceIntentService")) {
                dismissAllFragments();
                alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.findFishHunterResultMainRelativeLayout, 50, getResources().getString(R.string.sorry), context.getString(R.string.an_error_occurred_while_trying_to_search_for_users),this,TAG);
            } else if(errorEntity.equals("SearchForUsersByNameOrEmailIntentService")){
                dismissAllFragments();
                alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.findFishHunterResultMainRelativeLayout, 50, getResources().getString(R.string.sorry), context.getString(R.string.an_error_occurred_while_trying_to_search_for_users),this,TAG);
            }
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            Log.e(TAG, "found error with ERROR_NO_STRING");
        }
        else if(action.equals("LOGIN_FLOATING_FRAGMENT")){

            // Accepts only results from the login fragment opened by the YES branch below, whose
            // calling entity is TAG plus this suffix. Success or dismissal removes it.
            if(intent.getStringExtra("CALLING_ENTITY").equals(TAG+"_LOGIN_FLOATING_FRAGMENT")){
                String result=intent.getStringExtra("RESULT");
                if((result.equals("SUCCESS"))||(result.equals("DISMISS_LOGIN_FLOATING_FRAGMENT"))){
                    Log.d(TAG,"here");
                    this.dismissLoginFloatingFragment();

                }
            }
        }else if(action.equals("ALERT_FRAGMENT_RESULT")){

            // YES opens the login fragment, but only with a connection. NO or a dismissal clears
            // every fragment.
            if(intent.getStringExtra("CALLING_ENTITY").equals("DISPLAY_LOGIN_FRAGMENT")){

                String result=intent.getStringExtra("RESULT");
                if(result.equals("YES")){
                    boolean connOK=checkForValidConnection(true);
                    if(connOK){
                        dismissAllFragments();
                        loginFloatingFragment=DialogUtils.LoginFragment(R.id.findFishHunterResultMainRelativeLayout, 50, FindFishHunterResultActivity.this,TAG+"_LOGIN_FLOATING_FRAGMENT");
                    }

                }else if((result.equals("NO"))||(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))){
                    dismissAllFragments();
                }
            }else if(intent.getStringExtra("CALLING_ENTITY").equals(TAG)){

                String result=intent.getStringExtra("RESULT");
                if((result.equals("OK"))||(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))){
                    this.dismissAlertFloatingFragment();
                }
            }
        }else if(action.equals("DID_RECEIVE_NEW_NOTIFICATION")){

            dismissAllFragments();

            // The notification text comes from the "message" extra and replaces any fragment on
            // screen.
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.findFishHunterResultMainRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, TAG);
        }else if(action.equals("DID_FINISH_SEARCHING_FOR_USERS_BY_DISTANCE")){
            // The indicator is hidden first, so it goes away on success and failure alike.
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

            boolean success=intent.getBooleanExtra("RESULT",false);
            boolean isDataGoodToDisplay=false;
            if(success==true){
                // The result is not carried in the intent. The service leaves it in
                // AppInstanceData and this copies the reference, which also stops onResume from
                // searching again.
                catchDataListSearchUserByDistance=AppInstanceData.catchDataListSearchUserByDistance;
                if(catchDataListSearchUserByDistance!=null){
                    isDataGoodToDisplay=true;

                    userInfoResultList=new ArrayList<UserInfo>();
                    // Each catch adds its UserInfo, giving one row per catch in list order; two
                    // catches by the same user give two rows.
                    for(CatchData catchData:catchDataListSearchUserByDistance){
                        UserInfo userInfo=catchData.getUserInfo();
                        userInfoResultList.add(userInfo);
                    }
                    // Only a positive NEXT_PAGE moves the page. NEXT_PAGE 3 sets nextPage to 3 and
                    // brings up the more-results button, while 0, a negative value or a missing
                    // extra leaves nextPage unchanged.
                    if(intent.hasExtra("NEXT_PAGE")){
                        int value=intent.getIntExtra("NEXT_PAGE",1);
                        if(value>0){
                            nextPage=value;
                        }
                    }
                }
            }
            // A false RESULT and a null shared list both end in the generic error alert.
            if(isDataGoodToDisplay==true){
                //Got result, so update the UI.
                updateUI(userInfoResultList);

            }else{
                dismissAllFragments();
                alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.findFishHunterResultMainRelativeLayout, 50, getResources().getString(R.string.sorry), context.getString(R.string.an_error_occurred_while_trying_to_search_for_users),this,TAG);
            }

        }else if(action.equals("DID_FINISH_SEARCHING_FOR_USERS_BY_NAME_OR_EMAIL")){
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

            boolean success=intent.getBooleanExtra("RESULT",false);
            boolean isDataGoodToDisplay=false;
            if(success==true){
                // Name/email results use the shared list directly, without copying it.
                userInfoResultList=AppInstanceData.userInfoListSearchForUsersByNameOrEmail;
                if(userInfoResultList!=null){
                    isDataGoodToDisplay=true;

                    if(intent.hasExtra("NEXT_PAGE")){
                        int value=intent.getIntExtra("NEXT_PAGE",1);
                        if(value>0){
                            nextPage=value;
                        }
                    }
                }
            }
            if(isDataGoodToDisplay==true){
                //Got result, so update the UI.

                closeKeyboardForSearchView();

                updateUI(userInfoResultList);

            }else{

                dismissAllFragments();
                alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.findFishHunterResultMainRelativeLayout, 50, getResources().getString(R.string.sorry), context.getString(R.string.an_error_occurred_while_trying_to_search_for_users),this,TAG);
            }

        }
    }


    /**
     * Runs the same page-1 search as the button. Returning false lets the SearchView also perform
     * its default submit action.
     */
    @Override
    public boolean onQueryTextSubmit(String newText) {

        didPressSearchButton();

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone never searches; false leaves the change to the SearchView.
        return false;
    }

    /**
     * Adapter for the result rows. Expanded state is kept on each UserInfo rather than in the
     * views, so recycled rows redraw the right state. It reads the activity's nextPage, image
     * fetcher and fragment fields directly.
     */
    private class FindFishHunterResultAdapter extends ArrayAdapter<UserInfo> {
        private FragmentActivity context;
        private int layoutResourceId;
        private List<UserInfo> userResultList;
        private AbsListView.LayoutParams mImageViewLayoutParams;

        //for list item animation
        private final int ANIMATION_DURATION=100;
        /**
         * Heights in dp for the animated row content, converted to pixels once in the constructor.
         * ANIMATION_DURATION is in milliseconds, as Animation.setDuration takes it.
         */
        private final int expandedHeightDP=135;
        private final int collaspedHeightDP=80;

        private final int expandedHeightPixel;
        private final int collaspedHeightPixel;
        private int fishhunterYellow;
        /**
         * This activity passes false, so the check box is hidden in every row it builds.
         */
        private boolean mAddCheckBox;

        public FindFishHunterResultAdapter(FragmentActivity context, int resource, List<UserInfo> objects,boolean addCheckBox) {
            super(context, resource, objects);
            this.context = context;
            this.layoutResourceId = resource;
            this.userResultList = objects;

            expandedHeightPixel= CommonFunctions.convertDpsToPixel(context,expandedHeightDP);
            collaspedHeightPixel=CommonFunctions.convertDpsToPixel(context, collaspedHeightDP);

            mAddCheckBox=addCheckBox;

            fishhunterYellow=context.getResources().getColor(R.color.fishhunter_yellow);

            // One MATCH_PARENT params object is shared by every thumbnail view, so each fills its
            // container.
            mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);


        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            UserResultHolder holder = null;
            // Check if an existing view is being reused, otherwise inflate the view


            if (convertView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);
                holder = new UserResultHolder();
                holder.checkBoxImageView=(ImageView)convertView.findViewById(R.id.checkBoxImageView);
                holder.arrowImageView = (ImageView)convertView.findViewById(R.id.arrowImageView);
                holder.locationNameTextView = (TextView) convertView.findViewById(R.id.locationNameTextView);
                holder.numPrivateCatchTextView = (TextView) convertView.findViewById(R.id.numPrivateCatchTextView);
                holder.numPrivatePinTextView = (TextView) convertView.findViewById(R.id.numPrivatePinTextView);
                holder.numPublicCatchTextView = (TextView) convertView.findViewById(R.id.numPublicCatchTextView);
                holder.numPublicPinTextView = (TextView) convertView.findViewById(R.id.numPublicPinTextView);
                holder.screenNameTextView = (TextView) convertView.findViewById(R.id.screenNameTextView);
                holder.userIconImageViewLinearlayout=(LinearLayout)convertView.findViewById(R.id.userIconImageViewLinearlayout);
                // Added to its container only on inflation, so a recycled row keeps the same image
                // view for the fetcher to load into.
                holder.userIconImageView=new SonarRecyclingImageView(context);
                holder.userIconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.userIconImageView.setLayoutParams(mImageViewLayoutParams);
                holder.userIconImageViewLinearlayout.addView(holder.userIconImageView);
                holder.rowContentLinearLayout=(ViewGroup)convertView.findViewById(R.id.rowContentLinearLayout);
                holder.expandingLayout=(ViewGroup)convertView.findViewById(R.id.findFHRExpandedInfoLinearLayout);
                holder.arrowImageViewContainerLayout=(ViewGroup)convertView.findViewById(R.id.arrowImageViewContainerLayout);
                holder.moreResultsImageView=(ImageView)convertView.findViewById(R.id.moreResultsImageView);
                holder.moreResultsRelativeLayout=(RelativeLayout)convertView.findViewById(R.id.moreResultsRelativeLayout);

                if(mAddCheckBox==true){
                    holder.checkBoxImageView=(ImageView)convertView.findViewById(R.id.checkBoxImageView);
                }



                convertView.setTag(holder);
            } else {
                holder = (UserResultHolder) convertView.getTag();
            }

            // Captured by the listeners below, so clicks act on the user at this position, not on
            // whichever user the row showed before.
            final UserInfo singleUserData = userResultList.get(position);
            final UserResultHolder holderFinal=holder;


            if (singleUserData != null) {

                if(mAddCheckBox==true){
                    if(singleUserData.isCheckBoxOnForPeopleFollowing()){
                        holder.checkBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
                    }else{
                        holder.checkBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
                    }

                    holder.checkBoxImageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggles the flag on the data object and redraws only the box image.
                            boolean isCheckBoxOn=singleUserData.isCheckBoxOnForPeopleFollowing();
                            isCheckBoxOn=!isCheckBoxOn;
                            singleUserData.setCheckBoxOnForFollowing(isCheckBoxOn);
                            if(singleUserData.isCheckBoxOnForPeopleFollowing()){
                                holderFinal.checkBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
                            }else{
                                holderFinal.checkBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
                            }
                        }
                    });
                }else{
                    holder.checkBoxImageView.setVisibility(View.GONE);
                }



                //set the proper home city
                String homeCityName=singleUserData.getHomeCity();
                String cityUpperCase;
                if(CommonFunctions.checkForNonEmptyAndNonNullString(homeCityName)) {
                    // The city is upper-cased with the device locale and the screen name with
                    // English; a blank value shows the n/a string.
                    cityUpperCase = homeCityName.toUpperCase(Locale.getDefault());
                }else{
                    cityUpperCase=FindFishHunterResultActivity.this.getString(R.string.na);
                }
                holder.locationNameTextView.setText(cityUpperCase);


                // Counts become text by joining with an empty string; for example, 7 becomes "7".
                holder.numPrivateCatchTextView.setText("" + singleUserData.getNumberOfPrivateCatches());
                holder.numPrivatePinTextView.setText("" + singleUserData.getNumberOfPrivatePins());
                holder.numPublicCatchTextView.setText("" + singleUserData.getNumberOfPublicCatches());
                holder.numPublicPinTextView.setText("" + singleUserData.getNumberOfPublicPins());

                if(CommonFunctions.checkForNonEmptyAndNonNullString(singleUserData.getUserScreenName())) {
                    holder.screenNameTextView.setText(singleUserData.getUserScreenName().toUpperCase(Locale.ENGLISH));
                }else{
                    holder.screenNameTextView.setText(R.string.na);
                }


                //Set public pins
                if(CommonFunctions.checkForNonEmptyAndNonNullString(""+singleUserData.getNumberOfPublicPins())) {
                    holder.numPublicPinTextView.setText(""+singleUserData.getNumberOfPublicPins());
                }

                //Set private pins
                if(CommonFunctions.checkForNonEmptyAndNonNullString("" + singleUserData.getNumberOfPrivatePins())) {
                    holder.numPrivatePinTextView.setText("" + singleUserData.getNumberOfPrivatePins());
                }

                //Set public catches
                if(CommonFunctions.checkForNonEmptyAndNonNullString("" + singleUserData.getNumberOfPublicCatches())) {
                    holder.numPublicCatchTextView.setText("" + singleUserData.getNumberOfPublicCatches());
                }

                //Set private catches
                if(CommonFunctions.checkForNonEmptyAndNonNullString("" + singleUserData.getNumberOfPrivateCatches())) {
                    holder.numPrivateCatchTextView.setText("" + singleUserData.getNumberOfPrivateCatches());
                }

                //Load picture for fisherman if needed
                if(CommonFunctions.checkForNonEmptyAndNonNullString(singleUserData.getUserProfileImage())){
                    // The thumbnail name is derived from the profile image name and fetched from
                    // the images URL. Without a profile image, the anonymous bitmap loaded in
                    // onResume is set if it exists.
                    String thumbNailName = CommonFunctions.getThumbImageName(singleUserData.getUserProfileImage());
                    mImageFetcher.loadImage(directoryUrl + thumbNailName, holder.userIconImageView);
                }else{
                    if(AppInstanceData.anonymousFishhunterImage!=null){
                        holder.userIconImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                    }
                }

                holder.userIconImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String userProfileImage=singleUserData.getUserProfileImage();
                        String userScreenName=singleUserData.getUserScreenName();

                        if(CommonFunctions.checkForNonEmptyAndNonNullString(userProfileImage)) {

                            // Built before the login check. Logged-out users get the dialog and
                            // nothing starts. Logged-in users open the picture at once if its file
                            // is in the cache directory, otherwise only when the connection check
                            // passes, which shows the no-connection alert on failure.
                            Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(context, PictureActivity.class);
                            intent.putExtra("IMAGE_NAME", userProfileImage);
                            intent.putExtra("USER_IDX", String.valueOf(singleUserData.getUseridx()));
                            intent.putExtra("IMAGE_MODE", 0);

                            if(CommonFunctions.checkForNonEmptyAndNonNullString(userScreenName)) {
                                intent.putExtra("IMAGE_NOTE", userScreenName);
                                intent.putExtra("USER_SCREEN_NAME", userScreenName);
                            }

                            if(AppInstanceData.myAppData.getIsUserLoggedIn()==false){
                                notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.findFishHunterResultMainRelativeLayout, 50, context.getString(R.string.not_logged_in_message_general), context);
                            }else{

                                //if the image is not in the cache directory yet, start picture activity only with a valid connection
                                boolean isImageInCache=CommonFunctions.checkForFileInCache(userProfileImage, CommonFunctions.getCacheDir(context));
                                if(isImageInCache==true){
                                    context.startActivity(intent);
                                }else{
                                    boolean connOK=checkForValidConnection(true);
                                    if(connOK){
                                        context.startActivity(intent);
                                    }
                                }


                            }
                        }
                    }
                });

                //Set arrow click listener. This will handle expanding and collasping of the rows
                setArrowClickListener(holder, singleUserData);


                //set arrow icon based previous state.
                if(singleUserData.hasExpanded()==true){
                    // Applied without animation so a recycled row matches its user's stored flag:
                    // either panel shown, down arrow and yellow name, or panel gone, right arrow
                    // and white name.
                    holder.expandingLayout.setVisibility(View.VISIBLE);
                    Drawable arrowDrawableDown = context.getResources().getDrawable(R.drawable.search_fishhunter_down_arrow_24x17);
                    holder.arrowImageView.setImageDrawable(arrowDrawableDown);
                    holder.screenNameTextView.setTextColor(fishhunterYellow);

                }else{
                    holder.expandingLayout.setVisibility(View.GONE);
                    Drawable arrowDrawableRight = context.getResources().getDrawable(R.drawable.search_fishhunter_right_arrow_17x25);
                    holder.arrowImageView.setImageDrawable(arrowDrawableRight);
                    holder.screenNameTextView.setTextColor(Color.WHITE);
                }

                //Show More Result button when appropriate
                if ((position == userResultList.size() - 1)&&(nextPage>1)) {
                    // Last row

                    holder.moreResultsRelativeLayout.setVisibility(View.VISIBLE);

                    // Shown only on the last row while nextPage is above 1. With 20 rows and
                    // nextPage 2, row index 19 gets the button, and a tap asks for page 2 without
                    // resetting to 1. Every other row hides it.
                    holder.moreResultsImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                        @Override
                        public boolean onSuccessfulClick() {
                            getSearchResultFromServer(false);
                            return false;
                        }
                    });

                } else {
                    // Not last row

                    holder.moreResultsRelativeLayout.setVisibility(View.GONE);
                }



                // A row tap needs login and a connection. The row whose useridx matches the
                // current user opens MyAccountActivity; any other row opens OtherAccountActivity
                // with its UserInfo as an extra.
                convertView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if(AppInstanceData.myAppData.getIsUserLoggedIn()==false){
                            dismissAllFragments();
                            alertFloatingFragment=DialogUtils.okFloatingFragment(R.id.findFishHunterResultMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function),  context, TAG);
                            return;
                        }

                        boolean connOK=checkForValidConnection(true);
                        if(connOK){

                            if(singleUserData.getUseridx()==AppInstanceData.myUserInfo.getUseridx()){
                                //start my account activity
                                Intent intent=new Intent(context, MyAccountActivity.class);
                                startActivity(intent);
                            }else{
                                Intent intent=new Intent(context, OtherAccountActivity.class);
                                intent.putExtra("USER_INFO_OBJECT",singleUserData);
                                context.startActivity(intent);
                            }

                        }

                    }
                });


                // Resetting to WRAP_CONTENT, as the animation listener also does when it ends,
                // makes the row height follow the panel visibility set above rather than a fixed
                // value.
                holder.expandingLayout.requestLayout();
                holder.rowContentLinearLayout.getLayoutParams().height= ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.rowContentLinearLayout.requestLayout();

            }

            return convertView;
        }

        /**
         * View references looked up once per inflated row and stored as its tag.
         */
        private class UserResultHolder{
            public ImageView arrowImageView;
            public RelativeLayout moreResultsRelativeLayout;
            public ImageView moreResultsImageView;
            public ViewGroup arrowImageViewContainerLayout;
            public ImageView checkBoxImageView;
            public LinearLayout userIconImageViewLinearlayout;
            public ViewGroup expandingLayout;
            public ViewGroup rowContentLinearLayout;
            public TextView locationNameTextView;
            public TextView numPrivateCatchTextView;
            public TextView numPrivatePinTextView;
            public TextView numPublicCatchTextView;
            public TextView numPublicPinTextView;
            public TextView screenNameTextView;
            public ImageView userIconImageView;

        }

        /**
         * The arrow icon and name colour change at once. The row content then animates from the
         * collapsed to the expanded pixel height, or the reverse, and the listener handles the
         * detail panel's visibility and fade.
         */
        private void setExpandAnimation(boolean isExpanding, ImageView arrowImageView, TextView screenNameTextView, ViewGroup rootLayout, ViewGroup expandingLayout, int duration){


            if(isExpanding==true){
                Drawable arrowDrawableDown = context.getResources().getDrawable(R.drawable.search_fishhunter_down_arrow_24x17);
                arrowImageView.setImageDrawable(arrowDrawableDown);
                screenNameTextView.setTextColor(fishhunterYellow);



                DimensionHeightScaleAnimation2 anim=new DimensionHeightScaleAnimation2(rootLayout, collaspedHeightPixel, expandedHeightPixel);
                anim.setDuration(duration);
                anim.setAnimationListener(new ChangeVisibilityAnimationListener(expandingLayout, rootLayout, isExpanding, duration));
                rootLayout.startAnimation(anim);

            }else{
                Drawable arrowDrawableRight = context.getResources().getDrawable(R.drawable.search_fishhunter_right_arrow_17x25);
                arrowImageView.setImageDrawable(arrowDrawableRight);
                screenNameTextView.setTextColor(Color.WHITE);

                DimensionHeightScaleAnimation2 anim=new DimensionHeightScaleAnimation2(rootLayout, expandedHeightPixel, collaspedHeightPixel);
                anim.setDuration(duration);
                anim.setAnimationListener(new ChangeVisibilityAnimationListener(expandingLayout, rootLayout, isExpanding, duration));
                rootLayout.startAnimation(anim);

            }

        }

        /**
         * When expanding, the panel is hidden at the start and shown at the end, then runs
         * invToVisibleAnimation, which goes from alpha 0 to 1. When collapsing, the panel is shown
         * at the start with visToInvisibleAnimation, which goes from 1 to 0, and set to GONE at
         * the end.
         */
        private class ChangeVisibilityAnimationListener implements AnimationListener{
            private View targetView;
            private boolean isExpanding;
            private AlphaAnimation visToInvisibleAnimation;
            private AlphaAnimation invToVisibleAnimation;
            private View rootLayout;
            private int duration;

            public ChangeVisibilityAnimationListener(View targetView, View rootLayout, boolean isExpanding, int animationDuration){
                visToInvisibleAnimation = new AlphaAnimation(1.0f, 0.0f);
                invToVisibleAnimation = new AlphaAnimation(0.0f, 1.0f);

                this.duration=animationDuration;
                this.isExpanding=isExpanding;
                this.targetView=targetView;
                this.rootLayout=rootLayout;
            }
            @Override
            public void onAnimationEnd(Animation animation) {



                // The fade uses the same duration as the height animation.
                if (isExpanding == true) {
                    targetView.setVisibility(View.VISIBLE);
                    invToVisibleAnimation.setDuration(duration);
                    targetView.startAnimation(invToVisibleAnimation);
                    Log.d("listener","2");
                } else {
                    targetView.setVisibility(View.GONE);
                    Log.d("listener","1");
                }

                targetView.requestLayout();

                Log.d("listener","rootLayout.getLayoutParams().height="+rootLayout.getLayoutParams().height);
                // Whatever height the animation left in the layout params is replaced by
                // WRAP_CONTENT, so the final height follows the content rather than the 135 or 80
                // dp target.
                rootLayout.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
                rootLayout.requestLayout();




            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {


                Log.d("listener","started:rootLayout.getLayoutParams().height="+rootLayout.getLayoutParams().height);

                if (isExpanding == true) {
                    targetView.setVisibility(View.GONE);
                } else {
                    targetView.setVisibility(View.VISIBLE);
                    visToInvisibleAnimation.setDuration(duration);
                    targetView.startAnimation(visToInvisibleAnimation);
                }


            }
        }

        /**
         * The expanded flag on the data object is flipped before animating, so it already matches
         * if the row is redrawn. The same listener goes on the arrow and on its container, so a
         * tap on either toggles the row.
         */
        private void setArrowClickListener(UserResultHolder holder, final UserInfo userResultData){
            OnClickListener arrowClickListener=new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Log.d("adapter","clicked");
                    if (userResultData.hasExpanded() == false) {
                        userResultData.setHasExpanded(true);
                        setExpandAnimation(true, holder.arrowImageView, holder.screenNameTextView, holder.rowContentLinearLayout, holder.expandingLayout, ANIMATION_DURATION);
                    } else {
                        userResultData.setHasExpanded(false);
                        setExpandAnimation(false, holder.arrowImageView, holder.screenNameTextView, holder.rowContentLinearLayout, holder.expandingLayout, ANIMATION_DURATION);
                    }
                }
            };

            holder.arrowImageView.setOnClickListener(arrowClickListener);
            holder.arrowImageViewContainerLayout.setOnClickListener(arrowClickListener);
        }
    }




}
