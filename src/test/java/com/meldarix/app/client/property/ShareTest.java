package com.meldarix.app.client.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meldarix.app.client.property.activity.DynamicActivity;
import com.meldarix.app.client.property.activity.EditTextActivity;
import com.meldarix.app.client.property.activity.GalleryActivity;
import com.meldarix.app.client.property.activity.GalleryGridActivity;
import com.meldarix.app.client.property.activity.LikesActivity;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.PublishShareActivity;
import com.meldarix.app.client.property.activity.RelationActivity;
import com.meldarix.app.client.property.activity.ShareAuthorizeActivity;
import com.meldarix.app.client.property.activity.ShareDetailActivity;
import com.meldarix.app.client.property.activity.UserDetailActivity;
import com.meldarix.app.client.property.activity.ChatActivity;
import com.meldarix.app.client.property.activity.ImgAction;
import com.meldarix.app.client.property.command.ShareCommand;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshBase;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshListView;
import com.meldarix.app.client.property.utils.FileUtils;
import com.meldarix.app.client.property.utils.FriendListUtils;
import com.meldarix.app.client.property.widget.dialog.CommentDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Neighbour shares: the feed, posting, likes and comments, the detail, replies, likes, the activity feed, profiles. */
public class ShareTest extends AppTest {
    private static final String PREF = "com.meldarix.app.client.property.Pref.";
    private MainActivity main;
    private ListView list;

    private static JSONObject share(String author, String content, long at) {
        JSONObject s = new JSONObject().fluentPut("id", String.valueOf(backend.nextId())).fluentPut("content", content)
                .fluentPut("authorId", author).fluentPut("communityId", "1").fluentPut("dateCreated", at)
                .fluentPut("paths", new JSONArray()).fluentPut("favorites", new JSONArray()).fluentPut("comments", new JSONArray());
        backend.table("shares").add(s);
        return s;
    }

    private static void comment(JSONObject share, String author, String text, long at) {
        share.getJSONArray("comments").add(new JSONObject().fluentPut("id", String.valueOf(backend.nextId()))
                .fluentPut("authorId", author).fluentPut("commentContent", text).fluentPut("dateCreated", at));
    }

    private static void friends(String a, String b) {
        backend.table("friends").add(new JSONObject().fluentPut("userId", a).fluentPut("friendId", b));
        backend.table("friends").add(new JSONObject().fluentPut("userId", b).fluentPut("friendId", a));
    }

