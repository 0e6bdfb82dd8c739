/*
 * Shows a list of strings held in the static filterItem list, which is fetched on demand through a
 * background service. The bottom button checks connectivity, raises the static busy flag, shows
 * the progress bar and starts the catch-list service for page 1. Results come back as broadcasts
 * on "com.velnevel.fishhunter.broadcast", which are received only between onResume and onPause.
 * The "broadcastAction" extra picks the branch in performBroadcastAction, which builds or
 * refreshes the adapter, hides the progress bar or shows an alert. Any open alert is dismissed
 * before a new one is shown, so this screen holds at most one.
 */
package com.velnevel.fishhunter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;

import java.util.ArrayList;

public class TempThadTestActivity extends FragmentActivity {

    /**
     * Taken from the runtime class name and also used as the calling-entity tag for alerts, which
     * is how ALERT_FRAGMENT_RESULT broadcasts are matched back to this screen.
     */
    final String TAG = getClass().getSimpleName();

    /* UI declarations */
    private RelativeLayout                      backButtonRelativeLayout;
    private TextView                            titleTextView;
    private ImageView                           backButtonImageView;
    private ListView                            tempThadMapFiltersActivityContentListView;
    /**
     * Shared field that getView overwrites on every call; it only holds the holder of the row
     * being bound.
     */
    private ListViewHolder                      holder;
    private Button                              myButton;
    private ProgressBar                         busyIndicatorProgressBar;


    /* Helpers */
    private BroadcastReceiver                   mReceiver = null;

