/*
 * Exercises the login flows started from StartupActivity against the stub server. These are:
 * choosing a location by state then site, email login that asks for terms and goes to
 * HomeActivity, SelectUnitActivity or NewUserHomeActivity by the user's units, forgot password,
 * unit-code login, and screens rotated or left while a request is pending. Tests seed
 * server.state() with addToState or useLocation before start(). Started activities are read from
 * the Robolectric shadow and, where the next screen matters, built from that intent. requested and
 * addToState lock the shared lists because the server thread writes them.
 */
package com.drasavel.storage.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.activities.NewUserHomeActivity;
import com.drasavel.storage.activities.SelectLocationActivity;
import com.drasavel.storage.activities.SelectUnitActivity;
import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.storage.models.Location;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LoginFragmentTest extends AppTestBase {

    /**
     * Set by start(). Tests use it to recreate, pause or read the activities it started.
     */
    private ActivityController<StartupActivity> controller;

    /** Starts the app and waits for its first screen to show its buttons (locations loaded). */
    private View start(int shownId) {
        controller = Robolectric.buildActivity(StartupActivity.class).setup();
        // Waits for the view to be shown, not only attached, since buttons appear only after the
        // locations load.
        waitFor(() -> controller.get().findViewById(shownId) != null && controller.get().findViewById(shownId).isShown());
        return controller.get().findViewById(R.id.fragment);
    }

    private void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private void waitForDialog(String text) {
        waitFor(() -> dialog() != null && texts(dialog()).contains(text));
    }

    /**
     * Takes the next started intent and checks that it targets the expected class. The intent is
     * returned so the target activity can be built from it.
     */
    private Intent waitForStarted(Class<?> activity) {
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * True when a recorded request has exactly this method and path. A path with a query string
     * must match in full.
     */
    private boolean requested(String method, String path) {
        synchronized (server.requests()) {
            return server.requests().stream().anyMatch(r -> r.get("method").getAsString().equals(method)
                    && r.get("path").getAsString().equals(path));
        }
    }

    private void addToState(String list, String json) {
        synchronized (server.state()) {
            server.state().getAsJsonArray(list).add(JsonParser.parseString(json));
        }
    }

    @Test
    public void chooseLocationByStateThenSite() {
        View login = start(R.id.location);
        TextView locationButton = login.findViewById(R.id.location);
        assertEquals("Select A Location", locationButton.getText().toString());
        locationButton.performClick();

        // Robolectric only records started activities, so the picker is built from the intent the
        // login screen sent.
        SelectLocationActivity picker = Robolectric.buildActivity(SelectLocationActivity.class,
                waitForStarted(SelectLocationActivity.class)).setup().get();
        View list = picker.findViewById(R.id.fragment);
        // States load first, then choosing AL loads that state's sites.
        waitFor(() -> texts(list).contains("GA"));
        assertTrue(texts(list).contains("AL"));
        click(list, "AL");
        waitFor(() -> texts(list).contains("Self Storage Attalla"));
        assertTrue(texts(list).contains("Self Storage Gadsden"));
        // Rome is not listed under AL, so the site list is filtered by the chosen state.
        assertFalse(texts(list).contains("Self Storage Rome"));
        click(list, "Self Storage Attalla");
        assertTrue(picker.isFinishing());
        assertTrue(requested("GET", "customers/82/states"));
        synchronized (server.requests()) {
            // The sites query carries the state as filter[state]=AL, with the brackets URL-encoded
            // as %5B and %5D.
            assertTrue(server.requests().stream().anyMatch(r -> r.get("path").getAsString().matches("locations\\?.*filter%5Bstate%5D=AL.*")));
        }

        // Pausing and resuming makes the login screen read the stored location again, which the
        // picker set to 502 (Attalla).
        controller.pause().resume();
        assertEquals("Self Storage Attalla", locationButton.getText().toString());
        assertEquals(502, prefs.getLocation().id);
    }

    @Test
    public void loginAcceptsTermsAndGoesHomeWithTheOneUnit() {
        // User 8 owns exactly one unit, 1005 at location 501, so login can go straight home.
        addToState("users", "{\"id\": 8, \"email\": \"solo@example.com\", \"password\": \"secret8\", \"active\": true,"
                + " \"service_data\": {\"first_name\": \"Sol\", \"email\": \"solo@example.com\"}}");
        addToState("units", "{\"id\": 1005, \"location_id\": 501, \"type_id\": 11, \"unit_name\": \"A105\", \"rent\": \"45.00\","
                + " \"tenant_id\": 8, \"access_code\": \"1357\", \"balance\": 75.25, \"locked\": false,"
                + " \"move_in_date\": \"2024-01-01T00:00:00.000+0000\", \"paid_to\": \"2030-01-31T00:00:00.000+0000\"}");
        useLocation("501");
        View login = start(R.id.login);
        assertEquals("Self Storage Gadsden", ((TextView) login.findViewById(R.id.location)).getText().toString());
        type(login, R.id.email, "solo@example.com");
        type(login, R.id.password, "secret8");
        login.findViewById(R.id.login).performClick();
        // Terms are not yet accepted, so login first asks, and Accept continues it.
        waitForDialog("You must accept the terms and conditions before logging in.");
        click(dialog(), "Accept");

        Intent home = waitForStarted(HomeActivity.class);
        assertTrue(prefs.termsAccepted());
        // With a single unit, the app selects it on the server through units/select and stores it.
        assertTrue(requested("POST", "units/select"));
        assertEquals("A105", prefs.getCurrentUnit().unitName);
        View homeScreen = Robolectric.buildActivity(HomeActivity.class, home).setup().get().findViewById(R.id.fragment);
        // Home loads that unit's payment info and shows its balance of 75.25.
        waitFor(() -> texts(homeScreen).contains("$75.25"));
        assertTrue(requested("GET", "units/1005/payment"));
    }

    @Test
    public void splashTenantLoginSendsSeveralUnitsToTheUnitList() {
        JsonObject customer = server.state().getAsJsonArray("customers").get(0).getAsJsonObject();
        customer.addProperty("template", "102");
        useLocation("501");
        // Template 102 starts at the splash, and its tenant button leads to AccountAuthFragment.
        View splash = start(R.id.tenant_button);
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof SplashFragment);
        splash.findViewById(R.id.tenant_button).performClick();
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof AccountAuthFragment);
        View auth = controller.get().findViewById(R.id.fragment);
        waitFor(() -> texts(auth).contains("100 Main St\nGadsden, AL 35901"));
        type(auth, R.id.email, "tenant@example.com");
        type(auth, R.id.password, "secret1");
        auth.findViewById(R.id.login).performClick();
        waitForDialog("You must accept the terms and conditions before logging in.");
        click(dialog(), "Accept");

        // The tenant has more than one unit in the stub, so the unit list opens with go_home set.
        Intent units = waitForStarted(SelectUnitActivity.class);
        assertTrue(units.getBooleanExtra("go_home", false));
        assertTrue(requested("POST", "login"));
        assertEquals("tok-tenant-7", prefs.getAuthToken());
    }

    @Test
    public void forgotPasswordReachesTheServer() {
        View login = start(R.id.forgot);
        login.findViewById(R.id.forgot).performClick();
        waitForDialog("Forgot Password?");
        EditText email = null;
        // Finds the dialog's email field among its touchables; if there were several EditTexts,
        // the loop would keep the last one.
        for (View v : dialog().getTouchables()) if (v instanceof EditText) email = (EditText) v;
        email.setText("tenant@example.com");
        click(dialog(), "Send");
        // The confirmation text is searched for on the activity's window, not inside the dialog.
        waitFor(() -> texts(controller.get().getWindow().getDecorView())
                .contains("If an account exists for that email, a reset link has been sent."));
        synchronized (server.state()) {
            // Reads the stub's recorded reset under the state lock, because the server thread
            // writes that list.
            assertEquals(1, server.state().getAsJsonArray("password_resets").size());
            assertEquals("tenant@example.com", server.state().getAsJsonArray("password_resets").get(0)
                    .getAsJsonObject().get("email").getAsString());
        }
    }

    /** The unit login keeps its site through a rotation; a refusal that answers after it was left shows nothing. */
    @Test
    public void unitLoginSurvivesRotationAndLeaving() {
        Location location = useLocation("502");
        start(R.id.login);
        // Pushes LocationLoginFragment for site 502 with the tag "LOGIN".
        controller.get().setFragment(LocationLoginFragment.getInstance(location), true, "LOGIN");
        waitFor(() -> current() instanceof LocationLoginFragment);
        Dialog progress;
        // Holding the state lock keeps the server from answering, so rotation, submission and
        // leaving all happen before the refusal returns.
        synchronized (server.state()) {
            controller.recreate();
            Fragment unitLogin = current();
            // The rotated fragment still shows location 502's address.
            assertEquals("9 Cherry Rd\nAttalla, AL 35954", ((TextView) unitLogin.getView().findViewById(R.id.address)).getText().toString());
            type(unitLogin.getView(), R.id.unit, "C202");
            type(unitLogin.getView(), R.id.code, "0000");
            unitLogin.getView().findViewById(R.id.action_button).performClick();
            // The latest dialog right after the click is the progress dialog for the pending
            // request.
            progress = ShadowDialog.getLatestDialog();
            // Back removes the unit login. The wait for the fragment to lose its activity makes
            // sure it is detached before the server is released.
            controller.get().onBackPressed();
            waitFor(() -> unitLogin.getActivity() == null);
        }
        // After release the refusal arrives: the progress dialog is dismissed and no alert
        // appears.
        waitFor(() -> !progress.isShowing());
        assertNull(dialog());
    }

    /** Rotating the location picker while it loads leaves no spinner behind. */
    @Test
    public void pickerRotatedWhileLoadingLeavesNoSpinner() {
        // The customer id is set directly because the picker is started without going through
        // startup.
        prefs.setCustomerId(82);
        ActivityController<SelectLocationActivity> picker = Robolectric.buildActivity(SelectLocationActivity.class);
        synchronized (server.state()) {
            // setup runs inside the lock, so the load starts and its spinner shows but cannot
            // finish. Recreating must dismiss that spinner.
            picker.setup();
            Dialog spinner = ShadowDialog.getLatestDialog();
            picker.recreate();
            assertFalse(spinner.isShowing());
        }
        waitFor(() -> texts(picker.get().findViewById(R.id.fragment)).contains("GA"));
    }

    private Fragment current() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** checkEnableLogin, the location rule, a wrong password, then a user with no units. */
    @Test
    public void loginRulesWrongPasswordAndUserWithoutUnits() {
        // User 9 has no units.
        addToState("users", "{\"id\": 9, \"email\": \"empty@example.com\", \"password\": \"secret9\", \"active\": true}");
        View login = start(R.id.login);
        View button = login.findViewById(R.id.login);
        // The button stays disabled until both the email and password fields hold text.
        assertFalse(button.isEnabled());
        type(login, R.id.email, "empty@example.com");
        assertFalse(button.isEnabled());
        type(login, R.id.password, "wrong-pw");
        assertTrue(button.isEnabled());

        button.performClick();
        // No location is stored yet, so the click stops at this alert without sending a login
        // request.
        waitForDialog("You must first select your location.");
        assertFalse(requested("POST", "login"));

        useLocation("501");
        prefs.setTermsAccepted();
        button.performClick();
        // With location and terms set, the wrong password reaches the server, which refuses it,
        // and no token is stored.
        waitForDialog("Invalid email or password.");
        assertTrue(requested("POST", "login"));
        assertNull(prefs.getAuthToken());

        type(login, R.id.password, "secret9");
        button.performClick();
        // The right password for a user with no units leads, after a units request, to
        // NewUserHomeActivity.
        waitForStarted(NewUserHomeActivity.class);
        assertTrue(requested("GET", "units"));
    }
}
