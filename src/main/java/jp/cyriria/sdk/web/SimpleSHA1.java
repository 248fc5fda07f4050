/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns the digest as lowercase hex text.
 */
package jp.cyriria.sdk.web;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SimpleSHA1 {

    /**
     * The SHA-1 of the text's UTF-8 bytes, as 40 lowercase hex digits.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] hash = md.digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            // b & 0xff gives the byte as 0 to 255, and %02x pads it to two digits, so 10 prints as
            // 0a; the 20 digest bytes make 40 digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
