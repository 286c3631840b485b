/*
 * One named charge and its amount, listed inside a monthly payment. Because the amount is a
 * double, sums over several items can carry rounding error.
 */
package com.meldarix.app.client.property.command;

//缴费项目
public class PaymentCommand {
    private String item;
    private double value;

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
