/*
 * Gathers the app's fixed settings in one place: server and third-party URLs, Android activity
 * request codes, keys for stored sonar and slider values, and tuning numbers for sonar signal
 * processing, sonar hardware and maps. Most fields are compile-time constants, which Java copies
 * into every class that reads them, so changing one means recompiling those classes. The URL
 * fields built through server() are different: they are computed once, when the class is first
 * loaded. The fishhunter.server and fishhunter.sonar system properties therefore only take effect
 * if they are set before anything touches this class.
 */
package com.velnevel.fishhunter.utils;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

public class Constants {

	/**
	 * Page size for contest entry lists; for example, 25 entries take three pages of 10, with 5 on
	 * the last.
	 */
	public static final int CONTESTS_NUMBER_OF_VIEW_ENTRIES_PER_PAGE = 10;
	/**
	 * Because this is a final boolean set to a literal, any if on it in another class is settled
	 * at compile time, and a branch guarded by it is left out of the build while it stays false.
	 */
	public static final boolean IS_CHINESE_VERSION = false;
	public static final String appID                   = "102";
	public static final String appClientID             = "android";
	/**
	 * The origin (scheme://host[:port]) the app talks to: the system property fishhunter.server
	 * when set, otherwise the given one.
	 */
	static String server(String origin) { return System.getProperty("fishhunter.server", origin); }
	public static final String BASE_URL = server("https://api.vendor.example") + "/a/";
	/**
	 * These initializers read useSecureServer before its declaration. That works only because it
	 * is a final field set to a literal, so its value true is inlined here. If it were made
	 * non-constant, this line would read the default false and pick the http origin. When
	 * fishhunter.server is set, both branches give the same origin and the flag no longer matters.
	 */
	public static final String SERVER_URL = Constants.useSecureServer ? server("https://api.vendor.example") + "/" : server("http://api.vendor.example") + "/";
	public static final String IMAGES_URL = Constants.useSecureServer ? server("https://api.vendor.example") + "/images/" : server("http://api.vendor.example") + "/images/";
	public static final String CONTEST_BASE_URL = Constants.useSecureServer ? server("http://vendor.example") + "/contest/api/contests/" : server("http://vendor.example") + "/contest/api/contests/";
	public static final String SP_IMAGES_URL = Constants.useSecureServer ? server("https://api.vendor.example") + "/spimg/" : server("http://api.vendor.example") + "/spimg/";
	public static final String GEOCODING_URL = Constants.useSecureServer ? server("https://api.vendor.example") + "/a/geocoding" : server("http://api.vendor.example") + "/a/geocoding";
	/**
	 * Unlike its neighbours this field is not final, so any class can change it at run time and
	 * every later reader sees the new value.
	 */
	public static boolean JUNO_MUST_FIX_FIND_FISHHUNTERS_V2 = true;
	public static final String c2dmUrl                 = server("https://api.vendor.example") + "/c2dm/register.php";

	/**
	 * Picks the https or the http origin in the ternaries above whenever fishhunter.server is not
	 * set.
	 */
	public static final boolean useSecureServer = true;

	public static final int TIMEOUT_MILLISEC = 30000;  // = 30 seconds

	/**
	 * Read from the running Android system when the class initializes, for example "13"; it is the
	 * release string, not the numeric API level.
	 */
	public static final String ClientOSVersion = Build.VERSION.RELEASE;

	/** URL pieces for: LOGIN, REGISTER and Upload Image */

	public static final String URL_ALREADY_REGISTERED_LOGIN = server("https://api.vendor.example") + "/a/sconnect";
	/**
	 * Unlike the full login URL above, these are bare names with no origin or slash, so they only
	 * form a request URL once joined to a base such as BASE_URL.
	 */
	public static final String GET_SPECIES_DETAILS = "GetSpeciesDetails";
	public static final String GET_SORTED_CATCHES = "GetSortedCatches";
	public static final String GET_CATCH_LIST = "GetCatchList";
	public static final String GET_MY_CATCH_LIST = "GetMyCatchList";
	public static final String SUGGESTED_USER_URL = "GetSuggestedUsers";
	public static final String GET_FOLLOWERS_FOR_USER_DIR_URL = "GetFollowersForUser";
	public static final String GET_FOLLOWING_FOR_USER_DIR_URL = "GetFollowingForUser";
	public static final String SEARCH_USER_BY_DISTANCE_DIR_URL = "SearchForUsersByDistance";
	public static final String SET_HOME_CITY_DIR_URL = "SetHomeCity";
	public static final String CHANGE_PRIVACY_STATUS_DIR_URL = "ChangePrivacyStatus";
	public static final String CHANGE_USER_PASSWORD_DIR_URL = "ChangeUserPassword";
	public static final String GET_ACCOUNT_FOR_USER_DIR_URL = "GetAccountForUser";
	public static final String UPLOAD_PROFILE_IMAGE_DIR_URL = "UploadProfileImage";
	public static final String EDIT_ACCOUNT_FOR_USER_DIR_URL = "EditAccountForUser";

