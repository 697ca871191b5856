// Stand-in for Play services' LocationServices (com.google.android.gms:play-services-location),
// which only works through Play services on a device. Its clients hand on to
// android.location.LocationManager (GPS provider), so a run or a Robolectric test sets the
// location there (ShadowLocationManager).
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient();
    }
}
