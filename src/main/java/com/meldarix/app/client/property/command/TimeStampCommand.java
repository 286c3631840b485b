/*
 * Holds four long timestamps that ORMLite stores in one row keyed by a generated pkId. Any
 * timestamp never set reads as 0. Both property fields start with a capital letter, so their
 * setters assign without this, because the parameter names differ only in case.
 */
package com.meldarix.app.client.property.command;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class TimeStampCommand implements Serializable{

	/**
	 * Generated by the database on insert; 0 until the row is saved.
	 */
	@DatabaseField(generatedId = true)
	private int pkId;

    /**
     * The capital letter is part of the field name, which ORMLite uses as the column name unless
     * told otherwise, so renaming the field changes the stored column.
     */
    @DatabaseField
    private long PropertySolvedTimestamp;

    @DatabaseField
    private long PropertyUnsolvedTimestamp;

    @DatabaseField
    private long shareTimestamp;

    @DatabaseField
    private long friendRequestTimestamp;

    public long getPropertySolvedTimestamp() {
        return PropertySolvedTimestamp;
    }

    public void setPropertySolvedTimestamp(long propertySolvedTimestamp) {
        PropertySolvedTimestamp = propertySolvedTimestamp;
    }

    public long getPropertyUnsolvedTimestamp() {
        return PropertyUnsolvedTimestamp;
    }

    public void setPropertyUnsolvedTimestamp(long propertyUnsolvedTimestamp) {
        PropertyUnsolvedTimestamp = propertyUnsolvedTimestamp;
    }

    public int getPkId() {
        return pkId;
    }

    public void setPkId(int pkId) {
        this.pkId = pkId;
    }

    public long getShareTimestamp() {
        return shareTimestamp;
    }

    public void setShareTimestamp(long shareTimestamp) {
        this.shareTimestamp = shareTimestamp;
    }

    public long getFriendRequestTimestamp() {
        return friendRequestTimestamp;
    }

    public void setFriendRequestTimestamp(long friendRequestTimestamp) {
        this.friendRequestTimestamp = friendRequestTimestamp;
    }
}
