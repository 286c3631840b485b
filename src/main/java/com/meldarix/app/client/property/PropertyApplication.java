package com.meldarix.app.client.property;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import cn.sharesdk.framework.ShareSDK;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.SDKInitializer;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnNotificationClickListener;
import com.meldarix.app.client.property.command.AnnouncementCommand;
import com.meldarix.app.client.property.command.PushMessage;
import com.meldarix.app.client.property.command.PushMessageType;
import com.meldarix.app.client.property.domain.CurrentUser;
import com.meldarix.app.client.property.easemob.Friend;
import com.meldarix.app.client.property.easemob.PreferenceUtils;
import com.meldarix.app.client.property.utils.BlacklistUtils;
import com.meldarix.app.client.property.utils.CM;
import com.meldarix.app.client.property.utils.FileUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PropertyApplication extends Application {
    private final Map<String, Friend> _contactList = CM.getHashMap();
    public static CurrentUser currentUser;
    public static Authentication authentication;
    public static SharedPreferences preferences;
    public static final boolean debug = false;
    public static final String TAG = "com.tan.property";
    public static PropertyApplication instance;
    NotificationManager mNotificationManager;
    MediaPlayer mMediaPlayer;
    private NotificationManager notificationManager;

    public static Context context;

    /**
     * Field order matters: context and preferences must be set before initGlobalVariables, which
     * reads preferences and may start an avatar download that uses context.
     */
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        preferences = getSharedPreferences(
                Constant.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        instance = this;

        initGlobalVariables();
        SDKInitializer.initialize(getApplicationContext());

        ShareSDK.initSDK(getApplicationContext());

        initEMChat();
        initXiaomiPush();

        hxSDKHelper.onInit(context);
    }

    private void initXiaomiPush() {
        if (shouldInit()) {
            MiPushClient.registerPush(this, XIAOMI_PUSH_APP_ID, XIAOMI_PUSH_APP_KEY);
        }
        LoggerInterface newLogger = new LoggerInterface() {
            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(TAG, content, t);
            }

            @Override
            public void log(String content) {
                Log.d(TAG, content);
            }
        };
        Logger.setLogger(this, newLogger);
        // The handler is static and created only once, even if onCreate runs again in the same
        // process.
        if (handler == null) {
            handler = new XiaomiPushHandler(getApplicationContext());
        }
    }

    public static final String XIAOMI_PUSH_APP_ID = "YOUR_XIAOMI_PUSH_APP_ID";
    public static final String XIAOMI_PUSH_APP_KEY = "YOUR_XIAOMI_PUSH_APP_KEY";

    private static XiaomiPushHandler handler = null;

    public static XiaomiPushHandler getHandler() {
        return handler;
    }

    /**
     * Application.onCreate runs once per process, so push registration is limited to the main
     * process: the one whose pid is ours and whose name equals the package name.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    private boolean isChatServerOnline;

    public boolean isChatServerOnline() {
        return isChatServerOnline;
    }

    public void setChatServerOnline(boolean isChatServerOnline) {
        this.isChatServerOnline = isChatServerOnline;
    }

    private String versionName;

    /**
     * Cached after the first successful lookup and looked up again while null or blank. Returns
     * null if the package cannot be found.
     */
    public String getVersionName() {

        if (versionName == null || "".equals(versionName.trim())) {

            PackageManager manager = getPackageManager();

            try {
                versionName = manager.getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }

        return versionName;

    }

    private String channel;

    /**
     * Reads the BaiduMobAd_CHANNEL meta-data entry and caches it. It is looked up again while null
     * or blank.
     */
    public String getChannel() {

        if (channel == null || "".equals(channel.trim())) {

            PackageManager manager = getPackageManager();

            try {

                channel = manager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("BaiduMobAd_CHANNEL");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }

        return channel;

    }

    private void initEMChat() {
        int pid = android.os.Process.myPid();
        String processAppName = getAppName(pid);
        // 如果APP启用了远程的service，此application:onCreate会被调用2次
        // 为了防止环信SDK被初始化2次，加此判断会保证SDK被初始化1次
        if (processAppName != null && !processAppName.equals("")) {
            // 初始化环信聊天sdk
            EMChat.getInstance().init(this);
            // debugMode == true 时，sdk 会在log里输出调试信息
            EMChat.getInstance().setDebugMode(true);
            EMChatOptions chatOptions  = EMChatManager.getInstance().getChatOptions();
            chatOptions.setNotifyBySoundAndVibrate(PreferenceUtils.getInstance(this).getSettingMsgNotification());
            chatOptions.setNoticeBySound(PreferenceUtils.getInstance(this).getSettingMsgSound());
            chatOptions.setNoticedByVibrate(PreferenceUtils.getInstance(this).getSettingMsgVibrate());
            chatOptions.setUseSpeaker(PreferenceUtils.getInstance(this).getSettingMsgSpeaker());

            // set notification options, will use default if you don't set it
            chatOptions.setOnNotificationClickListener(new OnNotificationClickListener() {

                @Override
                public Intent onNotificationClick(EMMessage message) {
                    return null;
                }
            });
        }

    }

    /**
     * Returns the name of the process with the given pid, or null if none matches.
     */
    private String getAppName(int pid) {
        String processName = null;
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List processes = am.getRunningAppProcesses();
        Iterator iterator = processes.iterator();
        PackageManager pm = this.getPackageManager();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (iterator.next());
            try {
                if (info.pid == pid) {
                    // The label is not used; getApplicationInfo throws for a process name that is
                    // not a package name (such as "pkg:remote"), so that process is skipped and
                    // null is returned, and EMChat is not initialised there.
                    pm.getApplicationLabel(pm.getApplicationInfo(info.processName,
                            PackageManager.GET_META_DATA));
                    processName = info.processName;
                    return processName;
                }
            } catch (Exception e) {
                // skip processes whose application info cannot be resolved
            }
        }
        return processName;
    }

    /**
     * Re-parses the stored user on every call and overwrites the static currentUser. If nothing is
     * stored, the existing static value is returned unchanged.
     */
    public CurrentUser getCurrentUser() {
        String userJson = preferences.getString(Constant.Pref.USER_DATA, "");
        if (!userJson.equals("")) {
            currentUser = JSONObject.parseObject(userJson, CurrentUser.class);
        }
        return currentUser;
    }

    public void saveAuthentication() {
        PropertyApplication.preferences.edit().putString(Constant.Pref.AUTHENTICATION, JSONObject.toJSONString(authentication)).apply();

    }

    public void saveCurrentUser() {
        Log.d("user", JSONObject.toJSONString(currentUser));
        // Every save also sets the flag asking the share list to refresh on its next resume.
        PropertyApplication.preferences.edit().putString(Constant.Pref.USER_DATA, JSONObject.toJSONString(currentUser)).putBoolean(Constant.Pref.SHARE_LIST_REFRESH_ON_RESUME, true).apply();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * After this runs, authentication and currentUser are never null. Missing stored data falls
     * back to an empty Authentication or to the default user, and the default user is saved at
     * once.
     */
    public void initGlobalVariables(){
        authentication = null;
        String signInInfo = preferences.getString(Constant.Pref.AUTHENTICATION, "");
        if(StringUtils.hasText(signInInfo)){
            authentication = JSONObject.parseObject(signInInfo, Authentication.class);
        }else{
            authentication = new Authentication();
        }


        currentUser = null;
        String userJson = preferences.getString(Constant.Pref.USER_DATA, "");
        if (!userJson.equals("")) {
            currentUser = JSONObject.parseObject(userJson, CurrentUser.class);
            // A remote avatar with no local copy triggers a download. The local path is filled in
            // asynchronously when the download completes.
            if(!StringUtils.hasText(currentUser.getLocalAvatarPath()) && StringUtils.hasText(currentUser.getAvatarPath())){
                downloadAvatar();
            }
            // With no remote avatar, any stale local path is cleared and persisted.
            if(!StringUtils.hasText(currentUser.getAvatarPath())){
                currentUser.setLocalAvatarPath("");
                saveCurrentUser();
            }
        } else {
            currentUser = CurrentUser.getDefaultUser();
            saveCurrentUser();
        }
    }

    /**
     * Failures and cancellations are ignored. The local path stays empty, so the download is tried
     * again on the next start.
     */
    private void downloadAvatar(){
        ImageLoader imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(context);
        imageLoader.init(config);

        imageLoader.loadImage(StringUtils.getPicturePath(currentUser.getAvatarPath()), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Writes the bitmap to a file and persists its path on the shared static user.
                File avatarLocalPath = FileUtils.convertBitmapToFile(context, loadedImage);
                PropertyApplication.currentUser.setLocalAvatarPath(avatarLocalPath.getAbsolutePath());
                saveCurrentUser();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    public NotificationManager getNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    /**
     * Synchronized so that concurrent callers share a single player created lazily from
     * R.raw.notify.
     */
    public synchronized MediaPlayer getMediaPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer.create(this, R.raw.notify);
        }
        return mMediaPlayer;
    }

    /**
     * 获取内存中好友user list
     *
     * @return
     */
    public Map<String, Friend> getContactList() {
        synchronized (_contactList) {
            // The "item_new_friends" entry is always present, so callers can rely on the
            // new-friend verification row.
            if (!_contactList.containsKey("item_new_friends")) {
                Friend newFriends = new Friend();
                newFriends.setUsername("item_new_friends");
                newFriends.setNickname("新朋友验证");
                _contactList.put(newFriends.getUsername(), newFriends);
            }
            // 返回一个只读的map
            return Collections.unmodifiableMap(_contactList);
        }
    }

    /**
     * 设置好友user list到内存中
     *
     * @param friend
     */
    public void addContactList(Friend friend) {
        synchronized (_contactList) {
            // Keyed by username, so adding a friend with an existing username replaces that entry.
            _contactList.put(friend.getUsername(), friend);
        }
    }

    /**
     * 判断对应的用户是否为好友
     * @param friend
     * @return
     */
    public boolean contains(Friend friend) {
        synchronized (_contactList) {
            // Membership is decided by username only.
            return _contactList.containsKey(friend.getUsername());
        }
    }

    private void broadcast(PushMessage pushMessage) {
        String action = pushMessage.getPushMessageType().name();
        // The intent action is the enum constant name, and the message travels under the
        // PushMessage class name. Receivers must use both names to pick it up.
        Intent intent = new Intent(action);
        intent.putExtra(PushMessage.class.getName(), pushMessage);
        sendBroadcast(intent);
    }

    public class XiaomiPushHandler extends Handler {

        private Context context;

        public XiaomiPushHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be a PushMessage. Messages for the current user are ignored entirely.
            PushMessage pushMessage = (PushMessage) msg.obj;

            if (pushMessage.isNotCurrentUser()) {
                // The count goes up before filtering, so blocked shares and dynamic messages are
                // still counted.
                pushMessage.getPushMessageType().count();
                if (pushMessage.getPushMessageType() == PushMessageType.community_notification) {
                    AnnouncementCommand announcement = new AnnouncementCommand();
                    // The "shareId" extra must be a decimal integer string. It is written with
                    // commit so the cache is on disk before the broadcast.
                    announcement.id = Integer.parseInt(pushMessage.getMiPushMessage().getExtra().get("shareId"));
                    PropertyApplication.preferences.edit().putString(Constant.Pref.ANNOUNCEMENT_LATEST_CACHE, JSONObject.toJSONString(announcement)).commit();
                }
                if (PushMessageType.share == pushMessage.getPushMessageType()) {

                    String authorId = pushMessage.getAuthorId();

                    String hisBlacklistString = pushMessage.getMiPushMessage().getExtra().get("notSeeUser");
                    List<String> hisBlacklist = StringUtils.commaStringToList(hisBlacklistString);
                    String currentUserId = currentUser.getId();

                    // A share is dropped if its author is blocked locally, or if the author's
                    // notSeeUser comma list contains the current user's id.
                    boolean shareBlocked = StringUtils.hasText(authorId) && BlacklistUtils.shareBlocked(authorId);
                    boolean authorBlocked = hisBlacklist.contains(currentUserId);
                    if (shareBlocked || authorBlocked) {
                        return;
                    }
                }
                // Dynamic messages are counted but never broadcast.
                if (PushMessageType.dynamic == pushMessage.getPushMessageType()) {
                    return;
                }
                broadcast(pushMessage);
            }

        }
    }


    /**
     * When API server logout, do not forget to call this function to disconnect from chat server
     */
    public void logoutEasemob(EMCallBack emCallBack) {
        hxSDKHelper.logout(emCallBack);
    }

    /**
     * Created during static initialisation, so it exists before onCreate calls onInit.
     */
    public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();
    /**
     * 是否登录成功过
     */
    private static boolean easemobLoggedin = false;

    /**
     * Reports whether an Easemob login has ever succeeded in this process. Nothing here resets it
     * on logout.
     */
    public static boolean isEasemobLoggedin() {
        return easemobLoggedin;
    }

    public static void setEasemobLoggedin(boolean easemobLoggedin) {
        PropertyApplication.easemobLoggedin = easemobLoggedin;
    }
}
