package com.meldarix.app.client.property;

/**
 *		生产版
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;

}
