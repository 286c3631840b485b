/*
 * Turns a string into lowercase toneless pinyin, one character at a time, for searching or sorting
 * Chinese text. A single shared output format, set up once when the class loads, drives every
 * conversion.
 */
package com.meldarix.app.client.property.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {
    /**
     * Shared and configured only in the static block; nothing changes it later.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        // Tone marks and numbers are left out.
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /**
     * Each Chinese character becomes its first reading, other characters stay, in lower case; never null.
     */
    public static String toPinyin(String s) {
        StringBuilder sb = new StringBuilder();
        if (s != null) {
            for (char c : s.toCharArray()) {
                String[] readings = null;
                try {
                    // pinyin4j returns null for a character that is not Chinese, which leads to
                    // the fallback below.
                    readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
                // A Chinese character with several readings contributes only its first. Other
                // characters are lower-cased and kept as they are, so "A1" becomes "a1". A null
                // input gives an empty string.
                sb.append(readings != null && readings.length > 0 ? readings[0] : String.valueOf(Character.toLowerCase(c)));
            }
        }
        return sb.toString();
    }
}
