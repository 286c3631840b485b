/*
 * Pair of int counts that can be serialized, delivered as the payload of ItemResult, an HttpModel
 * subclass.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;

//茉莉聊天
public class MolinTalkCommand implements Serializable {


    public int userCount;//回答份数
    public int themeCount;//提问份数

    public static class ItemResult extends HttpModel<MolinTalkCommand> {
    }

}
