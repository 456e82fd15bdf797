/*
 * Converts any value to BigDecimal by its string form, treating null and blank as zero.
 */
package kd.imc.rim.common.utils;

import java.math.BigDecimal;

/**
 * 数值工具
 */
public class BigDecimalUtil {

    /**
     * 转换为数值，空值或者空串为0
     */
    public static BigDecimal transDecimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other types go through their trimmed toString, e.g. Long 5 gives 5 and " 12.50 " gives
        // 12.50; text that is not a number throws NumberFormatException.
        return new BigDecimal(value.toString().trim());
    }
}
