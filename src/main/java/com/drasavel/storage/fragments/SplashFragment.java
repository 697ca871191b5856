/*
 * Builds the landing screen. On creation it brands the root view, logo and tagline from the
 * customer passed in the arguments, hides the rent and tenant buttons while no location is stored,
 * and requests the customer's locations. When the locations arrive, a stored location is refreshed
 * from the loaded entry with the same id, or the only location is picked automatically, and
 * setupLocation repaints the screen for it. The stored prefsHelper location and the loaded
 * locations list are shared state: setupLocationButton reads both, so it must run only after the
 * list is set. onResume reapplies a stored location, and it jumps to the home screen when a user
 * and a selected unit are already stored.
 */
package com.drasavel.storage.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.activities.RentActivity;
import com.drasavel.storage.activities.SelectLocationActivity;
import com.drasavel.storage.models.Customer;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.RegistrationInfo;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.views.CustomButton;
import com.drasavel.storage.views.CustomTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SplashFragment extends BaseFragment {

    private Customer customer;
    /**
     * Null until the first successful location load. onResume checks for null before calling
     * setupLocation, because that ends in setupLocationButton, which calls size() on this list.
     */
    private ArrayList<Location> locations;
    /**
     * Holds the inflated root view, which receives the gradient background.
     */
    private View gradientView;
    private ImageView logoView;
    private CustomButton helpButton, locationButton, rentButton, tenantButton;
    private CustomTextView welcomeView;
    private ConstraintLayout constraintLayout;

    /**
     * The customer travels in the arguments bundle, so it is still there when the fragment is
     * recreated.
     */
    public static SplashFragment getInstance(Customer customer) {
        SplashFragment fragment = new SplashFragment();
        Bundle args = new Bundle();
        args.putParcelable("customer", customer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        // Read from the arguments written by getInstance. The help URL, tagline, colors and logo
        // all come from this object.
        customer = getArguments().getParcelable("customer");
        constraintLayout = view.findViewById(R.id.constraintLayout);
        logoView = view.findViewById(R.id.logo);
        welcomeView = view.findViewById(R.id.tagline_view);
        rentButton = view.findViewById(R.id.rent_button);
        rentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renting needs a stored location. The new RegistrationInfo carries only that
                // location into RentActivity.
                if (prefsHelper.hasLocation()) {
                    RegistrationInfo info = new RegistrationInfo();
                    info.location = prefsHelper.getLocation();
                    startActivity(RentActivity.createIntent(getActivity(), info));
                } else {
                    showAlertDialog("You must select a location first");
                }
            }
        });
        tenantButton = view.findViewById(R.id.tenant_button);
        tenantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a stored location the tap does nothing; setupCustomer already hides this
                // button in that case.
                if (prefsHelper.hasLocation()) {
                    activityCallback.setFragment(AccountAuthFragment.getInstance(customer, prefsHelper.getLocation()), true, "LOGIN");
                }

            }
        });
        helpButton = view.findViewById(R.id.help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null URL makes the tap do nothing. An empty URL never gets here, because
                // setupCustomer shows the button only for a non-empty URL.
                if (customer.helpURL != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(customer.helpURL));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        });
        locationButton = view.findViewById(R.id.location_button);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
                startActivity(intent);
            }
        });
        // Must be assigned before setupCustomer, whose setupBackgroundGradient paints this view.
        gradientView = view;
        setupCustomer();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored location when the screen returns to the front, for example after
        // SelectLocationActivity. It is skipped until locations have loaded.
        if (prefsHelper.hasLocation() && locations != null && !locations.isEmpty()) {
            setupLocation(prefsHelper.getLocation());
        }
        // A stored user who also has a selected unit skips this screen. Finishing the activity
        // keeps it out of the back stack.
        if (prefsHelper.hasUser() && prefsHelper.hasSelectedUnit()) {
            startActivity(HomeActivity.createIntent(getActivity(), false));
            getActivity().finish();
        }
    }

    private void setupCustomer() {
        // Customer branding is used only when no location is stored. Otherwise setupLocation
        // applies the location's colors and logo once the locations load.
        if (!prefsHelper.hasLocation()) {
            setupBackgroundGradient(customer.startColor, customer.endColor);
            Picasso.with(getActivity()).load(customer.logo).into(logoView);
        }
        welcomeView.setText(welcomeString());
        helpButton.setVisibility(helpURL() != null && helpURL().length() > 0 ? View.VISIBLE : View.GONE);
        locationButton.setVisibility(View.GONE); //Setup location button after locations have loaded

        if (!prefsHelper.hasLocation()) {
            rentButton.setVisibility(View.GONE);
            tenantButton.setVisibility(View.GONE);
        }

        loadCustomerLocations();
    }

    private void setupBackgroundGradient(String startColor, String endColor) {
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so both
        // values must be valid color strings such as #RRGGBB.
        int start = Color.parseColor(startColor);
        int end = Color.parseColor(endColor);
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{start, end});
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientView.setBackground(gradientDrawable);
        window.setStatusBarColor(start);
        int r = Color.red(end);
        int g = Color.green(end);
        int b = Color.blue(end);
        // Perceived brightness of the bottom color, on a scale from 0 to 1. White (255,255,255)
        // gives (299+587+114)/1000 = 1.0, so the text is black. Navy (0,0,128) gives about 0.057,
        // so the text is white.
        double yiq = ((r / 255.0) * 299 + (g / 255.0) * 587 + (b / 255.0) * 114) / 1000;
        int textColor = getActivity().getResources().getColor(yiq >= 0.5 ? R.color.black : R.color.white);
        welcomeView.setTextColor(textColor);
    }

    private void loadCustomerLocations() {
        ApiService.getLocations(prefsHelper.getCustomerIdString(), null, null, (locations, error, updateRequired) -> {
            // The response can arrive after the fragment has left its activity; in that case
            // nothing is touched.
            if (getActivity() == null) return;
            if (locations != null) {
                this.locations = locations;
                if (prefsHelper.hasLocation()) {
                    Location loc = prefsHelper.getLocation();
                    for (int i = 0; i < this.locations.size(); i ++) {
                        Location l = this.locations.get(i);
                        // The loaded entry replaces the stored copy, so prefs hold what the server
                        // returned. If no id matches, the stored location stays and no location
                        // branding is applied.
                        if (loc.id == l.id) {
                            prefsHelper.setLocation(l);
                            setupLocation(l);
                            break;
                        }
                    }
                } else if (this.locations.size() == 1){
                    Location l = this.locations.get(0);
                    prefsHelper.setLocation(l);
                    setupLocation(l);
                }
                setupLocationButton();
            } else {
                showAlertDialog("Unable to load locations. Check your internet connection.");
            }
        });
    }

    private void setupLocation(Location loc) {
        setupBackgroundGradient(loc.startColor, loc.endColor);
        locationButton.setText(loc.siteName);
        rentButton.setVisibility(allowRentals(loc) ? View.VISIBLE : View.GONE);
        if (loc.logo != null) {
            Picasso.with(getActivity()).load(loc.logo).into(logoView);
        }
        setupLocationButton();
        // Once any location is applied, the tenant button is shown, and it now has a location to
        // pass on.
        tenantButton.setVisibility(View.VISIBLE);
    }

    private void setupLocationButton() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);

        // The button appears only when there is more than one location to choose from. It shows
        // the selected site's name, or otherwise prompts for a choice.
        Location selectedLocation = prefsHelper.getLocation();
        if (selectedLocation != null) {
            locationButton.setText(selectedLocation.siteName);
            if (locations.size() > 1) {
                showLocationButton();
            } else {
                hideLocationButton();
            }
        } else {
            if (locations.size() > 1) {
                locationButton.setText("Select A Location");
                showLocationButton();
            } else {
                hideLocationButton();
            }
        }
    }

    private void hideLocationButton() {
        locationButton.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) welcomeView.getLayoutParams();
        // Re-anchors the tagline's bottom to the tenant button so it does not hang off a gone
        // view. requestLayout makes the changed params take effect.
        params.bottomToTop = tenantButton.getId();
        welcomeView.requestLayout();
    }

    private void showLocationButton() {
        locationButton.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) welcomeView.getLayoutParams();
        params.bottomToTop = locationButton.getId();
        welcomeView.requestLayout();
    }

    private String helpURL() {
        return customer.helpURL;
    }

    private String welcomeString() {
        return customer.tagline;
    }

    private boolean allowRentals(Location l) {
        return l.allowRentals;
    }
}
