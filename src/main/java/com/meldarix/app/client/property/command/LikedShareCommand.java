/*
 * Record that can be serialized, holding a topic's text, id, author name and avatar, creation date
 * and image paths behind getters and setters. ListResult wraps a list of them as an HTTP response.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

//我赞过的话题列表
public class LikedShareCommand implements Serializable {

    private String summary;//话题内容

    private String shareId;//话题ID
    private String shareAuthorName;//话题作者名
    /**
     * A Date is mutable and the getter returns the stored instance, so a caller that changes it
     * changes this record.
     */
    private Date shareDateCreated;//话题创建时间

    /**
     * Null until set; the setter stores the caller's list itself, so later changes to that list
     * show here.
     */
    private List<String> paths;//图片
    private String shareAuthorAvatar;//话题作者头像

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public String getShareAuthorName() {
        return shareAuthorName;
    }

    public void setShareAuthorName(String shareAuthorName) {
        this.shareAuthorName = shareAuthorName;
    }

    public Date getShareDateCreated() {
        return shareDateCreated;
    }

    public void setShareDateCreated(Date shareDateCreated) {
        this.shareDateCreated = shareDateCreated;
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public String getShareAuthorAvatar() {
        return shareAuthorAvatar;
    }

    public void setShareAuthorAvatar(String shareAuthorAvatar) {
        this.shareAuthorAvatar = shareAuthorAvatar;
    }

    public static class ListResult extends HttpModel<List<LikedShareCommand>> {
    }

}
