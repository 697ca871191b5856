package com.drasavel.storage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.User;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.PrefsHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    /** Stores a location as the login screen does once one is chosen (fetched, then prefs). */
    protected Location storeLocation(int id) {
        AtomicReference<Location> result = new AtomicReference<>();
        ApiService.getLocation(String.valueOf(id), (location, error, local) -> result.set(location));
        waitFor(() -> result.get() != null);
        prefs.setLocation(result.get());
        return result.get();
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
}
