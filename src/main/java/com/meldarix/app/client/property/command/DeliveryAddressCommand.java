/*
 * Delivery address record with public string fields, returned inside ItemResult; it is the only
 * class here that is not Serializable.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

//送货地址
public class DeliveryAddressCommand {

    public String id;//ID
    public String name;//接收人
    public String phone;//电话
    public String zipCode;//邮编
    public String address;//地址

    //获取用户送货地址
    public static class ItemResult extends HttpModel<DeliveryAddressCommand> {
    }
}
