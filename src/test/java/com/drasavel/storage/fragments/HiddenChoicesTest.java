/*
 * Checks the hidden email and password pairs on LoginFragment and AccountAuthFragment. On login,
 * "devmenu" opens an environment menu that sets the API URL and reloads locations, and "demo"
 * opens a demo/live menu. On account auth, "demo" and "live" with a code switch mode at once. None
 * of these sends a login request, while near-miss values take the ordinary validation and login
 * paths. startLogin and startAccountAuth reach each screen, logIn, choose and alertMessage drive
 * it, and requests counts recorded requests by path prefix.
 */
package com.drasavel.storage.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.ApiUrl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** The hidden environment and demo/live choices of LoginFragment and AccountAuthFragment. */
public class HiddenChoicesTest extends AppTestBase {
    private StartupActivity activity;

    /**
     * Waits for LoginFragment and its "Select A Location" label, so the first screen is fully
     * shown before requests are counted.
     */
    private void startLogin() {
        activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LoginFragment
                && texts(activity.findViewById(R.id.fragment)).contains("Select A Location"));
    }

    /** Splash (template 102) with a chosen location, then its tenant button. */
    private void startAccountAuth() {
        // Template 102 sends startup to the splash. Location 501 is fetched and stored first
        // because the tenant button path needs a chosen site.
        server.state().getAsJsonArray("customers").get(0).getAsJsonObject().addProperty("template", "102");
        AtomicReference<Location> location = new AtomicReference<>();
        ApiService.getLocation("501", (l, error, update) -> location.set(l));
        waitFor(() -> location.get() != null);
        prefs.setLocation(location.get());
        activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.tenant_button) != null && activity.findViewById(R.id.tenant_button).isShown());
        activity.findViewById(R.id.tenant_button).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof AccountAuthFragment);
    }

    private void logIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        // Idles the main looper so the click handler and any dialog it posts have run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(String title, int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The title check confirms the expected menu is open before item which is clicked; idling
        // then runs the item's handler.
        dialog.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the message text of the showing dialog, or null when none is showing.
     */
    private String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private long requests(String prefix) {
        return server.requests().stream().filter(r -> r.get("path").getAsString().startsWith(prefix)).count();
    }

    @Test
    public void environmentChoiceSwitchesApiUrl() {
        startLogin();
        pinServerUrl();
        long loads = requests("locations?");
        logIn("devmenu", "DEV_PASSWORD_PLACEHOLDER");
        // Recognising the pair clears the email field.
        assertEquals("", ((EditText) activity.findViewById(R.id.email)).getText().toString());
        // Item 0 records STAGING_URL and item 1 PRODUCTION_URL. Each choice triggers one more
        // locations load, so the count goes to loads+1, then loads+2.
        choose("Choose Environment", 0);
        assertEquals(Arrays.asList(ApiUrl.STAGING_URL), urlsSet);
        waitFor(() -> requests("locations?") == loads + 1);

        logIn("devmenu", "DEV_PASSWORD_PLACEHOLDER");
        choose("Choose Environment", 1);
        assertEquals(Arrays.asList(ApiUrl.STAGING_URL, ApiUrl.PRODUCTION_URL), urlsSet);
        waitFor(() -> requests("locations?") == loads + 2);
        // Neither environment choice sends a login request.
        assertEquals(0, requests("login"));
    }

    @Test
    public void loginDemoChoiceSetsDemoMode() {
        startLogin();
        logIn("demo", "DEMO_PASSWORD_PLACEHOLDER");
        // Item 0 of "Choose Mode" turns demo mode on, and item 1 turns it off.
        choose("Choose Mode", 0);
        assertTrue(prefs.isDemoMode());
        logIn("demo", "DEMO_PASSWORD_PLACEHOLDER");
        choose("Choose Mode", 1);
        assertFalse(prefs.isDemoMode());
        assertEquals(0, requests("login"));
    }

    @Test
    public void accountAuthDemoAndLiveCodesSetMode() {
        startAccountAuth();
        // On the account screen the pair shows a confirmation alert instead of a menu.
        logIn("demo", "drasavel");
        assertEquals("You are now using demo mode", alertMessage());
        assertTrue(prefs.isDemoMode());
        logIn("live", "drasavel");
        assertEquals("You are now using live mode", alertMessage());
        assertFalse(prefs.isDemoMode());
        assertEquals(0, requests("login"));
    }

    @Test
    public void nearMissCodesTakeTheOrdinaryPaths() {
        startLogin();
        pinServerUrl();
        // A wrong password with "devmenu" is treated as an ordinary login. It stops at the
        // missing-location rule, keeps the email and sets no URL.
        logIn("devmenu", "wrong");
        assertEquals("You must first select your location.", alertMessage());
        assertEquals("devmenu", ((EditText) activity.findViewById(R.id.email)).getText().toString());
        assertTrue(urlsSet.isEmpty());

        startAccountAuth();
        // Terms are accepted beforehand so the wrong-password attempt goes straight to the server
        // instead of to the terms dialog.
        prefs.setTermsAccepted();
        // An empty password is refused before any request. "wrong" becomes the first login request
        // and leaves demo mode off.
        logIn("demo", "");
        assertEquals("Password is empty.", alertMessage());
        logIn("demo", "wrong");
        waitFor(() -> requests("login") == 1);
        assertFalse(prefs.isDemoMode());
    }
}
