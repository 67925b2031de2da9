/*
 * Sends GET, POST, PUT, DELETE and PATCH-over-POST requests through HttpURLConnection and returns
 * the status code, status message and body text as a SimpleHttpResponse, or null when the request
 * fails. Each public method builds the URL and calls its matching prepare helper, which sets the
 * verb, headers, streaming mode and an optional "Token" Authorization header. The public method
 * then adds X-API-Key for backend URLs, sets two-second timeouts, connects and writes any body.
 * makeResponse reads the status and picks the input or error stream. The connection is
 * disconnected in a finally block, and timestamped progress lines are appended to sign.txt along
 * the GET path and in makeResponse.
 */
package com.melrato.keybutler.util.network;

import android.os.Build;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.debug.MyLog;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

import org.apache.commons.io.IOUtils;

/**
 * HTTPS client tools.
 */
public class Https_1 {
	private static final String TAG = Https_1.class.getSimpleName();

	private static final String UTF_8 = "UTF-8";
    /**
     * Cached pool: creates threads on demand and reuses idle ones; being static, one pool serves
     * the whole process.
     */
    static final ExecutorService executor =  	Executors.newCachedThreadPool(Executors.defaultThreadFactory());
	public static Future<SimpleHttpResponse> future;
	/**
	 * Simple Http response.
	 */
	public static class SimpleHttpResponse {
		/**
		 * Holds whatever getResponseCode reports; HttpURLConnection also reports -1 when the reply
		 * is not valid HTTP.
		 */
		public int statusCode = -1;
		public String statusMessage = "";
		/**
		 * UTF-8 text of the body, taken from the input stream on 2xx and the error stream
		 * otherwise; stays empty if reading the body fails.
		 */
		public String data = "";
	}

	/**
	 * [Default domain]
	 * Http get.
	 *
	 * @param url URL
	 * @return Simple http response
	 */
	public static SimpleHttpResponse get(String url) {
		// A null token makes the prepare helper skip the Authorization header.
		return get(url, null);
	}

