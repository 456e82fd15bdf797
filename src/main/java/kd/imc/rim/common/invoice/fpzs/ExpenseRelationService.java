/*
 * Links invoices to an expense entered in this system: it parses the serial list, rejects the
 * whole request if any invoice belongs to another expense, creates relations only for invoices not
 * yet linked, then has ExpenseService refresh expense status.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票与报销单关系
 */
public class ExpenseRelationService {

    /**
     * 录入的报销单（expenseId、expenseNum）关联逗号分隔的发票流水号；已关联其他报销单的发票拒绝关联
     */
    public void updateEnterExpense(Map<String, Object> returnData, String serialNo) throws MsgException {
        // Objects.toString turns a missing expenseId into null rather than the text "null".
        String expenseId = Objects.toString(returnData.get("expenseId"), null);
        Set<String> serialNos = new LinkedHashSet<>();
        // Splitting, trimming and the set remove blanks and duplicates; "A, B,,A" gives A and B.
        for (String serial : Objects.toString(serialNo, "").split(",")) {
            if (StringUtils.isNotBlank(serial)) {
                serialNos.add(serial.trim());
            }
        }
        // A missing expenseId or no usable serial throws before anything is queried.
        if (StringUtils.isBlank(expenseId) || serialNos.isEmpty()) {
            throw new MsgException(ResManager.loadKDString("没有需要关联的报销单或发票", "ExpenseRelationService_0", "imc-rim-common"));
        }
        List<String> serialList = new ArrayList<>(serialNos);
        QFilter filter = new QFilter("serial_no", "in", serialList);
        // Existing relations of any source are checked, and the first conflict aborts before any
        // relation is saved.
        for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "serial_no,expense_id", filter.toArray())) {
            if (!expenseId.equals(relation.getString("expense_id"))) {
                throw new MsgException(String.format(ResManager.loadKDString("发票%s已关联其他报销单", "ExpenseRelationService_1",
                        "imc-rim-common"), relation.getString("serial_no")));
            }
            // Serials already linked to this same expense are dropped, so re-submitting creates no
            // duplicates.
            serialNos.remove(relation.getString("serial_no"));
        }
        List<DynamicObject> relations = new ArrayList<>(serialNos.size());
        for (String serial : serialNos) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
            relation.set("expense_id", expenseId);
            relation.set("expense_num", returnData.get("expenseNum"));
            relation.set("serial_no", serial);
            // These two values make ExpenseConstant.isEnterExpense true for the new relations.
            relation.set("resource", ExpenseConstant.RESOURCE_ENTER);
            relation.set("expense_type", ExpenseConstant.EXPENSE_TYPE_ENTER);
            relation.set("create_time", new Date());
            relations.add(relation);
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        // Status is refreshed for every requested serial, including ones that were already linked.
        new ExpenseService().updateInvoiceMain(serialList, expenseId, ExpenseConstant.RESOURCE_ENTER);
    }
}
