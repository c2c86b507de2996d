/*
 * Turns a string into the lowercase hex MD5 of its UTF-8 bytes, which ImageDiskCache uses for
 * entry names.
 */
package com.obvelor.mangaz.control.activity.core.loader;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public static String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : bytes) {
                // OR-ing 0x100 forces three hex digits, so substring(1, 3) keeps a zero-padded
                // pair: byte 0x0a gives "10a", then "0a".
                String msg = Integer.toHexString((aMessageDigest & 0xFF) | 0x100);
                hexString.append(msg.substring(1, 3));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only if MD5 is unavailable; the decimal hashCode is used instead.
        return String.valueOf(s.hashCode());
    }
}
