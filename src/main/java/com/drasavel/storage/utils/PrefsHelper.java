/*
 * Persists the app's session state in one private SharedPreferences file named "prefs". The
 * signed-in user, location, customer and current unit are stored as JSON strings through
 * GsonHelper; tokens, the API base URL, ids and one-time flags are stored as plain strings, ints
 * and booleans. The user, customer and location getters return null when their string is missing
 * or empty. Setters write with apply, so values change in memory at once and reach disk later;
 * only clear writes synchronously. The generic key and boolean methods use the same file, so any
 * key passed to them shares one namespace with the fixed keys here.
 */
package com.drasavel.storage.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.models.Customer;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.ServiceData;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.models.User;

public class PrefsHelper {
    /**
     * Single backing store; every read and write in this class goes through it.
     */
    private final SharedPreferences preferences;

    private static final String USER = "user";
    private static final String AUTH_TOKEN = "AUTH_TOKEN";
    private static final String CUSTOMER_KEY = "customer";
    private static final String UNIT_KEY = "unit";
    private static final String LOCATION = "location";
    private static final String API_BASE_URL = "API_BASE_URL";
    private static final String CUSTOMER_ID = "customer_id";
    private static final String SELECTED_UNIT = "selected_unit";

    /**
     * Public so other classes can read and write these entries through getBoolean, setBoolean,
     * getKey and setKey.
     */
    public static final String MANAGERS_COOKIE = "managers_cookie";
    public static final String DEMO_MODE = "demo_mode";
    public static final String NOTIFICATIONS_ENABLED = "notifications_enabled";
    public static final String FIRST_DIALOG_SHOWN = "first_dialog_shown";
    public static final String FINGERPRINT_OPTION_SHOWN = "fingerprint_option_shown";
    public static final String FINGERPRINT_ENABLED = "fingerprint_enabled";
    public static final String LAST_VERSION_PROMPTED_FOR_REVIEW = "LAST_VERSION_PROMPTED_FOR_REVIEW";
    public static final String TERMS_ACCEPTED = "terms_accepted";

    public boolean hasUser() {
        // Absent and empty strings both count as no user, since TextUtils.isEmpty is true for null
        // and "".
        return !TextUtils.isEmpty(getUserString());
    }

