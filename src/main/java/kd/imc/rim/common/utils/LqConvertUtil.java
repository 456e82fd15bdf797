/*
 * Turns a tax-period invoice reply into invoices for status updates: getPeriodInvoices pulls the
 * fpxx rows out of the reply, and convertPeriodInvoice maps each row to camelCase invoice keys
 * with the given type.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 乐企平台数据转换
 */
public class LqConvertUtil {

    /**
     * 税款所属期发票应答的发票行（fpdm、fphm、skssq）；各类型的应答格式相同，没有发票行时为空
     */
    public static JSONArray getPeriodInvoices(Long invoiceType, JSONObject data) {
        // A null reply or one without fpxx gives a new empty array, so callers can loop without
        // checks.
        JSONArray rows = data == null ? null : data.getJSONArray("fpxx");
        return rows == null ? new JSONArray() : rows;
    }

    /**
     * 发票行转为状态更新用的发票：invoiceCode、invoiceNo、taxPeriod、invoiceType
     */
    public static JSONArray convertPeriodInvoice(JSONArray periodInvoices, Long invoiceType) {
        // One output object per row, in the same order.
        JSONArray invoices = new JSONArray(periodInvoices.size());
        for (int i = 0; i < periodInvoices.size(); i++) {
            JSONObject row = periodInvoices.getJSONObject(i);
            JSONObject invoice = new JSONObject();
            invoice.put("invoiceCode", row.getString("fpdm"));
            invoice.put("invoiceNo", row.getString("fphm"));
            invoice.put("taxPeriod", row.getString("skssq"));
            // The same type is stamped on every row.
            invoice.put("invoiceType", invoiceType);
            invoices.add(invoice);
        }
        return invoices;
    }
}
