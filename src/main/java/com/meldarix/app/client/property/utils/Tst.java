/*
 * Shows short-duration toast messages from either a plain string or a string resource id looked up
 * through the given context.
 */
package com.meldarix.app.client.property.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 系统提示工具类
 */
public final class Tst {

    /**
     * Toast样式的提示
     */
    public static final void show(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    public static final void show(Context ctx, int resId) {
        Toast.makeText(ctx, ctx.getText(resId), Toast.LENGTH_SHORT).show();
    }
}
