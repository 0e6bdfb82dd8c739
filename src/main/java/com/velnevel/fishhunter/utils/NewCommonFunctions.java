/*
 * Holds the app's shared static helpers. Server answers are first checked by validateApi, then
 * turned by the decode methods into models that are stored either in static fields
 * (AppInstanceData, CatchesActivity, CatchesV2Activity) or in the local database through
 * AppInstanceData.myFhDbHelper; each decoder returns false, after logging, when any step throws.
 * The JSON helpers accept a list either as a JSON array or as an object keyed "0", "1", and so on.
 * Map and catch filters are saved as JSON text in the settings table and turned into Bundles for
 * local queries. Most methods need checkAppInstanceDataAndResetIfNecessary to have run first,
 * since it sets appContext and the database helper.
 */
package com.velnevel.fishhunter.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.CatchesActivity;
import com.velnevel.fishhunter.CatchesV2Activity;
import com.velnevel.fishhunter.HelpActivity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.core.utils.SonarCommandUtilsKt;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CalendarData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.CatchSortInfo;
import com.velnevel.fishhunter.data.CommentData;
import com.velnevel.fishhunter.data.ContestData;
import com.velnevel.fishhunter.data.ContestantData;
import com.velnevel.fishhunter.data.CustomPromoData;
import com.velnevel.fishhunter.data.HelpData;
import com.velnevel.fishhunter.data.MapLayerInfo;
import com.velnevel.fishhunter.data.NotificationsData;
import com.velnevel.fishhunter.data.NotificationsSettingData;
import com.velnevel.fishhunter.data.PinCatchInfo;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.data.SonarHelpData;
import com.velnevel.fishhunter.data.SpeciesDetailData;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.data.WeatherInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.sqlite.db.FishHunterDbHelper;
import com.velnevel.fishhunter.v2.utils.GoogleAnalyticsHelper;
import com.facebook.AccessToken;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The app's shared helpers: app state, server answer decoders, unit conversions, image stores and
 * blobs, device checks, toasts, map-layer and catch-sort settings and the sonar helpers.
 */
public class NewCommonFunctions {

	/**
	 * Action of the intents that validateApi sends; receivers tell the events apart by the
	 * "broadcastAction" extra, not by this action.
	 */
	private static final String BROADCAST = "com.velnevel.fishhunter.broadcast";
	/**
	 * Extension of each stored raw scan. getRawSonarScanFilenamesInOrder strips it, and the delete
	 * and read methods add it back, so a scan's name is its file name without it.
	 */
	private static final String RAW_DATA_SUFFIX = ".rsd";
	/**
	 * Settings-table key under which saveMapLayerSettingsToDatabase stores the whole map filter
	 * object as one JSON text and getMapLayerFilterSettings reads it back.
	 */
	private static final String MAP_LAYER_SETTINGS_KEY = "mapLayerFilterSettings";
	/**
	 * Settings-table key for the catch filter JSON text, written by saveCatchSortSettings and read
	 * by getCatchSortSettings.
	 */
	private static final String CATCH_SORT_SETTINGS_KEY = "catchSortSettings";
	/**
	 * Base of the weather icon URLs; decodeWeatherTemperature appends the icon code and ".png".
	 */
	private static final String WEATHER_ICON_URL = "http://openweathermap.org/img/w/";

	/**
	 * Application context stored by checkAppInstanceDataAndResetIfNecessary, which is the only
	 * code here that sets it. The upload store methods build their directory from it, so they need
	 * that call to have run first.
	 */
	private static Context appContext;
	/**
	 * The toast shown last by showCenterToast, kept so that the next toast or cancelToastIfExists
	 * can cancel it; showCenterToast only touches it on the main thread.
	 */
	private static Toast currentToast;
	/**
	 * Four slots, reached by indexes 0 to 3 through cacheCatchImage and getCacheCatch; any other
	 * index throws ArrayIndexOutOfBoundsException.
	 */
	private static final Bitmap[] cachedCatchImages = new Bitmap[4];

	//region APP STATE

