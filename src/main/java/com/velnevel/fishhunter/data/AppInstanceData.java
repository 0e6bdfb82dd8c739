/*
 * Keeps the app's shared runtime state as public static fields of one class: screen size, the
 * user's data and database helper, sonar settings and toggles, busy flags, and cached lists of
 * catches, pins, notifications, contests and weather, plus bitmaps. Any code can read or assign a
 * field directly; there is no instance, no accessor and no locking beyond the two synchronized
 * sets. updateSonarGlobalSettings refreshes the stored sonar settings through myFhDbHelper, which
 * must therefore be assigned first. toStringStatic renders a subset of the state as one string.
 */
package com.velnevel.fishhunter.data;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.velnevel.fishhunter.HelpActivity;
import com.velnevel.fishhunter.sqlite.db.FishHunterDbHelper;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

//-----------------------------------------------------------------------------
// High level class for sharing Variables across all classes at once from one central location
//-----------------------------------------------------------------------------

public class AppInstanceData {

	/**
	 * Both start at 0, so any code that divides by them must run only after they are set.
	 */
	public static int SCREEN_SIZE_WIDTH;
	public static int SCREEN_SIZE_HEIGHT;


	// FOR MY USER  ----------------------------
	public static UserInfo myUserInfo;
	public static AppDataModel myAppData;

	/**
	 * Must be assigned before updateSonarGlobalSettings runs, because that method dereferences it
	 * in its first statement; while it is null the call throws NullPointerException.
	 */
	public static FishHunterDbHelper myFhDbHelper;

	public static NotificationsSettingData notificationsSettingData;
	
	/**
	 * Every toggle here except isBathymetricMapOn is reloaded from the settings table by
	 * updateSonarGlobalSettings, so a direct assignment alone is overwritten by the stored value
	 * on the next load.
	 */
	public static boolean isRecordingOn;
	public static boolean isFishViewOn;
	public static boolean isRawDataOn;
	public static boolean isDepthFinderOn;
	public static boolean isSoundOn;
	public static boolean requestFoundFishSound;
	public static boolean isMetric;
	
	public static boolean isBathymetricMapOn;
	

	/**
	 * Also read back from the settings table by updateSonarGlobalSettings, with false as the
	 * default, so it is not kept only in memory.
	 */
	public static boolean mustUpdatePinsAndCatches;
	
	
	// SONAR CONTROL SETTINGS  --------------------------------------------------------------
 	public static int sonarRangeIndex = 2;
	/**
	 * The initial 12 matches the default that updateSonarGlobalSettings stores under the key
	 * sonarPulseWidthIndex. Any code that writes this value must use that key, not the field name.
	 */
	public static int sonarPulseWidth = 12;
	/**
	 * sonarGainInt and sonarTvgInt are not read by updateSonarGlobalSettings, so they keep these
	 * initial values until assigned directly.
	 */
	public static int sonarGainInt = 10;
	public static int sonarTvgInt = 0;

	public static boolean isBottomDisplayOn;
	public static boolean isBatteryLifeOn = true;
	public static String soundFileName = "";
	public static int sonarVersion = 0;
	/**
	 * Like isAutoRanging and sonarScreenSpeed below, this field is not touched by
	 * updateSonarGlobalSettings, so its initializer is its only starting value.
	 */
	public static boolean isShallowWaterOn = false;
	public static boolean isFirstLaunchNormalSonar = true;
	public static boolean isFirstLaunchIceFishingSonar = true;
	public static boolean isIceFishingOn;
	public static boolean isUsingWifiSonar = false;
	public static boolean isAutoRanging = true;
	public static int sonarVersionPicked = -1;
	public static boolean isDirectionalOn;
	public static boolean isBottomContourOn;
	/**
	 * Both are loaded as floats, with 0.0f when no value is stored. The longitude key is spelled
	 * localLongtitude, the same as the field, and any writer must match it exactly.
	 */
	public static float localLatitude;
	public static float localLongtitude;
	public static float sonar3dBottomMarkerValue = 0;
	public static boolean isScaleOnRightSide;
	/**
	 * Starts at the int default 0, but updateSonarGlobalSettings uses 1 as its stored default. On
	 * an empty table the value therefore moves from 0 to 1 after the first load.
	 */
	public static int sonarGainIndex;
	public static int sonarScreenSpeed = 1;
	public static Bitmap sonarBackgroundImage;
	
	
	
	public static int notificationId;

	public static Bundle pinsFilterBundle;
	public static Bundle catchesFilterBundle;
	public static PinInfoModel pinInfoModel;
	public static PinInfoModel unsavedPinInfoModel;
	public static CatchData catchData;
	

