package com.drasavel.storage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.R;
import com.drasavel.storage.fragments.LoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Branch links and typed codes on the login screen. */
public class DeepLinkTest extends AppTestBase {
    /**
     * Set by start() and read by openLink, locationButton and enterCode.
     */
    private ActivityController<StartupActivity> controller;

    private StartupActivity start() {
        controller = Robolectric.buildActivity(StartupActivity.class).setup();
        StartupActivity activity = controller.get();
        // Waits for both the fragment and its "Select A Location" text because setup returns
        // before the startup screen settles on the looper.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LoginFragment
                && texts(activity.findViewById(R.id.fragment)).contains("Select A Location"));
        return activity;
    }

    /** A link opened while the app is in the background: onNewIntent, then the next start. */
    private void openLink(String query) {
        // Stopping before newIntent, then restarting and resuming, mirrors a link arriving while
        // the app sits in the background, so the link is handled on the next start.
        controller.pause().stop();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("drasavelstorage://open?" + query)));
        controller.restart().resume();
    }

    private boolean requested(String path) {
        // Any recorded request whose path equals this one counts, whatever its order or count,
        // e.g. "locations/501".
        return server.requests().stream().anyMatch(r -> r.get("path").getAsString().equals(path));
    }

    private String locationButton() {
        return ((Button) controller.get().findViewById(R.id.location)).getText().toString();
    }

    private void enterCode(String code) {
        EditText field = controller.get().findViewById(R.id.code_field);
        field.setText(code);
        // IME_ACTION_DONE submits the code the way the keyboard's done key does.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void linkCustomerAndLocationReachLoginScreen() {
        StartupActivity activity = start();
        openLink("location_id=501");
        waitFor(() -> locationButton().equals("Self Storage Gadsden"));
        assertEquals(501, prefs.getLocation().id);
        assertTrue(requested("locations/501"));

        // Counts the earlier fetches of customers/82, so the final assertion proves this link
        // caused exactly one more.
        long before = server.requests().stream().filter(r -> r.get("path").getAsString().equals("customers/82")).count();
        openLink("customer_id=82");
        waitFor(() -> prefs.hasCustomer());
        // The customer link also writes its id into the code field.
        assertEquals("82", ((EditText) activity.findViewById(R.id.code_field)).getText().toString());
        assertEquals(82, prefs.getCustomer().id);
        assertEquals(before + 1, server.requests().stream().filter(r -> r.get("path").getAsString().equals("customers/82")).count());
    }

    @Test
    public void typedCodeLoadsLocationOrCustomer() {
        StartupActivity activity = start();
        // Keeps every request on the stub server even if handling a code sets another API URL.
        pinServerUrl();
        activity.findViewById(R.id.location_code_button).performClick();
        EditText field = activity.findViewById(R.id.code_field);
        // The location-code button prefills "L", so appending "501" submits "L501".
        assertEquals("L", field.getText().toString());
        field.append("501");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> prefs.hasLocation());
        assertEquals(501, prefs.getLocation().id);
        assertEquals("Self Storage Gadsden", locationButton());
        assertTrue(requested("locations/501"));

        // A code with no letter prefix is looked up as a customer.
        enterCode("82");
        waitFor(() -> prefs.hasCustomer());
        assertEquals(82, prefs.getCustomer().id);
        assertTrue(requested("customers/82"));
    }

    @Test
    public void unknownCodesAndLinksAreRefused() {
        start();
        pinServerUrl();
        // A lowercase "l" prefix is still read as a location code, as the request for
        // locations/999 shows.
        enterCode("l999");
        waitFor(() -> "Location code is in-valid.".equals(latestDialogMessage()));
        assertTrue(requested("locations/999"));
        ShadowDialog.getLatestDialog().dismiss();

        // An unknown customer code gets the same dialog text as an unknown location.
        enterCode("7777");
        waitFor(() -> "Location code is in-valid.".equals(latestDialogMessage()));
        assertTrue(requested("customers/7777"));
        ShadowDialog.getLatestDialog().dismiss();

        // An empty code is refused with the same dialog, and no request is checked for it.
        enterCode("");
        waitFor(() -> "Location code is in-valid.".equals(latestDialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();

        openLink("location_id=998");
        waitFor(() -> "Location code is in-valid.".equals(latestDialogMessage()));
        assertTrue(requested("locations/998"));
        // None of the refused codes or links stored a location or customer.
        assertTrue(!prefs.hasLocation() && !prefs.hasCustomer());
    }
}
