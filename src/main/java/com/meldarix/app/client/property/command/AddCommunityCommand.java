/*
 * Has no fields; its nested ItemResult gives the add response an HttpModel type to be read into.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

//添加结果, data不读取
public class AddCommunityCommand {

    public static class ItemResult extends HttpModel<AddCommunityCommand> {
    }
}
