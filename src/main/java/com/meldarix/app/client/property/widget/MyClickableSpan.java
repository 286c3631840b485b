/*
 * Draws a text span in the app's blue with no underline and, on click, opens the user detail
 * screen for the span's user.
 */
package com.meldarix.app.client.property.widget;

import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.activity.UserDetailActivity;
import com.meldarix.app.client.property.command.UserCommand;

public class MyClickableSpan extends ClickableSpan {

    private BaseActivity activity;
    private UserCommand userCommand;
    private TextView textView;

    public MyClickableSpan(BaseActivity activity, UserCommand userCommand, TextView textView) {
        this.activity = activity;
        this.userCommand = userCommand;
        this.textView = textView;
    }
    
    @Override
    public void onClick(View widget) {
        // The row's own click, queued by this same tap, is skipped; later taps reach it again.
        textView.setClickable(false);
        textView.post(new Runnable() {
            @Override
            public void run() {
                textView.setClickable(true);
            }
        });
        toUser();
    }

    private void toUser() {
        Intent intent = new Intent(activity, UserDetailActivity.class);
        // The receiving screen must read the id under the UserCommand class name as the key.
        intent.putExtra(UserCommand.class.getName(), userCommand.getId());
        activity.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super applies the default link color and underline first; both are then replaced below.
        super.updateDrawState(ds);
        ds.setColor(activity.getResources().getColor(R.color.ui_font_blue));
        ds.setUnderlineText(false); //去掉下划线
    }

}
