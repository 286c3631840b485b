/*
 * A serializable record with public title and long date fields. ItemResult is the HttpModel
 * response type that carries a list of them.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;
import java.util.List;

public class SystemMessageCommand implements Serializable {
    public String title;
    public long date;

    public static class ItemResult extends HttpModel<List<SystemMessageCommand>> {
    }
}
