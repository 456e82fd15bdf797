/*
 * Reads a long id from a value that may be a platform data object, a number or text.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据对象工具
 */
public class DynamicObjectUtil {

    /**
     * 基础资料取主键，数值或文本取其值，空值为0
     */
    public static Long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            // A data object is replaced by its primary key, then converted like any other value,
            // so null becomes 0.
            value = ((DynamicObject) value).getPkValue();
        }
        return BigDecimalUtil.transDecimal(value).longValue();
    }
}
