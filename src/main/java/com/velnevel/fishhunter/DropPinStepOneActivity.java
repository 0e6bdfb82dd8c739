/*
 * Shows the first step of dropping a map pin: a list of pin types whose tapped row starts the
 * second step with a drawable id and a numeric pin type. When the second step reports a new catch
 * or pin, onActivityResult stores that, and the following onResume hands it back to this screen's
 * caller and finishes. Static fromSonar and isSonarOn come from the launch extras; fromSonar hides
 * the catch row and shifts positions by one, and isSonarOn is echoed back in the result. While
 * resumed, a receiver shows or dismisses a notification popup in response to in-app broadcasts.
 */
package com.velnevel.fishhunter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.ArrayList;
import java.util.Locale;

public class DropPinStepOneActivity extends FragmentActivity {
	/**
	 * Simple class name; it is sent as the calling entity of the popup and compared against
	 * CALLING_ENTITY in broadcasts, so only results for this screen's popup are acted on.
	 */
	private final String TAG = getClass().getSimpleName();

	private AlertFloatingFragment alertFloatingFragment;
	/**
	 * Replaced with a new receiver on each onResume and unregistered in onPause, so registration
	 * and unregistration stay paired.
	 */
	private BroadcastReceiver mReceiver;

	/**
	 * Row holder shared with the adapter; getView overwrites it for every row it binds.
	 */
	private ListViewHolder holder;

	private TextView titleTextView;
	private RelativeLayout backButtonRelativeLayout;
	private ImageView backButtonImageView;

	private ListView dropPinStepOneActivityListView;
	/**
	 * Row titles whose order must match the position cases in getPinImageIdFromPosition and
	 * getPinTypeFromPosition (after the sonar shift).
	 */
	private ArrayList<String> typeItem;
	private PinTypeAdapter pinTypeAdapter;

    /**
     * Set together with pkMyCatches by onActivityResult and read by onResume and
     * didPressBackButton; pkMyCatches is -1 when the extra is missing.
     */
    private boolean newCatchCreated;
    private int pkMyCatches;
    /**
     * Same pattern as the catch flag; a catch result is checked first, so only one of the two
     * flags is set per result.
     */
    private boolean newPinCreated;
    private int pkMyPins;

