// Stand-in for ShareSDK's QQ Zone platform: its user profile carries the avatar as figureurl_qq_1/2.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public class QZone extends Platform {
    public static final String NAME = "QZone";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected void putUserInfo(HashMap<String, Object> res) {
        // Both keys get the same icon, whereas QQ gives a small and a larger avatar.
        res.put("figureurl_qq_1", getDb().getUserIcon());
        res.put("figureurl_qq_2", getDb().getUserIcon());
    }
}
