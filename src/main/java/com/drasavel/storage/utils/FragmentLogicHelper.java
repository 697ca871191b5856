package com.drasavel.storage.utils;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.activities.NewUserHomeActivity;
import com.drasavel.storage.activities.SelectUnitActivity;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.services.ApiService;

/**
 * Routing shared by the sign-in screens once a user and token are stored.
 */
public class FragmentLogicHelper {
    private final PrefsHelper prefsHelper;

    public FragmentLogicHelper(PrefsHelper prefsHelper) {
        this.prefsHelper = prefsHelper;
    }

    /**
     * Loads the user's units with the dialog showing. No unit goes to the new-user home, one unit
     * is selected and goes home, several go to the unit list.
     */
    public void getUserUnits(final FragmentActivity activity, final ProgressDialog progressDialog) {
        progressDialog.show();
        ApiService.getUserUnits((units, error) -> {
            if (units == null) {
                progressDialog.dismiss();
                Toast.makeText(activity, "There was an error loading your units.", Toast.LENGTH_LONG).show();
            } else if (units.isEmpty()) {
                progressDialog.dismiss();
                activity.startActivity(NewUserHomeActivity.createIntent(activity));
            } else if (units.size() == 1) {
                selectUnit(activity, progressDialog, units.get(0));
            } else {
                progressDialog.dismiss();
                activity.startActivity(SelectUnitActivity.createIntent(activity, true));
            }
        });
    }

    /**
     * Selects the unit as UnitSelectFragment does, then goes home and closes the registered
     * screens.
     */
    private void selectUnit(final FragmentActivity activity, final ProgressDialog progressDialog, final Unit unit) {
        ApiService.unitSelect(unit.unitId, unit.accessCode, String.valueOf(prefsHelper.getLocation().id), (data, error) -> {
            progressDialog.dismiss();
            if (data != null) {
                prefsHelper.setServiceData(data, unit.primary);
                prefsHelper.setCurrentUnit(unit);
                activity.startActivity(HomeActivity.createIntent(activity, false));
                ActivityManager.finishActivities();
            } else {
                Toast.makeText(activity, R.string.select_unit_failed, Toast.LENGTH_LONG).show();
            }
        });
    }
}
