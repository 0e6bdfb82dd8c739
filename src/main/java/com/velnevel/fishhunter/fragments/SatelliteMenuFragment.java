/*
 * Shows an on/off switch for the map's satellite view inside MapActivity. The switch state lives
 * in the activity's isSatelliteSwitchOn field, not in the fragment. A tap flips that field, tells
 * the activity through didPressSatelliteSwitch, and redraws the switch image, so a newly created
 * menu always reflects the current map state.
 */
package com.velnevel.fishhunter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.MapActivity;
import com.velnevel.fishhunter.R;

public class SatelliteMenuFragment extends Fragment {


    /**
     * This field is set in onAttach, which runs before onCreateView, so createControlReferences
     * can read the activity's switch state.
     */
    private MapActivity callingActivity;

    private ImageView satelliteMenuFragmentOnOffButtonImageView;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The fragment works only inside MapActivity, and any other host fails fast at attach
        // time.
        if (context instanceof MapActivity) {
            callingActivity = (MapActivity) context;
        } else {
            throw new ClassCastException();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_satellite_menu, container, false);
        createControlReferences(root);



        return root;
    }


    private void createControlReferences(View root) {
        satelliteMenuFragmentOnOffButtonImageView = (ImageView) root.findViewById(R.id.satelliteMenuFragmentOnOffButtonImageView);

        //--Actions--//
        satelliteMenuFragmentOnOffButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressSatelliteOnOffButton();
            }
        });


        // The initial image comes from the activity's field, so the switch matches the map even
        // after the menu is recreated.
        updateOnOffImage(callingActivity.isSatelliteSwitchOn);
    }

    //<editor-fold desc="Actions">
    //--Actions--//
    private void didPressSatelliteOnOffButton() {
        // The field is flipped before the activity is notified, so the activity reads the same
        // value it is passed.
        callingActivity.isSatelliteSwitchOn = !callingActivity.isSatelliteSwitchOn;
        callingActivity.didPressSatelliteSwitch(callingActivity.isSatelliteSwitchOn);


        updateOnOffImage(callingActivity.isSatelliteSwitchOn);
    }

    /**
     * The on and off states use separate drawables.
     */
    private void updateOnOffImage(boolean isSatelliteSwitchOn) {
        if (isSatelliteSwitchOn) {
            satelliteMenuFragmentOnOffButtonImageView.setImageResource(R.drawable.switch_on_118x67);
        } else {
            satelliteMenuFragmentOnOffButtonImageView.setImageResource(R.drawable.switch_off_114x66);
        }
    }

    //</editor-fold>

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
