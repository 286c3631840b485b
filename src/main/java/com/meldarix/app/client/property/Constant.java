/*
 * Holds the app's fixed values in one final class, grouped into nested holder classes: broadcast
 * and intent action names, preference and extra keys, cache file names, registration step codes
 * and numeric limits. There is no logic here; the holders only group related names so that
 * equal-looking field names in different holders can still map to different strings. Except the
 * pictures array, every field is a String or int compile-time constant, so Java copies its value
 * into each class that reads it, and a changed value reaches those classes only after they are
 * recompiled.
 */
package com.meldarix.app.client.property;

public final class Constant {
    public static final String SHARED_PREFERENCE_NAME = "property_client_preferences";
    public static final String SHARED_PREFERENCE_FRIEND = "friend";

    /**
     * The two action strings differ in their middle segment (.user. versus .intent.action.), so a
     * receiver registered for one action does not match the other.
     */
    public static final String USER_LOGIN_AND_LOGOUT_COMMAND = "com.meldarix.app.client.property.user.USER_LOGIN_AND_LOGOUT_COMMAND";    //跟用户登录登出相关的本地广播命令
    public static final String USER_NOT_LOGIN = "com.meldarix.app.client.property.intent.action.USER_NOT_LOGIN";    //用户尚未登录

    /**
     * The step codes rise 0, 1, 2 as registration advances, so a later step always has the greater
     * number and steps can be compared with < or >.
     */
    public static final int REGISTER_STEP_ZERO = 0;    //手机未验证
    public static final int REGISTER_STEP_ONE = 1;    //手机已验证
    public static final int REGISTER_STEP_TWO = 2;    //手机和用户信息均已注册

    public static final String PUSH_API_KEY = "YOUR_PUSH_API_KEY";

    public static final String ACTION_MESSAGE = "";
    /**
     * Unlike the other action strings in this class, this one does not start with the app's own
     * package name.
     */
    public static final String ACTION_NOTIFICATION = "org.android.client.SHOW_NOTIFICATION";

    /**
     * Unlike most keys here, these seven are bare strings equal to their own field names with no
     * package prefix, so every sender and reader has to use exactly these literals.
     */
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
    public static final String NOTIFICATION_URI = "NOTIFICATION_URI";
    public static final String NOTIFICATION_API_KEY = "NOTIFICATION_API_KEY";
    public static final String CALLBACK_ACTIVITY_PACKAGE_NAME = "CALLBACK_ACTIVITY_PACKAGE_NAME";
    public static final String CALLBACK_ACTIVITY_CLASS_NAME = "CALLBACK_ACTIVITY_CLASS_NAME";

    // for test
    public static final class TestData {
        public static final String avatar_test = "20141215/20141215132121_ZaN0CIm4jMg0pmjSprxyI7Bo60nvnZmw_284059.png";

        /**
         * Only the reference is final: the elements of this array can still be reassigned at run
         * time, and unlike the other fields it is not a compile-time constant.
         */
        public static final String[] pictures = {
                "http://p1.pichost.me/640/40/1640048.jpg",
                "http://p1.pichost.me/640/40/1640039.jpg",
                "http://p1.pichost.me/640/40/1640037.jpg",
                "http://p1.pichost.me/640/40/1640023.jpg"
        };
    }

    /**
     * Numeric limits. Where a MIN and a MAX share a prefix they are the two ends of one range, for
     * example 1 to 30 for SECONDHAND_NAME and 2 to 30 for COMMUNITY_NAME.
     */
    public static final class CountLimit {
        public static final int AVATAR_SIZE = 300;
        /**
         * AVATAR_SIZE (300) and UPLOAD_PICTURE_SIZE (720) are separate sizes and are not
         * interchangeable.
         */
        public static final int UPLOAD_PICTURE_SIZE = 720; // 发表时上传图片长边

