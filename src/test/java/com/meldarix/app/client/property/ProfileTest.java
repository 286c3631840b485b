/*
 * Drives the profile screen, opened from the Mine tab, through each kind of editor and checks both
 * the row shown and the stored user record. Text fields go through an EditTextActivity whose
 * answer is handed back with result; gender and birthday go through dialogs; tags go through
 * TagActivity, which opens its own EditTextActivity for a custom tag; the avatar goes through a
 * pick or camera step followed by a crop request. Every test signs in as 13800000001, whose record
 * is id "1" in backend. PropertyApplication.currentUser is checked as the in-memory copy that must
 * agree with that record.
 */
package com.meldarix.app.client.property;

import static com.meldarix.app.client.property.MineTest.mine;
import static com.meldarix.app.client.property.MineTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;
import com.meldarix.app.client.property.activity.EditTextActivity;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.ProfileActivity;
import com.meldarix.app.client.property.activity.TagActivity;
import com.meldarix.app.client.property.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** Mine → profile: each field edited on its own screen or dialog and saved through user/update.json. */
public class ProfileTest extends AppTest {

    /**
     * For tests that do not need the Mine screen afterwards: the main screen is dropped once the
     * profile is open.
     */
    private static ProfileActivity profile() {
        return profile(mine("13800000001"));
    }

    private static ProfileActivity profile(MainActivity main) {
        main.findViewById(R.id.layout_person_information).performClick();
        return next(main, ProfileActivity.class);
    }

    /**
     * row is a row layout id such as R.id.layout_nickname, not the label's id; the value label is
     * looked up inside it.
     */
    private static String value(Activity a, int row) {
        return ((TextView) a.findViewById(row).findViewById(R.id.value)).getText().toString();
    }

    /** Opens the row's editor, types the text and submits it back to the profile. */
    private static void edit(ProfileActivity profile, int row, String text) {
        // The click starts the editor for a result. next must come before typing and result after
        // the action click, or the profile never receives the typed text.
        profile.findViewById(row).performClick();
        EditTextActivity edit = next(profile, EditTextActivity.class);
        ((EditText) edit.findViewById(R.id.input)).setText(text);
        edit.findViewById(R.id.title_bar_text_action).performClick();
        result(profile, edit);
    }

    /**
     * Looks the record up again on every call, so each assertion reads what the latest save wrote.
     */
    private static JSONObject user() {
        return backend.find("users", "id", "1");
    }

    @Test
    public void textGenderAndBirthdayAreSavedAndShown() {
        // main is kept because the end of the test resumes it to check the name on the Mine tab.
        MainActivity main = mine("13800000001");
        ProfileActivity profile = profile(main);
        assertEquals("小林", value(profile, R.id.layout_nickname));
        // the white title reads on the dark header behind the transparent bar
        View bar = profile.findViewById(R.id.title_bar);
        // The header colour is read from the bar's parent, since the bar itself is transparent.
        // That background must be a GradientDrawable or the cast fails.
        int behind = ((GradientDrawable) ((View) bar.getParent()).getBackground()).getColor().getDefaultColor();
        // Luminance runs from 0 for black to 1 for white, so a gap above 0.5 holds, for example,
        // for white text at 1.0 over a header at 0.4.
        assertTrue(Color.luminance(((TextView) bar.findViewById(R.id.text_title)).getCurrentTextColor()) - Color.luminance(behind) > 0.5f);
        edit(profile, R.id.layout_nickname, "林小林");
        // Saving is asynchronous, so the row is awaited before the record and the toast are
        // checked.
        await(() -> "林小林".equals(value(profile, R.id.layout_nickname)));
        assertEquals("林小林", user().getString("nickname"));
        assertEquals(profile.getString(R.string.toast_edit_profile_success), ShadowToast.getTextOfLatestToast());
        edit(profile, R.id.layout_signature, "早睡早起");
        await(() -> "早睡早起".equals(value(profile, R.id.layout_signature)));
        assertEquals("早睡早起", user().getString("signature"));
        edit(profile, R.id.layout_interesting, "跑步");
        await(() -> "跑步".equals(value(profile, R.id.layout_interesting)));
        assertEquals("跑步", user().getString("interesting"));

        profile.findViewById(R.id.layout_gender).performClick();
        ListView genders = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // Item 1 must show as 女 but be stored as the enum name FEMALE: display text and stored
        // value differ.
        shadowOf(genders).performItemClick(1);
        await(() -> "女".equals(value(profile, R.id.layout_gender)));
        assertEquals("FEMALE", user().getString("gender"));

        profile.findViewById(R.id.layout_birth).performClick();
        // The date dialog appears through the main looper, so the looper is idled before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 is May: 1990, 4, 6 becomes 1990-05-06 in
        // both the row and birthDate.
        picker.updateDate(1990, 4, 6);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "1990-05-06".equals(value(profile, R.id.layout_birth)));
        assertEquals("1990-05-06", user().getString("birthDate"));
        // The first edit must still hold in memory after the later ones, so each save must update
        // currentUser without dropping other fields.
        assertEquals("林小林", PropertyApplication.currentUser.getNickname());

