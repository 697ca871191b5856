package com.drasavel.storage.gate;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.androidnetworking.error.ANError;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.R;
import com.drasavel.storage.location.GeofenceTransitionsIntentService;
import com.drasavel.storage.location.LocationManager;
import com.drasavel.storage.models.Keypad;
import com.drasavel.storage.models.OpenGateResponse;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.models.User;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Responsible for doing checks with our location to allow for opening the gate
 */

public class GateManager {

    public static final String TAG = "GateManager";

    private final PrefsHelper prefsHelper;
    private final LocationManager locationManager;

    /**
     * Request IDs of geofences the device is inside, which are keypad ids as strings. A keypad in
     * this set opens without a fresh location fix. Only the enter and exit callbacks change the
     * set; restarting monitoring doesn't clear it.
     */
    private static Set<String> enteredGeofenceIds = new HashSet<>();

    private static ArrayList<Unit> units;
    private static ArrayList<Keypad> keypads;

    public GateManager(LocationManager locationManager, PrefsHelper prefs) {
        this.prefsHelper = prefs;
        this.locationManager = locationManager;
    }

    /**
     * Units are used only to match a keypad to a unit by access code. Until they are set, every
     * keypad resolves to no unit.
     */
    public void addUnits(ArrayList<Unit> units) {
        this.units = units;
    }

    public void enteredGeofence(Geofence geofence) {
        // Keep track of the geofences entered so we can always open them
        enteredGeofenceIds.add(geofence.getRequestId());
    }

    public void exitedGeofence(Geofence geofence) {
        enteredGeofenceIds.remove(geofence.getRequestId());
    }

