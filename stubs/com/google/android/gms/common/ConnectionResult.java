// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): the reason a
// connection failed; the stand-in client never fails, so it carries nothing.
package com.google.android.gms.common;

/**
 * Play services' ConnectionResult carries an error code; this one carries none.
 */
public class ConnectionResult {
}
