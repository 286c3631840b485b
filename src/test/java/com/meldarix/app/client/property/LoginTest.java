/*
 * Checks phone-and-password sign-in from the app's side: a good login reaches the main screen
 * holding a token the backend issued, a wrong password only shows the server's refusal, and a user
 * with an unfinished profile is sent on to the second register step. Each refusal case counts
 * backend.tokens before and after, so an unchanged count proves that no session was created.
 */
package com.meldarix.app.client.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.meldarix.app.client.property.activity.EntryActivity;
import com.meldarix.app.client.property.activity.LoginActivity;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.RegisterStep2Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Log in with phone and password against the backend stand-in. */
public class LoginTest extends AppTest {

    @Test
    public void phoneLoginReachesMainWithTheServersToken() {
        // The token kept in PropertyApplication.authentication must be a key of backend.tokens,
        // which ties the client's session to one the server actually handed out.
        MainActivity main = signIn("13800000001", "123456");
        assertNotNull(main);
        String token = PropertyApplication.authentication.getToken();
        assertTrue(backend.tokens.containsKey(token));
        assertEquals("小林", PropertyApplication.currentUser.getNickname());
        // A finished profile leaves REGISTER_STEP stored as 2; reading back the default 0 would
        // mean the step was never saved.
        assertEquals(2, PropertyApplication.preferences.getInt("com.meldarix.app.client.property.Pref.REGISTER_STEP", 0));
    }

    @Test
    public void wrongPasswordShowsTheServersRefusal() {
        // Counted before the attempt so that an equal count afterwards shows the refused login
        // issued no token.
        int tokens = backend.tokens.size();
        submitLogin("13800000001", "wrong1");
        // The refusal comes back from an asynchronous reply, so the test waits for a toast before
        // reading its text.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(tokens, backend.tokens.size());
    }

    /** A user who registered but never finished the profile. */
    static JSONObject incompleteUser() {
        // The row holds only id, mobile and password, with no nickname or other profile fields,
        // which is what makes this user's profile count as unfinished.
        JSONObject row = new JSONObject();
        row.put("id", "9");
        row.put("mobile", "13900000001");
        row.put("password", "123456");
        backend.table("users").add(row);
        return row;
    }

    @Test
    public void incompleteProfileGoesOnToRegisterStep2AndAnEmptyFieldIsRefused() {
        // The row has to be in the users table before the login is sent, because the reply is
        // built from that table.
        incompleteUser();
        EntryActivity entry = open(EntryActivity.class, null);
        entry.findViewById(R.id.entry_phone).performClick();
        LoginActivity login = next(entry, LoginActivity.class);
        ((EditText) login.findViewById(R.id.edt_mobile)).setText("13900000001");
        // With only the phone filled in, the action is disabled; performClick still runs the click
        // listener, so the activity must refuse on its own with the empty-input warning and never
        // reach the backend.
        assertFalse(login.findViewById(R.id.title_bar_text_action).isEnabled());
        int tokens = backend.tokens.size();
        login.findViewById(R.id.title_bar_text_action).performClick();
        assertEquals(login.getString(R.string.warn_login_empty_input), ShadowToast.getTextOfLatestToast());
        assertEquals(tokens, backend.tokens.size());

        ((EditText) login.findViewById(R.id.edt_password)).setText("123456");
        login.findViewById(R.id.title_bar_text_action).performClick();
        // The login reply is asynchronous, so wait until a start is queued before next takes it.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, RegisterStep2Activity.class);
        // Step 1 here, against 2 for a complete user, is what marks the profile as unfinished; the
        // user id comes from the row added above.
        assertEquals(1, PropertyApplication.preferences.getInt("com.meldarix.app.client.property.Pref.REGISTER_STEP", 0));
        assertEquals("9", PropertyApplication.currentUser.getId());
    }
}
