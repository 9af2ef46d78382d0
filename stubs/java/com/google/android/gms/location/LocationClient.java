// Stand-in for Google Play services' location client: the app only names the type.
package com.google.android.gms.location;

public class LocationClient {
}
