/*
 * Result of a login: the token, the user's UserCommand and a Date, with ItemResult as its HTTP
 * wrapper. It does not implement Serializable, unlike most records here, so it cannot be put into
 * a Bundle as a Serializable.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.util.Date;

//登录结果
public class LoginCommand {
    private String token;
    private UserCommand user;
    private Date lastUpdateCommunity;//上次修改小区的时间

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public UserCommand getUser() {
        return user;
    }

    public void setUser(UserCommand user) {
        this.user = user;
    }

    public Date getLastUpdateCommunity() {
        return lastUpdateCommunity;
    }

    public void setLastUpdateCommunity(Date lastUpdateCommunity) {
        this.lastUpdateCommunity = lastUpdateCommunity;
    }

    public static class ItemResult extends HttpModel<LoginCommand> {
    }
}
