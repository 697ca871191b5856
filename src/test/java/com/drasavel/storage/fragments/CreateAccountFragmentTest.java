/*
 * Walks from the login screen's Create an Account button, through the location notice, to
 * CreateAccountFragment, and checks registration against the stub server. A matching unit and
 * access code create a user linked to unit 1001, store its token, unit and location, and open
 * HomeActivity. An empty field or a server refusal creates no user and keeps the form. openSignUp
 * sets location 501 first, since the notice names that site; fill, dialog and waitForDialog drive
 * the form and alerts, and user reads the server's users back.
 */
package com.drasavel.storage.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.storage.services.ApiService;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

public class CreateAccountFragmentTest extends AppTestBase {

    /**
     * Set by openSignUp. Tests need it to read started intents and the current fragment.
     */
    private StartupActivity activity;

    /** From the login screen's "Create an Account", through the site notice, to the sign-up form. */
    private View openSignUp() {
        useLocation("501");
        activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Waits until the button is attached and shown, since it appears only after startup has
        // put up the login screen.
        waitFor(() -> activity.findViewById(R.id.create_account) != null && activity.findViewById(R.id.create_account).isShown());
        activity.findViewById(R.id.create_account).performClick();
        waitForDialog("Note - you are creating an account at Self Storage Gadsden");
        click(dialog(), "OK");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof CreateAccountFragment);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
    }

    private void fill(View form, String email, String password, String unit, String code) {
        int[] ids = {R.id.email, R.id.password, R.id.unit, R.id.access_code};
        String[] values = {email, password, unit, code};
        // ids and values pair by index (email, password, unit, access code). Each id is a
        // TextInputLayout whose inner EditText gets the text.
        for (int i = 0; i < ids.length; i++) ((TextInputLayout) form.findViewById(ids[i])).getEditText().setText(values[i]);
    }

    /**
     * Returns the decor view of the latest dialog, or null when none is showing, so waits don't
     * match an alert that was already dismissed.
     */
    private View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private void waitForDialog(String text) {
        waitFor(() -> dialog() != null && texts(dialog()).contains(text));
    }

    /**
     * Scans users under the state's lock and returns a deep copy, giving the caller a snapshot the
     * server thread cannot change. Returns null when no user has that email.
     */
    private JsonObject user(String email) {
        synchronized (server.state()) {
            for (int i = 0; i < server.state().getAsJsonArray("users").size(); i++) {
                JsonObject u = server.state().getAsJsonArray("users").get(i).getAsJsonObject();
                if (u.get("email").getAsString().equals(email)) return u.deepCopy();
            }
        }
        return null;
    }

    @Test
    public void createAccountWithUnitAndAccessCode() {
        View form = openSignUp();
        fill(form, "new@example.com", "secret2", "A101", "4821");
        form.findViewById(R.id.create_account).performClick();

        // peekNextStartedActivity waits without consuming the recorded intent;
        // getNextStartedActivity then takes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("A101", prefs.getCurrentUnit().unitName);
        assertEquals(501, prefs.getLocation().id);
        JsonObject created = user("new@example.com");
        assertEquals("secret2", created.get("password").getAsString());
        // In the stub state, A101 with code 4821 is unit 1001, so the new user is linked to it.
        assertEquals(1001, created.getAsJsonArray("linked_units").get(0).getAsInt());
        assertEquals(created.get("authentication_token").getAsString(), prefs.getAuthToken());

        // The token from the verification link activates the account.
        AtomicReference<Boolean> verified = new AtomicReference<>();
        // Calls the API with the verify_token the server stored for the new user, as opening the
        // emailed link would.
        ApiService.verifyEmail(created.get("verify_token").getAsString(), (success, error) -> verified.set(success));
        waitFor(() -> verified.get() != null);
        assertTrue(verified.get());
        assertTrue(user("new@example.com").get("active").getAsBoolean());
    }

    /** canRegister stops an empty field before any request; a server refusal is shown and creates nobody. */
    @Test
    public void emptyFieldAndRefusalCreateNoAccount() {
        View form = openSignUp();
        fill(form, "new@example.com", "secret2", "A101", "");
        form.findViewById(R.id.create_account).performClick();
        waitForDialog("Access/Gate Code is required.");
        // Reads the request list under its lock, because the server thread appends to it.
        synchronized (server.requests()) {
            assertTrue(server.requests().stream().noneMatch(r -> r.get("path").getAsString().equals("register")));
        }

        // Code 0000 passes the form check but matches no unit, so the server refuses the
        // registration.
        fill(form, "new@example.com", "secret2", "A101", "0000");
        form.findViewById(R.id.create_account).performClick();
        waitForDialog("No unit matches that unit number and access code.");
        assertNull(user("new@example.com"));
        assertNull(prefs.getAuthToken());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof CreateAccountFragment);
    }
}