    /**
     * Static, so the value survives across instances; decodeExtras only overwrites it when the
     * launch intent has the key.
     */
    public static boolean fromSonar = false;
    public static boolean isSonarOn;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_droppin_step_one);

		// Extras must be decoded before the list is built, because initializeTypesItems reads
		// fromSonar.
		decodeExtras();
        createControlReferences();
        initializeTypesItems();
	}


    private void decodeExtras () {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("SONAR_CALL")) {
                fromSonar = extras.getBoolean("SONAR_CALL");
            }

            if (extras.containsKey("SONAR_ON")) {
                isSonarOn = extras.getBoolean("SONAR_ON");
            }
        }
    }


    private void createControlReferences () {
        titleTextView = (TextView)findViewById(R.id.titlebartextview);
        titleTextView.setText(getResources().getString(R.string.choose_pin_type));

        backButtonRelativeLayout = (RelativeLayout)findViewById(R.id.title_back_btn_holder);
        backButtonRelativeLayout.setVisibility(View.VISIBLE);

        backButtonImageView = (ImageView)findViewById(R.id.title_bar_back_btn_img);
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();
                return false;
            }
        });

        dropPinStepOneActivityListView = (ListView)findViewById(R.id.dropPinStepOneActivityListView);
        dropPinStepOneActivityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goToNextStep(position);
            }
        });
    }


    private void goToNextStep (int position) {
        Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(DropPinStepOneActivity.this, DropPinStepTwoActivity.class);

        // the catch type is left out of the list when coming from sonar, so positions are shifted by one
        if (fromSonar) {
            // Example: from sonar the first row is Fishing Spot at position 0, shifted to 1,
            // giving pin_red_spot and pin type 1.
            intent.putExtra("PIN_IMAGE_ID", getPinImageIdFromPosition(position + 1));
            intent.putExtra("PIN_TYPE", getPinTypeFromPosition(position + 1));
        } else {
            intent.putExtra("PIN_IMAGE_ID", getPinImageIdFromPosition(position));
            intent.putExtra("PIN_TYPE", getPinTypeFromPosition(position));
        }

        // REQUEST_CODE_DROP_PIN_STEP_TWO must match the request code checked in onActivityResult.
        startActivityForResult(intent, Constants.REQUEST_CODE_DROP_PIN_STEP_TWO);
    }


    /**
     * Clearing first keeps repeated calls from duplicating rows; normal order is catches, fishing
     * spot, hazard, bait shop, marina, food, other for positions 0 to 6.
     */
    private void initializeTypesItems () {
		if (typeItem == null) {
			typeItem = new ArrayList<String>();
		}
		typeItem.clear();

		if (!fromSonar) {
			// Upper-cased with the default locale; getView compares against the same upper-cased
			// string to choose the catch icon.
			typeItem.add(getResources().getString(R.string.catches).toUpperCase(Locale.getDefault()));
		}

		typeItem.add(getResources().getString(R.string.fishing_spot));
		typeItem.add(getResources().getString(R.string.hazzard));
		typeItem.add(getResources().getString(R.string.bait_shop));
		typeItem.add(getResources().getString(R.string.marina));
		typeItem.add(getResources().getString(R.string.food));
		typeItem.add(getResources().getString(R.string.other));
	}

	
	/**
	 * Does nothing until onResume has created the adapter.
	 */
	public void refreshList () {
		if (pinTypeAdapter != null) {
			pinTypeAdapter.notifyDataSetChanged();
		}
	}


	// //////////////////////////////////////////////////////////////////////////
	// EVENT HANDLERS
	// //////////////////////////////////////////////////////////////////////////

	private void didPressBackButton () {
        // Reuses the launch intent as the result, so the caller receives its original extras plus
        // the ones added here.
        Intent intent = getIntent();

        // A created catch takes precedence; pin extras are added only when no catch was created.
        if (newCatchCreated) {
            intent.putExtra("NEW_CATCH_CREATED", true);
            intent.putExtra("PK_MY_CATCHES", pkMyCatches);
        } else if (newPinCreated) {
            intent.putExtra("NEW_PIN_CREATED", true);
            intent.putExtra("PK_MY_PINS", pkMyPins);
        }

        if (fromSonar) {
            intent.putExtra("SONAR_ON", isSonarOn);
        }

        setResult(Activity.RESULT_OK, intent);
        finish();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the second step are handled, and only on RESULT_OK; cancelled results
        // leave the flags unchanged.
        if (requestCode == Constants.REQUEST_CODE_DROP_PIN_STEP_TWO) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("NEW_CATCH_CREATED")) {
                    newCatchCreated = true;
                    // Missing key yields -1, which is then passed back unchanged to the caller.
                    pkMyCatches = data.getIntExtra("PK_MY_CATCHES", -1);
                } else if (data.hasExtra("NEW_PIN_CREATED")) {
                    newPinCreated = true;
                    pkMyPins = data.getIntExtra("PK_MY_PINS", -1);
                }
            }
        }
    }


	// //////////////////////////////////////////////////////////////////////////
	// ACTIVITY PROPERTIES AND METHODS
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public void onStart()  {
        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Drop Pin Step One Screen");
	}


	@Override
	public void onBackPressed() {
		didPressBackButton();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/*
	 * On resume
	 */
	@Override
	protected void onResume() {
        super.onResume();

        Context mContext;
        mContext = this;

        // Runs before anything else on resume, ahead of the foreground flag and receiver
        // registration.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(mContext);

        // set flag to indicate app is in foreground
        AppInstanceData.isAppInForeground = true;

        registerReceiver();

        // The platform delivers onActivityResult before onResume, so a catch or pin just created
        // in step two makes this screen return its result to its caller and finish straight away.
        if (newCatchCreated) {
            didPressBackButton();
        } else if (newPinCreated) {
            didPressBackButton();
        }

        // A new adapter is built over the current typeItem list on every resume.
        pinTypeAdapter = new PinTypeAdapter(this, typeItem);
        dropPinStepOneActivityListView.setAdapter(pinTypeAdapter);
        dropPinStepOneActivityListView.invalidate();
	}


	/*
	 * On pause
	 */
	@Override
	protected void onPause() {
		super.onPause();
        // App data is saved and the foreground flag cleared before the receiver is removed,
        // mirroring the order in onResume.
        NewCommonFunctions.saveAppInstanceData(this);

        // set flag to indicate app is in background
        AppInstanceData.isAppInForeground = false;

        unregisterReceiver();
    }


	// //////////////////////////////////////////////////////////////////////////
	// BROADCAST RECEIVED TO RELOAD DATA
	// //////////////////////////////////////////////////////////////////////////

	protected void registerReceiver(){
		// intent to filter for broadcast actions
		IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");

		// Broadcasts without a broadcastAction extra are ignored; all others go to
		// performBroadcastAction on the main thread.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// get the broadcast action
				String broadcastAction = intent.getStringExtra("broadcastAction");

				// ignore broadcast if it doesn't have broadcast action
				if (broadcastAction != null) {
					performBroadcastAction(context, intent, broadcastAction);
				}
			}
		};

		// registering our receiver
		ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	protected void unregisterReceiver() {
		this.unregisterReceiver(this.mReceiver);
	}

	// perform action for broadcast received
	public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
		// ALERT_FRAGMENT_RESULT dismisses the popup only when it names this screen as caller and
		// the result is OK or DISMISS_ALERT_FLOATING_FRAGMENT; other results keep it on screen.
		if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
			if (intent.hasExtra("CALLING_ENTITY")) {
				Log.d("CALLING_ENTITY", intent.getStringExtra("CALLING_ENTITY"));
				if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
					// get the result from the alert popup
					if (intent.getStringExtra("RESULT").equals("OK") ||
                        intent.getStringExtra("RESULT").equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
						dismissAlertFloatingFragment();
					}
				}
			}
		} else if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {

            // ensure floating fragment popup is removed from display before re-adding it
            dismissAlertFloatingFragment();

            // The popup is placed in the main layout and tagged with TAG, so its later result
            // broadcast matches the check above.
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.dropPinStepOneActivityMainRelativeLayout,
                    50,
                    getResources().getString(R.string.new_notification),
                    intent.getExtras().getString("message"),
                    this, TAG);
        }
	}


	/**
	 * Clears the reference after removal, so repeated calls are no-ops and a new popup can be
	 * added.
	 */
	public void dismissAlertFloatingFragment() {
		if (alertFloatingFragment != null)
		{
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}


	// //////////////////////////////////////////////////////////////////////////
	// LISTVIEW HANDLER AND ADAPTER
	// //////////////////////////////////////////////////////////////////////////

	private class ListViewHolder
	{
		public TextView selectPinTypeItemTitleTextView;
		public ImageView selectPinTypeItemPinIconImageView;
	}

	
	private class PinTypeAdapter extends BaseAdapter
	{
		private Context mContext;
		private ArrayList<String> mPinTypeItems;

		public PinTypeAdapter (Context Context, ArrayList<String> pinTypeItems) {
			mContext = Context;
			mPinTypeItems = pinTypeItems;
		}

		public int getCount() {
			return mPinTypeItems.size();
		}

		public Object getItem(int position) {
			return mPinTypeItems.get(position);
		}

		public long getItemId(int position) {
			// Id derived from the title's hash, so equal titles give equal ids.
			return mPinTypeItems.get(position).hashCode();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
            holder = null;
            String title = mPinTypeItems.get(position);

			// A null convertView means no recycled row is available, so a row is inflated and its
			// holder attached; otherwise the stored holder is reused.
			if (convertView == null)
			{
				convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.list_item_droppin_step_one, parent, false);
				holder = new ListViewHolder();
				holder.selectPinTypeItemTitleTextView = (TextView) convertView.findViewById(R.id.selectPinTypeItemTitleTextView);
                holder.selectPinTypeItemPinIconImageView = (ImageView) convertView.findViewById(R.id.selectPinTypeItemPinIconImageView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ListViewHolder) convertView.getTag();
			}

			if (title != null)
			{
				holder.selectPinTypeItemTitleTextView.setText(title);

                // Icons are chosen by matching the title text against the same string resources
                // used to build the list; a title matching none keeps the row's previous icon.
                if (title.equals(getResources().getString(R.string.catches).toUpperCase(Locale.getDefault()))) {
                    holder.selectPinTypeItemPinIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.pin_red_catch));
                } else if (title.equals(getResources().getString(R.string.fishing_spot))) {
                    holder.selectPinTypeItemPinIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.pin_red_spot));
                } else if (title.equals(getResources().getString(R.string.bait_shop))) {
                    holder.selectPinTypeItemPinIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.pin_red_baitshop));
                } else if (title.equals(getResources().getString(R.string.hazzard))) {
                    holder.selectPinTypeItemPinIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.pin_red_hazzard));
                } else if (title.equals(getResources().getString(R.string.marina))) {
                    holder.selectPinTypeItemPinIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.pin_red_marina));
                } else if (title.equals(getResources().getString(R.string.food))) {
                    holder.selectPinTypeItemPinIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.pin_red_foodandbev));
                } else if (title.equals(getResources().getString(R.string.other))) {
                    holder.selectPinTypeItemPinIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.pin_red_other));
                }

            }

			return convertView;
		}
	}


    /**
     * Maps an unshifted position (0 catch through 6 other) to a pin drawable; any other position
     * returns 0.
     */
    private int getPinImageIdFromPosition (int position) {
        int pinImageId = 0;

        switch (position) {
            case 0:
                pinImageId = R.drawable.pin_red_catch;
                break;
            case 1:
                pinImageId = R.drawable.pin_red_spot;
                break;
            case 2:
                pinImageId = R.drawable.pin_red_hazzard;
                break;
            case 3:
                pinImageId = R.drawable.pin_red_baitshop;
                break;
            case 4:
                pinImageId = R.drawable.pin_red_marina;
                break;
            case 5:
                pinImageId = R.drawable.pin_red_foodandbev;
                break;
            case 6:
                pinImageId = R.drawable.pin_red_other;
                break;
        }

        return pinImageId;
    }


    /**
     * Position 0 (catch) gives 7, positions 1 to 5 give the same number, and every other position,
     * including 6 (other), falls to the default of 6; for example position 3 (bait shop) gives 3.
     */
    private int getPinTypeFromPosition (int position) {
        int pinType = 5;

        switch (position) {
            case 0:
                pinType = 7;
                break;
            case 1:
                pinType = 1;
                break;
            case 2:
                pinType = 2;
                break;
            case 3:
                pinType = 3;
                break;
            case 4:
                pinType = 4;
                break;
            case 5:
                pinType = 5;
                break;
            default:
                pinType = 6;
                break;
        }

        return pinType;
    }

}
