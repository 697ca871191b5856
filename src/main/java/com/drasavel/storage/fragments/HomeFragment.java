/*
 * Main screen after sign-in. It reads the saved user, location and current unit from prefsHelper,
 * then refreshes the user from ApiService. After that it selects the unit, sets the welcome title
 * and starts gate monitoring for the keypads it fetches. onResume loads the unit balance once and
 * builds the list, whose taps come back through the listener methods for paying, moving in or out,
 * opening a gate, reporting an issue and adding a unit. mBalance is the cached balance these paths
 * share, and clearing it forces a reload on the next resume. A missing user or a failed user or
 * balance lookup calls logout, which resets preferences and returns to StartupActivity.
 */
package com.drasavel.storage.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.PayBillActivity;
import com.drasavel.storage.activities.RentActivity;
import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.storage.adapters.HomeRecyclerViewAdapter;
import com.drasavel.storage.gate.GateManager;
import com.drasavel.storage.location.LocationManager;
import com.drasavel.storage.models.Balance;
import com.drasavel.storage.models.Keypad;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.RegistrationInfo;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.models.User;
import com.drasavel.storage.report.ReportActivity;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.MoveOutUtils;
import com.drasavel.storage.utils.OneSignalService;

import java.util.ArrayList;
import java.util.Calendar;

public class HomeFragment extends BaseFragment implements HomeRecyclerViewAdapter.OnClickedInteractionListener {
    final String TAG = "homeFragment";
    /**
     * This field hides the inherited gateManager, so methods in this class use the instance built
     * in HomeFragment.onCreate.
     */
    public GateManager gateManager;
    private HomeRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private ArrayList<Keypad> keypads;
    private TextView welcomTextView;
    private Location location;
    private User user;
    private Unit unit;
    /**
     * Cached balance of the current unit. When it is null, onResume must fetch it again.
     */
    private Balance mBalance;

    public HomeFragment() {
    }

    public static HomeFragment getInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mBalance and the other fields across configuration changes,
        // so onResume can reuse the cached balance.
        setRetainInstance(true);
        // init each manager and fragment
        LocationManager locationManager = new LocationManager(prefsHelper);
        gateManager = new GateManager(locationManager, prefsHelper);
        // The fingerprint prompt is offered only while it has not been seen, and only when the
        // device has a sensor and at least one enrolled fingerprint.
        if (!prefsHelper.seenFingerPrintDialog() && FingerprintManagerCompat.from(getActivity()).isHardwareDetected() && FingerprintManagerCompat.from(getActivity()).hasEnrolledFingerprints()) {
            activityCallback.setFragment(FingerprintFragment.getInstance(), true, TAG);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_fragment, container, false);

        // Invalidating the menu, together with setHasOptionsMenu, gets the home menu inflated for
        // this fragment.
        getActivity().supportInvalidateOptionsMenu();
        setHasOptionsMenu(true);

        // set the current user info
        location = prefsHelper.getLocation();
        user = prefsHelper.getUser();
        unit = prefsHelper.getCurrentUnit();

        // if no user send to startup page
        if (user == null) {
            // logout starts StartupActivity and finishes this activity, so the view is returned
            // without being set up.
            logout();
            return v;
        }

        getUser();

        // setup views
        recyclerView = v.findViewById(R.id.recycler_view);
        welcomTextView = v.findViewById(R.id.welcome);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        activityCallback.setFabVisibility(false);

        // set the current user info
        location = prefsHelper.getLocation();
        user = prefsHelper.getUser();
        unit = prefsHelper.getCurrentUnit();

