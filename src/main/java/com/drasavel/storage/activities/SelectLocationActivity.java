/*
 * Shows SelectLocationFragment created with a null argument and no floating navigation bar,
 * reapplying the light status bar on each setup.
 */
package com.drasavel.storage.activities;

import com.drasavel.storage.ActivityCallbacks;
import com.drasavel.storage.BaseFragmentActivity;
import com.drasavel.storage.fragments.SelectLocationFragment;

public class SelectLocationActivity extends BaseFragmentActivity implements ActivityCallbacks {

    @Override
    protected void setUpActivity() {
        setFragment(SelectLocationFragment.newInstance(null));
        lightStatusBar();
    }

    @Override
    protected boolean hasFloatingNav() {
        return false;
    }
}
