/*
 * Drives the entry screen: a four-page guide pager with dot indicators, three third-party login
 * tiles (QZone, Sina Weibo, WeChat) through ShareSDK, a phone login tile and a register link. A
 * third-party login either reuses a valid cached platform session or asks the platform for the
 * user's profile. The ShareSDK callbacks copy that profile into the shared current user, save it
 * and post a message to handleMessage, which finishes the login through LoginUtils. The
 * thirdPartyUnhandled flag links authorize, the callbacks and onResume so the progress dialog
 * comes back while a result is still pending.
 */
package com.meldarix.app.client.property.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.GuidePageAdapter;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.domain.CurrentUser;
import com.meldarix.app.client.property.domain.ShareApp;
import com.meldarix.app.client.property.utils.AppUtils;
import com.meldarix.app.client.property.utils.ConnectUtil;
import com.meldarix.app.client.property.utils.LoginUtils;
import com.meldarix.app.client.property.utils.StringUtils;

import java.util.HashMap;

public class EntryActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
		Handler.Callback, PlatformActionListener {

	/**
	 * Message codes read by handleMessage; the auth-cancel, auth-error and auth-complete codes are
	 * posted from the ShareSDK callbacks.
	 */
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	/**
	 * The application-wide current user object itself, filled in place with the login type and
	 * third-party profile, so other screens see the same changes.
	 */
	private CurrentUser userCommand;
	private GuidePageAdapter adapter;
	/**
	 * Fixed at four entries, matched to dot1 to dot4 in guide(); a page index of four or more
	 * leaves every dot unfocused.
	 */
	private View[] dots = new View[4];


	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ShareSDK is initialised before any platform lookup in onClick or authorize.
        ShareSDK.initSDK(this);
        userCommand = PropertyApplication.currentUser;
        // Runs before the layout is set; finish() only schedules closing, so the rest of onCreate
        // still builds the screen.
        checkStatus();
        setContentView(R.layout.activity_entry);
        guide();
        entry();
        findViewById(R.id.action_register).setOnClickListener(this);
        // Lets the user dismiss the dialog shown while waiting for a third-party result.
        progressDialog.setCancellable(true);
    }

	private void checkStatus() {
		// Both conditions are needed: a logged-in user whose registration stopped before step two
		// stays here, and a missing preference counts as step zero.
		int registerStep = getPreferences().getInt(Constant.Pref.REGISTER_STEP, Constant.REGISTER_STEP_ZERO);
		if (PropertyApplication.authentication.isLoggedIn()
				&& Constant.REGISTER_STEP_TWO == registerStep) {
			goActivity(MainActivity.class);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set by authorize and cleared by each callback; onPause dismissed the dialog, so
		// returning from the platform's login screen before a callback arrives shows it again.
		if (thirdPartyUnhandled) {
			showProgressDialog();
		}
	}

	private void entry() {
		setEntry(R.id.entry_weibo, R.drawable.ui_share_weibo, R.drawable.ui_weibo_transparent, R.string.entry_weibo);
		setEntry(R.id.entry_qq, R.drawable.ui_share_qq, R.drawable.ui_qq_trasparent, R.string.entry_qq);
		setEntry(R.id.entry_wechat, R.drawable.ui_share_wechat, R.drawable.ui_wechat_trasparent, R.string.entry_wechat);
		setEntry(R.id.entry_phone, R.drawable.ui_share_phone, R.drawable.ui_phone_trasparent, R.string.entry_phone);
	}

	/**
	 * Wires one login tile: the tile gets the click, and its icon_container, icon and label
	 * children get the given background, image and text.
	 */
	private void setEntry(int layoutId, int backgroundRid, int iconRid, int labelRid) {
		View entry = findViewById(layoutId);
		entry.setOnClickListener(this);

		entry.findViewById(R.id.icon_container).setBackgroundResource(backgroundRid);
		((ImageView) entry.findViewById(R.id.icon)).setImageResource(iconRid);
		((TextView) entry.findViewById(R.id.label)).setText(labelRid);
		((TextView) entry.findViewById(R.id.label)).setTextColor(getResources().getColor(R.color.ui_font_c));
	}

	private void guide() {
		dots[0] = findViewById(R.id.dot1);
		dots[1] = findViewById(R.id.dot2);
		dots[2] = findViewById(R.id.dot3);
		dots[3] = findViewById(R.id.dot4);
		adapter = new GuidePageAdapter(this);
		ViewPager viewPager = (ViewPager) findViewById(R.id.guide_page_view);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		// ViewPager does not report the initial page, so this marks the first dot focused before
		// any swipe.
		this.onPageSelected(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		dismissProgressDialog();
	}

	@Override
	public void onPageSelected(int position) {
		// Exactly the dot at position is focused; for position 2, dot3 gets the focused drawable
		// and the other three the normal one.
		for (int i = 0; i < dots.length; i++) {
			View dot = dots[i];
			if (i == position) {
				dot.setBackgroundResource(R.drawable.ui_block_focused);
			} else {
				dot.setBackgroundResource(R.drawable.ui_block_normal);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onClick(View v) {
		if (R.id.entry_qq == v.getId()) {
			// Each third-party branch checks connectivity first and only then records the login
			// type that prepareForLogin and handleMessage read.
			if (!ConnectUtil.isActive(context)) {
				toast(R.string.toast_network_error);
			} else {
				userCommand.setLoginType(UserCommand.LoginType.TENCENT_QQ);
				authorize(ShareSDK.getPlatform(this, QZone.NAME));
			}
		} else if (R.id.entry_weibo == v.getId()) {
			if (!ConnectUtil.isActive(context)) {
				toast(R.string.toast_network_error);
			} else {
				userCommand.setLoginType(UserCommand.LoginType.SINA_BLOG);
				authorize(ShareSDK.getPlatform(this, SinaWeibo.NAME));
			}
		} else if (R.id.entry_wechat == v.getId()) {
			if (!ConnectUtil.isActive(context)) {
				toast(R.string.toast_network_error);
			} else if (AppUtils.appInstalledOrNot("com.tencent.mm", this)) {
				userCommand.setLoginType(UserCommand.LoginType.WECHAT);
				authorize(ShareSDK.getPlatform(this, Wechat.NAME));
			} else {
				String toast = String.format(getString(R.string.warn_app_not_install),
						getString(ShareApp.wechat.getLabelRid()));
				toast(toast);
			}
		} else if (R.id.entry_phone == v.getId()) {
			goActivity(LoginActivity.class);
		} else if (R.id.action_register == v.getId()) {
            register();
		}
	}

    private void register() {
        goActivity(RegisterStep1Activity.class);
    }

    private boolean thirdPartyUnhandled;

	//第三方登录
	private void authorize(Platform plat) {
		// If the platform already holds a valid session with a user id, and the saved user and
		// avatar are that platform user's from an earlier run, log in with the cached data and skip
		// the user-info request.
		if (plat.isValid()) {
			String userId = plat.getDb().getUserId();
			if (!TextUtils.isEmpty(userId) && userId.equals(userCommand.getMobile())
					&& !TextUtils.isEmpty(userCommand.getThirdPartyAvatar())) {
				LoginUtils.LoginInfo loginInfo = LoginUtils.LoginInfo.getLoginInfo(userCommand);
				LoginUtils.loginThirdPartyUser(this, loginInfo, true);
				return;
			}
		}

		plat.setPlatformActionListener(this);
		plat.SSOSetting(false);
		// showUser(null) asks the platform for the authorised user's own profile; the answer
		// arrives in onComplete, onError or onCancel with ACTION_USER_INFOR.
		plat.showUser(null);
        thirdPartyUnhandled = true;
	}

	private void prepareForLogin(Platform platform, HashMap<String, Object> res) {
		// The platform user id goes into the mobile field; authorize compares the two on later
		// runs to reuse the session.
		userCommand.setMobile(platform.getDb().getUserId());
		userCommand.setNickname(platform.getDb().getUserName());
		String gender = platform.getDb().getUserGender();
		// Only "m" in either case maps to male; null, empty or any other value becomes female.
		if (gender != null && gender.toLowerCase().equals("m")) {
			userCommand.setGender(UserCommand.Gender.MALE);
		} else {
			userCommand.setGender(UserCommand.Gender.FEMALE);
		}
		if (UserCommand.LoginType.TENCENT_QQ == userCommand.getLoginType()) {
			// For QQ the avatar comes from the raw response, preferring figureurl_qq_2 and falling
			// back to figureurl_qq_1 when the larger one has no text; other platforms use the
			// stored icon.
			String smallIcon = (String) res.get("figureurl_qq_1");
			String largeIcon = (String) res.get("figureurl_qq_2");
			userCommand.setThirdPartyAvatar(StringUtils.hasText(largeIcon) ? largeIcon : smallIcon);
		} else {
			userCommand.setThirdPartyAvatar(platform.getDb().getUserIcon());
		}
		// Saved before the login message is posted, so the cached-session check in authorize can
		// find the id and avatar on a later run.
		getPropertyApplication().saveCurrentUser();
	}

	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		dismissProgressDialog();
        thirdPartyUnhandled = false;
		// Only the user-info action continues the login; any other action just clears the dialog
		// and the flag.
		if (action == Platform.ACTION_USER_INFOR) {
			prepareForLogin(platform, res);
			// The toast and the LoginUtils login run in handleMessage, reached through UIHandler
			// rather than inside this callback.
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
		}
	}

	public void onError(Platform platform, int action, Throwable t) {
		dismissProgressDialog();
        thirdPartyUnhandled = false;
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
	}

	public void onCancel(Platform platform, int action) {
		dismissProgressDialog();
        thirdPartyUnhandled = false;
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}

	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_USERID_FOUND: {
			Toast.makeText(this, R.string.userid_found, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_LOGIN: {
			String text = getString(R.string.logining, msg.obj);
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_AUTH_CANCEL: {
			Toast.makeText(this, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_AUTH_ERROR: {
			Toast.makeText(this, R.string.auth_error, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_AUTH_COMPLETE: {
			Toast.makeText(this, R.string.auth_complete, Toast.LENGTH_SHORT).show();
			// Builds the login from the current user filled by prepareForLogin, the same call
			// authorize makes for a cached session.
			LoginUtils.LoginInfo loginInfo = LoginUtils.LoginInfo.getLoginInfo(userCommand);
			LoginUtils.loginThirdPartyUser(this, loginInfo, true);
		}
			break;
		}
		return false;
	}
}
