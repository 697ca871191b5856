/*
 * Sends requests to the configured API with HttpURLConnection. The public methods only build a
 * query string, a JSON body text or a multipart boundary and pass it to send. send reads the base
 * URL, token and location on the calling thread and does the network work on the pool. A 2xx reply
 * is parsed as a JSON object and goes to onResponse with its update_required flag. Any other
 * status, an I/O failure or a reply that can't be parsed goes to onError with the messages of the
 * reply's errors array. setApplication has to run first, because send reads everything from
 * prefsHelper.
 */
package com.drasavel.storage.services;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.utils.PrefsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP client behind ApiService. Requests run on a small pool of background threads, go to
 * PrefsHelper.getUrl() plus the endpoint, and carry the stored auth token, this app's version
 * code and the stored location's api key. Replies are JSON objects and every answer is posted to
 * the main thread.
 */
public class DrasaVelApiService {
    /**
     * Charset name used to encode query parts, bodies and replies.
     */
    private static final String UTF_8 = "UTF-8";
    /**
     * Created on first use by getInstance. The method is synchronized so that two threads don't
     * create two instances.
     */
    private static DrasaVelApiService instance;

    /**
     * At most three requests are on the network at a time. Further requests wait in the pool's
     * queue.
     */
    private final Executor executor = Executors.newFixedThreadPool(3);
    /**
     * Every listener call goes through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PrefsHelper prefsHelper;

    public static synchronized DrasaVelApiService getInstance() {
        if (instance == null) {
            instance = new DrasaVelApiService();
        }
        return instance;
    }

    /**
     * Must be called before the first request, since the base URL and token are read from prefs.
     */
    public void setApplication(Application application) {
        prefsHelper = new PrefsHelper(application);
    }

