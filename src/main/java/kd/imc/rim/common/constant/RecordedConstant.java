package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 税局入账常量
 */
public class RecordedConstant {

    public static void batchUpateInvoiceMain(List ids, String taxRecordedPurpose, Date taxRecordedTime, String taxRecordedStatus) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static Map<String, Map<String, List<JSONObject>>> createRecordedParam(DynamicObjectCollection invoices, String nextStatus) {
        throw new UnsupportedOperationException("issue 7");
    }
}
