/*
 * Builds a user from a JSON object: id is required and throws JSONException when missing, radius
 * defaults to 100.0, and service data, auth token and the active flag are read only when their
 * keys are present.
 */
package com.drasavel.storage.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public int id;
    public double radius = 100.0;
    public boolean active;
    public String authToken;
    public ServiceData serviceData;

    public static User createUser(JSONObject jsonObject) throws JSONException{
        User user = new User();
        user.id = jsonObject.getInt("id");

        if(jsonObject.has("radius")) {
            user.radius = jsonObject.getDouble("radius");
        }

        if(jsonObject.has("service_data")){
            user.serviceData = ServiceData.createServiceData(jsonObject.getJSONObject("service_data"));
        }

        if( jsonObject.has("authentication_token")) {
            user.authToken = jsonObject.getString("authentication_token");
        }

        if(jsonObject.has("active")) {
            user.active = jsonObject.getBoolean("active");
        }

        return user;
    }

    /**
     * True when radius is above zero; the 100.0 default keeps this on, and a radius of 0 or below
     * turns it off.
     */
    public Boolean requireGeolocationForOpenGate() {
        return this.radius > 0;
    }
}
