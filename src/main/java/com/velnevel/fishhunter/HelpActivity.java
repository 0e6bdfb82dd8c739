/*
 * Shows a two-level help menu in a list, with help categories first and then the items of one
 * chosen category, next to a web view that plays video. Menu content comes from a shared adapter
 * held in AppInstanceData; when none is cached, an intent service is started and its result
 * arrives as an in-app broadcast handled by performBroadcastAction. List taps switch between the
 * two levels using the shared fields mode and selectedSubMenuIdx, and they open items as a
 * separate web screen or as inline video. The broadcast receiver exists only between onResume and
 * onPause, so results sent while paused are not seen.
 */
package com.velnevel.fishhunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.customViews.SonarWebView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.HelpData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HelpActivity extends FragmentActivity {

    private static final String TAG = "HelpActivity";
    /**
     * Values for mode. mode starts at 0, which matches neither, so list taps do nothing until a
     * category list has been installed by onResume, getHelpContentFromServer or the
     * finished-content broadcast.
     */
    private final int CATEGORY_MENU = 1;
    private final int SUB_MENU = 2;
    /**
     * Categories backing both menu levels, always taken from the shared adapter's list, so index
     * selectedSubMenuIdx picks the open category.
     */
    public List<HelpData> helpDataModelList;
    private int mode;
    private ListView helpListView;
    private TextView headerTextView;
    private ImageView helpDefaultImageView;
    private SonarWebView helpWebView;
    /**
     * Adapter currently on the list; keeping it lets onResume restore the level the user was on
     * instead of resetting to categories.
     */
    private HelpDataAdapter savedHelpDataAdapter;
    /**
     * Index of the open category while in SUB_MENU; set to -1 when returning to categories so
     * getMenuNameList yields category titles.
     */
    private int selectedSubMenuIdx;
    /**
     * True while the web view holds the default video; an item video sets it false so the next
     * navigation reloads the default.
     */
    private boolean isShowingDefaultYoutubeVideo;
    private AlertFloatingFragment alertFloatingFragment;
    private BroadcastReceiver mReceiver;
    /**
     * Lets the default video load only on the first web view size change after creation.
     */
    private boolean didJustLaunch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initViews();
        initListView();
        // Set after the views exist so the first SONAR_WEB_VIEW_ON_SIZE_CHANGED broadcast triggers
        // the default video.
        didJustLaunch = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Help Screen");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before any fetch starts so the DID_FINISH_GETTING_HELP_CONTENT result can be
        // received.
        registerReceiver();
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        if (AppInstanceData.helpDataAdapter == null) {
            getHelpContentFromServer();
        } else {
            // Only the first resume with a cached adapter adopts it and resets to categories;
            // later resumes reuse whatever level savedHelpDataAdapter holds.
            if (savedHelpDataAdapter == null) {
                savedHelpDataAdapter = AppInstanceData.helpDataAdapter;
                mode = CATEGORY_MENU;
                helpDataModelList = savedHelpDataAdapter.getHelpDataList();
            }
            helpListView.setAdapter(savedHelpDataAdapter);
        }
    }

    private void initViews() {
        helpListView = findViewById(R.id.helpListView);
        headerTextView = findViewById(R.id.headerTextView);
        headerTextView.setText(R.string.help);
        helpWebView = findViewById(R.id.helpWebView);
        helpWebView.caller = this;

        // Give the WebView some initial settings
        helpWebView.setInitialScale(1);
        helpWebView.getSettings().setLoadWithOverviewMode(true);
        helpWebView.getSettings().setUseWideViewPort(true);
        helpWebView.getSettings().setJavaScriptEnabled(true);
        helpWebView.setVerticalScrollBarEnabled(false);
        helpWebView.setHorizontalScrollBarEnabled(false);
        helpWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes only ACTION_MOVE events, so drags never scroll the player while taps
                // still reach it.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        helpDefaultImageView = findViewById(R.id.helpDefaultImageView);
    }

    private void initListView() {
        helpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // Tapping a category replaces the list with that category's item subjects and
                // switches to SUB_MENU.
                if (mode == CATEGORY_MENU) {
                    selectedSubMenuIdx = position;
                    savedHelpDataAdapter = new HelpDataAdapter(HelpActivity.this, R.layout.list_item_help, getMenuNameList(helpDataModelList, selectedSubMenuIdx), helpDataModelList, selectedSubMenuIdx);
                    helpListView.setAdapter(savedHelpDataAdapter);
                    mode = SUB_MENU;
                    if (!isShowingDefaultYoutubeVideo) {
                        showDefaultYoutubeVideo();
                    }
                } else if (mode == SUB_MENU) {
                    // In the item level, position 0 acts as the way back to the categories, so the
                    // first item of a category is never opened by a tap.
                    if (position == 0) {
                        selectedSubMenuIdx = -1;
                        savedHelpDataAdapter = new HelpDataAdapter(HelpActivity.this, R.layout.list_item_help, getMenuNameList(helpDataModelList, selectedSubMenuIdx), helpDataModelList, selectedSubMenuIdx);
                        helpListView.setAdapter(savedHelpDataAdapter);
                        mode = CATEGORY_MENU;
                        if (!isShowingDefaultYoutubeVideo) {
                            showDefaultYoutubeVideo();
                        }

                    } else {
                        // position indexes the category's items list directly because
                        // getMenuNameList built the rows in the same order.
                        HelpData.HelpItemModel itemModelData = helpDataModelList.get(selectedSubMenuIdx).getHelpItemsList().get(position);
                        // Help type 1 opens the item content as a URL in WebActivity; type 2 plays
                        // it inline; any other type does nothing.
                        if (itemModelData.getHelpType() == 1) {
                            Intent intent = new Intent(HelpActivity.this, WebActivity.class);
                            intent.putExtra("TITLE", itemModelData.getHelpItemSubject());
                            intent.putExtra("CONTENT_URL", itemModelData.getHelpItemContent());
                            intent.putExtra("IS_CALLED_FROM_HELP_ACTIVITY", true);
                            intent.putExtra("SCREEN_NAME", "HELP ITEM SCREEN");
                            startActivity(intent);
                            if (!isShowingDefaultYoutubeVideo) {
                                showDefaultYoutubeVideo();
                            }
                        } else if (itemModelData.getHelpType() == 2) {
                            String playerData = NewCommonFunctions.getYoutubeLink(itemModelData.getHelpItemContent(), helpDefaultImageView);
                            // Blanking the page first drops the previous player before the new
                            // HTML is loaded.
                            helpWebView.loadUrl("about:blank");
                            helpWebView.loadData(playerData, "text/html", "UTF-8");
                            // Marks that an item video replaced the default, so the next menu
                            // change restores the default video.
                            isShowingDefaultYoutubeVideo =  false;
                        }
                    }
                }
            }

        });
    }

    // Video player
    private void showDefaultYoutubeVideo() {
        // Flag is set before loading so the menu handlers skip reloading while this video is
        // already shown.
        isShowingDefaultYoutubeVideo = true;
        String playerData = NewCommonFunctions.getYoutubeLink("http://www.youtube.com/v/MSS2Ffb1dzE", helpDefaultImageView);
        helpWebView.loadUrl("about:blank");
        helpWebView.loadData(playerData, "text/html", "UTF-8");
    }

    /**
     * Offline, nothing is started and mode stays unchanged; the user only sees the no-connection
     * alert.
     */
    private void getHelpContentFromServer() {
        if (checkForValidConnection(true)) {
            Intent intent = new Intent(this, GetDataFromServerServices.GetHelpContentIntentService.class);
            startService(intent);
            // Set here so the list responds as soon as the service's adapter is installed.
            mode = CATEGORY_MENU;
        }
    }

    /**
     * Returns false when IOUtils reports no connectivity, showing an alert only when showAlert is
     * true.
     */
    private boolean checkForValidConnection(boolean showAlert) {
        boolean isValidConnection = true;
        if (!IOUtils.checkConnectivity(HelpActivity.this)) {
            isValidConnection = false;
            if (showAlert) {
                displayNoConnectionAlert();
            }
        }
        return isValidConnection;
    }
    private void displayNoConnectionAlert() {
        // Any previous alert is removed first so at most one floating alert is held in
        // alertFloatingFragment.
        dismissAlertFloatingFragment();
        String sorry = getResources().getString(R.string.sorry);
        String noConnectionMessage = getResources().getString(R.string.you_need_a_valid_internet_connection);
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.helpMainRelativeLayout, 50, sorry, noConnectionMessage, this, TAG);

    }
    private void dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    /**
     * With selectedIdx -1 the list is every category title; otherwise it is the item subjects of
     * the category at selectedIdx, and an index outside helpDataList throws
     * IndexOutOfBoundsException.
     */
    public List<String> getMenuNameList(List<HelpData> helpDataList, int selectedIdx) {
        List<String> names = new ArrayList<>();
        if(selectedIdx == -1) {
            for (HelpData itemModelData : helpDataList) {
                names.add(itemModelData.getHelpCategoryTitle());
            }
        } else {
           for (HelpData.HelpItemModel itemModelData : helpDataList.get(selectedIdx).getHelpItemsList()) {
                names.add(itemModelData.getHelpItemSubject());
           }
        }
        return names;
    }

    @Override
    protected void onPause() {
        // Shared app data is saved before super.onPause, and the foreground flag is cleared,
        // before the receiver goes away.
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;
        super.onPause();
        // Pairs with registerReceiver in onResume; a new receiver is created on each resume.
        unregisterReceiver();
        if (helpWebView != null) {
            // Stops any page or player load while the screen is not visible.
            helpWebView.stopLoading();
        }
    }

    private void dismissFragment() {
        if (alertFloatingFragment != null) {

            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    private void registerReceiver() {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app on this action string.
        IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcastAction extra selects the handling branch; broadcasts without it are
                // ignored.
                String action = intent.getStringExtra("broadcastAction");
                if (action != null) {
                    performBroadcastAction(context, intent, action);
                }
            }
        };
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver() {
        unregisterReceiver(mReceiver);
    }

    // Handles actions delivered by the broadcast receiver
    public void performBroadcastAction(Context context, Intent intent, String action) {
        // Session errors replace any alert with the session warning shown over the main layout.
        if (action.equals("Undefined SessionID") || action.equals("Invalid SessionID")) {
            dismissAlertFloatingFragment();
            alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.helpMainRelativeLayout, TAG);
            intent.getStringExtra("ERROR_ENTITY").equals("GetHelpContentIntentService");

        } else if (action.equals("ERROR_WITH_STRING")) {
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            Log.d(TAG, "with string");
            // Only errors tagged with the help content service raise the help-menu error alert
            // here.
            if(errorEntity.equals("GetHelpContentIntentService")) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.helpMainRelativeLayout, 50, getResources().getString(R.string.sorry), context.getString(R.string.an_error_occurred_while_trying_to_get_the_help_menu), this,  TAG);
            }
        } else if (action.equals("ERROR_NO_STRING")) {
            Log.d(TAG, "without string");
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if(errorEntity.equals("GetHelpContentIntentService")) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.helpMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_the_help_menu), this,  TAG);
            }
        } else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            dismissFragment();
            // The notification text comes from the message extra and replaces any alert on screen.
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.helpMainRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, TAG);
        } else if (action.equals("ALERT_FRAGMENT_RESULT")) {
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            // Alert results are handled only for alerts created with this screen's TAG; both OK
            // and dismiss simply remove the alert.
            if (callingEntity.equals(TAG)) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("OK")) {
                    dismissFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissFragment();
                }
            }
        } else if (action.equals("DID_FINISH_GETTING_HELP_CONTENT")) {
            boolean isSuccess = intent.getBooleanExtra("RESULT", false);
            // Success needs both the RESULT flag and a populated shared adapter; otherwise the
            // generic help-menu error is shown.
            if (isSuccess && AppInstanceData.helpDataAdapter != null) {
                mode = CATEGORY_MENU;
                savedHelpDataAdapter = AppInstanceData.helpDataAdapter;
                helpListView.setAdapter(AppInstanceData.helpDataAdapter);
                helpDataModelList = AppInstanceData.helpDataAdapter.getHelpDataList();
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.helpMainRelativeLayout, 50, getResources().getString(R.string.sorry), context.getString(R.string.an_error_occurred_while_trying_to_get_the_help_menu), this, TAG);
            }
        } else if(action.equals("SONAR_WEB_VIEW_ON_SIZE_CHANGED")) {
            // Fires only once per creation, so later resizes do not restart the default video.
            if(didJustLaunch) {
                didJustLaunch = false;
                showDefaultYoutubeVideo();
            }
        }
    }

    public ListView getListView() {
        return helpListView;
    }

    // Adapter
    public static class HelpDataAdapter extends ArrayAdapter<String> {
        private Context context;
        private int layoutResourceId;
        private List<HelpData> helpDataModelList;
        private List<String> menuNameList;
        /**
         * -1 means the rows are category titles, so no item lookup is done for the video icon.
         */
        private int selectedSubMenuIdx;

        public HelpDataAdapter(Context context, int layoutResourceId, List<String> menuNameList, List<HelpData> helpDataModelList, int selectedSubMenuIdx) {
            super(context, layoutResourceId, menuNameList);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.helpDataModelList = helpDataModelList;
            this.menuNameList = menuNameList;
            this.selectedSubMenuIdx = selectedSubMenuIdx;
        }

        public List<HelpData> getHelpDataList() {
            return helpDataModelList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HelpHolder holder;
            View row = convertView;
            // Rows are inflated only when there is no recycled view; recycled rows reuse the
            // holder stored in their tag.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new HelpHolder();
                // The font is loaded from assets once for each newly inflated row, not for
                // recycled rows.
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "asap/Asap-Bold.otf");
                holder.menuNameTextView = row.findViewById(R.id.helpMenuNameTextView);
                holder.menuNameTextView.setTypeface(typeface);
                holder.menuTypeImageView = row.findViewById(R.id.helpMenuImageView);
                row.setTag(holder);
            } else {
                holder = (HelpHolder) row.getTag();
            }
            boolean isVideo = false;
            // Only item-level rows can show the icon; for example, at selectedSubMenuIdx 2 and
            // position 3, item 3 of category 2 is checked for type 2.
            if(selectedSubMenuIdx > -1) {
                HelpData helpData = helpDataModelList.get(selectedSubMenuIdx);
                HelpData.HelpItemModel itemModelData = helpData.getHelpItemsList().get(position);
                if(itemModelData.getHelpType() == 2) {
                    isVideo = true;
                }
            }
            // Reset to hidden every time because a recycled row may still show the icon from an
            // earlier video item.
            holder.menuTypeImageView.setVisibility(View.GONE);
            String menuName = menuNameList.get(position);
            if (menuName != null) {
                // Locale.ENGLISH keeps the upper-casing the same whatever the device language; a
                // null name leaves the row's old text and no icon.
                holder.menuNameTextView.setText(menuName.toUpperCase(Locale.ENGLISH));
                if(isVideo) {
                    holder.menuTypeImageView.setVisibility(View.VISIBLE);
                }
            }
            return row;
        }

        /**
         * Caches the row's views so getView avoids repeated findViewById calls on recycled rows.
         */
        private class HelpHolder {
            TextView menuNameTextView;
            ImageView menuTypeImageView;
        }

    }

}
