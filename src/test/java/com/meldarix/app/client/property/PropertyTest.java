/*
 * Exercises the property services against backend: the Property tab's unsolved and solved request
 * lists, request detail with comments, posting, notices, help threads, repairs with rating, and
 * payment. Screens are reached from the tab or through service, which opens the title bar's
 * service menu. text flattens every shown TextView into bracketed strings, so a whole screen can
 * be compared in one assertion. Pull-to-refresh lists start loading after a delay and are awaited
 * through pulled. Each test gets a fresh ORMLite helper so stored rows do not leak between tests.
 */
package com.meldarix.app.client.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.meldarix.app.client.property.activity.GalleryActivity;
import com.meldarix.app.client.property.activity.HelpActivity;
import com.meldarix.app.client.property.activity.HelpDetailActivity;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.NoticeActivity;
import com.meldarix.app.client.property.activity.NoticeDetailActivity;
import com.meldarix.app.client.property.activity.PayActivity;
import com.meldarix.app.client.property.activity.PayHistoryActivity;
import com.meldarix.app.client.property.activity.PayMethodActivity;
import com.meldarix.app.client.property.activity.PostActivity;
import com.meldarix.app.client.property.activity.PropertyDetailActivity;
import com.meldarix.app.client.property.activity.RepairActivity;
import com.meldarix.app.client.property.activity.RepairDetailActivity;
import com.meldarix.app.client.property.activity.UserDetailActivity;
import com.meldarix.app.client.property.activity.fragment.PropertyFragmentEx;
import com.meldarix.app.client.property.adapter.HelpCommentAdapter;
import com.meldarix.app.client.property.command.CommunityCommand;
import com.meldarix.app.client.property.command.PropertyCommentCommand;
import com.meldarix.app.client.property.command.PropertySolvedCommand;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.support.orm.DatabaseHelper;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshExpandableListView;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshListView;
import com.meldarix.app.client.property.utils.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Property services: requests and comments, posting, notices, help, repairs and fees. */
public class PropertyTest extends AppTest {
    /**
     * Intent extra key under which a request id travels as a String, both from the tab's list and
     * into PropertyDetailActivity.
     */
    private static final String PROPERTY_ID = "com.meldarix.app.client.property.Send.PROPERTY_ID";

    @Before
    public void freshDatabase() {
        // the helper is a process-wide singleton; each test's app gets its own database
        OpenHelperManager.setHelper(null);
    }

    /** Lets a pull-down refresh start (it is posted with a delay), then awaits the condition. */
    private static void pulled(BooleanSupplier condition) {
        // Advancing the main looper by one second runs the refresh that was posted with a delay;
        // only then can the condition become true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(condition);
    }

