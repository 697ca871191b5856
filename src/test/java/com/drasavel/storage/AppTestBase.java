package com.drasavel.storage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.ServiceData;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.models.User;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.PrefsHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.StorageApiServer;

/** Starts the stub API server on a free port and points the app at it, as a run does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StorageApiServer server;
    protected Application app;
    protected PrefsHelper prefs;

    @Before
    public void startServer() throws Exception {
        server = StorageApiServer.start(0);
        app = RuntimeEnvironment.getApplication();
        prefs = new PrefsHelper(app);
        prefs.setUrl(server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the API client answers from a thread). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Signs the seeded tenant in through ApiService.login and stores it as LoginFragment does. */
    protected User signIn(String email, String password) {
        AtomicReference<User> result = new AtomicReference<>();
        ApiService.login(email, password, (user, error) -> result.set(user));
        waitFor(() -> result.get() != null);
        prefs.setUser(result.get());
        prefs.setAuthToken(result.get().authToken);
        return result.get();
    }

    /** The texts of the shown TextViews under a view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Signs the tenant in at a location and selects one of its units as UnitSelectFragment does. */
    protected Unit signInWithUnit(String locationId, String unitName) {
        signIn("tenant@example.com", "secret1");
        AtomicReference<Location> location = new AtomicReference<>();
        ApiService.getLocation(locationId, (l, error, local) -> location.set(l));
        waitFor(() -> location.get() != null);
        prefs.setLocation(location.get());
        AtomicReference<List<Unit>> units = new AtomicReference<>();
        ApiService.getUserUnits((list, error) -> units.set(list));
        waitFor(() -> units.get() != null);
        Unit unit = units.get().stream().filter(u -> u.unitName.equals(unitName)).findFirst().get();
        AtomicReference<ServiceData> data = new AtomicReference<>();
        ApiService.unitSelect(unit.unitId, unit.accessCode, locationId, (d, error) -> data.set(d));
        waitFor(() -> data.get() != null);
        User user = prefs.getUser();
        user.serviceData = data.get();
        prefs.setUser(user);
        prefs.setServiceData(data.get(), unit.primary);
        prefs.setCurrentUnit(unit);
        return unit;
    }

    /** Waits for the list row with this title under root, scrolling the lists down, and clicks it. */
    protected void clickRow(View root, String title) {
        waitFor(() -> texts(root).contains(title) || scrollLists(root));
        View row = find(root, title);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
    }

    private static boolean scrollLists(View view) {
        if (view instanceof RecyclerView && view.isShown()) view.scrollBy(0, view.getHeight() / 2);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            scrollLists(((ViewGroup) view).getChildAt(i));
        }
        return false;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A copy of the server's current entry with this id in one of its state lists ("units", ...). */
    protected JsonObject serverItem(String list, String id) {
        synchronized (server.state()) {
            for (JsonElement e : server.state().getAsJsonArray(list)) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject().deepCopy();
            }
        }
        throw new AssertionError(list + " " + id + " not in the server state");
    }

    /** The message of the latest dialog. */
    protected static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Fills a card form (name and the stripe widget's fields, expiry 12/39) and presses its action button. */
    protected void enterCard(View form, String number) {
        ((EditText) form.findViewById(R.id.name)).setText("Terry Tenant");
        View widget = form.findViewById(R.id.card_input_widget);
        ((EditText) widget.findViewWithTag("card_number")).setText(number);
        ((EditText) widget.findViewWithTag("expiry")).setText("12/39");
        ((EditText) widget.findViewWithTag("cvc")).setText("123");
        form.findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
