/*
 * Reports whether a package with the given name is installed on the device.
 */
package com.meldarix.app.client.property.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    public static boolean appInstalledOrNot(String packageName, Context context) {
        try {
            // Flags of 0 ask for no extra package data; only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // The package manager throws NameNotFoundException for unknown packages, which maps to
            // false here.
            return false;
        }
    }
}
