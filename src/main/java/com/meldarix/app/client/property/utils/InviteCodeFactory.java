package com.meldarix.app.client.property.utils;

public final class InviteCodeFactory {

    private static final long SEED = 9527;

    public static String code(long i) {
        long result = i + SEED;
        String hexString = Long.toHexString(result);
        String longString = String.format("m%7s", hexString).replace(" ", "0");
        return longString;
    }

    public static long decode(String str) {
        long result = Long.parseLong(str.replace("m", ""), 16) - SEED;
        return result;
    }
}