        // load the balance of the current unit if needed, then show the list
        if (user != null) {
            // A cached balance skips the network call. With no current unit and no cache, the list
            // is not built at all.
            if (mBalance != null) {
                setupRecyclerView();
            } else if (unit != null) {
                final ProgressDialog hud = new ProgressDialog(getActivity());
                hud.setMessage(getString(R.string.loading));
                hud.show();
                ApiService.getUnitBalance(unit, (balance, error) -> {
                    hud.dismiss();
                    if (balance != null) {
                        // The fragment may have been detached while the request ran, and
                        // setupRecyclerView needs an activity.
                        if (getActivity() == null) {
                            return;
                        }
                        mBalance = balance;
                        setupRecyclerView();
                    } else {
                        // A failed balance lookup is treated like a missing session and signs the
                        // user out.
                        logout();
                    }
                });
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.profile) {
            // Dropping the cached balance makes onResume reload it when the user returns from the
            // profile.
            this.mBalance = null;
            activityCallback.setFragment(ProfileFragment.getInstance(true), true, TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        storageManager.clearAsync();
        User currentUser = prefsHelper.getUser();
        if (currentUser != null) {
            OneSignalService.removeUserTag(currentUser.id);
        }
        // The location is read before prefsHelper.clear and written back afterwards, so it
        // survives sign-out. The first-dialog and terms flags are set again in the same way.
        final Location location = prefsHelper.getLocation();
        prefsHelper.clear();
        prefsHelper.setSeenFirstDialogDialog();
        prefsHelper.setTermsAccepted();
        prefsHelper.setLocation(location);
        // Without an attached activity, the preferences are still reset, but monitoring is not
        // stopped and the screen does not change.
        if (getActivity() != null) {
            gateManager.stopMonitoring(getActivity());
            startActivity(new Intent(getActivity(), StartupActivity.class));
            getActivity().finish();
        }
    }

    private void setupRecyclerView() {
        // set the adapter to the recycler view
        recyclerViewAdapter = new HomeRecyclerViewAdapter(location, mBalance, unit, this, getActivity());
        // The adapter is rebuilt on each call, so it reflects the current location, balance and
        // unit.
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private int getWelcomeMessage() {
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // Morning covers hours 0 to 11, afternoon 12 to 15 and evening 16 to 23. For example, hour
        // 14 gives good_afternoon_user and hour 16 gives good_evening_user.
        int message = R.string.good_morning_user;
        if (hour >= 12 && hour < 16) {
            message = R.string.good_afternoon_user;
        } else if (hour >= 16) {
            message = R.string.good_evening_user;
        }
        return message;
    }

    // Get the user information from the ApiService.
    private void getUser() {
        ApiService.getUser(prefsHelper.getUser(), (user, error) -> {
            // if there is a user, update info
            if (user != null) {
                // set the objects
                this.user = user;
                // Without a current unit, neither unit selection nor gate monitoring runs.
                if (unit != null) {
                    // if a unit, select with the unit name
                    selectUnit();
                    // Get keypads for the app.
                    getKeypads();
                }

            } else {
                // otherwise no user was found, go to the login page
                logout();
            }
        });
    }

    // select the initial unit
    private void selectUnit() {
        // The saved location's id is sent as a string along with the unit name and access code.
        ApiService.unitSelect(unit.unitName, unit.accessCode, String.valueOf(prefsHelper.getLocation().id), (serviceData, error) -> {
            if (serviceData != null) {
                if (getActivity() == null) {
                    return;
                }
                // Save the user information.
                this.user.serviceData = serviceData;
                // The returned service data is stored on the refreshed user and persisted, so
                // later prefsHelper.getUser calls see it.
                prefsHelper.setUser(this.user);
                // Set the title properly.
                String title = getString(getWelcomeMessage(), this.user.serviceData.firstName);
                // The greeting uses the first name from the service data, and the wording is
                // chosen by the current hour.
                activityCallback.setActionBarTitle(title, false);
                if (unit != null) {
                    welcomTextView.setText(getString(R.string.home_unit_title, unit.unitName));
                } else {
                    welcomTextView.setText("");
                }
                if (this.user.serviceData != null && this.user.serviceData.email != null) {
                    FirebaseAnalytics.getInstance(getActivity()).setUserProperty(this.user.serviceData.email, "email");
                }
            }
        });
    }

    private void getKeypads() {
        // GateManager matches a unit's door keypad to one of these units.
        ApiService.getUserUnits((units, error) -> {
            if (units != null) {
                gateManager.addUnits(units);
            }
        });
        // Neither request waits for the other here; gateManager gets units and keypads from two
        // separate callbacks.
        ApiService.getKeypads((keypads, error) -> {
            if (keypads != null) {
                // Monitoring needs an activity, so it is skipped when the fragment has been
                // detached, though the keypads are still kept.
                this.keypads = keypads;
                // Set keypads for the keypad manager
                if (getActivity() != null)
                    gateManager.startMonitoringRegionForKeypads(getActivity(), this.keypads);
            }
        });
    }

    /***************************************************
     * Interaction Methods
     ***************************************************/

    @Override
    public void onPayBilLClicked() {
        if (mBalance != null) {
            final Intent intent = PayBillActivity.createIntent(getActivity(), mBalance);
            startActivity(intent);
            // Clearing the balance makes onResume fetch a fresh one when the user comes back after
            // paying.
            mBalance = null;
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage("Payments are not available, please try again later.")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    @Override
    public void onMoveInClicked() {
        RegistrationInfo info = new RegistrationInfo();
        info.location = location;
        final Intent intent = RentActivity.createIntent(getActivity(), info);
        startActivity(intent);
    }

    @Override
    public void onMoveOutClicked() {
        // The unit is read from prefsHelper at tap time rather than from the field loaded on
        // resume.
        MoveOutUtils.doMoveOut(getActivity(), prefsHelper.getCurrentUnit());
    }

    @Override
    public void onOpenGateClicked() {
        // When the user does not need geolocation to open the gate, the lock and balance checks
        // are skipped entirely.
        if (!user.requireGeolocationForOpenGate() && getActivity() != null) {
            gateManager.showGatesDialogIfNeeded(getActivity());
            return;
        }
        // A locked unit with money owed goes to payment. For example, a locked unit with
        // totalBalance 25.0 opens PayBillActivity, while a locked unit with 0 only shows the
        // no-access message.
        if (unit.locked && mBalance.totalBalance > 0) {
            // Try and pay the bill.
            final Intent intent = PayBillActivity.createIntent(getActivity(), mBalance);
            startActivity(intent);
            mBalance = null;
        } else if (unit.locked) {
            showAlertDialog("You currently do not have access to open the gate.");
        } else {
            gateManager.showGatesDialogIfNeeded(getActivity());
        }
    }

    @Override
    public void onReportIssueClicked() {
        startActivity(ReportActivity.createIntent(getActivity()));
    }

    @Override
    public void onAddUnitClicked() {
        activityCallback.setFragment(AddUnitFragment.getInstance(null), true, TAG);
    }
}
