/*
 * Builds a styled dialog from the dialog_message layout: Builder collects title, text, alignment
 * and the two buttons, and create inflates the layout, fills or hides each part, then sizes the
 * window. The static helpers setButton and setWindowSize are package-visible, so other dialogs in
 * this package can reuse the same button and size rules. A built dialog is not shown; the caller
 * calls show.
 */
package com.meldarix.app.client.property.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.meldarix.app.client.property.R;

/**
 * A message with an optional title and up to two buttons. A button without text is hidden.
 */
public class MessageDialog extends Dialog {

    /**
     * The theme comes from the caller; Builder always passes R.style.MyDialog.
     */
    public MessageDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Setters only record values; resources and views are not touched until create.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String content;
        /**
         * False by default, which leaves the message with its layout gravity.
         */
        private boolean left;
        /**
         * Null means the button is hidden; setting it is what makes the button appear.
         */
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleRid) {
            // The string is resolved right away, so the context must already be able to load
            // resources.
            title = context.getString(titleRid);
            return this;
        }

        public Builder setText(String content) {
            this.content = content;
            return this;
        }

        /**
         * Whichever setText overload is called last wins.
         */
        public Builder setText(int contentRid) {
            content = context.getString(contentRid);
            return this;
        }

        /**
         * When true, the message is left-aligned instead of centred.
         */
        public Builder setLeft(boolean left) {
            this.left = left;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveButtonText = text;
            positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeButtonText = text;
            negativeButtonClickListener = listener;
            return this;
        }

        public MessageDialog create() {
            // A fresh dialog and view tree are made on every call, so one Builder can create
            // several independent dialogs.
            MessageDialog dialog = new MessageDialog(context, R.style.MyDialog);
            // Inflated without a parent, so the root's own layout size is ignored, and the window
            // size set below decides the width.
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
            TextView titleView = (TextView) layout.findViewById(R.id.text_title);
            // A null title removes the title view instead of leaving an empty space.
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }
            TextView messageView = (TextView) layout.findViewById(R.id.message);
            // A null content leaves the message view empty.
            messageView.setText(content);
            if (left) {
                messageView.setGravity(Gravity.LEFT);
            }
            // The positive listener gets BUTTON_POSITIVE as its which value, like a standard
            // Android dialog.
            setButton(dialog, layout, R.id.ok, positiveButtonText, positiveButtonClickListener,
                    DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, layout, R.id.cancel, negativeButtonText, negativeButtonClickListener,
                    DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(layout);
            // Wrap-content height keeps the dialog as tall as its text and buttons.
            setWindowSize(dialog, WindowManager.LayoutParams.WRAP_CONTENT);
            return dialog;
        }
    }

    /**
     * A click dismisses the dialog, then calls the listener if there is one.
     */
    static void setButton(final Dialog dialog, View layout, int id, String text,
                          final DialogInterface.OnClickListener listener, final int which) {
        Button button = (Button) layout.findViewById(id);
        // A button without text is hidden, and its listener is never attached.
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed first, so it is gone even if the listener throws, and the
                // listener may open another dialog.
                dialog.dismiss();
                if (listener != null) {
                    // The listener gets the dialog and the which constant that was passed in.
                    listener.onClick(dialog, which);
                }
            }
        });
    }

    /**
     * 90 percent of the display width and the given height.
     */
    static void setWindowSize(Dialog dialog, int height) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        // On a 1080-pixel-wide display, the dialog is 972 pixels wide.
        p.width = (int) (dialog.getContext().getResources().getDisplayMetrics().widthPixels * 0.9);
        p.height = height;
        // The changed attributes take effect only once they are set back on the window.
        window.setAttributes(p);
    }
}
