// Stand-in for the easemob chat SDK: login state, each user's conversations kept in memory, connection listeners.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMError;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private static final EMChatManager instance = new EMChatManager();
    private final EMChatOptions chatOptions = new EMChatOptions();
    private final Map<String, Hashtable<String, EMConversation>> userConversations = new HashMap<>();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private String currentUser;

    public static EMChatManager getInstance() {
        return instance;
    }

    public EMChatOptions getChatOptions() {
        return chatOptions;
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public void login(String userName, String password, EMCallBack callback) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            callback.onError(EMError.INVALID_PASSWORD_USERNAME, "invalid user name or password");
            return;
        }
        synchronized (this) {
            currentUser = userName;
        }
        if (EMChat.getInstance().debugMode) {
            Log.d("EMChat", "logged in as " + userName);
        }
        callback.onSuccess();
        for (EMConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
    }

    public synchronized void logout() {
        currentUser = null;
    }

    public void logout(EMCallBack callback) {
        logout();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public synchronized Hashtable<String, EMConversation> getAllConversations() {
        Hashtable<String, EMConversation> conversations = userConversations.get(currentUser);
        if (conversations == null) {
            conversations = new Hashtable<>();
            userConversations.put(currentUser, conversations);
        }
        return conversations;
    }

    public synchronized EMConversation getConversation(String username) {
        EMConversation conversation = getAllConversations().get(username);
        if (conversation == null) {
            conversation = new EMConversation(username);
            getAllConversations().put(username, conversation);
        }
        return conversation;
    }

    public void sendMessage(EMMessage message, EMCallBack callback) {
        getConversation(message.getTo()).addMessage(message);
        callback.onSuccess();
    }

    public String getNewMessageBroadcastAction() {
        return "easemob.newmsg";
    }

    /** Delivers a text message from another user, as the chat server would, and broadcasts it. */
    public EMMessage deliverMessage(String from, String content) {
        EMMessage message = new EMMessage(EMMessage.Direct.RECEIVE, getCurrentUser(), content);
        getConversation(from).addMessage(message);
        Context context = EMChat.getInstance().context;
        if (context != null) {
            context.sendBroadcast(new Intent(getNewMessageBroadcastAction())
                    .putExtra("msgid", message.getMsgId()).putExtra("from", from));
        }
        return message;
    }

    /** Tells the listeners the connection was lost, e.g. with EMError.CONNECTION_CONFLICT when the account logs in elsewhere. */
    public void deliverDisconnect(int error) {
        for (EMConnectionListener listener : connectionListeners) {
            listener.onDisconnected(error);
        }
    }
}
