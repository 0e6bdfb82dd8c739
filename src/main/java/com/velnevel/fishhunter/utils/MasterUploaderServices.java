/*
 * Queues locally saved fishing records (catches, pins, rates, likes, shares, sonar usage and sonar
 * metrics) for upload, pulls shares, updates and sonar usage from the server, and sends one-off
 * account changes. Each upload kind runs as a chain. A request method checks login, connectivity
 * and a busy flag, loads pending rows from the local database into a static list and starts a
 * nested background service for the list head. That service posts the item, writes the server's
 * reply back locally and calls the matching getNext method, which drops the head and starts the
 * next item. The queues, in-flight items, contexts and busy flags are static fields shared by the
 * outer methods and the nested services.
 */
package com.velnevel.fishhunter.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.LikeData;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.data.RateData;
import com.velnevel.fishhunter.data.ShareData;
import com.velnevel.fishhunter.data.SonarMetricsRow;
import com.velnevel.fishhunter.data.SonarUsageDataRow;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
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
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The class keeps no instance state: every field is static, so the request methods, the getNext
 * walkers and the nested services all read and write the same queues, in-flight items and flags.
 * The busy flags stop a second request from reloading a queue while a chain is still walking it.
 */
public class MasterUploaderServices {

    /**
     * Pending pins for the current run. While a run is active, index 0 is the pin being sent;
     * getNextPinAndUpload removes it only after its service calls back, so the list shrinks by one
     * per finished request.
     */
    private static ArrayList<PinInfoModel> pinsToUpload;
    /**
     * Pin currently being sent. The pin services take their data from this field, not from their
     * Intent, so it must be set before one of them is started.
     */
    private static PinInfoModel uploadingPin;
    /**
     * True from requestPinUpload until the queue drains or a pin service throws; while true,
     * further pin requests return without reloading pinsToUpload.
     */
    private static boolean isUploadingPins = false;

    /**
     * Context the pin dispatch helpers start services from. requestPinUpload replaces it on every
     * call, including calls that return early.
     */
    private static Context uploadingPinContext;

    /**
     * Context used by requestShareGet to enqueue GetMySharesJobIntentService.
     */
    private static Context gettingShareContext;
    /**
     * Checked by requestShareGet before enqueueing; GetMySharesJobIntentService sets it to false
     * when a pass completes without an exception.
     */
    private static boolean isGettingShareDataForUser = false;

    /**
     * Context the catch dispatch helpers start services from; replaced on every requestCatchUpload
     * call.
     */
    private static Context uploadingCatchContext;

    /**
     * True while the catch chain is walking catchesToUpload; cleared when the walker finds the
     * list empty or when a catch service throws.
     */
    private static boolean isUploadingCatches = false;

    /**
     * Sonar usage chain state: busy flag, enqueue context, pending rows and the row in flight,
     * which SendSingleSonarUsageToServerJobIntentService reads.
     */
    private static boolean isUploadingSonarUsage = false;
    private static Context uploadingSonarUsageContext;
    private static ArrayList<SonarUsageDataRow> sonarUsageToUpload;
    private static SonarUsageDataRow uploadingSonarUsageDataRow;

    /**
     * Sonar metrics chain state, laid out like the sonar usage fields;
     * SendSingleSonarMetricsToServerJobIntentService reads uploadingSonarMetricsRow.
     */
    private static boolean isUploadingSonarMetrics = false;
    private static Context uploadingSonarMetricsContext;
    private static ArrayList<SonarMetricsRow> sonarMetricsToUpload;
    private static SonarMetricsRow uploadingSonarMetricsRow;

    /**
     * Pending catches for the current run and the catch in flight. The catch services and both
     * image-name helpers work on uploadingCatch, so it must point at the list head before a
     * service starts.
     */
    private static ArrayList<CatchData> catchesToUpload;
    private static CatchData uploadingCatch;

    /**
     * Rate chain state: enqueue context, busy flag, pending rates and the rate that
     * SendSingleRateToServerIntentService posts.
     */
    private static Context uploadingRateContext;
    private static boolean isUploadingRates = false;
    private static ArrayList<RateData> ratesToUpload;
    private static RateData uploadingRate;

    /**
     * Like chain state: enqueue context, busy flag, pending likes and the like that
     * SendSingleLikeToServerIntentService posts.
     */
    private static Context uploadingLikeContext;
    private static boolean isUploadingLikes = false;
    private static ArrayList<LikeData> likesToUpload;
    private static LikeData uploadingLikeData;

    /**
     * Share chain state: enqueue context, busy flag, pending shares and the share that
     * SendSingleShareToServerIntentService posts.
     */
    private static Context uploadingShareContext;
    private static boolean isUploadingShares = false;
    private static ArrayList<ShareData> sharesToUpload;
    private static ShareData uploadingShareData;

    /**
     * Context and busy flag for the MAC address upload; UploadSonarListJobIntentService clears the
     * flag on each of its exits.
     */
    private static Context uploadingMacAddressesContext;
    private static boolean isUploadingMyMacAddresses = false;

    /**
     * Context and busy flag for the single GetMyUpdates pull; the job clears the flag on success
     * and on exception.
     */
    private static Context getMyUpdatesContext;
    private static boolean isGettingMyUpdates = false;

    /**
     * Context and busy flag for the sonar usage download; GetMySonarUsageIntentService clears the
     * flag on both of its exits.
     */
    private static Context getMySonarUsageContext;
    private static boolean isGettingMySonarUsage = false;


    /**
     * Log tag shared by the outer methods and every nested service that logs through Log rather
     * than Timber.
     */
    private static String TAG = "MasterUploaderServices";

    //request to upload a new catch to server
    public static void requestCatchUpload(Context context) {
        // The context is stored before any guard, so even a call that returns early replaces the
        // one sendSingleCatchToServer and its siblings use for their next dispatch. A run already
        // in progress keeps walking its existing list and does not pick up rows added since it
        // started.
        uploadingCatchContext = context;
        // While a run is draining the queue, further requests do nothing. The flag goes back to
        // false when getNextCatchAndUpload finds the list empty or when an upload throws.
        if (isUploadingCatches) {
            return;
        }
        // With no network the method returns before the flag is raised, so a later call can still
        // start a run once connectivity is back.
        if (!CommonFunctions.checkConnectivity(context)) {
            return;
        }
        // Every upload sends the logged-in user's session id; without a logged-in user nothing is
        // queued and the flag stays false.
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            return;
        }
        // Raised before the list is loaded and before any service starts, so a request arriving
        // during the load is turned away by the check above.
        isUploadingCatches = true;

        //get the catches in the system with submission status 0 and 3
        catchesToUpload = AppInstanceData.myFhDbHelper.getCatchesForUser(String.valueOf(AppInstanceData.myUserInfo.getUseridx()), 0, -1.0);
        // Status 3 rows are appended after status 0 rows, so new and edited catches are handled
        // before deletions. getNextCatchAndUpload chooses the server call from each row's own
        // status and server key, not from which query returned it.
        catchesToUpload.addAll(AppInstanceData.myFhDbHelper.getCatchesForUser(String.valueOf(AppInstanceData.myUserInfo.getUseridx()), 3, -1.0));

