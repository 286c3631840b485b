/*
 * Builds a themed message dialog with a title, a message and up to three buttons. The Builder
 * collects text, listeners, alignment and an optional size, and each setter returns the builder
 * for chaining. create() inflates the layout, fills the views and hides the ok and cancel buttons
 * when their text was never set. Each click handler dismisses the dialog before anything else
 * runs, and the ok and info handlers then call their listener with the matching DialogInterface
 * button constant. When no dp size is given, the window is 90% of the screen width and wraps its
 * content in height.
 */
package com.meldarix.app.client.property.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.utils.DisplayUtils;

public class MallDialog extends Dialog {
    public MallDialog(Context context) {
        super(context);
    }

    public MallDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Holds configuration until create(); a later call to a setter overwrites the value from an
     * earlier call.
     */
    public static class Builder {
        private Context context;
        private String content;
        private String title;
        /**
         * Width in dp; 0 means use 90% of the screen width.
         */
        private float width = 0;
        /**
         * Height in dp; 0 means wrap the content.
         */
        private float height = 0;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        private DialogInterface.OnClickListener infoButtonClickListener;
        private OnItemSelectedListener itemSelectedListener;
        /**
         * When true the message is left-aligned; when false the layout's own gravity stays.
         */
        private boolean left;
        private String infoButtonText;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setText(String content) {
            this.content = content;
            return this;
        }

        public Builder setLeft(boolean left) {
            this.left = left;
            return this;
        }

        /**
         * Converts the resource to plain text right away, so toString drops any styling the
         * resource carries.
         */
        public Builder setText(int contentRid) {
            content = context.getText(contentRid).toString();
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleRid) {
            title = context.getString(titleRid);
            return this;
        }

        public Builder setWidth(float width) {
            this.width = width;
            return this;
        }
        public Builder setHeight(float height) {
            this.height = height;
            return this;
        }
        /**
         * Loads the label when called. A null listener still shows the button, but create attaches
         * no click handler to it.
         */
        public Builder setPositiveButton(int positiveButtonText,
                                         DialogInterface.OnClickListener onClickListener) {
            this.positiveButtonText = (String) context
                    .getText(positiveButtonText);
            this.positiveButtonClickListener = onClickListener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText,
                                         DialogInterface.OnClickListener onClickListener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = onClickListener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText,
                                         DialogInterface.OnClickListener onClickListener) {
            this.negativeButtonText = (String) context
                    .getText(negativeButtonText);
            this.negativeButtonClickListener = onClickListener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText,
                                         DialogInterface.OnClickListener onClickListener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = onClickListener;
            return this;
        }

        public Builder setInfoButton(String infoButtonText,
                                         DialogInterface.OnClickListener onClickListener) {
            this.infoButtonText = infoButtonText;
            this.infoButtonClickListener = onClickListener;
            return this;
        }

        /**
         * Builds the dialog from the fields as they are now; the views are filled in once, and
         * later builder changes are not seen.
         */
        public MallDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final MallDialog dialog = new MallDialog(context,
                    R.style.MyDialog);
            View layout = inflater.inflate(R.layout.mall_dialog, null);
            TextView titleView = (TextView) layout.findViewById(R.id.text_title);
            TextView messageView = (TextView) layout.findViewById(R.id.message);
            Button okButton = (Button)layout.findViewById(R.id.ok);
            Button cancelButton = (Button)layout.findViewById(R.id.cancel);
            Button infoButton = (Button) layout.findViewById(R.id.info);
            if(left){
                messageView.setGravity(Gravity.LEFT);
            }
            // The info button is set up only when its text was given; with text but no listener it
            // gets no handler.
            if (infoButtonText != null) {
                infoButton.setText(infoButtonText);
                if (infoButtonClickListener != null) {
                    infoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Passes BUTTON_NEUTRAL so a shared listener can tell which button
                            // fired; by now the dialog is already dismissed.
                            infoButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEUTRAL);
                        }
                    });
                }
            }
            // Without ok text the button is removed from the layout with GONE instead of showing
            // an empty label.
            if (positiveButtonText != null) {
                okButton.setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismisses before calling the listener, so the dialog is closing
                            // whatever the listener goes on to do.
                            dialog.dismiss();
                            positiveButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                okButton.setVisibility(View.GONE);
            }
            if (negativeButtonText != null) {
                cancelButton.setText(negativeButtonText);
                // The cancel button only dismisses the dialog.
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            } else {
                // if no cancel button just set the visibility to GONE
                cancelButton.setVisibility(View.GONE);
            }
            // set the content message
            if (content != null) {
                // Without content, the message view keeps whatever text the layout defines; the
                // same holds for the title below.
                messageView.setText(content);
            }
            // set title
            if (title != null) {
                titleView.setText(title);
            }
            dialog.setContentView(layout);
            Window dialogWindow = dialog.getWindow();
            WindowManager m = dialogWindow.getWindowManager();
            Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
            WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            // A nonzero width is a dp value turned into pixels by DisplayUtils.dip2px; zero falls
            // back to a share of the screen.
            if(width != 0){
                p.width = DisplayUtils.dip2px(context, width);
            }else{
                // Example: a 720-pixel-wide display gives (int)(720 * 0.9) = 648 pixels; the cast
                // truncates any fraction.
                p.width = (int) (d.getWidth() * 0.9);
            }
            // A nonzero height is likewise converted from dp; zero uses WRAP_CONTENT so the window
            // sizes itself to the inflated layout.
            if(height != 0) {
                p.height = DisplayUtils.dip2px(context, height);
            }else{
                p.height =  WindowManager.LayoutParams.WRAP_CONTENT;
            }
            // Applies the changed width and height to the window.
            dialogWindow.setAttributes(p);
            return dialog;
        }
    }

    /**
     * Callback carrying the position of a selected item.
     */
    public interface OnItemSelectedListener {
        public void onItemSelected(int position);
    }

}
