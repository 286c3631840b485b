/*
 * A serializable task entry with public fields, where integral and experience are strings, not
 * numbers. ListResult is the HttpModel response type for a list of tasks.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;
import java.util.List;

public class TaskWallCommand implements Serializable {
    public String name;
    public String picture;
    public String integral;
    public String experience;

    public boolean complete;

    public static class ListResult extends HttpModel<List<TaskWallCommand>> {
    }
}
