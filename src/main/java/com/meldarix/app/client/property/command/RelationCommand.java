/*
 * Holds a comment on a share. ORMLite stores every annotated field in a row with a
 * database-generated id, and commentAuthor has no annotation, so it is never stored. equals and
 * hashCode look only at commentId, so two rows with different ids but the same commentId count as
 * one element in sets and maps. ListResult is the HttpModel response type for a list of these
 * records.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RelationCommand implements Serializable {
	public String getCommentAuthor() {
		return commentAuthor;
	}

	public void setCommentAuthor(String commentAuthor) {
		this.commentAuthor = commentAuthor;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public String getCommentContent() {
		return commentContent;
	}

	public void setCommentContent(String commentContent) {
		this.commentContent = commentContent;
	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getShareId() {
		return shareId;
	}

	public void setShareId(String shareId) {
		this.shareId = shareId;
	}

	public Date getDateCommented() {
		return dateCommented;
	}

	public void setDateCommented(Date dateCommented) {
		this.dateCommented = dateCommented;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public String getCommentAuthorNickname() {
		return commentAuthorNickname;
	}

	public void setCommentAuthorNickname(String commentAuthorNickname) {
		this.commentAuthorNickname = commentAuthorNickname;
	}

	public String getCommentAuthorAvatar() {
		return commentAuthorAvatar;
	}

	public void setCommentAuthorAvatar(String commentAuthorAvatar) {
		this.commentAuthorAvatar = commentAuthorAvatar;
	}

	/**
	 * Not annotated, so ORMLite never stores it and toString leaves it out.
	 */
	private String commentAuthor;

	/**
	 * Filled in by the database on insert; an unsaved instance keeps the int default 0.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String shareContent;
	@DatabaseField
	private String commentContent;
	@DatabaseField
	private String commentId;
	@DatabaseField
	private String shareId;
	@DatabaseField
	private Date dateCommented;
	@DatabaseField
	private boolean read;
	@DatabaseField
	private String commentAuthorNickname;
	@DatabaseField
	private String commentAuthorAvatar;

	/**
	 * Hashes commentId alone with seeds 17 and 31, which keeps it consistent with equals; a null
	 * commentId is accepted.
	 */
	@Override
	public int hashCode() {

		return new HashCodeBuilder(17, 31).append(commentId).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {

		// The instanceof test also rejects null before the cast.
		if (!(obj instanceof RelationCommand))
			return false;

		if (obj == this)
			return true;

		RelationCommand rhs = (RelationCommand) obj;
		// EqualsBuilder treats two null commentIds as equal, so two unsaved comments without ids
		// match each other.
		return new EqualsBuilder().append(this.commentId, rhs.commentId).isEquals();
	}

	@Override
	public String toString() {
		return "RelationCommand{" +
				"id=" + id +
				", shareContent='" + shareContent + '\'' +
				", commentContent='" + commentContent + '\'' +
				", commentId='" + commentId + '\'' +
				", shareId='" + shareId + '\'' +
				", dateCommented=" + dateCommented +
				", read=" + read +
				", commentAuthorNickname='" + commentAuthorNickname + '\'' +
				", commentAuthorAvatar='" + commentAuthorAvatar + '\'' +
				'}';
	}

	public static class ListResult extends HttpModel<List<RelationCommand>> {
	}
}