        /**
         * PAGE_SIZE (20) and ITEM_COUNT_PAGE (10) are separate counts, so using one in place of
         * the other doubles or halves the count wherever it is read.
         */
        public static final int PAGE_SIZE = 20; // 跳转页面用的条数
        public static final int ITEM_COUNT_PAGE = 10; // 每一页内容的数目

        public static final int REQUEST_SINGLE = 1; // 单选

        /**
         * NIGHT_BEGIN (20) is greater than NIGHT_END (8), so a range test written as begin <= x <
         * end matches nothing; values from 20 upward or below 8 must be treated as inside.
         */
        public static final int NIGHT_BEGIN = 20;
        public static final int NIGHT_END = 8;

        public static final int SECONDHAND_NAME_MIN = 1;
        public static final int SECONDHAND_NAME_MAX = 30;

        public static final int ROOM_INFO_LENGTH = 10;

        public static final int INTERESTING_MAX = 50;
        /**
         * TAG_LENGTH_LIMIT and MAX_TAG_COUNT are both 4 but limit different things, so change each
         * one on its own.
         */
        public static final int TAG_LENGTH_LIMIT = 4;
        public static final int MAX_TAG_COUNT = 4;
        public static final int SUGGEST_TAG_COUNT = 5;
        public static final int SHARE_PICTURE = 4;
        public static final int TAG_CONTENT_MAX = 40;



        /**
         * SUGGESTION_MAX (500) has no matching MIN, unlike the name ranges above.
         */
        public static final int SUGGESTION_MAX = 500;

        public static final int COMMUNITY_NAME_MIN = 2;
        public static final int COMMUNITY_NAME_MAX = 30;
        /**
         * COMMUNITY_NAME_LENGTH (6) is a separate value from the 2-to-30 COMMUNITY_NAME range and
         * lies inside it.
         */
        public static final int COMMUNITY_NAME_LENGTH = 6;
        public static final int COMMUNITY_ADDRESS_MAX = 100;
        public static final int PROPERTY_DESCRIPTION_MAX = 900;

        public static final int NICKNAME = 30;

        public static final int SIGNATURE_MAX = 100;
    }

    /**
     * Each action string carries the package and holder prefix, so it cannot equal an action or
     * key from another holder.
     */
    public static final class Action {
        public static final String TOAST = "com.meldarix.app.client.property.Action.TOAST";
        public static final String TOKEN_INVALID = "com.meldarix.app.client.property.Action.TOKEN_INVALID";
    }

    /**
     * Most strings here follow package + .Pref. + field name. NOT_FIRST_START maps to a string
     * ending in FIRST_START, and CHAT_UNREAD_REFRESH, the three *_REFRESH_ON_RESUME keys and
     * APP_PAUSED lack the .Pref. segment, so search by the literal value, not the field name.
     */
    public static final class Pref {
        public static final String AUTHENTICATION = "com.meldarix.app.client.property.Pref.SIGNED_IN_DATA";
        public static final String SUGGEST_SHARE_TAGS = "com.meldarix.app.client.property.Pref.SUGGEST_SHARE_TAGS";

        public static final String USER_DATA = "com.meldarix.app.client.property.Pref.USER_DATA";

        public static final String THUMBNAIL_CACHE = "com.meldarix.app.client.property.Pref.THUMBNAIL_CACHE";

        public static final String NOT_FIRST_START = "com.meldarix.app.client.property.Pref.FIRST_START";
        public static final String SELECTED_PICTURES = "com.meldarix.app.client.property.Pref.SELECTED_PICTURES";

        public static final String SUGGEST_USER_TAGS = "com.meldarix.app.client.property.Pref.SUGGEST_USER_TAGS";

        public static final String UNREAD_KNOCK = "com.meldarix.app.client.property.Pref.UNREAD_KNOCK";
        public static final String UNREAD_REPLY = "com.meldarix.app.client.property.Pref.UNREAD_REPLY";
        public static final String UNREAD_SHARE = "com.meldarix.app.client.property.Pref.UNREAD_SHARE";

