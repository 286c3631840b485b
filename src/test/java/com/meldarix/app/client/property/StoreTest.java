/*
 * Drives the shop, second-hand and phone book screens under Robolectric. Each test signs in, taps
 * a home tile and follows the screens by clicking their views. It then checks the rendered rows
 * and the rows left in the backend's tables. Every check that depends on loaded or posted data is
 * wrapped in an await condition rather than asserted at once. Some tests edit backend rows before
 * a screen opens, so that the screen renders the edited data.
 */
package com.meldarix.app.client.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meldarix.app.client.property.activity.GalleryActivity;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.PhoneAddActivity;
import com.meldarix.app.client.property.activity.PhoneDetailActivity;
import com.meldarix.app.client.property.activity.PhoneFixActivity;
import com.meldarix.app.client.property.activity.PhoneListActivity;
import com.meldarix.app.client.property.activity.SecondhandAddActivity;
import com.meldarix.app.client.property.activity.SecondhandCommentActivity;
import com.meldarix.app.client.property.activity.SecondhandDetailActivity;
import com.meldarix.app.client.property.activity.SecondhandListActivity;
import com.meldarix.app.client.property.activity.ShopAddActivity;
import com.meldarix.app.client.property.activity.ShopCommentActivity;
import com.meldarix.app.client.property.activity.ShopDetailActivity;
import com.meldarix.app.client.property.activity.ShopFixActivity;
import com.meldarix.app.client.property.activity.ShopListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

/** Shops, second-hand goods and the phone book, from the home tiles against the backend stand-in. */
public class StoreTest extends AppTest {

    /**
     * Every tile test signs in as the same seeded user first, so that the main activity exists to
     * take the click. The screen returned is the one next yields after that click, typed by the
     * class passed in.
     */
    private static <T extends Activity> T tile(int tile, Class<T> screen) {
        MainActivity main = signIn("13800000001", "123456");
        main.findViewById(tile).performClick();
        return next(main, screen);
    }

    /**
     * Waits on an exact adapter count, not a minimum. Calling it again with a larger number, as
     * after scrollToEnd, passes only once the next page has been appended.
     */
    private static ListView loaded(Activity a, int rows) {
        ListView lv = a.findViewById(R.id.list_view);
        await(() -> lv.getAdapter().getCount() == rows);
        return lv;
    }

