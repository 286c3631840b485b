/*
 * Holds the result of a version check: a hasLatest flag and an update message. toString, equals
 * and hashCode all use both fields.
 */
package com.meldarix.app.client.property.command;

public class VersionCommand {
    private Boolean hasLatest;
    private String updateMessage;

    public Boolean getHasLatest() {
        return hasLatest;
    }

    public void setHasLatest(Boolean hasLatest) {
        this.hasLatest = hasLatest;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public void setUpdateMessage(String updateMessage) {
        this.updateMessage = updateMessage;
    }

    @Override
    public String toString() {
        return "VersionCommand{" +
                "hasLatest=" + hasLatest +
                ", updateMessage='" + updateMessage + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VersionCommand)) return false;
        VersionCommand that = (VersionCommand) o;
        if (!hasLatest.equals(that.hasLatest)) return false;
        if (!updateMessage.equals(that.updateMessage)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the two fields with the usual 31 multiplier. With hasLatest true, whose Boolean
        // hash is 1231, the result is 1231 * 31 + updateMessage.hashCode().
        int result = hasLatest.hashCode();
        result = 31 * result + updateMessage.hashCode();
        return result;
    }
}
