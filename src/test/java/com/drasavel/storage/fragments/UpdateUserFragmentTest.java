/*
 * Robolectric tests of the account editing form reached through the profile screen's Account Info
 * row. openAccount signs in with the given unit and location, walks Home to that form and returns
 * its view. field and type then drive the form, serviceData reads back what the test server
 * stored, and puts counts the PUT requests it received. One test checks a successful save. The
 * other checks field validation and a location whose form is locked.
 */
package com.drasavel.storage.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UpdateUserFragmentTest extends AppTestBase {
    private HomeActivity home;

    /** Home -> menu "profile" -> "Account Info". */
    private View openAccount(String unitName, int locationId) {
        // The unit and location decide whether edits are allowed: A101 at 501 gives an editable
        // form, and C202 at 502 gives a locked one.
        signInWithUnit(unitName, locationId);
        home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(app, false)).setup().get();
        waitFor(() -> home.toolbarTitle.getText().toString().contains("Terry"));
        shadowOf(home).clickMenuItem(R.id.profile);
        waitFor(() -> current() instanceof ProfileFragment && ((ProfileFragment) current()).getListView().getChildCount() > 0);
        RecyclerView list = ((ProfileFragment) current()).getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row containing the title is clicked, because the loop does not stop at the
            // first match.
            if (texts(list.getChildAt(i)).contains("Account Info")) list.getChildAt(i).performClick();
        }
        // The view check matters because the fragment can be in the container before its view
        // exists.
        waitFor(() -> current() instanceof UpdateUserFragment && current().getView() != null);
        return current().getView();
    }

    private Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static TextInputLayout field(View view, int id) {
        return view.findViewById(id);
    }

    private static void type(View view, int id, String text) {
        EditText edit = field(view, id).getEditText();
        edit.setText(text);
    }

    private JsonObject serviceData() {
        return server.state().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("service_data");
    }

    private long puts() {
        // Counts PUT requests among all requests the server logged, to show that a refused form
        // sent nothing.
        return server.requests().stream().filter(r -> r.get("method").getAsString().equals("PUT")).count();
    }

    @Test
    public void savesNewAddressAndPhone() {
        View view = openAccount("A101", 501);
        assertEquals("12 Oak St", field(view, R.id.street).getEditText().getText().toString());
        assertEquals("tenant@example.com", field(view, R.id.email).getEditText().getText().toString());
        type(view, R.id.street, "55 Elm St");
        type(view, R.id.cell_phone, "2565550199");
        view.findViewById(R.id.save).performClick();
        // Waiting for the success toast places the checks after the save has completed.
        waitFor(() -> "Your account was updated.".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("55 Elm St", serviceData().get("address1").getAsString());
        // Separators are stripped because the stored number may be formatted; only the digits must
        // match what was typed.
        assertEquals("2565550199", PhoneNumberUtils.stripSeparators(serviceData().get("cell_phone").getAsString()));
        // City was not edited, so its unchanged value shows that the save also sends fields the
        // user left alone.
        assertEquals("Gadsden", serviceData().get("city").getAsString());
        // The saved street is also written to the user stored in prefs.
        assertEquals("55 Elm St", prefs.getUser().serviceData.street);
    }

    @Test
    public void refusesBadFieldsAndLocksWhereEditsAreOff() {
        // A malformed stored email appears in the form, so validation also covers fields the user
        // did not type in.
        serviceData().addProperty("email", "tenant-at-example");
        View view = openAccount("A101", 501);
        type(view, R.id.cell_phone, "call me");
        type(view, R.id.city, "");
        view.findViewById(R.id.save).performClick();
        // Validation runs on the click, and idling finishes any error updates it posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter a valid phone number.", field(view, R.id.cell_phone).getError().toString());
        assertEquals("Please enter a valid email address.", field(view, R.id.email).getError().toString());
        assertEquals("This field is required.", field(view, R.id.city).getError().toString());
        // Street keeps no error, which shows errors are set per field rather than on the whole
        // form.
        assertNull(field(view, R.id.street).getError());
        assertEquals(0, puts());

        // A location that does not allow profile edits locks the fields and hides Save.
        home.finish();
        view = openAccount("C202", 502);
        assertFalse(field(view, R.id.street).isEnabled());
        assertFalse(field(view, R.id.cell_phone).isEnabled());
        // Save is removed from the layout, not just disabled.
        assertEquals(View.GONE, view.findViewById(R.id.save).getVisibility());
    }
}
