/*
 * Static helpers for the app: dp-to-pixel conversion, network status checks, blocking HTTP GET and
 * form POST that return the response body as text, JSON-to-model parsers, image-name variants, and
 * downloading and caching bitmaps. The parsers lean on the checkForExistance helpers and
 * jsonObjectSetterHelper so that absent, JSON-null or empty keys mostly leave model fields
 * untouched instead of throwing. Parsers feed one another: the comment and session parsers hand
 * nested users to createUserDataFromJsonObject, the catch parser ends with image parsing, and the
 * app-instance parser writes into the shared AppInstanceData objects. For images,
 * getBitmapFromServer downloads a file, writes it as PNG through writeFile, records it with
 * InsertImageToDBThread and reads it back with getBitmapFromLocalDrive, while isWithinDir keeps
 * file names inside the cache directory. The HTTP and bitmap calls block the calling thread.
 */
package com.velnevel.fishhunter.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velnevel.fishhunter.data.AppDataModel;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.CommentData;
import com.velnevel.fishhunter.data.DetailData;
import com.velnevel.fishhunter.data.GenericMessageData;
import com.velnevel.fishhunter.data.ImageData;
import com.velnevel.fishhunter.data.SpeciesDetailData;
import com.velnevel.fishhunter.data.UserInfo;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CommonFunctions {
	/**
	 * Log tag for the android.util.Log calls in the app-data and species-detail parsers; most
	 * other methods log through Timber or use their own literal tags.
	 */
	static final String TAG = "CommonFunctions";

	//convert dps to pixels
	public static int convertDpsToPixel(Context context, int dps) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel: at density
		// 1.5, 5 dp gives 7.5 + 0.5 = 8.0, so 8 px, where a plain cast of 7.5 would give 7.
		int px = (int) (dps * metrics.density + 0.5f);

		return px;
	}

	/**
	 * Returns true only when there is an active network that is connected or connecting; a missing
	 * service, no active network, or any exception (logged) gives false.
	 */
	public static boolean checkConnectivity(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) return false;
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			if (activeNetwork == null) return false;
			if (activeNetwork.isConnectedOrConnecting()) return true;
		} catch (Exception e) {
			Timber.e("" + e);
		}
		return false;
	}

	/**
	 * Reports only whether the active network is of Wi-Fi type; mobile or other types, no active
	 * network, and exceptions all give false, so false here does not mean offline, which is what
	 * checkConnectivity tells.
	 */
	public static boolean checkIfConnectivityTypeWifi(Context context) {
		boolean wifi = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connectivityManager == null) return false;

			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			if (activeNetwork == null) return false;
			int netType = activeNetwork.getType();
			if (netType == ConnectivityManager.TYPE_WIFI) {
				wifi = true;
			}
		} catch (Exception e) {
			Timber.e("" + e);
		}
		return wifi;
	}

	/**
	 * Blocking GET that returns the whole response body as text, or null when the response has no
	 * entity or any exception is thrown. The HTTP status code is not examined, so the body of an
	 * error response is returned the same way as a normal one.
	 */
	public static String getData(String mURL) {

		String result;
		String string = null;

		HttpClient httpClient = new DefaultHttpClient(); //create HttpClient to send HttpPost to
		HttpGet get = new HttpGet(mURL);

		try {
			HttpResponse response = httpClient.execute(get);    //get response
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				//get content
				InputStream instream = entity.getContent();
				result = convertStreamToString(instream);
				string = result;
				instream.close();
			}

		} catch (Exception e) {
			Timber.e("error in getData");
		}
		return string;
	}

	/**
	 * Blocking form POST that sends the pairs URL-encoded in the body, with a connection timeout
	 * of Constants.TIMEOUT_MILLISEC, and returns the body as text. Unlike getData, failure gives
	 * an empty string rather than null, both when there is no entity and for every caught
	 * exception, so callers test for emptiness.
	 */
	public static String postData(String mURL, List<NameValuePair> nameValuePairs, Context context, ProgressDialog mpDialog) {

		String result;
		String string = "";

		try {

			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = Constants.TIMEOUT_MILLISEC;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpClient httpClient = new MyHttpClient(context, httpParameters); //create HttpClient to send HttpPost to
			HttpPost httpPost = new HttpPost(mURL);     //create HttpPost
			httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded"); //add header to HttpPost
			// UTF-8 percent-encodes each name and value, so a value such as "ñ" is sent as
			// "%C3%B1".
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8)); //add posts to HttpPost

			HttpResponse response = httpClient.execute(httpPost);    //get response
			HttpEntity entity = response.getEntity();                //get entity
			if (entity != null) {

				//get content
				InputStream instream = entity.getContent();
				result = convertStreamToString(instream);
				string = result;
				instream.close();
				// The body has already been read in full here, so aborting only releases the
				// connection; it has to stay after convertStreamToString or the content could be
				// cut off.
				httpPost.abort();
			}
		} catch (HttpHostConnectException hhce) {
			Timber.e("" + hhce.toString());
		} catch (SocketException se) {
			Timber.e("" + se.toString());
		} catch (UnknownHostException uhe) {
			Timber.e("" + uhe.toString());
		} catch (SocketTimeoutException ste) {
			Timber.e("" + ste.toString());
		} catch (ConnectTimeoutException cte) {
			Timber.e("" + cte.toString());
		} catch (Exception e) {
			Timber.e("" + e.toString());
		}

		return string;
	}

	/**
	 * Builds a CommentData from a server comment object; every key is optional and a missing or
	 * JSON-null one leaves its field at the default. getInt accepts numeric strings such as "12",
	 * but a non-numeric value such as "abc" throws, and then the method returns null rather than a
	 * partly filled object.
	 */
	public static CommentData createCommentDataFromJSONObject(JSONObject jsonObject) {
		CommentData commentData = new CommentData();
		try {
			if (checkForExistanceOfJsonStringObject(jsonObject, "pk_comment")) {
				commentData.pk_comment = jsonObject.getInt("pk_comment");
			}
			if (checkForExistanceOfJsonStringObject(jsonObject, "fk_commentor")) {
				commentData.fk_commentor = jsonObject.getInt("fk_commentor");
			}
			if (checkForExistanceOfJsonStringObject(jsonObject, "object_type")) {
				commentData.objectType = jsonObject.getInt("object_type");
			}
			if (checkForExistanceOfJsonStringObject(jsonObject, "fk_object")) {
				commentData.fk_object = jsonObject.getInt("fk_object");
			}
			if (checkForExistanceOfJsonStringObject(jsonObject, "object_comment")) {
				commentData.commentString = jsonObject.getString("object_comment");
			}
			if (checkForExistanceOfJsonStringObject(jsonObject, "comment_status")) {
				commentData.commentStatus = jsonObject.getInt("comment_status");
			}
			if (checkForExistanceOfJsonStringObject(jsonObject, "creation_timestamp")) {
				// Date(long) takes milliseconds since the epoch, so the server value must be in
				// milliseconds; a seconds value such as 1500000000 would be read as only about 17
				// days after the epoch.
				commentData.commentDate = new Date(jsonObject.getLong("creation_timestamp"));
			}
			// The nested commenter goes through the shared user parser into a fresh UserInfo; if
			// the value is not an object, checkForExistanceOfJsonObject returns false and userInfo
			// stays unset.
			if (checkForExistanceOfJsonObject(jsonObject, "commentor_data")) {
				commentData.userInfo = createUserDataFromJsonObject(jsonObject.getJSONObject("commentor_data"), new UserInfo());
			}
			return commentData;
		} catch (JSONException e) {
			e.printStackTrace();
			Timber.e("problem decoding comment data");
			return null;
		}
	}

	/**
	 * Copies the stream into memory in 1 KB chunks and decodes the bytes with the platform default
	 * charset. The stream is left open; getData and postData close it themselves. On IOException
	 * or OutOfMemoryError the bytes read so far are returned, so a truncated body comes back with
	 * no signal to the caller.
	 */
	private static String convertStreamToString(InputStream str) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		try {
			while ((length = str.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, length);
			}
			return byteArrayOutputStream.toString();


		} catch (IOException | OutOfMemoryError e) {
			e.printStackTrace();
		}
		return byteArrayOutputStream.toString();
	}

	/**
	 * Null and "" both give false; a string made only of spaces counts as non-empty.
	 */
	public static boolean checkForNonEmptyAndNonNullString(String string) {
		return null != string && string.length() > 0;
	}

	/**
	 * True when the key is present and not JSON null. getString coerces any non-null value to
	 * text, nested objects and arrays included, so this check also accepts objects and arrays,
	 * which the app-data and image parsers rely on. Any exception is logged and gives false.
	 */
	public static boolean checkForExistanceOfJsonStringObject(JSONObject jsonObject, String jsonObjectKey) {
		boolean result = false;
		try {

			if (jsonObject.has(jsonObjectKey)) {
				if (!jsonObject.isNull(jsonObjectKey)) {
					if (jsonObject.getString(jsonObjectKey) != null) {
						result = true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Timber.e("JSONException jsonObjectKey: %s", jsonObjectKey);
		} catch (Exception e) {
			e.printStackTrace();
			Timber.e("Exception jsonObjectKey: %s", jsonObjectKey);
		}
		return result;
	}

	/**
	 * Stricter than the string check: getJSONObject throws when the value is a string, number or
	 * array, and that JSONException is logged and turned into false, so only a real nested object
	 * passes.
	 */
	public static boolean checkForExistanceOfJsonObject(JSONObject jsonObject, String jsonObjectKey) {
		boolean result = false;
		try {

			if (jsonObject.has(jsonObjectKey)) {
				if (!jsonObject.isNull(jsonObjectKey)) {
					if (jsonObject.getJSONObject(jsonObjectKey) != null) {
						result = true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Timber.e("JSONException jsonObjectKey:%s", jsonObjectKey);
		} catch (Exception e) {
			e.printStackTrace();
			Timber.e("Exception jsonObjectKey:%s", jsonObjectKey);
		}
		return result;
	}

	/**
	 * Same pattern for arrays: any non-array value makes getJSONArray throw, which is logged and
	 * yields false.
	 */
	public static boolean checkForExistanceOfJSONArray(JSONObject jsonObject, String jsonObjectKey) {
		boolean result = false;
		try {

			if (jsonObject.has(jsonObjectKey)) {
				if (!jsonObject.isNull(jsonObjectKey)) {
					if (jsonObject.getJSONArray(jsonObjectKey) != null) {
						result = true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Timber.e("JSONException jsonObjectKey:%s", jsonObjectKey);
		} catch (Exception e) {
			e.printStackTrace();
			Timber.e("Exception jsonObjectKey:%s", jsonObjectKey);
		}
		return result;
	}

	/**
	 * Returns the value as text, or null when the key is absent, JSON null or an empty string, so
	 * callers need a single null check. Numbers are coerced: {"pk_catch": 12} yields "12", which
	 * the catch and detail parsers then turn back into numbers with Integer.parseInt.
	 */
	static String jsonObjectSetterHelper(JSONObject jsonObject, String keyName) {
		try {
			if (checkForExistanceOfJsonStringObject(jsonObject, keyName)) {
				String string = jsonObject.getString(keyName);
				if (string != null) {
					if (checkForNonEmptyAndNonNullString(string)) {
						return string;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Timber.e("keyName:%s", keyName);
		}
		return null;
	}

	/**
	 * Copies server settings into the global AppInstanceData.myAppData and myUserInfo objects
	 * rather than into m, which is returned unchanged. Keys are applied in order, so a
	 * JSONException partway leaves the earlier settings applied and skips the rest.
	 */
	public static AppDataModel createAppInstanceDataModelFromJsonObject(JSONObject jsonObject, AppDataModel m) {
		try {
			if (checkForExistanceOfJsonStringObject(jsonObject, "image_hosting_url")) {
				AppInstanceData.myAppData.setImageHostingUrl(jsonObject.getString("image_hosting_url"));
			}
			if (checkForExistanceOfJsonStringObject(jsonObject, "token_key")) {
				AppInstanceData.myAppData.setApnsTokenID(jsonObject.getString("token_key"));
			}
			if (checkForExistanceOfJsonStringObject(jsonObject, "user_status")) {
				AppInstanceData.myUserInfo.setUserStatusMessage(jsonObject.getString("user_status"));
			}
			if (checkForExistanceOfJsonStringObject(jsonObject, "latest_version")) {
				AppInstanceData.myAppData.setLatestVersion(jsonObject.getString("latest_version"));
			}

			// table_version passes the string check because the array is coerced to text. Entry 0
			// is read as the baits version and entry 1 as the species version; an array with fewer
			// than two entries makes getJSONObject throw, and neither version is set.
			if (checkForExistanceOfJsonStringObject(jsonObject, "table_version")) {
				JSONArray versionDataArray = jsonObject.getJSONArray("table_version");
				JSONObject versionDataObject1 = versionDataArray.getJSONObject(0);
				JSONObject versionDataObject2 = versionDataArray.getJSONObject(1);
				// get throws when version_number is absent from the first entry, so that case also
				// skips both version updates through the catch below.
				versionDataObject1.get("version_number");
				if (checkForExistanceOfJsonStringObject(versionDataObject1, "version_number")) {
					AppInstanceData.myAppData.setBaitsVersion(versionDataObject1.getInt("version_number"));
				}
				if (checkForExistanceOfJsonStringObject(versionDataObject2, "version_number")) {
					AppInstanceData.myAppData.setSpeciesVersion(versionDataObject2.getInt("version_number"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "Could not get app data from the json");
		}
		return m;
	}

	/**
	 * Builds a species DetailData with each field optional. pk_species must be a number or numeric
	 * text; a value like "x7" makes Integer.parseInt throw a NumberFormatException, which is not
	 * caught here and reaches the caller.
	 */
	public static DetailData createSpeciesDataFromJsonObject(JSONObject jsonObject) {
		DetailData detailData = new DetailData();

		String speciesName = jsonObjectSetterHelper(jsonObject, "species_name");
		String speciesImage = jsonObjectSetterHelper(jsonObject, "picture");
		String speciesID = jsonObjectSetterHelper(jsonObject, "pk_species");

		if (speciesID != null) {
			detailData.setPk(Integer.parseInt(speciesID));
		}

		if (speciesName != null) {
			detailData.setName(speciesName);
		}

		if (speciesImage != null) {
			detailData.setImageName(speciesImage);
		}

		if (speciesImage != null) {
			detailData.setImageName(speciesImage);
		}

		return detailData;
	}

	/**
	 * Same pattern for baits: name, wiki text and numeric key, each set only when present and
	 * non-empty, with the same parseInt rule for pk_bait.
	 */
	public static DetailData createBaitDataFromJsonObject(JSONObject jsonObject) {
		DetailData detailData = new DetailData();

		String baitName = jsonObjectSetterHelper(jsonObject, "bait_name");
		String baitWiki = jsonObjectSetterHelper(jsonObject, "bait_wiki");
		String pkBait = jsonObjectSetterHelper(jsonObject, "pk_bait");

		if (baitName != null) {
			detailData.setName(baitName);
		}
		if (baitWiki != null) {
			detailData.setBaitWiki(baitWiki);
		}

		if (pkBait != null) {
			detailData.setPk(Integer.parseInt(pkBait));
		}

		return detailData;
	}

	/**
	 * Fills the caller's SpeciesDetailData in place and returns it. Fields are copied in the
	 * listed order, so if a read throws, the fields before it stay set and the later ones keep
	 * whatever values the object already had.
	 */
	public static SpeciesDetailData createSpeciesDetailDataModelFromJsonObject(JSONObject jsonObject, SpeciesDetailData speciesDetailData) {

		try {
			if (checkForExistanceOfJsonStringObject(jsonObject, "species_name")) {
				speciesDetailData.setSpeciesName(jsonObject.getString("species_name"));
			}
			if (checkForExistanceOfJsonStringObject(jsonObject, "water_type")) {
				speciesDetailData.setWaterType(jsonObject.getString("water_type"));
			}
			if (checkForExistanceOfJsonStringObject(jsonObject, "species_group")) {
				speciesDetailData.setSpeciesGroup(jsonObject.getString("species_group"));
			}
			if (checkForExistanceOfJsonStringObject(jsonObject, "picture")) {
				speciesDetailData.setPicture(jsonObject.getString("picture"));
			}
			if (checkForExistanceOfJsonStringObject(jsonObject, "species_wiki_name")) {
				speciesDetailData.setSpeciesWikiName(jsonObject.getString("species_wiki_name"));
			}
			if (checkForExistanceOfJsonStringObject(jsonObject, "species_habitat")) {
				speciesDetailData.setSpeciesHabitat(jsonObject.getString("species_habitat"));
			}
			if (checkForExistanceOfJsonStringObject(jsonObject, "species_bait")) {
				speciesDetailData.setSpeciesBait(jsonObject.getString("species_bait"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG,"error building from help data model");
		}

		return speciesDetailData;

	}

	/**
	 * Parses a session response into m: a non-empty session_key becomes the session ID, and a
	 * nested user_data object is handed to createUserDataFromJsonObject, which fills the same
	 * UserInfo. The result is true on every path, including after a caught JSONException, so it
	 * does not report success.
	 */
	public static boolean createMyUserDataFromJsonObject(JSONObject jsonObject, UserInfo m) {
		try {

			if (checkForExistanceOfJsonStringObject(jsonObject, "session_key")) {
				String sessionKey = jsonObject.getString("session_key");

				// Appending "" would only turn a null into the text "null"; getString does not
				// return null after the existence check, so in practice only an empty session key
				// is rejected.
				if (checkForNonEmptyAndNonNullString(sessionKey + "")) {
					m.setUserSessionID(sessionKey);
				}
			}
			if (checkForExistanceOfJsonObject(jsonObject, "user_data")) {
				m = CommonFunctions.createUserDataFromJsonObject(jsonObject.getJSONObject("user_data"), m);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Builds a GenericMessageData from three optional text keys. isNull is also true for a key
	 * that is absent, so the outer check alone already skips missing keys, and empty strings are
	 * skipped by checkForNonEmptyAndNonNullString.
	 */
	public static GenericMessageData createGenericMessageDataFromJsonObject(JSONObject jsonObject) {

		GenericMessageData genericMessageData = new GenericMessageData();

		try {
			if (!jsonObject.isNull("generic_message_content")) {
				if (jsonObject.has("generic_message_content")) {
					String genericMessageContent = jsonObject.getString("generic_message_content");
					if (checkForNonEmptyAndNonNullString(genericMessageContent)) {
						genericMessageData.setGenericMessageContent(jsonObject.getString("generic_message_content"));
					}

				}
			}

			if (!jsonObject.isNull("generic_message_image")) {
				if (jsonObject.has("generic_message_image")) {
					String genericMessageImageName = jsonObject.getString("generic_message_image");
					if (checkForNonEmptyAndNonNullString(genericMessageImageName)) {
						genericMessageData.setGenericMessageImageName(jsonObject.getString("generic_message_image"));
					}

				}
			}

			if (!jsonObject.isNull("generic_message_info_link")) {
				if (jsonObject.has("generic_message_info_link")) {
					String genericMessageInfoLink = jsonObject.getString("generic_message_info_link");
					if (checkForNonEmptyAndNonNullString(genericMessageInfoLink)) {
						genericMessageData.setGenericMessageInfoLink(jsonObject.getString("generic_message_info_link"));
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Timber.e(e.toString());

		}

		return genericMessageData;
	}

	/**
	 * Fills userData in place from a user object and returns it. Each key is applied only when
	 * present, non-null and non-empty, but all reads share one try block: a value of the wrong
	 * type, such as "yes" for is_private_account, throws and stops every later key while earlier
	 * fields stay set. Passing an existing UserInfo therefore merges new values over old ones.
	 */
	public static UserInfo createUserDataFromJsonObject(JSONObject jsonObject, UserInfo userData) {
		try {

			if (!jsonObject.isNull("home_city")) {
				if (jsonObject.has("home_city")) {
					String homeCity = jsonObject.getString("home_city");
					if (checkForNonEmptyAndNonNullString(homeCity)) {
						userData.setHomeCity(jsonObject.getString("home_city"));
					}
				}
			}

			if (checkForExistanceOfJsonStringObject(jsonObject, "isUserImFollowing")) {
				String imfollowing = jsonObject.getString("isUserImFollowing");
				// Only the exact text "true" sets the flag and nothing here clears it, so a reused
				// UserInfo that was once marked as followed stays marked when the server later
				// sends "false".
				if (imfollowing.equals("true")) {
					userData.setUserImFollowing(true);
				}
			}

			// handle for is_private_account
			if (!jsonObject.isNull("is_private_account")) {
				if (jsonObject.has("is_private_account")) {
					String isPrivateAccount = jsonObject.getString("is_private_account");
					if (checkForNonEmptyAndNonNullString(isPrivateAccount)) {
						// getInt accepts 1 or "1" as private; any other number means public, and
						// non-numeric text throws.
						userData.setIsPrivateAccount(jsonObject.getInt("is_private_account") == 1);
					}

				}
			}
			//handle number_of_public_pins
			if (!jsonObject.isNull("number_of_public_pins")) {
				if (jsonObject.has("number_of_public_pins")) {
					String numberOfPublicPins = jsonObject.getString("number_of_public_pins");
					if (checkForNonEmptyAndNonNullString(numberOfPublicPins)) {
						userData.setNumberOfPublicPins(jsonObject.getInt("number_of_public_pins"));
					}

				}
			}

			// handle number_of_private_pins
			if (!jsonObject.isNull("number_of_private_pins")) {
				if (jsonObject.has("number_of_private_pins")) {
					String numberOfPrivatePins = jsonObject.getString("number_of_private_pins");
					if (checkForNonEmptyAndNonNullString(numberOfPrivatePins)) {
						userData.setNumberOfPrivatePins(jsonObject.getInt("number_of_private_pins"));
					}

				}
			}
			//handle number_of_private_catches
			if (!jsonObject.isNull("number_of_private_catches")) {
				if (jsonObject.has("number_of_private_catches")) {
					String numberOfPrivateCatches = jsonObject.getString("number_of_private_catches");
					if (checkForNonEmptyAndNonNullString(numberOfPrivateCatches)) {
						userData.setNumberOfPrivateCatches(jsonObject.getInt("number_of_private_catches"));
					}

				}
			}


			//handle user_last_location_timestamp
			if (!jsonObject.isNull("user_last_location_timestamp")) {
				if (jsonObject.has("user_last_location_timestamp")) {
					String user_last_location_timestamp = jsonObject.getString("user_last_location_timestamp");
					if (checkForNonEmptyAndNonNullString(user_last_location_timestamp)) {
						userData.setUserLastLocationTimestamp(jsonObject.getDouble("user_last_location_timestamp"));
					}

				}
			}

			//handle user_last_location_lon
			if (!jsonObject.isNull("user_last_location_lon")) {
				if (jsonObject.has("user_last_location_lon")) {
					String user_last_location_lon = jsonObject.getDouble("user_last_location_lon") + "";
					if (checkForNonEmptyAndNonNullString(user_last_location_lon)) {
						// The cast to float keeps about seven significant digits: near longitude
						// 122 the stored value moves in steps of about 0.0000076 degrees, under a
						// metre on the ground.
						userData.setUserLastLocationLon((float) jsonObject.getDouble("user_last_location_lon"));
					}

				}
			}

			//handle user_last_location_lat
			if (!jsonObject.isNull("user_last_location_lat")) {
				if (jsonObject.has("user_last_location_lat")) {
					String user_last_location_lat = jsonObject.getDouble("user_last_location_lat") + "";
					if (checkForNonEmptyAndNonNullString(user_last_location_lat)) {
						userData.setUserLastLocationLat((float) jsonObject.getDouble("user_last_location_lat"));
					}

				}
			}


			//handle has_sonar
			if (!jsonObject.isNull("has_sonar")) {
				if (jsonObject.has("has_sonar")) {
					// getBoolean accepts a JSON boolean or the text "true" or "false" in any case;
					// any other value throws and stops the remaining keys.
					String has_sonar = jsonObject.getBoolean("has_sonar") + "";
					if (checkForNonEmptyAndNonNullString(has_sonar)) {
						userData.setHasSonar(jsonObject.getBoolean("has_sonar"));

					}

				}
			}

			// handle number_following
			if (!jsonObject.isNull("number_following")) {
				if (jsonObject.has("number_following")) {
					// Unlike the keys around them, the follow counts are read with getInt directly
					// and have no empty-string check, so an empty string here throws and stops the
					// remaining keys.
					userData.setNumberOfFollowings(jsonObject.getInt("number_following"));

				}
			}
			// handle number_of_followers
			if (!jsonObject.isNull("number_of_followers")) {
				if (jsonObject.has("number_of_followers")) {
					userData.setNumberOfFollowers(jsonObject.getInt("number_of_followers"));

				}
			}

			//handle user_type
			if (!jsonObject.isNull("user_type")) {
				if (jsonObject.has("user_type")) {
					String userType = jsonObject.getInt("user_type") + "";
					if (checkForNonEmptyAndNonNullString(userType)) {
						userData.setUserType(jsonObject.getInt("user_type"));

					}

				}
			}

			// handle pk_user
			if (!jsonObject.isNull("pk_user")) {
				if (jsonObject.has("pk_user")) {
					String pkUser = jsonObject.getInt("pk_user") + "";
					if (checkForNonEmptyAndNonNullString(pkUser)) {
						userData.setUseridx(jsonObject.getInt("pk_user"));
					}

				}
			}
			// handle user_dob_timestamp
			if (!jsonObject.isNull("user_dob_timestamp")) {
				if (jsonObject.has("user_dob_timestamp")) {
					if (!jsonObject.isNull("user_dob_timestamp")) {
						int timestamp = jsonObject.getInt("user_dob_timestamp");
						String timestampString = "" + timestamp;
						if (checkForNonEmptyAndNonNullString(timestampString)) {
							userData.setUserDobTimestamp(timestamp);
						}
					}

				}
			}

			//handle user_status_message
			if (!jsonObject.isNull("user_status_message")) {
				if (jsonObject.has("user_status_message")) {
					String userStatusMessage = jsonObject.getString("user_status_message");
					if (checkForNonEmptyAndNonNullString(userStatusMessage + "")) {
						userData.setUserStatusMessage(jsonObject.getString("user_status_message"));
					}

				}
			}

			//handle user_profile_image
			if (!jsonObject.isNull("user_profile_image")) {
				if (jsonObject.has("user_profile_image")) {
					String userProfileImage = jsonObject.getString("user_profile_image");
					if (checkForNonEmptyAndNonNullString(userProfileImage + "")) {
						userData.setUserProfileImage(jsonObject.getString("user_profile_image"));
					}

				}
			}

			//handle user_profile_image_thumb
			if (!jsonObject.isNull("user_profile_image_thumb")) {
				if (jsonObject.has("user_profile_image_thumb")) {
					String userProfileImageThumb = jsonObject.getString("user_profile_image_thumb");
					if (checkForNonEmptyAndNonNullString(userProfileImageThumb + "")) {
						userData.setUserProfileImageThumb(jsonObject.getString("user_profile_image_thumb"));
					}

				}
			}

			// handle number_of_public_catches
			if (!jsonObject.isNull("number_of_public_catches")) {
				if (jsonObject.has("number_of_public_catches")) {
					int numberOfPublicCatches = jsonObject.getInt("number_of_public_catches");
					if (checkForNonEmptyAndNonNullString(numberOfPublicCatches + "")) {
						userData.setNumberOfPublicCatches(numberOfPublicCatches);
					}
				}
			}

			//handle user_gender
			if (!jsonObject.isNull("user_gender")) {
				if (jsonObject.has("user_gender")) {
					String userGender = jsonObject.getString("user_gender");
					if (checkForNonEmptyAndNonNullString(userGender + "")) {
						userData.setUserGender(userGender + "");
					}
				}
			}

			//handle user_screen_name
			if (!jsonObject.isNull("user_screen_name")) {
				if (jsonObject.has("user_screen_name")) {
					String screenName = jsonObject.getString("user_screen_name");
					if (checkForNonEmptyAndNonNullString(screenName + "")) {
						userData.setUserScreenName(jsonObject.getString("user_screen_name"));
					}

				}
			}


			if (checkForExistanceOfJsonStringObject(jsonObject, "user_profile_image_thumb")) {
				userData.setUserProfileImageThumb(jsonObject.getString("user_profile_image_thumb"));
			}


			// The creation timestamp is the local parse time in milliseconds, not a server value,
			// and it is replaced on every parse, even when the object carried no other usable key.
			userData.setCreationTimestamp(CommonFunctions.getUnixTimestamp());
		} catch (JSONException e) {
			e.printStackTrace();
			Timber.e(e.toString());
		}

		return userData;

	}

	/**
	 * "1" or "true" in any case give true; "0", "false", "yes" and any other text give false.
	 * Callers check for null before calling.
	 */
	private static boolean setBooleanHelper(String string) {
		return string.equals("1") || string.equalsIgnoreCase("true");

	}

	/**
	 * Fills catchData from a catch object and then from its image list. Every value is first
	 * fetched as non-empty text and then converted; a non-numeric value in a number field makes
	 * parseInt, parseDouble or parseFloat throw a NumberFormatException to the caller, with the
	 * fields set before it already applied.
	 */
	public static CatchData createCatchDataFromJsonObject(JSONObject jsonObject, CatchData catchData) {

		String pkCatch = jsonObjectSetterHelper(jsonObject, "pk_catch");
		String speciesName = jsonObjectSetterHelper(jsonObject, "species_name");
		String baitName = jsonObjectSetterHelper(jsonObject, "bait_name");
		String catchNotes = jsonObjectSetterHelper(jsonObject, "catch_notes");
		String catchLocationName = jsonObjectSetterHelper(jsonObject, "catch_location_name");
		String catchLon = jsonObjectSetterHelper(jsonObject, "catch_lon");
		String catchLat = jsonObjectSetterHelper(jsonObject, "catch_lat");
		String creationTimestamp = jsonObjectSetterHelper(jsonObject, "creation_timestamp");
		String isPrivateLocation = jsonObjectSetterHelper(jsonObject, "is_location_private");
		String numberOfComments = jsonObjectSetterHelper(jsonObject, "numberOfComments");
		String fkSpecies = jsonObjectSetterHelper(jsonObject, "fk_species");
		String fkBait = jsonObjectSetterHelper(jsonObject, "fk_bait");
		String catchWeight = jsonObjectSetterHelper(jsonObject, "catch_weight");
		String catchLength = jsonObjectSetterHelper(jsonObject, "catch_length");
		String catchStatus = jsonObjectSetterHelper(jsonObject, "catch_status");
		String isPrivate = jsonObjectSetterHelper(jsonObject, "is_private");
		String isShared = jsonObjectSetterHelper(jsonObject, "didShare");


		if (catchStatus != null) {
			catchData.setSubmissionStatus(Integer.parseInt(catchStatus));
		}
		if (creationTimestamp != null) {
			catchData.setCreationTimestamp(Double.parseDouble(creationTimestamp));
		}
		// The location is set only when both coordinates are present; LatLng takes latitude first,
		// so catch_lat is passed before catch_lon.
		if (catchLon != null && catchLat != null) {
			catchData.setCatchLocation(new LatLng(Double.parseDouble(catchLat), Double.parseDouble(catchLon)));
		}

		if (pkCatch != null) {
			catchData.setPkMyCatches(Integer.parseInt(pkCatch));
		}

		if (speciesName != null) {
			catchData.setSpeciesName(speciesName);
		}

		if (baitName != null) {
			catchData.setBaitName(baitName);
		}
		if (catchNotes != null) {
			catchData.setCatchNotes(catchNotes);
		}
		// A missing location name becomes "" rather than keeping the old value, so a reused
		// CatchData always has its location name reset.
		if (catchLocationName != null) {
			catchData.setCatchLocationName(catchLocationName);
		} else {
			catchData.setCatchLocationName("");
		}

		if (isPrivateLocation != null) {
			catchData.setIsPrivateLocation(setBooleanHelper(isPrivateLocation));
		}

		if (numberOfComments != null) {
			catchData.setNumberOfComments(Integer.parseInt(numberOfComments));
		}

		if (fkSpecies != null) {
			catchData.setSpeciesIdx(Integer.parseInt(fkSpecies));
		}

		if (fkBait != null) {
			catchData.setBaitIdx(Integer.parseInt(fkBait));
		}

		if (catchWeight != null) {
			catchData.setCatchWeight(Float.parseFloat(catchWeight));
		}

		if (catchLength != null) {
			catchData.setCatchLength(Float.parseFloat(catchLength));
		}

		if (isPrivate != null) {
			catchData.setIsPrivateCatch(setBooleanHelper(isPrivate));
		}

		if (isShared != null) {
			catchData.setIsShared(setBooleanHelper(isShared));
		}


		// Image names and the catch key are filled last, from the nested image_data object.
		createImageDataFromJsonObject(jsonObject, catchData);
		return catchData;

	}

	/**
	 * Reads image_data, an object keyed "0", "1", "2" and so on, whose entries hold
	 * catch_image_name and fk_catch. Indexes are visited from 0 upward and the loop stops at the
	 * first missing key: keys 0, 1 and 3 visit only 0 and 1. Returns true whenever image_data is
	 * present, even with no images; a JSONException returns false after partial filling.
	 */
	private static boolean createImageDataFromJsonObject(JSONObject fromJsonObject, CatchData cd) {
		try {
			String imageDataStr = "image_data";

			if (checkForExistanceOfJsonStringObject(fromJsonObject, imageDataStr)) {

				int imageNumber;
				ArrayList<String> imageNames = new ArrayList<String>();

				JSONObject imageDataObject = fromJsonObject.getJSONObject(imageDataStr);

				imageNumber = 0;


				while (imageDataObject.has("" + imageNumber)) {
					// An entry that is JSON null or empty is skipped but still advances the index.
					// If an entry is a string rather than an object, getJSONObject throws and
					// parsing ends through the catch.
					if (checkForExistanceOfJsonStringObject(imageDataObject, "" + imageNumber) && (checkForNonEmptyAndNonNullString(imageDataObject.getString("" + imageNumber)))) {
						JSONObject imageObject = imageDataObject.getJSONObject("" + imageNumber);

						String imageName = jsonObjectSetterHelper(imageObject, "catch_image_name");
						String fkCatch = jsonObjectSetterHelper(imageObject, "fk_catch");

						// Only indexes 0 to 3 have image slots; a fifth or later entry is still
						// visited and can still set fk_catch.
						switch (imageNumber) {
							case 0:
								if (imageName != null) {
									cd.setFirstImageName(imageName);
								}
								break;
							case 1:
								if (imageName != null) {
									cd.setSecondImageName(imageName);
								}
								break;
							case 2:
								if (imageName != null) {
									cd.setThirdImageName(imageName);
								}
								break;
							case 3:
								if (imageName != null) {
									cd.setFourthImageName(imageName);
								}
								break;
						}
						// Each image sets fk_catch again, so the last entry processed supplies the
						// value.
						if (fkCatch != null) {
							cd.setFkCatch(Integer.parseInt(fkCatch));

						}
						if (imageObject.isNull("catch_image_name")) {

						} else {
							if (checkForNonEmptyAndNonNullString(imageObject.getString("catch_image_name"))) {
								imageNames.add(imageObject.getString("catch_image_name"));
							}
						}
					}
					imageNumber++;
				}
				return true;

			} else {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Timber.e("keyName:%s", "image_data");
		}
		return false;
	}

	/**
	 * Milliseconds since the epoch as a double, despite the name; user and image records use it
	 * for their creation timestamps.
	 */
	public static double getUnixTimestamp() {
		return System.currentTimeMillis();
	}

	/**
	 * Seconds with a fractional part: 1500 ms gives 1.5, because dividing by 1000.0 is
	 * floating-point division.
	 */
	public static double getUnixTimestampInSeconds() {
		return System.currentTimeMillis() / 1000.0;
	}

	/**
	 * Logs out only when the SDK is initialized and a current token exists, then clears the cached
	 * token so later getCurrentAccessToken calls return null; it returns true in every case.
	 */
	public static boolean logoutFaceBookSession() {
		if (FacebookSdk.isInitialized()) {
			AccessToken token = AccessToken.getCurrentAccessToken();
			if (token != null) {
				LoginManager.getInstance().logOut();
				AccessToken.setCurrentAccessToken(null);
			}
		}
		return true;
	}

	/**
	 * ctx must be an Activity, because it is cast to one to set a zero pending transition; any
	 * other Context throws ClassCastException. The returned intent also carries
	 * FLAG_ACTIVITY_NO_ANIMATION for the activity it starts.
	 */
	public static Intent getIntentWithNoTransitionAnimation(Context ctx, Class<?> otherActivity) {
		Intent intent = new Intent(ctx, otherActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		((Activity) ctx).overridePendingTransition(0, 0);
		return intent;
	}

	/**
	 * String.valueOf turns a null name into the text "null", so null is looked up as a file
	 * literally called null. Names that resolve outside the directory, such as "../x.png", are
	 * rejected before existence is tested.
	 */
	public static boolean checkForFileInCache(String image, File cacheDir) {
		String imagex = String.valueOf(image);
		File file = new File(cacheDir, imagex);
		return isWithinDir(cacheDir, file) && file.exists();
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. A separator is appended to
	 * the base so that a sibling like /cache2/a.png is not taken as inside /cache. A null dir
	 * falls back to the current working directory, and any IOException counts as outside.
	 */
	private static boolean isWithinDir(File dir, File file) {
		try {
			String base = (dir != null ? dir : new File("")).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Uses assets/FishHunterImageStore on external storage when it is mounted, otherwise the app's
	 * internal cache directory, creating the directory when absent. The directory is returned
	 * whether or not mkdirs succeeded, so callers may get a path that does not exist yet.
	 */
	public static File getAssetsCacheDir(Context context) {

		File cacheDir;

		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			File sdCard = android.os.Environment.getExternalStorageDirectory();    //get the sd card director
			cacheDir = new File(sdCard, "assets/FishHunterImageStore");
		} else {
			cacheDir = context.getCacheDir();
		}

		if (!cacheDir.exists()) {

			try {
				cacheDir.mkdirs();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cacheDir;
	}

	/**
	 * Same selection as getAssetsCacheDir but under data/FishHunterImageStore on external storage,
	 * so the two resolve to one directory only when external storage is unmounted and both fall
	 * back to the internal cache.
	 */
	public static File getCacheDir(Context context) {

		File cacheDir;

		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			File sdCard = android.os.Environment.getExternalStorageDirectory();    //get the sd card director
			cacheDir = new File(sdCard, "data/FishHunterImageStore");
		} else {
			cacheDir = context.getCacheDir();
		}

		if (!cacheDir.exists()) {

			try {
				cacheDir.mkdirs();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cacheDir;
	}

	/**
	 * Inserts "_bigthumb" before the extension: "fish.jpg" becomes "fish_bigthumb.jpg", and a name
	 * already containing "_bigthumb" comes back unchanged. Exactly one dot is required: "fish" and
	 * "a.b.jpg" yield null, and so do null and "", whose thumbName stays empty.
	 */
	public static String getBigThumbImageName(String imageName) {


		if (CommonFunctions.checkIfBigThumbImage(imageName)) {
			return imageName;
		} else {
			String thumbName = "";
			if (checkForNonEmptyAndNonNullString(imageName)) {
				String strings[] = imageName.split("\\.");
				if (strings.length == 2) {
					thumbName = strings[0] + "_bigthumb." + strings[1];
				} else {
					thumbName = null;
				}
			}

			if (thumbName != null && thumbName.isEmpty()) {
				return null;
			}
			return thumbName;
		}
	}

	/**
	 * Same rules as getBigThumbImageName with "_hugethumb". A name already containing "_bigthumb"
	 * gets "_hugethumb" in its place.
	 */
	public static String getHugeThumbImageName(String imageName) {

		// The huge-thumb test runs first so a name already in huge form is returned as is; only
		// after it fails is a big-thumb name converted.
		if (checkForNonEmptyAndNonNullString(imageName) && imageName.contains("_hugethumb")) {
			return imageName;
		} else if (CommonFunctions.checkIfBigThumbImage(imageName)) {
			return imageName.replace("_bigthumb", "_hugethumb");
		} else {
			String thumbName = "";

			if (checkForNonEmptyAndNonNullString(imageName)) {
				String strings[] = imageName.split("\\.");
				if (strings.length == 2) {
					thumbName = strings[0] + "_hugethumb." + strings[1];
				} else {
					thumbName = null;
				}
			}

			if (thumbName != null && thumbName.isEmpty()) {
				return null;
			}
			return thumbName;
		}
	}

	/**
	 * Unlike the big and huge variants, any name with at least one dot gets a thumb, keeping only
	 * the first two parts: "a.b.jpg" becomes "a_thumb.b". A name without a dot, null or "" yields
	 * null.
	 */
	public static String getThumbImageName(String imageName) {


		if (CommonFunctions.checkIfThumbImage(imageName)) {
			return imageName;
		} else {

			String thumbName = "";

			if (checkForNonEmptyAndNonNullString(imageName)) {
				String strings[] = imageName.split("\\.");
				// names without an extension get no thumb name
				if (strings.length >= 2) {
					thumbName = strings[0] + "_thumb." + strings[1];
				}
			}

			if (thumbName.isEmpty()) {
				return null;
			}
			return thumbName;
		}

	}

	/**
	 * "_bigthumb" and "_hugethumb" do not contain "_thumb", so those names are not matched here:
	 * getThumbImageName("fish_bigthumb.jpg") returns "fish_bigthumb_thumb.jpg".
	 */
	public static boolean checkIfThumbImage(String imageName) {
		return checkForNonEmptyAndNonNullString(imageName) && imageName.contains("_thumb");
	}

	public static boolean checkIfBigThumbImage(String imageName) {
		return checkForNonEmptyAndNonNullString(imageName) && imageName.contains("_bigthumb");
	}

	/**
	 * Downloads Constants.SERVER_URL + server + "/" + image, saves it as PNG in cacheDir, records
	 * it in the image table, and returns the copy read back from disk. The database record is
	 * written on the calling thread, because run() is called directly rather than through a
	 * Thread. Any exception or OutOfMemoryError returns null.
	 */
	public static Bitmap getBitmapFromServer(String image, File cacheDir, String server) {
		Log.v("getBitmapFromServer", "running");
		File f = new File(cacheDir, image);
		// Checked before any network access, so a name like "../x" is neither fetched nor written
		// outside the cache.
		if (!isWithinDir(cacheDir, f)) {
			Log.e("getBitmapFromServer", "image name outside of cache dir");
			return null;
		}
		String imageURL = Constants.SERVER_URL + server + "/" + image;
		Bitmap b;
		Bitmap bRet;
		try {
			URL myUrl = new URL(imageURL);
			InputStream in = myUrl.openConnection().getInputStream();
			try {
				b = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}

			// When the server data is not a decodable image, decodeStream gives null, compress
			// then throws inside writeFile, and the false result skips the database record.
			if (writeFile(b, f)) {
				new InsertImageToDBThread(image, b).run();
			} else {
				Log.e("getBitmapFromServer", "fail to write the bitmap");
			}

			// Reading back from disk means the result is what the cache holds; if the write
			// failed, this returns any file already stored under that name, or null.
			bRet = getBitmapFromLocalDrive(image, cacheDir);

		} catch (OutOfMemoryError oomError) {

			Log.e("getBitmapFromServer", "OutofMemoryError occured");
			Log.e("getBitmapFromServer", "trying again with scaled down image");

			bRet = null;
		} catch (Exception e) {
			Log.e("getBitmapFromServer", "some error occured from getBitmapFromServer");
			e.printStackTrace();
			bRet = null;
		}
		return bRet;
	}


	/**
	 * Decodes the file at a full path at full size; a missing or undecodable file, any exception
	 * and an OutOfMemoryError all give null, with no retry.
	 */
	public static Bitmap getBitmapFromLocalDrive(String imagePath) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(imagePath);
			if (bitmap == null) {
				return null;
			} else {
				return bitmap;
			}

		} catch (OutOfMemoryError error) {
			Log.e("getBitmapFromLocalDrive", "OutOfMemoryError occurred");
			Log.e("CommonFunctions", "trying again with scaled down image");
			bitmap = null;
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Resolves image inside cacheDir and refuses names that escape it. On OutOfMemoryError it
	 * requests garbage collection and retries the same full-size decode once, returning null if
	 * that also fails.
	 */
	public static Bitmap getBitmapFromLocalDrive(String image, File cacheDir) {

		Bitmap bitmap = null;

		String imageX = String.valueOf(image);

		File fileLocation = new File(cacheDir, imageX);
		if (!isWithinDir(cacheDir, fileLocation)) {
			return null;
		}
		try {

			bitmap = BitmapFactory.decodeFile(fileLocation.getPath());
			if (bitmap != null) {
				return bitmap;
			} else {
				return null;
			}

		} catch (OutOfMemoryError error) {
			error.printStackTrace();
			Log.e("getBitmapFromLocalDrive", "Out of Memory error occured");

			System.gc();

			try {
				bitmap = BitmapFactory.decodeFile(fileLocation.getPath());
			} catch (OutOfMemoryError error1) {
				error1.printStackTrace();
			}


		} catch (Exception e) {
			e.printStackTrace();
			Log.e("getBitmapFromLocalDrive", "some other error");
		}
		return bitmap;
	}

	/**
	 * Writes the bitmap as PNG; the quality value 100 has no effect on the lossless PNG format.
	 * Returns false when opening the file or compressing throws, a null bitmap included, and the
	 * stream is closed in finally either way.
	 */
	private static boolean writeFile(Bitmap bitmap, File f) {
		FileOutputStream fOut = null;

		try {
			fOut = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (fOut != null)
					fOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	public static boolean checkForUriFileInCache(Uri uri) {
		String a = uri.toString();
		String s = a.replace("file://", "");
		File file = new File(s);
		return file.exists();
	}

	/**
	 * Queries the MediaStore DATA column for a content URI and returns the value from the first
	 * row. getColumnIndexOrThrow throws IllegalArgumentException when the provider lacks that
	 * column, and the cursor is closed in finally on every path.
	 */
	public static String getRealPathFromURI(Uri contentUri, Context ctx) {
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = ctx.getContentResolver().query(contentUri, proj, null, null, null);
		try {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			cursor.close();
		}
	}

	public static void manageCatchPaging() {

	}

	/**
	 * Runnable that records a downloaded image in the local database; getBitmapFromServer calls
	 * run() directly, so the record is written synchronously.
	 */
	public static class InsertImageToDBThread implements Runnable {
		String filename;
		Bitmap bitmap;

		public InsertImageToDBThread(String filename, Bitmap bitmap) {
			this.filename = filename;
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			ImageData f = new ImageData();
			f.setCreationTimestamp(CommonFunctions.getUnixTimestamp());
			f.setImageName(filename);
			// getByteCount is the in-memory size of the decoded pixels, width times height times
			// bytes per pixel, not the PNG file size: a 100 by 100 ARGB_8888 bitmap reports 40000.
			f.setImageSize(bitmap.getByteCount());
			f.setStatus(1);

			AppInstanceData.myFhDbHelper.updateImageData(f);
		}
	}

	/**
	 * Returns the user-visible release string of the OS, not the numeric API level.
	 */
	public static String getAndroidVersion() {
		String release = Build.VERSION.RELEASE;
		return release;
	}

	/**
	 * sleepTime is in seconds: 3 blocks the calling thread for 3000 ms. An interrupt ends the
	 * sleep early and is only printed.
	 */
	public static void testSleep(int sleepTime) {
		try {
			Thread.sleep(sleepTime * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

}
