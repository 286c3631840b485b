/*
 * Adds no fields to PropertyCommand; it is a distinct serializable type with its own ItemResult
 * response wrapper.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;

//物业问题
public class PropertyUnsolvedCommand extends PropertyCommand implements Serializable {

    public static class ItemResult extends HttpModel<PropertyUnsolvedCommand> {
    }

}
