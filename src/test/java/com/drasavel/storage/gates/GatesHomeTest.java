package com.drasavel.storage.gates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.R;
import com.drasavel.storage.models.User;
import com.drasavel.storage.services.ApiService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import keystore.AndroidKeyStoreStandIn;

public class GatesHomeTest extends AppTestBase {

    private GatesHomeActivity activity;
    private View root;

    /** Unit login with C202's code at 502, stored as LocationLoginFragment does, then the gates screen. */
    @Before
    public void unitLogin() {
        AndroidKeyStoreStandIn.install();
        AtomicReference<com.drasavel.storage.models.Location> location = new AtomicReference<>();
        ApiService.getLocation("502", (l, error, local) -> location.set(l));
        waitFor(() -> location.get() != null);
        prefs.setLocation(location.get());
        AtomicReference<User> user = new AtomicReference<>();
        ApiService.postUnitLogin("C202", "7710", (u, error) -> user.set(u));
        waitFor(() -> user.get() != null);
        prefs.setUser(user.get());
        prefs.setAuthToken(user.get().authToken);
        activity = Robolectric.buildActivity(GatesHomeActivity.class, GatesHomeActivity.createIntent(app)).setup().get();
        root = activity.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Pay Now"));
    }

    private View screen(int id) {
        return activity.findViewById(R.id.fragment).findViewById(id);
    }

    private void submitCard(String number) {
        enterCard(activity.findViewById(R.id.fragment), number);
    }

    private JsonObject unit(String id) {
        return serverItem("units", id);
    }

    /** The device stands at the given place with a fresh, accurate fix, location allowed. */
    private void standAt(double latitude, double longitude) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private JsonArray gateOpenings() {
        synchronized (server.state()) {
            return server.state().getAsJsonArray("gate_openings").deepCopy();
        }
    }

    @Test
    public void payPastDueUnitThenOpenKeypad() {
        assertEquals("1 unit is delinquent. All units must be current to gain access. Please contact the office to pay your balance.",
                dialogMessage());
        assertTrue(texts(root).contains("Due: $210.0"));
        clickRow(root, "Unit C202");
        waitFor(() -> screen(R.id.amount_due) != null && "$210.00".equals(((TextView) screen(R.id.amount_due)).getText().toString()));

        submitCard("4242424242424242");
        waitFor(() -> texts(root).contains("A101 Door"));
        assertEquals(0.0, unit("2002").get("balance").getAsDouble(), 0.001);
        assertFalse(unit("2002").get("locked").getAsBoolean());
        assertFalse(texts(root).contains("Pay Now"));

        standAt(BuildConfig.DEBUG_LAT, BuildConfig.DEBUG_LONG);
        clickRow(root, "A101 Door");
        waitFor(() -> "Gate opened.".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject opening = gateOpenings().get(0).getAsJsonObject();
        assertEquals(302, opening.get("keypad_id").getAsInt());
        assertEquals("1001", opening.get("unit_id").getAsString());
        assertTrue(opening.get("opened").getAsBoolean());
    }

    @Test
    public void refusedCardsAndOutOfRange() {
        clickRow(root, "Unit C202");
        waitFor(() -> screen(R.id.card_input_widget) != null);
        int requests = server.requests().size();

        // Luhn-failing: refused by the app, nothing sent or stored
        submitCard("4242424242424241");
        assertEquals("Card is in-valid.", dialogMessage());
        assertEquals(requests, server.requests().size());

        // declined by the server: its message shows, the unit stays owed and locked
        submitCard("4000000000000002");
        waitFor(() -> "Your card was declined.".equals(dialogMessage()));
        assertEquals(210.0, unit("2002").get("balance").getAsDouble(), 0.001);
        assertTrue(unit("2002").get("locked").getAsBoolean());
        assertTrue(prefs.hasKey("0002"));

        // unlocked at the office; then a keypad 2 km away is not opened
        activity.getSupportFragmentManager().popBackStack();
        synchronized (server.state()) {
            for (JsonElement u : server.state().getAsJsonArray("units")) {
                if (u.getAsJsonObject().get("id").getAsInt() == 2002) u.getAsJsonObject().addProperty("locked", false);
            }
        }
        waitFor(() -> texts(root).contains("A101 Door"));
        standAt(BuildConfig.DEBUG_LAT + 0.02, BuildConfig.DEBUG_LONG);
        clickRow(root, "A101 Door");
        assertEquals("You are out of range of the gate.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, gateOpenings().size());
    }
}
