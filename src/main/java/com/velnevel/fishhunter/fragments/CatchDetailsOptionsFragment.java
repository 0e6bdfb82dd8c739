/*
 * Shows a list of actions for one catch or one pin, and passes each tap to whichever host activity
 * the fragment is attached to. onAttach keeps a reference to the host. onCreateView then reads a
 * serialized model and an edit flag from the arguments, builds the list of option keys and sizes
 * the list container. onResume binds the keys through an inner BaseAdapter, whose rows show a
 * label, a checkmark, an expand arrow and a hidden share area. Row taps, checkmark taps and share
 * taps call like, follow, copy, edit and share methods on the host; every row shares one expansion
 * flag.
 */
package com.velnevel.fishhunter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.CatchDetailsV2Activity;
import com.velnevel.fishhunter.PinDetailsV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;

import java.util.ArrayList;

public class CatchDetailsOptionsFragment extends Fragment {

    /**
     * Set in onAttach. For a given attach, at most one of this and pinDetailsV2Activity is
     * assigned, and the share handlers call whichever is non-null.
     */
    private CatchDetailsV2Activity catchDetailsV2Activity;
    private CatchData mCatchData;
    private PinInfoModel mPinInfoModel;
    private PinDetailsV2Activity pinDetailsV2Activity;
    /**
     * getExtras sets these from which argument key holds a model: isPin when a pin model is
     * present, otherwise isCatch, even when the catch model itself is null. Both stay false when
     * there are no arguments, so the copy, edit, like and follow handlers then do nothing.
     */
    private boolean isCatch = false;
    private boolean isPin = false;

    private LinearLayout catchDetailsOptionsFragmentLinearLayout;
    private ListView catchDetailsOptionsFragmentListView;
    private RelativeLayout catchDetailsOptionsFragmentOptionsListRelativeLayout;
    private OptionsAdapter optionsAdapter;
    /**
     * Reassigned by every getView call, so it points at the holder of the row bound most recently;
     * didPressListExpand reads the expanded area height from it.
     */
    private ViewHolder holder;
    /**
     * Holds one expansion flag that all rows share. onResume creates it only when absent, so the
     * flag survives a pause and resume of the same fragment instance.
     */
    private OptionsInfo optionsInfo;

    private ArrayList<String> optionsItems;
    private boolean showEditRow;
    /**
     * This is the options container's own LayoutParams object, so changing its height here changes
     * the container's height directly. createControlReferences sets it, and didPressListExpand
     * grows or shrinks it.
     */
    private ViewGroup.LayoutParams optionsListLayoutParams;

    /**
     * Each factory stores only one of the two model keys, which is how getExtras tells a pin menu
     * from a catch menu.
     */
    private static final String BUNDLE_KEY_CATCH_DATA = "bundle.key.catch.data";
    private static final String BUNDLE_KEY_PIN_INFO_MODEL = "bundle.key.pin.info.model";
    private static final String BUNDLE_KEY_SHOW_EDIT = "bundle.key.show.edit";

