/*
 * Pairs a chat user name with a nickname; only the user name has a getter here.
 */
package com.meldarix.app.client.property.easemob;

/**
 * A chat contact, keyed by its chat user name.
 */
public class Friend {
    private String username;
    private String nickname;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
