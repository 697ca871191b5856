/*
 * One Robolectric test of adding a first unit. A friend account with no linked units signs in and
 * opens NewUserHomeActivity, then adds unit A101 through AddUnitFragment. The test checks that the
 * screen finishes and starts HomeActivity, that HomeActivity shows the unit, Pay Bill and the
 * access code, and that the server linked unit 1001 to the account.
 */
package com.drasavel.storage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.drasavel.storage.AppTestBase;
import com.drasavel.storage.R;
import com.drasavel.storage.fragments.AddUnitFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class NewUserHomeActivityTest extends AppTestBase {

    @Test
    public void addedUnitShowsOnHome() {
        // Stores location 501 in prefs before any screen starts, as a finished sign-in would have.
        useLocation("501");
        signInFriend(); // an account with no unit yet, which the app sends to NewUserHomeActivity
        NewUserHomeActivity start = Robolectric.buildActivity(NewUserHomeActivity.class, NewUserHomeActivity.createIntent(app)).setup().get();
        start.findViewById(R.id.add_unit_card).performClick();
        // Idling runs the pending fragment transaction so findFragmentById sees AddUnitFragment.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment add = start.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(add instanceof AddUnitFragment);
        View form = add.getView();
        ((TextInputLayout) form.findViewById(R.id.unit)).getEditText().setText(" a101 ");
        ((TextInputLayout) form.findViewById(R.id.access_code)).getEditText().setText("4821");
        // The padded, lowercase " a101 " must still match unit A101, as the home screen's "Unit
        // A101" text later requires.
        form.findViewById(R.id.add_unit).performClick();

        // The add request answers from another thread, so the test polls until a start is
        // recorded.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
        // Robolectric only records startActivity, so the captured intent is launched by hand.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        waitFor(() -> texts(home.getWindow().getDecorView()).containsAll(List.of("Unit A101", "Pay Bill", "Access code: 4821")));
        // Index 1 is the friend account appended by signInFriend; its linked_units going from []
        // to [1001] shows the add reached the server.
        assertEquals("[1001]", server.state().getAsJsonArray("users").get(1).getAsJsonObject().get("linked_units").toString());
    }
}
