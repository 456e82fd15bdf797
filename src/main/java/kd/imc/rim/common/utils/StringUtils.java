/*
 * Null-tolerant string checks: blank means null or only whitespace after trim, and equals treats
 * two nulls as equal.
 */
package kd.imc.rim.common.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
