/*
 * Shows two kinds of dialog: a "please wait" spinner the caller shows and dismisses, and a
 * one-button notice built on MessageDialog. The spinner object wraps a single ProgressDialog for
 * its whole life, so one instance can be shown and hidden many times. A notice is built and shown
 * in one call and keeps no reference afterwards.
 */
package com.meldarix.app.client.property.ui.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.utils.CallBack;
import com.meldarix.app.client.property.widget.dialog.MessageDialog;

public class DialogUtils {

    /**
     * A waiting spinner, not cancellable unless set so.
     */
    public static class Dialog {
        /**
         * Created once in the constructor and reused by every show and dismiss, so the message and
         * cancel setting last across repeated shows.
         */
        private final ProgressDialog dialog;

        public Dialog(Context context) {
            dialog = new ProgressDialog(context);
            dialog.setMessage(context.getString(R.string.progress_wait));
            dialog.setCancelable(false);
        }

        public void show() {
            // Calling show again while the spinner is already up does nothing, so overlapping
            // loads that each call show do not fail.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        public void dismiss() {
            // Dismissing a spinner that is not showing does nothing, so a dismiss in both a
            // success and an error path is harmless.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        public void setCancellable(boolean cancellable) {
            dialog.setCancelable(cancellable);
        }
    }

    /**
     * Shows message with one OK button, which runs callBack.
     */
    public static void notice(BaseActivity activity, final CallBack callBack, String message, boolean cancellable) {
        // MessageDialog's button handler dismisses the dialog before calling the listener, so
        // callBack runs after the notice has closed.
        MessageDialog dialog = new MessageDialog.Builder(activity)
                .setTitle(R.string.dialog_title_notice)
                .setText(message)
                .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // callBack is called without a null check, so callers must pass one.
                        callBack.call();
                    }
                })
                .create();
        // Applied after create, so it governs whether back or a touch outside closes the notice;
        // closing it that way never runs callBack.
        dialog.setCancelable(cancellable);
        dialog.show();
    }
}
