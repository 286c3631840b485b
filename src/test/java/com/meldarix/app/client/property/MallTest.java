/*
 * Drives the points features reached from the Mine tab: the task wall, the points history, an
 * order's detail, the points mall and the delivery address. The helpers chain: mine signs in and
 * switches to the tab, myScore opens the history from there, and mall opens the mall from the
 * history's title action, so each one depends on the screens before it. A purchase goes through
 * buy, which taps a grid cell's buy button and returns the confirm dialog, then bought, which
 * confirms and returns the toast. Assertions check both what the screens show and the backend's
 * goods, orders and addresses tables.
 */
package com.meldarix.app.client.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.meldarix.app.client.property.activity.GoodsDetailIActivity;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.MallActivity;
import com.meldarix.app.client.property.activity.MallAddressActivity;
import com.meldarix.app.client.property.activity.MyScoreActivity;
import com.meldarix.app.client.property.activity.TaskWallActivity;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The task wall, my points, an order's detail, the points mall and the delivery address, from Mine. */
public class MallTest extends AppTest {

    static MainActivity mine(String mobile) {
        MainActivity main = signIn(mobile, "123456");
        main.findViewById(R.id.main_tab_mine).performClick();
        // Idling the main looper runs the work the tab switch posted, so the Mine page's views
        // exist when the caller looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static AbsListView list(Activity activity, int id) {
        View list = activity.findViewById(id);
        // A PullToRefreshListView wraps its list, so the rows and counts live in
        // getRefreshableView; any other id is cast straight to AbsListView.
        return list instanceof PullToRefreshListView ? ((PullToRefreshListView) list).getRefreshableView() : (AbsListView) list;
    }

