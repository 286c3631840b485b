/*
 * Goods list entry that can be serialized; its fields, price and stock included, are all strings,
 * so no numeric checks happen here. ItemResult wraps a list of them as an HTTP response.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;
import java.util.List;

//商品
public class GoodsCommand implements Serializable {
    public String id;//商品的ID
    public String picturePath;//商品相册
    public String name;//商品名称
    public String price;//价格
    public String type;//商品类型
    public String stock;//库存
    public String code;//商品编号

    //获取商品列表
    public static class ItemResult extends HttpModel<List<GoodsCommand>> {
    }


}