    /**
     * Replaces any registered geofences with one per keypad.
     */
    public void startMonitoringRegionForKeypads(Activity activity, ArrayList<Keypad> keypads) {

        mGeofencingClient = LocationServices.getGeofencingClient(activity.getApplication());

        this.keypads = keypads;
        // Add and remove use the same PendingIntent, so this clears everything added earlier,
        // including keypads no longer in the list.
        stopMonitoring(activity);
        // Nothing is added with no keypads or without location permission. The permission result
        // goes to the activity with request code LocationManager.REQUEST_CODE; monitoring isn't
        // retried here.
        if (keypads.size() > 0 && checkPermissionAndRequest(activity, LocationManager.REQUEST_CODE)) {
            // When the user doesn't need geolocation to open gates, monitoring stays off after the
            // removal above.
            if (prefsHelper.getUser() != null && !prefsHelper.getUser().requireGeolocationForOpenGate()) {
                return;
            }

            // add geofencing request
            mGeofencingClient.addGeofences(createGeofencingRequest(keypads), getGeofencePendingIntent(activity))
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "Added Geofences Sucess");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d(TAG, "Added Geofences Failed");
                        }
                    });
        }
    }

    public void stopMonitoring(final Activity activity) {
        mGeofencingClient = LocationServices.getGeofencingClient(activity.getApplication());

        mGeofencingClient.removeGeofences(getGeofencePendingIntent(activity))
                .addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                    }
                });
    }

    /**
     * No keypads does nothing, one opens straight away, and several show a chooser.
     */
    public void showGatesDialogIfNeeded(final Activity activity) {
        if (keypads == null || keypads.isEmpty()) {
            return;
        }

        if (keypads.size() == 1) {
            tryToOpenKeypad(keypads.get(0), activity);
            return;
        }

        CharSequence[] choices = new CharSequence[keypads.size()];
        for (int i = 0; i < keypads.size(); i++) {
            choices[i] = keypads.get(i).name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.choose_gate).setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                tryToOpenKeypad(keypads.get(i), activity);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void tryToOpenKeypad(final Keypad keypad, final Activity activity) {
        // Opens without a location check in demo mode, when geolocation isn't required, or when
        // the device is already inside the keypad's geofence. The ID looked up matches the request
        // ID set in createGeofencingRequest.
        if (prefsHelper.isDemoMode() || (prefsHelper.getUser() != null && !prefsHelper.getUser().requireGeolocationForOpenGate()) || enteredGeofenceIds.contains(String.valueOf(keypad.id))) {
            openKeypad(activity, keypad);
            return;
        }

        // Otherwise a single location fix is taken and compared against the user's radius.
        locationManager.getLocation(activity, new LocationManager.LocationManagerCallbacks() {

            @Override
            public void onLocationUpdate(Context context, Location location) {

                if (isWithinProximityToKeypad(location, keypad)) {
                    openKeypad(context, keypad);
                } else {
                    Toast.makeText(context, R.string.gate_out_of_range, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onLocationCanceled() {
                Toast.makeText(activity, R.string.gate_open_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void openKeypad(final Context context, final Keypad keypad) {
        Unit unit = unitForKeypad(keypad);
        // A keypad with unitId 0 isn't tied to one unit, so the current unit replaces the
        // access-code match. In other cases the unit can be null when no access code matches.
        if (keypad.unitId == 0) {
            unit = prefsHelper.getCurrentUnit();
        }

        prefsHelper.getLocation();
        final ProgressDialog loading = new ProgressDialog(context);
        loading.setMessage(context.getString(R.string.opening_gate));
        loading.show();
        ApiService.openKeypad(keypad, unit, (OpenGateResponse response, ANError error) -> {
            loading.dismiss();
            // A null response means the request itself failed. A response with gateOpened false
            // carries a server message, which is shown as is.
            if (response != null) {
                if (response.gateOpened) {
                    Toast.makeText(context, R.string.gate_open_success, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, response.error, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, R.string.gate_open_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    private Unit unitForKeypad(Keypad keypad) {
        // Find the unit whose access code matches the keypad's
        if (keypad.accessCode != null && units != null) {
            for (Unit unit : units) {
                if (unit.accessCode.equals(keypad.accessCode)) {
                    return unit;
                }
            }
        }

        return null;
    }

    /**
     * False when no user is stored. The distance is in meters and a distance equal to the radius
     * counts as within, e.g. 120 m with radius 100 is out and 100 m is in.
     */
    private boolean isWithinProximityToKeypad(Location location, Keypad keypad) {
        User user = prefsHelper.getUser();
        if(user == null) {
            return false;
        }
        float[] distanceBetween = new float[1];
        Location.distanceBetween(keypad.latitude, keypad.longitude, location.getLatitude(),
                location.getLongitude(), distanceBetween);

        float distance = distanceBetween[0];
        Log.v(TAG, "distance returned: " + distance + " meters");

        return distance <= prefsHelper.getUser().radius;
    }

    /****** GEOFENCING **********/

    private GeofencingClient mGeofencingClient;
    private PendingIntent mGeofencePendingIntent;

    @NonNull
    private GeofencingRequest createGeofencingRequest(List<Keypad> keypads) {
        List<Geofence> geofences = new ArrayList<>();
        for (Keypad keypad : keypads) {
            geofences.add(new Geofence.Builder()
                    // Set the request ID of the geofence. This is a string to identify this
                    // geofence.
                    .setRequestId(String.valueOf(keypad.id))

                    // Set the circular region of this geofence.
                    .setCircularRegion(
                            keypad.latitude,
                            keypad.longitude,
                            gateRadius()
                    )

                    // Set the expiration duration of the geofence. This geofence gets automatically
                    // removed after this period of time.
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)

                    // Set the transition types of interest. Alerts are only generated for these
                    // transition. We track entry and exit transitions.
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_EXIT)

                    // Create the geofence.
                    .build());
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Fires an enter event at once for geofences the device is already inside, so
        // enteredGeofenceIds fills without the user moving.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent(Activity activity) {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(activity, GeofenceTransitionsIntentService.class);
        // Same context, request code 0 and target class give an equal PendingIntent each time,
        // which removeGeofences needs in order to match what was added.
        return mGeofencePendingIntent = PendingIntent.getService(activity, 0, intent, PendingIntent.
                FLAG_UPDATE_CURRENT);
    }

    private long gateRadius() {
        // Fall back to the build's default radius when no user is stored
        long defaultRadius = BuildConfig.GATE_RADIUS;

        if (prefsHelper.getUser() != null) {
            double radius = prefsHelper.getUser().radius;
            // The radius is truncated to whole meters, e.g. 75.9 becomes 75.
            return (long) radius;
        }

        return defaultRadius;
    }


    /**
     * Check for permission to access Location
     */
    public boolean checkPermissionAndRequest(Activity activity, int permissionId) {
        if (!checkPermission(activity)) {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(activity,
                    new String[]{
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION},
                    permissionId);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermission(Activity activity) {
        // Both coarse and fine location must be granted; either one alone counts as not granted.
        int permissionState = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionStateFine = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED && permissionStateFine == PackageManager.PERMISSION_GRANTED;
    }


}