    public PrefsHelper(Application application) {
        // Every PrefsHelper built from the same Application works on the same "prefs" file, and
        // MODE_PRIVATE limits it to this app.
        preferences = application.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public void setUser(User user) {
        // The whole user is re-serialized on every call, so a partial change such as
        // setServiceData has to read the user with getUser, change it, then pass it back here.
        preferences.edit().putString(USER, GsonHelper.toJson(user)).apply();
        OneSignalService.setUserTag(user.id);
    }

    public String getUserString() {
        return preferences.getString(USER, null);
    }

    public User getUser() {
        if (!hasUser()) {
            return null;
        }
        // Deserializes on each call, so changes made to the returned object are not saved until it
        // is passed back to setUser.
        return GsonHelper.fromJson(getUserString(), User.class);
    }

    public boolean hasServiceData() {
        // Parses the stored JSON twice; true only when a user exists and its serviceData field is
        // set.
        return getUser() != null && getUser().serviceData != null;
    }

    public boolean hasLocation() {
        return !TextUtils.isEmpty(getLocationString());
    }

    public void setLocation(Location location) {
        preferences.edit().putString(LOCATION, GsonHelper.toJson(location)).apply();
        OneSignalService.setLocationTag(location.id);
    }

    public String getLocationString() {
        return preferences.getString(LOCATION, null);
    }

    public boolean isCanadianLocation() {
        Location location = getLocation();
        if (location != null) {
            // Matches only the exact code "CAN": a country of "CA" or "can" gives false, and so
            // does having no stored location.
            return location.country.equals("CAN");
        }

        return false;
    }

    // Customer
    public boolean hasCustomer() {
        // Empty and missing strings both mean no customer.
        return !TextUtils.isEmpty(getCustomerString());
    }

    public void setCustomer(Customer customer) {
        preferences.edit().putString(CUSTOMER_KEY, GsonHelper.toJson(customer)).apply();
    }

    public String getCustomerString() {
        return preferences.getString(CUSTOMER_KEY, null);
    }

    public Customer getCustomer() {
        if (!hasCustomer()) {
            return null;
        }
        return GsonHelper.fromJson(getCustomerString(), Customer.class);
    }

    private String getUnitString() {
        return preferences.getString(UNIT_KEY, null);
    }

    public void setCurrentUnit(Unit unit) {
        preferences.edit().putString(UNIT_KEY, GsonHelper.toJson(unit)).apply();
    }

    public Unit getCurrentUnit() {
        // Gated on the stored user having serviceData rather than on the unit string, so this
        // returns null while a unit is saved but the user has no service data.
        if (!hasSelectedUnit()) {
            return null;
        }

        return GsonHelper.fromJson(getUnitString(), Unit.class);
    }

    public boolean hasSelectedUnit() {
        User user = getUser();
        return user != null && user.serviceData != null;
    }

    // Service
    public void setServiceData(ServiceData serviceData, boolean hasAutoPay) {
        // Requires a stored user: getUser returns null when none is saved, and the next line
        // dereferences the result.
        User user = getUser();
        user.serviceData = serviceData;
        setUser(user);

        // The unit id is also kept under its own key so getServiceData can return it without
        // parsing the user; deleteServiceData removes only this key and leaves the copy inside the
        // stored user.
        preferences.edit().putString(SELECTED_UNIT, serviceData.unitId).apply();
    }

    public String getServiceData() {
        return preferences.getString(SELECTED_UNIT, null);
    }

    public void deleteServiceData() {
        preferences.edit().remove(SELECTED_UNIT).apply();
    }

    public void setAuthToken(String token) {
        preferences.edit().putString(AUTH_TOKEN, token).apply();
    }

    public String getAuthToken() {
        return preferences.getString(AUTH_TOKEN, null);
    }

    public void setUrl(String url) {
        preferences.edit().putString(API_BASE_URL, url).apply();
    }

    public String getUrl() {
        // Falls back to ApiUrl.PRODUCTION_URL until setUrl has stored a value, so a fresh install
        // uses the production URL.
        return preferences.getString(API_BASE_URL, ApiUrl.PRODUCTION_URL);
    }


    public void setCustomerId(int customerId) {
        preferences.edit().putInt(CUSTOMER_ID, customerId).apply();
    }

    public int getCustomerId() {
        // A saved customer's id takes priority over the separately stored int; with no customer
        // and no setCustomerId call this returns 0.
        Customer customer = getCustomer();
        if (customer != null) {
            return customer.id;
        }

        return preferences.getInt(CUSTOMER_ID, 0);
    }

    public String getCustomerIdString() {
        // Same precedence as getCustomerId rendered as text, so the fallback gives "0" rather than
        // null.
        Customer customer = getCustomer();
        if (customer != null) {
            return String.valueOf(customer.id);
        }

        return String.valueOf(preferences.getInt(CUSTOMER_ID, 0));
    }

    public Location getLocation() {
        if (!hasLocation()) {
            return null;
        }

        return GsonHelper.fromJson(getLocationString(), Location.class);
    }

    public void setSeenFingerPrintDialog() {
        preferences.edit().putBoolean(FINGERPRINT_OPTION_SHOWN, true).apply();
    }

    public boolean seenFingerPrintDialog() {
        return preferences.getBoolean(FINGERPRINT_OPTION_SHOWN, false);
    }

    public void setSeenFirstDialogDialog() {
        preferences.edit().putBoolean(FIRST_DIALOG_SHOWN, true).apply();
    }

    public boolean termsAccepted() {
        return preferences.getBoolean(TERMS_ACCEPTED, false);
    }

    public void setTermsAccepted() {
        preferences.edit().putBoolean(TERMS_ACCEPTED, true).apply();
    }

    public boolean seenFirstDialog() {
        return preferences.getBoolean(FIRST_DIALOG_SHOWN, false);
    }

    public void setDemoMode(boolean value) {
        preferences.edit().putBoolean(DEMO_MODE, value).apply();
    }

    public boolean isDemoMode() {
        return preferences.getBoolean(DEMO_MODE, false);
    }
    public boolean hasKey(String key) {
        // Treats an empty string the same as a missing key.
        return !TextUtils.isEmpty(getKey(key));
    }

    public void setKey(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getKey(String key) {
        return preferences.getString(key, null);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void clear() {
        // commit writes synchronously, unlike the apply calls elsewhere, so the file is already
        // empty on disk when this returns; it removes every key, including the flags and the
        // ciphertexts StorageManager stores here.
        preferences.edit().clear().commit();
    }

    public void setManagersCookie(String managersCookie) {
        setKey(MANAGERS_COOKIE, managersCookie);
    }

    public String getManagerCookie() {
        // Defaults to "" rather than null, unlike getKey.
        return preferences.getString(MANAGERS_COOKIE, "");
    }

    public void updateLastVersionPrompted() {
        // Records the running build's version name, which shouldShowReviewPrompt compares against.
        setKey(LAST_VERSION_PROMPTED_FOR_REVIEW, BuildConfig.VERSION_NAME);
    }

    /**
     * Must match the value set in updateLastVersionPrompted
     */
    public boolean shouldShowReviewPrompt() {
        // Any stored value other than this version name, including none, means the prompt should
        // be shown. For example, on a fresh install "" gives true, and after
        // updateLastVersionPrompted it gives false.
        String lastVersion = preferences.getString(LAST_VERSION_PROMPTED_FOR_REVIEW, "");
        return !lastVersion.equals(BuildConfig.VERSION_NAME);
    }
}