	/** Contest system directory */
	public static final String CONTEST_UPLOAD_DIR                = "uploads";
	/**
	 * A relative path with no leading or trailing slash, unlike the full upload URL below.
	 */
	public static final String CONTEST_ENTRIES_DIR               = "api/entries/image/src";

	/** Full URL for contest images */
	public static final String CONTEST_IMAGE_SERVER_URL          = server("http://vendor.example") + "/contest/";
	public static final String CONTEST_FULL_UPLOAD_DIR           = server("http://vendor.example") + "/contest/uploads/";

	/** LOGIN and REGISTRATION request codes */
	public static final int SONAR_SIGNUP_WITH_EMAIL_REQUEST_CODE                   = 1201;
	/**
	 * Every int from here through NAVIGATION_REQUEST_CODE has a different value, so a result
	 * handler can tell which screen returned from the code alone; a new code must not reuse any of
	 * them. All of them are positive and below 65536, so they also fit the 16-bit limit on codes
	 * for requests started from fragments.
	 */
	public static final int SONAR_LOGIN_WITH_EMAIL_REQUEST_CODE                    = 1202;
	public static final int SONAR_SIGNUP_USERNAME_REQUEST_CODE                     = 1203;
	public static final int TWITTER_REQUEST_CODE                                   = 2101;
	public static final int TWITTER_LOGIN_REQUEST_CODE                             = 2102;
	public static final int REQUEST_CODE_AMAZON_RATE                               = 3016;
	public static final int REQUEST_CODE_SONAR_PROMO_AD                            = 3015;
	public static final int DOUBLE_NUMERIC_ENTRY                                   = 1101;
	public static final int FULL_SCREEN_VIDEO_REQUEST_CODE                         = 1261;
	public static final int MAPS_FILTER_REQUEST_CODE                               = 1301;
	public static final int REQUEST_CODE_SPECIES_LIST                              = 1103;
	public static final int REQUEST_CODE_BAIT_LIST                                 = 1104;
	public static final int REQUEST_CODE_CHOOSE_DISCLUDED_FOLLOWING_LIST           = 1105;
	public static final int REQUEST_CODE_PIN_DETAILS_MAPVIEW                       = 1106;
	public static final int REQUEST_CODE_CHOOSE_LOCATION_FOR_FILTER                = 1107;
	public static final int PIN_DETAILS_REQUEST_CODE                               = 1501;
	public static final int CATCH_DETAILS_REQUEST_CODE                             = 1500;
	public static final int EDIT_CATCH_REQUEST_CODE                                = 1502;
	public static final int EDIT_PIN_REQUEST_CODE                                  = 1401;
	public static final int REQUEST_CODE_DROP_PIN_DETAILS                          = 1404;
	public static final int REQUEST_CODE_DROP_PIN_STEP_TWO                         = 1403;
	public static final int REQUEST_CODE_DROP_PIN_STEP_ONE                         = 1402;
	public static final int CATCHES_MONTH_REQUEST_CODE                             = 1102;
	public static final int REQUEST_ENABLE_BT                                      = 3101;
	public static final int PICTURE_ACTIVITY_REQUEST_CODE = 8001;
	public static final int REFRESH_CATCHES_CONTEST_REQUEST_CODE = 7001;
	public static final int CONTEST_STORY_REQUEST_CODE_KEYBOARD = 7002;
	public static final int CONTEST_TITLE_REQUEST_CODE_KEYBOARD = 7003;
	public static final int CONTEST_CREATE_CATCH_REQUEST_CODE = 7004;


	public static final int CONTEST_SYSTEM_REGISTRATION_REQUEST_CODE 		= 6001;
	public static final int CONTEST_SYSTEM_ENTER_CONTEST_REQUEST_CODE 		= 6002;
	public static final int CONTEST_SYSTEM_VIEW_ENTRY_REQUEST_CODE 			= 6003;
	public static final int CONTEST_SYSTEM_CONTEST_DETAILS 				    = 6004;

