/*
 * Turns cost entries from a JSON payload into plain holders and formats money values as currency
 * text. createCosts walks a JSON array in order and passes each element to createInstance, which
 * copies only the keys that are present, so absent keys leave null strings and 0.0 numbers. The
 * formatting methods build a currency formatter for the device's default locale, set a currency
 * code and set a minimum count of fraction digits.
 */
package com.drasavel.storage.models;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoveInCost {
    public String description;
    public double amount;
    /**
     * Filled from the "rent_tax" key, not from a key named "tax".
     */
    public double tax;
    public double discount;
    public String startDate;
    public String endDate;

    public static MoveInCost createInstance(JSONObject object) throws JSONException{
        MoveInCost newCost = new MoveInCost();

        if( object.has("description")) {
            newCost.description = object.getString("description");
        }
        if( object.has("amount")) {
            newCost.amount = object.getDouble("amount");
        }
        if(object.has("rent_tax")) {
            newCost.tax = object.getDouble("rent_tax");
        }
        if(object.has("discount")) {
            newCost.discount = object.getDouble("discount");
        }
        if(object.has("start_date")) {
            newCost.startDate = object.getString("start_date");
        }
        if(object.has("end_date")) {
            newCost.endDate = object.getString("end_date");
        }

        return newCost;
    }

    /**
     * Output keeps array order; getJSONObject throws JSONException when an element is not an
     * object, and the whole call then fails with no partial list returned.
     */
    public static ArrayList<MoveInCost> createCosts(JSONArray objects)throws JSONException {
        ArrayList<MoveInCost> costs = new ArrayList<>();
        for(int i = 0; i < objects.length(); i++) {
            costs.add(MoveInCost.createInstance(objects.getJSONObject(i)));
        }
        return costs;
    }

    /**
     * The currency is fixed to USD here, while the default locale still decides symbol placement
     * and digit grouping.
     */
    public String formattedAmount(int decimal) {
        return MoveInCost.formatAmount(this.amount, decimal, "USD");
    }

    /**
     * Works like the three-argument overload with the currency fixed to "USD"; for example, 1234.5
     * with decimal 2 in a US locale gives "$1,234.50".
     */
    public static String formatAmount(double amount, int decimal) {
        NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.getDefault());
        Currency curr = Currency.getInstance("USD");
        fmt.setCurrency(curr);
        // Only the minimum is set, so decimal 2 pads 5.0 to "5.00" but a smaller decimal does not
        // cut digits that the formatter's maximum still allows.
        fmt.setMinimumFractionDigits(decimal);
        return fmt.format(amount);
    }

    public static String formatAmount(double amount, int decimal, String currency) {
        NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.getDefault());
        // Currency.getInstance throws IllegalArgumentException for a code that is not a supported
        // ISO 4217 code.
        Currency curr = Currency.getInstance(currency);
        fmt.setCurrency(curr);
        fmt.setMinimumFractionDigits(decimal);
        return fmt.format(amount);
    }
}
