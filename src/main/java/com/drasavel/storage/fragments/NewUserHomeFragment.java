/*
 * Home screen for a user with no unit yet. It shows a greeting that depends on the time of day and
 * a card that opens AddUnitFragment. When the saved location allows rentals, a second card starts
 * RentActivity with a RegistrationInfo holding that location; otherwise that card is hidden.
 * onCreateView also turns on the options menu and sets the action bar title, and the menu's
 * profile item opens ProfileFragment through activityCallback.
 */
package com.drasavel.storage.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasavel.storage.R;
import com.drasavel.storage.activities.RentActivity;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.RegistrationInfo;

import java.util.Calendar;

public class NewUserHomeFragment extends BaseFragment {

    public static final String TAG = "NewUserHomeFragment";

    public static NewUserHomeFragment getInstance() {
        NewUserHomeFragment frag = new NewUserHomeFragment();
        Bundle bundle = new Bundle();
        // The argument bundle is empty; no values are passed in.
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rent_fragment, container, false);
        // Turning on the menu and then invalidating it makes the activity rebuild its menu, which
        // calls onCreateOptionsMenu here.
        setHasOptionsMenu(true);
        getActivity().supportInvalidateOptionsMenu();
        activityCallback.setActionBarTitle(getString(R.string.home_title), false);
        final Location location = prefsHelper.getLocation();
        TextView welcome = (TextView) view.findViewById(R.id.welcome);
        // The greeting string takes two format arguments, and both get empty strings.
        welcome.setText(getString(getWelcomeMessage(), "", ""));
        view.findViewById(R.id.add_unit_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AddUnitFragment gets a null argument, and the transaction is given the tag
                // "LoginFragment".
                activityCallback.setFragment(AddUnitFragment.getInstance(null), true, "LoginFragment");
            }
        });
        if(location.allowRentals) {
            view.findViewById(R.id.move_in_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RegistrationInfo regInfo = new RegistrationInfo();
                    regInfo.location = location;
                    startActivity(RentActivity.createIntent(getActivity(), regInfo));
                }
            });
        } else {
            // GONE removes the card from the layout, and it gets no click listener.
            view.findViewById(R.id.move_in_card).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.profile) {
            activityCallback.setFragment(ProfileFragment.getInstance(false), true, NewUserHomeFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the hour 0–23 in the device's default time zone: 0–11 gives morning, 12–15 gives
     * afternoon and 16–23 gives evening. For example, 15:59 gives afternoon and 16:00 gives
     * evening.
     */
    private int getWelcomeMessage() {
        Calendar rightNow = Calendar.getInstance();
        int hour = rightNow.get(Calendar.HOUR_OF_DAY);
        if(hour >= 0 && hour < 12) {
            return R.string.good_morning_user;
        } else if(hour >= 12 && hour < 16) {
            return R.string.good_afternoon_user;
        }
        return R.string.good_evening_user;
    }
}
