/*
 * Gets one location fix that is accurate enough for the gate radius, for an Activity, and handles
 * location permissions. getLocation requests permissions if they are missing. It then uses the
 * fused provider's last location if that is already available, under one minute old and within the
 * radius. Otherwise it shows a spinner, asks for high-accuracy updates and waits up to 30 seconds
 * for a fix whose accuracy is within the radius. Results go through LocationManagerCallbacks:
 * onLocationUpdate for a usable fix, or onLocationCanceled on timeout. The radius comes from the
 * stored user when there is one, otherwise from the build configuration.
 */
package com.drasavel.storage.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.R;
import com.drasavel.storage.utils.PrefsHelper;

import java.util.concurrent.TimeUnit;

public class LocationManager {
    public static final String TAG = "LocationManager";
    /**
     * Accepted by checkRequestPermissionsResult alongside REQUEST_CODE_OPEN_GATE; getLocation
     * itself requests with REQUEST_CODE_OPEN_GATE.
     */
    public static final int REQUEST_CODE = 23456;
    public static final int REQUEST_CODE_OPEN_GATE = 23412;

    /**
     * 5000 ms preferred update interval.
     */
    private final static long UPDATE_INTERVAL = TimeUnit.MILLISECONDS.convert(5,  TimeUnit.SECONDS);
    /**
     * 1000 ms, the fastest rate at which updates are accepted.
     */
    private final static long FASTEST_INTERVAL = TimeUnit.MILLISECONDS.convert(1,  TimeUnit.SECONDS);

    private final PrefsHelper prefsHelper;

    public LocationManager(PrefsHelper prefsHelper)
    {
        this.prefsHelper = prefsHelper;
    }

    /**
     * Uses the stored user's radius, converted to long, when a user exists, otherwise
     * BuildConfig.GATE_RADIUS. It is compared against Location accuracy, so it acts as a distance
     * in meters.
     */
    private long gateRadius() {
        long defalutRadius = BuildConfig.GATE_RADIUS;
        if(prefsHelper.getUser() != null) {
            return (long) prefsHelper.getUser().radius;
        }
        return defalutRadius;
    }

    /**
     * Both coarse and fine location must be granted; either one alone counts as missing.
     */
    private boolean checkPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when both permissions are already held. Otherwise it starts the system request
     * with requestCode and returns false, and the answer arrives at the activity's
     * onRequestPermissionsResult.
     */
    @SuppressLint("MissingPermission")
    public boolean checkPermissionAndRequest(final Activity activity, final int requestCode) {
        if (!checkPermission(activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
            return false;
        }
        return true;
    }

    /**
     * Get user's current location
     */
    @SuppressLint("MissingPermission")
    public void getLocation(final Activity activity, final LocationManagerCallbacks callbacks) {
        // The radius is read once per call, so the same threshold applies to the last location and
        // to every live update.
        final long radius = gateRadius();

        // When permission is missing, no callback is invoked at all; the caller must call
        // getLocation again after the grant.
        if (checkPermissionAndRequest(activity, REQUEST_CODE_OPEN_GATE)) {
            final FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);

            Location lastKnownLocation = null;
            final Task<Location> lastLocationTask = fusedLocationClient.getLastLocation();
            // getLastLocation is asynchronous; only a result that has already completed is used,
            // with no waiting for a pending one.
            if (lastLocationTask.isComplete()) {
                lastKnownLocation = lastLocationTask.getResult();
            }

            // For example, with a radius of 20, a fix 40 s old with accuracy 12 is used directly,
            // while one 90 s old or with accuracy 30 falls through to live updates.
            if (lastKnownLocation != null &&
                    lastKnownLocation.getTime() > System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES) &&
                    lastKnownLocation.getAccuracy() <= radius)
            {
                callbacks.onLocationUpdate(activity, lastKnownLocation);
            } else {
                // Created on the calling thread, which therefore needs a Looper, as the main
                // thread has; the 30-second timeout runs on it.
                final Handler cancelHandler = new Handler();

                final ProgressDialog spinner = new ProgressDialog(activity);
                spinner.setMessage(activity.getString(R.string.requesting_location));
                spinner.show();

                LocationRequest locationRequest = new LocationRequest();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(UPDATE_INTERVAL);
                locationRequest.setFastestInterval(FASTEST_INTERVAL);

                final LocationCallback locationListener = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        Location location = locationResult.getLastLocation();
                        // Fixes coarser than the radius are ignored and updates keep coming, for
                        // example accuracy 35 against radius 20. Only the timeout ends the wait if
                        // no good fix ever arrives.
                        if (location.getAccuracy() > radius) {
                            return;
                        }

                        // Cancels the pending timeout first, so onLocationCanceled cannot fire
                        // after a successful fix.
                        cancelHandler.removeCallbacksAndMessages(null);
                        spinner.dismiss();

                        // this is the listener itself, so further updates stop once a usable fix
                        // has arrived.
                        fusedLocationClient.removeLocationUpdates(this);

                        callbacks.onLocationUpdate(activity, location);
                    }

                    @Override
                    public void onLocationAvailability(LocationAvailability locationAvailability) {

                    }
                };

                // Updates are delivered on the calling thread's looper, the same thread that runs
                // the timeout.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationListener, Looper.myLooper());

                // Give up after 30 seconds without an accurate enough fix
                cancelHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips dismissing when the activity is already destroyed, because the
                        // dialog's window no longer exists.
                        if(!activity.isDestroyed()) {
                            spinner.dismiss();
                        }

                        // Stops updates before reporting the cancel, so no late fix reaches
                        // onLocationUpdate afterwards.
                        fusedLocationClient.removeLocationUpdates(locationListener);

                        callbacks.onLocationCanceled();
                    }
                }, TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS));

            }
        }
    }

    /**
     * Receives the result of a location lookup
     *
     */
    public interface LocationManagerCallbacks {
        /**
         * Called when 30 seconds pass without a fix within the radius.
         */
        void onLocationCanceled();
        /**
         * Receives either the recent last-known location or the first live fix within the radius;
         * the context is the activity given to getLocation.
         */
        void onLocationUpdate(Context context, Location location);
    }

    /**
     * Check location request result
     *
     * @param requestCode
     * @param grantResults
     */
    public boolean checkRequestPermissionsResult(Context context, int requestCode, int[] grantResults) {
        // Only REQUEST_CODE and REQUEST_CODE_OPEN_GATE are handled; other codes return false silently.
        // Both grants must be present, so a result array shorter than two counts as denial.
        if (requestCode == REQUEST_CODE || requestCode == REQUEST_CODE_OPEN_GATE) {
            if (grantResults.length > 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Index 0 is coarse and index 1 is fine, in the order checkPermissionAndRequest
                // requests them.
                return true;
            } else {
                Toast.makeText(context, R.string.location_permission_error, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return false;
    }
}
