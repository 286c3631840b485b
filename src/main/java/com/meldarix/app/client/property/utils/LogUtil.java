/*
 * Thin wrappers over Android Log and Toast: debug messages go to tag "debug", test messages to tag
 * "test", and toasts always use LENGTH_SHORT.
 */
package com.meldarix.app.client.property.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.meldarix.app.client.property.PropertyApplication;

public class LogUtil {

    /**
     * A tag is the fixed app prefix plus the class's simple name.
     */
    public static String makeLogTag(Class cls) {
        return "com.meldarix.app.client " + cls.getSimpleName();
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void log(String message) {
        Log.d("debug", message);
    }

    /**
     * Resolves the resource through the application context, so no Activity is needed.
     */
    public static void log(int resId) {
        log(PropertyApplication.context.getString(resId));
    }

    public static void test(String message) {
        Log.d("test", message);
    }
}
