/*
 * The app's entry screen decides which first fragment to show. A build with a positive
 * BuildConfig.CUSTOMER_ID saves that id and looks the customer up through ApiService, and the
 * callback then shows a blocking update dialog, a login or splash fragment for that customer, or
 * the generic login fragment. Any other build goes straight to the generic login. On every start a
 * Branch session is opened with the intent's link data, and a customer or location id found in it
 * is saved and, when a login fragment exists, pushed into it. The activity adds itself to
 * ActivityManager in setUpActivity and removes itself in onDestroy.
 */
package com.drasavel.storage.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.drasavel.storage.ActivityCallbacks;
import com.drasavel.storage.BaseFragmentActivity;
import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.R;
import com.drasavel.storage.fragments.LoginFragment;
import com.drasavel.storage.fragments.SplashFragment;
import com.drasavel.storage.models.Customer;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.spiderentry.SpiderEntryLoginFragment;
import com.drasavel.storage.utils.ActivityManager;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends BaseFragmentActivity implements ActivityCallbacks {

    private static final String TAG = "StartupActivity";

    boolean shouldGoBack = false;
    /**
     * The login fragment currently on screen, assigned by setupCustomer (for is101 customers) or
     * setupNonCustomer. It stays null while the splash is shown or before the customer lookup
     * answers. In that case a deep-linked customer id is still saved to prefs but not displayed.
     */
    private LoginFragment loginFragment;

    @Override
    protected boolean hasFloatingNav() {
        return false;
    }

    @Override
    protected void setUpActivity() {
        // Pairs with ActivityManager.removeActivity in onDestroy, so the activity is only listed
        // while it is alive.
        ActivityManager.addActivity(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pan the window instead of resizing it, so a focused login field stays above the soft
        // keyboard without the layout being squeezed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // The shared fragment container gets a white background here, behind whichever fragment
        // setFragment later places in it.
        FrameLayout layout = (FrameLayout) findViewById(R.id.fragment);
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));

        getSupportActionBar().hide();

        // A positive id marks a build tied to one customer. The id is written to prefs before the
        // network lookup starts, so it is stored whatever the lookup returns.
        if (BuildConfig.CUSTOMER_ID > 0) {
            prefsHelper.setCustomerId(BuildConfig.CUSTOMER_ID);
            getCustomer(BuildConfig.CUSTOMER_ID);
        } else {
            shouldGoBack = false;
            setupNonCustomer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The session is initialised with the current intent's data URI. The listener runs once
        // Branch finishes, which can be before or after the customer lookup from onCreate has
        // chosen a fragment.
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener(){
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    // params are the deep linked params associated with the link that the user clicked -> was re-directed to this app
                    // params will be empty if no data found
                    try {
                        // customer_id wins over location_id, so a link carrying both only applies
                        // the customer id. A value such as "12a" makes parseInt throw
                        // NumberFormatException, which is caught: prefs stay unchanged and the
                        // fragment is not updated.
                        if (referringParams.has("customer_id")) {
                            String customerId = referringParams.getString("customer_id");
                            prefsHelper.setCustomerId(Integer.parseInt(customerId));
                            if (loginFragment != null) {
                                loginFragment.showCustomerId(customerId);
                            }
                        } else if (referringParams.has("location_id")) {
                            String locationId = referringParams.getString("location_id");
                            if (loginFragment != null) {
                                loginFragment.showLocationId(locationId);
                            }
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // The params are logged even when parsing above failed, because the catch only
                    // prints the stack trace and falls through.
                    Log.i("BRANCH SDK", referringParams.toString());
                } else {
                    Log.i("BRANCH SDK", error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replacing the stored intent makes the next onStart hand the new link's data to
        // initSession instead of the data from the intent that first launched the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.removeActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // locationManager gets the first chance at the result. When it reports the request as
        // handled, the framework's default handling is skipped.
        if (locationManager.checkRequestPermissionsResult(this, requestCode, grantResults)) {
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void getCustomer(final int customerId) {
        // forceUpdate is checked first, so the update dialog wins even when a customer was also
        // returned. A null customer without forceUpdate, for example on an error, falls back to
        // the generic login.
        ApiService.getCustomer(String.valueOf(customerId), (customer, error, forceUpdate) -> {
            if (forceUpdate) {
                showForceUpdate();
            } else if (customer != null) {
                setupCustomer(customer);
            } else {
                setupNonCustomer();
            }
        });
    }

    /**
     * Builds a non-cancelable dialog whose only button opens the app's store listing, using the
     * market scheme first and the web listing if no activity can handle that scheme.
     */
    private void showForceUpdate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Update Required");
        builder.setMessage("There is a new update that needs to be installed before you can continue.");
        builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                    startActivity(intent);
                }

                // Clicking the button dismisses the dialog, so it is shown again to keep the user
                // blocked after returning from the store.
                showForceUpdate();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    private void setupCustomer(Customer customer) {
        // Customers flagged by is101 get a login fragment bound to their Customer and kept in
        // loginFragment for deep-link updates. All others get the splash fragment, which deep
        // links cannot update.
        if (customer.is101()) {
            loginFragment = LoginFragment.getInstance(customer);
            setFragment(loginFragment);
        } else {
            setFragment(SplashFragment.getInstance(customer));
        }
    }

    private void setupNonCustomer() {
        loginFragment = new LoginFragment();
        setFragment(loginFragment);
    }

    private void setupSpiderEntryApp() {
        setFragment(new SpiderEntryLoginFragment());
    }
}
