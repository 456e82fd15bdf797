/*
 * Recomputes invoice expense status from the expense-relation table after relations change, so
 * callers must save or delete relations first.
 */
package kd.imc.rim.common.expense.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 报销状态服务
 */
public class ExpenseService {
    private static final Log LOGGER = LogFactory.getLog(ExpenseService.class);
    /**
     * 已关联报销单
     */
    public static final String EXPENSE_STATUS_RELATED = "1";
    /**
     * 未关联报销单
     */
    public static final String EXPENSE_STATUS_NONE = "0";

    /**
     * 报销关系变化后更新发票的报销状态：仍有报销关系的为已关联，否则为未关联
     */
    public void updateInvoiceMain(List<String> serialNos, String expenseId, String from) {
        // Empty input returns before any query or log.
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        LOGGER.info("更新发票报销状态{} {} {}", expenseId, from, serialNos);
        // Relations of any source count, so an invoice stays related while any expense still
        // references it; expenseId and from are only logged.
        QFilter filter = new QFilter("serial_no", "in", serialNos);
        Set<String> related = new HashSet<>(serialNos.size());
        for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "serial_no", filter.toArray())) {
            related.add(relation.getString("serial_no"));
        }
        // Only invoices present in rim_invoice are updated; for serials S1 and S2 with a relation
        // only for S1, S1 gets EXPENSE_STATUS_RELATED and S2 EXPENSE_STATUS_NONE.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,expense_status", filter.toArray());
        for (DynamicObject invoice : invoices) {
            invoice.set("expense_status", related.contains(invoice.getString("serial_no")) ? EXPENSE_STATUS_RELATED : EXPENSE_STATUS_NONE);
        }
        SaveServiceHelper.save(invoices);
    }
}