	public static final int REQUEST_CODE_FOR_IMAGE_PICTURE_LIBRARY                 = 9001;
	public static final int REQUEST_CODE_FOR_IMAGE_CAMERA                          = 9002;
	public static final int REQUEST_CODE_FOR_IMAGE_SONAR_GALLERY                   = 9003;
	public static final int REQUEST_CODE_KEYBOARD                                  = 1221;

	public static final int NAVIGATION_REQUEST_CODE = 8100;

	/**
	 * Each SONAR_ITEM_ value is its field name without the SONAR_ITEM_ prefix, so all of these
	 * keys are distinct.
	 */
	public static final String SONAR_ITEM_SONAR_ON = "SONAR_ON";
	public static final String SONAR_ITEM_MAX_DEPTH = "MAX_DEPTH";
	public static final String SONAR_ITEM_MIN_DEPTH = "MIN_DEPTH";
	public static final String SONAR_ITEM_WAITING_FOR_RECONNECTION = "WAITING_FOR_RECONNECTION";
	public static final String SONAR_ITEM_DID_RECONNECT = "DID_RECONNECT";
	public static final String SONAR_ITEM_SONAR_LAT = "SONAR_LAT";
	public static final String SONAR_ITEM_SONAR_LON = "SONAR_LON";
	public static final String SONAR_ITEM_BAD_RANGE = "BAD_RANGE";
	public static final String SONAR_VIEW = "SONAR_VIEW";
	public static final String SONAR_ITEM_AUTORANGING_BAD_CASE = "AUTORANGING_BAD_CASE";
	public static final String SONAR_ITEM_AUTORANGING_DISABLED = "AUTORANGING_DISABLED";
	public static final String SONAR_ITEM_MAX_DEPTH_PULSEWIDTH = "MAX_DEPTH_PULSEWIDTH";
	public static final String SONAR_ITEM_MAX_DEPTH_RANGE = "MAX_DEPTH_RANGE";
	public static final String SONAR_ITEM_MIN_DEPTH_RANGE = "MIN_DEPTH_RANGE";
	public static final String SONAR_ITEM_MIN_DEPTH_PULSEWIDTH = "MIN_DEPTH_PULSEWIDTH";


	/** SHALLOW WATER MODE CONSTANTS **/
	public static final int SHALLOW_WATER_POINT_PROCESSING_LIMIT = 1000;		// MAX points to be stored
	/**
	 * An odd width, like DEPTH_ESTIMATOR_WINDOW_SIZE and MEDIAN_FILTER_WINDOW_SIZE, so a 51-wide
	 * window has a single middle sample with 25 on each side.
	 */
	public static final int SHALLOW_WATER_MODE_FILTER_SIZE = 51;
	public static final int SONAR_CONNECT_TIMEOUT_IN_SECONDS = 50;				// max time to connect to sonar - check connection timeout
	public static final int SONAR_REPAIR_CONNECTION_TIMEOUT = 50;				// max duration to repair connection after connection loss - stop repairing connection timeout
	public static final int MAX_BLUETOOTH_CONNECTION_ATTEMPTS = 50;				// max attempts to repair bluetooth connection

	/**
	 * Descending distance steps, 1000 > 200 > 1; no unit is fixed here.
	 */
	public static final float MAP_MULTIPLE_PIN_LARGE_DISTANCE = 1000.0f;
	public static final float MAP_MULTIPLE_PIN_MEDIUM_DISTANCE = 200.0f;
	public static final float MAP_MULTIPLE_PIN_SMALL_DISTANCE = 1.0f;
	public static final int BOTTOM_MAPPING_MAXIMUM_NUMBER_OF_MAPS = 100;
	public static final int MAX_PING_FOR_3D_BOTTOM = 200;

	public static final String SONAR_HELP_URL = "http://www.vendor.example/sonar-faq";
	public static final String BUY_SONAR_URL = "http://www.vendor.example/shop";
	public static final String BLOG_URL = "http://www.vendor.example/blog";
	public static final String CONTEST_RULES_AND_REGULATION_URL = "http://www.vendor.example/contest-rules-regulations";
	public static final String AMAZON_REVIEW_OFFER_URL = "http://www.vendor.example/1RdzbqP19dDLjalkv/";


