/*
 * Describes one storage site: API key, terms, contact details, branding, boolean flags such as
 * allowRentals or requireInsurance, and its list of keypads. createLocation needs every scalar key
 * and throws JSONException if any is missing. The "gates" array is optional, so keypads stays null
 * when it is absent or JSON null. insurancePolicy is never filled by the parser and is only
 * carried through parcels. Parceling uses one fixed order, stores booleans as bytes and stores
 * keypads as a typed list of Keypad parcels.
 */
package com.drasavel.storage.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location implements Parcelable {
    public int id;
    public String apiKey;
    public String terms;
    public String website;
    public String address;
    public String address2;
    public String city;
    public String state;
    public String zip;
    public String phone;
    public String email;
    public String photo;
    public String country;
    public boolean redLock;
    public boolean fencePresent;
    public String contract;
    public String siteName;
    public String startColor;
    public String endColor;
    public String logo;
    public boolean allowRentals;
    public boolean hasEsign;
    public boolean allowMoveOut;
    public boolean allowEditProfile;
    /**
     * Null when the JSON has no "gates" array or it is JSON null, so readers must allow for null
     * as well as empty.
     */
    public List<Keypad> keypads;
    /**
     * createLocation leaves this null; only the Parcel constructor assigns it.
     */
    public String insurancePolicy;
    public boolean haveInsurance;
    public boolean requireInsurance;
    public boolean allowMilitaryDiscount;
    public boolean allowPartialPayments;

    public static Location createLocation(JSONObject object) throws JSONException {
        Location location = new Location();
        location.id = object.getInt("id");
        location.apiKey = object.getString("api_key");
        location.terms = object.getString("terms");
        location.website = object.getString("website");
        location.address = object.getString("address");
        location.address2 = object.getString("address2");
        location.city = object.getString("city");
        location.state = object.getString("state");
        location.zip = object.getString("zip");
        location.phone = object.getString("phone");
        location.email = object.getString("email");
        location.photo = object.getString("photo");
        location.country = object.getString("country");
        location.redLock = object.getBoolean("red_lock");
        location.fencePresent = object.getBoolean("fence_present");
        location.contract = object.getString("contract");
        location.siteName = object.getString("site_name");
        location.startColor = object.getString("start_color");
        location.endColor = object.getString("end_color");
        // Several fields use different JSON keys: logo from "app_logo", allowEditProfile from
        // "allow_profile_edits", allowMilitaryDiscount from "military_service".
        location.logo = object.getString("app_logo");
        location.allowRentals = object.getBoolean("allow_rentals");
        location.hasEsign = object.getBoolean("has_esign");
        location.allowMoveOut = object.getBoolean("allow_move_out");
        location.allowEditProfile = object.getBoolean("allow_profile_edits");
        location.haveInsurance = object.getBoolean("have_insurance");
        location.requireInsurance = object.getBoolean("require_insurance");
        location.allowMilitaryDiscount = object.getBoolean("military_service");
        location.allowPartialPayments = object.getBoolean("allow_partial_payments");
        if(object.has("gates") && !object.isNull("gates")) {
            // A parse error in any keypad propagates and fails the whole location.
            location.keypads = Keypad.createKeypads(object.getJSONArray("gates"));
        }
        return location;
    }

    /**
     * Parses each element in order; one malformed location aborts the whole list with
     * JSONException.
     */
    public static ArrayList<Location> createLocations(JSONArray array) throws JSONException {
        ArrayList<Location> locs = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            locs.add(createLocation(array.getJSONObject(i)));
        }
        return locs;
    }

    public Location() {}

    /**
     * The read order must match writeToParcel exactly. The colors and logo come before redLock
     * here, unlike in createLocation.
     */
    protected Location(Parcel in) {
        id = in.readInt();
        apiKey = in.readString();
        terms = in.readString();
        website = in.readString();
        address = in.readString();
        address2 = in.readString();
        city = in.readString();
        state = in.readString();
        zip = in.readString();
        phone = in.readString();
        email = in.readString();
        photo = in.readString();
        country = in.readString();
        startColor = in.readString();
        endColor = in.readString();
        logo = in.readString();
        // Any nonzero byte reads as true; writeToParcel only writes 0 or 1.
        redLock = in.readByte() != 0;
        fencePresent = in.readByte() != 0;
        contract = in.readString();
        siteName = in.readString();
        allowRentals = in.readByte() != 0;
        hasEsign = in.readByte() != 0;
        allowMoveOut = in.readByte() != 0;
        allowEditProfile = in.readByte() != 0;
        // A null keypads list is written as a null list, so it comes back as null rather than
        // empty.
        keypads = in.createTypedArrayList(Keypad.CREATOR);
        insurancePolicy = in.readString();
        haveInsurance = in.readByte() != 0;
        requireInsurance = in.readByte() != 0;
        allowMilitaryDiscount = in.readByte() != 0;
        allowPartialPayments = in.readByte() != 0;
    }

    /**
     * Used by the Parcelable framework to rebuild Location objects and arrays from a Parcel.
     */
    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(apiKey);
        dest.writeString(terms);
        dest.writeString(website);
        dest.writeString(address);
        dest.writeString(address2);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(photo);
        dest.writeString(country);
        dest.writeString(startColor);
        dest.writeString(endColor);
        dest.writeString(logo);
        dest.writeByte((byte) (redLock ? 1 : 0));
        dest.writeByte((byte) (fencePresent ? 1 : 0));
        dest.writeString(contract);
        dest.writeString(siteName);
        dest.writeByte((byte) (allowRentals ? 1 : 0));
        dest.writeByte((byte) (hasEsign ? 1 : 0));
        dest.writeByte((byte) (allowMoveOut ? 1 : 0));
        dest.writeByte((byte) (allowEditProfile ? 1 : 0));
        // Each Keypad is flattened with its own writeToParcel, so Keypad's field order also
        // affects this parcel.
        dest.writeTypedList(keypads);
        dest.writeString(insurancePolicy);
        dest.writeByte((byte) (haveInsurance ? 1 : 0));
        dest.writeByte((byte) (requireInsurance ? 1 : 0));
        dest.writeByte((byte) (allowMilitaryDiscount ? 1 : 0));
        dest.writeByte((byte) (allowPartialPayments ? 1 : 0));
    }
}
