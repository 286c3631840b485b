/*
 * Turns a Xiaomi push message into a notice about a review result. newInstance reads the numeric
 * description and the name, info and status extras, then computes the response flag. buildNotice
 * picks a localized string by description code and by success, where a status of "1" in any letter
 * case counts as success.
 */
package com.meldarix.app.client.property.command;

import android.content.Context;

import com.meldarix.app.client.property.R;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.Serializable;
import java.util.Map;

public class ExtraMessage implements Serializable {

    /**
     * Description codes matched by setResponse and buildNotice; any other code gets an empty
     * notice and a false response flag.
     */
    public static final int SHOP = 7;//开店
    public static final int SHOP_FIX = 8;//修改商铺信息
    public static final int PHONE = 9; //开电话
    public static final int PHONE_FIX = 10; //修改电话号码
    public static final int SECONDHAND = 11; //二手

    private int description;//描述符

    private String name;
    private String info;
    private String status;//审核状态
    private boolean response;

    public int getDescription() {
        return description;
    }

    public void setDescription(int description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public static ExtraMessage newInstance(MiPushMessage miPushMessage) {
        ExtraMessage extraMessage = new ExtraMessage();
        Map<String, String> extra = miPushMessage.getExtra();
        // parseInt throws NumberFormatException when the description is missing or is not a whole
        // number.
        extraMessage.setDescription(Integer.parseInt(miPushMessage.getDescription()));
        extraMessage.setName(extra.get("name"));
        extraMessage.setInfo(extra.get("info"));
        extraMessage.setStatus(extra.get("status"));
        // Must come after description and status are set, because the flag is computed from both.
        extraMessage.setResponse();
        return extraMessage;
    }

    private boolean isSuccess() {
        // Throws NullPointerException when status is null; buildNotice calls equalsIgnoreCase on
        // the literal, so there a null status just counts as failure.
        return status.equalsIgnoreCase("1");
    }

    public boolean isResponse() {
        return response;
    }

    public void setResponse() {
        // True for every second-hand message whatever its status, and for successful shop or phone
        // openings; description 10 with status "1" gives false.
        this.response = SECONDHAND == description || (isSuccess() && (SHOP == description || PHONE == description));
    }

    public String buildNotice(Context context) {
        // Stays empty for unknown codes; for example, description 7 with status "0" gives
        // shop_add_failure formatted with name and info.
        String result = "";
        boolean success = "1".equalsIgnoreCase(status);
        if (description == SHOP) {
            if (success)
                result = context.getString(R.string.shop_add_success, name);
            else
                result = context.getString(R.string.shop_add_failure, name, info);
        } else if (description == SHOP_FIX) {
            if (success)
                result = context.getString(R.string.shop_fix_success, name);
            else
                result = context.getString(R.string.shop_fix_failure, name);
        } else if (description == PHONE) {
            if (success)
                result = context.getString(R.string.phone_add_success, name);
            else
                result = context.getString(R.string.phone_add_failure, name, info);
        } else if (description == PHONE_FIX) {
            // The phone-number change strings take no format arguments.
            if (success)
                result = context.getString(R.string.phone_fix_success);
            else
                result = context.getString(R.string.phone_fix_failure);
        } else if (description == SECONDHAND) {
            result = context.getString(R.string.secondhand_notice, name);
        }
        return result;
    }
}