	/**
	 * [Default domain]
	 * Http get with authentication data.
	 *
	 * @param url URL
	 * @param token Authentication token
	 * @return Simple http response
	 */
	public static SimpleHttpResponse get(String url,String token) {
		MyLog.d(TAG,"GET from "+url);
		HttpURLConnection connection = null;
		try {
			URL u = new URL(url);
			// Timestamped markers around each stage go to sign.txt, so a stall can be placed
			// between preparing, connecting and reading.
			file_stream.writeText_continue("Info1", "sign.txt","Before prepareGetConnection(u, token):"+ url  +MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
			connection = prepareGetConnection(u, token);
			file_stream.writeText_continue("Info1", "sign.txt","After prepareGetConnection(u, token) "+ url  +MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
			String backendDomain = Infos.singleton().getBackendDomain();

			// Matches on a substring of the whole URL text, so the key header is added only when
			// the backend domain appears somewhere in the URL.
			if(u.toExternalForm().contains(backendDomain)){
				connection.setRequestProperty("X-API-Key","YOUR_API_KEY");
			}
			// 2000 ms each for connecting and for every read; a timeout throws, and the catch
			// below turns it into a null result.
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
			connection.connect();

			file_stream.writeText_continue("Info1", "sign.txt","After connect: "+  MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
			return makeResponse(connection);
		}
		catch (Throwable ex) {
			file_stream.writeText_continue("Info1","sign.txt", "Exception: " +  ex.toString() +MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n" , true);
			new LogException(ex);
			return null;
		}
		finally {
			// Runs after makeResponse has copied the body into a String, so disconnecting does not
			// affect the returned object.
			if (null != connection) {
					try {
						connection.disconnect();
					} catch (Throwable th) {
						file_stream.writeText_continue("Info1", "sign.txt", "final exception: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
					}
			}
		}
	}

	/**
	 * [Default domain]
	 * Http post with authentication data.
	 *
	 * @param url URL
	 * @param token Authentication token
	 * @param data Data
	 * @return Simple http response
	 */
	public static SimpleHttpResponse post(String url, String token, String data) {
		MyLog.d(TAG,"POST to "+url);
		MyLog.d(TAG,"POST data = "+data);
		HttpURLConnection connection = null;
		try {
			URL u = new URL(url);
			// The UTF-8 byte count, not data.length(), must size the body. For example, "é" is 1
			// char but 2 bytes, so a length of 1 would break fixed-length streaming. A null data
			// throws here and yields null.
			byte[] bytes = data.getBytes(UTF_8);
			connection = preparePostConnection(u, token, bytes.length);
			String backendDomain = Infos.singleton().getBackendDomain();
			if(u.toExternalForm().contains(backendDomain)){
				connection.setRequestProperty("X-API-Key","YOUR_API_KEY");
			}
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
			connection.connect();

			// The body is written after connect(). Closing flushes every byte, which completes the
			// request before makeResponse asks for the status.
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.write(bytes);
			out.close();

			return makeResponse(connection);
		}
		catch (Exception ex) {
			new LogException(ex);
			return null;
		}
		finally {
			if (null != connection) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Sends an empty body: zero bytes and a fixed length of 0, with the JSON headers still set.
	 */
	public static SimpleHttpResponse post(String url, String token) {
		return post(url, token, "");
	}

	/**
	 * [Default domain]
	 * Http delete with authentication data.
	 *
	 * @param url URL
	 * @param token Authentication token
	 * @return Simple http response
	 */
	public static SimpleHttpResponse delete(String url,String token) {
		MyLog.d(TAG,"DELETE from "+url);
		HttpURLConnection connection = null;
		try {
			URL u = new URL(url);
			// No body is written; the request completes when makeResponse reads the status.
			connection = prepareDeleteConnection(u, token);
			String backendDomain = Infos.singleton().getBackendDomain();
			if(u.toExternalForm().contains(backendDomain)){
				connection.setRequestProperty("X-API-Key","YOUR_API_KEY");
			}
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
			connection.connect();

			return makeResponse(connection);
		}
		catch (Exception ex) {
			new LogException(ex);
			return null;
		}
		finally {
			if (null != connection) {
				connection.disconnect();
			}
		}
	}

	/**
	 * [Default domain]
	 * Http put with authentication data.
	 *
	 * @param url URL
	 * @param token Authentication token
	 * @param data Data
	 * @return Simple http response
	 */
	public static SimpleHttpResponse put(String url, String token, String data) {
		MyLog.d(TAG,"PUT to "+url);
		MyLog.d(TAG,"PUT data = "+data);
		HttpURLConnection connection = null;
		try {
			URL u = new URL(url);
			byte[] bytes = data.getBytes(UTF_8);
			// Same flow as post, differing only in the verb set by preparePutConnection.
			connection = preparePutConnection(u, token, bytes.length);
			String backendDomain = Infos.singleton().getBackendDomain();
			if(u.toExternalForm().contains(backendDomain)){
				connection.setRequestProperty("X-API-Key","YOUR_API_KEY");
			}
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
			connection.connect();

			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.write(bytes);
			out.close();

			return makeResponse(connection);
		}
		catch (Exception ex) {
			new LogException(ex);
			return null;
		}
		finally {
			if (null != connection) {
				connection.disconnect();
			}
		}
	}

	/**
	 * [Default domain]
	 * Http post with authentication data and the method X-HTTP-Method-Override : PATCH
	 *
	 * @param url URL
	 * @param token Authentication token
	 * @param data Data
	 * @return Simple Http response
	 */
	public static SimpleHttpResponse postWhileOverridingPatch(String url, String token, String data) {
		MyLog.d(TAG,"POST(PATCH) to "+url);
		MyLog.d(TAG,"POST(PATCH) data = "+data);
		HttpURLConnection connection = null;
		try {
			URL u = new URL(url);
			byte[] bytes = data.getBytes(UTF_8);
			// Travels as a POST; the override header asks servers that honour it to treat the
			// request as PATCH.
			connection = preparePostConnectionWhileOverridingPatch(u, token, bytes.length);
			String backendDomain = Infos.singleton().getBackendDomain();
			if(u.toExternalForm().contains(backendDomain)){
				connection.setRequestProperty("X-API-Key","YOUR_API_KEY");
			}
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
			connection.connect();

			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.write(bytes);
			out.close();

			return makeResponse(connection);
		}
		catch (Exception ex) {
			new LogException(ex);
			return null;
		}
		finally {
			if (null != connection) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The header is set only when SDK_INT is above 13; on older API levels the request is left
	 * unchanged.
	 */
	private static void preventEOFException(HttpURLConnection conn) {
		// Close the socket after each request instead of reusing it, to avoid EOFException on reused connections
		if (Build.VERSION.SDK_INT > 13) {
			conn.setRequestProperty("Connection", "close");
		}
	}

	private static HttpURLConnection prepareGetConnection(URL url, String token) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		// GET carries no body, so output stays disabled.
		conn.setDoOutput(false);


		preventEOFException(conn);

		// The header value is the literal prefix plus the token; for example, token abc gives
		// "Token abc".
		if (null != token) conn.setRequestProperty("Authorization", "Token " + token);
		return conn;
	}

	private static HttpURLConnection preparePostConnection(URL url, String token, int length) throws IOException {
		file_stream.writeText_continue("Info1", "sign.txt", "Start preparePostConnection, " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Accept", "application/json");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		// The body is streamed unbuffered with this exact Content-Length; writing more or fewer
		// bytes than length makes the request fail.
		conn.setFixedLengthStreamingMode(length);
		// Bypasses any response cache, so every call reaches the server.
		conn.setUseCaches(false);

		preventEOFException(conn);

		if (null != token) conn.setRequestProperty("Authorization", "Token " + token);
		return conn;
	}

	private static HttpURLConnection prepareDeleteConnection(URL url, String token) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("DELETE");
		conn.setDoInput(true);
		// DELETE sends no body, so output stays disabled.
		conn.setDoOutput(false);

		preventEOFException(conn);

		if (null != token) conn.setRequestProperty("Authorization", "Token " + token);
		return conn;
	}

	private static HttpURLConnection preparePutConnection(URL url, String token, int length) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("PUT");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Accept", "application/json");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		// Same rule as POST: length must equal the byte count later written.
		conn.setFixedLengthStreamingMode(length);
		conn.setUseCaches(false);

		preventEOFException(conn);

		if (null != token) conn.setRequestProperty("Authorization", "Token " + token);
		return conn;
	}

	private static HttpURLConnection preparePostConnectionWhileOverridingPatch(URL url, String token, int length) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Accept", "application/json");
		// The only difference from preparePostConnection apart from the log line: the PATCH
		// override header.
		conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setFixedLengthStreamingMode(length);
		conn.setUseCaches(false);

		preventEOFException(conn);

		if (null != token) conn.setRequestProperty("Authorization", "Token " + token);
		return conn;
	}



	private static SimpleHttpResponse makeResponse(HttpURLConnection connection) {
		try {
			SimpleHttpResponse res = new SimpleHttpResponse();
			file_stream.writeText_continue("Info1", "sign.txt", "After SimpleHttpResponse res " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
			// getResponseCode completes the request if needed and blocks until the headers arrive
			// or the read timeout fires.
			res.statusCode = connection.getResponseCode();
			file_stream.writeText_continue("Info1", "sign.txt", "After Sres.statusCode "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
			res.statusMessage = connection.getResponseMessage();
			file_stream.writeText_continue("Info1", "sign.txt", "res.statusMessage: " + res.statusMessage+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
				try{
					// Integer division groups codes by hundreds: 204/100 is 2, so the input stream
					// is read; 404/100 is 4, so the error stream is read. A null error stream
					// makes the read throw and lands in the catch below.
					InputStream is = (res.statusCode / 100 == 2) ? new BufferedInputStream(connection.getInputStream()) : new BufferedInputStream(connection.getErrorStream());
					file_stream.writeText_continue("Info1", "sign.txt", "before res.data, " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
					res.data = IOUtils.toString(is, UTF_8);
					file_stream.writeText_continue("Info1", "sign.txt", "After res.data, " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
				} catch (Throwable ex){
					file_stream.writeText_continue("Info1", "sign.txt", "Excpetion : " +  ex.toString() + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n" , true);
					new LogException(ex);
				}
			// Only exactly 500 is logged as an error; every other code, including 503, goes to the
			// debug log.
			if(res.statusCode == 500){
				file_stream.writeText_continue("Info1", "sign.txt", "res.statusCode == 500 " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+ "\n", true);
				MyLog.e(TAG,"Status code = "+ res.statusCode);
			}else{
				file_stream.writeText_continue("Info1", "sign.txt", "res.statusMessage: " + res.statusMessage + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
				MyLog.d(TAG,"Status code = "+res.statusCode);
			}
			MyLog.d(TAG, "Data = " + res.data);
			file_stream.writeText_continue("Info1", "sign.txt", "Before return res, " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
			return res;
		}catch (Throwable ex){
			file_stream.writeText_continue("Info1", "sign.txt", "Excpetion : " +  ex.toString() + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
			new LogException(ex);
			file_stream.writeText_continue("Info1", "sign.txt", "Before return null, " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
			return null;
		}
}
}
