/*
 * Tests the neighbour-share features through their screens and checks both what is shown and what
 * ends up in the backend JSON tables. Each test seeds data with share, comment or event, signs in
 * as user 1 through feed or signIn, and then works the views with helpers that hide the waits and
 * shadow calls. Picture requests are answered with answer, which must follow the click that asked
 * for a result, because it takes that request from the shadow's queues. Static state lasts beyond
 * one test: FriendListUtils, Media.pictures, system properties and toasts. It is cleared
 * explicitly, by forgetFriends or at the end of the test that set it.
 */
package com.meldarix.app.client.property;

import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_FLING;
import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;
import com.meldarix.app.client.property.activity.ChatActivity;
import com.meldarix.app.client.property.activity.DynamicActivity;
import com.meldarix.app.client.property.activity.EditTextActivity;
import com.meldarix.app.client.property.activity.GalleryActivity;
import com.meldarix.app.client.property.activity.GalleryGridActivity;
import com.meldarix.app.client.property.activity.ImgAction;
import com.meldarix.app.client.property.activity.LikesActivity;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.PublishShareActivity;
import com.meldarix.app.client.property.activity.RelationActivity;
import com.meldarix.app.client.property.activity.ShareAuthorizeActivity;
import com.meldarix.app.client.property.activity.ShareDetailActivity;
import com.meldarix.app.client.property.activity.UserDetailActivity;
import com.meldarix.app.client.property.command.RelationCommand;
import com.meldarix.app.client.property.command.ShareCommand;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.support.orm.DatabaseHelper;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshBase;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshListView;
import com.meldarix.app.client.property.utils.FileUtils;
import com.meldarix.app.client.property.utils.FriendListUtils;
import com.meldarix.app.client.property.widget.dialog.CommentDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Neighbour shares: feed, posting, likes and comments, detail, replies, liked shares, activity feed, profiles, picture grid. */
public class ShareTest extends AppTest {
    /**
     * PREF and SEND are prefixes, with a key name appended, for preference keys and intent extra
     * keys. USER is the extra key under which a user id is passed to other screens.
     */
    private static final String PREF = "com.meldarix.app.client.property.Pref.", SEND = "com.meldarix.app.client.property.Send.",
            USER = UserCommand.class.getName();
    /**
     * main and list are filled in by feed, or main alone by signIn. Helpers such as item read
     * list, so they only work after feed.
     */
    private MainActivity main;
    private ListView list;

    @After
    public void forgetFriends() {
        // The friend list is held statically. Clearing it after each test keeps one test's friends
        // out of the next test's filters and profiles.
        FriendListUtils.clear();
    }

    private static JSONObject share(String author, String content, long at) {
        // Every share gets a fresh string id from backend.nextId. Its paths, favorites and
        // comments arrays start empty, so tests can add to them later.
        JSONObject s = new JSONObject().fluentPut("id", String.valueOf(backend.nextId())).fluentPut("content", content)
                .fluentPut("authorId", author).fluentPut("communityId", "1").fluentPut("dateCreated", at)
                .fluentPut("paths", new JSONArray()).fluentPut("favorites", new JSONArray()).fluentPut("comments", new JSONArray());
        // The object added to the table is the one returned. Changes a test makes to it
        // afterwards, such as likes, paths or community, are what the server returns on its next
        // load.
        backend.table("shares").add(s);
        return s;
    }

    private static void comment(JSONObject share, String author, String text, long at) {
        // Comments are appended to the live share object, so they also show up in later loads.
        share.getJSONArray("comments").add(new JSONObject().fluentPut("id", String.valueOf(backend.nextId()))
                .fluentPut("authorId", author).fluentPut("commentContent", text).fluentPut("dateCreated", at));
    }

    /** Signs in as 小林 (id 1), opens the share tab and waits for the rows. */
    private void feed(int rows) {
        main = signIn("13800000001", "123456");
        main.findViewById(R.id.main_tab_share).performClick();
        await(() -> main.findViewById(R.id.share_list_view) != null);
        list = ((PullToRefreshListView) main.findViewById(R.id.share_list_view)).getRefreshableView();
        // Math.min(rows, 1) means that an empty feed needs no child view, while any other feed
        // needs at least one laid-out row before tests read list.getChildAt(0).
        await(() -> list.getCount() == rows && list.getChildCount() >= Math.min(rows, 1));
    }

    private ShareCommand item(int i) {
        return (ShareCommand) list.getItemAtPosition(i);
    }

    private static String text(Object in, int id) {
        // Accepts either an Activity or a View as the place to search, so the same helper reads
        // screens and rows.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static View child(View in, int id, int index) {
        return ((ViewGroup) in.findViewById(id)).getChildAt(index);
    }

    private static Dialog dialog(int id) {
        // The newest dialog must be showing and must contain the requested view. This skips a
        // dialog that has just closed, or a dialog of another kind that is still the latest.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void send(String text) {
        // Used for both comments and replies, whichever dialog holds an input field. Whether it
        // counts as a reply depends only on what was clicked before.
        Dialog d = dialog(R.id.input);
        ((EditText) d.findViewById(R.id.input)).setText(text);
        d.findViewById(R.id.send).performClick();
    }

