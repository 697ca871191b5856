/*
 * Checks the review prompt that HomeActivity shows when it is opened with the move-in flag. Each
 * test signs in with a unit, and arrive builds HomeActivity and waits for the signed-in name in
 * the title. prompts counts every shown dialog titled "Leave A Review", so a count that stays the
 * same across arrivals proves that no new prompt appeared. The version last prompted for is kept
 * in prefs, and editing it directly makes the app prompt again.
 */
package com.drasavel.storage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.utils.PrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The review prompt HomeActivity shows when a move-in lands there (RentUnitFragment.completeRent). */
public class ReviewPromptTest extends AppTestBase {

    private HomeActivity arrive(boolean fromMoveIn) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(app, fromMoveIn)).setup().get();
        // The name in the title shows that Home has loaded the user, and the prompt logic runs by
        // then.
        waitFor(() -> home.toolbarTitle.getText().toString().contains("Terry"));
        return home;
    }

    /** The review prompts shown so far, latest last. */
    private AlertDialog[] prompts() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && title(d).equals("Leave A Review")).toArray(AlertDialog[]::new);
    }

    private static String title(Dialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? "" : title.getText().toString();
    }

    @Test
    public void promptShowsOncePerVersionAfterMoveIn() {
        signInWithUnit("A101", 501);
        HomeActivity home = arrive(true);
        assertEquals(1, prompts().length);
        AlertDialog prompt = prompts()[0];
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(home).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(market.getAction())) market = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), market.getData().toString());
        // The payment request shows that Home's own loading still ran alongside the prompt.
        assertTrue(server.requests().stream().anyMatch(r -> r.get("path").getAsString().equals("units/1001/payment")));

        arrive(true);
        // Same version and same flag: the earlier prompt is still the only one.
        assertEquals(1, prompts().length);
    }

    @Test
    public void promptNeedsMoveInAndANewVersion() {
        signInWithUnit("A101", 501);
        arrive(false);
        assertEquals(0, prompts().length);

        // "Not Now" still counts as prompted for this version.
        arrive(true);
        prompts()[0].getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompts()[0].isShowing());
        arrive(true);
        assertEquals(1, prompts().length);

        // A prompt recorded by an earlier version asks again.
        prefs.setKey(PrefsHelper.LAST_VERSION_PROMPTED_FOR_REVIEW, "2020.6.1");
        arrive(true);
        assertEquals(2, prompts().length);
    }
}
