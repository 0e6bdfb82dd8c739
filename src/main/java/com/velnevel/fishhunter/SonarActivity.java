/*
 * Drives the sonar start screen: it lists bonded Bluetooth devices whose names carry the expected
 * prefix, opens FindFishV2Activity in SONAR mode for a tapped device or in HISTORY mode for stored
 * scans, and runs a 20-second discovery window that feeds a PairSonarFragment and bonds a chosen
 * device by reflection. onCreate builds views and list listeners before registering its two
 * receivers. onResume refreshes the Bluetooth status, the paired list, the option indicators and
 * the stored raw scans, which it trims to 1600. Overlay fragments report back as action strings to
 * performBroadcastAction, matched by CALLING_ENTITY tags built from TAG, and most cross-screen
 * state lives in static AppInstanceData fields.
 */
package com.velnevel.fishhunter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.customViews.SonarWebView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.AvailableSonarData;
import com.velnevel.fishhunter.data.ConnectedSonarData;
import com.velnevel.fishhunter.data.PairedSonarData;
import com.velnevel.fishhunter.data.SonarHelpData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoginFloatingFragment;
import com.velnevel.fishhunter.fragments.PairSonarFragment;
import com.velnevel.fishhunter.fragments.SonarGlobalSettingsFragment;
import com.velnevel.fishhunter.fragments.SonarSoundChooserFragment;
import com.velnevel.fishhunter.interfaces.NewDynamicMenuBarActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Overrides performBroadcastAction and didPressNotificationBox from NewDynamicMenuBarActivity;
 * those two methods are how overlay fragments and the menu bar reach this screen.
 */
public class SonarActivity extends NewDynamicMenuBarActivity
{
	// Log cat tag
	private String											TAG									= this.getClass().getSimpleName();

	// class variables
	private BroadcastReceiver								bluetoothBroadcastReceiver			= null;
	/**
	 * Shared slot for the general OK alerts created with TAG as their calling entity; callers
	 * normally dismiss the alert held here before storing a new one.
	 */
	private AlertFloatingFragment							alertFloatingFragment;
	/**
	 * Set by didPressNotificationBox when the user is not logged in, and cleared by
	 * dismissNotLoggedInFloatingFragment.
	 */
	private AlertFloatingFragment							notLoggedInAlertFloatingFragment;
	/**
	 * Metric/imperial chooser opened at the settings fragment's request; its answers arrive tagged
	 * TAG + "_WEIGHT_MEASURE_RESULT".
	 */
	private AlertFloatingFragment							weightMeasureFloatingFragment;
	/**
	 * Login overlay created after a YES answer when a connection is available; its results arrive
	 * tagged TAG + "_LOGIN_FLOATING_FRAGMENT".
	 */
	private LoginFloatingFragment							loginFloatingFragment;
	/**
	 * Non-null while the pairing overlay is attached; discovery results, the discovery timeout and
	 * onBackPressed all check it before using it.
	 */
	private PairSonarFragment								pairSonarFragment;
	/**
	 * Created at most once until dismissed; while non-null, a back press calls saveAndHide on it
	 * instead of leaving the screen.
	 */
	private SonarGlobalSettingsFragment						sonarGlobalSettingsFragment;
	/**
	 * Opened from launchSonarSoundChooserFragment and cleared by dismissSonarSoundChooserFragment;
	 * while non-null, a back press closes it.
	 */
	private SonarSoundChooserFragment						sonarSoundChooserFragment;
	/**
	 * Raw scan file names as returned by NewCommonFunctions.getRawSonarScanFilenamesInOrder after
	 * trimming; stays null until a non-empty list is found, and is handed whole to the history
	 * screen.
	 */
	private ArrayList<String>								sonarRawDataList;
	/**
	 * Id and MAC of the last matching bonded device seen in updateSonarAvailabilityStatus; each
	 * later match in the same pass overwrites them.
	 */
	private String											fishHunterSonarId					= "";
	private String											fishHunterSonarMacAddress			= "";
	/**
	 * Discovered sonars are forwarded to the pairing overlay only while this is null or empty.
	 */
	private String											deviceToPairAddress;																// for
																																		// pairing
																																		// with
																																		// a
																																		// Sonar
	private String											deviceToPairName;																	// for
																																		// pairing
																																		// with
																																		// a
																																		// Sonar
	private BluetoothDevice									deviceToPair;																		// for
																																		// pairing
																																		// with
																																		// a
																																		// Sonar
	private Timer											discoverTimer;
	/**
	 * Set from the NEW_PAIRING extra and used once in onResume to show the pairing success alert.
	 */
	private boolean											mustAlertForNewPairing;

	/**
	 * Reset to false on each onCreate, flipped by the landscape checkbox, and sent as IS_LANDSCAPE
	 * to FindFishV2Activity.
	 */
	private boolean											isLandscapeMode;

	/**
	 * True until the first SONAR_WEB_VIEW_ON_SIZE_CHANGED action, which then triggers a single
	 * help list load.
	 */
	private boolean											didJustLaunch;

	/**
	 * Distinct from Constants.REQUEST_ENABLE_BT, used for the enable-Bluetooth request, so
	 * onActivityResult can tell the two results apart.
	 */
	private static final int								REQUEST_FIND_FISH_ACTIVITY			= 3102;

	// UI controls
	private TextView										txtHeader;																			// title
																																		// for
																																		// the
																																		// screen
	private TextView										sonarTitleTextView;

	private ImageView										landscapeModeImageView;
	private ImageView										sonarSettingsImageView;
	private ImageView										historyImageView;
	private ImageView										helpDefaultImageView;
	private ImageView										permanentlyOnSonarModeImageView;
	private ImageView										pairFishhunterImageView;
	/**
	 * The low, medium and high buttons write 0, 1 and 2 into AppInstanceData.sonarScreenSpeed;
	 * updateSonarSpeed then turns the matching label red.
	 */
	private ImageView										lowSpeedImageView;
	private ImageView										medSpeedImageView;
	private ImageView										highSpeedImageView;

	private RelativeLayout									historyRelativeLayout;
	private RelativeLayout									pairFishhunterRelativeLayout;

	private LinearLayout									landscapeModeLinearLayout;
	private LinearLayout									sonarSettingsLinearLayout;
	private LinearLayout									helpVideoLinearLayout;

	private ListView										helpListView;
	private ListView										pairedSonarsListView;

	private ProgressBar										sonarHelpProgressBar;

	private SonarWebView									helpWebView;

	private TextView										lowSpeedTextView;
	private TextView										medSpeedTextView;
	private TextView										highSpeedTextView;

	/**
	 * Rebuilt whenever help data becomes available; the help list click handler reads the tapped
	 * item back through it, so it must be the adapter helpListView currently shows.
	 */
	private SonarHelpDataAdapter							sonarHelpDataAdapter;

	/**
	 * Replaced by updatePairedSonars for each non-null list; the paired list click handler and
	 * onResume read entries from it.
	 */
	private PairedSonarAdapter								pairedSonarAdapter;

