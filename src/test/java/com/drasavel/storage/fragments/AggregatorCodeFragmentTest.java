/*
 * Checks that pressing Done in AggregatorCodeFragment's code field looks up the typed customer
 * code and stores the match in prefs. A code with no match shows an invalid-code alert and keeps
 * the id already stored.
 */
package com.drasavel.storage.fragments;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.StartupActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AggregatorCodeFragmentTest extends AppTestBase {

    @Test
    public void doneLooksUpTheTypedCode() {
        // A second customer, so the stored one can only come from the typed code.
        synchronized (server.state()) {
            // The copy has every field of customer 82 except its id, 83. Typing 83 can therefore
            // succeed only through a lookup by the typed code.
            JsonObject other = server.state().getAsJsonArray("customers").get(0).getAsJsonObject().deepCopy();
            other.addProperty("id", 83);
            server.state().getAsJsonArray("customers").add(other);
        }
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor(() -> texts(activity.findViewById(R.id.fragment)).contains("Log In"));
        assertEquals(82, prefs.getCustomerId());
        // The fragment is swapped in directly, after the login screen confirms that startup stored
        // customer 82.
        activity.setFragment(AggregatorCodeFragment.getInstance());
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof AggregatorCodeFragment);
        EditText code = activity.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(R.id.code_field);

        code.setText("83");
        // onEditorAction with IME_ACTION_DONE runs the field's editor listener as the keyboard's
        // Done key would.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> prefs.getCustomerId() == 83);

        // 999 matches no customer, so the alert appears and the stored id stays 83.
        code.setText("999");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> "Location code is in-valid.".equals(dialogMessage()));
        assertEquals(83, prefs.getCustomerId());
    }
}
