/*
 * Exercises the community service board that is opened from the Mine tab's service row: its counts
 * line, its posts with pictures, comments and likers, its paging, and posting and commenting.
 * showBoard opens the board and stores the activity and its inner ListView in fields, and
 * refreshed waits until the first page and the counts have arrived. The row helpers all read list
 * child 0, so they need showBoard or openBoard to have run first. The test data is the neighbors
 * table in backend, and tests change it before opening the board when they need other posts.
 */
package com.meldarix.app.client.property;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meldarix.app.client.property.activity.GalleryActivity;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.PublishShareActivity;
import com.meldarix.app.client.property.activity.ServiceActivity;
import com.meldarix.app.client.property.activity.UserDetailActivity;
import com.meldarix.app.client.property.command.ShareCommand;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The neighbourhood service board, from Mine's service row. */
public class ServiceTest extends AppTest {
    /**
     * These fields are set by showBoard and stay null until it runs. JUnit creates a fresh
     * instance for every test method, so no test sees another's board.
     */
    private ServiceActivity board;
    private ListView list;

    private void openBoard() {
        showBoard();
        refreshed();
    }

    private void showBoard() {
        MainActivity main = MallTest.mine("13800000001");
        main.findViewById(R.id.layout_service).performClick();
        board = next(main, ServiceActivity.class);
        // PullToRefreshListView wraps a plain ListView, and getRefreshableView returns that inner
        // list, which owns the adapter and the row views.
        list = ((PullToRefreshListView) board.findViewById(R.id.share_list_view)).getRefreshableView();
    }

    private void refreshed() {
        // A 200 ms idle lets delayed main-looper work run, so the first request has been started
        // before the wait begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Both conditions are needed. Rows can arrive before the counts line leaves its all-zero
        // text, and the counts can update while the list is still empty.
        await(() -> list.getAdapter().getCount() > 0 && !info().startsWith("今日话题0 成员0"));
    }

    private String info() {
        return ((TextView) board.findViewById(R.id.service_info)).getText().toString();
    }

    private String text(int id) {
        // Reads a view in the first visible row, which is the newest post.
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    private int comments() {
        // This counts only the comment lines currently shown in the first row. Before load_more is
        // clicked that is a shortened list.
        return ((ViewGroup) list.getChildAt(0).findViewById(R.id.layout_comments)).getChildCount();
    }

    @Test
    public void boardShowsCountsPostsPicturesAuthorsAndAllComments() throws Exception {
        openBoard();
        assertEquals("今日话题0 成员5", info());
        cacheCountsKilobytes(list.getAdapter(), "picture");
        // The board shows the two seeded posts of the signed-in user's community.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("周末有人一起打羽毛球吗？", text(R.id.message));
        assertEquals("阿美", text(R.id.poster));
        // Five comments show at first. After load_more all six are shown, and the third line,
        // index 2, is written as author, full-width colon, text.
        assertEquals(5, comments());
        list.getChildAt(0).findViewById(R.id.load_more).performClick();
        assertEquals(6, comments());
        assertEquals("阿美：周六上午九点", ((TextView) ((ViewGroup) list.getChildAt(0).findViewById(R.id.layout_comments)).getChildAt(2)).getText().toString());

        // images holds rows of picture views. Child 1 of the first row is the second picture, so
        // the gallery must open at INDEX 1 with both of the post's paths.
        ViewGroup pictures = (ViewGroup) ((ViewGroup) list.getChildAt(0).findViewById(R.id.images)).getChildAt(0);
        pictures.getChildAt(1).performClick();
        GalleryActivity gallery = next(board, GalleryActivity.class);
        assertEquals("[neighbor_701_1.png, neighbor_701_2.png]", gallery.getIntent().getStringArrayListExtra("com.meldarix.app.client.property.Send.IMAGE_PATHS").toString());
        assertEquals(1, gallery.getIntent().getIntExtra("com.meldarix.app.client.property.Send.INDEX", 0));

        list.getChildAt(0).findViewById(R.id.avatar).performClick();
        // The avatar opens the poster's profile, passing the user id under the UserCommand class
        // name. For this post that id is "2".
        assertEquals("2", next(board, UserDetailActivity.class).getIntent().getStringExtra(UserCommand.class.getName()));
    }

    @Test
    public void aRestBeforeTheFirstPageArrives() {
        showBoard();
        // An idle scroll state reported before any page has arrived must not break the first load.
        // Afterwards there are still exactly 2 rows, with no duplicates.
        board.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        refreshed();
        assertEquals(2, list.getAdapter().getCount());
    }

    /** Eight likers on a 640-pixel-wide xhdpi screen: as many avatars as fit, each opening its user. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void likersFitTheRowAndOpenTheirUser() {
        // Eight likes are appended to post 701 before the board opens, so the first page already
        // carries them. The ids repeat 3, 2, 4, 5 twice.
        JSONArray favorites = backend.find("neighbors", "id", "701").getJSONArray("favorites");
        for (String id : new String[] {"3", "2", "4", "5", "3", "2", "4", "5"}) {
            favorites.add(new JSONObject().fluentPut("authorId", id));
        }
        openBoard();
        ViewGroup likers = list.getChildAt(0).findViewById(R.id.layout_like_user);
        int shown = 0;
        for (int i = 0; i < likers.getChildCount(); i++) {
            shown += ((ViewGroup) likers.getChildAt(i)).getChildCount();
        }
        // The avatars are spread over several row groups, and their sum is compared. Only 5 of the
        // 8 fit.
        assertEquals(5, shown);
        ((ViewGroup) likers.getChildAt(0)).getChildAt(0).performClick();
        // The first avatar in the first group belongs to the first like added, user 3, so the
        // shown order follows the favorites array.
        assertEquals("3", next(board, UserDetailActivity.class).getIntent().getStringExtra(UserCommand.class.getName()));
    }

    /** A drag to the last row, then a second settle there before the page arrives. */
    private void scrollToTheEnd() {
        // Index 19 is the last row of the first 20-row page. The 20 added posts plus the 2 seeded
        // ones make 22 in total.
        list.setSelection(19);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A drag followed by two idle reports at the end of the list must ask for the next page
        // only once. The 500 ms idle in the caller then shows that there are 22 rows, not more.
        board.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        board.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        board.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> list.getAdapter().getCount() > 20);
    }

