/*
 * Runs the app's server requests, each on an IntentService worker thread. onHandleIntent reads its
 * inputs from the starting intent's extras and sends them as form fields through
 * CommonFunctions.postData; one multipart upload and two contest-server GETs work differently. It
 * then checks the reply with a NewCommonFunctions validator and passes the parsed JSON to a
 * NewCommonFunctions decoder, which stores the data outside this class. Most requests carry the
 * session ID read from the shared AppInstanceData.myUserInfo, so that record must exist before
 * those services start. Results come back only through broadcasts and static state, and many
 * services reset static busy flags in AppInstanceData or in activity classes when they finish.
 * Each service class handles its own intents one at a time, but different classes run on separate
 * threads and read and write the same statics without locking.
 */
package com.velnevel.fishhunter.utils;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.velnevel.fishhunter.CatchDetailsV2Activity;
import com.velnevel.fishhunter.CatchesActivity;
import com.velnevel.fishhunter.CatchesV2Activity;
import com.velnevel.fishhunter.PinDetailsV2Activity;
import com.velnevel.fishhunter.TempThadTestActivity;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.CatchSortInfo;
import com.velnevel.fishhunter.data.MapLayerInfo;
import com.velnevel.fishhunter.data.UserInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Groups one IntentService per server call. Each runs on its own worker thread, posts form fields,
 * decodes the reply into shared app state, and reports the outcome through a broadcast with action
 * "com.velnevel.fishhunter.broadcast". The outcome is named in the broadcastAction extra, and
 * failures use ERROR_NO_STRING plus ERROR_ENTITY.
 */
public class GetDataFromServerServices {
    /**
     * One log tag for every Log.e call in the nested services, so log lines from all of them share
     * it and are told apart only by their message text.
     */
    private static String TAG = "GetDataFromServerServices";

    /**
     * Fetches the image list from the GetAllImages endpoint and passes it to
     * NewCommonFunctions.decodeAllImages. It broadcasts DID_FINISH_GETTING_ALL_IMAGES only when
     * the decoder reports success. It keeps no state of its own between intents.
     */
    public static class GetAllImagesIntentService extends IntentService {
        public GetAllImagesIntentService(){
            // The string given to IntentService names the worker thread that runs onHandleIntent.
            // Every nested service passes its own class name the same way.
            super("GetAllImagesIntentService");
        }


        /**
         * Runs on the worker thread, so the blocking post below does not hold up the main thread.
         * Intents sent to this class while one is running wait their turn.
         */
        @Override
        protected void onHandleIntent(Intent intent) {

            // limit becomes 200 when the LIMIT extra is absent, and also through getIntExtra's
            // fallback when LIMIT is present with a non-int type. For example, an intent without
            // LIMIT sends Limit=200.
            int limit;
            String directoryUrl = "";
            if(intent.hasExtra("LIMIT")){
                limit = intent.getIntExtra("LIMIT", 200);
            }else{
                limit = 200;
            }
            // directoryUrl stays empty unless DIRECTORY_URL is supplied. It is never sent to the
            // server; it is only passed on to decodeAllImages with the reply.
            if(intent.hasExtra("DIRECTORY_URL")){
                directoryUrl = intent.getStringExtra("DIRECTORY_URL");
            }

            try{
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                // The session ID comes from the shared AppInstanceData.myUserInfo. If that record
                // is null, the call throws inside the try and the catch block reports it as an
                // error broadcast.
                nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
                nameValuePairs.add(new BasicNameValuePair("Limit", String.valueOf(limit)));
                String weburl = Constants.BASE_URL + "GetAllImages";
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                // When validateApiString returns false, this method sends no broadcast of its own,
                // so listeners hear nothing from this path.
                if(NewCommonFunctions.validateApiString(responseString, "GetAllImagesIntentService", getApplicationContext(), true)){
                    JSONObject json = new JSONObject(responseString);
                    // decodeAllImages stores what it decodes itself. Only its boolean result is
                    // used here, to choose between the success and the error broadcast.
                    if(NewCommonFunctions.decodeAllImages(json, getApplicationContext(), directoryUrl)){
                        Intent broadIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_ALL_IMAGES");
                        getApplicationContext().sendBroadcast(broadIntent);
                    }else{
                        Intent broadIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadIntent.putExtra("ERROR_ENTITY", "GetAllImagesIntentService");
                        getApplicationContext().sendBroadcast(broadIntent);
                    }
                }

            }catch(Exception e){
                // Failures from the post, the JSONObject constructor or the decoder all end here
                // and produce the same error broadcast as the decode-failure branch.
                e.printStackTrace();
                Intent broadIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadIntent.putExtra("ERROR_ENTITY", "GetAllImagesIntentService");
                getApplicationContext().sendBroadcast(broadIntent);
            }
        }

    }

