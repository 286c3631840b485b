// Stand-in for the Baidu stats SDK: page statistics are not collected, so these record nothing.
package com.baidu.mobstat;

public class StatService {
    public static void onResume(Object page) {
    }

    public static void onPause(Object page) {
    }
}
