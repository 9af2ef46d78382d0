// Stand-in for Google Cloud Messaging's client: no push service is reached; register() makes a
// registration id of its own, and the id and its registered-on-server flag are kept in prefs.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFS = "com.google.android.gcm";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    /**
     * Stored at once; real GCM delivers the id later through onRegistered.
     */
    public static void register(Context context, String... senderIds) {
        prefs(context).edit().putString("regId", "APA91-" + UUID.randomUUID()).putBoolean("onServer", false).commit();
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean("onServer", false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean("onServer", flag).commit();
    }

    public static void onDestroy(Context context) {
    }
}
