/*
 * Lists three image actions: add, hide and display.
 */
package com.meldarix.app.client.property.activity;

public enum  ImgAction { add, hide,display }
