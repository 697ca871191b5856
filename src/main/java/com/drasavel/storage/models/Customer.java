/*
 * Holds a customer's branding and links (colors, logos, help and store URLs, template and
 * tagline), built from JSON and carried as a Parcelable. createCustomer needs every key and throws
 * JSONException if any one is missing. The parcel order differs from declaration order, but the
 * constructor and writeToParcel mirror each other.
 */
package com.drasavel.storage.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Customer implements Parcelable {
    public int id;
    public String startColor;
    public String endColor;
    public String logo;
    public String aggregatorLogo;
    public String helpURL;
    public String storeURL;
    /**
     * The default "101" means a Customer made with the no-argument constructor counts as is101
     * until a template is set.
     */
    public String template = "101";
    public String tagline;

    public static Customer createCustomer(JSONObject object) throws JSONException {
        Customer customer = new Customer();
        customer.id = object.getInt("id");
        // helpURL comes from "help_video_url" and storeURL below from "google_play_url"; the names
        // differ from the keys.
        customer.helpURL = object.getString("help_video_url");
        customer.startColor = object.getString("start_color");
        customer.endColor = object.getString("end_color");
        customer.logo = object.getString("app_logo");
        customer.aggregatorLogo = object.getString("aggregator_logo");
        customer.storeURL = object.getString("google_play_url");
        // Replaces the "101" default with the value from JSON.
        customer.template = object.getString("template");
        customer.tagline = object.getString("tagline");
        return customer;
    }

    public Customer() {}

    /**
     * Compares exact text, so "101" matches but " 101" or "0101" do not.
     */
    public boolean is101() {
        return template.equals("101");
    }

    /**
     * The read order must stay identical to writeToParcel, which writes template before tagline
     * and aggregatorLogo last.
     */
    protected Customer(Parcel in) {
        id = in.readInt();
        startColor = in.readString();
        endColor = in.readString();
        logo = in.readString();
        helpURL = in.readString();
        template = in.readString();
        tagline = in.readString();
        storeURL = in.readString();
        aggregatorLogo = in.readString();
    }

    public static final Creator<Customer> CREATOR = new Creator<Customer>() {
        @Override
        public Customer createFromParcel(Parcel in) {
            return new Customer(in);
        }

        @Override
        public Customer[] newArray(int size) {
            return new Customer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(startColor);
        dest.writeString(endColor);
        dest.writeString(logo);
        dest.writeString(helpURL);
        dest.writeString(template);
        dest.writeString(tagline);
        dest.writeString(storeURL);
        dest.writeString(aggregatorLogo);
    }
}
