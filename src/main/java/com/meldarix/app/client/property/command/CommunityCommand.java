/*
 * Serializable record of a community: its id, name, address, city, a code and a member count.
 * ItemResult and ListResult are the typed HTTP wrappers for one community or a list of them, and
 * AutoCompleteAdapter shows the name.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;
import java.util.List;

//小区
public class CommunityCommand implements Serializable {
    /**
     * A boxed Integer, so it is null when unset, unlike the primitive fields below that default to
     * zero.
     */
    private Integer communityId;
    private String name;
    private String address;
    private String city;
    private long airCode;//空气质量城市代码
    private int usersCount;//小区人数

    public Integer getCommunityId() {
        return communityId;
    }

    public void setCommunityId(Integer communityId) {
        this.communityId = communityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public long getAirCode() {
        return airCode;
    }

    public void setAirCode(long airCode) {
        this.airCode = airCode;
    }

    public int getUsersCount() {
        return usersCount;
    }

    public void setUsersCount(int usersCount) {
        this.usersCount = usersCount;
    }

    public static class ItemResult extends HttpModel<CommunityCommand> {
    }

    /**
     * Naming the generic type in a subclass keeps List<CommunityCommand> available through
     * reflection, which a bare HttpModel instance would lose to erasure.
     */
    public static class ListResult extends HttpModel<List<CommunityCommand>> {
    }
}
