/*
 * Reports whether a network is connected, using the context stored by init, and whether external
 * storage is mounted.
 */
package com.zalvolor.refaatmohmdmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks. isConnected takes no context, so the app hands one in with init
 * where it starts.
 */
public final class NetworkUtils {

    private static Context appContext;

    private NetworkUtils() {
    }

    public static void init(Context context) {
        // The application context is kept rather than the caller's, so a passed activity is not
        // held past its life.
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        // Before init, connectivity is reported as absent.
        if (appContext == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
