/*
 * Wraps a received MiPushMessage and classifies it by matching its description against the
 * PushMessageType codes. It reads the extras "AuthorId", "name", "info" and "status" from the
 * wrapped message. buildNotice turns codes 7–11 into localized text. notifyPermitted decides
 * whether a notification is shown: codes 1–6 defer to the enum's notify resource and skip the
 * current user's own messages, while codes 7–11 are decided from the status extra. Every method
 * except the no-arg constructor's path reads miPushMessage or pushMessageType, so an instance must
 * come from the MiPushMessage constructor.
 */
package com.meldarix.app.client.property.command;

import android.content.Context;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.Serializable;

public class PushMessage implements Serializable {
    public PushMessage() {
    }

    /**
     * The loop keeps the first constant whose code equals the description, so "9" selects phone;
     * if nothing matches, pushMessageType stays null.
     */
    public PushMessage(MiPushMessage miPushMessage) {
        this.miPushMessage = miPushMessage;
        for (PushMessageType type : PushMessageType.values()) {
            if (type.getType().equals(miPushMessage.getDescription())) {
                setPushMessageType(type);
                break;
            }
        }
        // The description must be numeric or parseInt throws NumberFormatException; only codes 1–6
        // carry an author, so "4" (reply) reads AuthorId while "7" leaves authorId null.
        if (Integer.parseInt(miPushMessage.getDescription()) <= 6)
            this.authorId = miPushMessage.getExtra().get("AuthorId");
    }

    /**
     * Success means the status extra equals "1", ignoring case; for example, shop with status "0"
     * formats shop_add_failure with name and info. Codes 1–6 and an unmatched type fall through
     * every branch and return the empty string.
     */
    public String buildNotice(Context context) {
        String ret = "";
        String name = miPushMessage.getExtra().get("name");
        String info = miPushMessage.getExtra().get("info");
        boolean isSuccess = miPushMessage.getExtra().get("status").equalsIgnoreCase("1");

        if (pushMessageType == PushMessageType.shop)
            if (isSuccess)
                ret = context.getString(R.string.shop_add_success, name);
            else
                ret = context.getString(R.string.shop_add_failure, name, info);

        else if (pushMessageType == PushMessageType.shop_fix)
            if (isSuccess)
                ret = context.getString(R.string.shop_fix_success, name);
            else
                ret = context.getString(R.string.shop_fix_failure, name);
        else if (pushMessageType == PushMessageType.phone)
            if (isSuccess)
                ret = context.getString(R.string.phone_add_success, name);
            else
                ret = context.getString(R.string.phone_add_failure, name, info);
        else if (pushMessageType == PushMessageType.phone_fix)
            if (isSuccess)
                ret = context.getString(R.string.phone_fix_success);
            else
                ret = context.getString(R.string.phone_fix_failure);

        else if (pushMessageType == PushMessageType.second)
            ret = context.getString(R.string.secondhand_notice, name);


        return ret;
    }

    public String getAuthorId() {
        return authorId;
    }

    public PushMessageType getPushMessageType() {
        return pushMessageType;
    }

    public void setPushMessageType(PushMessageType pushMessageType) {
        this.pushMessageType = pushMessageType;
    }

    public MiPushMessage getMiPushMessage() {
        return miPushMessage;
    }

    /**
     * Compares as strings, so a numeric user id 12 matches authorId "12"; a null authorId counts
     * as another user.
     */
    public boolean isNotCurrentUser() {
        String currentUserId = String.valueOf(PropertyApplication.currentUser.getId());
        return !currentUserId.equals(authorId);
    }

    /**
     * Codes 7–11 are decided here, so phone with status "1" gives true, shop_fix gives false, and
     * second always gives true. Codes 1–6 need both a notify resource and a foreign author, so
     * only knock_door or open_door from another user pass.
     */
    public boolean notifyPermitted() {
        boolean ret = false;
        int type = Integer.parseInt(pushMessageType.getType());
        if (type > 6) {
            if(pushMessageType ==PushMessageType.phone||pushMessageType ==PushMessageType.shop)
              ret= miPushMessage.getExtra().get("status").equals("1");
            else if(pushMessageType ==PushMessageType.phone_fix||pushMessageType ==PushMessageType.shop_fix)
                ret=false;
            else if(pushMessageType == PushMessageType.second){
                ret=true;
            }
        } else
            ret = pushMessageType.notifyPermitted() && isNotCurrentUser();
        return ret;
    }

    private MiPushMessage miPushMessage;
    private PushMessageType pushMessageType;
    /**
     * Set only for codes 6 and below; otherwise null.
     */
    private String authorId;
}
