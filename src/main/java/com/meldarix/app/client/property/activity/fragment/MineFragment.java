/*
 * Builds the "mine" page: a header with avatar, nickname, community name, experience bar, score
 * and a verification badge, and a menu of rows that each open another activity. onCreateView
 * inflates and wires the layout once and starts the experience request. onResume then refreshes
 * the reply badge, avatar, user details and score, driven by preference flags and the CurrentUser
 * changed flag. Changing community is a chain: a one-day check, a confirmation dialog,
 * ChangeCommunityActivity returning through onActivityResult, a server update, and logout on
 * success. Binding a phone follows its own result path that sets isBind and swaps the badge image.
 */
package com.meldarix.app.client.property.activity.fragment;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.util.DensityUtil;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.AboutAppActivity;
import com.meldarix.app.client.property.activity.BindPhoneActivity;
import com.meldarix.app.client.property.activity.ChangeCommunityActivity;
import com.meldarix.app.client.property.activity.CheckHouseActivity;
import com.meldarix.app.client.property.activity.DynamicActivity;
import com.meldarix.app.client.property.activity.GalleryActivity;
import com.meldarix.app.client.property.activity.GameActivity;
import com.meldarix.app.client.property.activity.LikesActivity;
import com.meldarix.app.client.property.activity.MyScoreActivity;
import com.meldarix.app.client.property.activity.ProfileActivity;
import com.meldarix.app.client.property.activity.RelationActivity;
import com.meldarix.app.client.property.activity.ServiceActivity;
import com.meldarix.app.client.property.activity.SettingActivity;
import com.meldarix.app.client.property.activity.TaskWallActivity;
import com.meldarix.app.client.property.command.CommunityCommand;
import com.meldarix.app.client.property.command.ExpCommand;
import com.meldarix.app.client.property.command.RelationCommand;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.command.UserScoreCommand;
import com.meldarix.app.client.property.domain.CurrentUser;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.CM;
import com.meldarix.app.client.property.utils.FriendListUtils;
import com.meldarix.app.client.property.utils.LoginUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;
import com.meldarix.app.client.property.widget.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class MineFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set true by a successful bind-phone result or by the experience response, and passed to
     * ProfileActivity as the "bind" extra.
     */
    private boolean isBind;

    /**
     * Assigned in onCreate, so isActive reads the most recently created fragment.
     */
    public static MineFragment instance;
    private ProgressBar exp;
    private TextView expValue;
    private ImageView verification;
    private RelativeLayout header;
    /**
     * Request code that pairs the ChangeCommunityActivity launch in warnCommunityChange with its
     * handling in onActivityResult.
     */
    private static final int REQUEST_COMMUNITY = 2038;

    private Bitmap avatar;
    private TextView score;
    private View mall_go;
    private ImageView score_go;

    public MineFragment() {
    }

    private boolean active;

    protected void refresh() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final int layoutId = R.layout.fragment_mine;

        // A view that already has a parent cannot be added again, so the cached layout is detached
        // before it is reused. On this path none of the setup below runs again.
        if (layout != null) {
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
            return layout;
        } else {
            layout = inflater.inflate(layoutId, container, false);
            initViews(layout);
            this.setOnClickListener();
            this.setIconAndLabels();
            // Marks the user as changed so the first onResume calls initDisplay again and then
            // clears the flag.
            PropertyApplication.currentUser.setChanged(true);

            loadExp();
            initDisplay();
            return layout;
        }
    }

    private void initViews(View layout) {
        if (layout != null) {
            score_go = (ImageView) findViewById(R.id.score_go);
            score_go.setOnClickListener(this);
            mall_go = findViewById(R.id.mall_go);
            mall_go.setOnClickListener(this);
            verification = (ImageView) findViewById(R.id.verification);
            verification.setOnClickListener(this);
            exp = (ProgressBar) findViewById(R.id.exp);
            score = (TextView) findViewById(R.id.score);
            header = (RelativeLayout) findViewById(R.id.header);
            expValue = (TextView) findViewById(R.id.expValue);
            // Pressing the experience bar shows the "experience/upValue" label near the finger,
            // and releasing it hides the label. Returning true consumes the gesture so that
            // ACTION_UP reaches this listener.
            exp.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        float y = event.getRawY();
                        float x = event.getRawX();
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // Offsets the label 100dp left of and 75dp above the raw screen touch
                        // point. For example, at density 2 with a touch at x=500px, the left
                        // margin becomes 500 - 200 = 300px.
                        params.leftMargin = ((int) x) - DensityUtil.dip2px(activity, 100.0F);
                        params.topMargin = ((int) y) - DensityUtil.dip2px(activity, 75.0F);
                        header.updateViewLayout(expValue, params);
                        expValue.setVisibility(View.VISIBLE);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        expValue.setVisibility(View.GONE);
                    }
                    return true;
                }
            });
        }
    }


    private void setOnClickListener() {
        findViewById(R.id.layout_person_information).setOnClickListener(this);
        findViewById(R.id.layout_about_me).setOnClickListener(this);
        findViewById(R.id.layout_likes).setOnClickListener(this);
        findViewById(R.id.layout_dynamics).setOnClickListener(this);
        findViewById(R.id.layout_phone).setOnClickListener(this);
        findViewById(R.id.layout_change_community).setOnClickListener(this);
        findViewById(R.id.layout_about_app).setOnClickListener(this);
        findViewById(R.id.layout_setting).setOnClickListener(this);
        findViewById(R.id.layout_service).setOnClickListener(this);
        findViewById(R.id.layout_game).setOnClickListener(this);
    }

    /**
     * Each menu row shares a sub-layout with icon, label and icon_container children. Each call
     * fills them for one row and tints the row's icon background.
     */
    private void setIconAndLabels() {
        this.setIconAndLabel(R.id.layout_person_information, R.drawable.ui_mine_profile, R.string.label_mine_user_info, R.color.ui_mine_profile);

        this.setIconAndLabel(R.id.layout_about_me, R.drawable.ui_mine_me, R.string.label_mine_related, R.color.ui_mine_me);

        this.setIconAndLabel(R.id.layout_likes, R.drawable.ui_mine_likes, R.string.label_mine_likes, R.color.ui_mine_likes);

        this.setIconAndLabel(R.id.layout_dynamics, R.drawable.ui_mine_dynamics, R.string.label_mine_dynamics, R.color.ui_mine_dynamics);

        this.setIconAndLabel(R.id.layout_phone, R.drawable.ui_mine_phone, R.string.label_mine_phone, R.color.ui_mine_phone);

        this.setIconAndLabel(R.id.layout_change_community, R.drawable.ui_mine_community, R.string.label_mine_change, R.color.ui_mine_community);

        this.setIconAndLabel(R.id.layout_about_app, R.drawable.ui_mine_about, R.string.label_mine_about, R.color.ui_mine_about);

        this.setIconAndLabel(R.id.layout_service, R.drawable.ui_mine_service, R.string.label_mine_service,R.color.ui_mine_service);

        this.setIconAndLabel(R.id.layout_setting, R.drawable.ui_mine_setting, R.string.label_mine_settings, R.color.ui_mine_setting);
        this.setIconAndLabel(R.id.layout_game, R.drawable.ui_mine_game, R.string.label_mine_game, R.color.ui_mine_game);

        // Starts with the related-to-me badge visible; showUnreadReply in onResume then sets it
        // from the stored unread count.
        findViewById(R.id.layout_about_me).findViewById(R.id.update).setVisibility(View.VISIBLE);
    }

    /**
     * color is a color resource id and is resolved before use. The icon_container background must
     * be a GradientDrawable, or the cast throws ClassCastException.
     */
    private void setIconAndLabel(int layoutId, int iconRid, int labelRid, int color) {
        final int resolvedColor = getResources().getColor(color);
        ((ImageView) findViewById(layoutId).findViewById(R.id.icon)).setImageResource(iconRid);
        ((TextView) findViewById(layoutId).findViewById(R.id.label)).setText(labelRid);
        GradientDrawable background = (GradientDrawable) findViewById(layoutId).findViewById(R.id.icon_container).getBackground();
        background.setColor(resolvedColor);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Requires currentUser to have a non-null community, since its name is read directly.
     */
    private void initDisplay() {
        final CurrentUser user = PropertyApplication.currentUser;

        showAvatar();
        String displayName = FriendListUtils.getDisplayName(user);
        ((TextView) findViewById(R.id.nickname)).setText(displayName);

        // Community
        ((TextView) findViewById(R.id.communityName)).setText(user.getCommunity().getName());
    }

    /**
     * The click handler keeps the CurrentUser object captured here and reads its avatar path at
     * click time. It opens GalleryActivity with a one-item path list, index 0, and LOCAL set to
     * false.
     */
    private void showAvatar() {
        final CurrentUser user = PropertyApplication.currentUser;
        ImageView avatarView = (ImageView) findViewById(R.id.avatar);
        activity.getImageLoader().displayImage(StringUtils.getPicturePath(user.getAvatarPath()), avatarView);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, GalleryActivity.class);
                ArrayList<String> paths = CM.getArrayList();
                paths.add(user.getAvatarPath());
                intent.putExtra(Constant.Send.IMAGE_PATHS, paths);
                intent.putExtra(Constant.Send.INDEX, 0);
                intent.putExtra(Constant.Send.LOCAL, false);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        showUnreadReply();
        // The AVATAR_CHANGED flag is reset right after reloading, so the avatar is fetched again
        // only once per change.
        boolean avatarChanged = activity.getPreferences().getBoolean(Constant.Pref.AVATAR_CHANGED, false);
        if (avatarChanged) {
            showAvatar();
            activity.getPreferences().edit().putBoolean(Constant.Pref.AVATAR_CHANGED, false).apply();
        }
        // Refreshes nickname and community only when the user object was flagged as changed, then
        // clears the flag.
        if (PropertyApplication.currentUser.isChanged()) {
            initDisplay();
            PropertyApplication.currentUser.setChanged(false);
        }
        // The score is requested again on every resume.
        loadMyScore();
    }

    /**
     * Requests page 1 of related-to-me items. An OK response resets SHARE_UPDATED with commit,
     * which writes synchronously, unlike the apply used in onResume.
     */
    private void fetchOnlineRelations() {
        final List<BasicNameValuePair> basicNameValuePairs = new ArrayList<>();
        basicNameValuePairs.add(new BasicNameValuePair("page", String.valueOf(1)));
        SubmissionTask<RelationCommand.ListResult> task =
                new SubmissionTask<>(activity, Urls.RELATED_ME, RelationCommand.ListResult.class, basicNameValuePairs, null, new SubmissionTask.OnResponse<RelationCommand.ListResult>() {
                    @Override
                    public void handle(RelationCommand.ListResult command) {
                        boolean hint = false;
                        if (command.isOK()) {
                            PropertyApplication.preferences.edit().putBoolean(Constant.Pref.SHARE_UPDATED, false).commit();
                            List<RelationCommand> relationCommands = command.getData();
                            if (relationCommands == null || relationCommands.size() <= 0) {
                            } else {
                            }
                        }

                        findViewById(R.id.layout_about_me).findViewById(R.id.update)
                                .setVisibility(hint ? View.VISIBLE : View.GONE);
                    }
                }, true);
        task.execute();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_person_information: {
                Intent intent = new Intent(activity, ProfileActivity.class);
                // isBind is read when the row is clicked, so it reflects whichever of loadExp or
                // the bind-phone result last set it.
                intent.putExtra("bind", isBind);
                startActivity(intent);
                break;
            }

            case R.id.layout_about_me: {
                Intent intent = new Intent(activity, RelationActivity.class);
                startActivity(intent);
                break;
            }

            case R.id.layout_likes:
                startActivity(new Intent(activity, LikesActivity.class));
                break;

            case R.id.layout_dynamics:
                startActivity(new Intent(activity, DynamicActivity.class));
                break;

            case R.id.layout_phone: {
                Intent intent = new Intent(activity, BindPhoneActivity.class);
                // Request code 9527 is matched in onActivityResult to mark the phone as bound.
                startActivityForResult(intent, 9527);
                break;
            }

            case R.id.layout_change_community:
                changeCommunity();
                break;

            case R.id.layout_setting: {
                Intent intent = new Intent(activity, SettingActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.layout_service:
                startActivity(new Intent(activity, ServiceActivity.class));
                break;

            case R.id.layout_game:
                startActivity(new Intent(activity, GameActivity.class));
                break;
            case R.id.layout_about_app: {
                Intent intent = new Intent(activity, AboutAppActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.score_go:
                startActivity(new Intent(activity, TaskWallActivity.class));
                break;
            case R.id.mall_go:
                startActivity(new Intent(activity, MyScoreActivity.class));
                break;
            case R.id.verification:
                // Passes the current user's status under HOUSE_STATUS.
                startActivity(new Intent(activity, CheckHouseActivity.class).putExtra(Constant.Send.HOUSE_STATUS, PropertyApplication.currentUser.getStatus()));
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
    }

    public static boolean isActive() {
        return instance != null && instance.active;
    }

    /**
     * No recorded change lets the user go straight to the confirmation dialog. A change within one
     * day, as judged by TimeUtil.withinOneDay, only shows a toast. Otherwise the dialog is shown.
     */
    private void changeCommunity() {
        Date lastCommunityChange = PropertyApplication.currentUser.getLastCommunityChange();
        if (lastCommunityChange == null) {
            warnCommunityChange();
        } else {
            if (TimeUtil.withinOneDay(lastCommunityChange)) {
                activity.toast(R.string.warn_change_community);
            } else {
                warnCommunityChange();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The two request codes are checked independently; any other code or a non-OK result is
        // ignored. The chosen community comes back as a serializable extra keyed by the
        // CommunityCommand class name.
        if (requestCode == REQUEST_COMMUNITY && resultCode == Activity.RESULT_OK) {
            CommunityCommand command = (CommunityCommand) data.getSerializableExtra(
                    CommunityCommand.class.getName());
            changeCommunity(command);
        }
        if (requestCode == 9527 && resultCode == Activity.RESULT_OK) {
            verification.setImageResource(R.drawable.ui_bind_complete);
            isBind = true;
        }
    }

    private void changeCommunity(CommunityCommand command) {
        // IDs are compared with equals. Picking the current community shows the
        // warn_same_community message with the community name formatted in, and nothing is sent to
        // the server.
        if (PropertyApplication.currentUser.getCommunity().getCommunityId().equals(command.getCommunityId())) {
            activity.toast(String.format(getString(R.string.warn_same_community), command.getName()));
        } else {
            submitCommunityToServer(command);
        }
    }

    /**
     * The positive button starts ChangeCommunityActivity for REQUEST_COMMUNITY; the negative
     * button has no listener, so it only closes the dialog.
     */
    private void warnCommunityChange() {
        final MessageDialog dialog = new MessageDialog.Builder(activity)
                .setTitle(R.string.label_mine_change)
                .setText(R.string.warn_change_community_dialog)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 跳转到小区选择页面
                        Intent intent = new Intent(activity, ChangeCommunityActivity.class);
                        startActivityForResult(intent, REQUEST_COMMUNITY);
                    }
                })
                .setNegativeButton("取消", null)
                .create();

        // Showing is posted to the decor view's message queue, so it runs after the current UI
        // work on that thread finishes.
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    private void submitCommunityToServer(final CommunityCommand command) {
        final List<BasicNameValuePair> params = new ArrayList<>();
        // The progress dialog stays up until the response callback dismisses it.
        showProgressDialog();

        params.add(new BasicNameValuePair("communityId", String.valueOf(command.getCommunityId())));
        SubmissionTask<UserCommand.ItemResult> task =
                new SubmissionTask<>(activity, Urls.USER_INFO_UPDATE, UserCommand.ItemResult.class,
                        params, null, new SubmissionTask.OnResponse<UserCommand.ItemResult>() {
                    @Override
                    public void handle(UserCommand.ItemResult result) {
                        dismissProgressDialog();
                        handleChangeResult(result);
                    }
                }, true);
        task.execute();
    }

    /**
     * On success the user is logged out through LoginUtils. On failure the server's message is
     * shown as a toast.
     */
    private void handleChangeResult(HttpModel result) {
        if (result.isOK()) {
            LoginUtils.logout(activity, true);
        } else {
            dismissProgressDialog();
            activity.toast(result.getMessage());
        }
    }

    public void showUnreadReply() {
        // The unread count comes from preferences, defaulting to 0. A positive count is shown as
        // the badge text, and otherwise the badge is hidden.
        int unreadReply = activity.getPreferences().getInt(Constant.Pref.UNREAD_REPLY, 0);
        final TextView label = (TextView) findViewById(R.id.layout_about_me).findViewById(R.id.update);
        if (unreadReply > 0) {
            label.setVisibility(View.VISIBLE);
            label.setText(String.valueOf(unreadReply));
        } else {
            label.setVisibility(View.GONE);
        }
    }

    private void loadExp() {
        new SubmissionTask.Builder<ExpCommand.ExpCommandResult>(activity)
                .setUrl(Urls.EXP_URL)
                .setClass(ExpCommand.ExpCommandResult.class)
                .setOnResponse(new SubmissionTask.OnResponse<ExpCommand.ExpCommandResult>() {
                    @Override
                    public void handle(ExpCommand.ExpCommandResult expCommandResult) {
                        // Updates the view only when data was returned. isShow chooses the bound
                        // or unbound badge and sets isBind when true. The bar's max is upValue and
                        // its progress is experience, so 30 and 100 give a bar at 30% and the
                        // label "30/100".
                        if (expCommandResult.isDataReturned()) {
                            if(expCommandResult.getData().isShow){
                                verification.setImageResource(R.drawable.ui_bind_complete);
                                isBind = true;
                            }else{
                                verification.setImageResource(R.drawable.ui_bind_uncomplete);
                            }
                            exp.setMax(expCommandResult.getData().upValue);
                            exp.setProgress(expCommandResult.getData().experience);
                            expValue.setText(expCommandResult.getData().experience+"/"+expCommandResult.getData().upValue);
                        }

                    }
                })
                .build()
                .execute();
    }

    private void loadMyScore() {
        new SubmissionTask.Builder<UserScoreCommand.ItemResult>(activity)
                .setClass(UserScoreCommand.ItemResult.class)
                .setUrl(Urls.USER_SCORE)
                .setOnResponse(new SubmissionTask.OnResponse<UserScoreCommand.ItemResult>() {
                    @Override
                    public void handle(UserScoreCommand.ItemResult itemResult) {
                        // The score text changes only when data was returned; otherwise the
                        // previous value stays.
                        if (itemResult.isDataReturned()) {
                            score.setText(itemResult.getData().score);
                        }
                    }
                })
                .build()
                .execute();
    }

    /**
     * Callback contract for receiving the community the user switched to.
     */
    public interface OnCommunityChangeListener {
        void onCommunityChanged(CommunityCommand cmd);
    }
}
