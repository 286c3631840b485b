/*
 * A comment on a property request, holding the author's id, name and avatar path plus the text and
 * creation date. PropertyCommentAdapter shows it in item_brief rows. It does not implement
 * Serializable, and ItemResult and ListResult wrap one comment or a list of them.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.util.Date;
import java.util.List;

//物业求助的评论
public class PropertyCommentCommand {
    /**
     * The author's details are copied into the comment as plain strings rather than held as a User
     * object.
     */
    private String authorId;
    private String authorName;
    private String authorAvatarPath;
    private String content;
    /**
     * Must be set before the comment is shown, because BriefAdapter.fill calls getTime on it.
     */
    private Date dateCreated;

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorAvatarPath() {
        return authorAvatarPath;
    }

    public void setAuthorAvatarPath(String authorAvatarPath) {
        this.authorAvatarPath = authorAvatarPath;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public static class ItemResult extends HttpModel<PropertyCommentCommand> {
    }

    public static class ListResult extends HttpModel<List<PropertyCommentCommand>> {
    }
}
