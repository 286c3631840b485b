/*
 * Announcement record that can be serialized, with public fields; ItemResult is an HTTP response
 * carrying a list of them, and ListResult carries a single one.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;
import java.util.List;

public class AnnouncementCommand implements Serializable {
    public long id;//ID
    public String title;//主题
    public String content;//内容
    public long dateCreated;//创建时间
    public String author;//发布人
    public String[] paths;//图片路径
    public String type;//类型

    public static class ItemResult extends HttpModel<List<AnnouncementCommand>> {
    }

    public static class ListResult extends HttpModel<AnnouncementCommand> {
    }
}
