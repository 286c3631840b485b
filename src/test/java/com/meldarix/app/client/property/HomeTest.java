/*
 * Tests the home page and the screens it leads to: the opening countdown, the swipe to the weather
 * page, the tiles and tabs, the announcement card with pushed updates, the paged announcement list
 * with posting, the weather and air display with its cached forms, and the driver, doctor and game
 * web pages. Each test signs in through AppTest.signIn and then checks views, started intents and
 * the preference caches under the PREF prefix. Some tests change the backend or JVM-wide state: a
 * route in Backend's private route table, the default ResponseCache, or the default
 * uncaught-exception handler. Each puts that state back in a finally block so later tests see the
 * normal server.
 */
package com.meldarix.app.client.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.meldarix.app.client.property.activity.AddAnnouncementActivity;
import com.meldarix.app.client.property.activity.AnnouncementActivity;
import com.meldarix.app.client.property.activity.AnnouncementDetailActivity;
import com.meldarix.app.client.property.activity.DoctorActivity;
import com.meldarix.app.client.property.activity.DriverActivity;
import com.meldarix.app.client.property.activity.GalleryActivity;
import com.meldarix.app.client.property.activity.GameActivity;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.PhoneListActivity;
import com.meldarix.app.client.property.activity.SecondhandListActivity;
import com.meldarix.app.client.property.activity.ShopListActivity;
import com.meldarix.app.client.property.activity.fragment.AnnonunceFragment;
import com.meldarix.app.client.property.activity.fragment.WeatherFragment;
import com.meldarix.app.client.property.https.Urls;
import com.meldarix.app.client.property.receiver.XiaomiPushMessageReceiver;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshListView;
import com.meldarix.app.client.property.widget.PH25MarksView;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import server.Backend;

/** The home page over the tabs: announcements, weather and air, and the driver, doctor and game pages. */
public class HomeTest extends AppTest {
    /**
     * Prefix of the app's preference keys. The cache checks read PREF plus a name such as
     * WEATHER_CACHE.
     */
    private static final String PREF = "com.meldarix.app.client.property.Pref.";

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Intent started(Activity from, Class<?> expected) {
        // Unlike next, this only consumes and checks the intent and builds no activity, for
        // screens the test does not need to open.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A finger dragged from y0 to y1 down the middle of the view. */
    private static void drag(View view, float y0, float y1) {
        // Times start from the looper's uptime so the gesture agrees with the clock the views
        // read. Five moves 20 ms apart split the distance evenly; for example, 400 to 100 passes y
        // 340, 280, 220, 160 and 100 at x 160.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, y0, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 160, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 160, y1, 0));
    }

    /** The page the web screen opened, and what the backend serves there. */
    private static String page(Activity web) throws Exception {
        // The last loaded url must begin with Urls.BASE_URL. It is fetched over real HTTP from the
        // backend, and the result is the path after the base, a space, then the body.
        String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            return url.substring(Urls.BASE_URL.length()) + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void homePageCountsDownTurnsToTheWeatherAndOpensItsTiles() {
        MainActivity main = signIn("13800000001", "123456");
        TextView timer = (TextView) main.findViewById(R.id.timer);
        List<String> counted = new ArrayList<>();
        // Each second of looper time moves the countdown one step, giving 3, 2, 1. Three more
        // seconds hide it, and a MainActivity opened afterwards shows no timer at all.
        for (int i = 0; i < 3; i++) {
            idleFor(1000);
            counted.add(timer.getText().toString());
        }
        assertEquals(Arrays.asList("3", "2", "1"), counted);
        idleFor(3000);
        assertEquals(View.GONE, timer.getVisibility());
        assertEquals(View.GONE, open(MainActivity.class, null).findViewById(R.id.timer).getVisibility());

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // An upward drag on the whole window turns the pager to page 1, the weather page, and a
        // downward drag turns it back.
        drag(main.getWindow().getDecorView(), 400, 100);
        assertEquals(1, pager.getCurrentItem());
        drag(main.getWindow().getDecorView(), 100, 400);
        assertEquals(0, pager.getCurrentItem());

        main.findViewById(R.id.shop).performClick();
        started(main, ShopListActivity.class);
        main.findViewById(R.id.phone_list).performClick();
        started(main, PhoneListActivity.class);
        main.findViewById(R.id.secondhand).performClick();
        started(main, SecondhandListActivity.class);
        main.findViewById(R.id.drive).performClick();
        // The driver and doctor tiles pass the page name in the url extra. HomeTest's own tests
        // below check the pages those activities then load.
        assertEquals("aidaijia", started(main, DriverActivity.class).getStringExtra("url"));
        main.findViewById(R.id.doctor).performClick();
        assertEquals("doctor", started(main, DoctorActivity.class).getStringExtra("url"));

        main.findViewById(R.id.main_tab_mine).performClick();
        // main_cover is hidden on the mine tab and shown again on home.
        assertEquals(View.GONE, main.findViewById(R.id.main_cover).getVisibility());
        main.findViewById(R.id.main_tab_home).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_cover).getVisibility());
    }