        // didJustStart true tells the walker not to drop index 0, because nothing has been sent
        // yet. With rows [A, B], A is dispatched now; B follows when A's service calls back with
        // false.
        getNextCatchAndUpload(context, true);
    }

    //request to upload rate to server
    public static void requestRateUpload(Context context) {
        // Same guard order as requestCatchUpload: context first, then busy flag, connectivity and
        // login.
        uploadingRateContext = context;
        Log.d(TAG, "requestRateUpload");
        if (isUploadingRates) {
            return;
        }
        if (!CommonFunctions.checkConnectivity(uploadingRateContext)) {
            return;
        }
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            return;
        }
        isUploadingRates = true;
        // Every rate returned here goes to the same RateObject service; rates have no update or
        // delete routing.
        ratesToUpload = AppInstanceData.myFhDbHelper.getRateForSubmissionFromDatabase();
        // Starts the rate walker without removing the head; an empty list clears the flag straight
        // away.
        getNextRateAndUpload(true);
    }

    //request to upload mypin to server
    public static void requestPinUpload(Context context) {
        // Stored before the guards, so the pin dispatch helpers use the most recent caller's
        // context even when this call is turned away.
        uploadingPinContext = context;
        if (isUploadingPins) {
            return;
        }
        if (!CommonFunctions.checkConnectivity(context)) {
            return;
        }
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            return;
        }
        // Raised before loading so a second request during the database reads returns early.
        isUploadingPins = true;

        //get the pins in the system with submission status 0 and 3
        pinsToUpload = AppInstanceData.myFhDbHelper.getPinsForUserV2(String.valueOf(AppInstanceData.myUserInfo.getUseridx()), 0);
        // Status 3 pins follow the status 0 pins. getNextPinAndUpload sends status 3 to DeletePin,
        // pins that already carry a server key to UpdatePin and the rest to UploadNewPin.
        pinsToUpload.addAll(AppInstanceData.myFhDbHelper.getPinsForUserV2(String.valueOf(AppInstanceData.myUserInfo.getUseridx()), 3));

        getNextPinAndUpload(true);
    }

    //request to upload like to server
    public static void requestLikeUpload(Context context) {
        // Like queue setup; guard order and flag handling match requestRateUpload.
        uploadingLikeContext = context;
        if (isUploadingLikes) {
            return;
        }
        if (!CommonFunctions.checkConnectivity(uploadingLikeContext)) {
            return;
        }
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            return;
        }
        isUploadingLikes = true;
        // All likes the database reports as awaiting submission; each is posted on its own by
        // SendSingleLikeToServerIntentService.
        likesToUpload = AppInstanceData.myFhDbHelper.getLikeForSubmissionFromDatabase();
        getNextLikeAndUpload(true);
    }

    //request to upload share to server
    public static void requestShareUpload(Context context) {
        // Share queue setup; guard order matches the other upload requests.
        uploadingShareContext = context;
        if (isUploadingShares) {
            return;
        }
        if (!CommonFunctions.checkConnectivity(uploadingShareContext)) {
            return;
        }
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            return;
        }
        isUploadingShares = true;
        // Only status 0 shares of the logged-in user are queued; the user index is passed as a
        // number here, while the catch and pin queries take it as a String.
        sharesToUpload = AppInstanceData.myFhDbHelper.getSharesForUser(AppInstanceData.myUserInfo.getUseridx(), 0);
        getNextShareAndUpload(true);
    }

    //request to upload sonar usage to server
    public static void requestSonarUsageUpload(Context context) {
        // Sonar usage queue setup; guard order matches the other upload requests.
        uploadingSonarUsageContext = context;
        if (isUploadingSonarUsage) {
            return;
        }
        if (!CommonFunctions.checkConnectivity(uploadingSonarUsageContext)) {
            return;
        }
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            return;
        }
        isUploadingSonarUsage = true;
        String userIDX = String.valueOf(AppInstanceData.myUserInfo.getUseridx());
        // Rows for this user selected by the two zero arguments; each is posted to
        // UploadSonarUsage by the job service.
        sonarUsageToUpload = AppInstanceData.myFhDbHelper.getSonarUsage(userIDX, 0, 0);
        getNextSonarUsageAndUpload(true);
    }

    //request to upload sonar metrics to server
    public static void requestSonarMetricsUpload(Context context) {
        // Sonar metrics queue setup; guard order matches the other upload requests.
        uploadingSonarMetricsContext = context;
        if (isUploadingSonarMetrics) {
            return;
        }
        if (!CommonFunctions.checkConnectivity(uploadingSonarMetricsContext)) {
            return;
        }
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            return;
        }
        isUploadingSonarMetrics = true;
        String userIDX = String.valueOf(AppInstanceData.myUserInfo.getUseridx());
        // Rows for this user selected by the two zero arguments; each is posted to
        // UploadSonarMetrics by the job service.
        sonarMetricsToUpload = AppInstanceData.myFhDbHelper.getSonarMetrics(userIDX, 0, 0);
        getNextSonarMetricsAndUpload(true);
    }

    //request to get my shares from server
    public static void requestShareGet(Context context) {
        // Unlike the upload requests, this one checks login before connectivity and the busy flag
        // last. No list is loaded here; the job itself reads the highest share key already stored.
        gettingShareContext = context;
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            return;
        }
        if (!CommonFunctions.checkConnectivity(gettingShareContext)) {
            return;
        }
        if (isGettingShareDataForUser) {
            return;
        }
        // An empty Intent is enough, because GetMySharesJobIntentService reads nothing from it.
        Intent intent = new Intent();
        GetMySharesJobIntentService.enqueueWork(gettingShareContext, intent);
    }

    //request to get my updates from server
    public static void getMyUpdates(Context context) {
        // Context is stored first, then login, connectivity and the busy flag are checked in that
        // order.
        getMyUpdatesContext = context;

        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            return;
        }
        if (!CommonFunctions.checkConnectivity(getMyUpdatesContext)) {
            return;
        }
        if (isGettingMyUpdates) {
            return;
        }
        // Raised before enqueueing and cleared by the job on success and on exception, so a second
        // call while the job is pending returns early.
        isGettingMyUpdates = true;
        Intent intent = new Intent();
        GetMyUpdatesJobIntentService.enqueueWork(getMyUpdatesContext, intent);
    }

    //request to get my sonar usage from server
    public static void getMySonarUsage(Context context) {
        // Same guard order as getMyUpdates, but the work is started with startService instead of a
        // JobIntentService.
        getMySonarUsageContext = context;

        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            return;
        }
        if (!CommonFunctions.checkConnectivity(getMySonarUsageContext)) {
            return;
        }
        if (isGettingMySonarUsage) {
            return;
        }
        // Raised before the service starts; GetMySonarUsageIntentService clears it in both its
        // success and exception paths.
        isGettingMySonarUsage = true;
        Intent uploadMySonarUsageIntent = new Intent(getMySonarUsageContext, GetMySonarUsageIntentService.class);
        getMySonarUsageContext.startService(uploadMySonarUsageIntent);
    }
    //**********  END THE REQUESTS METHODS  **********//

    private static void getNextCatchAndUpload(Context context, boolean didJustStart) {
        // Walks the catch queue one item per call. After a finished item (didJustStart false) the
        // head is that finished item and is removed first; the new head, if any, becomes
        // uploadingCatch and is dispatched. Trace with [A, B]: start sends A; the callback removes
        // A and sends B; the next callback removes B, finds the list empty, broadcasts completion
        // and clears the flag.
        if (catchesToUpload.size() > 0) {
            if (!didJustStart) {
                catchesToUpload.remove(0);
            }
            if (catchesToUpload.size() > 0) {
                uploadingCatch = catchesToUpload.get(0);
                // Keeps the flag raised for as long as a service is outstanding, whichever path
                // reached this walker.
                isUploadingCatches = true;
                // Status 3 is tested first, so a catch marked for deletion goes to DeleteCatch
                // whatever its key. Otherwise a positive fkCatch means the server already holds
                // this catch and it is updated; 0 or a negative key means it is new and is
                // uploaded.
                if (uploadingCatch.getSubmissionStatus() == 3) {
                    deleteCatchFromServer();
                } else if (uploadingCatch.getFkCatch() > 0) {
                    updateSingleCatchToServer();
                } else {
                    sendSingleCatchToServer();
                }
            } else {
                // The completion broadcast is sent only when a non-empty queue has been drained;
                // an initially empty queue ends through the outer else without a broadcast.
                Intent intent = new Intent("com.velnevel.fishhunter.broadcast");
                intent.putExtra("broadcastAction", "DID_FINISH_UPLOADING_MY_CATCHES");
                context.sendBroadcast(intent);

                Log.d(TAG, "no more catches to upload");

                isUploadingCatches = false;
            }

        } else {
            // Reached when the loaded list was empty from the start; no broadcast is sent in this
            // case.
            Log.d(TAG, "no catches to upload");
            isUploadingCatches = false;
        }
    }

    private static void getNextRateAndUpload(boolean didJustStart) {
        // Same head-removal walk as the catch walker, without routing or a completion broadcast:
        // every rate goes to SendSingleRateToServerIntentService. Trace with [R1]: start sends R1;
        // the callback removes R1, finds the list empty and clears the flag.
        if (ratesToUpload.size() > 0) {
            if (!didJustStart) {
                ratesToUpload.remove(0);
            }
            if (ratesToUpload.size() > 0) {
                uploadingRate = ratesToUpload.get(0);
                isUploadingRates = true;
                sendSingleRateToServer();
            } else {
                Log.d(TAG, "no more rates to upload");

                isUploadingRates = false;
            }

        } else {
            Log.d(TAG, "no rates to upload");
            isUploadingRates = false;
        }
    }

    private static void getNextLikeAndUpload(boolean didJustStart) {
        // Same walk as the rate walker; each like is sent to SendSingleLikeToServerIntentService,
        // and draining the list clears the flag without a broadcast.
        if (likesToUpload.size() > 0) {
            if (!didJustStart) {
                likesToUpload.remove(0);
            }
            if (likesToUpload.size() > 0) {
                uploadingLikeData = likesToUpload.get(0);
                isUploadingLikes = true;
                sendSingleLikeToServer();
            } else {
                Log.d(TAG, "no more likes to upload");

                isUploadingLikes = false;
            }

        } else {
            Log.d(TAG, "no likes to upload");
            isUploadingLikes = false;
        }
    }

    private static void getNextShareAndUpload(boolean didJustStart) {
        // Same walk as the rate walker; each share is sent to
        // SendSingleShareToServerIntentService, which calls back here with false when done.
        if (sharesToUpload.size() > 0) {
            if (!didJustStart) {
                sharesToUpload.remove(0);
            }
            if (sharesToUpload.size() > 0) {
                uploadingShareData = sharesToUpload.get(0);
                isUploadingShares = true;
                sendSingleShareToServer();
            } else {
                Log.d(TAG, "no more shares to upload");

                isUploadingShares = false;
            }

        } else {
            Log.d(TAG, "no shares to upload");
            isUploadingShares = false;
        }
    }

    private static void getNextSonarUsageAndUpload(boolean didJustStart) {
        // Same walk as the rate walker; the next row goes to a JobIntentService instead of a plain
        // IntentService.
        if (sonarUsageToUpload.size() > 0) {
            if (!didJustStart) {
                sonarUsageToUpload.remove(0);
            }
            if (sonarUsageToUpload.size() > 0) {
                uploadingSonarUsageDataRow = sonarUsageToUpload.get(0);
                isUploadingSonarUsage = true;
                sendSingleSonarUsageToServer();
            } else {
                Log.d(TAG, "no more sonar usage to upload");
                isUploadingSonarUsage = false;
            }

        } else {
            Log.d(TAG, "no sonar usage to upload");
            isUploadingSonarUsage = false;
        }
    }

    private static void getNextSonarMetricsAndUpload(boolean didJustStart) {
        // Same walk as the sonar usage walker, for metrics rows.
        if (sonarMetricsToUpload.size() > 0) {
            if (!didJustStart) {
                sonarMetricsToUpload.remove(0);
            }
            if (sonarMetricsToUpload.size() > 0) {
                uploadingSonarMetricsRow = sonarMetricsToUpload.get(0);
                isUploadingSonarMetrics = true;
                sendSingleSonarMetricsToServer();
            } else {
                Log.d(TAG, "no more sonar metrics to upload");
                isUploadingSonarMetrics = false;
            }

        } else {
            Log.d(TAG, "no sonar metrics to upload");
            isUploadingSonarMetrics = false;
        }
    }

    private static void getNextPinAndUpload(boolean didJustStart) {
        // Pin counterpart of the catch walker: the head is dropped after each callback and the new
        // head becomes uploadingPin. Draining the list clears the flag without a broadcast.
        if (pinsToUpload.size() > 0) {
            if (!didJustStart) {
                pinsToUpload.remove(0);
            }
            if (pinsToUpload.size() > 0) {
                uploadingPin = pinsToUpload.get(0);
                isUploadingPins = true;
                // Status 3 is tested first, so a pin marked for deletion goes to DeletePin even
                // with a server key. A non-empty FkPin means the server already knows the pin and
                // it is updated; an empty or null FkPin marks a new pin.
                if (uploadingPin.getSubmissionStatus() == 3) {
                    deletePinFromServer();
                } else if (CommonFunctions.checkForNonEmptyAndNonNullString(uploadingPin.getFkPin())) {
                    updateSinglePinToServer();
                } else {
                    sendSinglePinToServer();
                }
            } else {
                Log.d(TAG, "no more pins to upload");

                isUploadingPins = false;
            }

        } else {
            Log.d(TAG, "no pins to upload");
            isUploadingPins = false;
        }
    }

    //** delete pin from the server task**//
    private static void deletePinFromServer() {
        // None of the pin services take data from the Intent; they read uploadingPin, which
        // getNextPinAndUpload set just before this call.
        Intent deletePinFromServerIntent = new Intent(uploadingPinContext, DeletePinFromServerIntentService.class);
        uploadingPinContext.startService(deletePinFromServerIntent);
    }

    //** update a pin on the server task**//
    private static void updateSinglePinToServer() {
        // Started from the context last stored by requestPinUpload; the service posts uploadingPin
        // with its server key.
        Intent updateSinglePinToServerIntent = new Intent(uploadingPinContext, UpdateSinglePinToServerIntentService.class);
        uploadingPinContext.startService(updateSinglePinToServerIntent);
    }

    //** send a new  pin  to server task**//
    private static void sendSinglePinToServer() {
        // Started from the stored pin context; the service posts uploadingPin as a new pin and
        // then stores the key the server returns.
        Intent uploadNewPinToServerIntent = new Intent(uploadingPinContext, SendSinglePinToServerIntentService.class);
        uploadingPinContext.startService(uploadNewPinToServerIntent);
    }

    //** delete catch from the server task**//
    private static void deleteCatchFromServer() {
        Log.d(TAG, "deleteCatchFromServer");
        // Started from the context stored by the last requestCatchUpload call; the service deletes
        // the catch on the server by its fkCatch.
        Intent deleteCatchFromServerIntent = new Intent(uploadingCatchContext, DeleteCatchFromServerIntentService.class);
        uploadingCatchContext.startService(deleteCatchFromServerIntent);
    }

    //** update a catch on the server task**//
    private static void updateSingleCatchToServer() {
        // The update service reads uploadingCatch and posts it with its existing server key.
        Intent updateSingleCatchToServerIntent = new Intent(uploadingCatchContext, UpdateSingleCatchToServerIntentService.class);
        uploadingCatchContext.startService(updateSingleCatchToServerIntent);

    }

    //** send a new  catch  to server task**//
    private static void sendSingleCatchToServer() {
        // The new-catch service reads uploadingCatch and stores the server's pk_catch on it
        // afterwards.
        Intent uploadNewCatchToServerIntent = new Intent(uploadingCatchContext, SendSingleCatchToServerIntentService.class);
        uploadingCatchContext.startService(uploadNewCatchToServerIntent);
    }

    //** send a new rate to server task**//
    private static void sendSingleRateToServer() {
        // Rate data is not passed in the Intent; the service reads uploadingRate.
        Intent uploadNewRateToServerIntent = new Intent(uploadingRateContext, SendSingleRateToServerIntentService.class);
        uploadingRateContext.startService(uploadNewRateToServerIntent);

    }

    //** send a new like to server task**//
    private static void sendSingleLikeToServer() {
        // Like data is not passed in the Intent; the service reads uploadingLikeData.
        Intent uploadNewLikeToServerIntent = new Intent(uploadingLikeContext, SendSingleLikeToServerIntentService.class);
        uploadingLikeContext.startService(uploadNewLikeToServerIntent);
    }

    //** send a new share to server task**//
    private static void sendSingleShareToServer() {
        // Share data is not passed in the Intent; the service reads uploadingShareData.
        Intent uploadSingleShareToServerIntent = new Intent(uploadingShareContext, SendSingleShareToServerIntentService.class);
        uploadingShareContext.startService(uploadSingleShareToServerIntent);
    }

    //** send a new sonar usage to server task**//
    private static void sendSingleSonarUsageToServer() {
        // Enqueued as JobIntentService work with an empty Intent; the job reads
        // uploadingSonarUsageDataRow.
        SendSingleSonarUsageToServerJobIntentService.enqueueWork(uploadingSonarUsageContext, new Intent());
    }

    //** send a new sonar metrics to server task**//
    private static void sendSingleSonarMetricsToServer() {
        // Enqueued with an empty Intent; the job reads uploadingSonarMetricsRow.
        SendSingleSonarMetricsToServerJobIntentService.enqueueWork(uploadingSonarMetricsContext, new Intent());
    }


    /**
     * Copies server-assigned image names from the response's uploaded_images object into
     * uploadingCatch. Keys are read as consecutive decimal strings from 0 and the loop stops at
     * the first missing key. Example: {"0":"a.jpg","1":"b.jpg"} sets the first and second names
     * and stops at key 2; {"1":"b.jpg"} sets nothing because key 0 is absent.
     */
    private static void addImageNamesToCatchData(JSONObject fhApiResponseObject) {
        try {
            JSONObject uploadedImages = fhApiResponseObject.getJSONObject("uploaded_images");
            boolean hasImage = true;
            int i = 0;
            do {
                if (uploadedImages.has(String.valueOf(i))) {
                    String imageName = uploadedImages.getString(String.valueOf(i));
                    // Keys above 3 are still read and counted by the loop but match no case, so at
                    // most four image slots are filled.
                    switch (i) {
                        case 0:
                            uploadingCatch.setFirstImageName(imageName);
                            break;
                        case 1:
                            uploadingCatch.setSecondImageName(imageName);
                            break;
                        case 2:
                            uploadingCatch.setThirdImageName(imageName);
                            break;
                        case 3:
                            uploadingCatch.setFourthImageName(imageName);
                            break;
                    }
                    i++;
                } else {
                    hasImage = false;
                    // Resetting i does not change the outcome; the loop ends because hasImage is
                    // false.
                    i = 0;
                }
            } while (hasImage);
        } catch (JSONException e) {
            // Reached when uploaded_images is missing or is not an object; names already set stay
            // set and the caller carries on with its database writes.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same walk as addImageNamesToCatchData, over uploaded_pin_images and the four pin image
     * slots. UpdateSinglePinToServerIntentService calls it without checking the key first, so a
     * missing object ends in the JSONException branch and the pin keeps its previous names.
     */
    private static void addImageNamesToPinInfoModel(JSONObject fhApiResponseObject) {
        try {
            JSONObject uploadedImages = fhApiResponseObject.getJSONObject("uploaded_pin_images");
            boolean hasImage = true;
            int i = 0;
            do {
                if (uploadedImages.has(String.valueOf(i))) {
                    String imageName = uploadedImages.getString(String.valueOf(i));
                    // Only keys 0 to 3 map to a pin slot; higher keys are read and skipped.
                    switch (i) {
                        case 0:
                            uploadingPin.setPinImageName1(imageName);
                            break;
                        case 1:
                            uploadingPin.setPinImageName2(imageName);
                            break;
                        case 2:
                            uploadingPin.setPinImageName3(imageName);
                            break;
                        case 3:
                            uploadingPin.setPinImageName4(imageName);
                            break;
                    }
                    i++;
                } else {
                    hasImage = false;
                    i = 0;
                }
            } while (hasImage);
        } catch (JSONException e) {
            // Exceptions are printed and swallowed, so the calling service still writes the pin
            // and advances the queue.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //** check and upload my mac addresses to server task**//
    public static void checkAndUploadMyMacAddresses(Context context, ArrayList<String> listOfMacAddresses) {
        // Context is stored first, then login, connectivity and the busy flag are checked in that
        // order.
        uploadingMacAddressesContext = context;
        if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
            return;
        }
        if (!CommonFunctions.checkConnectivity(uploadingMacAddressesContext)) {
            return;
        }
        if (isUploadingMyMacAddresses) {
            return;
        }
        // Raised before the list is examined; every path below either hands it to the job or
        // clears it.
        isUploadingMyMacAddresses = true;

        // A null or empty list clears the flag at once; a non-empty list keeps it raised until
        // UploadSonarListJobIntentService finishes.
        if (listOfMacAddresses != null && listOfMacAddresses.size() > 0) {
            // The address list becomes one JSON string passed as an extra, because the job only
            // sees what its Intent carries.
            String jsonStringWithMacAddressesArray = NewCommonFunctions.createJsonStringForStringArrayWithoutValue(listOfMacAddresses, uploadingMacAddressesContext);
            if (CommonFunctions.checkForNonEmptyAndNonNullString(jsonStringWithMacAddressesArray)) {
                Intent intent = new Intent();
                // UserIDX is captured at request time, so the job posts for the user who was
                // logged in when the request was made.
                intent.putExtra("UserIDX", String.valueOf(AppInstanceData.myUserInfo.getUseridx()));
                intent.putExtra("MAC_ADDRESSES_JSON_STRING", jsonStringWithMacAddressesArray);
                UploadSonarListJobIntentService.enqueueWork(uploadingMacAddressesContext, intent);
            }
        } else {
            isUploadingMyMacAddresses = false;
        }

    }

    //**********  END CHECK MAC ADDRESSES TASK  **********//

    //** upload my sonar list to server task**//
    public static class UploadSonarListJobIntentService extends JobIntentService {
        /**
         * JobIntentService expects one job id per service class. The five job services in this
         * class use 8000 to 8004, one each, and a new job service needs an id not already taken.
         */
        private static final int JOB_ID = 8000;

        /**
         * Convenience method for enqueuing work in to this service.
         */
        public static void enqueueWork(Context context, Intent intent) {
            Timber.d("UploadSonarListJobIntentService");

            // Hands the work to JobIntentService, which runs onHandleWork on a background thread.
            enqueueWork(context, UploadSonarListJobIntentService.class, JOB_ID, intent);
        }

        @Override
        protected void onHandleWork(@NonNull Intent intent) {
            // Parameters go through CommonFunctions.postData as name/value pairs rather than as a
            // multipart body.
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            String macListJson = "";
            String userIDX = "";
            if (intent.hasExtra("MAC_ADDRESSES_JSON_STRING")) {
                macListJson = intent.getStringExtra("MAC_ADDRESSES_JSON_STRING");
            }
            if (intent.hasExtra("UserIDX")) {
                userIDX = intent.getStringExtra("UserIDX");
            }
            // Both extras are required; if either is missing or empty the job logs, clears the
            // flag and skips the request, so the next checkAndUploadMyMacAddresses call can try
            // again.
            if (!CommonFunctions.checkForNonEmptyAndNonNullString(userIDX) || !CommonFunctions.checkForNonEmptyAndNonNullString(macListJson)) {
                Timber.e("EMPTY MAC_ADDRESSES_JSON_STRING OR EMPTY UserIDX ERROR IN MasterUploaderService on UploadSonarListIntentService");
                isUploadingMyMacAddresses = false;
                return;
            }
            params.add(new BasicNameValuePair("UserIDX", userIDX));
            params.add(new BasicNameValuePair("SonarList", macListJson));
            String server_url = Constants.BASE_URL + "UploadSonarList";

            try {
                // Runs on the job's worker thread, so blocking on the network here does not hold
                // up the caller.
                String apiResponse = CommonFunctions.postData(server_url, params, getApplicationContext(), null);
                boolean responseIsOk = NewCommonFunctions.validateApiString(apiResponse, "UploadSonarListIntentService", getApplicationContext(), true);
                if (!responseIsOk) {
                    Timber.e("ERROR IN MasterUploaderService on UploadSonarListIntentService validateApiString");
                } else {
                    // All broadcasts in this class share one action string; receivers tell results
                    // apart by the broadcastAction extra.
                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "DID_UPLOAD_MAC_ADDRESSES_SONAR_LIST");
                    getApplicationContext().sendBroadcast(broadcastIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e("EXCEPTION ERROR IN MasterUploaderService on UploadSonarListIntentService");
            }
            // Reached after success, validation failure and exception alike, so one failed upload
            // does not block later ones.
            isUploadingMyMacAddresses = false;
        }
    }

    //**********  END UPLOAD MY SONAR LIST TO SERVER TASK  **********//

    //** set new screen name task**//
    public static class SetNewScreenNameIntentService extends IntentService {

        /**
         * The name passed to IntentService names its worker thread.
         */
        public SetNewScreenNameIntentService() {
            super("SetNewScreenNameIntentService");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            // Posted as form pairs through postData: the session id and the requested screen name.
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            String screenName = "";
            // The name comes only from the SCREEN_NAME_TO_SET extra; without it an empty name is
            // posted.
            if (intent.hasExtra("SCREEN_NAME_TO_SET")) {
                screenName = intent.getStringExtra("SCREEN_NAME_TO_SET");
            }
            params.add(new BasicNameValuePair("ScreenName", screenName));
            String server_url = Constants.BASE_URL + "UpdateUserScreenName";
            try {
                String apiResponse = CommonFunctions.postData(server_url, params, getApplicationContext(), null);
                boolean responseIsOk = NewCommonFunctions.validateApiString(apiResponse, "SetNewScreenNameIntentService", getApplicationContext(), true);
                // Failure and success send the same broadcastAction; receivers tell them apart by
                // whether the SCREEN_NAME extra is present.
                if (!responseIsOk) {
                    Log.e(TAG, "ERROR IN MasterUploaderService on ChangeUserScreen validateApiString");
                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "DID_SET_NEW_SCREEN_NAME");
                    getApplicationContext().sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "DID_SET_NEW_SCREEN_NAME");
                    // The broadcast carries the name that was sent; the local user record is not
                    // changed in this service.
                    broadcastIntent.putExtra("SCREEN_NAME", screenName);
                    getApplicationContext().sendBroadcast(broadcastIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on ChangeUserScreen");
            }
        }
    }
    //**********  END SET NEW SCREEN NAME TASK  **********//

    //** set new password task**//
    public static class SetNewPasswordIntentService extends IntentService {

        public SetNewPasswordIntentService() {
            super("SetNewPasswordIntentService");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            // Posted as form pairs: session id plus the new value under Password.
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            String newPassword = "";
            // Without the PASSWORD_TO_SET extra an empty value is posted.
            if (intent.hasExtra("PASSWORD_TO_SET")) {
                newPassword = intent.getStringExtra("PASSWORD_TO_SET");
            }
            params.add(new BasicNameValuePair("Password", newPassword));
            String server_url = Constants.BASE_URL + "ChangeUserPassword";
            try {
                String apiResponse = CommonFunctions.postData(server_url, params, getApplicationContext(), null);
                boolean responseIsOk = NewCommonFunctions.validateApiString(apiResponse, "SetNewPasswordIntentService", getApplicationContext(), true);
                // Only success is broadcast; a rejected change or an exception produces no
                // broadcast at all.
                if (!responseIsOk) {
                    Log.e(TAG, "ERROR IN MasterUploaderService on ChangeUserPassword validateApiString");
                } else {
                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "DID_SET_NEW_PASSWORD");
                    getApplicationContext().sendBroadcast(broadcastIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on ChangeUserPassword");
            }
        }
    }
    //**********  END SET NEW PASSWORD TASK  **********//

    //** select new home city task**//
    public static class SetHomeCityIntentService extends IntentService {

        public SetHomeCityIntentService() {
            super("SetHomeCityIntentService");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            // Posted as form pairs: session id plus the city under CityName.
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            String cityName = "";
            // Without the CITY_NAME extra an empty city name is posted.
            if (intent.hasExtra("CITY_NAME")) {
                cityName = intent.getStringExtra("CITY_NAME");
            }
            params.add(new BasicNameValuePair("CityName", cityName));
            String server_url = Constants.BASE_URL + "SetHomeCity";
            try {
                String jsonString = CommonFunctions.postData(server_url, params, getApplicationContext(), null);
                boolean responseIsOk = NewCommonFunctions.validateApiString(jsonString, "SetHomeCityIntentService", getApplicationContext(), true);
                if (!responseIsOk) {
                    Log.e(TAG, "ERROR IN MasterUploaderService on SetHomeCity validateApiString");
                } else {
                    // The local user record changes only after the server accepts the city, then
                    // it is persisted; the broadcast goes out even if the database write fails.
                    AppInstanceData.myUserInfo.setHomeCity(cityName);
                    if (!AppInstanceData.myFhDbHelper.updateUserData(AppInstanceData.myUserInfo)) {
                        Log.e(TAG, "ERROR updating from Json object to sql");
                    }
                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "SET_HOME_CITY");
                    getApplicationContext().sendBroadcast(broadcastIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on SetHomeCity");
            }
        }
    }
    //**********  END SET HOME CITY TASK  **********//

    //** change privacy status task **//
    public static class ChangePrivacyStatusIntentService extends IntentService {

        public ChangePrivacyStatusIntentService() {
            super("ChangePrivacyStatusIntentService");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            ArrayList<NameValuePair> params = new ArrayList<>();

            // Session id goes first, matching the other account-change services.
            params.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));

            // A missing IS_PRIVATE extra defaults to false, so the account is then made public.
            boolean newIsPrivateAccountValue = intent.getBooleanExtra("IS_PRIVATE", false);
            // The boolean is sent as "1" or "0", the same encoding used for the catch and pin
            // privacy fields.
            String newIsPrivateAccountValueString = newIsPrivateAccountValue ? "1" : "0";
            params.add(new BasicNameValuePair("IsPrivate", newIsPrivateAccountValueString));
            String server_url = Constants.BASE_URL + "ChangePrivacyStatus";
            try {
                String jsonString = CommonFunctions.postData(server_url, params, getApplicationContext(), null);
                boolean responseIsOk = NewCommonFunctions.validateApiString(jsonString, "ChangePrivacyStatusIntentService", getApplicationContext(), true);
                if (!responseIsOk) {
                    Log.e(TAG, "ERROR IN MasterUploaderService on ChangePrivacyStatus validateApiString");
                } else {
                    // In-memory and stored user data are updated only after the server accepts the
                    // change; the broadcast follows even if the database write fails.
                    AppInstanceData.myUserInfo.setIsPrivateAccount(newIsPrivateAccountValue);
                    if (!AppInstanceData.myFhDbHelper.updateUserData(AppInstanceData.myUserInfo)) {
                        Log.e(TAG, "ERROR updating from Json object to sql");
                    }
                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "CHANGE_PRIVACY_STATUS");
                    getApplicationContext().sendBroadcast(broadcastIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on ChangePrivacyStatus");
            }
        }
    }
    //**********  END CHANGE PRIVACY STATUS TASK  **********//

    //** Edit account for user task**//
    public static class EditAccountForUserIntentService extends IntentService {

        public EditAccountForUserIntentService() {
            super("EditAccountForUserIntentService");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            // Raised before any work so other code can see an edit in progress; it is lowered
            // after the response has been handled.
            AppInstanceData.isEditingAccountInfo = true;
            try {
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                entity.addPart("SessionID", new StringBody(AppInstanceData.myUserInfo.getUserSessionID()));
                entity.addPart("UserIDX", new StringBody(String.valueOf(AppInstanceData.myUserInfo.getUseridx())));

                // Date of birth and serial number are posted as empty strings on every call; only
                // the session, user index and optional image carry data.
                String userDobString = "";
                entity.addPart("UserDob", new StringBody(userDobString));

                entity.addPart("SonarSerialNumber", new StringBody(""));


                //image 1
                ByteArrayOutputStream outPutStream1 = new ByteArrayOutputStream();
                ByteArrayBody imageBin = null;
                // The new profile image comes from AppInstanceData.newProfileImageBitmap, not from
                // the Intent. It is encoded as JPEG at quality 100; without a bitmap no file part
                // is added and only the text fields are sent.
                if (AppInstanceData.newProfileImageBitmap != null) {
                    AppInstanceData.newProfileImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outPutStream1);
                    byte[] byteArray1 = outPutStream1.toByteArray();
                    imageBin = new ByteArrayBody(byteArray1, "filename.jpg");
                }
                if (imageBin != null) {
                    // Field ufile[] with a fixed upload file name; the name the server stores
                    // comes back under uploaded_images key 0.
                    entity.addPart("ufile[]", imageBin);
                }

                //end image 1

                //SOCKET FACTORY
                HttpClient httpclient = new DefaultHttpClient();
                // Registers a scheme named SSLSocketFactory on port 443 backed by the default SSL
                // socket factory; each multipart request in this class builds its own client this
                // way.
                httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
                //SOCKET FACTORY END


                String server_url = Constants.BASE_URL + "EditAccountForUser";


                HttpPost httpPost = new HttpPost(server_url);
                httpPost.setEntity(entity);

                // Blocking request on the IntentService worker thread; the body is then read in
                // full as UTF-8.
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), StandardCharsets.UTF_8));
                String sResponse;
                StringBuilder s = new StringBuilder();

                // readLine drops line breaks, so a multi-line body is joined into one string
                // before parsing.
                while ((sResponse = reader.readLine()) != null) {
                    s = s.append(sResponse);
                }
                // Validation decides whether any local state changes; on failure only a log line
                // is written and no broadcast is sent.
                boolean responseIsOk = NewCommonFunctions.validateApiString(s.toString(), "EditAccountForUserIntentService", getApplicationContext(), true);
                if (!responseIsOk) {
                    Log.e(TAG, "ERROR IN MasterUploaderService on EditAccountForUserIntentService validateApiString");
                } else {
                    // Stays empty when no image was stored, i.e. none was sent or the response had
                    // no uploaded_images key 0.
                    String uploadedProfileImageName = "";
                    try {
                        JSONObject fhApiResponseObject = new JSONObject(s.toString());
                        if (fhApiResponseObject.has("uploaded_images")) {
                            JSONObject uploadedImagesObject = fhApiResponseObject.getJSONObject("uploaded_images");
                            if (uploadedImagesObject.has("0")) {
                                uploadedProfileImageName = uploadedImagesObject.getString("0");

                            }
                        }
                    } catch (JSONException e) {
                        // A malformed body only loses the image name; the edit is still saved and
                        // reported as successful below.
                        e.printStackTrace();
                        Log.e(TAG, "JSON EXCEPTION ERROR IN MasterUploaderService on EditAccountForUser");
                    }

                    Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    broadcastIntent.putExtra("broadcastAction", "EDIT_ACCOUNT_INFO");
                    broadcastIntent.putExtra("DID_EDIT_ACCOUNT", true);
                    // Image fields are updated only when the server returned a stored name.
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(uploadedProfileImageName)) {
                        broadcastIntent.putExtra("NEW_PROFILE_IMAGE_NAME", uploadedProfileImageName);

                        AppInstanceData.myUserInfo.setUserProfileImage(uploadedProfileImageName);
                        // The thumbnail name is derived from the server's image name rather than
                        // read from the response.
                        AppInstanceData.myUserInfo.setUserProfileImageThumb(CommonFunctions.getBigThumbImageName(uploadedProfileImageName));

                        if (AppInstanceData.newProfileImageBitmap != null) {
                            // The bitmap is written to the cache directory under the server's
                            // name, so the file matches the name the user record now holds.
                            File profileImageFile = new File(CommonFunctions.getCacheDir(getApplication()), uploadedProfileImageName);

                            boolean wroteFileOk = NewCommonFunctions.writeFile(AppInstanceData.newProfileImageBitmap, profileImageFile);
                            if (wroteFileOk) {
                                // run() is called directly, so the insert happens on this worker
                                // thread and finishes before the bitmap is recycled below; started
                                // as a separate thread it would race with recycle.
                                CommonFunctions.InsertImageToDBThread addToDbThread = new CommonFunctions.InsertImageToDBThread(uploadedProfileImageName, AppInstanceData.newProfileImageBitmap);
                                addToDbThread.run();
                            }
                            // Recycling and then nulling the shared field means the next edit does
                            // not resend this image and no later code draws a freed bitmap.
                            AppInstanceData.newProfileImageBitmap.recycle();
                            AppInstanceData.newProfileImageBitmap = null;
                        }
                    }
                    // The user record is saved whether or not an image came back; the broadcast is
                    // sent after the save so receivers read the new values.
                    if (!AppInstanceData.myFhDbHelper.updateUserData(AppInstanceData.myUserInfo)) {
                        Log.e(TAG, "ERROR updating from Json object to sql");
                    }
                    getApplicationContext().sendBroadcast(broadcastIntent);
                }
                // Lowered once the response is handled, whether the server accepted the edit or
                // not.
                AppInstanceData.isEditingAccountInfo = false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on EditAccountForUser");
            }
        }
    }

    //**********  END EDIT ACCOUNT INFO FOR USER TASK  **********//

    //** update a catch on the server task**//
    public static class UpdateSingleCatchToServerIntentService extends IntentService {

        public UpdateSingleCatchToServerIntentService() {
            super("UpdateSingleCatchToServerIntentService");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            // Builds a multipart request from uploadingCatch, which getNextCatchAndUpload set
            // before starting this service. CatchIDX carries the server key that made the walker
            // choose update over upload.
            try {
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                //first add session id
                entity.addPart("SessionID", new StringBody(AppInstanceData.myUserInfo.getUserSessionID()));
                // The positive fkCatch identifies the server row to overwrite.
                entity.addPart("CatchIDX", new StringBody(String.valueOf(uploadingCatch.getFkCatch())));
                //next add all the rest of the parameters for the catch, first catchlocation name
                String catchLocationName = "";
                // A null or empty location name becomes an empty field rather than being left out,
                // so every text part is present in the request.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(uploadingCatch.getCatchLocationName())) {
                    catchLocationName = uploadingCatch.getCatchLocationName();

                }
                entity.addPart("CatchLocationName", new StringBody(catchLocationName));
                //next add catch lat
                entity.addPart("CatchLat", new StringBody(String.valueOf(uploadingCatch.getCatchLocation().latitude)));
                //next add catch lon
                entity.addPart("CatchLon", new StringBody(String.valueOf(uploadingCatch.getCatchLocation().longitude)));
                //next add fksecies
                entity.addPart("FkSpecies", new StringBody(String.valueOf(uploadingCatch.getSpeciesIdx())));
                //next add species name
                String speciesName = "";
                // Species and bait names are only null-checked; location and notes use the
                // non-empty check, but both give an empty field for a missing value.
                if (uploadingCatch.getSpeciesName() != null) {
                    speciesName = uploadingCatch.getSpeciesName();
                }
                entity.addPart("SpeciesName", new StringBody(speciesName));

                //next add fkbait
                entity.addPart("FkBait", new StringBody(String.valueOf(uploadingCatch.getBaitIdx())));
                //next add bait name
                String baitName = "";
                if (uploadingCatch.getBaitName() != null) {
                    baitName = uploadingCatch.getBaitName();
                }
                entity.addPart("BaitName", new StringBody(baitName));
                //next add weight
                entity.addPart("CatchWeight", new StringBody(String.valueOf(uploadingCatch.getCatchWeight())));
                //next add length
                entity.addPart("CatchLength", new StringBody(String.valueOf(uploadingCatch.getCatchLength())));
                //next add catch note
                String catchNote = "";
                if (CommonFunctions.checkForNonEmptyAndNonNullString(uploadingCatch.getCatchNotes())) {
                    catchNote = uploadingCatch.getCatchNotes();
                }
                entity.addPart("CatchNotes", new StringBody(catchNote));
                //next add isprivate
                String isPrivate = uploadingCatch.getIsPrivateCatch() ? "1" : "0";
                // Privacy flags are encoded as "1" or "0".
                entity.addPart("IsPrivate", new StringBody(isPrivate));
                //next add privatelocation
                String isPrivateLocation = uploadingCatch.getIsPrivateLocation() ? "1" : "0";
                entity.addPart("IsLocationPrivate", new StringBody(isPrivateLocation));
                /*get all the images and upload them:*/
                StringBody deleteAllImagesBody;
                // DeleteAllImages is "1" when the catch is flagged to drop its server images,
                // otherwise an empty string rather than "0".
                if (uploadingCatch.isDeleteAllImages) {
                    deleteAllImagesBody = new StringBody("1");
                } else {
                    deleteAllImagesBody = new StringBody("");
                }
                entity.addPart("DeleteAllImages", deleteAllImagesBody);
                //image 1
                ByteArrayOutputStream outPutStream1 = new ByteArrayOutputStream();
                ByteArrayBody imageBin1 = null;
                // Each of the four image slots is optional and independent: a null slot adds no
                // part, so ufile[0] and ufile[2] can be sent without ufile[1]. The index in each
                // field name ties an image to its slot.
                if (uploadingCatch.getFirstImage() != null) {
                    uploadingCatch.getFirstImage().compress(Bitmap.CompressFormat.JPEG, 100, outPutStream1);
                    byte[] byteArray1 = outPutStream1.toByteArray();
                    imageBin1 = new ByteArrayBody(byteArray1, "catchImage1.jpg");
                }
                if (imageBin1 != null) {
                    entity.addPart("ufile[0]", imageBin1);
                }
                //end image 1
                //image 2
                ByteArrayOutputStream outPutStream2 = new ByteArrayOutputStream();
                ByteArrayBody imageBin2 = null;
                // Second slot, encoded the same way as the first.
                if (uploadingCatch.getSecondImage() != null) {
                    uploadingCatch.getSecondImage().compress(Bitmap.CompressFormat.JPEG, 100, outPutStream2);
                    byte[] byteArray2 = outPutStream2.toByteArray();
                    imageBin2 = new ByteArrayBody(byteArray2, "catchImage2.jpg");
                }
                if (imageBin2 != null) {
                    entity.addPart("ufile[1]", imageBin2);
                }
                //end image 2
                //image 3
                ByteArrayOutputStream outPutStream3 = new ByteArrayOutputStream();
                ByteArrayBody imageBin3 = null;
                // Third slot, encoded the same way as the first.
                if (uploadingCatch.getThirdImage() != null) {
                    uploadingCatch.getThirdImage().compress(Bitmap.CompressFormat.JPEG, 100, outPutStream3);
                    byte[] byteArray3 = outPutStream3.toByteArray();
                    imageBin3 = new ByteArrayBody(byteArray3, "catchImage3.jpg");
                }
                if (imageBin3 != null) {
                    entity.addPart("ufile[2]", imageBin3);
                }
                //end image 3
                //image 4
                ByteArrayOutputStream outPutStream4 = new ByteArrayOutputStream();
                ByteArrayBody imageBin4 = null;
                // Fourth slot, encoded the same way as the first.
                if (uploadingCatch.getFourthImage() != null) {
                    uploadingCatch.getFourthImage().compress(Bitmap.CompressFormat.JPEG, 100, outPutStream4);
                    byte[] byteArray4 = outPutStream4.toByteArray();
                    imageBin4 = new ByteArrayBody(byteArray4, "catchImage4.jpg");
                }
                if (imageBin4 != null) {
                    entity.addPart("ufile[3]", imageBin4);
                }
                //end image 4
                /*end images to upload*/

                //SOCKET FACTORY
                HttpClient httpclient = new DefaultHttpClient();
                // Same SSL scheme registration as the other multipart requests.
                httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
                //SOCKET FACTORY END


                String server_url = Constants.BASE_URL + "UpdateCatch";

                HttpPost httpPost = new HttpPost(server_url);
                httpPost.setEntity(entity);

                // Blocking POST on the worker thread; the body is read fully before the connection
                // manager is shut down.
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), StandardCharsets.UTF_8));
                String sResponse;
                StringBuilder s = new StringBuilder();

                while ((sResponse = reader.readLine()) != null) {
                    s = s.append(sResponse);
                }
                String jsonString = s.toString();
                // Shuts down the client's connection manager once the body has been read,
                // releasing its connections; this client is not used again.
                httpclient.getConnectionManager().shutdown();
                // On rejection nothing is written locally and the walker still advances at the
                // end, so this catch is skipped for the rest of this run.
                boolean responseOk = NewCommonFunctions.validateApiString(jsonString, "UpdateSingleCatchToServerIntentService", getApplicationContext(), false);
                if (!responseOk) {
                    Log.e(TAG, "ERROR IN MasterUploaderService on UpdateCatch validateApiString");

                } else {
                    // The upload event is tracked before pk_catch is checked, so it is recorded
                    // even when the key turns out to be missing.
                    AppsFlyerUtils.trackUploadEvent(getApplicationContext(), "catch",
                            uploadingCatch.getCatchLocation().latitude,
                            uploadingCatch.getCatchLocation().longitude);
                    JSONObject fhApiResponseObject = new JSONObject(jsonString);
                    // Without pk_catch no local write happens, but the queue still advances.
                    if (!fhApiResponseObject.has("pk_catch")) {
                        Log.e(TAG, "ERROR IN MasterUploaderService on UpdateCatch no pk_catch");
                    } else {
                        String pkCatch = fhApiResponseObject.getString("pk_catch");
                        // The server key replaces the stored one; a non-numeric pk_catch throws
                        // NumberFormatException, which ends the run in the outer catch with the
                        // flag cleared.
                        uploadingCatch.setFkCatch(Integer.parseInt(pkCatch));
                        // Image names are copied into uploadingCatch before the database write, so
                        // the row stores the server's names.
                        if (CommonFunctions.checkForExistanceOfJsonObject(fhApiResponseObject, "uploaded_images")) {
                            addImageNamesToCatchData(fhApiResponseObject);
                        }

                        // Image columns are updated only when the row update succeeds.
                        if (!AppInstanceData.myFhDbHelper.updateNewlyUploadedCatch(uploadingCatch)) {
                            Log.e(TAG, "ERROR IN MasterUploaderService on UpdateCatch updateNewlyUploadedCatch");

                        } else {
                            AppInstanceData.myFhDbHelper.updateCatchImagesForCatchData(uploadingCatch);
                        }
                        // The image-name blob is looked up by the server key. Each stored name is
                        // decoded as UTF-8 and, when a matching file is still in the upload
                        // folder, that file is removed; the blob row is removed afterwards whether
                        // or not any files were found.
                        byte[] blobData = AppInstanceData.myFhDbHelper.getCatchImageArrayBlob(String.valueOf(uploadingCatch.getFkCatch()));
                        if (blobData != null) {
                            Object tempObject = NewCommonFunctions.deserializeObject(blobData);
                            // Exact class comparison: only an ImageNameArrayBlob itself is
                            // handled, not a subclass.
                            if (tempObject.getClass().equals(NewCommonFunctions.ImageNameArrayBlob.class)) {
                                NewCommonFunctions.ImageNameArrayBlob imageNameArrayBlob = (NewCommonFunctions.ImageNameArrayBlob) tempObject;
                                // Each of the four names is optional; a null byte array skips that
                                // slot.
                                if (imageNameArrayBlob.byteArrayForImageName1 != null) {
                                    //check if image exist in upload folder
                                    if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName1, StandardCharsets.UTF_8))) {
                                        NewCommonFunctions.removeUploadImages(new String(imageNameArrayBlob.byteArrayForImageName1, StandardCharsets.UTF_8));
                                    }
                                }
                                if (imageNameArrayBlob.byteArrayForImageName2 != null) {
                                    //check if image exist in upload folder
                                    if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName2, StandardCharsets.UTF_8))) {
                                        NewCommonFunctions.removeUploadImages(new String(imageNameArrayBlob.byteArrayForImageName2, StandardCharsets.UTF_8));
                                    }
                                }
                                if (imageNameArrayBlob.byteArrayForImageName3 != null) {
                                    //check if image exist in upload folder
                                    if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName3, StandardCharsets.UTF_8))) {
                                        NewCommonFunctions.removeUploadImages(new String(imageNameArrayBlob.byteArrayForImageName3, StandardCharsets.UTF_8));
                                    }
                                }
                                if (imageNameArrayBlob.byteArrayForImageName4 != null) {
                                    //check if image exist in upload folder
                                    if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName4, StandardCharsets.UTF_8))) {
                                        NewCommonFunctions.removeUploadImages(new String(imageNameArrayBlob.byteArrayForImageName4, StandardCharsets.UTF_8));
                                    }
                                }
                            }
                        }
                        // The blob is cleared by server key even when it held no files, so it is
                        // not processed again.
                        if (!AppInstanceData.myFhDbHelper.removeImageArrayBlobForFkCatch(String.valueOf(uploadingCatch.getFkCatch()))) {
                            Log.e(TAG, "ERROR IN MasterUploaderService on Clearing imagearrayblob for fkCatch");
                        }
                        // Drops the in-memory bitmaps once the server holds the images; they are
                        // not recycled here.
                        uploadingCatch.setFirstImage(null);
                        uploadingCatch.setSecondImage(null);
                        uploadingCatch.setThirdImage(null);
                        uploadingCatch.setFourthImage(null);
                    }
                }
                // Advances in every path that did not throw, including a rejected response or a
                // missing pk_catch, so one bad catch does not stall the queue.
                getNextCatchAndUpload(getApplicationContext(), false);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on UpdateCatch");
                // An exception stops the run without advancing; the remaining catches wait for the
                // next requestCatchUpload, which reloads its list from the database.
                isUploadingCatches = false;
            }
        }
    }
    //**********  END UPDATE SINGLE CATCH TO SERVER SERVER TASK  **********//

    //** update a pin on the server task**//
    public static class UpdateSinglePinToServerIntentService extends IntentService {

        public UpdateSinglePinToServerIntentService() {
            super("UpdateSinglePinToServerIntentService");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            // Builds the update request from uploadingPin, which getNextPinAndUpload set before
            // starting this service.
            try {
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                //first add session id
                entity.addPart("SessionID", new StringBody(AppInstanceData.myUserInfo.getUserSessionID()));
                //next add pinlocation name
                String pinLocationName = "";
                // A null or empty location name is sent as an empty field.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(uploadingPin.getPinLocationName())) {
                    pinLocationName = uploadingPin.getPinLocationName();
                }
                entity.addPart("LocationName", new StringBody(pinLocationName));
                //next add pinIDX
                String pkPin = uploadingPin.getFkPin();
                // PinIDX is the server key that made the walker choose update; the PinStatus part
                // added below is the constant "1" on every update.
                entity.addPart("PinIDX", new StringBody(pkPin));
                //next add pinlat
                entity.addPart("PinLat", new StringBody(String.valueOf(uploadingPin.getPinLocation().latitude)));
                //next add pin lon
                entity.addPart("PinLon", new StringBody(String.valueOf(uploadingPin.getPinLocation().longitude)));
                //next add pinStatus
                entity.addPart("PinStatus", new StringBody("1"));
                //next add pintype
                entity.addPart("PinType", new StringBody(String.valueOf(uploadingPin.getPinType())));
                //next add pinnote
                String catchNote = "";
                // A null or empty note is sent as an empty field.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(uploadingPin.getPinNotes())) {
                    catchNote = uploadingPin.getPinNotes();
                }
                entity.addPart("PinNote", new StringBody(catchNote));
                //next add isprivate
                String isPrivatePin = uploadingPin.getIsPrivate() ? "1" : "0";
                // The pin's privacy flag is sent as "1" or "0".
                entity.addPart("IsPrivate", new StringBody(isPrivatePin));

                /*get all the images and upload them:*/
                StringBody deleteAllImagesBody;
                // "1" asks the server to drop the pin's existing images; otherwise an empty string
                // is sent.
                if (uploadingPin.getIsDeletedAllImages()) {
                    deleteAllImagesBody = new StringBody("1");
                } else {
                    deleteAllImagesBody = new StringBody("");
                }
                entity.addPart("DeleteAllImages", deleteAllImagesBody);
                //image 1
                ByteArrayOutputStream outPutStream1 = new ByteArrayOutputStream();
                ByteArrayBody imageBin1 = null;
                // Pin images use field names pin_photo[0] to pin_photo[3]; a null slot adds no
                // part, so the remaining indices keep their slots.
                if (uploadingPin.getPinImage1() != null) {
                    uploadingPin.getPinImage1().compress(Bitmap.CompressFormat.JPEG, 100, outPutStream1);
                    byte[] byteArray1 = outPutStream1.toByteArray();
                    imageBin1 = new ByteArrayBody(byteArray1, "pinImage1.jpg");
                }
                if (imageBin1 != null) {
                    entity.addPart("pin_photo[0]", imageBin1);
                }
                //end image 1
                //image 2
                ByteArrayOutputStream outPutStream2 = new ByteArrayOutputStream();
                ByteArrayBody imageBin2 = null;
                if (uploadingPin.getPinImage2() != null) {
                    uploadingPin.getPinImage2().compress(Bitmap.CompressFormat.JPEG, 100, outPutStream2);
                    byte[] byteArray2 = outPutStream2.toByteArray();
                    imageBin2 = new ByteArrayBody(byteArray2, "pinImage2.jpg");
                }
                if (imageBin2 != null) {
                    entity.addPart("pin_photo[1]", imageBin2);
                }
                //end image 2
                //image 3
                ByteArrayOutputStream outPutStream3 = new ByteArrayOutputStream();
                ByteArrayBody imageBin3 = null;
                if (uploadingPin.getPinImage3() != null) {
                    uploadingPin.getPinImage3().compress(Bitmap.CompressFormat.JPEG, 100, outPutStream3);
                    byte[] byteArray3 = outPutStream3.toByteArray();
                    imageBin3 = new ByteArrayBody(byteArray3, "pinImage3.jpg");
                }
                if (imageBin3 != null) {
                    entity.addPart("pin_photo[2]", imageBin3);
                }
                //end image 3
                //image 4
                ByteArrayOutputStream outPutStream4 = new ByteArrayOutputStream();
                ByteArrayBody imageBin4 = null;
                if (uploadingPin.getPinImage4() != null) {
                    uploadingPin.getPinImage4().compress(Bitmap.CompressFormat.JPEG, 100, outPutStream4);
                    byte[] byteArray4 = outPutStream4.toByteArray();
                    imageBin4 = new ByteArrayBody(byteArray4, "pinImage4.jpg");
                }
                if (imageBin4 != null) {
                    entity.addPart("pin_photo[3]", imageBin4);
                }
                //end image 4
                /*end images to upload*/


                //SOCKET FACTORY
                HttpClient httpclient = new DefaultHttpClient();
                // Same SSL scheme registration as the other multipart requests.
                httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
                //SOCKET FACTORY END


                String server_url = Constants.BASE_URL + "UpdatePin";


                HttpPost httpPost = new HttpPost(server_url);
                httpPost.setEntity(entity);

                // Blocking POST on the worker thread; the whole body is read as UTF-8.
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), StandardCharsets.UTF_8));
                String sResponse;
                StringBuilder s = new StringBuilder();

                while ((sResponse = reader.readLine()) != null) {
                    s = s.append(sResponse);
                }
                String jsonString = s.toString();
                // A rejected response leaves the local pin unchanged, and the walker advances
                // below anyway.
                boolean responseOk = NewCommonFunctions.validateApiString(jsonString, "UpdateSinglePinToServerIntentService", getApplicationContext(), false);
                if (!responseOk) {
                    Log.e(TAG, "ERROR IN MasterUploaderService on UpdatePin validateApiString");

                } else {
                    // The upload event is tracked before pk_pin is checked.
                    AppsFlyerUtils.trackUploadEvent(getApplicationContext(), "pin",
                            uploadingPin.getPinLocation().latitude,
                            uploadingPin.getPinLocation().longitude);
                    JSONObject fhApiResponseObject = new JSONObject(jsonString);
                    if (!fhApiResponseObject.has("pk_pin")) {
                        Log.e(TAG, "ERROR IN MasterUploaderService on UpdatePin no pk_pin");
                    } else {

                        String pkPin2 = fhApiResponseObject.getString("pk_pin");
                        // The returned key is stored as the pin's server key and is used below to
                        // find its image blob.
                        uploadingPin.setFkPin(pkPin2);
                        // Called without first checking for uploaded_pin_images; the helper
                        // swallows a missing key, so the pin keeps its previous names.
                        addImageNamesToPinInfoModel(fhApiResponseObject);
                        // Written through addOrUpdatePin, while the new-pin service uses
                        // updateNewlyUploadedPin; image columns follow only when the write
                        // succeeds.
                        boolean addOrUpdatePinIsOk = AppInstanceData.myFhDbHelper.addOrUpdatePin(uploadingPin, 1, true, false);
                        if (!addOrUpdatePinIsOk) {
                            Log.e(TAG, "ERROR IN MasterUploaderService on UpdatePin addOrUpdatePin");
                        } else {
                            AppInstanceData.myFhDbHelper.updatePinImagesForPinInfoModel(uploadingPin);
                        }
                        // Same blob cleanup as the catch services, keyed by the pin's server key:
                        // each stored name whose file is still in the upload folder is removed.
                        byte[] blobData = AppInstanceData.myFhDbHelper.getImageArrayBlob(uploadingPin.getFkPin());
                        if (blobData != null) {
                            Object tempObject = NewCommonFunctions.deserializeObject(blobData);
                            // Exact class comparison, so only an ImageNameArrayBlob itself is
                            // handled.
                            if (tempObject.getClass().equals(NewCommonFunctions.ImageNameArrayBlob.class)) {
                                NewCommonFunctions.ImageNameArrayBlob imageNameArrayBlob = (NewCommonFunctions.ImageNameArrayBlob) tempObject;
                                if (imageNameArrayBlob.byteArrayForImageName1 != null) {
                                    //check if image exist in upload folder
                                    if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName1, StandardCharsets.UTF_8))) {
                                        NewCommonFunctions.removeUploadImages(new String(imageNameArrayBlob.byteArrayForImageName1, StandardCharsets.UTF_8));
                                    }
                                }
                                if (imageNameArrayBlob.byteArrayForImageName2 != null) {
                                    //check if image exist in upload folder
                                    if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName2, StandardCharsets.UTF_8))) {
                                        NewCommonFunctions.removeUploadImages(new String(imageNameArrayBlob.byteArrayForImageName2, StandardCharsets.UTF_8));
                                    }
                                }
                                if (imageNameArrayBlob.byteArrayForImageName3 != null) {
                                    //check if image exist in upload folder
                                    if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName3, StandardCharsets.UTF_8))) {
                                        NewCommonFunctions.removeUploadImages(new String(imageNameArrayBlob.byteArrayForImageName3, StandardCharsets.UTF_8));
                                    }
                                }
                                if (imageNameArrayBlob.byteArrayForImageName4 != null) {
                                    //check if image exist in upload folder
                                    if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName4, StandardCharsets.UTF_8))) {
                                        NewCommonFunctions.removeUploadImages(new String(imageNameArrayBlob.byteArrayForImageName4, StandardCharsets.UTF_8));
                                    }
                                }
                            }
                        }
                        // The blob is cleared by server key after its files have been handled.
                        if (!AppInstanceData.myFhDbHelper.removeImageArrayBlobForFkPin(uploadingPin.getFkPin())) {
                            Log.e(TAG, "ERROR IN MasterUploaderService on Clearing imagearrayblob for fkpin");
                        }
                        // Drops the in-memory bitmaps without recycling them.
                        uploadingPin.setPinImage1(null);
                        uploadingPin.setPinImage2(null);
                        uploadingPin.setPinImage3(null);
                        uploadingPin.setPinImage4(null);

                    }
                }
                // Advances in every non-throwing path, so a rejected pin does not stall the queue.
                getNextPinAndUpload(false);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on UpdatePin");
                // An exception ends the run without advancing; the next requestPinUpload reloads
                // pending pins.
                isUploadingPins = false;
            }
        }
    }

    //**********  END UPDATE SINGLE PIN SERVER TASK  **********//

    //** send a new  catch  to server task**//
    public static class SendSingleCatchToServerIntentService extends IntentService {

        public SendSingleCatchToServerIntentService() {
            super("SendSingleCatchToServerIntentService");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            // Same multipart layout as the catch update minus CatchIDX and DeleteAllImages, posted
            // to UploadNewCatch; the reply's pk_catch becomes the catch's server key.
            try {
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                //first add session id
                entity.addPart("SessionID", new StringBody(AppInstanceData.myUserInfo.getUserSessionID()));
                //next add all the rest of the parameters for the catch, first catchlocation name
                String catchLocationName = "";
                // A null or empty location name is sent as an empty field.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(uploadingCatch.getCatchLocationName())) {
                    catchLocationName = uploadingCatch.getCatchLocationName();

                }
                entity.addPart("CatchLocationName", new StringBody(catchLocationName));
                //next add catch lat
                entity.addPart("CatchLat", new StringBody(String.valueOf(uploadingCatch.getCatchLocation().latitude)));
                //next add catch lon
                entity.addPart("CatchLon", new StringBody(String.valueOf(uploadingCatch.getCatchLocation().longitude)));
                //next add fksecies
                entity.addPart("FkSpecies", new StringBody(String.valueOf(uploadingCatch.getSpeciesIdx())));
                //next add species name
                String speciesName = "";
                // A null species or bait name is sent as an empty field.
                if (uploadingCatch.getSpeciesName() != null) {
                    speciesName = uploadingCatch.getSpeciesName();
                }
                entity.addPart("SpeciesName", new StringBody(speciesName));

                //next add fkbait
                entity.addPart("FkBait", new StringBody(String.valueOf(uploadingCatch.getBaitIdx())));
                //next add bait name
                String baitName = "";
                if (uploadingCatch.getBaitName() != null) {
                    baitName = uploadingCatch.getBaitName();
                }
                entity.addPart("BaitName", new StringBody(baitName));
                //next add weight
                entity.addPart("CatchWeight", new StringBody(String.valueOf(uploadingCatch.getCatchWeight())));
                //next add length
                entity.addPart("CatchLength", new StringBody(String.valueOf(uploadingCatch.getCatchLength())));
                //next add catch note
                String catchNote = "";
                // A null or empty note is sent as an empty field; privacy flags follow as "1" or
                // "0".
                if (CommonFunctions.checkForNonEmptyAndNonNullString(uploadingCatch.getCatchNotes())) {
                    catchNote = uploadingCatch.getCatchNotes();
                }
                entity.addPart("CatchNotes", new StringBody(catchNote));
                //next add isprivate
                String isPrivate = uploadingCatch.getIsPrivateCatch() ? "1" : "0";
                entity.addPart("IsPrivate", new StringBody(isPrivate));
                //next add privatelocation
                String isPrivateLocation = uploadingCatch.getIsPrivateLocation() ? "1" : "0";
                entity.addPart("IsLocationPrivate", new StringBody(isPrivateLocation));
                /*get all the images and upload them:*/
                //image 1
                ByteArrayOutputStream outPutStream1 = new ByteArrayOutputStream();
                ByteArrayBody imageBin1 = null;
                // Up to four optional JPEG parts named ufile[0] to ufile[3]; a null slot adds
                // nothing.
                if (uploadingCatch.getFirstImage() != null) {
                    uploadingCatch.getFirstImage().compress(Bitmap.CompressFormat.JPEG, 100, outPutStream1);
                    byte[] byteArray1 = outPutStream1.toByteArray();
                    imageBin1 = new ByteArrayBody(byteArray1, "catchImage1.jpg");
                }
                if (imageBin1 != null) {
                    entity.addPart("ufile[0]", imageBin1);
                }
                //end image 1
                //image 2
                ByteArrayOutputStream outPutStream2 = new ByteArrayOutputStream();
                ByteArrayBody imageBin2 = null;
                if (uploadingCatch.getSecondImage() != null) {
                    uploadingCatch.getSecondImage().compress(Bitmap.CompressFormat.JPEG, 100, outPutStream2);
                    byte[] byteArray2 = outPutStream2.toByteArray();
                    imageBin2 = new ByteArrayBody(byteArray2, "catchImage2.jpg");
                }
                if (imageBin2 != null) {
                    entity.addPart("ufile[1]", imageBin2);
                }
                //end image 2
                //image 3
                ByteArrayOutputStream outPutStream3 = new ByteArrayOutputStream();
                ByteArrayBody imageBin3 = null;
                if (uploadingCatch.getThirdImage() != null) {
                    uploadingCatch.getThirdImage().compress(Bitmap.CompressFormat.JPEG, 100, outPutStream3);
                    byte[] byteArray3 = outPutStream3.toByteArray();
                    imageBin3 = new ByteArrayBody(byteArray3, "catchImage3.jpg");
                }
                if (imageBin3 != null) {
                    entity.addPart("ufile[2]", imageBin3);
                }
                //end image 3
                //image 4
                ByteArrayOutputStream outPutStream4 = new ByteArrayOutputStream();
                ByteArrayBody imageBin4 = null;
                if (uploadingCatch.getFourthImage() != null) {
                    uploadingCatch.getFourthImage().compress(Bitmap.CompressFormat.JPEG, 100, outPutStream4);
                    byte[] byteArray4 = outPutStream4.toByteArray();
                    imageBin4 = new ByteArrayBody(byteArray4, "catchImage4.jpg");
                }
                if (imageBin4 != null) {
                    entity.addPart("ufile[3]", imageBin4);
                }
                //end image 4
                /*end images to upload*/

                //SOCKET FACTORY
                HttpClient httpclient = new DefaultHttpClient();
                // Same SSL scheme registration as the other multipart requests.
                httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
                //SOCKET FACTORY END


                String server_url = Constants.BASE_URL + "UploadNewCatch";

                HttpPost httpPost = new HttpPost(server_url);
                httpPost.setEntity(entity);

                // Blocking POST on the worker thread; the body is read fully before shutdown.
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), StandardCharsets.UTF_8));
                String sResponse;
                StringBuilder s = new StringBuilder();

                while ((sResponse = reader.readLine()) != null) {
                    s = s.append(sResponse);
                }
                String jsonString = s.toString();
                // Releases the client's connections once the body has been read.
                httpclient.getConnectionManager().shutdown();
                boolean responseOk = NewCommonFunctions.validateApiString(jsonString, "SendSingleCatchToServerIntentService", getApplicationContext(), false);
                // On rejection the catch keeps its local state and the walker still advances.
                if (!responseOk) {
                    Log.e(TAG, "ERROR IN MasterUploaderService on UploadNewCatch validateApiString");

                } else {
                    // The upload event is tracked before pk_catch is checked.
                    AppsFlyerUtils.trackUploadEvent(getApplicationContext(), "catch",
                            uploadingCatch.getCatchLocation().latitude,
                            uploadingCatch.getCatchLocation().longitude);
                    JSONObject fhApiResponseObject = new JSONObject(jsonString);
                    if (!fhApiResponseObject.has("pk_catch")) {
                        Log.e(TAG, "ERROR IN MasterUploaderService on UploadNewCatch no pk_catch");
                    } else {
                        String pkCatch = fhApiResponseObject.getString("pk_catch");
                        // From here on the catch carries the server key, so the blob lookup and
                        // cleanup below use it; a non-numeric value throws into the outer catch.
                        uploadingCatch.setFkCatch(Integer.parseInt(pkCatch));
                        // Server image names are copied only when the response holds an
                        // uploaded_images object.
                        if (CommonFunctions.checkForExistanceOfJsonObject(fhApiResponseObject, "uploaded_images")) {
                            addImageNamesToCatchData(fhApiResponseObject);
                        }
                        // Image columns are written only when the row update succeeds.
                        if (!AppInstanceData.myFhDbHelper.updateNewlyUploadedCatch(uploadingCatch)) {
                            Log.e(TAG, "ERROR IN MasterUploaderService on UploadNewCatch updateNewlyUploadedCatch");
                        } else {
                            AppInstanceData.myFhDbHelper.updateCatchImagesForCatchData(uploadingCatch);
                        }
                        // Same blob cleanup as the catch update: stored names whose files are
                        // still in the upload folder are removed, then the blob row itself.
                        byte[] blobData = AppInstanceData.myFhDbHelper.getCatchImageArrayBlob(String.valueOf(uploadingCatch.getFkCatch()));
                        if (blobData != null) {
                            Object tempObject = NewCommonFunctions.deserializeObject(blobData);
                            // Exact class comparison, so only an ImageNameArrayBlob itself is
                            // handled.
                            if (tempObject.getClass().equals(NewCommonFunctions.ImageNameArrayBlob.class)) {
                                NewCommonFunctions.ImageNameArrayBlob imageNameArrayBlob = (NewCommonFunctions.ImageNameArrayBlob) tempObject;
                                if (imageNameArrayBlob.byteArrayForImageName1 != null) {
                                    //check if image exist in upload folder
                                    if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName1, StandardCharsets.UTF_8))) {
                                        NewCommonFunctions.removeUploadImages(new String(imageNameArrayBlob.byteArrayForImageName1, StandardCharsets.UTF_8));
                                    }
                                }
                                if (imageNameArrayBlob.byteArrayForImageName2 != null) {
                                    //check if image exist in upload folder
                                    if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName2, StandardCharsets.UTF_8))) {
                                        NewCommonFunctions.removeUploadImages(new String(imageNameArrayBlob.byteArrayForImageName2, StandardCharsets.UTF_8));
                                    }
                                }
                                if (imageNameArrayBlob.byteArrayForImageName3 != null) {
                                    //check if image exist in upload folder
                                    if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName3, StandardCharsets.UTF_8))) {
                                        NewCommonFunctions.removeUploadImages(new String(imageNameArrayBlob.byteArrayForImageName3, StandardCharsets.UTF_8));
                                    }
                                }
                                if (imageNameArrayBlob.byteArrayForImageName4 != null) {
                                    //check if image exist in upload folder
                                    if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName4, StandardCharsets.UTF_8))) {
                                        NewCommonFunctions.removeUploadImages(new String(imageNameArrayBlob.byteArrayForImageName4, StandardCharsets.UTF_8));
                                    }
                                }
                            }
                        }
                        // The blob row is cleared by server key even when it held no files.
                        if (!AppInstanceData.myFhDbHelper.removeImageArrayBlobForFkCatch(String.valueOf(uploadingCatch.getFkCatch()))) {
                            Log.e(TAG, "ERROR IN MasterUploaderService on Clearing imagearrayblob for fkCatch");
                        }

                        // Clears the four in-memory images once the server holds them; the bitmaps
                        // are not recycled.
                        uploadingCatch.getFirstImage();
                        uploadingCatch.setFirstImage(null);
                        uploadingCatch.getSecondImage();
                        uploadingCatch.setSecondImage(null);
                        uploadingCatch.getThirdImage();
                        uploadingCatch.setThirdImage(null);
                        uploadingCatch.getFourthImage();
                        uploadingCatch.setFourthImage(null);

                    }
                }
                // Advances in every non-throwing path, so one failed catch does not stall the
                // queue.
                getNextCatchAndUpload(getApplicationContext(), false);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on UploadNewCatch");
                // An exception ends the run without advancing; the next requestCatchUpload reloads
                // pending catches.
                isUploadingCatches = false;
            }
        }
    }
    //**********  END SEND SINGLE CATCH TO SERVER SERVER TASK  **********//

    //** send a new  pin  to server task**//
    public static class SendSinglePinToServerIntentService extends IntentService {

        public SendSinglePinToServerIntentService() {
            super("SendSinglePinToServerIntentService");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            try {
                // Posts a new pin to UploadNewPin with the same fields as the update minus PinIDX,
                // PinStatus and DeleteAllImages, plus ImageNames.
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);


                //first add session id
                entity.addPart("SessionID", new StringBody(AppInstanceData.myUserInfo.getUserSessionID()));
                //next add pinlocation name
                String pinLocationName = "";
                // A null or empty location name is sent as an empty field.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(uploadingPin.getPinLocationName())) {
                    pinLocationName = uploadingPin.getPinLocationName();
                }
                entity.addPart("LocationName", new StringBody(pinLocationName));

                //next add pinlat
                entity.addPart("PinLat", new StringBody(String.valueOf(uploadingPin.getPinLocation().latitude)));
                //next add pin lon
                entity.addPart("PinLon", new StringBody(String.valueOf(uploadingPin.getPinLocation().longitude)));
                //next add pintype
                entity.addPart("PinType", new StringBody(String.valueOf(uploadingPin.getPinType())));
                //next add pinnote
                String catchNote = "";
                // A null or empty note is sent as an empty field.
                if (CommonFunctions.checkForNonEmptyAndNonNullString(uploadingPin.getPinNotes())) {
                    catchNote = uploadingPin.getPinNotes();
                }
                entity.addPart("PinNote", new StringBody(catchNote));
                //next add isprivate
                String isPrivatePin = uploadingPin.getIsPrivate() ? "1" : "0";
                // Privacy is sent as "1" or "0".
                entity.addPart("IsPrivate", new StringBody(isPrivatePin));

                // Stays empty when no temporary names are stored, so ImageNames is then sent as an
                // empty string.
                String pinImageNamesJsonString = "";
                // Temporary image names are keyed by the local pin key, because a new pin has no
                // server key yet. They are sent as a JSON array string, e.g. ["p1.jpg","p2.jpg"]
                // for two names, and deleted from the temporary table as soon as they are read,
                // before the request goes out.
                ArrayList<String> pinImageNamesArray = AppInstanceData.myFhDbHelper.getTempPinImageNames(String.valueOf(uploadingPin.getPkMyPins()));
                if (pinImageNamesArray != null) {
                    if (pinImageNamesArray.size() > 0) {
                        JSONArray pinImageNamesJsonArray = new JSONArray(pinImageNamesArray);
                        pinImageNamesJsonString = String.valueOf(pinImageNamesJsonArray);
                        if (!AppInstanceData.myFhDbHelper.deleteTempPinImageNames(String.valueOf(uploadingPin.getPkMyPins()))) {
                            Log.e(TAG, "ErrorDialog occure while trying to upload pin");
                        }
                    }
                }
                entity.addPart("ImageNames", new StringBody(pinImageNamesJsonString));
                //image 1
                ByteArrayOutputStream outPutStream1 = new ByteArrayOutputStream();
                ByteArrayBody imageBin1 = null;
                // Pin images use field names pin_photo[0] to pin_photo[3]; each null slot adds no
                // part.
                if (uploadingPin.getPinImage1() != null) {
                    uploadingPin.getPinImage1().compress(Bitmap.CompressFormat.JPEG, 100, outPutStream1);
                    byte[] byteArray1 = outPutStream1.toByteArray();
                    imageBin1 = new ByteArrayBody(byteArray1, "pinImage1.jpg");
                }
                if (imageBin1 != null) {
                    entity.addPart("pin_photo[0]", imageBin1);
                }
                //end image 1
                //image 2
                ByteArrayOutputStream outPutStream2 = new ByteArrayOutputStream();
                ByteArrayBody imageBin2 = null;
                if (uploadingPin.getPinImage2() != null) {
                    uploadingPin.getPinImage2().compress(Bitmap.CompressFormat.JPEG, 100, outPutStream2);
                    byte[] byteArray2 = outPutStream2.toByteArray();
                    imageBin2 = new ByteArrayBody(byteArray2, "pinImage2.jpg");
                }
                if (imageBin2 != null) {
                    entity.addPart("pin_photo[1]", imageBin2);
                }
                //end image 2
                //image 3
                ByteArrayOutputStream outPutStream3 = new ByteArrayOutputStream();
                ByteArrayBody imageBin3 = null;
                if (uploadingPin.getPinImage3() != null) {
                    uploadingPin.getPinImage3().compress(Bitmap.CompressFormat.JPEG, 100, outPutStream3);
                    byte[] byteArray3 = outPutStream3.toByteArray();
                    imageBin3 = new ByteArrayBody(byteArray3, "pinImage3.jpg");
                }
                if (imageBin3 != null) {
                    entity.addPart("pin_photo[2]", imageBin3);
                }
                //end image 3
                //image 4
                ByteArrayOutputStream outPutStream4 = new ByteArrayOutputStream();
                ByteArrayBody imageBin4 = null;
                if (uploadingPin.getPinImage4() != null) {
                    uploadingPin.getPinImage4().compress(Bitmap.CompressFormat.JPEG, 100, outPutStream4);
                    byte[] byteArray4 = outPutStream4.toByteArray();
                    imageBin4 = new ByteArrayBody(byteArray4, "pinImage4.jpg");
                }
                if (imageBin4 != null) {
                    entity.addPart("pin_photo[3]", imageBin4);
                }
                //end image 4
                /*end images to upload*/

                //SOCKET FACTORY
                HttpClient httpclient = new DefaultHttpClient();
                // Same SSL scheme registration as the other multipart requests.
                httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
                //SOCKET FACTORY END


                String server_url = Constants.BASE_URL + "UploadNewPin";


                HttpPost httpPost = new HttpPost(server_url);
                httpPost.setEntity(entity);

                // Blocking POST on the worker thread; the body is read as UTF-8.
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), StandardCharsets.UTF_8));
                String sResponse;
                StringBuilder s = new StringBuilder();

                while ((sResponse = reader.readLine()) != null) {
                    s = s.append(sResponse);
                }
                String jsonString = s.toString();
                // A rejected response leaves the pin unchanged locally and the walker advances
                // anyway.
                boolean responseOk = NewCommonFunctions.validateApiString(jsonString, "SendSinglePinToServerIntentService", getApplicationContext(), false);
                if (!responseOk) {
                    Log.e(TAG, "ERROR IN MasterUploaderService on UploadNewPin validateApiString");

                } else {
                    // The upload event is tracked before pk_pin is checked.
                    AppsFlyerUtils.trackUploadEvent(getApplicationContext(), "pin",
                            uploadingPin.getPinLocation().latitude,
                            uploadingPin.getPinLocation().longitude);
                    JSONObject fhApiResponseObject = new JSONObject(jsonString);
                    if (!fhApiResponseObject.has("pk_pin")) {
                        Log.e(TAG, "ERROR IN MasterUploaderService on UploadNewPin no pk_pin");
                    } else {

                        String pkPin2 = fhApiResponseObject.getString("pk_pin");
                        // The server key becomes the pin's FkPin, so a later requestPinUpload
                        // routes this pin to update rather than upload.
                        uploadingPin.setFkPin(pkPin2);
                        // Server image names are copied only when the response holds an
                        // uploaded_pin_images object.
                        if (CommonFunctions.checkForExistanceOfJsonObject(fhApiResponseObject, "uploaded_pin_images")) {
                            addImageNamesToPinInfoModel(fhApiResponseObject);
                        }
                        // Image columns are written only when the row update succeeds.
                        if (!AppInstanceData.myFhDbHelper.updateNewlyUploadedPin(uploadingPin)) {
                            Log.e(TAG, "ERROR IN MasterUploaderService on UploadNewPin updateNewlyUploadedPin");
                        } else {
                            AppInstanceData.myFhDbHelper.updatePinImagesForPinInfoModel(uploadingPin);
                        }
                        // Same blob cleanup as the update service, keyed by the new server key.
                        byte[] blobData = AppInstanceData.myFhDbHelper.getImageArrayBlob(uploadingPin.getFkPin());
                        if (blobData != null) {
                            Object tempObject = NewCommonFunctions.deserializeObject(blobData);
                            // Exact class comparison, so only an ImageNameArrayBlob itself is
                            // handled.
                            if (tempObject.getClass().equals(NewCommonFunctions.ImageNameArrayBlob.class)) {
                                NewCommonFunctions.ImageNameArrayBlob imageNameArrayBlob = (NewCommonFunctions.ImageNameArrayBlob) tempObject;
                                if (imageNameArrayBlob.byteArrayForImageName1 != null) {
                                    //check if image exist in upload folder
                                    if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName1, StandardCharsets.UTF_8))) {
                                        NewCommonFunctions.removeUploadImages(new String(imageNameArrayBlob.byteArrayForImageName1, StandardCharsets.UTF_8));
                                    }
                                }
                                if (imageNameArrayBlob.byteArrayForImageName2 != null) {
                                    //check if image exist in upload folder
                                    if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName2, StandardCharsets.UTF_8))) {
                                        NewCommonFunctions.removeUploadImages(new String(imageNameArrayBlob.byteArrayForImageName2, StandardCharsets.UTF_8));
                                    }
                                }
                                if (imageNameArrayBlob.byteArrayForImageName3 != null) {
                                    //check if image exist in upload folder
                                    if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName3, StandardCharsets.UTF_8))) {
                                        NewCommonFunctions.removeUploadImages(new String(imageNameArrayBlob.byteArrayForImageName3, StandardCharsets.UTF_8));
                                    }
                                }
                                if (imageNameArrayBlob.byteArrayForImageName4 != null) {
                                    //check if image exist in upload folder
                                    if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName4, StandardCharsets.UTF_8))) {
                                        NewCommonFunctions.removeUploadImages(new String(imageNameArrayBlob.byteArrayForImageName4, StandardCharsets.UTF_8));
                                    }
                                }
                            }
                        }
                        // The blob row is cleared by server key after its files have been handled.
                        if (!AppInstanceData.myFhDbHelper.removeImageArrayBlobForFkPin(uploadingPin.getFkPin())) {
                            Log.e(TAG, "ERROR IN MasterUploaderService on Clearing imagearrayblob for fkpin");
                        }
                        // Unlike the other upload services, these bitmaps are recycled before
                        // being cleared, freeing their pixel memory at once; nothing may draw them
                        // after this.
                        if (uploadingPin.getPinImage1() != null) {
                            uploadingPin.getPinImage1().recycle();
                        }
                        uploadingPin.setPinImage1(null);
                        if (uploadingPin.getPinImage2() != null) {
                            uploadingPin.getPinImage2().recycle();
                        }
                        uploadingPin.setPinImage2(null);
                        if (uploadingPin.getPinImage3() != null) {
                            uploadingPin.getPinImage3().recycle();
                        }
                        uploadingPin.setPinImage3(null);
                        if (uploadingPin.getPinImage4() != null) {
                            uploadingPin.getPinImage4().recycle();
                        }
                        uploadingPin.setPinImage4(null);

                    }
                }
                // Advances in every non-throwing path, so a rejected pin does not stall the queue.
                getNextPinAndUpload(false);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on UploadNewPin");
                // An exception ends the run without advancing; the next requestPinUpload reloads
                // pending pins.
                isUploadingPins = false;
            }
        }
    }
    //**********  END SEND SINGLE PIN SERVER TASK  **********//

    //** send a new share to server task**//
    public static class SendSingleShareToServerIntentService extends IntentService {

        public SendSingleShareToServerIntentService() {
            super("SendSingleShareToServerIntentService");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            try {
                // Sends one ShareData as the shared object's type, the shared item's index and the
                // share type, each as decimal text.
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                //first add session id
                entity.addPart("SessionID", new StringBody(AppInstanceData.myUserInfo.getUserSessionID()));
                //next add shared object type
                entity.addPart("ShareObjectType", new StringBody(String.valueOf(uploadingShareData.sharedObjectType)));
                //next add shared object idx
                entity.addPart("ShareObjectIDX", new StringBody(String.valueOf(uploadingShareData.shareIDX)));

                //next add share type
                entity.addPart("ShareType", new StringBody(String.valueOf(uploadingShareData.shareType)));

                //SOCKET FACTORY
                HttpClient httpclient = new DefaultHttpClient();
                // Same SSL scheme registration as the other multipart requests.
                httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
                //SOCKET FACTORY END

                String server_url = Constants.BASE_URL + "UploadShare";

                HttpPost httpPost = new HttpPost(server_url);
                httpPost.setEntity(entity);

                // Blocking POST on the worker thread; the body is read fully as UTF-8.
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), StandardCharsets.UTF_8));
                String sResponse;
                StringBuilder s = new StringBuilder();

                while ((sResponse = reader.readLine()) != null) {
                    s = s.append(sResponse);
                }
                String jsonString = s.toString();
                // A rejected response leaves the share at its local status and the walker advances
                // anyway.
                boolean responseOk = NewCommonFunctions.validateApiString(jsonString, "SendSingleShareToServerIntentService", getApplicationContext(), false);
                if (!responseOk) {
                    Log.e(TAG, "ERROR IN MasterUploaderService on UploadNewShare validateApiString");
                } else {
                    JSONObject fhApiResponseObject = new JSONObject(jsonString);
                    // share_data must exist and be an object; both failure branches log the same
                    // message.
                    if (!fhApiResponseObject.has("share_data")) {
                        Log.e(TAG, "ERROR IN MasterUploaderService on SendSingleShareToServerIntentService no Share object");
                    } else {
                        if (CommonFunctions.checkForExistanceOfJsonObject(fhApiResponseObject, "share_data")) {
                            JSONObject ShareObj = fhApiResponseObject.getJSONObject("share_data");
                            // pk_share must be present inside share_data before the local row is
                            // touched.
                            if (!CommonFunctions.checkForExistanceOfJsonStringObject(ShareObj, "pk_share")) {
                                Log.e(TAG, "ERROR IN MasterUploaderService on SendSingleShareToServerIntentService no pk_share");
                            } else {
                                String pkShare = ShareObj.getString("pk_share");
                                // pk_share arrives as a string and is parsed to int; the row is
                                // then stored with status 1, while requestShareUpload asks for
                                // status 0 rows.
                                uploadingShareData.fkShare = Integer.parseInt(pkShare);
                                uploadingShareData.submissionStatus = 1;
                                if (!AppInstanceData.myFhDbHelper.updateShareInShareTable(uploadingShareData)) {
                                    Log.e(TAG, "ERROR IN MasterUploaderService on SendSingleShareToServerIntentService  - update share to sqlite");
                                }
                            }
                        } else {
                            Log.e(TAG, "ERROR IN MasterUploaderService on SendSingleShareToServerIntentService no Share object");
                        }
                    }
                }
                // The flag stays set while advancing. getNextShareAndUpload clears it once the
                // list is drained.
                getNextShareAndUpload(false);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on SendSingleShareToServerIntentService");
                // An exception ends the run without advancing; the next requestShareUpload reloads
                // its list.
                isUploadingShares = false;
            }
        }
    }
    //**********  END SEND SINGLE SHARE TO SERVER SERVER TASK  **********//

    //** send a new sonar usage to server task**//
    public static class SendSingleSonarUsageToServerJobIntentService extends JobIntentService {
        /**
         * Job id for this service; must differ from the other JobIntentService ids in this class.
         */
        private static final int JOB_ID = 8002;

        /**
         * Convenience method for enqueuing work in to this service.
         */
        public static void enqueueWork(Context context, Intent intent) {
            Timber.d("SendSingleSonarUsageToServerJobIntentService");
            enqueueWork(context, SendSingleSonarUsageToServerJobIntentService.class, JOB_ID, intent);
        }

        @Override
        protected void onHandleWork(@NonNull Intent intent) {
            try {
                // Builds the request from uploadingSonarUsageDataRow, set by
                // getNextSonarUsageAndUpload; numeric fields are sent as String.valueOf of their
                // values.
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                //first add session id
                entity.addPart("SessionID", new StringBody(AppInstanceData.myUserInfo.getUserSessionID()));
                entity.addPart("fkUser", new StringBody(String.valueOf(uploadingSonarUsageDataRow.fkUser)));
                entity.addPart("sonarVersion", new StringBody(uploadingSonarUsageDataRow.sonarVersion));
                entity.addPart("sonarMacAddress", new StringBody(uploadingSonarUsageDataRow.sonarMacAddress));
                entity.addPart("sonarStartTimestamp", new StringBody(String.valueOf(uploadingSonarUsageDataRow.sonarStartTimestamp)));

                // A stop timestamp of 0 or less is sent as an empty field instead of a number: 0
                // gives "" while 1234.5 gives "1234.5".
                String sonarStopTimestamp = "";
                if (uploadingSonarUsageDataRow.sonarStopTimestamp > 0) {
                    sonarStopTimestamp = String.valueOf(uploadingSonarUsageDataRow.sonarStopTimestamp);
                }
                entity.addPart("sonarStopTimestamp", new StringBody(sonarStopTimestamp));

                // A null or empty mode is sent as an empty field.
                String sonarMode = "";
                if (CommonFunctions.checkForNonEmptyAndNonNullString(uploadingSonarUsageDataRow.sonarMode)) {
                    sonarMode = uploadingSonarUsageDataRow.sonarMode;
                }
                entity.addPart("sonarMode", new StringBody(sonarMode));

                // A null or empty status is sent as an empty field.
                String sonarStatus = "";
                if (CommonFunctions.checkForNonEmptyAndNonNullString(uploadingSonarUsageDataRow.sonarStatus)) {
                    sonarStatus = uploadingSonarUsageDataRow.sonarStatus;
                }
                entity.addPart("sonarStatus", new StringBody(sonarStatus));

                //SOCKET FACTORY
                HttpClient httpclient = new DefaultHttpClient();
                // Same SSL scheme registration as the other multipart requests.
                httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
                //SOCKET FACTORY END

                String server_url = Constants.BASE_URL + "UploadSonarUsage";

                HttpPost httpPost = new HttpPost(server_url);
                httpPost.setEntity(entity);

                // Blocking POST on the job's worker thread; the body is read fully as UTF-8.
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), StandardCharsets.UTF_8));
                String sResponse;
                StringBuilder s = new StringBuilder();

                while ((sResponse = reader.readLine()) != null) {
                    s = s.append(sResponse);
                }
                String jsonString = s.toString();
                // The raw response is logged before validation.
                Timber.d(jsonString);
                boolean responseOk = NewCommonFunctions.validateApiString(jsonString, "SendSingleSonarUsageToServerIntentService", getApplicationContext(), false);
                if (!responseOk) {
                    Timber.e("ERROR IN MasterUploaderService on SendSingleSonarUsageToServerIntentService validateApiString");
                } else {
                    JSONObject fhApiResponseObject = new JSONObject(jsonString);
                    // The server key is stored on the row with status 1 and written back; a
                    // response without it is logged and the row is left as it was.
                    if (CommonFunctions.checkForExistanceOfJsonStringObject(fhApiResponseObject, "fkSonarUsage")) {
                        int fkSonarUsage = fhApiResponseObject.getInt("fkSonarUsage");
                        uploadingSonarUsageDataRow.fkSonarUsage = fkSonarUsage;
                        uploadingSonarUsageDataRow.submissionStatus = 1;
                        if (!AppInstanceData.myFhDbHelper.updateFkSonarUsageInSonarUsageTable(uploadingSonarUsageDataRow)) {
                            Timber.e("ERROR IN MasterUploaderService on SendSingleSonarUsageToServerIntentService  - update fkSonarUsage to sqlite");
                        }
                    } else {
                        Timber.e("ERROR IN MasterUploaderService on SendSingleShareToServerIntentService no fkSonarUsage object");
                    }
                }
                // The flag stays set while advancing. getNextSonarUsageAndUpload clears it once the
                // list is drained.
                getNextSonarUsageAndUpload(false);
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e("EXCEPTION ERROR IN MasterUploaderService on SendSingleSonarUsageToServerIntentService");
                // An exception ends the run without advancing; the next requestSonarUsageUpload
                // reloads pending rows.
                isUploadingSonarUsage = false;
            }
        }
    }
    //**********  END SEND SINGLE SONAR SESSION TO SERVER SERVER TASK  **********//

    //** send a new sonar metrics to server task**//
    public static class SendSingleSonarMetricsToServerJobIntentService extends JobIntentService {
        /**
         * Job id for this service; must differ from the other JobIntentService ids in this class.
         */
        private static final int JOB_ID = 8001;

        /**
         * Convenience method for enqueuing work in to this service.
         */
        public static void enqueueWork(Context context, Intent intent) {
            Timber.d("UploadSonarListJobIntentService");
            enqueueWork(context, SendSingleSonarMetricsToServerJobIntentService.class, JOB_ID, intent);
        }

        @Override
        protected void onHandleWork(@NonNull Intent intent) {
            try {
                // Builds the request from uploadingSonarMetricsRow, set by
                // getNextSonarMetricsAndUpload.
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                //first add session id
                entity.addPart("SessionID", new StringBody(AppInstanceData.myUserInfo.getUserSessionID()));

                entity.addPart("fkUser", new StringBody(String.valueOf(uploadingSonarMetricsRow.fkUser)));
                entity.addPart("sonarVersion", new StringBody(uploadingSonarMetricsRow.sonarVersion));
                entity.addPart("sonarMacAddress", new StringBody(uploadingSonarMetricsRow.sonarMacAddress));
                // The creation timestamp and the metric value are sent as String.valueOf of their
                // values.
                entity.addPart("creationTimestamp", new StringBody(String.valueOf(uploadingSonarMetricsRow.creationTimestamp)));
                entity.addPart("sonarItem", new StringBody(uploadingSonarMetricsRow.sonarItem));

                entity.addPart("sonarValue", new StringBody(String.valueOf(uploadingSonarMetricsRow.sonarValue)));

                // A null or empty status is sent as an empty field.
                String sonarStatus = "";
                if (CommonFunctions.checkForNonEmptyAndNonNullString(uploadingSonarMetricsRow.sonarStatus)) {
                    sonarStatus = uploadingSonarMetricsRow.sonarStatus;
                }
                entity.addPart("sonarStatus", new StringBody(sonarStatus));

                //SOCKET FACTORY
                HttpClient httpclient = new DefaultHttpClient();
                // Same SSL scheme registration as the other multipart requests.
                httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
                //SOCKET FACTORY END

                String server_url = Constants.BASE_URL + "UploadSonarMetrics";

                HttpPost httpPost = new HttpPost(server_url);
                httpPost.setEntity(entity);

                // Blocking POST on the job's worker thread.
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), StandardCharsets.UTF_8));
                String sResponse;
                StringBuilder s = new StringBuilder();

                while ((sResponse = reader.readLine()) != null) {
                    s = s.append(sResponse);
                }
                String jsonString = s.toString();
                boolean responseOk = NewCommonFunctions.validateApiString(jsonString, "SendSingleSonarMetricsToServerIntentService", getApplicationContext(), false);
                if (!responseOk) {
                    Timber.e("ERROR IN MasterUploaderService on SendSingleSonarMetricsToServerIntentService validateApiString");
                } else {
                    JSONObject fhApiResponseObject = new JSONObject(jsonString);
                    // The key arrives as pkSonarMetrics and is stored in the row's fkSonarMetrics
                    // field with status 1 before the row is written back.
                    if (CommonFunctions.checkForExistanceOfJsonStringObject(fhApiResponseObject, "pkSonarMetrics")) {
                        int fkSonarMetrics = fhApiResponseObject.getInt("pkSonarMetrics");
                        uploadingSonarMetricsRow.fkSonarMetrics = fkSonarMetrics;
                        uploadingSonarMetricsRow.submissionStatus = 1;
                        if (!AppInstanceData.myFhDbHelper.updateFkSonarMetricsInSonarMetricsTable(uploadingSonarMetricsRow)) {
                            Timber.e("ERROR IN MasterUploaderService on SendSingleSonarMetricsToServerIntentService  - update fkSonarMetrics to sqlite");
                        }
                    } else {
                        Timber.e("ERROR IN MasterUploaderService on SendSingleSonarMetricsToServerIntentService no fkSonarMetrics object");
                    }
                }
                // The flag stays set while advancing. getNextSonarMetricsAndUpload clears it once
                // the list is drained.
                getNextSonarMetricsAndUpload(false);
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e("EXCEPTION ERROR IN MasterUploaderService on SendSingleSonarMetricsToServerIntentService");
                // An exception ends the run without advancing; the next requestSonarMetricsUpload
                // reloads pending rows.
                isUploadingSonarMetrics = false;
            }
        }
    }
    //**********  END SEND SINGLE SONAR METRICS TO SERVER SERVER TASK  **********//

    //** send a new like to server task**//
    public static class SendSingleLikeToServerIntentService extends IntentService {

        public SendSingleLikeToServerIntentService() {
            super("SendSingleLikeToServerIntentService");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            try {
                // Posts the liked object's type and index to LikeObject.
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                //first add session id
                entity.addPart("SessionID", new StringBody(AppInstanceData.myUserInfo.getUserSessionID()));
                //next add liked object type
                entity.addPart("ObjectType", new StringBody(String.valueOf(uploadingLikeData.likedObjectType)));
                //next add liked object idx
                entity.addPart("ObjectIDX", new StringBody(String.valueOf(uploadingLikeData.likeIDX)));


                //SOCKET FACTORY
                HttpClient httpclient = new DefaultHttpClient();
                // Same SSL scheme registration as the other multipart requests.
                httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
                //SOCKET FACTORY END


                String server_url = Constants.BASE_URL + "LikeObject";

                HttpPost httpPost = new HttpPost(server_url);
                httpPost.setEntity(entity);

                // Blocking POST on the worker thread; the body is read fully as UTF-8.
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), StandardCharsets.UTF_8));
                String sResponse;
                StringBuilder s = new StringBuilder();

                while ((sResponse = reader.readLine()) != null) {
                    s = s.append(sResponse);
                }
                String jsonString = s.toString();
                // A rejected response leaves the like untouched locally; the walker advances
                // anyway.
                boolean responseOk = NewCommonFunctions.validateApiString(jsonString, "SendSingleLikeToServerIntentService", getApplicationContext(), false);
                if (!responseOk) {
                    Log.e(TAG, "ERROR IN MasterUploaderService on UploadNewLike validateApiString");

                } else {
                    JSONObject fhApiResponseObject = new JSONObject(jsonString);
                    if (!fhApiResponseObject.has("likeIDX")) {
                        Log.e(TAG, "ERROR IN MasterUploaderService on UploadNewLike no likeIDX");
                    } else {

                        String pkLike = fhApiResponseObject.getString("likeIDX");
                        // likeIDX is parsed from a string to int and stored as the like's server
                        // key, with status 1.
                        uploadingLikeData.fklike = Integer.parseInt(pkLike);
                        uploadingLikeData.submissionStatus = 1;
                        if (!AppInstanceData.myFhDbHelper.updateLikeInLikeTable(uploadingLikeData)) {
                            Log.e(TAG, "UploadRate ERROR with updateLike");
                        }
                        //get the number of likes
                        if (CommonFunctions.checkForExistanceOfJsonObject(fhApiResponseObject, "like_data")) {
                            // The object's current like count is inserted into the count table
                            // when no row exists for this object and type, otherwise the existing
                            // row is updated, so the table keeps one count per object. Example:
                            // "7" stores 7.
                            JSONObject likeDataJson = fhApiResponseObject.getJSONObject("like_data");
                            if (likeDataJson.has("number_of_likes")) {
                                // The count is read as a string and parsed; a non-numeric value
                                // throws into the outer catch and ends the run.
                                int numberOfLikes = Integer.parseInt(likeDataJson.getString("number_of_likes"));
                                boolean didAddtoAverageRateTable;
                                if (!AppInstanceData.myFhDbHelper.checkIfNumberOfLikesExistToDatabase(uploadingLikeData.likeIDX, uploadingLikeData.likedObjectType)) {
                                    didAddtoAverageRateTable = AppInstanceData.myFhDbHelper.addToNumberOfLikesTable(uploadingLikeData.likeIDX, uploadingLikeData.likedObjectType, numberOfLikes);
                                    if (!didAddtoAverageRateTable) {
                                        Log.e(TAG, "error with addToNumberOfLikesTable");
                                    }
                                } else {
                                    didAddtoAverageRateTable = AppInstanceData.myFhDbHelper.updateNumberOfLikesTable(uploadingLikeData.likeIDX, uploadingLikeData.likedObjectType, numberOfLikes);
                                    if (!didAddtoAverageRateTable) {
                                        Log.e(TAG, "error with updateNumberOfLikesTable");
                                    }
                                }
                            }
                        }
                    }
                }
                // The flag stays set while advancing. getNextLikeAndUpload clears it once the list
                // is drained.
                getNextLikeAndUpload(false);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on UploadLikeCatch");
                // An exception ends the run without advancing; the next requestLikeUpload reloads
                // pending likes.
                isUploadingLikes = false;

            }
        }
    }

    //**********  END SEND SINGLE LIKE TO SERVER SERVER TASK  **********//

    //** send a new rate to server task**//
    public static class SendSingleRateToServerIntentService extends IntentService {

        public SendSingleRateToServerIntentService() {
            super("SendSingleRateToServerIntentService");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            try {
                // Posts the rated object's type, its index and the rating value to RateObject.
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                //first add session id
                entity.addPart("SessionID", new StringBody(AppInstanceData.myUserInfo.getUserSessionID()));
                //next add rateobjecttype
                entity.addPart("ObjectType", new StringBody(String.valueOf(uploadingRate.ratedObjectType)));
                //next add ratedobjectidx
                entity.addPart("ObjectIDX", new StringBody(String.valueOf(uploadingRate.rateIDX)));

                //next add rating
                entity.addPart("Rating", new StringBody(String.valueOf(uploadingRate.rateValue)));


                //SOCKET FACTORY
                HttpClient httpclient = new DefaultHttpClient();
                // Same SSL scheme registration as the other multipart requests.
                httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
                //SOCKET FACTORY END


                String server_url = Constants.BASE_URL + "RateObject";

                HttpPost httpPost = new HttpPost(server_url);
                httpPost.setEntity(entity);

                // Blocking POST on the worker thread; the body is read fully as UTF-8.
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), StandardCharsets.UTF_8));
                String sResponse;
                StringBuilder s = new StringBuilder();

                while ((sResponse = reader.readLine()) != null) {
                    s = s.append(sResponse);
                }
                String jsonString = s.toString();
                // A rejected response leaves the rate untouched locally; the walker advances
                // anyway.
                boolean responseOk = NewCommonFunctions.validateApiString(jsonString, "SendSingleRateToServerIntentService", getApplicationContext(), false);
                if (!responseOk) {
                    Log.e(TAG, "ERROR IN MasterUploaderService on UploadNewrate validateApiString");

                } else {
                    JSONObject fhApiResponseObject = new JSONObject(jsonString);
                    if (!fhApiResponseObject.has("rateIDX")) {
                        Log.e(TAG, "ERROR IN MasterUploaderService on UploadNewRate no rateIDX");
                    } else {

                        String pkRate = fhApiResponseObject.getString("rateIDX");
                        // rateIDX is parsed from a string to int and stored as the rating's server
                        // key, with status 1.
                        uploadingRate.fk_rating = Integer.parseInt(pkRate);
                        uploadingRate.submissionStatus = 1;
                        if (!AppInstanceData.myFhDbHelper.updateRateInRateTable(uploadingRate)) {
                            Log.e(TAG, "UploadRate ERROR with updateRate");
                        }
                        //get the average rate
                        if (CommonFunctions.checkForExistanceOfJsonObject(fhApiResponseObject, "rate_data")) {
                            // The returned average replaces or creates the single stored average
                            // for this object type and index.
                            JSONObject averageRateJson = fhApiResponseObject.getJSONObject("rate_data");
                            if (averageRateJson.has("average_rate")) {
                                // The average is read as a double and narrowed to float; e.g.
                                // 4.333333333 becomes about 4.3333335.
                                float averageRate = (float) averageRateJson.getDouble("average_rate");
                                boolean didAddtoAverageRateTable;
                                if (!AppInstanceData.myFhDbHelper.checkIfAverageRateExists(uploadingRate.ratedObjectType, uploadingRate.rateIDX)) {
                                    didAddtoAverageRateTable = AppInstanceData.myFhDbHelper.addToAverageRateTable(uploadingRate.ratedObjectType, uploadingRate.rateIDX, averageRate);
                                    if (!didAddtoAverageRateTable) {
                                        Log.e(TAG, "error with addNewAverageRate");
                                    }
                                } else {
                                    didAddtoAverageRateTable = AppInstanceData.myFhDbHelper.updateAverageRate(uploadingRate.ratedObjectType, uploadingRate.rateIDX, averageRate);
                                    if (!didAddtoAverageRateTable) {
                                        Log.e(TAG, "error with addNewAverageRate");
                                    }
                                }
                            }
                        }
                    }
                }
                getNextRateAndUpload(false);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on UploadNewRate");
                // An exception ends the run without advancing; the next requestRateUpload reloads
                // pending rates.
                isUploadingRates = false;

            }
        }
    }

    //**********  END SEND SINGLE RATE TO SERVER SERVER TASK  **********//


    //** get my shares from the server task**//
    public static class GetMySharesJobIntentService extends JobIntentService {

        /**
         * Job id for this service; must differ from the other JobIntentService ids in this class.
         */
        private static final int JOB_ID = 8003;

        /**
         * Convenience method for enqueuing work in to this service.
         */
        public static void enqueueWork(Context context, Intent intent) {
            Timber.d("GetMySharesJobIntentService");
            enqueueWork(context, GetMySharesJobIntentService.class, JOB_ID, intent);
        }

        @Override
        protected void onHandleWork(@NonNull Intent intent) {
            try {
                // Incremental pull: only shares newer than what the database already holds are
                // requested.
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                //first add session id
                entity.addPart("SessionID", new StringBody(AppInstanceData.myUserInfo.getUserSessionID()));
                // The highest share key stored for the user is sent as LastShareIDX.
                String maxShareIDX = AppInstanceData.myFhDbHelper.getMaxShareIdxForUser(String.valueOf(AppInstanceData.myUserInfo.getUseridx()));
                entity.addPart("LastShareIDX", new StringBody(maxShareIDX));
                Timber.d("lastShareIDX %s", maxShareIDX);

                //SOCKET FACTORY
                HttpClient httpclient = new DefaultHttpClient();
                // Same SSL scheme registration as the other multipart requests.
                httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
                //SOCKET FACTORY END


                String server_url = Constants.BASE_URL + "GetShareDataForUser";


                HttpPost httpPost = new HttpPost(server_url);
                httpPost.setEntity(entity);

                // Blocking POST on the job's worker thread.
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), StandardCharsets.UTF_8));
                String sResponse;
                StringBuilder s = new StringBuilder();

                while ((sResponse = reader.readLine()) != null) {
                    s = s.append(sResponse);
                }
                String jsonString = s.toString();
                boolean responseOk = NewCommonFunctions.validateApiString(jsonString, "GetMySharesIntentService", getApplicationContext(), false);
                if (!responseOk) {
                    Timber.e("ERROR IN MasterUploaderService on GetMySharesIntentService validateApiString");
                } else {
                    // Parsed only after validation; a response without share_data simply adds
                    // nothing.
                    JSONObject fhApiResponseObject = new JSONObject(jsonString);
                    if (fhApiResponseObject.has("share_data")) {
                        if (CommonFunctions.checkForExistanceOfJsonObject(fhApiResponseObject, "share_data")) {
                            JSONObject jSonshareDataArray = fhApiResponseObject.getJSONObject("share_data");

                            // share_data is a JSON object keyed "0", "1", ..., not an array. Keys
                            // are tried from 0 up to length-1, so a gap pushes later entries out
                            // of range: keys "0" and "2" (length 2) read only "0".
                            for (int i = 0; i < jSonshareDataArray.length(); i++) {
                                if (jSonshareDataArray.has(String.valueOf(i))) {
                                    if (CommonFunctions.checkForExistanceOfJsonObject(jSonshareDataArray, String.valueOf(i))) {
                                        JSONObject ShareDataJson = jSonshareDataArray.getJSONObject(String.valueOf(i));
                                        ShareData newShareData = new ShareData();
                                        // Rows from the server are stored with status 1, not the 0
                                        // that requestShareUpload collects.
                                        newShareData.submissionStatus = 1;
                                        //fill the details for this Share
                                        if (CommonFunctions.checkForExistanceOfJsonStringObject(ShareDataJson, "creation_timestamp")) {
                                            // creation_timestamp is in seconds; multiplying by
                                            // 1000 gives the milliseconds Date expects, e.g. 1500
                                            // s becomes 1,500,000 ms.
                                            long stockCreationTimestamp = Long.parseLong(ShareDataJson.getString("creation_timestamp"));
                                            Date shareCreationTimestamp = new Date(stockCreationTimestamp * 1000);
                                            newShareData.shareDate = shareCreationTimestamp;
                                        }
                                        // Each field is set only when present; a missing field
                                        // keeps its ShareData default.
                                        if (CommonFunctions.checkForExistanceOfJsonStringObject(ShareDataJson, "pk_share")) {
                                            newShareData.fkShare = Integer.parseInt(ShareDataJson.getString("pk_share"));
                                        }
                                        if (CommonFunctions.checkForExistanceOfJsonStringObject(ShareDataJson, "fk_sharer")) {
                                            newShareData.userIDX = Integer.parseInt(ShareDataJson.getString("fk_sharer"));
                                        }

                                        if (CommonFunctions.checkForExistanceOfJsonStringObject(ShareDataJson, "share_object_type")) {
                                            newShareData.sharedObjectType = Integer.parseInt(ShareDataJson.getString("share_object_type"));
                                        }
                                        if (CommonFunctions.checkForExistanceOfJsonStringObject(ShareDataJson, "fk_share_item")) {
                                            newShareData.shareIDX = Integer.parseInt(ShareDataJson.getString("fk_share_item"));
                                        }
                                        if (CommonFunctions.checkForExistanceOfJsonStringObject(ShareDataJson, "share_type")) {
                                            newShareData.shareType = Integer.parseInt(ShareDataJson.getString("share_type"));
                                        }
                                        //check if Share exists in database
                                        boolean doeCurrentShareExistInDB = AppInstanceData.myFhDbHelper.checkIfShareExistsForFkShare(newShareData);
                                        if (!doeCurrentShareExistInDB) {
                                            //if Share not already exists then add it to database
                                            boolean addedToDbSuccess = AppInstanceData.myFhDbHelper.addToShareTableForUser(newShareData);
                                            if (!addedToDbSuccess) {
                                                Timber.e("ErrorDialog while save new share to database");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Lowered only on the success path; an exception leaves the flag at its current
                // value.
                isGettingShareDataForUser = false;
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e("EXCEPTION ERROR IN MasterUploaderService on GetMySharesJobIntentService");

            }
        }
    }

    //**********  END GET MY SHARES TASK  **********//

    //** get my updates from the server task**//
    public static class GetMyUpdatesJobIntentService extends JobIntentService {

        /**
         * Job id for this service; must differ from the other JobIntentService ids in this class.
         */
        private static final int JOB_ID = 8004;

        /**
         * Convenience method for enqueuing work in to this service.
         */
        public static void enqueueWork(Context context, Intent intent) {
            Timber.d("GetMyUpdatesJobIntentService");
            enqueueWork(context, GetMyUpdatesJobIntentService.class, JOB_ID, intent);
        }

        @Override
        protected void onHandleWork(@NonNull Intent intent) {
            try {
                // Sends only the session id; the reply drives the unread count, the table versions
                // and the user record.
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                //first add session id
                entity.addPart("SessionID", new StringBody(AppInstanceData.myUserInfo.getUserSessionID()));

                //SOCKET FACTORY
                HttpClient httpclient = new DefaultHttpClient();
                // Same SSL scheme registration as the other multipart requests.
                httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
                //SOCKET FACTORY END


                String server_url = Constants.BASE_URL + "GetMyUpdates";


                HttpPost httpPost = new HttpPost(server_url);
                httpPost.setEntity(entity);

                // Blocking POST on the job's worker thread.
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), StandardCharsets.UTF_8));
                String sResponse;
                StringBuilder s = new StringBuilder();

                while ((sResponse = reader.readLine()) != null) {
                    s = s.append(sResponse);
                }
                String jsonString = s.toString();
                boolean responseOk = NewCommonFunctions.validateApiString(jsonString, "GetMyUpdatesIntentService", getApplicationContext(), false);
                if (!responseOk) {
                    Timber.e("ERROR IN MasterUploaderService on GetMyUpdates validateApiString");
                } else {
                    Timber.d(jsonString);
                    JSONObject fhApiResponseObject = new JSONObject(jsonString);
                    // nur is stored as the unread notification count and announced by broadcast.
                    if (fhApiResponseObject.has("nur")) {
                        AppInstanceData.numberOfUnreadNotifications = fhApiResponseObject.getInt("nur");
                        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
                        broadcastIntent.putExtra("broadcastAction", "UPDATE_NUMBER_OF_UNREAD_NOTIFICATIONS");
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                    //save table version in myappdata and database
                    if (CommonFunctions.checkForExistanceOfJsonObject(fhApiResponseObject, "table_version")) {
                        // table_version is keyed by position: key "0" feeds the bait version and
                        // key "1" the species version, each stored in memory and in the database.
                        JSONObject tableVersionJsObj = fhApiResponseObject.getJSONObject("table_version");
                        if (CommonFunctions.checkForExistanceOfJsonObject(tableVersionJsObj, "0")) {
                            JSONObject baitTableInfo = tableVersionJsObj.getJSONObject("0");
                            // getInt throws when version_number is missing, ending the job through
                            // the catch with the flag cleared.
                            int baitVersionFromServer = baitTableInfo.getInt("version_number");
                            AppInstanceData.myAppData.setBaitsVersion(baitVersionFromServer);
                            AppInstanceData.myFhDbHelper.updateBaitsVersionInDB(baitVersionFromServer);
                        }
                        if (CommonFunctions.checkForExistanceOfJsonObject(tableVersionJsObj, "1")) {
                            JSONObject speciesTableInfo = tableVersionJsObj.getJSONObject("1");
                            int speciesVersionFromServer = speciesTableInfo.getInt("version_number");
                            AppInstanceData.myAppData.setSpeciesVersion(speciesVersionFromServer);
                            AppInstanceData.myFhDbHelper.updateSpeciesVersionInDB(speciesVersionFromServer);
                        }
                    }
                    //save the user info again
                    if (CommonFunctions.checkForExistanceOfJsonObject(fhApiResponseObject, "user_data")) {
                        // The whole response is passed along with myUserInfo, which is then saved;
                        // a failed save is only logged.
                        CommonFunctions.createMyUserDataFromJsonObject(fhApiResponseObject, AppInstanceData.myUserInfo);
                        if (!AppInstanceData.myFhDbHelper.updateUserData(AppInstanceData.myUserInfo)) {
                            Timber.e("ERROR updating from Json object to sql");
                        }
                    }
                }
                // Lowered here and in the catch block, so a failed pull does not block the next
                // getMyUpdates.
                isGettingMyUpdates = false;
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e("EXCEPTION ERROR IN MasterUploaderService on GetMyUpdatesIntentService");
                isGettingMyUpdates = false;

            }
        }
    }

    //**********  END GET MY UPDATES TASK  **********//

    //** get my sonar usage data from the server task**//
    public static class GetMySonarUsageIntentService extends IntentService {

        public GetMySonarUsageIntentService() {
            super("GetMySonarUsageIntentService");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            try {
                // Requests the user's sonar usage rows starting from the highest key stored
                // locally.
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                //first add session id
                entity.addPart("SessionID", new StringBody(AppInstanceData.myUserInfo.getUserSessionID()));

                entity.addPart("fkUser", new StringBody(String.valueOf(AppInstanceData.myUserInfo.getUseridx())));
                // minPk is the highest local sonar usage key, or "0" when it is not above zero;
                // e.g. a local maximum of 42 sends "42".
                int maxSonarUsageKey = AppInstanceData.myFhDbHelper.getMaxSonarUsageKey(String.valueOf(AppInstanceData.myUserInfo.getUseridx()));
                String minPK = "0";
                if (maxSonarUsageKey > 0) {
                    minPK = String.valueOf(maxSonarUsageKey);
                }
                entity.addPart("minPk", new StringBody(minPK));


                //SOCKET FACTORY
                HttpClient httpclient = new DefaultHttpClient();
                // Same SSL scheme registration as the other multipart requests.
                httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
                //SOCKET FACTORY END

                String server_url = Constants.BASE_URL + "GetSonarUsage";

                HttpPost httpPost = new HttpPost(server_url);
                httpPost.setEntity(entity);

                // Blocking POST on the worker thread.
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), StandardCharsets.UTF_8));
                String sResponse;
                StringBuilder s = new StringBuilder();

                while ((sResponse = reader.readLine()) != null) {
                    s = s.append(sResponse);
                }
                String jsonString = s.toString();
                boolean responseOk = NewCommonFunctions.validateApiString(jsonString, "GetMySonarUsageIntentService", getApplicationContext(), false);
                if (!responseOk) {
                    Log.e(TAG, "ERROR IN MasterUploaderService on GetMySonarUsageIntentService validateApiString");
                } else {
                    JSONObject fhApiResponseObject = new JSONObject(jsonString);
                    if (fhApiResponseObject.has("sonarUsage")) {
                        if (CommonFunctions.checkForExistanceOfJsonObject(fhApiResponseObject, "sonarUsage")) {
                            // sonarUsage is a JSON object keyed "0", "1", ...; keys from 0 up to
                            // length-1 are tried, so entries past a gap are not read.
                            JSONObject jSonShareArray = fhApiResponseObject.getJSONObject("sonarUsage");

                            for (int i = 0; i < jSonShareArray.length(); i++) {
                                if (jSonShareArray.has(String.valueOf(i))) {
                                    if (CommonFunctions.checkForExistanceOfJsonObject(jSonShareArray, String.valueOf(i))) {
                                        JSONObject SonarUsageDataJson = jSonShareArray.getJSONObject(String.valueOf(i));
                                        SonarUsageDataRow newSonarUsageData = new SonarUsageDataRow();
                                        // Each field is set only when present; missing ones keep
                                        // the SonarUsageDataRow defaults.
                                        if (CommonFunctions.checkForExistanceOfJsonStringObject(SonarUsageDataJson, "pk_sonar_usage")) {
                                            newSonarUsageData.fkSonarUsage = SonarUsageDataJson.getInt("pk_sonar_usage");
                                        }
                                        if (CommonFunctions.checkForExistanceOfJsonStringObject(SonarUsageDataJson, "fk_user")) {
                                            newSonarUsageData.fkUser = SonarUsageDataJson.getInt("fk_user");
                                        }
                                        if (CommonFunctions.checkForExistanceOfJsonStringObject(SonarUsageDataJson, "sonar_version")) {
                                            newSonarUsageData.sonarVersion = SonarUsageDataJson.getString("sonar_version");
                                        }
                                        if (CommonFunctions.checkForExistanceOfJsonStringObject(SonarUsageDataJson, "sonar_mac_address")) {
                                            newSonarUsageData.sonarMacAddress = SonarUsageDataJson.getString("sonar_mac_address");
                                        }
                                        if (CommonFunctions.checkForExistanceOfJsonStringObject(SonarUsageDataJson, "sonar_start_timestamp")) {
                                            newSonarUsageData.sonarStartTimestamp = SonarUsageDataJson.getDouble("sonar_start_timestamp");
                                        }
                                        if (CommonFunctions.checkForExistanceOfJsonStringObject(SonarUsageDataJson, "sonar_stop_timestamp")) {
                                            newSonarUsageData.sonarStopTimestamp = SonarUsageDataJson.getDouble("sonar_stop_timestamp");
                                        }
                                        if (CommonFunctions.checkForExistanceOfJsonStringObject(SonarUsageDataJson, "sonar_mode")) {
                                            newSonarUsageData.sonarMode = SonarUsageDataJson.getString("sonar_mode");
                                        }
                                        if (CommonFunctions.checkForExistanceOfJsonStringObject(SonarUsageDataJson, "sonar_status")) {
                                            newSonarUsageData.sonarStatus = SonarUsageDataJson.getString("sonar_status");
                                        }
                                        // Rows from the server are stored with status 1, while
                                        // requestSonarUsageUpload asks for 0.
                                        newSonarUsageData.submissionStatus = 1;
                                        // Upsert by server key: an unknown fkSonarUsage is
                                        // inserted, a known one has its row overwritten.
                                        boolean doesKeyExist = AppInstanceData.myFhDbHelper.checkIfFkSonarUsageExists(String.valueOf(newSonarUsageData.fkSonarUsage));
                                        if (!doesKeyExist) {
                                            //add  to database
                                            AppInstanceData.myFhDbHelper.addSonarUsage(newSonarUsageData);
                                        } else {
                                            //update record
                                            AppInstanceData.myFhDbHelper.updateRowForFkSonarUsage(newSonarUsageData);

                                        }

                                    }
                                }
                            }
                        } else {
                            // Both missing-object branches log the same message.
                            Log.e(TAG, "ERROR IN MasterUploaderService on GetMySonarUsageIntentService - no sonarUsage object");
                        }
                    } else {
                        Log.e(TAG, "ERROR IN MasterUploaderService on GetMySonarUsageIntentService - no sonarUsage object");
                    }
                }
                // Lowered here and in the catch block, so a failed download does not block the
                // next getMySonarUsage.
                isGettingMySonarUsage = false;
            } catch (Exception e) {
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on GetMySonarUsageIntentService");
                e.printStackTrace();
                isGettingMySonarUsage = false;

            }
        }
    }
    //**********  END GET MY SONAR USAGE TASK  **********//

    //** delete catch from the server task**//
    public static class DeleteCatchFromServerIntentService extends IntentService {
        public DeleteCatchFromServerIntentService() {
            super("DeleteCatchFromServerIntentService");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            // Sends only the session id and the server key of uploadingCatch, as form pairs
            // through postData.
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            params.add(new BasicNameValuePair("CatchIDX", String.valueOf(uploadingCatch.getFkCatch())));
            String server_url = Constants.BASE_URL + "DeleteCatch";
            try {
                String apiString = CommonFunctions.postData(server_url, params, getApplicationContext(), null);
                boolean responseIsOk = NewCommonFunctions.validateApiString(apiString, "DeleteCatchFromServerIntentService", getApplicationContext(), false);
                if (!responseIsOk) {
                    Log.e(TAG, "ERROR IN MasterUploaderService on DeleteCatch validateApiString");
                } else {
                    // The local row is removed only after the server confirms; a rejected delete
                    // leaves it in place.
                    boolean delteFromDatabaseSuccess = AppInstanceData.myFhDbHelper.deleteCatchFromDatabase(uploadingCatch, 2);
                    if (!delteFromDatabaseSuccess) {
                        Log.e(TAG, "ERROR IN MasterUploaderService on DeleteCatch deletePinFromDatabase");
                    }
                }
                // Advances whether or not the server accepted the delete.
                getNextCatchAndUpload(getApplicationContext(), false);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on DeleteCatch");
                // An exception ends the run without advancing; the next requestCatchUpload reloads
                // pending catches.
                isUploadingCatches = false;
            }
        }
    }
    //**********  END DELETE CATCH FROM SERVER SERVER TASK  **********//

    //** delete pin from the server task**//
    public static class DeletePinFromServerIntentService extends IntentService {
        public DeletePinFromServerIntentService() {
            super("DeletePinFromServerIntentService");
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent) {
            // Sends only the session id and the server key of uploadingPin, as form pairs through
            // postData.
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            params.add(new BasicNameValuePair("PinIDX", uploadingPin.getFkPin()));
            String server_url = Constants.BASE_URL + "DeletePin";
            try {
                String apiString = CommonFunctions.postData(server_url, params, getApplicationContext(), null);
                boolean responseIsOk = NewCommonFunctions.validateApiString(apiString, "DeletePinFromServerIntentService", getApplicationContext(), false);
                if (!responseIsOk) {
                    Log.e(TAG, "ERROR IN MasterUploaderService on DeletePin validateApiString");
                } else {
                    // The local pin is removed only after the server confirms; a rejected delete
                    // leaves it in place.
                    boolean delteFromDatabaseSuccess = AppInstanceData.myFhDbHelper.deletePinFromDatabase(uploadingPin, 2);
                    if (!delteFromDatabaseSuccess) {
                        Log.e(TAG, "ERROR IN MasterUploaderService on DeletePin deletePinFromDatabase");
                    }
                }

                // Advances whether or not the server accepted the delete.
                getNextPinAndUpload(false);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "EXCEPTION ERROR IN MasterUploaderService on DeletePin");
                // An exception ends the run without advancing; the next requestPinUpload reloads
                // pending pins.
                isUploadingPins = false;
            }
        }
    }

    //**********  END DELETE PIN FROM SERVER SERVER TASK  **********//

}
