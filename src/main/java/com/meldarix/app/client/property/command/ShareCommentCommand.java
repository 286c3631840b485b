/*
 * A serializable comment on a share. It holds the commenting user, a second user in byAuthor, the
 * text and the share id. The three-argument constructor fills everything but shareId, so callers
 * that need the share link must call setShareId afterwards.
 */
package com.meldarix.app.client.property.command;

import java.io.Serializable;

public class ShareCommentCommand implements Serializable{
	/**
	 * shareId is left null.
	 */
	public ShareCommentCommand(UserCommand author, UserCommand byAuthor, String commentContent) {
		this.author = author;
		this.byAuthor = byAuthor;
		this.commentContent = commentContent;
	}

	/**
	 * Leaves every field null, for code that fills the object through setters.
	 */
	public ShareCommentCommand() {
	}

	public UserCommand getAuthor() {
		return author;
	}

	public void setAuthor(UserCommand author) {
		this.author = author;
	}

	public UserCommand getByAuthor() {
		return byAuthor;
	}

	public void setByAuthor(UserCommand byAuthor) {
		this.byAuthor = byAuthor;
	}

	public String getCommentContent() {
		return commentContent;
	}

	public void setCommentContent(String commentContent) {
		this.commentContent = commentContent;
	}

	public String getShareId() {
		return shareId;
	}

	public void setShareId(String shareId) {
		this.shareId = shareId;
	}

	private UserCommand author;
	private UserCommand byAuthor;
	private String commentContent;
	private String shareId;
}
