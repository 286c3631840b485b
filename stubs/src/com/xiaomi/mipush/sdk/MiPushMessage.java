// Stand-in for the Xiaomi push SDK: a received push message (content, description, extras).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {
    private String content;
    private String description;
    private HashMap<String, String> extra = new HashMap<>();

    /**
     * With no setContent here, unlike Xiaomi's MiPushMessage, content stays null unless
     * deserialized.
     */
    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, String> extra) {
        this.extra = new HashMap<>(extra);
    }
}
