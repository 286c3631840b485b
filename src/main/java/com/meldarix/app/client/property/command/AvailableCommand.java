/*
 * Holds two string values, available and changed, with getters and setters; ItemResult wraps one
 * instance as the typed payload of an HttpModel response.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;

public class AvailableCommand implements Serializable {

    private String available;
    private String changed;

    public String getAvailable() {
        return available;
    }

    public void setAvailable(String available) {
        this.available = available;
    }

    public String getChanged() {
        return changed;
    }

    public void setChanged(String changed) {
        this.changed = changed;
    }

    public static class ItemResult extends HttpModel<AvailableCommand> implements Serializable {
    }

}
