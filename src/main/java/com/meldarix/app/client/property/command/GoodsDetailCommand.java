package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;

//商品
public class GoodsDetailCommand implements Serializable {

    /**
     * Combines goods details with receiver, address and courier fields. Every field, price
     * included, is a string.
     */
    public String goodsName;//商品名称
    public String type;//商品类型
    public String goodsId;//商品的ID
    public String price;
    public String picturePath;//商品照片
    public String userName;//收货人
    public String userPhone;//收货人电话
    public String address;//地址
    public String remarks;//备注
    public String logisticsCompany;//快递公司名
    public String logisticsNo;//快递单号
    public String zipCode;//邮编

    //获取商品详情
    public static class ItemResult extends HttpModel<GoodsDetailCommand> {
    }
}
