/*
 * Turns a user id into an 'm'-prefixed hex invite code and back: code adds SEED, writes hex and
 * left-pads to seven digits with zeros, and decode undoes each step.
 */
package com.meldarix.app.client.property.utils;

public final class InviteCodeFactory {

    private static final long SEED = 9527;

    public static String code(long userId) {
        long result = userId + SEED;
        String hexString = Long.toHexString(result);
        // Example: userId 1 gives 9528, hex 2538, padded "m   2538", then "m0002538". Longer hex
        // strings are not truncated.
        return String.format("m%7s", hexString).replace(" ", "0");
    }

    public static long decode(String inviteCode) {
        // Removes every 'm' and parses base 16, so "m0002538" gives 9528 and then 1; a code that
        // is not hex throws NumberFormatException.
        return Long.parseLong(inviteCode.replace("m", ""), 16) - SEED;
    }
}