        // back on the Mine tab, the new name shows
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // Pause then resume makes the Mine tab read the user again; without it the old name would
        // stay.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        await(() -> "林小林".equals(MineTest.text(main, R.id.nickname)));
    }

    @Test
    public void textPastTheLengthCheckIsRefusedWithItsWarning() {
        ProfileActivity profile = profile();
        // An empty string fails the length check of both fields. Each refusal shows its own
        // warning, and the stored values stay as seeded.
        edit(profile, R.id.layout_nickname, "");
        assertEquals(profile.getString(R.string.warn_nickname_invalid), ShadowToast.getTextOfLatestToast());
        edit(profile, R.id.layout_signature, "");
        assertEquals(profile.getString(R.string.warn_signature_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("小林", user().getString("nickname"));
        assertEquals("你好，邻居", user().getString("signature"));
    }

    @Test
    public void tagsAndAvatarAreSaved() throws Exception {
        ProfileActivity profile = profile();
        profile.findViewById(R.id.layout_tags).performClick();
        TagActivity tags = next(profile, TagActivity.class);
        LinearLayout suggested = (LinearLayout) tags.findViewById(R.id.tags_suggestion);
        await(() -> suggested.getChildCount() > 0);
        LinearLayout row = (LinearLayout) suggested.getChildAt(0);
        // Ticks the first and third suggestions of the first row. The stored tag is these in click
        // order, then the custom tag, joined by commas with no spaces.
        row.getChildAt(0).performClick();
        row.getChildAt(2).performClick();
        tags.findViewById(R.id.btn_custom_tag).performClick();
        EditTextActivity custom = next(tags, EditTextActivity.class);
        ((EditText) custom.findViewById(R.id.input)).setText("烘焙");
        custom.findViewById(R.id.title_bar_text_action).performClick();
        result(tags, custom);
        // The tag screen's result goes to the profile, which then saves; the saved string is
        // awaited through currentUser first.
        tags.findViewById(R.id.title_bar_text_action).performClick();
        result(profile, tags);
        await(() -> "旅行,美食,烘焙".equals(PropertyApplication.currentUser.getTag()));
        assertEquals("旅行,美食,烘焙", user().getString("tag"));

        // A 400 by 300 JPEG is written to the cache directory so the picked Uri points at a
        // readable image.
        File picked = new File(profile.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        profile.findViewById(R.id.avatar).performClick();
        // The pick arrives as the avatar click's result. The screen must then ask for a crop
        // rather than save the picked file.
        result(profile, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        // The path starts as avatar_1.png, so a change shows the upload finished. The new path
        // must match the stored record, and the local avatar file must be non-empty.
        await(() -> !"avatar_1.png".equals(PropertyApplication.currentUser.getAvatarPath()));
        assertEquals(user().getString("avatarPath"), PropertyApplication.currentUser.getAvatarPath());
        assertTrue(new File(FileUtils.LOCAL_AVATAR).length() > 0);
    }

    @Test
    public void aCameraPhotoIsCroppedAlsoWhenTheAppWasStoppedMeanwhile() throws Exception {
        ProfileActivity profile = profile();
        profile.findViewById(R.id.avatar).performClick();
        // The avatar click starts a chooser. Its first initial intent carries the EXTRA_OUTPUT Uri
        // a camera would write to, and the test writes a JPEG there itself.
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the system ends the app while the camera is open, and the camera answers with no Uri
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(profile, state);
        // outputFileUri is static, hence set(null, null). Clearing it leaves the saved Bundle as
        // the only place the restored screen can learn the photo Uri from.
        Field kept = ProfileActivity.class.getDeclaredField("outputFileUri");
        kept.setAccessible(true);
        kept.set(null, null);
        ProfileActivity restored = Robolectric.buildActivity(ProfileActivity.class, profile.getIntent()).setup(state).get();
        // The empty Intent has no data, so the crop must take its Uri from the restored state; the
        // expected crop data is the chooser's Uri.
        shadowOf(restored).callOnActivityResult(232, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(restored).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(photo, crop.getData());
    }
}
