/*
 * Holds the signed-in user's token, mobile number and password as a plain bean. The only logic is
 * isLoggedIn.
 */
package com.meldarix.app.client.property;

import com.meldarix.app.client.property.utils.StringUtils;

/**
 * Sign-in data kept as JSON in Pref SIGNED_IN_DATA; the token goes out in the Token header.
 */
public class Authentication {
    private String token;
    private String mobile;
    private String password;

    /**
     * Login state rests on the token alone, as judged by StringUtils.hasText. Mobile and password
     * play no part.
     */
    public boolean isLoggedIn() {
        return StringUtils.hasText(token);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
