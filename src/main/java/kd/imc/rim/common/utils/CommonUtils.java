/*
 * Builds the invoice key that InvoiceSaveService uses as serial number when none is given.
 */
package kd.imc.rim.common.utils;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * 发票代码和号码的组合，没有代码时只有号码
     */
    public static String getInvoiceCodeNoGroup(String invoiceCode, String invoiceNo) {
        if (StringUtils.isBlank(invoiceCode)) {
            return invoiceNo;
        }
        // e.g. code "044" and number "123" give "044_123"; a blank code gives just "123".
        return invoiceCode + "_" + invoiceNo;
    }
}
