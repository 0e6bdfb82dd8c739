/*
 * Walks the user through picking sonar options in one list, in up to three steps: transducer
 * count, then beam (only after T1), then frequency. Each pick is written into fields of
 * SonarV2Activity, and the frequency step triggers a connection. optionType records the current
 * step. updateOptionsItems refills the shared item list in place, and refreshList notifies the
 * adapter, which onResume creates after onCreateView has found the ListView.
 */
package com.velnevel.fishhunter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.SonarV2Activity;

import java.util.ArrayList;

public class SonarOptionsFragment extends Fragment {

    /**
     * Comes from the constructor, or from getActivity() in onCreateView when the fragment was
     * built with the no-argument constructor.
     */
    private SonarV2Activity callingActivity;

    // 0 - ICE TYPE T1, T3, T5
    // 1 - beam options, e.g. C, L, R
    // 2 - Freq options, e.g. low, high.
    private int optionType = 0;

    private ListView sonarOptionsFragmentListView;
    private RelativeLayout sonarOptionsFragmentMainRelativeLayout;

    /**
     * One list instance shared with the adapter; it is cleared and refilled in place, so
     * notifyDataSetChanged makes the adapter show the new step's items.
     */
    private ArrayList<String> optionItems;

    private ArrayAdapter<String> optionAdapter;

    public SonarOptionsFragment() {
    }

    public SonarOptionsFragment(SonarV2Activity activity) {
        callingActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Falls back to the attached activity, so the click handler can still write into the
        // host's fields.
        if (callingActivity == null && getActivity() instanceof SonarV2Activity) {
            callingActivity = (SonarV2Activity) getActivity();
        }
        View rlView;
        rlView = inflater.inflate(R.layout.fragment_sonar_options, container, false);
        updateOptionsItems();
        createControlReferences(rlView);

        return rlView;
    }

    private void updateOptionsItems() {

        if (optionItems == null) {
            optionItems = new ArrayList<>();
        }

        // Cleared before refilling; an optionType outside 0 to 2 leaves the list empty.
        optionItems.clear();

        switch (optionType) {
            case 0:
                optionItems.add("T1");
                optionItems.add("T3");
                optionItems.add("T5");
                break;
            case 1:
                optionItems.add("CENTRE");
                optionItems.add("LEFT");
                optionItems.add("RIGHT");
                optionItems.add("BACK");
                optionItems.add("FRONT");
                break;
            case 2:
                optionItems.add("LOW");
                optionItems.add("HIGH");
                break;
        }

    }

    private void createControlReferences(View v) {

        sonarOptionsFragmentMainRelativeLayout = v.findViewById(R.id.sonarOptionsFragmentMainRelativeLayout);
        sonarOptionsFragmentListView = v.findViewById(R.id.sonarOptionsFragmentListView);

        sonarOptionsFragmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Example: tapping T3 (position 1) sets numOfTransducer to 3 and jumps straight to
                // step 2, so the list becomes LOW, HIGH; only T1 leads to the beam step.
                if (optionType == 0) {
                    switch (position) {
                        case 0:
                            callingActivity.numOfTransducer = 1;
                            optionType = 1;
                            break;
                        case 1:
                            callingActivity.numOfTransducer = 3;
                            optionType = 2;
                            break;
                        case 2:
                            callingActivity.numOfTransducer = 5;
                            optionType = 2;
                            break;
                    }
                    updateOptionsItems();
                    refreshList();
                } else if (optionType == 1) {
                    // The position follows the order of the beam list: CENTRE is 0, LEFT 1, RIGHT
                    // 2, BACK 3 and FRONT 4.
                    callingActivity.whichTransducer = position;
                    optionType = 2;
                    updateOptionsItems();
                    refreshList();
                } else {

                    // Position 1 is HIGH. optionType stays 2 afterwards, so each further tap sets
                    // the frequency and connects again.
                    callingActivity.isHighFrequency = position == 1;
                    callingActivity.connectToPCSonarByIpAdress(null, false);
                }
            }
        });

    }

    public void refreshList() {
        // The adapter is null before the first onResume, so a call made earlier does nothing.
        if (optionAdapter != null) {
            optionAdapter.notifyDataSetChanged();
        }
    }

    public void removeOptionsFragment() {
        if (callingActivity != null) {
            callingActivity.getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt over the current optionItems on every resume, so the step reached
        // before a pause is shown again.
        optionAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, optionItems);
        sonarOptionsFragmentListView.setAdapter(optionAdapter);
        sonarOptionsFragmentListView.invalidate();
    }

}
