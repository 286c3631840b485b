// Stand-in for the easemob chat SDK: the messages exchanged with one user, kept in memory.
package com.easemob.chat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EMConversation implements Serializable {
    private final String userName;
    private final List<EMMessage> messages = new ArrayList<>();
    /**
     * Only raised or reset here, with no getter, unlike the easemob SDK's getUnreadMsgCount.
     */
    private int unreadMsgCount;

    EMConversation(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public synchronized void addMessage(EMMessage message) {
        messages.add(message);
        if (message.direct == EMMessage.Direct.RECEIVE) {
            unreadMsgCount++;
        }
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized void resetUnreadMsgCount() {
        unreadMsgCount = 0;
    }
}