    /**
     * params may be null. Keys and values are URL-encoded into the query string.
     */
    public void getRequest(String endpoint, HashMap<String, String> params, DrasaVelServiceResponseListener listener) {
        // For example, {"page":"2"} gives "?page=2", and each further entry adds "&key=value".
        // Entries follow HashMap order, so parameter order is not fixed.
        StringBuilder query = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    query.append(query.length() == 0 ? "?" : "&")
                            .append(URLEncoder.encode(param.getKey(), UTF_8)).append('=')
                            .append(URLEncoder.encode(param.getValue(), UTF_8));
                }
            } catch (UnsupportedEncodingException e) {
                // The platform always supports UTF-8, so this is not expected to happen.
                throw new IllegalStateException(e);
            }
        }
        // The query is added to the endpoint before send joins the endpoint to the base.
        send("GET", endpoint + query, null, null, null, listener);
    }

    public void postRequest(String endpoint, JSONObject body, DrasaVelServiceResponseListener listener) {
        // A null body sends no body and no Content-Type.
        send("POST", endpoint, toText(body), null, null, listener);
    }

    public void putRequest(String endpoint, JSONObject body, DrasaVelServiceResponseListener listener) {
        send("PUT", endpoint, toText(body), null, null, listener);
    }

    public void deleteRequest(String endpoint, JSONObject body, DrasaVelServiceResponseListener listener) {
        send("DELETE", endpoint, toText(body), null, null, listener);
    }

    /**
     * A multipart POST: the body as a text part named "json", then one part per file, named by
     * its map key.
     */
    public void uploadFileRequest(String endpoint, HashMap<String, File> files, JSONObject body, DrasaVelServiceResponseListener listener) {
        // The random boundary keeps the separator from matching text inside the parts. body and
        // files must both be non-null here: body.toString() runs in this method and writeMultipart
        // loops over files.
        send("POST", endpoint, body.toString(), files, "----DrasaVel" + UUID.randomUUID(), listener);
    }

    private static String toText(JSONObject body) {
        return body == null ? null : body.toString();
    }

    private void send(final String method, final String endpoint, final String json, final HashMap<String, File> files,
                      final String boundary, final DrasaVelServiceResponseListener listener) {
        // Read when the request is queued, so a change to prefs after that doesn't affect it.
        final String base = prefsHelper.getUrl();
        final String token = prefsHelper.getAuthToken();
        final Location location = prefsHelper.getLocation();
        executor.execute(() -> {
            int status = 0;
            String reply = "";
            try {
                // Adds a slash only when the base lacks one. A base ending in "api" with endpoint
                // "units" gives "api/units"; a base ending in "api/" gets no second slash.
                URL url = new URL(base + (base.endsWith("/") ? "" : "/") + endpoint);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("X-App-Version", String.valueOf(BuildConfig.VERSION_CODE));
                // With no stored token the header is left out and the request goes without
                // authorization.
                if (token != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }
                if (location != null) {
                    connection.setRequestProperty("X-Api-Key", location.apiKey);
                }
                if (boundary != null) {
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    connection.setDoOutput(true);
                    // writeMultipart closes the stream after the closing boundary.
                    writeMultipart(connection.getOutputStream(), boundary, json, files);
                } else if (json != null) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(json.getBytes(UTF_8));
                    out.close();
                }
                status = connection.getResponseCode();
                // A 2xx reply is read from the input stream and any other from the error stream,
                // which can be null when the server sends no body.
                InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
                reply = in == null ? "" : new String(readAll(in), UTF_8);
                String message = connection.getResponseMessage();
                connection.disconnect();

                // A 2xx reply must be a JSON object. Empty text or a JSON array throws
                // JSONException and ends in onError.
                if (status / 100 == 2) {
                    final JSONObject result = new JSONObject(reply);
                    // A missing flag counts as false, so updateRequired is never null.
                    final Boolean updateRequired = Boolean.valueOf(result.optBoolean("update_required", false));
                    mainHandler.post(() -> listener.onResponse(result, updateRequired));
                } else {
                    // The ANError carries the status, the raw reply text and the status message.
                    answerError(listener, new ANError(status, reply, message), errorsOf(reply));
                }
            } catch (IOException | JSONException e) {
                // A network failure has no status (0). A 2xx reply that isn't a JSON object keeps
                // its status and text.
                answerError(listener, new ANError(status, reply, e.getMessage()), errorsOf(reply));
            }
        });
    }

    /**
     * Errors are posted to the main thread, just as successes are.
     */
    private void answerError(final DrasaVelServiceResponseListener listener, final ANError error, final ArrayList<String> errors) {
        mainHandler.post(() -> listener.onError(error, errors));
    }

    /**
     * The messages of the reply's "errors" array; empty when the reply has none or isn't JSON.
     */
    private static ArrayList<String> errorsOf(String reply) {
        ArrayList<String> errors = new ArrayList<>();
        try {
            // For example, {"errors":["Email taken"]} gives ["Email taken"]. A reply without the
            // key, or with a value that is not an array, gives an empty list.
            JSONArray array = new JSONObject(reply).optJSONArray("errors");
            for (int i = 0; array != null && i < array.length(); i++) {
                errors.add(array.get(i).toString());
            }
        } catch (JSONException e) {
            // no error list in this reply
        }
        return errors;
    }

    private static void writeMultipart(OutputStream out, String boundary, String json, HashMap<String, File> files) throws IOException {
        // The JSON part comes first and has no Content-Type header of its own.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n" + json + "\r\n").getBytes(UTF_8));
        for (Map.Entry<String, File> file : files.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + file.getValue().getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
            // The whole file is read into memory before it is written.
            out.write(readAll(new FileInputStream(file.getValue())));
            out.write("\r\n".getBytes(UTF_8));
        }
        // The boundary with two trailing dashes ends the body.
        out.write(("--" + boundary + "--\r\n").getBytes(UTF_8));
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        // Closes the stream it was given, so callers don't close it again.
        in.close();
        return bytes.toByteArray();
    }
}
