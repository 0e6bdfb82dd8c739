/*
 * Lists saved bottom-mapping sessions, each stored on disk as a directory named by a number of
 * seconds. From the list the user can open a session in the sonar history view, show its location
 * on a map, or select several and delete them. onResume calls setupData, which reads every session
 * directory through the static file helpers, removes incomplete ones from disk and builds
 * allSessions; the inner adapter then shows that list newest first. Deletion passes through
 * isEditing, the toBeDeleted flags, deleteList and a yes/no floating alert, whose answer comes
 * back as a broadcast handled by the receiver registered in onResume and unregistered in onPause.
 * The static helpers also create sessions and write and read their distance, location and depth
 * text files, and they can be used without an instance.
 */
package com.velnevel.fishhunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.BottomMappingSession;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Besides the screen itself, the static methods set the on-disk layout used for sessions: a root
 * data store, one directory per session, three direction subdirectories holding scan files, and
 * small comma-separated text files.
 */
public class BottomMappingHistoryActivity extends FragmentActivity {
	private static final String TAG = "BottomMappingHistoryActivity";

	/**
	 * The one floating alert currently shown, if any; dismissFragment removes it and clears this
	 * field before a new alert is assigned.
	 */
	private AlertFloatingFragment alertFloatingFragment;

	/**
	 * Read by the adapter's getView to decide whether checkmarks are drawn and tappable, and by
	 * the row click listener to ignore taps that would open a session.
	 */
	boolean isEditing;
	private TextView titleTextView;
	private ImageView backButtonImageView;
	private ImageView doneImageView;
	private ImageView editImageView;


	private ImageView mapButtonImageView;
	private ListView bottomMappingHistoryListView;
	private BottomMappingAdapter adapter;
	/**
	 * Sessions in ascending directory-name order, so the oldest comes first; the list view shows
	 * them reversed.
	 */
	private ArrayList<BottomMappingSession> allSessions;
	/**
	 * Snapshot of the sessions flagged toBeDeleted, taken when delete is pressed and used once the
	 * confirmation answer arrives.
	 */
	private ArrayList<BottomMappingSession> deleteList;