    /**
     * Builds a fresh row view from the adapter with no recycled view, so each call reflects the
     * adapter's current data. It is not the view that is on screen, and the tests click on these
     * detached views.
     */
    private static View row(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Searches from the window's decor view, so that ids in the title bar and in the content can
     * both be reached through the View overload.
     */
    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Sets the text directly, with no focus change or key events.
     */
    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * The title bar's text action submits the add, comment and fix screens. On the second-hand
     * detail it opens the share dialog, and on the phone detail it opens the report screen.
     */
    private static void submit(Activity a) {
        a.findViewById(R.id.title_bar_text_action).performClick();
    }

    /** Types each (view id, text) pair, submits, and awaits the toast. */
    private static void enter(Activity a, String toast, Object... fields) {
        // The fields argument alternates a view id with its text, so an odd length throws
        // ArrayIndexOutOfBoundsException on the last id. With no pairs, the form is submitted as
        // it stands to draw a validation toast.
        for (int i = 0; i < fields.length; i += 2) {
            type(a, (Integer) fields[i], (String) fields[i + 1]);
        }
        submit(a);
        // Typed text stays in its view, so successive enter calls change only the fields they name
        // and keep the rest.
        toast(toast);
    }

    /** Comes to rest on the last row, as a scroll to the bottom ends. */
    private static void scrollToEnd(ListView lv) {
        // Selects the last row, then lays the list out at a fixed 480 by 800 size. The list then
        // places its children around that row before the listener is told that scrolling stopped.
        lv.setSelection(lv.getCount() - 1);
        lv.layout(0, 0, 480, 800);
        // Calls the recorded scroll listener directly with SCROLL_STATE_IDLE instead of performing
        // a gesture. Whether a next page is requested is left to the list's own listener.
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Passes the position as the id too. The clicked view comes from row, so the adapter builds it
     * afresh.
     */
    private static void pick(Dialog d, int position) {
        ListView lv = d.findViewById(R.id.list_view);
        lv.performItemClick(row(lv, position), position, position);
    }

    private static void menu(Activity a, int item) {
        a.findViewById(R.id.title_bar_icon_action).performClick();
        // Clicks the item in the most recently shown dialog, which must be the menu just opened.
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    /** The screen closes and its caller gets its result. */
    private static void back(Activity from, Activity to) {
        // Results are handed over by hand. Once the closing screen is finishing, its result code
        // and result intent go to the caller, with the closing screen's own intent as the request
        // intent. The caller must have started that intent for a result.
        await(from::isFinishing);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static void toast(String s) {
        // Compares only against the latest toast, so the same text left over from an earlier step
        // passes at once. That is why sharingAShopAndAnItem resets the toasts before its second
        // share.
        await(() -> s.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void dialed(Activity a, String uri) {
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(uri, dial.getDataString());
    }

    /** The pictures that a tap opened in the gallery at the index. */
    private static List<String> gallery(Activity a, int index) {
        // The index and the picture paths travel as extras under fully qualified keys. A missing
        // index reads as -1 and fails the check.
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(index, gallery.getIntExtra("com.meldarix.app.client.property.Send.INDEX", -1));
        return gallery.getStringArrayListExtra("com.meldarix.app.client.property.Send.IMAGE_PATHS");
    }

    private static JSONObject row(String table, String id) {
        // Returns the row object held in the backend table itself, so a put on it changes what
        // later requests return. The tests use this to add pictures or a timestamp before a screen
        // loads.
        return backend.find(table, "id", id);
    }

    private static ShopDetailActivity shop(ShopListActivity list, int position) {
        ListView lv = list.findViewById(R.id.list_view);
        // Waits for the list to hold more than position rows before building that row.
        await(() -> lv.getAdapter().getCount() > position);
        row(lv, position).findViewById(R.id.container_shop).performClick();
        ShopDetailActivity detail = next(list, ShopDetailActivity.class);
        // Waits for a non-empty name, so that callers assert on loaded data rather than on the
        // blank layout.
        await(() -> text(detail, R.id.name).length() > 0);
        return detail;
    }

    @Test
    public void shopListPagesToTheEnd() {
        ShopListActivity list = tile(R.id.shop, ShopListActivity.class);
        // The first page holds five shops. The scroll to the end appends one more, for six in all.
        ListView lv = loaded(list, 5);
        View first = row(lv, 0);
        assertEquals("邻家便利店", text(first, R.id.title));
        assertEquals("24小时营业，日用百货", text(first, R.id.info));
        assertEquals("1", text(first, R.id.message_count));
        // Ratings show as selection states: the first shop has rating_e selected, and the third
        // has not even rating_a.
        assertTrue(first.findViewById(R.id.rating_e).isSelected());
        assertFalse(row(lv, 2).findViewById(R.id.rating_a).isSelected());
        scrollToEnd(lv);
        loaded(list, 6);
        assertEquals("快剪理发", text(row(lv, 5), R.id.title));
        // A second scroll with nothing left gives the no-more toast instead of a third page.
        scrollToEnd(lv);
        toast("没有更多了");

        backend.table("shops").clear();
        ShopListActivity empty = open(ShopListActivity.class, null);
        await(() -> empty.findViewById(R.id.holder).getVisibility() == View.VISIBLE);
        // With no shops, the empty holder shows and the list is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.list_view).getVisibility());
    }

    @Test
    public void shopDetailShowsPhotosAndCommentsAndCallsTheShop() {
        ShopDetailActivity detail = shop(tile(R.id.shop, ShopListActivity.class), 0);
        assertEquals("邻家便利店", text(detail, R.id.text_title));
        assertEquals("1", text(detail, R.id.message_count));
        assertEquals("12", text(detail, R.id.phone_count));
        assertEquals("24小时营业，日用百货", text(detail, R.id.desc));
        assertEquals("中关村大街1号底商", text(detail, R.id.address));
        LinearLayout comments = detail.findViewById(R.id.layout_comments);
        assertEquals("阿美", text(comments.getChildAt(0), R.id.name));
        assertEquals("东西全，店员热情", text(comments.getChildAt(0), R.id.info));
        assertTrue(detail.findViewById(R.id.rating_e).isSelected());

        detail.findViewById(R.id.image_b).performClick();
        // Tapping image_b opens the gallery at index 1, and the paths hold all the shop's
        // pictures, so get(1) is shop_101_2.png.
        assertEquals("shop_101_2.png", gallery(detail, 1).get(1));

        detail.findViewById(R.id.phone).performClick();
        dialed(detail, "tel:010-62000001");
        // The first row is shop 101. Its seeded count of 12, shown in phone_count, reaches 13 on
        // the backend row after the dial.
        await(() -> row("shops", "101").getIntValue("callCount") == 13);
    }

    @Test
    public void ratingAShopShowsInItsDetailAndTheListStillPages() {
        ShopListActivity list = tile(R.id.shop, ShopListActivity.class);
        ListView lv = loaded(list, 5);
        scrollToEnd(lv);
        loaded(list, 6);
        ShopDetailActivity detail = shop(list, 2);
        // Pairs with the resume below. After that resume the list is back to five rows, so it
        // reloads from the first page, and the scroll has to page again to reach six.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        menu(detail, R.id.action_shop_message);
        ShopCommentActivity comment = next(detail, ShopCommentActivity.class);
        // Submitting with no rating and no text first draws the empty-content toast.
        enter(comment, "请输入评价内容");
        comment.findViewById(R.id.rating_c).performClick();
        type(comment, R.id.input, "水果新鲜");
        submit(comment);
        back(comment, detail);
        await(() -> "1".equals(text(detail, R.id.message_count)));
        assertEquals("水果新鲜", text(((LinearLayout) detail.findViewById(R.id.layout_comments)).getChildAt(0), R.id.info));
        assertTrue(detail.findViewById(R.id.rating_c).isSelected());
        assertFalse(detail.findViewById(R.id.rating_d).isSelected());
        // Once the user has commented on the shop, the menu shows the message item as GONE.
        detail.findViewById(R.id.title_bar_icon_action).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.action_shop_message).getVisibility());
        loaded(open(SecondhandListActivity.class, null), 4);

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        loaded(list, 5);
        // After the reload, the third row carries the new comment count and the rating chosen on
        // the comment screen.
        await(() -> "1".equals(text(row(lv, 2), R.id.message_count)));
        assertTrue(row(lv, 2).findViewById(R.id.rating_c).isSelected());
        scrollToEnd(lv);
        loaded(list, 6);
    }

    @Test
    public void reportingAShopsErrorReachesTheBackend() {
        // Position 1 is shop 102, the id that the report's targetId carries.
        ShopDetailActivity detail = shop(tile(R.id.shop, ShopListActivity.class), 1);
        menu(detail, R.id.action_shop_report);
        ShopFixActivity fix = next(detail, ShopFixActivity.class);
        fix.findViewById(R.id.click_phone).performClick();
        assertTrue(fix.findViewById(R.id.check_phone).isSelected());
        assertFalse(fix.findViewById(R.id.check_closed).isSelected());
        // Here click_phone yields the report type PHONE.
        enter(fix, "提交成功，审核通过后将获得积分奖励", R.id.input, "电话打不通");
        // Reads the first report in the table, so the table must hold no reports before this test.
        JSONObject report = (JSONObject) backend.table("shopReports").get(0);
        assertEquals("102", report.getString("targetId"));
        assertEquals("PHONE", report.getString("type"));
        assertEquals("电话打不通", report.getString("content"));
    }

    @Test
    public void anAddedShopWaitsForReview() {
        ShopListActivity list = tile(R.id.shop, ShopListActivity.class);
        loaded(list, 5);
        list.findViewById(R.id.title_bar_icon_action).performClick();
        ShopAddActivity add = next(list, ShopAddActivity.class);
        // Three submissions walk the checks in order. A one-character name gets the name toast. A
        // three-digit phone gets the phone toast. The third fills a full phone and an address, and
        // succeeds.
        enter(add, "请输入商铺名称", R.id.input_name, "新");
        enter(add, "请输入正确的电话号码", R.id.input_name, "便民修鞋", R.id.input_phone, "123");
        enter(add, "提交成功，审核通过后将获得积分奖励", R.id.input_phone, "13911112222", R.id.input_address, "东门外");
        assertTrue(add.isFinishing());
        JSONObject shop = backend.find("shops", "name", "便民修鞋");
        // A new shop is stored pending, with communityId 1.
        assertTrue(shop.getBooleanValue("pending"));
        assertEquals("1", shop.getString("communityId"));
    }

    @Test
    public void secondhandListFiltersAndOpensThumbnails() {
        // Item 201 is the third row. Tapping its thumbnail opens the gallery at 0, with bike_2.png
        // second in the paths.
        row("secondhand", "201").put("imgPath", new JSONArray().fluentAdd("bike_1.png").fluentAdd("bike_2.png"));
        SecondhandListActivity list = tile(R.id.secondhand, SecondhandListActivity.class);
        ListView lv = loaded(list, 4);
        assertEquals("[求购]求购二手婴儿车", text(row(lv, 0), R.id.poster));
        // Prices render with two decimals, so 200 shows as 200.00. The fourth row shows the dealt
        // text in its time view.
        assertEquals("￥:200.00RMB", text(row(lv, 0), R.id.money));
        assertEquals("面议", text(row(lv, 1), R.id.money));
        assertEquals("已成交", text(row(lv, 3), R.id.time));
        row(lv, 2).findViewById(R.id.image).performClick();
        assertEquals("bike_2.png", gallery(list, 0).get(1));

        list.findViewById(R.id.type).performClick();
        // The type choice at index 3 narrows the list to one row and sets the type label. The
        // choice at index 4 leaves no rows, so the empty holder shows.
        pick(ShadowDialog.getLatestDialog(), 3);
        loaded(list, 1);
        assertEquals("我的转卖", text(list, R.id.type));
        assertEquals("儿童绘本一套", text(row(lv, 0), R.id.poster));
        list.findViewById(R.id.type).performClick();
        pick(ShadowDialog.getLatestDialog(), 4);
        await(() -> list.findViewById(R.id.holder).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theThumbnailCacheCountsKilobytes() throws Exception {
        cacheCountsKilobytes(tile(R.id.secondhand, SecondhandListActivity.class), "bike.png");
    }

    @Test
    public void postingAnItemShowsItInMyListUntilWithdrawn() {
        SecondhandListActivity list = tile(R.id.secondhand, SecondhandListActivity.class);
        ListView lv = loaded(list, 4);
        list.findViewById(R.id.title_bar_icon_action).performClick();
        SecondhandAddActivity add = next(list, SecondhandAddActivity.class);
        assertEquals("我要转卖", text(add, R.id.text_title));
        enter(add, "请输入物品名称");
        type(add, R.id.input_name, "旧书架");
        // A price typed as 45.5 is stored and shown as 45.50.
        type(add, R.id.input_price, "45.5");
        type(add, R.id.input_phone, "13800000001");
        submit(add);
        back(add, list);
        loaded(list, 2);
        // After the add screen's result, the list switches to the user's own type and shows two
        // rows, the new item first.
        assertEquals("我的转卖", text(list, R.id.type));
        assertEquals("旧书架", text(row(lv, 0), R.id.poster));
        assertEquals("￥:45.50RMB", text(row(lv, 0), R.id.money));
        JSONObject item = backend.find("secondhand", "name", "旧书架");
        assertEquals("SELL", item.getString("type"));

        row(lv, 0).findViewById(R.id.item_secondhand_container).performClick();
        SecondhandDetailActivity detail = next(list, SecondhandDetailActivity.class);
        await(() -> "旧书架".equals(text(detail, R.id.title)));
        // The call button is invisible on the user's own item.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.call).getVisibility());
        // Cancelling the item returns to the list with one row and removes the item from the
        // backend table.
        menu(detail, R.id.action_secondhand_cancel);
        back(detail, list);
        loaded(list, 1);
        assertNull(backend.find("secondhand", "name", "旧书架"));
    }

    @Test
    public void commentingAndReplyingOnAnItem() {
        row("secondhand", "201").put("imgPath", new JSONArray().fluentAdd("bike_1.png"));
        // The timestamp is built from a local date in the system zone. The time view therefore
        // reads 24-06-01 15:30, as year-month-day hour:minute with two digits each, in whatever
        // zone the test runs.
        row("secondhand", "201").getJSONArray("messages").getJSONObject(0)
                .put("dateCreated", LocalDateTime.of(2024, 6, 1, 15, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        SecondhandListActivity list = tile(R.id.secondhand, SecondhandListActivity.class);
        ListView lv = loaded(list, 4);
        row(lv, 2).findViewById(R.id.item_secondhand_container).performClick();
        SecondhandDetailActivity detail = next(list, SecondhandDetailActivity.class);
        await(() -> text(detail, R.id.title).length() > 0);
        assertEquals("阿美", text(detail, R.id.name));
        assertEquals("￥:300.00RMB", text(detail, R.id.price));
        LinearLayout comments = detail.findViewById(R.id.layout_comments);
        // Comments sit at even child indexes, so n messages make 2n-1 children. The two seeded
        // messages make three children, and the second of them, at index 2, is a reply.
        assertEquals("回复老王：在的", text(comments.getChildAt(2), R.id.info));
        assertEquals("24-06-01 15:30", text(comments.getChildAt(0), R.id.time));
        detail.findViewById(R.id.image).performClick();
        assertEquals("bike_1.png", gallery(detail, 0).get(0));
        detail.findViewById(R.id.call).performClick();
        dialed(detail, "tel://13800000002");

        detail.findViewById(R.id.action).performClick();
        SecondhandCommentActivity comment = next(detail, SecondhandCommentActivity.class);
        type(comment, R.id.input, "能便宜点吗");
        submit(comment);
        back(comment, detail);
        // A third message makes five children, with the new comment at index 4. A fourth makes
        // seven, with the reply at index 6.
        await(() -> comments.getChildCount() == 5);
        assertEquals("能便宜点吗", text(comments.getChildAt(4), R.id.info));
        assertEquals("小林", text(comments.getChildAt(4), R.id.name));

        // Tapping the user's own comment still opens a comment screen, which is taken and left
        // unused. Tapping the first comment then opens one whose post becomes a reply to that
        // comment's author.
        comments.getChildAt(4).performClick();
        next(detail, SecondhandCommentActivity.class);
        comments.getChildAt(0).performClick();
        comment = next(detail, SecondhandCommentActivity.class);
        type(comment, R.id.input, "我也想要");
        submit(comment);
        back(comment, detail);
        await(() -> comments.getChildCount() == 7);
        assertEquals("回复老王：我也想要", text(comments.getChildAt(6), R.id.info));
        JSONArray messages = row("secondhand", "201").getJSONArray("messages");
        // The backend stores the reply as the fourth message, carrying two user ids, 3 and 1.
        assertEquals(4, messages.size());
        assertEquals("3", messages.getJSONObject(3).getString("byUserId"));
        assertEquals("1", messages.getJSONObject(3).getString("authorId"));
    }

    @Test
    public void aDealtItemShowsAsDealtInTheList() {
        SecondhandListActivity list = tile(R.id.secondhand, SecondhandListActivity.class);
        ListView lv = loaded(list, 4);
        row(lv, 1).findViewById(R.id.item_secondhand_container).performClick();
        SecondhandDetailActivity detail = next(list, SecondhandDetailActivity.class);
        await(() -> "儿童绘本一套".equals(text(detail, R.id.title)));
        // Item 202 is the second row. Marking the deal shows the status view and sets deal on the
        // backend row.
        menu(detail, R.id.action_secondhand_deal);
        toast("确认交易成功");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.status).getVisibility());
        assertTrue(row("secondhand", "202").getBooleanValue("deal"));
        // Leaving by the title bar back button still returns a result to the list, which redraws
        // row 1 with the dealt text.
        detail.findViewById(R.id.btn_title_back).performClick();
        back(detail, list);
        await(() -> "已成交".equals(text(row(lv, 1), R.id.time)));
    }

    @Test
    public void sharingAShopAndAnItem() {
        // The property is set for this test only. The finally block clears it and removes the
        // Wechat and SinaWeibo accounts, so that later tests start with no platform account.
        System.setProperty("sharesdk.user.id", "u1");
        try {
            ShopDetailActivity detail = shop(tile(R.id.shop, ShopListActivity.class), 0);
            menu(detail, R.id.action_shop_share);
            pick(ShadowDialog.getLatestDialog(), 0);
            toast("分享成功");

            // Opens the second-hand list straight from the detail instead of through a tile.
            detail.startActivity(new Intent(detail, SecondhandListActivity.class));
            SecondhandListActivity list = next(detail, SecondhandListActivity.class);
            row(loaded(list, 4), 0).findViewById(R.id.item_secondhand_container).performClick();
            SecondhandDetailActivity item = next(list, SecondhandDetailActivity.class);
            await(() -> text(item, R.id.title).length() > 0);
            // The first share left the same success toast, so it is cleared before the second
            // share.
            ShadowToast.reset();
            submit(item);
            pick(ShadowDialog.getLatestDialog(), 2);
            toast("分享成功");
        } finally {
            System.clearProperty("sharesdk.user.id");
            ShareSDK.getPlatform(Wechat.NAME).removeAccount();
            ShareSDK.getPlatform(SinaWeibo.NAME).removeAccount();
        }
    }

    @Test
    public void phoneBookGroupsCallsAndReports() {
        PhoneListActivity list = tile(R.id.phone_list, PhoneListActivity.class);
        ListView lv = loaded(list, 5);
        // A row shows its group only where the group changes: rows 0 and 2 show theirs, and row 1
        // hides it as GONE.
        assertEquals("物业", text(row(lv, 0), R.id.group));
        assertEquals(View.GONE, row(lv, 1).findViewById(R.id.group).getVisibility());
        assertEquals("物业24小时值班", text(row(lv, 1), R.id.name));
        assertEquals("快递", text(row(lv, 2), R.id.group));
        row(lv, 1).findViewById(R.id.call).performClick();
        dialed(list, "tel:13900000100");
        // The second row is phone 403, whose call count on the backend goes from 0 to 1.
        await(() -> row("phones", "403").getIntValue("callCount") == 1);

        row(lv, 0).findViewById(R.id.container_phone).performClick();
        PhoneDetailActivity detail = next(list, PhoneDetailActivity.class);
        assertEquals("物业服务中心", text(detail, R.id.name));
        assertEquals("3号楼一层", text(detail, R.id.address));
        assertEquals("工作日8:30-17:30", text(detail, R.id.remark));
        detail.findViewById(R.id.call).performClick();
        dialed(detail, "tel:010-62000100");
        submit(detail);
        PhoneFixActivity fix = next(detail, PhoneFixActivity.class);
        // Here click_phone yields the report type NO_ANSWER, while the same id on the shop fix
        // screen gave PHONE.
        fix.findViewById(R.id.click_phone).performClick();
        enter(fix, "提交成功，审核通过后将获得积分奖励");
        JSONObject report = (JSONObject) backend.table("phoneReports").get(0);
        assertEquals("401", report.getString("targetId"));
        assertEquals("NO_ANSWER", report.getString("type"));
        // The first row is phone 401, and the call from its detail raises its count to 1.
        await(() -> row("phones", "401").getIntValue("callCount") == 1);
    }

    @Test
    public void addingAPhoneChecksItsNameAndNumber() {
        PhoneListActivity list = tile(R.id.phone_list, PhoneListActivity.class);
        loaded(list, 5);
        list.findViewById(R.id.title_bar_icon_action).performClick();
        PhoneAddActivity add = next(list, PhoneAddActivity.class);
        // The first submit opens the group dialog instead of validating. The label filled by
        // pick(types, 1) is read back and expected later as the stored groupName.
        submit(add);
        Dialog types = ShadowDialog.getLatestDialog();
        assertTrue(types.isShowing());
        pick(types, 1);
        String type = text(add, R.id.type);
        enter(add, "请输入电话单位名称", R.id.input_name, "李");
        enter(add, "请输入正确的电话号码", R.id.input_name, "开锁李师傅", R.id.input_phone, "5551");
        enter(add, "提交成功，审核通过后将获得积分奖励", R.id.input_phone, "13900000222", R.id.input_remark, "24小时");
        assertTrue(add.isFinishing());
        JSONObject phone = backend.find("phones", "name", "开锁李师傅");
        assertEquals(type, phone.getString("groupName"));
        assertEquals("24小时", phone.getString("description"));
        // No address was entered, so the stored phone has no address field.
        assertNull(phone.get("address"));
        assertTrue(phone.getBooleanValue("pending"));
    }
}
