/*
 * Holds a comment count with an avatar path and a status string behind getters and setters;
 * ItemResult wraps one as an HTTP response.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;

//未解决的评论
public class PropertyCommentCountCommand implements Serializable {


    /**
     * The count is 0 until set, while the avatar path and status stay null.
     */
    private long commentCount;
    private String authorPath;//头像地址
    private String status;//状态

    public long getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(long commentCount) {
        this.commentCount = commentCount;
    }

    public String getAuthorPath() {
        return authorPath;
    }

    public void setAuthorPath(String authorPath) {
        this.authorPath = authorPath;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public static class ItemResult extends HttpModel<PropertyCommentCountCommand> {
    }
}
