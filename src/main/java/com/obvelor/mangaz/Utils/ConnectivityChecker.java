package com.obvelor.mangaz.Utils;

import android.content.Context;

/**
 * Network check for code outside Utils. Same answer as Utils.isNetworkAvailable.
 */
public class ConnectivityChecker {
    public static boolean isConnected(Context context) {
        return Utils.isNetworkAvailable(context);
    }
}
