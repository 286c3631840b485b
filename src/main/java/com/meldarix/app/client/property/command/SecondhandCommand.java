/*
 * Holds one second-hand item post as the server returns it: the author, whether it offers or seeks
 * the item, its text, price and contact, a sold flag, image paths and a message thread. Plain
 * getters and setters carry every field, and the nested result classes wrap one post or a list of
 * posts in the common reply envelope.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.util.Date;
import java.util.List;

//二手物品
public class SecondhandCommand {
    private String id;
    private String userId;
    private String authorNickname;
    private String authorAvatarPath;
    private String type;//SELL, BUY
    private String name;
    private String description;
    /**
     * Price is kept as text exactly as received, so no number parsing or rounding happens here.
     */
    private String price;
    private String contact;
    private boolean deal;//已成交
    private Date dateCreated;
    /**
     * Each entry is one image path; the field is never initialised here, so it stays null until
     * setImgPath is called.
     */
    private List<String> imgPath;
    private List<Comment> messages;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public boolean isDeal() {
        return deal;
    }

    public void setDeal(boolean deal) {
        this.deal = deal;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public List<String> getImgPath() {
        return imgPath;
    }

    public void setImgPath(List<String> imgPath) {
        this.imgPath = imgPath;
    }

    public List<Comment> getMessages() {
        return messages;
    }

    public void setMessages(List<Comment> messages) {
        this.messages = messages;
    }

    /**
     * A concrete subclass that fixes the type argument; HttpModel.create builds replies through
     * newInstance, so these must stay static with a public no-argument constructor.
     */
    public static class ItemResult extends HttpModel<SecondhandCommand> {
    }

    public static class ListResult extends HttpModel<List<SecondhandCommand>> {
    }

    //留言, byName为被回复人
    public static class Comment extends ShopCommentCommand {
        /**
         * Comments inherit equality from ShopCommentCommand, which compares only authorId, so
         * byName plays no part: two messages by the same author replying to different people are
         * equal, and a list lookup finds the first of them.
         */
        private String byName;

        public String getByName() {
            return byName;
        }

        public void setByName(String byName) {
            this.byName = byName;
        }
    }
}
