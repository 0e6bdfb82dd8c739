/*
 * Lists the saved bathymetric map sessions found in an on-disk cache directory, where each session
 * is a subdirectory holding .rsd scan files and a path file, and lets the user open, start or
 * delete sessions. On resume, when needReloadDataList is set, a background task builds the session
 * list with setupData and installs a new adapter that shows the rows newest first by reading the
 * list backwards. Tapping a row loads that session's travelling path and opens the sonar screen
 * with it, while the New button opens the same screen with no session. Edit mode shows checkmarks
 * that flag sessions for deletion, and Delete asks for confirmation through a floating yes/no
 * fragment whose answer comes back as a broadcast. The receiver for that broadcast is registered
 * in onResume and unregistered in onPause. The public static helpers take a Context and read the
 * same cache directory without using this activity's state.
 */
package com.velnevel.fishhunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.BathymetricData;
import com.velnevel.fishhunter.data.BathymetricMapSession;
import com.velnevel.fishhunter.data.PairedSonarData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoadingFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.velnevel.fishhunter.v2.utils.GoogleAnalyticsHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import timber.log.Timber;

/**
 * Screen state lives in the fields below, and the list rows are backed by bathymetricArrayList
 * through the inner adapter.
 */
public class BathymetricHistoryListActivity extends FragmentActivity {

	/**
	 * Used as the loading fragment's tag, and as the calling entity (alone or with a suffix) that
	 * performBroadcastAction matches on alert results.
	 */
	private static final String TAG = "BathymetricHistoryListActivity";
	
	// UI
	private TextView titleTextView;

	private ImageView backButtonImageView;
	private RelativeLayout backButtonRelativeLayout;
	private RelativeLayout bathymetricHistoryListActivityMapButtonRelativeLayout;
	private RelativeLayout bathymetricHistoryListActivityNewButtonRelativeLayout;
	/**
	 * The edit and done controls swap visibility in didPressEdit and didPressDone, so only one of
	 * them shows at a time.
	 */
	private RelativeLayout editRelativeLayout = null;
	private ImageView editImageView = null;
	private ImageView doneImageView = null;
	private RelativeLayout doneRelativeLayout = null;
	/**
	 * Holds the delete button, which is visible only while editing.
	 */
	private RelativeLayout bathymetricHistoryListActivityDeleteImagesRelativeLayout;
	private ImageView bathymetricHistoryListActivityDeleteImageView;
	private ProgressBar bathymetricHistoryListActivityLoadingProgressBar;
	private ListView bathymetricHistoryListActivityListView;
	
	/**
	 * Bound by ButterKnife.bind in onCreate, so that call must run before createControlReferences
	 * touches this view.
	 */
	@BindView(R.id.bathymetricHistoryListActivityOfflineMapsButtonRelativeLayout)
	protected RelativeLayout offlineMapsButton;

	// Data
	private BathymetricMapsAdapter mBathymetricMapsAdapter;
	
	/**
	 * Sessions in ascending name order, the reverse of what the rows show. It is null until the
	 * first load finishes and is set back to null in onDestroy.
	 */
	private ArrayList<BathymetricMapSession> bathymetricArrayList;
	
	/**
	 * Holds the sessions flagged at the moment Delete was pressed, and is used again once the
	 * confirmation result arrives.
	 */
	private ArrayList<BathymetricMapSession> deleteList;
	
	/**
	 * Read by getView to decide whether rows show checkmarks, and by the item click handler, which
	 * ignores row taps while this is true.
	 */
	private boolean isEditing = false;
	
	// Data trigger
	private boolean needReloadDataList = true;
	
	// Fragments
	private LoadingFloatingFragment loadingFragment = null;
	
	/**
	 * Holds the confirmation dialog so that dismissFragment can remove it.
	 */
	private AlertFloatingFragment alertFloatingFragment = null;
	
