/*
 * Adds no fields to PropertyCommand and can be serialized as its own type, with its own ItemResult
 * response wrapper.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;

public class PropertySolvedCommand extends PropertyCommand implements Serializable {

    public static class ItemResult extends HttpModel<PropertySolvedCommand> {
    }

}
