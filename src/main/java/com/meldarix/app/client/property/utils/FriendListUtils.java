/*
 * Keeps the current user's friends in one static list that the lookup and display-name helpers
 * read. loadFriendList first runs a SubmissionTask configured with the FRIEND_LIST cache file and
 * adopts a non-empty successful result. It then always calls fetchFriendList to refresh from the
 * server. fetchFriendList derives each friend's easemobId, pinyin and alphabetical group in the
 * background, writes the result to the same cache file and replaces the static list on the UI
 * thread. setRemark changes only memory, and saveFriendList writes the list back to the cache.
 */
package com.meldarix.app.client.property.utils;

import com.meldarix.app.client.property.https.Urls;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.activity.fragment.FriendFragment;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.https.CustomHttpClient;
import com.meldarix.app.client.property.https.task.AsyncTask;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.util.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public final class FriendListUtils {

    /**
     * Shared by every caller and replaced wholesale by fetches; it is never null but may be empty,
     * and getFriendList hands out this same object.
     */
    private static List<UserCommand> friendList = new ArrayList<UserCommand>();

    public static void loadFriendList(final BaseActivity activity) {

        activity.showProgressDialog();
        SubmissionTask submissionTask = new SubmissionTask.Builder<UserCommand.ListResult>(activity)
                .setClass(UserCommand.ListResult.class)
                .setOnResponse(new SubmissionTask.OnResponse<UserCommand.ListResult>() {
                    @Override
                    public void handle(UserCommand.ListResult listResult) {
                        if (listResult.isOK()) {

                            // The dialog is dismissed only on success; otherwise it stays up until
                            // fetchFriendList dismisses it in onPostExecute.
                            activity.progressDialog.dismiss();
                            List<UserCommand> friendList = listResult.getData();
                            if (!ListUtils.isEmpty(friendList)) {
                                FriendListUtils.friendList = friendList;
                            }
                        }
                        // Runs whether or not the first result succeeded, so a server refresh
                        // always follows.
                        fetchFriendList(activity.progressDialog);
                    }
                })
                .setLocalCache(true)
                .setCacheJsonFileName(Constant.Cache.FRIEND_LIST)
                .build();

        submissionTask.execute();

    }

    public static void fetchFriendList(DialogUtils.Dialog progressDialog) {
        fetchFriendList(progressDialog, null);
    }

    /**
     * The dialog is shown before the request and dismissed after it; the callback may be null and
     * runs only on a successful response.
     */
    public static void fetchFriendList(final DialogUtils.Dialog progressDialog, final CallBack callBack) {

        AsyncTask task = new AsyncTask<Object, Object, UserCommand.ListResult>() {

            @Override
            protected UserCommand.ListResult doInBackground(Object... params) {

                // Runs off the UI thread; the grouping below changes the freshly fetched objects
                // before any of them replace the shared list.
                UserCommand.ListResult result = CustomHttpClient.post(Urls.OBTAIN_FRIENDS, UserCommand.ListResult.class, new ArrayList<BasicNameValuePair>());
                List<UserCommand> friendList = result.getData();

                if (!ListUtils.isEmpty(friendList)) {

                    //首先生成好友encodeId和拼音
                    for (UserCommand friend : friendList) {
                        //生成encodeId
                        String encryptStr = IdToUserHelp.encryptToMD5(friend.getId());
                        friend.setEasemobId(encryptStr);
                        //生成拼音
                        String pinyin = PinyinUtil.toPinyin(getDisplayName(friend));
                        // getDisplayName still reads the old shared list at this point, so any
                        // remark included in the pinyin comes from the list held before this
                        // fetch.
                        friend.setNicknamePinyin(pinyin);
                    }

                    //本地生成分组
                    List<String> groupList = new ArrayList<String>();
                    // Sorting by pinyin places names with the same first letter next to each
                    // other, which the single-pass grouping below relies on.
                    Collections.sort(friendList, new Comparator<UserCommand>() {
                        @Override
                        public int compare(UserCommand lhs, UserCommand rhs) {
                            return lhs.getNicknamePinyin().compareTo(rhs.getNicknamePinyin());
                        }
                    });

                    // Example with pinyin an, bo, bu: an opens group A; bo opens group B and marks
                    // an as the end of A; bu adds nothing. The line after the loop then ends B at
                    // bu. Empty pinyin goes to group '#'.
                    for (UserCommand friend : friendList) {
                        String tmpPinyin = friend.getNicknamePinyin();
                        String group;
                        if (!StringUtils.hasText(tmpPinyin)) {
                            group = "#";
                        } else {
                            group = tmpPinyin.charAt(0) + "";
                            group = group.toUpperCase();
                        }
                        friend.setGroup(group);

                        if (!groupList.contains(group)) {
                            groupList.add(group);
                            friend.setGroupStart(true);
                            int index = friendList.indexOf(friend);
                            // A new group opened by the last friend has one member, so it both
                            // starts and ends there.
                            if (index == friendList.size() - 1) {
                                friend.setGroupEnd(true);
                            } else if (index > 0) {
                                UserCommand previousFriend = friendList.get(index - 1);
                                previousFriend.setGroupEnd(true);
                            }
                        }
                    }
                    //最后一个好友结束最后一组
                    friendList.get(friendList.size() - 1).setGroupEnd(true);

                    // Only a non-empty list is cached, so an empty response leaves the previous
                    // cache file in place.
                    FileUtils.writeJson(JSONObject.toJSONString(result), Constant.Cache.FRIEND_LIST);
                }
                return result;
            }

            @Override
            protected void onPreExecute() {

                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(UserCommand.ListResult listResult) {

                super.onPostExecute(listResult);
                progressDialog.dismiss();

                // An empty but successful list keeps the previous friends and still runs the
                // callback; a failure only shows the server message.
                if (listResult.isOK()) {
                    List<UserCommand> friendList = listResult.getData();
                    if (!ListUtils.isEmpty(friendList)) {
                        FriendListUtils.friendList = friendList;
                        // Lets an open friend screen redraw with the new list.
                        if (FriendFragment.isActive()) {
                            FriendFragment.instance.refreshData();
                        }
                    }
                    if (callBack != null) {
                        callBack.call();
                    }
                } else {
                    LogUtil.toast(PropertyApplication.context, listResult.getMessage());
                }
            }
        };

        task.execute();
    }

    public static List<UserCommand> getFriendList() {
        return friendList;
    }

    /**
     * Empties the shared list in place, so lists previously obtained from getFriendList become
     * empty too.
     */
    public static void clear() {
        friendList.clear();
    }

    /**
     * Membership uses List.contains, so it follows UserCommand.equals rather than object identity.
     */
    public static boolean isFriend(UserCommand userCommand){
        return friendList.contains(userCommand);
    }

    /**
     * Edits the stored friend, not the argument, and only in memory; saveFriendList persists the
     * change. Users not in the list are ignored.
     */
    public static void setRemark(UserCommand userCommand,String remark){
        if (friendList.contains(userCommand)) {
            UserCommand friend = friendList.get(friendList.indexOf(userCommand));
            friend.setRemarksName(remark);
        }
    }

    /**
     * Returns the nickname plus the remark in parentheses for a friend who has one; for example,
     * nickname Li and remark Boss give "Li (Boss)". When the result is empty, the user id is
     * returned instead.
     */
    public static String getDisplayName(UserCommand userCommand) {
        String result = userCommand.getNickname();
        if (isFriend(userCommand)) {
            UserCommand friend = friendList.get(friendList.indexOf(userCommand));
            if (StringUtils.hasText(friend.getRemarksName())) {
                result = result + " (" + friend.getRemarksName() + ")";
            }
        }

        if (TextUtils.isEmpty(result)) {
            result = userCommand.getId();
        }

        String.format("(%s)", userCommand.getId());

        if (userCommand.getId().equals(PropertyApplication.currentUser.getId())) {
            String.format("(自己%s)", userCommand.getId());
        }

        return result;
    }

    /**
     * Wraps the raw values in a temporary UserCommand so the same friend lookup and remark rules
     * apply.
     */
    public static String getDisplayName(final String nickname, final String userId) {

        UserCommand user = new UserCommand();
        user.setId(userId);
        user.setNickname(nickname);
        return getDisplayName(user);
    }

    /**
     * Writes on a new thread and wraps the list in a ListResult with code "200", so the cache file
     * has the shape of a server response. The runnable, if any, runs on that background thread
     * after the write.
     */
    public static void saveFriendList(final Runnable runnable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserCommand.ListResult listResult = new UserCommand.ListResult();
                listResult.setData(friendList);
                listResult.setCode("200");
                FileUtils.writeJson(JSONObject.toJSONString(listResult), Constant.Cache.FRIEND_LIST);
                if (runnable != null) {
                    runnable.run();
                }
            }
        }).start();
    }

    /**
     * Linear scan with a case-insensitive match; uid must not be null, and the first match or null
     * is returned.
     */
    public static UserCommand getFriendByEasemobId(String uid) {
        UserCommand friend = null;
        for (UserCommand userCommand : friendList) {
            if (uid.equalsIgnoreCase(userCommand.getEasemobId())) {
                friend = userCommand;
                break;
            }
        }
        return friend;
    }

    public static UserCommand getFriendById(String uid) {
        // Looks up with a probe UserCommand built from the id, so the match follows
        // UserCommand.equals; returns null when absent.
        int index = friendList.indexOf(new UserCommand(uid));
        return index != -1 ? friendList.get(index) : null;
    }
}
