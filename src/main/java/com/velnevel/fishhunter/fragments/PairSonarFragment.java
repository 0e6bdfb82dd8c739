/*
 * Lists the Bluetooth sonars found during discovery and lets the user pick one to pair. Discovery
 * results come in through the public ...MainThread methods, which can be called off the UI thread;
 * each posts a small Runnable to the UI thread that updates availableDevices, the title text or
 * the progress bar. The inner adapter draws availableDevices as rows. Refresh and dismiss taps are
 * sent as app broadcasts carrying broadcastAction "PAIR_SONAR_FRAGMENT" and a function extra,
 * while a row tap passes the chosen device to the hosting SonarV2Activity.
 */
package com.velnevel.fishhunter.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.SonarV2Activity;
import com.velnevel.fishhunter.data.AvailableSonarData;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.ArrayList;

// FInd and pair a new sonar.

public class PairSonarFragment extends Fragment {

    /**
     * True while a discovery run counts as active. Refresh is refused while it is set, and
     * setDiscoveryStatus only shows the spinner and the "discovering" title when it is true. This
     * class only ever sets it to true, so clearing it is left to callers of this public field.
     */
    public boolean isDiscovering;
    /**
     * Backing list for PairSonarAdapter. Inside this class it is changed only on the UI thread, by
     * AddAndUpdateList and didPressRefresh, and each change is followed by notifyDataSetChanged.
     */
    public ArrayList<AvailableSonarData> availableDevices;

    private static final String TAG = "PairSonarFragment";
    private PairSonarAdapter pairSonarAdapter;
    // controls
    private TextView pairSonarTextView;
    private ProgressBar pairSonarProgressBar;
    private ListView pairSonarListView;
    private LinearLayout dismissPairSonarFragmentLinearLayout;
    private ImageView refreshImageView;

    // ------------------------------------------------------------------------------------------------
    //
    // Create
    //
    // ------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View fragmentView = inflater.inflate(R.layout.fragment_pair_sonar, container, false);

        decodeExtras();
        // Must exist before createControlReferences sets the adapter, since the ListView may call
        // getCount, which reads this list.
        availableDevices = new ArrayList();
        createControlReferences(fragmentView);
        // Discovery is treated as already running when the view appears. setDiscoveryStatus then
        // makes the progress bar visible again after createControlReferences hid it.
        isDiscovering = true;
        setDiscoveryStatus();

