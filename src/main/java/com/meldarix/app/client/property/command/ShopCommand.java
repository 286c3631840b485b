/*
 * Holds one nearby shop as received: identity, contact details, a logo and gallery images, a
 * grade, two counters and its comments, with ItemResult and ListResult wrapping one or many shops
 * in the reply envelope.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.util.Date;
import java.util.List;

//周边商家
public class ShopCommand {
    private String id;
    private String name;
    private String description;
    private String address;
    private String mobile;
    private String path;//logo
    private List<String> pathList;//最多4张
    /**
     * grade is an int, so it defaults to 0 when never set, unlike the String fields, which default
     * to null.
     */
    private int grade;
    /**
     * Both counts are kept as text, so they are shown as received and need parsing before any
     * arithmetic.
     */
    private String commentCount;
    private String callCount;
    private Date dateCreated;
    /**
     * Messages use ShopCommentCommand equality, so contains or remove on this list matches by
     * author id alone.
     */
    private List<ShopCommentCommand> messages;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<String> getPathList() {
        return pathList;
    }

    public void setPathList(List<String> pathList) {
        this.pathList = pathList;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public String getCallCount() {
        return callCount;
    }

    public void setCallCount(String callCount) {
        this.callCount = callCount;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public List<ShopCommentCommand> getMessages() {
        return messages;
    }

    public void setMessages(List<ShopCommentCommand> messages) {
        this.messages = messages;
    }

    /**
     * These subclasses let a Class token with a fixed data type be handed to
     * HttpModel.getNetworkError or getContentEmpty, which instantiate it reflectively.
     */
    public static class ItemResult extends HttpModel<ShopCommand> {
    }

    public static class ListResult extends HttpModel<List<ShopCommand>> {
    }
}