	public static int numberOfUnreadNotifications;

	/**
	 * Wrapped with Collections.synchronizedSet, so a single add, remove or contains call is atomic
	 * across threads; iterating still needs a synchronized block on the set itself.
	 */
	public static Set<String> downLoadingImageFromServerSet = Collections.synchronizedSet(new HashSet<String>());
	public static Set<String> loadingImageFromLocalDriveSet = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Unlike the two sets above, this list and the other ArrayList fields here have no
	 * synchronization wrapper, so code that shares them across threads must coordinate access
	 * itself.
	 */
	public static ArrayList<CatchData> refreshCatchesArray = new ArrayList<CatchData>();
	public static ArrayList<PinCatchInfo> pushMapPinsArray = new ArrayList<PinCatchInfo>();
	/**
	 * Start as empty arrays rather than null, so length checks and loops work before any list is
	 * assigned.
	 */
	public static String[] allImagesList = new String[0];
	public static String[] allImagesThumbList = new String[0];
	public static UserInfo userInfoOtherAccount;
	public static List<CatchData> catchDataListOtherAccount;
	public static boolean isEditingAccountInfo;

	public static ArrayList<NotificationsData> myNotificationsArray = new ArrayList<NotificationsData>();
	public static ArrayList<NotificationsData> myInteractionsArray = new ArrayList<NotificationsData>();

	public static int currentPkSonarUsage = -1;
	public static double lastTimestampForLocationService = 0;

	
	public static SpeciesDetailData speciesDetailData;

	public static ArrayList<WeatherInfo> weatherInfoArrayList = new ArrayList<WeatherInfo>();
	/**
	 * Starts as an empty object, while weatherLocation starts null. weatherLocationName holds a
	 * fixed text until replaced and is separate from the field of the same name in AppDataModel.
	 */
	public static JSONObject todayWeatherJsonObject = new JSONObject();
	public static LatLng weatherLocation = null;
	public static String weatherLocationName = "UNKNOWN LOCATION";


	// for calendar
	public static ArrayList<CalendarData> calendarDataArrayList = new ArrayList<CalendarData>();

	
	public static float sonarLat = 0;
	public static float sonarLon = 0;
	public static float sonarMinDepth = 0;
	public static float sonarMaxDepth = 0;
	public static float sonarSurfaceReverb = 0;


	public static int fishThreshold = 0;


	public static int powerSettingPosition = 0;
	public static int frontRotationPosition = 0;


	// for My Account updating and saving
	public static Bitmap newProfileImageBitmap;
	
	
	public static boolean isBusyGettingMyPins;
	public static boolean isBusyGettingMyCatches;
	
	
	/**
	 * Both are false as field initial values and as load defaults in updateSonarGlobalSettings.
	 */
	public static boolean isSaveDepthOn;
	public static boolean isSaveLocationOn;
	
	
	public static boolean isBusyGettingPinsAndCatchesForLocation;
	public static String bottomMappingSessionName;
	/**
	 * Read from the settings table by updateSonarGlobalSettings, while bottomMappingSessionName
	 * beside it is not.
	 */
	public static boolean isBottomMappingOn;

	public static boolean didFailAllConnectionAttempts;

	public static boolean isSettingNotificationSettings;
	public static boolean isGettingNotificationSettings;
	
	public static boolean isBusyGettingMyNotifications;
	public static boolean isBusyGettingMyInteractions;


	public static boolean isAppInForeground = true;


	public static boolean bluetoothDisabled;

	

	//----------------------------------------------------------------------------------------------------------------------------------	
	//   Sonar Help and Training data
	//----------------------------------------------------------------------------------------------------------------------------------

	public static int numOfTransducerRunning;

	public static boolean isLowGainSonar = false;
	

	public static boolean isBusyGettingSonarHelp = false;


	public static String lastPairedSonarMacAddress = "";  


	/**
	 * Starts null rather than empty, like the suggested-user and search-result lists below, so
	 * code that reads any of them must check for null before iterating.
	 */
	public static List<SonarHelpData> sonarHelpDataList = null;


	public static boolean didGetLatestSonarHelpList = false;



	// App and Contest system Data  ---------------------------------------------------------------------------------------	


	public static int sonarTxTimeout = 4000;


	// for GCM push notifications 
	public static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static String gcmRegistrationId = "";


	public static String UDID = "";


	public static String submitEmailInviteResultString = "";


	public static HelpActivity.HelpDataAdapter helpDataAdapter = null;



	// PRO VERSION ------------------------------
	
	public static boolean isProVersion = false;
	
	
	
	// for suggested users list ----------------

	public static List<CatchData> suggestedUsersCatchDataList = null;



