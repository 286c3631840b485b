/*
 * Covers the Mine tab and the screens it opens: the user's details and row targets, the change of
 * community, the house check with its photo and status screens, About with its sub-screens, the
 * chat time format and the update download. The helpers build on each other: mine signs in,
 * switches tab and waits for the score and experience texts; result hands a finished screen's
 * result code and intent to the screen that started it, since Robolectric delivers no results
 * between activities by itself; row taps an About entry by its label. Tests put the state they
 * need straight into backend rows or the package manager's info, then drive the screens and check
 * both what is shown and what the backend stored.
 */
package com.meldarix.app.client.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;
import com.meldarix.app.client.property.activity.AboutAppActivity;
import com.meldarix.app.client.property.activity.AppIntroductionActivity;
import com.meldarix.app.client.property.activity.BindPhoneActivity;
import com.meldarix.app.client.property.activity.ChangeCommunityActivity;
import com.meldarix.app.client.property.activity.CheckHouseActivity;
import com.meldarix.app.client.property.activity.CommunityActivity;
import com.meldarix.app.client.property.activity.FeedbackActivity;
import com.meldarix.app.client.property.activity.GalleryActivity;
import com.meldarix.app.client.property.activity.GameActivity;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.MyScoreActivity;
import com.meldarix.app.client.property.activity.ProfileActivity;
import com.meldarix.app.client.property.activity.RelationActivity;
import com.meldarix.app.client.property.activity.ServiceActivity;
import com.meldarix.app.client.property.activity.SettingActivity;
import com.meldarix.app.client.property.activity.TaskWallActivity;
import com.meldarix.app.client.property.activity.UserAgreementActivity;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.receiver.XiaomiPushMessageReceiver;
import com.meldarix.app.client.property.ui.value.AboutAppItem;
import com.meldarix.app.client.property.utils.TimeUtil;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

/** The Mine tab: what it shows and opens, the change of community, the house check, About and the update. */
public class MineTest extends AppTest {

