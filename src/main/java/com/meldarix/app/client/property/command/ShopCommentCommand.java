/*
 * One comment on a shop or post: who wrote it, their avatar path, the text and when it was
 * written. Equality and hashing both use authorId alone, so the two stay consistent for hash-based
 * sets and maps.
 */
package com.meldarix.app.client.property.command;

import java.util.Date;

/**
 * Equal when authorId is equal, so a comment holding only an author id finds that author's comment.
 */
public class ShopCommentCommand {
    private String authorId;
    private String authorName;
    private String path;//头像
    private String content;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShopCommentCommand)) return false;
        ShopCommentCommand that = (ShopCommentCommand) o;
        // A null authorId equals only another null authorId, so all comments with no author match
        // each other.
        return authorId != null ? authorId.equals(that.authorId) : that.authorId == null;
    }

    @Override
    public int hashCode() {
        // Zero for a null id keeps hashCode in step with equals, under which all null-author
        // comments are equal.
        return authorId != null ? authorId.hashCode() : 0;
    }
}
