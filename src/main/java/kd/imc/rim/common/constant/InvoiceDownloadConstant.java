/*
 * Reads a page size from RIM configuration, using the default when the value is blank or not a
 * signed integer; " 50 " yields 50, "abc" the default.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 下载常量
 */
public class InvoiceDownloadConstant {

    /**
     * 参数配置的分页大小，没有配置或者不是数字时取默认值
     */
    public static int getPageSizeFromConfig(int defaultSize, String configKey) {
        String value = RimConfigUtils.getConfig(configKey);
        if (StringUtils.isBlank(value) || !value.trim().matches("-?\\d+")) {
            return defaultSize;
        }
        return Integer.parseInt(value.trim());
    }
}
