/*
 * Serializable notice holding a title, text, an image path string and a date. ListResult is the
 * typed HTTP wrapper for a list of notices.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

//通知
public class NoticeCommand implements Serializable {
    private String title;
    private String content;
    /**
     * Kept as one String; this class does not split it.
     */
    private String imagePaths;//逗号分隔
    /**
     * getDate returns this same mutable Date object, so changing it changes the notice.
     */
    private Date date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImagePaths() {
        return imagePaths;
    }

    public void setImagePaths(String imagePaths) {
        this.imagePaths = imagePaths;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public static class ListResult extends HttpModel<List<NoticeCommand>> {
    }
}
