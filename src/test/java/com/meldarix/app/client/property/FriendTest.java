/*
 * Tests the social side of the app as a signed-in user sees it: the friend list and its letter
 * sidebar, chat, friend requests ("knocks"), user search, the neighbour building view, invitations
 * through WeChat and phone contacts, and the avatar cache. Each test seeds the backend tables
 * directly, signs in through AppTest.signIn, opens the friends tab, and then works the screens by
 * clicking views and following started intents. Helpers rows, row and tap turn list contents into
 * comparable strings and clicks into started activities. Static state outside the backend, namely
 * the ShareSDK platform map and the contacts provider, is swapped in per test, and the ShareSDK
 * change is restored in a finally block.
 */
package com.meldarix.app.client.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.easemob.chat.EMChatManager;
import com.meldarix.app.client.property.activity.AddFriendActivity;
import com.meldarix.app.client.property.activity.ChatActivity;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.MobileContactsActivity;
import com.meldarix.app.client.property.activity.UserDetailActivity;
import com.meldarix.app.client.property.activity.UserListActivity;
import com.meldarix.app.client.property.activity.fragment.FriendContainerFragment;
import com.meldarix.app.client.property.activity.fragment.NeighbourFragment;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.easemob.Sidebar;
import com.meldarix.app.client.property.utils.FriendListUtils;
import com.meldarix.app.client.property.utils.IdToUserHelp;
import com.meldarix.app.client.property.utils.InviteCodeFactory;
import com.meldarix.app.client.property.widget.floor.FloorView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

/** Friends, requests, search, neighbours, invitations and chat, from the app's start. */
public class FriendTest extends AppTest {

    @Before
    public void freshProcess() {
        // The cached friend list and the Easemob login flag are process-wide statics that the
        // backend reset does not touch. Clearing them makes every sign-in load friends and log in
        // to chat afresh.
        FriendListUtils.clear();
        PropertyApplication.setEasemobLoggedin(false);
    }

    private static void befriend(String a, String b) {
        // A friendship is stored as two rows, one per direction, so each user finds the other
        // under their own userId.
        backend.table("friends").add(new JSONObject().fluentPut("userId", a).fluentPut("friendId", b));
        backend.table("friends").add(new JSONObject().fluentPut("userId", b).fluentPut("friendId", a));
    }

    private static ListView friendsTab(MainActivity main) {
        main.findViewById(R.id.main_tab_friend).performClick();
        // Clicking the tab does not put the list in place at once; waiting for list_view_user to
        // appear keeps the cast below from meeting null.
        await(() -> main.findViewById(R.id.list_view_user) != null);
        return (ListView) main.findViewById(R.id.list_view_user);
    }