	public static final String DEFAULT_YOUTUBE_VIDEO = "http://www.youtube.com/v/MSS2Ffb1dzE";
	public static final String AMAZON_RATE_PAGE_URL = "https://www.amazon.com/review/create-review?asin=B00HESVVQI";
	public static final String AMAZON_REVIEW_SCREEN_NAME = "Amazon Review Offer Screen";
	public static final int SONAR_WIFI_PORT = 2000;
	public static final String SONAR_WIFI_SSID = "SonarDeviceWiFi";
	public static final String SONAR_WIFI_IP = "192.168.1.1";
	/**
	 * Resolved once at class load: the fishhunter.sonar system property if it is set, otherwise
	 * 192.168.1.1. It is used together with SONAR_WIFI_PORT for the sonar's own Wi-Fi network.
	 */
	public static final String SONAR_IP = System.getProperty("fishhunter.sonar", SONAR_WIFI_IP);
	public static final String SONAR_WIFI_GATEWAY = "0.0.0.0";

	/** weather and moon cycle URL */
	/**  add dates in START_DATE END_DATE format in moon cycle	*/
	public static final String weatherUrl = server("http://free.worldweatheronline.com") + "/feed/weather.ashx?q=LATITUDE,LONGITUDE&format=json&num_of_days=4&key=YOUR_WEATHER_API_KEY";
	public static final String moonCycleCurlUrl = server("http://api.xmltime.com") + "/astronomy?accesskey=YOUR_ACCESS_KEY;secretkey=YOUR_SECRET_KEY;out=js;object=moon;placeid=netherlands/amsterdam;startdt=START_DATE;enddt=END_DATE;types=phase,setrise";

	//Placeholders replaced in the weather and moon cycle URLs
	public static final String START_DATE = "START_DATE";
	/**
	 * Each of these four tokens occurs once in its template above, so one replace per token fills
	 * in the URL; for example, replacing LATITUDE with 52.37 and LONGITUDE with 4.89 gives
	 * q=52.37,4.89.
	 */
	public static final String END_DATE = "END_DATE";
	public static final String LATITUDE = "LATITUDE";
	public static final String LONGITUDE = "LONGITUDE";

	public static final String  LOST_SONAR_CONNECTION = "LostSonarConnection";
	public static final String SONAR_VERSION = "3.0";

	//Geocode url for getting Lat and Lang by String city
	public static final String GOOGLE_GEOCODE_URL = server("http://maps.googleapis.com") + "/maps/api/geocode/json?sensor=false&address=";
	/**
	 * The geocode URL above ends in address= so that the city text can be appended straight after
	 * it; these three end in a path with no query string.
	 */
	public static final String GOOGLE_TIME_ZONE_URL = server("https://maps.googleapis.com") + "/maps/api/timezone/json";
	public static final String OPEN_WEATHER_URL = server("http://api.openweathermap.org") + "/data/2.5/";
	public static final String WEATHER_ICON_URL = server("http://openweathermap.org") + "/img/w/";




	//constants for unsupported countries
	public static final List<String> LIST_OF_UNSUPPORTED_COUNTRY_CODES = Arrays.asList("KP","SD","SY","CU","IR");


	//depth estimator settings
	public static final int DEPTH_ESTIMATOR_HISTORY_COUNT = 21;
	/**
	 * The high-sensitivity window is narrower, 31 against 51 samples, so it spans fewer readings;
	 * both are odd and have a single middle sample.
	 */
	public static final int DEPTH_ESTIMATOR_WINDOW_SIZE   = 51;
	public static final int DEPTH_ESTIMATOR_WINDOW_SIZE_FOR_HIGH_SENSITIVITY = 31;

	//detection algorithm settings
	public static final int DETECTION_ALGORITM_HISTORY_COUNT = 11;
	public static final int DETECTION_MASK_ALGORITHM_WINDOW_SIZE = 11;
	public static final int FLASHER_VIEW_COLOR_CODE_TRASH_HOLD = 14;
	public static final int WATER_TRESHOLD = 30;
	//surface detection settings
	public static final int SURFACE_DETECTION_WINDOW_SIZE    = 21;
	public static final int SURFACE_DETECTION_TRASH_HOLD     = 100;
	public static final int SURFACE_DETECTION_TRASH_HOLD_V2  = 60;
	public static final int MEDIAN_FILTER_WINDOW_SIZE = 31;

	//estimate the weeds
	public static final int WEED_ESTIMATOR_MIN_THRESHOLD  = 40;
	public static final int WEED_ESTIMATOR_MAX_THRESHOLD  = 40;
	public static final int WEED_FILTER_MAX_WINDOW_SIZE  = 100;

