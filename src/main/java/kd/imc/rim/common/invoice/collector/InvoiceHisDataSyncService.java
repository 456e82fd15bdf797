package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;

/**
 * 历史数据同步
 */
public class InvoiceHisDataSyncService {

    public static int syncExpenseInfo(Long orgId, String clientId, String expenseId, JSONArray serialNos) {
        throw new UnsupportedOperationException("issue 3");
    }
}