    private static String started(Activity from) {
        // getNextStartedActivity removes the start it returns. Two calls in a row therefore read
        // two different starts, not the same one twice.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static String sent(Activity from, String key) {
        // This consumes the start in the same way as started, so a test cannot call started and
        // then sent for a single launch.
        return shadowOf(from).getNextStartedActivity().getStringExtra(key);
    }

    private static void pull(View refreshable) {
        ((PullToRefreshBase<?>) refreshable).doPullRefreshing(true, 0);
    }

    /** Brings the last row into view and reports the scroll states to the list's listener. */
    private static void scrollEnd(ListView list, int... states) {
        // The selection is set again on every attempt, because layout may not yet have placed the
        // last row. The states are sent only once the last row is visible, so they are reported
        // once, at the real end.
        await(() -> {
            list.setSelection(list.getCount() - 1);
            if (list.getLastVisiblePosition() != list.getCount() - 1) {
                return false;
            }
            for (int state : states) {
                // No real gesture happens, so the listener gets the states directly, in the order
                // given. Repeated idle states are how tests check that a page is not requested
                // twice.
                shadowOf(list).getOnScrollListener().onScrollStateChanged(list, state);
            }
            return true;
        });
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static File picture(File f) {
        // Writes a small 40x30 bitmap into the file. Tests use the returned File as a picture that
        // exists on disk.
        return FileUtils.convertBitmapToFile(app(), Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), f);
    }

    private static void camera() {
        // Registers an activity for ACTION_IMAGE_CAPTURE so that the app's camera intents resolve.
        // Without it, the camera path would have no target in the package manager.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "camera";
        info.activityInfo.name = "camera.Capture";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
    }

