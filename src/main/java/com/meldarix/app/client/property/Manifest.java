/*
 * Collects custom permission name strings under Manifest.permission as compile-time constants, for
 * push, the location service and MIPUSH_RECEIVE, so callers can pass them where a permission name
 * is needed.
 */
package com.meldarix.app.client.property;

public final class Manifest {
    public static final class permission {
        // Permission for receiving Bmob push messages.
        public static final String push = "cn.bmob.permission.push";
        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
        public static final String MIPUSH_RECEIVE = "com.meldarix.app.client.property.permission.MIPUSH_RECEIVE";
    }
}
