package com.meldarix.app.client.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meldarix.app.client.property.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Log in with phone and password against the backend stand-in. */
public class LoginTest extends AppTest {

    @Test
    public void phoneLoginReachesMainWithTheServersToken() {
        MainActivity main = signIn("13800000001", "123456");
        assertNotNull(main);
        String token = PropertyApplication.authentication.getToken();
        assertTrue(backend.tokens.containsKey(token));
        assertEquals("小林", PropertyApplication.currentUser.getNickname());
        assertEquals(2, PropertyApplication.preferences.getInt("com.meldarix.app.client.property.Pref.REGISTER_STEP", 0));
    }

    @Test
    public void wrongPasswordShowsTheServersRefusal() {
        int tokens = backend.tokens.size();
        submitLogin("13800000001", "wrong1");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(tokens, backend.tokens.size());
    }
}
