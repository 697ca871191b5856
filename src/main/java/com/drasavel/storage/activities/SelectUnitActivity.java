/*
 * Shows UnitSelectFragment for choosing a unit. The fragment can lock leaving by calling
 * onDisableBackPress; after that, the Back key and the toolbar arrow both show a toast instead of
 * closing the screen.
 */
package com.drasavel.storage.activities;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.Toast;

import com.drasavel.storage.BaseFragmentActivity;
import com.drasavel.storage.fragments.UnitSelectFragment;

public class SelectUnitActivity extends BaseFragmentActivity implements UnitSelectFragment.UnitSelectCallbacks {

    private static final String EXTRA_GO_HOME = "go_home";
    private boolean disableBackPress;

    public static Intent createIntent(Context context, boolean goHome) {
        Intent intent = new Intent(context, SelectUnitActivity.class);
        intent.putExtra(EXTRA_GO_HOME, goHome);
        return intent;
    }

    @Override
    protected void setUpActivity() {
        // The go-home flag defaults to false when the intent lacks it, and it is passed on to the
        // fragment.
        setFragment(UnitSelectFragment.getInstance(getIntent().getBooleanExtra(EXTRA_GO_HOME, false)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The arrow goes through onBackPressed so that the back-press lock covers it too.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (disableBackPress) {
            Toast.makeText(this, "Please Select a Unit.", Toast.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDisableBackPress() {
        // Once set, the flag is not cleared in this class; a recreated activity starts with it
        // false.
        disableBackPress = true;
    }

    @Override
    protected boolean hasFloatingNav() {
        return false;
    }
}
