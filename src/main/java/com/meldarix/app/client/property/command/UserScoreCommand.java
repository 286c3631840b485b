/*
 * Holds a user's score as a String, and ItemResult binds HttpModel to one score.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;

public class UserScoreCommand implements Serializable {

    public String score;

    public static class ItemResult extends HttpModel<UserScoreCommand> {
    }
}
