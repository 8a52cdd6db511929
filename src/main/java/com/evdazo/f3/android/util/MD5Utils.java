/*
 * Builds a request signature from a parameter map as one lowercase MD5 hex string.
 */
package com.evdazo.f3.android.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MD5Utils {

    /**
     * 参数签名：按key排序后拼成key=value&key=value，取其MD5的小写十六进制
     */
    public static String md5Signature(HashMap<String, String> params) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        // TreeMap orders keys by case-sensitive String order, so insertion order never changes the
        // result; a null key throws NullPointerException and a null value is appended as "null".
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x prints two digits for negative bytes as well, giving 32 characters for the
            // 16-byte digest.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
