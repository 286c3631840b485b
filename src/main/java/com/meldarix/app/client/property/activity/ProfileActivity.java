/*
 * Shows the signed-in user's profile and lets them change the nickname, gender, birth date,
 * signature, hobby, tags and avatar, one field at a time. Each refresh builds two Profile
 * snapshots from PropertyApplication.currentUser. Edits go into editProfile, and each accepted
 * change is sent at once through updateGshUserInfo; on success the values are copied back into
 * currentUser, saved, and the screen is redrawn. Text fields and tags are edited in other
 * activities and return through onActivityResult, routed by request code, while gender uses a list
 * dialog and birth date arrives through onDateSet. An avatar change runs selectPicture, then
 * cropPicture, then handleCroppedPicture, and outputFileUri carries the image location between
 * those steps.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.fragment.DatePickerDialogFragment;
import com.meldarix.app.client.property.adapter.GenderAdapter;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.command.UserCommand.Gender;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.util.ViewUtils;
import com.meldarix.app.client.property.ui.value.EditableText;
import com.meldarix.app.client.property.utils.FileUtils;
import com.meldarix.app.client.property.utils.ImageUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;
import com.meldarix.app.client.property.widget.dialog.NoTitleListViewDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * Serves as the click listener for every profile row and as the date-set listener, so every edit
 * enters through onClick, onActivityResult or onDateSet.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    /**
     * 编辑文字
     */
    final int REQUEST_EDIT = 1;
    /**
     * 标签
     */
    final int REQUEST_TAG = 2;
    /**
     * 请选择图片
     */
    final int REQUEST_PIC = 3;
    /**
     * 剪切图片
     */
    final int REQUEST_CROP = 4;
    /**
     * 选照片返回码
     */
    private static final int REQUEST_SELECT_PICTURE = 232;

    /**
     * Working copy that each accepted edit writes into; updateGshUserInfo submits all of its
     * fields, not just the one that changed.
     */
    private Profile editProfile;
    /**
     * Snapshot taken from currentUser in the same refresh as editProfile; getFirstNewTag reads it
     * to tell new tags from old ones.
     */
    private Profile originProfile;
    /**
     * 性别
     */
    private NoTitleListViewDialog genderDialog;

    /**
     * user image created
     */
    private static Uri outputFileUri;
    /**
     * Badge that is switched to the bind-complete image when the launching intent carries
     * bind=true.
     */
    private ImageView verification;
    private ViewGroup.LayoutParams layoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // outputFileUri is static, so it is lost if the process is killed while the camera or
        // gallery is open; the copy stored by onSaveInstanceState is read back here before any
        // result arrives.
        if (savedInstanceState != null) {
            outputFileUri = savedInstanceState.getParcelable("outputFileUri");
        }
        setContentView(R.layout.profile_activity);
        setTitleBar(R.string.activity_title_profile);
        // The shared title bar installed by setTitleBar is restyled here: a transparent
        // background, a different back arrow, a new title colour and a hidden divider.
        View titleBar = findViewById(R.id.title_bar);
        titleBar.setBackgroundColor(Color.TRANSPARENT);
        titleBar.findViewById(R.id.image_back).setBackgroundResource(R.drawable.ui_left_arrow_white);
        findViewById(R.id.title_bar_divider).setVisibility(View.INVISIBLE);
        int white = getResources().getColor(R.color.ui_font_g);
        ((TextView) titleBar.findViewById(R.id.text_title)).setTextColor(white);

        // The labels section of the shared layout is not used on this screen.
        findViewById(R.id.layout_labels).setVisibility(View.GONE);

        // Order matters: listeners are wired first, then the fixed captions, and refresh fills in
        // the values last from currentUser.
        findViews();
        setLabels();
        refresh();
    }

    /**
     * Every row reuses one item layout, so each caption is written into the R.id.label child found
     * inside that row's id.
     */
    private void setLabels() {
        setLabel(R.id.layout_nickname, R.string.profile_nickname);
        setLabel(R.id.layout_gender, R.string.profile_gender);
        setLabel(R.id.layout_birth, R.string.profile_birth);
        setLabel(R.id.layout_signature, R.string.profile_signature);
        setLabel(R.id.layout_interesting, R.string.profile_hobby);
    }

    private void findViews() {
        verification = (ImageView) findViewById(R.id.verification);
        // The flag defaults to false, so the badge keeps its layout image unless the caller asks
        // otherwise.
        if (getIntent().getBooleanExtra("bind", false)) {
            verification.setImageResource(R.drawable.ui_bind_complete);
        }

        findViewById(R.id.layout_nickname).setOnClickListener(this);
        findViewById(R.id.layout_gender).setOnClickListener(this);
        findViewById(R.id.layout_birth).setOnClickListener(this);
        findViewById(R.id.layout_signature).setOnClickListener(this);
        findViewById(R.id.layout_interesting).setOnClickListener(this);
        findViewById(R.id.layout_tags).setOnClickListener(this);
        findViewById(R.id.avatar).setOnClickListener(this);
    }

    private void setLabel(int layoutId, int label) {
        TextView textView = (TextView) findViewById(layoutId).findViewById(R.id.label);
        textView.setText(label);
    }

    /**
     * A null or empty value shows the edit_not_set placeholder. Left alignment is applied only
     * when right is false and there is real text; otherwise the gravity from the layout stays as
     * it is.
     */
    private void setValue(int layoutId, String value, boolean right) {
        TextView textView = (TextView) findViewById(layoutId).findViewById(R.id.value);
        if (!right && StringUtils.hasText(value)) {
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        textView.setText(StringUtils.hasText(value) ? value : getString(R.string.edit_not_set));
    }

    /**
     * Used for short values such as nickname, gender and birth date, which keep the layout's own
     * alignment.
     */
    private void setValue(int layoutId, String value) {
        setValue(layoutId, value, true);
    }

    /**
     * Splits the comma-separated tag string, inflates one selected TextView per tag, and passes
     * them all to ViewUtils.addViews with the margin offset and the width reserved by
     * calculateSpace.
     */
    private void displaySuggestTags(String tags) {
        List<String> array = StringUtils.commaStringToList(tags);
        List<TextView> tagViews = new ArrayList<>();

        LinearLayout flowlayout = (LinearLayout) findViewById(R.id.tags);
        int offset = getResources().getDimensionPixelOffset(R.dimen.ui_margin_b);
        for (String tag : array) {
            // Inflated without a parent, so no layout params are attached here; the views are
            // added to the container by ViewUtils.addViews.
            TextView tagView = (TextView) getLayoutInflater().inflate(R.layout.item_user_tag, null);
            tagView.setText(tag);
            tagView.setSelected(true);
            tagViews.add(tagView);
        }

        ViewUtils.addViews(this, flowlayout, tagViews, LinearLayout.LayoutParams.MATCH_PARENT, 3, offset,
                calculateSpace());
    }

    /**
     * Returns the horizontal room taken beside the tags: margin_d plus the measured width of the
     * row caption plus margin_f. For example, margins of 8 and 12 px around a 60 px caption give
     * 80.
     */
    private int calculateSpace() {
        int space = 0;
        space += getResources().getDimensionPixelOffset(R.dimen.ui_margin_d);

        View view = findViewById(R.id.layout_tags).findViewById(R.id.label);
        // The caption is measured with UNSPECIFIED because during onCreate it has not been laid
        // out yet, so its getWidth would still be zero.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        space += view.getMeasuredWidth();

        space += getResources().getDimensionPixelOffset(R.dimen.ui_margin_f);
        return space;
    }

    /**
     * 用户是否在界面上滑动过
     */
    private boolean moved;

    /**
     * Records any drag gesture in moved, then passes the event on unchanged so child views still
     * receive it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            moved = true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Both snapshots come from the same currentUser, so right after a successful save the original
     * and the edit copy hold the same values again.
     */
    private void refresh() {
        originProfile = new Profile(PropertyApplication.currentUser);
        editProfile = new Profile(PropertyApplication.currentUser);
        initDisplay();
    }

    private void initDisplay() {
        // The avatar is taken from currentUser rather than editProfile, because avatar uploads
        // update currentUser directly.
        String avatarPath = PropertyApplication.currentUser.getAvatarPath();
        ImageView photoView = (ImageView) findViewById(R.id.avatar);
        imageLoader.displayImage(StringUtils.getPicturePath(avatarPath), photoView);
        setValue(R.id.layout_nickname, editProfile.nickname);
        // A gender that was never set is passed as null, so the row shows the not-set placeholder.
        setValue(R.id.layout_gender, editProfile.gender == null ? null : editProfile.gender.getDescription());
        setValue(R.id.layout_birth, TimeUtil.dateToString(editProfile.birthDate));
        setValue(R.id.layout_signature, editProfile.signature, false);
        setValue(R.id.layout_interesting, editProfile.hobby, false);

        // Exactly one of the tag container and the empty hint is visible at a time.
        if (StringUtils.hasText(editProfile.tag)) {
            findViewById(R.id.tags).setVisibility(View.VISIBLE);
            findViewById(R.id.empty).setVisibility(View.GONE);
            displaySuggestTags(editProfile.tag);
        } else {
            findViewById(R.id.tags).setVisibility(View.GONE);
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog is built once on first use and then reused.
     */
    private void gender() {
        if (genderDialog == null) {
            // The order of this list fixes what each adapter position means; onItemClick maps a
            // position back through the same list.
            final List<Gender> list = new ArrayList<>();
            list.add(Gender.MALE);
            list.add(Gender.FEMALE);
            GenderAdapter adapter = new GenderAdapter(context, list);

            genderDialog = new NoTitleListViewDialog.Builder(context).setOnItemSelected(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The dialog closes first. A request is sent only when the chosen gender
                    // differs, so tapping the current one does nothing.
                    genderDialog.dismiss();
                    if (editProfile.gender != list.get(position)) {
                        editProfile.gender = list.get(position);
                        updateGshUserInfo();
                    }
                }
            }).setWrapContent(true).setAdapter(adapter).setTitle(getString(R.string.dialog_title_gender)).create();
        }

        genderDialog.show();
    }

    /**
     * The picker opens on the stored birth date, or on a fixed default date when none is set. The
     * Calendar is passed in the fragment arguments under its class name as the key.
     */
    private void birth() {
        DatePickerDialogFragment newFragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        Calendar c = Calendar.getInstance();
        if (editProfile.birthDate == null) {
            c.set(Calendar.YEAR, 1985);
            c.set(Calendar.MONTH, 0);
            c.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            c.setTime(editProfile.birthDate);
        }
        args.putSerializable(Calendar.class.getName(), c);
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(),
                getString(R.string.profile_birth));

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera or crop file location across recreation; onCreate reads it
        // back.
        outState.putParcelable("outputFileUri", outputFileUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // REQUEST_PIC comes from the in-app gallery and REQUEST_CROP from the crop screen. Both
        // are acted on only when they return RESULT_OK; any other code, or a failed result, falls
        // through to handleEditResult.
        if (requestCode == REQUEST_PIC && resultCode == Activity.RESULT_OK) {
            cropPicture(data);
        } else if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            handleCroppedPicture(data);
        } else if (requestCode == REQUEST_SELECT_PICTURE) {
            // Runs whatever the chooser result was, because selectPicture creates the camera file
            // before anything is chosen, and it stays empty when the user picks from the gallery
            // or cancels.
            deleteEmptyFile();
            if (resultCode == Activity.RESULT_OK) {
                cropPicture(data);
            }
        } else {
            handleEditResult(requestCode, resultCode, data);
        }
    }

    /**
     * The edit screen hands back the EditableText it was given, and its layout id identifies the
     * row. Each value is checked against that field's limit again; a value that fails shows a
     * toast and leaves editProfile untouched, so no request is sent.
     */
    private void handleEditResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_EDIT && resultCode == Activity.RESULT_OK) {
            EditableText editableText = (EditableText) data.getSerializableExtra(EditableText.class.getName());
            String value = editableText.getValue();
            if (R.id.layout_signature == editableText.getLayoutId()) {
                if (!StringUtils.checkLength(value, Constant.CountLimit.SIGNATURE_MAX)) {
                    toast(R.string.warn_signature_invalid);
                    return;
                }
                editProfile.signature = value;
                updateGshUserInfo();
            } else if (R.id.layout_interesting == editableText.getLayoutId()) {
                if (!StringUtils.checkLength(value, Constant.CountLimit.INTERESTING_MAX)) {
                    toast(R.string.warn_interesting_description_invalid);
                    return;
                }
                editProfile.hobby = value;
                updateGshUserInfo();
            } else if (R.id.layout_nickname == editableText.getLayoutId()) {
                if (!StringUtils.checkLength(value, Constant.CountLimit.NICKNAME)) {
                    toast(R.string.warn_nickname_invalid);
                    return;
                }
                editProfile.nickname = value;
                updateGshUserInfo();
            }
        } else if (requestCode == REQUEST_TAG && resultCode == Activity.RESULT_OK) {
            // The whole tag string is replaced with what TagActivity returned. If that is empty or
            // absent, toBasicNameValuePairs leaves tag out of the request.
            editProfile.tag = data.getStringExtra(Constant.Send.TAG_EDIT);
            updateGshUserInfo();
        }
    }

    private void deleteEmptyFile() {
        // Only a zero-length file is removed; a file the camera has written into is kept for
        // cropping.
        File tmpFile = new File(outputFileUri.getPath());
        if (tmpFile.exists() && tmpFile.length() == 0) {
            tmpFile.delete();
        }
    }

    /**
     * 裁剪图片后,上传并设置图片
     */
    private void handleCroppedPicture(Intent data) {
        // The crop intent asks for return-data, so the cropped image comes back as a Bitmap under
        // the "data" extra. When there are no extras, nothing is uploaded.
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            uploadAvatarToLocalServer(photo);
        }
    }

    /**
     * 裁剪图片
     */
    private void cropPicture(Intent data) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // A gallery result carries the picked image's URI and replaces outputFileUri; a camera
        // capture returns no data URI, so the file created in selectPicture is used.
        if (data != null && data.getData() != null) {
            outputFileUri = data.getData();
        }
        try {
            // A null thumbnail means the image cannot be read, so the crop is abandoned with a
            // warning. An IOException is only logged, and the crop still starts.
            Bitmap bitmap = ImageUtils.getThumbnail(this, outputFileUri, 100);
            if (bitmap == null) {
                toast(R.string.warn_invalid_picture);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Asks for a square crop scaled to AVATAR_SIZE on each side, returned inline and also
        // written as JPEG to FileUtils.LOCAL_AVATAR; the result returns under REQUEST_CROP.
        intent.setDataAndType(outputFileUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", Constant.CountLimit.AVATAR_SIZE);
        intent.putExtra("outputY", Constant.CountLimit.AVATAR_SIZE);
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("output", Uri.fromFile(new File(FileUtils.LOCAL_AVATAR)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Returns the first tag in editProfile that the original snapshot lacks, otherwise the first
     * original tag. If the original has no tags, it returns the first edited tag. For example,
     * original "a,b" and edited "b,c,a" give "c", while edited "a" gives "a".
     */
    private String getFirstNewTag() {
        List<String> tags = StringUtils.commaStringToList(editProfile.tag);
        String tag;
        if (originProfile.tag == null || !StringUtils.hasText(originProfile.tag)) {
            tag = tags.get(0);
        } else {
            List<String> originTags = StringUtils.commaStringToList(originProfile.tag);
            for (String editTag : tags) {
                if (!originTags.contains(editTag)) {
                    return editTag;
                }
            }
            tag = originTags.get(0);
        }
        return tag;
    }

    @Override
    public void onClick(View v) {
        // The three text rows share editText, which tells them apart by the clicked view's id.
        switch (v.getId()) {
            case R.id.layout_nickname:
            case R.id.layout_signature:
            case R.id.layout_interesting:
                editText(v);
                break;
            case R.id.layout_gender:
                gender();
                break;
            case R.id.layout_birth:
                birth();
                break;
            case R.id.layout_tags:
                Intent intent = new Intent(this, TagActivity.class);
                intent.putExtra(Constant.Send.TAG_EDIT, editProfile.tag);
                startActivityForResult(intent, REQUEST_TAG);
                break;
            case R.id.avatar:
                selectPicture();
                break;
        }
    }

    /**
     * Checks the fields in order and stops at the first one over its limit, showing that warning
     * and returning false.
     */
    private boolean checkInput() {
        if (!StringUtils.checkLength(editProfile.nickname, Constant.CountLimit.NICKNAME)) {
            toast(R.string.warn_signature_invalid);
            return false;
        } else if (!StringUtils.checkLength(editProfile.signature, Constant.CountLimit.SIGNATURE_MAX)) {
            toast(R.string.warn_signature_invalid);
            return false;
        } else if (!StringUtils.checkLength(editProfile.hobby, Constant.CountLimit.INTERESTING_MAX)) {
            toast(R.string.warn_interesting_description_invalid);
            return false;
        }
        return true;
    }

    /**
     * Opens the in-app gallery for a single picture with nothing preselected; the result comes
     * back under REQUEST_PIC and goes on to cropping.
     */
    private void requestPicture() {
        Intent intent = new Intent(this, GalleryGridActivity.class);
        intent.putExtra(Constant.Send.PICTURE_COUNT, Constant.CountLimit.REQUEST_SINGLE);
        intent.putStringArrayListExtra(Constant.Send.SELECTED_PICTURES, new ArrayList<String>());
        startActivityForResult(intent, REQUEST_PIC);
    }

    private void selectPicture() {
        // The target file is created before the camera starts so that the capture can be written
        // into it. If it cannot be created, a storage warning is shown and nothing is launched.
        File file = null;
        try {
            file = FileUtils.createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (file == null) {
            toast(getString(R.string.warn_sdcard_unmounted));
        } else {
            outputFileUri = Uri.fromFile(file);
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");
            // The chooser offers the gallery picker and puts the camera capture among its initial
            // options, so either one returns under REQUEST_SELECT_PICTURE.
            Intent chooserIntent = Intent.createChooser(pickIntent, "Select Image");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
            startActivityForResult(chooserIntent, REQUEST_SELECT_PICTURE);
        }
    }

    private void editText(View v) {
        // Loads the row's caption, current value and length limit; the layout id travels along so
        // handleEditResult knows which field came back.
        EditableText editableText = new EditableText();
        if (R.id.layout_nickname == v.getId()) {
            editableText.setTagRid(R.string.profile_nickname);
            editableText.setValue(editProfile.nickname);
            editableText.setMax(Constant.CountLimit.NICKNAME);
        } else if (R.id.layout_signature == v.getId()) {
            editableText.setTagRid(R.string.profile_signature);
            editableText.setValue(editProfile.signature);
            editableText.setMax(Constant.CountLimit.SIGNATURE_MAX);
        } else if (R.id.layout_interesting == v.getId()) {
            editableText.setTagRid(R.string.profile_hobby);
            editableText.setValue(editProfile.hobby);
            editableText.setMax(Constant.CountLimit.INTERESTING_MAX);
        }
        editableText.setLayoutId(v.getId());
        Intent intent = new Intent(this, EditTextActivity.class);
        intent.putExtra(EditableText.class.getName(), editableText);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    private void updateGshUserInfo() {
        progressDialog.show();
        // The full edit copy is sent each time. On failure editProfile keeps the rejected value
        // while the rows still show the previous ones, because only a success leads to refresh.
        List<BasicNameValuePair> params = editProfile.toBasicNameValuePairs();
        SubmissionTask<HttpModel> task = new SubmissionTask<>(this, Urls.USER_INFO_UPDATE, HttpModel.class,
                params, null, new SubmissionTask.OnResponse<HttpModel>() {
            @Override
            public void handle(HttpModel command) {
                if (command.isOK()) {
                    saveUserData();
                    finishUpdate();
                } else {
                    progressDialog.dismiss();
                    toast(command.getMessage());
                }
            }
        }, true);
        task.execute();
    }

    /**
     * Dismisses the progress dialog, confirms the save, then rebuilds both snapshots and every row
     * from the updated currentUser.
     */
    private void finishUpdate() {
        progressDialog.dismiss();
        toast(R.string.toast_edit_profile_success);
        refresh();
    }

    private void uploadAvatarToLocalServer(final Bitmap bitmap) {
        // The bitmap is written to LOCAL_AVATAR and sent as a file, with no form fields, to the
        // same update URL as the text fields.
        List<File> files = new ArrayList<>();
        File localAvatar = new File(FileUtils.LOCAL_AVATAR);
        localAvatar = FileUtils.convertBitmapToFile(this, bitmap, localAvatar);
        files.add(localAvatar);
        progressDialog.show();
        SubmissionTask<UserCommand.ItemResult> task = new SubmissionTask<>(this, Urls.USER_INFO_UPDATE, UserCommand.ItemResult.class,
                null, files, new SubmissionTask.OnResponse<UserCommand.ItemResult>() {
            @Override
            public void handle(UserCommand.ItemResult command) {
                progressDialog.dismiss();
                if (command.isOK()) {
                    // On success it raises the share-updated and avatar-changed preference flags,
                    // stores the avatar path the server returned, saves the user, and shows the
                    // uploaded bitmap directly without reloading it.
                    getPreferences().edit().putBoolean(Constant.Pref.SHARE_UPDATED, true)
                            .putBoolean(Constant.Pref.AVATAR_CHANGED, true).apply();
                    PropertyApplication.currentUser.setAvatarPath(command.getData().getAvatarPath());
                    PropertyApplication.currentUser.setChanged(true);
                    getPropertyApplication().saveCurrentUser();
                    ((ImageView) findViewById(R.id.avatar)).setImageBitmap(bitmap);
                } else {
                    toast(command.getMessage());
                }

            }
        }, true);
        task.execute();
    }

    /**
     * Copies every editable field except the avatar, which is stored only by the upload handler,
     * marks the user changed, and persists it.
     */
    private void saveUserData() {
        PropertyApplication.currentUser.setBirthDate(editProfile.birthDate);
        PropertyApplication.currentUser.setNickname(editProfile.nickname);
        PropertyApplication.currentUser.setGender(editProfile.gender);
        PropertyApplication.currentUser.setInteresting(editProfile.hobby);
        PropertyApplication.currentUser.setSignature(editProfile.signature);
        PropertyApplication.currentUser.setTag(editProfile.tag);
        PropertyApplication.currentUser.setChanged(true);
        getPropertyApplication().saveCurrentUser();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        // Starts from the current moment and replaces only year, month and day, so the time of day
        // is the time of picking. The month is zero-based, as Calendar expects.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        if (dateChange(calendar)) {
            editProfile.birthDate = calendar.getTime();
            updateGshUserInfo();
        }
    }

    /**
     * Compares only year, month and day, so two times on the same date count as unchanged. A
     * missing stored date always counts as a change. For example, stored 1 March and picked 1
     * March returns false, and no request is sent.
     */
    private boolean dateChange(Calendar calendar) {
        boolean update = true;
        if (editProfile.birthDate == null) {
            update = true;
        } else {
            Calendar srcCalendar = Calendar.getInstance();
            srcCalendar.setTime(editProfile.birthDate);
            if (srcCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                    && srcCalendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                    && srcCalendar.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)) {
                update = false;
            }
        }
        return update;
    }

    /**
     * Holds the user fields this screen can edit; equality covers those fields and leaves out
     * avatarPath.
     */
    private static class Profile {
        List<BasicNameValuePair> params = new ArrayList<>();
        String avatarPath;
        String nickname;
        Gender gender;
        Date birthDate;
        String signature;
        String hobby;
        String tag;

        Profile(UserCommand userCommand) {
            this.avatarPath = userCommand.getAvatarPath();
            this.nickname = userCommand.getNickname();
            this.gender = userCommand.getGender();
            this.birthDate = userCommand.getBirthDate();
            this.signature = userCommand.getSignature();
            this.hobby = userCommand.getInteresting();
            this.tag = userCommand.getTag();
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, so equal profiles always share a hash code.
            return new HashCodeBuilder(17, 31).append(nickname).append(gender).append(birthDate).append(signature)
                    .append(hobby).append(tag).toHashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            // instanceof is also false for null, so a null argument returns false here.
            if (!(obj instanceof Profile)) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            Profile rhs = (Profile) obj;
            return new EqualsBuilder().append(nickname, rhs.nickname).append(gender, rhs.gender)
                    .append(birthDate, rhs.birthDate).append(signature, rhs.signature)
                    .append(hobby, rhs.hobby).append(tag, rhs.tag).isEquals();
        }

        /**
         * Nickname is always included, even when null. Gender is sent by enum name, and birth date
         * only when set. Signature, hobby (under the key "interesting") and tag are sent only when
         * they have text, so clearing one leaves it out instead of sending an empty value. For
         * example, FEMALE with no birth date and an empty signature yields only nickname and
         * gender.
         */
        List<BasicNameValuePair> toBasicNameValuePairs() {
            List<BasicNameValuePair> list = new ArrayList<>();
            list.add(new BasicNameValuePair("nickname", nickname));
            if (gender != null) {
                list.add(new BasicNameValuePair("gender", gender.name()));
            }
            if (birthDate != null) {
                list.add(new BasicNameValuePair("birthDate", TimeUtil.dateToString(birthDate)));
            }
            if (StringUtils.hasText(signature)) {
                list.add(new BasicNameValuePair("signature", signature));
            }
            if (StringUtils.hasText(hobby)) {
                list.add(new BasicNameValuePair("interesting", hobby));
            }
            if (StringUtils.hasText(tag)) {
                list.add(new BasicNameValuePair("tag", tag));
            }
            return list;
        }
    }
}
