/*
 * Experience and rank record that can be serialized, returned as the payload of ExpCommandResult,
 * an HttpModel subclass.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;

public class ExpCommand implements Serializable {
    public int experience;
    public int rank;
    public boolean isShow;//是否展示等级
    public int upValue;

    public static class ExpCommandResult extends HttpModel<ExpCommand> {
    }
}
