package com.velnevel.fishhunter.utils;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * The HttpClient of CommonFunctions.postData: a DefaultHttpClient with the caller's parameters
 * (connection timeout). Its default connection manager already serves http on 80 and https on 443
 * with the platform SSL socket factory.
 */
public class MyHttpClient extends DefaultHttpClient {

    public MyHttpClient(Context context, HttpParams params) {
        super(params);
    }
}
