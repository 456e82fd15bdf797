package kd.imc.rim.common.expense.service;

import java.util.List;

/**
 * 报销状态服务
 */
public class ExpenseService {

    public void updateInvoiceMain(List<String> serialNos, String expenseId, String from) {
        throw new UnsupportedOperationException("issue 3");
    }
}
