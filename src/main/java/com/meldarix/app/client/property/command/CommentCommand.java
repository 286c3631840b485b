/*
 * Serializable holder for one comment: its author, text, creation time, a solved flag and a nested
 * list of CommentCommands. Replies are the same type, so they form a tree of any depth.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.domain.User;

import java.io.Serializable;
import java.util.List;

//求助的评论, commentCommands为回复
public class CommentCommand implements Serializable {
    private String id;
    private User author;
    private String commentContent;
    /**
     * Kept as a String, unlike the Date fields in other records, so callers must parse it before
     * doing arithmetic on it.
     */
    private String dateCreated;//毫秒
    private boolean markSolved;
    /**
     * Null when unset, because nothing here creates an empty list; walk it with a null check.
     */
    private List<CommentCommand> commentCommands;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public boolean isMarkSolved() {
        return markSolved;
    }

    public void setMarkSolved(boolean markSolved) {
        this.markSolved = markSolved;
    }

    public List<CommentCommand> getCommentCommands() {
        return commentCommands;
    }

    public void setCommentCommands(List<CommentCommand> commentCommands) {
        this.commentCommands = commentCommands;
    }
}