	/**
	 * A new receiver is created on each resume and unregistered on each pause.
	 */
	BroadcastReceiver mReceiver;
	private RelativeLayout backButtonRelativeLayout;
	private RelativeLayout deleteImagesRelativeLayout;
	private RelativeLayout editRelativeLayout;
	private RelativeLayout doneRelativeLayout;
	private ImageView deleteImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_mapping_history);
		// Runs after setContentView because the alert it may show is attached to a view in this
		// layout.
		decodeExtras();
		// The list is not filled here; onResume calls setupData, so the list is rebuilt each time
		// the screen comes back into view.
		createControlReferences();
	}

	/**
	 * Rebuilds allSessions from disk on every call and prunes along the way: a session missing
	 * scan files in any direction directory is deleted and skipped, and so is one with a positive
	 * distance but no readable depth pair. A session whose distance is 0 is still listed, but its
	 * location and depths are not read and keep their defaults.
	 */
	private void setupData(){
		allSessions = new ArrayList<>();

		List<String> sessions = BottomMappingHistoryActivity.getBottomMappingSessionsInOrder(this);
		if(sessions.size() > 0) {
			for(int i = 0; i < sessions.size(); i++) {
				String currentSessionName = sessions.get(i);
				// checkIfEmptyDirectories is true when the centre, left or right directory has no
				// files; such a session is deleted from disk and not listed.
				if(BottomMappingHistoryActivity.checkIfEmptyDirectories(currentSessionName, getApplicationContext()))
					BottomMappingHistoryActivity.deleteSingleBottomMapSession(getApplicationContext(), currentSessionName);
				else {
					BottomMappingSession newSession = new BottomMappingSession();
					// Each session directory name must be a decimal number of seconds, or
					// parseLong throws; for example "1600000000" becomes a Date 1600000000000 ms
					// after the epoch.
					long seconds = Long.parseLong(currentSessionName);
					newSession.startTime = new Date(seconds*1000);
					newSession.distanceInMeters = getBottomMappingDistance(currentSessionName, this);
					newSession.sessionDirectoryName = currentSessionName;
					// Location and depth are read only for sessions with a positive recorded
					// distance.
					if(newSession.distanceInMeters > 0) {
						newSession.location = getBottomMappingLocation(currentSessionName, this);
						ArrayList<Float> depths = getBottomMappingMinMaxDepth(currentSessionName, this);
						// An empty list means depthFile was missing or empty; its first value is
						// the minimum and its second the maximum.
						if(depths != null && depths.size() > 1) {
							newSession.minDepth = depths.get(0);
							newSession.maxDepth = depths.get(1);
						}
						else {
							BottomMappingHistoryActivity.deleteSingleBottomMapSession(getApplicationContext(), currentSessionName);
							// Skips the add below, so the deleted session is not shown.
							continue;
						}
					}
					allSessions.add(newSession);
				}
			}
		}

		// The new adapter is given the same list object that allSessions now refers to.
		adapter = new BottomMappingAdapter(this, allSessions);
		bottomMappingHistoryListView.setAdapter(adapter);
		bottomMappingHistoryListView.invalidate();
	}

	/**
	 * The extra is set by exampleForCreatingNewSession once the session limit is reached; the
	 * alert is tagged with TAG so its result broadcast matches the TAG branch of
	 * performBroadcastAction.
	 */
	private void decodeExtras() {
		if (getIntent().hasExtra("PROMPT_FOR_MAXIMUM_REACHED")){
			dismissFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.bottomMappingHistoryMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_delete_at_least_one_bottom_map_to_add_new_one), this, TAG);

		}
	}

	private void createControlReferences() {
		titleTextView = (TextView) findViewById(2131299125);
		titleTextView.setText(R.string.bottom_mapping);

		backButtonRelativeLayout = (RelativeLayout)findViewById(2131296430);
		backButtonRelativeLayout.setVisibility(View.VISIBLE);
		backButtonImageView = (ImageView) findViewById(2131296429);
		backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				didPressBackButton();
				return false;
			}
		});

		editRelativeLayout = (RelativeLayout)findViewById(R.id.editRelativeLayout);

		editImageView = (ImageView) findViewById(R.id.editImageView);
		editRelativeLayout.setVisibility(View.VISIBLE);
		editImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				didPressEdit();
				return false;
			}
		});

		doneImageView = (ImageView) findViewById(R.id.doneImageView);
		doneRelativeLayout = (RelativeLayout)findViewById(R.id.doneRelativeLayout);
		doneImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				didPressDone();
				return false;
			}
		});

		deleteImagesRelativeLayout = (RelativeLayout)findViewById(R.id.deleteImagesRelativeLayout);
		// The delete control stays hidden until didPressEdit shows it.
		deleteImagesRelativeLayout.setVisibility(View.GONE);
		deleteImageView = (ImageView) findViewById(R.id.deleteImageView);
		deleteImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				didPressDelete();
				return false;
			}
		});

		bottomMappingHistoryListView = (ListView)findViewById(R.id.bottomMappingHistoryListView);
		bottomMappingHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are shown newest first, so the position is mirrored into allSessions; with
				// 5 sessions, position 0 maps to index 4, the newest.
				int index = allSessions.size()-1 - position;
				BottomMappingSession clickedSession = allSessions.get(index);
				if(clickedSession != null) {
					// In edit mode a row tap does nothing; selection happens only through the
					// row's checkmark.
					if(!isEditing) {
						// didClickSingleSession attaches the sorted scan file lists for the three
						// directions to the session before it is passed on.
						BottomMappingSession setupSession = BottomMappingHistoryActivity.this.didClickSingleSession(clickedSession);
						if(setupSession != null)
							connectToBottomMappingHistorySonar(setupSession);
					}
				}
			}
		});

		mapButtonImageView = (ImageView)findViewById(R.id.mapButtonImageView);
		mapButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				// show the bottom mapped map view
				Intent bottomMapActivity = new Intent(BottomMappingHistoryActivity.this, BottomMappingMapActivity.class);
				startActivity(bottomMapActivity);
				return false;
			}
		});
	}

	/**
	 * Shows a progress dialog, switches the shared mode flags to bottom mapping only, and starts
	 * the sonar screen in history mode with this session and, if known, its location as extras.
	 */
	private void connectToBottomMappingHistorySonar(BottomMappingSession session) {
		NewCommonFunctions.launchProgressDialog(this, getResources().getString(R.string.preparing_the_view));

		// These flags are static state shared with other screens; of the seven set here, only the
		// bottom-mapping one is set to true.
		AppInstanceData.isRawDataOn = false;
		AppInstanceData.isFishViewOn = false;
		AppInstanceData.isIceFishingOn = false;
		AppInstanceData.isBottomMappingOn = true;
		AppInstanceData.isBottomContourOn = false;
		AppInstanceData.isDirectionalOn = false;
		AppInstanceData.isBathymetricMapOn = false;

		Intent findFishActivity = new Intent(this, FindFishV2Activity.class);
		findFishActivity.putExtra("MODE", "BOTTOM_MAPPING_HISTORY");
		findFishActivity.putExtra("SONAR_BOTTOM_MAPPING_SESSION", session);

		// The location extra is added only when locationFile was parsed for this session.
		if(session.location != null)
			findFishActivity.putExtra("SONAR_BOTTOM_MAPPING_LOCATION", session.location);

		findFishActivity.putExtra("IS_LANDSCAPE", true);
		findFishActivity.putExtra("IS_ICE_FISHING_MODE", false);
		findFishActivity.putExtra("CONNECTION_MODE", 1);
		findFishActivity.putExtra("WIFI_MODE", 0);

		startActivity(findFishActivity);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground = false;
		unregisterReceiver();
	}

	@Override
	public void onStart() {
		super.onStart();
		NewCommonFunctions.sendGoogleAnalyticsData(this, "Bottom Mapping History Screen");
	}

	/**
	 * Registration here pairs with unregistration in onPause, and setupData reloads the list from
	 * disk each time the screen resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		AppInstanceData.isAppInForeground = true;
		setupData();
	}

	/**
	 * Listens on the app's own broadcast action and passes each message to performBroadcastAction.
	 */
	private void registerReceiver() {
		// Register the receiver for broadcast intents
		IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts without a "broadcastAction" extra are ignored.
				String broadcastAction = intent.getStringExtra("broadcastAction");
				if (broadcastAction != null){
					performBroadcastAction(context, intent, broadcastAction);
				}
			}
		};
		// Registered as not exported, so broadcasts from other apps are not delivered to it.
		ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Calls the Activity overload that takes the receiver; this private method has no parameters,
	 * so the two do not clash.
	 */
	private void unregisterReceiver() {
		unregisterReceiver(mReceiver);
	}

	/**
	 * Handles two actions. An alert result is routed by its CALLING_ENTITY: the delete
	 * confirmation deletes on "YES" and closes on "NO" or dismissal, while alerts tagged with TAG
	 * close on "OK" or dismissal. A new notification replaces any open alert with an OK alert
	 * showing the message.
	 */
	public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
		if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")){
			if (intent.hasExtra("CALLING_ENTITY")){
				if (intent.getStringExtra("CALLING_ENTITY").equals("BottomMappingHistoryActivity_DELETE_BOTTOM_MAPS")){
					String result = intent.getStringExtra("RESULT");
					if (result.equals("YES")){
						// Deletion runs before the alert closes, and it reloads the list itself.
						deleteSelectedBottomMaps();
						// Close Fragment
						dismissFragment();
					}
					else if (result.equals("NO")){
						dismissFragment();
					}
					else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
						dismissFragment();
					}
				}
				else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)){
					String result = intent.getStringExtra("RESULT");
					if (result.equals("OK") || result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
						dismissFragment();
					}
				}
			}            
		}
		else if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")){
			// Closes any current alert first so only one floating alert is tracked at a time.
			dismissFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.bottomMappingHistoryMainRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, TAG);
		}        
	}

	/**
	 * Clearing the field makes repeated calls harmless, since later calls find null and do
	 * nothing.
	 */
	private void dismissFragment() {
		if (alertFloatingFragment != null){
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}        
	}

	private void didPressBackButton() {
		onBackPressed();
	}

	/**
	 * Collects every flagged session into deleteList. If there are any, it asks for confirmation
	 * with an entity string that performBroadcastAction matches; otherwise it shows a short toast.
	 */
	private void didPressDelete() {
		deleteList = new ArrayList<>();
		if(allSessions.size() > 0){
			for (BottomMappingSession aBottomMappingSession : allSessions){
				if (aBottomMappingSession != null && aBottomMappingSession.toBeDeleted){
					deleteList.add(aBottomMappingSession);
				}
			}
		}

		if(deleteList.size() > 0)
			alertFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.bottomMappingHistoryMainRelativeLayout, 50, getResources().getString(R.string.delete) + "?", getResources().getString(R.string.are_you_sure_you_want_to_delete_these_bottom_maps), this, "BottomMappingHistoryActivity_DELETE_BOTTOM_MAPS");
		else
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.nothing_to_delete), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Deletes each flagged session directory, logging a failure and carrying on with the rest,
	 * then rebuilds the list from disk so the list shows what actually remains. Does nothing if
	 * delete was never pressed.
	 */
	private void deleteSelectedBottomMaps() {
		if(deleteList != null) {
			for(BottomMappingSession currentDelete : deleteList){
				if(currentDelete != null && currentDelete.toBeDeleted)
					if(!BottomMappingHistoryActivity.deleteSingleBottomMapSession(getApplicationContext(), currentDelete.sessionDirectoryName))
						Log.e(TAG, "deleteSelectedBottomMaps FAILURE");
			}

			setupData();
		}
	}

	/**
	 * Returns true only when the name is non-empty, the session directory exists and the recursive
	 * delete succeeds; a directory that is already missing yields false without a log.
	 */
	public static boolean deleteSingleBottomMapSession(Context context, String sessionDirectoryName) {
		if(CommonFunctions.checkForNonEmptyAndNonNullString(sessionDirectoryName)) {
			File sessionDirectory = BottomMappingHistoryActivity.getBottomMappingSessionDirectory(sessionDirectoryName, context);
			if(sessionDirectory.exists())
				if(NewCommonFunctions.deleteDirectoryRecursively(sessionDirectory))
					return true;
				else
					Log.e(TAG, "deleteSingleBottomMapSession FAILURE");
		}

		return false;
	}

	/**
	 * Same as deleteSingleBottomMapSession but takes the directory itself; a null or missing
	 * directory yields false.
	 */
	public static boolean deleteSingleBottomMapSessionFromFile(Context context, File sessionDirectory) {
		if(sessionDirectory != null && sessionDirectory.exists())
			if(NewCommonFunctions.deleteDirectoryRecursively(sessionDirectory))
				return true;
			else
				Log.e(TAG, "deleteSingleBottomMapSession FAILURE");

		return false;
	}

	/**
	 * Leaves edit mode. The toBeDeleted flags are not cleared, so entering edit mode again shows
	 * earlier selections until setupData rebuilds the list.
	 */
	private void didPressDone() {
		isEditing = false;
		deleteImagesRelativeLayout.setVisibility(View.GONE);
		editRelativeLayout.setVisibility(View.VISIBLE);
		doneRelativeLayout.setVisibility(View.INVISIBLE);
		// The rows are bound again so they hide their checkmarks
		bottomMappingHistoryListView.invalidateViews();
	}

	/**
	 * Loads the sorted scan files for left (1), centre (0) and right (2) and stores them on the
	 * clicked session object itself, which is also the entry held in allSessions.
	 */
	private BottomMappingSession didClickSingleSession(BottomMappingSession clickedSession) {
		if(clickedSession != null) {
			ArrayList<File> leftRsdFileList = getBottomMappingScanFilesInOrder(clickedSession.sessionDirectoryName, getApplicationContext(), 1);
			ArrayList<File> centreRsdFileList = getBottomMappingScanFilesInOrder(clickedSession.sessionDirectoryName, getApplicationContext(), 0);
			ArrayList<File> rightRsdFileList = getBottomMappingScanFilesInOrder(clickedSession.sessionDirectoryName, getApplicationContext(), 2);

			if(leftRsdFileList != null && centreRsdFileList != null && rightRsdFileList != null) {
				clickedSession.leftRsdFileList = leftRsdFileList;
				clickedSession.centreRsdFileList = centreRsdFileList;
				clickedSession.rightRsdFileList = rightRsdFileList;
			}
			else
				clickedSession = null;
		}
		else
			clickedSession = null;

		Log.d(TAG, "didClickSingleSession " + clickedSession.toString());

		return clickedSession;
	}

	/**
	 * Enters edit mode: shows the delete and done controls and hides edit.
	 */
	private void didPressEdit() {
		isEditing = true;
		deleteImagesRelativeLayout.setVisibility(View.VISIBLE);
		editRelativeLayout.setVisibility(View.INVISIBLE);
		doneRelativeLayout.setVisibility(View.VISIBLE);
		// The rows are bound again so they show their checkmarks
		bottomMappingHistoryListView.invalidateViews();
	}

	/**
	 * Opens the map screen centred on the session location, at the zoom level for a 500 m radius,
	 * with the session start time as text.
	 */
	private void didClickLocationMap(BottomMappingSession clickedSession) {
		if(clickedSession != null && clickedSession.location != null) {
			Intent intent = new Intent(this, PinDetailsMapViewActivity.class);
			intent.putExtra("BOTTOM_MAPPING_POSITION", clickedSession.location);
			intent.putExtra("BOTTOM_MAPPING_ZOOM_LEVEL", NewCommonFunctions.getZoomLevelFromRadiusInMeters(500.0));
			intent.putExtra("BOTTOM_MAPPING_DATE_TIME", NewCommonFunctions.getDateTimeStringFromDate(clickedSession.startTime));
			startActivity(intent);
		}
	}

	/**
	 * index is already an allSessions index, mirrored by the caller. Toggles the flag, and
	 * notifyDataSetChanged re-binds the rows so the checkmark image follows.
	 */
	private void didClickCheckmark(int index) {
		BottomMappingSession clickedSession = allSessions.get(index);
		if(clickedSession != null) {
			clickedSession.toBeDeleted = !clickedSession.toBeDeleted;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Counts every session subdirectory, including incomplete ones that setupData has not yet
	 * pruned; 100 or more counts as the limit reached. Listing also creates the root data store if
	 * it is missing.
	 */
	public static boolean checkForMaximumBottomMappingSessions(Context context) {
		boolean toReturn = false;

		List<String> sessions = getBottomMappingSessionsInOrder(context);
		if(sessions.size() >= 100)
			toReturn = true;

		return toReturn;
	}

	/**
	 * Creates the session directory and its Left, Centre and Right subdirectories, and returns the
	 * session directory, or null if it already exists. When external storage is not mounted, the
	 * lookup yields the cache directory, which exists, so null is returned.
	 */
	public static File createNewBottomMappingSession(Context context, String newSessionName) {
		File toReturn = BottomMappingHistoryActivity.getBottomMappingSessionDirectory(newSessionName, context);

		if(!toReturn.exists()) {
			try {
				toReturn.mkdirs();

				try {
					// Direction codes: 1 is Left, 0 is Centre, 2 is Right, as mapped in
					// getBottomMappingSessionDirectionDirectory.
					File leftDir = BottomMappingHistoryActivity.getBottomMappingSessionDirectionDirectory(newSessionName, 1, context);
					leftDir.mkdirs();

					try {
						File centreDir = BottomMappingHistoryActivity.getBottomMappingSessionDirectionDirectory(newSessionName, 0, context);
						centreDir.mkdirs();
						try {
							File rightDir = BottomMappingHistoryActivity.getBottomMappingSessionDirectionDirectory(newSessionName, 2, context);
							rightDir.mkdirs();
						}
						catch(Exception exception) {
							exception.printStackTrace();
						}
					}
					catch(Exception exception) {
						exception.printStackTrace();
					}
				}
				catch(Exception exception) {
					exception.printStackTrace();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		else {
			Log.e(TAG, "ErrorDialog in createNewBottomMappingSession newSessionName already exists");
			return null;
		}

		return toReturn;
	}

	/**
	 * When external storage is not mounted, this reports whether the cache directory exists rather
	 * than checking a session.
	 */
	public static boolean checkIfBottomMappingSessionExists(Context context, String sessionName) {
		boolean toReturn;

		File appDir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCard = Environment.getExternalStorageDirectory();
			appDir = new File(sdCard, "data/BottomMappingDataStore/" + sessionName);
		}
		else
			appDir = context.getCacheDir();

		toReturn = appDir.exists();

		return toReturn;
	}

	/**
	 * Root under which every session directory lives. It is created if missing, and the cache
	 * directory is used when external storage is not mounted.
	 */
	public static File getBottomMappingDataStoreCacheDir(Context context) {
		File appDir = null;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCard = Environment.getExternalStorageDirectory();
			appDir = new File(sdCard, "data/BottomMappingDataStore");
		}
		else
			appDir = context.getCacheDir();

		if (!appDir.exists())
			try {
				appDir.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}

		return appDir;
	}

	/**
	 * Only builds the path; nothing is created on disk.
	 */
	public static File getBottomMappingSessionDirectory(String sessionName, Context context) {
		File toReturn = null;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCard = Environment.getExternalStorageDirectory();
			toReturn = new File(sdCard, "data/BottomMappingDataStore/" + sessionName);
		}
		else
			toReturn = context.getCacheDir();

		return toReturn;
	}

	/**
	 * Any direction other than 1 or 2 maps to Centre. For example, session "1600000000" with
	 * direction 2 gives data/BottomMappingDataStore/1600000000/Right under the external storage
	 * root.
	 */
	public static File getBottomMappingSessionDirectionDirectory(String sessionName, int direction, Context context) {
		String state = Environment.getExternalStorageState();
		File directoryToReturn = null;

		String directionText = "Centre";
		if(direction == 1)
			directionText = "Left";
		else if(direction == 2)
			directionText = "Right";

		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File sdCardDirectory = Environment.getExternalStorageDirectory();
			directoryToReturn = new File(sdCardDirectory, "data/BottomMappingDataStore/" + sessionName + "/" + directionText);
		}
		else
			directoryToReturn = context.getCacheDir();

		return directoryToReturn;
	}

	/**
	 * Overwrites distanceFile with the float as text, for example 123.5f gives "123.5". Returns
	 * true only if the write succeeded; the session directory must already exist for the file to
	 * be created.
	 */
	public static boolean setBottomMappingDistance(String sessionName, Context context, float distanceToSet) {
		boolean toReturn = false;

		File appDir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCard = Environment.getExternalStorageDirectory();
			appDir = new File(sdCard, "data/BottomMappingDataStore/" + sessionName + "/distanceFile");
		}
		else
			appDir = context.getCacheDir();

		if(!appDir.exists())
			try {
				appDir.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		try {
			// The false flag truncates, so the file always holds only the latest value.
			FileOutputStream distanceFileOutputStream = new FileOutputStream(appDir, false);
			try {
				distanceFileOutputStream.write(String.valueOf(distanceToSet).getBytes());
				toReturn = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				try {
					distanceFileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		return toReturn;
	}

	/**
	 * Overwrites locationFile with "latitude,longitude", for example 45.5f and -73.25f give
	 * "45.5,-73.25", which getBottomMappingLocation splits on the comma.
	 */
	public static boolean setBottomMappingLocation(String sessionName, Context context, float latitude, float longitude) {
		boolean toReturn = false;

		File appDir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCard = Environment.getExternalStorageDirectory();
			appDir = new File(sdCard, "data/BottomMappingDataStore/" + sessionName + "/locationFile");
		}
		else
			appDir = context.getCacheDir();

		if(!appDir.exists())
			try {
				appDir.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		String locationString = "" + latitude + "," + longitude;
		try {
			FileOutputStream distanceFileOutputStream = new FileOutputStream(appDir, false);
			try {
				distanceFileOutputStream.write(locationString.getBytes());
				toReturn = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				try {
					distanceFileOutputStream.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		return toReturn;
	}

	/**
	 * Overwrites depthFile with "min,max", for example 2.0f and 15.5f give "2.0,15.5";
	 * getBottomMappingMinMaxDepth reads the values back in that order.
	 */
	public static boolean setBottomMappingMinMaxDepth(String sessionName, Context context, float min, float max) {
		boolean toReturn = false;

		File appDir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCard = Environment.getExternalStorageDirectory();
			appDir = new File(sdCard, "data/BottomMappingDataStore/" + sessionName + "/depthFile");
		}
		else
			appDir = context.getCacheDir();

		if(!appDir.exists())
			try {
				appDir.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		String depthString = "" + min + "," + max;
		try {
			FileOutputStream distanceFileOutputStream = new FileOutputStream(appDir, false);
			try {
				distanceFileOutputStream.write(depthString.getBytes());
				toReturn = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				try {
					distanceFileOutputStream.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		return toReturn;
	}

	/**
	 * Returns 0 when the file is missing or empty, which setupData treats as a session with no
	 * location or depth. readFile adds a trailing newline, and Float.parseFloat trims whitespace,
	 * so "123.5\n" parses to 123.5.
	 */
	public static float getBottomMappingDistance(String sessionName, Context context) {
		float toReturn = 0;

		File appDir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCard = Environment.getExternalStorageDirectory();
			appDir = new File(sdCard, "data/BottomMappingDataStore/" + sessionName + "/distanceFile");
		}
		else
			appDir = context.getCacheDir();

		if(appDir.exists())
			try {
				String fileContents = readFile(appDir.getPath());
				if(CommonFunctions.checkForNonEmptyAndNonNullString(fileContents))
					toReturn = Float.parseFloat(fileContents);
			} catch (IOException e) {
				e.printStackTrace();
			}

		return toReturn;
	}

	/**
	 * Returns null when locationFile is missing or empty. "45.5,-73.25\n" splits into "45.5" and
	 * "-73.25\n", and the trailing newline is trimmed by parseFloat.
	 */
	public static LatLng getBottomMappingLocation(String sessionName, Context context) {
		LatLng toReturn = null;

		File appDir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCard = Environment.getExternalStorageDirectory();
			appDir = new File(sdCard, "data/BottomMappingDataStore/" + sessionName + "/locationFile");
		}
		else
			appDir = context.getCacheDir();

		if(appDir.exists())
			try {
				String fileContents = readFile(appDir.getPath());
				if(CommonFunctions.checkForNonEmptyAndNonNullString(fileContents)) {
					String[] latLng = fileContents.split(",");
					float latitude = Float.parseFloat(latLng[0]);
					float longitude = Float.parseFloat(latLng[1]);

					toReturn = new LatLng(latitude, longitude);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		return toReturn;
	}

	/**
	 * Returns an empty list, not null, when depthFile is missing or empty; otherwise it returns
	 * [min, max].
	 */
	public static ArrayList<Float> getBottomMappingMinMaxDepth(String sessionName, Context context) {
		ArrayList<Float> toReturn = new ArrayList<>();

		File appDir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCard = Environment.getExternalStorageDirectory();
			appDir = new File(sdCard, "data/BottomMappingDataStore/" + sessionName + "/depthFile");
		}
		else
			appDir = context.getCacheDir();

		if(appDir.exists())
			try {
				String fileContents = readFile(appDir.getPath());
				if(CommonFunctions.checkForNonEmptyAndNonNullString(fileContents)) {
					String[] depths = fileContents.split(",");
					float min = Float.parseFloat(depths[0]);
					float max = Float.parseFloat(depths[1]);

					toReturn.add(min);
					toReturn.add(max);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		return toReturn;
	}

	/**
	 * Returns only subdirectory names, sorted as strings. Names with the same number of digits
	 * sort in time order, but "999" sorts after "1000". If the root cannot be listed, the result
	 * is empty.
	 */
	public static ArrayList<String> getBottomMappingSessionsInOrder(Context context) {
		ArrayList<String> toReturn = new ArrayList<>();

		File appDir = getBottomMappingDataStoreCacheDir(context);
		File[] files = appDir.listFiles();

		if(files != null) {
			for (int index = 0; index < files.length; index++) {
				File currentFile = files[index];
				if(currentFile.isDirectory())
					toReturn.add(currentFile.getName());
			}

			if(toReturn.size() > 0)
				Collections.sort(toReturn);
			else
				toReturn = new ArrayList<>();
		}

		return toReturn;
	}

	/**
	 * Reads each name plus ".rsd" from the direction directory into an array sized to the file
	 * length. A file that fails to open or read is skipped, so the result can be shorter than
	 * names and its positions then no longer line up with names.
	 */
	public static ArrayList<byte[]> getScanByteArrayListForNames(String sessionDirectory, Context context, int direction, ArrayList<String> names) {
		ArrayList<byte[]> rsdContentArray = new ArrayList<>();


		for(int index = 0; index < names.size(); index++) {
			File rsdFile = new File(getBottomMappingSessionDirectionDirectory(sessionDirectory, direction, context), names.get(index) + ".rsd");
			// The long length is cast to int for the array size.
			int size = (int)rsdFile.length();

			byte[] bytes = new byte[size];

			try {
				BufferedInputStream buf = new BufferedInputStream(new FileInputStream(rsdFile));

				buf.read(bytes, 0, bytes.length);
				buf.close();

				rsdContentArray.add(bytes);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return rsdContentArray;
	}

	/**
	 * Keeps only ".rsd" files and strips everything from the first dot, so "0005.rsd" gives
	 * "0005"; the names are sorted as strings.
	 */
	public static ArrayList<String> getBottomMappingScanFilenamesInOrder(String sessionName, Context context, int direction) {
		ArrayList<String> toReturn = new ArrayList<>();

		File appDir = getBottomMappingSessionDirectionDirectory(sessionName, direction, context);
		File[] files = appDir.listFiles();

		if(files != null) {
			for (int index = 0; index < files.length; index++) {
				File currentFile = files[index];
				if(currentFile.getName().endsWith(".rsd"))
					toReturn.add(currentFile.getName().split("\\.")[0]);
			}

			if(toReturn.size() > 0)
				Collections.sort(toReturn);
			else
				toReturn = new ArrayList<>();
		}

		return toReturn;
	}

	/**
	 * Unlike the filename variant, every file in the direction directory is included, with no
	 * extension filter, and the files are sorted by File's path comparison. A missing or empty
	 * directory gives an empty list.
	 */
	public static ArrayList<File> getBottomMappingScanFilesInOrder(String sessionName, Context context, int direction) {
		ArrayList<File> rsdFileList = new ArrayList<>();

		File sessionDirectionDirectory = getBottomMappingSessionDirectionDirectory(sessionName, direction, context);
		File[] files = sessionDirectionDirectory.listFiles();

		if(files != null && files.length > 0) {
			for(int index = 0; index < files.length; index++)
				rsdFileList.add(new File(sessionDirectionDirectory, files[index].getName()));

			if(rsdFileList.size() > 0)
				Collections.sort(rsdFileList);
			else
				rsdFileList = new ArrayList<>();
		}

		return rsdFileList;
	}

	/**
	 * Each line is followed by "\n", so a single-line file holding "1.5" returns "1.5\n"; the
	 * reader is closed even if reading throws.
	 */
	private static String readFile(String filePath) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		try {
			StringBuilder stringBuilder = new StringBuilder();
			String line = reader.readLine();

			while (line != null) {
				stringBuilder.append(line);
				stringBuilder.append("\n");
				line = reader.readLine();
			}

			return stringBuilder.toString();
		}
		finally {
			reader.close();
		}
	}

	/**
	 * True as soon as one direction directory has no files, checked in the order centre, left,
	 * right; later directions are not listed once one is empty.
	 */
	public static boolean checkIfEmptyDirectories(String sessionName, Context context) {
		boolean toReturn = false;

		ArrayList<File> centreRsdFileList = getBottomMappingScanFilesInOrder(sessionName, context, 0);
		if(centreRsdFileList == null || centreRsdFileList.size() == 0)
			toReturn = true;
		else {
			ArrayList<File> leftRsdFileList = getBottomMappingScanFilesInOrder(sessionName, context, 1);
			if(leftRsdFileList == null || leftRsdFileList.size() == 0)
				toReturn = true;
			else {
				ArrayList<File> rightRsdFileList = getBottomMappingScanFilesInOrder(sessionName, context, 2);
				if(rightRsdFileList == null || rightRsdFileList.size() == 0)
					toReturn = true;
			}
		}

		return toReturn;
	}

	/**
	 * At the session limit it opens this screen with the extra that shows the limit alert;
	 * otherwise it creates a new session directory named by the current Unix timestamp.
	 */
	public static void exampleForCreatingNewSession(Context context) {
		if(checkForMaximumBottomMappingSessions(context)) {
			Log.d(TAG, "MAXIMUM MAPS");
			Intent intent = new Intent(context, BottomMappingHistoryActivity.class);
			intent.putExtra("PROMPT_FOR_MAXIMUM_REACHED", true);
			context.startActivity(intent);
		}
		else {
			String newSessionName = NewCommonFunctions.getUnixTimestampAsString();
			File newSessionDir = createNewBottomMappingSession(context, newSessionName);
			if(newSessionDir == null)
				Log.e(TAG, "newSessionDir isNull");
			else
				Log.d(TAG, "newSessionDir " + newSessionDir.toString());
		}
	}

	/**
	 * getCount and getItem read allSessions, while getView binds rows from mList; both refer to
	 * the same list because setupData passes allSessions when it builds the adapter.
	 */
	private class BottomMappingAdapter extends BaseAdapter {
		private ArrayList<BottomMappingSession> mList;

		public BottomMappingAdapter(Context context, ArrayList<BottomMappingSession> sessionList) {
			mList = sessionList;
		}

		@Override
		public int getCount() {
			return allSessions.size();
		}

		@Override
		public Object getItem(int position) {
			return allSessions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The session's hash code serves as the row id.
			return allSessions.get(position).hashCode();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final BottomMappingSession session;
			ViewHolder holder;

			// Inflates and caches child lookups only for new rows; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_item_bottom_mapping_session, parent, false);

				holder = new ViewHolder();
				holder.bottomMappingSessionStartTimeTextView = (TextView)convertView.findViewById(R.id.bottomMappingSessionStartTimeTextView);
				holder.bottomMappingSessionDistanceTextView = (TextView)convertView.findViewById(R.id.bottomMappingSessionDistanceTextView);
				holder.bottomMappingSessionDepthTextView = (TextView)convertView.findViewById(R.id.bottomMappingSessionDepthTextView);
				holder.bottomMappingSessionCheckmarkImageView = (ImageView)convertView.findViewById(R.id.bottomMappingSessionCheckmarkImageView);
				holder.bottomMappingSessionLocationIconImageView = (ImageView)convertView.findViewById(R.id.bottomMappingSessionLocationIconImageView);

				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();

			// Fields are reset first because a recycled row still shows the previous session's
			// values.
			holder.bottomMappingSessionStartTimeTextView.setText("");
			holder.bottomMappingSessionDistanceTextView.setText("");
			// In edit mode the unchecked image is set first and replaced below when the session is
			// flagged.
			if(isEditing)
				holder.bottomMappingSessionCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
			else
				holder.bottomMappingSessionCheckmarkImageView.setImageDrawable(null);
			holder.bottomMappingSessionLocationIconImageView.setVisibility(View.INVISIBLE);

			// the list is shown newest first
			session = mList.get((getCount()-position) - 1); 

			if(session != null) {
				holder.bottomMappingSessionStartTimeTextView.setText(NewCommonFunctions.getDateTimeStringFromDate(session.startTime));

				// DISTANCE 
				float meters = session.distanceInMeters;
				String convertedDistanceString = getResources().getString(R.string.length) + " : ";

				// The shared isMetric flag picks the units. With the default locale, 12.34 m
				// formats as "12.3m " and is otherwise converted to feet.
				if (AppInstanceData.isMetric)
					convertedDistanceString += String.format("%.1f", meters) + "m ";
				else {
					float feet = NewCommonFunctions.convertMetersToFeet(meters);
					convertedDistanceString += String.format("%.1f", feet) + "ft ";
				}
				holder.bottomMappingSessionDistanceTextView.setText(convertedDistanceString);

				// DEPTH
				float minMeters = session.minDepth;
				float maxMeters = session.maxDepth;
				String convertedDepthString = getResources().getString(R.string.depth) + " : ";

				if (AppInstanceData.isMetric) {
					convertedDepthString += String.format("%.1f", minMeters) + "m ";
					convertedDepthString += "- " + String.format("%.1f", maxMeters) + "m ";
				} else {
					float minFeet = NewCommonFunctions.convertMetersToFeet(minMeters);
					convertedDepthString += String.format("%.1f", minFeet) + "ft ";
					float maxFeet = NewCommonFunctions.convertMetersToFeet(maxMeters);
					convertedDepthString += "- " + String.format("%.1f", maxFeet) + "ft ";
				}
				holder.bottomMappingSessionDepthTextView.setText(convertedDepthString);

				// The icon was made invisible above and is shown only for sessions with a
				// location; otherwise the listener is cleared so a recycled row does not open an
				// earlier session's map.
				if(session.location != null) {
					holder.bottomMappingSessionLocationIconImageView.setVisibility(View.VISIBLE);
					holder.bottomMappingSessionLocationIconImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
						@Override
						public boolean onSuccessfulClick() {
							didClickLocationMap(session);
							return false;
						}
					});
				}
				else
					holder.bottomMappingSessionLocationIconImageView.setOnTouchListener(null);

				// The checkmark listener is attached only in edit mode and removed otherwise, so
				// recycled rows do not toggle flags outside edit mode.
				if(isEditing) {
					if(session.toBeDeleted)
						holder.bottomMappingSessionCheckmarkImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
					holder.bottomMappingSessionCheckmarkImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
						@Override
						public boolean onSuccessfulClick() {
							// Mirrors the position back into allSessions; with 5 sessions,
							// position 1 maps to index 3.
							didClickCheckmark(getCount()-position - 1);
							return false;
						}
					});
				}
				else
					holder.bottomMappingSessionCheckmarkImageView.setOnTouchListener(null);
			}

			return convertView;
		}

		/**
		 * Holds the row's child views so each is looked up once per inflated row.
		 */
		private class ViewHolder {
			TextView bottomMappingSessionStartTimeTextView;
			TextView bottomMappingSessionDistanceTextView;
			TextView bottomMappingSessionDepthTextView;
			ImageView bottomMappingSessionCheckmarkImageView;
			ImageView bottomMappingSessionLocationIconImageView;
		}
	}
}
