/*
 * Derives a fixed chat login from a user id by hashing the UTF-8 bytes of the id with MD5. The
 * same id always gives the same 32-character lowercase hex string, which serves as both name and
 * password.
 */
package com.meldarix.app.client.property.utils;

import android.util.Pair;

import java.security.MessageDigest;

/**
 * Maps a user id to the chat account: user name and password are both the id's MD5.
 */
public class IdToUserHelp {

    public static String encryptToMD5(String id) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking to 0..255 and padding to two digits gives exactly two hex characters per
                // byte, for example 10 becomes "0a", so 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Checked exceptions from the digest or encoding lookup become unchecked, so callers
            // need no try block; a null id also ends up here.
            throw new IllegalStateException(e);
        }
    }

    public static Pair<String, String> encryptionMap(String id) {
        String md5 = encryptToMD5(id);
        // The first and second values are the same string.
        return new Pair<>(md5, md5);
    }
}
