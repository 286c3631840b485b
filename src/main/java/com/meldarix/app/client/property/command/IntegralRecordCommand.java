/*
 * Record that can be serialized, whose fields, date and quantity included, are all strings;
 * ListResult wraps a list of them as an HttpModel payload.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;
import java.util.List;

public class IntegralRecordCommand implements Serializable {

    public String userId;//用户ID
    public String dateCreated;//时间
    public String type;//类型
    public String number;//数量
    public String ordersId;//订单号


    public static class ListResult extends HttpModel<List<IntegralRecordCommand>> {
    }

}
