/*
 * Supports tax-bureau recording in two ways: batchUpateInvoiceMain writes recording purpose, time
 * and status onto invoice headers and their type-specific sub-entity rows in one save, and
 * createRecordedParam groups invoice rows into request JSON keyed by buyer tax number and
 * recording purpose. Sub-entity rows are found through InputInvoiceTypeEnum.getEntity and matched
 * on serial number.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 税局入账常量
 */
public class RecordedConstant {

    /**
     * 更新发票主表及其业务子表的税局入账用途、时间、状态，为null的不更新
     */
    public static void batchUpateInvoiceMain(List ids, String taxRecordedPurpose, Date taxRecordedTime, String taxRecordedStatus) {
        // Only non-null arguments become fields to write, so a caller can change, say, just the
        // status while leaving purpose and time as they are.
        Map<String, Object> values = new LinkedHashMap<>(4);
        if (taxRecordedPurpose != null) {
            values.put("tax_recorded_purpose", taxRecordedPurpose);
        }
        if (taxRecordedTime != null) {
            values.put("tax_recorded_time", taxRecordedTime);
        }
        if (taxRecordedStatus != null) {
            values.put("tax_recorded_status", taxRecordedStatus);
        }
        // Nothing is loaded or saved when there are no ids or no field to write.
        if (ids == null || ids.isEmpty() || values.isEmpty()) {
            return;
        }
        // Capacity assumes about one sub-entity row per invoice header.
        List<DynamicObject> rows = new ArrayList<>(ids.size() * 2);
        for (DynamicObject invoice : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"))) {
            rows.add(invoice);
            // Invoice types without an entity, such as ALL_INVOICE's 0, or a blank serial number
            // add only the header row.
            String entity = InputInvoiceTypeEnum.getEntity(invoice.getLong("invoice_type"));
            String serialNo = invoice.getString("serial_no");
            if (entity != null && StringUtils.isNotBlank(serialNo)) {
                rows.addAll(Arrays.asList(BusinessDataServiceHelper.load(entity, "id", new QFilter("serial_no", "=", serialNo).toArray())));
            }
        }
        // The same field values go onto headers and sub-entity rows alike, and everything is saved
        // in a single call.
        for (DynamicObject row : rows) {
            values.forEach(row::set);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 按购方税号、税局入账用途（nextStatus不为空时取nextStatus）分组的入账发票
     */
    public static Map<String, Map<String, List<JSONObject>>> createRecordedParam(DynamicObjectCollection invoices, String nextStatus) {
        Map<String, Map<String, List<JSONObject>>> param = new LinkedHashMap<>(4);
        for (DynamicObject row : invoices) {
            // A non-blank nextStatus overrides each row's own purpose, so every invoice of a buyer
            // then falls into one group.
            String purpose = StringUtils.isNotBlank(nextStatus) ? nextStatus : row.getString("tax_recorded_purpose");
            JSONObject invoice = new JSONObject();
            invoice.put("invoiceCode", row.getString("invoice_code"));
            invoice.put("invoiceNo", row.getString("invoice_no"));
            invoice.put("serial_no", row.getString("serial_no"));
            invoice.put("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(row.get("invoice_type")));
            invoice.put("org", DynamicObjectUtil.getDynamicObjectLongValue(row.get("org")));
            invoice.put("etaxInvoiceNo", row.getString("electronic_no"));
            invoice.put("invoiceAmount", row.getBigDecimal("invoice_amount"));
            invoice.put("totalTaxAmount", row.getBigDecimal("total_tax_amount"));
            invoice.put("invoice_date", row.getDate("invoice_date"));
            invoice.put("salerTaxNo", row.getString("saler_tax_no"));
            invoice.put("salerName", row.getString("saler_name"));
            invoice.put("tax_recorded_time", row.getDate("tax_recorded_time"));
            // Insertion-ordered maps keep buyers and purposes in row order; for example rows A
            // (T1, P1), B (T1, P2), C (T2, P1) give {T1: {P1: [A], P2: [B]}, T2: {P1: [C]}}.
            param.computeIfAbsent(row.getString("buyer_tax_no"), k -> new LinkedHashMap<>(2))
                    .computeIfAbsent(purpose, k -> new ArrayList<>()).add(invoice);
        }
        return param;
    }
}