	/**
	 * Builds the database helper (which resets the user and app models) and reloads them and the
	 * sonar settings from the local database when the process has lost them.
	 */
	public static void checkAppInstanceDataAndResetIfNecessary(Context context) {
		// The application context is kept rather than the given one, so the static field does not
		// keep an activity alive after it ends.
		appContext = context.getApplicationContext();
		// A null in any of the three rebuilds all of them, so a process that lost its statics gets
		// a new helper and reloaded models in one step rather than a mix of old and new.
		if (AppInstanceData.myFhDbHelper == null || AppInstanceData.myUserInfo == null || AppInstanceData.myAppData == null) {
			AppInstanceData.myFhDbHelper = new FishHunterDbHelper(appContext);
			// The helper is stored and initialised before the sonar settings are reloaded, because
			// that reload reads the local database through it.
			AppInstanceData.myFhDbHelper.initDatabase();
			AppInstanceData.updateSonarGlobalSettings();
		}
		// Zero means the screen was never measured in this process. It is measured once and kept,
		// so a later rotation does not change the stored width and height.
		if (AppInstanceData.SCREEN_SIZE_WIDTH == 0) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			AppInstanceData.SCREEN_SIZE_WIDTH = metrics.widthPixels;
			AppInstanceData.SCREEN_SIZE_HEIGHT = metrics.heightPixels;
		}
	}

	/**
	 * Writes the in-memory user and app models back to the database. Without a helper nothing is
	 * written, and each model is written only when it is present.
	 */
	public static void saveAppInstanceData(Context context) {
		if (AppInstanceData.myFhDbHelper == null) {
			return;
		}
		if (AppInstanceData.myUserInfo != null) {
			AppInstanceData.myFhDbHelper.updateUserData(AppInstanceData.myUserInfo);
		}
		if (AppInstanceData.myAppData != null) {
			AppInstanceData.myFhDbHelper.updateAppDataFromModel(AppInstanceData.myAppData);
		}
	}

	public static void sendGoogleAnalyticsData(Context context, String screenName) {
		// The context is not used; only the screen name is passed on.
		GoogleAnalyticsHelper.INSTANCE.logScreen(screenName);
	}

	//endregion

	//region SERVER ANSWERS

	/**
	 * True for {"result":"true",...}. Otherwise, when asked to, it broadcasts the failure for
	 * entityName: the session error text itself as the action, ERROR_WITH_STRING with the server's
	 * "error", or ERROR_NO_STRING for an empty or non-JSON answer.
	 */
	public static boolean validateApiString(String apiString, String entityName, Context context, boolean mustBroadcastError) {
		// Shares validateApi with the search variant; only the isSearch flag differs.
		return validateApi(apiString, entityName, context, mustBroadcastError, false);
	}

	/**
	 * The search calls send no session. An answer whose error says that nothing was found is
	 * accepted, so the decoder gives an empty result list.
	 */
	public static boolean validateApiStringForSearchForFishHunter(String apiString, String entityName, Context context, boolean mustBroadcastError) {
		// isSearch turns on the "found" rule and turns off the session-error actions.
		return validateApi(apiString, entityName, context, mustBroadcastError, true);
	}

	/**
	 * The default action ERROR_NO_STRING covers a null or empty answer, text that is not JSON, and
	 * JSON without an "error" key. For example, "{}" fails with ERROR_NO_STRING and no error
	 * extra.
	 */
	private static boolean validateApi(String apiString, String entityName, Context context, boolean mustBroadcastError, boolean isSearch) {
		String action = "ERROR_NO_STRING";
		String error = null;
		if (CommonFunctions.checkForNonEmptyAndNonNullString(apiString)) {
			try {
				JSONObject json = new JSONObject(apiString);
				// Compared as text ignoring case, so "true", "TRUE" and a JSON boolean true (which
				// optString gives as "true") all pass, while 1 gives "1" and fails.
				if (json.optString("result").equalsIgnoreCase("true")) {
					return true;
				}
				// The null fallback is returned only when the key is absent; then action stays
				// ERROR_NO_STRING even though the answer was valid JSON.
				error = json.optString("error", null);
				if (error != null) {
					// Any error containing "found" in any case is taken as an empty search, e.g.
					// "No users Found". The fixed English locale keeps the lower-casing
					// independent of the device language.
					if (isSearch && error.toLowerCase(Locale.ENGLISH).contains("found")) {
						return true;
					}
					// These two texts must match exactly, including case. The error text itself
					// then becomes the broadcastAction, so receivers match on it directly.
					if (!isSearch && (error.equals("Invalid SessionID") || error.equals("Undefined SessionID"))) {
						action = error;
					} else {
						action = "ERROR_WITH_STRING";
					}
				}
			} catch (JSONException e) {
				Timber.e("%s answer is not JSON", entityName);
			}
		}
		// The broadcast needs both the flag and a context; in every case the method returns false.
		if (mustBroadcastError && context != null) {
			Intent intent = new Intent(BROADCAST);
			intent.putExtra("broadcastAction", action);
			intent.putExtra("ERROR_ENTITY", entityName);
			// The error extra is added only when the server sent one, so ERROR_NO_STRING intents
			// carry no "error".
			if (error != null) {
				intent.putExtra("error", error);
			}
			context.sendBroadcast(intent);
		}
		return false;
	}

	public static boolean allCatchesDictionary(JSONObject json, Context context, int page) {
		// The context is not used; the false flag fills the all-catches list.
		return decodeRecentCatches(json, page, false);
	}

	public static boolean decodeSortedCatches(JSONObject json, Context context, int page) {
		// The true flag fills the sorted list instead of the all-catches list.
		return decodeRecentCatches(json, page, true);
	}

	/**
	 * All parsing happens before any shared list is touched, so a malformed answer returns false
	 * and leaves the lists as they were. Both modes also fill CatchesV2Activity.
	 */
	private static boolean decodeRecentCatches(JSONObject json, int page, boolean isSorted) {
		try {
			ArrayList<CatchData> catches = catchListFromJson(json, "catch_data", null);
			ArrayList<CustomPromoData> promos = new ArrayList<>();
			for (JSONObject promoJson : jsonObjectList(json, "promo_data")) {
				CustomPromoData promo = new CustomPromoData();
				promo.setAdNameString(jsonString(promoJson, "ad_name"));
				promo.setAdContentString(jsonString(promoJson, "ad_content"));
				promo.setAdImageNameString(jsonString(promoJson, "ad_image_name"));
				promo.setPromoUrlString(jsonString(promoJson, "promo_url"));
				promo.setAdPosition(promoJson.optInt("ad_position", 0));
				promo.setRefObjIdx(promoJson.optInt("ref_obj_idx", 0));
				if (CommonFunctions.checkForExistanceOfJsonObject(promoJson, "catch_data")) {
					promo.setCatchData(catchFromJson(promoJson.getJSONObject("catch_data")));
				}
				promos.add(promo);
			}
			// 0 when the answer has no page object or no nextPg.
			int nextPage = nextPageOf(json);

			// A first page, or a list not yet made, starts a new list. Only then is the promo list
			// set, so later pages add catches but no promos.
			if (page <= 1 || CatchesV2Activity.recentCatchesArray == null) {
				CatchesV2Activity.recentCatchesArray = new ArrayList<>();
				CatchesV2Activity.customPromoDataArray = promos;
			}
			// Appended after any reset, so page 1 gives exactly its own catches and page 2 adds to
			// them.
			CatchesV2Activity.recentCatchesArray.addAll(catches);
			CatchesV2Activity.nextPageToGet = nextPage;

			// The sorted list keeps no promo list of its own in CatchesActivity.
			if (isSorted) {
				if (page <= 1 || CatchesActivity.sortedCatchesArray == null) {
					CatchesActivity.sortedCatchesArray = new ArrayList<>();
				}
				CatchesActivity.sortedCatchesArray.addAll(catches);
				CatchesActivity.nextPageForSortedCatches = nextPage;
			} else {
				if (page <= 1 || CatchesActivity.allCatchesArray == null) {
					CatchesActivity.allCatchesArray = new ArrayList<>();
					// The all-catches mode also replaces CatchesActivity's promo list, again on
					// the first page only.
					CatchesActivity.customPromoDataArray = promos;
				}
				CatchesActivity.allCatchesArray.addAll(catches);
				CatchesActivity.nextPageForAllCatches = nextPage;
			}
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	/**
	 * Stores my catches in the local database; the screens reload them from there.
	 */
	public static boolean decodeMyCatchesList(JSONObject json, Context context) {
		try {
			// Catches without their own user_data get the current user as owner. A null helper or
			// user throws here and is caught, giving false.
			for (CatchData catchData : catchListFromJson(json, "catch_data", AppInstanceData.myUserInfo)) {
				AppInstanceData.myFhDbHelper.addOrUpdateCatch(catchData, 1, true);
			}
			// The in-memory list is read back from the database rather than taken from the answer,
			// so it holds what the database has for this user after the merge.
			CatchesActivity.myCatchesArray = AppInstanceData.myFhDbHelper.getCatchesForUser(
					String.valueOf(AppInstanceData.myUserInfo.getUseridx()), 1, getUnixTimestampInSeconds());
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodeCatchesForUser(JSONObject json, Context context) {
		try {
			ArrayList<CatchData> catches = catchListFromJson(json, "catch_data", null);
			// A first page replaces the list and later pages append to it; see isFirstPage for
			// what counts as first.
			if (isFirstPage(json)) {
				AppInstanceData.refreshCatchesArray = catches;
			} else {
				AppInstanceData.refreshCatchesArray.addAll(catches);
			}
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodeSingleCatch(JSONObject json, Context context) {
		try {
			// Assigned only after the whole catch has parsed, so a failure keeps the previous
			// catchData.
			AppInstanceData.catchData = catchFromJson(json.getJSONObject("catch_data"));
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	/**
	 * The answer carries the object's whole comment list, which replaces the one held for the
	 * open catch (type "10") or pin (type "20").
	 */
	public static boolean decodeSingleCommentData(JSONObject json, Context context, String objectType) {
		try {
			// Parsed before either model is touched, so a bad comment list changes nothing.
			ArrayList<CommentData> comments = commentListFromJson(json);
			// The type is compared as text; anything other than "20", including null, goes to the
			// catch branch.
			if ("20".equals(objectType)) {
				// An empty model is made when none is open, so the comment list always has
				// somewhere to go.
				if (AppInstanceData.pinInfoModel == null) {
					AppInstanceData.pinInfoModel = new PinInfoModel();
				}
				AppInstanceData.pinInfoModel.setCommentDataList(comments);
				AppInstanceData.pinInfoModel.setNumberOfComments(comments.size());
			} else {
				if (AppInstanceData.catchData == null) {
					AppInstanceData.catchData = new CatchData();
				}
				AppInstanceData.catchData.setCommentDataList(comments);
				AppInstanceData.catchData.setNumberOfComments(comments.size());
				// The last comment is the last element in answer order; with no comments the
				// previous last comment is left as it was.
				if (comments.size() > 0) {
					AppInstanceData.catchData.setLastComment(comments.get(comments.size() - 1));
				}
			}
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodeSinglePin(JSONObject json, Context context) {
		try {
			// Like decodeSingleCatch, the open pin is replaced only after the whole pin has
			// parsed.
			AppInstanceData.pinInfoModel = pinFromJson(json.getJSONObject("pin_data"));
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	/**
	 * Stores my pins in the local database; the map reloads them from there.
	 */
	public static boolean decodePins(JSONObject json, Context context) {
		try {
			for (JSONObject pinJson : jsonObjectList(json, "pin_data")) {
				PinInfoModel pin = pinFromJson(pinJson);
				// A pin sent without user_data is taken as the current user's.
				if (pin.getUserInfo() == null) {
					pin.setUserInfo(AppInstanceData.myUserInfo);
				}
				// Pins missing a location or a creation time are skipped and not stored, while the
				// rest of the list is still processed.
				if (pin.getPinLocation() != null && pin.getCreationTimestamp() != null) {
					AppInstanceData.myFhDbHelper.addOrUpdatePin(pin, 1, true, false);
				}
			}
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodePushMapPinsForUser(JSONObject json, Context context) {
		try {
			// My own pins get their local key, by which the map screen opens, edits and deletes them.
			ArrayList<PinInfoModel> mine = AppInstanceData.myFhDbHelper.getPinsForUserV2(String.valueOf(AppInstanceData.myUserInfo.getUseridx()), -1);
			// Each server pin is compared with every local pin, so the cost grows with both
			// counts. A server pin with no local match keeps its local key unset.
			ArrayList<PinCatchInfo> pins = new ArrayList<>();
			for (JSONObject pinJson : jsonObjectList(json, "pin_data")) {
				PinCatchInfo info = new PinCatchInfo();
				info.pininfoModel = pinFromJson(pinJson);
				for (PinInfoModel local : mine) {
					// Local pins without a server key are skipped. A server pin whose key is null
					// never matches, because equals(null) is false. With duplicates, the last
					// match wins.
					if (local.getFkPin() != null && local.getFkPin().equals(info.pininfoModel.getFkPin())) info.pininfoModel.setPkMyPins(local.getPkMyPins());
				}
				pins.add(info);
			}
			AppInstanceData.pushMapPinsArray = pins;
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodePinsAndCatches(JSONObject json, Context context) {
		try {
			// Pins come first and then catches in one list; each PinCatchInfo holds either a pin
			// or a catch, never both.
			ArrayList<PinCatchInfo> pinsAndCatches = new ArrayList<>();
			for (JSONObject pinJson : jsonObjectList(json, "pin_data")) {
				PinCatchInfo info = new PinCatchInfo();
				info.pininfoModel = pinFromJson(pinJson);
				pinsAndCatches.add(info);
			}
			for (CatchData catchData : catchListFromJson(json, "catch_data", null)) {
				PinCatchInfo info = new PinCatchInfo();
				info.catchData = catchData;
				pinsAndCatches.add(info);
			}
			AppInstanceData.mapsPinsAndCatchesArray = pinsAndCatches;
			// Raised together with the new list; this method only sets the flag and never clears
			// it.
			AppInstanceData.mustUpdatePinsAndCatches = true;
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	/**
	 * The other user goes to userInfoOtherAccount and that user's catches to
	 * catchDataListOtherAccount.
	 */
	public static boolean decodeListOfCatchDataForGetAccountForUser(JSONObject json, Context context) {
		try {
			// The user is parsed first, so catches without their own user_data can be given this
			// user as owner.
			UserInfo userInfo = CommonFunctions.createUserDataFromJsonObject(json.getJSONObject("user_data"), new UserInfo());
			AppInstanceData.catchDataListOtherAccount = catchListFromJson(json, "catch_data", userInfo);
			AppInstanceData.userInfoOtherAccount = userInfo;
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodeListOfSuggestedUserCatchData(JSONObject json, Context context) {
		try {
			// The first page, or a missing list, replaces the list; later pages append to it.
			ArrayList<CatchData> users = catchListFromJson(json, "catch_data", null);
			if (isFirstPage(json) || AppInstanceData.suggestedUsersCatchDataList == null) {
				AppInstanceData.suggestedUsersCatchDataList = users;
			} else {
				AppInstanceData.suggestedUsersCatchDataList.addAll(users);
			}
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodeGetFollowersForUser(JSONObject json, Context context) {
		try {
			// Replaced whole on every call; this answer is not paged here.
			AppInstanceData.catchDataListFollowersForUser = catchListFromJson(json, "catch_data", null);
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodeGetFollowingForUser(JSONObject json, Context context) {
		try {
			// Replaced whole on every call, like the followers list.
			AppInstanceData.catchDataListFollowingForUser = catchListFromJson(json, "catch_data", null);
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodeSearchForUsersByDistance(JSONObject json, Context context) {
		try {
			// Same paging rule as the suggested users list.
			ArrayList<CatchData> users = catchListFromJson(json, "catch_data", null);
			if (isFirstPage(json) || AppInstanceData.catchDataListSearchUserByDistance == null) {
				AppInstanceData.catchDataListSearchUserByDistance = users;
			} else {
				AppInstanceData.catchDataListSearchUserByDistance.addAll(users);
			}
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodeSearchForUsersByNameOrEmail(JSONObject json, Context context) {
		try {
			ArrayList<UserInfo> users = new ArrayList<>();
			// Each entry becomes a new UserInfo; the paging rule below matches the other searches.
			for (JSONObject userJson : jsonObjectList(json, "user_data")) {
				users.add(CommonFunctions.createUserDataFromJsonObject(userJson, new UserInfo()));
			}
			if (isFirstPage(json) || AppInstanceData.userInfoListSearchForUsersByNameOrEmail == null) {
				AppInstanceData.userInfoListSearchForUsersByNameOrEmail = users;
			} else {
				AppInstanceData.userInfoListSearchForUsersByNameOrEmail.addAll(users);
			}
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodeMyNotifications(JSONObject json, Context context) {
		try {
			// Shares notificationListFromJson with decodeMyInteractions; only the target field
			// differs.
			AppInstanceData.myNotificationsArray = notificationListFromJson(json);
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodeMyInteractions(JSONObject json, Context context) {
		try {
			// Same rows and section rules as decodeMyNotifications.
			AppInstanceData.myInteractionsArray = notificationListFromJson(json);
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	/**
	 * Reads the same n1 ... n24 keys the app sends when it sets them; any true, "true" or non-zero
	 * value counts as on.
	 */
	public static boolean decodeMyNotificationSettings(JSONObject json, Context context) {
		try {
			// A missing settings object throws and gives false. A missing single key reads as off,
			// because jsonBoolean of an absent value is false.
			JSONObject settings = json.getJSONObject("notification_settings");
			NotificationsSettingData data = new NotificationsSettingData();
			// Each flag is stored as 1 or 0; for example "n1":"1" gives 1 and "n2":0 gives 0.
			data.setFollowsMeState(jsonBoolean(settings, "n1") ? 1 : 0);
			data.setUnFollowsMeState(jsonBoolean(settings, "n2") ? 1 : 0);
			data.setLikesMyCatchState(jsonBoolean(settings, "n11") ? 1 : 0);
			data.setRatesMyCatchState(jsonBoolean(settings, "n12") ? 1 : 0);
			data.setSharesMyCatchState(jsonBoolean(settings, "n13") ? 1 : 0);
			data.setCommentsOnMyCatchState(jsonBoolean(settings, "n14") ? 1 : 0);
			data.setLikesMyPinState(jsonBoolean(settings, "n21") ? 1 : 0);
			data.setRatesMyPinState(jsonBoolean(settings, "n22") ? 1 : 0);
			data.setSharesMyPinState(jsonBoolean(settings, "n23") ? 1 : 0);
			data.setCommentsOnMyPinState(jsonBoolean(settings, "n24") ? 1 : 0);
			AppInstanceData.notificationsSettingData = data;
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodeCurrentContest(JSONArray jsonArray, Context context) {
		try {
			// The answer is the array itself. Any element that is not an object throws, and then
			// the current list is not replaced.
			ArrayList<ContestData> contests = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				contests.add(contestFromJson(jsonArray.getJSONObject(i)));
			}
			AppInstanceData.currentContestArrayList = contests;
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodeContestEntries(JSONArray jsonArray, Context context) {
		try {
			// Same array handling as decodeCurrentContest.
			ArrayList<ContestantData> entries = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				entries.add(contestantFromJson(jsonArray.getJSONObject(i)));
			}
			AppInstanceData.contestantArrayList = entries;
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	/**
	 * contestEntries is the user_contest_entries object, keyed "0", "1", ...
	 */
	public static boolean decodeContestEntriesForUsers(JSONObject contestEntries, Context context) {
		try {
			ArrayList<ContestantData> entries = new ArrayList<>();
			// Stops at the first missing index, so keys "0", "1" and "3" give two entries.
			for (JSONObject entryJson : keyedObjectList(contestEntries)) {
				entries.add(contestantFromJson(entryJson));
			}
			AppInstanceData.userContestEntriesArrayList = entries;
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodeContestantForCatchIDX(JSONObject json, Context context) {
		try {
			ArrayList<ContestantData> entries = new ArrayList<>();
			// contest_entries may come as an array or a keyed object; a missing key gives an empty
			// list.
			for (JSONObject entryJson : jsonObjectList(json, "contest_entries")) {
				entries.add(contestantFromJson(entryJson));
			}
			AppInstanceData.enteredContestsContestantArrayList = entries;
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	/**
	 * One CalendarData per day of the month, in day order.
	 */
	public static boolean decodeMoonCycles(JSONObject json, Context context) {
		try {
			ArrayList<CalendarData> days = new ArrayList<>();
			// day, month and year are required, so one day without them fails the whole decode;
			// rise and set times default to 0.
			for (JSONObject dayJson : jsonObjectList(json, "moon_data")) {
				CalendarData day = new CalendarData();
				day.day = dayJson.getInt("day");
				day.month = dayJson.getInt("month");
				day.year = dayJson.getInt("year");
				day.moonCycle = jsonString(dayJson, "moon_phase");
				day.moonRiseHour = dayJson.optInt("moon_rise_hour", 0);
				day.moonRiseMinute = dayJson.optInt("moon_rise_minute", 0);
				day.moonSetHour = dayJson.optInt("moon_set_hour", 0);
				day.moonSetMinute = dayJson.optInt("moon_set_minute", 0);
				day.isBestFishingDay = jsonBoolean(dayJson, "is_best_fishing_day");
				days.add(day);
			}
			AppInstanceData.calendarDataArrayList = days;
			// An empty month is still stored, but the method reports false.
			return days.size() > 0;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	/**
	 * Builds the help category list and the adapter HelpActivity shows.
	 */
	public static boolean decodeHelpContent(JSONObject json, Context context) {
		try {
			List<HelpData> helpDataList = new ArrayList<>();
			List<String> categoryNames = new ArrayList<>();
			for (JSONObject categoryJson : jsonObjectList(json, "help_data")) {
				HelpData helpData = new HelpData();
				helpData.setHelpCategoryTitle(jsonString(categoryJson, "help_category_title"));
				helpData.setCreationTimestamp(categoryJson.optDouble("creation_timestamp", 0));
				for (JSONObject itemJson : jsonObjectList(categoryJson, "help_items")) {
					// HelpItemModel is an inner class, so each item is made through its category
					// instance.
					HelpData.HelpItemModel item = helpData.new HelpItemModel();
					item.setHelpItemSubject(jsonString(itemJson, "help_item_subject"));
					item.setHelpItemContent(jsonString(itemJson, "help_item_content"));
					item.setCreationTimestamp(itemJson.optDouble("creation_timestamp", 0));
					// Items without a help_type count as type 1.
					item.setHelpType(itemJson.optInt("help_type", 1));
					helpData.getHelpItemsList().add(item);
				}
				helpDataList.add(helpData);
				categoryNames.add(helpData.getHelpCategoryTitle());
			}
			// The adapter gets two parallel lists: the title at index i belongs to the HelpData at
			// index i.
			AppInstanceData.helpDataAdapter = new HelpActivity.HelpDataAdapter(context, R.layout.list_item_help, categoryNames, helpDataList, -1);
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodeSonarHelpContent(JSONObject json, Context context) {
		try {
			List<SonarHelpData> helpList = new ArrayList<>();
			for (JSONObject itemJson : jsonObjectList(json, "help_data")) {
				SonarHelpData item = new SonarHelpData();
				item.setHelpItemSubject(jsonString(itemJson, "help_item_subject"));
				item.setHelpItemContent(jsonString(itemJson, "help_item_content"));
				item.setCreationTimestamp(itemJson.optDouble("creation_timestamp", 0));
				// Same item fields as the inner help items, with type 1 as the default.
				item.setHelpType(itemJson.optInt("help_type", 1));
				helpList.add(item);
			}
			AppInstanceData.sonarHelpDataList = helpList;
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	/**
	 * Stores the list as the object keyed "0", "1", ... that SpeciesBaitActivity reads back, and
	 * records its version as the local species version.
	 */
	public static boolean decodeSpeciesList(JSONObject json, Context context) {
		try {
			// keyedListString accepts the array or keyed form, so both server forms are stored as
			// the same keyed text.
			AppInstanceData.myFhDbHelper.updateSpeciesJSONSortSetting(keyedListString(json, "species_data"));
			AppInstanceData.myFhDbHelper.inserSettingValueToSettingTableDB("currentSpeciesVersion",
					json.optInt("version_number", AppInstanceData.myAppData.getSpeciesVersion()));
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodeBaitsList(JSONObject json, Context context) {
		try {
			// Stored in the same keyed form as the species list.
			AppInstanceData.myFhDbHelper.updateBaitJSONSortSetting(keyedListString(json, "bait_data"));
			AppInstanceData.myFhDbHelper.inserSettingValueToSettingTableDB("currentBaitsVersion",
					json.optInt("version_number", AppInstanceData.myAppData.getBaitsVersion()));
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static boolean decodeSpeciesDetailData(JSONObject json, Context context) {
		try {
			// The species_data object is required; its fields are mapped by CommonFunctions.
			AppInstanceData.speciesDetailData = CommonFunctions.createSpeciesDetailDataModelFromJsonObject(
					json.getJSONObject("species_data"), new SpeciesDetailData());
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	/**
	 * Full image and thumbnail URLs under directoryUrl for the names in image_data.
	 */
	public static boolean decodeAllImages(JSONObject json, Context context, String directoryUrl) {
		try {
			JSONObject imageData = json.getJSONObject("image_data");
			ArrayList<String> images = new ArrayList<>();
			ArrayList<String> thumbs = new ArrayList<>();
			// Names here are plain strings under "0", "1" and so on; the loop stops at the first
			// gap.
			for (int i = 0; imageData.has(String.valueOf(i)); i++) {
				String name = imageData.getString(String.valueOf(i));
				images.add(directoryUrl + name);
				// The thumbnail name comes from CommonFunctions.getThumbImageName, so both arrays
				// have the same length and order.
				thumbs.add(directoryUrl + CommonFunctions.getThumbImageName(name));
			}
			AppInstanceData.allImagesList = images.toArray(new String[0]);
			AppInstanceData.allImagesThumbList = thumbs.toArray(new String[0]);
			return true;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	/**
	 * OpenWeatherMap daily forecast: one WeatherInfo per entry of "list".
	 */
	public static boolean decodeWeatherTemperature(JSONObject json, Context context) {
		try {
			// "list" and each day's "temp" are required; the other fields default to zero.
			JSONArray list = json.getJSONArray("list");
			ArrayList<WeatherInfo> weatherList = new ArrayList<>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject day = list.getJSONObject(i);
				WeatherInfo weatherInfo = new WeatherInfo();
				JSONObject temp = day.getJSONObject("temp");
				weatherInfo.minTemp = temp.optDouble("min", 0.0);
				weatherInfo.maxTemp = temp.optDouble("max", 0.0);
				weatherInfo.deg = day.optInt("deg", 0);
				weatherInfo.clouds = day.optDouble("clouds", 0.0);
				weatherInfo.speed = day.optDouble("speed", 0.0);
				// dt is in seconds and Date takes milliseconds, so dt 1 gives 1000 ms after the
				// epoch.
				weatherInfo.weatheDate = new Date(day.optLong("dt", 0) * 1000);
				JSONArray weather = day.optJSONArray("weather");
				// Only the first weather entry's icon is used; a day without one keeps its URL
				// unset.
				if (weather != null && weather.length() > 0) {
					weatherInfo.dailyWeatherImageUrlString = WEATHER_ICON_URL + weather.getJSONObject(0).optString("icon") + ".png";
				}
				weatherList.add(weatherInfo);
			}
			AppInstanceData.weatherInfoArrayList = weatherList;
			// An empty forecast is stored but reported as false.
			return weatherList.size() > 0;
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	//endregion

	//region JSON HELPERS

	/**
	 * A list is read either as a JSON array or as an object keyed "0", "1", ... up to the first
	 * missing index. A missing key gives an empty list.
	 */
	private static ArrayList<JSONObject> jsonObjectList(JSONObject parent, String key) throws JSONException {
		// A missing key or JSON null gives an empty list rather than an exception.
		if (!parent.has(key) || parent.isNull(key)) {
			return new ArrayList<>();
		}
		Object value = parent.get(key);
		if (value instanceof JSONArray) {
			ArrayList<JSONObject> list = new ArrayList<>();
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				// getJSONObject throws on any element that is not an object, so one bad element
				// fails the whole list.
				list.add(array.getJSONObject(i));
			}
			return list;
		}
		if (value instanceof JSONObject) {
			return keyedObjectList((JSONObject) value);
		}
		// Any other value, such as a string or a number, gives an empty list.
		return new ArrayList<>();
	}

	private static ArrayList<JSONObject> keyedObjectList(JSONObject keyed) throws JSONException {
		ArrayList<JSONObject> list = new ArrayList<>();
		// Counts up from 0 until the first gap and ignores other keys; {"0":a,"1":b,"x":c} gives
		// [a, b].
		for (int i = 0; keyed.has(String.valueOf(i)); i++) {
			list.add(keyed.getJSONObject(String.valueOf(i)));
		}
		return list;
	}

	/**
	 * Turns either list form into keyed text, e.g. the array [a, b] becomes {"0":a,"1":b}.
	 */
	private static String keyedListString(JSONObject json, String key) throws JSONException {
		JSONObject keyed = new JSONObject();
		ArrayList<JSONObject> list = jsonObjectList(json, key);
		for (int i = 0; i < list.size(); i++) {
			keyed.put(String.valueOf(i), list.get(i));
		}
		return keyed.toString();
	}

	/**
	 * Null for a missing key, JSON null or an empty text.
	 */
	private static String jsonString(JSONObject json, String key) throws JSONException {
		// getString turns a non-string value into text, so a number 12 comes back as "12".
		if (CommonFunctions.checkForExistanceOfJsonStringObject(json, key)) {
			String value = json.getString(key);
			return value.isEmpty() ? null : value;
		}
		return null;
	}

	/**
	 * Examples: true, 1, "TRUE" and "1" are true; false, 0, "yes", "2" and a missing key are
	 * false.
	 */
	private static boolean jsonBoolean(JSONObject json, String key) {
		Object value = json.opt(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// intValue truncates, so 0.4 becomes 0 and reads as false.
			return ((Number) value).intValue() != 0;
		}
		// Strings count only as "true" in any case or exactly "1".
		return value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equals("1"));
	}

	private static int nextPageOf(JSONObject json) {
		JSONObject page = json.optJSONObject("page");
		// 0 when there is no page object or no nextPg.
		return page == null ? 0 : page.optInt("nextPg", 0);
	}

	/**
	 * Paged answers name the page they carry in page.currentPg; page 1 replaces a list, later pages
	 * are appended.
	 */
	private static boolean isFirstPage(JSONObject json) {
		JSONObject page = json.optJSONObject("page");
		// No page object, or a currentPg of 0 or 1, counts as the first page; a missing currentPg
		// counts as 1.
		return page == null || page.optInt("currentPg", 1) <= 1;
	}

	/**
	 * A catch object (CommonFunctions.createCatchDataFromJsonObject keys) with its owner in
	 * user_data and the social fields the screens show.
	 */
	private static CatchData catchFromJson(JSONObject json) throws JSONException {
		CatchData catchData = CommonFunctions.createCatchDataFromJsonObject(json, new CatchData());
		// The server's pk_catch becomes the local fkCatch. A non-numeric value throws
		// NumberFormatException, and the calling decoder turns that into false.
		String pkCatch = jsonString(json, "pk_catch");
		if (pkCatch != null) {
			catchData.setFkCatch(Integer.parseInt(pkCatch));
		}
		if (CommonFunctions.checkForExistanceOfJsonObject(json, "user_data")) {
			catchData.setUserInfo(CommonFunctions.createUserDataFromJsonObject(json.getJSONObject("user_data"), new UserInfo()));
		}
		catchData.setNumberOfLikes(json.optInt("number_of_likes", 0));
		catchData.setDidLike(jsonBoolean(json, "did_like"));
		catchData.setRated(jsonBoolean(json, "is_rated"));
		// Read as a double and narrowed to float; absent gives 0.
		catchData.setAverageRate((float) json.optDouble("average_rate", 0));
		catchData.setFkContest(jsonString(json, "fk_contest"));
		catchData.setContestWinner(jsonBoolean(json, "is_contest_winner"));
		ArrayList<CommentData> comments = commentListFromJson(json);
		catchData.setCommentDataList(comments);
		// As in decodeSingleCommentData, the last comment in answer order is kept separately.
		if (comments.size() > 0) {
			catchData.setLastComment(comments.get(comments.size() - 1));
		}
		return catchData;
	}

	/**
	 * Catches under key; a catch without its own user_data gets owner (when not null).
	 */
	private static ArrayList<CatchData> catchListFromJson(JSONObject json, String key, UserInfo owner) throws JSONException {
		ArrayList<CatchData> catches = new ArrayList<>();
		for (JSONObject catchJson : jsonObjectList(json, key)) {
			CatchData catchData = catchFromJson(catchJson);
			// The owner is applied only when the catch has no user_data; otherwise catchFromJson
			// has already set its own user.
			if (owner != null && !CommonFunctions.checkForExistanceOfJsonObject(catchJson, "user_data")) {
				catchData.setUserInfo(owner);
			}
			catches.add(catchData);
		}
		return catches;
	}

	private static ArrayList<CommentData> commentListFromJson(JSONObject json) throws JSONException {
		ArrayList<CommentData> comments = new ArrayList<>();
		for (JSONObject commentJson : jsonObjectList(json, "comment_data")) {
			CommentData comment = CommonFunctions.createCommentDataFromJSONObject(commentJson);
			// Comments that CommonFunctions cannot build are dropped, so the list may be shorter
			// than comment_data.
			if (comment != null) {
				comments.add(comment);
			}
		}
		return comments;
	}

	private static PinInfoModel pinFromJson(JSONObject json) throws JSONException {
		PinInfoModel pin = new PinInfoModel();
		// The server's pk_pin becomes the pin's fkPin, the key that decodePushMapPinsForUser
		// matches local pins by.
		pin.setFkPin(jsonString(json, "pk_pin"));
		pin.setPinNotes(jsonString(json, "pin_notes"));
		pin.setPinLocationName(jsonString(json, "pin_location_name"));
		// Read as a double and cut to whole seconds as text, so 12.7 becomes "12".
		if (CommonFunctions.checkForExistanceOfJsonStringObject(json, "creation_timestamp")) {
			pin.setCreationTimestamp(String.valueOf((long) json.getDouble("creation_timestamp")));
		}
		String lat = jsonString(json, "pin_lat");
		String lon = jsonString(json, "pin_lon");
		// A location is set only when both coordinates are present; a value that is not a number
		// throws.
		if (lat != null && lon != null) {
			pin.setPinLocation(new LatLng(Double.parseDouble(lat), Double.parseDouble(lon)));
		}
		pin.setPinType(json.optInt("pin_type", 0));
		pin.setIsPrivate(jsonBoolean(json, "is_private"));
		pin.setIsShared(jsonBoolean(json, "didShare"));
		pin.setSubmissionStatus(1);
		ArrayList<JSONObject> images = jsonObjectList(json, "image_data");
		// At most four images are kept and any more are ignored; an entry without a name leaves
		// its slot null.
		for (int i = 0; i < images.size() && i < 4; i++) {
			String imageName = jsonString(images.get(i), "pin_image_name");
			if (i == 0) pin.setPinImageName1(imageName);
			else if (i == 1) pin.setPinImageName2(imageName);
			else if (i == 2) pin.setPinImageName3(imageName);
			else pin.setPinImageName4(imageName);
		}
		if (CommonFunctions.checkForExistanceOfJsonObject(json, "user_data")) {
			pin.setUserInfo(CommonFunctions.createUserDataFromJsonObject(json.getJSONObject("user_data"), new UserInfo()));
		}
		pin.setNumberOfLikes(json.optInt("number_of_likes", 0));
		pin.setDidLike(jsonBoolean(json, "did_like"));
		pin.setIsRated(jsonBoolean(json, "is_rated"));
		pin.setAverageRate((float) json.optDouble("average_rate", 0));
		ArrayList<CommentData> comments = commentListFromJson(json);
		pin.setCommentDataList(comments);
		// The server's count is preferred; without it the number of parsed comments is used.
		pin.setNumberOfComments(json.optInt("number_of_comments", comments.size()));
		return pin;
	}

	private static Date dateFromSeconds(JSONObject json, String key) {
		// Seconds become a Date; an absent or null key gives null.
		return json.has(key) && !json.isNull(key) ? new Date(json.optLong(key, 0) * 1000) : null;
	}

	private static ContestData contestFromJson(JSONObject json) throws JSONException {
		ContestData contest = new ContestData();
		// A missing pk_contest gives 0.
		contest.contestIDX = json.optInt("pk_contest", 0);
		contest.contestName = jsonString(json, "contest_name");
		contest.contestDescription = jsonString(json, "contest_description");
		contest.contestStart = dateFromSeconds(json, "contest_start");
		contest.contestEnd = dateFromSeconds(json, "contest_end");
		contest.contestTimestamp = dateFromSeconds(json, "creation_timestamp");
		contest.numberOfContestEntries = json.optInt("number_of_entries", 0);
		contest.prize1Details = jsonString(json, "prize1_details");
		contest.prize1ImageName = jsonString(json, "prize1_image");
		contest.prize2Details = jsonString(json, "prize2_details");
		contest.prize2ImageName = jsonString(json, "prize2_image");
		contest.prize3Details = jsonString(json, "prize3_details");
		contest.prize3ImageName = jsonString(json, "prize3_image");
		// contest_status is read with the same true, 1 or "true" rule as the other flags.
		contest.contestStatus = jsonBoolean(json, "contest_status");
		contest.contestImageName = jsonString(json, "contest_image");
		contest.catchImageNameString = jsonString(json, "catch_image");
		return contest;
	}

	private static ContestantData contestantFromJson(JSONObject json) throws JSONException {
		ContestantData entry = new ContestantData();
		entry.pkContestant = jsonString(json, "pk_contestant");
		entry.fkContest = jsonString(json, "fk_contest");
		entry.fkUser = jsonString(json, "fk_user");
		entry.entryTitleString = jsonString(json, "entry_title");
		entry.entryImageNameString = jsonString(json, "entry_image");
		entry.contestNoteString = jsonString(json, "contest_note");
		entry.userNameString = jsonString(json, "user_name");
		entry.userProfileImageName = jsonString(json, "user_profile_image");
		entry.totalVotes = json.optInt("total_votes", 0);
		entry.isWinner = jsonBoolean(json, "is_winner");
		if (CommonFunctions.checkForExistanceOfJsonObject(json, "contest_data")) {
			// A nested contest is parsed with the same rules as a top-level one.
			entry.contestData = contestFromJson(json.getJSONObject("contest_data"));
		}
		return entry;
	}

	/**
	 * Rows about the same user, catch or pin in a row share one section header, which is shown on
	 * the first of them.
	 */
	private static ArrayList<NotificationsData> notificationListFromJson(JSONObject json) throws JSONException {
		ArrayList<NotificationsData> notifications = new ArrayList<>();
		// Holds the section key of the row before; starting at null, so the first row always shows
		// its header.
		String previousSection = null;
		for (JSONObject rowJson : jsonObjectList(json, "notification_data")) {
			NotificationsData row = new NotificationsData();
			// A missing type becomes 100, which falls to the user section unless the row carries
			// contest data.
			int type = rowJson.optInt("notification_type", 100);
			row.setNotificationType(type);
			row.setTimeStamp(rowJson.optLong("creation_timestamp", 0));
			row.setFkUser(rowJson.optInt("fk_user", 0));
			row.setUserRate(rowJson.optInt("user_rate", 0));
			row.setFkRate(rowJson.optInt("fk_rate", 0));
			if (CommonFunctions.checkForExistanceOfJsonObject(rowJson, "user_data")) {
				row.setUserInfo(CommonFunctions.createUserDataFromJsonObject(rowJson.getJSONObject("user_data"), new UserInfo()));
			}
			if (CommonFunctions.checkForExistanceOfJsonObject(rowJson, "catch_data")) {
				row.setCatchData(catchFromJson(rowJson.getJSONObject("catch_data")));
			}
			if (CommonFunctions.checkForExistanceOfJsonObject(rowJson, "pin_data")) {
				row.setPinInfoModel(pinFromJson(rowJson.getJSONObject("pin_data")));
			}
			if (CommonFunctions.checkForExistanceOfJsonObject(rowJson, "contestant_data")) {
				row.setContestantData(contestantFromJson(rowJson.getJSONObject("contestant_data")));
			}
			if (CommonFunctions.checkForExistanceOfJsonObject(rowJson, "contest_data")) {
				row.setContestData(contestFromJson(rowJson.getJSONObject("contest_data")));
			}
			String sectionObject;
			// Type 999 is checked first, so such a row is a generic message whatever else it
			// carries, and all of them share key "5".
			if (type == 999) {
				row.setGenericMessageData(CommonFunctions.createGenericMessageDataFromJsonObject(rowJson));
				row.sectionType = 5;
				sectionObject = "5";
			} else if (row.getContestData() != null || row.getContestantData() != null) {
				row.sectionType = 4;
				sectionObject = "4:" + (row.getContestData() != null ? row.getContestData().contestIDX : row.getContestantData().fkContest);
			} else if (type >= 21 && type <= 24) {
				row.sectionType = 3;
				sectionObject = "3:" + (row.getPinInfoModel() != null ? row.getPinInfoModel().getFkPin() : "");
			} else if (type >= 11 && type <= 14) {
				row.sectionType = 2;
				sectionObject = "2:" + (row.getCatchData() != null ? row.getCatchData().getFkCatch() : 0);
			} else {
				row.sectionType = 1;
				sectionObject = "1:" + row.getFkUser();
			}
			// For rows about user 5, user 5 and then catch 7, the header shows on the first and
			// third rows only.
			row.mustShowSection = !sectionObject.equals(previousSection);
			previousSection = sectionObject;
			notifications.add(row);
		}
		return notifications;
	}

	//endregion

	//region REQUEST HELPERS

	/**
	 * The included pin types as a JSON array text, e.g. ["0","1","6"] (0 catch, 1 fishing spot,
	 * 2 hazard, 3 bait shop, 4 marina, 5 food, 6 other).
	 */
	public static String createJsonStringForPinTypes(MapLayerInfo mapLayerInfo, Context context) {
		// Types are added as strings, so every value is quoted; with no type included the result
		// is "[]".
		JSONArray pinTypes = new JSONArray();
		for (Integer pinType : includedPinTypes(mapLayerInfo)) {
			pinTypes.put(String.valueOf(pinType));
		}
		return pinTypes.toString();
	}

	public static String createJsonStringForStringArrayWithoutValue(ArrayList<String> strings, Context context) {
		// The strings in list order as a JSON array text, e.g. ["a","b"]; the context is not used.
		return new JSONArray(strings).toString();
	}

	private static ArrayList<Integer> includedPinTypes(MapLayerInfo m) {
		// The order is always 0 to 6, whatever order the flags were set in; createPinsFilterBundle
		// uses the same list.
		ArrayList<Integer> pinTypes = new ArrayList<>();
		if (m.includeCatch) pinTypes.add(0);
		if (m.includeFishingSpot) pinTypes.add(1);
		if (m.includeHazard) pinTypes.add(2);
		if (m.includeBaitShop) pinTypes.add(3);
		if (m.includeMarina) pinTypes.add(4);
		if (m.includeFood) pinTypes.add(5);
		if (m.includeOther) pinTypes.add(6);
		return pinTypes;
	}

	//endregion

	//region SETTINGS

	/**
	 * The saved map filters, or the defaults (all pin types, pins and catches, my own) when none
	 * are saved. -1 marks an unset weight or length.
	 */
	public static MapLayerInfo getMapLayerFilterSettings(Context context) {
		// These defaults hold when nothing is saved. new JSONObject is the only call below that
		// can throw, so a saved text that is not JSON also leaves all of them.
		MapLayerInfo m = new MapLayerInfo();
		m.includeCatch = m.includeHazard = m.includeBaitShop = m.includeMarina = m.includeFood = m.includeFishingSpot = m.includeOther = true;
		m.includeUnratedPins = true;
		m.shouldIncludeCatchFilters = true;
		m.shouldIncludePinFilters = true;
		// The map default for peopleType is 2, while getCatchSortSettings defaults to 1.
		m.peopleType = 2;
		m.catchWeight = -1;
		m.catchLength = -1;
		m.speciesIdXArray = new ArrayList<>();
		m.baitIdXArray = new ArrayList<>();
		m.discludedFollowing = new ArrayList<>();
		String saved = AppInstanceData.myFhDbHelper.getSettingValueForKeyDatabase(MAP_LAYER_SETTINGS_KEY);
		if (!CommonFunctions.checkForNonEmptyAndNonNullString(saved)) {
			return m;
		}
		try {
			JSONObject j = new JSONObject(saved);
			// Keys read without an explicit fallback give false or 0 when they are absent.
			m.pinsWithImagesOnly = j.optBoolean("pinsWithImagesOnly");
			m.includeCatch = j.optBoolean("includeCatch", true);
			m.includeHazard = j.optBoolean("includeHazard", true);
			m.includeBaitShop = j.optBoolean("includeBaitShop", true);
			m.includeMarina = j.optBoolean("includeMarina", true);
			m.includeFood = j.optBoolean("includeFood", true);
			m.includeFishingSpot = j.optBoolean("includeFishingSpot", true);
			m.includeOther = j.optBoolean("includeOther", true);
			m.minimumRating = j.optInt("minimumRating");
			m.includeUnratedPins = j.optBoolean("includeUnratedPins", true);
			m.peopleType = j.optInt("peopleType", 2);
			m.isSatelliteView = j.optBoolean("isSatelliteView");
			m.mapType = j.optInt("mapType");
			m.catchesWithImagesOnly = j.optBoolean("catchesWithImagesOnly");
			m.shouldIncludeCatchFilters = j.optBoolean("shouldIncludeCatchFilters", true);
			m.shouldIncludePinFilters = j.optBoolean("shouldIncludePinFilters", true);
			// -1 when absent, the same unset mark the defaults use.
			m.catchLength = (float) j.optDouble("catchLength", -1);
			m.catchWeight = (float) j.optDouble("catchWeight", -1);
			m.speciesIdXArray = stringListFromJson(j, "speciesIdXArray");
			m.baitIdXArray = stringListFromJson(j, "baitIdXArray");
			m.discludedFollowing = stringListFromJson(j, "discludedFollowing");
			// Dates are saved as milliseconds; an absent key gives null.
			m.startDate = dateFromMillis(j, "startDate");
			m.endDate = dateFromMillis(j, "endDate");
			m.startTime = dateFromMillis(j, "startTime");
			m.endTime = dateFromMillis(j, "endTime");
			m.isCatchSpeciesOn = j.optBoolean("isCatchSpeciesOn");
			m.isCatchBaitsOn = j.optBoolean("isCatchBaitsOn");
			m.isCatchWeightOn = j.optBoolean("isCatchWeightOn");
			m.isCatchLengthOn = j.optBoolean("isCatchLengthOn");
			m.isCatchMonthOn = j.optBoolean("isCatchMonthOn");
		} catch (JSONException e) {
			Timber.e(e);
		}
		return m;
	}

	/**
	 * Writes every field. Null lists and dates are left out, so they read back as an empty list
	 * and as null.
	 */
	public static void saveMapLayerSettingsToDatabase(MapLayerInfo m, Context context) {
		try {
			JSONObject j = new JSONObject();
			j.put("pinsWithImagesOnly", m.pinsWithImagesOnly);
			j.put("includeCatch", m.includeCatch);
			j.put("includeHazard", m.includeHazard);
			j.put("includeBaitShop", m.includeBaitShop);
			j.put("includeMarina", m.includeMarina);
			j.put("includeFood", m.includeFood);
			j.put("includeFishingSpot", m.includeFishingSpot);
			j.put("includeOther", m.includeOther);
			j.put("minimumRating", m.minimumRating);
			j.put("includeUnratedPins", m.includeUnratedPins);
			j.put("peopleType", m.peopleType);
			j.put("isSatelliteView", m.isSatelliteView);
			j.put("mapType", m.mapType);
			j.put("catchesWithImagesOnly", m.catchesWithImagesOnly);
			j.put("shouldIncludeCatchFilters", m.shouldIncludeCatchFilters);
			j.put("shouldIncludePinFilters", m.shouldIncludePinFilters);
			// Floats are stored as doubles. A NaN or infinite value makes put throw, and then
			// nothing is saved.
			j.put("catchLength", m.catchLength);
			j.put("catchWeight", m.catchWeight);
			putStringList(j, "speciesIdXArray", m.speciesIdXArray);
			putStringList(j, "baitIdXArray", m.baitIdXArray);
			putStringList(j, "discludedFollowing", m.discludedFollowing);
			putDate(j, "startDate", m.startDate);
			putDate(j, "endDate", m.endDate);
			putDate(j, "startTime", m.startTime);
			putDate(j, "endTime", m.endTime);
			j.put("isCatchSpeciesOn", m.isCatchSpeciesOn);
			j.put("isCatchBaitsOn", m.isCatchBaitsOn);
			j.put("isCatchWeightOn", m.isCatchWeightOn);
			j.put("isCatchLengthOn", m.isCatchLengthOn);
			j.put("isCatchMonthOn", m.isCatchMonthOn);
			// The whole object replaces the previous text under this key.
			AppInstanceData.myFhDbHelper.addOrUpdateSettingValueForKey(MAP_LAYER_SETTINGS_KEY, j.toString());
		} catch (JSONException e) {
			Timber.e(e);
		}
	}

	/**
	 * The saved catch filters, or no filter for all people when none are saved.
	 */
	public static CatchSortInfo getCatchSortSettings(Context context) {
		// Defaults when nothing is saved or the saved text is not JSON: no filter, people type 1,
		// and -1 for weight and length.
		CatchSortInfo c = new CatchSortInfo();
		c.peopleType = 1;
		c.catchWeight = -1;
		c.catchLength = -1;
		c.speciesIdXArray = new ArrayList<>();
		c.baitIdXArray = new ArrayList<>();
		c.discludedFollowing = new ArrayList<>();
		String saved = AppInstanceData.myFhDbHelper.getSettingValueForKeyDatabase(CATCH_SORT_SETTINGS_KEY);
		if (!CommonFunctions.checkForNonEmptyAndNonNullString(saved)) {
			return c;
		}
		try {
			JSONObject j = new JSONObject(saved);
			c.isCatchFilterEnabled = j.optBoolean("isCatchFilterEnabled");
			c.isCatchSpeciesOn = j.optBoolean("isCatchSpeciesOn");
			c.isCatchBaitsOn = j.optBoolean("isCatchBaitsOn");
			c.isCatchLocationOn = j.optBoolean("isCatchLocationOn");
			c.isCatchMonthOn = j.optBoolean("isCatchMonthOn");
			c.isCatchWeightOn = j.optBoolean("isCatchWeightOn");
			c.isCatchLengthOn = j.optBoolean("isCatchLengthOn");
			c.startDate = dateFromMillis(j, "startDate");
			c.endDate = dateFromMillis(j, "endDate");
			c.startTime = dateFromMillis(j, "startTime");
			c.endTime = dateFromMillis(j, "endTime");
			// The location defaults to 0, 0 when absent.
			c.locationLat = (float) j.optDouble("locationLat", 0);
			c.locationLon = (float) j.optDouble("locationLon", 0);
			// An absent name gives null.
			c.locationName = j.optString("locationName", null);
			c.catchWeight = (float) j.optDouble("catchWeight", -1);
			c.catchLength = (float) j.optDouble("catchLength", -1);
			c.catchesWithImagesOnly = j.optBoolean("catchesWithImagesOnly");
			c.peopleType = j.optInt("peopleType", 1);
			c.discludedFollowing = stringListFromJson(j, "discludedFollowing");
			c.speciesIdXArray = stringListFromJson(j, "speciesIdXArray");
			c.baitIdXArray = stringListFromJson(j, "baitIdXArray");
		} catch (JSONException e) {
			Timber.e(e);
		}
		return c;
	}

	public static void saveCatchSortSettings(CatchSortInfo c, Context context) {
		try {
			JSONObject j = new JSONObject();
			j.put("isCatchFilterEnabled", c.isCatchFilterEnabled);
			j.put("isCatchSpeciesOn", c.isCatchSpeciesOn);
			j.put("isCatchBaitsOn", c.isCatchBaitsOn);
			j.put("isCatchLocationOn", c.isCatchLocationOn);
			j.put("isCatchMonthOn", c.isCatchMonthOn);
			j.put("isCatchWeightOn", c.isCatchWeightOn);
			j.put("isCatchLengthOn", c.isCatchLengthOn);
			putDate(j, "startDate", c.startDate);
			putDate(j, "endDate", c.endDate);
			putDate(j, "startTime", c.startTime);
			putDate(j, "endTime", c.endTime);
			// As with the map settings, a NaN coordinate makes put throw and nothing is saved.
			j.put("locationLat", c.locationLat);
			j.put("locationLon", c.locationLon);
			// Putting null removes the key, so a null name reads back as null.
			j.put("locationName", c.locationName);
			j.put("catchWeight", c.catchWeight);
			j.put("catchLength", c.catchLength);
			j.put("catchesWithImagesOnly", c.catchesWithImagesOnly);
			j.put("peopleType", c.peopleType);
			putStringList(j, "discludedFollowing", c.discludedFollowing);
			putStringList(j, "speciesIdXArray", c.speciesIdXArray);
			putStringList(j, "baitIdXArray", c.baitIdXArray);
			AppInstanceData.myFhDbHelper.addOrUpdateSettingValueForKey(CATCH_SORT_SETTINGS_KEY, j.toString());
		} catch (JSONException e) {
			Timber.e(e);
		}
	}

	private static ArrayList<String> stringListFromJson(JSONObject j, String key) {
		ArrayList<String> list = new ArrayList<>();
		// optJSONArray gives null for an absent or non-array value, so the list is empty.
		// optString turns numbers into text, e.g. 5 becomes "5".
		JSONArray array = j.optJSONArray(key);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(array.optString(i));
			}
		}
		return list;
	}

	private static void putStringList(JSONObject j, String key, ArrayList<String> list) throws JSONException {
		// A null list leaves the key out, so it reads back as an empty list, not null.
		if (list != null) {
			j.put(key, new JSONArray(list));
		}
	}

	private static Date dateFromMillis(JSONObject j, String key) {
		// Stored as milliseconds; a value that is not a number makes optLong give 0, which is the
		// epoch.
		return j.has(key) ? new Date(j.optLong(key)) : null;
	}

	private static void putDate(JSONObject j, String key, Date date) throws JSONException {
		// A null date leaves the key out, so it reads back as null.
		if (date != null) {
			j.put(key, date.getTime());
		}
	}

	/**
	 * The local-database pin filters of the saved map settings, in AppInstanceData.pinsFilterBundle.
	 */
	public static void createPinsFilterBundle(Context context, GoogleMap map) {
		// Reads the saved settings from the database on every call; the map argument is not used.
		MapLayerInfo m = getMapLayerFilterSettings(context);
		Bundle bundle = new Bundle();
		// Flags are added only when they are true, so a flag that is off appears as an absent key.
		if (m.shouldIncludePinFilters) {
			bundle.putBoolean("shouldIncludePinFilters", true);
		}
		if (m.pinsWithImagesOnly) {
			bundle.putBoolean("pinsWithImagesOnly", true);
		}
		if (m.includeUnratedPins) {
			bundle.putBoolean("includeUnratedPins", true);
		}
		// The rating and the type list are always put, and the type list may be empty.
		bundle.putInt("minimumPinRating", m.minimumRating);
		bundle.putIntegerArrayList("pinTypes", includedPinTypes(m));
		AppInstanceData.pinsFilterBundle = bundle;
	}

	/**
	 * The local-database catch filters of the saved map settings, in the keys
	 * getCatchesForUserWithMapFilter reads, in AppInstanceData.catchesFilterBundle.
	 */
	public static void createCatchesFilterBundle(Context context, GoogleMap map) {
		// Built from the same saved map settings as the pins bundle.
		MapLayerInfo m = getMapLayerFilterSettings(context);
		Bundle bundle = new Bundle();
		if (m.shouldIncludeCatchFilters) {
			bundle.putBoolean("shouldIncludeCatchFilters", true);
		}
		if (m.catchesWithImagesOnly) {
			bundle.putBoolean("catchesWithImagesOnly", true);
		}
		// Length and weight filters are added only when switched on and positive, so the -1 unset
		// mark never reaches the query.
		if (m.isCatchLengthOn && m.catchLength > 0) {
			bundle.putFloat("minLength", m.catchLength);
		}
		if (m.isCatchWeightOn && m.catchWeight > 0) {
			bundle.putFloat("minWeight", m.catchWeight);
		}
		// The species and bait lists are stored as Serializable ArrayLists.
		if (m.isCatchSpeciesOn && m.speciesIdXArray != null) {
			bundle.putSerializable("speciesArray", m.speciesIdXArray);
		}
		if (m.isCatchBaitsOn && m.baitIdXArray != null) {
			bundle.putSerializable("baitArray", m.baitIdXArray);
		}
		// Dates are converted by getTimeStampFromDate, which gives full dates as seconds and
		// time-of-day values as minutes.
		if (m.isCatchMonthOn) {
			if (m.startDate != null) bundle.putDouble("startDate", getTimeStampFromDate(m.startDate));
			if (m.endDate != null) bundle.putDouble("endDate", getTimeStampFromDate(m.endDate));
			if (m.startTime != null) bundle.putDouble("startTime", getTimeStampFromDate(m.startTime));
			if (m.endTime != null) bundle.putDouble("endTime", getTimeStampFromDate(m.endTime));
		}
		AppInstanceData.catchesFilterBundle = bundle;
	}

	/**
	 * The pin-type clause appended to the local pins query.
	 */
	public static String createMapFilterStringForPins() {
		// Reads the bundle that createPinsFilterBundle stores, so that method must run first.
		ArrayList<Integer> pinTypes = AppInstanceData.pinsFilterBundle.getIntegerArrayList("pinTypes");
		if (pinTypes == null) {
			// Without a type list no clause is added.
			return "";
		}
		StringBuilder types = new StringBuilder();
		for (Integer pinType : pinTypes) {
			// Types are joined by commas, so [0, 3, 6] gives " AND pinType IN (0,3,6) ".
			types.append(types.length() == 0 ? "" : ",").append(pinType.intValue());
		}
		return " AND pinType IN (" + types + ") ";
	}

	/**
	 * Every catch filter already travels in catchesFilterBundle, which the catches query applies
	 * itself, so no clause is added.
	 */
	public static String createMapFilterStringForCatches() {
		return "";
	}

	//endregion

	//region SONAR SETTINGS

	public static int getPulseWidthSetting(int rangeIndex, int gainIndex, boolean isIceFishingMode) {
		// The pulse width comes from SonarCommandUtilsKt for the given range, gain and mode.
		return SonarCommandUtilsKt.getPulseWidthSetting(rangeIndex, gainIndex, isIceFishingMode);
	}

	/**
	 * Sets the in-memory values first and then stores them. The pulse width goes under
	 * "sonarPulseWidthIndex", the key updateRangeAndPulseScale reads back.
	 */
	public static void setNewRangeScaleInDatabase(int rangeIndex, int pulseWidth) {
		AppInstanceData.sonarRangeIndex = rangeIndex;
		AppInstanceData.sonarPulseWidth = pulseWidth;
		AppInstanceData.myFhDbHelper.inserSettingValueToSettingTableDB("sonarRangeIndex", rangeIndex);
		AppInstanceData.myFhDbHelper.inserSettingValueToSettingTableDB("sonarPulseWidthIndex", pulseWidth);
	}

	public static void setNewGainSettingInDatabase(int gainIndex) {
		AppInstanceData.sonarGainIndex = gainIndex;
		// The in-memory gain index and the stored one are updated together.
		AppInstanceData.myFhDbHelper.inserSettingValueToSettingTableDB("sonarGainIndex", gainIndex);
	}

	public static void updateRangeAndPulseScale() {
		// Each value is read from the settings table; an absent one is inserted with the default
		// given here and returned.
		AppInstanceData.sonarRangeIndex = AppInstanceData.myFhDbHelper.getSettingTableValueAndInsertValueOnFail("sonarRangeIndex", 2);
		AppInstanceData.sonarPulseWidth = AppInstanceData.myFhDbHelper.getSettingTableValueAndInsertValueOnFail("sonarPulseWidthIndex", 12);
	}

	/**
	 * A stored slider position, -1 when none is stored.
	 */
	public static int getSliderValue(String sliderKey) {
		// The key is the slider's own name in the settings table.
		return AppInstanceData.myFhDbHelper.getSettingTableValueAndInsertValueOnFail(sliderKey, -1);
	}

	public static int decodeSonarRangeIntFromRangeByte(byte rangeByte, int previousSonarRangeInt) {
		// The previous range is passed on together with the new byte.
		return SonarCommandUtilsKt.decodeSonarRangeIntFromRangeByte(rangeByte, previousSonarRangeInt);
	}

	public static String getPulsewidthAndGainLetter(int value) {
		return SonarCommandUtilsKt.getPulseWidthAndGainLetter(value);
	}

	public static String getTvgLetter(int tvgValue) {
		return SonarCommandUtilsKt.getTvgLetter(tvgValue);
	}

	public static String getSonarPulseWidthCharacterForIndex(int pulseWidthIndex) {
		return SonarCommandUtilsKt.getSonarPulseWidthCharacterForIndex(pulseWidthIndex);
	}

	/**
	 * A 3D sonar network name ("FishHunterWiFi", "FishHunter3D_1234"): at most one letter of the
	 * pattern missing, no 'P' or 'o'.
	 */
	public static boolean checkForValidFishHunterWiFi(String ssid) {
		// Any 'p' or 'o' in any case rejects the name, so "FishHunterPro_1" fails here and is left
		// to checkForValidFishHunterPro.
		if (ssid == null || ssid.toLowerCase(Locale.ENGLISH).contains("p") || ssid.toLowerCase(Locale.ENGLISH).contains("o")) {
			return false;
		}
		// "FishHunter3D_1234" is cut to "fishhunter3d_" by matchesSonarName, which lacks only 'w',
		// so one letter is missing and the name passes.
		return matchesSonarName(ssid, "fishunter_w");
	}

	/**
	 * A Pro sonar network name ("FishHunterPro_1"): at most one letter of the pattern missing.
	 */
	public static boolean checkForValidFishHunterPro(String ssid) {
		// Every letter of "fishunter_po" is present in "fishhunterpro_", so "FishHunterPro_1" has
		// none missing and passes.
		return ssid != null && matchesSonarName(ssid, "fishunter_po");
	}

	private static boolean matchesSonarName(String name, String patternLetters) {
		// A name shorter than 16 characters must start with 'f'; a name of 16 or more may start
		// with anything.
		if (name.length() < 16 && !name.toLowerCase(Locale.ENGLISH).startsWith("f")) {
			return false;
		}
		String s = name;
		int underscore = s.indexOf('_');
		if (underscore != -1) {
			// An underscore at index 9 or earlier rejects the name; "Fish_Hunter" has it at index
			// 4.
			if (underscore <= 9) {
				return false;
			}
			// Only the part up to and including the first underscore is checked, so letters in a
			// suffix such as "_1234" do not count.
			s = s.substring(0, underscore + 1);
		}
		s = s.toLowerCase(Locale.ENGLISH);
		int missing = 0;
		// Each pattern letter is looked for anywhere in the name, ignoring order and position;
		// neither pattern repeats a letter.
		for (char letter : patternLetters.toCharArray()) {
			if (s.indexOf(letter) == -1) {
				missing++;
			}
		}
		// Zero or one missing letter passes. "FishHunterWiFi" has no underscore and lacks only
		// '_', so it passes.
		return missing < 2;
	}

	public static String convertIntToIpAdress(int ipAddress) {
		return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + ((ipAddress >> 24) & 0xFF);
	}

	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// The mask stops sign extension, so the byte -1 gives "ff" rather than "ffffffff";
			// every byte gives two lowercase digits.
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	public static byte[] hexStringToByteArray(String hex) {
		// The length is halved, so an odd last character is dropped. Text that is not hex throws
		// NumberFormatException; "0aff" gives the bytes 10 and -1.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	public static int unsignedByteToInt(byte b) {
		// -1 becomes 255 and 127 stays 127.
		return b & 0xFF;
	}

	//endregion

	//region SONAR DATA STORES

	/**
	 * data/&lt;name&gt; on external storage when mounted, otherwise the app cache; made if missing.
	 */
	private static File getDataStoreDir(Context context, String name) {
		File dir;
		// With external storage mounted, the store is "data/<name>" under the external storage
		// root; otherwise it is under the app cache.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = new File(Environment.getExternalStorageDirectory(), "data/" + name);
		} else {
			dir = new File(context.getCacheDir(), name);
		}
		if (!dir.exists()) {
			// mkdirs also makes missing parents, such as ContourMappingDataStore for a new session
			// folder.
			dir.mkdirs();
		}
		return dir;
	}

	public static File getRawSonarDataStoreCacheDir(Context context) {
		return getDataStoreDir(context, "RawSonarDataStore");
	}

	public static File getBathymetricRawSonarDataStoreCacheDir(Context context) {
		return getDataStoreDir(context, "ContourMappingDataStore");
	}

	public static File getBathymetricRawSonarDataStoreCacheDir(Context context, String sessionName) {
		// Each mapping session gets its own subfolder under ContourMappingDataStore.
		return getDataStoreDir(context, "ContourMappingDataStore/" + sessionName);
	}

	public static File getDirectionalRawSonarDataStoreCacheDir(Context context, int rotationAngleInDegrees) {
		// One folder per angle, e.g. 90 gives DirectionalSonarDataStore/90.
		return getDataStoreDir(context, "DirectionalSonarDataStore/" + rotationAngleInDegrees);
	}

	public static File getSonarDepthDataStoreCacheDir(Context context) {
		return getDataStoreDir(context, "SonarDepthDataStore");
	}

	public static File getSonarImageCacheDir(Context context) {
		return getDataStoreDir(context, "SonarImageCache");
	}

	public static File getFishHunterImageStoreDir(Context context) {
		// The same folder that MasterImageDownloaderServices writes downloaded images into.
		return CommonFunctions.getCacheDir(context);
	}

	/**
	 * The stored scans' names (timestamps, without ".rsd"), oldest first.
	 */
	public static ArrayList<String> getRawSonarScanFilenamesInOrder(Context context) {
		ArrayList<String> names = new ArrayList<>();
		// list gives null for an unreadable folder, which leaves the list empty.
		String[] files = getRawSonarDataStoreCacheDir(context).list();
		if (files != null) {
			for (String file : files) {
				// Only files ending in ".rsd" are taken; anything else in the folder is ignored.
				if (file.endsWith(RAW_DATA_SUFFIX)) {
					names.add(file.substring(0, file.length() - RAW_DATA_SUFFIX.length()));
				}
			}
		}
		// Names are sorted as text, which matches time order while they have the same number of
		// digits; "999" would sort after "1000".
		java.util.Collections.sort(names);
		return names;
	}

	/**
	 * The asset paths of the demo scans, in name order.
	 */
	public static ArrayList<String> getRawSonarDemoFilenamesInOrder(Context context, boolean isIceFishingMode) {
		// The demo folder depends on the mode; the paths are relative to the assets root, ready
		// for AssetManager.open.
		String folder = isIceFishingMode ? "Demo/IceFishing" : "Demo/Fishing";
		ArrayList<String> paths = new ArrayList<>();
		try {
			String[] files = context.getAssets().list(folder);
			if (files != null) {
				// Sorted by file name before the folder is added, so the order follows the demo
				// file names.
				Arrays.sort(files);
				for (String file : files) {
					paths.add(folder + "/" + file);
				}
			}
		} catch (IOException e) {
			// Only the listing can throw, so a failure gives an empty list.
			Timber.e(e);
		}
		return paths;
	}

	/**
	 * The total size in bytes of the stored scans.
	 */
	public static long getRawSonarScanFileSize(Context context) {
		long size = 0;
		File[] files = getRawSonarDataStoreCacheDir(context).listFiles();
		if (files != null) {
			for (File file : files) {
				// Only ".rsd" files directly in the folder count; subfolders are not walked.
				if (file.getName().endsWith(RAW_DATA_SUFFIX)) {
					size += file.length();
				}
			}
		}
		return size;
	}

	public static boolean deleteSingleScanFromRawDataStore(Context context, String scanName) {
		// scanName is given without the suffix; delete gives false when the file does not exist.
		File file = new File(getRawSonarDataStoreCacheDir(context), scanName + RAW_DATA_SUFFIX);
		return file.delete();
	}

	public static ArrayList<byte[]> getScanByteArrayListForNames(Context context, ArrayList<String> scanNames) {
		ArrayList<byte[]> scans = new ArrayList<>();
		File dir = getRawSonarDataStoreCacheDir(context);
		for (String scanName : scanNames) {
			File file = new File(dir, scanName + RAW_DATA_SUFFIX);
			// The buffer is sized from the file length. A missing file has length 0 and then fails
			// to open, so it is skipped and the result can be shorter than scanNames, no longer
			// lining up with it.
			byte[] bytes = new byte[(int) file.length()];
			try (FileInputStream in = new FileInputStream(file)) {
				int read = 0;
				while (read < bytes.length) {
					int count = in.read(bytes, read, bytes.length - read);
					// An early end of stream leaves the rest of the buffer as zeros.
					if (count < 0) break;
					read += count;
				}
				scans.add(bytes);
			} catch (IOException e) {
				Timber.e(e);
			}
		}
		return scans;
	}

	public static boolean deleteSonarDepthFile(Context context) {
		File depthFile = new File(getSonarDepthDataStoreCacheDir(context), "depth_data.txt");
		// Also true when there was no file to delete.
		return !depthFile.exists() || depthFile.delete();
	}

	public static boolean deleteDirectoryRecursively(File directory) {
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children are deleted depth first. The first failure stops the walk and leaves
				// the rest in place. For a plain file listFiles is null, so the file itself is
				// deleted.
				if (!deleteDirectoryRecursively(child)) {
					return false;
				}
			}
		}
		return directory.delete();
	}

	/**
	 * Saves a sonar screen as "&lt;milliseconds&gt;.jpg" in the sonar image gallery.
	 */
	public static boolean writeSonarImageFile(Bitmap bitmap, Context context) {
		// Named by the current millisecond, so two saves within the same millisecond write the
		// same file.
		File file = new File(getSonarImageCacheDir(context), getUnixTimestampInMillescondsString() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The result is that of compress, at the best JPEG quality.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			Timber.e(e);
			return false;
		}
	}

	//endregion

	//region IMAGES

	public static void loadAnonymousFishhunterImage(Context context) {
		if (AppInstanceData.anonymousFishhunterImage == null) {
			// Decoded once and then reused from AppInstanceData.
			AppInstanceData.anonymousFishhunterImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.anonymous_fishhunter_170x170);
		}
	}

	public static void loadNoCatchImage(Context context) {
		if (AppInstanceData.noCatchImage == null) {
			// Decoded once, like the anonymous image.
			AppInstanceData.noCatchImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_catch_image);
		}
	}

	public static Bitmap getBitmapFromFishHunterImageStore(String imageName, Context context) {
		// Reads from the shared image cache folder.
		return CommonFunctions.getBitmapFromLocalDrive(imageName, getFishHunterImageStoreDir(context));
	}

	/**
	 * PNG, like the other image store writes. False when the bitmap or the file fails.
	 */
	public static boolean writeFile(Bitmap bitmap, File file) {
		// Any exception, including one from a null bitmap, gives false; the stream is closed in
		// every case.
		try (FileOutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
	}

	public static void copyFileToSdcard(InputStream in, FileOutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[1024];
			int length;
			// The loop ends when read gives -1, or 0. Both streams are closed in finally, even on
			// failure, so the caller must not use them again.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * An image from the app's server: Constants.SERVER_URL + directory + "/" + name.
	 */
	public static Bitmap downloadBitmapSecurely(String imageName, String directory, Context context) throws IOException {
		// The name is added to the URL as it is, with no encoding.
		return downloadBitmap(Constants.SERVER_URL + directory + "/" + imageName);
	}

	/**
	 * A contest entry image at its full (600) size.
	 */
	public static Bitmap downloadContestBitmapSecurely(String imageName, Context context) throws IOException {
		// Entry images are asked for at their 600 size.
		return downloadBitmap(Constants.CONTEST_IMAGE_SERVER_URL + Constants.CONTEST_ENTRIES_DIR + "/" + imageName + "/size/600");
	}

	/**
	 * A contest image in directory ("uploads", or the entries path, which serves sizes).
	 */
	public static Bitmap getImageAsBitmapFromContestImageServer(String imageName, String directory) {
		String url = Constants.CONTEST_IMAGE_SERVER_URL + directory + "/" + imageName;
		// Only the entries folder takes the size suffix; other folders give the image at the plain
		// path.
		if (Constants.CONTEST_ENTRIES_DIR.equals(directory)) {
			url += "/size/600";
		}
		try {
			return downloadBitmap(url);
		} catch (IOException e) {
			Timber.e(e);
			return null;
		}
	}

	/**
	 * The small (300) entries size of a contest image.
	 */
	public static Bitmap getImageAsBitmapFromContestThumbImageServer(String imageName, String directory) {
		try {
			// The directory argument is not used; the URL always points at the entries folder at
			// size 300.
			return downloadBitmap(Constants.CONTEST_IMAGE_SERVER_URL + Constants.CONTEST_ENTRIES_DIR + "/" + imageName + "/size/300");
		} catch (IOException e) {
			Timber.e(e);
			return null;
		}
	}

	private static Bitmap downloadBitmap(String url) throws IOException {
		// Each call opens a new connection with the shared timeout for both connect and read.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(Constants.TIMEOUT_MILLISEC);
		connection.setReadTimeout(Constants.TIMEOUT_MILLISEC);
		// decodeStream gives null when the body is not an image. An HTTP error status makes
		// getInputStream throw an IOException.
		try (InputStream in = connection.getInputStream()) {
			return BitmapFactory.decodeStream(in);
		} finally {
			// The connection is released after the stream has been closed, whether decoding
			// succeeded or not.
			connection.disconnect();
		}
	}

	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size and decodes no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// The sample size doubles while both halved sides stay at or above the target. 4000x3000
		// with a target of 1024 gives 2 (2000x1500), because 3000/4 is below 1024.
		while (options.outHeight / (sampleSize * 2) >= reqHeight && options.outWidth / (sampleSize * 2) >= reqWidth) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		// A missing or undecodable file gives null.
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The picked or taken picture, decoded no larger than 1024 pixels on its longer side.
	 */
	public static Bitmap sanitizeImageForSize(Uri imageUri) {
		final int maxSize = 1024;
		// The Uri's path is used as a file path, such as the one MediaKernel.getPath returns.
		Bitmap bitmap = decodeSampledBitmapFromFile(imageUri.getPath(), maxSize, maxSize);
		if (bitmap == null) {
			return null;
		}
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		// Sampling only halves, so the result can still be too large; 2000x1500 is scaled by 0.512
		// to 1024x768.
		if (longer > maxSize) {
			float scale = (float) maxSize / longer;
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
		}
		return bitmap;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radiusInPixels) {
		// ARGB_8888 keeps an alpha channel, so the parts outside the corners can stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// The new bitmap starts fully transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), radiusInPixels, radiusInPixels, paint);
		// SRC_IN keeps the image's pixels only where the rounded rectangle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * top drawn over a copy of bottom.
	 */
	public static Bitmap overlayTwoBitmaps(Bitmap bottom, Bitmap top) {
		// The output has the size and config of bottom; top is drawn at the origin and clipped to
		// that size.
		Bitmap output = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), bottom.getConfig());
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(bottom, 0, 0, null);
		canvas.drawBitmap(top, 0, 0, null);
		return output;
	}

	public static void cacheCatchImage(int index, Bitmap bitmap) {
		// The index must be 0 to 3; the bitmap replaces what the slot held.
		cachedCatchImages[index] = bitmap;
	}

	public static Bitmap getCacheCatch(int index) {
		return cachedCatchImages[index];
	}

	/**
	 * Sets the image at the URL passed to execute on the view.
	 */
	public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * The view is held until the task finishes and is then updated on the main thread.
		 */
		private final ImageView imageView;

		public DownloadImageTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			try {
				// Only the first URL passed to execute is used.
				return downloadBitmap(urls[0]);
			} catch (IOException e) {
				Timber.e(e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// On failure the view keeps what it shows.
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	//endregion

	//region UPLOAD IMAGE STORE AND BLOBS

	/**
	 * New pin and catch pictures wait here until they are uploaded.
	 */
	private static File getUploadImageStoreDir() {
		// Uses appContext, so checkAppInstanceDataAndResetIfNecessary must have run.
		return getDataStoreDir(appContext, "UploadImageStore");
	}

	/**
	 * Saves the picture for slot index as a JPEG and returns its file name.
	 */
	public static String saveImagesToTempUploadStore(int userIdx, Bitmap bitmap, int index) {
		// User 7, slot 2 gives "upload_7_<milliseconds>_2.jpg"; the time keeps names of repeated
		// uploads apart.
		String name = "upload_" + userIdx + "_" + System.currentTimeMillis() + "_" + index + ".jpg";
		try (FileOutputStream out = new FileOutputStream(new File(getUploadImageStoreDir(), name))) {
			// The result of compress is not checked; the name is returned once the file has been
			// opened.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			return name;
		} catch (IOException e) {
			Timber.e(e);
			return null;
		}
	}

	public static boolean checkIfUploadImageExists(String imageName) {
		// Names are relative to the upload store.
		return CommonFunctions.checkForFileInCache(imageName, getUploadImageStoreDir());
	}

	public static Bitmap loadImagesFromTempUploadImagesStore(String imageName) {
		// Reads the same upload store folder by name.
		return CommonFunctions.getBitmapFromLocalDrive(imageName, getUploadImageStoreDir());
	}

	public static void removeUploadImages(String imageName) {
		// The result of delete is ignored, so a missing file is not an error.
		new File(getUploadImageStoreDir(), imageName).delete();
	}

	public static byte[] convertBitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The same best-quality JPEG as the upload store.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	public static byte[] convertStringToByteArray(String string) {
		// Names are stored as UTF-8 bytes, matching ImageNameArrayBlob.
		return string.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] serializeObject(Object object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// The object and everything it refers to must be Serializable; otherwise writeObject
			// throws an IOException and null is returned.
			out.writeObject(object);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			Timber.e(e);
			return null;
		}
	}

	public static Object deserializeObject(byte[] bytes) {
		// Bytes that are not a serialized object, or that name an unknown class, give null.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			Timber.e(e);
			return null;
		}
	}

	/**
	 * Asks that the stored images of the catch be deleted.
	 */
	public static boolean writeCatchImageArrayToDbBlob(BlobMessages blobMessages, String fkCatch) {
		// The catch's image blob is replaced by the serialized delete message.
		return AppInstanceData.myFhDbHelper.setCatchImageArrayBlob(fkCatch, serializeObject(blobMessages));
	}

	/**
	 * The catch's new images: bitmaps (saved to the upload store first) or upload store names.
	 */
	public static boolean writeCatchImageArrayToDbBlob(ArrayList<?> images, String fkCatch) {
		// The image list is turned into a name blob first, which may save bitmaps to the upload
		// store on the way.
		return AppInstanceData.myFhDbHelper.setCatchImageArrayBlob(fkCatch, serializeObject(imageNameArrayBlob(images)));
	}

	public static boolean writePinImageArrayToDbBlob(BlobMessages blobMessages, String fkPin) {
		// The pin counterpart of the catch delete message.
		return AppInstanceData.myFhDbHelper.setPinImageArrayBlob(fkPin, serializeObject(blobMessages));
	}

	public static boolean writePinImageArrayToDbBlob(ArrayList<?> images, String fkPin) {
		// The pin counterpart of the catch image list.
		return AppInstanceData.myFhDbHelper.setPinImageArrayBlob(fkPin, serializeObject(imageNameArrayBlob(images)));
	}

	private static ImageNameArrayBlob imageNameArrayBlob(ArrayList<?> images) {
		ImageNameArrayBlob blob = new ImageNameArrayBlob();
		// At most four images are kept. For [bitmap, "a.jpg"], slot 1 gets the name of the newly
		// saved file and slot 2 gets "a.jpg".
		for (int i = 0; i < images.size() && i < 4; i++) {
			Object image = images.get(i);
			// A bitmap is saved under the current user's index. Any element that is neither a
			// Bitmap nor a String throws ClassCastException.
			String name = image instanceof Bitmap
					? saveImagesToTempUploadStore(AppInstanceData.myUserInfo.getUseridx(), (Bitmap) image, i)
					: (String) image;
			// A failed save gives a null name, and that slot stays null.
			byte[] nameBytes = name == null ? null : convertStringToByteArray(name);
			if (i == 0) blob.byteArrayForImageName1 = nameBytes;
			else if (i == 1) blob.byteArrayForImageName2 = nameBytes;
			else if (i == 2) blob.byteArrayForImageName3 = nameBytes;
			else blob.byteArrayForImageName4 = nameBytes;
		}
		return blob;
	}

	/**
	 * Stored instead of images to say that all images of the object are to be deleted.
	 */
	public static class BlobMessages implements Serializable {
		/**
		 * A fixed serialVersionUID lets stored blobs be read back after the class is recompiled,
		 * as long as the fields stay compatible.
		 */
		private static final long serialVersionUID = 1L;
		public boolean mustDeleteImages;
	}

	/**
	 * Up to four images, each as compressed bytes.
	 */
	public static class ImageArrayBlob implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Four fixed slots, matching the four image names of a pin.
		 */
		public byte[] byteArrayForImage1;
		public byte[] byteArrayForImage2;
		public byte[] byteArrayForImage3;
		public byte[] byteArrayForImage4;
	}

	/**
	 * Up to four upload store image names, each as UTF-8 bytes.
	 */
	public static class ImageNameArrayBlob implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Slots beyond the images given stay null.
		 */
		public byte[] byteArrayForImageName1;
		public byte[] byteArrayForImageName2;
		public byte[] byteArrayForImageName3;
		public byte[] byteArrayForImageName4;
	}

	//endregion

	//region DEVICE AND USER CHECKS

	public static boolean checkIfDeviceIsTablet(Context context) {
		// Only the size bits are compared, so LARGE and XLARGE screens both count as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int getScreenOrientation(Context context) {
		// One of the Configuration orientation constants, such as ORIENTATION_PORTRAIT or
		// ORIENTATION_LANDSCAPE.
		return context.getResources().getConfiguration().orientation;
	}

	public static int dpToPx(int dp, Context context) {
		// Delegates to CommonFunctions.convertDpsToPixel.
		return CommonFunctions.convertDpsToPixel(context, dp);
	}

	public static boolean checkIfGpsEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// No location service gives false.
		return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Sounds play only with the ringer in normal mode.
	 */
	public static boolean checkIfSoundsAreAllowed(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Silent and vibrate modes give false, as does a missing audio service.
		return audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}

	/**
	 * True when every permission is granted; otherwise they are requested and false is returned.
	 */
	public static boolean checkAndRequestPermissions(Activity activity, String[] permissions, int requestCode) {
		ArrayList<String> missing = new ArrayList<>();
		for (String permission : permissions) {
			// Only the permissions not yet granted are requested; the answer arrives later in the
			// activity's permission result callback with requestCode.
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			return true;
		}
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
		return false;
	}

	public static boolean checkFacebookSession(Context context) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// The token must exist and not be expired; this does not contact the server.
		return accessToken != null && !accessToken.isExpired();
	}

	public static boolean checkIfFrench() {
		// Only the language code is compared, so French in any country counts.
		return Locale.getDefault().getLanguage().equals("fr");
	}

	public static boolean checkIfRussian() {
		return Locale.getDefault().getLanguage().equals("ru");
	}

	/**
	 * French and Russian put the possessive ("'s catch") before the name.
	 */
	public static boolean checkIfMustReverseGrammer() {
		return checkIfFrench() || checkIfRussian();
	}

	public static boolean checkIfMyCatch(CatchData catchData) {
		// Owners are compared by user index. A catch without a user is not mine, and myUserInfo
		// must be set.
		return catchData.getUserInfo() != null && catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx();
	}

	public static boolean checkIfMyPin(PinInfoModel pinInfoModel) {
		return pinInfoModel.getUserInfo() != null && pinInfoModel.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx();
	}

	/**
	 * A private location is shown only to its owner.
	 */
	public static boolean checkIfCanShowMap(CatchData catchData) {
		// A public location can always be shown; a private one only for my own catch.
		return !catchData.getIsPrivateLocation() || checkIfMyCatch(catchData);
	}

	/**
	 * The placeholder names the app and the server use for a catch without a place.
	 */
	public static boolean checkIfUnknownLocation(Context context, String locationName) {
		// The comparison ignores case and includes the localized form from resources.
		return locationName.equalsIgnoreCase("UNKNOWN LOCATION NAME")
				|| locationName.equalsIgnoreCase("UNKNOWN LOCATION")
				|| locationName.equalsIgnoreCase(context.getString(R.string.unknown_location));
	}

	public static boolean isValidEmail(String email) {
		// A null email is invalid; other text must match the platform's email pattern.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Compares dotted versions number by number, e.g. "2.0.10" is newer than "2.0.9".
	 */
	public static boolean checkIfLatestIsNewerThanCurrent(String currentVersion, String latestVersion) {
		String[] current = currentVersion.split("\\.");
		String[] latest = latestVersion.split("\\.");
		// The shorter version is padded with zeros, so "2.1" and "2.1.0" are equal and give false.
		for (int i = 0; i < Math.max(current.length, latest.length); i++) {
			// Each part is read by parseLeadingInt, so "1.2b" reads as 1 and 2.
			int c = i < current.length ? parseLeadingInt(current[i]) : 0;
			int l = i < latest.length ? parseLeadingInt(latest[i]) : 0;
			if (l != c) {
				return l > c;
			}
		}
		return false;
	}

	private static int parseLeadingInt(String part) {
		// Only the leading digits count: "10rc1" gives 10 and "rc" gives 0.
		int value = 0;
		for (char ch : part.toCharArray()) {
			if (!Character.isDigit(ch)) break;
			value = value * 10 + (ch - '0');
		}
		return value;
	}

	public static String getPinTypeString(Context context, int pinType) {
		String pinTypeString = "";
		// Type 0 and any unknown type give an empty string.
		switch (pinType) {
			case 1: pinTypeString = context.getString(R.string.fishing_spot); break;
			case 2: pinTypeString = context.getString(R.string.hazzard); break;
			case 3: pinTypeString = context.getString(R.string.bait_shop); break;
			case 4: pinTypeString = context.getString(R.string.marina_launch); break;
			case 5: pinTypeString = context.getString(R.string.food_and_beverage); break;
			case 6: pinTypeString = context.getString(R.string.other); break;
		}
		// Upper-cased with the device locale.
		return pinTypeString.toUpperCase(Locale.getDefault());
	}

	//endregion

	//region UI

	public static void showCenterToast(final Context context, final String message, final int duration) {
		// A call from another thread is posted to the main thread and repeated there.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					showCenterToast(context, message, duration);
				}
			});
			return;
		}
		// The previous toast is cancelled, so a new message replaces it at once instead of waiting
		// behind it.
		cancelToastIfExists();
		currentToast = Toast.makeText(context, message, duration);
		currentToast.setGravity(Gravity.CENTER, 0, 0);
		currentToast.show();
	}

	public static void cancelToastIfExists() {
		if (currentToast != null) {
			currentToast.cancel();
			currentToast = null;
		}
	}

	public static AlertFloatingFragment warnForInvalidSessionID(FragmentActivity activity, int containerId, String callingEntity) {
		// Returns the OK dialog so that the caller can keep and remove it.
		return DialogUtils.okFloatingFragment(containerId, 50, activity.getString(R.string.sorry),
				activity.getString(R.string.your_session_is_invalid_you_must_login_again), activity, callingEntity);
	}

	public static ProgressDialog launchProgressDialog(Context context, String message) {
		// Indeterminate and not cancelable, so the caller must dismiss it.
		return ProgressDialog.show(context, "", message, true, false);
	}

	public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		// The same listener object that was added must be passed.
		view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	/**
	 * An HTML page with the video's YouTube player, the size of the placeholder image.
	 */
	public static String getYoutubeLink(String videoUrl, ImageView placeholder) {
		// The last segment of the URL path is taken as the video id; the query string is not read.
		String videoId = Uri.parse(videoUrl).getLastPathSegment();
		float density = placeholder.getResources().getDisplayMetrics().density;
		// Pixels are divided by the density, so 720 px at density 2 gives 360.
		int width = Math.round(placeholder.getWidth() / density);
		int height = Math.round(placeholder.getHeight() / density);
		return "<html><body style=\"margin:0;padding:0;\"><iframe width=\"" + width + "\" height=\"" + height
				+ "\" src=\"https://www.youtube.com/embed/" + videoId + "\" frameborder=\"0\" allowfullscreen></iframe></body></html>";
	}

	/**
	 * Plays assets/sounds/&lt;soundName&gt;.wav once it has loaded.
	 */
	public static void playSoundFromAssetsWithDelay(Context context, String soundName) {
		// One player is shared by all callers and made on the first call.
		if (AppInstanceData.soundPoolPlayer == null) {
			AppInstanceData.soundPoolPlayer = new SoundPoolPlayer(context);
		}
		AppInstanceData.soundPoolPlayer.playSoundFromAssets(soundName);
	}

	/**
	 * Loads each asset sound once and plays it when its load completes.
	 */
	public static class SoundPoolPlayer {
		private final SoundPool soundPool;
		private final Context context;
		private final HashMap<String, Integer> soundIds = new HashMap<>();

		public SoundPoolPlayer(Context context) {
			this.context = context.getApplicationContext();
			// Up to four sounds can play at the same time.
			soundPool = new SoundPool.Builder().setMaxStreams(4).build();
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool pool, int sampleId, int status) {
					// Status 0 means the load succeeded; each successful load plays at once, which
					// is how a sound's first request is heard.
					if (status == 0) {
						// Near full volume on both sides, priority 0, no loop, normal rate.
						pool.play(sampleId, 0.99f, 0.99f, 0, 0, 1f);
					}
				}
			});
		}

		public void playSoundFromAssets(String soundName) {
			// A sound loaded before is played at once.
			Integer soundId = soundIds.get(soundName);
			if (soundId != null) {
				soundPool.play(soundId, 0.99f, 0.99f, 0, 0, 1f);
				return;
			}
			// The name is lower-cased in the root locale, so "Reel" opens sounds/reel.wav.
			try (AssetFileDescriptor descriptor = context.getAssets().openFd("sounds/" + soundName.toLowerCase(Locale.ROOT) + ".wav")) {
				// The id is remembered as soon as loading starts; this first request plays from
				// the load listener.
				soundIds.put(soundName, soundPool.load(descriptor, 1));
			} catch (IOException e) {
				Timber.e(e);
			}
		}
	}

	//endregion

	//region UNITS AND NUMBERS

	public static float convertCelsuisToFahrenheit(float celsius) {
		// 100 °C gives 212 °F.
		return celsius * 9f / 5f + 32f;
	}

	public static float convertKilogramsToPounds(float kilograms) {
		// 1 kg gives 2.20462 lb.
		return kilograms * 2.20462f;
	}

	public static float convertPoundsToKilograms(float pounds) {
		// Divides by the same factor as convertKilogramsToPounds.
		return pounds / 2.20462f;
	}

	public static float convertMetersToFeet(float meters) {
		// Divides by the length of a foot, so 1 m gives about 3.28 ft.
		return meters / 0.3048f;
	}

	public static float convertFeetToMeters(float feet) {
		// 10 ft gives 3.048 m.
		return feet * 0.3048f;
	}

	public static float convertKilometersToMiles(float kilometers) {
		// 10 km gives about 6.21 miles.
		return kilometers * 0.621371f;
	}

	public static float convertMphToKph(float mph) {
		// 60 mph gives about 96.56 km/h.
		return mph * 1.609344f;
	}

	/**
	 * fraction is the part of a foot after the point, e.g. "0.5" gives "6".
	 */
	public static String getClosestInch(String fraction) {
		// "0.25" gives "3". Text that is not a number throws NumberFormatException.
		return String.valueOf(Math.round(Float.parseFloat(fraction) * 12));
	}

	/**
	 * fraction is the part of a pound after the point, e.g. "0.5" gives "8".
	 */
	public static String getClosestOunce(String fraction) {
		// "0.25" gives "4".
		return String.valueOf(Math.round(Float.parseFloat(fraction) * 16));
	}

	public static double roundingDouble(double value, int decimals) {
		// valueOf uses the double's shortest decimal text, so 2.675 rounds HALF_UP to 2.68 at two
		// decimals.
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Metres between two points.
	 */
	public static float getDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
		float[] results = new float[1];
		// The first element receives the distance; the other results are not asked for.
		Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
		return results[0];
	}

	/**
	 * The map zoom that shows about radiusInMeters around the centre (500 m gives 16).
	 */
	public static float getZoomLevelFromRadiusInMeters(double radiusInMeters) {
		// Each halving of the radius adds one level: 1000 m gives 15 and 250 m gives 17. A radius
		// of 0 or less gives no finite zoom.
		return (float) (16 - Math.log(radiusInMeters / 500) / Math.log(2));
	}

	//endregion

	//region DATES AND TIMES

	public static TimeZone getTimeZone() {
		// The device's default time zone.
		return TimeZone.getDefault();
	}

	public static double getUnixTimestampInSeconds() {
		// Delegates to CommonFunctions.
		return CommonFunctions.getUnixTimestampInSeconds();
	}

	public static String getUnixTimestampAsString() {
		// Whole seconds as text; the milliseconds are dropped.
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	public static String getUnixTimestampInMillescondsString() {
		// Milliseconds as text, used for the sonar image names.
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Seconds since the epoch. A time of day (a Date within the epoch's first day, as the time
	 * pickers make) gives its minutes since midnight instead, which the time filters compare.
	 */
	public static long getTimeStampFromDate(Date date) {
		long millis = date.getTime();
		// A picked time of 6:30 holds 23,400,000 ms and gives 390 minutes; any other date gives
		// seconds.
		if (millis >= 0 && millis < 24L * 60 * 60 * 1000) {
			return millis / (60 * 1000);
		}
		return millis / 1000;
	}

	public static Date getDateFromTimeStamp(long seconds) {
		// Seconds are multiplied by 1000 for Date.
		return new Date(seconds * 1000);
	}

	public static int getDifferenceInSecondsFromTwoDates(Date start, Date end) {
		// Truncated toward zero; negative when end comes before start.
		return (int) ((end.getTime() - start.getTime()) / 1000);
	}

	public static String getDateStringFromDate(Date date) {
		// A new formatter on each call, so calls from different threads do not share a
		// SimpleDateFormat.
		return new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(date);
	}

	public static String getDateStringFromTimestamp(double seconds) {
		// Fractions of a second are truncated before formatting.
		return getDateStringFromDate(new Date((long) (seconds * 1000)));
	}

	public static String getDateTimeStringFromDate(Date date) {
		// 24-hour time with a literal '@' between the date and the time.
		return new SimpleDateFormat("yyyy-MM-dd '@' HH:mm", Locale.getDefault()).format(date);
	}

	public static String getDateTimeStringFromDate(long seconds) {
		// Takes seconds since the epoch.
		return getDateTimeStringFromDate(new Date(seconds * 1000));
	}

	public static String getDetailedTimeStringFromDate(Date date) {
		// Time of day down to milliseconds.
		return new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(date);
	}

	public static String getTimePassedForDate(Context context, Date date) {
		// 5400 seconds is 1.5 hours, which rounds to "2 hrs ago"; a future date gives a negative
		// count of seconds.
		double secondsAgo = (System.currentTimeMillis() - date.getTime()) / 1000.0;
		if (secondsAgo < 60) {
			return Math.round(secondsAgo) + " " + context.getString(R.string.sec_ago);
		} else if (secondsAgo < 3600) {
			return Math.round(secondsAgo / 60) + " " + context.getString(R.string.min_ago);
		} else if (secondsAgo < 86400) {
			return Math.round(secondsAgo / 3600) + " " + context.getString(R.string.hrs_ago);
		}
		return Math.round(secondsAgo / 86400) + " " + context.getString(R.string.days_ago);
	}

	public static String getTodaysDateForTimezone(String timeZoneId) {
		SimpleDateFormat format = new SimpleDateFormat("EEEE, MMM dd", Locale.getDefault());
		// An unknown id falls back to GMT, as TimeZone.getTimeZone does.
		format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		return format.format(new Date());
	}

	public static String getTimeHourForTimezone(long seconds, String timeZoneId) {
		SimpleDateFormat format = new SimpleDateFormat("h a", Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		// The hour and AM/PM marker in the given zone.
		return format.format(new Date(seconds * 1000));
	}

	/**
	 * Calendar.DAY_OF_WEEK today in that time zone: 1 Sunday ... 7 Saturday.
	 */
	public static int getTodaysDayOfWeekIntForTimezone(String timeZoneId) {
		// A fresh Calendar for the current moment in that zone.
		return Calendar.getInstance(TimeZone.getTimeZone(timeZoneId)).get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * The short day name for a Calendar.DAY_OF_WEEK value; values past 7 wrap to the next week.
	 */
	public static String getShortDayNameForInt(int dayOfWeek) {
		// 8 wraps to 1 (Sunday) and 9 to 2. 0 gives index 0, which holds an empty name.
		int day = (dayOfWeek - 1) % 7 + 1;
		return new DateFormatSymbols(Locale.getDefault()).getShortWeekdays()[day];
	}

	//endregion
}
