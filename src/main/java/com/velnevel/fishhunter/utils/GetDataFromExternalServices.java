/*
 * Runs each network lookup the app needs as an IntentService job on the service's worker thread,
 * calling the blocking postData helper once per intent. Signup and login post credentials to the
 * app's backend. Login also rebuilds the shared UserInfo and AppDataModel in AppInstanceData and
 * saves them through myFhDbHelper. The time zone, weather and temperature jobs query by latitude
 * and longitude, and the two geocoding jobs send a Google geocode URL through the backend's
 * GEOCODING_URL. Every outcome is reported as a broadcast with the action
 * "com.velnevel.fishhunter.broadcast", whose "broadcastAction" extra names the result. The private
 * helpers at the end parse geocode results and pick a locality or a country from them.
 */
package com.velnevel.fishhunter.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppDataModel;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.GoogleGeoMapObject;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.v2.features.unsupportedcountry.view.UnsupportedCountryActivity;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import static com.velnevel.fishhunter.utils.CommonFunctions.checkForExistanceOfJsonObject;
import static com.velnevel.fishhunter.utils.CommonFunctions.checkForExistanceOfJsonStringObject;
import static com.velnevel.fishhunter.utils.CommonFunctions.checkForNonEmptyAndNonNullString;
import static com.velnevel.fishhunter.utils.CommonFunctions.createAppInstanceDataModelFromJsonObject;
import static com.velnevel.fishhunter.utils.CommonFunctions.createMyUserDataFromJsonObject;
import static com.velnevel.fishhunter.utils.CommonFunctions.postData;

public class GetDataFromExternalServices {
	/**
	 * Log tag shared by all the nested services, since they are static classes inside this one.
	 */
	public static String TAG = GetDataFromExternalServices.class.getSimpleName();

