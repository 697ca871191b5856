/*
 * Holds a keypad's name, optional access code, optional unit and coordinates, parsed from JSON and
 * carried as a Parcelable. createKeypads maps each array element in order, and any bad element
 * makes it throw. The Parcel constructor reads fields in the exact order writeToParcel writes
 * them.
 */
package com.drasavel.storage.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Keypad implements Parcelable {
    public int id;
    public String name;
    public String accessCode;
    /**
     * 0 stands for no unit; it stays 0 when unit_id is missing or JSON null.
     */
    public int unitId = 0;
    public double latitude;
    public double longitude;

    public static Keypad createKeypad(JSONObject object) throws JSONException {
        Keypad keypad = new Keypad();
        keypad.id = object.getInt("id");
        // The isNull check is needed because getInt cannot read a JSON null and would throw.
        if(object.has("unit_id") && !object.isNull("unit_id")) {
            keypad.unitId = object.getInt("unit_id");
        }
        keypad.name = object.getString("name");
        // access_code is optional, so accessCode stays null when the key is absent.
        if(object.has("access_code")) {
            keypad.accessCode = object.getString("access_code");
        }
        // Coordinates, name and id are required; a missing one throws JSONException.
        keypad.latitude = object.getDouble("latitude");
        keypad.longitude = object.getDouble("longitude");
        return keypad;
    }

    public static ArrayList<Keypad> createKeypads(JSONArray array) throws JSONException {
        ArrayList<Keypad> keypads = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            keypads.add(createKeypad(array.getJSONObject(i)));
        }
        return keypads;
    }

    public Keypad() {}

    /**
     * The order here (id, unitId, name, accessCode, latitude, longitude) must match writeToParcel.
     */
    protected Keypad(Parcel in) {
        id = in.readInt();
        unitId = in.readInt();
        name = in.readString();
        accessCode = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public static final Creator<Keypad> CREATOR = new Creator<Keypad>() {
        @Override
        public Keypad createFromParcel(Parcel in) {
            return new Keypad(in);
        }

        @Override
        public Keypad[] newArray(int size) {
            return new Keypad[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(unitId);
        dest.writeString(name);
        dest.writeString(accessCode);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
