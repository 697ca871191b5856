/*
 * A floating action menu that creates its own preference, storage, location and gate helpers when
 * it is constructed, then wires each child button once inflation finishes. The move-in, move-out
 * and open-gate buttons are shown only when a stored location enables them. The other buttons are
 * always wired, except home, which is hidden inside HomeActivity. Pay bill and open gate both
 * fetch the current unit's balance behind a progress dialog before acting, and they share the same
 * error toast.
 */
package com.drasavel.storage.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;
import com.drasavel.storage.App;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.activities.PayBillActivity;
import com.drasavel.storage.activities.RentActivity;
import com.drasavel.storage.gate.GateManager;
import com.drasavel.storage.location.LocationManager;
import com.drasavel.storage.models.RegistrationInfo;
import com.drasavel.storage.report.ReportActivity;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.MoveOutUtils;
import com.drasavel.storage.utils.PrefsHelper;
import com.drasavel.storage.utils.StorageManager;

public class FloatingButtonNav extends FloatingActionMenu{

    PrefsHelper prefsHelper;
    StorageManager storageManager;
    LocationManager locationManager;
    /**
     * The open-gate handler uses this to show its gate dialog.
     */
    public GateManager gateManager;

    public OnFABInteractionListener fabInteractionListener;

    public interface OnFABInteractionListener {
        void onFacilityInfoInteraction();
    }

    public FloatingButtonNav(Context context) {
        super(context);
        commonInit(context);
    }

    public FloatingButtonNav(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public FloatingButtonNav(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit(context);
    }

    /**
     * Every constructor runs this, so the helpers exist before onFinishInflate reads them.
     * PrefsHelper is built first because each other helper takes it, and GateManager also needs
     * the LocationManager built just before it.
     */
    private void commonInit(Context context) {
        prefsHelper = new PrefsHelper((App)context.getApplicationContext());
        storageManager = new StorageManager(prefsHelper);
        locationManager = new LocationManager(prefsHelper);
        gateManager = new GateManager(locationManager, prefsHelper);
    }

    @Override
    protected void onFinishInflate() {
        // Child buttons can only be looked up once inflation is done. The location flags are read
        // here once, so later changes to the stored location do not change which buttons are
        // visible.
        super.onFinishInflate();

        if(getContext() instanceof HomeActivity) {
            // The home button is hidden when the menu already sits in the home screen.
            findViewById(R.id.home).setVisibility(GONE);
        }
        else{
            findViewById(R.id.home).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close(true);
                    getContext().startActivity(HomeActivity.createIntent(getContext(), false));
                    // The current screen is finished only when the context is an Activity, so it
                    // is not left on the back stack behind the new home screen.
                    if(getContext() instanceof Activity){
                        ((Activity) getContext()).finish();
                    }
                }
            });
        }

        findViewById(R.id.pay_bill).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog blocks further input until the balance callback runs, and it is
                // dismissed on both the success and failure paths.
                ProgressDialog pd = new ProgressDialog(getContext());
                pd.setMessage(getContext().getString(R.string.loading));
                pd.show();

                ApiService.getUnitBalance(prefsHelper.getCurrentUnit(), (balance, error) -> {
                    pd.dismiss();
                    // A null balance counts as failure whatever the error holds, so the pay screen
                    // only ever receives a real balance.
                    if(balance != null){
                        close(true);
                        getContext().startActivity(PayBillActivity.createIntent(getContext(), balance));
                    }
                    else {
                        Toast.makeText(getContext(), "Error retrieving bill info", Toast.LENGTH_LONG).show();
                    }
                });

            }
        });

        // hasLocation is checked first, and the && short-circuits, so getLocation is only read
        // when a location is stored.
        if(prefsHelper.hasLocation() && prefsHelper.getLocation().allowRentals) {
            findViewById(R.id.move_in).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close(true);
                    // The rental flow starts with only the current location filled in.
                    RegistrationInfo info = new RegistrationInfo();
                    info.location = prefsHelper.getLocation();
                    getContext().startActivity(RentActivity.createIntent(getContext(), info));
                }
            });
        }
        else {
            findViewById(R.id.move_in).setVisibility(GONE);
        }

        if(prefsHelper.hasLocation() && prefsHelper.getLocation().allowMoveOut) {
            // Unlike the other actions, this one leaves the menu open.
            findViewById(R.id.move_out).setOnClickListener( view -> {
                MoveOutUtils.doMoveOut(getContext(), prefsHelper.getCurrentUnit());
            });
        }
        else {
            findViewById(R.id.move_out).setVisibility(GONE);
        }

        if(prefsHelper.hasLocation() && prefsHelper.getLocation().fencePresent){
            findViewById(R.id.open_gate).setOnClickListener(view -> {
                ProgressDialog pd = new ProgressDialog(getContext());
                pd.setMessage(getContext().getString(R.string.loading));
                pd.show();

                // The balance is fetched first because the unit's locked flag decides whether the
                // user reaches the gate or the pay screen.
                ApiService.getUnitBalance(prefsHelper.getCurrentUnit(), (balance, error) -> {
                    pd.dismiss();
                    if(balance != null){
                        close(true);
                        // A locked unit has to be paid before the gate can be opened
                        if(!prefsHelper.getCurrentUnit().locked) {
                            // The cast requires the menu to be hosted directly by an Activity.
                            gateManager.showGatesDialogIfNeeded((Activity)getContext());
                        } else{
                            getContext().startActivity(PayBillActivity.createIntent(getContext(), balance));
                        }
                    }
                    else {
                        Toast.makeText(getContext(), "Error retrieving bill info", Toast.LENGTH_LONG).show();
                    }
                });
            });
        }
        else {
            findViewById(R.id.open_gate).setVisibility(GONE);
        }

        // The report action has no location condition and is always wired.
        findViewById(R.id.report).setOnClickListener( view -> {
            getContext().startActivity(ReportActivity.createIntent(getContext()));
        });
    }
}
