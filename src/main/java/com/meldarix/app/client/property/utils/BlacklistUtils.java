/*
 * Keeps two id lists in one preference string, "notSeeMeIds;myNotSeeIds", and converts between
 * that string and a BlacklistCommand. composeBlacklistString writes PLACE_HOLDER for an empty list
 * so both parts are always present. decomposeBlacklistString turns PLACE_HOLDER back into an empty
 * list. shareBlocked reads the SHARE_BLACKLIST preference and checks only the second part.
 */
package com.meldarix.app.client.property.utils;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.command.BlacklistCommand;

import java.util.ArrayList;
import java.util.List;

public class BlacklistUtils {

    /**
     * Splits the notSeeMeIds part from the myNotSeeIds part; ids inside a part are joined and
     * split by the StringUtils comma helpers.
     */
    static final String partSeparator = ";";

    /**
     * 当前用户是否屏蔽了该用户的动态分享
     *
     * @param userId
     * @return
     */
    public static boolean shareBlocked(String userId) {
        // A missing or empty preference means nothing is blocked, so the result stays false.
        boolean result = false;

        String blacklistString = PropertyApplication.preferences.getString(Constant.Pref.SHARE_BLACKLIST, "");
        if (StringUtils.hasText(blacklistString)) {
            BlacklistCommand blacklistCommand = decomposeBlacklistString(blacklistString);
            // Only the second part (myNotSeeIds) is consulted; an id that appears only in
            // notSeeMeIds does not count as blocked here.
            result = blacklistCommand.getMyNotSeeIds().contains(userId);
        }

        return result;
    }

    /**
     * 分解黑名单叙述字符串
     *
     * @param blacklistString
     * @return
     */
    public static BlacklistCommand decomposeBlacklistString(String blacklistString) {
        // Both lists start empty, so any part that is absent or holds PLACE_HOLDER gives an empty
        // list rather than null.
        BlacklistCommand blacklistCommand = new BlacklistCommand();
        List<String> blockList = new ArrayList<String>();
        List<String> ignoreList = new ArrayList<String>();

        // A string without ';' is not in the composed format and yields two empty lists instead of
        // an error.
        if (blacklistString.contains(partSeparator)) {
            // parts[0] holds notSeeMeIds and parts[1] holds myNotSeeIds, matching the order
            // composeBlacklistString writes.
            String[] parts = blacklistString.split(partSeparator);

            //黑名单
            if (!parts[0].equals(Constant.Pref.PLACE_HOLDER)) {
                blockList = StringUtils.commaStringToList(parts[0]);
            }

            //忽略动态分享的列表
            if (!parts[1].equals(Constant.Pref.PLACE_HOLDER)) {
                ignoreList = StringUtils.commaStringToList(parts[1]);
            }
        }

        blacklistCommand.setNotSeeMeIds(blockList);
        blacklistCommand.setMyNotSeeIds(ignoreList);

        return blacklistCommand;
    }

    /**
     * 组装黑名单叙述字符串.
     *
     * @param blacklistCommand
     * @return
     */
    public static String composeBlacklistString(BlacklistCommand blacklistCommand) {
        // Substitutes PLACE_HOLDER for a null or empty list, so the output always has two parts
        // and decomposes back to the same lists.
        StringBuilder sb = new StringBuilder();
        List<String> blockIds = blacklistCommand.getNotSeeMeIds();
        List<String> ignoreIds = blacklistCommand.getMyNotSeeIds();

        String blockList = Constant.Pref.PLACE_HOLDER;
        String ignoreList = Constant.Pref.PLACE_HOLDER;

        if (!ListUtils.isEmpty(ignoreIds)) {
            ignoreList = StringUtils.listToCommaString(ignoreIds);
        }

        if (!ListUtils.isEmpty(blockIds)) {
            blockList = StringUtils.listToCommaString(blockIds);
        }

        // Example: notSeeMeIds [a, b] and an empty myNotSeeIds give the comma string of a and b,
        // then ';', then PLACE_HOLDER.
        sb.append(blockList).append(partSeparator).append(ignoreList);
        return sb.toString();
    }
}
