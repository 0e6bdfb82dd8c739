/*
 * Shows a floating alert whose text, button layout and vertical position come from the fragment's
 * arguments. onCreateView reads the type to pick a layout and place the container, then
 * createControlReferences fills in the text and wires the buttons for that type. Each button
 * stores its answer in result before sendBroadCast packs it into the outgoing intent. Removal goes
 * through removeFragment, which hands the work to the next onAttach when no activity is present.
 */
package com.velnevel.fishhunter.floatingFragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;

/**
 * Floating alert built from its arguments. It reports taps as broadcasts with action
 * com.velnevel.fishhunter.broadcast, carrying RESULT_TYPE, RESULT and CALLING_ENTITY.
 */
public class AlertFloatingFragment extends Fragment {
    /**
     * result holds the answer of the last tapped button. resultType and callingEntityReturnValue
     * are copied from the arguments in onCreateView and echoed in every broadcast.
     */
    private String result, callingEntityReturnValue, resultType;
    /**
     * Set by removeFragment while detached, then consumed and cleared by onAttach.
     */
    private boolean delayRemoveFragment;
    private TextView titleTextView, bodyTextView, firstOptionTextView, secondOptionTextView;
    private LinearLayout dismissAlertFloatingFragmentLinearLayout;
    public RelativeLayout fragmentMainRootRelativeLayout;
    private ImageView twoOptionFirstOptionImageview, twoOptionSecondOptionImageview, okButtonImageView;
    public final String TAG = this.getClass().getSimpleName();

    public static final String BUNDLE_KEY_TITLE_STRING = "TITLE";
    public static final String BUNDLE_KEY_MARGIN_DP_INT = "MARGIN_DP";
    public static final String BUNDLE_KEY_BODY_STRING = "BODY";
    public static final String BUNDLE_KEY_TYPE = "TYPE";
    public static final String BUNDLE_VALUE_TYPE_OK = "OK";
    public static final String BUNDLE_VALUE_TYPE_YES_NO = "YES_NO";
    /**
     * Callers must pass these misspelled values exactly, since createControlReferences compares
     * the type against these constants.
     */
    public static final String BUNDLE_VALUE_TYPE_CUSTOM = "CUSOTM";
    public static final String BUNDLE_KEY_TYPE_CUSTOM_LEFT_STRING = "CUSOTM_LEFT";
    public static final String BUNDLE_KEY_TYPE_CUSTOM_RIGHT_STRING = "CUSOTM_RIGHT";

