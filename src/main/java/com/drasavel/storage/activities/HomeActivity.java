/*
 * Home screen that shows HomeFragment with the floating navigation bar. After a move-in, it may
 * ask the user for a Play Store review. It also handles location-permission results for opening a
 * gate by passing them to locationManager and gateManager.
 */
package com.drasavel.storage.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.drasavel.storage.ActivityCallbacks;
import com.drasavel.storage.BaseFragmentActivity;
import com.drasavel.storage.fragments.HomeFragment;
import com.drasavel.storage.location.LocationManager;

public class HomeActivity extends BaseFragmentActivity implements ActivityCallbacks {

    /**
     * CLEAR_TOP removes any activities above an existing HomeActivity in the task, so the screens
     * of a finished flow do not stay on the back stack.
     */
    public static Intent createIntent(Context context, boolean moveIn) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("fromMoveIn", moveIn);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    @Override
    protected void setUpActivity() {
        setFragment(HomeFragment.getInstance());
        lightStatusBar();

        // Both conditions must hold: the intent came from the move-in path, and prefsHelper allows
        // a prompt. The prompt is recorded before the dialog appears, so it counts whether the
        // user accepts or picks "Not Now".
        if (getIntent().getBooleanExtra("fromMoveIn", false)
                && prefsHelper.shouldShowReviewPrompt()) {
            prefsHelper.updateLastVersionPrompted();

            showConfirmDialog("Leave A Review",
                    "Are you happy with the app? If so, please leave a review or rating on the Google Play Store.",
                    "Review App", "Not Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The market: URI opens the store app. When no app handles it,
                            // ActivityNotFoundException is thrown and the web listing for the same
                            // package opens instead. The flags keep the store screen out of this
                            // task's history.
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                // No Play Store app installed; fall back to the web listing
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        }
                    }, null);

        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        if (locationManager.checkRequestPermissionsResult(this, requestCode, grantResults)) {
            // Only a grant for REQUEST_CODE_OPEN_GATE goes on to the gates dialog. Other granted
            // requests need nothing more here.
            if (requestCode == LocationManager.REQUEST_CODE_OPEN_GATE) {
                gateManager.showGatesDialogIfNeeded(this);
            }
        } else {
            // When locationManager rejects the result, the user is told why the permission is
            // needed. OK passes the same requestCode back to checkPermissionAndRequest, and Cancel
            // drops the request.
            new AlertDialog.Builder(this)
                    .setTitle("Location Permission")
                    .setMessage("In order to verify you are within range of the gate, please grant the Location Permission on the next dialog.")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            locationManager.checkPermissionAndRequest(HomeActivity.this, requestCode);
                        }
                    })
                    .show();
        }
    }

    @Override
    protected boolean hasFloatingNav() {
        return true;
    }
}
