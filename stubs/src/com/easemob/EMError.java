// Stand-in for the easemob chat SDK: error codes passed to callbacks and listeners.
package com.easemob;

public class EMError {
    public static final int INVALID_PASSWORD_USERNAME = -1005;
    public static final int CONNECTION_CONFLICT = -1014;
}