        //announcement
        public static final String ANNOUNCEMENT_CACHE = "com.meldarix.app.client.property.Pref.ANNOUNCEMENT_CACHE";
        public static final String ANNOUNCEMENT_LATEST_CACHE = "com.meldarix.app.client.property.Pref.ANNOUNCEMENT_LATEST_CACHE";
        public static final String ACTIVITY_CACHE = "com.meldarix.app.client.property.Pref.ACTIVITY_CACHE";
        public static final String WEATHER_CACHE = "com.meldarix.app.client.property.Pref.WEATHER_CACHE";
        public static final String WEATHER_INDEX_CACHE = "com.meldarix.app.client.property.Pref.WEATHER_INDEX_CACHE";
        public static final String WEATHER_PM_CACHE = "com.meldarix.app.client.property.Pref.WEATHER_PM_CACHE";

        /**
         * A bare string with no prefix, unlike its neighbours.
         */
        public static final String PLACE_HOLDER = "PLACE_HOLDER";

        public static final String MOBILE = "com.meldarix.app.client.property.Pref.MOBILE";

        public static final String SHARE_POST = "com.meldarix.app.client.property.Pref.SHARE_POST";
        public static final String SHARE_BLACKLIST = "com.meldarix.app.client.property.Pref.SHARE_BLACKLIST";
        public static final String SHARE_UPDATED = "com.meldarix.app.client.property.Pref.SHARE_UPDATED";
        public static final String REGISTER_STEP = "com.meldarix.app.client.property.Pref.REGISTER_STEP";
        public static final String AVATAR_CHANGED = "com.meldarix.app.client.property.Pref.AVATAR_CHANGED";
        public static final String CHAT_UNREAD_REFRESH = "com.meldarix.app.client.property.CHAT_UNREAD_REFRESH";

        public static final String REGISTER_XIAOMI_PUSH = "com.meldarix.app.client.property.Pref.REGISTER_XIAOMI_PUSH";
        public static final String SUBSCRIBE_XIAOMI_TOPIC = "com.meldarix.app.client.property.Pref.SUBSCRIBE_XIAOMI_TOPIC";
        public static final String SETTING_NO_DISTURB = "com.meldarix.app.client.property.Pref.SETTING_NO_DISTURB";
        public static final String SETTING_NOTIFY = "com.meldarix.app.client.property.Pref.SETTING_NOTIFY";
        public static final String SETTING_SOUND = "com.meldarix.app.client.property.Pref.SETTING_SOUND";
        public static final String SETTING_VIBRATE = "com.meldarix.app.client.property.Pref.SETTING_VIBRATE";
        public static final String OBTAIN_FRIENDS = "com.meldarix.app.client.property.Pref.OBTAIN_FRIENDS";
        public static final String READ_CONTACT_PERMITTED = "com.meldarix.app.client.property.Pref.READ_CONTACT_PERMITTED";
        public static final String SHOP_LIST_REFRESH_ON_RESUME = "com.meldarix.app.client.property.SHOP_LIST_REFRESH_ON_RESUME";
        public static final String SECONDHAND_LIST_REFRESH_ON_RESUME = "com.meldarix.app.client.property.SECONDHAND_LIST_REFRESH_ON_RESUME";
        public static final String SHARE_LIST_REFRESH_ON_RESUME = "com.meldarix.app.client.property.SHARE_LIST_REFRESH_ON_RESUME";
        public static final String APP_PAUSED = "com.meldarix.app.client.property.APP_PAUSED";
    }

    public static final class Notification {
        public static final String NEW_MESSAGE = "com.meldarix.app.client.property.Notification.NEW_MESSAGE";

        /**
         * The string ends in NEW_CHAT_MESSAGE.key, not NEW_MESSAGE, so it differs from
         * NEW_CHAT_MESSAGE only by the .key suffix.
         */
        public static final String NEW_MESSAGE_KEY = "com.meldarix.app.client.property.Notification.NEW_CHAT_MESSAGE.key";    //Short Boolean

