/*
 * Turns a gate-open reply into a success flag and a message; gateOpened stays false when the
 * "gate" key is absent.
 */
package com.drasavel.storage.models;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenGateResponse {
    public boolean gateOpened;
    public String error;

    public static OpenGateResponse createInstance(JSONObject response) throws JSONException{
        OpenGateResponse obj = new OpenGateResponse();
        if(response.has("gate")) {
            obj.gateOpened = response.getBoolean("gate");
        }
        if(response.has("error")) {
            obj.error = response.getString("error");
        } else {
            // error is never left null: without an "error" key it gets this fixed text even when
            // the gate did open, so a filled error alone does not mean failure.
            obj.error = "There was an issue opening the gate. Please contact the main office - SD1001";
        }
        return obj;
    }
}