	// for find fishhunters by location -----------------------------------------------

	public static boolean isBusyGettingFindFishHunterNameForLocation = false;



	// CONTEST SYSTEM  -----------------------------------------------

	public static boolean isBusyRegisteringForContestSystem = false;


	// for contest entries 
	public static boolean isBusyGettingContestEntries = false;
	

	// for entered contest entries 
	public static boolean isBusyGettingEnteredContests = false;

	// for submitting contest entry  ---------------------------------------------
	public static boolean isBusySubmittingContestEntry = false;

	
	/**
	 * These fields are not final, so they can be cleared in place or replaced. A reference copied
	 * earlier sees later clear and add calls, but not a replacement with a new list.
	 */
	public static ArrayList<ContestData> currentContestArrayList = new ArrayList<ContestData>();

	public static ArrayList<ContestantData> contestantArrayList = new ArrayList<ContestantData>();
	
	public static ArrayList<ContestantData> enteredContestsContestantArrayList = new ArrayList<ContestantData>();

	public static ArrayList<ContestantData> userContestEntriesArrayList = new ArrayList<ContestantData>();

	// for voting  ---------------------------------------------

	public static boolean isBusySubmitingVote = false;



	public static boolean isBusySigningUpForFishhunter = false;
	
	
	
	// searching for users by distance ------------------------------------------------------------------------------------

	public static ArrayList<CatchData> catchDataListSearchUserByDistance = null;
	public static ArrayList<UserInfo> userInfoListSearchForUsersByNameOrEmail = null;


	public static boolean isBusySearchingForUserByDistance = false;
	public static boolean isBusySearchingForUserByNameOrEmail = false;
	public static boolean isBusyLoggingIn = false;


	public static boolean forceCatchToFront = false;

	
	public static Bitmap anonymousFishhunterImage = null;
	public static Bitmap noCatchImage = null;
	public static int catchesMode = 1000;     
	public static boolean isBusyResettingPassword = false;
	public static boolean isfollowUnfollowingUser = false;

	public static boolean isBusyGettingPinsAndCatchesForUsersImFollowing = false; 

	public static boolean hasInstanceConnectedToSonar = false;


	public static boolean didShareWithFacebook;
	public static boolean didShareWithTwitter;
	public static boolean didShareWithEmail;


	public static boolean NEED_FISHHUNTER_UPGRADE = false;
	public static String LATEST_FISHHUNTER_VERSION = "";



	// List of Followers and Following for the stats pages
	
	public static ArrayList<CatchData> catchDataListFollowersForUser;
	public static ArrayList<CatchData> catchDataListFollowingForUser;
	
	
	public static NewCommonFunctions.SoundPoolPlayer soundPoolPlayer = null;
	
	public static boolean permanentlyOnSonarMode = false;
	
	
	public static boolean isPermanentlyOnSonar = false;
	
	public static boolean isAutoAdjustPower = true;
	
	public static boolean hasGoogleService = true;
	
	// For Navico vector maps
	public static boolean isUsingNavicoMaps = true;
	public static NavicoMapToken navicoMapToken = null;
	public static String navicoStyleFilePath = "file://storage/emulated/0/data/BathymetricStyle/fishhunter_official_cmaps_style.json";
	
	
	public static String currentLocationCountry = ""; 
	public static boolean didJustCheckForCurrentLocation = false;

	
	public static boolean shouldShowInAppReview = true;

	public static boolean mustSendSourceProviderList = false;

		