    static MainActivity mine(String mobile) {
        MainActivity main = signIn(mobile, "123456");
        main.findViewById(R.id.main_tab_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The score and experience values come from a later server reply, so waiting for both
        // keeps callers from reading blank texts.
        await(() -> text(main, R.id.score).length() > 0 && text(main, R.id.expValue).length() > 0);
        return main;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String started(Activity a) {
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // starts; if nothing was started it returns null and this helper throws.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Hands the finished screen's result back to the one that started it. */
    static void result(Activity to, Activity finished) {
        // A result exists only after the screen has called finish, so the guard fails early
        // instead of passing back an empty result.
        assertTrue(finished.isFinishing());
        result(to, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Answers the last startActivityForResult of the activity. */
    static void result(Activity to, int code, Intent data) {
        // Handing back the request's own intent lets receiveResult find the request code the
        // activity used, so the activity's onActivityResult sees the code it expects.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, code, data);
    }

    @Test
    public void minePageShowsTheUserAndOpensItsRows() {
        MainActivity main = mine("13800000001");
        assertEquals("小林", text(main, R.id.nickname));
        assertEquals("阳光花园", text(main, R.id.communityName));
        ProgressBar exp = (ProgressBar) main.findViewById(R.id.exp);
        // The experience bar runs from 0 to a maximum of 200 and is filled to 120 from the
        // signed-in user's values.
        assertEquals(200, exp.getMax());
        assertEquals(120, exp.getProgress());
        assertEquals("200", text(main, R.id.score));

        TextView badge = (TextView) main.findViewById(R.id.layout_about_me).findViewById(R.id.update);
        assertEquals(View.GONE, badge.getVisibility());
        // The receiver is called directly with the activity as its context; after the message the
        // about-me row's badge turns from GONE to VISIBLE and shows a count of 1.
        MiPushMessage reply = new MiPushMessage();
        reply.setDescription("4");
        reply.setExtra(Collections.singletonMap("AuthorId", "2"));
        new XiaomiPushMessageReceiver().onReceiveMessage(main, reply);
        await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());

        main.findViewById(R.id.avatar).performClick();
        GalleryActivity gallery = next(main, GalleryActivity.class);
        // The gallery's first content child is a ViewPager; one page means only the user's avatar
        // is shown.
        assertEquals(1, ((ViewPager) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0)).getAdapter().getCount());

        // The rows and screens arrays are parallel: entry i of one must match entry i of the
        // other, and started takes each start off the queue, so every click is checked against its
        // own intent.
        int[] rows = {R.id.layout_person_information, R.id.layout_about_me, R.id.layout_phone, R.id.layout_setting,
                R.id.layout_service, R.id.layout_game, R.id.layout_about_app, R.id.score_go, R.id.mall_go};
        Class<?>[] screens = {ProfileActivity.class, RelationActivity.class, BindPhoneActivity.class, SettingActivity.class,
                ServiceActivity.class, GameActivity.class, AboutAppActivity.class, TaskWallActivity.class, MyScoreActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), started(main));
        }
    }

    @Test
    public void changeCommunityIsSavedAndSignsInAgain() {
        MainActivity main = mine("13800000001");
        String token = PropertyApplication.authentication.getToken();
        // The change row first asks for confirmation in a dialog; idling lets that dialog be shown
        // before it is looked up.
        main.findViewById(R.id.layout_change_community).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.ok).performClick();
        ChangeCommunityActivity change = next(main, ChangeCommunityActivity.class);
        EditText input = (EditText) change.findViewById(R.id.community);
        // setText and append make two separate edits; advancing the clock 100 ms lets any work
        // posted with a delay run before the suggestion list is checked.
        input.setText("翠");
        input.append("湖");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = (ListView) change.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("翠湖小区", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // An ACTION_UP 2 px left of the input's right edge, 5 px from its top, lands at the
        // field's end; that touch is what opens the full community list, taken as the next started
        // screen.
        input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, input.getWidth() - 2, 5, 0));
        CommunityActivity pick = next(change, CommunityActivity.class);
        ListView communities = (ListView) pick.findViewById(R.id.list_view);
        await(() -> communities.getAdapter().getCount() == 2);
        TextView population = (TextView) communities.getChildAt(0).findViewById(R.id.population);
        await(() -> population.getText().length() > 0);
        // The number shown for the first community must equal the count of users rows whose
        // communityId is "1", counted here from the backend table.
        assertEquals(backend.table("users").stream().filter(u -> "1".equals(((JSONObject) u).getString("communityId"))).count(),
                Long.parseLong(population.getText().toString()));
        // Item 1 picks the second community; the results then go back in start order, picker to
        // change screen and change screen to main, each finished screen answering its own starter.
        shadowOf(communities).performItemClick(1);
        result(change, pick);
        result(main, change);
        // The change makes the app sign in again, so the test waits for the token to change, then
        // checks that the backend moved the user to community 2 and knows the new token.
        await(() -> !token.equals(PropertyApplication.authentication.getToken()));
        assertEquals("2", backend.find("users", "id", "1").getString("communityId"));
        assertEquals("翠湖小区", PropertyApplication.currentUser.getCommunity().getName());
        assertTrue(backend.tokens.containsKey(PropertyApplication.authentication.getToken()));

