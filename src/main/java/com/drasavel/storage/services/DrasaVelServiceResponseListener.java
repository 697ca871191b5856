package com.drasavel.storage.services;

import com.androidnetworking.error.ANError;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Gets exactly one call per request, on the main thread.
 */
public interface DrasaVelServiceResponseListener {
    /**
     * updateRequired is never null. It is true only when the server says this app version must be
     * updated.
     */
    void onResponse(JSONObject json, Boolean updateRequired);

    /**
     * errors holds the messages of the reply's "errors" array, and is empty when it has none.
     */
    void onError(ANError error, ArrayList<String> errors);
}
