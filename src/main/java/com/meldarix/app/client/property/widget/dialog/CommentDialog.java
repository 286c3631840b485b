/*
 * Builds a comment-input dialog that fills the screen width and sits at the bottom edge. The
 * Builder stores a hint and a SendListener. create() inflates the layout and adds a TextWatcher
 * that turns the send button on or off after each edit. On send, the dialog is dismissed and the
 * content goes to the listener only when StringUtils.hasText accepts it. create() reads the
 * builder fields once, so set them before calling it.
 */
package com.meldarix.app.client.property.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.utils.StringUtils;

public class CommentDialog extends Dialog {
    public CommentDialog(Context context) {
        super(context);
    }

    public CommentDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Enables the send button after each edit when the field's current text passes
     * StringUtils.hasText, and disables it otherwise.
     */
    private static class InputTextChange implements TextWatcher {

        private EditText input;

        private View button;

        public InputTextChange(EditText input, View button) {
            this.input = input;
            this.button = button;
        }

        /**
         * Only the after-change callback does anything; the other two TextWatcher callbacks are
         * left empty.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the text back from the field, so the check always sees the whole current
            // content.
            String content = input.getText().toString();
            button.setEnabled(StringUtils.hasText(content));
        }
    }

    public static class Builder {
        private Context context;
        private String hint;
        private SendListener sendListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(SendListener sendListener) {
            this.sendListener = sendListener;
            return this;
        }

        /**
         * Resolves the string resource when this is called, so the context must be able to load
         * resources at that point.
         */
        public Builder setHint(int hintRid) {
            hint = context.getString(hintRid);
            return this;
        }
        public Builder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        /**
         * Builds the dialog from the builder's current state; setters called afterwards do not
         * change a dialog that already exists.
         */
        public CommentDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final CommentDialog dialog = new CommentDialog(context, R.style.CommentDialog);
            dialog.setCancelable(true);
            View layout = inflater.inflate(R.layout.dialog_comment, null);
            final EditText input = (EditText) layout.findViewById(R.id.input);
            View sendButton = layout.findViewById(R.id.send);
            input.setHint(hint);
            // The button state changes only on edits, so until the first keystroke it keeps
            // whatever enabled state the layout gives it.
            input.addTextChangedListener(new InputTextChange(input, sendButton));
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first, so the dialog closes even for blank input; blank content is
                    // only logged and never reaches the listener.
                    dialog.dismiss();
                    String content = input.getText().toString();
                    if (StringUtils.hasText(content)) {
                        sendListener.send(content);
                    }else{
                        Log.d("debug","content empty");
                    }
                }
            });
            dialog.setContentView(layout);

            Window dialogWindow = dialog.getWindow();
            WindowManager m = dialogWindow.getWindowManager();
            Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
            WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            // Sets the width to the full display width in pixels; the height is left as the window
            // attributes give it.
            p.width = d.getWidth(); // 宽度填满全屏
            dialogWindow.setAttributes(p);
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            return dialog;
        }
    }

    /**
     * Receives the sent text, and only after StringUtils.hasText has accepted it.
     */
    public static interface SendListener {
        public void send(String content);
    }
}
