/*
 * One month of property fees: a month label, a total, a selection flag and the item charges that
 * make it up. ListResult wraps a list of months for the HTTP layer.
 */
package com.meldarix.app.client.property.command;

import com.meldarix.app.client.property.https.HttpModel;

import java.util.List;

//每月物业缴费
public class PropertyPaymentCommand {
    private String month;
    /**
     * Set directly, not summed from items here. For items of 120.5 and 30 it reads 150.5 only if
     * it was set to that.
     */
    private double totalValue;
    /**
     * Defaults to false and is only changed through setSelected.
     */
    private boolean selected;
    private List<PaymentCommand> items;

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public double getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(double totalValue) {
        this.totalValue = totalValue;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<PaymentCommand> getItems() {
        return items;
    }

    public void setItems(List<PaymentCommand> items) {
        this.items = items;
    }

    public static class ListResult extends HttpModel<List<PropertyPaymentCommand>> {
    }
}
