/*
 * The same password always gives the same 64-character text, since SHA-256 yields 32 bytes and
 * each becomes two hex digits; the text is hashed as UTF-8.
 */
package com.ktool;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** One-way digest of the login password: SHA-256 as lower-case hex. */
public final class PasswordEncoder {
    private PasswordEncoder() {
    }

    public static String encode(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(ByteUtils.toBytes(password));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
