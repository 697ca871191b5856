/*
 * Tests SelectUnitActivity's unit list: deleting linked units, selecting one, and checking a unit
 * whose access code changed again. open builds the activity, then waits until both unit-list
 * requests it sends have been answered, so the rows no longer change under the test. Rows are
 * found by their first text, and the results are checked both in prefs and in the stub server's
 * state and recorded requests. The friend sign-in links three units, which the tests then delete
 * one by one.
 */
package com.drasavel.storage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.R;
import com.drasavel.storage.fragments.AddUnitFragment;
import com.drasavel.storage.models.ServiceData;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.services.DrasaVelApiService;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

public class SelectUnitActivityTest extends AppTestBase {

    /**
     * The unit list as the app opens it after a sign-in with several units. Opening loads the list
     * twice (in onCreateView, and in onResume before the first answer can land), and each answer
     * replaces the units behind the rows. Both answers are in once the server has had both
     * requests and the app's client has none left running; the main looper then applies them.
     */
    private SelectUnitActivity open() {
        int before = server.requests().size();
        SelectUnitActivity activity = Robolectric.buildActivity(SelectUnitActivity.class, SelectUnitActivity.createIntent(app, true)).setup().get();
        // Reads the API client's private executor, so the wait can see when no client call is
        // still running.
        ThreadPoolExecutor client = ReflectionHelpers.getField(DrasaVelApiService.getInstance(), "executor");
        waitFor(() -> unitListRequests(before) == 2 && client.getActiveCount() == 0);
        waitFor(() -> !titles(activity).isEmpty());
        return activity;
    }

    /**
     * Counts GET "units" requests recorded from the index taken before opening.
     */
    private long unitListRequests(int from) {
        List<JsonObject> requests = server.requests();
        // Locks the list, because the server thread may add to it while it is being read.
        synchronized (requests) {
            return requests.subList(from, requests.size()).stream()
                    .filter(r -> r.get("method").getAsString().equals("GET") && r.get("path").getAsString().equals("units")).count();
        }
    }

    private static ViewGroup list(Activity activity) {
        // The recycler's first child is the group whose children are the rows.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler_view)).getChildAt(0);
    }

    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        // A row's title is its first text, for example "Unit A101".
        for (int i = 0; i < list(activity).getChildCount(); i++) titles.add(texts(list(activity).getChildAt(i)).get(0));
        return titles;
    }

    private static View row(Activity activity, String title) {
        // An unknown title gives indexOf -1, and getChildAt(-1) returns null.
        return list(activity).getChildAt(titles(activity).indexOf(title));
    }

    private String friendsUnits() {
        // The second user's linked_units, which the friend sign-in fills with unit ids.
        return server.state().getAsJsonArray("users").get(1).getAsJsonObject().get("linked_units").toString();
    }

    private JsonObject lastRequest() {
        return server.requests().get(server.requests().size() - 1);
    }

    @Test
    public void deletesAUnitThenSelectsOne() {
        useLocation("501");
        signInFriend(1001, 1002, 2002);
        SelectUnitActivity activity = open();
        assertEquals(List.of("Unit A101", "Unit A102", "Unit C202"), titles(activity));
        row(activity, "Unit C202").findViewById(R.id.delete).performClick();
        waitFor(() -> titles(activity).size() == 2);
        assertEquals(List.of("Unit A101", "Unit A102"), titles(activity));
        // The deletion is saved on the server, not only removed from the screen.
        assertEquals("[1001,1002]", friendsUnits());

        row(activity, "Unit A102").performClick();
        waitFor(activity::isFinishing);
        assertEquals("A102", prefs.getCurrentUnit().unitName);
        // Selecting the row stores the unit and its service data, then closes the list.
        assertEquals("1002", prefs.getServiceData());
        assertEquals("units/select", lastRequest().get("path").getAsString());
        assertEquals("A102", lastRequest().getAsJsonObject("body").getAsJsonObject("user").get("unit").getAsString());
    }

    @Test
    public void deleteRules() {
        // The tenant's own units have no delete button.
        useLocation("501");
        signIn("tenant@example.com", "secret1");
        SelectUnitActivity own = open();
        for (String title : titles(own)) assertFalse(row(own, title).findViewById(R.id.delete).isShown());

        // A friend who deletes the unit in use must pick another before going back.
        signInFriend(1001, 1002, 2002);
        AtomicReference<ServiceData> data = new AtomicReference<>();
        // Makes A101 the unit in use before the list opens.
        ApiService.unitSelect("A101", "4821", "501", (d, error) -> data.set(d));
        waitFor(() -> data.get() != null);
        prefs.setServiceData(data.get(), false);
        SelectUnitActivity activity = open();
        row(activity, "Unit A101").findViewById(R.id.delete).performClick();
        waitFor(() -> titles(activity).size() == 2);
        // Back is refused while the unit in use is gone.
        activity.onBackPressed();
        assertEquals("Please Select a Unit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Down to one unit, that one is selected; with none left, the new-user home follows.
        row(activity, "Unit C202").findViewById(R.id.delete).performClick();
        waitFor(activity::isFinishing);
        assertEquals("A102", prefs.getCurrentUnit().unitName);
        assertEquals("[1002]", friendsUnits());
        SelectUnitActivity last = open();
        // Deleting the last unit leads to NewUserHomeActivity instead.
        row(last, "Unit A102").findViewById(R.id.delete).performClick();
        waitFor(() -> shadowOf(last).peekNextStartedActivity() != null);
        assertEquals(NewUserHomeActivity.class.getName(), shadowOf(last).getNextStartedActivity().getComponent().getClassName());
        assertEquals("[]", friendsUnits());
    }

    @Test
    public void unitThatFailsToSelectIsVerifiedWithItsNewCode() {
        useLocation("501");
        signIn("tenant@example.com", "secret1");
        SelectUnitActivity activity = open();
        // The office changes A102's code after the list loaded.
        synchronized (server.state()) {
            // Changed under the lock so that no server thread reads the unit while it is being
            // edited.
            server.state().getAsJsonArray("units").get(1).getAsJsonObject().addProperty("access_code", "1357");
        }
        row(activity, "Unit A102").performClick();
        waitFor(() -> "Unable to select this unit. Please verify it.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof AddUnitFragment);
        View form = activity.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        TextInputLayout unit = form.findViewById(R.id.unit), code = form.findViewById(R.id.access_code);
        Button verify = form.findViewById(R.id.add_unit);
        assertEquals("A102", unit.getEditText().getText().toString());
        // The unit field is locked to the failed unit; only the code can be entered.
        assertFalse(unit.isEnabled());
        assertEquals("Verify Unit", verify.getText().toString());

        int sent = server.requests().size();
        // An empty code shows the field error and sends no request.
        verify.performClick();
        assertNull(unit.getError());
        assertEquals("This field is required.", code.getError().toString());
        assertEquals(sent, server.requests().size());

        code.getEditText().setText("5932");
        // Cleared so that the wait below sees the new toast and not the earlier one.
        ShadowToast.reset();
        verify.performClick();
        waitFor(() -> "Invalid unit number or access code.".equals(ShadowToast.getTextOfLatestToast()));

        // The new code verifies the unit and opens Home on it.
        code.getEditText().setText("1357");
        verify.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        waitFor(() -> texts(home.getWindow().getDecorView()).containsAll(List.of("Unit A102", "Pay Bill")));
        assertEquals("1002", prefs.getServiceData());
    }
}