        // within a day of that change the row refuses
        MainActivity again = mine("13800000001");
        // A fresh sign-in still finds the recent change stored, so the row shows the
        // change-community warning instead of the dialog.
        again.findViewById(R.id.layout_change_community).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(again.getString(R.string.warn_change_community), ShadowToast.getTextOfLatestToast());
    }

    private static CheckHouseActivity house(MainActivity main) {
        main.findViewById(R.id.verification).performClick();
        return next(main, CheckHouseActivity.class);
    }

    private static String input(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void houseIsSubmittedWithItsPhotoThenShownPending() throws Exception {
        MainActivity main = mine("13800000001");
        CheckHouseActivity check = house(main);
        int[] inputs = {R.id.input_building, R.id.input_cell, R.id.input_floor, R.id.input_room};
        String[] typed = {"3", "1", "6", "602"};
        for (int i = 0; i < inputs.length; i++) {
            ((EditText) check.findViewById(inputs[i])).setText(typed[i]);
        }
        check.findViewById(R.id.title_bar_text_action).performClick();
        // With every house field filled but no photo yet, submitting is refused with the
        // missing-picture warning.
        assertEquals(check.getString(R.string.warn_house_pic_empty), ShadowToast.getTextOfLatestToast());

        Intent capture = takeHousePhoto(check);
        // The capture result comes back as RESULT_OK with no data, because the photo already sits
        // at the path given in EXTRA_OUTPUT.
        shadowOf(check).receiveResult(capture, Activity.RESULT_OK, null);
        await(() -> check.findViewById(R.id.picture).getVisibility() == View.VISIBLE);
        check.findViewById(R.id.title_bar_text_action).performClick();
        // A successful submit swaps in a layout holding check_house, which did not exist before,
        // so its appearance marks the server's reply.
        await(() -> check.findViewById(R.id.check_house) != null);
        JSONObject house = backend.find("users", "id", "1").getJSONObject("house");
        // The stored values carry unit suffixes added to the typed numbers, so each backend field
        // differs from what was typed.
        assertEquals("3栋 1单元 6层 602室", house.getString("buildNo") + " " + house.getString("unitNo") + " "
                + house.getString("floorNo") + " " + house.getString("houseNo"));
        // The backend row and the app's current user must both hold the PENDING status after the
        // submit.
        assertEquals("PENDING", backend.find("users", "id", "1").getString("status"));
        assertEquals(UserCommand.HouseCheckStatus.PENDING, PropertyApplication.currentUser.getStatus());

        CheckHouseActivity pending = house(main);
        // Opening a pending check shows the sent details read-only: the room field holds the
        // stored value but is disabled, and the picture is visible.
        pending.findViewById(R.id.check_house).performClick();
        await(() -> pending.findViewById(R.id.input_room) != null && pending.findViewById(R.id.picture).getVisibility() == View.VISIBLE);
        assertEquals("602室", input(pending, R.id.input_room));
        assertFalse(pending.findViewById(R.id.input_room).isEnabled());
    }

    /** Taps the house photo button with a camera on the phone, and writes the photo where the camera was asked to. */
    private static Intent takeHousePhoto(CheckHouseActivity check) throws Exception {
        // Registering a ResolveInfo for ACTION_IMAGE_CAPTURE makes Robolectric's package manager
        // report a camera, so resolving the capture intent finds an activity.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(check.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        check.findViewById(R.id.btn_upload_verification).performClick();
        Intent capture = shadowOf(check).getNextStartedActivityForResult().intent;
        // The app puts a file Uri in EXTRA_OUTPUT; a 1440 × 1080 ARGB bitmap is compressed to JPEG
        // at quality 90 and written at that path, as a camera would.
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(1440, 1080, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return capture;
    }

    @Test
    public void aHousePhotoTakenWhileTheAppWasEndedIsShown() throws Exception {
        CheckHouseActivity check = house(mine("13800000001"));
        takeHousePhoto(check);
        // the system ends the app while the camera is open
        Bundle state = new Bundle();
        // State saved from the live screen is passed to a newly built one, so the restored screen
        // must keep the photo's target across the rebuild; it then receives request code 1 with
        // RESULT_OK and no data.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(check, state);
        CheckHouseActivity restored = Robolectric.buildActivity(CheckHouseActivity.class, check.getIntent()).setup(state).get();
        shadowOf(restored).callOnActivityResult(1, Activity.RESULT_OK, null);
        await(() -> restored.findViewById(R.id.picture).getVisibility() == View.VISIBLE);
    }

    @Test
    public void houseStatusScreensAndTheStoredInfoFromTheServer() {
        JSONObject house = new JSONObject().fluentPut("buildNo", "3栋").fluentPut("unitNo", "1单元")
                .fluentPut("floorNo", "6层").fluentPut("houseNo", "602室");
        // fluentPut returns the row itself, so user is the backend's own row and later status
        // changes alter what the next sign-in is told.
        JSONObject user = backend.find("users", "id", "1").fluentPut("house", house).fluentPut("status", "PENDING");
        CheckHouseActivity pending = house(mine("13800000001"));
        pending.findViewById(R.id.check_house).performClick();
        await(() -> pending.findViewById(R.id.input_building) != null);
        assertEquals("3栋", input(pending, R.id.input_building));
        assertEquals("602室", PropertyApplication.currentUser.getHouse().getHouseNo());

        // THROUGH shows neither the check button nor the input fields; REFUSE offers refill, which
        // makes the fields editable again.
        user.put("status", "THROUGH");
        CheckHouseActivity passed = house(mine("13800000001"));
        assertTrue(passed.findViewById(R.id.check_house) == null && passed.findViewById(R.id.input_building) == null);
        user.put("status", "REFUSE");
        CheckHouseActivity refused = house(mine("13800000001"));
        refused.findViewById(R.id.refill).performClick();
        assertTrue(refused.findViewById(R.id.input_building).isEnabled());
    }

    @Test
    public void aHousePictureThatFailsToLoadStillShowsTheInfoAndIsFetchedAgain() {
        // The picPath here names a picture that fails to load; the text fields must still fill in
        // from the server's house info.
        JSONObject house = new JSONObject().fluentPut("buildNo", "3栋").fluentPut("unitNo", "1单元")
                .fluentPut("floorNo", "6层").fluentPut("houseNo", "602室").fluentPut("picPath", "none.png");
        backend.find("users", "id", "1").fluentPut("house", house).fluentPut("status", "PENDING");
        MainActivity main = mine("13800000001");
        CheckHouseActivity failed = house(main);
        failed.findViewById(R.id.check_house).performClick();
        await(() -> failed.findViewById(R.id.input_building) != null);
        assertEquals("3栋", input(failed, R.id.input_building));

        // house is the same object held in the backend row, so changing picPath changes the next
        // reply; that picture then loads into a local file whose path the current user's house
        // keeps.
        house.put("picPath", "avatar_1.png");
        CheckHouseActivity again = house(main);
        again.findViewById(R.id.check_house).performClick();
        await(() -> new File(PropertyApplication.currentUser.getHouse().getPicPath()).isFile());
        assertEquals("602室", input(again, R.id.input_room));
    }

    private static AboutAppActivity about(MainActivity main) {
        main.findViewById(R.id.layout_about_app).performClick();
        return next(main, AboutAppActivity.class);
    }

    /** Taps the About row with this label. */
    private static void row(AboutAppActivity about, int label) {
        ListView list = (ListView) about.findViewById(R.id.list_view);
        // Position 0 is never checked; every later row whose AboutAppItem content equals the label
        // is clicked, so a repeated label would be clicked more than once.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if (about.getString(label).equals(((AboutAppItem) list.getAdapter().getItem(i)).getContent())) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    private static String introduction(AboutAppActivity about) {
        row(about, R.string.about_app_introduction);
        AppIntroductionActivity intro = next(about, AppIntroductionActivity.class);
        await(() -> intro.findViewById(R.id.text).getVisibility() == View.VISIBLE);
        // Title and content are joined with | so one assertion covers both texts.
        return text(intro, R.id.title) + "|" + text(intro, R.id.content_new);
    }

    @Test
    public void aboutShowsIntroductionAgreementAndSendsInviteSuggestionAndRating() {
        MainActivity main = mine("13800000001");
        AboutAppActivity about = about(main);
        assertEquals("物业客户端 V1.0.5|新版特性\n积分商城上线\n任务墙可查看完成情况", introduction(about));

        row(about, R.string.about_app_agreement);
        assertTrue(text(next(about, UserAgreementActivity.class), R.id.user_agreement).startsWith("用户协议"));

        row(about, R.string.label_mine_share);
        // The share row starts a chooser, so the actual ACTION_SEND intent is read from its
        // EXTRA_INTENT; its text must carry the invite code.
        Intent send = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("邀请码m0002538"));

        row(about, R.string.about_app_rating);
        // Rating opens the market details link for this app's own package name.
        assertEquals("market://details?id=" + about.getPackageName(), shadowOf(about).getNextStartedActivity().getDataString());

        row(about, R.string.about_app_suggestion);
        FeedbackActivity feedback = next(about, FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("电梯常坏，请物业多检查");
        feedback.findViewById(R.id.title_bar_text_action).performClick();
        // The feedback screen finishes with a result that About handles; the success toast appears
        // only after the server reply, and the text must then be in the feedback table.
        result(about, feedback);
        await(() -> about.getString(R.string.toast_suggestion_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("电梯常坏，请物业多检查", backend.table("feedback").getJSONObject(0).getString("content"));

        // a build the server has no text for shows the text it carries
        shadowOf(about.getPackageManager()).getInternalMutablePackageInfo(about.getPackageName()).versionName = "1.0.4";
        // Only the content changes from the first check; the title line is the same for both
        // builds.
        assertEquals("物业客户端 V1.0.5|新版特性\n积分商城上线", introduction(about));
    }

    @Test
    public void ratingOnAPhoneWithNoAppStoreStaysOnAbout() {
        AboutAppActivity about = about(mine("13800000001"));
        // checkActivities(true) makes Robolectric throw when an intent has no matching activity,
        // as on a phone with no store; About must handle that and stay open.
        shadowOf(about.getApplication()).checkActivities(true);
        row(about, R.string.about_app_rating);
        assertFalse(about.isFinishing());
    }

    @Test
    public void chatTimeCountsDaysFromLocalMidnight() {
        TimeZone zone = TimeZone.getDefault();
        // A fixed zone makes local midnight the same in every run; the old zone is put back in
        // finally so later tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            // Exactly local midnight is formatted as today's time; one millisecond earlier falls
            // on the day before and gets the yesterday prefix with 11:59 PM.
            assertEquals("凌晨12:00", TimeUtil.chatTime(midnight.getTime()));
            assertEquals("昨天 下午11:59", TimeUtil.chatTime(new Date(midnight.getTimeInMillis() - 1)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void updateShowsTheNewNotesDownloadsAndInstalls() {
        // a phone with its storage mounted and room on it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage is registered with 100000 blocks, 50000 of them free and 50000 available, so
        // the download has room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        MainActivity main = mine("13800000001");
        AboutAppActivity about = about(main);
        row(about, R.string.about_app_check_version);
        // The update check shows the new version's notes in a message dialog; pressing OK starts
        // the download.
        Dialog dialog = messageDialog();
        assertEquals("二手物品可撤销发布\n修复天气显示问题", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.ok).performClick();
        await(() -> shadowOf(about).peekNextStartedActivity() != null);
        Intent install = shadowOf(about).getNextStartedActivity();
        // The install intent carries the APK MIME type, and its data points at the downloaded
        // file, which must not be empty.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);
        // The finished download leaves notification 1 whose text says the download is complete and
        // can be tapped to install.
        Notification done = shadowOf((NotificationManager) about.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("下载完成，点击安装", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void updateWithoutStorageInstallsFromTheAppsFilesThatNoOtherAppMayWrite() throws Exception {
        // With storage unmounted the APK is saved among the app's own files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AboutAppActivity about = about(mine("13800000001"));
        row(about, R.string.about_app_check_version);
        messageDialog().findViewById(R.id.ok).performClick();
        await(() -> shadowOf(about).peekNextStartedActivity() != null);
        File apk = new File(shadowOf(about).getNextStartedActivity().getData().getPath());
        assertTrue(apk.length() > 0);
        // The APK and its folder must both be readable by others, so the installer can open the
        // file, but never writable by others.
        for (File file : new File[]{apk, apk.getParentFile()}) {
            Set<PosixFilePermission> modes = Files.getPosixFilePermissions(file.toPath());
            assertTrue(modes.contains(PosixFilePermission.OTHERS_READ));
            assertFalse(modes.contains(PosixFilePermission.OTHERS_WRITE));
        }
    }

    @Test
    public void updateOnTheLatestVersionSaysSo() {
        MainActivity main = mine("13800000001");
        AboutAppActivity about = about(main);
        PackageInfo installed = shadowOf(about.getPackageManager()).getInternalMutablePackageInfo(about.getPackageName());
        // Setting the installed version to code 106 and name 1.0.6 makes this build the latest, so
        // the check answers with a message naming that version.
        installed.versionCode = 106;
        installed.versionName = "1.0.6";
        row(about, R.string.about_app_check_version);
        assertEquals("该版本是V1.0.6,已经是最新版!", ((TextView) messageDialog().findViewById(R.id.message)).getText().toString());
    }

    /** Waits for the update check's message dialog, past a progress dialog that may still show. */
    private static Dialog messageDialog() {
        // A progress dialog can be the latest dialog first; it has no R.id.message view, so the
        // wait only ends once a showing dialog holds the message.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        return ShadowDialog.getLatestDialog();
    }
}
