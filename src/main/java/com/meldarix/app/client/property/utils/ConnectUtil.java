/*
 * Checks whether the device currently has a connected active network.
 */
package com.meldarix.app.client.property.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectUtil {

    public static boolean isActive(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, and that counts as not connected.
        return info != null && info.isConnected();
    }
}
