/*
 * Lets the user choose which catches to include: a people scope, species, baits, weight and length
 * values, a month and date range, catches with images only, and followed users to leave out.
 * onResume loads a CatchSortInfo from the stored sort settings. Every control edits that one
 * shared object, and updateScreen redraws the checkboxes and labels from it. Species, bait, month
 * and following choices come back from child activities through onActivityResult, which sets a
 * flag so the following onResume keeps the edited object instead of reloading it. Weight and
 * length arrive from a DoubleNumericEntryFragment through performBroadcastAction. Save writes the
 * object back with NewCommonFunctions.saveCatchSortSettings and finishes with RESULT_OK, while
 * cancel leaves through onBackPressed without that call.
 */
package com.velnevel.fishhunter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchSortInfo;
import com.velnevel.fishhunter.fragments.DoubleNumericEntryFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SortByActivity extends BroadcastFragmentActivity {
    /**
     * Logcat tag taken from the runtime class name, so it also names any subclass.
     */
    public final String TAG = this.getClass().getName();
    private ImageButton chooseImageButton;
    /**
     * The single settings object that every handler edits and updateScreen reads. It is replaced
     * by a freshly loaded copy on each onResume that does not follow an activity result, and it is
     * persisted only by didPressSaveAndGoButton.
     */
    CatchSortInfo catchSortInfo;
    /**
     * Set in onActivityResult, which Android calls before onResume. onResume then skips reloading
     * catchSortInfo once and clears the flag, so picker results already written into catchSortInfo
     * are not overwritten by the stored settings.
     */
    private boolean isActivtiyResumingFromOnActivityResult;
    LinearLayout sortByLinearLayout;

    ImageView allPeopleEnableImageView;
    LinearLayout allPeopleEnableLinearLayout;
    LinkViewAndLinearLayoutCheckManager baitCheckManager;
    private RelativeLayout catchDetailWeightRelativeLayout;
    ImageView catchDetailsBaitCheckBoxImageView;
    LinearLayout catchDetailsBaitCountLinearLayout;
    TextView catchDetailsBaitCountTextView;
    private ImageView catchDetailsBaitImageView;
    LinearLayout catchDetailsBaitLinearLayout;
    /**
     * The weight or length entry fragment currently shown inside sortByLinearLayout, or null when
     * none is open. dismissCatchDetailsDoubleNumericFragment is the only method that sets it back
     * to null.
     */
    private DoubleNumericEntryFragment catchDetailsDoubleNumericFragment;
    ImageView catchDetailsLengthCheckBoxImageView;
    ImageView catchDetailsLengthImageView;
    LinearLayout catchDetailsLengthLinearLayout;
    private RelativeLayout catchDetailsLengthRelativeLayout;
    TextView catchDetailsLengthValueTextView;
    ImageView catchDetailsMonthCheckBoxImageView;
    private ImageView catchDetailsMonthImageView;
    LinearLayout catchDetailsMonthLinearLayout;
    ImageView catchDetailsSpeciesCheckBoxImageView;
    LinearLayout catchDetailsSpeciesCountLinearLayout;
    TextView catchDetailsSpeciesCountTextView;
    private ImageView catchDetailsSpeciesImageView;
    LinearLayout catchDetailsSpeciesLinearLayout;
    ImageView catchDetailsWeightCheckBoxImageView;
    ImageView catchDetailsWeightImageView;
    LinearLayout catchDetailsWeightLinearLayout;
    TextView catchDetailsWeightValueTextView;
    /**
     * Scratch copies of the value passed to or received from the numeric entry fragment. The
     * lasting values live in catchSortInfo.catchWeight and catchSortInfo.catchLength, where -1
     * means unset.
     */
    private float catchLength;
    private float catchWeight;
    LinkViewAndLinearLayoutCheckManager catchWihImageOnlyCheckManager;
    ImageView catchesWithImageOnlyEnableImageView;
    LinearLayout catchesWithImageOnlyEnableLinearLayout;
    ImageView followedEnableImageView;
    LinearLayout followedEnabledLinearLayout;
    /**
     * Handles the three mutually exclusive people options. Its clicks write
     * catchSortInfo.peopleType.
     */
    GroupLinkViewAndLinearLayoutCheckManager groupPeopleCheckManager;
    LinkViewAndLinearLayoutCheckManager lengthCheckManager;
    LinkViewAndLinearLayoutCheckManager monthCheckManager;
    ImageView myOwnCatchesEnableImageView;
    LinearLayout myOwnCatchesEnableLinearLayout;
    LinkViewAndLinearLayoutCheckManager speciesCheckManager;
    LinkViewAndLinearLayoutCheckManager weightCheckManager;
    /**
     * Request codes for startActivityForResult. Together with
     * Constants.REQUEST_CODE_CHOOSE_DISCLUDED_FOLLOWING_LIST they must stay distinct, since
     * onActivityResult dispatches on them.
     */
    private final int RESULT_CODE_BAIT_DETAIL = 2;
    private final int RESULT_CODE_SPECIES_DETAIL = 3;
    private final int RESULT_CODE_MONTH = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("SortByActivity", "onCreate");
        super.onCreate(savedInstanceState);
        // Both layouts must contain every view id that initViews and initButton look up. Otherwise
        // findViewById returns null and the listener setup below throws a NullPointerException.
        if(NewCommonFunctions.checkIfDeviceIsTablet(getApplicationContext())) {
            this.setContentView(R.layout.activity_sortby_large);
        } else {
            this.setContentView(R.layout.activity_sortby);
        }
        initViews();
        // Buttons are wired after initViews; both need the content view set just above.
        initButton();

        // Starts false so the first onResume always loads the stored settings.
        isActivtiyResumingFromOnActivityResult = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists shared app state and marks the app as backgrounded; onResume sets the flag back
        // to true.
        NewCommonFunctions.saveAppInstanceData(SortByActivity.this);
        AppInstanceData.isAppInForeground = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reports a screen view under this name each time the activity becomes visible.
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Sort By Screen");

     }

    @Override
    public void onResume() {
        // Runs before the foreground flag is set and before super.onResume, so shared app data is
        // checked, and possibly reset, before anything on this screen reads AppInstanceData.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        super.onResume();

        // When returning from a picker, catchSortInfo already holds the result and reloading would
        // discard it. If catchSortInfo is still null, it is loaded regardless of the flag.
        if ( isActivtiyResumingFromOnActivityResult && catchSortInfo != null){
            isActivtiyResumingFromOnActivityResult = false;
        } else {
            // Any other resume, including the first, starts from the stored settings, posts the
            // database sync and redraws.
            catchSortInfo = NewCommonFunctions.getCatchSortSettings(getApplicationContext());
            syncWithDatabase();
            updateScreen();
        }

    }

    /**
     * Must run after setContentView. It looks up every view, wraps each checkbox row in a check
     * manager and wires the touch and click listeners.
     */
    private void initViews() {
        TextView titleTextView = findViewById(R.id.titleTextView);
       
        titleTextView.setText(getResources().getString(R.string.sortby));
    
        catchDetailsSpeciesLinearLayout = findViewById(R.id.catchDetailsSpeciesLinearLayout);
        catchDetailsBaitLinearLayout = findViewById(R.id.catchDetailsBaitLinearLayout);
        catchDetailsWeightLinearLayout = findViewById(R.id.catchDetailsWeightLinearLayout);
        catchDetailsLengthLinearLayout = findViewById(R.id.catchDetailsLengthLinearLayout);
        catchDetailsMonthLinearLayout = findViewById(R.id.catchDetailsMonthLinearLayout);
 
        catchDetailsSpeciesCheckBoxImageView  = findViewById(R.id.catchDetailsSpeciesCheckBoxImageView);
        catchDetailsBaitCheckBoxImageView = findViewById(R.id.catchDetailsBaitCheckBoxImageView);
        catchDetailsWeightCheckBoxImageView = findViewById(R.id.catchDetailsWeightCheckBoxImageView);
        catchDetailsLengthCheckBoxImageView = findViewById(R.id.catchDetailsLengthCheckBoxImageView);
        catchDetailsMonthCheckBoxImageView = findViewById(R.id.catchDetailsMonthCheckBoxImageView);
   
        catchDetailsSpeciesImageView = findViewById(R.id.catchDetailsSpeciesImageView);
        catchDetailsBaitImageView = findViewById(R.id.catchDetailsBaitImageView);
        catchDetailsWeightImageView = findViewById(R.id.catchDetailsWeightImageView);
        catchDetailsLengthImageView= findViewById(R.id.catchDetailsLengthImageView);
        catchDetailsMonthImageView= findViewById(R.id.catchDetailsMonthImageView);
       
        catchDetailWeightRelativeLayout = findViewById(R.id.catchDetailWeightRelativeLayout);
        catchDetailsLengthRelativeLayout = findViewById(R.id.catchDetailsLengthRelativeLayout);
   
        allPeopleEnableLinearLayout = findViewById(R.id.allPeopleEnableLinearLayout);
        myOwnCatchesEnableLinearLayout = findViewById(R.id.myOwnCatchesEnableLinearLayout);
        followedEnabledLinearLayout = findViewById(R.id.followedEnabledLinearLayout);
        catchesWithImageOnlyEnableLinearLayout = findViewById(R.id.catchesWithImageOnlyEnableLinearLayout);
   
        catchesWithImageOnlyEnableImageView = findViewById(R.id.catchesWithImageOnlyEnableImageView);
        allPeopleEnableImageView = findViewById(R.id.allPeopleEnableImageView);
        myOwnCatchesEnableImageView = findViewById(R.id.myOwnCatchesEnableImageView);
        followedEnableImageView = findViewById(R.id.followedEnableImageView);
        chooseImageButton = findViewById(R.id.chooseImageButton);
    
        // Each manager registers itself as the click listener of both its checkbox image and its
        // row, so tapping either toggles the matching flag in catchSortInfo. The species and bait
        // checkbox images also get touch listeners further down.
        speciesCheckManager = new LinkViewAndLinearLayoutCheckManager(this, catchDetailsSpeciesCheckBoxImageView, catchDetailsSpeciesLinearLayout);
        baitCheckManager = new LinkViewAndLinearLayoutCheckManager(this,catchDetailsBaitCheckBoxImageView, catchDetailsBaitLinearLayout);
        weightCheckManager = new LinkViewAndLinearLayoutCheckManager(this,catchDetailsWeightCheckBoxImageView, catchDetailsWeightLinearLayout);
        lengthCheckManager = new LinkViewAndLinearLayoutCheckManager(this,catchDetailsLengthCheckBoxImageView, catchDetailsLengthLinearLayout);
        monthCheckManager = new LinkViewAndLinearLayoutCheckManager(this,catchDetailsMonthCheckBoxImageView, catchDetailsMonthLinearLayout);
        catchWihImageOnlyCheckManager = new LinkViewAndLinearLayoutCheckManager(this, catchesWithImageOnlyEnableImageView,catchesWithImageOnlyEnableLinearLayout);
     
        // The three people options share one manager; the image views are passed first, then their
        // rows, in all, own, followed order.
        groupPeopleCheckManager = new GroupLinkViewAndLinearLayoutCheckManager(this, allPeopleEnableImageView,
                myOwnCatchesEnableImageView, followedEnableImageView,
                allPeopleEnableLinearLayout, myOwnCatchesEnableLinearLayout,
                followedEnabledLinearLayout);
    
        catchDetailsSpeciesCountLinearLayout = findViewById(R.id.catchDetailsSpeciesCountLinearLayout);
        
        catchDetailsSpeciesCountTextView = findViewById(R.id.catchDetailsSpeciesCountTextView);

        catchDetailsBaitCountLinearLayout = findViewById(R.id.catchDetailsBaitCountLinearLayout);
  
        catchDetailsBaitCountTextView = findViewById(R.id.catchDetailsBaitCountTextView);
   
        catchDetailsWeightValueTextView = findViewById(R.id.catchDetailsWeightValueTextView);
     
        catchDetailsLengthValueTextView = findViewById(R.id.catchDetailsLengthValueTextView);
        // Tapping the species icon opens the picker whatever the checkbox state, so an existing
        // selection can be edited.
        catchDetailsSpeciesImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressSelectSpeciesButton();
                return false;
            }
        });
       
        catchDetailsBaitImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressSelectBaitButton();
                return false;
            }
        });

        // Weight can be opened either from its whole value area or from its icon; both paths call
        // the same handler, and length below is wired the same way.
        catchDetailWeightRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressWeightButton();
            }
        });
        catchDetailsWeightImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressWeightButton();
                return false;
            }
        });
        catchDetailsLengthRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressLengthButton();
            }
        });

        catchDetailsLengthImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressLengthButton();
                return false;
            }
        });
        catchDetailsMonthImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressMonthButton();
                return false;
            }
        });

        // Opens the following list; the entries chosen there are stored in
        // catchSortInfo.discludedFollowing by onActivityResult.
        chooseImageButton.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressChooseDiscludedFollowingButton();
                return false;
            }
        });

        // Checkbox tap. When species filtering is on, this turns it off and empties the list at
        // once. When it is off, the tap only opens the picker, and the flag turns on later in
        // onActivityResult if the picker returns a non-empty list.
        catchDetailsSpeciesCheckBoxImageView.setClickable(true);
        catchDetailsSpeciesCheckBoxImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                if ( catchSortInfo.isCatchSpeciesOn) {
                    catchDetailsSpeciesCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
                    catchSortInfo.speciesIdXArray = new ArrayList<String>();
                    catchDetailsSpeciesCountLinearLayout.setVisibility(View.INVISIBLE);
                    catchSortInfo.isCatchSpeciesOn = false;
                } else {
                    Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(SortByActivity.this, SpeciesBaitActivity.class);
                    intent.putExtra(SpeciesBaitActivity.INTENT_KEY_MODE, 4);
                    intent.putExtra(SpeciesBaitActivity.INTENT_KEY_CALLER, 7);
                    // The current list is sent only when it has entries, so an empty selection
                    // opens the picker with nothing preselected.
                    if ( catchSortInfo.speciesIdXArray != null && catchSortInfo.speciesIdXArray.size() > 0 ) {
                        intent.putExtra("SPECIES_LIST", catchSortInfo.speciesIdXArray);
                    }
                    Log.d(TAG, "starti nactivity mapLayerInfo.speciesIdXArray" + catchSortInfo.speciesIdXArray);
                    startActivityForResult(intent,RESULT_CODE_SPECIES_DETAIL);
                }
       
                return false;
            }
        });

        // Mirrors the species checkbox handler for baits, using caller value 6 instead of 7, the
        // BAIT_LIST key and RESULT_CODE_BAIT_DETAIL.
        catchDetailsBaitCheckBoxImageView.setClickable(true);
        catchDetailsBaitCheckBoxImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                if ( catchSortInfo.isCatchBaitsOn) {
                    catchDetailsBaitCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
                    catchSortInfo.baitIdXArray = new ArrayList<String>();
                    catchDetailsBaitCountLinearLayout.setVisibility(View.INVISIBLE);
                    catchSortInfo.isCatchBaitsOn = false;
                } else {
                    Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(SortByActivity.this, SpeciesBaitActivity.class);
                    intent.putExtra(SpeciesBaitActivity.INTENT_KEY_MODE, 4);
                    intent.putExtra(SpeciesBaitActivity.INTENT_KEY_CALLER, 6);
                    if ( catchSortInfo.baitIdXArray != null && catchSortInfo.baitIdXArray.size() > 0 ) {
                        intent.putExtra("BAIT_LIST", catchSortInfo.baitIdXArray);
                    }
                    Log.d(TAG, "starti nactivity mapLayerInfo.baitIdXArray" + catchSortInfo.baitIdXArray);
                    startActivityForResult(intent, RESULT_CODE_BAIT_DETAIL);
                }

                return false;
            }
        });

        // The container that hosts the numeric entry fragment. Tapping its background closes any
        // open entry.
        sortByLinearLayout = findViewById(R.id.sortByLinearLayout);
        sortByLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissCatchDetailsDoubleNumericFragment();
            }
        });


     }


    /**
     * Same launch as the species checkbox handler uses when filtering is off, but reachable while
     * filtering is on. The reply is handled by the RESULT_CODE_SPECIES_DETAIL branch of
     * onActivityResult.
     */
    private void didPressSelectSpeciesButton() {
        Log.d(TAG, "inside didPressSelectSpeciesButton");
        Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(SortByActivity.this, SpeciesBaitActivity.class);
        intent.putExtra(SpeciesBaitActivity.INTENT_KEY_MODE, 4);
        intent.putExtra(SpeciesBaitActivity.INTENT_KEY_CALLER, 7);
        if ( catchSortInfo.speciesIdXArray != null && catchSortInfo.speciesIdXArray.size() > 0 ) {
            intent.putExtra("SPECIES_LIST", catchSortInfo.speciesIdXArray);
        }
        Log.d("SortByActivity", "starti nactivity catchSortInfo.speciesIdXArray" + catchSortInfo.speciesIdXArray);
        startActivityForResult(intent,RESULT_CODE_SPECIES_DETAIL);
    }

    /**
     * Bait counterpart of didPressSelectSpeciesButton. Its reply is handled by the
     * RESULT_CODE_BAIT_DETAIL branch of onActivityResult.
     */
    public void didPressSelectBaitButton() {
        Log.d(TAG, "inside didPressSelectBaitButton");
        Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(SortByActivity.this, SpeciesBaitActivity.class);
        intent.putExtra(SpeciesBaitActivity.INTENT_KEY_MODE, 4);
        intent.putExtra(SpeciesBaitActivity.INTENT_KEY_CALLER, 6);
        if ( catchSortInfo.baitIdXArray != null && catchSortInfo.baitIdXArray.size() > 0 ) {
            intent.putExtra("BAIT_LIST", catchSortInfo.baitIdXArray);
        }
        startActivityForResult(intent,RESULT_CODE_BAIT_DETAIL);
    }



     /**
      * Dismissing first sets the fragment field to null, so a fresh weight fragment is created on
      * every press and replaces any weight or length entry already open. The chosen value comes
      * back as a broadcast to performBroadcastAction, not as a return value.
      */
     public void didPressWeightButton() {
        dismissCatchDetailsDoubleNumericFragment();
        sortByLinearLayout.setVisibility(View.VISIBLE);
        if ( catchDetailsDoubleNumericFragment == null) {
            Log.d(TAG, "Creating new fragment");
            catchDetailsDoubleNumericFragment = new DoubleNumericEntryFragment();
            Bundle args = new Bundle();
            args.putBoolean("IS_WEIGHT", true);
            // The unset marker is shown as 0. For example, catchWeight -1 starts the fragment at
            // 0, while 2.5 starts it at 2.5.
            if (catchSortInfo.catchWeight == -1) {
                catchWeight = 0;
            } else {
                catchWeight = catchSortInfo.catchWeight;
            }
            args.putFloat("START_VALUE", catchWeight);
            catchDetailsDoubleNumericFragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Adds the fragment into sortByLinearLayout, made visible just above. commit is
            // asynchronous, so the fragment appears after the current event finishes.
            transaction.add(R.id.sortByLinearLayout,catchDetailsDoubleNumericFragment);
            transaction.commit();
        } else {
            Log.d(TAG, "fragment is alraedy there");
        }

    }

    /**
     * Same flow as didPressWeightButton, with IS_WEIGHT false and catchLength as the start value,
     * again mapping -1 to 0.
     */
    public void didPressLengthButton() {
        dismissCatchDetailsDoubleNumericFragment();
        sortByLinearLayout.setVisibility(View.VISIBLE);
        if ( catchDetailsDoubleNumericFragment == null) {
            catchDetailsDoubleNumericFragment = new DoubleNumericEntryFragment();
            Bundle args = new Bundle();
            args.putBoolean("IS_WEIGHT", false);
            if (catchSortInfo.catchLength == -1) {
                catchLength = 0;
            } else {
                catchLength = catchSortInfo.catchLength;
            }
            args.putFloat("START_VALUE", catchLength);
            catchDetailsDoubleNumericFragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.sortByLinearLayout,catchDetailsDoubleNumericFragment);
            transaction.commit();
        }

    }

    /**
     * Hides the host container, then asks the fragment to remove itself and forgets it, so the
     * next press creates a new one. With nothing open, only the container is hidden.
     */
    private void dismissCatchDetailsDoubleNumericFragment() {
        sortByLinearLayout.setVisibility(View.GONE);
        if ( catchDetailsDoubleNumericFragment != null) {
            catchDetailsDoubleNumericFragment.removeFragment();
            catchDetailsDoubleNumericFragment = null;
        }
    }

    /**
     * Each of the four bounds is sent as epoch milliseconds only when it is set. A null bound is
     * left out and logged, so the month screen receives no value for it. The reply is read in the
     * RESULT_CODE_MONTH branch of onActivityResult.
     */
    public void didPressMonthButton() {
        Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(this, CatchesMonthV2Activity.class);
        if ( catchSortInfo.startTime != null) {
            intent.putExtra("NEW_START_TIME_IN_MILLISECONDS", catchSortInfo.startTime.getTime());
        } else {
            Log.e(TAG, "startTime is null");
        }
        if (catchSortInfo.endTime != null) {
            intent.putExtra("NEW_END_TIME_IN_MILLISECONDS", catchSortInfo.endTime.getTime());
        } else {
            Log.e(TAG, "endTime is null");
        }
        if ( catchSortInfo.startDate != null) {
            intent.putExtra("NEW_START_DATE_IN_MILLISECONDS", catchSortInfo.startDate.getTime());
        } else {
            Log.e(TAG, "startDate is null");
        }
        if (catchSortInfo.endDate != null) {
            intent.putExtra("NEW_END_DATE_IN_MILLISECONDS", catchSortInfo.endDate.getTime());
        } else {
            Log.e(TAG, "endDate is null");
        }
        startActivityForResult(intent, RESULT_CODE_MONTH);
    }

    public void didPressChooseDiscludedFollowingButton() {
        Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(SortByActivity.this, FollowActivity.class);
        intent.putExtra("MODE", FollowActivity.MY_FOLLOWING_CHECKBOX_MODE);
        // Needs AppInstanceData.myUserInfo to be set, since its user id is read directly here.
        intent.putExtra("OTHER_USER_IDX", AppInstanceData.myUserInfo.getUseridx());
        // The list is sent only when it has entries. The request code
        // REQUEST_CODE_CHOOSE_DISCLUDED_FOLLOWING_LIST must match the branch in onActivityResult.
        if (catchSortInfo.discludedFollowing != null && catchSortInfo.discludedFollowing.size() > 0 ) {
                intent.putStringArrayListExtra("DISINCLUDED_FOLLOWING_LIST", catchSortInfo.discludedFollowing);
           }
        startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_DISCLUDED_FOLLOWING_LIST);

    }


    /**
     * The only path that persists catchSortInfo. RESULT_OK reports success to the activity that
     * started this screen.
     */
    public void didPressSaveAndGoButton() {
        NewCommonFunctions.saveCatchSortSettings(catchSortInfo,getApplicationContext());
        setResult(Activity.RESULT_OK);
        finish();
    }



    /**
     * Posts the reads to the handler of the current thread, the main thread during onResume, so
     * they run after onResume and updateScreen return. Each stored setting is parsed to an int and
     * stored as its check manager's state. catchSortInfo and the on-screen checkboxes are not
     * changed here. Always returns true, regardless of what the posted reads find.
     */
    private boolean syncWithDatabase() {
        Handler handler = new Handler();
        handler.post(new Runnable () {
            @Override
            public void run() {
                int index = 0;
                String settingTableValue;

                settingTableValue = AppInstanceData.myFhDbHelper.getSettingTableValue("catch_sort_people_type");
                // An empty or missing setting becomes 0 through parseIntegerFromString.
                index = parseIntegerFromString(settingTableValue);
                groupPeopleCheckManager.setState(index);
                // species checkbox settings
                settingTableValue = AppInstanceData.myFhDbHelper.getSettingTableValue("catch_sort_catch_is_species_on");
                index = parseIntegerFromString(settingTableValue);
                speciesCheckManager.setState(index);
                //Bait Checkbox Settings
                settingTableValue = AppInstanceData.myFhDbHelper.getSettingTableValue("catch_sort_catch_is_baits_on");
                index = parseIntegerFromString(settingTableValue);
                baitCheckManager.setState(index);
                //Weight Checkbox settings
                settingTableValue = AppInstanceData.myFhDbHelper.getSettingTableValue("catch_sort_is_weight_on");
                index = parseIntegerFromString(settingTableValue);
                weightCheckManager.setState(index);
                //Lengh Check box value
                settingTableValue = AppInstanceData.myFhDbHelper.getSettingTableValue("catch_sort_is_length_on");
                index = parseIntegerFromString(settingTableValue);
                lengthCheckManager.setState(index);
                // Month Chekc box vulue
                settingTableValue = AppInstanceData.myFhDbHelper.getSettingTableValue("catch_sort_is_month_on");
                index = parseIntegerFromString(settingTableValue);
                monthCheckManager.setState(index);
                //Catch With Image check manager
                settingTableValue = AppInstanceData.myFhDbHelper.getSettingTableValue("catch_sort_catches_with_images_only");
                index = parseIntegerFromString(settingTableValue);
                catchWihImageOnlyCheckManager.setState(index);

            }
        });
        return true;
    }

    /**
     * Redraws every checkbox, value label and count badge from catchSortInfo alone, so any handler
     * that changes catchSortInfo can call it to bring the screen in line. Requires speciesIdXArray
     * and baitIdXArray to be non-null whenever their flags are on.
     */
    private void updateScreen() {
        Log.d(TAG, "updateScreen");

        
        // Checkbox images reflect only the flags. The value labels below are drawn separately from
        // catchWeight and catchLength, so a flag and its value can differ.
        if ( catchSortInfo.isCatchWeightOn ) {
            catchDetailsWeightCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
        } else {
            catchDetailsWeightCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
        }

        if ( catchSortInfo.isCatchLengthOn ) {
            catchDetailsLengthCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
        } else {
            catchDetailsLengthCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
        }

        if ( catchSortInfo.catchesWithImagesOnly ) {
            catchesWithImageOnlyEnableImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
        } else {
            catchesWithImageOnlyEnableImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
        }

        // -1 is the unset marker and shows the icon instead of a value. Otherwise metric shows
        // meters with two decimals, and imperial splits the length into whole feet and inches.
        if ( catchSortInfo.catchLength != -1 ) {
            String newText;
            if ( AppInstanceData.isMetric ) {
                // Locale.ENGLISH keeps a dot as decimal separator on every device; for example 1.5
                // becomes "1.50" followed by a newline and "meters".
                newText = String.format(Locale.ENGLISH, "%.2f", catchSortInfo.catchLength) + "\n" + "meters";
            } else {
                float footLength = NewCommonFunctions.convertMetersToFeet(catchSortInfo.catchLength);
                // Worked example: 5.75 ft gives feet 5 and inches (int)(0.75 * 12) = 9, shown as
                // "5 fts" and "9 in" on two lines. A negative length such as -0.5 ft gives feet 0,
                // because the cast truncates toward zero, and inches -6, which the clamp turns
                // into 0.
                int feet = (int)footLength;
                int inches = (int)((footLength- (float)feet) * (12));
                if ( inches < 0 ) {
                    inches = 0;
                }
                newText = feet + " " + "fts" + "\n" + inches + " "+"in";
            }
            catchDetailsLengthImageView.setVisibility(View.GONE);
            catchDetailsLengthValueTextView.setText(newText);
        } else {
            catchDetailsLengthImageView.setVisibility(View.VISIBLE);
            catchDetailsLengthValueTextView.setText("");
        }

        Log.d(TAG, "catchSortInfo.catchWeight=" + catchSortInfo.catchWeight);
        // Same unset rule for weight: -1 shows the icon, anything else replaces it with the
        // formatted value.
        if ( catchSortInfo.catchWeight != -1 ) {
            String newText;
            if ( AppInstanceData.isMetric ) {
                newText  = String.format(Locale.ENGLISH, "%.2f", catchSortInfo.catchWeight) + "\n" + "Kgs";
            } else {
                // Same split for weight: 3.5 lb gives pounds 3 and ounces (int)(0.5 * 16) = 8,
                // shown as "3lbs" and "8oz". Truncation drops fractions of an ounce, so 3.99 lb
                // shows 15 oz.
                float pound = NewCommonFunctions.convertKilogramsToPounds(catchSortInfo.catchWeight);
                int pounds = (int)pound;
                int ounces = (int)((pound-(float)pounds)*16);
                if ( ounces < 0 ) {
                    ounces = 0;
                }
                newText = pounds + "lbs" + "\n" + ounces+"oz";
            }
            catchDetailsWeightValueTextView.setText(newText);
            catchDetailsWeightImageView.setVisibility(View.GONE);
        } else {
            catchDetailsWeightImageView.setVisibility(View.VISIBLE);
            catchDetailsWeightValueTextView.setText("");
        }


        if (catchSortInfo.isCatchSpeciesOn) {
            catchDetailsSpeciesCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
            // The count badge appears only for a non-empty list; for example three selected
            // species show "3".
            if (catchSortInfo.speciesIdXArray.size() > 0 ) {
                catchDetailsSpeciesCountLinearLayout.setVisibility(View.VISIBLE);
                catchDetailsSpeciesCountTextView.setText(String.valueOf(catchSortInfo.speciesIdXArray.size()));
            } else {
                catchDetailsSpeciesCountLinearLayout.setVisibility(View.GONE);
            }
        } else {
            catchDetailsSpeciesCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
            catchDetailsSpeciesCountLinearLayout.setVisibility(View.GONE);
        }

        // Same checkbox and count badge rule for baits.
        if (catchSortInfo.isCatchBaitsOn) {
            catchDetailsBaitCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
            if (catchSortInfo.baitIdXArray.size() > 0) {
                catchDetailsBaitCountLinearLayout.setVisibility(View.VISIBLE);
                catchDetailsBaitCountTextView.setText(String.valueOf(catchSortInfo.baitIdXArray.size()));
            } else {
                catchDetailsBaitCountLinearLayout.setVisibility(View.GONE);
            }

        } else {
            catchDetailsBaitCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
            catchDetailsBaitCountLinearLayout.setVisibility(View.GONE);
        }


        if ( catchSortInfo.isCatchMonthOn ) {
            catchDetailsMonthCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
        } else {
            catchDetailsMonthCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
        }

        // The list order must match peopleType values 1, 2 and 3, because index i is checked when
        // i equals peopleType - 1. For example peopleType 2 checks only
        // myOwnCatchesEnableImageView, and a value outside 1 to 3 leaves all three unchecked.
        ArrayList<ImageView> peopleImageViewArray = new ArrayList<ImageView>();
        peopleImageViewArray.add(allPeopleEnableImageView);
        peopleImageViewArray.add(myOwnCatchesEnableImageView);
        peopleImageViewArray.add(followedEnableImageView);

        for ( int i = 0; i < peopleImageViewArray.size(); i++ ) {
            ImageView peopleImageView = peopleImageViewArray.get(i);
            if (i == (catchSortInfo.peopleType - 1)) {
                peopleImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
            } else {
                peopleImageView.setImageResource(R.drawable.map_layer_checkbox_unchecked_41x39);
            }
        }

    }

    /**
     * Values that CommonFunctions.checkForNonEmptyAndNonNullString rejects become 0. Others go to
     * Integer.parseInt, which throws NumberFormatException on text that is not a whole number,
     * such as "1.5".
     */
    private int parseIntegerFromString(String value) {
        int returnVal = 0;

        if (CommonFunctions.checkForNonEmptyAndNonNullString(value)) {
            returnVal = Integer.parseInt(value);
        } else {
            returnVal = 0;
        }
        return  returnVal;
    }


    /**
     * Cancel leaves through onBackPressed without saving, so edits to catchSortInfo are dropped,
     * and a new visit loads the stored settings.
     */
    private void initButton() {
        ImageButton saveButton = findViewById(R.id.saveButtonSort);
        ImageButton cancelButton = findViewById(R.id.cancelButtonSort);
        cancelButton.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                onBackPressed();
                return false;
            }

        });
        saveButton.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressSaveAndGoButton();
                return false;
            }

        });
    }

    @Override
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
            Log.d(TAG, "broadcastAction=" + broadcastAction);
            if ( broadcastAction.equals("DOUBLE_NUMERIC_ENTRY_FRAGMENT")) {
                if ( intent.hasExtra("DID_PRESS_REMOVE")) {
                    dismissCatchDetailsDoubleNumericFragment();
                } else if (intent.hasExtra("DID_PRESS_SET")){
                    if( intent.hasExtra("NEW_WEIGHT")) {
                        catchWeight = intent.getFloatExtra("NEW_WEIGHT", -1);
                        Log.d(TAG,"NEW WEIGHT SET TO " + String.format(Locale.ENGLISH, "%.3f", intent.getFloatExtra("NEW_WEIGHT",0)));
                        catchSortInfo.catchWeight = catchWeight;
                        // A weight of 0 switches the filter off, but the stored value stays 0
                        // rather than -1, so updateScreen still shows it as a value, for example
                        // "0.00" and "Kgs" in metric. Any other value, negative ones included,
                        // switches it on.
                        catchSortInfo.isCatchWeightOn = (catchSortInfo.catchWeight == 0) ? false : true;
                        updateScreen();

                    } else if (intent.hasExtra("NEW_LENGTH")) {
                        catchLength = intent.getFloatExtra("NEW_LENGTH", -1);
                        Log.d(TAG, "catchLength=" + catchLength);
                        Log.d(TAG,"NEW LENGTH SET TO " + String.format(Locale.ENGLISH,"%.3f", intent.getFloatExtra("NEW_LENGTH",0)));
                        catchSortInfo.catchLength = catchLength;
                        // Same rule for length: 0 turns the filter off and any other value turns
                        // it on.
                        if ( catchSortInfo.catchLength == 0) {
                            catchSortInfo.isCatchLengthOn = false;
                        } else {
                            catchSortInfo.isCatchLengthOn = true;
                            catchSortInfo.catchLength = catchLength;
                        }

                        updateScreen();
                    }
                }

            } else if ( broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
                // intent.getExtras() must be non-null here, since extra is dereferenced directly
                // to read "message".
                Bundle extra = intent.getExtras();
                NewCommonFunctions.showCenterToast(getApplicationContext(), extra.getString("message"), 1);
            }
    }

    /**
     * Android calls this before onResume, which is why the flag is set first, whatever the result
     * code. Only RESULT_OK replies change catchSortInfo. A cancelled picker leaves everything as
     * it was, and onResume still skips the reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d(TAG, "requestCode=" + requestCode);
        Log.d(TAG, "resultCode=" + resultCode);

        isActivtiyResumingFromOnActivityResult = true;

        if (resultCode == Activity.RESULT_OK) {
            if (RESULT_CODE_MONTH == requestCode) {
                // -1 marks a missing extra and keeps the previous value of that field. The month
                // filter is switched on even if all four were missing, and only its checkbox image
                // is redrawn here, not the whole screen.
                long timeStamp = intent.getLongExtra("NEW_START_TIME_IN_MILLISECONDS", -1);
                if ( timeStamp == -1 ) {
                    Log.e(TAG, "start time could not be found");
                } else {
                    catchSortInfo.startTime = new Date(timeStamp);
                }
                timeStamp = intent.getLongExtra("NEW_END_TIME_IN_MILLISECONDS", -1);
                if ( timeStamp == -1 ) {
                    Log.e(TAG, "end time could not be found");
                } else {
                    catchSortInfo.endTime = new Date(timeStamp);
                }
                timeStamp = intent.getLongExtra("NEW_START_DATE_IN_MILLISECONDS", -1);
                if ( timeStamp == -1 ) {
                    Log.e(TAG, "end date could not be found");
                } else {
                    catchSortInfo.startDate = new Date(timeStamp);
                    Log.d(TAG, "startDate=" + catchSortInfo.startDate.getTime());
                }
                timeStamp = intent.getLongExtra("NEW_END_DATE_IN_MILLISECONDS", -1);
                if ( timeStamp == -1 ) {
                    Log.e(TAG, "end date could not be found");
                } else {
                    catchSortInfo.endDate = new Date(timeStamp);
                }
                catchSortInfo.isCatchMonthOn = true;
                catchDetailsMonthCheckBoxImageView.setImageResource(R.drawable.map_layer_checkbox_checked_41x39);
                Log.d(TAG,"time and date set");
            } else if (Constants.REQUEST_CODE_CHOOSE_DISCLUDED_FOLLOWING_LIST == requestCode) {
                // Replaced outright: if the following screen sent no list, discludedFollowing
                // becomes null.
                ArrayList<String> discludedFollowing = intent.getStringArrayListExtra("DISINCLUDED_FOLLOWING_LIST");
                catchSortInfo.discludedFollowing = discludedFollowing;
            } else  if ( RESULT_CODE_BAIT_DETAIL == requestCode) {
                // A null or empty list leaves the previous bait selection and flag unchanged. Only
                // a non-empty list turns filtering on, forces the bait row visible and replaces
                // the selection. The screen is redrawn either way.
                ArrayList<String> discludedBaitIdXArray = intent.getStringArrayListExtra("BAIT_LIST");
                if (discludedBaitIdXArray != null && !discludedBaitIdXArray.isEmpty() ) {
                    catchSortInfo.isCatchBaitsOn = true;
                    catchDetailsBaitLinearLayout.setVisibility(View.VISIBLE);
                    catchSortInfo.baitIdXArray = discludedBaitIdXArray;
                } else {
                    Log.e(TAG,"the returned list is not valid");
                }

                updateScreen();
                Log.v(TAG,"the returned list ");
            } else if ( RESULT_CODE_SPECIES_DETAIL == requestCode) {
                // Same rule as the bait branch: only a non-empty species list turns filtering on
                // and replaces the selection.
                ArrayList<String> discludedSpeciesIdXArray = intent.getStringArrayListExtra("SPECIES_LIST");
                if ( discludedSpeciesIdXArray != null && !discludedSpeciesIdXArray.isEmpty() ) {
                    catchSortInfo.isCatchSpeciesOn = true;
                    catchDetailsSpeciesLinearLayout.setVisibility(View.VISIBLE);
                    catchSortInfo.speciesIdXArray = discludedSpeciesIdXArray;
                } else {
                    Log.e(TAG,"the returned list is not valid");
                }
                updateScreen();
            }
        }
    }



    /**
     * Links a checkbox image and its row. Both get this object as click listener, and a click
     * toggles the catchSortInfo flag that belongs to the checkbox, chosen by comparing
     * checkImageView with the activity's checkbox fields. The state field is written by setState
     * from syncWithDatabase and read by getState; updateScreen does not use it.
     */
    private class LinkViewAndLinearLayoutCheckManager implements View.OnClickListener {
        private ImageView checkImageView;
        private LinearLayout linkedLayout;
        private Context context;
        private int state;

        public LinkViewAndLinearLayoutCheckManager (Context context, ImageView checkImageView, LinearLayout linkedLayout) {
            this.checkImageView = checkImageView;
            this.linkedLayout = linkedLayout;
            this.context = context;
            // Registering in the constructor means creating a manager is enough to make its image
            // and row respond; both views must be non-null.
            this.checkImageView.setOnClickListener(this);
            this.linkedLayout.setOnClickListener(this);
            state = 0;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        @Override
        public void onClick(View view) {

            // View.equals is identity here, so each manager matches only its own checkbox. Turning
            // species or bait filtering off also empties its list, so a later save does not keep
            // the old selection.
            if (this.checkImageView.equals(catchDetailsSpeciesCheckBoxImageView)) {
                catchSortInfo.isCatchSpeciesOn = !catchSortInfo.isCatchSpeciesOn;
                if (!catchSortInfo.isCatchSpeciesOn) {
                    catchSortInfo.speciesIdXArray = new ArrayList<String>();
                }
            } else if ( this.checkImageView.equals(catchDetailsBaitCheckBoxImageView)) {
                catchSortInfo.isCatchBaitsOn = !catchSortInfo.isCatchBaitsOn;
                if (!catchSortInfo.isCatchBaitsOn) {
                    catchSortInfo.baitIdXArray = new ArrayList<String>();
                }

            } else if ( this.checkImageView.equals(catchDetailsWeightCheckBoxImageView)) {
                catchSortInfo.isCatchWeightOn = !catchSortInfo.isCatchWeightOn;
            } else if ( this.checkImageView.equals(catchDetailsLengthCheckBoxImageView)) {
                catchSortInfo.isCatchLengthOn = !catchSortInfo.isCatchLengthOn;
            } else if ( this.checkImageView.equals(catchDetailsMonthCheckBoxImageView)) {
                catchSortInfo.isCatchMonthOn = !catchSortInfo.isCatchMonthOn;
            } else if ( this.checkImageView.equals(catchesWithImageOnlyEnableImageView)) {
                catchSortInfo.catchesWithImagesOnly = !catchSortInfo.catchesWithImagesOnly;
            }

            // Redraws from catchSortInfo after any toggle, including when no checkbox matched.
            updateScreen();
        }

    }

    /**
     * All six views share this listener. Tapping an option's image or row sets
     * catchSortInfo.peopleType to 1, 2 or 3, and the redraw checks that option's image. The
     * constants must stay equal to the index plus one used in updateScreen.
     */
    private class GroupLinkViewAndLinearLayoutCheckManager implements View.OnClickListener {
        private final int ALL_PEOPLE = 1;
        private final int MY_OWN_CATCHES = 2;
        private final int FOLLOWED_FISHHUNTERS = 3;
        private ImageView checkImageView;
        private LinearLayout linkedLayout;
        private Context context;
        ImageView allPeopleImageView;
        ImageView myOwnCatchesImageView;
        ImageView followedImageView;

        LinearLayout allPeopleLayout;
        LinearLayout myOwnCatchesLayout;
        LinearLayout followedLayout;
        private int state;

        public GroupLinkViewAndLinearLayoutCheckManager (Context context, ImageView allPeopleImageView,
                                                         ImageView myOwnCatchesImageView, ImageView followedImageView,
                                                         LinearLayout allPeopleLayout, LinearLayout myOwnCatchesLayout, LinearLayout followedLayout) {
            this.context = context;
            this.allPeopleImageView = allPeopleImageView;
            this.myOwnCatchesImageView = myOwnCatchesImageView;
            this.followedImageView = followedImageView;
            this.allPeopleLayout = allPeopleLayout;
            this.myOwnCatchesLayout = myOwnCatchesLayout;
            this.followedLayout = followedLayout;
            this.allPeopleImageView.setOnClickListener(this);
            this.myOwnCatchesImageView.setOnClickListener(this);
            this.followedImageView.setOnClickListener(this);
            this.allPeopleLayout.setOnClickListener(this);
            this.myOwnCatchesLayout.setOnClickListener(this);
            this.followedLayout.setOnClickListener(this);

            // Default until syncWithDatabase calls setState.
            state = ALL_PEOPLE;
        }

        public int getState() {
            return state;
        }

        /**
         * Records the given value. When it differs from the current one, the hooks for the old and
         * the new state run in that order; otherwise only the check hook runs.
         */
        public void setState(int state) {
            if ( state != this.state) {
                setUnCheck(this.state);
                setCheck(state);
                this.state = state;
            } else {
                setCheck(state);

            }
        }

        @Override
        public void onClick(View view) {
            // Views are matched by reference. A click from any other view leaves peopleType
            // unchanged but still triggers a redraw.
            if (allPeopleImageView == view || allPeopleLayout == view) {
                catchSortInfo.peopleType = ALL_PEOPLE;
            } else if ( myOwnCatchesImageView == view || myOwnCatchesLayout == view) {
                catchSortInfo.peopleType = MY_OWN_CATCHES;
            } else if (followedImageView == view || followedLayout == view) {
                catchSortInfo.peopleType = FOLLOWED_FISHHUNTERS;
            }
             updateScreen();
        }


        private void setCheck(int newState) {
        }

        private void setUnCheck(int state) {
        }

    }

}
