/*
 * Network helpers: a blocking HTTP GET that returns the body as text, the stream reader it uses,
 * connectivity checks, and a builder for image URLs. checkConnectivity calls
 * checkWifiIsConnectedToSonarSSID, so a device joined only to the sonar's Wi-Fi counts as offline.
 */
package com.velnevel.fishhunter.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import timber.log.Timber;

public class IOUtils {
    private static String TAG = "IOUtils";

    /**
     * Errors reach the caller. The inner finally closes the stream before the outer one shuts the
     * client down. The body is decoded with the platform default charset because null is passed.
     */
    public static String  getResponce(String url) throws Exception {
        HttpGet get = new HttpGet(url);
        Log.d(TAG, "URL:"+url);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(get);
            HttpEntity responseEntity = response.getEntity();
            InputStream stream = responseEntity.getContent();
            try {
                String result = streamToString(stream, null);
                return result;
            } finally {
                stream.close();
            }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Every line gets a trailing newline, so "a\r\nb" becomes "a\nb\n" and an empty stream gives
     * an empty string. A null charset means the platform default.
     */
    public static String streamToString(InputStream is, Charset encodeing) throws Exception {
        BufferedReader reader;
        if(encodeing==null) {
            reader = new BufferedReader(new InputStreamReader(is));
        } else {
            reader = new BufferedReader(new InputStreamReader(is, encodeing));
        }
        String line = "";
        StringBuffer buffer = new StringBuffer();
        while((line = reader.readLine()) != null) {
            buffer.append(line + "\n");
        }
        return buffer.toString();
    }

    public static boolean checkConnectivity(Context context) {
        boolean result = false;
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    if(activeNetworkInfo.isConnectedOrConnecting()) {
                        // An active connection still counts as no internet when the Wi-Fi is a
                        // sonar network. Any exception is logged and leaves the result false.
                        result = !checkWifiIsConnectedToSonarSSID(context);
                    }
                }
            }
        }
        catch(Exception ee)
        {
            Timber.e(ee.toString());
        }

        return result;
    }

    public static boolean checkWifiIsConnectedToSonarSSID(Context context){
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean isSonarSSID = false;
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            if (CommonFunctions.checkForNonEmptyAndNonNullString(ssid)) {
                // getSSID wraps valid UTF-8 names in double quotes, so the first and last
                // characters are cut off. Both the stripped and the raw name are then tried
                // against the Wi-Fi and Pro checks.
                String ssidWithoutQuotes = wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1);
                ssid = wifiInfo.getSSID();
                if (NewCommonFunctions.checkForValidFishHunterWiFi(ssidWithoutQuotes) || NewCommonFunctions.checkForValidFishHunterWiFi(ssid)
                        ||NewCommonFunctions.checkForValidFishHunterPro(ssidWithoutQuotes)||NewCommonFunctions.checkForValidFishHunterPro(ssid)) {
                    isSonarSSID = true;
                }
            }
        }
        return isSonarSSID;
    }

    public static String getImageUrlFromName(String imageName)
    {
        // Plain concatenation with no slash added, so the name follows IMAGES_URL directly.
        return Constants.IMAGES_URL + imageName;
    }
}
