package com.obravan.sdk.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * String helpers: emptiness checks, lenient number parsing and stream reading.
 */
public class StrUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * @return 数值；null 或无法解析时为 0
     */
    public static int getInt(Object value) {
        return getInt(value, 0);
    }

    /**
     * Numbers are taken as they are; anything else is parsed from its trimmed text.
     */
    public static int getInt(Object value, int def) {
        // Numbers are truncated, not rounded: 3.9 gives 3, and a long outside int range wraps
        // (4294967297L gives 1).
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            return def;
        }
        try {
            // Text must be a whole integer: " 42 " gives 42, while "3.5", "" or out-of-range text
            // give def.
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long getLong(Object value) {
        return getLong(value, 0L);
    }

    public static long getLong(Object value, long def) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return def;
        }
        try {
            // Same rules as getInt, in long range.
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * 以 UTF-8 读取整个输入流（流由调用方关闭）
     */
    public static String readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            bout.write(buf, 0, len);
        }
        // Bytes are gathered first and decoded once, so a multi-byte character split across reads
        // stays whole.
        return bout.toString("UTF-8");
    }

    /**
     * Cuts the text to at most maxLength characters; null stays null.
     */
    public static String trimToMaxLength(String str, int maxLength) {
        // Length counts UTF-16 chars. A negative maxLength makes substring throw for any non-null
        // text.
        if (str == null || str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength);
    }
}
