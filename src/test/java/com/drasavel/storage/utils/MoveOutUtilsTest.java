/*
 * Robolectric tests of giving move-out notice from the home screen. Each test signs in with a
 * unit, picks a date in the date dialog, then checks the toast and what the server stored or
 * received. They also cover a refusal after the office changes its setting and a location whose
 * screens never offer the notice.
 */
package com.drasavel.storage.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MoveOutUtilsTest extends AppTestBase {

    private HomeActivity home(String locationId, String unitName) {
        // The location id is kept as a String for the call sites and parsed here because the
        // sign-in takes a number.
        signInWithUnit(unitName, Integer.parseInt(locationId));
        return Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(app, false)).setup().get();
    }

    /** Picks the date in the shown move-out date dialog and confirms it. */
    private void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so (2031, 2, 15) is March 15, which the
        // assertions expect as 03/15/2031.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void moveOutNoticeFromHomeListReachesServer() {
        HomeActivity activity = home("501", "A101");
        clickRow(activity.getWindow().getDecorView(), "Move Out Notice");
        pickDate(2031, 2, 15);
        waitFor(() -> "Your move-out has been scheduled.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("03/15/2031", serverItem("units", "1001").get("move_out_date").getAsString());
    }

    @Test
    public void refusedOrNotOfferedMoveOut() {
        // the office stopped taking notices in the app after the location was loaded: the floating
        // nav still offers it, the server refuses, nothing is stored
        HomeActivity activity = home("501", "A101");
        synchronized (server.state()) {
            // The setting is changed only on the server, so the already-loaded home screen still
            // shows the button while the server refuses.
            server.state().getAsJsonArray("locations").get(0).getAsJsonObject().addProperty("allow_move_out", false);
        }
        activity.findViewById(R.id.move_out).performClick();
        pickDate(2031, 2, 15);
        waitFor(() -> "Move-out failed. Please contact the office.".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject request = server.requests().get(server.requests().size() - 1);
        // The notice goes out as a DELETE that carries the date in its body. Checking the last
        // logged request proves it was sent even though nothing was stored.
        assertEquals("DELETE", request.get("method").getAsString());
        assertEquals("03/15/2031", request.getAsJsonObject("body").get("date").getAsString());
        assertFalse(serverItem("units", "1001").has("move_out_date"));

        // location 502 takes no move-out notices: neither the list nor the floating nav offers one
        HomeActivity other = home("502", "C202");
        View root = other.getWindow().getDecorView();
        // The test waits for a row that is always present, so the missing move-out row reflects a
        // loaded list and not one still loading.
        waitFor(() -> texts(root).contains("Report Issue"));
        assertFalse(texts(root).contains("Move Out Notice"));
        assertEquals(View.GONE, other.findViewById(R.id.move_out).getVisibility());
    }
}
