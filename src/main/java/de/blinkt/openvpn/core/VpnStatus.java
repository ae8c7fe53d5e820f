/*
 * Writes error messages to Android's log under the tag "VpnStatus"; logException also logs the
 * exception's stack trace.
 */
package de.blinkt.openvpn.core;

import android.util.Log;

public final class VpnStatus {
    private static final String TAG = "VpnStatus";

    private VpnStatus() {
    }

    public static void logException(String context, Exception e) {
        Log.e(TAG, context, e);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
