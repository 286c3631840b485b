/*
 * Carries no state of its own and only groups two HttpModel response types, one for a list of
 * strings and one for a single string.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.util.List;

public class StringCommand {
    public static class ListResult extends HttpModel<List<String>> {
    }

    public static class ItemResult extends HttpModel<String> {
    }
}
