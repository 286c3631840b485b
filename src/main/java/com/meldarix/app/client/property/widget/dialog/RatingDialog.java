/*
 * Builds a themed rating dialog with a fixed title, a free-text field and a RatingBar. create()
 * inflates the layout and wires the ok button to dismiss the dialog, then pass the typed message
 * and the star rating to the ConfirmListener. The cancel button only dismisses the dialog. The
 * window is sized from the width and height fields, where 0 selects 90% of the screen width and a
 * wrap-content height.
 */
package com.meldarix.app.client.property.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.utils.DisplayUtils;

public class RatingDialog extends Dialog {
    public RatingDialog(Context context) {
        super(context);
    }

    public RatingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        /**
         * Width and height are in dp; 0 selects the default size in create().
         */
        private float width = 0;
        private float height = 0;
        private ConfirmListener confirmListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The listener receives the message and the rating after the dialog has been dismissed.
         */
        public Builder setPositiveButton(ConfirmListener listener) {
            this.confirmListener = listener;
            return this;
        }

        public RatingDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final RatingDialog dialog = new RatingDialog(context, R.style.MyDialog);
            View layout = inflater.inflate(R.layout.dialog_rating, null);
            TextView titleView = (TextView) layout.findViewById(R.id.text_title);
            final EditText input = (EditText) layout.findViewById(R.id.rate_message);
            final RatingBar ratingBar = (RatingBar) layout.findViewById(R.id.rating_bar);
            // The title always comes from a fixed string resource, not from the builder.
            titleView.setText(R.string.dialog_title_repair_rating);
            layout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before reading the views; the views still hold their values, so
                    // the reads below work.
                    dialog.dismiss();
                    // The message is passed as typed and may be empty; no content check happens
                    // here.
                    String message = input.getText().toString();
                    // getRating returns a float, so fractional steps pass through exactly as the
                    // bar reports them.
                    float rating = ratingBar.getRating();
                    confirmListener.onConfirm(message, rating);
                }
            });
            layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(layout);
            Window dialogWindow = dialog.getWindow();
            WindowManager m = dialogWindow.getWindowManager();
            Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
            WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            // A nonzero width is converted from dp to pixels; zero uses 90% of the display width,
            // so a 1080-pixel display gives 972.
            if(width != 0) {
                p.width = DisplayUtils.dip2px(context, width);
            }else{
                p.width = (int) (d.getWidth() * 0.9);
            }
            // A nonzero height is converted from dp; zero lets the window wrap the inflated
            // layout.
            if(height != 0) {
                p.height = DisplayUtils.dip2px(context, height);
            }else{
                p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            dialogWindow.setAttributes(p);
            return dialog;
        }
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(int position);
    }

    /**
     * Receives the entered message and the rating value when ok is pressed.
     */
    public interface ConfirmListener {
        public void onConfirm(String message, float rate);
    }
}
