// Stand-in for the easemob chat SDK: body of a text message.
package com.easemob.chat;

import java.io.Serializable;

public class TextMessageBody implements Serializable {
    private final String message;

    public TextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
