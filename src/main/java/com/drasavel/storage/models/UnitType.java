/*
 * Describes a kind of rentable unit: its price, availability and insurance exclusion, plus floor,
 * type and inside details added by a second call. createUnitTypes maps each array element in order
 * through createUnitType, which requires all five of its keys; updateUnitTypeInfo later fills
 * floor, type and inside and overwrites excludeFromInsurance from another JSON object. Being
 * Parcelable, it can travel inside Unit-free screens and inside RegistrationInfo.
 */
package com.drasavel.storage.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitType implements Parcelable {
    public static final Parcelable.Creator<UnitType> CREATOR = new Parcelable.Creator<UnitType>() {
        @Override
        public UnitType createFromParcel(Parcel source) {
            return new UnitType(source);
        }

        @Override
        public UnitType[] newArray(int size) {
            return new UnitType[size];
        }
    };
    /**
     * doorType is never set by the JSON readers here; it only travels through the Parcel, so it
     * stays null unless assigned directly.
     */
    public int id;
    public String description;
    public String floor;
    public String type;
    public String inside;
    public String doorType;
    public double price;
    public boolean isAvailable;
    public boolean excludeFromInsurance;

    public UnitType() {
    }

    /**
     * Each getter throws JSONException on a missing key, so one incomplete element fails the whole
     * createUnitTypes call; isAvailable comes from the "availability" key.
     */
    public static UnitType createUnitType(JSONObject jsonObject) throws JSONException {
        UnitType obj = new UnitType();
        obj.id = jsonObject.getInt("id");
        obj.description = jsonObject.getString("description");
        obj.price = jsonObject.getDouble("price");
        obj.isAvailable = jsonObject.getBoolean("availability");
        obj.excludeFromInsurance = jsonObject.getBoolean("exclude_from_insurance");
        return obj;
    }

    public static ArrayList<UnitType> createUnitTypes(JSONArray unitTypesArr) throws JSONException {
        ArrayList<UnitType> objs = new ArrayList<>();
        for (int i = 0; i < unitTypesArr.length(); i++) {
            objs.add(createUnitType(unitTypesArr.getJSONObject(i)));
        }
        return objs;
    }

    /**
     * All four keys are required and are written in order, so if "inside" is missing, floor and
     * type have already been overwritten when the JSONException is thrown.
     */
    public void updateUnitTypeInfo(JSONObject jsonObject) throws JSONException {
        this.floor = jsonObject.getString("floor");
        this.type = jsonObject.getString("unit_type");
        this.inside = jsonObject.getString("inside");
        this.excludeFromInsurance = jsonObject.getBoolean("exclude_from_insurance");
    }

    /**
     * Returns the text before the first comma: "Small, ground floor" gives "Small", and a
     * description with no comma is returned whole.
     */
    public String getTitle() {
        return TextUtils.split(this.description, ",")[0];
    }

    public String formattedPrice(int decimal) {
        return formattedPrice(decimal, "USD");
    }

    /**
     * Uses the default locale for layout and the given ISO 4217 code, which getInstance rejects
     * with IllegalArgumentException if unknown; price 49.0, decimal 2, "USD" in a US locale gives
     * "$49.00".
     */
    public String formattedPrice(int decimal, String currency) {
        NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.getDefault());
        Currency curr = Currency.getInstance(currency);
        fmt.setCurrency(curr);
        fmt.setMinimumFractionDigits(decimal);
        return fmt.format(this.price);
    }

    /**
     * Read order must match writeToParcel: the int id, five strings, price, then the two flag
     * bytes.
     */
    protected UnitType(Parcel in) {
        id = in.readInt();
        description = in.readString();
        floor = in.readString();
        type = in.readString();
        inside = in.readString();
        doorType = in.readString();
        price = in.readDouble();
        isAvailable = in.readByte() != 0;
        excludeFromInsurance = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(description);
        dest.writeString(floor);
        dest.writeString(type);
        dest.writeString(inside);
        dest.writeString(doorType);
        dest.writeDouble(price);
        dest.writeByte((byte) (isAvailable ? 1 : 0));
        dest.writeByte((byte) (excludeFromInsurance ? 1 : 0));
    }
}
