/*
 * Provides a search box for finding a map location by name and hands the result back to the rest
 * of the app through broadcasts. Submitting a query starts a lookup service with the trimmed text
 * and this fragment's TAG. The service's reply comes back as a broadcast, and this fragment relays
 * it onward as coordinates or an error. A busy flag blocks a second lookup until onResume clears
 * it. The broadcast receiver is live only between onResume and onPause, so replies that arrive
 * while the fragment is paused are never seen. The host activity must implement
 * SearchLocationCallback, which receives the chosen location name.
 */
package com.velnevel.fishhunter.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromExternalServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

public class SelectPinLocationSearchFragment extends Fragment implements SearchView.OnQueryTextListener {
    /**
     * Built from the runtime class name and sent as CALLING_ENTITY, so replies can be matched back
     * to this fragment and replies meant for other screens are ignored.
     */
    private final String TAG = getClass().getSimpleName();

    private LinearLayout selectLocationFragmentLinearLayout;
    private SearchView selectLocationSearchBarSearchView;

    private SearchLocationCallback callback;
    private AlertFloatingFragment alertFloatingFragment;

    //Flags
    boolean isBusyGettingSearchLocationForName;

    //Broadcast receiver and intent filters
    BroadcastReceiver mReceiver;

    /**
     * Must be implemented by the host activity. onAttach enforces this, so callback is non-null
     * once the fragment is attached.
     */
    public interface SearchLocationCallback {
        void updateUiParameters(String locationName, boolean showSearchResults);
        void dismissCatchDetailsOptionsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented the callback interface.
        // If not, it throws an exception
        if (!(context instanceof SearchLocationCallback)) {
            // Fails at attach time rather than later, when a broadcast reply would first need
            // callback.
            throw new ClassCastException("%s has to implement SearchLocationCallback");
        }
        callback = (SearchLocationCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_location,container,false);
        getExtras();
        createControlReferences(view);
        // Focuses the search field as soon as the view is built, so the user can type without
        // tapping it first.
        selectLocationSearchBarSearchView.requestFocus();
        return view;
    }

    private void getExtras() {
    }

