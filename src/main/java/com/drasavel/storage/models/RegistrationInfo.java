/*
 * Gathers one move-in registration (chosen location, unit type and unit, personal and contact
 * details, signature, dates, totals and the rent reply) so that it can be handed between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor move the fields in one
 * fixed order, with the nested models as Parcelables. The two date setters parse a full timestamp,
 * shift it by one day and store it again in the same timestamp pattern.
 */
package com.drasavel.storage.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.drasavel.storage.utils.GsonHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RegistrationInfo implements Parcelable {
    public Location location;
    public UnitType type;
    public Unit unit;

    public String firstName;
    public String lastName;
    public String street;
    public String city;
    public String state;
    public String zip;
    public String driversLicense;
    public String ssn;
    public String cellPhone;
    public String altPhone;
    public String email;
    public String password;
    public String signature;
    public String licensePhotoUri;

    public RentResponse rentResponse;
    public String moveInTotal;

    public String startDate;
    public String endDate;

    public String company;
    //fields for insurance
    public String insuranceId;

    /**
     * The pattern expects a full timestamp with milliseconds and a numeric zone offset, such as
     * +0000 for Z; both setters parse with it and format back with it.
     */
    private static final SimpleDateFormat IN_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static final SimpleDateFormat OUT_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public RegistrationInfo() {
    }

    /**
     * Read order must match writeToParcel exactly. ssn comes after the dates on both sides, not in
     * declaration order. rentResponse, not Parcelable, travels as its JSON text.
     */
    protected RegistrationInfo(Parcel in) {
        // The class loader passed to each readParcelable lets the nested type's CREATOR be found;
        // a null written by writeParcelable comes back as null.
        location = in.readParcelable(Location.class.getClassLoader());
        type = in.readParcelable(UnitType.class.getClassLoader());
        unit = in.readParcelable(Unit.class.getClassLoader());
        firstName = in.readString();
        lastName = in.readString();
        street = in.readString();
        city = in.readString();
        state = in.readString();
        zip = in.readString();
        driversLicense = in.readString();
        cellPhone = in.readString();
        altPhone = in.readString();
        email = in.readString();
        password = in.readString();
        signature = in.readString();
        licensePhotoUri = in.readString();
        moveInTotal = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        ssn = in.readString();
        company = in.readString();
        insuranceId = in.readString();
        // The rent reply is rebuilt from the JSON text written last by writeToParcel.
        rentResponse = GsonHelper.fromJson(in.readString(), RentResponse.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(location, flags);
        dest.writeParcelable(type, flags);
        dest.writeParcelable(unit, flags);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(street);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeString(driversLicense);
        dest.writeString(cellPhone);
        dest.writeString(altPhone);
        dest.writeString(email);
        dest.writeString(password);
        dest.writeString(signature);
        dest.writeString(licensePhotoUri);
        dest.writeString(moveInTotal);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(ssn);
        dest.writeString(company);
        dest.writeString(insuranceId);
        dest.writeString(GsonHelper.toJson(rentResponse));
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel; createFromParcel delegates to the
     * protected constructor, so both sides share one read order.
     */
    public static final Creator<RegistrationInfo> CREATOR = new Creator<RegistrationInfo>() {
        @Override
        public RegistrationInfo createFromParcel(Parcel in) {
            return new RegistrationInfo(in);
        }

        @Override
        public RegistrationInfo[] newArray(int size) {
            return new RegistrationInfo[size];
        }
    };

    /**
     * The public field can also be assigned directly, which skips this one-day shift. Only
     * ParseException is caught: input that does not match IN_FORMAT is stored unchanged and the
     * stack trace is printed.
     */
    public void setStartDate(String startDate) {
        try {
            Date date = IN_FORMAT.parse(startDate);
            // Yields 86,400,000 ms, a fixed 24 hours rather than a calendar day, so across a
            // daylight-saving change the local clock time moves by an hour.
            long millis = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
            date.setTime(date.getTime() + millis);
            // format writes in the default time zone, so the stored offset may differ from the
            // input's offset even though the instant is exactly one day later.
            this.startDate = IN_FORMAT.format(date);
        } catch (ParseException e) {
            this.startDate = startDate;
            e.printStackTrace();
        }
    }

    /**
     * Mirrors setStartDate but moves the instant one day earlier; on a ParseException the raw
     * input is kept unchanged.
     */
    public void setEndDate(String endDate) {
        try {
            Date date = IN_FORMAT.parse(endDate);
            long millis = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
            date.setTime(date.getTime() - millis);
            this.endDate = IN_FORMAT.format(date);
        } catch (ParseException e) {
            this.endDate = endDate;
            e.printStackTrace();
        }
    }
}
