/*
 * Static helpers that send GET, POST, PUT, DELETE and PATCH-over-POST requests through
 * HttpURLConnection and return a SimpleHttpResponse. Each public method parses the URL and calls a
 * matching prepare helper that sets the method, the JSON headers and the optional Token
 * authorization. It then adds X-API-Key when isBackendHost matches, applies MyApp.Wait_Time
 * timeouts, connects, writes any body, and hands the connection to makeResponse. makeResponse
 * reports a failed read as status -2, and get retries once on that code. A null result means an
 * exception escaped before a response object was built.
 */
package com.melrato.keybutler.util.network;

import android.os.Build;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.debug.MyLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

import org.apache.commons.io.IOUtils;

public class Https {
    private static final String TAG = Https.class.getSimpleName();

    private static final String UTF_8 = "UTF-8";
    public static  Future<SimpleHttpResponse> future ;
    static final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());

    /**
     * Plain result holder; statusCode -1 means no code was stored, and -2 is the marker
     * makeResponse sets when reading the reply threw.
     */
    public static class SimpleHttpResponse {
        /**
         * HttpURLConnection.getResponseCode can also return -1 itself, for a reply that is not
         * valid HTTP, so -1 alone does not prove the server was never reached.
         */
        public int statusCode = -1;
        public String statusMessage = "";
        public String data = "";
    }

    /**
     * Sends an http GET request.
     */
    public static SimpleHttpResponse get(String url, String token){
        MyLog.d(TAG, "GET from " + url);
        HttpURLConnection c = null;
        SimpleHttpResponse res = null;
        try {
            URL u = new URL(url);
            // Timestamped trace lines, formatted with MyApp.mSDF_min, go to sign.txt through
            // file_stream around each step, so the log shows how long preparation, connect and
            // read took.
            file_stream.writeText_continue("Info1","sign.txt","Before prepareGetConnection(u, token):"+url + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n",true);
            c = prepareGetConnection(u, token);
            file_stream.writeText_continue("Info1","sign.txt","After prepareGetConnection(u, token) "+url + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n",true);
            // The API key header is added only when the host matches the backend domain, so
            // requests to any other host never carry it.
            if(isBackendHost(u)) {
                c.setRequestProperty("X-API-Key", "YOUR_API_KEY");
            }
            // Both timeouts are in milliseconds; with a value of 0, HttpURLConnection waits
            // without limit.
            c.setConnectTimeout(MyApp.Wait_Time);
            c.setReadTimeout(MyApp.Wait_Time);
            c.connect();
            file_stream.writeText_continue("Info1","sign.txt","After connect: "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
            // makeResponse never throws out of its own try blocks; it reports failures through
            // statusCode -2 instead, which the check below relies on.
            res = makeResponse(c);
            file_stream.writeText_continue("Info1","sign.txt","get_resonse: " +Integer.toString(res.statusCode)+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n",true);
            // Retry once when reading the response failed
            if(res.statusCode == -2){
                // Waits one second between the two attempts; the second result is returned as it
                // is, even if it is -2 again, so there is at most one retry.
                c.disconnect();
                Thread.sleep(1000);
                c.connect();
                res = makeResponse(c);
            }
        } catch (Throwable e) {
            // Any Throwable, including an InterruptedException from the sleep or a malformed URL,
            // makes get return null rather than a partial response.
            file_stream.writeText_continue("Info1","sign.txt","Exception: "+e.toString()+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n",true);
            new LogException(e);
            res = null;
        } finally {
            if (c != null) {
                try{
                    // A failure while disconnecting is only traced and does not replace the
                    // response already in res.
                    c.disconnect();
                }catch (Throwable e){
                    file_stream.writeText_continue("Info1","sign.txt","final exception: " +MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
                }
            }
        }
        return res;
    }

    /**
     * With a null token, prepareGetConnection adds no Authorization header.
     */
    public static SimpleHttpResponse get(String url) {
        return get(url, null);
    }



    /**
     * Sends an http POST request with JSON data.
     */
    public static SimpleHttpResponse post(String url, String token, String data) {
        MyLog.d(TAG, "POST to " + url);
        MyLog.d(TAG, "POST data = " + data);

        HttpURLConnection c = null;
        SimpleHttpResponse res = null;
        try {
               URL u = new URL(url);
                // The length passed on is the UTF-8 byte count, not the character count. For
                // example, {"a":"é"} is 9 characters but 10 bytes, and fixed-length mode needs the
                // byte figure. A null data throws here and the method returns null.
                final byte[] d = data.getBytes(UTF_8);
                c = preparePostConnection(u, token, d.length);
            try {
                if(isBackendHost(u)) {
                    c.setRequestProperty("X-API-Key", "YOUR_API_KEY");
                }
                c.setConnectTimeout(MyApp.Wait_Time);
                c.setReadTimeout(MyApp.Wait_Time);
                c.connect();
                // The body is written after connect and must be exactly d.length bytes, because
                // the connection was put in fixed-length streaming mode.
                DataOutputStream os = new DataOutputStream(c.getOutputStream());
                os.write(d);
                os.close();

                // The output stream is closed first, so the request is complete before
                // makeResponse asks for the status code.
                res = makeResponse(c);
            } catch (Exception e) {
                // On an exception res stays null, even when the server may already have received
                // the request.
                new LogException(e);
            }
        } catch (Exception e) {
            new LogException(e);
        } finally {
            if (c != null) c.disconnect();
        }
        return res;
    }

    public static SimpleHttpResponse post(String url, String token) {
        // Sends an empty body, so the request goes out with Content-Length 0.
        return post(url, token, "");
    }

    /**
     * Sends an http DELETE request.
     */
    public static SimpleHttpResponse delete(String url, String token){
        MyLog.d(TAG, "DELETE from " + url);
        HttpURLConnection c = null;
        SimpleHttpResponse res = null;
        try {
            URL u = new URL(url);
            c = prepareDeleteConnection(u, token);
            try {
                if(isBackendHost(u)) {
                    c.setRequestProperty("X-API-Key", "YOUR_API_KEY");
                }
                c.setConnectTimeout(MyApp.Wait_Time);
                c.setReadTimeout(MyApp.Wait_Time);
                c.connect();
                // DELETE sends no body, so the response is read right after connect.
                res = makeResponse(c);
            } catch (Exception e) {
                new LogException(e);
            }
        } catch (Exception e) {
            new LogException(e);
        } finally {
            if (c != null) c.disconnect();
        }
        return res;
    }

    /**
     * Sends an http PUT request with JSON data.
     */
    public static SimpleHttpResponse put(String url, String token, String data){
        MyLog.d(TAG, "PUT to " + url);
        MyLog.d(TAG, "PUT data = " + data);

        HttpURLConnection c = null;
        SimpleHttpResponse res = null;
        try {
            URL u = new URL(url);
            final byte[] d = data.getBytes(UTF_8);
            c = preparePutConnection(u, token, d.length);
            try {
                if(isBackendHost(u)) {
                    c.setRequestProperty("X-API-Key", "YOUR_API_KEY");
                }
                c.setConnectTimeout(MyApp.Wait_Time);
                c.setReadTimeout(MyApp.Wait_Time);
                c.connect();
                DataOutputStream os = new DataOutputStream(c.getOutputStream());
                os.write(d);
                os.close();

                // Same order as post: connect, write exactly the encoded bytes, close, then read
                // the response.
                res = makeResponse(c);
            } catch (Exception e) {
                new LogException(e);
            }
        } catch (Exception e) {
            new LogException(e);
        } finally {
            if (c != null) c.disconnect();
        }
        return res;
    }

    /**
     * Sends an http POST request with JSON data while overriding as PATCH method.
     */
    public static SimpleHttpResponse postWhileOverridingPatch(String url, String token, String data){
        MyLog.d(TAG, "POST(PATCH) to " + url);
        MyLog.d(TAG, "POST(PATCH) data = " + data);

        HttpURLConnection c = null;
        SimpleHttpResponse res = null;
        try {
            URL u = new URL(url);
            final byte[] d = data.getBytes(UTF_8);
            // The request goes out as POST, and the override header is set by
            // preparePostConnectionWhileOverridingPatch.
            c = preparePostConnectionWhileOverridingPatch(u, token, d.length);
            try {
                if(isBackendHost(u)) {
                    c.setRequestProperty("X-API-Key", "YOUR_API_KEY");
                }
                c.setConnectTimeout(MyApp.Wait_Time);
                c.setReadTimeout(MyApp.Wait_Time);
                c.connect();
                DataOutputStream os = new DataOutputStream(c.getOutputStream());
                os.write(d);
                os.close();

                res = makeResponse(c);
            } catch (Exception e) {
                new LogException(e);
            }
        } catch (Exception e) {
            new LogException(e);
        } finally {
            if (c != null) c.disconnect();
        }
        return res;
    }

    /**
     * Tells whether the URL's host is the backend domain or one of its subdomains.
     */
    private static boolean isBackendHost(URL u) {
        String domain = Infos.singleton().getBackendDomain();
        if (domain == null) return false;
        int scheme = domain.indexOf("://");
        if (scheme >= 0) domain = domain.substring(scheme + 3);
        int end = domain.length();
        // end only ever shrinks, so the domain is cut at whichever of '/', ':', '?' or '#' comes
        // first.
        for (char ch : new char[]{'/', ':', '?', '#'}) {
            int i = domain.indexOf(ch);
            if (i >= 0 && i < end) end = i;
        }
        // Lowercasing with Locale.US keeps a device locale such as Turkish from changing how 'I'
        // maps, so the comparison is plain case-insensitive.
        domain = domain.substring(0, end).toLowerCase(Locale.US);
        String host = u.getHost();
        if (domain.isEmpty() || host == null) return false;
        host = host.toLowerCase(Locale.US);
        // The "." prefix on the suffix test means only real subdomains match, not hosts that
        // merely end with the same letters.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Prevents unexpected EOFException.
     */
    private static void preventEOFException(HttpURLConnection c) {
        // On API levels above 13, "Connection: close" asks the server to end the connection after
        // this request, so no kept-alive socket is reused for the next call.
        if (Build.VERSION.SDK_INT > 13) {
            c.setRequestProperty("Connection", "close");
        }
    }

    /**
     * Prepares HttpURLConnection for HTTP GET request.
     */
    private static HttpURLConnection prepareGetConnection(URL u, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestMethod("GET");
        c.setDoInput(true);
        // GET carries no body, so output is switched off.
        c.setDoOutput(false);
        preventEOFException(c);
        if (token != null) {
            // Authorization uses the "Token <value>" scheme; the token is inserted exactly as
            // given.
            c.setRequestProperty("Authorization", "Token " + token);
        }
        return c;
    }

    /**
     * Prepares HttpURLConnection for HTTP POST request.
     */
    private static HttpURLConnection preparePostConnection(URL u, String token, int len) throws IOException {
        file_stream.writeText_continue("Info1","sign.txt","Start preparePostConnection, " +u.toString()+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        c.setDoInput(true);
        c.setDoOutput(true);
        // Fixed-length streaming sends the body without buffering it and sets Content-Length to
        // len; writing more or fewer bytes than len fails the request.
        c.setFixedLengthStreamingMode(len);
        // Caches are off, so a POST reply is always fetched from the server.
        c.setUseCaches(false);
        preventEOFException(c);
        if (token != null) {
            c.setRequestProperty("Authorization", "Token " + token);
        }
        return c;
    }

    /**
     * Prepares HttpURLConnection for HTTP DELETE request.
     */
    private static HttpURLConnection prepareDeleteConnection(URL u, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestMethod("DELETE");
        c.setDoInput(true);
        // Like GET, DELETE is sent without a body.
        c.setDoOutput(false);
        preventEOFException(c);
        if (token != null) {
            c.setRequestProperty("Authorization", "Token " + token);
        }
        return c;
    }

    /**
     * Prepares HttpURLConnection for HTTP PUT request.
     */
    private static HttpURLConnection preparePutConnection(URL u, String token, int len) throws IOException {
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestMethod("PUT");
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        c.setDoInput(true);
        c.setDoOutput(true);
        // Same fixed-length rule as POST: len must equal the number of bytes put later writes.
        c.setFixedLengthStreamingMode(len);
        c.setUseCaches(false);
        preventEOFException(c);
        if (token != null) {
            c.setRequestProperty("Authorization", "Token " + token);
        }
        return c;
    }

    /**
     * Prepares HttpURLConnection for HTTP POST request while overriding as PATCH method.
     */
    private static HttpURLConnection preparePostConnectionWhileOverridingPatch(URL u, String token, int len) throws IOException {
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        // The wire method stays POST; the X-HTTP-Method-Override header asks the server to treat
        // the request as PATCH.
        c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        c.setDoInput(true);
        c.setDoOutput(true);
        c.setFixedLengthStreamingMode(len);
        c.setUseCaches(false);
        preventEOFException(c);
        if (token != null) {
            c.setRequestProperty("Authorization", "Token " + token);
        }
        return c;
    }

    /**
     * Extracts request response.
     */
    private static SimpleHttpResponse makeResponse(HttpURLConnection c) {
        // A fresh object keeps the defaults (-1, empty message, empty data) until each field is
        // read successfully.
        final SimpleHttpResponse res = new SimpleHttpResponse();
        try {
            file_stream.writeText_continue("Info1","sign.txt","After SimpleHttpResponse res " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n",true);
            // getResponseCode sends the request if it has not gone out yet and blocks until the
            // status line arrives or the read timeout expires.
            res.statusCode = c.getResponseCode();
            file_stream.writeText_continue("Info1","sign.txt","After Sres.statusCode " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n",true);
            res.statusMessage = c.getResponseMessage();
            file_stream.writeText_continue("Info1","sign.txt","res.statusMessage: " +res.statusMessage+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n",true);
            try {
                final BufferedInputStream bis;
                // Integer division picks the stream: 204 / 100 = 2 reads the input stream, while
                // 404 / 100 = 4 reads the error stream.
                if (res.statusCode / 100 == 2) {
                    file_stream.writeText_continue("Info1","sign.txt","res.statusCode: 200 " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n",true);
                    bis = new BufferedInputStream(c.getInputStream());
                } else {
                    file_stream.writeText_continue("Info1","sign.txt","res.statusCode: fail " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n",true);
                    // no error body (a 3xx, or a 4xx/5xx without one) reads as empty
                    InputStream es = c.getErrorStream();
                    bis = new BufferedInputStream(es != null ? es : new ByteArrayInputStream(new byte[0]));
                }
                file_stream.writeText_continue("Info1","sign.txt","before res.data, " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n",true);
                // IOUtils.toString reads until the end of the stream and decodes it as UTF-8, so a
                // large body is held fully in memory.
                res.data = IOUtils.toString(bis, UTF_8);
                file_stream.writeText_continue("Info1","sign.txt","After res.data, " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n",true);
            } catch (Throwable e) {
                file_stream.writeText_continue("Info1","sign.txt","1st Excpetion : "+e.toString()+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n",true);
                new LogException(e);
                // The status code is overwritten with -2 even though a real code was read, so
                // callers see only that the body could not be read; data stays "".
                res.statusCode = -2;
                return res;
            }

            // Only a 500 is logged at error level; every other code, including 404, is logged at
            // debug level.
            if (res.statusCode == 500) {
                file_stream.writeText_continue("Info1","sign.txt","res.statusCode == 500 " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n",true);
                MyLog.e(TAG, "Status code = " + res.statusCode);
            } else {
                file_stream.writeText_continue("Info1","sign.txt","res.statusMessage: " +res.statusMessage+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n",true);
                MyLog.d(TAG, "Status code = " + res.statusCode);
            }
            MyLog.d(TAG, "Data = " + res.data);
            file_stream.writeText_continue("Info1","sign.txt","Before return res, " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n",true);
        } catch (Throwable e) {
            // This outer catch covers failures of getResponseCode or getResponseMessage, such as a
            // timeout, so those also come back as -2 and are retried by get.
            file_stream.writeText_continue("Info1","sign.txt","2nd Excpetion : "+e.toString()+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n",true);
            new LogException(e);
            res.statusCode = -2;
            return res;
        }
        return res;
    }
}