    @Test
    public void latestAnnouncementCardShowsItsPicturesThenThePushedOne() {
        MainActivity main = signIn("13800000001", "123456");
        await(() -> text(main, R.id.announcement_title).length() > 0);
        assertEquals("游泳池夏季开放", text(main, R.id.announcement_title));
        main.findViewById(R.id.announcement_container).performClick();
        AnnouncementDetailActivity detail = next(main, AnnouncementDetailActivity.class);
        LinearLayout images = (LinearLayout) detail.findViewById(R.id.images);
        assertEquals(4, images.getChildCount());
        ImageView first = (ImageView) images.getChildAt(0);
        // the announcement's own picture (64 px) in place of the loading one
        await(() -> first.getDrawable() != null && first.getDrawable().getIntrinsicWidth() == 64);
        images.getChildAt(2).performClick();
        Intent gallery = started(detail, GalleryActivity.class);
        assertEquals(Arrays.asList("20240606/pool_1.jpg", "20240606/pool_2.jpg"),
                gallery.getStringArrayListExtra("com.meldarix.app.client.property.Send.IMAGE_PATHS"));
        assertEquals(1, gallery.getIntExtra("com.meldarix.app.client.property.Send.INDEX", -1));

        MiPushMessage push = new MiPushMessage();
        // The push carries a description and the shareId and AuthorId extras. After the receiver
        // handles it, a fresh MainActivity shows the pushed announcement and the
        // latest-announcement cache holds it.
        push.setDescription("3");
        push.setExtra(Map.of("shareId", "1", "AuthorId", "2"));
        new XiaomiPushMessageReceiver().onReceiveMessage(main, push);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity again = open(MainActivity.class, null);
        await(() -> "小区停水通知".equals(text(again, R.id.announcement_title)));
        assertEquals("发布人:物业服务中心", text(again, R.id.announcement_author));
        assertTrue(PropertyApplication.preferences.getString(PREF + "ANNOUNCEMENT_LATEST_CACHE", "").contains("小区停水通知"));
        again.findViewById(R.id.announcement_container).performClick();
        detail = next(again, AnnouncementDetailActivity.class);
        assertTrue(text(detail, R.id.content).startsWith("因管道检修"));
        // Back from a detail page opened this way starts the announcement list and finishes the
        // detail.
        detail.findViewById(R.id.btn_title_back).performClick();
        started(detail, AnnouncementActivity.class);
        assertTrue(detail.isFinishing());
        again.findViewById(R.id.announcement_list).performClick();
        started(again, AnnouncementActivity.class);
    }

