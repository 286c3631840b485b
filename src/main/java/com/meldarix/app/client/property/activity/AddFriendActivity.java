/*
 * Shows the add-friend screen: a search entry plus one tile per ThirdParty entry, each styled from
 * its enum values and handled by view id in onClick. The phone tile opens the contacts screen with
 * a false flag. The suggest tile opens it with a true flag after a one-time consent dialog. The
 * chat tiles share an invite text through ShareSDK when the target app is installed, and share
 * results come back to this activity's listener methods.
 */
package com.meldarix.app.client.property.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.UserBaseAdapter;
import com.meldarix.app.client.property.domain.ShareApp;
import com.meldarix.app.client.property.utils.AppUtils;
import com.meldarix.app.client.property.utils.InviteCodeFactory;
import com.meldarix.app.client.property.widget.dialog.MessageDialog;

import java.util.HashMap;

public class AddFriendActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener {

    /**
     * Each entry ties a tile's container view id to its background color, icon and label
     * resources; setIcons walks every entry, so a new entry needs a matching container in the
     * layout.
     */
    private enum ThirdParty {
        phone(R.id.phone, R.color.phone_bg, R.drawable.ui_phone_trasparent, R.string.third_phone),
        wechat(R.id.wechat, R.color.wechat_bg, R.drawable.ui_wechat_trasparent, R.string.third_wechat),
        qq(R.id.qq, R.color.qq_bg, R.drawable.ui_qq_trasparent, R.string.third_qq),
        weibo(R.id.weibo, R.color.weibo_bg, R.drawable.ui_weibo_transparent, R.string.third_weibo),
        suggest(R.id.suggest, R.color.suggest_bg, R.drawable.ui_friend_trasparent, R.string.label_suggest_friend),
        ;

        int containerId;
        int backgroundColor;
        int iconRid;
        int labelRid;

        ThirdParty(int containerId, int backgroundColor, int iconRid, int labelRid) {
            this.containerId = containerId;
            this.backgroundColor = backgroundColor;
            this.iconRid = iconRid;
            this.labelRid = labelRid;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        setTitleBar(false, R.string.activity_title_add_friend, RightAction.NONE, -1, null);
        findViewById(R.id.search).setOnClickListener(this);
        findViewById(R.id.title_bar_divider).setVisibility(View.GONE);
        setIcons();
    }

    private void setIcons() {
        for (ThirdParty thirdParty : ThirdParty.values()) {
            View container = findViewById(thirdParty.containerId);
            container.setOnClickListener(this);
            int color = getResources().getColor(thirdParty.backgroundColor);
            container.findViewById(R.id.background).setBackgroundColor(color);
            ((ImageView) container.findViewById(R.id.icon)).setImageResource(thirdParty.iconRid);
            String label = getString(thirdParty.labelRid);
            // Every tile except suggest wraps its name in the add-friend format string; suggest
            // shows its label unchanged.
            if (ThirdParty.suggest != thirdParty) {
                label = getString(R.string.label_add_friend, label);
            }
            ((TextView) container.findViewById(R.id.label)).setText(label);
        }
    }

    @Override
    public void onClick(View v) {
        if (R.id.search == v.getId()) {
            search();
        } else if (R.id.suggest == v.getId()) {
            warnContact();
        } else if (R.id.phone == v.getId()) {
            phone(false);
        } else if (R.id.qq == v.getId()) {
            invite(ShareApp.tencent_qq);
        } else if (R.id.wechat == v.getId()) {
            invite(ShareApp.wechat);
        } else if (R.id.weibo == v.getId()) {
            invite(ShareApp.weibo);
        }
    }

    /**
     * The three share callbacks are empty, so success, failure and cancel all leave the screen as
     * it is.
     */
    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {

    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {

    }

    @Override
    public void onCancel(Platform platform, int action) {

    }

    /**
     * If the target app is not installed, a toast names it and nothing is shared. Otherwise a
     * plain-text invite is sent through the platform ShareSDK returns for that app; the text holds
     * the app name, download address and the user's invite code.
     */
    private void invite(ShareApp shareApp) {
        boolean installed = AppUtils.appInstalledOrNot(shareApp.getPackageName(), this);
        if (!installed) {
            String appName = getString(shareApp.getAppNameRid());
            String text = getString(R.string.warn_app_not_install, appName);
            toast(text);
        } else {
            String inviteCode = InviteCodeFactory.code(Long.parseLong(PropertyApplication.currentUser.getId()));
            String textBody = getString(R.string.text_invite, getString(R.string.app_name),
                    getString(R.string.apk_address), inviteCode);
            Platform.ShareParams shareParams = new Platform.ShareParams();
            shareParams.setShareType(Platform.SHARE_TEXT);
            shareParams.setText(textBody);
            Platform platform = ShareSDK.getPlatform(shareApp.getPlatformName());
            // Registered before share so that the result callbacks reach this activity.
            platform.setPlatformActionListener(this);
            platform.share(shareParams);
        }
    }

    private void phone(boolean includePhone) {
        Intent intent = new Intent(this, MobileContactsActivity.class);
        // The flag is sent under the Boolean class name as its key, so the contacts screen must
        // read it with the same key.
        intent.putExtra(Boolean.class.getName(), includePhone);
        startActivity(intent);
    }

    /**
     * Consent is saved in preferences the first time the dialog's positive button is pressed, so
     * later taps go straight to the contacts screen; the negative button only closes the dialog.
     */
    private void warnContact() {
        boolean readContactPermitted = getPreferences().getBoolean(Constant.Pref.READ_CONTACT_PERMITTED, false);
        if (readContactPermitted) {
            phone(true);
        } else {
            String info = getString(R.string.warn_mobile_contact, getString(R.string.app_name));
            final MessageDialog dialog = new MessageDialog.Builder(this).setTitle(R.string.dialog_title_notice).setText
                    (info).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    getPreferences().edit().putBoolean(Constant.Pref.READ_CONTACT_PERMITTED, true).apply();
                    phone(true);
                }
            }).setNegativeButton("取消", null).create();
            // Showing is posted to the UI thread's queue, so the dialog opens after the current
            // click handling returns.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
    }

    private void search() {
        Intent intent = new Intent(this, UserListActivity.class);
        // The mode enum is sent under its class name as key and puts the list screen in search
        // mode.
        intent.putExtra(UserBaseAdapter.Mode.class.getName(), UserBaseAdapter.Mode.search);
        startActivity(intent);
    }
}
