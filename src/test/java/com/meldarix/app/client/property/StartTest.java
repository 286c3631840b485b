/*
 * Robolectric tests of the app's start. launch() finds whatever activity the manifest registers
 * for the launcher intent and builds it. One test checks the entry screen's guide pager and
 * sign-in buttons. The other seeds a token and a register step, then expects the launched activity
 * to finish and hand over to MainActivity.
 */
package com.meldarix.app.client.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldarix.app.client.property.activity.EntryActivity;
import com.meldarix.app.client.property.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the launcher's entry screen, and a signed-in user going straight on. */
public class StartTest extends AppTest {

    /**
     * Resolves the launcher activity through the package manager instead of naming a class. get(0)
     * throws if no activity matches.
     */
    private Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() drives the activity through creation and resume, so its layout exists before any
        // assertion.
        return Robolectric.buildActivity(type, main).setup().get();
    }

    @Test
    public void launcherShowsTheEntryScreen() throws Exception {
        Activity entry = launch();
        assertTrue(entry instanceof EntryActivity);
        StringBuilder shown = new StringBuilder();
        texts(entry.getWindow().getDecorView(), shown);
        System.out.println("First screen (" + entry.getClass().getSimpleName() + "):" + shown);
        // The guide pager must report exactly four pages.
        assertEquals(4, ((ViewPager) entry.findViewById(R.id.guide_page_view)).getAdapter().getCount());
        for (int id : new int[]{R.id.entry_weibo, R.id.entry_qq, R.id.entry_wechat, R.id.entry_phone, R.id.action_register}) {
            assertEquals(View.VISIBLE, entry.findViewById(id).getVisibility());
        }
        // The collected text is the failure message, so a failure shows what was on screen.
        assertTrue(shown.toString(), shown.toString().contains(entry.getString(R.string.entry_phone)));
    }

    @Test
    public void signedInUserGoesToMain() throws Exception {
        // Both values are stored before launch(), so they are in place when the launcher activity
        // is created.
        PropertyApplication.authentication.setToken("token");
        PropertyApplication.preferences.edit().putInt("com.meldarix.app.client.property.Pref.REGISTER_STEP", 2).commit();
        Activity entry = launch();
        assertTrue(entry.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Depth-first walk. A view that isn't VISIBLE is skipped along with its whole subtree. Each
     * visible TextView with non-empty text adds " [text]", so a visible group holding "Log in" and
     * "" yields " [Log in]".
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
