/*
 * Lists the user's storage units and lets them make one the active unit, delete a non-primary one,
 * or add a unit from the menu. Units are fetched into mUnits when it is null and reused otherwise.
 * onResume redraws the list each time, and choosing Add clears it so the next resume fetches
 * again. Selecting a unit asks the API for its service data, then stores the user, the service
 * data and the current unit in PrefsHelper before finishing the activity.
 */
package com.drasavel.storage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.R;
import com.drasavel.storage.activities.NewUserHomeActivity;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.models.User;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.ActivityManager;
import com.drasavel.storage.utils.PrefsHelper;

import java.util.ArrayList;

public class UnitSelectFragment extends ListFragment implements View.OnClickListener {
    public static final String TAG = "UnitSelectFragment";

    public static final String EXTRA_GO_HOME = "go_home";
    /**
     * One adapter reads mUnits directly, so it is set on the list only once mUnits is non-null.
     */
    private UnitAdapter mUnitAdapter = new UnitAdapter();
    private ArrayList<Unit> mUnits;
    private boolean mGoHome;
    PrefsHelper prefsHelper;


    public static UnitSelectFragment getInstance(boolean goHome) {
        UnitSelectFragment fragment = new UnitSelectFragment();

        Bundle args = new Bundle();
        args.putBoolean(EXTRA_GO_HOME, goHome);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void setupArgs() {
        // Home is the target when the argument asks for it or when no service data is stored.
        mGoHome = getArguments().getBoolean(EXTRA_GO_HOME) || !prefsHelper.hasServiceData();
    }

    /**
     * Null when the host does not implement UnitSelectCallbacks; every use checks for that.
     */
    private UnitSelectCallbacks callbacks;
    public interface UnitSelectCallbacks {
        void onDisableBackPress();
    }

    /**
     * Both attach overloads take the host as callbacks when it implements the interface; if both
     * run, the same object is simply assigned twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof UnitSelectCallbacks) {
            callbacks = (UnitSelectCallbacks) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof UnitSelectCallbacks) {
            callbacks = (UnitSelectCallbacks) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        prefsHelper = new PrefsHelper(getActivity().getApplication());
        // The fingerprint screen is offered only until it has been seen, and only when the device
        // has a sensor with at least one fingerprint enrolled.
        if (!prefsHelper.seenFingerPrintDialog()) {
            // Check that we have a fingerprint sensor and at least one fingerprint enrolled
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(getActivity());
            if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                activityCallback.setFragment(FingerprintFragment.getInstance(), true, TAG);
            }
        }
    }

    @Override
    protected void setupViews(View view) {


        if(mUnits != null){
            mRecyclerView.setAdapter(mUnitAdapter);
        }else {
            // If the request fails, the list is marked complete with no data and mUnits stays
            // null.
            ApiService.getUserUnits((units, error) -> {
                if (units != null) {
                    mUnits = units;
                    mRecyclerView.setAdapter(mUnitAdapter);
                } else {
                    mRecyclerView.onComplete(false);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_units, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add) {
            activityCallback.setFragment(AddUnitFragment.getInstance(null), true, TAG);
            // Clearing the list makes the next onResume fetch the units again, so a newly added
            // unit appears.
            mUnits = null;
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebinds the list, so returning from another screen shows current data.
        setupViews(getView());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.delete) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.deleting_unit));
            dialog.show();
            // The row's unit was stored as the delete icon's tag when the row was bound.
            Unit unit = (Unit) view.getTag();
            ApiService.deleteUserUnit(unit, (success, error) -> {
                dialog.dismiss();
                if (success) {
                    mUnits.remove(unit);
                    // With no units left, all activities are finished and the new-user home starts
                    // fresh.
                    if (mUnits.isEmpty()) {
                        ActivityManager.finishActivities();
                        startActivity(NewUserHomeActivity.createIntent(getActivity()));
                    } else if (mUnits.size() == 1) {
                        // With exactly one unit left, it is selected automatically.
                        selectUnit(mUnits.get(0));
                    } else {
                        // If the deleted unit held the stored service data, that data is cleared
                        // and the host is told to disable back navigation.
                        if (TextUtils.equals(prefsHelper.getServiceData(), unit.id)) {
                            prefsHelper.deleteServiceData();

                            if(callbacks != null) callbacks.onDisableBackPress();
                        }
                        mUnitAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.delete_unit_failed, Toast.LENGTH_LONG).show();
                }
            });

        } else {
            // Any other click comes from a row itself, whose tag holds its unit.
            Unit unit = (Unit) view.getTag();
            selectUnit(unit);
        }
    }

    private void selectUnit(Unit unit) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.selecting_unit));
        dialog.show();
        // The request uses the unit id, its access code and the stored location id.
        ApiService.unitSelect(unit.unitId, unit.accessCode, String.valueOf(prefsHelper.getLocation().id), (data, error) -> {
            dialog.dismiss();
            if (data != null) {
                User user = prefsHelper.getUser();
                user.serviceData = data;
                prefsHelper.setUser(user);
                prefsHelper.setServiceData(data, unit.primary);
                prefsHelper.setCurrentUnit(unit);
                getActivity().finish();
            } else {
                Toast.makeText(getActivity(), R.string.select_unit_failed, Toast.LENGTH_LONG).show();
                // When selection fails, the add-unit screen opens with this unit's id.
                activityCallback.setFragment(AddUnitFragment.getInstance(unit.unitId), true, TAG);
            }
        });
    }

    @Override
    protected int getTitle() {
        return R.string.select_unit;
    }

    private class UnitAdapter extends RecyclerView.Adapter<UnitHolder> {

        @Override
        public UnitHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.unit_item, parent, false);
            return new UnitHolder(itemView);
        }

        @Override
        public void onBindViewHolder(UnitHolder holder, int position) {
            Unit unit = mUnits.get(position);
            holder.mTitle.setText(getString(R.string.unit_description, unit.unitId));
            holder.mSummary.setText(getString(R.string.access_code_description, unit.accessCode));
            // Primary units hide the delete icon, so deletion is reached only for non-primary
            // units.
            holder.mDelete.setVisibility(unit.primary ? View.GONE : View.VISIBLE);
            holder.mDelete.setTag(unit);
            holder.itemView.setTag(unit);
        }

        @Override
        public int getItemCount() {
            return mUnits.size();
        }
    }

    public class UnitHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final TextView mSummary;
        final ImageView mDelete;

        public UnitHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mSummary = (TextView) itemView.findViewById(R.id.summary);
            itemView.setOnClickListener(UnitSelectFragment.this);

            mDelete = (ImageView) itemView.findViewById(R.id.delete);
            mDelete.setOnClickListener(UnitSelectFragment.this);
        }
    }
}
