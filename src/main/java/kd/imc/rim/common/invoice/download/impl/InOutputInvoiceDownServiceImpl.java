/*
 * Builds unsaved rim_down_log and rim_down_account objects from download request data, each
 * stamped with the current time; saving them is left to the caller.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 进销项发票下载日志和台账
 */
public class InOutputInvoiceDownServiceImpl implements InvoiceDownService {

    @Override
    public DynamicObject getDownLogDynamicObject(String applyBatchNo, String taskNo, Long orgId, String taxNo, int totalNum, String description, Long invoiceType) {
        // Every parameter is copied straight into the same-named log field.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        log.set("apply_batch_no", applyBatchNo);
        log.set("task_no", taskNo);
        log.set("org", orgId);
        log.set("tax_no", taxNo);
        log.set("total_num", totalNum);
        log.set("description", description);
        log.set("invoice_type", invoiceType);
        log.set("create_time", new Date());
        return log;
    }

    /**
     * 台账行取申请中的发票（invoiceNo、invoiceType为发票云类型、fileType、invoiceDate），fileType为空时取发票的
     */
    @Override
    public DynamicObject getAccountDynamicObject(JSONObject invoice, String applyBatchNo, String status, String inout, String fileType, Long orgId) {
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("rim_down_account");
        account.set("apply_batch_no", applyBatchNo);
        account.set("invoice_no", invoice.getString("invoiceNo"));
        // The cloud type string is translated to a local code, for example "31" to 26; an unknown
        // type leaves the field null.
        account.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
        // A non-blank fileType overrides the invoice's own file type.
        account.set("file_type", StringUtils.isBlank(fileType) ? invoice.getString("fileType") : fileType);
        // The invoice date is stored as the raw string from the JSON.
        account.set("invoice_date", invoice.getString("invoiceDate"));
        account.set("status", status);
        // InvoiceDownHelper treats rows whose inout is "7" as applied tax-bureau source files.
        account.set("inout", inout);
        account.set("org", orgId);
        account.set("create_time", new Date());
        return account;
    }
}
