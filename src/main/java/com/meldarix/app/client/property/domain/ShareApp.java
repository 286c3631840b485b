/*
 * Lists the three share targets, each pairing a ShareSDK platform name with a label resource, the
 * Android package of the app involved and a resource naming that app.
 */
package com.meldarix.app.client.property.domain;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

import com.meldarix.app.client.property.R;

/**
 * A place to share to: the ShareSDK platform, its label, and the app it needs.
 */
public enum ShareApp {
    wechat(Wechat.NAME, R.string.share_app_wechat, "com.tencent.mm", R.string.share_app_wechat),
    /**
     * Here the label and the app name differ: the platform and label are QZone, while the package
     * and appNameRid point at QQ.
     */
    tencent_qq(QZone.NAME, R.string.share_app_qzone, "com.tencent.mobileqq", R.string.share_app_qq),
    weibo(SinaWeibo.NAME, R.string.share_app_weibo, "com.sina.weibo", R.string.share_app_weibo);

    private final String platformName;
    private final int labelRid;
    private final String packageName;
    private final int appNameRid;

    ShareApp(String platformName, int labelRid, String packageName, int appNameRid) {
        this.platformName = platformName;
        this.labelRid = labelRid;
        this.packageName = packageName;
        this.appNameRid = appNameRid;
    }

    public String getPlatformName() {
        return platformName;
    }

    public int getLabelRid() {
        return labelRid;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getAppNameRid() {
        return appNameRid;
    }
}
