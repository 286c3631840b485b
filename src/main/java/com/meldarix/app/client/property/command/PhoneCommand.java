/*
 * Serializable directory entry holding an id, a group name, a contact name, a number, an address
 * and a note, plus a showGroup flag. ListResult wraps a list of entries for the HTTP layer.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;
import java.util.List;

//便民电话
public class PhoneCommand implements Serializable {
    private String id;
    private String groupName;
    private String name;
    /**
     * Held as a String, so no format check is applied here.
     */
    private String mobile;
    private String address;
    private String description;//备注
    /**
     * Defaults to false. It is an independent field set by whoever fills the list, not something
     * derived from groupName here.
     */
    private boolean showGroup;//是否显示分组标题

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isShowGroup() {
        return showGroup;
    }

    public void setShowGroup(boolean showGroup) {
        this.showGroup = showGroup;
    }

    public static class ListResult extends HttpModel<List<PhoneCommand>> {
    }
}
