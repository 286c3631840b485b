// Stand-in for the easemob chat SDK: notification and audio options.
package com.easemob.chat;

/**
 * None of these settings has any effect here, unlike easemob, which uses them for its new-message
 * sound, vibration and notification clicks.
 */
public class EMChatOptions {
    private boolean notifyBySoundAndVibrate = true;
    private boolean noticeBySound = true;
    private boolean noticedByVibrate = true;
    private boolean useSpeaker = true;
    private OnNotificationClickListener onNotificationClickListener;

    public void setNotifyBySoundAndVibrate(boolean notifyBySoundAndVibrate) {
        this.notifyBySoundAndVibrate = notifyBySoundAndVibrate;
    }

    public void setNoticeBySound(boolean noticeBySound) {
        this.noticeBySound = noticeBySound;
    }

    public boolean getNoticedBySound() {
        return noticeBySound;
    }

    public void setNoticedByVibrate(boolean noticedByVibrate) {
        this.noticedByVibrate = noticedByVibrate;
    }

    public void setUseSpeaker(boolean useSpeaker) {
        this.useSpeaker = useSpeaker;
    }

    public void setOnNotificationClickListener(OnNotificationClickListener listener) {
        this.onNotificationClickListener = listener;
    }
}
