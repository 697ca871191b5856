/*
 * Handles geofence transition intents on the IntentService worker thread and passes each
 * triggering geofence to a GateManager. Enter transitions go to enteredGeofence and exit
 * transitions to exitedGeofence. Each intent builds its own PrefsHelper, LocationManager and
 * GateManager, so no state is kept here between intents. Error events and any other transition
 * type are only logged.
 */
package com.drasavel.storage.location;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.drasavel.storage.gate.GateManager;
import com.drasavel.storage.utils.PrefsHelper;

public class GeofenceTransitionsIntentService extends IntentService {
    private static final String TAG = "GeofenceService";

    /**
     * The system creates the service through this no-argument constructor; TAG becomes the name of
     * the worker thread.
     */
    public GeofenceTransitionsIntentService() {
        this(TAG);
    }

    public GeofenceTransitionsIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PrefsHelper prefsHelper = new PrefsHelper(getApplication());
        LocationManager locationManager = new LocationManager(prefsHelper);
        GateManager gateManager = new GateManager(locationManager, prefsHelper);

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Log.e(TAG, "error: " + geofencingEvent.getErrorCode());
        } else {

            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Test that the reported transition was of interest.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

                // A single event can report several geofences at once, and each one is handled in
                // the order the event lists them.
                for(Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                    gateManager.enteredGeofence(geofence);
                }

            } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                for(Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                    gateManager.exitedGeofence(geofence);
                }
            } else {
                Log.e(TAG, "Unrecognized Geofence Transition");
            }
        }
    }
}
