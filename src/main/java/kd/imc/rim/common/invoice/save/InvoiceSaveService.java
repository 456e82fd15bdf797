package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONObject;

/**
 * 发票保存
 */
public class InvoiceSaveService {

    public static InvoiceSaveService newInstance(String invoiceType) {
        throw new UnsupportedOperationException("issue 8");
    }

    public Long getInvoiceType() {
        throw new UnsupportedOperationException("issue 8");
    }

    public void save(JSONObject invoice) {
        throw new UnsupportedOperationException("issue 8");
    }

    public void saveUncheckInvoice(JSONObject invoice, String from) {
        throw new UnsupportedOperationException("issue 8");
    }

    public void deleteRelation(Long invoiceId, long userId, long orgId) {
        throw new UnsupportedOperationException("issue 4");
    }
}
