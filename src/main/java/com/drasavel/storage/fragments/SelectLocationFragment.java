/*
 * Lets the user pick a storage location, first by state when the server offers a state list, then
 * from the locations for that state. setupViews uses the state argument to decide which list to
 * load. Picking a state shows a new instance of this fragment for that state, and picking a
 * location stores it and finishes the host activity. Each network call shows a progress dialog
 * held in the shared spinner field, which onDestroy dismisses.
 */
package com.drasavel.storage.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drasavel.storage.R;
import com.drasavel.storage.adapters.LocationsRecyclerViewAdapter;
import com.drasavel.storage.adapters.StatesRecyclerViewAdapter;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.PrefsHelper;

import java.util.ArrayList;

public class SelectLocationFragment extends ListFragment
        implements StatesRecyclerViewAdapter.OnStateInteractionListener, LocationsRecyclerViewAdapter.OnLocationInteractionListener {
    /**
     * Each successful load builds a new adapter and sets it on the list. Neither adapter is kept
     * between loads.
     */
    private StatesRecyclerViewAdapter statesRecyclerViewAdapter;
    private LocationsRecyclerViewAdapter locationsRecyclerViewAdapter;
    private EditText mSearch;
    private TextView mNoLocations;
    /**
     * One field is reused by every load, and each load replaces it with a new dialog. The
     * callbacks dismiss the dialog, and onDestroy dismisses the last one.
     */
    private ProgressDialog spinner;
    private String state;
    public static final String TAG = "SelectLocationFragment";
    /**
     * Created in onCreate from the application context. It supplies the customer id for requests
     * and receives the chosen location.
     */
    PrefsHelper prefsHelper;

    public SelectLocationFragment() {
    }

    /**
     * A null state selects the states list in setupViews. The state travels in the arguments so it
     * is still there when the fragment is recreated.
     */
    public static SelectLocationFragment newInstance(String state) {
        SelectLocationFragment frag = new SelectLocationFragment();
        Bundle args = new Bundle();
        args.putString("state", state);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefsHelper = new PrefsHelper(getActivity().getApplication());
    }

    @Override
    protected void setupViews(View view) {
        mNoLocations = view.findViewById(R.id.no_location);
        // Text the list shows when it is left empty, as happens when a location search fails.
        mRecyclerView.setEmptyText(R.string.zip_search_failure);
        View search = view.findViewById(R.id.search_card);
        search.setVisibility(View.VISIBLE);
        mSearch = view.findViewById(R.id.search);
        // The search card is made visible, but the text field inside it and the no-locations label
        // start hidden.
        mSearch.setVisibility(View.GONE);
        mNoLocations.setVisibility(View.GONE);
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // state is set only in setupArgs, from the arguments. A null state means a state has not
        // been chosen yet, so the state list is tried first.
        if (state == null) {
            loadStates();
        } else {
            loadLocations();
        }
    }

    private void loadLocations() {
        spinner = new ProgressDialog(getActivity());
        spinner.setTitle(getString(R.string.searching_for_locations));
        spinner.show();
        // Sends the chosen state and a null zip. On failure the list is reset to empty and marked
        // unsuccessful before the alert is shown.
        ApiService.getLocations(prefsHelper.getCustomerIdString(), state, null, (locations, error, isLocationsUpdated) -> {
            // The response can arrive after the fragment has left its activity. Returning here
            // avoids touching views or the dialog.
            if (getActivity() == null) return;
            spinner.dismiss();
            mSearch.setEnabled(true);
            if (locations != null) {
                setupLocations(locations);
                mRecyclerView.onComplete(true);
            } else {
                mRecyclerView.onComplete(false);
                setupLocations(new ArrayList<Location>());
                showAlertDialog("No locations found");
            }
        });
    }

    private void loadStates() {
        spinner = new ProgressDialog(getActivity());
        spinner.setTitle(getString(R.string.searching_for_locations));
        spinner.show();
        ApiService.getStates(prefsHelper.getCustomerIdString(), (states, error) -> {
            if (getActivity() == null) return;
            spinner.dismiss();
            // A null or empty state list falls back to loading locations with state still null, so
            // the user can still pick a location without choosing a state first.
            if (states != null && states.size() > 0) {
                setupStates(states);
            } else {
                loadLocations();
            }
        });
    }

    private void getLocationsForZip(String zip) {
        spinner = new ProgressDialog(getActivity());
        spinner.setTitle(getString(R.string.searching_for_locations));
        spinner.show();
        mSearch.setEnabled(false);
        ApiService.getLocations(String.valueOf(prefsHelper.getCustomerId()), null, zip, (locations, error, isLocationsUpdated) -> {
            if (getActivity() == null) return;
            spinner.dismiss();
            mSearch.setEnabled(true);
            if (locations != null) {
                setupLocations(locations);
                mRecyclerView.onComplete(true);
            } else {
                mRecyclerView.onComplete(false);
                setupLocations(new ArrayList<Location>());
                showAlertDialog("No locations found");
            }
        });
    }

    private void setupStates(ArrayList<String> states) {
        statesRecyclerViewAdapter = new StatesRecyclerViewAdapter(this, states, getContext());
        mRecyclerView.setAdapter(statesRecyclerViewAdapter);
    }

    private void setupLocations(ArrayList<Location> locations) {
        locationsRecyclerViewAdapter = new LocationsRecyclerViewAdapter(locations, getContext(), this);
        mRecyclerView.setAdapter(locationsRecyclerViewAdapter);
    }

    @Override
    public void onStateInteraction(String state) {
        // The chosen state travels in the new instance's arguments. Its setupViews then loads
        // locations instead of states.
        activityCallback.setFragment(SelectLocationFragment.newInstance(state), true, SelectLocationFragment.TAG);
    }

    @Override
    public void onLocationSelected(Location location) {
        // The choice is handed on only through prefsHelper before the activity finishes. No
        // activity result is set.
        prefsHelper.setLocation(location);
        getActivity().finish();
    }

    @Override
    protected void setupArgs() {
        state = getArguments().getString("state");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing when the fragment is destroyed, so it does not outlive
        // its window.
        if (spinner != null) spinner.dismiss();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.select_location_fragment;
    }

    @Override
    protected int getTitle() {
        return R.string.choose_location;
    }

}
