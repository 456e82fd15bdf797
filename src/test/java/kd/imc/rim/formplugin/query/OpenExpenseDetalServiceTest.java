/*
 * Tests OpenExpenseDetalService.showExpenseDetail by calling it directly with the first plug-in of
 * an opened rim_invoice list. Everything the views print goes into the shown list. show() and
 * dump() each clear that list first, so each returns only the output of one call. The page cache
 * key expense_serialno is how a test hands selected serial numbers to the service.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Runner;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormView;

class OpenExpenseDetalServiceTest {
    private final List<String> shown = new ArrayList<>();
    private Runner runner;
    private AbstractFormPlugin plugin;

    @BeforeEach
    void openInvoiceList() {
        runner = new Runner().base(Paths.get("src/test/resources/query"));
        runner.run("data data.json\nopen rim_invoice");
        plugin = FormView.current().getPlugins().get(0);
        // Set after the list is open, so shown collects only the output of later calls.
        FormView.setPrinter(shown::add);
    }

    /** What the list shows when a plug-in hands it this return data. */
    private String show(String returnData) {
        shown.clear();
        OpenExpenseDetalService.showExpenseDetail(plugin, JSON.parseObject(returnData), "expense");
        return String.join("\n", shown);
    }

    private String dump(String entity) {
        shown.clear();
        runner.run("dump " + entity);
        return String.join("\n", shown);
    }

    @Test
    void relatesCachedSerialsToTheEnteredExpense() {
        // updateBillList only reloads the list.
        assertTrue(show("{\"updateBillList\":\"1\"}").startsWith("list rim_invoice (5 rows)"));
        // With no cached serials there is nothing to relate, which gives the error.
        assertEquals("error: 操作失败:没有需要关联的报销单或发票", show("{\"form_id\":\"rim_add_expense\",\"expenseId\":\"E1\"}"));
        plugin.getPageCache().put("expense_serialno", "S1,S2");
        assertTrue(show("{\"form_id\":\"rim_add_expense\",\"expenseId\":\"E1\",\"expenseNum\":\"BX1\"}").startsWith("list rim_invoice"));
        plugin.getPageCache().put("expense_serialno", "S2,S3");
        // S3 already belongs to another expense, so the whole relate fails. S2 keeps its relation
        // from the call before, and S3 keeps an empty expense_status.
        assertEquals("error: 操作失败:发票S3已关联其他报销单", show("{\"form_id\":\"rim_add_expense\",\"expenseId\":\"E1\"}"));
        String relations = dump("rim_expense_relation");
        assertTrue(relations.startsWith("dump rim_expense_relation (3 rows)"), relations);
        assertTrue(relations.matches("(?s).*\"expense_id\":\"E1\",\"expense_num\":\"BX1\",\"entity_id\":\"\",\"serial_no\":\"S2\","
                + "\"resource\":\"rim\",\"expense_type\":\"enter\",\"create_time\".*"), relations);
        String invoices = dump("rim_invoice");
        assertTrue(invoices.matches("(?s).*\"serial_no\":\"S2\"[^\\n]*\"expense_status\":\"1\".*"), invoices);
        assertTrue(invoices.matches("(?s).*\"serial_no\":\"S3\"[^\\n]*\"expense_status\":\"\".*"), invoices);
    }

    @Test
    void opensTheEnteredExpenseOrTheExpenseBill() {
        plugin.getPageCache().put("expense_serialno", "S1");
        // The form gets the cached serials (S1), not the "serials" value in the return data.
        assertEquals("show form rim_add_expense {\"serials\":\"S1\",\"expenseId\":\"E1\"}",
                show("{\"expenseType\":\"enter\",\"resource\":\"rim\",\"expenseId\":\"E1\",\"serials\":\"S7\"}"));
        // The string reimbursingId is passed on as the numeric pkId.
        assertEquals("show form rim_expense_detail {\"pkId\":1001,\"entityid\":\"rim_expense_bill\"}",
                show("{\"expenseType\":\"enter\",\"resource\":\"aws\",\"reimbursingId\":\"1001\",\"entityid\":\"rim_expense_bill\"}"));
        // Id 1002 does not exist in the data, which gives the tip; with no id at all there is no
        // detail to show.
        assertEquals("tip: id:1002单据不存在", show("{\"reimbursingId\":\"1002\",\"entityid\":\"rim_expense_bill\"}"));
        assertEquals("tip: 没有报销单详情", show("{\"entityid\":\"rim_expense_bill\"}"));
    }
}
