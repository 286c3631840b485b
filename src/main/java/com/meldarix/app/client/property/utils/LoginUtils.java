/*
 * Drives login and logout and the cleanup between them. loginByPhone and loginThirdPartyUser post
 * credentials and pass a successful response to handleLoginResult. handleLoginResult stores the
 * token and profile, then routes to the main screen or to the second registration step. logout
 * sends the logout request and wipes local state in the background. It then either returns to the
 * entry screen or, with autoLogin, logs in again using a LoginInfo captured before the wipe.
 * loginConflict shows one dialog when the account is used elsewhere and logs out once the user
 * confirms.
 */
package com.meldarix.app.client.property.utils;

import com.meldarix.app.client.property.https.Urls;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

import com.easemob.chat.EMChatManager;
import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.activity.EntryActivity;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.RegisterStep2Activity;
import com.meldarix.app.client.property.command.LoginCommand;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.https.CustomHttpClient;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class LoginUtils {

    /**
     * Carries what is needed to log in again: mobile is the phone number for PHONE and the
     * third-party uid otherwise, and password is set only for phone logins.
     */
    public static class LoginInfo {
        UserCommand.LoginType loginType;
        String mobile;
        String password;

        /**
         * Takes no password, so the result suits loginThirdPartyUser, which sends only mobile and
         * type.
         */
        public static LoginInfo getLoginInfo(UserCommand currentUser){

            LoginInfo loginInfo = new LoginInfo();
            loginInfo.loginType = currentUser.getLoginType();
            loginInfo.mobile = currentUser.getMobile();
            return loginInfo;
        }

        /**
         * Note the argument order: password comes before mobile.
         */
        public static LoginInfo getLoginInfo(String password,String mobile){
            LoginInfo loginInfo = new LoginInfo();
            loginInfo.loginType = UserCommand.LoginType.PHONE;
            loginInfo.mobile = mobile;
            loginInfo.password = password;
            return loginInfo;
        }
    }


    /**
     * Captures a LoginInfo before anything is cleared; when autoLogin is false, every field stays
     * null. It then clears all SharedPreferences with a synchronous commit, third-party tokens,
     * cached JSON and the static friend list. Example: a PHONE user gets back the stored
     * authentication mobile and password, while a WECHAT user gets only the type and
     * currentUser.mobile.
     */
    private static LoginInfo clearCurrentUserData(Context context, boolean autoLogin) {

        LoginInfo loginInfo = new LoginInfo();
        if (autoLogin) {
            loginInfo.loginType = PropertyApplication.currentUser.getLoginType();
            if (UserCommand.LoginType.PHONE==loginInfo.loginType){
                loginInfo.mobile = PropertyApplication.authentication.getMobile();
                loginInfo.password = PropertyApplication.authentication.getPassword();
            }else{
                loginInfo.mobile = PropertyApplication.currentUser.getMobile();
            }
        }

        // 清除sharePreferences中的全部数据
        PropertyApplication.preferences.edit().clear().commit();
        // 清除第三方授权状态
        clearThirdPartyToken(context);
        // 清理缓存的JSON数据
        FileUtils.clearCachedJson();
        // 清空好友列表静态变量
        FriendListUtils.clear();

        return loginInfo;
    }

    /**
     * Resets in-memory globals and the HTTP session, then opens EntryActivity with
     * FLAG_ACTIVITY_CLEAR_TOP and finishes MainActivity and the calling activity.
     */
    public static void toEntry(BaseActivity activity) {
        // 初始化当前用户
        activity.getPropertyApplication().initGlobalVariables();
        // 清除当前会话中的session
        CustomHttpClient.clearCurrentSession();
        // 关闭BaseActivity
        Intent intent = new Intent(activity, EntryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        // MainActivity.instance is null when the main screen is not open; its receiver is
        // unregistered right after finish.
        if (MainActivity.instance != null) {
            MainActivity.instance.finish();
            // 取消BroadcaseReceiver
            MainActivity.instance.unregisterReceiver();
        }
        // Skips finish when the activity is already closing, for example when it was
        // MainActivity.instance and was finished just above.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * 清除第三方授权状态
     *
     * @param context
     */
    private static void clearThirdPartyToken(Context context) {
        // Maps the current login type to its ShareSDK platform; PHONE and any other type map to
        // none, and nothing is removed. The type is read from PropertyApplication.currentUser, so
        // this must run while that object still holds the logged-in user.
        UserCommand.LoginType type = PropertyApplication.currentUser.getLoginType();
        Platform thirdParty = null;
        if (UserCommand.LoginType.SINA_BLOG == type) {
            thirdParty = ShareSDK.getPlatform(context, SinaWeibo.NAME);
        } else if (UserCommand.LoginType.TENCENT_QQ == type) {
            thirdParty = ShareSDK.getPlatform(context, QZone.NAME);
        } else if (UserCommand.LoginType.WECHAT == type) {
            thirdParty = ShareSDK.getPlatform(context, Wechat.NAME);
        }
        // Only an authorized platform is cleared: cookie removal on authorization is turned on,
        // and the account is dropped from the platform and from its db.
        if (thirdParty != null && thirdParty.isValid()) {
            ShareSDK.removeCookieOnAuthorize(true);
            thirdParty.removeAccount();
            thirdParty.getDb().removeAccount();
        }

    }

    /**
     * Starts a fresh session, then sends the LoginInfo's mobile as uid and its type by enum name.
     * Auto-login passes isShowDialog false because logout left the dialog showing; the response
     * dismisses it either way.
     */
    public static void loginThirdPartyUser(final BaseActivity activity, final LoginInfo loginInfo, boolean isShowDialog) {
        CustomHttpClient.clearCurrentSession();
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("uid", loginInfo.mobile));
        params.add(new BasicNameValuePair("type", loginInfo.loginType.name()));

        if(isShowDialog){
            activity.progressDialog.show();
        }
        SubmissionTask<LoginCommand.ItemResult> task = new SubmissionTask<LoginCommand.ItemResult>(activity,
                Urls.BASE_URL + "user/thridpartylogin.json", LoginCommand.ItemResult.class, params, null,
                new SubmissionTask.OnResponse<LoginCommand.ItemResult>() {

                    @Override
                    public void handle(LoginCommand.ItemResult result) {
                        activity.progressDialog.dismiss();
                        if (result.isOK()) {
                            // Passes the LoginInfo's type so currentUser records which platform
                            // was used.
                            handleLoginResult(activity, result, loginInfo.loginType);
                        } else {
                            activity.toast(result.getMessage());
                        }
                    }
                }, false);

        task.execute();
    }

    //登录系统
    public static void loginByPhone(final BaseActivity activity, final LoginInfo loginInfo, boolean isShowDialog) {

        // Clearing the session first keeps the login request from carrying the previous user's
        // session.
        CustomHttpClient.clearCurrentSession();

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("mobile", loginInfo.mobile));
        params.add(new BasicNameValuePair("password", loginInfo.password));

        if(isShowDialog){
            activity.progressDialog.show();
        }
        SubmissionTask<LoginCommand.ItemResult> task = new SubmissionTask<LoginCommand.ItemResult>(activity, Urls.USER_LOGIN,
                LoginCommand.ItemResult.class,
                params,
                null,
                new SubmissionTask.OnResponse<LoginCommand.ItemResult>() {
                    @Override
                    public void handle(LoginCommand.ItemResult result) {
                        activity.progressDialog.dismiss();
                        if (result.isOK()) {
                            // An OK response without data ends here, with no navigation.
                            if (result.isDataReturned()) {
                                // Storing the phone credentials is what lets clearCurrentUserData
                                // later rebuild a LoginInfo for autoLogin.
                                PropertyApplication.authentication.setMobile(loginInfo.mobile);
                                PropertyApplication.authentication.setPassword(loginInfo.password);
                                activity.getPropertyApplication().saveAuthentication();

                                handleLoginResult(activity, result, UserCommand.LoginType.PHONE);
                            }
                        } else {
                            activity.toast(result.getMessage());
                        }
                    }
                }, false);
        task.execute();
    }

    /**
     * Cancels notifications and shows the dialog on the UI thread. In the background it posts the
     * logout request, ignoring the result, wipes local data, clears third-party tokens and logs
     * out of the Easemob chat manager. The autoLogin flag then picks what onPostExecute does with
     * the returned LoginInfo.
     */
    public static void logout(final BaseActivity activity, final boolean autoLogin) {

        AsyncTask<Object,Object,LoginInfo> task = new AsyncTask<Object, Object, LoginInfo>() {
            @Override
            protected LoginInfo doInBackground(Object... params) {
                //异步向服务器发送注销请求
                CustomHttpClient.post(Urls.LOGOUT, HttpModel.class, new ArrayList<BasicNameValuePair>());
                // The logout request is sent before the wipe, while local user data is still in
                // place.
                LoginInfo loginInfo =  clearCurrentUserData(activity, autoLogin);
                clearThirdPartyToken(activity);
                EMChatManager.getInstance().logout();
                return loginInfo;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                //取消通知
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                if(MainActivity.instance!=null){
                    MainActivity.instance.unsetXiaomi();
                }

                activity.progressDialog.show();

            }

            @Override
            protected void onPostExecute(LoginInfo loginInfo) {
                super.onPostExecute(loginInfo);

                // Without autoLogin, the dialog is dismissed and the app returns to the entry
                // screen; with it, the dialog stays up until the login response dismisses it.
                if (!autoLogin){

                    activity.progressDialog.dismiss();
                    toEntry(activity);

                }else{
                    autoLogin(activity,loginInfo);
                }
            }
        };

        task.execute();

    }

    /**
     * PHONE re-logs in with the stored mobile and password; every other type takes the third-party
     * path with the saved uid.
     */
    private static void autoLogin(BaseActivity activity,LoginInfo loginInfo){

        //自动重新登录
        if (loginInfo.loginType == UserCommand.LoginType.PHONE) {
            loginByPhone(activity, loginInfo, false);
        } else {
            loginThirdPartyUser(activity, loginInfo, false);
        }
    }

    /**
     * Saves the token first, then copies the user id into currentUser. A user with both an avatar
     * path and a community is treated as fully registered; anyone else is sent to finish
     * registration.
     */
    private static void handleLoginResult(BaseActivity activity, LoginCommand.ItemResult result, UserCommand.LoginType loginType) {

        LoginCommand loginCommand = result.getData();

        //设置authentication相关属性
        PropertyApplication.authentication.setToken(loginCommand.getToken());
        activity.getPropertyApplication().saveAuthentication();

        //设置当前用户
        UserCommand user = loginCommand.getUser();
        PropertyApplication.currentUser.setId(user.getId());

        // Only this branch copies the profile fields and login type; it marks REGISTER_STEP_TWO
        // and opens MainActivity.
        if (StringUtils.hasText(user.getAvatarPath()) && user.getCommunity() != null) {

            PropertyApplication.currentUser.setAvatarPath(user.getAvatarPath());
            PropertyApplication.currentUser.setLoginType(loginType);
            PropertyApplication.currentUser.setNickname(user.getNickname());
            PropertyApplication.currentUser.setBirthDate(user.getBirthDate());
            PropertyApplication.currentUser.setSignature(user.getSignature());
            PropertyApplication.currentUser.setInteresting(user.getInteresting());
            PropertyApplication.currentUser.setGender(user.getGender());
            PropertyApplication.currentUser.setCommunity(user.getCommunity());
            PropertyApplication.currentUser.setTag(user.getTag());
            PropertyApplication.currentUser.setStatus(user.getStatus());
            PropertyApplication.currentUser.setLastCommunityChange(loginCommand.getLastUpdateCommunity());

            activity.getPropertyApplication().saveCurrentUser();
            activity.getPreferences().edit().putInt(Constant.Pref.REGISTER_STEP, Constant.REGISTER_STEP_TWO).commit();// 认为已经注册好

            activity.goActivity(MainActivity.class);
        } else {

            // Saves currentUser with only the id set in this method and records REGISTER_STEP_ONE
            // before RegisterStep2Activity opens.
            activity.getPropertyApplication().saveCurrentUser();
            activity.getPreferences().edit().putInt(Constant.Pref.REGISTER_STEP, Constant.REGISTER_STEP_ONE).commit();
            activity.goActivity(RegisterStep2Activity.class);
        }

    }

    /**
     * Static guard shared across activities so only one conflict dialog is shown at a time.
     */
    private static boolean conflictDialogShowed;

    /**
     * 账号在别处登录
     * @param activity
     */
    public static void loginConflict(final BaseActivity activity) {
        // Repeated conflict events while the dialog is up, or calls with no usable activity, are
        // ignored.
        if (conflictDialogShowed || activity == null || activity.isFinishing()) {
            return;
        }
        conflictDialogShowed = true;
        // Disconnects from Easemob at once, before the user answers the dialog.
        PropertyApplication.instance.logoutEasemob(null);

        String msg = activity.getString(R.string.connect_conflict);
        DialogUtils.notice(activity, new CallBack() {
            @Override
            public void call() {
                // Starts a full logout without re-login; the flag is cleared right after, so a
                // later conflict can show the dialog again.
                logout(activity, false);
                conflictDialogShowed = false;
            }
        }, msg, false);

    }
}
