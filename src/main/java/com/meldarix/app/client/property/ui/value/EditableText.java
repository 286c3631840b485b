/*
 * Mutable bean of one string and three ints. Because it is Serializable, it can be put into an
 * Intent or Bundle as a single extra.
 */
package com.meldarix.app.client.property.ui.value;

import java.io.Serializable;

/**
 * The text handed to EditTextActivity and back: its value, the label resource, the maximum length
 * and the id of the row that asked for it.
 */
public class EditableText implements Serializable {

    private String value;
    private int tagRid;
    /**
     * Stored as given; nothing here checks value against it.
     */
    private int max;
    /**
     * Lets the receiver tell which row a returned value belongs to when several rows share the
     * same editor.
     */
    private int layoutId;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getTagRid() {
        return tagRid;
    }

    public void setTagRid(int tagRid) {
        this.tagRid = tagRid;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }
}
