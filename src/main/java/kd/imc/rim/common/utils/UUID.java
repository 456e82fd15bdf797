/*
 * Builds random 32-character hex ids, and batch numbers made of a prefix, the current second and
 * eight random hex characters.
 */
package kd.imc.rim.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 批次号和随机编号
 */
public class UUID {

    public static String randomUUID() {
        // The class is named java.util.UUID in full because this class's own name hides it;
        // removing the four hyphens leaves 32 hex characters.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    public static String getBatchNo() {
        return getBatchNo("");
    }

    public static String getBatchNo(String prefix) {
        // The layout is prefix, then 14 digits in yyyyMMddHHmmss, then 8 hex characters, so an
        // empty prefix gives 22 characters.
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + randomUUID().substring(0, 8);
    }
}
