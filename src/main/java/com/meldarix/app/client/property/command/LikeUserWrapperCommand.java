/*
 * Wraps one UserCommand author, and equality and hash code pass straight to that author. Two
 * wrappers are equal when their authors are equal or both null, so collections of wrappers behave
 * as collections of authors.
 */
package com.meldarix.app.client.property.command;

import java.io.Serializable;

//点赞用户
public class LikeUserWrapperCommand implements Serializable {

    private UserCommand author;

    public UserCommand getAuthor() {
        return author;
    }

    public void setAuthor(UserCommand author) {
        this.author = author;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LikeUserWrapperCommand)) return false;

        LikeUserWrapperCommand that = (LikeUserWrapperCommand) o;

        if (author != null ? !author.equals(that.author) : that.author != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null author hashes to 0, matching equals, which treats two null authors as equal.
        return author != null ? author.hashCode() : 0;
    }
}
