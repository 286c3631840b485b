/*
 * A shared post. Its ORMLite-annotated fields are stored locally: a generated pkId, the indexed
 * server id, and paths as a serialized blob. authorStatus, favorites, comments, expandComment, the
 * two counts and dayAndMonth have no annotation, so they are never stored. The liked flag can be
 * derived from favorites with setLiked() against PropertyApplication.currentUser. equals and
 * hashCode use only id. ListResult and ItemResult are the HttpModel response types for lists and
 * single posts.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.https.HttpModel;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShareCommand implements Serializable {
    public String getDayAndMonth() {
        return dayAndMonth;
    }

    public void setDayAndMonth(String dayAndMonth) {
        this.dayAndMonth = dayAndMonth;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getPkId() {
        return pkId;
    }

    public void setPkId(int pkId) {
        this.pkId = pkId;
    }


    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public boolean isLiked() {
        return liked;
    }

    /**
     * Sets liked only when some favorite's author id equals the current user's id, stopping at the
     * first match. It never clears the flag, so a false result needs setLiked(false) first.
     * favorites must be non-null or the loop throws NullPointerException.
     */
    public void setLiked() {
        for (LikeUserWrapperCommand likeUserWrapperCommand : favorites) {
            if (PropertyApplication.currentUser.getId().equals(likeUserWrapperCommand.getAuthor().getId())) {
                liked = true;
                break;
            }
        }
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isLoadCompleted() {
        return isLoadCompleted;
    }

    public void setLoadCompleted(boolean isLoadCompleted) {
        this.isLoadCompleted = isLoadCompleted;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public List<String> getPaths() {
        return paths;
    }

    /**
     * Copies into a new ArrayList because the field is declared ArrayList for serialized storage;
     * later changes to the caller's list do not reach this object, and null stays null.
     */
    public void setPaths(List<String> paths) {
        this.paths = paths == null ? null : new ArrayList<String>(paths);
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getAuthorNickname() {
        return authorNickname;
    }

    public void setAuthorNickname(String authorNickname) {
        this.authorNickname = authorNickname;
    }

    public String getAuthorAvatarPath() {
        return authorAvatarPath;
    }

    public void setAuthorAvatarPath(String authorAvatarPath) {
        this.authorAvatarPath = authorAvatarPath;
    }

    public UserCommand.HouseCheckStatus getAuthorStatus() {
        return authorStatus;
    }

    public void setAuthorStatus(UserCommand.HouseCheckStatus authorStatus) {
        this.authorStatus = authorStatus;
    }

    /**
     * Local row key generated by the database; it is separate from the server id used by equals.
     */
    @DatabaseField(generatedId = true)
    private int pkId;


    @DatabaseField
    private String lat;
    @DatabaseField
    private String lng;
    @DatabaseField
    private String address;

    @DatabaseField
    private boolean isLoadCompleted;
    @DatabaseField
    private boolean liked;


    /**
     * Indexed so lookups of stored posts by server id avoid a full scan.
     */
    @DatabaseField(index = true)
    private String id;
    @DatabaseField
    private String content;
    @DatabaseField
    private Date dateCreated;
    @DatabaseField
    private String tag;
    /**
     * Stored as one serialized value, which is why the field is the concrete Serializable
     * ArrayList.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> paths;
    @DatabaseField
    private String authorId;
    @DatabaseField
    private String authorNickname;
    @DatabaseField
    private String authorAvatarPath;

    /**
     * Not annotated, so it is not stored and must be set again after loading from the database.
     */
    private UserCommand.HouseCheckStatus authorStatus;

    @SuppressWarnings("UnusedDeclaration")
    public List<LikeUserWrapperCommand> getFavorites() {
        return favorites;
    }

    public void setFavorites(List<LikeUserWrapperCommand> favorites) {
        this.favorites = favorites;
    }

    public List<ShareCommentCommand> getComments() {
        return comments;
    }

    public void setComments(List<ShareCommentCommand> comments) {
        this.comments = comments;
    }

    public boolean isExpandComment() {
        return expandComment;
    }

    public void setExpandComment(boolean expandComment) {
        this.expandComment = expandComment;
    }


    public static class ListResult extends HttpModel<List<ShareCommand>> implements Serializable{
    }

    public static class ItemResult extends HttpModel<ShareCommand> {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof ShareCommand) {
            ShareCommand other = (ShareCommand) o;
            // Compares id alone, so two copies of a post with different like counts are equal; a
            // null id on this object throws NullPointerException.
            return id.equals(other.id);
        } else {
            return false;
        }
    }


    @Override
    public int hashCode() {
        // Uses id alone, matching equals; a null id throws NullPointerException.
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Prints only the server-side content fields, leaving out pkId, location, like state and
        // counts.
        return "ShareCommand{" +
                "id='" + id + '\'' +
                ", content='" + content + '\'' +
                ", dateCreated='" + dateCreated + '\'' +
                ", tag='" + tag + '\'' +
                ", paths='" + paths + '\'' +
                ", authorId='" + authorId + '\'' +
                ", authorNickname='" + authorNickname + '\'' +
                ", authorAvatarPath='" + authorAvatarPath + '\'' +
                '}';
    }


    /**
     * setLiked() scans this list; it is not stored, so a post loaded from the database has null
     * favorites until set.
     */
    private List<LikeUserWrapperCommand> favorites;
    private List<ShareCommentCommand> comments;
    private boolean expandComment;

    private int likeCount;
    private int commentCount;

    /**
     * Not stored and not derived from dateCreated anywhere in this class, so it must be set
     * explicitly.
     */
    private String dayAndMonth;
}