        public static final String NEW_CHAT_MESSAGE = "com.meldarix.app.client.property.Notification.NEW_CHAT_MESSAGE";
        public static final String NEW_AGREE_MESSAGE = "com.meldarix.app.client.property.Notification.NEW_AGREE_MESSAGE";
        public static final String NEW_APPLICATION_MESSAGE = "com.meldarix.app.client.property.Notification.NEW_APPLICATION_MESSAGE";
        public static final String NEW_APPLICATION_MESSAGE_KEY = "com.meldarix.app.client.property.Notification.NEW_APPLICATION_MESSAGE_KEY";    //Short Boolean

        public static final String NEW_SHARE = "com.meldarix.app.client.property.Notification.NEW_SHARE";

        public static final String NEED_LOCATION = "com.meldarix.app.client.property.Notification.NEED_LOCATION";
        public static final String LOCATION_READY = "com.meldarix.app.client.property.Notification.LOCATION_READY";

        public static final String NEW_PUSH_MESSAGE = "com.meldarix.app.client.property.Notification.NEW_PUSH_MESSAGE";
        public static final String NEW_PUSH_MESSAGE_CONTENT = "com.meldarix.app.client.property.Notification.NEW_PUSH_MESSAGE_CONTENT";
    }


    /**
     * Plain file names with no directory. The two must stay different, or the friend and share
     * lists would go to one file when placed in the same directory.
     */
    public static final class Cache {
        public static final String FRIEND_LIST = "friend_list.txt";
        public static final String SHARE_LIST = "share_list.txt";
    }

    /**
     * Keys here use the .message. segment, so none of them equals a Notification or Pref string.
     */
    public static final class message {
        public static final String MESSAGE_COMMAND = "com.meldarix.app.client.property.message.MESSAGE_COMMAND";
        public static final String CHAT_ACTIVITY_ACTIVE = "com.meldarix.app.client.property.message.CHAT_ACTIVITY_ACTIVE";
    }

    /**
     * Extra keys with the .Send. segment. SELECTED_PICTURES here and in Pref share a field name
     * but are different strings, so passing one where the other is expected matches nothing.
     */
    public static final class Send {
        public static final String INDEX = "com.meldarix.app.client.property.Send.INDEX";
        public static final String SELECTED_PICTURES = "com.meldarix.app.client.property.Send.SELECTED_PICTURES";
        public static final String IMAGE_PATHS = "com.meldarix.app.client.property.Send.IMAGE_PATHS";
        public static final String PICTURE_COUNT = "com.meldarix.app.client.property.Send.PICTURE_COUNT";
        public static final String PROPERTY_ID = "com.meldarix.app.client.property.Send.PROPERTY_ID";
        public static final String TO_MALL = "com.meldarix.app.client.property.Send.TO_MALL";
        public static final String HOUSE_STATUS = "com.meldarix.app.client.property.Send.HOUSE_STATUS";
        public static final String TAG_EDIT = "com.meldarix.app.client.property.Send.TAG_EDIT";
        public static final String PROPERTY_SUBMIT = "com.meldarix.app.client.property.Send.PROPERTY_SUBMIT";
        public static final String SHARE_SUBMIT = "com.meldarix.app.client.property.Send.SHARE_SUBMIT";
        public static final String LOCAL = "com.meldarix.app.client.property.Send.LOCAL";
        public static final String TITLE = "com.meldarix.app.client.property.Send.TITLE";
        public static final String SHARE_ID = "com.meldarix.app.client.property.Send.SHARE_ID";

        public static final String ANNOUNCEMENT = "com.meldarix.app.client.property.Send.ANNOUNCEMENT";
        public static final String ANNOUNCEMENT_LATEST = "com.meldarix.app.client.property.Send.ANNOUNCEMENT_LATEST";

        public static final String LOCATION = "com.meldarix.app.client.property.Send.LOCATION";

        public static final String PHONE = "com.meldarix.app.client.property.Send.PHONE";
    }
}
