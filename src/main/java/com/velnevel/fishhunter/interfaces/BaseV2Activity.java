/*
 * Serves as the shared base for screens that sit inside a side drawer and above a four-button
 * bottom tab bar. Its setContentView override inflates the subclass layout and nests it inside the
 * bottom menu, which it nests inside the drawer layout. It then fills the drawer list with menu
 * titles and wires the buttons and rows to start other screens. Subclasses supply the handling for
 * broadcast actions and for the satellite switch; the receiver is registered in onResume and
 * removed in onPause. A static tab index picks the wording of connection alerts, and counters in
 * the settings table decide when an in-app review page is added over the drawer.
 */
package com.velnevel.fishhunter.interfaces;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velnevel.fishhunter.AboutActivity;
import com.velnevel.fishhunter.AccountActivity;
import com.velnevel.fishhunter.CatchActivity;
import com.velnevel.fishhunter.CatchesV2Activity;
import com.velnevel.fishhunter.DropPinStepOneActivity;
import com.velnevel.fishhunter.DropPinStepTwoActivity;
import com.velnevel.fishhunter.FindFishHuntersV2Activity;
import com.velnevel.fishhunter.NotificationSettingsV2Activity;
import com.velnevel.fishhunter.NotificationsV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.SonarImageGalleryActivity;
import com.velnevel.fishhunter.SonarV2Activity;
import com.velnevel.fishhunter.SpeciesBaitActivity;
import com.velnevel.fishhunter.TweetActivity;
import com.velnevel.fishhunter.WeatherV2Activity;
import com.velnevel.fishhunter.WebActivity;
import com.velnevel.fishhunter.customViews.FishhunterSwitchButton;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.velnevel.fishhunter.v2.features.dashboard.map.view.MainMapActivity;
import com.velnevel.fishhunter.v2.features.help.view.HelpFaqActivity;
import com.velnevel.fishhunter.v2.features.inappreview.view.InAppReviewFragment;
import com.velnevel.fishhunter.v2.features.inappreview.view.InAppReviewedFragment;
import com.velnevel.fishhunter.v2.features.login.view.LoginActivity;
import com.velnevel.fishhunter.v2.utils.GoogleAnalyticsHelper;

import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

public abstract class BaseV2Activity extends FragmentActivity implements InAppReviewFragment.ActivityCallback {

    /**
     * Simple class name of the concrete subclass, not of this base class. It is passed as the tag
     * of the connection alert fragments.
     */
    private final String TAG = this.getClass().getSimpleName();

    private static final String TAG_IN_APP_FRAGMENT = "TAG_IN_APP_FRAGMENT";

    /**
     * A new receiver is created on each registerReceiver call, and unregisterReceiver removes
     * whichever instance was created last. The onResume/onPause pairing keeps at most one
     * registered at a time.
     */
    private BroadcastReceiver mReceiver;

    private ViewGroup bottomMenuRelativeLayout;
    private RelativeLayout menuButtonRelativeLayout;

    private View mainView;

    /**
     * Row holder most recently bound by SideBarAdapter.getView. It is overwritten for every row,
     * so it describes the current row only while getView runs.
     */
    private ViewHolder holder;
    private RelativeLayout bottomMenuBottomButtonsRootRelativeLayout;
    /**
     * Drawer root taken from the sidebar layout. It becomes the activity's content view, and its
     * id is the container for the review fragments.
     */
    public DrawerLayout baseV2SideBarDrawerRootLayout;
    private LinearLayout baseV2SideBarMainLinearLayout;
    private ListView baseV2SideBarListView;
    private ImageView menuButtonImageView;
    private SideBarAdapter mSideBarAdapter;
    /**
     * Sidebar titles in display order. The adapter holds this same list object, and the item click
     * handler maps a clicked row back to its action by comparing the title text, not by position.
     */
    private ArrayList<String> menuItem;
    private RelativeLayout notificationCountRelativeLayout;
    private TextView notificationCountTextView;
    /**
     * Mirrors the saved satellite view setting. It is reloaded in onResume and updated whenever
     * the switch in the satellite row is toggled.
     */
    boolean isSatelliteSwitchOn;

    private ImageView bottomMenuMapsButtonIconImageView;
    private TextView bottomMenuMapsButtonIconTextView;
    private ImageView bottomMenuSonarButtonIconImageView;
    private TextView bottomMenuSonarButtonIconTextView;
    private ImageView bottomMenuCatchesButtonIconImageView;
    private TextView bottomMenuCatchesButtonIconTextView;

    private LinearLayout bottomMenuMapsButtonLinearLayout;
    private LinearLayout bottomMenuSonarButtonLinearLayout;
    private LinearLayout bottomMenuCatchesButtonLinearLayout;
    private LinearLayout bottomMenuDropPinButtonLinearLayout;

