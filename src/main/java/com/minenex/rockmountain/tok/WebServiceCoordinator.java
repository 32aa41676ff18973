/*
 * Performs the request on a new background thread for each call, reads the whole body, and parses
 * it as a JSON object holding three strings. The result, or any Exception raised on the way, is
 * posted through a Handler bound to the main looper. Because each fetch runs on its own thread,
 * overlapping calls can report in any order.
 */
package com.minenex.rockmountain.tok;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a room's video-session credentials from the server and hands them to the listener on
 * the main thread.
 */
public class WebServiceCoordinator {

    /**
     * Both callbacks are invoked on the main thread; a successful fetch delivers all three strings
     * together.
     */
    public interface Listener {
        void onSessionConnectionDataReady(String apiKey, String sessionId, String token);
        void onWebServiceCoordinatorError(Exception error);
    }

    private final Listener delegate;
    /**
     * Bound to the main looper at construction, so callbacks land on the main thread whichever
     * thread built the coordinator.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WebServiceCoordinator(Context context, Listener delegate) {
        this.delegate = delegate;
    }

    public void fetchSessionConnectionData(final String sessionInfoUrlEndpoint) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(sessionInfoUrlEndpoint).openConnection();
                    // Allows 10 seconds to connect and 20 seconds per read. A timeout throws and
                    // is reported through onWebServiceCoordinatorError.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(20000);
                    // Any status of 400 or above becomes an error before the body is read.
                    // HttpURLConnection's getInputStream would throw for those codes anyway.
                    if (conn.getResponseCode() >= 400)
                        throw new Exception("Room credentials refused: HTTP " + conn.getResponseCode());
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    // read returns -1 at the end of the stream, so the loop copies chunks of up to
                    // 4096 bytes until then.
                    while ((n = in.read(buf)) > 0)
                        data.write(buf, 0, n);
                    in.close();
                    // The body is decoded as UTF-8. A reply that is not a JSON object, or that
                    // lacks any of the three keys, throws JSONException here and goes to the error
                    // callback.
                    final JSONObject json = new JSONObject(data.toString("utf-8"));
                    final String apiKey = json.getString("apiKey");
                    final String sessionId = json.getString("sessionId");
                    final String token = json.getString("token");
                    // The values are captured as finals so the posted Runnable can deliver them
                    // after this thread has ended.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            delegate.onSessionConnectionDataReady(apiKey, sessionId, token);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            delegate.onWebServiceCoordinatorError(e);
                        }
                    });
                }
            }
        }).start();
    }
}
