/*
 * Shows one chat conversation and sends text messages into it. The conversation comes from
 * EMChatManager by the chat name extra. refresh clears the unread count, reloads every message
 * into the field the adapter reads and scrolls to the last. It runs on resume, on each new-message
 * broadcast and after a send succeeds. The receiver is live only between onResume and onPause, so
 * messages that arrive while hidden are picked up by the refresh on resume.
 */
package com.meldarix.app.client.property.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.utils.FriendListUtils;
import com.meldarix.app.client.property.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Text chat with one user. Extras: "userId" = the chat user name, UserCommand.class.getName() =
 * the user.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

    private EMConversation conversation;
    /**
     * Replaced wholesale by refresh; the adapter reads this field on every call, so it must be
     * reassigned before notifyDataSetChanged.
     */
    private List<EMMessage> messages = new ArrayList<>();
    private MessageAdapter adapter;
    private ListView listView;
    private EditText input;

    /**
     * Any new-message broadcast triggers a refresh, whoever the message is from. The messages are
     * reloaded from the conversation, not read from the intent.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        UserCommand userCommand = (UserCommand) getIntent().getSerializableExtra(UserCommand.class.getName());
        setTitleBar(FriendListUtils.getDisplayName(userCommand));
        // The "userId" extra must be the chat user name, since it picks the conversation that
        // messages are read from and sent to.
        conversation = EMChatManager.getInstance().getConversation(getIntent().getStringExtra("userId"));
        adapter = new MessageAdapter();
        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        input = (EditText) findViewById(R.id.input);
        findViewById(R.id.submit).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction()));
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    private void refresh() {
        conversation.resetUnreadMsgCount();
        messages = conversation.getAllMessages();
        adapter.notifyDataSetChanged();
        // Scrolls to the newest message; with no messages the position passed is -1.
        listView.setSelection(messages.size() - 1);
    }

    @Override
    public void onClick(View v) {
        String text = input.getText().toString();
        if (!StringUtils.hasText(text)) {
            return;
        }
        // Cleared as soon as the message is handed to the chat client, before the server answers.
        input.setText(R.string.empty);
        // Addressed to the conversation's user name, the same name used to open it.
        EMMessage message = EMMessage.createTxtSendMessage(text, conversation.getUserName());
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                // The send callbacks touch views and the adapter, so both are posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }

            @Override
            public void onError(int code, final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast(error);
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public EMMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is. Its text and gravity are both set below, so nothing
            // stale carries over.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_chat, null);
            }
            EMMessage message = getItem(position);
            TextView textView = (TextView) convertView.findViewById(R.id.message);
            textView.setText(message.getBody().getMessage());
            // Sent messages sit on the right, received ones on the left.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textView.getLayoutParams();
            params.gravity = EMMessage.Direct.SEND == message.direct ? Gravity.RIGHT : Gravity.LEFT;
            textView.setLayoutParams(params);
            return convertView;
        }
    }
}
