/*
 * Shows the bill-payment screen for the Balance passed in as a Parcelable extra, with the floating
 * navigation bar visible.
 */
package com.drasavel.storage.activities;

import android.content.Context;
import android.content.Intent;

import com.drasavel.storage.ActivityCallbacks;
import com.drasavel.storage.BaseFragmentActivity;
import com.drasavel.storage.fragments.PayBillFragment;
import com.drasavel.storage.models.Balance;

public class PayBillActivity extends BaseFragmentActivity implements ActivityCallbacks {

    private static final String EXTRA_BALANCE = "balance";

    public static Intent createIntent(Context context, Balance balance) {
        Intent intent = new Intent(context, PayBillActivity.class);
        intent.putExtra(EXTRA_BALANCE, balance);
        return intent;
    }

    @Override
    protected void setUpActivity() {
        // The balance is null when the intent was not built with createIntent, and it is handed to
        // PayBillFragment unchanged.
        Balance balance = getIntent().getParcelableExtra(EXTRA_BALANCE);
        setFragment(PayBillFragment.getInstance(balance));
    }

    @Override
    protected boolean hasFloatingNav() {
        return true;
    }
}
