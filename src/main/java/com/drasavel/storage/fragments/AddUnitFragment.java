/*
 * Lets a user attach a unit to their account by entering a unit number and an access code, with an
 * optional verify mode that pre-fills the unit and locks that field. On a successful
 * ApiService.unitSelect, the service data is saved and the user's units are fetched so the
 * matching one becomes current. HomeActivity is then started and ActivityManager finishes the
 * earlier activities. A failed selection shows a toast and leaves the form as it is.
 */
package com.drasavel.storage.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.ActivityManager;
import com.drasavel.storage.utils.TextLayoutUtils;

/**
 * This controller allows a user to add a validated unit to their account.
 */
public class AddUnitFragment extends BaseFragment {

    public static final String TAG = AddUnitFragment.class.getSimpleName();

    public static final String EXTRA_VERIFY_UNIT = "verify_unit";

    private TextInputLayout mUnit;
    private TextInputLayout mAccessCode;
    private String mVerifyUnit;

    /**
     * A null or empty verifyUnit leaves the key out, so onCreate reads null and the screen opens
     * in normal add mode.
     */
    public static AddUnitFragment getInstance(String verifyUnit) {
        AddUnitFragment controller = new AddUnitFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(verifyUnit)) {
            args.putString(EXTRA_VERIFY_UNIT, verifyUnit);
        }
        controller.setArguments(args);
        return controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments Bundle always exists when the fragment comes from getInstance, which is
        // what this read depends on.
        mVerifyUnit = getArguments().getString(EXTRA_VERIFY_UNIT, null);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activityCallback.setActionBarTitle(R.string.add_unit, true);
        View view = inflater.inflate(R.layout.add_unit_fragment, container, false);
        mUnit = view.findViewById(R.id.unit);
        mAccessCode = view.findViewById(R.id.access_code);
        Button button = view.findViewById(R.id.add_unit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canRegister()) {
                    // Both values are uppercased and trimmed before sending, so " a12 " goes out
                    // as "A12".
                    String unitNumber = mUnit.getEditText().getText().toString().toUpperCase().trim();
                    String accessCode = mAccessCode.getEditText().getText().toString().toUpperCase().trim();
                    // The location id comes from prefsHelper, so a location must already be stored
                    // there before this screen is used.
                    String locationId = String.valueOf(prefsHelper.getLocation().id);
                    ApiService.unitSelect(unitNumber, accessCode, locationId, (data, error) -> {
                        if (data != null) {
                            prefsHelper.setServiceData(data, false);
                            // The unit list is fetched only after the service data is saved. If it
                            // fails or has no unit with the returned id, the current unit is left
                            // unchanged and navigation still happens.
                            ApiService.getUserUnits((units, unitsError) -> {
                                for (int i = 0; units != null && i < units.size(); i++) {
                                    // Every matching entry is assigned in turn, so if ids repeat,
                                    // the last match in the list wins.
                                    if (units.get(i).id.equals(data.unitId)) prefsHelper.setCurrentUnit(units.get(i));
                                }
                                getActivity().startActivity(HomeActivity.createIntent(getActivity(), false));
                                ActivityManager.finishActivities();
                            });
                        } else {
                            Toast.makeText(getActivity(), R.string.invalid_unit, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        // In verify mode the title set at the top of this method is replaced, and the unit field
        // is disabled so only the access code can be edited.
        if (!TextUtils.isEmpty(mVerifyUnit)) {
            mUnit.getEditText().setText(mVerifyUnit);
            mUnit.setEnabled(false);
            activityCallback.setActionBarTitle(getString(R.string.verify_unit), true);
            button.setText(R.string.verify_unit);
        }

        return view;
    }

    /**
     * Old errors are cleared first so that a fixed field loses its message. Both fields are always
     * checked, so two empty fields show two errors at once.
     */
    public boolean canRegister() {
        boolean canRegister = true;
        mUnit.setError(null);
        mAccessCode.setError(null);

        if (TextUtils.isEmpty(TextLayoutUtils.getText(mUnit))) {
            mUnit.setError(getString(R.string.required_field));
            canRegister = false;
        }

        if (TextUtils.isEmpty(TextLayoutUtils.getText(mAccessCode))) {
            mAccessCode.setError(getString(R.string.required_field));
            canRegister = false;
        }

        return canRegister;
    }
}
