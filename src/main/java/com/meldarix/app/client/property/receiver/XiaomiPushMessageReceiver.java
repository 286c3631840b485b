/*
 * Receives Xiaomi push messages and routes them by their description field. A numeric description
 * of 6 or less becomes a PushMessage posted to the application's handler; larger numbers, and
 * messages with no description, become an ExtraMessage. An ExtraMessage turns into a system
 * notification when MainActivity.instance is null or the message is a response, and otherwise into
 * a TOAST broadcast carrying the notice text. notifyApplicationMessage applies the user's
 * notification, quiet-hours, sound and vibration settings before posting.
 */
package com.meldarix.app.client.property.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.activity.PhoneDetailActivity;
import com.meldarix.app.client.property.activity.SecondhandDetailActivity;
import com.meldarix.app.client.property.activity.ShopDetailActivity;
import com.meldarix.app.client.property.command.ExtraMessage;
import com.meldarix.app.client.property.command.PhoneCommand;
import com.meldarix.app.client.property.command.PushMessage;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class XiaomiPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onReceiveMessage(Context context, MiPushMessage miPushMessage) {
        handleMessage(context, miPushMessage);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {}

    private void handleMessage(Context context, MiPushMessage miPushMessage) {
        String description = miPushMessage.getDescription();
        // The description is read as an integer, and parseInt throws NumberFormatException for
        // non-numeric text. For example "3" goes to the handler and "7" becomes an ExtraMessage.
        if (StringUtils.hasText(description)) {
            if (Integer.parseInt(miPushMessage.getDescription()) <= 6) {
                Message message = Message.obtain();
                message.obj = new PushMessage(miPushMessage);
                PropertyApplication.getHandler().sendMessage(message);
            } else {
                ExtraMessage extraMessage = ExtraMessage.newInstance(miPushMessage);
                String notice = extraMessage.buildNotice(context);
                if (MainActivity.instance == null || extraMessage.isResponse()) {
                    notifyApplicationMessage(context, extraMessage, notice);
                } else {
                    Intent intent = new Intent(Constant.Action.TOAST);
                    // The notice travels under the key String.class.getName(), so a receiver
                    // reading it has to use that same key.
                    intent.putExtra(String.class.getName(), notice);
                    context.sendBroadcast(intent);
                }
            }
        } else {
            // With no description the whole payload is JSON in the content, parsed straight into
            // ExtraMessage and marked as a response before the same notification-or-toast choice.
            String json = miPushMessage.getContent();
            ExtraMessage extraMessage = JSONObject.parseObject(json, ExtraMessage.class);
            extraMessage.setResponse();
            String notice = extraMessage.buildNotice(context);
            if (MainActivity.instance == null || extraMessage.isResponse()) {
                notifyApplicationMessage(context, extraMessage, notice);
            } else {
                Intent intent = new Intent(Constant.Action.TOAST);
                intent.putExtra(String.class.getName(), notice);
                context.sendBroadcast(intent);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void notifyApplicationMessage(Context context, ExtraMessage extraMessage, String content) {
        // When these settings were never saved, notifications are on and quiet hours are off.
        boolean hasNotice = PropertyApplication.preferences.getBoolean(Constant.Pref.SETTING_NOTIFY, true);
        boolean noDisturb = PropertyApplication.preferences.getBoolean(Constant.Pref.SETTING_NO_DISTURB, false);
        boolean atNight = TimeUtil.atNight();
        if (!hasNotice || !PropertyApplication.authentication.isLoggedIn() || (noDisturb && atNight)) {
            // 通知关闭、未登录或夜间免打扰时不显示通知
            return;
        }

        int icon = R.drawable.icon;
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, content, when);
        // Lights are always on; sound and vibration are added below only when their settings,
        // which default to true, allow it.
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

        boolean sound = PropertyApplication.preferences.getBoolean(Constant.Pref.SETTING_SOUND, true);
        boolean vibrate = PropertyApplication.preferences.getBoolean(Constant.Pref.SETTING_VIBRATE, true);
        if (sound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        if (vibrate) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        Intent notificationIntent = null;
        // A detail screen is targeted only when the app is already running. Because handleMessage
        // calls this when MainActivity.instance is null or the message is a response, a response
        // that arrives while MainActivity.instance is null opens MainActivity instead.
        if (extraMessage.isResponse() && MainActivity.instance != null) {
            if (extraMessage.getDescription() == ExtraMessage.SHOP) {
                notificationIntent = new Intent(context, ShopDetailActivity.class);
            } else if (extraMessage.getDescription() == ExtraMessage.PHONE) {
                notificationIntent = new Intent(context, PhoneDetailActivity.class);
                PhoneCommand phoneCommand = new PhoneCommand();
                phoneCommand.setId(extraMessage.getInfo());
                phoneCommand.setName(extraMessage.getName());
                // The phone screen also receives a PhoneCommand built from the message's info and
                // name.
                notificationIntent.putExtra(PhoneCommand.class.getName(), phoneCommand);
            } else if (extraMessage.getDescription() == ExtraMessage.SECONDHAND) {
                notificationIntent = new Intent(context, SecondhandDetailActivity.class);
            }
            if (notificationIntent != null) {
                // Each detail screen gets the message info under the String.class.getName() key.
                notificationIntent.putExtra(String.class.getName(), extraMessage.getInfo());
            }
        } else {
            notificationIntent = new Intent(context, MainActivity.class);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap delivers the newest message's data.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = context.getString(R.string.app_name);
        notification.setLatestEventInfo(context, title, content, resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(R.id.notification_extra, notification);
    }
}