    @Test
    public void theEndOfThePageLoadsTheNextOnceAgainAfterARefresh() {
        for (int i = 0; i < 20; i++) {
            // The 20 posts get dateCreated values rising by 1 ms in community 1, so they form the
            // first page ahead of the older seeded posts.
            backend.table("neighbors").add(new JSONObject().fluentPut("id", "9" + i).fluentPut("communityId", "1").fluentPut("authorId", "5")
                    .fluentPut("content", "帖子" + i).fluentPut("dateCreated", 1718000000000L + i).fluentPut("favorites", new JSONArray()).fluentPut("comments", new JSONArray()));
        }
        openBoard();
        scrollToTheEnd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 22 is 20 + 2, which means the second page was appended exactly once.
        assertEquals(22, list.getAdapter().getCount());
        ((PullToRefreshListView) board.findViewById(R.id.share_list_view)).doPullRefreshing(true, 0);
        await(() -> list.getAdapter().getCount() == 20);
        scrollToTheEnd();
        // Index 21 is the last row, and it must be the oldest seeded post again after the refresh.
        assertEquals("附近哪里可以配钥匙？", ((ShareCommand) list.getAdapter().getItem(21)).getContent());
    }

    @Test
    public void postFromTheTitleShowsOnTheBoardOnReturn() {
        openBoard();
        board.findViewById(R.id.title_bar_text_action).performClick();
        PublishShareActivity publish = next(board, PublishShareActivity.class);
        ((EditText) publish.findViewById(R.id.input)).setText("楼下谁家的猫走丢了？");
        publish.findViewById(R.id.title_bar_text_action).performClick();
        await(publish::isFinishing);
        // The shadow does not send the publish screen's result back by itself. The request intent
        // and result code are therefore handed to the board by hand, and that triggers its reload.
        shadowOf(board).receiveResult(shadowOf(board).getNextStartedActivityForResult().intent, shadowOf(publish).getResultCode(), null);
        refreshed();
        // The new post is added on top of the two seeded ones, giving 3 rows.
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("楼下谁家的猫走丢了？", text(R.id.message));
        assertEquals("小林", text(R.id.poster));
        // The day's topic count goes from 0 to 1 while the member count stays at 5.
        await(() -> info().equals("今日话题1 成员5"));
        // The stored post is the fourth row of the neighbors table and carries the signed-in
        // user's id, "1".
        assertEquals("1", backend.table("neighbors").getJSONObject(3).getString("authorId"));
    }

    @Test
    public void commentShowsAtOnce() {
        openBoard();
        // All comments are expanded first, so the new comment becomes the seventh line and not
        // part of a shortened list.
        list.getChildAt(0).findViewById(R.id.load_more).performClick();
        list.getChildAt(0).findViewById(R.id.layout_comment).performClick();
        // Idling lets the comment dialog open before ShadowDialog is asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("我也想去");
        dialog.findViewById(R.id.send).performClick();
        await(() -> comments() == 7);
        assertEquals("小林：我也想去", ((TextView) ((ViewGroup) list.getChildAt(0).findViewById(R.id.layout_comments)).getChildAt(6)).getText().toString());
        // The backend receives the text as commentContent at index 6, right after the six seeded
        // comments.
        assertEquals("我也想去", backend.find("neighbors", "id", "701").getJSONArray("comments").getJSONObject(6).getString("commentContent"));
    }
}