    /**
     * Asks the resetps endpoint to reset the password for an email address. It broadcasts
     * DID_FINISH_RESETTING_PASSWORD when the reply validates.
     */
    public static class ResetPasswordIntentService extends IntentService {
        public ResetPasswordIntentService(){
            super("ResetPasswordIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {


            try{
                // A missing EMAIL_ADDRESS extra is sent as an empty email field rather than left
                // out, so the server decides how to answer a blank address.
                String EmailAddress = null;
                if(intent.hasExtra("EMAIL_ADDRESS")){
                    EmailAddress = intent.getStringExtra("EMAIL_ADDRESS");
                }else{
                    EmailAddress = "";
                }

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
                nameValuePairs.add(new BasicNameValuePair("email", EmailAddress));
                String weburl = Constants.BASE_URL + "resetps";
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "ResetPasswordIntentService", getApplicationContext(), true)){
                    // isBusyResettingPassword is cleared only on this validated path. The catch
                    // block and a failed validation leave the flag as it was.
                    AppInstanceData.isBusyResettingPassword = false;
                    Intent broadIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadIntent.putExtra("broadcastAction", "DID_FINISH_RESETTING_PASSWORD");
                    getApplicationContext().sendBroadcast(broadIntent);

                }

            }catch(Exception e){
                // Exceptions from the post or the validator become the error broadcast. No flag is
                // touched here.
                Intent broadIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadIntent.putExtra("ERROR_ENTITY", "ResetPasswordIntentService");
                getApplicationContext().sendBroadcast(broadIntent);
                e.printStackTrace();

            }
        }

    }
    /**
     * Calls UpgradeToProVersion and, when the reply carries user_data, rebuilds the shared user
     * record from it and saves it through myFhDbHelper. It sends no broadcast on any path, so the
     * only visible result is the changed shared state and database row.
     */
    public static class UpgradeToProVersionIntentService extends IntentService {
        public UpgradeToProVersionIntentService(){
            super("UpgradeToProVersionIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {

            try{

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
                String weburl = Constants.BASE_URL + "UpgradeToProVersion";
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                // The last argument is false here, where most services in this class pass true.
                // What that argument changes is decided inside validateApiString.
                if(NewCommonFunctions.validateApiString(responseString, "UpgradeToProVersionIntentService", getApplicationContext(), false)){
                    JSONObject apiResponse = new JSONObject(responseString);

                    // The session ID, Facebook ID and email are read out before myUserInfo is
                    // replaced, because the new UserInfo starts without them. After the swap they
                    // can only be restored from these locals.
                    String userSessionID = AppInstanceData.myUserInfo.getUserSessionID();
                    String facebookID = AppInstanceData.myUserInfo.getFacebookID();
                    String email = AppInstanceData.myUserInfo.getEmail();
                    // From here until createMyUserDataFromJsonObject fills it, any thread reading
                    // AppInstanceData.myUserInfo sees a nearly empty record. If the reply has no
                    // user_data, the record stays that way, holding only the Facebook and session
                    // IDs.
                    AppInstanceData.myUserInfo = new UserInfo();

                    // Empty or null IDs are skipped, so the new record keeps its own defaults
                    // instead of being given a blank value.
                    if(CommonFunctions.checkForNonEmptyAndNonNullString(facebookID)){
                        AppInstanceData.myUserInfo.setFacebookID(facebookID);
                    }
                    if(CommonFunctions.checkForNonEmptyAndNonNullString(userSessionID)){
                        AppInstanceData.myUserInfo.setUserSessionID(userSessionID);
                    }
                    if(CommonFunctions.checkForExistanceOfJsonObject(apiResponse, "user_data")) {
                        CommonFunctions.createMyUserDataFromJsonObject(apiResponse, AppInstanceData.myUserInfo);
                        // The logged-in flag and the saved email are set after the JSON fill. The
                        // old email therefore wins over any email the reply might contain.
                        AppInstanceData.myAppData.setIsUserLoggedIn(true);
                        AppInstanceData.myUserInfo.setEmail(email);
                        // A failed database update is only logged. The in-memory record has
                        // already been replaced and stays as built.
                        if(!AppInstanceData.myFhDbHelper.updateUserData(AppInstanceData.myUserInfo)){
                            Log.e(TAG, "ERROR IN UpgradeToProVersionIntentService could not update UserData");
                        }
                    }
                }

            }catch(Exception e){
                // Exceptions are only printed. Unlike most services here, no error broadcast is
                // sent.
                e.printStackTrace();
            }
        }

    }

    /**
     * Loads the followers of the user named by USER_IDX through GetFollowersForUser and
     * decodeGetFollowersForUser. It then broadcasts DID_FINISH_GET_FOLLOWER_FOR_USER.
     */
    public static class GetFollowersForUserIntenceService extends IntentService {
        public GetFollowersForUserIntenceService(){
            super("GetFollowersForUserIntenceService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {

            // USER_IDX is read without a presence check. A missing extra gives a null value, which
            // goes into the TargetUserIDX form pair as is.
            String targetUserIDX = intent.getStringExtra("USER_IDX");


            try{
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
                nameValuePairs.add(new BasicNameValuePair("TargetUserIDX", targetUserIDX));
                String weburl = Constants.BASE_URL + "GetFollowersForUser";
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);

                if(NewCommonFunctions.validateApiString(responseString, "GetFollowersForUserIntenceService", getApplicationContext(), true)){

                    JSONObject json = new JSONObject(responseString);
                    // The decoder receives the Application object, while several other services
                    // pass getApplicationContext().
                    if(NewCommonFunctions.decodeGetFollowersForUser(json, getApplication())){
                        Intent broadIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadIntent.putExtra("broadcastAction", "DID_FINISH_GET_FOLLOWER_FOR_USER");
                        // REFRESH_HEADER is copied from the request intent into the reply,
                        // defaulting to false, so the receiver gets back the same flag it asked
                        // with.
                        boolean refreshHeaders = intent.getBooleanExtra("REFRESH_HEADER", false);
                        broadIntent.putExtra("REFRESH_HEADER", refreshHeaders);
                        getApplicationContext().sendBroadcast(broadIntent);
                    }else{
                        Intent broadIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadIntent.putExtra("ERROR_ENTITY", "GetFollowersForUserIntenceService");
                        getApplicationContext().sendBroadcast(broadIntent);
                    }
                }

            }catch(Exception e){
                Intent broadIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadIntent.putExtra("ERROR_ENTITY", "GetFollowersForUserIntenceService");
                getApplicationContext().sendBroadcast(broadIntent);
                e.printStackTrace();

            }
        }

    }


    /**
     * Counterpart of GetFollowersForUserIntenceService for the users being followed. It uses the
     * GetFollowingForUser endpoint and decodeGetFollowingForUser and broadcasts
     * DID_FINISH_GET_FOLLOWING_FOR_USER. The form fields and the REFRESH_HEADER echo are the same.
     */
    public static class GetFollowingForUserIntenceService extends IntentService {
        public GetFollowingForUserIntenceService(){
            super("GetFollowingForUserIntenceService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {

            String targetUserIDX = intent.getStringExtra("USER_IDX");


            try{
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
                nameValuePairs.add(new BasicNameValuePair("TargetUserIDX", targetUserIDX));
                String weburl = Constants.BASE_URL + "GetFollowingForUser";
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);

                if(NewCommonFunctions.validateApiString(responseString, "GetFollowingForUserIntenceService", getApplicationContext(), true)){

                    JSONObject json = new JSONObject(responseString);
                    // As in the followers service, a false return from the decoder sends the error
                    // broadcast even though the server reply validated.
                    if(NewCommonFunctions.decodeGetFollowingForUser(json, getApplication())){
                        Intent broadIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadIntent.putExtra("broadcastAction", "DID_FINISH_GET_FOLLOWING_FOR_USER");
                        boolean refreshHeaders = intent.getBooleanExtra("REFRESH_HEADER", false);
                        broadIntent.putExtra("REFRESH_HEADER", refreshHeaders);
                        getApplicationContext().sendBroadcast(broadIntent);
                    }else{
                        Intent broadIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadIntent.putExtra("ERROR_ENTITY", "GetFollowingForUserIntenceService");
                        getApplicationContext().sendBroadcast(broadIntent);
                    }
                }

            }catch(Exception e){
                Intent broadIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadIntent.putExtra("ERROR_ENTITY", "GetFollowingForUserIntenceService");
                getApplicationContext().sendBroadcast(broadIntent);
                e.printStackTrace();

            }
        }

    }

    /**
     * Fetches details for one species by SPECIES_IDX and broadcasts DID_FINISH_GET_SPECIES_DETAILS
     * once decodeSpeciesDetailData succeeds.
     */
    public static class GetSpeciesDetailsIntenceService extends IntentService {
        public GetSpeciesDetailsIntenceService(){
            super("GetSpeciesDetailsIntenceService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {

            String ourSpeciesIDX = intent.getStringExtra("SPECIES_IDX");


            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                // This request carries only SpeciesIDX, with no SessionID. It therefore does not
                // read AppInstanceData.myUserInfo and works before a user record exists.
                nameValuePairs.add(new BasicNameValuePair("SpeciesIDX", ourSpeciesIDX));
                String weburl = Constants.BASE_URL + "GetSpeciesDetails";
                String responseString = CommonFunctions.postData(weburl, nameValuePairs, getApplicationContext(), null);

                if (NewCommonFunctions.validateApiString(responseString, "GetSpeciesDetailsIntenceService", getApplicationContext(), true)) {

                    JSONObject json = new JSONObject(responseString);
                    if (NewCommonFunctions.decodeSpeciesDetailData(json, getApplication())) {
                        Intent broadIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadIntent.putExtra("broadcastAction", "DID_FINISH_GET_SPECIES_DETAILS");
                        getApplicationContext().sendBroadcast(broadIntent);
                    } else {
                        Intent broadIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadIntent.putExtra("ERROR_ENTITY", "GetSpeciesDetailsIntenceService");
                        getApplicationContext().sendBroadcast(broadIntent);
                    }
                }

            } catch (Exception e) {
                Intent broadIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadIntent.putExtra("ERROR_ENTITY", "GetSpeciesDetailsIntenceService");
                getApplicationContext().sendBroadcast(broadIntent);
                e.printStackTrace();

            }
        }

    }

    /**
     * Asks GetEnteredContestByCatchIDX_API which contests a catch was entered in and decodes the
     * answer with decodeContestantForCatchIDX.
     */
    public static class GetEnteredContestByCatchIDXIntentService extends IntentService {
        public GetEnteredContestByCatchIDXIntentService(){
            super("GetEnteredContestByCatchIDXIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {


            // CATCHIDX is read unchecked and sent as the CatchIDX field, so a missing extra posts
            // a null value.
            String catchIDX = intent.getStringExtra("CATCHIDX");

            try{

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
                nameValuePairs.add(new BasicNameValuePair("CatchIDX", catchIDX));
                String weburl = Constants.BASE_URL + "GetEnteredContestByCatchIDX_API";
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "GetEnteredContestByCatchIDXIntentService", getApplicationContext(), true)){
                    JSONObject json = new JSONObject(responseString);
                    if(NewCommonFunctions.decodeContestantForCatchIDX(json, getApplication())){
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GET_ENTEREDCONTESTS_BY_CATCHIDX");
                        // RESULT is true on every send of this action. Failures use the error
                        // broadcast instead, so a receiver never sees RESULT false for it.
                        broadcastIntent.putExtra("RESULT",  true);
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }else{
                        Log.e(TAG, "error while decoding decodeContestantForCatchIDX from GetDataFromServer");
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetEnteredContestByCatchIDXIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }

            }catch(Exception e){
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetEnteredContestByCatchIDXIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                e.printStackTrace();
            }

        }

    }


    /**
     * Runs a paged user search by name or email, decodes the hits and broadcasts
     * DID_FINISH_SEARCHING_FOR_USERS_BY_NAME_OR_EMAIL with the next page number.
     * AppInstanceData.isBusySearchingForUserByNameOrEmail is cleared on each outcome, including a
     * failed validation.
     */
    public static class SearchForUsersByNameOrEmailIntentService extends IntentService {
        public SearchForUsersByNameOrEmailIntentService(){
            super("SearchForUsersByNameOrEmailIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {

            // SEARCH_TYPE, SEARCH_TERM and PAGE_NUMBER are read unchecked. A missing one becomes a
            // null value in its form pair.
            String searchType = intent.getStringExtra("SEARCH_TYPE");

            String searchTerm = intent.getStringExtra("SEARCH_TERM");

            String pageNumber = intent.getStringExtra("PAGE_NUMBER");

            try{

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("SearchType", searchType));
                nameValuePairs.add(new BasicNameValuePair("SearchTerm", searchTerm));
                nameValuePairs.add(new BasicNameValuePair("Page", pageNumber));
                String weburl = Constants.BASE_URL + "SearchForUser";
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);

                // This uses validateApiStringForSearchForFishHunter rather than validateApiString.
                // The distance search uses the same check.
                if(NewCommonFunctions.validateApiStringForSearchForFishHunter(responseString, "SearchForUsersByNameOrEmailIntentService", getApplicationContext(), true)) {
                    JSONObject json = new JSONObject(responseString);

                    if (NewCommonFunctions.decodeSearchForUsersByNameOrEmail(json, getApplicationContext())) {
                        // NEXT_PAGE falls back to 1 when page or nextPg is absent, and any value
                        // of 0 or below is raised to 1. For example, nextPg 3 gives 3, while
                        // nextPg 0 or -1 gives 1.
                        int nextPage = 1;
                        if(json.has("page")){
                            JSONObject page = json.getJSONObject("page");
                            if(page.has("nextPg")){
                                nextPage = page.getInt("nextPg");
                                if(nextPage <= 0){
                                    nextPage = 1;
                                }
                            }
                        }
                        // The flag is cleared before the broadcast is sent, so it is already false
                        // when receivers handle it.
                        AppInstanceData.isBusySearchingForUserByNameOrEmail = false;
                        Intent broadIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadIntent.putExtra("broadcastAction", "DID_FINISH_SEARCHING_FOR_USERS_BY_NAME_OR_EMAIL");
                        broadIntent.putExtra("RESULT",  true);
                        broadIntent.putExtra("NEXT_PAGE",  nextPage);
                        getApplicationContext().sendBroadcast(broadIntent);

                    } else {
                        AppInstanceData.isBusySearchingForUserByNameOrEmail = false;
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "SearchForUsersByNameOrEmailIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }else{
                    // A failed validation releases the flag but sends nothing, so the screen gets
                    // no completion broadcast on this path.
                    AppInstanceData.isBusySearchingForUserByNameOrEmail = false;
                }

            }catch(Exception e){
                e.printStackTrace();
                AppInstanceData.isBusySearchingForUserByNameOrEmail = false;
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "SearchForUsersByNameOrEmailIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN SearchForUsersByNameOrEmailIntentService - DISPLAY ALERT FRAGMENT");
            }
        }
    }

    /**
     * Pages through users near a point, given as LAT, LON and DISTANCE, using the same validator
     * and page rule as the name search. It broadcasts DID_FINISH_SEARCHING_FOR_USERS_BY_DISTANCE
     * with RESULT true and NEXT_PAGE.
     */
    public static class SearchForUsersByDistanceIntentService extends IntentService {
        public SearchForUsersByDistanceIntentService(){
            super("SearchForUsersByDistanceIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {
            
            // All four inputs are string extras read unchecked. LAT and LON here must be strings,
            // whereas GetMoonCyclesIntentService reads its LAT and LON as floats.
            String distance = intent.getStringExtra("DISTANCE");

            String lat = intent.getStringExtra("LAT");

            String lon = intent.getStringExtra("LON");

            String pageNumber = intent.getStringExtra("PAGE_NUMBER");

            try{

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("Lat", lat));
                nameValuePairs.add(new BasicNameValuePair("Lon", lon));
                nameValuePairs.add(new BasicNameValuePair("Distance", distance));
                nameValuePairs.add(new BasicNameValuePair("Page", pageNumber));
                String weburl = Constants.BASE_URL + "SearchForUsersByDistance";
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);

                if(NewCommonFunctions.validateApiStringForSearchForFishHunter(responseString, "SearchForUsersByDistanceIntentService", getApplicationContext(), true)) {
                    JSONObject json = new JSONObject(responseString);

                    if (NewCommonFunctions.decodeSearchForUsersByDistance(json, getApplicationContext())) {

                        // Same page rule as the name search: a missing nextPg, or one of 0 or
                        // below, gives NEXT_PAGE 1.
                        int nextPage = 1;
                        if(json.has("page")){
                            JSONObject page = json.getJSONObject("page");
                            if(page.has("nextPg")){
                                nextPage = page.getInt("nextPg");
                                if(nextPage <= 0){
                                    nextPage = 1;
                                }
                            }
                        }
                        Intent broadIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadIntent.putExtra("broadcastAction", "DID_FINISH_SEARCHING_FOR_USERS_BY_DISTANCE");
                        broadIntent.putExtra("RESULT",  true);
                        broadIntent.putExtra("NEXT_PAGE",  nextPage);
                        getApplicationContext().sendBroadcast(broadIntent);

                    } else {
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "SearchForUsersByDistanceIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }

            }catch(Exception e){
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "SearchForUsersByDistanceIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN SearchForUsersByDistanceIntentService - DISPLAY ALERT FRAGMENT");
            }
            // The flag is reset after the try and catch, so it is cleared on success, decode
            // failure, failed validation and exceptions alike. Unlike the name search, it is
            // cleared after any broadcast, not before.
            AppInstanceData.isBusySearchingForUserByDistance = false;
        }
    }


    /**
     * Uploads one catch with up to four JPEG images as a multipart POST to UploadNewCatch. It then
     * stores the server's catch key and image names on the CatchData, saves it through
     * myFhDbHelper and broadcasts DID_UPLOAD_CATCH_FOR_CONTEST with the updated object. Unlike the
     * other services, it builds its own DefaultHttpClient instead of calling
     * CommonFunctions.postData.
     */
    public static class SendContestCatchToServerIntentService extends IntentService {
        public SendContestCatchToServerIntentService(){
            super("SendContestCatchToServerIntentService");
        }
            

        @Override
        protected void onHandleIntent(Intent intent) {



            try {

                // CATCHDATA has to be present. If it is missing, catchData is null and the first
                // use of it throws into the catch block, which sends the error broadcast.
                CatchData catchData = (CatchData) intent.getSerializableExtra("CATCHDATA");

                // NUMBER_OF_IMAGES defaults to 0. That skips the cache lookup further down and
                // keeps whatever images arrived in the byte-array extras.
                int numberOfImages = intent.getIntExtra("NUMBER_OF_IMAGES", 0);

                // Each optional byte-array extra is decoded into a Bitmap and set on the matching
                // slot. s is set back to null after each decode, so this method no longer
                // references the array.
                byte[]  s;
                if(intent.hasExtra("FIRST_IMAGE_BYTE_ARRAY")){
                     s = intent.getByteArrayExtra("FIRST_IMAGE_BYTE_ARRAY");
                    Bitmap catchImage = BitmapFactory.decodeByteArray(s, 0, s.length);
                    catchData.setFirstImage(catchImage);
                    s = null;
                }

                if(intent.hasExtra("SECOND_IMAGE_BYTE_ARRAY")){
                    s = intent.getByteArrayExtra("SECOND_IMAGE_BYTE_ARRAY");
                    Bitmap catchImage = BitmapFactory.decodeByteArray(s, 0, s.length);
                    catchData.setSecondImage(catchImage);
                    s = null;
                }

                if(intent.hasExtra("THIRD_IMAGE_BYTE_ARRAY")){
                    s = intent.getByteArrayExtra("THIRD_IMAGE_BYTE_ARRAY");
                    Bitmap catchImage = BitmapFactory.decodeByteArray(s, 0, s.length);
                    catchData.setThirdImage(catchImage);
                    s = null;
                }

                if(intent.hasExtra("FOURTH_IMAGE_BYTE_ARRAY")){
                    s = intent.getByteArrayExtra("FOURTH_IMAGE_BYTE_ARRAY");
                    Bitmap catchImage = BitmapFactory.decodeByteArray(s, 0, s.length);
                    catchData.setFourthImage(catchImage);
                    s = null;
                }



                // Every text field goes in as a StringBody and every image as a ByteArrayBody.
                // Part names such as SessionID and CatchLat are the form names the endpoint reads.
                MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                mpEntity.addPart("SessionID", new StringBody(AppInstanceData.myUserInfo.getUserSessionID()));

                String catchLocationString;
                // A null or empty location name is first turned into "", and the next check
                // replaces "" with the literal UNKNOWN LOCATION NAME. As a result,
                // CatchLocationName is never sent empty.
                if(CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchLocationName())){
                    catchLocationString = catchData.getCatchLocationName();
                }else{
                    catchLocationString = "";
                }
                if(CommonFunctions.checkForNonEmptyAndNonNullString(catchLocationString)){
                    mpEntity.addPart("CatchLocationName", new StringBody(catchLocationString));
                }else{
                    mpEntity.addPart("CatchLocationName", new StringBody("UNKNOWN LOCATION NAME"));
                }

                // Lat and Lon start as fixed coordinates and are replaced only when the catch has
                // a location. A catch without one is uploaded with those fixed values.
                StringBody catchLat = new StringBody("43.664148");
                StringBody catchLon = new StringBody("-79.741740");

                if(catchData.getCatchLocation() != null){
                    catchLat = new StringBody(String.valueOf(catchData.getCatchLocation().latitude));
                    catchLon = new StringBody(String.valueOf(catchData.getCatchLocation().longitude));
                }
                mpEntity.addPart("CatchLat", catchLat);
                mpEntity.addPart("CatchLon", catchLon);
                // Species and bait are each sent twice: as an index in FkSpecies or FkBait, and as
                // a name. A null or empty name is sent as "".
                mpEntity.addPart("FkSpecies", new StringBody(String.valueOf(catchData.getSpeciesIdx())));
                String speciesText;
                if(CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getSpeciesName())){
                    speciesText = catchData.getSpeciesName();
                }else{
                    speciesText = "";
                }
                mpEntity.addPart("SpeciesName",new StringBody(speciesText));
                mpEntity.addPart("FkBait", new StringBody(String.valueOf(catchData.getBaitIdx())));
                String baitText;
                if(CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getBaitName())){
                    baitText = catchData.getBaitName();
                }else{
                    baitText = "";
                }
                mpEntity.addPart("BaitName", new StringBody(baitText));
                mpEntity.addPart("CatchWeight", new StringBody(String.valueOf(catchData.getCatchWeight())));
                mpEntity.addPart("CatchLength", new StringBody(String.valueOf(catchData.getCatchLength())));
                String notesString = "";
                if(CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchNotes())){
                    notesString = catchData.getCatchNotes();
                }else{
                    notesString = "";
                }
                mpEntity.addPart("CatchNotes", new StringBody(notesString));
                // Each flag becomes "1" or "0". For example, a private catch at a public location
                // sends IsPrivate=1 and IsLocationPrivate=0.
                String isPrivateString = "0";
                if(catchData.getIsPrivateCatch()){
                    isPrivateString = "1";
                }else{
                    isPrivateString = "0";
                }
                mpEntity.addPart("IsPrivate",new StringBody(isPrivateString));
                String isLocationPrivateString = "0";
                if(catchData.getIsPrivateLocation()){
                    isLocationPrivateString = "1";
                }else{
                    isLocationPrivateString = "0";
                }

                mpEntity.addPart("IsLocationPrivate", new StringBody(isLocationPrivateString));

                // When NUMBER_OF_IMAGES is above 0, the slots are refilled from the catch image
                // cache, overwriting images decoded from extras. The chain stops at the first
                // empty cache slot. With cache slots 0 and 1 filled and slot 2 empty, the third
                // image is set to null and the fourth keeps its earlier value.
                if(numberOfImages> 0) {
                    catchData.setFirstImage(NewCommonFunctions.getCacheCatch(0));
                    if(catchData.getFirstImage() !=null) {
                        catchData.setSecondImage(NewCommonFunctions.getCacheCatch(1));
                        if (catchData.getSecondImage() != null) {
                            catchData.setThirdImage(NewCommonFunctions.getCacheCatch(2));
                            if (catchData.getThirdImage() != null) {
                                catchData.setFourthImage(NewCommonFunctions.getCacheCatch(3));
                            }
                        }
                    }
                }

                // Each image that is present is compressed to JPEG at quality 100 into its own
                // stream and added as ufile[0] to ufile[3]. An absent image leaves its part out,
                // so indices can skip; for example, images one and three give ufile[0] and
                // ufile[2].
                ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
                ByteArrayBody bab1 = null;

                if(catchData.getFirstImage() != null) {
                    catchData.getFirstImage().compress(Bitmap.CompressFormat.JPEG, 100, bos1);
                    byte[] data = bos1.toByteArray();
                    bab1 = new ByteArrayBody(data, "catchImage1.jpg");
                }

                if(bab1 != null){
                    mpEntity.addPart("ufile[0]", bab1);
                }

                ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
                ByteArrayBody bab2 = null;

                if(catchData.getSecondImage() != null) {
                    catchData.getSecondImage().compress(Bitmap.CompressFormat.JPEG, 100, bos2);
                    byte[] data = bos2.toByteArray();
                    bab2 = new ByteArrayBody(data, "catchImage2.jpg");
                }

                if(bab2 != null){
                    mpEntity.addPart("ufile[1]", bab2);
                }

                ByteArrayOutputStream bos3 = new ByteArrayOutputStream();
                ByteArrayBody bab3 = null;

                if(catchData.getThirdImage() != null) {
                    catchData.getThirdImage().compress(Bitmap.CompressFormat.JPEG, 100, bos3);
                    byte[] data = bos3.toByteArray();
                    bab3 = new ByteArrayBody(data, "catchImage3.jpg");
                }

                if(bab3 != null){
                    mpEntity.addPart("ufile[2]", bab3);
                }

                ByteArrayOutputStream bos4 = new ByteArrayOutputStream();
                ByteArrayBody bab4 = null;

                if(catchData.getFourthImage() != null) {
                    catchData.getFourthImage().compress(Bitmap.CompressFormat.JPEG, 100, bos4);
                    byte[] data = bos4.toByteArray();
                    bab4 = new ByteArrayBody(data, "catchImage4.jpg");
                }

                if(bab4 != null){
                    mpEntity.addPart("ufile[3]", bab4);
                }

                // A new client is made for this one request. It registers the library's default
                // SSL socket factory under the scheme name SSLSocketFactory with port 443.
                HttpClient httpClient = new DefaultHttpClient();
                httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));

                final String weburl = Constants.BASE_URL + "UploadNewCatch";

                HttpPost httpPost = new HttpPost(weburl);
                httpPost.setEntity(mpEntity);

                String responseString;
                try {
                    HttpResponse response = httpClient.execute(httpPost);

                    // The reply is read as UTF-8, one line at a time, and joined without
                    // separators. Any line breaks in the body are gone before the JSON is parsed.
                    BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));
                    try {
                        String line = "";
                        StringBuilder stringBuilder = new StringBuilder();
                        while ((line = in.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        responseString = stringBuilder.toString();
                    } finally {
                        in.close();
                    }
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
                // As in UpgradeToProVersion, false is passed as the last argument. A failed
                // validation here is only logged, with no broadcast.
                if(NewCommonFunctions.validateApiString(responseString, "SendContestCatchToServerIntentService", getApplicationContext(), false)){
                    JSONObject apiResponse = new JSONObject(responseString);
                    // pk_catch arrives as a string and is parsed to an int. A non-numeric value
                    // throws NumberFormatException into the outer catch.
                    if(apiResponse.has("pk_catch")){
                        catchData.setFkCatch(Integer.parseInt(apiResponse.getString("pk_catch")));

                        // uploaded_images is an object keyed "0", "1" and so on, and the loop
                        // reads keys upward until one is missing. With keys "0" and "1", it sets
                        // the first and second image names, finds "2" absent and stops. Keys above
                        // "3" are read but match no case, so they are ignored.
                        if (CommonFunctions.checkForExistanceOfJsonObject(apiResponse, "uploaded_images")) {
                            JSONObject uploadedImageNames = apiResponse.getJSONObject("uploaded_images");

                            int counter = 0;
                            boolean keepGoing = true;

                            do {
                                if (uploadedImageNames.has(String.valueOf(counter))) {
                                    String imageName = uploadedImageNames.getString(String.valueOf(counter));
                                    switch (counter) {
                                        case 0:
                                            catchData.setFirstImageName(imageName);
                                            break;
                                        case 1:
                                            catchData.setSecondImageName(imageName);
                                            break;
                                        case 2:
                                            catchData.setThirdImageName(imageName);
                                            break;
                                        case 3:
                                            catchData.setFourthImageName(imageName);
                                            break;
                                    }
                                } else {
                                    keepGoing = false;
                                    // Setting counter to 0 before the increment does not change
                                    // the result, because keepGoing has already ended the loop.
                                    counter = 0;
                                }
                                counter++;
                            }
                            while (keepGoing);
                        }

                        // The bitmaps are dropped once the upload succeeds. The catch handed to
                        // the database and put into the broadcast keeps only the image names.
                        catchData.setFirstImage(null);
                        catchData.setSecondImage(null);
                        catchData.setThirdImage(null);
                        catchData.setFourthImage(null);

                        // A false return sends the error broadcast. The
                        // DID_UPLOAD_CATCH_FOR_CONTEST broadcast below is still sent after it, so
                        // a receiver may get both.
                        if(!AppInstanceData.myFhDbHelper.addOrUpdateCatch(catchData, 1, false)){
                            Log.e(TAG, "ERROR IN SendContestCatchToServerIntentService on addOrUpdateCatch");
                            Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                            broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                            broadcastIntent.putExtra("ERROR_ENTITY", "SendContestCatchToServerIntentService");
                            getApplicationContext().sendBroadcast(broadcastIntent);
                        }else{
                            // Image rows are updated only after the catch row is saved
                            // successfully.
                            AppInstanceData.myFhDbHelper.updateCatchImagesForCatchData(catchData);
                        }
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_UPLOAD_CATCH_FOR_CONTEST");
                        // The CatchData in the broadcast carries the server key and image names
                        // set above, not the bitmaps.
                        broadcastIntent.putExtra("CATCHDATA", catchData);
                        getApplicationContext().sendBroadcast(broadcastIntent);

                    }else{
                        // A validated reply without pk_catch counts as a failed upload.
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "SendContestCatchToServerIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }else{
                    Log.e(TAG, "ERROR IN GETDATAFROMSERVER on UploadNewCatch validateApiString");
                }

            } catch (Exception e) {
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "SendContestCatchToServerIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN GETDATAFROMSERVER on UploadNewCatch");

            }
        }

    }

    /**
     * Posts a vote for one contest entry to VoteContestEntry_API. It broadcasts
     * DID_FINISH_VOTE_FOR_ENTRY with the same ENTRYID, so the receiver knows which entry the vote
     * was for.
     */
    public static class VoteForContestantIntentService extends IntentService {
        public VoteForContestantIntentService(){
            super("VoteForContestantIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {

            String contestantID = intent.getStringExtra("ENTRYID");

            try{
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
                nameValuePairs.add(new BasicNameValuePair("EntryID", contestantID));
                String weburl = Constants.BASE_URL + "VoteContestEntry_API";
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "VoteForContestantIntentService", getApplicationContext(), true)){
                    // isBusySubmitingVote is cleared here and in the catch block, but not when
                    // validation fails.
                    AppInstanceData.isBusySubmitingVote = false;
                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "DID_FINISH_VOTE_FOR_ENTRY");
                    broadcastIntent.putExtra("ENTRYID", contestantID);
                    getApplicationContext().sendBroadcast(broadcastIntent);
                }

            }catch(Exception e){
                // Unlike most catch blocks in this class, this one does not print the stack trace,
                // so a failure leaves only the broadcast.
                AppInstanceData.isBusySubmitingVote = false;
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "VoteForContestantIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
            }
        }

    }

    /**
     * Sends the CONTESTDATA string to EnterContest_API unchanged. Its content is built by the
     * caller and not inspected here.
     */
    public static class EnterContestIntentService extends IntentService {
        public EnterContestIntentService(){
            super("EnterContestIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {



            String contestData = intent.getStringExtra("CONTESTDATA");

            try{

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
                nameValuePairs.add(new BasicNameValuePair("ContestData", contestData));
                String weburl = Constants.BASE_URL + "EnterContest_API";
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "EnterContestIntentService", getApplicationContext(), true)){

                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    // DID_FINISH_ENTER_CONTEST carries no extras. The reply body is validated but
                    // not decoded.
                    broadcastIntent.putExtra("broadcastAction", "DID_FINISH_ENTER_CONTEST");
                    getApplicationContext().sendBroadcast(broadcastIntent);
                }

            }catch(Exception e){
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "EnterContestIntentService");                getApplicationContext().sendBroadcast(broadcastIntent);
            }
        }

    }

    /**
     * Loads a user's account data from GetAccountForUser and hands the reply to
     * decodeListOfCatchDataForGetAccountForUser before broadcasting
     * DID_FINISH_GETTING_ACCOUNT_FOR_USER.
     */
    public static class GetAccountForUserIntentService extends IntentService {
        public GetAccountForUserIntentService(){
            super("GetAccountForUserIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            String weburl;
            String responseString;

            // Without USER_IDX, the request is sent with an empty UserIDX rather than a null one.
            String userIDX = "";

            if(intent.hasExtra("USER_IDX")){
                userIDX = intent.getStringExtra("USER_IDX");
            }

            String sessionID = AppInstanceData.myUserInfo.getUserSessionID();

            try{

                nameValuePairs.add(new BasicNameValuePair("UserIDX", userIDX));
                nameValuePairs.add(new BasicNameValuePair("SessionID", sessionID));
                weburl = Constants.BASE_URL + "GetAccountForUser";
                responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "GetAccountForUserIntentService", getApplicationContext(), true)){


                    JSONObject apiResponse = new JSONObject(responseString);
                    // The decoder reads the whole reply object, not a sub-object. Its boolean
                    // alone picks the broadcast.
                    if(NewCommonFunctions.decodeListOfCatchDataForGetAccountForUser(apiResponse, getApplicationContext())){

                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_ACCOUNT_FOR_USER");
                        getApplicationContext().sendBroadcast(broadcastIntent);

                    }else{
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetAccountForUserIntentService");                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }




                }
            }catch(Exception e){
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetAccountForUserIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN GetAccountForUserIntentService - DISPLAY ALERT FRAGMENT");
            }
        }

    }

    /**
     * Fetches one page of suggested users from GetSuggestedUsers_v2 and decodes them with
     * decodeListOfSuggestedUserCatchData.
     */
    public static class GetSuggestedUsersIntentService extends IntentService {
        public GetSuggestedUsersIntentService(){
            super("GetSuggestedUsersIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            String weburl;
            String responseString;

            String latitude = "";
            // While Constants.JUNO_MUST_FIX_FIND_FISHHUNTERS_V2 is true, LATITUDE and LONGITUDE
            // are ignored and Lat and Lon are sent empty. When it is false, each extra is used if
            // present.
            if(intent.hasExtra("LATITUDE") && !Constants.JUNO_MUST_FIX_FIND_FISHHUNTERS_V2){
                latitude = intent.getStringExtra("LATITUDE");
            }

            String longitude = "";
            if(intent.hasExtra("LONGITUDE") && !Constants.JUNO_MUST_FIX_FIND_FISHHUNTERS_V2){
                longitude = intent.getStringExtra("LONGITUDE");
            }

            // PAGE_NUMBER defaults to "1", so a first request needs no page extra.
            String pageNumber = "1";
            if(intent.hasExtra("PAGE_NUMBER")){
                pageNumber = intent.getStringExtra("PAGE_NUMBER");
            }


            try{

                String sessionID = AppInstanceData.myUserInfo.getUserSessionID();

                nameValuePairs.add(new BasicNameValuePair("SessionID", sessionID));
                nameValuePairs.add(new BasicNameValuePair("Lat", latitude));
                nameValuePairs.add(new BasicNameValuePair("Lon", longitude));
                nameValuePairs.add(new BasicNameValuePair("Page", pageNumber));


                weburl = Constants.BASE_URL + "GetSuggestedUsers_v2";
                responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "GetSuggestedUsersIntentService", getApplicationContext(), true)){


                    JSONObject apiResponse = new JSONObject(responseString);
                    if(NewCommonFunctions.decodeListOfSuggestedUserCatchData(apiResponse, getApplicationContext())){

                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_SUGGESTED_USERS");
                        getApplicationContext().sendBroadcast(broadcastIntent);

                    }else{
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetSuggestedUsersIntentService");                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetSuggestedUsersIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN GetSuggestedUsersIntentService - DISPLAY ALERT FRAGMENT");
            }
        }

    }


    /**
     * Registers the current user with the contest system through RegisterContest_API. It
     * broadcasts DID_REGISTER_USER_FOR_CONTEST with the returned contest_api_user_id as
     * CONTEST_SYSTEM_USER_IDX.
     */
    public static class RegisterUserToContestSystemIntentService extends IntentService {
        public RegisterUserToContestSystemIntentService(){
            super("RegisterUserToContestSystemIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {

            String userData;
            try{
                // UserData is passed through unchanged as a string extra.
                userData = intent.getStringExtra("UserData");

                // The busy flag is raised here, on the worker thread, and cleared on every branch
                // below.
                AppInstanceData.isBusyRegisteringForContestSystem = true;

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
                nameValuePairs.add(new BasicNameValuePair("UserData",  userData));
                String weburl = Constants.BASE_URL + "RegisterContest_API";
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "RegisterUserToContestSystemIntentService", getApplicationContext(), true)){
                    JSONObject apiResponse = new JSONObject(responseString);
                    // A validated reply counts as success only when it holds contest_api_user_id
                    // as a string. Otherwise the error broadcast is sent.
                    if(CommonFunctions.checkForExistanceOfJsonStringObject(apiResponse, "contest_api_user_id")){
                        AppInstanceData.isBusyRegisteringForContestSystem = false;
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_REGISTER_USER_FOR_CONTEST");
                        broadcastIntent.putExtra("CONTEST_SYSTEM_USER_IDX", apiResponse.getString("contest_api_user_id"));
                        getApplicationContext().sendBroadcast(broadcastIntent);

                    }else{
                        AppInstanceData.isBusyRegisteringForContestSystem = false;
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "RegisterUserToContestSystemIntentService");                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }else{
                    AppInstanceData.isBusyRegisteringForContestSystem = false;
                }

            }catch(Exception e){
                e.printStackTrace();
                AppInstanceData.isBusyRegisteringForContestSystem = false;
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "RegisterUserToContestSystemIntentService");                getApplicationContext().sendBroadcast(broadcastIntent);
            }


        }



    }

    /**
     * Fetches the current user's contest entries from GetUserContestEntries_API. A validated reply
     * ends in either DID_GET_USER_ENTRIES or the error broadcast. DID_GET_USER_ENTRIES carries
     * contest_api_user_id whenever the reply holds it as a string, on each of its three success
     * paths.
     */
    public static class GetEntriesForUserIntentService extends IntentService {
        public GetEntriesForUserIntentService(){
            super("GetEntriesForUserIntentService");
        }



        @Override
        protected void onHandleIntent(Intent intent) {

            try{

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
                String weburl = Constants.BASE_URL + "GetUserContestEntries_API";
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "GetEntriesForUserIntentService", getApplicationContext(), true)){
                    JSONObject apiResponse = new JSONObject(responseString);
                    // There are four outcomes. A missing user_contest_entries object is success
                    // with nothing to decode. An error of "entries could not be found" is also
                    // success, and any other error text is a failure. With no error key, the
                    // entries are decoded, and success depends on decodeContestEntriesForUsers.
                    if(CommonFunctions.checkForExistanceOfJsonObject(apiResponse, "user_contest_entries")){
                        JSONObject contestEntries = apiResponse.getJSONObject("user_contest_entries");
                        if(contestEntries.has("error")){
                            // equalsIgnoreCase accepts text such as Entries Could Not Be Found.
                            // Apart from case, the string must match exactly.
                            if(contestEntries.getString("error").equalsIgnoreCase("entries could not be found")){
                                // No entries yet is not an error
                                if(CommonFunctions.checkForExistanceOfJsonStringObject(apiResponse, "contest_api_user_id")){
                                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                                    broadcastIntent.putExtra("broadcastAction", "DID_GET_USER_ENTRIES");
                                    broadcastIntent.putExtra("contest_api_user_id", apiResponse.getString("contest_api_user_id"));
                                    getApplicationContext().sendBroadcast(broadcastIntent);
                                }else{
                                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                                    broadcastIntent.putExtra("broadcastAction", "DID_GET_USER_ENTRIES");
                                    getApplicationContext().sendBroadcast(broadcastIntent);
                                }

                            }else{
                                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                                broadcastIntent.putExtra("ERROR_ENTITY", "GetEntriesForUserIntentService");
                                getApplicationContext().sendBroadcast(broadcastIntent);
                            }

                        }else{

                            // Decoding runs only on the entries object, not on the whole reply.
                            // contest_api_user_id is read from the outer reply afterwards.
                            if(!NewCommonFunctions.decodeContestEntriesForUsers(contestEntries, getApplicationContext())){
                                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                                broadcastIntent.putExtra("ERROR_ENTITY", "GetEntriesForUserIntentService");                           getApplicationContext().sendBroadcast(broadcastIntent);
                            }else{
                                if(CommonFunctions.checkForExistanceOfJsonStringObject(apiResponse, "contest_api_user_id")){
                                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                                    broadcastIntent.putExtra("broadcastAction", "DID_GET_USER_ENTRIES");
                                    broadcastIntent.putExtra("contest_api_user_id", apiResponse.getString("contest_api_user_id"));
                                    getApplicationContext().sendBroadcast(broadcastIntent);
                                }else{
                                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                                    broadcastIntent.putExtra("broadcastAction", "DID_GET_USER_ENTRIES");
                                    getApplicationContext().sendBroadcast(broadcastIntent);
                                }
                            }
                        }
                    }else{
                        if(CommonFunctions.checkForExistanceOfJsonStringObject(apiResponse, "contest_api_user_id")){
                            Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                            broadcastIntent.putExtra("broadcastAction", "DID_GET_USER_ENTRIES");
                            broadcastIntent.putExtra("contest_api_user_id", apiResponse.getString("contest_api_user_id"));
                            getApplicationContext().sendBroadcast(broadcastIntent);
                        }else{
                            Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                            broadcastIntent.putExtra("broadcastAction", "DID_GET_USER_ENTRIES");
                            getApplicationContext().sendBroadcast(broadcastIntent);
                        }
                    }
                }

            }catch(Exception e){
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetEntriesForUserIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                e.printStackTrace();

            }
        }

    }


    /**
     * Reads one page of a contest's entries from the contest server with a plain GET, decodes the
     * JSON array with decodeContestEntries and broadcasts DID_GET_CONTEST_ENTRIES.
     * AppInstanceData.isBusyGettingContestEntries is cleared on every path.
     */
    public static class GetEntriesForContestIntentService extends IntentService {
        public GetEntriesForContestIntentService(){
            super("GetEntriesForContestIntentService");
        }



        @Override
        protected void onHandleIntent(Intent intent) {

            try {
                // Contest "0" and page "1" are used when the extras are absent.
                String contestIDX = "0";
                String pageNumber = "1";

                if(intent.hasExtra("CONTEST_IDX")){
                    contestIDX = intent.getStringExtra("CONTEST_IDX");
                }

                if(intent.hasExtra("PAGE_NUMBER")){
                    pageNumber = intent.getStringExtra("PAGE_NUMBER");
                }

                String mainAddress = Constants.CONTEST_BASE_URL + "entries/id";

                // Parameters are path segments, not form fields. For example, CONTEST_IDX "7" and
                // PAGE_NUMBER "2" give CONTEST_BASE_URL +
                // "entries/id/7/number/2/length/10/format/json", with a page length fixed at 10.
                String weburl = mainAddress + "/" + contestIDX + "/number/" + pageNumber + "/length/10/format/json";

                // No validator is called. The reply must be a bare JSON array, and anything else
                // makes the JSONArray constructor throw into the catch block.
                String responseString = CommonFunctions.getData(weburl);

                JSONArray jsonData = new JSONArray(responseString);
                if(NewCommonFunctions.decodeContestEntries(jsonData, getApplicationContext())){
                    AppInstanceData.isBusyGettingContestEntries = false;
                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "DID_GET_CONTEST_ENTRIES");
                    getApplicationContext().sendBroadcast(broadcastIntent);

                }else{
                    AppInstanceData.isBusyGettingContestEntries = false;
                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                    broadcastIntent.putExtra("ERROR_ENTITY", "GetEntriesForContestIntentService");
                    getApplicationContext().sendBroadcast(broadcastIntent);
                }

            }catch(Exception e){
                e.printStackTrace();
                AppInstanceData.isBusyGettingContestEntries = false;
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetEntriesForContestIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);

            }
        }

    }

    /**
     * Fetches the current contests as a JSON array from the contest server. It answers with
     * DID_GET_CURRENT_CONTEST on every path and reports the outcome in RESULT instead of using the
     * error broadcast.
     */
    public static class GetCurrentContestsIntentService extends IntentService {
        public GetCurrentContestsIntentService(){
            super("GetCurrentContestsIntentService");
        }



        @Override
        protected void onHandleIntent(Intent intent) {

            try {

                String mainAddress = Constants.CONTEST_BASE_URL + "current";
                String weburl = mainAddress +  "/format/json";

                // As with contest entries, the GET reply is parsed directly, with no validator in
                // between.
                String responseString = CommonFunctions.getData(weburl);

                JSONArray jsonData = new JSONArray(responseString);
                if(NewCommonFunctions.decodeCurrentContest(jsonData, getApplicationContext())){
                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "DID_GET_CURRENT_CONTEST");
                    broadcastIntent.putExtra("RESULT",  true);
                    getApplicationContext().sendBroadcast(broadcastIntent);
                }else{
                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "DID_GET_CURRENT_CONTEST");
                    broadcastIntent.putExtra("RESULT",  false);
                    getApplicationContext().sendBroadcast(broadcastIntent);
                }

            }catch(Exception e){
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "DID_GET_CURRENT_CONTEST");
                broadcastIntent.putExtra("RESULT",  false);
                getApplicationContext().sendBroadcast(broadcastIntent);

            }
            // Both activity flags are reset after every outcome, and only after the broadcast has
            // been sent.
            CatchesActivity.isBusyGettingContestCatchesActivity =  false;
            CatchesV2Activity.isBusyGettingContests = false;
        }

    }

    /**
     * Downloads the bait list and stores it through decodeBaitsList. The form list stays empty, so
     * no SessionID is sent and AppInstanceData.myUserInfo is not read.
     */
    public static class GetBaitsListIntentService extends IntentService {
        public GetBaitsListIntentService(){
            super("GetBaitsListIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {


            List<NameValuePair> nameValuePairs = new ArrayList<>();
            String weburl;
            String responseString;

            try{
                weburl = Constants.BASE_URL + "GetBaitsList";
                responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                // A failed validation sends nothing. A decode failure sends the error broadcast.
                if(NewCommonFunctions.validateApiString(responseString, "GetBaitsListIntentService", getApplicationContext(), true)){
                    JSONObject apiResponse = new JSONObject(responseString);

                    if(NewCommonFunctions.decodeBaitsList(apiResponse, getApplicationContext())){
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_BAITS_LIST");
                        broadcastIntent.putExtra("RESULT",  true);
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }else{
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetBaitsListIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetBaitsListIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN GetBaitsListIntentService - DISPLAY ALERT FRAGMENT");
            }
        }

    }

    /**
     * Downloads the species list the same way the bait list is fetched, with an empty form body,
     * and stores it through decodeSpeciesList.
     */
    public static class GetSpeciesListIntentService extends IntentService {
        public GetSpeciesListIntentService(){
            super("GetSpeciesListIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {


            List<NameValuePair> nameValuePairs = new ArrayList<>();
            String weburl;
            String responseString;

            try{
                weburl = Constants.BASE_URL + "GetSpeciesList";
                responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "GetSpeciesListIntentService", getApplicationContext(), true)){
                    JSONObject apiResponse = new JSONObject(responseString);

                    if(NewCommonFunctions.decodeSpeciesList(apiResponse, getApplicationContext())){
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_SPECIES_LIST");
                        broadcastIntent.putExtra("RESULT",  true);
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }else{
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetSpeciesListIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetSpeciesListIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN GetSpeciesListIntentService - DISPLAY ALERT FRAGMENT");
            }
        }

    }


    /**
     * Downloads sonar help content, stores it through decodeSonarHelpContent and clears
     * AppInstanceData.isBusyGettingSonarHelp on every path. Unlike most services, a failed
     * validation also sends the error broadcast.
     */
    public static class GetSonarHelpContentIntentService extends IntentService {
        public GetSonarHelpContentIntentService(){
            super("GetSonarHelpContentIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {


            List<NameValuePair> nameValuePairs = new ArrayList<>();
            String weburl;
            String responseString;

            try{

                weburl = Constants.BASE_URL + "GetSonarHelpContent";

                responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "GetSonarHelpContentIntentService", getApplicationContext(), true)){
                    JSONObject apiResponse = new JSONObject(responseString);
                    if (NewCommonFunctions.decodeSonarHelpContent(apiResponse, getApplicationContext())) {
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_SONAR_HELP_CONTENT");
                        broadcastIntent.putExtra("RESULT", true);
                        getApplicationContext().sendBroadcast(broadcastIntent);
                        // The flags change only after the broadcast has been sent.
                        // didGetLatestSonarHelpList is set only here, on full success, and this
                        // class never resets it.
                        AppInstanceData.isBusyGettingSonarHelp = false;
                        AppInstanceData.didGetLatestSonarHelpList =true;
                    } else {
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetSonarHelpContentIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                        AppInstanceData.isBusyGettingSonarHelp = false;
                    }
                }else{
                    Log.e(TAG, "error validating api");
                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                    broadcastIntent.putExtra("ERROR_ENTITY", "GetSonarHelpContentIntentService");
                    getApplicationContext().sendBroadcast(broadcastIntent);
                    AppInstanceData.isBusyGettingSonarHelp = false;
                }
            }catch(Exception e){
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetSonarHelpContentIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                AppInstanceData.isBusyGettingSonarHelp = false;
                Log.e(TAG,"EXCEPTION ERROR IN GetSonarHelpContentIntentService - DISPLAY ALERT FRAGMENT");
            }
        }

    }

    /**
     * Same flow as the sonar help service, but for the general help content and without any busy
     * flag. A failed validation also sends the error broadcast.
     */
    public static class GetHelpContentIntentService extends IntentService {
        public GetHelpContentIntentService(){
            super("GetHelpContentIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {


            List<NameValuePair> nameValuePairs = new ArrayList<>();
            String weburl;
            String responseString;

            try{

                weburl = Constants.BASE_URL + "GetHelpContent";

                     responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                    if(NewCommonFunctions.validateApiString(responseString, "GetHelpContentIntentService", getApplicationContext(), true)){
                        JSONObject apiResponse = new JSONObject(responseString);
                        if(NewCommonFunctions.decodeHelpContent(apiResponse, getApplicationContext())){
                            Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                            broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_HELP_CONTENT");
                            broadcastIntent.putExtra("RESULT",  true);
                            getApplicationContext().sendBroadcast(broadcastIntent);
                        }else{
                            Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                            broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                            broadcastIntent.putExtra("ERROR_ENTITY", "GetHelpContentIntentService");
                            getApplicationContext().sendBroadcast(broadcastIntent);
                        }
                    }else{
                        Log.e(TAG, "error validating api");
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetHelpContentIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                    broadcastIntent.putExtra("ERROR_ENTITY", "GetHelpContentIntentService");
                    getApplicationContext().sendBroadcast(broadcastIntent);
                    Log.e(TAG,"EXCEPTION ERROR IN GetHelpContentIntentService - DISPLAY ALERT FRAGMENT");
                }
        }

    }


    /**
     * Follows or unfollows TARGET_USERIDX through the endpoint named by FOLLOW_TYPE, rebuilds the
     * shared user record from the reply, and broadcasts DID_FINISH_FOLLOW_UNFOLLOW with
     * FOLLOW_TYPE. It also releases the busy flag of the detail screen that started it, before the
     * reply is checked.
     */
    public static class FollowUnFollowUserIntentService extends IntentService {
        public FollowUnFollowUserIntentService(){
            super("FollowUnFollowUserIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {

            String followType = intent.getStringExtra("FOLLOW_TYPE");
            String targetUserIDX = intent.getStringExtra("TARGET_USERIDX");
            // CALLING_ENTITY is optional. Without it, no activity flag is touched.
            String callingEntity = null;

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            String weburl;
            String responseString;

            if(intent.hasExtra("CALLING_ENTITY")){
                callingEntity = intent.getStringExtra("CALLING_ENTITY");
            }

            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            nameValuePairs.add(new BasicNameValuePair("TargetUserIDX", targetUserIDX));

            try{
                // The follow type is the API endpoint name
                weburl = Constants.BASE_URL + followType;
                responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);

                // The screen flags are released right after the post returns and before
                // validation, so the screen is freed even if the reply then fails. A flag is
                // cleared only when the screen's stored index is above 0 and equals
                // TARGET_USERIDX; for example, catcherIdx 42 with target "42" clears it, while
                // target "43" does not.
                if(CommonFunctions.checkForNonEmptyAndNonNullString(callingEntity)){
                    if(callingEntity.equals("CATCH_DETAILS_V2") && CatchDetailsV2Activity.catcherIdx > 0){
                        // Integer.parseInt throws on a non-numeric target. That reaches the catch
                        // block and becomes an error broadcast, even though the request has
                        // already been sent.
                        if(CatchDetailsV2Activity.catcherIdx == Integer.parseInt(targetUserIDX)){
                            CatchDetailsV2Activity.isBusyGettingDataFromServer = false;
                        }
                    }
                    if(callingEntity.equals("PIN_DETAILS_V2") && PinDetailsV2Activity.pinnerIdx > 0){
                        if(PinDetailsV2Activity.pinnerIdx == Integer.parseInt(targetUserIDX)){
                            PinDetailsV2Activity.isBusyGettingDataFromServer = false;
                        }
                    }
                }
                if(NewCommonFunctions.validateApiString(responseString, "FollowUnFollowUserIntentService", getApplicationContext(), true)){

                    JSONObject apiResponse = new JSONObject(responseString);

                    // The user record is rebuilt the same way as in
                    // UpgradeToProVersionIntentService. The three identity values are saved first
                    // because the new UserInfo starts without them, and the email is restored only
                    // when user_data is present.
                    String userSessionID = AppInstanceData.myUserInfo.getUserSessionID();
                    String facebookID = AppInstanceData.myUserInfo.getFacebookID();
                    String email = AppInstanceData.myUserInfo.getEmail();
                    AppInstanceData.myUserInfo = new UserInfo();

                    if(CommonFunctions.checkForNonEmptyAndNonNullString(facebookID)){

                        AppInstanceData.myUserInfo.setFacebookID(facebookID);
                    }
                    if(CommonFunctions.checkForNonEmptyAndNonNullString(userSessionID)){
                        AppInstanceData.myUserInfo.setUserSessionID(userSessionID);
                    }
                    if(CommonFunctions.checkForExistanceOfJsonObject(apiResponse, "user_data")) {
                        CommonFunctions.createMyUserDataFromJsonObject(apiResponse, AppInstanceData.myUserInfo);
                        AppInstanceData.myAppData.setIsUserLoggedIn(true);
                        AppInstanceData.myUserInfo.setEmail(email);
                        if(!AppInstanceData.myFhDbHelper.updateUserData(AppInstanceData.myUserInfo)){
                            Log.e(TAG, "ERROR IN UpgradeToProVersionIntentService could not update UserData");
                        }
                    }
                    // isfollowUnfollowingUser is cleared on each outcome of the request, including
                    // a failed validation, and before any broadcast.
                    AppInstanceData.isfollowUnfollowingUser = false;
                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "DID_FINISH_FOLLOW_UNFOLLOW");
                    broadcastIntent.putExtra("FOLLOW_TYPE", followType);
                    getApplicationContext().sendBroadcast(broadcastIntent);
                }else{
                    AppInstanceData.isfollowUnfollowingUser = false;
                }

            }catch(Exception e){
                e.printStackTrace();
                AppInstanceData.isfollowUnfollowingUser = false;
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "FollowUnFollowUserIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
            }
        }

    }

    /**
     * Requests moon data for a date and place from GetMoonCycles. It answers with
     * DID_GET_MOON_CYCLES, whose RESULT gives the outcome, and never with the error broadcast.
     */
    public static class GetMoonCyclesIntentService extends IntentService {
        public GetMoonCyclesIntentService(){
            super("GetMoonCyclesIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {


            List<NameValuePair> nameValuePairs = new ArrayList<>();
            String urlSuffix = "GetMoonCycles";
            String weburl;
            String responseString;
            // Each input has a fixed fallback: a default date string, fixed coordinates and the
            // offset -0400. Each is replaced only when its extra is present.
            String dateString = "2013-09-01";
            String quickLat;
            String quickLon;
            String lastMonthLat = "43.664148";
            String lastMonthLon = "-79.741740";
            String timeZone = "-0400";


            if(intent.hasExtra("DATE")){
                dateString = intent.getStringExtra("DATE");
            }

            // LAT and LON are float extras turned into text with String.valueOf; for example,
            // 43.5f is sent as 43.5. The quick and lastMonth variables end up holding the same
            // text.
            if(intent.hasExtra("LAT")){
                float lat = intent.getFloatExtra("LAT", 0);
                quickLat = String.valueOf(lat);
                lastMonthLat = quickLat;
            }

            if(intent.hasExtra("LON")){
                float lon = intent.getFloatExtra("LON", 0);
                quickLon = String.valueOf(lon);
                lastMonthLon = quickLon;
            }

            if(intent.hasExtra("TIMEZONE")){
                timeZone = intent.getStringExtra("TIMEZONE");
            }

            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            nameValuePairs.add(new BasicNameValuePair("Date", dateString));
            // The time zone is the caller's offset, such as -0400, which moonrise and moonset
            // times are given in.
            nameValuePairs.add(new BasicNameValuePair("TimeZone", timeZone));
            nameValuePairs.add(new BasicNameValuePair("Lat", lastMonthLat));
            nameValuePairs.add(new BasicNameValuePair("Lon", lastMonthLon));
            try{
                weburl = Constants.BASE_URL + urlSuffix;
                responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                // A failed validation sends nothing, so the RESULT false broadcast covers only
                // decode failures and exceptions.
                if(NewCommonFunctions.validateApiString(responseString, "GetMoonCyclesIntentService", getApplicationContext(), true)){
                    JSONObject apiResponse = new JSONObject(responseString);
                    if(NewCommonFunctions.decodeMoonCycles(apiResponse, getApplicationContext())){
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_GET_MOON_CYCLES");
                        broadcastIntent.putExtra("RESULT",  true);
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }else{
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_GET_MOON_CYCLES");
                        broadcastIntent.putExtra("RESULT",  false);
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "DID_GET_MOON_CYCLES");
                broadcastIntent.putExtra("RESULT",  false);
                getApplicationContext().sendBroadcast(broadcastIntent);
            }
        }

    }

    /**
     * Asks DeleteAllInteractions to remove the user's interactions on the server and broadcasts
     * DID_CLEAR_INTERACTION. No local data is cleared here.
     */
    public static class ClearInterActionDataIntentService extends IntentService {
        public ClearInterActionDataIntentService(){
            super("ClearInterActionDataIntentService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            String weburl;
            String responseString;
            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            try {
                weburl = Constants.BASE_URL + "DeleteAllInteractions";
                responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "ClearInterActionDataIntentService", getApplicationContext(), true)){
                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "DID_CLEAR_INTERACTION");
                    getApplicationContext().sendBroadcast(broadcastIntent);
                }
            }catch(Exception e){
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "ClearInterActionDataIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Counterpart of the interaction cleaner for notifications. It uses DeleteAllNotifications and
     * broadcasts DID_CLEAR_NOTIFICATION, clearing nothing locally.
     */
    public static class ClearNotificationDataIntentService extends IntentService {
        public ClearNotificationDataIntentService(){
            super("ClearNotificationDataIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {


            List<NameValuePair> nameValuePairs = new ArrayList<>();
            String weburl;
            String responseString;

            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            try {
                weburl = Constants.BASE_URL + "DeleteAllNotifications";
                responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "ClearNotificationDataIntentService", getApplicationContext(), true)){


                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "DID_CLEAR_NOTIFICATION");
                    getApplicationContext().sendBroadcast(broadcastIntent);
                }

            }catch(Exception e){
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "ClearNotificationDataIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG, "EXCEPTION ERROR - DISPLAY ALERT FRAGMENT");
            }
        }

    }

    /**
     * Builds a filtered catch query from the saved sort settings, posts it to one of two endpoints
     * and decodes the page with decodeSortedCatches. Every filter field is sent even when its
     * filter is off, as an empty string; ExcludedUsers is the only field that may be left out.
     */
    public static class GetSortedCatchesIntentService extends IntentService {

        public GetSortedCatchesIntentService(){
            super("GetSortedCatchesIntentService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {


            // PAGE_NUMBER must be integer text. It is parsed for the decoder only after the
            // request has been sent, so a null or non-numeric value throws into the catch block at
            // that point.
            String pageNumber = intent.getStringExtra("PAGE_NUMBER");

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));

            // The sort settings are read once per intent, so a change made while the request runs
            // is not seen until the next one.
            CatchSortInfo mySortData = NewCommonFunctions.getCatchSortSettings(getApplicationContext());
            String withImages;
            if(mySortData.catchesWithImagesOnly){
                withImages = "1";
            }else{
                withImages = "";
            }
            nameValuePairs.add(new BasicNameValuePair("CatchesWithImageOnly", withImages));

            String speciesString;
            if(mySortData.isCatchSpeciesOn){
                // The selected indices go out as the text of a JSON array. For example, indices 3
                // and 7 stored as integers become [3,7].
                speciesString = String.valueOf(new JSONArray(mySortData.speciesIdXArray));
            }else{
                speciesString = "";
            }
            nameValuePairs.add(new BasicNameValuePair("SpeciesTypes", speciesString));

            String baitsString;
            if(mySortData.isCatchBaitsOn){
                baitsString = String.valueOf(new JSONArray(mySortData.baitIdXArray));
            }else{
                baitsString = "";
            }

            nameValuePairs.add(new BasicNameValuePair("BaitTypes", baitsString));

            String startDayString = "";
            String endDayString = "";

            String startTimeString = "";
            String endTimeString = "";

            // timeZoneOffset is the raw offset divided by 1000. For example, a raw offset of
            // -14400000 gives -14400.
            int timeZoneOffset = NewCommonFunctions.getTimeZone().getRawOffset()/1000;


            // The day and time bounds are sent only when isCatchMonthOn is true, and each bound
            // only when its value is set.
            if(mySortData.isCatchMonthOn){
                if(mySortData.startDate != null){
                    startDayString = String.valueOf(NewCommonFunctions.getTimeStampFromDate(mySortData.startDate));
                }
                if(mySortData.endDate != null){
                    endDayString = String.valueOf(NewCommonFunctions.getTimeStampFromDate(mySortData.endDate));
                }
                if(mySortData.startTime != null){
                    // The timestamp is cast to int before being multiplied by 60, and then the
                    // offset is subtracted; the end bound adds 59 before the subtraction. If
                    // getTimeStampFromDate returned 5 and timeZoneOffset were -14400, StartTime
                    // would be 300+14400 = 14700 and EndTime 359+14400 = 14759.
                    long startTimeStamp = NewCommonFunctions.getTimeStampFromDate(mySortData.startTime);
                    int startTimeMins = (int)startTimeStamp * 60;
                        startTimeMins -= timeZoneOffset;
                    startTimeString = String.valueOf(startTimeMins);
                }
                if(mySortData.endTime != null){
                    long endTimeStamp = NewCommonFunctions.getTimeStampFromDate(mySortData.endTime);
                    int endTimeMins = (int) endTimeStamp * 60 + 59;
                        endTimeMins -= timeZoneOffset;
                    endTimeString = String.valueOf(endTimeMins);
                }

            }


            String weightString;
            // A value of -1 marks an unset weight or length. That value, or the toggle being off,
            // sends an empty field.
            if(mySortData.isCatchWeightOn && mySortData.catchWeight != -1){
                weightString = String.valueOf(mySortData.catchWeight);
            }else{
                weightString = "";
            }

            String lengthString;
            if(mySortData.isCatchLengthOn && mySortData.catchLength != -1){
                lengthString = String.valueOf(mySortData.catchLength);
            }else{
                lengthString = "";
            }

            nameValuePairs.add(new BasicNameValuePair("Weight", weightString));
            nameValuePairs.add(new BasicNameValuePair("Length", lengthString));

            nameValuePairs.add(new BasicNameValuePair("StartDay", startDayString));
            nameValuePairs.add(new BasicNameValuePair("EndDay", endDayString));
            nameValuePairs.add(new BasicNameValuePair("StartTime", startTimeString));
            nameValuePairs.add(new BasicNameValuePair("EndTime", endTimeString));


            String latString = "";
            String lonString = "";
            String distanceString = "";

            // With location on, Distance is the fixed 160000, not a radius taken from the
            // settings.
            if(mySortData.isCatchLocationOn){
                latString = String.valueOf(mySortData.locationLat);
                lonString = String.valueOf(mySortData.locationLon);
                int sortRadius = 160000;
                distanceString = String.valueOf(sortRadius);
            }

            nameValuePairs.add(new BasicNameValuePair("Page", pageNumber));
            nameValuePairs.add(new BasicNameValuePair("Lat", latString));
            nameValuePairs.add(new BasicNameValuePair("Lon", lonString));
            nameValuePairs.add(new BasicNameValuePair("Distance", distanceString));

            String urlSuffix = "GetSortedCatches_v2";

            // When peopleType is 3, the request goes to GetSortedCatchesForUsersImFollowing_v2 and
            // adds ExcludedUsers, which is discludedFollowing as a JSON array. For any other
            // value, the base endpoint is used and ExcludedUsers is not sent.
            if(mySortData.peopleType == 3){
                urlSuffix = "GetSortedCatchesForUsersImFollowing_v2";
                String excludedFacebookIDs = String.valueOf(new JSONArray(mySortData.discludedFollowing));
                nameValuePairs.add(new BasicNameValuePair("ExcludedUsers",  excludedFacebookIDs));
            }



            try {
                String weburl = Constants.BASE_URL + urlSuffix;
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "GetSortedCatchesIntentService", getApplicationContext(), true)){
                    JSONObject apiResponse = new JSONObject(responseString);
                    // The parsed page number is passed to the decoder along with the reply.
                    if(NewCommonFunctions.decodeSortedCatches(apiResponse, getApplicationContext(), Integer.parseInt(pageNumber))){
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_CATCHES_FOR_SORTED_CATCHES");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }else{
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetSortedCatchesIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetSortedCatchesIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN GetSortedCatchesIntentService - DISPLAY ALERT FRAGMENT");
            }

            // Both flags are reset once the request is over, whatever its outcome.
            // CatchesV2Activity.isBusyGettingRecentCatches is also reset by
            // GetCatchListIntentService.
            CatchesActivity.isBusyGettingSortedCatchesCatchesActivity = false;
            CatchesV2Activity.isBusyGettingRecentCatches = false;
        }

    }

    /**
     * Fetches the current user's catch list from GetMyCatchList, starting from MinCatchIDX, and
     * decodes it with decodeMyCatchesList. The my-catches flags of both catch activities are reset
     * once the request is over.
     */
    public static class GetMyCatchListIntentService extends IntentService {

        public GetMyCatchListIntentService(){
            super("GetMyCatchListIntentService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {


            // MinCatchIDX is read unchecked, so a missing extra posts a null value.
            String minimumCatchIDX = intent.getStringExtra("MinCatchIDX");

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            nameValuePairs.add(new BasicNameValuePair("MinCatchIDX", minimumCatchIDX));


            String urlSuffix = "GetMyCatchList";

            try {
                String weburl = Constants.BASE_URL + urlSuffix;
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "GetMyCatchListIntentService", getApplicationContext(), true)){
                    JSONObject apiResponse = new JSONObject(responseString);
                    if(NewCommonFunctions.decodeMyCatchesList(apiResponse, getApplicationContext())){
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_CATCHES_FOR_MY_CATCHES");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }else{
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetMyCatchListIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetMyCatchListIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN GetMyCatchListIntentService - DISPLAY ALERT FRAGMENT");
            }

        CatchesActivity.isBusyGettingMyCatchesCatchesActivity = false;
        CatchesV2Activity.isBusyGettingMyCatches = false;
        }

    }

    /**
     * Reads one page of GetCatchList_v2 but stores no catches. Instead it builds text lines
     * listing which catches have image entries, puts them in TempThadTestActivity.filterItem and
     * broadcasts DID_FINISH_GETTING_DATA. TempThadTestActivity.isBusyGettingData is reset once the
     * request is over.
     */
    public static class GetCatchListIntentServiceThad extends IntentService {

        public GetCatchListIntentServiceThad(){
            super("GetCatchListIntentServiceThad");
        }

        @Override
        protected void onHandleIntent(Intent intent) {


            String pageNumber = intent.getStringExtra("PAGE_NUMBER");

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            nameValuePairs.add(new BasicNameValuePair("Page", pageNumber));

            String urlSuffix = "GetCatchList_v2";

            try {
                String weburl = Constants.BASE_URL + urlSuffix;
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "GetCatchListIntentServiceThad", getApplicationContext(), true)){
                    JSONObject apiResponse = new JSONObject(responseString);
                    if(CommonFunctions.checkForExistanceOfJsonObject(apiResponse, "catch_data")){
                        JSONObject catchData = apiResponse.getJSONObject("catch_data");
                        // The outer loop walks the catch_data keys "0", "1" and so on until one is
                        // missing.
                        int counter = 0;
                        boolean keepGoing = true;
                        ArrayList<String> myArray = new ArrayList<String>();
                        do{
                            if(catchData.has(String.valueOf(counter))) {
                                JSONObject singleCatchData = catchData.getJSONObject(String.valueOf(counter));
                                // A catch without image_data adds one null element. A catch with
                                // images adds one line per image, so the list length does not
                                // equal the number of catches.
                                if(CommonFunctions.checkForExistanceOfJsonObject(singleCatchData, "image_data")){
                                    JSONObject imageData = singleCatchData.getJSONObject("image_data");
                                    int counter2 = 0;
                                    boolean keepGoing2 = true;
                                    do{
                                        // Image keys are read from "0" upward and stop at a
                                        // missing key or after four. For example, images "0" to
                                        // "4" give four lines and "4" is skipped. An image without
                                        // an fk_catch string adds nothing.
                                        if(counter2 >= 4 || !imageData.has(String.valueOf(counter2))){
                                            keepGoing2 = false;
                                        }else{

                                            JSONObject singleImageData = imageData.getJSONObject(String.valueOf(counter2));
                                            if(CommonFunctions.checkForExistanceOfJsonStringObject(singleImageData, "fk_catch")){
                                                // For example, catch 2, image 1 with fk_catch 55
                                                // gives the line CatchData #2 imageData#1 55.
                                                myArray.add("CatchData #" + counter + " imageData#" + counter2 + " " + singleImageData.getString("fk_catch"));
                                            }
                                        }
                                        counter2++;

                                    }while(keepGoing2);

                                }else{
                                    myArray.add(null);
                                }
                            }else{
                                keepGoing = false;
                                counter = 0;
                            }
                            counter++;
                        }while(keepGoing);


                        // The static field is replaced from this worker thread before the
                        // broadcast is sent.
                        TempThadTestActivity.filterItem = myArray;

                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_DATA");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }else{
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetCatchListIntentServiceThad");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetCatchListIntentServiceThad");
                getApplicationContext().sendBroadcast(broadcastIntent);
            }

            TempThadTestActivity.isBusyGettingData = false;

        }

    }

    /**
     * Loads one page of the news-feed catch list from GetCatchList_v2 into allCatchesDictionary
     * and broadcasts DID_FINISH_GETTING_CATCHES_FOR_NEWS_FEED. Unlike the other services, it
     * checks for a null intent and a null myUserInfo before building the request.
     */
    public static class GetCatchListIntentService extends IntentService {

        public GetCatchListIntentService(){
            super("GetCatchListIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {
            // A null intent returns at once, so the activity flags at the end are not reset on
            // this path.
            if(intent == null){
                return;
            }
            String pageNumber = intent.getStringExtra("PAGE_NUMBER");

            // The shared user record is read once into a local. If another service replaces
            // AppInstanceData.myUserInfo during the request, this one keeps the reference it
            // started with.
            UserInfo myUserInfo = AppInstanceData.myUserInfo;

            // runIntent also marks errors. It starts false when there is no user record and is set
            // false by the catch block, and either way the single error broadcast after the try is
            // sent. A failed validation leaves it true and sends nothing.
            boolean runIntent = myUserInfo != null;
            try {

                if(runIntent){
                    List<NameValuePair> nameValuePairs = new ArrayList<>();
                    nameValuePairs.add(new BasicNameValuePair("SessionID", myUserInfo.getUserSessionID()));
                    nameValuePairs.add(new BasicNameValuePair("Page", pageNumber));
                    String urlSuffix = "GetCatchList_v2";
                    String weburl = Constants.BASE_URL + urlSuffix;
                    String responseString = CommonFunctions.postData(weburl, nameValuePairs, getApplicationContext(), null);
                    if (NewCommonFunctions.validateApiString(responseString, "GetCatchListIntentService", getApplicationContext(), true)) {
                        JSONObject apiResponse = new JSONObject(responseString);
                        // Integer.parseInt needs PAGE_NUMBER to be integer text. Otherwise the
                        // catch block turns the failure into the error broadcast.
                        if (NewCommonFunctions.allCatchesDictionary(apiResponse, getApplicationContext(), Integer.parseInt(pageNumber))) {
                            Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                            broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_CATCHES_FOR_NEWS_FEED");
                            getApplicationContext().sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                            broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                            broadcastIntent.putExtra("ERROR_ENTITY", "GetCatchListIntentService");
                            getApplicationContext().sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                runIntent = false;
            }
            if(!runIntent){
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetCatchListIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Timber.e("EXCEPTION ERROR IN GetCatchListIntentService - DISPLAY ALERT FRAGMENT");
            }
            // Both flags are reset after every outcome except the null-intent return.
            CatchesActivity.isBusyGettingAllCatchesCatchesActivity = false;
            CatchesV2Activity.isBusyGettingRecentCatches = false;
        }

    }

    /**
     * Posts a comment on the object given by ObjectIDX and ObjectType, decodes the stored comment
     * with decodeSingleCommentData and broadcasts DID_FINISH_UPLOADING_COMMENT with OBJECT_TYPE.
     */
    public static class UploadCommentIntentService extends IntentService {

        public UploadCommentIntentService(){
            super("UploadCommentIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {

            String callingEntity = null;
            if(intent.hasExtra("CALLING_ENTITY")){
                callingEntity = intent.getStringExtra("CALLING_ENTITY");
            }

            // Missing extras are sent as empty strings rather than null.
            String objectIDX = "";
            String objectType = "";
            String comment = "";

            if(intent.hasExtra("ObjectIDX")){
                objectIDX = intent.getStringExtra("ObjectIDX");
            }

            if(intent.hasExtra("ObjectType")){
                objectType = intent.getStringExtra("ObjectType");
            }

            if(intent.hasExtra("Comment")){
                comment = intent.getStringExtra("Comment");
            }

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            nameValuePairs.add(new BasicNameValuePair("ObjectIDX", objectIDX));
            nameValuePairs.add(new BasicNameValuePair("ObjectType", objectType));
            nameValuePairs.add(new BasicNameValuePair("Comment", comment));


            String urlSuffix = "UploadComment";

            try {
                String weburl = Constants.BASE_URL + urlSuffix;
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);

                // Right after the post and before validation,
                // CatchDetailsV2Activity.isBusyGettingDataFromServer is cleared when the caller is
                // CATCH_DETAILS_V2 and catcherIdx is above 0. Unlike the follow service, the
                // object index is not compared.
                if(CommonFunctions.checkForNonEmptyAndNonNullString(callingEntity)){
                    if(callingEntity.equals("CATCH_DETAILS_V2") && CatchDetailsV2Activity.catcherIdx > 0){

                            CatchDetailsV2Activity.isBusyGettingDataFromServer = false;

                    }
                }
                if(NewCommonFunctions.validateApiString(responseString, "UploadCommentIntentService", getApplicationContext(), true)){
                    JSONObject apiResponse = new JSONObject(responseString);
                    // objectType goes to the decoder and back in the broadcast, so one receiver
                    // can handle comments on different object types.
                    if(NewCommonFunctions.decodeSingleCommentData(apiResponse, getApplicationContext(), objectType)){
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_UPLOADING_COMMENT");
                        broadcastIntent.putExtra("OBJECT_TYPE", objectType);
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }else{
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "UploadCommentIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "UploadCommentIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR - DISPLAY ALERT FRAGMENT");
            }

        }

    }

    /**
     * Loads one pin by index from GetPinByIdx, stores it with decodeSinglePin and broadcasts
     * DID_FINISH_GETTING_PIN_BY_IDX with IS_OBJECT_DELETED.
     */
    public static class GetPinInfoModelForFkIntentService extends IntentService {

        /**
         * This is an instance field, not a local, so it keeps its value between intents handled by
         * the same service instance. An intent without PinIDX sends the previous index, and "0" is
         * used only when no earlier intent supplied one.
         */
        String pinIdxString = "0";

        public GetPinInfoModelForFkIntentService(){
            super("GetPinInfoModelForFkIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {

            if(intent.hasExtra("PinIDX")){
                pinIdxString = intent.getStringExtra("PinIDX");
            }

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            nameValuePairs.add(new BasicNameValuePair("PinIDX", pinIdxString));

            String urlSuffix = "GetPinByIdx";

            try {
                String weburl = Constants.BASE_URL + urlSuffix;
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);

                if(NewCommonFunctions.validateApiString(responseString, "GetPinInfoModelForFkIntentService", getApplicationContext(), true)){
                    JSONObject apiResponse = new JSONObject(responseString);
                    // IS_OBJECT_DELETED ends true only when pin_data exists and has a pin_status
                    // string other than "1"; for example, status 0 gives true. A missing pin_data,
                    // a missing pin_status, or status 1 gives false.
                    boolean processedSuccessfully = true;
                    JSONObject pinDataObject;
                    if(CommonFunctions.checkForExistanceOfJsonObject(apiResponse, "pin_data") && CommonFunctions.checkForExistanceOfJsonStringObject(pinDataObject = apiResponse.getJSONObject("pin_data"), "pin_status")) {
                        // A status of "1" means the pin still exists
                        boolean pinIsActive = pinDataObject.getString("pin_status").equalsIgnoreCase("1");
                        if(pinIsActive){
                            processedSuccessfully = false;
                        }
                    }else {
                        processedSuccessfully = false;
                    }
                    // decodeSinglePin runs whatever the status turned out to be. Only its return
                    // value chooses between the success and the error broadcast.
                    if(NewCommonFunctions.decodeSinglePin(apiResponse, getApplicationContext())){
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_PIN_BY_IDX");
                        broadcastIntent.putExtra("IS_OBJECT_DELETED", processedSuccessfully);
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }else{
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetPinInfoModelForFkIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetPinInfoModelForFkIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN GetPinByIdx - DISPLAY ALERT FRAGMENT");
            }

        }

    }

    /**
     * Catch counterpart of GetPinInfoModelForFkIntentService. It uses GetCatchByIdx and
     * decodeSingleCatch and broadcasts DID_FINISH_GETTING_CATCH_BY_IDX with IS_OBJECT_DELETED.
     */
    public static class GetCatchDataForFkIntentService extends IntentService {

        /**
         * Like pinIdxString, this field survives between intents handled by the same instance, so
         * a missing CatchIDX reuses the last one sent.
         */
        String catchIdxString = "0";

        public GetCatchDataForFkIntentService(){
            super("GetCatchDataForFkIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {

            if(intent.hasExtra("CatchIDX")){
                catchIdxString = intent.getStringExtra("CatchIDX");
            }

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            nameValuePairs.add(new BasicNameValuePair("CatchIDX", catchIdxString));


            String urlSuffix = "GetCatchByIdx";

            try {
                String weburl = Constants.BASE_URL + urlSuffix;
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);

                if(NewCommonFunctions.validateApiString(responseString, "GetCatchDataForFkIntentService", getApplicationContext(), true)){
                    JSONObject apiResponse = new JSONObject(responseString);
                    // IS_OBJECT_DELETED is true only when catch_data has a catch_status string
                    // other than "1". The nested checks give false in the same three cases as the
                    // pin service.
                    boolean processedSuccessfully = true;
                    JSONObject catchDataObject;
                    if(CommonFunctions.checkForExistanceOfJsonObject(apiResponse, "catch_data")) {
                        catchDataObject = apiResponse.getJSONObject("catch_data");
                        if(CommonFunctions.checkForExistanceOfJsonStringObject(catchDataObject, "catch_status")){
                            // A status of "1" means the catch still exists
                            boolean catchIsActive = catchDataObject.getString("catch_status").equalsIgnoreCase("1");
                            if(catchIsActive){
                                processedSuccessfully = false;
                            }
                        }else{
                            processedSuccessfully = false;
                        }
                    }else {
                        processedSuccessfully = false;
                    }
                    if(NewCommonFunctions.decodeSingleCatch(apiResponse, getApplicationContext())){
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_CATCH_BY_IDX");
                        broadcastIntent.putExtra("IS_OBJECT_DELETED", processedSuccessfully);
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }else{
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetCatchDataForFkIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetCatchDataForFkIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN GetCatchByIdx - DISPLAY ALERT FRAGMENT");
            }

        }

    }


    /**
     * Sends the ten notification switches as one JSON object to SetMyNotificationSettings and
     * broadcasts DID_FINISH_UPDATING_MY_NOTIFICATION_SETTINGS on success.
     * AppInstanceData.isSettingNotificationSettings is cleared on each outcome of the request and
     * when the JSON build fails.
     */
    public static class UpdateMyNotificationSettingsIntentService extends IntentService {

        public UpdateMyNotificationSettingsIntentService(){
            super("UpdateMyNotificationSettingsIntentService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {

            boolean hadError = false;

            // Each switch defaults to "0" when its extra is missing.
            String followsMe = "0";
            String unfollowsMe = "0";
            String likesMyCatch = "0";
            String ratesMyCatch = "0";
            String sharesMyCatch= "0";
            String commentsOnMyCatch = "0";
            String likesMyPin = "0";
            String sharesMyPin = "0";
            String ratesMyPin = "0";
            String commentsOnMyPin = "0";

            if(intent.hasExtra("followsMe")){
                followsMe = intent.getStringExtra("followsMe");
            }
            if(intent.hasExtra("unfollowsMe")){
                unfollowsMe = intent.getStringExtra("unfollowsMe");
            }
            if(intent.hasExtra("likesMyCatch")){
                likesMyCatch = intent.getStringExtra("likesMyCatch");
            }
            if(intent.hasExtra("ratesMyCatch")){
                ratesMyCatch = intent.getStringExtra("ratesMyCatch");
            }
            if(intent.hasExtra("sharesMyCatch")){
                sharesMyCatch = intent.getStringExtra("sharesMyCatch");
            }
            if(intent.hasExtra("commentsOnMyCatch")){
                commentsOnMyCatch = intent.getStringExtra("commentsOnMyCatch");
            }
            if(intent.hasExtra("likesMyPin")){
                likesMyPin = intent.getStringExtra("likesMyPin");
            }
            if(intent.hasExtra("sharesMyPin")){
                sharesMyPin = intent.getStringExtra("sharesMyPin");
            }
            if(intent.hasExtra("ratesMyPin")){
                ratesMyPin = intent.getStringExtra("ratesMyPin");
            }
            if(intent.hasExtra("commentsOnMyPin")){
                commentsOnMyPin = intent.getStringExtra("commentsOnMyPin");
            }


            // The keys group the switches: n1 and n2 for follow and unfollow, n11 to n14 for catch
            // events and n21 to n24 for pin events. The order differs between the groups; for
            // example, ratesMyCatch goes to n12, while ratesMyPin goes to n22 and sharesMyPin to
            // n23.
            JSONObject jsonObject = new JSONObject();
            try {
                // Prefixing "" turns a null value into the text null, so put stores the key
                // instead of removing it.
                jsonObject.put("n1", "" + followsMe);
                jsonObject.put("n2",  "" + unfollowsMe);
                jsonObject.put("n11", "" + likesMyCatch);
                jsonObject.put("n12", "" + ratesMyCatch);
                jsonObject.put("n13", "" + sharesMyCatch);
                jsonObject.put("n14", "" + commentsOnMyCatch);
                jsonObject.put("n21", "" + likesMyPin);
                jsonObject.put("n22", "" + ratesMyPin);
                jsonObject.put("n23", "" + sharesMyPin);
                jsonObject.put("n24", "" + commentsOnMyPin);
            } catch (Exception e) {
                // If building the object fails, the request is skipped and the else branch below
                // sends the error broadcast.
                hadError = true;
                Log.e(TAG, "UpdateMyNotificationSettingsIntentService error with jsonObject");
            }


            if(!hadError) {

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
                nameValuePairs.add(new BasicNameValuePair("Settings", jsonObject.toString()));


                String urlSuffix = "SetMyNotificationSettings";

                try {
                    String weburl = Constants.BASE_URL + urlSuffix;
                    String responseString = CommonFunctions.postData(weburl, nameValuePairs, getApplicationContext(), null);

                    if (NewCommonFunctions.validateApiString(responseString, "UpdateMyNotificationSettingsIntentService", getApplicationContext(), true)) {

                        AppInstanceData.isSettingNotificationSettings = false;
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_UPDATING_MY_NOTIFICATION_SETTINGS");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    } else {
                        // A failed validation releases the flag without any broadcast.
                        AppInstanceData.isSettingNotificationSettings = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppInstanceData.isSettingNotificationSettings = false;
                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                    broadcastIntent.putExtra("ERROR_ENTITY", "UpdateMyNotificationSettingsIntentService");
                    getApplicationContext().sendBroadcast(broadcastIntent);
                    Log.e(TAG, "EXCEPTION ERROR IN SetMyNotificationSettings - DISPLAY ALERT FRAGMENT");
                }
            }else{
                AppInstanceData.isSettingNotificationSettings = false;
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "UpdateMyNotificationSettingsIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
            }
        }

    }

    /**
     * Reads the user's notification switches from GetMyNotificationSettings and stores them with
     * decodeMyNotificationSettings. isGettingNotificationSettings is cleared on each outcome of
     * the request.
     */
    public static class GetMyNotificationsSettingsIntentService extends IntentService {

        public GetMyNotificationsSettingsIntentService(){
            super("GetMyNotificationsSettingsIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {


            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));

            String urlSuffix = "GetMyNotificationSettings";

            try {
                String weburl = Constants.BASE_URL + urlSuffix;
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);

                if(NewCommonFunctions.validateApiString(responseString, "GetMyNotificationsSettingsIntentService", getApplicationContext(), true)){
                    JSONObject apiResponse = new JSONObject(responseString);
                    if(NewCommonFunctions.decodeMyNotificationSettings(apiResponse, getApplicationContext())){

                        AppInstanceData.isGettingNotificationSettings = false;
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_MY_NOTIFICATION_SETTINGS");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }else{
                        AppInstanceData.isGettingNotificationSettings = false;
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetMyNotificationsSettingsIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }else{
                    // A failed validation releases the flag without a broadcast, as in the
                    // settings update.
                    AppInstanceData.isGettingNotificationSettings = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppInstanceData.isGettingNotificationSettings = false;
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetMyNotificationsIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN GetMyNotificationSettings - DISPLAY ALERT FRAGMENT");
            }


        }

    }

    /**
     * Fetches one page of the user's interactions from GetMyInteractions. It broadcasts
     * DID_FINISH_GETTING_MY_INTERACTIONS with both the requested PAGE and the server's NEXT_PAGE.
     * isBusyGettingMyInteractions is cleared on each outcome of the request.
     */
    public static class GetMyInteractionsIntentService extends IntentService {

        public GetMyInteractionsIntentService(){
            super("GetMyInteractionsIntentService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {

            // howMany holds the PAGE extra, 1 by default. It is sent as Page and returned in the
            // broadcast as PAGE.
            int howMany = 1;
            if(intent.hasExtra("PAGE")){
                howMany = intent.getIntExtra("PAGE", 1);
            }


            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            nameValuePairs.add(new BasicNameValuePair("Page", String.valueOf(howMany)));


            String urlSuffix = "GetMyInteractions";

            try {
                String weburl = Constants.BASE_URL + urlSuffix;
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);

                if(NewCommonFunctions.validateApiString(responseString, "GetMyInteractionsIntentService", getApplicationContext(), true)){
                    JSONObject apiResponse = new JSONObject(responseString);

                    if(NewCommonFunctions.decodeMyInteractions(apiResponse, getApplicationContext())){

                        AppInstanceData.isBusyGettingMyInteractions = false;
                        // The nextPg rule is the same as in the searches: missing, 0 or negative
                        // gives 1.
                        int nextPage = 1;
                        if(apiResponse.has("page")){
                            JSONObject page = apiResponse.getJSONObject("page");
                            if(page.has("nextPg")){
                                nextPage = page.getInt("nextPg");
                                if(nextPage <= 0){
                                    nextPage = 1;
                                }
                            }
                        }

                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        // PAGE returns the requested page next to NEXT_PAGE, so a receiver can
                        // match the reply to the page it asked for.
                        broadcastIntent.putExtra("NEXT_PAGE", nextPage);
                        broadcastIntent.putExtra("PAGE", howMany);
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_MY_INTERACTIONS");
                        getApplicationContext().sendBroadcast(broadcastIntent);

                    }else{
                        AppInstanceData.isBusyGettingMyInteractions = false;
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetMyInteractionsIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }else{
                    AppInstanceData.isBusyGettingMyInteractions = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppInstanceData.isBusyGettingMyInteractions = false;
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetMyInteractionsIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN GetMyInteractions - DISPLAY ALERT FRAGMENT");
            }
        }

    }

    /**
     * Counterpart of the interactions service for notifications. It uses GetMyNotifications and
     * decodeMyNotifications and broadcasts DID_FINISH_GETTING_MY_NOTIFICATIONS with PAGE and
     * NEXT_PAGE. isBusyGettingMyNotifications is cleared on each outcome.
     */
    public static class GetMyNotificationsIntentService extends IntentService {

        public GetMyNotificationsIntentService(){
            super("GetMyNotificationsIntentService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {

            int howMany = 1;
            if(intent.hasExtra("PAGE")){
                howMany = intent.getIntExtra("PAGE", 1);
            }


            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            nameValuePairs.add(new BasicNameValuePair("Page", String.valueOf(howMany)));


            String urlSuffix = "GetMyNotifications";

            try {
                String weburl = Constants.BASE_URL + urlSuffix;
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);

                if(NewCommonFunctions.validateApiString(responseString, "GetMyNotificationsIntentService", getApplicationContext(), true)){
                    JSONObject apiResponse = new JSONObject(responseString);

                    if(NewCommonFunctions.decodeMyNotifications(apiResponse, getApplicationContext())){

                        AppInstanceData.isBusyGettingMyNotifications = false;
                        // NEXT_PAGE is 1 unless nextPg is present and above 0.
                        int nextPage = 1;
                        if(apiResponse.has("page")){
                            JSONObject page = apiResponse.getJSONObject("page");
                            if(page.has("nextPg")){
                                nextPage = page.getInt("nextPg");
                                if(nextPage <= 0){
                                    nextPage = 1;
                                }
                            }
                        }

                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("NEXT_PAGE", nextPage);
                        broadcastIntent.putExtra("PAGE", howMany);
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_MY_NOTIFICATIONS");
                        getApplicationContext().sendBroadcast(broadcastIntent);

                    }else{
                        AppInstanceData.isBusyGettingMyNotifications = false;
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetMyNotificationsIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }else{
                    AppInstanceData.isBusyGettingMyNotifications = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppInstanceData.isBusyGettingMyNotifications = false;
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetMyNotificationsIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN GetMyNotifications - DISPLAY ALERT FRAGMENT");
            }
        }

    }

    /**
     * Fetches one page of a user's catches from GetCatchesForUser and broadcasts
     * DID_FINISH_GETTING_CATCHES_FOR_USER. NEXT_PAGE is put on every success broadcast.
     */
    public static class GetCatchesForUserIntentService extends IntentService {

        public GetCatchesForUserIntentService(){
            super("GetCatchesForUserIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {

            String userIDX;
            String pageNumber;


            String urlSuffix;

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));


            if(intent.hasExtra("USER_IDX")){
                userIDX = intent.getStringExtra("USER_IDX");
            }else{
                userIDX = "";
            }

            if(intent.hasExtra("PAGE_NUMBER")){
                pageNumber = intent.getStringExtra("PAGE_NUMBER");
            }else{
                pageNumber = "1";
            }

            nameValuePairs.add(new BasicNameValuePair("TargetUserIDX", userIDX));
            nameValuePairs.add(new BasicNameValuePair("Page", pageNumber));
            // Filter is always sent as an empty string.
            nameValuePairs.add(new BasicNameValuePair("Filter", ""));

            urlSuffix = "GetCatchesForUser";

            try{

                String weburl = Constants.BASE_URL + urlSuffix;

                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);

                // A failed validation is only logged, with no broadcast.
                if(!NewCommonFunctions.validateApiString(responseString, "GetCatchesForUserIntentService", getApplicationContext(), true)){
                    Log.e(TAG, "ERROR IN MasterUploaderService on GetCatchesForUser validateApiString");
                }else{

                    JSONObject catchesData = new JSONObject(responseString);

                    if(NewCommonFunctions.decodeCatchesForUser(catchesData, getApplicationContext())){

                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_CATCHES_FOR_USER");

                        // NEXT_PAGE is nextPg when it is above 0 and 1 otherwise. For example, a
                        // missing page, a missing nextPg, or nextPg 0 all give 1.
                        if(catchesData.has("page")){
                            JSONObject page = catchesData.getJSONObject("page");
                            if(page.has("nextPg")){
                                int newPageNumber = page.getInt("nextPg");
                                if(newPageNumber > 0){
                                    broadcastIntent.putExtra("NEXT_PAGE",  newPageNumber);
                                }else{
                                    broadcastIntent.putExtra("NEXT_PAGE",  1);
                                }
                            }else{
                                broadcastIntent.putExtra("NEXT_PAGE",  1);
                            }
                        }else{
                            broadcastIntent.putExtra("NEXT_PAGE",  1);
                        }

                        getApplicationContext().sendBroadcast(broadcastIntent);

                    }else{
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetCatchesForUserIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();

                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetCatchesForUserIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on GetCatchesForUser");
            }


        }

    }

    /**
     * Same as GetCatchesForUserIntentService but for GetAllCatchesForUser. No Page field is sent,
     * the reply goes through the same decodeCatchesForUser, and the broadcast is
     * DID_FINISH_GETTING_ALL_CATCHES_FOR_USER with the same NEXT_PAGE rule.
     */
    public static class GetAllCatchesForUserIntentService extends IntentService {

        public GetAllCatchesForUserIntentService(){
            super("GetAllCatchesForUserIntentService");
        }


        @Override
        protected void onHandleIntent(Intent intent) {

            String userIDX;


            String urlSuffix;

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));


            if(intent.hasExtra("USER_IDX")){
                userIDX = intent.getStringExtra("USER_IDX");
            }else{
                userIDX = "";
            }



            nameValuePairs.add(new BasicNameValuePair("TargetUserIDX", userIDX));
            nameValuePairs.add(new BasicNameValuePair("Filter", ""));

            urlSuffix = "GetAllCatchesForUser";

            try{

                String weburl = Constants.BASE_URL + urlSuffix;

                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);

                if(!NewCommonFunctions.validateApiString(responseString, "GetAllCatchesForUserIntentService", getApplicationContext(), true)){
                    Log.e(TAG, "ERROR IN MasterUploaderService on GetCatchesForUser validateApiString");
                }else{

                    JSONObject catchesData = new JSONObject(responseString);

                    if(NewCommonFunctions.decodeCatchesForUser(catchesData, getApplicationContext())){

                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_ALL_CATCHES_FOR_USER");

                        if(catchesData.has("page")){
                            JSONObject page = catchesData.getJSONObject("page");
                            if(page.has("nextPg")){
                                int newPageNumber = page.getInt("nextPg");
                                if(newPageNumber > 0){
                                    broadcastIntent.putExtra("NEXT_PAGE",  newPageNumber);
                                }else{
                                    broadcastIntent.putExtra("NEXT_PAGE",  1);
                                }
                            }else{
                                broadcastIntent.putExtra("NEXT_PAGE",  1);
                            }
                        }else{
                            broadcastIntent.putExtra("NEXT_PAGE",  1);
                        }

                        getApplicationContext().sendBroadcast(broadcastIntent);

                    }else{
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetAllCatchesForUserIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();

                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetAllCatchesForUserIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on GetCatchesForUser");
            }


        }

    }


    /**
     * Loads a user's pins from GetPinsForUser, filtered by pin type and maximum index, decodes
     * them with decodePins and clears isBusyGettingMyPins on each outcome of the request.
     */
    public static class GetPinsForUserIntentService extends IntentService {

        public GetPinsForUserIntentService(){
            super("GetPinsForUserIntentService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {


            // The defaults are target "0", pin types "" and MaxPinIDX "0". The PinTypes extra is
            // sent under the form name PinType.
            String targetUserIDX = "0";
            String pinTypes = "";
            String maxPinIDX = "0";

            if(intent.hasExtra("TargetUserIDX")){
                targetUserIDX = intent.getStringExtra("TargetUserIDX");
            }

            if(intent.hasExtra("PinTypes")){
                pinTypes = intent.getStringExtra("PinTypes");
            }

            if(intent.hasExtra("MaxPinIDX")){
                maxPinIDX = intent.getStringExtra("MaxPinIDX");
            }

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            nameValuePairs.add(new BasicNameValuePair("TargetUserIDX", String.valueOf(targetUserIDX)));
            nameValuePairs.add(new BasicNameValuePair("MaxPinIDX", maxPinIDX));
            nameValuePairs.add(new BasicNameValuePair("PinType", pinTypes));

            String urlSuffix = "GetPinsForUser";

            try {
                String weburl = Constants.BASE_URL + urlSuffix;
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);


                if(NewCommonFunctions.validateApiString(responseString, "GetPinsForUserIntentService", getApplicationContext(), true)) {

                    JSONObject pinsData = new JSONObject(responseString);

                    if(NewCommonFunctions.decodePins(pinsData, getApplicationContext())){

                        AppInstanceData.isBusyGettingMyPins = false;
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_MY_PINS");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }else{
                        AppInstanceData.isBusyGettingMyPins = false;
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetPinsForUserIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                        Log.e(TAG, "DECODE PINS ERROR IN GetPinsForUserIntentService - DISPLAY ALERT FRAGMENT");
                    }
                }else{
                    // A failed validation clears the flag but sends nothing.
                    AppInstanceData.isBusyGettingMyPins = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppInstanceData.isBusyGettingMyPins = false;
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetPinsForUserIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN GetPinsForUser - DISPLAY ALERT FRAGMENT");
            }
        }

    }

    /**
     * Calls the same GetPinsForUser endpoint as GetPinsForUserIntentService, but always with
     * MaxPinIDX "0" and an empty PinType. It reads the user from USER_IDX instead of TargetUserIDX
     * and decodes with decodePushMapPinsForUser. It touches no busy flag.
     */
    public static class GetPushMapPinsForUserIntentService extends IntentService {

        public GetPushMapPinsForUserIntentService(){
            super("GetPushMapPinsForUserIntentService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {


            String targetUserIDX;
            String pinTypes = "";
            String maxPinIDX = "0";

            if(intent.hasExtra("USER_IDX")){
                targetUserIDX = intent.getStringExtra("USER_IDX");
            }else{
                targetUserIDX = "";
            }



            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            nameValuePairs.add(new BasicNameValuePair("TargetUserIDX", targetUserIDX));
            nameValuePairs.add(new BasicNameValuePair("MaxPinIDX", maxPinIDX));
            nameValuePairs.add(new BasicNameValuePair("PinType", pinTypes));

            String urlSuffix = "GetPinsForUser";

            try{
                String weburl = Constants.BASE_URL + urlSuffix;
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "GetPushMapPinsForUserIntentService", getApplicationContext(), true)){
                    JSONObject pinsData = new JSONObject(responseString);
                    if(NewCommonFunctions.decodePushMapPinsForUser(pinsData, getApplicationContext())){
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_PUSH_MAP_PINS_FOR_USER");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }else{
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetPushMapPinsForUserIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }else{
                    // A failed validation is only logged.
                    Log.e(TAG, "ERROR IN MasterUploaderService on GetPinsForUser (PUSH_MAP) validateApiString");
                }
            }catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on GetPinsForUser (PUSH_MAP)");

                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetPushMapPinsForUserIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
            }
        }

    }

    /**
     * Builds a map query from the saved map-layer filters and the visible area, posts it to
     * GetPinsAndCatchesForUsersImFollowing and stores the result with decodePinsAndCatches.
     * isBusyGettingPinsAndCatchesForUsersImFollowing is cleared on each outcome of the request.
     */
    public static class GetPinsAndCatchesForUsersImFollowingIntentService extends IntentService {

        public GetPinsAndCatchesForUsersImFollowingIntentService(){
            super("GetPinsAndCatchesForUsersImFollowingIntentService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {

            // The area arrives as string extras read unchecked, so a missing one becomes a null
            // form value.
            String latString = intent.getStringExtra("LOCATION_LAT");
            String lonString = intent.getStringExtra("LOCATION_LON");
            String distanceString = intent.getStringExtra("DISTANCE");

            // The filters are read from storage once per intent. createJsonStringForPinTypes turns
            // them into the PinTypes field.
            MapLayerInfo myMapLayerFilterSettings = NewCommonFunctions.getMapLayerFilterSettings(getApplicationContext());
            String jsonData = NewCommonFunctions.createJsonStringForPinTypes(myMapLayerFilterSettings, getApplicationContext());

            String speciesIDXString;

            if(myMapLayerFilterSettings.isCatchSpeciesOn){
                speciesIDXString = String.valueOf(new JSONArray(myMapLayerFilterSettings.speciesIdXArray));
            }else{
                speciesIDXString = "";
            }

            String baitsIDXString;

            if(myMapLayerFilterSettings.isCatchBaitsOn){
                baitsIDXString = String.valueOf(new JSONArray(myMapLayerFilterSettings.baitIdXArray));
            }else{
                baitsIDXString = "";
            }


            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            nameValuePairs.add(new BasicNameValuePair("Lat", latString));
            nameValuePairs.add(new BasicNameValuePair("Lon", lonString));
            nameValuePairs.add(new BasicNameValuePair("Distance", distanceString));
            nameValuePairs.add(new BasicNameValuePair("PinTypes", jsonData));
            nameValuePairs.add(new BasicNameValuePair("MinimumRating", String.valueOf(myMapLayerFilterSettings.minimumRating)));
            String catchesWithImagesOnly;
            if(myMapLayerFilterSettings.catchesWithImagesOnly){
                catchesWithImagesOnly = "1";
            }else{
                catchesWithImagesOnly = "";
            }
            nameValuePairs.add(new BasicNameValuePair("CatchesWithImageOnly", catchesWithImagesOnly));
            nameValuePairs.add(new BasicNameValuePair("SpeciesTypes", speciesIDXString));
            nameValuePairs.add(new BasicNameValuePair("BaitTypes", baitsIDXString));

            // Unlike the sorted-catches query, weight, length and the date and time bounds have no
            // on/off toggle here; any value that is set is sent. -1 still means an unset weight or
            // length.
            String weightString;
            if(myMapLayerFilterSettings.catchWeight != -1){
                weightString = String.valueOf(myMapLayerFilterSettings.catchWeight);
            }else{
                weightString = "";
            }

            String lengthString;
            if(myMapLayerFilterSettings.catchLength != -1){
                lengthString = String.valueOf(myMapLayerFilterSettings.catchLength);
            }else{
                lengthString = "";
            }

            nameValuePairs.add(new BasicNameValuePair("Weight", weightString));
            nameValuePairs.add(new BasicNameValuePair("Length", lengthString));

            String startDayString = "";
            String endDayString = "";

            String startTimeString = "";
            String endTimeString = "";

            int timeZoneOffset = NewCommonFunctions.getTimeZone().getRawOffset()/1000;

            if(myMapLayerFilterSettings.startDate != null){
                startDayString = String.valueOf(NewCommonFunctions.getTimeStampFromDate(myMapLayerFilterSettings.startDate));
            }
            if(myMapLayerFilterSettings.endDate != null){
                endDayString = String.valueOf(NewCommonFunctions.getTimeStampFromDate(myMapLayerFilterSettings.endDate));
            }
            if(myMapLayerFilterSettings.startTime != null){
                long startTimeStamp = NewCommonFunctions.getTimeStampFromDate(myMapLayerFilterSettings.startTime);
                // The time arithmetic matches GetSortedCatchesIntentService: the int-cast
                // timestamp times 60, plus 59 for the end, minus the offset. For example, 5 with
                // offset -14400 gives 14700 and 14759.
                int startTimeMins = (int)startTimeStamp * 60;
                    startTimeMins -= timeZoneOffset;
                startTimeString = String.valueOf(startTimeMins);
            }
            if(myMapLayerFilterSettings.endTime != null){
                long endTimeStamp = NewCommonFunctions.getTimeStampFromDate(myMapLayerFilterSettings.endTime);
                int endTimeMins = (int) endTimeStamp * 60 + 59;
                    endTimeMins -= timeZoneOffset;
                endTimeString = String.valueOf(endTimeMins);
            }


            nameValuePairs.add(new BasicNameValuePair("StartDay", startDayString));
            nameValuePairs.add(new BasicNameValuePair("EndDay", endDayString));
            nameValuePairs.add(new BasicNameValuePair("StartTime", startTimeString));
            nameValuePairs.add(new BasicNameValuePair("EndTime", endTimeString));

            // ObjectType is ["20"] whenever catch filters are excluded, whatever the pin setting.
            // It is ["10"] when catch filters are included but pin filters are not, and both
            // values when both are included.
            if(!myMapLayerFilterSettings.shouldIncludeCatchFilters){
                nameValuePairs.add(new BasicNameValuePair("ObjectType", "[\"20\"]"));
            }else{
                if(!myMapLayerFilterSettings.shouldIncludePinFilters){
                    nameValuePairs.add(new BasicNameValuePair("ObjectType", "[\"10\"]"));
                }else{
                    nameValuePairs.add(new BasicNameValuePair("ObjectType", "[\"10\",\"20\"]"));
                }
            }

            // DiscludedUsers is sent on every request: the list as a JSON array when it has
            // entries, otherwise an empty string.
            if(myMapLayerFilterSettings.discludedFollowing != null && myMapLayerFilterSettings.discludedFollowing.size() > 0){
                String discludedUsers = String.valueOf(new JSONArray(myMapLayerFilterSettings.discludedFollowing));
                nameValuePairs.add(new BasicNameValuePair("DiscludedUsers", discludedUsers));
            }else{
                nameValuePairs.add(new BasicNameValuePair("DiscludedUsers", ""));
            }

            String urlSuffix = "GetPinsAndCatchesForUsersImFollowing";

            try {
                String weburl = Constants.BASE_URL + urlSuffix;
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);
                if(NewCommonFunctions.validateApiString(responseString, "GetPinsAndCatchesForUsersImFollowingIntentService", getApplicationContext(), true)){

                    JSONObject pinsData = new JSONObject(responseString);

                    // The reply is decoded by the same decodePinsAndCatches as the location query.
                    // Only the broadcast action and the busy flag differ.
                    if(NewCommonFunctions.decodePinsAndCatches(pinsData, getApplicationContext())){

                        AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing = false;
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_PINS_AND_CATCHES_FOR_USERS_IM_FOLLOWING");
                        getApplicationContext().sendBroadcast(broadcastIntent);

                    }else{
                        AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing = false;
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetPinsAndCatchesForUsersImFollowingIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }else{
                    AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppInstanceData.isBusyGettingPinsAndCatchesForUsersImFollowing = false;
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetPinsAndCatchesForUsersImFollowingIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN GetPinsAndCatchesForUsersImFollowingIntentService - DISPLAY ALERT FRAGMENT");
            }
        }

    }

    /**
     * Sends the same map query as the followed-users service, but to GetPinsAndCatchesForLocation
     * and without DiscludedUsers. Its own flag, isBusyGettingPinsAndCatchesForLocation, is cleared
     * on each outcome of the request.
     */
    public static class GetPinsAndCatchesForLocationIntentService extends IntentService {

        public GetPinsAndCatchesForLocationIntentService(){
            super("GetPinsAndCatchesForLocationIntentService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {

            String latString = intent.getStringExtra("LOCATION_LAT");
            String lonString = intent.getStringExtra("LOCATION_LON");
            String distanceString = intent.getStringExtra("DISTANCE");

            MapLayerInfo myMapLayerFilterSettings = NewCommonFunctions.getMapLayerFilterSettings(getApplicationContext());

            String jsonData = NewCommonFunctions.createJsonStringForPinTypes(myMapLayerFilterSettings, getApplicationContext());
            String speciesIDXString;

            if(myMapLayerFilterSettings.isCatchSpeciesOn){
                speciesIDXString = String.valueOf(new JSONArray(myMapLayerFilterSettings.speciesIdXArray));
            }else{
                speciesIDXString = "";
            }

            String baitsIDXString;

            if(myMapLayerFilterSettings.isCatchBaitsOn){
                baitsIDXString = String.valueOf(new JSONArray(myMapLayerFilterSettings.baitIdXArray));
            }else{
                baitsIDXString = "";
            }


            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            nameValuePairs.add(new BasicNameValuePair("Lat", latString));
            nameValuePairs.add(new BasicNameValuePair("Lon", lonString));
            nameValuePairs.add(new BasicNameValuePair("Distance", distanceString));

            nameValuePairs.add(new BasicNameValuePair("PinTypes", jsonData));

            nameValuePairs.add(new BasicNameValuePair("MinimumRating", String.valueOf(myMapLayerFilterSettings.minimumRating)));
            String catchesWithImagesOnly;
            if(myMapLayerFilterSettings.catchesWithImagesOnly){
                catchesWithImagesOnly = "1";
            }else{
                catchesWithImagesOnly = "";
            }
            nameValuePairs.add(new BasicNameValuePair("CatchesWithImageOnly", catchesWithImagesOnly));
            nameValuePairs.add(new BasicNameValuePair("SpeciesTypes", speciesIDXString));
            nameValuePairs.add(new BasicNameValuePair("BaitTypes", baitsIDXString));

            // As in the followed-users query, -1 sends an empty Weight or Length, and any other
            // value is sent.
            String weightString;
            if(myMapLayerFilterSettings.catchWeight != -1){
                weightString = String.valueOf(myMapLayerFilterSettings.catchWeight);
            }else{
                weightString = "";
            }

            String lengthString;
            if(myMapLayerFilterSettings.catchLength != -1){
                lengthString = String.valueOf(myMapLayerFilterSettings.catchLength);
            }else{
                lengthString = "";
            }

            nameValuePairs.add(new BasicNameValuePair("Weight", weightString));
            nameValuePairs.add(new BasicNameValuePair("Length", lengthString));

            String startDayString = "";
            String endDayString = "";

            String startTimeString = "";
            String endTimeString = "";

            int timeZoneOffset = NewCommonFunctions.getTimeZone().getRawOffset()/1000;

            if(myMapLayerFilterSettings.startDate != null){
                startDayString = String.valueOf(NewCommonFunctions.getTimeStampFromDate(myMapLayerFilterSettings.startDate));
            }
            if(myMapLayerFilterSettings.endDate != null){
                endDayString = String.valueOf(NewCommonFunctions.getTimeStampFromDate(myMapLayerFilterSettings.endDate));
            }
            if(myMapLayerFilterSettings.startTime != null){
                long startTimeStamp = NewCommonFunctions.getTimeStampFromDate(myMapLayerFilterSettings.startTime);
                int startTimeMins = (int)startTimeStamp * 60;
                    startTimeMins -= timeZoneOffset;
                startTimeString = String.valueOf(startTimeMins);
            }
            if(myMapLayerFilterSettings.endTime != null){
                long endTimeStamp = NewCommonFunctions.getTimeStampFromDate(myMapLayerFilterSettings.endTime);
                int endTimeMins = (int) endTimeStamp * 60 + 59;
                    endTimeMins -= timeZoneOffset;
                endTimeString = String.valueOf(endTimeMins);
            }


            nameValuePairs.add(new BasicNameValuePair("StartDay", startDayString));
            nameValuePairs.add(new BasicNameValuePair("EndDay", endDayString));
            nameValuePairs.add(new BasicNameValuePair("StartTime", startTimeString));
            nameValuePairs.add(new BasicNameValuePair("EndTime", endTimeString));
            // This uses the same ObjectType choice as the followed-users query: ["20"] without
            // catch filters, ["10"] without pin filters, and both otherwise.
            if(!myMapLayerFilterSettings.shouldIncludeCatchFilters){
                nameValuePairs.add(new BasicNameValuePair("ObjectType", "[\"20\"]"));
            }else{
                if(!myMapLayerFilterSettings.shouldIncludePinFilters){
                    nameValuePairs.add(new BasicNameValuePair("ObjectType", "[\"10\"]"));
                }else{
                    nameValuePairs.add(new BasicNameValuePair("ObjectType", "[\"10\",\"20\"]"));
                }
            }



            String urlSuffix = "GetPinsAndCatchesForLocation";

            try {
                String weburl = Constants.BASE_URL + urlSuffix;
                String responseString = CommonFunctions.postData(weburl, nameValuePairs,getApplicationContext(),null);

                if(NewCommonFunctions.validateApiString(responseString, "GetPinsAndCatchesForLocationIntentService", getApplicationContext(), true)){

                    JSONObject pinsData = new JSONObject(responseString);

                    if(NewCommonFunctions.decodePinsAndCatches(pinsData, getApplicationContext())){

                        AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false;
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "DID_FINISH_GETTING_PINS_AND_CATCHES_FOR_LOCATION");
                        getApplicationContext().sendBroadcast(broadcastIntent);

                    }else{
                        AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false;
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                        broadcastIntent.putExtra("ERROR_ENTITY", "GetPinsAndCatchesForLocationIntentService");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }else{
                    // A failed validation only releases the flag, with no broadcast.
                    AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                AppInstanceData.isBusyGettingPinsAndCatchesForLocation = false;
                Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                broadcastIntent.putExtra("broadcastAction", "ERROR_NO_STRING");
                broadcastIntent.putExtra("ERROR_ENTITY", "GetPinsAndCatchesForLocationIntentService");
                getApplicationContext().sendBroadcast(broadcastIntent);
                Log.e(TAG,"EXCEPTION ERROR IN GetPinsAndCatchesForLocation - DISPLAY ALERT FRAGMENT");
            }
        }

    }


}
