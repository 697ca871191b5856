/*
 * Robolectric tests of GatesHomeActivity, the gates screen that a unit login at location 502
 * starts. unitLogin fills LocationLoginFragment's unit and code inside StartupActivity, checks the
 * started intent and builds the gates screen from it, keeping the controller so turn can recreate
 * it. The tests pay a past-due unit by card and open keypads from standAt's location fix. They
 * also check refused cards, out-of-range presses, state restored after recreation, row binding
 * while scrolling, and a gates screen reopened with no stored user. The test server's units and
 * gate_openings arrays are edited or copied under synchronized on its state.
 */
package com.drasavel.storage.gates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.storage.fragments.LocationLoginFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import keystore.AndroidKeyStoreStandIn;

public class GatesHomeTest extends AppTestBase {

    /**
     * Kept so turn can recreate the same activity, and activity and root are reassigned each time.
     */
    private ActivityController<GatesHomeActivity> controller;
    private GatesHomeActivity activity;
    private View root;

    @Before
    public void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    /**
     * Unit login at 502 on LocationLoginFragment, hosted as LoginFragment.showLocationLogin hosts
     * it, then the gates screen that it starts.
     */
    private void unitLogin(String unit, String code) {
        com.drasavel.storage.models.Location location = useLocation("502");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor(() -> texts(startup.findViewById(R.id.fragment)).contains("Log In"));
        // Waiting for Log In first lets startup finish its first fragment before the location
        // login replaces it under the tag LOGIN.
        startup.setFragment(LocationLoginFragment.getInstance(location), true, "LOGIN");
        waitFor(() -> startup.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LocationLoginFragment);
        View form = startup.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        ((EditText) form.findViewById(R.id.unit)).setText(unit);
        ((EditText) form.findViewById(R.id.code)).setText(code);
        form.findViewById(R.id.action_button).performClick();
        // peek waits without removing the intent, so the next line can take it.
        waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null);
        Intent gates = shadowOf(startup).getNextStartedActivity();
        assertEquals(GatesHomeActivity.class.getName(), gates.getComponent().getClassName());
        // setup runs the lifecycle through resume, and the controller is kept for recreate.
        controller = Robolectric.buildActivity(GatesHomeActivity.class, gates).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
    }

    private View screen(int id) {
        // Searches only inside the fragment container, so views with the same id elsewhere in the
        // window are not matched.
        return activity.findViewById(R.id.fragment).findViewById(id);
    }

    private void submitCard(String number) {
        // enterCard gets the container, so it works on whichever pay screen is shown.
        enterCard(activity.findViewById(R.id.fragment), number);
    }

    private JsonObject unit(String id) {
        return serverItem("units", id);
    }

    /** The device stands at the given place with a fresh, accurate fix, location allowed. */
    private void standAt(double latitude, double longitude) {
        // Both location permissions are granted along with the fix.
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
            // The deep copy is taken under the state's lock, so the returned array cannot change
            // while the test reads it.
            return server.state().getAsJsonArray("gate_openings").deepCopy();
        }
    }

    @Test
    public void payPastDueUnitThenOpenKeypad() {
        unitLogin("C202", "7710");
        waitFor(() -> texts(root).contains("Pay Now"));
        assertEquals("1 unit is delinquent. All units must be current to gain access. Please contact the office to pay your balance.",
                dialogMessage());
        assertTrue(texts(root).contains("Due: $210.0"));
        clickRow(root, "Unit C202");
        // The pay screen shows two decimals, while the list row shows $210.0.
        waitFor(() -> screen(R.id.amount_due) != null && "$210.00".equals(((TextView) screen(R.id.amount_due)).getText().toString()));

        submitCard("4242424242424242");
        // The keypad list appears once no unit is owed, so a keypad row marks the payment as done.
        waitFor(() -> texts(root).contains("A101 Door"));
        // Unit 2002 is C202's id on the server; payment sets its balance to zero and unlocks it.
        assertEquals(0.0, unit("2002").get("balance").getAsDouble(), 0.001);
        assertFalse(unit("2002").get("locked").getAsBoolean());
        assertFalse(texts(root).contains("Pay Now"));

        // Standing at the debug coordinates puts the device in range of the door keypad.
        standAt(BuildConfig.DEBUG_LAT, BuildConfig.DEBUG_LONG);
        clickRow(root, "A101 Door");
        waitFor(() -> "Gate opened.".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject opening = gateOpenings().get(0).getAsJsonObject();
        assertEquals(302, opening.get("keypad_id").getAsInt());
        // The opening is recorded against unit 1001, A101's unit, even though the login used C202.
        assertEquals("1001", opening.get("unit_id").getAsString());
        assertTrue(opening.get("opened").getAsBoolean());
    }

    @Test
    public void refusedCardsAndOutOfRange() {
        unitLogin("C202", "7710");
        waitFor(() -> texts(root).contains("Pay Now"));
        clickRow(root, "Unit C202");
        waitFor(() -> screen(R.id.card_input_widget) != null);
        // Request count before any card is tried, to show that the app-side check sends nothing.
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
        // 0.02 degrees of latitude is about 0.02 × 111000 = 2220 m north, far outside the gate's
        // range.
        standAt(BuildConfig.DEBUG_LAT + 0.02, BuildConfig.DEBUG_LONG);
        clickRow(root, "A101 Door");
        assertEquals("You are out of range of the gate.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, gateOpenings().size());
    }

    @Test
    public void opensSiteGateOnceLocationIsGranted() {
        // Unlocked at the office: no unit past due, so the gates screen lists the keypads.
        synchronized (server.state()) {
            for (JsonElement u : server.state().getAsJsonArray("units")) {
                if (u.getAsJsonObject().get("id").getAsInt() == 2002) u.getAsJsonObject().addProperty("locked", false);
            }
        }
        // The lowercase unit name still logs in, and prefs store the server's C202 spelling.
        unitLogin("c202", "7710"); // the server takes the unit number in any case
        waitFor(() -> texts(root).contains("Main Gate"));
        assertEquals("C202", prefs.getCurrentUnit().unitName);
        clickRow(root, "Main Gate");
        // Without location permission the click asks with code 23412 and opens nothing.
        assertEquals(23412, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, gateOpenings().size());

        // The grant leads on to the chooser of the loaded keypads; the site gate opens for C202.
        standAt(34.01150, -86.08890);
        activity.onRequestPermissionsResult(23412, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0, 0});
        pick("Main Gate");
        waitFor(() -> "Gate opened.".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject opening = gateOpenings().get(0).getAsJsonObject();
        assertEquals(303, opening.get("keypad_id").getAsInt());
        // The site gate records unit 2002, C202's id.
        assertEquals("2002", opening.get("unit_id").getAsString());
        assertTrue(opening.get("opened").getAsBoolean());
    }

    /** The device turns: the screen is recreated with its fragments. */
    private void turn() {
        // recreate rebuilds the activity from saved state as a new instance, so activity and root
        // must be read again.
        controller.recreate();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
    }

    @Test
    public void unitsAndPayScreenComeBackWhenTurned() {
        unitLogin("C202", "7710");
        waitFor(() -> texts(root).contains("Pay Now"));
        turn();
        waitFor(() -> texts(root).contains("Pay Now"));
        clickRow(root, "Unit C202");
        waitFor(() -> screen(R.id.amount_due) != null && "$210.00".equals(((TextView) screen(R.id.amount_due)).getText().toString()));

        // The restored pay screen asks for C202's balance again.
        turn();
        waitFor(() -> texts(root).contains("Pay Now"));
        // Two requests to C202's payment path: one when the pay screen first opened, and one from
        // the restored screen after the second turn.
        assertEquals(2, server.requests().stream().filter(r -> r.get("path").getAsString().equals("units/2002/payment")).count());
    }

    @Test
    public void onlyOwedUnitsReadPayNowWhenScrolled() {
        // Twelve more units: four owed and locked, then eight paid.
        synchronized (server.state()) {
            for (int i = 0; i < 12; i++) {
                // Each new unit takes unit 2002's fields under a new id and name, D100 to D111.
                // Those with i of 0 to 3 stay locked, and 4 to 11 are set unlocked.
                JsonObject u = unit("2002");
                u.addProperty("id", 2100 + i);
                u.addProperty("unit_name", "D" + (100 + i));
                if (i >= 4) u.addProperty("locked", false);
                server.state().getAsJsonArray("units").add(u);
            }
        }
        unitLogin("C202", "7710");
        waitFor(() -> texts(root).contains("Pay Now"));
        RecyclerView list = (RecyclerView) screen(R.id.recycler_view);
        for (int step = 0; step < 30; step++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> row = texts(list.getChildAt(i));
                // Each visible row must show Pay Now exactly when it shows a Due amount, which
                // also holds for views rebound to another unit.
                assertEquals(row.toString(), row.contains("Pay Now"), row.stream().anyMatch(t -> t.startsWith("Due:")));
            }
            // Scrolling a third of the list height on each of 30 steps moves through the rows, so
            // row views are rebound along the way.
            list.scrollBy(0, list.getHeight() / 3);
        }
        // D111 on screen shows the scroll reached the last added unit.
        assertTrue(texts(root).contains("Unit D111"));
    }

    @Test
    public void noStoredUserIsOutOfRange() {
        synchronized (server.state()) {
            for (JsonElement u : server.state().getAsJsonArray("units")) {
                if (u.getAsJsonObject().get("id").getAsInt() == 2002) u.getAsJsonObject().addProperty("locked", false);
            }
        }
        unitLogin("C202", "7710");
        waitFor(() -> texts(root).contains("Main Gate"));

        // The gates screen opens again, location allowed, with no user stored: fences are set, gates are out of range.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().remove("user").commit();
        standAt(34.01150, -86.08890);
        // The screen comes from createIntent rather than a login, so it starts with no stored
        // user.
        activity = Robolectric.buildActivity(GatesHomeActivity.class, GatesHomeActivity.createIntent(app)).setup().get();
        root = activity.getWindow().getDecorView();
        clickRow(root, "Main Gate");
        // With no user stored, the press is refused as out of range even at this fix with location
        // granted, and nothing is recorded.
        assertEquals("You are out of range of the gate.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, gateOpenings().size());
    }
}