	/**
	 * Order matters here: views and list listeners must exist before the receivers are registered,
	 * because Bluetooth callbacks go through updateSonarAvailabilityStatus, which writes to
	 * sonarTitleTextView and pairedSonarsListView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sonar);

		// initialize the orientation mode
		this.isLandscapeMode = false;

		// check if a bundle has been passed
		decodeExtras();

		// create the UI references and setup all the necessary functionalities
		createControlAndReferences();

		// initialize the list views
		initListViews();

		// initialize the first launch value
		this.didJustLaunch = true;

		// get the default bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// creating the broadcast receiver
		if (bluetoothBroadcastReceiver == null)
		{
			// Reacts only to adapter on/off changes; mReceiver, registered with the same filter,
			// handles found devices and bond changes.
			bluetoothBroadcastReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();

					// When the adapter state changes
					if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
					{
						// update the UI with the new adapter state
						int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
						// Only STATE_OFF and STATE_ON change anything; the turning states and the
						// ERROR default fall through the switch untouched.
						updateUIWithNewState(newState);
					}
				}
			};
		}

		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// One filter serves both receivers, and each one ignores the actions it does not handle.
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// mReceiver is assigned by a field initializer, which runs before onCreate, so it is
		// already non-null here although it is declared further down.
		registerReceiver(mReceiver, filter);
		registerReceiver(bluetoothBroadcastReceiver, filter);
	}

	/**
	 * Only the presence of the NEW_PAIRING key matters, not its value.
	 */
	private void decodeExtras()
	{
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if (extras.containsKey("NEW_PAIRING"))
			{
				this.mustAlertForNewPairing = true;
			}
		}
	}

	/**
	 * Keeps at most 1600 stored raw scans. For example, with 1650 names the first 50 in the
	 * returned order are deleted, and the list shrinks to 1600 before being stored in
	 * sonarRawDataList.
	 */
	private void checkAndRemoveOldScanData()
	{
		ArrayList<String> rawSonarScanFilenames = NewCommonFunctions.getRawSonarScanFilenamesInOrder(this);

		int sizeOfSonarRawDataList = rawSonarScanFilenames.size();
		if (sizeOfSonarRawDataList > 0)
		{
			if (sizeOfSonarRawDataList > 1600)
			{
				int numberToDelete = sizeOfSonarRawDataList - 1600;

				// A file that fails to delete stays in the list, so if 2 of those 50 fail, 1602
				// names are kept.
				deleteScansFromSonarRawDataStore(numberToDelete, rawSonarScanFilenames);
			}
			this.sonarRawDataList = rawSonarScanFilenames;
		}
	}

	/**
	 * Shows a please-wait toast, then starts bonding deviceToPair. Returns false when createBond
	 * reports false or throws, which includes a null deviceToPair, since invoking an instance
	 * method on null throws. The bonding outcome arrives later as ACTION_BOND_STATE_CHANGED, which
	 * makes mReceiver refresh the paired list.
	 */
	private boolean startPairingProcess()
	{
		String devName = deviceToPairName;
		NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.attempting_to_pair_with) + " " + devName + ". " + getResources().getString(R.string.pleaseWait), Toast.LENGTH_SHORT);
		// Defaults to false, so the catch path still returns a definite result.
		Boolean isBonded = false;
		try
		{
			isBonded = createBond(deviceToPair);
			if (isBonded)
			{
				Log.d(TAG, "isBonded ");
			}
			else
			{
				Log.d(TAG, "NOT Bonded ");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return isBonded.booleanValue();
	}

	/**
	 * Looks up BluetoothDevice.createBond by name and invokes it on btDevice. A reflection
	 * failure, or an exception thrown by the call itself (wrapped in InvocationTargetException),
	 * propagates to startPairingProcess.
	 */
	private boolean createBond(BluetoothDevice btDevice) throws Exception
	{
		Class<?> classObject = Class.forName("android.bluetooth.BluetoothDevice");
		Method mCreateBond = classObject.getMethod("createBond");
		Boolean returnValue = (Boolean) mCreateBond.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * Deletes the first numberToDelete files in list order, then removes the deleted names from
	 * the same list object the caller passed, so that list afterwards matches the store.
	 */
	private void deleteScansFromSonarRawDataStore(int numberToDelete, ArrayList<String> sonarRawDataList)
	{
		if (numberToDelete > 0)
		{
			boolean didDeleteScan = false;

			ArrayList<String> rawDataListToRemove = new ArrayList<String>();

			// Requires numberToDelete to be at most the list size; the caller guarantees this by
			// passing size minus 1600.
			for (int x = 0; x < numberToDelete; ++x)
			{
				String filename = sonarRawDataList.get(x);
				didDeleteScan = NewCommonFunctions.deleteSingleScanFromRawDataStore(this, filename);
				if (didDeleteScan)
				{
					// Indices of successful deletions are recorded as strings and parsed back in
					// the removal loop below.
					rawDataListToRemove.add("" + x);
				}
				else
				{
					Log.e(TAG, "error deleting scanfile from sonar raw data store " + filename);
				}
			}

			if (rawDataListToRemove.size() > 0)
			{
				// Walks the recorded indices from last to first, so each removal leaves the lower
				// indices pointing at the same entries. Removing 0, 1 and 2 in ascending order
				// would shift entries and remove the wrong ones; removing 2, then 1, then 0 takes
				// exactly the three deleted names.
				for (int x = 0; x < rawDataListToRemove.size(); ++x)
				{
					int index = Integer.parseInt(rawDataListToRemove.get(rawDataListToRemove.size() - 1 - x));
					sonarRawDataList.remove(index);
				}
			}
		}
	}

	/**
	 * Sets the global disabled flag before checkForDevices re-evaluates the title and the paired
	 * list.
	 */
	private void updateUIWithNewState(int newState)
	{
		switch (newState)
		{
		case BluetoothAdapter.STATE_OFF:
			AppInstanceData.bluetoothDisabled = true;
			checkForDevices();
			break;
		case BluetoothAdapter.STATE_ON:

			AppInstanceData.bluetoothDisabled = false;
			checkForDevices();
			break;

		}
	}

	/**
	 * turnOffDiscovery also cancels any pending 20-second timer, so its task cannot fire after the
	 * activity is gone.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registerReceiver calls in onCreate.
		this.unregisterReceiver(mReceiver);
		this.unregisterReceiver(bluetoothBroadcastReceiver);
		dismissPairSonarFragment();
		turnOffDiscovery();
	}

	/**
	 * cancelDiscovery here stops only the adapter scan; discoverTimer is left to run until
	 * turnOffDiscovery or its own timeout clears it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// stop the currently loaded URL to prevent audio from playing
		if (helpWebView != null)
		{
			helpWebView.stopLoading();
		}
		if (bluetoothAdapter != null)
		{
			bluetoothAdapter.cancelDiscovery();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		NewCommonFunctions.sendGoogleAnalyticsData(this, "Scan Screen");
	}

	/**
	 * Steps run in a fixed order: the instance data check comes first because later steps read
	 * AppInstanceData, and the history button is updated after checkAndRemoveOldScanData because
	 * it depends on the trimmed sonarRawDataList.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// check if it's okay to refresh our app instance data variables
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);

		// check if bluetooth is available and enabled
		if (!AppInstanceData.bluetoothDisabled)
		{
			checkForDevices();

		}
		else
		{
			// While the disabled flag is set, no enable prompt is started; the title is still
			// refreshed, without an alert when there is no adapter.
			updateSonarAvailabilityStatus(checkForBluetoothConnection(false));
		}

		getLastConnectedSonarMacAddress();

		// update the landscape mode status in our UI
		updateSonarOptions();

		// update which transmit speed (low, med, high) options are selected
		updateSonarSpeed();

		// check if we need to remove older scan data and update our global var
		// if so
		checkAndRemoveOldScanData();

		// check for saved scans and update our history button visibility
		checkForSavedScansAndUpdateHistoryButton();

		// check if we failed all our bluetooth connection attempts
		if (AppInstanceData.didFailAllConnectionAttempts)
		{
			// Cleared before warning, so each failure report produces a single alert.
			AppInstanceData.didFailAllConnectionAttempts = false;

			// alert the user that something went wrong
			warnForFailedAllConnectionAttempts();
		}
		else
		{
			// check if the user has connected via bluetooth at least once
			if (!AppInstanceData.myFhDbHelper.checkIfInstanceHasConnectedToSonar())
			{
				int numberOfSonars = 0;
				if (pairedSonarAdapter != null)
				{
					ArrayList<PairedSonarData> pairedSonars = pairedSonarAdapter.getPairedSonarList();
					if (pairedSonars != null)
					{
						numberOfSonars = pairedSonars.size();
					}
				}
			}
		}

		// check if we need to show our new pairing successful alert
		if (mustAlertForNewPairing)
		{
			// Cleared first, so a later resume does not repeat the congratulation.
			mustAlertForNewPairing = false;
			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.congratulation), getResources().getString(R.string.your_sonar_is_successfully_paired), this, TAG);
		}
	}

	/**
	 * Copies the remembered MAC into AppInstanceData only when it is non-empty, so an empty
	 * database result keeps the previous value; PairedSonarAdapter compares rows against it to
	 * highlight the last connected sonar.
	 */
	private void getLastConnectedSonarMacAddress()
	{
		String lastPairedSonarMacAddress = AppInstanceData.myFhDbHelper.getLastConnectedSonarMacAddress();

		if (CommonFunctions.checkForNonEmptyAndNonNullString(lastPairedSonarMacAddress))
		{
			AppInstanceData.lastPairedSonarMacAddress = lastPairedSonarMacAddress;
		}
	}

	private void warnForFailedAllConnectionAttempts()
	{
		// launch a dialog fragment prompting that everything went wrong...
		dismissAlertFloatingFragment();
		String errorMsg = "50";
		errorMsg += " " + getResources().getString(R.string.attempts_were_made_to_connect_to_your_chosen_sonar);
		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), errorMsg, this, TAG);
	}

	/**
	 * Flips only the flag and the checkbox image; the value is read when FindFishV2Activity is
	 * launched.
	 */
	private void didPressLandscapeMode()
	{
		// toggle the value of is Landscape mode
		this.isLandscapeMode = !this.isLandscapeMode;
		// enable/disable the check box
		updateSonarOptions();
	}

	/**
	 * The checkbox image is the only place the landscape flag is shown; it is re-applied on every
	 * resume.
	 */
	private void updateSonarOptions()
	{
		if (this.isLandscapeMode)
		{
			landscapeModeImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.map_layer_checkbox_checked_41x39));
		}
		else
		{
			landscapeModeImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.map_layer_checkbox_unchecked_41x39));
		}
	}

	// Bluetooth adapter reference
	private BluetoothAdapter	bluetoothAdapter;

	/**
	 * Method responsible for checking that a Bluetooth adapter is available
	 */
	private boolean checkForBluetoothConnection(boolean shouldReportStatus)
	{
		// Checks if Bluetooth is supported on the device.
		if (bluetoothAdapter == null)
		{
			// A null default adapter means the device has no Bluetooth; the alert is shown only
			// when the caller asks for it, and the result is false either way.
			Log.d(TAG, "Device does not support Bluetooth");
			// Device does not support Bluetooth
			if (shouldReportStatus)
			{
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.your_device_does_not_support_bluetooth), this, TAG);
			}
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * With an adapter present, this asks the user to enable Bluetooth if needed and then rebuilds
	 * the title and list; updateSonarAvailabilityStatus re-checks isEnabled itself.
	 */
	private void checkForDevices()
	{
		boolean hasAdapter = checkForBluetoothConnection(true);

		if (hasAdapter)
		{
			if (!bluetoothAdapter.isEnabled())
			{
				// The user's answer arrives in onActivityResult with code REQUEST_ENABLE_BT. The
				// status below is updated right away and shows the disabled text until then.
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, Constants.REQUEST_ENABLE_BT);
			}
			// we should have bluetooth access, so let's check for any available
			// devices

			updateSonarAvailabilityStatus(true);
		}
		else
		{
			// our device does not have bluetooth access
			updateSonarAvailabilityStatus(false);
		}
	}

	/**
	 * Showing the pair button hides the title and clears the paired list, so the button and the
	 * list are not shown together.
	 */
	private void showHidePairFishhunterButton(boolean shouldShow)
	{
		if (shouldShow)
		{
			pairFishhunterRelativeLayout.setVisibility(View.VISIBLE);
			sonarTitleTextView.setVisibility(View.INVISIBLE);
			updatePairedSonars(null);
		}
		else
		{
			pairFishhunterRelativeLayout.setVisibility(View.INVISIBLE);
			sonarTitleTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Picks one of four title texts: no Bluetooth, Bluetooth disabled, paired with sonars, or not
	 * paired. Only the not-paired case shows the pair button.
	 */
	private void updateSonarAvailabilityStatus(boolean bluetoothIsAvailable)
	{
		// check if our device supports bluetooth
		if (!bluetoothIsAvailable)
		{
			sonarTitleTextView.setText(getResources().getString(R.string.your_device_does_not_support_bluetooth));
			updatePairedSonars(null);
			showHidePairFishhunterButton(false);
		}
		else
		{
			// ensure that the adapter is enabled too
			if (!bluetoothAdapter.isEnabled())
			{
				sonarTitleTextView.setText(getResources().getString(R.string.bluetooth_is_disabled));
				updatePairedSonars(null);
				showHidePairFishhunterButton(false);
			}
			else
			{
				Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

				ArrayList<PairedSonarData> pairedSonarList = new ArrayList<PairedSonarData>();

				// If there are paired devices
				if (pairedDevices.size() > 0)
				{
					// Loaded once per refresh and searched for each matching device to attach the
					// user's chosen name.
					ArrayList<ConnectedSonarData> connectedSonars = AppInstanceData.myFhDbHelper.getConnectedSonars();
					// Loop through paired devices
					for (BluetoothDevice device : pairedDevices)
					{
						// check if a FishHunter device
						if (device.getName() != null && device.getName().length() > 11 && device.getName().substring(0, 11).equals("FishHunter_"))
						{
							// A name qualifies only if it is longer than 11 characters and starts
							// with the 11-character prefix, so a name equal to the bare prefix is
							// skipped.
							fishHunterSonarId = device.getName();
							fishHunterSonarMacAddress = device.getAddress();
							PairedSonarData pairedSonarData = new PairedSonarData();
							pairedSonarData.setSonarId(fishHunterSonarId);
							pairedSonarData.setSonarMacAddress(fishHunterSonarMacAddress);
							checkAndAddSonarUserDefinedName(pairedSonarData, connectedSonars);
							pairedSonarList.add(pairedSonarData);
						}
					}
					// Called only when bonded devices exist; with none,
					// showHidePairFishhunterButton(true) below clears the list instead.
					updatePairedSonars(pairedSonarList);
				}
				if (pairedSonarList.size() > 0)
				{
					// update the title text and enable the paired listview now
					sonarTitleTextView.setText(getResources().getString(R.string.your_device_is_paired_with_the_following_sonars));
					showHidePairFishhunterButton(false);
				}
				else
				{
					// we dont have paired any devices, so let's prompt the user
					// to allow us to pair!
					sonarTitleTextView.setText(getResources().getString(R.string.your_device_isnt_paired_with_any_sonars));

					showHidePairFishhunterButton(true);
				}
			}
		}
	}

	/**
	 * Linear search by MAC; the first stored entry with an equal MAC supplies the name. With no
	 * match the name stays unset and the adapter falls back to the sonar id.
	 */
	private void checkAndAddSonarUserDefinedName(PairedSonarData pairedSonarData, ArrayList<ConnectedSonarData> connectedSonars)
	{
		for (int i = 0; i < connectedSonars.size(); ++i)
		{
			if (connectedSonars.get(i).getSonarMacAddress().equals(pairedSonarData.getSonarMacAddress()))
			{
				pairedSonarData.setSonarUserDefinedName(connectedSonars.get(i).getSonarName());
				break;
			}
		}
	}

	/**
	 * A null list detaches the adapter and leaves the list view empty; a non-null list, even an
	 * empty one, gets a fresh PairedSonarAdapter.
	 */
	private void updatePairedSonars(ArrayList<PairedSonarData> pairedSonarList)
	{
		if (pairedSonarList != null)
		{
			// setup and assign the adapter
			pairedSonarAdapter = new PairedSonarAdapter(this, pairedSonarList);
			pairedSonarsListView.setAdapter(pairedSonarAdapter);
		}
		else
		{
			// pass a null adapter
			pairedSonarsListView.setAdapter(null);
		}

		// refresh our listview
		pairedSonarsListView.invalidate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// REQUEST_ENABLE_BT is the request code used in checkForDevices to ask the user to enable
		// Bluetooth. Both outcomes set the global flag, then try to load the help videos.
		if (requestCode == Constants.REQUEST_ENABLE_BT)
		{
			if (resultCode == RESULT_OK)
			{
				AppInstanceData.bluetoothDisabled = false;
				// load the help videos
				checkAndLoadHelpVideos();
			}
			else if (resultCode == RESULT_CANCELED)
			{
				// user has decided not to enable bluetooth for our app
				AppInstanceData.bluetoothDisabled = true;
				Log.d(TAG, "Bluetooth Enable was CANCELED");
				checkAndLoadHelpVideos();
			}
		}
		else if (requestCode == REQUEST_FIND_FISH_ACTIVITY)
		{
			// 1 is Activity.RESULT_FIRST_USER, a custom result from FindFishV2Activity that is
			// treated here as a disconnect.
			if (resultCode == 1)
			{
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.the_sonar_disconnected), this, TAG);
			}
			else if (resultCode == RESULT_OK)
			{
				// The OK branch reads extras from data, so data must be non-null; without either
				// warning extra nothing is shown.
				if (data.hasExtra("WARN_THAT_SONAR_CONNECTION_WAS_LOST"))
				{
					dismissAlertFloatingFragment();
					alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.the_sonar_disconnected), this, TAG);
				}
				else if (data.hasExtra("WARN_THAT_SONAR_CONNECTION_COULD_NOT_BE_ESTABLISHED"))
				{
					// pop up a warning that we couldn't connect
					alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.could_not_connect_to_sonar), this, TAG);
				}
			}
		}
	}

	private void createControlAndReferences()
	{
		txtHeader = (TextView) findViewById(R.id.txtHeader);
		// set title
		txtHeader.setText(R.string.sonar);

		sonarTitleTextView = (TextView) findViewById(R.id.sonarTitleTextView);

		historyImageView = (ImageView) findViewById(R.id.historyImageView);

		historyRelativeLayout = (RelativeLayout) findViewById(R.id.historyRelativeLayout);
		historyRelativeLayout.setVisibility(View.VISIBLE);

		historyImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{
			public boolean onSuccessfulClick()
			{
				didPressHistoryButton();
				return false;
			}
		});

		pairedSonarsListView = (ListView) findViewById(R.id.pairedSonarsListView);

		boolean isProVersion = AppInstanceData.isProVersion;

		// ** default display settings
		helpWebView = (SonarWebView) findViewById(R.id.helpWebView);
		// An initial scale of 1 with overview mode and a wide viewport makes the page fit the view
		// width, and JavaScript is enabled for the embedded video markup loaded later.
		helpWebView.caller = this;
		helpWebView.setInitialScale(1);
		helpWebView.getSettings().setLoadWithOverviewMode(true);
		helpWebView.getSettings().setUseWideViewPort(true);
		helpWebView.getSettings().setJavaScriptEnabled(true);
		helpWebView.setVerticalScrollBarEnabled(false);
		helpWebView.setHorizontalScrollBarEnabled(false);

		helpWebView.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Consumes only ACTION_MOVE, so the page cannot be dragged while taps still reach
				// it.
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});

		helpListView = (ListView) findViewById(R.id.helpListView);

		landscapeModeLinearLayout = (LinearLayout) findViewById(R.id.landscapeModeLinearLayout);
		landscapeModeLinearLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				didPressLandscapeMode();
			}

		});

		landscapeModeImageView = (ImageView) findViewById(R.id.landscapeModeImageView);
		landscapeModeImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{
			public boolean onSuccessfulClick()
			{
				didPressLandscapeMode();
				return false;
			}
		});

		sonarSettingsLinearLayout = (LinearLayout) findViewById(R.id.sonarSettingsLinearLayout);
		sonarSettingsLinearLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				didPressSettings();
			}

		});

		sonarSettingsImageView = (ImageView) findViewById(R.id.sonarSettingsImageView);
		sonarSettingsImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{
			public boolean onSuccessfulClick()
			{
				didPressSettings();
				return false;
			}
		});

		helpDefaultImageView = (ImageView) findViewById(R.id.helpDefaultImageView);

		sonarHelpProgressBar = (ProgressBar) findViewById(R.id.sonarHelpProgressBar);

		helpVideoLinearLayout = (LinearLayout) findViewById(R.id.helpVideoLinearLayout);

		// Tapping anywhere on the video section hides it again.
		helpVideoLinearLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				showHideHelpVideoSection(false);
			}

		});

		permanentlyOnSonarModeImageView = (ImageView) findViewById(R.id.permanentlyOnSonarModeImageView);
		// Shown only when permanentlyOnSonarMode is set at creation; otherwise the layout's own
		// visibility applies.
		if (AppInstanceData.permanentlyOnSonarMode)
		{
			permanentlyOnSonarModeImageView.setVisibility(View.VISIBLE);
		}
		permanentlyOnSonarModeImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{
			public boolean onSuccessfulClick()
			{
				didPressPermanentlyOnSonarButton();
				return false;
			}
		});

		pairFishhunterRelativeLayout = (RelativeLayout) findViewById(R.id.pairFishhunterRelativeLayout);

		pairFishhunterImageView = (ImageView) findViewById(R.id.pairFishhunterImageView);

		pairFishhunterImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{
			@Override
			public boolean onSuccessfulClick()
			{
				didPressPairFishhunter();

				return false;
			}
		});

		lowSpeedImageView = (ImageView) findViewById(R.id.lowSpeedImageView);
		lowSpeedImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{

			@Override
			public boolean onSuccessfulClick()
			{
				// Each speed button stores its value and redraws the labels at once; the value
				// itself lives in AppInstanceData for other screens.
				AppInstanceData.sonarScreenSpeed = 0;

				updateSonarSpeed();

				return false;
			}
		});

		lowSpeedTextView = (TextView) findViewById(R.id.lowSpeedTextView);

		medSpeedImageView = (ImageView) findViewById(R.id.medSpeedImageView);
		medSpeedImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{

			@Override
			public boolean onSuccessfulClick()
			{
				AppInstanceData.sonarScreenSpeed = 1;

				updateSonarSpeed();

				return false;
			}
		});

		medSpeedTextView = (TextView) findViewById(R.id.medSpeedTextView);

		highSpeedImageView = (ImageView) findViewById(R.id.highSpeedImageView);
		highSpeedImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{

			@Override
			public boolean onSuccessfulClick()
			{
				AppInstanceData.sonarScreenSpeed = 2;

				updateSonarSpeed();

				return false;
			}
		});

		highSpeedTextView = (TextView) findViewById(R.id.highSpeedTextView);
	}

	/**
	 * The default case is listed first but matches any value other than 1 and 2, so 0 or an
	 * unexpected value highlights low.
	 */
	@SuppressWarnings("deprecation")
	private void updateSonarSpeed()
	{
		switch (AppInstanceData.sonarScreenSpeed)
		{
		default:
			lowSpeedTextView.setTextColor(this.getResources().getColor(R.color.fishhunter_contest_red));
			medSpeedTextView.setTextColor(this.getResources().getColor(R.color.black));
			highSpeedTextView.setTextColor(this.getResources().getColor(R.color.black));
			break;
		case 1:
			lowSpeedTextView.setTextColor(this.getResources().getColor(R.color.black));
			medSpeedTextView.setTextColor(this.getResources().getColor(R.color.fishhunter_contest_red));
			highSpeedTextView.setTextColor(this.getResources().getColor(R.color.black));
			break;
		case 2:
			lowSpeedTextView.setTextColor(this.getResources().getColor(R.color.black));
			medSpeedTextView.setTextColor(this.getResources().getColor(R.color.black));
			highSpeedTextView.setTextColor(this.getResources().getColor(R.color.fishhunter_contest_red));
			break;
		}
	}

	/**
	 * Toggles the mode and its linked settings: turning it on sets low gain and a transmit timeout
	 * of 1000, and turning it off restores normal gain and 2000.
	 */
	private void didPressPermanentlyOnSonarButton()
	{
		AppInstanceData.isPermanentlyOnSonar = !AppInstanceData.isPermanentlyOnSonar;

		if (AppInstanceData.isPermanentlyOnSonar)
		{
			AppInstanceData.isLowGainSonar = true;
			AppInstanceData.sonarTxTimeout = 1000;
			permanentlyOnSonarModeImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.map_layer_checkbox_checked_41x39));
		}
		else
		{
			AppInstanceData.isLowGainSonar = false;
			AppInstanceData.sonarTxTimeout = 2000;
			permanentlyOnSonarModeImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.map_layer_checkbox_unchecked_41x39));
		}

	}

	/**
	 * INVISIBLE rather than GONE keeps the section's space in the layout when hidden.
	 */
	private void showHideHelpVideoSection(boolean show)
	{
		if (show)
		{
			helpVideoLinearLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			helpVideoLinearLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The history button is visible only when a non-empty scan list was found.
	 */
	private void checkForSavedScansAndUpdateHistoryButton()
	{
		if (sonarRawDataList != null)
		{
			if (sonarRawDataList.size() > 0)
			{
				// ensure that the history image view button is visible
				historyImageView.setVisibility(View.VISIBLE);
			}
			else
			{
				historyImageView.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			historyImageView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns true only when FindFishV2Activity was started. A missing id or MAC returns false
	 * silently, while a disabled adapter sets the global flag and refreshes the title to the
	 * disabled text.
	 */
	private boolean connectToSonarByMacAddress(PairedSonarData pairedSonarData)
	{
		boolean returnValue = false;

		// first, check if our device supports bluetooth
		// check if the adapter is ready
		// if so, launch the sonar screen with the paired sonar data
		if (checkForBluetoothConnection(true))
		{
			if (bluetoothAdapter.isEnabled())
			{
				if (CommonFunctions.checkForNonEmptyAndNonNullString(pairedSonarData.getSonarId()) && CommonFunctions.checkForNonEmptyAndNonNullString(pairedSonarData.getSonarMacAddress()))
				{
					Intent findFishActivityIntent = new Intent(this, FindFishV2Activity.class);
					findFishActivityIntent.putExtra("MODE", "SONAR");
					findFishActivityIntent.putExtra("PAIRED_SONAR_DATA", pairedSonarData);
					findFishActivityIntent.putExtra("IS_LANDSCAPE", this.isLandscapeMode);

					// Started for a result so that onActivityResult can warn about lost or failed
					// connections.
					startActivityForResult(findFishActivityIntent, REQUEST_FIND_FISH_ACTIVITY);

					returnValue = true;
				}
			}
			else
			{
				// set our global data var to reflect the disabled bluetooth
				AppInstanceData.bluetoothDisabled = true;
				updateSonarAvailabilityStatus(true);
			}
		}
		else
		{
			// our device does not have bluetooth access
			updateSonarAvailabilityStatus(false);
		}

		return returnValue;
	}

	/**
	 * Adds the settings fragment only if none is open; it is dropped again when its SAVE action
	 * arrives in performBroadcastAction.
	 */
	private void didPressSettings()
	{
		// launch the fragment to update sonar settings like the sonar sound to
		// alert, and the all-important default depth and salinity values
		if (sonarGlobalSettingsFragment == null)
		{
			sonarGlobalSettingsFragment = new SonarGlobalSettingsFragment();

			sonarGlobalSettingsFragment.callingActivity = this;
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.basic_main_root_layout, sonarGlobalSettingsFragment);
			ft.commit();
		}
	}

	/**
	 * One overlay is closed per back press, in this order of priority; the activity itself is left
	 * only when none is open.
	 */
	@Override
	public void onBackPressed()
	{
		// check if the pair sonar fragment is up, or the sonar sound chooser is
		// up, or the sonar global settings
		// and dismiss accordingly. else, super back-pressed
		if (pairSonarFragment != null)
		{
			dismissPairSonarFragment();
			return; // no more BackPressed Events
		}
		else if (sonarSoundChooserFragment != null)
		{
			dismissSonarSoundChooserFragment();
			return; // no more BackPressed Events
		}
		else if (sonarGlobalSettingsFragment != null)
		{
			sonarGlobalSettingsFragment.saveAndHide();
			return; // no more BackPressed Events
		}
		super.onBackPressed();
	}

	/**
	 * removeFragment is called before the reference is cleared, so a later didPressSettings
	 * creates a new fragment.
	 */
	private void dismissSonarGlobalSettingsFragments()
	{
		if (sonarGlobalSettingsFragment != null)
		{
			sonarGlobalSettingsFragment.removeFragment();
			sonarGlobalSettingsFragment = null;
		}
	}

	private void dismissWeightMeasureFloatingFragment()
	{
		if (weightMeasureFloatingFragment != null)
		{
			weightMeasureFloatingFragment.removeFragment();
			weightMeasureFloatingFragment = null;
		}
	}

	/**
	 * Passes the trimmed file list, which may be null, together with the orientation choice;
	 * unlike sonar mode, no result is expected back.
	 */
	private void didPressHistoryButton()
	{
		// launch next screen
		Intent findFishActivityIntent = new Intent(this, FindFishV2Activity.class);
		findFishActivityIntent.putExtra("MODE", "HISTORY");
		findFishActivityIntent.putStringArrayListExtra("SONAR_RAW_DATA_LIST", sonarRawDataList);
		findFishActivityIntent.putExtra("IS_LANDSCAPE", this.isLandscapeMode);
		startActivity(findFishActivityIntent);
	}

	/**
	 * Opens the FAQ page in WebActivity only when the connectivity check passes; otherwise the
	 * no-connection alert is shown.
	 */
	private void didPressAssistMe()
	{
		if (checkForValidConnection(true))
		{
			Intent helpActivityIntent = new Intent(this, WebActivity.class);
			helpActivityIntent.putExtra("TITLE", getResources().getString(R.string.sonar_faq));
			helpActivityIntent.putExtra("CONTENT_URL", "http://www.vendor.example/sonar-faq");
			helpActivityIntent.putExtra("SCREEN_NAME", "SONAR FAQ");
			startActivity(helpActivityIntent);
		}
	}

	/**
	 * Same connectivity gate as didPressAssistMe, but opens the shop page.
	 */
	private void didPressTellMeMore()
	{
		// launch the shop screen
		// check for a valid connection first

		if (checkForValidConnection(true))
		{
			Intent helpActivityIntent = new Intent(this, WebActivity.class);
			helpActivityIntent.putExtra("TITLE", getResources().getString(R.string.buy_sonar));
			helpActivityIntent.putExtra("CONTENT_URL", "http://www.vendor.example/shop");
			helpActivityIntent.putExtra("SCREEN_NAME", "BUY SONAR SCREEN");
			startActivity(helpActivityIntent);
		}
	}

	/**
	 * Writes 1 or 0 into the isMetric row of t_settings, then reads the stored value back and sets
	 * AppInstanceData.isMetric to whether it equals 1, so the flag ends up matching what the
	 * database holds.
	 */
	private void updateDbForMetric(boolean newValue)
	{
		ContentValues cv = new ContentValues();
		int isMetricValue = 0;
		cv.put("setting_name", "isMetric");
		if (newValue)
		{
			isMetricValue = 1;
			cv.put("setting_value", isMetricValue);
		}
		else
		{
			cv.put("setting_value", isMetricValue);
		}
		AppInstanceData.myFhDbHelper.updateDatabase("t_settings", "setting_name='isMetric'", cv);

		Integer intIsMetric = AppInstanceData.myFhDbHelper.getIntFromDatabase("t_settings", "setting_name='isMetric'", 2);
		AppInstanceData.isMetric = intIsMetric.equals(1);
	}

	/**
	 * Returns the result of IOUtils.checkConnectivity and shows the no-connection alert on failure
	 * only when shouldAlert is true.
	 */
	private boolean checkForValidConnection(boolean shouldAlert)
	{
		boolean validConnection = IOUtils.checkConnectivity(this);

		if (!validConnection)
		{
			if (shouldAlert)
			{
				displayNoConnectionAlert();
			}
			return false;
		}
		else
		{

			return true;
		}
	}

	private void displayNoConnectionAlert()
	{
		dismissAlertFloatingFragment();
		String shortMessage = getResources().getString(R.string.you_need_a_valid_internet_connection);
		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), shortMessage, this, TAG);
	}

	/**
	 * Dispatches on actionString, then on the CALLING_ENTITY, RESULT or function extras. equals is
	 * called directly on those extras, so every sender must supply them.
	 */
	@Override
	public void performBroadcastAction(Context context, Intent intent, String actionString)
	{
		// do the broadcast ones
		if (actionString.equals("ALERT_FRAGMENT_RESULT"))
		{
			// Results from the not-logged-in dialog: YES opens the login fragment when a
			// connection is available, and NO closes the dialog.
			if (intent.getStringExtra("CALLING_ENTITY").equals("DISPLAY_LOGIN_FRAGMENT"))
			{
				String result = intent.getStringExtra("RESULT");
				if (result.equals("YES"))
				{
					// display a dialog to login
					if (checkForValidConnection(true))
					{
						dismissNotLoggedInFloatingFragment();
						loginFloatingFragment = DialogUtils.LoginFragment(R.id.sonarMainRelativeLayout, 50, this, TAG + "_LOGIN_FLOATING_FRAGMENT");
					}
				}
				else if (result.equals("NO"))
				{
					// dismiss this floating fragment
					dismissNotLoggedInFloatingFragment();
				}
				else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))
				{
					// Closes the general alert if one is open, otherwise the not-logged-in dialog,
					// so each message closes one of them.
					if (alertFloatingFragment != null)
					{
						dismissAlertFloatingFragment();
					}
					else if (notLoggedInAlertFloatingFragment != null)
					{
						dismissNotLoggedInFloatingFragment();
					}
				}
			}
			else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG))
			{
				// For alerts created with TAG as their calling entity, both OK and dismiss close
				// the general alert slot.
				String result = intent.getStringExtra("RESULT");
				if (result.equals("OK"))
				{
					dismissAlertFloatingFragment();
				}
				else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))
				{
					dismissAlertFloatingFragment();
				}
			}
			else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_WEIGHT_MEASURE_RESULT"))
			{
				String result = intent.getStringExtra("RESULT");
				// LEFT is the first button, labelled metric in launchWeightMeasureDialog, and
				// RIGHT is imperial. Both persist the choice, close the chooser and ask an open
				// settings fragment to redraw its unit text.
				if (result.equals("LEFT"))
				{
					AppInstanceData.isMetric = true;
					updateDbForMetric(true);

					dismissWeightMeasureFloatingFragment();

					if (sonarGlobalSettingsFragment != null)
					{
						sonarGlobalSettingsFragment.updateWeightMeasureValue();
					}

				}
				else if (result.equals("RIGHT"))
				{
					AppInstanceData.isMetric = false;
					updateDbForMetric(false);

					dismissWeightMeasureFloatingFragment();

					if (sonarGlobalSettingsFragment != null)
					{
						sonarGlobalSettingsFragment.updateWeightMeasureValue();
					}
				}
				else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))
				{
					dismissWeightMeasureFloatingFragment();
				}
			}
		}
		else if (actionString.equals("LOGIN_FLOATING_FRAGMENT"))
		{
			// Success and dismissal both close the login fragment, and both go through the upgrade
			// check in dismissLoginFloatingFragment.
			if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_LOGIN_FLOATING_FRAGMENT"))
			{
				String result = intent.getStringExtra("RESULT");
				if (result.equals("SUCCESS"))
				{
					dismissLoginFloatingFragment();
				}
				else if (result.equals("DISMISS_LOGIN_FLOATING_FRAGMENT"))
				{
					dismissLoginFloatingFragment();
				}
			}
		}
		else if (actionString.equals("DID_RECEIVE_NEW_NOTIFICATION"))
		{
			// Replaces any open general alert with the notification text taken from the message
			// extra.
			dismissAlertFloatingFragment();
			Bundle bundle = intent.getExtras();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.new_notification), bundle.getString("message"), this, TAG);
		}
		else if (actionString.equals("SONAR_GLOBAL_SETTINGS_FRAGMENT"))
		{
			// SAVE removes the settings fragment and clears its reference; CHOOSE_WEIGHT_MEASURE
			// opens the unit chooser over it.
			if (intent.hasExtra("SAVE"))
			{
				dismissSonarGlobalSettingsFragments();
			}
			else if (intent.hasExtra("CHOOSE_WEIGHT_MEASURE"))
			{
				launchWeightMeasureDialog();
			}
		}
		else if (actionString.equals("SONAR_WEB_VIEW_ON_SIZE_CHANGED"))
		{
			// Only the first size change after onCreate loads the help list; later ones are
			// ignored.
			if (didJustLaunch)
			{
				didJustLaunch = false;
				checkAndLoadHelpVideos();
			}
		}
		else if (actionString.equals("DID_FINISH_GETTING_SONAR_HELP_CONTENT"))
		{
			Log.d(TAG, "DID_FINISH_GETTING_SONAR_HELP_CONTENT");

			// our lists are now up-to-date
			sonarHelpProgressBar.setVisibility(View.INVISIBLE);

			// The progress bar is hidden whether or not data arrived; the adapter is rebuilt only
			// when the shared list is non-null.
			if (AppInstanceData.sonarHelpDataList != null)
			{
				// setup and assign the adapter
				sonarHelpDataAdapter = new SonarHelpDataAdapter(this,
						R.layout.list_item_help, AppInstanceData.sonarHelpDataList);
				this.helpListView.setAdapter(this.sonarHelpDataAdapter);

				// refresh the listviews
				helpListView.invalidate();
			}
		}
		else if (actionString.equals("ERROR_NO_STRING"))
		{
			// Only errors from the help content service are handled here; other error entities are
			// ignored.
			if (intent.getStringExtra("ERROR_ENTITY").equals("GetSonarHelpContentIntentService"))
			{
				sonarHelpProgressBar.setVisibility(View.INVISIBLE);
				// display a dialog to the user about what went wrong
				dismissAlertFloatingFragment();
				String shortMessage = getResources().getString(R.string.an_error_occurred_while_trying_to_get_the_help_menu);
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), shortMessage, this, TAG);
			}
		}
		else if (actionString.equals("PAIR_SONAR_FRAGMENT"))
		{
			// START_DISCOVERY restarts discovery and its 20-second timer directly, without the
			// adapter-enabled check that turnOnDiscovery makes.
			String function = intent.getStringExtra("function");
			if (function.equals("DISMISS_PAIR_SONAR_FRAGMENT"))
			{
				dismissPairSonarFragment();
			}
			else if (function.equals("START_DISCOVERY"))
			{
				searchForSonarToPair();
			}
		}
	}

	private void initListViews()
	{
		// initialize the listeners
		helpListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// determine the help data based on the provided position
				SonarHelpData sonarHelpData = sonarHelpDataAdapter.getSonarHelpDataList().get(position);

				// do different things based on whether the help data is a web
				// url or video
				if (sonarHelpData.getHelpType() == 1)
				{
					// create intent for Support Menu Item to be shown with a
					// web view
					Intent helpActivityIntent = new Intent(SonarActivity.this, WebActivity.class);
					// Type 1 items open their content as a URL in WebActivity, type 2 items play
					// in the embedded web view below, and any other type does nothing.
					helpActivityIntent.putExtra("TITLE", sonarHelpData.getHelpItemSubject());
					helpActivityIntent.putExtra("CONTENT_URL", sonarHelpData.getHelpItemContent());
					helpActivityIntent.putExtra("IS_CALLED_FROM_HELP_ACTIVITY", true);
					helpActivityIntent.putExtra("SCREEN_NAME", "HELP ITEM SCREEN");
					startActivity(helpActivityIntent);
				}
				else if (sonarHelpData.getHelpType() == 2)
				{
					// The embed markup is built from the item's content, the view is reset to
					// about:blank, and the markup is then loaded as inline HTML.
					String youtubeString = NewCommonFunctions.getYoutubeLink(sonarHelpData.getHelpItemContent(), helpDefaultImageView);
					helpWebView.loadUrl("about:blank");
					helpWebView.loadData(youtubeString, "text/html", "UTF-8");
					// launch the help video section
					showHideHelpVideoSection(true);
				}
			}
		});

		// The tapped position indexes pairedSonarAdapter's list, which is the adapter currently
		// set on this list view.
		pairedSonarsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// determine the paired sonar data based on the provided position
				PairedSonarData pairedSonarData = pairedSonarAdapter.getPairedSonarList().get(position);

				// connect to the sonar
				connectToSonarByMacAddress(pairedSonarData);

			}
		});

	}

	/**
	 * Static nested adapter, so it gets its Context only through the constructor; it binds
	 * SonarHelpData items to rows of layoutResourceId and keeps a holder in each row's tag.
	 */
	public static class SonarHelpDataAdapter extends BaseAdapter
	{
		Context						context;
		int							layoutResourceId;
		List<SonarHelpData>			sonarHelpDataModelList	= null;

		public SonarHelpDataAdapter(Context context, int layoutResourceId, List<SonarHelpData> sonarHelpDataModelList)
		{
			this.context = context;
			this.layoutResourceId = layoutResourceId;
			this.sonarHelpDataModelList = sonarHelpDataModelList;
		}

		public List<SonarHelpData> getSonarHelpDataList()
		{
			return this.sonarHelpDataModelList;
		}

		@Override
		public int getCount()
		{
			return sonarHelpDataModelList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return sonarHelpDataModelList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids come from hashCode, so they are only as distinct as SonarHelpData's hashCode
			// values.
			return sonarHelpDataModelList.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			HelpHolder helpHolder = null;

			// New rows are inflated and their child views looked up once, with the bold typeface
			// loaded from assets at that time; recycled rows reuse the holder stored in their tag.
			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(layoutResourceId, parent, false);

				helpHolder = new HelpHolder();
				// set the typeface for the title
				Typeface myTypeface = Typeface.createFromAsset(this.context.getAssets(), "asap/Asap-Bold.otf");
				helpHolder.menuNameTextView = (TextView) row.findViewById(R.id.helpMenuNameTextView);
				helpHolder.menuNameTextView.setTypeface(myTypeface);

				helpHolder.menuTypeImageView = (ImageView) row.findViewById(R.id.helpMenuImageView);
				row.setTag(helpHolder);
			}
			else
			{
				helpHolder = (HelpHolder) row.getTag();
			}

			// hide the video icon by default
			helpHolder.menuTypeImageView.setVisibility(View.GONE);

			// update the row data and holder view
			SonarHelpData sonarHelpData = sonarHelpDataModelList.get(position);

			// The icon was reset to GONE just above because a recycled row may still show it from
			// a video item; it is shown again only for type 2. Subjects are upper-cased with the
			// English locale so the result does not depend on the device language.
			if (sonarHelpData != null)
			{
				// update the help item name
				helpHolder.menuNameTextView.setText(sonarHelpData.getHelpItemSubject().toUpperCase(Locale.ENGLISH));

				if (sonarHelpData.getHelpType() == 2)
				{
					// add the video icon
					helpHolder.menuTypeImageView.setVisibility(View.VISIBLE);
				}
			}

			return row;
		}

		/**
		 * Cached child views of one help row, stored as that row's tag.
		 */
		private class HelpHolder
		{
			TextView	menuNameTextView;
			ImageView	menuTypeImageView;
		}
	}

	/**
	 * Row cache for PairedSonarAdapter, stored in each row's tag.
	 */
	private class ViewHolder
	{
		TextView	pairedSonarTextView;
	}

	/**
	 * Its context must be an Activity, because getView casts it to obtain the layout inflater.
	 */
	private class PairedSonarAdapter extends BaseAdapter
	{
		private Context							mContext;
		private ArrayList<PairedSonarData>		pairedSonars			= null;

		public PairedSonarAdapter(Context context, ArrayList<PairedSonarData> pairedSonars)
		{
			this.mContext = context;
			this.pairedSonars = pairedSonars;

		}

		@Override
		public int getCount()
		{
			// Needs a non-null list; updatePairedSonars constructs this adapter only with non-null
			// lists.
			return pairedSonars.size();
		}

		@Override
		public Object getItem(int position)
		{
			return pairedSonars.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return pairedSonars.get(position).hashCode();
		}

		public ArrayList<PairedSonarData> getPairedSonarList()
		{
			return this.pairedSonars;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			ViewHolder viewHolder = null;

			if (row == null)
			{
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				row = inflater.inflate(R.layout.list_item_paired_sonar, parent, false);

				viewHolder = new ViewHolder();

				viewHolder.pairedSonarTextView = (TextView) row.findViewById(R.id.pairedSonarTextView);

				row.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) row.getTag();
			}

			// update the row data and holder view
			PairedSonarData pairedSonarData = pairedSonars.get(position);

			if (pairedSonarData != null)
			{
				// update the sonarId
				String sonarId = pairedSonarData.getSonarId();

				// The label prefers the user-defined name over the device id. The last connected
				// sonar, matched by MAC against AppInstanceData.lastPairedSonarMacAddress, is
				// drawn yellow and every other row white, which also clears an old highlight on
				// recycled rows.
				if (CommonFunctions.checkForNonEmptyAndNonNullString(sonarId))
				{
					if (CommonFunctions.checkForNonEmptyAndNonNullString(pairedSonarData.getSonarUserDefinedName()))
					{
						viewHolder.pairedSonarTextView.setText(pairedSonarData.getSonarUserDefinedName());
					}
					else
					{
						viewHolder.pairedSonarTextView.setText(sonarId);
					}

					if (AppInstanceData.lastPairedSonarMacAddress != null && AppInstanceData.lastPairedSonarMacAddress.equals(pairedSonarData.getSonarMacAddress()))
					{
						viewHolder.pairedSonarTextView.setTextColor(mContext.getResources().getColor(R.color.fishhunter_yellow));
					}
					else
					{
						viewHolder.pairedSonarTextView.setTextColor(mContext.getResources().getColor(R.color.white));
					}
				}
			}

			return row;
		}
	}

	// Create a BroadcastReceiver for ACTION_FOUND
	private final BroadcastReceiver	mReceiver	= new BroadcastReceiver()
												{
													// Handles discovery results and bond changes; it is
													// registered in onCreate and unregistered in
													// onDestroy.
													@Override
													public void onReceive(Context context, Intent intent)
													{
														String action = intent.getAction();
														// When discovery finds a device
														if (BluetoothDevice.ACTION_FOUND.equals(action))
														{
															// when our discovery finds a device, we see if it is one of the FishHunter devices
															BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

															// first, check if are a fishhunter device from the mac address
															String deviceAddress = device.getAddress();
															// Only 17-character addresses with the fixed first
															// three octets are taken. The id is built from the
															// last two octets without colons: for an address
															// ending ":AB:CD", substring(12, 14) gives "AB" and
															// substring(15) gives "CD", so the id is the name
															// prefix followed by "ABCD".
															if (deviceAddress.length() == 17)
															{
																if (deviceAddress.substring(0, 8).equals("00:06:66"))
																{
																	// update our current list of Sonars
																	String sonarId = "FishHunter_" + device.getAddress().substring(12, 14) + device.getAddress().substring(15);

																	if (!CommonFunctions.checkForNonEmptyAndNonNullString(deviceToPairAddress))
																	{
																		AvailableSonarData availableSonarData = new AvailableSonarData();
																		availableSonarData.bluetoothDevice = device;
																		availableSonarData.sonarName = sonarId;
																		updateAvailableSonarList(availableSonarData);
																	}
																}
															}
														}
														else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
														{
															// A finished or failed bond rebuilds the paired
															// list, unless the user has Bluetooth marked as
															// disabled.
															if (!AppInstanceData.bluetoothDisabled)
															{
																checkForDevices();
															}
														}
													}
												};

	/**
	 * Requires both an adapter and an enabled adapter; a disabled adapter produces an alert
	 * instead of discovery.
	 */
	private void turnOnDiscovery()
	{
		boolean hasAdapter = checkForBluetoothConnection(true);
		if (hasAdapter)
		{
			// ensure that the adapter is enabled too
			if (bluetoothAdapter.isEnabled())
			{
				searchForSonarToPair();
			}
			else
			{
				// warn that bluetooth is disabled
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.bluetooth_is_disabled), this, TAG);
			}
		}
	}

	/**
	 * Starting discovery replaces any earlier timer, so only the newest 20-second window can time
	 * out. If there is no adapter or startDiscovery returns false, an alert is shown instead and
	 * no timer is set.
	 */
	private void searchForSonarToPair()
	{

		if (bluetoothAdapter != null && bluetoothAdapter.startDiscovery())
		{
			if (pairSonarFragment != null)
			{
				pairSonarFragment.isDiscovering = true;
			}
			if (discoverTimer != null)
			{
				discoverTimer.cancel();
			}
			discoverTimer = new Timer();
			discoverTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// Runs on the Timer's own thread. Clearing discoverTimer first marks this
					// window as handled, so turnOffDiscovery then finds no timer to cancel.
					if (discoverTimer != null)
					{
						discoverTimer = null;
						discoveryTimeoutDidFinish();
					}
				}
			}, 20000L);// count down
		}
		else
		{
			dismissAlertFloatingFragment();
			String message = getResources().getString(R.string.can_not_discover_bluetooth_devices);
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarMainRelativeLayout, 50, getResources().getString(R.string.sorry), message, this, TAG);
		}
	}

	/**
	 * Public entry point that takes a discovered sonar; the boolean from startPairingProcess is
	 * ignored, and the outcome shows up later through ACTION_BOND_STATE_CHANGED.
	 */
	public void attemptToPair(AvailableSonarData availableSonarData)
	{
		deviceToPair = availableSonarData.bluetoothDevice;
		deviceToPairName = availableSonarData.sonarName;
		// show a toast indicating that we are attempting to pair the
		// device, then start bonding
		startPairingProcess();
	}

	/**
	 * The overlay is added only once, but every press starts discovery again.
	 */
	private void didPressPairFishhunter()
	{
		if (pairSonarFragment == null)
		{
			pairSonarFragment = new PairSonarFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.pairSonarFragmentRelativeLayout, pairSonarFragment);
			ft.commit();
		}
		turnOnDiscovery();
	}

	/**
	 * Stops the adapter scan, cancels a pending timeout and marks the overlay idle; each step
	 * checks for null, so it can run when no adapter, timer or overlay exists.
	 */
	private void turnOffDiscovery()
	{
		Log.d(TAG, "turnOffDiscovery");
		if (bluetoothAdapter != null)
		{
			bluetoothAdapter.cancelDiscovery();
		}
		if (discoverTimer != null)
		{
			discoverTimer.cancel();
			discoverTimer = null;
		}
		// Read once into a local, so the null check and both calls act on the same fragment even
		// if the field is cleared meanwhile.
		PairSonarFragment fragment = pairSonarFragment;
		if (fragment != null)
		{
			fragment.isDiscovering = false;
			fragment.hideProgressBarFromMainThread();
		}
	}

	private void dismissPairSonarFragment()
	{
		if (pairSonarFragment != null)
		{
			pairSonarFragment.removeFragment();
			pairSonarFragment = null;
		}
	}

	/**
	 * Discovered sonars are dropped when no pairing overlay is shown.
	 */
	private void updateAvailableSonarList(AvailableSonarData availableSonarData)
	{
		if (pairSonarFragment != null)
		{
			pairSonarFragment.addAvailableSonarAndUpdateListOnMainThread(availableSonarData);
		}
	}

	/**
	 * Called from the timer thread after 20000 ms. It ends discovery, then sets the overlay title
	 * to the found or none-found text depending on the size of the fragment's availableDevices.
	 */
	private void discoveryTimeoutDidFinish()
	{
		turnOffDiscovery();
		PairSonarFragment fragment = pairSonarFragment;
		if (fragment != null)
		{
			if (fragment.availableDevices.size() > 0)
			{
				String message = getResources().getString(R.string.available_sonars);
				fragment.updateTitleTextFromMainThread(message);
			}
			else
			{
				String message = getResources().getString(R.string.could_not_find_any_sonars);
				fragment.updateTitleTextFromMainThread(message);
			}
		}
	}

	///// SONAR SOUND CHOOSER FUNCTIONS

	public void launchSonarSoundChooserFragment(String soundFileName)
	{
		// Opens at most one chooser and passes the current sound file name under SOUND_FILE_NAME;
		// a second call while one is open does nothing.
		if (sonarSoundChooserFragment == null)
		{
			sonarSoundChooserFragment = new SonarSoundChooserFragment();

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Bundle args = new Bundle();
			args.putString("SOUND_FILE_NAME", soundFileName);
			sonarSoundChooserFragment.setArguments(args);
			ft.add(R.id.basic_main_root_layout, sonarSoundChooserFragment);
			ft.commit();

		}
	}

	/**
	 * Hands the chosen path to the open settings fragment, if any, and always closes the chooser.
	 */
	public void setNewChosenSound(String pathOfRingtone)
	{
		if (sonarGlobalSettingsFragment != null)
		{
			sonarGlobalSettingsFragment.updateSoundFile(pathOfRingtone);
		}
		dismissSonarSoundChooserFragment();
	}

	public void dismissSonarSoundChooserFragment()
	{
		if (sonarSoundChooserFragment != null)
		{
			sonarSoundChooserFragment.removeFragment();
			sonarSoundChooserFragment = null;
		}
	}

	/**
	 * Offline shows a toast; a request already in flight is left alone; with no cached list a
	 * fetch starts; with a cached list, that list is shown at once and a refetch starts unless
	 * didGetLatestSonarHelpList is set.
	 */
	private void checkAndLoadHelpVideos()
	{
		if (checkForValidConnection(false))
		{
			if (AppInstanceData.isBusyGettingSonarHelp)
			{
				// do nothing, wait for the running request to finish
			}
			else
			{
				// check if sonarHelpDataList is up to date
				if (AppInstanceData.sonarHelpDataList == null)
				{
					// we don't have any videos, so get the videos!
					if (checkForValidConnection(false))
					{
						// isBusyGettingSonarHelp is set before startService, so another call does
						// not launch a duplicate request while this one runs.
						AppInstanceData.isBusyGettingSonarHelp = true;
						Intent getSonarHelpIntentService = new Intent(this, GetDataFromServerServices.GetSonarHelpContentIntentService.class);
						startService(getSonarHelpIntentService);
					}
				}
				else
				{
					// our sonarHelpDataList is not null, so we should update
					// the UI with this info!
					if (AppInstanceData.sonarHelpDataList != null)
					{
						// setup and assign the adapter
						sonarHelpDataAdapter = new SonarHelpDataAdapter(this, R.layout.list_item_help, AppInstanceData.sonarHelpDataList);
						helpListView.setAdapter(sonarHelpDataAdapter);

						// refresh the listviews
						helpListView.invalidate();
					}

					// A cached list is refreshed in the background after being shown, so the user
					// sees old items until new data arrives.
					if (!AppInstanceData.didGetLatestSonarHelpList)
					{
						if (checkForValidConnection(false))
						{
							AppInstanceData.isBusyGettingSonarHelp = true;
							Intent getSonarHelpIntentService = new Intent(this, GetDataFromServerServices.GetSonarHelpContentIntentService.class);
							startService(getSonarHelpIntentService);
						}
					}
				}
			}
		}
		else
		{
			NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.no_internet_connection_help_videos_could_not_be_loaded), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Loads a fixed video into the embedded web view, then refreshes the help list the same way as
	 * checkAndLoadHelpVideos.
	 */
	private void launchDefaultHelpVideo()
	{
		// first, check if we have an active internet connection
		if (checkForValidConnection(false))
		{
			String youtubeString = NewCommonFunctions.getYoutubeLink("http://www.youtube.com/v/MSS2Ffb1dzE", helpDefaultImageView);
			helpWebView.loadUrl("about:blank");
			helpWebView.loadData(youtubeString, "text/html", "UTF-8");

			checkAndLoadHelpVideos();
		}
		else
		{
			// tell the user that the help videos could not be loaded
			NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.no_internet_connection_help_videos_could_not_be_loaded), Toast.LENGTH_LONG);
		}

	}

	/**
	 * The left button is metric and the right one imperial; answers come back tagged TAG +
	 * "_WEIGHT_MEASURE_RESULT" and are handled in performBroadcastAction.
	 */
	private void launchWeightMeasureDialog()
	{
		weightMeasureFloatingFragment = DialogUtils.customFloatingFragment(R.id.basic_main_root_layout, 50, getString(R.string.weight_and_measures), getString(R.string.choose_your_measurement_type), getString(R.string.metric), getString(R.string.imperial), this, TAG + "_WEIGHT_MEASURE_RESULT");
	}

	private void dismissNotLoggedInFloatingFragment()
	{
		if (notLoggedInAlertFloatingFragment != null)
		{
			notLoggedInAlertFloatingFragment.removeFragment();
			notLoggedInAlertFloatingFragment = null;
		}
	}

	private void dismissAlertFloatingFragment()
	{
		if (alertFloatingFragment != null)
		{
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}

	/**
	 * Besides removing the login fragment, shows an upgrade toast naming LATEST_FISHHUNTER_VERSION
	 * whenever the NEED_FISHHUNTER_UPGRADE flag is set.
	 */
	private void dismissLoginFloatingFragment()
	{
		if (loginFloatingFragment != null)
		{
			loginFloatingFragment.removeFragment();
			loginFloatingFragment = null;
		}

		if (AppInstanceData.NEED_FISHHUNTER_UPGRADE)
		{
			NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.please_upgrade_to_version) + " " + AppInstanceData.LATEST_FISHHUNTER_VERSION, Toast.LENGTH_LONG);
		}
	}

	/**
	 * A logged-out user gets the not-logged-in dialog, which the DISPLAY_LOGIN_FRAGMENT branch of
	 * performBroadcastAction later closes; a logged-in user goes to NotificationsActivity without
	 * a transition animation, but only when a connection is available.
	 */
	@Override
	public void didPressNotificationBox()
	{
		if (!AppInstanceData.myAppData.getIsUserLoggedIn())
		{
			// login screen
			String alertMessage = getString(R.string.not_logged_in_message_general);
			notLoggedInAlertFloatingFragment = DialogUtils.dialogIsNotLoggedIn(R.id.sonarMainRelativeLayout, 50, alertMessage, this);
		}
		else
		{
			if (checkForValidConnection(true))
			{
				// launch the notifications screen
				startActivity(CommonFunctions.getIntentWithNoTransitionAnimation(this, NotificationsActivity.class));
			}
		}
	}

}
