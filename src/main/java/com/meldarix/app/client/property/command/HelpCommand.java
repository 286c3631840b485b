/*
 * Serializable help post holding its author, text, an image path string, a date, the comments
 * under it and a separately held solved comment. ListResult and ItemResult are the typed HTTP
 * wrappers for a list of posts or a single post.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.domain.User;
import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

//邻里求助
public class HelpCommand implements Serializable {
    private String id;
    private User author;
    private String content;
    /**
     * One String rather than a list; this class never splits it, and it is null until set.
     */
    private String imagePaths;//逗号分隔
    private Date date;
    /**
     * Each comment may carry its own replies in getCommentCommands, so a full walk has to recurse.
     */
    private List<CommentCommand> commandList;
    /**
     * A separate reference, not an index into commandList, and nothing here checks that it appears
     * in that list; it stays null until set.
     */
    private CommentCommand solvedComment;//被标记为解决的评论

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

    public List<CommentCommand> getCommandList() {
        return commandList;
    }

    public void setCommandList(List<CommentCommand> commandList) {
        this.commandList = commandList;
    }

    public CommentCommand getSolvedComment() {
        return solvedComment;
    }

    public void setSolvedComment(CommentCommand solvedComment) {
        this.solvedComment = solvedComment;
    }

    public static class ListResult extends HttpModel<List<HelpCommand>> {
    }

    public static class ItemResult extends HttpModel<HelpCommand> {
    }
}
