// Stand-in for the Xiaomi push SDK client: records the registration of this device.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.UUID;

public class MiPushClient {
    private static String regId;

    /**
     * Unlike the Xiaomi SDK, no registration result reaches onCommandResult.
     */
    public static synchronized void registerPush(Context context, String appId, String appKey) {
        if (regId == null) {
            regId = UUID.randomUUID().toString();
        }
        Logger.log("registerPush " + appId + ", regId " + regId);
    }

    public static synchronized void unregisterPush(Context context) {
        regId = null;
        Logger.log("unregisterPush");
    }
}
