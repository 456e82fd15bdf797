/*
 * Contract for building download log and download account records, keyed by apply batch and
 * organization, which implementations return for callers to persist.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票下载日志和台账
 */
public interface InvoiceDownService {

    DynamicObject getDownLogDynamicObject(String applyBatchNo, String taskNo, Long orgId, String taxNo, int totalNum, String description, Long invoiceType);

    DynamicObject getAccountDynamicObject(JSONObject invoice, String applyBatchNo, String status, String inout, String fileType, Long orgId);
}
