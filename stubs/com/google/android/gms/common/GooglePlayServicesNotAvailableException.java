/* Stand-in for Google Play services, a device service that is not here: not Google's code. */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
