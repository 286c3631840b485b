/*
 * No-argument hook run after an operation finishes, such as a friend-list fetch or a dialog
 * confirmation.
 */
package com.meldarix.app.client.property.utils;

public interface CallBack {
    void call();
}
