/*
 * Holds one storage unit read from JSON, values derived from it (area, past-due state, formatted
 * rent), and its Parcelable form. createUnits maps array elements in order through createUnit,
 * which requires id, unit_name and unit_id and reads every other key only when present. Parcelling
 * carries only the six strings, three doubles and two flags, so type, insurance, costs and
 * moveInDate come back null after a trip through a Parcel.
 */
package com.drasavel.storage.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Unit implements Parcelable {
    public static final Parcelable.Creator<Unit> CREATOR = new Parcelable.Creator<Unit>() {
        @Override
        public Unit createFromParcel(Parcel source) {
            return new Unit(source);
        }

        @Override
        public Unit[] newArray(int size) {
            return new Unit[size];
        }
    };
    public String id;
    public String unitId;
    public String unitName;
    public String rent;
    public String description;
    public String accessCode;
    public double width;
    public double length;
    /**
     * These defaults stay when the JSON lacks the keys, so a unit with no "locked" key counts as
     * locked and, with a positive balance, as past due.
     */
    public double balance = 0.0;
    public boolean locked = true;
    public boolean primary = false;
    public UnitType type;
    public Insurance insurance;
    public ArrayList<MoveInCost> costs;
    public Date moveInDate;

    public Unit() {
    }

    /**
     * Read order must match writeToParcel: six strings, then width, length and balance, then the
     * two flag bytes.
     */
    protected Unit(Parcel in) {
        id = in.readString();
        unitId = in.readString();
        unitName = in.readString();
        rent = in.readString();
        description = in.readString();
        accessCode = in.readString();
        width = in.readDouble();
        length = in.readDouble();
        balance = in.readDouble();
        locked = in.readByte() != 0;
        primary = in.readByte() != 0;
    }

    public static Unit createUnit(JSONObject currentObject) throws JSONException {
        Unit unit = new Unit();
        // getString throws JSONException when any of these three keys is missing, which also fails
        // the whole createUnits call.
        unit.id = currentObject.getString("id");
        unit.unitName = currentObject.getString("unit_name");
        unit.unitId = currentObject.getString("unit_id");

        if (currentObject.has("rent")) {
            unit.rent = currentObject.getString("rent");
        }
        if (currentObject.has("description")) {
            unit.description = currentObject.getString("description");
        }
        if (currentObject.has("access_code")) {
            unit.accessCode = currentObject.getString("access_code");
        }
        if (currentObject.has("width")) {
            unit.width = currentObject.getDouble("width");
        }
        if (currentObject.has("length")) {
            unit.length = currentObject.getDouble("length");
        }
        if (currentObject.has("balance")) {
            // The balance arrives as text and is parsed here, so text that is not a number throws
            // NumberFormatException rather than JSONException.
            unit.balance = Double.parseDouble(currentObject.getString("balance"));
        }
        if (currentObject.has("locked")) {
            unit.locked = currentObject.getBoolean("locked");
        }
        if (currentObject.has("primary")) {
            unit.primary = currentObject.getBoolean("primary");
        }
        return unit;
    }

    public static ArrayList<Unit> createUnits(JSONArray unitsArr) throws JSONException {
        ArrayList<Unit> units = new ArrayList<>();
        for (int i = 0; i < unitsArr.length(); i++) {
            units.add(createUnit(unitsArr.getJSONObject(i)));
        }
        return units;
    }

    /**
     * True only when both hold: balance 25.0 and locked gives true, balance 25.0 and unlocked
     * gives false, and a balance of 0 or below gives false.
     */
    public Boolean isPastDue() {
        return this.balance > 0 && this.locked;
    }

    /**
     * Area in the same unit as width and length: 10 by 15 gives 150, and a missing key leaves its
     * side at 0, giving 0.
     */
    public double getSqrFoot() {
        return this.width * this.length;
    }

    /**
     * rent is kept as text and parsed on every call, so a null rent throws NullPointerException
     * and non-numeric text throws NumberFormatException; rent "49.5" with decimal 2 in a US locale
     * gives "$49.50".
     */
    public String getFormattedPrice(int decimal) {
        NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.getDefault());
        Currency curr = Currency.getInstance("USD");
        fmt.setCurrency(curr);
        fmt.setMinimumFractionDigits(decimal);
        return fmt.format(Double.parseDouble(this.rent));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(unitId);
        dest.writeString(unitName);
        dest.writeString(rent);
        dest.writeString(description);
        dest.writeString(accessCode);
        dest.writeDouble(width);
        dest.writeDouble(length);
        dest.writeDouble(balance);
        // Each flag is written as one byte, 1 or 0, and the constructor treats any nonzero byte as
        // true.
        dest.writeByte(this.locked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.primary ? (byte) 1 : (byte) 0);
    }
}