    /** Signs in as 小林, opens the share tab and waits for the rows. */
    private void feed(int rows) {
        main = signIn("13800000001", "123456");
        main.findViewById(R.id.main_tab_share).performClick();
        await(() -> main.findViewById(R.id.share_list_view) != null);
        list = ((PullToRefreshListView) main.findViewById(R.id.share_list_view)).getRefreshableView();
        await(() -> list.getCount() == rows && list.getChildCount() >= Math.min(rows, 1));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The dialog in front that holds the given view. */
    private static Dialog dialog(int id) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void send(String text) {
        Dialog d = dialog(R.id.input);
        ((EditText) d.findViewById(R.id.input)).setText(text);
        d.findViewById(R.id.send).performClick();
    }

    private static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Brings the last row into view and reports the given scroll state to the list's listener. */
    private static void scrollEnd(ListView list, int... states) {
        list.setSelection(list.getCount() - 1);
        await(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        for (int state : states) {
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, state);
        }
    }

    /** Lets the answers of calls still under way arrive. */
    private static void settle() {
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static File picture() throws Exception {
        return FileUtils.convertBitmapToFile(app(), Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), FileUtils.createImageFile());
    }

    private static void camera() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "camera";
        info.activityInfo.name = "camera.Capture";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** Answers the request the activity started last, as the picker does, or with no data as the camera does. */
    private static void answer(Activity a, Intent data) throws Exception {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).getNextStartedActivity();
        if (data == null) {
            Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            FileUtils.convertBitmapToFile(app(), Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), new File(out.getPath()));
        }
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
    }

    private static void pick(Activity a, int slot, File f) throws Exception {
        a.findViewById(slot).performClick();
        answer(a, new Intent().setData(Uri.fromFile(f)));
    }

    /** The device's media store: files scan as themselves, and it lists the pictures given. */
    public static class Media extends ContentProvider {
        static final List<String> pictures = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return b;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : pictures) {
                c.addRow(new Object[]{path});
            }
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void feedShowsTheCacheThenTheServerFiltersAndOpensTheReplies() {
        FileUtils.writeJson("{\"code\":\"200\",\"data\":[{\"id\":\"9\",\"content\":\"缓存的分享\",\"authorId\":\"2\",\"dateCreated\":1}]}", "share_list.txt");
        friends("1", "3");
        share("2", "阿美的花", 3000);
        share("3", "老王搬走前的照片", 2000).put("communityId", "2");
        share("5", "别的小区", 1000).put("communityId", "2");
        PropertyApplication.preferences.edit().putInt(PREF + "UNREAD_REPLY", 2).commit();
        main = signIn("13800000001", "123456");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.main_tab_share).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        list = ((PullToRefreshListView) main.findViewById(R.id.share_list_view)).getRefreshableView();
        assertEquals(app().getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        assertEquals("缓存的分享", item(0).getContent());
        shadowOf(cm).setActiveNetworkInfo(network);
        ((PullToRefreshBase<?>) main.findViewById(R.id.share_list_view)).doPullRefreshing(true, 0);
        await(() -> list.getCount() == 2 && list.getChildCount() > 0);
        assertEquals("阿美的花", text(list.getChildAt(0), R.id.message));
        assertTrue(FileUtils.getLocalJson("share_list.txt").contains("老王搬走前的照片"));

        main.findViewById(R.id.share_filter).performClick();
        main.findViewById(R.id.filter_friend).performClick();
        await(() -> list.getCount() == 1 && "老王搬走前的照片".equals(text(list.getChildAt(0), R.id.message)));
        main.findViewById(R.id.share_filter).performClick();
        main.findViewById(R.id.filter_community).performClick();
        await(() -> list.getCount() == 1 && "阿美的花".equals(text(list.getChildAt(0), R.id.message)));
        assertTrue(FileUtils.getLocalJson("share_list.txt").contains("老王搬走前的照片"));

        assertEquals("你有2条新回复", text(main, R.id.label_reply));
        main.findViewById(R.id.notification_reply).performClick();
        assertEquals(RelationActivity.class.getName(), started(main));
    }

    private ShareCommand item(int i) {
        return (ShareCommand) list.getItemAtPosition(i);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void olderSharesLoadAtTheEndOnceThenTheEndIsToldOnce() {
        for (int i = 1; i <= 25; i++) {
            share("2", "分享" + i, i * 1000L);
        }
        feed(20);
        scrollEnd(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL, AbsListView.OnScrollListener.SCROLL_STATE_IDLE,
                AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> list.getCount() == 25);
        settle();
        assertEquals(25, list.getCount());
        assertEquals("分享1", item(24).getContent());
        ShadowToast.reset();
        scrollEnd(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app().getString(R.string.toast_list_end), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postAPhotoShareWithATagTwoPicturesAndNoAddress() throws Exception {
        System.setProperty("baidu.location.lat", "31.2");
        System.setProperty("baidu.location.lng", "121.5");
        System.setProperty("baidu.location.street", "长宁路");
        camera();
        feed(0);
        main.findViewById(R.id.title_bar_icon_action).performClick();
        answer(main, null);
        PublishShareActivity post = next(main, PublishShareActivity.class);
        await(() -> post.findViewById(R.id.layout_address).getVisibility() == View.VISIBLE);
        assertEquals("长宁路", text(post, R.id.address));
        pick(post, R.id.img2, picture());
        ((EditText) post.findViewById(R.id.input)).setText("楼下的花开了");
        post.findViewById(R.id.tab_trip).performClick();
        String tag = app().getResources().getStringArray(R.array.tag_trip)[1];
        ((ViewGroup) ((ViewGroup) post.findViewById(R.id.tags_suggestion)).getChildAt(0)).getChildAt(1).performClick();
        post.findViewById(R.id.layout_address).performClick();
        post.findViewById(R.id.title_bar_text_action).performClick();
        await(() -> shadowOf(post).peekNextStartedActivity() != null);
        JSONObject s = backend.table("shares").getJSONObject(0);
        assertEquals("楼下的花开了", s.get("content"));
        assertEquals(tag, s.get("tag"));
        assertEquals("31.2", s.get("lat"));
        assertNull(s.get("address"));
        assertEquals(2, s.getJSONArray("paths").size());
        assertFalse(PropertyApplication.preferences.getBoolean("addressPermitted", true));
        ShareDetailActivity detail = next(post, ShareDetailActivity.class);
        dialog(R.id.list_view);
        await(() -> detail.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals(tag, text(detail, R.id.tag));
        assertEquals(2, ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.images)).getChildAt(0)).getChildCount());
    }

    @Test
    public void deletingPictureThreeMovesPictureFourIntoItsPlace() throws Exception {
        camera();
        main = signIn("13800000001", "123456");
        PublishShareActivity post = open(PublishShareActivity.class, new Intent().putExtra(PublishShareActivity.ShareType.class.getName(),
                PublishShareActivity.ShareType.picture_essential));
        int[] slots = {R.id.img1, R.id.img2, R.id.img3, R.id.img4};
        for (int slot : slots) {
            pick(post, slot, picture());
        }
        post.findViewById(R.id.img3).performLongClick();
        dialog(R.id.ok).findViewById(R.id.ok).performClick();
        assertEquals(Arrays.asList(ImgAction.display, ImgAction.display, ImgAction.display, ImgAction.add), new ArrayList<>(post.imgActions.values()));
        assertEquals(View.VISIBLE, post.findViewById(R.id.img4).getVisibility());
        ((EditText) post.findViewById(R.id.input)).setText("三张");
        post.findViewById(R.id.title_bar_text_action).performClick();
        await(() -> backend.table("shares").size() == 1);
        assertEquals(3, backend.table("shares").getJSONObject(0).getJSONArray("paths").size());
    }

    @Test
    public void aLongPressPostsATextShare() {
        feed(0);
        main.findViewById(R.id.title_bar_icon_action).performLongClick();
        PublishShareActivity post = next(main, PublishShareActivity.class);
        assertEquals(View.GONE, post.findViewById(R.id.images).getVisibility());
        ((EditText) post.findViewById(R.id.input)).setText("有人一起跑步吗");
        post.findViewById(R.id.title_bar_text_action).performClick();
        await(() -> shadowOf(post).peekNextStartedActivity() != null);
        JSONObject s = backend.table("shares").getJSONObject(0);
        assertEquals("有人一起跑步吗", s.get("content"));
        assertTrue(s.getJSONArray("paths").isEmpty());
        assertEquals(ShareDetailActivity.class.getName(), started(post));
    }

    @Test
    public void likeCommentAndReplyInTheListShowAtOnceAndAfterARefresh() {
        JSONObject s = share("2", "今天的晚霞", 1000);
        comment(s, "3", "真美", 1001);
        feed(1);
        View row = list.getChildAt(0);
        row.findViewById(R.id.layout_like).performClick();
        await(() -> "已赞".equals(text(row, R.id.label_like)));
        assertEquals("1", s.getJSONArray("favorites").getJSONObject(0).getString("authorId"));
        row.findViewById(R.id.layout_comment).performClick();
        send("同感");
        await(() -> ((ViewGroup) row.findViewById(R.id.layout_comments)).getChildCount() == 2);
        ((ViewGroup) list.getChildAt(0).findViewById(R.id.layout_comments)).getChildAt(0).performClick();
        send("谢谢");
        await(() -> s.getJSONArray("comments").size() == 3);
        assertEquals("3", s.getJSONArray("comments").getJSONObject(2).get("byUserId"));
        ((PullToRefreshBase<?>) main.findViewById(R.id.share_list_view)).doPullRefreshing(true, 0);
        await(() -> list.getItemAtPosition(0) != null && item(0).getComments().size() == 3);
        await(() -> list.getChildCount() > 0);
        View again = list.getChildAt(0);
        assertEquals("已赞", text(again, R.id.label_like));
        assertEquals("小林回复老王:谢谢", ((TextView) ((ViewGroup) again.findViewById(R.id.layout_comments)).getChildAt(2)).getText().toString());
        row.findViewById(R.id.layout_like).performClick();
        await(() -> s.getJSONArray("favorites").isEmpty() && "赞".equals(text(row, R.id.label_like)));
    }

    @Test
    public void aTappedNameOpensTheUserAndLeavesItsRowRepliable() {
        JSONObject s = share("2", "今天的晚霞", 1000);
        comment(s, "3", "真美", 1001);
        feed(1);
        TextView row = (TextView) ((ViewGroup) list.getChildAt(0).findViewById(R.id.layout_comments)).getChildAt(0);
        ClickableSpan name = ((Spanned) row.getText()).getSpans(0, 1, ClickableSpan.class)[0];
        row.post(() -> row.performClick());
        name.onClick(row);
        await(() -> true);
        assertEquals("3", shadowOf(main).getNextStartedActivity().getStringExtra(UserCommand.class.getName()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof CommentDialog);
        row.performClick();
        send("是啊");
        await(() -> s.getJSONArray("comments").size() == 2);
        assertEquals("3", s.getJSONArray("comments").getJSONObject(1).get("byUserId"));
    }

    @Test
    public void theShareRightsScreenLeftAfterItsListFailedKeepsWorking() {
        main = signIn("13800000001", "123456");
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<ShareAuthorizeActivity> c = Robolectric.buildActivity(ShareAuthorizeActivity.class,
                new Intent().putExtra(UserCommand.class.getName(), "3")).setup();
        await(() -> ShadowToast.getLatestToast() != null);
        c.pause().stop().destroy();
        assertEquals("", PropertyApplication.preferences.getString(PREF + "SHARE_BLACKLIST", ""));
    }

    @Test
    public void theDetailLikesCommentsReloadsAndOpensPicturesAndUsers() {
        JSONObject s = share("2", "今天的晚霞", 1000);
        s.getJSONArray("paths").addAll(Arrays.asList("a.jpg", "b.jpg"));
        comment(s, "3", "真美", 1001);
        feed(1);
        list.getChildAt(0).findViewById(R.id.item_share_container).performClick();
        ShareDetailActivity detail = next(main, ShareDetailActivity.class);
        await(() -> detail.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.title_bar_text_action).getVisibility());
        detail.findViewById(R.id.layout_like).performClick();
        await(() -> "已赞".equals(text(detail, R.id.label_like)));
        ViewGroup comments = detail.findViewById(R.id.layout_comments);
        comments.getChildAt(0).performClick();
        send("谢谢");
        await(() -> comments.getChildCount() == 2);
        assertEquals("小林回复老王:谢谢", ((TextView) comments.getChildAt(1)).getText().toString());
        s.getJSONArray("comments").clear();
        ((PullToRefreshBase<?>) detail.findViewById(R.id.scroll)).doPullRefreshing(true, 0);
        await(() -> comments.getVisibility() == View.GONE);
        assertEquals("已赞", text(detail, R.id.label_like));
        assertEquals("1", s.getJSONArray("favorites").getJSONObject(0).get("authorId"));
        ViewGroup images = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.images)).getChildAt(0);
        images.getChildAt(1).performClick();
        Intent gallery = shadowOf(detail).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, gallery.getIntExtra("com.meldarix.app.client.property.Send.INDEX", 0));
        detail.findViewById(R.id.avatar).performClick();
        assertEquals("2", shadowOf(detail).getNextStartedActivity().getStringExtra(UserCommand.class.getName()));
    }

    @Test
    public void ownSharesGoToWechatOrQqWithTheOutcomeToasted() {
        share("1", "我的分享", 1000);
        feed(1);
        list.getChildAt(0).findViewById(R.id.item_share_container).performClick();
        ShareDetailActivity detail = next(main, ShareDetailActivity.class);
        await(() -> detail.findViewById(R.id.title_bar_text_action).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.title_bar_text_action).performClick();
        ListView apps = dialog(R.id.list_view).findViewById(R.id.list_view);
        System.setProperty("sharesdk.user.id", "wx1");
        apps.performItemClick(null, 0, 0);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        System.clearProperty("sharesdk.user.id");
        cn.sharesdk.framework.ShareSDK.getPlatform("QZone").removeAccount();
        ShadowToast.reset();
        detail.findViewById(R.id.title_bar_text_action).performClick();
        dialog(R.id.list_view).<ListView>findViewById(R.id.list_view).performItemClick(null, 1, 1);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repliesToMeLoadOlderOnlyOnceAtRestAndOpenTheShare() {
        JSONObject mine = share("1", "我的分享", 1000);
        for (int i = 1; i <= 25; i++) {
            comment(mine, "2", "回复" + i, 1000 + i);
        }
        main = signIn("13800000001", "123456");
        PropertyApplication.preferences.edit().putInt(PREF + "UNREAD_REPLY", 3).commit();
        RelationActivity relation = open(RelationActivity.class, null);
        ListView rows = ((PullToRefreshListView) relation.findViewById(R.id.list_view)).getRefreshableView();
        await(() -> rows.getCount() == 20);
        assertEquals(0, PropertyApplication.preferences.getInt(PREF + "UNREAD_REPLY", -1));
        scrollEnd(rows, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL, AbsListView.OnScrollListener.SCROLL_STATE_FLING,
                AbsListView.OnScrollListener.SCROLL_STATE_IDLE, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> rows.getCount() >= 25);
        settle();
        assertEquals(25, rows.getCount());
        assertEquals("回复1", text(rows.getChildAt(rows.getChildCount() - 1), R.id.content));
        rows.performItemClick(rows.getChildAt(0), rows.getFirstVisiblePosition(), 0);
        Intent detail = shadowOf(relation).getNextStartedActivity();
        assertEquals(mine.getString("id"), detail.getStringExtra("com.meldarix.app.client.property.Send.SHARE_ID"));
    }

    @Test
    public void sharesILikedListAndOpen() {
        JSONObject s = share("2", "阿美的花", 1000);
        s.getJSONArray("paths").add("a.jpg");
        main = signIn("13800000001", "123456");
        LikesActivity likes = open(LikesActivity.class, null);
        await(() -> likes.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        s.getJSONArray("favorites").add(new JSONObject().fluentPut("authorId", "1").fluentPut("dateCreated", 2000));
        LikesActivity again = open(LikesActivity.class, null);
        ListView rows = again.findViewById(R.id.list_view);
        await(() -> rows.getChildCount() == 1);
        assertEquals("阿美的花", text(rows.getChildAt(0), R.id.content));
        assertEquals("阿美", text(rows.getChildAt(0), R.id.name));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(s.getString("id"), shadowOf(again).getNextStartedActivity().getStringExtra("com.meldarix.app.client.property.Send.SHARE_ID"));
    }
}