        return fragmentView;
    }

    private void decodeExtras() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("SOMETHING")) {

            }
        }
    }

    /**
     * Callable from any thread; the view change is posted with runOnUiThread. The fragment must be
     * attached, because getActivity() is dereferenced with no null check.
     */
    public void hideProgressBarFromMainThread() {
        HideProgressBar hideProgressBar = new HideProgressBar();
        getActivity().runOnUiThread(hideProgressBar);
    }

    public void updateTitleTextFromMainThread(String s) {
        UpdateTitleText updateTitleText = new UpdateTitleText(s);
        getActivity().runOnUiThread(updateTitleText);
    }

    /**
     * The device is logged, and then both the duplicate check and the list insert run later on the
     * UI thread, so they never race with the adapter reading the list.
     */
    public void addAvailableSonarAndUpdateListOnMainThread(final AvailableSonarData availableSonarData) {
        Log.d(TAG, "availableSonarData.sonarName " + availableSonarData.sonarName);
        AddAndUpdateList addAndUpdateList = new AddAndUpdateList(availableSonarData);
        getActivity().runOnUiThread(addAndUpdateList);
    }

    /**
     * Linear scan that compares Bluetooth hardware addresses and stops at the first match. For
     * example, if the list holds two devices and the new address equals the second one, the loop
     * returns true at i = 1.
     */
    private boolean checkForDuplicate(AvailableSonarData availableSonarData) {
        boolean flag = false;
        for (int i = 0; i < availableDevices.size(); i++) {
            String deviceA = availableDevices.get(i).bluetoothDevice.getAddress();
            String deviceB = availableSonarData.bluetoothDevice.getAddress();
            if (deviceA.equals(deviceB)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    // ------------------------------------------------------------------------------------------------
    //
    // Views
    //
    // ------------------------------------------------------------------------------------------------

    //
    // Create Control References
    //
    private void createControlReferences(View view) {
        dismissPairSonarFragmentLinearLayout = view.findViewById(R.id.dismissPairSonarFragmentLinearLayout);
        dismissPairSonarFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                didPressDismissPairSonarFragment();
            }
        });
        pairSonarTextView = view.findViewById(R.id.pairSonarTextView);
        pairSonarProgressBar = view.findViewById(R.id.pairSonarProgressBar);
        // Kept hidden here; setDiscoveryStatus shows it when discovery is active.
        pairSonarProgressBar.setVisibility(View.INVISIBLE);
        refreshImageView = view.findViewById(R.id.refreshImageView);
        refreshImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressRefresh();
                return false;
            }
        });
        pairSonarListView = view.findViewById(R.id.pairSonarListView);
        pairSonarAdapter = new PairSonarAdapter();
        pairSonarListView.setAdapter(pairSonarAdapter);
        pairSonarListView.invalidate();
    }

    // ------------------------------------------------------------------------------------------------
    //
    // Events
    //
    // ------------------------------------------------------------------------------------------------

    private void didPressRefresh() {
        // A second discovery is not started while one is active; the user only gets a toast.
        if (isDiscovering) {
            NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.already_discovering_bluetooth_devices), Toast.LENGTH_SHORT);
            return;
        }
        isDiscovering = true;
        // Old results are cleared, and the adapter is notified at once, so the list empties before
        // the new discovery reports any devices.
        availableDevices.clear();
        pairSonarAdapter.notifyDataSetChanged();
        // The receiver tells requests apart by the broadcastAction and function extras, not by the
        // intent action, which is shared across the app.
        Intent intent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "PAIR_SONAR_FRAGMENT");
        intent.putExtra("function", "START_DISCOVERY");
        getActivity().sendBroadcast(intent);
        setDiscoveryStatus();
    }

    /**
     * Only asks the receiver to dismiss this fragment; the removal itself is expected to happen
     * through removeFragment.
     */
    private void didPressDismissPairSonarFragment() {
        Intent intent = new Intent("com.velnevel.fishhunter.broadcast");
        intent.putExtra("broadcastAction", "PAIR_SONAR_FRAGMENT");
        intent.putExtra("function", "DISMISS_PAIR_SONAR_FRAGMENT");
        getActivity().sendBroadcast(intent);
    }

    // ------------------------------------------------------------------------------------------------
    //
    // Life cycles
    //
    // ------------------------------------------------------------------------------------------------

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only ever turns the indicator on. When isDiscovering is false it leaves the progress bar and
     * title unchanged.
     */
    private void setDiscoveryStatus() {
        if (isDiscovering) {
            pairSonarProgressBar.setVisibility(View.VISIBLE);
            pairSonarTextView.setText(getActivity().getResources().getString(R.string.discovering_bluetooth_devices));
        }
    }

    private void didPressPairThisSonar(AvailableSonarData availableSonarData) {
        // Exact class comparison, so a host of any other class, subclasses included, silently
        // ignores the tap.
        if (SonarV2Activity.class.equals(getActivity().getClass())) {
            SonarV2Activity sonarActivity = (SonarV2Activity) getActivity();
            sonarActivity.attemptToPair(availableSonarData);
        }
    }

    /**
     * The null check lets this be called after the fragment has been detached without failing.
     */
    public void removeFragment() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    // ------------------------------------------------------------------------------------------------
    //
    // Paired Sonar adapter
    //
    // ------------------------------------------------------------------------------------------------

    private class PairSonarAdapter extends BaseAdapter {

        public int getCount() {
            return availableDevices.size();
        }

        public Object getItem(int position) {
            return availableDevices.get(position);
        }

        public long getItemId(int position) {
            // The row id is the data object's hashCode.
            return availableDevices.get(position).hashCode();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final AvailableSonarData availableSonarData = availableDevices.get(position);
            View rowView = convertView;
            final ViewHolder viewHolder;
            // Standard view recycling: a new row is inflated only when no recycled view is
            // supplied, and its child views are cached in the tag.
            if (rowView == null) {
                // Get a new instance of the row layout view
                LayoutInflater inflater = getActivity().getLayoutInflater();
                rowView = inflater.inflate(R.layout.list_item_paired_sonar, parent, false);
                // Hold the view objects in an object, that way the don't need to be "re-finded"
                viewHolder = new ViewHolder();
                viewHolder.sonarSettingsImageView = rowView.findViewById(R.id.sonarSettingsImageView);
                viewHolder.pairedSonarTextView = rowView.findViewById(R.id.pairedSonarTextView);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            // Transfer object values to the list items
            if (availableSonarData != null) {
                // Sonar image - pair on touch
                viewHolder.sonarSettingsImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                    @Override
                    public boolean onSuccessfulClick() {
                        didPressPairThisSonar(availableSonarData);
                        return false;
                    }
                });
                // Sonar title - pair on click
                viewHolder.pairedSonarTextView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        didPressPairThisSonar(availableSonarData);
                    }
                });
                viewHolder.pairedSonarTextView.setText(availableSonarData.sonarName);
            }
            return rowView;
        }

    }

    // Our cache of our row views, so we don't need to "findView" if they are already in memory
    private class ViewHolder {
        public TextView pairedSonarTextView;
        public ImageView sonarSettingsImageView;
    }

    private class AddAndUpdateList implements Runnable {

        private AvailableSonarData availableSonarData;

        public AddAndUpdateList(AvailableSonarData availableSonarData) {
            this.availableSonarData = availableSonarData;
        }

        @Override
        public void run() {
            // A repeated address is skipped, but the notify call and the spinner hide still run.
            // So even the first device reported, duplicate or not, hides the progress bar.
            if (!checkForDuplicate(availableSonarData)) {
                availableDevices.add(availableSonarData);
            }
            pairSonarAdapter.notifyDataSetChanged();
            pairSonarProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private class UpdateTitleText implements Runnable {

        private String s;

        public UpdateTitleText(String s) {
            this.s = s;
        }

        @Override
        public void run() {
            pairSonarTextView.setText(s);
        }
    }

    private class HideProgressBar implements Runnable {

        @Override
        public void run() {
            // Hides the bar and then calls setDiscoveryStatus, which shows it again if
            // isDiscovering is still true. isDiscovering must be cleared before this runs for the
            // bar to stay hidden.
            pairSonarProgressBar.setVisibility(View.INVISIBLE);
            setDiscoveryStatus();
        }
    }
}
