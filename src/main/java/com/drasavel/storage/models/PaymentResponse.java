/*
 * Reads a payment reply into a status flag and an optional message; "status" is required and
 * getBoolean throws JSONException when it is missing, while message stays null without its key.
 */
package com.drasavel.storage.models;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentResponse {
    public Boolean status;
    public String message;

    public static PaymentResponse createInstance(JSONObject response) throws JSONException{
        PaymentResponse obj = new PaymentResponse();
        obj.status = response.getBoolean("status");
            if(response.has("message")) {
                obj.message = response.getString("message");
            }
        return obj;
    }
}
