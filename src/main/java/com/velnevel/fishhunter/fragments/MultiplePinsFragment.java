/*
 * Lists the pins that share one map location so the user can pick one. On creation it takes the
 * pin list from the hosting activity, matched by exact class. Each resume sets a new adapter over
 * that list and a count label. Rows show the owner's screen name, a date and the pin icon. A row
 * tap or the dismiss control sends an app broadcast, so the fragment never talks to the map
 * directly.
 */
package com.velnevel.fishhunter.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.MapActivity;
import com.velnevel.fishhunter.MapsActivity;
import com.velnevel.fishhunter.PushMapActivity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.map.PinCatchMarker;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.velnevel.fishhunter.v2.features.dashboard.map.view.MainMapActivity;

import java.util.ArrayList;
import java.util.Locale;

public class MultiplePinsFragment extends Fragment {
    private static final String TAG = "MultiplePinsFragment";

    /**
     * Stays null unless getMultipleArray recognises the host. For the three hosts read by field,
     * this is the activity's own list object, so the adapter reads its current contents.
     */
    private ArrayList<PinCatchMarker> multiplePinCatchMarkerArray = null;
    private TextView numberOfMultiplePinsTextView;
    private ListView multiplePinsListView;

    private LinearLayout dismissMultiplePinsFragmentLinearLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_multiple_pins_v2, container, false);

        // The array is fetched here, but the list is filled in onResume, after the views exist; a
        // new adapter is set on every resume.
        getMultipleArray();
        createControlReferences(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadListView();
    }

    private void loadListView() {
        // With no array, no adapter is set and the count label keeps its layout text.
        if (multiplePinCatchMarkerArray != null)
        {
            PinsAdapter pinsAdapter = new PinsAdapter();
            multiplePinsListView.setAdapter(pinsAdapter);

            String numOfPinsStr = String.valueOf(multiplePinCatchMarkerArray.size());
            // For three pins the label reads the found string, then "3", then the
            // pins-at-this-location string, joined by spaces.
            String numberOfMultiplePinTextInString = getResources().getString(R.string.found) + " " + numOfPinsStr + " " + getResources().getString(R.string.pins_at_this_location_choose_one);
            numberOfMultiplePinsTextView.setText(numberOfMultiplePinTextInString);
        }
    }

    private class ViewHolder {
        public RelativeLayout singlePinRelativeLayout;

        public TextView userScreeNameTextView;
        public TextView dateTextView;
        public ImageView pinImageView;
    }

    private class PinsAdapter extends BaseAdapter
    {
        public PinsAdapter()
        {
        }

        @Override
        public int getCount()
        {
            return multiplePinCatchMarkerArray.size();
        }

        @Override
        public Object getItem(int position)
        {
            return multiplePinCatchMarkerArray.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            PinCatchMarker pinCatchMarker = multiplePinCatchMarkerArray.get(position);

            // Ids come from the marker's hashCode, not from the row position.
            return pinCatchMarker.hashCode();
        }

        @Override
        public View getView(final int rowPosition, View view, ViewGroup parent)
        {
            ViewHolder mViewHolder;
            // Only a fresh row is inflated and has its children looked up; a recycled row reuses
            // the ViewHolder in its tag.
            if (view == null)
            {
                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_multiple_pins_v2, parent, false);
                mViewHolder = new ViewHolder();
                {
                    mViewHolder.singlePinRelativeLayout = (RelativeLayout) view.findViewById(R.id.singlePinRelativeLayout);

                    mViewHolder.userScreeNameTextView = (TextView) view.findViewById(R.id.userScreeNameTextView);
                    mViewHolder.dateTextView = (TextView) view.findViewById(R.id.dateTextView);
                    mViewHolder.pinImageView = (ImageView) view.findViewById(R.id.pinImageView);

                    view.setTag(mViewHolder);
                }
            } else {
                mViewHolder = (ViewHolder) view.getTag();
            }

            PinCatchMarker pinCatchMarker = multiplePinCatchMarkerArray.get(rowPosition);
            // A null marker leaves a recycled row showing what it held before.
            if (pinCatchMarker != null) {
                String dateStr = "";
                // Catch data takes precedence over pin info. The pin-info timestamp is a string,
                // so Long.parseLong throws NumberFormatException if it is not numeric. Screen
                // names are upper-cased in the default locale.
                if (pinCatchMarker.pinCatchInfo.catchData != null) {
                    mViewHolder.userScreeNameTextView.setText(pinCatchMarker.pinCatchInfo.catchData.getUserInfo().getUserScreenName().toUpperCase(Locale.getDefault()));

                    dateStr = NewCommonFunctions.getDateStringFromTimestamp((long) pinCatchMarker.pinCatchInfo.catchData.getCreationTimestamp());
                } else {
                    mViewHolder.userScreeNameTextView.setText(pinCatchMarker.pinCatchInfo.pininfoModel.getUserInfo().getUserScreenName().toUpperCase(Locale.getDefault()));

                    dateStr = NewCommonFunctions.getDateStringFromTimestamp(Long.parseLong(pinCatchMarker.pinCatchInfo.pininfoModel.getCreationTimestamp()));
                }
                mViewHolder.dateTextView.setText(dateStr);
                if (pinCatchMarker.getIcon() != null) {
                    mViewHolder.pinImageView.setImageBitmap(pinCatchMarker.getIcon());
                } else {
                    // Clearing the image stops a recycled row from keeping a previous pin's icon.
                    mViewHolder.pinImageView.setImageDrawable(null);
                }

                // The listener is bound again on every bind, so a recycled row reports its current
                // position rather than the one it was created for.
                mViewHolder.singlePinRelativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        didChooseRow(rowPosition);
                    }
                });
            }
            return view;
        }
    }

    private void getMultipleArray() {
        // Matching is by exact class, so a subclass or a host not named here leaves the array
        // null and the list stays empty.
        if (getActivity().getClass().equals(MapsActivity.class)) {
            multiplePinCatchMarkerArray = ((MapsActivity) getActivity()).multiplePinsArray;
        } else if (getActivity().getClass().equals(PushMapActivity.class)) {
            multiplePinCatchMarkerArray = ((PushMapActivity) getActivity()).multiplePinsArray;
        }else if (getActivity().getClass().equals(MapActivity.class)) {
            multiplePinCatchMarkerArray = ((MapActivity) getActivity()).multiplePinsArray;
        } else if (getActivity().getClass().equals(MainMapActivity.class)) {
            multiplePinCatchMarkerArray = ((MainMapActivity) getActivity()).getMultiplePinsArray();
        }
    }

    private void didChooseRow(int rowPosition) {
        // Sends the tapped row's index into the array as CHOSEN_ROW_NUMBER on the app's shared
        // broadcast action; the receiver tells actions apart by the broadcastAction extra.
        Intent i = new Intent("com.velnevel.fishhunter.broadcast");
        i.putExtra("broadcastAction", "DID_CHOOSE_MULTIPLE_PINS_ROW");
        i.putExtra("CHOSEN_ROW_NUMBER", rowPosition);

        getActivity().sendBroadcast(i);
    }

    private void didPressDismissMultiplePinsFragment() {
        Intent i = new Intent("com.velnevel.fishhunter.broadcast");
        i.putExtra("broadcastAction", "DISMISS_MULTIPLE_PINS_FRAGMENT");

        getActivity().sendBroadcast(i);
    }

    private void createControlReferences(View rootView) {
        dismissMultiplePinsFragmentLinearLayout = (LinearLayout ) rootView.findViewById(R.id.dismissMultiplePinsFragmentLinearLayout);
        dismissMultiplePinsFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressDismissMultiplePinsFragment();
            }
        });

        multiplePinsListView = (ListView) rootView.findViewById(R.id.multiplePinsListView);
        numberOfMultiplePinsTextView = (TextView) rootView.findViewById(R.id.numberOfMultiplePinsTextView);
    }

    public void removeFragment() {
        // Skipped when detached, because getActivity() would return null.
        if (getActivity()!=null)
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }
}
