/*
 * Shared base for tests that drive the app through its real screens against a local Backend
 * server. Before each test the server is started once and its data reset. Tests sign in through
 * the login screen with signIn, move between screens with next and open, and wait for background
 * work with await, which advances the main looper while server calls run on other threads. After
 * each test, settle drains what is left. The backend field and MainActivity.instance are static
 * state shared by all tests, so both are reset before every test.
 */
package com.meldarix.app.client.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;

import com.meldarix.app.client.property.activity.LoginActivity;
import com.meldarix.app.client.property.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.Backend;

/**
 * Runs the app under Robolectric against the backend stand-in, which listens on the port
 * that the build's property.server names (see pom.xml), one for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so one server serves every test in the JVM: the first test starts it and later tests
     * only reset it.
     */
    protected static Backend backend;

    @Before
    public void startBackend() throws Exception {
        if (backend == null) {
            backend = new Backend();
            backend.start(Integer.getInteger("backend.port"));
        }
        // Resetting the data and clearing MainActivity.instance on every run keeps one test's
        // users, friends and activity from reaching the next.
        backend.reset();
        MainActivity.instance = null;
    }

    /** Lets what this test started settle, so that none of it lands in the next test. */
    @After
    public void settle() throws InterruptedException {
        // The deadline moves 150 ms ahead whenever the backend reports a request in flight, so
        // settle returns only after 150 ms with busy at zero. For example, a request still busy at
        // 100 ms pushes the end to 250 ms.
        long quiet = System.currentTimeMillis() + 150;
        while (System.currentTimeMillis() < quiet) {
            shadowOf(Looper.getMainLooper()).idle();
            if (backend.busy.get() > 0) {
                quiet = System.currentTimeMillis() + 150;
            }
            Thread.sleep(10);
        }
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds (background calls reach the backend meanwhile). */
    public static void await(BooleanSupplier condition) {
        // Fails after 10 s of wall time. Each round advances the looper clock 10 ms and sleeps 10
        // ms for real, so posted delays and server threads move forward together. The final idle
        // runs whatever the last round posted.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that the last startActivity asked for. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity consumes the recorded intent, so each start can be taken only
        // once. The activity is then built from that same intent and taken through create, start
        // and resume.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue(intent.getComponent().getClassName(), expected.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Empties the bitmap cache that the adapter holds, puts a 64x64 bitmap under the key, sees it counted as 16 KB, and returns the cache. */
    @SuppressWarnings("unchecked")
    protected static LruCache<String, Bitmap> cacheCountsKilobytes(Object holder, String key) throws Exception {
        // A ListView with headers or footers wraps its adapter in a HeaderViewListAdapter, so the
        // private bitmapCache field is read from the wrapped adapter.
        holder = holder instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) holder).getWrappedAdapter() : holder;
        Field field = holder.getClass().getDeclaredField("bitmapCache");
        field.setAccessible(true);
        LruCache<String, Bitmap> cache = (LruCache<String, Bitmap>) field.get(holder);
        // Emptying the cache first means its size counts only the new entry. 64 x 64 pixels x 4
        // bytes (ARGB_8888) is 16384 bytes, so a size of 16 shows the cache measures entries in
        // kilobytes.
        cache.evictAll();
        cache.put(key, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        assertEquals(16, cache.size());
        return cache;
    }

    /** Fills in and submits the login screen; the caller awaits what follows. */
    public static LoginActivity submitLogin(String mobile, String password) {
        LoginActivity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.edt_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.title_bar_text_action).performClick();
        return login;
    }

    /** Signs in through the login screen, as a user does, and returns the MainActivity it opens. */
    public static MainActivity signIn(String mobile, String password) {
        LoginActivity login = submitLogin(mobile, password);
        // Peeking leaves the intent in place, so next can still consume it and check that it is
        // MainActivity.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, MainActivity.class);
    }
}
