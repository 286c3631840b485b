/*
 * Subclasses HttpModel without a type argument and adds no members.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

public class RegisterCommand extends HttpModel {
}