    /** "group:name" of each row, as the list draws it. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView, so the result reflects the
            // adapter's data and not recycled views. A visible header gives "label:name", a hidden
            // one gives just the name. For example, Lily follows 老王 under the same L header, so
            // her row reads "Lily".
            View row = list.getAdapter().getView(i, null, list);
            rows.add((row.findViewById(R.id.layout_header).getVisibility() == View.VISIBLE
                    ? ((TextView) row.findViewById(R.id.header_label)).getText() + ":" : "")
                    + ((TextView) row.findViewById(R.id.name)).getText());
        }
        return rows;
    }

    private static View row(ListView list, int position) {
        // Only on-screen rows exist as children, so the list is scrolled to the position and laid
        // out first. The child index is then taken relative to the first visible position, which
        // gives a real attached view whose click listeners fire.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static <T extends android.app.Activity> T tap(android.app.Activity from, View view, Class<T> next) {
        view.performClick();
        return next(from, next);
    }

    @Test
    public void friendListGroupsByPinyinJumpsByLetterAndOpensChatOrProfile() {
        // Friends are added in the order 2, 3, 5, 4, so the expected order below comes from the
        // list's grouping and not from insertion order. Renaming user 4 to Lily puts a Latin name
        // in the same group as a pinyin one.
        befriend("1", "2");
        befriend("1", "3");
        befriend("1", "5");
        befriend("1", "4");
        backend.find("users", "id", "4").put("nickname", "Lily");
        MainActivity main = signIn("13800000001", "123456");
        ListView list = friendsTab(main);
        await(() -> list.getAdapter().getCount() == 4);
        assertEquals("[A:阿美, L:老王, Lily, X:小陈]", rows(list).toString());

        Sidebar sidebar = (Sidebar) main.findViewById(R.id.sidebar);
        // A touch at 24.5/28 of the sidebar's height is expected to jump the list to position 3,
        // the X group.
        sidebar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, sidebar.getHeight() * 24.5f / 28, 0));
        assertEquals(3, list.getSelectedItemPosition());

        // The chat row is tapped only after the sign-in has logged in to Easemob.
        assertTrue(PropertyApplication.isEasemobLoggedin());
        ChatActivity chat = tap(main, row(list, 1).findViewById(R.id.layout_click), ChatActivity.class);
        // Chat identifies the peer by the MD5 form of the user id that IdToUserHelp produces, not
        // by the plain id. The avatar path below passes the plain id "2".
        assertEquals(IdToUserHelp.encryptToMD5("3"), chat.getIntent().getStringExtra("userId"));
        UserDetailActivity detail = tap(main, row(list, 0).findViewById(R.id.avatar), UserDetailActivity.class);
        assertEquals("2", detail.getIntent().getStringExtra(UserCommand.class.getName()));
    }

    @Test
    public void chatShowsTheConversationAndSendsText() {
        befriend("1", "2");
        MainActivity main = signIn("13800000001", "123456");
        ListView list = friendsTab(main);
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(IdToUserHelp.encryptToMD5("1"), EMChatManager.getInstance().getCurrentUser());
        String amei = IdToUserHelp.encryptToMD5("2");
        // Delivered before the chat opens, so the conversation already holds this message when
        // ChatActivity loads it.
        EMChatManager.getInstance().deliverMessage(amei, "在家吗？");
        ChatActivity chat = tap(main, row(list, 0).findViewById(R.id.layout_click), ChatActivity.class);
        assertEquals("阿美", ((TextView) chat.findViewById(R.id.text_title)).getText().toString());
        ListView messages = (ListView) chat.findViewById(R.id.list_view);
        ((EditText) chat.findViewById(R.id.input)).setText("在的");
        chat.findViewById(R.id.submit).performClick();
        EMChatManager.getInstance().deliverMessage(amei, "好");
        shadowOf(Looper.getMainLooper()).idle();
        // The list holds, in arrival order, the earlier incoming message, the sent text and a
        // later incoming one. Index 1 of the conversation is therefore the sent message, and its
        // recipient is the hashed id of user 2.
        assertEquals("[在家吗？, 在的, 好]", texts(messages));
        assertEquals(amei, EMChatManager.getInstance().getConversation(amei).getAllMessages().get(1).getTo());

        MainActivity other = signIn("13800000002", "123456");
        ListView friends = friendsTab(other);
        // Signed in as user 2, the only friend is user 1, listed as 小林. Their conversation is
        // expected to hold only the text user 1 sent, not the two messages delivered to user 1.
        await(() -> rows(friends).toString().equals("[X:小林]"));
        ChatActivity reply = tap(other, row(friends, 0).findViewById(R.id.layout_click), ChatActivity.class);
        assertEquals("[在的]", texts((ListView) reply.findViewById(R.id.list_view)));
    }

    private static String texts(ListView messages) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            texts.add(((TextView) messages.getAdapter().getView(i, null, messages).findViewById(R.id.message)).getText().toString());
        }
        return texts.toString();
    }

    @Test
    public void openingTheDoorToAKnockMakesFriends() throws Exception {
        // A pending request from user 4 to user 1, which is what the knock list shows.
        backend.table("applications").add(new JSONObject().fluentPut("id", "71").fluentPut("fromId", "4").fluentPut("toId", "1").fluentPut("accepted", false));
        MainActivity main = signIn("13800000001", "123456");
        // The friends tab is opened first so its list exists and can be watched for the new friend
        // after the request is accepted.
        ListView friends = friendsTab(main);
        UserListActivity knocks = tap(main, main.findViewById(R.id.knock), UserListActivity.class);
        ListView list = (ListView) knocks.findViewById(R.id.list_view_user);
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("[李姐]", rows(list).toString());
        TextView open = (TextView) row(list, 0).findViewById(R.id.action);
        assertEquals("添加", open.getText().toString());
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the first click is expected to achieve nothing. After settle, the
        // action button is still visible, so it can be clicked again once the saved NetworkInfo is
        // restored.
        shadowOf(manager).setActiveNetworkInfo(null);
        open.performClick();
        settle();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.action).getVisibility());
        shadowOf(manager).setActiveNetworkInfo(network);
        row(list, 0).findViewById(R.id.action).performClick();
        await(() -> friends.getAdapter().getCount() == 1);
        assertEquals("[L:李姐]", rows(friends).toString());
        // A successful accept hides the action button, adds user 4 to the friend list and marks
        // row 71 accepted on the backend.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.action).getVisibility());
        assertTrue(backend.find("applications", "id", "71").getBooleanValue("accepted"));
        UserDetailActivity detail = tap(knocks, row(list, 0).findViewById(R.id.layout_click), UserDetailActivity.class);
        assertEquals("4", detail.getIntent().getStringExtra(UserCommand.class.getName()));
    }

    @Test
    public void searchFindsUsersByNameOrMobile() {
        MainActivity main = signIn("13800000001", "123456");
        friendsTab(main);
        AddFriendActivity add = tap(main, main.findViewById(R.id.title_bar_icon_action), AddFriendActivity.class);
        UserListActivity search = tap(add, add.findViewById(R.id.search), UserListActivity.class);
        ListView list = (ListView) search.findViewById(R.id.list_view_user);
        ((EditText) search.findViewById(R.id.input)).setText("老");
        search.findViewById(R.id.search).performClick();
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("[老王]", rows(list).toString());
        UserDetailActivity detail = tap(search, row(list, 0).findViewById(R.id.layout_click), UserDetailActivity.class);
        assertEquals("3", detail.getIntent().getStringExtra(UserCommand.class.getName()));
    }

    @Test
    public void neighboursStackAroundOneselfAndAKnockReachesTheNeighbour() throws Exception {
        MainActivity main = signIn("13800000001", "123456");
        friendsTab(main);
        main.findViewById(R.id.tab_neighbour).performClick();
        FloorView floor = (FloorView) main.findViewById(R.id.floor);
        await(() -> floor.getChildCount() > 0);
        // Adapter position 3 is where the building starts, centred on the user's own floor.
        // Knocking is hidden there and available on other floors.
        assertEquals(3, floor.getmNextAdapterPosition());
        assertEquals("我家", centre(floor, R.id.label_top));
        assertEquals(View.GONE, floor.findViewById(R.id.knock).getVisibility());

        swipe(floor, 1);
        assertEquals("李姐", centre(floor, R.id.title));
        assertEquals("楼上", centre(floor, R.id.label_top));
        floor.findViewById(R.id.knock).performClick();
        // The sound pool is a private field of NeighbourFragment, found among
        // FriendContainerFragment's child fragments. The knock itself reaches the backend as an
        // application from user 1 to user 4.
        assertTrue(shadowOf((SoundPool) field(child(main, NeighbourFragment.class), "soundPool")).wasResourcePlayed(R.raw.knock_tone));
        await(() -> backend.find("applications", "toId", "4") != null);
        assertEquals("1", backend.find("applications", "toId", "4").getString("fromId"));

        // Two drags up pass the starting floor, moving one floor below it; goto_self then brings
        // the view back to position 3.
        swipe(floor, -1);
        swipe(floor, -1);
        assertEquals("楼下", centre(floor, R.id.label_bottom));
        main.findViewById(R.id.goto_self).performClick();
        assertEquals(3, floor.getmNextAdapterPosition());
    }

    @Test
    public void neighboursThatFailedOfflineAreFetchedOnTheNextVisit() throws Exception {
        MainActivity main = signIn("13800000001", "123456");
        friendsTab(main);
        // Letting the sign-in's requests finish first means that cutting the network affects only
        // the neighbour load.
        settle();
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        main.findViewById(R.id.tab_neighbour).performClick();
        // The dialog that the offline load shows must close before the network returns. Leaving
        // and reopening the tab is then expected to fetch the floors that failed.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(manager).setActiveNetworkInfo(network);
        main.findViewById(R.id.tab_friend).performClick();
        main.findViewById(R.id.tab_neighbour).performClick();
        FloorView floor = (FloorView) main.findViewById(R.id.floor);
        await(() -> floor.getChildCount() > 0);
    }

    @Test
    public void avatarCacheCountsKilobytes() throws Exception {
        MainActivity main = signIn("13800000001", "123456");
        cacheCountsKilobytes(friendsTab(main).getAdapter(), "avatar");
    }

    private static Fragment child(MainActivity main, Class<?> type) {
        // Only children of FriendContainerFragment are searched. Returns null when no child of the
        // given type exists.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FriendContainerFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(c)) {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, so the
        // field must be declared on the runtime class.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String centre(FloorView floor, int id) {
        // The knock button's parent is the centred floor's view, so ids are looked up inside it
        // and not across every floor.
        return ((TextView) ((View) floor.findViewById(R.id.knock).getParent()).findViewById(id)).getText().toString();
    }

    /** Drags the building down (1: shows the floor above) or up (-1). */
    private static void swipe(FloorView floor, int down) {
        // Down, move and up are 10 ms apart and 100 px long, starting mid-height. The sign of down
        // picks the direction, and idle then runs whatever the release posted.
        float y = floor.getHeight() / 2f;
        floor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        floor.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, y + down * 100, 0));
        floor.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, y + down * 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void invitationTextGoesThroughTheInstalledApp() throws Exception {
        // ShareSDK keeps its platforms in a static map. Putting Sent under Wechat.NAME routes the
        // app's WeChat share through it, and the saved platform goes back in the finally block.
        Field field = ShareSDK.class.getDeclaredField("platforms");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Platform> platforms = (Map<String, Platform>) field.get(null);
        Platform wechat = platforms.get(Wechat.NAME);
        Sent sent = new Sent();
        platforms.put(Wechat.NAME, sent);
        System.setProperty("sharesdk.user.id", "wx1");
        try {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.tencent.mm";
            // Registering the package makes WeChat look installed, while Weibo stays missing,
            // which gives the toast checked below.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            MainActivity main = signIn("13800000001", "123456");
            friendsTab(main);
            AddFriendActivity add = tap(main, main.findViewById(R.id.title_bar_icon_action), AddFriendActivity.class);
            add.findViewById(R.id.weibo).performClick();
            assertEquals("请先安装新浪微博", ShadowToast.getTextOfLatestToast());
            add.findViewById(R.id.wechat).performClick();
            await(() -> sent.text != null);
            // The shared text is the text_invite format filled with the app name, the apk address
            // and user 1's invite code.
            assertEquals(add.getString(R.string.text_invite, add.getString(R.string.app_name), add.getString(R.string.apk_address),
                    InviteCodeFactory.code(1)), sent.text);
        } finally {
            System.clearProperty("sharesdk.user.id");
            platforms.put(Wechat.NAME, wechat);
        }
    }

    static class Sent extends Wechat implements PlatformActionListener {
        /**
         * Written from the share callback and read by the await loop; volatile makes the write
         * visible to that loop.
         */
        volatile Object text;

        @Override
        public void share(ShareParams params) {
            // Registering itself as listener just before delegating means the share's outcome
            // always reaches this object.
            setPlatformActionListener(this);
            super.share(params);
        }

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            text = res.get("text");
        }

        @Override
        public void onError(Platform platform, int action, Throwable t) {
            // Storing the throwable also ends the wait, and the comparison with the expected text
            // then fails showing the error.
            text = t;
        }

        @Override
        public void onCancel(Platform platform, int action) {
        }
    }

    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever is asked, the same three rows are returned, using the caller's projection
            // as column names, so the projection must have three columns. The third contact has an
            // empty name.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{1, "王叔", "138-0000 0003"});
            cursor.addRow(new Object[]{2, "张三", "13912345678"});
            cursor.addRow(new Object[]{3, "", "13800000004"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsAreInvitedBySmsOrMatchedAfterOneConsent() {
        // Registered under the contacts authority, so the app's contact queries reach this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity main = signIn("13800000001", "123456");
        friendsTab(main);
        AddFriendActivity add = tap(main, main.findViewById(R.id.title_bar_icon_action), AddFriendActivity.class);
        MobileContactsActivity phone = tap(add, add.findViewById(R.id.phone), MobileContactsActivity.class);
        ListView list = (ListView) phone.findViewById(R.id.list_view);
        // Two of the three contacts are listed. The number "138-0000 0003" is expected to arrive
        // in the SMS uri with its dash and space removed, and the SMS body carries user 1's invite
        // code.
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("张三", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());
        list.performItemClick(row(list, 1), 1, 1);
        Intent sms = shadowOf(phone).getNextStartedActivity();
        assertEquals("sms:13800000003", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(InviteCodeFactory.code(1)));

        add.findViewById(R.id.suggest).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first suggest asks for consent in a dialog, and nothing starts until ok is clicked.
        // The match list then shows the contact whose number belongs to user 3.
        assertNull(shadowOf(add).peekNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        MobileContactsActivity match = next(add, MobileContactsActivity.class);
        ListView found = (ListView) match.findViewById(R.id.list_view);
        await(() -> found.getAdapter().getCount() == 1);
        assertEquals("王叔", ((TextView) row(found, 0).findViewById(R.id.name)).getText().toString());
        found.performItemClick(row(found, 0), 0, 0);
        assertEquals("3", next(match, UserDetailActivity.class).getIntent().getStringExtra(UserCommand.class.getName()));

        ShadowDialog.reset();
        add.findViewById(R.id.suggest).performClick();
        // After the dialog record is reset, a second suggest shows no dialog and opens the match
        // list directly, so the consent was remembered.
        assertNull(ShadowDialog.getLatestDialog());
        next(add, MobileContactsActivity.class);
    }
}
