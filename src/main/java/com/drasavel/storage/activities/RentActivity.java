/*
 * Starts the rental flow at UnitTypesFragment, passing along the RegistrationInfo taken from the
 * intent.
 */
package com.drasavel.storage.activities;

import android.content.Context;
import android.content.Intent;

import com.drasavel.storage.ActivityCallbacks;
import com.drasavel.storage.BaseFragmentActivity;
import com.drasavel.storage.fragments.UnitTypesFragment;
import com.drasavel.storage.models.RegistrationInfo;

public class RentActivity extends BaseFragmentActivity implements ActivityCallbacks {

    private static final String TAG = "ReportActivity";
    public static final String REGISTRATION_INFO = "registration_info";

    public static Intent createIntent(Context context, RegistrationInfo info) {
        Intent intent = new Intent(context, RentActivity.class);
        intent.putExtra(REGISTRATION_INFO, info);
        return intent;
    }

    @Override
    protected void setUpActivity() {
        // The info is null when the extra is missing, and it is passed on to the fragment as is.
        RegistrationInfo info = getIntent().getParcelableExtra(REGISTRATION_INFO);
        setFragment(UnitTypesFragment.getInstance(info));
        lightStatusBar();
    }

    @Override
    protected boolean hasFloatingNav() {
        // The bar shows only when prefsHelper reports service data. The check runs once in
        // onCreate, so service data that arrives later does not show the bar in this activity.
        return prefsHelper.hasServiceData();
    }
}
