/*
 * Drives the account screens end to end under Robolectric. It checks what the screens show and
 * also what backend, PropertyApplication and the chat manager hold afterwards. Tests set
 * sharesdk.user.* and baidu.location.* system properties before acting, and clearProperties
 * removes them after each test so one test's values never reach the next. Small helpers type into
 * fields, read text, tap the title bar action and confirm the latest dialog. Others move between
 * activities by reading what the shadow recorded as started, either plainly or for a result, and
 * handBack passes a finished screen's result to the one that started it.
 */
package com.meldarix.app.client.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;
import com.easemob.EMError;
import com.easemob.chat.EMChatManager;
import com.meldarix.app.client.property.activity.AddCommunityActivity;
import com.meldarix.app.client.property.activity.BindPhoneActivity;
import com.meldarix.app.client.property.activity.CommunityActivity;
import com.meldarix.app.client.property.activity.EntryActivity;
import com.meldarix.app.client.property.activity.ForgotPasswordActivity;
import com.meldarix.app.client.property.activity.LoginActivity;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.RegisterStep1Activity;
import com.meldarix.app.client.property.activity.RegisterStep2Activity;
import com.meldarix.app.client.property.activity.SettingActivity;
import com.meldarix.app.client.property.activity.UserAgreementActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/** Third-party login, registration, password reset, phone binding, settings, logout and the login conflict. */
public class AccountTest extends AppTest {

    @After
    public void clearProperties() {
        for (String p : new String[]{"sharesdk.user.id", "sharesdk.user.name", "sharesdk.user.icon", "sharesdk.user.gender",
                "baidu.location.lat", "baidu.location.lng"}) {
            System.clearProperty(p);
        }
    }

    /**
     * setText fires the field's TextWatchers, which is what lets screens re-check their input, but
     * no key events are sent.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the title bar's submit action, which the screens enable only for valid input. */
    static void submit(Activity a) {
        // performClick does not check isEnabled, so this assertion is what makes invalid input
        // fail the test.
        assertTrue(a.findViewById(R.id.title_bar_text_action).isEnabled());
        a.findViewById(R.id.title_bar_text_action).performClick();
    }

    /** Clicks the positive button of the dialog that the screen shows. */
    static void confirm() {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // R.id.ok is the id that the dialog builders bind to the positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
    }