	/**
	 * Signs up with a screen name and an email. A Facebook id, when given, is sent in place of the
	 * password.
	 */
	public static class SignupForFishhunterIntentService extends IntentService {
		public SignupForFishhunterIntentService() {
			super("SignupForFishhunterIntentService");
		}
		@Override
		protected void onHandleIntent(Intent intent) {
			// A missing extra becomes "" so that checkForNonEmptyAndNonNullString below treats an
			// absent extra and an empty one the same way.
			String sn = intent.hasExtra("SIGNUP_SCREEN_NAME") ? intent.getStringExtra("SIGNUP_SCREEN_NAME") : "";
			String ea = intent.hasExtra("SIGNUP_EMAIL_ADDRESS") ? intent.getStringExtra("SIGNUP_EMAIL_ADDRESS") : "";
			String pswd = intent.hasExtra("SIGNUP_PASSWORD") ? intent.getStringExtra("SIGNUP_PASSWORD") : "";
			String fbid = intent.hasExtra("SIGNUP_FBID") ? intent.getStringExtra("SIGNUP_FBID") : "";
			if (checkForNonEmptyAndNonNullString(sn)  &&  checkForNonEmptyAndNonNullString(ea)) {
				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("ScreenName", sn));
				params.add(new BasicNameValuePair("Email", ea));
				// Only one of FbID or Password is sent. With a non-empty fbid, the password extra
				// is ignored even if present.
				if (checkForNonEmptyAndNonNullString(fbid)) {
					params.add(new BasicNameValuePair("FbID", fbid));
				} else {
					params.add(new BasicNameValuePair("Password", pswd));
				}
				// Blocking HTTP call. This is safe here only because onHandleIntent runs off the
				// main thread.
				String response = postData(Constants.BASE_URL + "signup", params, getApplicationContext(), null);
				// Only a response that validateApiString accepts reaches the busy-flag reset and a
				// success broadcast.
				if (NewCommonFunctions.validateApiString(response, "SignupForFishhunterIntentService", getApplicationContext(), true)) {
					AppInstanceData.isBusySigningUpForFishhunter = false;
					Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
					// The Facebook variant is sent without a package restriction and carries no
					// credentials. The email variant is limited to this app's package and returns
					// the email and password in its extras.
					if (checkForNonEmptyAndNonNullString(fbid)) {
						broadcastIntent.putExtra("broadcastAction", "DID_FINISH_SIGNING_UP_FOR_FISHHUNTER_USING_FACEBOOK");
						getApplicationContext().sendBroadcast(broadcastIntent);
					} else {
						broadcastIntent.putExtra("broadcastAction", "DID_FINISH_SIGNING_UP_FOR_FISHHUNTER");
						broadcastIntent.setPackage(getApplicationContext().getPackageName());
						broadcastIntent.putExtra("SIGNUP_EMAIL", ea);
						broadcastIntent.putExtra("SIGNUP_PASSWORD", pswd);
						getApplicationContext().sendBroadcast(broadcastIntent);
					}
				}
			} else {
				// Missing screen name or email: no request is made, and the flag is cleared so a
				// new signup can start. Receivers get ERROR_WITH_STRING with a localized message
				// and the entity name.
				AppInstanceData.isBusySigningUpForFishhunter = false;
				Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
				broadcastIntent.putExtra("broadcastAction", "ERROR_WITH_STRING");
				broadcastIntent.putExtra("error", getResources().getString(R.string.incomplete_signup_info));
				broadcastIntent.putExtra("ERROR_ENTITY", "SignupForFishhunterIntentService");
				getApplicationContext().sendBroadcast(broadcastIntent);
				Log.e(TAG, "ERROR IN SignupForFishhunterIntentService - incomplete signup info");
			}
		}
	}
	
	/**
	 * Logs in by email and password or by Facebook id. On success it replaces the shared user and
	 * app data with values from the response and persists them. The "login" field of the reply
	 * chooses which broadcast is sent.
	 */
	public static class LoginToFishhunterIntentService extends IntentService {
		public LoginToFishhunterIntentService() {
			super("LoginToFishhunterIntentService");
		}
		@Override
		protected void onHandleIntent(Intent intent) {
			String ea = intent.hasExtra("USER_EMAIL") ? intent.getStringExtra("USER_EMAIL") : "";
			String pswd = intent.hasExtra("USER_PASSWORD") ? intent.getStringExtra("USER_PASSWORD") : "";
			String fbid = intent.hasExtra("FBID") ? intent.getStringExtra("FBID") : "";
			List<NameValuePair> params = new ArrayList<>();
			// Fixed client-identifying parameters go with every login request, whatever the login
			// type.
			params.add(new BasicNameValuePair("AppID", "102"));
			String packageVersion = "";
			// If the package lookup fails, AppVersion is sent as an empty string rather than
			// aborting the login.
			try {
				PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
				packageVersion = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			params.add(new BasicNameValuePair("AppVersion", packageVersion));
			params.add(new BasicNameValuePair("AppClientID", "android"));
			params.add(new BasicNameValuePair("ClientOsVersion", Constants.ClientOSVersion));
			// loginType is saved later through setLastLoginType: 1 when an fbid is present,
			// otherwise 0.
			int loginType = 0;
			// A Facebook login sends the email as FbEmail and no password. A normal login sends
			// the email as "id" and the password as "ps".
			if (checkForNonEmptyAndNonNullString(fbid)) {
				loginType = 1;  // 1 = Facebook
				params.add(new BasicNameValuePair("FbID", fbid));
				params.add(new BasicNameValuePair("FbEmail", ea));
			} else {
				loginType = 0; // normal login
				params.add(new BasicNameValuePair("id", ea));
				params.add(new BasicNameValuePair("ps", pswd));
			}
			
			// The push token is added only when one has already been stored in AppInstanceData.
			if (checkForNonEmptyAndNonNullString(AppInstanceData.gcmRegistrationId)) {
				params.add(new BasicNameValuePair("DeviceTokenID", AppInstanceData.gcmRegistrationId));
			}

			// An empty response skips parsing and goes straight to the ERROR_NO_STRING broadcast
			// in the final else branch.
			String response = postData(Constants.URL_ALREADY_REGISTERED_LOGIN, params, getApplicationContext(), null);
			if ( !response.equals("")) {
				try {
					// The response is trimmed before parsing, so surrounding whitespace in the
					// reply does not make JSONObject fail.
					JSONObject jsonResponseObject = new JSONObject(response.trim());
					// The string field "login" picks the branch: "1", "0", "2", "3" or "4".
					if (checkForExistanceOfJsonStringObject(jsonResponseObject, "login")) {
						String  loginStatus = jsonResponseObject.getString("login");
						if (loginStatus.equals("1")) {
							// myAppData is created on demand so that setLastLoginType and the
							// model fill below always have a target.
							if (AppInstanceData.myAppData == null) {
								AppInstanceData.myAppData = new AppDataModel();
							}
							AppInstanceData.myAppData.setLastLoginType(loginType);
							// always try to get the fbid if you have it
							AppInstanceData.myUserInfo = new UserInfo();
							if (checkForNonEmptyAndNonNullString(fbid)) {
								AppInstanceData.myUserInfo.setFacebookID(fbid);
							}

							// latest_version is used to flag that an upgrade of the app is needed
							if (checkForExistanceOfJsonStringObject(jsonResponseObject, "latest_version")) {
								String latestVersion = jsonResponseObject.getString("latest_version");
								// When the installed version string equals latest_version, the
								// comparison is skipped. The upgrade flags are set only when the
								// helper reports the latest as newer, and they are never cleared
								// here.
								String currentInstalledVersion = null;
								try {
									currentInstalledVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
								if (currentInstalledVersion != null  && !currentInstalledVersion.equals(latestVersion)) {
									if (NewCommonFunctions.checkIfLatestIsNewerThanCurrent(currentInstalledVersion, latestVersion)) {
										AppInstanceData.LATEST_FISHHUNTER_VERSION = latestVersion;
										AppInstanceData.NEED_FISHHUNTER_UPGRADE = true;
									}
								}
							}

							// The helpers receive the whole response object, not only user_data.
							// Without user_data, nothing is filled in and ERROR_NO_STRING is sent.
							if ( checkForExistanceOfJsonObject(jsonResponseObject, "user_data")) {
								createMyUserDataFromJsonObject(jsonResponseObject, AppInstanceData.myUserInfo);
								createAppInstanceDataModelFromJsonObject(jsonResponseObject, AppInstanceData.myAppData);
								AppInstanceData.myAppData.setIsUserLoggedIn(true);
								// The stored email is the one typed for this request, not a value
								// from the response.
								AppInstanceData.myUserInfo.setEmail(ea);
								
								// Database write failures are only logged. The login still counts
								// as successful and the broadcast is still sent.
								if ( !AppInstanceData.myFhDbHelper.updateUserData(AppInstanceData.myUserInfo) ) {
									Log.e(TAG, "ERROR IN LoginToFishhunterIntentService could not update UserData");
								}
								
								if ( !AppInstanceData.myFhDbHelper.updateAppDataFromModel(AppInstanceData.myAppData)) {
									Log.e(TAG, "ERROR IN LoginToFishhunterIntentService could not update AppData");
								}
								// The busy flag is cleared before the broadcast goes out, so a
								// receiver reacting to it already sees the login as finished.
								AppInstanceData.isBusyLoggingIn = false;
								Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
								broadcastIntent.putExtra("broadcastAction", "DID_FINISH_LOGGING_IN");
								broadcastIntent.setPackage(getApplicationContext().getPackageName());
								broadcastIntent.putExtra("LOGIN_EMAIL", ea);
								broadcastIntent.putExtra("LOGIN_PASSWORD", pswd);
								getApplicationContext().sendBroadcast(broadcastIntent);
							} else {
								Log.e("JSONObject ErrorDialog", "user_data does not exist");
								AppInstanceData.isBusyLoggingIn = false;
								Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
								broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
								broadcastIntent.putExtra("ERROR_ENTITY", "LoginToFishhunterIntentService");
								getApplicationContext().sendBroadcast(broadcastIntent);
							}
						} else if (loginStatus.equals("0")) {
							AppInstanceData.isBusyLoggingIn = false;
							Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
							broadcastIntent.putExtra("broadcastAction", "ERROR_WITH_STRING");
							broadcastIntent.putExtra("error", getResources().getString(R.string.server_error_invalid_login_combo));
							broadcastIntent.putExtra("ERROR_ENTITY", "LoginToFishhunterIntentService");
							getApplicationContext().sendBroadcast(broadcastIntent);
						} else if (loginStatus.equals("2")) {
							AppInstanceData.isBusyLoggingIn = false;
							Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
							broadcastIntent.putExtra("broadcastAction", "GO_TO_FACEBOOK_SIGNUP_PAGE");
							broadcastIntent.setPackage(getApplicationContext().getPackageName());
							broadcastIntent.putExtra("SIGNUP_EMAIL", ea);
							getApplicationContext().sendBroadcast(broadcastIntent);
						} else if (loginStatus.equals("3")) {
							// login success, the Facebook id was added to the existing fishhunter account
							if (AppInstanceData.myAppData == null) {
								AppInstanceData.myAppData = new AppDataModel();
							}
							AppInstanceData.myAppData.setLastLoginType(loginType);
							UserInfo tempUserInfo = AppInstanceData.myUserInfo;
							// Same fill-and-save steps as status "1", except that no fbid is set
							// on the new UserInfo and no version check runs.
							AppInstanceData.myUserInfo = new UserInfo();
							if ( checkForExistanceOfJsonObject(jsonResponseObject,  "user_data")) {
								createMyUserDataFromJsonObject(jsonResponseObject, AppInstanceData.myUserInfo);
								createAppInstanceDataModelFromJsonObject(jsonResponseObject, AppInstanceData.myAppData);
								AppInstanceData.myAppData.setIsUserLoggedIn(true);
								AppInstanceData.myUserInfo.setEmail(ea);
								if ( !AppInstanceData.myFhDbHelper.updateUserData(AppInstanceData.myUserInfo)) {
									Log.e(TAG, "ERROR IN LoginToFishhunterIntentService could not update UserData");
								}
								if ( !AppInstanceData.myFhDbHelper.updateAppDataFromModel(AppInstanceData.myAppData)) {
									Log.e(TAG, "ERROR IN LoginToFishhunterIntentService could not update AppData");
								}
								AppInstanceData.isBusyLoggingIn = false;
								Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
								// This has the same extras as DID_FINISH_LOGGING_IN, but a
								// distinct action, so receivers can tell that the Facebook id was
								// linked.
								broadcastIntent.putExtra("broadcastAction", "ADDED_FACEBOOK_ID_TO_EXISTING_ACCOUNT");
								broadcastIntent.setPackage(getApplicationContext().getPackageName());
								broadcastIntent.putExtra("LOGIN_EMAIL", ea);
								broadcastIntent.putExtra("LOGIN_PASSWORD", pswd);
								getApplicationContext().sendBroadcast(broadcastIntent);
							} else {
								AppInstanceData.isBusyLoggingIn = false;
								Log.e("JSONObject ErrorDialog", "user_data does not exist");
								Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
								broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
								broadcastIntent.putExtra("ERROR_ENTITY", "LoginToFishhunterIntentService");
								getApplicationContext().sendBroadcast(broadcastIntent);
							}
						} else if (loginStatus.equals("4")) {
							// account exists but adding the fbid to it was not possible
							AppInstanceData.isBusyLoggingIn = false;
							// This broadcast has no package restriction and no extras besides the
							// action.
							Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
							broadcastIntent.putExtra("broadcastAction", "ACCOUNT_ALREADY_EXISTS_BUT_COULD_NOT_ADD_FACEBOOK_ID");
							getApplicationContext().sendBroadcast(broadcastIntent);
						}
					} else {
						// The response parsed but had no "login" string, so it is reported as a
						// generic error.
						Log.e(TAG, "no loginStatus found in json=");
						AppInstanceData.isBusyLoggingIn = false;
						Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
						broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
						broadcastIntent.putExtra("ERROR_ENTITY", "LoginToFishhunterIntentService");
						getApplicationContext().sendBroadcast(broadcastIntent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "JSON ERROR in LoginToFishhunterIntentService");
					AppInstanceData.isBusyLoggingIn = false;
					Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
					broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
					broadcastIntent.putExtra("ERROR_ENTITY", "LoginToFishhunterIntentService");
					getApplicationContext().sendBroadcast(broadcastIntent);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "EXCEPTION ERROR in LoginToFishhunterIntentService");
					AppInstanceData.isBusyLoggingIn = false;
					Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
					broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
					broadcastIntent.putExtra("ERROR_ENTITY", "LoginToFishhunterIntentService");
					getApplicationContext().sendBroadcast(broadcastIntent);
				}
			} else {
				AppInstanceData.isBusyLoggingIn = false;
				Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
				broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
				broadcastIntent.putExtra("ERROR_ENTITY", "LoginToFishhunterIntentService");
				getApplicationContext().sendBroadcast(broadcastIntent);
			}
		}
	}

	/**
	 * Looks up the time zone id for a coordinate and always answers with DID_GET_TIME_ZONE plus a
	 * boolean RESULT.
	 */
	public static class GetTimeZoneForLocationIntentService extends IntentService {
		public GetTimeZoneForLocationIntentService() {
			super("GetTimeZoneForLocationIntentService");
		}
		@Override
		protected void onHandleIntent(Intent intent) {
			// Default coordinates are used when the caller supplies no LAT or LON extra.
			String lat = "43.664148";
			String lon = "-79.741740";
			if (intent.hasExtra("LAT")) {
				// The extras are read as floats and formatted with Locale.ENGLISH, so the decimal
				// separator is always a dot whatever the device locale. For example, 12.5f becomes
				// "12.500000".
				lat = String.format(Locale.ENGLISH, "%.6f", (intent.getFloatExtra("LAT", 0.0f)));
			}
			if (intent.hasExtra("LON")) {
				lon = String.format(Locale.ENGLISH, "%.6f", (intent.getFloatExtra("LON", 0.0f)));
			}
			try {
				// Every query value is placed in the URL, so the params list sent by postData
				// stays empty.
				String urlString = Constants.GOOGLE_TIME_ZONE_URL + "?location="
						+ lat + ","  + lon + "&timestamp=" + NewCommonFunctions.getTimeStampFromDate(new Date()) + "&language=es" + "&sensor=false";
				List<NameValuePair> params = new ArrayList<>();
				String response = postData(urlString, params, getApplicationContext(), null);
				Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
				// The response is parsed without an empty check. A parse failure lands in the
				// catch block, which still sends RESULT false.
				JSONObject jsonObject = new JSONObject(response);
				if (jsonObject.has("status")) {
					// RESULT is true only when status is "OK" and a timeZoneId string is present.
					// Every other path carries RESULT false.
					if (jsonObject.getString("status").equals("OK")) {
						if (checkForExistanceOfJsonStringObject(jsonObject, "timeZoneId")) {
							String timeZoneId = jsonObject.getString("timeZoneId");
							broadcastIntent.putExtra("RESULT", true);
							broadcastIntent.putExtra("TIME_ZONE", timeZoneId);
						} else {
							Log.e(TAG, "ErrorDialog either status is not ok or doen not have timezone");
							broadcastIntent.putExtra("RESULT", false);
						}
					} else {
						Log.e(TAG, "ErrorDialog either status is not ok or doen not have timezone");
						broadcastIntent.putExtra("RESULT", false);
					}
				} else {
					Log.e(TAG, "TimeZone API Resualt false");
					broadcastIntent.putExtra("RESULT", false);
				}
				// The action is added after RESULT is set, so a single broadcast covers both
				// success and failure.
				broadcastIntent.putExtra("broadcastAction", "DID_GET_TIME_ZONE");
				getApplicationContext().sendBroadcast(broadcastIntent);
			} catch (Exception e) {
				e.printStackTrace();
				Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
				broadcastIntent.putExtra("RESULT", false);
				broadcastIntent.putExtra("broadcastAction", "DID_GET_TIME_ZONE");
				getApplicationContext().sendBroadcast(broadcastIntent);
			}
		}
	}

	/**
	 * Fetches a forecast and keeps the whole JSON reply in AppInstanceData.todayWeatherJsonObject,
	 * where receivers of DID_GET_TODAY_WEATHER read it.
	 */
	public static class GetTodayWeatherForLocationIntentService extends IntentService {
		public GetTodayWeatherForLocationIntentService() {
			super("GetTodayWeatherForLocationIntentService");
		}
		@Override
		protected void onHandleIntent(Intent intent) {
			String lat = "43.664148";
			String lon = "-79.741740";
			if (intent.hasExtra("LAT")) {
				lat = String.format(Locale.ENGLISH, "%.6f", (intent.getFloatExtra("LAT", 0.0f)));
			}
			if (intent.hasExtra("LON")) {
				lon = String.format(Locale.ENGLISH, "%.6f", (intent.getFloatExtra("LON", 0.0f)));
			}
			try {
				String urlString = Constants.OPEN_WEATHER_URL + "forecast?lat="
						+ lat + "&lon=" + lon + "&units=metric";
				List<NameValuePair> params = new ArrayList<>();
				String response = postData(urlString, params, getApplicationContext(), null);
				Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
				JSONObject jsonObject = new JSONObject(response);
				// The reply is stored only when it has a "list" key. Otherwise the previously
				// stored object stays in place and RESULT is false.
				if (jsonObject.has("list")) {
					AppInstanceData.todayWeatherJsonObject = jsonObject;
					broadcastIntent.putExtra("RESULT", true);
				} else {
					broadcastIntent.putExtra("RESULT", false);
				}
				broadcastIntent.putExtra("broadcastAction", "DID_GET_TODAY_WEATHER");
				getApplicationContext().sendBroadcast(broadcastIntent);
			} catch (Exception e) {
				e.printStackTrace();
				Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
				broadcastIntent.putExtra("broadcastAction", "DID_GET_TODAY_WEATHER");
				broadcastIntent.putExtra("RESULT", false);
				getApplicationContext().sendBroadcast(broadcastIntent);
			}
		}
	}

	/**
	 * Fetches a daily forecast, with cnt=6 asking for six days.
	 * NewCommonFunctions.decodeWeatherTemperature then decides the RESULT of the
	 * DID_GET_WEATHER_TEMPERATURES broadcast.
	 */
	public static class GetTemperatureForLocationIntentService extends IntentService {
		public GetTemperatureForLocationIntentService() {
			super("GetTemperatureForLocationIntentService");
		}
		@Override
		protected void onHandleIntent(Intent intent) {
			String lat = "43.664148";
			String lon = "-79.741740";
			if (intent.hasExtra("LAT")) {
				lat = String.format(Locale.ENGLISH, "%.6f", (intent.getFloatExtra("LAT", 0.0f)));
			}
			if (intent.hasExtra("LON")) {
				lon = String.format(Locale.ENGLISH, "%.6f", (intent.getFloatExtra("LON", 0.0f)));
			}
			String urlString = Constants.OPEN_WEATHER_URL + "forecast/daily?lat="
					+ lat + "&lon=" + lon + "&cnt=6&mode=json&units=metric&APPID=YOUR_OPENWEATHERMAP_APP_ID";
			List<NameValuePair> params = new ArrayList<>();
			try {
				String response = postData(urlString, params, getApplicationContext(), null);
				JSONObject jsonObject = new JSONObject(response);
				Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
				// The decoder's boolean return is passed through unchanged as RESULT.
				boolean result = NewCommonFunctions.decodeWeatherTemperature(jsonObject, getApplicationContext());
				if (result) {
					broadcastIntent.putExtra("RESULT", true);
				} else {
					broadcastIntent.putExtra("RESULT", false);
				}
				broadcastIntent.putExtra("broadcastAction", "DID_GET_WEATHER_TEMPERATURES");
				getApplicationContext().sendBroadcast(broadcastIntent);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "GetTemperatureForLocationIntentService");
				Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
				broadcastIntent.putExtra("RESULT", false);
				broadcastIntent.putExtra("broadcastAction", "DID_GET_WEATHER_TEMPERATURES");
				getApplicationContext().sendBroadcast(broadcastIntent);
			}
		}
	}

	/**
	 * Turns a coordinate into a place name, preferring a locality and falling back to a country
	 * name. It also records the current country code and can trigger the unsupported-country
	 * screen.
	 */
	public static class GetNameForLocationIntentService extends IntentService {
		public GetNameForLocationIntentService() {
			super("GetNameForLocationIntentService");
		}
		@Override
		protected void onHandleIntent(Intent intent) {
			String urlString = "";
			boolean didGetName = false;
			String locationName = "";
			List<NameValuePair> params = new ArrayList<>();
			// CALLING_ENTITY is echoed back in both the success and the failure broadcast, so
			// several screens can share this action. It is null if the caller did not set it.
			String callingEntity = intent.getStringExtra("CALLING_ENTITY");
			double lat;
			double lon;
			try {
				// These are read as double extras under LOCATION_LAT and LOCATION_LON, unlike the
				// float LAT and LON used by the weather services. Either one defaults to 0.0.
				lat = (intent.hasExtra("LOCATION_LAT") ? intent.getDoubleExtra("LOCATION_LAT", 0.0) : 0.0);
				lon = (intent.hasExtra("LOCATION_LON") ? intent.getDoubleExtra("LOCATION_LON", 0.0) : 0.0);
				// The Google geocode URL is not fetched here. It is sent as UrlString, together
				// with the session id, to the app's GEOCODING_URL, which returns the JSON.
				urlString = "https://maps.googleapis.com/maps/api/geocode/json?latlng="
						+ lat + "," + lon + "&sensor=true";
				// If myUserInfo is null, the resulting exception is caught below and the failure
				// broadcast is sent.
				params.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
				params.add(new BasicNameValuePair("UrlString", urlString));
				String response = postData(Constants.GEOCODING_URL, params, getApplicationContext(), null);
				Timber.d(response);
				if (checkForNonEmptyAndNonNullString(response)) {
					JSONObject jsonObject = new JSONObject(response);
					if (checkForExistanceOfJsonStringObject(jsonObject, "result")) {
						// The proxy's "result" field must be the string "true" before any geocode
						// results are parsed.
						if (jsonObject.getString("result").equals("true")) {
							List<GoogleGeoMapObject> googleGeoMapObjectList = parseGoogleGeoMapObject(response);
							// The country lookup runs before the locality lookup, so
							// currentLocationCountry is updated even when the name comes from a
							// locality.
							GoogleGeoMapObject countryMapObject = searchForCountryMapObject(googleGeoMapObjectList);
							if (countryMapObject != null) {
								AppInstanceData.currentLocationCountry = countryMapObject.getCountryShortName();
								// The flag is reset before the check, so the unsupported-country
								// screen is started at most once each time the flag is set.
								if (AppInstanceData.didJustCheckForCurrentLocation) {
									AppInstanceData.didJustCheckForCurrentLocation = false;
									checkForUnsupportedCountryUsage(getApplicationContext());
								}
							}
							// Example: if result 0 has no locality but result 1 does, result 1's
							// locality wins. Only when no result has a locality is the country
							// name of the first result with a country used.
							String localityString = searchForLocality(googleGeoMapObjectList);
							if (checkForNonEmptyAndNonNullString(localityString)) {
								locationName = localityString;
								didGetName = true;
							} else {
								if (countryMapObject != null) {
									localityString = countryMapObject.getCountry();
									if (checkForNonEmptyAndNonNullString(localityString)) {
										locationName = localityString;
										didGetName = true;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both outcomes use NAME_FOR_LOCATION_FOUND. A failure is marked by the "error" extra
			// and the absence of LOCATION_NAME.
			if ( !didGetName) {
				Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
				broadcastIntent.putExtra("broadcastAction", "NAME_FOR_LOCATION_FOUND");
				broadcastIntent.putExtra("error", "GetNameForLocationIntentService");
				broadcastIntent.putExtra("CALLING_ENTITY", callingEntity);
				getApplicationContext().sendBroadcast(broadcastIntent);
			} else {
				Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
				broadcastIntent.putExtra("broadcastAction", "NAME_FOR_LOCATION_FOUND");
				broadcastIntent.putExtra("LOCATION_NAME", locationName);
				broadcastIntent.putExtra("CALLING_ENTITY", callingEntity);
				getApplicationContext().sendBroadcast(broadcastIntent);
			}
		}
	}
	
	/**
	 * Geocodes a place name to coordinates using only the first result. It broadcasts
	 * LOCATION_FOR_NAME_FOUND with either coordinates or an "error" extra.
	 */
	public static class GetLocationForNameIntentService extends IntentService {
		public GetLocationForNameIntentService() {
			super("GetLocationForNameIntentService");
		}
		@Override
		protected void onHandleIntent(Intent intent) {
			String urlString = "";
			boolean didGetLocation = false;
			List<NameValuePair> params = new ArrayList<>();
			String callingEntity = intent.getStringExtra("CALLING_ENTITY");
			String theLocationNameStripped;
			try {
				String theLocationName = (intent.hasExtra("LOCATION_NAME") ? intent.getStringExtra("LOCATION_NAME") : "");
				// Trimming makes a whitespace-only name empty, so no request is made and only the
				// failure broadcast is sent.
				theLocationName = theLocationName.trim();
				if (checkForNonEmptyAndNonNullString(theLocationName)) {
					// The name is form-encoded for the query string. For example, "New Town"
					// becomes "New+Town".
					theLocationNameStripped = URLEncoder.encode(theLocationName, "UTF-8");
					urlString = "https://maps.googleapis.com/maps/api/geocode/json?address="
							+ theLocationNameStripped + "&sensor=true";
					params.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
					params.add(new BasicNameValuePair("UrlString", urlString));
					String response = postData(Constants.GEOCODING_URL, params, getApplicationContext(), null);
					Timber.d(response);
					if (checkForNonEmptyAndNonNullString(response)) {
						JSONObject jsonObject = new JSONObject(response);
						if (checkForExistanceOfJsonStringObject(jsonObject, "result")) {
							if (jsonObject.getString("result").equals("true")) {
								// did find location info
								if (checkForExistanceOfJsonObject(jsonObject, "results")) {  // results is an object keyed by index
									JSONObject resultsJsonArrayObject = jsonObject.getJSONObject("results");
									// The proxy returns results as an object keyed "0", "1" and so
									// on. Only key "0" is read here.
									if (resultsJsonArrayObject.has("0")) {
										Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
										broadcastIntent.putExtra("broadcastAction",
														"LOCATION_FOR_NAME_FOUND");
										JSONObject anObject = resultsJsonArrayObject.getJSONObject("0");  // the first result
										if (checkForExistanceOfJsonObject(anObject,  "geometry")) {
											JSONObject geometry = anObject.getJSONObject("geometry");
											if (checkForExistanceOfJsonObject(geometry,  "location")) {
												JSONObject location = geometry.getJSONObject("location");
												// The coordinates are narrowed from double to float,
												// so receivers must read these extras as floats.
												float locationForNameLat = (float) location.getDouble("lat");
												float locationForNameLon = (float) location.getDouble("lng");
												broadcastIntent.putExtra("LOCATION_FOR_NAME_LAT",
																locationForNameLat);
												broadcastIntent.putExtra("LOCATION_FOR_NAME_LON",
																locationForNameLon);
												broadcastIntent.putExtra("LOCATION_NAME", theLocationName);
												broadcastIntent.putExtra("CALLING_ENTITY", callingEntity);
												getApplicationContext().sendBroadcast(broadcastIntent);
												// This flag is set only after the success broadcast,
												// which stops the failure broadcast below from also
												// being sent.
												didGetLocation = true;
											} else {
												Timber.e("ERROR IN GetLocationForNameIntentService NO location OBJECT - DISPLAY ALERT FRAGMENT");
											}
										} else {
											Timber.e("ERROR IN GetLocationForNameIntentService NO geometry OBJECT - DISPLAY ALERT FRAGMENT");
										}
									} else {
										Timber.e("ERROR IN GetLocationForNameIntentService resultsJsonArrayObject.length() == 0 - DISPLAY ALERT FRAGMENT");
									}
								} else {
									Timber.e("ERROR IN GetLocationForNameIntentService NO results OBJECT - DISPLAY ALERT FRAGMENT");
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any failure, whether an empty name, a bad response, missing fields or an exception,
			// ends here with the same action, the "error" extra and no coordinates.
			if ( !didGetLocation) {
				Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
				broadcastIntent.putExtra("broadcastAction", "LOCATION_FOR_NAME_FOUND");
				broadcastIntent.putExtra("error", "GetLocationForNameIntentService");
				broadcastIntent.putExtra("CALLING_ENTITY", callingEntity);
				getApplicationContext().sendBroadcast(broadcastIntent);
			}
		}
	}

	/**
	 * Reads the results object's entries under consecutive keys "0", "1", "2" and so on, and stops
	 * at the first missing key. For example, keys "0", "1" and "3" yield two objects. Gson maps
	 * each entry to a GoogleGeoMapObject. Empty input gives an empty list, and an exception
	 * returns whatever was collected up to that point.
	 */
	private static List<GoogleGeoMapObject> parseGoogleGeoMapObject(String aString) {
		List<GoogleGeoMapObject> googleGeoMapObjectList = new ArrayList<>();
		if (checkForNonEmptyAndNonNullString(aString)) {
			try {
				JSONObject jsonObject = new JSONObject(aString);
				if (checkForExistanceOfJsonObject(jsonObject, "results")) {
					JSONObject results = jsonObject.getJSONObject("results");
					int i = 0;
					boolean hasNextObject = true;
					while (hasNextObject) {
						hasNextObject = false;
						final String key = String.valueOf(i);
						if (checkForExistanceOfJsonObject(results, key)) {
							hasNextObject = true;
							JSONObject aJsonObject = results.getJSONObject(key);
							Gson gson = new Gson();
							GoogleGeoMapObject googleGeoMapObject = gson.fromJson(aJsonObject.toString(), GoogleGeoMapObject.class);
							googleGeoMapObjectList.add(googleGeoMapObject);
							i++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return googleGeoMapObjectList;
	}

	/**
	 * Opens UnsupportedCountryActivity when the stored country code is in
	 * LIST_OF_UNSUPPORTED_COUNTRY_CODES. An empty or null code does nothing.
	 */
	private static void checkForUnsupportedCountryUsage(Context aContext) {
		if (checkForNonEmptyAndNonNullString(AppInstanceData.currentLocationCountry)) {
			if (Constants.LIST_OF_UNSUPPORTED_COUNTRY_CODES.contains(AppInstanceData.currentLocationCountry)) {
				Intent intent = new Intent(aContext, UnsupportedCountryActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
				// application context, not from an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				aContext.startActivity(intent);
			}
		}
	}

	/**
	 * Returns the first non-empty locality in list order, or null when the list is empty or no
	 * entry has one.
	 */
	private static String searchForLocality(List<GoogleGeoMapObject> googleGeoMapObjectList) {
		String foundLocality = null;
		for (GoogleGeoMapObject googleGeoMapObject : googleGeoMapObjectList) {
			if (checkForNonEmptyAndNonNullString(googleGeoMapObject.getLocality())) {
				foundLocality = googleGeoMapObject.getLocality();
				break;
			}
		}
		return foundLocality;
	}

	/**
	 * Returns the first object with a non-empty country, or null when there is none. Callers use
	 * this null to skip the country-related steps.
	 */
	private static GoogleGeoMapObject searchForCountryMapObject(List<GoogleGeoMapObject> googleGeoMapObjectList) {
		GoogleGeoMapObject foundObject = null;
		for (GoogleGeoMapObject googleGeoMapObject : googleGeoMapObjectList) {
			if (checkForNonEmptyAndNonNullString(googleGeoMapObject.getCountry())) {
				foundObject = googleGeoMapObject;
				break;
			}
		}
		return foundObject;
	}
}