    @Test
    public void taskWallShowsEachTaskWithItsRewardAndDoneBadge() {
        MainActivity main = mine("13800000001");
        main.findViewById(R.id.score_go).performClick();
        TaskWallActivity wall = next(main, TaskWallActivity.class);
        AbsListView list = list(wall, R.id.list);
        // More than two children means rows 1 and 2, the ones read below, are laid out; getCount
        // then gives the adapter's full total of 7, while getChildCount is only what is on screen.
        await(() -> list.getChildCount() > 2);
        assertEquals(7, list.getCount());
        View done = list.getChildAt(1), open = list.getChildAt(2);
        // Row 1 is a finished task: its name, points and experience texts are joined with single
        // spaces into one string to compare.
        assertEquals("绑定手机 20 10", text(done, R.id.name) + " " + text(done, R.id.coin) + " " + text(done, R.id.exp));
        // The parent of the coin view holds the labels and the values interleaved, so reading
        // every child checks the labels beside the numbers, not only the numbers.
        ViewGroup reward = (ViewGroup) done.findViewById(R.id.coin).getParent();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < reward.getChildCount(); i++) {
            shown.append(((TextView) reward.getChildAt(i)).getText()).append(' ');
        }
        assertEquals("积分 20 经验 10 ", shown.toString());
        // A finished task shows the badge with an image; an open one keeps it INVISIBLE rather
        // than GONE, so the row's layout does not shift.
        assertEquals(View.VISIBLE, done.findViewById(R.id.achievement).getVisibility());
        assertNotNull(((ImageView) done.findViewById(R.id.achievement)).getDrawable());
        assertEquals("认证房屋", text(open, R.id.name));
        assertEquals(View.INVISIBLE, open.findViewById(R.id.achievement).getVisibility());
    }

    private static MyScoreActivity myScore(String mobile) {
        MainActivity main = mine(mobile);
        main.findViewById(R.id.mall_go).performClick();
        MyScoreActivity score = next(main, MyScoreActivity.class);
        // The list rows and the score text arrive separately, so the helper waits for both before
        // handing the screen back.
        await(() -> list(score, R.id.list).getChildCount() > 0 && text(score, R.id.score).length() > 0);
        return score;
    }

    @Test
    public void myPointsShowTheHistoryWithSpentPointsInRedAndOpenAnOrder() {
        MyScoreActivity score = myScore("13800000001");
        assertEquals("200", text(score, R.id.score));
        AbsListView list = list(score, R.id.list);
        assertEquals(4, list.getChildCount());
        // Child 0 is an earned entry and child 1 a spent one; the expected date is formatted from
        // the same millisecond value with the same pattern in the default time zone, so it holds
        // wherever the test runs.
        View spent = list.getChildAt(1), earned = list.getChildAt(0);
        assertEquals("兑换抽纸一提 -30 " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(1716800000000L)),
                text(spent, R.id.name) + " " + text(spent, R.id.cost) + " " + text(spent, R.id.date));
        // Spent points are drawn in the red font colour and earned ones in light blue, compared
        // against the resource colours rather than fixed numbers.
        assertEquals(score.getResources().getColor(R.color.ui_font_red), ((TextView) spent.findViewById(R.id.cost)).getCurrentTextColor());
        assertEquals(score.getResources().getColor(R.color.ui_font_light_blue), ((TextView) earned.findViewById(R.id.cost)).getCurrentTextColor());

        spent.performClick();
        GoodsDetailIActivity order = next(score, GoodsDetailIActivity.class);
        // The order detail loads asynchronously; a filled type field is taken as the sign that
        // every field below has been set.
        await(() -> text(order, R.id.type).length() > 0);
        StringBuilder shown = new StringBuilder();
        // Nine fields are read in a fixed order, each followed by a space, so the expected string
        // ends with a trailing space.
        for (int id : new int[]{R.id.goodsName, R.id.price, R.id.name, R.id.phone, R.id.address, R.id.postCode, R.id.type, R.id.logisticsCompany, R.id.logisticsNo}) {
            shown.append(text(order, id)).append(' ');
        }
        assertEquals("抽纸一提 30 林先生 13800000001 北京市海淀区中关村大街1号3号楼 100080 已发货 顺丰速运 SF1000000001 ", shown.toString());
        // An earned entry is not an order, so tapping it starts nothing and the next started
        // activity is null.
        list.getChildAt(0).performClick();
        assertEquals(null, shadowOf(score).getNextStartedActivity());
    }

    private static MallActivity mall(String mobile) {
        MyScoreActivity score = myScore(mobile);
        score.findViewById(R.id.title_bar_text_action).performClick();
        MallActivity mall = next(score, MallActivity.class);
        // The mall grid holds exactly four goods; waiting for four children means every cell is
        // laid out before the tests index into them.
        await(() -> list(mall, R.id.grid).getChildCount() == 4);
        return mall;
    }

    private static Dialog buy(MallActivity mall, int position) {
        list(mall, R.id.grid).getChildAt(position).findViewById(R.id.buy).performClick();
        // The buy button opens a confirm dialog, taken as the latest dialog Robolectric recorded.
        return ShadowDialog.getLatestDialog();
    }

    private static String bought(Dialog dialog) {
        // Clearing the recorded toasts first means the wait below only ends on the toast from this
        // confirmation, not one left from an earlier purchase in the same test.
        ShadowToast.reset();
        dialog.findViewById(R.id.ok).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void buyingLowersTheStockAndTheScore() {
        MallActivity mall = mall("13800000001");
        assertEquals("200", text(mall, R.id.score));
        View tissues = list(mall, R.id.grid).getChildAt(0);
        // The name carries the stock in parentheses, 20 before buying; the cost shown beside it is
        // 30.
        assertEquals("抽纸一提(20) 30", text(tissues, R.id.name) + " " + text(tissues, R.id.cost));
        // The fourth cell hides its buy button, while INVISIBLE keeps the cell's layout unchanged.
        assertEquals(View.INVISIBLE, list(mall, R.id.grid).getChildAt(3).findViewById(R.id.buy).getVisibility());
        Dialog dialog = buy(mall, 0);
        // The confirm text names the cost and every stored delivery detail, each line ending in
        // \r\n, so it must match the address row exactly.
        assertEquals("兑换抽纸一提将消耗30积分\r\n您的收获地址:北京市海淀区中关村大街1号3号楼\r\n您的联系电话:13800000001\r\n您的邮编:100080\r\n您的收货人姓名:林先生\r\n",
                text(dialog.getWindow().getDecorView(), R.id.message));
        assertEquals("兑换成功", bought(dialog));
        assertEquals("抽纸一提(19)", text(list(mall, R.id.grid).getChildAt(0), R.id.name));
        // The score drops by the cost, 200 − 30 = 170, and the stock falls from 20 to 19 on screen
        // and in the goods table alike.
        assertEquals("170", text(mall, R.id.score));
        assertEquals("19", backend.find("goods", "id", "501").getString("stock"));
        // Index 1 because the orders table already holds one order; the new one is for goods 501,
        // starts in the WAIT state and carries the receiver's name from the address.
        JSONObject order = backend.table("orders").getJSONObject(1);
        assertEquals("501 WAIT 林先生", order.getString("goodsId") + " " + order.getString("type") + " " + order.getString("userName"));
    }

    @Test
    public void theServerRefusesTooFewPointsAndNoStock() {
        MallActivity mall = mall("13800000001");
        // Cell 2 is refused outright; cell 1 is refused only after its stock is set to 0 directly
        // in the backend, so the refusal comes from the server rather than from what the client
        // last listed.
        assertEquals("兑换失败", bought(buy(mall, 2)));
        backend.find("goods", "id", "502").put("stock", "0");
        assertEquals("兑换失败", bought(buy(mall, 1)));
        // After two refusals nothing has changed: the score is still 200, the stock of 503 is
        // still 10 and the orders table still holds its single row.
        assertEquals("200", text(mall, R.id.score));
        assertEquals("电影票(10)", text(list(mall, R.id.grid).getChildAt(2), R.id.name));
        assertEquals("10", backend.find("goods", "id", "503").getString("stock"));
        assertEquals(1, backend.table("orders").size());
    }

    private static void saveAddress(MallActivity mall, String name, String phone, String zipCode) {
        // The address screen was started by the mall, so it is taken from the mall's started
        // activities.
        MallAddressActivity edit = next(mall, MallAddressActivity.class);
        ((EditText) edit.findViewById(R.id.name)).setText(name);
        ((EditText) edit.findViewById(R.id.phone)).setText(phone);
        ((EditText) edit.findViewById(R.id.postCode)).setText(zipCode);
        edit.findViewById(R.id.title_bar_text_action).performClick();
        // Waiting for isFinishing ensures the save reply came back and the screen set its result;
        // receiveResult then hands that result to the mall by hand so its onActivityResult runs.
        await(edit::isFinishing);
        shadowOf(mall).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    @Test
    public void anIncompleteAddressIsAskedForAndSavedThenChangedFromTheDialog() {
        MallActivity mall = mall("13800000002");
        // This user has no complete address, so tapping buy opens the address editor instead of
        // going straight to the confirm dialog.
        list(mall, R.id.grid).getChildAt(0).findViewById(R.id.buy).performClick();
        saveAddress(mall, "阿美", "13800000002", "100080");
        JSONObject saved = backend.find("addresses", "userId", "2");
        // The address field is never typed here, so its value comes from what the backend already
        // held for this user, while name, phone and zip code are the typed ones.
        assertEquals("阿美 13800000002 100080 海淀区中关村大街1号", saved.getString("name") + " " + saved.getString("phone") + " " + saved.getString("zipCode") + " " + saved.getString("address"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The info view in the confirm dialog reopens the address editor; after the second save a
        // fresh dialog is read, whose text must show the new phone and zip code.
        dialog.findViewById(R.id.info).performClick();
        saveAddress(mall, "阿美", "13900000002", "100081");
        assertEquals("13900000002", backend.find("addresses", "userId", "2").getString("phone"));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(true, text(dialog.getWindow().getDecorView(), R.id.message).contains("您的联系电话:13900000002\r\n您的邮编:100081"));
        assertEquals("兑换成功", bought(dialog));
        // The order takes its phone from the updated address, not the one saved first.
        assertEquals("13900000002", backend.table("orders").getJSONObject(1).getString("userPhone"));
    }
}
