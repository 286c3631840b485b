/*
 * Serializable property request that is both an HTTP payload through ItemResult and an ORMLite
 * table row, with every field marked @DatabaseField. Local rows are keyed by the generated pkId,
 * while the server id is only indexed. The author is stored as copied id, name, avatar path and
 * status, not as a linked object.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

//物业求助(维修/投诉)
public class PropertyCommand implements Serializable {

    /**
     * generatedId makes the database assign this key on insert; a new object holds 0 until then.
     */
    @DatabaseField(generatedId = true)
    private int pkId;
    /**
     * Indexed for lookups by id but not declared unique, so several rows can carry the same id.
     */
    @DatabaseField(index = true)
    private String id;
    /**
     * Persisted with the row and false by default; nothing in this class sets it.
     */
    @DatabaseField
    private boolean loadCompleted;

    @DatabaseField
    private String authorId;
    @DatabaseField
    private String authorName;
    @DatabaseField
    private String authorAvatarPath;
    /**
     * An enum from UserCommand. ORMLite stores enums by their constant name by default, so
     * renaming a constant stops old rows from mapping back.
     */
    @DatabaseField
    private UserCommand.HouseCheckStatus authorStatus;
    /**
     * Free text rather than an enum, so values outside the two listed are not rejected here.
     */
    @DatabaseField
    private String type;//REPAIR, COMPLAIN
    @DatabaseField
    private String content;
    @DatabaseField
    private String paths;//逗号分隔
    /**
     * createDate is a Date column while replyDate is a String column, so the two cannot be
     * compared without parsing replyDate.
     */
    @DatabaseField
    private Date createDate;
    @DatabaseField
    private String replyDate;//毫秒

    public int getPkId() {
        return pkId;
    }

    public void setPkId(int pkId) {
        this.pkId = pkId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isLoadCompleted() {
        return loadCompleted;
    }

    public void setLoadCompleted(boolean loadCompleted) {
        this.loadCompleted = loadCompleted;
    }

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

    public UserCommand.HouseCheckStatus getAuthorStatus() {
        return authorStatus;
    }

    public void setAuthorStatus(UserCommand.HouseCheckStatus authorStatus) {
        this.authorStatus = authorStatus;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPaths() {
        return paths;
    }

    public void setPaths(String paths) {
        this.paths = paths;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getReplyDate() {
        return replyDate;
    }

    public void setReplyDate(String replyDate) {
        this.replyDate = replyDate;
    }

    /**
     * The typed HTTP wrapper for a single request.
     */
    public static class ItemResult extends HttpModel<PropertyCommand> {
    }

    @Override
    public String toString() {
        // Prints only id, type and the two dates, leaving author and content out of logs.
        return "PropertyCommand{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", createDate=" + createDate +
                ", replyDate='" + replyDate + '\'' +
                '}';
    }
}
