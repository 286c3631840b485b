/*
 * Declares ViewScroll as an empty public class with no fields or methods.
 */
package com.meldarix.app.client.property.widget;

public class ViewScroll {
}