    private void createControlReferences(View view){
        selectLocationFragmentLinearLayout = (LinearLayout)view.findViewById(R.id.selectLocationFragmentLinearLayout);
        // A tap on the root layout, outside the search bar, closes the search the same way a
        // finished lookup does.
        selectLocationFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressDismissFragment();
            }
        });

        selectLocationSearchBarSearchView = (SearchView)view.findViewById(R.id.selectLocationSeachBarSearchView);
        // Keeping the view un-iconified and expanded shows the text field directly instead of a
        // search icon that must be tapped first.
        selectLocationSearchBarSearchView.setIconifiedByDefault(false);
        selectLocationSearchBarSearchView.setOnQueryTextListener(this);
        selectLocationSearchBarSearchView.onActionViewExpanded();
    }

    //--------------------------------------------------------------------
    //Reset Fragment
    //--------------------------------------------------------------------
    public void resetSearchLocationFragment(){
        // Clears the busy flag, which is otherwise never reset after a lookup starts. Passing
        // false to setQuery empties the text without triggering onQueryTextSubmit.
        isBusyGettingSearchLocationForName = false;
        selectLocationSearchBarSearchView.setQuery("",false);
    }

    //--------------------------------------------------------------------
    //Dismiss fragment
    //--------------------------------------------------------------------
    private void didPressDismissFragment() {
        dismissKeyboard();
        // Hides the keyboard first, then tells listeners to close the search-on-map UI. The
        // broadcastAction value is the same one used for result relays, so receivers tell a
        // dismissal apart by the DISMISS_SEARCH_ON_MAP_FRAGMENT extra.
        Intent intent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "SEARCH_LOCATION_FOR_NAME_FOUND");
        intent.putExtra("DISMISS_SEARCH_ON_MAP_FRAGMENT", "TRUE");
        // Restricting the intent to this app's package keeps the broadcast internal. This matches
        // the not-exported receiver registration below.
        intent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(intent);
    }

    //--------------------------------------------------------------------
    //Search for location by query
    //--------------------------------------------------------------------
    public void searchLocationByQuery(){
        // Only one lookup may run at a time. A second submit while the flag is set only shows a
        // toast.
        if (isBusyGettingSearchLocationForName) {
            NewCommonFunctions.showCenterToast(getActivity(),getResources().getString(R.string.busy_getting_location),Toast.LENGTH_LONG);
        } else {
            if (checkForValidConnection(true)) {
                // Set before the service starts, and left set after the reply arrives. It stays
                // true until resetSearchLocationFragment runs on the next onResume.
                isBusyGettingSearchLocationForName = true;
                Intent cmdIntent = new Intent(getActivity(), GetDataFromExternalServices.GetLocationForNameIntentService.class);
                // Leading and trailing spaces are trimmed, so "  Lake Erie " is sent as "Lake
                // Erie".
                cmdIntent.putExtra("LOCATION_NAME", selectLocationSearchBarSearchView.getQuery().toString().trim());
                cmdIntent.putExtra("CALLING_ENTITY",TAG);
                getActivity().startService(cmdIntent);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchLocationByQuery();
        // Returning false tells the SearchView the submit was not fully consumed here, leaving its
        // default submit behaviour in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    //--------------------------------------------------------------------
    //Utility Methods
    //--------------------------------------------------------------------
    public void dismissKeyboard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search view's window token. It needs the view to exist, so it must run after
        // createControlReferences.
        imm.hideSoftInputFromWindow(selectLocationSearchBarSearchView.getWindowToken(), 0);
    }

    public void removeSearchingFragment(){
        // The null guard covers calls made before onAttach has set callback.
        if (callback!=null)
            callback.dismissCatchDetailsOptionsFragment();
    }

    private boolean checkForValidConnection(boolean displayAlert){
        boolean isThereAValidConnection = true;
        // Connectivity is assumed present unless IOUtils reports otherwise. When displayAlert is
        // true, a missing connection also shows an alert.
        if(!IOUtils.checkConnectivity(getActivity())){
            if (displayAlert)
                displayNoConnectionAlert();
            isThereAValidConnection = false;
        }
        return isThereAValidConnection;
    }

    private void displayNoConnectionAlert(){
        // Any alert already showing is removed first, so alertFloatingFragment always refers to
        // the single alert on screen. The ALERT_FRAGMENT_RESULT handler relies on that reference
        // to close it.
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(
                R.id.selectLocationFragmentMainRelativeLayout,
                50,
                getResources().getString(R.string.sorry),
                getResources().getString(R.string.you_need_a_valid_internet_connection),
                getActivity(), TAG);
    }


    private boolean dismissAlertFloatingFragment(){
        boolean fragmentDismissed = false;
        // Returns true only if an alert was actually removed. Nulling the field makes repeated
        // calls harmless.
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
            fragmentDismissed = true;
        }
        return fragmentDismissed;
    }

    //--------------------------------------------------------------------
    //Broadcast Receiver
    //--------------------------------------------------------------------
    private void registerReceiver(){
        //Register broadcast receiver
        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        // A new receiver is created on every resume and replaces the previous reference, which
        // onPause has already unregistered.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastAction = intent.getStringExtra("broadcastAction");
                if (broadcastAction != null)
                    performBroadcastAction(context, intent, broadcastAction);
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver(){
        //Unregister broadcast receiver
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Handles two actions. LOCATION_FOR_NAME_FOUND is relayed as SEARCH_LOCATION_FOR_NAME_FOUND
     * with either the error text or the coordinates. ALERT_FRAGMENT_RESULT closes the
     * no-connection alert. Both act only when CALLING_ENTITY equals this fragment's TAG.
     */
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction){
        if(broadcastAction.equals("LOCATION_FOR_NAME_FOUND")){
            if(intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                // The dismiss broadcast goes out before the result, so listeners close the search
                // UI and then receive the outcome.
                didPressDismissFragment();
                if (intent.hasExtra("error")){
                    Intent dismissIntent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "SEARCH_LOCATION_FOR_NAME_FOUND");
                    dismissIntent.putExtra("error",intent.getStringExtra("error"));
                    dismissIntent.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(dismissIntent);
                }else{
                    Intent dismissIntent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "SEARCH_LOCATION_FOR_NAME_FOUND");
                    // A missing coordinate extra falls back to 0, so a reply without
                    // LOCATION_FOR_NAME_LAT or LOCATION_FOR_NAME_LON is relayed as 0.0.
                    dismissIntent.putExtra("SEARCH_LOCATION_LAT",intent.getFloatExtra("LOCATION_FOR_NAME_LAT",0));
                    dismissIntent.putExtra("SEARCH_LOCATION_LON",intent.getFloatExtra("LOCATION_FOR_NAME_LON",0));
                    dismissIntent.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(dismissIntent);
                    // Hands the resolved name to the host. Passing true asks it to show search
                    // results.
                    callback.updateUiParameters(intent.getStringExtra("LOCATION_NAME"),true);
                }
            }
        }else if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
            if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                String alertResult = intent.getStringExtra("RESULT");
                // Both the OK result and an explicit dismiss request simply close the current
                // alert.
                if (alertResult.equals("OK")) {
                    dismissAlertFloatingFragment();
                }else if(alertResult.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
                    dismissAlertFloatingFragment();
                }
            }
        }
    }

    //--------------------------------------------------------------------
    //Fragment lifecycle callbacks
    //--------------------------------------------------------------------
    @Override
    public void onResume(){
        super.onResume();
        // The reset runs before the receiver is registered, so each visible session starts with an
        // empty query and no pending-lookup block.
        resetSearchLocationFragment();
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver that onResume registered, keeping each registration paired with
        // exactly one removal.
        unregisterReceiver();
    }

}
