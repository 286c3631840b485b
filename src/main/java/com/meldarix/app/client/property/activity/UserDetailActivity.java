/*
 * Loads a user by id from the server, fills in the profile, then shows only the fitting actions.
 * There are none on one's own profile; the remark row appears only for friends, and chat only when
 * the chat login is up. The loaded user is kept in user, which showUser, the chat intent and
 * remark all read. Editing a remark goes through EditTextActivity and REQUEST_REMARK; remark then
 * sends it and updates the local friend list and the shown name.
 */
package com.meldarix.app.client.property.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.Urls;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.value.EditableText;
import com.meldarix.app.client.property.utils.FriendListUtils;
import com.meldarix.app.client.property.utils.IdToUserHelp;
import com.meldarix.app.client.property.utils.StringUtils;

/**
 * Another user's profile. The user id comes under UserCommand.class.getName().
 */
public class UserDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for EditTextActivity's result.
     */
    private static final int REQUEST_REMARK = 1;
    private String userId;
    /**
     * Null until the fetch succeeds.
     */
    private UserCommand user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        setTitleBar(R.string.activity_title_user_detail);
        userId = getIntent().getStringExtra(UserCommand.class.getName());
        findViewById(R.id.layout_remark).setOnClickListener(this);
        findViewById(R.id.layout_authorize).setOnClickListener(this);
        findViewById(R.id.chat).setOnClickListener(this);
        // Hidden until the user loads, so no action can run on a null user; showUser then decides
        // what shows.
        findViewById(R.id.layout_actions).setVisibility(View.GONE);
        fetchData();
    }

    private void fetchData() {
        showProgressDialog();
        new SubmissionTask.Builder<UserCommand.ItemResult>(this).setUrl(Urls.USER_DETAIL)
                .setClass(UserCommand.ItemResult.class).setParams("userId", userId)
                .setOnResponse(new SubmissionTask.OnResponse<UserCommand.ItemResult>() {
                    @Override
                    public void handle(UserCommand.ItemResult result) {
                        dismissProgressDialog();
                        if (result.isOK()) {
                            user = result.getData();
                            showUser();
                        } else {
                            toast(result.getMessage());
                            // A failed fetch closes the screen, since there is nothing to show.
                            finish();
                        }
                    }
                }).build().execute();
    }

    private void showUser() {
        ImageView avatar = (ImageView) findViewById(R.id.avatar);
        // Without an avatar path, the default picture is shown.
        if (StringUtils.hasText(user.getAvatarPath())) {
            imageLoader.displayImage(StringUtils.getPicturePath(user.getAvatarPath()), avatar, avatarOptions);
        } else {
            avatar.setImageResource(R.drawable.pic_default_avatar);
        }
        showName();
        ((TextView) findViewById(R.id.name)).setCompoundDrawablesWithIntrinsicBounds(0, 0, user.isHouseChecked() ? R.drawable.icon_house_valid : 0, 0);
        // With no gender, the icon is left as the layout sets it.
        if (user.getGender() != null) {
            ((ImageView) findViewById(R.id.gender)).setImageResource(user.getGender().getIconId());
        }
        // The community object's name comes first; the plain community name covers users without
        // that object.
        setText(R.id.community, user.getCommunity() != null ? user.getCommunity().getName() : user.getCommunityName());
        setText(R.id.signature, user.getSignature());
        setText(R.id.interesting, user.getInteresting());
        // Commas in the tag list become two spaces. Example: "a,b" shows as "a  b"; a null tag
        // clears the text.
        setText(R.id.tags, user.getTag() == null ? null : user.getTag().replace(",", "  "));

        // Nothing to do on one's own profile; the remark is kept for friends only, and chat needs
        // the chat login.
        boolean self = userId.equals(PropertyApplication.currentUser.getId());
        findViewById(R.id.layout_actions).setVisibility(self ? View.GONE : View.VISIBLE);
        findViewById(R.id.layout_remark).setVisibility(FriendListUtils.isFriend(user) ? View.VISIBLE : View.GONE);
        findViewById(R.id.chat).setVisibility(PropertyApplication.isEasemobLoggedin() ? View.VISIBLE : View.GONE);
    }

    private void showName() {
        ((TextView) findViewById(R.id.name)).setText(FriendListUtils.getDisplayName(user));
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    @Override
    public void onClick(View v) {
        if (R.id.layout_remark == v.getId()) {
            EditableText editableText = new EditableText();
            editableText.setTagRid(R.string.label_remark);
            // The row is visible only when isFriend(user) holds, so this lookup runs for a user in
            // the friend list.
            editableText.setValue(FriendListUtils.getFriendById(userId).getRemarksName());
            // 30 is passed to the editor as the remark's maximum.
            editableText.setMax(30);
            editableText.setLayoutId(R.id.layout_remark);
            Intent intent = new Intent(this, EditTextActivity.class);
            intent.putExtra(EditableText.class.getName(), editableText);
            startActivityForResult(intent, REQUEST_REMARK);
        } else if (R.id.layout_authorize == v.getId()) {
            Intent intent = new Intent(this, ShareAuthorizeActivity.class);
            intent.putExtra(UserCommand.class.getName(), userId);
            startActivity(intent);
        } else if (R.id.chat == v.getId()) {
            // The chat screen gets pair.first as its userId extra, not the raw id, along with the
            // loaded user.
            Pair<String, String> pair = IdToUserHelp.encryptionMap(userId);
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("userId", pair.first);
            intent.putExtra(UserCommand.class.getName(), user);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_REMARK == requestCode && RESULT_OK == resultCode) {
            // The edited value comes back inside the EditableText extra.
            EditableText editableText = (EditableText) data.getSerializableExtra(EditableText.class.getName());
            remark(editableText.getValue());
        }
    }

    private void remark(final String remark) {
        showProgressDialog();
        new SubmissionTask.Builder<HttpModel>(this).setUrl(Urls.REMARK).setClass(HttpModel.class)
                .setParams("userId", userId).setParams("remarksName", remark)
                .setOnResponse(new SubmissionTask.OnResponse<HttpModel>() {
                    @Override
                    public void handle(HttpModel result) {
                        dismissProgressDialog();
                        if (result.isOK()) {
                            // The local friend list changes only after the server accepts; it is
                            // then saved and the name redrawn, so the new remark shows without a
                            // refetch.
                            FriendListUtils.setRemark(user, remark);
                            FriendListUtils.saveFriendList(null);
                            showName();
                        } else {
                            toast(result.getMessage());
                        }
                    }
                }).build().execute();
    }
}
