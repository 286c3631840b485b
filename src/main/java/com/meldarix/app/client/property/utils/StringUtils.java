/*
 * Provides string checks and conversions: blank tests, regex checks for phone numbers, codes and
 * passwords, length bounds, comma-list packing, image URL building, and money parsing. Each check
 * returns false for null instead of throwing.
 */
package com.meldarix.app.client.property.utils;

import com.meldarix.app.client.property.https.Urls;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    public static boolean hasText(String s) {
        // A string of only whitespace counts as having no text.
        return s != null && s.trim().length() > 0;
    }

    /**
     * A server image path becomes a URL under Urls.IMAGE_PREFIX; an empty path stays as it is.
     */
    public static String getPicturePath(String path) {
        // A null or blank path is returned unchanged instead of becoming a bare prefix.
        return hasText(path) ? Urls.IMAGE_PREFIX + path : path;
    }

    public static String getBigPicturePath(String path) {
        // Builds exactly the same URL as getPicturePath.
        return getPicturePath(path);
    }

    // 手机号
    public static boolean checkPhoneNo(String s) {
        // matches must cover the whole string, so it takes exactly eleven digits starting with 1;
        // spaces or a leading plus sign fail.
        return s != null && s.matches("1\\d{10}");
    }

    // 固定电话，区号可选
    public static boolean checkTelephone(String s) {
        // An optional area code of 0 plus two or three digits, with an optional hyphen, followed
        // by seven or eight digits.
        return s != null && s.matches("(0\\d{2,3}-?)?\\d{7,8}");
    }

    public static boolean checkCaptcha(String s) {
        // Four to six digits.
        return s != null && s.matches("\\d{4,6}");
    }

    public static boolean checkPwd(String s) {
        // Six to sixteen characters, any except whitespace.
        return s != null && s.matches("\\S{6,16}");
    }

    public static boolean checkLength(String s, int max) {
        // A minimum of 1 makes an empty string fail.
        return checkLength(s, 1, max);
    }

    public static boolean checkLength(String s, int min, int max) {
        // Length counts UTF-16 chars, so a character outside the basic plane counts as two.
        return s != null && s.length() >= min && s.length() <= max;
    }

    public static List<String> commaStringToList(String s) {
        List<String> list = new ArrayList<>();
        if (s != null) {
            // split drops trailing empty pieces and the check below skips inner ones, so "a,,b,"
            // gives [a, b].
            for (String item : s.split(",")) {
                if (item.length() > 0) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    public static String listToCommaString(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String item : list) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            // Items are joined as they are, so an item that contains a comma splits in two when
            // read back with commaStringToList.
            sb.append(item);
        }
        return sb.toString();
    }

    public static boolean equal(String a, String b) {
        // Two nulls are equal; a null and a non-null are not.
        return a == null ? b == null : a.equals(b);
    }

    public static double getMoney(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            // Null, empty or non-numeric input all give 0, since the NullPointerException for null
            // is caught here as well.
            return 0;
        }
    }

    /**
     * Default cache or mock file for a result class, e.g. com...ShareCommand$ListResult.txt.
     */
    public static String getJsonFileName(Class<?> aClass) {
        // getName uses a dollar sign for nested classes, matching the asset names FileUtils looks
        // up.
        return aClass.getName() + ".txt";
    }
}
