/*
 * Mutable bean for a settings row: the label text, the preference key it maps to, and whether the
 * switch is on.
 */
package com.meldarix.app.client.property.ui.value;

/**
 * One switch row of the settings list, stored in the preferences under prefKey.
 */
public class SettingItem {

    /**
     * The label shown for the row.
     */
    private String content;
    private String prefKey;
    /**
     * False until setOn is called, so a fresh item reads as switched off.
     */
    private boolean on;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPrefKey() {
        return prefKey;
    }

    public void setPrefKey(String prefKey) {
        this.prefKey = prefKey;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }
}
