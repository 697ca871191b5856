// Stand-in for Play services' LocationRequest (see LocationServices): the settings that
// FusedLocationProviderClient.requestLocationUpdates hands on to android.location.LocationManager
// (which takes only a minimum time between updates: the fastest interval; interval is just kept).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority = 102;
    long interval;
    long fastestInterval;

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setInterval(long millis) {
        interval = millis;
    }

    public void setFastestInterval(long millis) {
        fastestInterval = millis;
    }
}
