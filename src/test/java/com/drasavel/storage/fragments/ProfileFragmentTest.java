/*
 * Robolectric tests of the profile screen that HomeActivity's profile menu item opens. Each test
 * first calls openProfile. It signs in with unit A101 at location 501, builds Home, waits for the
 * greeting, then waits for the preference list to have rows. clickRow and started then press rows
 * and read the intents those rows start. The tests cover the notification switch against OneSignal
 * tags and stored prefs, the storage info page's dial, mail and website intents, both buttons of
 * the logout dialog, and rows that depend on the device, such as fingerprint unlock.
 */
package com.drasavel.storage.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.activities.SelectUnitActivity;
import com.drasavel.storage.activities.StartupActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ProfileFragmentTest extends AppTestBase {
    /**
     * Set by openProfile and read by current, started and the menu clicks, so openProfile must run
     * before any of them.
     */
    private HomeActivity home;

    /** Signed in with A101 at 501, Home's "profile" menu item opens the profile. */
    private ProfileFragment openProfile() {
        signInWithUnit("A101", 501);
        home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(app, false)).setup().get();
        // The menu click waits until the toolbar title carries the signed-in tenant's name, so it
        // does not land before Home has loaded the user.
        waitFor(() -> home.toolbarTitle.getText().toString().contains("Terry"));
        shadowOf(home).clickMenuItem(R.id.profile);
        // clickRow only searches rows that are laid out, so the wait covers both the fragment swap
        // and the list's first layout.
        waitFor(() -> current() instanceof ProfileFragment && ((ProfileFragment) current()).getListView().getChildCount() > 0);
        return (ProfileFragment) current();
    }

    private Fragment current() {
        // R.id.fragment is Home's fragment container, and the tests check whichever fragment it
        // holds at the moment.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private void clickRow(RecyclerView list, String title) {
        // Only child views that exist now are searched, so a row scrolled off screen fails the
        // lookup.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).performClick();
                // Idling the main looper runs the work the click posts, such as preference changes
                // or fragment transactions, before the caller asserts.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // The failure message lists every text found, which shows which rows were present.
        fail("no row " + title + " in " + texts(list));
    }

    /** The next activity started, past the location permission request the gates make. */
    private Intent started() {
        Intent intent;
        // getNextStartedActivity removes each intent from the queue, so permission request intents
        // are dropped and the loop goes on to the next intent, or to null.
        do intent = shadowOf(home).getNextStartedActivity();
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    @Test
    public void notificationsSwitchSetsAndRemovesUserTag() {
        ProfileFragment profile = openProfile();
        SwitchPreferenceCompat notifications = profile.findPreference("notifications");
        assertTrue(notifications.isChecked());
        assertEquals("7", OneSignal.getTags().get("user_id"));

        // Turning notifications off must drop the user_id tag and also store false. The default of
        // true in getBoolean makes a missing key fail the check.
        clickRow(profile.getListView(), "Notifications");
        assertFalse(notifications.isChecked());
        assertFalse(OneSignal.getTags().containsKey("user_id"));
        assertFalse(prefs.getBoolean("notifications_enabled", true));

        // Switching back on restores the tag, so the two clicks test both directions.
        clickRow(profile.getListView(), "Notifications");
        assertTrue(notifications.isChecked());
        assertEquals("7", OneSignal.getTags().get("user_id"));
    }

    @Test
    public void locationInfoDialsMailsAndOpensWebsite() {
        clickRow(openProfile().getListView(), "Storage Info");
        waitFor(() -> current() instanceof LocationFragment);
        View view = current().getView();
        // The expected phone and email come from the server's first location, so the check follows
        // the server data rather than repeating it.
        JsonObject site = server.state().getAsJsonArray("locations").get(0).getAsJsonObject();
        assertTrue(texts(view).containsAll(java.util.Arrays.asList("Self Storage Gadsden",
                site.get("phone").getAsString(), site.get("email").getAsString(), "100 Main St", "Gadsden, AL 35901")));

        view.findViewById(R.id.phone_number).performClick();
        // Each tap is read through started, which passes over location permission requests queued
        // ahead of the real intent.
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2565550100", dial.getData().toString());

        view.findViewById(R.id.email).performClick();
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("gadsden@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        view.findViewById(R.id.website1).performClick();
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(server.baseUrl() + "help", web.getData().toString());
        // Only the website tap is checked for a logged analytics event.
        assertTrue(FirebaseAnalytics.getEvents().stream().anyMatch(e -> e.first.equals("Website_Tapped")));
    }

    @Test
    public void logoutClearsUserAndReturnsToStart() {
        openProfile();
        pinServerUrl();
        shadowOf(home).clickMenuItem(R.id.logout);
        // The logout menu item shows a confirmation dialog, and nothing is cleared until its
        // positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Logout clears the user and the token but keeps location 501 and terms acceptance.
        assertNull(prefs.getUser());
        assertNull(prefs.getAuthToken());
        assertEquals(501, prefs.getLocation().id);
        assertTrue(prefs.termsAccepted());
        assertFalse(OneSignal.getTags().containsKey("user_id"));
        assertEquals(StartupActivity.class.getName(),
                started().getComponent().getClassName());
        // Home must finish as well as start StartupActivity.
        assertTrue(home.isFinishing());
    }

    @Test
    public void rowsFollowDeviceAndDismissKeepsUser() {
        ProfileFragment profile = openProfile();
        SwitchPreferenceCompat fingerprint = profile.findPreference("fingerprint");
        // The test device reports no usable fingerprint, so the switch is disabled and its summary
        // explains why.
        assertFalse(fingerprint.isEnabled());
        assertTrue(texts(profile.getListView()).containsAll(java.util.Arrays.asList("2020.7.21",
                "This device has no fingerprint sensor or no enrolled fingerprint.")));
        // Clicking the disabled preference must leave the switch off and the stored flag false.
        clickRow(profile.getListView(), "Fingerprint Unlock");
        assertFalse(fingerprint.isChecked());
        assertFalse(prefs.getBoolean("fingerprint_enabled", false));

        clickRow(profile.getListView(), "My Units");
        assertEquals(SelectUnitActivity.class.getName(), started().getComponent().getClassName());

        // The negative button cancels logout: the user with id 7 stays, Home keeps running and the
        // profile stays shown.
        shadowOf(home).clickMenuItem(R.id.logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(7, prefs.getUser().id);
        assertFalse(home.isFinishing());
        assertTrue(current() instanceof ProfileFragment);
    }
}
