/*
 * Shows the saved location's name, phone, email, two address lines and website, and turns the
 * phone, email and website fields into launchers for a dialer, a mail app and a browser. Every
 * value comes from prefsHelper.getLocation() when the view is built, so the screen shows whatever
 * location is saved at that moment. Each handled tap first logs a Firebase Analytics event and
 * then starts an outside activity. The instance is retained across configuration changes, and
 * onResume sets the action bar title through activityCallback.
 */
package com.drasavel.storage.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasavel.storage.R;
import com.drasavel.storage.models.Location;

public class LocationFragment extends BaseFragment {

    public static final String TAG = "LocationFragment";

    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Created once per instance. Because the instance is retained, the listeners rebuilt in
        // onCreateView after a rotation still log through this same client.
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_fragment, container, false);
        // Captured as final so the anonymous listeners below read the values from build time; a
        // location saved later only shows once the view is created again.
        final Location location = prefsHelper.getLocation();
        // set the name
        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(location.siteName);
        // set the phone number
        TextView phone = (TextView) view.findViewById(R.id.phone_number);
        phone.setText(location.phone);
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("Phone_Tapped", new Bundle());
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", String.valueOf(location.phone), null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // set the email
        TextView email = (TextView) view.findViewById(R.id.email);
        email.setText(location.email);
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("Email_Tapped", new Bundle());
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setData(Uri.parse("mailto:"));
                intent.setType("text/plain");
                // The recipient goes in EXTRA_EMAIL as a one-element String array, the form mail
                // apps read for the To field.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{location.email});
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // set the first address line
        TextView address1 = (TextView) view.findViewById(R.id.address1);
        address1.setText(location.address);
        address1.setOnClickListener(addressClicker);
        TextView address2 = (TextView) view.findViewById(R.id.address2);
        // The address_line string takes three format arguments, which yields the "city, state zip"
        // second line.
        address2.setText(getString(R.string.address_line, location.city, location.state, location.zip));
        address2.setOnClickListener(addressClicker);
        // set the website
        TextView website = (TextView) view.findViewById(R.id.website1);
        website.setText(location.website);
        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("Website_Tapped", new Bundle());
                String url = location.website;
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        return view;
    }

    private View.OnClickListener addressClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title comes back whenever this fragment is active again.
        activityCallback.setActionBarTitle(getString(R.string.storage_info), true);
    }

}
