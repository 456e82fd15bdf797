package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 抵扣统计
 */
public class DeductStatisticsService {

    public static JSONObject queryTaxPeriodInvoices(String taxNo, String taxPeriod) {
        throw new UnsupportedOperationException("issue 8");
    }

    public static void updateInvoiceStatus(JSONArray invoices, String zt, Long orgId) {
        throw new UnsupportedOperationException("issue 8");
    }
}
