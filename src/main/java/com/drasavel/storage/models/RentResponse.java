/*
 * Maps the reply to a rent request into a result flag, access code, customer id, message and
 * e-sign URL. Each key is optional, so absent keys leave result false and the strings null.
 * RegistrationInfo carries this object inside its Parcel as JSON text.
 */
package com.drasavel.storage.models;

import org.json.JSONException;
import org.json.JSONObject;

public class RentResponse {
    public boolean result;
    public String accessCode;
    public String customerId;
    public String message;
    /**
     * Filled from the "esign_url" key.
     */
    public String eSignUrl;

    public static RentResponse createInstance(JSONObject response) throws JSONException{
        RentResponse obj = new RentResponse();
        if(response.has("result")){
            obj.result = response.getBoolean("result");
        }
        if(response.has("access_code")){
            obj.accessCode = response.getString("access_code");
        }
        if(response.has("customer_id")){
            obj.customerId = response.getString("customer_id");
        }
        if(response.has("message")) {
            obj.message = response.getString("message");
        }
        if(response.has("esign_url")) {
            obj.eSignUrl = response.getString("esign_url");
        }
        return obj;
    }
}
