package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.download.InvoiceDownService;

/**
 * 进销项发票下载日志和台账
 */
public class InOutputInvoiceDownServiceImpl implements InvoiceDownService {

    @Override
    public DynamicObject getDownLogDynamicObject(String applyBatchNo, String taskNo, Long orgId, String taxNo, int totalNum, String description, Long invoiceType) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public DynamicObject getAccountDynamicObject(JSONObject invoice, String applyBatchNo, String status, String inout, String fileType, Long orgId) {
        throw new UnsupportedOperationException("issue 6");
    }
}
