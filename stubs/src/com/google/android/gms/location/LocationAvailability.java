// Stand-in for Play services' LocationAvailability (see LocationServices). The app only names it
// in LocationCallback.onLocationAvailability, which this stand-in never calls.
package com.google.android.gms.location;

public class LocationAvailability {
}
