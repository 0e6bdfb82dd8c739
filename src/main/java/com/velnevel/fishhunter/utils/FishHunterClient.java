/*
 * Sends a URL-encoded form POST and returns the response body as text. The constructor does all
 * the network work at once and keeps the response stream in a field. getRawJsonString then reads
 * that stream and shuts the client down, so it is meant to be called once after construction. Any
 * failure in the constructor is only logged and leaves the stream null, which makes
 * getRawJsonString return an empty string.
 */
package com.velnevel.fishhunter.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class FishHunterClient {

    private HttpClient clientHttp;
    private HttpPost postRequest;
    private List<NameValuePair> nameValuePairs;
    private UrlEncodedFormEntity formEntityEncoded;
    private HttpResponse responseHttp;
    private HttpEntity entityHttp;
    private InputStream streamContent;

    /**
     * Blocks the calling thread for the whole request. A bad URL, an encoding error or a network
     * failure all end in the same log line, and no exception reaches the caller.
     */
    public FishHunterClient(String postRequestUrl, List<NameValuePair> nameValuePairs) {

        try {
            this.clientHttp = new DefaultHttpClient();
            this.postRequest = new HttpPost(postRequestUrl);
            this.nameValuePairs = nameValuePairs;
            this.formEntityEncoded = new UrlEncodedFormEntity(this.nameValuePairs);

            this.postRequest.setEntity(this.formEntityEncoded);

            this.responseHttp = this.clientHttp.execute(this.postRequest);
            this.entityHttp = this.responseHttp.getEntity();
            this.streamContent = this.entityHttp.getContent();
        } catch (Exception e) {
            Log.i("****************", "ErrorDialog In Connection With Client " + e);
        }
    }

    /**
     * The body is decoded as UTF-8. The stream can be read only once, so a second call
     * returns "".
     */
    public String getRawJsonString() {
        String json = "";

        try {
            if (this.streamContent != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int streamByte;
                // Collects raw bytes first and decodes only at the end, so multi-byte UTF-8
                // characters are never split across reads.
                while ((streamByte = this.streamContent.read()) != -1) {
                    bytes.write(streamByte);
                }
                json = new String(bytes.toByteArray(), "UTF-8");
                this.streamContent.close();
            }
        } catch (Exception e) {
            Log.i("****************", "ErrorDialog In Connection With Client " + e);
        } finally {
            if (this.clientHttp != null) {
                // Runs even when reading fails and releases the connection; after this the client
                // cannot send another request.
                this.clientHttp.getConnectionManager().shutdown();
            }
        }
        return json;
    }

}
