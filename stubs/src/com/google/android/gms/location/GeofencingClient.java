// Stand-in for Play services' GeofencingClient (see LocationServices). No fence watching runs
// here: addGeofences keeps the fences under their PendingIntent (for the whole process, as the
// system would) and succeeds; removeGeofences drops them. A test reads the kept fences with the
// static getGeofences() and sends a transition itself (see GeofencingEvent).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final String TAG = "GeofencingClient";
    private static final Map<PendingIntent, List<Geofence>> fences = new LinkedHashMap<>();

    GeofencingClient() {
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (fences) {
            List<Geofence> list = fences.get(pendingIntent);
            if (list == null) {
                list = new ArrayList<>();
                fences.put(pendingIntent, list);
            }
            list.addAll(request.geofences);
        }
        Log.d(TAG, "added " + request.geofences + " initialTrigger=" + request.initialTrigger);
        return new Task<>(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (fences) {
            fences.remove(pendingIntent);
        }
        Log.d(TAG, "removed geofences of " + pendingIntent);
        return new Task<>(null);
    }

    /** All fences kept now, in the order added. */
    public static List<Geofence> getGeofences() {
        List<Geofence> all = new ArrayList<>();
        synchronized (fences) {
            for (List<Geofence> list : fences.values()) {
                all.addAll(list);
            }
        }
        return all;
    }
}
