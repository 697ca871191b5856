package com.drasavel.storage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.gate.GateManager;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.ServiceData;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.models.User;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.ActivityManager;
import com.drasavel.storage.utils.PrefsHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
        // A new app process: GateManager keeps the units and keypads it was handed in static fields.
        ReflectionHelpers.setStaticField(GateManager.class, "units", null);
        ReflectionHelpers.setStaticField(GateManager.class, "keypads", null);
    }

    @After
    public void stopServer() {
        // The app's registry of open screens is static; a test's screens end with the test.
        ActivityManager.finishActivities();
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

    /** Saves a server location in prefs, as SelectLocationFragment stores the user's choice. */
    protected Location useLocation(String id) {
        AtomicReference<Location> result = new AtomicReference<>();
        ApiService.getLocation(id, (location, error, updateRequired) -> result.set(location));
        waitFor(() -> result.get() != null);
        prefs.setLocation(result.get());
        return result.get();
    }

    /** Clicks the shown TextView with this text under root, or its nearest ancestor that handles clicks. */
    protected static void click(View root, String text) {
        View view = find(root, text);
        assertTrue("no \"" + text + "\" on screen", view != null);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Signs the tenant in and selects one of its units, stored as FragmentLogicHelper stores a
     * sign-in (user, token, location, service data, current unit), so HomeActivity can start.
     */
    protected Unit signInWithUnit(String unitName, int locationId) {
        signIn("tenant@example.com", "secret1");
        AtomicReference<Location> location = new AtomicReference<>();
        ApiService.getLocation(String.valueOf(locationId), (l, error, update) -> location.set(l));
        AtomicReference<ArrayList<Unit>> units = new AtomicReference<>();
        ApiService.getUserUnits((list, error) -> units.set(list));
        waitFor(() -> location.get() != null && units.get() != null);
        prefs.setLocation(location.get());
        Unit unit = units.get().stream().filter(u -> u.unitName.equals(unitName)).findFirst().get();
        AtomicReference<ServiceData> data = new AtomicReference<>();
        ApiService.unitSelect(unit.unitId, unit.accessCode, String.valueOf(locationId), (d, error) -> data.set(d));
        waitFor(() -> data.get() != null);
        User user = prefs.getUser();
        user.serviceData = data.get();
        prefs.setUser(user);
        prefs.setServiceData(data.get(), unit.primary);
        prefs.setCurrentUnit(unit);
        return unit;
    }

    /** The API URLs the app set while pinServerUrl held (see there). */
    protected final List<String> urlsSet = new ArrayList<>();
    private SharedPreferences.OnSharedPreferenceChangeListener urlPin;

    /**
     * Keeps the app on the stub server when it sets another API URL or clears its prefs: the URL
     * it set is noted in urlsSet and the stub server's is put back before any request reads it,
     * so no request leaves the machine.
     */
    protected void pinServerUrl() {
        urlPin = (sp, key) -> {
            if (key != null && !key.equals("API_BASE_URL")) return;
            String url = sp.getString("API_BASE_URL", null);
            if (server.baseUrl().equals(url)) return;
            if (url != null) urlsSet.add(url);
            prefs.setUrl(server.baseUrl());
        };
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(urlPin);
    }

    /** Adds a second account, friend@example.com / secret2, sharing the given units, and signs it in. */
    protected User signInFriend(int... sharedUnitIds) {
        JsonObject friend = JsonParser.parseString("{\"id\": 8, \"email\": \"friend@example.com\", \"password\": \"secret2\","
                + " \"active\": true, \"linked_units\": [], \"service_data\": {\"first_name\": \"Fran\"}}").getAsJsonObject();
        for (int id : sharedUnitIds) friend.getAsJsonArray("linked_units").add(id);
        synchronized (server.state()) {
            server.state().getAsJsonArray("users").add(friend);
        }
        return signIn("friend@example.com", "secret2");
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

    /** A copy of the server's current entry with this id in one of its state lists ("units", ...). */
    protected JsonObject serverItem(String list, String id) {
        synchronized (server.state()) {
            for (JsonElement e : server.state().getAsJsonArray(list)) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject().deepCopy();
            }
        }
        throw new AssertionError(list + " " + id + " not in the server state");
    }

    /** Picks a gate in the chooser the app shows. */
    protected void pick(String name) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (!list.getAdapter().getItem(i).toString().equals(name)) i++;
        ShadowToast.reset();
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** The message of the showing dialog, or null when none shows. */
    protected static String dialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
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

    /**
     * Puts a camera app on the device for the app's ACTION_IMAGE_CAPTURE. FileProvider keeps its
     * folders for the process, and each Robolectric test has new ones, so its cache is cleared.
     */
    protected void installCamera() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }
}
