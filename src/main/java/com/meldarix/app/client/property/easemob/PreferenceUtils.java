/*
 * Reads the chat notice switches from the app's shared preferences through one process-wide
 * instance; each getter reads the stored value afresh, so a change saved elsewhere shows on the
 * next call.
 */
package com.meldarix.app.client.property.easemob;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Chat notice settings, read from the switches SettingActivity keeps in the app preferences.
 */
public class PreferenceUtils {
    private static PreferenceUtils instance;
    private final SharedPreferences preferences;

    private PreferenceUtils(Context context) {
        preferences = context.getSharedPreferences(com.meldarix.app.client.property.Constant.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads can't each build an instance; the application context is kept
     * rather than the caller's, so no activity is held for the life of the process.
     */
    public static synchronized PreferenceUtils getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceUtils(context.getApplicationContext());
        }
        return instance;
    }

    public boolean getSettingMsgNotification() {
        // Each switch defaults to true when never saved, so notices, sound and vibration are on
        // until the user turns them off.
        return preferences.getBoolean(com.meldarix.app.client.property.Constant.Pref.SETTING_NOTIFY, true);
    }

    public boolean getSettingMsgSound() {
        return preferences.getBoolean(com.meldarix.app.client.property.Constant.Pref.SETTING_SOUND, true);
    }

    public boolean getSettingMsgVibrate() {
        return preferences.getBoolean(com.meldarix.app.client.property.Constant.Pref.SETTING_VIBRATE, true);
    }

    // no switch for it in the settings
    public boolean getSettingMsgSpeaker() {
        return true;
    }
}