    /**
     * Walks the tree depth first, adding each shown TextView's text in brackets and then its
     * children in order. A shown empty TextView still adds "[]", and a hidden one or one under a
     * hidden parent adds nothing. So a string like [李姐][2年前][投诉] also proves which labels are
     * visible.
     */
    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            out.append('[').append(((TextView) view).getText()).append(']');
        }
        // The ViewGroup check sits in the loop condition, so a leaf view ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    private static ListView list(Activity activity, int id) {
        // The id names the pull-to-refresh wrapper; the inner ListView is the one that holds the
        // adapter and rows.
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** Signs in, picks the service at the position in the list of the Property tab's title-bar icon, and returns its screen. */
    private static <T extends Activity> T service(String mobile, int position, Class<T> screen) {
        MainActivity main = signIn(mobile, "123456");
        // The tab is selected first. The icon is then found from the resolved button's
        // grandparent, so the click goes to this tab's own title bar and not another tab's.
        main.findViewById(R.id.main_tab_property).performClick();
        ((View) main.findViewById(R.id.button_resolved).getParent().getParent()).findViewById(R.id.title_bar_icon_action).performClick();
        Dialog services = ShadowDialog.getLatestDialog();
        // Idling lets the dialog's list lay out its rows before their text is compared.
        shadowOf(Looper.getMainLooper()).idle();
        // The first bracketed text is not a list item. Position 0 opens notices, 1 help, 2 repairs
        // and 3 payment, as the tests below use.
        assertEquals("[物业服务][小区通知][帮助][报修][缴费]", text(services.getWindow().getDecorView()));
        ((ListView) services.findViewById(R.id.list_view)).performItemClick(null, position, position);
        // Choosing an entry must close the menu before the chosen screen starts.
        assertFalse(services.isShowing());
        return next(main, screen);
    }

    @Test
    public void propertyTabListsUnsolvedRequestsAndOpensTheirAuthorAndDetail() throws Exception {
        MainActivity main = signIn("13800000001", "123456");
        main.findViewById(R.id.main_tab_property).performClick();
        ListView list = list(main, R.id.list_view_not_resolved);
        // All three parts are awaited together because the comment counts can arrive after the
        // rows themselves.
        pulled(() -> text(list).contains("2人评论") && text(list).contains("晚上广场舞") && text(list).contains("楼道灯不亮"));
        View tab = (View) main.findViewById(R.id.button_resolved).getParent().getParent();
        assertEquals("阳光花园", ((TextView) tab.findViewById(R.id.text_title)).getText().toString());
        assertEquals("[李姐][2年前][投诉][晚上广场舞音乐太吵][0人评论][老王][2年前][维修][3号楼1单元楼道灯不亮了][2人评论]", text(list));
        cacheCountsKilobytes(list.getAdapter(), "avatar");

        list.getChildAt(0).findViewById(R.id.poster).performClick();
        // the author's id goes as a String, the type UserDetailActivity reads
        assertEquals("4", shadowOf(main).peekNextStartedActivity().getStringExtra(UserCommand.class.getName()));
        // next can still start the user screen because peekNextStartedActivity left the intent
        // queued.
        UserDetailActivity user = next(main, UserDetailActivity.class);
        await(() -> text(user).contains("爱做饭"));

        // Row 1 is request 11; its id must leave as the String "11" under PROPERTY_ID.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("11", shadowOf(main).peekNextStartedActivity().getStringExtra(PROPERTY_ID));
        PropertyDetailActivity detail = next(main, PropertyDetailActivity.class);
        await(() -> text(detail).contains("3号楼1单元楼道灯不亮了"));
    }

    @Test
    public void solvedTabKeepsItsRowsAndAsksOnlyForNewlySolvedRequests() throws Exception {
        MainActivity main = signIn("13800000001", "123456");
        main.findViewById(R.id.main_tab_property).performClick();
        main.findViewById(R.id.button_resolved).performClick();
        ListView list = list(main, R.id.list_view_resolved);
        pulled(() -> text(list).contains("厨房水管漏水") && text(list).contains("人评论"));
        // Before the change, only one request is solved.
        assertEquals("[小林][2年前][维修][厨房水管漏水][0人评论]", text(list));
        cacheCountsKilobytes(list.getAdapter(), "avatar");

        // the property office solves request 11; the tab, shown again, adds it above the other
        backend.get("demands", "11").put("replyDate", System.currentTimeMillis());
        // Switching away and back makes the solved tab load again. It must keep its earlier row
        // and fetch only the request solved since.
        main.findViewById(R.id.button_not_resolved).performClick();
        main.findViewById(R.id.button_resolved).performClick();
        pulled(() -> text(list).contains("楼道灯不亮") && text(list).contains("2人评论"));
        assertEquals(2, list.getAdapter().getCount());
        // The newly solved request comes first; the regex allows any text between the expected
        // labels.
        assertTrue(text(list), text(list).matches("\\[老王].*楼道灯不亮.*2人评论.*\\[小林].*厨房水管漏水.*"));

        // Both solved requests must also be stored locally, marked loaded and with their content.
        List<PropertySolvedCommand> stored = OpenHelperManager.getHelper(main, DatabaseHelper.class)
                .getDao(PropertySolvedCommand.class).queryForAll();
        assertEquals(2, stored.size());
        for (PropertySolvedCommand row : stored) {
            assertTrue(row.isLoadCompleted() && row.getContent() != null);
        }
    }

    @Test
    public void communityChangeEmptiesTheListShown() {
        MainActivity main = signIn("13800000001", "123456");
        main.findViewById(R.id.main_tab_property).performClick();
        ListView list = list(main, R.id.list_view_not_resolved);
        pulled(() -> text(list).contains("晚上广场舞"));
        // Keeps the last PropertyFragmentEx among the attached fragments.
        PropertyFragmentEx tab = null;
        for (Object fragment : main.getSupportFragmentManager().getFragments()) {
            tab = fragment instanceof PropertyFragmentEx ? (PropertyFragmentEx) fragment : tab;
        }
        CommunityCommand community = new CommunityCommand();
        community.setName("翠湖小区");
        // Calling the fragment directly with another community, then idling, must clear the rows,
        // so text returns an empty string.
        tab.onCommunityChanged(community);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(list));
    }

    @Test
    public void requestDetailShowsItsCommentsAndAddsOneAtOnce() throws Exception {
        // Giving request 11 two image paths makes its detail show an image, which the end of the
        // test opens.
        backend.get("demands", "11").put("paths", "light_1.png,light_2.png");
        signIn("13800000001", "123456");
        PropertyDetailActivity detail = open(PropertyDetailActivity.class, new Intent().putExtra(PROPERTY_ID, "11"));
        await(() -> text(detail).contains("同样的问题"));
        String shown = text(detail);
        assertTrue(shown, shown.matches("\\[报修详情].*\\[老王].*\\[维修]\\[3号楼1单元楼道灯不亮了].*\\[小陈].*二楼的灯也坏了.*\\[小林].*同样的问题.*"));

        ((EditText) detail.findViewById(R.id.input)).setText("我家门口的灯也不亮");
        detail.findViewById(R.id.submit).performClick();
        ListView comments = list(detail, R.id.list_view);
        // After sending, the adapter holds five items with the new comment at index 3. The backend
        // table grows from two to three rows, with the new one last.
        await(() -> comments.getAdapter().getCount() == 5);
        PropertyCommentCommand added = (PropertyCommentCommand) comments.getAdapter().getItem(3);
        assertEquals("小林: 我家门口的灯也不亮", added.getAuthorName() + ": " + added.getContent());
        // A successful send clears the input.
        assertEquals("", ((EditText) detail.findViewById(R.id.input)).getText().toString());
        assertEquals(3, backend.table("demandComments").size());
        // userId "1" is the signed-in account, so the comment is stored under its sender.
        assertEquals("1", ((JSONObject) backend.table("demandComments").get(2)).getString("userId"));

        detail.findViewById(R.id.image).performClick();
        Intent gallery = shadowOf(detail).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery receives the comma-separated paths split into a list, in order.
        assertEquals(Arrays.asList("light_1.png", "light_2.png"), gallery.getStringArrayListExtra("com.meldarix.app.client.property.Send.IMAGE_PATHS"));
    }

    @Test
    public void requestDetailThatFailedToLoadStillTakesAComment() throws Exception {
        signIn("13800000001", "123456");
        JSONObject request = backend.get("demands", "11");
        // Removing request 11 makes the detail's load fail with the not-found toast. The request
        // is put back before sending so the comment save can succeed.
        backend.table("demands").remove(request);
        PropertyDetailActivity detail = open(PropertyDetailActivity.class, new Intent().putExtra(PROPERTY_ID, "11"));
        await(() -> "没有找到".equals(ShadowToast.getTextOfLatestToast()));
        backend.table("demands").add(request);

        ((EditText) detail.findViewById(R.id.input)).setText("我家门口的灯也不亮");
        detail.findViewById(R.id.submit).performClick();
        await(() -> backend.table("demandComments").size() == 3);
        // The comment still carries demandId 11, so the id must come from the intent extra, not
        // from a loaded request.
        assertEquals("11", ((JSONObject) backend.table("demandComments").get(2)).getString("demandId"));
    }

    @Test
    public void complaintPostedFromTheRepairScreenOpensAsTheNewRequest() {
        RepairActivity repair = service("13800000001", 2, RepairActivity.class);
        repair.findViewById(R.id.title_bar_icon_action).performClick();
        PostActivity post = next(repair, PostActivity.class);
        // Choosing the complaint type stores the request as COMPLAIN and titles its detail as a
        // complaint, even though it was started from the repair screen.
        post.findViewById(R.id.type_complain).performClick();
        ((EditText) post.findViewById(R.id.input)).setText("车库消防通道被占用");
        post.findViewById(R.id.title_bar_text_action).performClick();
        // The post screen starts the detail only after its save returns, so the start is awaited
        // before next.
        await(() -> shadowOf(post).peekNextStartedActivity() != null);
        PropertyDetailActivity detail = next(post, PropertyDetailActivity.class);
        await(() -> text(detail).contains("车库消防通道被占用"));
        assertTrue(text(detail), text(detail).matches("\\[投诉详情].*\\[小林].*\\[投诉]\\[车库消防通道被占用].*"));
        JSONObject stored = backend.find("demands", "content", "车库消防通道被占用");
        assertEquals("COMPLAIN", stored.getString("type"));
        assertEquals("1", stored.getString("userId"));

        // Going back from the new detail must finish both it and the post screen beneath it.
        detail.onBackPressed();
        assertTrue(post.isFinishing() && detail.isFinishing());
    }

    @Test
    public void noticesListTheCommunitysNoticesWithOnePostedFromTheList() throws Exception {
        NoticeActivity notices = service("13800000001", 0, NoticeActivity.class);
        ListView list = list(notices, R.id.list_view_notice);
        // A child count of 2 means both seeded notices are laid out.
        pulled(() -> list.getChildCount() == 2);
        assertEquals("[快递柜启用][东门快递柜已启用，取件码见短信。][06-01][消防演练][06-01]", text(list));
        cacheCountsKilobytes(list.getAdapter(), "picture");

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("[通知详情][快递柜启用][06-01][东门快递柜已启用，取件码见短信。]", text(next(notices, NoticeDetailActivity.class)));
        // The second notice opens the gallery with its pictures instead of a detail screen.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent gallery = shadowOf(notices).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(Arrays.asList("notice_fire_1.png", "notice_fire_2.png"), gallery.getStringArrayListExtra("com.meldarix.app.client.property.Send.IMAGE_PATHS"));

        post(notices, "周六上午电梯维保");
        ((PullToRefreshListView) notices.findViewById(R.id.list_view_notice)).doPullRefreshing(true, 0);
        // doPullRefreshing(true, 0) starts the refresh from code, and pulled lets it run.
        pulled(() -> list.getChildCount() == 3);
        // The new notice comes first, under the poster's nickname, with the current date matched
        // only as two-digit month and day.
        assertTrue(text(list), text(list).matches("\\[小林]\\[周六上午电梯维保]\\[\\d\\d-\\d\\d]\\[快递柜启用].*\\[消防演练].*"));
    }

    /**
     * The h1000dp qualifier gives a tall screen so every row is laid out, since getChildAt only
     * reaches rows that are on screen.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void helpPosterCommentsRepliesAndAcceptsAnAnswerThatTheListThenShows() {
        // 13800000002 is the account that posted the help request, so it may comment on its own
        // post and accept an answer.
        HelpActivity help = service("13800000002", 1, HelpActivity.class);
        ListView list = list(help, R.id.list_view);
        pulled(() -> list.getChildCount() == 1);
        assertEquals("[谁家有梯子借用一下？][2年前][]", text(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        HelpDetailActivity detail = next(help, HelpDetailActivity.class);
        await(() -> text(detail).contains("谢谢！"));

        detail.findViewById(R.id.reply).performClick();
        // The post's reply opens the comment dialog with the hint for answering the poster.
        send(detail.getString(R.string.hint_comment_poster), "还需要一把扳手");
        await(() -> text(detail).contains("还需要一把扳手"));
        ExpandableListView comments = ((PullToRefreshExpandableListView) detail.findViewById(R.id.list_view)).getRefreshableView();
        // Group 1 is 老王's answer. Its more button opens a popup window, whose reply and solve
        // entries are reached through the latest popup.
        comments.getChildAt(1).findViewById(R.id.more).performClick();
        shadowOf(detail.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.reply).performClick();
        // Replying to a comment uses a hint formatted with that comment author's nickname.
        send(String.format(detail.getString(R.string.hint_comment_other), "老王"), "好的，这就去拿");
        await(() -> text(detail).contains("好的，这就去拿"));
        comments.getChildAt(1).findViewById(R.id.more).performClick();
        shadowOf(detail.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.solve).performClick();
        await(() -> text(detail).contains("已采纳"));
        // The whole screen is pinned: the accepted answer marked 已采纳 with its replies beneath it,
        // older 谢谢！ before the new one, then the poster's new comment as a group of its own.
        assertEquals("[帮助详情][][阿美][2年前][谁家有梯子借用一下？][2][老王][···][我家有，来602拿][已采纳][阿美][2年前][谢谢！]"
                + "[阿美][刚刚][好的，这就去拿][阿美][刚刚][···][还需要一把扳手][][回复]", text(detail));

        ((PullToRefreshListView) help.findViewById(R.id.list_view)).doPullRefreshing(true, 0);
        // After the list is refreshed, its row also shows the accepted answer's author and text.
        pulled(() -> text(list).contains("我家有"));
        assertEquals("[谁家有梯子借用一下？][2年前][][老王][我家有，来602拿]", text(list));
    }

    /** Posts the text through the screen's "+" (PostActivity) and waits until the post screen is done. */
    private static void post(Activity screen, String content) {
        screen.findViewById(R.id.title_bar_icon_action).performClick();
        PostActivity post = next(screen, PostActivity.class);
        ((EditText) post.findViewById(R.id.input)).setText(content);
        post.findViewById(R.id.title_bar_text_action).performClick();
        await(post::isFinishing);
    }

    /** Writes into the comment dialog, which shows the hint, and sends it. */
    private static void send(String hint, String comment) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(hint, ((EditText) dialog.findViewById(R.id.input)).getHint().toString());
        ((EditText) dialog.findViewById(R.id.input)).setText(comment);
        dialog.findViewById(R.id.send).performClick();
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void helpDetailPullDownReloadsThePostAndEnds() throws Exception {
        HelpActivity help = service("13800000001", 1, HelpActivity.class);
        ListView list = list(help, R.id.list_view);
        pulled(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        HelpDetailActivity detail = next(help, HelpDetailActivity.class);
        // The comment is added to the backend after the detail has loaded, so it can only appear
        // through the pull-down reload.
        backend.get("help", "801").getJSONArray("commandList").add(new JSONObject().fluentPut("id", "813").fluentPut("authorId", "4")
                .fluentPut("commentContent", "我家也有梯子").fluentPut("dateCreated", "1717380000000"));
        ((PullToRefreshExpandableListView) detail.findViewById(R.id.list_view)).doPullRefreshing(true, 0);
        pulled(() -> text(detail).contains("我家也有梯子"));
        // the pull-down's header, after the title, is empty again: the refresh has ended
        assertTrue(text(detail), text(detail).matches("\\[帮助详情]\\[].*\\[2].*\\[李姐]\\[2年前]\\[···]\\[我家也有梯子].*"));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void helpCommentRowShowsOnlyItsOwnAuthorsAvatarAndItsCacheCountsKilobytes() throws Exception {
        // An empty avatarPath for user 4 means 李姐's comment has no picture to load and must show
        // the default avatar.
        backend.get("users", "4").put("avatarPath", "");
        // Adds 李姐's comment as a second group, which will be bound into the row first used for
        // 老王's.
        backend.get("help", "801").getJSONArray("commandList").add(new JSONObject().fluentPut("id", "813").fluentPut("authorId", "4")
                .fluentPut("commentContent", "我家也有梯子").fluentPut("dateCreated", "1717380000000"));
        HelpActivity help = service("13800000001", 1, HelpActivity.class);
        ListView list = list(help, R.id.list_view);
        pulled(() -> list.getChildCount() == 1);
        cacheCountsKilobytes(list.getAdapter(), "picture");
        list.performItemClick(list.getChildAt(0), 0, 0);
        HelpDetailActivity detail = next(help, HelpDetailActivity.class);
        await(() -> text(detail).contains("我家也有梯子"));
        ExpandableListView comments = ((PullToRefreshExpandableListView) detail.findViewById(R.id.list_view)).getRefreshableView();
        HelpCommentAdapter adapter = (HelpCommentAdapter) comments.getExpandableListAdapter();
        assertEquals("老王", adapter.getGroup(0).getAuthor().getNickname());

        // 老王's avatar, cached, shows in the row; the row, bound next to 李姐's comment, shows the default avatar
        String path = StringUtils.getPicturePath(adapter.getGroup(0).getAuthor().getAvatarPath());
        LruCache<String, Bitmap> cache = cacheCountsKilobytes(adapter, path);
        Bitmap avatar = cache.get(path);
        // Binding with no convertView builds a new row. Passing that row back for group 1 reuses
        // it, so the default drawable proves 老王's avatar was not left behind.
        View row = adapter.getGroupView(0, true, null, comments);
        ImageView shown = (ImageView) row.findViewById(R.id.avatar);
        assertEquals(avatar, ((BitmapDrawable) shown.getDrawable()).getBitmap());
        adapter.getGroupView(1, true, row, comments);
        assertEquals(R.drawable.pic_default_avatar, shadowOf(shown.getDrawable()).getCreatedFromResId());

        // 老王's avatar, not cached, is still loading when the row is bound next to 李姐's comment: it keeps the default
        cache.evictAll();
        // Emptying both caches makes binding group 0 start a load that can finish only after the
        // row has been rebound to group 1.
        detail.getImageLoader().clearMemoryCache();
        adapter.getGroupView(0, true, row, comments);
        adapter.getGroupView(1, true, row, comments);
        // Polls for at most 3000 ms, idling the looper and sleeping 10 ms per step, until the load
        // reaches the cache. The idle after the loop delivers any pending result before the check.
        long end = System.currentTimeMillis() + 3000;
        while (cache.get(path) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The late bitmap must not reach the reused row, which now belongs to 李姐's comment.
        assertEquals(R.drawable.pic_default_avatar, shadowOf(shown.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void repairsListTheUsersRequestsWithOneJustPostedAndTakeOneRating() throws Exception {
        RepairActivity repair = service("13800000001", 2, RepairActivity.class);
        ListView list = list(repair, R.id.list_view);
        // One seeded repair request shows before posting.
        pulled(() -> list.getChildCount() == 1);
        post(repair, "卫生间地漏堵了");
        ((PullToRefreshListView) repair.findViewById(R.id.list_view)).doPullRefreshing(true, 0);
        pulled(() -> list.getChildCount() == 2);
        // The new request comes first, still shown as 提交中, above the solved one.
        assertEquals("[报修][提交中][卫生间地漏堵了][报修][已解决][厨房水管漏水]", text(list));
        cacheCountsKilobytes(list.getAdapter(), "picture");

        // Row 1 is the solved request; its detail shows the repairer, the repairer's phone and an
        // invitation to rate.
        list.performItemClick(list.getChildAt(1), 1, 1);
        RepairDetailActivity detail = next(repair, RepairDetailActivity.class);
        assertTrue(text(detail), text(detail).matches("(?s).*\\[厨房水管漏水].*\\[李师傅]\\[13900002222]\\[已更换水管接头。].*点击此处选择满意度.*"));
        // Tapping the message in the done section opens the rating dialog.
        detail.findViewById(R.id.layout_done).findViewById(R.id.message).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
        ((EditText) rating.findViewById(R.id.rate_message)).setText("修得很快");
        rating.findViewById(R.id.ok).performClick();
        await(() -> text(detail).contains("修得很快"));
        View done = detail.findViewById(R.id.layout_done);
        // After rating, the invitation is gone and the bar holds the given 4 stars, compared with
        // zero tolerance.
        assertFalse(text(done), text(done).contains("点击此处选择满意度"));
        assertEquals(4f, ((RatingBar) done.findViewById(R.id.rating_bar)).getRating(), 0);
    }

    @Test
    public void payTotalsTheTickedBillsLessPointsAndShowsTheDetailAndHistory() {
        PayActivity pay = service("13800000001", 3, PayActivity.class);
        ExpandableListView bills = (ExpandableListView) pay.findViewById(R.id.list_view_pay);
        // More than three children means the bill groups and their rows are laid out.
        await(() -> bills.getChildCount() > 3);
        TextView sum = (TextView) pay.findViewById(R.id.value_sum);
        // the points credit takes the total of no ticked bill down to zero, not below
        assertEquals("0.0", sum.getText().toString());
        // Ticking two bills gives 675.5 with the points credit applied. Clicking check_point then
        // raises the sum by 23.0 to 698.5, so that click removes the credit.
        bills.getChildAt(0).findViewById(R.id.check).performClick();
        await(() -> true);
        bills.getChildAt(1).findViewById(R.id.check).performClick();
        assertEquals("675.5", sum.getText().toString());
        pay.findViewById(R.id.check_point).performClick();
        assertEquals("698.5", sum.getText().toString());

        pay.findViewById(R.id.pay).performClick();
        PayMethodActivity method = next(pay, PayMethodActivity.class);
        method.findViewById(R.id.qqpay).performClick();
        method.findViewById(R.id.next_step).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The confirmation shows the amount with two decimals, 698.5 as 698.50, along with the
        // points earned.
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("[支付金额：698.50元][获得3积分]"));

        // The title bar's text action opens the payment history.
        pay.findViewById(R.id.title_bar_text_action).performClick();
        PayHistoryActivity history = next(pay, PayHistoryActivity.class);
        await(() -> text(history).contains("2024年11月"));
        // Months run oldest first, each followed by its total, after the address line.
        assertEquals("[缴费记录][示例花园2栋3单元0808][2024年9月][356.5][2024年10月][342.0][2024年11月][365.0]", text(history));
        assertNotNull(history.findViewById(R.id.check));
        // The history layout contains a check view but keeps it hidden.
        assertFalse(history.findViewById(R.id.check).isShown());
    }
}
