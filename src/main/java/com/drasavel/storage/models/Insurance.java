/*
 * Parses insurance coverage options from JSON. createInstance maps one object and needs every key.
 * createInsurances maps each array element in order, so a single malformed element makes the whole
 * call throw. provider is not set by either parser.
 */
package com.drasavel.storage.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Insurance {
    public String provider;
    public String coverage;
    public String coverageId;
    public String description;
    public double premium;
    public int id = 0;

    public static Insurance createInstance(JSONObject object) throws JSONException {
        Insurance insur = new Insurance();
        insur.id = object.getInt("id");
        // The coverage id is kept as a string from "insur_coverage_id", separate from the numeric
        // id.
        insur.coverageId = object.getString("insur_coverage_id");
        insur.coverage = object.getString("coverage");
        insur.premium = object.getDouble("premium");
        insur.description = object.getString("coverage_desc");
        return insur;
    }

    public static ArrayList<Insurance> createInsurances(JSONArray array) throws JSONException {
        ArrayList<Insurance> insurs = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            insurs.add(createInstance(array.getJSONObject(i)));
        }
        return insurs;
    }
}
