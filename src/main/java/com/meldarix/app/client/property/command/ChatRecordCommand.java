/*
 * Pairs an Easemob EMConversation with a UserCommand in one serializable holder that has plain
 * getters and setters; unlike most command classes here, it has no response wrapper.
 */
package com.meldarix.app.client.property.command;

import com.easemob.chat.EMConversation;

import java.io.Serializable;

public class ChatRecordCommand implements Serializable {
    private EMConversation emConversation;
    private UserCommand userCommand;

    public EMConversation getEmConversation() {
        return emConversation;
    }

    public void setEmConversation(EMConversation emConversation) {
        this.emConversation = emConversation;
    }

    public UserCommand getUserCommand() {
        return userCommand;
    }

    public void setUserCommand(UserCommand userCommand) {
        this.userCommand = userCommand;
    }
}