    /**
     * Static, so it is shared by every instance of this activity; while true, further button
     * presses start no new request.
     */
    public static boolean                       isBusyGettingData = false;
    /**
     * Static list read when the service reports completion; the adapter keeps this reference
     * rather than its own copy.
     */
    public static ArrayList<String>             filterItem;
    private MapFiltersAdapter                   mapFiltersAdapter;
    /**
     * The alert currently on screen, or null; kept so it can be removed before another is shown.
     */
    public AlertFloatingFragment                alertFloatingFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tempthad_test);
        decodeExtras();
        // Must run after setContentView, because findViewById only finds views once the layout has
        // been inflated.
        createControlReferences();
    }



    // INITS

    private void createControlReferences(){

        titleTextView = (TextView) findViewById(R.id.screenTitleTextView);
        titleTextView.setText(getResources().getString(R.string.select_pins_to_display));

        backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.screenHeader_backButton_RelativeLayout);
        backButtonRelativeLayout.setVisibility(View.VISIBLE);
        backButtonImageView = (ImageView) findViewById(R.id.screenHeader_backButton_ImageView);
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();
                return false;
            }
        });

        tempThadMapFiltersActivityContentListView = (ListView)findViewById(R.id.tempThadMapFiltersActivityContentListView);
        // Item clicks only log the tapped position; they change no state.
        tempThadMapFiltersActivityContentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                Log.d(TAG,"I Clicked item#"+position);
            }
        });



        // DÉBUT LE BOUTON TOUT EN BAS
        myButton = (Button) findViewById(R.id.myButton);

        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true makes an offline check show the no-connection alert, and the
                // request is skipped.
                if (checkForValidConnection(true)) {
                    if (!isBusyGettingData) {
                        isBusyGettingData = true;
                        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                        Intent intent = new Intent(TempThadTestActivity.this, GetDataFromServerServices.GetCatchListIntentServiceThad.class);
                        // The page number travels as a string, and this button always asks for the
                        // first page.
                        intent.putExtra("PAGE_NUMBER", String.valueOf(1));
                        startService(intent);
                    }
                }
            }
        });

        // Assigned after the click listener is installed; this works because the listener reads
        // the field only when a click fires, which is after this method has returned.
        busyIndicatorProgressBar = findViewById(R.id.busyIndicatorProgressBar);
    }

    /**
     * Caches the row's title view in the row's tag so recycled rows skip findViewById.
     */
    private class ListViewHolder {
        public TextView mapFiltersItemTitleTextView;
    }

    /**
     * Binds a list of strings to rows; setDataArray followed by notifyDataSetChanged redraws the
     * list with new data.
     */
    private class MapFiltersAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<String> mMapFilterItems;

        public MapFiltersAdapter(Context c, ArrayList<String> d) {
            mContext = c;
            mMapFilterItems = d;
        }

        @Override
        public int getCount() {
            return mMapFilterItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mMapFilterItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Equal titles give equal ids, e.g. two "Trout" rows share the same hashCode id.
            return mMapFilterItems.get(position).hashCode(); // on utilise le title comme ID
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            holder = null;

            // Get the data item for this position
            final String currentItem = mMapFilterItems.get(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // The cast requires an Activity context; this screen always passes itself.
                LayoutInflater mInflater = ((Activity) mContext).getLayoutInflater();
                convertView = mInflater.inflate(R.layout.list_item_tempthad_test, parent, false);
                holder = new ListViewHolder();
                holder.mapFiltersItemTitleTextView = (TextView) convertView.findViewById(R.id.mapFiltersItemTitleTextView);
                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            // Populate the data into the template view using the data object
            if (currentItem != null) {
                holder.mapFiltersItemTitleTextView.setText(currentItem);
            }

            // Return the completed view to render on screen
            return convertView;
        }

        /**
         * Only swaps the reference; the list redraws once notifyDataSetChanged is called, as
         * refreshList does.
         */
        public void setDataArray(ArrayList<String> d){
            mMapFilterItems = d;
        }

    }


    // DATAS
    private void decodeExtras(){

    }



    // ACTIONS
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means broadcasts sent while the screen is
        // paused are not received.
        registerReceiver();

        // Each resume rebuilds the adapter from the static list, so data loaded earlier, even by
        // an earlier instance, shows again.
        if (filterItem != null) {
            mapFiltersAdapter = new MapFiltersAdapter(this, filterItem);
            tempThadMapFiltersActivityContentListView.setAdapter(mapFiltersAdapter);
            tempThadMapFiltersActivityContentListView.invalidate();

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver();
    }



    // ACTIONS
    private boolean checkForValidConnection(boolean alertIfError){
        // Returns the connectivity result unchanged; the alert is only a side effect when offline
        // and asked for.
        boolean result = IOUtils.checkConnectivity(this);
        if (!result){
            if (alertIfError) {
                displayNoConnectionAlert();
            }
        }
        return result;
    }

    private void displayNoConnectionAlert(){
        // Clears any alert already shown so the new one does not stack on it.
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.tempThadTestActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);
    }

    private void didPressBackButton(){

        onBackPressed();
    }


    public void refreshList(){

        if (mapFiltersAdapter != null){
            mapFiltersAdapter.notifyDataSetChanged();
        }
    }



    // RECEIVERS
    private void registerReceiver() {
        //Register BroadcastReceiver to receive event from our service
        IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        // A new receiver is made on every resume; the previous one was unregistered in onPause, so
        // the field always holds the live one.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getStringExtra("broadcastAction");
                // Broadcasts without a "broadcastAction" extra are ignored.
                if (action != null) {
                    performBroadcastAction(context, intent, action);
                }
            }
        };
        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver() {
        // Resolves to the framework's unregisterReceiver(BroadcastReceiver) overload, not back
        // into this no-argument method.
        unregisterReceiver(mReceiver);
    }

    public void performBroadcastAction(Context context, Intent broadcastIntent, String action) {

        // Session errors only hide the progress bar; no alert is shown.
        if (action.equals("Undefined SessionID") || action.equals("Invalid SessionID")) {
            Log.d(TAG, "SESSIONID PROBLEMS");
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
        }
        else if (action.equals("ERROR_WITH_STRING")) {
            String callerEntity = broadcastIntent.getStringExtra("ERROR_ENTITY");
            String errorString = null;
            // Only errors reported by GetCatchListIntentServiceThad set a message; for any other
            // entity errorString stays null, so the check below shows no alert and the progress
            // bar stays as it is.
            if (callerEntity.equals("GetCatchListIntentServiceThad")) {
                errorString = "ERROR WHILE VALIDATING THE API STRING";
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            }

            if (CommonFunctions.checkForNonEmptyAndNonNullString(errorString)) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.tempThadTestActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        errorString, this, TAG);
            }
        }
        else if (action.equals("ERROR_NO_STRING")) {
            String callerEntity = broadcastIntent.getStringExtra("ERROR_ENTITY");
            String errorString = null;
            // Same pattern as above, with a decoding message in place of the validation one.
            if (callerEntity.equals("GetCatchListIntentServiceThad")) {
                errorString = "ERROR WHILE DECODING THE DATA";
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            }

            if (CommonFunctions.checkForNonEmptyAndNonNullString(errorString)) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.tempThadTestActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry),
                        errorString, this, TAG);
            }
        }
        else if (action.equals("ALERT_FRAGMENT_RESULT")) {
            String callerEntity = broadcastIntent.getStringExtra("CALLING_ENTITY");
            // Alert results raised for other screens carry a different entity tag and are ignored
            // here.
            if (callerEntity.equals(TAG)) {
                String buttonClicked = broadcastIntent.getStringExtra("RESULT");
                // "OK" and "DISMISS_ALERT_FLOATING_FRAGMENT" both just close the alert.
                if (buttonClicked.equals("OK")) {
                    dismissAlertFloatingFragment();

                }
                else if (buttonClicked.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
                    dismissAlertFloatingFragment();
                }
            }
        }

        else if (action.equals("DID_FINISH_GETTING_DATA")) {
            // The first completion creates and attaches the adapter; later completions swap in the
            // current static list and notify, keeping the same adapter.
            if (mapFiltersAdapter == null) {
                mapFiltersAdapter = new MapFiltersAdapter(this, filterItem);
                tempThadMapFiltersActivityContentListView.setAdapter(mapFiltersAdapter);
                tempThadMapFiltersActivityContentListView.invalidate();
                Toast.makeText(getApplicationContext(), "LIST IS CREATED", Toast.LENGTH_SHORT).show();
            } else {
                mapFiltersAdapter.setDataArray(filterItem);
                refreshList();
                Toast.makeText(getApplicationContext(), "LIST IS REFRESHED", Toast.LENGTH_SHORT).show();
            }
            // Runs in both branches, so the progress bar hides whenever data arrives.
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

        }
    }

    public void dismissAlertFloatingFragment(){
        // Does nothing when no alert is showing; clearing the field afterwards makes repeated
        // calls harmless.
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }


}