    /*
    * this will init the popup fragment from its arguments
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Arguments must be set before the view is created; every read in this method uses this
        // bundle.
        Bundle bundle = getArguments();

        //get type first
        resultType = bundle.getString("TYPE", "");
        // A missing TYPE yields an empty string. It is logged, the two-option layout is still
        // used, and createControlReferences wires no option button, leaving only dismiss.
        if(resultType.isEmpty()) {
            Log.e(TAG, "improper use of " + TAG + ", please include bundle key type to the fragment");
        }

        // Only OK gets its own layout; YES_NO, CUSOTM and any other value share
        // fragment_floating_alert.
        if(resultType.equals("OK")){
            fragmentMainRootRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_floating_ok, container, false);
        }else{
            fragmentMainRootRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_floating_alert, container, false);
        }

        ViewGroup mainFloatingFragmentContainer = (ViewGroup)fragmentMainRootRelativeLayout.findViewById(R.id.mainFloatingFragmentContainer);
        // Echoed back unchanged in every broadcast; a missing key yields an empty string.
        callingEntityReturnValue = bundle.getString("CALLING_ENTITY", "");
        // A MARGIN_DP of -1 centres the alert. Any other value, or 0 when the key is missing,
        // becomes a top margin: for example, 24 gives convertDpsToPixel(activity, 24) pixels below
        // the parent's top, horizontally centred.
        int dpSpaceFromTop = bundle.getInt("MARGIN_DP", 0);
        int pixelsFromTop = CommonFunctions.convertDpsToPixel(getActivity(), dpSpaceFromTop);
        // Copies the container's current width and height so that only the rules and the margins
        // change.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mainFloatingFragmentContainer.getLayoutParams());
        if(dpSpaceFromTop == -1){
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            Log.v(TAG, "set in middle of parent true");
        }else{
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.setMargins(0, pixelsFromTop,0,0);
        }

        mainFloatingFragmentContainer.setLayoutParams(layoutParams);
        // Runs after the root field is assigned, because createControlReferences looks up one view
        // through that field.
        createControlReferences(fragmentMainRootRelativeLayout);
        return fragmentMainRootRelativeLayout;
    }

    private void createControlReferences(View view){
        Bundle bundle = getArguments();
        String bodyText = bundle.getString(BUNDLE_KEY_BODY_STRING);
        String titleText = bundle.getString(BUNDLE_KEY_TITLE_STRING);

        //find textviews
        titleTextView = (TextView)view.findViewById(R.id.AlertTitleTextView);
        bodyTextView = (TextView)view.findViewById(R.id.AlertBodyTextView);
        firstOptionTextView = (TextView)view.findViewById(R.id.firstOptionTextview);
        // Looked up on fragmentMainRootRelativeLayout, which is the same view that onCreateView
        // passes in as view.
        secondOptionTextView = (TextView)fragmentMainRootRelativeLayout.findViewById(R.id.two_option_second_option_textview);

        //fill in text views
        titleTextView.setText(titleText);
        bodyTextView.setText(bodyText);

        //setup buttons layout depending on the type
        if(BUNDLE_VALUE_TYPE_YES_NO.equals(resultType)){
            updateUIForTypeYesNo(view);
        }else if(BUNDLE_VALUE_TYPE_CUSTOM.equals(resultType)){
            updateUIForTypeCustom(view);
        }else if (BUNDLE_VALUE_TYPE_OK.equals(resultType)){
            updateUIForTypeOK(view);
        }

        //dismiss button
        dismissAlertFloatingFragmentLinearLayout = (LinearLayout) view.findViewById(R.id.dismissAlertFloatingFragmentLinearLayout);
        // Dismiss is wired for every type and reports DISMISS_ALERT_FLOATING_FRAGMENT instead of a
        // button answer.
        dismissAlertFloatingFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressDismissAlertFloatingFragment();
            }
        });
    }

    /**
     * The OK layout has a single button, whose tap broadcasts the result OK.
     */
    public void updateUIForTypeOK(View view){

        okButtonImageView = view.findViewById(R.id.okButtonImageView);
        okButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                result = "OK";
                sendBroadCast();
                return true;
            }
        });
    }

    /**
     * The left button answers NO and the right answers YES, with labels taken from string
     * resources.
     */
    public void updateUIForTypeYesNo(View view){
        //textviews
        firstOptionTextView.setText(getResources().getString(R.string.no));
        secondOptionTextView.setText(getResources().getString(R.string.yes));

        //find the buttons
        twoOptionFirstOptionImageview = (ImageView)view.findViewById(R.id.twoOptionFirstOptionImageview);
        twoOptionFirstOptionImageview.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                result = "NO";
                sendBroadCast();
                return true;
            }
        });
        twoOptionSecondOptionImageview = (ImageView)view.findViewById(R.id.twoOptionSecondOptionImageview);
        twoOptionSecondOptionImageview.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                result = "YES";
                sendBroadCast();
                return true;
            }
        });

    }

    /**
     * Labels come from the CUSOTM_LEFT and CUSOTM_RIGHT arguments; a missing key hands setText a
     * null, shown as empty text. Taps answer LEFT or RIGHT.
     */
    public void updateUIForTypeCustom(View view){
        Bundle bundle = getArguments();
        String leftButtonText = bundle.getString(BUNDLE_KEY_TYPE_CUSTOM_LEFT_STRING);
        String rightButtonText = bundle.getString(BUNDLE_KEY_TYPE_CUSTOM_RIGHT_STRING);

        firstOptionTextView.setText(leftButtonText);
        secondOptionTextView.setText(rightButtonText);

        //find the buttons
        twoOptionFirstOptionImageview = (ImageView)view.findViewById(R.id.twoOptionFirstOptionImageview);
        twoOptionFirstOptionImageview.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                result = "LEFT";
                sendBroadCast();
                return true;
            }
        });
        twoOptionSecondOptionImageview = (ImageView)view.findViewById(R.id.twoOptionSecondOptionImageview);
        twoOptionSecondOptionImageview.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                result = "RIGHT";
                sendBroadCast();
                return true;
            }
        });


    }

    /**
     * broadcast a dismiss result for the alert fragment
     */
    private void didPressDismissAlertFloatingFragment(){
        // Same extras as sendBroadCast but with a fixed RESULT, so the receiver can tell a
        // dismissal from a button answer.
        Intent returnIntent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "ALERT_FRAGMENT_RESULT");
        returnIntent.putExtra("RESULT_TYPE", resultType);
        returnIntent.putExtra("RESULT", "DISMISS_ALERT_FLOATING_FRAGMENT");
        returnIntent.putExtra("CALLING_ENTITY", callingEntityReturnValue);
        // Sent only while attached to an activity; a tap after detach sends nothing.
        if (getActivity() != null){
            getActivity().sendBroadcast(returnIntent);
        }
    }

    /**
     * Reads the result that the tapped button's listener set just before this call.
     */
    private void sendBroadCast(){
        Intent returnIntent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "ALERT_FRAGMENT_RESULT");
        returnIntent.putExtra("RESULT_TYPE", resultType);
        returnIntent.putExtra("RESULT", result);
        returnIntent.putExtra("CALLING_ENTITY", callingEntityReturnValue);
        if (getActivity() != null){
            getActivity().sendBroadcast(returnIntent);
        }
    }


    /**
     * removeFragment will remove the fragment from the activity.
     * If the fragment is not attached to an activity when this is called,
     * the removal is deferred until the next onAttach.
     */
    public void removeFragment(){
        if(getActivity() != null){
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // commitAllowingStateLoss lets the removal go ahead even after the activity has saved
            // its state.
            transaction.remove(this).commitAllowingStateLoss();
        }else{
            //wait until next attach
            delayRemoveFragment = true;
        }


    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //delay
        if(delayRemoveFragment){
            delayRemoveFragment = false;
            FragmentActivity activity = getActivity();
            if (activity != null){
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                if(fragmentManager != null){
                    //remove ourself
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Unlike removeFragment, this path uses commit, which throws
                    // IllegalStateException if the activity's state has already been saved.
                    transaction.remove(this).commit();
                }
            }
        }
    }
}