	/**
	 * Concatenates a subset of the fields, mixing comma and newline separators. myAppData
	 * contributes its own multi-line toString, and each set prints through its synchronized
	 * wrapper.
	 */
	public static String toStringStatic() {
		return "DeleteModel [SCREEN_SIZE_WIDTH=" + SCREEN_SIZE_WIDTH + ", SCREEN_SIZE_HEIGHT=" + SCREEN_SIZE_HEIGHT
				+ ", myUserInfo=" + myUserInfo + ", myAppData=" + myAppData
				+ ", myFhDbHelper=" + myFhDbHelper + ", downLoadingImageFromServerSet=" + downLoadingImageFromServerSet
				+ "\n loadingImageFromLocalDriveSet=" + loadingImageFromLocalDriveSet
				+ "\n numberOfUnreadNotifications=" + numberOfUnreadNotifications
				+ "\n sonarRangeIndex=" + sonarRangeIndex + "\n sonarPulseWidth=" + sonarPulseWidth
				+ "\n isRecordingOn=" + isRecordingOn + "\n isFishViewOn=" + isFishViewOn
				+ "\n isRawDataOn=" + isRawDataOn + "\n isDepthFinderOn=" + isDepthFinderOn
				+ "\n isSoundOn=" + isSoundOn + "\n isBatteryLifeOn=" + isBatteryLifeOn
				+ "\n isBottomDisplayOn=" + isBottomDisplayOn + "\n soundFileName=" + soundFileName
				+ "\n requestFoundFishSound=" + requestFoundFishSound + "\n hasInstanceConnectedToSonar="
				+ hasInstanceConnectedToSonar
				+ "\n isMetric=" + isMetric + "\n mustUpdatePinsAndCatches=" + mustUpdatePinsAndCatches 
				+ "\n mapsPinsAndCatchesArray=" + mapsPinsAndCatchesArray
				+ "\n isBusyGettingPinsAndCatchesForLocation=" + isBusyGettingPinsAndCatchesForLocation
				+ "\n isBusyGettingMyPins=" + isBusyGettingMyPins
				+ ", isBusyGettingMyCatches=" + isBusyGettingMyCatches
				+ ", pinsFilterBundle=" + pinsFilterBundle
				+ ", catchesFilterBundle=" + catchesFilterBundle
				+ "]";
	}

	
	// loads the sonar settings from the DB, inserting the defaults where a value is missing
	public static void updateSonarGlobalSettings() {
		
		
		// The int and float reads go through getSettingTableValueAndInsertValueOnFail, and the
		// boolean and String reads go through getSettingTableValueAndInsertOnFail. The default's
		// type picks the overload, so it must match the field's type.
		sonarRangeIndex = myFhDbHelper.getSettingTableValueAndInsertValueOnFail("sonarRangeIndex", 2);
		sonarPulseWidth = myFhDbHelper.getSettingTableValueAndInsertValueOnFail("sonarPulseWidthIndex", 12);
		// Field initial values do not always equal these defaults. For example, isRecordingOn
		// starts false and becomes true after a load on an empty table; isRawDataOn,
		// isDepthFinderOn, isSoundOn, isBottomDisplayOn, requestFoundFishSound and isMetric do the
		// same.
		isRecordingOn = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_setting_is_recording_on", true);
		isFishViewOn = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_setting_is_fishview_on", false);
		isRawDataOn = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_setting_is_rawdata_on", true);
		isDepthFinderOn = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_setting_is_depth_on", true);
		isSaveDepthOn = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_setting_is_save_depth_on", false);
		isSaveLocationOn = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_setting_is_save_location_on", false);
		isSoundOn = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_setting_is_sounds_on", true);
		isBatteryLifeOn = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_setting_is_battery_life_on", true);
		isBottomDisplayOn = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_setting_is_bottomdisplay_on", true);
		soundFileName = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_setting_sound_filename", "");
		requestFoundFishSound = myFhDbHelper.getSettingTableValueAndInsertOnFail("requestFoundFishSound", true);
		hasInstanceConnectedToSonar= myFhDbHelper.getSettingTableValueAndInsertOnFail("hasInstanceConnectedToSonar", false);
		
		isMetric= myFhDbHelper.getSettingTableValueAndInsertOnFail("isMetric", true);

		mustUpdatePinsAndCatches = myFhDbHelper.getSettingTableValueAndInsertOnFail("mustUpdatePinsAndCatches", false);  
		
		isScaleOnRightSide  = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_scale_is_on_right_side", false);
		sonarGainIndex = myFhDbHelper.getSettingTableValueAndInsertValueOnFail("sonarGainIndex", 1);
		
		isFirstLaunchNormalSonar = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_setting_is_first_launch_normal_sonar", true);
		isFirstLaunchIceFishingSonar = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_setting_is_first_launch_ice_fishing_sonar", true);

		localLatitude = myFhDbHelper.getSettingTableValueAndInsertValueOnFail("localLatitude", 0.0f);
		localLongtitude = myFhDbHelper.getSettingTableValueAndInsertValueOnFail("localLongtitude", 0.0f);
		

		// A read that throws stops the method there, so this field and every one after it keep
		// their earlier values.
		isIceFishingOn = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_setting_is_icefishing_on", false);
		isDirectionalOn = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_setting_is_directional_on", false);
		isBottomMappingOn = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_setting_is_bottommapping_on", false);
		isBottomContourOn = myFhDbHelper.getSettingTableValueAndInsertOnFail("sonar_setting_is_bottomcontour_on", false);
	}
	
	
	/**
	 * Its place after the method does not matter, because the initializer runs during class
	 * initialisation, before either static method can be called from another class.
	 */
	public static ArrayList<PinCatchInfo> mapsPinsAndCatchesArray = new ArrayList<PinCatchInfo>();
	
}
