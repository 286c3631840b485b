/*
 * Builds a themed dialog with a title, two value texts and up to two buttons. The Builder only
 * stores strings and listeners. create() inflates dialog_payment_detail, fills the title, value
 * and point TextViews, and hands each button's text and listener to MessageDialog.setButton
 * together with its DialogInterface button constant. It then makes the layout the content and
 * wraps the window to its content.
 */
package com.meldarix.app.client.property.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.meldarix.app.client.property.R;

/**
 * Shows the amount paid and the points earned, with up to two buttons.
 */
public class PaymentDetailDialog extends Dialog {

    public PaymentDetailDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String value;
        private String point;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Only a resource id is accepted for the title, and it is resolved right away through the
         * Builder's context.
         */
        public Builder setTitle(int titleRid) {
            title = context.getString(titleRid);
            return this;
        }

        /**
         * Shown verbatim; any formatting of the amount has to be done by the caller. A value left
         * unset reaches TextView.setText as null, which shows an empty field.
         */
        public Builder setValue(String value) {
            this.value = value;
            return this;
        }

        public Builder setPoint(String point) {
            this.point = point;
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

        public PaymentDetailDialog create() {
            PaymentDetailDialog dialog = new PaymentDetailDialog(context, R.style.MyDialog);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_payment_detail, null);
            ((TextView) layout.findViewById(R.id.text_title)).setText(title);
            ((TextView) layout.findViewById(R.id.value)).setText(value);
            ((TextView) layout.findViewById(R.id.point)).setText(point);
            // If setPositiveButton was never called, the text and listener passed here are both
            // null. BUTTON_POSITIVE is the which argument that DialogInterface.OnClickListener
            // expects for this button.
            MessageDialog.setButton(dialog, layout, R.id.ok, positiveButtonText, positiveButtonClickListener,
                    DialogInterface.BUTTON_POSITIVE);
            // This pairs the cancel view with BUTTON_NEGATIVE the same way, using null text and
            // listener when setNegativeButton was not called.
            MessageDialog.setButton(dialog, layout, R.id.cancel, negativeButtonText, negativeButtonClickListener,
                    DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(layout);
            // The height is always WRAP_CONTENT here; unlike the list dialog, the caller has no
            // choice.
            MessageDialog.setWindowSize(dialog, WindowManager.LayoutParams.WRAP_CONTENT);
            return dialog;
        }
    }
}
