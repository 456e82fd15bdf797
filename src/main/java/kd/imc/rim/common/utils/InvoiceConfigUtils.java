/*
 * Only a config value of exactly "0" hides the invoice info column; null or any other value shows
 * it.
 */
package kd.imc.rim.common.utils;

/**
 * 发票展示配置
 */
public class InvoiceConfigUtils {

    /**
     * 是否显示发票信息列，没有配置时显示
     */
    public static boolean showInvoiceInfo() {
        return !"0".equals(RimConfigUtils.getConfig("show_invoice_info"));
    }
}
