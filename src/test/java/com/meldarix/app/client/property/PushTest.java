/*
 * Drives the app's push handling by calling its receiver directly with MiPushMessage objects, then
 * checks the badges, toasts, notifications and saved preferences that the app shows afterwards.
 * push builds each message and delivers it, then drains the main looper so that posted UI work has
 * run before any assertion. Each test signs in first and keeps the returned MainActivity, so the
 * effect of every push builds up on that one screen. Counters such as PushMessageType.knock_door
 * also carry state between pushes.
 */
package com.meldarix.app.client.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.PhoneDetailActivity;
import com.meldarix.app.client.property.activity.SecondhandDetailActivity;
import com.meldarix.app.client.property.activity.ShopDetailActivity;
import com.meldarix.app.client.property.activity.UserListActivity;
import com.meldarix.app.client.property.command.PushMessageType;
import com.meldarix.app.client.property.receiver.XiaomiPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Pushes handed to the app through the push stand-in's receiver. */
public class PushTest extends AppTest {

    /**
     * The extras must come in key, value pairs. With an odd count, the last key reads extras[i +
     * 1] past the end of the array and throws ArrayIndexOutOfBoundsException.
     */
    private static void push(String type, String... extras) {
        MiPushMessage message = new MiPushMessage();
        // The numeric type code travels as the description, while the extras map holds only the
        // payload fields, such as AuthorId, shareId, name, info and status.
        message.setDescription(type);
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < extras.length; i += 2) {
            map.put(extras[i], extras[i + 1]);
        }
        message.setExtra(map);
        // The receiver is invoked directly with the application context, so no broadcast or push
        // service is involved.
        new XiaomiPushMessageReceiver().onReceiveMessage(RuntimeEnvironment.getApplication(), message);
        // Idling the main looper runs the handlers the receiver posted, so badges and toasts are
        // up to date when the next line reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity onFriendTab() {
        // Signs in with the phone number 13800000001 and switches to the friend tab, so the
        // friend-side badge and the knock row are the ones being laid out.
        MainActivity main = signIn("13800000001", "123456");
        main.findViewById(R.id.main_tab_friend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(MainActivity main, int id) {
        TextView view = (TextView) main.findViewById(id);
        // A hidden badge returns "" rather than its leftover text, so an absent badge compares as
        // empty and never as an old count.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void knocksAreCountedOnTheFriendTabUntilTheRequestsAreRead() {
        MainActivity main = onFriendTab();
        // The knock from author 4 only raises a toast. The badge assertion below shows that just
        // one of the two knocks is counted.
        push("1", "AuthorId", "4");
        assertEquals("有邻居敲了你的门", ShadowToast.getTextOfLatestToast());
        push("1", "AuthorId", "1");
        // Two knocks arrive but the friend badge reads "1", and the knock row repeats that same
        // count of one.
        assertEquals("1", text(main, R.id.main_badge_friend));
        assertEquals("1位邻居敲了你的门", text(main, R.id.knock_notification));
        // Type 2 from the same author produces a different toast, which is read back as the newest
        // toast.
        push("2", "AuthorId", "4");
        assertEquals("邻居为你开了门", ShadowToast.getTextOfLatestToast());

        // Opening the request list from the knock row is what clears the static knock counter. The
        // test asserts that it is back to 0 once UserListActivity has started.
        main.findViewById(R.id.knock).performClick();
        next(main, UserListActivity.class);
        assertEquals(0, PushMessageType.knock_door.getCount());
    }

    @Test
    public void repliesSharesAndNoticesShowBadges() {
        MainActivity main = onFriendTab();
        // Two type-4 pushes from authors 2 and 3 add up on the Mine badge, which reads "2".
        push("4", "AuthorId", "2");
        push("4", "AuthorId", "3");
        assertEquals("2", text(main, R.id.main_badge_mine));
        // Type 6 is counted on the share tab's own badge, separately from the Mine badge.
        push("6", "AuthorId", "3");
        assertEquals("1", text(main, R.id.main_badge_share));
        // Type 3 carries shareId 9. It makes the home badge visible and writes a cache entry whose
        // JSON holds "id":9.
        push("3", "AuthorId", "0", "shareId", "9");
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_badge_home).getVisibility());
        assertTrue(PropertyApplication.preferences.getString("com.meldarix.app.client.property.Pref.ANNOUNCEMENT_LATEST_CACHE", "").contains("\"id\":9"));
    }

    @Test
    public void reviewResultsNotifyAndOpenTheirDetail() {
        MainActivity main = signIn("13800000001", "123456");
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each case is a type code, the info value sent with it, and the detail screen its
        // notification must open. status "1" is used for every case here.
        Object[][] cases = {{"7", "101", ShopDetailActivity.class}, {"11", "201", SecondhandDetailActivity.class},
                {"9", "401", PhoneDetailActivity.class}};
        Intent intent = null;
        for (Object[] c : cases) {
            push((String) c[0], "name", "物业服务中心", "info", (String) c[1], "status", "1");
            // Every case posts under the same id, R.id.notification_extra, and a new notification
            // with that id replaces the previous one. The saved PendingIntent therefore belongs to
            // the push just sent.
            intent = shadowOf(shadowOf(manager).getNotification(R.id.notification_extra).contentIntent).getSavedIntent();
            assertEquals(((Class<?>) c[2]).getName(), intent.getComponent().getClassName());
        }
        // Only the last intent, the one for PhoneDetailActivity, is launched. This shows that the
        // notification intent alone carries enough for the screen to show the sender's name.
        PhoneDetailActivity phone = Robolectric.buildActivity(PhoneDetailActivity.class, intent).setup().get();
        assertEquals("物业服务中心", ((TextView) phone.findViewById(R.id.name)).getText().toString());

        // With status "0" the info value acts as the reason. The toast is the shop_add_failure
        // string formatted with the name and that reason.
        push("7", "name", "鲜果坊", "info", "照片不清楚", "status", "0");
        assertEquals(main.getString(R.string.shop_add_failure, "鲜果坊", "照片不清楚"), ShadowToast.getTextOfLatestToast());

        // A type-11 push that has no status field still posts a notification, and its ticker is
        // secondhand_notice formatted with the item name.
        push("11", "name", "旧书桌", "info", "202");
        assertEquals(main.getString(R.string.secondhand_notice, "旧书桌"),
                shadowOf(manager).getNotification(R.id.notification_extra).tickerText.toString());
    }
}