    static <T extends Activity> T awaitNext(Activity from, Class<T> type) {
        // The screens start the next activity after an asynchronous reply, hence the wait. peek
        // leaves the intent in place for next to take.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    /** Starts the activity that the screen started for a result. */
    static <T extends Activity> T forResult(Activity from, Class<T> type) {
        // Only the most recent started-for-result intent is examined. The new activity is built
        // from that same intent, so its extras arrive as the screen sent them.
        IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** The intent that the screen started for a result, taken off both of its lists. */
    static Intent take(Activity from) {
        // The plain list is cleared first so that a later next or awaitNext does not pick up this
        // intent again.
        shadowOf(from).getNextStartedActivity();
        return shadowOf(from).getNextStartedActivityForResult().intent;
    }

    static void handBack(Activity from, Activity result) {
        // receiveResult matches the taken intent to its request, so the parent's onActivityResult
        // gets the child's result code and intent.
        shadowOf(from).receiveResult(take(from), shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
    }

    /** Asks for a captcha for the mobile, waits for the countdown, and returns what the SMS would carry. */
    static String captcha(Activity a, String mobile) {
        type(a, R.id.edt_mobile, mobile);
        a.findViewById(R.id.btn_captcha).performClick();
        // Once the button text switches to the countdown form, the request has been accepted. The
        // code is read from backend.captchas only after that.
        await(() -> text(a, R.id.btn_captcha).endsWith("秒后获取"));
        return backend.captchas.get(mobile);
    }

    @Test
    public void qqLoginOfANewUserBringsItsProfileToRegisterStep2() throws Exception {
        // A real PNG is written so that the avatar path taken from the icon URI leads to a
        // readable image.
        File icon = File.createTempFile("icon", ".png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("sharesdk.user.id", "qq-777");
        System.setProperty("sharesdk.user.name", "小周");
        System.setProperty("sharesdk.user.gender", "m");
        System.setProperty("sharesdk.user.icon", Uri.fromFile(icon).toString());
        EntryActivity entry = open(EntryActivity.class, null);
        entry.findViewById(R.id.entry_qq).performClick();
        RegisterStep2Activity step2 = awaitNext(entry, RegisterStep2Activity.class);
        // The backend keys a third-party user as the platform name and the platform id, joined by
        // a colon.
        JSONObject user = backend.find("users", "uid", "TENCENT_QQ:qq-777");
        assertEquals(user.getString("id"), PropertyApplication.currentUser.getId());
        // The session token must be one the backend issued.
        assertTrue(backend.tokens.containsKey(PropertyApplication.authentication.getToken()));
        await(() -> text(step2, R.id.input_nickname).equals("小周"));
        assertTrue(new File(PropertyApplication.currentUser.getLocalAvatarPath()).isFile());
        assertEquals("MALE", PropertyApplication.currentUser.getGender().name());
    }

    @Test
    public void aPlatformSessionLogsInAsThatPlatformsUser() {
        // wb-5 logs in twice with a QQ login in between. The final session must belong to the
        // account filed under SINA_BLOG:wb-5, and the QQ id must not be filed under SINA_BLOG.
        String[] ids = {"wb-5", "qq-777", "wb-5"};
        int[] entries = {R.id.entry_weibo, R.id.entry_qq, R.id.entry_weibo};
        for (int i = 0; i < ids.length; i++) {
            System.setProperty("sharesdk.user.id", ids[i]);
            System.setProperty("sharesdk.user.icon", "file:///icon-" + ids[i] + ".png");
            EntryActivity entry = open(EntryActivity.class, null);
            entry.findViewById(entries[i]).performClick();
            awaitNext(entry, RegisterStep2Activity.class);
        }
        assertEquals(backend.find("users", "uid", "SINA_BLOG:wb-5").getString("id"), PropertyApplication.currentUser.getId());
        assertNull(backend.find("users", "uid", "SINA_BLOG:qq-777"));
    }

    @Test
    public void wechatLoginNeedsItsApp() {
        System.setProperty("sharesdk.user.id", "wx-1");
        EntryActivity entry = open(EntryActivity.class, null);
        entry.findViewById(R.id.entry_wechat).performClick();
        // With no WeChat package installed, the click gives only a toast and no login.
        assertEquals("请先安装" + entry.getString(R.string.share_app_wechat), ShadowToast.getTextOfLatestToast());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Once the package is known to the package manager, the same click goes on to a login.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        entry.findViewById(R.id.entry_wechat).performClick();
        awaitNext(entry, RegisterStep2Activity.class);
        assertNotNull(backend.find("users", "uid", "WECHAT:wx-1"));
    }

    @Test
    public void registerStep1SendsACaptchaAndRegisters() {
        EntryActivity entry = open(EntryActivity.class, null);
        entry.findViewById(R.id.action_register).performClick();
        // The register click starts the screen directly, so no wait is needed.
        RegisterStep1Activity step1 = next(entry, RegisterStep1Activity.class);
        step1.findViewById(R.id.user_agreement).performClick();
        UserAgreementActivity agreement = next(step1, UserAgreementActivity.class);
        assertTrue(text(agreement, R.id.user_agreement).startsWith("用户协议"));

        // 13800000001 is already registered, so the captcha request ends in a toast instead of a
        // countdown.
        type(step1, R.id.edt_mobile, "13800000001");
        step1.findViewById(R.id.btn_captcha).performClick();
        await(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        String code = captcha(step1, "13912345678");
        type(step1, R.id.edt_password, "abc123");
        type(step1, R.id.edt_captcha, code);
        submit(step1);
        awaitNext(step1, RegisterStep2Activity.class);
        JSONObject user = backend.find("users", "mobile", "13912345678");
        assertEquals("abc123", user.getString("password"));
        assertEquals(user.getString("id"), PropertyApplication.currentUser.getId());
        // The REGISTER_STEP preference records progress: 1 after step one, 2 after step two.
        assertEquals(1, PropertyApplication.preferences.getInt("com.meldarix.app.client.property.Pref.REGISTER_STEP", 0));
    }

    @Test
    public void registerStep2LocatesTheCommunityTakesAPictureAndSubmits() {
        System.setProperty("baidu.location.lat", "39.91");
        System.setProperty("baidu.location.lng", "116.46");
        // row is the user's backend record, which the final assertions read after the submit.
        JSONObject row = LoginTest.incompleteUser();
        RegisterStep2Activity step2 = awaitNext(submitLogin("13900000001", "123456"), RegisterStep2Activity.class);
        // The community is filled in from the located coordinates set above.
        await(() -> text(step2, R.id.community).equals("翠湖小区"));

        // Picking an avatar needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        step2.findViewById(R.id.avatar).performClick();
        Intent chooser = take(step2);
        // The first reply is a gallery pick carrying a content URI, which leads straight to a crop
        // request.
        shadowOf(step2).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent crop = take(step2);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(step2).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));

        step2.findViewById(R.id.community).performClick();
        CommunityActivity picker = forResult(step2, CommunityActivity.class);
        ListView list = (ListView) picker.findViewById(R.id.list_view);
        // The picker loads two communities asynchronously; the first row is chosen.
        await(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 0, 0);
        handBack(step2, picker);
        assertEquals("阳光花园", text(step2, R.id.community));

        type(step2, R.id.input_nickname, "新邻居");
        step2.findViewById(R.id.layout_male).performClick();
        step2.findViewById(R.id.invite_code).performClick();
        type(step2, R.id.input_invite_code, "AB12");
        submit(step2);
        awaitNext(step2, MainActivity.class);
        assertEquals("新邻居", row.getString("nickname"));
        assertEquals("MALE", row.getString("gender"));
        // The chosen 阳光花园 has id 1 in the backend.
        assertEquals("1", row.getString("communityId"));
        assertEquals("AB12", row.getString("inviteCode"));
        assertNotNull(row.getString("avatarPath"));
        assertEquals(2, PropertyApplication.preferences.getInt("com.meldarix.app.client.property.Pref.REGISTER_STEP", 0));
    }

    @Test
    public void registerStep2CropsTheCameraPhotoAndACancelledCropLeavesNoAvatar() throws Exception {
        System.setProperty("baidu.location.lat", "39.91");
        System.setProperty("baidu.location.lng", "116.46");
        LoginTest.incompleteUser();
        RegisterStep2Activity step2 = awaitNext(submitLogin("13900000001", "123456"), RegisterStep2Activity.class);
        await(() -> text(step2, R.id.community).equals("翠湖小区"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        step2.findViewById(R.id.avatar).performClick();
        Intent chooser = take(step2);
        // The camera intent is the first initial intent of the chooser, and EXTRA_OUTPUT is the
        // URI it was told to write to.
        Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the system ends the app while the camera is open, and the camera answers with no Uri
        Bundle state = new Bundle();
        // The static outputFileUri is cleared after saving state, so the restored activity can
        // only learn the photo URI from the saved bundle.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(step2, state);
        Field kept = RegisterStep2Activity.class.getDeclaredField("outputFileUri");
        kept.setAccessible(true);
        kept.set(null, null);
        RegisterStep2Activity restored = Robolectric.buildActivity(RegisterStep2Activity.class, step2.getIntent()).setup(state).get();
        // The camera result is replayed with an empty intent on the restored activity.
        shadowOf(restored).callOnActivityResult(232, Activity.RESULT_OK, new Intent());
        Intent crop = take(restored);
        // The crop must target the same URI the camera was given, which proves it came back from
        // the saved state.
        assertEquals(photo, crop.getData());
        shadowOf(restored).receiveResult(crop, Activity.RESULT_CANCELED, null);
        type(restored, R.id.input_nickname, "新邻居");
        submit(restored);
        // A cancelled crop sets no avatar, so the submit is refused.
        assertEquals(restored.getString(R.string.warn_register_avatar), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerStep2AddsACommunityWhenNoneIsFoundAndAsksBeforeQuitting() {
        LoginTest.incompleteUser();
        RegisterStep2Activity step2 = awaitNext(submitLogin("13900000001", "123456"), RegisterStep2Activity.class);
        // No location is set here, so no community is found and the screen asks whether to add
        // one.
        confirm();
        AddCommunityActivity add = forResult(step2, AddCommunityActivity.class);
        type(add, R.id.city, "上海");
        type(add, R.id.name, "梧桐苑");
        submit(add);
        await(add::isFinishing);
        handBack(step2, add);
        assertEquals("梧桐苑", text(step2, R.id.community));
        JSONObject community = backend.find("communities", "name", "梧桐苑");
        assertEquals("上海", community.getString("city"));
        // The community id is compared as a string, so the int is turned into text with +"".
        assertEquals(community.getString("id"), PropertyApplication.currentUser.getCommunity().getCommunityId() + "");

        type(step2, R.id.input_nickname, "梧桐");
        submit(step2);
        assertEquals(step2.getString(R.string.warn_register_avatar), ShadowToast.getTextOfLatestToast());
        // Back does not close step two while registration is unfinished; it asks first, and only
        // the confirm finishes it.
        step2.onBackPressed();
        assertFalse(step2.isFinishing());
        confirm();
        assertTrue(step2.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetAndTheNewOneLogsIn() {
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.forget_btn).performClick();
        ForgotPasswordActivity forgot = forResult(login, ForgotPasswordActivity.class);
        String code = captcha(forgot, "13800000002");
        type(forgot, R.id.edt_captcha, code);
        type(forgot, R.id.edt_password, "newpass");
        submit(forgot);
        await(forgot::isFinishing);
        assertEquals(forgot.getString(R.string.toast_update_password), ShadowToast.getTextOfLatestToast());
        handBack(login, forgot);
        // The reset screen hands the mobile number back to the login form.
        assertEquals("13800000002", text(login, R.id.edt_mobile));
        type(login, R.id.edt_password, "newpass");
        submit(login);
        awaitNext(login, MainActivity.class);
    }

    @Test
    public void bindPhoneFromMineShowsTheBoundState() {
        MainActivity main = signIn("13800000001", "123456");
        main.findViewById(R.id.main_tab_mine).performClick();
        // The mine tab's views exist only after the tab is shown, hence the wait.
        await(() -> main.findViewById(R.id.layout_phone) != null);
        main.findViewById(R.id.layout_phone).performClick();
        BindPhoneActivity bind = forResult(main, BindPhoneActivity.class);
        type(bind, R.id.edt_mobile, "13800000002");
        bind.findViewById(R.id.btn_captcha).performClick();
        // 13800000002 already belongs to another user, so the captcha request is refused.
        await(() -> "该手机号已被绑定".equals(ShadowToast.getTextOfLatestToast()));
        String code = captcha(bind, "13900000009");
        type(bind, R.id.edt_captcha, code);
        submit(bind);
        await(bind::isFinishing);
        // User 1 is the one signed in with 13800000001.
        assertEquals("13900000009", backend.find("users", "id", "1").getString("mobile"));
        handBack(main, bind);
        ImageView verification = (ImageView) main.findViewById(R.id.verification);
        // After the result is handed back, the mine tab switches its marker to the bound drawable.
        assertEquals(R.drawable.ui_bind_complete, shadowOf(verification.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void settingsKeepTheSwitchesAndLogoutClearsTheSession() {
        MainActivity main = signIn("13800000001", "123456");
        String token = PropertyApplication.authentication.getToken();
        main.findViewById(R.id.main_tab_mine).performClick();
        await(() -> main.findViewById(R.id.layout_setting) != null);
        main.findViewById(R.id.layout_setting).performClick();
        SettingActivity settings = next(main, SettingActivity.class);
        ListView list = (ListView) settings.findViewById(R.id.list_view);
        // Row 1 is the sound switch. The preference defaults to true, so reading false proves the
        // tap stored it, and the chat options must follow it.
        list.getChildAt(1).findViewById(R.id.check).performClick();
        assertFalse(PropertyApplication.preferences.getBoolean("com.meldarix.app.client.property.Pref.SETTING_SOUND", true));
        assertFalse(EMChatManager.getInstance().getChatOptions().getNoticedBySound());

        // btn_forward logs out, but only after the confirm.
        settings.findViewById(R.id.btn_forward).performClick();
        confirm();
        awaitNext(settings, EntryActivity.class);
        assertFalse(backend.tokens.containsKey(token));
        assertFalse(PropertyApplication.authentication.isLoggedIn());
        assertNull(EMChatManager.getInstance().getCurrentUser());
        // Logging out also finishes the main screen beneath the settings.
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginElsewhereLogsOut() throws InterruptedException {
        // and again after the user has logged in anew
        for (int i = 0; i < 2; i++) {
            // Each pass signs in again, so the conflict handling must work after an earlier
            // logout.
            MainActivity main = signIn("13800000001", "123456");
            // the tabs' delayed first loads are answered while the session holds
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
            String token = PropertyApplication.authentication.getToken();
            // A CONNECTION_CONFLICT disconnect from the chat manager brings up a dialog, and the
            // confirm leads to logout and the entry screen.
            EMChatManager.getInstance().deliverDisconnect(EMError.CONNECTION_CONFLICT);
            confirm();
            awaitNext(main, EntryActivity.class);
            // The backend token must be revoked, not just forgotten on the device.
            assertFalse(backend.tokens.containsKey(token));
            assertFalse(PropertyApplication.authentication.isLoggedIn());
        }
    }
}
