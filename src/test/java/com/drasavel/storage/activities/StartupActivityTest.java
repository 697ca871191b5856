package com.drasavel.storage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.fragment.app.Fragment;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.R;
import com.drasavel.storage.fragments.LoginFragment;
import com.drasavel.storage.fragments.SplashFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StorageApiServer;

public class StartupActivityTest extends AppTestBase {

    private Fragment start() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.toolbar));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) != null);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private JsonObject customer() {
        return server.state().getAsJsonArray("customers").get(0).getAsJsonObject();
    }

    @Test
    public void template101ShowsLoginWithCustomerLocations() {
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

    @Test
    public void oldVersionGetsUpdateRequired() {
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
        StorageApiServer down = StorageApiServer.start(0);
        down.stop();
        prefs.setUrl(down.baseUrl());
        assertTrue(start() instanceof LoginFragment);
        assertEquals(82, prefs.getCustomerId());
        assertFalse(prefs.hasCustomer());
    }
}
