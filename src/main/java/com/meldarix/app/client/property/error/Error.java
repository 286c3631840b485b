/*
 * Fields are final and set only in the constructor, so a report can't change after it is built,
 * and the getters are its only access.
 */
package com.meldarix.app.client.property.error;

/**
 * A crash report: where it happened, the user's phone and the stack trace.
 */
public class Error {
    private final String source;
    private final String mobile;
    private final String content;

    public Error(String source, String mobile, String content) {
        this.source = source;
        this.mobile = mobile;
        this.content = content;
    }

    public String getSource() {
        return source;
    }

    public String getMobile() {
        return mobile;
    }

    public String getContent() {
        return content;
    }
}
