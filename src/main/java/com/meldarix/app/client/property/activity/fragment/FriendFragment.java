/*
 * Shows the user's friend list in a ListView backed by a friend-mode UserBaseAdapter, with a
 * Sidebar bound to the same list, and a knock entry that opens UserListActivity in knock mode.
 * Each onResume reloads the list from FriendListUtils and redraws the unread knock count. onPause
 * clears the active flag that the static isActive reads through the last created instance. The
 * class is also its own Comparator, ordering users by nickname pinyin so that sorted, grouped data
 * can be handed to the adapter.
 */
package com.meldarix.app.client.property.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.UserListActivity;
import com.meldarix.app.client.property.adapter.UserBaseAdapter;
import com.meldarix.app.client.property.command.PushMessageType;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.easemob.Sidebar;
import com.meldarix.app.client.property.utils.FriendListUtils;
import com.meldarix.app.client.property.utils.PinyinUtil;
import com.meldarix.app.client.property.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendFragment extends BaseFragment implements View.OnClickListener, Comparator<UserCommand> {
    private UserBaseAdapter adapter;
    private boolean active;
    private boolean cacheLoaded;
    /**
     * Assigned in onCreate, so it always refers to the most recently created fragment, whether or
     * not that fragment is on screen.
     */
    public static FriendFragment instance;

    /**
     * True only between that instance's onResume and onPause; false when no fragment has been
     * created yet.
     */
    public static boolean isActive() {
        return instance != null && instance.active;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final int layoutId = R.layout.fragment_friend;

        // The fragment keeps its inflated view across view re-creation. The cached layout must be
        // detached from its old parent first, because Android throws IllegalStateException when a
        // view that already has a parent is added again.
        if (layout != null) {
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
            return layout;
        }

        layout = inflater.inflate(layoutId, container, false);

        findViewById(R.id.knock).setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.list_view_user);
        adapter = new UserBaseAdapter(activity, UserBaseAdapter.Mode.friend);
        listView.setAdapter(adapter);

        Sidebar sidebar = (Sidebar) layout.findViewById(R.id.sidebar);
        sidebar.setListView(listView);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        // Reloaded on every resume so that changes made while another screen was in front show up
        // here.
        refreshData();

        showUnreadKnock();
    }

    public void refreshData() {
        List<UserCommand> friends = FriendListUtils.getFriendList();
        this.fillData(friends);
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.knock:
                final Intent intent = new Intent(activity, UserListActivity.class);
                // The Mode enum value travels as the extra, keyed by the Mode class name.
                intent.putExtra(UserBaseAdapter.Mode.class.getName(), UserBaseAdapter.Mode.knock);
                startActivity(intent);
                break;
        }
    }

    protected void refresh() {

    }

    private void prepareData() {
        List<UserCommand> data = new ArrayList<>();
        String[] names = new String[]{
                "注-孤-生-", "安红", "安庆", "李二", "王尼马", "陈云", "崔永元", "陈二狗",
                "刘一", "刘二", "谭一", "谭二", "谭三", "陈文", "曹操", "刘备", "关羽", "张飞",
                "刘邦", "项羽", "司马迁", "蒲松龄", "sample_user", "weibo", "(sample)", "あいこ",
                "背_时", "阿-户"
        };
        int i = 0;
        for (String name : names) {
            ++i;
            UserCommand user = new UserCommand();
            user.setId("" + i);
            user.setAvatarPath("20141215/20141215132121_ZaN0CIm4jMg0pmjSprxyI7Bo60nvnZmw_284059.png");
            user.setNickname(name);
            user.setGender(i % 2 == 0 ? UserCommand.Gender.MALE : UserCommand.Gender.FEMALE);
            data.add(user);

            ++i;
        }

        // 设置拼音
        for (UserCommand user : data) {
            String pinyin = PinyinUtil.toPinyin(FriendListUtils.getDisplayName(user));
            user.setNicknamePinyin(pinyin);
        }

        List<String> groupList = new ArrayList<>();

        // 排序
        Collections.sort(data, this);
        // 设置组名
        for (UserCommand user : data) {
            String nicknamePinyin = user.getNicknamePinyin();
            String initial;
            if (!StringUtils.hasText(nicknamePinyin)) {
                initial = "#";
            } else {
                initial = ("" + nicknamePinyin.charAt(0)).toUpperCase();
            }
            user.setGroup(initial);
            if (!groupList.contains(initial)) {
                groupList.add(initial);
                user.setGroupStart(true);
                int index = data.indexOf(user);
                // A group starter at the last index also closes its own group.
                if (index == data.size() - 1) {
                    // 最后一个
                    user.setGroupEnd(true);
                } else if (index > 0) {
                    // 把这个分组的上一个设置为groupEnd
                    data.get(index - 1).setGroupEnd(true);
                }
            }
        }

        fillData(data);
    }

    private void fillData(List<UserCommand> data) {
        adapter.setData(data);
    }

    @Override
    public int compare(UserCommand lhs, UserCommand rhs) {
        return lhs.getNicknamePinyin().compareTo(rhs.getNicknamePinyin());
    }

    /**
     * The badge is always made visible, even when the count is zero. The count fills the
     * placeholder in label_knock, so 3 unread knocks produce that string with 3 in it.
     */
    public void showUnreadKnock() {
        int unreadKnock = PushMessageType.knock_door.getCount();
        String knock =
                getString(R.string.label_knock, unreadKnock);
        findViewById(R.id.knock_notification).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.knock_notification)).setText(knock);
    }

}