    @Test
    public void announcementsRefreshPageOlderOnesAndShowANewOne() {
        MainActivity main = signIn("13800000001", "123456");
        for (int i = 0; i < 20; i++) {
            // Twenty announcements for community 1 with rising dateCreated. The first page shows
            // twenty, newest first, so 通知19 heads the list.
            backend.table("announcements").add(new JSONObject().fluentPut("id", 100 + i).fluentPut("communityId", "1")
                    .fluentPut("title", "通知" + i).fluentPut("dateCreated", 1718000000000L + i).fluentPut("type", "TEXT"));
        }
        main.findViewById(R.id.announcement_list).performClick();
        ActivityController<AnnouncementActivity> controller = Robolectric.buildActivity(AnnouncementActivity.class,
                started(main, AnnouncementActivity.class)).setup();
        AnnouncementActivity list = controller.get();
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.list)).getRefreshableView();
        idleFor(100);
        await(() -> rows.getCount() == 20);
        assertEquals("通知19", title(rows, 0));
        // The cached first page holds the same twenty entries.
        assertEquals(20, JSONObject.parseArray(PropertyApplication.preferences.getString(PREF + "ANNOUNCEMENT_CACHE", "[]")).size());
        rows.setSelection(19);
        idleFor(100);
        // From the last row, an upward drag loads the older page. That page adds the four seeded
        // announcements, 20 to 24 rows, with 游泳池夏季开放 first and 小区停水通知 last.
        drag(list.findViewById(R.id.list), 400, 100);
        await(() -> rows.getCount() == 24);
        assertEquals("游泳池夏季开放", title(rows, 20));
        assertEquals("小区停水通知", title(rows, 23));

        list.findViewById(R.id.title_bar_icon_action).performClick();
        AddAnnouncementActivity add = next(list, AddAnnouncementActivity.class);
        add.findViewById(R.id.title_bar_text_action).performClick();
        // Submitting without a title only shows this toast and stays on the page.
        assertEquals("请填写公告标题", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.title)).setText("周末停车场清洗");
        ((EditText) add.findViewById(R.id.content)).setText("周六上午地下停车场清洗，请把车停到地面。");
        add.findViewById(R.id.title_bar_text_action).performClick();
        await(add::isFinishing);
        JSONObject posted = backend.find("announcements", "title", "周末停车场清洗");
        // The author saved is the signed-in user's nickname, and the community is user 1's.
        assertEquals("小林", posted.getString("author"));
        assertEquals("1", posted.getString("communityId"));
        // Pausing and resuming reloads the first page, so the new post heads it and the count is
        // back to twenty.
        controller.pause().resume();
        idleFor(100);
        await(() -> rows.getCount() == 20 && "周末停车场清洗".equals(title(rows, 0)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pullingUpAnOlderPageThatComesBackWithoutDataKeepsTheList() throws Exception {
        MainActivity main = signIn("13800000001", "123456");
        main.findViewById(R.id.announcement_list).performClick();
        AnnouncementActivity list = next(main, AnnouncementActivity.class);
        PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.list);
        ListView rows = pull.getRefreshableView();
        idleFor(100);
        await(() -> rows.getCount() == 4);
        Field routes = Backend.class.getDeclaredField("routes");
        routes.setAccessible(true);
        // The route table is private, so the stock handler is read by reflection and can be
        // wrapped and put back.
        Backend.Route page = ((Map<String, Backend.Route>) routes.get(backend)).get("announcements.json");
        // the server answers an older page OK but with no data
        backend.on("announcements.json", true, c -> "true".equals(c.param("forward")) ? page.handle(c) : null);
        try {
            // Child 2 of the pull view is the footer, which shows the refreshing text while the
            // older page loads and is blank once it settles. Rows stay at four.
            TextView footer = (TextView) pull.getChildAt(2);
            drag(pull, 400, 100);
            assertEquals(list.getString(R.string.pull_to_refresh_refreshing), footer.getText().toString());
            await(() -> footer.getText().length() == 0);
            assertEquals(4, rows.getCount());
        } finally {
            backend.on("announcements.json", true, page);
        }
    }

    private static String title(ListView rows, int position) {
        // Built fresh with a null convertView, so the title reflects the adapter's data at that
        // position.
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void weatherPageShowsForecastHintsAndAirRing() {
        MainActivity main = signIn("13800000001", "123456");
        // Waits on three views, since the weather, forecast and air values are filled from
        // separate answers.
        await(() -> text(main, R.id.pm10).length() > 0 && text(main, R.id.gm).length() > 0 && text(main, R.id.city).length() > 0);
        assertEquals("北京 晴 20°C/30°C 18°C/26°C 北京   19°C~31°C 晴", String.join(" ", text(main, R.id.city), text(main, R.id.weather_desc),
                text(main, R.id.tomorrow_temperature), text(main, R.id.after_tomorrow_temperature),
                text(main, R.id.weather_temperature), text(main, R.id.weather_details)));
        assertEquals("炎热 适宜 较舒适 少发", String.join(" ", text(main, R.id.ct), text(main, R.id.cl), text(main, R.id.co), text(main, R.id.gm)));
        assertEquals("86 良 63 92", String.join(" ", text(main, R.id.pm_rank), text(main, R.id.rank_desc), text(main, R.id.pm2_5), text(main, R.id.pm10)));
        // The caches keep the raw answers, which hold more than the page shows.
        assertTrue(PropertyApplication.preferences.getString(PREF + "WEATHER_CACHE", "").contains("雷阵雨"));
        assertTrue(PropertyApplication.preferences.getString(PREF + "WEATHER_INDEX_CACHE", "").contains("较舒适"));

        PH25MarksView ring = (PH25MarksView) main.findViewById(R.id.ph25_circle);
        List<Float> sweeps = new ArrayList<>();
        // Drawing on a Canvas that only records arcs gives each sweep and checks every oval is
        // centred in the view and 40 px narrower than it. Two arcs are expected: 300 degrees, then
        // 86, the same number the rank shows.
        ring.draw(new Canvas() {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                sweeps.add(sweepAngle);
                assertEquals(ring.getWidth() / 2f, oval.centerX(), 0.5f);
                assertEquals(ring.getHeight() / 2f, oval.centerY(), 0.5f);
                assertEquals(ring.getWidth() - 40f, oval.width(), 0.5f);
            }
        });
        assertEquals(Arrays.asList(300f, 86f), sweeps);
    }

    private static String pref(String name) {
        return PropertyApplication.preferences.getString(PREF + name, "");
    }

    private static boolean weatherFetched() {
        // Both caches carry the backend's current timestamp, each in its own format, only after a
        // fresh fetch.
        return pref("WEATHER_CACHE").contains("2024-06-06 08:00:00") && pref("WEATHER_INDEX_CACHE").contains("2024060608");
    }

    /** Home, announcement card and weather pages, each resumed over the cache it reads. */
    private static void resumeHomePages(MainActivity main) {
        // Adding new fragments runs them through their lifecycle, so each reads the caches as they
        // stand now.
        main.getSupportFragmentManager().beginTransaction().add(new AnnonunceFragment(), null).add(new WeatherFragment(), null).commit();
        main.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void cachedWeatherWithAnUnreadableDateIsShownAndFetchedAgain() {
        MainActivity main = signIn("13800000001", "123456");
        await(() -> text(main, R.id.gm).length() > 0 && text(main, R.id.city).length() > 0);
        String weather = pref("WEATHER_CACHE"), index = pref("WEATHER_INDEX_CACHE");
        // Rewriting the cached dates into a form the app cannot read should still show the cached
        // weather and fetch again. The second round drops addTime from the weather cache entirely.
        PropertyApplication.preferences.edit().putString(PREF + "WEATHER_CACHE", weather.replace("2024-06-06 08:00:00", "2024/06/06 08:00"))
                .putString(PREF + "WEATHER_INDEX_CACHE", index.replace("2024060608", "2024/06/06 08")).commit();
        MainActivity again = open(MainActivity.class, null);
        await(HomeTest::weatherFetched);
        assertEquals("晴 少发", text(again, R.id.weather_desc) + " " + text(again, R.id.gm));

        PropertyApplication.preferences.edit().putString(PREF + "WEATHER_CACHE", weather.replace("\"addTime\":\"2024-06-06 08:00:00\",", ""))
                .putString(PREF + "WEATHER_INDEX_CACHE", index.replace("2024060608", "2024/06/06 08")).commit();
        resumeHomePages(again);
        await(HomeTest::weatherFetched);
    }

    @Test
    public void leavingTheHomePageWhileTheWeatherLoadsCrashesNothing() throws Exception {
        MainActivity main = signIn("13800000001", "123456");
        await(() -> text(main, R.id.gm).length() > 0 && text(main, R.id.city).length() > 0);
        // Removing both caches forces the new pages to fetch.
        PropertyApplication.preferences.edit().remove(PREF + "WEATHER_CACHE").remove(PREF + "WEATHER_INDEX_CACHE").commit();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Errors on background threads do not fail the test by themselves, so they are collected
        // here and asserted empty at the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // the weather services answer only once the pages are gone
        CountDownLatch left = new CountDownLatch(1);
        // HttpURLConnection asks the default ResponseCache before sending. Blocking there for
        // paths containing /weather/ holds those answers back until the latch opens. Returning
        // null means no cached response, so the real request goes ahead.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) throws IOException {
                try {
                    if (uri.getPath().contains("/weather/")) {
                        left.await();
                    }
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            resumeHomePages(home.get());
            // The activity is destroyed before the latch opens, so the weather answers arrive for
            // pages that are gone.
            home.pause().stop().destroy();
            left.countDown();
            await(HomeTest::weatherFetched);
            // Gives late callbacks time to run, and to crash if they would, before the handler is
            // restored.
            Thread.sleep(300);
        } finally {
            // Counting down again releases any thread still blocked if the test failed earlier,
            // and the defaults are restored for later tests.
            left.countDown();
            ResponseCache.setDefault(null);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void driverAndDoctorTilesOpenTheirServicePages() throws Exception {
        MainActivity main = signIn("13800000001", "123456");
        main.findViewById(R.id.drive).performClick();
        DriverActivity driver = next(main, DriverActivity.class);
        assertEquals("代驾", text(driver, R.id.text_title));
        // The driver page is served from aidaijia.html and the doctor page from its own html, both
        // through the backend.
        assertTrue(page(driver).startsWith("aidaijia.html <!DOCTYPE html>"));
        main.findViewById(R.id.doctor).performClick();
        DoctorActivity doctor = next(main, DoctorActivity.class);
        assertEquals("医生", text(doctor, R.id.text_title));
        assertTrue(page(doctor).contains("社区医生"));
    }

    @Test
    public void minesGameRowOpensTheGamePage() throws Exception {
        MainActivity main = signIn("13800000001", "123456");
        main.findViewById(R.id.main_tab_mine).performClick();
        // Idling lets the mine tab finish building before its game row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.layout_game).performClick();
        GameActivity game = next(main, GameActivity.class);
        assertEquals("游戏", text(game, R.id.text_title));
        assertTrue(page(game).startsWith("game.html"));
    }
}
