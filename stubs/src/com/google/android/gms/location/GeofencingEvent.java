// Stand-in for Play services' GeofencingEvent (see LocationServices). fromIntent reads these
// extras of the intent that reaches GeofenceTransitionsIntentService:
//   "geofence_error_code"   int      - present means the event is an error with this code
//   "geofence_transition"   int      - Geofence.GEOFENCE_TRANSITION_ENTER (1) or _EXIT (2)
//   "geofence_request_ids"  String[] - request ids of the triggering fences (keypad ids)
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra("geofence_error_code", -1);
        transition = intent.getIntExtra("geofence_transition", -1);
        String[] ids = intent.getStringArrayExtra("geofence_request_ids");
        if (ids != null) {
            for (String id : ids) {
                triggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
