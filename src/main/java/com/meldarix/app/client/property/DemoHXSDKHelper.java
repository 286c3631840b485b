/*
 * Ties the app to the Easemob chat client. onInit registers a connection listener that hands a
 * login conflict to LoginUtils on the main thread. login signs the current user in with a name and
 * password derived from their id. onInit must run first for conflicts to be caught, and login
 * needs PropertyApplication.currentUser set. The app-wide Easemob flag is set only on success.
 */
package com.meldarix.app.client.property;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMError;
import com.easemob.chat.EMChatManager;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.utils.IdToUserHelp;
import com.meldarix.app.client.property.utils.LoginUtils;

/**
 * Chat session: signs the app's user in to the chat server and reacts to the account logging
 * in elsewhere.
 */
public class DemoHXSDKHelper {

    public void onInit(Context context) {
        // Bound to the main looper so the conflict handling, which works on an activity, runs on
        // the UI thread whatever thread the listener is called on.
        final Handler handler = new Handler(Looper.getMainLooper());
        EMChatManager.getInstance().addConnectionListener(new EMConnectionListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected(int error) {
                // Only a connection conflict acts here; other disconnect codes are ignored.
                if (error == EMError.CONNECTION_CONFLICT) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoginUtils.loginConflict(MainActivity.instance);
                        }
                    });
                }
            }
        });
    }

    /**
     * Signs the current user in to chat, as IdToUserHelp maps the user id.
     */
    public void login() {
        // The chat account is not the app login: encryptionMap turns the user id into a pair whose
        // first is the chat user name and second the password.
        Pair<String, String> account = IdToUserHelp.encryptionMap(PropertyApplication.currentUser.getId());
        EMChatManager.getInstance().login(account.first, account.second, new EMCallBack() {
            @Override
            public void onSuccess() {
                PropertyApplication.setEasemobLoggedin(true);
            }

            @Override
            public void onError(int code, String message) {
                Log.d(PropertyApplication.TAG, "chat login failed: " + code + " " + message);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    public void logout(EMCallBack callBack) {
        EMChatManager.getInstance().logout(callBack);
    }
}