    /**
     * A null pinInfoModel leaves the pin key empty, so getExtras falls through to the catch path.
     */
    public static CatchDetailsOptionsFragment newInstance(PinInfoModel pinInfoModel, boolean showEdit) {
        CatchDetailsOptionsFragment fragmentFirst = new CatchDetailsOptionsFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_PIN_INFO_MODEL, pinInfoModel);
        args.putBoolean(BUNDLE_KEY_SHOW_EDIT, showEdit);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    public static CatchDetailsOptionsFragment newInstance(CatchData catchData, boolean showEdit) {
        CatchDetailsOptionsFragment fragmentFirst = new CatchDetailsOptionsFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_CATCH_DATA, catchData);
        args.putBoolean(BUNDLE_KEY_SHOW_EDIT, showEdit);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * state comes from the arguments Bundle.
     */
    public CatchDetailsOptionsFragment() {

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The pin host is checked first. Any other host fails the attach at once, so the handlers
        // can assume one of the two host types.
        if (activity instanceof PinDetailsV2Activity){
            pinDetailsV2Activity = (PinDetailsV2Activity) activity;
        }
        else if (activity instanceof CatchDetailsV2Activity){
            catchDetailsV2Activity = (CatchDetailsV2Activity) activity;
        }
        else{
            throw new ClassCastException("Fragment has to attach either PinDetailsV2Activity or CatchDetailsV2Activity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getExtras must run before the next two calls, because it sets showEditRow, and both of
        // them read it to add the edit row and choose the list height.
        View view = inflater.inflate(R.layout.fragement_catch_details_options, container, false);

        // Get extras from the fragment arguments
        getExtras();

        // create the list of options
        initializeOptionsItems();

        // Create UI references
        createControlReferences(view);

        return view;
    }

    /**
     * Purpose: get the extras from the fragment arguments
     */
    private void getExtras() {
        Bundle arguments = getArguments();
        // Without arguments the menu dismisses itself and leaves both model fields null and both
        // mode flags false.
        if (arguments == null) {
            removeOptionsFragment();
            return;
        }

        PinInfoModel pinInfoModel = (PinInfoModel) arguments.getSerializable(BUNDLE_KEY_PIN_INFO_MODEL);

        if (pinInfoModel != null){
            isPin = true;
            mPinInfoModel = pinInfoModel;
        }
        else {

            mCatchData = (CatchData) arguments.getSerializable(BUNDLE_KEY_CATCH_DATA);
            isCatch = true;
        }

        // Defaults to false, so a Bundle without this key gives four rows.
        showEditRow = arguments.getBoolean(BUNDLE_KEY_SHOW_EDIT, false);
    }

    /**
     * Purpose: create references for xml controls
     */
    private void createControlReferences(View view) {

        // Main container
        catchDetailsOptionsFragmentLinearLayout = (LinearLayout) view.findViewById(R.id.catchDetailsOptionsFragmentLinearLayout);
        // A tap on the outer container, outside the list rows, closes the menu.
        catchDetailsOptionsFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeOptionsFragment();
            }
        });

