// Stand-in for the easemob chat SDK (and its server): login state, each user's conversations kept in memory, sent messages delivered to the recipient, connection listeners.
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

    /**
     * Any non-empty name and password succeed, and the callback and connection listeners run at
     * once on the calling thread, unlike easemob, whose login checks the credentials with its
     * server and reports back asynchronously.
     */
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
        return conversationsOf(currentUser);
    }

    private synchronized Hashtable<String, EMConversation> conversationsOf(String user) {
        Hashtable<String, EMConversation> conversations = userConversations.get(user);
        if (conversations == null) {
            conversations = new Hashtable<>();
            userConversations.put(user, conversations);
        }
        return conversations;
    }

    public synchronized EMConversation getConversation(String username) {
        return conversationOf(currentUser, username);
    }

    private synchronized EMConversation conversationOf(String user, String username) {
        EMConversation conversation = conversationsOf(user).get(username);
        if (conversation == null) {
            conversation = new EMConversation(username);
            conversationsOf(user).put(username, conversation);
        }
        return conversation;
    }

    /** Keeps the message in the sender's conversation and delivers it into the recipient's, as the chat server does. */
    public void sendMessage(EMMessage message, EMCallBack callback) {
        // The send never fails and calls onSuccess right away on the calling thread, unlike
        // easemob's asynchronous send.
        getConversation(message.getTo()).addMessage(message);
        deliver(getCurrentUser(), message.getTo(), message.getBody().getMessage());
        callback.onSuccess();
    }

    public String getNewMessageBroadcastAction() {
        return "easemob.newmsg";
    }

    /** Delivers a text message from another user to the one signed in, as the chat server would, and broadcasts it. */
    public EMMessage deliverMessage(String from, String content) {
        return deliver(from, getCurrentUser(), content);
    }

    /** Adds a received message to the recipient's conversation with the sender; broadcasts it when the recipient is signed in. */
    private EMMessage deliver(String from, String to, String content) {
        EMMessage message = new EMMessage(EMMessage.Direct.RECEIVE, to, content);
        conversationOf(to, from).addMessage(message);
        Context context = EMChat.getInstance().context;
        if (context != null && to.equals(getCurrentUser())) {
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
