/*
 * Feed entry that can be serialized, with public fields for event type, author, community and
 * creation time. ActivityCommandResult wraps a list of entries as an HTTP response.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;
import java.util.List;

//动态条目
public class DynamicCommand implements Serializable {

    public String dynamicEventType;
    public String nickname;
    public String authorAvatarPath;

    public int userId;

    public int community;
    public String t;
    public String id;//活动ID
    public long dateCreated;

    /**
     * KNOCK and OPEN have the same three fields; SHARE and COMMENT each hold content plus a string
     * id; none of the four is declared Serializable.
     */
    public static class KNOCK {
        public int id;
        public String avatarPath;
        public String nickname;

    }

    public static class OPEN {
        public int id;
        public String avatarPath;
        public String nickname;
    }

    public static class SHARE {
        public String content;
        public String id;//话题ID

    }


    public static class COMMENT {

        public String content;
        public String id;//活动ID
    }

    public static class ActivityCommandResult extends HttpModel<List<DynamicCommand>> {
    }


}
