/*
 * Holds one text value through a getter and setter.
 */
package com.meldarix.app.client.property.ui.value;

public class AboutAppItem {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
