/*
 * Performs a blocking HTTP GET with the Apache client and copies the status code, the reason
 * phrase and, for 200 replies, the body text into a ServerResponse. Any exception is logged and
 * turned into a null return, and each call creates and shuts down its own client.
 */
package com.melrato.keybutler.util.network;

import com.melrato.keybutler.util.debug.MyLog;

import java.io.IOException;

import nfc.api.general_fun.LogException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Http {
    public final static String TAG = "Http";

    private Http(){}

    public static class ServerResponse {
        /**
         * These defaults stay when the reply is not 200 or has no entity, so content then reads
         * "default" rather than being empty.
         */
        public int statusCode = 0;
        public String statusMessage = "default";
        public String content = "default";
    }

    public static ServerResponse get(String uri){
        HttpClient httpClient = null;
        HttpGet httpGet;
        HttpResponse httpResponse;
        ServerResponse serverResponse;

        try{
            httpClient = new DefaultHttpClient();
            httpGet = new HttpGet(uri);
            httpResponse = httpClient.execute(httpGet);
            serverResponse = makeResponse(httpResponse);
        } catch (Exception e){
            new LogException(e, "ServerResponse get");
            // Returning inside the catch still runs the finally block below.
            return null;
        } finally {
            // closes the connection, whether its reply was read or not
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
        return serverResponse;
    }

    private static ServerResponse makeResponse(HttpResponse httpResponse) throws ParseException, IOException{
        ServerResponse serverResponse = new ServerResponse();
        serverResponse.statusCode = httpResponse.getStatusLine().getStatusCode();
        serverResponse.statusMessage = httpResponse.getStatusLine().getReasonPhrase();
        // Only a 200 reply has its entity read; others, e.g. 404, keep their status and reason but
        // leave content at its default.
        if(serverResponse.statusCode == HttpStatus.SC_OK){
            HttpEntity httpEntity = httpResponse.getEntity();
            if(httpEntity != null)
                serverResponse.content = EntityUtils.toString(httpEntity);
        }
        // Logs the whole body, whatever its size.
        MyLog.i(TAG, "status code = " + serverResponse.statusCode);
        MyLog.i(TAG, "status message = " + serverResponse.statusMessage);
        MyLog.i(TAG, "content = " + serverResponse.content);
        return serverResponse;
    }
}
