/*
 * Bridges tax-period deduction data and local invoices: one method lists a buyer's invoices for a
 * tax period as code and number pairs, the other writes selection status, tax period and
 * authentication time back onto matching invoices of an organization.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 抵扣统计
 */
public class DeductStatisticsService {

    /**
     * 购方税号在税款所属期的本地发票：{data:[{invoiceCode, invoiceNo}]}，税号或所属期为空时没有发票
     */
    public static JSONObject queryTaxPeriodInvoices(String taxNo, String taxPeriod) {
        JSONArray data = new JSONArray();
        // A blank tax number or period skips the query, and the result still carries an empty data
        // array.
        if (StringUtils.isNotBlank(taxNo) && StringUtils.isNotBlank(taxPeriod)) {
            QFilter filter = new QFilter("tax_period", "=", taxPeriod).and("buyer_tax_no", "=", taxNo);
            for (DynamicObject row : QueryServiceHelper.query("rim_invoice", "invoice_code,invoice_no", filter.toArray())) {
                JSONObject invoice = new JSONObject();
                invoice.put("invoiceCode", row.getString("invoice_code"));
                invoice.put("invoiceNo", row.getString("invoice_no"));
                data.add(invoice);
            }
        }
        JSONObject result = new JSONObject();
        result.put("data", data);
        return result;
    }

    /**
     * 按发票代码号码（发票类型大于0时还按类型）更新组织的本地发票：勾选状态zt、税款所属期，zt为2时还有认证时间
     */
    public static void updateInvoiceStatus(JSONArray invoices, String zt, Long orgId) {
        // Later entries with the same code and number replace earlier ones in the map.
        Map<String, JSONObject> invoiceMap = new HashMap<>(invoices.size());
        List<String> invoiceNos = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            invoiceMap.put(CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")), invoice);
            invoiceNos.add(invoice.getString("invoiceNo"));
        }
        // The query narrows only by number and org; the combined code-and-number key below drops
        // rows whose code differs.
        QFilter filter = new QFilter("invoice_no", "in", invoiceNos).and("org", "=", orgId);
        List<DynamicObject> updated = new ArrayList<>(invoiceNos.size());
        for (DynamicObject row : BusinessDataServiceHelper.load("rim_invoice", "id", filter.toArray())) {
            JSONObject invoice = invoiceMap.get(CommonUtils.getInvoiceCodeNoGroup(row.getString("invoice_code"), row.getString("invoice_no")));
            long invoiceType = invoice == null ? 0L : invoice.getLongValue("invoiceType");
            // A positive invoiceType must equal the row's type, while 0 or a missing type matches
            // any; for example an entry with number 123 and type 26 skips a local 123 of type 27.
            if (invoice == null || invoiceType > 0L && invoiceType != row.getLong("invoice_type")) {
                continue;
            }
            // A blank zt leaves the selection flag alone, yet tax_period is still overwritten from
            // the entry.
            if (StringUtils.isNotBlank(zt)) {
                row.set("authenticate_flag", zt);
            }
            row.set("tax_period", invoice.getString("taxPeriod"));
            if ("2".equals(zt)) {
                row.set("authenticate_time", invoice.getDate("authenticateTime"));
            }
            updated.add(row);
        }
        // All matched rows are saved in one call.
        SaveServiceHelper.save(updated.toArray(new DynamicObject[0]));
    }
}