	public static final int SONAR_SCAN_SAVE_COUNT = 1600;


	public static final int SURFACE_REVERB_RANGE_POSITION = 150;
	public static final int SURFACE_REVERB_START_POSITION = 30;

	public static final int WEED_TYPE_LIMIT = 6;

	//Slider setting keys
	public static final String DIRECTIONAL_ICE_FISH_SENSITIVITY_SLIDER = "DIRECTIONAL_ICE_FISH_SENSITIVITY_SLIDER";
	/**
	 * Each slider key's value is its own field name. There is one key per mode and slider: four
	 * DIRECTIONAL and two PRO modes, each with fish sensitivity, power and surface, 18 keys in
	 * all, so no two modes share a stored setting.
	 */
	public static final String DIRECTIONAL_ICE_POWER_SLIDER = "DIRECTIONAL_ICE_POWER_SLIDER";
	public static final String DIRECTIONAL_ICE_SURFACE_SLIDER = "DIRECTIONAL_ICE_SURFACE_SLIDER";

	public static final String DIRECTIONAL_DC_FISH_SENSITIVITY_SLIDER = "DIRECTIONAL_DC_FISH_SENSITIVITY_SLIDER";
	public static final String DIRECTIONAL_DC_POWER_SLIDER = "DIRECTIONAL_DC_POWER_SLIDER";
	public static final String DIRECTIONAL_DC_SURFACE_SLIDER = "DIRECTIONAL_DC_SURFACE_SLIDER";

	public static final String DIRECTIONAL_BM_FISH_SENSITIVITY_SLIDER = "DIRECTIONAL_BM_FISH_SENSITIVITY_SLIDER";
	public static final String DIRECTIONAL_BM_POWER_SLIDER = "DIRECTIONAL_BM_POWER_SLIDER";
	public static final String DIRECTIONAL_BM_SURFACE_SLIDER = "DIRECTIONAL_BM_SURFACE_SLIDER";

	public static final String DIRECTIONAL_3DB_FISH_SENSITIVITY_SLIDER = "DIRECTIONAL_3DB_FISH_SENSITIVITY_SLIDER";
	public static final String DIRECTIONAL_3DB_POWER_SLIDER = "DIRECTIONAL_3DB_POWER_SLIDER";
	public static final String DIRECTIONAL_3DB_SURFACE_SLIDER = "DIRECTIONAL_3DB_SURFACE_SLIDER";

	public static final String PRO_ICE_FISH_SENSITIVITY_SLIDER = "PRO_ICE_FISH_SENSITIVITY_SLIDER";
	public static final String PRO_ICE_POWER_SLIDER = "PRO_ICE_POWER_SLIDER";
	public static final String PRO_ICE_SURFACE_SLIDER = "PRO_ICE_SURFACE_SLIDER";

	public static final String PRO_2DF_FISH_SENSITIVITY_SLIDER = "PRO_2DF_FISH_SENSITIVITY_SLIDER";
	public static final String PRO_2DF_POWER_SLIDER = "PRO_2DF_POWER_SLIDER";
	public static final String PRO_2DF_SURFACE_SLIDER = "PRO_2DF_SURFACE_SLIDER";

	public static final int MAXIMUM_DOWNLOAD_SAMPLE_RANGE = 16;


	//sonar voltage limits
	public static final float FH30_MAX_SONAR_VOLTAGE = 4.1f;
	/**
	 * Each model has its own voltage window: 3.6 to 4.1 V for FH30 and 3.6378 to 4.15 V for FH50.
	 * In the FH50 pair the minimum is declared first.
	 */
	public static final float FH30_MIN_SONAR_VOLTAGE = 3.6f;
	public static final float FH50_MIN_SONAR_VOLTAGE = 3.6378f;
	public static final float FH50_MAX_SONAR_VOLTAGE = 4.15f;
	public static final int FH50_MAX_POWER_INDEX = 23;

	public static final String FISHHUNTER_MANUAL_URL = "https://docs.google.com/viewer?url=https://api.vendor.example/FHUserManual.pdf";
	public static final String FISHHUNTER_TERMS_AND_CONDITIONS = "https://www.brand.example/sonar/privacypolicy/";
	public static final String FISHHUNTER_USER_MANUAL = "FISHHUNTER_USER_MANUAL";

	public static final String CURRENT_HEX_NAME = "fh571_ota.hex";

	public static final int BATTERY_CUTOFF_VOLTAGE_INT = 182;
}
