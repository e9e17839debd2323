// Stand-in for Google Play services' ConnectionResult: the stand-in's services are always present (SUCCESS).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