    /**
     * Connection alert currently on screen, if any. Each new alert dismisses the previous one
     * first, so at most one is tracked.
     */
    public AlertFloatingFragment alertFloatingFragment;
    /**
     * Static, so a single not-logged-in alert is tracked across every screen built on this base.
     * dismissNotLoggedInFloatingFragment removes it before a new one is shown.
     */
    public static AlertFloatingFragment notLoggedInAlertFloatingFragment;

    /**
     * Tab index shared by all screens: 0 maps, 1 sonar, 2 catches, and the drop pin button also
     * sets 2. Only the value 0 changes the alert text, adding the line about downloading maps.
     */
    private static int currentTab = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void createControlReferences() {
        // Must run after setContentView has attached the drawer root, because findViewById
        // searches the content view. It must also run after initListData, because the adapter
        // keeps the menuItem list it is given.
        menuButtonRelativeLayout = findViewById(R.id.menuButtonRelativeLayout);
        menuButtonRelativeLayout.setVisibility(View.VISIBLE);

        menuButtonImageView = findViewById(R.id.menuButtonImageView);
        // The menu icon and the unread-count badge both open the drawer through
        // didPressMenuButton.
        menuButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressMenuButton();
                return false;
            }
        });

        notificationCountRelativeLayout = findViewById(R.id.notificationCountRelativeLayout);
        notificationCountTextView = findViewById(R.id.notificationCountTextView);
        notificationCountRelativeLayout.setOnClickListener(view -> {
            didPressMenuButton();
        });

        mSideBarAdapter = new SideBarAdapter(this, menuItem);
        // The adapter is set here, after setDrawerItemActions found the list view; before that the
        // baseV2SideBarListView field is still null.
        baseV2SideBarListView.setAdapter(mSideBarAdapter);
        baseV2SideBarListView.invalidate();

        setMenuVisibility(true);
    }

    public void setMenuVisibility(boolean isVisible) {
        // The badge shows only for a positive unread count. A count of 4 shows the badge with the
        // text 4, while 0 or a negative count hides it. Hiding the menu hides the badge whatever
        // the count, and INVISIBLE keeps the layout space of both views.
        if (isVisible) {
            menuButtonRelativeLayout.setVisibility(View.VISIBLE);
            if (AppInstanceData.numberOfUnreadNotifications > 0) {
                notificationCountRelativeLayout.setVisibility(View.VISIBLE);
                notificationCountTextView.setText(String.valueOf(AppInstanceData.numberOfUnreadNotifications));
            } else {
                notificationCountRelativeLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            menuButtonRelativeLayout.setVisibility(View.INVISIBLE);
            notificationCountRelativeLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainView = inflater.inflate(layoutResID, null, false);
        RelativeLayout.LayoutParams mainViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The ABOVE rule keeps the screen content from being covered by the bottom button row.
        mainViewLayoutParams.addRule(RelativeLayout.ABOVE, R.id.bottomMenuBottomButtonsLinearLayout);

        View bottomMenu = inflater.inflate(R.layout.base_v2_bottom_menu, null, false);
        bottomMenuBottomButtonsRootRelativeLayout = bottomMenu.findViewById(R.id.bottomMenuBottomButtonsRootRelativeLayout);
        // mainView has no parent yet, so getRootView returns mainView itself. The whole subclass
        // layout is added with the ABOVE rule.
        bottomMenuBottomButtonsRootRelativeLayout.addView(mainView.getRootView(), mainViewLayoutParams);

        setMenuButtonActions(bottomMenu);

        View sidebar = inflater.inflate(R.layout.base_v2_sidebar, null, false);
        setDrawerItemActions(sidebar);

        baseV2SideBarDrawerRootLayout.addView(bottomMenuBottomButtonsRootRelativeLayout);
        // bringToFront moves the drawer panel to the end of its parent's child list, after the
        // content added just before. The panel is therefore drawn over the content.
        baseV2SideBarMainLinearLayout.bringToFront();
        super.setContentView(baseV2SideBarDrawerRootLayout);
        initListData();
        // The concrete class's simple name selects which bottom button is highlighted. Screens
        // other than maps, sonar and catches highlight none.
        setImageOnHighlight(this.getClass().getSimpleName());
        createControlReferences();

        // Runs last, so a review page is added into the finished drawer root that is already the
        // content view.
        checkIfShouldShowInAppReviewPage();
    }

    private void initListData() {
        // The list is cleared before filling, so a repeated setContentView call does not append
        // duplicate titles. The same list object is kept in use.
        if (menuItem == null)
            menuItem = new ArrayList<>();

        menuItem.clear();
        // Titles come from string resources, the same ones the click handler and the adapter
        // compare against. Changing a string changes both the label and the match.
        menuItem.add(getString(R.string.more_menu_my_account));
        menuItem.add(getString(R.string.more_menu_my_notifications));
        menuItem.add(getString(R.string.weather));
        menuItem.add(getString(R.string.more_menu_fishhunter_manual));
        menuItem.add(getString(R.string.more_menu_fish_species));
        menuItem.add(getString(R.string.more_menu_find_fishhunters));
        menuItem.add(getString(R.string.more_menu_sonar_gallery));
        menuItem.add(getString(R.string.more_menu_notifications));
        menuItem.add(getString(R.string.terms_and_conditions));
        menuItem.add(getString(R.string.more_menu_help));
        menuItem.add(getString(R.string.more_menu_log_out));
    }

    public void didPressMenuButton() {
        baseV2SideBarDrawerRootLayout.openDrawer(baseV2SideBarMainLinearLayout);
    }

    private void didPressCatchesActivity() {
        handleStartActivity(CatchesV2Activity.class);
    }

    private void didPressDropPinActivity() {
        // Unlike the other tabs, drop pin skips handleStartActivity. It starts step two directly
        // for a result with fixed pin extras and without the reorder flag, so a new instance is
        // always started.
        Intent intentWithNoTransitionAnimation = CommonFunctions.getIntentWithNoTransitionAnimation(this, DropPinStepTwoActivity.class);
        intentWithNoTransitionAnimation.putExtra("PIN_IMAGE_ID", R.drawable.pin_red_catch);
        intentWithNoTransitionAnimation.putExtra("PIN_TYPE", 7);
        startActivityForResult(intentWithNoTransitionAnimation, Constants.REQUEST_CODE_DROP_PIN_STEP_TWO);
    }

    private void didPressMapsActivity() {
        handleStartActivity(MainMapActivity.class);
    }

    private void didPressSonarActivity() {
        handleStartActivity(SonarV2Activity.class);
    }

    private void setMenuButtonActions(View bottomMenu) {
        // Finds the four tab buttons and three icon/label pairs in the freshly inflated bottom
        // menu before setImageOnHighlight uses them.
        bottomMenuMapsButtonLinearLayout = bottomMenu.findViewById(R.id.bottomMenuMapsButtonLinearLayout);
        bottomMenuMapsButtonIconImageView = bottomMenu.findViewById(R.id.bottomMenuMapsButtonIconImageView);
        bottomMenuMapsButtonIconTextView = bottomMenu.findViewById(R.id.bottomMenuMapsButtonIconTextView);
        bottomMenuSonarButtonLinearLayout = bottomMenu.findViewById(R.id.bottomMenuSonarButtonLinearLayout);
        bottomMenuSonarButtonIconImageView = bottomMenu.findViewById(R.id.bottomMenuSonarButtonIconImageView);
        bottomMenuSonarButtonIconTextView = bottomMenu.findViewById(R.id.bottomMenuSonarButtonIconTextView);
        bottomMenuCatchesButtonLinearLayout = bottomMenu.findViewById(R.id.bottomMenuCatchesButtonLinearLayout);
        bottomMenuCatchesButtonIconImageView = bottomMenu.findViewById(R.id.bottomMenuCatchesButtonIconImageView);
        bottomMenuCatchesButtonIconTextView = bottomMenu.findViewById(R.id.bottomMenuCatchesButtonIconTextView);
        bottomMenuDropPinButtonLinearLayout = bottomMenu.findViewById(R.id.bottomMenuDropPinButtonLinearLayout);

        bottomMenuMapsButtonLinearLayout.setOnClickListener(view -> {
            // Each tab button stores its index in the static currentTab before starting the
            // screen, so later connection alerts on any screen use the wording for that tab.
            currentTab = 0;
            didPressMapsActivity();
        });
        bottomMenuSonarButtonLinearLayout.setOnClickListener(view -> {
            currentTab = 1;
            didPressSonarActivity();
        });
        bottomMenuCatchesButtonLinearLayout.setOnClickListener(view -> {
            currentTab = 2;
            didPressCatchesActivity();
        });
        bottomMenuDropPinButtonLinearLayout.setOnClickListener(view -> {
            currentTab = 2;
            didPressDropPinActivity();
        });
    }

    private void setDrawerItemActions(View sidebar) {
        // Stores the drawer root, panel and list view in fields that setContentView and
        // createControlReferences read right after this returns.
        baseV2SideBarDrawerRootLayout = sidebar.findViewById(R.id.baseV2SideBarDrawerRootLayout);
        baseV2SideBarMainLinearLayout = sidebar.findViewById(R.id.baseV2SideBarMainLinearLayout);
        baseV2SideBarListView = sidebar.findViewById(R.id.baseV2SideBarListView);
        final TextView baseV2SideBarVersionTextView = sidebar.findViewById(R.id.baseV2SideBarVersionTextView);

        baseV2SideBarDrawerRootLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        baseV2SideBarDrawerRootLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Shifts the content by the opened width of the panel. For example, a 300 px panel
                // at slideOffset 0.5 moves the content 150 px, so the content slides along with
                // the drawer instead of being covered.
                float moveFactor = (baseV2SideBarMainLinearLayout.getWidth() * slideOffset);
                bottomMenuBottomButtonsRootRelativeLayout.setTranslationX(moveFactor);
            }
        });

        baseV2SideBarListView.setOnItemClickListener((adapterView, view, position, id) -> {
            // The drawer is closed first, then the clicked title is compared case-insensitively
            // with each menu string. At most one branch builds an intent; one left null only
            // produces the debug log at the end.
            baseV2SideBarDrawerRootLayout.closeDrawer(baseV2SideBarMainLinearLayout);

            Intent intent = null;
            if (menuItem.get(position).equalsIgnoreCase(getResources().getString(R.string.more_menu_my_account))) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Main Menu CTA", "My Account");
                intent = new Intent(BaseV2Activity.this, AccountActivity.class);
            } else if (menuItem.get(position).equalsIgnoreCase(getResources().getString(R.string.more_menu_my_notifications))) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Main Menu CTA", "My Notifications");

                // A logged-out user gets the not-logged-in alert instead, replacing any earlier
                // one. The early return skips the intent start and the log.
                if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
                    dismissNotLoggedInFloatingFragment();
                    notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.baseV2RelativeLayout, 50, getString(R.string.not_logged_in_message_general), this);
                    return;
                } else if (checkForValidConnection(true)) {
                    intent = CommonFunctions.getIntentWithNoTransitionAnimation(BaseV2Activity.this, NotificationsV2Activity.class);
                }
            } else if (menuItem.get(position).equalsIgnoreCase(getResources().getString(R.string.weather))) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Main Menu CTA", "Weather");
                intent = new Intent(BaseV2Activity.this, WeatherV2Activity.class);
            } else if (menuItem.get(position).equalsIgnoreCase(getResources().getString(R.string.more_menu_find_fishhunters))) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Main Menu CTA", "Find FishHunters");
                intent = new Intent(BaseV2Activity.this, FindFishHuntersV2Activity.class);
            } else if (menuItem.get(position).equalsIgnoreCase(getResources().getString(R.string.more_menu_blog))) {
                if (checkForValidConnection(true)) {
                    intent = new Intent(BaseV2Activity.this, WebActivity.class);
                    intent.putExtra("TITLE", getResources().getString(R.string.fishhunter_blog));
                    intent.putExtra("CONTENT_URL", "http://www.fishhunter.com/blog");
                    intent.putExtra("SCREEN_NAME", "BLOG SCREEN");
                }
            } else if (menuItem.get(position).equalsIgnoreCase(getResources().getString(R.string.more_menu_fish_species))) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Main Menu CTA", "Fish Species");
                // Fish species opens the species screen in knowledge mode and marks the caller as
                // species, with no transition animation.
                intent = CommonFunctions.getIntentWithNoTransitionAnimation(BaseV2Activity.this, SpeciesBaitActivity.class);
                intent.putExtra(SpeciesBaitActivity.INTENT_KEY_CALLER, SpeciesBaitActivity.INTENT_VALUE_CALLER_SPECIES);
                intent.putExtra(SpeciesBaitActivity.INTENT_KEY_MODE, SpeciesBaitActivity.INTENT_VALUE_MODE_KNOWLEDGE);
                intent.putExtra("FROM_KNOWLEDGE_MODE", true);
            } else if (menuItem.get(position).equalsIgnoreCase(getResources().getString(R.string.more_menu_sonar_gallery))) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Main Menu CTA", "Sonar Gallery");
                intent = new Intent(BaseV2Activity.this, SonarImageGalleryActivity.class);
                intent.putExtra("IS_EDITABLE", true);
                intent.putExtra("IS_IMAGE_CHOOSE", false);
            } else if (menuItem.get(position).equalsIgnoreCase(getResources().getString(R.string.more_menu_rate_this_app))) {
                if (AppInstanceData.isProVersion) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.velnevel.fishhunter"));
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.velnevel.fishhunterlite"));
                }
            } else if (menuItem.get(position).equalsIgnoreCase(getResources().getString(R.string.more_menu_rate_on_amazon))) {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.amazon.com/review/create-review?asin=B00HESVVQI"));
                AppInstanceData.myFhDbHelper.setInstanceDidRateAmazonRatePage();
            } else if (menuItem.get(position).equalsIgnoreCase(getResources().getString(R.string.more_menu_notifications))) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Main Menu CTA", "Notification Settings");
                intent = new Intent(BaseV2Activity.this, NotificationSettingsV2Activity.class);
            } else if (menuItem.get(position).equalsIgnoreCase(getResources().getString(R.string.more_menu_fishhunter_manual))) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Main Menu CTA", "FishHunter Manual");
                intent = new Intent(BaseV2Activity.this, WebActivity.class);
                intent.putExtra("TITLE", getString(R.string.more_menu_fishhunter_manual));
                intent.putExtra("CONTENT_URL", "FISHHUNTER_USER_MANUAL");
                intent.putExtra("SCREEN_NAME", "FISHHUNTER MANUAL SCREEN");

            } else if (menuItem.get(position).equalsIgnoreCase(getResources().getString(R.string.more_menu_about))) {
                intent = new Intent(BaseV2Activity.this, AboutActivity.class);

            } else if (menuItem.get(position).equalsIgnoreCase(getResources().getString(R.string.more_menu_satellite_view))) {
                // handled by the switch in the sidebar list item

            } else if (menuItem.get(position).equalsIgnoreCase(getResources().getString(R.string.more_menu_update_sonar))) {
                NewCommonFunctions.showCenterToast(BaseV2Activity.this, getResources().getString(R.string.this_function_is_not_currently_available), Toast.LENGTH_SHORT);
            } else if (menuItem.get(position).equalsIgnoreCase(getString(R.string.terms_and_conditions))) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Main Menu CTA", "Terms and Conditions");
                // Terms and conditions starts its own intent directly, so intent stays null and
                // the null-intent log line still runs afterwards.
                Intent serviceIntent = new Intent(this, WebActivity.class);
                serviceIntent.putExtra("TITLE", getString(R.string.terms_and_conditions));
                serviceIntent.putExtra("CONTENT_URL", "https://www.lowrance.com/fishhunter/privacypolicy/");
                startActivity(serviceIntent);
            } else if (menuItem.get(position).equalsIgnoreCase(getResources().getString(R.string.more_menu_log_out))) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Main Menu CTA", "Log Out");

                // handleLogout starts the login screen itself; intent stays null here.
                handleLogout(this, false);
            } else if (menuItem.get(position).equalsIgnoreCase(getResources().getString(R.string.more_menu_help))) {
                intent = HelpFaqActivity.newIntent(this);
            }

            // ActivityNotFoundException is caught and printed, so a target no app can handle
            // leaves the user on the current screen instead of crashing.
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app on the device can open the store listing.
                    e.printStackTrace();
                }
            } else
                Timber.d("Option==NULL");
        });
        baseV2SideBarVersionTextView.setText(String.format("v%s", "1.2.8"));
    }

    /*==============================================
     * for broadcast, should override action for self
     * =============================================*/

    protected void registerReceiver() {
        // Listens on one app-wide action and forwards only broadcasts that carry a broadcastAction
        // string extra; others are ignored. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
        // out.
        final IntentFilter theFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        this.mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastAction = intent.getStringExtra("broadcastAction");
                if (broadcastAction != null) {
                    performBroadcastAction(context, intent, broadcastAction);
                }
            }
        };
        ContextCompat.registerReceiver(this, mReceiver, theFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    protected void unregisterReceiver() {
        try {
            // Called from onPause. The IllegalArgumentException raised for a receiver that is not
            // registered is logged instead of breaking the pause.
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Timber.e(e);
        }

    }

    /**
     * Receives the context, the full intent and its broadcastAction value, which is never null
     * when called from the receiver above.
     */
    public abstract void performBroadcastAction(Context context, Intent intent, String broadcastAction);

    /**
     * Adapts the title list to rows of list_item_base_v2_sidebar. It writes the outer activity's
     * holder field and reads and writes the satellite flag.
     */
    private class SideBarAdapter extends BaseAdapter {
        private ArrayList<String> mMenuItems;
        private Context mContext;

        public SideBarAdapter(Context c, ArrayList<String> items) {
            this.mContext = c;
            this.mMenuItems = items;
        }

        @Override
        public int getCount() {
            return mMenuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the title's hash code, so two equal titles would share an id.
            return mMenuItems.get(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            // Giving each position its own view type means a recycled row is only handed back to
            // the same position. The satellite switch row and its listener therefore never show up
            // under another title.
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The first inflation stores the holder as the view's tag, and reuse reads it back to
            // avoid repeated lookups.
            holder = null;
            final String item = mMenuItems.get(position);
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_base_v2_sidebar, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            if (item != null) {
                // The title is upper-cased with the default locale for display only. menuItem
                // keeps the original text used by the click handler.
                holder.sideBarMenuItemTitleTextView.setText(item.toUpperCase(Locale.getDefault()));

                // Exact equals here, unlike the case-insensitive match in the click handler.
                if (item.equals(getResources().getString(R.string.more_menu_satellite_view))) {
                    holder.sideBarMenuItemSwitchButtonRelativeLayout.setVisibility(View.VISIBLE);
                    holder.sideBarMenuItemNotificationCountRelativeLayout.setVisibility(View.INVISIBLE);

                    // Toggling stores the new state in isSatelliteSwitchOn before passing it to
                    // the subclass. The listener is attached before setChecked restores the stored
                    // state, so it is already in place for that call.
                    holder.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            isSatelliteSwitchOn = isChecked;
                            didPressSatelliteSwitch(isSatelliteSwitchOn);
                        }
                    });
                    holder.mSwitch.setChecked(isSatelliteSwitchOn);
                    setSatelliteSwitchClickable(holder.mSwitch);
                } else if (item.equals(getResources().getString(R.string.more_menu_my_notifications))) {
                    // Same rule as the menu badge: a positive unread count shows its number on
                    // this row, anything else hides it.
                    if (AppInstanceData.numberOfUnreadNotifications > 0) {
                        holder.sideBarMenuItemNotificationCountRelativeLayout.setVisibility(View.VISIBLE);
                        holder.sideBarMenuItemNotificationCountTextView.setText(String.valueOf(AppInstanceData.numberOfUnreadNotifications));
                    } else {
                        holder.sideBarMenuItemNotificationCountRelativeLayout.setVisibility(View.INVISIBLE);
                    }
                    holder.sideBarMenuItemSwitchButtonRelativeLayout.setVisibility(View.INVISIBLE);
                } else {
                    holder.sideBarMenuItemNotificationCountRelativeLayout.setVisibility(View.INVISIBLE);
                    holder.sideBarMenuItemSwitchButtonRelativeLayout.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }
    }

    /**
     * Called with the new state each time the sidebar satellite switch is toggled.
     */
    public abstract void didPressSatelliteSwitch(boolean check);

    /**
     * Lets the subclass enable or disable the satellite switch each time its row is bound.
     */
    public abstract void setSatelliteSwitchClickable(FishhunterSwitchButton switchButton);

    /*==============================================
     * for image highlight
     * =============================================*/
    public void setImageOnHighlight(String tag) {

        // Only sets the selected icon and the active text colour; nothing is reset to unselected.
        // That works because setContentView inflates a fresh bottom menu just before this call.
        if (tag != null) {
            if (tag.equals(MainMapActivity.class.getSimpleName())) {
                bottomMenuMapsButtonIconImageView.setImageResource(R.drawable.bottom_menu_maps_selected_28x28_v2);
                bottomMenuMapsButtonIconImageView.invalidate();
                bottomMenuMapsButtonIconTextView.setTextColor(getResources().getColor(R.color.active_text));
            } else if (tag.equals(SonarV2Activity.class.getSimpleName())) {
                bottomMenuSonarButtonIconImageView.setImageResource(R.drawable.bottom_menu_sonar_selected_23x28_v2);
                bottomMenuSonarButtonIconImageView.invalidate();
                bottomMenuSonarButtonIconTextView.setTextColor(getResources().getColor(R.color.active_text));
            } else if (tag.equals(CatchesV2Activity.class.getSimpleName())) {
                bottomMenuCatchesButtonIconImageView.setImageResource(R.drawable.bottom_menu_catches_selected_31x19_v2);
                bottomMenuCatchesButtonIconImageView.invalidate();
                bottomMenuCatchesButtonIconTextView.setTextColor(getResources().getColor(R.color.active_text));
            }
        }
    }

    private void handleStartActivity(Class<?> activity) {
        // Returns early when the target is the current class, so tapping the active tab leaves the
        // screen as it is. For example, from MainMapActivity a maps tap returns here, while a
        // sonar tap logs the Sonar event, clears bluetoothDisabled and brings the sonar screen
        // forward.
        String currentClass = this.getClass().getName();
        String targetClassName = activity.getName();
        if (currentClass.equals(targetClassName))
            return;
        Intent intent;
        intent = CommonFunctions.getIntentWithNoTransitionAnimation(this, activity);
        if (targetClassName.equals(CatchActivity.class.getName())) {
            intent.putExtra("caller", currentClass);
            AppInstanceData.forceCatchToFront = true;
        }
        if (activity.equals(DropPinStepOneActivity.class)) {
            GoogleAnalyticsHelper.INSTANCE.logClickEvent("Tab Menu CTA", "Add Catch");
        } else {
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target forward
            // instead of stacking a new one. This is how the tabs switch between screens that
            // already exist.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        if (activity.equals(SonarV2Activity.class)) {
            GoogleAnalyticsHelper.INSTANCE.logClickEvent("Tab Menu CTA", "Sonar");
            AppInstanceData.bluetoothDisabled = false;
        }

        if (activity.equals(CatchesV2Activity.class)) {
            GoogleAnalyticsHelper.INSTANCE.logClickEvent("Tab Menu CTA", "Catches");
            CatchesV2Activity.doNotReloadLists = true;
        }

        if (activity.equals(MainMapActivity.class)) {
            GoogleAnalyticsHelper.INSTANCE.logClickEvent("Tab Menu CTA", "Maps");
        }

        startActivity(intent);
        // Suppresses the switch animation. onNewIntent does the same when a reordered screen comes
        // back to front.
        overridePendingTransition(0, 0);
    }

    /*==============================================
     * in app review
     * =============================================*/

    private void checkIfShouldShowInAppReviewPage() {
        // The flag is cleared at the end of a full check. The early return once three prompts are
        // used leaves it set, so that path repeats on later setContentView calls. Nothing happens
        // while the database helper is null.
        if (AppInstanceData.shouldShowInAppReview) {
            if (AppInstanceData.myFhDbHelper != null) {
                // Each read inserts the default when the setting is missing. On a first run the
                // counts are 0 and the stored timestamp is 0, which lies far outside the window
                // and resets the counters.
                int launchCount = AppInstanceData.myFhDbHelper.getSettingTableValueAndInsertValueOnFail("logged_in_user_launch_counter", 0);
                int reviewCount = AppInstanceData.myFhDbHelper.getSettingTableValueAndInsertValueOnFail("in_app_review_counter", 0);
                long lastReviewTimeMills = AppInstanceData.myFhDbHelper.getSettingTableValueAndInsertValueOnFail("last_in_app_review_timestamp", 0L);
                long difference = Math.abs(System.currentTimeMillis() - lastReviewTimeMills);
                //more than 6 months
                if (difference > 15811200000L) {
                    // 15811200000 ms is 183 days. Past that, both counters restart and the window
                    // begins now.
                    AppInstanceData.myFhDbHelper.inserSettingValueToSettingTableDB("in_app_review_counter", 0);
                    AppInstanceData.myFhDbHelper.inserSettingValueToSettingTableDB("last_in_app_review_timestamp", System.currentTimeMillis());
                    launchCount = 0;
                    reviewCount = 0;
                } else if (reviewCount >= 3) {
                    // Within the window, once three prompts have been shown, nothing changes,
                    // including the launch counter.
                    return;
                }
                // Trace: a stored launch count of 2 becomes 3, which is greater than 2. A prompt
                // shows, the review count goes from 0 to 1, and the launch count is stored as 0.
                // Every third qualifying launch prompts, up to three per window.
                launchCount += 1;
                if (launchCount > 2) {
                    reviewCount += 1;
                    if (reviewCount <= 3) {
                        showInAppReviewFragment();
                        AppInstanceData.myFhDbHelper.inserSettingValueToSettingTableDB("in_app_review_counter", reviewCount);
                        // The third prompt restarts the 183-day window from now.
                        if (reviewCount == 3) {
                            Timber.d("save last in app review timestamp");
                            AppInstanceData.myFhDbHelper.inserSettingValueToSettingTableDB("last_in_app_review_timestamp", System.currentTimeMillis());
                        }
                    }
                    launchCount = 0;
                }
                AppInstanceData.myFhDbHelper.inserSettingValueToSettingTableDB("logged_in_user_launch_counter", launchCount);
                AppInstanceData.shouldShowInAppReview = false;
            }
        }

    }
    private void stopInAppReviewFragment() {
        // Marks all three prompts as used and restarts the window. After the user answers, no
        // prompt shows until 183 days have passed.
        AppInstanceData.myFhDbHelper.inserSettingValueToSettingTableDB("in_app_review_counter", 3);
        AppInstanceData.myFhDbHelper.inserSettingValueToSettingTableDB("last_in_app_review_timestamp", System.currentTimeMillis());
    }

    private void showInAppReviewFragment() {
        InAppReviewFragment fragment = InAppReviewFragment.Companion.newInstance();
        // Added over the drawer root's id with a fixed tag. openInAppReviewedFragment later
        // replaces whatever is in that container.
        getSupportFragmentManager().beginTransaction().add(baseV2SideBarDrawerRootLayout.getId(), fragment, TAG_IN_APP_FRAGMENT).commit();
    }
    /**
     * Called back from InAppReviewFragment with the user's answer. It stops further prompts first,
     * then slides in the follow-up page in place of the review page.
     */
    @Override
    public void openInAppReviewedFragment(boolean isPositive) {
        stopInAppReviewFragment();
        InAppReviewedFragment fragment = InAppReviewedFragment.Companion.newInstance(isPositive);
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left).replace(baseV2SideBarDrawerRootLayout.getId(), fragment, TAG_IN_APP_FRAGMENT).commit();
    }
    /*==============================================
     * common functions
     * =============================================*/

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Removes the animation when a screen reordered to front receives its new intent.
        overridePendingTransition(0, 0);
    }
    @Override
    public void onBackPressed() {
        // Back opens the home screen without calling super, so this screen is not finished and
        // stays behind the launcher.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the receiver that onPause removes. It then refreshes app instance data, marks
        // the app as in the foreground, and reloads the satellite flag before the badge is updated
        // with the current unread count.
        registerReceiver();

        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(BaseV2Activity.this);
        AppInstanceData.isAppInForeground = true;
        isSatelliteSwitchOn = NewCommonFunctions.getMapLayerFilterSettings(this).isSatelliteView;
        setMenuVisibility(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves app instance data and clears the foreground flag before removing the receiver
        // registered in onResume.
        NewCommonFunctions.saveAppInstanceData(BaseV2Activity.this);
        AppInstanceData.isAppInForeground = false;
        unregisterReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Guards against the layout not having been set, since the resize only applies to an
        // existing view.
        if (bottomMenuRelativeLayout != null) {
            // keep the bottom menu as wide as the screen
            setMatchWidthEqualsToDevice(bottomMenuRelativeLayout);
        }
    }

    private void setMatchWidthEqualsToDevice(View view) {
        // Sets the width to the stored screen width, creating wrap-content params when the view
        // has none yet.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(AppInstanceData.SCREEN_SIZE_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            view.getLayoutParams().width = AppInstanceData.SCREEN_SIZE_WIDTH;
        }
    }

    public void dismissAlertFloatingFragment() {
        // Does nothing when no alert is shown. Clearing the field stops a second call from
        // removing the same fragment again.
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    public void dismissNotLoggedInFloatingFragment() {
        // Works on the static field, so it can remove an alert that was shown from another screen.
        if (notLoggedInAlertFloatingFragment != null) {
            notLoggedInAlertFloatingFragment.removeFragment();
            notLoggedInAlertFloatingFragment = null;
        }
    }

    public boolean checkForValidConnection(boolean showAlert) {
        // Returns true when connected. When offline with showAlert set, the live-connection alert
        // is shown if IOUtils reports Wi-Fi on the sonar SSID, otherwise the general connection
        // alert. Either way the result is false.
        if (!IOUtils.checkConnectivity(this)) {
            if (showAlert) {
                if (IOUtils.checkWifiIsConnectedToSonarSSID(this)) {
                    displayNoLiveConnectionAlert();
                } else {
                    displayNoConnectionAlert();
                }
            }
            return false;
        }
        return true;
    }

    private void displayNoConnectionAlert() {
        // Replaces any current alert. On the maps tab (currentTab 0) the message gets a second
        // line about downloading maps before connecting.
        dismissAlertFloatingFragment();
        if (currentTab == 0) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.baseV2RelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_need_a_valid_internet_connection) + "\n" + getResources().getString(R.string.download_maps_before_connect_to_fishhunter_3d),
                    this,
                    TAG);
        } else {
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.baseV2RelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_need_a_valid_internet_connection),
                    this,
                    TAG);
        }
    }

    private void displayNoLiveConnectionAlert() {
        // Same layout as the general alert, with the live-connection text instead.
        dismissAlertFloatingFragment();
        if (currentTab == 0) {
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.baseV2RelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_need_a_live_internet_connection) + "\n" + getResources().getString(R.string.download_maps_before_connect_to_fishhunter_3d),
                    this,
                    TAG);
        } else {
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.baseV2RelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_need_a_live_internet_connection),
                    this,
                    TAG);
        }
    }

    public static void handleLogout(Activity activity, boolean isTimeOut) {
        // Static so any activity can call it. It clears the logged-in flag and the session id,
        // writes both models to the database, ends the social sign-in sessions, then starts the
        // login screen with the timeout flag. The calling activity is not finished here.
        AppInstanceData.myAppData.setIsUserLoggedIn(false);
        AppInstanceData.myUserInfo.setUserSessionID("");
        AppInstanceData.myFhDbHelper.updateAppDataFromModel(AppInstanceData.myAppData);
        AppInstanceData.myFhDbHelper.updateUserData(AppInstanceData.myUserInfo);
        CommonFunctions.logoutFaceBookSession();
        TweetActivity.logoutFromTwitter(activity);
        activity.startActivity(LoginActivity.newIntent(activity, isTimeOut));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    static final class ViewHolder {
        @BindView(R.id.sideBarMenuItemSwitchButtonRelativeLayout)
        RelativeLayout sideBarMenuItemSwitchButtonRelativeLayout;
        @BindView(R.id.sideBarMenuItemNotificationCountRelativeLayout)
        RelativeLayout sideBarMenuItemNotificationCountRelativeLayout;
        @BindView(R.id.sideBarMenuItemNotificationCountTextView)
        TextView sideBarMenuItemNotificationCountTextView;
        @BindView(R.id.sideBarMenuItemTitleTextView)
        TextView sideBarMenuItemTitleTextView;
        @BindView(R.id.sideBarMenuItemSwitchButtonSwitch)
        FishhunterSwitchButton mSwitch;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }


}
