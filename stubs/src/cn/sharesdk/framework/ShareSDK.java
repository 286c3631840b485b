// Stand-in for ShareSDK's entry point: one Platform object per platform name.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
    private static final Map<String, Platform> platforms = new HashMap<>();

    static {
        for (Platform platform : new Platform[]{new Wechat(), new QZone(), new SinaWeibo()}) {
            platforms.put(platform.getName(), platform);
        }
    }

    public static void initSDK(Context context) {
        // nothing to load: the platforms are built in
    }

    public static void stopSDK(Context context) {
        // nothing to release
    }

    public static Platform getPlatform(Context context, String name) {
        return getPlatform(name);
    }

    public static Platform getPlatform(String name) {
        return platforms.get(name);
    }

    public static void removeCookieOnAuthorize(boolean remove) {
        // no web authorization page, so no cookies to remove
    }
}
