/*
 * Login screen for one storage location. The location passed to getInstance supplies the logo, a
 * background gradient and the address text, and the action button sends the typed unit number and
 * code. login() first rejects empty fields and handles two fixed unit/code pairs that only switch
 * demo mode in prefsHelper. Any other pair goes to ApiService.postUnitLogin. Success stores the
 * user and token and then fetches the user's units to choose the current one before
 * GatesHomeActivity opens, while failure shows an alert; one progress dialog stays up across both
 * requests.
 */
package com.drasavel.storage.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drasavel.storage.R;
import com.drasavel.storage.gates.GatesHomeActivity;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.services.ApiService;
import com.squareup.picasso.Picasso;

public class LocationLoginFragment extends BaseFragment {
    EditText numberEditText;
    EditText codeEditText;
    Button actionButton;
    Location location;

    /**
     * The location travels in the arguments so it is still there when the fragment is recreated.
     * onCreateView reads it straight away, so it must not be null.
     */
    public static LocationLoginFragment getInstance(Location location) {
        LocationLoginFragment frag = new LocationLoginFragment();
        Bundle args = new Bundle();
        args.putParcelable("location", location);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_location_login, container, false);
        // The fields set here are used later by login(), which only runs from the button wired
        // below, so they are always set before it reads them.
        location = getArguments().getParcelable("location");

        numberEditText = root.findViewById(R.id.unit);
        codeEditText = root.findViewById(R.id.code);

        actionButton = root.findViewById(R.id.action_button);
        actionButton.setOnClickListener(actionListener());

        ImageView logo = root.findViewById(R.id.logo);
        // Picasso loads the logo in the background and fills the ImageView when the load
        // completes.
        Picasso.with(getActivity()).load(location.logo).into(logo);
        // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a few color names; any other text
        // throws IllegalArgumentException, and the view is not built.
        int startColor = Color.parseColor(location.startColor);
        int endColor = Color.parseColor(location.endColor);
        // The gradient runs from startColor at the top to endColor at the bottom of the whole
        // screen.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        root.setBackground(drawable);

        TextView address = (TextView) root.findViewById(R.id.address);
        // Gives two lines: the street first, then "city, state zip".
        address.setText(String.format("%s\n%s, %s %s", location.address, location.city, location.state, location.zip));
        return root;
    }

    private View.OnClickListener actionListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        };
    }

    private void login() {
        // Only an empty field is rejected; input made only of spaces counts as filled.
        String unit = numberEditText.getText().toString();
        if(unit.length() == 0) {
            showAlertDialog("Unit Number is empty.");
            return;
        }
        String code = codeEditText.getText().toString();
        if(code.length() == 0) {
            showAlertDialog("Unit Code is empty.");
            return;
        }
        // These pairs are handled on the device with no request: demo mode is stored, a dialog
        // confirms it, and the user stays on this screen.
        if(unit.equals("demo") && code.equals("123456")) {
            prefsHelper.setDemoMode(true);
            showAlertDialog("You are now using demo mode");
            return;
        } else if(unit.equals("live") && code.equals("123456")) {
            prefsHelper.setDemoMode(false);
            showAlertDialog("You are now using live mode");
            return;
        }
        // Shown before the request, and dismissed in each branch of the callback.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.logging_in));
        progressDialog.show();
        // The callback gets either a user or an error. On success the user, its token and the
        // unit logged in (as the current unit) are stored before the gates screen starts.
        ApiService.postUnitLogin(unit, code, (user, anError) -> {
            if(user != null) {
                prefsHelper.setUser(user);
                prefsHelper.setAuthToken(user.authToken);
                // If the units request fails, units is null, the loop does nothing and no current
                // unit is set, but the gates screen still opens.
                ApiService.getUserUnits((units, unitsError) -> {
                    for (int i = 0; units != null && i < units.size(); i++) {
                        // Names are compared without case against the trimmed input, so " a12 "
                        // matches "A12". The loop does not stop at a match, so with duplicate
                        // names the last one becomes current.
                        if (units.get(i).unitName.equalsIgnoreCase(unit.trim())) prefsHelper.setCurrentUnit(units.get(i));
                    }
                    progressDialog.dismiss();
                    // The fragment may have been detached while the requests were running.
                    if(getActivity() != null) {
                        getActivity().startActivity(GatesHomeActivity.createIntent(getActivity()));
                    }
                });
            } else {
                progressDialog.dismiss();
                // With no activity there is nothing to build the alert on, so the failure is
                // dropped silently.
                if(getActivity() == null) return;

                new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.failed_to_login_to_unit)
                    .setNegativeButton(R.string.dismiss, null)
                    .show();
            }
        });
    }
}