    /** Answers the last request for a result as the picker does, or with no data Uri as the camera (or a chooser's camera) does. */
    private static void answer(Activity a, Intent data) {
        // The request is taken from the for-result queue. The same launch is also taken from the
        // plain started queue, so a later started or sent call reads the next screen instead of
        // this one.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).getNextStartedActivity();
        // An answer with no data Uri is treated as a camera shot. A picture is written to the
        // request's EXTRA_OUTPUT path, and when the request is a chooser, the first of its initial
        // intents is the capture intent that holds that path.
        if (data == null || data.getData() == null) {
            Intent capture = r.intent.hasExtra(Intent.EXTRA_INITIAL_INTENTS) ? (Intent) r.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0] : r.intent;
            picture(new File(capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()));
        }
        // The result goes back under the original request intent, so the activity can match it to
        // the request it made.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
    }

    private static void pick(Activity a, int slot) throws Exception {
        a.findViewById(slot).performClick();
        // A data Uri that points at a newly written file is how a gallery picker answers.
        answer(a, new Intent().setData(Uri.fromFile(picture(FileUtils.createImageFile()))));
    }

    /** The device's media store: the pictures listed here are on the device. */
    public static class Media extends ContentProvider {
        /**
         * Every query reads this static list. The grid test adds paths to it and clears it at the
         * end, because it survives between tests.
         */
        static final List<String> pictures = new ArrayList<>();

        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // A single DATA column with one row per listed path.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : pictures) {
                c.addRow(new Object[]{path});
            }
            return c;
        }

        /**
         * Only query is used by the app here. The other operations return empty values, so the
         * provider can be registered without any storage behind it.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void offline(NetworkInfo network) {
        // A null active network makes the app see no connection. Passing back the NetworkInfo
        // saved earlier restores the connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    @Test
    public void feedShowsTheCacheThenTheServerFiltersAndOpensTheReplies() {
        // The cached list is written before the tab opens, so that while offline the feed shows
        // this one row from the cache.
        FileUtils.writeJson("{\"code\":\"200\",\"data\":[{\"id\":\"9\",\"content\":\"缓存的\",\"authorId\":\"2\",\"dateCreated\":1}]}", "share_list.txt");
        // User 3 becomes a friend, so the friend filter has a share to show.
        backend.table("friends").add(new JSONObject().fluentPut("userId", "1").fluentPut("friendId", "3"));
        // The three shares are: author 2 in community 1, friend 3 in community 2, and author 5 in
        // community 2, who fits neither filter.
        share("2", "阿美的花", 3000);
        share("3", "老王的", 2000).put("communityId", "2");
        share("5", "别的小区", 1000).put("communityId", "2");
        // Two unread replies set up the reply label that is checked below.
        PropertyApplication.preferences.edit().putInt(PREF + "UNREAD_REPLY", 2).commit();
        main = signIn("13800000001", "123456");
        NetworkInfo network = ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        offline(null);
        main.findViewById(R.id.main_tab_share).performClick();
        // With no network, the tab reports the failed load with a toast, and the list holds only
        // the cached row.
        await(() -> ShadowToast.getLatestToast() != null);
        list = ((PullToRefreshListView) main.findViewById(R.id.share_list_view)).getRefreshableView();
        assertEquals("缓存的", item(0).getContent());
        offline(network);
        pull(main.findViewById(R.id.share_list_view));
        // Back online, the default feed shows 2 of the 3 shares: the community's and the friend's,
        // with the newest, dated 3000, on top.
        await(() -> list.getCount() == 2 && list.getChildCount() > 0 && "阿美的花".equals(text(list.getChildAt(0), R.id.message)));
        // The filter options stay hidden until share_filter is clicked, and the friend and
        // community options each narrow the list to 1 row.
        assertEquals(View.GONE, main.findViewById(R.id.filter_friend).getVisibility());
        main.findViewById(R.id.share_filter).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.filter_friend).getVisibility());
        main.findViewById(R.id.filter_friend).performClick();
        await(() -> list.getCount() == 1 && "老王的".equals(text(list.getChildAt(0), R.id.message)));
        main.findViewById(R.id.share_filter).performClick();
        main.findViewById(R.id.filter_community).performClick();
        await(() -> list.getCount() == 1 && "阿美的花".equals(text(list.getChildAt(0), R.id.message)));
        // After the server load, the cache file holds server rows, including the friend's share.
        assertTrue(FileUtils.getLocalJson("share_list.txt").contains("老王的"));

        assertEquals("你有2条新回复", text(main, R.id.label_reply));
        main.findViewById(R.id.notification_reply).performClick();
        assertEquals(RelationActivity.class.getName(), started(main));
        // Opening the replies starts RelationActivity, and after the time passes the reply row is
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> main.findViewById(R.id.notification_reply).getVisibility() == View.GONE);
    }

    @Test
    public void olderSharesLoadOnceAtTheEndThenTheEndIsToldOnce() throws Exception {
        // 25 shares dated 1000 to 25000 ms. The first page shows 20 of them, newest first.
        for (int i = 1; i <= 25; i++) {
            share("2", "分享" + i, i * 1000L);
        }
        feed(20);
        // One drag with two idle reports at the end loads the last 5 only once. After settle the
        // count is still exactly 25, and the oldest, "分享1", is at index 24.
        scrollEnd(list, SCROLL_STATE_TOUCH_SCROLL, SCROLL_STATE_IDLE, SCROLL_STATE_IDLE);
        await(() -> list.getCount() == 25);
        settle();
        assertEquals(25, list.getCount());
        assertEquals("分享1", item(24).getContent());
        // Toasts are reset so that the count below covers only the second scroll.
        ShadowToast.reset();
        // With nothing more to load, two idle reports at the end still give a single end-of-list
        // toast.
        scrollEnd(list, SCROLL_STATE_IDLE, SCROLL_STATE_IDLE);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app().getString(R.string.toast_list_end), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhotoShareGoesOutWithATagTwoPicturesAndNoAddress() throws Exception {
        // The street set here is what the address row shows. The latitude is what the saved share
        // carries.
        System.setProperty("baidu.location.lat", "31.2");
        System.setProperty("baidu.location.lng", "121.5");
        System.setProperty("baidu.location.street", "长宁路");
        camera();
        feed(0);
        // The icon click asks for a camera shot, which can resolve because camera was registered.
        // The null answer writes the photo to the requested output file.
        main.findViewById(R.id.title_bar_icon_action).performClick();
        answer(main, null);
        PublishShareActivity post = next(main, PublishShareActivity.class);
        await(() -> post.findViewById(R.id.layout_address).getVisibility() == View.VISIBLE);
        assertEquals("长宁路", text(post, R.id.address));
        // A second picture goes into slot img2, so the share goes out with 2 paths.
        pick(post, R.id.img2);
        ((EditText) post.findViewById(R.id.input)).setText("楼下的花开了");
        post.findViewById(R.id.tab_trip).performClick();
        String tag = app().getResources().getStringArray(R.array.tag_trip)[1];
        ((ViewGroup) child(post.getWindow().getDecorView(), R.id.tags_suggestion, 0)).getChildAt(1).performClick();
        // Tapping the address row drops the address. The share then has a null address while lat
        // stays "31.2".
        post.findViewById(R.id.layout_address).performClick();
        post.findViewById(R.id.title_bar_text_action).performClick();
        // The publish screen starts the detail screen only after saving, so waiting for that start
        // means the backend row exists.
        await(() -> shadowOf(post).peekNextStartedActivity() != null);
        JSONObject s = backend.table("shares").getJSONObject(0);
        // Arrays.asList is used because it accepts the expected null for the address.
        assertEquals(Arrays.asList("楼下的花开了", tag, "31.2", null), Arrays.asList(s.get("content"), s.get("tag"), s.get("lat"), s.get("address")));
        assertEquals(2, s.getJSONArray("paths").size());
        next(post, ShareDetailActivity.class);
        // The detail screen comes up with a list dialog already showing.
        dialog(R.id.list_view);
    }

    @Test
    public void deletingPictureThreeMovesPictureFourIntoItsPlace() throws Exception {
        camera();
        main = signIn("13800000001", "123456");
        PublishShareActivity post = open(PublishShareActivity.class, new Intent().putExtra(PublishShareActivity.ShareType.class.getName(),
                PublishShareActivity.ShareType.picture_essential));
        for (int slot : new int[]{R.id.img1, R.id.img2, R.id.img3, R.id.img4}) {
            pick(post, slot);
        }
        // Picture 3 is long-pressed and the deletion is confirmed in the dialog.
        post.findViewById(R.id.img3).performLongClick();
        dialog(R.id.ok).findViewById(R.id.ok).performClick();
        // The map's values are compared in iteration order, slots 1 to 4. Three pictures remain
        // displayed, and slot 4 becomes the add slot.
        assertEquals(Arrays.asList(ImgAction.display, ImgAction.display, ImgAction.display, ImgAction.add), new ArrayList<>(post.imgActions.values()));
        assertEquals(View.VISIBLE, post.findViewById(R.id.img4).getVisibility());
    }

    @Test
    public void aFilledSlotTakesANewPictureAndACameraShotWithAnEmptyAnswerIsKept() throws Exception {
        camera();
        main = signIn("13800000001", "123456");
        PublishShareActivity post = open(PublishShareActivity.class, new Intent().putExtra(PublishShareActivity.ShareType.class.getName(),
                PublishShareActivity.ShareType.picture_essential));
        // Picking into img1 again replaces its picture, so there are still 2 pictures: display,
        // display, then add in slot 3, with slot 4 hidden behind it.
        pick(post, R.id.img1);
        pick(post, R.id.img2);
        pick(post, R.id.img1);
        assertEquals(Arrays.asList(ImgAction.display, ImgAction.display, ImgAction.add, ImgAction.hide), new ArrayList<>(post.imgActions.values()));
        post.findViewById(R.id.img3).performClick();
        // An answer with an empty Intent has no data Uri, so answer writes the camera file. The
        // shot is kept as a third picture, and the add slot moves to slot 4.
        answer(post, new Intent());
        assertEquals(Arrays.asList(ImgAction.display, ImgAction.display, ImgAction.display, ImgAction.add), new ArrayList<>(post.imgActions.values()));
    }

    @Test
    public void aLongPressPostsATextShare() {
        feed(0);
        // A long press, unlike the plain click, opens the text-only form, which has no picture
        // area.
        main.findViewById(R.id.title_bar_icon_action).performLongClick();
        PublishShareActivity post = next(main, PublishShareActivity.class);
        assertEquals(View.GONE, post.findViewById(R.id.images).getVisibility());
        ((EditText) post.findViewById(R.id.input)).setText("有人一起跑步吗");
        post.findViewById(R.id.title_bar_text_action).performClick();
        await(() -> shadowOf(post).peekNextStartedActivity() != null);
        JSONObject s = backend.table("shares").getJSONObject(0);
        assertEquals("有人一起跑步吗", s.get("content"));
        // The text share is saved with an empty paths array, and then the detail screen starts.
        assertTrue(s.getJSONArray("paths").isEmpty());
        assertEquals(ShareDetailActivity.class.getName(), started(post));
    }

    @Test
    public void likeCommentAndReplyInTheListShowAtOnceAndAfterARefresh() {
        JSONObject s = share("2", "晚霞", 1000);
        comment(s, "3", "真美", 1001);
        feed(1);
        View row = list.getChildAt(0);
        // The like is shown at once, and the backend records the signed-in user, "1", as the one
        // who liked.
        row.findViewById(R.id.layout_like).performClick();
        await(() -> "已赞".equals(text(row, R.id.label_like)));
        assertEquals("1", s.getJSONArray("favorites").getJSONObject(0).getString("authorId"));
        row.findViewById(R.id.layout_comment).performClick();
        // The new comment appears as a second comment line in the same row view.
        send("同感");
        await(() -> ((ViewGroup) row.findViewById(R.id.layout_comments)).getChildCount() == 2);
        // Clicking the other user's comment line makes the next comment a reply. It is stored with
        // byUserId "3".
        child(list.getChildAt(0), R.id.layout_comments, 0).performClick();
        send("谢谢");
        await(() -> s.getJSONArray("comments").size() == 3);
        assertEquals("3", s.getJSONArray("comments").getJSONObject(2).get("byUserId"));
        ShareCommand shown = item(0);
        pull(main.findViewById(R.id.share_list_view));
        // The refresh must bring back a new ShareCommand. The like button's tag_key_second must
        // also point to it, which shows that the row is bound to the fresh data before it is read.
        await(() -> list.getCount() == 1 && item(0) != shown && list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.layout_like).getTag(R.id.tag_key_second) == item(0));
        assertEquals("已赞", text(list.getChildAt(0), R.id.label_like));
        // The reply line is written as replier, the reply word, the one replied to, then the text.
        assertEquals("小林回复老王:谢谢", ((TextView) child(list.getChildAt(0), R.id.layout_comments, 2)).getText().toString());
        list.getChildAt(0).findViewById(R.id.layout_like).performClick();
        // A second click on the rebuilt row unlikes. The backend favorites list empties, and the
        // label goes back to the unliked text.
        await(() -> s.getJSONArray("favorites").isEmpty() && "赞".equals(text(list.getChildAt(0), R.id.label_like)));
    }

    @Test
    public void unlikingAShareOthersLikeCountsOneFewerInTheListAndTheDetail() {
        // Two likes to start with: the signed-in user's and user 3's. The like line counts 2.
        JSONObject s = share("2", "晚霞", 1000), mine = new JSONObject().fluentPut("authorId", "1");
        s.getJSONArray("favorites").addAll(Arrays.asList(mine, new JSONObject().fluentPut("authorId", "3")));
        feed(1);
        View row = list.getChildAt(0);
        assertEquals("等2人觉得很赞", text(row, R.id.like_suffix));
        row.findViewById(R.id.layout_like).performClick();
        await(() -> "赞".equals(text(row, R.id.label_like)));
        // After unliking, the count drops by exactly one, to 1, and not to 0.
        assertEquals("等1人觉得很赞", text(row, R.id.like_suffix));
        // The like is put back on the server only, so the detail screen loads the share already
        // liked and can then unlike it itself.
        s.getJSONArray("favorites").add(0, mine);
        row.findViewById(R.id.item_share_container).performClick();
        ShareDetailActivity detail = next(main, ShareDetailActivity.class);
        await(() -> "已赞".equals(text(detail, R.id.label_like)));
        detail.findViewById(R.id.layout_like).performClick();
        await(() -> "赞".equals(text(detail, R.id.label_like)));
        assertEquals("等1人觉得很赞", text(detail, R.id.like_suffix));
    }

    /** The like avatars shown, over the rows they are laid out in. */
    private static int likers(View in) {
        // The avatars are laid out in several row groups, so the children of every group are
        // summed.
        ViewGroup likes = in.findViewById(R.id.layout_like_user);
        int shown = 0;
        for (int i = 0; i < likes.getChildCount(); i++) {
            shown += ((ViewGroup) likes.getChildAt(i)).getChildCount();
        }
        return shown;
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void aDenseScreenFitsFewerLikeAvatarsAndTheFeedCachesBitmapsByKilobyte() throws Exception {
        JSONObject s = share("2", "晚霞", 1000);
        // Eight likes from the same user. On an xxhdpi screen only 5 avatars fit, both in the list
        // row and in the detail screen.
        for (int i = 0; i < 8; i++) {
            s.getJSONArray("favorites").add(new JSONObject().fluentPut("authorId", "3"));
        }
        feed(1);
        assertEquals(5, likers(list.getChildAt(0)));
        list.getChildAt(0).findViewById(R.id.item_share_container).performClick();
        ShareDetailActivity detail = next(main, ShareDetailActivity.class);
        await(() -> detail.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals(5, likers(detail.getWindow().getDecorView()));
        cacheCountsKilobytes(list.getAdapter(), "a.jpg");
    }

    @Test
    public void aShareKeepsItsPicturesInTheLocalStore() throws Exception {
        share("2", "晚霞", 1000).getJSONArray("paths").addAll(Arrays.asList("a.jpg", "b.jpg"));
        feed(1);
        DatabaseHelper helper = OpenHelperManager.getHelper(main, DatabaseHelper.class);
        // The table is created if it is missing, so that storing the share works even when the
        // local database has no table for it yet.
        TableUtils.createTableIfNotExists(helper.getConnectionSource(), ShareCommand.class);
        helper.getDao(ShareCommand.class).create(item(0));
        // The paths come back from the database in the same order, a.jpg then b.jpg.
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), helper.getDao(ShareCommand.class).queryForAll().get(0).getPaths());
    }

    @Test
    public void aTappedNameOpensTheUserAndLeavesItsRowRepliable() {
        JSONObject s = share("2", "晚霞", 1000);
        comment(s, "3", "真美", 1001);
        feed(1);
        TextView row = (TextView) child(list.getChildAt(0), R.id.layout_comments, 0);
        // The first span in the comment line is the clickable author name.
        ClickableSpan name = ((Spanned) row.getText()).getSpans(0, 1, ClickableSpan.class)[0];
        // A row click is queued before the span is clicked, so both are triggered. The name click
        // must open the user without the row also opening the reply dialog.
        row.post(() -> row.performClick());
        name.onClick(row);
        // The condition is already true. The call is here so that the queued row click has run
        // before the checks below.
        await(() -> true);
        assertEquals("3", sent(main, USER));
        assertFalse(ShadowDialog.getLatestDialog() instanceof CommentDialog);
        // A plain row click after that still opens a reply, which is stored against user 3.
        row.performClick();
        send("是啊");
        await(() -> s.getJSONArray("comments").size() == 2);
        assertEquals("3", s.getJSONArray("comments").getJSONObject(1).get("byUserId"));
    }

    @Test
    public void theDetailLikesCommentsReloadsAndOpensPicturesAndUsers() {
        JSONObject s = share("2", "晚霞", 1000);
        s.getJSONArray("paths").addAll(Arrays.asList("a.jpg", "b.jpg"));
        comment(s, "3", "真美", 1001);
        feed(1);
        list.getChildAt(0).findViewById(R.id.item_share_container).performClick();
        ShareDetailActivity detail = next(main, ShareDetailActivity.class);
        await(() -> detail.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        // The share belongs to user 2, so the title action is hidden on the detail screen.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.title_bar_text_action).getVisibility());
        detail.findViewById(R.id.layout_like).performClick();
        await(() -> "已赞".equals(text(detail, R.id.label_like)));
        ViewGroup comments = detail.findViewById(R.id.layout_comments);
        comments.getChildAt(0).performClick();
        send("谢谢");
        await(() -> comments.getChildCount() == 2);
        // The reply is added under the comment it answers, as the second line.
        assertEquals("小林回复老王:谢谢", ((TextView) comments.getChildAt(1)).getText().toString());
        // The server's comments are cleared before the refresh. The comment area then disappears,
        // while the like and its backend record remain.
        s.getJSONArray("comments").clear();
        pull(detail.findViewById(R.id.scroll));
        await(() -> comments.getVisibility() == View.GONE);
        assertEquals("已赞", text(detail, R.id.label_like));
        assertEquals("1", s.getJSONArray("favorites").getJSONObject(0).get("authorId"));
        ((ViewGroup) child(detail.findViewById(R.id.content), R.id.images, 0)).getChildAt(1).performClick();
        // peekNextStartedActivity leaves the start in the queue, so started can still read it on
        // the next line. Picture 2 opens the gallery at INDEX 1.
        assertEquals(1, shadowOf(detail).peekNextStartedActivity().getIntExtra(SEND + "INDEX", 0));
        assertEquals(GalleryActivity.class.getName(), started(detail));
        detail.findViewById(R.id.avatar).performClick();
        assertEquals("2", sent(detail, USER));
    }

    @Test
    public void ownSharesGoToWechatOrQqWithTheOutcomeToasted() {
        share("1", "我的分享", 1000);
        feed(1);
        list.getChildAt(0).findViewById(R.id.item_share_container).performClick();
        ShareDetailActivity detail = next(main, ShareDetailActivity.class);
        // The share belongs to the signed-in user, so the detail screen shows the share action.
        await(() -> detail.findViewById(R.id.title_bar_text_action).getVisibility() == View.VISIBLE);
        // This property is set only for the first pass. The first target reports success and the
        // second, after the property is cleared, reports failure.
        System.setProperty("sharesdk.user.id", "wx1");
        for (int app = 0; app < 2; app++) {
            ShadowToast.reset();
            detail.findViewById(R.id.title_bar_text_action).performClick();
            // The item position picks the share target: 0 on the first pass, 1 on the second.
            dialog(R.id.list_view).<ListView>findViewById(R.id.list_view).performItemClick(null, app, app);
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app == 0 ? "分享成功" : "分享失败", ShadowToast.getTextOfLatestToast());
            System.clearProperty("sharesdk.user.id");
            // The ShareSDK platform looked up by name has its account removed, so nothing is left
            // signed in for the next pass or the next test.
            cn.sharesdk.framework.ShareSDK.getPlatform("QZone").removeAccount();
        }
    }

    @Test
    public void repliesToMeLoadOlderOnlyOnceAtRestAndOpenTheShare() throws Exception {
        JSONObject mine = share("1", "我的分享", 1000);
        // 25 replies dated 1001 to 1025, so the first page holds 20 of them, newest first.
        for (int i = 1; i <= 25; i++) {
            comment(mine, "2", "回复" + i, 1000 + i);
        }
        main = signIn("13800000001", "123456");
        PropertyApplication.preferences.edit().putInt(PREF + "UNREAD_REPLY", 3).commit();
        RelationActivity relation = open(RelationActivity.class, null);
        ListView rows = ((PullToRefreshListView) relation.findViewById(R.id.list_view)).getRefreshableView();
        await(() -> rows.getCount() == 20);
        // Opening the reply list resets the unread count to 0. Reading it with a default of -1
        // shows that the key still exists.
        assertEquals(0, PropertyApplication.preferences.getInt(PREF + "UNREAD_REPLY", -1));
        // Drag, fling and two idle reports at the end load the remaining 5 once, and the count
        // stays at 25 after settle.
        scrollEnd(rows, SCROLL_STATE_TOUCH_SCROLL, SCROLL_STATE_FLING, SCROLL_STATE_IDLE, SCROLL_STATE_IDLE);
        await(() -> rows.getCount() >= 25);
        settle();
        assertEquals(25, rows.getCount());
        assertEquals("回复1", ((RelationCommand) rows.getItemAtPosition(24)).getCommentContent());
        // The list has scrolled, so the first visible position is passed for the clicked child,
        // and the share id is sent under SHARE_ID.
        rows.performItemClick(rows.getChildAt(0), rows.getFirstVisiblePosition(), 0);
        assertEquals(mine.getString("id"), sent(relation, SEND + "SHARE_ID"));
    }

    @Test
    public void repliesTouchedBeforeTheirFirstPageStillLoad() {
        comment(share("1", "我的分享", 1000), "2", "回复", 1001);
        main = signIn("13800000001", "123456");
        RelationActivity relation = open(RelationActivity.class, null);
        ListView rows = ((PullToRefreshListView) relation.findViewById(R.id.list_view)).getRefreshableView();
        // The page has not arrived yet. An idle scroll state in this empty list must not stop the
        // first page from loading.
        assertEquals(0, rows.getCount());
        shadowOf(rows).getOnScrollListener().onScrollStateChanged(rows, SCROLL_STATE_IDLE);
        await(() -> rows.getCount() == 1);
    }

    @Test
    public void sharesILikedListAndOpen() {
        JSONObject s = share("2", "阿美的花", 1000);
        s.getJSONArray("paths").add("a.jpg");
        feed(1);
        LikesActivity none = fromMine(R.id.layout_likes, LikesActivity.class);
        // Nothing has been liked yet, so the likes screen shows its empty view.
        await(() -> none.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        // The main activity is still the host, so its share tab can be clicked even though the
        // likes screen was started.
        main.findViewById(R.id.main_tab_share).performClick();
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.layout_like).performClick();
        await(() -> !s.getJSONArray("favorites").isEmpty());
        LikesActivity likes = fromMine(R.id.layout_likes, LikesActivity.class);
        ListView rows = likes.findViewById(R.id.list_view);
        await(() -> rows.getChildCount() == 1);
        assertEquals("阿美的花", text(rows.getChildAt(0), R.id.content));
        assertEquals("阿美", text(rows.getChildAt(0), R.id.name));
        // The liked share is listed with its content and author name, and clicking it sends its id
        // under SHARE_ID.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(s.getString("id"), sent(likes, SEND + "SHARE_ID"));
    }

    /** Opens a row of the Mine tab and the screen that it starts. */
    private <T extends Activity> T fromMine(int row, Class<T> screen) {
        // Each call clicks the Mine tab again, because a test may have switched to another tab in
        // between.
        main.findViewById(R.id.main_tab_mine).performClick();
        await(() -> main.findViewById(row) != null);
        main.findViewById(row).performClick();
        return next(main, screen);
    }

    /** Each view ends left of or above the next, as the row is read. */
    private static void readsInOrder(View row, int... ids) {
        // Compares each view with the one before it: the earlier view must end left of the later
        // one, or above it. The failure message names the row's author and the pair index.
        for (int i = 1; i < ids.length; i++) {
            Rect before = new Rect(), after = new Rect();
            row.findViewById(ids[i - 1]).getGlobalVisibleRect(before);
            row.findViewById(ids[i]).getGlobalVisibleRect(after);
            assertTrue(text(row, R.id.author) + " " + i, before.right <= after.left || before.bottom <= after.top);
        }
    }

    private static void event(String type, int user, String t, long at) {
        // Each event has a type, a numeric user id, community 1, and t, a JSON string describing
        // its object. The feed builds its row from t.
        backend.table("activities").add(new JSONObject().fluentPut("id", String.valueOf(backend.nextId())).fluentPut("dynamicEventType", type)
                .fluentPut("userId", user).fluentPut("community", 1).fluentPut("t", t).fluentPut("dateCreated", at));
    }

    @Test
    public void theActivityFeedShowsKnocksDoorsSharesAndCommentsNewestFirst() {
        // Knock by 2 on 3 at 1000, door opened by 3 for 2 at 2000, and share by 4 at 3000. The
        // comment sent from the feed adds a fourth event.
        event("KNOCK", 2, "{\"id\":3,\"nickname\":\"老王\"}", 1000);
        event("OPEN", 3, "{\"id\":2,\"nickname\":\"阿美\"}", 2000);
        String id = share("4", "新菜谱", 3000).getString("id");
        event("SHARE", 4, "{\"id\":\"" + id + "\",\"content\":\"新菜谱\"}", 3000);
        feed(1);
        list.getChildAt(0).findViewById(R.id.layout_comment).performClick();
        send("好吃");
        await(() -> backend.table("activities").size() == 4);
        DynamicActivity feed = fromMine(R.id.layout_dynamics, DynamicActivity.class);
        ListView rows = ((PullToRefreshListView) feed.findViewById(R.id.list)).getRefreshableView();
        // Newest first: the comment is row 0, the share row 1, the open door row 2 and the knock
        // row 3.
        await(() -> rows.getChildCount() == 4);
        assertEquals("小林 好吃", text(rows.getChildAt(0), R.id.author) + " " + text(rows.getChildAt(0), R.id.desc));
        assertTrue(text(rows.getChildAt(0), R.id.timeInterval).endsWith("评论了分享:"));
        // Comment rows have no object view. Door rows put the object between the time and the
        // description.
        readsInOrder(rows.getChildAt(0), R.id.author, R.id.timeInterval, R.id.desc);
        readsInOrder(rows.getChildAt(2), R.id.author, R.id.timeInterval, R.id.obj1, R.id.desc);
        readsInOrder(rows.getChildAt(3), R.id.author, R.id.timeInterval, R.id.obj1, R.id.desc);
        assertEquals("李姐 新菜谱", text(rows.getChildAt(1), R.id.author) + " " + text(rows.getChildAt(1), R.id.desc));
        assertEquals("阿美 开了门", text(rows.getChildAt(2), R.id.obj1Name) + " " + text(rows.getChildAt(2), R.id.desc));
        assertEquals("的门", text(rows.getChildAt(3), R.id.desc));
        // The loaded feed is cached in a preference that holds the share's content.
        assertTrue(PropertyApplication.preferences.getString(PREF + "ACTIVITY_CACHE", "").contains("新菜谱"));
        // The share row's description opens that share, and the knock row's object opens user 3.
        rows.getChildAt(1).findViewById(R.id.desc).performClick();
        assertEquals(id, sent(feed, SEND + "SHARE_ID"));
        rows.getChildAt(3).findViewById(R.id.obj1).performClick();
        assertEquals("3", sent(feed, USER));
    }

    @Test
    public void aProfileTakesARemarkSetsShareRightsAndStartsAChat() {
        backend.table("friends").add(new JSONObject().fluentPut("userId", "1").fluentPut("friendId", "3"));
        share("3", "老王的", 1000);
        feed(1);
        // The friend list and the chat login must both be ready before the profile is opened,
        // because the profile uses both.
        await(() -> !FriendListUtils.getFriendList().isEmpty() && PropertyApplication.isEasemobLoggedin());
        list.getChildAt(0).findViewById(R.id.avatar).performClick();
        UserDetailActivity user = next(main, UserDetailActivity.class);
        await(() -> "老王".equals(text(user, R.id.name)));
        assertEquals("楼上的邻居", text(user, R.id.signature));

        user.findViewById(R.id.layout_remark).performClick();
        EditTextActivity edit = next(user, EditTextActivity.class);
        ((EditText) edit.findViewById(R.id.input)).setText("王师傅");
        edit.findViewById(R.id.title_bar_text_action).performClick();
        // The edit screen's result intent is handed back to the profile by hand. The name then
        // shows the remark in parentheses, and the backend friend row stores it as remarksName.
        shadowOf(user).receiveResult(new Intent(user, EditTextActivity.class), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        await(() -> "老王 (王师傅)".equals(text(user, R.id.name)));
        assertEquals("王师傅", backend.table("friends").getJSONObject(0).get("remarksName"));

        user.findViewById(R.id.layout_authorize).performClick();
        ShareAuthorizeActivity rights = next(user, ShareAuthorizeActivity.class);
        // The rights screen writes SHARE_BLACKLIST after loading its list, so the checks are
        // clicked only after that.
        await(() -> PropertyApplication.preferences.contains(PREF + "SHARE_BLACKLIST"));
        rights.findViewById(R.id.check_block).performClick();
        await(() -> rights.findViewById(R.id.check_block).isSelected());
        rights.findViewById(R.id.check_ignore).performClick();
        await(() -> rights.findViewById(R.id.check_ignore).isSelected());
        // Each check adds one authorize row, in click order: block, then ignore.
        assertEquals("[block, ignore]", Arrays.toString(backend.table("authorize").stream().map(a -> ((JSONObject) a).get("type")).toArray()));

        user.findViewById(R.id.chat).performClick();
        assertEquals(ChatActivity.class.getName(), started(user));
    }

    @Test
    public void theShareRightsScreenLeftAfterItsListFailedStillCloses() {
        main = signIn("13800000001", "123456");
        offline(null);
        // With no network the list load fails. The screen is still taken through pause, stop and
        // destroy, and no blacklist is written.
        Robolectric.buildActivity(ShareAuthorizeActivity.class, new Intent().putExtra(USER, "3")).setup().pause().stop().destroy();
        assertEquals("", PropertyApplication.preferences.getString(PREF + "SHARE_BLACKLIST", ""));
    }

    private static List<String> picked(Activity grid) {
        // Selected paths are read from the grid's result intent under SELECTED_PICTURES.
        return shadowOf(grid).getResultIntent().getStringArrayListExtra(SEND + "SELECTED_PICTURES");
    }

    private static GalleryGridActivity grid(int count, int... cells) {
        // Each grid opens with a picture limit and an empty selection.
        GalleryGridActivity grid = open(GalleryGridActivity.class, new Intent().putExtra(SEND + "PICTURE_COUNT", count)
                .putStringArrayListExtra(SEND + "SELECTED_PICTURES", new ArrayList<>()));
        GridView view = grid.findViewById(R.id.gallery_grid_view);
        for (int i : cells) {
            // Cell 0 is the camera. Cell i picks Media.pictures[i - 1], so cells 1 and 2 pick the
            // first two pictures.
            view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
        }
        return grid;
    }

    @Test
    public void theGridPicksUpToTheCountOneAtOnceOrACameraShot() throws Exception {
        camera();
        // The media provider is registered under MediaStore.AUTHORITY, so the grid's query reads
        // Media.pictures.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        main = signIn("13800000001", "123456");
        for (int i = 0; i < 3; i++) {
            Media.pictures.add(picture(FileUtils.createImageFile()).getPath());
        }
        // With a limit of 2, the third pick is refused with the limit toast. Done then returns the
        // first two pictures.
        GalleryGridActivity many = grid(2, 1, 2, 3);
        assertEquals(app().getString(R.string.warn_post_picture_limit), ShadowToast.getTextOfLatestToast());
        many.findViewById(R.id.title_bar_text_action).performClick();
        assertEquals(Media.pictures.subList(0, 2), picked(many));
        // With a limit of 1, a single pick finishes the grid at once and returns pictures[2].
        GalleryGridActivity one = grid(1, 3);
        assertTrue(one.isFinishing());
        assertEquals(Media.pictures.subList(2, 3), picked(one));
        // Cell 0 asks for a camera shot. The null answer writes the file, and the returned path
        // points to a non-empty file.
        GalleryGridActivity shot = grid(2, 0);
        answer(shot, null);
        await(shot::isFinishing);
        assertTrue(new File(picked(shot).get(0)).length() > 0);
        ActivityController<GalleryGridActivity> recreated = Robolectric.buildActivity(GalleryGridActivity.class, new Intent()
                .putExtra(SEND + "PICTURE_COUNT", 2).putStringArrayListExtra(SEND + "SELECTED_PICTURES", new ArrayList<>())).setup();
        GridView view = recreated.get().findViewById(R.id.gallery_grid_view);
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        ShadowActivity.IntentForResult r = shadowOf(recreated.get()).getNextStartedActivityForResult();
        picture(new File(r.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()));
        // The activity is recreated between the camera request and its result. The returned path
        // must still be the request's EXTRA_OUTPUT path, so that path survives recreation.
        recreated.recreate();
        shadowOf(recreated.get()).receiveResult(r.intent, Activity.RESULT_OK, null);
        await(recreated.get()::isFinishing);
        assertEquals(r.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath(), picked(recreated.get()).get(0));
        // Media.pictures is static, so it is emptied to keep these paths out of later tests.
        Media.pictures.clear();
    }
}
