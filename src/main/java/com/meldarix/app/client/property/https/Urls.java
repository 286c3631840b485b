/*
 * Builds every address the app calls as strings fixed once at class load. Each root address goes
 * through at, which keeps the built-in address unless the property.server system property is set,
 * and then uses that server plus a short path instead. The endpoint constants are BASE_URL plus a
 * relative path, so they follow whatever BASE_URL resolved to. Declaration order matters: at reads
 * SERVER, and if SERVER were declared below the fields that call at, it would still be null then
 * and every address would silently fall back to the built-in one.
 */
package com.meldarix.app.client.property.https;

/**
 * Abstract with only static members, so nothing in it needs an instance. Some constants are format
 * strings: BAIDU_MAP takes two strings and then three integers for width, height and zoom, and
 * DEMAND_ITEM takes one string for its file name. HELP and HELP_DETAIL resolve to the same
 * address, so changing one path does not move the other. USER_LOGIN and LOGOUT lack the .json
 * suffix that the other endpoints carry.
 */
public abstract class Urls {

    // The system property "property.server" (e.g. http://127.0.0.1:8080/) points every address at one server
    private static final String SERVER = System.getProperty("property.server");

    /**
     * Returns the address unchanged when the property is unset, and otherwise joins SERVER and
     * path with no separator, so the property value must end in a slash. For example, with SERVER
     * set to S ending in "/", BASE_URL becomes S + "1.0.5/" and ANNOUNCEMENT_URL becomes S +
     * "1.0.5/announcements.json"; without the trailing slash the two parts run together.
     */
    private static String at(String address, String path) {
        // Query text inside a path survives the override: the weather path still ends in
        // "?cityName=" so callers can append the city name directly, and the map path keeps its
        // format placeholders. The override is all or nothing, because every call shares one
        // SERVER, so the external map and weather addresses also move to that server.
        return SERVER == null ? address : SERVER + path;
    }

    //前缀地址 正式
    public static final String BASE_URL = at("https://app.propertyhub.example/1.0.5/", "1.0.5/");

    //上传图片结合用户管理类接口前缀地址
    public static final String IMAGE_PREFIX = at("http://image.propertyhub.example/", "image/");

