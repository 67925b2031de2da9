/*
 * Sends a JSON body to a web hook URL on a fresh thread per call: prepare_data builds the JSON on
 * the caller's thread, and that thread then opens the connection, writes the body and disconnects.
 */
package quaretor.wifi.http;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import nfc.api.general_fun.LogException;

import org.json.JSONObject;

/**
 * A request to a web hook (IFTTT Maker): the body is JSON {"value1": …, "value2": …, …}. It is
 * sent on its own thread; the answer is not read.
 */
public class http_request {

    private final String url;

    public http_request(String url) {
        this.url = url;
    }

    public void prepare_data(final String method, String[] body) {
        final JSONObject json = new JSONObject();
        try {
            for (int i = 0; body != null && i < body.length; i++)
                json.put("value" + (i + 1), body[i]);
        } catch (Exception e) {
            // A failed put is logged, and the request still goes out with the keys put so far.
            new LogException(e);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    // Each timeout is 10 s, so a stalled host ends the thread with a logged
                    // exception rather than leaving it blocked.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = conn.getOutputStream();
                    out.write(json.toString().getBytes("UTF-8"));
                    out.close();
                    // Asking for the status code is what makes the request finish; its value is
                    // dropped.
                    conn.getResponseCode();
                } catch (Exception e) {
                    new LogException(e);
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
            }
        }).start();
    }
}