	// Broadcast
	private BroadcastReceiver mReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_bathymetric_history_list);
		
		// Must come before createControlReferences, which reads offlineMapsButton.
		ButterKnife.bind(this);
		
		createControlReferences();			
		
	}
	
	/**
	 * Looks up views and attaches listeners. It loads no data, because the list is filled by the
	 * task started in onResume.
	 */
	private void createControlReferences() {
		
		// TextViews
		titleTextView = (TextView)findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.my_bathymetric_map);
		
		// RelativeLayouts
		backButtonRelativeLayout = (RelativeLayout)findViewById(R.id.backButtonRelativeLayout);
		backButtonRelativeLayout.setVisibility(View.VISIBLE);
		
		// ImageViews
		backButtonImageView = (ImageView)findViewById(R.id.backButtonImageView);
		
		backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
				public boolean onSuccessfulClick() {
					didPressBackButton();
					
					return false;
				}
			});
		
		// RelativeLayouts
		
		bathymetricHistoryListActivityMapButtonRelativeLayout = (RelativeLayout) findViewById(R.id.bathymetricHistoryListActivityMapButtonRelativeLayout);
		
		// The analytics label depends on sonarVersionPicked: 1 and 2 log different labels, and any
		// other value logs nothing before the map screen opens.
		bathymetricHistoryListActivityMapButtonRelativeLayout.setOnClickListener(v -> {
            
            if (AppInstanceData.sonarVersionPicked == 1) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar on CTA", "3D - Bathymetric Maps: Show on Map");
            } else if (AppInstanceData.sonarVersionPicked == 2) {
                GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar on CTA", "Pro - Bathymetric Maps: Show on Map");
            }
            
            startActivity(new Intent(getApplicationContext(), BathymetricHistoryMapActivity.class));
		});
		
		bathymetricHistoryListActivityNewButtonRelativeLayout = (RelativeLayout) findViewById(R.id.bathymetricHistoryListActivityNewButtonRelativeLayout);
		
		bathymetricHistoryListActivityNewButtonRelativeLayout.setOnClickListener(v -> {

			if (AppInstanceData.sonarVersionPicked == 1) {
				GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar on CTA", "3D - Bathymetric Maps: New Map");
			} else if (AppInstanceData.sonarVersionPicked == 2) {
				GoogleAnalyticsHelper.INSTANCE.logClickEvent("Sonar on CTA", "Pro - Bathymetric Maps: New Map");
			}

			// Set so that coming back from the sonar screen reloads the list in onResume and picks
			// up the session just recorded.
			needReloadDataList = true;
			startFindFishV2Activity(null, false);
		});
		
		// RelativeLayouts
		editRelativeLayout = (RelativeLayout)findViewById(R.id.editRelativeLayout);
		
		// ImageViews
		editImageView = (ImageView)findViewById(R.id.editImageView);
		
		editImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
				public boolean onSuccessfulClick() {
					didPressEdit();
					
					return false;
				}
			});	
		
		editRelativeLayout.setVisibility(View.VISIBLE);
		bathymetricHistoryListActivityNewButtonRelativeLayout.setVisibility(View.VISIBLE);
		
		// ImageViews
		doneImageView = (ImageView)findViewById(R.id.doneImageView);
		
		// RelativeLayouts
		doneRelativeLayout = (RelativeLayout)findViewById(R.id.doneRelativeLayout);
		
		doneImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
				public boolean onSuccessfulClick() {
					didPressDone();
					
					return false;
				}
			});	
		
		bathymetricHistoryListActivityDeleteImagesRelativeLayout = (RelativeLayout) findViewById(R.id.bathymetricHistoryListActivityDeleteImagesRelativeLayout);
		bathymetricHistoryListActivityDeleteImagesRelativeLayout.setVisibility(View.GONE);
		
		bathymetricHistoryListActivityDeleteImageView = (ImageView) findViewById(R.id.bathymetricHistoryListActivityDeleteImageView);
		bathymetricHistoryListActivityDeleteImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				didPressDelete();
				
				return false;
			}
		});	
		
		// ProgressBars
		bathymetricHistoryListActivityLoadingProgressBar = (ProgressBar)findViewById(R.id.bathymetricHistoryListActivityLoadingProgressBar);
		
		// ListViews
		bathymetricHistoryListActivityListView = (ListView)findViewById(R.id.bathymetricHistoryListActivityListView);
		bathymetricHistoryListActivityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards against a row position that is past the end of the current list.
				int numberOfItems = bathymetricArrayList.size();
				if(position >= numberOfItems) {
					return;
				}
				
				// The list is shown newest first
				BathymetricMapSession bathymetricMapSession = bathymetricArrayList.get((numberOfItems - 1 - position));
				// Rows are reversed here in the same way as in the adapter: with 5 sessions, row 0
				// maps to index 4, the last in name order.
				if(bathymetricMapSession != null && !isEditing) {
					
					// Attaches the path data to the session. A null result shows an error toast
					// instead of opening the sonar screen.
					BathymetricMapSession session = didClickSingleSession(bathymetricMapSession);
					if(session != null) {
						startFindFishV2Activity(session, true);
					} else {
						NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT);	
					}
				}
			}
		});

				//We don't have offline maps option if we have Navico
        if (AppInstanceData.isUsingNavicoMaps) {
            offlineMapsButton.setVisibility(View.GONE);
        } else {
            offlineMapsButton.setOnClickListener(view ->
                startActivity(new Intent(this, OfflineMapsActivity.class)));
        }
	}
	
	/**
	 * With a session, the sonar screen reviews that existing map; with null, it starts a new one.
	 * The loading overlay added first is removed in onResume when the user comes back.
	 */
	private void startFindFishV2Activity(BathymetricMapSession bathymetricMapSession, boolean isTryToReviewAnExistedSession) {
		
		launchLoadingFragment();
		
		// Get WIFI manager
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		// These mode flags are global, so they are all cleared here and only the bathymetric map
		// mode is turned on before the sonar screen reads them.
		AppInstanceData.isRawDataOn = false;
		AppInstanceData.isFishViewOn = false;
		AppInstanceData.isIceFishingOn = false;
		AppInstanceData.isBottomMappingOn = false;
		AppInstanceData.isBottomContourOn = false;
		AppInstanceData.isDirectionalOn = false;
		AppInstanceData.isBathymetricMapOn = true;
		
		// The intent is built only when a WifiManager is available; otherwise only an error toast
		// is shown.
		if (wifiManager != null) {
			if (!wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(true);
			}

            //Just for sonar mac
            PairedSonarData pairedSonarData = new PairedSonarData();
            // Stores the BSSID of the current Wi-Fi connection as the sonar's MAC address.
            pairedSonarData.setSonarMacAddress(wifiManager.getConnectionInfo().getBSSID());

			Intent findFishV2ActivityIntent = new Intent(this, FindFishV2Activity.class);

            findFishV2ActivityIntent.putExtra("MODE", "PC_SONAR");
            findFishV2ActivityIntent.putExtra("PAIRED_SONAR_DATA", pairedSonarData);
            findFishV2ActivityIntent.putExtra("IS_LANDSCAPE", true);
            findFishV2ActivityIntent.putExtra("IS_ICE_FISHING_MODE", false);
            findFishV2ActivityIntent.putExtra("IS_STANDALONE_SONAR", false);
            findFishV2ActivityIntent.putExtra("SERVER_IP", com.velnevel.fishhunter.utils.Constants.SONAR_IP);
            findFishV2ActivityIntent.putExtra("CONNECTED_SSID", wifiManager.getConnectionInfo().getSSID());
            findFishV2ActivityIntent.putExtra("NUM_OF_TRANSDUCERS", 1);
            findFishV2ActivityIntent.putExtra("TRANSDUCER_INDEX", 0);
            findFishV2ActivityIntent.putExtra("IS_HIGH_FREQENCY", false);
            // Derived from the picked sonar version: 1 gives 0 and 2 gives 1.
            findFishV2ActivityIntent.putExtra("WIFI_MODE", AppInstanceData.sonarVersionPicked - 1);
            findFishV2ActivityIntent.putExtra("CONNECTION_MODE", 1);
            findFishV2ActivityIntent.putExtra("AUTORANGING", true);
            findFishV2ActivityIntent.putExtra("SHALLOW_WATER", false);
			// Set to true only from a row tap; the New button passes false.
			findFishV2ActivityIntent.putExtra("IS_CONTINUE_FROM_BATHYMETRIC_MAP", isTryToReviewAnExistedSession);
            if (bathymetricMapSession != null) {
                findFishV2ActivityIntent.putExtra("SONAR_BATHYMETRIC_MAP_SESSION", bathymetricMapSession);
            }

			startActivity(findFishV2ActivityIntent);
		}
		else {
			NewCommonFunctions.showCenterToast(this, "WIFI ERROR", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * A new fragment is always created and stored in loadingFragment, but it is added only if no
	 * fragment with TAG is already attached.
	 */
	private void launchLoadingFragment() {
		
		loadingFragment = new LoadingFloatingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("TITLE", getResources().getString(R.string.preparing_the_view));
		bundle.putBoolean("COUNTER", false);
		loadingFragment.setArguments(bundle);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
    		fragmentManager.beginTransaction().add(R.id.bathymetricHistoryListActivityMainRelativeLayout, loadingFragment, TAG).commit();
        }
	}
	
	/**
	 * position is an index into bathymetricArrayList, already reversed by the caller, not a row
	 * position.
	 */
	private void didClickCheckmark(int position) {
		
		// Toggle the delete mark of the tapped session
		BathymetricMapSession bathymetricMapSession = bathymetricArrayList.get(position);
		if(bathymetricMapSession != null) {
			bathymetricMapSession.setToBeDeleted(!bathymetricMapSession.getToBeDeleted());
		}
		
		// Rebinds the rows so that the checkmark image matches the toggled flag.
		mBathymetricMapsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs on the background thread of LoadBathymetricHistoryData. It builds one session object
	 * for each session directory that holds at least one .rsd file, so empty directories are left
	 * out.
	 */
	private ArrayList<BathymetricMapSession> setupData() {
		
		// Create a list of bathymetric map sessions
		ArrayList<BathymetricMapSession> mList = new ArrayList<>();
		
		ArrayList<String> sessionNameList = getBathymetricMapsSessionsInOrder(this);
		if(sessionNameList.size() > 0) {
			
			for (int index = 0; index < sessionNameList.size(); index++) {
				
				String sessionName = sessionNameList.get(index);
				ArrayList<String> bathymetricMappingScanFilenamesInOrder = getBathymetricMappingScanFilenamesInOrder(sessionName, this);
				
				if(bathymetricMappingScanFilenamesInOrder != null && bathymetricMappingScanFilenamesInOrder.size() != 0) {
					
					// The filenames are needed only to check that the list is not empty.
					bathymetricMappingScanFilenamesInOrder.clear();
					BathymetricMapSession bathymetricMapSession = new BathymetricMapSession(this, sessionName);
					
					// Add a session that has at least one scan
					mList.add(bathymetricMapSession);	
				}				
			}
		}
		
		return mList;
	}
	
	/**
	 * Keeps only the subdirectories of the cache directory and sorts their names as strings. For
	 * example, "9" sorts after "10", so this order follows numeric order only when the names have
	 * the same number of digits. A null listing or no subdirectories gives an empty list.
	 */
	public static ArrayList<String> getBathymetricMapsSessionsInOrder(Context context) {
		
		ArrayList<String> mList = new ArrayList<>();
		
		File bathymetricMapsSessionsCacheDir = NewCommonFunctions.getBathymetricRawSonarDataStoreCacheDir(context);
		
		String[] sessionNameArray = bathymetricMapsSessionsCacheDir.list();
		
		if (sessionNameArray != null) {
			
			for(int index = 0; index < sessionNameArray.length; index++) {
				
				File file = new File(NewCommonFunctions.getBathymetricRawSonarDataStoreCacheDir(context), sessionNameArray[index]);
				if(file.isDirectory()) {
					
					mList.add(sessionNameArray[index]);
				}
			}
			
			if(mList.size() > 0) {
				
				Collections.sort(mList);
				return mList;
			}
		}
				
		return new ArrayList<>();
	}
	
	/**
	 * Returns the .rsd files of one session sorted by File ordering, which compares path names.
	 * Other files are ignored, and a missing or empty directory gives an empty list.
	 */
	public static ArrayList<File> getBathymetricMapsScanFilesInOrder(String sessionName, Context context) {
		
		ArrayList<File> mList = new ArrayList<>();
		
		File sessionDirectory = NewCommonFunctions.getBathymetricRawSonarDataStoreCacheDir(context, sessionName);

		String[] sessionDirectoryStringArray = sessionDirectory.list();
		
		if (sessionDirectoryStringArray != null && sessionDirectoryStringArray.length > 0) {
				
			for(int index = 0; index < sessionDirectoryStringArray.length; index++) {
				File fileInSessionDirectory = new File(sessionDirectory, sessionDirectoryStringArray[index]);
				
				if(sessionDirectoryStringArray[index].endsWith(".rsd")){
		        	mList.add(fileInSessionDirectory);
		        }
			}
				
			if(mList.size() > 0) {
				
				Collections.sort(mList);
				return mList;
			}
		}
		
		return new ArrayList<>();
	}
	
	/**
	 * Returns the .rsd file names without the extension, sorted as strings. The split keeps the
	 * text before the first dot, so "123.rsd" gives "123" and "a.b.rsd" gives "a".
	 */
	public static ArrayList<String> getBathymetricMappingScanFilenamesInOrder(String sessionName, Context context) {
		
		ArrayList<String> mList = new ArrayList<>();
		
		File sessionDirectory = NewCommonFunctions.getBathymetricRawSonarDataStoreCacheDir(context, sessionName);

		String[] sessionDirectoryStringArray = sessionDirectory.list();
		
		if (sessionDirectoryStringArray != null) {
						
			for (String sessionDirectoryString : sessionDirectoryStringArray) {

				if (sessionDirectoryString.endsWith(".rsd")) {
					mList.add(sessionDirectoryString.split("\\.")[0]);
				}
			}
				
			if(mList.size() > 0) {
				
				Collections.sort(mList);
				return mList;
			}
		}
		
		return new ArrayList<>();
	}
	
	/**
	 * Reads each named scan file whole into a byte array sized from the file length cast to int. A
	 * file that fails to open or read adds no entry, so the result can be shorter than
	 * scanFileNameList and its indexes then no longer match the names.
	 */
	public static ArrayList<byte[]> getScanByteArrayListForNames(String sessionName, Context context, ArrayList<String> scanFileNameList) {
		
		ArrayList<byte[]> mList = new ArrayList<>();
		
		for(int index = 0; index < scanFileNameList.size(); index++) {
			
			File file = new File(NewCommonFunctions.getBathymetricRawSonarDataStoreCacheDir(context, sessionName), scanFileNameList.get(index) + ".rsd");
			int size = (int) file.length();
			byte[] bytes = new byte[size];
			try {
				BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
				buf.read(bytes, 0, bytes.length);
				buf.close();

				mList.add(bytes);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return mList;
	}
	
	/**
	 * Returns the same session object after setting travellingPathList on it.
	 * getTravellingPathArrayList returns an empty list rather than null when the path file can't
	 * be read.
	 */
	private BathymetricMapSession didClickSingleSession(BathymetricMapSession mBathymetricMapSession) {
		
		BathymetricMapSession session = null;
		
		if(mBathymetricMapSession != null) {
			ArrayList<BathymetricData> travellingPathArrayList = BathymetricHistoryListActivity.getTravellingPathArrayList(getApplicationContext(), mBathymetricMapSession);
			if(travellingPathArrayList != null) {
				// Link with travelling path data
				mBathymetricMapSession.travellingPathList = travellingPathArrayList;
				session = mBathymetricMapSession;
			}			
		}
		
		Timber.d("didClickSingleSession %s", session.toString());
		return session;
	}
	
	/**
	 * Reads the session's path file one line at a time. A line is split on commas if it contains
	 * any; otherwise it is split on tabs. The first three fields are parsed as floats and the
	 * fourth is kept as text, so "1.5,2.5,3.0,x" gives BathymetricData(1.5f, 2.5f, 3.0f, "x").
	 * Lines with fewer than four fields or bad numbers are skipped. A missing file gives an empty
	 * list.
	 */
	public static ArrayList<BathymetricData> getTravellingPathArrayList(Context context, BathymetricMapSession mBathymetricMapSession) {
		
		ArrayList<BathymetricData> mList = new ArrayList<>();
		
		BufferedReader br = null;
		try {
			
			File file = new File(mBathymetricMapSession.getPathFilePath());
			FileInputStream fstream = new FileInputStream(mBathymetricMapSession.getPathFilePath());
			br = new BufferedReader(new InputStreamReader(fstream));

			String strLine = "";
			String pos = "";

			while ((strLine = br.readLine()) != null) {
				
				pos = strLine;

				String tempString[];
				
				// Lines are either comma or tab separated
				if (pos.contains(",")) {
					tempString = pos.split(",");
				} else {
					tempString = pos.split("\t");
				}
				
				try {
				
					mList.add(
						new BathymetricData(
								Float.parseFloat(tempString[0]),
								Float.parseFloat(tempString[1]),
								Float.parseFloat(tempString[2]),
								(tempString[3])
								)
					);
					
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			// br is null only when opening the file failed, and in that case there is nothing to
			// close.
			if(br != null) {
				try {
					br.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		
		return mList;
	}
	
	private void didPressBackButton() {
		
		onBackPressed();
	}
	
	/**
	 * Delete flags are kept when editing ends, so sessions checked before pressing Done show as
	 * checked again the next time Edit is pressed.
	 */
	private void didPressEdit() {
		
		// Turn on boolean that user has intention to edit
		isEditing = true;
		
		// Make visible the delete images
		bathymetricHistoryListActivityDeleteImagesRelativeLayout.setVisibility(View.VISIBLE);
		
		// Make invisible the edit icon
		editRelativeLayout.setVisibility(View.INVISIBLE);
		
		// Make visible the done icon
		doneRelativeLayout.setVisibility(View.VISIBLE);
		// The rows are bound again so they show their checkmarks
		bathymetricHistoryListActivityListView.invalidateViews();
	}
	
	private void didPressDone() {
		
		// Turn off boolean that user has intention to edit
		isEditing = false;
		
		// Make invisible the delete images
		bathymetricHistoryListActivityDeleteImagesRelativeLayout.setVisibility(View.GONE);
		
		// Make visible the edit icon
		editRelativeLayout.setVisibility(View.VISIBLE);
		
		// Make invisible the done icon
		doneRelativeLayout.setVisibility(View.INVISIBLE);
		// The rows are bound again so they hide their checkmarks
		bathymetricHistoryListActivityListView.invalidateViews();
	}
	
	/**
	 * Builds deleteList from the sessions flagged now and opens the confirmation dialog. Its
	 * answer comes back through performBroadcastAction, which matches TAG plus
	 * "_DELETE_BATHYMETRIC_MAPS".
	 */
	private void didPressDelete() {

		deleteList = new ArrayList<>();
		
		if(bathymetricArrayList.size() > 0) {
			
			for (BathymetricMapSession bathymetricMapSession : bathymetricArrayList) {
				if (bathymetricMapSession != null && bathymetricMapSession.getToBeDeleted()) {
					deleteList.add(bathymetricMapSession);
				}
			}
		}
		
		if(deleteList.size() > 0) {
			
			alertFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.bathymetricHistoryListActivityMainRelativeLayout, 50, 
					getResources().getString(R.string.delete) + "?", 
					getResources().getString(R.string.are_you_sure_you_want_to_delete_these_bathymetric_maps), 
					BathymetricHistoryListActivity.this,
					TAG + "_DELETE_BATHYMETRIC_MAPS"
					);
		} else {
			
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.nothing_to_delete), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Checks each flag again and deletes that session's directory. A failure is logged and the
	 * loop goes on. The list is then reloaded from disk, so the rows show only what is still
	 * there, and edit mode stays on.
	 */
	private void deleteSelectedBottomMaps() {
	
		if(deleteList != null) {
			
			for (BathymetricMapSession bathymetricMapSession : deleteList) {
				if (bathymetricMapSession != null && bathymetricMapSession.getToBeDeleted()) {
					boolean result = BathymetricHistoryListActivity.deleteSingleBottomMapSession(getApplicationContext(), bathymetricMapSession.getSessionName());
					if(!result) {
						Timber.e("deleteSelectedBathymetricMaps FAILURE");
					}
				}
			}
			
			new LoadBathymetricHistoryData().execute();
		}
	}
	
	/**
	 * Returns false for a null or empty name or a missing directory as well as for a failed
	 * delete, so false doesn't always mean the directory still exists.
	 */
	public static boolean deleteSingleBottomMapSession(Context context, String folderName) {
		
		boolean isSuccessful = false;
		
		if(CommonFunctions.checkForNonEmptyAndNonNullString(folderName)) {
			
			File directory = NewCommonFunctions.getBathymetricRawSonarDataStoreCacheDir(context, folderName);
			if (directory.exists()) {
				
				isSuccessful = NewCommonFunctions.deleteDirectoryRecursively(directory);
				if(!isSuccessful) {
					Timber.e("deleteSingleBathymetricMapSession FAILURE");	
				}
			}
		}
		
		return isSuccessful;
	}
	
	/**
	 * Clears the reference after removing the dialog, so calling this again does nothing.
	 */
	private void dismissFragment() {
		
		if (alertFloatingFragment != null) {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}
	
	/**
	 * Each call creates a new receiver object. It is registered as not exported, so it receives
	 * only this app's broadcasts, and only intents that carry a broadcastAction extra are passed
	 * on.
	 */
	private void registerReceiver() {

		IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");
		
		mReceiver = new BroadcastReceiver() {
			@Override
	        public void onReceive(Context context, Intent intent) {
				
				String broadcastAction = intent.getStringExtra("broadcastAction");
				if(broadcastAction != null) {
					performBroadcastAction(context, intent, broadcastAction);
				}		            
			 }
		};
		ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	private void unregisterReceiver() {
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * Handles only alert results. For the delete confirmation, YES deletes and then closes the
	 * dialog, while NO or a dismissal only closes it. For alerts tagged with the plain TAG, OK or
	 * a dismissal closes the dialog.
	 */
	public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
		
		if(broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
			if (intent.hasExtra("CALLING_ENTITY")) {
				String callingEntity = intent.getStringExtra("CALLING_ENTITY");
				if (callingEntity.equals(TAG + "_DELETE_BATHYMETRIC_MAPS")) {
					
					String result = intent.getStringExtra("RESULT");
					if (result.equals("YES")) {
						
						deleteSelectedBottomMaps();
						dismissFragment();
					} else if (result.equals("NO")) {
						
						dismissFragment();
					} else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
						
						dismissFragment();
					}
				} else if (callingEntity.equals(TAG)) {
					
					String result = intent.getStringExtra("RESULT");
					if (result.equals("OK")) {
						
						dismissFragment();
					} else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
						
						dismissFragment();
					}
				}
			}
		}
	}
	
	/**
	 * Unregistering here pairs with the registration in onResume, so the receiver is registered
	 * only while the activity is in the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Save needed fields in AppInstanceData
		NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground = false;
		
		// Unregister broadcast receiver
		unregisterReceiver();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		NewCommonFunctions.sendGoogleAnalyticsData(this, "Contour Mapping History Screen");

	}
	
	private void dismissLoadingFragment() {
		if (loadingFragment != null) {
			loadingFragment.removeFragment();
			loadingFragment = null;
		}
	}
	
	/**
	 * Registers the receiver before reloading. It also removes any loading overlay left from
	 * launching the sonar screen. The list reloads only when needReloadDataList is set: on the
	 * first resume and after the New button, but not after reviewing a session from a row.
	 */
	@Override
	protected void onResume() {
		
		// Garbage Collector
		System.gc();
		
		super.onResume();
		
		registerReceiver();
		
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		AppInstanceData.isAppInForeground = true;

		// Dismiss loading fragment
		dismissLoadingFragment();
		
		if(needReloadDataList) {
			
			needReloadDataList = false;
			new LoadBathymetricHistoryData().execute();
		}		
	}

	/**
	 * Counts every session directory, including empty ones that setupData leaves out, and returns
	 * true at 100 or more.
	 */
	public static boolean checkForMaximumBathymetricMapSessions(Context context) {
		
		return getBathymetricMapsSessionsInOrder(context).size() >= 100 ? true : false;
	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		// The lists are cleared and set to null once the activity is destroyed.
		if(bathymetricArrayList != null) {
			bathymetricArrayList.clear();
			bathymetricArrayList = null;
		}
		
		if(deleteList != null) {
			deleteList.clear();
			deleteList = null;
		}
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	/**
	 * doInBackground reads the disk off the main thread, and onPostExecute runs on the main
	 * thread, where it replaces the list and the adapter.
	 */
	private class LoadBathymetricHistoryData extends AsyncTask<Void, Void, ArrayList<BathymetricMapSession>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			bathymetricHistoryListActivityLoadingProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ArrayList<BathymetricMapSession> doInBackground(Void... unused) {
			
			return setupData();
		}

		@Override
		protected void onPostExecute(ArrayList<BathymetricMapSession> mBathymetricArrayList) {
			
			super.onPostExecute(mBathymetricArrayList);
			
			// Copies the result, and the copy becomes the list that the new adapter and the click
			// handlers share.
			bathymetricArrayList = new ArrayList<>(mBathymetricArrayList);
			
			bathymetricHistoryListActivityLoadingProgressBar.setVisibility(View.INVISIBLE);
			
			// A new adapter is made on each load, with new session objects from setupData.
			mBathymetricMapsAdapter = new BathymetricMapsAdapter(getApplicationContext(), bathymetricArrayList);
			
			bathymetricHistoryListActivityListView.setAdapter(mBathymetricMapsAdapter);
			bathymetricHistoryListActivityListView.invalidate();
		}
	}
	
	/**
	 * Shows bathymetricArrayList in reverse, so the row at position 0 is the session last in name
	 * order.
	 */
	private class BathymetricMapsAdapter extends BaseAdapter {

		private Context mContext;
	    private ArrayList<BathymetricMapSession> mList;
	    
		public BathymetricMapsAdapter(Context context, ArrayList<BathymetricMapSession> mList) {
			mContext = context;
			this.mList = mList;
		}

		@Override
		public int getCount() {
			
			return mList.size();
		}

		@Override
		public BathymetricMapSession getItem(int position) {
			
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			// Uses the session's hashCode as the row id.
			return mList.get(position).hashCode();
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			ViewHolder viewHolder = null;

			if (view == null) {
				
				final LayoutInflater mLayoutInflater = getLayoutInflater();
				view = mLayoutInflater.inflate(R.layout.list_item_bathymetric_map_session, parent, false);
				
				viewHolder = new ViewHolder();
				viewHolder.bathymetricMapsSessionStartTimeTextView = (TextView) view.findViewById(R.id.bathymetricMapsSessionStartTimeTextView);
				viewHolder.bathymetricMapsSessionCheckmarkImageView = (ImageView) view.findViewById(R.id.bathymetricMapsSessionCheckmarkImageView);
				
				view.setTag(viewHolder);
				
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			
			// With 3 sessions, row 0 reads index 2 and row 2 reads index 0.
			int invertedPosition = getCount() - position - 1;
			BathymetricMapSession mBathymetricMapSession = mList.get(invertedPosition);
			if(mBathymetricMapSession != null) {
				
				String sessionName = mBathymetricMapSession.getSessionName();
				
				// The session name must parse as a long, which is then turned into a date and time
				// string.
				viewHolder.bathymetricMapsSessionStartTimeTextView.setText(NewCommonFunctions.getDateTimeStringFromDate(Long.parseLong(sessionName)));
				
				// Rows are reused, so each bind sets the image and the touch listener again. It
				// first sets the unchecked image or no image, and then shows the checked image for
				// flagged sessions.
				if (isEditing) {
					viewHolder.bathymetricMapsSessionCheckmarkImageView
							.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_unchecked_28x28));
				} else {
					viewHolder.bathymetricMapsSessionCheckmarkImageView
							.setImageDrawable(null);
				}

				if (isEditing) {
					if (mBathymetricMapSession.getToBeDeleted()) {
						viewHolder.bathymetricMapsSessionCheckmarkImageView
								.setImageDrawable(getResources().getDrawable(R.drawable.checkmark_checked_28x28));
					}
					
					viewHolder.bathymetricMapsSessionCheckmarkImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
						@Override
							public boolean onSuccessfulClick() {
								// Converts the row back to a list index in the same way as at the
								// start of getView.
								didClickCheckmark(getCount() - position - 1);
								
								return false;
							}
						});	
				} else {
					
					viewHolder.bathymetricMapsSessionCheckmarkImageView.setOnTouchListener(null);
				}
			}
				
			return view;
		}

		/**
		 * Stored in the row's tag so that reused rows skip findViewById.
		 */
		private class ViewHolder {
			private TextView bathymetricMapsSessionStartTimeTextView;
			private ImageView bathymetricMapsSessionCheckmarkImageView;
		}
	}
}