    // App升级地址
    public static final String UPDATE_URL = at("https://www.propertyhub.example/version", "version");
    /**
     * Paired with UPDATE_URL, and both go through at, so under an override the version check and
     * the package download both go to the one server, under "version" and "apk/property.apk".
     */
    public static final String APK_ADDRESS = at("https://www.propertyhub.example/apk/property.apk", "apk/property.apk");
    //百度静态地图api接收参数
    //百度坐标
    //图片大小
    public static final String BAIDU_MAP = at("http://api.map.baidu.com/staticimage?center=%s&markers=%s&width=%d&height=%d&zoom=%d&markerStyles=l,A,0xff0000", "staticimage?center=%s&markers=%s&width=%d&height=%d&zoom=%d&markerStyles=l,A,0xff0000");
    //天气地址接口
    public static final String WEATHER_URL = at("http://weather.ompfj.com.cn/QueryByCityNameAndReturnJson.do?cityName=", "weather/QueryByCityNameAndReturnJson.do?cityName=");
    //天气指数地址接口
    public static final String WEATHER_INDEX_URL = at("http://www.weather.com.cn/data/zs/", "weather/zs/");
    //PM2.5数值地址
    public static final String WEATHER_PM25 = BASE_URL + "air.json";
    //图片加载，设置为公司logo
    public static final String IMAGE_LOGO = at("http://www.communitylogo.example/app_logo.png", "image/app_logo.png");
    //公告
    public static final String ANNOUNCEMENT_URL = BASE_URL + "announcements.json";
    //公告详情
    public static final String ANNOUNCEMENT_DETAIL_URL = BASE_URL + "announcement.json";
    //公告新增
    public static final String ANNOUNCEMENT_ADD_URL = BASE_URL + "announcement/add.json";
    //帮助
    public static final String HELP = BASE_URL + "help.json";
    //帮助评论与回复
    public static final String HELP_COMMENT = BASE_URL + "help/comment/add.json";
    //帮助评论标为已解决
    public static final String HELP_SOLVE = BASE_URL + "help/comment/solve.json";
    //公告
    public static final String NOTICES = BASE_URL + "notices.json";
    //帮助详情
    public static final String HELP_DETAIL = BASE_URL + "help.json";
    //公告详情
    public static final String NOTICE_DETAIL = BASE_URL + "notice.json";
    //报修详情
    public static final String REPAIR_DETAIL = BASE_URL + "repair.json";
    //报修提交
    public static final String REPAIRMENT = BASE_URL + "repairment.json";
    //分享对他人
    public static final String SHARE_URL = BASE_URL + "share/otherURL.json";
    //邻里分享
    public static final String SHARE_LIST = BASE_URL + "shares.json";
    //邻里分享详情
    public static final String SHARE_DETAILS = BASE_URL + "share/detail.json";
    //用户头像上传
    public static final String UPDATE_USER_AVATAR = BASE_URL + "user/upload/avatar.json";
    //邻居列表
    public static final String NEIGHBOR_LIST = BASE_URL + "user/friend/neighbor.json";
    //搜索楼盘
    public static final String SEARCH_COMMUNITY = BASE_URL + "communities.json";
    //登录
    public static final String USER_LOGIN = BASE_URL + "user/login";
    //用戶註冊
    public static final String USER_REGISTER = BASE_URL + "user/register.json";
    //用戶註冊驗證碼
    public static final String REGISTER_CAPTCHA = BASE_URL + "user/register/captcha.json";
    //忘记密码
    public static final String FORGOT_PASSWORD = BASE_URL + "user/forgotpassword.json";
    //发送忘记密码验证码
    public static final String FORGOT_PASSWORD_CAPCHA = BASE_URL + "user/password/captcha.json";
    //登出
    public static final String LOGOUT = BASE_URL + "user/dologout";
    //贡献值
    public static final String EXP_URL = BASE_URL + "user/rank/experience.json";
    //备注
    public static final String REMARK = BASE_URL + "user/remarks.json";
    //搜索邻居
    public static final String FRIEND_FIND = BASE_URL + "user/friend/apply/find.json";
    //添加评论
    public static final String COMMENT_SHARE = BASE_URL + "share/comment/add.json";
    //点赞列表
    public static final String LIKE_SHARE = BASE_URL + "share/like.json";
    //获取系统标签
    public static final String OBTAIN_TAG_SYSTEM = BASE_URL + "user/tag/system.json";
    //获取朋友列表
    public static final String OBTAIN_FRIENDS = BASE_URL + "user/friends.json";
    //获取最新的分享
    public static final String OBTAIN_RECENT_SHARE = BASE_URL + "share/recent.json";
    //发布分享
    public static final String PUBLISH_SHARE = BASE_URL + "share/add.json";
    //反馈意见
    public static final String SUGGESTION = BASE_URL + "feedback/add.json";
    //我的
    public static final String RELATED_ME = BASE_URL + "share/related.json";
    //我的分享
    public static final String USER_SHARE = BASE_URL + "user/shares.json";
    //楼盘资料
    public static final String HOUSE_INFORMATION = BASE_URL + "house/info.json";
    //提交小区信息
    public static final String SUBMIT_USER_HOUSE_INFORMATION = BASE_URL + "house/add.json";
    //楼盘详情里面的三个数量
    public static final String COMMUNITY_DETAIL = BASE_URL + "community/related/count.json";
    //品牌店和对应评论数
    public static final String SHOP_LIST = BASE_URL + "shop/list.json";
    //品牌店详情和评论
    public static final String SHOP_DETAIL = BASE_URL + "shop/details.json";
    //品牌店评论
    public static final String SHOP_COMMENT = BASE_URL + "shop/message.json";
    //品牌店报错
    public static final String SHOP_FIX = BASE_URL + "shop/error.json";
    //品牌店新增
    public static final String SHOP_ADD = BASE_URL + "shop/add.json";
    //二手详情
    public static final String SECONDHAND_DETAIL = BASE_URL + "second/goods/details.json";
    //二手列表
    public static final String SECONDHAND_LIST = BASE_URL + "second/goods/list.json";
    //二手交易
    public static final String SECONDHAND_DEAL = BASE_URL + "second/goods/deal.json";
    //二手评论
    public static final String SECONDHAND_MESSAGE = BASE_URL + "second/goods/message.json";
    //发送敲门
    public static final String KNOCK_DOOR = BASE_URL + "user/knock.json";
    //属性服务列表
    public static final String SERVICE_LIST = BASE_URL + "neighbor.json";
    //便利电话
    public static final String PHONE_LIST = BASE_URL + "convenience/phone/list.json";
    //便利电话提交报错
    public static final String PHONE_FIX = BASE_URL + "convenience/phone/error.json";
    //便利电话  新增
    public static final String PHONE_ADD = BASE_URL + "convenience/phone/add.json";
    //发布需求
    public static final String DEMAND = BASE_URL + "demand/add.json";
    //个人需求待接单列表
    public static final String DEMAND_UNSOLVED_LIST = BASE_URL + "demand/unsolved/list.json";
    //个人需求已接单列表
    public static final String DEMAND_SOLVED_LIST = BASE_URL + "demand/solved/list.json";
    //敲门列表
    public static final String KNOCK_LIST = BASE_URL + "user/applications.json";
    //发送系统消息
    public static final String SYSTEM_MESSAGE = BASE_URL + "os/message.json";
    //用户个人信息
    public static final String USER_DETAIL = BASE_URL + "user/details.json";
    //更新用户信息
    public static final String USER_INFO_UPDATE = BASE_URL + "user/update.json";
    //发送验证码
    public static final String BIND_CAPTCHA = BASE_URL + "user/binding/captcha.json";
    //绑定电话
    public static final String BIND_PHONE = BASE_URL + "user/binding.json";
    //用户积分
    public static final String USER_SCORE = BASE_URL + "mall/user/score.json";
    //我兑换过的物品
    public static final String GOODS_DETAIL_INFO = BASE_URL + "mall/score/order.json";
    //购买
    public static final String MAL_BUY_URL = BASE_URL + "mall/buy.json";
    //添加积分
    public static final String SCORE_ADD = BASE_URL + "mall/add/ref.json";
    //商城物品增加
    public static final String MALL_GOODS_URL = BASE_URL + "mall/goods.json";
    //积分商城
    public static final String MALL_SCORE_LIST_URL = BASE_URL + "mall/score.json";
    //用户反馈已建楼盘
    public static final String SUBMIT_NEW_COMMUNITY = BASE_URL + "community/add.json";
    //查询邻里的楼盘,楼趴啦
    public static final String MOLIN_SERVICE_COUNT = BASE_URL + "neighbor/count.json";
    //楼趴啦评论
    public static final String COMMENT_SERVICE = BASE_URL + "neighbor/comment/add.json";
    //楼趴啦发布
    public static final String PUBLISH_SERVICE = BASE_URL + "neighbor/add.json";
    //搜索邻居,全国级的查找邻居
    public static final String SEARCH_NEIGHBOR = BASE_URL + "user/neighbor/search.json";
    //需求列表
    public static final String DEMAND_ITEM = BASE_URL + "demand/%s.json";
    //需求列表评论的数量
    public static final String DEMAND_ITEM_COMMENT_COUNT = BASE_URL + "demand/comment/count.json";
    //需求列表详情评论列表
    public static final String DEMAND_COMMENT_LIST = BASE_URL + "demand/comment/list.json";
    //需求列表评论添加
    public static final String DEMAND_ADD_COMMENT = BASE_URL + "demand/comment/add.json";
    //分享评论数量
    public static final String SHARE_COMMENT_COUNT = BASE_URL + "share/about.json";
    //系统活动以及相关广告
    public static final String ACTIVITY_URL = BASE_URL + "community/activities.json";
    //分享点赞 单个点赞列表
    public static final String SHARE_LIKES = BASE_URL + "share/likes.json";
    //用户验证
    public static final String CERTIFICATION = BASE_URL + "user/certification.json";
    //黑名单显示
    public static final String SHARE_BLACKLIST = BASE_URL + "user/authorize/list.json";
    //黑名单取消
    public static final String SHARE_BLOCK = BASE_URL + "user/authorize/not/me.json";
    //黑名单添加
    public static final String SHARE_IGNORE = BASE_URL + "user/authorize.json";
    //通讯录添加
    public static final String CONTACT_MATCH = BASE_URL + "user/contacts/match.json";
    //二手取消交易
    public static final String SECONDHAND_CANCEL_DEAL = BASE_URL + "second/goods/deal/cancel.json";
    //服务电话和任务中心
    public static final String COUNT_CALL = BASE_URL + "count/call.json";
    //任务中心积分墙接口
    public static final String  TASK_WALL_URL = BASE_URL + "user/task/wall.json";
    /**
     * The version segment 1.0.5 appears in both arguments of BASE_URL's at call, so changing the
     * API version means editing both strings; this and every other constant built on BASE_URL then
     * follow.
     */
    public static final String OPEN_DOOR=BASE_URL + "user/open/door.json";
    /**
     * Like WEATHER_PM25 and the other BASE_URL endpoints, this one is not passed through at on its
     * own, so it changes only when BASE_URL changes.
     */
    public static final String AVAILABLE=BASE_URL + "property/service/available.json";

    /**
     * The two delivery paths differ inside the path and not just at the end, since the save
     * endpoint puts "save" between user and delivery, so neither can be built by appending to the
     * other.
     */
    public static final String DELIVERY_ADDRESS=BASE_URL + "user/delivery/address.json";
    /**
     * These are built from a method call, so they are not compile-time constants and other classes
     * read them at run time. They hold whatever override was in force when this class first
     * loaded, and setting the property after that has no effect.
     */
    public static final String DELIVERY_ADDRESS_SAVE=BASE_URL + "user/save/delivery/address.json";
 }
