/*
 * Robolectric tests of opening a site's gates from Home, from the floating nav and from the bill
 * screen, checked against the test server's gate_openings records. home signs in, fetches the
 * user's units, selects the named unit through ApiService, stores it in prefs and builds Home. It
 * then waits for the Open Gate row and, when location was not yet granted, for the request Home
 * makes. fixAt sets the device's last known GPS fix relative to keypad 301, geofence sends enter
 * and exit events to GeofenceTransitionsIntentService, and chooseGate picks a gate and returns the
 * toast that ends the attempt.
 */
package com.drasavel.storage.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.activities.PayBillActivity;
import com.drasavel.storage.location.GeofenceTransitionsIntentService;
import com.drasavel.storage.models.Balance;
import com.drasavel.storage.models.ServiceData;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.views.FloatingButtonNav;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** A tall screen, so Home lists every row. */
@Config(qualifiers = "h900dp")
public class OpenGateTest extends AppTestBase {
    /**
     * Both location permissions, in the order that grant and onRequestPermissionsResult pass them.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * One PERMISSION_GRANTED result for each entry of LOCATION.
     */
    private static final int[] GRANTED = {0, 0};

    /** Tenant signed in at the location with the unit chosen, as FragmentLogicHelper stores it; Home once keypads load. */
    private HomeActivity home(String unitName, int locationId, boolean grantOnAsk) {
        useLocation(String.valueOf(locationId));
        signIn("tenant@example.com", "secret1");
        // The ApiService callbacks are asynchronous, so AtomicReference carries each result to the
        // waitFor poll.
        AtomicReference<ArrayList<Unit>> units = new AtomicReference<>();
        ApiService.getUserUnits((list, error) -> units.set(list));
        waitFor(() -> units.get() != null);
        // get() throws if no unit has that name, which fails the test early.
        Unit unit = units.get().stream().filter(u -> u.unitName.equals(unitName)).findFirst().get();
        AtomicReference<ServiceData> data = new AtomicReference<>();
        ApiService.unitSelect(unit.unitId, unit.accessCode, String.valueOf(locationId), (d, error) -> data.set(d));
        waitFor(() -> data.get() != null);
        prefs.setServiceData(data.get(), unit.primary);
        prefs.setCurrentUnit(unit);
        // Whether the permission was held before Home starts decides if a request must appear.
        // enteredGeofenceOpensWithoutAFix grants it up front, so it skips this path.
        boolean granted = app.checkSelfPermission(LOCATION[1]) == 0;
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(app, false)).setup().get();
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("Open Gate"));
        if (!granted) {
            // The keypads' arrival asks for location (23456) to monitor their fences.
            waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
            assertEquals(23456, shadowOf(activity).getLastRequestedPermission().requestCode);
            // With grantOnAsk false the request stays unanswered, which the floating nav test
            // relies on.
            if (grantOnAsk) grant(activity, 23456);
        }
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the system's permission screen
        return activity;
    }

    private void grant(Activity activity, int requestCode) {
        // The shadow grant comes before the callback, so any checkSelfPermission made inside the
        // callback sees the permission as held.
        shadowOf(app).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(requestCode, LOCATION, GRANTED);
    }

    private static View row(Activity activity, String title) {
        ViewGroup list = activity.findViewById(R.id.recycler_view);
        // Only rows that are laid out are searched; the h900dp qualifier on the class keeps every
        // row on screen.
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(title)) return list.getChildAt(i);
        throw new AssertionError("no row " + title);
    }

    /** Picks a gate and waits for the toast that ends the attempt. */
    private String chooseGate(String name) {
        pick(name);
        // Any toast ends the wait, whether success or refusal, and the caller compares the text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The device's fix, metres north of keypad 301 (BuildConfig.DEBUG_LAT/LONG); null for none. */
    private void fixAt(Double metresNorth) {
        Location fix = null;
        if (metresNorth != null) {
            fix = new Location(LocationManager.GPS_PROVIDER);
            // One degree of latitude is about 111000 metres, so 120 m north adds 120 / 111000 ≈
            // 0.00108 degrees, while longitude stays the same.
            fix.setLatitude(BuildConfig.DEBUG_LAT + metresNorth / 111000.0);
            fix.setLongitude(BuildConfig.DEBUG_LONG);
            fix.setAccuracy(10);
            // The fix is stamped with the current time, so it is recent when read.
            fix.setTime(System.currentTimeMillis());
        }
        // Passing null clears the last known fix; the geofence test uses this to show that no fix
        // was needed.
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private int openings() {
        return server.state().getAsJsonArray("gate_openings").size();
    }

    private JsonObject lastOpening() {
        // Reads the last entry in the array; openings() must be above zero, or get(-1) throws.
        return server.state().getAsJsonArray("gate_openings").get(openings() - 1).getAsJsonObject();
    }

    private void assertOpened(int keypad, int unit) {
        assertEquals(keypad, lastOpening().get("keypad_id").getAsInt());
        // The server records unit_id as a string, so the int is compared through String.valueOf.
        assertEquals(String.valueOf(unit), lastOpening().get("unit_id").getAsString());
        assertTrue(lastOpening().get("opened").getAsBoolean());
    }

    private void geofence(int transition) {
        Intent intent = new Intent(app, GeofenceTransitionsIntentService.class)
                .putExtra("geofence_transition", transition).putExtra("geofence_request_ids", new String[]{"301"});
        // handleIntent runs the service's work synchronously, so its effect is in place before the
        // next line.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void opensGateFromHomeListInRange() {
        HomeActivity activity = home("A101", 501, true);
        // A fix exactly at keypad 301 is within any positive range.
        fixAt(0.0);
        row(activity, "Open Gate").performClick();
        assertEquals("Gate opened.", chooseGate("Front Gate"));
        assertEquals(1, openings());
        assertOpened(301, 1001);
    }

    @Test
    public void opensUnitsDoorFromHomeInRange() {
        HomeActivity activity = home("A101", 501, true);
        // Home hands GateManager the user's units, which match the door to A101.
        waitFor(() -> ReflectionHelpers.getStaticField(GateManager.class, "units") != null);
        fixAt(0.0);
        row(activity, "Open Gate").performClick();
        assertEquals("Gate opened.", chooseGate("A101 Door"));
        // Keypad 302 is the door, and the opening is still recorded against unit 1001.
        assertOpened(302, 1001);
    }

    @Test
    public void rangeFollowsTheUsersRadiusAndDemoModeSkipsIt() {
        // The radius is set on the server user before home() signs in, so the user it loads
        // carries 150 m.
        server.state().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("radius", 150.0);
        HomeActivity activity = home("A101", 501, true);
        fixAt(120.0); // beyond the default 100 m, within the server's 150 m
        row(activity, "Open Gate").performClick();
        assertEquals("Gate opened.", chooseGate("Front Gate"));
        assertOpened(301, 1001);

        // 200 m is beyond 150 m, so the app refuses and no opening reaches the server.
        fixAt(200.0);
        row(activity, "Open Gate").performClick();
        assertEquals("You are out of range of the gate.", chooseGate("Front Gate"));
        assertEquals(1, openings());

        // Demo mode opens the gate even though the fix is still 200 m away, which raises the count
        // to 2.
        prefs.setDemoMode(true);
        row(activity, "Open Gate").performClick();
        assertEquals("Gate opened.", chooseGate("Front Gate"));
        assertEquals(2, openings());
    }

    @Test
    public void floatingNavOpensGateOnceLocationIsGranted() {
        // With grantOnAsk false, Home's own request stays unanswered, so picking a gate below
        // raises the gate's own request instead.
        HomeActivity activity = home("A101", 501, false);
        fixAt(0.0);
        shadowOf(activity).clickMenuItem(R.id.profile); // the nav shows over the profile
        waitFor(() -> activity.findViewById(R.id.floating_action_nav).isShown());
        FloatingButtonNav nav = activity.findViewById(R.id.floating_action_nav);
        nav.open(false);
        nav.findViewById(R.id.open_gate).performClick();
        pick("Front Gate");
        // Picking a gate without location asks with code 23412, not the fences' 23456, and opens
        // nothing.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission().requestCode == 23412);
        assertEquals(0, openings());

        // A refusal explains and asks again with the same code.
        activity.onRequestPermissionsResult(23412, LOCATION, new int[]{-1, -1});
        assertEquals("Location permission is needed to open the gate.", ShadowToast.getTextOfLatestToast());
        Dialog why = ShadowDialog.getLatestDialog();
        assertTrue(texts(why.getWindow().getDecorView()).contains("Location Permission"));
        // The previous request object is kept so the check below can tell that a new request was
        // made, not the old one read again.
        Object asked = shadowOf(activity).getLastRequestedPermission();
        ((AlertDialog) why).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(asked != shadowOf(activity).getLastRequestedPermission());
        assertEquals(23412, shadowOf(activity).getLastRequestedPermission().requestCode);

        // grant sets the shadow permissions and delivers the result, and the gates dialog then
        // reopens for chooseGate.
        grant(activity, 23412); // the gates dialog opens again
        assertEquals("Gate opened.", chooseGate("Front Gate"));
        assertOpened(301, 1001);
    }

    @Test
    public void lockedUnitWithBalanceGoesToPayBill() {
        server.state().getAsJsonArray("locations").get(1).getAsJsonObject().addProperty("fence_present", true);
        HomeActivity activity = home("C202", 502, true);
        // The locked unit's row already shows that it is past due before any click.
        assertTrue(texts(row(activity, "Open Gate")).contains("Account past due"));
        row(activity, "Open Gate").performClick();
        // A locked unit with a balance goes straight to PayBillActivity with the Balance as a
        // parcelable extra, and no gate opens.
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayBillActivity.class.getName(), pay.getComponent().getClassName());
        // 210.0 is C202's balance on the test server; the delta allows for floating point error.
        assertEquals(210.0, ((Balance) pay.getParcelableExtra("balance")).totalBalance, 0.001);

        // The floating nav of the bill screen sends a locked unit to the bill as well.
        PayBillActivity bill = Robolectric.buildActivity(PayBillActivity.class, pay).setup().get();
        bill.findViewById(R.id.open_gate).performClick();
        // peek leaves the intent queued, so the next line can read and remove it.
        waitFor(() -> shadowOf(bill).peekNextStartedActivity() != null);
        assertEquals(PayBillActivity.class.getName(), shadowOf(bill).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, openings());

        // A user who needs no location (radius 0) gets the gates whatever the lock; the server refuses.
        server.state().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("radius", 0.0);
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(app, false)).setup().get();
        waitFor(() -> prefs.getUser().radius == 0 && texts(again.getWindow().getDecorView()).contains("Open Gate"));
        row(again, "Open Gate").performClick();
        // The app lets the attempt through, and the server's refusal message becomes the toast;
        // the opening is recorded with opened false.
        assertEquals("Unit C202 is locked. Please pay your balance.", chooseGate("Main Gate"));
        assertFalse(lastOpening().get("opened").getAsBoolean());
    }

    @Test
    public void enteredGeofenceOpensWithoutAFix() {
        // Granting first means home() sees no request, and Home registers its fences straight
        // away.
        shadowOf(app).grantPermissions(LOCATION);
        HomeActivity activity = home("A101", 501, false);
        // Waits until a fence with request id 301 is registered.
        waitFor(() -> GeofencingClient.getGeofences().stream().map(Geofence::getRequestId).anyMatch("301"::equals));
        fixAt(null);
        // Transition 1 is Geofence.GEOFENCE_TRANSITION_ENTER; inside the fence the gate opens with
        // no fix at all.
        geofence(1);
        row(activity, "Open Gate").performClick();
        assertEquals("Gate opened.", chooseGate("Front Gate"));
        assertOpened(301, 1001);

        // After leaving the fence a fix is needed again; none comes, and after 30 s the attempt ends.
        geofence(2);
        row(activity, "Open Gate").performClick();
        pick("Front Gate");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Requesting your location…"));
        // Advancing the main looper clock past 30 s fires the timeout that ends the location
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("Unable to open the gate.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, openings());
    }

    @Test
    public void homeLeftBeforeItsUnitIsSelected() {
        signInWithUnit("A101", 501);
        ActivityController<HomeActivity> left = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(app, false));
        // Holding the server state's lock keeps the server from answering while Home is set up and
        // torn down, so its answer arrives after Home is destroyed.
        synchronized (server.state()) { // the server answers once Home is gone
            left.setup().pause().stop().destroy();
        }
        // Waits for the second units/select request before a new Home is built.
        waitFor(() -> server.requests().stream().filter(r -> r.get("path").getAsString().equals("units/select")).count() == 2);
        // Home opened again greets the tenant; the gone Home's late answer is passed over.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(app, false)).setup().get();
        // The new Home must still reach the greeting while the destroyed Home's late answer is
        // handled.
        waitFor(() -> home.toolbarTitle.getText().toString().contains("Terry"));
    }
}
