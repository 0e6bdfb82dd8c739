package com.velnevel.fishhunter.map;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.NavicoMapToken;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import timber.log.Timber;

/**
 * The access token of the vector map tiles. The map style is the bundled asset
 * fishhunter_official_cmaps_style.json whose tile URLs carry an access_token parameter; a copy with
 * the current token is written to external storage (data/BathymetricStyle) and the map screens load
 * it from AppInstanceData.navicoStyleFilePath. The token itself is kept in
 * AppInstanceData.navicoMapToken.
 */
public class NavicoTokenHelper {

    private static final String STYLE_FILE_NAME = "fishhunter_official_cmaps_style.json";

    /**
     * The map screens check the token every 5 minutes, so one that expires sooner is renewed now.
     */
    private static final long RENEW_MARGIN_MILLIS = 5 * 60 * 1000;

    private static File getStyleFile() {
        return new File(Environment.getExternalStorageDirectory(), "data/BathymetricStyle/" + STYLE_FILE_NAME);
    }

    public static boolean checkIfStyleFileExist(Context context) {
        return getStyleFile().exists();
    }

    /**
     * issued_at is in milliseconds, expires_in in seconds.
     */
    public static boolean checkIfNewTokenRequired(NavicoMapToken navicoMapToken) {
        long expiresAt = navicoMapToken.getIssuedTimestamp() + navicoMapToken.getAccessTokenLifespan() * 1000;
        return System.currentTimeMillis() + RENEW_MARGIN_MILLIS >= expiresAt;
    }

    /**
     * Writes the bundled style with accessToken in every access_token parameter to the style file,
     * points AppInstanceData.navicoStyleFilePath at it and broadcasts UPDATED_STYLE_JSON, on which
     * the map screens reload the style.
     */
    public static void updateAccessTokenInFile(Context context, String accessToken) {
        File styleFile = getStyleFile();
        try (InputStream in = context.getAssets().open(STYLE_FILE_NAME)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            String style = new String(bytes.toByteArray(), StandardCharsets.UTF_8)
                    .replaceAll("access_token=[^&\"]*", "access_token=" + Matcher.quoteReplacement(accessToken));

            styleFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(styleFile)) {
                out.write(style.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            Timber.e(e, "could not write the map style file");
            return;
        }
        AppInstanceData.navicoStyleFilePath = "file://" + styleFile.getAbsolutePath();

        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
        broadcastIntent.putExtra("broadcastAction", "UPDATED_STYLE_JSON");
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Asks the server for a new token (POST BASE_URL + "RequestNewAccessToken" with SessionID; the
     * reply is the NavicoMapToken JSON) and answers with the broadcast REQUEST_NEW_ACCESS_TOKEN,
     * carrying the request's CALLING_ENTITY and either accessToken or error.
     */
    public static class RequestNewAccessTokenIntentService extends JobIntentService {
        private static final int JOB_ID = 8100;

        public static void enqueueWork(Context context, Intent intent) {
            enqueueWork(context, RequestNewAccessTokenIntentService.class, JOB_ID, intent);
        }

        @Override
        protected void onHandleWork(@NonNull Intent intent) {
            Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast");
            broadcastIntent.putExtra("broadcastAction", "REQUEST_NEW_ACCESS_TOKEN");
            broadcastIntent.putExtra("CALLING_ENTITY", intent.getStringExtra("CALLING_ENTITY"));

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("SessionID", AppInstanceData.myUserInfo.getUserSessionID()));
            String response = CommonFunctions.postData(Constants.BASE_URL + "RequestNewAccessToken", params, getApplicationContext(), null);

            NavicoMapToken navicoMapToken = null;
            try {
                navicoMapToken = new Gson().fromJson(response, NavicoMapToken.class);
            } catch (JsonSyntaxException e) {
                Timber.e(e, "invalid map token reply");
            }

            if (navicoMapToken != null && CommonFunctions.checkForNonEmptyAndNonNullString(navicoMapToken.getAccessToken())) {
                AppInstanceData.navicoMapToken = navicoMapToken;
                broadcastIntent.putExtra("accessToken", navicoMapToken.getAccessToken());
            } else {
                broadcastIntent.putExtra("error", "RequestNewAccessTokenIntentService");
            }
            broadcastIntent.setPackage(getApplicationContext().getPackageName());
            getApplicationContext().sendBroadcast(broadcastIntent);
        }
    }
}
