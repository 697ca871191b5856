/*
 * Copies a customer's service record from JSON into string fields, one optional key per field, so
 * any missing key leaves its field null. User.createUser builds this object from its
 * "service_data" object, and a ServiceData holds no parsing state after it is returned.
 */
package com.drasavel.storage.models;

import org.json.JSONException;
import org.json.JSONObject;

public class  ServiceData {
    public String firstName;
    public String lastName;
    public String street;
    public String city;
    public String state;
    public String homePhone;
    public String cellPhone;
    public String company;
    public String accessCode;
    public String zip;
    public String unitId;
    public String email;
    public String driverLicenseNumber;

    public static ServiceData createServiceData(JSONObject jsonObject) throws JSONException{
        ServiceData serviceData = new ServiceData();

        if(jsonObject.has("first_name")) {
            serviceData.firstName = jsonObject.getString("first_name");
        }
        if(jsonObject.has("last_name")) {
            serviceData.lastName = jsonObject.getString("last_name");
        }
        // The street field is read from the "address1" key; no other address line is kept.
        if(jsonObject.has("address1")) {
            serviceData.street = jsonObject.getString("address1");
        }
        if(jsonObject.has("city")) {
            serviceData.city = jsonObject.getString("city");
        }
        if(jsonObject.has("state")) {
            serviceData.state = jsonObject.getString("state");
        }
        // Two phone numbers are kept apart: "home_phone" goes to homePhone and "cell_phone" goes
        // to cellPhone.
        if(jsonObject.has("home_phone")) {
            serviceData.homePhone = jsonObject.getString("home_phone");
        }
        if(jsonObject.has("cell_phone")) {
            serviceData.cellPhone = jsonObject.getString("cell_phone");
        }
        if(jsonObject.has("company")) {
            serviceData.company = jsonObject.getString("company");
        }
        // Every value, including the access code and zip, is read with getString and stored as
        // text.
        if(jsonObject.has("access_code")) {
            serviceData.accessCode = jsonObject.getString("access_code");
        }
        if(jsonObject.has("zip")) {
            serviceData.zip = jsonObject.getString("zip");
        }
        if(jsonObject.has("driver_license_number")) {
            serviceData.driverLicenseNumber = jsonObject.getString("driver_license_number");
        }
        // These two single-line checks follow the same rule as the blocks above: each field is set
        // only when its key exists.
        if(jsonObject.has("unit_id")) serviceData.unitId = jsonObject.getString("unit_id");
        if(jsonObject.has("email")) serviceData.email = jsonObject.getString("email");

        return serviceData;
    }
}
