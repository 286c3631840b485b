// Stand-in for the easemob chat SDK: a text chat message, sent or received.
package com.easemob.chat;

import java.io.Serializable;
import java.util.UUID;

public class EMMessage implements Serializable {
    public enum Direct {SEND, RECEIVE}

    public final Direct direct;
    private final String to;
    private final TextMessageBody body;
    private final String msgId = UUID.randomUUID().toString();

    /**
     * Received messages can be built only inside this package, unlike the SDK's public
     * createReceiveMessage.
     */
    EMMessage(Direct direct, String to, String content) {
        this.direct = direct;
        this.to = to;
        this.body = new TextMessageBody(content);
    }

    public static EMMessage createTxtSendMessage(String content, String username) {
        return new EMMessage(Direct.SEND, username, content);
    }

    public String getTo() {
        return to;
    }

    public TextMessageBody getBody() {
        return body;
    }

    public String getMsgId() {
        return msgId;
    }
}
