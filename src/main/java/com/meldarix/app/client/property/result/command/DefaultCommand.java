/*
 * A response model that declares nothing beyond HttpModel.
 */
package com.meldarix.app.client.property.result.command;

import com.meldarix.app.client.property.https.HttpModel;

public class DefaultCommand extends HttpModel {
}
