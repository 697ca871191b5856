/*
 * Shows the gates home screen and links its fragment to the gate and location managers.
 * setUpActivity creates a GatesHomeFragment, registers this activity as its keypad listener,
 * installs it, and sets up the status bar and keyboard panning. When the fragment reports loaded
 * keypads, they go to gateManager for region monitoring. Permission results either explain and
 * request location access again, or continue to the gates dialog for the open-gate request.
 */
package com.drasavel.storage.gates;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.drasavel.storage.ActivityCallbacks;
import com.drasavel.storage.BaseFragmentActivity;
import com.drasavel.storage.location.LocationManager;
import com.drasavel.storage.models.Keypad;

import java.util.ArrayList;
import java.util.List;

public class GatesHomeActivity extends BaseFragmentActivity implements ActivityCallbacks, GatesHomeFragment.OnLoadedKeypadsListener {

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of this screen in
     * its task, so launching it returns to one home screen rather than stacking another.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, GatesHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void setUpActivity() {
        final GatesHomeFragment fragment = GatesHomeFragment.getInstance();
        // The listener is set before the fragment is installed because loadGates calls
        // listener.onDidLoadKeypads without a null check.
        fragment.listener = this;
        setFragment(fragment);

        // Light status bar with dark drawables
        lightStatusBar();

        // ADJUST_PAN moves the window so the focused field stays visible instead of resizing the
        // layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A false result shows a dialog explaining the need for location. Cancel does nothing,
        // while OK requests the permission again with the same requestCode, so the answer comes
        // back to this method.
        if (!locationManager.checkRequestPermissionsResult(this,
                requestCode, grantResults)) {
            new AlertDialog.Builder(this)
                    .setTitle("Location Permission")
                    .setMessage("In order to verify you are within range of of the gate, please grant the Location Permission on the next dialog.")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            locationManager.checkPermissionAndRequest(GatesHomeActivity.this, requestCode);
                        }
                    }).show();
        } else {
            // Only the open-gate request goes on to the gates dialog; other granted request codes
            // stop here.
            if (requestCode == LocationManager.REQUEST_CODE_OPEN_GATE) {
                gateManager.showGatesDialogIfNeeded(this);
            }
        }
    }

    @Override
    protected boolean hasFloatingNav() {
        return true;
    }

    /**
     * The fragment's list is copied into a new ArrayList, so the manager and the fragment do not
     * share one list object.
     */
    @Override
    public void onDidLoadKeypads(List<Keypad> keypads) {
        // GateManager keeps the keypads for the gates dialog and registers their geofences.
        gateManager.startMonitoringRegionForKeypads(this, new ArrayList<>(keypads));
    }
}