        catchDetailsOptionsFragmentListView = (ListView) view.findViewById(R.id.catchDetailsOptionsFragmentListView);
        catchDetailsOptionsFragmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes optionsItems, the same list the adapter shows, so the clicked
                // key matches the row on screen.
                didClickItem(optionsItems.get(position));
            }
        });

        // Set list layout height
        catchDetailsOptionsFragmentOptionsListRelativeLayout = (RelativeLayout) view.findViewById(R.id.catchDetailsOptionsFragmentOptionsListRelativeLayout);
        // applyDimension multiplies dp by the display density, and the int cast truncates. At
        // density 2.0, 250 dp gives 500 px and 200 dp gives 400 px. The taller height is used only
        // when the edit row is present.
        optionsListLayoutParams = catchDetailsOptionsFragmentOptionsListRelativeLayout.getLayoutParams();
        if (showEditRow) {
            optionsListLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
        } else {
            optionsListLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        }
    }

    /**
     * Purpose: perform the action for the selected choice
     */
    private void didClickItem(String item) {
        // Only ADD_LOCATION and EDIT respond to a tap on the row itself. SHARE, LIKE and
        // FOLLOW_USER act through their expand or checkmark icons, so a plain row tap on them does
        // nothing.
        if (item.equals("ADD_LOCATION")) {
            // The menu is dismissed before the host action runs, in both branches.
            removeOptionsFragment();

            if (isCatch)
                catchDetailsV2Activity.didPressCopyButton();
            else if (isPin)
                pinDetailsV2Activity.didPressCopyButton();

        } else if (item.equals("EDIT")) {
            removeOptionsFragment();

            if (isCatch)
                catchDetailsV2Activity.launchCatchEditor();
            else if (isPin)
                pinDetailsV2Activity.launchPinEditor();

        }
    }

    /**
     * Purpose: define the options shown in the list
     */
    private void initializeOptionsItems() {
        // Created lazily and cleared before filling, so a second onCreateView on the same instance
        // does not duplicate entries.
        if (optionsItems == null)
            optionsItems = new ArrayList<>();

        optionsItems.clear();

        // Insertion order is the row order. The adapter's getCount assumes exactly four keys, plus
        // EDIT when showEditRow is set.
        optionsItems.add("SHARE");
        optionsItems.add("LIKE");
        optionsItems.add("FOLLOW_USER");
        optionsItems.add("ADD_LOCATION");

        if (showEditRow) {
            optionsItems.add("EDIT");
        }
    }

    /**
     * Purpose: call the hosting activity to remove this fragment from the layout
     */
    public void removeOptionsFragment() {

        // Returns early when the fragment is not attached to an activity.
        if (getActivity() == null)
            return;

        // Compares the exact runtime class, so a host is dismissed only when it is exactly one of
        // these two classes.
        if (getActivity().getClass().equals(CatchDetailsV2Activity.class))
            ((CatchDetailsV2Activity) getActivity()).dismissCatchDetailsOptionsFragment();

        if (getActivity().getClass().equals(PinDetailsV2Activity.class))
            ((PinDetailsV2Activity) getActivity()).dismissCatchDetailsOptionsFragment();

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////
////////////LIST ADAPTER
///////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Purpose: Handles tapping of the expand button
     * Notes: shows second tier text options
     */
    private void didPressListExpand(String item) {

        // Every row's expand icon toggles this shared flag, but only SHARE changes the list
        // height. With a 400 px container and an expanded area of height H px, expanding gives 400
        // + H and collapsing subtracts H again.
        optionsInfo.isExpanded = !optionsInfo.isExpanded;

        // Adjust listview layout
        if (item.equals("SHARE")) {
            if (optionsInfo.isExpanded) {
                optionsListLayoutParams.height += holder.optionsItemExpandedLinearLayout.getLayoutParams().height;
            } else {
                optionsListLayoutParams.height -= holder.optionsItemExpandedLinearLayout.getLayoutParams().height;
            }
        }

        // Rebinding the rows makes setListItemProperties show or hide the share area and turn the
        // arrow to match the new flag.
        refreshList();

    }

    /**
     * Purpose: handle tapping the checkmark
     */
    private void didPressCheckmark(String item) {

        // A like is sent only when the model says it is not yet liked, so tapping a checked like
        // does nothing. Follow calls the host's follow/unfollow method on every tap.
        if (item.equals("LIKE")) {

            if (isCatch) {
                // UNLIKE NOT CURRENTLY SUPPORTED
                if (!mCatchData.isDidLike()) {
                    catchDetailsV2Activity.didPressLikeButton();
                }
            }
            else if (isPin){
                if (!mPinInfoModel.getDidLike()){
                    pinDetailsV2Activity.didPressLikeButton();
                }
            }
        } else if (item.equals("FOLLOW_USER")) {

            if (isCatch)
                catchDetailsV2Activity.didPressFollowUnfollowButton();
            else if (isPin)
                pinDetailsV2Activity.didPressFollowUnfollowButton();

        }

        // Rebinds the rows so the checkmarks are redrawn from the model flags.
        refreshList();

    }

    /**
     * Does nothing until onResume has created the adapter.
     */
    public void refreshList() {
        if (optionsAdapter != null) {
            optionsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Purpose: set the item properties
     * Notes: the action available depend on the item and the user
     */
    private void setListItemProperties(String item, ImageView checkmarkImageView, RelativeLayout arrowRelativeLayout, ImageView arrowImageView, TextView optionsItemTextView, LinearLayout expandedLinearLayout) {

        // Defaults for an unknown key: empty label and an unchecked image.
        String itemText = "";
        int checkImageId = R.drawable.checkmark_unchecked_28x28;

        if (item.equals("SHARE")) {
            itemText = getResources().getString(R.string.share);

            // Every branch sets the visibility of the arrow, the checkmark and the expanded area,
            // because recycled row views keep whatever the previous row set.
            arrowRelativeLayout.setVisibility(View.VISIBLE);
            checkmarkImageView.setVisibility(View.INVISIBLE);

            if (optionsInfo.isExpanded) {
                // An arrow rotation of 0 marks the expanded state, and 270 degrees marks the
                // collapsed one.
                arrowImageView.setRotation(0);
                expandedLinearLayout.setVisibility(View.VISIBLE);
            } else {
                arrowImageView.setRotation(270);
                expandedLinearLayout.setVisibility(View.GONE);
            }
        } else if (item.equals("LIKE")) {
            itemText = getResources().getString(R.string.like);

            expandedLinearLayout.setVisibility(View.GONE);
            arrowRelativeLayout.setVisibility(View.INVISIBLE);
            checkmarkImageView.setVisibility(View.VISIBLE);

            // Check the checkmark if the user already liked the catch or pin
            if (isCatch) {
                if (mCatchData.isDidLike()) {
                    checkImageId = R.drawable.checkmark_checked_28x28;
                }
            }
            else if (isPin){
                if (mPinInfoModel.getDidLike()){
                    checkImageId = R.drawable.checkmark_checked_28x28;
                }
            }

        } else if (item.equals("FOLLOW_USER")) {
            itemText = getResources().getString(R.string.follow_user);

            expandedLinearLayout.setVisibility(View.GONE);
            arrowRelativeLayout.setVisibility(View.INVISIBLE);
            checkmarkImageView.setVisibility(View.VISIBLE);

            // Check the checkmark if the user already follows the owner
            if (isCatch) {
                if (mCatchData.getUserInfo().isUserImFollowing()) {
                    checkImageId = R.drawable.checkmark_checked_28x28;
                }
            }
            else if (isPin){
                if (mPinInfoModel.getUserInfo().isUserImFollowing()){
                    checkImageId = R.drawable.checkmark_checked_28x28;
                }
            }

        } else if (item.equals("ADD_LOCATION")) {
            // When neither mode flag is set, the label stays empty.
            if (isCatch)
                itemText = getResources().getString(R.string.add_catch_location_to_my_map);
            else if (isPin)
                itemText = getResources().getString(R.string.add_pin_location_to_my_map);

            expandedLinearLayout.setVisibility(View.GONE);
            arrowRelativeLayout.setVisibility(View.INVISIBLE);
            checkmarkImageView.setVisibility(View.INVISIBLE);
        } else if (item.equals("EDIT")) {
            itemText = getResources().getString(R.string.edit);

            expandedLinearLayout.setVisibility(View.GONE);
            arrowRelativeLayout.setVisibility(View.INVISIBLE);
            checkmarkImageView.setVisibility(View.INVISIBLE);
        }

        optionsItemTextView.setText(itemText);
        // Reads the drawable through the host activity, so this needs an attached fragment.
        checkmarkImageView.setImageDrawable(getActivity().getResources().getDrawable(checkImageId));

    }

    @Override
    public void onResume() {
        super.onResume();

        // Kept when it already exists, so the expansion state is not reset on resume.
        if (optionsInfo == null)
            optionsInfo = new OptionsInfo();

        // A new adapter is built on each resume. It needs the list view that onCreateView found,
        // so it relies on that callback having run first.
        optionsAdapter = new OptionsAdapter(getActivity(), optionsItems);
        catchDetailsOptionsFragmentListView.setAdapter(optionsAdapter);
        catchDetailsOptionsFragmentListView.invalidate();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////
////////////LIST ADAPTER
///////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////

    private class OptionsAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<String> mOptionsItems;

        public OptionsAdapter(Context context,
                              ArrayList<String> optionsItems) {

            mContext = context;
            mOptionsItems = optionsItems;
        }

        @Override
        public int getCount() {
            // Hard-coded to match initializeOptionsItems: five keys with the edit row, four
            // without.
            if (showEditRow)
                return 5;
            else
                return 4;
        }

        @Override
        public Object getItem(int position) {
            return mOptionsItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is derived from the key string's hash, so each key keeps the same id
            // across rebinds.
            return mOptionsItems.get(position).hashCode();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            holder = null;

            final String item = mOptionsItems.get(position);

            // Creates a holder for the UI references
            if (view == null) {

                // A new row is inflated only when there is no recycled view. Its holder is stored
                // in the tag, so later binds skip the lookups.
                view = getActivity().getLayoutInflater().inflate(
                        R.layout.list_options_item, parent, false);

                holder = new ViewHolder();
                holder.optionsItemNoneImageView = (ImageView) view.findViewById(R.id.optionsItemNoneImageView);
                holder.optionsItemArrowRelativeLayout = (RelativeLayout) view
                        .findViewById(R.id.optionsItemArrowRelativeLayout);
                holder.optionsItemArrowImageView = (ImageView) view.findViewById(R.id.optionsItemArrowImageView);
                holder.optionsItemCheckmarkImageView = (ImageView) view
                        .findViewById(R.id.optionsItemCheckmarkImageView);

                holder.optionsItemTextView = (TextView) view.findViewById(R.id.optionsItemTextView);

                holder.optionsItemExpandedLinearLayout = (LinearLayout) view
                        .findViewById(R.id.optionsItemExpandedLinearLayout);

                holder.optionsItemExpandedFacebookImageView = (ImageView) view
                        .findViewById(R.id.optionsItemExpandedFacebookImageView);
                holder.optionsItemExpandedTwitterImageView = (ImageView) view
                        .findViewById(R.id.optionsItemExpandedTwitterImageView);

                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Set listitem properties
            if (item != null) {

                // Set the item properties
                setListItemProperties(item, holder.optionsItemCheckmarkImageView, holder.optionsItemArrowRelativeLayout, holder.optionsItemArrowImageView, holder.optionsItemTextView, holder.optionsItemExpandedLinearLayout);

                // set the acion when the items are pressed
                holder.optionsItemCheckmarkImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                    // The listeners are replaced on every bind because each captures this row's
                    // key; a recycled view therefore never fires for the row it showed before.
                    @Override
                    public boolean onSuccessfulClick() {
                        didPressCheckmark(item);
                        return false;
                    }
                });

                // The expand icon gets a listener on every row, not just SHARE, and its taps go to
                // didPressListExpand.
                holder.optionsItemNoneImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                    @Override
                    public boolean onSuccessfulClick() {
                        didPressListExpand(item);
                        return false;
                    }
                });

                // Share to Facebook when tapped
                holder.optionsItemExpandedFacebookImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                    @Override
                    public boolean onSuccessfulClick() {

                        // Both host references are checked, but onAttach assigns at most one, so
                        // one share call is made per tap.
                        if (catchDetailsV2Activity != null)
                            catchDetailsV2Activity.shareWithFaceBook();

                        if (pinDetailsV2Activity != null)
                            pinDetailsV2Activity.shareWithFaceBook();

                        return false;
                    }
                });

                // Share to Twitter when tapped
                holder.optionsItemExpandedTwitterImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                    @Override
                    public boolean onSuccessfulClick() {

                        if (catchDetailsV2Activity != null)
                            catchDetailsV2Activity.shareWithTwitter();

                        if (pinDetailsV2Activity != null)
                            pinDetailsV2Activity.shareWithTwitter();

                        return false;
                    }
                });
            }

            return view;
        }
    }

    /**
     * Caches the views of one inflated row so getView can reuse them without another findViewById.
     */
    private class ViewHolder {

        public ImageView optionsItemNoneImageView;
        public RelativeLayout optionsItemArrowRelativeLayout;
        public ImageView optionsItemArrowImageView;
        public ImageView optionsItemCheckmarkImageView;

        public TextView optionsItemTextView;

        public LinearLayout optionsItemExpandedLinearLayout;
        public ImageView optionsItemExpandedFacebookImageView;
        public ImageView optionsItemExpandedTwitterImageView;

    }

    /**
     * A mutable holder for the single expansion flag that every row reads in
     * setListItemProperties.
     */
    private class OptionsInfo {

        public boolean isExpanded;

    }
}
