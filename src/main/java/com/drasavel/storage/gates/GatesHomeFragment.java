/*
 * Builds the gates home screen and drives the check from units to gates. When the view is created,
 * it reads the location and user from prefs, loads the logo, paints a gradient background and
 * requests the user's units. Units go to gateManager, then checkUnits decides the next step. If no
 * unit is past due, the keypads are fetched, shown in the adapter and passed to the listener.
 * Otherwise the units are listed with a delinquency alert, and the gates are never loaded. Taps on
 * rows and on the floating nav lead to payment, gate opening or facility info.
 */
package com.drasavel.storage.gates;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.drasavel.storage.R;
import com.drasavel.storage.adapters.GatesHomeRecyclerViewAdapter;
import com.drasavel.storage.fragments.BaseFragment;
import com.drasavel.storage.fragments.LocationFragment;
import com.drasavel.storage.models.Keypad;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.models.User;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.views.FloatingButtonNav;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;

public class GatesHomeFragment extends BaseFragment implements GatesHomeRecyclerViewAdapter.OnUnitInteractionListener, FloatingButtonNav.OnFABInteractionListener {

    public static final String TAG = "HomeFragment";

    /**
     * The pattern expects a date, a literal T, a time with milliseconds and a numeric zone offset
     * such as +0000; OUT_FORMAT writes month/day/year.
     */
    public static final SimpleDateFormat IN_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static final SimpleDateFormat OUT_FORMAT  = new SimpleDateFormat("MM/dd/yyyy");

    private GatesHomeRecyclerViewAdapter adapter;

    public interface OnLoadedKeypadsListener {
        void onDidLoadKeypads(List<Keypad> keypads);
    }

    /**
     * GatesHomeActivity sets this public field before the fragment is added, and it must be set
     * before keypads arrive.
     */
    public OnLoadedKeypadsListener listener;

    /**
     * checkUnits resets this on each call, so it reflects only the latest units response.
     */
    private boolean isPastDue = false;
    private RecyclerView recyclerView;
    private User user;
    private FloatingButtonNav floatingButtonNav;
    private Location location;

    static GatesHomeFragment getInstance() {
        final GatesHomeFragment fragment = new GatesHomeFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_gates_home, container, false);
        final FragmentActivity activity = getActivity();
        // Rebuilding the options menu together with setHasOptionsMenu makes onCreateOptionsMenu
        // inflate R.menu.home for this screen.
        activity.supportInvalidateOptionsMenu();

        setHasOptionsMenu(true);

        activityCallback.setActionBarTitle(null, false);
        floatingButtonNav = view.findViewById(R.id.floating_action_nav_gates);
        // The fragment receives the nav's callbacks, such as onFacilityInfoInteraction.
        floatingButtonNav.fabInteractionListener = this;


        // Set up the recycler view
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter gets this fragment as its OnUnitInteractionListener, so unit and keypad taps
        // come back to onUnitInteraction and onKeypadInteraction.
        adapter = new GatesHomeRecyclerViewAdapter(this, getActivity());
        recyclerView.setAdapter(adapter);

        // Style out the background
        final ImageView logo = view.findViewById(R.id.logo);
        // Location and user are reread from prefs each time the view is built, and the code below
        // expects a non-null location.
        location = prefsHelper.getLocation();
        user = prefsHelper.getUser();
        Picasso.with(getActivity()).load(location.logo).into(logo);

        // Make a gradient drawable
        final int startColorInt = Color.parseColor(location.startColor);
        // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a color name, and it throws
        // IllegalArgumentException for any other string.
        final int endColorInt = Color.parseColor(location.endColor);
        // With TOP_BOTTOM, startColor is drawn at the top and fades to endColor at the bottom.
        final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColorInt, endColorInt});
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        view.setBackground(gradientDrawable);
        // Each new view starts the chain again: units, then the past-due check, then possibly the
        // gates.
        loadUserUnits();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    ///
    // Data
    ///
    private void loadUserUnits() {
        // The dialog is dismissed first in the callback, so it closes on success and on failure
        // alike.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        ApiService.getUserUnits((units, error) -> {
            // Dismiss the progress dialog
            progressDialog.dismiss();
            // If the fragment has been detached by the time the response arrives, the alert and
            // list updates below are skipped.
            if (getActivity() == null) {
                return;
            }
            if(units != null) {
                // All units go to gateManager before the past-due check, whatever their status.
                gateManager.addUnits(units);
                checkUnits(units);
            } else {
                showAlertDialog("There was an error loading your units.");
            }
        });
    }

    /**
     * This is called only from checkUnits, when no unit is past due.
     */
    private void loadGates() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // A null result dismisses the dialog and shows an alert, leaving the list empty.
        ApiService.getKeypads((keypads, error) -> {
            // Dismiss the progress dialog
            progressDialog.dismiss();
            if(keypads != null) {
                adapter.addKeypads(keypads);
                // The activity receives the keypads and passes them to gateManager for region
                // monitoring.
                listener.onDidLoadKeypads(keypads);
            } else {
                showAlertDialog("There was an error loading your gates.");
            }
        });
    }

    /**
     * Counts the past-due units. For example, with three units of which two are past due, count is
     * 2 and the alert reads "2 units are delinquent…". With none past due, or an empty list,
     * loadGates runs instead and the adapter never gets the units.
     */
    private void checkUnits(List<Unit> units) {
        //check if user is past due on any units.
        isPastDue = false;
        int count = 0;
        for (Unit unit : units) {
            if (unit.isPastDue()) {
                isPastDue = true;
                count += 1;
            }
        }
        if (!isPastDue) {
            loadGates();
        } else {
            adapter.addUnits(units);
            String message;
            // A count of exactly 1 takes the singular wording; the else branch always has a count
            // of at least 1.
            if (count > 1) {
                message = String.format("%s units are delinquent. All units must be current to gain access. Please contact the office to pay your balance.", count);
            } else {
                message = String.format("%s unit is delinquent. All units must be current to gain access. Please contact the office to pay your balance.", count);
            }

            showAlertDialog(message);
        }
    }

    @Override
    public void onUnitInteraction(Unit unit) {
        // Only past-due units open the payment screen, passing TAG as the tag argument. Taps on
        // current units do nothing.
        if (unit.isPastDue()) {
            activityCallback.setFragment(PayUnitFragment.newInstance(unit), true, TAG);
        } else {
        }
    }

    @Override
    public void onKeypadInteraction(Keypad keypad) {
        // Opening a gate is left entirely to gateManager, with the host activity as context.
        gateManager.tryToOpenKeypad(keypad, getActivity());
    }

    @Override
    public void onFacilityInfoInteraction() {
        // The facility info button on the floating nav opens LocationFragment under the tag
        // "LOCATION".
        activityCallback.setFragment(new LocationFragment(), true, "LOCATION");
    }
}
