/*
 * Holds one unit's balance parsed from JSON and carries it between Android components as a
 * Parcelable. createInstance sets only the fields whose keys are present. Missing strings stay
 * null, missing amounts stay 0.0 and a missing advancePayment stays null. writeToParcel and the
 * Parcel constructor must handle fields in the same order. advancePayment is written as one byte,
 * so a null value comes back as false.
 */
package com.drasavel.storage.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Balance implements Parcelable {
    public String balanceLateEndDate;
    public String balanceDueDate;
    public String lastPaidDate;
    public String moveInDate;
    /**
     * Filled from the "paid_to" key.
     */
    public String paidThroughDate;
    public double rentBalance;
    public double totalBalance;
    public String unitId;
    /**
     * A Boolean object rather than a primitive, so it can stay null when the key is absent; after
     * a parcel round trip it is never null.
     */
    public Boolean advancePayment;

    public static Balance createInstance(JSONObject object) throws JSONException {
        Balance balance = new Balance();
        if(object.has("balance_late_end_date")) {
            balance.balanceLateEndDate = object.getString("balance_late_end_date");
        }
        if(object.has("balance_due_date")) {
            balance.balanceDueDate = object.getString("balance_due_date");
        }
        if(object.has("last_paid_date")) {
            balance.lastPaidDate = object.getString("last_paid_date");
        }
        if(object.has("move_in_date")) {
            balance.moveInDate = object.getString("move_in_date");
        }
        if(object.has("paid_to")) {
            // The JSON key name differs from the field name, so renaming either side breaks this
            // mapping.
            balance.paidThroughDate = object.getString("paid_to");
        }
        if(object.has("unit_id")) {
            balance.unitId = object.getString("unit_id");
        }
        if(object.has("advance_payment")) {
            balance.advancePayment = object.getBoolean("advance_payment");
        }
        if(object.has("rent_balance")) {
            balance.rentBalance = object.getDouble("rent_balance");
        }

        if(object.has("total_balance")) {
            balance.totalBalance = object.getDouble("total_balance");
        }

        return balance;
    }

    public Balance() {}

    /**
     * Due date is read before late-end date, the reverse of declaration order, matching
     * writeToParcel; any change must be made in both places.
     */
    protected Balance(Parcel in) {
        balanceDueDate = in.readString();
        balanceLateEndDate = in.readString();
        lastPaidDate = in.readString();
        moveInDate = in.readString();
        paidThroughDate = in.readString();
        rentBalance = in.readDouble();
        totalBalance = in.readDouble();
        unitId = in.readString();
        // Only the byte 1 restores true; every other value, including the 0 written for null,
        // gives false.
        advancePayment = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(balanceDueDate);
        dest.writeString(balanceLateEndDate);
        dest.writeString(lastPaidDate);
        dest.writeString(moveInDate);
        dest.writeString(paidThroughDate);
        dest.writeDouble(rentBalance);
        dest.writeDouble(totalBalance);
        dest.writeString(unitId);
        // Both null and false are written as 0.
        dest.writeByte((byte) (advancePayment != null && advancePayment ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the Parcelable framework to rebuild Balance objects and arrays from a Parcel.
     */
    public static final Creator<Balance> CREATOR = new Creator<Balance>() {
        @Override
        public Balance createFromParcel(Parcel in) {
            return new Balance(in);
        }

        @Override
        public Balance[] newArray(int size) {
            return new Balance[size];
        }
    };
}
