/*
 * Calls View.postOnAnimation, an API 16 method, and @TargetApi(16) tells lint so; callers must
 * check the device version.
 */
package com.meldarix.app.client.property.easemob;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {
    public static void postOnAnimation(View view, Runnable runnable){
        view.postOnAnimation(runnable);
    }
}
