/*
 * Drives StartupActivity under Robolectric against the stub StorageApiServer and checks several
 * things: which first screen the customer's template selects, that splash and account screens
 * survive recreation, that a high min_version raises an update alert, and that an unreachable
 * server falls back to login. Tests change server.state() before building the activity, because
 * startup reads the customer and version from the server. Server, prefs, waitFor and texts come
 * from AppTestBase.
 */
package com.drasavel.storage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.R;
import com.drasavel.storage.fragments.AccountAuthFragment;
import com.drasavel.storage.fragments.LoginFragment;
import com.drasavel.storage.fragments.SplashFragment;
import com.drasavel.storage.services.DrasaVelApiService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StorageApiServer;

public class StartupActivityTest extends AppTestBase {

    /**
     * Builds and sets up a fresh activity, then polls until the container holds a fragment,
     * because the first screen is picked only after the server answers.
     */
    private Fragment start() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.toolbar));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) != null);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Returns the stub's first customer as a live object, so edits such as the template take
     * effect on the server before start() runs.
     */
    private JsonObject customer() {
        return server.state().getAsJsonArray("customers").get(0).getAsJsonObject();
    }

    @Test
    public void template101ShowsLoginWithCustomerLocations() {
        // The stub's default customer leads to LoginFragment and stores customer id 82.
        Fragment fragment = start();
        assertTrue(fragment instanceof LoginFragment);
        assertEquals(82, prefs.getCustomerId());
        waitFor(() -> texts(fragment.getView()).contains("Log In"));
    }

    @Test
    public void otherTemplateShowsSplash() {
        customer().addProperty("template", "102");
        assertTrue(start() instanceof SplashFragment);
    }

    private static Fragment current(ActivityController<StartupActivity> controller) {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Counts recorded requests whose path starts with "locations?". This tells whether a location
     * query was sent after a given point.
     */
    private long locationLoads() {
        return server.requests().stream().filter(r -> r.get("path").getAsString().startsWith("locations?")).count();
    }

    /** Rotated start screens keep their customer and site; a splash that sends a tenant home is gone before its locations answer. */
    @Test
    public void startScreensSurviveRotationAndLeavingEarly() {
        customer().addProperty("template", "102");
        useLocation("501");
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class).setup();
        waitFor(() -> current(controller) instanceof SplashFragment);
        Fragment splash;
        // Holding the state's monitor keeps the stub from answering, so the rotated splash must
        // already show its static text before any data arrives.
        synchronized (server.state()) {
            controller.recreate();
            splash = current(controller);
            assertTrue(texts(splash.getView()).contains("Your space, your key"));
        }
        // Once the lock is released, the captured splash is replaced by a new SplashFragment, so
        // the wait needs an instance other than the one captured.
        waitFor(() -> current(controller) != splash && current(controller) instanceof SplashFragment);
        controller.get().findViewById(R.id.tenant_button).performClick();
        waitFor(() -> current(controller) instanceof AccountAuthFragment);
        synchronized (server.state()) {
            controller.recreate();
            // The rebuilt AccountAuthFragment shows location 501's address while the server is
            // still held, so the site comes through the rotation without a new request.
            assertTrue(texts(current(controller).getView()).contains("100 Main St\nGadsden, AL 35901"));
        }
        waitFor(() -> current(controller) instanceof SplashFragment);

        // With unit A101 at 501 signed in, the splash sends the tenant home, so the recreated
        // activity is already finishing.
        signInWithUnit("A101", 501);
        long loads = locationLoads();
        synchronized (server.state()) {
            controller.recreate();
            assertTrue(controller.get().isFinishing());
            // The activity is torn down while the stub is still held, so its pending locations
            // request can only be answered after destroy.
            controller.pause().stop().destroy();
        }
        // Reads the API service's executor by reflection so the test can wait until no request
        // thread is still running.
        ThreadPoolExecutor api = ReflectionHelpers.getField(DrasaVelApiService.getInstance(), "executor");
        // Passes once the held locations request was served, the executor is idle and the main
        // looper is empty, so any late callback reaches the destroyed activity before the test
        // ends.
        waitFor(() -> locationLoads() > loads && api.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void oldVersionGetsUpdateRequired() {
        // A min_version of 900 makes startup show an alert; its title is read from the AppCompat
        // alertTitle view.
        server.state().addProperty("min_version", 900);
        Robolectric.buildActivity(StartupActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update Required",
                ((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void unreachableServerFallsBackToGenericLogin() throws Exception {
        // Starting and then stopping a server on port 0 leaves a base URL on a port nothing
        // listens on, so every request fails to connect.
        StorageApiServer down = StorageApiServer.start(0);
        down.stop();
        prefs.setUrl(down.baseUrl());
        assertTrue(start() instanceof LoginFragment);
        // With no server answer, customer id 82 is kept but hasCustomer() stays false, and login
        // is still shown.
        assertEquals(82, prefs.getCustomerId());
        assertFalse(prefs.hasCustomer());
    }
}
