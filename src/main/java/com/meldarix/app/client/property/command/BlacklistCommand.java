/*
 * Holds two lists of user id strings, one for each direction of hiding, and ItemResult wraps one
 * as an HTTP response. Equality and hash code come from both lists, so two instances are equal
 * when their lists hold equal ids in the same order.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BlacklistCommand implements Serializable {

    //我不让谁看我
    private List<String> myNotSeeIds;
    //谁不让我看他们
    private List<String> notSeeMeIds;

    /**
     * Both lists start empty, not null.
     */
    public BlacklistCommand() {
        myNotSeeIds = new ArrayList<>();
        notSeeMeIds = new ArrayList<>();
    }

    /**
     * Copies into new ArrayLists, so adding or removing ids on the copy leaves the source
     * unchanged; the id strings are shared, and a source with a null list makes this throw.
     */
    public BlacklistCommand(BlacklistCommand blacklistCommand) {
        myNotSeeIds = new ArrayList<>(blacklistCommand.myNotSeeIds);
        notSeeMeIds = new ArrayList<>(blacklistCommand.notSeeMeIds);
    }

    public List<String> getMyNotSeeIds() {
        return myNotSeeIds;
    }

    /**
     * The caller's list is stored as is, so the caller's later changes show here.
     */
    public void setMyNotSeeIds(List<String> myNotSeeIds) {
        this.myNotSeeIds = myNotSeeIds;
    }

    public List<String> getNotSeeMeIds() {
        return notSeeMeIds;
    }

    public void setNotSeeMeIds(List<String> notSeeMeIds) {
        this.notSeeMeIds = notSeeMeIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlacklistCommand)) return false;

        BlacklistCommand that = (BlacklistCommand) o;

        // Two null lists count as equal, and a null list never equals a non-null one.
        if (myNotSeeIds != null ? !myNotSeeIds.equals(that.myNotSeeIds) : that.myNotSeeIds != null) return false;
        if (notSeeMeIds != null ? !notSeeMeIds.equals(that.notSeeMeIds) : that.notSeeMeIds != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the two list hashes with the usual multiplier of 31, and a null list counts as
        // 0, matching equals.
        int result = myNotSeeIds != null ? myNotSeeIds.hashCode() : 0;
        result = 31 * result + (notSeeMeIds != null ? notSeeMeIds.hashCode() : 0);
        return result;
    }

    public static class ItemResult extends HttpModel<BlacklistCommand> {
    }

}
