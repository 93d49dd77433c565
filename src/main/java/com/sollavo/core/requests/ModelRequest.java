/*
 * Sends one HTTP request to the server_url resource followed by the path, on a new thread for each
 * send(). getBody decides between POST and GET, and the answer text goes to parseModel; subclasses
 * override these two. The handler, read once the work ends, then gets onSuccess or onFailure on
 * the main looper.
 */
package com.sollavo.core.requests;

import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.bralevio.v2.rc.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A request to the station's server, whose URL the server_url string sets. send() runs it on a
 * background thread; the handler, if any, is called on the main thread with the parsed model.
 */
public class ModelRequest {

    public interface ResponseHandler {
        void onSuccess(ModelRequest request, Model model);

        /**
         * content is the answer text when it came back but did not parse, and null when the
         * request itself failed.
         */
        void onFailure(ModelRequest request, Throwable error, String content);
    }

    /**
     * Applies to connecting and to each read, in milliseconds.
     */
    private static final int TIMEOUT_MS = 15000;

    private final String path;
    private ResponseHandler handler;

    public ModelRequest(String path) {
        this.path = path;
    }

    public void setHandler(ResponseHandler handler) {
        this.handler = handler;
    }

    /**
     * The JSON body to POST, or null for a GET.
     */
    protected JSONObject getBody() throws JSONException {
        return null;
    }

    /**
     * The model the answer holds; null when the answer carries none.
     */
    protected Model parseModel(JSONObject json) throws JSONException {
        return null;
    }

    public void send() {
        // Bound to the main looper, not the calling thread, so send() may be called from any
        // thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Model model = null;
                Throwable error = null;
                String content = null;
                try {
                    content = load();
                    // The answer must be a JSON object; empty text or an array throws
                    // JSONException and is reported as a failure. A null model from parseModel
                    // still counts as success.
                    model = parseModel(new JSONObject(content));
                } catch (IOException | JSONException e) {
                    Logger.logE("ModelRequest " + path + " failed: " + e);
                    error = e;
                }
                final Model result = model;
                final Throwable failure = error;
                final String answer = content;
                // With no handler set, the outcome is only logged on failure and otherwise
                // dropped.
                if (handler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (failure == null) {
                                handler.onSuccess(ModelRequest.this, result);
                            } else {
                                handler.onFailure(ModelRequest.this, failure, answer);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private String load() throws IOException, JSONException {
        URL url = new URL(SollavoApplication.getAppContext().getString(R.string.server_url) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            JSONObject body = getBody();
            if (body != null) {
                // Turning on output makes HttpURLConnection send the request as a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            // Every status other than 200, other 2xx codes included, becomes an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return bytes.toString("UTF-8");
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }
}
