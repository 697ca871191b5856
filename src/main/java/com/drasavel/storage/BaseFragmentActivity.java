/*
 * Base for screens that show one fragment at a time in a shared layout with a toolbar and a
 * floating navigation bar. onCreate builds the shared helpers from one preferences object. It then
 * calls the subclass's setUpActivity to place the first fragment, and after that applies
 * hasFloatingNav to the navigation bar. onNewIntent clears the back stack and runs setUpActivity
 * again, so a reused activity restarts at its first screen. Screens change through setFragment,
 * which always replaces the content of the single R.id.fragment container.
 */
package com.drasavel.storage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.drasavel.storage.gate.GateManager;
import com.drasavel.storage.location.LocationManager;
import com.drasavel.storage.utils.FragmentManagerUtils;
import com.drasavel.storage.utils.PrefsHelper;
import com.drasavel.storage.utils.StorageManager;
import com.drasavel.storage.views.FloatingButtonNav;

public abstract class BaseFragmentActivity extends AppCompatActivity implements ActivityCallbacks {
    private static final String TAG  = "BaseFragmentActivity";
    /**
     * These public helpers are built in onCreate. locationManager, storageManager and gateManager
     * all wrap the same PrefsHelper instance, and gateManager also takes locationManager.
     */
    public PrefsHelper prefsHelper;
    public LocationManager locationManager;
    public GateManager gateManager;
    public StorageManager storageManager;
    public TextView toolbarTitle;

    private FloatingButtonNav mFAN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Titles are shown through toolbarTitle, so the action bar's built-in title is turned off.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        prefsHelper = new PrefsHelper(getApplication());
        locationManager = new LocationManager(prefsHelper);
        storageManager = new StorageManager(prefsHelper);
        gateManager = new GateManager(locationManager, prefsHelper);

        toolbarTitle = ((TextView) findViewById(R.id.toolbar_title));

        // NavBar
        setupFAB();

        // setUpActivity runs after the helpers and mFAN exist, so subclasses may use them inside
        // it. hasFloatingNav is applied afterwards, so it overrides any visibility a subclass sets
        // during setup.
        setUpActivity();

        setFabVisibility(hasFloatingNav());

        lightStatusBar();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The back stack is cleared first, so the fragment placed by setUpActivity becomes the
        // only screen.
        FragmentManagerUtils.clearBackStack(this);
        setUpActivity();
    }

    @Override
    public void setFabVisibility(boolean visible) {
        // mFAN is null when the layout has no R.id.floating_action_nav view; the call then does
        // nothing.
        if (mFAN != null) {
            mFAN.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setFragment(Fragment fragment) {
        // This uses no animation and adds no back-stack entry, so Back does not return to the
        // fragment being replaced.
        setFragment(fragment, false, null);
    }

    @Override
    public void setFragment(Fragment fragment, boolean addToBackStack, String backStackName) {
        // The menu is rebuilt so that the incoming fragment's options replace those of the
        // outgoing one.
        supportInvalidateOptionsMenu();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        // Slide animations apply only to back-stack transitions. The four ids are, in order, the
        // enter, exit, pop-enter and pop-exit animations.
        if (addToBackStack) {
            tx.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                    R.anim.enter_from_left, R.anim.exit_to_right);
        }
        tx.replace(R.id.fragment, fragment);
        if (addToBackStack) {
            tx.addToBackStack(backStackName);
        }
        // commitAllowingStateLoss does not throw when it is called after the activity state has
        // been saved. However, the change may be lost if the activity is later restored from that
        // state.
        tx.commitAllowingStateLoss();
    }

    /**
     * This gives a white status bar with dark icons. The translucent flag is cleared so the color
     * shows. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor on API 21 and
     * later, and dark icons need API 23. setSystemUiVisibility replaces any UI flags set earlier
     * on the decor view.
     */
    public void lightStatusBar() {
        Window window = getWindow();

        // Make sure we're clear
        window.clearFlags(WindowManager.LayoutParams
                .FLAG_TRANSLUCENT_STATUS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Make sure colored statusbars
            window.addFlags(WindowManager.LayoutParams
                    .FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Set statusbar color
            window.setStatusBarColor(ContextCompat.getColor(this,
                    R.color.white));
        }

        // If >= Marshmallow, adjust flag
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void setActionBarTitle(String title, boolean displayBackButton) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A null or empty title hides the whole action bar and leaves toolbarTitle unchanged.
            // The back-button settings are still applied, so they are in place when the bar is
            // shown again.
            if (TextUtils.isEmpty(title)) {
                actionBar.setDisplayHomeAsUpEnabled(displayBackButton);
                actionBar.setHomeButtonEnabled(displayBackButton);
                actionBar.hide();
            } else {
                toolbarTitle.setText(title);
                actionBar.setDisplayHomeAsUpEnabled(displayBackButton);
                actionBar.setHomeButtonEnabled(displayBackButton);
                actionBar.show();
            }
        }
    }

    @Override
    public void setActionBarTitle(int resId, boolean displayBackButton) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Unlike the String overload, this one has no empty check and always shows the bar.
            toolbarTitle.setText(resId);
            actionBar.setDisplayHomeAsUpEnabled(displayBackButton);
            actionBar.setHomeButtonEnabled(displayBackButton);
            actionBar.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow pops one fragment if there is one and returns true. With an empty
                // back stack it calls onBackPressed and then also returns the superclass's result.
                if (getSupportFragmentManager().popBackStackImmediate()) {
                    return true;
                } else {
                    onBackPressed();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupFAB() {
        mFAN = findViewById(R.id.floating_action_nav);
    }

    /**
     * A null callback still shows its button, which just dismisses the dialog.
     */
    public void showConfirmDialog(String title, String message, String positiveButtonText, String negativeButtonText,
                                  DialogInterface.OnClickListener positiveCallback, DialogInterface.OnClickListener negativeCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(negativeButtonText, negativeCallback);
        builder.setPositiveButton(positiveButtonText, positiveCallback);
        builder.create().show();
    }

    /**
     * Both methods are called from onCreate. onNewIntent calls only setUpActivity, so the
     * navigation bar's visibility is not re-evaluated on a new intent.
     */
    protected abstract boolean hasFloatingNav();
    protected abstract void setUpActivity();
}
