/*
 * Shows notification toggles, each stored as a boolean preference, and a logout button. Switch
 * rows are built by pairing the settings_items string array with a fixed key array by index. A tap
 * flips the value, writes it straight to preferences and, for sound and vibration, copies it into
 * the chat SDK's EMChatOptions. Logout first asks for confirmation in a dialog.
 */
package com.meldarix.app.client.property.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.SettingsAdapter;
import com.meldarix.app.client.property.ui.value.SettingItem;
import com.meldarix.app.client.property.utils.LoginUtils;
import com.meldarix.app.client.property.widget.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private SettingsAdapter adapter;
	private ListView listView;
    private EMChatOptions chatOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitleBar(R.string.activity_title_settings);
		findViewById(R.id.btn_forward).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list_view);
		String[] items = getResources().getStringArray(R.array.settings_items);
        // Keys must be in the same order as the settings_items strings, because row i takes its
        // label from items[i] and its key from keys[i].
        String[] keys = new String[]{Constant.Pref.SETTING_NOTIFY,
                Constant.Pref.SETTING_SOUND, Constant.Pref.SETTING_VIBRATE};
		List<SettingItem> data = new ArrayList<>();
		for (int i = 0; i < items.length; i++) {
			SettingItem item = new SettingItem();
			item.setContent(items[i]);
            item.setPrefKey(keys[i]);
            // The no-disturb key defaults to off when nothing is stored yet; every other key
            // defaults to on.
            if (keys[i].equals(Constant.Pref.SETTING_NO_DISTURB)) {
                item.setOn(getPreferences().getBoolean(item.getPrefKey(), false));
            } else {
			    item.setOn(getPreferences().getBoolean(item.getPrefKey(), true));
            }
			data.add(item);
		}
		adapter = new SettingsAdapter(this, data, this);
		listView.setAdapter(adapter);
        chatOptions = EMChatManager.getInstance().getChatOptions();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SettingItem item = (SettingItem) buttonView.getTag();
		// Written with commit, so the value is saved before the method returns; the item is read
		// from the button's tag.
		getPreferences().edit().putBoolean(item.getPrefKey(), isChecked).commit();
	}

	@Override
	public void onClick(View v) {
		if (R.id.btn_forward == v.getId()) {
			warnLogout();
		} else if (R.id.check == v.getId()) {
			SettingItem item = (SettingItem) v.getTag();
			// The item changes in place, then is saved and redrawn, so the stored value, the row
			// and the item always agree.
			item.setOn(!item.isOn());
            getPreferences().edit().putBoolean(item.getPrefKey(), item.isOn()).commit();
			adapter.update(item);
            // Only sound and vibrate are copied to the chat options; the notify key is saved in
            // preferences only.
            if (Constant.Pref.SETTING_SOUND.equals(item.getPrefKey())) {
                chatOptions.setNoticeBySound(item.isOn());
            } else if (Constant.Pref.SETTING_VIBRATE.equals(item.getPrefKey())) {
                chatOptions.setNoticedByVibrate(item.isOn());
            }
		}
	}

	private void warnLogout() {
		final MessageDialog dialog = new MessageDialog.Builder(context).setTitle(R.string.dialog_title_logout)
				.setText(R.string.dialog_logout_message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginUtils.logout(SettingActivity.this, false);
					}
				}).setNegativeButton("取消", null).create();
		// Posting to the decor view puts show() on the UI message queue, so it runs after the
		// current click has been handled.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
	}
}
