/*
 * Lets the user toggle two share-visibility settings for one other user, whose id arrives in the
 * intent. One setting stops that user seeing the user's shares; the other hides that user's
 * shares. The blacklist is read from a cached preference string, or fetched from the server when
 * the cache is empty. A toggle flips local state only after the server confirms it. onPause writes
 * the edited copy back to the cache when it no longer equals the original.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.os.Bundle;
import android.view.View;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.BlacklistCommand;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.BlacklistUtils;
import com.meldarix.app.client.property.utils.StringUtils;

import java.util.List;

public class ShareAuthorizeActivity extends BaseActivity implements View.OnClickListener {

	private String userId;
	private boolean blocked;
	private boolean ignored;
	/**
	 * The copy that toggles change; onPause compares it with originBlacklist to decide whether the
	 * cache needs rewriting.
	 */
	private BlacklistCommand editBlacklist;
	private BlacklistCommand originBlacklist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = getIntent().getStringExtra(UserCommand.class.getName());
		setContentView(R.layout.activity_share_authorize);
		setTitleBar(R.string.activity_title_share_authorize);
		findViewById(R.id.check_block).setOnClickListener(this);
		findViewById(R.id.check_ignore).setOnClickListener(this);
		// An empty or missing cache string means the blacklist has to be fetched first.
		String blacklist = getPreferences().getString(Constant.Pref.SHARE_BLACKLIST, "");
		if (!StringUtils.hasText(blacklist)) {
            // Empty placeholders let onPause run even if the fetch has not answered yet.
            originBlacklist = new BlacklistCommand();
            editBlacklist = new BlacklistCommand(originBlacklist);
			fetchBlacklist();
		} else {
            // The cached string is parsed back with the same BlacklistUtils format that
            // composeBlacklistString writes.
            originBlacklist = BlacklistUtils.decomposeBlacklistString(blacklist);
            editBlacklist = new BlacklistCommand(originBlacklist);
			initDisplay();
		}
	}

	/**
	 * Shows each setting as on when the user id is in the matching list: notSeeMeIds for block and
	 * myNotSeeIds for ignore.
	 */
	private void initDisplay() {
        blocked = editBlacklist.getNotSeeMeIds().contains(userId);
        ignored = editBlacklist.getMyNotSeeIds().contains(userId);
		findViewById(R.id.check_block).setSelected(blocked);
		findViewById(R.id.check_ignore).setSelected(ignored);
	}

	@Override
	public void onClick(View v) {
		if (R.id.check_block == v.getId()) {
			blockShare();
		} else if (R.id.check_ignore == v.getId()) {
			ignoreShare();
		}
	}

	/**
	 * 获取屏蔽列表
	 */
	private void fetchBlacklist() {
		new SubmissionTask.Builder<BlacklistCommand.ItemResult>(this).setUrl(Urls.SHARE_BLACKLIST)
				.setClass(BlacklistCommand.ItemResult.class).setNeedToken(true)
				.setOnResponse(new SubmissionTask.OnResponse<BlacklistCommand.ItemResult>() {

					@Override
					public void handle(BlacklistCommand.ItemResult result) {
						if (result.isOK()) {
							// The fetched data replaces only editBlacklist and is cached at once,
							// while originBlacklist stays empty.
							editBlacklist = result.getData();
                            String blackList = BlacklistUtils.composeBlacklistString(editBlacklist);
                            getPreferences().edit().putString(Constant.Pref.SHARE_BLACKLIST, blackList).apply();
							initDisplay();
						} else {
							toast(result.getMessage());
							// The content is hidden on failure, so the toggles can't be used
							// without a known starting state.
							findViewById(R.id.content).setVisibility(View.INVISIBLE);
						}
					}
				}).build().execute();
	}

	/**
	 * 不让他看我的微博
	 */
	private void blockShare() {
		progressDialog.show();
		// isSee is the reverse of the current state: while blocked it sends "true", which asks to
		// let the user see again, and the reverse.
		new SubmissionTask.Builder<HttpModel>(this).setParams("userId", String.valueOf(userId)).setParams("isSee", String.valueOf(!blocked))
				.setUrl(Urls.SHARE_BLOCK).setClass(HttpModel.class)
				.setNeedToken(true).setOnResponse(new SubmissionTask.OnResponse<HttpModel>() {

					@Override
					public void handle(HttpModel result) {
						progressDialog.dismiss();
						if (result.isOK()) {
							handleBlockResult();
						} else {
							toast(result.getMessage());
						}
					}
				}).build().execute();
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Uses apply, so the write to preferences finishes in the background after the screen
        // pauses.
        if (!originBlacklist.equals(editBlacklist)) {
            String blacklist = BlacklistUtils.composeBlacklistString(editBlacklist);
            getPreferences().edit().putString(Constant.Pref.SHARE_BLACKLIST, blacklist).apply();
        }
    }

    /**
	 * 屏蔽他的微博
	 */
	private void ignoreShare() {
		progressDialog.show();
		new SubmissionTask.Builder<HttpModel>(this).setParams("userId", String.valueOf(userId)).setParams("isSee", String.valueOf(!ignored))
				.setUrl(Urls.SHARE_IGNORE).setClass(HttpModel.class)
				.setNeedToken(true).setOnResponse(new SubmissionTask.OnResponse<HttpModel>() {

					@Override
					public void handle(HttpModel result) {
						progressDialog.dismiss();
						if (result.isOK()) {
							handleIgnoreResult();
						} else {
							toast(result.getMessage());
						}
					}
				}).build().execute();
	}

	/**
	 * Runs only after the server confirms. It flips the flag and keeps notSeeMeIds in step, adding
	 * or removing the id at most once, so duplicates never build up.
	 */
	private void handleBlockResult() {
		blocked = !blocked;
		findViewById(R.id.check_block).setSelected(blocked);
        List<String> blockUserIdList = editBlacklist.getNotSeeMeIds();
        // The contains checks mean a list that already matches the new state is left as it is.
        if (blocked && !blockUserIdList.contains(userId)) {
            blockUserIdList.add(userId);
        } else if (!blocked && blockUserIdList.contains(userId)) {
            blockUserIdList.remove(userId);
        }
	}

	private void handleIgnoreResult() {
		ignored = !ignored;
		findViewById(R.id.check_ignore).setSelected(ignored);
        List<String> ignoreUserIdList = editBlacklist.getMyNotSeeIds();
        if (ignored && !ignoreUserIdList.contains(userId)) {
            ignoreUserIdList.add(userId);
        } else if (!ignored && ignoreUserIdList.contains(userId)) {
            ignoreUserIdList.remove(userId);
        }
	}
}
