/*
 * Each constant pairs a push code string with a preference key for an unread counter and a string
 * resource. PushMessage compares the code with the push description. An empty key makes the three
 * counter methods no-ops. notify_none marks types that show no notification. Counters live in
 * PropertyApplication.preferences and are written with commit.
 */
package com.meldarix.app.client.property.command;

import android.text.TextUtils;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;

public enum PushMessageType {
    knock_door("1", Constant.Pref.UNREAD_KNOCK, R.string.notify_knock_door),
    open_door("2", "", R.string.notify_open_door),
    community_notification("3", "", R.string.notify_none),
    reply("4", Constant.Pref.UNREAD_REPLY, R.string.notify_none),
    dynamic("5", "", R.string.notify_none),
    share("6", Constant.Pref.UNREAD_SHARE, R.string.notify_none),
    shop("7", "", R.string.notify_none),
    shop_fix("8", "", R.string.notify_none),
    phone("9", "", R.string.notify_none),
    phone_fix("10", "", R.string.notify_none),
    second("11","",R.string.notify_none);

    public String getType() {
        return type;
    }

    private PushMessageType(String type, String countKey, int notifyContent) {
        this.type = type;
        this.countKey = countKey;
        this.notifyContent = notifyContent;
    }

    /**
     * Returns 0 when the type has no key or nothing is stored yet.
     */
    public int getCount() {
        int ret = 0;
        if (needCount()) {
            ret = PropertyApplication.preferences.getInt(countKey, 0);
        }
        return ret;
    }


    /**
     * Reads, adds one and writes back, so a stored 2 becomes 3; the first call stores 1.
     */
    public void count() {
        if (needCount()) {
            int n = PropertyApplication.preferences.getInt(countKey, 0);
            n += 1;
            PropertyApplication.preferences.edit().putInt(countKey, n).commit();
        }
    }

    /**
     * Writes 0 rather than removing the key, so getCount still returns 0 afterwards.
     */
    public void clearCount() {
        if (needCount())
            PropertyApplication.preferences.edit().putInt(countKey, 0).commit();
    }

    private boolean needCount() {
        return !TextUtils.isEmpty(this.countKey);
    }

    /**
     * Only knock_door and open_door use a resource other than notify_none, so only they return
     * true.
     */
    public boolean notifyPermitted() {
        return !(this.notifyContent == R.string.notify_none);
    }

    private String type;
    private String countKey;
    private int notifyContent;
}
