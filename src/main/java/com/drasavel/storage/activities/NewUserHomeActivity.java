/*
 * Shows NewUserHomeFragment without the floating navigation bar, and keeps this activity
 * registered with ActivityManager until it is destroyed.
 */
package com.drasavel.storage.activities;

import android.content.Context;
import android.content.Intent;

import com.drasavel.storage.BaseFragmentActivity;
import com.drasavel.storage.fragments.NewUserHomeFragment;
import com.drasavel.storage.utils.ActivityManager;

public class NewUserHomeActivity extends BaseFragmentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, NewUserHomeActivity.class);
    }

    @Override
    protected void setUpActivity() {
        // The activity is added on every setUpActivity call, including those from onNewIntent.
        // onDestroy removes it.
        ActivityManager.addActivity(this);
        setFragment(new NewUserHomeFragment());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.removeActivity(this);
    }

    @Override
    protected boolean hasFloatingNav() {
        return false;
    }
}
