/*
 * Serializable record of a home's location parts and a picture path. HouseInfoResult is the HTTP
 * wrapper that carries one House.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.io.Serializable;

//房屋信息
public class House implements Serializable {
    /**
     * Every location part is held as text, so no numeric check or ordering is applied here.
     */
    private String buildNo;//楼号
    private String unitNo;//单元
    private String floorNo;//楼层
    private String houseNo;//房号
    private String picPath;//房产证照片

    public String getBuildNo() {
        return buildNo;
    }

    public void setBuildNo(String buildNo) {
        this.buildNo = buildNo;
    }

    public String getUnitNo() {
        return unitNo;
    }

    public void setUnitNo(String unitNo) {
        this.unitNo = unitNo;
    }

    public String getFloorNo() {
        return floorNo;
    }

    public void setFloorNo(String floorNo) {
        this.floorNo = floorNo;
    }

    public String getHouseNo() {
        return houseNo;
    }

    public void setHouseNo(String houseNo) {
        this.houseNo = houseNo;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public static class HouseInfoResult extends HttpModel<House> {
    }
}
